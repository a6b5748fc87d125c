/*
 * Provides the RSMTrainer preferences node under the external-apps/logic path, following the same
 * pattern as the other trainer utilities. The constructors and createPreferences do the base
 * setup, then the COM architecture property is removed and one trainer icon is used for the
 * closed, open and leaf states.
 */
package it.velrotix.integration.trainer;

import it.velrotix.integration.trainer.workflow.TrainerNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class RsmTrainerUtils extends IntegrationUtils implements PropertyChangeListener {

    public static final String RSM_TRAINER_LABEL = "RSMTrainer";

    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
    public static final String[] RSM_TRAINER_PATH = {EXTAPPS_LABEL, LOGIC_LABEL, RSM_TRAINER_LABEL};

    public RsmTrainerUtils() {
        super(RSM_TRAINER_PATH);
    }

    public RsmTrainerUtils(OSUtils.OSFamily os, boolean x64) {
        super(RSM_TRAINER_PATH, os, x64);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    }

    @Override
    protected void createPreferences(Class storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);
        // Runs after the base call, so the removal acts on the category as the base setup leaves
        // it.
        getProcessCategory().removeProperty(getCOMArchProp());
        putPathClosedIcon(nodePath, TrainerNode.SMALL_ICON);
        putPathOpenIcon(nodePath, TrainerNode.SMALL_ICON);
        putPathLeafIcon(nodePath, TrainerNode.SMALL_ICON);
    }


    public Action getPreferencesAction() {
        return new PreferencesAction(this, RSM_TRAINER_LABEL, TrainerNode.SMALL_ICON);
    }
}
