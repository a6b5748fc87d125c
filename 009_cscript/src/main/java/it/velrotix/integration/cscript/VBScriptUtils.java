/*
 * Holds the preference setup for VBScript integration nodes, under the external applications and
 * scripts labels. It removes the COM architecture property, uses one icon for every tree state,
 * and supplies a preferences action with an overlaid icon.
 */
package it.velrotix.integration.cscript;

import it.velrotix.integration.cscript.workflow.VBScriptNode;
import it.velrotix.integration.cscript.workflow.library.VBScriptNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

public class VBScriptUtils extends IntegrationUtils {

	public static final String VBSCRIPT_LABEL = VBScriptNodeManager.getString("vbs.prefs.label.vbscript");

	private static final String PREFERENCES_LABEL = VBScriptNodeManager.getString("vbs.label.edit.prefs");

	/**
	 * The path is the two inherited labels plus the VBScript label, and it is handed to super by
	 * both constructors.
	 */
	private static final String[] VBSCRIPT_PATH = { EXTAPPS_LABEL, SCRIPTS_LABEL, VBSCRIPT_LABEL };

	public VBScriptUtils() {

		super(VBSCRIPT_PATH);

	}

	public VBScriptUtils(OSUtils.OSFamily os, boolean x64) {

		super(VBSCRIPT_PATH, os, x64);

	}

	@Override
	public void createPreferences(Class<?> storageClass, String[] nodePath) {

		super.createPreferences(storageClass, nodePath);

		// Do not use COM_ARCH property.
		setCOMArchDefault(getCOMArchDefault());
		// The default is set again before the property is removed, so the value stays defined
		// after the COM architecture entry leaves the process category.
		getProcessCategory().removeProperty(getCOMArchProp());

		// The closed, open and leaf states share VBScriptNode.ICON16.
		putPathClosedIcon(nodePath, VBScriptNode.ICON16);
		putPathOpenIcon(nodePath, VBScriptNode.ICON16);
		putPathLeafIcon(nodePath, VBScriptNode.ICON16);

	}

	/**
	 * Returns a fresh action on every call.
	 */
	public Action getPreferencesAction() {
		return new PreferencesAction(this, PREFERENCES_LABEL,
				IntegrationNodeEditor.getOverlayedIcon(VBScriptNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
	}

}
