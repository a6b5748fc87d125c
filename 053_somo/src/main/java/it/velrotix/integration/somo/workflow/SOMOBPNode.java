/*
 * Workflow node that runs a SOMO project version. It holds the workspace, project, version, queue
 * and installation ids chosen for it, reads and writes them as node XML attributes, and tells the
 * editor which data types and files it accepts. validate checks the configuration against the
 * server reached through the connection manager, which must be set beforehand; without it the node
 * only reports that it is not connected. The project's parameters are fetched lazily into
 * ioParameters and reused by the later checks on defaults, connected ports and attachment names.
 */
package it.velrotix.integration.somo.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerConfigurableNode;
import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.OutputFileInterface;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SOMOBPNode extends ExitApplicationNode implements SomoConnectionManagerConfigurableNode
	{
	private static final Logger LOGGER = Logger.getLogger(SOMOBPNode.class.getPackage()
		.getName());

	public static final ImageIcon SOMO_BP_ICON_16 = SOMOBPUtils.getImageIcon("somobp.node.icon.16");
	public static final ImageIcon SOMO_BP_ICON_24 = SOMOBPUtils.getImageIcon("somobp.node.icon.24");
	public static final ImageIcon SOMO_BP_ICON_36 = SOMOBPUtils.getImageIcon("somobp.node.icon.36");
	public static final ImageIcon SOMO_BP_ICON_48 = SOMOBPUtils.getImageIcon("somobp.node.icon.48");

	/**
	 * Message texts are looked up by key through SOMOBPUtils. MISSING_VAR_NAME,
	 * FILES_WITHOUT_CONNECTION_ERROR and OUTPUT_FILE_ATTACHMENT_WRONG_NAME serve as String.format
	 * patterns with one name argument.
	 */
	private static final String MISSING_PARAMETERS = SOMOBPUtils.getString("somobp.node.warning.missing.param");
	private static final String NOT_CONNECTED = SOMOBPUtils.getString("somobp.node.warning.not.connected");
	private static final String DIFFERENT_SOMO_INSTALLATION = SOMOBPUtils.getString("somobp.node.error.different.installation");
	protected static final String OUTPUT_FILE_ATTACHMENT_WRONG_NAME = SOMOBPUtils.getString("somobp.node.error.output.attachment.wrong.name");
	private static final String NO_WORKSPACE_PRIVILEGES = SOMOBPUtils.getString("somobp.node.warning.no.workspace.privileges");
	public static final String MISSING_VAR_NAME = SOMOBPUtils.getString("somobp.missing.var.name");
	protected static final String FILES_WITHOUT_CONNECTION_ERROR = SOMOBPUtils.getString("somobp.node.error.files.without.connection");
	
	private static final String SOMO_BP_PREFIX = "SOMONode";
	
	/**
	 * These are the XML attribute names shared by the constructor and toXMLElement. Renaming one
	 * stops saved workflows from reading that value back.
	 */
	private static final String WORKSPACE_ID_ATTR = "dataserverworkspace";
	public static final String SOMO_APPLICATION_ID_ATTR = "somoapplicationid";
	public static final String WORKSPACE_NAME_ATTR = "workspacename";
	public static final String PROJECT_ID_ATTR = "somoprojectid";
	public static final String PROJECT_NAME_ATTR = "name.project";
	public static final String PROJECT_VERSION_ID_ATTR = "somoprojectversionid";
	public static final String PROJECT_VERSION_NAME_ATTR = "versionname";
	public static final String QUEUE_ID_ATTR = "queueid";

	/**
	 * Null means not set, and toXMLElement skips null fields.
	 */
	private Integer queueId;
	private Long workspaceId;
	
	private Long projectId;
	private Long projectVersionId;
	private Long somoApplicationId;
	private String workspaceName;
	private String projectName;
	private String projectVersionName;
	
	/**
	 * Being transient, this is null after deserialization until it is set again. validate treats
	 * null like a missing connection.
	 */
	private transient SomoConnectionManager somoConnectionManager;
	
	/**
	 * Filled by loadParameterDTOFromSomoPrj. Being transient, it comes back null after
	 * deserialization, which getIOParameters repairs.
	 */
	protected transient List<IOParameterDTO> ioParameters = new ArrayList<IOParameterDTO>();

	public SOMOBPNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y)
		{
		super(workflowGeometry, SOMO_BP_PREFIX, subsystem, x, y);
		}

	/**
	 * The workspace and installation ids are left null if reading them throws. Project and version
	 * ids default to 0, queue to null, and the names to an empty string.
	 */
	public SOMOBPNode(WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws ClassNotFoundException
		{
		super(workflowGeometry, nodeXML);
		try		{
			workspaceId = nodeXML.getLongAttribute(WORKSPACE_ID_ATTR);
				}
		catch (Exception ex)
				{
			workspaceId = null;
			}
		try		{
			somoApplicationId = nodeXML.getLongAttribute(SOMO_APPLICATION_ID_ATTR);
				}
		catch (Exception ex)
				{
			somoApplicationId = null;
			}

		projectId = nodeXML.getLongAttribute(PROJECT_ID_ATTR, 0L);
		projectVersionId = nodeXML.getLongAttribute(PROJECT_VERSION_ID_ATTR, 0L);
		queueId = nodeXML.getIntegerAttribute(QUEUE_ID_ATTR, null);
		
		projectName = nodeXML.getStringAttribute(PROJECT_NAME_ATTR, "");
		projectVersionName = nodeXML.getStringAttribute(PROJECT_VERSION_NAME_ATTR, "");
		
		workspaceName = nodeXML.getStringAttribute(WORKSPACE_NAME_ATTR, "");
		
		}

	/**
	 * Only non-null fields are written. A node whose project id was never set therefore omits the
	 * attribute and reads back with 0.
	 */
	@Override public XMLElement toXMLElement()
		{
		XMLElement nodeXML = super.toXMLElement();
		if (somoApplicationId != null)
			{
			nodeXML.setLongAttribute(SOMO_APPLICATION_ID_ATTR, somoApplicationId);
			}
		if (workspaceId != null)
			{
			nodeXML.setLongAttribute(WORKSPACE_ID_ATTR, workspaceId); 
			}
		if (projectId != null)
			{
			nodeXML.setLongAttribute(PROJECT_ID_ATTR, projectId); 
			}
		if (projectVersionId != null)
			{
			nodeXML.setLongAttribute(PROJECT_VERSION_ID_ATTR, projectVersionId);
			}
		if (queueId != null)
			{
			nodeXML.setIntAttribute(QUEUE_ID_ATTR, queueId); 
			}
		if (workspaceName != null)
			{
			nodeXML.setStringAttribute(WORKSPACE_NAME_ATTR, workspaceName); 
			}
		if (projectName != null)
			{
			nodeXML.setStringAttribute(PROJECT_NAME_ATTR, projectName); 
			}
		if (projectVersionName != null)
			{
			nodeXML.setStringAttribute(PROJECT_VERSION_NAME_ATTR, projectVersionName); 
			}
		
		return nodeXML;
		}

	@Override public boolean acceptInputData(Class<?> dataType)
		{
		return acceptData(dataType);
		}

	@Override public boolean acceptOutputData(Class<?> dataType)
		{
		return acceptData(dataType);
		}

	public boolean acceptData(Class<?> dataType)
		{
		// The match is on the exact class, so subclasses and other array shapes such as int[] or
		// Double[][][] are refused.
		return (dataType == Double.class || dataType == String.class
			|| dataType == Double[].class || dataType == double[].class
			|| dataType == Double[][].class || dataType == double[][].class
			|| dataType == String.class || dataType == File.class || dataType == FrontierDesignDB.class);
		}

	@Override public boolean acceptInputFile(FileNode fileNode)
		{
		return true;
		}

	@Override public boolean acceptOutputFile(FileNode fileNode)
		{
		return true;
		}

	@Override
	protected Connector createMainOutputConnector()
		{
		return new Connector(this, false, 2, 1,
				Integer.MAX_VALUE, PROCESS_OUTPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
		}

	@Override public ImageIcon getIcon(int size)
		{
		ImageIcon icon;
		switch (size)
			{
			case 16:
				icon = SOMO_BP_ICON_16;
				break;
			case 24:
				icon = SOMO_BP_ICON_24;
				break;
			case 36:
				icon = SOMO_BP_ICON_36;
				break;
			case 48:
				icon = SOMO_BP_ICON_48;
				break;
			// Any other size, for example 32, is logged as SEVERE and falls back to the size-16
			// icon.
			default:
				LOGGER.log(Level.SEVERE, "Illegal icon size: {0}", size);
				icon = SOMO_BP_ICON_16;
				break;
			}
		return icon;
		}

	public File getClassesDir()
		{
		// This only builds the path; nothing is created on disk.
		return new File(getNodeDir(), "classes");
		}

	public Long getWorkspaceId()
		{
		return workspaceId;
		}
	
	public Long getSomoApplicationId()
		{
		return somoApplicationId;
		}
	
	public void setSomoApplicationId(Long somoApplicationId)
		{
		this.somoApplicationId = somoApplicationId;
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

	public Long getProjectVersionId()
		{
		return projectVersionId;
		}
	
	public void setProjectVersionId(Long projectVersionId)
		{
		this.projectVersionId = projectVersionId;
		}
	
	public Integer getQueueId()
		{
		return queueId;
		}

	public void setQueueId(Integer queueId)
		{
		this.queueId = queueId;
		}

	public void setWorkspaceName(String workspaceName)
		{
		this.workspaceName = workspaceName;
		}
	
	public String getWorkspaceName()
		{
		return this.workspaceName;
		}

	public String getProjectName()
		{
		return projectName;
		}

	public void setProjectName(String projectName)
		{
		this.projectName = projectName;
		}
	
	public void setProjectVersionName(String projectVersionName)
		{
		this.projectVersionName = projectVersionName;
		}
	
	public String getProjectVersionName()
		{
		return projectVersionName;
		}

	
	@Override public void validate(LogicValidator validator)
		{
		super.validate(validator);
		
		// Every check needs a live connection. When it is missing, NOT_CONNECTED is the only error
		// added beyond those of the superclass.
		if(somoConnectionManager!= null && somoConnectionManager.isConnected())
			{
			// A null installation id, or one different from the server's, is reported as a
			// different installation. Because of the else-if, the workspace check is then skipped.
			if(getSomoApplicationId() == null || !somoConnectionManager.getSomoApplicationId().equals(getSomoApplicationId()))
				{
				validator.addLogicError(DIFFERENT_SOMO_INSTALLATION, this);
				}
			else if(getWorkspaceId() != null && !somoConnectionManager.getSomoModelInterface().hasWorkspace(getWorkspaceId()))
				{
				validator.addLogicError(NO_WORKSPACE_PRIVILEGES, this);
				}
			
			
			// Each data or file node feeding the other input connector needs a port in group 1,
			// keyed by its id, with a non-blank name. A missing port and a name of only spaces are
			// both errors.
			for(Node node : getInNodes(getOtherInputConnector()))
				{
				if(node instanceof DataNode)
					{
					IntegrationPort stringPort = (IntegrationPort)getPort(1, node.getIdObj());
					if(stringPort == null || stringPort.getName().trim().isEmpty())
						{
						validator.addLogicError(MISSING_PARAMETERS + ": " + node.getName(), this);
						}
					}
				if(node instanceof FileNode)
					{
					IntegrationPort stringPort = (IntegrationPort)getPort(1, node.getIdObj());
					if(stringPort == null || stringPort.getName().trim().isEmpty())
						{
						validator.addLogicError(String.format(FILES_WITHOUT_CONNECTION_ERROR,node.getName()), this);
						}
					}
				}
			// Parameters are fetched from the server only when the list is empty. If the fetch
			// fails, the list stays empty and the checks below report nothing.
			if(getIOParameters().isEmpty())
				{
				loadParameterDTOFromSomoPrj();
				}
			// Outputs get the same check against port group 3, plus the attachment-name check for
			// output file nodes.
			for(Node node : getOutNodes(getOtherOutputConnector()))
				{
				if(node instanceof DataNode)
					{
					IntegrationPort stringPort = (IntegrationPort)getPort(3, node.getIdObj());
					if(stringPort == null || stringPort.getName().trim().isEmpty())
						{
						validator.addLogicError(MISSING_PARAMETERS + ": " + node.getName(), this);
						}
					}
				if(node instanceof FileNode)
					{
					IntegrationPort stringPort = (IntegrationPort)getPort(3, node.getIdObj());
					if(stringPort == null || stringPort.getName().trim().isEmpty())
						{
						validator.addLogicError(String.format(FILES_WITHOUT_CONNECTION_ERROR,node.getName()), this);
						}
					}
				
				checkIfFilesAttachmentNameAreEquals(validator, node);
				}
			for (IOParameterDTO ioParameterDTO : getIOParameters()) 
				{
				// An input parameter is flagged only when it has no usable default and no port in
				// group 1 bears its name; type 5 is exempt. For example, an input with default NaN
				// and no matching port is reported.
				if(ioParameterDTO.isInput() && (!hasValidDefaultValue(ioParameterDTO)) && !hasConnectedPort(ioParameterDTO) && ioParameterDTO.getType() != 5)
					{
					validator.addLogicError(String.format(MISSING_VAR_NAME,ioParameterDTO.getName()), this);
					}
				}
			}
		else
			{
			validator.addLogicError(NOT_CONNECTED, this);
			}
		}

	private void checkIfFilesAttachmentNameAreEquals(LogicValidator validator, Node node)
		{
		// Only nodes implementing OutputFileInterface are checked; other nodes pass without a
		// check.
		if(node instanceof OutputFileInterface)
			{
			if(!areOutputFilesAttachmentNameEquals( ((OutputFileInterface)node).getAttachmentFileName() ))
				{
				validator.addLogicError(String.format(OUTPUT_FILE_ATTACHMENT_WRONG_NAME,node.getName()), this);
				}
			}
		}

	private boolean areOutputFilesAttachmentNameEquals( String outputFileAttachmentName )
		{
		// A match is any String value in any parameter's metadata that equals the attachment name
		// exactly, whatever its key.
		for (IOParameterDTO ioParameterDTO : getIOParameters()) 
			{
			if(ioParameterDTO.hasMetadata())
				{
				Map<String, Object> metadataMap = ioParameterDTO.getMetadata();
				for(String key : metadataMap.keySet())
					{
					if ((metadataMap.get(key) instanceof String) && metadataMap.get(key).equals(outputFileAttachmentName))
						{
						return true;
						}
					}
				}
			}
		// With an empty parameter list this returns false, so each output file node gets the
		// wrong-name error.
		return false;
		}

	private boolean hasConnectedPort(IOParameterDTO ioParameterDTO)
		{
		for(Port port : getPorts(1))
			{
			// The name match is exact and case-sensitive; the port's position in the group is
			// ignored.
			if(((IntegrationPort)port).getName().equals(ioParameterDTO.getName()))
				{
				return true;
				}
			}
		return false;
		}
	
	/**
	 * Only Double, Double[] and Double[][] defaults can count; any other type, including null or a
	 * primitive double[], yields false. A scalar passes unless it is NaN, and an array unless it
	 * is empty: new Double[0] fails, {1.0} passes.
	 */
	protected boolean hasValidDefaultValue(IOParameterDTO ioParameterDTO)
		{
		Object defaultValue = ioParameterDTO.getDefaultValue();
		boolean notNullDefaultValue = false;
		boolean validDefaultValue = false;
		if(defaultValue instanceof Double)
			{
			notNullDefaultValue = true;
			validDefaultValue = isValidDefaultScalar(defaultValue);
			}
		else if(defaultValue instanceof Double[])
			{
			notNullDefaultValue = ((Double[])defaultValue ).length > 0;
			validDefaultValue = isValidDefaultVector(defaultValue);
			}
		else if(defaultValue instanceof Double[][])
			{
			notNullDefaultValue = ((Double[][])defaultValue ).length > 0;
			validDefaultValue = isValidDefaultMatrix(defaultValue);
			}
		
		return notNullDefaultValue && validDefaultValue;
		}

	private boolean isValidDefaultMatrix(Object defaultValue)
		{
		return (defaultValue instanceof Double[][]) &&  ((Double[][])defaultValue ).length > 0 ;
		}

	private boolean isValidDefaultVector(Object defaultValue)
		{
		return (defaultValue instanceof Double[]) &&  ((Double[])defaultValue ).length > 0;
		}

	private boolean isValidDefaultScalar(Object defaultValue)
		{
		// Double.equals compares bit patterns, so unlike == it finds NaN equal to NaN and rejects
		// it.
		return !defaultValue.equals( Double.NaN );
		}

	public void loadParameterDTOFromSomoPrj()
		{
		// With no version id nothing is fetched and the current list stays.
		if(getProjectVersionId() != null)
			{
				try
					{
					// This replaces the whole list. On failure the warning is logged and the
					// previous list, possibly empty, is kept.
					ioParameters = somoConnectionManager.getIOParameters(getProjectVersionId());
					}
				catch (Exception e)
					{
					Logger.getLogger(SOMOBPNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
					}
			}
		}

	@Override public String getHTMLDescription()
		{
		StringBuilder buffer = new StringBuilder();
		buffer.append("<html><body>");
		buffer.append("<b>Description</b>");
		// A null or empty description shows a placeholder, and null ids below show Not defined.
		if(getDescription() != null && !getDescription().isEmpty())
			{
			buffer.append("<br>").append(getDescription());;
			}
		else
			{
			buffer.append("<br>&nbsp;&nbsp;<i>No description</i>");
			}
		buffer.append("<br><b>Project Id</b>");
		if(projectId == null)
			{
			buffer.append("<br>&nbsp;&nbsp;<i>Not defined</i>");
			}
		else
			{
			buffer.append("<br>&nbsp;&nbsp;").append(projectId);		
			}
		buffer.append("<br><b>Workspace Id</b>");
		if(workspaceId == null)
			{
			buffer.append("<br>&nbsp;&nbsp;<i>Not defined</i>");
			}
		else
			{
			buffer.append("<br>&nbsp;&nbsp;").append(workspaceId);		
			}
		buffer.append("</body></html>");
		return buffer.toString();
		}
	
	@Override
	public void setSomoConnectionManager(
		SomoConnectionManager somoConnectionManager) 
	{
		try 
			{
			this.somoConnectionManager = somoConnectionManager;
			}
		catch(Exception e)
			{
			getSomoConnectionManager().logout();
			Logger.getLogger(SOMOBPNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
	}
	
	@Override
	public SomoConnectionManager getSomoConnectionManager()
		{
		return somoConnectionManager;
		}
	
	public List<IOParameterDTO> getIOParameters()
		{
		// The list is recreated when deserialization left the transient field null, so callers
		// never get null.
		if(ioParameters == null)
			{
			ioParameters = new ArrayList<IOParameterDTO>();
			}
		return ioParameters;
		}
	}
