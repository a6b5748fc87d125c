package it.velrotix.integration.attachmentnodes.workflow;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.InputFileInterface;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Supplies one file to the process: a file passed from the parent context, or else the default
 * attachment under the user's project files directory.
 */
@SuppressWarnings("serial")
public class InputAttachmentNode extends FileNode implements
		InputFileInterface {
	
	public final static ImageIcon ICON16 = AttachmentNodesUtils
			.getImageIcon("modeler.input.attachment.icon.16"); //$NON-NLS-1$

	public final static ImageIcon ICON24 = AttachmentNodesUtils
			.getImageIcon("modeler.input.attachment.icon.24"); //$NON-NLS-1$

	public final static ImageIcon ICON36 = AttachmentNodesUtils
			.getImageIcon("modeler.input.attachment.icon.36"); //$NON-NLS-1$

	public final static ImageIcon ICON48 = AttachmentNodesUtils
			.getImageIcon("modeler.input.attachment.icon.48"); //$NON-NLS-1$

	public static final String PREFIX = "InputAttachment"; //$NON-NLS-1$

	private static final String PROJECT_FILE_DIR = "projectfiles"; //$NON-NLS-1$

	private String attachmentFile = ""; //$NON-NLS-1$

	private static final String NO_PROJECT_FILES = AttachmentNodesUtils
			.getString("input.attachment.file.missing");

	private static final String MISSING_FILE_NAME = AttachmentNodesUtils
			.getString("input.attachment.filename.missing");

	public static final String DEFAULT_FILE_NAME = AttachmentNodesUtils
			.getString("input.attachment.default.file.name");

	/**
	 * @param workflowGeometry
	 * @param subsystem
	 * @param x
	 * @param y
	 */
	public InputAttachmentNode(WorkflowGeometry workflowGeometry, int subsystem,
			int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}

	/**
	 * @param workflowGeometry
	 * @param nodeElement
	 * @throws IllegalArgumentException
	 *             if node's subclass doesn't match XML data
	 */
	public InputAttachmentNode(WorkflowGeometry workflowGeometry,
			XMLElement nodeElement) throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);
		// The name is null when the saved element has no "attachment" attribute, and the methods
		// below check for that.
		attachmentFile = (String) nodeElement.getAttribute("attachment");
	}

	/**
	 * @return the default attachment file in the project files directory
	 */
	public File getDefAttachmentFile() {
		// The default name comes from the message bundle, not from the configured attachment name,
		// so every node of this class looks for the same default file.
		return new File(getUsrDataDir(), "/" + PROJECT_FILE_DIR + "/"
				+ DEFAULT_FILE_NAME);
	}

	/**
	 * @return Returns the attachmentFile.
	 */
	public String getAttachmentFileName() {
		return attachmentFile;
	}

	public String getRelativeAttachmentFile() {
		// Built with "/" separators; for example, user data dir "/u" and name "a.txt" give
		// "/u/projectfiles/a.txt".
		return getUsrDataDir() + "/" + PROJECT_FILE_DIR + "/" + attachmentFile;

	}

	/**
	 * @param attachmentFile
	 *            The attachmentFile to set.
	 */
	public void setAttachmentFileName(String attachmentFile) {

		this.attachmentFile = attachmentFile;
		invalidate();
	}

	/**
	 * @return the XMLElement to which the node will be serialized
	 */
	public XMLElement toXMLElement() {
		XMLElement element = super.toXMLElement();
		// A null name is left out of the XML, so loading it again gives null rather than "".
		if (attachmentFile != null) {
			element.setStringAttribute("attachment", this.attachmentFile);
		}
		return element;
	}

	/**
	 * Create a list of file names associated to the DataNode file(s) to be used
	 * in design deployment (the source files that must be treated as templates
	 * both by the modeler and the design orchestrator)
	 * 
	 * @return an array of templated file names
	 */
	public ArrayList<String> getDesignFiles() {
		// Returns null, not an empty list, when no name is set.
		ArrayList<String> projectDesignFiles = null;
		if (getAttachmentFileName() != null) {
			projectDesignFiles = new ArrayList<String>(1);
			projectDesignFiles.add(getAttachmentFileName());
		}
		return projectDesignFiles;
	}

	/**
	 * @param validator
	 */
	public void validate(LogicValidator validator) {
		super.validate(validator);
		// must have at least one out
		if (numberOfOutEdges() == 0) {
			validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS, this);

		}
		if (getAttachmentFileName() == null
				|| getAttachmentFileName().isEmpty()) {
			validator.addLogicError(MISSING_FILE_NAME, this);

		}

		// A missing default file is only a warning, since a file passed at run time can take its
		// place.
		if (!getDefAttachmentFile().exists()) {
			validator
					.addLogicWarning(NO_PROJECT_FILES, this);
		}

	}

	/**
	 * @see it.velrotix.procint.workflow.FileNode#acceptInputData
	 */
	public boolean acceptInputData(DataNode dataNode, Connector connector,
			Class<?> connectorType) {
		// The node takes no data links in either direction; its only port is the output connector.
		return false;
	}

	/**
	 * @see it.velrotix.procint.workflow.FileNode#acceptOutputData
	 */
	public boolean acceptOutputData(DataNode dataNode, Connector connector,
			Class<?> connectorType) {
		return false;
	}

	public String[] getFileNames() {
		return new String[] { getAttachmentFileName() };
	}

	/**
	 * @see it.velrotix.procint.workflow.DataNode#createMainInputConnector()
	 */

	protected Connector createMainInputConnector() {
		// No input connector, so nothing can be wired into this node.
		return null;
	}

	/**
	 * @see it.velrotix.procint.workflow.DataNode#createMainOutputConnector()
	 */

	protected Connector createMainOutputConnector() {
		return new Connector(this, false, 2, 1, Integer.MAX_VALUE,
				DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
	}

	public ImageIcon getIcon(int size) {
		switch (size) {
		case 16:
			return ICON16;
		case 24:
			return ICON24;
		case 36:
			return ICON36;
		case 48:
			return ICON48;
		default:
			// Any size other than 16, 24, 36 or 48 gets the 24-pixel icon.
			return ICON24;
		}
	}

	public String getHTMLDescription() {
		String attachmentFileName = getAttachmentFileName();
		// Stays null when there is neither a description nor a file name.
		String result = null;
		if (getDescription() != null && getDescription().length() > 0
				|| attachmentFileName != null
				&& !attachmentFileName.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("<html><body>"); //$NON-NLS-1$

			if (getDescription() != null && getDescription().length() > 0) {
				buffer.append(getDescription());
			}
			// The file list depends on the default file existing, not on the configured name being
			// set.
			if (getDefAttachmentFile().exists()) {
				buffer.append("<ul>"); //$NON-NLS-1$
				buffer.append("<li>");
				buffer.append(getAttachmentFileName());
				buffer.append("</ul>"); //$NON-NLS-1$
			}
			buffer.append("</body></html>"); //$NON-NLS-1$

			result = buffer.toString();
		}
		return result;
	}

}
