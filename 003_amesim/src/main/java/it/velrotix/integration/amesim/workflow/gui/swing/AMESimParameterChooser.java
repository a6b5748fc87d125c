package it.velrotix.integration.amesim.workflow.gui.swing;

import it.velrotix.integration.amesim.workflow.AMESimNode;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Panel, shown in a modal dialog, that lists the parameters (inputs) or the variables (outputs) of an AMESim
 * model to pick one by name. The list comes from the model's introspection: the AMEPilot driver, run in a new
 * folder of the node's temp dir with AMESIM_INTROSPECTION naming a file, writes there the model's declarations,
 * one a line: {@code param NAME = VALUE} or {@code var NAME = EXPRESSION}.
 */
@SuppressWarnings( "serial" )
public class AMESimParameterChooser extends JPanel implements ActionListener {

	public static final int APPROVE_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	public static final int ERROR_OPTION = -1;

	private static final String TITLE_INPUT_LABEL = AMESimNodeManager.getString( "amesim.paramchooser.title.input" );
	private static final String TITLE_OUTPUT_LABEL = AMESimNodeManager.getString( "amesim.paramchooser.title.output" );
	private static final String NAME_LABEL = AMESimNodeManager.getString( "amesim.paramchooser.column.name" );
	private static final String VALUE_LABEL = AMESimNodeManager.getString( "amesim.paramchooser.column.value" );
	private static final String EXPRESSION_LABEL = AMESimNodeManager.getString( "amesim.paramchooser.column.expression" );
	private static final String REFRESH_LABEL = AMESimNodeManager.getString( "amesim.paramchooser.label.refresh" );
	private static final String INTROSPECTION_ERROR = AMESimNodeManager.getString( "amesim.paramchooser.error.introspection" );
	private static final String CANNOT_FIND_DRIVER_LABEL = AMESimNodeManager.getString( "amesim.job.error.driver.file" );

	private final JDialog dialog;
	private final DefaultTableModel tableModel = new DefaultTableModel() {
		@Override
		public boolean isCellEditable( int row, int column ) {
			return false;
		}
	};
	private final JTable table = new JTable( tableModel );
	private final JLabel messageLabel = new JLabel( " " );
	private final JButton okButton = new JButton( SwingUtils.OK_LABEL );
	private final JButton cancelButton = new JButton( SwingUtils.CANCEL_LABEL );
	private final JButton refreshButton = new JButton( REFRESH_LABEL );

	private String selectedParameter;
	private File driverFile;
	private File tempDir;
	private File modelFile;
	private boolean isInput;
	private int result;

