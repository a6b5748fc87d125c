package it.velrotix.excel;

/** Host stand-in: VBProject of the workflow platform, a workbook's VBA project. */
public class VBProject
{
	private final References references = new References();
	private final VBComponents components = new VBComponents();

	public References getReferences()
	{
		return references;
	}

	public VBComponents getVBComponents()
	{
		return components;
	}

	public void safeRelease()
	{
	}
}
