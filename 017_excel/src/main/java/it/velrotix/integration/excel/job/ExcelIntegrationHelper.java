/*
 * Converts a configured Excel workflow node into an ExcelJobBean and supplies the display names of
 * the Excel checks. newBean reads the node's workbook, macro, flags, spreadsheet addresses and
 * formula calculation mode through its getters, and copies each one into a new bean. The node is
 * passed in once through the constructor and read only when newBean is called, so the bean
 * reflects the node's state at that moment.
 */
package it.velrotix.integration.excel.job;

import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

/**
* Excel Integration Helper. Builds the Excel job bean from the attributes
* of the Excel node.
*/
public class ExcelIntegrationHelper extends IntegrationHelper<ExcelNode> {

    /**
     * The node is stored by the superclass and read later as applicationNode; nothing is copied
     * here.
     */
    public ExcelIntegrationHelper(ExcelNode applicationNode) {
        super(applicationNode);
    }

    /**
     * Each call builds a new bean, so later edits to the node do not change beans that were built
     * earlier.
     */
    public IntegrationJobBean newBean() throws Exception {
        ExcelJobBean jobBean = new ExcelJobBean();
        // The workbook URI goes through the inherited relativize step before it is stored; every
        // other value is copied as it is.
        jobBean.setWorkbook(relativize(applicationNode.getWorkbook()));
        jobBean.setMacro(applicationNode.getMacro());
        jobBean.setAutoRun(applicationNode.isAutoRun());
        jobBean.setStoreInDir(applicationNode.isStoreInDir());
        jobBean.setDirAddress(applicationNode.getDirAddress());
        jobBean.setIdAddress(applicationNode.getIdAddress());
        jobBean.setUserAddress(applicationNode.getUserAddress());
        jobBean.setPrjAddress(applicationNode.getPrjAddress());
        jobBean.setExitAddress(applicationNode.getExitAddress());
        jobBean.setFormulaCalculationMode(applicationNode.getFormulaCalculationMode());
        return jobBean;
    }

    /**
     * @return names of the Excel tests.
     */
    public String[] getTestSet() {
        // Builds a new array of twelve names from resource strings on each call, so a caller may
        // change the array without affecting later calls.
        String[] testSet = {
            ExcelNodeManager.getString("excel.test.version"),
            ExcelNodeManager.getString("excel.test.addins"),
            ExcelNodeManager.getString("excel.test.registered.functions"),
            ExcelNodeManager.getString("excel.test.change.tmp.dir"),
            ExcelNodeManager.getString("excel.test.open.workbook"),
            ExcelNodeManager.getString("excel.test.named.ranges"),
            ExcelNodeManager.getString("excel.test.double.type"),
            ExcelNodeManager.getString("excel.test.string.type"),
            ExcelNodeManager.getString("excel.test.array.type"),
            ExcelNodeManager.getString("excel.test.matrix.type"),
            ExcelNodeManager.getString("excel.test.close.workbook"),
            ExcelNodeManager.getString("excel.test.change.original.dir")
        };
        return testSet;
    }
}
