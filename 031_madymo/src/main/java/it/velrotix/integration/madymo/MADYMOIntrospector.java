/*
 * Builds, caches and reloads an XML summary of a solver input deck. It records the deck's
 * CONTROL_ANALYSIS.TIME settings and DEFINE variables, plus the signal and injury results found in
 * a peak file that comes from running the solver on a shortened copy of the deck. loadIntroFile
 * must be called first: it stores the deck, driver, executable and cache paths and loads any
 * cached UTF-16 introspection. introspectionNeedsRefresh compares the cached signature with the
 * deck's current one. refreshIntrospection runs IntrospectionThread behind a progress dialog. The
 * thread writes the outer instance's file fields and xmlIntrospection, then saves the result back
 * to the cache file.
 */
package it.velrotix.integration.madymo;

import it.velrotix.integration.madymo.parser.MADYMOBlockData;
import it.velrotix.integration.madymo.parser.MADYMOInjuryParam;
import it.velrotix.integration.madymo.parser.MADYMOParser;
import it.velrotix.integration.madymo.parser.MADYMOSignalComp;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.WindowsUtils;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nanoxml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * One instance serves one input deck at a time. The paths stored by loadIntroFile are read later
 * by the worker thread, so they must not be changed while a refresh is running.
 */
public class MADYMOIntrospector {
	/* XML tags and attributes MADYMO Folders */
	public final static String MADYMO_TAG = "MADYMO";
	/**
	 * Several of these tags are used in two ways: they are looked up in the input deck (MADYMO,
	 * CONTROL_ANALYSIS.TIME, DEFINE) and they are also written as element names in the
	 * introspection XML.
	 */
	public final static String CONTROL_ANALYSIS_TAG = "CONTROL_ANALYSIS.TIME";
	public final static String DEFINES_TAG = "DEFINES";
	public final static String DEFINE_TAG = "DEFINE";
	public final static String INTROSPECTION_TAG = "INTROSPECTION";
	public final static String INPUT_INTROSPECTION_TAG = "INPUTINTRO";
	public final static String OUTPUT_INTROSPECTION_TAG = "OUTPUTINTRO";
	public final static String SIGNALS_TAG = "SIGNALS";
	public final static String SIGNAL_TAG = "SIGNAL";
	public final static String MODEL_TAG = "MODEL";
	public final static String POSITION_TAG = "POSITION";
	public final static String COMPONENT_TAG = "COMPONENT";
	public final static String INJURY_PARAMS_TAG = "INJURIES";
	public final static String INJURY_PARAM_TAG = "INJURY";
	public final static String PARAMETER_TAG = "PARAMETER";
	/**
	 * DEFINE elements in the deck are read through VAR_NAME and VALUE, and these same attribute
	 * names are written on the introspection's DEFINE children.
	 */
	public final static String VAR_NAME_ATTR = "VAR_NAME";
	public final static String FULLNAME_ATTR = "fullname";
	public final static String NAME_ATTR = "name";
	public final static String TYPE_ATTR = "type";
	public final static String PARAMETER_TYPE_ATTR = "paramtype";
	public final static String ID_ATTR = "id";
	public final static String FULL_ID_ATTR = "fullid";
	public final static String VALUE_ATTR = "VALUE";
	/**
	 * TIME_START and TIME_STEP feed the end-time calculation in createPeakFile. These and the
	 * attributes up to CONTACT_TOL make up the accepted list in processXMLInputIntro.
	 */
	public final static String TIME_START_ATTR = "TIME_START";
	public final static String TIME_END_ATTR = "TIME_END";
	public final static String TIME_STEP_ATTR = "TIME_STEP";
	public final static String MAX_STEP_ATTR = "MAX_STEP";
	public final static String INT_TOL_ATTR = "INT_TOL";
	public final static String CONSTRAINT_TOL_ATTR = "CONSTRAINT_TOL";
	public final static String RAMP_ATTR = "RAMP";
	public final static String RACO_ATTR = "RACO";
	public final static String CONTACT_TOL_ATTR = "CONTACT_TOL";
	/**
	 * createPeakFile forces this attribute to OFF in the deck copy, whatever value the deck has.
	 */
	public final static String USE_FE_ATTR = "USE_FE_TIME_STEP";
	/**
	 * This attribute is stored on the INTROSPECTION root and holds IOUtils.computeSignature of the
	 * input deck, which introspectionNeedsRefresh compares against.
	 */
	public final static String SIGNATURE_ATTR = "signature";

	/* XML tags for Signal Components */
	public final static String MIN_VALUE_TYPE = "minvalue";
	public final static String MIN_TIME_TYPE = "mintime";
	public final static String MAX_VALUE_TYPE = "maxvalue";
	public final static String MAX_TIME_TYPE = "maxtime";

	/**
	 * These are display names taken from the resource bundle and written into the name attribute
	 * of saved parameters, so a cache file carries the wording of the locale that created it.
	 */
	public final static String MIN_VALUE = MADYMONodeManager.getString("madymo.tree.component.min");
	public final static String MIN_TIME = MADYMONodeManager.getString("madymo.tree.component.mintime");
	public final static String MAX_VALUE = MADYMONodeManager.getString("madymo.tree.component.max");
	public final static String MAX_TIME = MADYMONodeManager.getString("madymo.tree.component.maxtime");

	/* XML tags for Injury Components */
	public final static String INPUT_PARAM_TYPE = "inputparam";
	public final static String INJURY_VALUE_TYPE = "value";
	public final static String T1_TIME_TYPE = "t1";
	public final static String T2_TIME_TYPE = "t2";
	public final static String WINDOW_SIZE_TYPE = "window";
	public final static String MAXIMUM_VALUE_TYPE = "maxvalue";
	public final static String TIME_TYPE = "time";

	public final static String INJURY_VALUE = MADYMONodeManager.getString("madymo.tree.injuryparam.value");
	public final static String T1_TIME = MADYMONodeManager.getString("madymo.tree.injuryparam.t1");
	public final static String T2_TIME = MADYMONodeManager.getString("madymo.tree.injuryparam.t2");
	public final static String WINDOW_SIZE = MADYMONodeManager.getString("madymo.tree.injuryparam.window");
	public final static String MAXIMUM_VALUE = MADYMONodeManager.getString("madymo.tree.injuryparam.maxvalue");
	public final static String TIME = MADYMONodeManager.getString("madymo.tree.injuryparam.time");

