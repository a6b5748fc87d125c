package it.velrotix.excel;

/** Host stand-in: VBConstants of the workflow platform, the kinds of VBA components. */
public final class VBConstants
{
	public static final int vbext_ct_StdModule = 1;
	public static final int vbext_ct_ClassModule = 2;
	public static final int vbext_ct_MSForm = 3;
	public static final int vbext_ct_Document = 100;

	private VBConstants()
	{
	}
}
