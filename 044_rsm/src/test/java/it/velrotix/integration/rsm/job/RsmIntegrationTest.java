/*
 * Runs RsmNode jobs as the host does, on workflows built as XML. Each input helper gives two
 * pieces: a port mapping inside node 1, and a data node with its edge into node 1. run joins them,
 * adds the Double output port "cost" wired to output node 9, reads the geometry, and sets up and
 * runs the job through HostRuns. Functions are saved to .rsm files by RsmFiles, or read with
 * RSMUtils.read for the design-space case. The helper is kept in a field so the job folder can be
 * deleted after each test.
 */
package it.velrotix.integration.rsm.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.integration.rsm.RsmFiles;
import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The RSM node's job as the host runs it: the function evaluated on the input values mapped by name. */
class RsmIntegrationTest
{
	/**
	 * The opening of an IntegrationPort element; callers complete it with dataclassname, name and
	 * any extra attributes.
	 */
	private static final String PORT = "<PORT classname=\"it.velrotix.integration.utils.props.IntegrationPort\" ";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the input of the port (name, data class, more attributes) fed by the data node of that id, type and value */
	private static String[] input(int id, String name, String dataClass, String attributes, String type, String value)
	{
		// Element 0 maps connector 1 of node 1 to the data node's id. Element 1 is the data node,
		// named in upper case, plus an edge from its connector 2 into connector 1 of node 1. All
		// inputs share connector 1 and differ by data node id.
		return new String[] { "<PORT_MAPPING connector=\"1\" nodeid=\"" + id + "\">" + PORT + "dataclassname=\"" + dataClass + "\" name=\""
			+ name + "\" " + attributes + "/></PORT_MAPPING>", "<NODE type=\"it.velrotix.procint." + type + "\" id=\"" + id + "\" name=\""
			+ name.toUpperCase() + "\" datatype=\"" + dataClass + "\" " + value + "/><EDGE from=\"" + id
			+ "\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>" };
	}

	private static String[] scalar(int id, String name, String value)
	{
		// A Double input node holding the given value as text, NaN included.
		return input(id, name, "java.lang.Double", "", "workflow.InputNode", "value=\"" + value + "\"");
	}

	/** @return the outputs of the run of the node with those attributes and inputs, its output named cost */
	private Map<String, Object> run(String attributes, String[]... inputs) throws Exception
	{
		// Ports go inside node 1's element; data nodes and edges go after it in the geometry.
		StringBuilder ports = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		for (String[] input : inputs)
		{
			ports.append(input[0]);
			nodes.append(input[1]);
		}
		RsmNode node = (RsmNode) HostRuns.read(RsmFiles.DESCRIPTOR, "<GEOMETRY><NODE type=\"" + RsmNode.class.getName()
			+ "\" id=\"1\" name=\"Rsm1\" " + attributes + ">" + ports
			+ "<PORT_MAPPING connector=\"3\" nodeid=\"9\">" + PORT + "dataclassname=\"java.lang.Double\" name=\"cost\"/></PORT_MAPPING></NODE>"
			+ nodes + "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"9\" name=\"Cost\" datatype=\"java.lang.Double\"/>"
			+ "<EDGE from=\"1\" fromconnector=\"3\" to=\"9\" toconnector=\"0\"/></GEOMETRY>", dir.toFile()).getNodeFromName("Rsm1");
		// Kept in the field for deleteJobDir after the test.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void theFunctionOfTheFileIsEvaluatedOnTheInputsTakenByTheirNames() throws Exception
	{
		// the function's inputs in the other order than the node's ports
		RsmFiles.save(dir.resolve("cost.rsm").toFile(), RsmFiles.function("CostPoly", new String[] { "y", "x" }, "cost",
			new double[] { 1, 2, -0.5 }, new double[] { 0, 0.25 }, false));
		// The function's inputs are y then x. The coefficients are c0 = 1, 2 for y and -0.5 for x;
		// the squares are 0 for y and 0.25 for x. With x = 4 and y = 2: 1 + 4 - 2 + 0.25 * 16 = 7.
		Map<String, Object> outputs = run("rsmfile=\"cost.rsm\" rsmFunction=\"CostPoly\" outVar=\"cost\" numberOfInVar=\"2\"", scalar(2, "x", "4"),
			scalar(3, "y", "2"));
		// Status 0 is a completed run.
		assertEquals(0, outputs.get("status"));
		assertEquals(1 + 2 * 2 - 0.5 * 4 + 0.25 * 16, (Double) outputs.get("cost"), 1e-12);
	}

	@Test
	void theItemsOfAVectorInputFeedTheElementsTheirIndexesName() throws Exception
	{
		RsmFiles.save(dir.resolve("load.rsm").toFile(), RsmFiles.function("Load", new String[] { "w[3]", "t", "w[1]" }, "cost",
			new double[] { 0.5, 1, 10, 100 }, null, false));
		// indexesList 3,1 maps the vector's items 7 and 9 to w[3] = 7 and w[1] = 9. The function's
		// order is w[3], t, w[1], so the result is 0.5 + 1 * 7 + 10 * 2 + 100 * 9 = 927.5.
		Map<String, Object> outputs = run("rsmfile=\"load.rsm\" rsmFunction=\"Load\" outVar=\"cost\" numberOfInVar=\"2\"",
			input(2, "w", "[D", "dimensions=\"2\" indexesList=\"3,1\"", "vectorinput.workflow.VectorInputNode", "dim0size=\"2\" value=\"7 9\""),
			scalar(3, "t", "2"));
		assertEquals(0.5 + 7 + 10 * 2 + 100 * 9, (Double) outputs.get("cost"), 1e-12);
	}

	@Test
	void aFunctionOfTheDesignSpaceSavedByAnOldVersionIsEvaluated() throws Exception
	{
		// The function is saved in the old form, with its parameters as plain arguments, then
		// read. The node has no rsmfile and finds it by name with rsmFromDesignSpace.
		RSMUtils.read(RsmFiles.save(dir.resolve("mass.rsm").toFile(),
			RsmFiles.function("MassOld", new String[] { "x", "y" }, "mass", new double[] { 0, 3, 4 }, null, true)));
		Map<String, Object> outputs = run("rsmFunction=\"MassOld\" outVar=\"mass\" numberOfInVar=\"2\" rsmClass=\"standin.rsm.PolynomialRSM\""
			+ " rsmFromDesignSpace=\"true\"", scalar(2, "x", "1.5"),
			scalar(3, "y", "0.5"));
		// 0 + 3 * 1.5 + 4 * 0.5 = 6.5. The value is under "cost" because that is the node's output
		// port name, even though outVar is mass.
		assertEquals(6.5, (Double) outputs.get("cost"), 1e-12);
	}

	@Test
	void aNaNInputStopsTheRunNamingTheVariable() throws Exception
	{
		RsmFiles.save(dir.resolve("cost.rsm").toFile(), RsmFiles.function("CostPoly", new String[] { "x", "y" }, "cost",
			new double[] { 1, 2, 3 }, null, false));
		Exception error = assertThrows(Exception.class,
			() -> run("rsmfile=\"cost.rsm\" rsmFunction=\"CostPoly\" outVar=\"cost\" numberOfInVar=\"2\"", scalar(2, "x", "1"),
				scalar(3, "y", "NaN")));
		// The message is the node's NaN text, then ": " and the name of the variable that was NaN.
		assertEquals(RsmNodeManager.getString("rsm.error.input.nan") + ": y", error.getMessage());
	}
}
