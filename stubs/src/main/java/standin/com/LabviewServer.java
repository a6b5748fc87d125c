package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the LabVIEW COM automation server (ProgID Labview.Application), with no window. A stand-in VI is a
 * text file of terminals, one a line (blank lines and lines starting with <code>#</code> are skipped):
 * <pre>
 * control NAME TYPE [= EXPRESSION]     a front-panel control and its default value
 * indicator NAME TYPE = EXPRESSION     an indicator, set by Run
 * </pre>
 * TYPE is dbl, single, i8, i16, i32, i64, u8, boolean, string or path, followed by [] for a 1D and [][] for a 2D
 * array; EXPRESSION is JavaScript (Rhino) over the terminals above it (an array: a JavaScript array, of rows for 2D).
 * GetControlValue and SetControlValue read and write a terminal as a Variant of its type, Run evaluates the
 * indicators in order from the control values, PrintVIToText writes the VI's report (its controls and indicators with
 * their data types) and ExportVIStrings the terminals' names as XML. A stand-in project (.lvproj) is XML: a
 * <code>Project</code> element holding <code>Item</code> elements (attributes Name, Type; a VI's URL, relative to
 * the project file), nested as folders; its Root item is the Project element itself.
 */
public class LabviewServer extends Dispatch
{
	private final Map<String, Vi> vis = new LinkedHashMap<>();
	private final List<Dispatch> projects = new ArrayList<>();

