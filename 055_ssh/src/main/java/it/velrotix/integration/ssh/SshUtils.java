/*
 * Holds the SSH integration's preferences under a fixed path of external-apps, networking and SSH
 * labels. Both constructors pass that same path to the parent. createPreferences extends the
 * parent's setup: it drops one property from the process category and gives the SSH icon to every
 * tree-node state. getPreferencesAction opens these preferences.
 */
package it.velrotix.integration.ssh;

import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;

public class SshUtils extends IntegrationUtils {
	public static final String SSH_LABEL = SshNodeManager.getString("ssh.prefs.label.ssh");
	private static String PREFERENCES_LABEL = SshNodeManager.getString("ssh.tooltip");
	
	public static final String[] SSH_PATH = new String[] {
		IntegrationUtils.EXTAPPS_LABEL,
		IntegrationUtils.NETWORKING_LABEL,
		SSH_LABEL };
	
	public SshUtils(OSUtils.OSFamily os, boolean x64) {
		super(SSH_PATH, os, x64);
	}
	
	public SshUtils() {
		super(SSH_PATH);
	}
	
	protected void createPreferences(Class<?> storageClass, String[] nodePath) {
		super.createPreferences(storageClass, nodePath);
		// Placed after the parent call so the removal acts on the category the parent setup has
		// already filled.
		getProcessCategory().removeProperty(getCOMArchProp());
		// The Icon shown in the preferences
		putPathClosedIcon(nodePath, SshNode.ICON16);
		putPathOpenIcon(nodePath, SshNode.ICON16);
		putPathLeafIcon(nodePath, SshNode.ICON16);
	}
	
	public Action getPreferencesAction() {
		return new PreferencesAction(this, PREFERENCES_LABEL, IntegrationNodeEditor.getOverlayedIcon(SshNode.ICON16, IntegrationNodeEditor.PREFS_OVERLAY_ICON));
	}

}
