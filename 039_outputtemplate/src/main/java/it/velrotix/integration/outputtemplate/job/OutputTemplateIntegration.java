/*
 * Runs an output-template job: it reads a template file from the job directory and mines named
 * values from it, using one interpreter per output port. Each value is stored back into the job
 * bean's output port map. setup must run before start, because setup opens the stdout and stderr
 * log streams that start writes to and then closes. start returns 0 on success; on any failure it
 * prints the stack trace to the stderr log and rethrows.
 */
package it.velrotix.integration.outputtemplate.job;

import it.velrotix.integration.outputtemplate.workflow.MiningRulePort;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.textfile.miningrule.MiningRuleInterpreter;
import it.velrotix.textfile.miningrule.processor.OutputTemplateProcessor;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

public class OutputTemplateIntegration extends IntegrationJob<OutputTemplateJobBean> {

    private static final String ERROR_PROCESSING_TEMPLATE = OutputTemplateNodeManager.getString("outputtemplate.error.processing.template");
    private static final String NO_OUTPUT_VALUE = OutputTemplateNodeManager.getString("outputtemplate.error.could.not.extract");
    private static final String FILE_NOT_FOUND = OutputTemplateNodeManager.getString("outputtemplate.error.file.not.found");
    private static final String MISSING_TEMPLATE_NAME = OutputTemplateNodeManager.getString("outputtemplate.error.missing.template.name");
    private File jobDir;
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;

    /**
     * Both log files are opened with autoflush, so each println is written at once;
     * FileOutputStream truncates any existing file.
     */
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
            processOutputFile();
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace(logErrWriter);
            throw ex;
        } finally {
            // Runs after success and failure alike, so the log streams are closed before start
            // returns or throws.
            cleanUp();
        }
    }

    /**
     * Outside fork mode this terminates the whole JVM with status -1; in fork mode it returns
     * without doing anything.
     */
    public void kill() throws Exception {
        if (getJobBean().getMode() != JobDispatcher.ExecutionMode.FORK_MODE) { // can't exit agent in fork mode
            System.exit(-1);
        }
    }

    public void dispose() throws Exception {
        // empty
    }

    public boolean isAlive() {
        return true;
    }

    private void cleanUp() {
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }

    /**
     * Maps each output port's name to a fresh interpreter for that port's mining rule; ports that
     * share a name leave only the last interpreter. Every key in the output port map must be a
     * MiningRulePort, or the cast throws ClassCastException.
     */
    private OutputTemplateProcessor getOutputProcessor() throws Exception {
        HashMap<String,  MiningRuleInterpreter> variables = new HashMap<String,  MiningRuleInterpreter>();
        for (DataPort port: getJobBean().getOutputPorts().keySet()) {
            MiningRulePort rulePort = (MiningRulePort) port;
            String name = rulePort.getName();
            variables.put(name, rulePort.getMiningRule().createMiningRuleInterpreter());
        }

        return new OutputTemplateProcessor(getJobBean().getCharset(), variables);
    }

    private void processOutputFile() throws Exception {
        OutputTemplateProcessor outputTemplateProcessor = getOutputProcessor();
        HashMap<String, Object> minedValues;

        try {
            // Only the name of the resolved file is used, and the file read is the one with that
            // name in the job directory. For example, a template resolving to a/b/report.txt is
            // read from jobDir/report.txt.
            File templateFile = resolve(getJobBean().getTemplateFile());
            if (templateFile == null) {
                throw new Exception(MISSING_TEMPLATE_NAME);
            }


            File srcFile = new File(jobDir,templateFile.getName());
            if(!srcFile.exists()){
                throw new Exception(FILE_NOT_FOUND+": "+srcFile.getAbsolutePath());
            }

            minedValues = outputTemplateProcessor.process(srcFile, getJobBean().getTail());

        } catch (IOException ex) {
            // Only IOExceptions reach this handler, and the processor's per-variable errors are
            // logged before wrapping; the missing-template and file-not-found exceptions pass
            // through unchanged.
            for (String name:outputTemplateProcessor.getErrors().keySet()) {
                logErrWriter.println(name+": "+outputTemplateProcessor.getErrors().get(name));
            }
            throw new Exception(ERROR_PROCESSING_TEMPLATE, ex);
        }

        // A port with no mined value, or a null value, aborts the job, and ports handled before it
        // keep their stored values. put only replaces values of existing keys, so iterating the
        // key set is not disturbed.
        for (DataPort port: getJobBean().getOutputPorts().keySet()) {
            MiningRulePort rulePort = (MiningRulePort) port;
            String name = rulePort.getName();
            Object value = minedValues.get(name);
            if (value == null) {
                throw new Exception(NO_OUTPUT_VALUE+' '+name);
            }

            logOutWriter.println(name+" = "+value);
            getJobBean().getOutputPorts().put(port, value);
        }
    }

}
