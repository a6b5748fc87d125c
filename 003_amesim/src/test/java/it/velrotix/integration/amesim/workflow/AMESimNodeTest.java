/*
 * Checks the AMESim node's validate, the reading of an older node type whose model is a URL and
 * whose parameters are input and output elements, and the import of a dropped file through the
 * manager. Validation errors come back as strings prefixed with the node's name. The errors helper
 * uses a fresh validator on each call.
 */
package it.velrotix.integration.amesim.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.amesim.job.AMESimJobTest;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AMESim node's checks, and the nodes its manager makes from an old version's XML and from a dropped file. */
class AMESimNodeTest
{
	private static final String DESCRIPTOR = "/it/velrotix/integration/amesim/nodemanagers.list";

	@TempDir
	Path dir;

	private static String label(String key)
	{
		return AMESimNodeManager.getString(key);
	}

	private static List<String> errors(AMESimNode node)
	{
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		return validator.getErrors();
	}

	@Test
	void validationWantsAReadableModelFoundAmongTheInputFilesWhenRelativeAndNamedPorts() throws Exception
	{
		// A blank port name is reported against In2, the input node that feeds it, and it must be
		// the only error.
		AMESimNode node = AMESimJobTest.read(dir, "", new String[][] { { " ", "1" } }, "flow");
		assertEquals(List.of("AM1: " + label("amesim.error.parameter") + ": In2"), errors(node));
		// With relative set, the model must be found among the input files. Here it isn't, so that
		// error must appear.
		node.setRelative(true);
		assertTrue(errors(node).contains("AM1: " + label("amesim.error.model.relative.file")));
		node.setModel(new File(dir.toFile(), "none.ame"));
		// A missing model file must make the model-file error come first.
		assertEquals("AM1: " + label("amesim.error.model.file"), errors(node).get(0));
	}

	@Test
	void version3NodeTakesItsModelFromTheUrlAndItsParametersAsPorts() throws Exception
	{
		// The XML uses the old node type name and a url attribute, and the manager must map both
		// onto an AMESimNode.
		DefaultWorkflowGeometry geometry = HostRuns.read(AMESimNodeManager.class.getResource(DESCRIPTOR),
			"<GEOMETRY><NODE type='it.velrotix.procint.workflow.AMESimNode' id='1' name='Old' url='file:/models/my%20pump.ame'>"
			+ "<input varid='2' parameter='speed'/><input varid='9' parameter='lost'/><output varid='3' parameter='flow'/></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='N' datatype='java.lang.Double' value='1'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Q' datatype='java.lang.Double'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/></GEOMETRY>",
			dir.toFile());
		AMESimNode node = (AMESimNode) geometry.getNodeFromName("Old");
		// The %20 in the URL must come back as a space in the model file's path.
		assertEquals(new File("/models/my pump.ame"), node.getModelFile());
		assertEquals("speed", ((NamePort) node.getPort(1, 2)).getName());
		assertEquals("flow", ((NamePort) node.getPort(3, 3)).getName());
		assertEquals(Double.class, node.getPort(3, 3).getDataClass());
		// The input with varid 9 has no node in the geometry, so no port is made for it.
		assertNull(node.getPort(1, 9));
	}

	@Test
	void droppedModelOrPackageBecomesANodeOnIt() throws Exception
	{
		AMESimNodeManager manager = new AMESimNodeManager();
		// A .pck package is accepted but the upper-case .AME is not, so the extension check is
		// case-sensitive.
		assertTrue(manager.canImportFile(new File("a.pck")));
		assertFalse(manager.canImportFile(new File("a.AME")));
		DefaultWorkflowGeometry geometry = HostRuns.geometry(AMESimNodeManager.class.getResource(DESCRIPTOR), dir.toFile());
		File model = new File(dir.toFile(), "pump.ame");
		AMESimNode node = (AMESimNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), model);
		assertEquals(model, node.getModelFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
