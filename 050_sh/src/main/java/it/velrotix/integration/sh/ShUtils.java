/*
 * Supplies the sh library's integration utilities by giving the superclass a fixed menu path,
 * optionally with an OS family and a 64-bit flag. createPreferences extends the superclass setup
 * with icons for the node path. getPreferencesAction wraps this instance in a preferences action
 * with a localized label and icon.
 */
package it.velrotix.integration.sh;

import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.sh.workflow.library.ShNodeManager;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Integration utilities for the sh workflow library. ShUtils extends the
 * IntegrationUtils class.
 */
public class ShUtils extends IntegrationUtils
{
    public static final String SH_LABEL = ShNodeManager.getString( "sh.label.sh" );

    private static final String PREFERENCES_LABEL = ShNodeManager
            .getString( "sh.label.edit.prefs" );
    /**
     * Menu path handed to the superclass, in order: the inherited external-apps and scripts
     * labels, then the sh label.
     */
    private static final String[] SH_PATH = { EXTAPPS_LABEL, SCRIPTS_LABEL,
            SH_LABEL };
    private static final Icon ICON_PREF = ShNodeManager
            .getIcon( "sh.icon.edit.prefs" );

    public ShUtils( )
    {
        super( SH_PATH );
    }

    public ShUtils( OSUtils.OSFamily os, boolean x64 )
    {
        super( SH_PATH, os, x64 );
    }

    /**
     * Runs the superclass's preference setup first, then gives the node path ShNode.ICON16 for its
     * closed, open and leaf states, so the node shows the same icon whether collapsed, expanded or
     * a leaf.
     */
    @Override
    public void createPreferences( Class storageClass, String[] nodePath )
    {
        super.createPreferences( storageClass, nodePath );

        putPathClosedIcon( nodePath, ShNode.ICON16 );
        putPathOpenIcon( nodePath, ShNode.ICON16 );
        putPathLeafIcon( nodePath, ShNode.ICON16 );
    }

    /**
     * Each call returns a new action bound to this instance.
     */
    public Action getPreferencesAction( )
    {
        return new PreferencesAction( this, PREFERENCES_LABEL, ICON_PREF );
    }
}
