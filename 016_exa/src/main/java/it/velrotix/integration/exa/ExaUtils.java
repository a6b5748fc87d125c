/*
 * Builds the preference page for this integration. createPreferences registers one category with
 * three folder choices and one Python executable choice, each stored per local machine and seeded
 * from a global resource file. The four properties live in static fields, so the static getters
 * can read the user's current choices from anywhere once createPreferences has run. A listener on
 * the second folder choice fills in the Python choice from a path relative to that folder, but
 * only while Python is still unset and the candidate file exists.
 */
package it.velrotix.integration.exa;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.system.ShellEnvironment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;

public class ExaUtils extends IntegrationUtils {

    public static final String GENERAL_LABEL = ExaNodeManager.getString(
            "exa.prefs.label.general");
    public static final String EXA_LABEL = ExaNodeManager.getString(
            "exa.prefs.label.exa");

    public static final Icon ICON_PREF =  ExaNodeManager.getIcon(
            "exa.icon.pref.24");
    
    /**
     * Executable names come from the resource bundle; both the Windows and Unix names are loaded,
     * and the relative Python paths below append each one to the matching folder path.
     */
    public static final String PYTHON_EXE = ExaNodeManager.getString(
    		"exa.python.exe.name.win");
    public static final String PYTHON = ExaNodeManager.getString(
    		"exa.python.exe.name.unix");
    
    private static final String PREFERENCES_LABEL = ExaNodeManager.getString(
            "exa.label.preferences");
    
    private static final String EXA_POWERDELTA_LABEL_WIN =
        ExaNodeManager.getString("exa.prefs.label.powerdelta.win");
	private static final String EXA_POWERDELTA_LABEL_UNIX =
		ExaNodeManager.getString("exa.prefs.label.powerdelta.unix");
	
    private static final String EXA_POWERCASE_LABEL_WIN =
        ExaNodeManager.getString("exa.prefs.label.powercase.win");
	private static final String EXA_POWERCASE_LABEL_UNIX =
		ExaNodeManager.getString("exa.prefs.label.powercase.unix");

	private static final String EXA_POWERINSIGHT_LABEL_WIN =
		ExaNodeManager.getString("exa.prefs.label.powerinsight.win");
	private static final String EXA_POWERINSIGHT_LABEL_UNIX =
		ExaNodeManager.getString("exa.prefs.label.powerinsight.unix");

	private static final String EXA_PYTHON_LABEL =
        ExaNodeManager.getString("exa.prefs.label.python");

    private final static String CANNOT_FIND_FILE_LABEL =
        ExaNodeManager.getString("exa.intro.error.file.find");
    
	private static final String POWERDELTA_EXE =
        ExaNodeManager.getString("exa.delta.exe.name");
    private static final String POWERCASE_EXE =
        ExaNodeManager.getString("exa.case.exe.name");
    private static final String POWERINSIGHT_EXE =
    	ExaNodeManager.getString("exa.insight.exe.name");

    private static final String PYTHON_RELATIVE_FOLDER_PATH_WIN =
        ExaNodeManager.getString("exa.python.folder.path.win");
    private static final String PYTHON_RELATIVE_FOLDER_PATH_UNIX =
		ExaNodeManager.getString("exa.python.folder.path.unix");
    
	/**
	 * Three-level node path built from the two inherited labels and this integration's own label;
	 * both constructors pass it to the superclass.
	 */
	private static final String[] EXA_PATH =
        new String[]{ EXTAPPS_LABEL, CAE_APPS_LABEL, EXA_LABEL};

    private static final String EXA_POWERDELTA_KEY = 
        "exa.preferences.powerdelta";
    private static final String EXA_POWERCASE_KEY = 
        "exa.preferences.powercase";
    private static final String EXA_POWERINSIGHT_KEY = 
    	"exa.preferences.powerinsight";
    private static final String EXA_PYTHON_KEY = 
		"exa.preferences.python";

    /**
     * Joined by plain string concatenation, so each folder path value has to end in a separator
     * for the executable name to land inside that folder.
     */
    private static final String EXA_PYTHON_RELATIVE_PATH_WIN = PYTHON_RELATIVE_FOLDER_PATH_WIN + PYTHON_EXE;
    private static final String EXA_PYTHON_RELATIVE_PATH_UNIX = PYTHON_RELATIVE_FOLDER_PATH_UNIX + PYTHON;
    
    /**
     * Default maximum pool size for this integration, applied in createPreferences before the
     * inherited preferences are built.
     */
    private static final int EXA_MAX_POOL_SIZE = 1;
       
    /**
     * Assigned only in createPreferences and shared statically, so a later createPreferences call
     * replaces them for every caller of the static getters.
     */
    private static FilePropertyImpl powerDeltaProperty;
    private static FilePropertyImpl powerCaseProperty;
    private static FilePropertyImpl powerInsightProperty;
    private static FilePropertyImpl pythonProperty;

    public ExaUtils() {
        super(EXA_PATH);
    }

    /**
     * Same node path as the default constructor, plus the target OS family and a 64-bit flag for
     * the superclass.
     */
    public ExaUtils(OSUtils.OSFamily os, boolean x64) {
        super(EXA_PATH, os, x64);
    }

