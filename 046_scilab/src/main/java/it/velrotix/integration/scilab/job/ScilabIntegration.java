/*
 * Runs one Scilab job inside a javasci engine and moves port values between the job bean and the
 * Scilab workspace. init opens the engine. setup then opens the error log stream and the Scilab
 * diary for console output, and moves into the job directory. start pushes the input ports plus
 * the optional id, user and project variables, executes the script, and reads the output ports
 * back into the bean. cleanUp runs at the end of every start: it clears the workspace, stops the
 * diary and closes the error stream. performTest offers six numbered checks that round-trip each
 * supported type through the engine.
 */
package it.velrotix.integration.scilab.job;

import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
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

import org.scilab.modules.javasci.Scilab;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabInteger;
import org.scilab.modules.types.ScilabString;

/**
 * Class that manages the communication between the ScilabJobBean object (data
 * bean) and Scilab itself. Based on the javasci library provided with Scilab.
 */
public class ScilabIntegration extends IntegrationJob<ScilabJobBean> {

    private static final String UNSUPPORTED_INPUT_VALUE = ScilabNodeManager
            .getString("scilab.error.usupported.input");
    private static final String UNSUPPORTED_OUTPUT_VALUE = ScilabNodeManager
            .getString("scilab.error.usupported.output");
    private static final String GET_OUTPUT_ERROR_LABEL = ScilabNodeManager
            .getString("scilab.error.no.get.output.values");
    private static final String SCILAB_PUT_DATA = ScilabNodeManager.getString("scilab.label.put.data");
    private static final String SCILAB_GET_DATA = ScilabNodeManager.getString("scilab.label.get.data");

    /**
     * Set in setup from the bean; when true, the script echoes its lines and each transferred
     * variable is announced in the diary.
     */
    private boolean isDebug;
    private File scriptFile;
    /**
     * Autoflushing stream on the job's stderr file; stack traces go here, and cleanUp closes it.
     */
    private PrintStream logErrWriter;
    /**
     * Created and opened by init, and every other engine call goes through it, so init must come
     * before setup.
     */
    private Scilab scilab;

    public void setup() throws Exception {
        File jobLogDir = resolve(getJobBean().getJobLogDir());
        File jobDir = resolve(getJobBean().getJobDir());
        scriptFile = resolve(getJobBean().getScript());
        File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
        // The diary is opened before the version and OS lines are displayed, so those lines land
        // in the stdout log.
        openDiary(logOut);
        isDebug = getJobBean().isDebugMode();
        execute("disp(getversion())");
        execute("disp(getos())");
        // Changing into the job directory makes relative paths used by the script resolve there.
        execute("chdir('" + jobDir.getAbsolutePath() + "')");
    }

    /**
     * Inserts Input variables in the Scilab workspace
     * 
     * @throws Exception
     *             if type is not supported
     */
    @SuppressWarnings("unchecked")
    private void setInputVariables() throws Exception {
        for (DataPort dataPort : (getJobBean()).getInputPorts().keySet()) {
            // Each port is cast to NamePort; its name becomes the Scilab variable name and its
            // data class picks the conversion below.
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();
            if (valueType == Double.class) {
                Double value = (Double) getJobBean().getInputPorts().get(dataPort);
                setDouble(variableName, value.doubleValue());
            } else if (valueType == double[][].class) {
                double value[][] = (double[][]) getJobBean().getInputPorts().get(dataPort);
                setMatrix(variableName, value);
            } else if (valueType == double[].class) {
                double value[] = (double[]) getJobBean().getInputPorts().get(dataPort);
                setArray(variableName, value);
            } else if (valueType == String.class) {
                String value = (String) getJobBean().getInputPorts().get(dataPort);
                setString(variableName, value);
            } else {
                // Variables from earlier ports are already in the workspace when an unsupported
                // type stops the loop.
                throw new Exception(UNSUPPORTED_INPUT_VALUE + ": " + variableName + ", " + valueType);
            }
            if (isDebug) {
                disp("Insert Variable into Workspace: " + variableName);
            }
        }
        // Each of the three extra variables is set only when its name was configured on the node.
        if (getJobBean().getIdVar() != null) {
            // The design id is stored as a Scilab integer rather than a double; Integer.parseInt
            // throws NumberFormatException if the id is not a decimal integer.
            setInteger(getJobBean().getIdVar(), Integer.parseInt(getJobBean().getDesignId()));
        }
        if (getJobBean().getUserVar() != null) {
            setString(getJobBean().getUserVar(), getJobBean().getUserName());
        }
        if (getJobBean().getPrjVar() != null) {
            setString(getJobBean().getPrjVar(), getJobBean().getProjectName());
        }
    }

