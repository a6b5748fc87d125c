/*
 * Runs complete curve fitting jobs. Each test builds a workflow with CurveFittingWorkflows, reads
 * the node, has HostRuns make and set up its helper, and runs it. The run yields a map from output
 * port names to values, together with a status entry. The first test checks the output methods on
 * one four-sample pair of curves, the second checks the sampling of a Bezier input, and the third
 * checks that a flat target stops relative residuals with the localized message. The helper is
 * kept in a field so the after-each hook can delete its job directory.
 */
package it.velrotix.integration.curvefitting.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.curvefitting.CurveFittingWorkflows;
import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the curve fitting job as the host joins it: the node read from a workflow, its bean made by its helper. */
class CurveFittingIntegrationTest
{
	/**
	 * These are port attributes for a direct curve given by its Y values, one for the input and
	 * one for the target.
	 */
	private static final String IN_Y = "type=\"INPUT\" curve=\"DIRECT\" parameter=\"Y\"";
	private static final String TARGET_Y = "type=\"TARGET\" curve=\"DIRECT\" parameter=\"Y\"";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * This builds the port attributes that pick an output method and the value it reports.
	 */
	private static String out(String method, String output)
	{
		return "type=\"OUTPUT\" method=\"" + method + "\" output=\"" + output + "\"";
	}

	private static String tolerance(String key, double value)
	{
		// This is an editable tolerance child of an output port, bounded below by zero.
		return "<EDITABLE key=\"" + key + "\" value=\"" + value + "\" datatype=\"scalar\" minimum=\"0.0\"/>";
	}

	private Map<String, Object> run(CurveFittingWorkflows workflow) throws Exception
	{
		CurveFittingNode node = workflow.read(dir.toFile());
		// The helper is stored before the run, so the job directory is still deleted when the run
		// throws.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void directCurvesGiveEachMeasure() throws Exception
	{
		// Residuals of 1 2 3 4 against 2 2 5 4 are 1 0 2 0, giving a mean of 3/4 = 0.75, a squared
		// mean of 5/4 = 1.25, and a largest error of 2 at index 2, where the input is 3.
		Map<String, Object> result = run(new CurveFittingWorkflows().input("in", IN_Y, "1 2 3 4")
			.input("target", TARGET_Y, "2 2 5 4")
			.output("avg", "java.lang.Double", out("AVG", "ERROR"), "")
			.output("mse", "java.lang.Double", out("MSE", "ERROR"), "")
			.output("max", "java.lang.Double", out("MAX", "ERROR"), "")
			.output("maxX", "java.lang.Double", out("MAX", "POINT_X"), "")
			.output("maxY", "java.lang.Double", out("MAX", "POINT_Y"), "")
			.output("minX", "java.lang.Double", out("MIN", "POINT_X"), "")
			.output("r2", "java.lang.Double", out("COEFFICIENT_DETERMINATION", "ERROR"), "")
			.output("abs", "java.lang.Double", out("CORRIDOR_ABS", "ERROR"), tolerance("ABSOLUTE_VALUE", 0.5))
			.output("perc", "java.lang.Double", out("CORRIDOR_PERC", "ERROR"), tolerance("PERCENTILE_VALUE", 40))
			.output("res", "[D", out("RESIDUAL_ABS", "ERROR"), "")
			.output("rel", "[D", out("RESIDUAL_REL", "ERROR"), "")
			.output("target_curve", "[D", out("CURVE_FORWARD", "TARGET_CURVE"), ""));
		assertEquals(0, result.get("status"));
		assertEquals(0.75, result.get("avg"));
		assertEquals(1.25, result.get("mse"));
		assertEquals(2.0, result.get("max"));
		assertEquals(2.0, result.get("maxX"));
		assertEquals(3.0, result.get("maxY"));
		// Index 1 is the first sample with the smallest error, 0.
		assertEquals(1.0, result.get("minX"));
		// The target mean is 3.25, and the squared deviations 1.5625, 1.5625, 3.0625 and 0.5625
		// sum to 6.75 against a residual sum of 5.
		assertEquals(1 - 5 / 6.75, (Double) result.get("r2"), 1e-12);
		// Only errors 1 and 2 exceed the band of 0.5, and their sum is 3.
		assertEquals(3.0, result.get("abs"));
		// bands 0.8 0.8 2 1.6: the error 2 on the band 2 is not outside it
		assertEquals(1.0, result.get("perc"));
		assertArrayEquals(new double[] { 1, 0, 2, 0 }, (double[]) result.get("res"));
		// Each residual is divided by the target's range, 5 - 2 = 3, which is why a flat target
		// cannot give relative residuals.
		assertArrayEquals(new double[] { 1 / 3., 0, 2 / 3., 0 }, (double[]) result.get("rel"), 1e-12);
		assertArrayEquals(new double[] { 2, 2, 5, 4 }, (double[]) result.get("target_curve"));
	}

	@Test
	void bezierCurveIsSampledAtX() throws Exception
	{
		String bezier = "type=\"INPUT\" curve=\"BEZIER\" parameter=";
		Map<String, Object> result = run(new CurveFittingWorkflows().input("xc", bezier + "\"XC\"", "0 1 2 3")
			.input("yc", bezier + "\"YC\"", "0 3 0 3").input("x", bezier + "\"X\"", "0 1.5 2 3")
			.input("target", TARGET_Y, "0 1 2 3")
			.output("in_curve", "[D", out("CURVE_FORWARD", "INPUT_CURVE"), ""));
		// samples (0,0) (1,13/9) (2,14/9) (3,3), linearly interpolated at 1.5
		assertArrayEquals(new double[] { 0, 1.5, 14 / 9., 3 }, (double[]) result.get("in_curve"), 1e-12);
	}

	@Test
	void flatTargetFailsTheRelativeResiduals() throws Exception
	{
		// Target 2 2 has a range of zero, so the run must throw the localized flat-target message
		// instead of dividing by it.
		Exception error = assertThrows(Exception.class, () -> run(new CurveFittingWorkflows().input("in", IN_Y, "1 2")
			.input("target", TARGET_Y, "2 2").output("rel", "[D", out("RESIDUAL_REL", "ERROR"), "")));
		assertEquals(CurveFittingNodeManager.getString("curvefitting.label.output.rel_res.target.flat"), error.getMessage());
	}
}
