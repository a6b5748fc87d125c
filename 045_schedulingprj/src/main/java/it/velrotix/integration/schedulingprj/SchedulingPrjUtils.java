/*
 * Sets up the preferences node for the subscheduler under the external-apps/logic path. It extends
 * the inherited preferences with a per-machine nested-levels integer, drops the inherited COM
 * architecture property and sets the node icons. It also offers an action that opens these
 * preferences and a getter for the limit.
 */
package it.velrotix.integration.schedulingprj;

import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjNode;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.LocalMachineStorage;

import javax.swing.Action;
import javax.swing.Icon;

public class SchedulingPrjUtils extends IntegrationUtils {

	public static final String SUBSCHEDULER_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.prefs.label.subscheduler.name");
	private static final String PREFERENCES_LABEL = SchedulingPrjNodeManager.
			getString("schedulingprj.label.preferences");

	public static final Icon ICON_PREF = SchedulingPrjNodeManager.getIcon("schedulingprj.icon.pref.24");
	public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
	/**
	 * Node path handed to the superclass by both constructors.
	 */
	public static final String[] SUBSCHEDULER_PATH = {EXTAPPS_LABEL, LOGIC_LABEL, SUBSCHEDULER_LABEL};
	
	private static final String MAX_ALLOWED_NESTED_LEVELS_LABEL = 
			SchedulingPrjNodeManager.getString("scheduling.max.nested.levels.label");
	private IntPropertyImpl maxAllowedNestedLevels;

	public SchedulingPrjUtils() {
		super(SUBSCHEDULER_PATH);
	}

	/**
	 * Same node path, for a given OS family and 64-bit flag.
	 */
	public SchedulingPrjUtils(OSUtils.OSFamily os, boolean x64) {
		super(SUBSCHEDULER_PATH, os, x64);
	}

	@Override
	protected void createPreferences(Class storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);

		// The inherited COM architecture property is taken out of the process category.
		getProcessCategory().removeProperty(getCOMArchProp());

		// Maximum number of nested levels for scheduling
		this.maxAllowedNestedLevels = 
			new IntPropertyImpl(
				"max.nested.levels", 
					new LocalMachineStorage(storageClass, false), 2, 2, Integer.MAX_VALUE, 
					MAX_ALLOWED_NESTED_LEVELS_LABEL, 
					MAX_ALLOWED_NESTED_LEVELS_LABEL);
		// Kept in local-machine storage keyed by storageClass.
		getProcessCategory().addProperty(maxAllowedNestedLevels);

		// One icon serves the closed, open and leaf states of nodePath.
		this.putPathClosedIcon(nodePath, SchedulingPrjNode.ICON16);
		this.putPathOpenIcon(nodePath, SchedulingPrjNode.ICON16);
		this.putPathLeafIcon(nodePath, SchedulingPrjNode.ICON16);

	}

	public Action getPreferencesAction() {
		return new PreferencesAction(this, PREFERENCES_LABEL, ICON_PREF);
	}

	/**
	 * The field is set only in createPreferences, so calling this earlier throws
	 * NullPointerException.
	 */
	public int getMaxAllowedNestedLevels() {
		 return this.maxAllowedNestedLevels.getValue();
	  }

}
