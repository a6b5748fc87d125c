/*
 * Runs one Mathcad worksheet as an integration job. init creates the Mathcad handle. setup
 * resolves the job and log directories and opens autoflushing stdout and stderr log streams. start
 * opens the worksheet, writes the bean's input ports and optional context variables into it,
 * recalculates, optionally saves a copy into the job directory, then reads the output ports back
 * into the bean. start always ends with cleanUp, which closes the open worksheets and both log
 * streams, so setup must come before start. performTest runs a separate seven-step self-check on a
 * bundled test worksheet: steps 2 to 5 write fixed ...In variables and read the matching ...Out
 * variables after recalculating.
 */
package it.velrotix.integration.mathcad.job;

import it.velrotix.integration.mathcad.activeX.Mathcad;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.jobagent.integration.StaIntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Job interface with Mathcad.
 *
 */
public class MathcadIntegration extends  StaIntegrationJob<MathcadJobBean> {

    /**
     * Message formats from MathcadNodeManager. ERROR_INPUT_VAL and UNSUPPORTED_OUTPUT_VALUE are
     * formatted with a type and a variable name, while OUTPUT_VALUES is formatted with the
     * variable name only.
     */
    private final static String ERROR_INPUT_VAL = MathcadNodeManager.getString("mathcad.error.unsupported.input.value");
    private final static String UNSUPPORTED_OUTPUT_VALUE = MathcadNodeManager.getString("mathcad.error.unsupported.output.value");
    private final static String OUTPUT_VALUES = MathcadNodeManager.getString("mathcad.error.no.read.output.values");

    /**
     * Self-test strings: PUT_DATA and GET_DATA prefix the report lines, the prefix and suffix name
     * the temp copy of the test worksheet, and TEST_WORKSHEET is the class-path resource that gets
     * copied.
     */
    private final static String PUT_DATA = MathcadNodeManager.getString("mathcad.test.put.data");
    private final static String GET_DATA = MathcadNodeManager.getString("mathcad.test.get.data");
    private final static String WORKSHEET_SUFFIX = MathcadNodeManager.getString("mathcad.test.worksheet.suffix");
    private final static String TEST_WORKSHEET_PREFIX = MathcadNodeManager.getString("mathcad.test.worksheet.name");
    private final static String TEST_WORKSHEET = MathcadNodeManager.getString("mathcad.test.worksheet");

    /**
     * Both are resolved in setup; jobDir receives the saved worksheet and is also passed in as the
     * working-directory variable.
     */
    private File jobDir;
    private File jobLogDir;
    /**
     * Streams over the job's stdout and stderr log files; the error stream receives every stack
     * trace from start and cleanUp.
     */
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;

    /**
     * Created in init; every job step and test step goes through this one instance.
     */
    private Mathcad mathcad;

    /**
     * Temp copy made by test step 1 and deleted by step 6; it stays null until step 1 runs.
     */
    private File testWorksheet;

    /**
     * Initialize the instance.
     *
     * @throws Exception
     *             instantiation error
     */
    public void init() throws Exception {
        mathcad = new Mathcad();
    }

    /**
     * Setup the job.
     *
     * @throws Exception
     *             setup error
     */
    public void setup() throws Exception {

        // resolve turns the bean's locations into files; the log directory has to exist, or the
        // FileOutputStream constructors below throw FileNotFoundException.
        jobDir = resolve(getJobBean().getJobDir());
        jobLogDir = resolve(getJobBean().getJobLogDir());

        File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        // The true argument turns on autoflush, so each println and stack trace reaches the file
        // at once.
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
    }

    /**
     * Execute Mathcad on a worksheet.
     *
     * @return user program return code
     *
     * @throws Exception
     *             if cannot open worksheet or if cannot set input or get output variables
     */
    public int start() throws Exception {
        try {
            File worksheet = resolve(getJobBean().getWorksheet());
            // Inputs have to be set before recalculate, and outputs are read only after it, so
            // these steps keep this order.
            mathcad.open(worksheet);

            setInputVariables();

            mathcad.recalculate();
            // The recalculated worksheet keeps its file name, so a worksheet named calc is saved
            // as jobDir/calc.
            if (getJobBean().isStoreInDir()) {
                mathcad.saveAs(new File(jobDir, worksheet.getName()));
            }

            getOutputVariables();
            // Success always returns 0; a failure is logged to the error stream and rethrown
            // rather than turned into a return code.
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace(logErrWriter);
            throw ex;
        } finally {
            // Runs on success and failure alike, so the log streams are closed at the end of every
            // start.
            cleanUp();
        }
    }

    /**
     * A failure in closeAll is only logged, so both log streams are still closed; its stack trace
     * is written before the error stream closes.
     */
    private void cleanUp() {
        try {
            mathcad.closeAll();
        } catch (Exception ex) {
            ex.printStackTrace(logErrWriter);
        }
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }

    /**
     * Kill the Mathcad computation.
     *
     * @throws Exception
     *             kill error
     */
    public void kill() throws Exception {
        // terminates the whole process
        System.exit(-1);
    }

