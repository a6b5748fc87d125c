package it.velrotix.integration.abaqus.job;

import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

/**
 * Integration helper which builds the job beans of an ABAQUS node.
 */
public class ABAQUSIntegrationHelper extends IntegrationHelper<ABAQUSNode> {

    /**
     * Constructor.
     * 
     * @param applicationNode the associated node
     */
    public ABAQUSIntegrationHelper(final ABAQUSNode applicationNode) {
        super(applicationNode);
    }

    /**
     * Creates the job bean with the node's ODB and driver files.
     * 
     * @return the new job bean
     * @throws Exception if a file URI cannot be relativized
     */
    public IntegrationJobBean newBean() throws Exception {
        final ABAQUSJobBean bean = new ABAQUSJobBean();
        // In introspection mode a relative ODB URI is first made absolute, so uriHandler always
        // relativizes an absolute ODB location. Otherwise, and always for the driver file, the
        // node's URI is relativized as it is.
        if (this.introspection &&  RelativeFileURIResolver.isRelativeURI(applicationNode.getOdbFile())) {
            bean.setOdbFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getOdbFile())));
        } else {
            bean.setOdbFile(uriHandler.relativize(applicationNode.getOdbFile()));
        }
        bean.setDriverFile(uriHandler.relativize(applicationNode.getDriverFile()));
        return bean;
    }

}