	/* Generic messages */
	private static final String INTROSPECTION_LOG_LABEL = MADYMONodeManager.getString("madymo.intro.label.log");
	private static final String INTROSPECTION_PERFORM_LABEL = MADYMONodeManager.getString("madymo.intro.message.perform");
	private static final String INTROSPECTION_START_LABEL = MADYMONodeManager.getString("madymo.intro.message.start");
	private static final String INTROSPECTION_TERMINATED = MADYMONodeManager.getString("madymo.intro.message.terminated");
	private static final String REGULAR_TERMINATION_LABEL = MADYMONodeManager.getString("madymo.intro.message.termination.regular");
	private static final String INPUT_DECK_INTRO_START_LABEL = MADYMONodeManager.getString("madymo.intro.message.input.start");
	private static final String INPUT_DECK_INTRO_FINISH_LABEL = MADYMONodeManager.getString("madymo.intro.message.input.finish");
	private static final String MADYMO_INTRO_START_LABEL = MADYMONodeManager.getString("madymo.intro.message.madymo.start");
	private static final String MADYMO_INTRO_FINISH_LABEL = MADYMONodeManager.getString("madymo.intro.message.madymo.finish");
	private static final String PEAKFILE_INTRO_START_LABEL = MADYMONodeManager.getString("madymo.intro.message.output.start");
	private static final String PEAKFILE_INTRO_FINISH_LABEL = MADYMONodeManager.getString("madymo.intro.message.output.finish");
	private static final String SAVE_INTROSPECTION_LABEL = MADYMONodeManager.getString("madymo.intro.message.xml.save");
	private static final String INTROSPECTION_INPUT_DECK_LABEL = MADYMONodeManager.getString("madymo.intro.message.inputdeck.file");
	private static final String INTROSPECTION_DIR_LABEL = MADYMONodeManager.getString("madymo.intro.message.temp.dir");
	private static final String INTROSPECTION_DRIVER_LABEL = MADYMONodeManager.getString("madymo.intro.message.driver.file");
	private static final String INTROSPECTION_LAUNCHER_LABEL = MADYMONodeManager.getString("madymo.intro.message.launcher.file");
	private static final String INTROSPECTION_MADYMO_LABEL = MADYMONodeManager.getString("madymo.intro.message.madymoexe.file");
	private static final String INTROSPECTION_PEAK_LABEL = MADYMONodeManager.getString("madymo.intro.message.peakfile.file");
	private static final String INTROSPECTION_LOGGER_LABEL = MADYMONodeManager.getString("madymo.intro.message.logger.file");

	/* Error Messages */
	private static final String INTROSPECTION_INTERRUPTED_LABEL = MADYMONodeManager.getString("madymo.intro.error.interrupted");
	private static final String CANNOT_READ_INTRO_FILE_LABEL = MADYMONodeManager.getString("madymo.intro.error.xml.read");
	private static final String CANNOT_FIND_DRIVER_LABEL = MADYMONodeManager.getString("madymo.intro.error.driver.file");
	private static final String CANNOT_FIND_CSCRIPT_LABEL = MADYMONodeManager.getString("madymo.intro.error.launcher.file");
	private static final String CANNOT_FIND_EXEFILE_LABEL = MADYMONodeManager.getString("madymo.intro.error.madymoexe.file");
	private static final String CANNOT_CREATE_COPY_LABEL = MADYMONodeManager.getString("madymo.intro.error.inputdeck.copy");
	private static final String CANNOT_FIND_PEAKFILE_LABEL = MADYMONodeManager.getString("madymo.intro.error.peakfile.file");
	private static final String CANNOT_CREATE_PEAKFILE_LABEL = MADYMONodeManager.getString("madymo.intro.error.peakfile.create");
	private static final String ERROR_PARSING_PEAK_LABEL = MADYMONodeManager.getString("madymo.intro.error.peakfile.parse");
	private static final String INTROSPECTION_IS_EMPTY_LABEL = MADYMONodeManager.getString("madymo.intro.error.xmlintro.empty");

	private static final String MADYMO_ERROR_FROM_LOG_LABEL = MADYMONodeManager.getString("madymo.intro.error.logger.error");
	private static final String MADYMO_ERROR_READING_LOG_LABEL = MADYMONodeManager.getString("madymo.intro.error.logger.read");
	private static final String READ_LOG_LABEL = MADYMONodeManager.getString("madymo.intro.error.logger.warning.read");

	private static final String SAVE_INTROSPECTION_ERROR_LABEL = MADYMONodeManager.getString("madymo.intro.error.xml.save");
	private static final String CANNOT_DELETE_INTRO_FILE_LABEL = MADYMONodeManager.getString("madymo.intro.warning.xml.delete");

	private static final String CHECK_MADYMO_PREFS_LABEL = MADYMONode.CHECK_MADYMO_PREFS_LABEL;

	/**
	 * STDOUT_FILENAME and STDERR_FILENAME are passed to the driver as bare names, so they resolve
	 * against the process working directory. The OUT/ERR log names are turned into full paths and
	 * exported only on Windows.
	 */
	private static final String OUT_LOG_FILENAME = MADYMONodeManager.getString("madymo.logout.name");
	private static final String ERR_LOG_FILENAME = MADYMONodeManager.getString("madymo.logerr.name");
	private static final String STDOUT_FILENAME = MADYMONodeManager.getString("madymo.stdout.name");
	private static final String STDERR_FILENAME = MADYMONodeManager.getString("madymo.stderr.name");

	/**
	 * This is the cache file. It is read in UTF-16 by parseXMLIntro and written in UTF-16 by the
	 * worker thread.
	 */
	private File introFile;
	private File driverFile;
	private File executableFile;
	private File inputDeckFile;
	/**
	 * This is a copy of the deck inside the introspection directory with TIME_END rewritten. It is
	 * set by the worker and passed to the driver.
	 */
	private File inputDeckCopy;
	/**
	 * The peak and log file paths are derived from the deck's base name inside the introspection
	 * directory. The worker assigns them before running the solver.
	 */
	private File peakFile;
	private File logFile;
	/**
	 * On Windows this path is exported as PID_FILE. processPidFile reads it to kill the external
	 * process when the thread is interrupted.
	 */
	private File pidFile;

	/**
	 * This is the number of time steps to simulate. The copy's end time becomes TIME_START +
	 * iterations × TIME_STEP.
	 */
	private int iterations;

	/**
	 * A null value means no usable introspection. The worker clears it at the start of a refresh
	 * and sets it only after a complete build, so a failed refresh leaves it null.
	 */
	private XMLElement xmlIntrospection;
	private Component parent;

	public MADYMOIntrospector(Component parent) {
		this.parent = parent;
	}

