/*
 * Runs an input template job on the job agent side. It turns the job bean's input ports into a map
 * from replace rule to value, then fills the template with those values into a file in the job
 * directory. setup must run first, because it resolves the job directory and opens the stdout and
 * stderr logs that start and processInputFile write to. start writes any exception to the stderr
 * log before rethrowing it, and closes both logs afterwards whether or not it failed, so an
 * instance is good for one start.
 */
package it.velrotix.integration.inputtemplate.job;

import it.velrotix.integration.inputtemplate.workflow.ReplaceRuleListPort;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.processor.InputTemplateProcessor;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Job on server side
 */
public class InputTemplateIntegration extends IntegrationJob<InputTemplateJobBean> {
    /// PRIVATE FINAL FIELDS ///

    private static final String ERROR_PROCESSING_TEMPLATE
            = InputTemplateNodeManager.getString("inputtemplate.error.template.processing");
    
    private static final String CANNOT_RENAME_MSG
            = InputTemplateNodeManager.getString("inputtemplate.error.cannot.rename");
    
    private static final String ERROR_REMOVE
            = InputTemplateNodeManager.getString("inputtemplate.error.cannot.remove");
    
	private static final String NO_INPUT_VALUE
	        = InputTemplateNodeManager.getString("inputtemplate.error.no.input.value");

    private static final String FILE_NOT_FOUND
            = InputTemplateNodeManager.getString("inputtemplate.error.file.notfound");

    private static final String FOUND_LOCAL_TEMPLATE
            = InputTemplateNodeManager.getString("inputtemplate.label.local.templatefile.found");
    
    private static final String TEMP_LOCAL_TEMPLATE
            = InputTemplateNodeManager.getString("inputtemplate.label.local.templatefile.tmp");

    /// PRIVATE FIELDS ///
    private File jobDir;
    /**
     * Autoflushing log streams opened in setup; they stay null until then.
     */
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;

    /// INTEGRATIONJOB ABSTRACT METHODS IMPLEMENTATIONS ///

    public void setup() throws Exception {
        jobDir = resolve(getJobBean().getJobDir());
        
        File jobLogDir = resolve(getJobBean().getJobLogDir());
        File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
    }

    public int start() throws Exception {
        try {
            processInputFile();
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace(logErrWriter);
            throw ex;
        } finally {            
            cleanUp();
        }
    }

    public void kill() throws Exception {
        // Outside FORK_MODE the whole JVM ends with status -1; in FORK_MODE this method does
        // nothing.
        if (getJobBean().getMode() != JobDispatcher.ExecutionMode.FORK_MODE) {
            System.exit(-1);
        }
    }

    public void dispose() throws Exception {
    }

    public boolean isAlive() {
        // Reports alive on every call.
        return true;
    }
	
	/// PRIVATE METHODS ///
	
	private void cleanUp() {
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}
	
	private void processInputFile() throws Exception {
        try {
            // Each rule of every ReplaceRuleListPort maps to that port's input value. A rule
            // listed under two ports keeps the value of whichever port the key set iteration
            // reaches last.
            final Map<ReplaceRule, Object> inputFileRules = new HashMap<ReplaceRule, Object>();
            for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
                if (dataPort instanceof ReplaceRuleListPort) {
                    ReplaceRuleListPort replaceRulePort = (ReplaceRuleListPort) dataPort;
                    String variableName = replaceRulePort.getName();
                    Object value = getJobBean().getInputPorts().get(replaceRulePort);
                    // A port with no value stops the job with an error naming its variable.
                    if (value == null) {
                        throw new Exception(NO_INPUT_VALUE + ": " + variableName);
                    }
                    final HashSet<ReplaceRule> rules = replaceRulePort.getRuleList();
                    for (ReplaceRule replaceRule : rules) {
                    	// Logs one "name value" line per rule, so a port holding three rules
                    	// prints the same line three times.
                    	logOutWriter.println(variableName + " " + value);
                        inputFileRules.put(replaceRule, value);
                    }
                }
            }
            logOutWriter.println();
            InputTemplateProcessor inputTemplateprocessor = new InputTemplateProcessor(getJobBean().getTabSize(), 
            		getJobBean().getCharset(), getJobBean().getLineSeparator());
            File srcFile = resolve(getJobBean().getTemplateFile());
            // Output goes into the job directory under the template's own file name; for example,
            // a template resolved to /x/in.dat is written to jobDir/in.dat.
            File trgFile = new File(jobDir, srcFile.getName());
            File tempFile = null;
            // If that output file already exists, it is renamed to name.temp and used as the
            // source instead, so the processor never reads and writes the same file. A failed
            // rename stops the job.
            if (trgFile.exists()) {
            	tempFile = new File(jobDir, trgFile.getName() + ".temp");
            	logOutWriter.println(TEMP_LOCAL_TEMPLATE + ": " + tempFile.getCanonicalPath());
            	if (!trgFile.renameTo(tempFile)) {
        			throw new IOException(CANNOT_RENAME_MSG + ": " + trgFile + " -> " + tempFile);
            	}	
            	srcFile = tempFile;
            } else if (!srcFile.exists()) { 
                throw new IOException(FILE_NOT_FOUND + ": " + srcFile);
            } else {
            	logOutWriter.println(FOUND_LOCAL_TEMPLATE + ": " + srcFile.getCanonicalPath());
            }
            inputTemplateprocessor.process(srcFile, trgFile, inputFileRules);
            // The temp copy is removed after processing; a failed delete is only logged to stderr
            // and does not fail the job.
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) { 
            	logErrWriter.println(ERROR_REMOVE + ": " + tempFile);
            }
        } catch (IOException ex) {
            // IOExceptions, including the not-found and rename failures above, are wrapped under
            // the template-processing message; other exceptions pass through unchanged.
            throw new Exception(ERROR_PROCESSING_TEMPLATE, ex);
        }
    }
}
