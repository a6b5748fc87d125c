/*
 * Checks that aborting the tester while the first of a node's two test steps runs keeps the second
 * from running and logs the interrupted message. A stub manager gives the tester a job class whose
 * step 0 blocks until killed. Dialog watchers click Abort once that step waits, and click Close
 * once it is enabled. A handler on the tester's logger collects its messages.
 */
package it.velrotix.integration.utils;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** A node's test steps as the tester runs them in its window, which the user may abort. */
class JobDispatcherTesterTest
{
	/**
	 * Counted down as step 0 starts waiting. It is static because the manager hands out only the
	 * job's class, not an instance, and it is never reset, so it serves one run.
	 */
	private static final CountDownLatch WAITING = new CountDownLatch(1);
	/**
	 * Step numbers in the order they were performed.
	 */
	private static final List<Integer> PERFORMED = new CopyOnWriteArrayList<>();

	/** A job run in the tester's VM whose first step waits for the job to end. */
	public static class WaitingJob extends IntegrationJob<IntegrationJobBean>
	{
		/**
		 * Stays open until kill, so isAlive stays true and step 0 stays blocked.
		 */
		private final CountDownLatch killed = new CountDownLatch(1);

		protected int start()
		{
			return 0;
		}

		protected void kill()
		{
			killed.countDown();
		}

		protected void dispose()
		{
		}

		protected boolean isAlive()
		{
			return killed.getCount() > 0;
		}

		protected String performTest(int step) throws Exception
		{
			PERFORMED.add(step);
			if (step == 0)
			{
				WAITING.countDown();
				// Blocks until kill, so the step is still running when Abort is pressed.
				killed.await();
			}
			return "done";
		}
	}

	private static class Manager extends JobAgentIntegrationNodeManager
	{
		public Class<? extends IntegrationJob<?>> getIntegrationClass()
		{
			return WaitingJob.class;
		}

		public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode node)
		{
			return new IntegrationHelper<GridApplicationNode>(node)
			{
				public IntegrationJobBean newBean()
				{
					return new IntegrationJobBean();
				}

				public String[] getTestSet()
				{
					return new String[] { "First step", "Second step" };
				}

				public JobDispatcher.ExecutionMode getExecutionMode()
				{
					return JobDispatcher.ExecutionMode.FORK_MODE;
				}
			};
		}
	}

	@Test
	void abortWhileAStepRunsRunsNoMoreStepsAndReportsTheTestInterrupted() throws Exception
	{
		Manager manager = new Manager();
		GridApplicationNode node = new GridApplicationNode(new DefaultWorkflowGeometry(null, new NodeLibrary(true)), "Steps", 0, 0, 0)
		{
			public IntegrationNodeManager getNodeManager()
			{
				return manager;
			}
		};
		List<String> messages = new CopyOnWriteArrayList<>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		String title = IntegrationUtils.RESOURCES.getString("integration.test.dialog");
		// The timer fires on the event thread every 100 ms and clicks Abort only after WAITING
		// reaches zero, so the abort lands while step 0 blocks.
		whenShown(title, dialog -> new Timer(100, e -> {
			if (WAITING.getCount() == 0)
			{
				((Timer) e.getSource()).stop();
				find(dialog, JButton.class, "Abort").doClick();
			}
		}).start());
		// Presses Close once the ended run enables it; the returned flag goes unchecked.
		closeWhenDone(title);
		Logger logger = Logger.getLogger(JobDispatcherTester.class.getName());
		// Removed in the finally so the handler does not stay on the shared logger after this
		// test.
		logger.addHandler(handler);
		try
		{
			new JobDispatcherTester(null, node).startTesterThread();
		}
		finally
		{
			logger.removeHandler(handler);
		}
		// The abort must have kept step 1 from starting, so only step 0 may appear.
		assertEquals(List.of(0), PERFORMED);
		assertTrue(messages.contains(IntegrationUtils.RESOURCES.getString("integration.test.error.interrupted")), messages.toString());
	}
}
