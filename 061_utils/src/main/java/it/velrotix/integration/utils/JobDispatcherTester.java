/*
 * Runs an integration test for a grid node on a background thread and shows its progress and log
 * output in a dialog. startTesterThread sends a logger's output to the dialog and starts
 * TesterThread, which calls checkSystem, checkFiles and performTest in order, then disposeAll in a
 * finally block. performTest creates the node's integration job in this VM for internal jobs or
 * fork mode; otherwise it asks the job dispatcher for a remote process inside a session backed by
 * a heartbeat service. It then sets up the job and runs every test step in turn. Aborting from the
 * dialog interrupts the thread, which cancels the pending dispatcher wait and kills the job.
 */
package it.velrotix.integration.utils;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.grid.manager.preferences.GridPreferences;
import it.velrotix.jobagent.JobAgent;
import it.velrotix.jobagent.dispatcher.DefaultSessionService;
import it.velrotix.jobagent.dispatcher.HostInfo;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.dispatcher.JobDispatcherRemote;
import it.velrotix.jobagent.dispatcher.lock.ForkProcessKeyLock;
import it.velrotix.jobagent.dispatcher.log.IntegrationLogger;
import it.velrotix.jobagent.dispatcher.log.LoggerForwardingHandler;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.JobDispatcherIntegrationJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.engine.InternalExecutionJob;
import it.velrotix.procint.engine.TesterHelperInterface;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.LogHandler;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class JobDispatcherTester implements TesterHelperInterface {

    private static final String TEST_INTERRUPTED = IntegrationUtils.RESOURCES.getString("integration.test.error.interrupted");
    private static final String TEST_DIALOG = IntegrationUtils.RESOURCES.getString("integration.test.dialog");
    private static final String TEST_TERMINATED = IntegrationUtils.RESOURCES.getString("integration.test.message.terminated");
    protected static final String TEST_FAILED = IntegrationUtils.RESOURCES.getString("integration.test.error.failed");
    protected GridApplicationNode node;
    private final Component parent;
    private Logger logger;
    /**
     * Held by TesterThread.interrupt around interruptProcess and by the catch block in run, so an
     * abort and the reporting of a failure do not interleave.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final static String TEST_SETUP_INTEGRATION = IntegrationUtils.RESOURCES.getString("integration.test.message.setup");
    private final static String TEST_STARTED = IntegrationUtils.RESOURCES.getString("integration.test.message.started");

    /**
     * Set by the tester thread only on the remote path and read by interruptProcess on the
     * interrupting thread. It stays null for in-process jobs, which makes disposeAll skip the
     * session cleanup.
     */
    private volatile JobDispatcherRemote jobDispatcher;
    private String sessionId;
    private DefaultSessionService sessionHeartBeat;
    private IntegrationJob process;
    private File testDir;
    private File testLogDir;
    private File testTempDir;
    private final IntegrationHelper<? extends GridApplicationNode> helper;
    private final IntegrationJobBean bean; //this will encapsulate the process bean
    private final String[] testSteps; //these are the tests to be executed
    /**
     * Id of the dispatcher request that getProcess waits on; interruptProcess passes it to
     * jobDispatcher.interrupt to cancel that wait.
     */
    private volatile String waitID;

    /**
     * The helper supplies the bean and the step titles. initBean runs once here, while
     * configureBean runs later in performTest, just before setupJob.
     */
    public JobDispatcherTester(Component parent, GridApplicationNode node) throws Exception {
        this.node = node;
        this.parent = parent;
        // A node manager of another type fails here with ClassCastException.
        helper = ((JobAgentIntegrationNodeManager) node.getNodeManager()).getIntegrationHelper(node);
        helper.setTester(this);
        bean = helper.getBean();
        helper.initBean(bean);
        testSteps = helper.getTestSet();
    }

    private boolean isTestOverGrid() {
        return helper.getExecutionMode() == JobDispatcher.ExecutionMode.GRID_MODE;
    }

    /**
     * @return the directory used for the test
     */
    public File getTestDir() {
        // Created once and cached. In grid mode the parent is the shared directory from the grid
        // preferences instead of the node's temp dir.
        if (testDir == null) {
            File tmpDir = node.getTempDir();
            if (isTestOverGrid()) {
                tmpDir = GridPreferences.getInstance().getSharedDir();
            }
            testDir = IOUtils.createTempDir(tmpDir, "test", true);
        }
        return testDir;
    }

    /**
     * launch the test
     */
    public void startTesterThread() {
        final File testDir = getTestDir();
        final ATWindow dialog = new ATWindow(parent, TEST_DIALOG, node.getIcon(24), testDir);

        // Logger.getLogger returns the same instance for the same name, so the dialog handler
        // added here is removed again after show returns. Level ALL with parent handlers off sends
        // every record only to the dialog.
        logger = Logger.getLogger(getClass().getName());
        dialog.reset();
        final LogHandler handler = dialog.getHandler();

        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);

        // Set before TesterThread is built, because a new thread inherits its creator's context
        // class loader.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        final Thread thread = new TesterThread(dialog, logger);
        dialog.setInterruptableThread(thread);
        dialog.setAbortEnabled(true);
        thread.start();
        dialog.show();
        logger.removeHandler(handler);
    }

    public File getTestLogDir() {
        // Only the File object is built; the directory itself is not created here.
        if (testLogDir == null) {
            testLogDir = new File(getTestDir(), "log");
        }
        return testLogDir;

    }

    public File getTestTempDir() {
        if (testTempDir == null) {
            testTempDir = new File(getTestDir(), "tmp");
        }
        return testTempDir;

    }

    /**
     * Interrupt the test
     */
    protected void interruptProcess() {
        // The remote wait is cancelled first, so a getProcess call blocked in the tester thread
        // can return. A RemoteException is ignored and the job kill is still attempted.
        if (waitID != null && jobDispatcher!= null) {
            try {
                jobDispatcher.interrupt(waitID);
            } catch (RemoteException e) {
                //cannot interrupt -- do nothing
            }
        }
        // performTest holds this monitor while it assigns process from the dispatcher, so the kill
        // sees either null or the finished assignment.
        synchronized (this) {
            if (process != null) {
                try {
                    process.killJob();
                } catch (Exception e) {//process could get an error here.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Thread performing the test
     */
    class TesterThread extends Thread {

        private final ATWindow dialog;
        private final Logger logger;

        public TesterThread(ATWindow dialog, Logger logger) {
            this.dialog = dialog;
            this.logger = logger;

        }

        @Override
        public void run() {
            // isInterrupted in the catch tells an abort, which shows the interrupted message, from
            // any other failure, whose text is logged. Either way the finally block disposes of
            // the job and the session.
            dialog.startEvent();
            try {
                dialog.getStatusProgressBar().setIndeterminate(true);
                refresh(logger);
                dialog.getStatusProgressBar().setIndeterminate(false);
                dialog.getStatusProgressBar().setString(TEST_TERMINATED);
            } catch (Throwable ex) {
                JobDispatcherTester.this.lock.lock();
                if (isInterrupted()) {
                    logger.severe(TEST_INTERRUPTED);
                    dialog.getStatusProgressBar().setIndeterminate(false);
                    dialog.getStatusProgressBar().setString(TEST_INTERRUPTED);
                } else {
                    dialog.getStatusProgressBar().setIndeterminate(false);
                    dialog.getStatusProgressBar().setString(TEST_TERMINATED);
                    logger.severe(ex.toString());
                    ex.printStackTrace();
                }
                JobDispatcherTester.this.lock.unlock();
            } finally {
                dialog.endEvent();
                disposeAll();
            }
        }

        /**
         * A check that throws skips performTest and goes straight to the catch in run.
         */
        private void refresh(Logger logger) throws Exception {
            checkSystem(logger);
            checkFiles(logger);
            performTest(logger);
            if (logger != null) {
                logger.info(TEST_TERMINATED);
            }
        }

        @Override
        public void interrupt() {
            // The flag is set first, so the isInterrupted checks in performTest see it even if
            // cancelling the process fails.
            super.interrupt();
            JobDispatcherTester.this.lock.lock();
            interruptProcess();
            JobDispatcherTester.this.lock.unlock();
        }
    }

    protected void performTest(Logger logger) throws Exception {
        // Forwards records from the job to the dialog logger.
        final LoggerForwardingHandler loggerForwardingHandler = new LoggerForwardingHandler(logger);
        logger.info(TEST_STARTED);
        logger.fine(node.getClass().getCanonicalName());
        final Class<?extends IntegrationJob<?>> integrationClass =
                ((JobAgentIntegrationNodeManager) node.getNodeManager()).getIntegrationClass();
        HostInfo info;
        // The in-process branch needs a non-null integration class that is an InternalExecutionJob
        // or runs in fork mode. For example, fork mode with a class set gives a local instance
        // with a fresh UUID and HostInfo.localInfo. Any other case goes to the remote dispatcher.
        if (integrationClass != null && (InternalExecutionJob.class.isAssignableFrom(integrationClass) ||
                helper.getExecutionMode() == JobDispatcher.ExecutionMode.FORK_MODE)) {
            process = integrationClass.newInstance();
            final UUID uuid = UUID.randomUUID();
            // Each message from the job becomes a LogRecord at its level and goes through the
            // forwarding handler to the dialog.
            process.initLogger(new IntegrationLogger() {
                @Override
                public void log(Level level, String message) {
                    loggerForwardingHandler.publish(new LogRecord(level, message));
                }
            });
            process.initLockService(new ForkProcessKeyLock(uuid, (Class) integrationClass));
            process.initJob(uuid);
            info = HostInfo.localInfo();
        } else {
            jobDispatcher = JobAgent.getJobDispatcher();
            // The heartbeat service is exported before the session is opened, because
            // initializeSession takes it as an argument. The session id reaches the helper before
            // getProcess is called.
            sessionHeartBeat = new DefaultSessionService();
            sessionHeartBeat.exportLoopback(0);
            sessionId = jobDispatcher.newID();
            jobDispatcher.initializeSession(sessionId, sessionHeartBeat);
            helper.setSessionId(sessionId);
            // waitID is set before the synchronized block, so an abort can cancel getProcess while
            // it waits.
            waitID = jobDispatcher.newID();
            synchronized (this) {
                // An interrupt that came before waitID was set found nothing to cancel.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                final UUID uuid = jobDispatcher.getProcess(waitID, sessionId,
                        helper.getNodeManagerKey(), helper.getExecutionMode());
                process = new JobDispatcherIntegrationJob(jobDispatcher, uuid);
                info = jobDispatcher.getHostInfo(uuid);
                helper.setOSType(info.getOsType());
            }
            // Keyed by the process UUID; disposeAll removes it with the same key.
            sessionHeartBeat.addLogHandler(process.getUuid(), new LoggerForwardingHandler(logger));
        }

        // Only logs the mode; the branch above has already chosen how the job runs.
        switch (helper.getExecutionMode()) {
            case FORK_MODE: {
                logger.info("Running as Process Fork");
                break;
            }
            case GRID_MODE: {
                logger.info("Running on the Grid");
                break;
            }
            case LOCAL_MODE: {
                logger.info("Running locally on external VM");
                break;
            }
            default:
                break;
        }

        logger.info("Host Info");
        logger.fine("OS Type: " + info.getOsType() + (info.isOs64bit() ? " 64 bit" : " 32 bit"));
        logger.fine("Hostname: " + info.getHostName());
        logger.fine("IP Address: " + info.getIpAddress());
        logger.fine("MAC Address: " + info.getMacAddress());

        // The bean is configured before setupJob consumes it.
        helper.configureBean(bean);
        logger.info(TEST_SETUP_INTEGRATION);

        process.setupJob(bean);
        if (integrationClass != null) {
            logger.fine(integrationClass.getCanonicalName());
        }

        // Step index i selects the test passed to performJobTest. A failing step is logged and the
        // loop goes on with the next one, unless the test was aborted: the job is killed then.
        for (int i = 0; i < testSteps.length; i++) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedException();
            final String testTitle = testSteps[i];
            try {
                logger.info(testTitle);
                // The index, not the title, tells the job which test to run; the title is only
                // logged.
                final String result = process.performJobTest(i);
                logger.fine(result);
            } catch (Exception e) {
                // A step waiting in this thread when the test is aborted ends with the flag cleared.
                if (e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                // For a RemoteException the wrapped cause is logged instead of the wrapper itself.
                if (e instanceof RemoteException) {
                    logger.log(Level.SEVERE, TEST_FAILED, e.getCause());
                } else {
                    logger.log(Level.SEVERE, TEST_FAILED, e);
                }
            }
        }
    }


    /**
     * Cleanup steps: dispose of the job, drop the log handler, end the session, then stop the
     * heartbeat RMI service. Each of the first three has its own try, so one failure does not skip
     * the rest.
     */
    protected void disposeAll() {
        try {
            if (process != null) {
                process.disposeAndClean();
            }
        } catch (Exception e) {//skip all the exception. Here it's only a cleanup step.
            e.printStackTrace();
        }

        try {
            if (sessionHeartBeat != null) {
                sessionHeartBeat.removeLogHandler(process.getUuid());
            }
        } catch (Exception e) {
            //nothing here -- the log handler could not be removed
        }

        if (jobDispatcher != null) {
            try {
                jobDispatcher.disposeSession(sessionId, true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // sessionHeartBeat is assigned right after jobDispatcher, so it is set whenever this
            // branch runs.
            sessionHeartBeat.disposeRMIService();
        }
    }

    /**
     * Hook for subclasses, called before checkFiles and performTest; an exception here aborts the
     * test before any job is created.
     */
    protected void checkSystem(Logger logger) throws Exception {
        //do nothing
    }

    /**
     * Hook for subclasses; a FileNotFoundException here stops the test before performTest and is
     * reported by run.
     */
    protected void checkFiles(Logger logger) throws FileNotFoundException {
        //do nothing
    }


}
