/*
 * Edits one AMESim workflow node in Swing. It builds a property table, a split centre of process
 * and data connector editors, and a toolbar with an edit-model action and an edit-driver action.
 * loadData copies node values into the properties and connector editors, and saveData writes them
 * back after ending any open cell edit. The model file property reports changes to this editor,
 * which then enables the edit-model action and the data connectors' accessories only for a
 * readable non-directory file. Both actions save first, then either start an external process
 * through a driver script with the model path in its environment, or open the custom driver text
 * in a dialog.
 */
package it.velrotix.integration.amesim.workflow.gui.swing;

import it.velrotix.integration.amesim.props.AMESimDataInputConnectorEditor;
import it.velrotix.integration.amesim.props.AMESimDataOutputConnectorEditor;
import it.velrotix.integration.amesim.workflow.AMESimNode;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ProcessInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.AutoSelectJTextField;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

/**
 * Editor of {@link it.velrotix.integration.amesim.workflow.AMESimNode}
 * 
 */
public class AMESimGNodeEditor extends DefaultNodeConfigurationEditor<AMESimNode> implements PropertyChangeListener
{
    /**
     * Localized labels and messages, each looked up once when the class loads through the node
     * manager's string lookup.
     */
    private static final String HELP_PAGE = AMESimNodeManager.getString( "amesim.help" );
    private static final String NAME_LABEL = AMESimNodeManager.getString( "amesim.label.name" );
    private static final String MODEL_LABEL = AMESimNodeManager.getString( "amesim.label.model" );
    private static final String TIMEOUT_LABEL = AMESimNodeManager.getString( "amesim.label.timeout" );

    private static final String EDIT_MODEL_LABEL = AMESimNodeManager.getString( "amesim.label.edit.model" );
    private static final String EDIT_DRIVER_LABEL = AMESimNodeManager.getString( "amesim.label.edit.driver" );

    private static final String RELATIVE_LABEL = AMESimNodeManager.getString( "amesim.label.model.file.relative" );

    private static final String CATEGORY_TITLE = AMESimNodeManager.getString( "amesim.label.title" );
    private static final String ADVANCED_TITLE = AMESimNodeManager.getString( "amesim.label.advanced" );

    private static final String DRIVER_EDITOR_TITLE = AMESimNodeManager.getString( "amesim.label.driver.editor.title" );
    private static final String ERROR_DIALOG_TITLE = AMESimNodeManager.getString( "amesim.label.error.dialog.title" );

    private static final String CANNOT_FIND_AMESIM_LABEL =
        AMESimNodeManager.getString( "amesim.warning.path.amesim" );

    private static final String AMESIM_START_ERROR_LABEL =
        AMESimNodeManager.getString( "amesim.error.start" );

    private static final String CANNOT_FIND_DRIVER_LABEL =
        AMESimNodeManager.getString( "amesim.error.driver.file" );

    private static final String DRIVER_NOT_VALID_LABEL =
        AMESimNodeManager.getString( "amesim.error.driver.valid" );

    /**
     * Toolbar icons; they are public, unlike the labels.
     */
    public static final Icon ICON_EDIT_MODEL = AMESimNodeManager.getIcon( "amesim.icon.edit.model.24" );
    public static final Icon ICON_EDIT_DRIVER = AMESimNodeManager.getIcon( "amesim.icon.edit.driver.24" );

    /**
     * Created in initJHead, so loadData, saveData, propertyChange and the actions all depend on
     * initJHead having run first.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private FilePropertyImpl modelProperty;
    private BooleanPropertyImpl relativeProperty;

    /**
     * Accepts 0 through Integer.MAX_VALUE, as set where it is built.
     */
    private IntPropertyImpl timeoutProperty;

    /**
     * Also stopped by the parameter cell editor before it acts, so no table cell stays open while
     * a chooser runs.
     */
    private CategoryTable propertyPanel;

    /**
     * The boolean marks the input side (true) or the output side (false) and is later passed to
     * the parameter chooser as its input flag.
     */
    private final TableCellEditor inputParameterEditor = new AMESimParameterEditor( true );
    private final TableCellEditor outputParameterEditor = new AMESimParameterEditor( false );

