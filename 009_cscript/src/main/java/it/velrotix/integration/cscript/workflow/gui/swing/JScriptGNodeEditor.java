/*
 * Shows a JScript node's settings in a property table with three categories: main settings,
 * advanced settings and read-only file statistics. loadData copies the node's fields into these
 * properties, and saveData writes the editable ones back. The toolbar has three actions: edit the
 * script, edit preferences (disabled when not running on Windows) and test. The edit action
 * creates an embedded script file if none is set, saves the form, then opens a code editor pad; on
 * confirmation it writes the file and records the charset, line separator and modification time on
 * the node. The editor also listens to its own script-file and fork properties, so a file change
 * re-evaluates whether editing is possible and turning fork on clears and locks the grid option.
 */
package it.velrotix.integration.cscript.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.JavaScriptTokenMarker;

import it.velrotix.integration.cscript.JScriptUtils;
import it.velrotix.integration.cscript.workflow.JScriptNode;
import it.velrotix.integration.cscript.workflow.library.JScriptNodeManager;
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
 * <p>
 * JScript generic node editor.
 * </p>
 */

public class JScriptGNodeEditor extends IntegrationNodeEditor<JScriptNode> implements PropertyChangeListener {
    /**
     * All labels and icons below are looked up once, when the class loads, through
     * JScriptNodeManager using the resource keys shown.
     */
    private static final String SCRIPT_NAME = JScriptNodeManager.getString("js.label.script.name");

    private static final String EDIT_SCRIPT = JScriptNodeManager.getString("js.label.edit.script");

    private static final String EDIT_PREFS = JScriptNodeManager.getString("js.label.edit.prefs");

    private static final String HELP_PAGE = JScriptNodeManager.getString("js.help");

    public static final String JSCRIPT_SCRIPT = JScriptNodeManager.getString("js.label.js.script");

    private static final String TEST_CONFIG = JScriptNodeManager.getString("js.label.test.config");

    private static final String STATISTICS_LABEL = JScriptNodeManager.getString("js.label.label.statistics");

    private static final String CHARSET_LABEL = JScriptNodeManager.getString("js.label.charset");

    private static final String LINE_SEPARATOR_LABEL = JScriptNodeManager.getString("js.label.line.separator");

    private static final String LENGTH_LABEL = JScriptNodeManager.getString("js.label.length");

    private static final String LAST_MODIFIED_LABEL = JScriptNodeManager.getString("js.label.last.modified");

    private static final String PRIORITY_LABEL = JScriptNodeManager.getString("js.label.priority");

    private static final String PRIORITY_HIGH_LABEL = JScriptNodeManager.getString("js.label.priority.high");

    private static final String PRIORITY_ABOVENORMAL_LABEL = JScriptNodeManager.getString("js.label.priority.abovenormal");

    private static final String PRIORITY_NORMAL_LABEL = JScriptNodeManager.getString("js.label.priority.normal");

    private static final String PRIORITY_BELOWNORMAL_LABEL = JScriptNodeManager.getString("js.label.priority.belownormal");

    private static final String PRIORITY_LOW_LABEL = JScriptNodeManager.getString("js.label.priority.low");

    private static final String SET_CWD = JScriptNodeManager.getString("js.label.set.cwd");

    private static final String SET_ID = JScriptNodeManager.getString("js.label.set.id");

    private static final String SET_USER = JScriptNodeManager.getString("js.label.set.user");

    private static final String SET_PRJ = JScriptNodeManager.getString("js.label.set.prj");

    private static final String GET_EXIT = JScriptNodeManager.getString("js.label.get.exit");

    private static final String TIMEOUT_LABEL = JScriptNodeManager.getString("js.label.timeout");

    private static final String ERROR_EDITING_SCRIPT_LABEL = JScriptNodeManager.getString("js.error.editing.script");

    private static final String CANNOT_EDIT_SCRIPT = JScriptNodeManager.getString("js.error.cannot.edit.script");

    private static final String CHARSET_NOT_SUPPORTED = JScriptNodeManager.getString("js.error.unsupported.charset");

    private static final String CATEGORY = JScriptNodeManager.getString("js.label.props");

