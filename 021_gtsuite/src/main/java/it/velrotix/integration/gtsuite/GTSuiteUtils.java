/*
 * Registers the GT-SUITE integration's preference page under a three-label path and builds the
 * action that opens it. Both constructors hand that path to the parent. createPreferences sets a
 * pool-size default of one before the parent builds the preferences. It then removes the COM
 * architecture property from the process category and gives the path the node's ICON16 icon in
 * closed, open and leaf states.
 */
package it.velrotix.integration.gtsuite;

import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;
import javax.swing.Icon;

public class GTSuiteUtils extends IntegrationUtils {

	public static final String GTSUITE_LABEL = 
			GTSuiteNodeManager.getString("gtsuite.prefs.label.gtsuite");
	
	public static final String[] GTSUITE_PATH = {
		EXTAPPS_LABEL, CAE_APPS_LABEL, GTSUITE_LABEL
	};
	
	public static final Icon ICON_PREF = GTSuiteNodeManager.getIcon("gtsuite.icon.pref.24");
	
	private static final int GT_SUITE_MAX_POOL_SIZE = 1; 
	
	public GTSuiteUtils() {
		
		super(GTSUITE_PATH);
	}
	
	/**
	 * Creates a GTSuiteUtils for the given {@link OSUtils.OSFamily} and architecture.
	 */
	public GTSuiteUtils(OSUtils.OSFamily os, boolean x64) {
		
		super(GTSUITE_PATH, os, x64);
	}
	
	@Override
	public void createPreferences(final Class<?> storageClass, final String[] rootPath) {

		setMaximumPoolSizeDefault(GT_SUITE_MAX_POOL_SIZE);
		
		super.createPreferences(storageClass, rootPath);

		// Runs after the parent call, so the property it removes has already been created.
		getProcessCategory().removeProperty(getCOMArchProp());

		putPathClosedIcon(rootPath, GTSuiteNode.ICON16);
        putPathOpenIcon(rootPath, GTSuiteNode.ICON16);
        putPathLeafIcon(rootPath, GTSuiteNode.ICON16);
	}
	
	public Action getPreferencesAction() {

		return new PreferencesAction(this, GTSUITE_LABEL, ICON_PREF);		
	}
}
