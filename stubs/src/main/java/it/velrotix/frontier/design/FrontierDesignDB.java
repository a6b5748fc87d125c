package it.velrotix.frontier.design;

import java.io.File;
import java.io.IOException;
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
 * "in:" columns are the input variables, "out:" columns the output variables; an empty cell or "NaN"
 * is a missing value; lines starting with # are comments. A design's category is the index of its category name among
 * the names of the table, in order of first use.
 */
public class FrontierDesignDB
{
	/** The project's design table. */
	public static final FrontierDesignDB designDB = new FrontierDesignDB("Designs", new Goals());
	/** The project's work tables, by name. */
	public static final Hashtable<String, FrontierDesignDB> dbHash = new Hashtable<String, FrontierDesignDB>();

	private final String name;
	private Goals goals;
	private final List<FrontierDesign> designs = new ArrayList<FrontierDesign>();
	private final List<String> categories = new ArrayList<String>();

	public FrontierDesignDB(Goals goals)
	{
		this(null, goals);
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
		FrontierDesignDB db = designDB.getName().equals(name) ? designDB : new FrontierDesignDB(name, null);
		List<String> inputs = new ArrayList<String>();
		List<String> outputs = new ArrayList<String>();
		// the cells of the input columns, then of the output columns
		List<Integer> columns = new ArrayList<Integer>();
		db.designs.clear();
		db.categories.clear();
		String[] header = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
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
							(kind.equals("in:") ? inputs : outputs).add(header[i].trim().substring(kind.length()));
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
			db.designs.add(new FrontierDesign(Integer.parseInt(cells[0].trim()), db.categories.indexOf(category),
				Arrays.copyOf(values, inputs.size()), Arrays.copyOfRange(values, inputs.size(), values.length)));
		}
		db.goals = new Goals(inputs, outputs);
		if (db != designDB)
		{
			dbHash.put(name, db);
		}
		return db;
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
}
