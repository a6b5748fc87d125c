/*
 * Registers the trainer node type, TrainerNode, with the workflow node library, supplying its
 * node, integration, job and helper classes, icons, tooltip, help set, group, editor and
 * preferences. It reads the same trainer resource bundle as ClassifierNodeManager, using keys
 * prefixed with trainer. Integration goes through PluginIntegration and PluginIntegrationHelper,
 * and jobs run as PluginJob. The editor and preferences objects are static, so all instances share
 * them.
 */
package it.velrotix.integration.trainer.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.trainer.RsmTrainerUtils;
import it.velrotix.integration.trainer.job.PluginJob;
import it.velrotix.integration.trainer.remote.PluginIntegration;
import it.velrotix.integration.trainer.remote.PluginIntegrationHelper;
import it.velrotix.integration.trainer.workflow.TrainerNode;
import it.velrotix.integration.trainer.workflow.gui.TrainerGNodeEditor;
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

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class TrainerNodeManager extends JobAgentIntegrationNodeManager {

	private static final ClassLoader CLASS_LOADER = TrainerNodeManager.class.getClassLoader();

	/**
	 * Must stay above TOOLTIP and HELPSET: static fields initialize in textual order and getString
	 * reads this bundle, so reordering breaks class initialization.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.trainer.resources.trainer");

	/**
	 * A key absent from the bundle throws MissingResourceException during class loading.
	 */
	private static final String TOOLTIP = getString("trainer.tooltip");

	private static final String HELPSET = getString("trainer.helpset");

	/**
	 * One RsmTrainerUtils instance, returned by getPreferences to every caller.
	 */
	private static final RsmTrainerUtils preferences = new RsmTrainerUtils();

	/**
	 * Created on the first getNodeConfigurationEditor call and reused afterwards.
	 */
	private static NodeConfigurationEditor EDITOR = null;

	public Class<PluginIntegration> getIntegrationClass() {
		return PluginIntegration.class;
	}

	@SuppressWarnings("unchecked")
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		// The cast throws ClassCastException for any node that is not a TrainerNode.
		return new PluginIntegrationHelper((TrainerNode) applicationNode);
	}

	public HelpSet getHelpSet() throws HelpSetException {
		// The help set name from the bundle is located through the class loader; a new HelpSet is
		// built per call.
		return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	public boolean isOSValid(OSUtils.OSFamily os) {
		// Every OS family is accepted.
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return TrainerNode.MEDIUM_ICON;
	}

	public Icon getToolBarSmallIcon() {
		return TrainerNode.SMALL_ICON;
	}

	public Class<?> getNodeClass() {
		return TrainerNode.class;
	}

	@Override
	public Class<? extends DefaultJob> getJobClass() {
		return PluginJob.class;
	}

	public boolean addToToolBar() {
		return true;
	}

	public String getDescriptorName() {
		return TOOLTIP;
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_LOGIC;
	}

	@Override
	public NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null) {
			// Typed for TrainerNode; this single editor serves all trainer nodes.
			EDITOR = new TrainerGNodeEditor<TrainerNode>();
		}
		return EDITOR;
	}

	public static ImageIcon getImageIcon(String iconKey) {
		// The key maps through the bundle to a classpath path, which the class loader resolves to
		// the icon URL.
		return new ImageIcon(CLASS_LOADER.getResource(getString(iconKey)));
	}

	@Override
	public AbstractIntegrationUtils getPreferences() {
		return preferences;
	};

	public static String getString(String stringKey) {
		return RESOURCES.getString(stringKey);
	}

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		final TrainerNode spNode = (TrainerNode) node;

		// Plain Introspector, with no signature override.
		return new Introspector(spNode);

	}

}