    /**
     * Deallocate all the resources.
     *
     * @throws Exception
     *             deallocation error
     */
    public void dispose() throws Exception {
        // Releases the handle created in init; cleanUp only closes worksheets and logs, so this is
        // a separate step.
        mathcad.dispose();
    }

    /**
     * Return the state of the job.
     *
     * @return <code>true</code> if job is running normally
     */

    public boolean isAlive() {
        return mathcad.isAlive();
    }

    /**
     * Every input port key must be a NamePort, or the cast throws ClassCastException. The port
     * name is the Mathcad variable name, and its data class picks one of four setValue overloads.
     * Any other class, for example Integer, stops the loop with ERROR_INPUT_VAL, and variables set
     * earlier in the loop stay set.
     */
    private void setInputVariables() throws Exception {
        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();

            Class<?> valueType = stringPort.getDataClass();

            // Classes are compared by identity, so a port declaring the primitive double.class
            // falls through to the error branch.
            if (valueType == Double.class) {
                Double value = (Double) getJobBean().getInputPorts().get(dataPort);
                mathcad.setValue(variableName, value);
            } else if (valueType == double[].class) {
                double[] value = (double[]) getJobBean().getInputPorts().get(dataPort);
                mathcad.setValue(variableName, value);
            } else if (valueType == double[][].class) {
                double[][] value = (double[][]) getJobBean().getInputPorts().get(dataPort);
                mathcad.setValue(variableName, value);
            } else if (valueType == String.class) {
                String value = (String) getJobBean().getInputPorts().get(dataPort);
                mathcad.setValue(variableName, value);
            } else
                throw new Exception(String.format(ERROR_INPUT_VAL, valueType, variableName));
        }

