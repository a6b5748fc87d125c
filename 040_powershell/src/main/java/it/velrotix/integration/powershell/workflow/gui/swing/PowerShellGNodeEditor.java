/*
 * Swing editor for a PowerShell workflow node. It lays out a three-category property table, copies
 * the node's values into it in loadData and writes them back in saveData, and puts three toolbar
 * actions on it: edit the script in a code pad, open preferences, and run a test. The editor
 * listens to two of its own properties: a script-file change re-evaluates whether script editing
 * is enabled, and the fork flag locks the grid option. The properties are created in initJHead, so
 * it must run before loadData, saveData, refreshActions or propertyChange touch them. Editing
 * first creates an embedded empty script if none is set, then saves the form into the node, then
 * opens the pad.
 */
package it.velrotix.integration.powershell.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.CSharpTokenMarker;

import it.velrotix.integration.powershell.PowerShellUtils;
import it.velrotix.integration.powershell.workflow.PowerShellNode;
import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.CodeEditorPad;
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

/**
 * Registers itself as listener only on the script-file and fork properties, so propertyChange sees
 * events from just those two sources.
 */
public class PowerShellGNodeEditor extends IntegrationNodeEditor<PowerShellNode> implements PropertyChangeListener {

    /**
     * Public because it labels both the script-file property and the title prefix of the script
     * pad window.
     */
    public static final String POWERSHELL_SCRIPT;
    private static final String SCRIPT_NAME;
    private static final String EDIT_SCRIPT;
    private static final String EDIT_PREFS;
    private static final String TEST_CONFIG;
    private static final String HELP_PAGE;
    private static final String TIMEOUT_LABEL;

    private static final String CATEGORY;
    private static final String CATEGORY_ADVANCED;
    private static final String SET_ID;
    private static final String SET_USER;
    private static final String SET_PRJ;

    private static final String STATISTICS_LABEL;
    private static final String CHARSET_LABEL;
    private static final String LINE_SEPARATOR_LABEL;
    private static final String LENGTH_LABEL;
    private static final String LAST_MODIFIED_LABEL;
    private static final String PRIORITY_LABEL;
    private static final String PRIORITY_HIGH_LABEL;
    private static final String PRIORITY_ABOVENORMAL_LABEL;
    private static final String PRIORITY_NORMAL_LABEL;
    private static final String PRIORITY_BELOWNORMAL_LABEL;
    private static final String PRIORITY_LOW_LABEL;


    private static final String ERROR_EDITING_SCRIPT_LABEL;
    private static final String CANNOT_EDIT_SCRIPT;
    private static final String CHARSET_NOT_SUPPORTED;

    // action icons
    private static final Icon ICON_EDIT;
    private static final Icon ICON_EDIT_PREFS;
    private static final Icon ICON_TEST;

    // Properties
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty scriptFileProperty;
    private SelectPropertyImpl<Integer, String> priorityProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl forkProperty;
    private BooleanPropertyImpl useGridProperty;
    private StringPropertyImpl charsetProperty;
    private StringPropertyImpl lineSeparatorProperty;
    private IntPropertyImpl lengthProperty;
    private DatePropertyImpl lastModified;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;

    private CategoryTable propertyPanel;

    private Action editScriptAction;
    private Action editPrefsAction;
    private Action testAction;

    /**
     * Evaluated once at class load; only used to disable the preferences action on non-Windows
     * systems.
     */
    private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();

