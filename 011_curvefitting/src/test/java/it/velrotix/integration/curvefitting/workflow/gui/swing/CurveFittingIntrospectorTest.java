/*
 * Checks the XML introspection that the parameter chooser is built from, on a node with no ports.
 * Each PARAMETER leaf's attributes are parsed back with the enums' valueOf, so a leaf naming no
 * constant fails the test with an IllegalArgumentException. Output leaves are counted, and every
 * editable tolerance is collected as key, value and range text for one ordered comparison.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.curvefitting.CurveFittingWorkflows;
import it.velrotix.integration.curvefitting.methods.CurveMethodFactory.CurveMethodKey;
import it.velrotix.integration.curvefitting.methods.OutputMethodFactory.OutputMethodKey;
import it.velrotix.integration.curvefitting.methods.OutputMethodFactory.OutputMethodValueKey;
import it.velrotix.integration.curvefitting.methods.input.BezierCurveMethod.BezierCurveMethodKey;
import it.velrotix.integration.curvefitting.methods.input.DirectCurveMethod.DirectCurveMethodKey;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParameter;
import it.velrotix.util.XMLUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The introspection tree that the parameter chooser offers: its leaves carry the keys that the job reads back. */
class CurveFittingIntrospectorTest
{
	@TempDir
	Path dir;

	@Test
	void leavesCarryTheKeyNamesAndTolerancesTheJobReads() throws Exception
	{
		// The workflow has no data nodes, so the tree checked is the one offered before anything
		// is linked.
		CurveFittingNode node = new CurveFittingWorkflows().read(dir.toFile());
		NodeList leaves = node.getNodeManager().getIntrospector(node).getXMLIntrospection().getElementsByTagName("PARAMETER");
		List<Object> outputs = new ArrayList<>();
		List<Object> tolerances = new ArrayList<>();
		for (int i = 0; i < leaves.getLength(); i++)
		{
			Element leaf = (Element) leaves.item(i);
			// valueOf throws on an unknown type name, which is enough to fail the test.
			CurveFittingIntrospector.CurveFittingPortType type = CurveFittingIntrospector.CurveFittingPortType
				.valueOf(leaf.getAttribute("type"));
			if (type == CurveFittingIntrospector.CurveFittingPortType.OUTPUT)
			{
				// The string is only counted, but building it forces both the method and output
				// attributes through valueOf.
				outputs.add(OutputMethodKey.valueOf(leaf.getAttribute("method")) + "/"
					+ OutputMethodValueKey.valueOf(leaf.getAttribute("output")).name());
			}
			else if (CurveMethodKey.valueOf(leaf.getAttribute("curve")) == CurveMethodKey.BEZIER)
			{
				// The result is discarded; the call only proves that a Bezier leaf names a Bezier
				// parameter key.
				BezierCurveMethodKey.valueOf(leaf.getAttribute("parameter"));
			}
			else
			{
				// The same check applies to leaves of the other curve kind, against the direct
				// curve keys.
				DirectCurveMethodKey.valueOf(leaf.getAttribute("parameter"));
			}
			// Every leaf's editable children are read, whatever the leaf's type.
			for (Element editable : XMLUtils.getChildElementsByTagName(leaf, EditableParameter.EDITABLE_PARAMETER_TAG))
			{
				EditableParameter parameter = new EditableParameter(editable);
				tolerances.add(parameter.getKey() + "=" + parameter.getDataValue() + " " + parameter.getMinimum() + ".."
					+ parameter.getMaximum());
			}
		}
		// The leaves that are not outputs, input and target curve parts together, number 8.
		assertEquals(8, leaves.getLength() - outputs.size());
		assertEquals(15, outputs.size());
		// Both tolerances default to 5.0; the percentile one is capped at 100, and the absolute
		// one only by Double.MAX_VALUE.
		assertEquals(List.of("PERCENTILE_VALUE=5.0 0.0..100.0", "ABSOLUTE_VALUE=5.0 0.0.." + Double.MAX_VALUE), tolerances);
	}
}
