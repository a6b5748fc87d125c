/*
 * Registers the JScript node type with the workflow node library by supplying its descriptor text,
 * icons, help set, configuration editor, license key and integration classes. The node is limited
 * to the Windows OS family, and that check decides both local and remote grid preferences. When a
 * saved workflow is loaded, canReadNode accepts current nodes as well as legacy version 3 generic
 * script nodes whose language code marks them as JScript. readNode rewrites such XML in place,
 * changing the type, line termination, job variable names and variable children, and then builds
 * the JScriptNode from the result. Newer nodes only have a numeric termination normalized.
 */
package it.velrotix.integration.cscript.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.cscript.JScriptUtils;
import it.velrotix.integration.cscript.job.JScriptIntegration;
import it.velrotix.integration.cscript.job.JScriptIntegrationHelper;
import it.velrotix.integration.cscript.workflow.JScriptNode;
import it.velrotix.integration.cscript.workflow.gui.swing.JScriptGNodeEditor;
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
 * A NodeManager for JScript scripting, to be inserted in the Visual Workflow WithDesign UI.
 * 
 */
public class JScriptNodeManager extends JobAgentIntegrationNodeManager {
	/**
	 * Every legacy v3 script node carries this one type name, so only the language attribute tells
	 * which script engine it belongs to.
	 */
	private static final String V3_SCRIPTNODE_CLASSNAME = "it.velrotix.procint.workflow.ScriptNode";
	private static final String V3_SCRIPTNODE_LANGUAGE_ATTR = "language";
	private static final String V3_SCRIPTNODE_TERMINATION_ATTR = "termination";
	
	/**
	 * Language code that isVersion3JScriptNode requires; any other code, or a missing attribute
	 * read as 0, is not recognized as JScript.
	 */
	private static final int V3_SCRIPTNODE_LANGUAGE_JSCRIPT = 5;
	/**
	 * Numeric termination codes found in v3 and intermediate v4 XML; -1 is also the fallback when
	 * a v3 node has no termination attribute.
	 */
	private static final int V3_TERMINATION_PLATFORM_MODE = -1;
	private static final int V3_TERMINATIONDOS_MODE = 0;
	private static final int V3_TERMINATIONUNIX_MODE = 1;
	
	/**
	 * Written into the cwd, idvar, uservar, prjvar and exitvar attributes of every converted v3
	 * node.
	 */
	private static final String V3_JSCRIPTJOB_CWD_VAR = "CWD";
	private static final String V3_JSCRIPTJOB_ID_VAR = "DESIGN_ID";
	private static final String V3_JSCRIPTJOB_USER_VAR = "VELROTIX_USER";
	private static final String V3_JSCRIPTJOB_PRJ_VAR = "PROJECT_NAME";
	private static final String V3_JSCRIPTJOB_EXIT_VAR = "EXIT_VALUE";

	/**
	 * Legacy child tags and their attributes; readNode compares tag names case-insensitively and
	 * replaces these children with PORT_MAPPING elements.
	 */
	private static final String V3_INPUT_TAG = "INPUTVAR";
	private static final String V3_OUTPUT_TAG = "OUTPUTVAR";
	private static final String V3_NAME_ATTR = "varname";
	private static final String V3_VAR_ATTR = "varid";

	
    private static final ClassLoader CLASS_LOADER = JScriptNodeManager.class.getClassLoader();
	/**
	 * Must stay declared above TOOLTIP and HELPSET, because static fields initialize in source
	 * order and getString would otherwise find RESOURCES still null during class initialization.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle( "it.velrotix.integration.cscript.resources.jscript" );

	public static String getString( String key ) {
		return RESOURCES.getString( key );
	}

	/**
	 * The bundle value for key is a classpath resource path, resolved through this class's loader
	 * before it is wrapped as an icon.
	 */
	public static ImageIcon getIcon( String key ) {
		return new ImageIcon( CLASS_LOADER.getResource( getString( key ) ) );
	}

