package it.velrotix.integration.madymo.job;

import it.velrotix.integration.madymo.MADYMOUtils;
import it.velrotix.integration.madymo.parser.MADYMOBlockData;
import it.velrotix.integration.madymo.parser.MADYMOInjuryParam;
import it.velrotix.integration.madymo.parser.MADYMOParser;
import it.velrotix.integration.madymo.parser.MADYMOSignalComp;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.ScriptErrLog;
import it.velrotix.procint.engine.ScriptOutLog;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * MADYMO logic, where all the work is done
 * @use MADYMOUtils (access to the MADYMO preferences)
 */
public class MADYMOJob extends AbstractJob implements Runnable{

    /**
     * Output port xPaths are matched by prefix against these two paths to decide between a signal
     * lookup and an injury lookup.
     */
    private static final String SIGNAL_PATH = "/MADYMO/SIGNALS/MODEL";
    private static final String INJURY_PATH = "/MADYMO/INJURIES/MODEL";
    
    protected static final int MIN_POLL_TIME = 100;

	// error messages
	private static final String USING_CUSTOM_DRIVER_LABEL = MADYMONodeManager.getString("madymo.job.warning.driver.custom");
	private static final String CANNOT_FIND_DRIVER_LABEL = MADYMONodeManager.getString("madymo.job.error.driver.file");
	private static final String CANNOT_FIND_CSCRIPT_LABEL = MADYMONodeManager.getString("madymo.job.error.launcher.file");
	private static final String CANNOT_FIND_EXEFILE_LABEL = MADYMONodeManager.getString("madymo.job.error.madymoexe.file");
	private static final String INPUT_VAR_IS_NAN_LABEL = MADYMONodeManager.getString("madymo.job.error.input.nan");
	private static final String INPUT_VAR_NOT_FOUND_LABEL = MADYMONodeManager.getString("madymo.job.error.input.find");
	private static final String NO_OUTPUT_VALUE_LABEL = MADYMONodeManager.getString("madymo.job.error.output.find");
    private static final String ERROR_FROM_LOG_LABEL = MADYMONodeManager.getString("madymo.job.error.logger.error");
    private static final String ERROR_READING_LOG_LABEL = MADYMONodeManager.getString("madymo.job.error.logger.read");
    private static final String MADYMO_KILLED_LABEL = MADYMONodeManager.getString("madymo.job.error.kill");
    private static final String CANNOT_KILL_MADYMO_LABEL = MADYMONodeManager.getString("madymo.job.error.kill.error");


    private static final String CHECK_MADYMO_PREFS = MADYMONode.CHECK_MADYMO_PREFS_LABEL;

	private File cscriptExe;
	private File inputDeckFile;

	private File inputDeckCopy;

	private File pidFile;

	/**
	 * Set by killEngine, possibly from the timeout timer thread. run() checks it before launching
	 * the solver, and the finally block uses it to pick the exception port.
	 */
	private volatile boolean isKilled = false;
	private volatile NativeProcess child = null;

	/**
	 * On Windows this is the JScript launcher run through cscript, and executableFile is the
	 * custom batch driver or the MADYMO executable. On Unix this is the shell driver script.
	 */
	private File driverFile;
	private File executableFile;
	private Timer timeoutTimer;

	private Throwable throwable;

	private static final String OUT_LOG_FILENAME = MADYMONodeManager
			.getString("madymo.logout.name");
	private static final String ERR_LOG_FILENAME = MADYMONodeManager
			.getString("madymo.logerr.name");
	
	

	/*
	 * @see it.velrotix.procint.engine.AbstractJob#disposeEngine()
	 */
	public void disposeEngine() {
		child = null;
	}

