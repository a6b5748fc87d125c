/*
 * Builds the CalcJobBean that a CalcIntegration job runs with, by copying settings from a
 * CalcNode. It also supplies the labels of the seven test steps, in the order
 * CalcIntegration.performTest numbers them.
 */
package it.velrotix.integration.openoffice.job;

import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class CalcIntegrationHelper extends IntegrationHelper<CalcNode> {
    
    public CalcIntegrationHelper(CalcNode applicationNode) {
        super(applicationNode);
    }
    
    /**
     * The spreadsheet path is stored relative via the inherited relativize. The macro, its
     * language, the flags and the context and exit addresses are copied unchanged from the node.
     */
    public IntegrationJobBean newBean() throws Exception {
        CalcJobBean jobBean = new CalcJobBean();
        jobBean.setSpreadsheet(relativize(applicationNode.getSpreadsheet()));
        jobBean.setMacro(applicationNode.getMacro());
        jobBean.setStoreInDir(applicationNode.isStoreInDir());
        jobBean.setDebugMode(applicationNode.isDebugMode());
        
        jobBean.setDirAddress(applicationNode.getDirAddress());
        jobBean.setIdAddress(applicationNode.getIdAddress());
        jobBean.setUserAddress(applicationNode.getUserAddress());
        jobBean.setPrjAddress(applicationNode.getPrjAddress());
        jobBean.setExitAddress(applicationNode.getExitAddress());
        jobBean.setMacroLanguage(applicationNode.getMacroLanguage());

        return jobBean;
    }

    /**
     * The label at index i names performTest(i), so reordering this array needs the same change in
     * performTest's switch.
     */
    public String[] getTestSet() {
        String[] testSet = {
            CalcNodeManager.getString("calc.test.open.workbook"),
            CalcNodeManager.getString("calc.test.named.ranges"),
            CalcNodeManager.getString("calc.test.double.type"),
            CalcNodeManager.getString("calc.test.string.type"),
            CalcNodeManager.getString("calc.test.array.type"),
            CalcNodeManager.getString("calc.test.matrix.type"),
            CalcNodeManager.getString("calc.test.close.workbook"),
        };
        return testSet;
    }
}