    /**
     * Order matters here: the pool size default is set before the superclass builds its
     * preferences, the defaults are resolved before the properties that use them, and
     * powerCaseProperty is assigned before its listener is attached, because the listener reads
     * that field.
     */
    @Override
    public void createPreferences(Class<?> storageClass, String[] nodePath) {
        setMaximumPoolSizeDefault(EXA_MAX_POOL_SIZE);
        super.createPreferences(storageClass, nodePath);
        Category exaGeneral = new Category(nodePath, GENERAL_LABEL);

        // Each default is looked up through Resources.getGlobalFile by a name taken from the
        // resource bundle.
        File defPowerDelta = getDefaultPowerDeltaExe();
        File defPowerCase = getDefaultPowerCaseExe();
        File defPowerInsight = getDefaultPowerInsightExe();
        File defPython = getDefaultPythonExe();

        // The label is picked once, at creation time, from whether the shell environment is
        // Windows.
        powerDeltaProperty = new FilePropertyImpl(EXA_POWERDELTA_KEY, 
                new LocalMachineStorage(storageClass, defPowerDelta),
                ShellEnvironment.isWindowsSystem()
                        ? EXA_POWERDELTA_LABEL_WIN : EXA_POWERDELTA_LABEL_UNIX);
        // The three application choices accept folders only; the Python choice below keeps the
        // chooser's default mode.
        powerDeltaProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        exaGeneral.addProperty(powerDeltaProperty);

        powerCaseProperty = new FilePropertyImpl(EXA_POWERCASE_KEY,
                new LocalMachineStorage(storageClass, defPowerCase),
                ShellEnvironment.isWindowsSystem()
                        ? EXA_POWERCASE_LABEL_WIN : EXA_POWERCASE_LABEL_UNIX);
        powerCaseProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        exaGeneral.addProperty(powerCaseProperty);

        // Whenever the power case choice changes, try to derive the Python executable from it; the
        // event contents are ignored and the property's current value is read instead.
        powerCaseProperty.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setPythonPropertyWithPythonProvidedByExa(powerCaseProperty);
            }
        });

        powerInsightProperty = new FilePropertyImpl(EXA_POWERINSIGHT_KEY,
                new LocalMachineStorage(storageClass, defPowerInsight),
                ShellEnvironment.isWindowsSystem()
                        ? EXA_POWERINSIGHT_LABEL_WIN : EXA_POWERINSIGHT_LABEL_UNIX);
        powerInsightProperty.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        exaGeneral.addProperty(powerInsightProperty);

        pythonProperty = new FilePropertyImpl(EXA_PYTHON_KEY,
				new LocalMachineStorage(storageClass, defPython),
                EXA_PYTHON_LABEL);
        exaGeneral.addProperty(pythonProperty);

        addCategory(exaGeneral); 
        
        // One node icon serves the closed, open and leaf states of this path alike.
        putPathClosedIcon(nodePath, ExaNode.ICON16);
        putPathOpenIcon(nodePath, ExaNode.ICON16);
        putPathLeafIcon(nodePath, ExaNode.ICON16);
    }

    /**
     * Skips when the power case choice is empty, since setPythonProperty dereferences the value;
     * otherwise picks the Windows or Unix relative path by the current shell.
     */
    private void setPythonPropertyWithPythonProvidedByExa(FilePropertyImpl property) {
        if (property.getValue() != null) {
            setPythonProperty(property, ShellEnvironment.isWindowsSystem()?EXA_PYTHON_RELATIVE_PATH_WIN:EXA_PYTHON_RELATIVE_PATH_UNIX);
        }
    }

    /**
     * Example: with a chosen folder /apps/exa/case, getParent gives /apps/exa and the relative
     * path is appended to that string as is. The result is stored only if no Python choice exists
     * yet and it names an existing regular file, so a value the user already set is never
     * overwritten.
     */
    private void setPythonProperty(FilePropertyImpl property, String pythonRelativePath) {
        File exaPython = new File(property.getValue().getParent() + pythonRelativePath);
        if (pythonProperty.getValue() == null && exaPython.isFile()) {
            pythonProperty.setValue(exaPython);
        }
    }

    /**
     * These return the current preference values and rely on createPreferences having assigned the
     * static fields.
     */
    public static File getPowerDelta() {
        return powerDeltaProperty.getValue();
    }
    
    public static File getPowerCase() {
        return powerCaseProperty.getValue();
    }

    public static File getPowerInsight() {
        return powerInsightProperty.getValue();
    }

    public static File getPython() {
		return pythonProperty.getValue();
	}

    private File getDefaultPowerDeltaExe() {
        return Resources.getGlobalFile(POWERDELTA_EXE);
    }

    private File getDefaultPowerCaseExe() {
        return Resources.getGlobalFile(POWERCASE_EXE);
    }
    
	private File getDefaultPowerInsightExe() {
	    return Resources.getGlobalFile(POWERINSIGHT_EXE);
	}
	
	private File getDefaultPythonExe() {
	    return Resources.getGlobalFile(PYTHON_EXE);
	}
	
    /**
     * Returns a new action on each call, bound to this instance and carrying the preferences label
     * and icon.
     */
    public Action getPreferencesAction() {
        return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
    }

}
