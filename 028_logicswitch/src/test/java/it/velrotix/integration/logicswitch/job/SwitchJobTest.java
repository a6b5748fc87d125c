/*
 * Checks the Switch node end to end: each test builds the same small workflow from XML through the
 * module's node-manager list. It then either instantiates the manager's job class and executes it,
 * or calls validate on the node. read assembles one Switch node with two input ports and three
 * exits. run turns that node into a job, and the assertions inspect the job's end event and its
 * log. The geometry is rebuilt before every test in a fresh temporary directory, so nodes parsed
 * in one test never reach another.
 */
package it.velrotix.integration.logicswitch.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.velrotix.integration.logicswitch.workflow.SwitchNode;
import it.velrotix.integration.logicswitch.workflow.library.SwitchNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nanoxml.XMLElement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Switch node's jobs as the host joins them: read through the module's descriptor, SwitchJob run as an engine
 * job that leaves through the exit whose condition matches the expression's value.
 */
class SwitchJobTest
{
	@TempDir
	Path dir;

	private DefaultWorkflowGeometry geometry;
	/**
	 * Set by run and kept, so assertions can still reach the job's log directory and messages
	 * after execute has returned.
	 */
	private AbstractJob job;

	@BeforeEach
	void createGeometry()
	{
		// The descriptor list is loaded as a class-path resource beside SwitchNodeManager, so the
		// geometry knows the node types that module registers.
		geometry = HostRuns.geometry(
			SwitchNodeManager.class.getResource("/it/velrotix/integration/logicswitch/nodemanagers.list"), dir.toFile());
	}

	private void parse(String nodes) throws Exception
	{
		XMLElement xml = new XMLElement();
		// The fragment is wrapped in a single GEOMETRY root for the parser. Attribute entities
		// such as &gt; are decoded here, which is why the logged expression shows a plain >.
		xml.parseString("<GEOMETRY>" + nodes + "</GEOMETRY>");
		geometry.parseGeometryElement(xml, null);
	}

	/** Reads Switch1 with inputs V (vector 0.5 3.5 7) and S ('go') and exits None, One, Two on conditions 0, 1, 2. */
	private SwitchNode read(String expression) throws Exception
	{
		// This is an input mapping on connector 1. The first %d is the data node's id, then comes
		// the JVM class name ([D is double[]), then the variable name the expression uses.
		String port = "<PORT_MAPPING connector='1' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='%s' name='%s'/></PORT_MAPPING>";
		// %1$d reuses the node id as the edge source, linking connector 2 of the data node to
		// connector 1 of Switch1.
		String data = "<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='%s' datatype='%s' value='%s'/>"
			+ "<EDGE from='%1$d' fromconnector='2' to='1' toconnector='1'/>";
		StringBuilder exits = new StringBuilder();
		StringBuilder conditions = new StringBuilder();
		String[] names = { "None", "One", "Two" };
		// Exit i gets id 20 + i and condition i: None is node 20 with condition 0, One is 21 with
		// 1, and Two is 22 with 2.
		for (int i = 0; i < names.length; i++)
		{
			exits.append(String.format("<NODE type='it.velrotix.procint.workflow.ExitNode' id='%d' name='%s'/>"
				+ "<EDGE from='1' fromconnector='2' to='%1$d' toconnector='0'/>", 20 + i, names[i]));
			conditions.append(String.format("<EXIT_CONDITION nodeid='%d' condition='%d'/>", 20 + i, i));
		}
		parse("<NODE type='" + SwitchNode.class.getName() + "' id='1' name='Switch1' expression='" + expression + "'>"
			+ String.format(port, 2, "[D", "V") + String.format(port, 3, "java.lang.String", "S") + conditions + "</NODE>"
			+ String.format(data, 2, "V", "[D", "0.5 3.5 7") + String.format(data, 3, "S", "java.lang.String", "go") + exits);
		return (SwitchNode) geometry.getNodeFromName("Switch1");
	}

