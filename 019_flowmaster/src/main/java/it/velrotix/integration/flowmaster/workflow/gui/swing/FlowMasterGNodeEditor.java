/*
 * Swing property-sheet editor for a workflow node that keeps a database connection profile and a
 * list of simulation networks. initJHead creates the property objects, groups them into categories
 * shown in a CategoryTable, and puts four actions on the toolbar; it must run before loadData,
 * which fills those properties from the node, and saveData, which writes them back. Two fields,
 * networkList and databaseProperties, are the shared state; helper methods copy them into the
 * properties and back. The propertyChange listener re-evaluates action enablement on each edit,
 * swaps provider-specific labels, and refreshes the read-only per-network fields. The
 * introspection action rebuilds networkList, and the edit action launches an external editor for
 * the selected network.
 */
package it.velrotix.integration.flowmaster.workflow.gui.swing;

import it.velrotix.integration.flowmaster.FlowMasterUtils;
import it.velrotix.integration.flowmaster.props.FlowMasterDatabaseProperties;
import it.velrotix.integration.flowmaster.props.FlowMasterNetworkProperties;
import it.velrotix.integration.flowmaster.workflow.FlowMasterIntrospector;
import it.velrotix.integration.flowmaster.workflow.FlowMasterNode;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.PasswordPropertyEditor;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * the flowmaster plugin node editor{@link FlowMasterGNodeEditor}
 * 
 *
 */
public class FlowMasterGNodeEditor extends IntegrationNodeEditor<FlowMasterNode> implements PropertyChangeListener
{
    private static final String HELP_PAGE = FlowMasterNodeManager.getString("flowmaster.help");
    /** The icon to show into the toolBar (Edit) */
    public static final Icon ICON_EDIT = FlowMasterNodeManager.getIcon("flowmaster.icon.edit.24"); //$NON-NLS-1$
    /** The icon to show into the toolBar (Preferences) */
    public static final Icon ICON_PREF = FlowMasterNodeManager.getIcon("flowmaster.icon.pref.24"); //$NON-NLS-1$
    public static final Icon ICON_NETFINDER = FlowMasterNodeManager.getIcon("flowmaster.icon.config.24"); //$NON-NLS-1$

    /**
     * Category titles double as the names passed to collapseCategory in initJHead, so each title
     * string both labels a category and identifies it when collapsing.
     */
    private static final String TITLE = FlowMasterNodeManager.getString("flowmaster.label.title");
    private static final String CATEGORY_ADVANCED = FlowMasterNodeManager.getString("flowmaster.label.advanced.title");
    private static final String CATEGORY_DATABASE = FlowMasterNodeManager.getString("flowmaster.label.advanced.database");

    private static final String SQLSERVER_DB_LABEL = FlowMasterNodeManager.getString("flowmaster.label.db_provider_type.sqlserver");
    private static final String ORACLE_DB_LABEL = FlowMasterNodeManager.getString("flowmaster.label.db_provider_type.oracle");
    private static final String DB_PROVIDER_TYPE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.db_provider_type");
    private static final String DB_USERNAME_LABEL = FlowMasterNodeManager.getString("flowmaster.label.db_username");
    private static final String DB_PASSWORD_LABEL = FlowMasterNodeManager.getString("flowmaster.label.db_password");
    private static final String AUTHENTICATION_LABEL = FlowMasterNodeManager.getString("flowmaster.label.authentication");
    private static final String SERVER_AUTHENTICATION_LABEL = FlowMasterNodeManager.getString("flowmaster.label.authentication.server");
    private static final String WIN_AUTHENTICATION_LABEL = FlowMasterNodeManager.getString("flowmaster.label.authentication.win");

    private static final String PORT_NUMBER_LABEL = FlowMasterNodeManager.getString("flowmaster.label.port_number");

