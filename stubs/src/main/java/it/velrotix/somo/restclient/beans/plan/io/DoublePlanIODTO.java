package it.velrotix.somo.restclient.beans.plan.io;

import it.velrotix.somo.restclient.beans.io.IOParameterDTO;

/** Host stand-in: DoublePlanIODTO, a scalar in the default plan, constant or variable. */
public class DoublePlanIODTO extends PlanIODTO
{
	private final boolean constant;

	public DoublePlanIODTO(IOParameterDTO ioParameterDTO, boolean parameter, boolean constant)
	{
		super(ioParameterDTO, parameter);
		this.constant = constant;
	}

	public boolean isConstant()
	{
		return constant;
	}
}
