/*
 * Swing editor for a SOMOBPNode. It shows name and description, plus a read-only group with the
 * chosen workspace, project and version and a queue selector. loadData copies the node into the
 * properties and into selectedProject; SelectProjectAction replaces selectedProject from a chooser
 * dialog, removes ports the new project does not declare and records the connection's application
 * id. saveData writes everything back, clearing the project when the node's application id differs
 * from the current connection's. Each refreshActions call re-reads the queue list for the selected
 * workspace from the connection.
 */
package it.velrotix.integration.somo.workflow.gui.swing;

import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.IdNameItem;
import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.rest.client.ProjectResourceClient;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowModelEvent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SOMOBPNodeEditor
        extends IntegrationNodeEditor<SOMOBPNode>
{
  /**
   * Each label is resolved through SOMOBPUtils.getString, so keys missing from this module's
   * bundle come from SomoUtils.
   */
  private static final String   NAME_LABEL                = SOMOBPUtils
                                                                  .getString("somobp.node.editor.name.label");
  private static final String   HELP_PAGE                 = SOMOBPUtils
                                                                  .getString("somobp.help");
  private static final String   CATEGORY                  = SOMOBPUtils
                                                                  .getString("somobp.node.editor.label.properties");
  private static final String   SOMO_LABEL                = SOMOBPUtils
                                                                  .getString("somobp.node.editor.label.somo");
  private static final String   PROJECT_LABEL             = SOMOBPUtils
                            .getString("somobp.node.editor.label.project");
  private static final String   VERSION_LABEL             = SOMOBPUtils
                            .getString("somobp.node.editor.label.version");

  protected static final String WORKSPACE_LABEL           = SOMOBPUtils
                                                                  .getString("somobp.node.editor.label.workspace");
  private static final String   QUEUE_LABEL               = SOMOBPUtils
                                                                  .getString("somobp.node.editor.label.queue");
  private static final String   NO_QUEUES_MSG             = SOMOBPUtils
                                                                  .getString("somobp.node.editor.label.no.queues");
  /**
   * Icon of the select-project toolbar action.
   */
  private static final Icon     REFRESH_INTROSPECTION_ICON =
                                                                   SOMOBPUtils
                                                                .getImageIcon("somobp.node.editor.wsdl.refresh.icon.24");
  private static final String   SOMO_PREFS_LABEL          = SOMOBPUtils
                                                                  .getString("somobp.node.editor.label.preferences");
  private static final String SOMO_SELECTPRJ_LABEL = SOMOBPUtils
  .getString("somobp.node.editor.label.selectprj");

  private StringPropertyImpl    nameProperty;
  private StringPropertyImpl    descriptionProperty;
  private StringPropertyImpl    workspaceProperty;
  private StringPropertyImpl    projectProperty;
  private StringPropertyImpl    versionProperty;
  /**
   * Keys are queue ids; the key -1 marks the "no queues" placeholder.
   */
  private SelectPropertyImpl<Integer, String> queueProperty;

  private CategoryTable         propertyPanel;
  /**
   * The project choice being edited. It reaches the node only in saveData, and its ids stay null
   * when no complete choice exists.
   */
  private SomoProjectBean       selectedProject;

  private SelectProjectAction   selectProjectAction;
  private PreferencesAction     preferencesAction;

  public SOMOBPNodeEditor()
  {
    super(HELP_PAGE);
  }

  public String getTitle()
  {
    return CATEGORY;
  }

  @Override
  protected void initJHead()
  {
    super.initJHead();
    // Actions must exist before the toolbar buttons are added at the end of this method, and
    // before refreshActions uses selectProjectAction.
    initActions();

    final Category category = new Category(CATEGORY);
    nameProperty = new StringPropertyImpl("name", NAME_LABEL);
    descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
    descriptionProperty.setEditor(new TextPropertyEditor());
    descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
    workspaceProperty = new StringPropertyImpl("workspace", WORKSPACE_LABEL);
    projectProperty = new StringPropertyImpl("project", PROJECT_LABEL);
    versionProperty = new StringPropertyImpl("version", VERSION_LABEL);

    // These values come from the server; they change only through the project chooser.
    workspaceProperty.setEditable(false);
    projectProperty.setEditable(false);
    versionProperty.setEditable(false);

    category.addProperty(nameProperty);
    category.addProperty(descriptionProperty);

    final Category dataServerCategory = new Category(SOMO_LABEL);
    // Starts with just the placeholder and stays disabled until refreshQueues finds queues.
    queueProperty = new SelectPropertyImpl<Integer, String>("queueID", new Integer[] { -1 }, new String[] { NO_QUEUES_MSG }, QUEUE_LABEL);
    queueProperty.setEnabled(false);
    dataServerCategory.addProperty(workspaceProperty);
    dataServerCategory.addProperty(projectProperty);
    dataServerCategory.addProperty(versionProperty);
    dataServerCategory.addProperty(queueProperty);

    propertyPanel = new CategoryTable();
    propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
    propertyPanel.addCategory(category);
    propertyPanel.addCategory(dataServerCategory);

    UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

    // Toolbar order is select project, parameter chooser, then preferences.
    addActionToToolbar(selectProjectAction);
    addActionToToolbar(getParameterChooserAction());
    addActionToToolbar(preferencesAction);
  }

  private void initActions()
  {
    selectProjectAction = new SelectProjectAction();
    preferencesAction = new PreferencesAction(this, SOMO_PREFS_LABEL, SOMOBPUtils.SOMOBP_LABEL);
  }

  /**
   * Every call re-queries the queues when connected, so the queue options follow the currently
   * selected workspace. Project selection is possible only while connected.
   */
  protected void refreshActions()
  {
    super.refreshActions();
    refreshQueues();
    selectProjectAction.setEnabled(getNode().getSomoConnectionManager().isConnected());
  }

  /**
   * Needs a complete workspace/project/version choice and a live connection to the same
   * application the node was configured with; a node with a null application id gives false here.
   */
  public boolean isParameterChooserButtonEnabled()
  {
    return selectedProject != null
        && selectedProject.getWorkspaceId() != null
        && selectedProject.getProjectId() != null
        && selectedProject.getVersionId() != null
        && getNode().getSomoConnectionManager().isConnected()
        && getNode().getSomoConnectionManager().getSomoApplicationId().equals(getNode().getSomoApplicationId());
  }

  @Override
  protected void loadData()
  {
    // A new bean is always created, but its ids are filled only when the node has all three. A
    // partial set leaves every id null, which disables the parameter chooser and skips the queue
    // lookup.
    super.loadData();
    final SOMOBPNode node = getNode();
    nameProperty.setValue(node.getName());
    descriptionProperty.setValue(node.getDescription());
    final Long wsId = node.getWorkspaceId();
    final Long prjId = node.getProjectId();
    final Long verId = node.getProjectVersionId();
    final String wsName = node.getWorkspaceName();
    final String prjName = node.getProjectName();
    final String verName = node.getProjectVersionName();
    workspaceProperty.setValue(wsName);
    projectProperty.setValue(prjName);
    versionProperty.setValue(verName);

    selectedProject = new SomoProjectBean();
    if (wsId != null && prjId != null && verId != null)
    {
      selectedProject.setWorkspaceId(wsId);
      selectedProject.setProjectId(prjId);
      selectedProject.setVersionId(verId);
      selectedProject.setWorkspaceName(wsName);
      selectedProject.setProjectName(prjName);
      selectedProject.setVersionName(verName);
    }
    // Queue options are loaded first, so the node's stored queue key can match an option when it
    // is selected.
    refreshActions();
    queueProperty.setSelectedKey(node.getQueueId());
  }

  private void refreshQueues()
  {
    // Without a connection or a workspace, the placeholder branch at the end is taken.
    if (getNode().getSomoConnectionManager().isConnected() && selectedProject != null && selectedProject.getWorkspaceId() != null)
    {
      final List<IdNameItem> queues = getNode().getSomoConnectionManager().getSomoModelInterface().getQueues(selectedProject.getWorkspaceId());
      if (queues != null && !queues.isEmpty())
      {
        Integer[] keys = new Integer[queues.size()];
        String[] options = new String[queues.size()];
        for (int i = 0; i < queues.size(); i++)
        {
          // The id is cast to int to fit the Integer keys of queueProperty.
          keys[i] = ((int) queues.get(i).getId());
          options[i] = queues.get(i).getName();
        }
        queueProperty.setOptions(keys, options);
        queueProperty.setEnabled(true);

        // Replacing the options can lose the selection, so the node's saved queue is reselected.
        if (getNode().getQueueId() != null)
        {
          queueProperty.setSelectedKey(getNode().getQueueId());
        }
        // Returning here keeps the real options; the placeholder lines below run only when no
        // queues were found.
        return;
      }
    }
    // No connection or no queues available: show the placeholder option
    queueProperty.setOptions(new Integer[] { -1 }, new String[] { NO_QUEUES_MSG });
    queueProperty.setEnabled(false);
  }

  @Override
  protected void saveData()
      throws WorkflowModelVetoException
  {
    // stopEditing ends any active cell edit before the property values are read.
    super.saveData();
    final SOMOBPNode node = getNode();
    propertyPanel.stopEditing();
    node.setName(nameProperty.getValue());
    node.setDescription(descriptionProperty.getValue());

    // Clears the project when the node was configured against a different application than the one
    // currently connected, or when there is no bean. For example, node id "A" with connection id
    // "B" clears all six fields; a null node id keeps the selection.
    if ((node.getSomoApplicationId() != null && !node.getSomoApplicationId().equals(node.getSomoConnectionManager().getSomoApplicationId())) || selectedProject == null)
    {
      node.setWorkspaceId(null);
      node.setProjectId(null);
      node.setProjectVersionId(null);
      node.setWorkspaceName(null);
      node.setProjectName(null);
      node.setProjectVersionName(null);
    }
    else
    {
      node.setWorkspaceId(selectedProject.workspaceId);
      node.setProjectId(selectedProject.projectId);
      node.setProjectVersionId(selectedProject.versionId);
      node.setWorkspaceName(selectedProject.workspaceName);
      node.setProjectName(selectedProject.projectName);
      node.setProjectVersionName(selectedProject.versionName);
      // Called after the ids are set, so the parameters are loaded for the newly stored project
      // version.
      node.loadParameterDTOFromSomoPrj();
    }
    // This may store -1 when only the placeholder was available.
    node.setQueueId(queueProperty.getSelectedKey());

    // Notifies the workflow model listeners that this node changed.
    getWorkflowGeometry().getWorkflowModel().fireNodeChanged(WorkflowModelEvent.getEventType(), node);
  }

  public void refreshAfterIntrospection()
  {
    if (selectedProject != null)
    {
      workspaceProperty.setValue(selectedProject.getWorkspaceName());
      projectProperty.setValue(selectedProject.getProjectName());
      versionProperty.setValue(selectedProject.getVersionName());
    }
    else
    {
      workspaceProperty.setValue(null);
      projectProperty.setValue(null);
      versionProperty.setValue(null);
    }
    // refreshActions also reloads the queues for the newly chosen workspace.
    refreshActions();
  }

  public ParameterChooserDecorator getDecorator()
  {
    // A new decorator is created on each call.
    return new SomoBPDecorator();
  }

  protected DefaultParameterChooser createParameterChooser()
  {
    return new SomoBPParameterChooser(getDecorator(), getNode(), getWorkflowEditor());
  }

  class SelectProjectAction
      extends AbstractAction
  {
    public SelectProjectAction()
    {
      super(SOMO_SELECTPRJ_LABEL, REFRESH_INTROSPECTION_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      try
      {
        // The dialog is parented to the window that contains the workflow editor.
        final SomoProjectChooser somoProjectChooser = new SomoProjectChooser(getNode().getSomoConnectionManager(), getDecorator(), SwingUtilities.getWindowAncestor(SOMOBPNodeEditor.this.getWorkflowEditor()), "Project chooser");
        final int result = somoProjectChooser.showDialog(getNode(), selectedProject);
        if (result == JOptionPane.OK_OPTION)
        {
          // checkPorts reads the version id of selectedProject, so it must run after this
          // assignment. The application id is recorded next, so that
          // isParameterChooserButtonEnabled and saveData accept the new project.
          selectedProject = somoProjectChooser.getSelectedProject();
          checkPorts();
          setSomoApplicationIdFromSomoCurrentConnection();
          refreshAfterIntrospection();
        }
      }
      catch (Exception ex)
      {
        // Any failure is only logged; the steps after the failing one are skipped.
        Logger.getLogger(SelectProjectAction.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
      }
    }

    private void setSomoApplicationIdFromSomoCurrentConnection()
    {
      getNode().setSomoApplicationId(getNode().getSomoConnectionManager().getSomoApplicationId());
    }

    /**
     * Iterate over all the input/output ports of the node. If the relative
     * input/output is not present on the selected project it will be removed.
     */
    private void checkPorts()
    {
      try
      {
        final List<IOParameterDTO> parameterDTOFromSomoPrj = getParameterDTOFromSomoPrj();
        // Connector 1 holds the input ports and connector 3 the output ports; each is checked
        // against the parameter direction it needs. If fetching the parameters fails, no port is
        // removed.
        removeIncompatiblePorts(parameterDTOFromSomoPrj, 1, true);
        removeIncompatiblePorts(parameterDTOFromSomoPrj, 3, false);
      }
      catch (Exception e)
      {
        Logger.getLogger(SelectProjectAction.class.getName()).log(Level.WARNING, e.getMessage(), e);
      }

    }

    private void removeIncompatiblePorts(final List<IOParameterDTO> parameterDTOFromSomoPrj, int connector, boolean isInput)
    {
      // Ports that are not IntegrationPort instances are always kept.
      final Collection<Port> ports = getNode().getPorts(connector);
      for (final Port port : ports)
      {
        if (port instanceof IntegrationPort)
        {
          final IntegrationPort integrationPort = (IntegrationPort) port;
          if (!isValidPort(parameterDTOFromSomoPrj, isInput, integrationPort))
          {
            // The port is removed through the node that is mapped to it on this connector.
            getNode().removePort(connector, getNode().getPortMappedNode(connector, port));
          }
        }
      }
    }

    /**
     * Returns true if the first parameter declared on the DTO with the name of
     * the given port also has the same direction and type.
     */
    private boolean isValidPort(final List<IOParameterDTO> parameterDTOFromSomoPrj, boolean isInput, final IntegrationPort integrationPort)
    {
      // A port with no parameter of the same name stays invalid. For example, an input port "x" of
      // class "scalar" is valid against parameter x with type 1 and direction true, and invalid if
      // that parameter's direction is false.
      boolean removePort = true;
      for (final IOParameterDTO parameter : parameterDTOFromSomoPrj)
      {

        if (isSameName(integrationPort, parameter))
        {
          if (parameter.isDirection() == isInput && isSameType(integrationPort, parameter))
          {
            removePort = false;
          }
          // Only the first parameter with the port's name decides; later duplicates are ignored.
          break;
        }
      }
      return !removePort;
    }

    private boolean isSameName(final IntegrationPort integrationPort, final IOParameterDTO parameter)
    {
      return parameter.getName().equals(integrationPort.getName());
    }

    private boolean isSameType(final IntegrationPort integrationPort, final IOParameterDTO parameter)
    {
      // Type codes 1 to 5 map to scalar, vector, matrix, string and file; any other code never
      // matches, so the port is removed.
      switch (parameter.getType())
      {
        case 1:
          return "scalar".equals(integrationPort.getDataClassString());
        case 2:
          return "vector".equals(integrationPort.getDataClassString());
        case 3:
          return "matrix".equals(integrationPort.getDataClassString());
        case 4:
          return "string".equals(integrationPort.getDataClassString());
        case 5:
          return "file".equals(integrationPort.getDataClassString());
        default:
          return false;
      }
    }

    private List<IOParameterDTO> getParameterDTOFromSomoPrj()
        throws Exception
    {
      // Uses the connection's URL and token to read the IO parameters of the selected project
      // version from the REST service.
      final ProjectResourceClient projectClient = new ProjectResourceClient(getNode().getSomoConnectionManager().getConnectedUrl());
      return projectClient.getIOParameters(getNode().getSomoConnectionManager().getToken(),
          selectedProject.getVersionId());
    }
  }

  /**
   * Serializable holder of the ids and display names of a workspace, project and version choice.
   */
  public static class SomoProjectBean
      implements Serializable
  {
    private Long   workspaceId;
    private Long   projectId;
    private Long   versionId;

    private String workspaceName;
    private String projectName;
    private String versionName;

    public SomoProjectBean()
    {
      super();
    }

    public Long getWorkspaceId()
    {
      return workspaceId;
    }

    public void setWorkspaceId(Long workspaceId)
    {
      this.workspaceId = workspaceId;
    }

    public Long getProjectId()
    {
      return projectId;
    }

    public void setProjectId(Long projectId)
    {
      this.projectId = projectId;
    }

    public Long getVersionId()
    {
      return versionId;
    }

    public void setVersionId(Long versionId)
    {
      this.versionId = versionId;
    }

    public String getWorkspaceName()
    {
      return workspaceName;
    }

    public void setWorkspaceName(String workspaceName)
    {
      this.workspaceName = workspaceName;
    }

    public String getProjectName()
    {
      return projectName;
    }

    public void setProjectName(String projectName)
    {
      this.projectName = projectName;
    }

    public String getVersionName()
    {
      return versionName;
    }

    public void setVersionName(String versionName)
    {
      this.versionName = versionName;
    }
  }

}
