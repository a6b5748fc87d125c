package it.velrotix.integration.calculator.job;

import it.velrotix.integration.calculator.workflow.CalculatorNode;
import it.velrotix.integration.calculator.workflow.library.CalculatorNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

/**
 * The integration helper for the calculator nodes.
 */
public class CalculatorIntegrationHelper
        extends IntegrationHelper<CalculatorNode> {

    /**
     * Create an helper for the calculator node.
     *
     * @param applicationNode the calculator node for which to create
     *                        the helper.
     */
    public CalculatorIntegrationHelper( CalculatorNode applicationNode) {
        // The node supplies the script settings that newBean copies into each job bean.
        super(applicationNode);
    }

    /**
     * Create a new input bean for the calculator node.
     *
     * @return the new bean
     * @throws Exception if the bean cannot be instantiated
     */
    public IntegrationJobBean newBean() throws Exception {
        CalculatorJobBean jobBean = new CalculatorJobBean();

        // The script path is stored relative, so the bean does not depend on the absolute location
        // of the node's file.
        jobBean.setScriptFile(
            relativize(getApplicationNode().getScriptFile()));
        jobBean.setCharset(getApplicationNode().getCharset());
        // These names may be null; setInputValues then skips that predefined variable.
        jobBean.setPwdVar(getApplicationNode().getPwdVar());
        jobBean.setIdVar(getApplicationNode().getIdVar());
        jobBean.setUserVar(getApplicationNode().getUserVar());
        jobBean.setPrjVar(getApplicationNode().getPrjVar());

        return jobBean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobDispatcher.ExecutionMode getExecutionMode() {
        // The node's fork flag forces fork mode. Otherwise the superclass default applies, which
        // also determines whether kill exits the JVM.
        if (applicationNode.isFork()) {
            return JobDispatcher.ExecutionMode.FORK_MODE;
        } else {
            return super.getExecutionMode();
        }
    }

    /**
     * {@inheritDoc}
     */
    public String[] getTestSet() {
        // The order and length must match the step cases in CalculatorIntegration.performTest (0
        // to 4).
        String[] testSet =
            new String[] {
                CalculatorNodeManager.getString("calculator.test.version"),
                CalculatorNodeManager.getString("calculator.test.double.type"),
                CalculatorNodeManager.getString("calculator.test.string.type"),
                CalculatorNodeManager.getString("calculator.test.array.type"),
                CalculatorNodeManager.getString("calculator.test.matrix.type")
            };
        return testSet;
    }
}
