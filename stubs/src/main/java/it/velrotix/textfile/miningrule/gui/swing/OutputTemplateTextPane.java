package it.velrotix.textfile.miningrule.gui.swing;

import it.velrotix.textfile.gui.swing.TemplateTextPane;
import it.velrotix.util.LineSeparator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Host stand-in: the text pane of the output template editor, showing the lines of the template read (its tail);
 * saving writes the whole template as it was read.
 */
public class OutputTemplateTextPane extends TemplateTextPane
{
	private static final long serialVersionUID = 1L;

	private String template;

	public OutputTemplateTextPane()
	{
		setEditable(false);
	}

	/** Sets the whole text of the template shown, lines ended by \n. */
	void setTemplate(String template)
	{
		this.template = template;
	}

	/** Writes the whole template now, each line ended by the separator, in the charset (the last argument is not used). */
	public void saveTemplateSync(File file, Charset charset, LineSeparator lineSeparator, Object progress) throws IOException
	{
		Files.write(file.toPath(), (template == null ? getText() : template).replace("\n", lineSeparator.getSeparator()).getBytes(charset));
	}
}
