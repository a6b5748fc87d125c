package com.ptc.pfc.pfcAssembly;

import com.ptc.pfc.pfcSession.Session;
import com.ptc.pfc.pfcSolid.Solid;

import java.io.File;

/** Stand-in for Creo's J-Link Assembly: a stand-in model (see Model) in a .asm file, holding its components. */
public class Assembly extends Solid
{
	public Assembly(Session session, File file, int relationId)
	{
		super(session, file, relationId);
	}
}
