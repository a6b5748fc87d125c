/*
 * Copies a file produced in the job directory into the business process context's data directory,
 * on a separate thread. It also stores the source file in the context's buffer variables under the
 * node's name. startEngine opens autoflushing log files and starts the thread that executes run,
 * and disposeEngine closes those logs afterwards. When the source cannot be read, run throws
 * FileNotFoundException. The same catch handler that covers copy failures then ends the engine
 * through the exception port.
 */
package it.velrotix.integration.attachmentnodes.job;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.OutputAttachmentNode;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;

public class OutputAttachmentJob extends AbstractJob implements Runnable {

	private static final String FILE_NOT_EXIST = AttachmentNodesUtils
			.getString("output.attachment.file.not.exists"); //$NON-NLS-1$

	/**
	 * Reuses the input node's message key, so both jobs log copies in the same format.
	 */
	private static final String COPY_FROM_0_TO_1_MSG = AttachmentNodesUtils
			.getString("input.attachment.copying.file"); //$NON-NLS-1$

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
		jobThread.interrupt();
	}

	/**
	 * @see it.velrotix.procint.engine.AbstractJob#startEngine()
	 */

	public void startEngine() throws Exception {

		File logOut = new File(getJobLogDir(),
				IntegrationServer.STDOUT_FILENAME);
		logOutWriter = new PrintStream(new FileOutputStream(logOut), true);

		File logErr = new File(getJobLogDir(),
				IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

		jobThread = new Thread(this);
		jobThread.setName(getJobName());
		jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
		jobThread.start();
	}

	/**
	 * @see java.lang.Runnable#run()
	 */

	public void run() {

		// get the node
		try {
			OutputAttachmentNode node = (OutputAttachmentNode) getNode();
			// Source and destination share the node's file name. For example, "report.pdf" goes
			// from jobDir/report.pdf to dataDir/report.pdf.
			File srcFile = new File(getJobDir(), node.getAttachmentFileName());
			File trgDir = getBPContext().getDataDir();
			if (srcFile.canRead()) {
				File destFile = new File(trgDir, node.getAttachmentFileName());
				// The lock is the Class object, so copies made by all instances of this job loaded
				// by the same class loader run one at a time, for example two jobs writing into
				// one data directory.
				synchronized (getClass()) {
				IOUtils.copyFile(srcFile, destFile);

				}
				// The buffer variable points to the source in the job directory, not to the copy
				// in the data directory.
				getBPContext().getBufferVars().put(node.getName(), srcFile);
				logOutWriter.println(MessageFormat.format(
						COPY_FROM_0_TO_1_MSG, srcFile, destFile));
				// The job ends as exited only after the copy, buffer update and log line have all
				// succeeded.
				engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);
			} else
				throw new FileNotFoundException(FILE_NOT_EXIST + " - " //$NON-NLS-1$ 
						+ node.getAttachmentFileName());
		} catch (Throwable th) {
			th.printStackTrace();
			th.printStackTrace(logErrWriter);
			toErrLog(th.toString(), th);
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
	}
}
