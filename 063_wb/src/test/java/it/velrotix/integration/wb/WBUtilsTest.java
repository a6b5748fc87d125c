package it.velrotix.integration.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.wb.workflow.library.WBNodeManager;

import org.junit.jupiter.api.Test;

/** The preferences' rule: a process kept alive makes a pool of one, fixed; turning it off frees the pool size. */
class WBUtilsTest
{
	@Test
	void keepAliveFixesThePoolSizeToOne()
	{
		WBUtils preferences = WBNodeManager.getNodePreferences();
		preferences.getKeepAliveProperty().setValue(false);
		assertTrue(preferences.getMaximumPoolSizeProp().isEnabled());
		preferences.getKeepAliveProperty().setValue(true);
		assertEquals(1, preferences.getMaximumPoolSize());
		assertFalse(preferences.getMaximumPoolSizeProp().isEnabled());
	}
}
