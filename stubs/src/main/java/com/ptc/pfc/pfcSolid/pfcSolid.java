package com.ptc.pfc.pfcSolid;

/** Stand-in for Creo's J-Link solid functions. */
public class pfcSolid
{
	public static RegenInstructions RegenInstructions_Create(Boolean allowFixUI, Boolean forceRegen, Object window)
	{
		return new RegenInstructions();
	}
}
