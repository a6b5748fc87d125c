package nxopen.features;

/** Stand-in for NX Open's BodyFeature: a feature that makes a body ({@code feature=EXTRUDE}...). */
public class BodyFeature extends Feature
{
	public BodyFeature(String type)
	{
		super(type);
	}
}