	public LabviewServer(String progId)
	{
		super(progId);
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "version":
			// the version of the COM interface this stand-in plays
			return "12.0";
		case "getvireference":
			return vi(new File((String) args[0]));
		case "openproject":
			Dispatch project = item(new File((String) args[0]), null);
			projects.add(project);
			return project;
		case "allprojects":
			SafeArray array = new SafeArray((short) 12, projects.size());
			for (int i = 0; i < projects.size(); i++)
				array.setVariant(i, new Variant(projects.get(i)));
			return array;
		case "quit":
			vis.clear();
			projects.clear();
			return null;
		default:
			return super.invoke(name, args);
		}
	}

	private Vi vi(File file) throws ActiveXException
	{
		Vi vi = vis.get(file.getAbsolutePath());
		if (vi == null)
			vis.put(file.getAbsolutePath(), vi = new Vi(file));
		return vi;
	}

	/** @return the project item of element (the project's root element when null) */
	private Dispatch item(File projectFile, Element element) throws ActiveXException
	{
		Element item;
		try
		{
			item = element != null ? element
				: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(projectFile).getDocumentElement();
		}
		catch (Exception ex)
		{
			throw new ActiveXException("Cannot open the project " + projectFile + ": " + ex.getMessage());
		}
		boolean root = element == null;
		return new Dispatch("Labview.ProjectItem")
		{
			@Override
			public Object invoke(String name, Object[] args) throws ActiveXException
			{
				switch (name.toLowerCase())
				{
				case "root":
					return item(projectFile, item);
				case "name":
				case "displayname":
					return root ? projectFile.getName() : item.getAttribute("Name");
				case "typestring":
					return root ? "Project" : item.getAttribute("Type");
				case "children":
					List<Element> children = new ArrayList<>();
					for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling())
						if (child instanceof Element && "Item".equals(child.getNodeName()))
							children.add((Element) child);
					SafeArray array = new SafeArray((short) 12, children.size());
					for (int i = 0; i < children.size(); i++)
						array.setVariant(i, new Variant(item(projectFile, children.get(i))));
					return array;
				case "vi":
					return vi(new File(projectFile.getParentFile(), item.getAttribute("URL")));
				case "close":
					projects.remove(this);
					return null;
				default:
					return super.invoke(name, args);
				}
			}
		};
	}

	/** A terminal of a VI: its kind, name, type, dimensions, expression and value. */
	private static class Terminal
	{
		boolean control;
		String name;
		String type;
		int dims;
		String expression;
		Object value;
	}

	/** A loaded VI. */
	private static class Vi extends Dispatch
	{
		private final File file;
		private final Map<String, Terminal> terminals = new LinkedHashMap<>();
		private boolean frontPanel;

		Vi(File file) throws ActiveXException
		{
			super("Labview.VirtualInstrument");
			this.file = file;
			List<String> lines;
			try
			{
				lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot open the VI " + file + ": " + ex);
			}
			for (String line : lines)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] definition = line.split("=", 2);
				String[] words = definition[0].trim().split("\\s+");
				if (words.length != 3 || !words[0].matches("control|indicator"))
					throw new ActiveXException(file.getName() + ": not a terminal: " + line);
				Terminal terminal = new Terminal();
				terminal.control = words[0].equals("control");
				terminal.name = words[1];
				terminal.type = words[2].replace("[]", "");
				terminal.dims = (words[2].length() - terminal.type.length()) / 2;
				terminal.expression = definition.length > 1 ? definition[1].trim() : null;
				terminals.put(terminal.name, terminal);
			}
			evaluate(true);
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			switch (name.toLowerCase())
			{
			case "name":
				return file.getName();
			case "getcontrolvalue":
				return toVariant(terminal((String) args[0]));
			case "setcontrolvalue":
				Terminal terminal = terminal((String) args[0]);
				terminal.value = fromVariant(terminal, (Variant) args[1]);
				return null;
			case "run":
				evaluate(false);
				return null;
			case "abort":
				return null;
			case "openfrontpanel":
				frontPanel = args.length == 0 || (Boolean) args[0];
				return frontPanel;
			case "printvitotext":
				printVIToText(new File((String) args[0]), (Boolean) args[1]);
				return null;
			case "exportvistrings":
				exportVIStrings(new File((String) args[0]));
				return null;
			default:
				return super.invoke(name, args);
			}
		}

		private Terminal terminal(String name) throws ActiveXException
		{
			Terminal terminal = terminals.get(name);
			if (terminal == null)
				throw new ActiveXException(file.getName() + " has no control or indicator " + name);
			return terminal;
		}

		/** Evaluates the controls' defaults (when loading) or the indicators (on Run), in order. */
		private void evaluate(boolean defaults) throws ActiveXException
		{
			Context cx = Context.enter();
			try
			{
				Scriptable scope = cx.initStandardObjects();
				for (Terminal terminal : terminals.values())
				{
					if (terminal.control != defaults || terminal.expression == null)
					{
						if (terminal.value != null)
							ScriptableObject.putProperty(scope, terminal.name, toScript(cx, scope, terminal.value));
						continue;
					}
					Object result = cx.evaluateString(scope, terminal.expression, file.getName(), 1, null);
					terminal.value = fromScript(terminal, result);
					ScriptableObject.putProperty(scope, terminal.name, toScript(cx, scope, terminal.value));
				}
			}
			catch (RhinoException ex)
			{
				throw new ActiveXException(file.getName() + ": " + ex.getMessage());
			}
			finally
			{
				Context.exit();
			}
		}

		/** The report of the VI: its controls and indicators, numbered from 1, with their data types. */
		private void printVIToText(File report, boolean append) throws ActiveXException
		{
			StringBuilder text = new StringBuilder();
			text.append(file.getName()).append("\n\nVI Information:\nLast modified: ")
				.append(new java.util.Date(file.lastModified())).append("\n\nControls and Indicators:\n\n");
			int index = 1;
			for (Terminal terminal : terminals.values())
			{
				text.append(terminal.control ? "Control" : "Indicator").append(" #").append(index++).append(":")
					.append(terminal.name).append("\n\nData Type: ");
				if (terminal.dims > 0)
					text.append(terminal.dims).append("D array of ");
				text.append(typeText(terminal.type)).append("\n\n");
			}
			text.append("List of SubVIs\n");
			try
			{
				Files.writeString(report.toPath(), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot write " + report + ": " + ex);
			}
		}

		private static String typeText(String type)
		{
			switch (type)
			{
			case "dbl":
				return "Double [64-bit real (~15 digit precision)]";
			case "single":
				return "Single [32-bit real (~6.5 digit precision)]";
			case "i8":
				return "Byte [8-bit integer (-128 to 127)]";
			case "u8":
				return "Unsigned Byte [8-bit integer (0 to 255)]";
			case "i16":
				return "Word [16-bit integer (-32768 to 32767)]";
			case "i32":
				return "Long [32-bit integer]";
			case "i64":
				return "Quad [64-bit integer]";
			case "boolean":
				return "Boolean (TRUE or FALSE)";
			case "path":
				return "Path";
			default:
				return "String";
			}
		}

		/** The terminals' names, one CONTROL element each, in the report's order. */
		private void exportVIStrings(File xml) throws ActiveXException
		{
			try (PrintWriter out = new PrintWriter(xml, StandardCharsets.UTF_8))
			{
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.println("<VI name=\"" + file.getName() + "\">");
				int id = 1;
				for (Terminal terminal : terminals.values())
					out.println("<CONTROL ID=\"" + id++ + "\" type=\"" + terminal.type + "\" name=\"" + terminal.name + "\">");
				out.println("</VI>");
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot write " + xml + ": " + ex);
			}
		}
	}

	/** @return the variant type of a terminal's elements */
	private static short vt(String type)
	{
		switch (type)
		{
		case "single":
			return 4;
		case "i8":
			return 16;
		case "u8":
			return 17;
		case "i16":
			return 2;
		case "i32":
			return 3;
		case "i64":
			return 20;
		case "boolean":
			return 11;
		case "string":
		case "path":
			return 8;
		default:
			return 5;
		}
	}

	/** The terminal's value as a Variant of its type (an array as a SafeArray). */
	private static Variant toVariant(Terminal terminal)
	{
		short vt = vt(terminal.type);
		Object value = terminal.value;
		if (terminal.dims == 0)
		{
			if (vt == 8 || vt == 11 || value == null)
				return new Variant(value);
			Variant variant = new Variant(((Number) value).doubleValue());
			variant.changeType(vt);
			return variant;
		}
		double[][] matrix = value instanceof double[] ? column((double[]) value) : (double[][]) value;
		SafeArray array = terminal.dims == 1 ? new SafeArray(vt, matrix.length)
			: new SafeArray(vt, matrix.length, matrix.length == 0 ? 0 : matrix[0].length);
		for (int i = 0; i < matrix.length; i++)
			for (int j = 0; j < matrix[i].length; j++)
			{
				double x = matrix[i][j];
				switch (vt)
				{
				case 11:
					array.setBoolean(i, j, x != 0);
					break;
				case 4:
					array.setFloat(i, j, (float) x);
					break;
				case 16:
				case 17:
					array.setByte(i, j, (byte) (long) x);
					break;
				case 2:
					array.setShort(i, j, (short) x);
					break;
				case 3:
					array.setInt(i, j, (int) x);
					break;
				case 20:
					array.setLong(i, j, (long) x);
					break;
				default:
					array.setDouble(i, j, x);
				}
			}
		return new Variant(array);
	}

	private static double[][] column(double[] vector)
	{
		double[][] matrix = new double[vector.length][];
		for (int i = 0; i < vector.length; i++)
			matrix[i] = new double[] { vector[i] };
		return matrix;
	}

	/** The value a Variant gives a terminal: a number, text, boolean, or a double[] or double[][] for an array. */
	private static Object fromVariant(Terminal terminal, Variant variant) throws ActiveXException
	{
		Object value = variant.getValue();
		boolean unsigned = variant.getvt() % 8192 == 17;
		if (!(value instanceof SafeArray))
		{
			if (value instanceof Number)
				return unsigned ? (double) (((Number) value).byteValue() & 0xFF) : ((Number) value).doubleValue();
			return value;
		}
		SafeArray array = (SafeArray) value;
		double[][] matrix = new double[array.getRows()][array.getCols()];
		for (int i = 0; i < matrix.length; i++)
			for (int j = 0; j < matrix[i].length; j++)
				matrix[i][j] = array.getvt() == 11 ? (array.getBoolean(i, j) ? 1 : 0)
					: unsigned ? array.getByte(i, j) & 0xFF : array.getDouble(i, j);
		if (array.getNumDim() == 2)
			return matrix;
		double[] vector = new double[matrix.length];
		for (int i = 0; i < vector.length; i++)
			vector[i] = matrix[i][0];
		return vector;
	}

	private static Object toScript(Context cx, Scriptable scope, Object value)
	{
		if (value instanceof double[])
		{
			double[] vector = (double[]) value;
			Object[] items = new Object[vector.length];
			for (int i = 0; i < vector.length; i++)
				items[i] = vector[i];
			return cx.newArray(scope, items);
		}
		if (!(value instanceof double[][]))
			return value;
		double[][] matrix = (double[][]) value;
		Object[] rows = new Object[matrix.length];
		for (int i = 0; i < matrix.length; i++)
			rows[i] = toScript(cx, scope, matrix[i]);
		return cx.newArray(scope, rows);
	}

	/** A script's result as the terminal holds it. */
	private static Object fromScript(Terminal terminal, Object result) throws ActiveXException
	{
		if (terminal.dims == 0)
		{
			if (vt(terminal.type) == 8)
				return Context.toString(result);
			if (vt(terminal.type) == 11)
				return Context.toBoolean(result);
			return Context.toNumber(result);
		}
		if (!(result instanceof NativeArray))
			throw new ActiveXException(terminal.name + " is not an array: " + Context.toString(result));
		NativeArray array = (NativeArray) result;
		if (terminal.dims == 1)
		{
			double[] vector = new double[array.size()];
			for (int i = 0; i < vector.length; i++)
				vector[i] = Context.toNumber(array.get(i));
			return vector;
		}
		double[][] matrix = new double[array.size()][];
		for (int i = 0; i < matrix.length; i++)
		{
			NativeArray row = (NativeArray) array.get(i);
			matrix[i] = new double[row.size()];
			for (int j = 0; j < matrix[i].length; j++)
				matrix[i][j] = Context.toNumber(row.get(j));
		}
		return matrix;
	}
}
