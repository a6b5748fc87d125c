package it.velrotix.excel;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: VBComponents of the workflow platform, the modules, classes and forms of a VBA project. */
public class VBComponents
{
	static final String THIS_WORKBOOK = "ThisWorkbook";

	private final List<VBComponent> components = new ArrayList<VBComponent>();

	VBComponents()
	{
		components.add(new VBComponent(VBConstants.vbext_ct_Document, THIS_WORKBOOK));
	}

	public List<String> getNames()
	{
		List<String> names = new ArrayList<String>();
		for (VBComponent component : components)
			names.add(component.getName());
		return names;
	}

	/** @return a new component of the kind, named after its kind and number */
	public VBComponent add(int type)
	{
		VBComponent component = new VBComponent(type, "Module" + (components.size() + 1));
		components.add(component);
		return component;
	}

	/** @return the component of that name */
	public VBComponent getItem(String name)
	{
		for (VBComponent component : components)
			if (component.getName().equals(name))
				return component;
		throw new IllegalArgumentException("No VBA component " + name);
	}

	public void safeRelease()
	{
	}
}