	public AMESimParameterChooser( Component parent ) {
		super( new BorderLayout() );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		// A double-click on a row picks it, as OK does.
		table.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( e.getClickCount() == 2 && table.getSelectedRow() >= 0 ) {
					okAction();
				}
			}
		} );
		JScrollPane scroll = new JScrollPane( table );
		scroll.setPreferredSize( new Dimension( 420, 240 ) );
		add( scroll, BorderLayout.CENTER );

		JPanel buttonPanel = new JPanel( new GridLayout( 1, 0, 10, 10 ) );
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );
		buttonPanel.add( refreshButton );
		okButton.addActionListener( this );
		cancelButton.addActionListener( this );
		refreshButton.addActionListener( this );
		JPanel south = new JPanel( new BorderLayout( 4, 4 ) );
		south.setBorder( BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) );
		south.add( messageLabel, BorderLayout.CENTER );
		south.add( buttonPanel, BorderLayout.SOUTH );
		add( south, BorderLayout.SOUTH );

		dialog = new JDialog( parent == null ? null : SwingUtilities.getWindowAncestor( parent ) );
		dialog.setModal( true );
		dialog.getContentPane().add( this );
		dialog.pack();
		dialog.setLocationRelativeTo( parent );
		// Closing the window counts as Cancel.
		dialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		dialog.addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent e ) {
				cancelAction();
			}
		} );
	}

	/** The parameter shown as selected when the dialog opens (null for none). */
	public void setSelectedParameter( String parameter ) {
		selectedParameter = parameter;
	}

	/** @return the name of the parameter picked with OK, else the one set before */
	public String getSelectedParameter() {
		return selectedParameter;
	}

	/**
	 * Lists the parameters (isInput) or the variables of the model, as the driver reads them, and blocks until
	 * the dialog is closed.
	 * @param driverFile the AMEPilot driver; written from the node's default driver when missing
	 * @param tempDir the folder the introspection runs in (a new folder in it)
	 * @return APPROVE_OPTION when a parameter was picked, CANCEL_OPTION, or ERROR_OPTION when the dialog was not
	 *         closed by either
	 */
	public int showSelectDialog( File driverFile, File tempDir, File modelFile, boolean isInput ) {
		this.driverFile = driverFile;
		this.tempDir = tempDir;
		this.modelFile = modelFile;
		this.isInput = isInput;
		result = ERROR_OPTION;
		dialog.setTitle( String.format( isInput ? TITLE_INPUT_LABEL : TITLE_OUTPUT_LABEL, modelFile.getName() ) );
		refresh();
		dialog.setVisible( true );
		return result;
	}

	/** Lists the model's parameters again; a failing introspection leaves the list empty and says why. */
	private void refresh() {
		tableModel.setDataVector( new Object[0][], new Object[] { NAME_LABEL, isInput ? VALUE_LABEL : EXPRESSION_LABEL } );
		messageLabel.setText( " " );
		try {
			for ( String line : Files.readAllLines( introspect().toPath(), StandardCharsets.UTF_8 ) ) {
				// "param NAME = VALUE" or "var NAME = EXPRESSION"
				String[] words = line.trim().split( "\\s+", 2 );
				int eq = words.length < 2 ? -1 : words[1].indexOf( '=' );
				if ( eq >= 0 && words[0].equals( isInput ? "param" : "var" ) ) {
					String name = words[1].substring( 0, eq ).trim();
					tableModel.addRow( new Object[] { name, words[1].substring( eq + 1 ).trim() } );
					if ( name.equals( selectedParameter ) ) {
						table.getSelectionModel().setSelectionInterval( tableModel.getRowCount() - 1, tableModel.getRowCount() - 1 );
					}
				}
			}
		} catch ( Exception e ) {
			Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Introspection failed", e );
			messageLabel.setText( e.getMessage() );
		}
	}

	/**
	 * Runs the driver on the model, in a new folder of the temp dir, with the environment of a run and
	 * AMESIM_INTROSPECTION naming the file to list the model into.
	 * @return that file
	 */
	private File introspect() throws IOException, InterruptedException {
		if ( !driverFile.exists() ) {
			String resource = ShellEnvironment.isWindowsSystem() ? AMESimNode.AMEPILOT_DRIVER_WIN : AMESimNode.AMEPILOT_DRIVER_UNIX;
			try {
				IOUtils.asciiFileFromInputStream( getClass().getClassLoader().getResourceAsStream( resource ), driverFile );
			} catch ( IOException ex ) {
				throw new IOException( CANNOT_FIND_DRIVER_LABEL + ": " + driverFile.getAbsolutePath(), ex );
			}
		}
		driverFile.setExecutable( true );

		File dir = IOUtils.createTempDir( tempDir, "intro", true );
		File list = new File( dir, "introspection.txt" );
		ProcessBuilder pb = new ProcessBuilder( driverFile.getAbsolutePath() );
		pb.directory( dir );
		String modelName = modelFile.getName();
		pb.environment().put( "AMESIM_MODEL_PATH", modelFile.getCanonicalPath() );
		// As for a run: the name without its four-character extension.
		pb.environment().put( "AMESIM_MODEL_NAME", modelName.substring( 0, Math.max( 0, modelName.length() - 4 ) ) );
		pb.environment().put( "APPL_PWD", dir.getCanonicalPath() );
		pb.environment().put( "AMESIM_INTROSPECTION", list.getCanonicalPath() );
		StringWriter err = new StringWriter();
		int exit = NativeProcess.exec( pb, null, err, 80 );
		if ( exit != 0 || !list.isFile() ) {
			throw new IOException( String.format( INTROSPECTION_ERROR, exit, err.toString().trim() ) );
		}
		return list;
	}

	public void actionPerformed( ActionEvent e ) {
		if ( e.getSource() == okButton ) {
			okAction();
		} else if ( e.getSource() == cancelButton ) {
			cancelAction();
		} else if ( e.getSource() == refreshButton ) {
			refresh();
		}
	}

	/** Takes the selected row's name, if a row is selected, and approves. */
	private void okAction() {
		int row = table.getSelectedRow();
		if ( row >= 0 ) {
			selectedParameter = ( String ) tableModel.getValueAt( row, 0 );
		}
		result = APPROVE_OPTION;
		dialog.dispose();
	}

	private void cancelAction() {
		result = CANCEL_OPTION;
		dialog.dispose();
	}
}
