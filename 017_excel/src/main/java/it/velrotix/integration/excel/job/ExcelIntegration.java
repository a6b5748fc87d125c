/*
 * Runs one job against an Excel workbook through an Excel wrapper and also offers a numbered
 * self-test and a workbook introspection. start sets up the log files, moves Excel's current
 * directory to the job directory, and opens the workbook. It then writes each input port's value
 * into its cell or range, recalculates when the bean's calculation mode is nonzero, and runs the
 * macro. Finally it may save a copy, reads the output ranges back into the bean's output ports,
 * and returns an exit value taken from a cell. performTest steps share the originalDir and
 * testWorkbook fields, so step 3 must come before step 11 and step 4 before steps 5 to 10.
 * introspect turns the workbook's named ranges into an XML tree of input and output parameters
 * grouped by sheet.
 */
package it.velrotix.integration.excel.job;

import it.velrotix.excel.Excel;
import it.velrotix.excel.ExcelNamedRange;
import it.velrotix.integration.excel.workflow.ExcelPort;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.jobagent.integration.StaIntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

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

/**
 * This class is an implementation of StaIntegrationJob designed to handle
 * Microsoft Excel integration.
 * 
 * It manages the opening of a specified Excel workbook and the evaluation of an
 * Excel macro on that workbook. This code also provides capability to transfer
 * data between the subset of Java data types {@link java.lang.Double},
 * {@link java.lang.String}, java arrays and 2-dimensional arrays of primitive
 * double precision numbers {@code double[]}, {@code double[][]}, and Excel.
 * 
 */
public class ExcelIntegration extends StaIntegrationJob<ExcelJobBean> {

	/**
	 * Message texts are looked up once, when the class loads. Several are String.format patterns
	 * that later receive a data type, an address or a value.
	 */
	private static final String SELECTED_RANGE_NOT_FIT = ExcelNodeManager
			.getString("excel.warning.selected.range.not.fit");

	private static final String ERROR_REMOTE_INPUT_VAL = ExcelNodeManager
			.getString("excel.error.remote.unsupported.input");

	private static final String ERROR_REMOTE_SET_PRJ = ExcelNodeManager
			.getString("excel.error.remote.set.prj");

	private static final String ERROR_REMOTE_SET_USER = ExcelNodeManager
			.getString("excel.error.remote.set.user");

	private static final String ERROR_REMOTE_SET_ID = ExcelNodeManager
			.getString("excel.error.remote.set.id");

	private static final String ERROR_REMOTE_SET_DIR = ExcelNodeManager
			.getString("excel.error.remote.set.dir");

	private static final String UNSUPPORTED_OUTPUT_VALUE = ExcelNodeManager
			.getString("excel.error.unsupported.output.value");

	private static final String OUTPUT_VALUES = ExcelNodeManager
			.getString("excel.error.no.read.output.values");

	private static final String VALUE_IS_NAN = ExcelNodeManager
			.getString("excel.error.output.value.nan");

	private static final String MESSAGE_EXIT_VALUE = ExcelNodeManager
			.getString("excel.label.exit.value");

	private static final String EXCEL_JOB_GET_EXIT = ExcelNodeManager
			.getString("excel.error.no.get.exit");

	private static final String PUT_DATA = ExcelNodeManager
			.getString("excel.test.put.data");

	private static final String GET_DATA = ExcelNodeManager
			.getString("excel.test.get.data");

	private static final String WORKBOOK_SUFFIX = ExcelNodeManager
			.getString("excel.test.workbook.suffix");

	private static final String TEST_WORKBOOK_PREFIX = ExcelNodeManager
			.getString("excel.test.workbook.name");

	private static final String TEST_WORKBOOK = ExcelNodeManager
			.getString("excel.test.workbook");

	private static final String TEST_CURRENT_DIR = ExcelNodeManager
			.getString("excel.test.current.dir");

	private static final String TEST_CHANGE_CURRENT_DIR_TO = ExcelNodeManager
			.getString("excel.test.change.to");

	/**
	 * XML tag for an Excel worksheet.
	 */
	public static final String SHEET_TAG = "SHEET";

	/**
	 * XML tag for an Excel workbook.
	 */
	public static final String WORKBOOK_TAG = "WORKBOOK";

	/**
	 * The working directory of the Excel job.
	 */
	private File jobDir;

