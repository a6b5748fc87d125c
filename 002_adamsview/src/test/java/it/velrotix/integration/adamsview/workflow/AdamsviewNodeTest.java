/*
 * Checks an Adams/View node's validate against a fresh LogicValidator and compares the exact list
 * of error strings. A node read with 2 must give no errors. A node read with 3, and a step of 1.5
 * over a duration of 1.0, must give two errors in this order: the step-size error, then the Masses
 * mismatch error ending in 2.
 */
package it.velrotix.integration.adamsview.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.adamsview.remote.AdamsviewJobTest;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checks of a node before its run: the simulation steps, the size of a vector input. */
class AdamsviewNodeTest
{
	@TempDir
	Path dir;

	@BeforeAll
	static void useTheStandIn()
	{
		AdamsviewJobTest.useTheStandIn();
	}

	@Test
	void aStepLongerThanTheTimeAndAVectorOfAnotherSizeAreReported() throws Exception
	{
		AdamsviewNode node = AdamsviewJobTest.read(dir, ".CART.speed", 2);
		LogicValidator valid = new LogicValidator();
		node.validate(valid);
		assertEquals(List.of(), valid.getErrors());

		node = AdamsviewJobTest.read(dir, ".CART.speed", 3);
		// The step of 1.5 is longer than the duration of 1.0, and that is what the first expected
		// error reports.
		node.setSimulationOption(null, AdamsviewNode.TIME_DURATION_KEY, 1.0, AdamsviewNode.STEP_SIZE_KEY, 1.5, AdamsviewNode.DYNAMIC_KEY, false);
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("Cart: " + AdamsviewNodeManager.getString("adamsview.error.stepsize") + " "
			+ AdamsviewNodeManager.getString("adamsview.label.sim.time.duration"), "Cart: Masses "
			+ AdamsviewNodeManager.getString("adamsview.error.mismatch.message") + " 2"), validator.getErrors());
	}
}
