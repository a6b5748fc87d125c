/*
 * Runs a user Python script as an integration job by generating a wrapper script, running the
 * configured interpreter on it and reading results back. init creates the temp directory that
 * setup then uses for the temporary wrapper and output files, after resolving the job and log
 * directories. start writes the wrapper, launches the process, polls until it is done, parses the
 * output and calls cleanUp whether or not a step throws. The wrapper assigns each input port as a
 * Python global, extends the library path, executes the user script, and writes each output port
 * and the optional exit variable into a Java properties XML file. getOutputValues converts those
 * entries back to Doubles, Strings, vectors or matrices, and performTest checks the interpreter
 * path and version.
 */
package it.velrotix.integration.python.job;

import it.velrotix.integration.python.workflow.library.PythonNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.StringUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class PythonIntegration extends IntegrationJob<PythonJobBean> {

	private static final String INFO_SCRIPT = PythonNodeManager.getString("python.info.script");
	private static final String SCRIPT_PREFIX = PythonNodeManager.getString("python.job.script.name.prefix");
	private static final String SCRIPT_SUFFIX = PythonNodeManager.getString("python.job.script.name.suffix");

	private static final String OUTFILE_PREFIX = PythonNodeManager.getString("python.job.outfile.name.prefix");
	private static final String OUTFILE_SUFFIX = PythonNodeManager.getString("python.job.outfile.name.suffix");

	private static final String NO_INPUT_VALUE = PythonNodeManager.getString("python.error.no.input.value");
	private static final String UNSUPPORTED_INPUT_VALUE = PythonNodeManager.getString("python.error.unsupported.input.value");
	private static final String CANNOT_WRITE_SCRIPT = PythonNodeManager.getString("python.error.cannot.write.script");

	private static final String UNSUPPORTED_OUTPUT_VALUE = PythonNodeManager.getString("python.error.unsupported.output.value");
	private static final String NO_OUTPUT_VALUE = PythonNodeManager.getString("python.error.no.output.value");
	private static final String CANNOT_READ_VALUE = PythonNodeManager.getString("python.error.cannot.read.variable");

	private static final String FILE_NOT_FOUND = PythonNodeManager.getString("python.job.error.exe.file");
	private static final String VERSION_ERROR = PythonNodeManager.getString("python.job.error.version");

	private File jobDir;
	private File jobLogDir;
	private File scriptFile;
	private File outputFile;
	/**
	 * Opened only on non-Windows launches, where NativeProcess writes through them; the
	 * Win32Process is given the log files themselves.
	 */
	private PrintWriter logOutWriter;
	private PrintWriter logErrWriter;
	/**
	 * stdout and stderr log files in the job log directory; launch directs the process output here
	 * and checkVersion reads it back.
	 */
	private File logOut;
	private File logErr;
	/**
	 * The running interpreter process, set by launch; while it is null, isProcessDone reports the
	 * process as finished.
	 */
	private ExtProcess extProcess;

	// Integration methods ------------------------------------------------------------------------------------------

	public int start() throws Exception {
		try {
			setScriptFile();
			launch();
			waitProcess();

			// The job's return code: the exit variable's value if the script wrote one, else the
			// process exit value.
			return getOutputValues();

		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on success and failure alike, so the temporary wrapper and output files are
			// deleted and the log writers closed even when a step throws.
			cleanUp();
		}
	}

	/**
	 * Releases what setup and launch made: the process resources, the wrapper and output files,
	 * and the two log writers.
	 */
	private void cleanUp() {
		if (extProcess != null)
			extProcess.cleanUp();

		if (scriptFile != null)
			scriptFile.delete();

		if (outputFile != null)
			outputFile.delete();

		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	/**
	 * setup creates the wrapper and output files in this temp directory, so init must run before
	 * setup.
	 */
	public void init() throws Exception {
		createTempDir();
	}

	public void setup() throws Exception {

		jobLogDir = resolve(getJobBean().getJobLogDir());
		jobDir = resolve(getJobBean().getJobDir());

		// Names come from the resource-bundle prefix and suffix; deleteOnExit backs up the
		// explicit deletes in cleanUp.
		scriptFile = File.createTempFile(SCRIPT_PREFIX, SCRIPT_SUFFIX, getTempDir());
		scriptFile.deleteOnExit();

		outputFile = File.createTempFile(OUTFILE_PREFIX, OUTFILE_SUFFIX, getTempDir());
		outputFile.deleteOnExit();

		logOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
		logErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);

	}

	/**
	 * Releases only the process resources; unlike cleanUp it deletes no files and closes no
	 * writers.
	 */
	public void dispose() {
		if (extProcess != null)
			extProcess.cleanUp();
	}

	public void kill() {
		try {
			extProcess.kill(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAlive() {
		return true;
	}

	// Integration private methods ------------------------------------------------------------------------------------------

	private void waitProcess() throws Exception {
		// Polls every 10 ms and returns only once the process reports done.
		while (!isProcessDone()) {
			Thread.sleep(10L);
		}
	}

	private boolean isProcessDone() throws Exception {
		if (extProcess != null)
			return extProcess.isDone();

		else
			return true;
	}

	private void launch() throws Exception {
		// The process starts from the builder's environment overlaid with this JVM's environment,
		// and runs in the job directory, where relative paths in the user script resolve.
		ProcessBuilder process = new ProcessBuilder();
		process.command(getCommands());
		process.environment().putAll(getEnvironment());
		process.directory(jobDir);

		// On Windows the Win32Process writes straight to the log files; elsewhere NativeProcess
		// gets PrintWriters opened on them with autoflush.
		if (ShellEnvironment.isWindowsSystem()) {
			int flags = 0x09000200; // CREATE_NEW_PROCESS_GROUP | CREATE_NO_WINDOW | CREATE_BREAKAWAY_FROM_JOB

			extProcess = new Win32Process(process, logOut, logErr, flags, true);

			int result = ((Win32Process) extProcess).launch();
			if (result == 0) // 0x00 CMD failed
				System.err.println("The cmd process isn't started in the process JOB: timeout and kill may not function properly.");

		} else {
			logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);
			logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

			extProcess = new NativeProcess(process, logOutWriter, logErrWriter);
		}
	}

	/**
	 * The command line is only the interpreter and the wrapper script; the user script is run from
	 * inside the wrapper, not passed as an argument.
	 */
	private List<String> getCommands() throws Exception {
		ArrayList<String> cmdArgs = new ArrayList<String>();

		// python executable
		File pythonexe = PythonNodeManager.getNodePreferences().getPythonEXEFile();
		// A missing preference and a missing file give the same message, the latter with the
		// canonical path appended.
		if (pythonexe == null)
			throw new Exception(FILE_NOT_FOUND);
		if (!pythonexe.exists())
			throw new Exception(FILE_NOT_FOUND + " " + pythonexe.getCanonicalPath());

		cmdArgs.add(pythonexe.getCanonicalPath());

		cmdArgs.add(scriptFile.getCanonicalPath());

		return cmdArgs;
	}

	@SuppressWarnings("unchecked")
	private Hashtable<String, String> getEnvironment() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();

		env.putAll(System.getenv());

		return env;
	}

	// Script methods ------------------------------------------------------------------------------------------------------------------------

    private void setStringVariable(StringBuffer sb, String name, String value) {
        // Backslashes, quotes and line breaks are escaped, so the value stays one Python literal.
        if (name != null)
            sb.append(name + " = '" + escapeVar(String.valueOf(value)).replace("\n", "\\n")
                    .replace("\r", "\\r") + "'" + "\n");
    }

    /**
     * The Double is unboxed in toPython, so a null value would throw; setScriptFile rejects null
     * inputs before calling this.
     */
    private void setDoubleVariable(StringBuffer sb, String name, Double value) {
        if (name != null)
            sb.append(name + " = " + toPython(value) + "\n");
    }

    // NaN and infinities have no Python literal; float() makes them from their names.
    private static String toPython(double value) {
        if (Double.isNaN(value))
            return "float('nan')";
        if (Double.isInfinite(value))
            return value > 0 ? "float('inf')" : "float('-inf')";
        // Otherwise Java's decimal form, e.g. 2.5 gives 2.5 and 1e20 gives 1.0E20, which Python
        // also reads as a float literal.
        return String.valueOf(value);
    }

    private void setVectorVariable(StringBuffer sb, String name, double[] vector) {
        if (name != null)
            sb.append(name + " = " + createPythonVector(vector) + "\n");
    }

    private void setMatrixVariable(StringBuffer sb, String name, double[][] matrix) {
        if (name != null)
            sb.append(name + " = " + createPythonMatrix(matrix) + "\n");
    }

    /**
     * Joins elements with commas and no spaces: {1.0, NaN} becomes [1.0,float('nan')], and an
     * empty array gives [].
     */
    private String createPythonVector(double[] vector) {

        String vectorLiteral = "[";

        for (int i = 0; i < vector.length; i++) {
            vectorLiteral += toPython(vector[i]);
            if (i != vector.length -1) {
                vectorLiteral += ",";
            }
        }
        vectorLiteral += "]";

        return vectorLiteral;
    }

    /**
     * Nests vector literals: {{1,2},{3}} gives [[1.0,2.0],[3.0]]; rows may differ in length, and
     * an empty matrix gives [].
     */
    private String createPythonMatrix(double[][] matrix) {

        String matrixLiteral = "[";

        for (int i = 0; i < matrix.length; i++) {
            matrixLiteral += createPythonVector(matrix[i]);
            if (i != matrix.length -1) {
                matrixLiteral += ",";
            }
        }
        matrixLiteral += "]";

        return matrixLiteral;
    }

	private void setScriptFile() throws Exception {
		StringBuffer sb = new StringBuffer();

        // The coding declaration comes first so Python decodes the wrapper's string literals with
        // the job's charset.
        sb.append("# -*- coding: " + getJobBean().getCharset() + " -*-" +  "\n");
        sb.append("\n");

        // appendToPath uses sys, which is imported only when custom library paths are present, and
        // it is called only in that case.
        sb.append("def appendToPath(libDir) :" + "\n");
        sb.append("  sys.path.append(libDir)" + "\n");
        sb.append("  return" + "\n");
        sb.append("\n");
        // getOutValue turns objects that have tolist, such as NumPy arrays, into lists so they
        // print in bracket form; anything else passes through unchanged.
        sb.append("def getOutValue(varValue) :" + "\n");
        sb.append("  if isinstance(varValue,list) == False:" + "\n");
        sb.append("     try:" + "\n");
        sb.append("       return varValue.tolist()" + "\n");
        sb.append("     except Exception:" + "\n");
        sb.append("       return varValue" + "\n");
        sb.append("  else:" + "\n");
        sb.append("     return varValue" + "\n");
        sb.append("\n");
        // getXmlValue escapes &, < and > and turns non-ASCII characters into numeric character
        // references, so the text fits the US-ASCII XML file written below.
        sb.append("def getXmlValue(varValue) :" + "\n");
        sb.append("  s = str(getOutValue(varValue))" + "\n");
        sb.append("  s = s.replace('&','&amp;').replace('<','&lt;').replace('>','&gt;')" + "\n");
        sb.append("  return s.encode('ascii','xmlcharrefreplace').decode('ascii')" + "\n");
        sb.append("\n");

        // Each port name is declared global at module level; names go into the script as they are,
        // so they must be valid Python identifiers.
        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			NamePort stringPort = (NamePort) dataPort;
			sb.append("global " + stringPort.getName() + "\n");
		}

        for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
			NamePort stringPort = (NamePort) dataPort;
			sb.append("global " + stringPort.getName() + "\n");
		}

        sb.append("\n");

        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
			NamePort stringPort = (NamePort) dataPort;

			String variableName = stringPort.getName();
			Class<?> valueType = stringPort.getDataClass();
			Object value = getJobBean().getInputPorts().get(dataPort);

			// Every input port needs a value; a null one stops the job before any script file is
			// written.
			if (value == null)
				throw new Exception(NO_INPUT_VALUE + " " + variableName);

			// Dispatch is on the port's declared class compared by identity, so only these four
			// exact types are accepted.
			if (valueType == Double.class)
                setDoubleVariable(sb, variableName, (Double)value);

            else if (valueType == double[].class)
                setVectorVariable(sb, variableName, (double[]) value);

            else if (valueType == double[][].class)
                setMatrixVariable(sb, variableName, (double[][])value);

            else if (valueType == String.class)
                setStringVariable(sb, variableName, value.toString());

			else
				throw new Exception(UNSUPPORTED_INPUT_VALUE + " " + variableName + ": " + valueType.getName());
		}

        // Built-in variables for working directory, design id, user and project; setStringVariable
        // skips any whose name is null, so unset ones are left out.
        setStringVariable(sb, getJobBean().getCwdVar(), jobDir.getCanonicalPath());
        setStringVariable(sb, getJobBean().getIdVar(), getJobBean().getDesignId());
        setStringVariable(sb, getJobBean().getUserVar(), getJobBean().getUserName());
        setStringVariable(sb, getJobBean().getPrjVar(), getJobBean().getProjectName());

		sb.append("\n");

        sb.append("# update python path" + "\n");

        String customLib = getJobBean().getPythonPath();

        if (customLib != null && !customLib.isEmpty()) {
            // Paths are split on semicolons and each is escaped into a quoted literal: "a;b"
            // produces appendToPath('a') and appendToPath('b').
            String[] libs = customLib.split(";");
            sb.append("import sys " + "\n");
            sb.append("sys.path " + "\n");
            for (int i = 0; i < libs.length; i++) {
                sb.append("appendToPath('" + escapeVar(libs[i].toString()) + "'" + ")\n");
            }
        }

        sb.append("\n");

		// The user script is compiled with its own path as the file name, so tracebacks name that
		// script, and it runs in the wrapper's module globals, where the input variables already
		// live.
		File originalScriptFile = resolve(getJobBean().getScriptFile());
		sb.append("exec(compile(open('" + escapeVar(originalScriptFile.getCanonicalPath()) + "').read(),'" + escapeVar(originalScriptFile.getCanonicalPath()) + "','exec'))" + "\n");
		sb.append("\n");

        // begin output file definition
        sb.append("# VELROTIX properties" );sb.append("\n");
        // Results go to a Java properties XML file whose header declares US-ASCII, matching what
        // getXmlValue produces.
        sb.append("velrotixFile = open('" + escapeVar(outputFile.getCanonicalPath()) + "','w')" + "\n");
        sb.append("velrotixFile.write('<?xml version=\\'1.0\\' encoding=\\'US-ASCII\\'?>')" + "\n");
        sb.append("velrotixFile.write('<!DOCTYPE properties SYSTEM \\'http://java.sun.com/dtd/properties.dtd\\'>')" + "\n");
        sb.append("velrotixFile.write('<properties>')" + "\n");

        for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
			NamePort stringPort = (NamePort) dataPort;
			String variableName = stringPort.getName();
            // Entry keys are the port names, the same keys getOutputValues looks up.
            sb.append("velrotixFile.write('<entry key=\\'" + variableName + "\\'>');" + "\n");
            sb.append("velrotixFile.write(getXmlValue(" + variableName + "));" + "\n");
            sb.append("velrotixFile.write('</entry>\\n');" + "\n");
		}

		String exitVar = getJobBean().getExitVar();
		if (exitVar != null) {
            sb.append("velrotixFile.write('<entry key=\\'" + exitVar + "\\'>');" + "\n");
            // getOutputValues parses this entry with Integer.parseInt, so the variable should hold
            // an integer such as 0 or 3.
            sb.append("velrotixFile.write(str(getOutValue(" + exitVar + ")));" + "\n");
            sb.append("velrotixFile.write('</entry>');" + "\n");
		}

        sb.append("velrotixFile.write('</properties>')" + "\n");
        sb.append("velrotixFile.close();" + "\n");
        // end output file definition

			sb.trimToSize();
		try {
			// An IOException while saving is rewrapped with the wrapper file's path in the
			// message.
			IOUtils.saveToFile(sb.toString(), scriptFile);
		} catch (IOException e) {
			throw new Exception(CANNOT_WRITE_SCRIPT + " " + scriptFile.getCanonicalPath(), e);
		}
	}
	
	// Backslashes and single quotes are escaped, so the text fits in a single-quoted Python literal.
	private static String escapeVar(String var) {
		if (var.indexOf('\\') >= 0) {
			StringBuffer sb = new StringBuffer();
			try {
				int i = 0;
				// Doubles each backslash while copying the text between them: C:\dir\a.py becomes
				// C:\\dir\\a.py; the append after the loop copies what follows the last one.
				for (int l = 0; (l = var.indexOf('\\', i)) >= 0; i = l + 1) {
					sb.append(var.substring(i, l));
					sb.append('\\');
					sb.append('\\');
				}
				sb.append(var.substring(i));
			}
			catch (Exception e) {
			}
			var = sb.toString();
		}
		// Quotes are escaped after backslashes, so the backslash added before a quote is not
		// doubled again.
		return var.replace("'", "\\'");
	}

	// Result methods ------------------------------------------------------------------------------------------------------------------------

	private int getOutputValues() throws Exception {
		// A zero-length file, as createTempFile leaves it, means the wrapper wrote nothing; then
		// no port is filled and the process exit value is returned.
		if (outputFile.length() != 0) {

			Properties properties = new Properties();

			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(outputFile));
			try {
				properties.loadFromXML(bis);
			} finally {
				IOUtils.safeClose(bis);
			}

            for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
				NamePort stringPort = (NamePort) dataPort;

				String variableName = stringPort.getName();
				Class<?> valueType = stringPort.getDataClass();

				// Every declared output must be present in the file; a missing entry fails the
				// job.
				String stringValue = properties.getProperty(variableName);
				if (stringValue == null)
					throw new Exception(NO_OUTPUT_VALUE + " " + variableName);

				try {
					if (valueType == Double.class)
                        getJobBean().getOutputPorts().put(stringPort, Double.valueOf(stringValue));
					
				    else if (valueType == String.class) 
				        getJobBean().getOutputPorts().put(stringPort, stringValue);
				    
                    else if (valueType == double[][].class) {
                        // Python prints lists in bracket form such as [[1.0, 2.0], [3.0, 4.0]],
                        // and that text is handed to jscriptStringToJavaObject to build the array.
                        double[][] matrix = (double[][]) StringUtils.jscriptStringToJavaObject(stringValue, double[][].class);
                        getJobBean().getOutputPorts().put(stringPort, matrix);
                    } 
                    
                    else if (valueType == double[].class) {
                        double[] vector = (double[]) StringUtils.jscriptStringToJavaObject(stringValue, double[].class);
                        getJobBean().getOutputPorts().put(stringPort, vector);
                    }
                    else 
                        throw new Exception(UNSUPPORTED_OUTPUT_VALUE + " " + variableName + ": " + valueType.getName());

				} catch (Exception ex) {
					// Any conversion failure, including the unsupported-type exception thrown just
					// above, is rewrapped with the variable name and the cause's message.
					throw new Exception(CANNOT_READ_VALUE + " " + variableName + ": " + ex.getMessage(), ex);
				}
			}

			String exitVar = getJobBean().getExitVar();
			if (exitVar != null) {

				// If the exit entry is absent the code falls through to the process exit value; if
				// present it must parse as an int, so "0" gives 0 but "0.0" fails.
				String exitStr = (String) properties.get(exitVar);

				if (exitStr != null) {
					try {
						return Integer.parseInt(exitStr);
					} catch (Exception ex) {
						throw new Exception(CANNOT_READ_VALUE + " " + exitVar, ex);
					}
				}
			}
		}
		// Also reached when no exit variable is configured or the script never set it.
		return extProcess.getExitValue();
	}

	//	Info methods ------------------------------------------------------------------------------------------------------------------------

	public String performTest(int step) throws Exception {
		// Step numbers follow the order of names in PythonIntegrationHelper.getTestSet: 0 checks
		// the interpreter file, 1 its version.
		switch (step) {
        case 0:
            return checkExist();
        case 1:
            return checkVersion();
        default:
            throw new IllegalArgumentException("No such test");
		}
	}
	
	private String checkExist() throws Exception {
		File pythonexe = PythonNodeManager.getNodePreferences().getPythonEXEFile();
		if (pythonexe == null)
			throw new Exception(FILE_NOT_FOUND);
		if (!pythonexe.exists())
			throw new Exception(FILE_NOT_FOUND + " " + pythonexe.getCanonicalPath());

		return pythonexe.getCanonicalPath();
	}

	private String checkVersion() throws Exception {
		// Overwrites the wrapper file with the bundled info script from the classpath and runs it
		// through launch, so setup must already have created scriptFile and set the log paths.
		IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(INFO_SCRIPT), scriptFile);
		try {
			launch();
			waitProcess();

			String stdOut = IOUtils.stringFromFile(logOut, "");
			String stdErr = IOUtils.stringFromFile(logErr, "");
			// Success needs empty stderr and non-empty stdout, and stdout is returned as the
			// version text; otherwise stderr is put into the error.
			if (stdErr.isEmpty() && !stdOut.isEmpty())
				return stdOut;
			
			throw new Exception(VERSION_ERROR + ": " + stdErr);
		}
		finally {
			cleanUp();
		}
	}
}
