/*
 * Provides the Swing property editor for a shell-script workflow node, with node properties,
 * advanced execution settings and read-only statistics about the script file. loadData copies node
 * values into property objects and saveData writes them back, so these property fields hold the
 * editor's copy of node state between the two calls. Toolbar actions let the user edit the script
 * in a code pad, open preferences or test the configuration. Editing first creates an embedded
 * script file when none is set, then saves the node so the pad works on current values.
 * Property-change events from the script-file and fork properties keep the edit action and the
 * grid option in step.
 */
package it.velrotix.integration.sh.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.ShellScriptTokenMarker;

import it.velrotix.integration.sh.ShUtils;
import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.sh.workflow.library.ShNodeManager;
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
 * Edits ShNode instances and listens to its own script-file and fork properties.
 */
@SuppressWarnings("serial")
public class ShGNodeEditor extends IntegrationNodeEditor<ShNode>
    implements PropertyChangeListener {

  private static final String SCRIPT_NAME = ShNodeManager.getString("sh.label.script.name");
  private static final String EDIT_SCRIPT = ShNodeManager.getString("sh.label.edit.script");
  private static final String EDIT_PREFS = ShNodeManager.getString("sh.label.edit.prefs");
  private static final String HELP_PAGE = ShNodeManager.getString("sh.help");
  private static final String TEST_CONFIG = ShNodeManager.getString("sh.label.test.config");
  // COMMON
  private static final String STATISTICS_LABEL = ShNodeManager.getString("sh.label.label.statistics");
  private static final String  CHARSET_LABEL = ShNodeManager.getString("sh.label.charset");
  private static final String LINE_SEPARATOR_LABEL = ShNodeManager.getString("sh.label.line.separator");
  public static final String SH_SCRIPT = ShNodeManager.getString("sh.label.sh.script");
  private static final String LENGTH_LABEL = ShNodeManager.getString("sh.label.length");
  private static final String LAST_MODIFIED_LABEL = ShNodeManager.getString("sh.label.last.modified");
  private static final String PRIORITY_LABEL = ShNodeManager.getString("sh.label.priority");
  private static final String PRIORITY_HIGH_LABEL = ShNodeManager.getString("sh.label.priority.high");
  private static final String PRIORITY_ABOVENORMAL_LABEL = ShNodeManager.getString("sh.label.priority.abovenormal");
  private static final String PRIORITY_NORMAL_LABEL = ShNodeManager.getString("sh.label.priority.normal");
  private static final String PRIORITY_BELOWNORMAL_LABEL = ShNodeManager.getString("sh.label.priority.belownormal");
  private static final String PRIORITY_LOW_LABEL = ShNodeManager.getString("sh.label.priority.low");
  private static final String TIMEOUT_LABEL = ShNodeManager.getString("sh.label.timeout");
  private static final String ERROR_EDITING_SCRIPT_LABEL = ShNodeManager.getString("sh.error.editing.script");
  private static final String CANNOT_EDIT_SCRIPT = ShNodeManager.
      getString("sh.error.cannot.edit.script");
    /**
     * Used as a format string that receives the node's charset name when the pad cannot open the
     * file in that charset.
     */
    private static final String CHARSET_NOT_SUPPORTED = ShNodeManager.
      getString("sh.error.unsupported.charset");
  private static final String CATEGORY = ShNodeManager.getString("sh.label.props");
  private static final String CATEGORY_ADVANCED = ShNodeManager.getString("sh.label.advanced.props");
  private static final String SET_PWD = ShNodeManager.getString("sh.label.set.pwd");
    private static final String SET_ID = ShNodeManager.getString("sh.label.set.id");
    private static final String SET_USER = ShNodeManager.getString("sh.label.set.user");
    private static final String SET_PRJ = ShNodeManager.getString("sh.label.set.prj");
    private static final String SET_OUT_FILE_NAME = ShNodeManager.getString("sh.label.set.out.file.name");

  public static final Icon ICON_EDIT = ShNodeManager.getIcon("sh.icon.edit.24");
  public static final Icon ICON_TEST = ShNodeManager.getIcon("sh.icon.test.24");
  public static final Icon ICON_EDIT_PREFS = ShNodeManager.getIcon("sh.icon.edit.prefs");

  /**
   * Property fields are created in initJHead, filled by loadData and read back by saveData, so
   * they must exist before either data call.
   */
  private SelectPropertyImpl<Integer, String> priorityProperty;
  private StringPropertyImpl nameProperty;
  private StringPropertyImpl descriptionProperty;
  private NodeFileProperty scriptFileProperty;
  private StringPropertyImpl charsetProperty;
  private StringPropertyImpl lineSeparatorProperty;
  private IntPropertyImpl lengthProperty;
  private DatePropertyImpl lastModified;
  private IntPropertyImpl timeoutProperty;
  private BooleanPropertyImpl forkProperty;
  private StringPropertyImpl pwdVarProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;
    private StringPropertyImpl outFileProperty;
    private BooleanPropertyImpl useGridProperty;

  /**
   * Table showing the main, advanced and statistics categories; saveData stops its editing before
   * reading property values.
   */
  private CategoryTable propertyPanel;

  private Action editScriptAction;
  private Action testAction;
  private Action editPrefsAction;

  /**
   * Evaluated once when the class loads; on Windows the preferences action is disabled.
   */
  private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();


  /**
   * The script-specific connector editors built here are also handed to the code pad's connector
   * tree in editScript.
   */
  @Override
  protected DataInputConnectorEditor createDataInputConnectorEditor() {
    return new ScriptDataInputConnectorEditor();
  }

  @Override
  protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
    return new ScriptDataOutputConnectorEditor();
  }

  /**
   * Passes the help page key to the base editor and builds the actions that initJHead later places
   * on the toolbar.
   */
  public ShGNodeEditor() {
    super(HELP_PAGE);
    initActions();
  }

  @Override
  public String getTitle() {
    // The editor title is the same label as the main property category.
    return CATEGORY;
  }

  /**
   * Initializes all actions.
   */
  private void initActions() {
    editScriptAction = new EditScriptAction();
    // Preferences action gets the sh label and this editor as owner; it is disabled below on
    // Windows.
    editPrefsAction = new PreferencesAction(this, EDIT_PREFS, ShUtils.SH_LABEL, ICON_EDIT_PREFS);
    testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
    if (IS_WIN) {                       // WIN OS
      editPrefsAction.setEnabled(false);
    }
  }

  @Override
  protected void initJHead() {
    super.initJHead();

    // Init properties
    Category category = new Category(CATEGORY);
    nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);
    descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
    descriptionProperty.setEditor(new TextPropertyEditor());
    descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
    scriptFileProperty = new NodeFileProperty(this, "scriptfile", SH_SCRIPT);
    // Changes to the script file re-run refreshActions, so the edit action follows the chosen
    // file.
    scriptFileProperty.addPropertyChangeListener(this);
    // Priority
    Integer[] keys = new Integer[]{
      ShNode.HIGH,
      ShNode.ABOVENORMAL,
      ShNode.NORMAL,
      ShNode.BELOWNORMAL,
      ShNode.LOW
    };
    // Labels pair with keys by index, so both arrays must stay in the same order; for example
    // index 2 maps ShNode.NORMAL to PRIORITY_NORMAL_LABEL.
    String[] objs = new String[]{
      PRIORITY_HIGH_LABEL,
      PRIORITY_ABOVENORMAL_LABEL,
      PRIORITY_NORMAL_LABEL,
      PRIORITY_BELOWNORMAL_LABEL,
      PRIORITY_LOW_LABEL
    };
    priorityProperty = new SelectPropertyImpl<Integer, String>("priority", keys, objs, PRIORITY_LABEL);

    category.addProperty(nameProperty);
    category.addProperty(descriptionProperty);
    category.addProperty(scriptFileProperty);
    category.addProperty(priorityProperty);

    Category advancedCategory = new Category(CATEGORY_ADVANCED);
    // Timeout accepts any value from 0 up to Integer.MAX_VALUE.
    timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
    // Grid use defaults to true; the fork listener can force it off.
    useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
    forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
    // The fork listener disables and clears grid use while fork is on.
    forkProperty.addPropertyChangeListener(this);
    pwdVarProperty = new StringPropertyImpl("pwdvar", SET_PWD);
    idVarProperty = new StringPropertyImpl("idvar", SET_ID);
    userVarProperty = new StringPropertyImpl("uservar", SET_USER);
    prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
    outFileProperty = new StringPropertyImpl("outfilename", SET_OUT_FILE_NAME);
 // job advanced
    advancedCategory.addProperty(timeoutProperty);
    advancedCategory.addProperty(useGridProperty);
    advancedCategory.addProperty(forkProperty);
    advancedCategory.addProperty(pwdVarProperty);
    advancedCategory.addProperty(idVarProperty);
    advancedCategory.addProperty(userVarProperty);
    advancedCategory.addProperty(prjVarProperty);
    advancedCategory.addProperty(outFileProperty);

    Category fileStatistics = new Category(STATISTICS_LABEL);
    charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
    // Statistics properties are read-only and filled from the node by updateFileStatistics;
    // saveData never writes them back.
    charsetProperty.setEditable(false);
    lineSeparatorProperty = new StringPropertyImpl("termination", LINE_SEPARATOR_LABEL);
    lineSeparatorProperty.setEditable(false);
    lengthProperty = new IntPropertyImpl("length", 0, Integer.MAX_VALUE, LENGTH_LABEL);
    lengthProperty.setEditable(false);
    lastModified = new DatePropertyImpl("lastmodified", LAST_MODIFIED_LABEL);
    lastModified.setEditable(false);
    fileStatistics.addProperty(charsetProperty);
    fileStatistics.addProperty(lineSeparatorProperty);
    fileStatistics.addProperty(lengthProperty);
    fileStatistics.addProperty(lastModified);


    propertyPanel = new CategoryTable();
    propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
    propertyPanel.addCategory(category);

    propertyPanel.addCategory(advancedCategory);
    propertyPanel.addCategory(fileStatistics);

    // Fill
    UIComponent.constrain(getHead(), propertyPanel,
        0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

    // Add action to toolbar
    addActionToToolbar(editScriptAction);
    // Toolbar order is edit script, preferences, test.
    addActionToToolbar(editPrefsAction);
    addActionToToolbar(testAction);
  }

  @Override
  protected void loadData() {
    // Base data loads first, then node fields are copied into each property.
    super.loadData();
    ShNode node = getNode();
    nameProperty.setValue(node.getName());
    descriptionProperty.setValue(node.getDescription());
    scriptFileProperty.setValueFromURI(node.getScriptFile());
    priorityProperty.setSelectedKey(node.getPriority());
    timeoutProperty.setValue(node.getTimeout());
    pwdVarProperty.setValue(node.getPwdVar());
    idVarProperty.setValue(node.getIdVar());
    userVarProperty.setValue(node.getUserVar());
    prjVarProperty.setValue(node.getPrjVar());
    outFileProperty.setValue(node.getOutFileName());
    useGridProperty.setValue(node.useGrid());
    forkProperty.setValue(node.isFork());
    // Statistics and action state read scriptFileProperty, so they run only after it has been set
    // from the node.
    updateFileStatistics();
    refreshActions();
  }

  @Override
  public void refreshAfterIntrospection() {
    // Nothing to do
  }


  /**
   * Refreshes the enabled status of all actions.
   */
  protected void refreshActions() {
    // With no file set the action stays enabled because running it creates an embedded script; a
    // relative URI disables editing; otherwise editing needs the file to exist.
    if (scriptFileProperty.getValue() == null) {
      editScriptAction.setEnabled(true);
    } else if (RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
      // TODO export and allow edit!
      editScriptAction.setEnabled(false);
    } else {
      editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
    }
  }

  @Override
  protected void saveData() throws WorkflowModelVetoException {
    // Base data is saved first, then each property value is written to the node in the same set of
    // fields that loadData reads.
    super.saveData();
    ShNode node = getNode();
    // Editing in the table is stopped before any property value is read.
    propertyPanel.stopEditing();
    node.setName(nameProperty.getValue());
    node.setDescription(descriptionProperty.getValue());
    node.setScriptFile(scriptFileProperty.getURI());
    node.setPriority(priorityProperty.getSelectedKey());
    node.setTimeout(timeoutProperty.getValue());
    node.setPwdVar(pwdVarProperty.getValue());
    node.setIdVar(idVarProperty.getValue());
    node.setUserVar(userVarProperty.getValue());
    node.setPrjVar(prjVarProperty.getValue());
    node.setOutFileName(outFileProperty.getValue());
    node.setUseGrid(useGridProperty.getValue());
    node.setFork(forkProperty.getValue());
  }

  @Override
  public ParameterChooserDecorator getDecorator() {
    // No parameter chooser decorator is offered for this node.
    return null;
  }

  /**
   * Action to review / edit template script.
   */
  private class EditScriptAction extends AbstractAction {

    /**
     * Uses the edit-script label and icon as the action name and icon.
     */
    public EditScriptAction() {
      super(EDIT_SCRIPT, ICON_EDIT);
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
      try {
        //force creation of script file;
        if (scriptFileProperty.getValue() == null) {
          // Creates an embedded URI named ShNode.SH_SCRIPT_NAME, creates its parent directories,
          // then an empty file, so the pad always has a real file to open and save.
          URI uri = scriptFileProperty.createEmbeddedURI(ShNode.SH_SCRIPT_NAME);
          scriptFileProperty.setValueFromURI(uri);
          scriptFileProperty.getValue().getParentFile().mkdirs();
          scriptFileProperty.getValue().createNewFile();
        }
        // Saving pushes the new script URI and the other edits to the node before editScript reads
        // the node's charset, line separator and name.
        saveData();
        editScript(SwingUtils.actionEventInvoker(evt));
      } catch (OutOfMemoryError ex) {
        // Out-of-memory and I/O failures are shown to the user. Any other Throwable below is shown
        // and logged.
        JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
            ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
            ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
      } catch (Throwable ex) {
        // Unexpected failures are logged at SEVERE with the stack trace as well as being shown.
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing sh shell script", ex);
        JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
            ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
      } finally {
        // Runs even after a failure, because the file may now exist and the edit action's state
        // must follow it.
        refreshActions();
      }
    }
  }

  /**
   * Opens the node's script in a shell-syntax code pad and, when the user confirms, saves it and
   * records charset, line separator and modification time on the node.
   */
  private void editScript(final Component parent) throws OutOfMemoryError, Throwable {
    ShNode node = getNode();
    File scriptFile = scriptFileProperty.getValue();
    CodeEditorPad scriptPad = new CodeEditorPad(new LanguageSpec("Shell Script", "sh",
        new ShellScriptTokenMarker(), "", ""), new NodeConnectorsTreeModel(
        getDataInputConnectorEditor(),
        getDataOutputConnectorEditor()));
          try {
        // The node's stored line separator is set on the pad before any file is opened.
        scriptPad.setLineSeparator(node.getTermination());
        if (scriptFile.exists()) {
          // A missing file is not opened, so the pad starts empty and confirming writes a new
          // file; Charset.forName throws UnsupportedCharsetException for a charset the runtime
          // lacks.
          scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
        }
        int result = scriptPad.showScriptPad(parent, SH_SCRIPT + ": " + node.getName(), getClass().
            getName());
        // Only a result of 1 saves; any other result discards the pad contents and leaves the
        // node's file data unchanged.
        if (result == 1) {
          scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(),
              scriptPad.getLineSeparator());
          // The charset and separator chosen in the pad become the node's values, so the next open
          // and the statistics use them.
          node.setCharset(scriptPad.getCharset().displayName());
          node.setTermination(scriptPad.getLineSeparator());
          node.setLastModified(scriptFile.lastModified());
          updateFileStatistics();
        }
      } catch (UnsupportedCharsetException ex) {
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
            String.format(CHARSET_NOT_SUPPORTED, node.getCharset()),
            CANNOT_EDIT_SCRIPT, JOptionPane.ERROR_MESSAGE);
      } finally {
        // Clears the pad and invalidates the node on every path, including cancel and charset
        // errors.
        scriptPad.clear();
        node.invalidate();
      }
  }

  /**
   * Copies charset, line separator label and modification time from the node, and length from the
   * file on disk.
   */
  private void updateFileStatistics() {
    ShNode node = getNode();
    charsetProperty.setValue(node.getCharset());
    lineSeparatorProperty.setValue(node.getTermination().getLabel());
    File scriptFile = scriptFileProperty.getValue();
    // Length shows 0 when no file is set or the file does not exist.
    lengthProperty.setValue((scriptFile != null && scriptFile.exists()) ? (int) scriptFile.
        length() : 0);
    // The node's modification time is taken as milliseconds since the epoch, so a stored 0 shows
    // as the epoch date.
    lastModified.setValue(new Date(node.getLastModified()));
  }

  /**
   * Handles only the script-file and fork properties; events from any other source are ignored.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getSource().equals(scriptFileProperty)) {
      refreshActions();
      return;
    }
    if (evt.getSource().equals(forkProperty)) {
      boolean isFork = forkProperty.getValue();
      if (isFork) {
        // Fork on forces grid use to false and locks it; fork off unlocks it but leaves the value
        // false until the user changes it.
        useGridProperty.setValue(false);
        useGridProperty.setEnabled(false);
      } else {
        useGridProperty.setEnabled(true);
      }
      return;
    }
  }
}
