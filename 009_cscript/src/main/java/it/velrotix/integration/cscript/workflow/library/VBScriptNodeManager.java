/*
 * Plugs the VBScript node type into the workflow node library by providing its tooltip, toolbar
 * icons, help set, one shared editor, license key and the integration and helper classes used to
 * run it. Availability is tied to the Windows OS family for both the local host and remote grid
 * targets. When loading, canReadNode also accepts legacy version 3 generic script nodes whose
 * language code marks VBScript. readNode first migrates that XML in place, converting type,
 * termination, job variable attributes and variable children into port mappings, and then
 * constructs the VBScriptNode from the migrated element. Nodes not of the legacy type only get a
 * numeric termination converted.
 */
package it.velrotix.integration.cscript.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.cscript.VBScriptUtils;
import it.velrotix.integration.cscript.job.VBScriptIntegration;
import it.velrotix.integration.cscript.job.VBScriptIntegrationHelper;
import it.velrotix.integration.cscript.workflow.VBScriptNode;
import it.velrotix.integration.cscript.workflow.gui.swing.VBScriptGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * A NodeManager for VBScript scripting, to be inserted in the Visual Workflow WithDesign UI.
 * 
 */
public class VBScriptNodeManager extends JobAgentIntegrationNodeManager {
	/**
	 * The shared legacy type name; it alone cannot tell a VBScript node from other script
	 * languages, so the language attribute is also checked.
	 */
	private static final String V3_SCRIPTNODE_CLASSNAME = "it.velrotix.procint.workflow.ScriptNode";
	private static final String V3_SCRIPTNODE_LANGUAGE_ATTR = "language";
	private static final String V3_SCRIPTNODE_TERMINATION_ATTR = "termination";
	
	/**
	 * Language code that marks a v3 ScriptNode as VBScript; a missing language attribute reads as
	 * 0 and never matches.
	 */
	private static final int V3_SCRIPTNODE_LANGUAGE_VBSCRIPT = 4;
	/**
	 * Termination codes used by older saves; -1 is the fallback when a v3 node lacks the
	 * attribute.
	 */
	private static final int V3_TERMINATION_PLATFORM_MODE = -1;
	private static final int V3_TERMINATIONDOS_MODE = 0;
	private static final int V3_TERMINATIONUNIX_MODE = 1;
	
	/**
	 * Fixed variable names assigned to every migrated v3 node through its cwd, idvar, uservar,
	 * prjvar and exitvar attributes.
	 */
	private static final String V3_VBSCRIPTJOB_CWD_VAR = "CWD";
	private static final String V3_VBSCRIPTJOB_ID_VAR = "DESIGN_ID";
	private static final String V3_VBSCRIPTJOB_USER_VAR = "VELROTIX_USER";
	private static final String V3_VBSCRIPTJOB_PRJ_VAR = "PROJECT_NAME";
	private static final String V3_VBSCRIPTJOB_EXIT_VAR = "EXIT_VALUE";

	/**
	 * Names of the legacy variable children and their attributes that readNode converts; tag
	 * comparison ignores case.
	 */
	private static final String V3_INPUT_TAG = "INPUTVAR";
	private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
	private static final String V3_NAME_ATTR = "varname";
	private static final String V3_VAR_ATTR = "varid";

	private static final String LICENSE_KEY = "vbscript";
	
    private static final ClassLoader CLASS_LOADER = VBScriptNodeManager.class.getClassLoader();
	/**
	 * Has to come before TOOLTIP and HELPSET, since static initializers run top to bottom and
	 * those fields call getString during class loading.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( "it.velrotix.integration.cscript.resources.vbscript" );

	public static String getString( final String key ) {
		return RESOURCES.getString( key );
	}

	/**
	 * Looks up the resource path stored under key, then loads it from the classpath through this
	 * class's loader.
	 */
	public static ImageIcon getIcon( final String key ) {
		return new ImageIcon( CLASS_LOADER.getResource( getString( key ) ) );
	}

    private static final String TOOLTIP = getString( "vbs.tooltip" );
    private static final String HELPSET = getString( "vbs.helpset" );
    
    private static final VBScriptUtils PREFERENCES = new VBScriptUtils();

