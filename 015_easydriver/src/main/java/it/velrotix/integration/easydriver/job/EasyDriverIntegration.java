/*
 * Runs one EasyDriver job. start unpacks the bean's URIs and maps into fields, applies replace
 * rules to write the input files into the job directory, and launches the driver script with job
 * data and port values as environment variables. After the script exits, start mines the output
 * files with mining rules and writes the results back into the bean's output port map. The fields
 * set by unpackBean are shared by every later step, so it runs first. On Windows the script is run
 * directly through Win32Process; otherwise it goes through the shell wrapper that init extracts,
 * so init must run before start.
 */
package it.velrotix.integration.easydriver.job;

import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.textfile.miningrule.MiningRuleInterpreter;
import it.velrotix.textfile.miningrule.processor.OutputTemplateProcessor;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.processor.InputTemplateProcessor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the main class for EasyDriver.
 */
public class EasyDriverIntegration extends IntegrationJob<EasyDriverJobBean>
{

    /**
     * Localized messages are looked up once, when the class loads; NO_INPUT_VALUE is used as a
     * format pattern that receives the variable name.
     */
    private static final String ERROR_EXECUTE = EasyDriverNodeManager.getString("easydriver.error.execute"); //$NON-NLS-1$
    private static final String ERROR_CREATING = EasyDriverNodeManager.getString("easydriver.error.create"); //$NON-NLS-1$
    private static final String FILE_EXIST = EasyDriverNodeManager.getString("easydriver.error.file.exist"); //$NON-NLS-1$
    private static final String ERROR_PROCESSING_TEMPLATE = EasyDriverNodeManager.getString("easydriver.error.processing.template"); //$NON-NLS-1$
    private static final String CANNOT_FIND_FILE_ERROR = EasyDriverNodeManager.getString("easydriver.error.file"); //$NON-NLS-1$
    private static final String CANNOT_DELETE_FILE = EasyDriverNodeManager.getString("easydriver.error.cannot.delete"); //$NON-NLS-1$
	private static final String NO_INPUT_VALUE = EasyDriverNodeManager.getString("easydriver.error.no.input.value"); //$NON-NLS-1$


    /**
     * This and the maps below are filled by unpackBean at the start of start.
     */
    private File jobLogDir;
    private File jobDir;
    /**
     * Null until launchDriver creates it, which is why kill and dispose check for null.
     */
    private ExtProcess process;
    private File scriptFile;
    private Map<String, URI> inputFileTemplates; // key filename value the path
    private Map<String, Integer> inputTabMap; // key filename Value tabsize
    private Map<String, String> inputCharsetMap; //key filename Value charsetname
    private Map<String, String> outFileTemplates; //key filename Value filename in the absolute job directory
    private Map<String, String> outputCharsetList; //key filename Value charsetname
    /**
     * Rebuilt by each call of initProcessBuilder.
     */
    private ProcessBuilder processBuilder;
    /**
     * Set by init only on Unix systems; initProcessBuilder uses it on every non-Windows system.
     */
    private File driver;

    /**
     * Classpath resource that createDriver copies into the temp directory.
     */
    private static final String driverResource = "it/velrotix/integration/easydriver/resources/scripts/ShDriver.sh";

    /*
     * The inputFileTemplates map contains as value the template path.
     * The method returns only the file
     */
    /**
     * Get the file associated to thefileName key 
     * @param fileName the key
     * @throws Exception 
     */
    private File getInputTemaplateFile(String fileName) throws Exception
    {
        // Resolves the relative URI stored for the template name into a local file.
        return getUriHandler().resolve(inputFileTemplates.get(fileName));
    }

    /**
     * Executed at startup
     * @throws Exception
     */
    public void init() throws Exception
    {
        createTempDir();   //files are unpacked and created here before running
        if (ShellEnvironment.isUnixSystem())// get from resources the driver file
        {
            driver = createDriver();
        }
    }

