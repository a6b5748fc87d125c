/*
 * Reads Subprocess nodes over the workflow project scale.prj. The project is written first where a
 * test needs it, with or without introspection. The tests check four things. Old nodes must get
 * SubprocessPort ports and a loop type in place of their loop flag. Saving writes the loop
 * condition and post-process expressions to files that a later read takes back. Validation must
 * report a missing project and a foreach loop with no vector linked. Introspection must write
 * introspection.xml with the workflow variables group, plus the foreach vectors for a foreach
 * loop, and write nothing when the project has no introspection.
 */
package it.velrotix.integration.subprocess.workflow;

import static it.velrotix.integration.subprocess.SubprocessProjects.data;
import static it.velrotix.integration.subprocess.SubprocessProjects.edge;
import static it.velrotix.integration.subprocess.SubprocessProjects.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.subprocess.SubprocessProjects;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Subprocess node as the host reads, validates and saves it, and its introspection of the workflow project. */
class SubprocessNodeTest
{
	/**
	 * Holds scale.prj and the node data folders, which both reads in a test share.
	 */
	@TempDir
	Path dir;

	/** A node whose input X (data node A) and output Y (B) are ports of the class. */
	private SubprocessNode node(String attributes, String portClass, String xClass, String xForeach) throws Exception
	{
		// Input X on connector 1 comes from data node A, with value 1.0; output Y on connector 3
		// goes to data node B.
		return SubprocessProjects.read(dir.toFile(), "document='scale.prj' " + attributes, port(1, 2, portClass, xClass, "X", xForeach)
			+ port(3, 3, portClass, "java.lang.Double", "Y", "") + "</NODE>" + data("Input", 2, "A", xClass, "1.0")
			+ data("Output", 3, "B", "java.lang.Double", null) + edge(2, 2, 1, 1) + edge(1, 3, 3, 0));
	}

	@Test
	void anOldNodeGetsSubprocessPortsAndItsLoopFlagAsLoopType() throws Exception
	{
		// The project is written first, so reading finds it.
		SubprocessProjects.project(dir.toFile(), true);
		// An old node: IntegrationPort ports and the useloop flag.
		SubprocessNode node = node("useloop='true'", IntegrationPort.class.getName(), "java.lang.Double", "");
		// Connector 1 holds the inputs and connector 3 the outputs; every one of them must have
		// been converted.
		for (int connector : new int[] { 1, 3 })
		{
			for (Port port : node.getPorts(connector))
			{
				assertInstanceOf(SubprocessPort.class, port);
			}
		}
		assertEquals(SubprocessNode.CONDITIONAL_LOOP_KEY, node.getTypeLoop());
		// useloop='false' becomes a single run.
		assertEquals(SubprocessNode.SINGLE_RUN_KEY, node("useloop='false'", IntegrationPort.class.getName(), "java.lang.Double", "").getTypeLoop());
	}

	@Test
	void savingWritesTheExpressionFilesThatReadingTakesBack() throws Exception
	{
		SubprocessProjects.project(dir.toFile(), true);
		SubprocessNode node = node("type.loop='1'", SubprocessPort.class.getName(), "java.lang.Double", "");
		node.setLoopConditionExpression("_loopCounter < 2");
		node.setFeedbackExpression("X = Y;");
		// Writing the XML also writes the expression files, which the next line checks.
		String xml = node.toXMLElement().toString();
		assertEquals("_loopCounter < 2", Files.readString(new File(node.getUsrDataDir(), SubprocessNode.LOOPCOND_EXPR_ATTR).toPath()));
		assertTrue(xml.contains("type.loop=\"1\""));
		// A second read in the same folder takes the feedback expression back from its file.
		SubprocessNode read = node("type.loop='1'", SubprocessPort.class.getName(), "java.lang.Double", "");
		assertEquals("X = Y;", read.getFeedbackExpression());
	}

	@Test
	void validationReportsAMissingProjectAndAForeachLoopWithoutVector() throws Exception
	{
		// No project has been written yet, so the first error is the missing one.
		SubprocessNode node = node("type.loop='2'", SubprocessPort.class.getName(), "java.lang.Double", "");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// Errors are prefixed with the node's name.
		assertEquals("Sub: " + SubprocessNodeManager.getString("subprocess.error.prc.missing"), validator.getErrors().get(0));
		SubprocessProjects.project(dir.toFile(), true);
		validator = new LogicValidator();
		node.validate(validator);
		// With the project present, a Double X on a foreach loop gives the missing-vector error.
		assertEquals("Sub: " + SubprocessNodeManager.getString("subprocess.foreach.variable.linked.error"), validator.getErrors().get(0));
		validator = new LogicValidator();
		// A vector X marked foreach passes with no errors.
		node("type.loop='2'", SubprocessPort.class.getName(), "[D", " looptype='foreach'").validate(validator);
		assertTrue(validator.getErrors().isEmpty());
	}

	@Test
	void introspectionGroupsTheVariablesAndAddsVectorsForAForeachLoop() throws Exception
	{
		SubprocessProjects.project(dir.toFile(), true);
		SubprocessNode node = node("type.loop='2'", SubprocessPort.class.getName(), "[D", " looptype='foreach'");
		// The refresh writes introspection.xml in the node's data folder.
		new SubprocessIntrospector(node).refreshIntrospection(Logger.getAnonymousLogger());
		String intro = Files.readString(new File(node.getUsrDataDir(), "introspection.xml").toPath());
		assertTrue(intro.contains("name=\"" + SubprocessIntrospector.WORKFLOW_VARIABLES_NAME + "\""));
		// (?s) lets .* cross line breaks; the foreach group name must come before a foreach
		// looptype attribute.
		assertTrue(intro.matches("(?s).*name=\"" + SubprocessIntrospector.FOREACH_ITERABLE_VECTORS_NAME + "\".*looptype=\"foreach\".*"));
		// a project without introspection leaves none, and no failure
		Files.delete(new File(node.getUsrDataDir(), "introspection.xml").toPath());
		SubprocessProjects.project(dir.toFile(), false);
		new SubprocessIntrospector(node).refreshIntrospection(Logger.getAnonymousLogger());
		assertFalse(new File(node.getUsrDataDir(), "introspection.xml").exists());
	}
}
