package it.velrotix.somo.restclient.beans.io;

/** Host stand-in: VectorParameterDTO, a vector parameter with its dimension and optional bounds per component. */
public class VectorParameterDTO extends IOParameterDTO
{
	private int dimension;
	private Double[] lowerBounds;
	private Double[] upperBounds;

	public int getDimension()
	{
		return dimension;
	}

	public void setDimension(int dimension)
	{
		this.dimension = dimension;
	}

	/** @return the lower bound of component i, null when it has none */
	public Double getLowerBound(int i)
	{
		return lowerBounds == null || i >= lowerBounds.length ? null : lowerBounds[i];
	}

	/** @return the upper bound of component i, null when it has none */
	public Double getUpperBound(int i)
	{
		return upperBounds == null || i >= upperBounds.length ? null : upperBounds[i];
	}

	public void setBounds(Double[] lowerBounds, Double[] upperBounds)
	{
		this.lowerBounds = lowerBounds;
		this.upperBounds = upperBounds;
	}
}
