/*
 * Runs one analysis job on Windows by generating a CATScript in the job directory and launching it
 * through cscript.exe and a launcher script. The script sets the input parameters, updates linked
 * documents, computes each analysis case, runs an optional user macro, exports images, and writes
 * the output values. startEngine starts run() on its own thread and, when the node has a timeout,
 * arms a timer that calls killEngine. run() resolves the analysis and pid files, opens the log
 * writers, and writes the script and driver files before it builds the command. After a zero exit
 * the output ports are filled from parameters.out and from per-plot result files, and the finally
 * block ends the job on the exit or exception port.
 */
package it.velrotix.integration.vlab.job;

import it.velrotix.integration.vlab.VLabUtils;
import it.velrotix.integration.vlab.parser.VLabParser;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @see it.velrotix.integration.vlab.workflow.VLabNode 
 * 
 */

public class VLabJob extends AbstractJob implements Runnable {

	/**
	 * Message texts are fetched by key from VLabNodeManager when the class loads, and are used as
	 * prefixes for the errors and warnings written to the job logs.
	 */
	private static final String NO_LOG_FILES_LABEL = VLabNodeManager
			.getString("vlab.job.error.cannot.create.logfiles");

	private static final String CANNOT_CREATE_SCRIPT_LABEL = VLabNodeManager
			.getString("vlab.job.error.cannot.create.script");

	private static final String USING_USER_DRIVER_LABEL = VLabNodeManager
			.getString("vlab.job.warning.using.user.driver");

	private static final String NO_INPUT_VALUE = VLabNodeManager
			.getString("vlab.job.error.no.input.value");

	private static final String KILLED_CATIA_JOB = VLabNodeManager
			.getString("vlab.job.error.kill");

	private static final String CANNOT_FIND_CSCRIPT_LABEL = VLabNodeManager
		.getString("vlab.job.error.cscript.file");

	private static final String CANNOT_FIND_LAUNCHER_LABEL = VLabNodeManager
		.getString("vlab.job.error.launcher.file");

	private static final String CANNOT_FIND_DRIVER_LABEL = VLabNodeManager
		.getString("vlab.job.error.driver.file");

	private static final String CANNOT_FIND_OUTPUT_FILE = VLabNodeManager
		.getString("vlab.job.error.cannot.find.env.file");

	private static final String DRIVER_NOT_VALID_LABEL = VLabNodeManager
		.getString("vlab.error.vlab.driver.notvalid");
	
	private static final String CANNOT_CREATE_DRIVER_LABEL = VLabNodeManager
		.getString("vlab.error.create.driver");
	
	/**
	 * Reused from VLabNode, so the node and the job report the same text for these two conditions.
	 */
	private static final String ILLEGAL_OS_WINDOWS_REQUIRED = VLabNode.ILLEGAL_OS_WINDOWS_REQUIRED;
	
	private static final String CHECK_PREFERENCES_LABEL = VLabNode.CHECK_PREFERENCES_LABEL;
	
	
    // member Variables
	private NativeProcess child = null;
    
    /**
     * Both writers are opened in initLogs with autoflush on and stay null if the files cannot be
     * created, which makes toErrFile write nothing.
     */
    protected PrintWriter logOutWriter = null;
    protected PrintWriter logErrWriter = null;

    /**
     * Resolved in run: a relative node setting means the file of that name inside the job
     * directory.
     */
    private File analysisFile;
    /**
     * Its path is passed as the last command argument, and killEngine reads the process id back
     * from it.
     */
    private File pidFile;
	/**
	 * Set by createDriverFiles; driverFile may point to the user data directory or the temp
	 * directory.
	 */
	private File driverFile;
	private File launcherFile;
	
    /**
     * Created only when the node timeout is positive, and cancelled by the timer task itself or
     * when run() ends.
     */
    private Timer timeoutTimer;
    
    /**
     * Set by killEngine; run() checks it before launching, and it makes the job end as failed.
     */
    private boolean isKilled;

    /**
     * Holds whatever aborted run(); a non-null value selects the failure end.
     */
    private Throwable throwable;

