package com.ptc.pfc.pfcSolid;

/** Stand-in for Creo's J-Link RegenInstructions: how to regenerate (the stand-in regenerates one way). */
public class RegenInstructions
{
	RegenInstructions()
	{
	}
}
