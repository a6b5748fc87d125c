package nxopen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nxopen.assemblies.ComponentAssembly;
import nxopen.cae.FemPart;
import nxopen.cae.SimPart;

/**
 * Stand-in for NX Open's BasePart, read from and saved to a stand-in part file: a text file, one entry a line,
 * '#' starting a comment:
 * <pre>
 * NAME = EQUATION [; unit=UNIT] [; feature=TYPE] [; value=NUMBER]
 * body NAME LAYER
 * worklayer N
 * fem FILE        (a .sim: its FEM part, a path from the .sim's folder)
 * cad FILE        (a .fem: its CAD part, a path from the .fem's folder)
 * solution NAME   (a .sim: its solutions, the first active)
 * </pre>
 * An EQUATION is a JavaScript expression of numbers, Math functions and the names of the expressions of the
 * loaded parts (this part's first); a quoted one is a String expression. An expression owned by a feature of
 * type MEASURE (a measure) or RESULT (a result measure of a simulation) keeps the value it was saved with until
 * an update (a result measure: the update of the result measures after a solve) computes it from its equation;
 * any other feature type is a body feature. Files ending in {@code .sim} are simulations, {@code .fem} FEM parts,
 * any other a CAD part.
 */
public class BasePart extends NXObject
{
	/** How closeAll treats modified parts. */
	public enum CloseModified
	{
		CLOSE_MODIFIED, DONT_CLOSE_MODIFIED, USE_RESPONSES
	}

	protected final PartCollection parts;
	private File file;
	final List<Expression> expressions = new ArrayList<Expression>();
	final List<Body> bodies = new ArrayList<Body>();
	int workLayer = 1;
	/** the entries that are not expressions, bodies or the work layer, kept as written */
	protected final List<String[]> links = new ArrayList<String[]>();

	protected BasePart(PartCollection parts, File file)
	{
		this.parts = parts;
		this.file = file;
	}

	static BasePart read(PartCollection parts, File file) throws NXException
	{
		String name = file.getName();
		BasePart part = name.endsWith(".sim") ? new SimPart(parts, file)
				: name.endsWith(".fem") ? new FemPart(parts, file) : new Part(parts, file);
		List<String> lines;
		try
		{
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new NXException("Cannot open part " + file + ": " + ex.getMessage());
		}
		for (String line : lines)
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			String[] words = line.split("\\s+");
			if (eq > 0 && line.substring(0, eq).trim().matches("[A-Za-z_]\\w*"))
				part.expressions.add(Expression.parse(part, line.substring(0, eq).trim(), line.substring(eq + 1)));
			else if (words[0].equals("body") && words.length == 3)
				part.bodies.add(new Body(words[1], Integer.parseInt(words[2])));
			else if (words[0].equals("worklayer") && words.length == 2)
				part.workLayer = Integer.parseInt(words[1]);
			else if (words.length == 2)
				part.links.add(words);
			else
				throw new NXException("Cannot read line of part " + file + ": " + line);
		}
		return part;
	}

	/** @return the file that a link entry of this part names, from this part's folder */
	protected File link(String kind) throws NXException
	{
		for (String[] words : links)
			if (words[0].equals(kind))
				return new File(file.getParentFile(), words[1]);
		throw new NXException(file.getName() + " names no " + kind + " part");
	}

	Expression find(String name)
	{
		for (Expression expression : expressions)
			if (expression.name.equals(name))
				return expression;
		return null;
	}

	/** @return the names of the measures (the result measures where results is true) */
	public List<String> measureNames(boolean results)
	{
		List<String> names = new ArrayList<String>();
		for (Expression expression : expressions)
			if (expression.isMeasure(results))
				names.add(expression.name);
		return names;
	}

	/** Computes the measure of that name from its equation. */
	public void updateMeasure(String name) throws NXException
	{
		Expression expression = find(name);
		expression.measured = expression.compute();
	}

	/** @return "NAME=VALUE" of each expression */
	String describe() throws NXException
	{
		StringBuilder text = new StringBuilder();
		for (Expression expression : expressions)
			if (!expression.isString())
				text.append(text.length() == 0 ? "" : ", ").append(expression.name).append('=').append(expression.value());
		return text.toString();
	}

	public ExpressionCollection expressions() throws NXException, java.rmi.RemoteException
	{
		return new ExpressionCollection(expressions);
	}

	public ComponentAssembly componentAssembly() throws NXException, java.rmi.RemoteException
	{
		return new ComponentAssembly();
	}

	/** @return the file name without its extension */
	public String leaf() throws NXException, java.rmi.RemoteException
	{
		String name = file.getName();
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	File file()
	{
		return file;
	}

	public String fullPath() throws NXException, java.rmi.RemoteException
	{
		return file.getAbsolutePath();
	}

	/** Writes the part to that file, which it is from then on. */
	public void saveAs(String fileName) throws NXException, java.rmi.RemoteException
	{
		List<String> lines = new ArrayList<String>();
		for (Expression expression : expressions)
			lines.add(expression.toLine());
		for (Body body : bodies)
			lines.add("body " + body.name + " " + body.layer);
		lines.add("worklayer " + workLayer);
		for (String[] words : links)
			lines.add(words[0] + " " + words[1]);
		try
		{
			file = new File(fileName).getAbsoluteFile();
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new NXException("Cannot save part " + fileName + ": " + ex.getMessage());
		}
	}

	/** @return the loaded parts, for the equations' names */
	List<BasePart> session()
	{
		return parts.loaded();
	}
}