    /**
     * Obtains Output variables from the Scilab workspace
     * 
     * @throws Exception
     *             if type is not supported
     */
    @SuppressWarnings("unchecked")
    private void getOutputVariables() throws Exception {
        for (DataPort port : (getJobBean()).getOutputPorts().keySet()) {
            NamePort stringPort = (NamePort) port;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();
            try {
                if (valueType == Double.class) {
                    getJobBean().getOutputPorts().put(stringPort, getDouble(variableName));
                } else if (valueType == String.class) {
                    getJobBean().getOutputPorts().put(stringPort, getString(variableName));
                } else if (valueType == double[].class) {
                    getJobBean().getOutputPorts().put(stringPort, getArray(variableName));
                } else if (valueType == double[][].class) {
                    getJobBean().getOutputPorts().put(stringPort, getMatrix(variableName));
                } else {
                    throw new Exception(UNSUPPORTED_OUTPUT_VALUE + ": " + variableName + " " + valueType);
                }
                if (isDebug) {
                    disp("Extract Variable from Workspace: " + variableName);
                }
            } catch (Exception ex) {
                // Any failure for a port, including a failed cast when the Scilab variable holds
                // another type, is rethrown with the variable name and expected type, keeping the
                // original as the cause.
                throw new Exception(GET_OUTPUT_ERROR_LABEL + ' ' + variableName + ", " + valueType, ex);
            }
        }
    }

    /**
     * Retrieves a double array from Scilab, saved in a variable
     * 
     * @param name
     *            variable name
     * @return the array
     * @throws Exception
     *             if the array cannot be retrieved
     */
    public double[] getArray(String name) throws Exception {
        // The cast throws ClassCastException if the variable is not a double matrix.
        ScilabDouble ans = (ScilabDouble) scilab.get(name);
        double realPart[][] = ans.getRealPart();
        // Only the first row is returned: a 1x5 row yields all five values, while a 5x1 column
        // yields only its first element.
        return realPart[0];
    }

    public double getDouble(String name) throws Exception {
        ScilabDouble ans = (ScilabDouble) scilab.get(name);
        double realPart[][] = ans.getRealPart();
        // Takes element [0][0], so a vector or matrix yields its first entry.
        return realPart[0][0];
    }

    /**
     * Retrieves a double matrix from Scilab, saved in a variable
     * 
     * @param name
     *            variable name
     * @return the matrix
     * @throws Exception
     *             if the matrix cannot be retrieved
     */
    public double[][] getMatrix(String name) throws Exception {
        ScilabDouble ans = (ScilabDouble) scilab.get(name);
        return ans.getRealPart();
    }

    /**
     * Retrieves a String matrix from Scilab, saved in a variable
     * 
     * @param name
     *            variable name
     * @return the matrix
     * @throws Exception
     *             if the matrix cannot be retrieved
     */
    public String[][] getStringMatrix(String name) throws Exception {
        ScilabString ans = (ScilabString) scilab.get(name);
        return ans.getData();
    }

    public String getString(String name) throws Exception {
        ScilabString ans = (ScilabString) scilab.get(name);
        return ans.getData()[0][0];
    }

    /**
     * Inserts a double array in a variable in Scilab worskpace
     * 
     * @param name
     *            variable name
     * @param value
     *            the array
     * @throws Exception
     *             if the array cannot be set
     */
    public void setArray(String name, double[] value) throws Exception {
        // Wrapping the array as the single row of a matrix makes it a 1xN row vector, which
        // matches getArray's read of row 0.
        scilab.put(name, new ScilabDouble(new double[][] { value }));
    }

    public void setDouble(String name, double value) throws Exception {
        scilab.put(name, new ScilabDouble(value));
    }

    public void setInteger(String name, int value) throws Exception {
        scilab.put(name, new ScilabInteger(value));
    }

    public void setDouble(String name) throws Exception {
        // The cast selects the matrix constructor overload for the null argument.
        scilab.put(name, new ScilabDouble((double[][]) null));
    }

    /**
     * Inserts a double matrix in a variable in Scilab worskpace
     * 
     * @param name
     *            variable name
     * @param value
     *            the matrix
     * @throws Exception
     *             if the matrix cannot be set
     */
    public void setMatrix(String name, double[][] value) throws Exception {
        scilab.put(name, new ScilabDouble(value));
    }

    public void setString(String name, String value) throws Exception {
        scilab.put(name, new ScilabString(value));
    }

    public void setString(String name) throws Exception {
        scilab.put(name, new ScilabString(""));
    }

    protected void execute(String commandString) throws Exception {
        // execException reports Scilab errors as Java exceptions, and every caller in this class
        // lets them propagate.
        scilab.execException(commandString);
    }

    private void disp(String message) throws Exception {
        // The message is placed between single quotes inside the Scilab command.
        execute("disp('" + message + "');");
    }

    private void evaluateScript() throws Exception {
       	executeScript(scriptFile, isDebug);
    }

    /**
     * Execute a script via Scilab engine
     * 
     * @param scriptFile
     * @param debugMode
     *            to set script debugging version
     * @throws Exception
     *             if the script cannot be evaluated
     */
    public void executeScript(File scriptFile, boolean debugMode) throws Exception {
    	String exMode;
    	// Scilab exec mode 3 echoes each script line with its prompt, while -1 prints nothing of
    	// the script itself.
    	if(debugMode){
    		exMode = "3";
    	}else{
    		exMode = "-1";
    	}
        execute("exec('" + scriptFile.getAbsolutePath() + "'," + exMode + ")");
    }

