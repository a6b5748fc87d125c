/*
 * Drives Moldflow Synergy from Java by writing VBScript files into the job's process directory,
 * running each with cscript.exe, and reading back the exit code and the text files the script
 * leaves behind. A job run resolves the job bean's settings into fields, notes whether synergy.exe
 * was already running, runs one generated script that duplicates the study, sets inputs, analyzes
 * and exports plots under output/<encoded port name>, then parses those exports into matrices on
 * the output ports. Introspection either opens an injection-point wizard and blocks until
 * notifyInjectionResult signals, or writes an XML description through a library object. The
 * scripts poll for a lock.lck file in the process directory, and kill and dispose delete it to ask
 * them to stop. The exit-code constants must match the numbers the generated scripts quit with,
 * and initMoldflow must run before any script is built because it creates the builder and parser.
 */
package it.velrotix.integration.mpi.remote;

import it.velrotix.integration.mpi.job.MPIJobBean;
import it.velrotix.integration.mpi.parser.AMIComObject;
import it.velrotix.integration.mpi.parser.MPILibrary;
import it.velrotix.integration.mpi.parser.MPIResultParser;
import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Client side for the Moldflow Integration. Acts as a remote client for the
 * server side: it communicates with Moldflow GUI application by VBScript
 * scripts executed on the shell
 */
public class MPIIntegration extends IntegrationJob<MPIJobBean> {

	/**
	 * The nine characters Windows forbids in file names; encodeFileName swaps each for '^' so a
	 * port name can be used as a directory and file name under output.
	 */
	private static final ArrayList<String> ILLEGAL_CHARS = new ArrayList<String>();
	static {
		ILLEGAL_CHARS.add("<");
		ILLEGAL_CHARS.add(">");
		ILLEGAL_CHARS.add(":");
		ILLEGAL_CHARS.add("\"");
		ILLEGAL_CHARS.add("/");
		ILLEGAL_CHARS.add("\\");
		ILLEGAL_CHARS.add("|");
		ILLEGAL_CHARS.add("*");
		ILLEGAL_CHARS.add("?");
	}

	// error codes from vbs, keep coherent with vbscript file!!!!!!!!!!
	public static final Integer OK_EXIT_CODE = 0;// ok
	/**
	 * Code 1 has no entry in ENUM_EXIT_CODES_STATUS, so a checked run that ends with it counts as
	 * a failure; the job script's failed-analysis exit of i+1 also produces 1 when the first
	 * analysis fails.
	 */
	public static final Integer GENERIC_ERROR_CODE = 1;
	public static final Integer AUTOMATION_ERROR_CODE = 10;// if cannot start
															// automation
	public static final Integer OPEN_STUDY_ERROR_CODE = 11;// if cannot open
															// study
	public static final Integer INPUT_VARIABLES_ERROR_CODE = 12;// if cannot
																// access
																// variables
	public static final Integer USER_MACRO_ERROR_CODE = 13;// if cannot exec
															// user macro
	public static final Integer OUTPUT_VARIABLES_ERROR_CODE = 14;// if cannot
																	// access
																	// variables
	public static final Integer EXPORT_ERROR_CODE = 15;// if cannot export
														// variables
	public static final Integer CREATING_XML_ERROR_CODE = 16;
	public static final Integer SAVING_XML_ERROR_CODE = 17;
	public static final Integer CLOSING_ERROR_CODE = 18;// if cannot close
	// mhb3d
	public static final Integer OPEN_PROJECT_ERROR_CODE = 19;// if cannot open
	// project
	public static final Integer SELECTION_ERROR_CODE = 20;// if cannot select
															// stuff in area
															// selection
	public static final Integer OK_SET_SELECTION_ERROR_CODE = 21;// ok set
																	// selection
	public static final Integer OK_GET_SELECTION_ERROR_CODE = 22;// ok get
																	// selection
	public static final Integer EMPTY_AREA_WARNING = 23;// empty area
	public static final Integer CREATING_LAYER_ERROR_CODE = 24;// if cannot
																// create layer
	public static final Integer EMPTY_NODELIST_WARNING = 25;// empty node list
															// in inj. area
	public static final Integer ERROR_ACQUIRING_COORDINATE = 26;// error in
																// node list
																// parsing
	public static final Integer OK_ACQUIRING_COORDINATE = 27;// node list correct

	/**
	 * Written by the job script when lock.lck has disappeared, and by the start script's
	 * SystemExit 28 after its wait loop ends; it has no label or status entry, so runJobScript
	 * reports it through the generic label.
	 */
	public static final Integer KILLED_ERROR_CODE = 28;// kill sucessfull


	/**
	 * Prefix for any exit code without its own label, e.g. exit 2 gives this label followed by "
	 * -> 2".
	 */
	public static final String GENERIC_ERROR_CODE_LABEL = MPINodeManager.getString("mpi.process.error.exitcode");

