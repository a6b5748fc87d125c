/*
 * Runs the queue block's start and end jobs directly, in-process, across several design ids of one
 * project. job instantiates the manager's job class for a named node and sets it up with its own
 * directory. executeLater runs a job on another thread, so tests can watch a start wait for a free
 * slot. Other tests check that a block reads back its companions and length, and that a start
 * without a length is refused.
 */
package it.velrotix.integration.logicqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.logicqueue.job.QueueEndJob;
import it.velrotix.integration.logicqueue.job.QueueStartJob;
import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The queue block as the host runs it: nodes read through their managers, their jobs set up and executed. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class QueueBlockTest
{
	/** A block of length 1 around one node, then an exit. */
	static final String WORKFLOW = """
		<GEOMETRY>
			<NODE type="it.velrotix.integration.logicqueue.workflow.QueueStartNode" id="1" name="QS" companion="3" length="1"/>
			<NODE type="it.velrotix.procint.workflow.ExitNode" id="2" name="Inside"/>
			<NODE type="it.velrotix.integration.logicqueue.workflow.QueueEndNode" id="3" name="QE" companion="1"/>
			<NODE type="it.velrotix.procint.workflow.ExitNode" id="4" name="After"/>
			<EDGE from="1" fromconnector="2" to="2" toconnector="0"/>
			<EDGE from="3" fromconnector="2" to="4" toconnector="0"/>
		</GEOMETRY>""";

	/**
	 * Each job gets its own directory under here, named node name plus design id, for example
	 * "QS1".
	 */
	@TempDir
	Path dir;

	/** A session of its own for each test. */
	private final String project = "queue-" + UUID.randomUUID();
	/**
	 * Re-read before each test, so changes to node lengths do not carry over.
	 */
	private DefaultWorkflowGeometry geometry;

	/** @return the workflow read as the start reads it, through the managers of the module's descriptor */
	static DefaultWorkflowGeometry read(String workflow) throws Exception
	{
		// No job directory is needed just to read the geometry.
		return HostRuns.read(QueueBlockTest.class.getResource("/it/velrotix/integration/logicqueue/nodemanagers.list"),
			workflow, null);
	}

	@BeforeEach
	void readWorkflow() throws Exception
	{
		geometry = read(WORKFLOW);
	}

	/** @return the job of the node for that design, set up as the start sets it up */
	private AbstractJob job(String nodeName, String designID) throws Exception
	{
		Node node = geometry.getNodeFromName(nodeName);
		AbstractJob job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// The design id tells concurrent designs apart within the one project of this test.
		job.setup(node, dir.resolve(nodeName + designID).toFile(), designID, project);
		return job;
	}

	private static CompletableFuture<EngineEndEvent> executeLater(AbstractJob job)
	{
		// Runs on the common pool. Checked exceptions are wrapped so the lambda compiles, and get
		// then reports them as an ExecutionException.
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return job.execute();
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		});
	}

	@Test
	void startTakesASlotAndEndFreesIt() throws Exception
	{
		// With length 1 and no other design, the start exits at once, and its exit port leads to
		// Inside.
		EngineEndEvent start = job("QS", "1").execute();
		assertSame(QueueStartJob.QUEUE_START_EXIT_PORT, start.getExitPort());
		assertEquals(List.of(geometry.getNodeFromName("Inside")), ((QueueStartNode) geometry.getNodeFromName("QS")).nodesFromPort(start.getExitPort()));
		// The end for the same design frees the slot and leads to After.
		EngineEndEvent end = job("QE", "1").execute();
		assertSame(QueueEndJob.QUEUE_END_EXIT_PORT, end.getExitPort());
		assertEquals(List.of(geometry.getNodeFromName("After")), ((QueueEndNode) geometry.getNodeFromName("QE")).nodesFromPort(end.getExitPort()));
	}

	@Test
	void aFullQueueHoldsTheNextDesignUntilTheEndFreesASlot() throws Exception
	{
		job("QS", "1").execute();
		// Design 1 holds the only slot, so design 2 must still be waiting 300 ms later. It
		// completes within 10 s once design 1's end runs.
		CompletableFuture<EngineEndEvent> second = executeLater(job("QS", "2"));
		Thread.sleep(300);
		assertFalse(second.isDone());
		job("QE", "1").execute();
		assertSame(QueueStartJob.QUEUE_START_EXIT_PORT, second.get(10, TimeUnit.SECONDS).getExitPort());
	}

	@Test
	void aKillWhileWaitingEndsTheStartAsFailed() throws Exception
	{
		job("QS", "1").execute();
		AbstractJob waiting = job("QS", "2");
		CompletableFuture<EngineEndEvent> end = executeLater(waiting);
		Thread.sleep(300);
		// Killing the waiting start ends it as failed on the exception port instead of leaving it
		// blocked.
		waiting.killEngine();
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.get(10, TimeUnit.SECONDS).getType());
		assertSame(Port.EXCEPTION_PORT, end.get().getExitPort());
	}

	@Test
	void anEndWhoseStartDidNotRunFailsInsteadOfHanging() throws Exception
	{
		// No start ran for design 1; the end must return failed, and the class timeout would catch
		// a hang.
		EngineEndEvent end = job("QE", "1").execute();
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
	}

	@Test
	void aSavedBlockReadsBackWithItsCompanionsAndLength() throws Exception
	{
		((QueueStartNode) geometry.getNodeFromName("QS")).setQueueLength(5);
		// Round-trips through XML; the companions are resolved again as the new nodes, in both
		// directions.
		DefaultWorkflowGeometry again = read(geometry.toXMLElement().toString());
		QueueStartNode start = (QueueStartNode) again.getNodeFromName("QS");
		assertEquals(5, start.getQueueLength());
		assertSame(again.getNodeFromName("QE"), start.getCompanion());
		assertSame(start, ((QueueEndNode) again.getNodeFromName("QE")).getCompanion());
	}

	@Test
	void aStartWithoutLengthIsNotRead()
	{
		// A missing length makes the read fail with an IllegalArgumentException as the cause.
		Exception ex = assertThrows(Exception.class, () -> read(WORKFLOW.replace(" length=\"1\"", "")));
		assertInstanceOf(IllegalArgumentException.class, ex.getCause());
	}
}