    /**
     * Defines the ShDriver.sh file for Unix execution
     * @return the file
     * @throws Exception
     */
    private File createDriver() throws Exception
    {
        // The temp file gets a unique name that starts with "shdriver" and ends with ".sh", inside
        // the job's temp directory.
        File cmd_driver = File.createTempFile("shdriver", ".sh", getTempDir());

        try
        {
            // Written with Unix line separators whatever the host, so the shell reads the lines
            // without stray carriage returns.
            IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(driverResource),
                    cmd_driver, LineSeparator.UNIX.getSeparator());
            // Executable for the owner only.
            cmd_driver.setExecutable(true, true);
            cmd_driver.deleteOnExit();
            return cmd_driver;
        } catch (Exception ex)
        {
            // Any failure while writing the wrapper is rethrown with the temp file path and the
            // original cause.
            throw new Exception(String.format("no driver found %s", cmd_driver.getAbsolutePath()), ex);
        }

    }

    /**
     * Processes the input temporary file
     * @param inputDataPorts
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    private void processInputFile(HashMap<DataPort, Object> inputDataPorts) throws Exception
    {
        // One pass per input template name; the name is also the file name written into jobDir.
        for (String fileName : inputFileTemplates.keySet())
        {

            // Uses this file's tab size and charset from the bean maps and the platform's default
            // line separator.
            InputTemplateProcessor inputProcessor =
                    new InputTemplateProcessor(inputTabMap.get(fileName), inputCharsetMap.get(fileName),
                            LineSeparator.getDefaultLineSeparator());

            File trgFile = new File(jobDir, fileName);
            File tempFile = new File(jobDir, fileName + ".temp");     //creates a temp file in the absolute job directory
            File srcFile = getInputTemaplateFile(fileName);

            // A file already present in jobDir takes precedence over the template: it is renamed
            // to <name>.temp and becomes the source. Otherwise the template is copied to
            // <name>.temp.
            if (trgFile.exists())
            {
                boolean renamed = trgFile.renameTo(tempFile);
                if (!renamed)
                {
                    throw new Exception(FILE_EXIST + ": " + trgFile.getAbsolutePath());
                }
            } else
            {
                IOUtils.copyFile(srcFile, tempFile);  //copies a file with specified template path
            }

            Map<ReplaceRule, Object> inputFileRules = new HashMap<ReplaceRule, Object>();

            // Scans every input port, but only replace-rule-list ports contribute. Each rule that
            // names this file is mapped to its port's value, so all rules of one port share that
            // value: a port with rules for "a.inp" and "b.inp" holding 3.0 gives a.inp only its
            // own rule, mapped to 3.0.
            for (DataPort port : inputDataPorts.keySet())
            {
                if (port instanceof EasyDriverReplaceRuleListPort)
                {

                    EasyDriverReplaceRuleListPort edReplaceRulePort = (EasyDriverReplaceRuleListPort) port;

                    HashSet<ReplaceRule> rules = edReplaceRulePort.getRuleList();

                    for (ReplaceRule replaceRule : rules)
                    {
                        if (fileName.equals(replaceRule.getFileName()))
                        {                                             // put in the map only if the two file names are equal
                            Object value = inputDataPorts.get(port);
                            inputFileRules.put(replaceRule, value);
                        }
                    }
                }
            }

            try
            {
                // Reads the .temp copy and writes the substituted result to the real input file
                // name.
                inputProcessor.process(tempFile, trgFile, inputFileRules);
            } catch (IOException ex)
            {
                throw new Exception(ERROR_PROCESSING_TEMPLATE, ex);
            }
            // The temp copy is removed once processing succeeds; a failed delete is only logged.
            if (!tempFile.delete())
            {
                Logger.getLogger(getClass().getName()).warning(CANNOT_DELETE_FILE + tempFile);
            }
        }
    }

    /**
     * Processes the output file
     * @param outFile the name of the file
     * @param tail    the tail number
     * @param interpreters   the mining rules' interpreter
     * @return the map with the mining results
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> startOutputProcessFiles(String outFile, Integer tail,
            Map<String, MiningRuleInterpreter> interpreters) throws Exception
    {

        // Reads the output file in the charset recorded for this output template, running every
        // interpreter given for it.
        OutputTemplateProcessor outputProcessor = new OutputTemplateProcessor(outputCharsetList.get(outFile), interpreters);

        try
        {
            // outFileTemplates maps the output template name to a file name relative to jobDir.
            File outputFile = new File(jobDir, outFileTemplates.get(outFile));
            if (!outputFile.exists())
            {
                // This is a plain Exception, not an IOException, so it passes the catch below
                // without the error logging.
                throw new Exception(CANNOT_FIND_FILE_ERROR + ": " + outputFile.getAbsolutePath());
            }

            // tail comes from the bean's tail map and is null when the template has no entry.
            return outputProcessor.process(outputFile, tail);

        } catch (IOException ex)
        {
            // Logs each error the processor collected before the failure is wrapped and rethrown.
            for (String name : outputProcessor.getErrors().keySet())
            {
                Logger.getLogger(getClass().getName()).warning(name + ": " + outputProcessor.getErrors().get(name));
            }
            throw new Exception(ERROR_PROCESSING_TEMPLATE, ex);
        }
    }

    /**
     * Initialize the processBuilder for all OS
     */
    private void initProcessBuilder(String designId, String projectName) throws Exception
    {
        processBuilder = new ProcessBuilder();
        // The script runs with jobDir as its working directory.
        processBuilder.directory(jobDir);
        // A null or missing script stops the job with FileNotFoundException before anything is
        // launched.
        if (scriptFile == null)
        {
            throw new FileNotFoundException(CANNOT_FIND_FILE_ERROR);
        } else if (!scriptFile.exists())
        {
            throw new FileNotFoundException(CANNOT_FIND_FILE_ERROR + ": " + scriptFile.getAbsolutePath());
        }

        Logger.getLogger(getClass().getName()).log(Level.FINE, "Using Driver " + scriptFile); //$NON-NLS-1$

        scriptFile.setExecutable(true, true);
        // On Windows the command is only the script path. Elsewhere the wrapper is invoked with
        // the script, "0", and the stdout and stderr file paths in jobLogDir, so output capture is
        // handed to the wrapper.
        if (ShellEnvironment.isWindowsSystem())
        {
            processBuilder.command().add(scriptFile.getCanonicalPath());
        } else
        { //unix system
            File stdOut = new File(jobLogDir.getAbsolutePath(), IntegrationServer.STDOUT_FILENAME);
            File stdErr = new File(jobLogDir.getAbsolutePath(), IntegrationServer.STDERR_FILENAME);
            // Uses the wrapper created by init; on a system where init created none, driver is
            // still null here.
            processBuilder.command().add(driver.getAbsolutePath());
            processBuilder.command().add(scriptFile.getAbsolutePath());
            processBuilder.command().add(String.valueOf(0));
            processBuilder.command().add(stdOut.getAbsolutePath());
            processBuilder.command().add(stdErr.getAbsolutePath());
        }

        // The fixed variables give the script its job directory, design, user and project.
        processBuilder.environment().putAll(System.getenv());
        processBuilder.environment().put("APPL_PWD", jobDir.getAbsolutePath());
        processBuilder.environment().put("DESIGN_ID", designId);
        processBuilder.environment().put("VELROTIX_USER", getJobBean().getUserName());
        processBuilder.environment().put("PROJECT_NAME", projectName);

        // variables are set
        for (DataPort dataPort : getJobBean().getInputPorts().keySet())
        {
            // Every input port is cast to NamePort, so the job needs all its input ports,
            // replace-rule ports included, to be NamePorts.
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();
            Class valueType = stringPort.getDataClass();
            Object value = getJobBean().getInputPorts().get(dataPort);
            // The null check comes before the type filter, so a null value aborts the job even for
            // a port whose type is not exported.
            if (value == null)
            {
                throw new Exception(String.format(NO_INPUT_VALUE, variableName));
            }
            // Only Double and String ports become variables, through toString: a Double port
            // "LENGTH" holding 2.5 yields LENGTH=2.5. Because these are put after the fixed
            // variables, a port named DESIGN_ID would replace that one.
            if (valueType == Double.class || valueType == String.class)
            {
                processBuilder.environment().put(variableName, value.toString());
            }
        }
    }

    /**
     * Launches the process in each OS
     * @throws Exception
     */
    private void launchDriver() throws Exception
    {
        if (ShellEnvironment.isWindowsSystem())
        {
            try
            {
                // On Windows, stdout and stderr are written to the standard file names in
                // jobLogDir.
                process = new Win32Process(processBuilder, new File(jobLogDir, IntegrationServer.STDOUT_FILENAME),
                        new File(jobLogDir, IntegrationServer.STDERR_FILENAME));
                ((Win32Process) process).launch();
                // Polls every 250 ms until the process reports it is done; an interruption ends
                // the wait with ERROR_EXECUTE.
                while (!process.isDone())
                {
                    try
                    {
                        Thread.sleep(250);
                    } catch (InterruptedException ex)
                    {
                        throw new Exception(ERROR_EXECUTE);
                    }
                }

            } catch (Exception e)
            {
                // Any failure while creating, launching or waiting, including the interruption
                // above, surfaces as a RemoteException carrying ERROR_CREATING.
                throw new RemoteException(ERROR_CREATING);
            }
        } else
        {
            // Null streams, since the wrapper receives the stdout and stderr paths as arguments.
            process = new NativeProcess(processBuilder, null, null);
            while (!process.isDone())
            {
                // Polls once per second; an InterruptedException here propagates out of
                // launchDriver.
                Thread.sleep(1000);
            }
        }

        int exitValue = process.getExitValue();
        // A nonzero exit fails the job, e.g. exit 2 gives "EXIT VALUE=2", so launchDriver returns
        // only after an exit value of 0.
        if (exitValue != 0)
        {
            throw new Exception("EXIT VALUE=" + exitValue);
        }
    }

    /* (non-Javadoc)
     * @see it.velrotix.jobagent.integration.IntegrationJob#kill()
     */
    public void kill()
    {
        try
        {
            // Does nothing before launchDriver has created a process.
            if (process != null)
            {
                process.kill();
                if (process instanceof Win32Process)
                {
                    // Prints "Warning" when the Windows process is not running inside the job
                    // system.
                    if (!((Win32Process) process).isWinJobSystem())
                    {
                        System.out.println("Warning"); //$NON-NLS-1$
                    }
                } else
                {
                    try
                    {
                        // On other systems a process id is read from the first line of .pid in the
                        // job directory.
                        BufferedReader br = new BufferedReader(new FileReader(new File(jobDir, ".pid")));
                        int pid;
                        try
                        {
                            pid = Integer.parseInt(br.readLine());
                        } finally
                        {
                            br.close();
                        }
                        System.out.println("killing pid " + pid);  //$NON-NLS-1$
                        // pkill -KILL -P sends SIGKILL to the children of that pid, then the call
                        // waits for pkill to finish.
                        ProcessBuilder pb = new ProcessBuilder("pkill", "-KILL", "-P", Integer.toString(pid));
                        pb.start().waitFor();
                    } catch (Exception e)
                    {
                        // Failures during the child kill are logged, never thrown, so kill always
                        // returns normally.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Main class method for all Driver work.
     *
     * @return the exit value of the process
     * @see {@link EasyDriverMiningRulePort} for details on mined ports
     * @throws Exception if errors occur during execution
     */
    @SuppressWarnings("unchecked")
    public int start() throws Exception
    {
        // unpackBean must come first because every later step reads the fields it sets. Inputs are
        // written before launch, and outputs are parsed only after the process has exited with 0.
        unpackBean();
        processInputFile(getEasyDriverReplaceRuleListPortMap());
        initProcessBuilder(getJobBean().getDesignId(), getJobBean().getProjectName());
        launchDriver();
        parseOutputTemplates(getEasyDriverMiningRulePortMap());
        // Always 0 at this point, since launchDriver throws on any other exit value.
        return process.getExitValue();
    }

    /**
     * Gets the mining rules for each output template 
     * 
     * @param outputDataPorts
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    private void parseOutputTemplates(HashMap<DataPort, Object> outputDataPorts) throws Exception
    {
        /*
         the following loop puts every mining rule port named like the output template 
         in a hash map. Then each map is passed to the interpreter to do the job properly.
         */
        HashMap<String, ArrayList<EasyDriverMiningRulePort>> filePortMap =
                new HashMap<String, ArrayList<EasyDriverMiningRulePort>>(); // <templateFileName, List<EasyDriverMiningRulePort>>

        for (DataPort port : outputDataPorts.keySet())
        {
            // Every output port is cast to EasyDriverMiningRulePort; ports are grouped by the
            // template file they mine.
            EasyDriverMiningRulePort edPort = (EasyDriverMiningRulePort) port;
            String outFile = edPort.getTemplateFilename();

            ArrayList<EasyDriverMiningRulePort> portList = filePortMap.get(outFile);
            if (portList == null)
            {
                portList = new ArrayList<EasyDriverMiningRulePort>();
            }
            portList.add(edPort);

            filePortMap.put(outFile, portList);
        }

        // put the mined values in a temporary map
        Map<String, Object> allMinedValues = new HashMap<String, Object>(); //key is the port name

        // Each output file is read once, with one interpreter per port keyed by the port's name.
        for (String outFile : filePortMap.keySet())
        {
            ArrayList<EasyDriverMiningRulePort> portList = filePortMap.get(outFile);

            HashMap<String, MiningRuleInterpreter> interpreters = new HashMap<String, MiningRuleInterpreter>();

            for (EasyDriverMiningRulePort edmrPort : portList)
            {
                interpreters.put(edmrPort.getName(), edmrPort.getMiningRule().createMiningRuleInterpreter());
            }

            Integer tail = getJobBean().getTailMap().get(outFile);

            HashMap<String, Object> minedValues = startOutputProcessFiles(outFile, tail, interpreters);

            // Results are merged across files by port name; if two files yield the same name, the
            // file processed last (in HashMap order) wins.
            allMinedValues.putAll(minedValues);
        }

        //copy data to node ports
        for (DataPort port : outputDataPorts.keySet())
        {
            EasyDriverMiningRulePort edPort = (EasyDriverMiningRulePort) port;
            // A port with no mined value receives null.
            Object value = allMinedValues.get(edPort.getName());

            // Only values of existing keys are replaced, so iterating keySet stays valid. The map
            // comes from getOutputPorts, so the results land in the bean's output ports.
            outputDataPorts.put(port, value);
        }
    }

    /**
     * Gets the input ports of the node
     */
    protected HashMap<DataPort, Object> getEasyDriverReplaceRuleListPortMap()
    {
        // Protected hook returning the bean's whole input port map; processInputFile filters it
        // for replace-rule ports.
        return getJobBean().getInputPorts();
    }

    /**
     * Gets the output ports of the node
     */
    protected HashMap<DataPort, Object> getEasyDriverMiningRulePortMap()
    {
        // Protected hook returning the bean's output port map, whose values parseOutputTemplates
        // overwrites with mined results.
        return getJobBean().getOutputPorts();
    }

    private void unpackBean() throws Exception
    {
        // The driver, log and job directory URIs are resolved to local files here.
        scriptFile = getUriHandler().resolve(getJobBean().getDriverFile());

        jobLogDir = getUriHandler().resolve(getJobBean().getJobLogDir());

        jobDir = getUriHandler().resolve(getJobBean().getJobDir());

        getUriHandler().resolve(getJobBean().getUserDataDir());

        // The maps are taken from the bean as they are; later steps look them up by file name.
        inputFileTemplates = getJobBean().getInFileNameMap();

        inputTabMap = getJobBean().getInputTabMap();

        inputCharsetMap = getJobBean().getInputCharsetMap();

        outputCharsetList = getJobBean().getOutFileCharsetMap();

        outFileTemplates = getJobBean().getOutFileNameMap();
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.velrotix.jobagent.integration.IntegrationJob#dispose()
     */
    public void dispose() throws Exception
    {
        if (process != null)
        {
            // Releases the launched process; nothing to release if launchDriver never ran.
            process.cleanUp();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.velrotix.jobagent.integration.IntegrationJob#isAlive()
     */
    public boolean isAlive()
    {
        // Reports alive regardless of the process state.
        return true;
    }
}
