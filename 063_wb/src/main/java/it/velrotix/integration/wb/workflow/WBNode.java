/*
 * Workflow node for the WB application. It holds the project file URI, the optional macro URIs run
 * before and after, and the store-project flag. It reads these from nanoxml attributes in its
 * constructor and writes them back in toXMLElement. validate checks the install directory, the
 * files, and that each connected data node has a named port. WBIntegrationHelper reads the getters
 * to build the job bean.
 */
package it.velrotix.integration.wb.workflow;

import it.velrotix.integration.wb.workflow.library.WBNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class WBNode extends ExitApplicationNode {
	
	public final static ImageIcon ICON16 = WBNodeManager.getIcon("wb.icon.16");
	public final static ImageIcon ICON24 = WBNodeManager.getIcon("wb.icon.24");
	public final static ImageIcon ICON36 = WBNodeManager.getIcon("wb.icon.36");
	public final static ImageIcon ICON48 = WBNodeManager.getIcon("wb.icon.48");

	public final static String ILLEGAL_OS_WINDOWS_REQUIRED = WBNodeManager
			.getString("wb.error.os.windows.required");
	public final static String CHECK_WORKBENCH_VERSION_LABEL = WBNodeManager
			.getString("wb.error.version.check");
	public final static String MISSING_WORKBENCH_PARAMETERS = WBNodeManager
			.getString("wb.error.parameter.missing");
	public final static String WRONG_WORKBENCH_MACRO_BEFORE = WBNodeManager
			.getString("wb.error.macro.before.file");
	public final static String WRONG_WORKBENCH_MACRO_AFTER = WBNodeManager
			.getString("wb.error.macro.after.file");
	public final static String MISSING_WORKBENCH_SIMULATION = WBNodeManager
			.getString("wb.error.project.file");
	public final static String MISSING_WORKBENCH_RELATIVE_SIM = WBNodeManager
			.getString("wb.error.project.relative.file");
	public final static String MISSING_INSTALL_DIR = WBNodeManager
			.getString("wb.error.installdir.missing");

	// Node Attributes Key
	public final static String PROJECT_ATTR = "project";
	public final static String RELATIVE_ATTR = "relative";
	public final static String STORE_SIMULATION_ATTR = "storeproject";
	public final static String MACRO_BEFORE_ATTR = "macrobefore";
	public final static String MACRO_AFTER_ATTR = "macroafter";
	public final static String DRIVER_FILE_NAME = "wbdriver.bat";
	public final static String DRIVER_FILE = WBNodeManager
			.getString("wb.driver.file.win");
	public final static String DRIVER_FILE_NAME_LINUX = "wbdriver.sh";
	public final static String DRIVER_FILE_LINUX = WBNodeManager
			.getString("wb.driver.file.linux");

	public final static String PREFIX = "ANSYSWB";

	private static final boolean DEFAULT_STORE_SIMULATION = false;

	/**
	 * Stays false both for new nodes and when the XML lacks the attribute.
	 */
	private boolean storeProject = DEFAULT_STORE_SIMULATION;

	private URI projectFile;

	private URI macroBeforeFile;

	private URI macroAfterFile;

	public WBNode(WorkflowGeometry workflowGeometry, int subsystem,
			int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
		// Nodes created on the canvas snap to the grid.
		setUseGrid(true);
	}

	public WBNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
			throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);

		// Unlike the macros below, an empty or blank project attribute is not filtered out and
		// still goes to fromString.
		if (nodeElement.getStringAttribute(PROJECT_ATTR) != null) {
			projectFile = NodeFileURIHandler.fromString(nodeElement
					.getStringAttribute(PROJECT_ATTR));
		}

		String macroFilename = nodeElement.getStringAttribute(MACRO_BEFORE_ATTR);

		// Blank or whitespace-only macro attributes count as absent, so the field stays null.
		if (macroFilename != null && macroFilename.trim().length() > 0) {
			macroBeforeFile = NodeFileURIHandler.fromString(macroFilename);
		}

		macroFilename = nodeElement.getStringAttribute(MACRO_AFTER_ATTR);

		if (macroFilename != null && macroFilename.trim().length() > 0) {
			macroAfterFile = NodeFileURIHandler.fromString(macroFilename);
		}

		storeProject = nodeElement.getBooleanAttribute(STORE_SIMULATION_ATTR,
				DEFAULT_STORE_SIMULATION);
	}

	public URI getProjectFile() {
		return projectFile;
	}

	/**
	 * Only this setter calls invalidate; the macro and store-project setters just assign.
	 */
	public void setProject(URI projectFile) {
		this.projectFile = projectFile;
		invalidate();
	}

	public void setStoreProject(boolean storeProject) {
		this.storeProject = storeProject;
	}

	public boolean isStoreProject() {
		return storeProject;
	}

	public void setMacroBefore(URI macroBeforeFile) {
		this.macroBeforeFile = macroBeforeFile;
	}

	public URI getMacroBefore() {
		return this.macroBeforeFile;
	}

	public void setMacroAfter(URI macroAfterFile) {
		this.macroAfterFile = macroAfterFile;
	}

	public URI getMacroAfter() {
		return this.macroAfterFile;
	}

	public XMLElement toXMLElement() {
		XMLElement nodeElement = super.toXMLElement();

		// Written with toString, so a relative project URI stays relative in the XML.
		if (projectFile != null) {
			nodeElement.setStringAttribute(PROJECT_ATTR, projectFile.toString());
		}

		if (macroBeforeFile != null) {
			try {
				// Absolute URIs keep their scheme via toString, while relative ones write only
				// getPath. An empty relative URI writes no attribute, so reading back leaves the
				// macro null.
				if (macroBeforeFile.isAbsolute()) {
					nodeElement.setAttribute(MACRO_BEFORE_ATTR,
							macroBeforeFile.toString());
				} else if (!macroBeforeFile.toString().equals("")) {
					nodeElement.setAttribute(MACRO_BEFORE_ATTR,
							macroBeforeFile.getPath());
				}
			} catch (Exception ex) {
				// errors while writing the macro attribute are ignored
			}
		}

		if (macroAfterFile != null) {
			try {
				if (macroAfterFile.isAbsolute()) {
					nodeElement.setAttribute(MACRO_AFTER_ATTR, macroAfterFile
							.toString());
				} else if (!macroAfterFile.toString().equals("")) {
					nodeElement.setAttribute(MACRO_AFTER_ATTR, macroAfterFile
							.getPath());
				}
			} catch (Exception ex) {
				// errors while writing the macro attribute are ignored
			}
		}

		// Always written, even when false, so the saved XML states the flag explicitly.
		nodeElement.setBooleanAttribute(STORE_SIMULATION_ATTR, storeProject);

		return nodeElement;
	}

	public void validate(LogicValidator validator) {
		super.validate(validator);

		// A missing or nonexistent install directory is reported as a warning, not an error.
		File installDir = WBNodeManager.getNodePreferences().getInstallDir();

		if (installDir == null || !installDir.exists()) {
			validator.addLogicWarning(MISSING_INSTALL_DIR, this);
		}

		// Each file is checked only when set; the label names the file in any message.
		if (projectFile != null) {
			checkFileExistance(projectFile, validator,
					"Workbench project file");
		}
		Node node;

		// Each data node feeding the other-input connector needs the port at index 1 for its id to
		// be present and have a non-blank name. Otherwise an error naming that node is added;
		// non-data nodes are skipped.
		for (Iterator<Node> inputNodes = getInNodes(
				getOtherInputConnector()).iterator(); inputNodes
				.hasNext();) {
			node = inputNodes.next();
			if (node instanceof DataNode) {
				NamePort stringPort = (NamePort) getPort(1,
						node.getIdObj());
				if ((stringPort == null)
						|| (stringPort.getName().trim().length() == 0)) {
					validator.addLogicError(MISSING_WORKBENCH_PARAMETERS
							+ ": " + node.getName(), this);
				}
			}
		}

		// Same rule for data nodes on the other-output connector, using the port at index 3.
		for (Iterator<Node> outputNodes = getOutNodes(
				getOtherOutputConnector()).iterator(); outputNodes
				.hasNext();) {
			node = outputNodes.next();
			if (node instanceof DataNode) {
				NamePort stringPort = (NamePort) getPort(3,
						node.getIdObj());
				if ((stringPort == null)
						|| (stringPort.getName().trim().length() == 0)) {
					validator.addLogicError(MISSING_WORKBENCH_PARAMETERS
							+ ": " + node.getName(), this);
				}
			}
		}

		if (macroBeforeFile != null) {
			checkFileExistance(macroBeforeFile, validator,
					"Macro Before file");
		}

		if (macroAfterFile != null) {
			checkFileExistance(macroAfterFile, validator,
					"Macro After file");
		}

	}

	public boolean acceptInputData(Class<?> dataType) {
		// Identity test, so only Double.class passes; primitive double.class does not.
		return (dataType == Double.class);
	}

	public boolean acceptOutputData(Class<?> dataType) {
		return (dataType == Double.class);
	}

	public ImageIcon getIcon(int iconSize) {
		ImageIcon icon;

		// Sizes outside 16, 24, 36 and 48, e.g. 32, fall back to the 24-pixel icon.
		switch (iconSize) {

		case 16:
			icon = ICON16;
			break;
		case 24:
			icon = ICON24;
			break;
		case 36:
			icon = ICON36;
			break;
		case 48:
			icon = ICON48;
			break;
		default:
			icon = ICON24;
			break;
		}

		return icon;
	}

}