	/** Runs the node's job as the host does. @return how it ended */
	private EngineEndEvent run(String expression) throws Exception
	{
		SwitchNode node = read(expression);
		// The job class comes from the node's manager, as the host resolves it, and must have a
		// public no-argument constructor.
		job = (AbstractJob) ((SwitchNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// The arguments are the node, a job directory under the temporary directory, the design
		// "1" and the project name.
		job.setup(node, dir.resolve("job").toFile(), "1", "demo");
		return job.execute();
	}

	@Test
	void numberLeavesThroughTheExitItMatchesAndIsLogged() throws Exception
	{
		// V is 0.5, 3.5, 7, and two of its values exceed 3. The result 2 is logged as the double
		// 2.0 and matches condition 2, the exit named Two.
		EngineEndEvent end = run("V.filter(function (v) { return v &gt; 3; }).length");
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertEquals("Two", ((NamePort) end.getExitPort()).getName());
		assertEquals(SwitchNodeManager.getString("switch.label.switch.expression")
			+ ": V.filter(function (v) { return v > 3; }).length = 2.0\n",
			Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME).toPath()));
	}

	@Test
	void trueLeavesThroughTheExitOfConditionOne() throws Exception
	{
		// The comparison is true, and true leads to the exit with condition 1.
		assertEquals("One", ((NamePort) run("S == &quot;go&quot;").getExitPort()).getName());
	}

	@Test
	void valueNoExitMatchesEndsOnTheExceptionPort() throws Exception
	{
		// V has three elements and no exit carries condition 3. The job still ends as exited, but
		// through the exception port.
		EngineEndEvent end = run("V.length");
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
	}

	@Test
	void resultNeitherBooleanNorNumberFailsTheJob() throws Exception
	{
		// A plain string result is neither boolean nor number, so the job fails and its log holds
		// exactly one error line.
		EngineEndEvent end = run("S");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertEquals(List.of("ERROR: java.lang.Exception: " + SwitchNodeManager.getString("switch.error.unsupported.output.value")),
			job.getJobLog().getMessages());
	}

	@Test
	void validationRejectsAnEmptyExpressionAndWarnsOfUnusedAndUnknownVariables() throws Exception
	{
		// A blank expression counts as missing and is reported among the errors, not the warnings.
		SwitchNode node = read(" ");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("Switch1: " + SwitchNodeManager.getString("switch.error.missing.expression")), validator.getErrors());
		// V is used and S is not, and K is neither an input nor an output. That gives two
		// warnings, S first and then K.
		node.setExpression("V[0] + K");
		validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("Switch1: " + SwitchNodeManager.getString("switch.error.missing.input.variable") + ": S",
			"Switch1: " + SwitchNodeManager.getString("switch.error.unknown.iovar") + ": K"), validator.getWarnings());
	}

	@Test
	void version3NodeNamesItsVariablesAndMapsThemToTheRenumberedNodes() throws Exception
	{
		parse("<NODE type='it.velrotix.procint.workflow.InputNode' id='12' name='X' datatype='java.lang.Double' value='2'/>");
		// Ids read after this are mapped by adding 10, so the old reference {2} resolves to node
		// 12, which was parsed above under its new id.
		geometry.setConversionTable(oldId -> oldId + 10);
		// The node type's old package name is still accepted. The {id} placeholders in its
		// expression are rewritten into variable names.
		parse("<NODE type='it.velrotix.procint.workflow.SwitchNode' id='1' name='SwitchOld' expression='{2} &gt; 1'/>");
		SwitchNode node = (SwitchNode) geometry.getNodeFromName("SwitchOld");
		assertEquals("X > 1", node.getExpression());
		// The node gains an input port on connector 1 for node 12, named X and typed by that
		// input's datatype.
		NamePort port = (NamePort) node.getPort(1, 12);
		assertEquals("X", port.getName());
		assertEquals(Double.class, port.getDataClass());
	}
}
