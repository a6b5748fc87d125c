/*
 * Wraps one CosmosWorks study reached through ActiveX: it meshes and runs the study, reads numeric
 * results, and builds XML DOM trees that describe the study's inputs and selectable outputs. Each
 * result reader opens a new results wrapper and passes it a one-element status array that must
 * come back as SUCCESS_CODE. It then cuts one column out of the returned row-major array using the
 * matching key table and releases the wrapper in a finally block. Mesh creation, the mesh checks
 * and the analysis run must succeed in that order before results exist. The tree builders create
 * every node from the one document owned by the instance and import child trees into it, while
 * unitSystem selects an entry of each UNIT_SYSTEM table and must lie between 0 and 2.
 */
package it.velrotix.integration.solidworks.activex.CosmosWorks.study;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.activex.loadrestraint.CWLoadsAndRestraints;
import it.velrotix.integration.solidworks.activex.loadrestraint.CWLoadsAndRestraintsManager;
import it.velrotix.integration.solidworks.activex.study.CWStudyOptions;
import it.velrotix.integration.solidworks.activex.study.result.SimulationResult;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class talks to the study through the ActiveXAdapter methods callMethod, getIntProperty and
 * getStringProperty. It keeps no result cache, so every getter asks the COM side again.
 */
public class CWStudy extends ActiveXAdapter {

    /** Represents an introspection of solidworks model */
    public static final int INTROSPECTION_ANALYSIS = 0;
    /** Represents a parameter analysis of solidworks model */
    public static final int JOB_ANALYSIS = 1;

    /** The solidworks static study type. */
    public static final int STATIC = 0;
    /** The solidworks frequency study type. */
    public static final int FREQUENCY = 1;
    /** The solidworks buckling study type. */
    public static final int BUCKLING = 2;
    /** The solidworks thermal study type. */
    public static final int THERMAL = 3;
    /** The solidworks optimization study type. */
    public static final int OPTIMIZATION = 4;
    /** The solidworks nonlinear study type. */
    public static final int NONLINEAR = 5;
    /** The solidworks drop test study type. */
    public static final int DROP_TEST = 6;
    /** The solidworks fatigue study type. */
    public static final int FATIGUE = 7;
    /** The solidworks linear dynamic study type. */
    public static final int LINEAR_DYNAMIC = 8;
    /** The solidworks vessel study type. */
    public static final int VESSEL_PRESSURE = 9;

    /**
     * Public study-type key strings; the rest of the study-type keys are declared protected
     * further down.
     */
    public static final String STUDY_STATIC_KEY      = "study_static";
    public static final String STUDY_BUCKLING_KEY    = "study_buckling";
    public static final String STUDY_FREQUENCY_KEY   = "study_frequency";
    public static final String STUDY_NONLINEAR_KEY   = "study_nonlinear";
    public static final String STUDY_THERMAL_KEY     = "study_thermal";

    public static final boolean verbose = false;

    /**
     * Localized error texts are fetched once from SolidWorksNodeManager when the class is
     * initialized. The messages built below append the study name, a component key or a looked-up
     * exit-code label after them.
     */
    protected static final String ERROR_CANNOT_GET_LOAD_RESTRAINT = SolidWorksNodeManager.getString("solidworks.error.load_restraint");
    protected static final String ERROR_UNKNOWN_COMPONENT = SolidWorksNodeManager.getString("solidworks.error.unknown_component");
    protected static final String ERROR_OUTPUT_DISPLACEMENT = SolidWorksNodeManager.getString("solidworks.error.output.displacement");
    protected static final String ERROR_OUTPUT_STRAIN = SolidWorksNodeManager.getString("solidworks.error.output.strain");
    protected static final String ERROR_OUTPUT_STRESS = SolidWorksNodeManager.getString("solidworks.error.output.stress");
    protected static final String ERROR_OUTPUT_THERMAL = SolidWorksNodeManager.getString("solidworks.error.output.thermal");
    protected static final String ERROR_MESH_GET_NODES = SolidWorksNodeManager.getString("solidworks.error.mesh.get_nodes");
    protected static final String ERROR_RESULT_COMPONENT_UNKNOWN = SolidWorksNodeManager.getString("solidworks.error.result.unknown");
    protected static final String ERROR_CANNOT_GET_RESULT = SolidWorksNodeManager.getString("solidworks.error.result.get");
    protected static final String ERROR_CREATE_MESH = SolidWorksNodeManager.getString("solidworks.error.mesh.create");
    protected static final String ERROR_RUN_ANALYSIS = SolidWorksNodeManager.getString("solidworks.error.analysis.run");
    protected static final String ERROR_CANNOT_SET_PARAMETER = SolidWorksNodeManager.getString("solidworks.error.input.set");
    protected   static final String ERROR_PARSING_PARAMETER_PATH = SolidWorksNodeManager.getString("solidworks.error.parsing.path.study");

    protected static final int NOT_ATTACHED = 0;
    /**
     * SUCCESS_CODE is compared with the status arrays, the mesh exit code and the analysis error
     * code; any other value is treated as a failure.
     */
    protected static final int SUCCESS_CODE = 0;

    /**
     * These are mesh location selectors for the tree builders: subTreeFolder builds one subtree
     * for each, and subTreeStrain picks its key list by comparing against RESULT_ON_MESH_NODES.
     * Result calls instead take the position of the mesh key in STRESS_MESH_COMPONENTS or
     * STRAIN_MESH_COMPONENTS.
     */
    protected static final int RESULT_ON_MESH_NODES = 1;
    protected static final int RESULT_ON_MESH_ELEMENTS = 0;

    /**
     * getMeshState must equal this value before runStudyAnalysis will start the analysis.
     */
    protected static final int MESH_STATE_OK = 1;
    /**
     * Result type selectors. ALL_RESULTS builds the full-value subtree, while MAX_RESULTS and
     * MIN_RESULTS build the extreme-value subtrees. The getMinMax readers accept only the last two
     * and throw for any other value.
     */
    protected static final int ALL_RESULTS = 0;
    /** Represents the MAX result for the stress or strain */
    public static final int MAX_RESULTS = 1;
    protected static final int MIN_RESULTS = 2;

    /**
     * Step types passed to subTreeFolder. Both are negative, while the step indices the series
     * methods send to CWResults start at 1. SINGLESTEP_TYPE is also the stepNumber value that
     * makes subTreeAddComponents omit the size attribute.
     */
    protected static final int SINGLESTEP_TYPE = -1;
    protected static final int ALL_STEPS_TYPE = -2;

    /**
     * Protected study-type keys, which complete the public set declared above.
     */
    protected static final String STUDY_DROPTEST_KEY = "study_drop";
    protected static final String STUDY_FATIGUE_KEY = "study_fatigue";
    protected static final String STUDY_OPTIMIZATION_KEY = "study_optimization";
    protected static final String STUDY_LINEAR_KEY = "study_lineardynamic";
    protected static final String STUDY_VESSEL_KEY = "study_vessel";

    protected static final String SINGLESTEP_KEY = "result_step";
    protected static final String ALLSTEPS_KEY = "all_steps";
    protected static final String SINGLESTEP_ICON = "result_step";
    protected static final String ALLSTEPS_ICON = "all_steps";
    /**
     * This key heads each row-layout table below, so result columns start at index 1. That is why
     * the strain, stress and thermal min/max lookups subtract one.
     */
    protected static final String NODE_OR_ELEMENT_NUMBER_KEY = "number";

    /**
     * Each displacement key serves as the tree key. Lowercased and prefixed with
     * solidworks.label.parameter., it is also the resource key of its label, e.g. displacement_ux
     * becomes solidworks.label.parameter.displacement_ux.
     */
    protected static final String MESH_KEY = "mesh";
    protected static final String DISPLACEMENT_KEY = "displacement";
    protected static final String DISPLACEMENT_FOLDER_KEY = "displacement_folder";
    protected static final String DISPLACEMENT_VALUE_ICON = "displacement_value";

    protected static final String DISPLACEMENT_UX_KEY = "displacement_ux";
    protected static final String DISPLACEMENT_UY_KEY = "displacement_uy";
    protected static final String DISPLACEMENT_UZ_KEY = "displacement_uz";
    protected static final String DISPLACEMENT_URES_KEY = "displacement_ures";
    protected static final String DISPLACEMENT_RFX_KEY = "displacement_rfx";
    protected static final String DISPLACEMENT_RFY_KEY = "displacement_rfy";
    protected static final String DISPLACEMENT_RFZ_KEY = "displacement_rfz";
    protected static final String DISPLACEMENT_RFRES_KEY = "displacement_rfres";
    protected static final String DISPLACEMENT_RX = "displacement_rx";
    protected static final String DISPLACEMENT_RY = "displacement_ry";
    protected static final String DISPLACEMENT_RZ = "displacement_rz";
    protected static final String DISPLACEMENT_RMX_KEY = "displacement_rmx";
    protected static final String DISPLACEMENT_RMY_KEY = "displacement_rmy";
    protected static final String DISPLACEMENT_RMZ_KEY = "displacement_rmz";
    protected static final String DISPLACEMENT_RMRES_KEY = "displacement_rmres";
    protected static final String DISPLACEMENT_MAX_KEY = "displacement_max";
    protected static final String DISPLACEMENT_MIN_KEY = "displacement_min";
    protected static final String DISPLACEMENT_MAX_VALUE_ICON = "displacement_max_value";
    protected static final String DISPLACEMENT_MIN_VALUE_ICON = "displacement_min_value";

