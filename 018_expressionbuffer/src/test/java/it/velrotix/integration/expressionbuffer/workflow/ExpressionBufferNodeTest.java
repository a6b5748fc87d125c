/*
 * Checks the expression buffer node on a fresh geometry for each test. Nodes are added by name and
 * joined from a main output to a chosen connector, and validation fills a new LogicValidator whose
 * errors and warnings are compared with the manager's message strings. The tests cover variable
 * checks, a loop, a missing application node or expression, the upstream-first order of a chain,
 * the expression file kept under the node's user data directory, and the conversion of older node
 * types when a workflow is read.
 */
package it.velrotix.integration.expressionbuffer.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.procint.workflow.OutputParameterNode;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the buffer's jobs rest on: its checks, the order of a chain, where its expression is kept, and old nodes read. */
class ExpressionBufferNodeTest
{
	/**
	 * The module's node manager list, found on the classpath next to ExpressionBufferNodeManager;
	 * both building a geometry and reading XML take it, so the buffer node type is known to them.
	 */
	private static final URL DESCRIPTOR = ExpressionBufferNodeManager.class.getResource("/it/velrotix/integration/expressionbuffer/nodemanagers.list");

	/**
	 * Each geometry gets this directory as its working directory, so expression files written in
	 * one test never show up in another.
	 */
	@TempDir
	Path dir;

	private DefaultWorkflowGeometry geometry;
	private LogicValidator validator;

	@BeforeEach
	void newGeometry()
	{
		// Runs before every test, so each test starts with an empty geometry and nothing joined.
		geometry = HostRuns.geometry(DESCRIPTOR, dir.toFile());
	}

	/**
	 * The name is set before addNode, so the node enters the geometry already named and
	 * getNodeFromName can find it.
	 */
	private <N extends Node> N add(N node, String name) throws Exception
	{
		node.setName(name);
		geometry.addNode(node);
		return node;
	}

	private ExpressionBufferNode buffer(String name, String expression) throws Exception
	{
		ExpressionBufferNode node = add(new ExpressionBufferNode(geometry, 0, 0, 0), name);
		node.setExpression(expression);
		return node;
	}

	/** Joins the main output of one node to the connector of the other. */
	private void join(Node from, Node to, int connector)
	{
		// Connector 2 is the source's main output; the tests use 0 for the input of a buffer or
		// output node and 1 for the application node.
		geometry.getEdges().add(new Edge(from.getConnector(2), to.getConnector(connector)));
	}

	private ApplicationNode application() throws Exception
	{
		// An empty anonymous subclass of ApplicationNode, named App, gives a chain an application
		// node to end at.
		return add(new ApplicationNode(geometry, "App", 0, 0, 0)
		{
		}, "App");
	}

	private void validate(Node node)
	{
		// A new validator on each call, so the checks after a second validate see only that run's
		// errors and warnings.
		validator = new LogicValidator();
		node.validate(validator);
	}

	@Test
	void variablesAreCheckedAgainstTheJoinedDataNodes() throws Exception
	{
		// X and Y are joined but only X is used, Z is used but not joined, and var is joined
		// though its name is rejected.
		ExpressionBufferNode b = buffer("B", "X + Z");
		for (String name : new String[] { "X", "Y", "var" })
		{
			join(add(new InputNode(geometry, 0, 0, 0), name), b, 0);
		}
		join(b, application(), 1);
		validate(b);
		// Only var is an error; the unused Y and the unknown Z are warnings, in that order.
		assertEquals(List.of("B: " + ExpressionBufferNodeManager.getString("expression.error.illegal.name.iovar") + ": var"), validator.getErrors());
		assertEquals(List.of("B: " + ExpressionBufferNodeManager.getString("unused.input.variable") + ": Y",
			"B: " + ExpressionBufferNodeManager.getString("expression.error.unknown.iovar") + ": Z"), validator.getWarnings());
		// An incomplete expression gives a parse error whose text carries its position, here
		// line=1.
		b.setExpression("X +");
		validate(b);
		assertTrue(validator.getErrors().stream().anyMatch(error -> error.contains("line=1")), validator.getErrors().toString());
	}

