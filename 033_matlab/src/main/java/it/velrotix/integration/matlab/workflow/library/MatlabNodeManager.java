package it.velrotix.integration.matlab.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.matlab.MatlabUtils;
import it.velrotix.integration.matlab.job.MatlabIntegration;
import it.velrotix.integration.matlab.job.MatlabIntegrationHelper;
import it.velrotix.integration.matlab.workflow.MatlabNode;
import it.velrotix.integration.matlab.workflow.gui.swing.MatlabGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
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

public class MatlabNodeManager extends JobAgentIntegrationNodeManager
{
    private static final ClassLoader CLASS_LOADER = MatlabNodeManager.class.getClassLoader();

    /**
     * Static fields initialise in textual order, so this bundle must stay above TOOLTIP, HELPSET
     * and MATLAB_LABEL, which read it through getString.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( "it.velrotix.integration.matlab.resources.matlab" );

    public static String getString( String key )
    {
        return RESOURCES.getString( key );
    }

    /**
     * The key names a resource path in the bundle; that path is then loaded through this class's
     * loader.
     */
    public static ImageIcon getIcon( String key )
    {
        return new ImageIcon( CLASS_LOADER.getResource( getString( key ) ) );
    }

    private static final String TOOLTIP = getString( "matlab.tooltip" );
    private static final String HELPSET = getString( "matlab.helpset" );
    public static final String MATLAB_LABEL = getString( "matlab.prefs.label.matlab" );


    /* 
     * Used to convert the legacy MatlabNode from package it.velrotix.procint.workflow to 
     * the correct class.
     */
    private static final String V3_MATLABNODE_CLASSNAME = "it.velrotix.procint.workflow.MatlabNode";
    private static final String V3_INPUT_TAG = "INPUTVAR";
    private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
    private static final String V3_NAME_ATTR = "varname";
    private static final String V3_VAR_ATTR = "varid";

    // The license key for Matlab integration
    private static final String LICENSE_KEY = "matlab";

    public HelpSet getHelpSet() throws HelpSetException
    {

        return new HelpSet( CLASS_LOADER, HelpSet.findHelpSet( CLASS_LOADER,
                HELPSET ) );
    }

    @SuppressWarnings("unchecked")
    public Class<?> getNodeClass()
    {
        return MatlabNode.class;
    }

    public String getDescriptorName()
    {
        return TOOLTIP;
    }

    public String getGroupID()
    {
        return NodeLibrary.GROUP_APPLICATIONS;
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
        return MatlabNode.ICON24;
    }

    public Icon getToolBarSmallIcon()
    {
        return MatlabNode.ICON16;
    }

    private static NodeConfigurationEditor EDITOR;

    public NodeConfigurationEditor getNodeConfigurationEditor()
    {
        // Created on first request and then shared by every manager instance.
        if ( EDITOR == null )
        {
            EDITOR = new MatlabGNodeEditor();
        }
        return EDITOR;
    }

    public boolean isOSValid( OSUtils.OSFamily os )
    {
        // Every OS family is accepted.
        return true;
    }

    /**
     * One shared local preferences object; getPreferences and getNodePreferences both return it.
     */
    private static final MatlabUtils preferences = new MatlabUtils();

    /**
     * Implementation of the <code>getPreferences()</code> property.
     * This method should return the {@link MatlabUtils} to support preferences.
     * @see IntegrationUtils
     */
    @Override
    public IntegrationUtils getPreferences()
    {
        return getNodePreferences();
    }

    /**
     * Implementation of the <code>importFile()</code> property.
     * This method should import a given file, e.g. a matlab m-file, and create
     * a matlabNode.
     */
    public Node importFile( WorkflowCanvas workflow, Point point, File mfile ) throws WorkflowModelVetoException
    {
        // The node is placed at the given point inside the canvas's current subsystem.
        MatlabNode matlabNode = new MatlabNode( workflow.getWorkflowModel().getWorkflowGeometry(),
                workflow.getSubsystemId().intValue(), point.x, point.y);
        workflow.getWorkflowModel().addNode( matlabNode );
        matlabNode.setMFile( mfile.toURI() );
        return matlabNode;
    }

    /**
     * Implementation of the <code>canImportFile()</code> property. This method
     * should specify when this manager is accepting to import a given file.  
     */
    public boolean canImportFile( File file )
    {
        // Plain suffix match on the file name; case-sensitive.
        return file.getName().endsWith( '.' + ExportConstants.MATLAB_FORMAT.getExtension() );
    }

    /********************************************************************************************
     * Methods to deal with the nodes loaded from the version 3 engine, where the MatlabNode
     * was it.velrotix.procint.workflow.MatlabNode instead of
     * it.velrotix.integration.matlab.workflow.MatlabNode
     *******************************************************************************************/

    /**
     * Check if the given node entry is about a MatlabNode declared in version 3.
     */
    private boolean isVersion3MatlabNode( XMLElement nodeXML )
    {
        // Expects the node entry to carry a "type" attribute holding a class name.
        String className = nodeXML.getStringAttribute( "type" );
        return className.equals( V3_MATLABNODE_CLASSNAME );
    }

    @Override
    public boolean canReadNode( XMLElement xmlGeometry, XMLElement nodeXML )
    {
        // Accepts the current node class and also the legacy version 3 class name.
        return super.canReadNode( xmlGeometry, nodeXML ) || isVersion3MatlabNode( nodeXML );
    }