    /**
     * Built once with the editor and shared by the centre layout, loadData and saveData; the two
     * data editors take the parameter cell editors above.
     */
    private final AMESimDataInputConnectorEditor dataInputConnectorEditor =
        new AMESimDataInputConnectorEditor( inputParameterEditor );

    private final AMESimDataOutputConnectorEditor dataOutputConnectorEditor =
        new AMESimDataOutputConnectorEditor( outputParameterEditor );

    private final ProcessInputConnectorEditor processInputConnectorEditor =
        new ProcessInputConnectorEditor();

    private final ProcessOutputConnectorEditor processOutputConnectorEditor =
        new ProcessOutputConnectorEditor();

    /**
     * Created in initActions; the same instances back the toolbar buttons and the array returned
     * by getActions, so their enabled state is shared.
     */
    private Action editModelAction;
    private Action editDriverAction;

    /**
     * The help page key is handed to the base editor.
     */
    public AMESimGNodeEditor()
    {
        super( HELP_PAGE );
    }

    public String getTitle()
    {
        return CATEGORY_TITLE;
    }

    /**
     * The model action starts disabled and is only enabled by propertyChange once a usable model
     * file is set; the driver action is never disabled here.
     */
    protected void initActions()
    {
        editModelAction = new EditAMESimAction();
        editModelAction.setEnabled( false );

        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled( true );
    }

    /**
     * True only for a non-null path that is not a directory and can be read. A null value, a
     * directory or a file that does not exist (canRead is then false) all give false.
     */
    private boolean isEditButtonEnabled()
    {
        File file = modelProperty.getValue();
        return file != null && !file.isDirectory() && file.canRead();
    }

    /**
     * Registered only on modelProperty. It re-checks the model file on each call and switches the
     * edit-model action and both data connectors' accessories together.
     */
    public void propertyChange( PropertyChangeEvent evt )
    {
        editModelAction.setEnabled( isEditButtonEnabled() );
        dataInputConnectorEditor.setAccessoriesEnabled( isEditButtonEnabled() );
        dataOutputConnectorEditor.setAccessoriesEnabled( isEditButtonEnabled() );
    }

