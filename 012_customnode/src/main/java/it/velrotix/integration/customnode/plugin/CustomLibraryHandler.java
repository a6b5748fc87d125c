package it.velrotix.integration.customnode.plugin;

import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Container for all the necessary data for a custom library. It contains the
 * run (batch) script and the additional files needed by the script to run
 * correctly.
 * 
 */
public class CustomLibraryHandler implements Serializable {

	/**
	 * Shared defaults loaded once, when the class initializes. Being static, they are not
	 * serialized with a handler. The per-instance icon fields below start as null rather than
	 * pointing at these defaults.
	 */
	public static final ImageIcon DEFAULT_ICON16 = CustomNodeManager
			.getIcon("customnode.icon.16");
	public static final ImageIcon DEFAULT_ICON24 = CustomNodeManager
			.getIcon("customnode.icon.24");
	public static final ImageIcon DEFAULT_ICON36 = CustomNodeManager
			.getIcon("customnode.icon.36");
	public static final ImageIcon DEFAULT_ICON48 = CustomNodeManager
			.getIcon("customnode.icon.48");

	/**
	 * Platform codes. Each platform keeps its own intro, run and edit script and its own support
	 * file list below.
	 */
	public static final int WIN_OS = 0;
	public static final int LINUX_OS = 1;
	public static final int MAC_OS = 2;

	private File pluginFile;
	private File introScriptFileWin;
	private File introScriptFileLinux;
	private File introScriptFileMac;

	private File runScriptFileWin;
	private File runScriptFileLinux;
	private File runScriptFileMac;

	private File editScriptFileWin;
	private File editScriptFileLinux;
	private File editScriptFileMac;

	/**
	 * These start empty, but the setters accept any list, including null, so a getter may return
	 * null.
	 */
	private LinkedList<File> supportFilesWin = new LinkedList<File>();
	private LinkedList<File> supportFilesLinux = new LinkedList<File>();
	private LinkedList<File> supportFilesMac = new LinkedList<File>();

	/**
	 * These are serialized with the handler, so any icon set here must itself be serializable or
	 * writing the object fails.
	 */
	private Icon icon16;
	private Icon icon24;
	private Icon icon36;
	private Icon icon48;

	private String nodeName;
	private String description;

	private boolean gridEnabled = false;
	private boolean isModelRequired = false;

	/**
	 * These default to false and are set independently of the per-platform scripts; nothing here
	 * checks that an enabled platform has a run script.
	 */
	private boolean windowsEnabled;
	private boolean unixEnabled;
	private boolean macosEnabled;

	private File testModelFile;
	private File iconFile;

	private File runInputScript;
	private File runOutputScript;

	/**
	 * Kept by reference when set; only the getter makes copies.
	 */
	private List<CustomParameter> customParameters = new ArrayList<CustomParameter>();

	private int additionalModelsCount;
	
	private File documentationFile;

	public void setPluginFile(File pluginFile) {
		this.pluginFile = pluginFile;
	}

	public File getPluginFile() {
		return pluginFile;
	}

	public File getIntroScriptFileWin() {
		return introScriptFileWin;
	}

	public void setIntroScriptFileWin(File introScriptFile) {
		this.introScriptFileWin = introScriptFile;
	}

	public File getRunScriptFileWin() {
		return runScriptFileWin;
	}

	public void setRunScriptFileWin(File runScriptFile) {
		this.runScriptFileWin = runScriptFile;
	}

	public File getEditScriptFileWin() {
		return editScriptFileWin;
	}

	public void setEditScriptFileWin(File editScriptFile) {
		this.editScriptFileWin = editScriptFile;
	}

	public File getIntroScriptFileLinux() {
		return introScriptFileLinux;
	}

	public void setIntroScriptFileLinux(File introScriptFileLinux) {
		this.introScriptFileLinux = introScriptFileLinux;
	}

	public File getRunScriptFileLinux() {
		return runScriptFileLinux;
	}

