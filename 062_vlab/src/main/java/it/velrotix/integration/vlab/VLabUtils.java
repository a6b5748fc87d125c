/*
 * Keeps the per-machine file settings a VLab run needs and turns them into a process launch. One
 * lazily created shared instance owns three file properties, which createPreferences builds under
 * the node path it is given. The static getters read their current values through getInstance.
 * setProcess checks that all three are set, then writes the driver command and the environment
 * variables into a ProcessBuilder supplied by the caller, so the preferences must be filled in
 * before any launch succeeds.
 */
package it.velrotix.integration.vlab;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FileProperty;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JFileChooser;

public class VLabUtils extends IntegrationUtils {
    /**
     * Labels and error texts are looked up through VLabNodeManager once, when the class is
     * initialised.
     */
    public static final String VLAB_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.vlab");
    private static final String GENERAL_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.general");
    private static final String EXTAPPS_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.external.apps");
    private static final String CAE_APPS_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.external.cae");
    private static final String VLAB_INSTALL_DIR_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.dir.vlab");
    private static final String CATIA_INSTALL_DIR_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.dir.catia");
    private static final String ENV_FILE_LABEL = 
        VLabNodeManager.getString("vlab.prefs.label.file.env");
    private static final String VLAB_INSTALL_DIR_NOT_FOUND_LABEL =
        VLabNodeManager.getString("vlab.error.dir.vlab");
    private static final String CATIA_INSTALL_DIR_NOT_FOUND_LABEL =
        VLabNodeManager.getString("vlab.error.dir.catia");
    private static final String ENV_FILE_NOT_FOUND_LABEL =
        VLabNodeManager.getString("vlab.error.file.env");
    
    public static final String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };
    /**
     * Preference node path, three levels deep: external apps, then CAE, then VLab. The constructor
     * hands it to the superclass.
     */
    public static final String[] VLAB_PATH = { EXTAPPS_LABEL, CAE_APPS_LABEL, VLAB_LABEL };
    
    /**
     * Storage keys under which the three file properties keep their values.
     */
    private static final String VLAB_INSTALL_DIR_KEY = "vlab.vlabdir";
    private static final String CATIA_INSTALL_DIR_KEY = "vlab.catiadir";
    private static final String ENV_FILE_KEY = "vlab.envfile";
    
    /**
     * Names of the environment variables that setProcess sets on the launched process.
     */
    private static final String ANALYSIS_FILE_ENV = "ANALYSIS_FILE";
    private static final String SCRIPT_FILE_NAME_ENV = "SCRIPT_FILE_NAME";
    private static final String VLAB_ENV_FILE_NAME_ENV = "LMS_ENV_FILE_NAME";
    private static final String VLAB_INSTALL_DIR_ENV = "LMSVirtualLabPath";
    private static final String CATIA_INSTALL_DIR_ENV = "CAA";
    private static final String LMS_LOG_CFG_FILE_ENV = "LMSLOGCFG";
    private static final String LMS_LOG_FILE_ENV = "LMSLOGFILE";
    /**
     * Passed as bare file names, not resolved against any directory here.
     */
    private static final String LMS_LOG_CFG_FILE_NAME = "vlab.cfg";
    public static final String LMS_LOG_FILE_NAME = "vlab.log";
    
    private FileProperty vlabInstallDir;
    private FileProperty catiaInstallDir;
    private FileProperty envFile;
    
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static VLabUtils instance;
    
    public VLabUtils() {
        super(VLAB_PATH);
    }
    
    protected void createPreferences(Class<?> storageClass, String[] nodePath) {        
        Category generalCategory = new Category(nodePath, GENERAL_LABEL);
        // The cast on null only selects the File overload of the LocalMachineStorage constructor.
        vlabInstallDir = new FilePropertyImpl(VLAB_INSTALL_DIR_KEY,
                                              new LocalMachineStorage(storageClass, (File) null), 
                                              VLAB_INSTALL_DIR_LABEL);
        // Both install locations accept directories only; the env file property keeps its default
        // selection mode.
        vlabInstallDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        catiaInstallDir = new FilePropertyImpl(CATIA_INSTALL_DIR_KEY,
                                               new LocalMachineStorage(storageClass, (File) null), 
                                               CATIA_INSTALL_DIR_LABEL);
        catiaInstallDir.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        envFile = new FilePropertyImpl(ENV_FILE_KEY,
                                       new LocalMachineStorage(storageClass, (File) null),
                                       ENV_FILE_LABEL);
        generalCategory.addProperty(vlabInstallDir);
        generalCategory.addProperty(catiaInstallDir);
        generalCategory.addProperty(envFile);
        addCategory(generalCategory);
 
        // The same 16-pixel node icon is used for the closed, open and leaf states of this
        // preference node.
        putPathClosedIcon(nodePath, VLabNode.ICON16);
        putPathOpenIcon(nodePath, VLabNode.ICON16);
        putPathLeafIcon(nodePath, VLabNode.ICON16);
    }
    
    public static VLabUtils getInstance() {
        if (instance == null) {
            instance = new VLabUtils();
        }
        return instance;
    }
    
    /**
     * Each getter goes through getInstance and returns null while the property is unset, which is
     * what setProcess tests for.
     */
    public static File getVLabInstallDir() {
        return getInstance().vlabInstallDir.getValue();
    }
    
    public static File getCatiaInstallDir() {
        return getInstance().catiaInstallDir.getValue();
    }
    
    public static File getEnvFile() {
        return getInstance().envFile.getValue();
    }
    
    /**
     * analysisFile and driverFile are dereferenced, so they must be non-null; macroFile is
     * optional. getCanonicalPath can throw IOException, which passes through the declared
     * Exception.
     */
    public static void setProcess(ProcessBuilder pb,
                                  File analysisFile,
                                  File macroFile,
                                  File driverFile) throws Exception {
        // All three checks run before pb is touched, so a missing setting leaves the builder
        // unchanged.
        if (getVLabInstallDir() == null) {
            throw new FileNotFoundException(VLAB_INSTALL_DIR_NOT_FOUND_LABEL);
        }
        
        if (getCatiaInstallDir() == null) {
            throw new FileNotFoundException(CATIA_INSTALL_DIR_NOT_FOUND_LABEL);
        }
        
        if (getEnvFile() == null) {
            throw new FileNotFoundException(ENV_FILE_NOT_FOUND_LABEL);
        }
        
        driverFile.setExecutable(true);
        // The canonical driver path is appended to whatever command list pb already holds, after
        // the driver is marked executable.
        pb.command().add(driverFile.getCanonicalPath());
        
        pb.environment().put(ANALYSIS_FILE_ENV, 
                             analysisFile.getCanonicalPath());
        // Only the macro's file name is passed, not its path. When macroFile is null,
        // pb.environment() still holds a copy of the parent's environment, so any inherited
        // SCRIPT_FILE_NAME stays in place.
        if (macroFile != null) {
            pb.environment().put(SCRIPT_FILE_NAME_ENV,
                                 macroFile.getName());
        }
        pb.environment().put(VLAB_ENV_FILE_NAME_ENV,
                             getEnvFile().getCanonicalPath());
        pb.environment().put(VLAB_INSTALL_DIR_ENV,
                             getVLabInstallDir().getCanonicalPath());
        pb.environment().put(CATIA_INSTALL_DIR_ENV,
                             getCatiaInstallDir().getCanonicalPath());
        pb.environment().put(LMS_LOG_CFG_FILE_ENV,
                             LMS_LOG_CFG_FILE_NAME);
        pb.environment().put(LMS_LOG_FILE_ENV,
                             LMS_LOG_FILE_NAME);
    }
}
