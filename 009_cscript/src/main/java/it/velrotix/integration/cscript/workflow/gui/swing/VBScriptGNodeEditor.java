/*
 * Builds and runs the Swing property editor for a VBScript workflow node. initJHead creates three
 * property categories (main, advanced, file statistics) in a CategoryTable and adds the edit,
 * preferences and test actions to the toolbar. loadData copies node values into the properties,
 * and saveData copies them back. The edit action may create an embedded script file, saves the
 * form, opens a CodeEditorPad, and on confirmation writes the file and records its charset, line
 * terminator and modification time on the node. The property fields are assigned only in
 * initJHead, so loadData, saveData, refreshActions and propertyChange need it to have run first.
 */
package it.velrotix.integration.cscript.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;

import it.velrotix.integration.cscript.VBScriptUtils;
import it.velrotix.integration.cscript.workflow.VBScriptNode;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.VBScriptTokenMarker;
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
 * Editor for a VBScriptNode that also listens to its own script file and fork properties, so
 * changing them updates action enabling and the grid option.
 */
public class VBScriptGNodeEditor extends IntegrationNodeEditor<VBScriptNode> implements PropertyChangeListener {
   
   /**
    * Labels and icons are looked up once through VBScriptNodeManager when the class loads, so they
    * are shared by every editor instance.
    */
   private static final String SCRIPT_NAME = VBScriptNodeManager.getString("vbs.label.script.name");
   private static final String EDIT_SCRIPT = VBScriptNodeManager.getString("vbs.label.edit.script");
   private static final String EDIT_PREFS = VBScriptNodeManager.getString("vbs.label.edit.prefs");
   private static final String HELP_PAGE = VBScriptNodeManager.getString("vbs.help");
   public static final String VBSCRIPT_SCRIPT = VBScriptNodeManager.getString("vbs.label.vbs.script");
   private static final String TEST_CONFIG = VBScriptNodeManager.getString("vbs.label.test.config");
   private static final String STATISTICS_LABEL = VBScriptNodeManager.getString("vbs.label.label.statistics");
   private static final String CHARSET_LABEL = VBScriptNodeManager.getString("vbs.label.charset");
   private static final String LINE_SEPARATOR_LABEL = VBScriptNodeManager.getString("vbs.label.line.separator");
   private static final String LENGTH_LABEL = VBScriptNodeManager.getString("vbs.label.length");
   private static final String LAST_MODIFIED_LABEL = VBScriptNodeManager.getString("vbs.label.last.modified");
   private static final String PRIORITY_LABEL = VBScriptNodeManager.getString("vbs.label.priority");
   private static final String PRIORITY_HIGH_LABEL = VBScriptNodeManager.getString("vbs.label.priority.high");
   private static final String PRIORITY_ABOVENORMAL_LABEL = VBScriptNodeManager.getString("vbs.label.priority.abovenormal");
   private static final String PRIORITY_NORMAL_LABEL = VBScriptNodeManager.getString("vbs.label.priority.normal");
   private static final String PRIORITY_BELOWNORMAL_LABEL = VBScriptNodeManager.getString("vbs.label.priority.belownormal");
   private static final String PRIORITY_LOW_LABEL = VBScriptNodeManager.getString("vbs.label.priority.low");
   private static final String SET_CWD = VBScriptNodeManager.getString("vbs.label.set.cwd");
   private static final String SET_ID = VBScriptNodeManager.getString("vbs.label.set.id");
   private static final String SET_USER = VBScriptNodeManager.getString("vbs.label.set.user");
   private static final String SET_PRJ = VBScriptNodeManager.getString("vbs.label.set.prj");
   private static final String GET_EXIT = VBScriptNodeManager.getString("vbs.label.get.exit");
   private static final String TIMEOUT_LABEL = VBScriptNodeManager.getString("vbs.label.timeout");
   private static final String ERROR_EDITING_SCRIPT_LABEL = VBScriptNodeManager.getString("vbs.error.editing.script");
   private static final String CANNOT_EDIT_SCRIPT = VBScriptNodeManager.getString("vbs.error.cannot.edit.script");
   private static final String CHARSET_NOT_SUPPORTED = VBScriptNodeManager.getString("vbs.error.unsupported.charset");
   private static final String CATEGORY = VBScriptNodeManager.getString("vbs.label.props");
   private static final String CATEGORY_ADVANCED = VBScriptNodeManager.getString("vbs.label.advanced.props");
   public static final Icon ICON_EDIT = VBScriptNodeManager.getIcon("vbs.icon.edit.24");
   public static final Icon ICON_EDIT_PREFS = VBScriptNodeManager.getIcon("vbs.icon.prefs.24");
   public static final Icon ICON_TEST = VBScriptNodeManager.getIcon("vbs.icon.test.24");
   /**
    * Hold the names of variables for working directory, launch id, user, project and exit value;
    * they are shown in the advanced category and stored verbatim on the node.
    */
   private StringPropertyImpl cwdVarProperty;
   private StringPropertyImpl idVarProperty;
   private StringPropertyImpl userVarProperty;
   private StringPropertyImpl prjVarProperty;
   private StringPropertyImpl exitVarProperty;
   /**
    * Keys are the priority codes stored on the node; values are their display labels.
    */
   private SelectPropertyImpl<String, String> priorityProperty;
   private StringPropertyImpl nameProperty; 
   private StringPropertyImpl descriptionProperty;
   /**
    * Source of truth for the script location; both a File (getValue) and a URI (getURI) are read
    * from it.
    */
   private NodeFileProperty scriptFileProperty;
   /**
    * These four properties are read-only mirrors, refreshed by updateFileStatistics from the node
    * and the script file.
    */
   private StringPropertyImpl charsetProperty;
   private StringPropertyImpl lineSeparatorProperty;
   private IntPropertyImpl lengthProperty;
   private DatePropertyImpl lastModified;
   private IntPropertyImpl timeoutProperty;
   private BooleanPropertyImpl forkProperty;
   private BooleanPropertyImpl useGridProperty;
   /**
    * Must be told to stop editing before values are read, see saveData.
    */
   private CategoryTable propertyPanel;
   private Action editScriptAction;
   private Action testAction;
   private Action editPrefsAction;
    
