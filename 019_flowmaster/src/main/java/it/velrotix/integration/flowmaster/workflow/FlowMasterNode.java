/*
 * Workflow node that holds the connection settings for a database and a list of network
 * configurations, with an index that picks the active one. It is built either fresh, holding one
 * empty network, or from the attributes of a saved XML element. toXMLElement writes back the same
 * attributes, and per-network values get a "_<index>" suffix. validate reports missing settings
 * and checks the port names of connected data nodes, plus the sizes of vector outputs. The
 * introspector replaces the selected network's entry through setSelectedNetworkProperties.
 */
package it.velrotix.integration.flowmaster.workflow;

import it.velrotix.integration.flowmaster.props.FlowMasterDatabaseProperties;
import it.velrotix.integration.flowmaster.props.FlowMasterNetworkProperties;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.procint.vectoroutput.workflow.VectorOutputNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class FlowMasterNode extends ExitApplicationNode {
	/**
	 * validate reports any input or output port name found in this set as an illegal variable
	 * name.
	 */
	private static final HashSet<String> RESERVED_WORDS = new HashSet<>();

	/**
	 * Icons returned by getIcon for sizes 16, 24, 36 and 48.
	 */
	public static final ImageIcon ICON16 = FlowMasterNodeManager.getIcon("flowmaster.icon.16");
    public static final ImageIcon ICON24 = FlowMasterNodeManager.getIcon("flowmaster.icon.24");
    public static final ImageIcon ICON36 = FlowMasterNodeManager.getIcon("flowmaster.icon.36");
    public static final ImageIcon ICON48 = FlowMasterNodeManager.getIcon("flowmaster.icon.48");

    private static final String MISSING_FLOWMASTER_PARAMETERS = FlowMasterNodeManager.getString("flowmaster.error.missing.address.param");
    private static final String MISSING_SERVER_NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.error.missing.server.name");
    private static final String MISSING_DB_NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.error.missing.db.name");
    private static final String MISSING_PROJECT_NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.error.missing.project.name");
    private static final String MISSING_USER_NAME_LABEL = FlowMasterNodeManager.getString("flowmaster.error.missing.user.name");
    private static final String MISSING_NETWORK_LABEL = FlowMasterNodeManager.getString("flowmaster.error.missing.network");
    private static final String MISSING_SIMULATION_DATA_LABEL = FlowMasterNodeManager.getString("flowmaster.error.missing.simulation.data");
    private static final String ILLEGAL_VAR_NAME = FlowMasterNodeManager.getString("flowmaster.error.illegal.name.iovar");
    private static final String MISMATCH_PARAMETER_SIZE = FlowMasterNodeManager.getString("flowmaster.error.size.mismatch");
    private static final String EXPECTED_PARAMETER_SIZE = FlowMasterNodeManager.getString("flowmaster.error.size.expected");
    public static final String ILLEGAL_OS_WINDOWS_REQUIRED = FlowMasterNodeManager.getString("flowmaster.error.os.windows.required");

    private static final String SERVER_NAME_ATTR = "serverName";
    private static final String DB_NAME_ATTR = "dbName";
    private static final String PRJ_NAME_ATTR = "prjName";
    private static final String USERNAME_ATTR = "userName";
    private static final String PASSWORD_ATTR = "password";
    /**
     * Network-level attribute names below are stored once per network with the suffix "_<index>",
     * for example network_0 and network_1.
     */
    private static final String NETWORK_ATTR = "network";
    private static final String SIMULATION_TYPE_ATTR = "simulationType";

    private static final String HEAT_TRANSFER_ATTR = "heatTransfer";
    private static final String THERMAL_EXPANSION_ATTR = "thermalExpansion";
    private static final String COMPONENT_INTERACTION_ATTR = "componentInteraction";
    private static final String SEGMENTATION_ATTR = "segmentation";
    private static final String FLUID_MIXING_ATTR = "fluid_mixing";

    private static final String STAR_TIME_ATTR = "start_time";
    private static final String END_TIME_ATTR = "end_time";
    private static final String TIME_STEP_ATTR = "time_step";

    private static final String KEEP_ALIVE_ATTR = "keepalive";

    private static final String SELECTED_NETWORK_ATTR = "selected_network";
    private static final String NETWORK_NUMBER_ATTR = "network_number";

    private static final String REMOVE_RESULT_ATTR = "remove_result";

    private static final String UNIT_VALUE_ATTR = "unit_set";
    private static final String UNIT_SET_ATTR = "units";

    private static final String LICENSE_ID_ATTR = "license_id";

    private static final String DB_PROVIDER_TYPE_ATTR = "db_provider_type";
    private static final String DB_USERNAME_ATTR = "db_username";
    private static final String DB_PASSWORD_ATTR = "db_password";

    private static final String WIN_AUTHENTICATION_ATTR = "win_authentication";
    private static final String PORT_NUMBER_ATTR = "port_number";

    public static final String PREFIX = "Flowmaster";
    /**
     * Index into networkPropertiesList; validate treats -1 as no network selected.
     */
    private int selectedNetwork = 0;
    private FlowMasterDatabaseProperties databaseProperties = new FlowMasterDatabaseProperties();
    /**
     * Both constructors leave at least one entry here, so index 0 is valid right after
     * construction.
     */
    private ArrayList<FlowMasterNetworkProperties> networkPropertiesList;

    public static final String INTROSPECTION_FILE_NAME = "introspection.xml";

    public static final String US_ASCII = "US-ASCII";

    public static final String SQLSERVER_DB = "SqlDatabase";
    public static final String ORACLE_DB = "Oracle";

    /**
     * A single empty network entry is added so that the default selectedNetwork of 0 points at a
     * real element.
     */
    public FlowMasterNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
        networkPropertiesList = new ArrayList<>();
        final FlowMasterNetworkProperties emptyNetworkProperties = new FlowMasterNetworkProperties();
        networkPropertiesList.add(emptyNetworkProperties);
    }

    /**
     * Absent attributes fall back to defaults: a missing dbName or prjName becomes "Flowmaster",
     * the provider becomes SqlDatabase and the database user becomes "dbo". Windows authentication
     * and removal of results both default to true.
     */
    public FlowMasterNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        databaseProperties.setServerName(nodeElement.getStringAttribute(SERVER_NAME_ATTR, ""));
        databaseProperties.setDatabase(nodeElement.getStringAttribute(DB_NAME_ATTR, PREFIX));
        databaseProperties.setProjectName(nodeElement.getStringAttribute(PRJ_NAME_ATTR, PREFIX));
        databaseProperties.setPassword(nodeElement.getStringAttribute(PASSWORD_ATTR, ""));
        databaseProperties.setUserName(nodeElement.getStringAttribute(USERNAME_ATTR,""));
        databaseProperties.setRemoveResult(nodeElement.getBooleanAttribute(REMOVE_RESULT_ATTR, true));
        databaseProperties.setLicenseID(nodeElement.getIntegerAttribute(LICENSE_ID_ATTR, 1));
        databaseProperties.setDbProviderType(nodeElement.getStringAttribute(DB_PROVIDER_TYPE_ATTR, SQLSERVER_DB));
        databaseProperties.setDbUserName(nodeElement.getStringAttribute(DB_USERNAME_ATTR, "dbo"));
        databaseProperties.setDbPassword(nodeElement.getStringAttribute(DB_PASSWORD_ATTR, FlowMasterDatabaseProperties.DEFAULT_DB_PASSWORD));
        databaseProperties.setWinAuthentication(nodeElement.getBooleanAttribute(WIN_AUTHENTICATION_ATTR, true));
        databaseProperties.setPortNumber(nodeElement.getIntAttribute(PORT_NUMBER_ATTR, FlowMasterDatabaseProperties.DEFAULT_PORT_NUMBER));
        // The stored selection is read as is and not checked against the number of networks
        // loaded.
        selectedNetwork = nodeElement.getIntAttribute(SELECTED_NETWORK_ATTR, 0);
        networkPropertiesList = new ArrayList<>();
        // network_number gives the number of indexed attribute groups to read; with 3, the
        // suffixes _0, _1 and _2 are read.
        int networkNumber = nodeElement.getIntAttribute(NETWORK_NUMBER_ATTR, 0);
        for (int netIndex = 0; netIndex < networkNumber; netIndex++) {
            final FlowMasterNetworkProperties networkProperty = new FlowMasterNetworkProperties();
            networkProperty.setNetwork(nodeElement.getStringAttribute(NETWORK_ATTR + "_" + netIndex, ""));
            networkProperty.setAnalysisType(nodeElement.getStringAttribute(SIMULATION_TYPE_ATTR + "_" + netIndex, ""));
            networkProperty.setUnitValue(nodeElement.getIntAttribute(UNIT_VALUE_ATTR + "_" + netIndex, 0));
            // Unit sets are stored as integers separated by ";", for example "3;1;" splits into
            // ["3","1"] because String.split drops trailing empty strings. Any piece that is not
            // numeric throws NumberFormatException. An empty string leaves the unit set at
            // whatever FlowMasterNetworkProperties starts with.
            final String unitSetString = nodeElement.getStringAttribute(UNIT_SET_ATTR + "_" + netIndex, "");
            if (!unitSetString.isEmpty()) {
                String[] unitSet = unitSetString.split(";");
                Integer[] unitSetInt = new Integer[unitSet.length];
                for (int i = 0; i < unitSet.length; i++) {
                    unitSetInt[i] = new Integer(Integer.parseInt(unitSet[i]));
                }
                networkProperty.setUnitSet(unitSetInt);
            }
            networkProperty.setHeatTransfer(nodeElement.getIntAttribute(HEAT_TRANSFER_ATTR + "_" + netIndex, 0));
            networkProperty.setThermalExpansion(nodeElement.getIntAttribute(THERMAL_EXPANSION_ATTR + "_" + netIndex, 0));
            networkProperty.setSegmentationAnalysis(nodeElement.getIntAttribute(SEGMENTATION_ATTR + "_" + netIndex, 0));
            networkProperty.setComponentInteraction(nodeElement.getIntAttribute(COMPONENT_INTERACTION_ATTR + "_" + netIndex, 0));
            networkProperty.setFluidMixing(nodeElement.getIntAttribute(FLUID_MIXING_ATTR + "_" + netIndex, 0));
            networkProperty.setStartTime(nodeElement.getDoubleAttribute(STAR_TIME_ATTR + "_" + netIndex, 0.0));
            networkProperty.setEndTime(nodeElement.getDoubleAttribute(END_TIME_ATTR + "_" + netIndex, 0.0));
            networkProperty.setTimeStep(nodeElement.getDoubleAttribute(TIME_STEP_ATTR + "_" + netIndex, 0.0));

            networkPropertiesList.add(networkProperty);
        }
        // A file with no networks still gets one empty entry, which keeps the selected index 0
        // usable.
        if (networkNumber == 0) {
            final FlowMasterNetworkProperties emptyNetworkProperties = new FlowMasterNetworkProperties();
            networkPropertiesList.add(emptyNetworkProperties);
        }
    }


    public double getIndex() {
        return 131;
    }


    /**
     * The introspection file lives in the node's user data directory under a fixed name.
     */
    public File getIntrospectionFile() {
        return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
    }

    public void setDatabaseProperties(FlowMasterDatabaseProperties databaseProperties) {
        this.databaseProperties = databaseProperties;
    }

    public void setSelectedNetwork(int selectedNetwork) {
        this.selectedNetwork = selectedNetwork;
    }

    public int getSelectedNetwork() {
        return selectedNetwork;
    }

    public void setNetworkPropertiesList(ArrayList<FlowMasterNetworkProperties> networkPropertiesList) {
        this.networkPropertiesList = networkPropertiesList;
    }

    /**
     * Writes the same attribute names that the XML constructor reads, so a saved node loads back
     * with the same settings. network_number is the current list size, and each entry is written
     * with its list position as the suffix. The flag values are written through the *Key getters
     * and read back as ints.
     */
    @Override
    public XMLElement toXMLElement() {
        final XMLElement nodeElement = super.toXMLElement();
        nodeElement.setStringAttribute(SERVER_NAME_ATTR, databaseProperties.getServerName());
        nodeElement.setStringAttribute(DB_NAME_ATTR, databaseProperties.getDatabase());
        nodeElement.setStringAttribute(PRJ_NAME_ATTR, databaseProperties.getProjectName());
        nodeElement.setStringAttribute(USERNAME_ATTR, databaseProperties.getUserName());
        nodeElement.setStringAttribute(PASSWORD_ATTR, databaseProperties.getPassword());
        nodeElement.setBooleanAttribute(REMOVE_RESULT_ATTR, databaseProperties.getRemoveResult());
        nodeElement.setIntAttribute(LICENSE_ID_ATTR, databaseProperties.getLicenseID());
        nodeElement.setStringAttribute(DB_PROVIDER_TYPE_ATTR, databaseProperties.getDbProviderType());
        nodeElement.setStringAttribute(DB_USERNAME_ATTR, databaseProperties.getDbUserName());
        nodeElement.setStringAttribute(DB_PASSWORD_ATTR, databaseProperties.getDbPassword());
        nodeElement.setBooleanAttribute(WIN_AUTHENTICATION_ATTR, databaseProperties.isWinAuthentication());
        nodeElement.setIntAttribute(PORT_NUMBER_ATTR, databaseProperties.getPortNumber());
        nodeElement.setIntAttribute(SELECTED_NETWORK_ATTR, selectedNetwork);
        nodeElement.setIntAttribute(NETWORK_NUMBER_ATTR, networkPropertiesList.size());
        for (int netIndex = 0; netIndex < networkPropertiesList.size(); netIndex++) {
            nodeElement.setStringAttribute(NETWORK_ATTR + "_"+ netIndex, networkPropertiesList.get(netIndex).getNetwork());
            nodeElement.setStringAttribute(SIMULATION_TYPE_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getAnalysisType());
            nodeElement.setIntAttribute(HEAT_TRANSFER_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getHeatTransferKey());
            nodeElement.setIntAttribute(THERMAL_EXPANSION_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getThermalExpansionKey());
            nodeElement.setIntAttribute(SEGMENTATION_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getSegmentationAnalysisKey());
            nodeElement.setIntAttribute(COMPONENT_INTERACTION_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getComponentInteractionKey());
            nodeElement.setIntAttribute(FLUID_MIXING_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getFluidMixingKey());
            nodeElement.setIntAttribute(UNIT_VALUE_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getUnitValue());
            // Units are joined with a trailing ";", for example [3,1] becomes "3;1;", which the
            // constructor splits back into the same integers. The loop needs getUnitSet() to
            // return a non-null array.
            String unitSet = "";
            for (Integer unitElement : networkPropertiesList.get(netIndex).getUnitSet()) {
                unitSet += unitElement + ";";
            }
            nodeElement.setStringAttribute(UNIT_SET_ATTR + "_" + netIndex, unitSet);
            nodeElement.setDoubleAttribute(STAR_TIME_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getStartTime());
            nodeElement.setDoubleAttribute(END_TIME_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getEndTime());
            nodeElement.setDoubleAttribute(TIME_STEP_ATTR + "_" + netIndex, networkPropertiesList.get(netIndex).getTimeStep());

        }
		return nodeElement;
    }

    /**
     * Every check adds its own error without returning early, so one run can report several
     * problems at once.
     */
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        if (databaseProperties.getServerName() == null || databaseProperties.getServerName().equals("")) {
            validator.addLogicError(MISSING_SERVER_NAME_LABEL, this);
        }
        if (databaseProperties.getDatabase() == null || databaseProperties.getDatabase().equals("")) {
            validator.addLogicError(MISSING_DB_NAME_LABEL, this);
        }
        if (databaseProperties.getProjectName() == null || databaseProperties.getProjectName().equals("")) {
            validator.addLogicError(MISSING_PROJECT_NAME_LABEL, this);
        }
        if (databaseProperties.getUserName() == null || databaseProperties.getUserName().equals("")) {
            validator.addLogicError(MISSING_USER_NAME_LABEL, this);
        }
        // When selectedNetwork is -1 the || short-circuits before get(-1) is reached. Any other
        // index outside the list would throw IndexOutOfBoundsException.
        if (selectedNetwork == -1 || networkPropertiesList.get(selectedNetwork).getNetwork() == null || networkPropertiesList.get(selectedNetwork).getNetwork().equals("")) {
            validator.addLogicError(MISSING_NETWORK_LABEL, this);
        }
        // The analysis type is checked only when a network is selected, for the same reason the -1
        // guard comes first.
        if (selectedNetwork != -1 && (networkPropertiesList.get(selectedNetwork).getAnalysisType() == null || networkPropertiesList.get(selectedNetwork).getAnalysisType().equals(""))) {
            validator.addLogicError(MISSING_SIMULATION_DATA_LABEL, this);
        }
        // For each connected input data node, the name is read from port 1. A missing or blank
        // name is reported as a missing parameter, and a non-blank one is checked against the
        // reserved words.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                final NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
                if (stringPort != null && stringPort.getName().trim().length() != 0) {
                	if (RESERVED_WORDS.contains(stringPort.getName())) {
                		validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                	}
                } else {
                	validator.addLogicError(MISSING_FLOWMASTER_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }
        // Output data nodes use port 3 in the same way. A named VectorOutputNode must also match
        // the selected network's output vector length, for example size 10 against length 12 gives
        // a mismatch error that cites 12 as expected.
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                final NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                if (stringPort != null && stringPort.getName().trim().length() != 0) {
                	if (RESERVED_WORDS.contains(stringPort.getName())) {
                		validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                    } else if (node instanceof VectorOutputNode && selectedNetwork != -1) {
                  		// check if the vector output size matches the one provided by flowmaster
                    	if (((VectorOutputNode) node).getSize() != getSelectedNetworkProperties().getOutputVectorLength() ) {
                    		validator.addLogicError(MISMATCH_PARAMETER_SIZE + " "+ node.getName() + ", " +
                    				EXPECTED_PARAMETER_SIZE + " " + getSelectedNetworkProperties().getOutputVectorLength(), this);
                    	}
                    }
                } else {
                	validator.addLogicError(MISSING_FLOWMASTER_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }
    }

    /**
     * Inputs are accepted only as single Double values.
     */
    public boolean acceptInputData( final Class<?> dataType ) {
        return dataType == Double.class;
    }

    public boolean acceptOutputData( final Class<?> dataType ) {
    	// the flowmaster output can be declared as a double, an array of doubles
    	// or an array of arrays of doubles
    	return 	(dataType == Double.class) ||
    			(dataType == double[].class) ||
    			(dataType == double[][].class);
    }

    /**
     * Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
     */
    public ImageIcon getIcon(final int iconSize) {
        switch (iconSize) {
        case 16:
            return ICON16;
        case 24:
            return ICON24;
        case 36:
            return ICON36;
        case 48:
            return ICON48;
        default:
            return ICON24;
        }
    }

    public ArrayList<FlowMasterNetworkProperties> getNetworkPropertiesList() {
        return networkPropertiesList;
    }

    public FlowMasterDatabaseProperties getDatabaseProperties() {
        return databaseProperties;
    }

    /**
     * Needs a valid selectedNetwork; -1 or any index outside the list throws
     * IndexOutOfBoundsException.
     */
    public FlowMasterNetworkProperties getSelectedNetworkProperties() {
        return networkPropertiesList.get(selectedNetwork);
    }

    public String getSelectedNetworkName() {
        return networkPropertiesList.get(selectedNetwork).getNetwork();
    }

    /**
     * Removing and then inserting at the same index replaces the selected entry in place, so the
     * list size and the positions of the other networks stay the same.
     */
    public void setSelectedNetworkProperties(FlowMasterNetworkProperties networkProperties) {
        networkPropertiesList.remove(selectedNetwork);
        networkPropertiesList.add(selectedNetwork, networkProperties);
    }
}
