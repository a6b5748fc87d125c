/*
 * Registers the output attachment node type with the workflow modeler, mirroring the input manager
 * but pointing to the output node, job, icons, descriptor and editor. It does not override
 * getSummaryPanel, so no summary panel of its own is supplied here. The configuration editor is
 * cached statically, while defaults are rebuilt on each call.
 */
package it.velrotix.integration.attachmentnodes.workflow.library;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.gui.swing.OutputAttachmentGNodeEditor;
import it.velrotix.integration.attachmentnodes.job.OutputAttachmentJob;
import it.velrotix.integration.attachmentnodes.workflow.OutputAttachmentNode;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.Resources;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeDefaults;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.ModelerNodeManager;
import it.velrotix.workflow.library.NodeLibrary;

import javax.swing.Icon;

public class OutputAttachmentNodeManager extends IntegrationNodeManager implements ModelerNodeManager {

	/**
	 * This is a separate static cache from the input manager's, so each node type keeps its own
	 * editor instance.
	 */
	private static NodeConfigurationEditor EDITOR = null;

	public static final Resources RESOURCES = Resources.shared;
	/**
	 * Uses the same parameter key as the input manager, so both attachment node types share one
	 * configured orientation.
	 */
	private static final int defaultOrientation = RESOURCES.getIntParameter("workflow.properties.data.node.orientation", 0);
	
	@Override
	public Icon getToolBarNormalIcon() {
		return OutputAttachmentNode.ICON24;
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return OutputAttachmentNode.ICON16;
	}

	@Override
	public Class<OutputAttachmentNode> getNodeClass() {
		return OutputAttachmentNode.class;
	}

	@Override
	public Class<OutputAttachmentJob> getJobClass() {
		return OutputAttachmentJob.class;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public String getDescriptorName() {
		return AttachmentNodesUtils.getString("modeler.output.attachment.node.descriptor");
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_DATA;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		// The editor is created on the first request and then reused for every later call.
		if (EDITOR == null) {
			EDITOR = new OutputAttachmentGNodeEditor();
		}
		return EDITOR;
	}

	@Override
	public NodeDefaults getGNodeDefaults() {
		// Each call returns a new defaults object built from the orientation read at class load.
		return new NodeDefaults(defaultOrientation);
	}
	
	@Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// Returns true for any OS family.
		return true;
	}

}
