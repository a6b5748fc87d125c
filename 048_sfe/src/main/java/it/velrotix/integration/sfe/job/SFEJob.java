package it.velrotix.integration.sfe.job;

import it.velrotix.integration.sfe.SFEUtils;
import it.velrotix.integration.sfe.parser.SFEParser;
import it.velrotix.integration.sfe.workflow.SFENode;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.ScriptErrLog;
import it.velrotix.procint.engine.ScriptOutLog;
import it.velrotix.util.IOUtils;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of the AbstractJob. In this class will be created and<br>
 * disposed a concept engine.
 * 
 */
public class SFEJob extends AbstractJob implements Runnable {

    /**
     * Error and warning messages which have to be localized
     */
    private static final String USING_CUSTOM_DRIVER_LABEL = SFENodeManager.getString("sfe.job.warning.driver.custom");
    private static final String CANNOT_CREATE_INFO_FILE = SFENodeManager.getString("sfe.job.error.info.file");
    private static final String CON_FILE_ERROR_LABEL = SFENodeManager.getString("sfe.job.error.con.file");
    private static final String INPUT_VARIABLE_IS_NAN_LABEL = SFENodeManager.getString("sfe.job.error.input.nan");
    private static final String PROCESS_EXIT_ERROR_LABEL = SFENodeManager.getString("sfe.job.error.process.exit.error");
    private static final String CANNOT_FIND_EXEFILE_LABEL = SFENodeManager.getString("sfe.job.error.sfeexe.file");
    private static final String CANNOT_FIND_DRIVER_LABEL = SFENodeManager.getString("sfe.job.error.driver.file");
    private static final String PROCESS_KILLED = SFENodeManager.getString("sfe.job.process.killed");
    private static final String PROCESS_KILL_ERR = SFENodeManager.getString("sfe.job.error.process.kill");
    
    private static final String CHECK_SFE_PREFS = SFENode.CHECK_PREFS_LABEL;
    
    private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
    /**
     * US symbols keep '.' as the decimal separator whatever the default locale, and thousands are not
     * grouped, so doubles written into the .mac file are plain numbers, the same on every machine.
     */
    private static final DecimalFormat format = new DecimalFormat("", SFEJob.US_DFS);
    static { format.setGroupingUsed(false); }

    // field variables
    private NativeProcess extProcess = null;
    private File driverFile;
    private volatile boolean isKilled = false;
    private File logoutFile;
    private File logerrFile;
    private String logOutSFE;
    private Timer timeoutTimer;
    private Throwable throwable;

    private ScriptOutLog logOut;
    private ScriptErrLog logErr;

    /**
     * Destroys the external process, if any.
     */
    public void disposeEngine() {
        if (this.extProcess != null) {
            try {
                this.extProcess.destroy();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Kills the external process, if any.
     */
    public void killEngine() {
        this.isKilled = true;
        try {
            // If no process exists yet, only the flag is set; run() checks it before starting one.
            synchronized (this) {
                if (this.extProcess != null) {
                    this.extProcess.kill();
                    toOutLog(PROCESS_KILLED);
                }
            }
        } catch (Exception e) {
            toErrLog(PROCESS_KILL_ERR, e);
        }
    }

    /**
     * Starts the job thread and the optional timeout timer.
     * 
     * @exception java.lang.Exception
     */
    public void startEngine() throws Exception {

        this.logOut = new ScriptOutLog(getJobLog());
        this.logErr = new ScriptErrLog(getJobLog());

        Thread t = new Thread(this);
        t.setName(getJobName());
        t.setContextClassLoader(getNode().getClass().getClassLoader());
        t.start();

        // set a timeout to stop the application
        final int timeout = getApplicationNode().getTimeout();
        // Timeout is in seconds, e.g. 30 gives a 30000 ms delay. The task cancels its own timer
        // before killing; run() also cancels it when the job finishes first.
        if (timeout > 0) {
            this.timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    timeoutTimer.cancel();
                    toErrLog(String.format(TIMEDOUT_JOB, String.valueOf(timeout)));
                    killEngine();
                }
            }, timeout * 1000);
        }

    }

