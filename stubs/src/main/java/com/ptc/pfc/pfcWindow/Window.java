package com.ptc.pfc.pfcWindow;

import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;
import com.ptc.pfc.pfcModel.Model;
import com.ptc.pfc.pfcSession.Session;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for Creo's J-Link Window: the window showing a model. Its raster image is the model's values written
 * in black on white, of the size and resolution asked (an EPS: a PostScript page of that size with the values).
 */
public class Window
{
	private final Session session;
	private final Model model;

	public Window(Session session, Model model)
	{
		this.session = session;
		this.model = model;
	}

	public Model GetModel()
	{
		return model;
	}

	/** Writes the image into the file (relative: in the session's folder). */
	public void ExportRasterImage(String fileName, RasterImageExportInstructions instructions) throws XToolkitGeneralError
	{
		File file = session.resolve(fileName);
		String[] lines = model.values().split("\n");
		if (instructions.format.equals("eps"))
		{
			StringBuilder eps = new StringBuilder("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 "
					+ Math.round(instructions.width * 72) + " " + Math.round(instructions.height * 72)
					+ "\n/Helvetica findfont 10 scalefont setfont\n");
			for (int i = 0; i < lines.length; i++)
				eps.append("20 ").append(Math.round(instructions.height * 72) - 20 - 12 * i).append(" moveto (")
						.append(lines[i].replaceAll("([()\\\\])", "\\\\$1")).append(") show\n");
			Model.write(file, eps.append("showpage\n").toString());
			return;
		}
		int dpi = 100 * (instructions.dotsPerInch.getValue() + 1);
		BufferedImage image = new BufferedImage((int) Math.round(instructions.width * dpi),
				(int) Math.round(instructions.height * dpi), instructions.depth == RasterDepth.RASTERDEPTH_8
						? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.BLACK);
		for (int i = 0; i < lines.length; i++)
			graphics.drawString(lines[i], 20, 30 + 15 * i);
		graphics.dispose();
		try
		{
			if (!ImageIO.write(image, instructions.format, file))
				throw new XToolkitGeneralError("No writer of " + instructions.format + " images");
		}
		catch (IOException e)
		{
			throw new XToolkitGeneralError("Cannot write " + file + ": " + e);
		}
	}
}
