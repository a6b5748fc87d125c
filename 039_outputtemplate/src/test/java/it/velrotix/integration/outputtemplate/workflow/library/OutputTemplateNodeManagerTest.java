/*
 * Reads Output Template nodes from workflows built by Workflows and checks two things: that a node
 * written with the older class names, a filename attribute and a template kept in the node's
 * folder is converted on load, and that validate reports each output lacking a rule and an unknown
 * charset. In the conversion test the old template is placed in the node folder before the load,
 * and the embedded copy is then read through the converted rules to check that they still extract
 * the same values.
 */
package it.velrotix.integration.outputtemplate.workflow.library;

import static it.velrotix.integration.outputtemplate.Workflows.REPORT;
import static it.velrotix.integration.outputtemplate.Workflows.REPORT_RULES;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.outputtemplate.Workflows;
import it.velrotix.integration.outputtemplate.workflow.MiningRulePort;
import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nodes read through the module's descriptor: a 4.0 node converted, and the checks of a node before it runs. */
class OutputTemplateNodeManagerTest {

	@TempDir
	Path dir;

	/**
	 * Package prefix under which the older rule, marker and parsing classes were named.
	 */
	private static final String OLD = "it.velrotix.integration.outputtemplate.workflow.";

	@Test
	void readsA40NodeWithItsOldClassNamesAndTemplateFile() throws Exception {
		String[] rules = new String[REPORT_RULES.length];
		for (int i = 0; i < rules.length; i++) {
			// Each rule is rewritten to the older names: mining rules move under OLD, the anchors
			// become the matching Marker classes, and the default parsing rules move under OLD.
			rules[i] = REPORT_RULES[i].replace(Workflows.RULES + "MiningRule", OLD + "MiningRule")
					.replace(Workflows.ANCHORS + "StartOfFileAnchor", OLD + "StartOfFileMarker")
					.replace(Workflows.ANCHORS + "TokenAnchor", OLD + "TokenMarker")
					.replace(Workflows.ANCHORS + "RelativeAnchor", OLD + "RelativeMarker")
					.replace(Workflows.RULES + "Default", OLD + "Default");
		}
		// The older layout kept the template as outputTemplate inside the node's folder; the load
		// moves it into the node as solver.out, the name given by filename.
		File oldTemplate = new File(dir.toFile(), "workflow/nodes/OutputTemplate1/outputTemplate");
		oldTemplate.getParentFile().mkdirs();
		Files.writeString(oldTemplate.toPath(), REPORT);
		OutputTemplateNode node = (OutputTemplateNode) Workflows.load(Workflows.workflow("filename='solver.out'", rules),
				dir.toFile()).getNodeFromName("OutputTemplate1");

		assertEquals("embedded:templatefile/solver.out", node.getTemplateFile().toString());
		assertFalse(oldTemplate.exists());
		List<String> lines = Arrays.asList(Files.readString(node.getUriHandler().resolve(node.getTemplateFile()).toPath())
				.split("\n"));
		// Port id 2 is the energy output and 5 the stress output of the generated workflow, as the
		// values read from them show.
		MiningRule<?> energy = ((MiningRulePort) node.getPort(3, 2)).getMiningRule();
		assertEquals(1234.5, energy.createMiningRuleInterpreter().interpret(lines));
		// The converted rule carries '.' as its decimal separator; the char is compared as its int
		// value.
		assertEquals('.', energy.getParsingRule().toXMLElement().getIntAttribute("decimalseparator", 0));
		assertArrayEquals(new double[][] { { 11, 12, 13 }, { 21, 22, 23 } },
				(double[][]) ((MiningRulePort) node.getPort(3, 5)).getMiningRule().createMiningRuleInterpreter().interpret(lines));
		// After conversion the node's saved XML no longer names any of the older default parsing
		// classes.
		assertTrue(node.toXMLElement().toString().indexOf(OLD + "Default") < 0);
	}

	@Test
	void aNodeWithAnOutputWithoutRuleOrABadCharsetIsInvalid() throws Exception {
		Files.writeString(dir.resolve("solver.out"), REPORT);
		// Only the first rule is given, so the other three outputs stay without one, and the
		// charset name is unknown.
		OutputTemplateNode node = (OutputTemplateNode) Workflows.load(Workflows.workflow(
				"templatefile='solver.out' charset='no-such-charset'", REPORT_RULES[0]), dir.toFile())
				.getNodeFromName("OutputTemplate1");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		String missing = OutputTemplateNodeManager.getString("outputtemplate.error.missing.rule");
		String charset = OutputTemplateNodeManager.getString("outputtemplate.error.unsupported.charset");
		// Errors come in output order and then the charset error, each prefixed by the node's
		// name.
		assertEquals(Arrays.asList("OutputTemplate1: " + missing + ": Status", "OutputTemplate1: " + missing + ": Disp",
				"OutputTemplate1: " + missing + ": Stress", "OutputTemplate1: " + charset + ": no-such-charset"),
				validator.getErrors());
	}
}