	/**
	 * A PrintStream writing the job's standard output log.
	 */
	private PrintStream logOutWriter;

	/**
	 * A PrintStream writing the job's standard error log.
	 */
	private PrintStream logErrWriter;

	/**
	 * An {@link it.velrotix.excel.Excel Excel} instance, used for interacting
	 * with Excel.
	 */
	private Excel excel;

	/**
	 * Temporary copy of the bundled test workbook. Test step 4 (openTestWorkbook) sets it and test
	 * step 10 (closeTestWorkbook) deletes it.
	 */
	private File testWorkbook;

	/**
	 * Excel's current directory, saved before each change so it can be restored. The job run uses
	 * it through changeToJobDir and changeToOriginalDir, and test steps 3 and 11 use it too.
	 */
	private File originalDir;

	/**
	 * Set by openWorkbook. saveWorkbook and introspect read its name, so openWorkbook must run
	 * before either of them.
	 */
	private File workbookFile;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void init() throws Exception {
		// The node preferences decide whether the Excel instance runs visibly.
		boolean isVisible = ExcelNodeManager.getNodePreferences().isVisible();
		excel = new Excel(isVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final int start() throws Exception {
		// Inputs are written before the recalculation and the macro, and outputs are read only
		// after the macro and the optional save. The log streams must exist before
		// getOutputVariables and getExitValue write to them.
		try {
			setupLogs();
			changeToJobDir();
			openWorkbook();
			setInputVariables();
			setCalculationMode();
			evaluateMacro();
			saveWorkbook();
			getOutputVariables();
			return getExitValue();
		} finally {
			// Cleanup errors are swallowed so they do not replace the try block's result or
			// exception. Because both calls share this try, a failing closeWorkbook skips the
			// directory restore, while closeLogs still runs.
			try {
				closeWorkbook();
				changeToOriginalDir();
			} catch (Exception ignore) {
			}
			closeLogs();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void dispose() throws Exception {
		excel.dispose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void kill() throws Exception {
		excel.kill();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final boolean isAlive() {
		return excel.isAlive();
	}

	/**
	 * jobDir is kept in a field because changeToJobDir, saveWorkbook and the directory input
	 * variable all read it later.
	 */
	private void setupLogs() throws Exception {
		jobDir = resolve(getJobBean().getJobDir());
		File jobLogDir = resolve(getJobBean().getJobLogDir());

		File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
		// The second argument turns on autoflush, so each println reaches the log file at once.
		logOutWriter = new PrintStream(new FileOutputStream(logOut), true);

		File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
	}

	private void changeToJobDir() throws Exception {
		// The directory is recorded before the change so the finally block in start can switch
		// back to it.
		originalDir = excel.getCurrentDir();
		excel.changeDir(jobDir);
	}

	private void changeToOriginalDir() throws Exception {
		excel.changeDir(originalDir);
	}

	private void openWorkbook() throws Exception {
		workbookFile = resolve(getJobBean().getWorkbook());
		// The second argument passes the bean's auto-run flag through to the wrapper.
		excel.openWorkbook(workbookFile, getJobBean().isAutoRun());
		// The bean's mode is applied right after opening, before setInputVariables writes any
		// cells.
		excel.setFormulaCalculationMode(getJobBean()
				.getFormulaCalculationMode());
	}

	private void setCalculationMode() throws Exception {
		// recalculate once, then switch to calculation mode 0
		if (getJobBean().getFormulaCalculationMode().intValue() != 0) {
			excel.calculateFullRebuild();
			excel.setFormulaCalculationMode(0);
		}
	}

	private void evaluateMacro() throws Exception {
		excel.evaluateMacro(getJobBean().getMacro());
	}

	private void closeWorkbook() throws Exception {
		excel.closeWorkbook();
	}

	private void closeLogs() {
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	/**
	 * Saving happens only when storeInDir is set, and the file always goes into jobDir. For a
	 * relative workbook URI, "_copy" is inserted before the last extension, so "model.xlsx"
	 * becomes "model_copy.xlsx". An absolute URI keeps the original file name.
	 */
	private void saveWorkbook() throws Exception {
		if (getJobBean().isStoreInDir()) {
			String fileName = workbookFile.getName();
			if (RelativeFileURIResolver.isRelativeURI(getJobBean()
					.getWorkbook())) {
				int index = fileName.lastIndexOf('.');
				String name = fileName.substring(0, index);
				String extension = fileName.substring(index + 1);
				StringBuilder child = new StringBuilder(100);
				child.append(name);
				child.append("_copy.");
				child.append(extension);
				child.trimToSize();
				fileName = child.toString();
			}
			try {
				excel.saveWorkbook(new File(jobDir, fileName));
			} catch (UnsupportedOperationException e) {
				getIntegrationLogger().warning(e.getMessage());
			}
		}
	}

	private void setInputVariables() throws Exception {

		// Each key is cast to ExcelPort, and a named address is resolved to a concrete one before
		// the value is written. The port's data class picks the setter: Double, double[],
		// double[][] or String.
		for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			ExcelPort excelPort = (ExcelPort) dataPort;
			SpreadsheetAddress address = excel.resolveNamedAddress(excelPort
					.getSpreadsheetAddress());
			Class<?> valueType = excelPort.getDataClass();

			if (valueType == Double.class) {
				Double value = (Double) getJobBean().getInputPorts().get(
						dataPort);
				excel.setDoubleValue(address, value);
			} else if (valueType == double[].class) {
				double[] value = (double[]) getJobBean().getInputPorts().get(
						dataPort);
				excel.setDoubleVector(address, value);
			} else if (valueType == double[][].class) {
				final double[][] value = (double[][]) getJobBean()
						.getInputPorts().get(dataPort);
				excel.setDoubleMatrix(address, value);
			} else if (valueType == String.class) {
				String value = (String) getJobBean().getInputPorts().get(
						dataPort);
				excel.setStringValue(address, value);
			} else {
				// Any other data class stops the run with a message naming the type and the
				// resolved address.
				throw new Exception(String.format(ERROR_REMOTE_INPUT_VAL,
						valueType, address.getAddress()));
			}

		}

		// a variable bound to the current dir name, if required
		if (getJobBean().getDirAddress() != null) {
			// Each of the four bound variables below is written only when its address is set. A
			// failure is rethrown as a new exception naming that address, and the original cause
			// is not attached.
			try {
				excel.setStringValue(getJobBean().getDirAddress(),
						jobDir.getCanonicalPath());
			} catch (Exception ex) {
				throw new Exception(String.format(ERROR_REMOTE_SET_DIR,
						getJobBean().getDirAddress()));
			}
		}

		// a variable bound to the design id, if required
		if (getJobBean().getIdAddress() != null) {
			try {
				excel.setStringValue(getJobBean().getIdAddress(), getJobBean()
						.getDesignId());
			} catch (Exception ex) {
				throw new Exception(String.format(ERROR_REMOTE_SET_ID,
						getJobBean().getIdAddress()));
			}
		}

		// a variable bound to the user name, if required
		if (getJobBean().getUserAddress() != null) {
			try {
				String userName = getJobBean().getUserName();
				excel.setStringValue(getJobBean().getUserAddress(), userName);
			} catch (Exception ex) {
				throw new Exception(String.format(ERROR_REMOTE_SET_USER,
						getJobBean().getUserAddress()));
			}
		}

		// a variable bound to the project name, if required
		if (getJobBean().getPrjAddress() != null) {
			try {
				excel.setStringValue(getJobBean().getPrjAddress(), getJobBean()
						.getProjectName());
			} catch (Exception ex) {
				throw new Exception(String.format(ERROR_REMOTE_SET_PRJ,
						getJobBean().getPrjAddress()));
			}
		}
	}

	private void getOutputVariables() throws Exception {
		// Every key must be an ExcelPort. Each value read replaces the port's entry in the same
		// output map.
		for (DataPort port : getJobBean().getOutputPorts().keySet()) {
			ExcelPort excelPort = (ExcelPort) port;
			Class<?> valueType = excelPort.getDataClass();
			SpreadsheetAddress address = excelPort.getSpreadsheetAddress();
			address = excel.resolveNamedAddress(address);

			try {
				// a scalar bound to a range reads only its first cell
				int index = address.getAddress().indexOf(':');
				// Example: a Double port bound to "Sheet1!A1:B3" is read from "Sheet1!A1", and the
				// original range is written as a warning to the error log. Vector and matrix ports
				// keep their full range.
				if (index != -1
						&& (valueType == Double.class || valueType == String.class)) {
					String oldAddress = address.getAddress();
					String cell = address.getAddress().substring(0, index);
					address = new SpreadsheetAddress(2, cell);
					logErrWriter.println(String.format(SELECTED_RANGE_NOT_FIT,
							oldAddress));
				}
				if (valueType == Double.class) {
					Double value = excel.getDoubleValue(address);

					// A NaN result fails the port instead of being stored. Vectors and matrices
					// are checked element by element, so a port is filled only when every value is
					// a number.
					if (Double.isNaN(value)) {
						throw new Exception(VALUE_IS_NAN);
					}

					getJobBean().getOutputPorts().put(excelPort, value);
				} else if (valueType == String.class) {
					getJobBean().getOutputPorts().put(excelPort,
							excel.getStringValue(address));
				} else if (valueType == double[].class) {
					double[] values = excel.getDoubleVector(address);
					for (double value : values) {
						if (Double.isNaN(value)) {
							throw new Exception(VALUE_IS_NAN);
						}
					}
					getJobBean().getOutputPorts().put(excelPort, values);
				} else if (valueType == double[][].class) {
					double[][] values = excel.getDoubleMatrix(address);
					for (double[] vector : values) {
						for (double value : vector) {
							if (Double.isNaN(value)) {
								throw new Exception(VALUE_IS_NAN);
							}
						}
					}
					getJobBean().getOutputPorts().put(excelPort, values);
				} else {
					throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE,
							valueType, address.getAddress()));
				}
			} catch (Exception e) {
				// Every failure in this block, including NaN and an unsupported type, is wrapped
				// with the address and the cause is kept. For a truncated range, the message shows
				// the first-cell address.
				throw new Exception(String.format(OUTPUT_VALUES,
						address.getAddress()), e);
			}
		}
	}

	/**
	 * The exit value is 0 when no exit address is set. Otherwise the cell is rounded to the
	 * nearest integer, so 2.5 gives 3 and -2.5 gives -2, and the result is logged to the output
	 * log.
	 */
	private int getExitValue() throws Exception {
		SpreadsheetAddress exitAddress = getJobBean().getExitAddress();

		int exitValue = 0;

		if (exitAddress != null) {
			try {
				exitValue = (int) Math.round(excel.getDoubleValue(exitAddress));
				logOutWriter.println(String.format(MESSAGE_EXIT_VALUE,
						String.valueOf(exitValue)));
			} catch (Exception e) {
				// A failure to read the cell is wrapped with the exit address, and the cause is
				// kept.
				throw new Exception(String.format(EXCEL_JOB_GET_EXIT,
						exitAddress.toString()), e);
			}
		}
		return exitValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final String performTest(int step) throws Exception {
		// Valid steps are 0 to 11. Steps 5 to 9 work on the workbook opened by step 4, and any
		// other step number throws IllegalArgumentException.
		switch (step) {
		case 0:
			return checkVersion();
		case 1:
			return checkAddIns();
		case 2:
			return checkRegisteredFunctions();
		case 3:
			return checkChangeToTempDir();
		case 4:
			return openTestWorkbook();
		case 5:
			return checkNamedRanges();
		case 6:
			return checkScalarType();
		case 7:
			return checkStringType();
		case 8:
			return checkVectorType();
		case 9:
			return checkMatrixType();
		case 10:
			return closeTestWorkbook();
		case 11:
			return checkChangeToOriginalDir();
		default:
			throw new IllegalArgumentException(
					"No such test");
		}
	}

	private String checkVersion() throws Exception {
		// createTempDir runs in step 0, before steps 3 and 4 call getTempDir.
		createTempDir();
		return excel.getVersion() + "  (PID: "
				+ excel.getPid() + ")";
	}

	private String checkChangeToTempDir() throws Exception {
		// Saves Excel's current directory for step 11, then changes to the temp directory. The new
		// directory is read back from Excel, so the report shows what Excel actually reports after
		// the change.
		originalDir = excel.getCurrentDir();
		excel.changeDir(getTempDir());
		File newCurrentDir = excel.getCurrentDir();
		return TEST_CURRENT_DIR + "\n" + "    "
				+ originalDir.getCanonicalPath() + "\n"
				+ TEST_CHANGE_CURRENT_DIR_TO + "\n" + "    "
				+ newCurrentDir.getCanonicalPath();
	}

	/**
	 * Restores the directory saved by step 3 and reports the directories before and after the
	 * change.
	 */
	private String checkChangeToOriginalDir() throws Exception {
		File currentDir = excel.getCurrentDir();
		excel.changeDir(originalDir);
		File newCurrentDir = excel.getCurrentDir();
		return TEST_CURRENT_DIR + "\n" + "    "
				+ currentDir.getCanonicalPath() + "\n"
				+ TEST_CHANGE_CURRENT_DIR_TO + "\n" + "    "
				+ newCurrentDir.getCanonicalPath();
	}

	/**
	 * Prints each registered function's fields separated by commas, one function per line. A null
	 * result gives an empty report.
	 */
	private String checkRegisteredFunctions() throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);
		final String[][] functions = excel.getRegisteredFunctions();
		if (functions != null) {
			for (int i = 0; i < functions.length; i++) {
				final String[] function = functions[i];
				for (int j = 0; j < function.length; j++) {
					buffer.print(function[j]);
					if (j < function.length - 1) {
						buffer.print(", ");
					}
				}
				buffer.println();
			}
		}
		return sw.toString();
	}

	private String checkAddIns() throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);
		// One add-in name per line.
		for (final String name : excel.getAddInsNames()) {
			buffer.println(name);
		}
		return sw.toString();
	}

	/**
	 * Copies the classpath resource to a temporary file in the temp directory and opens it without
	 * auto-run. deleteOnExit removes the file at JVM exit if step 10 never deletes it.
	 */
	private String openTestWorkbook() throws Exception {
		testWorkbook = File.createTempFile(TEST_WORKBOOK_PREFIX,
				WORKBOOK_SUFFIX, getTempDir());
		testWorkbook.deleteOnExit();
		IOUtils.fileFromInputStream(
				getClass().getClassLoader().getResourceAsStream(TEST_WORKBOOK),
				testWorkbook);
		excel.openWorkbook(testWorkbook, false);
		return testWorkbook.getCanonicalPath();
	}

	/**
	 * Closes the workbook, then deletes the temporary copy and returns its path. It returns an
	 * empty string when step 4 never created the file.
	 */
	private String closeTestWorkbook() throws Exception {
		excel.closeWorkbook();
		if (testWorkbook != null) {
			testWorkbook.delete();
			return testWorkbook.getCanonicalPath();
		}
		return "";
	}

	private String checkNamedRanges() throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);
		// Each line has the form "name [sheet!range]", taken from the range's spreadsheet address,
		// sheet and address.
		for (final ExcelNamedRange range : excel.getNamedRanges()) {
			buffer.println(range.getSpreadsheetAddress().getAddress() + " ["
					+ range.getSheet() + "!" + range.getAddress() + "]");
		}
		return sw.toString();
	}

	/**
	 * Writes a value to Sheet1!A1 and reads Sheet2!A1, then does the same through the names
	 * scalarX and scalarY. Each written and read value is added to the report so the two can be
	 * compared.
	 */
	private String checkScalarType() throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);
		// double
		Double inValue = 1.012345678901234e-12;
		buffer.println(PUT_DATA + " Sheet1!A1 = " + inValue);
		excel.setDoubleValue(new SpreadsheetAddress(2, "Sheet1!A1"), inValue);
		double outValue = excel.getDoubleValue(new SpreadsheetAddress(2,
				"Sheet2!A1"));
		buffer.println(GET_DATA + " Sheet2!A1 = " + outValue);
		// named range
		inValue = 9.87654321e-12;
		buffer.println(PUT_DATA + " scalarX = " + inValue);
		excel.setDoubleValue(new SpreadsheetAddress(2, "scalarX"), inValue);
		outValue = excel.getDoubleValue(new SpreadsheetAddress(2, "scalarY"));
		buffer.println(GET_DATA + " scalarY = " + outValue);
		return sw.toString();
	}

	/**
	 * Same pattern as the scalar check, with strings: it writes Sheet1!A2 and stringX, and reads
	 * Sheet2!A2 and stringY.
	 */
	private String checkStringType() throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);
		// String
		String inValue = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 0123456789";
		buffer.println(PUT_DATA + " Sheet1!A2 = " + inValue);
		excel.setStringValue(new SpreadsheetAddress(2, "Sheet1!A2"), inValue);
		String outValue = excel.getStringValue(new SpreadsheetAddress(2,
				"Sheet2!A2"));
		buffer.println(GET_DATA + " Sheet2!A2 = " + outValue);
		// named range
		inValue = "zvutsrqponmlihgfedcba - ZVUTSRQPONMLIHGFEDCBA - 9876543210";
		buffer.println(PUT_DATA + " stringX = " + inValue);
		excel.setStringValue(new SpreadsheetAddress(2, "stringX"), inValue);
		outValue = excel.getStringValue(new SpreadsheetAddress(2, "stringY"));
		buffer.println(GET_DATA + " stringY = " + outValue);
		return sw.toString();
	}

	/**
	 * Writes a five-element vector to the row range A3:E3 and to vectorX, then reads Sheet2!A3:E3
	 * and vectorY. Arrays.toString prints each array as "[1.1, 2.2, ...]".
	 */
	private String checkVectorType() throws Exception {
		final StringWriter sw = new StringWriter();
		final PrintWriter buffer = new PrintWriter(sw);
		// vector
		double[] inValue = { 1.1, 2.2, 3.3, 4.4, 5.5 };
		buffer.println(PUT_DATA + " Sheet1!A3:E3 = "
				+ Arrays.toString(inValue));
		excel.setDoubleVector(new SpreadsheetAddress(2, "Sheet1!A3:E3"),
				inValue);
		double[] outValue = excel.getDoubleVector(new SpreadsheetAddress(2,
				"Sheet2!A3:E3"));
		buffer.println(GET_DATA + " Sheet2!A3:E3 = "
				+ Arrays.toString(outValue));
		// named range
		double[] inValue1 = { 5.5, 4.4, 3.3, 2.2, 1.1 };
		buffer.println(PUT_DATA + " vectorX = "
				+ Arrays.toString(inValue1));
		excel.setDoubleVector(new SpreadsheetAddress(2, "vectorX"), inValue1);
		double[] outValue1 = excel.getDoubleVector(new SpreadsheetAddress(2,
				"vectorY"));
		buffer.println(GET_DATA + " vectorY = "
				+ Arrays.toString(outValue1));
		return sw.toString();
	}

	/**
	 * Runs the matrix check twice into the same StringWriter: once with explicit ranges and once
	 * through named ranges. The range A4:E6 spans 3 rows by 5 columns, which matches the
	 * double[3][5] written.
	 */
	private String checkMatrixType() throws Exception {
		final StringWriter sw = new StringWriter();
		checkMatrixType(sw, "Sheet1!A4:E6", "Sheet2!A4:E6");
		checkMatrixType(sw, "matrixX", "matrixY");
		return sw.toString();
	}

	private void checkMatrixType(StringWriter sw, String inCell,
			String outCell) throws Exception {
		final PrintWriter buffer = new PrintWriter(sw);
		// matrix
		double[][] inValue = new double[3][5];
		buffer.println(PUT_DATA + " " + inCell + " = ");
		for (int r = 0; r < inValue.length; r++) {
			String str = "";
			for (int c = 0; c < inValue[r].length; c++) {
				inValue[r][c] = Math.random() * 10.0D;
				str += String.format(Locale.US, "%4.3f ", inValue[r][c]);
			}
			buffer.println(str);
		}
		excel.setDoubleMatrix(new SpreadsheetAddress(2, inCell), inValue);

		// The read-back matrix is printed row by row in the same format, whatever its shape.
		double[][] outValue = excel.getDoubleMatrix(new SpreadsheetAddress(2,
				outCell));
		buffer.println(GET_DATA + " " + outCell + " = ");
		for (final double[] row : outValue) {
			String str = "";
			for (double element : row) {
				str += String.format(Locale.US, "%4.3f ", element);
			}
			buffer.println(str);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int introspect() throws Exception {
		// openWorkbook also applies the bean's calculation mode, and workbookFile stays set for
		// the name attributes below. The workbook is closed before the XML is built, because only
		// the collected list is needed.
		openWorkbook();
		final List<ExcelNamedRange> list = excel.getNamedRanges();
		closeWorkbook();
		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
		final Document document = documentBuilder.newDocument();

		// Shape: an INTROSPECTION root holds INPUT_INTRO and OUTPUT_INTRO, each with one WORKBOOK
		// child. Sheet groups are added under them as parameters arrive.
		final Element mainElement = document.createElement("INTROSPECTION");
		mainElement.setAttribute("name", workbookFile.getName());
		mainElement.setAttribute("signature", getJobBean()
				.getIntrospectionSignature());
		document.appendChild(mainElement);

		final Element inputElement = document.createElement("INPUT_INTRO");
		inputElement.setAttribute("name", workbookFile.getName());
		inputElement.setAttribute("icon", "project");
		mainElement.appendChild(inputElement);

		final Element inputWorkbookElement = document
				.createElement(WORKBOOK_TAG);
		inputWorkbookElement.setAttribute("name", "Workbook");
		inputWorkbookElement.setAttribute("icon", "workbook");
		inputElement.appendChild(inputWorkbookElement);

		final Element outputElement = document.createElement("OUTPUT_INTRO");
		outputElement.setAttribute("name", workbookFile.getName());
		outputElement.setAttribute("icon", "project");
		mainElement.appendChild(outputElement);

		final Element outputWorkbookElement = document
				.createElement(WORKBOOK_TAG);
		outputWorkbookElement.setAttribute("name", "Workbook");
		outputWorkbookElement.setAttribute("icon", "workbook");
		outputElement.appendChild(outputWorkbookElement);

		// Each named range is added to both sides, so any name can be bound as an input or an
		// output.
		for (final ExcelNamedRange parameter : list) {
			appendParameter(inputElement, parameter);
			appendParameter(outputElement, parameter);
		}

		final File resultFile = resolve(getJobBean().getIntrospectionFile());
		// The file is written from the root element, and the method returns 0 whenever it finishes
		// without an exception.
		XMLUtils.write(mainElement, resultFile);
		return 0;
	}

	private Element getSheetElement(final Element parentElement,
			final String sheet) {
		// workbook-level names go under the workbook element
		if (sheet.isEmpty()) {
			return XMLUtils.getChildElementByTagName(parentElement,
					WORKBOOK_TAG);
		}
		// A SHEET element is created only once per sheet name, so two ranges on "Data" share a
		// single SHEET element with name="Data".
		Element sheetElement = XMLUtils.getChildElementByAttributeValue(
				parentElement, SHEET_TAG, "name", sheet);
		if (sheetElement == null) {

			sheetElement = parentElement.getOwnerDocument().createElement(
					SHEET_TAG);
			sheetElement.setAttribute("name", sheet);
			sheetElement.setAttribute("icon", "sheet");
			parentElement.appendChild(sheetElement);
		}
		return sheetElement;
	}

	private void appendParameter(final Element parentElement,
			final ExcelNamedRange parameter) {

		// The group comes from the spreadsheet address's worksheet, while the "sheet" and "range"
		// attributes come from the range's own sheet and address.
		Element sheetElement = getSheetElement(parentElement,
				parameter.getSpreadsheetAddress().getWorksheet());

		final Element element = sheetElement.getOwnerDocument().createElement(
				"PARAMETER");
		final String sheet = parameter.getSheet();
		final String range = parameter.getAddress();
		element.setAttribute("label", parameter.getSpreadsheetAddress()
				.getCell());
		element.setAttribute("name", parameter.getSpreadsheetAddress()
				.getAddress());
		element.setAttribute("sheet", sheet);
		element.setAttribute("range", range);
		String iconType;
		// The icon prefix depends on which side the parent belongs to: "input." for INPUT_INTRO
		// and "output." for everything else.
		if ("INPUT_INTRO".equals(parentElement.getTagName())) {
			iconType = "input.";
		} else {
			iconType = "output.";
		}
		// A single cell is offered as "scalar;string", so it can feed either a Double port or a
		// String port. Row and column vectors both map to "vector".
		if (parameter.getType() == Excel.RangeType.CELL) {
			element.setAttribute("datatype", "scalar;string");
			element.setAttribute("icon", iconType + "scalar");
		} else if (parameter.getType() == Excel.RangeType.ROW_VECTOR) {
			element.setAttribute("datatype", "vector");
			element.setAttribute("icon", iconType + "vector");
		} else if (parameter.getType() == Excel.RangeType.COLUMN_VECTOR) {
			element.setAttribute("datatype", "vector");
			element.setAttribute("icon", iconType + "vector");
		} else if (parameter.getType() == Excel.RangeType.MATRIX) {
			element.setAttribute("datatype", "matrix");
			element.setAttribute("icon", iconType + "matrix");
		} else {
			// Any other range type is left out. A SHEET element that getSheetElement created for
			// it stays in the tree even if it has no parameters.
			return;
		}
		sheetElement.appendChild(element);
	}
}