	@Override
	public void disposeEngine() {
		// Closing is done here rather than in run(), so the writers stay open until the engine is
		// disposed.
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	public void killEngine() {
	    isKilled = true;
		try {
			// A pid of -1 means the pid file was absent, unreadable or malformed, and then no
			// process is killed.
			int pid = processPidFile();
			if (pid != -1) {
				WindowsUtils.killPid(pid);
			}
			// The kill message is logged whether or not a process was found, and a failure during
			// the kill is logged with its exception instead of being thrown.
			toErrLog(KILLED_CATIA_JOB);
		} catch (Exception e) {
			toErrLog(KILLED_CATIA_JOB, e);
		}
	}

	public void startEngine() throws Exception {
		final Thread jobThread = new Thread(this);
		jobThread.setName(getJobName());
		// Giving the job thread the node's class loader lets lookups made on that thread resolve
		// against the plugin that loaded the node.
		jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
		jobThread.start();	
		
		final int timeout = getApplicationNode().getTimeout();
		// The timeout is in seconds: 600 schedules the kill 600000 ms after start, and 0 or less
		// disables it.
		if (timeout > 0) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer is cancelled first so its thread does not outlive this single
					// task.
					timeoutTimer.cancel();
				    toErrLog(String.format(TIMEDOUT_JOB, String.valueOf(timeout)));
					killEngine();
				}
			}, timeout*1000);
		}
	}

	public void run() {
		try {
			do {
				// The job depends on cscript.exe and Windows process killing, so any other OS
				// fails at once.
				if (!ShellEnvironment.isWindowsSystem()) {
			    	throw new Exception(ILLEGAL_OS_WINDOWS_REQUIRED);
			    }
				
				analysisFile = getVLabNode().isRelative() ? new File(getJobDir(),
						getVLabNode().getAnalysisFile().getName()) : getVLabNode().getAnalysisFile();
				pidFile = new File(getJobDir(),".pid");
						
		        // Setting the exception port as the exit value up front means an abort at any
		        // later step reports failure.
		        setJobExitValue(getVLabNode().getExceptionPort());
		        
		        initLogs();
		        		        
		        File scriptFile = null;
		        // A script failure is also written to the stderr log file before it propagates to
		        // the outer handler.
		        try {
		        	scriptFile = createScriptFile();
		        } catch (Exception e) {
		        	toErrFile(CANNOT_CREATE_SCRIPT_LABEL, e);
		        	throw e;
		        }
		        	        		
				ProcessBuilder pb = new ProcessBuilder();
				pb.directory(getJobDir());
				
				// The driver and launcher files must exist before their canonical paths are added
				// to the command.
				createDriverFiles();
				pb.command().add(Resources.getGlobalFile("cscript.exe").getCanonicalPath());
				pb.command().add("//Nologo");
				pb.command().add(launcherFile.getCanonicalPath());
				
				// Failures while adding the analysis, script and driver arguments get a hint to
				// check preferences appended to their message.
				try {
					VLabUtils.setProcess(pb, analysisFile, scriptFile, driverFile);
				} catch (Exception e) {
					throw new Exception(e.getMessage() + "\n" + CHECK_PREFERENCES_LABEL, e);
				}
				
				// The pid file path goes last, after the arguments added by VLabUtils.
				pb.command().add(pidFile.getCanonicalPath());

				// If the timeout fired while the files were being prepared, no process is launched
				// and the kill step is repeated instead.
				if (!isKilled) {
					exec(pb);
					getOutputVars();
				} else {
					killEngine();
				}
				
			} while (false);
			
		} catch (Throwable th) {
			throwable = th;
			th.printStackTrace();
			toErrLog(th.toString(), th);
		} finally {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			if (isKilled || throwable != null) {
				engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, getVLabNode().getExceptionPort());
			} else {
				engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getVLabNode().getExitPort());
			}
		}
	}


	/**
	 * Opening a file truncates any earlier content; a failure only logs a warning and lets the job
	 * go on without file logs.
	 */
	private void initLogs() {
		try {
        	File logOut = new File(getJobDir(), IntegrationServer.STDOUT_FILENAME);     
            logOutWriter = new PrintWriter(new FileOutputStream(logOut),
                    true);
            
            File logErr = new File(getJobDir(), IntegrationServer.STDERR_FILENAME);     
            logErrWriter = new PrintWriter(new FileOutputStream(logErr),
                    true);      
        } catch (IOException e) {
            toWarnLog(NO_LOG_FILES_LABEL
                    + ": " + getJobDir() + " - " + e.getMessage());
        }	
	}
	
	private VLabNode getVLabNode() {
		return (VLabNode) getNode();
	}
	
	/**
	 * The resource is copied only when the target file does not yet exist, so an existing copy,
	 * including a user's own, is kept as is; afterwards it must be readable.
	 */
	private synchronized void getDriver(File driverFile, String resourceLabel) throws IOException {
		try {
		    if (!driverFile.exists()) {
				IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(resourceLabel),
					driverFile);
		    }
		} catch (IOException ex) {
		    throw new IOException(CANNOT_CREATE_DRIVER_LABEL + ": "
			    + driverFile, ex);
		}

		if ((driverFile == null) || !driverFile.canRead()) {
		    throw new IOException(DRIVER_NOT_VALID_LABEL);
		}
	}
	
	private synchronized void createDriverFiles() throws Exception {
		
		// cscript.exe must be a readable global resource, or no driver files are prepared and the
		// job fails.
		if (Resources.getGlobalFile("cscript.exe") != null
			&& Resources.getGlobalFile("cscript.exe").canRead()) {

		    /*
		     * a driver placed by the user in the user data directory takes
		     * precedence over the default one in the temp directory
		     */
		    driverFile = new File(getNode().getUsrDataDir(),
			    "vlabdriver.bat");
		    // A readable vlabdriver.bat in the user data directory wins over the default in the
		    // temp directory, and a warning records its path.
		    if (driverFile.canRead()) {
				toWarnLog(USING_USER_DRIVER_LABEL
					+ " " + driverFile.getAbsolutePath());
		    } else {
				driverFile = new File(getNode().getTempDir(),
					"vlabdriver.bat");
		    }
		    
		    getDriver(driverFile,VLabNode.DRIVER_FILE_LABEL);
		    if ((driverFile == null) || !driverFile.canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_DRIVER_LABEL
					+ " " + driverFile);
		    }
		    // The launcher always lives in the temp directory and is extracted there on first use.
		    launcherFile = new File(getNode().getTempDir(), "vlabLauncher.vbs");
		    getDriver(launcherFile,VLabNode.LAUNCHER_FILE_LABEL);
		    
		    if ((launcherFile == null) || !launcherFile.canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_LAUNCHER_LABEL
					+ " " + launcherFile);
		    }		    

		} else {
		    throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL + " cscript.exe");
		}
		
	}

	/**
	 * Reads the file as a properties table and parses its pid entry; any error, such as a missing
	 * entry or a non-numeric value, gives -1 like a missing file.
	 */
	private int processPidFile() {
		try {
			if (pidFile == null || !pidFile.canRead())
				return -1;
			FileInputStream stream = new FileInputStream(pidFile);
			Properties table = new Properties();
			try {
				table.load(stream);
				return Integer.parseInt((String) table.get("pid"));
			} finally {
				stream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * The process is monitored with an 80 ms argument until it ends, and any non-zero exit value
	 * aborts the job before outputs are read.
	 */
	private void exec(ProcessBuilder pb) throws Exception {
		child = new NativeProcess(pb, logOutWriter,logErrWriter);
		child.monitor(80L);
		if (child.getExitValue() != 0) {
			throw new Exception();
		}
	}

	/**
	 * Each enabled format adds one CaptureToFile line that writes to the job directory. For the
	 * analysis name "bracket" this gives files such as bracket.cgm or bracket.jpeg, and greyscale
	 * TIFF uses bracket_gs.tiff so it does not clash with the plain TIFF.
	 */
	private void createScriptScreenCapture(String nameWithoutSuffix,
			PrintWriter writer) throws IOException {
		writer.println("");
		// Capture errors are ignored inside the script until the closing On Error GoTo 0, so a
		// failed capture does not stop the output extraction.
		writer.println("On Error Resume Next");
        writer.println("Dim ThisWindow As Window");
        writer.println("Set ThisWindow = CATIA.Windows.Item(1)");
        writer.println("Dim viewers As Viewers");
        writer.println("Set viewers = ThisWindow.Viewers");
        writer.println("Dim MyViewer As Viewer");
        writer.println("Set MyViewer = viewers.Item(1)");
        
        if (getVLabNode().isExportCGM()) {
			writer.println("outTextStr.Write \"Capturing Screen in CGM format...\" & vbcrlf");
			writer.println("MyViewer.CaptureToFile catCaptureFormatCGM, \""
					+ new File(getJobDir(), nameWithoutSuffix + ".cgm").getAbsolutePath() + "\"");
		}
		if (getVLabNode().isExportEMF()) {
			writer.println("outTextStr.Write \"Capturing Screen in EMF format...\" & vbcrlf");
			writer.println("MyViewer.CaptureToFile catCaptureFormatEMF, \""
					+ new File(getJobDir(), nameWithoutSuffix + ".emf").getAbsolutePath() + "\"");		
		}
        if (getVLabNode().isExportTIFF()) {
			writer.println("outTextStr.Write \"Capturing Screen in TIFF format...\" & vbcrlf");
			writer.println("MyViewer.CaptureToFile catCaptureFormatTIFF, \""
					+ new File(getJobDir(), nameWithoutSuffix + ".tiff").getAbsolutePath() + "\"");	
        }
		if (getVLabNode().isExportTIFFGS()) {
			writer.println("outTextStr.Write \"Capturing Screen in TIFF GreyScale format...\" & vbcrlf");
			writer.println("MyViewer.CaptureToFile catCaptureFormatTIFFGreyScale, \""
					+ new File(getJobDir(), nameWithoutSuffix + "_gs.tiff").getAbsolutePath() + "\"");	
        }
		
        if (getVLabNode().isExportBMP()) {
			writer.println("outTextStr.Write \"Capturing Screen in BMP format...\" & vbcrlf");
			writer.println("MyViewer.CaptureToFile catCaptureFormatBMP, \""
					+ new File(getJobDir(), nameWithoutSuffix + ".bmp").getAbsolutePath() + "\"");	
        }

        if (getVLabNode().isExportJPEG()) {
			writer.println("outTextStr.Write \"Capturing Screen in JPEG format...\" & vbcrlf");
			writer.println("MyViewer.CaptureToFile catCaptureFormatJPEG, \""
					+ new File(getJobDir(), nameWithoutSuffix + ".jpeg").getAbsolutePath() + "\"");	
        }
		
		writer.println("On Error GoTo 0");
		writer.println("");		
	}

	private void createScriptUserMacro(PrintWriter writer) throws IOException {
		File macro = getVLabNode().getMacroFile();
		// A relative macro path is resolved by its name inside the job directory, while an
		// absolute path is used unchanged.
		macro = (macro != null && !macro.isAbsolute()) ? new File(getJobDir(), 
				macro.getName()) : macro;
		
		if (macro != null) {
	        writer.println("outTextStr.Write \"Invoking user's macro...\" & vbcrlf");
			
			// The macro is split into directory and file name because ExecuteScript takes them
			// separately and calls its CATMain entry with no parameters.
			String macroDir = macro.getParentFile().getCanonicalPath();
			String macroFile = macro.getName();

			writer.println("'Invoke user's macro");
			writer.println("Dim systemService As SystemService");
			writer.println("Set systemService = CATIA.SystemService");
			writer.println("Dim params()");
			writer.println("systemService.ExecuteScript \""
					+ macroDir
					+ "\", catScriptLibraryTypeDirectory, \""
					+ macroFile
					+ "\", \"CATMain\", params");
			writer.println("");
	        writer.println("outTextStr.Write \"...user's macro ended\" & vbcrlf");
		}				
	}

    @SuppressWarnings("unchecked")
	private void createScriptOutputExtraction(PrintWriter writer)
		    throws IOException {

		    // Without output ports no parameters.out file is created, and getOutputVars then skips
		    // reading it.
		    if (getOutputDataPorts().size() > 0) {
				int vindex = 0;
				writer.println("");
				writer.println("Dim FileSys As FileSystem");
				writer.println("Set FileSys = CATIA.FileSystem");
				writer.println("Dim FileObj As File");
				File outputFile = getOutputFile();
				writer.println("outTextStr.Write \"Creating file: "
					+ outputFile.getCanonicalPath()
					+ "\" & vbcrlf");
				writer.println("Set FileObj = FileSys.CreateFile(\""
					+ outputFile.getCanonicalPath()
					+ "\", True)");
				writer.println("outTextStr.Write \"Opening file: "
					+ outputFile.getCanonicalPath()
					+ "\" & vbcrlf");
				writer.println("Dim TextStr As CATIATextSteam");
				writer
					.println("Set TextStr = FileObj.OpenAsTextStream(\"ForWriting\")");
				
				writer.println("Dim plots(0)");
				writer.println("Set dynElementManager = CATIA.GetItem(\"LMSDynElementManager\")");
				// The plots manager is looked up once here and reused for every plot-type port in
				// the loop below.
				writer.println("Set dynPlotsManager = dynElementManager.GetSet(analysisDocument, \"Plots Manager\")");
				
				for (DataPort port : getOutputDataPorts().keySet()) {
					NamePort catiaPort = (NamePort) port;
				    final String variableName = catiaPort.getName();
				    final String variable = "outputVar" + vindex;
				    Class<?> valueType = catiaPort.getDataClass();
				    
				    // Only Double and double[][] ports are handled; ports of any other type still
				    // advance vindex but write nothing.
				    if (valueType.equals(Double.class)) {
						writer.println("Dim " + variable + " As Parameter");
						writer.println("Set " + variable
							+ " = parameters.item(\""
							+ variableName
							+ "\")");					
						writer.println("strVariable = \"\" & " + variable
							+ ".Value");
						writer.println("outTextStr.Write \"Output variable: '"
							+ variableName
							+ "' with value: \" & strVariable & vbcrlf");
						// Commas in the value text are turned into dots, so a value that reads
						// "3,5" in the script is written as name=3.5 for the properties reader.
						writer
							.println("strVariable = Replace(strVariable, \",\", \".\")");
						writer.println("TextStr.Write \"" + variableName
							+ "=\" & strVariable & vbcrlf");
				    	
				    } else if (valueType.equals(double[][].class)) {
				    	// Plot ports name their plot as model, case and plot separated by
				    	// backslashes, and the script selects that plot before writing it to the
				    	// port's result file.
				    	HashMap<String,String> path = parsePlotPath(variableName);
				    	writer.println("Set analysisModel = analysisRoot.AnalysisModels.Item(\"" + path.get("AnalysisModel") +"\")");
				    	writer.println("Set analysisCase = analysisModel.AnalysisCases.Item(\"" + path.get("AnalysisCase") +"\")");
				    	writer.println("Set analysisPlots = analysisCase.AnalysisSets.ItemByType(\"LMSDynGraphPlots\")");				    	
				    	writer.println("Set dynSolutionPlot = analysisPlots.AnalysisEntities.Item(\"" + path.get("PlotName") +"\")");
				    	writer.println("Set plots(0) = dynSolutionPlot");
				    	
				    	final File resultFile = getResultFile(variableName);
				    	// The port name's backslashes become path separators on Windows, so the
				    	// result file sits in nested folders that must exist before the script
				    	// writes to them.
				    	resultFile.getParentFile().mkdirs();
				    	writer.println("dynPlotsManager.WritePlotsToFile plots, \""
								+ resultFile.getCanonicalPath()
								+ "\", False");				    	
				    }
				    
				    vindex++;
				}
				writer.println("outTextStr.Write \"Closing file\" & vbcrlf");
				writer.println("TextStr.Close");
		    }
	}
    
    /**
     * The name is split at its first two backslashes: "Model1\Case1\Plot A" gives Model1, Case1
     * and "Plot A", and any further backslashes stay in the plot name. A name with fewer than two
     * backslashes makes substring throw.
     */
    private HashMap<String, String> parsePlotPath(String parameterName) {
    	HashMap<String, String> path = new HashMap<String, String>();
    			
    	String analysisModel = parameterName.substring(0, parameterName.indexOf('\\'));
    	path.put("AnalysisModel", analysisModel);
    	parameterName = parameterName.substring(parameterName.indexOf('\\') + 1);
    	
    	String analysisCase = parameterName.substring(0, parameterName.indexOf('\\'));
    	path.put("AnalysisCase", analysisCase);
    	
    	String plotName = parameterName.substring(parameterName.indexOf('\\') + 1);
    	path.put("PlotName", plotName);
    	
    	return path;
    }

	private File createScriptFile() throws Exception {
		File scriptFile = null;

		File stdoutFile = new File(getJobDir(), STDOUT_FILENAME);

		// createTempFile gives each run a unique script name in the job directory.
		scriptFile = File.createTempFile("runScript", ".CATScript", getJobDir());

		PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
		try {
		    writer.println("Language=\"VBSCRIPT\"");
			writer.println("");
			writer.println("Sub CATMain()");
			writer.println("Dim stdFileSys As FileSystem");
			writer.println("Set stdFileSys = CATIA.FileSystem");
			writer.println("Dim outFileObj As File");
			// The script writes its own progress messages to the stdout file in the job directory,
			// recreating it.
			writer.println("Set outFileObj = stdFileSys.CreateFile(\""
					+ stdoutFile.getCanonicalPath() + "\", True)");
			writer.println("Dim outTextStr As CATIATextSteam");
			writer
					.println("Set outTextStr = outFileObj.OpenAsTextStream(\"ForWriting\")");
			writer.println("outTextStr.Write \"Loading analysis...\" & vbcrlf");
			writer.println("\twbID = CATIA.GetWorkbenchId");
			writer.println("    Set analysisDocument = CATIA.ActiveDocument");
	        writer.println("    Set analysisRoot = analysisDocument.Analysis");
			writer
					.println("outTextStr.Write \"...analysis loaded\" & vbcrlf");			
			writer.println("    Dim wbID As String");
			writer.println("    wbID = CATIA.GetWorkbenchId");
			writer.println("outTextStr.Write \"Workbench ID: \" & wbID & vbcrlf");			
			writer.println("outTextStr.Write \"Setting input parameters...\" & vbcrlf");
			writer.println("    Set parameters = analysisRoot.Parameters");
			int vindex = 0;
			// Each input port must carry a Double that is not NaN, or script creation fails with
			// the no-input message. A value of 2.5 for port "len" becomes "var0.Value = 2.5".
			for (DataPort dataPort : getInputDataPorts().keySet()) {
			    final NamePort stringPort = (NamePort) dataPort;
				final String variableName = stringPort.getName();
				final Double value = (Double) getInputDataPorts().get(dataPort);
				if (value == null || value.isNaN()) {
					throw new Exception(NO_INPUT_VALUE);
				}
				final String variable = "var" + vindex;
				writer.println("Dim " + variable + " As Parameter");
				writer.println("Set " + variable + " = parameters.item(\""
						+ variableName + "\")");
				writer.println(variable + ".Value = " + value + "");
				writer
						.println("outTextStr.Write \"input variable: '"
								+ variableName
								+ "' set as parameter with value: "
								+ value
								+ "\" & vbcrlf");
				vindex++;
			}		
			writer.println("outTextStr.Write \"...input parameters set\" & vbcrlf");
		    writer.println("Dim analysisManager As AnalysisManager");
		    writer.println("Set analysisManager = analysisDocument.Analysis");
		    writer.println("Dim analysisLinkedDocuments As AnalysisLinkedDocuments");
		    writer.println("Set analysisLinkedDocuments = analysisManager.LinkedDocuments");
		    // Updating each linked part or product document lets the new parameter values reach
		    // the geometry before the cases are computed.
		    writer.println("For Each linkedDocument in analysisManager.LinkedDocuments");
		    
		    writer.println("outTextStr.Write TypeName(linkedDocument) & vbcrlf");
		    
		    writer.println("    Select Case TypeName(linkedDocument)");
		    writer.println("        Case \"PartDocument\"");
		    writer.println("            linkedDocument.Part.Update");
		    writer.println("        Case \"ProductDocument\"");
		    writer.println("            linkedDocument.Product.Update");
		    writer.println("    End Select");
		    writer.println("Next");
			writer.println("outTextStr.Write \"Computing Analysis\" & vbcrlf");
			writer.println("Dim analysisModels As AnalysisModels");
			writer.println("Set analysisModels = analysisManager.AnalysisModels");
			writer.println("For Each analysisModel in analysisModels");
			writer.println("    Dim analysisCases As AnalysisCases");
            writer.println("    Set analysisCases = analysisModel.AnalysisCases");
			writer.println("    For Each analysisCase in analysisCases");
						
			// On the LMS dynamics workbench the solution set is computed instead of the case, with
			// its working directory pointed at the job directory; errors while setting that
			// directory are ignored.
			writer.println("    \tIf wbID = \"LMSDynWorkbench\" Then");
			writer.println("    \t\tSet analysisSets = analysisCase.AnalysisSets");
			writer.println("    \t\tSet dynSolutionSet = analysisSets.ItemByType(\"LMSDynSolutionSet\")");		
			writer.println("    \t\tOn Error Resume Next");
			writer.println("    \t\tdynSolutionSet.WorkingDirectory = \"" + getJobDir() + "\"");
			writer.println("    \t\tOn Error GoTo 0");
			writer.println("    \t\tdynSolutionSet.Compute");
			writer.println("    \tElse");
			writer.println("        \tanalysisCase.Compute");			
			writer.println("    \tEnd If");
			
			writer.println("    Next");
			writer.println("Next");
	        writer.println("outTextStr.Write \"Analysis Computed\" & vbcrlf");
			
	        // The user macro runs after computing, so it sees the computed results, and before the
	        // exports and output extraction.
	        createScriptUserMacro(writer);
	        
			// The base name is cut at the first dot, so "bracket.v2.CATAnalysis" gives "bracket";
			// a name without a dot makes substring throw.
			int index = analysisFile.getName().indexOf('.');
			String nameWithoutSuffix = analysisFile.getName().substring(0, index);		
			
			writer.println("On Error Resume Next");
			
			// CGR export errors are ignored so the capture and output steps that follow still run.
			if (getVLabNode().isExportCGR()) {
		        writer.println("outTextStr.Write \"Exporting CGR...\" & vbcrlf");
		        writer.println("On Error Resume Next");
		        writer.println("analysisDocument.ExportData \""
				+ new File(getJobDir(), nameWithoutSuffix).getAbsolutePath()
				+ "\", \"cgr\"");
		        writer.println("On Error GoTo 0");
		        writer.println("outTextStr.Write \"...CGR exported\" & vbcrlf");
			}
			writer.println("On Error GoTo 0");
			
			createScriptScreenCapture(nameWithoutSuffix, writer);
			
	        createScriptOutputExtraction(writer);
			
	        writer.println("outTextStr.Write \"Quitting\" & vbcrlf");
			writer.println("outTextStr.Close");
			// Quitting CATIA at the end of CATMain lets the launched process finish, so exec can
			// return.
			writer.println("CATIA.Quit");
			writer.println("End Sub");
		} finally {
			writer.close();
		}

		return scriptFile;
	}

	private File getOutputFile() {
		return new File(getJobDir(), "parameters.out");
	}
	
	/**
	 * Colons in a port name become double underscores, so "Model:1\Case\Plot" maps to
	 * "Model__1\Case\Plot.out" under the job directory, the same name the script was given.
	 */
	private File getResultFile(String parameterName) {
		return new File(getJobDir(), parameterName.replaceAll(":", "__") + ".out");
	}

	/**
	 * Writes only to the stderr log file: the message, then the stack trace after a colon when an
	 * exception is given.
	 */
	private void toErrFile(String message, Exception e) {
	    if (logErrWriter != null) {
			if (message != null) {
			    logErrWriter.print(message);
			}
			if (e != null) {
			    logErrWriter.print(": \n");
			    e.printStackTrace(logErrWriter);
			    logErrWriter.println("");
			} else {
				logErrWriter.print("\n");
			}
	    }
	}
	
	/**
	 * The parser is closed even when parsing fails, and its values become the plot port's value.
	 */
	private double[][] parseResultFile(final File resultFile) throws Exception {
    	VLabParser parser = new VLabParser(resultFile);
		try {
    		parser.open();
    		parser.parse();
    		return parser.getValues();    		
    	} finally {
    		parser.close();
    	}
	}

	@SuppressWarnings("unchecked")
	private void getOutputVars() throws Exception {
		File outFile = getOutputFile();
		// The file is required only when output ports exist; the script writes it only in that
		// case.
		if (getOutputDataPorts().size() != 0) {
		    if (!outFile.canRead()) {
				throw new Exception(CANNOT_FIND_OUTPUT_FILE);
		    } else {
				Hashtable<String, String> props = IOUtils
					.getProperties(outFile);
				for (DataPort port : getOutputDataPorts().keySet()) {
				    final NamePort stringPort = (NamePort) port;
					final String variableName = stringPort.getName();
				    if (stringPort.getDataClass().equals(Double.class)) {
						// A Double port whose name is missing from the file gives a null string,
						// which makes the Double constructor throw and fails the job.
						getOutputDataPorts().put(stringPort,
							new Double(props.get(variableName)));						
				    } else if (stringPort.getDataClass().equals(
				    	double[][].class)) {
				    		   getOutputDataPorts().put(stringPort, parseResultFile(getResultFile(variableName)));
					} 
				}
		    }
		}
	}

}
