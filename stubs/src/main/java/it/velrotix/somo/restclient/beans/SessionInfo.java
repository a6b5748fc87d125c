package it.velrotix.somo.restclient.beans;

/** Host stand-in: SessionInfo, what a new SOMO session is made of. */
public class SessionInfo extends DTO
{
	private String name;
	private String description;
	private int typeId;
	private Long projectVersionId;
	private Integer queueId;
	private String frontierNodeId;
	private String frontierSessionId;
	private int status;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId(int typeId)
	{
		this.typeId = typeId;
	}

	public Long getProjectVersionId()
	{
		return projectVersionId;
	}

	public void setProjectVersionId(Long projectVersionId)
	{
		this.projectVersionId = projectVersionId;
	}

	public Integer getQueueId()
	{
		return queueId;
	}

	public void setQueueId(Integer queueId)
	{
		this.queueId = queueId;
	}

	public String getFrontierNodeId()
	{
		return frontierNodeId;
	}

	public void setFrontierNodeId(String frontierNodeId)
	{
		this.frontierNodeId = frontierNodeId;
	}

	public String getFrontierSessionId()
	{
		return frontierSessionId;
	}

	public void setFrontierSessionId(String frontierSessionId)
	{
		this.frontierSessionId = frontierSessionId;
	}

	/** @return the session's status, a SessionStatus ordinal */
	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
