/*
 * Runs a spreadsheet job through a Calc object. It opens the job bean's workbook, writes the input
 * port values and the optional context strings into their cells, runs the macro, reads the output
 * ports back and turns an optional exit cell into the job's integer exit value. The calls must
 * come in order: init creates the Calc, setup opens the log streams, start does the run and closes
 * the logs, and dispose releases everything. performTest runs seven numbered steps against a
 * bundled test workbook, which step 0 opens and step 6 closes. introspect writes the workbook's
 * named ranges to an XML file, grouped by sheet.
 */
package it.velrotix.integration.openoffice.job;

import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalcIntegration extends IntegrationJob<CalcJobBean> {
    
    /**
     * Message texts are looked up once through CalcNodeManager.getString. Each becomes the start
     * of an exception or log message, followed by the failing address, type or value.
     */
    private static final String NO_OUTPUT_VALUE       = CalcNodeManager.getString("calc.job.error.nooutputvalue");
    private static final String SET_DIR   = CalcNodeManager.getString("calc.job.error.setdir");
    private static final String SET_ID    = CalcNodeManager.getString("calc.job.error.setid");
    private static final String SET_USER  = CalcNodeManager.getString("calc.job.error.setuser");
    private static final String SET_PRJ   = CalcNodeManager.getString("calc.job.error.setprj");
    private static final String GET_EXIT  = CalcNodeManager.getString("calc.job.error.getexit");
    
    private static final String UNSUPPORTED_INPUT_VALUE       = CalcNodeManager.getString("calc.job.error.unsupported.input");
    private static final String UNSUPPORTED_OUTPUT_VALUE      = CalcNodeManager.getString("calc.job.error.unsupported.output");
    private static final String MESSAGE_EXIT_VALUE            = CalcNodeManager.getString("calc.label.exit.value");   

    private static final String PUT_DATA      = CalcNodeManager.getString("calc.test.put.data");
    private static final String GET_DATA      = CalcNodeManager.getString("calc.test.get.data");
    private static final String WORKBOOK_SUFFIX = CalcNodeManager.getString("calc.ods.test.workbook.suffix");
    private static final String TEST_WORKBOOK_PREFIX = CalcNodeManager.getString("calc.ods.test.workbook.name");
    private static final String TEST_WORKBOOK = CalcNodeManager.getString("calc.ods.test.workbook");

    /**
     * Tag names for the grouping elements in the introspection XML. Parameters whose address has
     * no worksheet go under WORKBOOK; all others go under a SHEET named after their worksheet.
     */
    public static final String SHEET_TAG       = "SHEET";
    public static final String WORKBOOK_TAG    = "WORKBOOK";
    
    /**
     * Both are set by setup from the bean's paths. jobDir is written into the workbook as a
     * context value and receives the saved copy of the workbook.
     */
    private File jobDir;
    private File jobLogDir;
    
    /**
     * Both are opened with autoflush, so each println reaches its file at once. cleanUp closes
     * them in the finally block of start.
     */
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;
    
    private Calc calc;

    /**
     * Temporary copy of the bundled test workbook, made by openTestWorkbook and deleted by
     * closeTestWorkbook or dispose.
     */
    private File testWorkbook;

    /**
     * Every other method dereferences calc, so init has to run before any of them.
     */
    public void init() throws Exception {
        calc = new Calc();
    }
    
    /**
     * FileOutputStream truncates any existing stdout or stderr file in the log directory. setup
     * has to run before start, because start and getExitValue write to these streams.
     */
    public void setup() throws Exception {
        jobDir    = resolve(getJobBean().getJobDir());
        jobLogDir = resolve(getJobBean().getJobLogDir());
        
        File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
    }
    
    /**
     * The steps run in a fixed order. Inputs are written before the macro so the macro sees them.
     * The save comes after the macro so the stored file holds its results. The exit cell is read
     * before the workbook is closed. On any exception the stack trace goes to the stderr log and
     * the exception is rethrown; the logs are closed either way.
     */
    public int start() throws Exception {
        try {
            File spreadsheet = resolve(getJobBean().getSpreadsheet());
            calc.openSpreadsheet(spreadsheet);
            setInputVariables();
            calc.evaluateMacro(getJobBean().getMacro(), getJobBean().getMacroLanguage());
            if (getJobBean().isStoreInDir())
                calc.saveSpreadsheet(new File(jobDir, spreadsheet.getName()));
            getOutputVariables();
            int exitValue = getExitValue();
            calc.closeSpreadsheet();
            return exitValue;
        } catch (Exception ex) {
            ex.printStackTrace(logErrWriter);
            throw ex;
        } finally {
            cleanUp();
        }
    }
    
    private void cleanUp() {
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }
    
    /**
     * Stops the Calc process and then ends the whole JVM with status -1, so control never returns
     * to the caller.
     */
    public void kill() throws Exception {
        calc.kill();
        System.exit(-1);
    }
    
    /**
     * Deletes the test workbook copy only if a test step created one, then releases the Calc
     * object.
     */
    public void dispose() throws Exception {
        if (testWorkbook != null) {
            testWorkbook.delete();
        }
        calc.dispose();
    }

    public boolean isAlive() {
        return calc.isAlive();
    }
    
    /**
     * Each input port is cast to CalcPort, and its exact data class (compared with ==) picks the
     * Calc setter. For example, a double[] port addressed to five cells goes to setDoubleVector.
     * Any other class stops the run with the class and the address in the message.
     */
    private void setInputVariables() throws Exception {
        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
            CalcPort calcPort = (CalcPort) dataPort;
            SpreadsheetAddress address = calcPort.getSpreadsheetAddress();
            Class<?> valueType = calcPort.getDataClass();
            if (valueType == Double.class) {
                Double value = (Double) getJobBean().getInputPorts().get(dataPort);
                calc.setDoubleValue(address, value);
            } else if (valueType == double[].class) {
                double[] value = (double[]) getJobBean().getInputPorts().get(dataPort);
                calc.setDoubleVector(address, value);
            } else if (valueType == double[][].class) {
                double[][] value = (double[][]) getJobBean().getInputPorts().get(dataPort);
                calc.setDoubleMatrix(address, value);
            } else if (valueType == String.class) {
                String value = (String) getJobBean().getInputPorts().get(dataPort);
                calc.setStringValue(address, value);
            } else throw new Exception(UNSUPPORTED_INPUT_VALUE + " " + valueType +
                                       ": " + address.getAddress());
        }
        // Each context value is written only when the bean supplies an address for it. A failure
        // is rewrapped with a message naming that address, and the original exception is kept as
        // the cause.
        if (getJobBean().getDirAddress() != null) {
            try {
                calc.setStringValue(getJobBean().getDirAddress(), jobDir.getAbsolutePath());
            } catch(Exception ex) {
                throw new Exception(SET_DIR + " " + getJobBean().getDirAddress(), ex);
            }
        }
        if (getJobBean().getIdAddress() != null) {
            try {
                calc.setStringValue(getJobBean().getIdAddress(), getJobBean().getDesignId());
            } catch(Exception ex) {
                throw new Exception(SET_ID + " " + getJobBean().getIdAddress(), ex);
            }
        }
        if (getJobBean().getUserAddress() != null) {
            try {
                String userName = getJobBean().getUserName();
                calc.setStringValue(getJobBean().getUserAddress(), userName);
            } catch(Exception ex) {
                throw new Exception(SET_USER + " " + getJobBean().getUserAddress(), ex);
            }
        }
        if (getJobBean().getPrjAddress() != null) {
            try {
                calc.setStringValue(getJobBean().getPrjAddress(), getJobBean().getProjectName());
            } catch(Exception ex) {
                throw new Exception(SET_PRJ + " " + getJobBean().getPrjAddress(), ex);
            }
        }
    }

    /**
     * Overwrites each output port's value in the bean's map with the value read from its address,
     * using the port's data class to pick the Calc getter. The unsupported-type exception is also
     * caught and wrapped, so its message arrives inside the NO_OUTPUT_VALUE message.
     */
    private void getOutputVariables() throws Exception {
        for (DataPort port : getJobBean().getOutputPorts().keySet()) {
            CalcPort calcPort = (CalcPort) port;
            SpreadsheetAddress address = calcPort.getSpreadsheetAddress();
            Class<?> valueType = calcPort.getDataClass();
            try {
                if (valueType == Double.class) {
                    getJobBean().getOutputPorts().put(calcPort, calc.getDoubleValue(address));
                } else if (valueType == String.class) {
                    getJobBean().getOutputPorts().put(calcPort, calc.getStringValue(address));
                } else if (valueType == double[].class) {
                    getJobBean().getOutputPorts().put(calcPort, calc.getDoubleVector(address));
                } else if (valueType == double[][].class) {
                    getJobBean().getOutputPorts().put(calcPort, calc.getDoubleMatrix(address));
                } else throw new Exception(UNSUPPORTED_OUTPUT_VALUE + " " + valueType +
                                   ": " + address.getAddress());
            } catch (Exception e) {
                throw new Exception(NO_OUTPUT_VALUE + " " + address.getAddress(), e);
            }
        }
    }

    /**
     * Returns 0 when no exit address is set. Otherwise it reads the cell as a double and rounds it
     * with Math.round, so 2.5 gives 3 and -2.5 gives -2. The result is then cast to int and logged
     * to the stdout log.
     */
    private int getExitValue() throws Exception {
        SpreadsheetAddress exitAddress = getJobBean().getExitAddress();
        int exitValue = 0;
        if (exitAddress != null) {
            try {
                exitValue = (int) Math.round(calc.getDoubleValue(exitAddress));
                logOutWriter.println(MESSAGE_EXIT_VALUE + " " + String.valueOf(exitValue));
            } catch (Exception e) {
                throw new Exception(GET_EXIT + " " + exitAddress.toString(), e);
            }
        }
        return exitValue;
    }    
    
    /**
     * Step numbers match the order of the labels returned by CalcIntegrationHelper.getTestSet.
     * Steps 1 to 5 need the workbook that step 0 opens, and step 6 closes it. Any other number
     * throws IllegalArgumentException.
     */
    public String performTest(int step) throws Exception {
        switch (step) {
        case 0: return openTestWorkbook();
        case 1: return checkNamedRanges();
        case 2: return checkScalarType();
        case 3: return checkStringType();
        case 4: return checkVectorType();
        case 5: return checkMatrixType();
        case 6: return closeTestWorkbook();
        default: throw new IllegalArgumentException("No such test");        
        }
    }

    /**
     * Copies the classpath resource into a new temporary file inside the job's temp directory,
     * marks the file for deletion on JVM exit and opens it in Calc. The returned path becomes the
     * step's report text.
     */
    private String openTestWorkbook() throws Exception {
        createTempDir();
        testWorkbook = File.createTempFile(
            TEST_WORKBOOK_PREFIX, WORKBOOK_SUFFIX, getTempDir());
        testWorkbook.deleteOnExit();
        IOUtils.fileFromInputStream(
            this.getClass().getClassLoader().
            getResourceAsStream(TEST_WORKBOOK), testWorkbook);
        calc.openSpreadsheet(testWorkbook);
        return testWorkbook.getAbsolutePath();
    }

    /**
     * Closes the open spreadsheet, deletes the temporary copy and returns the path it had.
     */
    private String closeTestWorkbook() throws Exception {
        calc.closeSpreadsheet();
        if (testWorkbook != null) {
            testWorkbook.delete();
        }
        return testWorkbook.getAbsolutePath();
    }

    /**
     * Builds one report line per named range: the range's SpreadsheetAddress, then its sheet and
     * address as Calc reports them, in the form [sheet!address].
     */
    private String checkNamedRanges() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        for (CalcNamedRange range : calc.getNamedRanges()) {
            buffer.println(range.getSpreadsheetAddress().getAddress() +
                               " [" + range.getSheet() + "!" +
                               range.getAddress() + "]");
        }
        return sw.toString();
    }

    /**
     * Writes a value into a Sheet1 cell and reads the matching Sheet2 cell, then does the same
     * through the named ranges scalarX and scalarY. Both values are only printed, never compared,
     * so the report shows whatever the test workbook yields.
     */
    private String checkScalarType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        Double inValue = 1.012345678901234e-12;
        buffer.println(PUT_DATA + " Sheet1.A1 = " + inValue);
        calc.setDoubleValue(new SpreadsheetAddress(1, "Sheet1.$A1"), inValue);
        double outValue = calc.getDoubleValue(new SpreadsheetAddress(1, "Sheet2.$A1"));
        buffer.println(GET_DATA + " Sheet2.A1 = " + outValue);
        inValue = 9.87654321e-12;
        buffer.println(PUT_DATA + " scalarX = " + inValue);
        calc.setDoubleValue(new SpreadsheetAddress(1, "scalarX"), inValue);
        outValue = calc.getDoubleValue(new SpreadsheetAddress(1, "scalarY"));
        buffer.println(GET_DATA + " scalarY = " + outValue);
        return sw.toString();
    }

    /**
     * Follows the same pattern as the scalar check, using string cells A2 and the named ranges
     * stringX and stringY.
     */
    private String checkStringType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        String inValue = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789";
        buffer.println(PUT_DATA + " Sheet1.A2 = " + inValue);
        calc.setStringValue(new SpreadsheetAddress(1, "Sheet1.$A2"), inValue);
        String outValue = calc.getStringValue(new SpreadsheetAddress(1, "Sheet2.$A2"));
        buffer.println(GET_DATA + " Sheet2.A2 = " + outValue);
        inValue = "zvutsrqponmlihgfedcba - ZVUTSRQPONMLIHGFEDCBA - 9876543210";
        buffer.println(PUT_DATA + " stringX = " + inValue);
        calc.setStringValue(new SpreadsheetAddress(1, "stringX"), inValue);
        outValue = calc.getStringValue(new SpreadsheetAddress(1, "stringY"));
        buffer.println(GET_DATA + " stringY = " + outValue);
        return sw.toString();
    }

    /**
     * Writes a five-element row into A3:E3 and reads the same span from Sheet2, then repeats with
     * the reversed values through vectorX and vectorY.
     */
    private String checkVectorType() throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter buffer = new PrintWriter(sw);
        double[] inValue = { 1.1, 2.2, 3.3, 4.4, 5.5 };
        buffer.println(PUT_DATA + " Sheet1.A3:E3 = " + Arrays.toString(inValue));
        calc.setDoubleVector(new SpreadsheetAddress(1, "Sheet1.$A3:$E3"), inValue);
        double[] outValue = calc.getDoubleVector(new SpreadsheetAddress(1, "Sheet2.$A3:$E3"));
        buffer.println(GET_DATA + " Sheet2.A3:E3 = " + Arrays.toString(outValue));
        double[] inValue1 = { 5.5, 4.4, 3.3, 2.2, 1.1 };
        buffer.println(PUT_DATA + " vectorX = " + Arrays.toString(inValue1));
        calc.setDoubleVector(new SpreadsheetAddress(1, "vectorX"), inValue1);
        outValue = calc.getDoubleVector(new SpreadsheetAddress(1, "vectorY"));
        buffer.println(GET_DATA + " vectorY = " + Arrays.toString(outValue));
        return sw.toString();
    }

    /**
     * Both runs, one by explicit range and one by named range, append to the same StringWriter, so
     * the report lists them one after the other.
     */
    private String checkMatrixType() throws Exception {
        StringWriter sw = new StringWriter();
        checkMatrixType(sw, "Sheet1.A4:E6", "Sheet2.A4:E6");
        checkMatrixType(sw, "matrixX", "matrixY");
        return sw.toString();
    }

    /**
     * Fills a 3x5 matrix with random values in [0, 10) and prints each value with three decimals.
     * Locale.US keeps the decimal point a dot, so 3.14159 prints as "3.142 ". The read-back loops
     * use outValue's own dimensions, so a range of a different shape is printed exactly as it was
     * read.
     */
    private void checkMatrixType(StringWriter sw, String inCell, String outCell) throws Exception {
        PrintWriter buffer = new PrintWriter(sw);
        double[][] inValue = new double[3][5];
        buffer.println(PUT_DATA +  " " + inCell + " = ");
        int r, c;
        for (r=0; r < inValue.length; r++) {
            String str = "";
            for (c=0; c < inValue[r].length; c++) {
                inValue[r][c] = Math.random()*10;
                str = str + String.format(Locale.US, "%4.3f ", inValue[r][c]);
            }
            buffer.println(str);
        }
        calc.setDoubleMatrix(new SpreadsheetAddress(1, inCell), inValue);
        double[][] outValue = calc.getDoubleMatrix(new SpreadsheetAddress(1, outCell));
        buffer.println(GET_DATA +  " " + outCell + " = ");
        for (r=0; r < outValue.length; r++) {
            String str = "";
            for (c=0; c < outValue[r].length; c++) {
                str = str + String.format(Locale.US, "%4.3f ", outValue[r][c]);
            }
            buffer.println(str);
        }
    }

    /**
     * Opens the workbook only long enough to list its named ranges, then builds the XML offline.
     * The INTROSPECTION root holds an INPUT_INTRO side and an OUTPUT_INTRO side, each with a
     * WORKBOOK child. The document is written to the bean's resolved introspection file, and the
     * method always returns 0 if nothing throws.
     */
    public int introspect() throws Exception {
        File spreadsheet = resolve(getJobBean().getSpreadsheet());
        calc.openSpreadsheet(spreadsheet);
        List<CalcNamedRange> list = calc.getNamedRanges();
        calc.closeSpreadsheet();

        DocumentBuilder documentBuilder = null;
        documentBuilder = DocumentBuilderFactory.newInstance().
            newDocumentBuilder();
        
        Document document = documentBuilder.newDocument();
        Element mainElement = document.createElement("INTROSPECTION");
        mainElement.setAttribute("name", spreadsheet.getName());
        mainElement.setAttribute("signature", getJobBean().getIntrospectionSignature());
        document.appendChild(mainElement);
        
        Element inputElement = document.createElement("INPUT_INTRO");
        inputElement.setAttribute("name", spreadsheet.getName());
        inputElement.setAttribute("icon", "project");
        mainElement.appendChild(inputElement);
        Element inputWorkbookElement = document.createElement(WORKBOOK_TAG);
        inputWorkbookElement.setAttribute("name", "Workbook");
        inputWorkbookElement.setAttribute("icon", "workbook");
        inputElement.appendChild(inputWorkbookElement);
        
        Element outputElement = document.createElement("OUTPUT_INTRO");
        outputElement.setAttribute("name", spreadsheet.getName());
        outputElement.setAttribute("icon", "project");
        mainElement.appendChild(outputElement);
        Element outputWorkbookElement = document.createElement(WORKBOOK_TAG);
        outputWorkbookElement.setAttribute("name", "Workbook");
        outputWorkbookElement.setAttribute("icon", "workbook");
        outputElement.appendChild(outputWorkbookElement);
        
        // Each range is appended to both sides, so the same range can be offered as either an
        // input or an output.
        for (CalcNamedRange parameter : list) {
            appendParameter(inputElement, parameter);
            appendParameter(outputElement, parameter);
        }
        
        File resultFile = resolve(getJobBean().getIntrospectionFile());
        XMLUtils.write(mainElement, resultFile);
        return 0;
    }
    
    /**
     * An empty sheet name returns the existing WORKBOOK child. Otherwise it finds the SHEET child
     * with that name or creates one, so two ranges on "Sheet1" share a single SHEET element.
     */
    private Element getSheetElement(Element parentElement, String sheet) {
        if (sheet.isEmpty()) {
            return XMLUtils.getChildElementByTagName(parentElement, WORKBOOK_TAG);
        } else {
            Element sheetElement = XMLUtils.getChildElementByAttributeValue(
                parentElement, SHEET_TAG, "name", sheet);
            if (sheetElement == null) {
                sheetElement = parentElement.getOwnerDocument().createElement(SHEET_TAG);
                sheetElement.setAttribute("name", sheet);
                sheetElement.setAttribute("icon", "sheet");
                parentElement.appendChild(sheetElement);
            }
            return sheetElement;
        }
    }
    
    /**
     * Grouping uses the worksheet of the range's SpreadsheetAddress, while the sheet and range
     * attributes use the range's own values. The data type follows the range type. A single cell
     * is offered as "scalar;string", and row and column vectors both map to "vector". Any other
     * type returns without appending anything, although getSheetElement may already have created
     * an empty SHEET for it.
     */
    private void appendParameter(Element parentElement,
                                 CalcNamedRange parameter) {
        Element sheetElement = getSheetElement(parentElement, 
                                               parameter.getSpreadsheetAddress()
                                               .getWorksheet());
        Element element = sheetElement.getOwnerDocument().createElement("PARAMETER");
        String sheet = parameter.getSheet();
        String range = parameter.getAddress();
        element.setAttribute("label", parameter.getSpreadsheetAddress().getCell());
        element.setAttribute("name", parameter.getSpreadsheetAddress().getAddress());
        element.setAttribute("sheet", sheet);
        element.setAttribute("range", range);
        String iconType;
        // The icon prefix depends only on which side (input or output) the parameter is being
        // added to.
        if ("INPUT_INTRO".equals(parentElement.getTagName()))
            iconType = "input.";
        else 
            iconType = "output.";
        if (parameter.getType() == Calc.RangeType.CELL) {
            element.setAttribute("datatype", "scalar;string");
            element.setAttribute("icon", iconType + "scalar");
        } else if (parameter.getType() == Calc.RangeType.ROW_VECTOR) {
            element.setAttribute("datatype", "vector");
            element.setAttribute("icon", iconType + "vector");
        } else if (parameter.getType() == Calc.RangeType.COLUMN_VECTOR) {
            element.setAttribute("datatype", "vector");
            element.setAttribute("icon", iconType + "vector");
        } else if (parameter.getType() == Calc.RangeType.MATRIX) {
            element.setAttribute("datatype", "matrix");
            element.setAttribute("icon", iconType + "matrix");
        } else return;
        sheetElement.appendChild(element);
    }
}