    private static final String TOOLTIP = getString( "js.tooltip" );
    private static final String HELPSET = getString( "js.helpset" );
    
    private static final String LICENSE_KEY = "jscript";
    private static final JScriptUtils PREFERENCES = new JScriptUtils();
    
    /**
     * One editor shared by every instance of this manager, created on the first request and reused
     * afterwards.
     */
    private static NodeConfigurationEditor EDITOR;
	
	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		// The help set name comes from the resource bundle and is looked up through the same class
		// loader used for icons.
		return new HelpSet( CLASS_LOADER, HelpSet.findHelpSet( CLASS_LOADER, HELPSET ) );
	}

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if ( EDITOR == null ) {
            EDITOR = new JScriptGNodeEditor();
        }
        return EDITOR;
    }


    @Override
    public Class<JScriptNode> getNodeClass() {
        return JScriptNode.class;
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
		return JScriptNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return JScriptNode.ICON16;
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// Only the Windows family qualifies; getPreferences and getRemotePreferences both depend
		// on this test.
		return os.equals( OSUtils.OSFamily.WIN );
	}
		
	@Override
	public IntegrationUtils getPreferences() {
		// Yields null instead of preferences whenever the host running this code is not in the
		// Windows family.
		return isCurrentOSValid() ? PREFERENCES : null;
	}

	@Override
	public boolean supportsGrid() {
		return true;
	}

	@Override
	public Color getGridColor() {
		return new Color( 127,170,245 );
	}

	@Override
	public IntegrationUtils getRemotePreferences( OSUtils.OSFamily os, boolean x64 ) {
		// Builds preferences for a remote grid target described by os and x64, regardless of the
		// local OS; a non-Windows target gets null.
		if ( isOSValid( os ) ) {
			return new JScriptUtils( os, x64 );
		}
		return null;
	}

	@Override
	public Class<JScriptIntegration> getIntegrationClass() {
		return JScriptIntegration.class;
	}

	
	/**
	 * @param nodeXML an {@link XMLElement XML element} storing the <b>intermediate v4</b>
	 *        workflow node definition.
	 */
	private void fixIntermediateV4LineTermination( final XMLElement nodeXML ) {
		// Only a numeric value is rewritten: 0 becomes DOS, 1 becomes UNIX and any other number,
		// such as -1 or 7, becomes PLATFORM_DEPENDENT. A missing attribute, or one that is not a
		// number and so throws NumberFormatException, is left untouched.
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
		nodeXML.setStringAttribute( "type", JScriptNode.class.getName() );

		
		// change the termination mode... (drop the language)
		nodeXML.removeAttribute( V3_SCRIPTNODE_LANGUAGE_ATTR );
		// An absent termination attribute falls back to -1, platform mode.
		final int termination = nodeXML.getIntAttribute( V3_SCRIPTNODE_TERMINATION_ATTR, V3_TERMINATION_PLATFORM_MODE );
		switch ( termination ) {
		case V3_TERMINATIONDOS_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.DOS ); break;
		case V3_TERMINATIONUNIX_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.UNIX ); break;
		// Unlike the intermediate v4 path, platform mode here is resolved against the
		// line.separator property of the JVM doing the load instead of being stored as
		// PLATFORM_DEPENDENT.
		case V3_TERMINATION_PLATFORM_MODE: nodeXML.setEnumAttribute( "termination", LineSeparator.getLineSeparator( System.getProperty( "line.separator") ) ); break;
		// Any other code only logs a warning, and the attribute keeps its old numeric value.
		default: Logger.getLogger( this.getClass().getPackage().getName() ).warning( "Unrecognized termination: " + termination );
		}
		
		// add the varnames...
		nodeXML.setStringAttribute( "cwd", V3_JSCRIPTJOB_CWD_VAR );
		nodeXML.setStringAttribute( "idvar", V3_JSCRIPTJOB_ID_VAR );
		nodeXML.setStringAttribute( "uservar", V3_JSCRIPTJOB_USER_VAR );
		nodeXML.setStringAttribute( "prjvar", V3_JSCRIPTJOB_PRJ_VAR );
		nodeXML.setStringAttribute( "exitvar", V3_JSCRIPTJOB_EXIT_VAR );
	}

	
	/**
	 * @param nodeXML an {@link XMLElement XML element} to be evaluated.
	 * @return TRUE if the XML element is a Workflow 3.0 JScript Node, FALSE otherwise.
	 */
	private boolean isVersion3JScriptNode( final XMLElement nodeXML ) {
		boolean v3 = false;
		
		// check the type...
		final String className = nodeXML.getStringAttribute( "type" );
		// Both the type and the language must match; a node of the legacy type with no language
		// attribute reads as 0 and yields false.
		if ( className.equals( V3_SCRIPTNODE_CLASSNAME ) ) {
			// check the language...
			try {
				// A language value that is not an integer raises XMLParseException, which is
				// swallowed so the node is simply not recognized.
				v3 = V3_SCRIPTNODE_LANGUAGE_JSCRIPT == nodeXML.getIntAttribute( V3_SCRIPTNODE_LANGUAGE_ATTR, 0 );
			} catch ( final XMLParseException ex ) {
				// nothing...
			}
		}
		
		return v3;
	}


	@Override
	public boolean canReadNode( final XMLElement geometryXML, final XMLElement nodeXML ) {
		// Accepts everything the superclass accepts, plus legacy generic script nodes tagged with
		// the JScript language code.
		return super.canReadNode( geometryXML, nodeXML ) || isVersion3JScriptNode( nodeXML );
	}


	@Override
	public Node readNode( final XMLGeometry xmlGeometry, final WorkflowGeometry geometry, final XMLElement nodeXML ) throws Exception {
		final String className = nodeXML.getStringAttribute( "type" );
		// The type must be read before any rewriting, because convertScriptNodes replaces it;
		// every other node is treated as intermediate v4 and only has its termination fixed.
		if ( className.equals( V3_SCRIPTNODE_CLASSNAME ) ) {
			convertScriptNodes( nodeXML );
		} else {
			fixIntermediateV4LineTermination( nodeXML );
		}

		
		// For example, an INPUTVAR child with varid 12 and varname x becomes a PORT_MAPPING
		// element with connector 1, nodeid 12 and a NamePort named x that is typed by node 12's
		// data class; OUTPUTVAR children follow the same steps with connector 3.
		for ( final XMLElement child : nodeXML.getChildren() ) {
			if ( V3_INPUT_TAG.equalsIgnoreCase( child.getName() ) ) {
				nodeXML.removeChild( child );
				
				// A varid that the geometry does not contain, including the default 0 when the
				// attribute is absent, drops the variable entirely, since the child has already
				// been removed.
				final Integer nodeId = child.getIntAttribute( V3_VAR_ATTR, 0 );
				if ( xmlGeometry.contains( nodeId ) ) {
					final String name = child.getStringAttribute( V3_NAME_ATTR );
					final XMLElement inputXML = new XMLElement();
					inputXML.setName( "PORT_MAPPING" );
					inputXML.setIntAttribute( "connector", 1 );
					inputXML.setIntAttribute( "nodeid", nodeId );
					
					final Class<?> dataClass = xmlGeometry.getDataClass( nodeId.intValue() );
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
					
					final Class<?> dataClass = xmlGeometry.getDataClass( nodeId.intValue() );
					final Port port = new NamePort( dataClass, name );
					outputXML.addChild( port.toXMLElement() );
					nodeXML.addChild( outputXML );
				}
			}
		}

		
		// Built from the rewritten XML, so the constructor sees only converted attributes and
		// PORT_MAPPING children.
		return new JScriptNode( geometry, nodeXML );
	}


	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper( GridApplicationNode applicationNode ) {
		// The cast throws ClassCastException for any node that is not a JScriptNode.
		return new JScriptIntegrationHelper( (JScriptNode) applicationNode );
	}

}
