package it.velrotix.integration.easydriver.editor;

import com.jidesoft.editor.SyntaxDocument;

import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.props.Property;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.JideCodeEditorPad;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.gui.swing.NewVariableList;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

/**
 * Pad editor for EasyDriver nodes.
 */
public class EasyDriverEditPadDialog extends DriverPadDialog implements ListSelectionListener {

    /**
     * Icons for the three recognised OS keys: "windows", "unix" and "mac".
     */
    private static final Icon ICON_WINDOWS = EasyDriverNodeManager.getIcon("easydriver.icon.os.win");
    private static final Icon ICON_LINUX = EasyDriverNodeManager.getIcon("easydriver.icon.os.linux");
    private static final Icon ICON_MAC = EasyDriverNodeManager.getIcon("easydriver.icon.os.mac");
    private File currentFile; //holds the currentFile that is being edit
    private String osKey;
    /**
     * scriptFiles is keyed by OS key, while the charset, tab and separator maps are keyed by file
     * name. Scripts that share a file name therefore share their settings.
     */
    private Map<String, File> scriptFiles;
    private Map<String, String> charsetMap;
    private Map<String, Integer> tabMap;
    private Map<String, String> separatorMap;
    private JTable filesTable;
    private DefaultTableModel filesTableModel;
    private HashMap<String, String> supportFiles = new HashMap<String, String>();
    //colors
    private static final Color SELECTION_BACKGROUND_COLOR = LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR;
    private static final Color NO_SELECTION_BACKGROUND_COLOR = Color.WHITE;
    private static final Color SELECTION_TEXT_COLOR = LookAndFeelUtils.TEXT_HIGHLIGHT_TEXT_COLOR;
    private static final Color NO_SELECTION_TEXT_COLOR = LookAndFeelUtils.TEXT_TEXT_COLOR;

    /**
     * Creates a dialog for editing.
     *
     * @param scriptFiles the script file for each OS key
     * @param charsetMap the charset name for each script file name
     * @param tabMap the tab setting for each script file name
     * @param separatorMap the line separator label for each script file name
     * @param supportedProperties the support files
     */
    public EasyDriverEditPadDialog(final Map<String, File> scriptFiles,
	    final Map<String, String> charsetMap,
	    final Map<String, Integer> tabMap,
	    final Map<String, String> separatorMap,
	    final HashMap<String, String> supportedProperties) {
	// The charset and separator passed here are only initial values; each script's own settings
	// replace them on load.
	super("", Charset.defaultCharset().name(), LineSeparator.PLATFORM_DEPENDENT);

	this.scriptFiles = scriptFiles;
	this.charsetMap = charsetMap;
	this.tabMap = tabMap;
	this.separatorMap = separatorMap;
	// The maps are stored by reference, so the put calls made when saving are visible to the
	// caller.
	this.supportFiles = supportedProperties;
    }

    public HashMap<String, String> getSupportFiles() {
	return supportFiles;
    }

    public void setSupportFiles(HashMap<String, String> supportFiles) {
	this.supportFiles = supportFiles;
    }

    public JScrollPane createScriptTable() {
	filesTableModel = new DefaultTableModel() {

	    public boolean isCellEditable(int row, int column) {
		return false;
	    }
	};

	filesTable = new JTable(filesTableModel) {

	    @Override
	    public TableCellRenderer getCellRenderer(int row, int column) {
		return new OSCellRenderer();
	    }
	};

	filesTable.setShowGrid(false);
	filesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	filesTable.setTableHeader(null);// hides the table heading

	Vector<Vector<String>> rows = new Vector<Vector<String>>();
	// Rows follow the map's iteration order. loadFirstScript selects rows by fixed index, so
	// windows, unix and mac must appear in that order.
	for(String os : this.scriptFiles.keySet()) {
	    Vector<String> row = new Vector<String>();
	    row.add(os);
	    rows.add(row);
	}

	Vector<String> headers = new Vector<String>();
	headers.add("");

	filesTableModel.setDataVector(rows, headers);

	JScrollPane scrollTable = new JScrollPane(filesTable);
	scrollTable.setColumnHeader(null);

	scrollTable.setBackground(Color.WHITE);
	scrollTable.getViewport().setBackground(Color.WHITE);
	return scrollTable;
    }

