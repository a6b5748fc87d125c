/*
 * Copies one input attachment into a job's working directory on a separate thread. startEngine
 * opens autoflushing stdout and stderr log files in the job log directory, then starts a thread
 * that executes run. run chooses the source: it takes the first file name the parent context lists
 * for this node, resolved in the parent's data directory. If no name is given, or that file cannot
 * be read, it uses the node's default attachment instead. It copies the chosen file to the job
 * directory under the node's attachment file name and ends the engine through the file or
 * exception port. disposeEngine closes the two streams that run writes to, so it must come after
 * run has finished.
 */
package it.velrotix.integration.attachmentnodes.job;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.BPContext;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

public class InputAttachmentJob extends AbstractJob implements Runnable {

	/**
	 * Pattern with a {0} source and a {1} destination placeholder, filled by MessageFormat after a
	 * successful copy.
	 */
	private static final String COPY_FROM_0_TO_1_MSG = AttachmentNodesUtils
			.getString("input.attachment.copying.file"); //$NON-NLS-1$

	private static final String PASSED_FILE_NOT_FOUND = AttachmentNodesUtils
			.getString("input.attachment.passed.file.not.found"); //$NON-NLS-1$

	private static final String MISSING_INPUT_FILE = AttachmentNodesUtils
			.getString("input.attachment.missing.file"); //$NON-NLS-1$
	private static final String LOOK_FOR_DEFAULT_INSTEAD = AttachmentNodesUtils
			.getString("input.attachment.retrive.default"); //$NON-NLS-1$

	private Thread jobThread;

	private PrintStream logOutWriter;

	private PrintStream logErrWriter;

	/**
	 * @see it.velrotix.procint.engine.AbstractJob#disposeEngine()
	 */

	public void disposeEngine() {
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	/**
	 * @see it.velrotix.procint.engine.AbstractJob#killEngine()
	 */

	public void killEngine() {
		// Needs startEngine to have run first, because jobThread is only assigned there.
		jobThread.interrupt();
	}

	/**
	 * @see it.velrotix.procint.engine.AbstractJob#startEngine()
	 */

	public void startEngine() throws Exception {

		File logOut = new File(getJobLogDir(),
				IntegrationServer.STDOUT_FILENAME);
		// The true flag turns on autoflush, so each println reaches the log file at once, even if
		// the job is killed.
		logOutWriter = new PrintStream(new FileOutputStream(logOut), true);

		File logErr = new File(getJobLogDir(),
				IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

		// The copy runs asynchronously: startEngine returns as soon as the thread starts, and the
		// outcome is reported later through engineEnd.
		jobThread = new Thread(this);
		jobThread.setName(getJobName());
		// Code running on the thread resolves classes and resources through the same loader that
		// loaded the node's class.
		jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
		jobThread.start();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */

	public void run() {

		// get the node
		try {
			InputAttachmentNode node = (InputAttachmentNode) getNode();
			File trgDir = getJobDir();
			BPContext parentContext = getJobContext()
					.getParentContext();
			// The input file map is keyed by node name and holds a String array, of which only the
			// first entry is used.
			String[] srcFileName = (String[]) parentContext.getInputFiles().get(
					getNode().getName());
			String firstFile = srcFileName != null ? srcFileName[0] : null;
			File passedFile = node.getDefAttachmentFile();

			// a file passed from the parent context overrides the default attachment
			if (srcFileName != null && !firstFile.isEmpty()) {
				File file = new File(parentContext.getDataDir(), firstFile);
				// An unreadable passed file is not an error by itself; both paths are logged and
				// passedFile keeps the default.
				if (file.canRead())
					passedFile = file;
				else {
					logOutWriter
							.println(MISSING_INPUT_FILE + " " + file.getCanonicalPath()); //$NON-NLS-1$
					logOutWriter
							.println(LOOK_FOR_DEFAULT_INSTEAD + " " + node.getDefAttachmentFile().getCanonicalPath()); //$NON-NLS-1$
				}
			}
			// The check applies to whichever file was chosen. For example, with no parent entry
			// and no default file present, this throws and run ends through the exception port.
			if (!passedFile.exists()) {
				throw new Exception(PASSED_FILE_NOT_FOUND + " "
						+ passedFile.getCanonicalPath());
			}
			// The file is read through a file: URL connection rather than a FileInputStream; the
			// logged source is this URL.
			URL uriAttachment = passedFile.toURI().toURL();
			URLConnection conn = uriAttachment.openConnection();
			conn.connect();
			InputStream input = conn.getInputStream();
			try {
				String destFileName = node.getAttachmentFileName();
				// For an attachment name of "data.csv", the copy lands at jobDir/data.csv whatever
				// the source file was called.
				File destFile = new File(trgDir, destFileName);
				IOUtils.streamToFile(input, destFile);
				logOutWriter.println(MessageFormat.format(COPY_FROM_0_TO_1_MSG,
						uriAttachment, destFile));
			} finally {
				// The finally block closes the input stream even when streamToFile fails.
				IOUtils.safeClose(input);
			}
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);

		} catch (Throwable th) {
			// The failure goes to the console, the job's stderr log file and the framework error
			// log before the engine is ended as failed.
			th.printStackTrace();
			th.printStackTrace(logErrWriter);
			toErrLog(th.toString(), th);
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
	}
}
