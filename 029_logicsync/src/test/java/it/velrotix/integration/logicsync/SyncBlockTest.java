/*
 * Runs the two halves of a sync block as engine jobs. A start job forks into every branch and
 * records how many it opened, and end jobs, one per arriving branch, let only one branch continue.
 * Each test reads WORKFLOW anew through the module's descriptor, builds jobs with job, and checks
 * exit ports together with the counter the start stores under KEY in the context from
 * getBPContext. An end only finds that counter when a start has run in the same project. The tests
 * also cover a start or an end lacking its partner, and workflows saved under older type names.
 */
package it.velrotix.integration.logicsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.velrotix.integration.logicsync.job.SyncEndJob;
import it.velrotix.integration.logicsync.job.SyncStartJob;
import it.velrotix.integration.logicsync.workflow.SyncEndNode;
import it.velrotix.integration.logicsync.workflow.SyncStartNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The sync block as the host runs it: nodes read through their managers, their jobs set up and executed. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SyncBlockTest
{
	/** A block forking into three branches, then an exit. */
	static final String WORKFLOW = """
		<GEOMETRY>
			<NODE type="it.velrotix.integration.logicsync.workflow.SyncStartNode" id="1" name="S" companion="5"/>
			<NODE type="it.velrotix.procint.workflow.ExitNode" id="2" name="A"/>
			<NODE type="it.velrotix.procint.workflow.ExitNode" id="3" name="B"/>
			<NODE type="it.velrotix.procint.workflow.ExitNode" id="4" name="C"/>
			<NODE type="it.velrotix.integration.logicsync.workflow.SyncEndNode" id="5" name="E" companion="1"/>
			<NODE type="it.velrotix.procint.workflow.ExitNode" id="6" name="After"/>
			<EDGE from="1" fromconnector="2" to="2" toconnector="0"/>
			<EDGE from="1" fromconnector="2" to="3" toconnector="0"/>
			<EDGE from="1" fromconnector="2" to="4" toconnector="0"/>
			<EDGE from="5" fromconnector="2" to="6" toconnector="0"/>
		</GEOMETRY>""";

	/**
	 * The attribute name joins each job class with its node name, start S then end E. It holds the
	 * number of branches still expected: 3 after the start, 0 once all three ends have run.
	 */
	private static final String KEY = SyncStartJob.class.getName() + "#S&" + SyncEndJob.class.getName() + "#E";

	@TempDir
	Path dir;

	/** A session of its own for each test. */
	private final String project = "sync-" + UUID.randomUUID();
	private DefaultWorkflowGeometry geometry;

	/** @return the workflow read as the start reads it, through the managers of the module's descriptor */
	static DefaultWorkflowGeometry read(String workflow) throws Exception
	{
		// The directory argument is null; these nodes need no files.
		return HostRuns.read(SyncBlockTest.class.getResource("/it/velrotix/integration/logicsync/nodemanagers.list"),
			workflow, null);
	}

	@BeforeEach
	void readWorkflow() throws Exception
	{
		geometry = read(WORKFLOW);
	}

	/** @return the job of the node for design 1, set up as the start sets it up */
	private AbstractJob job(String nodeName) throws Exception
	{
		Node node = geometry.getNodeFromName(nodeName);
		// As the host does, the job class comes from the node's manager and is built through its
		// no-argument constructor.
		AbstractJob job = (AbstractJob) ((IntegrationNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		// Directories are per node name, so all three end jobs share dir/E. The project value ties
		// them to the counter the start left in that session.
		job.setup(node, dir.resolve(nodeName).toFile(), "1", project);
		return job;
	}

	@Test
	void startCountsItsBranchesAndOpensThemAll() throws Exception
	{
		AbstractJob start = job("S");
		EngineEndEvent end = start.execute();
		assertSame(SyncStartJob.SYNC_START_EXIT_PORT, end.getExitPort());
		// One branch is opened per edge leaving connector 2 of S: A, B and C.
		assertEquals(3, start.getBPContext().getAttribute(KEY));
		assertEquals(List.of("A", "B", "C"), ((SyncStartNode) geometry.getNodeFromName("S")).nodesFromPort(end.getExitPort())
			.stream().map(Node::getName).toList());
	}

	@Test
	void onlyOneOfTheThreeArrivingBranchesGoesOn() throws Exception
	{
		AbstractJob start = job("S");
		start.execute();
		List<CompletableFuture<EngineEndEvent>> arrivals = new ArrayList<CompletableFuture<EngineEndEvent>>();
		// Three separate end jobs, one for each opened branch, run concurrently on the common
		// fork-join pool, so they reach the counter at the same time.
		for (int i = 0; i < 3; i++)
		{
			AbstractJob branch = job("E");
			arrivals.add(CompletableFuture.supplyAsync(() -> {
				try
				{
					return branch.execute();
				}
				catch (Exception ex)
				{
					// The supplier cannot throw checked exceptions, so the exception is wrapped;
					// join then rethrows it as a completion exception.
					throw new IllegalStateException(ex);
				}
			}));
		}
		// join waits for all three. The list keeps the futures' order, not the order in which the
		// jobs finished.
		List<Port> ports = arrivals.stream().map(CompletableFuture::join).map(EngineEndEvent::getExitPort).toList();
		// Exactly one end goes on. The other two end through NULL_PORT, which has no outgoing
		// nodes, and the counter returns from 3 to 0.
		assertEquals(1, ports.stream().filter(port -> port == SyncEndJob.SYNC_END_EXIT_PORT).count());
		assertEquals(2, ports.stream().filter(port -> port == Port.NULL_PORT).count());
		assertEquals(0, start.getBPContext().getAttribute(KEY));
		SyncEndNode end = (SyncEndNode) geometry.getNodeFromName("E");
		assertEquals(List.of(geometry.getNodeFromName("After")), end.nodesFromPort(SyncEndJob.SYNC_END_EXIT_PORT));
		assertNull(end.nodesFromPort(Port.NULL_PORT));
	}

	@Test
	void anEndWhoseStartDidNotRunFailsInsteadOfHanging() throws Exception
	{
		// No start ran in this project, so no counter exists; the end fails at once instead of
		// waiting.
		EngineEndEvent end = job("E").execute();
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertNull(((SyncEndNode) geometry.getNodeFromName("E")).nodesFromPort(end.getExitPort()));
	}

	@Test
	void aStartWithoutItsEndFailsInsteadOfHanging() throws Exception
	{
		// S now names companion 9, which the workflow lacks, so the start has no end to pair with.
		geometry = read(WORKFLOW.replace("companion=\"5\"", "companion=\"9\""));
		EngineEndEvent end = job("S").execute();
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
	}

	@Test
	void nodesOfBothOldTypeNamesAreReadAsTheCurrentOnes() throws Exception
	{
		// Both former type names map to the current classes; the end's old package is spelled
		// logicsynch.
		DefaultWorkflowGeometry old = read(WORKFLOW
			.replace("it.velrotix.integration.logicsync.workflow.SyncStartNode", "it.velrotix.procint.workflow.SyncStartNode")
			.replace("it.velrotix.integration.logicsync.workflow.SyncEndNode", "it.velrotix.integration.logicsynch.workflow.SyncEndNode"));
		SyncStartNode start = assertInstanceOf(SyncStartNode.class, old.getNodeFromName("S"));
		// The companion attribute still resolves to the node object under the old names.
		assertSame(old.getNodeFromName("E"), start.getCompanion());
		// Writing the node back uses the current class name.
		assertEquals(SyncEndNode.class.getName(), old.getNodeFromName("E").toXMLElement().getStringAttribute("type"));
	}
}
