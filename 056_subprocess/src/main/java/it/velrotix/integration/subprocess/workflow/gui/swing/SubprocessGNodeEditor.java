/*
 * Provides the Swing editor for a subprocess workflow node: a property table for the node's name,
 * description, process document, timeout and loop settings, plus a preview area driven by a
 * ProcessExplorer. initJHead builds the properties and toolbar actions, initJPanelCenter builds
 * the preview tabs, loadData copies node values into the properties, and saveData writes them back
 * and re-runs introspection. Choosing a document triggers refreshActions, which gives the readable
 * file to the explorer and refills the counter-assignment choices from the explorer's input ports.
 * The loop-type selection decides whether the loop category is expanded, its properties enabled
 * and the loop diagram tab shown. Expression properties open a calculator editor whose variable
 * tree comes from the explorer's ports, the loop counter and the exit port.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.subprocess.workflow.SubprocessIntrospector;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionEditor;
import it.velrotix.javascript.expression.gui.swing.CalculatorExpressionPropertyEditor;
import it.velrotix.modeler.Modeler;
import it.velrotix.modeler.util.swing.PortAttributes;
import it.velrotix.modeler.util.swing.ProcessExplorer;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.util.VariablePort;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.ExpressionPropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.MultipleChoichePropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Registered as a listener only on the document property, so each change of the chosen file runs
 * propertyChange and refreshes the explorer and the actions.
 */
