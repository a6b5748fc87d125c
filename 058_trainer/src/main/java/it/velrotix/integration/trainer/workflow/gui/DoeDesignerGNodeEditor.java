/*
 * Edits a design-of-experiments node by reusing the trainer node editor and swapping in
 * DOE-specific parts: the help page, the plugin property label, the preferences key, the
 * variable-name decorator and a plugin editor fed by the DOE plugin library. The parent builds the
 * property panel and calls cretePluginEditor while doing so, so the override here is what installs
 * the editor on the plugin property.
 */
package it.velrotix.integration.trainer.workflow.gui;

import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.integration.trainer.workflow.DoeDesignerNode;
import it.velrotix.integration.trainer.workflow.library.DoeDesignerNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.props.editor.PluginsPropertyEditor;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;

public class DoeDesignerGNodeEditor extends TrainerGNodeEditor<DoeDesignerNode>
        implements PropertyChangeListener {

    private static final String HELP_PAGE = DoeDesignerNodeManager.getString("doedesigner.help");

    private static final String DOE_PREFERENCES = DoeDesignerNodeManager.getString("doedesigner.plugin.label");

    protected final String path[] = new String[] { "DoeNode" };

    public DoeDesignerGNodeEditor() {
        super(HELP_PAGE);
    }

    /**
     * Acronyms checked against each DOE plugin's acronym when the library is loaded; a plugin
     * whose acronym is in this list is removed from the returned library.
     */
    private static ArrayList<String> REJECTED_PLUGINS = new ArrayList<String>() {
    };

    /**
     * Loads the DOE plugin library with this class's loader as context class loader,
     * dropping the rejected plugins.
     *
     * @return the DOE library
     */
    public static PlugInLibrary<DOEPlugIn> getDoePlugInPlugInLibrary() {
        final ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
        // The plugin lookup runs with this class's loader as context loader, so plugins visible to
        // this module are found; the caller's loader is put back before returning.
        Thread.currentThread().setContextClassLoader(DoeDesignerGNodeEditor.class.getClassLoader());
        final PlugInLibrary<DOEPlugIn> doeLibrary = PlugInLibraries.loadDOELibrary();

        for (final DOEPlugIn doePlugIn : doeLibrary.getPlugInProviders()) {
            if (REJECTED_PLUGINS.contains(doePlugIn.fpi_getPlugInAcronym())) {
                doeLibrary.removePlugInProvider(doePlugIn);
            }
        }

        Thread.currentThread().setContextClassLoader(previousLoader);

        return doeLibrary;
    }

    @Override
    protected void cretePluginEditor() {

        // Each time the editor needs the library it calls the static DOE loader, so a fresh,
        // filtered library is built for every request.
        final PluginsPropertyEditor editor = new PluginsPropertyEditor("DOE Properties") {

            public PlugInLibrary getPluginLibrary() {
                return DoeDesignerGNodeEditor.getDoePlugInPlugInLibrary();
            }
        };
        pluginsProperty.setEditor(editor);
    }

    @Override
    protected String getPluginPropertyLabel() {
        return DOE_PREFERENCES;
    }

    @Override
    protected String getPreferencesKey() {
        return "DoeDesigner";
    }

    @Override
    public ParameterChooserDecorator getDecorator() {
        return new DoeDesignerParameterChooser();
    }

}
