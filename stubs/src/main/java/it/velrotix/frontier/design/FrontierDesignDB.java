package it.velrotix.frontier.design;

import it.velrotix.procint.design.DesignOutputVariable;
import it.velrotix.workflow.design.DesignDB;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Host stand-in: FrontierDesignDB, a design database built on a goals model: a named table of designs. The host's
 * project has its design table ({@link #designDB}) and its work tables ({@link #dbHash}); here a workflow file names
 * them, and {@link #read} reads each from a CSV file:
 * <pre>
 * id,category,in:x,in:y,out:cost
 * 1,Feasible,0.5,2,10.25
 * </pre>
 * "in:" columns are the input variables ("in:x[0:10]" gives x its bounds), "out:" columns the output variables; an
 * empty cell or "NaN" is a missing value; lines starting with # are comments. A design's category is the index of its
 * category name among the names of the table, in order of first use; a design of category "Error" was an error design.
 * The same text is how a database is saved to a file ({@link #write}, {@link #parse}).
 */
public class FrontierDesignDB implements DesignDB
{
	/** The project's design table. */
	public static FrontierDesignDB designDB = new FrontierDesignDB("Designs", new Goals());
	/** The project's table of the designs of its design of experiments (DOE). */
	public static FrontierDesignDB doeDB = new FrontierDesignDB("DOE", new Goals());
	/** The project's table of the robust (stochastic) designs. */
	public static FrontierDesignDB robustDB = new FrontierDesignDB("Robust", new Goals());
	/** The project's work tables, by name. */
	public static final Hashtable<String, FrontierDesignDB> dbHash = new Hashtable<String, FrontierDesignDB>();

	private String name;
	private Goals goals;
	private final List<FrontierDesign> designs = new ArrayList<FrontierDesign>();
	private final List<String> categories = new ArrayList<String>();

	public FrontierDesignDB(Goals goals)
	{
		this(null, goals);
	}

	/** A copy of the database (its designs copied too). */
	public FrontierDesignDB(FrontierDesignDB source)
	{
		this(source.name, new Goals(source.goals.toXMLElement()));
		categories.addAll(source.categories);
		for (FrontierDesign design : source.designs)
		{
			FrontierDesign copy = new FrontierDesign(design.getId(), design.getCategory(), design.getInputVarValues().clone(),
				design.getOutputVarValues().clone());
			copy.setFormerlyError(design.isFormerlyError());
			add(copy);
		}
	}

	/** A copy of the project's table of that name (the design table or a work table), as a data node's value names it. */
	public FrontierDesignDB(String tableName)
	{
		this(designDB.getName().equals(tableName) ? designDB : require(tableName));
	}

	private static FrontierDesignDB require(String tableName)
	{
		FrontierDesignDB db = dbHash.get(tableName);
		if (db == null)
		{
			throw new IllegalArgumentException("No design table " + tableName);
		}
		return db;
	}

	private FrontierDesignDB(String name, Goals goals)
	{
		this.name = name;
		this.goals = goals;
	}

	/**
	 * Reads the CSV file into the table of that name: the design table if it has its name, else a work table.
	 * @return the table
	 */
	public static FrontierDesignDB read(String name, File file) throws IOException
	{
		FrontierDesignDB db = designDB.getName().equals(name) ? designDB : doeDB.getName().equals(name) ? doeDB
			: robustDB.getName().equals(name) ? robustDB : new FrontierDesignDB(name, null);
		parse(db, Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), file.toString());
		if (db != designDB && db != doeDB && db != robustDB)
		{
			dbHash.put(name, db);
		}
		return db;
	}

	/** @return a database of that name read from the lines of its text (see the class comment) */
	public static FrontierDesignDB parse(String name, List<String> lines) throws IOException
	{
		FrontierDesignDB db = new FrontierDesignDB(name, null);
		parse(db, lines, String.valueOf(name));
		return db;
	}

	private static void parse(FrontierDesignDB db, List<String> lines, String file) throws IOException
	{
		List<String> inputs = new ArrayList<String>();
		List<String> outputs = new ArrayList<String>();
		// the cells of the input columns, then of the output columns
		List<Integer> columns = new ArrayList<Integer>();
		db.designs.clear();
		db.categories.clear();
		String[] header = null;
		java.util.Map<String, double[]> bounds = new java.util.HashMap<String, double[]>();
		for (String line : lines)
		{
			if (line.trim().isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			String[] cells = line.split(",", -1);
			if (header == null)
			{
				header = cells;
				for (String kind : new String[] { "in:", "out:" })
				{
					for (int i = 2; i < header.length; i++)
					{
						if (header[i].trim().startsWith(kind))
						{
							String var = header[i].trim().substring(kind.length());
							if (var.endsWith("]") && var.contains("["))
							{
								String[] b = var.substring(var.indexOf('[') + 1, var.length() - 1).split(":");
								var = var.substring(0, var.indexOf('['));
								bounds.put(var, new double[] { Double.parseDouble(b[0]), Double.parseDouble(b[1]) });
							}
							(kind.equals("in:") ? inputs : outputs).add(var);
							columns.add(i);
						}
					}
				}
				if (columns.size() != header.length - 2)
				{
					throw new IOException(file + ": a column is neither in: nor out: " + line);
				}
				continue;
			}
			if (cells.length != header.length)
			{
				throw new IOException(file + ": " + header.length + " cells expected: " + line);
			}
			double[] values = new double[columns.size()];
			for (int i = 0; i < values.length; i++)
			{
				String cell = cells[columns.get(i)].trim();
				values[i] = cell.isEmpty() ? Double.NaN : Double.parseDouble(cell);
			}
			String category = cells[1].trim();
			if (!db.categories.contains(category))
			{
				db.categories.add(category);
			}
			FrontierDesign design = new FrontierDesign(Integer.parseInt(cells[0].trim()), db.categories.indexOf(category),
				Arrays.copyOf(values, inputs.size()), Arrays.copyOfRange(values, inputs.size(), values.length));
			design.setFormerlyError("Error".equals(category));
			db.designs.add(design);
		}
		db.goals = new Goals(inputs, outputs);
		for (java.util.Map.Entry<String, double[]> b : bounds.entrySet())
		{
			db.goals.setBounds(b.getKey(), b.getValue()[0], b.getValue()[1]);
		}
		for (FrontierDesign design : db.designs)
		{
			design.goals = db.goals;
		}
	}

	/** Writes the database as its text (see the class comment). */
	public void write(Writer out)
	{
		PrintWriter writer = new PrintWriter(out);
		StringBuilder header = new StringBuilder("id,category");
		for (it.velrotix.procint.design.DesignInputVariable var : goals.getInputVars())
		{
			header.append(",in:").append(var.getName()).append('[').append(var.getLowerBound()).append(':').append(var.getUpperBound())
				.append(']');
		}
		for (DesignOutputVariable var : goals.getOutputVars())
		{
			header.append(",out:").append(var.getName());
		}
		writer.println(header);
		for (FrontierDesign design : designs)
		{
			StringBuilder line = new StringBuilder().append(design.getId()).append(',')
				.append(design.isFormerlyError() ? "Error" : categories.isEmpty() ? "Feasible" : categories.get(design.getCategory()));
			for (int i = 0; i < design.getInputVarsCount() + design.getOutputVarsCount(); i++)
			{
				line.append(',').append(design.getAbsoluteDesignVarValueAt(i));
			}
			writer.println(line);
		}
		writer.flush();
	}

	/** Removes every design (and their categories). */
	public void clear()
	{
		designs.clear();
		categories.clear();
	}

	/** Adds a design, last. */
	public void add(FrontierDesign design)
	{
		design.goals = goals;
		designs.add(design);
	}

	/** Adds an output variable; each design takes its default value. */
	public void addColumn(DesignOutputVariable var)
	{
		goals.addOutputVar(var.getName());
		for (FrontierDesign design : designs)
		{
			design.addOutputValue(var.getDefaultValue());
		}
	}

	public List<FrontierDesign> getFrontierDesigns()
	{
		return designs;
	}

	/** @return the design of that id, or null */
	public FrontierDesign getFrontierDesign(int id)
	{
		for (FrontierDesign design : designs)
		{
			if (design.getId() == id)
			{
				return design;
			}
		}
		return null;
	}

	/** The name, as a data node writes its value; an unnamed database shows its number of designs. */
	@Override
	public String toString()
	{
		return name != null ? name : designs.size() + " designs";
	}

	public String getName()
	{
		return name;
	}

	public Goals getGoals()
	{
		return goals;
	}

	public int getDesignsCount()
	{
		return designs.size();
	}

	public FrontierDesign getFrontierDesignAt(int index)
	{
		return designs.get(index);
	}

	/** @return the name of the category of that index */
	public String getCategoryName(int category)
	{
		return categories.get(category);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** @return the id of the design added last, or -1 when there is none */
	public int getLastID()
	{
		return designs.isEmpty() ? -1 : designs.get(designs.size() - 1).getId();
	}

	public int[] getAllDesignIDs()
	{
		int[] ids = new int[designs.size()];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = designs.get(i).getId();
		}
		return ids;
	}

	/** Adds the design (its values by the names of its own model) to this table, with this table's model. */
	public void addDesign(FrontierDesign design)
	{
		FrontierDesign viewed = view(design, goals);
		designs.add(viewed);
		viewed.goals = goals;
	}

	/** @return the table's designs seen through that model: each variable of the model takes the design's value of the same name (NaN when it has none) */
	public FrontierDesignDB getView(Goals goals) throws Exception
	{
		FrontierDesignDB view = new FrontierDesignDB(name, goals);
		view.categories.addAll(categories);
		for (FrontierDesign design : designs)
		{
			view.add(view(design, goals));
		}
		return view;
	}

	private static FrontierDesign view(FrontierDesign design, Goals goals)
	{
		if (goals == null || goals == design.goals)
		{
			return design;
		}
		double[] in = new double[goals.getInputVarsCount()];
		double[] out = new double[goals.getOutputVarsCount()];
		for (int i = 0; i < in.length; i++)
		{
			in[i] = design.getInputVarValue(goals.getInputVars().get(i).getName());
		}
		for (int i = 0; i < out.length; i++)
		{
			out[i] = design.getOutputVarValue(goals.getOutputVarAt(i).getName());
		}
		return new FrontierDesign(design.getId(), design.getCategory(), in, out);
	}

	/**
	 * @param marked set to true for each design (by index) that is on the front
	 * @return a table of the designs that no other design dominates on the model's objectives (minimised, or
	 *         maximised for type 1); the front of rank 1 whatever the maximum rank asked
	 */
	public FrontierDesignDB getParetoDesigns(int maxRank, boolean[] marked) throws Exception
	{
		FrontierDesignDB front = new FrontierDesignDB(name, goals);
		front.categories.addAll(categories);
		for (int i = 0; i < designs.size(); i++)
		{
			boolean dominated = false;
			for (int j = 0; j < designs.size() && !dominated; j++)
			{
				boolean better = false;
				boolean worse = false;
				for (DesignObjective objective : goals.getObjectives())
				{
					double sign = objective.getType() == 1 ? -1 : 1;
					double a = sign * designs.get(i).getObjectiveValue(objective.getName());
					double b = sign * designs.get(j).getObjectiveValue(objective.getName());
					better |= b < a;
					worse |= b > a;
				}
				dominated = better && !worse;
			}
			if (!dominated)
			{
				marked[i] = true;
				front.add(designs.get(i));
			}
		}
		return front;
	}
}
