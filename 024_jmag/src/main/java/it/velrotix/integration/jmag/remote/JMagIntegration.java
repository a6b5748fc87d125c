/*
 * Drives an external designer application on Windows by generating VBScript files, running each
 * one with cscript as a child process, and reading back the XML file the script saves. start()
 * copies job settings into fields and groups the input ports into model, study and parameter
 * objects. It then writes runScript.vbs, launches and waits for it, and parses results.xml into
 * the output ports. introspect(), performTest() and dispose() follow the same generate, launch and
 * wait pattern with their own scripts. Fields such as processDir, logDir, scriptFile, child and
 * instanceName are shared state: one step sets them and the next reads them, so the setters must
 * run before script generation and launch.
 */
package it.velrotix.integration.jmag.remote;

import it.velrotix.integration.jmag.job.JMagJobBean;
import it.velrotix.integration.jmag.props.JMagPort;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JMAG integration job.
 *
 */
public class JMagIntegration extends IntegrationJob<JMagJobBean> {
	
	/**
	 * Lowest major version runTest accepts: a stored majorVersion of 10 returns
	 * NOT_SUPPORTED_VERSION, and 11 or above lets the test run.
	 */
	public static final int TEST_SUPPORTED_VERSION = 11;
	/**
	 * US symbols make '.' the decimal separator and 'E' the exponent marker whatever the JVM
	 * default locale is.
	 */
	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
	/**
	 * Fallback parser with an empty pattern; it is used only when engFormatNoSign throws
	 * ParseException on a result token.
	 */
	public static final DecimalFormat engFormat = new DecimalFormat("", US_DFS);
	/**
	 * Primary parser for result tokens in scientific notation, with an explicit '-' negative
	 * subpattern; callers upper-case the token first, so "1.5e-3" becomes "1.5E-3" and parses to
	 * 0.0015, and "-2E1" parses to -20.
	 */
	public static final DecimalFormat engFormatNoSign = new DecimalFormat("0.#E0;'-'0.#E0", US_DFS);
	/**
	 * Localized strings and resource paths are looked up once at class load; TEST_FILE is a
	 * classpath resource that performTest copies to TEST_FILE_NAME inside the job directory.
	 */
	public static final String TEST_FILE_NAME = JMagNodeManager.getString("jmag.test.file.name");
	public static final String TEST_FILE = JMagNodeManager.getString("jmag.test.file");
	public static final String NOT_SUPPORTED_VERSION = JMagNodeManager.getString("jmag.test.error.old.version");
	public static final String RUN_MESSAGE = JMagNodeManager.getString("jmag.label.run");
	public static final String GET_PART_MESSAGE = JMagNodeManager.getString("jmag.label.get.part");
	public static final String ERROR_IS_KILLED = JMagNodeManager.getString("jmag.job.error.kill");
	
	/**
	 * Attribute keys are shared in both directions: the generated scripts write them onto XML
	 * elements, and createModels, getOutput and the result parsers read the same keys back from
	 * port attributes and from results.xml, so renaming one side alone breaks the lookup.
	 */
	public static final String JMAG_PROJECT_ATTR = "JMAG Project";
	public static final String DATA_MANAGER_ATTR = "Data Manager";
	public static final String MATERIAL_ID_ATTR = "materialid";
	public static final String MODEL_ID_ATTR = "modelid";
	public static final String PARAMETER_ID_ATTR = "parameterid";
	public static final String DATASET_ID_ATTR = "datasetid";
	public static final String COLUMN_ID_ATTR = "columnid";
	public static final String PART_ID_ATTR = "partid";
	public static final String GROUP_ID_ATTR = "groupid";
	public static final String STUDY_ID_ATTR = "studyid";
	public static final String IS_CAD_ATTR = "iscad";
	public static final String PARAM_TYPE_ATTR = "paramtype";
	public static final String PART_VALUE_TYPE_ATTR = "partValueType";
	/**
	 * Labels written into the partValueType attribute by the introPart and introPartGroup script
	 * functions, chosen by whether the part reports a positive volume or area.
	 */
	public static final String AREA_PART_VALUE = 
			JMagNodeManager.getString("jmag.tree.part.type.area");
	public static final String VOLUME_PART_VALUE = 
			JMagNodeManager.getString("jmag.tree.part.type.volume");

	/**
	 * Classpath resource whose text is copied to the top of runScript.vbs, RunTest.vbs and
	 * checkVersion.vbs before Sub main() is appended after it.
	 */
	private static final String HEADER_JOB_SCRIPT = JMagNodeManager.getString("jmag.job.script.header");
	/**
	 * Process names used by kill() and killModellers(); the parent name is passed alongside each
	 * target name to WindowsUtils.killByName.
	 */
	private static final String JMAG_PARENT_NAME = "svchost.exe";
	private static final String JMAG_PROCESS_NAME = "designer.exe";
	private static final String JMAG_STARTER_PROCESS_NAME = "designerstarter.exe";
	private static final String JMAG_MODELLER_PROCESS_NAME = "modeller.exe";

	/**
	 * Job options copied from the job bean at the start of start(), introspect() or performTest();
	 * createRunScript writes warningAsError and saveRun straight into the runStudy call and
	 * converts sleepSeconds to milliseconds.
	 */
	private Boolean warningAsError;
    private Boolean killOnExit;
    private Boolean saveRun;
    private Double sleepSeconds;
    /**
     * Working directory of every launched script; the scripts save results.xml, jmag.started and
     * the other result files relative to it, and the parsers read them back from the same place.
     */
    private File processDir;
    private File modelFile;
    /**
     * Model file the run script loads: a _tmp copy in the job directory for absolute model URIs,
     * otherwise the model file itself (see createModels).
     */
    private File modelFileTmp;
    private File macroAfterFile;
    private File macroBeforeFile;
    /**
     * Random 32-character key set in init(); it names the designer instance requested through
     * GetNamedinstance, and it is the -key= value kill() matches on command lines.
     */
    private String instanceName;
    private Integer majorVersion;
    /**
     * Last script written; each create*Script method replaces it, and startJmagProcess and the
     * error handling derive the .out/.err log names from it, so the log read after a failure
     * belongs to the most recent script.
     */
    private File scriptFile;
    /**
     * Handle to the running cscript process, replaced on every launch and polled by
     * waitForJmagStart and waitForScriptRunComplete.
     */
    private ExtProcess child = null;
    /**
     * Set by kill() and never reset, so once killed this job refuses further launches and
     * dispose() returns without doing anything.
     */
    private boolean isKilled = false;
    private File logDir;

    @Override
	public void init() throws Exception {
        // Dashes are stripped from the UUID, leaving 32 hexadecimal characters that can be placed
        // inside script string literals and matched on command lines.
        this.instanceName = UUID.randomUUID().toString().replace("-", "");
	}
    
	/**
	 * starts the jmag process
	 * 
	 * @throws Exception
	 */
	private int startJmagProcess() throws Exception {
		// A killed job throws before any process is created, so a kill that lands between script
		// generation and launch stops the launch.
		if(isKilled){
			throw new Exception(ERROR_IS_KILLED);
		}		
	    // The command is "cscript <script name>" with the working directory set to processDir,
	    // where the script was written and where relative paths inside it resolve.
	    ProcessBuilder pb = new ProcessBuilder();
	    int result = 1;
	    try {
	        pb.directory(this.processDir);
	        pb.command().add("cscript");
	        pb.command().add(this.scriptFile.getName());
	        //
	        File logOut = new File(this.logDir, this.scriptFile.getName().split(".vbs")[0] + ".out");
	        File logErr = new File(this.logDir, this.scriptFile.getName().split(".vbs")[0] + ".err");
	        //
	        child = new Win32Process(pb, logOut, logErr);
	        // The launch result is returned; if anything here throws, the trace is printed and the
	        // initial value 1 is returned instead.
	        result = ((Win32Process) child).launch();
	    } catch (Throwable th) {
	        th.printStackTrace();
	    }
	    return result;
	}

	/**
	 * @return Integer
	 */
	public Integer getMajorVersion() {
		return majorVersion;
	}
	
