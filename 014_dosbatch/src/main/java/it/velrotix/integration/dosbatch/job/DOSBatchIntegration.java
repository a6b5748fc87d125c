/*
 * Runs a DOS batch script as an integration job and maps its inputs and outputs onto the job
 * bean's ports. start drives the sequence. startProcess resolves the job and log directories,
 * builds the environment from the input ports and optional job variables, and launches either the
 * shared driver in fork mode or a Win32 process otherwise. waitProcess polls until the process
 * ends, getOutputValues reads a properties file from the job directory into the output ports, and
 * the exit value is returned. The running process is held in extProc, which kill, dispose and
 * cleanUp act on, while performTest runs three diagnostic checks on the shell.
 */
package it.velrotix.integration.dosbatch.job;

import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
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

public class DOSBatchIntegration extends IntegrationJob<DOSBatchJobBean>
{
    private static final String DOS_CMD_LABEL = DOSBatchNodeManager.getString("dosbatch.job.cmd");
    private static final String NO_OUTPUT_VALUE =
            DOSBatchNodeManager.getString("dosbatch.error.no.output.value");
    private static final String UNSUPPORTED_OUTPUT =
            DOSBatchNodeManager.getString("dosbatch.error.unsupported.output.value");
    private static final String FILE_NOT_FOUND =
            DOSBatchNodeManager.getString("dosbatch.error.file.not.found");
    private static final String UNSUPPORTED_INPUT =
            DOSBatchNodeManager.getString("dosbatch.error.unsupported.input.value");
    private static final String NO_INPUT_VALUE =
            DOSBatchNodeManager.getString("dosbatch.error.no.input.value");
    private static final String ERROR_OUT_VALUES =
            DOSBatchNodeManager.getString("dosbatch.error.server.out.values");
    private static final String NO_DRIVER_FOR_SCRIPT =
            DOSBatchNodeManager.getString("dosbatch.error.no.driver");
    private static final String DRIVER_PREFIX =
            DOSBatchNodeManager.getString("dosbatch.job.driver.name.prefix");
    private static final String DRIVER_SUFFIX =
            DOSBatchNodeManager.getString("dosbatch.job.driver.name.suffix");
    private static final String MISSING_DOSBATCH_SH =
            DOSBatchNodeManager.getString("dosbatch.error.no.cmd");	
    private static final String ERROR_ILLEGAL_ARCH =
            DOSBatchNodeManager.getString("dosbatch.error.illegal.os");
    private static final String ERROR_EXIT_VALUE =
            DOSBatchNodeManager.getString("dosbatch.error.exit.value");
    /**
     * Environment variable that receives the bean's output file name, so the script knows which
     * file getOutputValues will read back.
     */
    private static final String APPL_ENV_OUT = "APPL_OUT_ENV";
    /**
     * APPL_STDOUT and APPL_STDERR are set only in fork mode, and hand the driver the paths of the
     * stdout and stderr log files.
     */
    private static final String APPL_STDOUT = "APPL_STDOUT";
    private static final String APPL_STDERR = "APPL_STDERR";
    /**
     * Resolved in startProcess; getEnvironment and getOutputValues rely on jobDir being set there
     * first.
     */
    private File jobDir;
    private File jobLogDir;
    /**
     * The launched process, null until startProcess creates it, so kill, dispose and cleanUp check
     * for null.
     */
    private ExtProcess extProc;
    /**
     * Resolved once when the class loads; getCommands fails the job when it is null or the file is
     * absent.
     */
    private final static File DOS_CMD = Resources.getGlobalFile(DOS_CMD_LABEL);
    private static final String USER_NAME = "user.name";

