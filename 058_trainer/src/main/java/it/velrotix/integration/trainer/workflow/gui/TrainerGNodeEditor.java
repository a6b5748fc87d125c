/*
 * Edits a plugin-driven trainer node through a property panel that holds a design database, a
 * plugin selection with its preferences, and a save-to-files flag. initJHead builds the panel and
 * the three properties, registers this editor as their change listener, and adds the parameter
 * chooser and preferences actions to the toolbar. loadData copies the node's values into the
 * properties and saveData writes them back, so both rely on initJHead having run first.
 * propertyChange links the properties: a new database is passed to the plugin property, and the
 * chooser action is enabled only once a model with goals and a selected plugin exist.
 */
package it.velrotix.integration.trainer.workflow.gui;

import it.velrotix.frontier.design.DesignDbCSVExport;
import it.velrotix.frontier.design.DesignDbExcelExport;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.frontier.design.SaveDesignDB;
import it.velrotix.frontier.design.SaveDesignDBObject;
import it.velrotix.frontier.design.SaveSerializedDesignDB;
import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.integration.trainer.workflow.PluginNode;
import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.action.ExportDbModelAction;
import it.velrotix.procint.workflow.gui.swing.action.ExportDbToDesignSpaceAction;
import it.velrotix.procint.workflow.gui.swing.action.ExportDbToFileAction;
import it.velrotix.procint.workflow.gui.swing.action.ImportDbFromDesignSpaceAction;
import it.velrotix.procint.workflow.gui.swing.action.InheritDbModelAction;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DbModelPropertyImpl;
import it.velrotix.util.props.PluginsPropertyImpl;
import it.velrotix.util.props.editor.PluginsPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.MissingResourceException;
import java.util.logging.Logger;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/** Node editor to specify all parameters needed between
 * the model creation.
 * 
 */
