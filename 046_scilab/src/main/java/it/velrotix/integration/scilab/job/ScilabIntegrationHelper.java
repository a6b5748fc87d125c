/*
 * Bridges a ScilabNode and its job. newBean copies into a new ScilabJobBean the node's script
 * (made relative), its debug flag, and the names of the id, user and project variables. getTestSet
 * supplies the display names of the engine self-tests.
 */
package it.velrotix.integration.scilab.job;

import it.velrotix.integration.scilab.workflow.ScilabNode;
import it.velrotix.integration.scilab.workflow.library.ScilabNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

@SuppressWarnings("serial")
public class ScilabIntegrationHelper extends IntegrationHelper<ScilabNode> {

    public ScilabIntegrationHelper(ScilabNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        ScilabJobBean jobBean = new ScilabJobBean();
        jobBean.setScript(relativize(applicationNode.getScript()));
        jobBean.setDebugMode(applicationNode.isDebugMode());
        jobBean.setIdVar(applicationNode.getIdVar());
        jobBean.setUserVar(applicationNode.getUserVar());
        jobBean.setPrjVar(applicationNode.getPrjVar());
        return jobBean;
    }

    /**
     * Index i names the check that ScilabIntegration.performTest runs for step i, so the two
     * orders must stay aligned.
     */
    public String[] getTestSet() {
        return new String[] { 
        		ScilabNodeManager.getString("scilab.test.version"),
        		ScilabNodeManager.getString("scilab.test.libraries.list"),
        		ScilabNodeManager.getString("scilab.test.double.type"),
        		ScilabNodeManager.getString("scilab.test.string.type"),
        		ScilabNodeManager.getString("scilab.test.array.type"),
        		ScilabNodeManager.getString("scilab.test.matrix.type") };
    }
}