    /**
     * Stress keys. stress_nodes and stress_elements are both tree keys and the lookups in
     * STRESS_MESH_COMPONENTS that yield mesh index 0 or 1.
     */
    protected static final String STRESS_KEY = "stress";
    protected static final String STRESS_SX_KEY = "stress_sx";
    protected static final String STRESS_SY_KEY = "stress_sy";
    protected static final String STRESS_SZ_KEY = "stress_sz";
    protected static final String STRESS_TXY_KEY = "stress_txy";
    protected static final String STRESS_TXZ_KEY = "stress_txz";
    protected static final String STRESS_TYZ_KEY = "stress_tyz";
    protected static final String STRESS_P1_KEY = "stress_p1";
    protected static final String STRESS_P2_KEY = "stress_p2";
    protected static final String STRESS_P3_KEY = "stress_p3";
    protected static final String STRESS_VON_KEY = "stress_von";
    protected static final String STRESS_INT_KEY = "stress_int";
    protected static final String STRESS_ERR_KEY = "stress_err";
    protected static final String STRESS_CP_KEY = "stress_cp";
    protected static final String STRESS_MAX_KEY = "stress_max";
    protected static final String STRESS_MIN_KEY = "stress_min";
    protected static final String STRESS_VALUE_ICON = "stress_value";
    protected static final String STRESS_MAX_VALUE_ICON = "stress_max_value";
    protected static final String STRESS_MIN_VALUE_ICON = "stress_min_value";
    protected static final String STRESS_KEY_RESULT_BY_NODES = "stress_nodes";
    protected static final String STRESS_KEY_RESULT_BY_ELEMENTS = "stress_elements";
    protected static final String STRESS_FOLDER_KEY = "stress_folder";

    /**
     * Strain keys follow the stress layout, with STRAIN_MESH_COMPONENTS giving strain_nodes index
     * 0 and strain_elements index 1.
     */
    protected static final String STRAIN_KEY = "strain";
    protected static final String STRAIN_EPSX_KEY = "strain_epsx";
    protected static final String STRAIN_EPSY_KEY = "strain_epsy";
    protected static final String STRAIN_EPSZ_KEY = "strain_epsz";
    protected static final String STRAIN_GMXY_KEY = "strain_gmxy";
    protected static final String STRAIN_GMXZ_KEY = "strain_gmxz";
    protected static final String STRAIN_GMYZ_KEY = "strain_gmyz";
    protected static final String STRAIN_ESTRN_KEY = "strain_estrn";
    protected static final String STRAIN_SEDENS_KEY = "strain_sedens";
    protected static final String STRAIN_ENERGY_KEY = "strain_energy";
    protected static final String STRAIN_E1_KEY = "strain_e1";
    protected static final String STRAIN_E2_KEY = "strain_e2";
    protected static final String STRAIN_E3_KEY = "strain_e3";
    protected static final String STRAIN_MAX_KEY = "strain_max";
    protected static final String STRAIN_MIN_KEY = "strain_min";
    protected static final String STRAIN_VALUE_ICON = "strain_value";
    protected static final String STRAIN_MAX_VALUE_ICON = "strain_max_value";
    protected static final String STRAIN_MIN_VALUE_ICON = "strain_min_value";
    protected static final String STRAIN_KEY_RESULT_BY_NODES = "strain_nodes";
    protected static final String STRAIN_KEY_RESULT_BY_ELEMENTS = "strain_elements";
    protected static final String STRAIN_FOLDER_KEY = "strain_folder";

    /**
     * Thermal keys. The constant THERMAL_HFLUZN_KEY is spelled differently from its value
     * thermal_hfluxn; only the value reaches trees and lookups.
     */
    protected static final String THERMAL_KEY = "thermal";
    protected static final String THERMAL_FOLDER_KEY = "thermal_folder";
    protected static final String THERMAL_TEMP_KEY = "thermal_temp";
    protected static final String THERMAL_GRADX_KEY = "thermal_gradx";
    protected static final String THERMAL_GRADY_KEY = "thermal_grady";
    protected static final String THERMAL_GRADZ_KEY = "thermal_gradz";
    protected static final String THERMAL_GRADN_KEY = "thermal_gradn";
    protected static final String THERMAL_HFLUXX_KEY = "thermal_hfluxx";
    protected static final String THERMAL_HFLUXY_KEY = "thermal_hfluxy";
    protected static final String THERMAL_HFLUXZ_KEY = "thermal_hfluxz";
    protected static final String THERMAL_HFLUZN_KEY = "thermal_hfluxn";
    protected static final int THERMAL_TRANSIENT = 0;
    protected static final int THERMAL_STEADY = 1;
    protected static final String THERMAL_MIN_KEY = "thermal_min";
    protected static final String THERMAL_MAX_KEY = "thermal_max";
    protected static final String THERMAL_VALUE_ICON = "thermal_value";
    protected static final String THERMAL_MAX_VALUE_ICON = "thermal_max_value";
    protected static final String THERMAL_MIN_VALUE_ICON = "thermal_min_value";

    /**
     * Frequency keys, collected in FREQUENCY_COMPONENTS below after the number column.
     */
    protected static final String FREQUENCY_RESONANT_KEY = "frequency_resonant";
    protected static final String FREQUENCY_RADS = "frequency_rads";
    protected static final String FREQUENCY_HZS = "frequency_hzs";
    protected static final String FREQUENCY_PERIOD ="frequency_period";
    protected static final String FREQUENCY_ALLSTEPS_KEY = "frequency_allsteps";
    protected static final String FREQUENCY_SINGLESTEP_KEY = "frequency_singlestep";

    protected static final String STATIC_SINGLESTEP_KEY = "static_singlestep";

    protected static final String BUCKLING_LOADFACTOR_KEY = "buckling_loadfactor";
    protected static final String BUCKLING_ALLSTEPS_KEY = "buckling_allsteps";
    protected static final String BUCKLING_SINGLESTEP_KEY = "buckling_singlestep";

    protected static final String DROPTEST_ALLSTEPS_KEY = "droptest_allsteps";
    protected static final String DROPTEST_SINGLESTEP_KEY = "droptest_singlestep";
    protected static final String NONLINEAR_ALLSTEPS_KEY = "nonlinear_allsteps";
    protected static final String NONLINEAR_SINGLESTEP_KEY = "nonlinear_singlestep";

    protected static final String THERMAL_ALLSTEPS_KEY = "thermal_allsteps";
    protected static final String THERMAL_SINGLESTEP_KEY = "thermal_singlestep";

    /**
     * Localized message for an unrecognised study type, resolved once at class initialization like
     * the errors above.
     */
    protected static final String OUTPUTPARAMETER_UNKNOWN_STUDY_TYPE = SolidWorksNodeManager.getString("solidworks.job.error.unknown_study_type");
    /** The index of this study in the Solidworks study manager. */
    protected int indexOfStudy;

    /**
     * Upper bound on the attempts setInputParameter makes before it fails. Each attempt looks the
     * load or restraint up again through a new manager.
     */
    private static final int SET_INPUT_PARAMETER_ATTEMPTS = 10;

    private static final boolean verboseResult = false;

    /**
     * Unit code sent as the first argument of CreateMesh; it is also the first entry of
     * UNIT_SYSTEM_LINEAR.
     */
    private static final int UNIT_METER = 2;

    /**
     * Unit tables indexed by unitSystem. Most result calls pass UNIT_SYSTEM_LINEAR,
     * UNIT_SYSTEM_FORCE or UNIT_SYSTEM_THERMAL[unitSystem], so a unitSystem outside 0..2 throws
     * ArrayIndexOutOfBoundsException. For example, with unitSystem 1 translational reads receive 3
     * and force reads receive 1.
     */
    public static int UNIT_SYSTEM_LINEAR[] = new int[]{UNIT_METER, 3, 1};
    public static int UNIT_SYSTEM_THERMAL[]= new int[]{0, 1, 2};
    public static int UNIT_SYSTEM_FORCE[]= new int[]{0, 1, 2};