    /**
     * Evaluated once per class load; on other systems the preferences action is created but
     * disabled.
     */
    private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();

    /**
     * Passes the help page to the superclass and builds the actions; the property fields are not
     * created here but in initJHead.
     */
    public VBScriptGNodeEditor() {
        super(HELP_PAGE);
        initActions();
    }
    
    /**
     * Supplies the script variant of the input connector editor in place of the default one.
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ScriptDataInputConnectorEditor();
    }

    /**
     * Supplies the script variant of the output connector editor in place of the default one.
     */
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ScriptDataOutputConnectorEditor();
    }

    /**
     * The editor title reuses the main category label.
     */
    public String getTitle() {
        return CATEGORY;
    }    

    /**
     * Edit script, preferences and test actions; the test and preferences actions receive this
     * editor as their owner.
     */
    protected void initActions() {
        editScriptAction = new EditScriptAction();
        editPrefsAction = new PreferencesAction(this, EDIT_PREFS, VBScriptUtils.VBSCRIPT_LABEL, ICON_EDIT_PREFS);
        testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
        if (!IS_WIN) {
            editPrefsAction.setEnabled(false);
        }        
    }    

    @Override
    protected void initJHead() {
        // Super runs first so the head panel exists before the property table is placed into it.
        super.initJHead();
        
        Category category = new Category(CATEGORY);
        
        this.nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);
        this.descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        this.descriptionProperty.setEditor(new TextPropertyEditor());
        this.descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        this.scriptFileProperty = new NodeFileProperty(this, "scriptfile", VBSCRIPT_SCRIPT);
        // A new script file re-runs refreshActions through propertyChange.
        this.scriptFileProperty.addPropertyChangeListener(this);

        // The two arrays are index-aligned: HIGH pairs with the high label, LOW with the low
        // label, so the order must match in both.
        String[] keys = {"HIGH", "ABOVENORMAL", "NORMAL", "BELOWNORMAL", "LOW"};
        String[] labels = {PRIORITY_HIGH_LABEL, PRIORITY_ABOVENORMAL_LABEL, 
                         PRIORITY_NORMAL_LABEL, PRIORITY_BELOWNORMAL_LABEL, 
                         PRIORITY_LOW_LABEL };
        this.priorityProperty = new SelectPropertyImpl<String, String>("priority", keys, labels, PRIORITY_LABEL);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(scriptFileProperty);
        category.addProperty(priorityProperty);
        
        Category advancedCategory = new Category(CATEGORY_ADVANCED);
        
        // Timeout accepts 0 up to Integer.MAX_VALUE.
        this.timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);

        this.forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
        // Listened to so that enabling fork forces the grid option off, see propertyChange.
        this.forkProperty.addPropertyChangeListener(this);
        
        // Grid use defaults to true until loadData sets the node value.
        this.useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        
        // variabili per impostare cwd, id univoco lancio, utente e prj
        this.cwdVarProperty = new StringPropertyImpl("cwd", SET_CWD);
        this.idVarProperty = new StringPropertyImpl("idvar", SET_ID);
        this.userVarProperty = new StringPropertyImpl("uservar", SET_USER);
        this.prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
        this.exitVarProperty = new StringPropertyImpl("exitvar", GET_EXIT);
        
        advancedCategory.addProperty(this.timeoutProperty);
        advancedCategory.addProperty(this.forkProperty);
        advancedCategory.addProperty(this.useGridProperty);
        advancedCategory.addProperty(cwdVarProperty);
        advancedCategory.addProperty(this.idVarProperty);
        advancedCategory.addProperty(this.userVarProperty);
        advancedCategory.addProperty(this.prjVarProperty);
        advancedCategory.addProperty(this.exitVarProperty);
        
       
        // Statistics are not editable; they only reflect the script file after loading or saving
        // it.
        Category fileStatistics = new Category(STATISTICS_LABEL);
        
        this.charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
        this.charsetProperty.setEditable(false);
        this.lineSeparatorProperty = new StringPropertyImpl("termination", LINE_SEPARATOR_LABEL);
        this.lineSeparatorProperty.setEditable(false);
        this.lengthProperty = new IntPropertyImpl("length", 0, Integer.MAX_VALUE, LENGTH_LABEL);
        this.lengthProperty.setEditable(false);
        this.lastModified = new DatePropertyImpl("lastModified", LAST_MODIFIED_LABEL);
        this.lastModified.setEditable(false);
        
        fileStatistics.addProperty(charsetProperty);
        fileStatistics.addProperty(lineSeparatorProperty);
        fileStatistics.addProperty(lengthProperty);
        fileStatistics.addProperty(lastModified);
        

        this.propertyPanel = new CategoryTable();
        this.propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        this.propertyPanel.addCategory(category);
        this.propertyPanel.addCategory(advancedCategory);
        this.propertyPanel.addCategory(fileStatistics);
        // Places the table in the head panel, stretching in both directions
        // (GridBagConstraints.BOTH).
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Toolbar order follows the order of these calls: edit, preferences, test.
        addActionToToolbar(editScriptAction);
        addActionToToolbar(editPrefsAction);
        addActionToToolbar(testAction);
    }

    @Override
    protected void loadData() {
        // Super runs first, then each property is filled from the node, in the same field set that
        // saveData writes back.
        super.loadData();
        
        VBScriptNode node = getNode();
        this.nameProperty.setValue(node.getName());
        this.descriptionProperty.setValue(node.getDescription());
        // Setting the script file fires a change event, which also triggers refreshActions.
        this.scriptFileProperty.setValueFromURI(node.getScriptFile());
        this.priorityProperty.setSelectedKey(node.getPriority());
        this.cwdVarProperty.setValue(node.getCwdVar());
        this.idVarProperty.setValue(node.getIdVar());
        this.userVarProperty.setValue(node.getUserVar());
        this.prjVarProperty.setValue(node.getPrjVar());
        this.exitVarProperty.setValue(node.getExitVar());
        this.timeoutProperty.setValue(node.getTimeout());
        this.forkProperty.setValue(node.isFork());
        this.useGridProperty.setValue(node.useGrid());
        // Statistics and action state depend on the file just loaded, so they are refreshed after
        // all values are set.
        this.updateFileStatistics();
        refreshActions();        
    }
    
    /**
     * Decides whether the edit action is usable. No file yet: enabled, because the action will
     * create an embedded one. Relative URI: disabled. Otherwise enabled only if the file exists;
     * for example, an absolute path to a deleted file disables it.
     */
    protected void refreshActions () {
        if (this.scriptFileProperty.getValue() == null) {
          editScriptAction.setEnabled(true);
        } else {
            if(RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
                editScriptAction.setEnabled(false);
            } else {
                editScriptAction.setEnabled(this.scriptFileProperty.getValue().exists());
            }
        }
    }
    
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // Super saves first; then the node receives every value shown in the property table.
        super.saveData();
        
        VBScriptNode node = getNode();
        // Commits any cell still being edited, so the value typed last is not lost before the
        // getters run.
        this.propertyPanel.stopEditing();
        node.setName(this.nameProperty.getValue());
        node.setDescription(this.descriptionProperty.getValue());
        node.setScriptFile(this.scriptFileProperty.getURI());
        // Stores the key (e.g. NORMAL), not the display label.
        node.setPriority(this.priorityProperty.getSelectedKey());
        node.setCwdVar(this.cwdVarProperty.getValue());
        node.setIdVar(this.idVarProperty.getValue());
        node.setUserVar(this.userVarProperty.getValue());
        node.setPrjVar(this.prjVarProperty.getValue());
        node.setExitVar(this.exitVarProperty.getValue());
        node.setTimeout(this.timeoutProperty.getValue());
        node.setFork(this.forkProperty.getValue());
        node.setUseGrid(this.useGridProperty.getValue());
    }  
  
    /**
     * Toolbar action that opens the VBScript code editor on the node's script, creating an
     * embedded file first when none is set.
     */
    private class EditScriptAction extends AbstractAction {
        public EditScriptAction() {
            super(EDIT_SCRIPT, ICON_EDIT);
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                // No script yet: an embedded URI named after VBScript node's script name is
                // created, and its parent folders and an empty file are made so the editor has a
                // target to save into.
                if (scriptFileProperty.getValue() == null) {
                    URI uri = scriptFileProperty.createEmbeddedURI(VBScriptNode.VB_SCRIPT_NAME);
                    scriptFileProperty.setValueFromURI(uri);
                    scriptFileProperty.getValue().getParentFile().mkdirs();
                    scriptFileProperty.getValue().createNewFile();
                }
                // Saving first puts the current script URI and name on the node, which editScript
                // then reads; a veto from saveData is reported by the Throwable branch.
                saveData();
                editScript(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                                              ex.toString(), 
                                              ERROR_EDITING_SCRIPT_LABEL, 
                                              JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                                              ex.toString(), 
                                              ERROR_EDITING_SCRIPT_LABEL, 
                                              JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing vbscript script", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                                              ex.toString(), 
                                              ERROR_EDITING_SCRIPT_LABEL, 
                                              JOptionPane.ERROR_MESSAGE);
            } finally {
                // Runs in every case, because a file may have been created even if editing failed.
                refreshActions();
            }
        }
    }
    
    /**
     * Nothing to refresh after introspection for this node type.
     */
    public void refreshAfterIntrospection() {}
    
    /**
     * No parameter chooser decorator is supplied.
     */
    public ParameterChooserDecorator getDecorator() {
        return null;
    }
    
    /**
     * Opens a modal code editor on the script file and, if the result is confirmation, writes it
     * back and updates node metadata.
     */
    private void editScript(Component parent) throws OutOfMemoryError, Throwable {
        VBScriptNode node = getNode();
        
        File scriptFile = this.scriptFileProperty.getValue();
        // A missing or zero-length file is treated as empty, so the pad starts blank instead of
        // opening it.
        boolean emptyScriptFile = !scriptFile.exists() || scriptFile.length() == 0;
        
        // The pad gets VBScript syntax highlighting and a tree of this node's input and output
        // connectors.
        CodeEditorPad scriptPad = new CodeEditorPad(new LanguageSpec("VBScript", 
                                                                    "vbs", 
                                                                    new VBScriptTokenMarker(), 
                                                                    "", ""),
                                                                    new NodeConnectorsTreeModel(this.getDataInputConnectorEditor(),
                                                                                                this.getDataOutputConnectorEditor()));
        try {
            // Line separator is set from the node before any file is opened.
            scriptPad.setLineSeparator(node.getTermination());
            if (!emptyScriptFile) {
                // Charset.forName throws UnsupportedCharsetException for a charset name the JVM
                // lacks; it is caught below and reported to the user.
                scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
            }
            int result = scriptPad.showScriptPad(parent, 
                                                 VBSCRIPT_SCRIPT + ": " + node.getName(), getClass().getName());
            // Only a result of 1 saves; any other result discards the edits.
            if (result == 1) {
                // The charset and line separator chosen in the pad, not the node's old ones, are
                // used to write the file.
                scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(), scriptPad.getLineSeparator());
                // The node keeps the charset's display name, which later feeds Charset.forName
                // when reopening.
                node.setCharset(scriptPad.getCharset().displayName());
                node.setTermination(scriptPad.getLineSeparator());
                // The file's actual modification time is copied to the node, then the statistics
                // are refreshed from it.
                node.setLastModified(scriptFile.lastModified());
                updateFileStatistics();
            }
        } catch (UnsupportedCharsetException ex) {
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
                                          CHARSET_NOT_SUPPORTED+": "+node.getCharset(),
                                          CANNOT_EDIT_SCRIPT, JOptionPane.ERROR_MESSAGE);
        } finally {
            // Always clears the pad and invalidates the node, even after cancel or an error.
            scriptPad.clear();
            node.invalidate();
        }
    }

    /**
     * Fills the read-only statistics: charset, terminator label and last-modified come from the
     * node, and length comes from the file on disk.
     */
    private void updateFileStatistics() {
        VBScriptNode node = getNode();
        this.charsetProperty.setValue(node.getCharset());
        this.lineSeparatorProperty.setValue(node.getTermination().getLabel());
        File scriptFile = this.scriptFileProperty.getValue();
        // A null or missing file shows length 0; otherwise the byte length is cast to int.
        this.lengthProperty.setValue(scriptFile != null && scriptFile.exists() ? ((int)scriptFile.length()) : 0);
        // A last-modified value of 0 on the node shows as the Java epoch date.
        this.lastModified.setValue(new Date(node.getLastModified()));
    }

 
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource().equals(scriptFileProperty)) {
            refreshActions();
        } else if (evt.getSource().equals(forkProperty)) {
            boolean isFork = forkProperty.getValue();
            if(isFork) {
                useGridProperty.setValue(false);
                useGridProperty.setEnabled(false);
            } else {
                useGridProperty.setEnabled(true);
            }
        }
    }
}
