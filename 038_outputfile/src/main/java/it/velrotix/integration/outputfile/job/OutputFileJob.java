/*
 * Runs an output-file node as a background job. startEngine opens autoflushing stdout and stderr
 * logs in the job log directory, then starts a thread named after the job that executes run. run
 * reads the node's file from the job directory and mines it with the node's rules through
 * OutputFileExtract. It stores one value per output data port, either a Double or a double array
 * built from indexed entries. Success ends the engine through the file exit port; any throwable
 * ends it through the exception port. disposeEngine and killEngine use the fields that startEngine
 * sets, so they assume it ran first.
 */
package it.velrotix.integration.outputfile.job;

import it.velrotix.integration.outputfile.workflow.OutputFileNode;
import it.velrotix.integration.outputfile.workflow.library.OutputFileNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.util.MiningRule;
import it.velrotix.util.OutputFileExtract;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class OutputFileJob  extends AbstractJob implements Runnable {
	
	private static final String FILE_NOT_FOUND_LABEL = OutputFileNodeManager.getString("outputfile.error.file.not.found");
	private static final String OUTPUT_DATA_ERROR = OutputFileNodeManager.getString("outputfile.error.parsing.failed");
	private static final String IOEXCEPTION_OUTPUT_FILE =  OutputFileNodeManager.getString("outputfile.error.data.extraction.failed");
	private static final String OUTPUT_FILE_READ = OutputFileNodeManager.getString("outputfile.message.outputfile.read");
	
	private Thread jobThread;
	private PrintStream logOutWriter;
	private PrintStream logErrWriter;

	public void disposeEngine() {
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	public void killEngine() {
		jobThread.interrupt();
	}

	public void startEngine() throws Exception {
		File logOut = new File(getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
        // Autoflush is on so each println reaches the log file right away, without waiting for
        // disposeEngine to close the stream.
        logOutWriter = new PrintStream(new FileOutputStream(logOut),true);
        File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr),true);
        
		jobThread = new Thread(this);
		jobThread.setName(getJobName());

		// The thread's context class loader is the one that loaded the node class, so class
		// lookups during extraction resolve through it.
		jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
		jobThread.start();
	}
	
	private OutputFileNode getOutputFileNode(){
		return (OutputFileNode)getNode();
	}

	public void run() {
		try{
			extractOutputData();
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.FILE_EXIT_PORT);
		}catch(Throwable th){
	        th.printStackTrace();
	        th.printStackTrace(logErrWriter);
	        toErrLog(th.toString(), th);
	        engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		}
	}
	
	/**
	 * A missing file fails with an IOException naming its absolute path; otherwise scalars are
	 * looked up in the mined table by port name and array elements by "name[i]".
	 */
	private void extractOutputData() throws Exception{
		File outFile = new File(getJobDir(), getOutputFileNode().getFileName());
		if(outFile.exists()){
			ArrayList<MiningRule> rules = getOutputFileNode().getMiningRules();
			
			Hashtable<String, MiningRule> outputVariables = new Hashtable<String, MiningRule>();
			for(MiningRule rule : rules){
				// Rules sharing an extended name overwrite each other here, so only the last one
				// is handed to the extractor.
				outputVariables.put(rule.getExtendedVarName(), rule);
			}
			
			OutputFileExtract ofe = new OutputFileExtract(outFile, getOutputFileNode().getCharset(), outputVariables);
			try{
				Hashtable<String, Object> minedData = ofe.extractFile();
				logOutWriter.println(OUTPUT_FILE_READ + ": " + outFile.getAbsolutePath());
				for(DataPort port : getOutputDataPorts().keySet()){
					NamePort stringPort = (NamePort)port;
					String variableName = stringPort.getName();
					Class dataClass  = stringPort.getDataClass();
					if(dataClass == Double.class){
						Object obj = minedData.get(variableName);
						// A missing or NaN scalar fails the whole job, unlike array elements
						// below, which degrade to NaN.
						if(obj == null || (obj instanceof Double && ((Double)obj).isNaN())){
							throw new Exception(OUTPUT_DATA_ERROR + ": " + variableName);
						}
						getOutputDataPorts().put(stringPort, obj);
					}else if( dataClass == double[].class){
						// Length is one more than the highest index among rules with this variable
						// name; rules at indexes 0 and 3 give length 4, leaving elements 1 and 2
						// NaN. With no matching rule the length stays 0 and an empty array is
						// stored.
						int length =  0;
						for(MiningRule rule : rules){
							if(rule.getVarName().equals(variableName)){
								length = Math.max(length, rule.getVarIndex() + 1);
							}
						}
						double[] data = new double[length];
						for(int i = 0; i < length; i++){
							Object obj = minedData.get(variableName + "[" + i + "]");
							if(obj == null || !(obj instanceof Double)){
								data[i] = Double.NaN;
							}else{
								data[i] = ((Double)obj).doubleValue();
							}
							
						}
						getOutputDataPorts().put(stringPort, data);
					}else{
						// Any port type other than Double or double[] fails the job.
						throw new Exception(OUTPUT_DATA_ERROR + ": " + variableName);
					}
				}
			}catch(IOException ex){
				// The IO failure is rethrown with the message and path; the original exception
				// survives only as text in the brackets.
				throw new IOException (IOEXCEPTION_OUTPUT_FILE + " " + outFile.getAbsolutePath() + " [" + ex.toString() +  "]");
			}
		}else{
			throw new IOException(FILE_NOT_FOUND_LABEL + ": " + outFile.getAbsolutePath());
		}
		
	}

	
}
