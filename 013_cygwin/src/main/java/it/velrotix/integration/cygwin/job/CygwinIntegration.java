/*
 * Runs a Cygwin shell script as an agent job on Windows, passing data in through environment
 * variables and reading results back from a properties file. start launches the shell with the
 * script path as its argument, polls until the Win32Process is done, reads the output port values
 * and returns the exit value, and it always releases the process in its finally block. init must
 * run before launch, because it finds the spelling of the path variable, and setup must run before
 * it to resolve the job directory and log files. performTest runs four numbered diagnostics
 * against the configured shell.
 */
package it.velrotix.integration.cygwin.job;

import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CygwinIntegration extends IntegrationJob<CygwinJobBean>  {
    private static final String CYGWIN_SHELL_LABEL = CygwinNodeManager.getString("cygwin.job.shell");
    private static final String NO_INPUT_VALUE = CygwinNodeManager.getString("cygwin.error.no.input.value");
    private static final String UNSUPPORTED_INPUT = CygwinNodeManager.getString("cygwin.error.unsupported.input.value");
    private static final String UNSUPPORTED_OUTPUT_VALUE = CygwinNodeManager.getString("cygwin.error.unsupported.output.value");
    private static final String NO_OUTPUT_VALUE = CygwinNodeManager.getString("cygwin.error.no.output.value");
    private static final String ERROR_OUT_VALUES = CygwinNodeManager.getString("cygwin.error.server.out.values");
    private static final String ERROR_ILLEGAL_ARCH = CygwinNodeManager.getString("cygwin.error.illegal.arch");
    private static final String ERROR_EXIT_VALUE = CygwinNodeManager.getString("cygwin.error.exit.value");
    private static final String FILE_NOT_FOUND = CygwinNodeManager.getString("cygwin.error.file.not.found");
    private static final String USER_NAME = "user.name";
    private static final String APPL_ENV_OUT = "APPL_OUT_ENV";

    /**
     * Resolved by setup; holds the stdout and stderr files.
     */
    private File jobLogDir;
    /**
     * Resolved by setup; the working directory of the launched shell and the base for the output
     * properties file.
     */
    private File jobDir;
    private Win32Process w32process;
    /**
     * Real key of the path variable in the JVM environment (for example "Path"). getEnvironment
     * puts under this key so it replaces the entry copied into its case-sensitive Hashtable
     * instead of adding a second one.
     */
    private String pathVarName;
    private File stdOut;
    private File stdErr;

    public void init() throws Exception {
        // Stops at the first key matching "PATH" in any case; the field stays null if none
        // matches.
        for (String key : System.getenv().keySet()) {
            if (key.equalsIgnoreCase("PATH")) {
                pathVarName = key;
                break;
            }
        }
    }

    public void setup() throws Exception {
        jobDir = resolve(getJobBean().getJobDir());
        jobLogDir = resolve(getJobBean().getJobLogDir());
        // Both files go to Win32Process, which receives the shell's output streams.
        stdOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        stdErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
    }

    private void launch() throws Exception {
        ProcessBuilder process = new ProcessBuilder();
        process.command(getCommands());
        // The command, the environment and the working directory are all set on the builder before
        // it is passed to Win32Process.
        process.environment().putAll(getEnvironment());
        process.directory(jobDir);
        w32process = new Win32Process(process, stdOut, stdErr);
        // CREATE_NO_WINDOW | CREATE_BREAKAWAY_FROM_JOB | CREATE_NEW_PROCESS_GROUP
        w32process.setProcessCreationFlags(150995456);
        // A zero result only produces a warning; the job goes on running.
        int result = w32process.launch();
        if (result == 0) {
            System.err.println("The cmd process isn't started in the process JOB: timeout and kill may not function properly.");
        }
    }

    /**
     * Starts from a copy of the JVM environment so the script inherits it. Each input port then
     * becomes a variable named after the port, for example a Double port "x" holding 2.5 yields
     * x=2.5. A missing value, or a type other than Double or String, aborts before launch.
     */
    private Map<String, String> getEnvironment() throws Exception {
        Map<String, String> env = new Hashtable<String, String>();
        env.putAll(System.getenv());

        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();
            Object value = getJobBean().getInputPorts().get(dataPort);
            if (value == null) {
                throw new Exception(String.format(NO_INPUT_VALUE, variableName));
            }
            if (valueType == Double.class) {
                env.put(variableName, value.toString());
            } else if (valueType == String.class) {
                env.put(variableName, value.toString());
            } else {
                throw new Exception(String.format(UNSUPPORTED_INPUT, variableName, valueType.getName()));
            }
        }

        // Each optional variable is exported only when the bean names it: the job directory path,
        // the design id, the JVM user.name and the project name.
        if (getJobBean().getPwdVar() != null)
            env.put(getJobBean().getPwdVar(), jobDir.getAbsolutePath());
        if (getJobBean().getIdVar() != null)
            env.put(getJobBean().getIdVar(), getJobBean().getDesignId());
        if (getJobBean().getUserVar() != null)
            env.put(getJobBean().getUserVar(), System.getProperty(USER_NAME));
        if (getJobBean().getPrjVar() != null)
            env.put(getJobBean().getPrjVar(), getJobBean().getProjectName());
        // Tells the script, through APPL_OUT_ENV, which file to write; getOutputValues reads that
        // same name back from the job directory.
        if (getJobBean().getOutFilename() != null) {
            env.put(APPL_ENV_OUT, getJobBean().getOutFilename());
        }

        // Prepends the Cygwin bin directory, so with C:\cygwin\bin and an inherited path
        // "C:\Windows" the result is "C:\cygwin\bin;C:\Windows" and Cygwin tools are found first.
        // With no bin directory the inherited path is left alone.
        File binDir = CygwinNodeManager.getNodePreferences().getCygwinBinDir();
        if (binDir != null) {
            StringBuffer path = new StringBuffer();
            path.append(binDir.getAbsolutePath()).append(File.pathSeparator).
                    append(System.getenv(pathVarName));
            path.trimToSize();
            env.put(pathVarName, path.toString());
        }
        //NO DOS WARNING
        env.put("CYGWIN", "nodosfilewarning");
        return env;
    }

    /**
     * The command line is just the shell's absolute path followed by the script's absolute path. A
     * null shell is reported by its label because there is no path to show, while a configured but
     * missing shell is reported by its path.
     */
    private List<String> getCommands() throws Exception {
        List<String> args = new ArrayList<String>();
        File cygwinFile = CygwinNodeManager.getNodePreferences().getCygwinShellFile();
        if (cygwinFile == null) {
            throw new Exception(String.format(FILE_NOT_FOUND, CYGWIN_SHELL_LABEL));
        }
        if (!cygwinFile.exists()) {
            throw new Exception(String.format(FILE_NOT_FOUND, cygwinFile));
        }
        File scriptFile = resolve(getJobBean().getScriptFile());
        args.add(cygwinFile.getAbsolutePath());
        args.add(scriptFile.getAbsolutePath());
        return args;
    }

    /**
     * Failures while killing are printed to stderr, not propagated to the caller.
     */
    public void kill() {
        try {
            w32process.kill();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dispose() {
        cleanUp();
    }

    /**
     * Polls every 10 ms with no timeout of its own; stopping early depends on kill.
     */
    public void waitProcess() throws Exception {
        while (!isProcessDone()) {
            Thread.sleep(10);
        }
    }

    public boolean isProcessDone() throws Exception {
        return w32process.isDone();
    }

    /**
     * Skipped entirely when there are no output ports. Otherwise the properties file in the job
     * directory must exist, and an IOException while reading it becomes the generic out-values
     * error. Every port must have a key, so a file with "y=3.0" fills a Double port "y" with 3.0,
     * and non-numeric text for a Double port throws NumberFormatException.
     */
    public void getOutputValues() throws Exception {
        if (!getJobBean().getOutputPorts().keySet().isEmpty()) {
            File envFile = new File(jobDir, getJobBean().getOutFilename());
            if (!envFile.exists()) {
                throw new Exception(String.format(FILE_NOT_FOUND, envFile.getAbsolutePath()));
            }
            Hashtable<String, String> shProperties;
            try {
                shProperties = IOUtils.getProperties(envFile);
            } catch (IOException e) {
                throw new Exception(ERROR_OUT_VALUES);
            }

            for (DataPort port : getJobBean().getOutputPorts().keySet()) {
                NamePort stringPort = (NamePort) port;
                String variableName = stringPort.getName();
                Class<?> valueType = stringPort.getDataClass();
                String stringValue = shProperties.get(variableName);

                if (stringValue == null) {
                    throw new Exception(String.format(NO_OUTPUT_VALUE, variableName));
                }
                if (valueType == Double.class) {
                    getJobBean().getOutputPorts().put(stringPort, new Double(stringValue));
                } else if (valueType == String.class) {
                    getJobBean().getOutputPorts().put(stringPort, stringValue);
                } else {
                    throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE, variableName, valueType.getName()));
                }
            }
        }
    }

    public int getProcessExitValue() throws Exception {
        return w32process.getExitValue();
    }

    /**
     * Outputs are read only after the process is done, and the exit value is returned only after
     * they are parsed, so a missing output fails the job even on exit code 0.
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

    /**
     * The null check covers a launch that failed before the Win32Process was created.
     */
    private void cleanUp() {
        if (w32process != null)
            w32process.cleanUp();
    }

    public boolean isAlive() {
        return true;
    }

    /**
     * Step numbers follow the order of the labels in CygwinIntegrationHelper.getTestSet: 0 shell
     * exists, 1 version, 2 environment, 3 architecture. Any other step throws
     * IllegalArgumentException.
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
        }
        throw new IllegalArgumentException("No such test");
    }

    /**
     * Refuses on Unix systems; otherwise it applies the same null and existence checks as
     * getCommands and returns the shell's path.
     */
    private String shellExists() throws Exception {
        if (ShellEnvironment.isUnixSystem())
            throw new Exception(ERROR_ILLEGAL_ARCH);
        File cygwinFile = CygwinNodeManager.getNodePreferences().getCygwinShellFile();
        if (cygwinFile == null) {
            throw new Exception(String.format(FILE_NOT_FOUND, CYGWIN_SHELL_LABEL));
        }
        if (!cygwinFile.exists()) {
            throw new Exception(String.format(FILE_NOT_FOUND, cygwinFile));
        }
        return cygwinFile.getAbsolutePath();
    }

    /**
     * The spelling of the path variable in the process environment (for example "Path"), so a
     * put replaces it instead of adding a second entry; "PATH" when there is none.
     */
    private static String pathKey(ProcessBuilder process) {
        // Keeps the existing spelling of the path key in the builder's environment, falling back
        // to "PATH" if no key matches in any case.
        for (String key : process.environment().keySet()) {
            if (key.equalsIgnoreCase("PATH"))
                return key;
        }
        return "PATH";
    }

    /**
     * Runs the shell with -c "uname -a" under the same prepended path as a real job. A non-zero
     * status throws with the status appended, and on success stdout and stderr are returned joined
     * by a newline.
     */
    private String checkVersion() throws Exception {
        StringWriter strOutWriter = new StringWriter();
        PrintWriter outWriter = new PrintWriter(strOutWriter);
        StringWriter strErrWriter = new StringWriter();
        PrintWriter errWriter = new PrintWriter(strErrWriter);
        File shellFile = CygwinNodeManager.getNodePreferences().getCygwinShellFile();
        File binDir = CygwinNodeManager.getNodePreferences().getCygwinBinDir();
        try {
            ProcessBuilder process = new ProcessBuilder(shellFile.getAbsolutePath(), "-c", "uname -a");
            if (binDir != null)
                process.environment().put(pathKey(process), binDir.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
            int status = NativeProcess.exec(process, outWriter, errWriter, 100);

            if (status != 0) {
                throw new Exception(ERROR_EXIT_VALUE + " = " + status);
            } else
                return strOutWriter.toString() + "\n" + strErrWriter.toString();
        } finally {
            outWriter.close();
            errWriter.close();
        }
    }

    /**
     * The "uname -s" output must start with "CYGWIN". That check comes before the exit status, so
     * a non-Cygwin result is reported as an architecture error even if the command also failed.
     */
    private String checkArchitecture() throws Exception {
        StringWriter strOutWriter = new StringWriter();
        PrintWriter outWriter = new PrintWriter(strOutWriter);
        StringWriter strErrWriter = new StringWriter();
        PrintWriter errWriter = new PrintWriter(strErrWriter);
        File shellFile = CygwinNodeManager.getNodePreferences().getCygwinShellFile();
        File binDir = CygwinNodeManager.getNodePreferences().getCygwinBinDir();
        try {
            ProcessBuilder process = new ProcessBuilder(shellFile.getAbsolutePath(), "-c", "uname -s");
            if (binDir != null)
                process.environment().put(pathKey(process), binDir.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
            int status = NativeProcess.exec(process, outWriter, errWriter, 100);
            String arch = strOutWriter.toString();
            if (!arch.startsWith("CYGWIN"))
                throw new Exception(ERROR_ILLEGAL_ARCH );
            if (status != 0) {
                throw new Exception(ERROR_EXIT_VALUE + " = " + status);
            } else
                return strOutWriter.toString() + "\n" + strErrWriter.toString();
        } finally {
            outWriter.close();
            errWriter.close();
        }
    }

    /**
     * Lists the shell's environment with "env" so the prepended path and inherited variables can
     * be inspected. It fails on a non-zero status like the other checks.
     */
    private String checkEnvironment() throws Exception {
        StringWriter strOutWriter = new StringWriter();
        PrintWriter outWriter = new PrintWriter(strOutWriter);
        StringWriter strErrWriter = new StringWriter();
        PrintWriter errWriter = new PrintWriter(strErrWriter);
        File shellFile = CygwinNodeManager.getNodePreferences().getCygwinShellFile();
        File binDir = CygwinNodeManager.getNodePreferences().getCygwinBinDir();
        try {
            ProcessBuilder process = new ProcessBuilder(shellFile.getAbsolutePath(), "-c", "env");
            if (binDir != null)
                process.environment().put(pathKey(process), binDir.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
            int status = NativeProcess.exec(process, outWriter, errWriter, 10);
            if (status != 0) {
                throw new Exception(ERROR_EXIT_VALUE + " = " + status);
            } else
                return strOutWriter.toString() + "\n" + strErrWriter.toString();
        } finally {
            outWriter.close();
            errWriter.close();
        }
    }
}