    public void dispose() {
        scilab.close();
    }

    public void kill() {
        // Ends the whole Java process with status -9, not just the Scilab engine.
        System.exit(-9);
    }

    public void init() throws Exception {
        scilab = new Scilab(ScilabNodeManager.getNodePreferences().isScilabAdvancedMode());
        scilab.open();
    }

    public void clear() throws Exception {
        // Removes local and then global variables and leaves the engine in the temp directory, so
        // nothing from this job remains for later commands.
        execute("clear");
        execute("clearglobal()");
        execute("chdir('" + getTempDir().getAbsolutePath() + "')");
    }

    public void clear(String varName) throws Exception {
        execute("clear " + varName + ";");
    }

    public void closeDiary() throws Exception {
        execute("diary(0)");
    }

    public void openDiary(File outLogFile) throws Exception {
        // lines(0) turns off output paging, so long displays never stop to wait for a key press.
        execute("lines(0)");
        // From here on, console output is also written to the given file until diary(0) runs.
        execute("diary('" + outLogFile.getAbsolutePath() + "')");
    }

    public int start() throws Exception {
        try {
            setInputVariables();
            evaluateScript();
            getOutputVariables();
            // Zero is the success code; failures are reported only by exception.
            return 0;
        } catch (Exception ex) {
            // The trace is written before finally runs cleanUp, which closes this stream.
            ex.printStackTrace(logErrWriter);
            throw ex;
        } finally {
            cleanUp();
        }
    }

    protected void cleanUp() {
        try {
            // Errors here are logged rather than thrown, so they do not replace an exception
            // already leaving start.
            clear();
            closeDiary();
        } catch (Exception ex) {
            ex.printStackTrace(logErrWriter);
        }
        IOUtils.safeClose(logErrWriter);
    }

    public boolean isAlive() {
        try {
            // Any failure of this trivial command counts as a dead engine; the trace goes to the
            // process's standard error, not to the job log.
            execute("getversion()");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String performTest(int step) throws Exception {
        // Step numbers follow the order of the names in ScilabIntegrationHelper.getTestSet: 0
        // version, 1 libraries, 2 double, 3 string, 4 array, 5 matrix.
        switch (step) {
            case 0:
                return checkVersion();
            case 1:
                return checkLibrariesList();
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

    private String checkLibrariesList() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        
        execute("value = librarieslist()");
        // The list is read as a string matrix, and the first cell of each row is printed, one
        // library per line.
        String[][] libraries = getStringMatrix("value");
        for (String[] library : libraries) {
            buffer.println(library[0]);
        }       
        return sw.toString();
    }

    private String checkVersion() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        
        execute("value = getversion();");
        buffer.println(getString("value"));
        execute("value = getos();");
        buffer.println(getString("value"));
        return sw.toString();
    }

    private String checkScalarType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        
        double d = 1.012345678901234E-12;
        buffer.println(SCILAB_PUT_DATA + " = " + d);
        setDouble("value", d);
        // Copying inside Scilab and reading back the copy tests both transfer directions and a
        // Scilab-side assignment; the long mantissa shows whether digits survive.
        execute("value1 = value");
        buffer.println(SCILAB_GET_DATA + " = " + getDouble("value1"));
        return sw.toString();
    }

    private String checkStringType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        
        String s = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789";
        buffer.println(SCILAB_PUT_DATA + " = " + s);
        setString("value", s);
        execute("value1 = value;");
        buffer.println(SCILAB_GET_DATA + " = " + getString("value1"));
        return sw.toString();
    }

    private String checkVectorType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        
        // Sent as a 1x5 row, so getArray returns all five values.
        double[] array = new double[] {1.1, 2.2, 3.3, 4.4, 5.5};
        buffer.println(SCILAB_PUT_DATA + " = " + Arrays.toString(array));
        setArray("value", array);
        execute("value1 = value;");
        buffer.println(SCILAB_GET_DATA + " = " + Arrays.toString(getArray("value1")));
        return sw.toString();
    }

    private String checkMatrixType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        
        // A 3x5 matrix, printed row by row with two spaces after each element, both before and
        // after the round trip.
        double[][] matrix = new double[][] {{1.001, 2.002, 3.003, 4.004, 5.005}, 
                                            {10.01, 20.02, 30.03, 40.00, 50.05},
                                            {100.1, 200.2, 300.3, 400.4, 500.5}};
        buffer.println(SCILAB_PUT_DATA + " = ");
        for(double[] row : matrix ){
            String str = "";
            for (double element : row) {
                str += element + "  ";
            }
            buffer.println(str);
        }       
        setMatrix("value", matrix);
        execute("value1 = value;");
        matrix = getMatrix("value1");
        buffer.println(SCILAB_GET_DATA + " = ");
        for(double[] row : matrix ){
            String str = "";
            for (double element : row) {
                str += element + "  ";
            }
            buffer.println(str);
        }       
        return sw.toString();
    }
}
