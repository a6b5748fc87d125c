/*
 * Runs a JavaScript script as a workflow job. setup opens the stdout and stderr log files and
 * builds the engine around them, and init creates the compiled-script cache. start then copies the
 * input port values and the optional predefined variables into the engine, runs the script, and
 * reads the output port values back into the job bean. The engine and both log streams are shared
 * state that closeLogs releases at the end of every start, so the engine cannot be used again
 * without a new setup. performTest drives the same engine through round-trip checks of each
 * supported value type.
 */
package it.velrotix.integration.calculator.job;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.api.FrontierDatabase;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.javascript.engine.JavascriptEngine;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

import org.mozilla.javascript.Script;

/**
 * Implementation of the application integration: this class defines the
 * activity of the service.
 */
public class CalculatorIntegration extends IntegrationJob<CalculatorJobBean> {
    /**
     * Messages loaded once per class from the node's string resources; the first four prefix
     * exception texts, and the last two label the sent and returned values in test reports.
     */
    private static final String NO_INPUT_VALUE = CalculatorNodeManager.getString("calculator.error.no.input.value");
    private static final String VARIABLE_TYPE_MISMATCH = CalculatorNodeManager.getString("calculator.error.type.mismatched");
    private static final String UNSUPPORTED_INPUT_VALUE = CalculatorNodeManager.getString("calculator.error.unsupported.input.value");
    private static final String UNSUPPORTED_OUTPUT_VALUE = CalculatorNodeManager.getString("calculator.error.unsupported.output.value");
    private static final String PUT_DATA = CalculatorNodeManager.getString("calculator.test.put.data");
    private static final String GET_DATA = CalculatorNodeManager.getString("calculator.test.get.data");
    /**
     * Resolved in setup; its absolute path is what the script receives through the optional
     * working-directory variable.
     */
    private File jobDir;
    private JavascriptEngine javascriptEngine;
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;
    /**
     * Compiled scripts keyed by the absolute path of the script file, so repeated runs on the same
     * instance compile each file once; created in init.
     */
    private HashMap<String, Script> scriptsMap;

    /**
     * Start the process and return the exit code.
     *
     * @return the exit code
     * @throws Exception in case of exception
     */
    public int start() throws Exception {
        // The three steps must run in this order: inputs are bound before the script reads them,
        // and outputs are read only after the script has assigned them.
        try {
            this.setInputValues();
            this.execScript();
            this.getOutputValues();
        } catch (Exception ex) {
            // The stack trace goes to the job's stderr log before the same exception propagates,
            // so the failure is recorded in the log as well.
            ex.printStackTrace(logErrWriter);
            throw ex;
        } finally {
            // Runs on success and failure alike, disposing the engine and closing both logs;
            // afterwards the engine field is null.
            closeLogs();
        }
        // Zero is the only exit code returned; failures are reported by exception instead.
        return 0;
    }

    /**
     * Initialize this work.
     *
     * @throws Exception if any fatal exception occurs
     */
    public void init() throws Exception {
        scriptsMap = new HashMap<>();
    }

    /**
     * Set up the infrastructure for the work execution: opens the log
     * streams and creates the javascript engine.
     *
     * @throws Exception in case of any fatal exception
     */
    public void setup() throws Exception {
        // Must be called before start or performTest, because both use the engine created at the
        // end of this method.
        jobDir = this.resolve(getJobBean().getJobDir());
        File jobLogDir = this.resolve(getJobBean().getJobLogDir());
        File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        // The true flag turns on autoflush, so script output reaches the log file as it is printed
        // rather than only at close.
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
        javascriptEngine = new JavascriptEngine(logOutWriter, logErrWriter);
    }

    /**
     * Dispose the work.
     */
    public void dispose() {
        // start clears the engine in its finally block, so this guard closes the logs only when
        // start never ran or never reached that block.
        if (javascriptEngine != null) {
            closeLogs();
        }
    }

    /**
     * Kill the process.
     *
     * @throws Exception never thrown
     */
    public void kill() throws Exception {
        // exits the JVM unless running in fork mode
        if (getJobBean().getMode() != JobDispatcher.ExecutionMode.FORK_MODE)
            System.exit(-999);
    }

    /**
     * Check if the work is still alive after a successful start.
     *
     * @return true if alive, false otherwise
     */
    public boolean isAlive() {
        // Always true, whatever the state of the engine or the logs.
        return true;
    }