	/**
	 * Each label's key ends in its code; a code with no entry gives a null label, and
	 * runJobScript falls back to the generic label.
	 */
	public static final HashMap<Integer, String> ENUM_EXIT_CODES = new HashMap<Integer, String>();
	static {
		ENUM_EXIT_CODES.put(OK_EXIT_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.0"));
		ENUM_EXIT_CODES.put(GENERIC_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.1"));
		ENUM_EXIT_CODES.put(AUTOMATION_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.10"));
		ENUM_EXIT_CODES.put(OPEN_STUDY_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.11"));
		ENUM_EXIT_CODES.put(INPUT_VARIABLES_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.12"));
		ENUM_EXIT_CODES.put(USER_MACRO_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.13"));
		ENUM_EXIT_CODES.put(OUTPUT_VARIABLES_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.14"));
		ENUM_EXIT_CODES.put(EXPORT_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.15"));
		ENUM_EXIT_CODES.put(OPEN_PROJECT_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.19"));
		ENUM_EXIT_CODES.put(SELECTION_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.20"));
		ENUM_EXIT_CODES.put(OK_SET_SELECTION_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.21"));
		ENUM_EXIT_CODES.put(OK_GET_SELECTION_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.22"));
		ENUM_EXIT_CODES.put(EMPTY_AREA_WARNING, MPINodeManager
				.getString("mpi.process.error.exitcode.23"));
		ENUM_EXIT_CODES.put(CREATING_LAYER_ERROR_CODE, MPINodeManager
				.getString("mpi.process.error.exitcode.24"));
		ENUM_EXIT_CODES.put(EMPTY_NODELIST_WARNING, MPINodeManager
				.getString("mpi.process.error.exitcode.25"));
		ENUM_EXIT_CODES.put(ERROR_ACQUIRING_COORDINATE, MPINodeManager
				.getString("mpi.process.error.exitcode.26"));
		ENUM_EXIT_CODES.put(OK_ACQUIRING_COORDINATE, MPINodeManager
				.getString("mpi.process.error.exitcode.27"));
	}

	/**
	 * Checked callers compare statuses with == against these three objects, which holds only
	 * because ENUM_EXIT_CODES_STATUS stores these very instances; new Integer always creates a
	 * distinct object, so any new map entry must reuse these constants.
	 */
	public static final Integer SUCCESSFUL_STATUS = new Integer(0);
	public static final Integer ERROR_STATUS = new Integer(1);
	public static final Integer WARNING_STATUS = new Integer(2);

	/**
	 * Classifies raw script exit codes; a code absent from the map (1, 16, 17, 18, 28 or any
	 * other) yields null, which never equals SUCCESSFUL_STATUS, so checked runs treat it as a
	 * failure.
	 */
	public static final HashMap<Integer, Integer> ENUM_EXIT_CODES_STATUS = new HashMap<Integer, Integer>();
	static {
		ENUM_EXIT_CODES_STATUS.put(OK_EXIT_CODE, SUCCESSFUL_STATUS);
		ENUM_EXIT_CODES_STATUS.put(AUTOMATION_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(OPEN_STUDY_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(INPUT_VARIABLES_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(USER_MACRO_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(OUTPUT_VARIABLES_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(EXPORT_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(OPEN_PROJECT_ERROR_CODE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(SELECTION_ERROR_CODE, ERROR_STATUS);
		// The selection scripts quit with 21 or 22 rather than 0 on success, so both must map to
		// success here or runCheckedScript would throw after a good run.
		ENUM_EXIT_CODES_STATUS.put(OK_SET_SELECTION_ERROR_CODE,
				SUCCESSFUL_STATUS);
		ENUM_EXIT_CODES_STATUS.put(OK_GET_SELECTION_ERROR_CODE,
				SUCCESSFUL_STATUS);
		// Warnings do not pass runCheckedScript either: only SUCCESSFUL_STATUS does, so an empty
		// area (23) or a layer failure (24) still raises a RemoteException.
		ENUM_EXIT_CODES_STATUS.put(EMPTY_AREA_WARNING, WARNING_STATUS);
		ENUM_EXIT_CODES_STATUS.put(CREATING_LAYER_ERROR_CODE, WARNING_STATUS);
		ENUM_EXIT_CODES_STATUS.put(EMPTY_NODELIST_WARNING, WARNING_STATUS);
		ENUM_EXIT_CODES_STATUS.put(ERROR_ACQUIRING_COORDINATE, ERROR_STATUS);
		ENUM_EXIT_CODES_STATUS.put(OK_ACQUIRING_COORDINATE, SUCCESSFUL_STATUS);
	}

	/**
	 * Used when a scalar input port carries null or NaN, which is rejected before any VBScript is
	 * written.
	 */
	private static final String INPUT_VARIABLE_IS_NAN_LABEL = MPINodeManager
			.getString("mpi.job.error.inputisnan");

	private static final String ERROR_VECTOR_SIZE_INJ_POINT = MPINodeManager
			.getString("mpi.injection.error.vector_size");

	private static final String MESSAGE_DESIGN_NODE_ = MPINodeManager
			.getString("mpi.injection.message.design");

	private static final String MESSAGE_NEAREST_NODE = MPINodeManager
			.getString("mpi.injection.message.nearest");

	private static final String PROCESS_EXIT_ERROR_LABEL = MPINodeManager
			.getString("mpi.job.error.process.exit");

	private static final String CANNOT_GET_OUTPUT_LABEL = MPINodeManager
			.getString("mpi.job.error.output.extract");

	public static final String ERROR_CANNOT_OPEN_PROJECT = MPINodeManager
			.getString("mpi.intro.error.open_project");

	public static final String ERROR_CANNOT_OPEN_STUDY = MPINodeManager
			.getString("mpi.intro.error.open_study");

	/**
	 * US symbols keep '.' as the decimal separator whatever the JVM's default locale is, matching
	 * the SetLocale(1033) line at the top of the generated scripts.
	 */
	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(
			Locale.US);

	/**
	 * Shared formatter for the numbers written into set_input.vbs by addScriptInputParameter;
	 * addScriptInjectioPoint uses its own three-decimal formatter instead.
	 */
	private static final DecimalFormat format = new DecimalFormat("", US_DFS);

	// needed objects
	private NativeProcess processChild;
	// starting first instance of synergy process
	private NativeProcess startMPIprocess;
	/**
	 * Recreated by every runScript call over outScript.log and errScript.log in the process
	 * directory; kill, disposeRunningProcess and dispose close whichever writer is current.
	 */
	private PrintWriter outLog;
	private PrintWriter errLog;
	/**
	 * Resolved from a URI through the URI handler; its canonical path is written into scripts, and
	 * its parent directory is compared with the open project's Path in addScriptOpenProject.
	 */
	private File projectFile;
	// processDir rappresents the process directory
	private File processDir;
	private String study;
	/**
	 * Null means no macro; when set, createJobScriptFile copies the file's lines into the job
	 * script, before the analysis for this one and after it for macroAfter.
	 */
	private File macroBefore;
	private File macroAfter;
	/**
	 * Scripts built with addScriptOpenProject write the opened study's name here; initMoldflow
	 * sets it, so it is null until then.
	 */
	private File studyNameFile;
	/**
	 * When true the job script deletes the duplicated study and its results after exporting
	 * outputs.
	 */
	private boolean deleteStudy;
	/**
	 * Each string is written as its own line at the very top of the job script, before any other
	 * VBScript.
	 */
	private ArrayList<String> envVars;
	private ScriptBuilder scriptBuilder;
	private ScriptResultParser scriptResultParser;
	/**
	 * False while runScript's child runs and set true only when its wait loop ends normally; kill
	 * polls it to know when the job script has exited after the lock file was removed.
	 */
	private boolean isCompleted;
	// used in preprocessin mode to choose to force the shutdow or have to call
	// script to terminate the moldflow
	private boolean scriptKillNeeded;
	/**
	 * Set by startApplication when it launches Synergy itself; kill and dispose then take the
	 * lock-file path rather than killing by name, and kill also destroys startMPIprocess.
	 */
	private boolean isMPIstartedByNode;
	// synergy.exe already ran when the job began: the user's own session, which is not killed
	// by name while no script of this node owns the application
	private boolean isMPIopenByUser;
	/**
	 * Opened only by createXMLIntro and released and cleared by dispose.
	 */
	private AMIComObject amiComObject;
	private MPIInjectionChooserRemote injChooserRemote;

	// script and result file names inside the process directory
	private static final String SETINPUT_SCRIPT = "set_input.vbs";
	private static final String COORDINATE_SCRIPT = "coordinate.vbs";
	private static final String GET_SELECTION_SCRIPT = "get_selection.vbs";
	private static final String SET_SELECTION_SCRIPT = "set_selection.vbs";
	private static final String START_SCRIPT = "start.vbs";
	private static final String ALL_INJECTION_POINT_SCRIPT = "all_inj_point.vbs";
	private static final String SET_INJECTION_SCRIPT = "set_injection.vbs";
	private static final String STUDYNAME_FILE = "studyname.dat";
	/**
	 * Result file written by all_inj_point.vbs and read by parsingAllInjectionPoints.
	 */
	private static final String INJECTION_FILENAME = "mpi_injection.dat";
	private static final String COORDINATES_RESULT = "coordinates.dat";
	private static final String SELECTION_RESULT = "selection_area.dat";
	private static final String NORMAL_RESULT = "normals.dat";

	/**
	 * Every script, log, lock and result path is built relative to this directory, so it must be
	 * set before initMoldflow or any run method.
	 */
	private void setProcessDir(URI processDirURI) throws Exception {
		processDir = getUriHandler().resolve(processDirURI);
	}

	/**
	 * Resets ownership flags so a reused instance starts as owning no script or Synergy process,
	 * and takes the isMPIopenByUser snapshot now, before this object can start Synergy, so a later
	 * startApplication cannot make its own instance look like the user's.
	 */
	private void initMoldflow() throws Exception {
		scriptBuilder = new ScriptBuilder();
		scriptResultParser = new ScriptResultParser();
		studyNameFile = new File(processDir, STUDYNAME_FILE);
		scriptKillNeeded = false;
		isMPIstartedByNode = false;
		isMPIopenByUser = WindowsUtils.isAliveByName("synergy.exe");
	}

	/**
	 * Public way to set project and study for callers that only run the selection scripts; those
	 * scripts open the project through addScriptOpenProject, which reads these fields.
	 */
	public void setProcessOptions(URI project, String study)
			throws Exception {
		projectFile = getUriHandler().resolve(project);
		this.study = study;
	}

	/*
	 * the HashMap is <node name in moldflow, array of 3 coordinates>
	 */
	public HashMap<String, double[]> runGetNodesCoordinateFromMPI(
			ArrayList<String> nodeList) throws Exception {
		// Builds coordinate.vbs for the given node names, runs it and parses coordinates.dat;
		// unlike the selection setters it does not call startApplication first.
		File coordinatesFile = new File(processDir, COORDINATES_RESULT);
		File scriptFile = scriptBuilder.createGetNodesCoordinateScript(
				coordinatesFile, nodeList);
		int exitcode = runScript(scriptFile);
		// The map lookup returns the shared status constant, so == works; an exit code missing
		// from the map gives null and lands in the else branch.
		if (ENUM_EXIT_CODES_STATUS.get(new Integer(exitcode)) == SUCCESSFUL_STATUS) {
			return scriptResultParser.parsingCoordinatesFromFile(coordinatesFile);
		} else {
			// Thrown without a message, so callers see only that the coordinate script did not
			// report success (27).
			throw new Exception();
		}
	}

	/**
	 * Makes sure Synergy is running, then selects the injection entity together with its stored
	 * area in the study; success is exit 21, anything else throws from runCheckedScript.
	 */
	public void runSetSelectedAreaToMPI(MPIInjectionPoint injectionEntity)
			throws Exception {
		startApplication();
		File scriptFile = scriptBuilder
				.createSetSelectionAreaScript(injectionEntity);
		runCheckedScript(scriptFile);
	}

	public void runSetSelectedPointToAMI(String pointName) throws Exception {
		startApplication();
		// Points at the same studyname.dat path as the field set by initMoldflow; the script's
		// open-project block writes through the field, not this local.
		File studyNameFile = new File(processDir, STUDYNAME_FILE);
		File scriptFile = scriptBuilder.createSetSelectionPointScript(
				studyNameFile, pointName);
		runCheckedScript(scriptFile);
	}

	/**
	 * Replaces every illegal character in one pass per character; e.g. "Temp: max/min" becomes
	 * "Temp^ max^min". The script side and extractOutputValue both use it, so the directory
	 * written and the directory read always match.
	 */
	private String encodeFileName(String name) {
		String encodedName = name;
		for (String illegalChar : ILLEGAL_CHARS) {
			if (encodedName.contains(illegalChar)) {
				encodedName = encodedName.replace(illegalChar, "^");
			}
		}
		return encodedName;
	}

	/**
	 * Chooses library_jp.xml or library.xml from the preferences' language flag, opens the study
	 * through a COM object kept in a field so dispose can release it, and only then lets the
	 * library read its XML and write the introspection file under the given signature.
	 */
	private void createXMLIntro(String signature, File introspectionFile)
			throws Exception {
		File libraryDir = new File(ProductUtils.getProductPrefsDir(),
				"amilibrary");
		boolean japanese = MPINodeManager.getNodePreferences().isJapanese();
		File processFile = MPINodeManager.getNodePreferences().getPROCFile();
		File tcodesetFile = MPINodeManager.getNodePreferences().getTSETFile();
		File tcodesFile = MPINodeManager.getNodePreferences().getTCODFile();
		File libraryFile = new File(libraryDir, japanese ? "library_jp.xml"
				: "library.xml");
		MPILibrary library = new MPILibrary(this);
		amiComObject = new AMIComObject();
		amiComObject.openStudy(projectFile, study);
		library.setAMIComObject(amiComObject);
		library.setJapanese(japanese);
		library.setProcessFiles(processFile, tcodesetFile, tcodesFile);
		library.readXML(libraryFile);
		library.createXMLIntro(introspectionFile, signature);
	}

	/**
	 * Returns the raw process exit code without interpreting it; callers decide what counts as
	 * success. The call blocks until the child ends.
	 */
	private int runScript(File scriptFile) throws Exception {

		File outScriptLog = new File(processDir, "outScript.log");
		File errScriptLog = new File(processDir, "errScript.log");
		outLog = new PrintWriter(outScriptLog);
		errLog = new PrintWriter(errScriptLog);
		// Cleared before launch so that a concurrent kill waits for this run rather than seeing
		// the previous run's completion.
		isCompleted = false;
		try {
			// prepare process builder
			ProcessBuilder pb = new ProcessBuilder();

			// set working dir
			pb.directory(processDir);

			// set command arguments
			pb.command().add("cscript.exe");
			// //Nologo stops cscript writing its banner, so the output log holds only what the
			// script itself prints.
			pb.command().add("//Nologo");
			pb.command().add(scriptFile.getCanonicalPath());
			// starting native process
			processChild = new NativeProcess(pb, outLog, errLog);

			// wait for the process to end
			while (!processChild.isDone()) {
				// flushing output logs...
				outLog.flush();
				errLog.flush();
				// wait 100 ms to avoid exhausting the cpu
				Thread.sleep(100);
			}
			// Reached only when the wait loop ends normally; an interruption or exception leaves
			// it false, and kill then destroys the child.
			isCompleted = true;
			return processChild.getExitValue();
		} finally {
			// Closed even on failure; the next runScript opens new writers, and PrintWriter(File)
			// truncates, so each log holds only the latest script's output.
			outLog.close();
			errLog.close();
		}
	}

	/**
	 * Only exit codes mapped to SUCCESSFUL_STATUS (0, 21, 22, 27) pass; e.g. exit 23 throws "Error
	 * 23: " plus its label, and an unmapped exit 5 throws "Error 5: null".
	 */
	private void runCheckedScript(File scriptFile) throws Exception {
		int exitcode = runScript(scriptFile);
		if (ENUM_EXIT_CODES_STATUS.get(exitcode) != SUCCESSFUL_STATUS) {
			throw new RemoteException("Error " + exitcode + ": "
					+ ENUM_EXIT_CODES.get(exitcode));
		}
	}

	private void setEnvVariables(ArrayList<String> envVars) {
		this.envVars = envVars;
	}

	/**
	 * Kills by image name, so it ends these four processes whichever session started them;
	 * failures are printed and swallowed so callers continue their cleanup.
	 */
	private void forceKill() {
		try {// kill all the other processes to avoid remaining resources
			System.err.println("forcing kill");
			WindowsUtils.killByName("mhb3d.exe");
			WindowsUtils.killByName("warp3d.exe");
			WindowsUtils.killByName("cool.exe");
			WindowsUtils.killByName("synergy.exe");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops only the current cscript child and closes the logs; it neither deletes lock.lck nor
	 * touches Synergy itself.
	 */
	public void disposeRunningProcess() {
		System.err.println("disposeRunningProcess");
		if (processChild != null) {
			processChild.destroy();
		}
		if (outLog != null)
			outLog.close();
		if (errLog != null)
			errLog.close();
	}

	/**
	 * When a script owns Synergy it deletes lock.lck so the script's own checks make it exit with
	 * 28, then waits about 20 seconds for runScript to finish before falling back to forceKill;
	 * otherwise it kills by name unless the user already had Synergy open.
	 */
	public void kill() {

		System.err.println("server.kill");
		try {
			// scriptKillNeeded is set by runJobScript and isMPIstartedByNode by startApplication;
			// either means a running script watches lock.lck and can shut down on its own.
			if (scriptKillNeeded || isMPIstartedByNode) {// job running...
				// if job running i call job killer script in order to terminate
				// grazefully (avoind error log in project)
				// Deleting lock file...
				File lockFile = new File(processDir, "lock.lck");
				if (lockFile.exists()) {
					System.err.println("Deleting lock file: "
							+ lockFile.delete());
				}

				System.err.println("job kill needed...");
				// waiting maximum 20 seconds
				int countdown = 20;
				// If this instance never ran a script, isCompleted stays false and the loop always
				// ends in forceKill after the countdown.
				while (!isCompleted) {
					countdown--;
					if (countdown < 0) {
						System.err.println("Forcing kill");
						forceKill();
						return;
					} else {
						try {
							System.err
									.println("Waiting to running process shutdown..."
											+ countdown);
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// if here, process terminated correctly
				return;
			} else if (!isMPIopenByUser) { // job not running, i use old system
				// Reached when no script owns Synergy; a Synergy already running at initMoldflow
				// is the user's and is left alone.
				forceKill();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after both early returns too; the child is destroyed only if its run did not
			// finish, and the start script is destroyed only when this instance launched it.
			scriptKillNeeded = false;

			if (processChild != null) {
				if (!isCompleted)
					processChild.destroy();// try to destroy the process
			}
			if (isMPIstartedByNode) {
				if (startMPIprocess != null)
					startMPIprocess.destroy();// try to destroy the process
			}
			if (outLog != null)
				outLog.close();
			if (errLog != null)
				errLog.close();
		}

	}

	/**
	 * Requires a script to have been run and dispose not yet called, since dispose sets
	 * processChild to null.
	 */
	public int getExitValue() {
		return processChild.getExitValue();
	}

	public synchronized void dispose() {
		try {
			// Destroys and cleans up the last script child first, so no cscript process of this
			// instance outlives the object.
			if (processChild != null) {
				processChild.destroy();// try to destroy the process
				processChild.cleanUp();
				processChild = null;
			}
			// When a script owns the application, removing the lock lets it shut down; otherwise
			// every Moldflow process is killed by name, unless the user had the application open.
			if (scriptKillNeeded || isMPIstartedByNode) {
				// deleting the lock file
				File lockFile = new File(processDir, "lock.lck");
				if (lockFile.exists()) {
					System.err.println("Deleting lock file: "
							+ lockFile.delete());
				}

			} else if (!isMPIopenByUser) { // kill if not terminated from script
				forceKill();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Writers and the COM object are nulled after closing so a second dispose call skips
			// them.
			if (outLog != null) {
				outLog.close();
				outLog = null;
			}
			if (errLog != null) {
				errLog.close();
				errLog = null;
			}
			if (amiComObject != null) {
				amiComObject.dispose();
				amiComObject = null;
			}
		}
	}

	/**
	 * Maps a raw exit code to 0, 1 or 2 through ENUM_EXIT_CODES_STATUS; a code with no entry
	 * unboxes null and throws NullPointerException.
	 */
	private static int getExitCodeValue(int exitValue) {
		return ENUM_EXIT_CODES_STATUS.get(new Integer(exitValue)).intValue();

	}

	/*
	 * nodesMap contains 3 node with its coordinate
	 */
	private double[] calculateNormal(HashMap<String, double[]> nodesMap) {
		// taking only one face of the tetra
		Iterator<String> iter = nodesMap.keySet().iterator();
		String name0 = iter.next();
		String name1 = iter.next();
		String name2 = iter.next();
		double[] node0Coord = nodesMap.get(name0);
		double[] node1Coord = nodesMap.get(name1);
		double[] node2Coord = nodesMap.get(name2);

		double[] normalVector = new double[3];
		// vec0 = p0 - p2 and vec1 = p1 - p0; their cross product is perpendicular to the triangle.
		// E.g. p0=(0,0,0), p1=(1,0,0), p2=(0,1,0) gives vec0=(0,-1,0), vec1=(1,0,0) and normal
		// (0,0,1).
		double[] vec0 = { node0Coord[0] - node2Coord[0],
				node0Coord[1] - node2Coord[1], node0Coord[2] - node2Coord[2] };
		double[] vec1 = { node1Coord[0] - node0Coord[0],
				node1Coord[1] - node0Coord[1], node1Coord[2] - node0Coord[2] };
		double[] vec2 = { node2Coord[0] - node1Coord[0],
				node2Coord[1] - node1Coord[1], node2Coord[2] - node1Coord[2], };
		normalVector[0] = vec0[1] * vec1[2] - vec1[1] * vec0[2];
		normalVector[1] = vec0[2] * vec1[0] - vec1[2] * vec0[0];
		normalVector[2] = vec0[0] * vec1[1] - vec1[0] * vec0[1];
		// vec2 scalar to the normal vector is needed correctly set normal

		double dotProd = normalVector[0] * vec2[0] + normalVector[1] * vec2[1]
				+ normalVector[2] * vec2[2];

		// normalizing the normal vector
		double NormalMag = Math.pow((normalVector[0] * normalVector[0]
				+ normalVector[1] * normalVector[1] + normalVector[2]
				* normalVector[2]), 0.5);

		// Three collinear or coincident nodes give a zero magnitude, and the division then yields
		// NaN components.
		normalVector[0] /= NormalMag;
		normalVector[1] /= NormalMag;
		normalVector[2] /= NormalMag;

		// i need to define the right normal vector
		if (dotProd > 0.0) {
			// flip the normal when it points the same way as vec2
			normalVector[0] = -normalVector[0];
			normalVector[1] = -normalVector[1];
			normalVector[2] = -normalVector[2];
		}

		return normalVector;

	}

	/**
	 * Resolved through the URI handler; addScriptUserMacro later re-bases a non-absolute result on
	 * the process directory.
	 */
	private void setMacroBefore(URI macroBefore) {
		this.macroBefore = getUriHandler().resolve(macroBefore);
	}

	private void setMacroAfter(URI macroAfter) {
		this.macroAfter = getUriHandler().resolve(macroAfter);
	}

	/**
	 * The file's existence, not its content, is what the scripts test; it is overwritten if
	 * present. startApplication and createJobScriptFile share this path, so one deletion stops
	 * both scripts.
	 */
	private File createLockFile() throws Exception {
		File lockFile = new File(processDir, "lock.lck");
		// Creating lock file...
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(lockFile));
			writer.println("");
		} catch (Exception e) {
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		return lockFile;
	}

	/**
	 * Sets scriptKillNeeded before building the script, so a kill arriving during building or
	 * running takes the lock-file path instead of killing by name.
	 */
	private void runJobScript() throws Exception {
		// enabling kill operation
		scriptKillNeeded = true;

		File jobScriptFile = scriptBuilder.createJobScriptFile(
				getJobBean().getInputPorts(),
				getJobBean().getOutputPorts());
		int exitValue = runScript(jobScriptFile);
		// exitValue is compared with the unboxed value 0; any other code, including 28 after a
		// kill, becomes an exception.
		if (exitValue != OK_EXIT_CODE) {
			String errorLabel;
			try {
				errorLabel = ENUM_EXIT_CODES.get(exitValue);
			} catch (MissingResourceException mre) {
				// if not found
				errorLabel = GENERIC_ERROR_CODE_LABEL + " -> " + exitValue;
			}
			if (errorLabel == null) {
				// exit code without a known label
				errorLabel = GENERIC_ERROR_CODE_LABEL + " -> " + exitValue;
			}
			// The thrown message joins the generic process-exit label with the code's own label or
			// the generic fallback.
			throw new Exception(PROCESS_EXIT_ERROR_LABEL + " " + errorLabel);
		}
	}

	/**
	 * Reads every file the job script exported into output/<encoded name>: a single file is
	 * returned as parsed, while several are stacked into one matrix whose first column is the
	 * 1-based frame number and whose short rows are padded with NaN.
	 */
	private double[][] extractOutputValue(String paramName) throws Exception {
		try {
			String encodedName = encodeFileName(paramName);

			File outputDir = new File(processDir, "output");
			File resultDir = new File(outputDir, encodedName);
			File[] resultsFiles = resultDir.listFiles();

			// listFiles returns null when the directory is missing and an empty array when nothing
			// was exported; both cases fail here.
			if (resultsFiles == null || resultsFiles.length == 0) {
				throw new Exception(CANNOT_GET_OUTPUT_LABEL);
			}

			if (resultsFiles.length == 1) {
				return parseFile(resultsFiles[0], false);
			}

			// Example: two files of 2x3 and 1x2 give 3 rows and max(3+1, 2+1) = 4 columns. Frame
			// order follows listFiles, which the platform does not guarantee to sort.
			int matrixRowNum = 0;
			int matrixColNum = 0;
			ArrayList<double[][]> allResults = new ArrayList<double[][]>();

			for (int i = 0; i < resultsFiles.length; i++) {
				double[][] results = parseFile(resultsFiles[i], false);
				allResults.add(results);
				matrixRowNum += results.length;
				// Each file's width comes from its first row, so every parsed file needs at least
				// one row.
				if (results[0].length + 1 > matrixColNum) {
					matrixColNum = results[0].length + 1;
				}
			}

			double[][] resultsMatrix = new double[matrixRowNum][matrixColNum];

			// NaN marks cells a frame did not fill; in the example, row 2 (frame 2) holds values
			// only in columns 1 and 2.
			for (int i = 0; i < resultsMatrix.length; i++) {

				Arrays.fill(resultsMatrix[i], 0, resultsMatrix[i].length,
						Double.NaN);
			}

			int j = 0;
			int frameNum = 1;

			for (double results[][] : allResults) {

				for (int i = 0; i < results.length; i++) {
					// Values shift one column right so column 0 can hold the frame number; j
					// tracks the first row of the current frame.
					System.arraycopy(results[i], 0, resultsMatrix[j + i], 1,
							results[i].length);
					resultsMatrix[j + i][0] = frameNum;
				}

				j += results.length;
				frameNum++;
			}

			return resultsMatrix;

		} catch (Exception e) {
			// Every failure, including the empty-directory case, is rethrown with the port name
			// and the original as cause.
			throw new Exception(CANNOT_GET_OUTPUT_LABEL + " " + paramName, e);
		}
	}

	/**
	 * With isFrame true the parser's frame value is prepended as column 0 of each row;
	 * extractOutputValue always passes false and adds its own frame numbers.
	 */
	private double[][] parseFile(File resultFile, boolean isFrame)
			throws Exception {
		MPIResultParser parser = new MPIResultParser(resultFile);

		try {
			parser.open();
			parser.parse(isFrame);
		} finally {
			// The parser is closed before its matrix is read, so getMatrixValues must work after
			// close.
			parser.close();
		}

		double[][] matrixValues = parser.getMatrixValues();

		if (isFrame) {
			double[][] resultValues = new double[matrixValues.length][matrixValues[0].length + 1];
			for (int i = 0; i < matrixValues.length; i++) {
				System.arraycopy(matrixValues[i], 0, resultValues[i], 1,
						matrixValues[i].length);
				resultValues[i][0] = parser.getFrameValue();
			}
			return resultValues;
		}

		return matrixValues;
	}

	/**
	 * Launches Synergy only when no synergy.exe is running: start.vbs creates the Synergy object,
	 * writes ready.lck, then stays alive while lock.lck exists, holding the application open for
	 * later scripts.
	 */
	public void startApplication() throws Exception {
		if (!WindowsUtils.isAliveByName("synergy.exe")) {
			// Set before the launch so a kill during the wait already treats Synergy as owned by
			// this instance.
			isMPIstartedByNode = true;
			File lockFile = createLockFile();
			File readyFile = new File(processDir, "ready.lck");
			File scriptFile = scriptBuilder.createStartApplicationScript(
					lockFile, readyFile);
			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(processDir);
			pb.command().add("cscript.exe");
			pb.command().add("//Nologo");
			pb.command().add(scriptFile.getCanonicalPath());
			// Passing null writers leaves the start script's output unlogged here.
			startMPIprocess = new NativeProcess(pb, null, null);
			// wait until the start script writes the ready file
			while (!startMPIprocess.isDone()
					&& !readyFile.exists()) {
				// The wait ends on the first of: start script finished or ready file written.
				Thread.sleep(500);
				System.err.println("waiting to moldlfow ready "
						+ new Date(System.currentTimeMillis()).toString());
			}
		} else {
			System.err.println("already started..");
		}
	}

	/**
	 * Reads the text files the generated scripts leave in the process directory; each method opens
	 * and closes its own reader and splits lines on single spaces.
	 */
	class ScriptResultParser {

		public ScriptResultParser() {
		}

		/* Parsing the NBC<id> of the injection node in areas */
		private String parsingSelectionPointFromFile(File selectionFile)
				throws IOException {
			BufferedReader inputFileStream = null;
			try {
				// open the input stream
				inputFileStream = new BufferedReader(
						new FileReader(selectionFile));
				// read the input stream line by line
				while (inputFileStream.ready()) {
					String lastLineRead = inputFileStream.readLine().trim();
					for (String entityName : lastLineRead.split(" ")) {
						if (!entityName.isEmpty()
								&& entityName.matches("NBC\\d+")) {
							return entityName;
						}
					}
				}

				return "";
			} finally {
				if (inputFileStream != null) {
					inputFileStream.close();
				}
			}
		}

		/* Parsing selection area file, only nodes, triangles and tetras are selected */
		private ArrayList<String> parsingSelectionAreaFromFile(
				File selectionFile) throws Exception {
			BufferedReader inputFileStream = null;
			try {
				// open the input stream
				inputFileStream = new BufferedReader(
						new FileReader(selectionFile));
				// read the input stream line by line
				String lastLineRead = "";
				ArrayList<String> selectionArea = new ArrayList<String>(); 
				while (inputFileStream.ready()) {
					lastLineRead = inputFileStream.readLine().trim();
					for (String entityName : lastLineRead.split(" ")) {

						if (!entityName.trim().isEmpty()
								&& (entityName.matches("N\\d+")
										|| entityName.matches("T\\d+") || entityName
										.matches("TE\\d+"))) {
							selectionArea.add(entityName);
						}
					}
				}
				
				return selectionArea;
			} catch (Exception e) {
				throw e;

			} finally {
				if (inputFileStream != null) {
					inputFileStream.close();
				}
			}
			
		}

		/* Parsing selection area file, only nodes are selected */
		private ArrayList<String> parsingNodeListFromFile(File selectionFile)
				throws Exception {
			BufferedReader inputFileStream = null;
			try {
				// open the input stream
				inputFileStream = new BufferedReader(
						new FileReader(selectionFile));
				// read the input stream line by line
				String lastLineRead = "";
				ArrayList<String> nodeList = new ArrayList<String>(); 
				while (inputFileStream.ready()) {
					lastLineRead = inputFileStream.readLine().trim();
					for (String entityName : lastLineRead.split(" ")) {

						if (!entityName.trim().isEmpty()
								&& (entityName.matches("N\\d+"))) {
							nodeList.add(entityName);
						}
					}
				}
				
				return nodeList;
			} 
			finally {
				if (inputFileStream != null) {
					inputFileStream.close();
				}
			}
		}

		/*
		 * Parsing results in format:
		 * T38334#N347550>0.0635>-3.108>-6.582<N347545>2.554>7.834>-2.928<...
		 */
		/*
		 * the parsing is coordinated with the vbscript file, so if there is a
		 * change in the moldflow script, this method is bound to change also
		 */
		private HashMap<String, double[]> parsingNormalsFromFile(
				ArrayList<String> nodeList, File selectionFile)
				throws IOException {
			HashMap<String, double[]> nodeNormals = new HashMap<String, double[]>();
			BufferedReader inputFileStream = null;
			try {
				// open the input stream
				inputFileStream = new BufferedReader(
						new FileReader(selectionFile));
				String lastLineRead = "";
				while (inputFileStream.ready()) {
					// get the line of the input file that contains tetra
					lastLineRead = inputFileStream.readLine().trim();
					// split the parts through sharp, in order to delete the
					// first block
					String[] firstSplit = lastLineRead.split("#");
					// split all body of line
					String[] tetraBlocks = firstSplit[1].split("<");
					HashMap<String, double[]> nodesMap = new HashMap<String, double[]>();
					boolean goodTetraToCalculateNormal = true;
					for (int i = 0; i < tetraBlocks.length; i++) {
						// split the string that describes one node of the tetra
						String[] nodeBlocks = tetraBlocks[i].split(">");
						String nodeName = nodeBlocks[0].trim();
						// One node outside nodeList is enough to skip the whole line, so only
						// fully selected faces produce normals.
						goodTetraToCalculateNormal &= nodeList
								.contains(nodeName);
						// looking only for node of the nodelist (named before
						// the tetra)
						if (nodeList.contains(nodeName)) {
							double[] coordinates = new double[3];
							for (int j = 1; j < nodeBlocks.length; j++) {
								coordinates[j - 1] = Double
										.parseDouble(nodeBlocks[j]);
							}
							nodesMap.put(nodeName, coordinates);
						}
					}
					// creating normals for this tetrahedron if 3 nodes are in
					// the list (so at least on face is selected)
					// all the nodes in the nodesMap now contains the same
					// normals
					if (goodTetraToCalculateNormal) {
						double[] normal = calculateNormal(nodesMap);
						for (String nodename : nodesMap.keySet()) {
							nodeNormals.put(nodename, normal);
						}
					}
				}
				return nodeNormals;
			} 
			finally {
				if (inputFileStream != null) {
					inputFileStream.close();
				}
			}
		}

		/*
		 * Parsing coordinates file, the file is written by the
		 * coordinate.vbs script
		 */
		private HashMap<String, double[]> parsingCoordinatesFromFile(
				File coordinatesFile) throws Exception {
			BufferedReader inputFileStream = null;
			try {
				// open the input stream
				inputFileStream = new BufferedReader(new FileReader(
						coordinatesFile));
				// read the input stream line by line
				HashMap<String, double[]> coordinates = new HashMap<String, double[]>();
				while (inputFileStream.ready()) {
					String lastLineRead = inputFileStream.readLine().trim();
					String[] splittedLine = lastLineRead.split(" ");
					String nodeName = splittedLine[0];
					double[] coordinate = new double[3];
					coordinate[0] = Double.parseDouble(splittedLine[1]);
					coordinate[1] = Double.parseDouble(splittedLine[2]);
					coordinate[2] = Double.parseDouble(splittedLine[3]);
					coordinates.put(nodeName, coordinate);
				}

				return coordinates;
			} catch (Exception e) {
				throw e;

			}
			finally {
				if (inputFileStream != null) {
					inputFileStream.close();
				}
			}
		}

		/**
		 * Collects NBC<digits> tokens once each, in first-seen order, so repeats across lines are
		 * dropped.
		 */
		private ArrayList<String> parsingAllInjectionPoints(File resultFile)
				throws IOException {
			BufferedReader inputFileStream = null;
			ArrayList<String> result = new ArrayList<String>();
			try {
				// open the input stream
				inputFileStream = new BufferedReader(new FileReader(resultFile));
				// read one line for time
				while (inputFileStream.ready()) {
					String lastLineRead = inputFileStream.readLine().trim();
					for (String entityName : lastLineRead.split(" ")) {
						if (!entityName.isEmpty()
								&& entityName.matches("NBC\\d+")
								&& !result.contains(entityName)) {
							result.add(entityName);
						}
					}
				}
				return result;
			}
			finally {
				if (inputFileStream != null) {
					inputFileStream.close();
				}
			}
		}
	}

	/**
	 * Writes each VBScript to a fixed file name in the process directory, overwriting the previous
	 * copy, and returns the file for runScript; exit codes are spliced in from the constants so
	 * script and Java agree.
	 */
	@SuppressWarnings("unchecked")
	private class ScriptBuilder {

		public ScriptBuilder() {
		}

		/**
		 * Emits a VBScript SystemExit routine: it logs the error object to stderr if one is given,
		 * then under Resume Next closes the study, saves and closes the project, terminates every
		 * synergy.exe through WMI, and quits with the given code. Any script path calling it ends
		 * the application.
		 */
		private void addScriptSystemExitFunction(PrintWriter writer) {
			writer.println("Function SystemExit(ExitCode, ErrorObject)");
			writer
					.println("    If Not ErrorObject Is Nothing Then");
			writer
					.println("\t\tWScript.StdErr.WriteLine(\"Error: \" & ErrorObject.Number & \" - \" & ErrorObject.Source & \" \" & ErrorObject.Description)");
			writer.println("\tEnd If");
			writer.println("\tOn Error Resume Next");
			writer.println("\tEXIT_VALUE=ExitCode");
			writer.println("\tStudy.Close2(true)");
			writer.println("\tProject.SaveAll");
			writer.println("\tProject.Close()");
			writer
					.println("    Dim objWMIService, objProcess, colProcess, strComputer, strProcessKill");
			writer
					.println("    strComputer = \".\"");
			writer
					.println("    strProcessKill = \"'synergy.exe'\"");
			writer
					.println("\tWScript.echo \"Terminating process \" & strProcessKill & \" on \" & strComputer");
			writer
					.println("    Set objWMIService = GetObject(\"winmgmts:{impersonationLevel=impersonate}!\\\\\" & strComputer & \"\\root\\cimv2\")");
			writer
					.println("\tSet colProcess = objWMIService.ExecQuery (\"Select * from Win32_Process Where Name = \" & strProcessKill )");
			writer.println("\tFor Each objProcess in colProcess");
			writer.println("\tobjProcess.Terminate()");
			writer.println("\tNext");
			writer
					.println("\tWScript.echo \"Just killed process \" & strProcessKill & \" on \" & strComputer");
			writer.println("\tWScript.Quit(ExitCode)");
			writer.println("End Function");

		}

		/**
		 * Moves the boundary condition named by the injection point onto the chosen mesh node,
		 * along the surface normal stored for that node; getNormalToSurface is called once per
		 * component.
		 */
		private void addNewInjectionPointScript(PrintWriter writer,
				MPIInjectionPoint injPoint, String newInjectionPoint) {
			writer.println("'------- INJECTION POINT --------");
			writer.println("Set BoundaryConditions = Synergy.BoundaryConditions()");
			writer.println("Set Vector = Synergy.CreateVector()");
			writer.println("Set EntList = BoundaryConditions.CreateEntityList()");
			writer.println("Set EntList_1 = BoundaryConditions.CreateEntityList()");
			writer.println("EntList_1.SelectFromString \""
					+ injPoint.getName() + "\"");
			writer.println("EntList.SelectFromString \"" + newInjectionPoint
					+ "\"");
			writer.println("Vector.SetXYZ "
					+ injPoint.getNormalToSurface(newInjectionPoint)[0] + ", "
					+ injPoint.getNormalToSurface(newInjectionPoint)[1] + ", "
					+ injPoint.getNormalToSurface(newInjectionPoint)[2]);
			writer
					.println("BoundaryConditions.MoveNDBC EntList_1, EntList, Vector");
			writer.println("'------------");

		}

		/**
		 * Works on whatever study is open in the running Synergy, without opening a project: it
		 * writes the whole selection to the selection file, then one "name#node>x>y>z<..." line
		 * per entity whose label starts with T (TE labels included) using its first three nodes,
		 * then quits with 22.
		 */
		private File createGetSelectionAreaScript(File selectionFile,
				File normalFile) throws IOException {
			File scriptFile = new File(processDir,
					GET_SELECTION_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			try {
				writer.println("On Error Resume Next");
				writer.println("SetLocale(1033)");
				writer.println("");
				writer
						.println("'--------------open application -----------------");
				writer
						.println("Set Synergy = CreateObject(\"synergy.Synergy\")");
				writer.println("Synergy.SetUnits \"Metric\"");
				writer
						.println("If Err.Number <> 0 Then WScript.quit "
								+ AUTOMATION_ERROR_CODE);
				writer.println("");
				writer.println("Set Project = Synergy.Project()");
				writer.println("Set StudyDoc = Synergy.StudyDoc()");
				writer.println("Set entityList = StudyDoc.Selection");
				writer
						.println("Set FileSystem = CreateObject(\"Scripting.FileSystemObject\")");
				writer.println("Set TextFile = FileSystem.CreateTextFile(\""
						+ selectionFile.getCanonicalPath() + "\", True)");
				writer.println("TextFile.WriteLine \tentityList.ConvertToString()");
				writer.println("TextFile.Close()");

				writer.println("Set TextFile = FileSystem.CreateTextFile(\""
						+ normalFile.getCanonicalPath() + "\", True)");
				writer.println("FOR i = 0 TO entityList.size -1");
				writer.println("\tSET entity = entityList.Entity(i)");
				writer
						.println("\tIF (StrComp (Left(entity.convertToString() ,1)  , \"T\") = 0) THEN");
				writer
						.println("\t\trow = entity.convertToString() & \"#\"");
				writer
						.println("\t\tSET Nodes = StudyDoc.GetElemNodes(entity )");
				writer.println("\t\tFOR j = 0 TO 2");
				writer
						.println("\t\t\tSET Vec = StudyDoc.GetNodeCoord( Nodes.Entity( j) )");
				writer
						.println("\t\t\trow = row & Nodes.Entity( j).convertToString() &   \">\" & CStr(Vec.x) & \">\" &  CStr(Vec.y) & \">\" &  CStr(Vec.z) & \"<\"");
				writer.println("\t\tNEXT");
				writer.println("\t\tTextFile.WriteLine row");
				writer.println("\tEND IF");
				writer.println("NEXT");

				writer.println("TextFile.Close()");
				writer
						.println("WScript.Quit " + OK_GET_SELECTION_ERROR_CODE);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}

			return scriptFile;
		}

		/**
		 * Opens project and study, makes sure the node layer exists, and selects the injection
		 * entity together with its stored area; the area string starts with a space, so the
		 * selection reads "NAME  a b".
		 */
		private File createSetSelectionAreaScript(
				MPIInjectionPoint injectionEntity) throws Exception {
			File scriptFile = new File(processDir,
					SET_SELECTION_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			String selectedArea = "";
			for (String s : injectionEntity.getSelectedArea()) {
				selectedArea = selectedArea + " " + s;
			}
			try {
				addScriptOpenProject(writer, projectFile, study);
				addScriptCreateLayer(writer);
				writer.println("Set entity = StudyDoc.createEntityList()");
				writer.println("entity.SelectFromString(\""
						+ injectionEntity.getName() + " " + selectedArea + "\" )");
				writer.println("StudyDoc.selection = entity");
				// Under On Error Resume Next a failed selection sets Err, which is turned into
				// exit 20 here instead of reaching the success quit.
				writer.println("If Err.Number <> 0 Then WScript.Quit  "
						+ SELECTION_ERROR_CODE);
				writer.println("WScript.Quit "
						+ OK_SET_SELECTION_ERROR_CODE);
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return scriptFile;
		}

		/**
		 * Same steps as the area setter but selects a single named entity; the studyNameFile
		 * argument is not used by the body.
		 */
		private File createSetSelectionPointScript(File studyNameFile,
				String selectedName) throws Exception {

			File scriptFile = new File(processDir,
					SET_INJECTION_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			try {
				addScriptOpenProject(writer, projectFile, study);
				addScriptCreateLayer(writer);
				writer.println("Set entity = StudyDoc.createEntityList()");
				writer.println("entity.SelectFromString(\""
						+ selectedName + "\" )");
				writer.println("StudyDoc.selection = entity");
				writer.println("If Err.Number <> 0 Then WScript.Quit  "
						+ SELECTION_ERROR_CODE);
				writer.println("WScript.Quit "
						+ OK_SET_SELECTION_ERROR_CODE);
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return scriptFile;
		}

		/**
		 * Emits the script that startApplication runs and keeps alive: with error resumption
		 * commented out, a failure stops the script, and once the ready file is written it loops
		 * until lock.lck is removed, then closes the project unsaved and ends through SystemExit
		 * 28.
		 */
		private File createStartApplicationScript(File lockFile, File readyFile)
				throws Exception {
			File scriptFile = new File(processDir, START_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			try {

				addScriptSystemExitFunction(writer);
				writer.println("");
				writer.println("'On Error Resume Next");
				writer.println("WScript.echo \"start\"");
				writer
						.println("Set Synergy = CreateObject(\"synergy.Synergy\")");
				writer.println("WScript.echo \"after synergy\"");
				writer
						.println("Set fso = CreateObject(\"Scripting.FileSystemObject\")");
				writer
						.println("Set FileSystem = CreateObject(\"Scripting.FileSystemObject\")");
				// ready.lck is written only after the Synergy object is created, which is what
				// startApplication waits for.
				writer.println("set TextFile = FileSystem.CreateTextFile(\""
						+ readyFile.getAbsolutePath() + "\")");
				writer.println("TextFile.Close()");
				writer.println("If Err.Number <> 0 Then WScript.Quit "
						+ AUTOMATION_ERROR_CODE);
				writer
						.println("Set objWMIService = GetObject(\"winmgmts:\\\\localhost\\root\\cimv2\")");
				writer
						.println("Set processes = objWMIService.ExecQuery(\"Select * from Win32_Process where Name = '"
								+ MPINodeManager.getNodePreferences()
										.getSynergyFile().getName() + "'\")");
				writer
						.println("do while fso.FileExists (\""
								+ lockFile.getAbsolutePath() + "\")");
				// Leaves the loop when the count of processes with the configured Synergy file
				// name is anything but one, quitting with code 0 and skipping the close and kill
				// below.
				writer.println("    if not processes.Count = 1 then Wscript.quit");
				writer.println("    WScript.sleep 1000");
				writer
						.println("    Set processes = objWMIService.ExecQuery(\"Select * from Win32_Process where Name = '"
								+ MPINodeManager.getNodePreferences()
										.getSynergyFile().getName() + "'\")");
				writer.println("loop");

				writer
						.println("Set Project = Synergy.Project()");
				writer.println("if( not Project is nothing) then ");
				writer
						.println("    Project.Close2(false)");
				writer.println("end if");
				writer.println("SystemExit 28, Nothing");
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return scriptFile;
		}

		/**
		 * Opens project and study and writes the entity list chosen by a property-type predicate;
		 * there is no final quit, so a normal end exits 0, which runCheckedScript accepts.
		 */
		private File createGetAllAvailableInjectionPoint(File entityFile)
				throws IOException {
			File scriptFile = new File(processDir,
					ALL_INJECTION_POINT_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			try {
				addScriptOpenProject(writer, projectFile, study);
				writer
						.println("'--------------- get all entities we need....");
				writer.println("Set TextFile = FileSystem.CreateTextFile(\""
						+ entityFile.getCanonicalPath() + "\", True)");
				writer.println("Set StudyDoc = Synergy.StudyDoc()");
				writer
						.println("Set PredicateManager = Synergy.PredicateManager()");
				writer
						.println("Set Predicate = PredicateManager.CreatePropTypePredicate(40000)");
				writer.println("Set injectionList = StudyDoc.CreateEntityList()");
				writer.println("injectionList.SelectFromPredicate Predicate");
				writer
						.println("TextFile.WriteLine injectionList.ConvertToString()");
				writer.println("TextFile.Close()");
				writer.println("");

			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return scriptFile;
		}

		/**
		 * Node names are joined with a leading space; On Error GoTo 0 makes any VBScript error
		 * stop the script at once rather than continue to the Err check. Success quits with 27.
		 */
		private File createGetNodesCoordinateScript(File coordinatesFile,
				ArrayList<String> nodeListArray) throws IOException {
			File scriptFile = new File(processDir,
					COORDINATE_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			String nodeList = "";
			for (String s : nodeListArray) {
				nodeList = nodeList + " " + s;
			}
			try {
				writer.println("on error goto 0");
				writer.println("SetLocale(1033)");
				writer.println("");
				writer
						.println("'--------------open application -----------------");
				writer
						.println("Set Synergy = CreateObject(\"synergy.Synergy\")");
				writer.println("Synergy.SetUnits \"Metric\"");
				writer
						.println("If Err.Number <> 0 Then WScript.quit "
								+ AUTOMATION_ERROR_CODE);
				writer.println("");
				writer.println("Set Project = Synergy.Project()");
				writer.println("Set StudyDoc = Synergy.StudyDoc()");
				writer
						.println("Set FileSystem = CreateObject(\"Scripting.FileSystemObject\")");
				writer.println("Set TextFile = FileSystem.CreateTextFile(\""
						+ coordinatesFile.getCanonicalPath() + "\", True)");
				// setting selection
				writer.println("Set nodeList = StudyDoc.createEntityList()");
				writer.println("nodeList.SelectFromString(\""
						+ nodeList + "\" )");
				// write the coordinates of every node to the text file
				writer.println("For i = 0 to nodeList.size -1");
				writer
						.println("\tSet coord =  StudyDoc.GetNodeCoord(nodeList.entity(i))");
				writer
						.println("\tTextFile.WriteLine nodeList.entity(i).convertToString & CStr(coord.x) & \" \" & CStr(coord.y)& \" \" & CStr(coord.z)");
				writer.println("Next");
				writer.println("If Err.Number <> 0 Then WScript.Quit  "
						+ ERROR_ACQUIRING_COORDINATE);
				writer.println("TextFile.Close()");
				writer
						.println("WScript.Quit " + OK_ACQUIRING_COORDINATE);
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
			return scriptFile;
		}

		/**
		 * Creates lock.lck before writing the script, so the existence checks pass from the start;
		 * the script then opens the project, picks an unused study name, duplicates the study,
		 * renames and opens the copy, sets inputs, runs the analyses, exports outputs and closes,
		 * rechecking the lock at each stage.
		 */
		private File createJobScriptFile(
				HashMap<DataPort, Object> inputPorts,
				HashMap<DataPort, Object> outputPorts) throws Exception {
			File scriptFile = new File(processDir, SETINPUT_SCRIPT);
			File lockFile = createLockFile();
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			try {
				addScriptEnvVariables(writer);

				writer.println("EXIT_VALUE = " + OK_EXIT_CODE);
				writer.println("SetLocale(1033)");
				writer.println("On Error Resume Next");
				writer.println("");
				writer
						.println("Function IsStudyName(name)");
				writer
						.println("\tIsStudyName = False");
				writer.println("\tStr = Project.GetFirstStudyName()");
				writer.println("\tDo While Str  <> \"\"");
				writer.println("\t\tIf Str = name Then");
				writer.println("\t\t\tIsStudyName = True");
				writer.println("\t\t\tExit Do");
				writer.println("\t\tEnd If");
				writer.println("\t\tStr = Project.GetNextStudyName(Str)");
				writer.println("\tLoop");
				writer.println("End Function");
				writer.println("");

				addScriptSystemExitFunction(writer);
				writer.println("");
				writer
						.println("Set Synergy = CreateObject(\"synergy.Synergy\")");
				writer.println("If Err.Number <> 0 Then SystemExit "
						+ AUTOMATION_ERROR_CODE + ", Err");
				writer.println("Synergy.SetUnits \"Metric\"");

				// creating fso to manage all files access (already needed for
				// kill)
				writer
						.println("Set fso = CreateObject(\"Scripting.FileSystemObject\")");

				// check if have to kill...
				writer.println("'---- check if have to kill...");
				// First stop point, before the project is opened, so a kill at startup exits 28
				// with nothing created.
				writer.println("if not fso.FileExists (\""
						+ lockFile.getCanonicalPath()
						+ "\") then SystemExit "
						+ KILLED_ERROR_CODE + ", Nothing");
				writer.println("Synergy.OpenProject \""
						+ projectFile.getCanonicalPath() + "\"");
				writer.println("Set Project = Synergy.Project()");
				writer.println("i = 0");
				writer.println("new_study_name = \"" + study
						+ "\" & \"_\" & i");
				writer.println("Do While IsStudyName(new_study_name)");
				writer.println("\tnew_study_name = \"" + study
						+ "\" & \"_\" & i");
				writer.println("\ti = i + 1");
				writer.println("Loop");
				writer.println("Synergy.OpenProject \""
						+ projectFile.getCanonicalPath() + "\"");
				writer.println("Set Project = Synergy.Project()");
				// Snapshot of the existing study names, taken so the copy made by
				// DuplicateStudyByName can be found as the one name not in this list.
				writer.println("Dim memories()");
				writer.println("studyLoop = Project.GetFirstStudyName()");
				writer.println("studyNumber = 0");
				writer.println("Do While studyLoop  <> \"\"");
				writer.println("\tReDim preserve memories(studyNumber+1)");
				writer.println("\tmemories(studyNumber) = studyLoop");
				writer.println("\tstudyLoop = Project.GetNextStudyName(studyLoop)");
				writer.println("\tstudyNumber = studyNumber + 1");
				writer.println("loop");
				writer.println("found = false");

				// check if have to kill...
				writer.println("'---- check if have to kill...");
				writer.println("if not fso.FileExists (\""
						+ lockFile.getCanonicalPath()
						+ "\") then SystemExit "
						+ KILLED_ERROR_CODE + ", Nothing");

				writer.println("Project.DuplicateStudyByName(\"" + study
						+ "\")");
				writer.println("newstudies = Project.GetFirstStudyName()");
				// Walks the studies until one is not in memories; that study is the new copy and
				// is renamed to new_study_name.
				writer.println("DO WHILE newstudies <> \"\"");
				writer.println("    FOR i = 0 TO studyNumber");
				writer.println("\t\tIF (memories(i) = newstudies) THEN");
				writer.println("\t\t\tfound = TRUE");
				writer.println("\t\t\tEXIT FOR");
				writer.println("\t\tEND IF");
				writer.println("\tNEXT");
				writer.println("\tIF (not found) THEN");
				writer.println("\t\tEXIT DO");
				writer.println("\tEND IF");
				writer.println("\tfound = FALSE");
				writer
						.println("\tnewstudies = Project.GetNextStudyName(newstudies)");
				writer.println("LOOP");
				writer
						.println("Project.RenameItemByName newstudies, \"Study\", new_study_name");
				writer.println("study_name = new_study_name");
				writer.println("Project.OpenItemByName study_name, \"Study\"");
				writer.println("SET StudyDoc = Synergy.StudyDoc()");
				writer.println("StudyDoc.DeleteResults(0)");

				writer.println("IF Err.Number <> 0 THEN SystemExit "
						+ OPEN_STUDY_ERROR_CODE + ", Err");

				// check if have to kill...
				writer.println("'---- check if have to kill...");
				// By now the copy exists, so this check deletes it before exiting with 28.
				writer.println("IF NOT fso.FileExists (\""
						+ lockFile.getCanonicalPath() + "\") THEN ");

				writer.println("\tWscript.echo \"deleting result: \" & Project.DeleteItemByName (study_name, \"Study\")");
				writer.println("\tSystemExit "
						+ KILLED_ERROR_CODE + ", Nothing");
				writer.println("END IF");

				// FINISHED WITH INITIALIZATION

				// TURN TRANSPARENT ALL LAYER
				writer
						.println("'------- ALL TRASPARENT --------");
				// Sets T, TE, S and R entities transparent on every layer, walking LayerManager
				// from GetFirst until GetNext returns Nothing.
				writer.println("SET LayerManager = Synergy.LayerManager()");
				writer.println("SET traspLayer = LayerManager.GetFirst()");
				writer.println("DO WHILE (NOT traspLayer IS NOTHING)");
				writer
						.println("\tLayerManager.SetTypeDisplayOption traspLayer, \"T\",  \"Transparent\"");
				writer
						.println("\tLayerManager.SetTypeDisplayOption traspLayer, \"TE\", \"Transparent\"");
				writer
						.println("\tLayerManager.SetTypeDisplayOption traspLayer, \"S\",  \"Transparent\"");
				writer
						.println("\tLayerManager.SetTypeDisplayOption traspLayer, \"R\",  \"Transparent\"");
				writer
						.println("\tSET traspLayer = LayerManager.GetNext(traspLayer) ");
				writer.println("LOOP");
				writer
						.println("'------- END ALL TRASPARENT --------");

				// SET ALL THE INPUT PARAMETERS
				addScriptInputParameters(writer, inputPorts);

				// EXEC USER MACRO BEFORE MOLDFLOW ANALYSIS
				if (macroBefore != null) {
					addScriptUserMacro(writer, macroBefore);
				}

				// check if have to kill...
				writer.println("'---- check if have to kill...");
				// Last stop point before AnalyzeNow2; after this the lock is checked inside the
				// status poll.
				writer.println("IF NOT fso.FileExists (\""
						+ lockFile.getCanonicalPath()
						+ "\") THEN SystemExit " + KILLED_ERROR_CODE
						+ ", Nothing");
				writer.println("StudyDoc.AnalyzeNow2 True, True, false");
				writer.println("Status = \"Running\"");
				// Polls each analysis once a second until it reports Completed; a Failed status
				// exits with i+1, e.g. a failure in the second analysis exits 2, which
				// runJobScript reports with the generic label.
				writer
						.println("FOR i = 0 TO StudyDoc.NumberOfAnalyses - 1");
				writer.println("\tStatus = StudyDoc.AnalysisStatus(i)");
				writer
						.println("\tDO WHILE (Status <> \"Completed\")");
				writer
						.println("\t\tStatus = StudyDoc.AnalysisStatus(i)");
				writer
						.println("\t\texist = fso.FileExists (\""
								+ lockFile.getCanonicalPath() + "\")");
				// On a missing lock it repeatedly aborts this user's jobs on the default server
				// until every listed job has an empty status, then deletes the copied study and
				// exits 28.
				writer.println("\t\tIF (not exist) THEN");
				writer
						.println("\t\t\tSet JobManager = Synergy.JobManager()");
				writer
						.println("\t\t\tWscript.echo \"jobs number: \" & JobManager.NumberOfJobs");
				writer
						.println("\t\t\tserverAddress = JobManager.DefaultServer");
				writer.println("\t\t\tabortComplete = FALSE");
				writer.println("\t\t\tDO WHILE NOT abortComplete");
				writer.println("\t\t\t\tabortComplete = TRUE");
				writer
						.println("\t\t\t\tabortjob = JobManager.AbortMyJobsOnServerByAddress(serverAddress)");
				writer
						.println("\t\t\t\tWscript.echo \"calling abort command:  \" & abortjob");
				writer
						.println("\t\t\t\tFOR j=1 TO JobManager.NumberOfJobs");
				writer
						.println("\t\t\t\t\tset job = JobManager.getJob(j)");
				writer
						.println("\t\t\t\t\tif NOT job IS nothing THEN");
				writer
						.println("\t\t\t\t\t\tWScript.echo \" abort job \" & job.JobID & \", result: \" & JobManager.AbortJob(job)");
				writer
						.println("\t\t\t\t\t\tabortComplete = abortComplete and StrComp (job.status, \"\") = 0");
				writer
						.println("\t\t\t\t\t\tWscript.echo \" - \" & job.AnalysisName & \", status: \" & job.status & \",  ID: \" & job.JobID");
				writer.println("\t\t\t\t\tEND IF");
				writer.println("\t\t\t\tWscript.sleep 500");
				writer.println("\t\t\t\tNEXT");
				writer.println("\t\t\tLOOP");
				writer
						.println("\t\t\tWscript.echo \"jobs number: \" & JobManager.NumberOfJobs");

				writer
						.println("\t\t\tWscript.echo \"deleting result: \" & Project.DeleteItemByName (study_name, \"Study\")");
				writer
						.println("\t\t \tSystemExit "
								+ KILLED_ERROR_CODE + ", Nothing");
				writer.println("\t\tEND IF");
				writer
						.println("\t\tWScript.echo \"Analysis Name: \" & StudyDoc.AnalysisName(i) & \" Status: \" & StudyDoc.AnalysisStatus(i)");
				writer.println("\t\tIF Status = \"Failed\" THEN");
				writer.println("\t\t\tSystemExit i+1, Nothing");
				writer.println("\t\tEND IF");
				writer.println("\t\tWScript.sleep 1000");
				writer.println("\tLOOP");
				writer.println("NEXT");

				writer.println("Set Project = Synergy.Project()");
				writer.println("Project.SaveAll");

				// EXEC USER MACRO AFTER MOLDFLOW ANALYSIS
				if (macroAfter != null) {
					addScriptUserMacro(writer, macroAfter);
				}
				// Runs after the after-macro and reports any error still set in Err at this point
				// as 13.
				writer.println("If Err.Number <> 0 Then SystemExit "
						+ USER_MACRO_ERROR_CODE + ", Err");
				addScriptOutputParameters(writer, outputPorts);
				// Clears results and removes the copied study only after outputs were exported, so
				// the exported files remain.
				if (deleteStudy) {
					writer.println("StudyDoc.DeleteResults(0)");
					writer.println("Project.DeleteItemByName study_name, \"Study\"");
				}
				// CLOSE
				writer.println("if( not Project is nothing) then ");

				writer.println("\tProject.SaveAll");
				writer.println("\tProject.Close()");
				writer.println("end if");

				writer.println("IF Err.Number <> 0 THEN");
				writer.println("\tSystemExit "
						+ OUTPUT_VARIABLES_ERROR_CODE + ", Err");
				writer.println("ELSE");
				writer.println("\t\tSystemExit EXIT_CODE, Nothing");
				writer.println("END IF");
				writer.println("");
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}

			return scriptFile;
		}

		/**
		 * Reuses a layer called "selectable nodes" if one exists; otherwise it creates it from the
		 * entities chosen by a label predicate, then activates it. Any error quits with 24.
		 */
		private void addScriptCreateLayer(PrintWriter writer) {
			writer
					.println("'--------------create layer manager -----------------");
			writer.println("Set LayerManager = Synergy.LayerManager()");
			writer
					.println("Set NewLayer = LayerManager.FindLayerByName(\"selectable nodes\")");
			writer.println("If NewLayer is nothing then");
			writer.println("\tSet layerEnt = StudyDoc.createEntityList()");
			writer
					.println("\tSet PredicateManager = Synergy.PredicateManager()");
			writer
					.println("\tSet Predicate1 = PredicateManager.CreateLabelPredicate(\"N1:\")");
			writer.println("\tlayerEnt.SelectFromPredicate Predicate1");
			writer
					.println("\tSet NewLayer = LayerManager.CreateLayerByName (\"selectable nodes\")");
			writer
					.println("\trest = LayerManager.AssignToLayer( layerEnt, NewLayer)");
			writer.println("End if");
			writer.println("LayerManager.ActivateLayer  ( NewLayer)");
			writer
					.println("If Err.Number <> 0 Then WScript.quit "
							+ CREATING_LAYER_ERROR_CODE);
		}

		/**
		 * A relative macro path is resolved against the process directory; the macro text is
		 * pasted into the job script verbatim between marker comments, so it runs with the same
		 * variables in scope.
		 */
		private void addScriptUserMacro(PrintWriter writer, File macroFile)
				throws Exception {
			if (!macroFile.isAbsolute()) {
				macroFile = new File(processDir, macroFile.getPath());
			}
			writer.println("");
			writer.println("'---User macro BEGIN---");
			BufferedReader br = new BufferedReader(new FileReader(macroFile));
			try {
				String line = "";
				// line starts as "", so one blank line is printed before the macro's first line,
				// and the loop ends when readLine returns null.
				while (line != null) {
					writer.println(line);
					line = br.readLine();
				}
			}
			finally {
				br.close();
			}
			writer.println("");
			writer.println("'---User macro END---");
			writer.println("");
		}

		/**
		 * envVars comes from the job bean in start and must be non-null before the job script is
		 * built.
		 */
		private void addScriptEnvVariables(PrintWriter writer) {
			for (String value : envVars) {
				writer.println(value);
			}
		}

		/**
		 * The image name is lowercased, trimmed, with spaces turned into underscores; e.g. "Fill
		 * Time" becomes fill_time.jpg, saved at 400 x 300.
		 */
		private void addScriptSaveImage(PrintWriter writer, String name)
				throws IOException {
			File imageFile = new File(processDir, name.toLowerCase().trim()
					.replace(" ", "_")
					+ ".jpg");
			writer
					.println("Viewer.SaveImage2 \""
							+ imageFile.getCanonicalPath() + "\", 400, 300");
		}

		/**
		 * Every input port is cast to MPIPort; injection ports and property ports are emitted in
		 * HashMap key order, and the layer block is added once after them all if any injection
		 * port appeared.
		 */
		private void addScriptInputParameters(PrintWriter writer,
				HashMap<DataPort, Object> inputPorts) throws RemoteException {

			boolean isInjection = false;
			for (DataPort dataPort : inputPorts.keySet()) {
				MPIPort mpiPort = (MPIPort) dataPort;
				if (mpiPort.isInjectionPoint()) {
					addScriptInjectioPoint(writer, mpiPort, inputPorts
							.get(mpiPort));
					isInjection = true;
				} else {
					addScriptInputParameter(writer, mpiPort, inputPorts
							.get(mpiPort));
				}
			}
			// create layer --> only if injection is found (I hope is run only
			// once)
			if (isInjection) {
				addScriptCreateLayer(writer);
			}
		}

		/**
		 * Requires a double[3] design point, snaps it to the nearest node of the injection area,
		 * prints both coordinates with three decimals (e.g. 12.34567 as "12.346"), adds the area
		 * to the current selection, and moves the injection boundary condition onto that node.
		 */
		private void addScriptInjectioPoint(PrintWriter writer,
				MPIPort mpiPort, Object dataValue) throws RemoteException {
			DecimalFormat format = new DecimalFormat("0.000", US_DFS);
			if (dataValue.getClass().equals(double[].class)) {
				double[] inputCoordinates = (double[]) dataValue;
				// if insufficient elements in the array
				if (inputCoordinates.length != 3) {
					// Any other length is rejected before anything is written for this port.
					throw new RemoteException(ERROR_VECTOR_SIZE_INJ_POINT + " "
							+ inputCoordinates.length);
				}
				MPIInjectionPoint entity = mpiPort.getInjectionPoint();

				String newInjectionNode = entity
						.getNearestNode(inputCoordinates);
				String messageDOE = "\""
						+ mpiPort.getName()
						+ "\" "
						+ MESSAGE_DESIGN_NODE_
						+ " ["
						+ format.format(inputCoordinates[0])
						+ ", "
						+ format.format(inputCoordinates[1])
						+ ", "
						+ format.format(inputCoordinates[2])
						+ "]";
				double[] mpiCoordinates = entity
						.getNodeCoordinates(newInjectionNode);
				String messageMPI = MESSAGE_NEAREST_NODE + " ["
						+ format.format(mpiCoordinates[0]) + ", "
						+ format.format(mpiCoordinates[1]) + ", "
						+ format.format(mpiCoordinates[2]) + "]";

				System.out.println(messageDOE + " - " + messageMPI);

				// tell the user that a different node is considered
				System.err.println(messageDOE + " - " + messageMPI);

				// selecting nodes
				writer.println("Set entity = StudyDoc.Selection()");
				writer.println("oldselection = entity.convertToString()");
				String selectedArea = "";
				for (String string : entity.getSelectedArea()) {
					selectedArea = selectedArea + string + " ";
				}
				// The area is appended to the selection already present in the study rather than
				// replacing it.
				writer.println("entity.SelectFromString(oldselection & \"  "
						+ selectedArea + "\" )");
				writer.println("StudyDoc.selection = entity");
				writer.println("If Err.Number <> 0 Then WScript.Quit  "
						+ SELECTION_ERROR_CODE);

				scriptBuilder.addNewInjectionPointScript(writer, entity, newInjectionNode);

			} else {
				throw new RemoteException(
						"Vector input expected. Parameter data class is "
								+ dataValue.getClass());
			}
		}

		/**
		 * Opens the project only when none is open or the open one's Path differs from this
		 * project's parent folder plus a trailing backslash, then opens the study and records its
		 * name in studyNameFile. Errors quit with 10, 19 or 11.
		 */
		private void addScriptOpenProject(PrintWriter writer, File project,
				String study) throws IOException {
			writer.println("On Error Resume Next");
			writer.println("SetLocale(1033)");
			writer.println("");
			writer
					.println("'--------------open application -----------------");
			writer
					.println("Set Synergy = CreateObject(\"synergy.Synergy\")");
			writer.println("Synergy.SetUnits \"Metric\"");
			writer.println("If Err.Number <> 0 Then WScript.quit "
					+ AUTOMATION_ERROR_CODE);
			writer.println("");
			writer
					.println("'--------------open project -----------------");
			writer.println("Set Project = Synergy.Project()");
			writer.println("If Project is nothing Then ");
			writer.println("\tSynergy.OpenProject(\""
					+ project.getCanonicalPath() + "\")");
			writer.println("\tSet Project = Synergy.Project()");
			writer.println("ElseIf StrComp(Project.Path , \""
					+ project.getParent() + "\\\") <> 0 Then");
			writer.println("\tSynergy.OpenProject(\""
					+ project.getCanonicalPath() + "\")");
			writer.println("\tSet Project = Synergy.Project()");
			writer.println("End if");
			writer.println("If Err.Number <> 0 Then WScript.quit "
					+ OPEN_PROJECT_ERROR_CODE);
			writer.println("");
			writer.println("'--------------open study -----------------");
			writer.println("\tsuccessfull = Project.OpenItemByName(\"" + study
					+ "\", \"Study\")");
			writer.println("\tIf Not successfull Then WScript.quit "
					+ OPEN_STUDY_ERROR_CODE);
			writer.println("\tSet StudyDoc = Synergy.StudyDoc()");
			writer.println("If Err.Number <> 0 Then WScript.quit "
					+ OPEN_STUDY_ERROR_CODE);
			writer.println("");
			writer
					.println("Set FileSystem = CreateObject(\"Scripting.FileSystemObject\")");
			writer.println("Set TextFile = FileSystem.CreateTextFile(\""
					+ studyNameFile.getCanonicalPath() + "\", True)");
			writer.println("TextFile.WriteLine \tStudyDoc.StudyName");
			writer.println("TextFile.Close()");

		}

		/**
		 * The port ID must split on ':' into five parts: tset id, field code, data id, 1-based
		 * index and stride; fewer parts raise a RemoteException asking to relink the port.
		 */
		private void addScriptInputParameter(PrintWriter writer,
				MPIPort mpiPort, Object dataValue) throws RemoteException {
			String paramName = mpiPort.getName();
			String id = mpiPort.getID();
			String tsetID = null;
			String tcodID = null;
			String dataID = null;
			String dataIndex = null;
			String dataSize = null;

			try {
				String[] splittedID = id.split(":");
				// need to split tset id
				tsetID = splittedID[0];
				tcodID = splittedID[1];
				dataID = splittedID[2];
				dataIndex = splittedID[3];
				dataSize = splittedID[4];
			} catch (Exception e) {
				throw new RemoteException(mpiPort.getName()
						+ ": Error setting input parameter, please relink input parameter");
			}

			writer
					.println("Set PropEd = Synergy.PropertyEditor()");
			writer.println("Set Prop = PropEd.FindProperty(" + tsetID + ", "
					+ dataID + ")");

			// A scalar replaces the whole field with a one-element array; a vector patches
			// individual elements of the existing field values.
			if (mpiPort.getDataClass().equals(Double.class)) {
				Double value = (Double) dataValue;
				if (value == null || value.isNaN()) {
					throw new RemoteException(INPUT_VARIABLE_IS_NAN_LABEL
							+ " -> " + paramName);
				}
				writer
						.println("Set AMIvector = Synergy.CreateDoubleArray()");
				writer.println("AMIvector.AddDouble "
						+ format.format(value));

			} else if (mpiPort.getDataClass().equals(double[].class)) {
				try {
					double[] inputVector = (double[]) dataValue;

					writer
							.println("Set AMIvector = Prop.FieldValues(" + tcodID + ")");
					writer.println("tmpVector = AMIvector.toVBSArray()");
					for (int i = 0; i < inputVector.length; i++) {
						// Element i goes to index (dataIndex - 1) + i * dataSize; e.g. index 2 and
						// size 3 for a 3-vector writes positions 1, 4 and 7.
						int amiIndex = Integer.parseInt(dataIndex) - 1 + i
								* (Integer.parseInt(dataSize));
						writer.println("tmpVector(" + amiIndex + ") = "
								+ format.format(inputVector[i]));
					}
					writer.println("AMIVector.FromVBSArray (tmpVector)");

				} catch (Exception e) {
					e.printStackTrace();
					throw new RemoteException(
							"Matrix dimension error. Cannot set input parameter: "
									+ paramName);
				}
			} else {// any other unexpected type
				throw new RemoteException(
						"Unxepected matrix type for input node: please use scalar or vector nodes "
								+ paramName);
			}
			// Writes the new values back, commits the edit, and maps any error to exit 12.
			writer.println("Prop.FieldValues " + tcodID + ",  AMIvector");
			writer.println("PropEd.CommitChanges \"Edit\"");
			writer.println("If Err.Number <> 0 Then SystemExit "
					+ INPUT_VARIABLES_ERROR_CODE + ", Err");
		}

		/**
		 * For each output port it creates output/<encoded>/ on the Java side, then emits script
		 * that shows the named plot, saves its image, and exports its data as XY text, XML or
		 * Patran depending on the plot type.
		 */
		private void addScriptOutputParameters(PrintWriter writer,
				HashMap<DataPort, Object> outputPorts) throws IOException {
			writer
					.println("'----------------------------------------------------------");
			writer
					.println("Set fso = CreateObject(\"Scripting.FileSystemObject\")");
			// set plot manager to access elements in comulative plot
			writer
					.println("Set PlotManager = Synergy.PlotManager()");
			writer.println("PlotManager.AddDefaultPlots()");
			writer.println("Set Viewer = Synergy.Viewer()");

			// OUTPUTS
			if (outputPorts.size() > 0) {
				File outputDir = new File(processDir, "output");
				writer.println("");
				for (DataPort port : outputPorts.keySet()) {

					MPIPort mpiPort = (MPIPort) port;

					String paramName = mpiPort.getName();
					String encodedName = encodeFileName(paramName);

					File resultDir = new File(outputDir, encodedName);
					File resultFile = new File(resultDir, encodedName);

					// creating result directory
					resultDir.mkdirs();

					// check existence
					writer.println("If Not fso.FileExists(\""
							+ resultFile.getCanonicalPath() + "\") Then");

					writer
							.println("\tSet Plot = PlotManager.FindPlotByName(\""
									+ paramName + "\")");
					writer.println("\tViewer.ShowPlot Plot");
					addScriptSaveImage(writer, encodedName);
					// extract data to file
					writer.println("\tfileName = \""
							+ resultFile.getCanonicalPath() + '"');
					writer
							.println("\tIf Plot.GetPlotType() = \"XY Plot\" Then");
					writer.println("\t\tfileName = fileName & \".txt\"");
					writer.println("\t\tPlot.SaveXYPlotCurveData fileName");
					writer
							.println("\tElseIf Plot.GetPlotType() = \"Highlight Plot\" Or Plot.GetPlotType() = \"Sink Mark Plot\" Then");
					writer.println("\t\tfileName = fileName & \".xml\"");
					writer.println("\t\tPlot.SaveResultInXML fileName");
					writer.println("\tElse");
					writer.println("\t\tPlot.SaveResultInPatran fileName");
					writer.println("\tEnd If");
					writer.println("End If");
				}
			}
		}

		/**
		 * Writes to the same get_selection.vbs name as the area script; it records only the
		 * selection string and quits with 22.
		 */
		private File createGetSelectionPointScript(File selectionFile)
				throws IOException {
			File scriptFile = new File(processDir,
					GET_SELECTION_SCRIPT);
			PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));
			try {
				writer.println("On Error Resume Next");
				writer.println("SetLocale(1033)");
				writer.println("");
				writer
						.println("'--------------open application -----------------");
				writer
						.println("Set Synergy = CreateObject(\"synergy.Synergy\")");
				writer.println("Synergy.SetUnits \"Metric\"");
				writer
						.println("If Err.Number <> 0 Then WScript.quit "
								+ AUTOMATION_ERROR_CODE);
				writer.println("");
				writer.println("Set Project = Synergy.Project()");
				writer.println("Set StudyDoc = Synergy.StudyDoc()");
				writer.println("Set entityList = StudyDoc.Selection");
				writer
						.println("Set FileSystem = CreateObject(\"Scripting.FileSystemObject\")");
				writer.println("Set TextFile = FileSystem.CreateTextFile(\""
						+ selectionFile.getCanonicalPath() + "\", True)");
				writer.println("TextFile.WriteLine \tentityList.ConvertToString()");
				writer.println("TextFile.Close()");
				writer
						.println("WScript.Quit " + OK_GET_SELECTION_ERROR_CODE);
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}

			return scriptFile;
		}
	}

	// PUBLIC METHODS THAT CALL THE SCRIPT BUILDER MEMBERS

	public void runGetSelectedAreaFromMPI() throws Exception {
		// Writes selection_area.dat and normals.dat, which getNodeList, getSelectedArea and
		// getNormals then read; it does not call startApplication first.
		File selectionFile = new File(processDir, SELECTION_RESULT);
		File normalFile = new File(processDir, NORMAL_RESULT);

		File scriptFile = scriptBuilder.createGetSelectionAreaScript(
				selectionFile, normalFile);
		runCheckedScript(scriptFile);
	}

	public String runGetSelectedPointFromMPI() throws Exception {
		startApplication();
		File selectionFile = new File(processDir, SELECTION_RESULT);
		File scriptFile = scriptBuilder
				.createGetSelectionPointScript(selectionFile);
		runCheckedScript(scriptFile);
		// Returns an empty string when the selection holds no NBC entity.
		return scriptResultParser.parsingSelectionPointFromFile(selectionFile);
	}

	/**
	 * Runs no script; it parses whatever selection_area.dat the last selection script left.
	 */
	public ArrayList<String> getNodeList() throws Exception {
		return scriptResultParser.parsingNodeListFromFile(new File(processDir,
				SELECTION_RESULT));
	}

	public ArrayList<String> getSelectedArea() throws Exception {
		return scriptResultParser.parsingSelectionAreaFromFile(new File(
				processDir, SELECTION_RESULT));
	}

	/**
	 * Runs no script; normals come from normals.dat written by runGetSelectedAreaFromMPI.
	 */
	public HashMap<String, double[]> getNormals(ArrayList<String> nodeList)
			throws Exception {
		return scriptResultParser.parsingNormalsFromFile(nodeList, new File(
				processDir, NORMAL_RESULT));
	}

	public ArrayList<String> runGetInjectionPointList() throws Exception {
		File resultFile = new File(processDir, INJECTION_FILENAME);
		File scriptFile = scriptBuilder
				.createGetAllAvailableInjectionPoint(resultFile);
		// all_inj_point.vbs ends without an explicit quit, so its exit 0 is what passes the check.
		runCheckedScript(scriptFile);
		return scriptResultParser
				.parsingAllInjectionPoints(resultFile);
	}

	/**
	 * Pairs startWizard, which awaits the condition, with notifyInjectionResult, which signals it.
	 */
	ReentrantLock lock = new ReentrantLock();

	Condition wizardFinished = lock.newCondition();

	/**
	 * Holds the lock while the wizard starts; await releases it so notifyInjectionResult can
	 * acquire it, and the loop exits only once the wizard's view is found not visible after a
	 * wake-up. Interrupts are swallowed and waiting resumes.
	 */
	private void startWizard(URI project, String study,
			HashMap<String, MPIInjectionPoint> injectionPoints,
			HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap,
			ArrayList<MPIInjectionNode> inputNodes, Object connectedObject)
			throws RemoteException {

		try {
			lock.lock(); // blocking the main thread
			injChooserRemote = new MPIInjectionChooserRemote();
			injChooserRemote.init(project, study, this);
			injChooserRemote.startWizard(injectionPoints, connectionsMap,
					inputNodes, connectedObject);
			while (injChooserRemote.view.isVisible()) {
				try {
					System.out.println("awaiting");
					wizardFinished.await();
					System.out.println("end waiting");
				} catch (InterruptedException e) {
				}
			}
		} finally {
			lock.unlock();// unlock
		}
	}

	/**
	 * Stores the chosen connections in the job bean, then wakes startWizard, which rechecks
	 * whether the view is still visible.
	 */
	public void notifyInjectionResult(
			HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap)
			throws RemoteException {
		lock.lock();

		getJobBean().setConnectionsMap(connectionsMap);
		System.out.println("signaled");
		wizardFinished.signal();

		lock.unlock();
	}

	/**
	 * Accepts the call and does nothing.
	 */
	public void notifyWizardReady(boolean isRunning) throws RemoteException {
	}

	/**
	 * Replaces each output port's value with its extracted matrix; putting a value for an existing
	 * key is not a structural change, so iterating the key set meanwhile is allowed.
	 */
	private void getOutputVariables() throws Exception {
		for (DataPort port : getJobBean().getOutputPorts()
				.keySet()) {
			MPIPort mpiOutputPort = (MPIPort) port;
			getJobBean().getOutputPorts().put(mpiOutputPort,
					extractOutputValue(mpiOutputPort.getName()));
		}
	}

	private void setStudyName(String study) {
		this.study = study;
	}

	private void setProjectFile(URI projectURI) {
		projectFile = getUriHandler().resolve(projectURI);
	}

	private void setDeleteStudy(boolean deleteStudy) {
		this.deleteStudy = deleteStudy;
	}

	/**
	 * Settings must be in place before initMoldflow and the job script, and outputs are read only
	 * after the script succeeds; dispose runs in every case and, with scriptKillNeeded set,
	 * deletes lock.lck. Failures surface as exceptions, never as a non-zero return.
	 */
	public int start() throws Exception {

		try {
			setProcessDir(getJobBean().getJobDir());
			setProjectFile(getJobBean().getProjectFile());
			setStudyName(getJobBean().getStudyName());
			setMacroBefore(getJobBean().getMacroBefore());
			setMacroAfter(getJobBean().getMacroAfter());
			setEnvVariables(getJobBean().getEnvList());
			setDeleteStudy(getJobBean().isDeleteStudy());
			initMoldflow();
			runJobScript();
			getOutputVariables();
		} finally {
			dispose();
		}
		return 0;
	}

	/**
	 * Wizard mode hands the project URI and study straight to the wizard; otherwise project and
	 * study are set on this object before the study is opened for the XML description. dispose
	 * always runs afterwards.
	 */
	public int introspect() throws Exception {

		try {
			setProcessDir(getJobBean().getJobDir());
			initMoldflow();
			if (getJobBean().isInjectionChooserIntroMode()) {
				startWizard(getJobBean().getProjectFile(),
						getJobBean().getStudyName(),
						getJobBean().getInjectionPoints(),
						getJobBean().getConnectionsMap(),
						getJobBean().getInputNodes(),
						getJobBean().getConnectedObject());

			} else {
				setProjectFile(getJobBean().getProjectFile());
				setStudyName(getJobBean().getStudyName());

				createXMLIntro(getJobBean()
						.getIntrospectionSignature(), getUriHandler().resolve(
						getJobBean().getIntrospectionFile()));
			}
		} finally {
			dispose();
		}
		return 0;
	}

	/**
	 * Returns true whatever the state of the scripts or of Synergy.
	 */
	public boolean isAlive() {
		return true;
	}

	/**
	 * Forwards to the integration logger at INFO; the overload below uses the given level.
	 */
	public void notifyMessage(String message) {
		getIntegrationLogger().info(message);
	}

	public void notifyMessage(String message, Level level) {
		getIntegrationLogger().log(level, message);
	}

}
