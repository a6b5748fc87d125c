/*
 * Runs the copying of a SupportFileNode's support files as a background job. startEngine opens the
 * job's stdout and stderr log files and starts a thread that executes run. run copies each listed
 * path into the job directory. The job then ends through engineEnd: on the file exit port when the
 * loop finishes, or on the exception port when any copy throws. disposeEngine closes the two log
 * streams and killEngine interrupts the worker thread, so both rely on startEngine having run
 * first.
 */
package it.velrotix.integration.supportfile.job;

import it.velrotix.integration.supportfile.workflow.SupportFileNode;
import it.velrotix.integration.supportfile.workflow.library.SupportFileNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.ExtFile;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class SupportFileJob extends AbstractJob implements Runnable {

    private static final String FILE_SUPP_ERROR =
            SupportFileNodeManager.getString("supportfile.error.copy.failed");
    private static final String FILE_SUPP_WARNING =
            SupportFileNodeManager.getString("supportfile.error.supportfile.no.exists");
    private static final String FILE_SUPP_READ =
            SupportFileNodeManager.getString("supportfile.message.support.file.read");
    private static final String FILE_SUPP_COPIED =
            SupportFileNodeManager.getString("supportfile.message.support.file.copied");

    /**
     * Created in startEngine; killEngine dereferences it, so it exists only after the job has been
     * started.
     */
    private Thread jobThread;
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;

    @Override
    public void disposeEngine() {
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }

    @Override
    public void killEngine() {
        jobThread.interrupt();
    }

    @Override
    public void startEngine() throws Exception {
        File logOut = new File(getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
        // Autoflush is on, so each println reaches the log file at once and is visible while the
        // job is still running.
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
        jobThread = new Thread(this);
        jobThread.setName(getJobName());
        // Code running in the worker thread sees the node class's loader as its context class
        // loader.
        jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
        jobThread.start();
    }

    @Override
    public void run() {
        try {
            SupportFileNode supportFileNode = (SupportFileNode) getNode();
            for (String suppFile : supportFileNode.getSupportFiles()) {
                copySupportFile(new File(suppFile), getJobDir());
            }
            // Reached when every path was processed; a missing source only logs a warning, so the
            // job still ends here.
            engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);
        } catch (Throwable th) {
            th.printStackTrace();
            // print the exception to the error log
            th.printStackTrace(logErrWriter);
            toErrLog(th.toString(), th);
            engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
        }
    }

    private void copySupportFile(File supportFile, File trgDir) throws Exception {
        try {
            ExtFile srcFile = new ExtFile(supportFile.getAbsolutePath());
            // A missing source is not fatal: it adds a warning naming the absolute path, and the
            // remaining files are still copied.
            if (!srcFile.exists()) {
                getJobLog().addWarningMessage(FILE_SUPP_WARNING + " - " + srcFile.getAbsolutePath());
                return;
            }
            // The target keeps the source's last name element, e.g. /data/ref/table.csv copied
            // into job dir /jobs/7 gives /jobs/7/table.csv; directories go through copyAllTo,
            // plain files through copyTo.
            ExtFile trgFile = new ExtFile(trgDir, srcFile.getName());
            logOutWriter.println(FILE_SUPP_READ + ": " + srcFile.getAbsolutePath());
            if (srcFile.isDirectory()) {
                srcFile.copyAllTo(trgFile);
            } else {
                srcFile.copyTo(trgFile);
            }
            logOutWriter.println(FILE_SUPP_COPIED + ": " + trgFile.getAbsolutePath());
        } catch (Exception ex) {
            // The wrapped exception leaves the loop in run, so files after the failing one are not
            // copied and the job ends as failed.
            throw new Exception(FILE_SUPP_ERROR, ex);
        }
    }

}