    private void setInputValues() throws Exception {

        // Each predefined variable is bound only when its name is set in the job bean; a null name
        // leaves the script without that variable.
        if (getJobBean().getPwdVar() != null) {
            javascriptEngine.setString(getJobBean().getPwdVar(),
                                       this.jobDir.getAbsolutePath());
        }
        if (getJobBean().getIdVar() != null) {
            // The design id reaches the script as an integer under the configured name.
            javascriptEngine.setInteger(getJobBean().getIdVar(),
                                        Integer.valueOf(getJobBean().getDesignId()));
        }
        if (getJobBean().getUserVar() != null) {
            javascriptEngine.setString(getJobBean().getUserVar(),
                                       getJobBean().getUserName());
        }
        if (getJobBean().getPrjVar() != null) {
            javascriptEngine.setString(getJobBean().getPrjVar(),
                                       getJobBean().getProjectName());
        }

        // Every input port is cast to NamePort, and its trimmed name becomes the script variable,
        // e.g. a port named " x " binds x.
        for (DataPort dataPort : getJobBean().getInputPorts().keySet()){
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName().trim();
            Class<?> valueType = stringPort.getDataClass();
            Object value = getJobBean().getInputPorts().get(dataPort);
            // A missing value stops the job with an exception naming the variable, instead of
            // leaving the variable undefined in the script.
            if (value == null) {
                throw new Exception(NO_INPUT_VALUE + ": "
                    + variableName);
            }
            // Types are matched by exact class identity, so the port's declared data class must be
            // one of these five; any other class falls through to the unsupported-type exception.
            if (valueType == Double.class) {
                javascriptEngine.setDouble(variableName, (Double)value);
            } else if (valueType == double[].class) {
                javascriptEngine.setArray(variableName, (double[])value);
            } else if (valueType == double[][].class ) {
                javascriptEngine.setMatrix(variableName, (double[][])value);
            } else if (valueType == String.class ) {
                javascriptEngine.setString(variableName, (String)value);
            } else if (valueType == FrontierDesignDB.class ) {
                // The design database is wrapped in a FrontierDatabase before the script sees it;
                // getOutputValues unwraps it the same way.
                javascriptEngine.setObject(
                    variableName, new FrontierDatabase((FrontierDesignDB)value));
            } else {
                throw new Exception(UNSUPPORTED_INPUT_VALUE
                    + " " + variableName);
            }
        }
    }


    private void closeLogs() {
        // Disposes the engine and clears the field; dispose relies on the cleared field to tell
        // that the resources are already released.
        javascriptEngine.dispose();
        javascriptEngine = null;
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }


    private void execScript() throws Exception {
        // Gets the compiled script from the cache or compiles it, then executes it against the
        // variables bound by setInputValues.
        javascriptEngine.execScript(this.getScript());
    }


    private Script getScript() throws Exception {
        File scriptFile = this.resolve(getJobBean().getScriptFile());
        // A cache hit skips reading and compiling; the key is the absolute path, so two relative
        // paths that resolve to the same file share one entry.
        Script script = scriptsMap.get(scriptFile.getAbsolutePath());
        if (script == null) {
            // The charset named in the job bean decodes the script; Charset.forName throws if that
            // name is null, illegal or unsupported.
            Charset charset = Charset.forName(getJobBean().getCharset());
            BufferedReader reader = new BufferedReader
                (new InputStreamReader
                    (new FileInputStream(scriptFile), charset));
            try {
                // Only a successful compilation is cached; if compiling throws, nothing is stored
                // and the reader is still closed below.
                script = javascriptEngine.compileReader(
                    reader, getJobBean().getJobName());
                scriptsMap.put(scriptFile.getAbsolutePath(), script);
            } finally {
                IOUtils.safeClose(reader);
            }
        }

        return script;
    }


