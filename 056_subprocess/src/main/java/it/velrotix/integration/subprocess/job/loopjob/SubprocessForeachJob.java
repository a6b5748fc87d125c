/*
 * Runs a subprocess once per element of its foreach inputs, which are double[] port values, on an
 * executor thread, while startEngine waits on the latch. On each run the element at the
 * loop-counter index is passed as a scalar, and non-foreach inputs are passed whole. The loop
 * limit is the length of the first foreach array found. When there are several input ports, all
 * foreach arrays must have equal length or building the context fails. run checks the limit before
 * each start, so the decision to stop is made at the beginning of the next pass;
 * handleEngineEndEvent only logs, updates the script scope and resubmits. The exit value is set
 * after every run, so the last run's outcome decides the job's result.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubprocessForeachJob extends SubprocessLoopJob {

  private static final String SUBPROCESS_FOREACH_LOOP_JOB = SubprocessNodeManager.getString("subprocess.foreach.loop.job");
  private static final String SUBPROCESS_FOREACH_VECTOR_SIZE_ERROR = SubprocessNodeManager.getString("subprocess.foreach.vector.size.error");
  /**
   * Null until setup opens it; each run's batch log is built to write into it.
   */
  private SubprocessJobLog subprocessLog = null;

  public SubprocessForeachJob(JobContext jobContext) {
    super(jobContext);
  }

  @Override
  public void setup(SubprocessBean jobBean, NodeFileURIHandler uriHandler,
                    WorkflowGeometry workflowGeometry) throws FileNotFoundException {
    super.setup(jobBean, uriHandler, workflowGeometry);

    File jobLogFile = new File(getJobLogDir(),
                               getJobBean().getNodeName() + ".html");
    this.subprocessLog = createSubprocessJobLog(jobLogFile);
    // Derived from the input arrays, so a foreach port holding three elements gives three
    // iterations.
    setMaxLoopLimit(calculateMaxLoopLimit());
  }

  protected SubprocessJobLog createSubprocessJobLog(File jobLogFile) throws FileNotFoundException {
    return new DefaultSubprocessJobLog(getJobBean().getNodeName(),
                                       jobLogFile,
                                       getBPContext().getDesBatchLog(),
                                       getSessionContext().getLogLevel());
  }

  /**
   * Key iteration order decides which foreach port counts as the first; a foreach value that is
   * not a double[] throws ClassCastException.
   */
  protected int calculateMaxLoopLimit() {
    // the length of the first foreach input, or the bean limit if there is none
    for (DataPort port : getInputDataPorts().keySet()) {
      SubprocessPort subprocessPort = (SubprocessPort) port;
      if (subprocessPort.isForeach()) {
        return ((double[]) getInputDataPorts().get(subprocessPort)).length;
      }
    }
    return getJobBean().getMaxLoopLimit();
  }

  @Override
  public void startEngine() throws Exception {
    // Same handoff as in the do-while job: run executes on the pool while this thread waits for a
    // terminal path to release the latch.
    getSubprocessExecutorService().execute(this);

    latch.await(); // wait for the engine end event

    // the subprocess failed...
    if (FAILED_EXIT_VALUE.equals(getExitValue())) {
      throw new Exception(SUBPROCESS_RUNTIME_ERROR);
    }
  }

  @Override
  public void run() {
    try {
      Thread.currentThread().setName(SUBPROCESS_FOREACH_LOOP_JOB);

      BPContext bpContext;
      try {
        bpContext = createContext();
      } catch (Exception e) {
        Logger.getLogger(SubprocessForeachJob.class.getName()).log(Level.SEVERE,
                                                                   e.getMessage(),
                                                                   e);
        setExitValue(FAILED_EXIT_VALUE);
        latch.countDown();
        return;
      }

      // Checked before every start: with a 3-element array the check passes for counters 0, 1 and
      // 2 and fails at 3. An empty array therefore starts no engine and the job completes.
      if (!foreachCondition()) {
        // The context created above goes unused, so its log directory is removed.
        IOUtils.deleteAll(bpContext.getContextLogDir());
        // A failed exit value set by the last run is kept; otherwise the loop ends as completed.
        if (!FAILED_EXIT_VALUE.equals(getExitValue())) {
          setExitValue(COMPLETED_EXIT_VALUE);
        }
        latch.countDown();
        return;
      }

      setSubprocessEngine(createEngine(bpContext));
      getSubprocessEngine().setParentEngine(this);
      getSubprocessEngine().startEngine();

      addProcessStartedLog();
    } catch (Exception e) {
      Logger.getLogger(SubprocessForeachJob.class.getName()).log(Level.SEVERE,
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
    // Lengths are checked before any value is copied, so a mismatch fails context creation and
    // with it the whole job.
    if (!calculateCompatibilityAmongArraySizes()) {
      throw new IllegalAccessException(SUBPROCESS_FOREACH_VECTOR_SIZE_ERROR);
    }

    HashMap<String, Object> inputData = context.getInputData();
    HashMap<String, Object> inputFiles = context.getInputFiles();
    for (DataPort port : getInputDataPorts().keySet()) {
      SubprocessPort subprocessPort = (SubprocessPort) port;
      if (subprocessPort.getDataClass() == File.class) {
        addInputFilesToBPContext(inputFiles, port, subprocessPort);
      } else {
        addInputDataToBPContext(inputData, subprocessPort);
      }
    }
  }

  protected boolean calculateCompatibilityAmongArraySizes() {
    // With zero or one input port nothing is compared. Otherwise only foreach ports are compared,
    // and the lengths 4, 4 and 3 give false.
    if (getInputDataPorts().size() > 1) {
      ArrayList<Integer> listSize = new ArrayList<>();

      for (DataPort port : getInputDataPorts().keySet()) {
        if (((SubprocessPort) port).isForeach()) {
          double[] array = (double[]) getInputDataPorts().get(port);
          listSize.add(array.length);
        }
      }

      // True when several ports exist but none is a foreach port.
      if (listSize.isEmpty()) {
        return true;
      }

      int arrayLength = listSize.get(0);
      for (int i = 1; i < listSize.size(); i++) {
        if (arrayLength != listSize.get(i)) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  protected void addInputDataToBPContext(HashMap<String, Object> inputData,
                                         SubprocessPort subprocessPort) throws IllegalAccessException {
    String subprocessPortName = subprocessPort.getName();
    // Only names the context already holds are accepted; any other port is an illegal connection,
    // reported together with the job name.
    if (inputData.containsKey(subprocessPortName)) {
      Object value = getInputDataPorts().get(subprocessPort);
      if (subprocessPort.isForeach()) {
        // value is a double[]
        double[] foreachArray = (double[]) value;
        int loopCounter = getLoopCounter();
        // For the array [10.0, 20.0], counter 1 yields 20.0 and counter 2 yields null.
        if (loopCounter < foreachArray.length) {
          inputData.put(subprocessPortName, foreachArray[loopCounter]);
        } else {
          inputData.put(subprocessPortName, null);
        }
      } else {
        // Non-foreach values are the same on every iteration.
        inputData.put(subprocessPortName, value);
      }
    } else {
      throw new IllegalAccessException(String.format(ILLEGAL_SUBPROCESS_NODE_INPUT_CONNECTION,
                                                     subprocessPortName)
                                       + " " + getJobName());
    }
  }

  @Override
  protected BPEngineLog initBatchLog(String nodeName, File jobLogDir) throws IOException {
    // Each run's batch log writes nodeName.html into the given directory and is built with this
    // job's subprocessLog, unlike the do-while job, which keeps the inherited log setup.
    File bpLogFile = new File(jobLogDir, nodeName + ".html");
    return new DefaultBPEngineLog(nodeName,
                                  bpLogFile,
                                  subprocessLog,
                                  getSessionContext().getLogLevel());
  }

  protected BPEngine createEngine(BPContext bpContext) {
    return new BPEngine(bpContext);
  }

  @Override
  public void handleEngineEndEvent(EngineEndEvent logicEvent) {
    // The inherited handling runs first; the shutdown check after it ends processing once the job
    // has been killed.
    super.handleEngineEndEvent(logicEvent);
    // Once the job is killed (a failed output copy kills it), no run follows.
    if (getSubprocessExecutorService().isShutdown()) {
      return;
    }

    BPEngine subprocess = (BPEngine) logicEvent.getSource();

    // The finished run's outputs and exit port name are made visible to the loop-condition script.
    getLoopConditionScript().updateScopeWithOutputData(subprocess.getBPContext());
    String exitPortName = getBpExitPort() != null ? getBpExitPort().getName() : SubprocessNode.DEFAULT_EXIT_PORT_NAME;
    getLoopConditionScript().addScopeVariable(getJobBean().getUserDefinedExitPort(),
                                              exitPortName);

    // A stopped run ends the whole loop at once; startEngine then returns without an exception.
    if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED) {
      setExitValue(STOP_EXIT_VALUE);
      latch.countDown();
      return;
    }

    // Sets the exit value from this run alone, so a failed run followed by a completed one leaves
    // the job completed.
    checkLogExitType(logicEvent, subprocess);

    // The resubmitted run checks foreachCondition first, so that is where the loop ends.
    restartThread();
  }

  /**
   * Maps the three end types to exit values and matching log entries; any type other than failed
   * or stopped counts as completed.
   */
  protected void checkLogExitType(EngineEndEvent logicEvent, BPEngine subprocess) {
    if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_FAILED) {
      setExitValue(FAILED_EXIT_VALUE);
      subprocessLog.addProcessFailed(subprocess.getBPContext().getDesBatchLog(),
                                     subprocess.getElapsedTime());
    } else if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED) {
      setExitValue(STOP_EXIT_VALUE);
      subprocessLog.addProcessStopped(subprocess.getBPContext().getDesBatchLog(),
                                      subprocess.getElapsedTime());
    } else {
      setExitValue(COMPLETED_EXIT_VALUE);
      subprocessLog.addProcessCompleted(subprocess.getBPContext().getDesBatchLog(),
                                        subprocess.getElapsedTime());
    }
  }

  /**
   * If the executor rejects the task, the error is logged when a logger exists and the latch is
   * released, leaving the last exit value in place.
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

  @Override
  public void disposeEngine() {
    super.disposeEngine();
    subprocessLog.close();
  }

  /**
   * Unlike the do-while condition, no script is evaluated here; only the counter is compared with
   * the limit.
   */
  protected boolean foreachCondition() {
    return getLoopCounter() < getMaxLoopLimit();
  }
}