	public void setRunScriptFileLinux(File runScriptFileLinux) {
		this.runScriptFileLinux = runScriptFileLinux;
	}

	public File getEditScriptFileLinux() {
		return editScriptFileLinux;
	}

	public void setEditScriptFileLinux(File editScriptFileLinux) {
		this.editScriptFileLinux = editScriptFileLinux;
	}

	public File getIntroScriptFileMac() {
		return introScriptFileMac;
	}

	public void setIntroScriptFileMac(File introScriptFileMac) {
		this.introScriptFileMac = introScriptFileMac;
	}

	public File getRunScriptFileMac() {
		return runScriptFileMac;
	}

	public void setRunScriptFileMac(File runScriptFileMac) {
		this.runScriptFileMac = runScriptFileMac;
	}

	public File getEditScriptFileMac() {
		return editScriptFileMac;
	}

	public void setEditScriptFileMac(File editScriptFileMac) {
		this.editScriptFileMac = editScriptFileMac;
	}

	/**
	 * Returns the list of the additional files for the windows execution.
	 * 
	 * @return Returns the list of the additional files for the windows
	 *         execution.
	 */
	public LinkedList<File> getSupportFilesWin() {
		// The live list is returned, so callers adding or removing files change this handler's
		// Windows files directly.
		return supportFilesWin;
	}

	/**
	 * Set the list of the additional files for the windows execution.
	 * 
	 * @param supportFiles
	 *            list of the additional files for the windows execution.
	 */
	public void setSupportFilesWin(LinkedList<File> supportFiles) {
		// The caller's list itself is kept, not a copy, so later changes to it show up here. The
		// Linux and Mac setters behave the same way.
		this.supportFilesWin = supportFiles;
	}

	public LinkedList<File> getSupportFilesLinux() {
		return supportFilesLinux;
	}

	public void setSupportFilesLinux(LinkedList<File> supportFilesLinux) {
		this.supportFilesLinux = supportFilesLinux;
	}

	public LinkedList<File> getSupportFilesMac() {
		return supportFilesMac;
	}

	public void setSupportFilesMac(LinkedList<File> supportFilesMac) {
		this.supportFilesMac = supportFilesMac;
	}

	/**
	 * Returns the icon of the dimension 16X16 for the library.
	 * 
	 * @return the icon of the dimension 16X16 for the library.
	 */
	public Icon getIcon16() {
		return icon16;
	}

	/**
	 * Sets the 16x16 icon for the library.
	 * 
	 * @param icon
	 *            16x16 icon for the library.
	 */
	public void setIcon16(Icon icon) {
		this.icon16 = icon;
	}

	/**
	 * Returns the icon of the dimension 24x24 for the library.
	 * 
	 * @return 24x24 icon for the library.
	 */
	public Icon getIcon24() {
		return icon24;
	}

	/**
	 * Sets the 24x24 icon for the library.
	 * 
	 * @param icon
	 *            24x24 icon for the library.
	 */
	public void setIcon24(Icon icon) {
		this.icon24 = icon;
	}

	/**
	 * Returns the 36x36 icon for the library.
	 * 
	 * @return the 36x36 icon for the library.
	 */
	public Icon getIcon36() {
		return icon36;
	}

	/**
	 * Sets the 36x36 icon for the library.
	 * 
	 * @param icon
	 *            36x36 icon for the library.
	 */
	public void setIcon36(Icon icon) {
		this.icon36 = icon;
	}

	/**
	 * Returns the icon of the dimension 48x48 for the library.
	 * 
	 * @return the 48x48 icon for the library.
	 */
	public Icon getIcon48() {
		return icon48;
	}

	/**
	 * Sets the 48x48 icon for the library.
	 * 
	 * @param icon
	 *            48x48 icon for the library.
	 */
	public void setIcon48(Icon icon) {
		this.icon48 = icon;
	}

	/**
	 * Flag of usage of grid for the custom node.
	 * 
	 * @return true if grid is required.
	 */
	public boolean isGridEnabled() {
		return gridEnabled;
	}

