/*
 * Runs an ANSA batch job for the workflow engine and describes the job's design variables.
 * introspect parses the design-variable (DV) file and writes an INTROSPECTION XML that lists each
 * variable as a parameter with its value and range. init copies a platform driver script into the
 * temp dir. start then resolves the process and log dirs, picks a driver, writes a DV file holding
 * the input port values, fills environment variables for the driver, and launches it, polling
 * until it ends. When the job bean enables license checking, the stdout log is scanned after each
 * run, and a LicenseException leads to a delayed retry. kill sets a volatile flag that start's
 * retry loop reads, and dispose releases the child process and the log writers.
 */
package it.velrotix.integration.ansa.remote;

import it.velrotix.integration.ansa.ANSAUtils;
import it.velrotix.integration.ansa.job.ANSAJobBean;
import it.velrotix.integration.ansa.parser.ANSADesignVariable;
import it.velrotix.integration.ansa.parser.ANSAParser;
import it.velrotix.integration.ansa.props.ANSAPort;
import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ANSAIntegration extends IntegrationJob<ANSAJobBean> {
	/**
	 * Log file names under the job log dir; exec passes their full paths to the driver as
	 * APPL_STDOUT and APPL_STDERR.
	 */
	protected static final String STDOUT_FILENAME = ProcIntUtils
			.getString("job.appl.log.out");
	protected static final String STDERR_FILENAME = ProcIntUtils
			.getString("job.appl.log.err");
	/**
	 * Used as a format pattern, with the custom driver's absolute path as its argument.
	 */
	private final static String USING_CUSTOM_DRIVER_LABEL = ANSANodeManager
			.getString("ansa.job.warning.driver.custom");
	// ERRORS
	private final static String CANNOT_CREATE_DESIGN_VARS_FILE = ANSANodeManager
			.getString("ansa.job.error.designvars.file");
	private final static String PART_FILE_ERROR_LABEL = ANSANodeManager
			.getString("ansa.job.error.part.file");
	private final static String INPUT_VARIABLE_IS_NAN_LABEL = ANSANodeManager
			.getString("ansa.job.error.input.nan");
	private final static String CANNOT_KILL_LABEL = ANSANodeManager
			.getString("ansa.job.error.kill.error");

	private final static String CANNOT_FIND_EXEFILE_LABEL = ANSANodeManager
			.getString("ansa.job.error.ansaexe.file");
	private final static String CANNOT_FIND_DRIVER_LABEL = ANSANodeManager
			.getString("ansa.job.error.driver.file");
	private final static String KILLED_LABEL = ANSANodeManager
			.getString("ansa.job.error.kill");
	// LICENSE ERRORS
	private final static String LICENSE_CHECK_WARN = ANSANodeManager
			.getString("ansa.job.error.license");
	private final static String LICENSE_NOT_FOUND = ANSANodeManager
			.getString("ansa.job.error.license.not.found");
	// WARNINGS
	private final static String PROCESS_KILL_WARNING_LABEL = ANSANodeManager
			.getString("ansa.job.warning.kill");
	private final static String CHECK_ANSA_PREFS = ANSANodeManager
			.getString("ansa.warning.prefs.check");
	// CONSTANTS
	public static final String BOUNDS_ATTR = "BOUNDS";
	public static final String STEP_ATTR = "STEP";
	public static final String LIST_ATTR = "LIST";
	/**
	 * Marker text checkLicense looks for in the stdout log; the lines after it, up to a LINE_BREAK
	 * line, are collected as the license server's message.
	 */
	private static final String LICENSE_STRING = "Found License daemon";
	private static final String LINE_BREAK = "------------------------------------------------------------";
	/**
	 * A log line containing this text fails the license check at once.
	 */
	private static final String LICENSE_ERROR = "Communication Failed";
	/**
	 * A collected license message that starts with this text counts as normal output, not as an
	 * error.
	 */
	private static final String LICENSE_ADMIN_OPTIONS = "Licenses Administrator Options";
	private static final String EMPTY_STRING = "";
	private static final String NEW_LINE = "\n";
	/**
	 * checkLicense stops after this many log lines if it has not reached a LINE_BREAK line.
	 */
	private static final int MAX_READ_LINES = 10;
	/**
	 * Values of exitStatus; isSuccessful is true only for LICENSE_CHECK_SUCCESS.
	 */
	private static final int LICENSE_CHECK_SUCCESS = 0;
	private static final int LICENSE_CHECK_ERROR = 1;
	// FLAGS
	private final static boolean IS_WINDOWS = ShellEnvironment
			.isWindowsSystem();
	private final static DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(
			Locale.US);
	/**
	 * US symbols keep the decimal separator a dot on any default locale; the pattern has no
	 * grouping and at most ten fraction digits, so 2.0 prints as 2 and 1.23456789012 as
	 * 1.2345678901.
	 */
	public final static DecimalFormat FORMAT = new DecimalFormat(
			"###.##########", US_DFS);
	/**
	 * Script copied from resources by init; it is used whenever the bean names no readable custom
	 * driver.
	 */
	private File defaultDriverFile;
	private File driverFile;
	private File logoutFile;
	private File logerrFile;
	private File processDir;
	private File jobLogDir;
	/**
	 * Holds the outcome of the last license check, not the child's exit code; it starts at success
	 * and stays there when license checking is off.
	 */
	private int exitStatus;
	/**
	 * Replaced by each exec run; kill and dispose act on the current one.
	 */
	private ExtProcess child = null;
	/**
	 * Volatile so that a kill from another thread stops start's retry loop.
	 */
	private volatile boolean isKilled = false;
	/**
	 * Starts at 1 and is overwritten with the value returned by Win32Process.launch on Windows;
	 * killEngine prints an extra warning when it is 0.
	 */
	private int startFlag = 1;
	/**
	 * Opened only on non-Windows runs, where NativeProcess writes the child's output through them.
	 */
	private PrintWriter logOutWriter;
	private PrintWriter logErrWriter;

	/**
	 * Must run before start, because createDriverFiles falls back to the default driver created
	 * here.
	 */
	public void init() throws Exception {
		createTempDir();

		// create the files on the exec node
		defaultDriverFile = createDriver();
	}

	private File createDriver() throws Exception {
		File driver = null;

		if (IS_WINDOWS) {
			// createTempFile picks a unique name, so jobs that share the temp dir each get their
			// own driver copy.
			driver = File.createTempFile("ansadriver", ".bat", getTempDir());
			getDriver(driver, ANSANode.DRIVER_WIN_LABEL);

		} else {
			driver = File.createTempFile("ansadriver", ".sh", getTempDir());
			getDriver(driver, ANSANode.DRIVER_UNIX_LABEL);
		}

		return driver;
	}

	@Override
	public int introspect() throws Exception {

		final File dvFile = getUriHandler().resolve(
				this.getJobBean().getDvFile());
		final File partFile = getUriHandler().resolve(
				this.getJobBean().getPartFile());

		final ANSAParser parser = new ANSAParser(dvFile);

		// The parser is closed even when open or parse throws.
		try {
			parser.open();
			parser.parse();
		} finally {
			parser.close();
		}

		final ArrayList<ANSADesignVariable> designVariables = parser
				.getDesignVariables();

		final Document document = XMLUtils.safeNewDocument();

		// root xml introspection element
		final Element xmlIntro = document.createElement("INTROSPECTION");
		XMLUtils.setStringAttribute(xmlIntro, "signature",
				getJobBean().getIntrospectionSignature());

		// One input group per job, named after the part file, holding one PARAMETER element per
		// design variable.
		final Element inputXMLIntro = document.createElement("INPUT_INTRO");

		inputXMLIntro.setAttribute("name", partFile.getName());
		inputXMLIntro.setAttribute("icon", "part");

		for (ANSADesignVariable designVariable : designVariables) {

			final String variableType = designVariable.getType().toUpperCase();

			// creates the parameter element
			final Element xmlVariable = document.createElement("PARAMETER");

			XMLUtils.setIntAttribute(xmlVariable, "id",
					designVariable.getId());

			// Any type other than STRING, compared after upper-casing, is reported as a scalar.
			XMLUtils.setStringAttribute(xmlVariable, "datatype",
					variableType.equals("STRING") ? "string" : "scalar");

			// variable name
			XMLUtils.setStringAttribute(xmlVariable, "name",
					designVariable.getVariableName());

			// variable label
			XMLUtils.setStringAttribute(xmlVariable, "label",
					designVariable.getVariableName());

			// variable type
			XMLUtils.setStringAttribute(xmlVariable, "type",
					variableType);

			XMLUtils.setStringAttribute(xmlVariable, "icon", "parameter");

			// creates the value element
			final Element valueElement = document.createElement("VALUE");

			// dimensions 
			valueElement.setAttribute("dimensions", "1");

			// value
			if (variableType.equals("STRING")) {
				valueElement.setTextContent(designVariable.getStringValue());
			} else {

				final String rangeType = designVariable.getRangeType().toUpperCase();
				
				// --- bounds
				try {
					// Example: range type bounds with range "0.5,2.0" gives lbs=0.5 and ubs=2.0,
					// and a range with a single value adds no bounds. Any exception in this block,
					// such as one from a null range, is ignored, so bounds are optional.
					if (BOUNDS_ATTR.equals(rangeType)) {

						final String[] bounds = designVariable.getRange().split(",");

						if (bounds.length >= 2) {
							valueElement.setAttribute("lbs", bounds[0]);
							valueElement.setAttribute("ubs", bounds[1]);
						}
					}
				}
				catch (Exception e) {
                  /* make it optional */
				}

				valueElement.setTextContent(designVariable.getValue() + "");
                
			}

			// append the value element to the parameter element
			xmlVariable.appendChild(valueElement);

			// The upper-cased range type itself becomes an attribute name, for example
			// BOUNDS="0.5,2.0", so DOM requires it to be a valid XML name.
			final String rangeType = designVariable.getRangeType().toUpperCase();
			
			// sets the range type and range value
			XMLUtils.setStringAttribute(xmlVariable, rangeType,
					designVariable.getRange());

			
			inputXMLIntro.appendChild(xmlVariable);
		}

		xmlIntro.appendChild(inputXMLIntro);

		// write the xml to the output file
		XMLUtils.write(xmlIntro, getUriHandler().resolve(
				this.getJobBean().getIntrospectionFile()));

		// Returns 0 on every normal path; parse and write errors leave as exceptions.
		return 0;
	}

	@Override
	public int start() throws Exception {

		// Both dirs must be resolved first, because setEnv writes the DV file into processDir and
		// exec puts the logs in jobLogDir.
		setProcessDir(this.getJobBean().getJobDir());
		setJobLogDir(this.getJobBean().getJobLogDir());

		final ProcessBuilder pb = new ProcessBuilder();

		// setting current dir
		pb.directory(this.processDir);
		// Must come before setArgs, which reads driverFile to build the single command argument.
		createDriverFiles();

		final ArrayList<String> cmdArgs = new ArrayList<String>();
		final Hashtable<String, String> env = new Hashtable<String, String>();

		setArgs(cmdArgs);
		// setEnv also writes the modified DV file, so the input values are fixed once per start
		// and reused by every retry.
		setEnv(env);

		// Example with retries 2: the first two license failures print remaining counts 1 and 0
		// and sleep, and the third is rethrown, so there are at most three runs.
		int retries = getJobBean().getRetriesLicenseCheck();
		final int interval = getJobBean().getIntervalLicenseCheck();

		// Without license checking the body runs once. With it, a normal return ends the loop only
		// when checkLicense left success, and a kill ends it after the current run.
		do {

			try {
				exec(cmdArgs, env);
			} catch (LicenseException le) {
				if (getJobBean().isUseLicenseCheck() && (retries-- > 0)) {
					System.err.println(String.format(LICENSE_CHECK_WARN,
							String.valueOf(retries)));
					
					// interval is in seconds.
					Thread.sleep(1000 * interval); // make the caller sleep
				}
				else {
					throw le;
				}
			}

		} while (getJobBean().isUseLicenseCheck() && !isSuccessful() && !isKilled);

		return 0;
	}

	@Override
	public void kill() throws Exception {
		killEngine();
	}

	@Override
	public void dispose() throws Exception {
		// Releases the last child; on non-Windows this also closes the log writers that exec
		// opened.
		if (IS_WINDOWS) {
			quitWin();
		} else {
			quitUNIX();
		}
	}

	private void quitWin() {

		if (child != null) {
			((Win32Process) child).cleanUp();
		}
	}

	private void quitUNIX() {
		if (child != null) {
			try {
				child.destroy();
			} catch (Exception e) {
				System.err.println(e);
			}
		}

		// exec also calls this method after every run, so the writers are closed per run as well
		// as here.
		if (logOutWriter != null) {
			logOutWriter.close();
        }

		if (logErrWriter != null) {
			logErrWriter.close();
        }
	}

	@Override
	public boolean isAlive() {
		// to improve
		return true;
	}

	/**
	 * Drops the child reference, first letting it free its resources on Windows.
	 */
	public void disposeEngine() {
		if (IS_WINDOWS) {
			child.cleanUp();
			child = null;
		} else {
			child = null;
		}
	}

	public void killEngine() {
		// Set before the kill attempt, so start stops retrying even if kill throws.
		isKilled = true;
		if (IS_WINDOWS) {
			try {
				System.out.println(KILLED_LABEL);
				this.child.kill();
				// startFlag holds the value that launch returned for the current child.
				if (this.startFlag == 0) {
					System.err.println(PROCESS_KILL_WARNING_LABEL);
				}
			} catch (Exception e) {
				System.err.println(CANNOT_KILL_LABEL);
				e.printStackTrace();
			}
		} else {
			try {
				System.out.println(KILLED_LABEL);
				this.child.kill();
			} catch (Exception e) {
				System.err.println(CANNOT_KILL_LABEL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets driverFile to the bean's custom driver when it is readable, otherwise to the default
	 * from init.
	 */
	private void createDriverFiles() throws Exception {

		driverFile = getUriHandler()
				.resolve(this.getJobBean().getDriverFile());

		// Print the driver to be used
		if (driverFile == null || !driverFile.canRead()) {
			driverFile = defaultDriverFile;
		} else {
			System.out.println(String.format(USING_CUSTOM_DRIVER_LABEL,
					driverFile.getAbsolutePath()));
		}

		final File exeFile = ANSAUtils.getANSAEXEFile();

		// A missing ANSA executable only prints warnings and leaves ANSA_EXE_PATH unset in setEnv;
		// only an unreadable driver stops the job.
		if (exeFile == null || !exeFile.canRead()) {
			System.err.println(CANNOT_FIND_EXEFILE_LABEL);
			System.err.println(CHECK_ANSA_PREFS);
		}

		if (driverFile == null || !driverFile.canRead()) {
			throw new FileNotFoundException(String.format(
					CANNOT_FIND_DRIVER_LABEL, driverFile));
		}
	}

	/**
	 * Copies a class-path resource into driverFile, makes it executable for its owner only, and
	 * marks it for deletion on JVM exit. Copy errors are printed, not thrown.
	 */
	private synchronized void getDriver(File driverFile, String resourceString) {
		try {
			IOUtils.binFileFromInputStream(this.getClass().getClassLoader()
					.getResourceAsStream(resourceString), driverFile);
			driverFile.setExecutable(true, true);
			driverFile.deleteOnExit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes a copy of the bean's DV file into processDir under the same name, replacing each
	 * variable's value with the value on the input port of the same name.
	 */
	private void createDVFile() throws Exception {

		final File dvFile = getUriHandler().resolve(
				this.getJobBean().getDvFile());
		final ANSAParser parser = new ANSAParser(dvFile);
		parser.open();

		try {
			// uses an hash table to import into the parser
			final Hashtable<String, String> variables = new Hashtable<String, String>();

			// fill the hashtable with the proper values
			for (DataPort dataPort : this.getJobBean().getInputPorts().keySet()) {
				// Each input port key is cast to ANSAPort, and its name is used as the design
				// variable name.
				final ANSAPort stringPort = (ANSAPort) dataPort;
				final String variableName = stringPort.getName();
				final Object value = this.getJobBean().getInputPorts()
						.get(dataPort);

				// format a double with the proper format
				if (value instanceof Double) {
					// double value
					if (((Double) value).isNaN()) {
						// A NaN input aborts the run; setEnv wraps this exception in the
						// design-vars error.
						final String nanLabel = String.format(
								INPUT_VARIABLE_IS_NAN_LABEL, variableName);
						System.err.println(nanLabel);
						throw new Exception(nanLabel);
					} else {
						// FORMAT gives locale-independent text; for example 1.1 + 2.2
						// (3.3000000000000003) becomes 3.3.
						variables.put(variableName,
								FORMAT.format(((Double) value).doubleValue()));
					}
				} else {
					// Any other value is written with toString.
					variables.put(variableName, value.toString());
				}
			}

			// ANSA_INPUTDV_OPTION in setEnv points at this copy by the same file name inside
			// processDir.
			parser.changeVarsValues(variables, new File(processDir, dvFile
					.getName()));
		} finally {
			parser.close();
		}
	}

	/**
	 * Fills env with the paths and options the driver script reads. It writes the DV file first,
	 * and wraps a failure there, or in resolving the part file, in a labelled exception.
	 */
	private void setEnv(Map<String, String> env) throws Exception {
		// create the DV file
		try {
			createDVFile();
		} catch (Exception e) {
			throw new Exception(CANNOT_CREATE_DESIGN_VARS_FILE, e);
		}

		// Set the variables
		try {
			final File partFile = getUriHandler().resolve(
					this.getJobBean().getPartFile());

			env.put("ANSA_PART_PATH", partFile.getAbsolutePath());
		} catch (Exception e) {
			throw new Exception(PART_FILE_ERROR_LABEL, e);
		}

		env.put("APPL_PWD", processDir.getCanonicalPath());
		env.put("DESIGN_ID", String.valueOf(this.getJobBean().getDesignId()));
		env.put("PROJECT_NAME", this.getJobBean().getProjectName());
		env.put("VELROTIX_USER", this.getJobBean().getUserName());

		final File exeFile = ANSAUtils.getANSAEXEFile();
		if (exeFile != null) {
			env.put("ANSA_EXE_PATH", exeFile.getCanonicalPath());
		}
		env.put("ANSA_RUN_OPTIONS", "-nogui -foregr");

		// Windows wraps the -exec argument in quotes with escaped inner quotes. With processDir
		// /job and DV file design.dv, the Unix form is -exec InputDV("/job/design.dv").
		if (IS_WINDOWS) {

			env.put("ANSA_INPUTDV_OPTION", "-exec \"InputDV(\\\""
					+ new File(processDir, getUriHandler().resolve(
							this.getJobBean().getDvFile()).getName())
					+ "\\\")\"");

			// When the bean gives no FE output name, this variable is not added to env.
			if (!this.getJobBean().getFeOutputName().isEmpty()) {
				env.put("ANSA_FEOUTPUT_OPTION",
						"-exec \"FEOutputName(\\\""
								+ new File(processDir, this.getJobBean()
										.getFeOutputName())
										.getCanonicalPath() + "\\\")\"");
			}

			env.put("ANSA_RUNTASKS_OPTION", "-exec \"RunAllTasks()\"");

		} else {

			env.put("ANSA_INPUTDV_OPTION",
					"-exec InputDV(\""
							+ new File(processDir, getUriHandler().resolve(
									this.getJobBean().getDvFile()).getName())
							+ "\")");

			if (!this.getJobBean().getFeOutputName().isEmpty()) {
				env.put("ANSA_FEOUTPUT_OPTION",
						"-exec FEOutputName(\""
								+ new File(processDir, this.getJobBean()
										.getFeOutputName())
										.getCanonicalPath() + "\")");
			}

			env.put("ANSA_RUNTASKS_OPTION", "-exec RunAllTasks()");

		}
	}

	/**
	 * The driver path is the only command argument; every other input reaches the driver through
	 * the environment.
	 */
	private void setArgs(List<String> args) throws Exception {
		args.add(driverFile.getCanonicalPath());
	}

	/**
	 * Runs one attempt: adds the log paths to env, starts the driver, polls every 80 ms until it
	 * is done, releases it, then scans the stdout log when license checking is on. An interrupt
	 * while polling is rethrown.
	 */
	private void exec(ArrayList<String> cmdArgs, Hashtable<String, String> env)
			throws Exception {

		// The same log files are used on every retry; on non-Windows the FileOutputStreams below
		// truncate them each time.
		logoutFile = new File(jobLogDir, STDOUT_FILENAME);
		logerrFile = new File(jobLogDir, STDERR_FILENAME);

		// setting the output and error filename
		env.put("APPL_STDOUT", logoutFile.getCanonicalPath());
		env.put("APPL_STDERR", logerrFile.getCanonicalPath());

		final ProcessBuilder pb = new ProcessBuilder();

		// setting the command using the rules defined in cmdArgs
		pb.command(cmdArgs);

		// putting the environment variables file
		pb.environment().putAll(env);

		// setting current dir
		pb.directory(this.processDir);

		if (IS_WINDOWS) {

			// No writers are opened on this path; the child receives the log paths only through
			// APPL_STDOUT and APPL_STDERR.
			child = new Win32Process(pb);
			startFlag = ((Win32Process) child).launch();

			// Blocks the execution until the child is done

			while (!child.isDone()) {
				try {
					Thread.sleep(80);

				} catch (InterruptedException ex) {
					throw ex;
				}
			}
			quitWin();
		} else {
			logOutWriter = new PrintWriter(new FileOutputStream(logoutFile),
					true);
			logErrWriter = new PrintWriter(new FileOutputStream(logerrFile),
					true);

			child = new NativeProcess(pb, logOutWriter, logErrWriter);

			// Blocks the execution until the child is done
			while (!child.isDone()) {
				try {
					Thread.sleep(80);

				} catch (InterruptedException ex) {
					throw ex;
				}
			}

			quitUNIX();
		}
		
		if (getJobBean().isUseLicenseCheck()) {
			checkLicense(logoutFile);
		}
	}

	/**
	 * Checks the license and, if the license server returns an error, sets
	 * exitStatus = 1.
	 * 
	 * @throws LicenseException
	 *             if the license check fails
	 * @throws IOException
	 *             if the log reader cannot be closed
	 */
	private void checkLicense(File logoutFile) throws LicenseException, IOException {

		// Every path that throws first sets LICENSE_CHECK_ERROR, while a return or a caught
		// non-license exception leaves success in place.
		exitStatus = LICENSE_CHECK_SUCCESS;
		BufferedReader buffer = null;
		String line = EMPTY_STRING;
		String licenseLine = EMPTY_STRING;

		try {

			if (!logoutFile.exists()) {
				exitStatus = LICENSE_CHECK_ERROR;
				throw new LicenseException(LICENSE_NOT_FOUND);
			} else {

				buffer = new BufferedReader(new FileReader(logoutFile));

				final StringBuffer message = new StringBuffer();

				int counter = 0;
				// Example: a log with "Found License daemon", then "Licenses Administrator
				// Options", then a LINE_BREAK line collects only the admin line, which is
				// accepted, and the LINE_BREAK return leaves success. Ten lines with neither
				// marker end the loop and throw LICENSE_NOT_FOUND, while a log that stops being
				// ready earlier returns with success.
				do {
					if (!buffer.ready()) {
						return;
					}

					line = buffer.readLine();
					counter++;

					if (line.trim().contains(LICENSE_STRING)) {
						// Stops at an empty line, at the end of ready input, or at the ten-line
						// cap; these lines count against the same cap.
						while (buffer.ready() && !line.isEmpty()
								&& counter < MAX_READ_LINES) {
							line = buffer.readLine();
							counter++;

							if (line.trim().equals(LINE_BREAK)) {
								licenseLine = line;
								break;
							} else {
								message.append(line.trim());
								message.append(NEW_LINE);
							}
						}

						// A non-empty message that does not start with the admin-options text is
						// treated as a license server error and becomes the exception message.
						if (message.length() != 0
								&& !message.toString().trim()
										.startsWith(LICENSE_ADMIN_OPTIONS)) {
							exitStatus = LICENSE_CHECK_ERROR;
							throw new LicenseException(message.toString());
						}

					} else {
						if (line.trim().contains(LICENSE_ERROR)) {
							exitStatus = LICENSE_CHECK_ERROR;
							message.append(line.trim());

							throw new LicenseException(message.toString());
						}
					}

					if (licenseLine.equals(LINE_BREAK)) {
						return;
					}

				} while (!(counter >= MAX_READ_LINES & licenseLine.equals("")));

				// Not found license daemon string and LINE_BREAK
				exitStatus = LICENSE_CHECK_ERROR;
				throw new LicenseException(LICENSE_NOT_FOUND);

			}

		} catch (LicenseException le) {
			throw le;
		} catch (Exception ioe) {
			/* nothing */
		} finally {
			if (buffer != null) {
				buffer.close();
			}

		}

	}

	/**
	 * Check the status of the last process.
	 * 
	 * @return true if the last process returned a success value
	 */
	private boolean isSuccessful() {
		return exitStatus == LICENSE_CHECK_SUCCESS;
	}

	/**
	 * Thrown only by checkLicense; start catches it to decide whether to retry.
	 */
	private class LicenseException extends Exception {

		public LicenseException(String message) {
			super(message);
		}

	}

	/**
	 * The URI is resolved through the URI handler; start calls both setters before any file is
	 * written.
	 */
	public void setProcessDir(URI processDir) {
		this.processDir = getUriHandler().resolve(processDir);
	}

	public void setJobLogDir(URI jobLogDir) {
		this.jobLogDir = getUriHandler().resolve(jobLogDir);
	}
}
