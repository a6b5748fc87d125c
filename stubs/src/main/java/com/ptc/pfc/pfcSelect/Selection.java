package com.ptc.pfc.pfcSelect;

import com.ptc.pfc.pfcModelItem.ModelItem;

/** Stand-in for Creo's J-Link Selection: a selected model item. */
public class Selection
{
	private final ModelItem item;

	Selection(ModelItem item)
	{
		this.item = item;
	}

	@Override
	public String toString()
	{
		return item.GetName();
	}
}
