package it.velrotix.somo.restclient.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Host stand-in: ProjectVersionDTO, one version of a SOMO project, shown by its number. */
public class ProjectVersionDTO extends DTO
{
	private Integer numVersion;
	private String owner;
	private Date creationTimestamp;
	private final List<RsmBasicInfoDTO> rsmList = new ArrayList<RsmBasicInfoDTO>();

	public Integer getNumVersion()
	{
		return numVersion;
	}

	public void setNumVersion(Integer numVersion)
	{
		this.numVersion = numVersion;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public Date getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Date creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public List<RsmBasicInfoDTO> getRsmList()
	{
		return rsmList;
	}

	@Override
	public String toString()
	{
		return String.valueOf(numVersion);
	}
}
