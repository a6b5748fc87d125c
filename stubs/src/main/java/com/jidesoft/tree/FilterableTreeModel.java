package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Stand-in for JIDE's commercial FilterableTreeModel (not in jide-oss): the nodes of a tree model, less those its
 * filters hide while they are applied. A node one filter hides stays when a node below it stays.
 */
public class FilterableTreeModel extends DefaultTreeModel
{
	private static final long serialVersionUID = 1L;

	private final List<Filter<Object>> filters = new ArrayList<Filter<Object>>();
	private boolean filtersApplied;

	public FilterableTreeModel(TreeModel model)
	{
		super((TreeNode) model.getRoot());
	}

	@SuppressWarnings("unchecked")
	public void addFilter(Filter<?> filter)
	{
		filters.add((Filter<Object>) filter);
	}

	/** Filters the tree again. */
	public void refresh()
	{
		reload();
	}

	public void clearFilters()
	{
		filters.clear();
	}

	/** Applies the filters or not, and tells the tree. */
	public void setFiltersApplied(boolean filtersApplied)
	{
		this.filtersApplied = filtersApplied;
		reload();
	}

	private boolean isShown(Object node)
	{
		if (!filtersApplied)
			return true;
		for (int i = 0; i < super.getChildCount(node); i++)
			if (isShown(super.getChild(node, i)))
				return true;
		for (Filter<Object> filter : filters)
			if (filter.isValueFiltered(node))
				return false;
		return true;
	}

	private List<Object> shownChildren(Object parent)
	{
		List<Object> children = new ArrayList<Object>();
		for (int i = 0; i < super.getChildCount(parent); i++)
			if (isShown(super.getChild(parent, i)))
				children.add(super.getChild(parent, i));
		return children;
	}

	@Override
	public int getChildCount(Object parent)
	{
		return shownChildren(parent).size();
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		return shownChildren(parent).get(index);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		return shownChildren(parent).indexOf(child);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return super.getChildCount(node) == 0;
	}
}
