/*
 * Registers the MPI integration node with the workflow library and supplies its resource strings,
 * icons, help set, editor, grid colour and integration classes. Strings and icon paths come from
 * one resource bundle, looked up through static helpers that the injection GUI panels also use.
 * Files ending in the MPI project extension can be dropped on a workflow canvas to create a node
 * bound to that file. The node is offered only on Windows, so local and remote preferences are
 * null elsewhere. When a saved workflow is read, readNode first edits the node's XML (dropping
 * some incoming edges and some port mappings) and then hands it to the parent reader.
 */
package it.velrotix.integration.mpi.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.mpi.MPIUtils;
import it.velrotix.integration.mpi.job.MPIIntegrationHelper;
import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.remote.MPIIntegration;
import it.velrotix.integration.mpi.workflow.MPIIntrospector;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.gui.swing.MPIGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 *  <b>MPINodeManager</b> node manager of the MPI integration node.
 */
public class MPINodeManager extends JobAgentIntegrationNodeManager
{
    private static final ClassLoader CLASS_LOADER = MPINodeManager.class.getClassLoader();

    /**
     * Must be declared before HELPSET and the other fields built with getString, because static
     * fields are initialized in textual order and getString reads this bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.mpi.resources.mpi");

    private static final String HELPSET = getString("mpi.helpset");

    private static final String TOOLTIP = getString("mpi.tooltip");

    public final static FileFormat MPI_PROJECT_FORMAT = new FileFormat(getString("mpi.file.filter.mpi"), "mpi", null, false);

    public final static FileFormat VBSCRIPT_FORMAT = new FileFormat(getString("mpi.file.filter.vbs"), "vbs", null, false);
    
    /**
     * Fully qualified type name compared with the "type" attribute of NODE elements in readNode.
     */
    private static final String VERSION_4_4_MATRIX_NODE = "it.velrotix.procint.workflow.MatrixNode";


    private static final String LICENSE_KEY = "mpi";

    private static final MPIUtils preferences = new MPIUtils();

    /**
     * Static, so one editor instance is shared by every MPINodeManager and created on first
     * request.
     */
    private static NodeConfigurationEditor EDITOR;


    public static String getString(String key)
    {
        // A missing key throws MissingResourceException, which also happens during class
        // initialization for the keys read by the static fields.
        return RESOURCES.getString(key);
    }


    public static ImageIcon getIcon(String key)
    {
        // The bundle holds a resource path, which is resolved on the class path through this
        // class's loader.
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }


	public NodeConfigurationEditor getNodeConfigurationEditor()
    {
    	if(EDITOR == null)
    		EDITOR = new MPIGNodeEditor();
    	return EDITOR;
    }


    public Class<MPINode> getNodeClass()
    {
        return MPINode.class;
    }


	public String getDescriptorName()
    {
        return TOOLTIP;
    }

	public String getGroupID()
    {
        return NodeLibrary.GROUP_CAE;
    }


    public String getLicenseKey()
    {
        return LICENSE_KEY;
    }


    public boolean addToToolBar()
    {
        return true;
    }


    public Icon getToolBarNormalIcon()
    {
        return MPINode.ICON24;
    }


	public Icon getToolBarSmallIcon()
    {
        return MPINode.ICON16;
    }


