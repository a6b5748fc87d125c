/*
 * Registers the classifier trainer's preferences under the external-apps/logic tree. The
 * constructors hand the three-label path to the base class, and createPreferences adjusts what the
 * base call sets up: it drops the COM architecture property and gives the node one icon for every
 * state. getPreferencesAction wraps this object in an action labelled with the trainer label, and
 * property change events are ignored.
 */
package it.velrotix.integration.trainer;

import it.velrotix.integration.trainer.workflow.ClassifierTrainerNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.OSUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class ClassifierTrainerUtils extends IntegrationUtils implements PropertyChangeListener {

    public static final String CLASSIFIER_TRAINER_LABEL = "ClassifierTrainer";

    public static final String[] EXTEAPPS_PATH = {EXTAPPS_LABEL};
    /**
     * Nested path of labels, root first; the one-element EXTEAPPS_PATH is its first level.
     */
    public static final String[] CLASSIFIER_TRAINER_PATH = {EXTAPPS_LABEL, LOGIC_LABEL, CLASSIFIER_TRAINER_LABEL};

    public ClassifierTrainerUtils() {
        super(CLASSIFIER_TRAINER_PATH);
    }

    public ClassifierTrainerUtils(OSUtils.OSFamily os, boolean x64) {
        super(CLASSIFIER_TRAINER_PATH, os, x64);
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    }

    @Override
    protected void createPreferences(Class storageClass, String[] nodePath) {
        super.createPreferences(storageClass, nodePath);
        getProcessCategory().removeProperty(getCOMArchProp());
        putPathClosedIcon(nodePath, ClassifierTrainerNode.SMALL_ICON);
        putPathOpenIcon(nodePath, ClassifierTrainerNode.SMALL_ICON);
        putPathLeafIcon(nodePath, ClassifierTrainerNode.SMALL_ICON);
    }


    public Action getPreferencesAction() {
        return new PreferencesAction(this, CLASSIFIER_TRAINER_LABEL, ClassifierTrainerNode.SMALL_ICON);
    }
}