        // Each of these variables is set only when its name is not null. They are set after the
        // port inputs, so a port with the same name is overwritten. A failure is rethrown with
        // the value type and the variable name; the original cause is not attached.
        if (getJobBean().getCwdVar() != null)
            try {
                // The job directory is passed as an absolute path string.
                mathcad.setValue(getJobBean().getCwdVar(), jobDir.getAbsolutePath());
            } catch (Exception ex) {
                throw new Exception(String.format(ERROR_INPUT_VAL, String.class, getJobBean().getCwdVar()));
            }
        if (getJobBean().getIdVar() != null)
            try {
                mathcad.setValue(getJobBean().getIdVar(), getJobBean().getDesignId());
            } catch (Exception ex) {
                throw new Exception(String.format(ERROR_INPUT_VAL, String.class, getJobBean().getIdVar()));
            }
        if (getJobBean().getUserVar() != null)
            try {
                mathcad.setValue(getJobBean().getUserVar(), getJobBean().getUserName());
            } catch (Exception ex) {
                throw new Exception(String.format(ERROR_INPUT_VAL, String.class, getJobBean().getUserVar()));
            }
        if (getJobBean().getPrjVar() != null)
            try {
                mathcad.setValue(getJobBean().getPrjVar(), getJobBean().getProjectName());
            } catch (Exception ex) {
                throw new Exception(String.format(ERROR_INPUT_VAL, String.class, getJobBean().getPrjVar()));
            }
    }

    /**
     * Fills each output port with the value of the Mathcad variable of the same name and picks the
     * getter by the port's data class. Any failure, including an unsupported type, is wrapped in a
     * new exception built from OUTPUT_VALUES and the variable name, with the original kept as its
     * cause. Ports filled before the failure keep their new values.
     */
    private void getOutputVariables() throws Exception {
        for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();

            Class<?> valueType = stringPort.getDataClass();
            try {
                if (valueType == Double.class) {
                    getJobBean().getOutputPorts().put(dataPort, mathcad.getDoubleValue(variableName));

                } else if (valueType == String.class) {
                    getJobBean().getOutputPorts().put(dataPort, mathcad.getStringValue(variableName));

                } else if (valueType == double[].class) {
                    getJobBean().getOutputPorts().put(dataPort, mathcad.getVectorValue(variableName));

                } else if (valueType == double[][].class) {
                    getJobBean().getOutputPorts().put(dataPort, mathcad.getMatrixValue(variableName));

                } else
                    throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE, valueType, variableName));

            } catch (Exception e) {
                 // For an unsupported type, the UNSUPPORTED_OUTPUT_VALUE message becomes the cause
                 // rather than the top-level message.
                 throw new Exception(String.format(OUTPUT_VALUES, variableName), e);
            }
        }
    }

    /**
     * Do the {i}-th test.
     *
     * @param step
     *            the test to do
     * @return description of the step, if any
     */
    public String performTest(int step) throws Exception {
        // Step numbers 0 to 6 follow the order of the labels from
        // MathcadIntegrationHelper.getTestSet; any other number throws IllegalArgumentException.
        switch (step) {
        case 0:
            return checkVersion();
        case 1:
            return openTestWorkbook();
        case 2:
            return checkScalarType();
        case 3:
            return checkStringType();
        case 4:
            return checkVectorType();
        case 5:
            return checkMatrixType();
        case 6:
            return closeTestWorkbook();
        default:
            throw new IllegalArgumentException("No such test");
        }
    }

    /**
     * Reports the version, name, full name and visibility of the Mathcad handle, one per line.
     */
    private String checkVersion() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        buffer.println("Version = " + mathcad.getVersion());
        buffer.println("Name = " + mathcad.getName());
        buffer.println("Full Name = " + mathcad.getFullName());
        buffer.println("Visible = " + mathcad.isVisible());
        return sw.toString();
    }

    /**
     * Creates the temp directory, copies the TEST_WORKSHEET resource into a uniquely named temp
     * file there, opens it, and returns its canonical path as the step description. deleteOnExit
     * removes the copy when the JVM exits, even if step 6 never runs.
     */
    private String openTestWorkbook() throws Exception {
        createTempDir();
        // extract workbook into temp
        testWorksheet = File.createTempFile(TEST_WORKSHEET_PREFIX, WORKSHEET_SUFFIX, getTempDir());
        testWorksheet.deleteOnExit();

        IOUtils.fileFromInputStream(getClass().getClassLoader().getResourceAsStream(TEST_WORKSHEET), testWorksheet);

        mathcad.open(testWorksheet);
        return testWorksheet.getCanonicalPath();
    }

    /**
     * Closes all worksheets, then deletes the temp copy. getCanonicalPath works on the File
     * object, so the path can still be returned after the delete; the result is null if step 1
     * never ran.
     */
    private String closeTestWorkbook() throws Exception {
        mathcad.closeAll();
        if (testWorksheet != null)
            testWorksheet.delete();
        return testWorksheet != null ? testWorksheet.getCanonicalPath() : null;
    }

    /**
     * Writes a very small double into doubleValueIn, recalculates and reads doubleValueOut. Both
     * values go into the report so the round trip can be compared, together with whether automatic
     * calculation is on.
     */
    private String checkScalarType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        buffer.println("isCalculationAutomatic " + mathcad.isCalculationAutomatic());

        // doubleValueIn => doubleValueOut
        Double inValue = new Double(1.2345678901234e-13);
        buffer.println(PUT_DATA + " doubleValueIn := " + inValue);
        mathcad.setValue("doubleValueIn", inValue);
        mathcad.recalculate();

        double outValue = mathcad.getDoubleValue("doubleValueOut");
        buffer.println(GET_DATA + " doubleValueOut := " + outValue);
        return sw.toString();
    }

    /**
     * Same round trip for text: stringValueIn goes in, and stringValueOut is read back after
     * recalculating.
     */
    private String checkStringType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        // stringValueIn => stringValueOut
        String inValue = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789";
        buffer.println(PUT_DATA + " stringValueIn := " + inValue);
        mathcad.setValue("stringValueIn", inValue);
        mathcad.recalculate();

        String outValue = mathcad.getStringValue("stringValueOut");
        buffer.println(GET_DATA + " stringValueOut := " + outValue);
        return sw.toString();
    }

    /**
     * Arrays.toString prints the input as [1.1, 2.2, 3.3, 4.4, 5.5], and the output vector is
     * printed the same way.
     */
    private String checkVectorType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        // vectorValueIn => vectorValueOut
        double[] inValue = new double[] { 1.1, 2.2, 3.3, 4.4, 5.5 };
        buffer.println(PUT_DATA + " vectorValueIn := " + Arrays.toString(inValue));
        mathcad.setValue("vectorValueIn", inValue);
        mathcad.recalculate();

        double[] outValue = mathcad.getVectorValue("vectorValueOut");
        buffer.println(GET_DATA + " vectorValueOut := " + Arrays.toString(outValue));
        return sw.toString();
    }

    /**
     * Sends a 3 by 5 matrix and prints each row on its own line, with two spaces after every
     * value, so the first row reads 1.001  2.002  3.003  4.004  5.005 followed by two spaces. The
     * output is printed by its own row and column counts, so a different shape coming back shows
     * up in the report.
     */
    private String checkMatrixType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);

        // matrixValueIn => matrixValueOut
        double[][] inValue = new double[][] { { 1.001, 2.002, 3.003, 4.004, 5.005 },
                { 10.01, 20.02, 30.03, 40, 50.05 }, { 100.1, 200.2, 300.3, 400.4, 500.5 } };
        buffer.println(PUT_DATA + " matrixValueIn := ");
        for (int r = 0; r < inValue.length; ++r) {
            String str = "";
            for (int c = 0; c < inValue[r].length; c++)
                str = str + inValue[r][c] + "  ";
            buffer.println(str);
        }
        mathcad.setValue("matrixValueIn", inValue);
        mathcad.recalculate();

        double[][] outValue = mathcad.getMatrixValue("matrixValueOut");
        buffer.println(GET_DATA + " matrixValueOut := ");
        for (int r = 0; r < outValue.length; ++r) {
            String str = "";
            for (int c = 0; c < outValue[r].length; c++)
                str = str + outValue[r][c] + "  ";
            buffer.println(str);
        }

        return sw.toString();
    }

}
