package it.velrotix.somo.restclient.beans.plan.io;

import it.velrotix.somo.restclient.beans.DTO;
import it.velrotix.somo.restclient.beans.io.IOParameterDTO;

/** Host stand-in: PlanIODTO, an IO parameter as the version's default plan uses it (a design parameter or not). */
public class PlanIODTO extends DTO
{
	private final IOParameterDTO ioParameterDTO;
	private final boolean parameter;

	public PlanIODTO(IOParameterDTO ioParameterDTO, boolean parameter)
	{
		this.ioParameterDTO = ioParameterDTO;
		this.parameter = parameter;
		setId(ioParameterDTO.getId());
	}

	public String getName()
	{
		return ioParameterDTO.getName();
	}

	public IOParameterDTO getIoParameterDTO()
	{
		return ioParameterDTO;
	}

	public boolean isParameter()
	{
		return parameter;
	}
}
