/*
 * Tests an output-file node read from the shared test workflow. Validation must report a missing
 * rule for a scalar, or for an array with no rule at all, as an error. An array that has some of
 * its element rules gets warnings for the rest. A rule whose index lies past the array's size is
 * an error. Other tests check that rule ids read from XML go through the geometry's conversion
 * table, and that setting an unknown charset fails and keeps the old one.
 */
package it.velrotix.integration.outputfile.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.outputfile.Workflows;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Validation of the rules, and a node read from XML. */
class OutputFileNodeTest {

	@TempDir
	Path dir;

	@Test
	void validateWantsARulePerScalarAndOneForSomeElementOfAnArray() throws Exception {
		// Energy has no rule, Disp only element 1, and Disp[5] lies past the array's size
		DefaultWorkflowGeometry geometry = Workflows.load(Workflows.workflow("",
				"<RULE id=\"4\" name=\"Disp\" index=\"1\" type=\"absolute\" row=\"6\" col=\"3\"/>"
						+ "<RULE id=\"4\" name=\"Disp\" index=\"5\" type=\"absolute\" row=\"6\" col=\"4\"/>"
						+ "<RULE id=\"5\" name=\"Stress\" index=\"-1\" type=\"absolute\" row=\"7\" col=\"3\"/>"), dir.toFile());
		LogicValidator validator = new LogicValidator();

		// Disp has size 3, so its rule at index 1 leaves indexes 0 and 2 as warnings and index 5
		// as an error. Energy has no rule, which is an error.
		geometry.getNodeFromName("OutputFile1").validate(validator);

		assertEquals(List.of("OutputFile1: Missing mining rule: Energy", "OutputFile1: Unmatcher rule : Disp[5]"),
				validator.getErrors());
		assertEquals(List.of("OutputFile1: Missing mining rule: Disp[0]", "OutputFile1: Missing mining rule: Disp[2]"),
				validator.getWarnings());
	}

	@Test
	void anArrayWithoutAnyRuleIsAnError() throws Exception {
		DefaultWorkflowGeometry geometry = Workflows.load(Workflows.workflow("",
				"<RULE id=\"3\" name=\"Energy\" index=\"-1\" type=\"absolute\" row=\"3\" col=\"3\"/>"
						+ "<RULE id=\"5\" name=\"Stress\" index=\"-1\" type=\"absolute\" row=\"7\" col=\"3\"/>"), dir.toFile());
		LogicValidator validator = new LogicValidator();

		geometry.getNodeFromName("OutputFile1").validate(validator);

		// Energy and Stress are covered, and Disp gets one error for the whole array rather than a
		// warning per element.
		assertEquals(List.of("OutputFile1: Missing mining rule: Disp"), validator.getErrors());
	}

	@Test
	void rulesReadFromXmlFollowTheNewIdsOfTheConversionTable() throws Exception {
		// the rules were written when Energy and Stress had ids 13 and 15
		Map<Integer, Integer> newIds = Map.of(13, 3, 15, 5);
		// The geometry starts empty, so that the conversion table is set before the nodes are
		// parsed.
		DefaultWorkflowGeometry geometry = Workflows.load("<GEOMETRY/>", dir.toFile());
		// The map's get serves as the id mapping: the rules' ids 13 and 15 become 3 and 5. Those
		// are the ids of Energy and Stress in the workflow.
		geometry.setConversionTable(newIds::get);
		geometry.parseGeometryElement(xml(Workflows.workflow("",
				"<RULE id=\"13\" name=\"Energy\" index=\"-1\" type=\"absolute\" row=\"3\" col=\"3\"/>"
						+ "<RULE id=\"15\" name=\"Stress\" index=\"-1\" type=\"absolute\" row=\"7\" col=\"3\"/>")), null);
		OutputFileNode node = (OutputFileNode) geometry.getNodeFromName("OutputFile1");

		assertNotNull(node.getMiningRule((DataNode) geometry.getNodeFromName("Energy")));
		// Finding Stress's rule, with row 7, shows that the rule with id 15 was attached to node
		// 5.
		assertEquals(7, node.getMiningRule((DataNode) geometry.getNodeFromName("Stress")).getRow());
	}

	@Test
	void anUnknownCharsetIsRefusedAndTheOldOneKept() throws Exception {
		OutputFileNode node = (OutputFileNode) Workflows.load(Workflows.workflow("charset=\"UTF-8\"", ""), dir.toFile())
				.getNodeFromName("OutputFile1");

		// The setter throws on a charset name that cannot be resolved, before the stored charset
		// is changed.
		assertThrows(IllegalArgumentException.class, () -> node.setCharset("no-such-charset"));
		assertEquals("UTF-8", node.getCharset());
	}

	/**
	 * Parses the text into a nanoxml element, which is the form parseGeometryElement takes.
	 */
	private static nanoxml.XMLElement xml(String text) {
		nanoxml.XMLElement xml = new nanoxml.XMLElement();
		xml.parseString(text);
		return xml;
	}
}
