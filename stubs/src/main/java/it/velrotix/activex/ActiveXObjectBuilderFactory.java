package it.velrotix.activex;

/** Host stand-in: ActiveXObjectBuilderFactory of the workflow platform's COM bridge, which hands out the builder. */
public class ActiveXObjectBuilderFactory
{
	private static final ActiveXObjectBuilder DEFAULT = new ActiveXObjectBuilder();

	public static ActiveXObjectBuilder defaultBuilder()
	{
		return DEFAULT;
	}
}
