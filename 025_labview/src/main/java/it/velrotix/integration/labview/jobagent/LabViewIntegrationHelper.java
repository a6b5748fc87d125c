/*
 * Turns a LabView workflow node into the job bean that is sent to the job agent. The model path is
 * made relative through the inherited URI handler; VI visibility, the running VI and the
 * introspection VI are copied across. When introspection is on, the bean also carries the mode of
 * the node's LabViewIntrospector. getTestSet lists the labels of the two test steps.
 */
package it.velrotix.integration.labview.jobagent;

import it.velrotix.integration.labview.LabViewIntrospector;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class LabViewIntegrationHelper extends IntegrationHelper<LabViewNode> {

    public LabViewIntegrationHelper(LabViewNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        LabViewJobBean jobBean = new LabViewJobBean();

        // In introspection mode, a relative project path is first turned into an absolute one and
        // only then relativized by uriHandler; otherwise the node's path is relativized as it is.
        if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getProjectVI())) {
            jobBean.setModel(this.uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getProjectVI())));
        } else {
            jobBean.setModel(this.uriHandler.relativize(applicationNode.getProjectVI()));
        }
        jobBean.setVIVisible(applicationNode.isVisible());
        jobBean.setRunningVI(applicationNode.getRunningVI());
        jobBean.setIntroVI(applicationNode.getIntroVI());
        if (introspection) {
            // The cast requires the inherited introspector to be a LabViewIntrospector whenever
            // introspection is on; without introspection the bean keeps its default mode.
            jobBean.setIntroMode(((LabViewIntrospector) this.introspector).getIntroMode());
        }
        return jobBean;
    }

    public String[] getTestSet() {
        return new String[] {LabViewNodeManager.getString("labview.test.check.version"),
                            LabViewNodeManager.getString("labview.test.run.model")};
    }
}
