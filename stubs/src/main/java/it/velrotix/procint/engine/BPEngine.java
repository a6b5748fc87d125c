package it.velrotix.procint.engine;

import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.BPExitPort;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.StopPort;
import it.velrotix.workflow.library.IntegrationNodeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: BPEngine, the engine that runs one process (workflow) for one design, here a
 * process inside another (a sub-process). {@link #startEngine()} runs it in a thread of its own:
 * the context's input values go into the data nodes of those names, then each application node runs
 * once, after the application nodes before it (on its flow input or writing its input data), the way
 * the host runs it: its manager's engine job (an AbstractJob, a {@link DefaultJob} for a job-agent
 * node) in a job directory of the context's; the values of the data nodes that the jobs wrote become
 * the context's output data. The run ends on the exit node after the last job (if any), stopped
 * when a job ends on a stop port, failed when a job fails; the parent engine hears it.
 */
public class BPEngine extends AbstractEngine
{
	private final BPContext context;
	private volatile Thread runner;

	public BPEngine(BPContext context)
	{
		this.context = context;
	}

	public BPContext getBPContext()
	{
		return context;
	}

	public void startEngine()
	{
		markStart();
		runner = new Thread(this::runProcess, "BPEngine " + context.getDesBatchLog().getID());
		runner.start();
	}

	private void runProcess()
	{
		EngineEndEvent.EndType type = EngineEndEvent.EndType.ENGINE_EXITED;
		BPExitPort exit = null;
		try
		{
			for (Node node : context.getGeometry().getNodes())
			{
				if (node instanceof DataNode && context.getInputData().containsKey(node.getName()))
				{
					((DataNode) node).setValue(context.getInputData().get(node.getName()));
				}
			}
			List<Node> pending = new ArrayList<Node>();
			for (Node node : context.getGeometry().getNodes())
			{
				if (node instanceof ApplicationNode && node.getNodeManager() instanceof IntegrationNodeManager)
				{
					pending.add(node);
				}
			}
			while (!pending.isEmpty() && type == EngineEndEvent.EndType.ENGINE_EXITED)
			{
				Node node = next(pending);
				pending.remove(node);
				Port port = runNode(node);
				if (port == Port.EXCEPTION_PORT)
				{
					type = EngineEndEvent.EndType.ENGINE_FAILED;
				}
				else if (port instanceof StopPort)
				{
					type = EngineEndEvent.EndType.ENGINE_STOPPED;
				}
				Connector flow = node.getConnector(2);
				for (Node after : flow == null ? new ArrayList<Node>() : node.getOutNodes(flow))
				{
					if (after instanceof ExitNode)
					{
						exit = new BPExitPort(after.getName());
					}
				}
			}
			for (Node node : context.getGeometry().getNodes())
			{
				if (node instanceof DataNode && context.getOutputData().containsKey(node.getName()))
				{
					context.getOutputData().put(node.getName(), ((DataNode) node).getValue());
				}
			}
		}
		catch (Exception ex)
		{
			context.getDesBatchLog().addErrorMessage(String.valueOf(ex.getMessage()), ex);
			type = EngineEndEvent.EndType.ENGINE_FAILED;
		}
		if (runner != null)
		{
			fireEngineEnd(new EngineEndEvent(this, type, exit));
		}
	}

	/** @return the first pending node that no pending node comes before, else the first one */
	private static Node next(List<Node> pending)
	{
		for (Node node : pending)
		{
			boolean ready = true;
			for (Node before : node.getInNodes())
			{
				ready &= !pending.contains(before) && !(before instanceof DataNode && !java.util.Collections.disjoint(before.getInNodes(), pending));
			}
			if (ready)
			{
				return node;
			}
		}
		return pending.get(0);
	}

	/** Runs the node's engine job. @return the port it ended on */
	private Port runNode(Node node) throws Exception
	{
		IntegrationNodeManager manager = (IntegrationNodeManager) node.getNodeManager();
		Class<?> jobClass = manager.getJobClass();
		AbstractJob job = jobClass != null && AbstractJob.class.isAssignableFrom(jobClass)
			? (AbstractJob) jobClass.getConstructor().newInstance()
			: manager instanceof JobAgentIntegrationNodeManager ? new DefaultJob() : null;
		if (job == null)
		{
			context.getDesBatchLog().addMessage(node.getName());
			return Port.EXIT_PORT;
		}
		job.setup(node, IOUtils.createTempDir(context.getJobDir(), "job", false), context.getId(), context.getSessionContext().getId(), context);
		EngineEndEvent end = job.execute();
		context.getDesBatchLog().addMessage(node.getName() + ": " + end.getType());
		for (String message : job.getJobLog().getMessages())
		{
			context.getDesBatchLog().addMessage(message);
		}
		if (end.getType() == EngineEndEvent.EndType.ENGINE_FAILED)
		{
			return Port.EXCEPTION_PORT;
		}
		((ApplicationNode) node).setPortValues(3, job.getOutputDataPorts());
		return end.getType() == EngineEndEvent.EndType.ENGINE_STOPPED ? Port.STOP_PORT : end.getExitPort();
	}

	/** Stops the run: the running job goes on to its end, no other starts and the parent hears nothing. */
	public void killEngine()
	{
		Thread thread = runner;
		runner = null;
		if (thread != null)
		{
			thread.interrupt();
		}
	}

	public void disposeEngine()
	{
	}

	/** A process engine starts no engines of its own. */
	public void handleEngineEndEvent(EngineEndEvent event)
	{
	}

	protected EngineInfo createEngineInfo()
	{
		return new EngineInfo(context.getDesBatchLog().getID());
	}
}
