/*
 * Checks InputFileNode validation and its XML round trip. Each test reads a workflow whose Deck
 * node lists tagged variables as INSVAR children, with input nodes connected to it, and either
 * writes a template or, when null is passed, writes none. It then compares the validator's errors
 * and warnings, or the node's accessors, with expected values. The expected messages are built by
 * error.
 */
package it.velrotix.integration.inputfile.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.inputfile.Workflows;
import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nanoxml.XMLElement;

/** Validation of the node against its data nodes, and the node's XML. */
class InputFileNodeTest
{
	/**
	 * The tag is left open, so each test appends the INSVAR children and closes it with </NODE>.
	 */
	private static final String DECK = "<NODE type=\"it.velrotix.integration.inputfile.workflow.InputFileNode\" id=\"1\" name=\"Deck\""
			+ " charset=\"UTF-16\" termination=\"MAC\" filename=\"deck.inp\">";

	@TempDir
	Path dir;

	private static String error(String key, String name)
	{
		// Messages read "Deck: " plus the bundle text, followed by ": " and the name when one is
		// given; for example, error(key, "Y") yields "Deck: <text>: Y".
		return "Deck: " + InputFileNodeManager.getString(key) + (name == null ? "" : ": " + name);
	}

	@Test
	void validateNeedsATemplateATagPerScalarAndAVariablePerTag() throws Exception
	{
		// A null template writes no file, hence the missing-template error. X is tagged and has an
		// input; Y has an input but no tag; S is a string input; Q is tagged but has no input.
		InputFileNode node = Workflows.deck(Workflows.read("<GEOMETRY>" + DECK + "<INSVAR name=\"X\"/><INSVAR name=\"Q\"/></NODE>"
				+ Workflows.input(2, "X", "java.lang.Double", "1", "") + Workflows.input(3, "Y", "java.lang.Double", "2", "")
				+ Workflows.input(4, "S", "java.lang.String", "s", "") + "</GEOMETRY>", dir.toFile()), null);
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// The errors are compared as sets because their order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList(error("inputfile.error.missing.template.file", null),
				error("inputfile.error.missing.tag.for.variable", "Y"), error("inputfile.error.unsupported.data.node", "S"),
				error("inputfile.error.unmatched.tag", "Q"))), new HashSet<String>(validator.getErrors()));
	}

	@Test
	void aVectorWithSomeElementsTaggedWarnsOfTheOthersAndOneWithNoneIsAnError() throws Exception
	{
		// P has two elements and only P[0] is tagged, so P[1] draws a warning; V has no tagged
		// element, so it is an error; R has no dim0size, so its size is unknown.
		InputFileNode node = Workflows.deck(Workflows.read("<GEOMETRY>" + DECK + "<INSVAR name=\"P[0]\"/><INSVAR name=\"R[7]\"/></NODE>"
				+ Workflows.input(2, "P", "[D", "1 2", "dim0size=\"2\"") + Workflows.input(3, "V", "[D", "1 2", "dim0size=\"2\"")
				+ Workflows.input(4, "R", "[D", "1", "") + "</GEOMETRY>", dir.toFile()), "<VAR name=\"P[0]\"/>");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// Compared as a list, the errors must be exactly this one.
		assertEquals(Arrays.asList(error("inputfile.error.missing.tag.for.variable", "V")), validator.getErrors());
		assertEquals(new HashSet<String>(Arrays.asList(error("inputfile.error.missing.tag.for.variable", "P[1]"),
				error("inputfile.error.unknown.size", "R"))), new HashSet<String>(validator.getWarnings()));
	}

	@Test
	void theNodeReadsBackWhatItWrites() throws Exception
	{
		// The second child is written in lowercase, yet the written XML at 334 must still hold two
		// INSVAR children.
		DefaultWorkflowGeometry geometry = Workflows.read("<GEOMETRY>" + DECK + "<INSVAR name=\"X\"/><insvar name=\"P[1]\"/></NODE></GEOMETRY>",
				dir.toFile());
		XMLElement xml = Workflows.deck(geometry, null).toXMLElement();
		// A new node is rebuilt from the written XML through the geometry's node manager, with
		// null as the first argument.
		InputFileNode node = (InputFileNode) geometry.getNodeLibrary().getNodeManager(InputFileNode.class).readNode(null, geometry, xml);
		assertEquals("UTF-16", node.getCharset());
		assertEquals(LineSeparator.MAC, node.getTermination());
		// The design files list only the file name, not a path.
		assertEquals(Arrays.asList("deck.inp"), node.getDesignFiles());
		assertEquals(2, xml.getChildrenByTagName("INSVAR").size());
		// Setting a blank name makes getFileName fall back to the node's name, Deck, and not to
		// the earlier deck.inp.
		node.setFileName(" ");
		assertEquals("Deck", node.getFileName());
	}

	@Test
	void aCharsetThatIsIllegalOrUnsupportedIsRefusedAndTheOldOneKept() throws Exception
	{
		InputFileNode node = Workflows.deck(Workflows.read("<GEOMETRY>" + DECK + "</NODE></GEOMETRY>", dir.toFile()), null);
		// "no such" contains a space and so is an illegal name, while "x-no-such-charset" is legal
		// but not supported; each throws IllegalArgumentException with its own message.
		assertEquals(InputFileNodeManager.getString("inputfile.error.illegal.charset"),
				assertThrows(IllegalArgumentException.class, () -> node.setCharset("no such")).getMessage());
		assertEquals(InputFileNodeManager.getString("inputfile.error.unsupported.charset"),
				assertThrows(IllegalArgumentException.class, () -> node.setCharset("x-no-such-charset")).getMessage());
		assertEquals("UTF-16", node.getCharset());
	}

	@Test
	void validateReportsAnIllegalCharsetReadFromTheWorkflow() throws Exception
	{
		// Reading the workflow does not go through the setter's check, so the illegal name is
		// accepted, and only validate reports it, after the missing-template error.
		InputFileNode node = Workflows.deck(Workflows.read("<GEOMETRY>" + DECK.replace("UTF-16", "no such") + "</NODE></GEOMETRY>",
				dir.toFile()), null);
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(Arrays.asList(error("inputfile.error.missing.template.file", null), error("inputfile.error.illegal.charset", "no such")),
				validator.getErrors());
	}
}
