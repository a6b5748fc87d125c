/*
 * Builds the job bean for a Mathcad workflow node and supplies the self-test labels. newBean
 * copies the node's worksheet (made relative by relativize), its storeInDir flag and its four
 * context variable names into a new MathcadJobBean, which MathcadIntegration then reads.
 * getTestSet returns seven labels whose positions match the step numbers 0 to 6 accepted by
 * MathcadIntegration.performTest.
 */
package it.velrotix.integration.mathcad.job;

import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class MathcadIntegrationHelper extends IntegrationHelper<MathcadNode> {

    public MathcadIntegrationHelper(MathcadNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception{
        MathcadJobBean jobBean = new MathcadJobBean();
        jobBean.setWorksheet(relativize(applicationNode.getWorksheet()));
        jobBean.setStoreInDir(applicationNode.isStoreInDir());
        jobBean.setCwdVar(applicationNode.getCwdVar());
        jobBean.setIdVar(applicationNode.getIdVar());
        jobBean.setUserVar(applicationNode.getUserVar());
        jobBean.setPrjVar(applicationNode.getPrjVar());
        return jobBean;
    }

    /**
     * The order matters: reordering this array without changing the switch in performTest would
     * pair labels with the wrong steps.
     */
    public String[] getTestSet() {
        String[] testSet = new String[] {
                MathcadNodeManager.getString("mathcad.test.version"),
                MathcadNodeManager.getString("mathcad.test.open.workbook"),
                MathcadNodeManager.getString("mathcad.test.double.type"),
                MathcadNodeManager.getString("mathcad.test.string.type"),
                MathcadNodeManager.getString("mathcad.test.array.type"),
                MathcadNodeManager.getString("mathcad.test.matrix.type"),
                MathcadNodeManager.getString("mathcad.test.close.workbook")
        };

        return testSet;
    }

}
