/*
 * Turns an ANSA workflow node into an ANSAJobBean, copying its driver, part and design variables
 * file URIs after relativizing them through the inherited uriHandler, plus the FE output name and
 * license-check settings.
 */
package it.velrotix.integration.ansa.job;

import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class ANSAIntegrationHelper extends IntegrationHelper<ANSANode> {

    public ANSAIntegrationHelper(ANSANode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        ANSAJobBean bean = new ANSAJobBean();
        bean.setDriverFile(uriHandler.relativize(applicationNode.getDriverFile()));

        // With introspection on, a relative part file URI is first made absolute and then
        // relativized; otherwise the node's URI is relativized as is.
        if(introspection &&
                RelativeFileURIResolver.isRelativeURI(applicationNode.getPartFile())) {
            bean.setPartFile(uriHandler.relativize(
                    BasicFileURIResolver.toAbsolute(applicationNode.getPartFile())));
        } else {
            bean.setPartFile(uriHandler.relativize(applicationNode.getPartFile()));
        }

        // Same rule as for the part file, applied to the design variables file.
        if(introspection &&
                RelativeFileURIResolver.isRelativeURI(applicationNode.getDesignVarsFile())) {
            bean.setDvFile(uriHandler.relativize(
                    BasicFileURIResolver.toAbsolute(applicationNode.getDesignVarsFile())));
        } else {
            bean.setDvFile(uriHandler.relativize(applicationNode.getDesignVarsFile()));
        }
        bean.setFeOutputName(applicationNode.getFEOutputName());
        bean.setUseLicenseCheck(applicationNode.isUseLicenseCheck());
        bean.setRetriesLicenseCheck(applicationNode.getRetriesLicenseCheck());
        bean.setIntervalLicenseCheck(applicationNode.getIntervalLicenseCheck());
        return bean;
    }

}
