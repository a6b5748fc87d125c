/*
 * Builds the sh job bean from a workflow node and chooses its execution mode. newBean copies the
 * node's script, priority, output file name and optional variable names; the script path is
 * relativized. getExecutionMode forces fork mode when the node asks for it and otherwise uses the
 * superclass's choice. getTestSet returns localized test labels in the same order as
 * ShIntegration.performTest's steps.
 */
package it.velrotix.integration.sh.job;

import it.velrotix.integration.sh.workflow.ShNode;
import it.velrotix.integration.sh.workflow.library.ShNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class ShIntegrationHelper extends IntegrationHelper<ShNode>
{
    
    public ShIntegrationHelper(ShNode applicationNode)
    {
        super( applicationNode );
    }

    
	/**
	 * A new bean is built on every call; nothing is cached between calls.
	 */
	public IntegrationJobBean newBean( ) throws Exception
	{
		ShJobBean jobBean = new ShJobBean( );

		jobBean.setScriptFile( 
            relativize( applicationNode.getScriptFile( ) ));	
		jobBean.setPriority( applicationNode.getPriority( ) );	
		jobBean.setOutFilename( applicationNode.getOutFileName( ) );
        jobBean.setPwdVar( applicationNode.getPwdVar( ) );
        jobBean.setIdVar( applicationNode.getIdVar( ) );
        jobBean.setUserVar( applicationNode.getUserVar( ) );
        jobBean.setPrjVar( applicationNode.getPrjVar( ) );

		return jobBean;
	}

    @Override
    public JobDispatcher.ExecutionMode getExecutionMode()
    {
        if ( applicationNode.isFork() )
        {
            return JobDispatcher.ExecutionMode.FORK_MODE;
        }
        else
        {
            return super.getExecutionMode();
        }
    }

	/**
	 * Entry i labels step i of ShIntegration.performTest, so reordering this array would mislabel
	 * the results.
	 */
	public String[] getTestSet( )
	{
		String[] testSet = {ShNodeManager.getString( "sh.test.shell.exist" ), 
				  			ShNodeManager.getString( "sh.test.shell.version" ),
				  			ShNodeManager.getString( "sh.test.shell.environment" ), 
				  			ShNodeManager.getString( "sh.test.shell.architecture")}; 

		return testSet;
	}
}
