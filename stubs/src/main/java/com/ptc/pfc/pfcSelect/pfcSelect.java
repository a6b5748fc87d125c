package com.ptc.pfc.pfcSelect;

import com.ptc.pfc.pfcModelItem.ModelItem;

/** Stand-in for Creo's J-Link selection functions. */
public class pfcSelect
{
	/** @return a selection of the item (the component path is not kept: the stand-in has no paths) */
	public static Selection CreateModelItemSelection(ModelItem item, Object path)
	{
		return new Selection(item);
	}
}
