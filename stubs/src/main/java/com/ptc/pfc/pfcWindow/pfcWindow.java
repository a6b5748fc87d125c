/*
 * Each factory returns the plain RasterImageExportInstructions tagged with a format name, whereas
 * J-Link returns a subclass for each format.
 */
package com.ptc.pfc.pfcWindow;

/** Stand-in for Creo's J-Link window functions: the raster image exports. */
public class pfcWindow
{
	public static RasterImageExportInstructions JPEGImageExportInstructions_Create(double height, double width)
	{
		return new RasterImageExportInstructions("jpeg", height, width);
	}

	public static RasterImageExportInstructions TIFFImageExportInstructions_Create(double height, double width)
	{
		return new RasterImageExportInstructions("tiff", height, width);
	}

	public static RasterImageExportInstructions BitmapImageExportInstructions_Create(double height, double width)
	{
		return new RasterImageExportInstructions("bmp", height, width);
	}

	public static RasterImageExportInstructions EPSImageExportInstructions_Create(double height, double width)
	{
		return new RasterImageExportInstructions("eps", height, width);
	}
}