    private static final String CATEGORY_ADVANCED = JScriptNodeManager.getString("js.label.advanced.props");

    public static final Icon ICON_EDIT = JScriptNodeManager.getIcon("js.icon.edit.24");

    public static final Icon ICON_EDIT_PREFS = JScriptNodeManager.getIcon("js.icon.prefs.24");

    public static final Icon ICON_TEST = JScriptNodeManager.getIcon("js.icon.test.24");

    /**
     * Offers the five priority keys from HIGH to LOW; the selected key, not its label, is what
     * saveData stores on the node.
     */
    private SelectPropertyImpl<String, String> priorityProperty;

    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    /**
     * Holds the node's script file; a null value means no script has been chosen yet, which
     * refreshActions and EditScriptAction handle as a separate case.
     */
    private NodeFileProperty scriptFileProperty;

    /**
     * The charset, line separator, length and last-modified properties are display-only:
     * updateFileStatistics fills them, and saveData never copies them back to the node.
     */
    private StringPropertyImpl charsetProperty;

    private StringPropertyImpl lineSeparatorProperty;

    private IntPropertyImpl lengthProperty;

    private DatePropertyImpl lastModified;

    private IntPropertyImpl timeoutProperty;

    /**
     * When set to true, propertyChange forces useGridProperty to false and disables it.
     */
    private BooleanPropertyImpl forkProperty;

    private BooleanPropertyImpl useGridProperty;

    private StringPropertyImpl cwdVarProperty;

    private StringPropertyImpl idVarProperty;

    private StringPropertyImpl userVarProperty;

    private StringPropertyImpl prjVarProperty;

    private StringPropertyImpl exitVarProperty;

    /**
     * saveData calls stopEditing on this table before reading any property, so a cell that is
     * still being edited is committed first.
     */
    private CategoryTable propertyPanel;

    private Action editScriptAction;

    private Action testAction;

    private Action editPrefsAction;

    /**
     * Evaluated once per class load and used to decide whether the preferences action starts
     * disabled.
     */
    private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();

    /**
     * Creates the editor and its actions.
     */
    public JScriptGNodeEditor() {
        super(HELP_PAGE);
        // Builds the three toolbar actions during construction; initJHead later adds them to the
        // toolbar.
        initActions();
    }

