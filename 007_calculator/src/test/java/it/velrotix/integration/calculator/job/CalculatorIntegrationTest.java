/*
 * Runs calculator node jobs on JavaScript and checks their results. Each test builds a workflow
 * string in read, from the script, the node attributes and the port specs, and loads it as the
 * host would. validate checks the node's errors and warnings. setUp and run go through HostRuns
 * and keep the helper so @AfterEach can delete its job directory. The cases cover scalar, array
 * and string values, failing inputs and outputs, the engine's test steps, validation messages,
 * legacy expressions and importing a dropped script.
 */
package it.velrotix.integration.calculator.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calculator's jobs as the host joins them: the node read from a workflow through the manager that the module's
 * descriptor registers, its bean made by CalculatorIntegrationHelper, then CalculatorIntegration run on Rhino.
 */
class CalculatorIntegrationTest
{
	/**
	 * The class name of a design database, used as the data type of a port that is both an input
	 * and an output.
	 */
	private static final String DB = "it.velrotix.frontier.design.FrontierDesignDB";

	@TempDir
	Path dir;

	/**
	 * Holds the geometry last read, so that the import test can put a canvas on it.
	 */
	private DefaultWorkflowGeometry geometry;
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * Reads a workflow with the node Calculator1 (script file run.js unless the script is null, node attributes and
	 * children as given) and the data nodes of its ports: each "name:in|out:class[:value]".
	 */
	private CalculatorNode read(String script, String attributes, String children, String... ports) throws Exception
	{
		// A null script writes no file and leaves out the scriptfile attribute, which lets an
		// embedded EXPRESSION take its place. An empty string still writes an empty run.js.
		if (script != null)
		{
			Files.writeString(dir.resolve("run.js"), script);
		}
		StringBuilder node = new StringBuilder("<NODE type='" + CalculatorNode.class.getName() + "' id='1' name='Calculator1' "
			+ (script == null ? "" : "scriptfile='run.js' ") + attributes + ">" + children);
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
		{
			// A spec such as X:in:java.lang.Double:2 gives the name X, direction in, the class and
			// the value 2. Only p[3] is read as the value, so a value must not contain a colon.
			// For [D:1 2.5 3 the value is the space-separated array.
			String[] p = ports[i].split(":");
			boolean in = p[1].equals("in");
			// Inputs map to connector 1 and outputs to connector 3, and the data node for the spec
			// at index i gets id i + 2. The third spec, for example, maps to node 4.
			node.append(String.format("<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='%s' dataclassname='%s'"
				+ " name='%s'/></PORT_MAPPING>", in ? 1 : 3, i + 2, NamePort.class.getName(), p[2], p[0]));
			// The value attribute is written only when the spec has a fourth part.
			data.append(String.format("<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='%s' datatype='%s'%s/>",
				in ? "Input" : "Output", i + 2, p[0], p[2], p.length > 3 ? " value='" + p[3] + "'" : ""));
			// An input at index 0 gets an edge from node 2, connector 2, to node 1, connector 1.
			// An output at index 0 gets an edge from node 1, connector 3, to node 2, connector 0.
			data.append(String.format("<EDGE from='%d' fromconnector='%d' to='%d' toconnector='%d'/>", in ? i + 2 : 1,
				in ? 2 : 3, in ? 1 : i + 2, in ? 1 : 0));
		}
		geometry = HostRuns.read(
			CalculatorNodeManager.class.getResource("/it/velrotix/integration/calculator/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile());
		return (CalculatorNode) geometry.getNodeFromName("Calculator1");
	}

	/** @return a job set up as the host sets it up for the node */
	private CalculatorIntegration setUp(CalculatorNode node) throws Exception
	{
		// Assigns helper before setUp so the job directory is deleted even when setUp throws.
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	/** Runs the node's job. @return the output values by port name */
	private Map<String, Object> run(CalculatorNode node) throws Exception
	{
		CalculatorIntegration job = setUp(node);
		Map<String, Object> result = HostRuns.run(job);
		// Status 0 means success. It is removed so that only port values remain, and the bean's
		// design id is added so tests can compare it with the id variable.
		assertEquals(0, result.remove("status"));
		result.put("designId", job.getJobBean().getDesignId());
		return result;
	}

	private List<String> validate(CalculatorNode node)
	{
		// Fails the test on any error and returns the warnings, so callers can expect an empty
		// list.
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertTrue(validator.getErrors().isEmpty(), validator.getErrors().toString());
		return validator.getWarnings();
	}

	@Test
	void runsTheScriptOnScalarVectorAndStringInputs() throws Exception
	{
		// With X = 2 and V = [1, 2.5, 3], Y = 2 * 2.5 = 5 and W = [3, 4.5, 5]. The uservar and
		// idvar attributes make who the user name and id the design id.
		CalculatorNode node = read("Y = X * V[1]; W = V.map(function (v) { return v + X; }); T = S + ' ' + who + ' ' + id;",
			"uservar='who' idvar='id'", "", "X:in:java.lang.Double:2", "V:in:[D:1 2.5 3", "S:in:java.lang.String:hi",
			"Y:out:java.lang.Double", "W:out:[D", "T:out:java.lang.String");
		assertEquals(List.of(), validate(node));
		Map<String, Object> result = run(node);
		assertEquals(5.0, result.get("Y"));
		assertArrayEquals(new double[] { 3, 4.5, 5 }, (double[]) result.get("W"));
		assertEquals("hi " + System.getProperty("user.name") + " " + result.get("designId"), result.get("T"));
	}

	@Test
	void inputNameWithSpacesIsTheTrimmedVariable() throws Exception
	{
		// The port is named " X " with spaces, but the script reads it as X, so Y = 2 * 2 = 4.
		CalculatorNode node = read("Y = X * 2;", "", "", " X :in:java.lang.Double:2", "Y:out:java.lang.Double");
		assertEquals(List.of(), validate(node));
		assertEquals(4.0, run(node).get("Y"));
	}

	@Test
	void inputWithoutValueFailsNamingTheVariable() throws Exception
	{
		CalculatorNode node = read("Y = X;", "", "", "X:in:java.lang.Double", "Y:out:java.lang.Double");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		// The message for a missing value ends in ": X", with a colon. The type mismatch below
		// ends in " Y", with a space only.
		assertEquals(CalculatorNodeManager.getString("calculator.error.no.input.value") + ": X", ex.getMessage());
	}

	@Test
	void outputTheScriptLeavesUndefinedIsATypeMismatch() throws Exception
	{
		// The script sets Z but never Y, so the output Y stays undefined.
		CalculatorNode node = read("Z = X;", "", "", "X:in:java.lang.Double:1", "Y:out:java.lang.Double");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(CalculatorNodeManager.getString("calculator.error.type.mismatched") + " Y", ex.getMessage());
	}

	@Test
	void performsTheFiveTestStepsOnTheEngine() throws Exception
	{
		// With no ports and an empty script, read still writes run.js, and the test steps need
		// only the engine.
		CalculatorNode node = read("", "", "");
		CalculatorIntegration job = setUp(node);
		String[] steps = helper.getTestSet();
		assertEquals(5, steps.length);
		assertTrue(job.performJobTest(0).startsWith("Rhino 1.7.15"));
		String put = CalculatorNodeManager.getString("calculator.test.put.data") + " = ";
		String get = CalculatorNodeManager.getString("calculator.test.get.data") + " = ";
		// Each step from 1 on returns the put label with a value, then the get label with a value.
		// The two values, trimmed, must be equal.
		for (int step = 1; step < steps.length; step++)
		{
			String result = job.performJobTest(step);
			int got = result.indexOf(get);
			assertEquals(result.substring(put.length(), got).trim(), result.substring(got + get.length()).trim(), steps[step]);
		}
	}

	@Test
	void validationNamesUnsetVariablesAndRejectsReservedAndAmbiguousNames() throws Exception
	{
		// new is rejected as a reserved name and E as ambiguous. The order of the warnings is
		// fixed: U is unused, Z and E are read without being inputs, and the script never assigns
		// Q.
		CalculatorNode node = read("Y = X + Z + E;", "", "", "X:in:java.lang.Double:1", "new:in:java.lang.Double:1",
			"E:in:java.lang.Double:1", "U:in:java.lang.Double:1", "Y:out:java.lang.Double", "Q:out:java.lang.Double");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("Calculator1: " + CalculatorNodeManager.getString("calculator.error.illegal.var.name") + ": new",
			"Calculator1: " + CalculatorNodeManager.getString("calculator.error.ambiguous.input.variable.name") + ": E"),
			validator.getErrors());
		assertEquals(List.of("Calculator1: " + CalculatorNodeManager.getString("calculator.error.missing.in.var") + ": U",
			"Calculator1: " + CalculatorNodeManager.getString("calculator.warning.unknown.input.var") + ": Z",
			"Calculator1: " + CalculatorNodeManager.getString("calculator.warning.unknown.input.var") + ": E",
			"Calculator1: " + CalculatorNodeManager.getString("calculator.error.missing.out.var") + ": Q"),
			validator.getWarnings());
	}

	@Test
	void designDatabaseWrittenInPlaceStaysValidOnLaterValidations() throws Exception
	{
		// db is both an input and an output. The second validation shows that the first one
		// changed nothing that makes a later validation fail.
		CalculatorNode node = read("Y = X;\ndb.setComment('x');", "", "", "X:in:java.lang.Double:1", "db:in:" + DB,
			"Y:out:java.lang.Double", "db:out:" + DB);
		assertEquals(List.of(), validate(node));
		assertEquals(List.of(), validate(node));
	}

	@Test
	void legacyExpressionIsWrittenToTheEmbeddedScript() throws Exception
	{
		// With no script file, reading writes the EXPRESSION to the embedded script under the user
		// data directory, and the run gives Y = 2 * 3 = 6.
		CalculatorNode node = read(null, "", "<EXPRESSION>Y = X * 3;</EXPRESSION>",
			"X:in:java.lang.Double:2", "Y:out:java.lang.Double");
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + CalculatorNode.CALCULATOR_SCRIPTNAME),
			node.getUriHandler().resolve(node.getScriptFile()));
		assertEquals(6.0, run(node).get("Y"));
	}

	@Test
	void importedScriptIsCopiedIntoTheNewNode() throws Exception
	{
		// Called only to set geometry, on which the canvas below is built.
		read("", "", "");
		File dropped = Files.writeString(dir.resolve("dropped.js"), "Y = 1;").toFile();
		// the host hands a dropped file only to a manager that accepts it
		assertTrue(new CalculatorNodeManager().canImportFile(dropped));
		// The import copies the dropped file into the new node's embedded script and adds the node
		// to the geometry.
		CalculatorNode node = (CalculatorNode) new CalculatorNodeManager().importFile(
			new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), dropped);
		File script = node.getUriHandler().resolve(node.getScriptFile());
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + CalculatorNode.CALCULATOR_SCRIPTNAME), script);
		assertEquals("Y = 1;", Files.readString(script.toPath()));
		assertTrue(geometry.getNodes().contains(node));
	}
}