    public static String DISPLACEMENT_COMPONENTS[] = new String[]{DISPLACEMENT_UX_KEY, DISPLACEMENT_UY_KEY, DISPLACEMENT_UZ_KEY, DISPLACEMENT_URES_KEY,
        DISPLACEMENT_RFX_KEY, DISPLACEMENT_RFY_KEY, DISPLACEMENT_RFZ_KEY, DISPLACEMENT_RFRES_KEY,
        DISPLACEMENT_RMX_KEY, DISPLACEMENT_RMY_KEY, DISPLACEMENT_RMZ_KEY, DISPLACEMENT_RMRES_KEY};
    /**
     * Row layout of the getTranslationalDisplacement output, five values per row, so uy for row i
     * is outputArray[i * 5 + 2].
     */
    public static String DISPLACEMENT_TRANSATIONAL_COMPONENTS[] = new String[]{NODE_OR_ELEMENT_NUMBER_KEY, DISPLACEMENT_UX_KEY, DISPLACEMENT_UY_KEY, DISPLACEMENT_UZ_KEY, DISPLACEMENT_URES_KEY};
    /**
     * Row layout of the getReactionForcesAndMoments output, nine values per row. rfres sits at
     * index 4, so row i yields outputArray[i * 9 + 4].
     */
    public static String DISPLACEMENT_REACTION_FORCEANDMOMENT_COMPONENTS[] = new String[]{NODE_OR_ELEMENT_NUMBER_KEY, DISPLACEMENT_RFX_KEY, DISPLACEMENT_RFY_KEY, DISPLACEMENT_RFZ_KEY, DISPLACEMENT_RFRES_KEY, DISPLACEMENT_RMX_KEY, DISPLACEMENT_RMY_KEY, DISPLACEMENT_RMZ_KEY, DISPLACEMENT_RMRES_KEY};
    /**
     * Index order sent to getMinMaxDisplacement. This table has no number column, so the position
     * is passed unchanged: ux gives 0, rx gives 8 and rmres gives 14.
     */
    public static String DISPLACEMENT_MINMAX_COMPONENTS[] = new String[]{DISPLACEMENT_UX_KEY, DISPLACEMENT_UY_KEY, DISPLACEMENT_UZ_KEY, DISPLACEMENT_URES_KEY,
        DISPLACEMENT_RFX_KEY, DISPLACEMENT_RFY_KEY, DISPLACEMENT_RFZ_KEY, DISPLACEMENT_RFRES_KEY,
        DISPLACEMENT_RX, DISPLACEMENT_RY, DISPLACEMENT_RZ,
        DISPLACEMENT_RMX_KEY, DISPLACEMENT_RMY_KEY, DISPLACEMENT_RMZ_KEY, DISPLACEMENT_RMRES_KEY};
    /**
     * Row layout of the getStress output, twelve values per row, with stress_von at index 10.
     * getMinMaxStress subtracts one and sends 9.
     */
    public static String STRESS_COMPONENTS[] = new String[]{NODE_OR_ELEMENT_NUMBER_KEY, STRESS_SX_KEY, STRESS_SY_KEY, STRESS_SZ_KEY, STRESS_TXY_KEY, STRESS_TXZ_KEY, STRESS_TYZ_KEY, STRESS_P1_KEY, STRESS_P2_KEY, STRESS_P3_KEY, STRESS_VON_KEY, STRESS_INT_KEY};
    /**
     * Row layout of the getStrain output, thirteen values per row. strain_estrn is at index 7, so
     * row 2 reads outputArray[2 * 13 + 7], which is outputArray[33].
     */
    public static String STRAIN_COMPONENTS[] = new String[]{NODE_OR_ELEMENT_NUMBER_KEY, STRAIN_EPSX_KEY, STRAIN_EPSY_KEY, STRAIN_EPSZ_KEY, STRAIN_GMXY_KEY, STRAIN_GMXZ_KEY, STRAIN_GMYZ_KEY, STRAIN_ESTRN_KEY, STRAIN_SEDENS_KEY, STRAIN_ENERGY_KEY, STRAIN_E1_KEY, STRAIN_E2_KEY, STRAIN_E3_KEY};

    /**
     * getMinMaxThermal sends the position in this table minus one, so thermal_gradx at index 2 is
     * sent as 1.
     */
    public static String THERMAL_COMPONENTS[] = new String[]{NODE_OR_ELEMENT_NUMBER_KEY, THERMAL_TEMP_KEY, THERMAL_GRADX_KEY, THERMAL_GRADY_KEY, THERMAL_GRADZ_KEY, THERMAL_GRADN_KEY, THERMAL_HFLUXX_KEY, THERMAL_HFLUXY_KEY, THERMAL_HFLUXZ_KEY, THERMAL_HFLUZN_KEY };
    /**
     * Frequency row layout: four entries, starting with the number column.
     */
    public static String FREQUENCY_COMPONENTS[] = new String[]{NODE_OR_ELEMENT_NUMBER_KEY, FREQUENCY_RADS, FREQUENCY_HZS, FREQUENCY_PERIOD};

    /** Contains the list of stress on elements the mesh */
    protected static String STRESS_MESH_COMPONENTS[] = new String[]{STRESS_KEY_RESULT_BY_NODES, STRESS_KEY_RESULT_BY_ELEMENTS};
    /** Contains the list of strain on elements the mesh */
    protected static String STRAIN_MESH_COMPONENTS[] = new String[]{STRAIN_KEY_RESULT_BY_NODES, STRAIN_KEY_RESULT_BY_ELEMENTS};

	/**
	 * Index into the UNIT_SYSTEM tables. It stays 0 until setUnitSystem runs, so results are
	 * fetched with the first entry of each table unless it is changed.
	 */
	protected int unitSystem;
    /**
     * One DOM document per instance. Every ELEMENT and PARAMETER built here is created by it, and
     * child trees are imported into it before they are appended.
     */
    private Document document;

    /**
     * Wraps the study variant and prepares the empty document before any tree method can run.
     */
    public CWStudy(Variant variant) throws ParserConfigurationException {
        super(variant);
        initDocument();
    }

    /**
     * Builds a second wrapper around the same dispatch and variant as cwStudy, but with a new
     * document. Trees from the two instances therefore belong to different documents and need
     * importNode to be combined. indexOfStudy and unitSystem are not taken from cwStudy and start
     * at 0.
     */
    public CWStudy(CWStudy cwStudy) throws ParserConfigurationException {
        super(cwStudy.getDispatch());
        setVariant(cwStudy.getVariant());
        initDocument();
    }

	public static enum ResultComponentType {
		TRANSATIONAL, REACTIONFORCE_MOMENT, STRAIN, STRESS, THERMAL
	}

	/**
	 * The Integer is unboxed on assignment, so null throws NullPointerException. The value is not
	 * range-checked here, yet it must index the UNIT_SYSTEM tables.
	 */
	public void setUnitSystem(Integer unitSystem){
		this.unitSystem = unitSystem ;
	}

    /**
     * Linear, case-sensitive search that returns the first matching position; e.g. stress_sy in
     * STRESS_COMPONENTS gives 2. A key absent from the table, including null, ends in
     * SolidWorksException, so this method never returns -1.
     */
    public static int getComponentIndexFromKey (String key, String [] keysComponent) throws Exception{
        for (int i = 0; i < keysComponent.length; i++) {
            if(keysComponent[i].equals(key))
                return i;
        }

        throw new SolidWorksException(ERROR_UNKNOWN_COMPONENT + ": " + key);
    }

    /**
	 * @return the document
	 */
	public Document getDocument() {
		// Returns the live document, not a copy, so nodes that callers create with it can be
		// appended to trees from this instance directly.
		return document;
	}

   /**
     * @return The CosmosWorks study option.
     */
    protected CWStudyOptions getStudyOption() throws Exception{
        // Throws IllegalStateException in this class. setResultDir calls it first, so setting the
        // result folder works only where this method is overridden.
        throw new IllegalStateException();
    }

    /**
     *  Gets the tree of result for this study
     */
    public Element createOutputTree() throws Exception{
        // Throws IllegalStateException in this class. An overriding implementation can assemble
        // the output tree from subTreeFolder, one folder per result family.
        throw new IllegalStateException();
    }

    /**
     * Gets the type of analysis for this study.
     *
     * @return The type of analysis.
     */
    public String getAnalysisTypeKey() throws Exception {
        // Throws IllegalStateException in this class. createInputTree calls it for the key and
        // icon attributes, so createInputTree needs an override.
        throw new IllegalStateException();
    }

    /**
     * @return the type of study.
     */
    public int getAnalysisType() throws Exception {
        // Reads the AnalysisType property of the study on every call; no method here maps the
        // value onto the STATIC to VESSEL_PRESSURE constants.
        return getIntProperty("AnalysisType");
    }

    public Object getOutputResult(String[] outputPath) throws Exception {
        // Throws IllegalStateException in this class.
        throw new IllegalStateException();
    }

    public SimulationResult[] getComponentsToWrite() throws Exception {
        // Throws IllegalStateException in this class.
        throw new IllegalStateException();
    }

    public int getStepNumber() throws Exception {
        // Throws IllegalStateException in this class. getMinMaxDisplacements, getMinMaxStrains,
        // getMinMaxStresses and getMinMaxThermals size their arrays from it.
        throw new IllegalStateException();
    }

    /**
     * Initialization of XML document necessary to create the tree for input and Output.
     *
     * @throws ParserConfigurationException
     */
    private void initDocument() throws ParserConfigurationException {
        // The null check keeps an existing document. Both constructors call this once, so each
        // instance gets a fresh empty document from the default JAXP factory.
        if (document == null) {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = documentBuilder.newDocument();
        }
    }

    public String getName() throws Exception {
        // Reads the name property from the COM object on each call, so every error message that
        // includes the name costs one more COM call.
        return getStringProperty("name");
    }

    public void setResultDir(File resultDir) throws Exception{
        // getStudyOption runs before the try, so if it throws there is nothing to release. Once it
        // returns, the options wrapper is released even when setResultFolder fails.
        CWStudyOptions cwStudyOptions = getStudyOption();
        try {
            cwStudyOptions.setResultFolder(resultDir);
        } finally{
            if (cwStudyOptions != null) {
                cwStudyOptions.safeRelease();
            }
        }
    }