    public HelpSet getHelpSet() throws HelpSetException
    {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET) );
    }
    
    /**
     * Gives it to WorkflowCanvas to import mpi files
     */
	public Node importFile(WorkflowCanvas workflow, Point point, File file)
    throws WorkflowModelVetoException
    {
      final MPINode mpiNode = new MPINode(workflow.getWorkflowModel().getWorkflowGeometry(),
    	        workflow.getSubsystemId().intValue(), point.x, point.y);

        workflow.getWorkflowModel().addNode(mpiNode);
        // The project is set only after the node has been added to the workflow model.
        mpiNode.setProject(file.toURI());
     

        return mpiNode;
    }
    
    /**
	 * Advertise to WorkflowCanvas the file types that can receive
	 */
    public boolean canImportFile(File file)
    {
        // The check is case-sensitive: with extension "mpi", "run.mpi" is accepted, but "run.MPI"
        // is not.
        return file.getAbsolutePath().endsWith('.' + MPI_PROJECT_FORMAT.getExtension() );
    }


    @Override
	public IntegrationUtils getPreferences() {
        // Returns the shared preferences object only when isOSValid holds for the running OS, and
        // null otherwise.
        return isCurrentOSValid() ? preferences : null;
    }


    public boolean isOSValid(OSUtils.OSFamily os)
    {
    	// Only the Windows family is valid, so every other OS is rejected.
    	return os.equals(OSUtils.OSFamily.WIN);
    }

    public static MPIUtils getNodePreferences() {
        return preferences;
    }

    public boolean supportsGrid()
    {
        return true;
    }


    public Color getGridColor()
    {
        // A new Color instance is returned on each call.
        return new Color(0x9f, 0xc4, 0x49);
    }
    
    /**
	 * Workaround per la backward incompatibility introdotta 
	 * con la classe MatrixNode dalla versione 4.4
	 * 
	 * E' necessario "rattoppare" il file della geometry e creare delle
	 * dependency sulla classe MatrixNode  
	 */
    @Override
    public Node readNode(XMLGeometry geometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception
    {
    	// Id of the node being read, matched below against the node id parsed from each edge's
    	// target connector.
    	int idMpiNode = nodeXML.getIntAttribute("id");
    	

    	XMLElement completeGeometry = geometry.getGeometryXML();
    	
    	
    	ArrayList<XMLElement> listNodes = completeGeometry.getChildrenByTagName("NODE");
    	ArrayList<XMLElement> listEdges = completeGeometry.getChildrenByTagName("EDGE");
    	if(listNodes != null && listEdges != null)
    	{
	    	for (XMLElement xmlElement : listEdges)
			{
				//aggiusto le connessioni a seguito di un cambiamento del formato del file
				
				String connectorToSignature = xmlElement.getStringAttribute("toconnector");
				// The first element of a parsed signature is taken as the id of the node that owns
				// the connector.
				int[] myTo = Connector.parseSignature(connectorToSignature);
				int myToID = myTo[0];
				
				String connectorFromSignature = xmlElement.getStringAttribute("fromconnector");
				int[] myFrom = Connector.parseSignature(connectorFromSignature);
				int myFromID = myFrom[0];
				
				// Only edges that end at this node are considered; the node list is then searched
				// for the edge's source node.
				if(idMpiNode == myToID)
				{
					for (XMLElement xmlElementFromNode : listNodes)
					{
						// An edge from the node to itself is skipped by the second condition.
						if(myFromID == xmlElementFromNode.getIntAttribute("id") && myToID != xmlElementFromNode.getIntAttribute("id"))
						{
							String typeNode = xmlElementFromNode.getStringAttribute("type");
							
							if(typeNode.equals(VERSION_4_4_MATRIX_NODE))
							{
								// The edge is removed from the full geometry XML, not from
								// nodeXML, so it is gone before the geometry's edges are built.
								completeGeometry.removeChild(xmlElement);							
							}	
						}
					}
				}
			}
    	}
    	
		/* 
		 *  Se c'e' una port_mapping con una porta con classname relativo MPIPort 
		 *  e con il suo corrispondente child <PORT> con attributo path nullo 
		 *  la port va tolta
		 */
    	ArrayList<XMLElement> portMappingList = nodeXML.getChildrenByTagName("PORT_MAPPING");
    	for (XMLElement portMapping : portMappingList)
    	{
    		XMLElement port = portMapping.getChildByTagName("PORT");
    		// The "" default keeps equals from being called on null when classname is absent; the
    		// mapping is dropped only when its PORT is an MPIPort with no path attribute.
    		if (port != null && port.getStringAttribute("classname", "").equals(MPIPort.class.getName()) && port.getStringAttribute("path") == null )
    		{
    			System.err.println("removing old version port: " + port.toTreeString());
    			nodeXML.removeChild(portMapping);	
    		}
    	}

    	// The parent reader sees the edited geometry and node XML.
    	return super.readNode(geometry, workflowGeometry, nodeXML);
    }
    
    @Override
    public IntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, boolean is64Integration) {
       
            // A new MPIUtils is built for each call, for the target OS and bitness, and null is
            // returned for any OS other than Windows.
            return isOSValid(os) ? new MPIUtils(os,
                    is64Integration) : null;
       
    }
    
	public Class<MPIIntegration> getIntegrationClass() {
		return MPIIntegration.class;
	}
    
    /**
	 * @param applicationNode
	 *            the application node.
	 * @return the application specific integration helper.
	 */
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
			GridApplicationNode applicationNode)
	{
		// The cast throws ClassCastException if a node of another type is passed.
		return new MPIIntegrationHelper((MPINode)applicationNode);
	}
	
	/**
	 * Returns the application specific available inputs and outputs discover.
	 * 
	 * @param node
	 *                the application node.
	 * @return the application specific {@link IntrospectorInterface}.
	 * @throws Exception 
	 */
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		// As in getIntegrationHelper, the node must be an MPINode or the cast fails.
		return new MPIIntrospector((MPINode)node);
	}
}
