/*
 * Registers the input attachment node type with the workflow modeler. It supplies the node and job
 * classes, the toolbar icons, a localized descriptor, the data group, a configuration editor,
 * layout defaults and a summary panel. The configuration editor is created once and reused across
 * calls, while defaults and summary panels are built fresh on each request.
 */
package it.velrotix.integration.attachmentnodes.workflow.library;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.gui.swing.InputAttachmentGNodeEditor;
import it.velrotix.integration.attachmentnodes.gui.swing.InputAttachmentSummaryPanel;
import it.velrotix.integration.attachmentnodes.job.InputAttachmentJob;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeDefaults;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.ModelerNodeManager;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.SummaryPanel;

import javax.swing.Icon;

public class InputAttachmentNodeManager extends IntegrationNodeManager implements ModelerNodeManager {

	/**
	 * Stays null until the first call to getNodeConfigurationEditor. Because it is static, every
	 * instance of this manager hands out the same editor object.
	 */
	private static NodeConfigurationEditor EDITOR = null;

	public static final Resources RESOURCES = Resources.shared;
	/**
	 * Read once when the class loads; 0 is passed as the fallback value for the orientation
	 * parameter.
	 */
	private static final int defaultOrientation = RESOURCES.getIntParameter("workflow.properties.data.node.orientation", 0);

	@Override
	public Icon getToolBarNormalIcon() {
		return InputAttachmentNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return InputAttachmentNode.ICON16;
	}

	@Override
	public Class<InputAttachmentNode> getNodeClass() {
		return InputAttachmentNode.class;
	}

	@Override
	public Class<InputAttachmentJob> getJobClass() {
		return InputAttachmentJob.class;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public String getDescriptorName() {
		return AttachmentNodesUtils.getString("modeler.input.attachment.node.descriptor");
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_DATA;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// The first call creates the editor, and later calls return that same instance.
		if (EDITOR == null) {
			EDITOR = new InputAttachmentGNodeEditor();
		}
		return EDITOR;
	}
	
	@Override
	public NodeDefaults getGNodeDefaults() {
		// A new NodeDefaults is built on every call, always from the orientation captured at class
		// load.
		return new NodeDefaults(defaultOrientation);
	}

	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// Ignores its argument, so the node is offered on every OS family.
		return true;
	}
	
	@Override
	public SummaryPanel getSummaryPanel(WorkflowEditor workflowEditor) {
		// Unlike the editor, the summary panel is not cached: each call builds a new one bound to
		// the given workflow editor.
		return new InputAttachmentSummaryPanel(workflowEditor);
	}

}
