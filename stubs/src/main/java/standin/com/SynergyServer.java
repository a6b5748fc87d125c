/*
 * Keeps one parsed project in memory: OpenProject clears it and rereads the file, returning false
 * without error when the path is not a file, and Project.OpenItemByName then picks the study that
 * StudyDoc, PropertyEditor and PlotManager read, so a study must be opened before they answer with
 * anything but null or no plots. Each returned object is an Obj whose calls go, by lower-cased
 * name, to a method here; GetNextPlot finds its place by asking the given plot for its name.
 */
package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jacob.com.SafeArray;

/**
 * Stand-in for Moldflow Synergy's COM application (ProgID synergy.Synergy), for the Moldflow node's introspection
 * through JACOB: it opens a stand-in project, the text file that the stand-in cscript's Synergy also reads (format
 * in the Moldflow Synergy section of stubs/bin/cscript), and answers what the project holds: a study's molding
 * process, analysis sequence and mesh type, its property sets (PropertyEditor.FindProperty(type, id), a field's
 * values and description) and its result plots (PlotManager). An object that is not there is an empty reference.
 */
public class SynergyServer extends Dispatch
{
	private final Map<String, Study> studies = new LinkedHashMap<String, Study>();
	private boolean open;
	private Study study;

	public SynergyServer(String progId)
	{
		super(progId);
	}

	/** One study of the project. */
	private static class Study
	{
		final Map<String, String> items = new LinkedHashMap<String, String>();
		final Map<String, Map<Integer, Object[]>> properties = new LinkedHashMap<String, Map<Integer, Object[]>>();
		final List<String> plots = new ArrayList<String>();
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "openproject":
			return openProject(new File(String.valueOf(args[0])));
		case "project":
			return open ? new Obj(this::project) : null;
		case "studydoc":
			return study == null ? null : new Obj(this::study);
		case "propertyeditor":
			return new Obj(this::propertyEditor);
		case "plotmanager":
			return new Obj(this::plotManager);
		default:
			return super.invoke(name, args);
		}
	}

	private boolean openProject(File file) throws ActiveXException
	{
		studies.clear();
		study = null;
		open = file.isFile();
		if (!open)
			return false;
		try
		{
			Study current = null;
			Map<Integer, Object[]> property = null;
			for (String line : Files.readAllLines(file.toPath()))
			{
				String item = line.split("['#]", 2)[0].trim();
				String[] words = item.split("\\s+", 2);
				String rest = words.length > 1 ? words[1].trim() : "";
				if (words[0].equals("study"))
					studies.put(rest, current = new Study());
				else if (current == null || item.isEmpty())
					continue;
				else if (words[0].matches("process|sequence|mesh"))
					current.items.put(words[0], rest);
				else if (words[0].equals("property"))
					current.properties.put(String.join(" ", rest.split("\\s+")), property = new LinkedHashMap<Integer, Object[]>());
				else if (words[0].equals("field"))
				{
					String[] head = rest.split("=", 2)[0].trim().split("\\s+", 2);
					String[] values = rest.split("=", 2)[1].trim().split("\\s+");
					double[] numbers = new double[values[0].isEmpty() ? 0 : values.length];
					for (int i = 0; i < numbers.length; i++)
						numbers[i] = Double.parseDouble(values[i]);
					property.put(Integer.valueOf(head[0]), new Object[] { head[1], numbers });
				}
				else if (words[0].equals("plot"))
					current.plots.add(rest.substring(0, rest.split("=", 2)[0].lastIndexOf(':')).trim());
			}
		}
		catch (Exception ex)
		{
			throw new ActiveXException("Cannot read the project " + file + ": " + ex);
		}
		return true;
	}

	private Object project(String name, Object[] args) throws ActiveXException
	{
		if (!name.equals("openitembyname"))
			throw new ActiveXException("Project has no method " + name);
		study = studies.get(String.valueOf(args[0]));
		return study != null;
	}

	private Object study(String name, Object[] args) throws ActiveXException
	{
		String key = name.equals("moldingprocess") ? "process" : name.equals("analysissequence") ? "sequence" : name.equals("meshtype") ? "mesh" : null;
		if (key == null)
			throw new ActiveXException("StudyDoc has no property " + name);
		return study.items.getOrDefault(key, "");
	}

	private Object propertyEditor(String name, Object[] args) throws ActiveXException
	{
		if (!name.equals("findproperty"))
			throw new ActiveXException("PropertyEditor has no method " + name);
		Map<Integer, Object[]> fields = study == null ? null : study.properties.get(args[0] + " " + args[1]);
		return fields == null ? null : new Obj((method, values) -> {
			Object[] field = fields.get(((Number) values[0]).intValue());
			if (method.equals("fielddescription"))
				return field == null ? "" : field[0];
			if (!method.equals("fieldvalues"))
				throw new ActiveXException("Property has no method " + method);
			return field == null ? null : new Obj((m, a) -> {
				SafeArray array = new SafeArray();
				array.fromDoubleArray((double[]) field[1]);
				return array;
			});
		});
	}

	private Object plotManager(String name, Object[] args) throws ActiveXException
	{
		List<String> plots = study == null ? new ArrayList<String>() : study.plots;
		int next = name.equals("getfirstplot") ? 0 : name.equals("getnextplot") ? plots.indexOf(plotName(args[0])) + 1 : -1;
		if (next < 0)
			throw new ActiveXException("PlotManager has no method " + name);
		if (next >= plots.size())
			return null;
		String plot = plots.get(next);
		return new Obj((m, a) -> plot);
	}

	private static String plotName(Object plot) throws ActiveXException
	{
		Object target = plot instanceof com.jacob.com.Dispatch ? ((com.jacob.com.Dispatch) plot).getTarget() : plot;
		return String.valueOf(((Dispatch) target).invoke("GetName", new Object[0]));
	}

	/** The way an object of the application answers a call: by its lower-case name. */
	private interface Call
	{
		Object call(String name, Object[] args) throws ActiveXException;
	}

	/** An object of the application. */
	private static class Obj extends Dispatch
	{
		private final Call call;

		Obj(Call call)
		{
			super("synergy.Synergy");
			this.call = call;
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			return call.call(name.toLowerCase(), args);
		}
	}
}
