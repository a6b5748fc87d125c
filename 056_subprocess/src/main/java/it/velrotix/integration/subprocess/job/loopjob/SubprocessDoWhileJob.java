/*
 * Runs a subprocess engine over and over on an executor thread, always once and then again for as
 * long as the loop-condition script and the loop limit allow. startEngine submits this job and
 * blocks on the latch. Each path that ends the loop counts the latch down: context creation
 * failure, start failure, a stopped run, a condition error, the condition going false, or a
 * rejected resubmission. Every iteration builds a new BPContext and BPEngine in run.
 * handleEngineEndEvent copies outputs, refreshes the condition script's scope, logs the run, and
 * then either finishes or raises the loop counter and resubmits. The post-process expression's
 * scope is copied into each new context, so values it computed carry from one run to the next.
 */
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
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.JobContext;
import it.velrotix.workflow.BPExitPort;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubprocessDoWhileJob extends SubprocessLoopJob {

  private static final String SUBPROCESS_DO_WHILE_LOOP_JOB = SubprocessNodeManager.getString("subprocess.dowhile.loop.job");
  /**
   * Opened in setup; each run's start and end are recorded here.
   */
  private SubprocessJobLog subprocessLog;

  public SubprocessDoWhileJob(JobContext jobContext) {
    super(jobContext);
  }

  @Override
  public void setup(SubprocessBean jobBean, NodeFileURIHandler uriHandler,
                    WorkflowGeometry workflowGeometry) throws FileNotFoundException {
    super.setup(jobBean, uriHandler, workflowGeometry);
    // The log is named after the node, so node calc writes calc.html in the job log directory.
    File jobLogFile = new File(getJobLogDir(),
                               getJobBean().getNodeName() + ".html");
    this.subprocessLog = createSubprocessJobLog(jobLogFile);
    // The limit comes straight from the bean; the foreach job derives its limit from the input
    // array length instead.
    setMaxLoopLimit(getJobBean().getMaxLoopLimit());
  }

  protected SubprocessJobLog createSubprocessJobLog(File jobLogFile) throws FileNotFoundException {
    return new DefaultSubprocessJobLog(getJobBean().getNodeName(),
                                       jobLogFile,
                                       getBPContext().getDesBatchLog(),
                                       getSessionContext().getLogLevel());
  }

  @Override
  public void startEngine() throws Exception {
    // Submits run to the executor; the caller's thread then waits at the latch until a terminal
    // path in run or handleEngineEndEvent counts it down.
    getSubprocessExecutorService().execute(this);

    latch.await(); // wait for the engine end event

    // the subprocess failed...
    if (FAILED_EXIT_VALUE.equals(getExitValue())) {
      // A stopped or completed loop returns normally; only the failed exit value is turned into an
      // exception.
      throw new Exception(SUBPROCESS_RUNTIME_ERROR);
    }
  }

  @Override
  public void run() {
    try {
      Thread.currentThread().setName(SUBPROCESS_DO_WHILE_LOOP_JOB);

      BPContext bpContext;
      try {
        // A failure here ends the whole loop as failed and releases the thread waiting in
        // startEngine, since no engine exists to report an end event.
        bpContext = createContext();
      } catch (Exception e) {
        Logger.getLogger(SubprocessDoWhileJob.class.getName()).log(Level.SEVERE,
                                                                   e.getMessage(),
                                                                   e);
        setExitValue(FAILED_EXIT_VALUE);
        latch.countDown();
        return;
      }

      // A new engine per iteration; any exception while creating or starting it reaches the outer
      // catch, which also fails the job and releases the latch.
      setSubprocessEngine(createEngine(bpContext));
      getSubprocessEngine().setParentEngine(this);
      getSubprocessEngine().startEngine();

      // Logged after the engine has started, using the new engine's own batch log.
      addProcessStartedLog();
    } catch (Exception e) {
      Logger.getLogger(SubprocessDoWhileJob.class.getName()).log(Level.SEVERE,
                                                                 e.getMessage(),
                                                                 e);
      setExitValue(FAILED_EXIT_VALUE);
      latch.countDown();
    }
  }

  protected void addProcessStartedLog() {
    subprocessLog.addProcessStarted(getSubprocessEngine().getBPContext().getDesBatchLog());
  }

  @Override
  protected void fillContextByPriority(BPContext context) throws IllegalAccessException {
    // File ports go to the context's input files and all others to its input data.
    HashMap<String, Object> inputData = context.getInputData();
    HashMap<String, Object> inputFile = context.getInputFiles();
    for (DataPort port : getInputDataPorts().keySet()) {
      SubprocessPort subprocessPort = (SubprocessPort) port;
      if (subprocessPort.getDataClass() == File.class) {
        addInputFilesToBPContext(inputFile, port, subprocessPort);
      } else {
        addInputDataToBPContext(inputData, subprocessPort);
      }
    }

    // Runs after the ports are copied, so the post-process expression's values for names it
    // recorded take priority over the port values of the same name.
    getPostProcessExpression().updateContextFromScope(context);
    // we add the loopCounter node as input data.
    linkCounterToInputVariables(context);
    setInputFiles(context);
  }

  @Override
  protected BPEngineLog initBatchLog(String nodeName, File jobLogDir) throws IOException {
    return super.initBatchLog(nodeName, jobLogDir);
  }

  @Override
  protected void addInputDataToBPContext(HashMap<String, Object> inputData,
                                         SubprocessPort subprocessPort) throws IllegalAccessException {

    // Only names the context already holds as input data are accepted; any other port counts as an
    // illegal connection, and the message ends with the job name.
    if (inputData.containsKey(subprocessPort.getName())) {
      // The port value is passed whole on every iteration, without the per-iteration indexing the
      // foreach job applies.
      Object value = getInputDataPorts().get(subprocessPort);
      inputData.put(subprocessPort.getName(), value);
    } else {
      throw new IllegalAccessException(String.format(ILLEGAL_SUBPROCESS_NODE_INPUT_CONNECTION,
                                                     subprocessPort.getName())
                                       + " " + getJobName());
    }
  }

  protected BPEngine createEngine(BPContext bpContext) {
    return new BPEngine(bpContext);
  }

  @Override
  public void handleEngineEndEvent(EngineEndEvent logicEvent) {
    // The event source is the engine that just finished and its argument is the exit port it
    // reached, stored for getBpExitPort.
    BPEngine subprocess = (BPEngine) logicEvent.getSource();
    bpExitPort = (BPExitPort) logicEvent.getArg();
    BPContext bpContext = subprocess.getBPContext();
    // The run's batch log is closed before outputs are copied, because this engine is not reused.
    bpContext.getDesBatchLog().close();
    try {
      // If copying outputs fails, the job is marked failed and killed, and neither the condition
      // script nor the loop counter is touched.
      setOutputDataPorts(bpContext);
    } catch (Exception e) {
      Logger.getLogger(SubprocessDoWhileJob.class.getName()).log(Level.SEVERE,
                                                                 e.getMessage(),
                                                                 e);
      setExitValue(FAILED_EXIT_VALUE);
      killEngine();
      return;
    }
    // The run's outputs go into the condition script's scope before the post-process expression
    // runs and before the exit port name is set.
    getLoopConditionScript().updateScopeWithOutputData(bpContext);

    evaluatePostProcessExpression(bpContext);

    // A run that reached no exit port is reported under the default port name; the script reads it
    // through the variable name the user defined.
    String exitPortName = getBpExitPort() != null ? getBpExitPort().getName() : SubprocessNode.DEFAULT_EXIT_PORT_NAME;
    getLoopConditionScript().addScopeVariable(getJobBean().getUserDefinedExitPort(),
                                              exitPortName);
    // Logged before the stop check, so a stopped run is still recorded as stopped.
    checkLogExitType(logicEvent, subprocess, bpContext);

    if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED) {
      setExitValue(STOP_EXIT_VALUE);
      latch.countDown();
      return;
    }

    // Input data and the current counter go into the condition scope just before it is evaluated.
    setUpDoWhileScope(bpContext);

    boolean continueLoop;
    try {
      // A script error, or a result that cannot be cast to Boolean, fails the job instead of
      // ending the loop.
      continueLoop = doWhileCondition();
    } catch (Exception e) {
      Logger.getLogger(SubprocessDoWhileJob.class.getName()).log(Level.SEVERE,
                                                                 e.getMessage(),
                                                                 e);
      setExitValue(FAILED_EXIT_VALUE);
      latch.countDown();
      return;
    }

    // For example, a last run that failed while the condition was false ends the job as failed,
    // whereas a completed last run ends it as completed.
    if (!continueLoop) {
      // The exit value is the last run's: a failed last run fails the job.
      setExitValue(logicEvent.getType() == EngineEndEvent.EndType.ENGINE_FAILED ? FAILED_EXIT_VALUE
                                                                                  : COMPLETED_EXIT_VALUE);
      latch.countDown();
      return;
    }

    // The counter is raised before resubmitting, so the next run and its condition both see the
    // new value. With a limit of 3, a counter starting at 0 and a condition that stays true, runs
    // happen at counters 0, 1, 2 and 3, and the check 3 < 3 then ends the loop.
    setLoopCounter(getLoopCounter() + 1);
    restartThread();
  }

  protected void checkLogExitType(EngineEndEvent logicEvent,
                                  BPEngine subprocess,
                                  BPContext bpContext) {
    if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_FAILED) {
      subprocessLog.addProcessFailed(bpContext.getDesBatchLog(),
                                     subprocess.getElapsedTime());
    } else if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED) {
      subprocessLog.addProcessStopped(bpContext.getDesBatchLog(),
                                      subprocess.getElapsedTime());
    } else {
      subprocessLog.addProcessCompleted(bpContext.getDesBatchLog(),
                                        subprocess.getElapsedTime());
    }
  }

  /**
   * If the executor rejects the task, the error goes to the engine logger when one exists, the
   * exit value is left unchanged, and the latch is released so startEngine returns.
   */
  protected void restartThread() {
    try {
      getSubprocessExecutorService().execute(this);
    } catch (Exception e) {
      BPEngineLog log = getSubprocessEngineLogger();
      if (log != null) {
        log.addErrorMessage(SUBPROCESS_ENGINE_EXECUTION_FAILED, e);
      }
      latch.countDown();
    }
  }

  /**
   * Called on every iteration: input data and the counter value are put into the condition scope
   * each time.
   */
  private void setUpDoWhileScope(BPContext bpContext) {
    getLoopConditionScript().updateScopeWithInputData(bpContext);
    getLoopConditionScript().addScopeVariable(getJobBean().getLoopCounterName(),
                                              getLoopCounter());
    // On the first iteration, the outputs and the exit port name are also put into the scope here.
    if (getLoopCounter() == 0) {
      getLoopConditionScript().updateScopeWithOutputData(bpContext);
      String exitPortName = getBpExitPort() != null ? getBpExitPort().getName() : SubprocessNode.DEFAULT_EXIT_PORT_NAME;
      getLoopConditionScript().addScopeVariable(getJobBean().getUserDefinedExitPort(),
                                                exitPortName);
    }
  }

  protected boolean doWhileCondition() {
    // The limit is tested first, so once it is reached the script is not evaluated at all.
    return getLoopCounter() < getMaxLoopLimit()
        && ((Boolean) getLoopConditionScript().eval());
  }

  @Override
  public void disposeEngine() {
    super.disposeEngine();
    // setup() opens the log, so a job refused before it has none to close.
    if (subprocessLog != null) {
      subprocessLog.close();
    }
  }
}
