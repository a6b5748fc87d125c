/*
 * Runs the buffer's engine job on workflows read from XML: four input data nodes feed two buffers,
 * B1 of scalar type and B2 of a type chosen per test, and B1 also feeds B2. Each run sets an
 * expression on one buffer, builds the job class the manager names, sets the job up in a job
 * directory and executes it. value() then reads the output the job produced.
 */
package it.velrotix.integration.expressionbuffer.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Port;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The buffer's job as the host joins it: the nodes read through the module's descriptor, ExpressionBufferJob run as an
 * engine job on the values of the data nodes joined to the buffer.
 */
class ExpressionBufferJobTest
{
	@TempDir
	Path dir;

	private DefaultWorkflowGeometry geometry;
	private AbstractJob job;

	/** Reads inputs X (2.5), V (1 2 3), S ("go") and M (a matrix) joined to the buffers B1 (scalar) and B2 (of that type, fed by B1 too). */
	private void read(String type) throws Exception
	{
		// Single quotes keep the XML attributes free of escaped quotes; the last %s carries an
		// optional value attribute.
		String data = "<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='%s' datatype='%s'%s/>";
		String edge = "<EDGE from='%d' fromconnector='2' to='%d' toconnector='0'/>";
		StringBuilder xml = new StringBuilder("<GEOMETRY>").append(String.format(data, 1, "X", "java.lang.Double", " value='2.5'"))
			.append(String.format(data, 2, "V", "[D", " value='1 2 3'")).append(String.format(data, 3, "S", "java.lang.String", " value='go'"))
			.append(String.format(data, 4, "M", "[[D", ""));
		String buffer = "<NODE type='" + ExpressionBufferNode.class.getName() + "' id='%d' name='%s' datatype='%s'/>";
		xml.append(String.format(buffer, 5, "B1", "java.lang.Double")).append(String.format(buffer, 6, "B2", type));
		for (int from = 1; from <= 4; from++)
		{
			// Every input joins both buffers, from its connector 2 to their connector 0.
			xml.append(String.format(edge, from, 5)).append(String.format(edge, from, 6));
		}
		// B1 also feeds B2, so B1 can appear in B2's expression.
		xml.append(String.format(edge, 5, 6)).append("</GEOMETRY>");
		geometry = HostRuns.read(ExpressionBufferNodeManager.class.getResource("/it/velrotix/integration/expressionbuffer/nodemanagers.list"),
			xml.toString(), dir.toFile());
		((DataNode) geometry.getNodeFromName("M")).setValue(new double[][] { { 1, 2 }, { 3, 4 } });
	}

	/** Runs the buffer's job with that expression as the host does. @return how it ended */
	private EngineEndEvent run(String name, String expression) throws Exception
	{
		ExpressionBufferNode node = (ExpressionBufferNode) geometry.getNodeFromName(name);
		node.setExpression(expression);
		// A new job for each run, made through the no-argument constructor of the class the
		// manager names; the field keeps it for value().
		job = (AbstractJob) ((ExpressionBufferNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, dir.resolve("job").toFile(), "1", "demo");
		return job.execute();
	}

	private Object value()
	{
		// The first entry of the job's output ports, which holds the buffer's value.
		return job.getOutputDataPorts().values().iterator().next();
	}

	@Test
	void chainedBuffersComputeTheirValuesFromTheJoinedNodes() throws Exception
	{
		read("[D");
		// X * V.length + V[1] = 2.5 * 3 + 2 = 9.5, and a successful run ends on the buffer exit
		// port.
		assertEquals(Port.BUFFER_EXIT_PORT, run("B1", "X * V.length + V[1]").getExitPort());
		assertEquals(9.5, value());
		((DataNode) geometry.getNodeFromName("B1")).setValue(value());
		run("B2", "[X, M[1][0], B1, S.length]");
		// M[1][0] is 3, and S.length is 2 for "go".
		assertArrayEquals(new double[] { 2.5, 3, 9.5, 2 }, (double[]) value());
	}

	@Test
	void matrixAndStringValuesKeepTheirType() throws Exception
	{
		read("[[D");
		run("B2", "[[M[0][1] * 2], [V[2], X]]");
		// Rows of different lengths, one and two, are kept as they are: M[0][1] * 2 = 4, V[2] = 3
		// and X = 2.5.
		assertArrayEquals(new double[][] { { 4 }, { 3, 2.5 } }, (double[][]) value());
		// Reading again replaces the geometry, with B2 now a string buffer; "go" + 3 gives "go3".
		read("java.lang.String");
		run("B2", "S + V.length");
		assertEquals("go3", value());
	}

	@Test
	void aSemicolonAndSpaceInAStringLiteralStayInTheString() throws Exception
	{
		read("java.lang.String");
		run("B2", "S + \"; \" + V.length");
		assertEquals("go; 3", value());
	}

	@Test
	void aBooleanOrNoExpressionGivesOneOrZeroToAScalar() throws Exception
	{
		read("java.lang.Double");
		// 2.5 > 3 is false and gives 0.0, while a blank expression gives 1.0.
		run("B1", "X > 3");
		assertEquals(0.0, value());
		run("B1", "   ");
		assertEquals(1.0, value());
	}

	@Test
	void aValueOfAnotherTypeOrAScriptErrorEndsOnTheExceptionPort() throws Exception
	{
		read("[D");
		// A string into the scalar B1, a scalar into the vector B2 and an undefined name each fail
		// the run: the engine reports failure on the exception port, no value is set and the job
		// log holds messages.
		for (String[] wrong : new String[][] { { "B1", "S" }, { "B2", "X" }, { "B1", "undefinedName + 1" } })
		{
			EngineEndEvent end = run(wrong[0], wrong[1]);
			assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
			assertEquals(Port.EXCEPTION_PORT, end.getExitPort());
			assertNull(value());
			assertTrue(job.getJobLog().getMessages().size() > 0);
		}
	}
}
