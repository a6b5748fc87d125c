/*
 * Runs one Octave script as a job. setup opens the job's stdout and stderr log files and checks
 * that Octave answers. start then puts the script's folder on the path, changes into the job
 * directory, runs an optional init command, copies input port values into workspace variables,
 * calls the script by name and reads output variables back into the output ports. cleanUp removes
 * the path entry, leaves the job directory, clears the workspace and closes the logs. Commands
 * sent through execute are written to the stdout log together with Octave's reply, and performTest
 * runs six numbered self-checks of the executable and of data round trips.
 */
package it.velrotix.integration.octave.job;

import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class OctaveIntegration extends IntegrationJob<OctaveJobBean> {

    /**
     * Localized message texts, looked up once at class load; they prefix the exceptions thrown
     * below, followed by the variable name and, for type errors, its Java class.
     */
    private static final String NO_INPUT_VALUE = OctaveNodeManager.getString("octave.error.missing.input.value");
    private static final String NO_OUTPUT_VALUE = OctaveNodeManager.getString("octave.error.missing.output.value");
    private static final String INPUT_VAR = OctaveNodeManager.getString("octave.error.no.set.input.variable");
    private static final String UNSUPPORTED_INPUT_VALUE_TYPE = OctaveNodeManager
                    .getString("octave.error.unsupported.input.value");
    private static final String UNSUPPORTED_OUTPUT_VALUE_TYPE = OctaveNodeManager
                    .getString("octave.error.unsupported.output.value");

    /**
     * Copied from the bean in setup; when true, each command is echoed to the stdout log, and each
     * variable that is set or read is announced with disp and then printed by Octave.
     */
    private boolean isDebug;
    /**
     * Resolved from the bean; its parent folder is added to the Octave path and later removed, and
     * its name without the last two characters is the command that runs it.
     */
    private File scriptFile;
    private File jobDir;
    private File jobLogDir;
    /**
     * Autoflush streams on the job's log files; they are opened in setup and closed by cleanUp at
     * the end of start, or by setup itself if its version check fails.
     */
    private PrintStream logOutWriter;
    protected PrintStream logErrWriter;

    /**
     * Created in init; every method that talks to Octave dereferences it, so init has to run
     * before setup, start or any test.
     */
    private Octave octave;

    /**
     * Resolves the log, job and script locations from the bean and opens the two log files.
     * isDebug is set before the version check, so that check is also echoed when debugging. If
     * "version" fails, both log streams are closed before the exception is rethrown. The check
     * goes through execute and so needs the octave instance created by init.
     */
    @Override
    public void setup() throws Exception {
        // Resolve directories and open the log files
        this.jobLogDir = resolve(getJobBean().getJobLogDir());
        this.jobDir = resolve(getJobBean().getJobDir());
        this.scriptFile = resolve(getJobBean().getMFile());
        File logOut = new File(this.jobLogDir, IntegrationServer.STDOUT_FILENAME);
        this.logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(this.jobLogDir, IntegrationServer.STDERR_FILENAME);
        this.logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
        // debug mode
        this.isDebug = getJobBean().isDebugMode();
        // test
        try {
            execute("version");
        } catch (Exception ex) {
            IOUtils.safeClose(this.logOutWriter);
            IOUtils.safeClose(this.logErrWriter);
            throw ex;
        }
    }

    /**
     * Puts the script's folder on the Octave path so that evaluateScript can call the script by
     * its bare name; single quotes are doubled to stay inside the literal, so /data/o'b becomes
     * addpath('/data/o''b').
     */
    protected void setPath() throws Exception {
        String setPath = "addpath('" + scriptFile.getParent().replace("'", "''") + "')";
        execute(setPath);
    }

    /**
     * Runs the bean's init command exactly as typed; a null, empty or whitespace-only command is
     * skipped.
     */
    private void invokeInitCommand() throws Exception {
        String initCommand = getJobBean().getInitCommand();
        if (initCommand != null && initCommand.trim().length() > 0) {
            execute(initCommand);
        }
    }

    /**
     * Makes the canonical job directory Octave's working directory, so the init command and the
     * script run there; quoting works as in setPath.
     */
    protected void changeWorkingDir() throws Exception {
        String changeDir = "cd('" + this.jobDir.getCanonicalPath().replace("'", "''") + "')";
        execute(changeDir);
    }

    /**
     * Each input port is cast to NamePort, so any other kind of port throws. Its name becomes the
     * variable name, and its declared data class, compared by exact identity, picks the setter.
     * Only Double, double[][], double[] and String are accepted; any other class stops the loop
     * with the unsupported-type message, leaving later ports unset. After the ports, the id, user
     * and project variables are added, each only if its name is set in the bean.
     */
    private void setInputVariables() throws Exception {
        for (DataPort dataPort : this.getJobBean().getInputPorts().keySet()) {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();

            if (valueType == Double.class) {
                Double value = (Double) this.getJobBean().getInputPorts().get(dataPort);
                addDoubleValue(variableName, value);
            } else if (valueType == double[][].class) {
                double[][] value = (double[][]) this.getJobBean().getInputPorts().get(dataPort);
                addMatrixValue(variableName, value);
            } else if (valueType == double[].class) {
                double[] value = (double[]) this.getJobBean().getInputPorts().get(dataPort);
                addVectorValue(variableName, value);
            } else if (valueType == String.class) {
                String value = (String) this.getJobBean().getInputPorts().get(dataPort);
                addStringValue(variableName, value);
            } else {
                throw new Exception(UNSUPPORTED_INPUT_VALUE_TYPE + ": " + variableName + ", " + valueType);
            }
        }

        // The design id goes through Integer.valueOf and reaches Octave as a scalar through
        // addIntegerValue.
        if (this.getJobBean().getIdVar() != null) {
            addIntegerValue(this.getJobBean().getIdVar(), Integer.valueOf(this.getJobBean().getDesignId()));
        }

        if (this.getJobBean().getUserVar() != null) {
            addStringValue(this.getJobBean().getUserVar(), this.getJobBean().getUserName());
        }

        if (this.getJobBean().getPrjVar() != null) {
            addStringValue(this.getJobBean().getPrjVar(), this.getJobBean().getProjectName());
        }
    }

    /**
     * Reads each output port's variable back by the port's data class and stores it under the same
     * port key. Putting to an existing key only replaces the value, so the key set being iterated
     * does not change. Any failure, whether a missing variable, an unsupported type or a failed
     * debug echo, is rethrown wrapped in the missing-output message with the original as cause, so
     * the first bad port stops the rest.
     */
    private void getOutputVariables() throws Exception {

        for (DataPort port : this.getJobBean().getOutputPorts().keySet()) {
            NamePort stringPort = (NamePort) port;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();
            try {
                if (valueType == Double.class) {
                    this.getJobBean().getOutputPorts().put(stringPort, new Double(octave.getScalar(variableName)));
                } else if (valueType == String.class) {
                    this.getJobBean().getOutputPorts().put(stringPort, octave.getString(variableName));
                } else if (valueType == double[].class) {
                    this.getJobBean().getOutputPorts().put(stringPort, octave.getVector(variableName));
                } else if (valueType == double[][].class) {
                    this.getJobBean().getOutputPorts().put(stringPort, octave.getArray(variableName));
                } else {
                    // Caught just below and rewrapped, so callers see the missing-output message
                    // with this exception as its cause.
                    throw new Exception(UNSUPPORTED_OUTPUT_VALUE_TYPE + ": " + variableName + " " + valueType);
                }
                if (this.isDebug) {
                    disp("Extract Variable from Workspace: " + variableName + " = "
                                    + this.getJobBean().getOutputPorts().get(stringPort));
                    execute(variableName);
                }
            } catch (Exception ex) {
                throw new Exception(NO_OUTPUT_VALUE + ' ' + variableName + ", " + valueType, ex);
            }

        }
    }

    /**
     * A null or NaN value counts as missing and fails before anything reaches Octave. If setting
     * the variable or the debug echo fails, the error is rewrapped with the name and the value's
     * class; value is known to be non-null at that point.
     */
    protected void addDoubleValue(String name, Double value) throws Exception {
        if (value == null || value.isNaN()) { throw new Exception(NO_INPUT_VALUE + ": " + name); }
        try {
            octave.setScalar(name, value);
            if (this.isDebug) {
                disp("Set Double Variable in Workspace: " + name + " = " + value);
                execute(name);
            }
        } catch (Exception ex) {
            throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Same checks and wrapping as addDoubleValue, without the NaN case; the unboxed int is passed
     * to setScalar.
     */
    protected void addIntegerValue(String name, Integer value) throws Exception {
        if (value == null) { throw new Exception(NO_INPUT_VALUE + ": " + name); }
        try {
            octave.setScalar(name, value.intValue());
            if (this.isDebug) {
                disp("Set integer Variable in Workspace: " + name + " = " + value);
                execute(name);
            }
        } catch (Exception ex) {
            throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Only null is rejected, so an empty string is set as an empty Octave string.
     */
    protected void addStringValue(String name, String value) throws Exception {
        if (value == null) { throw new Exception(NO_INPUT_VALUE + ": " + name); }
        try {
            octave.setString(name, value);
            if (this.isDebug) {
                disp("Set String Variable in Workspace: " + name + " = " + value);
                execute(name);
            }
        } catch (Exception ex) {
            throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
        }
    }

    /**
     * The debug line shows the elements through Arrays.toString, for example [1.1, 2.2].
     */
    protected void addVectorValue(String name, double[] value) throws Exception {
        if (value == null) { throw new Exception(NO_INPUT_VALUE + ": " + name); }
        try {
            octave.setVector(name, value);
            if (this.isDebug) {
                disp("Set Vector Variable in Workspace: " + name + " = " + Arrays.toString(value));
                execute(name);
            }
        } catch (Exception ex) {
            throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
        }
    }

    /**
     * The debug line shows nested rows through Arrays.deepToString, for example [[1.0, 2.0], [3.0,
     * 4.0]].
     */
    private void addMatrixValue(String name, double[][] value) throws Exception {
        if (value == null) { throw new Exception(NO_INPUT_VALUE + ": " + name); }
        try {
            octave.setArray(name, value);
            if (this.isDebug) {
                disp("Set Matrix Variable in Workspace: " + name + " = " + Arrays.deepToString(value));
                execute(name);
            }
        } catch (Exception ex) {
            throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Prints the message from inside Octave, so it shows up in the stdout log through execute,
     * next to the command output it describes.
     */
    private void disp(String message) throws Exception {
        // single quotes are doubled to stay inside the Octave string literal
        execute("disp('" + message.replace("'", "''") + "');");
    }

    /**
     * Sends one command string to Octave, writes the returned text to the stdout log and returns
     * it; in debug mode the command itself is logged first with an "Octave> " prefix. Errors
     * propagate without being logged here.
     */
    protected String execute(String commandString) throws Exception {
        if (this.isDebug) {
            this.logOutWriter.println("Octave> " + commandString);
        }
        String out = octave.execute(commandString);
        this.logOutWriter.println(out);
        return out;
    }

    /**
     * For a script named model.m, the command executed is model; this relies on setPath having
     * added the folder and on a two-character extension.
     */
    protected void evaluateScript() throws Exception {
        String scriptName = this.scriptFile.getName();
        execute(scriptName.substring(0, scriptName.length() - 2));
    }

    /**
     * dispose and kill both hand off to the Octave instance created in init.
     */
    @Override
    public void dispose() {
        octave.dispose();
    }

    @Override
    public void kill() {
        octave.kill();
    }

    @Override
    public void init() throws Exception {
        // cleanUp moves Octave to the temp dir, so it must exist
        createTempDir();
        this.octave = new Octave();
    }

    /**
     * The order matters. The path is set before the script is called, the working directory
     * changes before the init command and the script run, inputs are set before the script and
     * outputs are read after it. An exception is printed to the stderr log and rethrown. The
     * finally block runs after that print, so the log is still open, and it closes both logs on
     * success and on failure. Returns 0 on success.
     */
    @Override
    public int start() throws Exception {
        try {
            setPath();
            changeWorkingDir();
            invokeInitCommand();
            setInputVariables();
            evaluateScript();
            getOutputVariables();
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace(this.logErrWriter);
            throw ex;
        } finally {
            cleanUp();
        }
    }

    /**
     * The three commands share one try, so if rmpath fails, the cd and clear are skipped and the
     * error is only logged. The streams are closed either way because they sit outside the try.
     */
    protected void cleanUp() {
        // remove the script path, leave the job dir and clear the workspace
        try {
            execute("rmpath('" + this.scriptFile.getParent().replace("'", "''") + "')");
            execute("cd('" + getTempDir().getAbsolutePath().replace("'", "''") + "')");
            execute("clear");
        } catch (Exception ex) {
            ex.printStackTrace(this.logErrWriter);
        }
        IOUtils.safeClose(this.logOutWriter);
        IOUtils.safeClose(this.logErrWriter);
    }

    /**
     * Any failure of the "version" command yields false; the stack trace goes to the process's
     * standard error, not to the job log.
     */
    @Override
    public boolean isAlive() {
        try {
            execute("version");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Labels and error texts used in the reports returned by performTest.
     */
    private static final String OCTAVE_PUT_DATA = OctaveNodeManager.getString("octave.label.put.data");
    private static final String OCTAVE_GET_DATA = OctaveNodeManager.getString("octave.label.get.data");
    private static final String OCTAVE_PROCESS_IS_AVAILABLE = OctaveNodeManager.getString("octave.label.process.is.available");
    private static final String NO_OCTAVE_PROCESS = OctaveNodeManager.getString("octave.error.no.process");
    private static final String MISSING_OCTAVE_EXECUTABLE = OctaveNodeManager.getString("octave.error.no.executable");
    private static final String FILE_NOT_FOUND = OctaveNodeManager.getString("octave.error.file.not.found");

    /**
     * Steps 0 to 5 match, in the same order, the six labels from
     * OctaveIntegrationHelper.getTestSet; any other step throws IllegalArgumentException.
     */
    @Override
    public String performTest(int step) throws Exception {
        switch (step) {
            case 0:
                return octaveExists();
            case 1:
                return checkVersion();
            case 2:
                return checkScalarType();
            case 3:
                return checkStringType();
            case 4:
                return checkVectorType();
            case 5:
                return checkMatrixType();
            default:
                throw new IllegalArgumentException("No such test");
        }
    }

    /**
     * Checks, in order, that an executable is configured, that the file exists and that Octave
     * answers "version"; the first failing check throws its message, for example FILE_NOT_FOUND
     * followed by the absolute path.
     */
    private String octaveExists() throws Exception {
        if (OctaveNodeManager.getNodePreferences().getOctaveExecutableFile() == null) { throw new Exception(
                        MISSING_OCTAVE_EXECUTABLE); }
        if (!OctaveNodeManager.getNodePreferences().getOctaveExecutableFile().exists()) { throw new Exception(
                        FILE_NOT_FOUND + ": "
                                        + OctaveNodeManager.getNodePreferences().getOctaveExecutableFile()
                                                        .getAbsolutePath()); }
        if (!this.isAlive()) { throw new Exception(NO_OCTAVE_PROCESS); }
        return OCTAVE_PROCESS_IS_AVAILABLE;
    }

    /**
     * Calls octave.execute directly, so these three commands are not written to the stdout log;
     * the text each one returns goes into the report.
     */
    private String checkVersion() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        buffer.println(octave.execute("disp(version())"));
        buffer.println(octave.execute("disp(license())"));
        buffer.println(octave.execute("disp(computer())"));
        return sw.toString();
    }

    /**
     * A round trip: the value is set, copied to value1 inside Octave and read back, so the report
     * shows the sent and received values side by side; the 16 significant digits make any
     * precision loss visible.
     */
    private String checkScalarType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        double d = 1.012345678901234E-12;
        buffer.println(OCTAVE_PUT_DATA + " = " + d);
        octave.setScalar("value", d);
        execute("value1 = value");
        buffer.println(OCTAVE_GET_DATA + " = " + octave.getScalar("value1"));
        return sw.toString();
    }

    /**
     * The same round trip for a string mixing lowercase, uppercase, dashes, spaces and digits.
     */
    private String checkStringType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        String s = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789";
        buffer.println(OCTAVE_PUT_DATA + " = " + s);
        octave.setString("value", s);
        execute("value1 = value;");
        buffer.println(OCTAVE_GET_DATA + " = " + octave.getString("value1"));
        return sw.toString();
    }

    /**
     * The same round trip for a five-element vector, with both sides printed through
     * Arrays.toString.
     */
    private String checkVectorType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        double[] array = { 1.1, 2.2, 3.3, 4.4, 5.5 };
        buffer.println(OCTAVE_PUT_DATA + " = " + Arrays.toString(array));
        octave.setVector("value", array);
        execute("value1 = value;");
        buffer.println(OCTAVE_GET_DATA + " = " + Arrays.toString(octave.getVector("value1")));
        return sw.toString();
    }

    /**
     * The same round trip for a 3 x 5 matrix, with each row printed as its values each followed by
     * two spaces. Because matrix is replaced by the returned array, the received values are
     * printed in whatever dimensions come back.
     */
    private String checkMatrixType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        double[][] matrix = { { 1.001, 2.002, 3.003, 4.004, 5.005 }, { 10.01, 20.02, 30.03, 40.0, 50.05 },
                        { 100.1, 200.2, 300.3, 400.4, 500.5 } };
        buffer.println(OCTAVE_PUT_DATA + " = ");
        for (int r = 0; r < matrix.length; r++) {
            String str = "";
            for (int c = 0; c < matrix[r].length; c++) {
                str = str + matrix[r][c] + "  ";
            }
            buffer.println(str);
        }
        octave.setArray("value", matrix);
        execute("value1 = value;");
        matrix = octave.getArray("value1");
        buffer.println(OCTAVE_GET_DATA + " = ");
        for (int r = 0; r < matrix.length; r++) {
            String str = "";
            for (int c = 0; c < matrix[r].length; c++) {
                str = str + matrix[r][c] + "  ";
            }
            buffer.println(str);
        }
        return sw.toString();
    }

    /**
     * Remove a variable from the current Octave workspace.
     * 
     * @param name
     *            the name of the variable to remove.
     */
    protected void clear(String name) throws Exception {
        // Goes straight to octave.execute, so it is neither echoed nor logged, and the name is put
        // into the command as given.
        octave.execute("clear " + name + ";");
    }

}
