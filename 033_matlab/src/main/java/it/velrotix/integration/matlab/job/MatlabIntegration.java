/*
 * Runs one job inside a MATLAB session and offers a stepwise self-test of that session. init picks
 * a Windows or Unix Matlab backend and hides its window. start then reads paths and log streams
 * from the job bean, adds the script's folder to the MATLAB path and enters the job directory. It
 * runs the optional init command, pushes typed input ports as workspace variables, runs the script
 * with its output sent to the stdout log, reads typed output ports back and returns the exit
 * value. cleanUp runs afterwards, on success or failure, to undo the path and directory changes
 * and close the logs.
 */
package it.velrotix.integration.matlab.job;

import it.velrotix.integration.matlab.job.unix.MatlabUnix;
import it.velrotix.integration.matlab.job.win.MatlabWin;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.jobagent.integration.StaIntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MatlabIntegration extends StaIntegrationJob<MatlabJobBean> {

	/**
	 * Messages are looked up once, when the class loads, from the node manager's string table;
	 * they prefix the exceptions and test reports built below.
	 */
	private static final String GET_EXIT = MatlabNodeManager.getString("matlab.error.no.get.exit"); //$NON-NLS-1$
	private static final String NO_INPUT_VALUE = MatlabNodeManager.getString("matlab.error.missing.input.value"); //$NON-NLS-1$
	private static final String NO_OUTPUT_VALUE = MatlabNodeManager.getString("matlab.error.missing.output.value"); //$NON-NLS-1$
	private static final String INPUT_VAR = MatlabNodeManager.getString("matlab.error.no.set.input.variable"); //$NON-NLS-1$
	private static final String UNSUPPORTED_INPUT_VALUE_TYPE = MatlabNodeManager.getString("matlab.error.unsupported.input.value"); //$NON-NLS-1$
	private static final String UNSUPPORTED_OUTPUT_VALUE_TYPE = MatlabNodeManager.getString("matlab.error.unsupported.output.value"); //$NON-NLS-1$
	private static final String NO_MATLAB_PROCESS = MatlabNodeManager.getString("matlab.error.no.process"); //$NON-NLS-1$
	private static final String MISSING_MATLAB_EXECUTABLE = MatlabNodeManager.getString("matlab.error.no.executable"); //$NON-NLS-1$
	private static final String FILE_NOT_FOUND = MatlabNodeManager.getString("matlab.error.file.not.found"); //$NON-NLS-1$

	private static final String CANNOT_GET_MATLAB_PID_FROM_FEATURE = MatlabNodeManager
			.getString("matlab.error.cannot.get.pid.feature"); //$NON-NLS-1$
	private static final String CANNOT_GET_MATLAB_PID_FROM_CSCRIPT = MatlabNodeManager
			.getString("matlab.error.cannot.get.pid.cscript"); //$NON-NLS-1$
	private static final String CANNOT_GET_MATLAB_PID_FROM_KERNEL32 = MatlabNodeManager
			.getString("matlab.error.cannot.get.pid.kernel32"); //$NON-NLS-1$

	private static final String MATLAB_PID_FROM_FEATURE = MatlabNodeManager
			.getString("matlab.get.pid.feature"); //$NON-NLS-1$
	private static final String MATLAB_PID_FROM_CSCRIPT = MatlabNodeManager
			.getString("matlab.get.pid.cscript"); //$NON-NLS-1$
	private static final String MATLAB_PID_FROM_KERNEL32 = MatlabNodeManager
			.getString("matlab.get.pid.kernel32"); //$NON-NLS-1$

	private static final String MATLAB_PROCESS_IS_AVAILABLE = MatlabNodeManager
			.getString("matlab.label.process.is.available"); //$NON-NLS-1$
	private static final String MATLAB_PROCESS_IS_AVAILABLE_BUT_CANNOT_BE_KILLED = MatlabNodeManager
			.getString("matlab.label.process.cannot.killed"); //$NON-NLS-1$

	private static final String MATLAB_PUT_DATA = MatlabNodeManager
			.getString("matlab.label.put.data"); //$NON-NLS-1$
	private static final String MATLAB_GET_DATA = MatlabNodeManager
			.getString("matlab.label.get.data"); //$NON-NLS-1$

	/**
	 * Set in setupLogs from the job bean; when true, each variable transfer is echoed into MATLAB
	 * with disp and the variable is also displayed by name.
	 */
	private boolean isDebug;
	/**
	 * Both files are resolved from the bean in setupLogs, so every later step of start depends on
	 * setupLogs having run first.
	 */
	private File scriptFile;
	private File jobDir;
	/**
	 * Autoflushing streams on the stdout and stderr files of the job log directory, opened in
	 * setupLogs and closed in cleanUp.
	 */
	private PrintStream logOutWriter;
	private PrintStream logErrWriter;

	private Matlab matlab;

	/**
	 * Probes the session by running a harmless version command; any exception, or no backend yet,
	 * counts as not alive.
	 */
	public boolean isAlive() {
		if (getMatlab() != null) {
			try {
				getMatlab().execute("version"); //$NON-NLS-1$
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public void dispose() {
		getMatlab().dispose();
	}

	public void kill() {
		if (getMatlab() != null) {
			getMatlab().kill();
		}
	}

	/**
	 * Must run before start or performTest, since every other method goes through getMatlab. On
	 * Windows the backend is built from the configured version number and the temp dir, elsewhere
	 * from the configured executable file.
	 */
	public void init() throws Exception {
		createTempDir();
		if (ShellEnvironment.isWindowsSystem()) {
			int version = MatlabNodeManager.getNodePreferences().getMatlabVersion();
			setMatlab(new MatlabWin(version, getTempDir()));
		} else {
			File executable = MatlabNodeManager.getNodePreferences().getMatlabExecutableFile();
			setMatlab(new MatlabUnix(executable));
		}
		getMatlab().setVisible(false);
	}

	/**
	 * The order matters: setupLogs fills the fields the other steps read, the path and working
	 * directory must be set before the script runs, and inputs must exist before evaluation. Any
	 * exception is logged as a warning and rethrown unchanged, and cleanUp runs in either case.
	 */
	public int start() throws Exception {

		try {

			setupLogs();
			setPath();
			changeWorkingDir();
			invokeInitCommand();
			setInputVariables();
			evaluateScript();
			getOutputVariables();
			return getExitValue();

		} catch (Exception ex) {
			Logger.getLogger(MatlabIntegration.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			throw ex;
		} finally {
			cleanUp();
		}
	}

	protected Matlab getMatlab() {
		return matlab;
	}

	protected PrintStream getLogErrWriter() {
		return logErrWriter;
	}

	protected void setPath() throws Exception {

		// Single quotes in the folder name are doubled to stay inside the MATLAB literal; adding
		// the folder is what lets evaluateScript call the script by its bare name.
		getMatlab().execute("addpath('" + scriptFile.getParent().replace("'", "''") + "')"); //$NON-NLS-1$ //$NON-NLS-2$
		// Re-assigning the path to itself follows each path change, here and in cleanUp.
		getMatlab().execute("path(path)"); //$NON-NLS-1$
	}

	protected void invokeInitCommand() throws Exception {
		String initCommand = getJobBean().getInitCommand();
		// Null or whitespace-only commands are skipped, so an unset init command costs no MATLAB
		// call.
		if(initCommand!=null && initCommand.trim().length() > 0) {
			getMatlab().execute(initCommand);
		}
	}

	protected void changeWorkingDir() throws Exception {
		// The canonical job directory becomes MATLAB's working directory, so relative file access
		// in the script resolves there.
		getMatlab().execute("cd('" + jobDir.getCanonicalPath().replace("'", "''") + "')");
	}

	/**
	 * Each input port key is cast to NamePort; its name becomes the MATLAB variable name and its
	 * data class picks the setter. Only Double, double[][], double[] and String are accepted; any
	 * other class stops the job before the script runs. The optional id, user and project
	 * variables are set after the ports, so they overwrite a port variable of the same name.
	 */
	private void setInputVariables() throws Exception {
		for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			NamePort namePort = (NamePort) dataPort;

			String variableName = namePort.getName();
			Class<?> valueType = namePort.getDataClass();

			if (valueType == Double.class) {
				Double value = (Double) getJobBean().getInputPorts().get(dataPort);
				addDoubleValue(variableName, value);
			} else if (valueType == double[][].class) {
				double[][] value = (double[][]) getJobBean().getInputPorts().get(dataPort);
				addMatrixValue(variableName, value);
			} else if (valueType == double[].class) {
				double[] value = (double[]) getJobBean().getInputPorts().get(dataPort);
				addVectorValue(variableName, value);
			} else if (valueType == String.class) {
				String value = (String) getJobBean().getInputPorts().get(dataPort);
				addStringValue(variableName, value);
			} else {
				throw new Exception(UNSUPPORTED_INPUT_VALUE_TYPE + ": " + variableName + ", " + valueType);
			}
		}

		if (getJobBean().getIdVar() != null) {
			// The design id is handed over through setScalar as an integer.
			addIntegerValue(getJobBean().getIdVar(), Integer.valueOf(getJobBean().getDesignId()));
		}

		if (getJobBean().getUserVar() != null) {
			addStringValue(getJobBean().getUserVar(), getJobBean().getUserName());
		}

		if (getJobBean().getPrjVar() != null) {
			addStringValue(getJobBean().getPrjVar(), getJobBean().getProjectName());
		}
	}

	/**
	 * Runs after the script and stores each port's workspace value back into the same output map
	 * under its port. Any failure, including an unsupported type, is rewrapped as a missing-output
	 * exception that names the variable and its type.
	 */
	private void getOutputVariables() throws Exception {
		for (DataPort port : getJobBean().getOutputPorts().keySet()) {
			NamePort namePort = (NamePort) port;
			String variableName = namePort.getName();
			Class<?> valueType = namePort.getDataClass();

			try {
				if (valueType == Double.class) {
					getJobBean().getOutputPorts().put(namePort, getMatlab().getScalar(variableName));
				} else if (valueType == String.class) {
					getJobBean().getOutputPorts().put(namePort, getMatlab().getString(variableName));
				} else if (valueType == double[].class) {
					getJobBean().getOutputPorts().put(namePort, getMatlab().getVector(variableName));
				} else if (valueType == double[][].class) {
					getJobBean().getOutputPorts().put(namePort, getMatlab().getArray(variableName));
				} else {
					throw new Exception(UNSUPPORTED_OUTPUT_VALUE_TYPE + ": " + variableName + " " + valueType);
				}

				if (isDebug) {
					disp("Extract Variable from Workspace: " + variableName + " = " + getJobBean().getOutputPorts().get(namePort));
					getMatlab().execute(variableName);
				}
			} catch (Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + variableName + ", " + valueType, ex);
			}
		}
	}

	/**
	 * NaN is treated like null, i.e. as a missing input, so a port holding Double.NaN fails the
	 * job before anything is sent to MATLAB.
	 */
	protected void addDoubleValue(String name, Double value) throws Exception {
		if ((value == null) || (value.isNaN())) {
			throw new Exception(NO_INPUT_VALUE + ": " + name);
		}
		try {
			getMatlab().setScalar(name, value);

			if (isDebug) {
				disp("Set Double Variable in Workspace: " + name + " = " + value);
				getMatlab().execute(name);
			}
		} catch (Exception ex) {
			throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Used for the design id; the value reaches setScalar as a plain int.
	 */
	protected void addIntegerValue(String name, Integer value) throws Exception {
		if (value == null) {
			throw new Exception(NO_INPUT_VALUE + ": " + name);
		}
		try {
			getMatlab().setScalar(name, value.intValue());

			if (isDebug) {
				disp("Set integer Variable in Workspace: " + name + " = " + value);
				getMatlab().execute(name);
			}
		} catch (Exception ex) {
			throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Only null is rejected; an empty string is passed through as an empty MATLAB string.
	 */
	protected void addStringValue(String name, String value) throws Exception {
		if (value == null) {
			throw new Exception(NO_INPUT_VALUE + ": " + name);
		}
		try {
			getMatlab().setString(name, value);

			if (isDebug) {
				disp("Set String Variable in Workspace: " + name + " = " + value);
				getMatlab().execute(name);
			}
		} catch (Exception ex) {
			throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Same pattern as the scalar setter; the debug echo prints the vector with Arrays.toString.
	 */
	protected void addVectorValue(String name, double[] value) throws Exception {
		if (value == null) {
			throw new Exception(NO_INPUT_VALUE + ": " + name);
		}
		try {
			getMatlab().setVector(name, value);

			if (isDebug) {
				disp("Set Vector Variable in Workspace: " + name + " = " + Arrays.toString(value));
				getMatlab().execute(name);
			}
		} catch (Exception ex) {
			throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Nested arrays are printed with Arrays.deepToString in debug mode so every row appears.
	 */
	private void addMatrixValue(String name, double[][] value) throws Exception {
		if (value == null) {
			throw new Exception(NO_INPUT_VALUE + ": " + name);
		}
		try {
			getMatlab().setArray(name, value);

			if (isDebug) {
				disp("Set Matrix Variable in Workspace: " + name + " = " + Arrays.deepToString(value));
				getMatlab().execute(name);
			}
		} catch (Exception ex) {
			throw new Exception(INPUT_VAR + " " + name + ", " + value.getClass()
					.getSimpleName(), ex);
		}
	}

	/**
	 * Without an exit variable the job reports 0. Otherwise the MATLAB scalar is rounded half up
	 * and narrowed to int, e.g. 2.6 gives 3 and -0.5 gives 0; a read failure is rewrapped with the
	 * variable name.
	 */
	protected int getExitValue() throws Exception {
		String exitVar = getJobBean().getExitVar();
		if (exitVar != null) {
			try {
				int exitValue = (int) Math.round(getMatlab().getScalar(exitVar));
				if (isDebug) {
					getMatlab().execute(exitVar);
					disp("Get Exit Value from Workspace: " + exitVar + "=" + exitValue);
				}
				return exitValue;
			} catch (Exception e) {
				throw new Exception(GET_EXIT + " " + exitVar, e);
			}
		}
		return 0;
	}

	private void disp(String message) throws Exception {
		// single quotes are doubled so the message stays inside the MATLAB string literal
		getMatlab().execute("disp('" + message.replace("'", "''") + "');");
	}

	protected void evaluateScript() throws Exception {
		// For run_model.m, of length 11, substring(0, 9) yields run_model; the script's output
		// goes to the stdout log stream.
		String scriptName = scriptFile.getName();
		// script is invoked by name, without the ".m" extension
		getMatlab().execute(scriptName.substring(0, scriptName.length() - 2), logOutWriter);
	}

	/**
	 * Opening the FileOutputStreams truncates any earlier logs of the same names. The closing
	 * version call is the first command of the job and runs with the debug flag already applied.
	 */
	protected void setupLogs() throws Exception {
		File jobLogDir = resolve(getJobBean().getJobLogDir());
		jobDir = resolve(getJobBean().getJobDir());
		scriptFile = resolve(getJobBean().getMFile());

		File logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
		logOutWriter = new PrintStream(new FileOutputStream(logOut), true);

		File logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

		isDebug = getJobBean().isDebugMode();

		getMatlab().setDebug(isDebug);
		getMatlab().execute("version"); //$NON-NLS-1$
	}

	/**
	 * Reverses setPath and changeWorkingDir, moving MATLAB back to the temp directory, and clears
	 * the workspace unless the bean asks to keep it for later jobs. MATLAB errors here go to the
	 * stderr log instead of being thrown, so they do not replace the result or exception of start;
	 * both log streams are closed afterwards.
	 */
	protected void cleanUp() {
		try {
			getMatlab().execute("rmpath('" + scriptFile.getParent().replace("'", "''") + "')"); //$NON-NLS-1$ //$NON-NLS-2$
			getMatlab().execute("path(path)"); //$NON-NLS-1$
			getMatlab().execute("cd('" + getTempDir().getAbsolutePath().replace("'", "''") + "')");

			if (!getJobBean().isSharedWorkspace()) {
				getMatlab().execute("clear"); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			ex.printStackTrace(logErrWriter);
		}
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	/**
	 * Step numbers 0 to 5 match, in order, the six labels of MatlabIntegrationHelper.getTestSet;
	 * any other step throws IllegalArgumentException.
	 */
	public String performTest(int step) throws Exception {
		switch (step) {
		case 0:
			return matlabExists();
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
	 * On Unix the configured executable must be set and exist before the liveness probe. On
	 * Windows the report also tries three ways to read the process id, each only when the previous
	 * one threw, logging each failure with its stack trace; if all three fail, pid stays -1 and
	 * the report says the process cannot be killed.
	 */
	private String matlabExists() throws Exception {

		StringWriter sw = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(sw);

		if (ShellEnvironment.isUnixSystem()) {

			if (MatlabNodeManager.getNodePreferences().getMatlabExecutableFile() == null) {
				throw new Exception(MISSING_MATLAB_EXECUTABLE);
			}
			if (!MatlabNodeManager.getNodePreferences().getMatlabExecutableFile().exists()) {
				throw new Exception(FILE_NOT_FOUND + ": " + MatlabNodeManager.getNodePreferences().getMatlabExecutableFile().getAbsolutePath());
			}
		}
		if (!isAlive()) {
			throw new Exception(NO_MATLAB_PROCESS);
		}

		if (ShellEnvironment.isWindowsSystem()) {

			int pid = -1;

			try {
				// The cast holds because init creates a MatlabWin on Windows.
				pid = ((MatlabWin) getMatlab()).getPidFromFeature();
				printWriter.println();
				printWriter.println(MATLAB_PID_FROM_FEATURE + ' ' + pid);
			} catch (Exception e) {
				printWriter.println(CANNOT_GET_MATLAB_PID_FROM_FEATURE);
				e.printStackTrace(printWriter);
				try {
					pid = ((MatlabWin) getMatlab()).getPidFromScript();
					printWriter.println();
					printWriter.println(MATLAB_PID_FROM_CSCRIPT + ' ' + pid);
				} catch (Exception ee) {
					printWriter.println();
					printWriter.println(" -------------------------------- ");
					printWriter.println(CANNOT_GET_MATLAB_PID_FROM_CSCRIPT);
					ee.printStackTrace(printWriter);
					try {

						pid = ((MatlabWin) getMatlab()).getPidFromLibrary();
						printWriter.println();
						printWriter.println(MATLAB_PID_FROM_KERNEL32 + ' ' + pid);
					} catch (Exception eee) {
						printWriter.println();
						printWriter.println(" -------------------------------- ");
						printWriter.println(CANNOT_GET_MATLAB_PID_FROM_KERNEL32);
						eee.printStackTrace(printWriter);
					}
				}
			}

			if (pid == -1) {
				printWriter.println();
				printWriter.println(" -------------------------------- ");
				printWriter.println(MATLAB_PROCESS_IS_AVAILABLE_BUT_CANNOT_BE_KILLED);
			} else {
				printWriter.println();
				printWriter.println(MATLAB_PROCESS_IS_AVAILABLE);
			}
		}
		else {
			printWriter.println(MATLAB_PROCESS_IS_AVAILABLE);
		}

		return sw.toString();
	}

	/**
	 * Returns MATLAB's own version listing as the test report.
	 */
	private String checkVersion() throws Exception {
		return getMatlab().execute("ver");
	}

	private String checkScalarType() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);

		// Each type check writes a value into variable value, copies it to value1 inside MATLAB
		// and reads value1 back, so the report shows the put and get values of one round trip
		// through the workspace.
		double d = 1.012345678901234e-12;
		buffer.println(MATLAB_PUT_DATA + " = " + d);
		getMatlab().setScalar("value", d);
		getMatlab().execute("value1 = value");
		buffer.println(MATLAB_GET_DATA + " = " + getMatlab().getScalar("value1"));
		return sw.toString();
	}

	private String checkStringType() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);

		String s = "abcdefghilmnopqrstuvz - ABCDEFGHILMNOPQRSTUVZ - 123456789";
		buffer.println(MATLAB_PUT_DATA + " = " + s);
		getMatlab().setString("value", s);
		getMatlab().execute("value1 = value;");
		buffer.println(MATLAB_GET_DATA + " = " + getMatlab().getString("value1"));
		return sw.toString();
	}

	private String checkVectorType() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);

		double[] array = new double[] {1.1, 2.2, 3.3, 4.4, 5.5};
		buffer.println(MATLAB_PUT_DATA + " = " + Arrays.toString(array));
		getMatlab().setVector("value", array);
		getMatlab().execute("value1 = value;");
		buffer.println(MATLAB_GET_DATA + " = " + Arrays.toString(getMatlab().getVector("value1")));
		return sw.toString();
	}

	private String checkMatrixType() throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);

		// A 3 by 5 matrix; each row is printed before and after the round trip with two spaces
		// after every value.
		double[][] matrix = new double[][] { { 1.001, 2.002, 3.003, 4.004, 5.005 },
			{ 10.01, 20.02, 30.03, 40, 50.05},
			{100.1, 200.2, 300.3, 400.4, 500.5} };
		buffer.println(MATLAB_PUT_DATA + " = ");
		for (double[] array : matrix) {
			String str = "";
			for (double value : array) {
				str += (value + "  ");
			}
			buffer.println(str);
		}
		getMatlab().setArray("value", matrix);
		getMatlab().execute("value1 = value;");
		matrix = getMatlab().getArray("value1");
		buffer.println(MATLAB_GET_DATA + " = ");
		for (double[] array : matrix) {
			String str = "";
			for (double value : array) {
				str += (value + "  ");
			}
			buffer.println(str);
		}
		return sw.toString();
	}

	public void setMatlab(Matlab matlab) {
		this.matlab = matlab;
	}
}
