/*
 * A workflow data node that names a file to be passed out of the process. It has a main input
 * connector and no output connector. It accepts incoming data only on that main input and only
 * from nodes implementing ExpressionBufferInterface. Validation reports an error when the node has
 * no incoming edge or no file name. The file name round-trips through one XML attribute and is
 * returned as both the single design file and the single file name. OutputAttachmentJob reads it
 * to choose which job file to copy.
 */
package it.velrotix.integration.attachmentnodes.workflow;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.ExpressionBufferInterface;
import it.velrotix.workflow.library.datanodes.interfaces.OutputFileInterface;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class OutputAttachmentNode extends FileNode implements
		OutputFileInterface {

	public static final String PREFIX = "OutputAttachment"; //$NON-NLS-1$

	public final static ImageIcon ICON16 = AttachmentNodesUtils
			.getImageIcon("modeler.output.attachment.icon.16"); //$NON-NLS-1$

	public final static ImageIcon ICON24 = AttachmentNodesUtils
			.getImageIcon("modeler.output.attachment.icon.24"); //$NON-NLS-1$

	public final static ImageIcon ICON36 = AttachmentNodesUtils
			.getImageIcon("modeler.output.attachment.icon.36"); //$NON-NLS-1$

	public final static ImageIcon ICON48 = AttachmentNodesUtils
			.getImageIcon("modeler.output.attachment.icon.48"); //$NON-NLS-1$

	/**
	 * Nodes created in the modeler start with an empty name. The XML constructor replaces it with
	 * the attribute value, which nanoxml returns as null when the attribute is absent.
	 */
	private String fileAttachment = ""; //$NON-NLS-1$

	private static final String PROJECT_FILE_DIR = "projectfiles"; //$NON-NLS-1$

	/**
	 * Used both when loading and when saving, so this string must match the key already stored in
	 * existing workflow XML.
	 */
	private static final String FILE_ATTACHMENT_ATTRIBUTE = "FILE_ATTACCHMENT_ATTR"; //$NON-NLS-1$

	private static final String OUTPUT_FILE_NAME_IS_MISSING = AttachmentNodesUtils
			.getString("outputattachment.file.name.is.missing");

	public OutputAttachmentNode(WorkflowGeometry workflowGeometry,
			int subsystem, int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}

	public OutputAttachmentNode(WorkflowGeometry workflowGeometry,
			XMLElement nodeElement) throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);
		fileAttachment = (String) nodeElement
				.getAttribute(FILE_ATTACHMENT_ATTRIBUTE);
	}

	public String getAttachmentFileName() {
		return fileAttachment;
	}

	/**
	 * @param fileAttachment
	 *            The attachment file name to set.
	 */
	public void setAttachmentFileName(String fileAttachment) {
		this.fileAttachment = fileAttachment;
		invalidate();
	}
	
	public boolean acceptInputData(DataNode dataNode, Connector connector,
			Class<?> connectorType) {
		// Both conditions must hold. For example, an expression buffer node offered on any other
		// connector is rejected.
		return (connector == this.mainInputConnector)
				&& (dataNode instanceof ExpressionBufferInterface);
	}

	/**
	 * @see it.velrotix.procint.workflow.FileNode#acceptOutputData
	 */
	public boolean acceptOutputData(DataNode dataNode, Connector connector,
			Class<?> connectorType) {
		return false;
	}

	public void validate(LogicValidator validator) {
		super.validate(validator);
		// must have at least one in

		if (numberOfInEdges() == 0) {
			// The node has no output, so without at least one incoming edge nothing would reach
			// it.
			validator.addLogicError(ProcIntLogicValidator.MISSING_INPUT_CONNECTIONS, this);

		}
		// Null covers XML loaded without the attribute; the empty check covers the default value
		// from a new node.
		if (getAttachmentFileName() == null
				|| getAttachmentFileName().isEmpty()) {
			validator.addLogicError(OUTPUT_FILE_NAME_IS_MISSING, this);

		}
	}

	/**
	 * @see it.velrotix.procint.workflow.DataNode#createMainInputConnector()
	 */

	protected Connector createMainInputConnector() {
		return new Connector(this, true, 0, 1, Integer.MAX_VALUE,
				DATA_INPUT_LABEL, "", ConnectorType.DATA_TYPE);
	}

	/**
	 * @see it.velrotix.procint.workflow.DataNode#createMainOutputConnector()
	 */

	protected Connector createMainOutputConnector() {
		// Returning null gives the node no main output, which matches acceptOutputData always
		// returning false.
		return null;
	}

	/**
	 * Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon; for example, a size of 32
	 * returns ICON24.
	 */
	public ImageIcon getIcon(int size) {
		switch (size) {
		case 16:
			return OutputAttachmentNode.ICON16;
		case 24:
			return OutputAttachmentNode.ICON24;
		case 36:
			return OutputAttachmentNode.ICON36;
		case 48:
			return OutputAttachmentNode.ICON48;
		default:
			return OutputAttachmentNode.ICON24;
		}

	}
	/**
	 * Resolves the projectfiles folder directly under the user data directory.
	 */
	public File getProjectFilesDir() {
		return new File(getUsrDataDir(), PROJECT_FILE_DIR);
	}
	 
	/**
	 * Always returns a one-element list, even when the name is null or empty. InputAttachmentNode,
	 * by contrast, returns null for a null name.
	 */
	public ArrayList<String> getDesignFiles() {
		ArrayList<String> list=new ArrayList<String>();
		list.add(getAttachmentFileName());
		return list;
	}

	public String[] getFileNames() {
		return new String[] { getAttachmentFileName() };
	}

	/**
	 * @return the XMLElement to which the node will be serialized
	 */
	public XMLElement toXMLElement() {
		XMLElement element = super.toXMLElement();
		// The name is written unconditionally, so reloading through the XML constructor restores
		// it.
		element.setStringAttribute(FILE_ATTACHMENT_ATTRIBUTE,
				this.fileAttachment);
		return element;
	}
	

}
