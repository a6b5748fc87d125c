/*
 * Registers Abaqus as a workflow node type. Nodes come either from an imported .odb file, placed
 * at the given point with the file's URI as ODB, or from stored XML, which is first migrated and
 * then passed to the ABAQUSNode constructor. The manager also supplies the node's editor, help
 * set, toolbar icons, grid color, local and remote preferences, and the integration and
 * introspection classes. Its static getString and getIcon read one resource bundle and are used by
 * other Abaqus classes as well.
 */
package it.velrotix.integration.abaqus.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.abaqus.ABAQUSUtils;
import it.velrotix.integration.abaqus.job.ABAQUSIntegrationHelper;
import it.velrotix.integration.abaqus.props.ABAQUSPort;
import it.velrotix.integration.abaqus.remote.ABAQUSIntegration;
import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.integration.abaqus.workflow.gui.swing.ABAQUSGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.export.FileFormat;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

import org.w3c.dom.Document;

public class ABAQUSNodeManager extends JobAgentIntegrationNodeManager {
	public static final ClassLoader CLASS_LOADER = ABAQUSNodeManager.class.getClassLoader();
	
	/**
	 * Must stay declared above TOOLTIP, HELPSET and ODB_FORMAT: static fields initialize in source
	 * order, and those call getString, which would otherwise hit a null bundle.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.abaqus.resources.abaqus");
	private static final String LICENSE_KEY = "abaqus";
	private static final ABAQUSUtils preferences = new ABAQUSUtils();

	@Override
	public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException {

		ABAQUSNode abaqusNode = new ABAQUSNode(
				workflow.getWorkflowModel().getWorkflowGeometry(),
				workflow.getSubsystemId(), (int) point.getX(), (int) point.getY());
		// If addNode vetoes the node, the exception propagates and the ODB file is never set;
		// point coordinates above are truncated to int.
		workflow.getWorkflowModel().addNode(abaqusNode);
	
		abaqusNode.setOdbFile(file.toURI());

		return abaqusNode;
	}

	@Override
	public boolean canImportFile(File f) {
		// Matches on '.' plus ODB_FORMAT's extension with case-sensitive endsWith, so a name
		// differing only in letter case is rejected.
		return f.getName().endsWith('.' + ODB_FORMAT.getExtension());
	}

	public static String getString(String key) {
		return RESOURCES.getString(key);
	}

	public static ImageIcon getIcon(String key) {
		// The bundle value is a class-path resource path loaded through CLASS_LOADER; getResource
		// returns null when nothing exists at that path.
		return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
	}

	@Override
	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	private static final String TOOLTIP = getString("abaqus.tooltip");
	private static final String HELPSET = getString("abaqus.helpset");

	public static final FileFormat ODB_FORMAT = new FileFormat(getString("abaqus.file.filter.odb"), "odb", null, false);

	/**
	 * Shared by every manager instance: created on the first getNodeConfigurationEditor call and
	 * returned unchanged afterwards.
	 */
	private static NodeConfigurationEditor EDITOR;

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null) {
			EDITOR = new ABAQUSGNodeEditor();
		}
		return EDITOR;
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		// HELPSET is a resource name resolved against the same class loader that loaded this
		// class.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	@Override
	public Class<ABAQUSNode> getNodeClass() {
		return ABAQUSNode.class;
	}

	@Override
	public String getDescriptorName() {
		return TOOLTIP;
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_CAE;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public Icon getToolBarNormalIcon() {
		return ABAQUSNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return ABAQUSNode.ICON16;
	}

	@Override
	public IntegrationUtils getPreferences() {
		return preferences;
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		return true;
	}

	@Override
	public boolean supportsGrid() {
		return true;
	}

	@Override
	public Color getGridColor() {
		return new Color(89, 212, 204);
	}

	/**
	 * Unlike getPreferences, which returns the one shared instance, this builds new settings on
	 * each call for the given OS family and architecture.
	 */
	@Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
		return new ABAQUSUtils(os, x64);
	}

	/**
	 * Same instance getPreferences returns, exposed statically with its concrete ABAQUSUtils type.
	 */
	public static ABAQUSUtils getNodePreferences() {
		return preferences;
	}
	
	@Override
	public Node readNode(XMLGeometry xmlGeometry,
			WorkflowGeometry workflowGeometry, XMLElement node)
			throws Exception {
		// An existing "url" attribute (an old node's ODB) is copied to the ODB file attribute,
		// overwriting any value there, before the node is built.
		if (node.getStringAttribute("url") != null) {
			node.setStringAttribute(ABAQUSNode.ODB_FILE_ATTR, node.getStringAttribute("url"));
		}
		// Only the first ABAQUSPort without a position triggers removal; the loop then stops, so
		// PORT_MAPPING children are removed at most once.
		Collection<XMLElement> allchildren= node.getAllChildrenByTagName("PORT");
		for (XMLElement xmlElement : allchildren) {
			if(xmlElement.getAttribute("classname").equals(ABAQUSPort.class.getName())){
				// a port without a "position" attribute invalidates the stored port mappings
				if (xmlElement .getAttribute("position")==null ) {
					node.removeChildrenFromParent("PORT_MAPPING");
					break;
				}
			}
		}
		
		// Built after the XML edits so the constructor reads the migrated ODB attribute and the
		// pruned mappings.
		return new ABAQUSNode(workflowGeometry, node);
	}
	@Override
	public Class< ? extends IntegrationJob< ? >> getIntegrationClass() {
		return ABAQUSIntegration.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		// The node must be an ABAQUSNode; any other GridApplicationNode fails this cast with
		// ClassCastException.
		return new ABAQUSIntegrationHelper((ABAQUSNode) applicationNode);
	}

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode applicationNode) throws Exception {
		return new Introspector<ABAQUSNode>((ABAQUSNode) applicationNode) {

			@Override
			protected void postIntrospection(int exitValue) throws Exception {
				// inject the signature into the result file
				if (exitValue == 0) {
					// The whole UTF-16 document is parsed before the output stream opens, because
					// opening FileOutputStream truncates the same file; a non-zero exit leaves it
					// untouched.
					final Document introspectionTree = XMLUtils.read(new InputStreamReader(new FileInputStream(getIntrospectionResultFile()), "UTF-16"));
					introspectionTree.getDocumentElement().setAttribute("signature", computeSignature());
					XMLUtils.write(introspectionTree, new OutputStreamWriter(new FileOutputStream(getIntrospectionResultFile()), "UTF-16"));
				}
			}

		};
	}
}