    static {
        // All labels and icons are resolved once from PowerShellNodeManager resource keys when the
        // class loads, so every editor instance shares them.
        SCRIPT_NAME = PowerShellNodeManager.getString("powershell.label.script.name");
        EDIT_SCRIPT = PowerShellNodeManager.getString("powershell.label.edit.script");
        EDIT_PREFS = PowerShellNodeManager.getString("powershell.label.edit.prefs");
        TEST_CONFIG = PowerShellNodeManager.getString("powershell.label.test.config");
        HELP_PAGE = PowerShellNodeManager.getString("powershell.help");
        TIMEOUT_LABEL = PowerShellNodeManager.getString("powershell.label.timeout");

        CATEGORY = PowerShellNodeManager.getString("powershell.label.props");
        CATEGORY_ADVANCED = PowerShellNodeManager.getString("powershell.label.advanced.props");
        SET_ID = PowerShellNodeManager.getString("powershell.label.set.id");
        SET_USER = PowerShellNodeManager.getString("powershell.label.set.user");
        SET_PRJ = PowerShellNodeManager.getString("powershell.label.set.prj");
        
        POWERSHELL_SCRIPT = PowerShellNodeManager.getString("powershell.label.script");

        STATISTICS_LABEL = PowerShellNodeManager.getString("powershell.label.statistics");
        CHARSET_LABEL = PowerShellNodeManager.getString("powershell.label.charset");
        LINE_SEPARATOR_LABEL = PowerShellNodeManager.getString("powershell.label.line.separator");
        LENGTH_LABEL = PowerShellNodeManager.getString("powershell.label.length");
        LAST_MODIFIED_LABEL = PowerShellNodeManager.getString("powershell.label.last.modified");
        PRIORITY_LABEL = PowerShellNodeManager.getString("powershell.label.properties.priority");
        PRIORITY_HIGH_LABEL = PowerShellNodeManager.getString("powershell.label.priority.high");
        PRIORITY_ABOVENORMAL_LABEL = PowerShellNodeManager.getString("powershell.label.priority.abovenormal");
        PRIORITY_NORMAL_LABEL = PowerShellNodeManager.getString("powershell.label.priority.normal");
        PRIORITY_BELOWNORMAL_LABEL = PowerShellNodeManager.getString("powershell.label.priority.belownormal");
        PRIORITY_LOW_LABEL = PowerShellNodeManager.getString("powershell.label.priority.low");

        ERROR_EDITING_SCRIPT_LABEL = PowerShellNodeManager.getString("powershell.error.editing.script");
        CANNOT_EDIT_SCRIPT = PowerShellNodeManager.getString("powershell.error.cannot.edit.script");
        CHARSET_NOT_SUPPORTED = PowerShellNodeManager.getString("powershell.error.unsupportedcharset");

        ICON_EDIT = PowerShellNodeManager.getIcon("powershell.icon.edit.24");
        ICON_EDIT_PREFS = PowerShellNodeManager.getIcon("powershell.icon.prefs.24");
        ICON_TEST = PowerShellNodeManager.getIcon("powershell.icon.test.24");
    }

    /**
     * Script-aware connector editors; editScript later passes the instances back into a
     * NodeConnectorsTreeModel so the pad can show the node's input and output connectors.
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ScriptDataOutputConnectorEditor();
    }

    public PowerShellGNodeEditor() {
        super(HELP_PAGE);

        initActions();
    }

    /**
     * The title reuses the main category label.
     */
    public String getTitle() {
        return CATEGORY;
    }

    protected void initActions() {
        editScriptAction = new EditScriptAction();
        editPrefsAction = new IntegrationNodeEditor.PreferencesAction(this, EDIT_PREFS, PowerShellUtils.POWERSHELL_LABEL, ICON_EDIT_PREFS);
        testAction = new IntegrationNodeEditor.TestAction(this, TEST_CONFIG, ICON_TEST);
        
        // Only the preferences action depends on the platform; the edit and test actions keep
        // their default enabled state here and the edit action is adjusted later by
        // refreshActions.
        if (!IS_WIN) {
            editPrefsAction.setEnabled(false);
        }
    }

    protected void initJHead() {
        super.initJHead();

        // create categories
        final String[] path = new String[]{"PowerShellNode"};
        // The same path is shared by the main and the statistics category, while the advanced
        // category is created without one.
        Category category = new Category(path, CATEGORY);

        // create name
        nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);
        // create description
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        // create timeout
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        //create fork
        forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
        // Fork changes drive the enabling of useGridProperty in propertyChange.
        forkProperty.addPropertyChangeListener(this);
        // Grid use starts as true, but loadData overwrites it with the node's value.
        useGridProperty = new BooleanPropertyImpl("usegrid", true, IntegrationNodeEditor.USE_GRID_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        // create script file
        scriptFileProperty = new NodeFileProperty(this, "scriptfile", POWERSHELL_SCRIPT);
        // Any new script location re-runs refreshActions so the edit action matches the file's
        // state.
        scriptFileProperty.addPropertyChangeListener(this);

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        // create priority property (Windows process priority class values)
        Integer priorityKeys[] = new Integer[]{PowerShellNode.HIGH, PowerShellNode.ABOVENORMAL, PowerShellNode.NORMAL, PowerShellNode.BELOWNORMAL, PowerShellNode.LOW};
        // Labels must stay in the same order as priorityKeys, since the select property pairs them
        // by index; reordering one array alone would show the wrong name for a priority.
        String priorityLabels[] = new String[]{PRIORITY_HIGH_LABEL, PRIORITY_ABOVENORMAL_LABEL, PRIORITY_NORMAL_LABEL, PRIORITY_BELOWNORMAL_LABEL, PRIORITY_LOW_LABEL};
        // Keys are the PowerShellNode priority constants, so saveData can hand the selected key
        // straight to setPriority.
        priorityProperty = new SelectPropertyImpl<Integer, String>("priority", priorityKeys, priorityLabels, PRIORITY_LABEL);

        //Add properties
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(scriptFileProperty);
        category.addProperty(priorityProperty);


        Category advancedCategory = new Category(CATEGORY_ADVANCED);

        //create ids
        idVarProperty = new StringPropertyImpl("idvar", SET_ID);
        //create user
        userVarProperty = new StringPropertyImpl("uservar", SET_USER);
        //create prj
        prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);

