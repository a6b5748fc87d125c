/*
 * Holds the simulation add-in and a map from study names to study-manager indexes, which
 * loadStudies fills. Every other operation looks a study up by name, opens a fresh model document
 * and study manager, and releases them again, so setUnitSystem and loadStudies must come before
 * name lookups. The inner introspection builder walks the loaded names, activates each study and
 * gathers its input and output trees under two XML roots. Each study object handed out must be
 * released by its receiver.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.activex.study.CWStudyDropTest;
import it.velrotix.integration.solidworks.activex.study.CWStudyNonLinear;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.jobagent.dispatcher.log.IntegrationLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CosmosWorks extends ActiveXAdapter {

	/**
	 * Non-static inner class: it reads the outer studiesMap and time-consuming flag and calls the
	 * outer setActiveStudy, so loadStudies must run before createTrees.
	 */
	public class SimulationIntrospectionBuilder {
		private Element inputTree;
		private Element outputTree;
		private Document document;
		private IntegrationLogger integrationLogger;
		
		public SimulationIntrospectionBuilder(IntegrationLogger integrationLogger) throws ParserConfigurationException {
			super();
			this.integrationLogger = integrationLogger;
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Both trees live in this private empty document, and nodes from the study trees are
			// imported into it.
			this.document = documentBuilder.newDocument();
		}
		
		/**
		 * Rebuilds both roots on each call; studies are visited in HashMap key order, which is not
		 * the order they were loaded in.
		 */
		public void createTrees() throws Exception {
			// Build the input and output trees for all the studies
			String labelKey = "solidworks.label.parameter." + "simulation";
			String tmpname = SolidWorksNodeManager.getString(labelKey.trim());
			inputTree = document.createElement("ELEMENT");
			inputTree.setAttribute("name", tmpname);
			inputTree.setAttribute("label", tmpname);
			inputTree.setAttribute("key", "simulation");
			
			outputTree = document.createElement("ELEMENT");
			outputTree.setAttribute("name", tmpname);
			outputTree.setAttribute("label", tmpname);
			outputTree.setAttribute("key", "simulation");
		
			if (hasTimeConsumingStudies) {
				integrationLogger.warning(WARNING_MESSAGE_FOR_WAITING);
			}
			
			for (String studyName : studiesMap.keySet()) {
				CWStudy study = getStudyByName(studyName);
				try {
					integrationLogger.info(MESSAGE_STUDY_FOUND + " " + studyName);
					System.out.println(MESSAGE_STUDY_FOUND + " " + studyName);
					int index = study.getIndex();
					setActiveStudy(index);
					Element studyInputTree = study.createInputTree();
					Element studyOutputTree = study.createOutputTree();
					// importNode deep-copies each study tree into this builder's document, so the
					// nodes can be appended whatever document created them.
					inputTree.appendChild(document.importNode(studyInputTree, true));
					outputTree.appendChild(document.importNode(studyOutputTree, true));
				} finally {
					// Released even when tree creation throws; the exception then ends the loop
					// and the remaining studies are not added.
					study.safeRelease();
				}
			}
		}
		
		/**
		 * Returns a deep copy, so callers can't change the stored root; null until createTrees has
		 * run.
		 */
		public Node getInputTree() throws ParserConfigurationException {
			if (inputTree != null) {
				return document.importNode(inputTree, true);
			} else {
				return null;
			}
		}
		
		public Node getOutputTree() throws ParserConfigurationException {
			if (outputTree != null) {
				return document.importNode(outputTree, true);
			}
			else {
				return null;
			}
		}
	}
	
	private static final int NOT_ATTACHED = 0;
	private static final String ERROR_CANNOT_LOAD_STUDY=SolidWorksNodeManager.getString("solidworks.error.load_study");
	private static final String ERROR_ACTIVEX_STUDY_COUNT=SolidWorksNodeManager.getString("solidworks.error.activex.study_count");
	private static final String ERROR_ACTIVEX_STUDY_MANAGER=SolidWorksNodeManager.getString("solidworks.error.activex.study_manager");
	private static final String ERROR_ACTIVEX_DOCUMENT=SolidWorksNodeManager.getString("solidworks.error.activex.document");
	private static final String ERROR_ACTIVEX_SIMULATION_OBJECT=SolidWorksNodeManager.getString("solidworks.error.activex.simulation");
	private static final String MESSAGE_STUDY_FOUND=SolidWorksNodeManager.getString("solidworks.intro.message.study.found");
	private static final String WARNING_MESSAGE_FOR_WAITING=SolidWorksNodeManager.getString("solidworks.introspection.wait.message");
	@SuppressWarnings("unused")
	private static final String WARNING_TITLE_FOR_WAITING=SolidWorksNodeManager.getString("solidworks.introspection.wait.title");
	
	/**
	 * Maps each name to its study-manager index; a later study with the same name overwrites the
	 * earlier entry. Package-visible so the inner builder can read it.
	 */
	HashMap<String, Integer> studiesMap = new HashMap<String, Integer>();
	private int unitSystem;
	private File resultDir;
	private boolean hasTimeConsumingStudies = false;

	public CosmosWorks(Variant callResult) throws Exception {
		super(callResult);
	}
	
	public void setWorkingDir(File file) {
		this.resultDir=file;
	}
	
	/**
	 * Unboxed on assignment, so a null argument throws NullPointerException; set it before
	 * loadStudies, because each study manager receives the value when it is created.
	 */
	public void setUnitSystem(Integer unitSystem) {
		this.unitSystem = unitSystem;
	}
	
	public CWModelDoc getCWModelDoc() throws Exception {
		return new CWModelDoc(getProperty("ActiveDoc", new Object[] {}));
	}
	
	public String getVersionNumber() {
		return getStringProperty("VersionNumber");
	}
	
	/**
	 * The indexes recorded are manager indexes, not positions among supported studies: with type
	 * codes 0, 4, 1 the two kept studies map to 0 and 2.
	 */
	public void loadStudies() throws Exception {
		CWModelDoc cwModelDoc = null;
		CWStudyManager cwStudyMng = null;
		try {
			cwModelDoc = getCWModelDoc();
			cwStudyMng = cwModelDoc.getStudyManager(this.unitSystem);
			
			// Get studies from simulation package
			int studyCount = cwStudyMng.getStudyCount();
			for (int i = 0; i < studyCount; i++) {
				CWStudy cwStudy = cwStudyMng.getStudy(i);
				if ( cwStudy == null ) {
					// Studies of an unsupported analysis type are skipped
					continue;
				}
				try {
					if ((cwStudy instanceof CWStudyDropTest) || (cwStudy instanceof CWStudyNonLinear)) { 
						this.hasTimeConsumingStudies = true;
					}
					cwStudy.setResultDir(this.resultDir);
					studiesMap.put(cwStudy.getName(), i);
				} finally {
					// Only the name and index are kept, so each study object is released right
					// after it is recorded.
					cwStudy.safeRelease();
				}
			}
		} finally {
			if (cwModelDoc != null) {
				cwModelDoc.safeRelease();
			}
	
			if (cwStudyMng != null) {			
				cwStudyMng.safeRelease();
			}
		}
	}

	/**
	 * Throws when the name was never loaded; otherwise it fetches a new study object that the
	 * caller must release, or returns null if its type code is no longer supported.
	 */
	public CWStudy getStudyByName(String name) throws Exception {
		Integer index = studiesMap.get(name);
		
		if ( index == null) {
			throw new Exception(ERROR_CANNOT_LOAD_STUDY + " " + name);
		}
		
		CWModelDoc cwModelDoc = null;
		CWStudyManager apStudyManager = null;
		
		try {
			cwModelDoc = getCWModelDoc();
			apStudyManager = cwModelDoc.getStudyManager(this.unitSystem);
			// The study outlives the finally block; only the document and manager wrappers are
			// released.
			return apStudyManager.getStudy(index);
		} finally {
			if (cwModelDoc != null) {
				cwModelDoc.safeRelease();
			}
	
			if (apStudyManager != null) {
				apStudyManager.safeRelease();
			}
		}
	}


	public void setInputParameter(String[] inputPath, Object data) throws Exception {
		// inputPath[1] holds the study name, so the path needs at least two elements; the whole
		// path is then passed on to the study.
		CWStudy analysis = getStudyByName(inputPath[1]);
		try {
			// Activate the study before setting its parameter
			setActiveStudy(analysis.getIndex());
			analysis.setInputParameter(inputPath, data);
		} finally {
			analysis.safeRelease();
		}
	}

	public void setActiveStudy(int index) throws Exception {
		CWModelDoc cwModelDoc = null;
		CWStudyManager cwStudyMng = null;
		
		try {
			cwModelDoc = getCWModelDoc();
			cwStudyMng = cwModelDoc.getStudyManager(this.unitSystem);
			cwStudyMng.setActiveStudy(index);
		} finally {
			if (cwModelDoc != null) {
				cwModelDoc.safeRelease();
			}
			
			if (cwStudyMng != null) {		
				cwStudyMng.safeRelease();
			}
		}
	}
	
	public SimulationIntrospectionBuilder getIntrospectionBuilder(IntegrationLogger integrationLogger) throws ParserConfigurationException {
		return new SimulationIntrospectionBuilder(integrationLogger);
	}
	
	/**
	 * Returns the map's live key view, not a copy, so it reflects later loads.
	 */
	public Set<String> getAllStudiesNames() {
		return this.studiesMap.keySet();
	}
}
