/*
 * Registers the MetaPost preference node under the external-apps, CAE path and gives access to the
 * stored executable file and version choice. createPreferences builds a file property and a select
 * property, each backed by LocalMachineStorage for the given storage class. It adds the file
 * property to a general category and sets the node's icons. Both properties are static fields
 * shared by every instance, so the static and instance getters only work after createPreferences
 * has run on some instance.
 */
package it.velrotix.integration.metapost;

import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.metapost.workflow.library.MetaPostNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectPropertyImpl;

import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;

public class MetaPostUtils extends IntegrationUtils {

	public static final String METAPOST_LABEL = MetaPostNodeManager.getString("metapost.label.prefs.meta");

	private static final String EXTAPPS_LABEL = MetaPostNodeManager.getString("metapost.label.prefs.external.apps");
	private static final String CAE_APPS_LABEL = MetaPostNodeManager.getString("metapost.label.prefs.external.cae");
	private static final String GENERAL_LABEL = MetaPostNodeManager.getString("metapost.label.prefs.general");
	private static final String METAPOST_EXE_FILE_LABEL = MetaPostNodeManager.getString("metapost.label.prefs.metapostexe");
	public static final String METAPOST_VERSION_61X_LABEL = MetaPostNodeManager.getString("metapost.label.version.61");
	public static final String METAPOST_VERSION_62X_LABEL = MetaPostNodeManager.getString("metapost.label.version.62");
	
	private static final String METAPOST_VERSION_LABEL = MetaPostNodeManager.getString("metapost.prefs.label.version");

	/**
	 * Tree paths for the preference nodes; METAPOST_PATH nests the MetaPost node two levels under
	 * the external-apps label.
	 */
	public static final String[] EXTEAPPS_PATH = new String[]{EXTAPPS_LABEL};
	public static final String[] METAPOST_PATH = new String[]{EXTAPPS_LABEL, CAE_APPS_LABEL, METAPOST_LABEL};

	private static final String METAPOST_EXE_FILE_KEY = "metapost.metapostexe";
	private static final String METAPOST_VERSION_KEY = "metapost.version";

	private static FilePropertyImpl executableFileProperty;
	private static SelectPropertyImpl<Integer, String> versionProperty;

	/**
	 * Keys pair by position with METAPOST_VERSION_LABELS: 0 selects the 6.1 label, 1 the 6.2
	 * label.
	 */
	private static final Integer[] METAPOST_VERSION_KEYS = new Integer[] { 0, 1 };
	private static final String[] METAPOST_VERSION_LABELS = new String[] {	METAPOST_VERSION_61X_LABEL, METAPOST_VERSION_62X_LABEL };

	private static final Icon ICON_PREF = MetaPostNodeManager.getIcon("metapost.icon.pref.24");
	/**
	 * A null default means no executable is stored until one is chosen.
	 */
	private static final File executableFileDefault = null;

	private static MetaPostUtils instance;

	public MetaPostUtils() {
		super(METAPOST_PATH);
	}

	public MetaPostUtils(OSUtils.OSFamily os, boolean x64) {
		super(METAPOST_PATH, os, x64);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createPreferences(Class storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);

		Category generalCategory = new Category(nodePath, GENERAL_LABEL);

		// Stored per machine under METAPOST_EXE_FILE_KEY, so the value is kept separately on each
		// host.
		executableFileProperty = new FilePropertyImpl(METAPOST_EXE_FILE_KEY, new LocalMachineStorage(storageClass, executableFileDefault),
				METAPOST_EXE_FILE_LABEL);

		// Default key 0, so with nothing stored the first version label is selected.
		versionProperty = new SelectPropertyImpl<Integer, String>(METAPOST_VERSION_KEY, new LocalMachineStorage(storageClass, 0), METAPOST_VERSION_KEYS, METAPOST_VERSION_LABELS, METAPOST_VERSION_LABEL);

	    generalCategory.addProperty(executableFileProperty);
		addCategory(generalCategory);

		putPathClosedIcon(nodePath, MetaPostNode.ICON16);
		putPathOpenIcon(nodePath, MetaPostNode.ICON16);
		putPathLeafIcon(nodePath, MetaPostNode.ICON16);
	}

	/**
	 * Lazily creates one shared instance on the first call and returns that same object on later
	 * calls.
	 */
	public static MetaPostUtils getInstance() {
		if (instance == null) {
			instance = new MetaPostUtils();
		}

		return instance;
	}

	/**
	 * The getInstance call only ensures the shared object exists. The value comes from the static
	 * property, which is null until createPreferences has run.
	 */
	public static File getMetaPostExeFile() {
		getInstance();
		return executableFileProperty.getValue();
	}

	/**
	 * Returns one of the keys in METAPOST_VERSION_KEYS, 0 or 1, read from the shared static
	 * property.
	 */
	public int getMetaPostVersion() {
		return versionProperty.getSelectedKey().intValue();
	}

	@Override
	public Action getPreferencesAction() {
		return new IntegrationUtils.PreferencesAction(this, METAPOST_LABEL, ICON_PREF);
	}

}