        //Add advanced properties
        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(forkProperty);
        advancedCategory.addProperty(useGridProperty);
        advancedCategory.addProperty(idVarProperty);
        advancedCategory.addProperty(userVarProperty);
        advancedCategory.addProperty(prjVarProperty);


        // create a category for file staticstics
        Category fileStatistics = new Category(path, STATISTICS_LABEL);
        // add charset and line separator
        charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
        // Statistics are read-only; their values come only from updateFileStatistics, not from the
        // user.
        charsetProperty.setEditable(false);
        lineSeparatorProperty = new StringPropertyImpl("termination",
                LINE_SEPARATOR_LABEL);
        lineSeparatorProperty.setEditable(false);
        // add length and last modified
        lengthProperty = new IntPropertyImpl("length", 0, Integer.MAX_VALUE,
                LENGTH_LABEL);
        lengthProperty.setEditable(false);
        lastModified = new DatePropertyImpl("lastModified", LAST_MODIFIED_LABEL);
        lastModified.setEditable(false);

        // add four properties to the category
        fileStatistics.addProperty(charsetProperty);
        fileStatistics.addProperty(lineSeparatorProperty);
        fileStatistics.addProperty(lengthProperty);
        fileStatistics.addProperty(lastModified);

        // create property table
        propertyPanel = new CategoryTable();
        // All three categories open expanded.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        // add categories
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        propertyPanel.addCategory(fileStatistics);
        // add the property panel to the node editor
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1,
                1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // add actions to the toolbar
        addActionToToolbar(editScriptAction);
        // Toolbar order is edit, preferences, test.
        addActionToToolbar(editPrefsAction);
        addActionToToolbar(testAction);
    }

    protected void loadData() {
        // The superclass loads first, then this node's own fields are copied in.
        super.loadData();

        // retrieve the node we are editing
        PowerShellNode node = getNode();

        // copy its properties in those of the property panel
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        scriptFileProperty.setValueFromURI(node.getScriptFile());
        // The key is boxed to match the Integer keys given to the select property.
        priorityProperty.setSelectedKey(new Integer(node.getPriority()));
        timeoutProperty.setValue(node.getTimeout());
        forkProperty.setValue(node.isFork());
        useGridProperty.setValue(node.useGrid());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());


        // update file stats
        updateFileStatistics();

        // refresh the enableness of related actions
        refreshActions();
    }

    /**
     * Three cases decide the edit action: no script yet gives enabled, since the action then
     * creates an embedded file; a relative URI gives disabled; otherwise it is enabled only if the
     * file exists, so an absolute path to a deleted script disables editing.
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

    protected void saveData() throws WorkflowModelVetoException {
        // The superclass saves first; a WorkflowModelVetoException from it stops before any field
        // of this node is written.
        super.saveData();

        // retrieve the node we are editing
        PowerShellNode node = getNode();

        // Commits any cell still being edited in the table; without it a half-typed value would
        // not be in the property yet and would be lost.
        propertyPanel.stopEditing();

        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // Stored as a URI, the same form loadData reads back through setValueFromURI.
        node.setScriptFile(scriptFileProperty.getURI());
        node.setPriority(priorityProperty.getSelectedKey());
        node.setTimeout(timeoutProperty.getValue());
        node.setFork(forkProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
    }

    /**
     * Declares Throwable so every failure, including charset and pad errors not handled here,
     * reaches the action's catch blocks.
     */
    private void editScript(final Component parent) throws OutOfMemoryError, Throwable {


        PowerShellNode node = getNode();
        // Not null here, because the action creates an embedded script first when none is set.
        File scriptFile = scriptFileProperty.getValue();

        // create a new script pad
        CodeEditorPad scriptPad = new CodeEditorPad(new LanguageSpec("Powershell Script", "ps1", new CSharpTokenMarker(), "", ""), new NodeConnectorsTreeModel(getDataInputConnectorEditor(), getDataOutputConnectorEditor()));
        try {
            // open the script
            if (scriptFile.exists()) {
                // Reads with the charset name stored on the node; Charset.forName throws
                // UnsupportedCharsetException for a name the JVM lacks, handled below with a
                // dialog. A missing file just opens an empty pad.
                scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
            }

            // Only a result of 1 is treated as a confirmed save; any other value discards the pad
            // content.
            int result = scriptPad.showScriptPad(parent, POWERSHELL_SCRIPT + ": " + node.getName(), getClass().getName());

            // save the edited script
            if (result == 1) {
                // Saves with the charset and line separator chosen in the pad, which may differ
                // from those the file was read with.
                scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(), scriptPad.getLineSeparator());
                // The node keeps the display name, which the next edit passes back to
                // Charset.forName, and the statistics are refreshed right after so the table shows
                // the new charset, separator and length.
                node.setCharset(scriptPad.getCharset().displayName());
                node.setTermination(scriptPad.getLineSeparator());
                updateFileStatistics();
            }
        } catch (UnsupportedCharsetException ex) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent), CHARSET_NOT_SUPPORTED
                    + ": " + node.getCharset(), CANNOT_EDIT_SCRIPT, JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs on every outcome: the pad is cleared and the node invalidated even when the
            // user cancelled or the charset failed.
            scriptPad.clear();
            node.invalidate();
        }
    }

    /**
     * Charset, separator and last-modified come from the node, while length is read from the file
     * on disk.
     */
    private void updateFileStatistics() {
        PowerShellNode node = getNode();

        charsetProperty.setValue(node.getCharset());
        lineSeparatorProperty.setValue(node.getTermination().getLabel());
        final File scriptFile = scriptFileProperty.getValue();
        // Length is 0 when no script is set or the file is missing, e.g. after a relative URI that
        // doesn't resolve to an existing file.
        lengthProperty.setValue((scriptFile != null && scriptFile.exists() ? (int) scriptFile.length() : 0));
        lastModified.setValue(new Date(node.getLastModified()));
    }


    public void propertyChange(PropertyChangeEvent evt) {
        // Only the script-file and fork properties register this listener, so these two branches
        // cover every event it receives.
        if (evt.getSource().equals(scriptFileProperty)) {
            refreshActions();
        } else if (evt.getSource().equals(forkProperty)) {
            boolean isFork = forkProperty.getValue();
            // Fork on forces grid use off and locks it; fork off only unlocks it and leaves it
            // false, so the user must tick it again.
            if (isFork) {
                useGridProperty.setValue(false);
                useGridProperty.setEnabled(false);
            } else {
                useGridProperty.setEnabled(true);
            }
        }
    }

    /**
     * Left empty on purpose; nothing runs after introspection for this node.
     */
    public void refreshAfterIntrospection() {
        //Not used
    }

    /**
     * Returns null, so this editor supplies no parameter chooser decorator.
     */
    public ParameterChooserDecorator getDecorator() {
        //not used
        return null;
    }   

    /**
     * Toolbar action that makes sure a script file exists, stores the form into the node, then
     * opens the pad; every failure ends in an error dialog and the action state is always
     * refreshed.
     */
    private class EditScriptAction extends AbstractAction {

        public EditScriptAction() {
            super(EDIT_SCRIPT, ICON_EDIT);
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                // With no script set, an embedded URI named by POWERSHELL_SCRIPT_NAME is created
                // and its parent folders and an empty file are made, so editScript always has a
                // real file to open and save.
                if (scriptFileProperty.getValue() == null) {
                    URI uri = scriptFileProperty.createEmbeddedURI(PowerShellNode.POWERSHELL_SCRIPT_NAME);
                    scriptFileProperty.setValueFromURI(uri);
                    scriptFileProperty.getValue().getParentFile().mkdirs();
                    scriptFileProperty.getValue().createNewFile();
                }
                // Saving first puts the current URI, name and other values into the node, which
                // editScript reads for the pad title and charset; a veto from saveData skips
                // editing and is reported by the last catch.
                saveData();
                editScript(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                // Memory exhaustion, e.g. from loading a very large script, is shown to the user
                // without logging.
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), 
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                // Unexpected failures, including a save veto, are logged before being shown.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing power shell script", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs after success or failure because this action may have just created the
                // script file, which changes which case refreshActions picks.
                refreshActions();
            }
        }  
    }
}
