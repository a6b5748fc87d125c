package it.velrotix.integration.inputfile.job;

import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Job that creates an input file from a template.
 * Runs in its own thread, merges the input port values into the template
 * and notifies the engine when the job is ended.
 */
public class InputFileJob extends AbstractJob implements Runnable
{
	private static final String TEMPLATE_FILE_ERROR = InputFileNodeManager.getString("inputfile.error.can.not.create.input.file");
	private static final String TEMPLATE_FILE_READ = InputFileNodeManager.getString("inputfile.message.template.read");
	private static final String TEMPLATE_INPUT_FILE_CREATED = InputFileNodeManager.getString("inputfile.message.input.file.created");

	private Thread jobThread;
	private PrintStream logOutWriter, logErrWriter;

	@Override
	public void disposeEngine()
	{
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	@Override
	public void killEngine()
	{
		// jobThread is assigned only in startEngine.
		jobThread.interrupt();
	}

	@Override
	public void startEngine() throws Exception
	{
		// create the log stream
		File logOut = new File(getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
		// Autoflush writes each println to the log file at once. Both streams stay open until
		// disposeEngine.
		logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
		
		File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
		
		// create the thread, set its context class loader and start it
		jobThread = new Thread(this);
		jobThread.setName(getJobName());
		// The job thread's context class loader is set to the node's loader, so context-loader
		// lookups made during the merge see the node's classes.
		jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
		jobThread.start();
	}

	private InputFileNode getInputFileNode()
	{
		return (InputFileNode)getNode();
	}

	@Override
	public void run()
	{
		try
		{
			createInputFile();
			
			// send a notification to the engine
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);
		}
		catch(Exception e)
		{
			// log the error on log files
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
			// The stack trace goes to the job's stderr file, and the error is also sent to the
			// logger and to toErrLog.
			e.printStackTrace(logErrWriter);
			toErrLog(e.toString(), e);

			// send a notification to the engine
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
	}

	private void createInputFile() throws IOException, InterruptedException
	{
		File srcFile = getInputFileNode().getInputFile(); // template
		File trgFile = new File(getJobDir(), getInputFileNode().getFileName()); // generated file

		try
		{
			// merge file
			logOutWriter.println(TEMPLATE_FILE_READ + ": " + srcFile.getAbsolutePath());

			Hashtable<String, Object> values = new Hashtable<String, Object>();
			for(DataPort dataPort : getInputDataPorts().keySet())
			{
				// NamePort: a data port which has a name
				// in case of raw data ( e.g. a double[]) must provide a correct name in order to be correctly identified inside the job
				NamePort namePort = (NamePort) dataPort;

				String variableName = namePort.getName();
				Object value = getInputDataPorts().get(dataPort);

				// Hashtable rejects null values, so a port with no value throws
				// NullPointerException here and run reports the job as failed. Two ports with the
				// same name keep the later value.
				values.put(variableName, value);
			}

			// merge the values into the template and write the target file
			InputFileMerge merger = new InputFileMerge(srcFile, trgFile, values, getInputFileNode().getCharset(), getInputFileNode().getTermination());
			merger.mergeFile();

			logOutWriter.println(TEMPLATE_INPUT_FILE_CREATED + ": " + trgFile.getAbsolutePath());
		}
		catch (IOException ex)
		{
			// Only the text of the original exception is kept in the message, not the exception as
			// a cause.
			throw new IOException(TEMPLATE_FILE_ERROR + " " + srcFile.getAbsolutePath() + ", " + ex.toString());
		}
	}
}