	/**
	 * @param majorVersion	the major version (ex: 12)
	 */
	public void setMajorVersion(Integer majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	/**
	 * Kills the process.
	 */
	@Override
	public void kill() {
		// The flag is set first so that startJmagProcess and the waitForJmagStart loop stop even
		// if the process kill below fails.
		isKilled = true;
		try {
			// With a pool of one there is a single designer instance on the node, so it is killed
			// by process name; with larger pools only this job's named instance is targeted.
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				WindowsUtils.killByName(JMAG_PARENT_NAME, JMAG_PROCESS_NAME);
				Thread.sleep(300);
				killModellers();
			}
			else {
				// Matches the instance by the -key=<instanceName> text on its command line,
				// leaving instances with other keys running.
				WindowsUtils.killByCommandLine("-key="+instanceName);
				Thread.sleep(300);		
				// The starter process is killed only once no designer.exe is reported alive; while
				// any remains, the starter is left running.
				if (!WindowsUtils.isAliveByName(JMAG_PROCESS_NAME)) {	
					WindowsUtils.killByName(JMAG_PARENT_NAME, JMAG_STARTER_PROCESS_NAME);
				}		
				killModellers();
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so kill() never throws to its caller, including
			// when it is called from waitForJmagStart or dispose.
			e.printStackTrace();
		}
	}

	/**
	 * @throws Exception
	 */
	private void killModellers() throws Exception {
		// Modeller processes are cleaned up only when no designer.exe is alive; otherwise the
		// method returns without killing anything.
		boolean test = WindowsUtils.isAliveByName(JMAG_PROCESS_NAME);
		if (!test) {
			test = WindowsUtils.isAliveByName(JMAG_MODELLER_PROCESS_NAME);
			int cont = 0 ;
		    // Kill-and-recheck loop: it ends when no modeller.exe is reported alive or after the
		    // attempt made with cont at 1000, so at most 1001 kill calls are issued.
		    while (test) {
		      WindowsUtils.killByName(JMAG_PARENT_NAME, JMAG_MODELLER_PROCESS_NAME);
		      if (cont >= 1000) {
		        test = false;
		      }
		      else {
		        test = WindowsUtils.isAliveByName(JMAG_MODELLER_PROCESS_NAME);
		        cont++ ;
		      }
		    }
		}
	}

	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#start()
	 */
	@Override
	public int start() throws Exception {
		// The fields must be filled in this order before createModels and createRunScript, which
		// read modelFile, processDir, sleepSeconds and the macro files; setMacroBefore and
		// setMacroAfter already write the prefixed macro copies at this point.
		setSaveRun(getJobBean().isSaveRun());
		setSleepSeconds(getJobBean().getSleepSeconds());
		setKillOnExit(getJobBean().isKillOnExit());
		setWarningAsError(getJobBean().isWarningAsError());
		setProcessDir(getJobBean().getJobDir());
		setLogDir(getJobBean().getJobLogDir());
		setModel(getJobBean().getModel());
		setMacroAfter(getJobBean().getMacroAfter());
		setMacroBefore(getJobBean().getMacroBefore());
		// Input ports are grouped into models, studies and parameters; createModels also prepares
		// modelFileTmp, which createRunScript then embeds in the loadModel call.
		HashMap<Integer, Model> models = createModels(getJobBean().getInputPorts());
		createRunScript(models);
		//LOCK <
		if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
			getLockService().lock("start.process"); 
			try {
				startJmagProcess();
				waitForJmagStart();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				getLockService().unlock("start.process");
			}
		}
		//> LOCK
		else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
			startJmagProcess();
		}
		// Only an exit value of -1 is treated as failure; any other value goes on to parse
		// results.xml.
		int exitVal = waitForScriptRunComplete();
		if (exitVal == -1) { 
			// The error log is read with blank lines dropped, echoed to stderr and used as the
			// exception message; if no .err file exists, the exception carries an empty message.
			String errMsg = "";
			File logErr = new File(this.logDir, this.scriptFile.getName().split(".vbs")[0] + ".err");
			if(logErr.exists()) { 
				StringWriter sw = new StringWriter();
				PrintWriter buffer = new PrintWriter(sw);
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(logErr.getAbsolutePath()));
					for (String line = br.readLine(); line != null; line = br.readLine()) { 
						if(!line.equals("")) {
							buffer.println(line);
						}
					}
					errMsg = sw.toString(); 
					System.err.println(errMsg);
				} finally {
					if(br != null) {
						br.close();
					}
					if(buffer != null) {
						buffer.close();
					}
					if(sw != null) {
						sw.close();
					}
				}
			}
			throw new Exception(errMsg); 
		}
		// Output values are written into the job bean's output port map, which is the same map
		// createRunScript iterated to build the RESULT elements.
		getOutput(getJobBean().getOutputPorts());
		return 0;
	}

    /**
     * Polls every 100 ms for the jmag.started marker that the generated script writes after
     * obtaining the designer instance; it ends on the marker, on kill(), or when cscript exits
     * first, in which case kill() marks the job killed and cleans up the processes.
     */
    private void waitForJmagStart() throws Exception {
    	File testStart = new File(this.processDir, "jmag.started");
    	while (!testStart.exists() && !isKilled){
    		if (child.isDone()){
    			kill();
    			break;
    		}
    		Thread.sleep(100);
    	}
    }
    
	/**
	 * To get the output values.
	 * 
	 * @param outputPorts
	 * @throws Exception
	 */
	private void getOutput(HashMap<DataPort, Object> outputPorts) throws Exception {
		// Each port is classified by the id attribute it carries, checked in order: partid, then
		// groupid, then columnid, and anything else is read as a post-processing parameter; a port
		// carrying both partid and groupid is read as a part.
		for(DataPort port : outputPorts.keySet()) {
			JMagPort jmagPort = (JMagPort) port;
			Map<String, Object> attributes = jmagPort.getAttributes();
			if(attributes.containsKey(PART_ID_ATTR)) {
				//(part)
				getPart(jmagPort);
			}
			else if(attributes.containsKey(GROUP_ID_ATTR)) {
				//(group of parts)
				getPartGroup(jmagPort);
			}
			else if(attributes.containsKey(COLUMN_ID_ATTR)) {
				//(dataset column)
				getDatasetColumn(jmagPort);
			}
			else {
				//(post-processing parameter)
				getPostParameter(jmagPort);
			}
		}
	}
	
	/**
	 * To get the group of parts output.
	 * 
	 * @param jmagPort
	 * @throws Exception
	 */
	private void getPartGroup(JMagPort jmagPort) throws Exception {
		// The ids are parsed from the string form of the attribute values, so an Integer 3 and a
		// String "3" are treated the same.
		Map<String, Object> attributes = jmagPort.getAttributes();
		Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());		
		Integer groupId = new Integer(attributes.get(GROUP_ID_ATTR).toString());
		String scalarString = parsePartGroupResult(modelId, groupId);
		Number parsedValue = null;
		// Example: a result text of "2.5e3" is upper-cased to "2.5E3" and parsed by
		// engFormatNoSign to 2500; the Number goes through its string form into a Double before it
		// is stored on the port.
		try {
			parsedValue = engFormatNoSign.parse(scalarString.toUpperCase());
		} catch (ParseException pe) {
			parsedValue = engFormat.parse(scalarString);
		}
		Double value = Double.valueOf(parsedValue.toString());	
		getJobBean().getOutputPorts().put(jmagPort, value);
	}
	
	/**
	 * To parse the group of parts result file.
	 * 
	 * @param modelId
	 * @param groupId
	 * @return
	 */
	private String parsePartGroupResult(Integer modelId, Integer groupId) {
		// Starts at "0", so if results.xml can't be read or the lookup throws, the trace is
		// printed and the group output becomes 0.0 rather than an error.
		String value = "0";
		try {
			// Read as UTF-16 because the generated script inserts an encoding='UTF-16' processing
			// instruction before saving results.xml.
			Document resultTree = XMLUtils.read(new InputStreamReader(new FileInputStream(new File(this.processDir, "results.xml")), "UTF-16"));
			// The element is matched on modelid and groupid, the attribute pair the run script set
			// on its objPartGroup elements.
			Element partElement= XMLUtils.getChildElementByAttributeValue(resultTree.getDocumentElement(), "PARAMETER", MODEL_ID_ATTR, modelId+"", GROUP_ID_ATTR,groupId+"");
			value = partElement.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * To get the output of the dataset column.
	 * 
	 * @param jmagPort
	 * @throws Exception
	 */
	private void getDatasetColumn(JMagPort jmagPort) throws Exception {
		Map<String, Object> attributes = jmagPort.getAttributes();
		Integer datasetId = new Integer(attributes.get(DATASET_ID_ATTR).toString());		
		Integer columnId = new Integer(attributes.get(COLUMN_ID_ATTR).toString());
		String parsedString = parseDatasetColumn(datasetId, columnId);
		// The text is split on single spaces into one array cell per token; for example "1E0 2.5E0
		// 4E0" gives {1.0, 2.5, 4.0}, which is stored as a double[] on the port.
		String[] strValues = parsedString.split(" ");
		Integer numRows = strValues.length;
		double[] cellValues = new double[numRows]; 
		Number parsedValue;
		int j = 0;
		for(String scalarString : strValues) {
			parsedValue = null;
			try {
				parsedValue = engFormatNoSign.parse(scalarString.toUpperCase());
			} catch (ParseException pe) {
				parsedValue = engFormat.parse(scalarString);
			}
			if(j < numRows) {
				cellValues[j] = Double.valueOf(parsedValue.toString());			
			}
			j++;
		}
		getJobBean().getOutputPorts().put(jmagPort, cellValues);
	}
	
	/**
	 * To parse the output file for dataset columns.
	 * 
	 * @param datasetId
	 * @param columnId
	 * @return
	 */
	private String parseDatasetColumn(Integer datasetId, Integer columnId) {
		// Unlike the part lookups, this starts at null, so a failed read hands null to
		// getDatasetColumn instead of a default value.
		String value = null;
		try {
			Document resultTree = XMLUtils.read(new InputStreamReader(new FileInputStream(new File(this.processDir, "results.xml")), "UTF-16"));
			Element partElement= XMLUtils.getChildElementByAttributeValue(resultTree.getDocumentElement(), "PARAMETER", DATASET_ID_ATTR, datasetId+"", COLUMN_ID_ATTR, columnId+"");
			value = partElement.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * To get the output of post processing parameters.
	 * 
	 * @param jmagPort
	 * @throws Exception
	 */
	private void getPostParameter(JMagPort jmagPort) throws Exception {
		Map<String, Object> attributes = jmagPort.getAttributes();
		// The datatype attribute decides what is stored on the port: "scalar" keeps only the first
		// parsed value as a Double, "vector" stores the whole double[], and any other value stores
		// nothing for the port.
		String dataType = attributes.get("datatype").toString();		
		Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());
		Integer studyId = new Integer(attributes.get(STUDY_ID_ATTR).toString());
		Integer parameterId = new Integer(attributes.get(PARAMETER_ID_ATTR).toString());
		String parsedString = parsePostParameter(modelId, studyId, parameterId);
		// Tokens are split and parsed the same way as dataset columns; for a scalar parameter, a
		// text of "3.2E-1" gives {0.32}, and 0.32 is stored and printed.
		String[] strValues = parsedString.split(" ");
		Integer numRows = strValues.length;
		double[] cellValues = new double[numRows];
		Number parsedValue;
		int j = 0;
		for(String scalarString : strValues) {
			parsedValue = null;
			try {
				parsedValue = engFormatNoSign.parse(scalarString.toUpperCase());
			} catch (ParseException pe) {
				parsedValue = engFormat.parse(scalarString); 
			}
			if(j < numRows) {
				cellValues[j] = Double.valueOf(parsedValue.toString());			
			}
			j++;
		}
		if(dataType.equals("scalar")) {
			getJobBean().getOutputPorts().put(jmagPort, cellValues[0]);
			System.out.println("getPostParameter("+modelId+", "+studyId+", "+parameterId+") = "+cellValues[0]);
		}
		else if(dataType.equals("vector")) {
			getJobBean().getOutputPorts().put(jmagPort, cellValues);
		}
	}
	
	/**
	 * To parse the output file for post processing parameters.
	 * 
	 * @param modelId
	 * @param studyId
	 * @param parameterId
	 * @return
	 */
	private String parsePostParameter(Integer modelId, Integer studyId,	Integer parameterId) {
		String value = null;
		try {
			Document resultTree = XMLUtils.read(new InputStreamReader(new FileInputStream(new File(this.processDir, "results.xml")), "UTF-16"));
			// Matched on the modelid, studyid and parameterid triple that the run script set on
			// its objParameter elements; null is returned if the read or the lookup fails.
			Element partElement= XMLUtils.getChildElementByAttributeValue(
												resultTree.getDocumentElement(), 
												"PARAMETER", 
												MODEL_ID_ATTR, modelId+"",
												STUDY_ID_ATTR, studyId+"",
												PARAMETER_ID_ATTR, parameterId+"");
			value = partElement.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * To get the output of a part.
	 * 
	 * @param jmagPort
	 * @throws Exception
	 */
	private void getPart(JMagPort jmagPort) throws Exception {
		// Same single-value path as getPartGroup, keyed by modelid and partid; parsePartResult
		// supplies "0" on failure, so a missing part result is stored as 0.0.
		Map<String, Object> attributes = jmagPort.getAttributes();		
		Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());
		Integer partId = new Integer(attributes.get(PART_ID_ATTR).toString());
		String scalarString = parsePartResult(modelId, partId);
		Number parsedValue = null;
		try {
			parsedValue = engFormatNoSign.parse(scalarString.toUpperCase());
		} catch (ParseException pe) {
			parsedValue = engFormat.parse(scalarString); 
		}
		Double value = Double.valueOf(parsedValue.toString());
		getJobBean().getOutputPorts().put(jmagPort, value);
	}

	/**
	 * To parse the row for a part of a model 
	 * in the output file.
	 * 
	 * @param modelId
	 * @param partId
	 * @return
	 */
	private String parsePartResult(Integer modelId, Integer partId) {
		// Default used when results.xml is missing, unreadable or has no matching element; the
		// exception is only printed.
		String value = "0";
		try {
			Document resultTree = XMLUtils.read(new InputStreamReader(new FileInputStream(new File(this.processDir, "results.xml")), "UTF-16"));
			Element partElement= XMLUtils.getChildElementByAttributeValue(resultTree.getDocumentElement(), "PARAMETER", 
																	MODEL_ID_ATTR, modelId+"", 
																	PART_ID_ATTR, partId+"");
			value = partElement.getTextContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Wait for the run process to complete.
	 * 
	 * @throws Exception
	 */
	private int waitForScriptRunComplete() throws Exception {
		// Polls the child every 100 ms until it reports done; the loop has no timeout of its own.
		try { 
		    while(!this.child.isDone()){
		        try {
		        	Thread.sleep(100);
		        } catch (InterruptedException ex) {
		        	// An interrupt destroys the child; the rethrown exception is caught by the
		        	// outer handler, so the method still goes on to read the exit value and clean
		        	// up.
		        	child.destroy();
		        	throw ex;
		        }
		    }
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
	    // The value returned is whatever the child reports after the loop; start() and
	    // introspect() treat -1 as failure, while dispose, runTest and checkVersion ignore it.
	    int exitValue = child.getExitValue();
	    try {
	    	// cleanUp runs only after the exit value has been read, and its failures are ignored
	    	// so they cannot replace that value.
	    	child.cleanUp();
	    } catch (Exception e) {
	    	// cleanup failures are ignored
	    }
 	    return exitValue;
	}

	/**
	 * Creates the job VBS script and writes it to a file.
	 * 
	 * @param models
	 * @throws Exception
	 */
	private String createRunScript(HashMap<Integer, Model> models) throws Exception {
		PrintWriter writer = null;
		try {
			// The header resource is written to runScript.vbs first, and the writer then opens the
			// file in append mode, so everything below lands after the header text.
			this.scriptFile = new File(this.processDir, "runScript.vbs");
			IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(HEADER_JOB_SCRIPT), this.scriptFile);
			writer = new PrintWriter(new FileWriter(this.scriptFile, true));
			//MAIN
			writer.println("Sub main()");
			writer.println("\tDim model");
			writer.println("\tDim study");
			writer.println("\tDim design");
			writer.println("\tDim sleepMillis");
			// Seconds become whole milliseconds for the script, with fractions truncated: 2.5 s
			// gives 2500 and 0.0004 s gives 0.
			writer.println("\tsleepMillis = " + (int) (this.sleepSeconds * 1000));
			writer.println("");
			writer.println("\tSet fso = CreateObject (\"Scripting.FileSystemObject\")");
			writer.println("\tSet stdout = fso.GetStandardStream(1)");
			writer.println("\tSet stderr = fso.GetStandardStream(2)");
			writer.println("");
			writer.println("\tstdout.WriteLine(\"Starting JMAG\")");
			// The pool size chooses how the designer is obtained: above one, a named instance
			// through the starter, followed by the jmag.started marker that waitForJmagStart
			// needs; exactly one, a plain designer.application with no marker.
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("\tstdout.WriteLine(now() & \"  create designerstarter\")");
				writer.println("\tSet starter = CreateObject(\"designerstarter.Instancemanager\")");
				writer.println("\tstdout.WriteLine(now() & \"  GetNamedinstance start\")");
				writer.println("\tSet designer = starter.GetNamedinstance(\"" + this.instanceName + "\")");
			    writer.println("\tstdout.WriteLine(now() & \"  GetNamedinstance finish\")");
			    writer.println("    Set objFile = fso.CreateTextFile(\"jmag.started\")");
			    writer.println("    objFile.WriteLine(\"JMAG jobScript started\")");
			    writer.println("    objFile.Close()");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("\tSet designer = CreateObject(\"designer.application\")");
			}
			writer.println("");
			// The model loaded is the working copy prepared by createModels, not the original
			// modelFile.
			writer.println("\tloadModel(\"" + modelFileTmp.getAbsolutePath()+ "\")");
			writer.println("");
			//MODELS
			for(Integer modelId : models.keySet()) {
				//MODEL
				Model model = models.get(modelId);
				// First pass over every model and study: the script calls deleteResult, the CAD
				// link helpers, one setter per input parameter, applyCadParameters and deleteMesh,
				// so every input is set before any study runs in the second pass; models and
				// studies follow HashMap iteration order.
				writer.println("\tSet model = getModel("+modelId+")");
				//STUDIES
				for(Integer studyId : model.getStudies().keySet()) {
					//STUDY
					writer.println("\tSet study = getStudy(model, "+studyId+")");
					writer.println("\tSet design = getDesign(study)");
					writer.println("\tdeleteResult(study)");
					writer.println("\tCall restoreCadLink(model, sleepMillis)");
					Study study = model.getStudy(studyId);
					HashMap<Integer,Parameter> parameters = study.getParameters();
					//PARAMETERS
					for(Integer parameterId : parameters.keySet()) {
						//PARAMETER
						Parameter parameter = parameters.get(parameterId);
						// Branch order matters: a CAD parameter is always written with a plain
						// setParameter even if it also has a materialid or is a Point, material
						// values come next, and the Point type is checked only after both.
						if(parameter.isCad()) {
							writer.println("\tCall setParameter(design, "+parameterId+", "+parameter.getValue()+")");
						}
						else if(parameter.isMaterial()) {
							// The value is wrapped by toVbsStringLiteral, so text with quotes or
							// line breaks stays one VBScript string expression.
							writer.println("\tCall setMaterialParameter(study, design, "+parameterId+", "+toVbsStringLiteral(parameter.getValue())+")");
						}
						else if(parameter.getType().equals("Point")) { 
							// A Point value must be a double[]; it is written as a named array and
							// passed by name. For model 0, study 1, parameter 4 with {1.0, 2.0,
							// 3.0}, the script gets "p0_1_4values = Array(1.0, 2.0, 3.0)" and then
							// "Call setParameter(design, 4, p0_1_4values)".
							double[] values = (double[])parameter.getValue();
							writer.println("\t\tDim p"+modelId+"_"+studyId+"_"+parameterId+"values");
							writer.print("\t\tp"+modelId+"_"+studyId+"_"+parameterId+"values = Array(");
							for(int i =0; i < values.length-1; i++) {
								writer.print(values[i]+", ");
							}
							writer.println(values[values.length-1]+")");
							writer.println("\tCall setParameter(design, "+parameterId+", p"+modelId+"_"+studyId+"_"+parameterId+"values)");
						}
						else {
							// Other values are appended through Java string conversion, so a
							// Double 0.5 appears in the script as 0.5.
							writer.println("\tCall setParameter(design, "+parameterId+", "+parameter.getValue()+")");
						}
					}
					writer.println("\tapplyCadParameters(study)");
					writer.println("\tCall closeCadLink(model, sleepMillis)");
					writer.println("\tdeleteMesh(study)");
					writer.println("\tSet study = Nothing");
					writer.println("\tSet design = Nothing");
				}
				writer.println("\tSet model = Nothing");
				writer.println("");
			}
			// The before-macro runs after all parameters are applied and before any study runs;
			// its path is the prefixed working copy made by createWorkScript.
			if(this.macroBeforeFile != null) {
				writer.println("\tdesigner.RunScriptFile(\""+this.macroBeforeFile.getAbsolutePath()+"\")");
				writer.println("\tstdout.WriteLine(\"RunScriptFile("+this.macroBeforeFile.getAbsolutePath()+")\")");
				writer.println("");
			}
			//MODELS
			for(Integer modelId : models.keySet()) {
				//MODEL
				writer.println("\tSet model = getModel("+modelId+")");
				Model model = models.get(modelId);
				//STUDIES
				for(Integer studyId : model.getStudies().keySet()) {
					//STUDY
					writer.println("\tSet study = getStudy(model, "+studyId+")");
					writer.println("\tSet design = getDesign(study)");
					writer.println("\tCall runStudy(study , "+this.warningAsError+", "+this.saveRun+", sleepMillis)");
					if(getJobBean().isExportJPG()) {
						writer.println("\tCall exportImage(\"" + this.processDir.getAbsolutePath() + "\", model, study, " + studyId + ","+"\".jpg\"" +")");
					}
					if(getJobBean().isExportPNG()) {
						writer.println("\tCall exportImage(\"" + this.processDir.getAbsolutePath() + "\", model, study, " + studyId + ","+"\".png\"" +")");
					}
					if(getJobBean().isExportBMP()) {
						writer.println("\tCall exportImage(\"" + this.processDir.getAbsolutePath() + "\", model, study, " + studyId + ","+"\".bmp\"" +")");
					}
					writer.println("\tSet study = Nothing");
					writer.println("\tSet design = Nothing");
				}
				writer.println("\tSet model = Nothing");
				writer.println("");
			}
			// The after-macro runs once every study has run and before the results are collected
			// into the XML.
			if(this.macroAfterFile != null) {
				writer.println("\tdesigner.RunScriptFile(\""+this.macroAfterFile.getAbsolutePath()+"\")");
				writer.println("\tstdout.WriteLine(\"RunScriptFile("+this.macroAfterFile.getAbsolutePath()+")\")");
				writer.println("");
			}
			//XML INIT
			writer.println("\tSet xmlDoc = CreateObject(\"Microsoft.XMLDOM\")");
			writer.println("\tSet objRoot = xmlDoc.createElement(\"RESULT\")");
			writer.println("\txmlDoc.appendChild objRoot");
			writer.println("");
			//XML OUTPUT
			for(DataPort port : getJobBean().getOutputPorts().keySet()) {
				JMagPort jmagPort = (JMagPort) port;
				Map<String, Object> attributes = jmagPort.getAttributes();
				if(attributes.containsKey(PART_ID_ATTR)) {
					Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());
					Integer partId = new Integer(attributes.get(PART_ID_ATTR).toString());
					String dataType = attributes.get("datatype").toString();
					//PART
					writer.println("\tSet objPart"+modelId+"_"+partId+" = xmlDoc.createElement(\""+"PARAMETER"+"\")");
					writer.println("\tCall objPart"+modelId+"_"+partId+".setAttribute(\""+"datatype"+"\", \""+dataType+"\")");
					writer.println("\tCall objPart"+modelId+"_"+partId+".setAttribute(\""+MODEL_ID_ATTR+"\","+modelId+")");
					writer.println("\tCall objPart"+modelId+"_"+partId+".setAttribute(\""+PART_ID_ATTR+"\", "+partId+")");
					writer.println("\tobjPart"+modelId+"_"+partId+".Text = getPart("+modelId+", "+partId+")");
					writer.println("\tobjRoot.appendChild objPart"+modelId+"_"+partId);
					writer.println("");
				}
				else if(attributes.containsKey(GROUP_ID_ATTR)) {
					Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());
					Integer groupId = new Integer(attributes.get(GROUP_ID_ATTR).toString());
					String dataType = attributes.get("datatype").toString();
					//PART GROUP
					writer.println("\tSet objPartGroup"+modelId+"_"+groupId+" = xmlDoc.createElement(\""+"PARAMETER"+"\")");
					writer.println("\tCall objPartGroup"+modelId+"_"+groupId+".setAttribute(\""+"datatype"+"\", \""+dataType+"\")");
					writer.println("\tCall objPartGroup"+modelId+"_"+groupId+".setAttribute(\""+MODEL_ID_ATTR+"\","+modelId+")");
					writer.println("\tCall objPartGroup"+modelId+"_"+groupId+".setAttribute(\""+GROUP_ID_ATTR+"\", "+groupId+")");
					writer.println("\tobjPartGroup"+modelId+"_"+groupId+".Text = getPartGroup("+modelId+", "+groupId+")");
					writer.println("\tobjRoot.appendChild objPartGroup"+modelId+"_"+groupId);
					writer.println("");
				}
				else if(attributes.containsKey(COLUMN_ID_ATTR)) {
					Integer datasetId = new Integer(attributes.get(DATASET_ID_ATTR).toString());
					Integer columnId = new Integer(attributes.get(COLUMN_ID_ATTR).toString());
					String dataType = attributes.get("datatype").toString();
					//DATASET
					writer.println("\tSet objDatasetColumn"+datasetId+"_"+columnId+" = xmlDoc.createElement(\""+"PARAMETER"+"\")");
					writer.println("\tCall objDatasetColumn"+datasetId+"_"+columnId+".setAttribute(\""+"datatype"+"\", \""+dataType+"\")");
					writer.println("\tCall objDatasetColumn"+datasetId+"_"+columnId+".setAttribute(\""+DATASET_ID_ATTR+"\", "+datasetId+")");
					writer.println("\tCall objDatasetColumn"+datasetId+"_"+columnId+".setAttribute(\""+COLUMN_ID_ATTR+"\", "+columnId+")");
					writer.println("\tobjDatasetColumn"+datasetId+"_"+columnId+".Text = getDatasetColumn("+datasetId+", "+columnId+")");
					writer.println("\tobjRoot.appendChild objDatasetColumn"+datasetId+"_"+columnId);
					writer.println("");
				}
				else {
					Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());
					Integer studyId = new Integer(attributes.get(STUDY_ID_ATTR).toString());
					Integer parameterId = new Integer(attributes.get(PARAMETER_ID_ATTR).toString());
					String dataType = attributes.get("datatype").toString();
					//PARAMETER
					writer.println("\tSet objParameter"+modelId+"_"+studyId+"_"+parameterId+" = xmlDoc.createElement(\""+"PARAMETER"+"\")");
					writer.println("\tCall objParameter"+modelId+"_"+studyId+"_"+parameterId+".setAttribute(\""+"datatype"+"\", \""+dataType+"\")");
					writer.println("\tCall objParameter"+modelId+"_"+studyId+"_"+parameterId+".setAttribute(\""+MODEL_ID_ATTR+"\", "+modelId+")");
					writer.println("\tCall objParameter"+modelId+"_"+studyId+"_"+parameterId+".setAttribute(\""+STUDY_ID_ATTR+"\", "+studyId+")");
					writer.println("\tCall objParameter"+modelId+"_"+studyId+"_"+parameterId+".setAttribute(\""+PARAMETER_ID_ATTR+"\", "+parameterId+")");
					// The post-parameter helper also receives the datatype string, for example
					// "vector", alongside the three ids.
					writer.println("\tobjParameter"+modelId+"_"+studyId+"_"+parameterId+".Text = getPostParameter("+modelId+", "+studyId+", "+parameterId+", \""+dataType+"\")");
					writer.println("\tobjRoot.appendChild objParameter"+modelId+"_"+studyId+"_"+parameterId);
					writer.println("");
				}
			}
			//XML SAVE
			writer.println("\tSet objIntro = xmlDoc.createProcessingInstruction(\"xml\",\"version='1.0' encoding='UTF-16'\")");
			writer.println("\txmlDoc.insertBefore objIntro,xmlDoc.childNodes(0)");
			writer.println("");
			// Saved relative to the script's working directory, which startJmagProcess sets to
			// processDir, the same directory the parsers read from.
			writer.println("\txmlDoc.Save \".\\results.xml\"");
			writer.println("\tcloseProject(sleepMillis)");
			writer.println("");
			// References are released the same way the designer was obtained earlier in main(),
			// depending on the pool size.
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("\tSet starter = Nothing");
				writer.println("\tSet designer = Nothing");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("\tSet designer = Nothing");
			}
			writer.println("End Sub");
			writer.println("");
			// The script's top level only calls main(), so nothing runs until the whole of Sub
			// main() has been read.
			writer.println("main()");
		} finally {
			if(writer != null) {
				writer.close();
			}
		}
		return null;
	}
	
	/**
	 * Renders a value as a VBScript string literal.
	 * 
	 * @param value
	 * @return the quoted literal
	 */
	private static String toVbsStringLiteral(Object value) {
		// Quotes are doubled, and CR/LF become concatenations with vbCr/vbLf so the literal stays
		// on one line. Example: a"b, newline, c becomes "a""b" & vbLf & "c". A null value becomes
		// the text null.
		String text = String.valueOf(value)
				.replace("\"", "\"\"")
				.replace("\r", "\" & vbCr & \"")
				.replace("\n", "\" & vbLf & \"");
		return "\"" + text + "\"";
	}
	
	/**
	 * Creates models.
	 * 
	 * @param inputPorts
	 * @return
	 * @throws Exception
	 */
	private HashMap<Integer,Model> createModels(HashMap<DataPort, Object> inputPorts) throws Exception {
		HashMap<Integer,Model> models = new HashMap<>();
		// For an absolute model URI, the project is copied into the job directory with _tmp added
		// before .jproj, e.g. motor.jproj becomes motor_tmp.jproj; a relative URI is used in
		// place, so the run loads and works on that file directly.
		if (!RelativeFileURIResolver.isRelativeURI((getJobBean().getModel()))){
			this.modelFileTmp = new File(getUriHandler().resolve(getJobBean().getJobDir()), this.modelFile.getName().split(".jproj")[0]+"_tmp"+".jproj"); 
			IOUtils.copyFile(this.modelFile, this.modelFileTmp);
		}
		else{
			this.modelFileTmp = this.modelFile;
		}
		
		// Every input port must carry modelid, studyid, parameterid, iscad and paramtype; models
		// and studies are created the first time their ids appear and reused afterwards.
		for(DataPort port : inputPorts.keySet()) {
			JMagPort jmagPort = (JMagPort) port;			
			Map<String, Object> attributes = jmagPort.getAttributes();
			Integer modelId = new Integer(attributes.get(MODEL_ID_ATTR).toString());
			Model model = null;
			if(models.containsKey(modelId)) {
				model = models.get(modelId);
			}
			else {
				model = new Model(modelId);
				models.put(modelId, model);
			}
			Integer studyId = new Integer(attributes.get(STUDY_ID_ATTR).toString());
			Study study = null;
			if(model.getStudy(studyId) != null) {
				study = model.getStudy(studyId);				
			}
			else {
				study = model.addStudy(studyId);
			}
			// In the Parameter built below, iscad counts as true for any value not equal to the
			// String "0", the material flag is only the presence of a materialid attribute, and
			// the port's input value is kept as it is.
			Integer parameterId = new Integer(attributes.get(PARAMETER_ID_ATTR).toString());
			//PARAMETER
			Parameter p = new Parameter(parameterId,
					!attributes.get(IS_CAD_ATTR).equals("0"),
					attributes.get(MATERIAL_ID_ATTR) != null,
					attributes.get(PARAM_TYPE_ATTR).toString(),
					inputPorts.get(port));
			System.out.println(p);
			// A second port with the same model, study and parameter ids replaces the first one in
			// the study's map.
			study.putParameter(parameterId, p);
		}		
		return models;
	}
	
	/**
	 * Introspects the tree structure of the jmag project file.
	 * 
	 * @return	0 on success
	 * @throws Exception
	 */
	public int introspect() throws Exception {
		// Only the settings the introspection script needs are loaded; the input and output ports
		// are not read.
		File resultFile = getUriHandler().resolve(getJobBean().getIntrospectionFile());
		setKillOnExit(getJobBean().isKillOnExit());
		setProcessDir(getJobBean().getJobDir());
		setLogDir(getJobBean().getJobLogDir());
		setModel(getJobBean().getModel());
		createIntroScript(resultFile);
		//LOCK <
		getLockService().lock("start.process");
		// Unlike start(), the lock and the wait for the start marker are used whatever the pool
		// size; the introspection script writes jmag.started in both modes.
		try {
			startJmagProcess();
			waitForJmagStart();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			getLockService().unlock("start.process");
		}	
		//> LOCK
		int exitVal = waitForScriptRunComplete();
		// Failure handling matches start(): only -1 raises, with the cleaned .err log as the
		// message; otherwise the result file written by the script is left for the caller, and 0
		// is returned.
		if (exitVal == -1) { 
			String errMsg = "";
			File logErr = new File(this.logDir, this.scriptFile.getName().split(".vbs")[0] + ".err");
			if(logErr.exists()) { 
				StringWriter sw = new StringWriter();
				PrintWriter buffer = new PrintWriter(sw);
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(logErr.getAbsolutePath()));
					for (String line = br.readLine(); line != null; line = br.readLine()) { 
						if(!line.equals("")) {
							buffer.println(line);
						}
					}
					errMsg = sw.toString(); 
					System.err.println(errMsg);
				} finally {
					if(br != null) {
						br.close();
					}
					if(buffer != null) {
						buffer.close();
					}
					if(sw != null) {
						sw.close();
					}
				}
			}
			throw new Exception(errMsg); 
		}
		return 0;
	}

	/**
	 * Creates the introspection VBS script and writes it to a file.
	 * 
	 * @param resultFile
	 * @throws Exception
	 */
	private void createIntroScript(File resultFile) throws Exception {
		PrintWriter writer = null;
		try {
			// Standalone script with no header; the writer overwrites any previous
			// introScript.vbs.
			this.scriptFile = new File(this.processDir, "introScript.vbs");
			writer = new PrintWriter(new FileWriter(this.scriptFile));
			writer.println("Language=\"VBSCRIPT\"");
			writer.println("");
			writer.println("Dim designer");
			writer.println("Dim starter");
			writer.println("Dim stdout");
			writer.println("Dim stderr");
			writer.println("");
			writer.println("SetLocale(1033)");
			writer.println("");
			//Fun START JMAG
			writer.println("Sub startJMAG(name)");
			writer.println("\tstdout.WriteLine(\"Starting JMAG\")");
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("\tSet starter = CreateObject(\"designerstarter.Instancemanager\")");
				writer.println("\tSet designer = starter.GetNamedinstance(name)");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("\tSet designer = CreateObject(\"designer.application\")");
			}
			writer.println("\tSet objFile = fso.CreateTextFile(\"jmag.started\")");
			writer.println("\tobjFile.WriteLine(\"JMAG jobScript started\")");
			writer.println("\tobjFile.Close()");
			writer.println("\tstdout.WriteLine(\"Load model\")");
			writer.println("\tdesigner.Load(\"" + this.modelFile.getAbsolutePath()	+ "\")");
			writer.println("\tstdout.WriteLine(\"\")");
			writer.println("End Sub");
			writer.println("");
			//Fun DataManager
			writer.println("Function introDataManager()");
			writer.println("\t'XML OUT DataManager Element");
			writer.println("\tSet dataManagerElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall dataManagerElement.setAttribute(\""+ "name" + "\", \"" + DATA_MANAGER_ATTR+ "\")");
			writer.println("\tCall dataManagerElement.setAttribute(\""+ "label" + "\", \"" + DATA_MANAGER_ATTR+ "\")");
			writer.println("\tCall dataManagerElement.setAttribute(\""+ "icon" + "\", \"datamanager\")");
			writer.println("");
			writer.println("\tSet dataManager = designer.GetDataManager()");
			writer.println("\tIf (dataManager.NumSets() > 0) Then");
			writer.println("\t\tFor datasetId = 0 To dataManager.NumSets() - 1 Step 1");
			writer.println("\t\t\tSet datasetElement = introDataset(datasetId)");
			writer.println("\t\t\tdataManagerElement.appendChild datasetElement");
			writer.println("\t\tNext");
			writer.println("\t\tSet introDataManager = dataManagerElement");
			writer.println("\tElse");
			writer.println("\t\tSet introDataManager = Nothing");
			writer.println("\tEnd If");
			writer.println("End Function");
			writer.println("");
			//Fun Dataset
			writer.println("Function introDataset(datasetId)");
			writer.println("\tDim nameDataset");
			writer.println("\tDim nameColumn");
			writer.println("\tDim numColumn");
			writer.println("\t");
			writer.println("\tSet dataManager = designer.GetDataManager()");
			writer.println("\tSet dataset = dataManager.GetDataset(datasetId)");
			writer.println("\tnameDataset = dataset.GetName()");
			writer.println("\tnumRow = dataset.GetRows()");
			writer.println("\tnumColumn = dataset.GetCols()");
			writer.println("\t");
			writer.println("\tstdout.WriteLine(\"introDataset(\" & datasetId & \")\")");
			writer.println("\t");
			writer.println("\t'XML Dataset Element");
			writer.println("\tSet datasetElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall datasetElement.setAttribute(\""+ "name" + "\", " + "nameDataset & \"[\" & datasetId & \"]\")");
			writer.println("\tCall datasetElement.setAttribute(\""+ "label" + "\", " + "nameDataset)");
			writer.println("\tCall datasetElement.setAttribute(\""+ "icon" + "\", \"dataset\")");
			writer.println("\tCall datasetElement.setAttribute(\""+ DATASET_ID_ATTR + "\", datasetId)");
			writer.println("\t");
			writer.println("\tFor columnId = 0 To numColumn - 1 Step 1");
			writer.println("\t\tnameColumn = dataset.GetColumnName(columnId)");
			writer.println("\t\tIf (nameColumn = \"\") Then");
			writer.println("\t\t\tnameColumn = nameDataset & \".column\" & columnId");
			writer.println("\t\tEnd If");
			writer.println("\t\t'XML Dataset Column Element");
			writer.println("\t\tSet columnElement = xmlDoc.createElement(\""+ "PARAMETER"+ "\")");
			writer.println("\t\tCall columnElement.setAttribute(\""+ "name" + "\", " + "nameDataset & \"[\" & datasetId & \"]\\\" & nameColumn & \"[\" & columnId & \"]\")");
			writer.println("\t\tCall columnElement.setAttribute(\""+ "label" + "\", " + "nameColumn)");
			writer.println("\t\tCall columnElement.setAttribute(\""+ "icon" + "\", \"dataset_column\")");
			writer.println("\t\tCall columnElement.setAttribute(\""+ DATASET_ID_ATTR + "\", datasetId)");
			writer.println("\t\tCall columnElement.setAttribute(\""+ COLUMN_ID_ATTR + "\", columnId)");
			writer.println("\t\tCall columnElement.setAttribute(\""+ "datatype" + "\", \"vector\")");
			writer.println("\t\tdatasetElement.appendChild columnElement");
			writer.println("\t\t");
			writer.println("\tNext");
			writer.println("\t");
			writer.println("\tSet introDataset = datasetElement");
			writer.println("End Function");
			writer.println("");
			//Sub InputModels
			writer.println("Sub introInputModels(inputElement)");
			writer.println("\tDim numModel");
			writer.println("\tnumModel = designer.NumModels()");
			writer.println("\tFor modelId = 0 To numModel - 1 Step 1");
			writer.println("\t\tinputElement.appendChild introInputModel(modelId)");
			writer.println("\tNext");
			writer.println("End Sub");
			writer.println("");
			//Fun InputModel
			writer.println("Function introInputModel(modelId)");
			writer.println("\tDim nameModel");
			writer.println("\tDim numPart");
			writer.println("\tDim numStudy");
			writer.println("\t");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tnameModel = model.getName()");
			writer.println("\t");
			writer.println("\t'XML INPUT Model Element");
			writer.println("\tSet modelElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall modelElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\")");
			writer.println("\tCall modelElement.setAttribute(\""+ "label" + "\", " + "nameModel)");
			writer.println("\tCall modelElement.setAttribute(\""+ "icon" + "\", \"model\")");
			writer.println("\tCall modelElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\t");
			writer.println("\tnumStudy = model.NumStudies()");
			writer.println("\tFor studyId = 0 To numStudy - 1 Step 1");
			writer.println("\t\tSet studyElement = introInputStudy(modelId, studyId)");
			writer.println("\t\tmodelElement.appendChild studyElement");
			writer.println("\tNext");
			writer.println("\tSet introInputModel = modelElement");
			writer.println("End Function");
			writer.println("");
			//Sub OutputModels
			writer.println("Sub introOutputModels(outputElement)");
			writer.println("\tDim numModel");
			writer.println("\tnumModel = designer.NumModels()");
			writer.println("\tFor modelId = 0 To numModel - 1 Step 1");
			writer.println("\t\toutputElement.appendChild introOutputModel(modelId)");
			writer.println("\tNext");
			writer.println("End Sub");
			writer.println("");
			//Fun OutputModel
			writer.println("Function introOutputModel(modelId)");
			writer.println("\tDim nameModel");
			writer.println("\tDim numPart");
			writer.println("\tDim numStudy");
			writer.println("\tDim numGroup");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tnameModel = model.getName()");
			writer.println("\t");
			writer.println("\t'XML OUTPUT Model Element");
			writer.println("\tSet modelElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall modelElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\")");
			writer.println("\tCall modelElement.setAttribute(\""+ "label" + "\", " + "nameModel)");
			writer.println("\tCall modelElement.setAttribute(\""+ "icon" + "\", \"model\")");
			writer.println("\tCall modelElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\t");
			writer.println("\tIf (designer.MajorVersion() > 10) Then");
			writer.println("\t\t'XML Parts Element");
			writer.println("\t\tSet partsElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			// Element names are backslash-separated paths with each index in brackets, e.g.
			// "Rotor[0]\parts" for model 0 named Rotor.
			writer.println("\t\tCall partsElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\\parts\")");
			writer.println("\t\tCall partsElement.setAttribute(\""+ "label" + "\", " + "\"parts\")");
			writer.println("\t\tCall partsElement.setAttribute(\""+ "icon" + "\", \"parts\")");
			writer.println("\t\t");
			// Group elements are appended to the parts element before the individual parts.
			writer.println("\t\tnumGroup = model.GetGroupList().NumGroups()");
			writer.println("\t\tFor groupId = 0 To numGroup - 1 Step 1");
			writer.println("\t\t\tSet groupElement = introPartGroup(modelId, groupId)");
			writer.println("\t\t\tpartsElement.appendChild groupElement");
			writer.println("\t\tNext");
			writer.println("\t\t");
			writer.println("\t\tnumPart = model.NumParts()");
			writer.println("\t\tFor partId = 0 To numPart - 1 Step 1");
			writer.println("\t\t\tSet partElement = introPart(modelId, partId)");
			writer.println("\t\t\tpartsElement.appendChild partElement");
			writer.println("\t\tNext");
			writer.println("\t\tmodelElement.appendChild partsElement");
			writer.println("\tEnd If");
			writer.println("\t");
			writer.println("\tnumStudy = model.NumStudies()");
			writer.println("\tFor studyId = 0 To numStudy - 1 Step 1");
			writer.println("\t\tSet studyElement = introOutputStudy(modelId, studyId)");
			writer.println("\t\tmodelElement.appendChild studyElement");
			writer.println("\tNext");
			writer.println("\tSet introOutputModel = modelElement");
			writer.println("End Function");
			writer.println("");
			//Fun OutputStudy
			writer.println("Function introOutputStudy(modelId, studyId)");
			writer.println("\tDim nameStudy");
			writer.println("\tDim nameModel");
			writer.println("\tDim numParam");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tSet study = model.GetStudy(studyId)");
			writer.println("\tSet design = study.GetDesignTable()");
			writer.println("\tnameModel = model.getName()");
			writer.println("\tnameStudy = study.GetName()");
			// Output studies enumerate post-processing parameters, while introInputStudy
			// enumerates design-table parameters.
			writer.println("\tnumParam = study.NumPostParameters()");
			writer.println("\t");
			writer.println("\t'XML INPUT Study Element");
			writer.println("\tSet studyElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall studyElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\\\" & nameStudy & \"[\" & studyId & \"]\")");
			writer.println("\tCall studyElement.setAttribute(\""+ "label" + "\", " + "nameStudy)");
			writer.println("\tCall studyElement.setAttribute(\""+ "icon" + "\", \"study\")");
			writer.println("\tCall studyElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall studyElement.setAttribute(\""+ STUDY_ID_ATTR + "\", studyId)");
			writer.println("\t");
			writer.println("\tFor parameterId = 0 To numParam - 1 Step 1");
			writer.println("\t\tIf Not (design.IsMaterialItem(parameterId)) Then");
			writer.println("\t\t\tSet parameterElement = introPostParameter(modelId, studyId, parameterId)");
			writer.println("\t\t\tstudyElement.appendChild parameterElement");
			writer.println("\t\tEnd If");
			writer.println("\tNext");
			writer.println("\tSet introOutputStudy = studyElement");
			writer.println("End Function");
			writer.println("");
			//Fun PostParameter
			writer.println("Function introPostParameter(modelId, studyId, parameterId)");
			writer.println("\tDim nameStudy");
			writer.println("\tDim nameModel");
			writer.println("\t");
			writer.println("\tstdout.Writeline(\"introPostParameter(\" & modelId & \", \" & studyId & \", \" & parameterId & \")\")");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			// The model, the study, case 0 and the design table are made current before the
			// parameter's name and type are queried.
			writer.println("\tdesigner.SetModelAsCurrent(model)");
			writer.println("\tSet study = model.GetStudy(studyId)");
			writer.println("\tdesigner.SetStudyAsCurrent(study)");
			writer.println("\tstudy.SetCurrentCase(0)");
			writer.println("\tSet design = study.GetDesignTable()");
			writer.println("\tCall design.SetActive(0, 1)");
			writer.println("\t");
			writer.println("\tnameModel = model.getName()");
			writer.println("\tnameStudy = study.GetName()");
			writer.println("\tnameParam = study.PostParameterName(parameterId)");
			writer.println("\t'XML Parameter");
			writer.println("\tSet parameterElement = xmlDoc.createElement(\""+ "PARAMETER"+ "\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ "name" + "\", " + " nameModel & \"[\" & modelId & \"]\\\" & nameStudy & \"[\" & studyId & \"]\\\" & nameParam & \"[\" & parameterId & \"]\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ "label" + "\", nameParam)");
			writer.println("\tCall parameterElement.setAttribute(\""+ "icon" + "\", \"parameter\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ STUDY_ID_ATTR + "\", studyId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ PARAMETER_ID_ATTR + "\", parameterId)");
			// Type 2 is recorded as vector and type 1 as scalar; any other type leaves the element
			// without a datatype attribute, and getPostParameter then stores nothing for such a
			// port.
			writer.println("\tIf (study.PostParameterType(nameParam) = 2) Then");
			writer.println("\t\tCall parameterElement.setAttribute(\""+ "datatype" + "\", \"vector\")");
			writer.println("\tElseIf (study.PostParameterType(nameParam) = 1) Then");
			writer.println("\t\tCall parameterElement.setAttribute(\""+ "datatype" + "\", \"scalar\")");
			writer.println("\tEnd If");
			writer.println("\t");
			writer.println("\tSet introPostParameter = parameterElement");
			writer.println("End Function");
			writer.println("");
			//Fun Part
			writer.println("Function introPart(modelId, partId)");
			writer.println("\tDim area");
			writer.println("\tDim volume");
			writer.println("\tDim namePart");
			writer.println("\tDim nameModel");
			writer.println("\t");
			writer.println("\tstdout.WriteLine(\"introPart(\" & modelId & \", \" & partId & \")\")");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tnameModel = model.getName()");
			writer.println("\t");
			writer.println("\tSet part = model.GetPartByIndex(partId)");
			writer.println("\tarea = part.Area()");
			writer.println("\tvolume = part.Volume()");
			writer.println("\tnamePart = part.GetName()");
			writer.println("\t");
			writer.println("\t'XML Part Parameter Element");
			writer.println("\tSet partElement = xmlDoc.createElement(\""+ "PARAMETER"+ "\")");
			writer.println("\tCall partElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\\parts\\\" & namePart & \"[\" & partId & \"]\")");
			writer.println("\tCall partElement.setAttribute(\""+ "label" + "\", " + "namePart)");
			writer.println("\tCall partElement.setAttribute(\""+ "icon" + "\", \"part\")");
			writer.println("\tCall partElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall partElement.setAttribute(\""+ PART_ID_ATTR + "\", partId)");
			writer.println("\tCall partElement.setAttribute(\""+ "datatype" + "\", \"scalar\")");
			// Volume is checked before area, so a part with both positive gets the volume label,
			// and a part with neither gets no partValueType attribute.
			writer.println("\tIf (volume > 0) Then");
			writer.println("\t\tCall partElement.setAttribute(\""+ PART_VALUE_TYPE_ATTR + "\", " + "\"" + VOLUME_PART_VALUE + "\")");
			writer.println("\tElseIf (area > 0) Then");
			writer.println("\t\tCall partElement.setAttribute(\""+ PART_VALUE_TYPE_ATTR + "\", " + "\"" + AREA_PART_VALUE + "\")");
			writer.println("\tEnd If");
			writer.println("\t");
			writer.println("\tSet introPart = partElement");
			writer.println("End Function");
			writer.println("");
			//Fun PartGroup
			writer.println("Function introPartGroup(modelId, groupId)");
			writer.println("    Dim area");
			writer.println("    Dim volume");
			writer.println("    Dim nameGroup");
			writer.println("    Dim nameModel");
			writer.println("    ");
			writer.println("    stdout.WriteLine(\"introPartGroup(\" & modelId & \", \" & groupId & \")\")");
			writer.println("    ");
			writer.println("    Set model = designer.GetModel(modelId)");
			writer.println("    nameModel = model.getName()");
			writer.println("    ");
			writer.println("    Set groupList = model.GetGroupList()");
			writer.println("    Set group = groupList.GetGroup(groupId)");
			writer.println("    area = group.Area()");
			writer.println("    volume = group.Volume()");
			writer.println("    nameGroup = group.GetName()");
			writer.println("    ");
			writer.println("    'XML PartGroup Parameter Element");
			writer.println("\tSet partElement = xmlDoc.createElement(\""+ "PARAMETER"+ "\")");
			writer.println("\tCall partElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\\parts\\groups\\\" & nameGroup & \"[\" & groupId & \"]\")");
			writer.println("\tCall partElement.setAttribute(\""+ "label" + "\", " + "nameGroup)");
			writer.println("\tCall partElement.setAttribute(\""+ "icon" + "\", \"partgroup\")");
			writer.println("\tCall partElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall partElement.setAttribute(\""+ GROUP_ID_ATTR + "\", groupId)");
			writer.println("\tCall partElement.setAttribute(\""+ "datatype" + "\", \"scalar\")");
			writer.println("\tIf (volume > 0) Then");
			writer.println("\t\tCall partElement.setAttribute(\""+ PART_VALUE_TYPE_ATTR + "\", " + "\"" + VOLUME_PART_VALUE + "\")");
			writer.println("\tElseIf (area > 0) Then");
			writer.println("\t\tCall partElement.setAttribute(\""+ PART_VALUE_TYPE_ATTR + "\", " + "\"" + AREA_PART_VALUE + "\")");
			writer.println("\tEnd If");
			writer.println("\t");
			writer.println("\tSet introPartGroup = partElement");
			writer.println("End Function");
			writer.println("");
			//Fun InputStudy
			writer.println("Function introInputStudy(modelId, studyId)");
			writer.println("\tDim nameStudy");
			writer.println("\tDim nameModel");
			writer.println("\tDim numParam");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tSet study = model.GetStudy(studyId)");
			writer.println("\tSet design = study.GetDesignTable()");
			writer.println("\tnameModel = model.getName()");
			writer.println("\tnameStudy = study.GetName()");
			writer.println("\tnumParam = design.numParameters()");
			writer.println("\t");
			writer.println("\t'XML INPUT Study Element");
			writer.println("\tSet studyElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall studyElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\\\" & nameStudy & \"[\" & studyId & \"]\")");
			writer.println("\tCall studyElement.setAttribute(\""+ "label" + "\", " + "nameStudy)");
			writer.println("\tCall studyElement.setAttribute(\""+ "icon" + "\", \"study\")");
			writer.println("\tCall studyElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall studyElement.setAttribute(\""+ STUDY_ID_ATTR + "\", studyId)");
			writer.println("\t");
			writer.println("\tSet materialElement = introMaterial(modelId, studyId)");
			writer.println("\tIf Not materialElement Is Nothing Then");
			writer.println("\t\tstudyElement.appendChild materialElement");
			writer.println("\tEnd If");
			writer.println("\t");
			writer.println("\tFor parameterId = 0 To numParam - 1 Step 1");
			writer.println("\t\tIf Not (design.IsMaterialItem(parameterId)) Then");
			writer.println("\t\t\tSet parameterElement = introParameter(modelId, studyId, parameterId)");
			writer.println("\t\t\tstudyElement.appendChild parameterElement");
			writer.println("\t\tEnd If");
			writer.println("\tNext");
			writer.println("\tSet introInputStudy = studyElement");
			writer.println("End Function");
			writer.println("");
			//Fun Material
			writer.println("Function introMaterial(modelId, studyId)");
			writer.println("\tDim nameStudy");
			writer.println("\tDim numParam");
			writer.println("\tDim materialId");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tSet study = model.GetStudy(studyId)");
			writer.println("\tSet design = study.GetDesignTable()");
			writer.println("\t");
			writer.println("\tnameModel = model.getName()");
			writer.println("\tnameStudy = study.GetName()");
			writer.println("\tnumParam = design.numParameters()");
			writer.println("\t");
			writer.println("\t'XML Material");
			writer.println("\tSet materialElement = xmlDoc.createElement(\""+ "ELEMENT"+ "\")");
			writer.println("\tCall materialElement.setAttribute(\""+ "name" + "\", " + "nameModel & \"[\" & modelId & \"]\\\" & nameStudy & \"[\" & studyId & \"]\\materials\")");
			writer.println("\tCall materialElement.setAttribute(\""+ "label" + "\", " + "\"materials\")");
			writer.println("\tCall materialElement.setAttribute(\""+ "icon" + "\", \"materials\")");
			writer.println("\t");
			writer.println("\tmaterialId = 0");
			writer.println("\tFor parameterId = 0 To numParam - 1 Step 1");
			writer.println("\t\tIf (design.IsMaterialItem(CInt(parameterId))) Then");
			writer.println("\t\t\tSet parameterElement = introMaterialParam(modelId, studyId, parameterId, materialId)");
			writer.println("\t\t\tmaterialElement.appendChild parameterElement");
			writer.println("\t\t\tmaterialId = materialId + 1");
			writer.println("\t\tEnd If");
			writer.println("\tNext");
			writer.println("\tIf (materialId = 0) Then");
			writer.println("\t\tSet introMaterial = Nothing");
			writer.println("\tElse");
			writer.println("\t\tSet introMaterial = materialElement");
			writer.println("\tEnd If");
			writer.println("End Function");
			writer.println("");
			//Fun MaterialParam
			writer.println("Function introMaterialParam(modelId, studyId, parameterId, materialId)");
			writer.println("\tDim nameStudy");
			writer.println("\tDim nameParam");
			writer.println("\t");
			writer.println("\tstdout.WriteLine(\"introMaterialParam(\" & modelId & \", \" & studyId & \", \" & parameterId & \", \" & materialId & \")\")");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tSet study = model.GetStudy(studyId)");
			writer.println("\tSet design = study.GetDesignTable()");
			writer.println("\t");
			writer.println("\tnameModel = model.getName()");
			writer.println("\tnameStudy = study.GetName()");
			writer.println("\tnameParam = design.parameterName(parameterId)");
			writer.println("\t'XML Parameter");
			writer.println("\tSet parameterElement = xmlDoc.createElement(\""+ "PARAMETER"+ "\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ "name" + "\", " + " nameModel & \"[\" & modelId & \"]\\\" & nameStudy & \"[\" & studyId & \"]\\materials\\\" & nameParam & \"[\" & parameterId & \"]\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ "label" + "\", nameParam)");
			writer.println("\tCall parameterElement.setAttribute(\""+ "icon" + "\", \"material\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ STUDY_ID_ATTR + "\", studyId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ MATERIAL_ID_ATTR + "\", materialId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ PARAMETER_ID_ATTR + "\", parameterId)");
			// iscad holds whatever IsCadParameter returns and paramtype holds the type name;
			// createModels later reads both from the port attributes.
			writer.println("\tCall parameterElement.setAttribute(\""+ IS_CAD_ATTR + "\", design.IsCadParameter(parameterId))");
			writer.println("\tCall parameterElement.setAttribute(\""+ PARAM_TYPE_ATTR + "\", design.parameterTypeName(parameterId))");
			writer.println("\tCall parameterElement.setAttribute(\""+ "datatype" + "\", \"string\")");
			writer.println("");
			writer.println("\t'XML Value");
			writer.println("\tSet valueElement = xmlDoc.createElement(\"VALUE\")");
			writer.println("\tCall valueElement.setAttribute(\"dimensions\", 1)");
			// The material value is taken from design-table row 0 and converted with CStr.
			writer.println("\tvalueElement.Text = CStr(design.GetValue(0, parameterId))");
			writer.println("\tparameterElement.appendChild valueElement");
			writer.println("");
			writer.println("\tSet introMaterialParam = parameterElement");
			writer.println("End Function");
			writer.println("");
			//Fun Parameter
			writer.println("Function introParameter(modelId, studyId, parameterId)");
			writer.println("\tDim nameStudy");
			writer.println("\tDim nameModel");
			writer.println("\tDim results");
			writer.println("\tDim strResult");
			writer.println("\tDim dimension");
			writer.println("\t");
			writer.println("\tstdout.WriteLine(\"introParameter(\" & modelId & \", \" & studyId & \", \" & parameterId & \")\")");
			writer.println("\t");
			writer.println("\tSet model = designer.GetModel(modelId)");
			writer.println("\tSet study = model.GetStudy(studyId)");
			writer.println("\tSet design = study.GetDesignTable()");
			writer.println("\tnameModel = model.getName()");
			writer.println("\tnameStudy = study.GetName()");
			writer.println("\tnameParam = design.parameterName(parameterId)");
			writer.println("\t'XML Parameter");
			writer.println("\tSet parameterElement = xmlDoc.createElement(\""+ "PARAMETER"+ "\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ "name" + "\", " + " nameModel & \"[\" & modelId & \"]\\\" & nameStudy & \"[\" & studyId & \"]\\\" & nameParam & \"[\" & parameterId & \"]\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ "label" + "\", nameParam)");
			writer.println("\tCall parameterElement.setAttribute(\""+ "icon" + "\", \"parameter\")");
			writer.println("\tCall parameterElement.setAttribute(\""+ MODEL_ID_ATTR + "\", modelId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ STUDY_ID_ATTR + "\", studyId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ PARAMETER_ID_ATTR + "\", parameterId)");
			writer.println("\tCall parameterElement.setAttribute(\""+ IS_CAD_ATTR + "\", design.IsCadParameter(parameterId))");
			writer.println("\tCall parameterElement.setAttribute(\""+ PARAM_TYPE_ATTR + "\", design.parameterTypeName(parameterId))");
			writer.println("\t'XML Value");
			writer.println("\tSet valueElement = xmlDoc.createElement(\"VALUE\")");
			// Point parameters store all components space-separated with a trailing space, plus
			// their count in dimensions; components 1 and 2 give "1 2 " with dimensions 2. Other
			// types store one value from row 0.
			writer.println("\tIf (design.parameterTypeName(parameterId) = \"Point\") Then");
			writer.println("\t\tCall parameterElement.setAttribute(\""+ "datatype" + "\", \"vector\")");
			writer.println("\t\tstrResult = \"\"");
			writer.println("\t\tdimension = 0");
			writer.println("\t\tresults = design.GetValue(0, parameterId)");
			writer.println("\t\tFor Each result In results");
			writer.println("\t\t\tstrResult = strResult & CStr(result) & \" \"");
			writer.println("\t\t\tdimension = dimension + 1");
			writer.println("\t\tNext");
			writer.println("\t\t");
			writer.println("\t\tCall valueElement.setAttribute(\"dimensions\", dimension)");
			writer.println("\t\tvalueElement.Text = strResult");
			writer.println("\tElse");
			writer.println("\t\tCall parameterElement.setAttribute(\""+ "datatype" + "\", \"scalar\")");
			writer.println("\t\tCall valueElement.setAttribute(\"dimensions\", 1)");
			writer.println("\t\tvalueElement.Text = CStr(design.GetValue(0, parameterId))");
			writer.println("\tEnd If");
			writer.println("\tparameterElement.appendChild valueElement");
			writer.println("\t");
			writer.println("\tSet introParameter = parameterElement");
			writer.println("End Function");
			writer.println("");
			//SCRIPT
			writer.println("Set fso = CreateObject (\"Scripting.FileSystemObject\")");
			writer.println("Set stdout = fso.GetStandardStream(1)");
			writer.println("Set stderr = fso.GetStandardStream(2)");
			writer.println("");
			writer.println("startJMAG(\""+this.instanceName+"\")");
			writer.println("");
			writer.println("'XML Main Element");
			writer.println("Set xmlDoc = CreateObject(\"Microsoft.XMLDOM\")");
			writer.println("Set mainElement = xmlDoc.createElement(\""+ "INTROSPECTION"+ "\")");
			writer.println("Call mainElement.setAttribute(\""+ "signature" + "\", \""+ getJobBean().getIntrospectionSignature() + "\")");
			writer.println("xmlDoc.appendChild mainElement");
			writer.println("");
			writer.println("'XML INPUT_INTRO");
			writer.println("Set inputElement = xmlDoc.createElement(\""+ "INPUT_INTRO"+ "\")");
			writer.println("Call inputElement.setAttribute(\""+ "name" + "\", \""+ JMAG_PROJECT_ATTR + "\")");
			writer.println("Call inputElement.setAttribute(\""+ "icon" + "\", \"input_intro\")");
			writer.println("mainElement.appendChild inputElement");
			writer.println("");
			writer.println("'XML OUTPUT_INTRO");
			writer.println("Set outputElement = xmlDoc.createElement(\""+ "OUTPUT_INTRO"+ "\")");
			writer.println("Call outputElement.setAttribute(\""+ "name" + "\", \""+ JMAG_PROJECT_ATTR + "\")");
			writer.println("Call outputElement.setAttribute(\""+ "icon" + "\", \"output_intro\")");
			writer.println("mainElement.appendChild outputElement");
			writer.println("");
			writer.println("'DataManager");
			// The data manager goes under OUTPUT_INTRO ahead of the model trees, which are filled
			// next.
			writer.println("Set dataManagerElement = introDataManager()");
			writer.println("If Not dataManagerElement Is Nothing Then");
			writer.println("\toutputElement.appendChild dataManagerElement");
			writer.println("End If");
			writer.println("");
			writer.println("'Models");
			writer.println("introInputModels(inputElement)");
			writer.println("introOutputModels(outputElement)");
			writer.println("");
			writer.println("Set objIntro = xmlDoc.createProcessingInstruction(\"xml\",\"version='1.0' encoding='UTF-16'\")");
			writer.println("xmlDoc.insertBefore objIntro,xmlDoc.childNodes(0)");
			writer.println("");
			// Saved to the absolute path of the introspection file rather than into processDir.
			writer.println("xmlDoc.Save \"" + resultFile.getAbsolutePath()+ "\"");
		} finally {
			if(writer != null) {
				writer.close();
			}
		}
	}
	
	public void dispose() throws Exception {
		// Both directories are pointed at the JVM's current working directory, so
		// disposeScript.vbs and its logs are written there.
		this.processDir = new File("").getAbsoluteFile(); //dummy
		this.logDir = this.processDir; //dummy
        // After kill() there is nothing left to quit, and startJmagProcess would refuse to launch
        // anyway.
        if(isKilled){
            return;
        }
        // Without killOnExit, the instance is asked to quit through a script run under the start
        // lock; with it, the processes are killed instead.
        if(!this.killOnExit){
            createDisposeScript();					
    		//LOCK <
    		getLockService().lock("start.process"); 
    		try {
				startJmagProcess();
				waitForScriptRunComplete();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				getLockService().unlock("start.process");
			}
    		//> LOCK
        }
        else{
            kill();
        }
    }
	
	private void createDisposeScript() throws IOException {
		PrintWriter writer = null;
		try {
			this.scriptFile = new File(this.processDir, "disposeScript.vbs");
			writer = new PrintWriter(new FileWriter(this.scriptFile));
			writer.println("Language=\"VBSCRIPT\"");
			writer.println("");
			writer.println("Dim designer");
			writer.println("Dim starter");
			writer.println("Dim stdout");
			writer.println("Dim stderr");
			writer.println("");
			writer.println("SetLocale(1033)");
			writer.println("");
			//Fun START JMAG
			writer.println("Sub loadJMAG(name)");
			writer.println("\tstdout.WriteLine(\"Starting JMAG\")");			
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("\tstdout.WriteLine(now() & \"  create designerstarter\")");	
				writer.println("\tSet starter = CreateObject(\"designerstarter.Instancemanager\")");
				writer.println("\tstdout.WriteLine(now() & \"  GetNamedinstance start\")");	
				writer.println("\tSet designer = starter.GetNamedinstance(name)");
				writer.println("\tstdout.WriteLine(now() & \"  GetNamedinstance finish\")");	
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("\tSet designer = CreateObject(\"designer.application\")");
			}
			writer.println("End Sub");
			writer.println("");
			writer.println("Set fso = CreateObject (\"Scripting.FileSystemObject\")");
			writer.println("Set stdout = fso.GetStandardStream(1)");
			writer.println("Set stderr = fso.GetStandardStream(2)");
			writer.println("");
			writer.println("loadJMAG(\""+this.instanceName+"\")");
			writer.println("designer.Quit()");
			writer.println("stdout.WriteLine(\"designer.Quit()\")");
		} finally {
			if(writer != null) {
				writer.close();
			}
		}		
	}

	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#isAlive()
	 */
	@Override
	public boolean isAlive() {
		return true;
	}
	
	/**
	 * Returns null when the URI resolves to nothing, and the file itself when its name contains
	 * none of .vbs, .py or .js. Otherwise it returns a file whose first four lines define the job
	 * directory, design id, user name and project name under variable names taken from the job
	 * bean, followed by the macro text.
	 */
	private File createWorkScript(URI userMacroURI) throws IOException, FileNotFoundException {
		File userMacro = getUriHandler().resolve(userMacroURI);
		if (userMacro == null) {
			return null;
		}
		File macro = userMacro;
		// Extensions are matched with contains and checked in the order .vbs, .py, .js.
		if (userMacro.getName().contains(".vbs")){
			// An absolute macro is written to the job directory as <name>_tmp.<ext>; for a
			// relative URI, macro still points at the user file, so the prefixed text is written
			// back over it.
			if (!RelativeFileURIResolver.isRelativeURI(userMacroURI)){
				macro = new File(getUriHandler().resolve(getJobBean().getJobDir()), userMacro.getName().split(".vbs")[0]+"_tmp"+".vbs"); 
			}
			String script = getUserMacroAsString(userMacro);
			PrintWriter writer = new PrintWriter(new FileWriter(macro));
			try {
				// VBScript gets Const declarations with the directory path unchanged.
				writer.println("Const " + getJobBean().getCwdVar()+" = \""+getUriHandler().resolve(getJobBean().getJobDir()).getAbsolutePath()+"\"");
				writer.println("Const " + getJobBean().getIdVar()+" = \""+getJobBean().getDesignId()+"\"");
				writer.println("Const " + getJobBean().getUserVar()+" = \""+getJobBean().getUserName()+"\"");
				writer.println("Const " + getJobBean().getPrjVar()+" = \""+getJobBean().getProjectName()+"\"");
				writer.println(script);
			}
			finally {
				if(writer != null) {
					writer.close();
				}
			}
		}
		else if (userMacro.getName().contains(".py")){
			if (!RelativeFileURIResolver.isRelativeURI(userMacroURI)){
				macro = new File(getUriHandler().resolve(getJobBean().getJobDir()), userMacro.getName().split(".py")[0]+"_tmp"+".py"); 
			}
			String script = getUserMacroAsString(userMacro);
			PrintWriter writer = new PrintWriter(new FileWriter(macro));
			try {
				// Python gets forward slashes, so C:\jobs\7 is written as "C:/jobs/7".
				writer.println(getJobBean().getCwdVar()+" = \""+getUriHandler().resolve(getJobBean().getJobDir()).getAbsolutePath().replace("\\", "/")+"\"");
				writer.println(getJobBean().getIdVar()+" = \""+getJobBean().getDesignId()+"\"");
				writer.println(getJobBean().getUserVar()+" = \""+getJobBean().getUserName()+"\"");
				writer.println(getJobBean().getPrjVar()+" = \""+getJobBean().getProjectName()+"\"");
				writer.println(script);
			}
			finally {
				if(writer != null) {
					writer.close();
				}
			}
		}
		else if (userMacro.getName().contains(".js")){
			if (!RelativeFileURIResolver.isRelativeURI(userMacroURI)){
				macro = new File(getUriHandler().resolve(getJobBean().getJobDir()), userMacro.getName().split(".js")[0]+"_tmp"+".js"); 
			}
			String script = getUserMacroAsString(userMacro);
			PrintWriter writer = new PrintWriter(new FileWriter(macro));
			try {
				// JavaScript gets doubled backslashes, so C:\jobs\7 is written as "C:\\jobs\\7".
				writer.println(getJobBean().getCwdVar()+" = \""+getUriHandler().resolve(getJobBean().getJobDir()).getAbsolutePath().replace("\\", "\\\\") +"\"");
				writer.println(getJobBean().getIdVar()+" = \""+getJobBean().getDesignId()+"\"");
				writer.println(getJobBean().getUserVar()+" = \""+getJobBean().getUserName()+"\"");
				writer.println(getJobBean().getPrjVar()+" = \""+getJobBean().getProjectName()+"\"");
				writer.println(script);
			}
			finally {
				if(writer != null) {
					writer.close();
				}
			}
		}		
		return macro;
	}

	/**
	 * @param userMacro
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private String getUserMacroAsString(File userMacro) throws FileNotFoundException, IOException {
		String script = "";
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		BufferedReader br = new BufferedReader(new FileReader(userMacro));
		try {			
			// Lines are re-joined through PrintWriter.println, so each ends with the platform line
			// separator whatever the file used.
			for(String line = ""; line != null; line = br.readLine()) {
				buffer.println(line);
			}
			script = sw.toString();
		}
		finally {
			if(br != null) {
				br.close();
			}
			if(buffer != null) {
				buffer.close();
			}
			if(sw != null) {
				sw.close();
			}
		}
		return script;
	}
	
	/**
	 * Each setter resolves a URI through the URI handler into a local File; setMacroAfter and
	 * setMacroBefore also write the prefixed macro copy as a side effect.
	 */
	private void setProcessDir(URI processURI) throws Exception {
		this.processDir = getUriHandler().resolve(processURI);
	}

	private void setLogDir(URI logURI) throws Exception {
		this.logDir = getUriHandler().resolve(logURI);
	}
	
	private void setModel(URI modelURI) throws Exception {
		this.modelFile = getUriHandler().resolve(modelURI);
	}
	
	private void setMacroAfter(URI macroAfterURI) throws Exception {
		this.macroAfterFile = createWorkScript(macroAfterURI);
	}
	
	private void setMacroBefore(URI macroBeforeURI) throws Exception {
		this.macroBeforeFile = createWorkScript(macroBeforeURI);
	}
	
	private void setWarningAsError(Boolean warningAsError) {
		this.warningAsError = warningAsError;
	}
	
	private void setKillOnExit(Boolean killOnExit) {
		this.killOnExit = killOnExit;
	}
	
	private void setSaveRun(Boolean saveRun) {
		this.saveRun = saveRun;
	}
	
	private void setSleepSeconds(Double sleepSeconds) {
		this.sleepSeconds = sleepSeconds;
	}
	
	/**
	 * Groups the studies to update for one model index, keyed by study id.
	 */
	private class Model {
		
		private Integer id;
		private HashMap<Integer, Study> studies;
		
		public Model(Integer id) {
			this.id = id;
			this.studies = new HashMap<>();
		}
		
		public Integer getId() {
			return id;
		}

		public HashMap<Integer, Study> getStudies() {
			return studies;
		}
		
		/**
		 * Replaces any study already stored under the same id.
		 */
		public Study addStudy(Integer studyId) {
			Study study = new Study(studyId, this);
			this.studies.put(studyId, study);
			return study;
		}
		
		public Study getStudy(Integer studyId) {
			return this.studies.get(studyId);
		}
		
	}
	
	/**
	 * Holds the parameters to set for one study, keyed by parameter id.
	 */
	private class Study {

		private Integer id;
		private HashMap<Integer, Parameter> parameters;
		
		public Study(Integer id, Model model) {
			this.id = id;
			setParameters(new HashMap<>());
		}

		public Integer getId() {
			return id;
		}

		public HashMap<Integer, Parameter> getParameters() {
			return parameters;
		}

		public void setParameters(HashMap<Integer, Parameter> parameters) {
			this.parameters = parameters;
		}
		
		public void putParameter(Integer parameterId, Parameter value) {
			this.parameters.put(parameterId, value);
		}
		
	}
	
	/**
	 * One input value together with the flags createRunScript uses to choose how to write it;
	 * value is the port's raw input object, and for Point parameters it must be a double[].
	 */
	private class Parameter {
		
		private Integer id;
		private Boolean isCad;
		private Boolean isMaterial;
		private String type;
		private Object value;
		
		public Parameter(Integer id, Boolean isCad, Boolean isMaterial, String paramType, Object value) {
			this.id = id;
			this.isCad = isCad;
			this.isMaterial = isMaterial;
			this.type = paramType;
			this.value = value;
		}

		public Integer getId() {
			return id;
		}

		public Boolean isCad() {
			return isCad;
		}

		public Boolean isMaterial() {
			return isMaterial;
		}

		public String getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			// Printed by createModels for every input port it reads.
			return "Parameter{"+id+", "+isCad+", "+isMaterial+", "+type+", "+value+"}";
		}
	}

	@Override
	public String performTest(int step) throws Exception {
		// Each call re-reads settings and copies the test project from the classpath into
		// processDir before the chosen step runs.
		setSleepSeconds(getJobBean().getSleepSeconds());
		setKillOnExit(getJobBean().isKillOnExit());
		setWarningAsError(getJobBean().isWarningAsError());
		setProcessDir(getJobBean().getJobDir());
		setLogDir(getJobBean().getJobLogDir());
		this.modelFile = new File(this.processDir, TEST_FILE_NAME);
		IOUtils.binFileFromInputStream(getClass().getClassLoader().getResourceAsStream(TEST_FILE), this.modelFile);
		// Step 0 must come first on the same instance, because step 1 relies on the majorVersion
		// it stores; any other step throws IllegalArgumentException.
		switch(step) {
	    	case 0: return checkVersion();
	    	case 1: return runTest();
	    	default: throw new IllegalArgumentException("No such test");
		}
	}


	private String runTest() throws Exception {
		// Without a prior successful step 0, or with a major version below 11, the test is not run
		// and the unsupported-version message is returned.
		if(getMajorVersion() == null) {
			return NOT_SUPPORTED_VERSION;
		}
		if(getMajorVersion() < TEST_SUPPORTED_VERSION) {
			return NOT_SUPPORTED_VERSION;
		}
		createRunTestScript();
		//LOCK <
		getLockService().lock("start.process"); 
		// Always locked, whatever the pool size; the exit value is not checked, so success is
		// judged only by whether runTestResults.xml can be read.
		try {
			startJmagProcess();
			waitForScriptRunComplete();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			getLockService().unlock("start.process");
		}
		//> LOCK
		String out = "";
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		try {
			Document resultTree = XMLUtils.read(new InputStreamReader(new FileInputStream(new File(this.processDir, "runTestResults.xml")), "UTF-16"));
			// Takes the first PARAMETER child, which the test script fills with part 0 of model 0,
			// and formats it into the message; any failure returns the exception message instead.
			Element partElement= XMLUtils.getChildElementByTagName(resultTree.getDocumentElement(), "PARAMETER");
			buffer.println(RUN_MESSAGE);
			buffer.println(MessageFormat.format(GET_PART_MESSAGE, "Part", partElement.getTextContent()));
			out = sw.toString();
		} catch (Exception e) {
			out = e.getMessage();
		} finally {
			if(buffer != null) {
				buffer.close();
			}
			if(sw != null) {
				sw.close();
			}
		}	
		return out;
	}
	
	private void createRunTestScript() throws Exception {
		// Fixed ids select model 0, study 0 and part 0 of the bundled test project.
		Integer modelId = 0;
		Integer studyId = 0;
		Integer partId = 0;
		PrintWriter writer = null;
		try {
			this.scriptFile = new File(this.processDir, "RunTest.vbs");
			IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(HEADER_JOB_SCRIPT), this.scriptFile);
			writer = new PrintWriter(new FileWriter(this.scriptFile, true));
			//MAIN
			writer.println("Sub main()");
			writer.println("	Dim majorVersion");
			writer.println("	Dim minorVersion");
			writer.println("	Dim subVersion");
			writer.println("	Dim model");
			writer.println("	Dim study");
			writer.println("	Dim design");
			writer.println("	Dim sleepMillis");
			writer.println("	sleepMillis = " + (int) (this.sleepSeconds * 1000));
			writer.println("");
			writer.println("	Set fso = CreateObject (\"Scripting.FileSystemObject\")");
			writer.println("	Set stdout = fso.GetStandardStream(1)");
			writer.println("	Set stderr = fso.GetStandardStream(2)");
			writer.println("");
			writer.println("	stdout.WriteLine(\"Starting JMAG\")");
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("	Set starter = CreateObject(\"designerstarter.Instancemanager\")");
				writer.println("	Set designer = starter.GetNamedinstance(\"" + this.instanceName + "\")");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("	Set designer = CreateObject(\"designer.application\")");
			}
			writer.println("");
			writer.println("	Set objFile = fso.CreateTextFile(\"jmag.started\")");
			writer.println("	objFile.WriteLine(\"JMAG jobScript started\")");
			writer.println("	objFile.Close()");
			writer.println("");
			// Loads modelFile directly; performTest pointed it at the copied test project.
			writer.println("	loadModel(\"" + this.modelFile.getAbsolutePath() + "\")");
			writer.println("");
			writer.println("	Set model = getModel("+modelId+")");
			writer.println("	Set study = getStudy(model, "+studyId+")");
			writer.println("	Set design = getDesign(study)");
			writer.println("	Call runStudy(study , "+this.warningAsError+", "+this.saveRun+", sleepMillis)");
			writer.println("	Set study = Nothing");
			writer.println("	Set design = Nothing");
			writer.println("	Set model = Nothing");
			writer.println("");
			//XML INIT
			writer.println("	Set xmlDoc = CreateObject(\"Microsoft.XMLDOM\")");
			writer.println("	Set objRoot = xmlDoc.createElement(\"RESULT\")");
			writer.println("	xmlDoc.appendChild objRoot");
			writer.println("");
			//PART
			writer.println("	Set objPart"+modelId+"_"+partId+" = xmlDoc.createElement(\""+"PARAMETER"+"\")");
			writer.println("	Call objPart"+modelId+"_"+partId+".setAttribute(\""+MODEL_ID_ATTR+"\","+modelId+")");
			writer.println("	Call objPart"+modelId+"_"+partId+".setAttribute(\""+PART_ID_ATTR+"\", "+partId+")");
			writer.println("	objPart"+modelId+"_"+partId+".Text = getPart("+modelId+", "+partId+")");
			writer.println("	objRoot.appendChild objPart"+modelId+"_"+partId);
			writer.println("");
			//XML SAVE
			writer.println("	Set objIntro = xmlDoc.createProcessingInstruction(\"xml\",\"version='1.0' encoding='UTF-16'\")");
			writer.println("	xmlDoc.insertBefore objIntro,xmlDoc.childNodes(0)");
			writer.println("");
			writer.println("	xmlDoc.Save \"runTestResults.xml\"");
			writer.println("	closeProject(sleepMillis)");
			writer.println("");
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("	Set starter = Nothing");
				writer.println("	Set designer = Nothing");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("	Set designer = Nothing");
			}
			writer.println("End Sub");
			writer.println("");
			writer.println("main()");
		} finally {
			if(writer != null) {
				writer.close();
			}
		}
	}
	
	private String checkVersion() throws Exception {
		// Runs a script that only reads the designer's version numbers; majorVersion is stored for
		// runTest, and the three numbers are returned as text such as "MajorVersion: 12" followed
		// by the minor and sub versions.
		createCheckVersionScript();
		//LOCK <
		getLockService().lock("start.process"); 
		try {
			startJmagProcess();
			waitForScriptRunComplete();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			getLockService().unlock("start.process");
		}
		//> LOCK
		String out = "";
		StringWriter sw = new StringWriter();
		PrintWriter buffer = new PrintWriter(sw);
		try {
			Document resultTree = XMLUtils.read(new InputStreamReader(new FileInputStream(new File(this.processDir, "versionResults.xml")), "UTF-16"));
			Element partElement= XMLUtils.getChildElementByTagName(resultTree.getDocumentElement(), "PARAMETER");
			// If the attribute is missing or not an integer, the exception message becomes the
			// result and majorVersion keeps its previous value.
			setMajorVersion(Integer.valueOf(XMLUtils.getStringAttribute(partElement, "majorversion")));
			buffer.println("MajorVersion: "+ XMLUtils.getStringAttribute(partElement, "majorversion"));
			buffer.println("MinorVersion: "+ XMLUtils.getStringAttribute(partElement, "minorversion"));
			buffer.println("SubVersion: "+ XMLUtils.getStringAttribute(partElement, "subversion"));
			out = sw.toString();
		} catch (Exception e) {
			out = e.getMessage();
		} finally {
			if(buffer != null) {
				buffer.close();
			}
			if(sw != null) {
				sw.close();
			}
		}	
		return out;
	}
	
	private void createCheckVersionScript() throws Exception {
		PrintWriter writer = null;
		try {
			// Connects to the designer like the run script but loads no model; the saved
			// versionResults.xml holds a single PARAMETER whose attributes carry the three version
			// numbers.
			this.scriptFile = new File(this.processDir, "checkVersion.vbs");
			IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(HEADER_JOB_SCRIPT), this.scriptFile);
			writer = new PrintWriter(new FileWriter(this.scriptFile, true));
			//MAIN
			writer.println("Sub main()");
			writer.println("	Dim majorVersion");
			writer.println("	Dim minorVersion");
			writer.println("	Dim subVersion");
			writer.println("");
			writer.println("	Set fso = CreateObject (\"Scripting.FileSystemObject\")");
			writer.println("	Set stdout = fso.GetStandardStream(1)");
			writer.println("	Set stderr = fso.GetStandardStream(2)");
			writer.println("");
			writer.println("	stdout.WriteLine(\"Starting JMAG\")");
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("	Set starter = CreateObject(\"designerstarter.Instancemanager\")");
				writer.println("	Set designer = starter.GetNamedinstance(\"" + this.instanceName + "\")");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("	Set designer = CreateObject(\"designer.application\")");
			}
			writer.println("");
			writer.println("	majorVersion = designer.MajorVersion()");
			writer.println("	minorVersion = designer.MinorVersion()");
			writer.println("	subVersion = designer.SubVersion()");
			writer.println("");
			//XML INIT
			writer.println("	Set xmlDoc = CreateObject(\"Microsoft.XMLDOM\")");
			writer.println("	Set objRoot = xmlDoc.createElement(\"RESULT\")");
			writer.println("	xmlDoc.appendChild objRoot");
			writer.println("");
			//VERSION
			writer.println("	Set objVersion = xmlDoc.createElement(\""+"PARAMETER"+"\")");
			writer.println("	Call objVersion.setAttribute(\"majorversion\", majorVersion)");
			writer.println("	Call objVersion.setAttribute(\"minorversion\", minorVersion)");
			writer.println("	Call objVersion.setAttribute(\"subversion\", subVersion)");
			writer.println("	objRoot.appendChild objVersion");
			writer.println("");
			//XML SAVE
			writer.println("	Set objIntro = xmlDoc.createProcessingInstruction(\"xml\",\"version='1.0' encoding='UTF-16'\")");
			writer.println("	xmlDoc.insertBefore objIntro,xmlDoc.childNodes(0)");
			writer.println("");
			writer.println("	xmlDoc.Save \"versionResults.xml\"");
			writer.println("");
			if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1) {
				writer.println("	Set starter = Nothing");
				writer.println("	Set designer = Nothing");
			}
			else if (JMagNodeManager.getNodePreferences().getMaximumPoolSize() == 1) {
				writer.println("	Set designer = Nothing");
			}
			writer.println("End Sub");
			writer.println("");
			writer.println("main()");
		} finally {
			if(writer != null) {
				writer.close();
			}
		}		
	}
}
