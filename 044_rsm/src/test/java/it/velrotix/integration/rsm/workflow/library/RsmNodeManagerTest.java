/*
 * Exercises the RSM node manager inside a host geometry that HostRuns builds from the module's
 * descriptor, with the temporary folder as the workflow folder. One test checks the file filter
 * and that an imported node keeps the file and joins the geometry. Two tests read old geometry XML
 * whose relative url attribute must resolve against that folder, one of them with a
 * percent-encoded name. The last test builds a node on a saved function, answers the introspection
 * dialog once its OK button is enabled, and reads the XML that comes back.
 */
package it.velrotix.integration.rsm.workflow.library;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.rsm.RsmFiles;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The manager's jobs: importing an .rsm file, reading an old node, and the introspection its chooser shows. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RsmNodeManagerTest
{
	/**
	 * JUnit makes a new folder for each test; it is passed as the workflow folder, so relative
	 * file names in node XML are looked up inside it.
	 */
	@TempDir
	Path dir;

	@Test
	void importsAnRsmFileAsANewNode() throws Exception
	{
		DefaultWorkflowGeometry geometry = HostRuns.geometry(RsmFiles.DESCRIPTOR, dir.toFile());
		RsmNodeManager manager = (RsmNodeManager) geometry.getNodeLibrary().getNodeManager(RsmNode.class);
		// This file is never created: the manager is expected to accept and import a path that
		// does not exist.
		File file = new File("/data/cost.rsm");
		assertTrue(manager.canImportFile(file));
		// The name contains ".rsm" but does not end with it, so this pins that the extension must
		// end the name.
		assertFalse(manager.canImportFile(new File("/data/cost.rsm.txt")));
		// The canvas is built on a new model of the same geometry; the point is where the node is
		// dropped.
		RsmNode node = (RsmNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(10, 20), file);
		// An imported node keeps the file's absolute URI, unlike old nodes below, which keep their
		// url relative.
		assertEquals(file.toURI(), node.getRsmFile());
		assertTrue(geometry.getNodes().contains(node));
	}

	@Test
	void anOldNodeTakesItsUrlAsItsFileAndItsPortsAsIntegrationPorts() throws Exception
	{
		// The function is saved under the workflow folder so that the old node's relative url can
		// find it.
		RsmFiles.save(dir.resolve("old.rsm").toFile(), RsmFiles.function("MassOld", new String[] { "a" }, "mass", new double[] { 0, 3 }, null, true));
		// The PORT_MAPPING elements bind connector 1 to the port "a" fed by input node 2, and
		// connector 3 to the port "mass" that feeds output node 3; the edges repeat these links.
		RsmNode node = (RsmNode) HostRuns.read(RsmFiles.DESCRIPTOR, "<GEOMETRY><NODE type=\"" + RsmNode.class.getName()
			+ "\" id=\"1\" name=\"Old\" url=\"file:old.rsm\" specification=\"3.0\">"
			+ "<PORT_MAPPING connector=\"1\" nodeid=\"2\"><PORT classname=\"it.velrotix.workflow.NamePort\" dataclassname=\"java.lang.Double\" name=\"a\"/></PORT_MAPPING>"
			+ "<PORT_MAPPING connector=\"3\" nodeid=\"3\"><PORT classname=\"it.velrotix.workflow.NamePort\" dataclassname=\"java.lang.Double\" name=\"mass\"/></PORT_MAPPING></NODE>"
			+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"A\" datatype=\"java.lang.Double\" value=\"1\"/>"
			+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"3\" name=\"Mass\" datatype=\"java.lang.Double\"/>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/><EDGE from=\"1\" fromconnector=\"3\" to=\"3\" toconnector=\"0\"/>"
			+ "</GEOMETRY>", dir.toFile()).getNodeFromName("Old");
		// The "file:" prefix is dropped and the name stays relative ("old.rsm"), not resolved to
		// an absolute path.
		assertEquals("old.rsm", node.getRsmFile().toString());
		// the class is read from the file, found below the workflow's folder
		assertEquals("standin.rsm.PolynomialRSM", node.getRSMClass());
		// The casts check that the old NamePort entries were read as IntegrationPorts, one on
		// input connector 1 and one on output connector 3.
		IntegrationPort in = (IntegrationPort) node.getPorts(1).iterator().next();
		IntegrationPort out = (IntegrationPort) node.getPorts(3).iterator().next();
		assertEquals("input", in.getAttributes().get("icon"));
		assertEquals("output", out.getAttributes().get("icon"));
		// A Double output is described with the datatype "scalar".
		assertEquals("scalar", out.getAttributes().get("datatype"));
	}

	@Test
	void anOldNodeFindsAFileWhoseUrlHasAnAccentAndAPlus() throws Exception
	{
		RsmFiles.save(dir.resolve("massa+è.rsm").toFile(), RsmFiles.function("MassOld", new String[] { "a" }, "mass", new double[] { 0, 3 }, null, true));
		// "%C3%A8" is the UTF-8 percent encoding of "è"; the '+' has to stay a literal plus, not
		// turn into a space as it would in form encoding.
		RsmNode node = (RsmNode) HostRuns.read(RsmFiles.DESCRIPTOR, "<GEOMETRY><NODE type=\"" + RsmNode.class.getName()
			+ "\" id=\"1\" name=\"Old\" url=\"file:massa+%C3%A8.rsm\" specification=\"3.0\"/></GEOMETRY>", dir.toFile()).getNodeFromName("Old");
		assertEquals("massa+è.rsm", node.getRsmFile().toString());
		// The class can only be read if the decoded name matched the saved file.
		assertEquals("standin.rsm.PolynomialRSM", node.getRSMClass());
	}

	@Test
	void theIntrospectionListsScalarsVectorsWithTheirIndexesAndTheOutput() throws Exception
	{
		// The inputs come in the order w[3], t, w[1], so the vector w is split around the scalar
		// t.
		File file = RsmFiles.save(dir.resolve("load.rsm").toFile(), RsmFiles.function("Load", new String[] { "w[3]", "t", "w[1]" }, "load",
			new double[] { 0, 1, 1, 1 }, null, false));
		DefaultWorkflowGeometry geometry = HostRuns.geometry(RsmFiles.DESCRIPTOR, dir.toFile());
		RsmNode node = new RsmNode(geometry, 0, 0, 0);
		geometry.addNode(node);
		node.setRsmFile(file.toURI());
		node.setFunctionName("Load");
		// The introspector comes from the node's own manager; it loads the intro file before the
		// introspection starts.
		Introspector<?> introspector = (Introspector<?>) node.getNodeManager().getIntrospector(node);
		introspector.loadIntroFile();
		// The handler has to be registered before the introspection starts, because starting it
		// opens the progress dialog; it waits until a progress bar and an enabled OK button are
		// both present, then clicks OK.
		whenShown(dialog -> find(dialog, JProgressBar.class, null) != null
			&& findWhere(dialog, JButton.class, b -> SwingUtils.OK_LABEL.equals(b.getText()) && b.isEnabled()) != null,
			progress -> find(progress, JButton.class, SwingUtils.OK_LABEL).doClick());
		introspector.startIntrospectionThread(null);
		Element intro = introspector.getXMLIntrospection();
		List<Element> inputs = XMLUtils.getChildElementsByTagName(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO"), "PARAMETER");
		// The scalar t is listed first, even though w appeared before it in the saved inputs.
		assertEquals("t", inputs.get(0).getAttribute("name"));
		assertEquals("input", inputs.get(0).getAttribute("icon"));
		assertEquals("w", inputs.get(1).getAttribute("name"));
		// Both w[3] and w[1] are merged into a single "w" parameter: indexesList keeps the indexes
		// in the order they were met (3, then 1), and dimensions counts the two entries.
		assertEquals("3,1", inputs.get(1).getAttribute("indexesList"));
		assertEquals("2", inputs.get(1).getAttribute("dimensions"));
		// The output section holds the single output "load".
		Element output = XMLUtils.getChildElementByTagName(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"), "PARAMETER");
		assertEquals("load", output.getAttribute("name"));
	}
}
