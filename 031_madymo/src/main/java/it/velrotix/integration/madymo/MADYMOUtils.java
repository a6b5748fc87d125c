/*
 * Holds the MADYMO preferences behind a lazily created singleton built on IntegrationUtils. The
 * constructor hands the three-level path of external apps, CAE apps and MADYMO to the superclass.
 * createPreferences fills that path with one general category holding the MADYMO executable, the
 * XMADgic executable and a solver options string, each backed by LocalMachineStorage for the given
 * storage class. The static getters reach these values through getInstance, reading the property
 * fields that createPreferences assigns.
 */
package it.velrotix.integration.madymo;

import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.StringPropertyImpl;

import java.io.File;

/**
 * Utility class holding the MADYMO preferences.
 * It gives access to the MADYMO executable, the XMADgic executable
 * and the solver run options.
 */
public class MADYMOUtils extends IntegrationUtils {

	public static final String MADYMO_LABEL = MADYMONodeManager.getString("madymo.label.prefs.madymo");
	
	/**
	 * Display labels are looked up through MADYMONodeManager, while the KEY constants below are
	 * the fixed names the properties are stored under.
	 */
	private static final String EXTAPPS_LABEL = MADYMONodeManager.getString("madymo.label.prefs.external.apps");
	private static final String CAE_APPS_LABEL = MADYMONodeManager.getString("madymo.label.prefs.external.cae");
	
	private static final String GENERAL_LABEL = MADYMONodeManager.getString("madymo.label.prefs.general");
	
	private static final String MADYMO_EXE_FILE_LABEL = MADYMONodeManager.getString("madymo.label.prefs.madymoexe");
	private static final String XMADGIC_EXE_FILE_LABEL = MADYMONodeManager.getString("madymo.label.prefs.xmadgicexe");

    private static final String SOLVER_RUN_OPTIONS_LABEL = MADYMONodeManager.getString("madymo.label.prefs.solveroptions");

    /**
     * MADYMO_PATH extends the external apps path with the CAE and MADYMO levels, and is the node
     * path the constructor passes on.
     */
    public static final String EXTEAPPS_PATH[] = { EXTAPPS_LABEL };
	public static final String MADYMO_PATH[] = { EXTAPPS_LABEL,CAE_APPS_LABEL,MADYMO_LABEL };
	
	// MADYMO properties names
	private static final String MADYMO_EXE_FILE_KEY = "madymo.madymoexe";
	private static final String XMADGIC_EXE_FILE_KEY = "madymo.xmadgicexe";

    private static final String SOLVER_RUN_OPTIONS_KEY = "madymo.solveroptions";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static MADYMOUtils instance;

	// MADYMO properties
	private FilePropertyImpl madymoEXEFileProperty;
	private FilePropertyImpl xmadgicEXEFileProperty;
    private StringPropertyImpl solverOptionsProperty;
	
	/**
	 * @see it.velrotix.integration.utils.IntegrationUtils#IntegrationUtils(String[])
	 */
	public MADYMOUtils() {
		super(MADYMO_PATH);
	}
	
	
	/**
	 * @see it.velrotix.integration.utils.IntegrationUtils#createPreferences(Class, String[])
	 */
	@Override
	protected void createPreferences(Class<?> storageClass, String[] nodePath){
		
		Category madymoGeneral = new Category(nodePath, GENERAL_LABEL);
		
		// Both executable properties get a null default, while the solver options default to the
		// empty string.
		File defMADYMOEXEFile = null;
		File defXMADgicEXEFile = null;
		
		madymoEXEFileProperty = new FilePropertyImpl(MADYMO_EXE_FILE_KEY
				,new LocalMachineStorage(storageClass,defMADYMOEXEFile)
				,MADYMO_EXE_FILE_LABEL);
		
		xmadgicEXEFileProperty = new FilePropertyImpl(XMADGIC_EXE_FILE_KEY
				,new LocalMachineStorage(storageClass, defXMADgicEXEFile)
				,XMADGIC_EXE_FILE_LABEL);

        solverOptionsProperty = new StringPropertyImpl(SOLVER_RUN_OPTIONS_KEY
                , new LocalMachineStorage(storageClass, ""), SOLVER_RUN_OPTIONS_LABEL);


        madymoGeneral.addProperty(madymoEXEFileProperty);
		madymoGeneral.addProperty(xmadgicEXEFileProperty);
        madymoGeneral.addProperty(solverOptionsProperty);

        addCategory(madymoGeneral);
		
		// set default icon for tree components
		putPathClosedIcon(nodePath, MADYMONode.ICON16);
		putPathOpenIcon(nodePath, MADYMONode.ICON16);
		putPathLeafIcon(nodePath, MADYMONode.ICON16);
		
	}//createPreferences

	
	// accessor methods
	/**
	 * @return the singleton instance
	 */
	public static MADYMOUtils getInstance() {
		if (instance == null)
			instance = new MADYMOUtils();
		return instance;
	}
	
	public static File getMADYMOEXEFile(){
		// Goes through getInstance, so the first call of any of these getters creates the
		// singleton.
		return getInstance().madymoEXEFileProperty.getValue();
	}

	public static File getXMADgicEXEFile(){
		return getInstance().xmadgicEXEFileProperty.getValue();
	}

    /**
     * @return options to be passed to solver on command line
     */
    public static String getSolverOptions() {
        // MADYMOJob's setEnv puts this value into the driver process environment as
        // SOLVER_RUN_OPTIONS.
        return getInstance().solverOptionsProperty.getValue();
    }

}//MADYMOUtils
