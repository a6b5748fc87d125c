/*
 * Checks what validate reports for a curve fitting node read from a workflow, before any run.
 * Errors come back as a list of strings, each prefixed with the node name and built from localized
 * texts, so the expected messages are assembled from the same resource keys. One test covers input
 * and target curves of different lengths and an output vector whose size differs from the curves.
 * The other covers Bezier control point vectors of different lengths and a missing Bezier part.
 */
package it.velrotix.integration.curvefitting.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.curvefitting.CurveFittingWorkflows;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks of a curve fitting node before its run: the curves' parts and sizes, and the outputs' sizes. */
class CurveFittingNodeTest
{
	private static final String BEZIER = "type=\"TARGET\" curve=\"BEZIER\" parameter=";

	@TempDir
	Path dir;

	private List<String> errors(CurveFittingWorkflows workflow) throws Exception
	{
		// A fresh validator for each call keeps errors from the two workflows in one test from
		// adding up.
		LogicValidator validator = new LogicValidator();
		workflow.read(dir.toFile()).validate(validator);
		return validator.getErrors();
	}

	private static String text(String key)
	{
		return CurveFittingNodeManager.getString(key);
	}

	@Test
	void reportsCurvesOfDifferentSizesAndOutputsOfAnotherSize() throws Exception
	{
		String input = text("curvefitting.intro.element.label.input_curve_type");
		String target = text("curvefitting.intro.element.label.target_curve_type");
		CurveFittingWorkflows sizes = new CurveFittingWorkflows()
			.input("in", "type=\"INPUT\" curve=\"DIRECT\" parameter=\"Y\"", "1 2 3 4")
			.input("target", "type=\"TARGET\" curve=\"DIRECT\" parameter=\"Y\"", "1 2 3");
		// Four input samples against three target samples give exactly one error, which names both
		// curves.
		assertEquals(List.of("CurveFitting1: " + text("curvefitting.label.curve.wrong_size") + " " + input + " "
			+ text("curvefitting.label.curve.bezier.and") + " " + target), errors(sizes));

		// Both curves now have four samples, so only the output sizes remain to be checked.
		CurveFittingWorkflows outputs = new CurveFittingWorkflows()
			.input("in", "type=\"INPUT\" curve=\"DIRECT\" parameter=\"Y\"", "1 2 3 4")
			.input("target", "type=\"TARGET\" curve=\"DIRECT\" parameter=\"Y\"", "1 2 3 5")
			.output("res", 3, "type=\"OUTPUT\" method=\"RESIDUAL_ABS\" output=\"ERROR\"")
			.output("curve", 4, "type=\"OUTPUT\" method=\"CURVE_FORWARD\" output=\"INPUT_CURVE\"");
		// The res vector declares 3 entries against curves of 4 and is reported, while the 4-entry
		// curve output passes.
		assertEquals(List.of("CurveFitting1: " + text("curvefitting.label.output.abs_res.size.error") + ": res"), errors(outputs));
	}

	@Test
	void reportsBezierControlPointsOfDifferentSizesAndAMissingPart() throws Exception
	{
		String target = text("curvefitting.intro.element.label.target_curve_type");
		// The target has control X of 3 values and control Y of 4 values, and no X part at all.
		List<String> errors = errors(new CurveFittingWorkflows()
			.input("in", "type=\"INPUT\" curve=\"DIRECT\" parameter=\"Y\"", "1 2 3 4")
			.input("xc", BEZIER + "\"XC\"", "0 1 2").input("yc", BEZIER + "\"YC\"", "0 1 2 3"));
		String of = " " + text("curvefitting.label.curve.bezier.of") + " " + target;
		// List equality also fixes the order, with the missing part reported before the size
		// mismatch.
		assertEquals(List.of(
			"CurveFitting1: " + text("curvefitting.label.curve.bezier.missing_component") + " "
				+ text("curvefitting.label.curve.bezier.target_x") + of,
			"CurveFitting1: " + text("curvefitting.label.curve.bezier.mismatch_size") + " "
				+ text("curvefitting.label.curve.bezier.control_x") + " " + text("curvefitting.label.curve.bezier.and") + " "
				+ text("curvefitting.label.curve.bezier.control_y") + of), errors);
	}
}
