/*
 * Provides the Swing property editor for a Python workflow node. initJHead builds a property table
 * with general, advanced and file-statistics categories and adds the toolbar actions; loadData
 * copies the node's values into the properties and saveData writes them back. The edit-script
 * action first makes sure a script file exists, saves the properties to the node, then opens the
 * file in a code editor pad and records the charset, line separator and modification time it was
 * saved with. propertyChange keeps the edit action and the grid option in step with the script
 * file and fork properties. An inner driver action copies a bundled driver resource to the node's
 * custom driver file when absent and lets the user edit or delete it.
 */
package it.velrotix.integration.python.workflow.gui.swing;

import it.velrotix.integration.python.PythonUtils;
import it.velrotix.integration.python.workflow.PythonNode;
import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.CodeEditorPad;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.VelrotixCodeEditor;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.NodeConnectorsTreeModel;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PythonGNodeEditor extends IntegrationNodeEditor<PythonNode> implements PropertyChangeListener {

    /**
     * Every label, message and help key below is looked up once, when the class loads, through
     * PythonNodeManager's string table.
     */
    public static final String SCRIPT_NAME = PythonNodeManager.getString("python.label.script.name");
    private static final String NODE_NAME = PythonNodeManager.getString("python.label.node.name");
    private static final String EDIT_SCRIPT = PythonNodeManager.getString("python.label.edit.script");
    private static final String TEST_PREFS = PythonNodeManager.getString("python.label.test");
    private static final String HELP_PAGE = PythonNodeManager.getString("python.help");
    private static final String STATISTICS_LABEL = PythonNodeManager.getString("python.label.label.statistics");
    private static final String CHARSET_LABEL = PythonNodeManager.getString("python.label.charset");
    private static final String LINE_SEPARATOR_LABEL = PythonNodeManager.getString("python.label.line.separator");
    private static final String PYTHON_SCRIPT = PythonNodeManager.getString("python.label.python.script");
    private static final String LENGTH_LABEL = PythonNodeManager.getString("python.label.length");
    private static final String LAST_MODIFIED_LABEL = PythonNodeManager.getString("python.label.last.modified");
    private static final String SET_CWD = PythonNodeManager.getString("python.label.set.cwd");
    private static final String SET_PYTHONPATH = PythonNodeManager.getString("python.label.set.pythonpath");
    private static final String SET_ID = PythonNodeManager.getString("python.label.set.id");
    private static final String SET_USER = PythonNodeManager.getString("python.label.set.user");
    private static final String SET_PRJ = PythonNodeManager.getString("python.label.set.prj");
    private static final String GET_EXIT = PythonNodeManager.getString("python.label.get.exit");
    private static final String PREFERENCES_LABEL = PythonNodeManager.getString("python.label.preferences");
    private static final String CANNOT_FIND_DRIVER_LABEL = PythonNodeManager.getString("python.error.driver.file");
    private static final String DRIVER_EDITOR_TITLE = PythonNodeManager.getString("python.label.driver.editor.title");
    private static final String ERROR_DIALOG_TITLE = PythonNodeManager.getString("python.label.error.dialog.title");
    private static final String DRIVER_NOT_VALID_LABEL = PythonNodeManager.getString("python.error.driver.valid");
    private static final String EDIT_DRIVER_LABEL = PythonNodeManager.getString("python.label.edit.driver");
    private static final String TIMEOUT_LABEL = PythonNodeManager.getString("python.label.timeout");
    private static final String ERROR_EDITING_SCRIPT_LABEL = PythonNodeManager.getString("python.error.editing.script");
    private static final String CANNOT_EDIT_SCRIPT = PythonNodeManager.getString("python.error.cannot.edit.script");
    private static final String CHARSET_NOT_SUPPORTED = PythonNodeManager.getString("python.error.unsupported.charset");

    private static final String CATEGORY = PythonNodeManager.getString("python.label.props");
    private static final String CATEGORY_ADVANCED = PythonNodeManager.getString("python.label.advanced.props");

    /**
     * Icons for the toolbar actions; ICON_EDIT_DRIVER is public while the rest stay private.
     */
    private static final Icon ICON_EDIT = PythonNodeManager.getIcon("python.icon.edit.24");
    private static final Icon ICON_PREF = PythonNodeManager.getIcon("python.icon.pref.24");
    public static final Icon ICON_EDIT_DRIVER = PythonNodeManager.getIcon("python.icon.edit.driver.24");
    private static final Icon ICON_TEST = PythonNodeManager.getIcon("python.icon.test.24");

    /**
     * Property models shown in the table; they are created in initJHead, so loadData, saveData,
     * refreshActions and propertyChange depend on initJHead having run first.
     */
    private StringPropertyImpl nodeNameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty scriptFileProperty;
    private StringPropertyImpl charsetProperty;
    private StringPropertyImpl lineSeparatorProperty;
    private IntPropertyImpl lengthProperty;
    private DatePropertyImpl lastModified;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl forkProperty;
    private BooleanPropertyImpl useGridProperty;
    private StringPropertyImpl pythonPathVarProperty;
    private StringPropertyImpl cwdVarProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;
    private StringPropertyImpl exitVarProperty;

    private CategoryTable propertyPanel;

    private Action editScriptAction;
    private Action editPreferencesAction;
    private Action testAction;

    /**
     * Flag with a public getter and setter; it starts as true.
     */
    private boolean initializeOutputArrays = true;

    /**
     * Uses the script-aware connector editors; editScript later passes the connector editors into
     * NodeConnectorsTreeModel for the code pad.
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ScriptDataOutputConnectorEditor();
    }

    public PythonGNodeEditor() {
        // The help page key goes to the base editor, and the three actions are built right after
        // it.
        super(HELP_PAGE);
        initActions();
    }

    public String getTitle() {
        return CATEGORY;
    }

    protected void initActions() {
        editScriptAction = new EditScriptAction();
        // The test and preferences actions receive this editor as their first argument, while the
        // edit-script action reaches the editor's fields as an inner class.
        testAction = new TestAction(this, TEST_PREFS, ICON_TEST);
        editPreferencesAction = new PreferencesAction(this,
                PREFERENCES_LABEL, PythonUtils.PYTHON_LABEL, ICON_PREF);
    }

    @Override
    protected void initJHead() {
        // The base header is built first, so the property table can be placed in row 1 of
        // getHead's grid bag layout.
        super.initJHead();

        Category category = new Category(CATEGORY);
        nodeNameProperty = new StringPropertyImpl("name", NODE_NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // The script file property notifies this editor of changes, so refreshActions reruns
        // whenever the user picks another file.
        scriptFileProperty = new NodeFileProperty(this, "scriptfile", SCRIPT_NAME);
        scriptFileProperty.addPropertyChangeListener(this);
        category.addProperty(nodeNameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(scriptFileProperty);

        Category advancedCategory = new Category(CATEGORY_ADVANCED);
        // The timeout accepts values from 0 up to Integer.MAX_VALUE.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
        // Changes to fork reach propertyChange, which turns the grid option off and disables it
        // while fork is true.
        forkProperty.addPropertyChangeListener(this);
        
        // Grid use defaults to true until loadData sets the node's value.
        useGridProperty = new BooleanPropertyImpl("usegrid", true, IntegrationNodeEditor.USE_GRID_LABEL);
        
        pythonPathVarProperty = new StringPropertyImpl("pythonpath", SET_PYTHONPATH);
        cwdVarProperty = new StringPropertyImpl("cwd", SET_CWD);
        idVarProperty = new StringPropertyImpl("idvar", SET_ID);
        userVarProperty = new StringPropertyImpl("uservar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
        exitVarProperty = new StringPropertyImpl("exitvar", GET_EXIT);

        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(forkProperty);
        advancedCategory.addProperty(useGridProperty);
        advancedCategory.addProperty(pythonPathVarProperty);
        advancedCategory.addProperty(cwdVarProperty);
        advancedCategory.addProperty(idVarProperty);
        advancedCategory.addProperty(userVarProperty);
        advancedCategory.addProperty(prjVarProperty);
        advancedCategory.addProperty(exitVarProperty);

        Category fileStatistics = new Category(STATISTICS_LABEL);
        // Every file-statistics property is read-only, because its values come from the node and
        // the script file through updateFileStatistics, not from the user.
        charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
        charsetProperty.setEditable(false);
        lineSeparatorProperty = new StringPropertyImpl("termination", LINE_SEPARATOR_LABEL);
        lineSeparatorProperty.setEditable(false);
        lengthProperty = new IntPropertyImpl("length", 0, Integer.MAX_VALUE, LENGTH_LABEL);
        lengthProperty.setEditable(false);
        lastModified = new DatePropertyImpl("lastModified", LAST_MODIFIED_LABEL);
        lastModified.setEditable(false);

        fileStatistics.addProperty(charsetProperty);
        fileStatistics.addProperty(lineSeparatorProperty);
        fileStatistics.addProperty(lengthProperty);
        fileStatistics.addProperty(lastModified);

        propertyPanel = new CategoryTable();
        // All three categories start expanded.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        propertyPanel.addCategory(fileStatistics);
        // The table fills the cell at column 0, row 1, grows both ways and has an 8-pixel inset.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        addActionToToolbar(editScriptAction);
        addActionToToolbar(editPreferencesAction);
        addActionToToolbar(testAction);
    }

    @Override
    protected void loadData() {
        super.loadData();
        PythonNode node = getNode();

        nodeNameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());

        // The script location is kept as a URI on the node, and the property turns it back into a
        // file.
        scriptFileProperty.setValueFromURI(node.getScriptFile());

        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());
        exitVarProperty.setValue(node.getExitVar());
        pythonPathVarProperty.setValue(node.getPythonPath());

        timeoutProperty.setValue(node.getTimeout());
        forkProperty.setValue(node.isFork());
        useGridProperty.setValue(node.useGrid());

        updateFileStatistics();
        refreshActions();
    }

    /**
     * The edit action is enabled when no script is set, because the action then creates an
     * embedded file. A relative URI disables it. Any other URI enables it only if the file exists
     * on disk.
     */
    protected void refreshActions() {
        if (scriptFileProperty.getValue() == null) {
            editScriptAction.setEnabled(true);
        } else if (RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
            editScriptAction.setEnabled(false);
        } else {
            editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
        }
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // stopEditing runs before any value is read, so a table cell that is still being edited
        // ends its editing first.
        super.saveData();
        PythonNode node = getNode();
        propertyPanel.stopEditing();

        node.setName(nodeNameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // The URI is stored rather than the File, matching setValueFromURI in loadData.
        node.setScriptFile(scriptFileProperty.getURI());

        node.setTimeout(timeoutProperty.getValue());
        node.setFork(forkProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());

        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
        node.setExitVar(exitVarProperty.getValue());

        node.setPythonPath(pythonPathVarProperty.getValue());
    }

    /**
     * Appends a Python line that fills a double array with zeros, building the nested expression
     * from the last dimension to the first. Example: dimensions of size 3 and 4 give "[0]*4", then
     * "[[0]*4]*3", and the line "name = [[0]*4]*3" is appended. If any dimension size is null,
     * nothing is appended. Non-double component types are ignored.
     */
    private void initializeOutputArray(VelrotixCodeEditor codeEditor, String varName, DataNode dataNode) {
        if (dataNode.getDataType().getComponentType() == double.class) {
            boolean append = true;
            String element = "0"; //$NON-NLS-1$
            for (int i = dataNode.getDimensionCount() - 1; i >= 0; i--) {
                Integer size = dataNode.getDimensionSize(i);
                if (size == null) {
                    append = false;
                    break;
                }
                element = "[" + element + "]*" + size; //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (append) {
                codeEditor.appendText(varName);
                codeEditor.appendText(" = ");
                codeEditor.appendText(element);
                codeEditor.appendText("\n"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Opens the node's script in a code pad whose tree lists the node's input and output
     * connectors. The node's charset is used to decode the file.
     */
    private void editScript(Component parent) throws OutOfMemoryError, Throwable {
        PythonNode node = getNode();
        File scriptFile = scriptFileProperty.getValue();
        CodeEditorPad scriptPad = new CodeEditorPad("Python", new NodeConnectorsTreeModel(
                getDataInputConnectorEditor(), getDataOutputConnectorEditor()));
        try {
            // An empty or missing file is not opened, so the pad starts blank. This covers the
            // zero-length file the edit action creates on first use.
            if (scriptFile != null && scriptFile.exists() && scriptFile.length() != 0) {
                scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
            }
            int result = scriptPad.showScriptPad(parent, PYTHON_SCRIPT + ": " + node.getName(), //$NON-NLS-1$
                    this.getClass().getName());
            // Only a result of 1 writes the text back. The charset and line separator the pad
            // ended with are then stored on the node along with the file's new timestamp, and the
            // statistics are refreshed.
            if (result == 1) {
                scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(), scriptPad.getLineSeparator());
                node.setCharset(scriptPad.getCharset().displayName());
                node.setTermination(scriptPad.getLineSeparator());
                node.setLastModified(scriptFile.lastModified());
                updateFileStatistics();
            }
        } catch (UnsupportedCharsetException ex) {
            // Charset.forName throws this when the node's stored charset name is not available in
            // the running JVM, and the user then sees that name in the dialog.
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent), CHARSET_NOT_SUPPORTED + ": "
                    + node.getCharset(), CANNOT_EDIT_SCRIPT, JOptionPane.ERROR_MESSAGE);
        } finally {
            // The pad is cleared and the node invalidated on every path, including after an error.
            scriptPad.clear();
            node.invalidate();
        }
    }

    /**
     * Charset, line separator and last-modified time come from the node, while the length is read
     * from the file itself. A null or missing file shows a length of 0.
     */
    private void updateFileStatistics() {
        PythonNode node = getNode();
        charsetProperty.setValue(node.getCharset());
        lineSeparatorProperty.setValue(node.getTermination().getLabel());
        File scriptFile = scriptFileProperty.getValue();
        // The file length, a long, is cast to int to fit the IntPropertyImpl.
        lengthProperty.setValue(scriptFile != null && scriptFile.exists() ? ((int) scriptFile.length()) : 0);
        lastModified.setValue(new Date(node.getLastModified()));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events come from the script file property and the fork property, the only two properties
        // this editor is registered on.
        if (evt.getSource().equals(scriptFileProperty)) {
            refreshActions();
        } else if (evt.getSource().equals(forkProperty)) {
            boolean isFork = forkProperty.getValue();
            // Fork and grid execution are kept apart here: turning fork on clears grid use and
            // locks it, and turning fork off only unlocks it, leaving its value as it was.
            if (isFork) {
                useGridProperty.setValue(false);
                useGridProperty.setEnabled(false);
            } else useGridProperty.setEnabled(true);
        }
    }

    public void setInitializeOutputArrays(boolean initializeOutputArrays) {
        this.initializeOutputArrays = initializeOutputArrays;
    }

    public boolean isInitializeOutputArrays() {
        return initializeOutputArrays;
    }

    private class EditScriptAction extends AbstractAction {
        public EditScriptAction() {
            super(EDIT_SCRIPT, ICON_EDIT);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // With no script set, an embedded URI named PythonNode.PYTHON_SCRIPTNAME is created,
            // its parent folders are made, and an empty file is written, so editScript always gets
            // an existing file.
            try {
                if (scriptFileProperty.getValue() == null) {
                    URI uri = scriptFileProperty.createEmbeddedURI(PythonNode.PYTHON_SCRIPTNAME);
                    scriptFileProperty.setValueFromURI(uri);
                    scriptFileProperty.getValue().getParentFile().mkdirs();
                    scriptFileProperty.getValue().createNewFile();
                }
                // saveData pushes the new URI and any pending edits to the node before editScript
                // reads the node's name and charset.
                saveData();
                editScript(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing python script", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private class EditDriverAction extends AbstractAction {
        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Follows the same pattern as the edit-script action: create an embedded script if
            // none exists, save the properties, then open the driver editor. Any non-memory
            // failure is logged and reported as an invalid driver, and refreshActions runs on
            // every path.
            try {
                if (scriptFileProperty.getValue() == null) {
                    URI uri = scriptFileProperty.createEmbeddedURI(PythonNode.PYTHON_SCRIPTNAME);
                    scriptFileProperty.setValueFromURI(uri);
                    scriptFileProperty.getValue().getParentFile().mkdirs();
                    scriptFileProperty.getValue().createNewFile();
                }
                saveData();
                editDriver(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing driver", ex); //$NON-NLS-1$
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), DRIVER_NOT_VALID_LABEL, ERROR_DIALOG_TITLE,
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                refreshActions();
            }
        }

        /**
         * Shows the node's custom driver file in a driver pad, first creating it from the bundled
         * Windows or Unix driver resource when it is missing.
         */
        protected void editDriver(Component parent) throws OutOfMemoryError, Throwable {
            PythonNode node = getNode();
            DriverPadDialog driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE + node.getName(),
                    node.getCharset(), node.getTermination());

            String resourceLabel = ShellEnvironment.isWindowsSystem() ?
                    PythonNode.DRIVER_WIN_LABEL :
                    PythonNode.DRIVER_UNIX_LABEL;
            // existsCustom is captured before getDriver may create the file, so later steps can
            // tell whether the file existed before this edit.
            boolean existsCustom = node.getCustomDriverFile() != null && node.getCustomDriverFile().canRead();
            getDriver(node.getCustomDriverFile(), resourceLabel);
            driverPadDialog.openFile(parent, node.getCustomDriverFile(), Charset.forName(node.getCharset()));
            int result = driverPadDialog.showDialog(parent);
            // A result of 1 saves the text and stores the pad's charset and line separator on the
            // node. A result of 2 deletes the file only if getDriver created it during this call.
            // A result of 3 deletes any existing custom driver file.
            if (result == 1) {
                driverPadDialog.saveFile(parent, node.getCustomDriverFile(), driverPadDialog.getCharset(),
                        driverPadDialog.getLineSeparator());
                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }
            if (result == 3 && node.getCustomDriverFile().exists()) {
                node.getCustomDriverFile().delete();
            }
        }

    }

    /**
     * Copies the classpath resource into driverFile when that file does not exist, then checks
     * that the file is readable. Any copy failure is rethrown with the target's absolute path
     * added to the message.
     */
    private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {
        try {
            if (!driverFile.exists()) {
                InputStream input = this.getClass().getClassLoader().getResourceAsStream(resourceLabel);
                // The resource stream is handed to IOUtils to be written as an ASCII file at the
                // target path.
                IOUtils.asciiFileFromInputStream(input, driverFile);
            }
        } catch (IOException ex) {
            throw new IOException(CANNOT_FIND_DRIVER_LABEL + ": " + driverFile.getAbsolutePath(), ex); //$NON-NLS-1$
        }

        // This check also runs when the file already existed, so an unreadable existing driver
        // still fails.
        if (driverFile == null || !driverFile.canRead()) throw new IOException(CANNOT_FIND_DRIVER_LABEL);
    }

    public void refreshAfterIntrospection() {
    }

    public ParameterChooserDecorator getDecorator() {
        // Returns null, so this editor supplies no parameter chooser decorator.
        return null;
    }
}
