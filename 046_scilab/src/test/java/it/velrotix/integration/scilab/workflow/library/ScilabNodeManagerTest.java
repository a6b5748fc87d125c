/*
 * Checks the Scilab node manager that the module's descriptor registers. It reaches the manager
 * through a geometry that HostRuns builds from that descriptor, not by constructing it. Each test
 * builds its own geometry, so the tests share no state: one imports a script file, one reads a
 * node from workflow XML, and one reads the static node preferences.
 */
package it.velrotix.integration.scilab.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.scilab.ScilabUtils;
import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Scilab manager that the module's descriptor registers: importing a script, an old node, its preferences. */
class ScilabNodeManagerTest
{
	/**
	 * A classpath resource: the leading slash makes getResource resolve it from the classpath
	 * root, not from this package.
	 */
	private static final String DESCRIPTOR = "/it/velrotix/integration/scilab/nodemanagers.list";

	@Test
	void importsAnSceFileAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(ScilabNodeManager.class.getResource(DESCRIPTOR), null);
		// The manager is looked up by the node class it handles, so the cast holds only while the
		// descriptor registers ScilabNodeManager for ScilabNode.
		ScilabNodeManager manager = (ScilabNodeManager) geometry.getNodeLibrary().getNodeManager(ScilabNode.class);
		File file = new File("/data/model.sce");
		assertTrue(manager.canImportFile(file));
		// Only the .sce extension is accepted; a .sci file in the same directory is refused.
		assertFalse(manager.canImportFile(new File("/data/model.sci")));
		// The import needs a canvas on a model of the same geometry, and the node it returns must
		// land in that geometry.
		Node node = manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		// The script is kept as a URI equal to file.toURI(), and the test never creates the file,
		// so importing stores the location without reading it.
		assertEquals(file.toURI(), ((ScilabNode) node).getScript());
		assertTrue(geometry.getNodes().contains(node));
	}

	@Test
	void readsTheScriptOfAnOldNodeFromItsUrl() throws Exception
	{
		// The old node gives its script in a url attribute, and both the getter and the XML
		// written back must keep the relative text old.sce as it was read.
		DefaultWorkflowGeometry geometry = HostRuns.read(ScilabNodeManager.class.getResource(DESCRIPTOR),
			"<GEOMETRY><NODE type=\"" + ScilabNode.class.getName() + "\" id=\"1\" name=\"Old\" url=\"old.sce\"/></GEOMETRY>",
			null);
		ScilabNode node = (ScilabNode) geometry.getNodeFromName("Old");
		assertEquals("old.sce", node.getScript().toString());
		assertEquals("old.sce", node.toXMLElement().getStringAttribute(ScilabNode.SCRIPT_ATTR));
	}

	@Test
	void preferencesGiveTheForkedEngineTheInstalledScilab() throws Exception
	{
		ScilabUtils preferences = ScilabNodeManager.getNodePreferences();
		Map<String, String> env = preferences.getEnvironment();
		// SCI must name a Scilab installation root; the check looks for
		// modules/core/etc/core.start under it and prints the value when it fails.
		assertTrue(new File(env.get("SCI"), "modules/core/etc/core.start").isFile(), env.get("SCI"));
		// The Scilab library directory must come first, then the JNI one, joined by the platform
		// path separator.
		assertTrue(env.get("LD_LIBRARY_PATH").startsWith("/usr/lib/scilab" + File.pathSeparator + "/usr/lib/jni"));
		// Every classpath entry must exist on disk; the list itself is the failure message.
		assertTrue(preferences.getClassPath().stream().allMatch(File::exists), preferences.getClassPath().toString());
	}
}