	/**
	 * Sets the flag of usage of grid
	 * 
	 * @param gridEnabled
	 *            flag of usage of grid
	 */
	public void setGridEnabled(boolean gridEnabled) {
		this.gridEnabled = gridEnabled;
	}

	/**
	 * Sets the node name.
	 * 
	 * @param nodeName
	 *            the node name.
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * Return the node name
	 * 
	 * @return the node name
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * Sets the description of the custom node.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the description of the custom node.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the node's composite name as: Description (node name).
	 * 
	 * @return Description (node name)
	 */
	public String getCompositeName() {
		// A null part prints as "null". Example: description "Solver" and node name "run" give
		// "Solver (run)".
		return getDescription() + " (" + getNodeName() + ")";
	}

	/**
	 * @return the windowsEnabled
	 */
	public boolean isWindowsEnabled() {
		return windowsEnabled;
	}

	/**
	 * @param windowsEnabled
	 *            the windowsEnabled to set
	 */
	public void setWindowsEnabled(boolean windowsEnabled) {
		this.windowsEnabled = windowsEnabled;
	}

	/**
	 * @return the unixEnabled
	 */
	public boolean isUnixEnabled() {
		return unixEnabled;
	}

	/**
	 * @param unixEnabled
	 *            the unixEnabled to set
	 */
	public void setUnixEnabled(boolean unixEnabled) {
		this.unixEnabled = unixEnabled;
	}

	/**
	 * @return the macosEnabled
	 */
	public boolean isMacosEnabled() {
		return macosEnabled;
	}

	/**
	 * @param macosEnabled
	 *            the macosEnabled to set
	 */
	public void setMacosEnabled(boolean macosEnabled) {
		this.macosEnabled = macosEnabled;
	}

	public void setModelRequired(boolean isModelRequired) {
		this.isModelRequired = isModelRequired;
	}

	public boolean isModelRequired() {
		return isModelRequired;
	}

	public void setTestModelFile(File testModelFile) {
		this.testModelFile = testModelFile;
	}

	public File getTestModelFile() {
		return testModelFile;
	}

	/**
	 * @param iconFile
	 *            the iconFile to set
	 */
	public void setIconFile(File iconFile) {
		this.iconFile = iconFile;
	}

	/**
	 * @return the iconFile
	 */
	public File getIconFile() {
		return iconFile;
	}

	/**
	 * @return the runCustomInputScript
	 */
	public File getRunInputScript() {
		return runInputScript;
	}

	/**
	 * @param runCustomInputScript
	 *            the runCustomInputScript to set
	 */
	public void setRunInputScript(File runCustomInputScript) {
		this.runInputScript = runCustomInputScript;
	}

	/**
	 * @param runCustomOutputScript
	 *            the runCustomOutputScript to set
	 */
	public void setRunOutputScript(File runCustomOutputScript) {
		this.runOutputScript = runCustomOutputScript;
	}

	public File getRunOutputScript() {
		return runOutputScript;
	}

	/**
	 * Returns copies of the custom parameters.
	 */
	public List<CustomParameter> getCustomParameters() {
		// Each element is copied so callers cannot alter the stored parameters through the result.
		// A null list or a null element throws NullPointerException here.
		ArrayList<CustomParameter> result = new ArrayList<CustomParameter>();
		for (CustomParameter cp : customParameters) {
			result.add(cp.copy());
		}
		return result;
	}

	public void setCustomParameters(List<CustomParameter> customParameters) {
		// No copy and no null check. A null list fails only later, in getCustomParameters.
		this.customParameters = customParameters;
	}

	public int getAdditionalModelsCount() {
		return additionalModelsCount;
	}

	public void setAdditionalModelsCount(int additionalModelsCount) {
		// Not range-checked, so any int, including a negative one, is stored.
		this.additionalModelsCount = additionalModelsCount;
	}

	public void setDocumentationFile(File docFile) {
		this.documentationFile = docFile;
	}
	
	public File getDocumentationFile() {
		return documentationFile;
	}

}
