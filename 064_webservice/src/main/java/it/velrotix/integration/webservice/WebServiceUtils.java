/*
 * Sets up the web service integration's preferences. The constructors pass WEBSERVICE_PATH to the
 * parent, optionally with an OS family and a 64-bit flag. createPreferences adds node icons and
 * drops the COM architecture property. The class also supplies the preferences action and the JVM
 * option list.
 */
package it.velrotix.integration.webservice;

import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.proxy.AutoProxySelector;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;

public class WebServiceUtils extends IntegrationUtils {

    /**
     * Labels are looked up in the WebServiceNodeManager resources once, when the class is
     * initialized.
     */
    public static final String GENERAL_LABEL      = WebServiceNodeManager.getString("webservice.prefs.label.general");
    public static final String WEBSERVICE_LABEL   = WebServiceNodeManager.getString("webservice.prefs.label.webservice");

    private static final String EXTAPPS_LABEL     = WebServiceNodeManager.getString("webservice.prefs.label.external.apps");
    private static final String NETWORK_LABEL     = WebServiceNodeManager.getString("webservice.prefs.label.network");

    // Settings
    public static final Icon    ICON_PREF         = WebServiceNodeManager.getIcon("webservice.button.icon.preferences");

    /** Path used inside Preferences Panel */
    public static final String[] EXTEAPPS_PATH = new String[] { EXTAPPS_LABEL };
    /**
     * Places the web service node two levels down: external apps, then network, then web service.
     * EXTEAPPS_PATH holds only the first level.
     */
    public static final String[] WEBSERVICE_PATH = new String[] { EXTAPPS_LABEL, NETWORK_LABEL, WEBSERVICE_LABEL };


    public WebServiceUtils() {
        super(WEBSERVICE_PATH);
    }

    public WebServiceUtils(OSUtils.OSFamily os, boolean x64) {
        super(WEBSERVICE_PATH, os, x64);
    }

    @Override
    public void createPreferences(Class<?> storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);

        // The default is written back before the property is removed from the process category, so
        // the default is set even though the property no longer sits in that category.
        setCOMArchDefault(getCOMArchDefault());
        getProcessCategory().removeProperty(getCOMArchProp());

        // The same node icon is used for the closed, open and leaf states of the path.
        putPathClosedIcon(nodePath, WebServiceNode.ICON16);
        putPathOpenIcon(nodePath, WebServiceNode.ICON16);
        putPathLeafIcon(nodePath, WebServiceNode.ICON16);

    }

    public Action getPreferencesAction() {
        return new PreferencesAction(this, WEBSERVICE_LABEL, ICON_PREF);
    }

    /**
     * Each call returns a new list with a single entry, the system-proxies property string from
     * AutoProxySelector.
     */
    public ArrayList<String> getVMOptions() {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(AutoProxySelector.getUseSystemProxiesProperty());
        return arrayList;
    }


}