	/**
	 * Static, so all instances of this manager share one editor, created lazily on the first call.
	 */
	private static NodeConfigurationEditor EDITOR;
	
	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		// Finds the help set named in the resource bundle on this class's loader.
		return new HelpSet( CLASS_LOADER, HelpSet.findHelpSet( CLASS_LOADER, HELPSET ) );
	}

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if ( EDITOR == null ) {
            EDITOR = new VBScriptGNodeEditor();
        }
        return EDITOR;
    }


    @Override
    public Class<VBScriptNode> getNodeClass() {
        return VBScriptNode.class;
    }

    @Override
    public String getDescriptorName() {
        return TOOLTIP;
    }


    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_SCRIPTS;
    }

    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public Icon getToolBarNormalIcon() {
		return VBScriptNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return VBScriptNode.ICON16;
	}

	@Override
	public boolean isOSValid( final OSUtils.OSFamily os ) {
		// Windows is the only accepted family; this gates both local and remote preferences.
		return os.equals( OSUtils.OSFamily.WIN );
	}


	
	@Override
	public IntegrationUtils getPreferences() {
		// On a host outside the Windows family no preferences are returned, only null.
		return isCurrentOSValid() ? PREFERENCES : null;
	}
	
	@Override
	public boolean supportsGrid() {
		return true;
	}

	@Override
	public Color getGridColor() {
		return new Color( 162,243,243 );
	}

	@Override
	public IntegrationUtils getRemotePreferences( final OSUtils.OSFamily os, final boolean x64 ) {
		// Preferences here describe a remote grid machine given by os and x64, not the local one;
		// non-Windows targets get null.
		if ( isOSValid( os ) ) {
			return new VBScriptUtils( os, x64 );
		}
		return null;
	}

	@Override
	public Class<VBScriptIntegration> getIntegrationClass() {
		return VBScriptIntegration.class;
	}

	
	/**
	 * @param nodeXML an {@link XMLElement XML element} storing the <b>intermediate v4</b>
	 *        workflow node definition.
	 */
	private void fixIntermediateV4LineTermination( final XMLElement nodeXML ) {
		// Converts only a numeric termination: 0 to DOS, 1 to UNIX, anything else, such as -1, to
		// PLATFORM_DEPENDENT. An absent attribute, or one that fails to parse as a number, stays
		// exactly as it was.
		final String terminationString = nodeXML.getStringAttribute( "termination");
		if ( terminationString != null ) {
			try {
				final int terminationCode = Integer.parseInt( terminationString );
				switch ( terminationCode ) {
				case V3_TERMINATIONDOS_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.DOS ); break;
				case V3_TERMINATIONUNIX_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.UNIX ); break;	
				default: nodeXML.setEnumAttribute( "termination", LineSeparator.PLATFORM_DEPENDENT ); break;	
				}
			} catch ( final NumberFormatException ex ) {
				// nothing...
			}
		}
	}

	/**
	 * @param nodeXML an {@link XMLElement XML element} storing the <b>version 3</b>
	 *        workflow node definition.
	 */
	private void convertScriptNodes( final XMLElement nodeXML ) {
		// change the class name...
		nodeXML.setStringAttribute( "type", VBScriptNode.class.getName() );

		
		// change the termination mode... (drop the language)
		nodeXML.removeAttribute( V3_SCRIPTNODE_LANGUAGE_ATTR );
		// Defaults to -1, platform mode, when the v3 node has no termination attribute.
		final int termination = nodeXML.getIntAttribute( V3_SCRIPTNODE_TERMINATION_ATTR, V3_TERMINATION_PLATFORM_MODE );
		switch ( termination ) {
		case V3_TERMINATIONDOS_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.DOS ); break;
		case V3_TERMINATIONUNIX_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.UNIX ); break;
		// Platform mode is fixed at load time from this JVM's line.separator property instead of
		// being kept as PLATFORM_DEPENDENT as the intermediate v4 path does.
		case V3_TERMINATION_PLATFORM_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.getLineSeparator( System.getProperty( "line.separator") ) ); break;
		// An unknown code is only logged; the numeric termination stays on the element.
		default: Logger.getLogger( this.getClass().getPackage().getName() ).warning( "Unrecognized termination: " + termination );
		}
		
		// add the varnames...
		nodeXML.setStringAttribute( "cwd", V3_VBSCRIPTJOB_CWD_VAR );
		nodeXML.setStringAttribute( "idvar", V3_VBSCRIPTJOB_ID_VAR );
		nodeXML.setStringAttribute( "uservar", V3_VBSCRIPTJOB_USER_VAR );
		nodeXML.setStringAttribute( "prjvar", V3_VBSCRIPTJOB_PRJ_VAR );
		nodeXML.setStringAttribute( "exitvar", V3_VBSCRIPTJOB_EXIT_VAR );
	}

	
	/**
	 * @param nodeXML an {@link XMLElement XML element} to be evaluated.
	 * @return TRUE if the XML element is a Workflow 3.0 VBScript Node, FALSE otherwise.
	 */
	private boolean isVersion3VBScriptNode( final XMLElement nodeXML ) {
		boolean v3 = false;
		
		// check the type...
		final String className = nodeXML.getStringAttribute( "type" );
		// The type alone is not enough; the language must also equal the VBScript code.
		if ( className.equals( V3_SCRIPTNODE_CLASSNAME ) ) {
			// check the language...
			try {
				// An unparsable language value throws XMLParseException, caught here so the result
				// stays false.
				v3 = V3_SCRIPTNODE_LANGUAGE_VBSCRIPT == nodeXML.getIntAttribute( V3_SCRIPTNODE_LANGUAGE_ATTR, 0 );
			} catch ( final XMLParseException ex ) {
				// nothing...
			}
		}
		
		return v3;
	}


	@Override
	public boolean canReadNode( final XMLElement geometryXML, final XMLElement nodeXML ) {
		// Extends the superclass test so legacy VBScript script nodes are also claimed by this
		// manager.
		return super.canReadNode( geometryXML, nodeXML ) || isVersion3VBScriptNode( nodeXML );
	}


	@Override
	public Node readNode( final XMLGeometry xmlGeometry, final WorkflowGeometry workflowGeometry, final XMLElement nodeXML ) throws Exception {
		final String className = nodeXML.getStringAttribute( "type" );
		// The type is tested before conversion because convertScriptNodes overwrites it; nodes not
		// of the legacy type only have their termination normalized.
		if ( className.equals( V3_SCRIPTNODE_CLASSNAME ) ) {
			convertScriptNodes( nodeXML );
		} else {
			fixIntermediateV4LineTermination( nodeXML );
		}

		
		// Each INPUTVAR or OUTPUTVAR child is removed and replaced by a PORT_MAPPING element, with
		// connector 1 for inputs and 3 for outputs. For example, an OUTPUTVAR with varid 7 and
		// varname y yields nodeid 7 and a NamePort y typed by node 7's data class.
		for ( final XMLElement child : nodeXML.getChildren() ) {
			if ( V3_INPUT_TAG.equalsIgnoreCase( child.getName() ) ) {
				nodeXML.removeChild( child );
				
				// When the geometry lacks this id, including 0 for a missing varid, no mapping is
				// added and the variable is lost.
				final Integer nodeId = child.getIntAttribute( V3_VAR_ATTR, 0 );
				if ( xmlGeometry.contains( nodeId ) ) {
					final String name = child.getStringAttribute( V3_NAME_ATTR );
					final XMLElement inputXML = new XMLElement();
					inputXML.setName( "PORT_MAPPING" );
					inputXML.setIntAttribute( "connector", 1 );
					inputXML.setIntAttribute( "nodeid", nodeId );
					
					final Class<?> dataClass = xmlGeometry.getDataClass( nodeId );
					final Port port = new NamePort( dataClass, name );
					inputXML.addChild( port.toXMLElement() );
					nodeXML.addChild( inputXML );
				}
			} else if ( V3_OUTPUT_TAG.equalsIgnoreCase( child.getName() ) ) {
				nodeXML.removeChild( child );
				
				final Integer nodeId = child.getIntAttribute( V3_VAR_ATTR, 0 );
				if ( xmlGeometry.contains( nodeId ) ) {
					final String name = child.getStringAttribute( V3_NAME_ATTR );
					final XMLElement outputXML = new XMLElement();
					outputXML.setName( "PORT_MAPPING" );
					outputXML.setIntAttribute( "connector", 3 );
					outputXML.setIntAttribute( "nodeid", nodeId );
					
					final Class<?> dataClass = xmlGeometry.getDataClass( nodeId );
					final Port port = new NamePort( dataClass, name );
					outputXML.addChild( port.toXMLElement() );
					nodeXML.addChild( outputXML );
				}
			}
		}

		
		// The node receives the migrated XML, so only new-format attributes and PORT_MAPPING
		// children reach its constructor.
		return new VBScriptNode( workflowGeometry, nodeXML );
	}


	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper( GridApplicationNode applicationNode ) {
		// Casting fails with ClassCastException unless the node passed in is a VBScriptNode.
		return new VBScriptIntegrationHelper( (VBScriptNode) applicationNode );
	}

}
