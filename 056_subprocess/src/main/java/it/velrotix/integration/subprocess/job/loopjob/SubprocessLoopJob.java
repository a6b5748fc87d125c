/*
 * Runs a child workflow design as a nested engine, one child run per iteration, and moves data
 * across that boundary. setup stores the bean that holds the ports and directories. createContext
 * then builds a child context named after the node and the current loop counter, and fills its
 * inputs through the subclass hook fillContextByPriority. When the child ends,
 * handleEngineEndEvent copies its outputs back into the bean's output ports, runs the post-process
 * expression and advances the counter. The latch hands control back to a waiting caller:
 * killEngine counts it down, and so do subclasses when a run finishes or fails.
 */
package it.velrotix.integration.subprocess.job.loopjob;

import it.velrotix.integration.subprocess.job.SubprocessBean;
import it.velrotix.integration.subprocess.job.adapter.Expression;
import it.velrotix.integration.subprocess.job.adapter.ExpressionAdapter;
import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.integration.subprocess.workflow.SubprocessPort;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.procint.engine.AbstractEngine;
import it.velrotix.procint.engine.BPContext;
import it.velrotix.procint.engine.BPEngine;
import it.velrotix.procint.engine.BPEngineLog;
import it.velrotix.procint.engine.DefaultBPEngineLog;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.EngineInfo;
import it.velrotix.procint.engine.JobContext;
import it.velrotix.procint.engine.SessionContext;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.workflow.BPExitPort;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SubprocessLoopJob extends AbstractEngine implements Runnable {

    protected static final String HTML_FILE_EXTENSION_STRING = ".html";
    protected static final String SUBPROCESS_RUNTIME_ERROR = SubprocessNodeManager.getString("subprocess.error");
    protected static final String ILLEGAL_SUBPROCESS_NODE_INPUT_CONNECTION = SubprocessNodeManager.getString("subprocess.illegal.node.input.connection");
    protected static final String SUBPROCESS_ENGINE_EXECUTION_FAILED = SubprocessNodeManager.getString("subprocess.engine.execution.failed");
    protected static final String ILLEGAL_SUBPROCESS_NODE_OUTPUT_CONNECTION = SubprocessNodeManager.getString("subprocess.illegal.node.output.connection");

    public static final String COMPLETED_EXIT_VALUE = SubprocessNodeManager.getString("subprocess.completed.exit.value");
    public static final String STOP_EXIT_VALUE = SubprocessNodeManager.getString("subprocess.stop.exit.value");
    public static final String FAILED_EXIT_VALUE = SubprocessNodeManager.getString("subprocess.failed.exit.value");
    /**
     * A count of one means a single countDown releases every thread blocked in await, and any
     * later countDown has no effect.
     */
    protected final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Runs this job's own run method off the caller's thread; killEngine shuts it down, after
     * which it accepts no new tasks.
     */
    private final ExecutorService subprocessExecutorService;

    private final JobContext jobContext;
    private SubprocessBean jobBean;

    private String subprocessNodeName;
    private WorkflowGeometry workflowGeometry;

    /**
     * Depth of this job among nested engines, read from the bean in setup.
     */
    protected int nestedLevel;
    /**
     * Size of each foreach output array, so it bounds how many iterations can be recorded per
     * port.
     */
    private int maxLoopLimit;
    /**
     * Zero-based index of the current iteration; it names the child's directories and selects the
     * foreach array slot.
     */
    private int loopCounter = 0;
    /**
     * Stays at the completed value unless a failure or stop replaces it.
     */
    private String exitValue = COMPLETED_EXIT_VALUE;

    private NodeFileURIHandler uriHandler;
    private BPEngineLog subprocessEngineLogger;
    /**
     * Exit port the last finished child left through; it may be null, and the post-process
     * expression then gets the default port name.
     */
    protected BPExitPort bpExitPort;

    private BPEngine subprocessEngine;

    private Expression postProcessExpression;
    private Expression loopConditionExpression;

    public SubprocessLoopJob(JobContext jobContext) {
        this.jobContext = jobContext;
        // Two separate single-thread executors: this one runs the job body, and the other is
        // passed to the base engine through setEventExecutor.
        subprocessExecutorService = Executors.newSingleThreadExecutor();
        setEventExecutor(Executors.newSingleThreadExecutor());
        // Both expressions start empty; if construction throws, the failure is only logged and any
        // expression not yet built stays null until its setter supplies one.
        try {
            postProcessExpression = new ExpressionAdapter("");
            loopConditionExpression = new ExpressionAdapter("");
        } catch (Exception ex) {
            Logger.getLogger(SubprocessLoopJob.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    /**
     * Must run before createContext or any port access, because those read the bean, handler and
     * geometry stored here; the values are stored without checks.
     */
    public void setup(SubprocessBean jobBean, NodeFileURIHandler uriHandler, WorkflowGeometry workflowGeometry)
            throws FileNotFoundException {
        this.jobBean = jobBean;
        this.uriHandler = uriHandler;
        this.nestedLevel = jobBean.getNestedLevel();
        this.subprocessNodeName = jobBean.getNodeName();
        this.workflowGeometry = workflowGeometry;
    }

    protected BPContext createContext() throws Exception {
        // For example, node "sim" on iteration 2 gives "sim_2", which becomes a folder under both
        // the job dir and the job log dir, so each iteration gets its own folders and log.
        String nodeName = subprocessNodeName + "_" + Integer.toString(loopCounter);
        File jobDir = new File(getJobDir(), nodeName);
        File jobLogDir = new File(getJobLogDir(), nodeName);
        // Stored in the field before getNewBpContext, which reads it for the child context;
        // disposeEngine closes it later.
        subprocessEngineLogger = initBatchLog(nodeName, jobLogDir);
        BPContext context = getNewBpContext(nodeName,
                jobDir,
                jobLogDir
        );
        // Inputs are filled only once the context exists; an IllegalAccessException from the
        // subclass propagates to the caller.
        fillContextByPriority(context);
        return context;
    }

    abstract protected void fillContextByPriority(BPContext context) throws IllegalAccessException;
    
    @Override
    abstract public void run();

    protected BPContext getNewBpContext(String nodeName,
                                        File jobDir,
                                        File jobLogDir) {
        // The child context is one level deeper than this job, e.g. a job at level 1 gives 2.
        return new BPContext(getBPContext(),
                nodeName,
                this.workflowGeometry,
                getJobBean().getDesign(),
                jobDir,
                jobLogDir,
                getJobDir(),
                this.subprocessEngineLogger,
                this.nestedLevel + 1);
    }
    
    /**
     * Order matters. Outputs are copied and the post-process expression runs before the counter is
     * incremented, so both see this iteration's index. A failed output copy is logged, sets the
     * failed exit value and kills the job, and evaluation is skipped.
     */
    @Override
    public void handleEngineEndEvent(EngineEndEvent logicEvent) {
        // The event source must be the child engine and its argument the exit port it left
        // through, or these casts fail.
        BPEngine subprocess = (BPEngine) logicEvent.getSource();
        bpExitPort = (BPExitPort) logicEvent.getArg();
        BPContext bpContext = subprocess.getBPContext();
        // The child's log is closed before the outputs are copied, so it stays closed even when
        // the copy fails.
        bpContext.getDesBatchLog().close();
        try {
            setOutputDataPorts(bpContext);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SubprocessLoopJob.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
            setExitValue(FAILED_EXIT_VALUE);
            killEngine();
            return;
        }
        evaluatePostProcessExpression(bpContext);
        this.setLoopCounter(getLoopCounter() + 1);

    }

    /**
     * Gives the expression the child's input and output data, the iteration index as a double
     * under the bean's counter name, and the exit port name under the bean's user-defined exit
     * port variable.
     */
    protected void evaluatePostProcessExpression(BPContext bpContext) {
        postProcessExpression.updateScopeWithInputData(bpContext);
        postProcessExpression.updateScopeWithOutputData(bpContext);
        postProcessExpression.addScopeVariable(jobBean.getLoopCounterName(), (double) getLoopCounter());
        String exitPortName = bpExitPort != null ? bpExitPort.getName() : SubprocessNode.DEFAULT_EXIT_PORT_NAME;
        postProcessExpression.addScopeVariable(jobBean.getUserDefinedExitPort(), exitPortName);
        postProcessExpression.eval();
    }
    
    @Override
    public void disposeEngine() {
        // The logger exists only after createContext has run.
        if (subprocessEngineLogger != null) {
            this.subprocessEngineLogger.close();
        }
    }

    @Override
    public void killEngine() {
        // Stops both expressions and the child, then shuts down the executor, which lets a running
        // task finish without interrupting it; the final countdown releases any thread waiting on
        // the job.
        getLoopConditionScript().kill();
        getPostProcessExpression().kill();
        if (subprocessEngine != null) {
            this.subprocessEngine.killEngine();
        }
        this.getSubprocessExecutorService().shutdown();
        this.latch.countDown();
    }

    public SubprocessBean getJobBean() {
        return jobBean;
    }

    public void setJobBean(SubprocessBean jobBean) {
        this.jobBean = jobBean;
    }
    
    /**
     * Walks every output port declared in the bean rather than the child's data, so each declared
     * port must be matched; the cast assumes every port is a SubprocessPort.
     */
    protected void setOutputDataPorts(BPContext bpContext) throws IllegalAccessException {
        HashMap<String, Object> outputData = bpContext.getOutputData();
        for (DataPort port : jobBean.getOutputPorts().keySet()) {
            SubprocessPort subprocessPort = (SubprocessPort) port;
            addOutputDataToBean(outputData, subprocessPort);
        }
    }

    /**
     * A port present in the child's output is copied. A non-foreach port is overwritten on each
     * iteration. A foreach port collects one value per iteration into a double array. A missing
     * port throws unless it carries files, in which case it is skipped.
     */
    protected void addOutputDataToBean(HashMap<String, Object> outputData, SubprocessPort subprocessPort) throws IllegalAccessException {
        String subprocessPortName = subprocessPort.getName();
        if (outputData.containsKey(subprocessPortName)) {
            HashMap<DataPort, Object> outputPorts = getJobBean().getOutputPorts();
            if ((outputPorts.get(subprocessPort) == null)
                    && subprocessPort.isForeach()) {
                // The array is created on first use with maxLoopLimit slots, all zero.
                outputPorts.put(subprocessPort, new double[getMaxLoopLimit()]);
            }
            // Reads the same bean map as outputPorts, so it sees the array just created.
            Object value = getOutputDataPorts().get(subprocessPort);
            if (subprocessPort.isForeach()) {
                double[] foreachArray = (double[]) value;
                int loopCounter = getLoopCounter();
                // For example, a limit of 3 on iteration 1 gives [0, v, 0]; iteration 3 or later
                // is dropped silently.
                if (loopCounter < foreachArray.length) {
                    // The child's value must be a Double, which is unboxed into the slot.
                    foreachArray[loopCounter] = (Double) outputData.get(subprocessPortName);
                    outputPorts.put(subprocessPort, foreachArray);
                }
            } else {
                outputPorts.put(subprocessPort, outputData.get(subprocessPortName));
            }
        } else if (subprocessPort.getDataClass() != File.class) {
            throw new IllegalAccessException(
                    String.format(
                            ILLEGAL_SUBPROCESS_NODE_OUTPUT_CONNECTION,
                            subprocessPort.getName())
                            + " "
                            + getJobName());
        }
    }
    
    public Expression getLoopConditionScript() {
        return loopConditionExpression;
    }

    public void setLoopConditionExpression(Expression loopConditionExpression) {
        this.loopConditionExpression = loopConditionExpression;
    }

    public BPExitPort getBpExitPort() {
        return bpExitPort;
    }

    public BPEngineLog getSubprocessEngineLogger() {
        return subprocessEngineLogger;
    }

    @Override
    protected EngineInfo createEngineInfo() {
        // This job provides no engine info, so callers get null.
        return null;
    }

    /**
     * Writes nodeName.html into the log dir and chains it to the parent context's batch log at the
     * session's log level.
     */
    protected BPEngineLog initBatchLog(String nodeName, File jobLogDir) throws IOException {
        File bpLogFile = new File(jobLogDir, nodeName + HTML_FILE_EXTENSION_STRING);
        return new DefaultBPEngineLog(nodeName, bpLogFile, getBPContext().getDesBatchLog(), getSessionContext().getLogLevel());
    }

    protected HashMap<DataPort, Object> getInputDataPorts() {
        return jobBean.getInputPorts();
    }

    protected HashMap<DataPort, Object> getOutputDataPorts() {
        return jobBean.getOutputPorts();
    }

    protected String getJobName() {
        return this.getNodeName();
    }

    /**
     * The job context's root is taken as the session and its parent as the enclosing workflow
     * context; both casts fail for any other context type.
     */
    protected SessionContext getSessionContext() {
        return (SessionContext) getJobContext().getRootContext();
    }

    protected BPContext getBPContext() {
        return (BPContext) getJobContext().getParentContext();
    }

    /**
     * Bean paths are resolved through the URI handler given to setup.
     */
    protected File getJobLogDir() {
        return uriHandler.resolve(jobBean.getJobLogDir());
    }
    
    protected File getJobDir() {
        return uriHandler.resolve(jobBean.getJobDir());
    }

    public JobContext getJobContext() {
        return this.jobContext;
    }

    public WorkflowGeometry getWorkflowGeometry() {
        return workflowGeometry;
    }

    public void setMaxLoopLimit(int maxLoopLimit) {
        this.maxLoopLimit = maxLoopLimit;
    }

    public int getMaxLoopLimit() {
        return maxLoopLimit;
    }

    public ExecutorService getSubprocessExecutorService() {
        return subprocessExecutorService;
    }

    public int getLoopCounter() {
        return loopCounter;
    }

    public void setLoopCounter(int loopCounter) {
        this.loopCounter = loopCounter;
    }

    public void setExitValue(String exitValue) {
        this.exitValue = exitValue;
    }

    public String getExitValue() {
        return exitValue;
    }
    public BPEngine getSubprocessEngine() {
        return subprocessEngine;
    }
    
    public void setSubprocessEngine(BPEngine subprocessEngine) {
        this.subprocessEngine = subprocessEngine;
    }

    /**
     * For each name listed in the bean as counter-assigned that the child's inputs contain,
     * overwrites the input value with the current iteration index as a double. Names absent from
     * the inputs are skipped, and a null list does nothing.
     */
    public void linkCounterToInputVariables(BPContext bpContext) throws IllegalArgumentException {
        String[] counterAssignedNodes = getJobBean().getCounterAssignedNodes();
        if (counterAssignedNodes != null) {
            for (String varName : counterAssignedNodes) {
                HashMap<String, Object> inputData = bpContext.getInputData();
                if (inputData.containsKey(varName)) {
                    DataNode dn = (DataNode) bpContext.getInputDataNode().get(varName);
                    Class<?> connectedNodeDataType = dn.getDataType();
                    // Only a scalar Double or double node can hold the counter; any other type
                    // aborts with the counter name and variable in the message.
                    if (connectedNodeDataType != Double.class && connectedNodeDataType != double.class) {
                        throw new IllegalArgumentException(
                                "Trying to associate "
                                + jobBean.getLoopCounterName()
                                + " to a not scalar variable ("
                                + varName
                                + ")");
                    }
                    inputData.put(varName, (double) getLoopCounter());
                }
            }
        }
    }
    
    public String getNodeName() {
        return subprocessNodeName;
    }

    public void setPostProcessExpression(Expression postProcessExpression) {
        this.postProcessExpression = postProcessExpression;
    }
    
    public Expression getPostProcessExpression() {
        return postProcessExpression;
    }

    /**
     * Handles File ports only; every other port is left to fillContextByPriority and
     * addInputDataToBPContext.
     */
    protected void setInputFiles(BPContext context) throws IllegalAccessException {
        HashMap<String, Object> inputFiles = context.getInputFiles();
        for (DataPort port : getInputDataPorts().keySet()) {
            SubprocessPort subprocessPort = (SubprocessPort) port;
            if (File.class.equals(subprocessPort.getDataClass())) {
                addInputFilesToBPContext(inputFiles, port, subprocessPort);
            }
        }
    }

    /**
     * The child context must already list the port name among its input files, which the bean's
     * value then replaces. Otherwise the port counts as an illegal connection, and the job name is
     * appended to the message.
     */
    protected void addInputFilesToBPContext(HashMap<String, Object> inputFiles, DataPort port, SubprocessPort subprocessPort) throws IllegalAccessException {
        if (inputFiles.containsKey(subprocessPort.getName())) {
            Object value = getInputDataPorts().get(port);                
            inputFiles.put(subprocessPort.getName(), value);
        } else {
            throw new IllegalAccessException(
                    String.format(ILLEGAL_SUBPROCESS_NODE_INPUT_CONNECTION,
                            subprocessPort.getName())
                            + " "
                            + getJobName());
        }
    }

    /**
     * Subclasses decide how a non-file input port's value enters the child's input data.
     */
    abstract protected void addInputDataToBPContext(HashMap<String, Object> inputData, SubprocessPort subprocessPort) throws IllegalAccessException;
}
