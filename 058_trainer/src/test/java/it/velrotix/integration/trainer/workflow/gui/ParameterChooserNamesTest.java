/*
 * Checks the variable names that two parameter choosers derive from an introspection PARAMETER
 * element named cost, which name() builds from attribute pairs.
 */
package it.velrotix.integration.trainer.workflow.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.XMLUtils;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The names the parameter choosers give to the variables of a chosen parameter. */
class ParameterChooserNamesTest
{
	/**
	 * Attributes come as key, value pairs, so an odd count fails on the missing value. The element
	 * is wrapped in an IntroTreeNode inside a Swing tree node, the form the decorator reads.
	 */
	private static String name(DefaultDecorator decorator, String... attributes)
	{
		Element element = XMLUtils.safeNewDocument().createElement("PARAMETER");
		element.setAttribute("name", "cost");
		for (int i = 0; i < attributes.length; i += 2)
		{
			element.setAttribute(attributes[i], attributes[i + 1]);
		}
		return decorator.getVariableNameFromIntroNode(new DefaultMutableTreeNode(new IntroTreeNode(element, new ArrayList<Class<?>>(), "cost", null)));
	}

	@Test
	void trainerNamesByDataSourceAndNode()
	{
		PluginsParameterChooserDecorator<?> decorator = new PluginsParameterChooserDecorator<>();
		// By these cases the plug-in decorator prefixes DB when data_source is db, and the node
		// name when one is given. It drops both for the parameter all whose source is n.
		assertEquals("DB_n_cost", name(decorator, "parameter_name", "max", "data_source", "db", "node_name", "n"));
		assertEquals("cost", name(decorator, "parameter_name", "all", "data_source", "n", "node_name", "n"));
		assertEquals("n_cost", name(decorator, "parameter_name", "lb", "node_name", "n"));
		assertEquals("DB_cost", name(decorator, "parameter_name", "last_id", "data_source", "db"));
	}

	@Test
	void doeDesignerNamesByTheParentOfThePath()
	{
		DoeDesignerParameterChooser decorator = new DoeDesignerParameterChooser();
		// Only the parent segment of node_path counts: x in Input Variables/x/lb gives x_cost,
		// while the PLUGINS path gives the bare name.
		assertEquals("x_cost", name(decorator, "node_path", "Input Variables/x/lb"));
		assertEquals("cost", name(decorator, "node_path", "PLUGINS/FullFactorialDOE/levels"));
	}
}