    /**
     * These data source and database name labels come in SQL Server and Oracle pairs;
     * propertyChange swaps them on the two existing properties whenever the provider selection
     * changes.
     */
    private static final String DATASOURCE_SQLSERVER_LABEL = FlowMasterNodeManager.getString("flowmaster.label.data_source.sqlserver");
    private static final String DATASOURCE_ORACLE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.data_source.oracle");
    private static final String DATABASE_NAME_SQLSERVER_LABEL = FlowMasterNodeManager.getString("flowmaster.label.database_name.sqlserver");
    private static final String DATABASE_NAME_ORACLE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.database_name.oracle");
    private static final String LICENSE_ID_LABEL = FlowMasterNodeManager.getString("flowmaster.label.license_id");
    private static final String PROJECT_NAME_NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.label.project.name");
    private static final String USERNAME_NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.label.username");
    private static final String PASSWORD_LABEL = FlowMasterNodeManager.getString("flowmaster.label.password");
    private static final String UNIT_SETS_LABEL = FlowMasterNodeManager.getString("flowmaster.label.unit");

    private static final String NETFINDER_BUTTON_LABEL = FlowMasterNodeManager.getString("flowmaster.netfinder.button");
    private static final String KEEP_ALIVE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.keep.alive");
    private static final String HEAT_TRANSFER_LABEL = FlowMasterNodeManager.getString("flowmaster.label.heat.transfer");
    private static final String THERMAL_EXPANSION_LABEL = FlowMasterNodeManager.getString("flowmaster.label.thermal.expansion");
    private static final String SEGMENTATION_ANALYSIS_LABEL = FlowMasterNodeManager.getString("flowmaster.label.segmentation.analysis");
    private static final String COMPONENT_INTERACTION_LABEL = FlowMasterNodeManager.getString("flowmaster.label.component.interaction");
    private static final String FLUID_MIXING_LABEL = FlowMasterNodeManager.getString("flowmaster.label.fluid_mixing");
    private static final String ANALYSIS_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis");
    private static final String START_TIME_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.start_time");
    private static final String END_TIME_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.end_time");
    private static final String TIME_STEP_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.time_step");
    private static final String TIMEOUT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.timeout");
    private static final String REMOVE_RESULT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.remove_result");

