package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;
import it.velrotix.activex.SafeArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the Mathcad COM automation server (ProgID Mathcad.Application): the application keeps its open
 * worksheets in memory, with no window. A stand-in worksheet is a text file of definitions, one a line,
 * <code>name := expression</code> (the expression in JavaScript, run by Rhino, over the names defined before it;
 * lines starting with <code>//</code> and blank lines are skipped). SetValue gives a variable a value (a number,
 * a text, a SafeArray: a one-column array is a vector, a JavaScript array, else an array of rows) that stands
 * before the definitions and replaces the sheet's own definition of that name; Recalculate (also run on Open, and
 * after each SetValue while calculation is automatic, option 0) evaluates the definitions in order (one in error
 * has no value, its error is GetValue's); GetValue reads a computed value (Real, AsString, Rows, Cols, GetElement(row, col): a value); SaveAs writes the sheet with the
 * values set as its first definitions.
 */
public class MathcadServer extends Dispatch
{
	private final List<Sheet> worksheets = new ArrayList<>();
	private final Dispatch worksheetsCollection;
	private boolean visible;
	private boolean running = true;

	public MathcadServer(String progId)
	{
		super(progId);
		worksheetsCollection = new Dispatch(progId + ".Worksheets")
		{
			@Override
			public Object invoke(String name, Object[] args) throws ActiveXException
			{
				switch (name.toLowerCase())
				{
				case "open":
					Sheet sheet = new Sheet(new File((String) args[0]));
					worksheets.add(sheet);
					return sheet;
				case "count":
					return worksheets.size();
				case "item":
					return worksheets.get(((Number) args[0]).intValue() - 1);
				default:
					return super.invoke(name, args);
				}
			}
		};
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		if (!running)
			throw new ActiveXException(getProgId() + " has quit");
		switch (name.toLowerCase())
		{
		case "worksheets":
			return worksheetsCollection;
		case "activeworksheet":
			if (worksheets.isEmpty())
				throw new ActiveXException("No worksheet is open");
			return worksheets.get(worksheets.size() - 1);
		case "visible":
			return visible;
		case "version":
			return "1.0";
		case "name":
			return getClass().getSimpleName();
		case "fullname":
			return getClass().getName();
		case "path":
			return new File(".").getAbsoluteFile().getParent();
		case "closeall":
			worksheets.clear();
			return null;
		case "quit":
			worksheets.clear();
			running = false;
			return null;
		default:
			return super.invoke(name, args);
		}
	}

	@Override
	public void put(String name, Object value) throws ActiveXException
	{
		if (!"visible".equalsIgnoreCase(name))
			super.put(name, value);
		visible = (Boolean) value;
	}

	/** An open worksheet: its definitions, the values set and the values computed. */
	private class Sheet extends Dispatch
	{
		private final File file;
		private final List<String[]> definitions = new ArrayList<>();
		private final Map<String, Object> inputs = new LinkedHashMap<>();
		private final Map<String, Object> results = new LinkedHashMap<>();
		private boolean automatic = true;
		private boolean changed;

		Sheet(File file) throws ActiveXException
		{
			super("Mathcad.Worksheet");
			this.file = file;
			List<String> lines;
			try
			{
				lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot open the worksheet " + file + ": " + ex);
			}
			for (int i = 0; i < lines.size(); i++)
			{
				String line = lines.get(i).trim();
				if (line.isEmpty() || line.startsWith("//"))
					continue;
				int at = line.indexOf(":=");
				if (at <= 0)
					throw new ActiveXException(file.getName() + ", line " + (i + 1) + ": not a definition name := expression");
				definitions.add(new String[] { line.substring(0, at).trim(), line.substring(at + 2).trim(), String.valueOf(i + 1) });
			}
			recalculate();
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			if (!worksheets.contains(this) && !"close".equalsIgnoreCase(name))
				throw new ActiveXException("The worksheet " + file.getName() + " is closed");
			switch (name.toLowerCase())
			{
			case "setoption":
				automatic = (Boolean) args[1];
				return null;
			case "getoption":
				return automatic;
			case "setvalue":
				Object value = args[1];
				if (value instanceof SafeArray)
					value = toJava((SafeArray) value);
				inputs.put((String) args[0], value);
				changed = true;
				if (automatic)
					recalculate();
				return null;
			case "recalculate":
				recalculate();
				return null;
			case "getvalue":
				Object result = results.get(args[0]);
				if (result == null)
					throw new ActiveXException("The worksheet " + file.getName() + " defines no variable " + args[0]);
				if (result instanceof ActiveXException)
					throw (ActiveXException) result;
				return new Value(result);
			case "saveas":
				save(new File((String) args[0]));
				return null;
			case "close":
				worksheets.remove(this);
				return null;
			case "name":
				return file.getName();
			case "fullname":
				return file.getAbsolutePath();
			case "path":
				return file.getAbsoluteFile().getParent();
			case "needssave":
				return changed;
			default:
				return super.invoke(name, args);
			}
		}

		/** Evaluates the definitions in order, after the values set. */
		private void recalculate()
		{
			Context cx = Context.enter();
			try
			{
				Scriptable scope = cx.initStandardObjects();
				results.clear();
				for (Map.Entry<String, Object> input : inputs.entrySet())
				{
					ScriptableObject.putProperty(scope, input.getKey(), toScript(cx, scope, input.getValue()));
					results.put(input.getKey(), input.getValue());
				}
				for (String[] definition : definitions)
				{
					if (inputs.containsKey(definition[0]))
						continue;
					try
					{
						Object value = cx.evaluateString(scope, definition[1], file.getName(), Integer.parseInt(definition[2]), null);
						results.put(definition[0], fromScript(value));
						ScriptableObject.putProperty(scope, definition[0], value);
					}
					catch (RhinoException | ActiveXException ex)
					{
						// as in Mathcad, a definition in error has no value; the names after it are still calculated
						results.put(definition[0], new ActiveXException(definition[0] + ": " + ex.getMessage()));
					}
				}
			}
			finally
			{
				Context.exit();
			}
		}

		private void save(File to) throws ActiveXException
		{
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, Object> input : inputs.entrySet())
				text.append(input.getKey()).append(" := ").append(literal(input.getValue())).append('\n');
			for (String[] definition : definitions)
				if (!inputs.containsKey(definition[0]))
					text.append(definition[0]).append(" := ").append(definition[1]).append('\n');
			try
			{
				Files.write(to.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot save the worksheet as " + to + ": " + ex);
			}
			changed = false;
		}
	}

	/** A value read from a worksheet: a number, a text or a matrix (a vector is one column). */
	private static class Value extends Dispatch
	{
		private final Object value;

		Value(Object value)
		{
			super("Mathcad.Value");
			this.value = value;
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			double[][] matrix = value instanceof double[][] ? (double[][]) value : null;
			switch (name.toLowerCase())
			{
			case "real":
				if (!(value instanceof Double))
					throw new ActiveXException("The value is not a number: " + literal(value));
				return value;
			case "asstring":
				return value instanceof String ? value : literal(value);
			case "rows":
				return matrix == null ? 1 : matrix.length;
			case "cols":
				return matrix == null ? 1 : matrix.length == 0 ? 0 : matrix[0].length;
			case "getelement":
				int row = ((Number) args[0]).intValue(), col = ((Number) args[1]).intValue();
				if (matrix == null && value instanceof Double && row == 0 && col == 0)
					return this;
				if (matrix == null)
					throw new ActiveXException("The value is not a matrix: " + literal(value));
				return new Value(matrix[row][col]);
			case "type":
				return matrix != null ? "Matrix" : value instanceof Double ? "Real" : "String";
			default:
				return super.invoke(name, args);
			}
		}
	}

	private static double[][] toJava(SafeArray array)
	{
		double[][] matrix = new double[array.getRows()][array.getCols()];
		for (int i = 0; i < matrix.length; i++)
			for (int j = 0; j < matrix[i].length; j++)
				matrix[i][j] = array.getDouble(i, j);
		return matrix;
	}

	/** A one-column matrix becomes a JavaScript array of numbers, another one an array of rows. */
	private static Object toScript(Context cx, Scriptable scope, Object value)
	{
		if (!(value instanceof double[][]))
			return value;
		double[][] matrix = (double[][]) value;
		Object[] rows = new Object[matrix.length];
		for (int i = 0; i < matrix.length; i++)
		{
			Object[] row = new Object[matrix[i].length];
			for (int j = 0; j < row.length; j++)
				row[j] = matrix[i][j];
			rows[i] = row.length == 1 ? row[0] : cx.newArray(scope, row);
		}
		return cx.newArray(scope, rows);
	}

	/** A JavaScript number, text, array of numbers (a column) or array of rows, as the worksheet holds it. */
	private static Object fromScript(Object value) throws ActiveXException
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof NativeArray)
		{
			NativeArray array = (NativeArray) value;
			double[][] matrix = new double[array.size()][];
			for (int i = 0; i < matrix.length; i++)
			{
				Object item = array.get(i);
				if (item instanceof NativeArray)
				{
					NativeArray row = (NativeArray) item;
					matrix[i] = new double[row.size()];
					for (int j = 0; j < matrix[i].length; j++)
						matrix[i][j] = Context.toNumber(row.get(j));
				}
				else
					matrix[i] = new double[] { Context.toNumber(item) };
			}
			return matrix;
		}
		throw new ActiveXException("Not a worksheet value: " + Context.toString(value));
	}

	/** @return the value written as a JavaScript expression */
	private static String literal(Object value)
	{
		if (value instanceof String)
			return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		if (!(value instanceof double[][]))
			return String.valueOf(value);
		StringBuilder text = new StringBuilder("[");
		for (double[] row : (double[][]) value)
		{
			text.append(text.length() > 1 ? ", " : "");
			if (row.length == 1)
				text.append(row[0]);
			else
			{
				text.append('[');
				for (int j = 0; j < row.length; j++)
					text.append(j > 0 ? ", " : "").append(row[j]);
				text.append(']');
			}
		}
		return text.append(']').toString();
	}
}
