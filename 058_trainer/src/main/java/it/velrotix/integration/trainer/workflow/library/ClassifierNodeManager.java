/*
 * Registers the classifier trainer node type with the workflow node library by answering what
 * JobAgentIntegrationNodeManager asks: which node, integration, job and helper classes to use,
 * which icons, tooltip, help set and group to show, and which editor and preferences to attach.
 * Texts and resource paths come from the shared trainer resource bundle through getString, read
 * once into static fields whose textual order matters. The editor and the preferences object are
 * static, so every instance of this manager hands out the same two objects.
 */
package it.velrotix.integration.trainer.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.trainer.ClassifierTrainerUtils;
import it.velrotix.integration.trainer.job.PluginJob;
import it.velrotix.integration.trainer.remote.ClassifierIntegration;
import it.velrotix.integration.trainer.remote.PluginIntegrationHelper;
import it.velrotix.integration.trainer.workflow.ClassifierTrainerNode;
import it.velrotix.integration.trainer.workflow.gui.ClassifierTrainerGNodeEditor;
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

public class ClassifierNodeManager extends JobAgentIntegrationNodeManager {

	private static final ClassLoader CLASS_LOADER = ClassifierNodeManager.class.getClassLoader();
	/**
	 * Must stay above TOOLTIP and HELPSET: static fields are initialized in textual order and
	 * getString reads RESOURCES, so moving it below them would make class initialization fail on a
	 * null bundle.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.trainer.resources.trainer");
	/**
	 * ResourceBundle.getString throws MissingResourceException for an absent key, which here
	 * aborts loading of the whole class rather than one call.
	 */
	private static final String TOOLTIP = getString("classifier.tooltip");
	private static final String HELPSET = getString("classifier.helpset");

	/**
	 * Built on the first getNodeConfigurationEditor call and then shared by all instances of this
	 * manager.
	 */
	private static NodeConfigurationEditor EDITOR = null;

	private static final ClassifierTrainerUtils preferences = new ClassifierTrainerUtils();

	public Class<ClassifierIntegration> getIntegrationClass() {
		return ClassifierIntegration.class;
	}

	@SuppressWarnings("unchecked")
	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		// The cast throws ClassCastException if the node is not a ClassifierTrainerNode.
		return new PluginIntegrationHelper((ClassifierTrainerNode) applicationNode);
	}

	public javax.help.HelpSet getHelpSet() throws javax.help.HelpSetException {
		// findHelpSet resolves the bundle's help set name to a URL through the same class loader;
		// a new HelpSet is built on each call.
		return new javax.help.HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	public boolean isOSValid(OSUtils.OSFamily os) {
		// Accepts every OS family, so the node is offered on all platforms.
		return true;
	}

	public Icon getToolBarNormalIcon() {
		// Reads entry 24 of the node's icon collection; the small toolbar icon below uses entry
		// 16.
		return ClassifierTrainerNode.iconList.get(24);
	}

	@Override
    public Class<? extends DefaultJob> getJobClass() {
	    return PluginJob.class;
    }
	
	
	@Override
	public Icon getToolBarSmallIcon() {
		return ClassifierTrainerNode.iconList.get(16);
	}

	public Class<?> getNodeClass() {
		return ClassifierTrainerNode.class;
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
	public it.velrotix.workflow.gui.swing.NodeConfigurationEditor getNodeConfigurationEditor() {
		if (EDITOR == null) {
			EDITOR = new ClassifierTrainerGNodeEditor();
		}
		return EDITOR;
	}

	public static ImageIcon getImageIcon(String iconKey) {
		// The key is first turned into a classpath resource path through the bundle, then resolved
		// to a URL by the class loader.
		return new ImageIcon(CLASS_LOADER.getResource(getString(iconKey)));
	}

	public AbstractIntegrationUtils getPreferences() {
		return preferences;
	};

	public static String getString(String stringKey) {
		return RESOURCES.getString(stringKey);
	}

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		ClassifierTrainerNode spNode = (ClassifierTrainerNode) node;

		// Uses the plain Introspector with no overridden signature.
		return new Introspector(spNode);

	}

}
