/*
 * Builds the job bean for a subprocess node. It copies the node's project file, loop settings,
 * counters, exit-port choice and context configurator, plus the owning job's nesting level and
 * design id.
 */
package it.velrotix.integration.subprocess.job;

import it.velrotix.integration.subprocess.workflow.SubprocessNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class SubprocessIntegrationHelper extends IntegrationHelper<SubprocessNode> {

    public SubprocessIntegrationHelper(SubprocessNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        SubprocessBean subprocessBean = new SubprocessBean();
        // Without a document file the bean is returned bare, with no project, loop or nesting data
        // set.
        if (applicationNode.getDocumentFile() != null) {
            // In introspection mode a relative project URI is first made absolute and then
            // relativized; otherwise the node's value is relativized as given.
            if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getDocumentFile())) {
                subprocessBean.setProjectFile(relativize(BasicFileURIResolver.toAbsolute(applicationNode.getDocumentFile())));
            } else
                subprocessBean.setProjectFile(relativize(applicationNode.getDocumentFile()));
            subprocessBean.setTypeLoop(applicationNode.getTypeLoop());
            subprocessBean.setLoopConditionPosition(applicationNode.getLoopConditionPosition());
            // The owning job must be a SubprocessJob, or this cast throws ClassCastException.
            subprocessBean.setNestedLevel(((SubprocessJob) job).getNestedLevel());
            subprocessBean.setWorkflowContextConfigurator(applicationNode.getWorkflowContextConfigurator());
            subprocessBean.setDesign(job.getDesignID());
            subprocessBean.setMaxLoopLimit(applicationNode.getMaxLoopLimit());
            subprocessBean.setLoopCounterName(applicationNode.getLoopCounterName());
            subprocessBean.setUserDefinedExitPort(applicationNode.getUserDefinedExitPort());
            subprocessBean.setCounterAssignedNodes(applicationNode.getCounterAssignedNodes());
        }
        return subprocessBean;
    }

}
