package it.velrotix.integration.somo.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URL;

/**
 * The bean of a SOMO node's job: where the SOMO server is and the user's token, the project
 * version to run with its queue, and the SOMO sessions the job runs in. A session id of 0 or less
 * (-1) means none yet.
 */
public class SOMOBPBean extends IntegrationJobBean
	{
	private static final long serialVersionUID = 1L;

	private URL somoUrl;
	private String token;
	private Long workspaceId;
	private Long projectId;
	private Long versionId;
	private Integer queueId;
	private long parentSOMOSessionId = -1;
	private long SOMOSessionId = -1;
	private String MFSOMOSessionId;

	public URL getSomoUrl()
		{
		return somoUrl;
		}

	public void setSomoUrl(URL somoUrl)
		{
		this.somoUrl = somoUrl;
		}

	public String getToken()
		{
		return token;
		}

	public void setToken(String token)
		{
		this.token = token;
		}

	public void setWorkspaceId(Long workspaceId)
		{
		this.workspaceId = workspaceId;
		}

	public void setProjectId(Long projectId)
		{
		this.projectId = projectId;
		}

	public Long getVersionId()
		{
		return versionId;
		}

	public void setVersionId(Long versionId)
		{
		this.versionId = versionId;
		}

	public Integer getQueueId()
		{
		return queueId;
		}

	public void setQueueId(Integer queueId)
		{
		this.queueId = queueId;
		}

	/** @return the id of the SOMO session of the parent run, -1 for none */
	public long getParentSOMOSessionId()
		{
		return parentSOMOSessionId;
		}

	public void setParentSOMOSessionId(long parentSOMOSessionId)
		{
		this.parentSOMOSessionId = parentSOMOSessionId;
		}

	/** @return the key that the host's session is known by on the SOMO server */
	public String getMFSOMOSessionId()
		{
		return MFSOMOSessionId;
		}

	public void setMFSOMOSessionId(String MFSOMOSessionId)
		{
		this.MFSOMOSessionId = MFSOMOSessionId;
		}

	/** @return the id of the SOMO session the job's designs run in, 0 or less for none yet */
	public long getSOMOSessionId()
		{
		return SOMOSessionId;
		}

	public void setSOMOSessionId(long SOMOSessionId)
		{
		this.SOMOSessionId = SOMOSessionId;
		}
	}
