/*
 * Runs a user sh script as a job through a bundled driver script. init writes the driver to an
 * executable temp file, and setup resolves the job and log directories and the stdout/stderr
 * paths. These must both run before start, because launch reads driver, jobDir, stdOut and stdErr.
 * start launches the driver with input ports as environment variables, waits, reads output ports
 * back from the file named by outFilename, returns the exit value and always cleans up the
 * process. kill stops the script's children, found through a .pid file in jobDir, before the
 * driver itself, and performTest runs shell diagnostics.
 */
package it.velrotix.integration.sh.job;

import it.velrotix.integration.sh.workflow.library.ShNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ShIntegration extends IntegrationJob<ShJobBean> {
	private static final String SH_SHELL_LABEL = ShNodeManager
			.getString("sh.job.shell");
	private static final String FILE_NOT_FOUND = ShNodeManager
			.getString("sh.error.file.not.found");
	private static final String NO_INPUT_VALUE = ShNodeManager
			.getString("sh.error.no.input.value");
	private static final String UNSUPPORTED_INPUT = ShNodeManager
			.getString("sh.error.unsupported.input.value");
	private static final String ERROR_OUT_VALUES = ShNodeManager
			.getString("sh.error.server.out.values");
	private static final String UNSUPPORTED_OUTPUT_VALUE = ShNodeManager
			.getString("sh.error.unsupported.output.value");
	private static final String NO_OUTPUT_VALUE = ShNodeManager
			.getString("sh.error.no.output.value");
	private static final String NO_DRIVER_FOR_SCRIPT = ShNodeManager
			.getString("sh.error.no.driver");
	private static final String ERROR_EXIT_VALUE = ShNodeManager
			.getString("sh.error.exit.value");

	private static final String DRIVER_PREFIX = ShNodeManager
			.getString("sh.job.driver.name.prefix");
	private static final String DRIVER_SUFFIX = ShNodeManager
			.getString("sh.job.driver.name.suffix");
	private static final String DRIVER = ShNodeManager.getString("sh.job.driver");
	/**
	 * Environment variable that tells the script the output file name; getOutputValues later reads
	 * that file relative to jobDir.
	 */
	private static final String APPL_ENV_OUT = "APPL_OUT_ENV";

	/**
	 * Resolved once when the class loads and may be null; getCommands and shellExists report null
	 * or a missing file as file-not-found.
	 */
	private static final File SH_SHELL = Resources.getGlobalFile(SH_SHELL_LABEL);

	private File jobDir;
	private File jobLogDir;
	/**
	 * Makes kill run at most once; later calls do nothing.
	 */
	private boolean isKilled = false;

	/**
	 * Assigned only by launch, so it stays null if start fails earlier; cleanUp checks for that.
	 */
	private NativeProcess child;
	private File driver;

	private File stdOut;
	private File stdErr;

	/**
	 * The temp directory is created first because createDriver places the driver file in
	 * getTempDir().
	 */
	public void init() throws Exception {
		createTempDir();

		driver = createDriver();
	}

	public void setup() throws Exception {
		jobDir = resolve(getJobBean().getJobDir());
		jobLogDir = resolve(getJobBean().getJobLogDir());

		stdOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
		stdErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
	}

	/**
	 * ProcessBuilder.environment() starts as a copy of this JVM's environment, and the port values
	 * are added over it. The working directory is jobDir, so relative paths in the script,
	 * including the output file, resolve there.
	 */
	private void launch() throws Exception {
		PrintWriter pw_out = new PrintWriter(System.out);
		PrintWriter pw_err = new PrintWriter(System.err);

		ProcessBuilder process = new ProcessBuilder();
		process.command(getCommands());
		process.environment().putAll(getEnvironment());
		process.directory(jobDir);

		child = new NativeProcess(process, pw_out, pw_err);
	}

	/**
	 * start calls this between launch and getOutputValues, so outputs are read only after monitor
	 * returns.
	 */
	private void waitProcess() throws Exception {
		child.monitor(10L);
	}

	private int getProcessExitValue() throws Exception {
		return child.getExitValue();
	}

	/**
	 * Each input port becomes one variable named after the port, with the value's toString(); for
	 * example a Double port X holding 2.5 gives X=2.5. A null value, or a type other than Double
	 * or String, stops the job with a formatted error.
	 */
	private Map<String, String> getEnvironment() throws Exception {
		Map<String, String> env = new Hashtable<String, String>();
		env.putAll(System.getenv());

		for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			NamePort namePort = (NamePort) dataPort;

			String variableName = namePort.getName();

			Class<?> valueType = namePort.getDataClass();

			Object value = getJobBean().getInputPorts().get(dataPort);

			if (value == null) {
				throw new Exception(String.format(NO_INPUT_VALUE, variableName));
			} else if (valueType == Double.class) {
				env.put(variableName, value.toString());
			} else if (valueType == String.class) {
				env.put(variableName, value.toString());
			} else {
				throw new Exception(String.format(UNSUPPORTED_INPUT,
						variableName, valueType.getName()));
			}
		}
		// Each optional variable is set only when its name is configured on the bean. Hashtable
		// rejects null values, so the design id, user name and project name must be non-null
		// whenever their variable names are set.
		if (getJobBean().getPwdVar() != null) {
			env.put(getJobBean().getPwdVar(), jobDir.getAbsolutePath());
		}
		if (getJobBean().getIdVar() != null) {
			env.put(getJobBean().getIdVar(), getJobBean().getDesignId());
		}
		if (getJobBean().getUserVar() != null) {
			env.put(getJobBean().getUserVar(), getJobBean().getUserName());
		}
		if (getJobBean().getPrjVar() != null) {
			env.put(getJobBean().getPrjVar(), getJobBean().getProjectName());
		}
		if (getJobBean().getOutFilename() != null) {
			env.put(APPL_ENV_OUT, getJobBean().getOutFilename());
		}
		return env;
	}

	/**
	 * The arguments are, in order: the driver path, the script's absolute path, the priority as a
	 * decimal string (priority 5 gives "5"), then the stdout and stderr file paths. The shell is
	 * checked first, and a missing shell fails before any argument is built.
	 */
	private List<String> getCommands() throws Exception {
		List<String> args = new ArrayList<String>();

		if (SH_SHELL == null) {
			throw new Exception(String.format(FILE_NOT_FOUND, SH_SHELL_LABEL));
		} else if (!(SH_SHELL.exists())) {
			throw new Exception(String.format(FILE_NOT_FOUND, SH_SHELL
					.getAbsolutePath()));
		}

		File scriptFile = resolve(getJobBean().getScriptFile());

		args.add(driver.getAbsolutePath());
		args.add(scriptFile.getAbsolutePath());
		args.add(String.valueOf(getJobBean().getPriority()));
		args.add(stdOut.getAbsolutePath());
		args.add(stdErr.getAbsolutePath());

		return args;
	}

	/**
	 * Skipped entirely when there are no output ports, so outFilename is needed only when outputs
	 * exist. Each port name is looked up in the parsed file: a missing key throws, and a Double
	 * port parses the text, so "3.0" stores 3.0 and non-numeric text throws NumberFormatException.
	 */
	private void getOutputValues() throws Exception {
		if (!getJobBean().getOutputPorts().keySet().isEmpty()) {
			File envFile = new File(jobDir, getJobBean().getOutFilename());

			if (!envFile.exists()) {
				throw new Exception(String.format(FILE_NOT_FOUND, envFile
						.getAbsolutePath()));
			} else {
				Hashtable<String, String> shProperties = null;
				try {
					shProperties = IOUtils.getProperties(envFile);
				} catch (IOException e) {
					throw new Exception(ERROR_OUT_VALUES);
				}

				for (DataPort port : getJobBean().getOutputPorts().keySet()) {
					NamePort namePort = (NamePort) port;
					String variableName = namePort.getName();
					Class<?> valueType = namePort.getDataClass();
					String stringValue = shProperties.get(variableName);

					if (stringValue == null) {
						throw new Exception(String.format(NO_OUTPUT_VALUE, variableName));
					} else if (valueType == Double.class) {
						getJobBean().getOutputPorts().put(namePort,new Double(stringValue))  ;
					} else if (valueType == String.class) {
						getJobBean().getOutputPorts().put(namePort,stringValue)  ;
					} else {
						throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE,variableName, valueType.getName()));
					}
				}
			}
		}
	}

	/**
	 * The .pid file is expected to hold the script's process id on its first line. pkill -KILL -P
	 * sends SIGKILL to the processes whose parent is that id. Any failure, such as a missing file,
	 * a bad number or pkill not found, is printed and ignored, so the driver process is still
	 * killed afterwards.
	 */
	public void kill() {
		if (!isKilled) {
			isKilled = true;
			
			//kill the child processes of the script
			try {
				//get pid from pid file
				BufferedReader br = new BufferedReader(new FileReader(new File(jobDir, ".pid")));
				int pid;
				try {
					pid = Integer.parseInt(br.readLine());
				} finally {
					br.close();
				}
				System.out.println("killing pid " + pid);
				ProcessBuilder pb=new ProcessBuilder("pkill", "-KILL", "-P", Integer.toString(pid));
				Process p = pb.start();
				p.waitFor();
			}
			catch (Throwable th) {
				th.printStackTrace();
			}
			
			//kill parent
			child.kill();
				
		}
	}

	/**
	 * Deletes the driver now; createDriver also marked it deleteOnExit.
	 */
	public void dispose() {
		driver.delete();
	}

	/**
	 * cleanUp runs in finally, so it also runs after a launch failure, a missing output value or
	 * an interruption.
	 */
	public int start() throws Exception {
		try {
			launch();
			waitProcess();
			getOutputValues();
			return getProcessExitValue();
		} finally {
			cleanUp();
		}
	}

	private void cleanUp() {
		if (child != null) {
			child.cleanUp();
		}
	}

	/**
	 * Reports true whatever the child's state.
	 */
	public boolean isAlive() {
		return true;
	}

	/**
	 * The driver resource is copied as ASCII with Unix line separators and made executable for the
	 * owner only. Any failure, including a missing resource, is rethrown with the temp file's path
	 * and the original cause.
	 */
	private File createDriver() throws Exception {
		File cmd_driver = File.createTempFile(DRIVER_PREFIX, DRIVER_SUFFIX,
				getTempDir());

		try {
			IOUtils.asciiFileFromInputStream(this.getClass().getClassLoader()
					.getResourceAsStream(DRIVER), cmd_driver,
					LineSeparator.UNIX.getSeparator());
			cmd_driver.setExecutable(true, true);
			cmd_driver.deleteOnExit();

			return cmd_driver;
		} catch (Exception ex) {
			throw new Exception(String.format(NO_DRIVER_FOR_SCRIPT,
					cmd_driver.getAbsolutePath()), ex);
		}
	}

	/**
	 * Step numbers match the order of ShIntegrationHelper.getTestSet: 0 existence, 1 version, 2
	 * environment, 3 architecture; any other step throws.
	 */
	public String performTest(int step) throws Exception {
		switch (step) {
		case 0:
			return shellExists();
		case 1:
			return checkVersion();
		case 2:
			return checkEnvironment();	
		case 3:
			return checkArchitecture();	
		default:
			throw new IllegalArgumentException("No such test");
		}
	}

	private String shellExists() throws Exception {

		if(SH_SHELL == null) {
			throw new Exception(String.format(FILE_NOT_FOUND, SH_SHELL_LABEL));
		}
		else if(!(SH_SHELL.exists())) {
			throw new Exception(String.format(FILE_NOT_FOUND,SH_SHELL.getCanonicalPath()));
		}

		return SH_SHELL.getCanonicalPath();
	}

	/**
	 * Runs "uname -a" through the shell. The result is the captured stdout, a newline, then any
	 * stderr text followed by the exit-value label and status.
	 */
	private String checkVersion() throws Exception {
		StringWriter strOutWriter  = new StringWriter();
		PrintWriter outWriter = new PrintWriter(strOutWriter);

		StringWriter strErrWriter = new StringWriter();
		PrintWriter errWriter = new PrintWriter(strErrWriter);

		try {
			ProcessBuilder pb = new ProcessBuilder(SH_SHELL.getAbsolutePath(),"-c", "uname -a");
			int status = NativeProcess.exec(pb, outWriter, errWriter, 100L);

			strErrWriter.write(ERROR_EXIT_VALUE + " = " +status);

			return strOutWriter.toString() + "\n" + strErrWriter.toString();
		} finally {
			outWriter.close();
			errWriter.close();
		}
	} 
	
	/**
	 * Same as checkVersion, but "uname -s" prints only the kernel name.
	 */
	private String checkArchitecture() throws Exception {
		StringWriter strOutWriter  = new StringWriter();
		PrintWriter outWriter = new PrintWriter(strOutWriter);

		StringWriter strErrWriter = new StringWriter();
		PrintWriter errWriter = new PrintWriter(strErrWriter);

		try {
			ProcessBuilder pb = new ProcessBuilder(SH_SHELL.getAbsolutePath(),"-c", "uname -s");
			
			int status = NativeProcess.exec(pb, outWriter, errWriter, 100L);

			strErrWriter.write(ERROR_EXIT_VALUE + " = " +status);

			return strOutWriter.toString() + "\n" + strErrWriter.toString();
		} finally {
			outWriter.close();
			errWriter.close();
		}
	} 
	
	/**
	 * Same pattern, with "env" listing the environment the shell sees.
	 */
	private String checkEnvironment() throws Exception {
		StringWriter strOutWriter  = new StringWriter();
		PrintWriter outWriter = new PrintWriter(strOutWriter);

		StringWriter strErrWriter = new StringWriter();
		PrintWriter errWriter = new PrintWriter(strErrWriter);

		try {
			ProcessBuilder pb = new ProcessBuilder(SH_SHELL.getAbsolutePath(),"-c", "env");
			int status = NativeProcess.exec(pb, outWriter, errWriter, 100L);

			strErrWriter.write(ERROR_EXIT_VALUE + " = " +status);

			return strOutWriter.toString() + "\n" + strErrWriter.toString();
		} finally {
			outWriter.close();
			errWriter.close();
		}
	} 
}
