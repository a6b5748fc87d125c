package it.velrotix.excel;

/** Host stand-in: VBComponent of the workflow platform, a module, class or form of a VBA project. */
public class VBComponent
{
	private final int type;
	private final CodeModule codeModule = new CodeModule();
	private String name;

	VBComponent(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public CodeModule getCodeModule()
	{
		return codeModule;
	}

	public void safeRelease()
	{
	}
}
