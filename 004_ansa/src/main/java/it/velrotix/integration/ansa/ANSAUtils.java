/*
 * Holds the ANSA integration preferences as a lazily created singleton under the external apps,
 * CAE and ANSA preference path. When preferences are built it adds a General category with a
 * per-machine executable file property, falls back to a bundled launcher script when the stored
 * file is missing or unreadable, and sets the path icons. Other code reads the configured
 * executable through getANSAEXEFile, which goes through getInstance.
 */
package it.velrotix.integration.ansa;

import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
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

public class ANSAUtils extends IntegrationUtils implements PropertyChangeListener {

    public static final String ANSA_LABEL = ANSANodeManager.getString("ansa.label.prefs.ansa");
    private static final String EXTAPPS_LABEL = ANSANodeManager.getString("ansa.label.prefs.external.apps");          //$NON-NLS-1$
    private static final String CAE_APPS_LABEL = ANSANodeManager.getString("ansa.label.prefs.external.cae");
    private static final String GENERAL_LABEL = ANSANodeManager.getString("ansa.label.prefs.general");
    private static final String ANSA_EXE_FILE_LABEL = ANSANodeManager.getString("ansa.label.prefs.ansaexe");
    private static final Icon ICON_PREF = ANSANodeManager.getIcon("ansa.icon.pref.24");

    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
    /**
     * Preference tree path handed to the superclass by both constructors; EXTEAPPS_PATH holds only
     * its first level.
     */
    public static final String[] ANSA_PATH = {EXTAPPS_LABEL, CAE_APPS_LABEL, ANSA_LABEL};


    private static final String ANSA_EXE_FILE_KEY = "ansa.ansaexe";
    private static ANSAUtils instance;
    private FilePropertyImpl executableFileProperty;


	public ANSAUtils() {
		super(ANSA_PATH);
	}

	public ANSAUtils(OSUtils.OSFamily os, boolean x64) {
		super(ANSA_PATH, os, x64);
	}

	@Override
	protected void createPreferences(Class<?> storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);

		Category generalCategory = new Category(nodePath, GENERAL_LABEL);

        // On Windows this is the global ansa.bat resource, elsewhere ansa.sh.
        File defExcutableFile = getDefaultExecutableFile();
		//Executable file property
        executableFileProperty = new FilePropertyImpl(ANSA_EXE_FILE_KEY,
                new LocalMachineStorage((Class)storageClass, defExcutableFile), ANSA_EXE_FILE_LABEL);
		// A stored path to a file that was deleted fails canRead and is replaced by the default
		// script, so the property never keeps an unreadable file.
		if(executableFileProperty.getValue() == null || !executableFileProperty.getValue().canRead()) {
			executableFileProperty.setValue(defExcutableFile);
		}
		generalCategory.addProperty(executableFileProperty);

		addCategory(generalCategory);

        putPathClosedIcon(nodePath, ANSANode.ICON16);
        putPathOpenIcon(nodePath, ANSANode.ICON16);
        putPathLeafIcon(nodePath, ANSANode.ICON16);
	}

	public static ANSAUtils getInstance() {
		if (instance == null) {
			instance = new ANSAUtils();
		}
		return instance;
	}
	
    /**
     * The first call creates the singleton, so this returns the stored or fallback file from that
     * instance.
     */
    public static File getANSAEXEFile() {
    	return getInstance().executableFileProperty.getValue();    	
    }
    
    private static File getDefaultExecutableFile() {
    	if(ShellEnvironment.isWindowsSystem()) {
			return Resources.getGlobalFile("ansa.bat");
		} else {
			return Resources.getGlobalFile("ansa.sh");
		}
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Ignores the event's content: any change resets the pool size to its default and
        // re-enables the property.
        maxPoolSizeProperty.setValue(maxPoolSizeDefault);
        maxPoolSizeProperty.setEnabled(true);

    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, ANSA_LABEL, ICON_PREF);
    }
}
