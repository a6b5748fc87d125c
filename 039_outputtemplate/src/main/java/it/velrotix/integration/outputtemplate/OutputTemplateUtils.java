/*
 * Configures the preferences entry for output templates, placed under a three-level path whose
 * last element is the output template label. It also builds the Swing action that opens this
 * entry. Both constructors pass the same path to the superclass; one also passes an OS family and
 * a 64-bit flag.
 */
package it.velrotix.integration.outputtemplate;

import it.velrotix.integration.outputtemplate.workflow.OutputTemplateNode;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

public class OutputTemplateUtils extends IntegrationUtils {
	public static final String OUTPUT_TEMPLATE_LABEL = OutputTemplateNodeManager.getString("outputtemplate.prefs.label.outputtemplate");
	private static String PREFERENCES_LABEL = OutputTemplateNodeManager.getString("outputtemplate.prefs.label.outputtemplate");
	public static final String[] OUTPUT_TEMPLATE_PATH = { EXTAPPS_LABEL, APPLICATIONS_LABEL, OUTPUT_TEMPLATE_LABEL };

	public OutputTemplateUtils(OSUtils.OSFamily os, boolean x64) {
		super(OUTPUT_TEMPLATE_PATH, os, x64);
	}

	public OutputTemplateUtils() {
		super(OUTPUT_TEMPLATE_PATH);
	}

	/**
	 * Keeps the superclass setup, then removes the COM architecture property from the process
	 * category. The 16-pixel node icon is used for the closed, open and leaf states of the path.
	 */
	@Override
	protected void createPreferences(Class storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);
		getProcessCategory().removeProperty(getCOMArchProp());
		putPathClosedIcon(nodePath, OutputTemplateNode.ICON16);
		putPathOpenIcon(nodePath, OutputTemplateNode.ICON16);
		putPathLeafIcon(nodePath, OutputTemplateNode.ICON16);
	}

	/**
	 * Returns a new action on each call, with the node icon and the preferences overlay.
	 */
	public Action getPreferencesAction() {
		return new PreferencesAction(this,
				PREFERENCES_LABEL,
				IntegrationNodeEditor.getOverlayedIcon(OutputTemplateNode.ICON16,
						IntegrationNodeEditor.PREFS_OVERLAY_ICON));

	}

}
