package it.velrotix.workflow.logic.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nanoxml.XMLElement;

/**
 * Host stand-in: LogicValidationReader, which reads the validation a workflow project (.prj, a zip)
 * saved with it: its entry {@code validation.xml},
 * {@code <VALIDATION><ERROR node="Calc">text</ERROR><WARNING node="..">text</WARNING></VALIDATION>}.
 * A project without the entry has no messages.
 */
public class LogicValidationReader
{
	public static final String ENTRY = "validation.xml";

	private final ArrayList<LogicValidationMessage> errors = new ArrayList<LogicValidationMessage>();
	private final List<LogicValidationMessage> warnings = new ArrayList<LogicValidationMessage>();

	/** Reads the messages of the project's validation entry. */
	public void importFromZip(File project) throws IOException
	{
		try (ZipFile zip = new ZipFile(project))
		{
			ZipEntry entry = zip.getEntry(ENTRY);
			if (entry == null)
			{
				return;
			}
			XMLElement xml = new XMLElement();
			xml.parseFromReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
			for (XMLElement child : xml.getChildren())
			{
				LogicValidationMessage message = new LogicValidationMessage(child.getStringAttribute("node"), child.getContent());
				("ERROR".equals(child.getName()) ? errors : warnings).add(message);
			}
		}
	}

	public ArrayList<LogicValidationMessage> getErrorMessages()
	{
		return errors;
	}

	public List<LogicValidationMessage> getWarningMessages()
	{
		return warnings;
	}
}