	/*
	 * @see it.velrotix.procint.engine.AbstractJob#killEngine()
	 */
	public void killEngine() {
		isKilled = true;
		try {
			// The pid comes from the file whose path the driver receives as PID_FILE. pidFile is
			// only assigned on Windows, so elsewhere this is -1 and only the child is destroyed.
			int pid = processPidFile();
			if (pid != -1) {
				toErrLog(MADYMO_KILLED_LABEL);
				WindowsUtils.killPid(pid);
			}
			if (child != null && !child.isDone()) {
				child.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// processPidFile is read again here and can throw again, hence the nested try.
				toErrLog(CANNOT_KILL_MADYMO_LABEL + " " + processPidFile());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/*
	 * @see it.velrotix.procint.engine.AbstractJob#startEngine()
	 */
	public void startEngine() throws Exception {

		// The job runs on its own thread, so startEngine returns right after starting it, with the
		// optional timeout already scheduled. The node's class loader becomes the context loader of that thread.
		final Thread jobThread = new Thread(this);
		jobThread.setName(this.getJobName());

		ClassLoader loader = this.getNode().getClass().getClassLoader();
		jobThread.setContextClassLoader(loader);

		int timeout = getApplicationNode().getTimeout();

		// The timeout is in seconds, and zero or negative disables it. For example, 120 schedules
		// the kill after 120000 ms.
		if (timeout > 0) {

			timeoutTimer = new Timer();

			TimerTask task = new TimerTask() {

				public void run() {
					// The timer only ever fires once, so cancelling it here lets its thread end.
					timeoutTimer.cancel();
					toErrLog(String.format(TIMEDOUT_JOB, String.valueOf(timeout)));
					killEngine();
					}
			};

			timeoutTimer.schedule(task, timeout * 1000);
		}

		jobThread.start();

	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		try {

			ScriptOutLog outLog = new ScriptOutLog(getJobLog());
			ScriptErrLog errLog = new ScriptErrLog(getJobLog());

			// handle the relative path for input deck (if necessary)
			if (getMADYMONode().isRelative()) {
				inputDeckFile = new File(getJobDir(), getMADYMONode().getInputDeck().getName());
			} else {
				inputDeckFile = getMADYMONode().getInputDeck();
			}

			// The copy keeps the deck's file name inside the job directory. In the relative case
			// it is the same path as inputDeckFile, so the deck is rewritten in place.
			inputDeckCopy = new File(getJobDir(), inputDeckFile.getName());

			// create process builder
			ProcessBuilder pb = new ProcessBuilder();

			// create the driver
			createDriverFiles();

			// set process working directory
			pb.directory(getJobDir());

			// set all arguments
			setArg(pb);

			// set all the environment variables
			setEnv(pb);

			// create the input deck
			createInputFile();

			// A kill that arrived while the driver and deck were being prepared stops the solver
			// from ever starting.
			if (!isKilled) {

				// process creation
				child = new NativeProcess(pb, outLog, errLog);
				// A kill that came while the process was being created is applied here.
				if (isKilled) {
					child.destroy();
				}

				// wait batch end
				child.monitor(80);

				// validate exit code
				if (child.getExitValue() != 0) {
					// Any nonzero exit code goes through the catch block and ends on the exception
					// port.
					throw new Exception();
				}

				// parse log error
				parseLogError();

				// read Output Vars
				getOutputVars();

			} else {
				killEngine();
			}

		} catch (Throwable th) {
			// A non-null throwable sends the job to the exception port in the finally block.
			throwable = th;
			th.printStackTrace();
			toErrLog(th.toString(), th);

		} finally {

			if (timeoutTimer != null)
				timeoutTimer.cancel();

			// The exit port is used only when the job was neither killed nor failed. A kill
			// arriving after a normal finish still counts as a failure.
			if (!isKilled && throwable == null)
				engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getMADYMONode().getExitPort());
			else
				engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, getMADYMONode().getExceptionPort());
		}
	}

	
	/**
	 * Set arguments to be passed to MADYMO executable
	 * 
	 * @param pb
	 * @throws IOException 
	 */
	private void setArg(ProcessBuilder pb) throws IOException {

		// On Windows the JScript driver is run through cscript, and //Nologo suppresses its
		// banner.
		if (ShellEnvironment.isWindowsSystem()) {
			// cscript.exe
			pb.command().add(cscriptExe.getCanonicalPath());
			pb.command().add("//Nologo");
		}
		
		// driver name
		pb.command().add(driverFile.getCanonicalPath());
		// MADYMO executable name
		pb.command().add(executableFile.getCanonicalPath());
		// input deck
		pb.command().add(inputDeckCopy.getCanonicalPath());
		// stdout redirection
		pb.command().add(new File(getJobDir(), STDOUT_FILENAME).getCanonicalPath());
		// stderr redirection
		pb.command().add(new File(getJobDir(), STDERR_FILENAME).getCanonicalPath());
	}

	/**
	 * Set environment variables visible by driver
	 * 
	 * @param pb
	 * @throws IOException 
	 */
	private void setEnv(ProcessBuilder pb) throws IOException {
		//program base
		pb.environment().put("INPUT_DECK_PATH", inputDeckFile.getCanonicalPath());
		
		if (ShellEnvironment.isWindowsSystem()) {
			// pid file and MADYMO executable
			pidFile = new File(getJobDir(),".pid");
			// This is the only place pidFile is assigned, which is what ties pid-based killing to
			// Windows.
			pb.environment().put("PID_FILE", pidFile.getCanonicalPath());
			File madymoExe = MADYMOUtils.getMADYMOEXEFile();
			if (madymoExe != null) {
				pb.environment().put("MADYMO_EXE", madymoExe.getCanonicalPath());
			}
		}

        // ProcessBuilder environments throw on null values. The preference defaults to "" for that
        // reason.
        pb.environment().put("SOLVER_RUN_OPTIONS", MADYMOUtils.getSolverOptions());
		
		// application search path
		String madincpath = pb.environment().get("MADINCPATH");
		
		// MADINCPATH is inherited from this JVM's environment. When it is unset, the result starts
		// with the separator, for example ":/home/u/decks" on Unix.
		if ( madincpath == null){
			madincpath = "";
		}
		
		// append the input deck directory to the MADYMO include path
		madincpath = madincpath + File.pathSeparator + inputDeckFile.getParentFile().getCanonicalPath();

		pb.environment().put("MADINCPATH", madincpath);

		// set the APPL_PWD to the job directory
		pb.environment().put("APPL_PWD", getJobDir().getCanonicalPath());
		
		pb.environment().put("DESIGN_ID", getDesignID()+"");
		pb.environment().put("PROJECT_NAME", getProjectName());
		pb.environment().put("VELROTIX_USER", System.getProperty("user.name"));

		if (ShellEnvironment.isWindowsSystem()) {
			pb.environment().put("OUT_LOG_FILENAME",
					new File(getJobDir(), OUT_LOG_FILENAME).getCanonicalPath());
			pb.environment().put("ERR_LOG_FILENAME",
					new File(getJobDir(), ERR_LOG_FILENAME).getCanonicalPath());
		}
	}

	/**
	 * Creates drivers for different OS
	 * @throws Exception 
	 */
	private void createDriverFiles() throws Exception {
	
		if (ShellEnvironment.isWindowsSystem()) {
			// the driver file
			driverFile = new File(getNode().getTempDir(), "madymoLauncher.js");
			getDriver(driverFile, MADYMONode.LAUNCHER_DRIVER_WIN);
			// the executable file
			executableFile = new File(getNode().getUsrDataDir(),"madymodriver.bat");
			// A readable madymodriver.bat in the user data directory takes precedence over the
			// executable preference.
			if (!executableFile.canRead()) {
				executableFile = MADYMOUtils.getMADYMOEXEFile();
			} else {
				toWarnLog(USING_CUSTOM_DRIVER_LABEL + " " + executableFile.getAbsolutePath());
			}
			if (executableFile == null || !executableFile.canRead()) {
				toErrLog(CHECK_MADYMO_PREFS);
				throw new FileNotFoundException(CANNOT_FIND_EXEFILE_LABEL + " " + executableFile);
			}
		} else {
			// the driver file
			driverFile = new File(getNode().getUsrDataDir(), "madymodriver.sh");
			// A readable madymodriver.sh in the user data directory is used as is. Otherwise the
			// bundled script is extracted to the temp directory.
			if (!driverFile.canRead()) {
				driverFile = new File(getNode().getTempDir(), "madymodriver.sh");
			} else {
				toWarnLog(USING_CUSTOM_DRIVER_LABEL + " " + driverFile.getAbsolutePath());
			}
			getDriver(driverFile, MADYMONode.MADYMO_DRIVER_UNIX);
			executableFile = MADYMOUtils.getMADYMOEXEFile();
			// gracefully handle null value
			if (executableFile == null || !executableFile.canRead()) {
				// On Unix an unreadable executable only produces warnings here. An unset one is
				// fatal, as on Windows, since the driver is given its path.
				toWarnLog(CANNOT_FIND_EXEFILE_LABEL + " " + executableFile);
				toWarnLog(CHECK_MADYMO_PREFS);
				if (executableFile == null) {
					throw new FileNotFoundException(CANNOT_FIND_EXEFILE_LABEL + " " + executableFile);
				}
			}
		}
		
		// the cscript.exe if required
		cscriptExe = Resources.getGlobalFile("cscript.exe");
		// handle cscript error
		if (ShellEnvironment.isWindowsSystem() && (cscriptExe == null || !cscriptExe.canRead())) {
			throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL + " cscript.exe");
		}
		// handle driver error
		if (driverFile == null || !driverFile.canRead()) {
			throw new FileNotFoundException(CANNOT_FIND_DRIVER_LABEL + " " + driverFile);
		}
	}
	