    /**
     * @return the creation of the input tree for this study.
     */
    public Element createInputTree() throws Exception {
        // The name is read once and used for both name and label. getAnalysisTypeKey is called
        // twice, once for the key and once for the icon.
        String name = getName();

        Element inputTree = document.createElement("ELEMENT");
        inputTree.setAttribute("name", name);
        inputTree.setAttribute("label", name);
        inputTree.setAttribute("key", getAnalysisTypeKey());
        inputTree.setAttribute("icon", getAnalysisTypeKey());

        // A new manager wrapper is fetched for this call and released in the outer finally. Each
        // load or restraint wrapper is released earlier, in the inner finally.
        CWLoadsAndRestraintsManager loadsAndRestraintsManager = getLoadsAndRestraintsManager();
        try {
        	int loadsAndRestraintsCounter = loadsAndRestraintsManager.getCount();
            for (int i = 0; i < loadsAndRestraintsCounter; i++) {
                CWLoadsAndRestraints loadAndRestraint = loadsAndRestraintsManager.getLoadsAndRestraints(i);
                try {
	                // createTree may return null, and such entries are skipped. importNode with
	                // deep set to true copies the subtree into this instance's document; appending
	                // a node owned by another document would throw a DOMException with
	                // WRONG_DOCUMENT_ERR.
	                Element tree = loadAndRestraint.createTree();
	                if (tree != null) {
	                    inputTree.appendChild(document.importNode(tree, true));
	                }
                } finally{
                	loadAndRestraint.safeRelease();
                }
            }
        } finally{
        	if (loadsAndRestraintsManager != null) {
        		loadsAndRestraintsManager.safeRelease();
			}
        }

        return inputTree;
    }

