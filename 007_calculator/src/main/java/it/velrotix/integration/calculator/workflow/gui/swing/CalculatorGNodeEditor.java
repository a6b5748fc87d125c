/*
 * Swing editor for a calculator workflow node. It shows the node's settings in a property table
 * with three categories: general, advanced and read-only file statistics. loadData copies the
 * node's values into the properties and saveData writes them back. The edit action creates an
 * embedded script file if none is set, saves the properties to the node and opens an expression
 * editor over the node's connectors; if the user accepts, it writes the file and stores charset,
 * line separator and modification time on the node. Changes to the script-file and fork properties
 * keep the edit button and the timeout and grid controls consistent.
 */
package it.velrotix.integration.calculator.workflow.gui.swing;

import it.velrotix.integration.calculator.CalculatorUtils;
import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.procint.vectoroutput.workflow.VectorOutputNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.VariablePort;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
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
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Provides editing areas for {@link it.velrotix.integration.calculator.workflow.CalculatorNode}
 */
@SuppressWarnings("serial")
public class CalculatorGNodeEditor
    extends IntegrationNodeEditor<CalculatorNode>
    implements PropertyChangeListener {

  /**
   * Labels, messages and icons are looked up by key through CalculatorNodeManager once, when the
   * class is initialised, so every editor instance shares the same texts.
   */
  private static final String EDIT_EXPRESSION = CalculatorNodeManager.getString("calculator.label.edit.expression"); //$NON-NLS-1$
  private static final String EDIT_PREFS = CalculatorNodeManager.getString("calculator.label.edit.prefs"); //$NON-NLS-1$
  private static final String TEST_PREFS = CalculatorNodeManager.getString("calculator.label.test.prefs"); //$NON-NLS-1$

  private static final String CALCULATOR_NAME = CalculatorNodeManager.getString("calculator.label.name"); //$NON-NLS-1$
  private static final String EXP_EDITOR_TITLE = CalculatorNodeManager.getString("calculator.label.expeditor.title"); //$NON-NLS-1$
  private static final String HELP_PAGE = CalculatorNodeManager.getString("calculator.help"); //$NON-NLS-1$
  private static final String SET_CWD = CalculatorNodeManager.getString("calculator.label.set.cwd"); //$NON-NLS-1$
  private static final String SET_ID = CalculatorNodeManager.getString("calculator.label.set.id"); //$NON-NLS-1$
  private static final String SET_USER = CalculatorNodeManager.getString("calculator.label.set.user"); //$NON-NLS-1$
  private static final String SET_PRJ = CalculatorNodeManager.getString("calculator.label.set.prj"); //$NON-NLS-1$

  private static final String STATISTICS_LABEL = CalculatorNodeManager.getString("calculator.label.label.statistics"); //$NON-NLS-1$
  private static final String CHARSET_LABEL = CalculatorNodeManager.getString("calculator.label.charset"); //$NON-NLS-1$
  private static final String LINE_SEPARATOR_LABEL = CalculatorNodeManager.getString("calculator.label.line.separator"); //$NON-NLS-1$
  private static final String LENGTH_LABEL = CalculatorNodeManager.getString("calculator.label.length"); //$NON-NLS-1$
  private static final String LAST_MODIFIED_LABEL = CalculatorNodeManager.getString("calculator.label.last.modified"); //$NON-NLS-1$

  private static final String CANNOT_EDIT_EXPRESSION = CalculatorNodeManager.getString("calculator.error.cannot.edit.expression"); //$NON-NLS-1$
  private static final String CHARSET_NOT_SUPPORTED = CalculatorNodeManager.getString("calculator.error.unsupported.charset"); //$NON-NLS-1$

  public static final String SCRIPT_FILE_LABEL = CalculatorNodeManager.getString("calculator.label.scriptfile"); //$NON-NLS-1$
  private static final String ERROR_EDITING_SCRIPT_LABEL = CalculatorNodeManager.getString("calculator.error.editing.script"); //$NON-NLS-1$
  private static final String CATEGORY = CalculatorNodeManager.getString("calculator.label.props"); //$NON-NLS-1$
  private static final String CATEGORY_ADVANCED = CalculatorNodeManager.getString("calculator.label.advanced.props"); //$NON-NLS-1$

  public static final Icon ICON_EDIT = CalculatorNodeManager.getIcon("calculator.icon.edit.24"); //$NON-NLS-1$
  public static final Icon ICON_TEST = CalculatorNodeManager.getIcon("calculator.icon.test.24"); //$NON-NLS-1$
  public static final Icon ICON_PREFS = CalculatorNodeManager.getIcon("calculator.icon.prefs.24"); //$NON-NLS-1$


  /**
   * These mirror the node's editable fields: loadData fills them from the node and saveData copies
   * them back in the same set.
   */
  private StringPropertyImpl nameProperty;
  private StringPropertyImpl descriptionProperty;
  private NodeFileProperty scriptFileProperty;

  /**
   * File statistics are display-only: updateFileStatistics sets them from the node and the script
   * file, and saveData never reads them.
   */
  private StringPropertyImpl charsetProperty;
  private StringPropertyImpl lineSeparatorProperty;
  private IntPropertyImpl lengthProperty;
  private DatePropertyImpl lastModified;

  /**
   * Each of these maps one-to-one to the node's PwdVar, IdVar, UserVar and PrjVar values in
   * loadData and saveData.
   */
  private StringPropertyImpl cwdVarProperty;
  private StringPropertyImpl idVarProperty;
  private StringPropertyImpl userVarProperty;
  private StringPropertyImpl prjVarProperty;

  /**
   * The timeout and use-grid properties are switched on or off by propertyChange whenever the fork
   * property changes.
   */
  private IntPropertyImpl timeoutProperty;
  private BooleanPropertyImpl forkProperty;
  private BooleanPropertyImpl useGridProperty;
  
  
  private CategoryTable propertyPanel;
  private Action editScriptAction;
  private Action testAction;
  private Action editPrefsAction;

  /**
   * Only read and written through the accessor pair below; nothing else in this class consults it.
   */
  private boolean initializeOutputArrays = true;


  public CalculatorGNodeEditor() {
    super(HELP_PAGE);

    // initJHead adds these actions to the toolbar and refreshActions toggles editScriptAction, so
    // both depend on the actions created here.
    initActions();
  }

   protected DataInputConnectorEditor createDataInputConnectorEditor() {
    // Script-aware connector editors; editScript passes the same instances into
    // ExtendedNodeConnectorsTreeModel so the expression editor lists these connectors.
    return new ScriptDataInputConnectorEditor();
  }

  protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
    return new ScriptDataOutputConnectorEditor();
  }

  /**
   * Returns the name of the properties category.
  */
  public String getTitle() {
    return CATEGORY;
  }


  protected void initActions() {
    editScriptAction = new EditCalculatorAction();
    // Test and preferences actions receive this editor; only the edit action is an inner class
    // with direct access to the properties.
    testAction = new TestAction(this, TEST_PREFS, ICON_TEST);
    editPrefsAction = new PreferencesAction(this, EDIT_PREFS, CalculatorUtils.CALCUALTOR_LABEL, ICON_PREFS);
  }


  protected void initJHead() {
    // Builds the header: three categories go into one CategoryTable, listeners are attached, and
    // the three actions are added to the toolbar.
    super.initJHead();

    Category category = new Category(CATEGORY);

    nameProperty = new StringPropertyImpl("name", CALCULATOR_NAME); //$NON-NLS-1$
    descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
    descriptionProperty.setEditor(new TextPropertyEditor());
    descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
    scriptFileProperty = new NodeFileProperty(this, "scriptfile", SCRIPT_FILE_LABEL); //$NON-NLS-1$

    category.addProperty(nameProperty);
    category.addProperty(descriptionProperty);
    category.addProperty(scriptFileProperty);

    Category advancedCategory = new Category(CATEGORY_ADVANCED);
   
    // The timeout editor accepts values from 0 up to Integer.MAX_VALUE.
    timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, //$NON-NLS-1$
                                                TIMEOUT_LABEL);
    // Use-grid starts as true here; loadData overwrites it with the node's value.
    useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
    forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);

    cwdVarProperty = new StringPropertyImpl("pwdVar", SET_CWD); //$NON-NLS-1$
    idVarProperty = new StringPropertyImpl("idvar", SET_ID); //$NON-NLS-1$
    userVarProperty = new StringPropertyImpl("uservar", SET_USER); //$NON-NLS-1$
    prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ); //$NON-NLS-1$


    advancedCategory.addProperty(timeoutProperty);
    advancedCategory.addProperty(forkProperty);
    advancedCategory.addProperty(useGridProperty);
    advancedCategory.addProperty(cwdVarProperty);
    advancedCategory.addProperty(idVarProperty);
    advancedCategory.addProperty(userVarProperty);
    advancedCategory.addProperty(prjVarProperty);

    Category fileStatistics = new Category(STATISTICS_LABEL);
    charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
    // Statistics properties are made non-editable one by one, since the category itself carries no
    // such flag.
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
    // All categories start expanded, so the advanced and statistics rows are visible without user
    // action.
    propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
    propertyPanel.addCategory(category);
    propertyPanel.addCategory(advancedCategory);
    propertyPanel.addCategory(fileStatistics);
    
    // Only the script file and fork properties are observed; the others matter only when saveData
    // reads them.
    scriptFileProperty.addPropertyChangeListener(this);
    forkProperty.addPropertyChangeListener(this);

    // The table is placed at grid cell (0,1) of the head panel with weight 1 in both directions
    // and fills the space it gets.
    UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

    addActionToToolbar(editScriptAction);
    addActionToToolbar(testAction);
    addActionToToolbar(editPrefsAction);
  }

  protected void loadData() {
    super.loadData();

    CalculatorNode node = getNode();

    nameProperty.setValue(node.getName());
    descriptionProperty.setValue(node.getDescription());
    // The script file is set before updateFileStatistics, which reads its file for the length, and
    // before refreshActions, which checks its URI.
    scriptFileProperty.setValueFromURI(node.getScriptFile());
    timeoutProperty.setValue(node.getTimeout());
    useGridProperty.setValue(node.useGrid());
    forkProperty.setValue(node.isFork());
    cwdVarProperty.setValue(node.getPwdVar());
    idVarProperty.setValue(node.getIdVar());
    userVarProperty.setValue(node.getUserVar());
    prjVarProperty.setValue(node.getPrjVar());

    updateFileStatistics();    
    refreshActions();    
  }

  protected void refreshActions() {
    // No script yet: editing stays enabled because the edit action will create an embedded file
    // first.
    if (scriptFileProperty.getValue()==null) {
       editScriptAction.setEnabled(true);
    } else if(RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
      editScriptAction.setEnabled(false);
    } else {
       editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
    }
  }

  protected void saveData()
    throws WorkflowModelVetoException {
    super.saveData();
    CalculatorNode node = getNode();
    // Table editing is stopped before any property is read, so the values copied below are what
    // the table holds after that.
    propertyPanel.stopEditing();

    node.setName(nameProperty.getValue());
    node.setDescription(descriptionProperty.getValue());
    node.setScriptFile(scriptFileProperty.getURI());
    node.setTimeout(timeoutProperty.getValue());
    node.setFork(forkProperty.getValue());
    node.setUseGrid(useGridProperty.getValue());
    node.setPwdVar(cwdVarProperty.getValue());
    node.setIdVar(idVarProperty.getValue());
    node.setUserVar(userVarProperty.getValue());
    node.setPrjVar(prjVarProperty.getValue());
  }

  /**
   * Expects a non-null script file, which the edit action guarantees before calling this.
   */
  protected void editScript(Component parent) throws Throwable {
    CalculatorNode node = getNode();
    File scriptFile = scriptFileProperty.getValue();
    // A missing or zero-length file is not opened, so the editor starts blank; a file freshly
    // created by the edit action is such a case.
    boolean emptyScriptFile = !scriptFile.exists() || scriptFile.length() == 0;

    CalculatorExpressionEditor expressionEditor =
        new CalculatorExpressionEditor(new ExtendedNodeConnectorsTreeModel(getDataInputConnectorEditor(), getDataOutputConnectorEditor()));

    try {
      if (!emptyScriptFile) {
        // The node's stored charset name is used to read the file; an unknown name raises
        // UnsupportedCharsetException, handled below with an error dialog.
        expressionEditor.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
      }
      int result = expressionEditor.showScriptPad(parent, EXP_EDITOR_TITLE, getClass().getName());

      // Only a result of 1 writes anything; any other result leaves the file and the node
      // unchanged.
      if (result == 1) {
        // The file is saved with the editor's charset and line separator, which may differ from
        // those it was read with, so the node is updated to match before the statistics are
        // refreshed.
        expressionEditor.saveFile(parent, scriptFile, expressionEditor.getCharset(), expressionEditor.getLineSeparator());
        node.setCharset(expressionEditor.getCharset().displayName());
        node.setTermination(expressionEditor.getLineSeparator());
        node.setLastModified(scriptFile.lastModified());
        updateFileStatistics();
      }
    } catch (UnsupportedCharsetException ex) {
      JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent), CHARSET_NOT_SUPPORTED + ": " + node.getCharset(), CANNOT_EDIT_EXPRESSION, JOptionPane.ERROR_MESSAGE);
      return;
    } finally {
      // Runs on every exit, including cancel and the charset error, so the editor is cleared and
      // the node invalidated each time.
      expressionEditor.clear();
      node.invalidate();
    }
  }

  private void updateFileStatistics() {
    CalculatorNode node = getNode();
    charsetProperty.setValue(node.getCharset());
    lineSeparatorProperty.setValue(node.getTermination().getLabel());
    File scriptFile = scriptFileProperty.getValue();
    // A null or missing script file shows a length of 0; otherwise the byte length is narrowed to
    // int.
    lengthProperty.setValue(scriptFile != null && scriptFile.exists() ? (int) scriptFile.length() : 0);
    // The modification time comes from the node, not from the file, so it reflects the last save
    // done through editScript.
    lastModified.setValue(new Date(node.getLastModified()));
  }



  private class EditCalculatorAction
     extends AbstractAction {

     public EditCalculatorAction() {
        super(EDIT_EXPRESSION, ICON_EDIT);
     }

     public void actionPerformed(ActionEvent evt) {
        // A Component source is required because it becomes the parent of the editor and of any
        // error dialog.
        if (!(evt.getSource() instanceof Component)) {
        	return;
        }
        try {
            
            // Without a script, an embedded URI named CALCULATOR_SCRIPTNAME is created, its
            // directories made and an empty file written; editScript then sees a zero-length file
            // and opens blank.
            if (scriptFileProperty.getValue() == null) {
              URI uri = scriptFileProperty.createEmbeddedURI(CalculatorNode.CALCULATOR_SCRIPTNAME);
              scriptFileProperty.setValueFromURI(uri);
              scriptFileProperty.getValue().getParentFile().mkdirs();
              scriptFileProperty.getValue().createNewFile();
            } 
            // Saving first puts the new script URI and any pending edits on the node before the
            // script is edited; a WorkflowModelVetoException from it falls into the Throwable
            // branch and is only logged.
            saveData();
            editScript(SwingUtils.actionEventInvoker(evt));
        } catch (OutOfMemoryError ex) {
          // Out-of-memory and I/O failures are reported to the user in a dialog; any other failure
          // is only logged.
          JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
          JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ERROR_EDITING_SCRIPT_LABEL, JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ex) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing calculator script", ex);
        } finally {
          // Refreshing in finally keeps the button state right even after a failure, for example
          // once the embedded file now exists.
          refreshActions();
        }     
     }
  }


  public void propertyChange(PropertyChangeEvent evt) {
 
   // setta l'enable del bottone edit
    if(evt.getSource().equals(scriptFileProperty)) {         
      refreshActions();  
      // setta l'enable del timeout e dell'uso della grid
   } else if (evt.getSource().equals(forkProperty)) {
       boolean isFork = forkProperty.getValue();
       if (isFork) {
          timeoutProperty.setEnabled(false);
          useGridProperty.setValue(false);
          useGridProperty.setEnabled(false);
       } else {
          timeoutProperty.setEnabled(true);
          useGridProperty.setEnabled(true);
       }
    }
  }


  public void refreshAfterIntrospection() {
  }

  public void setInitializeOutputArrays(boolean initializeOutputArrays) {
    this.initializeOutputArrays = initializeOutputArrays;
  }

  public boolean isInitializeOutputArrays() {
    return initializeOutputArrays;
  }

  public ParameterChooserDecorator getDecorator() {
    return null;
  }  

  /**
   * Tree model for the expression editor that changes how vector nodes are listed as script
   * variables.
   */
  class ExtendedNodeConnectorsTreeModel extends NodeConnectorsTreeModel {
    public ExtendedNodeConnectorsTreeModel(DataInputConnectorEditor dataInputConnectorEditor, DataOutputConnectorEditor dataOutputConnectorEditor) {
      super(dataInputConnectorEditor, dataOutputConnectorEditor);
    }

    /**
     * Each entry becomes one port: a VectorOutputNode is an OUTPUT port and any other node an
     * INPUT port; the variable name is the mapped property's text and the initial value comes from
     * getInputNodeValue.
     */
    protected void addVectorNodesToSortableList(Hashtable<DataNode, Property> vectorNodeList, List<VariablePort> sortableList){
      VariablePort variablePort;
      // Ports are appended in the Hashtable's iteration order, which is unspecified, so any
      // ordering is left to whoever sorts the list.
      for (DataNode node : vectorNodeList.keySet()) {
        VariablePort.PortType portType = VariablePort.PortType.INPUT;
        if (node instanceof VectorOutputNode) {
          portType = VariablePort.PortType.OUTPUT;
        }

        Property property = vectorNodeList.get(node);
        String varName = property.getValueAsText();
        // Double.class is only the initial data class; setDataClass replaces it with the node's
        // own data type.
        variablePort = new VariablePort(varName, portType, node.getSmallIcon(), getInputNodeValue(node), Double.class);
        variablePort.setDataClass(node.getDataType());
        sortableList.add(variablePort);
      }
    }
  }

}
