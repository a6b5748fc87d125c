/*
 * Checks the errors the node's validator collects, building each node in a temporary directory
 * from specification 4.1, the given attributes and rules, and input T with the value t.
 */
package it.velrotix.integration.inputtemplate.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.inputtemplate.Templates;
import it.velrotix.integration.inputtemplate.workflow.gui.swing.InputTemplateGNodeEditor;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Validation of the node, as the start validates it before a run. */
class InputTemplateNodeTest
{
	@TempDir
	Path dir;

	/**
	 * Returns the messages in the order the validator recorded them; an empty list means the node
	 * is valid.
	 */
	private List<String> errors(String attributes, String rules) throws Exception
	{
		LogicValidator validator = new LogicValidator();
		Templates.read(dir.toFile(), "specification='4.1' " + attributes, rules, Templates.inputs("t")).validate(validator);
		return validator.getErrors();
	}

	@Test
	void aNodeWithItsTemplateAndRulesForEveryInputIsValid() throws Exception
	{
		Files.writeString(dir.resolve("deck.inp"), "x\n");
		assertEquals(Arrays.asList(), errors("templatefile='deck.inp'", Templates.RULES));
	}

	@Test
	void aMissingTemplateAnInputWithoutRulesAndAnUnknownCharsetAreErrors() throws Exception
	{
		// X's port has an empty rule list and no rules are given for T, so both are reported as
		// missing rules; P, with one rule, is not.
		List<String> errors = errors("templatefile='none.inp' charset='no-such-set'", Templates.port(2, "java.lang.Double", "X", "")
			+ Templates.port(3, "[D", "P", Templates.rule("ScalarReplaceRule", "P", 0, 0, null, "StartOfFileAnchor")));
		String missing = "Deck: " + InputTemplateNodeManager.getString("inputtemplate.error.missing.replace.rules");
		assertEquals(Arrays.asList(missing + ": X", missing + ": T",
			"Deck: " + InputTemplateNodeManager.getString("inputtemplate.error.unsupported.charset") + ": no-such-set"),
			errors.subList(1, errors.size()));
		// The template error comes first, and only its start is checked; the rest follow in the
		// order X, T, charset.
		assertTrue(errors.get(0).startsWith("Deck: " + InputTemplateGNodeEditor.TEMPLATE_FILE_LABEL), errors.get(0));
	}

	@Test
	void aMalformedCharsetNameIsAnErrorNotACrash() throws Exception
	{
		// A name containing a space is malformed rather than unknown, so it gets the
		// illegal-charset message, not the unsupported one.
		Files.writeString(dir.resolve("deck.inp"), "x\n");
		assertEquals(Arrays.asList("Deck: " + InputTemplateNodeManager.getString("inputtemplate.error.illegal.charset") + ": bad name"),
			errors("templatefile='deck.inp' charset='bad name'", Templates.RULES));
	}
}