	/**
	 * This method gets the driver from resources
	 * @param driverFile
	 * @param resourceString
	 */
	private synchronized void getDriver(File driverFile, String resourceString) {
		try {
			// An existing file is never overwritten, so custom drivers and earlier extractions are
			// kept. Extraction errors are only printed, and createDriverFiles then rejects an
			// unreadable driver.
			if (!driverFile.exists()) {
				IOUtils.asciiFileFromInputStream(getClass().getClassLoader()
						.getResourceAsStream(resourceString), driverFile);
			}
			driverFile.setExecutable(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Build the input file for MADYMO solver. It takes the input ports values
	 * and put them to the corresponding attribute defined under a specific xPath
	 * 
	 * @throws Exception
	 */
	private void createInputFile() throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Validation and DTD loading are off, so the DTD named by the deck is not fetched and the
		// deck parses without it.
		factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		factory.setFeature("http://xml.org/sax/features/validation", false);
		factory.setFeature("http://xml.org/sax/features/namespaces", false);
		factory.setFeature("http://apache.org/xml/features/validation/schema", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		Document document = builder.parse(inputDeckFile.toURI().toString());
		
		// MADYMO
		//
		Element madymoNode;	
		// A deck without a MADYMO element or a CONTROL_ANALYSIS.TIME element fails here with a
		// NullPointerException.
		madymoNode = (Element) (document.getElementsByTagName("MADYMO").item(0));
		Element analysisNode = (Element) madymoNode.getElementsByTagName("CONTROL_ANALYSIS.TIME").item(0);
		// DEFINE elements are searched at any depth below MADYMO.
		NodeList defineNodes = madymoNode.getElementsByTagName("DEFINE");

        for(DataPort dataPort : this.getInputDataPorts().keySet()) {
            // build the links among input ports and MADYMO XML input deck
            MADYMOPort madymoPort = (MADYMOPort) dataPort;
            // A Double input is written as a number, a String input as its text.
            Object input = getInputDataPorts().get(dataPort);
            Double value = input instanceof Double ? (Double) input : null;
            String text = String.valueOf(input);
            if (value != null && value.isNaN()) {
                throw new Exception(
                        INPUT_VAR_IS_NAN_LABEL + ": "
                                + madymoPort.getParamName());
            }
            
            // get the xpath
            String xPath = madymoPort.getXPath();
            
            // find out first level node
            String firstLevelNode = xPath.substring(
                    xPath.indexOf('/') + 1,
                    xPath.lastIndexOf('/'));
            if (firstLevelNode.equals("MADYMO")) { // the param is an attrib of
            							// CONTROL_ANALYSIS.TIME
                if (!analysisNode.hasAttribute(xPath.substring(xPath.lastIndexOf('/') + 1))) {
                    throw new Exception(
                            INPUT_VAR_NOT_FOUND_LABEL + ": "
                                    + madymoPort.getParamName());
                }
                // Attributes get Double.toString, so 1.0 is written as "1.0".
                analysisNode.setAttribute(xPath.substring(xPath
                        .lastIndexOf('/') + 1), text);
            } else { // the param is a DEFINE of the deck
                Element defineElement = getDefineElement(defineNodes,
                        madymoPort.getParamName());
                if (defineElement == null) {
                    throw new Exception(
                            INPUT_VAR_NOT_FOUND_LABEL + ": "
                                    + madymoPort.getParamName());
                }
                // Whole values are written without decimals in a DEFINE: 3.0 becomes "3", while
                // 2.5 stays "2.5".
                if (value == null || !value.equals(new Double(Math.round(value.doubleValue())))) {
                    defineElement.setAttribute("VALUE", text);
                } else {
                    defineElement.setAttribute("VALUE", Long.toString(Math.round(value.doubleValue())));
                }
            }
        }

        // Use a Transformer for output
        Source source = new DOMSource(document);
        FileOutputStream os = null;
        
        try {
            
            os = new FileOutputStream(inputDeckCopy);
            StreamResult result = new StreamResult(os);
            Transformer xformer;
            xformer = TransformerFactory.newInstance().newTransformer();
            // keep the doctype of the original input deck in the copy
            if (document.getDoctype() != null) {
                String dtdString = document.getDoctype().getSystemId();
                xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dtdString);
            }

            xformer.transform(source, result);
            
        } finally {
            if(os != null)
                os.close();
        }
	}

	/**
	 * Returns the first DEFINE whose VAR_NAME matches exactly, or null when none does.
	 */
	private Element getDefineElement(NodeList defineNodes, String varName) {

		for (int i = 0; i < defineNodes.getLength(); i++) {
			Element defineElement = (Element) defineNodes.item(i);
			String elementName = defineElement.getAttribute("VAR_NAME");
			if (elementName.equals(varName)) {
				return defineElement;
			}
		}
		return null;
	}

	private double extractOutputValue(MADYMOPort port, MADYMOParser parser)
			throws Exception {

		String xPath = port.getXPath();
		String paramType = port.getParamType();
		String fullName = port.getFullName();

		// The first signal matching both full name and type decides the value. No match falls
		// through to the exception at the end.
		if ( xPath.startsWith(SIGNAL_PATH)) {
			for (MADYMOBlockData sig : parser.getSignals()) {
				if ( sig.getFullName().equals(fullName) && sig.getType().equals(paramType)){
					// get the name of the component
					String delimeter = "[@name=\"";
					// The component comes from the last [@name="..."] and the parameter from the
					// [@paramtype="..."] after it. For example, [@name="A"]...[@paramtype="B"]
					// reads parameter B of component A.
					String partialPath = xPath.substring(xPath.lastIndexOf(delimeter) + delimeter.length());
					String componentName = partialPath.substring(0,partialPath.indexOf("\"]"));
					MADYMOSignalComp component;
					component = (MADYMOSignalComp) sig.getComponents().get(componentName);
					// get the name of the parameter
					delimeter = "[@paramtype=\"";
					partialPath = partialPath.substring(partialPath.indexOf(delimeter) + delimeter.length());
					String parName = partialPath.substring(0,partialPath.indexOf("\"]"));
					
					return component.getParValue(parName);
				}
			}
		} else if (xPath.startsWith(INJURY_PATH)) {
			// Injury components are keyed by the port's full name inside the "INJURY PARAMETERS"
			// block.
			MADYMOBlockData injuryParams = parser.getInjuries().get("INJURY PARAMETERS");
			// get the injury parameter
			MADYMOInjuryParam injuryParam = (MADYMOInjuryParam) injuryParams.getComponents().get(fullName);
			// get the name of the parameter
			String delimeter = "[@paramtype=\"";
			String partialPath = xPath.substring(xPath.indexOf(delimeter) + delimeter.length());
			String parName = partialPath.substring(0,partialPath.indexOf("\"]"));

			//check if injuries' parameter is valued
			if (injuryParam.getParValue(parName) == null){
				// An injury parameter without a value becomes NaN rather than an error.
				return Double.NaN;
			} else {
				return injuryParam.getParValue(parName).doubleValue();
			}
		}

		// no output value found for the port
		throw new Exception();
	}

	/**
	 * Get the peak file
	 * 
	 * @return File
	 */
	private File getPeakFile(){
		String name = inputDeckCopy.getName();
        // This strips only the last extension: "deck.xml" gives "deck.peak", "a.b.xml" gives
        // "a.b.peak", and "deck" gives "deck.peak".
        int index = name.lastIndexOf('.') == -1 ? name.length() : name.lastIndexOf('.');
		return new File(getJobDir(),name.substring(0,index) + ".peak");
	}

	/**
	 * Get the process id from the .pid file
	 * @throws Exception 
	 */
	private int processPidFile() throws Exception  {
		if (pidFile != null && pidFile.canRead()) {
			FileInputStream stream = new FileInputStream(pidFile);
			Properties table = new Properties();
			try {
				table.load(stream);
				// The file is read as Java properties with a "pid" key. Without that key parseInt
				// throws a NumberFormatException.
				return Integer.parseInt((String) table.get("pid"));
			} finally {
				stream.close();
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Get the output log file name
	 */
	private String getLogFileName(){
		String name = inputDeckCopy.getName();
        int index = name.lastIndexOf('.') == -1 ? name.length() : name.lastIndexOf('.');
		return name.substring(0,index) + ".log";
	}
	
	/**
	 *  Get the MADYMO Node
	 */
	private MADYMONode getMADYMONode(){
		return (MADYMONode) getNode();
	}

    /**
     * Parse stdout log  to check whether errors or warnings are present
     * @throws Exception
     */

    private void parseLogError() throws Exception{
        // The solver log named after the deck is preferred. The stdout capture is the fallback.
        File reportFile = new File(getJobDir(),getLogFileName());
        if(!reportFile.exists())
            reportFile = new File(getJobDir(),STDOUT_FILENAME);

        BufferedReader logFileStream = null;
        String readLine;

        try {
            readLine = "";
            logFileStream = new BufferedReader(new FileReader(reportFile));

            //from MADYMO solver output log file check if simulation ended gracefully
            while(logFileStream.ready()){
                readLine = logFileStream.readLine();
                if (readLine.trim().startsWith(MADYMOParser.MADYMO_ERROR_FROM_LOG)){
                    // Solver error lines are only logged and do not fail the job. Read failures
                    // do.
                    toErrLog(ERROR_FROM_LOG_LABEL+" "+readLine);
                }
            }
        } catch (Exception e) {
            toErrLog(ERROR_READING_LOG_LABEL,e);
            throw e;
        } finally {
            IOUtils.safeClose(logFileStream);
        }
    }

    /**
     * Parse the output file (.peak) and update
     * values for output parameters
     * 
     * @throws Exception
     */
    private void getOutputVars() throws Exception {

        File peakFile = getPeakFile();
        // The parser is closed before extraction, and extraction reads only what parse()
        // collected.
        MADYMOParser parser = new MADYMOParser(peakFile);
        try {
            // parsing output
            parser.parse();
        } finally {
            parser.close();
        }

        for(DataPort aPort : getOutputDataPorts().keySet()) {
            MADYMOPort madymoPort = (MADYMOPort) aPort;
            try {
                // The first port without a value aborts the loop. Ports already handled keep their
                // new values.
                getOutputDataPorts().put(madymoPort, new Double(extractOutputValue(madymoPort, parser)));
            } catch (Exception extractOutputException) {
                toErrLog(NO_OUTPUT_VALUE_LABEL + ": " + madymoPort.getParamName(), extractOutputException);
                throw extractOutputException;
            }   
        }    
    }

}
