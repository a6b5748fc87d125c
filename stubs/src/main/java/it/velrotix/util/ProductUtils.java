package it.velrotix.util;

/** Host stand-in: ProductUtils of the workflow platform, what the product says of itself. */
public class ProductUtils
{
	/** @return the product's name and version, as the logs show it */
	public static String getProductInfo()
	{
		return "Velrotix host stand-in 1.0";
	}
}
