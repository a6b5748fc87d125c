/*
 * Builds the preferences tree entry and process settings for EasyDriver nodes and plugins, placed
 * under the external applications label. The constructors choose the category path. It is either
 * the fixed EasyDriver scripts path or a plugin path ending in the bean's node descriptor. For
 * that path they register one 16-pixel icon for the closed, open and leaf states.
 * createPreferences defines the process properties, each backed by LocalMachineStorage for the
 * given class and keyed with an optional name prefix. getPreferencesAction and the static icon
 * helpers use the bean, when one is present, for the label and icon.
 */
package it.velrotix.integration.easydriver;

import it.velrotix.integration.easydriver.plugin.EasyDriverBean;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.system.ShellEnvironment;

import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class EasyDriverUtils extends IntegrationUtils {

    public static final String EXTAPPS_LABEL = EasyDriverNodeManager.
	    getString("easydriver.label.preferences.external.apps");
    public static final String PLUGINS_LABEL = EasyDriverNodeManager.
	    getString("easydriver.label.preferences.plugins");
    private static final String SCRIPTS_LABEL = EasyDriverNodeManager.
	    getString("easydriver.prefs.label.scripts");
    public static final String PREFERENCES_LABEL = EasyDriverNodeManager.
	    getString("easydriver.label.preferences");
    public static final String EASYDRIVER_LABEL = EasyDriverNodeManager.
	    getString("easydriver.prefs.label.easydriver");
    private static final String GENERAL_LABEL = EasyDriverNodeManager.
	    getString("easydriver.label.prefs.general");
    // Icon
    public static final ImageIcon PLUGIN_DEFAULT_ICON48 = EasyDriverNodeManager.
	    getIcon("easydriver.plugin.icon.48");
    public static final Icon ICON_PREF = EasyDriverNodeManager.getIcon("easydriver.icon.prefs");
    // Path
    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
    /**
     * Has three entries, matching the three elements that createPreferences copies from nodePath
     * into the category path.
     */
    public static final String[] EASYDRIVER_PATH = {EXTAPPS_LABEL, SCRIPTS_LABEL,
	EASYDRIVER_LABEL};
    /**
     * Null when built by a constructor without a bean; getPreferencesAction then falls back to
     * EASYDRIVER_LABEL and ICON_PREF.
     */
    private EasyDriverBean nodeHandler;
    /**
     * Set to true only by the two constructors that take an EasyDriverBean.
     */
    private boolean isPlugin = false;

    public EasyDriverUtils() {
	super(EASYDRIVER_PATH);
	// The same icon is used for all three states, so the entry looks the same whether collapsed,
	// expanded or a leaf.
	putPathClosedIcon(getProcessCategory().getPath(), EasyDriverNode.DEFAULT_ICON16);
	putPathOpenIcon(getProcessCategory().getPath(), EasyDriverNode.DEFAULT_ICON16);
	putPathLeafIcon(getProcessCategory().getPath(), EasyDriverNode.DEFAULT_ICON16);
    }

    public EasyDriverUtils(OSUtils.OSFamily os, boolean x64) {
	super(EASYDRIVER_PATH, os, x64);
	putPathClosedIcon(getProcessCategory().getPath(), EasyDriverNode.DEFAULT_ICON16);
	putPathOpenIcon(getProcessCategory().getPath(), EasyDriverNode.DEFAULT_ICON16);
	putPathLeafIcon(getProcessCategory().getPath(), EasyDriverNode.DEFAULT_ICON16);
    }

    public EasyDriverUtils(EasyDriverBean nodeHandler) {
	// Each plugin gets its own category under plugins, named by its bean's descriptor.
	super(new String[]{EXTAPPS_LABEL, PLUGINS_LABEL, nodeHandler.getNodeDescriptor()});
	this.nodeHandler = nodeHandler;
	isPlugin = true;
	// If the bean's icon file cannot be loaded, getIcon scales the default 48-pixel plugin icon
	// down to 16 instead.
	putPathClosedIcon(getProcessCategory().getPath(), getIcon(nodeHandler.getIconFile(), 16));
	putPathOpenIcon(getProcessCategory().getPath(), getIcon(nodeHandler.getIconFile(), 16));
	putPathLeafIcon(getProcessCategory().getPath(), getIcon(nodeHandler.getIconFile(), 16));
    }

    public EasyDriverUtils(EasyDriverBean nodeHandler, OSUtils.OSFamily os, boolean x64) {
	super(new String[]{EXTAPPS_LABEL, PLUGINS_LABEL, nodeHandler.getNodeDescriptor()}, os, x64);
	this.nodeHandler = nodeHandler;
	isPlugin = true;
	putPathClosedIcon(getProcessCategory().getPath(), getIcon(nodeHandler.getIconFile(), 16));
	putPathOpenIcon(getProcessCategory().getPath(), getIcon(nodeHandler.getIconFile(), 16));
	putPathLeafIcon(getProcessCategory().getPath(), getIcon(nodeHandler.getIconFile(), 16));
    }

    /**
     * Create (os-specific) preferences with category path specified by
     * <code>nodePath</code>, where <code>nodePath[0]</code> corresponds to the root
     * of the tree, and <code>nodePath[i]</code> to the i-th order node.
     * <p>
     * <code>nodePath[3]</code>, if present, is the original name used as the properties prefix.
     * This is done for EasyDriver external applications which contain '.' in their name.
     *
     * @param storageClass the LocalMachineStorage class to load preferences from
     * @param nodePath the path to preferences in the Jide tree
     */
    @Override
    public void createPreferences(Class storageClass, String[] nodePath) {
	// nodePath needs at least three elements, otherwise this throws
	// ArrayIndexOutOfBoundsException; elements after index 3 are ignored.
	String[] categoryPath = {nodePath[0], nodePath[1], nodePath[2]};//create the category path
	// For example, nodePath[3] = "my.app" gives keys such as "my.app.java.path"; with only three
	// elements the key is just "java.path".
	String nodeNamePrefix = nodePath.length > 3 ? nodePath[3] + "." : "";//property prefix

	categoryProcess = new Category(categoryPath, VM_PROPS_CATEGORY_LABEL);

	javaPathProperty = new FilePropertyImpl(nodeNamePrefix + "java.path",
		new LocalMachineStorage(storageClass, javaPathDefault),
		JAVA_PATH_LABEL);

	// The stored value is one of these keys, and the labels follow the same order, so index 0
	// pairs the x86 key with the 32-bit label.
	String[] comArchKeys = {"jacob.dll.library.x86", "jacob.dll.library.x64"};
	String[] comArchLabels = {BIT32_LABEL, BIT64_LABEL};

	comArchProperty = new SelectPropertyImpl(nodeNamePrefix + "jacob.library",
		new LocalMachineStorage(storageClass, comArchDefault),
		comArchKeys, comArchLabels,
		JACOB_LIBRARY_LABEL);

	// Accepted values are bounded to the range 64 to 10000.
	javaMemoryProperty = new IntPropertyImpl(nodeNamePrefix + "java.memory",
		new LocalMachineStorage(storageClass, javaMemoryDefault),
		64, 10000, JAVA_MEMORY_LABEL);

	// Timeout, reuse count and pool size share a lower bound of 1 and have no practical upper
	// bound.
	timeoutProperty = new IntPropertyImpl(nodeNamePrefix + "java.timeout",
		new LocalMachineStorage(storageClass, timeoutDefault),
		1, Integer.MAX_VALUE, JAVA_TIMEOUT_LABEL);

	maxReuseProperty = new IntPropertyImpl(nodeNamePrefix + "process.reuse.max",
		new LocalMachineStorage(storageClass, maxReuseDefault),
		1, Integer.MAX_VALUE, PROCESS_MAX_REUSE_LABEL);

	maxPoolSizeProperty = new IntPropertyImpl(nodeNamePrefix + "pool.size.max",
		new LocalMachineStorage(storageClass, maxPoolSizeDefault),
		1, Integer.MAX_VALUE, POOL_MAX_SIZE_LABEL);

	// Unlike the other properties, which take their defaults from inherited fields, keep-alive
	// defaults to a literal false.
	keepAliveProperty = new BooleanPropertyImpl(nodeNamePrefix + "keep.alive",
		new LocalMachineStorage(storageClass, false),
		KEEP_ALIVE_LABEL);

	categoryProcess.addProperty(javaPathProperty);
        // comArchProperty is built on every system but is shown in the category only on Windows.
        if(ShellEnvironment.isWindowsSystem()) {
            categoryProcess.addProperty(comArchProperty);
        }
	categoryProcess.addProperty(javaMemoryProperty);
	categoryProcess.addProperty(timeoutProperty);
	categoryProcess.addProperty(maxReuseProperty);
	categoryProcess.addProperty(maxPoolSizeProperty);
	categoryProcess.addProperty(keepAliveProperty);
    }

    private static Icon resizeImage(ImageIcon icon, int size) {
	// Scales to a size-by-size square, so a non-square source image loses its aspect ratio.
	Image newImage = icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH);
	return new ImageIcon(newImage);
    }

    /**
     * Get icon from the given file, scaled to <code>size</code>; falls back to
     * the default plugin icon if the file cannot be loaded.
     */
    public static Icon getIcon(File icon, int size) {
	try {
	    // A null file throws NullPointerException here, which the catch below also handles by
	    // using the default icon.
	    URL iconURL = icon.toURI().toURL();
	    return resizeImage(new ImageIcon(iconURL), size);
	} catch(Exception e) {
	    return resizeImage(PLUGIN_DEFAULT_ICON48, size);
	}
    }

    public String getNodeName() {
	return nodeHandler.getNodeName();
    }

    /**
     * Get preferences action for EasyDriver node
     */
    @Override
    public Action getPreferencesAction() {
	// PREFERENCES_LABEL is used as a format pattern with the descriptor as its argument; plugins
	// also get their icon at 24 pixels.
	return new IntegrationUtils.PreferencesAction(this,
		nodeHandler != null ? String.format(PREFERENCES_LABEL,
		nodeHandler.getNodeDescriptor())
		: EASYDRIVER_LABEL,
		nodeHandler != null ? getIcon(nodeHandler.getIconFile(), 24) : ICON_PREF,
		nodeHandler != null ? nodeHandler.getNodeDescriptor() : EASYDRIVER_LABEL);
    }

    /**
     * Return the stored timeout for the node, or 10 if it is not set
     * 
     * @param nodeName the name of the node to get timeout for
     * @return the timeout value for this node
     */
    public static int getTimeoutForNode(String nodeName) {
	// A missing key yields the default string "10". The key is nodeName + "java.timeout" with no
	// dot added, so callers pass the prefix with its trailing dot, matching createPreferences:
	// "my.app." gives "my.app.java.timeout". parseInt throws NumberFormatException on a
	// non-numeric stored value.
	LocalMachineStorage storage = new LocalMachineStorage(EasyDriverUtils.class, Integer.toString(10));
	String timeoutValue = storage.getString(nodeName + "java.timeout");
	return Integer.parseInt(timeoutValue);
    }

    /**
     * Return true if node is plugin, false if EasyDriver node
     */
    public boolean isPlugin() {
	return isPlugin;
    }
}
