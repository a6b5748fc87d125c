/*
 * Registers the design-of-experiments designer node with the workflow node library, supplying its
 * node, integration, job and helper classes, icons, tooltip, help set, group, editor, preferences
 * and license key. Texts and resource paths come from the doedesigner resource bundle via
 * getString, read into static fields at class initialization. Unlike the trainer managers, its
 * introspector computes a signature string from the node's design goals and its selected plugin,
 * with computeSignatureFromGoals building the goal part. The editor and preferences objects are
 * static and shared by every instance.
 */
package it.velrotix.integration.trainer.workflow.library;

import it.velrotix.frontier.design.DesignConstraint;
import it.velrotix.frontier.design.DesignObjective;
import it.velrotix.frontier.design.Goals;
import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.trainer.DoeDesignerUtils;
import it.velrotix.integration.trainer.job.PluginJob;
import it.velrotix.integration.trainer.remote.DoeDesignerIntegration;
import it.velrotix.integration.trainer.remote.DoeDesignerIntegrationHelper;
import it.velrotix.integration.trainer.workflow.DoeDesignerNode;
import it.velrotix.integration.trainer.workflow.gui.DoeDesignerGNodeEditor;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.procint.design.DesignOutputVariable;
import it.velrotix.procint.design.DesignTransVariable;
import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.w3c.dom.Element;

public class DoeDesignerNodeManager extends JobAgentIntegrationNodeManager {

	private static final ClassLoader CLASS_LOADER = DoeDesignerNodeManager.class.getClassLoader();
	/**
	 * Must precede TOOLTIP and HELPSET, since static fields initialize in textual order and
	 * getString reads this bundle.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.trainer.resources.doedesigner");
	private static final String TOOLTIP = getString("doedesigner.tooltip");
	private static final String HELPSET = getString("doedesigner.helpset");
	/**
	 * Created lazily by getNodeConfigurationEditor and then reused by every instance.
	 */
	private static NodeConfigurationEditor EDITOR = null;

	private static final DoeDesignerUtils preferences = new DoeDesignerUtils();
	private static final String LICENSE_KEY = "doedes";

	public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
		// Throws ClassCastException if the node is not a DoeDesignerNode.
		return new DoeDesignerIntegrationHelper((DoeDesignerNode) applicationNode);
	}

	public javax.help.HelpSet getHelpSet() throws javax.help.HelpSetException {
		return new javax.help.HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
	}

	@Override
	public Class<? extends DefaultJob> getJobClass() {
		return PluginJob.class;
	}

	public boolean isOSValid(OSUtils.OSFamily os) {
		return true;
	}

	public Icon getToolBarNormalIcon() {
		return DoeDesignerNode.MEDIUM_ICON;
	}

	public Icon getToolBarSmallIcon() {
		return DoeDesignerNode.SMALL_ICON;
	}

	public Class<?> getNodeClass() {
		return DoeDesignerNode.class;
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
			EDITOR = new DoeDesignerGNodeEditor();
		}
		return EDITOR;
	}

	public static ImageIcon getImageIcon(String iconKey) {
		return new ImageIcon(CLASS_LOADER.getResource(getString(iconKey)));
	}

	public static String getString(String stringKey) {
		return RESOURCES.getString(stringKey);
	}

	@Override
	public Class<? extends DoeDesignerIntegration> getIntegrationClass() {
		return DoeDesignerIntegration.class;
	}

	@Override
	public AbstractIntegrationUtils getPreferences() {
		return preferences;
	};

	/**
	 * Static access to the same instance getPreferences returns, typed as DoeDesignerUtils so
	 * callers need no cast.
	 */
	public static DoeDesignerUtils getNodePreferences() {
		return preferences;
	};

	@Override
	public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
		// Declared final so the anonymous introspector below can read it on each computeSignature
		// call.
		final DoeDesignerNode spNode = (DoeDesignerNode) node;

		return new Introspector<DoeDesignerNode>(spNode) {
			@Override
			public String computeSignature() {

				// Goals can be null; that case is handled when the result is assembled below.
				Goals goals = spNode.getFrontierDesignDb().getGoals();

				Element pluginsElement = spNode.getPluginPreferences();
				Element selected = null;
				// Without a plugin preferences element the lookup is skipped and selected stays
				// null.
				if (pluginsElement != null){
					// Looks for a child of the plugin preferences whose selected attribute is the
					// string "true".
					selected = XMLUtils.getChildElementByAttributeValue(pluginsElement, "selected", Boolean.toString(true));
				}
				// Placeholder kept when there is no preferences element or no child is marked
				// selected.
				String pluginName = "[Undefined]";
				if (pluginsElement != null && selected != null){
					pluginName = selected.getAttribute("name");
				}

				// With inputs x and y, output f, objective minF and a selected plugin named alpha,
				// the result is _x_y_f_minF_alpha, because the goal part already starts with an
				// underscore; with null goals and no plugin preferences it is noGoals_[Undefined];
				// goals with all lists empty give _alpha.
				return (goals == null ? "noGoals" : computeSignatureFromGoals(goals)) + "_" + pluginName;
			}
		};

	}

	/**
	 * Appends an underscore and the name of each variable, in fixed category order: inputs,
	 * outputs, objectives, constraints, then trans variables. Inputs x and y plus output f give
	 * _x_y_f; empty lists give the empty string, and a repeated name appears once per occurrence.
	 * Changing the category order changes every signature produced.
	 */
	private String computeSignatureFromGoals(Goals goals) {

		String signature = "";
		for (DesignInputVariable inputVar : goals.getInputVars()) {
			signature += "_" + inputVar.getName();
		}
		for (DesignOutputVariable outputVar : goals.getOutputVars()) {
			signature += "_" + outputVar.getName();
		}
		for (DesignObjective objective : goals.getObjectives()) {
			signature += "_" + objective.getName();
		}
		for (DesignConstraint constraint : goals.getConstraints()) {
			signature += "_" + constraint.getName();
		}
		for (DesignTransVariable transVar : goals.getTransVars()) {
			signature += "_" + transVar.getName();
		}
		return signature;
	}

	@Override
	public String getLicenseKey() {
		// Same string as the LICENSE_KEY field.
		return "doedes";
	}
}
