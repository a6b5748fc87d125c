/*
 * Builds the job bean for an Octave workflow node and supplies the names of the self-tests.
 * newBean copies the node's script, debug flag, init command and the names of the id, user and
 * project variables into a new OctaveJobBean.
 */
package it.velrotix.integration.octave.job;

import it.velrotix.integration.octave.workflow.OctaveNode;
import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class OctaveIntegrationHelper extends IntegrationHelper<OctaveNode> {

    public OctaveIntegrationHelper(OctaveNode applicationNode) {
        super(applicationNode);
    }

    @Override
    public IntegrationJobBean newBean() throws Exception {
        OctaveJobBean jobBean = new OctaveJobBean();
        // The script location is stored through relativize; the job turns it back into a file with
        // resolve in setup.
        jobBean.setMFile(relativize(applicationNode.getMFile()));
        jobBean.setDebugMode(applicationNode.isDebugMode());
        jobBean.setInitCommand(applicationNode.getInitCommand());
        jobBean.setIdVar(applicationNode.getIdVar());
        jobBean.setUserVar(applicationNode.getUserVar());
        jobBean.setPrjVar(applicationNode.getPrjVar());
        return jobBean;
    }

    /**
     * The six labels are listed in the same order as the step numbers 0 to 5 handled by
     * OctaveIntegration.performTest.
     */
    @Override
    public String[] getTestSet() {
        String[] testSet = { OctaveNodeManager.getString("octave.test.executable"),
                        OctaveNodeManager.getString("octave.test.version"),
                        OctaveNodeManager.getString("octave.test.double.type"),
                        OctaveNodeManager.getString("octave.test.string.type"),
                        OctaveNodeManager.getString("octave.test.array.type"),
                        OctaveNodeManager.getString("octave.test.matrix.type") };
        return testSet;
    }

}