	@Test
	void aLoopAChainWithoutApplicationAndNoExpressionAreErrors() throws Exception
	{
		InputNode x = add(new InputNode(geometry, 0, 0, 0), "X");
		ExpressionBufferNode a = buffer("A", "B + X");
		ExpressionBufferNode b = buffer("B", "A");
		join(x, a, 0);
		join(a, b, 0);
		// A and B now feed each other, so validating A finds the loop, and the message ends with
		// the name A.
		join(b, a, 0);
		validate(a);
		assertEquals(List.of("A: " + ExpressionBufferNodeManager.getString("expression.error.loop.found") + "A"), validator.getErrors());

		// A second chain, X to C to D to Out, has no application node at either end, and D has an
		// empty expression.
		ExpressionBufferNode c = buffer("C", "X");
		ExpressionBufferNode d = buffer("D", "");
		join(x, c, 0);
		join(c, d, 0);
		join(d, add(new OutputNode(geometry, 0, 0, 0), "Out"), 0);
		validate(d);
		// Validating D also reports on C, the first buffer of the chain. The order is D's empty
		// expression, then C, then D.
		assertEquals(List.of("D: " + ExpressionBufferNodeManager.getString("missing.expression.error"),
			"C: " + ExpressionBufferNodeManager.getString("missing.in.application.node"),
			"D: " + ExpressionBufferNodeManager.getString("missing.out.application.node")), validator.getErrors());
	}

	@Test
	void aChainListsItsBuffersUpstreamFirstOncePerBranch() throws Exception
	{
		ExpressionBufferNode a = buffer("A", "1");
		ExpressionBufferNode b = buffer("B", "A");
		ExpressionBufferNode c = buffer("C", "A");
		ExpressionBufferNode d = buffer("D", "B + C");
		join(a, b, 0);
		join(a, c, 0);
		join(b, d, 0);
		join(c, d, 0);
		// In a diamond, the list walks each input branch upstream first, so A appears once per
		// branch: A, B, then A, C, then D.
		assertEquals(Arrays.asList(a, b, a, c, d), d.getBufferDependencyList());
	}

	@Test
	void theExpressionIsKeptInTheNodesFileAndReadBack() throws Exception
	{
		ExpressionBufferNode b = buffer("B", "X * 2");
		String xml = "<GEOMETRY>" + b.toXMLElement() + "</GEOMETRY>";
		// Writing the node to XML has put its expression into expression.js in the node's user
		// data directory.
		assertEquals("X * 2", Files.readString(new File(b.getUsrDataDir(), "expression.js").toPath()));
		// Reading the XML back in the same directory gives a node with the same expression.
		ExpressionBufferNode read = (ExpressionBufferNode) HostRuns.read(DESCRIPTOR, xml, dir.toFile()).getNodeFromName("B");
		assertEquals("X * 2", read.getExpression());
	}

	@Test
	void oldTransferAndExpressionInputNodesAreConvertedOnceTheWorkflowIsRead() throws Exception
	{
		String node = "<NODE type='%s' id='%d' name='%s' datatype='java.lang.Double'%s/>";
		String edge = "<EDGE from='%d' fromconnector='2' to='%d' toconnector='0'/>";
		// T_converted is fed by output node 1 and Lost_converted by input node 2. R is an input
		// node of the EXPRESSION kind that no edge joins.
		String xml = "<GEOMETRY>" + String.format(node, "it.velrotix.procint.workflow.OutputNode", 1, "Y", " value='4'")
			+ String.format(node, "it.velrotix.procint.workflow.InputNode", 2, "X", " value='2'")
			+ String.format(node, "it.velrotix.procint.workflow.TransVarNode", 3, "T_converted", " expression='Y + \\&quot;!\\&quot;'")
			+ String.format(node, "it.velrotix.procint.workflow.TransVarNode", 4, "Lost_converted", " expression='X'")
			+ String.format(node, "it.velrotix.procint.workflow.InputNode", 5, "R", " kind='EXPRESSION' expression='Y / X'")
			+ String.format(edge, 1, 3) + String.format(edge, 2, 4) + "</GEOMETRY>";
		geometry = HostRuns.read(DESCRIPTOR, xml, dir.toFile());
		ExpressionBufferNode t = (ExpressionBufferNode) geometry.getNodeFromName("T_converted");
		// The escaped, backslash-quoted quotes in the attribute come back as plain quotes in the
		// expression.
		assertEquals("Y + \"!\"", t.getExpression());
		// The converted buffer gets an OutputParameterNode named T, the name without "_converted",
		// as its only out node.
		Node output = geometry.getNodeFromName("T");
		assertTrue(output instanceof OutputParameterNode);
		assertEquals(List.of(output), t.getOutNodes());
		// Lost_converted, fed only by an input node, is gone after the read.
		assertNull(geometry.getNodeFromName("Lost_converted"));
		ExpressionBufferNode r = (ExpressionBufferNode) geometry.getNodeFromName("R");
		assertEquals("Y / X", r.getExpression());
		// R becomes a buffer fed by X and Y, the variables of its expression, though no edge in
		// the XML joined them.
		assertEquals(2, r.getInNodes().size());
		assertTrue(r.getInNodes().containsAll(List.of(geometry.getNodeFromName("X"), geometry.getNodeFromName("Y"))));
	}
}
