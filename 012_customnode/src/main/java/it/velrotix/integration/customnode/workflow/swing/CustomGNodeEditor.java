/*
 * Provides the editing panel for a custom integration node. It builds a property table from the
 * node's settings and custom parameters, moves values between node and table, and offers toolbar
 * actions to run an external edit script, change preferences and open documentation. initJHead
 * creates every property and action, loadData fills them from the node and saveData writes them
 * back, so the head must be built before either runs. The model file property exists only when the
 * node requires a model, and each use of it is guarded by that check.
 */
package it.velrotix.integration.customnode.workflow.swing;

import it.velrotix.grid.GridTool;
import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.workflow.CustomNode;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.processbuilder.DefaultProcessBuilderFactory;
import it.velrotix.integration.utils.processbuilder.IProcessBuilder;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.SystemExternalEditors;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Node editor for a custom integration node.
 * 
 */
public class CustomGNodeEditor extends IntegrationNodeEditor<CustomNode> implements
    PropertyChangeListener {

  private static final String HELP_PAGE = CustomNodeManager
      .getString("customnode.help");

  private static final String CATEGORY = CustomNodeManager
      .getString("customnode.label.props");

  private static final String CATEGORY_ADVANCED = CustomNodeManager
      .getString("customnode.label.advanced.props");

  public static final String MODEL_FILE_LABEL = CustomNodeManager
      .getString("customnode.label.model.file");

  public static final String ADDITIONAL_PROPERTIES_LABEL = CustomNodeManager
      .getString("customnode.label.additional.props");

  public static final String ADDITIONAL_MODEL_FILE_LABEL = CustomNodeManager
      .getString("customnode.label.additional.model.file");

  private static final String TIMEOUT_LABEL = CustomNodeManager
      .getString("customnode.label.timeout");

  private static final String PREFERENCES_LABEL = CustomNodeManager
      .getString("customnode.label.preferences");

  private static final String EDIT_MODEL_LABEL = CustomNodeManager
      .getString("customnode.label.model.edit");

  private static final String OPEN_DOCUMENTATION_LABEL = CustomNodeManager
      .getString("customnode.label.open.documentation");

  private static final String START_ERROR_LABEL = CustomNodeManager
      .getString("customnode.error.start");

  private static final String NO_PERMISSION_SCRIPT_ERROR = CustomNodeManager
      .getString("customnode.error.script.permission");

  private StringPropertyImpl descriptionProperty;

  private NodeFileProperty modelFileProperty;

  private IntPropertyImpl timeoutProperty;

  /**
   * Initial grid toggle; initJHead replaces it with one seeded from the node's grid setting.
   */
  private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid",
      USE_GRID_LABEL);

  private CategoryTable propertyPanel;

  private EditModelAction editModelAction;

  private PreferencesAction preferencesAction;

  private CategoryCustomParameterUI customParameterUI;

  private OpenDocumentationAction documentationAction;

  /**
   * Creates a default node editor instance.
   */
  public CustomGNodeEditor() {
    super(HELP_PAGE);

  }

  /**
   * CATEGORY is a format string, filled here with the descriptor name and for the base category
   * with the node description.
   */
  public String getTitle() {
    return String.format(CATEGORY, getNode().getDescriptorName());
  }

  /**
   * Creates the actions before the toolbar is filled, because initJHead adds them and
   * refreshActions enables the edit action.
   */
  protected void initActions() {
    editModelAction = new EditModelAction();
    preferencesAction = new PreferencesAction(this, String.format(PREFERENCES_LABEL,
        getNode().getDescription()), getNode().getDescriptorName(), getNode()
        .getPrefsIcon());
    documentationAction = new OpenDocumentationAction();
  }

  @Override
  protected void initJHead() {
    super.initJHead();

    initActions();

    // Base category

    Category category = new Category(String.format(CATEGORY, getNode()
        .getDescription()));

    descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
    descriptionProperty.setEditor(new TextPropertyEditor());
    descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
    category.addProperty(descriptionProperty);

    if (getNode().isModelRequired()) {
      modelFileProperty = new NodeFileProperty(this, "modelfile", MODEL_FILE_LABEL,
          true);
      // Listening on the model file lets refreshActions enable or disable the edit action as soon
      // as a file is picked.
      modelFileProperty.addPropertyChangeListener(this);
      category.addProperty(modelFileProperty);
    }

    // Additional parameters

    Category customParameterCategory = new Category(String.format(
        ADDITIONAL_PROPERTIES_LABEL, getNode().getDescription()));
    customParameterUI = new CategoryCustomParameterUI(customParameterCategory);
    // Set before buildView, so file parameters drawn in the loop receive this editor as their
    // handler.
    customParameterUI.setHandler(this);
    for (CustomParameter customParameter : getNode().getCustomParameters()) {
      // Each parameter adds its own property through the draw method for its type.
      customParameter.buildView(customParameterUI);
    }

    useGridProperty = new BooleanPropertyImpl("usegrid", getNode().isGridEnabled(),
        USE_GRID_LABEL);

    // Advanced options

    Category advancedCategory = new Category(String.format(CATEGORY_ADVANCED, getNode()
        .getDescription()));

    // The timeout accepts any non-negative int.
    timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
    advancedCategory.addProperty(timeoutProperty);

    // The grid toggle is shown only for grid-capable nodes, but its value is still loaded and
    // saved.
    if (getNode().isGridEnabled()) {
      advancedCategory.addProperty(useGridProperty);
    }

    propertyPanel = new CategoryTable();
    propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
    propertyPanel.addCategory(category);
    // Leaves the additional category out of the table when no parameter drew anything.
    if (!customParameterUI.isEmpty()) {
      propertyPanel.addCategory(customParameterUI.getCategory());
    }
    propertyPanel.addCategory(advancedCategory);
    UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

    // Edit, preferences and parameter-chooser actions appear only on a supported OS, and
    // documentation only when the node names a file.
    if (getNode().isValidOS()) {
      addActionToToolbar(editModelAction);
      addActionToToolbar(preferencesAction);
      addActionToToolbar(getParameterChooserAction());
    }
    if (getNode().getDocumentationFile() != null) {
      addActionToToolbar(documentationAction);
    }
  }

  public void propertyChange(PropertyChangeEvent evt) {
    refreshActions();
  }

  protected void refreshActions() {
    super.refreshActions();
    editModelAction.setEnabled(isEditButtonEnabled());
  }

  /**
   * Disabled when the node would run on a running grid that lacks this integration, or when it
   * would run locally on an unsupported OS. Otherwise a node without a model is always allowed,
   * and a model-based node needs a readable regular model file.
   */
  public boolean isParameterChooserButtonEnabled() {
    if (getNode().isGridEnabled() && GridTool.getInstance().isGridEnabled()
        && GridTool.getInstance().isGridRunning() && useGridProperty.getValue()
        && !GridTool.getInstance().isIntegrationEnabled(getNode().getNodeManager())) {
      return false;
    }
    if (!getNode().useGridSystem(useGridProperty.getValue()) && !getNode().isValidOS()) {
      return false;
    }
    if (!getNode().isModelRequired()) {
      return true;
    }
    File modelFile = modelFileProperty.getValue();

    return modelFile != null && modelFile.exists() && !modelFile.isDirectory()
        && modelFile.canRead();
  }

  /**
   * Needs a supported OS and an existing edit script. Model-based nodes also need the same
   * readable-file test the chooser uses.
   */
  private boolean isEditButtonEnabled() {
    if (!getNode().isValidOS() || getNode().getEditScriptFile() == null
        || !getNode().getEditScriptFile().exists()) {
      return false;
    }
    if (!getNode().isModelRequired()) {
      return true;
    }
    File modelFile = modelFileProperty.getValue();
    return modelFile != null && modelFile.exists() && !modelFile.isDirectory()
        && modelFile.canRead();
  }

  @Override
  protected void loadData() {
    super.loadData();
    CustomNode node = getNode();

    descriptionProperty.setValue(node.getDescription());
    timeoutProperty.setValue(node.getTimeout());
    useGridProperty.setValue(node.useGrid());

    if (node.isModelRequired()) {
      modelFileProperty.setValueFromURI(node.getModelFile());
    }

    customParameterUI.loadCustomParameters(getNode().getCustomParameters());

    // Runs last so the buttons reflect the model file just loaded.
    refreshActions();
  }

  @Override
  protected void saveData() throws WorkflowModelVetoException {
    super.saveData();
    CustomNode node = getNode();

    // Commits any cell still being edited, so the values read below are the new ones and not the
    // old ones.
    propertyPanel.stopEditing();
    node.setDescription(descriptionProperty.getValue());
    node.setTimeout(timeoutProperty.getValue());
    node.setUseGrid(useGridProperty.getValue());
    if (node.isModelRequired()) {
      node.setModelFile(modelFileProperty.getURI());
    }

    // Writes values back into the node's parameter objects, which the edit script's environment
    // later reads.
    customParameterUI.saveCustomParameters(getNode().getCustomParameters());

  }

  /**
   * Saves the editor, then launches the node's edit script in a temporary directory, passing
   * model, session and custom parameter values as environment variables.
   */
  private class EditModelAction extends AbstractAction {

    public EditModelAction() {
      super(String.format(EDIT_MODEL_LABEL, getNode().getDescription()), getNode()
          .getEditIcon());
    }

    public void actionPerformed(ActionEvent evt) {
      try {
        // Saving first puts the current field values into the node, since the environment is built
        // from node data. Any veto or launch failure is shown in an error dialog.
        saveData();
        editModel();
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(
            SwingUtils.actionEventInvoker(evt),
            ex.toString(),
            START_ERROR_LABEL,
            JOptionPane.ERROR_MESSAGE);
      }
    }

    private void editModel() throws Exception {
      IProcessBuilder pb = new DefaultProcessBuilderFactory().newProcessBuilder();
      setEditArgs(pb);
      setEditEnv(pb);
      pb.startExt(null, null);
    }

    private void setEditArgs(IProcessBuilder pb) throws Exception {
      File editScriptFile = getNode().getEditScriptFile();
      // Tries once to set the execute permission and fails with a permission message if the script
      // still cannot run.
      if (!editScriptFile.canExecute()) {
        editScriptFile.setExecutable(true);
        if (!editScriptFile.canExecute()) {
          throw new Exception(NO_PERMISSION_SCRIPT_ERROR);
        }
      }
      // The working directory is a temp directory created under the node's temp dir.
      File tempDir = IOUtils.createTempDir(getNode().getTempDir(), "edit", true);
      pb.directory(tempDir);
      pb.command().add(editScriptFile.getAbsolutePath());
    }

    private void setEditEnv(IProcessBuilder pb) throws Exception {
      // Set environment variables for the edit script.
      if (getNode().isModelRequired()) {
        // Read from the property rather than the node, though saveData has just made the two
        // agree.
        File modelFile = modelFileProperty.getValue();
        pb.environment().put("MODEL_FILE_PATH",
            modelFile.getAbsolutePath());
        pb.environment().put("DRIVER_FILE_PATH",
            getNode().getEditScriptFile().getCanonicalPath());
      }

      // Repeats the working directory chosen in setEditArgs, so that call must come first.
      pb.environment().put("MF_APPL_PWD", pb.directory().getAbsolutePath());
      pb.environment().put("MF_VELROTIX_USER", System.getProperty("user.name"));
      pb.environment().put("MF_PROJECT_NAME", System.getProperty("frontier.prj"));
      pb.environment().put("MF_JAVA_HOME", System.getProperty("java.home"));

      // Each custom parameter becomes a variable named after it, holding its string form.
      for (CustomParameter customParameter : getNode().getCustomParameters()) {
        pb.environment().put(customParameter.getName(), customParameter.getStringValue());
      }

      // Set environment variables with support files path
      OSUtils.OSFamily osType = OSUtils.getCurrentOS();
      LinkedList<File> supportFiles = getNode().getSupportFiles(osType);
      // SUPPORT_FILE_DIR names only the first support file's folder. With files a and b in
      // different folders, it holds a's folder, while SUPPORT_FILE_0 and SUPPORT_FILE_1 hold the
      // absolute paths of a and b in list order.
      if (supportFiles.size() > 0) {
        pb.environment().put("SUPPORT_FILE_DIR",
            supportFiles.get(0).getParentFile().getCanonicalPath());
      }
      for (int i = 0; i < supportFiles.size(); i++) {
        pb.environment().put("SUPPORT_FILE_" + i,
            supportFiles.get(i).getAbsolutePath());
      }

    }
  }

  public void refreshAfterIntrospection() {
    refreshActions();
  }

  /**
   * Each call returns a new decorator bound to this node type's port class and resources.
   */
  public ParameterChooserDecorator getDecorator() {
    return new CustomParameterChooser();
  }

  private class OpenDocumentationAction extends AbstractAction {

    private OpenDocumentationAction() {
      super(String.format(OPEN_DOCUMENTATION_LABEL, getNode().getDescription()), getNode()
          .getDocumentationIcon());
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // Failures are only logged, not shown to the user.
        SystemExternalEditors.openFile(getNode().getDocumentationFile());
      } catch (Exception ex) {
        Logger.getLogger(getClass().getName()).log(Level.SEVERE,
            "Unable to open documentation file", ex);
      }
    }
  }
}
