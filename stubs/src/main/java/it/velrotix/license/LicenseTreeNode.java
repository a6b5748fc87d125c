package it.velrotix.license;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Host stand-in: LicenseTreeNode, one node of the tree of licensed features a workflow needs: its name, level, features and children. */
public class LicenseTreeNode
{
	private final String name;
	private final int level;
	private final Set<String> features = new LinkedHashSet<String>();
	private final List<LicenseTreeNode> children = new ArrayList<LicenseTreeNode>();

	public LicenseTreeNode(String name, int level)
	{
		this.name = name;
		this.level = level;
	}

	public void addChild(LicenseTreeNode child)
	{
		if (child != null)
		{
			children.add(child);
		}
	}

	public void addAllFeatures(Collection<String> keys)
	{
		features.addAll(keys);
	}

	/** Adds a feature; a null key (no licence needed) adds none. */
	public void addFeatureKey(String key)
	{
		if (key != null)
		{
			features.add(key);
		}
	}

	public String getName()
	{
		return name;
	}

	public int getLevel()
	{
		return level;
	}

	public Set<String> getFeatures()
	{
		return features;
	}

	public List<LicenseTreeNode> getChildren()
	{
		return children;
	}
}
