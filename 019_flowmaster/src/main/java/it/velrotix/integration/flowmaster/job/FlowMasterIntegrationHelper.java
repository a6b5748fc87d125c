/*
 * Builds FlowMaster job beans from the application node. newBean copies the node's selected
 * network properties, database properties and selected network name into a fresh
 * FlowMasterJobBean. configureBean first applies the base configuration. When introspection is
 * active, it then carries the introspector's network finder flag into the bean.
 */
package it.velrotix.integration.flowmaster.job;

import it.velrotix.integration.flowmaster.workflow.FlowMasterIntrospector;
import it.velrotix.integration.flowmaster.workflow.FlowMasterNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class FlowMasterIntegrationHelper extends IntegrationHelper<FlowMasterNode> {

    public FlowMasterIntegrationHelper(FlowMasterNode applicationNode) {

        super( applicationNode );

    }

    public IntegrationJobBean newBean() throws Exception {

        FlowMasterJobBean bean = new FlowMasterJobBean();

        bean.setNetworkProperty( applicationNode.getSelectedNetworkProperties() );
        bean.setDatabaseProperty( applicationNode.getDatabaseProperties() );
        bean.setNetworkName( applicationNode.getSelectedNetworkName() );

        return bean;

    }

    @Override
    public void configureBean(IntegrationJobBean jobBean) throws Exception {

        // Base configuration runs before any FlowMaster-specific values are set.
        super.configureBean( jobBean );

        // Assumes the bean came from newBean; any other IntegrationJobBean type throws
        // ClassCastException here.
        FlowMasterJobBean flowMasterJobBean = (FlowMasterJobBean) jobBean;

        if( isIntrospection() ) {

            // The cast fails at runtime if the object is another introspector.
            FlowMasterIntrospector flowMasterIntrospector = (FlowMasterIntrospector) introspector;
            // Outside introspection this is skipped, so the bean keeps its default of false.
            flowMasterJobBean.setNetworkFinder( flowMasterIntrospector.isNetworkFinder() );

        }

    }

}
