/*
 * Runs the child design exactly once and blocks the caller until it ends. startEngine hands run to
 * the subprocess executor and waits on the latch. run builds the context and starts a child
 * BPEngine whose parent is this job. The end event then copies the outputs, records a failed or
 * stopped exit value and releases the latch. A failure in either step of run also releases the
 * latch with the failed value, which startEngine turns into an exception.
 */
package it.velrotix.integration.subprocess.job.loopjob;

import it.velrotix.integration.subprocess.workflow.SubprocessPort;
import it.velrotix.procint.engine.BPContext;
import it.velrotix.procint.engine.BPEngine;
import it.velrotix.procint.engine.BPEngineLog;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.JobContext;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubprocessSingleRunJob extends SubprocessLoopJob {

    private static final Logger LOGGER = Logger.getLogger(SubprocessSingleRunJob.class.getName());

    public SubprocessSingleRunJob(JobContext jobContext) {
        super(jobContext);
    }

    @Override
    public void startEngine() throws Exception {
        // A single iteration, so any foreach output array has exactly one slot.
        setMaxLoopLimit(1);
        getSubprocessExecutorService().execute(this);
        // Blocks until an end event, a failure in run or killEngine counts the latch down; a
        // stopped run returns normally and does not throw.
        latch.await();
        if (FAILED_EXIT_VALUE.equals(getExitValue())) {
            throw new Exception(SUBPROCESS_RUNTIME_ERROR);
        }
    }

    public void run() {
        BPContext bpContext;
        try {
            bpContext = createContext();
        } catch (Exception ex) {
            Logger.getLogger(SubprocessSingleRunJob.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            setExitValue(FAILED_EXIT_VALUE);
            latch.countDown();
            return;
        }
        // A failure while creating or starting the child must release the latch itself, or
        // startEngine would wait forever.
        try {
            setSubprocessEngine(createEngine(bpContext));
            getSubprocessEngine().setParentEngine(this);
            getSubprocessEngine().startEngine();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            setExitValue(FAILED_EXIT_VALUE);
            latch.countDown();
        }
    }

    protected BPEngine createEngine(BPContext bpContext) {
        return new BPEngine(bpContext);
    }

    @Override
    protected BPContext createContext() throws Exception {
        // Unlike the looping version, the name has no counter suffix, the job's own directories
        // are used directly, and the log is kept local instead of being stored in the
        // subprocessEngineLogger field.
        String nodeName = this.getNodeName();
        File jobDir = getJobDir();
        File jobLogDir = getJobLogDir();
        BPEngineLog batchLog = initBatchLog(nodeName, jobLogDir);
        BPContext context = new BPContext(getBPContext(),
                nodeName,
                this.getWorkflowGeometry(),
                getJobBean().getDesign(),
                jobDir,
                jobLogDir,
                getJobDir(),
                batchLog,
                this.nestedLevel + 1);
        fillContextByPriority(context);
        return context;
    }

    protected void fillContextByPriority(BPContext context) throws IllegalAccessException {
        // Files are filled first and then every non-file port; any unmatched port aborts with
        // IllegalAccessException.
        setInputFiles(context);
        HashMap<String, Object> inputData = context.getInputData();
        for (DataPort port : getInputDataPorts().keySet()) {
            SubprocessPort subprocessPort = (SubprocessPort) port;
            if (!File.class.equals(subprocessPort.getDataClass())) {
                this.addInputDataToBPContext(inputData, subprocessPort);
            }
        }
    }

    @Override
    public void handleEngineEndEvent(EngineEndEvent logicEvent) {
        // The superclass copies the outputs first. If that copy fails, it has already set the
        // failed value and counted the latch down, so the countdown below has no further effect.
        super.handleEngineEndEvent(logicEvent);
        if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_FAILED) {
            setExitValue(SubprocessLoopJob.FAILED_EXIT_VALUE);
            getSubprocessEngine().killEngine();
        } else if (logicEvent.getType() == EngineEndEvent.EndType.ENGINE_STOPPED) {
            setExitValue(SubprocessLoopJob.STOP_EXIT_VALUE);
            getSubprocessEngine().killEngine();
        }
        latch.countDown();
    }

    @Override
    protected void addInputDataToBPContext(HashMap<String, Object> inputData, SubprocessPort subprocessPort)
            throws IllegalAccessException {
        // Same rule as for files: the child context must already declare the input name, and the
        // bean's value then replaces it.
        if (inputData.containsKey(subprocessPort.getName())) {
            Object value = getInputDataPorts().get(subprocessPort);
            inputData.put(subprocessPort.getName(), value);
        } else {
            throw new IllegalAccessException(
                    String.format(ILLEGAL_SUBPROCESS_NODE_INPUT_CONNECTION,
                            subprocessPort.getName())
                            + " "
                            + getJobName());
        }
    }
}
