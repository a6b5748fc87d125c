package it.velrotix.integration.subprocess.job.loopjob;

import it.velrotix.integration.subprocess.job.DefaultSubprocessJobLog;
import it.velrotix.integration.subprocess.job.SubprocessBean;
import it.velrotix.integration.subprocess.job.SubprocessJobLog;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.SubprocessPort;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.procint.engine.BPContext;
import it.velrotix.procint.engine.BPEngine;
import it.velrotix.procint.engine.BPEngineLog;
import it.velrotix.procint.engine.DefaultBPEngineLog;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.JobContext;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It executes a BP which contains all input and output port through a while block. 
 * It consumes every data contained in output port generated from previous while execution.
 * It stops its loop using the while condition and the maximum loop limit.
 * It returns all data contained in the output port generated from the last while execution through
 * the output ports.
 * 
 */
public class SubprocessWhileJob extends SubprocessLoopJob
{
	private static final String SUBPROCESS_WHILE_LOOP_JOB = SubprocessNodeManager.getString("subprocess.while.loop.job");

	private SubprocessJobLog subprocessLog;

	public SubprocessWhileJob(JobContext jobContext)
	{
		super(jobContext);
	}

	@Override
	public void setup(SubprocessBean jobBean, NodeFileURIHandler uriHandler, WorkflowGeometry workflowGeometry)
			throws FileNotFoundException
	{
		super.setup(jobBean, uriHandler, workflowGeometry);
		File jobLogFile = new File(getJobLogDir(), getJobBean().getNodeName() + ".html");
		subprocessLog = createSubprocessJobLog(jobLogFile);
		setMaxLoopLimit(getJobBean().getMaxLoopLimit());
	}

	/**
	 * @param jobLogFile
	 * @return a new instance of {@link DefaultSubprocessJobLog}
	 * @throws FileNotFoundException
	 */
	protected SubprocessJobLog createSubprocessJobLog(File jobLogFile) throws FileNotFoundException
	{
		return new DefaultSubprocessJobLog(getJobBean().getNodeName(), jobLogFile, getBPContext().getDesBatchLog(),
				getSessionContext().getLogLevel());
	}

	/**
	 * Runs the loop on the executor service and waits until it has finished.
	 * @throws Exception if the loop ended with a failure
	 */
	@Override
	public void startEngine() throws Exception
	{
		getSubprocessExecutorService().execute(this);
		// Blocks until some path releases the latch: context creation fails, the while condition
		// is false, the engine is stopped, or a restart cannot be submitted.
		latch.await();
		if(FAILED_EXIT_VALUE.equals(getExitValue()))
			throw new Exception(SUBPROCESS_RUNTIME_ERROR);
	}

	@Override
	public void run()
	{

		try
		{
			// Set on every pass, because run() is submitted again for each iteration.
			Thread.currentThread().setName(SUBPROCESS_WHILE_LOOP_JOB);
			BPContext bpContext;
			try
			{
				bpContext = createContext();
			}
			catch(Exception e)
			{
				Logger.getLogger(SubprocessWhileJob.class.getName()).log(Level.SEVERE, e.getMessage(), e);
				setExitValue(FAILED_EXIT_VALUE);
				latch.countDown();
				// Releases the waiting startEngine(), which then throws because the exit value is
				// FAILED.
				return;
			}

			setUpWhileScope(bpContext);
			// The condition is checked before each iteration. If it is false on the first check,
			// the body never runs.
			if(!whileCondition())
			{
				// No engine will use this context, so its log directory is removed.
				IOUtils.deleteAll(bpContext.getContextLogDir());
				if(!FAILED_EXIT_VALUE.equals(getExitValue()))
					setExitValue(COMPLETED_EXIT_VALUE);
				latch.countDown();
				return;
			}

			// A new BPEngine is built from a fresh context on every iteration.
			setSubprocessEngine(createEngine(bpContext));
			getSubprocessEngine().setParentEngine(this);
			getSubprocessEngine().startEngine();
			addProcessStartedLog();
		}
		catch(Exception e)
		{
			Logger.getLogger(SubprocessWhileJob.class.getName()).log(Level.SEVERE, e.getMessage(), e);
			setExitValue(FAILED_EXIT_VALUE);
			latch.countDown();
		}
	}

