/*
 * Sets up the preference tree for one custom node integration. Both constructors hand
 * IntegrationUtils a four-level path made of the external apps label, the plugins label, the
 * handler's composite name and its node name, then put the handler's 16px icon on the process
 * category path. createPreferences then builds the process category and its properties, each
 * stored per machine through LocalMachineStorage under storageClass with keys prefixed by the node
 * name. getPreferencesAction wraps this instance in a PreferencesAction titled from the handler's
 * description.
 */
package it.velrotix.integration.customnode;

import it.velrotix.integration.customnode.plugin.CustomLibraryHandler;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;
import it.velrotix.util.props.SelectPropertyImpl;

import javax.swing.Action;

/**
 * Utils class for <i>Custom Nodes </i> integrations.<br>
 * It includes methods for composing and managing the properties node categories.
 */
public class CustomNodeUtils extends IntegrationUtils {

	private final static String EXTAPPS_LABEL = CustomNodeManager.getString("customnode.label.preferences.external.apps");
	private final static String PLUGINS_LABEL = CustomNodeManager.getString("customnode.label.preferences.plugins");
	private final static String PREFERENCES_LABEL = CustomNodeManager.getString("customnode.label.preferences");

	private CustomLibraryHandler nodeHandler;

	public CustomNodeUtils(CustomLibraryHandler nodeHandler){
		// The path is built from the parameter because the field is assigned only after super
		// returns; a null handler fails here with a NullPointerException.
		super(new String[] { 
				EXTAPPS_LABEL, 
				PLUGINS_LABEL, 
				nodeHandler.getCompositeName(), 
				nodeHandler.getNodeName() });
		this.nodeHandler = nodeHandler;
		// Setting custom node root categories icon
		putPathClosedIcon(getProcessCategory().getPath(), nodeHandler.getIcon16());
		// Open and leaf states reuse the closed-state icon, so the category looks the same whether
		// expanded or not.
		putPathOpenIcon(getProcessCategory().getPath(), nodeHandler.getIcon16());
		putPathLeafIcon(getProcessCategory().getPath(), nodeHandler.getIcon16());
	}

	/**
	 * Same setup as the first constructor, but it forwards an explicit OS family and 64-bit flag
	 * to the base constructor.
	 */
	public CustomNodeUtils(CustomLibraryHandler nodeHandler, OSUtils.OSFamily os, boolean x64) {
		super(
				new String[] { 
						EXTAPPS_LABEL, 
						PLUGINS_LABEL, 
						nodeHandler.getCompositeName(), 
						nodeHandler.getNodeName() }, 
				os, x64);
		this.nodeHandler = nodeHandler;
		// Setting custom node root categories icon
		putPathClosedIcon(getProcessCategory().getPath(), nodeHandler.getIcon16());
		putPathOpenIcon(getProcessCategory().getPath(), nodeHandler.getIcon16());
		putPathLeafIcon(getProcessCategory().getPath(), nodeHandler.getIcon16());
	}

	public void createPreferences(Class storageClass, String[] nodePath) {

		// nodePath needs at least four elements or this throws ArrayIndexOutOfBoundsException. For
		// example, {"A","B","C","Foo"} gives the category path {"A","B","C"} and keys such as
		// "Foo.java.path".
		String[] categoryPath = new String[] { nodePath[0], nodePath[1],  nodePath[2] };
		String nodeNamePrefix =  nodePath[3] +".";

		// properties categories
		categoryProcess = new Category(categoryPath, VM_PROPS_CATEGORY_LABEL);

		// external apps general properties
		javaPathProperty = new FilePropertyImpl(
				nodeNamePrefix + "java.path", 
				new LocalMachineStorage(storageClass, javaPathDefault), 
				JAVA_PATH_LABEL);

		// Keys and labels are parallel arrays: the x86 key pairs with BIT32_LABEL and the x64 key
		// with BIT64_LABEL.
		final String[] comArchKeys = new String[] { "jacob.dll.library.x86", "jacob.dll.library.x64" };
		final String[] comArchLabels = new String[] { BIT32_LABEL, BIT64_LABEL };
		comArchProperty = new SelectPropertyImpl(
				nodeNamePrefix + "jacob.library", 
				new LocalMachineStorage(storageClass, comArchDefault), 
				comArchKeys, comArchLabels, 
				JACOB_LIBRARY_LABEL); 

		// The entered value is bounded to 64..10000; timeout, reuse and pool size below use their
		// own bounds.
		javaMemoryProperty = new IntPropertyImpl(
				nodeNamePrefix + "java.memory", 
				new LocalMachineStorage(storageClass, javaMemoryDefault), 
				64, 10000,
				JAVA_MEMORY_LABEL);

		timeoutProperty = new IntPropertyImpl(
				nodeNamePrefix + "java.timeout", 
				new LocalMachineStorage(storageClass, timeoutDefault), 
				1, Integer.MAX_VALUE,
				JAVA_TIMEOUT_LABEL);

		maxReuseProperty = new IntPropertyImpl(
				nodeNamePrefix + "process.reuse.max", 
				new LocalMachineStorage(storageClass, maxReuseDefault), 
				1, 10000,
				PROCESS_MAX_REUSE_LABEL);

		// Unlike the other properties, the pool size default is the literal 1 rather than an
		// inherited default field.
		maxPoolSizeProperty = new IntPropertyImpl(
				nodeNamePrefix + "pool.size.max", 
				new LocalMachineStorage(storageClass,1), 
				1, 100,
				POOL_MAX_SIZE_LABEL);

		keepAliveProperty = new BooleanPropertyImpl(
				nodeNamePrefix + "keep.alive",
				new LocalMachineStorage(storageClass, false),
				KEEP_ALIVE_LABEL);

		categoryProcess.addProperty(javaPathProperty);
		// comArchProperty is always created, but it only joins the category when the OS family is
		// WIN.
		if (os == OSUtils.OSFamily.WIN) {
			categoryProcess.addProperty(comArchProperty);
		}
		categoryProcess.addProperty(javaMemoryProperty);
		categoryProcess.addProperty(timeoutProperty);
		categoryProcess.addProperty(maxReuseProperty);
		categoryProcess.addProperty(maxPoolSizeProperty);
		categoryProcess.addProperty(keepAliveProperty);
	}

	public String getNodeName() {
		return nodeHandler.getNodeName();
	}

	public Action getPreferencesAction() {

		// PREFERENCES_LABEL acts as a format pattern, and the handler's description fills its
		// placeholder.
		return new IntegrationUtils.PreferencesAction(
				this,
				String.format(PREFERENCES_LABEL, nodeHandler.getDescription()),
				nodeHandler.getIcon24(),
				nodeHandler.getCompositeName());
	}

}
