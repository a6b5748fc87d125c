package it.velrotix.excel;

/** Host stand-in: CodeModule of the workflow platform, the VBA code of a component. */
public class CodeModule
{
	private final StringBuilder code = new StringBuilder();

	/** Adds the code text after the module's code. */
	public void addFromString(String text)
	{
		code.append(text);
	}

	public String getCode()
	{
		return code.toString();
	}

	public void safeRelease()
	{
	}
}
