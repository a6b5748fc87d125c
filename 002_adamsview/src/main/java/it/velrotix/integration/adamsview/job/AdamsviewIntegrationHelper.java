/*
 * Builds the job bean for one Adams/View run from a workflow node. It turns each of the three file
 * references into a URI relativized by the inherited handler. It copies the simulation time, step,
 * equilibrium and type settings unchanged.
 */
package it.velrotix.integration.adamsview.job;

import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class AdamsviewIntegrationHelper extends IntegrationHelper<AdamsviewNode> {

    public AdamsviewIntegrationHelper(final AdamsviewNode applicationNode) {
        super(applicationNode);
    }
    
    public IntegrationJobBean newBean() throws Exception {
        final AdamsviewJobBean bean = new AdamsviewJobBean();
        
        // With introspection on, a relative model URI is first made absolute with
        // BasicFileURIResolver, so uriHandler always relativizes an absolute URI in that case.
        if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getModelFile())) {
            bean.setModelFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getModelFile())));
        }
        else {
            bean.setModelFile(uriHandler.relativize(applicationNode.getModelFile()));
        }
        
        // The driver and script files skip the introspection branch and are relativized exactly as
        // the node returns them.
        bean.setDriverFile(uriHandler.relativize(applicationNode.getCustomDriverFile()));
        bean.setSimScriptFile(uriHandler.relativize(applicationNode.getSimScriptFile()));
        
        bean.setSimTimeType(applicationNode.getSimTimeType());
        bean.setSimTimeValue(applicationNode.getSimTimeValue());
        
        bean.setSimStepType(applicationNode.getSimStepType());
        bean.setSimStepValue(applicationNode.getSimStepValue());
        
        bean.setSimEquilibrium(applicationNode.getSimEquilibrium());
        bean.setSimType(applicationNode.getSimType());
        
        return bean;
    }
}
