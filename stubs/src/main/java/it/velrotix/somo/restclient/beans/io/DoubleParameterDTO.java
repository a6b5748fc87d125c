package it.velrotix.somo.restclient.beans.io;

/** Host stand-in: DoubleParameterDTO, a scalar parameter with its optional bounds and base. */
public class DoubleParameterDTO extends IOParameterDTO
{
	private Double lowerBound;
	private Double upperBound;
	private Integer base;

	public Double getLowerBound()
	{
		return lowerBound;
	}

	public void setLowerBound(Double lowerBound)
	{
		this.lowerBound = lowerBound;
	}

	public Double getUpperBound()
	{
		return upperBound;
	}

	public void setUpperBound(Double upperBound)
	{
		this.upperBound = upperBound;
	}

	public Integer getBase()
	{
		return base;
	}

	public void setBase(Integer base)
	{
		this.base = base;
	}
}
