/*
 * Creates the job settings for a curve-fitting node. It forces fork mode when the node asks to
 * fork and otherwise uses the superclass's mode. It creates a new empty CurveFittingJobBean for
 * each job.
 */
package it.velrotix.integration.curvefitting.job;

import it.velrotix.integration.curvefitting.workflow.CurveFittingNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class CurveFittingIntegrationHelper extends IntegrationHelper<CurveFittingNode>{

    public CurveFittingIntegrationHelper(CurveFittingNode applicationNode){
        super(applicationNode);
    }

    @Override
    public JobDispatcher.ExecutionMode getExecutionMode(){
        if(applicationNode.isFork()){
            return JobDispatcher.ExecutionMode.FORK_MODE;
        }else{
            return super.getExecutionMode();
        }
    }

    public IntegrationJobBean newBean() throws Exception{
        return new CurveFittingJobBean();
    }

}