    /**
     * {@inheritDoc}
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    /**
     * {@inheritDoc}
     */
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ScriptDataOutputConnectorEditor();
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return CATEGORY;
    }

    /**
     * {@inheritDoc}
     */
    protected void initActions() {
        editScriptAction = new EditScriptAction();
        editPrefsAction = new PreferencesAction(this, EDIT_PREFS, JScriptUtils.JSCRIPT_LABEL, ICON_EDIT_PREFS);
        testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
        // Off Windows, preferences editing is turned off; on Windows the action keeps whatever
        // state PreferencesAction gives it.
        if (!IS_WIN) {
            editPrefsAction.setEnabled(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initJHead() {
        super.initJHead();

        // Main category: name, multi-line description, script file and priority.
        Category category = new Category(CATEGORY);
        nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        scriptFileProperty = new NodeFileProperty(this, "scriptfile", JSCRIPT_SCRIPT);
        // Registering this editor lets a change of script file trigger refreshActions through
        // propertyChange.
        scriptFileProperty.addPropertyChangeListener(this);
        // keys and labels are parallel arrays, so the key at index i is shown with the label at
        // index i; reordering one without the other would mislabel the priorities.
        String[] keys = new String[] { "HIGH", "ABOVENORMAL", "NORMAL", "BELOWNORMAL", "LOW" };
        String[] labels = new String[] { PRIORITY_HIGH_LABEL, PRIORITY_ABOVENORMAL_LABEL,
                PRIORITY_NORMAL_LABEL, PRIORITY_BELOWNORMAL_LABEL, PRIORITY_LOW_LABEL };
        priorityProperty = new SelectPropertyImpl<String, String>("priority", keys, labels, PRIORITY_LABEL);
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(scriptFileProperty);
        category.addProperty(priorityProperty);

        Category advancedCategory = new Category(CATEGORY_ADVANCED);
        // Timeout accepts any value from 0 up to Integer.MAX_VALUE.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
        // Listening to fork is what couples it to the grid option in propertyChange.
        forkProperty.addPropertyChangeListener(this);
        // The grid option starts as true until loadData applies the node's own value.
        useGridProperty = new BooleanPropertyImpl("usegrid", true, IntegrationNodeEditor.USE_GRID_LABEL);
        cwdVarProperty = new StringPropertyImpl("cwd", SET_CWD);
        idVarProperty = new StringPropertyImpl("idvar", SET_ID);
        userVarProperty = new StringPropertyImpl("uservar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
        exitVarProperty = new StringPropertyImpl("exitvar", GET_EXIT);
        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(forkProperty);
        advancedCategory.addProperty(useGridProperty);
        advancedCategory.addProperty(cwdVarProperty);
        advancedCategory.addProperty(idVarProperty);
        advancedCategory.addProperty(userVarProperty);
        advancedCategory.addProperty(prjVarProperty);
        advancedCategory.addProperty(exitVarProperty);

        // Statistics category; each of its properties is made non-editable so the user cannot
        // change values derived from the file.
        Category fileStatistics = new Category(STATISTICS_LABEL);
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
        // All three categories open expanded.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(advancedCategory);
        propertyPanel.addCategory(fileStatistics);

        // Puts the table into the head panel's grid-bag layout so that it fills the space in both
        // directions, centred.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Toolbar buttons appear in this order: edit script, preferences, test.
        addActionToToolbar(editScriptAction);
        addActionToToolbar(editPrefsAction);
        addActionToToolbar(testAction);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {
        super.loadData();
        JScriptNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        // The node stores the script location as a URI; the property turns it back into a file for
        // display and editing.
        scriptFileProperty.setValueFromURI(node.getScriptFile());
        priorityProperty.setSelectedKey(node.getPriority());
        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());
        exitVarProperty.setValue(node.getExitVar());
        timeoutProperty.setValue(node.getTimeout());
        forkProperty.setValue(node.isFork());
        useGridProperty.setValue(node.useGrid());
        // The statistics and action state are updated last because both read the script file that
        // was just loaded into scriptFileProperty.
        updateFileStatistics();
        refreshActions();
    }

    /**
     * Used to update Action Enablement
     */
    protected void refreshActions() {
        // Editing is enabled when no file is set, because the action then creates an embedded one.
        // It is disabled for a relative URI, and for any other file it is enabled only if the file
        // exists.
        if (scriptFileProperty.getValue() == null) {
            editScriptAction.setEnabled(true);
        } else if (RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
            editScriptAction.setEnabled(false);
        } else {
            editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        JScriptNode node = getNode();
        // Commits any cell still in edit mode so that the values read below include the user's
        // last keystrokes.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // Stored as a URI, matching setValueFromURI in loadData.
        node.setScriptFile(scriptFileProperty.getURI());
        node.setPriority(priorityProperty.getSelectedKey());
        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
        node.setExitVar(exitVarProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setFork(forkProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
    }

    /**
     * Edit script node button handler
     * 
     * @param parent
     *            script pad parent dialog owner
     * @throws OutOfMemoryError
     *             if the embedded editor runs out of memory
     */
    private void editScript(final Component parent) throws OutOfMemoryError, Throwable {
        // Expects scriptFileProperty to hold a non-null file; EditScriptAction makes sure of this
        // before calling.
        JScriptNode node = getNode();
        File scriptFile = scriptFileProperty.getValue();
        // A missing file or a zero-length one opens a blank pad instead of being read, for example
        // a file newly created by EditScriptAction.
        boolean emptyScriptFile = !scriptFile.exists() || scriptFile.length() == 0;
        CodeEditorPad scriptPad = new CodeEditorPad(new LanguageSpec("JavaScript", "js",
                new JavaScriptTokenMarker(), "", ""), new NodeConnectorsTreeModel(
                getDataInputConnectorEditor(), getDataOutputConnectorEditor()));
        try {
            // The pad starts with the node's stored line separator, so a blank script is written
            // with it unless the user picks another.
            scriptPad.setLineSeparator(node.getTermination());
            if (!emptyScriptFile) {
                // Charset.forName uses the name stored on the node; an unsupported name throws
                // UnsupportedCharsetException, and the catch below reports it with that name.
                scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
            }
            // The dialog title joins the script label and the node name; the node name is current
            // because EditScriptAction calls saveData first.
            int result = scriptPad.showScriptPad(parent, JSCRIPT_SCRIPT + ": " + node.getName(),
                    getClass().getName());
            // 1 means the user confirmed the edit
            if (result == 1) {
                // The file is written with the charset and separator chosen in the pad, which may
                // differ from those first loaded, and the node then records those choices.
                scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(), scriptPad.getLineSeparator());
                // The display name is what the next edit passes to Charset.forName.
                node.setCharset(scriptPad.getCharset().displayName());
                node.setTermination(scriptPad.getLineSeparator());
                // The node's timestamp is taken from the file after the save, so the statistics
                // show the time of this write.
                node.setLastModified(scriptFile.lastModified());
                updateFileStatistics();
            }
        } catch (UnsupportedCharsetException ex) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent), CHARSET_NOT_SUPPORTED + ": "
                    + node.getCharset(), CANNOT_EDIT_SCRIPT, JOptionPane.ERROR_MESSAGE);
        } finally {
            // Runs after a confirm, a cancel or an exception: the pad is cleared and the node
            // invalidated in every case.
            scriptPad.clear();
            node.invalidate();
        }
    }

    /**
     * Refreshes the read-only statistics from the node and the current script file.
     */
    private void updateFileStatistics() {
        JScriptNode node = getNode();
        charsetProperty.setValue(node.getCharset());
        lineSeparatorProperty.setValue(node.getTermination().getLabel());
        File scriptFile = scriptFileProperty.getValue();
        // The length is 0 when no file is set or the file does not exist; otherwise the byte count
        // is cast to int.
        lengthProperty.setValue(scriptFile != null && scriptFile.exists() ? (int) scriptFile.length() : 0);
        // The date comes from the node's stored value, not from the file, so it changes only when
        // editScript records a save.
        lastModified.setValue(new Date(node.getLastModified()));
    }

    /**
     * This method gets called when a bound property is changed.
     * 
     * @param evt
     *            A PropertyChangeEvent object describing the event source and the property that has changed.
     * 
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the script-file and fork properties register this listener, so other sources are
        // ignored.
        if (evt.getSource().equals(scriptFileProperty)) {
            refreshActions();
        } else if (evt.getSource().equals(forkProperty)) {
            boolean isFork = forkProperty.getValue();
            // Turning fork on sets grid use to false and locks it. Turning fork off unlocks it but
            // does not restore the earlier value, so it stays false until the user changes it.
            if (isFork) {
                useGridProperty.setValue(false);
                useGridProperty.setEnabled(false);
            } else {
                useGridProperty.setEnabled(true);
            }
        }
    }

    /**
     * Edit script file action.
     */
    private class EditScriptAction extends AbstractAction {
        public EditScriptAction() {
            super(EDIT_SCRIPT, ICON_EDIT);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                // With no script set, an embedded URI named J_SCRIPT_NAME is created, the property
                // is pointed at it, and the parent directories and an empty file are created.
                // editScript then finds a zero-length file and opens a blank pad.
                if (scriptFileProperty.getValue() == null) {
                    URI uri = scriptFileProperty.createEmbeddedURI(JScriptNode.J_SCRIPT_NAME);
                    scriptFileProperty.setValueFromURI(uri);
                    scriptFileProperty.getValue().getParentFile().mkdirs();
                    scriptFileProperty.getValue().createNewFile();
                }
                // Saving first pushes the form, including a newly created script URI, into the
                // node before editScript reads it. A WorkflowModelVetoException from saveData ends
                // up in the Throwable handler.
                saveData();
                editScript(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing JScript script", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
                        ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs whether or not editing succeeded, so the action state reflects a file that
                // may have just been created.
                refreshActions();
            }
        }
    }

    /**
     * Left with an empty body, so a refresh after introspection has no effect in this editor.
     */
    public void refreshAfterIntrospection() {
    }

    public ParameterChooserDecorator getDecorator() {
        // No parameter chooser decorator is supplied for this node.
        return null;
    }

}
