package it.velrotix.somo.restclient.beans.plan.io;

import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.beans.io.VectorParameterDTO;

/** Host stand-in: VectorPlanIODTO, a vector in the default plan, each component constant or variable. */
public class VectorPlanIODTO extends PlanIODTO
{
	private final boolean[] constant;

	public VectorPlanIODTO(IOParameterDTO ioParameterDTO, boolean parameter, boolean[] constant)
	{
		super(ioParameterDTO, parameter);
		this.constant = constant;
	}

	public int getDimension()
	{
		return ((VectorParameterDTO) getIoParameterDTO()).getDimension();
	}

	public boolean isConstant(int i)
	{
		return constant[i];
	}
}