    /**
     * The exit-code label is looked up before the status test, e.g. status 4 reads
     * solidworks.label.result_exitcode.4. Any non-zero status throws with the displacement output
     * error text as prefix; getArrayDisplacementByComponent is the caller in this class.
     */
    public void checkExitCode(int status) throws SolidWorksException{
        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status);
        if (status != SUCCESS_CODE) {
            throw new SolidWorksException(ERROR_OUTPUT_DISPLACEMENT + " " +  exitString);
        }
    }
    
    private class OutputParameterException extends Exception {
    	
    }

    /**
     * Gets the displacement of all nodes between the bounds of mesh for specified component.
     *
     * @param step the result step.
     * @param componentKey the key of the displacement component.
     * @return the displacement of all nodes and the specified component.
     * @throws Exception
     */
    protected double[] getArrayDisplacementByComponent(int step, String componentKey) throws Exception {

        // The component key chooses both the COM call and the row layout. ux, uy, uz and ures read
        // translational displacements with the linear unit, and the four rf keys read reaction
        // forces and moments with the force unit. Any other key, including the rm keys, throws
        // before a result is read.
        CWResults results = getResults();
        // One-element array through which the COM call returns its status. If the call leaves it
        // at -1, checkExitCode treats that as a failure.
        int[] status = new int[] { -1 };

        double[] outputArray;
        String[] currentComponent;

        try {
	        if (DISPLACEMENT_URES_KEY.equals(componentKey) || DISPLACEMENT_UX_KEY.equals(componentKey) || DISPLACEMENT_UY_KEY.equals(componentKey) || DISPLACEMENT_UZ_KEY.equals(componentKey)) {
	            outputArray = results.getTranslationalDisplacement(step, UNIT_SYSTEM_LINEAR[unitSystem], status);
	            currentComponent = DISPLACEMENT_TRANSATIONAL_COMPONENTS;
	        } else if (DISPLACEMENT_RFRES_KEY.equals(componentKey) || DISPLACEMENT_RFX_KEY.equals(componentKey) || DISPLACEMENT_RFY_KEY.equals(componentKey) || DISPLACEMENT_RFZ_KEY.equals(componentKey)) {
	            outputArray = results.getReactionForcesAndMoments(step, UNIT_SYSTEM_FORCE[unitSystem], status);
	            currentComponent = DISPLACEMENT_REACTION_FORCEANDMOMENT_COMPONENTS;
	        } else {
	            throw new SolidWorksException(ERROR_UNKNOWN_COMPONENT + " " + getName() + ": " + componentKey);
	        }
        } finally{
        	// The results wrapper is released as soon as the raw array is returned; the status
        	// check and slicing below use only the local array and status.
        	results.safeRelease();
        }

        // get the index of the requested key
        int componentIndex = getComponentIndexFromKey(componentKey, currentComponent);

        // check status code
        checkExitCode(status[0]);

        // Takes one column out of the row-major array. With the translational layout of 5 values
        // and uz at index 3, an array of 15 values gives 3 rows and result[1] = outputArray[1 * 5
        // + 3]. Integer division drops a trailing partial row.
        int componentsLength = currentComponent.length;
        double[] result = new double[outputArray.length / componentsLength];
        for (int i = 0; i < result.length; i++) {
            result[i] = outputArray[i * componentsLength + componentIndex];
        }
        return result;
    }

    protected double[] getArrayStrain (int step, String meshComponent, String componentKey) throws Exception{
        // Unlike the stress and displacement reads, getStrain receives no unit argument. The mesh
        // key becomes 0 for strain_nodes or 1 for strain_elements, and an unknown mesh key throws
        // before the COM call.
        CWResults results = getResults();
        int[] status = new int[] { -1 };
        try {
	        double[] outputArray = results.getStrain(getComponentIndexFromKey(meshComponent, STRAIN_MESH_COMPONENTS), step, status);
	        // The label for the status is looked up even on success; a non-zero status throws with
	        // the component key and that label.
	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_STRAIN + " " + componentKey + ": " +  exitString);
	        }
	        // The component position is searched again on every row. An unknown componentKey
	        // therefore throws inside the loop, and only when at least one row exists; an empty
	        // array returns empty. Example: strain_e1 at index 10 reads outputArray[i * 13 + 10].
	        int componentsLength = STRAIN_COMPONENTS.length;
	        double[] result = new double[outputArray.length / componentsLength];
	        for (int i = 0; i < result.length; i++) {
	            result[i] = outputArray[i * componentsLength + getComponentIndexFromKey(componentKey, STRAIN_COMPONENTS)];
	        }
	        return result;

        } finally{
        	results.safeRelease();
        }
    }

    /**
     * Return the array of values on each nodes for specified component.
     *
     * @param step the result step.
     * @param meshComponent the mesh component (nodes or elements).
     * @param componentKey the key of the stress component.
     * @return the array values on each nodes for specified component
     * @throws SolidWorksException if solidworks fails
     */
    protected double[] getArrayStress(int step, String meshComponent, String componentKey) throws Exception {
        CWResults results = getResults();
        try {

	        int[] status = new int[] { -1 };
	        // Follows the same flow as getArrayStrain but with the force unit table. Rows are
	        // twelve values wide, so stress_sx in row 3 is outputArray[3 * 12 + 1], which is
	        // outputArray[37].
	        double[] outputArray = results.getStress(getComponentIndexFromKey(meshComponent, STRESS_MESH_COMPONENTS), step, UNIT_SYSTEM_FORCE[unitSystem], status);
	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_STRESS + " " +  componentKey + ": " + exitString);
	        }
	        int componentsLength = STRESS_COMPONENTS.length;
	        double[] result = new double[outputArray.length / componentsLength];
	        for (int i = 0; i < result.length; i++) {
	            result[i] = outputArray[i * componentsLength + getComponentIndexFromKey(componentKey, STRESS_COMPONENTS)];
	        }
	        return result;
        } finally{
        	results.safeRelease();
        }
    }

    protected double[] getArrayThermal(int step, String componentKey) throws Exception {
        // The thermal read always passes true as its second argument and uses UNIT_SYSTEM_THERMAL.
        // As in the stress and strain reads, the component position is searched per row, so an
        // empty result returns an empty array without checking componentKey.
        CWResults results = getResults();
        try {

	        int[] status = new int[] { -1 };
	        // Thermal values use the thermal unit table. Rows are THERMAL_COMPONENTS.length (10)
	        // values wide, so temperature in row i is outputArray[i * 10 + 1].
	        double[] outputArray = results.getThermalValues(step, true, UNIT_SYSTEM_THERMAL[unitSystem], status);
	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_THERMAL + " " +  componentKey + ": " + exitString);
	        }
	        int componentsLength = THERMAL_COMPONENTS.length;
	        double[] result = new double[outputArray.length / componentsLength];
	        for (int i = 0; i < result.length; i++) {
	            result[i] = outputArray[i * componentsLength + getComponentIndexFromKey(componentKey, THERMAL_COMPONENTS)];
	        }
	        return result;
        } finally{
        	results.safeRelease();
        }
    }

    public int getIndex() {
        // Returns the value stored by setIndexOfStudy, or 0 until it has been called.
        return indexOfStudy;
    }

    /**
     * @return the manager of loads and restraints for this study.
     */
    public CWLoadsAndRestraintsManager getLoadsAndRestraintsManager() throws Exception {
        // Each call wraps a new result of the LoadsAndRestraintsManager method. The caller owns it
        // and must call safeRelease, as createInputTree and getLoadsAndRestraintsByName do in
        // finally blocks.
        return new CWLoadsAndRestraintsManager(callMethod("LoadsAndRestraintsManager", new Object[0]));
    }

    protected Double getMinMaxDisplacement(int step, String displacementComponentKey, int resultType) throws Exception {
        // The position in DISPLACEMENT_MINMAX_COMPONENTS is sent unchanged, whereas strain, stress
        // and thermal subtract one. A key not in that table throws before any COM call.
        int componentIndex = getComponentIndexFromKey(displacementComponentKey, DISPLACEMENT_MINMAX_COMPONENTS);

		// Reaction force keys use the force unit; every other key, including the rotation and
		// moment keys, uses the linear unit. With unitSystem 0 that means 0 versus 2.
		int nUnits = isReactionForce(displacementComponentKey) ? UNIT_SYSTEM_FORCE[unitSystem] : UNIT_SYSTEM_LINEAR[unitSystem];
        int[] status = new int[] { -1 };
        CWResults results = getResults();
        try {
	        double[] result = results.getMinMaxDisplacement(componentIndex, step, nUnits, status);

	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_DISPLACEMENT + " " +  getName() + ": " + exitString);
	        }

	        // Only two positions of the returned array are read: index 1 for the minimum and index
	        // 3 for the maximum. The result type is checked after the COM call, so ALL_RESULTS or
	        // any other value still costs a read before it throws.
	        if (resultType == MIN_RESULTS) {
	            return new Double(result[1]);
	        } else if (resultType == MAX_RESULTS) {
	            return new Double(result[3]);
	        } else {
	            throw new SolidWorksException(ERROR_RESULT_COMPONENT_UNKNOWN + " " + getName() + ": " + resultType);
	        }
        } finally{
        	results.safeRelease();
        }
    }

	/**
	 * True only for the four rf keys; the rm and r keys return false.
	 */
	private boolean isReactionForce(String displacementComponentKey) {
		return DISPLACEMENT_RFX_KEY.equals(displacementComponentKey) || DISPLACEMENT_RFY_KEY.equals(displacementComponentKey) || DISPLACEMENT_RFZ_KEY.equals(displacementComponentKey) || DISPLACEMENT_RFRES_KEY.equals(displacementComponentKey);
	}

    protected double[] getMinMaxDisplacements (String displacementComponentKey, int resultType) throws Exception {
 		// Fills one value per step using steps 1 to stepNumber, so index i holds step i + 1, and
 		// each step opens and releases its own results wrapper. A step count of 0 gives an empty
 		// array; a negative count throws NegativeArraySizeException.
 		int stepNumber = getStepNumber();
 		double[] result = new double[stepNumber];
 		for(int i = 0; i < stepNumber; i++){
 			result[i] = getMinMaxDisplacement ( i + 1, displacementComponentKey, resultType);
 		}
 		return result;
     }

    protected Double getMinMaxStrain(int step, String meshComponent, String strainComponentKey, int resultType) throws Exception {
        // CosmosWorks index for strain starts at 0
        int strainComponentIndex = getComponentIndexFromKey(strainComponentKey, STRAIN_COMPONENTS) - 1;
        // Example: strain_epsy sits at 2 in STRAIN_COMPONENTS, so 1 is sent, while the number key
        // itself would send -1. The mesh index comes from STRAIN_MESH_COMPONENTS: 0 for nodes, 1
        // for elements.
        int meshIndex = getComponentIndexFromKey(meshComponent, STRAIN_MESH_COMPONENTS);

        int[] status = new int[] { -1 };
        CWResults results = getResults();
        try {
	        // getMinMaxStrain takes no unit argument, unlike the stress and thermal min/max calls.
	        double[] result = results.getMinMaxStrain(strainComponentIndex, meshIndex, step, status);

	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_STRAIN + " " +  getName() + ": " + exitString);
	        }

	        if (resultType == MIN_RESULTS) {
	            return new Double(result[1]);
	        } else if (resultType == MAX_RESULTS) {
	            return new Double(result[3]);
	        } else {
	            throw new SolidWorksException(ERROR_RESULT_COMPONENT_UNKNOWN + " " + getName() + ": " + resultType);
	        }
        } finally{
        	results.safeRelease();
        }
    }

    protected double[] getMinMaxStrains (String meshComponent, String strainComponentKey, int resultType) throws Exception {
 		// Builds a series over steps 1 to getStepNumber() for one strain component and mesh
 		// location, using one results wrapper per step.
 		int stepNumber = getStepNumber();
 		double[] result = new double[stepNumber];
 		for(int i = 0; i < stepNumber; i++){
 			result[i] = getMinMaxStrain ( i + 1, meshComponent, strainComponentKey, resultType);
 		}
 		return result;
     }

    /**
     *
     * @param step
     * @param meshComponent
     * @param stressComponentKey
     * @param resultType
     * @return the value for the stress component at the specified step and on the specified mesh.
     */
    public Double getMinMaxStress (int step, String meshComponent, String stressComponentKey, int resultType) throws Exception{
        // CosmosWorks index for stress starts at 0
        int stressComponentIndex = getComponentIndexFromKey(stressComponentKey, STRESS_COMPONENTS) - 1;
        // stress_von at 10 in STRESS_COMPONENTS becomes 9. The mesh position from
        // STRESS_MESH_COMPONENTS and the force unit complete the call. This is the only public
        // single-step min/max reader.
        int meshIndex = getComponentIndexFromKey(meshComponent, STRESS_MESH_COMPONENTS);

        int[] status = new int[] { -1 };
        CWResults results = getResults();
        try {
	        double[] result = results.getMinMaxStress(stressComponentIndex, meshIndex, step, UNIT_SYSTEM_FORCE[unitSystem], status);

	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_STRESS + " " + getName() + ": " + exitString);
	        }

	        // Index 1 is returned as the minimum and index 3 as the maximum, the same positions
	        // the other min/max readers use.
	        if (resultType == MIN_RESULTS) {
	            return new Double(result[1]);
	        } else if (resultType == MAX_RESULTS) {
	            return new Double(result[3]);
	        } else {
	            throw new SolidWorksException(ERROR_RESULT_COMPONENT_UNKNOWN + " " + getName() + ": " + resultType);
	        }
        } finally{
        	results.safeRelease();
        }
    }

    protected double[] getMinMaxStresses (String meshComponent, String stressComponentKey, int resultType) throws Exception {
        // Builds a series over steps 1 to getStepNumber() for one stress component and mesh
        // location; index i holds step i + 1.
        int stepNumber = getStepNumber();
        double[] result = new double[stepNumber];
        for(int i = 0; i < stepNumber; i++){
            result[i] = getMinMaxStress ( i + 1, meshComponent, stressComponentKey, resultType);
        }
        return result;
    }

    protected Double getMinMaxThermal(int step, String thermalComponentKey, int resultType) throws Exception {
        // CosmosWorks index for thermal starts at 0
        int thermalComponentIndex = getComponentIndexFromKey(thermalComponentKey, THERMAL_COMPONENTS) - 1;

        // The thermal index has already been shifted down by one, so thermal_temp at 1 is sent as
        // 0, together with UNIT_SYSTEM_THERMAL[unitSystem].
        int[] status = new int[] { -1 };
        CWResults results = getResults();
        try {

	        double[] result = results.getMinMaxThermal(thermalComponentIndex, step, UNIT_SYSTEM_THERMAL[unitSystem], status);

	        String exitString = SolidWorksNodeManager.getString("solidworks.label.result_exitcode." + status[0]);
	        if (status[0] != SUCCESS_CODE) {
	            throw new SolidWorksException(ERROR_OUTPUT_THERMAL + " " + getName() + ": " + exitString);
	        }

	        if (resultType == MIN_RESULTS) {
	            return new Double(result[1]);
	        } else if (resultType == MAX_RESULTS) {
	            return new Double(result[3]);
	        } else {
	            throw new SolidWorksException(ERROR_RESULT_COMPONENT_UNKNOWN + " " + getName() + ": " + resultType);
	        }
        } finally{
        	results.safeRelease();
        }
    }

    protected double[] getMinMaxThermals (String thermalComponentKey, int resultType) throws Exception {
    	// Builds a series over steps 1 to getStepNumber() for one thermal component, using one
    	// results wrapper per step.
    	int stepNumber = getStepNumber();
    	double[] result = new double[stepNumber];
    	for(int i = 0; i < stepNumber; i++){
    		result[i] = getMinMaxThermal ( i + 1, thermalComponentKey, resultType);
    	}
    	return result;
    }

    protected int getStepNumberFromAnalysisRun() throws Exception {
        // Runs a full mesh and analysis with default mesh sizing, then asks the new results for
        // the maximum available step count; -1 is returned only when the wrapper reference is
        // null. A mesh or analysis failure propagates as SolidWorksException before any result is
        // read.
        runStudyAnalysis(INTROSPECTION_ANALYSIS);
        CWResults results  = getResults();
        try {
	        if (results != null) {
	            return results.getMaximumAvailableSteps();
	        }
	        return -1;
        } finally{
        	if (results != null) {
                results.safeRelease();
            }
        }
    }

    /**
     * Runs this CosmosWorks study using the element size and tolerance set on its mesh.
     *
     * @throws Exception
     *             if cannot run study.
     * @see #runStudyAnalysis(int)
     */
    public void runStudyAnalysis() throws Exception {
        // The public no-argument form always uses JOB_ANALYSIS, so the mesh's own size and
        // tolerance are tried before the defaults.
        runStudyAnalysis(JOB_ANALYSIS);
    }

    public CWMesh getMesh() throws Exception{
        // Each call wraps a new Mesh object; runStudyAnalysis and getNodeCount release theirs in
        // finally blocks.
        return new CWMesh(callMethod("Mesh", new Object[0]));
    }

    public CWResults getResults() throws Exception {
        // Each call wraps a new Results object that the caller must release; every result reader
        // in this class does so in a finally block.
        return new CWResults(callMethod("Results", new Object[0]));
    }

    public int runAnalysis() throws Exception {
        Variant variant = null;
        try {
	        // The returned variant holds the analysis exit code. It is released after the int is
	        // read, even if getInt throws; if callMethod itself throws, variant stays null and
	        // nothing is released.
	        variant = callMethod("RunAnalysis", new Object[0]);
	        return variant.getInt();
        } finally{
        	if (variant != null) {
        		variant.safeRelease();
			}
        }
    }

    /**
     * Creates a mesh for this CosmosWorks study.
     *
     * @param elementSize the mesh element size.
     * @param tolerance the mesh tolerance.
     * @return the exit code of the process.
     * @throws Exception if solidworks cannot create the new mesh.
     */
    public int createMesh (double elementSize, double tolerance ) throws Exception {
    	Variant resultVariant = null;
    	try{
    		// Arguments are the UNIT_METER code, the element size and the tolerance, in that
    		// order. runStudyAnalysis treats any returned code other than 0 as a failure.
    		resultVariant = callMethod("CreateMesh", new Object[]{UNIT_METER, elementSize, tolerance});
    		return resultVariant.getInt();
    	} finally{
    		if (resultVariant != null) {
				resultVariant.safeRelease();
			}
    	}
    }

    /**
     * Creates the mesh and runs this Solidworks study.<br>
     * If the run mode is defined at <code>INTROSPECTION_ANALYSIS</code> with custom value for element size and tolerance, the
     * default element size and tolerance are set rather than the parameter values.
     *
     * @param runAnalysisType the type of analysis.
     * @throws Exception if cannot create the mesh or run the analysis.
     */
    public void runStudyAnalysis (int runAnalysisType) throws OutputParameterException, Exception {
        String name = getName();
        // Steps run in a fixed order: choose size and tolerance, create the mesh, check its exit
        // code, then isMeshFailed and the mesh state, then run the analysis. Each check throws
        // SolidWorksException and stops the later steps, and the mesh wrapper is released in the
        // final finally.
        CWMesh cwMesh = getMesh();
        try {

        double elementSize;
        double tolerance;

        // If the analysis is of type INTROSPECTION_ANALYSIS we always set the default value of the element size and tolerance
        // otherwise we set the custom values defined by the user
        if (runAnalysisType == INTROSPECTION_ANALYSIS) {
            // The defaults come back through one-element arrays filled by the COM call.
            double[] sizeByRef = new double[] {0.0};
            double[] toleranceByRef = new double[] {0.0};

            cwMesh.getDefaultElementSizeAndTolerance(sizeByRef, toleranceByRef);

            elementSize = sizeByRef[0];
            tolerance = toleranceByRef[0];
        } else {
            elementSize = cwMesh.getElementSize();
            tolerance = cwMesh.getTolerance();
        }

        // A zero size or a zero tolerance from either source falls back to the defaults for both
        // values. For example, a job run with size 0.005 and tolerance 0 uses both default values,
        // not a mix.
        if (elementSize == 0.0 || tolerance == 0.0) {
            double[] sizeByRef = new double[] {0.0};
            double[] toleranceByRef = new double[] {0.0};

            cwMesh.getDefaultElementSizeAndTolerance(sizeByRef, toleranceByRef);

            elementSize = sizeByRef[0];
            tolerance = toleranceByRef[0];
        }

        // If even the defaults are zero, meshing is not attempted.
        if (elementSize == 0.0 || tolerance == 0.0) {
            throw new SolidWorksException(ERROR_CREATE_MESH + " " + name);
        }

        int meshExitCode = createMesh(elementSize, tolerance);

        if (meshExitCode != SUCCESS_CODE) {
            // The label key is built from the code, e.g. 2 reads
            // solidworks.label.createmesh_exitcode.2.
            throw new SolidWorksException(ERROR_CREATE_MESH + " " + name + ": " + SolidWorksNodeManager.getString("solidworks.label.createmesh_exitcode." + String.valueOf(meshExitCode)));
        }

        // Both checks run even after createMesh returned 0. A failed mesh throws with only the
        // study name; a state other than MESH_STATE_OK throws with its state label.
        boolean isMeshFailed = cwMesh.isMeshFailed();

        if( isMeshFailed) {
            throw new SolidWorksException(ERROR_CREATE_MESH + " " + name);
        } else {

            int meshState = cwMesh.getMeshState();

            if( meshState != MESH_STATE_OK) {
                throw new SolidWorksException(ERROR_CREATE_MESH + " " + name + ": " + SolidWorksNodeManager.getString("solidworks.label.meshstate_exitcode." + String.valueOf(meshState)) );
            } else {

                long startTime = System.currentTimeMillis();
                int errorCode =  runAnalysis();
                startTime = System.currentTimeMillis() - startTime;

                // A non-zero analysis code is printed to standard error and then thrown with its
                // looked-up label.
                if (errorCode != SUCCESS_CODE) {
                    String errorMessage = ERROR_RUN_ANALYSIS + " " + name + ": " +SolidWorksNodeManager.getString("solidworks.label.runanalysis_exitcode." + String.valueOf(errorCode)) ;
                    System.err.println(errorMessage);
                    throw new SolidWorksException(errorMessage);
                }
            }
        }
        } finally {
            cwMesh.safeRelease();
        }
    }

    /**
     * Sets the value for the study parameter specified by inputPath.
     *
     * @param inputPath the input path of the parameter.
     * @param data the new value for the specified parameter.
     * @throws Exception
     */
    public void setInputParameter(String[] inputPath, Object data) throws Exception {

        // Each attempt does a fresh lookup and gets a fresh wrapper, released in finally whether
        // or not setInputParameters succeeds, and the method returns on the first true.
        // inputPath[2] names the load or restraint, so inputPath needs at least three entries, and
        // four once a match is found because inputPath[3] is printed.
        for (int i = 0 ; i<SET_INPUT_PARAMETER_ATTEMPTS; i++) {
            System.err.println("inputPath[2] : " + inputPath[2]);
            // getLoadsAndRestraintsByName throws when no entry has this name. A missing name
            // therefore leaves the loop on the first attempt with that exception instead of
            // retrying.
            CWLoadsAndRestraints loadAndRestraint = getLoadsAndRestraintsByName(inputPath[2]);
            if (loadAndRestraint != null) {
                try {
                    System.err.println("loadAndRestraint.name() : " + loadAndRestraint.getName());
                    System.err.println(" inputPath[3] : " + inputPath[3]);

                    if (loadAndRestraint.setInputParameters(inputPath, data)) {
                        return;
                    }
                } finally {
                    loadAndRestraint.safeRelease();
                }
            }
        }
        // Reached only after all ten attempts returned false; the message joins the error text
        // straight to the study name with no space.
        throw new SolidWorksException(ERROR_CANNOT_SET_PARAMETER + getName() + ": " + inputPath[2]);
    }

    private CWLoadsAndRestraints getLoadsAndRestraintsByName(String loadRestraintName) throws Exception {
        // Scans in manager order and returns the first exact, case-sensitive name match. The
        // matched wrapper is not released here and passes to the caller, while each non-matching
        // one is released before the next is fetched. The manager is released in finally even on
        // the return path.
        CWLoadsAndRestraintsManager loadsAndRestraintsManager = getLoadsAndRestraintsManager();
        try {
	        int loadsAndRestraintsCounter = loadsAndRestraintsManager.getCount();
	        for (int i = 0; i < loadsAndRestraintsCounter; i++) {
	            CWLoadsAndRestraints result = loadsAndRestraintsManager.getLoadsAndRestraints(i);
	            if (result.getName().equals(loadRestraintName)) {
	                return result;
	            }
	            result.safeRelease();
	        }
	        // No match, including an empty manager, throws rather than returning null.
	        throw new SolidWorksException(ERROR_CANNOT_GET_LOAD_RESTRAINT + " " + loadRestraintName);
        }  finally {
        	if (loadsAndRestraintsManager != null) {
        		loadsAndRestraintsManager.safeRelease();
			}
        }
    }

    protected Element subTree(String subTreeFolderKey, int resultType, String dataType, int stepNumber, int meshType) throws Exception {

        // Dispatches on the folder key to the displacement, strain, stress or thermal builder;
        // meshType matters only for strain, and any other key throws.
        if (DISPLACEMENT_FOLDER_KEY.equals(subTreeFolderKey)) {
            return subTreeDisplacement ( resultType, dataType, stepNumber);
        } else if (STRAIN_FOLDER_KEY.equals(subTreeFolderKey)) {
            return subTreeStrain(resultType, dataType, stepNumber, meshType);
        } else if (STRESS_FOLDER_KEY.equals(subTreeFolderKey)) {
            return subTreeStress(resultType, dataType, stepNumber);
        } else if (THERMAL_FOLDER_KEY.equals(subTreeFolderKey)) {
            return subTreeThermal(resultType, dataType, stepNumber);
        } else {
            throw new SolidWorksException(ERROR_UNKNOWN_COMPONENT + " " + getName() + ": " + subTreeFolderKey);
        }

    }

    /**
     * Appends one PARAMETER per key, in key order. Each gets its key, the shared icon, and a label
     * looked up from solidworks.label.parameter. plus the lowercased key. It also gets size
     * stepNumber unless that equals SINGLESTEP_TYPE, the data type flag set to true, and a
     * datatype word: ismatrix gives matrix, isvector vector, isscalar scalar.
     */
    private void subTreeAddComponents (Element subTree, String [] componentKeys, String dataTypeKey, String icon, int stepNumber) throws ParserConfigurationException {
        String tmpName, tmpType = "";
        String labelKey;

        for (String componentKey : componentKeys) {
            labelKey = "solidworks.label.parameter." + componentKey.toLowerCase();
            tmpName = SolidWorksNodeManager.getString(labelKey.trim());
            Element elementComponent = document.createElement("PARAMETER");
            elementComponent.setAttribute("key", componentKey);
            elementComponent.setAttribute("icon", icon);
            elementComponent.setAttribute("name", tmpName);
            elementComponent.setAttribute("label", tmpName);
            if(stepNumber != SINGLESTEP_TYPE)
                elementComponent.setAttribute("size", stepNumber + "");
            elementComponent.setAttribute(dataTypeKey, "true");


            if ("ismatrix".equals(dataTypeKey)) {
            	tmpType = "matrix";
            } else if ("isvector".equals(dataTypeKey)) {
                tmpType = "vector";
            } else if ("isscalar".equals(dataTypeKey)) {
              	tmpType = "scalar";
            }
            elementComponent.setAttribute("datatype", tmpType);
            // importNode adds a copy made by the same document, and the element built in this loop
            // stays unattached.
            subTree.appendChild(document.importNode(elementComponent, true));
        }
    }

    /**
     * With SINGLESTEP_TYPE, three children are added in order: all values as vectors, then the
     * maximum and minimum as scalars. Any other step type adds only the maximum and minimum, as
     * vectors. For example, ALL_STEPS_TYPE with stepNumber 5 gives two subtrees whose parameters
     * each carry size 5.
     */
    protected void subTreeAddMinMaxAllResults(Element subTree, String subTreeFolderKey, int stepType, int stepNumber, int meshType) throws Exception{
    	// Children are imported into the owner document of subTree, which is this instance's
    	// document whenever subTree was built here.
    	Document doc = subTree.getOwnerDocument();

        String minMaxDataType = "isvector";

    	if(stepType == SINGLESTEP_TYPE){
    		subTree.appendChild(doc.importNode(subTree(subTreeFolderKey, ALL_RESULTS, "isvector", stepNumber, meshType), true));
    		minMaxDataType = "isscalar";
    	}

    	subTree.appendChild(doc.importNode(subTree(subTreeFolderKey, MAX_RESULTS, minMaxDataType, stepNumber, meshType), true));
    	subTree.appendChild(doc.importNode(subTree(subTreeFolderKey, MIN_RESULTS, minMaxDataType, stepNumber, meshType), true));
    }

    protected Element subTreeDisplacement ( int resultType, String dataType, int stepNumber) throws ParserConfigurationException {
        // Displacement trees list only the translational and reaction force keys; the rotation and
        // moment keys are left out.
        String [] displacementComponentKeys = new String[] {
            DISPLACEMENT_UX_KEY,
            DISPLACEMENT_UY_KEY,
            DISPLACEMENT_UZ_KEY,
            DISPLACEMENT_URES_KEY,
            DISPLACEMENT_RFX_KEY,
            DISPLACEMENT_RFY_KEY,
            DISPLACEMENT_RFZ_KEY,
            DISPLACEMENT_RFRES_KEY
        };

        return subTreeDisplacement(resultType, dataType, displacementComponentKeys, stepNumber);
    }

    protected Element subTreeDisplacement(int resultType, String dataTypeKey, String[] displacementComponentKeys, int stepNumber) throws ParserConfigurationException {
        String labelKey;
        String tmpName;
        String displacementKey = "";
        String displacementKeyIcon = "";

        // ALL_RESULTS forces stepNumber to SINGLESTEP_TYPE, so its parameters get no size
        // attribute; MAX and MIN keep the caller's stepNumber.
        switch(resultType){
            case ALL_RESULTS: {
                displacementKey = DISPLACEMENT_KEY;
                displacementKeyIcon = DISPLACEMENT_VALUE_ICON;
                stepNumber = SINGLESTEP_TYPE;
                break;
            }
            case MAX_RESULTS: {
                displacementKey = DISPLACEMENT_MAX_KEY;
                displacementKeyIcon = DISPLACEMENT_MAX_VALUE_ICON;
                break;
            }
            case MIN_RESULTS: {
                displacementKey = DISPLACEMENT_MIN_KEY;
                displacementKeyIcon = DISPLACEMENT_MIN_VALUE_ICON;
                break;
            }
            default: {
                break;
            }
        }

        labelKey = "solidworks.label.parameter." + displacementKey.toLowerCase();
        tmpName = SolidWorksNodeManager.getString ( labelKey.trim());

        //set tree parameters
        Element displacementTree = document.createElement("ELEMENT");
        // Unlike the other builders, the displacement node also gets a path attribute equal to its
        // label.
        displacementTree.setAttribute("key",  displacementKey);
        displacementTree.setAttribute("name", tmpName);
        displacementTree.setAttribute("path", tmpName);
        displacementTree.setAttribute("label", tmpName);
        displacementTree.setAttribute("icon", displacementKey);

        subTreeAddComponents(displacementTree, displacementComponentKeys, dataTypeKey, displacementKeyIcon, stepNumber);
        return displacementTree;
    }

    protected Element subTreeFolder(String subTreeFolderKey, int stepType, int stepNumber) throws Exception {
        // Builds the top folder for one result family. meshType starts at SINGLESTEP_TYPE and is
        // passed on only for displacement and thermal folders, where subTree ignores it.
        int meshType = SINGLESTEP_TYPE;
        String tmpName;
        // Set the folder parameters
        String labelKey = "solidworks.label.parameter." + subTreeFolderKey.toLowerCase();
        tmpName = SolidWorksNodeManager.getString(labelKey.trim());
        Element folder = document.createElement("ELEMENT");
        folder.setAttribute("key", subTreeFolderKey);
        folder.setAttribute("name", tmpName);
        folder.setAttribute("icon", subTreeFolderKey);
        folder.setAttribute("label", tmpName);

        // Strain and stress folders get two mesh children, with nodes appended before elements
        // even though the elements subtree is built first. Each child holds its own set of all,
        // maximum and minimum subtrees.
        if (STRAIN_FOLDER_KEY.equals(subTreeFolderKey) || STRESS_FOLDER_KEY.equals(subTreeFolderKey) ) {
            Element meshElementsTree = subTreeMeshType(subTreeFolderKey, stepType, stepNumber, RESULT_ON_MESH_ELEMENTS);
            Element meshNodesTree = subTreeMeshType(subTreeFolderKey, stepType, stepNumber, RESULT_ON_MESH_NODES);
            folder.appendChild(document.importNode(meshNodesTree, true));
            folder.appendChild(document.importNode(meshElementsTree, true));
        } else {
            subTreeAddMinMaxAllResults(folder, subTreeFolderKey, stepType, stepNumber, meshType);
        }
        return folder;
    }

    /**
     * Sets key, icon, name and label for the nodes or elements variant of strain or stress; any
     * meshType other than RESULT_ON_MESH_ELEMENTS is treated as nodes. For other folder keys the
     * element keeps no attributes but still gets the min/max children.
     */
    protected Element subTreeMeshType(String subTreeFolderKey, int stepType, int stepNumber, int meshType) throws Exception {
        String labelKey;
        String tmpName;
        Element subTreeMesh = document.createElement("ELEMENT");

        if (STRAIN_FOLDER_KEY.equals(subTreeFolderKey)) {
            if(meshType == RESULT_ON_MESH_ELEMENTS){
                labelKey = "solidworks.label.parameter." + STRAIN_KEY_RESULT_BY_ELEMENTS.toLowerCase();
                tmpName = SolidWorksNodeManager.getString ( labelKey.trim());
                subTreeMesh.setAttribute("key", STRAIN_KEY_RESULT_BY_ELEMENTS);
                subTreeMesh.setAttribute("icon", STRAIN_KEY_RESULT_BY_ELEMENTS);
                subTreeMesh.setAttribute("name", tmpName);
                subTreeMesh.setAttribute("label", tmpName);
            } else {
                labelKey = "solidworks.label.parameter." + STRAIN_KEY_RESULT_BY_NODES.toLowerCase();
                tmpName = SolidWorksNodeManager.getString ( labelKey.trim());
                subTreeMesh.setAttribute("key", STRAIN_KEY_RESULT_BY_NODES);
                subTreeMesh.setAttribute("icon", STRAIN_KEY_RESULT_BY_NODES);
                subTreeMesh.setAttribute("label", tmpName);
                subTreeMesh.setAttribute("name", tmpName);
            }
        }

        if(subTreeFolderKey.equals(STRESS_FOLDER_KEY)){
            if(meshType == RESULT_ON_MESH_ELEMENTS){
                labelKey = "solidworks.label.parameter." + STRESS_KEY_RESULT_BY_ELEMENTS.toLowerCase();
                tmpName = SolidWorksNodeManager.getString ( labelKey.trim());
                subTreeMesh.setAttribute("key", STRESS_KEY_RESULT_BY_ELEMENTS);
                subTreeMesh.setAttribute("icon", STRESS_KEY_RESULT_BY_ELEMENTS);
                subTreeMesh.setAttribute("name", tmpName);
                subTreeMesh.setAttribute("label", tmpName);
            } else {
                labelKey = "solidworks.label.parameter." + STRESS_KEY_RESULT_BY_NODES.toLowerCase();
                tmpName = SolidWorksNodeManager.getString ( labelKey.trim());
                subTreeMesh.setAttribute("key", STRESS_KEY_RESULT_BY_NODES);
                subTreeMesh.setAttribute("icon", STRESS_KEY_RESULT_BY_NODES);
                subTreeMesh.setAttribute("name", tmpName);
                subTreeMesh.setAttribute("label", tmpName);
            }
        }

        subTreeAddMinMaxAllResults(subTreeMesh, subTreeFolderKey, stepType, stepNumber, meshType);
        return subTreeMesh;
    }

    protected Element subTreeStrain ( int resultType, String dataType, int stepNumber, int meshType) throws ParserConfigurationException {
    	// Node results list ten keys, leaving out strain_energy and strain_sedens. The twelve-key
    	// element list adds them after strain_estrn.
    	if(meshType == RESULT_ON_MESH_NODES){
    		String strainComponentKeys[] = new String[] {
    				STRAIN_EPSX_KEY,
    				STRAIN_EPSY_KEY,
    				STRAIN_EPSZ_KEY,
    				STRAIN_GMXY_KEY,
    				STRAIN_GMXZ_KEY,
    				STRAIN_GMYZ_KEY,
    				STRAIN_ESTRN_KEY,
    				STRAIN_E1_KEY,
    				STRAIN_E2_KEY,
    				STRAIN_E3_KEY
    		};

    		return subTreeStrain(resultType, dataType, strainComponentKeys, stepNumber);
    	} else{
    		String strainComponentKeys[] = new String[] {
    				STRAIN_EPSX_KEY,
    				STRAIN_EPSY_KEY,
    				STRAIN_EPSZ_KEY,
    				STRAIN_GMXY_KEY,
    				STRAIN_GMXZ_KEY,
    				STRAIN_GMYZ_KEY,
    				STRAIN_ESTRN_KEY,
    				STRAIN_ENERGY_KEY,
    				STRAIN_SEDENS_KEY,
    				STRAIN_E1_KEY,
    				STRAIN_E2_KEY,
    				STRAIN_E3_KEY
    		};

    		return subTreeStrain(resultType, dataType, strainComponentKeys, stepNumber);
    	}
    }

    protected Element subTreeStrain(int resultType, String dataTypeKey, String[] strainComponentKeys, int stepNumber) throws ParserConfigurationException {
        String labelKey;
        String tmpName;
        String strainKey = "";
        String strainKeyIcon = "";

        // There is no default branch, so a resultType other than the three selectors leaves the
        // key and icon at their initial values.
        switch(resultType)
        {
            case ALL_RESULTS: {
                strainKey = STRAIN_KEY;
                strainKeyIcon = STRAIN_VALUE_ICON;
                stepNumber = SINGLESTEP_TYPE;
                break;
            }
            case MAX_RESULTS:
            {
                strainKey = STRAIN_MAX_KEY;
                strainKeyIcon = STRAIN_MAX_VALUE_ICON;
                break;
            }
            case MIN_RESULTS:
            {
                strainKey = STRAIN_MIN_KEY;
                strainKeyIcon = STRAIN_MIN_VALUE_ICON;
                break;
            }
        }

        labelKey = "solidworks.label.parameter." + strainKey.toLowerCase();
        tmpName = SolidWorksNodeManager.getString(labelKey.trim());

        // Uses the same node layout as stress: the strain key is the tree's icon, and the value
        // icon is passed down to each parameter.
        Element strainTree = document.createElement("ELEMENT");
        strainTree.setAttribute("key", strainKey);
        strainTree.setAttribute("name", tmpName);
        strainTree.setAttribute("label", tmpName);
        strainTree.setAttribute("icon", strainKey);

        subTreeAddComponents(strainTree, strainComponentKeys, dataTypeKey, strainKeyIcon, stepNumber);
        return strainTree;
    }

    protected Element subTreeStress(int resultType, String dataType, int stepNumber) throws ParserConfigurationException {
        // Stress trees offer ten keys; stress_int, stress_err and stress_cp are not included.
        String [] stressComponentKeys = new String[] {
            STRESS_SX_KEY,
            STRESS_SY_KEY,
            STRESS_SZ_KEY,
            STRESS_TXY_KEY,
            STRESS_TXZ_KEY,
            STRESS_TYZ_KEY,
            STRESS_P1_KEY,
            STRESS_P2_KEY,
            STRESS_P3_KEY,
            STRESS_VON_KEY
        };

        return subTreeStress(resultType, dataType, stressComponentKeys, stepNumber);
    }


    protected Element subTreeStress(int resultType, String dataTypeKey, String [] stressComponentKeys, int stepNumber) throws ParserConfigurationException{
        String labelKey;
        String tmpName;
        String stressKey ="";
        String stressKeyIcon="";
        switch(resultType){
            case ALL_RESULTS : {
                stressKey = STRESS_KEY;
                stressKeyIcon = STRESS_VALUE_ICON;
                stepNumber = SINGLESTEP_TYPE;
                break;
            }
            case MAX_RESULTS : {
                stressKey = STRESS_MAX_KEY;
                stressKeyIcon = STRESS_MAX_VALUE_ICON;
                break;
            }
            case MIN_RESULTS:{
                stressKey = STRESS_MIN_KEY;
                stressKeyIcon = STRESS_MIN_VALUE_ICON;
                break;
            }
            default : {
                break;
            }
        }

        Element stressTree = document.createElement("ELEMENT");
        labelKey = "solidworks.label.parameter." + stressKey.toLowerCase();
        tmpName = SolidWorksNodeManager.getString ( labelKey.trim());
        stressTree.setAttribute("key", stressKey);
        stressTree.setAttribute("icon", stressKey);
        stressTree.setAttribute("name", tmpName);
        stressTree.setAttribute("label", tmpName);

        subTreeAddComponents(stressTree, stressComponentKeys, dataTypeKey, stressKeyIcon, stepNumber);

        return stressTree;
    }

    protected Element subTreeThermal(int resultType, String dataType, int stepNumber) throws ParserConfigurationException {
        // hfluxy is listed before hfluxx, and this order becomes the order of the PARAMETER
        // children.
        String [] thermalComponentKeys = new String[] {
            THERMAL_TEMP_KEY,
            THERMAL_GRADX_KEY,
            THERMAL_GRADY_KEY,
            THERMAL_GRADZ_KEY,
            THERMAL_GRADN_KEY,
            THERMAL_HFLUXY_KEY,
            THERMAL_HFLUXX_KEY,
            THERMAL_HFLUXZ_KEY,
            THERMAL_HFLUZN_KEY
        };

        return subTreeThermal(resultType, dataType, thermalComponentKeys, stepNumber);
    }

    protected Element subTreeThermal(int resultType, String dataTypeKey, String[] thermalComponentKeys, int stepNumber) throws ParserConfigurationException {
        String tmpName, tmpType="";
        String labelKey;
        String thermalKey="";
        String thermalKeyIcon="";

        switch(resultType){
            case ALL_RESULTS : {
                thermalKey = THERMAL_KEY;
                thermalKeyIcon = THERMAL_VALUE_ICON;
                stepNumber = SINGLESTEP_TYPE ;
                break;
            }
            case MAX_RESULTS : {
                thermalKey = THERMAL_MAX_KEY;
                thermalKeyIcon = THERMAL_MAX_VALUE_ICON;
                break;
            }
            case MIN_RESULTS: {
                thermalKey = THERMAL_MIN_KEY;
                thermalKeyIcon = THERMAL_MIN_VALUE_ICON;
                break;
            }
        }

        labelKey = "solidworks.label.parameter." + thermalKey.toLowerCase();
        tmpName = SolidWorksNodeManager.getString ( labelKey.trim());

        // This builder creates its PARAMETER children inline rather than through
        // subTreeAddComponents. The tree icon here is the value icon rather than the key.
        Element thermalTree = document.createElement("ELEMENT");
        thermalTree.setAttribute("key", thermalKey);
        thermalTree.setAttribute("icon", thermalKeyIcon);
        thermalTree.setAttribute("name", tmpName);
        thermalTree.setAttribute("label", tmpName);

        for (String componentKey : thermalComponentKeys) {
            Element thermalComponent = document.createElement("PARAMETER");
            labelKey = "solidworks.label.parameter." + componentKey.toLowerCase();
            tmpName = SolidWorksNodeManager.getString(labelKey.trim());
            thermalComponent.setAttribute("key", componentKey);
            thermalComponent.setAttribute("icon", thermalKeyIcon);
            thermalComponent.setAttribute("name", tmpName);
            thermalComponent.setAttribute("label", tmpName);
            // size is written on every parameter, so ALL_RESULTS parameters carry -1, the value of
            // SINGLESTEP_TYPE.
            thermalComponent.setAttribute("size", stepNumber + "");

            // tmpType is assigned from dataTypeKey on every pass; since dataTypeKey does not
            // change inside the loop, every child gets the same datatype.
            if("isscalar".equals(dataTypeKey))
            	tmpType = "scalar";
            else if("isvector".equals(dataTypeKey))
            	tmpType = "vector";
            else if("ismatrix".equals(dataTypeKey))
            	tmpType = "matrix";

            thermalComponent.setAttribute(dataTypeKey, "true");
            thermalComponent.setAttribute("datatype", tmpType);

            thermalTree.appendChild(document.importNode(thermalComponent, true));
        }
        return thermalTree;
    }

    public int getNodeCount() throws Exception {
        // Reads the node count through a new mesh wrapper and releases it afterwards, so the count
        // reflects whatever mesh the study holds at that moment.
        CWMesh meshProcess = getMesh();
        try {
            return meshProcess.getNodeCount();
        } finally {
            meshProcess.safeRelease();
        }
    }

    public int getUnitSystem() {
        return unitSystem;
    }

	public void setIndexOfStudy(int i) {
		// Stores the value that getIndex returns; nothing in this class checks it against the
		// study manager.
		this.indexOfStudy = i;
	}
}
