/*
 * Swing property editor for a node that runs a shell script. initJHead builds three categories of
 * properties into one CategoryTable: main settings, advanced settings and read-only file
 * statistics. loadData copies the node's values into those properties and saveData copies them
 * back, while propertyChange keeps the edit action and the grid flag in step with the script file
 * and fork settings. The edit action makes sure a script file exists, saves the form, then opens
 * the script in a CodeEditorPad. On save, the pad's charset, line separator and file time are
 * written straight onto the node, outside saveData.
 */
package it.velrotix.integration.cygwin.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.ShellScriptTokenMarker;

import it.velrotix.integration.cygwin.CygwinUtils;
import it.velrotix.integration.cygwin.workflow.CygwinNode;
import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.CaseStringPropertyEditor;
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

/** Editor of a {@link CygwinNode}. */
public class CygwinGNodeEditor extends IntegrationNodeEditor<CygwinNode> implements PropertyChangeListener
{
  /**
   * Display labels are looked up once, when the class loads, through the node manager's resource
   * lookup; the same strings serve as property captions, dialog titles and messages.
   */
  private static final String SCRIPT_NAME = CygwinNodeManager.getString("cygwin.label.script.name"); //$NON-NLS-1$
  private static final String EDIT_SCRIPT = CygwinNodeManager.getString("cygwin.label.edit.script"); //$NON-NLS-1$
  private static final String EDIT_PREFS = CygwinNodeManager.getString("cygwin.label.edit.prefs"); //$NON-NLS-1$
  private static final String TEST_CONFIG = CygwinNodeManager.getString("cygwin.label.test.config"); //$NON-NLS-1$
  private static final String HELP_PAGE = CygwinNodeManager.getString("cygwin.help"); //$NON-NLS-1$
  private static final String STATISTICS_LABEL = CygwinNodeManager.getString("cygwin.label.label.statistics");    //$NON-NLS-1$
  private static final String CHARSET_LABEL = CygwinNodeManager.getString("cygwin.label.charset");    //$NON-NLS-1$
  private static final String LINE_SEPARATOR_LABEL = CygwinNodeManager.getString("cygwin.label.line.separator");    //$NON-NLS-1$
  public static final String CYGWIN_SCRIPT = CygwinNodeManager.getString("cygwin.label.cygwin.script"); //$NON-NLS-1$
  private static final String LENGTH_LABEL = CygwinNodeManager.getString("cygwin.label.length");    //$NON-NLS-1$
  private static final String LAST_MODIFIED_LABEL = CygwinNodeManager.getString("cygwin.label.last.modified");        //$NON-NLS-1$
  private static final String PRIORITY_LABEL = CygwinNodeManager.getString("cygwin.label.priority"); //$NON-NLS-1$
  private static final String PRIORITY_HIGH_LABEL = CygwinNodeManager.getString("cygwin.label.priority.high"); //$NON-NLS-1$
  private static final String PRIORITY_ABOVENORMAL_LABEL = CygwinNodeManager.getString("cygwin.label.priority.abovenormal"); //$NON-NLS-1$
  private static final String PRIORITY_NORMAL_LABEL = CygwinNodeManager.getString("cygwin.label.priority.normal"); //$NON-NLS-1$
  private static final String PRIORITY_BELOWNORMAL_LABEL = CygwinNodeManager.getString("cygwin.label.priority.belownormal"); //$NON-NLS-1$
  private static final String PRIORITY_LOW_LABEL = CygwinNodeManager.getString("cygwin.label.priority.low"); //$NON-NLS-1$
  private static final String ERROR_EDITING_SCRIPT_LABEL = CygwinNodeManager.getString("cygwin.error.editing.script"); //$NON-NLS-1$
  private static final String CANNOT_EDIT_SCRIPT = CygwinNodeManager.getString("cygwin.error.cannot.edit.script"); //$NON-NLS-1$
  private static final String CHARSET_NOT_SUPPORTED = CygwinNodeManager.getString("cygwin.error.unsupported.charset"); //$NON-NLS-1$
  private static final String CATEGORY = CygwinNodeManager.getString("cygwin.label.props"); //$NON-NLS-1$
  private static final String CATEGORY_ADVANCED = CygwinNodeManager.getString("cygwin.label.advanced.props"); //$NON-NLS-1$
  private static final String SET_PWD = CygwinNodeManager.getString("cygwin.label.set.pwd"); //$NON-NLS-1$
  private static final String SET_ID = CygwinNodeManager.getString("cygwin.label.set.id"); //$NON-NLS-1$
  private static final String SET_USER = CygwinNodeManager.getString("cygwin.label.set.user"); //$NON-NLS-1$
  private static final String SET_PRJ = CygwinNodeManager.getString("cygwin.label.set.prj"); //$NON-NLS-1$
  private static final String SET_OUT_FILE_NAME = CygwinNodeManager.getString("cygwin.label.set.out.file.name"); //$NON-NLS-1$
  private static final String TIMEOUT_LABEL = CygwinNodeManager.getString("cygwin.label.timeout");        //$NON-NLS-1$

