/*
 * Defines an SFE preferences node, nested as external apps, then CAE apps, then SFE. The node
 * holds one file property naming the SFE executable, with a platform-specific script as its
 * default. A single instance is created lazily, and getSFEEXEFile reads the stored executable file
 * from it.
 */
package it.velrotix.integration.sfe;

import it.velrotix.integration.sfe.workflow.SFENode;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.system.ShellEnvironment;

import java.io.File;

public class SFEUtils extends IntegrationUtils{

	public static final String SFE_LABEL = SFENodeManager.getString("sfe.label.prefs.sfe");
	private static final String EXTAPPS_LABEL = SFENodeManager.getString("sfe.label.prefs.external.apps");
	private static final String CAE_APPS_LABEL = SFENodeManager.getString("sfe.label.prefs.external.cae");
	private static final String GENERAL_LABEL = SFENodeManager.getString("sfe.label.prefs.general");
	private static final String SFE_EXE_FILE_LABEL = SFENodeManager.getString("sfe.label.prefs.sfeexe");

	public static final String[] EXTEAPPS_PATH  = {EXTAPPS_LABEL};
	public static final String[] SFE_PATH       = {EXTAPPS_LABEL,CAE_APPS_LABEL, SFE_LABEL};
	
	/**
	 * key mappings <br>
	 */
	private static final String SFE_EXE_FILE_KEY      = "sfe.sfeexe";
	private static SFEUtils instance = null;
	private FilePropertyImpl executableFileProperty;

	public SFEUtils(){	
		super(SFE_PATH);
	}

	protected void createPreferences(Class<?> storageClass, String[] nodePath){
		Category generalCategory = new Category(nodePath, GENERAL_LABEL);
		File defExcutableFile = getDefaultExecutableFile();
		executableFileProperty = new FilePropertyImpl(SFE_EXE_FILE_KEY , new LocalMachineStorage(storageClass,defExcutableFile), SFE_EXE_FILE_LABEL);

		// A stored path that is missing or no longer readable is replaced with the default script,
		// so the property always starts out pointing at an existing default rather than a stale
		// path.
		if(executableFileProperty.getValue() == null || !executableFileProperty.getValue().canRead())
			executableFileProperty.setValue(defExcutableFile);

		generalCategory.addProperty(executableFileProperty);

		addCategory(generalCategory);
		
		// The same 16-pixel SFE icon is used for the closed, open and leaf states of this node
		// path.
		putPathClosedIcon(nodePath, SFENode.ICON16);
		putPathOpenIcon(nodePath, SFENode.ICON16);
		putPathLeafIcon(nodePath, SFENode.ICON16);
	}

	/**
	 * Creates the shared instance on first call and returns that same object afterwards.
	 */
	public static SFEUtils getInstance(){
		if(instance == null)
			instance = new SFEUtils();
		return instance;
	}

	public static File getSFEEXEFile(){
		return getInstance().executableFileProperty.getValue();
	}

	/**
	 * @return File
	 */
	private static File getDefaultExecutableFile() {

		// On Windows this returns the global file sfe.bat; on any other system it returns sfe.sh.
		if(ShellEnvironment.isWindowsSystem()){
			return Resources.getGlobalFile("sfe.bat");
		}
		return Resources.getGlobalFile("sfe.sh");
	}
	
	

}
