/*
 * Supplies the SpaceClaim preference node, placed under external applications, then CAD, then
 * SpaceClaim, on top of the shared IntegrationUtils preferences. createPreferences builds on the
 * inherited categories, drops the COM architecture property and adds a General category holding
 * one show-application flag, which isShowApp later reads. getPreferencesAction returns an Action
 * that opens these preferences with the SpaceClaim label and icon.
 */
package it.velrotix.integration.spaceclaim;

import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.LocalMachineStorage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;

public class SpaceClaimUtils extends IntegrationUtils implements PropertyChangeListener {

	public final static String SPACECLAIM_LABEL = SpaceClaimNodeManager.getString("spaceclaim.prefs.label.spaceclaim");
	private final static String EXTAPPS_LABEL = SpaceClaimNodeManager.getString("spaceclaim.prefs.label.external.apps");
	private final static String CAD_LABEL = SpaceClaimNodeManager.getString("spaceclaim.prefs.label.external.cad");
	/**
	 * A one-level path holding only the external applications label.
	 */
	public final static String[] EXTEAPPS_PATH = { EXTAPPS_LABEL };
	public final static String[] SPACECLAIM_PATH = { EXTAPPS_LABEL, CAD_LABEL, SPACECLAIM_LABEL};
	public final static Icon ICON_PREF = SpaceClaimNodeManager.getIcon("spaceclaim.icon.pref.24");
	private static final String SPACECLAIM_SHOWAPP_KEY = "spaceclaim.preferences.showapp";
	private static final String SPACECLAIM_SHOWAPP_LABEL = SpaceClaimNodeManager.getString("spaceclaim.prefs.label.showapp");
	private static final String GENERAL_LABEL = SpaceClaimNodeManager.getString("spaceclaim.prefs.label.general");
	/**
	 * Each instance keeps its own, set by its createPreferences call and null before one, so
	 * isShowApp fails until preferences exist.
	 */
	private BooleanPropertyImpl scShowAppProperty;

	public SpaceClaimUtils() {
		super(SPACECLAIM_PATH);
	}

	/**
	 * Uses the same node path, built for the given OS family and x64 flag.
	 */
	public SpaceClaimUtils(OSUtils.OSFamily os, boolean x64) {
		super(SPACECLAIM_PATH, os, x64);
	}

	@Override
	public void createPreferences(Class<?> storageClass, String[] nodePath) {
		// The inherited categories are set up first, and the next line then edits the process
		// category.
		super.createPreferences(storageClass, nodePath);
		getProcessCategory().removeProperty(getCOMArchProp());
		Category scGeneral = new Category(nodePath,GENERAL_LABEL);
		// The value is held per machine through LocalMachineStorage keyed on storageClass.
		scShowAppProperty = new BooleanPropertyImpl(SPACECLAIM_SHOWAPP_KEY, new LocalMachineStorage(storageClass, false), SPACECLAIM_SHOWAPP_LABEL);
		scGeneral.addProperty(scShowAppProperty);
		addCategory(scGeneral);
		// The same ICON16 image is used whether the tree node is closed, open or a leaf.
		putPathClosedIcon(nodePath, SpaceClaimNode.ICON16);
		putPathOpenIcon(nodePath, SpaceClaimNode.ICON16);
		putPathLeafIcon(nodePath, SpaceClaimNode.ICON16);
	}
	
	/**
	 * SpaceClaimIntegration.launchSpaceClaim calls isShowApp on the node preferences to decide
	 * whether the driver's open command gets -sa.
	 */
	public boolean isShowApp() {
		return scShowAppProperty.getValue();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * Each call creates a new action.
	 */
	public Action getPreferencesAction() {
		return new PreferencesAction(this, SPACECLAIM_LABEL, ICON_PREF);
	}

}
