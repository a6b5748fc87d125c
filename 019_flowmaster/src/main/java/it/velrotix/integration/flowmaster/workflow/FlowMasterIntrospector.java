/*
 * Runs introspection for a FlowMasterNode in one of two modes, chosen by which constructor is
 * used. In the default mode, refresh, run and XML parsing all defer to the base Introspector. In
 * network-finder mode, refreshIntrospection calls initProcess and then runs the job directly, and
 * XML parsing is skipped. After a successful run, postIntrospection copies the job bean's network
 * property into the node's selected slot and keeps the job bean's network list.
 * introspectionNeedsRefresh compares the signature stored in the introspection XML with one
 * rebuilt by computeSignature from the node's current database and network.
 */
package it.velrotix.integration.flowmaster.workflow;

import it.velrotix.integration.flowmaster.job.FlowMasterJobBean;
import it.velrotix.integration.flowmaster.props.FlowMasterDatabaseProperties;
import it.velrotix.integration.flowmaster.props.FlowMasterNetworkProperties;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FlowMasterIntrospector extends Introspector<FlowMasterNode> {

    public static final String PARAMETER_TAG = "PARAMETER";
    public static final String FLOWMASTER_TAG = "FLOWMASTER";
    public static final String NODE_TAG = "NODE";
    public static final String INDEX_ATTR = "index";

    public static final String KEY_FOR_LINE_SEARCH_ATTR = "search_key";
    public static final String ICON_ATTR = "icon";
    public static final String VALUE_ATTR = "value";
    public static final String TYPE_ATTR = "type";
    public static final String SIGNATURE_ATTR = "signature";
    public static final String ARM_NUMBER_ATTR = "arm_number";
    public static final String UNIT_ATTR = "unit";
    public static final String GROUP_SIZE_ATTR = "group_size";

    /**
     * Sentinels for absent values; group size and size use 1 rather than -1, so an absent size
     * still counts as one element.
     */
    public static final int NO_ARM_NUMBER = -1;
    public static final int NO_ID = -1;
    public static final int NO_INDEX = -1;
    public static final int NO_GROUP_SIZE = 1;
    public static final int NO_SIZE = 1;
    public static final int NO_TYPE = -1;

    /**
     * Numeric type codes, distinct from each other and from NO_TYPE (-1).
     */
    public static final int COMPONENT_TYPE = 1;
    public static final int NODE_TYPE = 2;
    public static final int ARM_TYPE = 3;
    public static final int TIME_TYPE = 4;
    public static final int AMBIENT_CONDITION_TYPE = 5;

    private static final String INTROSPECTION_FILE_SAVED =
        FlowMasterNodeManager.getString("flowmaster.intro.message.save");
    public static final String ILLEGAL_OS_WINDOWS_REQUIRED = FlowMasterNode.ILLEGAL_OS_WINDOWS_REQUIRED;
    private static final String SAVE_INTROSPECTION_ERROR_LABEL =
        FlowMasterNodeManager.getString("flowmaster.intro.error.save");
    private FlowMasterNetworkProperties networkProperties;
    private FlowMasterDatabaseProperties databaseProperties;

    private ArrayList<FlowMasterNetworkProperties> networkList;

    /**
     * Set only by the two-argument constructor, and it decides the path taken by every overridden
     * introspection hook below.
     */
    private boolean networkFinder = false;

    public FlowMasterIntrospector(FlowMasterNode node) throws Exception {
        super(node);
    }

    public FlowMasterIntrospector(FlowMasterNode node, FlowMasterDatabaseProperties databaseProperties) throws Exception {
        super(node);
        networkFinder = true;
        this.databaseProperties = databaseProperties;
    }

    public boolean isNetworkFinder() {
        return networkFinder;
    }

    public ArrayList<FlowMasterNetworkProperties> getNetworkList() {
        return networkList;
    }

    /**
     * In network-finder mode, initProcess must run before performIntrospection because that step
     * calls process.introspectJob.
     */
    @Override
    protected void refreshIntrospection(Logger logger) throws Exception {
        if (isNetworkFinder()) {
            logger.info("Is network finder");
            initProcess(logger);
            performIntrospection(logger);
        } else {
            super.refreshIntrospection(logger);
        }
    }

    /**
     * In network-finder mode the job's exit value is logged and passed to postIntrospection;
     * nothing is read from an introspection XML here.
     */
    @Override
    protected void performIntrospection(Logger logger) throws Exception, IOException,
        ParserConfigurationException, SAXException {
        if (isNetworkFinder()) {
            final int exitValue = process.introspectJob();
            logger.info(INTROSPECTION_EXIT_VALUE_LABEL + ": " + exitValue);
            postIntrospection(exitValue);
        } else {
            super.performIntrospection(logger);
        }
    }

    /**
     * The network-finder run gets its results from the job bean in postIntrospection, so there is
     * no XML to parse.
     */
    @Override
    protected void parseXMLIntro() throws Exception {
        if (!isNetworkFinder()) {
            super.parseXMLIntro();
        }
    }


    /**
     * Any nonzero exit value changes nothing, so getNetworkList stays null until a finder run
     * exits with 0. On exit 0 the node's selected network slot is always replaced, in either mode.
     */
    protected void postIntrospection(int exitValue) throws Exception {
        if (exitValue == 0) {
            final FlowMasterJobBean flowMasterJobBean = (FlowMasterJobBean) process.getJobBean();
            node.setSelectedNetworkProperties(flowMasterJobBean.getNetworkProperty());
            if (isNetworkFinder()) {
                networkList = flowMasterJobBean.getNetworkList();
            }
        }
    }

    /**
     * Returns true when the XML, the node, its database properties or its selected network is
     * missing, or when the XML version is not "1". For version "1", a changed database or network
     * name gives a different signature and so forces a new run. A missing signature attribute
     * reads as "", which never equals a computed signature because that value always contains ";".
     */
    public boolean introspectionNeedsRefresh() {
        if (getXMLIntrospection() == null || node == null || node.getDatabaseProperties() == null || node.getSelectedNetworkProperties() == null) {
            return true;
        } else {
            final String version = XMLUtils.getStringAttribute(getXMLIntrospection(), "version");
            if (version != null && "1".equals(version)) {
                final String signature =
                    XMLUtils.getStringAttribute(getXMLIntrospection(), SIGNATURE_ATTR, "");
                final boolean hasToIntrospect =  !signature.equals(computeSignature(node.getDatabaseProperties(), node.getSelectedNetworkProperties().getNetwork()));
                return hasToIntrospect;
            } else {
                return true;
            }

        }
    }

    /**
     * Joins the database signature and the network name with ";", for example database signature S
     * and network "Loop" give "S;Loop".
     */
    public static String computeSignature(FlowMasterDatabaseProperties databaseProperty, String networkName) {
        return databaseProperty.computeDatabaseSignature() + ";" + networkName;
    }
}
