package it.velrotix.license;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Host stand-in: EngineLicenseTreeNode, the licence tree of a nested engine: the features its inner workflow's
 * nodes need (its first-level nodes), those of the engine itself and the concurrent designs it runs.
 */
public class EngineLicenseTreeNode extends LicenseTreeNode
{
	private final Set<String> engineScopeFeatures = new LinkedHashSet<String>();
	private int requiredNPE = 1;
	private int level;

	public EngineLicenseTreeNode(String name)
	{
		this(name, 0);
	}

	public EngineLicenseTreeNode(String name, int level)
	{
		super(name, level);
		this.level = level;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void addAllEngineScopeFeatures(java.util.Collection<String> features)
	{
		for (String feature : features)
		{
			addEngineScopeFeature(feature);
		}
	}

	/** @return the subtree of the node of that name, this tree when it is that node, or null */
	public EngineLicenseTreeNode getTreeForNode(String name)
	{
		if (getName().equals(name))
		{
			return this;
		}
		for (LicenseTreeNode child : getChildren())
		{
			EngineLicenseTreeNode found = child instanceof EngineLicenseTreeNode ? ((EngineLicenseTreeNode) child).getTreeForNode(name) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** @return the nodes directly under this engine */
	public List<LicenseTreeNode> getFirstLevelNodes()
	{
		return new ArrayList<LicenseTreeNode>(getChildren());
	}

	public Set<String> getEngineScopeFeatures()
	{
		return engineScopeFeatures;
	}

	/** Adds a feature the engine needs; a null one (none needed) adds none. */
	public void addEngineScopeFeature(String feature)
	{
		if (feature != null)
		{
			engineScopeFeatures.add(feature);
		}
	}

	public int getRequiredNPE()
	{
		return requiredNPE;
	}

	public void setRequiredNPE(int requiredNPE)
	{
		this.requiredNPE = requiredNPE;
	}
}
