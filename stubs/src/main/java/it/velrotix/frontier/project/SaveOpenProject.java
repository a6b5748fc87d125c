package it.velrotix.frontier.project;

import it.velrotix.frontier.design.DesignConstraint;
import it.velrotix.frontier.design.DesignObjective;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowProjectManager;
import it.velrotix.workflow.library.NodeLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import nanoxml.XMLElement;

/**
 * Host stand-in: SaveOpenProject, which opens a project file (.prj, a zip) into the host's project state and saves
 * it back. Of a project it reads: {@code workflow/metadata/geometry.xml} (the project's WORKFLOW element, its
 * workflow in a GEOMETRY child), {@code workflow/metadata/batch.xml} (its BATCH_MODE element), the design tables
 * {@code designs/doe.csv}, {@code designs/design.csv}, {@code designs/robust.csv} (FrontierDesignDB's CSV form) and
 * {@code designs/goals.xml}, the objectives, constraints and input bounds of their model:
 * <pre>
 * &lt;GOALS stochastic="false"&gt;&lt;INPUT name="x" lb="0" ub="1" value="0.5" base="0"/&gt;
 * &lt;OBJECTIVE name="minCost" variable="cost" type="-1"/&gt;&lt;CONSTRAINT name="c" variable="y" type="1" limit="2" tolerance="0"/&gt;&lt;/GOALS&gt;
 * </pre>
 * Saving writes the design tables back into the project file.
 */
public class SaveOpenProject
{
	private static final String[] TABLES = { "doe", "design", "robust" };

	private final File prjFile;
	private final File projectDir;

	public SaveOpenProject(File prjFile, File projectDir)
	{
		this.prjFile = prjFile;
		this.projectDir = projectDir;
	}

	public File getPrjFile()
	{
		return prjFile;
	}

	/** Opens the project: its workflow and run settings into ProjectXML, its design tables into FrontierDesignDB. */
	public void open(NodeLibrary library, boolean notify, WorkflowProjectManager manager) throws IOException, ClassNotFoundException
	{
		ProjectXML project = ProjectXML.getInstance();
		project.removeChildrenFromParent("WORKFLOW");
		project.removeChildrenFromParent("BATCH_MODE");
		try (ZipFile zip = new ZipFile(prjFile))
		{
			XMLElement workflow = read(zip, "workflow/metadata/geometry.xml");
			if (workflow != null)
			{
				project.addChild(workflow);
			}
			XMLElement batch = read(zip, "workflow/metadata/batch.xml");
			project.addChild(batch != null ? batch : new XMLElement("BATCH_MODE"));
			XMLElement goals = read(zip, "designs/goals.xml");
			for (String table : TABLES)
			{
				ZipEntry entry = zip.getEntry("designs/" + table + ".csv");
				FrontierDesignDB db = table(table);
				File csv = new File(projectDir, table + ".csv");
				if (entry != null)
				{
					Files.copy(zip.getInputStream(entry), csv.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
				else
				{
					Files.write(csv.toPath(), "id,category\n".getBytes(StandardCharsets.UTF_8));
				}
				FrontierDesignDB.read(db.getName(), csv);
				if (goals != null)
				{
					applyGoals(goals, table(table).getGoals());
				}
			}
		}
	}

	/** Saves the design tables back into the project file. */
	public void save(WorkflowGeometry geometry, boolean notify, WorkflowProjectManager manager) throws IOException
	{
		File saved = new File(prjFile.getPath() + ".new");
		try (ZipFile zip = new ZipFile(prjFile); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(saved)))
		{
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				if (!entry.getName().matches("designs/(doe|design|robust)\\.csv"))
				{
					out.putNextEntry(new ZipEntry(entry.getName()));
					zip.getInputStream(entry).transferTo(out);
				}
			}
			for (String table : TABLES)
			{
				out.putNextEntry(new ZipEntry("designs/" + table + ".csv"));
				java.io.StringWriter csv = new java.io.StringWriter();
				table(table).write(csv);
				out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		Files.move(saved.toPath(), prjFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	private static FrontierDesignDB table(String table)
	{
		return table.equals("doe") ? FrontierDesignDB.doeDB : table.equals("design") ? FrontierDesignDB.designDB : FrontierDesignDB.robustDB;
	}

	private static XMLElement read(ZipFile zip, String name) throws IOException
	{
		ZipEntry entry = zip.getEntry(name);
		if (entry == null)
		{
			return null;
		}
		XMLElement xml = new XMLElement();
		xml.parseFromReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
		return xml;
	}

	private static void applyGoals(XMLElement xml, Goals goals)
	{
		goals.setStochastic(xml.getBooleanAttribute("stochastic", false));
		for (XMLElement input : xml.getChildrenByTagName("INPUT"))
		{
			DesignInputVariable variable = goals.getInputVar(input.getStringAttribute("name"));
			if (variable != null)
			{
				variable.setLowerBound(Double.parseDouble(input.getStringAttribute("lb", "NaN")));
				variable.setUpperBound(Double.parseDouble(input.getStringAttribute("ub", "NaN")));
				variable.setValue(Double.parseDouble(input.getStringAttribute("value", "NaN")));
				variable.setBase(Integer.parseInt(input.getStringAttribute("base", "0")));
			}
		}
		for (XMLElement objective : xml.getChildrenByTagName("OBJECTIVE"))
		{
			goals.getObjectives().add(new DesignObjective(objective.getStringAttribute("name"), objective.getStringAttribute("variable"),
				Integer.parseInt(objective.getStringAttribute("type", "-1"))));
		}
		for (XMLElement constraint : xml.getChildrenByTagName("CONSTRAINT"))
		{
			goals.getConstraints().add(new DesignConstraint(constraint.getStringAttribute("name"), constraint.getStringAttribute("variable"),
				Integer.parseInt(constraint.getStringAttribute("type", "1")), Double.parseDouble(constraint.getStringAttribute("limit", "0")),
				Double.parseDouble(constraint.getStringAttribute("tolerance", "0"))));
		}
	}
}