    /**
     * Runs the SFE driver and signals the end of the engine.
     */
    public void run() {
        try {

            // create driver file for current architecture
            createDriverFiles();

            // Initialization of external run arguments and environment.
            ArrayList<String> cmdArgs = new ArrayList<String>();
            Hashtable<String, String> env = new Hashtable<String, String>();
            setArgs(cmdArgs);
            setEnv(env);

            // A kill that arrived while the driver and files were being prepared keeps the process
            // from being started.
            if (!this.isKilled) {
                exec(cmdArgs, env);
            } else {
                killEngine();
            }
        } catch (Throwable th) {
            this.throwable = th;
            th.printStackTrace();
            toErrLog(th.toString(), th);
        } finally {
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            // A kill or any exception goes to the exception port; everything else, including a
            // non-zero exit code, goes to the exit port.
            if (this.isKilled || this.throwable != null)
                engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, getSFENode().getExceptionPort());
            else
                engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getSFENode().getExitPort());
        }
    }

    /**
     * This method creates the driver that will start the Process
     * if no custom driver has been provided in the user data dir
     * a new driver file is extracted using the DRIVER_WIN_LABEL
     * or the DRIVER_UNIX_LABEL constants
     * @throws Exception 
     */
    private void createDriverFiles() throws Exception{

	// A readable driver in the user data dir takes precedence and is reported as custom; otherwise
	// the driver lives in the temp dir.
	if(ShellEnvironment.isWindowsSystem()){
	    this.driverFile = new File(getNode().getUsrDataDir() , "sfedriver.bat"); 
	    if(!this.driverFile.canRead()){
		this.driverFile = new File(getNode().getTempDir() , "sfedriver.bat");
	    }
	    else{
		toWarnLog(USING_CUSTOM_DRIVER_LABEL + " " + this.driverFile.getAbsolutePath());
	    }
	    getDriver(this.driverFile , SFENode.DRIVER_WIN_LABEL);

	}else{
	    this.driverFile = new File(getNode().getUsrDataDir() , "sfedriver.sh"); 
	    if(!this.driverFile.canRead()){
		this.driverFile = new File(getNode().getTempDir() , "sfedriver.sh");
	    }
	    else{
		toWarnLog(USING_CUSTOM_DRIVER_LABEL + " " + this.driverFile.getAbsolutePath());
	    }
	    getDriver( this.driverFile , SFENode.DRIVER_UNIX_LABEL);
	}
	
	File exeFile = SFEUtils.getSFEEXEFile();
	// A missing executable only warns here; setEnv still asks it for its canonical path.
	if(exeFile == null || !exeFile.canRead()){
	    toWarnLog(CANNOT_FIND_EXEFILE_LABEL);
	    toWarnLog(CHECK_SFE_PREFS);
	}
	
	// Only logged; the job goes on and setArgs uses this path anyway.
	if(this.driverFile == null || !this.driverFile.canRead()){
	    toErrLog(CANNOT_FIND_DRIVER_LABEL + " " + this.driverFile);
	}

    }
    
    private synchronized void getDriver(File driverFile , String resourceString) throws IOException{
	// An existing file is never overwritten, so a custom driver is kept and a temp driver written
	// by an earlier job is reused as it is.
	if(!driverFile.exists())
	    IOUtils.asciiFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(resourceString), driverFile);
	driverFile.setExecutable(true);
    }

    /**
     * This method is the interface to the JobNode
     * 
     * @return SFENode
     */
    private SFENode getSFENode() {
        return ((SFENode) getNode());
    }

    /**
     * This method checks for errors in concept output
     * 
     * @return boolean
     */
    private boolean parseSFEOut() throws IOException{
	boolean error = false;
	FileReader outReader = new FileReader(this.logoutFile);
	BufferedReader br = new BufferedReader(outReader);   
	String s = null;  

	while ((s = br.readLine()) != null)    {
	    // The flag is reassigned on every line, so the result is true only when a line containing
	    // the lowercase word "error" is met; the first such line is kept in logOutSFE for the
	    // exception message.
	    error = s.contains("error");
	    if(error){
		this.logOutSFE = s;
		outReader.close();
		return error;
	    }
	}
	outReader.close();
	return error;
    }

    /**
     * This method will create a parsed .mac file from
     * input variables and .mac ad.
     * 
     * @throws Exception
     */
    private void createMacFile() throws Exception{

	File macFile = getSFENode().getMacFile();
	SFEParser parser = new SFEParser(macFile);
	parser.open();

	try {
	    Hashtable<String, String> variables = new Hashtable<String, String>();

	    for(DataPort dataPort: getInputDataPorts().keySet()){
		NamePort namePort = (NamePort)dataPort;
		String variableName = namePort.getName();
		Object value = getInputDataPorts().get(dataPort);
		// A NaN input aborts the job before the .mac file is written; non-Double values go in
		// through toString().
		if(value instanceof Double){
		    if(((Double)value).isNaN()){
			toErrLog(INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName);
			throw new Exception(INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName);
		    }
		    variables.put(variableName, format.format(((Double)value).doubleValue()));
		}else{
		    variables.put(variableName, value.toString());
		}
	    }
	    // The filled copy goes to the job dir under the template's file name.
	    parser.changeVarsValues(variables, new File(getJobDir(), macFile.getName()));

	}finally{
	    parser.close();
	}
    }

    /**
     * Set the environment of SFE driver
     * @param env 
     */
    private void setEnv(Map<String, String> env) throws Exception{


	try{
	    // The .mac file is built before the environment is filled, and each failure is rethrown
	    // with its own localized message, keeping the cause.
	    createMacFile();
	}catch (Exception e) {
	    throw new Exception(CANNOT_CREATE_INFO_FILE, e);
	}
	
	try{
	    File modelFile = getSFENode().getModelFile();
	    File conFile = getSFENode().getConFile();
	    env.put("SFE_MODEL_PATH", modelFile.getCanonicalPath());
	    env.put("SFE_CON_PATH", conFile.getCanonicalPath());
	}catch (Exception e) {
	    throw new Exception(CON_FILE_ERROR_LABEL, e);
	}

	env.put("APPL_PWD", getJobDir().getCanonicalPath());
	env.put("DESIGN_ID", getDesignID()+"");
	env.put("PROJECT_NAME", getProjectName());
	env.put("VELROTIX_USER", System.getProperty("user.name"));
	env.put("SFE_CONCEPT_EXE", SFEUtils.getSFEEXEFile().getCanonicalPath());
    }

    /**
     * Set the arguments for the SFE driver
     * 
     * @param args
     * @throws Exception 
     */
    private void setArgs(List<String> args) throws Exception{
	// all commands are executed through the driver
	args.add(this.driverFile.getCanonicalPath());
    }


    /**
     * Execute SFE concept driver
     * 
     * @param cmdArgs arguments that should be passed to the command line executor
     * @param env it sets the environment variables
     * @return int value that is the result of the execution.
     * @throws Exception 
     */
    private int exec(ArrayList<String> cmdArgs, Hashtable<String, String> env) throws Exception{

	// we redirect the stdout and stderr to these file
	// and then report to retrieve as output of the driver
	this.logoutFile = new File(getJobDir() , STDOUT_FILENAME);
	this.logerrFile = new File(getJobDir() , STDERR_FILENAME);
	// The driver receives these paths through the environment; parseSFEOut later reads the stdout
	// file.
	env.put("APPL_STDOUT", logoutFile.getCanonicalPath());
	env.put("APPL_STDERR", logerrFile.getCanonicalPath());

	ProcessBuilder pb = new ProcessBuilder();
	pb.command(cmdArgs);
	pb.environment().putAll(env);
	pb.directory(getJobDir());
	ScriptOutLog pwOut = new ScriptOutLog(this.getJobLog());
	ScriptErrLog pwErr = new ScriptErrLog(this.getJobLog());

	synchronized (this) {
	    this.extProcess = new NativeProcess(pb, pwOut, pwErr);
	}
	// A kill that arrived after run() checked the flag, but before the process existed, is applied now.
	if (this.isKilled)
	    killEngine();
	this.extProcess.monitor(250);

	// Exit code 0 is not enough: the stdout file is scanned and an error line turns the run into a
	// failure. A non-zero code is only logged, so the job still ends through the exit port.
	if (this.extProcess.getExitValue() == 0){
	    // we look for error in concept log, if any, we throw an exception
	    if(parseSFEOut())
	    	throw new Exception("SFE CONCEPT ERROR :" + this.logOutSFE); 
	    
	}else{
	    toErrLog(PROCESS_EXIT_ERROR_LABEL + this.extProcess.getExitValue());
	}

	return this.extProcess.getExitValue();
    }

}