    private static final String FLOWMASTER_PREF_LABEL = FlowMasterNodeManager.getString("flowmaster.label.preferences");
    private static final String NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.label.name");
    private static final String FLOWMASTER_EDIT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.edit.title");
    private static final String CATEGORY_SIMULATION_DATA = FlowMasterNodeManager.getString("flowmaster.label.simulation.data");
    private static final String NETWORK_NAMES_LABEL = FlowMasterNodeManager.getString("flowmaster.label.networks.names");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private StringPropertyImpl dataSourceProperty;
    private StringPropertyImpl databaseNameProperty;
    private StringPropertyImpl projectNameProperty;
    private StringPropertyImpl userNameProperty;
    private StringPropertyImpl userPasswordProperty;
    /**
     * Keys are positions in networkList, assigned 0..n-1 by updateEditorNetworkList, and options
     * are the network names.
     */
    private SelectPropertyImpl<Integer, String> networksListProperty;
    private SelectPropertyImpl<Integer, String> unitSetsProperty;
    /**
     * This and the following simulation properties up to timeStepProperty are set read-only in
     * initJHead and filled only from the selected network's entry in networkList.
     */
    private StringPropertyImpl analysisTypeProperty;
    private StringPropertyImpl heatTransferProperty;
    private StringPropertyImpl thermalExpansionProperty;
    private StringPropertyImpl segmentationAnalysisProperty;
    private StringPropertyImpl componentInteractionProperty;
    private StringPropertyImpl fluidMixingProperty;
    private DoublePropertyImpl startTimeProperty;
    private DoublePropertyImpl endTimeProperty;
    private DoublePropertyImpl timeStepProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl removeResultProperty;
    /**
     * Keys are the provider identifiers "SqlDatabase" and "Oracle" that propertyChange compares
     * against; options are the localized labels.
     */
    private SelectPropertyImpl<String, String> dbProviderTypeProperty;
    private StringPropertyImpl dbUserNameProperty;
    private StringPropertyImpl dbPasswordProperty;
    /**
     * Key true means Windows authentication, false means server authentication; propertyChange
     * clears the database credentials when true is selected.
     */
    private SelectPropertyImpl<Boolean, String> winAuthenticationProperty;
    private IntPropertyImpl portNumberProperty;
    private IntPropertyImpl licenseIDProperty;
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);

    private CategoryTable propertyPanel;
    private Action preferencesAction;
    private Action editAction;
    private Action netFinderAction;

    /**
     * Null until loadData runs; afterwards updateDatabasePropertiesFromEditor writes the editor
     * values into this same object in place before saving, editing or introspecting.
     */
    private FlowMasterDatabaseProperties databaseProperties;
    /**
     * Taken from the node in loadData and replaced by the introspection result in
     * NetworkFinderAction; an element's position is its key in networksListProperty.
     */
    private ArrayList<FlowMasterNetworkProperties> networkList;

    /**
     * Created on the first getDecorator call and reused afterwards.
     */
    private ParameterChooserDecorator parChoDecorator;

    public FlowMasterGNodeEditor()
    {
        super(HELP_PAGE);
    }

    /**
     * The editor assumes it always edits a FlowMasterNode.
     */
    private FlowMasterNode getFlowMasterNode()
    {
        return getNode();
    }

    @Override
    public String getTitle()
    {
        return (TITLE);
    }

    private boolean isEditActionEnabled()
    {
        // Only reachable as true on a JRE that is not 64-bit, and only when the four connection
        // strings and the selected network name are all non-null and non-empty; refreshActions
        // additionally requires Windows.
        return !ShellEnvironment.isJRE64bit()
                   && (dataSourceProperty.getValue() != null && !dataSourceProperty.getValue().equals("")
                       && databaseNameProperty.getValue() != null && !databaseNameProperty.getValue().equals("")
                       && projectNameProperty.getValue() != null && !projectNameProperty.getValue().equals("")
                       && userNameProperty.getValue() != null && !userNameProperty.getValue().equals("")
                       && networksListProperty.getSelectedOption() != null && !networksListProperty.getSelectedOption().equals(""));
    }

    /**
     * Runs inside initJHead before any listener is registered, so the three actions exist by the
     * time propertyChange first calls refreshActions. Preferences and network finder start enabled
     * here, and refreshActions later restricts them to Windows.
     */
    protected void initActions()
    {
        editAction = new EditAction();
        editAction.setEnabled(isEditActionEnabled());
        preferencesAction = new PreferencesAction(this, FLOWMASTER_PREF_LABEL, FlowMasterUtils.FLOWMASTER_LABEL, ICON_PREF);
        netFinderAction = new NetworkFinderAction();
        preferencesAction.setEnabled(true);
        netFinderAction.setEnabled(true);
    }

    /**
     * Copies the editor values into the shared databaseProperties object; passwords move in their
     * ciphered form so the object never receives the editor's plain value. Requires loadData to
     * have set databaseProperties.
     */
    private void updateDatabasePropertiesFromEditor()
    {
        databaseProperties.setServerName(dataSourceProperty.getValue());
        databaseProperties.setDatabase(databaseNameProperty.getValue());
        databaseProperties.setProjectName(projectNameProperty.getValue());
        databaseProperties.setUserName(userNameProperty.getValue());
        databaseProperties.setPassword(userPasswordProperty.getCipheredValue());
        databaseProperties.setRemoveResult(removeResultProperty.getValue());
        databaseProperties.setDbProviderType(dbProviderTypeProperty.getSelectedKey());
        databaseProperties.setDbUserName(dbUserNameProperty.getValue());
        databaseProperties.setDbPassword(dbPasswordProperty.getCipheredValue());
        databaseProperties.setWinAuthentication(winAuthenticationProperty.getSelectedKey());
        databaseProperties.setPortNumber(portNumberProperty.getValue());
        databaseProperties.setLicenseID(licenseIDProperty.getValue());
    }

    /**
     * Rebuilds the network selector so that key i maps to networkList.get(i); for example,
     * networks "A","B","C" give keys {0,1,2}. An empty list gives empty key and option arrays.
     */
    private void updateEditorNetworkList()
    {
        String[] options = new String[networkList.size()];
        Integer[] keys = new Integer[networkList.size()];
        for(int i = 0; i < networkList.size(); i++)
        {
            options[i] = networkList.get(i).getNetwork();
            keys[i] = i;
        }
        networksListProperty.setOptions(keys, options);
    }

    /**
     * Does nothing for a null or empty list; otherwise the selected key is used directly as an
     * index into networkList, so it must already be in range.
     */
    private void updateEditorNetworkProperties()
    {
        if(networkList != null && !networkList.isEmpty())
        {
            int networkIndex = networksListProperty.getSelectedKey();
            analysisTypeProperty.setValue(networkList.get(networkIndex).getAnalysisTypeLabel());
            heatTransferProperty.setValue(networkList.get(networkIndex).getHeatTransferLabel());
            fluidMixingProperty.setValue(networkList.get(networkIndex).getFluidMixingLabel());
            componentInteractionProperty.setValue(networkList.get(networkIndex).getComponentInteractionLabel());
            segmentationAnalysisProperty.setValue(networkList.get(networkIndex).getSegmentationAnalysisLabel());
            thermalExpansionProperty.setValue(networkList.get(networkIndex).getThermalExpansionLabel());
            startTimeProperty.setValue(networkList.get(networkIndex).getStartTime());
            endTimeProperty.setValue(networkList.get(networkIndex).getEndTime());
            timeStepProperty.setValue(networkList.get(networkIndex).getTimeStep());
            // The unit choices differ per network, so options are replaced before the network's
            // stored unit value is selected; selecting first could name a key absent from the
            // previous options.
            unitSetsProperty.setOptions(networkList.get(networkIndex).getUnitSet(), networkList.get(networkIndex).getUnitLabels());
            unitSetsProperty.setSelectedKey(networkList.get(networkIndex).getUnitValue());
        }
    }

    /**
     * Inverse of updateDatabasePropertiesFromEditor, except removeResult, which loadData sets
     * separately; passwords are loaded in ciphered form to match how they are saved.
     */
    private void updateEditorDatabaseProperties()
    {
        dataSourceProperty.setValue(databaseProperties.getServerName());
        databaseNameProperty.setValue(databaseProperties.getDatabase());
        projectNameProperty.setValue(databaseProperties.getProjectName());
        userNameProperty.setValue(databaseProperties.getUserName());
        userPasswordProperty.setCipheredValue(databaseProperties.getPassword());
        dbProviderTypeProperty.setSelectedKey(databaseProperties.getDbProviderType());
        dbUserNameProperty.setValue(databaseProperties.getDbUserName());
        dbPasswordProperty.setCipheredValue(databaseProperties.getDbPassword());
        winAuthenticationProperty.setSelectedKey(databaseProperties.isWinAuthentication());
        portNumberProperty.setValue(databaseProperties.getPortNumber());
        licenseIDProperty.setValue(databaseProperties.getLicenseID());
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // This runs on every change from any registered property, before the source-specific
        // handling below, and also sets the edit action's state for the new values.
        refreshActions();
        // Only the two provider keys defined in initJHead are handled; any other key leaves the
        // port visibility and labels as they were.
        if(evt.getSource().equals(dbProviderTypeProperty))
        {
            // SQL Server hides the port field and uses the SQL Server labels; Oracle shows the
            // port and switches both labels.
            if(dbProviderTypeProperty.getSelectedKey().equals("SqlDatabase"))
            {
                portNumberProperty.setVisible(false);
                dataSourceProperty.setLabel(DATASOURCE_SQLSERVER_LABEL);
                databaseNameProperty.setLabel(DATABASE_NAME_SQLSERVER_LABEL);
            }
            else
                if(dbProviderTypeProperty.getSelectedKey().equals("Oracle"))
                {
                    portNumberProperty.setVisible(true);
                    dataSourceProperty.setLabel(DATASOURCE_ORACLE_LABEL);
                    databaseNameProperty.setLabel(DATABASE_NAME_ORACLE_LABEL);
                }
        }
        if(evt.getSource().equals(winAuthenticationProperty))
        {
            // Windows authentication just selected: the database user and password are not used.
            // databaseProperties is null until loadData has run.
            if(databaseProperties != null && winAuthenticationProperty.getSelectedKey())
            {
                dbUserNameProperty.setValue("");
                dbPasswordProperty.setValue("");
            }
        }
        // The placeholder created in initJHead has key 0 with an empty name, so the nested checks
        // skip the network refresh until a real network name is selected.
        if(evt.getSource().equals(networksListProperty))
        {
            if(networksListProperty.getKeys() != null && (networksListProperty.getKeys().length != 0)
                    && networksListProperty.getSelectedKey() != null)
            {

                if(networksListProperty.getSelectedOption() != null && !networksListProperty.getSelectedOption().isEmpty())
                {
                    updateEditorNetworkProperties();
                }
            }
        }

    }

    /**
     * Same field checks as isEditActionEnabled without the JRE condition; it decides whether the
     * parameter chooser button is enabled.
     */
    private boolean isIntrospectionEnabled()
    {
        return (networksListProperty.getSelectedOption() != null && !networksListProperty.getSelectedOption().isEmpty()
                && dataSourceProperty.getValue() != null && !dataSourceProperty.getValue().isEmpty()
                && userNameProperty.getValue() != null && !userNameProperty.getValue().isEmpty()
                && projectNameProperty.getValue() != null && !projectNameProperty.getValue().isEmpty()
                && databaseNameProperty.getValue() != null && !databaseNameProperty.getValue().isEmpty());
    }

    @Override
    protected void initJHead()
    {
        super.initJHead();

        getHead().setLayout(new GridBagLayout());
        // Each Category gets a three-part path and a display title; the titles are what
        // collapseCategory uses later.
        Category mainCategory = new Category(new String[] { "flowmasterNode", "category", "main" }, TITLE);
        Category advancedCategory = new Category(new String[] { "flowmasterNode", "category", "advanced" }, CATEGORY_ADVANCED);
        Category dataBaseCategory = new Category(new String[] { "flowmasterNode", "category", "database" }, CATEGORY_DATABASE);

        Category categorysimulationData = new Category(new String[] { "flowmasterNode", "category", "simulation" }, CATEGORY_SIMULATION_DATA);
        // ================Main category ======================
        // creating node name FlowMasterNode parameter
        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        String[] dbProviderKeys = { "SqlDatabase", "Oracle" };
        String[] dbProviderOptions = { SQLSERVER_DB_LABEL, ORACLE_DB_LABEL };
        // Raw SelectPropertyImpl construction; the key arrays fix the key types used by
        // getSelectedKey in propertyChange and the sync helpers.
        dbProviderTypeProperty = new SelectPropertyImpl("db_provider_type", dbProviderKeys, dbProviderOptions, DB_PROVIDER_TYPE_LABEL);
        // Initial labels assume the SQL Server provider; propertyChange changes them when the
        // provider selection changes.
        dataSourceProperty = new StringPropertyImpl("data_source", DATASOURCE_SQLSERVER_LABEL);
        databaseNameProperty = new StringPropertyImpl("database_name", DATABASE_NAME_SQLSERVER_LABEL);
        projectNameProperty = new StringPropertyImpl("project_name", PROJECT_NAME_NAME_LABEL);
        userNameProperty = new StringPropertyImpl("user_name", USERNAME_NAME_LABEL);
        userPasswordProperty = new StringPropertyImpl("user_password", PASSWORD_LABEL);
        // Starts with no unit sets; updateEditorNetworkProperties supplies options from the
        // selected network.
        unitSetsProperty = new SelectPropertyImpl("unitSets", new Integer[] {}, new String[] {}, UNIT_SETS_LABEL);
        dbUserNameProperty = new StringPropertyImpl("db_username", DB_USERNAME_LABEL);
        dbPasswordProperty = new StringPropertyImpl("db_password", DB_PASSWORD_LABEL);
        Boolean[] autenthicationKeys = { true, false };
        String[] autenthicationOptions = { WIN_AUTHENTICATION_LABEL, SERVER_AUTHENTICATION_LABEL };
        winAuthenticationProperty = new SelectPropertyImpl("authentication", autenthicationKeys, autenthicationOptions, AUTHENTICATION_LABEL);

        // Port accepts 0 to Integer.MAX_VALUE while license ID starts at 1, so a license ID of 0
        // lies outside this property's range.
        portNumberProperty = new IntPropertyImpl("port_number", 0, Integer.MAX_VALUE, PORT_NUMBER_LABEL);
        licenseIDProperty = new IntPropertyImpl("license_id", 1, Integer.MAX_VALUE, LICENSE_ID_LABEL);
        // Called here because the actions are needed before the listeners registered below and
        // before the toolbar is built at the end of this method.
        initActions();

        analysisTypeProperty = new StringPropertyImpl("analyisiType", ANALYSIS_LABEL);
        removeResultProperty = new BooleanPropertyImpl("removeResult", REMOVE_RESULT_LABEL);

        // One placeholder entry (key 0, empty name) so the selector has a valid key before
        // loadData fills the real list.
        Integer[] networkKeys = { 0 };
        String[] networkOptions = { "" };

        networksListProperty = new SelectPropertyImpl("networks", networkKeys, networkOptions, NETWORK_NAMES_LABEL);
        // The editor listens to the network selector, removeResult and every connection property,
        // so editing any of them re-runs refreshActions through propertyChange.
        networksListProperty.addPropertyChangeListener(this);
        removeResultProperty.addPropertyChangeListener(this);

        dataSourceProperty.addPropertyChangeListener(this);
        databaseNameProperty.addPropertyChangeListener(this);
        userPasswordProperty.addPropertyChangeListener(this);
        projectNameProperty.addPropertyChangeListener(this);
        userNameProperty.addPropertyChangeListener(this);

        dbProviderTypeProperty.addPropertyChangeListener(this);
        dbUserNameProperty.addPropertyChangeListener(this);
        dbPasswordProperty.addPropertyChangeListener(this);
        winAuthenticationProperty.addPropertyChangeListener(this);
        portNumberProperty.addPropertyChangeListener(this);
        licenseIDProperty.addPropertyChangeListener(this);

        heatTransferProperty = new StringPropertyImpl("heatTransfer", HEAT_TRANSFER_LABEL);
        thermalExpansionProperty = new StringPropertyImpl("thermalExpansion", THERMAL_EXPANSION_LABEL);
        segmentationAnalysisProperty = new StringPropertyImpl("segmentationAnalysis", SEGMENTATION_ANALYSIS_LABEL);
        componentInteractionProperty = new StringPropertyImpl("componentInteraction", COMPONENT_INTERACTION_LABEL);
        fluidMixingProperty = new StringPropertyImpl("fluidMixing", FLUID_MIXING_LABEL);
        startTimeProperty = new DoublePropertyImpl("startTime", 0, Double.MAX_VALUE, START_TIME_LABEL);
        endTimeProperty = new DoublePropertyImpl("endTime", 0, Double.MAX_VALUE, END_TIME_LABEL);
        timeStepProperty = new DoublePropertyImpl("timeStep", 0, Double.MAX_VALUE, TIME_STEP_LABEL);
        timeoutProperty = new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT_LABEL);

        // Replaces the field-initialized instance with one defaulting to true; loadData later
        // overwrites the value from the node.
        useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);

        // Both password properties get the password renderer and editor so their values are masked
        // in the table.
        userPasswordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
        userPasswordProperty.setEditor(new PasswordPropertyEditor());

        dbPasswordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
        dbPasswordProperty.setEditor(new PasswordPropertyEditor());

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // The simulation fields display network data only; their values come from networkList and
        // are never written back by saveData.
        analysisTypeProperty.setEditable(false);
        heatTransferProperty.setEditable(false);
        thermalExpansionProperty.setEditable(false);
        segmentationAnalysisProperty.setEditable(false);
        componentInteractionProperty.setEditable(false);
        fluidMixingProperty.setEditable(false);
        endTimeProperty.setEditable(false);
        startTimeProperty.setEditable(false);
        timeStepProperty.setEditable(false);
        // add property into each category
        mainCategory.addProperty(nameProperty);
        mainCategory.addProperty(descriptionProperty);
        mainCategory.addProperty(networksListProperty);

        dataBaseCategory.addProperty(userNameProperty);
        dataBaseCategory.addProperty(userPasswordProperty);
        dataBaseCategory.addProperty(projectNameProperty);

        dataBaseCategory.addProperty(dbProviderTypeProperty);
        dataBaseCategory.addProperty(dataSourceProperty);
        dataBaseCategory.addProperty(portNumberProperty);
        dataBaseCategory.addProperty(winAuthenticationProperty);
        dataBaseCategory.addProperty(dbUserNameProperty);
        dataBaseCategory.addProperty(dbPasswordProperty);
        dataBaseCategory.addProperty(databaseNameProperty);
        dataBaseCategory.addProperty(licenseIDProperty);

        advancedCategory.addProperty(unitSetsProperty);
        advancedCategory.addProperty(removeResultProperty);
        advancedCategory.addProperty(timeoutProperty);
        advancedCategory.addProperty(useGridProperty);

        categorysimulationData.addProperty(analysisTypeProperty);
        categorysimulationData.addProperty(heatTransferProperty);
        categorysimulationData.addProperty(thermalExpansionProperty);
        categorysimulationData.addProperty(segmentationAnalysisProperty);
        categorysimulationData.addProperty(componentInteractionProperty);
        categorysimulationData.addProperty(fluidMixingProperty);
        categorysimulationData.addProperty(startTimeProperty);
        categorysimulationData.addProperty(endTimeProperty);
        categorysimulationData.addProperty(timeStepProperty);

        // add all categories
        propertyPanel = new CategoryTable();
        // EXPAND_ALL opens every category, and the three collapse calls after adding the
        // categories leave only the main category open.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);

        propertyPanel.addCategory(mainCategory);
        propertyPanel.addCategory(categorysimulationData);

        propertyPanel.addCategory(advancedCategory);
        propertyPanel.addCategory(dataBaseCategory);
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_SIMULATION_DATA);
        propertyPanel.collapseCategory(CATEGORY_DATABASE);

        // Places the table at grid cell (0,1) with weight 1 in both directions and BOTH fill, so
        // it takes all the spare space in the head panel.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Toolbar order is edit, network finder, parameter chooser, preferences.
        addActionToToolbar(editAction);
        addActionToToolbar(netFinderAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(preferencesAction);

    }

    @Override
    protected void loadData()
    {
        super.loadData();
        nameProperty.setValue(getFlowMasterNode().getName());
        descriptionProperty.setValue(getFlowMasterNode().getDescription());

        // networkList and databaseProperties are assigned before any update helper runs, because
        // those helpers read both fields.
        networkList = getFlowMasterNode().getNetworkPropertiesList();
        databaseProperties = getFlowMasterNode().getDatabaseProperties();

        updateEditorNetworkList();

        // The stored selection is a list index and matches a key of the rebuilt selector; for
        // example, with three networks, 2 selects the third.
        int selectedNetworkIndex = getFlowMasterNode().getSelectedNetwork();
        networksListProperty.setSelectedKey(selectedNetworkIndex);
        updateEditorNetworkProperties();
        updateEditorDatabaseProperties();
        timeoutProperty.setValue(getFlowMasterNode().getTimeout());
        useGridProperty.setValue(getFlowMasterNode().useGrid());
        // Set separately because updateEditorDatabaseProperties does not load removeResult, though
        // updateDatabasePropertiesFromEditor saves it.
        removeResultProperty.setValue(databaseProperties.getRemoveResult());
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException
    {
        super.saveData();
        // Commits any cell still being edited so the getValue calls below read the user's latest
        // input.
        propertyPanel.stopEditing();
        getFlowMasterNode().setName(nameProperty.getValue());
        getFlowMasterNode().setDescription(descriptionProperty.getValue());
        getFlowMasterNode().setTimeout(timeoutProperty.getValue());
        Integer selectedNetwork = networksListProperty.getSelectedKey();
        // Writes the selection only for an index inside networkList; with two networks, a key of
        // null, -1 or 2 is skipped and the unit value is not stored.
        if(selectedNetwork != null && selectedNetwork >= 0 && selectedNetwork < networkList.size())
        {
            getFlowMasterNode().setSelectedNetwork(selectedNetwork);
            // The chosen unit is stored in that network's entry, so it travels with networkList to
            // the node below.
            networkList.get(selectedNetwork).setUnitValue(unitSetsProperty.getSelectedKey());
        }

        getFlowMasterNode().setNetworkPropertiesList(networkList);
        // Flushes the connection fields into databaseProperties before handing the object back to
        // the node.
        updateDatabasePropertiesFromEditor();
        getFlowMasterNode().setDatabaseProperties(databaseProperties);
        getFlowMasterNode().setUseGrid(useGridProperty.getValue());
    }

    /**
     * Toolbar action that opens the selected network in an external editor using the current
     * connection values.
     */
    private class EditAction extends AbstractAction
    {
        public EditAction()
        {
            super(FLOWMASTER_EDIT_LABEL, ICON_EDIT);
        }

        public void actionPerformed(ActionEvent evt)
        {

            FlowMasterEditor editor = new FlowMasterEditor();

            // Syncs first so the launch uses the values currently in the table rather than those
            // loaded from the node.
            updateDatabasePropertiesFromEditor();
            try
            {
                // mkdirs also creates missing parent directories for the node's temporary
                // directory.
                if(!getFlowMasterNode().getTempDir().exists())
                {
                    getFlowMasterNode().getTempDir().mkdirs();

                }
                // The network is passed by its displayed name, not by its index in networkList.
                editor.launchEditor(databaseProperties, networksListProperty.getSelectedOption(), getFlowMasterNode().getTempDir());
            }
            catch(Exception e)
            {
                // Any failure is logged at SEVERE and not rethrown, so the editor stays open.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * Toolbar action that runs introspection with the current connection values and reloads the
     * network list from its result.
     */
    private class NetworkFinderAction extends AbstractAction
    {
        public NetworkFinderAction()
        {
            super(NETFINDER_BUTTON_LABEL, ICON_NETFINDER);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Remembers the selected network by name because the rebuilt list may put networks at
            // different indices; for example, "B" at index 1 may land at index 0 after a network
            // before it disappears.
            String saveLastNetwork = "";
            try
            {
                if(!networksListProperty.getSelectedOption().isEmpty())
                {
                    saveLastNetwork = networksListProperty.getSelectedOption();
                }
                updateDatabasePropertiesFromEditor();
                FlowMasterIntrospector finder = new FlowMasterIntrospector(getFlowMasterNode(), databaseProperties);
                finder.startIntrospectionThread(SwingUtils.actionEventInvoker(e));
                // Replaces only the editor's list; the node gets it on the next saveData.
                networkList = finder.getNetworkList();
                // Reloads the connection fields from databaseProperties, which was handed to the
                // introspector above.
                updateEditorDatabaseProperties();

            }
            catch(Exception ex)
            {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage(), ex);
            }
            finally
            {
                // Runs whether or not introspection failed, so the selector always reflects the
                // current networkList.
                updateEditorNetworkList();
                if(!saveLastNetwork.isEmpty())
                {
                    // Reselects the remembered network by its name instead of by its old key.
                    networksListProperty.setOption(saveLastNetwork);
                }
                updateEditorNetworkProperties();
            }
        }
    }

    @Override
    public void refreshActions()
    {
        super.refreshActions();
        // Each action requires Windows; edit also requires the checks in isEditActionEnabled. This
        // overrides the initial states set in initActions.
        editAction.setEnabled(ShellEnvironment.isWindowsSystem() && isEditActionEnabled());
        preferencesAction.setEnabled(ShellEnvironment.isWindowsSystem());
        netFinderAction.setEnabled(ShellEnvironment.isWindowsSystem());
    }

    @Override
    public boolean isParameterChooserButtonEnabled()
    {
        return isIntrospectionEnabled();
    }

    @Override
    public ParameterChooserDecorator getDecorator()
    {
        // Created lazily on first request and cached for later calls.
        if(parChoDecorator == null)
            parChoDecorator = new FlowMasterParameterChooser();
        return parChoDecorator;
    }

    @Override
    public void refreshAfterIntrospection()
    {
        // Called after introspection to update action states and the read-only fields of the
        // selected network.
        refreshActions();
        updateEditorNetworkProperties();
    }

}