	/**
	 * Load introspectionFile
	 * 
	 * @param inputDeckFile
	 * @param iterations
	 * @param driverFile
	 * @param executableFile
	 * @param introFile
	 * @throws Exception
	 */
	public void loadIntroFile(File inputDeckFile, int iterations,
			File driverFile, File executableFile, File introFile)
			throws Exception {
		// All five arguments are stored before any check, so later calls use these paths even when
		// this method throws.
		this.inputDeckFile = inputDeckFile;
		this.iterations = iterations;
		this.driverFile = driverFile;
		this.executableFile = executableFile;
		this.introFile = introFile;
		// canRead is false for a missing file, which is handled the same way as an unreadable one:
		// there is no cache, and the parent directory is created so that the later save has
		// somewhere to write.
		if (introFile.canRead()) {
			try {
				parseXMLIntro(introFile);
			} catch (Exception e) {
				// When parsing fails, the cached state is dropped and the directory is still
				// prepared before the error is reported with the file path attached.
				introFile.getParentFile().mkdirs();
				xmlIntrospection = null;
				throw new Exception(CANNOT_READ_INTRO_FILE_LABEL + introFile, e);
			}
		} else {
			introFile.getParentFile().mkdirs();
			xmlIntrospection = null;
		}
	}

	/**
	 * Parse introspectionFile
	 * 
	 * @param introspectionFile
	 * @throws Exception
	 */
	private void parseXMLIntro(File introspectionFile) throws Exception {
		// UTF-16 has to match the encoding used by IOUtils.saveToFile in the worker. Any other
		// encoding would make a valid cache file unreadable.
		xmlIntrospection = new XMLElement();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(introspectionFile), "UTF-16"));
		try {
			xmlIntrospection.parseFromReader(reader);
			// A root with no children, for example only a signature attribute, is treated as an
			// empty introspection and rejected.
			if (xmlIntrospection == null || xmlIntrospection.countChildren() == 0) {
				throw new Exception(INTROSPECTION_IS_EMPTY_LABEL);
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * @return true if there is no introspection or its signature does not
	 *         match the input deck
	 */
	public boolean introspectionNeedsRefresh() {
		// This needs loadIntroFile to have set inputDeckFile. Example: the cache was saved with
		// signature S and the deck is then edited, so computeSignature no longer returns S and the
		// method answers true. A missing attribute or the literal "unknown" also forces a refresh.
		String signature = null;
		if (xmlIntrospection != null) {
			signature = xmlIntrospection.getStringAttribute(SIGNATURE_ATTR);
		}
		return (signature == null || signature.equals("unknown")
				|| !signature.equals(IOUtils.computeSignature(inputDeckFile)));
	}

	/**
	 * @return the xmlIntrospection
	 */
	public XMLElement getXMLIntrospection() {
		return xmlIntrospection;
	}

	/**
	 * Runs the introspection in a background thread while showing the
	 * progress dialog
	 * 
	 * @param introspectionDir
	 */
	public void refreshIntrospection(File introspectionDir) {
		// The dialog is built over the introspection directory and receives every record logged to
		// the named logger while its handler is attached.
		ATWindow dialog = new ATWindow(parent, INTROSPECTION_PERFORM_LABEL,
				MADYMONode.ICON24, introspectionDir);
		Logger logger = Logger.getLogger("it.velrotix.procint.workflow");

		/* initializes the dialog */
		dialog.reset();
		LogHandler handler = dialog.getHandler();
		logger.setLevel(Level.ALL);
		// Turning off parent handlers keeps the worker's records out of the root logger's
		// handlers, so they appear only in the dialog.
		logger.setUseParentHandlers(false);
		// createPeakFile casts getHandlers()[0] to LogHandler, so this handler must be the
		// logger's first one.
		logger.addHandler(handler);

		Thread thread = new IntrospectionThread(dialog, logger, introspectionDir);
		// Once registered, the thread's overridden interrupt also kills the external process whose
		// pid is stored in the pid file.
		dialog.setInterruptableThread(thread);
		dialog.setAbortEnabled(true);

		// The thread starts before show(). The handler is removed once show() returns, so any
		// record logged after that point no longer reaches the dialog.
		thread.start();
		dialog.show();

		logger.removeHandler(handler);
	}
	
	/**
	 * This is a non-static inner class: it reads the outer instance's paths and writes its
	 * inputDeckCopy, peakFile, logFile, pidFile and xmlIntrospection fields.
	 */
	class IntrospectionThread extends Thread {

		/**
		 * Resolved once from global resources. It may be null, and it is checked and used only on
		 * Windows.
		 */
		private final File cscriptExe;
		private ATWindow dialog;
		private Logger logger;
		private File introspectionDir;

		public IntrospectionThread(ATWindow dialog, Logger logger,
				File introspectionDir) {
			this.dialog = dialog;
			this.logger = logger;
			this.introspectionDir = introspectionDir;
			this.cscriptExe = Resources.getGlobalFile("cscript.exe");
		}

		@Override
		public void run() {
			// startEvent here and endEvent in the finally block bracket every path, including the
			// early returns from the catch blocks.
			dialog.startEvent();
			try {
				dialog.getStatusProgressBar().setIndeterminate(
						true);
				// The pid path is set before any work, so interrupt can locate it even before
				// setMADYMOEnv assigns it again.
				pidFile = new File(introspectionDir, ".pid");
				if (!introspectionDir.exists()) {
					introspectionDir.mkdirs();
				}
				refreshIntrospection(logger);
				dialog.getStatusProgressBar().setIndeterminate(
						false);
				dialog.getStatusProgressBar().setString(
						INTROSPECTION_TERMINATED);
			} catch (InterruptedException ex) {
				logger.severe(INTROSPECTION_INTERRUPTED_LABEL);
				dialog.getStatusProgressBar().setIndeterminate(
						false);
				dialog.getStatusProgressBar().setString(
						INTROSPECTION_INTERRUPTED_LABEL);
				ex.printStackTrace();
				return;
			} catch (IOException ex) {
				dialog.getStatusProgressBar().setIndeterminate(
						false);
				logger.severe(ex.toString());
				ex.printStackTrace();
				return;
			} catch (Exception ex) {
				dialog.getStatusProgressBar().setIndeterminate(
						false);
				logger.severe(ex.toString());
				logger.severe(CHECK_MADYMO_PREFS_LABEL);
				ex.printStackTrace();
				return;
			} finally {
				dialog.endEvent();
			}
		}

		@Override
		public void interrupt() {
			try {
				super.interrupt();
				// A value of -1 means no pid could be read, and then nothing is killed.
				int pid = processPidFile();
				if (pid != -1) {
					WindowsUtils.killPid(pid);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Refresh Introspection File
		 * 
		 * @param logger
		 * @throws Exception
		 */
		private void refreshIntrospection(Logger logger) throws Exception {
			// This method runs the whole rebuild: it prepares the directory and paths, clears the
			// old state, builds the input part, runs the solver for the output part, stamps the
			// signature, saves, and only then publishes the result.
			if (!introspectionDir.exists()) {
				introspectionDir.mkdirs();
			}
			// Example: a deck named "sled.xml" gives the model name "sled", which yields
			// "sled.peak" and "sled.log". A name without a dot makes lastIndexOf return -1, and
			// substring then throws.
			String modelName = inputDeckFile.getName().substring(0, inputDeckFile.getName().lastIndexOf('.'));
			// The copy keeps the deck's file name but lives in the introspection directory, so the
			// original deck is never rewritten.
			inputDeckCopy = new File(introspectionDir, inputDeckFile.getName());
			peakFile = new File(introspectionDir, modelName + ".peak");
			logFile = new File(introspectionDir, modelName + ".log");

			if (logger != null) {
				logger.info("");
				logger.info(INTROSPECTION_INPUT_DECK_LABEL + ": " + inputDeckFile.getCanonicalPath());
			}
			// The result is cleared first, so if any later step throws, getXMLIntrospection
			// returns null and introspectionNeedsRefresh reports true.
			xmlIntrospection = null;
			
			if (introFile.exists()) {
				// A failed delete only produces a warning. saveToFile later writes over the same
				// path.
				boolean deleteSuccess = introFile.delete();
				if (!deleteSuccess && logger != null) {
					logger.info("");
					logger.warning(CANNOT_DELETE_INTRO_FILE_LABEL + introFile);
					logger.info("");
				}
			}
			
			if (logger != null) {
				logger.info(INTROSPECTION_START_LABEL);
				logger.info("");
				logger.info(INPUT_DECK_INTRO_START_LABEL);
			}

			// The result is built in a temporary element and assigned to xmlIntrospection only
			// after both parts succeed.
			XMLElement xmlTemp = new XMLElement();
			xmlTemp.setName(INTROSPECTION_TAG);

			// The input part comes first and parses the original deck. If the output part then
			// throws, the method exits before the signature is set or the result is published.
			performInputIntrospection(xmlTemp);

			if (logger != null) logger.info(INPUT_DECK_INTRO_FINISH_LABEL);
			performOutputIntrospection(logger, xmlTemp);
			if (logger != null) logger.info(PEAKFILE_INTRO_FINISH_LABEL);
			// The signature is computed from the original deck, not the rewritten copy, so it
			// matches what introspectionNeedsRefresh computes later.
			xmlTemp.setStringAttribute(SIGNATURE_ATTR, IOUtils.computeSignature(inputDeckFile));
			xmlIntrospection = xmlTemp;
			if (logger != null) logger.info(SAVE_INTROSPECTION_LABEL);
			// A failed save is only logged. The in-memory result stays published, but the next
			// loadIntroFile will find no cache, or a stale one.
			try {
				IOUtils.saveToFile(xmlIntrospection, introFile, "UTF-16");
			} catch (IOException ioe) {
				logger.severe(SAVE_INTROSPECTION_ERROR_LABEL);
				ioe.printStackTrace();
			}
			if (logger != null) {
				logger.info("");
				logger.info(REGULAR_TERMINATION_LABEL);
			}
		}

		/**
		 * Execute Madymo to create peakfile
		 * 
		 * @param logger
		 * @throws Exception
		 */
		private void createPeakFile(Logger logger) throws Exception {
			// Throwing FileNotFoundException sends this failure to the IOException branch in
			// run().
			if (driverFile == null || !driverFile.canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_DRIVER_LABEL + " " + driverFile);
			}
			// On Windows, a missing cscript or solver executable is fatal. On other systems, an
			// unreadable executable only produces warnings and the launch is still attempted; an
			// unset one is fatal, since the driver is given its path.
			if (ShellEnvironment.isWindowsSystem()) {
				if (cscriptExe == null || !cscriptExe.canRead()) {
					throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL
							+ " cscript.exe");
				}
				if (executableFile == null || !executableFile.canRead()) {
					if (logger != null) logger.severe(CHECK_MADYMO_PREFS_LABEL);
					throw new FileNotFoundException(CANNOT_FIND_EXEFILE_LABEL
							+ " " + executableFile);
				}
			} else {
				if (executableFile == null || !executableFile.canRead()) {
					logger.warning(CANNOT_FIND_EXEFILE_LABEL + " " + executableFile);
					logger.warning(CHECK_MADYMO_PREFS_LABEL);
					if (executableFile == null) {
						throw new FileNotFoundException(CANNOT_FIND_EXEFILE_LABEL
								+ " " + executableFile);
					}
				}
			}

			// These features turn off validation, namespace handling and DTD loading, so the deck
			// can be parsed without fetching the DTD it references. An unsupported feature throws,
			// and the catch below logs that as a copy failure.
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setFeature(
						"http://apache.org/xml/features/dom/defer-node-expansion",
						false);
				factory.setFeature(
						"http://xml.org/sax/features/validation", false);
				factory.setFeature(
						"http://xml.org/sax/features/namespaces", false);
				factory.setFeature(
						"http://apache.org/xml/features/validation/schema",
						false);
				factory.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);
				factory.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
						false);

				DocumentBuilder builder = factory.newDocumentBuilder();

				Document document = builder
						.parse(inputDeckFile.toURI().toString());

				// Only the first MADYMO element and the first CONTROL_ANALYSIS.TIME inside it are
				// used. If either is missing, item(0) is null, and the resulting exception is
				// logged as a copy failure and rethrown.
				Element madymoNode = (Element) document.getElementsByTagName(
						MADYMO_TAG).item(0);
				Element analysisNode = (Element) madymoNode
						.getElementsByTagName(CONTROL_ANALYSIS_TAG).item(0);

				analysisNode.setAttribute(USE_FE_ATTR, "OFF");

				String startAttr = analysisNode.getAttribute(TIME_START_ATTR);
				String stepAttr = analysisNode.getAttribute(TIME_STEP_ATTR);

				// DOM getAttribute returns an empty string for an absent attribute, so a blank
				// start defaults to 0 and a blank step to 0.1. Example: TIME_START "0", TIME_STEP
				// "1.0E-4" and 50 iterations give an end time of 50 × 1.0E-4 + 0 = 0.005. A
				// non-numeric value throws NumberFormatException.
				double startTime = (!startAttr.trim().equals("")) ? new Double(
						startAttr).doubleValue() : 0;
				double timeStep = (!stepAttr.trim().equals("")) ? new Double(
						stepAttr).doubleValue() : 0.1;
				double endTime = ((double) iterations * timeStep) + startTime;

				analysisNode.setAttribute(TIME_END_ATTR, Double
						.toString(endTime));

				// The edited DOM is written only to inputDeckCopy. The doctype system id is copied
				// onto the transformer so the copy keeps its DOCTYPE reference.
				Source source = new DOMSource(document);
				FileOutputStream os = null;
				try {
					os = new FileOutputStream(inputDeckCopy);
					StreamResult result = new StreamResult(os);
					Transformer xformer = TransformerFactory.newInstance()
							.newTransformer();

					if (null != document.getDoctype()) {
						String dtdString = document.getDoctype()
								.getSystemId();
						xformer.setOutputProperty(
								OutputKeys.DOCTYPE_SYSTEM, dtdString);
					}

					xformer.transform(source, result);

				} finally {
					if (os != null)
						os.close();
				}

			} catch (Exception e) {
				if (logger != null) {
					logger.severe(CANNOT_CREATE_COPY_LABEL + ": " + inputDeckCopy);
				}
				throw e;
			}

			if (logger != null) {
				logger.info("");
				logger.info(MADYMO_INTRO_START_LABEL);
				logger.info(INTROSPECTION_DIR_LABEL + " " + introspectionDir.getCanonicalPath());
				logger.info(INTROSPECTION_DRIVER_LABEL + " " + driverFile.getCanonicalPath());
				logger.info(INTROSPECTION_MADYMO_LABEL + " " + executableFile.getCanonicalPath());
				logger.info(INTROSPECTION_INPUT_DECK_LABEL + " " + inputDeckCopy.getCanonicalPath());
				logger.info(INTROSPECTION_PEAK_LABEL + " " + peakFile.getCanonicalPath());
				logger.info(INTROSPECTION_LOGGER_LABEL + " " + logFile.getCanonicalPath());
			}

			// The working directory is the introspection directory, the same place where peakFile,
			// logFile and the bare stdout/stderr names are resolved.
			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(introspectionDir);
			setMADYMOArg(pb);
			setMADYMOEnv(pb);

			// This relies on the LogHandler added by the outer refreshIntrospection being the
			// logger's first handler.
			LogHandler handler = (LogHandler) logger.getHandlers()[0];

			// Execute madymo
			NativeProcess child = new NativeProcess(pb, new PrintWriter(handler
					.getOutWriter()), new PrintWriter(handler.getErrWriter()));

			// The loop polls every 250 ms. An interrupt during the sleep destroys the child and
			// rethrows, which ends the refresh in run()'s InterruptedException branch.
			while (!child.isDone()) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException ex) {
					child.destroy();
					throw ex;
				}
			}

			// The exit value is only logged. Whether the run succeeded is decided afterwards by
			// whether the peak file exists.
			if (logger != null) {
				logger.info(MADYMO_INTRO_FINISH_LABEL + " "
						+ child.getExitValue());
				parseLoggerError(logger);
			}

		}

		/**
		 * @param xmlInjuries
		 * @param injuryParam
		 */
		private void createXMLInjuryComponent(
				XMLElement xmlInjuries,
				MADYMOInjuryParam injuryParam) {

			// MODEL is found or created by model name, and INJURY by parameter name within it, so
			// parameters of one model share a MODEL element. The id attributes, taken from
			// getID()[0] and getID()[1], are set only when an element is first created.
			XMLElement xmlModel = xmlInjuries.getChildbyAttributeValue(MODEL_TAG, NAME_ATTR, injuryParam.getModel());
			if (xmlModel == null) {
				xmlModel = new XMLElement();
				xmlModel.setName(MODEL_TAG);
				xmlModel.setAttribute(NAME_ATTR, injuryParam.getModel());
				xmlModel.setAttribute(ID_ATTR, injuryParam.getID()[0]);
				xmlInjuries.addChild(xmlModel);
			}

			XMLElement xmlInjury = xmlModel.getChildbyAttributeValue(INJURY_PARAM_TAG, NAME_ATTR, injuryParam.getParName());

			if (xmlInjury == null) {
				xmlInjury = new XMLElement();
				xmlInjury.setName(INJURY_PARAM_TAG);
				xmlInjury.setAttribute(NAME_ATTR, injuryParam.getParName());
				xmlInjury.setAttribute(ID_ATTR, injuryParam.getID()[1]);
				xmlModel.addChild(xmlInjury);
			}
			// These attributes are overwritten each time, so when a parameter name repeats, the
			// last entry's full name, full id and type win, while its PARAMETER children are added
			// alongside the earlier ones.
			xmlInjury.setAttribute(FULLNAME_ATTR, injuryParam.getFullName());
			xmlInjury.setAttribute(FULL_ID_ATTR, injuryParam.getIDString());
			xmlInjury.setAttribute(TYPE_ATTR, injuryParam.getType());

			// Each non-null field adds one PARAMETER child, in the order value, t1, t2, window,
			// maxvalue, time. The first branch uses the element created here, and the others
			// create fresh ones. If every field is null, the INJURY element gets no children.
			XMLElement xmlParameter = new XMLElement();

			if (injuryParam.getValue() != null) {
				xmlParameter.setName(PARAMETER_TAG);
				xmlParameter.setAttribute(NAME_ATTR, INJURY_VALUE);
				xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, INJURY_VALUE_TYPE);
				xmlParameter.setDoubleAttribute(VALUE_ATTR, injuryParam.getValue());
				xmlInjury.addChild(xmlParameter);
			}
			if (injuryParam.getT1() != null) {
				xmlParameter = new XMLElement();
				xmlParameter.setName(PARAMETER_TAG);
				xmlParameter.setAttribute(NAME_ATTR, T1_TIME);
				xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, T1_TIME_TYPE);
				xmlParameter.setDoubleAttribute(VALUE_ATTR, injuryParam.getT1());
				xmlInjury.addChild(xmlParameter);
			}
			if (injuryParam.getT2() != null) {
				xmlParameter = new XMLElement();
				xmlParameter.setName(PARAMETER_TAG);
				xmlParameter.setAttribute(NAME_ATTR, T2_TIME);
				xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, T2_TIME_TYPE);
				xmlParameter.setDoubleAttribute(VALUE_ATTR, injuryParam.getT2());
				xmlInjury.addChild(xmlParameter);
			}
			if (injuryParam.getWindow() != null) {
				xmlParameter = new XMLElement();
				xmlParameter.setName(PARAMETER_TAG);
				xmlParameter.setAttribute(NAME_ATTR, WINDOW_SIZE);
				xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, WINDOW_SIZE_TYPE);
				xmlParameter.setDoubleAttribute(VALUE_ATTR, injuryParam.getWindow());
				xmlInjury.addChild(xmlParameter);
			}
			if (injuryParam.getMaxValue() != null) {
				xmlParameter = new XMLElement();
				xmlParameter.setName(PARAMETER_TAG);
				xmlParameter.setAttribute(NAME_ATTR, MAXIMUM_VALUE);
				xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, MAXIMUM_VALUE_TYPE);
				xmlParameter.setDoubleAttribute(VALUE_ATTR, injuryParam.getMaxValue());
				xmlInjury.addChild(xmlParameter);
			}
			if (injuryParam.getTime() != null) {
				xmlParameter = new XMLElement();
				xmlParameter.setName(PARAMETER_TAG);
				xmlParameter.setAttribute(NAME_ATTR, TIME);
				xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, TIME_TYPE);
				xmlParameter.setDoubleAttribute(VALUE_ATTR, injuryParam.getTime());
				xmlInjury.addChild(xmlParameter);
			}
		}

		/**
		 * @param xmlDocument
		 * @return the INPUTINTRO element
		 */
		private XMLElement createXMLInputIntro(Document xmlDocument) throws Exception {
			// The result nests as INPUTINTRO > MADYMO, with the control-analysis values and
			// defines produced by processXMLInputIntro.
			XMLElement xmlInputIntro = new XMLElement();
			xmlInputIntro.setName(INPUT_INTROSPECTION_TAG);
			xmlInputIntro
			.addChild(processXMLInputIntro(xmlDocument));
			return xmlInputIntro;
		}

		/**
		 * @param xmlSignals
		 * @param block
		 * @param componentsList
		 */
		private void createXMLSignalBlockComponent(XMLElement xmlSignals,
				MADYMOBlockData block, LinkedHashMap componentsList) {

			// The nesting is MODEL > SIGNAL (when the name is non-empty) > POSITION (when the
			// position is non-empty), and type and fullid go on the deepest of these. Example:
			// model "M", empty name, position "P" gives MODEL > POSITION, with type set on
			// POSITION.
			XMLElement currentParent = null;
			XMLElement xmlModel = xmlSignals.getChildbyAttributeValue(MODEL_TAG, NAME_ATTR, block.getModel());
			if (xmlModel == null) {
				xmlModel = new XMLElement();
				xmlModel.setName(MODEL_TAG);
				xmlModel.setAttribute(NAME_ATTR, block.getModel());
				// The model id is set only when the block has an id array. The SIGNAL and POSITION
				// branches read getID()[1] and getID()[2] without that check.
				if (block.getID() != null) {
					xmlModel.setAttribute(ID_ATTR, block.getID()[0]);
				}
				xmlSignals.addChild(xmlModel);
			}
			currentParent = xmlModel;

			if (!block.getName().equals("")) {
				XMLElement xmlSignal = xmlModel.getChildbyAttributeValue(SIGNAL_TAG, NAME_ATTR, block.getName());
				if (xmlSignal == null) {
					xmlSignal = new XMLElement();
					xmlSignal.setName(SIGNAL_TAG);
					xmlSignal.setAttribute(NAME_ATTR, block.getName());
					xmlSignal.setAttribute(ID_ATTR, block.getID()[1]);
					currentParent.addChild(xmlSignal);
				}
				currentParent = xmlSignal;
			}

			// POSITION is always created anew rather than looked up, so two blocks with the same
			// position produce two POSITION elements.
			if (!block.getPosition().equals("")) {
				XMLElement xmlPosition = new XMLElement();
				xmlPosition.setName(POSITION_TAG);
				xmlPosition.setAttribute(NAME_ATTR, block.getPosition());
				xmlPosition.setAttribute(ID_ATTR, block.getID()[2]);
				currentParent.addChild(xmlPosition);
				currentParent = xmlPosition;
			}
			currentParent.setAttribute(TYPE_ATTR, block.getType());
			currentParent.setAttribute(FULL_ID_ATTR, block.getIDString());

			// One COMPONENT is produced per map entry, in insertion order, and each carries the
			// block's full name.
			Iterator components = componentsList.values().iterator();
			while (components.hasNext()) {
				MADYMOSignalComp signal = (MADYMOSignalComp) components.next();
				createXMLSignalComponent(currentParent, signal, block
						.getFullName());
			}
		}

		/**
		 * @param xmlSignal
		 * @param signal
		 */
		private void createXMLSignalComponent(XMLElement xmlSignal,
				MADYMOSignalComp signal, String fullName) {

			// Every component always gets exactly four PARAMETER children in a fixed order: min
			// value, min time, max value, max time. Unlike injury parameters, none of them is
			// optional.
			XMLElement xmlComponent = new XMLElement();
			xmlComponent.setName(COMPONENT_TAG);
			xmlComponent.setAttribute(NAME_ATTR, signal.getIdentifier());
			xmlComponent.setAttribute(FULLNAME_ATTR, fullName);

			XMLElement xmlParameter = new XMLElement();
			xmlParameter.setName(PARAMETER_TAG);
			xmlParameter.setAttribute(NAME_ATTR, MIN_VALUE);
			xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, MIN_VALUE_TYPE);
			xmlParameter.setDoubleAttribute(VALUE_ATTR, signal.getMinValue());
			xmlComponent.addChild(xmlParameter);

			xmlParameter = new XMLElement();
			xmlParameter.setName(PARAMETER_TAG);
			xmlParameter.setAttribute(NAME_ATTR, MIN_TIME);
			xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, MIN_TIME_TYPE);
			xmlParameter.setDoubleAttribute(VALUE_ATTR, signal.getMinTime());
			xmlComponent.addChild(xmlParameter);

			xmlParameter = new XMLElement();
			xmlParameter.setName(PARAMETER_TAG);
			xmlParameter.setAttribute(NAME_ATTR, MAX_VALUE);
			xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, MAX_VALUE_TYPE);
			xmlParameter.setDoubleAttribute(VALUE_ATTR, signal.getMaxValue());
			xmlComponent.addChild(xmlParameter);

			xmlParameter = new XMLElement();
			xmlParameter.setName(PARAMETER_TAG);
			xmlParameter.setAttribute(NAME_ATTR, MAX_TIME);
			xmlParameter.setAttribute(PARAMETER_TYPE_ATTR, MAX_TIME_TYPE);
			xmlParameter.setDoubleAttribute(VALUE_ATTR, signal.getMaxTime());
			xmlComponent.addChild(xmlParameter);

			xmlSignal.addChild(xmlComponent);
		}

		/**
		 * Set MADYMO Launch Args
		 * 
		 * @param pb
		 * @throws IOException
		 */
		private void setMADYMOArg(ProcessBuilder pb) throws IOException {
			
			// On Windows the command becomes: cscript path, //Nologo, driver, executable, deck
			// copy, stdout name, stderr name. Elsewhere the driver path is the first element. This
			// needs inputDeckCopy to be set and executableFile to be non-null, both ensured
			// earlier in createPeakFile.
			if (ShellEnvironment.isWindowsSystem()) {
				pb.command().add(cscriptExe.getCanonicalPath());
				pb.command().add("//Nologo");
			}
			
			pb.command().add(driverFile.getCanonicalPath());
			pb.command().add(executableFile.getCanonicalPath());
			pb.command().add(inputDeckCopy.getCanonicalPath());
			pb.command().add(STDOUT_FILENAME);
			pb.command().add(STDERR_FILENAME);
		}

		/**
		 * Set MADYMO Environment variables
		 * 
		 * @param pb
		 * @throws IOException
		 */
		private void setMADYMOEnv(ProcessBuilder pb) throws IOException {

			// INPUT_DECK_PATH points at the original deck, not the copy the solver is given.
			pb.environment().put("INPUT_DECK_PATH", inputDeckFile.getCanonicalPath());
			if (ShellEnvironment.isWindowsSystem()) {
				// PID_FILE is exported only on Windows. processPidFile expects this file to hold a
				// "pid" property, and without it interrupt kills no external process.
				pidFile = new File(introspectionDir, ".pid");
				pb.environment().put("PID_FILE", pidFile.getCanonicalPath());
				// MADYMO_EXE comes from MADYMOUtils and is set apart from executableFile, which is
				// passed as a command argument. It is omitted when MADYMOUtils returns null.
				File madymoExe = MADYMOUtils.getMADYMOEXEFile();
				if (madymoExe != null) {
					pb.environment().put("MADYMO_EXE", madymoExe.getCanonicalPath());
				}
			}
			pb.environment().put("SOLVER_RUN_OPTIONS",
					MADYMOUtils.getSolverOptions());

			// The deck's own directory is appended to any inherited MADIMCPATH-style include path.
			// Example: an inherited "/opt/inc" on a Unix-like system becomes
			// "/opt/inc:/home/u/decks". If the variable is unset, the value starts with the
			// separator.
			String madincpath = pb.environment().get("MADINCPATH");
			if (madincpath == null) {
				madincpath = "";
			}

			madincpath = madincpath
			+ File.pathSeparator
			+ inputDeckFile.getParentFile().getCanonicalPath();
			pb.environment().put("MADINCPATH", madincpath);

			// The process also receives the introspection directory and the current user name
			// taken from the user.name system property.
			pb.environment().put("APPL_PWD", introspectionDir.getCanonicalPath());
			pb.environment().put("VELROTIX_USER", System.getProperty("user.name"));

			// The OUT/ERR log files are exported as absolute paths inside the introspection
			// directory, only on Windows.
			if (ShellEnvironment.isWindowsSystem()) {
				pb.environment().put("OUT_LOG_FILENAME",
						new File(introspectionDir, OUT_LOG_FILENAME)
						.getCanonicalPath());
				pb.environment().put("ERR_LOG_FILENAME",
						new File(introspectionDir, ERR_LOG_FILENAME)
						.getCanonicalPath());
			}
		}

		/**
		 * @param logger
		 * @throws Exception
		 */
		private void parseLoggerError(Logger logger) throws Exception {

			// The log is scanned line by line until a trimmed line starts with the parser's error
			// marker. Only that first match is logged. If ready() turns false first, the method
			// returns without logging. Any read failure, including a missing log file, is reduced
			// to a single logged message.
			BufferedReader logFileStream = null;
			try {
				String readLine = "";
				logFileStream = new BufferedReader(new FileReader(logFile));
				do {
					if (!logFileStream.ready()) {
						return;
					}
					readLine = logFileStream.readLine();
				} while (!readLine.trim().startsWith(
						MADYMOParser.MADYMO_ERROR_FROM_LOG));
				logger.severe(MADYMO_ERROR_FROM_LOG_LABEL + " "
						+ readLine);
				logger.severe(READ_LOG_LABEL);
			} catch (Exception e) {
				logger.severe(MADYMO_ERROR_READING_LOG_LABEL);
			} finally {
				if (logFileStream != null)
					logFileStream.close();
			}
		}

		/**
		 * @param xml
		 * @throws Exception
		 */
		private void performInputIntrospection(XMLElement xml)
		throws Exception {
			// The parser is configured the same way as in createPeakFile, but this method parses
			// the original deck, so the input part shows the user's TIME_END rather than the
			// rewritten one.
			DocumentBuilderFactory factory = DocumentBuilderFactory
			.newInstance();
			factory.setFeature(
					"http://apache.org/xml/features/dom/defer-node-expansion",
					false);
			factory.setFeature("http://xml.org/sax/features/validation",
					false);
			factory.setFeature("http://xml.org/sax/features/namespaces",
					false);
			factory
			.setFeature(
					"http://apache.org/xml/features/validation/schema",
					false);
			factory
			.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			factory
			.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
					false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			// This first element is replaced by the result of createXMLInputIntro below.
			XMLElement xmlInputIntro = new XMLElement();
			Document xmlDocument = builder.parse(inputDeckFile.toURI()
					.toString());

			xmlInputIntro = createXMLInputIntro(xmlDocument);
			xml.addChild(xmlInputIntro);
		}

		/**
		 * Perform Madymo introspection
		 * 
		 * @param logger
		 * @param xml
		 * @throws Exception
		 */
		private void performOutputIntrospection(Logger logger,
				XMLElement xml) throws Exception {
			// A failure to produce the peak file is logged once and rethrown, which aborts the
			// whole refresh.
			try {
				createPeakFile(logger);
			} catch (Exception e) {
				if (logger != null)
					logger
					.severe(CANNOT_CREATE_PEAKFILE_LABEL);
				throw e;
			}
			// The peak file must exist, be readable and be a regular file. Otherwise an
			// IOException is raised, which run() logs without the preferences hint.
			if (peakFile.exists() && peakFile.canRead()
					&& peakFile.isFile()) {
				if (logger != null) {
					logger.info("");
					logger
					.info(PEAKFILE_INTRO_START_LABEL);
				}

				XMLElement xmlOutputIntro = new XMLElement();
				xmlOutputIntro.setName(OUTPUT_INTROSPECTION_TAG);

				XMLElement xmlMadymo = new XMLElement();
				xmlMadymo.setName(MADYMO_TAG);

				// The parser is closed in every case. Any parse failure is replaced by a generic
				// message, and the original cause is only printed.
				MADYMOParser parser = new MADYMOParser(peakFile);
				try {
					parser.parse();
					LinkedList blockList = parser.getBlockDataArray();
					XMLElement xmlSignals = new XMLElement();
					xmlSignals.setName(SIGNALS_TAG);

					XMLElement xmlInjuries = new XMLElement();
					xmlInjuries.setName(INJURY_PARAMS_TAG);

					Iterator blockIterator = blockList.iterator();
					while (blockIterator.hasNext()) {

						MADYMOBlockData block = (MADYMOBlockData) blockIterator.next();
						LinkedHashMap componentsList = block.getComponents();
						// Only signal and injury blocks are converted. Blocks of any other type
						// are skipped, since the switch has no default.
						switch (block.getBlockType()) {
						case MADYMOBlockData.SIGNAL_BLOCK_TYPE: // signal block
							createXMLSignalBlockComponent(xmlSignals, block, componentsList);
							break;
						case MADYMOBlockData.INJURY_PARAM_BLOCK_TYPE: // injury block
							Iterator components = componentsList.values().iterator();
							while (components.hasNext()) {
								MADYMOInjuryParam injuryParam = (MADYMOInjuryParam) components.next();
								createXMLInjuryComponent(xmlInjuries, injuryParam);
							}
							break;
						}
					}
					// Empty SIGNALS or INJURIES containers are left out, but the MADYMO element is
					// always added, even when both are empty.
					if (xmlSignals.countChildren() != 0) {
						xmlMadymo.addChild(xmlSignals);
					}
					if (xmlInjuries.countChildren() != 0) {
						xmlMadymo.addChild(xmlInjuries);
					}
					xmlOutputIntro.addChild(xmlMadymo);
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception(ERROR_PARSING_PEAK_LABEL);
				} finally {
					parser.close();
				}
				xml.addChild(xmlOutputIntro);
			} else {
				throw new IOException(CANNOT_FIND_PEAKFILE_LABEL);
			}
		}

		/**
		 * The pid file is read as a Properties file with the key "pid". A missing key makes
		 * parseInt fail, and that, like any other error, yields -1.
		 */
		private int processPidFile() {
			try {
				if (pidFile == null || !pidFile.canRead()) {
					return -1;
				}
				FileInputStream stream = new FileInputStream(pidFile);
				Properties table = new Properties();
				try {
					table.load(stream);
					return Integer.parseInt((String) table
							.get("pid"));
				} finally {
					stream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return -1;
			}
		}

		/**
		 * Processes InputDeck file MADYMO tag returning the corresponding
		 * XMLELement of MADYMO tag with the CONTROL_ANALYSIS.TIME attributes
		 * and its relative children tags: DEFINES and DEFINE
		 * 
		 * @param xmlDocument
		 * @return XMLElement
		 */
		private XMLElement processXMLInputIntro(Document xmlDocument) {
			// Accepted CONTROL_ANALYSIS.TIME attributes become child elements named after the
			// attribute, with a display name looked up as "madymo.tree.controlanalysis." plus the
			// lower-cased attribute name. Every other attribute is copied as a plain attribute
			// onto the MADYMO element.
			XMLElement xmlMadymo = new XMLElement();
			xmlMadymo.setName(MADYMO_TAG);

			Element madymoNode = (Element) xmlDocument.getElementsByTagName(MADYMO_TAG)
			.item(0);
			Element controlAnalysisElement = (Element) madymoNode
			.getElementsByTagName(CONTROL_ANALYSIS_TAG).item(0);
			
			ArrayList<String> acceptingAttrs = new ArrayList<String>();
			acceptingAttrs.add(TIME_START_ATTR);
			acceptingAttrs.add(TIME_END_ATTR);
			acceptingAttrs.add(TIME_STEP_ATTR);
			acceptingAttrs.add(MAX_STEP_ATTR);
			acceptingAttrs.add(INT_TOL_ATTR);
			acceptingAttrs.add(CONSTRAINT_TOL_ATTR);
			acceptingAttrs.add(RAMP_ATTR);
			acceptingAttrs.add(RACO_ATTR);
			acceptingAttrs.add(CONTACT_TOL_ATTR);
			
			// take all the attributes of CONTROL_ANALYSIS.TIME
			NamedNodeMap attributes = controlAnalysisElement.getAttributes();			
			for (int i = 0; i < attributes.getLength(); i++) {
				String attrName = attributes.item(i).getNodeName();
				// Example: TIME_STEP="1.0E-4" becomes a TIME_STEP child with VALUE "1.0E-4", while
				// USE_FE_TIME_STEP is not on the list and is copied as an attribute. Child order
				// follows the DOM attribute map's order.
				if (acceptingAttrs.contains(attrName)){
					XMLElement xmlChild = new XMLElement();
					xmlChild.setName(attrName);
					xmlChild.setAttribute(NAME_ATTR, MADYMONodeManager.getString("madymo.tree.controlanalysis." + attrName.toLowerCase()));
					xmlChild.setAttribute(VALUE_ATTR, controlAnalysisElement.getAttribute(attrName));
					xmlMadymo.addChild(xmlChild);
				} else {
					xmlMadymo.setAttribute(attrName, controlAnalysisElement.getAttribute(attrName));
				}
			}

			XMLElement xmlDefines = new XMLElement();
			xmlDefines.setName(DEFINES_TAG);

			// DEFINE elements are collected from anywhere below MADYMO, in document
			// order.
			NodeList defineElements = madymoNode
			.getElementsByTagName(DEFINE_TAG);
			// Each DEFINE gives its VAR_NAME and VALUE. An absent attribute is copied as an empty
			// string.
			for (int i = 0; i < defineElements.getLength(); i++) {
				Element defineElement = (Element) defineElements.item(i);
				XMLElement xmlDefine = new XMLElement();
				xmlDefine.setName(DEFINE_TAG);
				xmlDefine.setAttribute(VAR_NAME_ATTR, defineElement
						.getAttribute(VAR_NAME_ATTR));
				xmlDefine.setAttribute(VALUE_ATTR, defineElement
						.getAttribute(VALUE_ATTR));
				xmlDefines.addChild(xmlDefine);
			}

			// The DEFINES container is added only when the deck has at least one DEFINE.
			if (xmlDefines.countChildren() != 0) {
				xmlMadymo.addChild(xmlDefines);
			}

			return xmlMadymo;

		}
	}
}