    /**
     * Stacks the process connector above the data connector on each side, with glue filling the
     * bottom row so spare height collects below the editors instead of between them.
     */
    protected void initJPanelCenter()
    {
        super.initJPanelCenter();

        JPanel leftPanel = new JPanel( new GridBagLayout() );
        UIComponent.constrain( leftPanel,
            processInputConnectorEditor,
            0,
            0,
            1,
            1,
            1,
            0,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH,
            0 );
        UIComponent.constrain( leftPanel,
            dataInputConnectorEditor,
            0,
            1,
            1,
            1,
            1,
            0,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH,
            0 );
        UIComponent.constrain( leftPanel,
            Box.createGlue(),
            0,
            2,
            1,
            1,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.NORTH,
            0 );

        JPanel rightPanel = new JPanel( new GridBagLayout() );
        UIComponent.constrain( rightPanel,
            processOutputConnectorEditor,
            0,
            0,
            1,
            1,
            1,
            0,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH,
            0 );

        UIComponent.constrain( rightPanel,
            dataOutputConnectorEditor,
            0,
            1,
            1,
            1,
            1,
            0,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH,
            0 );

        UIComponent.constrain( rightPanel,
            Box.createGlue(),
            0,
            2,
            1,
            1,
            1,
            1,
            GridBagConstraints.BOTH,
            GridBagConstraints.NORTH,
            0 );

        // The outer edges get 8 pixels and each side of the divider gets 2, so the two panes sit 4
        // pixels apart.
        JScrollPane left = new JScrollPane( leftPanel );
        JScrollPane right = new JScrollPane( rightPanel );
        left.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 2 ) );
        right.setBorder( BorderFactory.createEmptyBorder( 8, 2, 8, 8 ) );

        // The divider is placed at half the width and a resize weight of 0.5 shares any extra
        // width equally between the input and output sides.
        JSplitPane centerSplit = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, left, right );
        centerSplit.setDividerLocation( .5 );
        centerSplit.setResizeWeight( .5 );

        getCenter().add( centerSplit );
    }

    /**
     * initActions has to run before the toolbar buttons are built from the actions further down.
     * The toolbar goes in the editor's NORTH area, not in the head panel.
     */
    protected void initJHead()
    {
        super.initJHead();

        getHead().setLayout( new GridBagLayout() );

        initActions();

        Category category = new Category( CATEGORY_TITLE );

        nameProperty = new StringPropertyImpl( "name", NAME_LABEL );
        descriptionProperty = new StringPropertyImpl( "description", DESCRIPTION_LABEL );
        modelProperty = new FilePropertyImpl( "model", true, MODEL_LABEL );
        // Lets model file changes refresh the edit-model action and the connector accessories
        // through propertyChange.
        modelProperty.addPropertyChangeListener( this );
        relativeProperty = new BooleanPropertyImpl( "relative", RELATIVE_LABEL );

        descriptionProperty.setEditor( new TextPropertyEditor() );
        descriptionProperty.setRenderer( StringPropertyImpl.getTextRenderer() );

        // Restricts the file choice to the AMESim package format and the AMESim model format.
        modelProperty.setAcceptedFormats( new FileFormat[] { AMESimNodeManager.PACKAGE_FILE_FORMAT,
                                                            AMESimNodeManager.AMESIM_FILE_FORMAT } );

        category.addProperty( nameProperty );
        category.addProperty( descriptionProperty );
        category.addProperty( modelProperty );
        category.addProperty( relativeProperty );

        Category categoryAdvanced = new Category( ADVANCED_TITLE );
        timeoutProperty = new IntPropertyImpl( "timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL );
        categoryAdvanced.addProperty( timeoutProperty );

        propertyPanel = new CategoryTable();
        // Both the main and the advanced categories are shown expanded.
        propertyPanel.setExpansionPolicy( CategoryTable.ExpansionPolicy.EXPAND_ALL );
        propertyPanel.addCategory( category );
        propertyPanel.addCategory( categoryAdvanced );

        // The table fills the head in its second row; the last argument evaluates to 8.
        UIComponent.constrain( getHead(),
            propertyPanel,
            0, 1,
            1, 1,
            1, 1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            2 + 6 );

        JButton editPartButton = new JButton( editModelAction );
        JButton editDriverButton = new JButton( editDriverAction );
        JPanel toolbar = new JPanel( new FlowLayout( FlowLayout.LEFT, 4, 4 ) );
        toolbar.setBorder( BorderFactory.createMatteBorder( 0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR ) );
        toolbar.add( editPartButton );
        toolbar.add( editDriverButton );
        add( toolbar, BorderLayout.NORTH );
    }

    /**
     * Assumes getNode returns the node being edited. Properties are filled first, then the
     * connector editors receive the node.
     */
    protected void loadData()
    {
        AMESimNode node = getNode();

        nameProperty.setValue( node.getName() );
        modelProperty.setValue( node.getModelFile() );
        descriptionProperty.setValue( node.getDescription() );
        relativeProperty.setValue( node.isRelative() );
        timeoutProperty.setValue( node.getTimeout() );

        dataInputConnectorEditor.setApplicationNode( node );
        dataOutputConnectorEditor.setApplicationNode( node );
        processInputConnectorEditor.setApplicationNode( node );
        processOutputConnectorEditor.setApplicationNode( node );
        
        // Recomputed after the connectors get the node, so their accessories match the file just
        // loaded.
        dataInputConnectorEditor.setAccessoriesEnabled( isEditButtonEnabled() );
        dataOutputConnectorEditor.setAccessoriesEnabled( isEditButtonEnabled() );
    }

    /**
     * The node's setters may reject values with a WorkflowModelVetoException, which the callers
     * turn into error dialogs.
     */
    protected void saveData()
        throws WorkflowModelVetoException
    {
        AMESimNode node = getNode();

        // Stopping the table edit first commits a value still being typed into its property.
        // Without it, the last change would be lost when the values are read below.
        propertyPanel.stopEditing();

        node.setName( nameProperty.getValue() );
        node.setDescription( descriptionProperty.getValue() );
        node.setModel( modelProperty.getValue() );
        node.setRelative( relativeProperty.getValue() );
        node.setTimeout( timeoutProperty.getValue() );
        
        // The connector editors write their own state into the node after the scalar properties.
        dataInputConnectorEditor.updateModel();
        dataOutputConnectorEditor.updateModel();
        processInputConnectorEditor.updateModel();
        processOutputConnectorEditor.updateModel();
    }

    /**
     * Copies the bundled classpath resource to driverFile only when the file is missing, so an
     * existing or edited driver is kept. A copy failure is rethrown with the target path, and an
     * unreadable result also throws. Synchronized, so the two actions cannot write a driver on
     * this editor at the same time.
     */
    private synchronized void getDriver( File driverFile, String resourceLabel )
        throws IOException
    {
        try
        {
            if( !driverFile.exists() )
            {
                IOUtils.asciiFileFromInputStream( getClass().getClassLoader().getResourceAsStream( resourceLabel ),
                    driverFile );
            }
        }
        catch( IOException ex )
        {
            throw new IOException( CANNOT_FIND_DRIVER_LABEL + ": "
                                   + driverFile.getAbsolutePath(), ex );
        }

        if( driverFile == null || !driverFile.canRead() )
        {
            throw new IOException( CANNOT_FIND_DRIVER_LABEL );
        }
    }

    /**
     * Starts the external editor on the current model through a driver script taken from the node.
     */
    private class EditAMESimAction extends AbstractAction
    {
        public EditAMESimAction()
        {
            super( EDIT_MODEL_LABEL, ICON_EDIT_MODEL );
        }

        public void actionPerformed( ActionEvent evt )
        {
            // Looks for the executable as "AMESim" on Unix systems and "amesim.exe" elsewhere. The
            // warning does not stop the action; it still saves and tries to start.
            if( ( ShellEnvironment.isUnixSystem() && Resources.getGlobalFile( "AMESim" ) == null )
                || ( !ShellEnvironment.isUnixSystem() && Resources.getGlobalFile( "amesim.exe" ) == null ) )
            {
                JOptionPane.showMessageDialog( SwingUtils.actionEventInvoker( evt ),
                    CANNOT_FIND_AMESIM_LABEL,
                    AMESIM_START_ERROR_LABEL,
                    JOptionPane.WARNING_MESSAGE );
            }

            try
            {
                // Saving pushes pending edits into the node before its temp dir and driver file
                // are used. A veto aborts the launch and shows its message.
                saveData();

                editAMESim();
            }
            catch( WorkflowModelVetoException ex )
            {
                JOptionPane.showMessageDialog( AMESimGNodeEditor.this,
                    ex.toString(),
                    AMESIM_START_ERROR_LABEL,
                    JOptionPane.ERROR_MESSAGE );
            }
            catch( IOException ex )
            {
                JOptionPane.showMessageDialog( SwingUtils.actionEventInvoker( evt ),
                    ex.toString(),
                    AMESIM_START_ERROR_LABEL,
                    JOptionPane.ERROR_MESSAGE );
            }
        }

        /**
         * Runs the driver in a fresh "edit" directory under the node's temp dir. The command comes
         * from setOpenAMESimArg and the model path from setOpenAMESimEnv, and the builder is then
         * passed to NativeProcess.
         */
        private void editAMESim()
            throws IOException
        {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory( IOUtils.createTempDir( getNode().getTempDir(), "edit", true ) );
            setOpenAMESimArg( pb );
            setOpenAMESimEnv( pb );
            new NativeProcess( pb, null, null );
        }

        private void setOpenAMESimArg( ProcessBuilder pb )
            throws IOException
        {
            File driverFile = getNode().getAMESimDriverFile();
            // Windows gets the Windows driver resource; every other system gets the Unix one.
            String resourceString = ShellEnvironment.isWindowsSystem() ? AMESimNode.AMESIM_DRIVER_WIN
                                                                      : AMESimNode.AMESIM_DRIVER_UNIX;
            getDriver( driverFile, resourceString );
            // A file just copied from a resource may lack execute permission, and the process
            // builder runs it directly as the command.
            driverFile.setExecutable( true );
            pb.command().add( driverFile.getAbsolutePath() );
        }

        private void setOpenAMESimEnv( ProcessBuilder pb )
            throws IOException
        {
            Map<String, String> env = pb.environment();
            // Uses the property value, not the node's. The action is only enabled while
            // isEditButtonEnabled holds, so this is normally a readable file.
            File project = modelProperty.getValue();
            env.put( "AMESIM_MODEL_PATH", project.getAbsolutePath() );
        }
    }

    /**
     * Binds this editor to the given workflow editor and node before returning the two actions.
     */
    public Action[] getActions( WorkflowEditor workflowEditor, GNode gnode )
    {
        configureEditor( workflowEditor, gnode );
        return new Action[] { editModelAction, editDriverAction };
    }

    /**
     * Opens the node's custom driver in a text dialog and stores the chosen charset and line
     * ending back on the node.
     */
    private class EditDriverAction extends AbstractAction
    {
        public EditDriverAction()
        {
            super( EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER );
        }

        public void actionPerformed( ActionEvent evt )
        {
            try
            {
                saveData();
                editDriver( SwingUtils.actionEventInvoker( evt ) );
            }
            catch( OutOfMemoryError ex )
            {
                JOptionPane.showMessageDialog( SwingUtils.actionEventInvoker( evt ),
                    ex.toString(),
                    ERROR_DIALOG_TITLE,
                    JOptionPane.ERROR_MESSAGE );

            }
            catch( Throwable ex )
            {
                Logger.getLogger( getClass().getName() ).log( Level.SEVERE, "Error editing driver", ex );

                JOptionPane.showMessageDialog( SwingUtils.actionEventInvoker( evt ),
                    DRIVER_NOT_VALID_LABEL,
                    ERROR_DIALOG_TITLE,
                    JOptionPane.ERROR_MESSAGE );
            }
        }

        /**
         * The dialog starts with the node's charset and termination. The result codes are handled
         * as follows: 1 saves the text and stores the dialog's charset and line separator on the
         * node; 2 deletes the file only if it was not there and readable before; 3 deletes it
         * whenever it exists.
         */
        protected void editDriver( Component parent )
            throws OutOfMemoryError, Throwable
        {
            AMESimNode node = getNode();
            DriverPadDialog driverPadDialog =
                new DriverPadDialog( DRIVER_EDITOR_TITLE + node.getName(), node.getCharset(), node.getTermination() );

            String resourceLabel = ShellEnvironment.isWindowsSystem() ? AMESimNode.AMEPILOT_DRIVER_WIN
                                                                     : AMESimNode.AMEPILOT_DRIVER_UNIX;

            // Captured before getDriver, which may create the file, so result 2 can remove a copy
            // made only for this session.
            boolean existsCustom = node.getCustomDriverFile() != null && node.getCustomDriverFile().canRead();

            getDriver( node.getCustomDriverFile(), resourceLabel );
            // Charset.forName throws on an unknown charset name; that ends up in the generic
            // invalid-driver dialog.
            driverPadDialog.openFile( parent, node.getCustomDriverFile(), Charset.forName( node.getCharset() ) );
            int result = driverPadDialog.showDialog( parent );
            if( result == 1 )
            {
                driverPadDialog.saveFile( parent,
                    node.getCustomDriverFile(),
                    driverPadDialog.getCharset(),
                    driverPadDialog.getLineSeparator() );
                node.setCharset( driverPadDialog.getCharset().displayName() );
                node.setTermination( driverPadDialog.getLineSeparator() );
            }

            if( result == 2 && !existsCustom )
            {
                node.getCustomDriverFile().delete();
            }

            if( result == 3 && node.getCustomDriverFile().exists() )
            {
                node.getCustomDriverFile().delete();
            }
        }
    }

    /**
     * Cell editor for connector parameter names: a text field for typing plus a search button that
     * opens the parameter chooser.
     */
    private class AMESimParameterEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        private JPanel component;
        private AutoSelectJTextField textField;
        private JButton button;
        /**
         * Set on each getTableCellEditorComponent call; the button path reads its current value to
         * preselect a parameter.
         */
        private StringProperty prop;
        private boolean isInput;
        /**
         * Created on first use and reused, keeping the parent from that first call.
         */
        private AMESimParameterChooser introspectionDialog;

        public AMESimParameterEditor( boolean input )
        {
            isInput = input;
            textField = new AutoSelectJTextField();
            textField.setBorder( BorderFactory.createEmptyBorder() );
            textField.addActionListener( this );
            // getBackground here resolves to the enclosing editor's background, so the field
            // blends with it.
            textField.setBackground( getBackground() );

            button = new JButton( SwingUtils.ICON_SEARCH_SMALL );
            button.addActionListener( this );
            button.setFocusable( false );
            button.setBorder( BorderFactory.createEmptyBorder() );
            button.setContentAreaFilled( false );
            button.setOpaque( false );

            component = new JPanel()
            {
                // forward key bindings to the text field
                protected boolean processKeyBinding( KeyStroke ks, KeyEvent e, int condition, boolean pressed )
                {
                    return textField.processKeyBinding( ks, e, JComponent.WHEN_FOCUSED, pressed );
                }

                // Repaints after each validation so the layout change started by invalidate in
                // getTableCellEditorComponent is drawn at once.
                public void validate()
                {
                    super.validate();
                    repaint();
                }
            };

            component.setBackground( getBackground() );
            component.setLayout( new GridBagLayout() );
            // The text field has weightx 1 and takes all spare width. The button in column 1 has
            // weight 0 and 2 pixels of internal horizontal padding.
            component.add( textField,
                new GridBagConstraints( 0,
                    0,
                    1,
                    1,
                    1,
                    1,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets( 0, 0, 0, 0 ),
                    0,
                    0 ) );
            component.add( button,
                new GridBagConstraints( 1,
                    0,
                    1,
                    1,
                    0,
                    1,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.VERTICAL,
                    new Insets( 0, 0, 0, 0 ),
                    2,
                    0 ) );
        }

        /**
         * Enter in the text field commits the typed text. The button opens the chooser and then
         * commits.
         */
        public void actionPerformed( ActionEvent e )
        {
            propertyPanel.stopEditing();

            AMESimNode node = getNode();

            if( e.getSource() == textField )
            {
                fireEditingStopped();
            }
            else if( e.getSource() == button )
            {
                AMESimParameterChooser dialog = getIntrospectionDialog( SwingUtils.actionEventInvoker( e ) );
                dialog.setSelectedParameter( prop.getValue() );

                // The custom driver is preferred; an unreadable one falls back to the AMEPilot
                // driver.
                File driverFile = node.getCustomDriverFile();
                if( !driverFile.canRead() )
                {
                    driverFile = node.getAMEPilotDriverFile();
                }

                // The chooser gets the driver, the node's temp dir, the model file from the
                // property rather than the node, and whether this is the input side.
                int result = dialog.showSelectDialog( driverFile,
                    getNode().getTempDir(),
                    modelProperty.getValue(),
                    isInput );
                // Only APPROVE_OPTION replaces the text. Editing is stopped in every case, committing
                // whatever the field holds.
                if( result == AMESimParameterChooser.APPROVE_OPTION )
                {
                    textField.setText( dialog.getSelectedParameter() );
                }
                fireEditingStopped();
            }
        }

        /**
         * Returns the field's text, not the property; the table stores it back.
         */
        public Object getCellEditorValue()
        {
            return textField.getText();
        }

        private AMESimParameterChooser getIntrospectionDialog( Component parent )
        {
            if( introspectionDialog == null )
            {
                introspectionDialog = new AMESimParameterChooser( parent );
            }
            return introspectionDialog;
        }

        public Component getTableCellEditorComponent( JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column )
        {

            // For a MultipleProperty the first contained property is edited; any other value must
            // be a StringProperty.
            if( value instanceof MultipleProperty )
            {
                MultipleProperty multipleProp = (MultipleProperty) value;
                prop = (StringProperty) multipleProp.getProperty( 0 );
            }
            else
                prop = (StringProperty) value;

            // A null value shows as an empty field.
            if( prop.getValue() != null )
                textField.setText( prop.getValue() );
            else
                textField.setText( "" );

            // Selecting everything makes the first keystroke replace the old name.
            textField.selectAll();

            component.invalidate();

            return component;
        }
    }
}