	/**
	 * Adds the process started message of the current BP engine to the subprocess log
	 */
	protected void addProcessStartedLog()
	{
		subprocessLog.addProcessStarted(getSubprocessEngine().getBPContext().getDesBatchLog());
	}

	/**
	 * Fills the input data and files of the BP context with the data to consume
	 * -for each port set the value currently held by the input data ports
	 * @param context the BP context
	 * @throws IllegalAccessException 
	 */
	@Override
	protected void fillContextByPriority(BPContext context) throws IllegalAccessException
	{
		HashMap<String, Object> inputData = context.getInputData();
		HashMap<String, Object> inputFile = context.getInputFiles();
		for(DataPort port : getInputDataPorts().keySet())
		{
			SubprocessPort subprocessPort = (SubprocessPort) port;
			// File-typed ports go to the input files map. Every other port goes to the input data
			// map.
			if(subprocessPort.getDataClass() == File.class)
				addInputFilesToBPContext(inputFile, port, subprocessPort);
			else 
				addInputDataToBPContext(inputData, subprocessPort);
		}

		// This runs after the port values have been written into the context.
		getPostProcessExpression().updateContextFromScope(context);
		linkCounterToInputVariables(context);
		setInputFiles(context);
	}
	
	/**
	 * Add parameters contained in input data ports into input data of BP context
	 * @param inputData
	 * @param subprocessPort
	 * @throws IllegalAccessException
	 */
	@Override
	protected void addInputDataToBPContext(HashMap<String, Object> inputData,
			SubprocessPort subprocessPort) throws IllegalAccessException
	{
		// The port name must already be a key of the context input data. Otherwise the connection
		// is rejected, naming the port and the job.
		if(inputData.containsKey(subprocessPort.getName()))
		{
			Object value = getInputDataPorts().get(subprocessPort);
			inputData.put(subprocessPort.getName(), value);
		}else 
			throw new IllegalAccessException(String.format(ILLEGAL_SUBPROCESS_NODE_INPUT_CONNECTION, subprocessPort.getName()) 
					+ " " + getJobName());
	}

	@Override
	protected BPEngineLog initBatchLog(String nodeName, File jobLogDir) throws IOException
	{
		File bpLogFile = new File(jobLogDir, nodeName + ".html");
		// Each iteration's engine log is attached to subprocessLog, so setup() must have run
		// first.
		return new DefaultBPEngineLog(nodeName, bpLogFile, subprocessLog, getSessionContext().getLogLevel());
	}

	/**
	 * @param bpContext containing all input data and file
	 * @return a new instance of {@link BPEngine}
	 */
	protected BPEngine createEngine(BPContext bpContext)
	{
		return new BPEngine(bpContext);
	}

	/**
	 * Fills the loop condition script scope with the input data of the BP context and the current loop counter.
	 * On the first loop execution it also adds the output data and the exit port name.
	 * @param bpContext
	 */
	protected void setUpWhileScope(BPContext bpContext)
	{
		getLoopConditionScript().updateScopeWithInputData(bpContext);
		getLoopConditionScript().addScopeVariable(getJobBean().getLoopCounterName(), getLoopCounter());
		// Output data and exit port are seeded only before the first iteration. Later iterations
		// get them from handleEngineEndEvent.
		if(getLoopCounter() == 0)
		{
			getLoopConditionScript().updateScopeWithOutputData(bpContext);
			String exitPortName = getBpExitPort() != null ? getBpExitPort().getName() : SubprocessNode.DEFAULT_EXIT_PORT_NAME;
			getLoopConditionScript().addScopeVariable(getJobBean().getUserDefinedExitPort(), exitPortName);
		}
	}

