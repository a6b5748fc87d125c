package com.ptc.pfc.pfcWindow;

/** Stand-in for Creo's J-Link RasterImageExportInstructions: an image's format, size in inches, resolution, depth. */
public class RasterImageExportInstructions
{
	final String format;
	final double height, width;
	DotsPerInch dotsPerInch = DotsPerInch.RASTERDPI_100;
	RasterDepth depth = RasterDepth.RASTERDEPTH_24;

	RasterImageExportInstructions(String format, double height, double width)
	{
		this.format = format;
		this.height = height;
		this.width = width;
	}

	public void SetDotsPerInch(DotsPerInch dotsPerInch)
	{
		this.dotsPerInch = dotsPerInch;
	}

	public void SetImageDepth(RasterDepth depth)
	{
		this.depth = depth;
	}
}