public class SubprocessGNodeEditor extends IntegrationNodeEditor<SubprocessNode> implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
		
	private static final String HELP_PAGE = 
		SubprocessNodeManager.getString("subprocess.help");
	
	private static final String TITLE = 
		SubprocessNodeManager.getString("subprocess.title.node");
	
	private static final String CONNECTORS = 
		SubprocessNodeManager.getString("subprocess.connectors.label");
	
  private static final String MAX_LOOP_LIMIT_LABEL =
    SubprocessNodeManager.getString("subprocess.loops.counter.label");

  private static final ImageIcon INPUT_GROUP_ICON =
    SubprocessNodeManager.getIcon("subprocess.icons.input.group.16");
  
  private static final ImageIcon OUTPUT_GROUP_ICON =
    SubprocessNodeManager.getIcon("subprocess.icons.output.group.16");
  
  private static final ImageIcon PROCESS_GROUP_ICON =
    SubprocessNodeManager.getIcon("subprocess.icons.process.group.16");
  
  private static final ImageIcon COUNTER_ICON =
    SubprocessNodeManager.getIcon("subprocess.counter.icon.16");
  
  private static final ImageIcon EXIT_NODES_ICON =
    SubprocessNodeManager.getIcon("subprocess.exit_nodes.icon.16");
  
  private static final ImageIcon EDIT_PROCESS_ICON =
    SubprocessNodeManager.getIcon("gnode.edit.process.button.icon");
  
  private static final String PREFERENCES_BUTTON_LABEL =
    SubprocessNodeManager.getString("gnode.preferences.button.label");
  
  private static final Icon PREFERENCES_BUTTON_ICON =
    SubprocessNodeManager.getIcon("subprocess.icon.pref.24");
  
  private static final String SUBPROCESS_EDIT_BUTTON_LABEL =
    SubprocessNodeManager.getString("gnode.edit.process.button.label");
  
  private static final String NAME_LABEL =
    SubprocessNodeManager.getString("subprocess.name.label");

  private static final String DOCUMENT_LABEL =
    SubprocessNodeManager.getString("subprocess.file.label");

  private static final String CATEGORY_ADVANCED =
    SubprocessNodeManager.getString("subprocess.advanced.label");

  private static final String CATEGORY_LOOP =
    SubprocessNodeManager.getString("subprocess.loop.parameters.label");

  private static final String TIMEOUT_LABEL =
    SubprocessNodeManager.getString("subprocess.timeout.label");

  private static final String INPUT_DATA =
    SwingUtils.getString("nodes.pane.input.data.root");

  private static final String OUTPUT_DATA =
    SwingUtils.getString("nodes.pane.output.data.root");

  private static final String PROCESS_VARIABLES =
    SubprocessNodeManager.getString("subprocess.process.variables.label");

  private static final String EXPRESSION =
    SubprocessNodeManager.getString("subprocess.loop.condition.label");
  
  private static final String FEEDBACK_ESCPRESSION_LABEL =
    SubprocessNodeManager.getString("subprocess.postprocess.expression.label");

  private static final String COUNTER_LINK =
    SubprocessNodeManager.getString("subprocess.connect.counter.to.input.label");

  private static final String LOOP_DIAGRAM = 
    SubprocessNodeManager.getString("subprocess.loop.diagram.label");
  
  private static final String LOOP_COUNTER_NAME_LABEL =
    SubprocessNodeManager.getString("subprocess.counter.name.label");
  
  private static final String EXIT_PORT_NAME_LABEL = 
    SubprocessNodeManager.getString("subprocess.exit.port.name.label");
  
  private static final String LOOP_CONDITION_POSITION_LABEL =
    SubprocessNodeManager.getString("subprocess.loops.condition.position");

  private static final String LOOP_TYPE =
    SubprocessNodeManager.getString("subprocess.looptype");

	private static final String VARIABLES_GROUP_LABEL =
    SubprocessNodeManager.getString("subprocess.loops.variables.node.lable");

  private static final String SETTING_IF_EXPRESSION_ERROR = 
    SubprocessNodeManager.getString("subprocess.setting.if.expression.error");
  
	/**
	 * Name of the property change event that carries a new selection; the select-property
	 * listeners ignore events with any other name.
	 */
	private static final String VALUE_STRING = "value";

	/**
	 * Parallel to LOOP_CONDITION_POSITION_OPTIONS: the key at index i is the stored value for the
	 * label at index i. The chosen key also picks the picture shown in the loop diagram.
	 */
	private static final Integer[] LOOP_CONDITION_POSITION_KEY =
		{SubprocessNode.BEFORE_KEY, SubprocessNode.AFTER_KEY};

	private static final String[] LOOP_CONDITION_POSITION_OPTIONS =
		{SubprocessNode.BEFORE_OPT, SubprocessNode.AFTER_OPT};

	/**
	 * Parallel to LOOP_SELECT_TYPE_OPTIONS. isConditionalLoopSelected and isForEachLoopSelected
	 * compare the key stored in selectTypeLoopProperty with these constants.
	 */
	private static final Integer[] LOOP_SELECT_TYPE_KEY =
		{SubprocessNode.SINGLE_RUN_KEY, SubprocessNode.CONDITIONAL_LOOP_KEY, SubprocessNode.FOREACH_LOOP_KEY};

	private static final String[] LOOP_SELECT_TYPE_OPTIONS =
		{SubprocessNode.SINGLE_RUN_OPT, SubprocessNode.CONDITIONAL_LOOP_OPT, 
    SubprocessNode.FOREACH_LOOP_OPT};
	
	/**
	 * Assigned in initJHead. Until then refreshActions skips all its explorer work.
	 */
	private ProcessExplorer processExplorer;
	
	private EditDocumentAction editDocumentAction;

  private StringPropertyImpl nameProperty;

  private StringPropertyImpl descriptionProperty;

  private NodeFileProperty documentProperty;

  private IntPropertyImpl timeoutProperty;
  
  private CategoryTable propertyPanel;
  
  private PreferencesAction preferencesAction;
  
  private ParameterChooserDecorator parChoDecorator;
  
  /**
   * One path shared by all three categories of the property table.
   */
  private final String[] path = {"subprocessNode"};

	private StringPropertyImpl loopCounterName;
  
  public SelectPropertyImpl<Integer, String> selectTypeLoopProperty;
  
  private SelectPropertyImpl<Integer, String> loopConditionPositionProperty;
  
  private IntPropertyImpl maxLoopLimitProperty;
  
  private MultipleChoichePropertyImpl loopCounterAssignment;
  
  private ExpressionPropertyImpl loopConditionProperty;

  private ExpressionPropertyImpl feedbackExpressionProperty;
  
  /**
   * Created once and reused. enableLoopProperties adds it as a preview tab when a conditional loop
   * is chosen and removes it otherwise.
   */
  private final LoopExamplePanel diagramPanel = new LoopExamplePanel();
  
  private StringPropertyImpl exitPortName;
  
	public SubprocessGNodeEditor() {
		super(HELP_PAGE);
	}

	/**
	 * Must run before loadData, enableLoopProperties and the explorer part of refreshActions,
	 * which all use the properties, the explorer and the property table created here.
	 */
	protected void initJHead() {

    super.initJHead();
    getHead().setLayout(new GridBagLayout());
    getHead().setPreferredSize(new Dimension(300, 300));
		
    // The actions are created first because the toolbar buttons for them are added at the end of
    // this method.
    initActions(); 
    processExplorer = new ProcessExplorer();

    Category category = new Category(path, TITLE);
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
		Category categoryLoops = new Category(path, CATEGORY_LOOP);

    nameProperty = new StringPropertyImpl("name", NAME_LABEL);
    descriptionProperty =
    	new StringPropertyImpl("description", DESCRIPTION_LABEL);

    documentProperty = 
      new NodeFileProperty(this, "document", DOCUMENT_LABEL);
    documentProperty.setRelativizable(false);
    documentProperty.setManageableEmbeddings(false);
    // Each change of the document calls this editor's propertyChange, which re-runs
    // refreshActions.
    documentProperty.addPropertyChangeListener(this);

    timeoutProperty =
      new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
    
    loopCounterName =
    	new StringPropertyImpl("loopCounterName", LOOP_COUNTER_NAME_LABEL);

    exitPortName = 
      new StringPropertyImpl("exit.port.name", EXIT_PORT_NAME_LABEL);
    
    // select property choosing single run, conditional loop or foreach loop
    selectTypeLoopProperty = 
    	new SelectPropertyImpl<Integer, String>("select.type.loop", 
        LOOP_SELECT_TYPE_KEY, 
        LOOP_SELECT_TYPE_OPTIONS, 
        LOOP_TYPE);
    
    // When the loop type changes, the diagram first gets the type key and then
    // enableLoopProperties runs. For a conditional loop that call overwrites the diagram with the
    // condition-position key, so this order decides which picture remains. For example, choosing
    // the foreach loop passes its key to the diagram, then enableLoopProperties(false) collapses
    // the loop category, disables its properties and removes the diagram tab.
    selectTypeLoopProperty.addPropertyChangeListener(
    		new PropertyChangeListener() {
      
				public void propertyChange(PropertyChangeEvent evt) {
					if (VALUE_STRING.equals(evt.getPropertyName())) {
						diagramPanel.setDiagram((Integer) evt.getNewValue());            
						boolean newValue = isConditionalLoopSelected();
						enableLoopProperties(newValue);
					}
				}
        
      });

    loopConditionProperty =
      new ExpressionPropertyImpl("expression", EXPRESSION);
    feedbackExpressionProperty =
        new ExpressionPropertyImpl("feedbackExpression",
        FEEDBACK_ESCPRESSION_LABEL);
    maxLoopLimitProperty =
      new IntPropertyImpl("loops.counter", 1, 1, Integer.MAX_VALUE,
        MAX_LOOP_LIMIT_LABEL);
    
    loopConditionPositionProperty =
      new SelectPropertyImpl<Integer, String>("loop.position.condition",
        LOOP_CONDITION_POSITION_KEY, LOOP_CONDITION_POSITION_OPTIONS, LOOP_CONDITION_POSITION_LABEL);
    // Only the diagram follows the condition position; no other property reacts to it here.
    loopConditionPositionProperty.addPropertyChangeListener(
    		new PropertyChangeListener() {
							
				public void propertyChange(PropertyChangeEvent evt) {
					if (VALUE_STRING.equals(evt.getPropertyName())) {
						diagramPanel.setDiagram((Integer) evt.getNewValue());
					}
				}
			}
		);
    // The counter choices start empty. refreshActions replaces them with the explorer's input port
    // names once a readable document is set.
    final String[] inputNodes = new String[0];
    
    loopCounterAssignment = new MultipleChoichePropertyImpl("counters",
        inputNodes, COUNTER_LINK);

    category.addProperty(nameProperty);
    category.addProperty(descriptionProperty);
    category.addProperty(documentProperty);
    categoryAdvanced.addProperty(timeoutProperty);
    categoryAdvanced.addProperty(selectTypeLoopProperty);
    descriptionProperty.setEditor(new TextPropertyEditor());
    descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

    // The document's file chooser offers only files of the PRC export format.
    documentProperty.setAcceptedFormats(new FileFormat[]
    { ExportConstants.PRC_FORMAT });
    ProcessExplorer.install(documentProperty.getFileChooser());

    // Each expression property gets its own editor instance bound to it, so an accepted expression
    // is written back to the property that opened the editor.
    IntrospectionExpressionPropertyEditor loopConditionEditor =
      new IntrospectionExpressionPropertyEditor();
    loopConditionEditor.setExpression(loopConditionProperty);
    loopConditionProperty.setEditor(loopConditionEditor);
    
    IntrospectionExpressionPropertyEditor feedbackExpressionEditor =
        new IntrospectionExpressionPropertyEditor();
      feedbackExpressionEditor.setExpression(feedbackExpressionProperty);
      feedbackExpressionProperty.setEditor(feedbackExpressionEditor);

    categoryLoops.addProperty(maxLoopLimitProperty);
    categoryLoops.addProperty(loopConditionProperty);
    categoryLoops.addProperty(loopConditionPositionProperty);
    categoryLoops.addProperty(feedbackExpressionProperty);
    categoryLoops.addProperty(loopCounterName);
    categoryLoops.addProperty(exitPortName);
    categoryLoops.addProperty(loopCounterAssignment);
    
    propertyPanel = new CategoryTable();
    propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
    propertyPanel.addCategory(category);
    propertyPanel.addCategory(categoryAdvanced);
    propertyPanel.addCategory(categoryLoops);
    // The table first expands every category, then collapses the loop category by its label.
    // enableLoopProperties expands it again when a conditional loop is selected.
    propertyPanel.collapseCategory(CATEGORY_LOOP);
    
    UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1,
        GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

    addActionToToolbar(getParameterChooserAction());
    addActionToToolbar(editDocumentAction);
    addActionToToolbar(preferencesAction);
	}

	/**
	 * Places the explorer's tabbed preview in the center panel and adds a connectors tab next to
	 * the explorer's own tabs. The loop diagram tab is added later by enableLoopProperties.
	 */
	protected void initJPanelCenter() {

    getCenter().setPreferredSize(new Dimension(300, 500));
    
    final JPanel previewMainPane = new JPanel( new GridBagLayout() );
    previewMainPane.setPreferredSize(new Dimension(400, 300));
    
    final JideTabbedPane tabPane = processExplorer.getPreviewPanel();
    
    setFocusable(true);
    
    // The explorer receives the mouse events of this whole editor.
    addMouseListener(processExplorer);

		UIComponent.constrain(previewMainPane, tabPane, 0, 0, 1, 1, 1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.CENTER, 4);

		final JPanel connectorsPanel = new JPanel(new GridBagLayout());
		connectorsPanel.setOpaque(false);

		UIComponent.constrain(connectorsPanel, 
				createConnectorsPanel(),
				0, 0, 1, 1, 1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.NORTH, 1);
		
		// The border is drawn on the left, bottom and right sides only, in the look-and-feel
		// shadow color.
		connectorsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, 
				LookAndFeelUtils.CONTROL_SHADOW_COLOR));

		// The connectors panel becomes a tab of the explorer's preview pane, under the CONNECTORS
		// label.
		processExplorer.getPreviewPanel().add(CONNECTORS, connectorsPanel);

		getCenter().add(previewMainPane);
	}

	/**
	 * Edit Document starts disabled. refreshActions enables it once the document property names a
	 * readable file.
	 */
	private void initActions() {
    editDocumentAction = new EditDocumentAction();
    editDocumentAction.setEnabled(false);
    preferencesAction =
      new PreferencesAction(this, PREFERENCES_BUTTON_LABEL, "Subprocess",
        PREFERENCES_BUTTON_ICON);
  }

  /**
   * Called from loadData, on every document change and after introspection. It gives the explorer
   * the document, or null when the document is missing, a directory or unreadable. It then refills
   * the counter choices from the explorer's input ports and sets whether Edit Document is enabled.
   */
  protected void refreshActions() {

    super.refreshActions();

    if (processExplorer != null) {
      processExplorer.setProjectFile(isPrcFileValid());
      // The array is sized to the map so toArray fills it in place. The names come in the
      // HashMap's iteration order.
      String[] inputNodes = new String[processExplorer.getInputIntrospectionNodes().size()];
      inputNodes = processExplorer.getInputIntrospectionNodes().keySet().toArray(inputNodes);
      loopCounterAssignment.setOptions(inputNodes);
    }
    editDocumentAction.setEnabled(isEditDocButtonEnabled());
  }

  /**
   * Returns the document only if it exists, is not a directory and can be read; otherwise returns
   * null.
   */
  private File isPrcFileValid() {

    File file = documentProperty.getValue();

    if (file != null && file.exists() && !file.isDirectory()
      && file.canRead()) {
      return file;
    }

    return null;
  }

  /**
   * Makes the same checks as isPrcFileValid but returns a boolean. Through isIntrospectionEnabled
   * it also controls the parameter chooser button.
   */
  private boolean isEditDocButtonEnabled() {

    File file = documentProperty.getValue();

    return (file != null && file.exists() && !file.isDirectory()
      && file.canRead());
  }

	public String getTitle() {
		return TITLE;
	}

	/**
	 * Failures of attachment validation are logged as warnings and do not interrupt the editor.
	 */
	public void refreshAfterIntrospection() {
		refreshActions();
		try {
			getNode().initAttachmentValidation();
		} catch (Exception e) {
			Logger.getLogger(SubprocessGNodeEditor.class.getName()).log(
					Level.WARNING, e.getMessage(), e);
		}
	}

	public boolean isParameterChooserButtonEnabled() {
		return isIntrospectionEnabled();
	}

  private boolean isIntrospectionEnabled() {

    return isEditDocButtonEnabled();
  }

	/**
	 * Created on the first call and reused after that, so each editor holds a single decorator.
	 */
	public ParameterChooserDecorator getDecorator() {

		if (parChoDecorator == null) {
			parChoDecorator = new SubprocessParameterChooserDecorator();
		}

		return parChoDecorator;
	}

	/**
	 * Properties are filled from the node before refreshActions, so the explorer sees the loaded
	 * document. The counter selection is set last, after refreshActions has replaced the options
	 * with the explorer's input port names.
	 */
	@Override
	protected void loadData() {
		super.loadData();
		nameProperty.setValue(getNode().getName());
		// The node keeps the document as a URI. It is converted to the file value here, and
		// saveData writes it back with getURI.
		documentProperty.setValueFromURI(getNode().getDocumentFile());
		descriptionProperty.setValue(getNode().getDescription());
		timeoutProperty.setValue(getNode().getTimeout());
		selectTypeLoopProperty.setValue(getNode().getTypeLoop());
		maxLoopLimitProperty.setValue(getNode().getMaxLoopLimit());
		loopConditionProperty.setValue(getNode().getLoopConditionExpression());
		feedbackExpressionProperty.setValue(getNode().getFeedbackExpression());
		processExplorer.setProjectFile(documentProperty.getValue());

		// The loop properties follow the loaded loop type; only a conditional loop enables them.
		maxLoopLimitProperty.setEnabled(isConditionalLoopSelected());
		loopCounterAssignment.setEnabled(isConditionalLoopSelected());
		loopConditionProperty.setEnabled(isConditionalLoopSelected());
		feedbackExpressionProperty.setEnabled(isConditionalLoopSelected());
		enableLoopProperties(isConditionalLoopSelected());
		loopCounterName.setValue(getNode().getLoopCounterName());
		exitPortName.setValue(getNode().getUserDefinedExitPort());

		loopConditionPositionProperty.setValue(getNode()
				.getLoopConditionPosition());

		refreshActions();

		loopCounterAssignment.setValue(getNode().getCounterAssignedNodes());
	}

	/**
	 * Commits any cell still being edited. It then stores the loop type and the document before
	 * running introspection, so the introspector works on the new document, and stores the
	 * remaining values afterwards. A veto from super.saveData ends the save before any field is
	 * written.
	 */
	@Override
	protected void saveData() throws WorkflowModelVetoException,
			IllegalArgumentException {

		super.saveData();

    propertyPanel.stopEditing();
              
		getNode().setTypeLoop( (Integer) selectTypeLoopProperty.getValueAsObject() );
		getNode().setDocumentFile(documentProperty.getURI());

		// Introspection errors are logged as warnings and the save continues.
		refreshIntrospectionIfNeeded();

		getNode().setName(nameProperty.getValue());

		getNode().setDescription(descriptionProperty.getValue());
		getNode().setTimeout(timeoutProperty.getValue());
		// Loops are switched on for both the conditional and the foreach type, and off only for a
		// single run.
		getNode().setUseLoops( isConditionalLoopSelected() || isForEachLoopSelected() );
		getNode().setMaxLoopsLimit(maxLoopLimitProperty.getValue());
		getNode().setLoopConditionExpression(loopConditionProperty.getValue());
		getNode().setFeedbackExpression(feedbackExpressionProperty.getValue());
		getNode().setLoopConditionPosition(
      (Integer) loopConditionPositionProperty.getValueAsObject());
		getNode().setLoopCounterName(loopCounterName.getValue());
		getNode().setUserDefinedExitPort(exitPortName.getValue());
		getNode().setCounterAssignedNodes(loopCounterAssignment.getValue());
	}

	/**
	 * Casts the node manager's introspector to SubprocessIntrospector. A failed cast or a failed
	 * refresh is caught and logged as a warning like any other exception.
	 */
	private void refreshIntrospectionIfNeeded() {
		try {
			((SubprocessIntrospector) getNode().getNodeManager().getIntrospector(
					getNode())).refreshIntrospection(Logger
					.getLogger(SubprocessGNodeEditor.class.getName()));
		} catch (Exception e) {
			Logger.getLogger(SubprocessGNodeEditor.class.getName()).log(
					Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * Receives only document-property events, so each new file choice refreshes the explorer and
	 * the actions.
	 */
	public void propertyChange(PropertyChangeEvent evt) {

		refreshActions();
	}

  /**
   * With true, it shows the diagram for the current condition position, expands the loop category
   * and adds the diagram tab. With false, it collapses the category and removes the tab. The loop
   * counter name and the exit port name stay enabled in both cases.
   */
  private void enableLoopProperties(boolean value) {

		if (value) {
			diagramPanel.setDiagram((Integer)
				loopConditionPositionProperty.getValueAsObject());
			propertyPanel.expandCategory(CATEGORY_LOOP);
			processExplorer.getPreviewPanel().add(LOOP_DIAGRAM, diagramPanel);
		} else {
			propertyPanel.collapseCategory(CATEGORY_LOOP);
			processExplorer.getPreviewPanel().remove(diagramPanel);
		}

    maxLoopLimitProperty.setEnabled(value);
    loopCounterAssignment.setEnabled(value);
    loopConditionProperty.setEnabled(value);
    feedbackExpressionProperty.setEnabled(value);
    loopConditionPositionProperty.setEnabled(value);
  }

  /**
   * Opens the selected process document in the modeler; it is enabled only while that document is
   * readable.
   */
  private class EditDocumentAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public EditDocumentAction() {
      super(SUBPROCESS_EDIT_BUTTON_LABEL, EDIT_PROCESS_ICON);
		}

    /**
     * Passes null when no document is chosen, the process working directory from user.dir, and the
     * value of the it.velrotix.main.window.rmiserver.url system property, which is null if that
     * property is unset.
     */
    public void actionPerformed(ActionEvent e) {
      
      File projectPath = null;
      
      if (null != documentProperty.getValue()) {
        projectPath = documentProperty.getValue();
      }
      Modeler.bootstrap(
        projectPath, new File(System.getProperty("user.dir")), System
        .getProperty("it.velrotix.main.window.rmiserver.url"));
    }
  }

	/**
	 * Expression editor whose calculator lists the subprocess's ports and loop variables.
	 * setExpression must be called before showEditor, which reads that property and writes it
	 * back.
	 */
	class IntrospectionExpressionPropertyEditor extends
			CalculatorExpressionPropertyEditor {
		
		private static final long serialVersionUID = 1L;
		private ExpressionPropertyImpl expression;

		public void setExpression(ExpressionPropertyImpl expressionProperty) {
			expression = expressionProperty;
		}

		/**
		 * Builds the variable tree. It has an input group with each input port and its value, an
		 * output group with the outputs whose map value is PortAttributes, and a process group
		 * with the loop counter and the exit port, which holds the exit nodes. The input and
		 * output groups are added only when their maps are non-empty, while the process group is
		 * always added. For example, with empty input and output maps the root holds only the
		 * process group and its two entries.
		 */
		private DefaultTreeModel getTreeModel() {

      final DefaultMutableTreeNode top =
        new DefaultMutableTreeNode(new VariablePort(
          VARIABLES_GROUP_LABEL, VariablePort.PortType.INPUT, null,
          Double.class));
			final DefaultTreeModel tree = new DefaultTreeModel(top);

      final DefaultMutableTreeNode inputVars =
        new DefaultMutableTreeNode(new VariablePort(
          INPUT_DATA,
          VariablePort.PortType.INPUT, INPUT_GROUP_ICON, Double.class));
      
      final DefaultMutableTreeNode outputVars =
        new DefaultMutableTreeNode(new VariablePort(
          OUTPUT_DATA,
          VariablePort.PortType.OUTPUT, OUTPUT_GROUP_ICON, Double.class));
      
      final DefaultMutableTreeNode processVars =
        new DefaultMutableTreeNode(new VariablePort(
          PROCESS_VARIABLES,
          VariablePort.PortType.PROCESS, PROCESS_GROUP_ICON, Double.class));

      final HashMap<String, Object> inputPortList =
        processExplorer.getInputIntrospectionNodes();
      
      for (final String inputPort : inputPortList.keySet()) {
        final PortAttributes portAttributes =
          (PortAttributes) inputPortList.get(inputPort);
        
        final DefaultMutableTreeNode entry =
          new DefaultMutableTreeNode(new VariablePort(inputPort,
            VariablePort.PortType.INPUT, portAttributes.getIcon(),
            portAttributes.getValue(), Double.class));
        
        inputVars.add(entry);
      }

      if (!inputPortList.isEmpty()) top.add(inputVars);

      final HashMap<String, Object> outputPortList =
        processExplorer.getOutputIntrospectionNodes();
      
      for (final String outputPort : outputPortList.keySet()) {
        
        // Output values that are not PortAttributes are skipped, so the output group can hold
        // fewer entries than the map.
        if (outputPortList.get(outputPort) instanceof PortAttributes) {
          final PortAttributes portAttributes =
            (PortAttributes) outputPortList.get(outputPort);
          
          final DefaultMutableTreeNode entry =
            new DefaultMutableTreeNode(new VariablePort(outputPort,
              VariablePort.PortType.OUTPUT, portAttributes.getIcon(), 
              Double.class));
          
          outputVars.add(entry);
        }
      }

      if (!outputPortList.isEmpty()) top.add(outputVars);

      // The counter and exit port names are read from the node, not from the properties, which is
      // why showEditor saves into the node first.
      DefaultMutableTreeNode entry =
        new DefaultMutableTreeNode(new VariablePort(
          getNode().getLoopCounterName(), VariablePort.PortType.PROCESS, 
          COUNTER_ICON, Double.class));
      
      processVars.add(entry);
      
      entry =
        new DefaultMutableTreeNode(new VariablePort(
          getNode().getUserDefinedExitPort(), VariablePort.PortType.PROCESS, 
          EXIT_NODES_ICON, Double.class));
      
      processVars.add(entry);

      // exit nodes are listed under the exit port entry
      final HashMap<String, Object> processPortList =
        processExplorer.getExitNodes();
      
      for (final String exitPort : processPortList.keySet()) {
        final PortAttributes portAttributes =
          (PortAttributes) processPortList.get(exitPort);
        
        final DefaultMutableTreeNode node =
          new DefaultMutableTreeNode(new VariablePort(exitPort,
            VariablePort.PortType.EXIT, portAttributes.getIcon(),
            Double.class));
        
        entry.add(node);
      }

      top.add(processVars);

			return tree;
		}

		/**
		 * Saves the editor into the node first, so the tree shows the current counter and exit
		 * port names. Any exception, including a veto from that save, is logged as severe, and no
		 * expression is stored.
		 */
		public void showEditor() {
			try {
				SubprocessGNodeEditor.this.saveData();				
				final CalculatorExpressionEditor scriptPad =
					new CalculatorExpressionEditor(getTreeModel());

				final String newValue = expression.getValue();
				scriptPad.setExpression(newValue);
				final int result =	scriptPad.showScriptPad(SubprocessGNodeEditor.this.getParent(), 
					CalculatorExpressionEditor.TITLE, this.getClass().getName());

				// A result of 1 counts as acceptance: the expression is stored in the property and
				// the cell, and editing stops. Any other result leaves both unchanged.
				if (1 == result) {
					expression.setValue(scriptPad.getExpression());
					setCellEditorValue(scriptPad.getExpression());
					fireEditingStopped();
				}
				
			} catch (Exception ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, 
					SETTING_IF_EXPRESSION_ERROR, ex);
			}

		}
	}	
	
	/**
	 * Compares the selected key, cast to Integer from getValueAsObject, with the conditional-loop
	 * key.
	 */
	public boolean isConditionalLoopSelected () {		
		return (SubprocessNode.CONDITIONAL_LOOP_KEY == (Integer) selectTypeLoopProperty.getValueAsObject());
	}

	private boolean isForEachLoopSelected () {		
		return (SubprocessNode.FOREACH_LOOP_KEY == (Integer) selectTypeLoopProperty.getValueAsObject());
	}

  /**
   * Builds the chooser with this editor's single decorator, its node and the workflow editor.
   */
  protected DefaultParameterChooser createParameterChooser() {
    return new SubprocessParameterChooser(
      getDecorator(), getNode(), getWorkflowEditor());
  }
}