	/**
	 * Executed when the while engine end, 
	 * its take back all the output values and the exit port name into the loop condition scope.
	 * If the engine was stopped, the calling thread is woken up.
	 * Otherwise it calls {@link #checkLogExitType(EngineEndEvent, BPEngine)} to log the
	 * process exit status (FAILED or COMPLETED) and then {@link #restartThread() }.
	 * @param logicEvent is an {@link EngineEndEvent} containing
	 * tha engine type and the {@link BPEngine} source
	 */
	@Override
	public void handleEngineEndEvent(EngineEndEvent logicEvent)
	{
		super.handleEngineEndEvent(logicEvent);
		// Once the job is killed (a failed output copy kills it), no run follows.
		if(getSubprocessExecutorService().isShutdown())
			return;
		BPEngine subprocess = (BPEngine) logicEvent.getSource();
		getLoopConditionScript().updateScopeWithOutputData(subprocess.getBPContext());
		String exitPortName = getBpExitPort() != null ? getBpExitPort().getName() : SubprocessNode.DEFAULT_EXIT_PORT_NAME;
		getLoopConditionScript().addScopeVariable(getJobBean().getUserDefinedExitPort(), exitPortName);
		// On a stop the latch is released with STOP and no restart happens. checkLogExitType is
		// not reached, so no stopped entry is logged from here.
		if(logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED)
		{
			setExitValue(STOP_EXIT_VALUE);
			latch.countDown();
			return;
		}
		checkLogExitType(logicEvent, subprocess);
		// The new run() re-evaluates whileCondition() against the scope updated above.
		restartThread();
	}
	/**
	 * Check the process exit status of {@link BPEngine}.
	 * @param logicEvent is an {@link EngineEndEvent} containing
	 * tha engine type and the {@link BPEngine} source
	 * @param subprocess {@link BPEngine} that was executed
	 */
	protected void checkLogExitType(EngineEndEvent logicEvent, BPEngine subprocess)
	{
		if(logicEvent.getType() == EngineEndEvent.EndType.ENGINE_FAILED)
		{
			setExitValue(FAILED_EXIT_VALUE);
			subprocessLog.addProcessFailed(subprocess.getBPContext().getDesBatchLog(), subprocess.getElapsedTime());
		}else if(logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED)
		{
			setExitValue(STOP_EXIT_VALUE);
			subprocessLog.addProcessStopped(subprocess.getBPContext().getDesBatchLog(), subprocess.getElapsedTime());
		}else
		{
			setExitValue(COMPLETED_EXIT_VALUE);
			subprocessLog.addProcessCompleted(subprocess.getBPContext().getDesBatchLog(), subprocess.getElapsedTime());
		}
	}

	/**
	 * Re-executes the while engine thread, which checks the while condition again.
	 * If the execution can't be submitted, the error is logged and the calling thread is woken up.
	 */
	protected void restartThread()
	{
		try
		{
			getSubprocessExecutorService().execute(this);
		}catch(Exception e){
			BPEngineLog log = getSubprocessEngineLogger();
			if(log != null)
				log.addErrorMessage(SUBPROCESS_ENGINE_EXECUTION_FAILED, e);
			// Without this the caller would wait forever. The exit value stays as the last
			// iteration set it.
			latch.countDown();
		}
	}

	@Override
	public void disposeEngine()
	{
		super.disposeEngine();
		subprocessLog.close();
	}
	
	/**
	 * while condition is verified when loop counter is lower than maximum loop limit setted
	 * and the condition script evaluation is verified.
	 * @return 'true' if the condition is verified, 'false' otherwise.
	 */
	protected boolean whileCondition()
	{
		// Short-circuit: once the counter reaches the limit, the script is not evaluated. With
		// limit 3 and counter 3 the loop ends. With limit 0 it never runs. A null script result
		// throws on unboxing, and a non-Boolean result throws ClassCastException.
		return getLoopCounter() < getMaxLoopLimit() && (Boolean) getLoopConditionScript().eval();
	}

}
