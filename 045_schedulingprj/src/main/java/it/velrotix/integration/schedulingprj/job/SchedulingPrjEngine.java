/*
 * Runs a scheduling project as a batch job and blocks until the run ends. initBatch derives system
 * properties and directories from the project file, opens the project into the shared ProjectXML,
 * builds the workflow geometry, merges run preferences, opens the HTML batch log and copies the
 * project into the job directory. Unless introspection is requested, it then reaches the remote
 * batch server, checks out licenses (each recorded in licenseFetchList), picks the scheduler and
 * RSM plug-ins and fills a SessionContext. startEngine hands these to a SchedulingBPEngine, waits
 * on a one-count latch released by handleEngineEndEvent, then saves the project and disposes
 * everything. Most steps share state through system properties and the ProjectXML singleton, so
 * their order matters.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.frontier.batch.FrontierBatchLog;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.frontier.engine.SchedulingBPEngine;
import it.velrotix.frontier.mva.clustering.ClusteringPlugIn;
import it.velrotix.frontier.mva.som.SOMPlugIn;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.project.ProjectXML;
import it.velrotix.frontier.project.SaveOpenProject;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.frontier.run.properties.RunAnalysisProperties;
import it.velrotix.frontier.schedulers.SchedulerPlugIn;
import it.velrotix.frontier.util.Registry;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.license.EngineLicenseTreeNode;
import it.velrotix.license.LicenseTreeNode;
import it.velrotix.procint.engine.AbstractEngine;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.EngineInfo;
import it.velrotix.procint.engine.EngineUtils;
import it.velrotix.procint.engine.SessionContext;
import it.velrotix.procint.remote.SingleProcessExecutorRemoteInterface;
import it.velrotix.util.Debug;
import it.velrotix.util.IOUtils;
import it.velrotix.util.NamingPatch;
import it.velrotix.util.Resources;
import it.velrotix.util.XMLProperties;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowProjectManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import nanoxml.XMLElement;

public class SchedulingPrjEngine extends AbstractEngine {
	/**
	 * Source project file; its name minus the last four characters becomes the project name in
	 * setProperties.
	 */
	private File prjFile;

	private File jobDir;

	private SchedulingBPEngine schedulingBPEngine;

	private FrontierBatchLog batchLog;

	private SchedulerPlugIn scheduler;

	private Hashtable<String, RSMPlugIn> rsmPlugInHash;

	private WorkflowGeometry workflowGeometry;

	private PlugInLibrary<RSMPlugIn> rsmLibrary;

	/**
	 * Count of one: handleEngineEndEvent releases it and startEngine waits on it, so a later end
	 * event changes nothing.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);

	private final Logger LOGGER = Logger.getLogger(this.getClass().getName());

	private SessionContext sessionContext;

	private File jobLogDir;

	/**
	 * Root parsed from the run preferences file; it stays null when no usable file was given, and
	 * setScheduler then falls back to the registry.
	 */
	private XMLElement batchXMLElement;

	/**
	 * Set through setFBServerURL before initBatch; it may stay null only when introspection is
	 * requested.
	 */
	private String fBServerURL;

	private WorkflowProjectManager workflowProjectManager = new WorkflowProjectManager();

	// feature name -> (level -> checked-out count)
	private HashMap<String, HashMap<Integer, Integer>> licenseFetchList = null;

	/**
	 * Looked up from fBServerURL in initBatch; it stays null during introspection, when no license
	 * is checked out.
	 */
	private SingleProcessExecutorRemoteInterface fbRemote;

	/**
	 * Set through setLicenseTree before a non-introspection initBatch; it supplies the nesting
	 * level, the NPE count and the features to check out.
	 */
	private EngineLicenseTreeNode licenseTree;

	/**
	 * Order matters: setProperties must come first because directory creation, project opening,
	 * geometry, logging and copying all read the properties it sets. With introspection true only
	 * the local setup runs and sessionContext stays null, so startEngine needs a full
	 * initialization.
	 */
	public void initBatch(String engineName, File prjFile,
			File runPreferencesFile, File jobDir, File jobLogDir,
			String prjParamFilePath, NodeLibrary nodeLibrary,
			PlugInLibrary<SchedulerPlugIn> schedulerLibrary,
			PlugInLibrary<DOEPlugIn> doeLibrary,
			PlugInLibrary<RSMPlugIn> rsmLibrary,
			PlugInLibrary<SOMPlugIn> somLibrary,
			PlugInLibrary<ClusteringPlugIn> dendroLibrary, File[] oldBreadCrumb,
			int nestedLevel, Level logLevel, boolean introspection)
			throws Exception {
		this.rsmLibrary = rsmLibrary;
		this.prjFile = prjFile;
		this.jobDir = jobDir;
		this.jobLogDir = jobLogDir;
		licenseFetchList = new HashMap<String, HashMap<Integer, Integer>>();

		workflowProjectManager.setBatch(true);

		// Engine events are handed to a single-threaded executor, which disposeEngine shuts down.
		setEventExecutor(Executors.newSingleThreadExecutor());

		setProperties();
		createPrjDirs();

		openProject(nodeLibrary);

		createGeometry(nodeLibrary);

		// Runs after openProject because it replaces the BATCH_MODE element that opening the
		// project loaded.
		setRunPreferences(runPreferencesFile);

		// A null level is read from BATCH_MODE after the preferences merge, so a preferences file
		// overrides the project's own setting.
		if (logLevel == null) {
			logLevel = extractLogLevelFromInnerPrj();
		}

		createBatchLog(engineName, oldBreadCrumb, logLevel);
		// Comes after createBatchLog because it records the copied path in the log.
		copyProject();

		if (!introspection && getFBServerURL() == null) {
			throw new Exception("Unable to connect to FBatchRemoteServer");
		}

		if (!introspection) {
			fbRemote = (SingleProcessExecutorRemoteInterface) NamingPatch.lookup(getFBServerURL());
			// A first remote call, so an unreachable server fails here before any license is
			// checked out.
			fbRemote.heartBeat();
		}

		if (!introspection) {
			// NPE first, then integration features (which skip names already recorded), then scope
			// features, all at levels taken from licenseTree.
			verifyNPELicense();
			verifyIntegrationLicense();
			verifyScopeFeatures();

			// Reads batchXMLElement, which setRunPreferences filled.
			setScheduler(schedulerLibrary);
			setRSM();

			String projectName = System.getProperty("frontier.prj");
			sessionContext = new SessionContext(null, projectName,
					getWorkflowGeometry(), jobDir, jobLogDir,
					RunAnalysisProperties.isUseOldFileSystem(), rsmLibrary);
			// The session's nesting level is the license tree level, and startEngine checks it
			// against the node preferences' maximum.
			sessionContext.setNestedLevel(licenseTree.getLevel());
			sessionContext.setFBatchServerURL(getFBServerURL());
			sessionContext.setLicenseTree(licenseTree);
			sessionContext.setLogLevel(logLevel);
			initContext();
		}
	}

	/**
	 * Reads LOG_LEVEL from BATCH_MODE/RUN/PROPERTIES and defaults to "FINE" when RUN or the
	 * property is absent. Level.parse takes names such as "WARNING" or numeric strings such as
	 * "800" (INFO) and throws IllegalArgumentException for anything else.
	 */
	private Level extractLogLevelFromInnerPrj() {
		XMLElement batchXMLElement = ProjectXML.getInstance().getChildByTagName(
				"BATCH_MODE");
		XMLElement element = batchXMLElement.getChildByTagName("RUN");
		String logLevelString;
		if (element != null) {
			XMLElement propertiesXMLElement = element
					.getChildByTagName("PROPERTIES");
			logLevelString = XMLProperties.getStringValueFromElement(
					propertiesXMLElement, "LOG_LEVEL", "FINE");
		} else {
			logLevelString = "FINE";
		}
		return Level.parse(logLevelString);
	}

	/**
	 * Checks out one unit of each engine-scope feature at the tree's level and records it as
	 * {level: 1}, replacing any entry already held under that feature name.
	 */
	private void verifyScopeFeatures() throws Exception {
		for (String feature : licenseTree.getEngineScopeFeatures()) {
			fbRemote.checkoutFeatureForLevel(feature, licenseTree.getLevel(), 1);
			HashMap<Integer, Integer> level = new HashMap<Integer, Integer>();
			level.put(licenseTree.getLevel(), 1);
			licenseFetchList.put(feature, level);
		}
	}

	/**
	 * Returns the static design database shared across the process, not a per-engine copy.
	 */
	public FrontierDesignDB getDesignDb() throws Exception {
		return FrontierDesignDB.designDB;
	}

	/**
	 * The log file is <jobLogDir>/<jobName>.html, because frontier.prj.pwd.log was set to the
	 * canonical jobLogDir in setProperties.
	 */
	private void createBatchLog(String jobName, File[] oldBreadCrumb,
			Level logLevel) throws FileNotFoundException {
		File logPWD = new File(System.getProperty("frontier.prj.pwd.log"),
				jobName + ".html");
		batchLog = new FrontierBatchLog(logPWD, oldBreadCrumb, logLevel);
	}

	/**
	 * Skipped when the file is null, unreadable or empty, so the project's own BATCH_MODE settings
	 * stay in force.
	 */
	private void setRunPreferences(File runPreferencesFile) throws Exception {
		if (runPreferencesFile != null && runPreferencesFile.canRead()
				&& runPreferencesFile.length() != 0) {
			batchXMLElement = new XMLElement();
			FileReader reader = new FileReader(runPreferencesFile);
			// The reader is closed in finally so a parse failure does not leave the file open.
			try {
				batchXMLElement.parseFromReader(reader);
			} finally {
				reader.close();
			}

			// Every existing BATCH_MODE child is removed first, so later
			// getChildByTagName("BATCH_MODE") lookups find the preferences' element.
			ProjectXML.getInstance().removeChildrenFromParent("BATCH_MODE");
			ProjectXML.getInstance().addChild(
					batchXMLElement.getChildByTagName("BATCH_MODE"));
		}
	}

	/**
	 * Copies run and RSM options from BATCH_MODE into session attributes. Missing boolean flags
	 * default to true, CLEAR_DESIGN_DIR to "never", KEEP_FILES to an empty string and
	 * RSM_PERCENTAGE to 0. It must run after setScheduler because the chosen scheduler is stored
	 * too.
	 */
	private void initContext() {
		XMLElement batchXMLElement = ProjectXML.getInstance().getChildByTagName(
				"BATCH_MODE");
		XMLElement element = batchXMLElement.getChildByTagName("RUN");
		XMLElement propertiesXMLElement = element
				.getChildByTagName("PROPERTIES");
		boolean saveErrors = XMLProperties.getBooleanValueFromElement(
				propertiesXMLElement, "SAVE_ERROR_DESIGNS", true);
		boolean saveRepeated = XMLProperties.getBooleanValueFromElement(
				propertiesXMLElement, "SAVE_REPEATED_DESIGNS", true);
		boolean evalRepeatedDes = XMLProperties.getBooleanValueFromElement(
				propertiesXMLElement, "CHECK_REPEATED_DESIGNS", true);
		boolean evaluateUnfeasible = XMLProperties.getBooleanValueFromElement(
				propertiesXMLElement, "EVAL_UNFEASIBLE_DESIGNS", true);
		boolean forceErrorDesignsToNaN = XMLProperties
				.getBooleanValueFromElement(propertiesXMLElement,
						"FORCE_ERROR_DESIGNS_TO_NAN", true);
		String clearDesignDir = XMLProperties.getStringValueFromElement(
				propertiesXMLElement, "CLEAR_DESIGN_DIR", "never");

		String keepFiles = XMLProperties.getStringValueFromElement(
				propertiesXMLElement, "KEEP_FILES", "");

		element = batchXMLElement.getChildByTagName("RSM");
		propertiesXMLElement = element.getChildByTagName("PROPERTIES");
		int rsmPercent = XMLProperties.getIntValueFromElement(
				propertiesXMLElement, "RSM_PERCENTAGE", 0);

		// Quick-run is always off for these batch sessions.
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.quickrun", false);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.scheduler", scheduler);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.save.errors", saveErrors);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.save.repeated.errors", saveRepeated);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.eval.repeated", evalRepeatedDes);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.eval.unfeasible", evaluateUnfeasible);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.force.error.designs.to.nan", forceErrorDesignsToNaN);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.keep.files", keepFiles);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.clear.design.dir", clearDesignDir);
		sessionContext.setAttribute("it.velrotix.frontier.scheduling.rsm.percentage", rsmPercent);
	}

	/**
	 * Checks out the tree's required number of concurrent designs as one request. With 4 required
	 * at level 1, the log reads "Get 4 NPE at level 1" and the map holds mf_batch_npe -> {1: 4},
	 * which checkinLicense later returns as one check-in of 4.
	 */
	private void verifyNPELicense() throws Exception {
		int nConcDes = licenseTree.getRequiredNPE();
		fbRemote.checkoutFeatureForLevel("mf_batch_npe", licenseTree.getLevel(),
				nConcDes);
		batchLog.addLicenseMessage("Get " + nConcDes + " NPE at level "
				+ licenseTree.getLevel());
		HashMap<Integer, Integer> level = new HashMap<Integer, Integer>();
		level.put(licenseTree.getLevel(), nConcDes);
		licenseFetchList.put("mf_batch_npe", level);
	}

	/**
	 * Returns each recorded feature at each recorded level with its count, then clears the map so
	 * a second call does nothing. A RemoteException is printed and the loop moves to the next
	 * feature, leaving the remaining levels of that feature unreturned. During introspection the
	 * map is empty, so fbRemote is never used.
	 */
	private void checkinLicense() {
		for (String key : licenseFetchList.keySet()) {
			try {
				HashMap<Integer, Integer> levels = licenseFetchList.get(key);
				for (Integer level : levels.keySet()) {
					fbRemote.checkinFeatureForLevel(key, level,
							levels.get(level));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		licenseFetchList.clear();
	}

	private void setProperties() throws Exception {
		String prjFileName = prjFile.getName();
		// Strips a four-character extension, e.g. "wing.prj" gives "wing".
		String prjName = prjFileName.substring(0, prjFileName.length() - 4);

		System.setProperty("frontier.prj", prjName);
		
		// The job's working and process directories are both jobDir.
		System.setProperty("frontier.prj.pwd", this.jobDir.getCanonicalPath());
		// frontier.prj.file names the project copy inside jobDir; copyProject writes it and
		// saveProject saves to it.
		File newPrjfile = new File(this.jobDir, prjFileName);
		System.setProperty("frontier.prj.file", newPrjfile.getCanonicalPath());
		System.setProperty("frontier.prj.pwd.proc",
				this.jobDir.getCanonicalPath());
		System.setProperty("frontier.prj.pwd.log", this.jobLogDir.getCanonicalPath());

		// frontier.prj.pwd.scheduler.name must already be set; it names the scheduler's
		// subdirectory under both jobDir and jobLogDir.
		File schedProcDir = new File(this.jobDir,
				System.getProperty("frontier.prj.pwd.scheduler.name"));
		System.setProperty("frontier.prj.scheduler.proc",
				schedProcDir.getCanonicalPath());

		File schedLogDir = new File(this.jobLogDir,
				System.getProperty("frontier.prj.pwd.scheduler.name"));
		System.setProperty("frontier.prj.scheduler.log", schedLogDir.getCanonicalPath());

		// Each design database path is the project name plus a postfix taken from another system
		// property, e.g. "wing" followed by the value of frontier.prj.ddes.postfix.
		File file = new File(this.jobDir, prjName
				+ System.getProperty("frontier.prj.ddes.postfix"));
		System.setProperty("frontier.prj.ddes", file.getCanonicalPath());

		file = new File(this.jobDir, prjName
				+ System.getProperty("frontier.prj.dddb.postfix"));
		System.setProperty("frontier.prj.dddb", file.getCanonicalPath());

		file = new File(this.jobDir, prjName
				+ System.getProperty("frontier.prj.des.postfix"));
		System.setProperty("frontier.prj.des", file.getCanonicalPath());

		file = new File(this.jobDir, prjName
				+ System.getProperty("frontier.prj.ddb.postfix"));
		System.setProperty("frontier.prj.ddb", file.getCanonicalPath());

		file = new File(this.jobDir, prjName
				+ System.getProperty("frontier.prj.rdes.postfix"));
		System.setProperty("frontier.prj.rdes", file.getCanonicalPath());

		file = new File(this.jobDir, prjName
				+ System.getProperty("frontier.prj.rddb.postfix"));
		System.setProperty("frontier.prj.rddb", file.getCanonicalPath());
	}

	/**
	 * Each directory either exists or is created with its parents, otherwise the job stops with an
	 * exception. The "created" message also appears when the directory already existed, and since
	 * pwd and proc are the same path, the second check finds it present.
	 */
	private void createPrjDirs() throws Exception {
		File prjPwdDir = new File(System.getProperty("frontier.prj.pwd"));
		File procDir = new File(System.getProperty("frontier.prj.pwd.proc"));
		File logDir = new File(System.getProperty("frontier.prj.pwd.log"));

		if (!prjPwdDir.exists() && !prjPwdDir.mkdirs()) {
			Debug.printOut(Resources.shared.getString("fbatch.mkdir.error")
					+ ": " + prjPwdDir.getAbsolutePath());
			throw new Exception("FATAL ERROR : Can not create dir "
					+ prjPwdDir.getAbsolutePath());
		} else {
			Debug.printOut(Resources.shared.getString("fbatch.mkdir.created")
					+ ": " + prjPwdDir.getAbsolutePath());
		}

		if (!procDir.exists() && !procDir.mkdirs()) {
			Debug.printOut(Resources.shared.getString("fbatch.mkdir.error")
					+ ": " + procDir.getAbsolutePath());
			throw new Exception("FATAL ERROR : Can not create dir "
					+ procDir.getAbsolutePath());
		} else {
			Debug.printOut(Resources.shared.getString("fbatch.mkdir.created")
					+ ": " + procDir.getAbsolutePath());
		}

		if (!logDir.exists() && !logDir.mkdirs()) {
			Debug.printOut(Resources.shared.getString("fbatch.mkdir.error")
					+ ": " + logDir.getAbsolutePath());
			throw new Exception("FATAL ERROR : Can not create dir "
					+ logDir.getAbsolutePath());
		} else {
			Debug.printOut(Resources.shared.getString("fbatch.mkdir.created")
					+ ": " + logDir.getAbsolutePath());
		}
	}

	/**
	 * Unmarshalling runs even without a WORKFLOW element, but the geometry is built only when one
	 * exists; otherwise workflowGeometry stays null. The job directory serves as its temp
	 * directory.
	 */
	private void createGeometry(NodeLibrary nodeLibrary) throws Exception {
		File tempDir = new File(System.getProperty("frontier.prj.pwd"));
		XMLElement projectXML = ProjectXML.getInstance();
		XMLElement workflowXML = projectXML.getChildByTagName("WORKFLOW");

		workflowProjectManager.unmarshal(workflowXML);

		if (workflowXML != null) {
			XMLElement geometryXML = workflowXML
					.getChildByTagName("GEOMETRY");
			workflowGeometry = new DefaultWorkflowGeometry(null, nodeLibrary);
			workflowGeometry.setTempDir(tempDir);
			workflowGeometry.parseGeometryElement(geometryXML, null);
		}
	}

	/**
	 * When less than 100 percent of designs are served by RSMs, a single mf_integration_all
	 * license is tried first and, once checked out, ends the method. A RemoteException there is
	 * logged and the per-feature path follows. At 100 percent, or when the all-in-one feature is
	 * absent, one unit of each non-null, not yet recorded first-level node feature is checked out
	 * at that node's level.
	 */
	private void verifyIntegrationLicense() throws Exception {
		HashMap<Integer, Integer> level;
		if (EngineUtils.getRSMPercent(ProjectXML.getInstance().getChildByTagName("BATCH_MODE")) < 100) {
			ArrayList<String> workflowGeometryNestedMap = new ArrayList<String>();
			workflowGeometryNestedMap.add(WorkflowProjectManager
					.MD5(workflowGeometry.toString()));
			try {
				if (fbRemote.isIntegrationAllPresent()) {
					fbRemote.checkoutFeatureForLevel("mf_integration_all",
							licenseTree.getLevel(), 1);
					level = new HashMap<Integer, Integer>();
					level.put(licenseTree.getLevel(), 1);
					licenseFetchList.put("mf_integration_all", level);
					return;
				}
			} catch (RemoteException re) {
				batchLog.addErrorMessage(re.getMessage());
			}

		}
		for (LicenseTreeNode node : ((EngineLicenseTreeNode) licenseTree)
				.getFirstLevelNodes()) {
			if (node != null) {
				for (String feature : node.getFeatures()) {
					if (feature != null
							&& !licenseFetchList.containsKey(feature)) {
						fbRemote.checkoutFeatureForLevel(feature,
								node.getLevel(), 1);
						level = new HashMap<Integer, Integer>();
						level.put(node.getLevel(), 1);
						licenseFetchList.put(feature, level);
					}
				}
			}
		}
	}

	/**
	 * Opens the original file with the job directory as project directory, which loads the shared
	 * ProjectXML. IOException and ClassNotFoundException become an Exception carrying the
	 * canonical path and different message keys.
	 */
	private void openProject(NodeLibrary nodeLibrary) throws Exception {
		File projectDir = new File(System.getProperty("frontier.prj.pwd"));
		SaveOpenProject sop = new SaveOpenProject(prjFile, projectDir);
		Debug.printOut(Resources.shared.getString("fbatch.open.prj") + ": "
				+ prjFile.getName());
		try {
			sop.open(nodeLibrary, false, workflowProjectManager);
		} catch (IOException ex) {
			String errorStr = Resources.shared
					.getString("joption.error.prjOpeningError")
					+ " "
					+ sop.getPrjFile().getCanonicalPath() + "\n" + ex.toString();
			Debug.printOut("FATAL ERROR - " + errorStr);
			throw new Exception("FATAL ERROR - " + errorStr, ex);
		} catch (ClassNotFoundException ex) {
			String errorStr = Resources.shared
					.getString("joption.error.PrjFormatError")
					+ " "
					+ sop.getPrjFile().getCanonicalPath() + "\n" + ex.toString();
			Debug.printOut("FATAL ERROR - " + errorStr);
			throw new Exception("FATAL ERROR - " + errorStr, ex);
		}
		Debug.printOut(Resources.shared.getString("fbatch.open.prj.loaded")
				+ ": " + prjFile.getName());
	}

	/**
	 * Copies the original file unchanged to frontier.prj.file; saveProject later overwrites that
	 * copy with the run's state.
	 */
	private void copyProject() throws Exception {
		File newPrjFile = new File(System.getProperty("frontier.prj.file"));
		IOUtils.copyFile(prjFile, newPrjFile);
		batchLog.addSaveProject(newPrjFile.getAbsolutePath());
	}

	/**
	 * An IOException is logged but not rethrown, so disposeEngine still runs after a failed save;
	 * the save path is recorded in the log either way.
	 */
	private void saveProject() {
		File prjFile = new File(System.getProperty("frontier.prj.file"));
		SaveOpenProject sop = new SaveOpenProject(prjFile,
				workflowGeometry.getTempDir());
		try {
			sop.save(workflowGeometry, false, workflowProjectManager);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Error saving geometry", ex);
			String errorStr = Resources.shared
					.getString("joption.error.prjSavingError")
					+ " " + sop.getPrjFile().getName() + "\n" + ex.toString();
			batchLog.addMessage("FATAL ERROR - " + errorStr);
			Debug.printOut("FATAL ERROR - " + errorStr);
		}
		batchLog.addSaveProject(prjFile.getAbsolutePath());
	}

	/**
	 * With run preferences, the SCHEDULER marked default="true", or the only one, is used,
	 * otherwise the first; three unmarked entries select index 0. Without preferences, the class
	 * name comes from the registry key frontier.selected.scheduler. Exceptions and Errors such as
	 * a missing class are both rethrown as an Exception under separate message keys.
	 */
	private void setScheduler(PlugInLibrary<SchedulerPlugIn> schedulerLibrary)
			throws Exception {
		try {
			if (batchXMLElement != null) {
				ArrayList<XMLElement> dpiList = batchXMLElement
						.getAllChildrenByTagName("SCHEDULER");
				for (XMLElement schedulerXML : dpiList) {
					if (schedulerXML.getBooleanAttribute("default", false)
							|| (dpiList.size() == 1)) {
						XMLElement dpiXML = schedulerXML
								.getChildByTagName("PLUG_IN");
						scheduler = schedulerLibrary
								.newInstance(dpiXML);
						scheduler.setPregistry();
						break;
					}
				}
				// Reached when no entry matched in the loop; a preferences file with no SCHEDULER
				// at all leaves scheduler null and prints no banner.
				if (scheduler == null && dpiList.size() != 0) {
					XMLElement schedulerDPI = dpiList.get(0);
					XMLElement dpiXML = schedulerDPI
							.getChildByTagName("PLUG_IN");
					scheduler = schedulerLibrary
							.newInstance(dpiXML);
					scheduler.setPregistry();
				}
			} else {
				String pluginClassName = (String) Registry.pregistry
						.getRegistryObject("frontier.selected.scheduler");

				if (pluginClassName == null) {
					Debug.printOut("WARNING - SCHEDULER NOT DEFINED!");
					throw new Exception("WARNING - SCHEDULER NOT DEFINED!");
				}

				scheduler = schedulerLibrary.newInstance(pluginClassName);
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error setting scheduler", ex);
			String errorStr = Resources.shared.getString("ERROR#0435");
			batchLog.addMessage("FATAL ERROR - " + errorStr);
			Debug.printOut("FATAL ERROR - " + errorStr);
			throw new Exception("FATAL ERROR - " + errorStr, ex);
		} catch (Error ex) {
			LOGGER.log(Level.SEVERE, "Error setting scheduler", ex);
			String errorStr = Resources.shared.getString("ERROR#0434");
			batchLog.addMessage("FATAL ERROR - " + errorStr);
			Debug.printOut("FATAL ERROR - " + errorStr);
			throw new Exception("FATAL ERROR - " + errorStr, ex);
		}

		if (scheduler != null) {
			Debug.printOut(Resources.shared.getString("plugin.startSep"));
			Debug.printOut(Resources.shared.getString("plugin.class") + " "
					+ scheduler.fpi_getPlugInClassName());
			Debug.printOut(Resources.shared.getString("plugin.id") + " "
					+ scheduler.fpi_getPlugInName());
			Debug.printOut(Resources.shared.getString("plugin.description")
					+ " " + scheduler.fpi_getPlugInDesc());
			Debug.printOut(Resources.shared.getString("plugin.endSep"));
		}
	}

	/**
	 * Runs only when the RSM percentage is above 0. It loads functions grouped by output name and
	 * then function name, applies the default choices from the RSM_FUNCTION elements, keeps one
	 * default per output, and then, for each design output, validates the default function's
	 * inputs and instantiates its plug-in. Every failure is logged and thrown.
	 */
	private void setRSM() throws Exception {

		if (EngineUtils.getRSMPercent(ProjectXML.getInstance()
				.getChildByTagName("BATCH_MODE")) > 0) {
			rsmPlugInHash = new Hashtable<String, RSMPlugIn>();
			Hashtable<String, Hashtable<String, RsmFunction>> rsmHash = RSMUtils
					.getRSMsHashtable();

			if (rsmHash == null || rsmHash.isEmpty()) {
				batchLog.addMessage("FATAL ERROR - RSM NOT FOUND");
				Debug.printOut("FATAL ERROR - RSM NOT FOUND");
				throw new Exception("FATAL ERROR - RSM NOT FOUND");
			}

			XMLElement batchXMLElement = ProjectXML.getInstance()
					.getChildByTagName("BATCH_MODE");
			XMLElement rsmXMLElement = batchXMLElement.getChildByTagName("RSM");
			Enumeration<XMLElement> rsmFunctionXMLElements = rsmXMLElement
					.enumerateChildrenByTagName("RSM_FUNCTION");
			while (rsmFunctionXMLElements.hasMoreElements()) {
				XMLElement rsmFunctionXMLElement = rsmFunctionXMLElements
						.nextElement();
				String outName = rsmFunctionXMLElement
						.getStringAttribute("output_name");
				String rsmName = rsmFunctionXMLElement
						.getStringAttribute("rsm_name");
				String rsmClass = rsmFunctionXMLElement
						.getStringAttribute("rsm_class");
				boolean isDefaultRsm = rsmFunctionXMLElement
						.getBooleanAttribute("default", false);
				Hashtable<String, RsmFunction> rsmFunctions = rsmHash
						.get(outName);
				// Only elements marked default change anything, and only for outputs that have
				// loaded functions.
				if (rsmFunctions != null) {
					if (isDefaultRsm) {
						Enumeration<RsmFunction> rsmFunctionElements = rsmFunctions.elements();
						while (rsmFunctionElements.hasMoreElements()) {
							RsmFunction rsmFunction = rsmFunctionElements.nextElement();
							// A function with the requested name but a different plug-in class
							// aborts the run.
							if (rsmFunction.getName().equals(rsmName)
									&& !rsmClass.equals(rsmFunction
											.getPlugInClassName())) {
								throw new Exception("RSM CLASS MISSMATCH! "
										+ rsmClass
										+ " "
										+ rsmFunction.getPlugInClassName());
							}
							// Every function of the output is reset, so only the named one stays
							// default: for "drag" with A and B and rsm_name B, A becomes false and
							// B true.
							rsmFunction.setDefaultFunction(rsmFunction.getName()
									.equals(rsmName));
						}
					}
				}
			}

			// keep exactly one default function per output: the first marked
			// default, otherwise the last one enumerated
			for (String outName : rsmHash.keySet()) {
				Hashtable<String, RsmFunction> rsmFunctions = rsmHash
						.get(outName);
				if (rsmFunctions != null) {
					Enumeration<RsmFunction> rsmFunctionElements = rsmFunctions.elements();
					while (rsmFunctionElements.hasMoreElements()) {
						RsmFunction rsmFunction = rsmFunctionElements.nextElement();
						if (rsmFunction.isDefaultFunction()) {
							while (rsmFunctionElements.hasMoreElements()) {
								RsmFunction function = rsmFunctionElements.nextElement();
								function.setDefaultFunction(false);
							}
							break;
						} else if (!rsmFunctionElements.hasMoreElements()) {
							rsmFunction.setDefaultFunction(true);
						}
					}
				}
			}

			// Every output variable of the design database must have functions; outputs known only
			// to the RSM table are ignored.
			int nOut = FrontierDesignDB.designDB
					.getGoals().getOutputVarsCount();
			for (int i = 0; i < nOut; i++) {
				String outName = FrontierDesignDB.designDB
						.getGoals().getOutputVarAt(i).getName();
				Hashtable<String, RsmFunction> rsmFunctions = rsmHash
						.get(outName);
				if (rsmFunctions == null) {
					String message = "FATAL ERROR - RSM NOT FOUND FOR OUTPUT VARIABLE "
							+ outName;
					batchLog.addMessage(message);
					Debug.printOut(message);
					throw new Exception(message);
				} else {
					RsmFunction rsmFunction = null;
					Enumeration<RsmFunction> rsmFunctionElements = rsmFunctions.elements();
					while (rsmFunctionElements.hasMoreElements()) {
						RsmFunction candidate = rsmFunctionElements.nextElement();
						if (candidate.isDefaultFunction()) {
							rsmFunction = candidate;
							break;
						}
					}

					if (rsmFunction == null) {
						String message = "FATAL ERROR - RSM NOT FOUND FOR OUTPUT VARIABLE "
								+ outName;
						batchLog.addMessage(message);
						Debug.printOut(message);
						throw new Exception(message);
					}

					// A negative index means the design database has no input of that name.
					Iterator<String> iterator = java.util.Arrays.asList(rsmFunction
							.getInputVariableNames()).iterator();
					while (iterator.hasNext()) {
						String name = iterator.next();
						if (FrontierDesignDB.designDB
								.getGoals().getInputVarIndex(name) < 0) {
							String message = "FATAL ERROR - RSM "
									+ rsmFunction.getName()
									+ " INPUT VARIABLE NOT FOUND " + name;
							batchLog.addMessage(message);
							Debug.printOut(message);
							throw new Exception(message);
						}
					}

					RSMPlugIn rsmPlugIn;
					try {
						rsmPlugIn = rsmLibrary
								.newInstance(rsmFunction.getPlugInClassName());
						rsmPlugIn.setRsmFunction(rsmFunction);
					} catch (Exception ex) {
						String errorStr = "FATAL ERROR - "
								+ Resources.shared.getString("ERROR#0435") + " "
								+ rsmFunction.getPlugInClassName();
						batchLog.addMessage(errorStr);
						Debug.printOut(errorStr);
						throw new Exception(errorStr);
					} catch (Error ex) {
						String errorStr = "FATAL ERROR - "
								+ Resources.shared.getString("ERROR#0434") + " "
								+ rsmFunction.getPlugInClassName();
						batchLog.addMessage(errorStr);
						Debug.printOut(errorStr);
						throw new Exception(errorStr);
					}

					// Keyed by the function's output variable name; the table goes to
					// SchedulingBPEngine in startEngine.
					rsmPlugInHash.put(rsmFunction.getOutputVariableName(),
							rsmPlugIn);

					Debug.printOut(Resources.shared
							.getString("plugin.startSep"));
					Debug.printOut(Resources.shared.getString("plugin.class")
							+ " " + rsmPlugIn.fpi_getPlugInClassName());
					Debug.printOut(Resources.shared.getString("plugin.id") + " "
							+ rsmPlugIn.fpi_getPlugInName());
					Debug.printOut(Resources.shared.getString("plugin.outvar")
							+ " " + rsmFunction.getOutputVariableName());
					Debug.printOut(Resources.shared.getString("plugin.endSep"));

				}

			}

		}

	}

	/**
	 * Null until startEngine runs.
	 */
	public SchedulingBPEngine getSchedulingLogic() {
		return this.schedulingBPEngine;
	}

	/**
	 * Valid only after startEngine has created the logic engine.
	 */
	public int getSchedulerLastRequestedId() {
		return this.schedulingBPEngine.getSchedulerLastRequestedId();
	}

	/**
	 * Ignored before startEngine.
	 */
	public void setSchedulerLastRequestedId(int id) {
		if (this.schedulingBPEngine != null) {
			this.schedulingBPEngine.setSchedulerLastRequestedId(id);
		}
	}

	public SessionContext getSessionContext() {
		return this.sessionContext;
	}

	/**
	 * Releases the wait in startEngine; the event itself is not inspected.
	 */
	public void handleEngineEndEvent(EngineEndEvent logicEvent) {

		this.latch.countDown();
	}

	/**
	 * Refuses to start at or beyond the allowed nesting: with a maximum of 3, level 3 throws.
	 * Otherwise it starts the logic engine, blocks until the end event, then saves and disposes on
	 * this thread.
	 */
	public void startEngine() throws Exception {

		int nestedLevel = sessionContext.getNestedLevel();

		if (nestedLevel >= SchedulingPrjNodeManager.getNodePreferences()
				.getMaxAllowedNestedLevels()) {
			throw new Exception("Max nested SchedulingPrj levels exceeded! ("
					+ nestedLevel + ")");
		}

		this.schedulingBPEngine = new SchedulingBPEngine(workflowGeometry,
				this.batchLog, this.rsmPlugInHash, this.sessionContext);
		this.schedulingBPEngine.setParentEngine(this);
		this.schedulingBPEngine.startEngine();

		latch.await();

		saveProject();
		disposeEngine();
	}

	/**
	 * Licenses are checked in before the executor stops and the log closes, so the check-in
	 * warning is still written. The workflow directory is then deleted.
	 */
	public void disposeEngine() {
		if (batchLog != null) {
			batchLog.addWarningMessage("Checkin Licenses SchedulingPrj");
		}
		checkinLicense();
		getEventExecutor().shutdown();
		if (batchLog != null) {
			batchLog.addWarningMessage("Disposing SchedulingPrj");
			batchLog.close();
		}
		if (this.scheduler != null) {
			this.scheduler.fpi_dispose();
		}
		IOUtils.deleteAll(workflowGeometry.getWorkflowDir());

	}

	/**
	 * Does nothing before startEngine; otherwise it is delegated to the logic engine.
	 */
	public void killEngine() {
		if (this.schedulingBPEngine != null) {
			this.schedulingBPEngine.killEngine();
		}
	}

	protected EngineInfo createEngineInfo() {
		// The engine id is this object's hash code as a string, and the job directory is reported
		// as the working path.
		return new EngineInfo(String.valueOf(this.hashCode()), this.getClass()
				.getSimpleName(), "", jobDir.getAbsolutePath(),
				getStartTime(), -1);
	}

	private String getFBServerURL() {
		return fBServerURL;
	}

	public void setFBServerURL(String fBServerURL) {
		this.fBServerURL = fBServerURL;
	}

	public void setLicenseTree(EngineLicenseTreeNode licenseTree) {
		this.licenseTree = licenseTree;
	}

	public EngineLicenseTreeNode getLicenseTree() {
		return this.licenseTree;
	}

	public WorkflowGeometry getWorkflowGeometry() {
		return workflowGeometry;
	}

}