    /**
     * Starts from a copy of the system environment, adds one variable per input port, then adds
     * the optional job variables. Later puts win, so a job variable with the same name as an input
     * port or system variable replaces it. Every input must be non-null and typed Double or
     * String, or the whole job fails.
     */
    private Map<String, String> getEnvironment() throws Exception
    {
        Map<String, String> env = new Hashtable<String, String>();
        env.putAll(System.getenv());
        for (DataPort dataPort : getJobBean().getInputPorts().keySet())
        {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();
            Object value = getJobBean().getInputPorts().get(dataPort);
            if (value == null)
            {
                throw new Exception(String.format(NO_INPUT_VALUE, variableName));
            }
            // Math.round and the comparison pick the form. 3.0 rounds to 3, equals 3.0, and is
            // sent as "3" rather than "3.0". 2.5 rounds to 3, differs, and is sent as "2.5".
            // Values beyond the long range round to a clamped long that differs, so 1e20 is sent
            // as "1.0E20".
            if (valueType == Double.class)
            {
                // Whole-valued doubles are passed as integers, without
                // decimal point or exponent
                Double valueDouble =
                        (Double) getJobBean().getInputPorts().get(dataPort);
                long valueLong = Math.round(valueDouble);
                if (valueDouble.equals((double) valueLong))
                {
                    env.put(variableName, Long.toString(valueLong));
                }
                else
                {
                    env.put(variableName, value.toString());
                }
            }
            else if (valueType == String.class)
            {
                env.put(variableName, value.toString());
            }
            else
            {
                throw new Exception(String.format(UNSUPPORTED_INPUT,
                        variableName, valueType.getName()));
            }
        }
        // Each optional variable is set only when its name is configured. The working-directory
        // one uses jobDir, so startProcess must resolve jobDir before calling this.
        if (getJobBean().getPwdVar() != null)
        {
            env.put(getJobBean().getPwdVar(), jobDir.getAbsolutePath());
        }
        if (getJobBean().getIdVar() != null)
        {
            env.put(getJobBean().getIdVar(), getJobBean().getDesignId());
        }
        if (getJobBean().getUserVar() != null)
        {
            env.put(getJobBean().getUserVar(), System.getProperty(USER_NAME));
        }
        if (getJobBean().getPrjVar() != null)
        {
            env.put(getJobBean().getPrjVar(), getJobBean().getProjectName());
        }
        if (getJobBean().getOutFilename() != null)
        {
            env.put(APPL_ENV_OUT, getJobBean().getOutFilename());
        }
        return env;
    }

    /**
     * Validates the global cmd file, then returns the argument list for the non-fork launch: the
     * script's absolute path followed by the priority string.
     */
    private List<String> getCommands() throws Exception
    {
        List<String> args = new ArrayList<String>();
        if (DOS_CMD == null)
        {
            throw new Exception(String.format(FILE_NOT_FOUND, DOS_CMD_LABEL));
        }
        if (!DOS_CMD.exists())
        {
            throw new Exception(String.format(FILE_NOT_FOUND,
                    DOS_CMD.getAbsolutePath()));
        }
        File scriptFile = resolve(getJobBean().getScriptFile());
        args.add(scriptFile.getAbsolutePath());
        args.add(getJobBean().getPriority());
        return args;
    }

    private int getProcessExitValue() throws Exception
    {
        return extProc.getExitValue();
    }

    /**
     * Polls in 10 ms steps with no timeout of its own, and returns only once the process reports
     * done.
     */
    private void waitProcess() throws Exception
    {
        while (!isProcessDone())
        {
            Thread.sleep(10);
        }
    }

    private boolean isProcessDone() throws Exception
    {
        return extProc.isDone();
    }

    /**
     * Does nothing when there are no output ports. Otherwise the output file named in the bean
     * must exist in the job directory and is read as properties. Each port takes the value stored
     * under its name, parsed with Double.valueOf for Double ports, so malformed numeric text fails
     * with NumberFormatException. A missing key or any other port type fails the job.
     */
    private void getOutputValues() throws Exception
    {
        if (!getJobBean().getOutputPorts().keySet().isEmpty())
        {
            Map<String, String> dosProperties;
            File envFile = new File(jobDir,getJobBean().getOutFilename());
            if (!envFile.exists())
            {
                throw new Exception(String.format(FILE_NOT_FOUND,
                        envFile.getAbsolutePath()));
            }
            try
            {
                dosProperties = IOUtils.getProperties(envFile);
            }
            catch (IOException e)
            {
                throw new Exception(ERROR_OUT_VALUES, e);
            }
            for (DataPort port : getJobBean().getOutputPorts().keySet())
            {
                NamePort stringPort = (NamePort) port;
                String variableName = stringPort.getName();
                Class<?> valueType = stringPort.getDataClass();
                String stringValue = dosProperties.get(variableName);
                if (stringValue == null)
                {
                    throw new Exception(String.format(NO_OUTPUT_VALUE,
                            variableName));
                }
                if (valueType == Double.class)
                {
                    getJobBean().getOutputPorts().put(stringPort,
                            Double.valueOf(stringValue));
                }
                else if (valueType == String.class)
                {
                    getJobBean().getOutputPorts().put(stringPort, stringValue);
                }
                else
                {
                    throw new Exception(String.format(UNSUPPORTED_OUTPUT,
                            variableName, valueType.getName()));
                }
            }
        }
    }

