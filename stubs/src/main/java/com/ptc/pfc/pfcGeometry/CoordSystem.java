package com.ptc.pfc.pfcGeometry;

import com.ptc.pfc.pfcModelItem.ModelItem;

/** Stand-in for Creo's J-Link CoordSystem: a coordinate system of a stand-in model (a {@code csys} line). */
public class CoordSystem extends ModelItem
{
	public CoordSystem(String name)
	{
		super(name);
	}
}