public class TrainerGNodeEditor <T extends PluginNode> extends IntegrationNodeEditor <T> 
                                              implements PropertyChangeListener {

    private static final String TITLE;
    static {
        TITLE = TrainerNodeManager.getString("trainer.title.node");
    }

    public static final String ADVANCED_PROPERTIES_CATEGORY_LABEL;
    static {
        ADVANCED_PROPERTIES_CATEGORY_LABEL = TrainerNodeManager.getString("trainer.advanced.properties.label");
    }
    private static final String HELP_PAGE;
    static {
        HELP_PAGE = TrainerNodeManager.getString("trainer.help");
    }

    private static final String INHERITMODEL_LABEL;
    static {
         INHERITMODEL_LABEL = TrainerNodeManager.getString("trainer.inherit.model.label");
    }

    private static final String EXPORTMODEL_LABEL;
    static {
         EXPORTMODEL_LABEL = TrainerNodeManager.getString("trainer.export.model.label");
    }


    private static final String CLASSIFIERS_PROPERTIES;
    static {
        CLASSIFIERS_PROPERTIES = TrainerNodeManager.getString("trainer.properties.label");
    }

    private static final String DESIGN_TABLE_EDITOR_LABEL;
    static {
        DESIGN_TABLE_EDITOR_LABEL = TrainerNodeManager.getString("trainer.design.table.editor.label");
    }

    private static final String SAVE_TO_FILES_LABEL;
    static {
        SAVE_TO_FILES_LABEL = TrainerNodeManager.getString("trainer.save.to.files.label");
    }

    /**
     * Prefix of the warning logged when the RSM plugin resources are missing; the exception
     * message is appended directly after it.
     */
    private static final String RSM_PLUGINS_NOT_FOUND_WARNING = "RSM plugins not found, creating an empty library!";

    // The properties
    private DbModelPropertyImpl dbModelProperty;
    /**
     * Protected so subclass overrides of cretePluginEditor can install their own editor on it; it
     * is created in initJHead.
     */
    protected PluginsPropertyImpl pluginsProperty;
    private BooleanPropertyImpl saveToFilesProperty;

    /**
     * initJHead reads this field, not the same-named fields declared in subclasses, because Java
     * fields are hidden rather than overridden.
     */
    private final String path[] = new String[] { "RSMTrainer"};

    public TrainerGNodeEditor () {
        super (HELP_PAGE);
    }

    public TrainerGNodeEditor (final String helpURLPage) {
        super (helpURLPage);
    }

    /**
     * Loads the RSM plugin library with this class's loader as context class loader;
     * falls back to an empty library when the plugins are missing.
     * 
     * @return the trainer library
     */
    public static PlugInLibrary getRSMPlugInLibrary() {
        // Starts from an empty RSM library, so a missing-resource failure still returns a usable,
        // empty library.
        PlugInLibrary<RSMPlugIn> rsmLibrary = new PlugInLibrary(RSMPlugIn.class);
        final ClassLoader previousLoader =  Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(TrainerGNodeEditor.class.getClassLoader());
            rsmLibrary = PlugInLibraries.loadRSMLibrary();
        } catch (MissingResourceException missing) {
            Logger.getAnonymousLogger().warning(RSM_PLUGINS_NOT_FOUND_WARNING + missing.getMessage());
        } finally {
            // Restores the caller's context loader on every path, including exceptions other than
            // MissingResourceException, which propagate after this step.
            Thread.currentThread().setContextClassLoader(previousLoader);
        }

        return rsmLibrary;
    }

    /**
     * The library offered by the default plugin editor; subclasses override it to offer another
     * plugin family.
     */
    public PlugInLibrary getPluginLibrary() {
        return getRSMPlugInLibrary();
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        CategoryTable propertyPanel = new CategoryTable();

        Category category = new Category(path, TITLE);
        Category categoryAdvanced = new Category(path, ADVANCED_PROPERTIES_CATEGORY_LABEL);

        InheritDbModelAction inheritDbModelAction  = new InheritDbModelAction(INHERITMODEL_LABEL,this);
        ExportDbModelAction exportDbModelAction = new ExportDbModelAction(EXPORTMODEL_LABEL,this);

        ExportDbToDesignSpaceAction exportDbToDesignSpaceAction = new ExportDbToDesignSpaceAction(this);
        ExportDbToFileAction exportDbToFileAction = new ExportDbToFileAction(this);

        dbModelProperty = new DbModelPropertyImpl("dbModel", null, DESIGN_TABLE_EDITOR_LABEL);

        // One saver is registered per format constant, and the export-to-file action uses the
        // saver that matches the chosen format.
        exportDbToFileAction.addDesignDbSaver(ExportConstants.OBJ_FORMAT,new SaveSerializedDesignDB());
        exportDbToFileAction.addDesignDbSaver(ExportConstants.DDB_FORMAT,new SaveDesignDBObject());
        exportDbToFileAction.addDesignDbSaver(ExportConstants.DES_FORMAT,new SaveDesignDB());
        exportDbToFileAction.addDesignDbSaver(ExportConstants.XLS_FORMAT,new DesignDbExcelExport());
        exportDbToFileAction.addDesignDbSaver(ExportConstants.CSV_FORMAT,new DesignDbCSVExport());

        dbModelProperty.addPropertyChangeListener(this);
        // The import-from-design-space action is offered only when the node has a design space
        // interface; the other four database actions are always added.
        if (getNode().getDesignSpaceInterface() != null)
            dbModelProperty.addActionForDbEditorDialog(new ImportDbFromDesignSpaceAction(this));
        dbModelProperty.addActionForDbEditorDialog(inheritDbModelAction);
        dbModelProperty.addActionForDbEditorDialog(exportDbToFileAction);
        dbModelProperty.addActionForDbEditorDialog(exportDbToDesignSpaceAction);
        dbModelProperty.addActionForDbEditorDialog(exportDbModelAction);

        // The label comes from an overridable method, so subclasses can rename the property before
        // it is shown.
        pluginsProperty = new PluginsPropertyImpl("pluginPrefs", getPluginPropertyLabel());
        pluginsProperty.addPropertyChangeListener(this);
        // Must follow the creation of pluginsProperty, because each cretePluginEditor shown sets
        // its editor on that field.
        cretePluginEditor();

        category.addProperty(dbModelProperty);
        category.addProperty(pluginsProperty);

        // Starts unchecked; loadData later replaces it with the node's stored flag.
        saveToFilesProperty = new BooleanPropertyImpl(
            "savetofiles",
            false,
            SAVE_TO_FILES_LABEL
        );
        categoryAdvanced.addProperty(saveToFilesProperty);
        
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);

        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);

        addActionToToolbar(getParameterChooserAction());

        // The key comes from getPreferencesKey, which subclasses override ("RSMTrainer" here,
        // "DoeDesigner" for the DOE editor).
        final PreferencesAction preferencesAction = new PreferencesAction(this, getPreferencesLabel(),
                                                                    getPreferencesKey());
        preferencesAction.setEnabled(true);
        addActionToToolbar(preferencesAction);

        UIComponent.constrain(getHead(), propertyPanel,
                  0, 1,
                  1, 1,
                  1, 1,
                  1,
                  10,
                  8);

    }

    protected String getPreferencesKey() {
        return "RSMTrainer";
    }

    /**
     * A two-line HTML label: the node descriptor name, then the shared preferences text.
     */
    private String getPreferencesLabel() {
        return "<html>" + getNode().getNodeManager().getDescriptorName() + "<br/>" +
               SwingUtils.PREFERENCES_LABEL + "</html>";
    }

    protected String getPluginPropertyLabel() {
        return CLASSIFIERS_PROPERTIES;
    }

    /**
     * The anonymous editor asks this editor instance for the library on demand, so a subclass
     * override of getPluginLibrary takes effect without overriding this method.
     */
    protected void cretePluginEditor() {
        final PluginsPropertyEditor editor =
			new PluginsPropertyEditor(CLASSIFIERS_PROPERTIES) {
                public PlugInLibrary getPluginLibrary() {
                    return TrainerGNodeEditor.this.getPluginLibrary();
                }
            };
      
        pluginsProperty.setEditor(editor);
    }

    /**
     * The plugin property is editable only while a model with goals exists; the chooser action
     * also needs the plugin property enabled and a plugin selected.
     */
    public void refreshAfterIntrospection(){
        pluginsProperty.setEnabled(isModelDefined());
        getParameterChooserAction().setEnabled(isModelDefined() && isPluginEnabled() && isPluginDefined());
    }

    
    public ParameterChooserDecorator getDecorator() {
        return new PluginsParameterChooserDecorator<>();
    }

    public String getTitle() {
        return TITLE;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

        // A new database resets the plugin choice: the plugin property is given the new database,
        // its selection is cleared and enablement is recomputed.
        if (propertyChangeEvent.getSource().equals(dbModelProperty) &&
           "value".equals(propertyChangeEvent.getPropertyName())){

            FrontierDesignDB updatedDb = dbModelProperty.getValue();
            pluginsProperty.setFrontierDesignDB(updatedDb);
            pluginsProperty.removeSelection();
            refreshAfterIntrospection();
            repaint();
        }
        // A plugin value change only recomputes enablement, for example enabling the chooser once
        // a plugin is picked.
        if (propertyChangeEvent.getSource().equals(pluginsProperty) &&
           "value".equals(propertyChangeEvent.getPropertyName())){
            refreshAfterIntrospection();
        }
    }

    @Override
    protected void loadData () {
        super.loadData();
        // The order matters: dbModelProperty has this editor as a listener, so any value event it
        // fires here runs propertyChange, which clears the plugin selection; the stored plugin
        // preferences are therefore applied only after the node's database is set.
        resetDbProperty();
        pluginsProperty.setValue(null);
        dbModelProperty.setValue(getNode().getFrontierDesignDb());

        Element doePreferences = getNode().getPluginPreferences();

        // Preferences are restored only when their root element is named PLUGINS; otherwise the
        // property keeps the null set above.
        if (doePreferences.getNodeName().equals("PLUGINS")) {
            pluginsProperty.setValue(doePreferences);
        }
        saveToFilesProperty.setValue(getNode().isSaveToFiles());
    }

    private void resetDbProperty () {
        dbModelProperty.setValue(new FrontierDesignDB(new Goals()));
    }

    @Override
    protected void saveData () throws WorkflowModelVetoException,
                                     IllegalArgumentException {
        super.saveData();
            getNode().setFrontierDesignDb(dbModelProperty.getValue());

            setDoePreferencesToNode();
            getNode().setSaveToFiles(saveToFilesProperty.getValue());
    }

    protected void setDoePreferencesToNode() {
        // Converts the DOM element held by the plugin property into the nanoxml form the node
        // stores, by serialising it to text and parsing that text back.
        final String elemToString = XMLUtils.safeToTreeString(pluginsProperty.getValue());
        XMLElement xmlElement = new XMLElement();
        xmlElement.parseString(elemToString);
        getNode().setPluginsPreferences(xmlElement);

    }

    public boolean isModelDefined() {
        // True only for a non-null database with at least one goal; a null database short-circuits
        // before getGoals is called.
        return dbModelProperty.getDbValue() != null && !dbModelProperty.getDbValue().getGoals().isEmpty();

    }

    public boolean isPluginEnabled() {
        return pluginsProperty.isEnabled();
    }

    public DbModelPropertyImpl getDataModelProperty() {
        return dbModelProperty;
    }

    public PluginsPropertyImpl getPluginProperty() {
        return pluginsProperty;
    }

    public boolean isPluginDefined() {
        return pluginsProperty.isPlugInSelected();
    }


    /**
     * Unlike the chooser action's enablement in refreshAfterIntrospection, this check ignores
     * whether the plugin property is enabled.
     */
    public boolean isParameterChooserButtonEnabled() {
        return isModelDefined() && isPluginDefined();
    }
}