    /**
     * Both branches run in jobDir and share the environment from getEnvironment. Fork mode runs
     * the shared driver with the script path and priority as arguments, and passes the log paths
     * through environment variables. The other branch runs the getCommands list and hands the log
     * files and creation flags to Win32Process.
     */
    private void startProcess() throws Exception
    {
        jobLogDir = resolve(getJobBean().getJobLogDir());
        jobDir = resolve(getJobBean().getJobDir());
        File stdErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        File stdOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        if(getJobBean().getMode() == JobDispatcher.ExecutionMode.FORK_MODE)
        {
            File driver = getDriver();
            File scriptFile = resolve(getJobBean().getScriptFile());
            // In fork mode the script file itself is checked here; the other branch validates only
            // the cmd file.
            if(!scriptFile.exists())
            {
                throw new Exception(String.format(FILE_NOT_FOUND, scriptFile));
            }
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(jobDir);
            pb.command().add(driver.getAbsolutePath());
            pb.command().add(scriptFile.getAbsolutePath());
            pb.command().add(getJobBean().getPriority());
            pb.environment().putAll(getEnvironment());
            pb.environment().put(APPL_STDOUT, stdOut.getAbsolutePath());
            pb.environment().put(APPL_STDERR, stdErr.getAbsolutePath());
            extProc = new NativeProcess(pb,null,null);
        }
        else
        {
            ProcessBuilder process = new ProcessBuilder();
            process.command(getCommands());	
            process.environment().putAll(getEnvironment());
            process.directory(jobDir);
            // CREATE_BREAKAWAY_FROM_JOB | CREATE_NO_WINDOW
            int flags = 150995456;
            Win32Process w32process = new Win32Process(process, stdOut, stdErr, flags, true);
            extProc = w32process;
            // A zero result only logs a warning to stderr, and the job carries on with the process
            // already started.
            int result = w32process.launch();
            if (result == 0)
            {
                System.err.println("The cmd process isn't started in the process JOB: " +
                        "timeout and kill may not function properly.");
            }
        }
    }

    /**
     * Runs the whole job synchronously. Output values are read before the exit value is returned,
     * so a missing or incomplete output file ends in an exception rather than an exit code.
     * cleanUp runs in every case, including on failure.
     */
    public int start() throws Exception
    {
        try
        {
            startProcess();
            waitProcess();
            getOutputValues();
            return getProcessExitValue();
        }
        finally
        {
            cleanUp();
        }
    }

    private void cleanUp()
    {
        if (extProc != null)
        {
            extProc.cleanUp();
        }
    }

    public void init() throws Exception
    {
        // Not used.
    }

