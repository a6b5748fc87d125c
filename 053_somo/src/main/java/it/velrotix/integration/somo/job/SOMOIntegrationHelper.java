/*
 * Builds the job bean for a SOMO node run. Defaults come from the node's configuration and its
 * connection manager. When a job is attached, values stored in the root context's attributes
 * override the parent session id, URL, token and queue. Every bean built against the same root
 * context gets one shared random id, created on first use.
 */
package it.velrotix.integration.somo.job;

import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

public class SOMOIntegrationHelper extends IntegrationHelper<SOMOBPNode>
	{
		
	private static final String UNIQUE_MF_SOMO_SESSION_ID = "unique.mf.somo.session.id";
	
	/**
	 * This is static, so all helper instances serialize the get-or-create of the shared id.
	 * Without it, two helpers could each find no id and store different UUIDs.
	 */
	private static final Object MUTEX = new Object();

	public SOMOIntegrationHelper(SOMOBPNode applicationNode)
		{
		super(applicationNode);
		}
	
	@Override
	public IntegrationJobBean newBean() throws Exception
		{
		SOMOBPBean jobBean = new SOMOBPBean();
		//add workspace id, url, ecc..
		jobBean.setSomoUrl(applicationNode.getSomoConnectionManager().getConnectedUrl());
		jobBean.setToken(applicationNode.getSomoConnectionManager().getToken());
		jobBean.setWorkspaceId(applicationNode.getWorkspaceId());
		jobBean.setProjectId(applicationNode.getProjectId());
		jobBean.setVersionId(applicationNode.getProjectVersionId());
		jobBean.setProjectName(applicationNode.getProjectName());
		jobBean.setQueueId(applicationNode.getQueueId());
		// -1 stands for no parent. It is replaced only by a stored parent id greater than zero, so
		// a stored 0 keeps -1.
		jobBean.setParentSOMOSessionId(-1l);
		jobBean.setNodeName(applicationNode.getName());
		
		// Without a job nothing below runs, so the bean keeps the node defaults and gets no shared
		// id.
		if(job != null)
			{
			Hashtable<String, Object> sessionAttributes = job.getJobContext().getRootContext().getAttributes();
			if(sessionAttributes.get("somoParentSessionId") != null)
				{
				Long parentSessionId = (Long)sessionAttributes.get("somoParentSessionId");
				if(parentSessionId.compareTo(0l)>0)
					jobBean.setParentSOMOSessionId(parentSessionId);
				}
			if(sessionAttributes.get("somoUrl") != null)
				{
				jobBean.setSomoUrl((URL)sessionAttributes.get("somoUrl"));
				}
			if(sessionAttributes.get("somoUserToken") != null)
				{
				jobBean.setToken(((String)sessionAttributes.get("somoUserToken")));
				}
			if(sessionAttributes.get("somoQueue") != null)
				{
				jobBean.setQueueId((Integer)sessionAttributes.get("somoQueue"));
				}
			
			
		// Getting or creating the unique SOMO session ID for this session
		// - store the ID in Session Context
		// - add this information to Bean fed to the Job
		synchronized( MUTEX )
			{
			String uniqueSessionId = (String)sessionAttributes.get( UNIQUE_MF_SOMO_SESSION_ID );
			if( uniqueSessionId == null )
				{
					UUID uniqueId = UUID.randomUUID();
					uniqueSessionId = uniqueId.toString();
					sessionAttributes.put( UNIQUE_MF_SOMO_SESSION_ID, uniqueSessionId );
				}
			jobBean.setMFSOMOSessionId( uniqueSessionId );
			}
		}
		
		return jobBean;
		}

	}
