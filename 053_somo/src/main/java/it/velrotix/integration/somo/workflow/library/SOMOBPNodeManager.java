/*
 * Registers the SOMO BP node type with the workflow node library. It supplies the toolbar icons,
 * help set, display name, license key, group, editor, job class and integration class. It also
 * builds the per-node integration helper and introspector. Icons and strings are resolved once
 * through SOMOBPUtils when the class initializes. A single static preferences object serves local
 * lookups, while remote preferences are built fresh for each OS family and architecture.
 */
package it.velrotix.integration.somo.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.somo.job.SOMOBPIntegration;
import it.velrotix.integration.somo.job.SOMOBPJob;
import it.velrotix.integration.somo.job.SOMOIntegrationHelper;
import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.somo.workflow.gui.swing.SOMOBPNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class SOMOBPNodeManager extends JobAgentIntegrationNodeManager {

	/**
	 * The help set is looked up through this class's own loader, so the HELPSET resource name
	 * resolves against the jar that holds this class.
	 */
	private static final ClassLoader CLASS_LOADER = SOMOBPNodeManager.class.getClassLoader();
	private static final ImageIcon SOMO_BP_ICON_16 = SOMOBPUtils.getImageIcon("somobp.node.icon.16");
	private static final ImageIcon SOMO_BP_ICON_24 = SOMOBPUtils.getImageIcon("somobp.node.icon.24");
	private static final String HELPSET = SOMOBPUtils.getString("somobp.helpset");
	private static final String SOMO_BP_NAME = SOMOBPUtils.getString("somobp.descriptor.name");
	private static final String LICENSE_KEY = "somo";
	/**
	 * One shared instance is returned by both getPreferences and getNodePreferences, so callers of
	 * either see the same settings.
	 */
	static SOMOBPUtils preferences = new SOMOBPUtils();

	@Override
	public Icon getToolBarNormalIcon() {
		return SOMO_BP_ICON_24;
	}

	@Override
	public HelpSet getHelpSet() throws HelpSetException {
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	@Override
	public Icon getToolBarSmallIcon() {
		return SOMO_BP_ICON_16;
	}

	@Override
	public Class<SOMOBPNode> getNodeClass() {
		return SOMOBPNode.class;
	}

	@Override
	public boolean addToToolBar() {
		return true;
	}

	@Override
	public Class<? extends DefaultJob> getJobClass() {
		return SOMOBPJob.class;
	}

	@Override
	public String getDescriptorName() {
		return SOMO_BP_NAME;
	}

	@Override
	public String getLicenseKey() {
		return LICENSE_KEY;
	}

	@Override
	public String getGroupID() {
		return NodeLibrary.GROUP_NETWORK;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		return new SOMOBPNodeEditor();
	}

	@Override
	public AbstractIntegrationUtils getPreferences() {
		return preferences;
	}

	public static SOMOBPUtils getNodePreferences() {
		return preferences;
	}

        @Override
	public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
		// Unlike the shared local preferences, a new SOMOBPUtils is built on every call for the
		// given OS family and 64-bit flag.
		return new SOMOBPUtils(os, x64);
	}

        @Override
	public Class<SOMOBPIntegration> getIntegrationClass() {
		return SOMOBPIntegration.class;
	}

        @Override
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		// The cast requires a SOMOBPNode; any other GridApplicationNode type throws
		// ClassCastException here.
		return new SOMOIntegrationHelper((SOMOBPNode) applicationNode);
	}

        @Override
	public boolean isOSValid(OSUtils.OSFamily os) {
		// Every OS family is accepted, so no platform filtering happens for this node type.
		return true;
	}

        @Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		return new Introspector<SOMOBPNode>((SOMOBPNode) node) {
			@Override
			public String computeSignature() {
				String signature = "";
				// If the connected URL cannot be read, the error is logged and the signature keeps
				// its empty start, so it begins with "_".
				try {
					signature = node.getSomoConnectionManager().getConnectedUrl().toString();
				} catch (Exception e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
				}
				signature += "_" + node.getWorkspaceName() + "_" + node.getWorkspaceId();
				signature += "_" + node.getProjectName() + "_" + node.getProjectId();
				signature += "_" + node.getProjectVersionName() + "_" + node.getProjectVersionId();
				return signature;
			}
		};
	}
        
}