    /**
     * Builds the list of variables from the nodes connected to the editor;
     * selecting one inserts its name at the caret.
     */
    public JScrollPane createVariableTable(ConnectorEditor connectorEditor) {
	ArrayList<NewVariableList.VariableEntry> variableList = new ArrayList<NewVariableList.VariableEntry>();
	for(Node inputNode : connectorEditor.getConnectedNodes()) {
	    Property property = connectorEditor.getAccessory(inputNode);
	    if(property != null) {
		String varName = property.getKey();
		NewVariableList.VariableEntry entry = new NewVariableList.VariableEntry(varName,
			inputNode.getSmallIcon(),
			inputNode.getHTMLDescription());
		variableList.add(entry);
	    }
	}

	NewVariableList nodeList = new NewVariableList();
	nodeList.setVariables(variableList);

	nodeList.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent evt) {
		try {
		    int selectionStart = getSelectionStart();
		    int selectionEnd = getSelectionEnd();
		    // The selected text is replaced with the variable name and the caret moves past it.
		    // For example, a selection from 5 to 8 replaced by "x1" leaves the caret at 7.
		    replace(selectionStart, selectionEnd - selectionStart, evt.getActionCommand());
		    setOffset(selectionStart + evt.getActionCommand().length());
		} catch(BadLocationException ex) {
		    // A bad offset only logs the problem; nothing is inserted.
		    Logger.getLogger(getClass().getName()).log(Level.INFO, "Cannot insert string", ex);
		}
	    }
	});

	return new JScrollPane(nodeList);
    }

    private SyntaxDocument readSyntaxDocument(final File file, final Charset charset)
	    throws FileNotFoundException, IOException, BadLocationException {
	BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
	try {
	    DefaultEditorKit editorKit = new DefaultEditorKit();
	    SyntaxDocument syntaxDocument = new SyntaxDocument();
	    editorKit.read(reader, syntaxDocument, 0);
	    // Edits are discarded so that undo cannot roll the loaded text back to an empty document.
	    syntaxDocument.getUndoManager().discardAllEdits();
	    return syntaxDocument;
	} finally {
	    // The reader is closed even when the read fails.
	    IOUtils.safeClose(reader);
	}

    }

    public void openFileSync(
	    final File file,
	    final Charset charset, final LineSeparator separator) throws OutOfMemoryError, Throwable {
	// The separator is applied before the existence check. For a missing file it still changes,
	// but the editor content is left as it was.
	setLineSeparator(separator);

	if(!file.exists()) {
	    return;
	}

	SyntaxDocument syntaxDocument = readSyntaxDocument(file, charset);
	getEditor().setDocument(syntaxDocument);
	if(getLanguageSpec() != null) {
	    getLanguageSpec().configureCodeEditor(getEditor());
	}

	// The charset is recorded only after a successful read.
	setCharset(charset.name());
    }

    /**
     * Load the script for the current OS in the editor with its charset and line
     * separator. Also adds a table listener
     */
    public void loadFirstScript() throws OutOfMemoryError, Throwable {
	if(filesTable.getRowCount() > 0) {
	    LineSeparator osSeparator;

	    //Select the row, need to know in which OS we are
	    if(ShellEnvironment.isWindowsSystem()) {
		// Row indices 0, 1 and 2 are assumed to be windows, unix and mac.
		filesTable.changeSelection(0, 0, false, false);
		osSeparator = LineSeparator.DOS;
	    } else if(ShellEnvironment.isUnixSystem()) {
		filesTable.changeSelection(1, 0, false, false);
		osSeparator = LineSeparator.UNIX;
	    } else if(ShellEnvironment.isMacSystem()) {
		filesTable.changeSelection(2, 0, false, false);
		osSeparator = LineSeparator.MAC;
	    } else {
		osSeparator = LineSeparator.PLATFORM_DEPENDENT;
	    }
	    //Update the current OS and the current file
	    osKey = (String) filesTable.getValueAt(filesTable.getSelectedRow(), 0);
	    currentFile = scriptFiles.get(osKey);
	    //Get info about the current file
	    String fileName = currentFile.getName();
	    // A stored charset or separator label overrides the defaults. The separator default is the
	    // one chosen for the running OS.
	    Charset charset = charsetMap.get(fileName) == null ? Charset.defaultCharset() : Charset.forName(charsetMap.get(fileName));
	    LineSeparator separator = separatorMap.get(fileName) == null ? osSeparator : LineSeparator.getSeparatorByLabel(separatorMap.get(fileName));

	    openFileSync(currentFile, charset, separator);
	}

	//Add the listener
	filesTable.getSelectionModel().addListSelectionListener(this);
    }

    public void closingForExit()
	    throws IOException, BadLocationException {
	// An empty document is never written, so the file on disk is left untouched.
	if(currentFile != null && getEditor().getDocument().getLength() > 0) {
	    //Save the tab, charset and lineseparator properties
	    charsetMap.put(currentFile.getName(), getCharset().name());
	    separatorMap.put(currentFile.getName(), getLineSeparator().getLabel());
	    // The tab setting is always stored as 1.
	    tabMap.put(currentFile.getName(), 1);
	    // Missing parent directories are created so that opening the output stream does not fail.
	    currentFile.getParentFile().mkdirs();

	    // ensure that the new line separator is used
	    getEditor().getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, getLineSeparator().getSeparator());

	    JideCodeEditorPad.CustomEditorKit editorKit = new JideCodeEditorPad.CustomEditorKit();
	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile), getCharset()));
	    try {
		editorKit.write(writer, getEditor().getDocument(), 0, getEditor().getDocumentLength());
	    } finally {
		IOUtils.safeClose(writer);
	    }
	    // The file is marked executable after every write.
	    currentFile.setExecutable(true);
	}
    }

    /**
     * Renew the editor when a row of the table is selected.<br>
     * Saves the script being edited, then shows the script of the selected OS.
     */
    public void valueChanged(ListSelectionEvent event) {
	// Events fired while the selection is still adjusting are ignored, so one click saves only
	// once.
	if(event.getSource() == scriptFiles || event.getValueIsAdjusting()) {
	    return;
	}
	//Do nothing if there is no selection (last removed)
	if(filesTable.getRowCount() >= 1 && filesTable.getSelectedRow() >= 0) {
	    String newOS = (String) filesTable.getValueAt(filesTable.getSelectedRow(), 0);
	    // Re-selecting the current OS does nothing.
	    if(newOS == null || newOS.equals(osKey)) {
		return;
	    }
	    try {
		//If changed os and the editor is not empty write the file to local.
		if(getEditor().getDocument().getLength() > 0) {
		    //Save current file
		    saveFile(getParent(), currentFile, getCharset(), getLineSeparator());
		    currentFile.setExecutable(true);//make it executable
		    // save charset and separator properties
		    charsetMap.put(currentFile.getName(), getCharset().name());
		    separatorMap.put(currentFile.getName(), getLineSeparator().getLabel());
		}
		//once the current file is saved, set the os to the new one
		osKey = newOS;
		currentFile = scriptFiles.get(osKey);
		//Retrieve the new file characteristics
		Charset newCharset = charsetMap.get(currentFile.getName()) == null ? Charset.defaultCharset() : Charset.forName(charsetMap.get(currentFile.getName()));
		String newSeparatorKey = separatorMap.get(currentFile.getName());

		// A script file that does not exist yet leaves an empty editor. The separator is chosen
		// from the OS key only when none is stored.
		if(!currentFile.exists()) {
		    clear();
		}
		if(newSeparatorKey == null) {
		    // set the line separator according to the scriptfile OS
		    if(osKey.equals("windows")) {
			setLineSeparator(LineSeparator.DOS);
		    } else if(osKey.equals("unix")) {
			setLineSeparator(LineSeparator.UNIX);
		    } else if(osKey.equals("mac")) {
			setLineSeparator(LineSeparator.MAC);
		    }
		} else {
		    setLineSeparator(LineSeparator.getSeparatorByLabel(newSeparatorKey));
		}
		if(currentFile.exists()) {
		    openFile(this, currentFile, newCharset);
		}
	    } catch(IOException ex) {
		ex.printStackTrace();
		JOptionPane.showMessageDialog(dialog, ex.getMessage(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
	    } catch(Throwable th) {
		//TODO add localized error message
		th.printStackTrace();
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error saving script", th);
	    }
	} else {
	    // With no row selected, the editor is cleared.
	    clear();
	}
    }

    private class OSCellRenderer implements TableCellRenderer {

	public OSCellRenderer() {
	}

	public Component getTableCellRendererComponent(final JTable table,
		final Object value,
		final boolean isSelected,
		final boolean hasFocus,
		final int row,
		final int column) {

	    // Only "windows", "unix" and "mac" get an icon, so a cell value must be one of these keys.
	    String os = (String) value;
	    JPanel panel = new JPanel(new GridBagLayout());
	    if(isSelected) {
		panel.setBackground(SELECTION_BACKGROUND_COLOR);
	    } else {
		panel.setBackground(NO_SELECTION_BACKGROUND_COLOR);
	    }

	    JLabel iconLabel = null;
            if(os.equals("windows")) {
                iconLabel = new JLabel(ICON_WINDOWS);
            } else if(os.equals("unix")) {
                iconLabel = new JLabel(ICON_LINUX);
            } else if(os.equals("mac")) {
                iconLabel = new JLabel(ICON_MAC);
            }

	    iconLabel.setOpaque(false);

	    panel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(1, 1, 1, 2), 0, 0));

	    JLabel textLabel = new JLabel();
	    textLabel.setText(os);
	    textLabel.setOpaque(false);
	    if(isSelected) {
		textLabel.setForeground(SELECTION_TEXT_COLOR);
	    } else {
		textLabel.setForeground(NO_SELECTION_TEXT_COLOR);
	    }

	    panel.add(textLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 1, 0, 0), 0, 0));
	    return panel;
	}
    }
}
