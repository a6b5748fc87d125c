/*
 * Reads nodes written by older versions through the manager and checks how they are upgraded. Rule
 * classes move to their current packages and anchors are added or renamed. The tab size is reset
 * for 4.0 nodes, and a loose template file is embedded in the workflow. Rules are compared in
 * their XML form, taken from the ports on connector 1.
 */
package it.velrotix.integration.inputtemplate.workflow.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.inputtemplate.Templates;
import it.velrotix.integration.inputtemplate.workflow.InputTemplateNode;
import it.velrotix.integration.inputtemplate.workflow.ReplaceRuleListPort;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.VectorReplaceRule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nanoxml.XMLElement;

/** Reading nodes of older versions through the manager, as the start reads a workflow. */
class InputTemplateNodeManagerTest
{
	/**
	 * Package of the rule classes in older workflows, used to write ruleclassname attributes as
	 * those workflows stored them.
	 */
	private static final String OLD = "it.velrotix.integration.inputtemplate.workflow.";

	@TempDir
	Path dir;

	/**
	 * Builds a rule element in the old form, placed only by row and column, with no anchor child.
	 */
	private static String oldRule(String type, String name, int row, int column)
	{
		return "<REPLACERULE ruleclassname='" + OLD + type + "' name='" + name + "' row='" + row + "' column='" + column + "'/>";
	}

	/**
	 * Serializes, in order, the rules on the connector-1 port that maps to node nodeId.
	 */
	private static List<XMLElement> rules(InputTemplateNode node, int nodeId)
	{
		List<XMLElement> rules = new ArrayList<XMLElement>();
		for (ReplaceRule rule : ((ReplaceRuleListPort) node.getPort(1, nodeId)).getRuleList())
			rules.add(rule.toXMLElement());
		return rules;
	}

	@Test
	void aVersion40NodeGetsATabSizeStartOfFileAnchorsCurrentRulesPortNamesAndItsTemplateEmbedded() throws Exception
	{
		File old = new File(dir.toFile(), "workflow/nodes/Deck/inputTemplate");
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "x 0\nv\n 0\n 0\n");
		// With no specification attribute the node is read as version 4.0, and its template is the
		// loose inputTemplate file written above.
		InputTemplateNode node = Templates.read(dir.toFile(), "filename='deck.inp' tabsize='4'",
			Templates.port(2, "java.lang.Double", "X", oldRule("ScalarReplaceRule", "X", 0, 1) + oldRule("ScalarReplaceRule", "X", 3, 0))
			+ Templates.port(3, "[D", "P", oldRule("VectorReplaceRule$ColumnVectorReplaceRule", "P", 2, 0)), Templates.inputs("t"));
		// The stored tab size of 4 is not kept for a 4.0 node; 1 is used.
		assertEquals(1, node.getTabSize());
		// The port name lists one entry per rule, so X's two rules give [X, X].
		assertEquals("[X, X]", ((ReplaceRuleListPort) node.getPort(1, 2)).getName());
		List<XMLElement> rules = rules(node, 3);
		assertEquals(VectorReplaceRule.ColumnVectorReplaceRule.class.getName(), rules.get(0).getStringAttribute("ruleclassname"));
		assertEquals("it.velrotix.textfile.anchor.StartOfFileAnchor", rules.get(0).getChildByTagName("ANCHOR").getStringAttribute("classname"));
		// The old file is moved, not copied: it is gone, and its content now sits under
		// templatefile/deck.inp.
		assertFalse(old.exists());
		File embedded = node.getUriHandler().resolve(node.getTemplateFile());
		assertEquals(new File(dir.toFile(), "workflow/nodes/Deck/templatefile/deck.inp"), embedded);
		assertEquals("x 0\nv\n 0\n 0\n", Files.readString(embedded.toPath()));
	}

	@Test
	void aVersion41NodeKeepsItsTabSizeAndGetsTheCurrentAnchorClassesAtEveryDepth() throws Exception
	{
		String anchors = "<ANCHOR classname='it.velrotix.util.miningrule.RelativeAnchor' rows='1' columns='0'>"
			+ "<ANCHOR classname='it.velrotix.util.miningrule.BackwardTokenAnchor' token='v' occurrence='1'/></ANCHOR>";
		InputTemplateNode node = Templates.read(dir.toFile(), "specification='4.1' tabsize='4'",
			Templates.port(2, "java.lang.Double", "X", "<REPLACERULE ruleclassname='" + OLD + "ScalarReplaceRule' name='X'>" + anchors
				+ "</REPLACERULE>") + "<PORT_MAPPING connector='1' nodeid='3'/>", Templates.inputs("t"));
		// A 4.1 node keeps the tab size it stored.
		assertEquals(4, node.getTabSize());
		// Nested anchors are renamed as well, so both the outer RelativeAnchor and the
		// BackwardTokenAnchor inside it change package.
		XMLElement anchor = rules(node, 2).get(0).getChildByTagName("ANCHOR");
		assertEquals("it.velrotix.textfile.anchor.RelativeAnchor", anchor.getStringAttribute("classname"));
		assertEquals("it.velrotix.textfile.anchor.BackwardTokenAnchor", anchor.getChildByTagName("ANCHOR").getStringAttribute("classname"));
	}
}