    private void getOutputValues() throws Exception {
        // Each output port's name, used untrimmed, is looked up in the engine after the script has
        // run, and the value read for the port's declared class is stored back under the same
        // port.
        for (DataPort port : getJobBean().getOutputPorts().keySet()) {
            NamePort stringPort = (NamePort) port;
            String variableName = stringPort.getName();
            Class<?> dataClass = stringPort.getDataClass();
            try {
                if (dataClass == Double.class) {
                    getJobBean().getOutputPorts().put(
                        stringPort, javascriptEngine.getDouble(variableName));
                } else if (dataClass == String.class) {
                    getJobBean().getOutputPorts().put(
                        stringPort, javascriptEngine.getString(variableName));
                } else if (dataClass == double[].class ) {
                    getJobBean().getOutputPorts().put(
                        stringPort, javascriptEngine.getArray(variableName));
                } else if (dataClass == double[][].class ) {
                    getJobBean().getOutputPorts().put(
                        stringPort, javascriptEngine.getMatrix(variableName));
                } else if (dataClass == FrontierDesignDB.class) {
                    // The script must leave a FrontierDatabase in this variable; the port receives
                    // the wrapped design database, not the wrapper.
                    FrontierDatabase frontierDatabase = (FrontierDatabase)
                        javascriptEngine.getObject(variableName);
                    getJobBean().getOutputPorts().put(
                        stringPort, frontierDatabase.getFrontierDesignDB());
                } else {
                    throw new Exception(UNSUPPORTED_OUTPUT_VALUE + ' '
                        + variableName + ": "
                        + dataClass);
                }
            } catch (Exception ex) {
                // Every failure in the block is rethrown as a type mismatch naming the variable,
                // with the original kept as the cause; this includes a missing variable, a failed
                // cast and the unsupported-type exception above.
                throw new Exception(VARIABLE_TYPE_MISMATCH + ' '
                    + variableName, ex);
            }
        }
    }

    public String performTest(int step) throws Exception {

        String result = null;

        // Step numbers follow the order of the labels the helper returns from getTestSet: 0
        // version, 1 double, 2 string, 3 array, 4 matrix.
        switch (step) {
            case 0: result = checkVersion();
                break;
            case 1: result = checkScalarType();
                break;
            case 2: result = checkStringType();
                break;
            case 3: result = checkVectorType();
                break;
            case 4: result = checkMatrixType();
                break;
            // Any step outside 0 to 4 is rejected.
            default: throw new IllegalArgumentException("No such test");
        }

        return result;

    }

    private String checkVersion() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        // The report is the engine's implementation version followed by a line separator.
        buffer.println(javascriptEngine.getImplementationVersion());
        return sw.toString();
    }

    private String checkScalarType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        // The value has many significant digits and a small exponent, so a lossy conversion would
        // show up as a difference between the two printed lines.
        Double d = 1.012345678901234E-12;
        buffer.println(PUT_DATA + " = " + d);
        javascriptEngine.setDouble("value", d);
        // The script copies value into value1, so reading value1 back shows whether the number
        // went into the engine and came out unchanged; both values are printed for comparison.
        javascriptEngine.evaluateString("value1 = value;",
                                        getJobBean().getJobName());
        buffer.println(GET_DATA + " = "
            + javascriptEngine.getDouble("value1") );
        return sw.toString();
    }

    private String checkStringType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        // Reading back value1 gives the same text only if the string crosses the engine boundary
        // intact.
        String s = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789";
        buffer.println(PUT_DATA + " = " + s);
        javascriptEngine.setString("value", s);
        javascriptEngine.evaluateString("value1 = value;",
                                        getJobBean().getJobName());
        buffer.println(GET_DATA + " = "
            + javascriptEngine.getString("value1") );
        return sw.toString();
    }

    private String checkVectorType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        // The report shows [1.1, 2.2, 3.3, 4.4, 5.5] on the put line and the array read back on
        // the get line.
        double[] array = new double[] {1.1, 2.2, 3.3, 4.4, 5.5};
        buffer.println(PUT_DATA + " = " + Arrays.toString(array));
        javascriptEngine.setArray("value", array);
        javascriptEngine.evaluateString("value1 = value;",
                                        getJobBean().getJobName());
        buffer.println(GET_DATA + " = "
            + Arrays.toString(javascriptEngine.getArray("value1")) );
        return sw.toString();
    }

    private String checkMatrixType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        double[][] matrix = new double[][] {
                {1.001, 2.002, 3.003, 4.004, 5.005},
                {10.01, 20.02, 30.03, 40.00, 50.05},
                {100.1, 200.2, 300.3, 400.4, 500.5}};
        buffer.println(PUT_DATA + " = ");
        for (double[] row : matrix) {
            // Each row becomes one line with two spaces after every element, e.g. the first row
            // prints as 1.001  2.002  3.003  4.004  5.005 with two trailing spaces.
            String str = "";
            for (double element : row) {
                str += element + "  ";
            }
            buffer.println(str);
        }
        javascriptEngine.setMatrix("value", matrix);
        javascriptEngine.evaluateString("value1 = value;",
                                        getJobBean().getJobName());
        // The matrix read back replaces the local one, so the second loop prints what came out of
        // the engine.
        matrix = javascriptEngine.getMatrix("value1");
        buffer.println(GET_DATA + " = ");
        for (double[] row : matrix) {
            String str = "";
            for (double element : row) {
                str += element + "  ";
            }
            buffer.println(str);
        }
        return sw.toString();
    }
}
