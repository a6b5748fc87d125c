/*
 * Runs the If node's job the way the engine does and checks which port it exits on and what it
 * logs. read builds a workflow with four typed inputs wired to If1 and loads it through the
 * module's descriptor. run sets the expression, instantiates the manager's job class and executes
 * it, keeping the job in a field for the assertions. Other tests cover validation errors and
 * warnings, and reading a node saved under an older type name.
 */
package it.velrotix.integration.logicif.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.velrotix.integration.logicif.workflow.IfNode;
import it.velrotix.integration.logicif.workflow.library.IfNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The If node's jobs as the host joins them: read through the module's descriptor, IfJob run as an engine job. */
class IfJobTest
{
	@TempDir
	Path dir;

	/**
	 * The job from the latest run call; tests read its node, log directory and log messages.
	 */
	private AbstractJob job;

	/** Reads a workflow with If1 (type, attributes as given), inputs X (Double 2.5), V (vector 1 2 3), S and N (n or no value). */
	private IfNode read(String type, String attributes, String n) throws Exception
	{
		// The arguments are nodeid, data class and name; every port is on connector 1 of If1.
		String port = "<PORT_MAPPING connector='1' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='%s' name='%s'/></PORT_MAPPING>";
		// %1$d reuses the first argument, so the edge starts at the data node just written. For
		// example, id 2 yields node X and the edge 2→1.
		String data = "<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='%s' datatype='%s'%s/>"
			+ "<EDGE from='%1$d' fromconnector='2' to='1' toconnector='1'/>";
		DefaultWorkflowGeometry geometry = HostRuns.read(
			IfNodeManager.class.getResource("/it/velrotix/integration/logicif/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + type + "' id='1' name='If1' " + attributes + ">"
			+ String.format(port, 2, "java.lang.Double", "X") + String.format(port, 3, "[D", "V")
			+ String.format(port, 4, "java.lang.String", "S") + String.format(port, 5, "java.lang.Double", "N") + "</NODE>"
			+ String.format(data, 2, "X", "java.lang.Double", " value='2.5'") + String.format(data, 3, "V", "[D", " value='1 2 3'")
			+ String.format(data, 4, "S", "java.lang.String", " value='go'") + String.format(data, 5, "N", "java.lang.Double", n == null ? "" : " value='" + n + "'")
			+ "</GEOMETRY>", dir.toFile());
		return (IfNode) geometry.getNodeFromName("If1");
	}

	/** Runs the node's job as the host does. @return how it ended */
	private EngineEndEvent run(String expression, String n) throws Exception
	{
		// prjvar='prj' exposes the project name given to setup, "demo", as the variable prj.
		IfNode node = read(IfNode.class.getName(), "prjvar='prj'", n);
		node.setExpression(expression);
		job = ((IfNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// Sets up the job with its own directory, design id "7" and project "demo".
		job.setup(node, dir.resolve("job").toFile(), "7", "demo");
		return job.execute();
	}

	@Test
	void trueExpressionGoesOnTheTruePortAndIsLogged() throws Exception
	{
		// X = 2.5 > 2, S is 'go' and prj is 'demo', so the expression is true. The job exits
		// normally on the true port and writes "label: expression = true" to stdout.
		EngineEndEvent end = run("X > 2 && S == 'go' && prj == 'demo'", "1");
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(((IfNode) job.getNode()).getTruePort(), end.getExitPort());
		assertEquals(IfNodeManager.getString("if.label.if.expression") + ": X > 2 && S == 'go' && prj == 'demo' = true\n",
			Files.readString(new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME).toPath()));
	}

	@Test
	void zeroGoesOnTheFalsePort() throws Exception
	{
		// V has length 3, so the expression is 0, and zero counts as false.
		EngineEndEvent end = run("V.length - 3", "1");
		assertSame(((IfNode) job.getNode()).getFalsePort(), end.getExitPort());
	}

	@Test
	void notANumberGoesOnTheFalsePort() throws Exception
	{
		// 2.5 * 'go' evaluates to NaN, which also goes on the false port.
		EngineEndEvent end = run("X * S", "1");
		assertSame(((IfNode) job.getNode()).getFalsePort(), end.getExitPort());
	}

	@Test
	void resultNeitherBooleanNorNumberFailsOnTheExceptionPort() throws Exception
	{
		// 'go' + 2.5 concatenates to a string, which is neither boolean nor number. The job fails
		// with exactly one logged error.
		EngineEndEvent end = run("S + X", "1");
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertEquals(List.of("ERROR: java.lang.Exception: " + IfNodeManager.getString("if.error.unsupported.output.value")),
			job.getJobLog().getMessages());
	}

	@Test
	void inputWithoutValueFailsNamingTheVariable() throws Exception
	{
		// N has no value, so the job fails before evaluating and the error names N.
		EngineEndEvent end = run("N > 0", null);
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertEquals(List.of("ERROR: java.lang.Exception: " + IfNodeManager.getString("if.error.no.input.value") + ": N"),
			job.getJobLog().getMessages());
	}

	@Test
	void validationReportsSyntaxErrorsReservedNamesAndUnknownVariables() throws Exception
	{
		// The XML attribute decodes to "X > Z && (", which is unterminated, and cwd='this' uses a
		// reserved name. Both are errors, in that order.
		IfNode node = read(IfNode.class.getName(), "expression='X &gt; Z &amp;&amp; (' cwd='this'", "1");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("If1:  Unexpected end of file: expression, line=1, column=10",
			"If1: " + IfNodeManager.getString("if.error.illegal.name.iovar") + ": this"), validator.getErrors());
		// With valid syntax only warnings remain: the unread inputs V, S and N in port order, then
		// the unknown Z.
		node.setExpression("X > Z");
		validator = new LogicValidator();
		node.validate(validator);
		String unread = "If1: " + IfNodeManager.getString("if.error.missing.input.variable") + ": ";
		assertEquals(List.of(unread + "V", unread + "S", unread + "N", "If1: " + IfNodeManager.getString("if.error.unknown.iovar")
			+ ": Z"), validator.getWarnings());
	}

	@Test
	void readsAVersion3NodeAsAnIfNode() throws Exception
	{
		// The older class name is read as the current IfNode and written back under the current
		// class name.
		IfNode node = read("it.velrotix.procint.workflow.IfNode", "expression='X == 0'", "1");
		assertEquals("X == 0", node.getExpression());
		assertEquals(IfNode.class.getName(), node.toXMLElement().getStringAttribute("type"));
	}
}