    /**
     * Changes the class name of the node from it.velrotix.procint.workflow.MatlabNode
     * to it.velrotix.integration.matlab.workflow.MatlabNode
     * @param nodeXML
     */
    private void convertVersion3MatlabNode( XMLElement nodeXML )
    {
        nodeXML.setStringAttribute( "type", MatlabNode.class.getName() );
    }

    public Node readNode( XMLGeometry xml, WorkflowGeometry geometry, XMLElement nodeXML ) throws Exception
    {
        // The legacy type is rewritten first, so the node below is built as the current class.
        if ( isVersion3MatlabNode( nodeXML ) )
        {
            convertVersion3MatlabNode( nodeXML );
        }

        // Check if the node has an 'url' attribute: if this is the case convert this
        // attribute name to 'mfile' (and convert the url using URLDecoder)
        if ( nodeXML.getStringAttribute( "url" ) != null )
        {
            try
            {
                URL nodeUrl = new URL( nodeXML.getStringAttribute( "url" ) );
                // Only the file part of the URL is kept, with percent-escapes decoded, so
                // "file:/C:/work/my%20model.m" becomes "/C:/work/my model.m".
                nodeXML.setStringAttribute( "mfile", URLDecoder.decode( nodeUrl.getFile(), "UTF-8" ) );
                nodeXML.removeAttribute( "url" );
            }
            catch ( MalformedURLException ex )
            {
                // On a malformed URL the "url" attribute stays and no "mfile" is written; reading
                // still goes on.
                Logger.getAnonymousLogger().log( Level.WARNING, "Cannot convert url", ex );
            }
        }

        /*
         * Convert matlab node v3 child tags into correct portMappings
         */
        for ( XMLElement child : nodeXML.getChildren() )
        {
            if ( V3_INPUT_TAG.equalsIgnoreCase( child.getName() ) )
            {
                // The legacy tag is removed before the check below, so a variable whose node is
                // absent from the geometry is dropped, not kept.
                nodeXML.removeChild( child );

                // read the referenced node id
                Integer nodeId = child.getIntAttribute( V3_VAR_ATTR, 0 );

                // skip variables whose node is not in the geometry
                if ( !xml.contains( nodeId ) )
                {
                    continue;
                }

                // read variable name
                String name = child.getStringAttribute( V3_NAME_ATTR );

                XMLElement newChild = new XMLElement();
                newChild.setName( "PORT_MAPPING" );
                // Input variables map to connector 1; output variables below map to connector 3.
                newChild.setIntAttribute( "connector", 1 );
                newChild.setIntAttribute( "nodeid", nodeId );


                // The port's data class comes from the referenced node, so the mapping keeps that
                // node's type.
                Class<?> portClass = xml.getDataClass( nodeId );

                Port port = new NamePort( (Class) portClass, name );
                newChild.addChild( port.toXMLElement() );

                nodeXML.addChild( newChild );
            }
            else if ( V3_OUTPUT_TAG.equalsIgnoreCase( child.getName() ) )
            {
                nodeXML.removeChild( child );

                // read the referenced node id
                Integer nodeId = child.getIntAttribute( V3_VAR_ATTR, 0 );

                // skip variables whose node is not in the geometry
                if ( !xml.contains( nodeId ) )
                {
                    continue;
                }

                // read variable name
                String name = child.getStringAttribute( V3_NAME_ATTR );

                XMLElement newChild = new XMLElement();
                newChild.setName( "PORT_MAPPING" );
                newChild.setIntAttribute( "connector", 3 );
                newChild.setIntAttribute( "nodeid", nodeId );

                Class<?> portClass = xml.getDataClass( nodeId );

                Port port = new NamePort( (Class) portClass, name );
                newChild.addChild( port.toXMLElement() );

                nodeXML.addChild( newChild );
            }
        }

        // By this point the entry holds only current-format attributes and PORT_MAPPING children
        // for the converted variables.
        return new MatlabNode( geometry, nodeXML );
    }

    public static MatlabUtils getNodePreferences()
    {
        return preferences;
    }

    public boolean supportsGrid()
    {
        return true;
    }

    public Color getGridColor()
    {
        // A new Color is returned on each call.
        return new Color( 205, 82, 49 );
    }

    /**
     * Implementation of the <code>getRemotePreferences()</code> property.
     * This property is related to the grid and specify how certain options are placed on
     * the machine where the actual job will be executed.
     */
    @Override
    public IntegrationUtils getRemotePreferences( OSUtils.OSFamily os, boolean is64 )
    {
        // Unlike getPreferences, each call builds fresh preferences for the target OS family and
        // bitness.
        return new MatlabUtils( os, is64 );
    }

    @SuppressWarnings("unchecked")
    public Class<MatlabIntegration> getIntegrationClass()
    {
        return MatlabIntegration.class;
    }

    /**
     * Implementation of the <code>getIntegrationHelper()</code> property.
     * Returns the helper managing the integration of the given node.
     */
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper( GridApplicationNode integrationNode )
    {
        // Precondition: the node must be a MatlabNode, or the cast throws ClassCastException.
        return new MatlabIntegrationHelper( (MatlabNode)integrationNode );
    }
}
