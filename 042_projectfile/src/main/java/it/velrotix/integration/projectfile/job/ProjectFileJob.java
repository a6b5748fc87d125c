/*
 * Copies the node's project files into the job directory on a worker thread, then makes them
 * readable and executable for all users. startEngine opens the stdout and stderr log streams and
 * starts a thread that runs run(). run builds an in-memory Ant project with this object as its
 * build listener, so messageLogged routes Ant's messages into those streams and into the job log.
 * The stream and thread fields are shared between the engine calls and the worker, so startEngine
 * must come before killEngine, and disposeEngine closes the streams afterwards. run reports its
 * end through engineEnd: the file exit port on success, or the exception port on any Throwable.
 */
package it.velrotix.integration.projectfile.job;

import it.velrotix.integration.projectfile.workflow.ProjectFileNode;
import it.velrotix.integration.projectfile.workflow.library.ProjectFileNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Chmod;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;

public class ProjectFileJob extends AbstractJob implements Runnable, BuildListener {

	/**
	 * Warning logged when the source directory holds no files; callers append the include pattern
	 * to it.
	 */
	private static final String FILE_SUPP_WARNING =
        ProjectFileNodeManager.getString("projectfile.error.projectfile.no.exists");

	/**
	 * Assigned only in startEngine; killEngine dereferences it, so it must not be called before
	 * startEngine.
	 */
	private Thread jobThread;

    private PrintStream logOutWriter;

    private PrintStream logErrWriter;

    /**
     * Closes both log streams opened by startEngine; the worker must be done writing by then.
     */
    public void disposeEngine() {
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }

    /**
     * Interrupts the worker thread; nothing in run checks the interrupt flag itself.
     */
    public void killEngine() {
       jobThread.interrupt();
   }

    public void startEngine() throws Exception {


        // create log files
        File logOut = new File(getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
        // Auto-flush is on, so each println reaches the file at once, even if the job is killed.
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

        // create the worker thread
        jobThread = new Thread(this);
        // The thread takes the job's name, which makes it identifiable in thread dumps.
        jobThread.setName(getJobName());

        // run the worker thread with the node's class loader
        jobThread.setContextClassLoader(getNode().getClass().getClassLoader());

        // start the worker thread
        jobThread.start();

    }

    public void run() {

        try {

            // A node of another type throws ClassCastException here, which the catch below turns
            // into a failed end.
            ProjectFileNode projectFileNode = (ProjectFileNode) getNode();

            File srcDir = projectFileNode.getProjectFilesDir();
            File trgDir = getJobDir();

            // create ant project to perform copy job
            org.apache.tools.ant.Project project = new org.apache.tools.ant.Project();
            // Registering as listener is what routes Ant log output into messageLogged.
            project.addBuildListener(this);

            FileSet fileSet = new FileSet();
            fileSet.setProject(project);
            fileSet.setDir(srcDir);
            fileSet.setIncludes("**/*"); // all recursively
            // Counts files only, not directories, so a source tree holding only empty folders
            // counts as zero.
            int fileSetCount = fileSet.getDirectoryScanner().getIncludedFilesCount();

            // An empty source is a warning, not a failure; the job still ends on the file exit
            // port.
            if (fileSetCount == 0) {

                // no file to be copied
                logErrWriter.println(FILE_SUPP_WARNING + " - " + "**/*");
                getJobLog().addWarningMessage(FILE_SUPP_WARNING + " - " + "**/*");

            } else {

                Copy copy = new Copy();
                copy.setProject(project);
                copy.addFileset(fileSet);
                copy.setTodir(trgDir);
                copy.setVerbose(projectFileNode.isVerbose());

                // The chmod task is added after the copy task, so it runs on the files already
                // copied into the target directory.
                Chmod chmod = new Chmod();
                chmod.setProject(project);
                chmod.setDir(trgDir);
                chmod.setIncludes("**/*");
                chmod.setPerm("ugo+rx"); // read and execute for all
                chmod.setVerbose(projectFileNode.isVerbose());

                Target target = new Target();
                target.addTask(copy);
                target.addTask(chmod);
                // The target is named after the node, and executeTarget looks it up by that same
                // name.
                target.setName(projectFileNode.getName());
                target.setProject(project);
                project.addTarget(target);
                project.executeTarget(target.getName());

            }

            engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);

        } catch (Throwable th) {
            th.printStackTrace();
            th.printStackTrace(logErrWriter);
            toErrLog(th.toString(), th);
            engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
        }

    }

	/**
	 * The build callbacks other than messageLogged are required by BuildListener and do nothing.
	 */
	public void buildStarted(BuildEvent buildEvent) {
        // not used
    }

    public void buildFinished(BuildEvent buildEvent) {
        // not used
    }

    public void targetStarted(BuildEvent buildEvent) {
        // not used
    }

    public void targetFinished(BuildEvent buildEvent) {
        // not used
    }

    public void taskStarted(BuildEvent buildEvent) {
        // not used
    }

    public void taskFinished(BuildEvent buildEvent) {
        // not used
    }

    /**
     * Only INFO, WARN and ERR messages are kept; VERBOSE and DEBUG messages are dropped. WARN and
     * ERR also go into the job log.
     */
    public void messageLogged(BuildEvent buildEvent) {
        if (buildEvent.getPriority() == Project.MSG_INFO) {
            logOutWriter.println(buildEvent.getMessage());
        } else if (buildEvent.getPriority() == Project.MSG_WARN) {
            logErrWriter.println(buildEvent.getMessage());
            getJobLog().addWarningMessage(buildEvent.getMessage());
        } else if (buildEvent.getPriority() == Project.MSG_ERR) {
            logErrWriter.println(buildEvent.getMessage());
            getJobLog().addErrorMessage(buildEvent.getMessage());
        }

    }

}
