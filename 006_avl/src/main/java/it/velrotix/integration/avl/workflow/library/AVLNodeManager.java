/*
 * Registers the AVL node type with the workflow node library. It supplies the node, integration
 * and helper classes, toolbar icons, a help set, preferences and grid settings, and turns files
 * with any of six extensions into new nodes on a canvas. Saved workflows pass through canReadNode
 * and then readNode, which rewrites the node XML in place before building the node. Version 3
 * nodes are retyped and their model URL and variation children are converted. Plain name ports
 * from 4.0, 4.1 or unversioned specifications become AVL ports. Every label, file filter, tooltip
 * and help set name comes from one resource bundle.
 */
package it.velrotix.integration.avl.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.avl.AVLUtils;
import it.velrotix.integration.avl.job.AVLIntegrationHelper;
import it.velrotix.integration.avl.props.AVLPort;
import it.velrotix.integration.avl.remote.AVLIntegration;
import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.avl.workflow.gui.swing.AVLGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class AVLNodeManager extends JobAgentIntegrationNodeManager
{
    /**
     * Resolves icon images and the help set from the class path.
     */
    private static final ClassLoader CLASS_LOADER = AVLNodeManager.class.getClassLoader();
    /**
     * Must be declared before the static fields that call getString, since static initializers run
     * in textual order and those fields would otherwise read a null bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( "it.velrotix.integration.avl.resources.avl" );
    private static final String TOOLTIP = getString( "avl.tooltip" );
    private static final String LICENSE_KEY = "avl";

    /* file formats */
    public static final FileFormat AVL_AWS_BWF_FORMAT = new FileFormat( getString( "avl.file.filter.bwf" ), "bwf", null, false );
    public static final FileFormat AVL_AWS_TWF_FORMAT = new FileFormat( getString( "avl.file.filter.twf" ), "twf", null, false );
    public static final FileFormat AVL_AWS_EX_FORMAT = new FileFormat( getString( "avl.file.filter.ex" ), "ex", null, false );
    public static final FileFormat AVL_AWS_ETD_FORMAT = new FileFormat( getString( "avl.file.filter.etd" ), "etd", null, false );
    public static final FileFormat AVL_AWS_EPR_FORMAT = new FileFormat( getString( "avl.file.filter.epr" ), "epr", null, false );
    public static final FileFormat AVL_AWS_HYD_FORMAT = new FileFormat( getString( "avl.file.filter.hyd" ), "hyd", null, false );

    private static final String HELPSET = getString( "avl.helpset" );

    /**
     * Created on first request and then shared by every instance of this manager.
     */
    private static NodeConfigurationEditor EDITOR;
    /**
     * The one instance returned by both getPreferences and getNodePreferences, whereas
     * getRemotePreferences builds a new one on each call.
     */
    private static final AVLUtils PREFERENCES = new AVLUtils();

    public static String getString(String key)
    {
        return RESOURCES.getString( key );
    }

    public static ImageIcon getIcon(String key)
    {
        // The bundle value under the key is a class path resource path, which the class loader
        // turns into a URL for the icon.
        return new ImageIcon( CLASS_LOADER.getResource( getString( key ) ) );
    }

    /**
     * Marks a saved node as version 3; isVersion3 compares the type attribute with this value
     * exactly, including case.
     */
    private static final String V3_AVLNODE_CLASSNAME = "it.velrotix.procint.workflow.AVLNode";
    private static final String V3_INPUT_TAG = "input";
    private static final String V3_OUTPUT_TAG = "output";
    /**
     * A child with this tag holds the default variation and is simply dropped during migration.
     */
    private static final String V3_INTRO_TAG = "variation_config";

    /**
     * The varid attribute names the linked variable node and the parameter attribute names the
     * resulting port.
     */
    private static final String V3_VAR_ATTR = "varid";
    private static final String V3_PARAM_ATTR = "parameter";

    public NodeConfigurationEditor getNodeConfigurationEditor()
    {
        if ( EDITOR == null )
        {
            EDITOR = new AVLGNodeEditor();
        }
        return EDITOR;
    }

    public Class<AVLNode> getNodeClass()
    {
        return AVLNode.class;
    }

    public Class<AVLIntegration> getIntegrationClass()
    {
        return AVLIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper( GridApplicationNode applicationNode )
    {
        // Accepts only AVLNode instances; any other node type fails the cast with
        // ClassCastException.
        AVLNode avlNode = (AVLNode) applicationNode;
        return new AVLIntegrationHelper( avlNode  );
    }

    public String getDescriptorName()
    {
        return TOOLTIP;
    }

    public String getGroupID()
    {
        return NodeLibrary.GROUP_CAE;
    }

    @Override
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
        return AVLNode.ICON24;
    }

    public Icon getToolBarSmallIcon()
    {
        return AVLNode.ICON16;
    }

    /** Old version 3 nodes are read too, besides the ones the base manager reads. */
    public boolean canReadNode( XMLElement geometryXML, XMLElement nodeXML )
    {
        return super.canReadNode( geometryXML, nodeXML ) || isVersion3( nodeXML );
    }

    public Node readNode( XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML ) throws Exception
    {
        if ( isVersion3 ( nodeXML ) )
        {
            // Retypes the element so the rest of the reading path treats it as a current AVL node.
            nodeXML.setStringAttribute( "type", AVLNode.class.getName() );
            // The children are converted only inside this branch, so a version 3 node without a
            // url attribute keeps its input and output children as they are.
            if ( nodeXML.getStringAttribute( "url" ) != null )
            {
                try
                {
                    URL url = new URL( nodeXML.getStringAttribute( "url" ) );
                    // The URL path is decoded into a plain model path; for example,
                    // file:/C:/models/my%20case.bwf becomes /C:/models/my case.bwf.
                    nodeXML.setStringAttribute( "model", URLDecoder.decode( url.getFile(), "UTF-8" ) );
                    nodeXML.removeAttribute( "url" );
                }
                catch ( MalformedURLException ex )
                {
                    // On a malformed URL the url attribute stays and no model attribute is set,
                    // but child conversion below still runs.
                    Logger.getAnonymousLogger().log( Level.WARNING, "Cannot convert url", ex );
                }

                for ( XMLElement childXML : nodeXML.getChildren() )
                {
                    // Default variation can be skipped
                    if ( V3_INTRO_TAG.equalsIgnoreCase( childXML.getName() ) )
                    {
                        nodeXML.removeChild( childXML );
                    }
                    // Variation v. 3 to port mapping v. 4
                    else if ( V3_INPUT_TAG.equalsIgnoreCase( childXML.getName() ) )
                    {
                        nodeXML.removeChild( childXML );
                        // A missing varid reads as 0; when the geometry has no node with that id,
                        // the child is removed and no mapping replaces it.
                        Integer nodeId = childXML.getIntAttribute( V3_VAR_ATTR, 0 );
                        if ( xmlGeometry.contains( nodeId ) )
                        {
                            String name = childXML.getStringAttribute( V3_PARAM_ATTR );

                            XMLElement portMapping = new XMLElement();
                            portMapping.setName( "PORT_MAPPING" );
                            // Input mappings use connector 1, and output mappings below use
                            // connector 3.
                            portMapping.setIntAttribute( "connector", 1 );
                            portMapping.setIntAttribute( "nodeid", nodeId );
                            // The port takes the data class of the referenced geometry node, so
                            // its type matches that variable.
                            Class< ? > dataClass = xmlGeometry.getDataClass( nodeId );
                            Port port = new NamePort( dataClass, name );
                            portMapping.addChild( port.toXMLElement() );
                            nodeXML.addChild( portMapping );
                        }
                    } else if ( V3_OUTPUT_TAG.equalsIgnoreCase( childXML.getName() ) )
                    {
                        nodeXML.removeChild( childXML );
                        Integer nodeId = childXML.getIntAttribute( V3_VAR_ATTR, 0 );
                        if ( xmlGeometry.contains( nodeId ) )
                        {
                            String name = childXML.getStringAttribute( V3_PARAM_ATTR );

                            XMLElement portMapping = new XMLElement();
                            portMapping.setName( "PORT_MAPPING" );
                            portMapping.setIntAttribute( "connector", 3 );
                            portMapping.setIntAttribute( "nodeid", nodeId );

                            Class< ? > dataClass = xmlGeometry.getDataClass( nodeId );
                            Port port = new NamePort( dataClass, name );
                            portMapping.addChild( port.toXMLElement() );
                            nodeXML.addChild( portMapping );
                        }
                    }
                }
            }
        }

        // migrate ports up to version 4.1
        String xmlSpecification = specificationFromNode (nodeXML);
        // A missing specification or one of 4.0 or 4.1 triggers port migration; any other value,
        // such as 4.2, leaves ports untouched.
        if ( xmlSpecification == null || xmlSpecification.equals( "4.1" ) || xmlSpecification.equals( "4.0" ) )
        {
            // migrate name port to avl port
            for (XMLElement portMappingXML : nodeXML.getChildrenByTagName ( "PORT_MAPPING" ))
            {
                for (XMLElement portXML : portMappingXML.getChildrenByTagName ( "PORT" ))
                {
                    String className = portXML.getStringAttribute( "classname" );
                    // Only ports saved as NamePort are replaced; ports of other classes keep their
                    // XML.
                    if (className.equalsIgnoreCase( NamePort.class.getCanonicalName() ))
                    {
                        String dataClassName = portXML.getStringAttribute( "dataclassname" );
                        String name = portXML.getStringAttribute( "name" );

                        // If the data class cannot be loaded, ClassNotFoundException propagates
                        // out of readNode, which declares Exception.
                        AVLPort avlPort = new AVLPort( Class.forName( dataClassName ), name );
                        portMappingXML.removeChild( portXML );
                        portMappingXML.addChild( avlPort.toXMLElement() );
                    }
                }
            }
        }

        // The node is built from the XML as rewritten by both migration steps above.
        return new AVLNode( workflowGeometry, nodeXML );
    }

    public boolean isVersion3( XMLElement nodeXML )
    {
        return nodeXML.getStringAttribute( "type" ).equals( V3_AVLNODE_CLASSNAME );
    }

    public HelpSet getHelpSet() throws HelpSetException
    {
        // findHelpSet resolves the bundle's help set name to a URL through the same class loader.
        return new HelpSet( CLASS_LOADER, HelpSet.findHelpSet( CLASS_LOADER, HELPSET ) );
    }

    @Override
    public Node importFile( WorkflowCanvas workflow, Point point, File file ) throws WorkflowModelVetoException
    {
        // The node is placed at the drop point in the canvas's current subsystem.
        AVLNode avlNode = new AVLNode( workflow.getWorkflowModel().getWorkflowGeometry(),
                workflow.getSubsystemId().intValue(), point.x, point.y );
        // The node joins the model before its model file is set, so a veto from addNode propagates
        // and setModel is never reached.
        workflow.getWorkflowModel().addNode( avlNode );
        avlNode.setModel( file.toURI() );
        return avlNode;
    }

    @Override
    public boolean canImportFile( File file )
    {
        // Suffix test with a leading dot, case-sensitive. For example, case.bwf and run.ex are
        // accepted, while case.BWF and casebwf are not.
        return file.getName().endsWith( '.' + AVL_AWS_BWF_FORMAT.getExtension() ) ||
               file.getName().endsWith( '.' + AVL_AWS_TWF_FORMAT.getExtension() ) ||
               file.getName().endsWith( '.' + AVL_AWS_EX_FORMAT.getExtension() ) ||
               file.getName().endsWith( '.' + AVL_AWS_ETD_FORMAT.getExtension() ) ||
               file.getName().endsWith( '.' + AVL_AWS_EPR_FORMAT.getExtension() ) ||
               file.getName().endsWith( '.' + AVL_AWS_HYD_FORMAT.getExtension() );
    }

    @Override
    public IntegrationUtils getPreferences()
    {
        return PREFERENCES;
    }

    public static AVLUtils getNodePreferences()
    {
        return PREFERENCES;
    }

    @Override
    public boolean isOSValid( OSUtils.OSFamily os )
    {
        return true;
    }

    @Override
    public boolean supportsGrid()
    {
        return true;
    }

    @Override
    public Color getGridColor()
    {
        // A fixed RGB colour for this node type on the grid.
        return new Color( 23, 90, 205 );
    }

    @Override
    public AbstractIntegrationUtils getRemotePreferences( OSUtils.OSFamily os, boolean x64 )
    {
        // A new preferences object for the given OS family and bitness, separate from the shared
        // local PREFERENCES.
        return new AVLUtils( os, x64 );
    }

    @Override
    public IntrospectorInterface getIntrospector( ApplicationNode node ) throws Exception
    {
        // Same cast as in getIntegrationHelper; a non-AVL node throws ClassCastException.
        AVLNode avlNode = (AVLNode) node;
        return new Introspector( avlNode );
    }
}