  /**
   * Icons for the three toolbar actions; CYGWIN_SCRIPT and these icons are public and can be read
   * from outside this class.
   */
  public static final Icon ICON_EDIT = CygwinNodeManager.getIcon("cygwin.icon.edit.24"); //$NON-NLS-1$
  public static final Icon ICON_EDIT_PREFS = CygwinNodeManager.getIcon("cygwin.icon.edit.prefs.24"); //$NON-NLS-1$
  public static final Icon ICON_TEST = CygwinNodeManager.getIcon("cygwin.icon.test.24"); //$NON-NLS-1$

  /**
   * Property fields are created in initJHead and are null before it runs; loadData, saveData,
   * propertyChange and updateFileStatistics all assume they exist.
   */
  private SelectPropertyImpl<Integer, String> priorityProperty;
  private StringPropertyImpl nameProperty;
  private StringPropertyImpl  descriptionProperty;
  private NodeFileProperty scriptFileProperty;
  private StringPropertyImpl charsetProperty;
  private StringPropertyImpl lineSeparatorProperty;
  private IntPropertyImpl  lengthProperty;
  private DatePropertyImpl  lastModified;
  private StringPropertyImpl pwdVarProperty;
  private StringPropertyImpl idVarProperty;
  private StringPropertyImpl userVarProperty;
  private StringPropertyImpl prjVarProperty;
  private StringPropertyImpl outFileProperty;
  private IntPropertyImpl timeoutProperty;
  private BooleanPropertyImpl useGridProperty;
  private BooleanPropertyImpl forkProperty;
  /**
   * Table holding all three categories; saveData ends its pending edit before reading any
   * property.
   */
  private CategoryTable propertyPanel;

  /**
   * Created by initActions from the constructor and added to the toolbar in initJHead.
   */
  private Action editScriptAction;
  private Action editPrefsAction;
  private Action testAction;

  /**
   * Evaluated once per class load; on other systems the preferences action stays disabled.
   */
  private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();

  /**
   * The returned editor uppercases the default variable name of each data-node input and gives it
   * an uppercase-only text editor.
   */
  @Override
  protected DataInputConnectorEditor createDataInputConnectorEditor() {
    return new CygwinDataInputConnectorEditor();
  }

