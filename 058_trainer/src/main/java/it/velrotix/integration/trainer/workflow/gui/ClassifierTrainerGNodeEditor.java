package it.velrotix.integration.trainer.workflow.gui;

import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.integration.trainer.workflow.library.ClassifierNodeManager;

/**
 * Node editor to specify all parameters needed between
 * the model creation.
 * 
 */
public class ClassifierTrainerGNodeEditor extends TrainerGNodeEditor {

    protected static final String HELP_PAGE;
    static {
        HELP_PAGE = ClassifierNodeManager.getString("classifier.help");
    }
    
    protected final String path[] = new String [] { "ClassifierTrainer"}; 

    /**
     * Uses the classifier help page instead of the trainer one that the no-argument parent
     * constructor would pass.
     */
    public ClassifierTrainerGNodeEditor() {
        super(HELP_PAGE);
    }

    /**
     * Loads the classifiers plugin library with this class's loader as context class loader.
     * 
     * @return the classifiers library
     */
    public static PlugInLibrary getClassifierPlugInLibrary() {
        // Plugin loading goes through the thread's context class loader, so it is pointed at the
        // loader of TrainerGNodeEditor for the call and the previous loader is put back before
        // returning.
        final ClassLoader previousLoader =  Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(TrainerGNodeEditor.class.getClassLoader());
        PlugInLibrary<RSMPlugIn> classifierLibrary = PlugInLibraries.loadClassifiersLibrary();
        Thread.currentThread().setContextClassLoader(previousLoader);

        return classifierLibrary;
    }

    @Override
    public PlugInLibrary getPluginLibrary() {
        return getClassifierPlugInLibrary();
    }

    @Override
    protected String getPreferencesKey() {
        // Passed to the preferences action built in TrainerGNodeEditor.initJHead, in place of the
        // RSM trainer key.
        return "ClassifierTrainer";
    }

}