    /**
     * Failures while killing are printed rather than thrown, so callers never see an exception
     * from this method.
     */
    public void kill()
    {
        try
        {
            if (extProc != null)
            {
                extProc.kill();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void dispose()
    {
        if(extProc != null)
        {
            extProc.cleanUp();
        }
    }

    public boolean isAlive()
    {
        return true;
    }

    /**
     * Writes the bundled driver resource to a uniquely named temp file with DOS line endings,
     * makes it executable for the owner only, and schedules it for deletion at JVM exit.
     */
    private File createDriver() throws Exception
    {
        File driver = File.createTempFile(DRIVER_PREFIX,DRIVER_SUFFIX,
                getTempDir());
        try
        {
            IOUtils.asciiFileFromInputStream(
                DOSBatchIntegration.class.getClassLoader().
                    getResourceAsStream(DOSBatchNode.DOSBATCH_DRIVER),
                driver,LineSeparator.DOS.getSeparator());
            driver.setExecutable(true, true);
            driver.deleteOnExit();
            return driver;
        }
        catch(Exception ex)
        {
            throw new Exception(
                String.format(NO_DRIVER_FOR_SCRIPT, driver.getAbsolutePath()),
                    ex);
        }
    }

    /**
     * Static lock shared by every job in this JVM, guarding creation of the fixed-name driver
     * file.
     */
    private final static Object MUTEX = new Object();

    /**
     * Uses one fixed-name driver per temp directory. It is written from the bundled resource, with
     * DOS line endings, only when not already readable, and later jobs reuse it. The lock keeps
     * concurrent jobs from writing the same file at once.
     */
    private File getDriver() throws Exception
    {
        synchronized(MUTEX)
        {
            File driver = new File(resolve(getJobBean().getTempDir()), DRIVER_PREFIX + DRIVER_SUFFIX);
            if(!driver.canRead())
            {
                try
                {
                    IOUtils.asciiFileFromInputStream(DOSBatchIntegration.class.getClassLoader().
                        getResourceAsStream(DOSBatchNode.DOSBATCH_DRIVER), driver, LineSeparator.DOS.getSeparator());
                    driver.setExecutable(true, true);
                }
                catch(Exception ex)
                {
                    throw new Exception(
                        String.format(NO_DRIVER_FOR_SCRIPT, driver.getAbsolutePath()), ex);
                }
            }
            return driver;
        }
    }

    /**
     * Step indices 0, 1 and 2 follow the order of the three labels from
     * DOSBatchIntegrationHelper.getTestSet; any other step throws IllegalArgumentException.
     */
    public String performTest(int step) throws Exception
    {
        switch(step)
        {
            case 0:
            {
                return shellExists();
            }
            case 1:
            {
                return checkVersion();
            }
            case 2:
            {
                return checkEnvironment();
            }
            default:
            {
                throw new IllegalArgumentException("No such test");
            }
        }
    }

    /**
     * Fails on Unix-like systems, then returns the absolute path of the node's cmd file when it
     * exists.
     */
    private String shellExists() throws Exception
    {
        if (ShellEnvironment.isUnixSystem())
        {
            throw new Exception(ERROR_ILLEGAL_ARCH);
        }
        if (DOSBatchNode.DOS_CMD != null && DOSBatchNode.DOS_CMD.exists())
        {
            return DOSBatchNode.DOS_CMD.getAbsolutePath();
        }
        else
        {
            throw new Exception(MISSING_DOSBATCH_SH);
        }
    }

    /**
     * Runs the DOSBatchNode.DOS_CMD_LABEL command with /c ver and returns its stdout, a newline,
     * then its stderr. A non-zero status becomes an exception carrying the status. The writers are
     * closed in finally even on failure.
     */
    private String checkVersion() throws Exception
    {
        StringWriter strOutWriter = new StringWriter();
        PrintWriter outWriter = new PrintWriter(strOutWriter);
        StringWriter strErrWriter = new StringWriter();
        PrintWriter errWriter = new PrintWriter(strErrWriter);
        try
        {
            ProcessBuilder process = new ProcessBuilder(DOSBatchNode.DOS_CMD_LABEL,"/c",
                    "ver");
            int status = NativeProcess.exec(process,outWriter,errWriter,100);
            if (status != 0)
            {
                throw new Exception(ERROR_EXIT_VALUE + " = " + status);
            }
            return strOutWriter.toString() + "\n" + strErrWriter.toString();
        }
        finally
        {
            outWriter.close();
            errWriter.close();
        }
    }
    
    /**
     * Follows the same pattern as checkVersion, but lists the shell environment with /c set and
     * passes 10 rather than 100 as the last NativeProcess.exec argument.
     */
    private String checkEnvironment() throws Exception
    {
        StringWriter strOutWriter = new StringWriter();
        PrintWriter outWriter = new PrintWriter(strOutWriter);
        StringWriter strErrWriter = new StringWriter();
        PrintWriter errWriter = new PrintWriter(strErrWriter);
        try
        {
            ProcessBuilder pb = new ProcessBuilder(DOSBatchNode.DOS_CMD_LABEL, "/c", "set");
            int status = NativeProcess.exec(pb,outWriter,errWriter,10);
            if (status != 0)
            {
                throw new Exception(ERROR_EXIT_VALUE + " = " + status);
            }
            return strOutWriter.toString() + "\n" + strErrWriter.toString();
        }
        finally
        {
            outWriter.close();
            errWriter.close();
        }
    }
}
