package it.velrotix.util.props;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: PropertiesInfo of the workflow platform, the categories of properties a part offers the preferences. */
public class PropertiesInfo
{
	private final List<Category> categories = new ArrayList<Category>();

	public void addCategory(Category category)
	{
		categories.add(category);
	}
}