  @Override
  protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
    return new ScriptDataOutputConnectorEditor();
  }

  /** Creates an editor for a cygwin task. */
  public CygwinGNodeEditor()
  {
    // The help page label goes to the superclass, and the actions are built before any toolbar
    // uses them.
    super(HELP_PAGE);
    initActions();
  }

  @Override
  public String getTitle()
  {
    // The title reuses the main category label.
    return CATEGORY;
  }

  // Initialize the actions for editing the script file and preferences
  protected void initActions()
  {
    editScriptAction = new EditScriptAction();
    editPrefsAction = new PreferencesAction(this, EDIT_PREFS, CygwinUtils.CYGWIN_LABEL, ICON_EDIT_PREFS);
    testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
    if (!IS_WIN) {
      editPrefsAction.setEnabled(false);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void initJHead()
  {
    super.initJHead();
    // 1. create properties
    Category category = new Category(CATEGORY);

    nameProperty = new StringPropertyImpl("name", SCRIPT_NAME); //$NON-NLS-1$
    descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
    // The description gets a text editor and renderer instead of the default single-line ones.
    descriptionProperty.setEditor(new TextPropertyEditor());
    descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

    scriptFileProperty = new NodeFileProperty(this, "scriptfile", CYGWIN_SCRIPT); //$NON-NLS-1$
    // Registering this editor means any change of script file reruns refreshActions.
    scriptFileProperty.addPropertyChangeListener(this);
    
    // keys and objs are parallel arrays: index i pairs a priority key with its label, so index 2
    // maps NORMAL to the normal label. Both arrays must keep the same order and length.
    Integer[] keys = {
        CygwinNode.HIGH,
        CygwinNode.ABOVENORMAL,
        CygwinNode.NORMAL,
        CygwinNode.BELOWNORMAL,
        CygwinNode.LOW};
    String[] objs = {
        PRIORITY_HIGH_LABEL, 
        PRIORITY_ABOVENORMAL_LABEL,
        PRIORITY_NORMAL_LABEL, 
        PRIORITY_BELOWNORMAL_LABEL, 
        PRIORITY_LOW_LABEL};
    priorityProperty = new SelectPropertyImpl<Integer, String>("priority", keys, objs, PRIORITY_LABEL);    //$NON-NLS-1$

    category.addProperty(nameProperty);
    category.addProperty(descriptionProperty);
    category.addProperty(scriptFileProperty);
    category.addProperty(priorityProperty);

    Category advancedCategory = new Category(CATEGORY_ADVANCED);
    
    // The timeout is limited to 0 through Integer.MAX_VALUE.
    timeoutProperty = new IntPropertyImpl("timeout",0,Integer.MAX_VALUE, TIMEOUT_LABEL);        //$NON-NLS-1$
    
    // Grid use defaults to true; the fork property is listened to so that turning fork on can
    // force grid use off.
    useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);           //$NON-NLS-1$
    forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
    forkProperty.addPropertyChangeListener(this);

    pwdVarProperty = new StringPropertyImpl("pwdvar", SET_PWD);                           //$NON-NLS-1$
    idVarProperty = new StringPropertyImpl("idvar", SET_ID);                              //$NON-NLS-1$
    userVarProperty = new StringPropertyImpl("uservar", SET_USER);                        //$NON-NLS-1$
    prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);                           //$NON-NLS-1$
    outFileProperty = new StringPropertyImpl("outfilename", SET_OUT_FILE_NAME);                           //$NON-NLS-1$
    
    // Create UpperCase TextEditor to force all variables in upper case
    CaseStringPropertyEditor caseEditor = new CaseStringPropertyEditor(true);
    
    pwdVarProperty.setEditor(caseEditor);
    idVarProperty.setEditor(caseEditor);
    userVarProperty.setEditor(caseEditor);
    prjVarProperty.setEditor(caseEditor);
    
    advancedCategory.addProperty(timeoutProperty);
    advancedCategory.addProperty(useGridProperty);
    advancedCategory.addProperty(forkProperty);
    advancedCategory.addProperty(pwdVarProperty);
    advancedCategory.addProperty(idVarProperty);
    advancedCategory.addProperty(userVarProperty);
    advancedCategory.addProperty(prjVarProperty);
    advancedCategory.addProperty(outFileProperty);

    // 2. file statistics
    charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);    //$NON-NLS-1$
    // The statistics are display-only and are filled by updateFileStatistics, never by the user or
    // by saveData.
    charsetProperty.setEditable(false);
    lineSeparatorProperty = new StringPropertyImpl("termination", LINE_SEPARATOR_LABEL);    //$NON-NLS-1$
    lineSeparatorProperty.setEditable(false);
    lengthProperty = new IntPropertyImpl("length",0,Integer.MAX_VALUE, LENGTH_LABEL);    //$NON-NLS-1$
    lengthProperty.setEditable(false);
    lastModified = new DatePropertyImpl("lastmodified", LAST_MODIFIED_LABEL);    //$NON-NLS-1$
    lastModified.setEditable(false);
    
    Category fileStatistics = new Category(STATISTICS_LABEL);
    fileStatistics.addProperty(charsetProperty);
    fileStatistics.addProperty(lineSeparatorProperty);
    fileStatistics.addProperty(lengthProperty);
    fileStatistics.addProperty(lastModified);


    // 3. create and fill property panel
    propertyPanel = new CategoryTable();
    // All categories start expanded, so every property is visible without clicking.
    propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
    propertyPanel.addCategory(category);
    propertyPanel.addCategory(advancedCategory);
    propertyPanel.addCategory(fileStatistics);

    // 4. add property panel to head
    UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

    // 5. add actions to toolbar
    addActionToToolbar(editScriptAction);
    // On non-Windows systems this button appears but is disabled by initActions.
    addActionToToolbar(editPrefsAction);
    addActionToToolbar(testAction);
  }

  /** {@inheritDoc} */
  @Override
  protected void loadData()
  {
    // The superclass loads first, then each node field is copied into its property.
    super.loadData();
    CygwinNode node = getNode();
    nameProperty.setValue(node.getName());
    descriptionProperty.setValue(node.getDescription());
    scriptFileProperty.setValueFromURI(node.getScriptFile());
    priorityProperty.setSelectedKey(node.getPriority());
    timeoutProperty.setValue(node.getTimeout());    
    useGridProperty.setValue(node.useGrid());
    forkProperty.setValue(node.isFork());
    pwdVarProperty.setValue(node.getPwdVar());
    idVarProperty.setValue(node.getIdVar());
    userVarProperty.setValue(node.getUserVar());
    prjVarProperty.setValue(node.getPrjVar());
    outFileProperty.setValue(node.getOutFileName());

    // Both calls read scriptFileProperty, so they must follow setValueFromURI above.
    updateFileStatistics();
    refreshActions();
  }

  /**
   * With no script file the action stays enabled, because it creates an embedded file itself. A
   * relative URI disables it. Otherwise the action is enabled only when the file exists, so an
   * absolute path to a deleted file disables it.
   */
  protected void refreshActions() 
  {
    if (scriptFileProperty.getValue() == null) {
        editScriptAction.setEnabled(true);
    }
    else if (RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
        editScriptAction.setEnabled(false);
    }
    else {
        editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
    }
  }
  
  @Override
  protected void saveData() throws WorkflowModelVetoException
  {
    super.saveData();
    CygwinNode node = getNode();
    // Ends any edit still in progress in the table, so the values read below include it.
    propertyPanel.stopEditing();
    // Charset, termination and last-modified time are not written here; editScript sets them on
    // the node directly.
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

  /**
   * This is invoked when a bound property is changed.
   * 
   * @param evt a value for the property has changed.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Events are told apart by their source object, since this listener is registered on both the
    // script file and fork properties.
    if (evt.getSource().equals(scriptFileProperty)) {
        refreshActions();
    } else if (evt.getSource().equals(forkProperty)) {
      // When fork is on, grid use is set false and locked. When fork is turned off, the box is
      // only unlocked and stays false until the user checks it again.
      boolean isFork = forkProperty.getValue();
      if (isFork) {
        useGridProperty.setValue(false);
        useGridProperty.setEnabled(false);
      } else {
        useGridProperty.setEnabled(true);
      }
    }
  }

  /**
   * Precondition: scriptFileProperty holds a non-null file, which EditScriptAction ensures.
   * Charset.forName throws UnsupportedCharsetException for an unknown node charset, which is
   * reported here; other charset-name exceptions reach the caller's Throwable handler.
   */
  private void editScript(Component parent) throws OutOfMemoryError, Throwable
  {
    CygwinNode node = getNode();
    File scriptFile = scriptFileProperty.getValue();
    CodeEditorPad scriptPad = new CodeEditorPad(new LanguageSpec("Shell Script", "sh", new ShellScriptTokenMarker(), "", ""),
        new NodeConnectorsTreeModel(getDataInputConnectorEditor(), getDataOutputConnectorEditor()));
    try {
      // open file if it exists
      if (scriptFile.exists()) {
        // An existing file is read with the charset stored on the node.
        scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
      }
      else {
      // or create a new one if it is not exist
      // overriding the default line separator
        scriptPad.setLineSeparator(node.getTermination());
      }
      
      // create and show the script pad
      int result = scriptPad.showScriptPad(parent,CYGWIN_SCRIPT + ": " + node.getName(), this.getClass().getName());
      
      // save the script file if requested
      if (result == 1) {
        // A result of 1 saves the file with the charset and separator the user last chose in the
        // pad; any other result drops the edits.
        scriptPad.saveFile(
            parent, 
            scriptFile,
            scriptPad.getCharset(),
            scriptPad.getLineSeparator());
        // Storing the charset display name and separator on the node makes the next open use the
        // same encoding, and updateFileStatistics then shows the new values.
        node.setCharset(scriptPad.getCharset().displayName());
        node.setTermination(scriptPad.getLineSeparator());
        node.setLastModified(scriptFile.lastModified());
        updateFileStatistics();
      }
    }
    catch (UnsupportedCharsetException ex) {
      JOptionPane.showMessageDialog(
          SwingUtilities.getWindowAncestor(parent),
          CHARSET_NOT_SUPPORTED + ": " + node.getCharset(),          //$NON-NLS-1$
          CANNOT_EDIT_SCRIPT,
          JOptionPane.ERROR_MESSAGE);
    }
    finally {
      // Runs on every path, including cancel and the charset error, so the pad is cleared and the
      // node invalidated even when nothing was saved.
      scriptPad.clear();
      node.invalidate();
    }        
  }

                   
  /**
   * Charset, separator label and date come from the node, while the length comes from the file
   * itself: a null or missing file shows 0. The long file length is cast to int, so a size above
   * Integer.MAX_VALUE wraps around.
   */
  private void updateFileStatistics()
  {
    CygwinNode node = getNode();
    charsetProperty.setValue(node.getCharset());
    lineSeparatorProperty.setValue(node.getTermination().getLabel());
    File scriptFile = scriptFileProperty.getValue();
    lengthProperty.setValue(scriptFile != null && scriptFile.exists() ? (int) scriptFile.length() : 0);
    // The date is built from the node's stored milliseconds, not from the file on disk.
    lastModified.setValue(new Date(node.getLastModified()));
  }
  
  /**
   * Toolbar action that prepares the script file, saves the form and opens the script pad.
   */
  private class EditScriptAction extends AbstractAction
  {
    public EditScriptAction()
    {
      super(EDIT_SCRIPT, ICON_EDIT);
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      try {
          // With no file chosen, an embedded URI named CYGWIN_SCRIPT_NAME is created, and its
          // parent folders and an empty file are made. editScript then gets a non-null file that
          // exists.
          if (scriptFileProperty.getValue() == null) {
              URI uri = scriptFileProperty.createEmbeddedURI(CygwinNode.CYGWIN_SCRIPT_NAME);
              scriptFileProperty.setValueFromURI(uri);
              scriptFileProperty.getValue().getParentFile().mkdirs();
              scriptFileProperty.getValue().createNewFile();
          }
          // Saving first puts the new script URI and current name onto the node before editScript
          // reads them. A veto from saveData is caught below, and the pad is not opened.
          saveData();
          editScript(SwingUtils.actionEventInvoker(evt));
      }
      catch (OutOfMemoryError ex) {
        // Out-of-memory and I/O errors are only shown to the user; any other Throwable is also
        // logged at SEVERE.
        JOptionPane.showMessageDialog(
            SwingUtils.actionEventInvoker(evt),
            ex.toString(),
            ERROR_EDITING_SCRIPT_LABEL,
            JOptionPane.ERROR_MESSAGE);
      }
      catch (IOException ex) {
        JOptionPane.showMessageDialog(
            SwingUtils.actionEventInvoker(evt),
            ex.toString(),
            ERROR_EDITING_SCRIPT_LABEL,
            JOptionPane.ERROR_MESSAGE);
      }
      catch (Throwable ex) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing cygwin script", ex);
        JOptionPane.showMessageDialog(
            SwingUtils.actionEventInvoker(evt),
            ex.toString(),
            ERROR_EDITING_SCRIPT_LABEL,
            JOptionPane.ERROR_MESSAGE);
      }
      finally {
          // The file may have been created or deleted, so the edit action's state is recomputed
          // whether editing succeeded or failed.
          refreshActions();
      }    
    }
  }

  /**
   * Always returns null; this editor supplies no parameter chooser decorator.
   */
  public ParameterChooserDecorator getDecorator()
  {
    return null;
  }

  /**
   * The request is ignored, so nothing is reloaded after introspection.
   */
  public void refreshAfterIntrospection()
  {
    // Ignore this request     
  }
}
