package it.velrotix.workflow.library;

import it.velrotix.util.props.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/** Host stand-in: AbstractIntegrationUtils, an integration's preferences: categories of properties and the icons of their tree path. */
public abstract class AbstractIntegrationUtils
{
	private final List<Category> categories = new ArrayList<Category>();
	private final Map<String, Icon> pathIcons = new HashMap<String, Icon>();

	public void addCategory(Category category)
	{
		categories.add(category);
	}

	public List<Category> getCategories()
	{
		return categories;
	}

	public void putPathClosedIcon(String[] path, Icon icon)
	{
		pathIcons.put(String.join("/", path) + "#closed", icon);
	}

	public void putPathOpenIcon(String[] path, Icon icon)
	{
		pathIcons.put(String.join("/", path) + "#open", icon);
	}

	public void putPathLeafIcon(String[] path, Icon icon)
	{
		pathIcons.put(String.join("/", path) + "#leaf", icon);
	}

}
