/*
 * Copies or moves files produced by the job feeding this workflow node into this job's own
 * directory, using Apache Ant copy tasks run on a dedicated thread. startEngine opens the stdout
 * and stderr log streams and starts the thread, and run then builds one Ant target holding a Copy
 * or Move task for each configured file pattern and executes it. Ant log events come back through
 * the BuildListener callbacks and are routed to the same streams and to the job log. The job ends
 * through engineEnd either way: exited on the file port, or failed on the exception port when
 * anything is thrown.
 */
package it.velrotix.integration.transfile.job;

import it.velrotix.integration.transfile.workflow.TransFileNode;
import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Move;
import org.apache.tools.ant.types.FileSet;

public class TransferFileJob extends AbstractJob implements Runnable, BuildListener {

    /**
     * Created by startEngine, so killEngine relies on startEngine having run first.
     */
    private Thread jobThread;
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;
    private static final String FILE_TX_WARNING = TransFileNodeManager.getString("transfile.error.txfile.no.exists");
    private static final String FILE_TX_DIR_WARNING = TransFileNodeManager.getString("transfile.error.no.src.dir");

    @Override
    public void disposeEngine() {
        // Both streams are opened in startEngine and written by run and messageLogged, so they are
        // closed here rather than at the end of run.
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
        // Autoflush is on, so each println reaches the log file at once, even if the job is killed
        // partway through.
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
        jobThread = new Thread(this);
        jobThread.setName(getJobName());
        // The job thread runs with the node class's loader as its context loader, so any class
        // lookup made through the context loader on this thread uses that loader.
        jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
        jobThread.start();
    }

    public void run() {
        try {
            TransFileNode node = TransFileNode.cast(getNode());
            Node fromNode = node.getInNodes().get(0);
            // The source is the previous job registered under the name of the node's first input
            // node; a null result is handled below as a warning, not a failure.
            AbstractJob previousJob = getBPContext().getPreviousJobs().get(fromNode.getName());
            if (previousJob != null) {

                // Source dir (base directory)
                File srcDir = new File(previousJob.getJobDir(), node.getBaseDir());

                // Target dir
                File trgDir = getJobDir();

                // Create a copy task.
                Project project = new Project();
                // Registering the job as listener sends every Ant log message to messageLogged,
                // which sorts it into the job's stdout, stderr and job log.
                project.addBuildListener(this);
                Target target = new Target();
                target.setProject(project);
                target.setName(node.getName());

                List<TransFileNode.TransferFile> files = node.getTransferFiles();
                for (TransFileNode.TransferFile file : files) {

                    // Check if input file exists
                    FileSet fileSet = new FileSet();
                    fileSet.setProject(project);
                    fileSet.setDir(srcDir);
                    fileSet.setIncludes(file.getFileName());
                    // The include pattern is resolved against srcDir before any task is queued;
                    // for example a pattern "*.csv" matching nothing counts 0, so only a warning
                    // is logged and no task is added for it.
                    int fileSetCount = fileSet.getDirectoryScanner().getIncludedFilesCount();
                    if (fileSetCount == 0) {
                        // If the transfer file doesn't exist, add a warning
                        // message to stderr, without stopping the job or raising an exception.
                        logErrWriter.println(FILE_TX_WARNING+" - "+file.getFileName());
                        getJobLog().addWarningMessage(FILE_TX_WARNING+" - "+file.getFileName());
                        continue;
                    }

                    // Move is a subclass of Ant's Copy, so both share the setup below and only the
                    // removal of the source differs.
                    Copy copy = file.isMove() ? new Move() : new Copy();
                    copy.setProject(project);
                    copy.setTodir(trgDir);
                    copy.setVerbose(node.isVerbose());
                    copy.setPreserveLastModified(node.isPreserveLastModified());
                    copy.setIncludeEmptyDirs(node.isIncludeEmptyDirs());
                    copy.setFlatten(node.isFlatten());
                    copy.addFileset(fileSet);
                    target.addTask(copy);
                }
                // All tasks run in a single target execution after the loop; if every pattern
                // matched nothing, the target runs with no tasks and the job still ends as exited.
                project.addTarget(target);
                project.executeTarget(target.getName());
            }else{
                // If the source dir doesn't exist, add a warning
                // message to stderr, without stopping the job or raising an exception.
                logErrWriter.println(FILE_TX_DIR_WARNING+" - "+fromNode.getName());
                getJobLog().addWarningMessage(FILE_TX_DIR_WARNING+" - "+fromNode.getName());
            }
            // Reached after the copy or the missing-source warning, so warnings alone never make
            // the job fail.
            engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);
        } catch (Throwable ex) {
            // Any Throwable, including an Ant BuildException from a failed copy, is written to the
            // console, to the job's stderr file and to the error log before the job is ended as
            // failed.
            ex.printStackTrace();
            ex.printStackTrace(logErrWriter);
            toErrLog(ex.toString(), ex);
            engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
        }
    }

    //--- BuildListener Methods
    public void buildStarted(BuildEvent evt) { /* Do nothing, NA */ }

    public void buildFinished(BuildEvent evt) { /* Do nothing, NA */ }

    public void targetStarted(BuildEvent evt) { /* Do nothing, NA */ }

    public void targetFinished(BuildEvent evt) { /* Do nothing, NA */ }

    public void taskStarted(BuildEvent evt) { /* Do nothing, NA */ }

    public void taskFinished(BuildEvent evt) { /* Do nothing, NA */ }

    public void messageLogged(BuildEvent evt) {
        // Only info, warning and error messages are kept; verbose and debug priorities fall
        // through every branch and are dropped.
        if (evt.getPriority() == Project.MSG_INFO) {
            logOutWriter.println(evt.getMessage());
        } else if (evt.getPriority() == Project.MSG_WARN) {
            logErrWriter.println(evt.getMessage());
            getJobLog().addWarningMessage(evt.getMessage());
        } else if (evt.getPriority() == Project.MSG_ERR) {
            logErrWriter.println(evt.getMessage());
            getJobLog().addErrorMessage(evt.getMessage());
        }
    }
}
