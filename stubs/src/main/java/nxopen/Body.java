package nxopen;

/** Stand-in for NX Open's Body: a body line of a stand-in part ({@code body NAME LAYER}). */
public class Body extends NXObject
{
	final String name;
	final int layer;

	Body(String name, int layer)
	{
		this.name = name;
		this.layer = layer;
	}
}
