package com.ptc.pfc.pfcPart;

import com.ptc.pfc.pfcSession.Session;
import com.ptc.pfc.pfcSolid.Solid;

import java.io.File;

/** Stand-in for Creo's J-Link Part: a stand-in model (see Model) in a .prt file. */
public class Part extends Solid
{
	public Part(Session session, File file, int relationId)
	{
		super(session, file, relationId);
	}
}
