/*
 * Keeps one SOMO session id per workflow node within a session and closes that session when the
 * job's engine is disposed. retrieveOutputs reads the id from the output bean and records it in
 * the session attributes. setupJob hands a recorded id to later jobs of the same node.
 * disposeEngine registers an action that marks the session TERMINATED if the job was killed,
 * otherwise COMPLETED.
 */
package it.velrotix.integration.somo.job;

import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.JobContext;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.somo.commons.types.SessionStatus;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SOMOBPJob extends DefaultJob
	{
		
	public static final String UNIQUE_SOMO_SESSION_ID = "somo.session.id.key";
	/**
	 * -1 means no id has been read yet. disposeEngine uses it to decide whether to call
	 * retrieveOutputs and whether to register the closure.
	 */
	long SOMOSessionId = -1;
	
	@Override
	protected SOMOBPBean retrieveOutputs() throws Exception
		{
		SOMOBPBean bean = (SOMOBPBean) super.retrieveOutputs();
		SOMOSessionId = bean.getSOMOSessionId();	
		Hashtable<String, Object> sessionAttributes = getSessionContext().getAttributes();
		// The key is the node name with the constant appended and no separator, so node "Opt1"
		// gives "Opt1somo.session.id.key".
		Long storedSOMOSessionId = (Long)sessionAttributes.get(getApplicationNode().getName() + UNIQUE_SOMO_SESSION_ID);
		
		// Only the first id seen for this node in the session is recorded. Later jobs keep that
		// one.
		if ( storedSOMOSessionId == null )
			{
			storedSOMOSessionId = SOMOSessionId;
			sessionAttributes.put(getApplicationNode().getName() + UNIQUE_SOMO_SESSION_ID, storedSOMOSessionId);
			}
		
		return bean;
		}
	
	@Override
	public void setupJob(JobContext jobContext) throws Exception
			{
			super.setupJob(jobContext);
			Hashtable<String, Object> sessionAttributes = getSessionContext().getAttributes();
			Long storedSOMOSessionId = (Long)sessionAttributes.get(getApplicationNode().getName() + UNIQUE_SOMO_SESSION_ID);
			
			if( storedSOMOSessionId != null )
				{
				((SOMOBPBean)getJobBean()).setSOMOSessionId(storedSOMOSessionId);
				}			
			}
	
	@Override
	public void disposeEngine()
		{
		if (SOMOSessionId == -1)
			{
			try
				{
				retrieveOutputs();
				}
			catch (Exception e)
				{
				Logger.getLogger(SOMOBPJob.class.getName()).log(Level.WARNING, e.getMessage(), e);
				}
			}
		
		super.disposeEngine();	
				
		// These are copied into finals because the Runnable runs later and must see the id and
		// kill flag as they are at disposal.
		final long id = SOMOSessionId;
		final boolean killed = isKilled;
		if (id != -1)
			{
			getSessionContext().addSessionDisposeAction(
				this, 
				"SOMO.session.closure"+id, 
				new Runnable()
					{
					@Override
					public void run()
						{
						try
							{
							SomoConnectionManager somoConnectionManager = ((SOMOBPNode) getNode()).getSomoConnectionManager();
							somoConnectionManager.changeSessionStatus(id, killed ? SessionStatus.TERMINATED.ordinal() : SessionStatus.COMPLETED.ordinal());
							}
						catch (Exception e)
							{
							Logger.getLogger(SOMOBPJob.class.getName()).log(Level.WARNING, e.getMessage(), e);
							}
						}
					}
				);
			}
		}
	
	}
