/*
 * Registers the RSM node type with the workflow library. A static resource bundle supplies its
 * strings, icons and help set. It hands out one shared editor, creates RSM nodes either from saved
 * XML or from a dropped file with the .rsm extension, and supplies the integration class, the
 * integration helper and an introspector. readNode also rewrites older XML: a "url" attribute
 * becomes a decoded "rsmfile" path, and NamePort ports become scalar IntegrationPort ports.
 */
package it.velrotix.integration.rsm.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.rsm.job.RsmIntegration;
import it.velrotix.integration.rsm.job.RsmIntegrationHelper;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.integration.rsm.workflow.gui.swing.RsmGNodeEditor;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * RSM node manager class
 */
 public class RsmNodeManager extends JobAgentIntegrationNodeManager {

	/**
	 * Used both to load icon resources and to find the help set.
	 */
	private static final ClassLoader CLASS_LOADER = RsmNodeManager.class.getClassLoader();

	/**
	 * Loaded once when the class initializes. getString throws MissingResourceException for a key
	 * the bundle lacks.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( "it.velrotix.integration.rsm.resources.rsm" );

	private static final String TOOLTIP = getString( "rsm.tooltip" );

    private static final String LICENSE_KEY = "rsm";

	/**
	 * Its "rsm" extension is what canImportFile checks.
	 */
	public static final FileFormat RSM_FILE_FORMAT = new FileFormat( getString( "rsm.file.filter.rsm" ), "rsm", null, false );

	private static final String HELPSET = getString( "rsm.helpset" );

    /**
     * Static, so one editor is created lazily and then shared by every manager instance.
     */
    private static NodeConfigurationEditor EDITOR;

	public static String getString( String key ){
		return RESOURCES.getString( key );
	}

	public static ImageIcon getIcon(String key) {
		// The key names a resource path in the bundle, and that path is resolved through the class
		// loader.
		return new ImageIcon( CLASS_LOADER.getResource( getString(key) ) );
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getHelpSet()
	 */
	public HelpSet getHelpSet()
			throws HelpSetException {
		// findHelpSet turns the help set name from the bundle into a URL through the same class
		// loader.
		return new HelpSet( CLASS_LOADER, HelpSet.findHelpSet( CLASS_LOADER, HELPSET ) );
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getNodeConfigurationEditor()
	 */
	public NodeConfigurationEditor getNodeConfigurationEditor() {

        if ( EDITOR == null) {
            EDITOR = new RsmGNodeEditor();
        }

        return EDITOR;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getNodeClass()
	 */
	public Class< RsmNode > getNodeClass() {
		return RsmNode.class;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getDescriptorName()
	 */
	public String getDescriptorName() {
		return TOOLTIP;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see it.velrotix.workflow.library.NodeManager#getLicenseKey()
	 */
	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getGroupID()
	 */
	public String getGroupID() {
		return NodeLibrary.GROUP_APPLICATIONS;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#addToToolBar()
	 */
	public boolean addToToolBar() {
		return true;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getToolBarNormalIcon()
	 */
	public Icon getToolBarNormalIcon() {
		return RsmNode.ICON24;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.NodeManager#getToolBarSmallIcon()
	 */
	public Icon getToolBarSmallIcon() {
		return RsmNode.ICON16;
	}

    /* (non-Javadoc)
    * @see it.velrotix.workflow.library.NodeManager#readNode(it.velrotix.workflow.XMLGeometry, it.velrotix.workflow.WorkflowGeometry, nanoxml.XMLElement)
    */

    public Node readNode( XMLGeometry xmlGeometry,
    					  WorkflowGeometry workflowGeometry,
                          XMLElement nodeXML )
    					  throws Exception {

        if ( nodeXML.getStringAttribute( "url" ) != null ) {
            try {
                URL url = new URL( nodeXML.getStringAttribute( "url" ) );
                // Each "+" is escaped as "%2B" before decoding so URLDecoder keeps it as a plus
                // sign instead of turning it into a space. For example, "/a/b+c%20d.rsm" becomes
                // "/a/b%2Bc%20d.rsm" and decodes to "/a/b+c d.rsm".
                nodeXML.setStringAttribute( "rsmfile", URLDecoder.decode( url.getFile().replace( "+", "%2B" ), "UTF-8" ) );
                nodeXML.removeAttribute( "url" );
            } catch ( MalformedURLException ex ) {
                // A malformed URL is logged and the "url" attribute stays in the XML unchanged.
                Logger.getLogger( getClass().getPackage().getName() ).log( Level.WARNING, "Cannot convert url", ex );
            }
        }

        ArrayList portMappingList = nodeXML.getChildrenByTagName( "PORT_MAPPING" ); //$NON-NLS-1$

        // for each port mapping
        for ( Object mappingObject : portMappingList ) {

            XMLElement portMapping = (XMLElement)mappingObject;

            ArrayList portList = portMapping.getAllChildrenByTagName( "PORT" );
            // for each port in port List
            for ( Object portObject : portList ) {

                XMLElement portElement = (XMLElement)portObject;

                // Only NamePort ports are rewritten. Connector "1" gets the input icon, "3" gets
                // the output icon, and any other connector keeps its icon, but every rewritten
                // port becomes scalar.
                if ( portElement.getAttribute( "classname", "" ).equals( NamePort.class.getName() ) ) { //$NON-NLS-1$ //$NON-NLS-2$
                    portElement.setAttribute( "classname", IntegrationPort.class.getName() );
                    if ( portMapping.getAttribute( "connector", "" ).equals( String.valueOf( 1 ) ) ) {
                        portElement.setAttribute( "icon", "input" );
                    } else if ( portMapping.getAttribute( "connector", "" ).equals( String.valueOf( 3 ) ) ) {
                        portElement.setAttribute( "icon", "output" );
                    }
                    portElement.setAttribute( "datatype", "scalar" );
                    portElement.setAttribute( "selectabletype", "scalar" );
                }
            }

        }

        // The node is built from the XML after the rewrites above.
        return new RsmNode( workflowGeometry, nodeXML );
    }

    @Override
    public boolean canImportFile( File file ) {
        // String.endsWith is case-sensitive, so a name ending in ".RSM" is not accepted.
        return file.getName().endsWith( '.' + RSM_FILE_FORMAT.getExtension() );
    }

    @Override
    public Node importFile( WorkflowCanvas workflow, Point point, File file ) throws WorkflowModelVetoException {
        // The node is placed at the drop point in the canvas's current subsystem and added to the
        // model before its file is set.
        RsmNode rsmNode = new RsmNode( workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId().intValue(), point.x, point.y );
        workflow.getWorkflowModel().addNode( rsmNode );
        rsmNode.setRsmFile( file.toURI() );
        return rsmNode;
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see it.velrotix.integration.utils.NodeManagerA#getIntegrationClass()
	 */
	public Class<RsmIntegration> getIntegrationClass() {
		return RsmIntegration.class;
	}


    /**
    * @see it.velrotix.integration.utils.NodeManager#getIntegrationHelper(it.velrotix.grid.GridApplicationNode)
    */
   @Override
   public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper( GridApplicationNode applicationNode ) {
       // Any node that is not an RsmNode fails the cast with a ClassCastException.
       return new RsmIntegrationHelper( (RsmNode)applicationNode );
   }


    /* (non-Javadoc)
    * @see it.velrotix.integration.utils.JobAgentIntegrationNodeManager#isOSValid(it.velrotix.integration.utils.OSUtils.OSFamily)
    */
    @Override
    public boolean isOSValid( OSUtils.OSFamily os ) {
        return true;
    }

    /* (non-Javadoc)
    * @see it.velrotix.workflow.library.NodeManagerA#getIntrospector(it.velrotix.workflow.Node)
    */
    @Override
    public IntrospectorInterface getIntrospector( ApplicationNode node ) throws Exception {
        return new Introspector<RsmNode>( (RsmNode)node ) {
            @Override
            public String computeSignature() {
                // The signature joins the function name, output name and input count as text. For
                // example, "f", "y" and 3 give "fy3", and a null name appears as "null".
                return node.getFunctionName() + node.getOutName() + node.getNumberOfInVars();
            }
        };
    }
}
