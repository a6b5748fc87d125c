package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;
import it.velrotix.activex.DispatchEvents;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;
import it.velrotix.util.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the SolidWorks COM automation server (ProgID SldWorks.Application): the application keeps its open
 * documents in memory, with no window and no process of its own (GetProcessID is -1); it is idle at once (its
 * OnIdleNotify fires as a sink connects). A stand-in part or assembly is a text file, one item a line (lines
 * starting with # and blank lines are skipped):
 * <pre>
 * "length" = 200              an equation, in the order of the equation manager: its right side a JavaScript
 * "width" = "length" / 5      expression (Math's functions by name) over the equations above it, each named in quotes;
 *                             a ' starts a comment
 * Box = "length" / 1000, "width" / 1000, 0.01     the solid: a block of these sizes in x, y, z (m) from the origin
 * Density = 7850                                  its density (kg/m3)
 * </pre>
 * EditRebuild3 evaluates the equations in order, then the block; it fails (false) where an equation has no number or
 * a size is not above 0. The mass properties (GetMassProperties2, the Extension's CreateMassProperty) are those of the
 * block as last rebuilt. SaveAs4 writes the document text to a .sldprt/.sldasm name, else a text export naming the
 * format (the file's extension) and the block's values; Save3 writes the document to its own file. RunMacro runs a
 * stand-in macro, a text file with <code>Attribute VB_Name = "MODULE"</code> and <code>Sub PROCEDURE()</code> ...
 * <code>End Sub</code>, whose lines are equations set on the active document (a new name is added last) and
 * <code>Rebuild</code>. GetExecutablePath is the folder of the program SLDWORKS.exe found as programs are. The Simulation
 * add-in (GetAddInObject after LoadAddIn of an existing Simulation/cosworks.dll) gives the document's static studies,
 * each with its restraints and forces, from these lines of the document, after the equations:
 * <pre>
 * Study "Static 1" = static, 210e9, 0.3    a static study of the block as a cantilever beam: Young's modulus (Pa), Poisson's ratio
 *     Restraint "Fixed-1"                  the block's face at x = 0 fixed
 *     Force "Force-1" = 500                a force (N) along -y on the face at x = length
 * </pre>
 * and its Flow Simulation project, of Feature and Goal lines (see FlowSimulationServer).
 */
public class SolidWorksServer extends Dispatch
{
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");
	private final List<Document> documents = new ArrayList<>();
	private Document active;
	private boolean visible;
	private boolean running = true;
	private boolean simulation;

	public SolidWorksServer(String progId)
	{
		super(progId);
	}

	@Override
	public void advise(DispatchEvents events) throws ActiveXException
	{
		try
		{
			events.fire("OnIdleNotify");
		}
		catch (ReflectiveOperationException ex)
		{
			throw new ActiveXException("OnIdleNotify: " + ex);
		}
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		if (!running)
			throw new ActiveXException(getProgId() + " has quit");
		switch (name.toLowerCase())
		{
		case "opendoc6":
			File file = new File((String) args[0]);
			((Variant) args[5]).putIntRef(0);
			if (!file.isFile())
			{
				((Variant) args[4]).putIntRef(2);
				return null;
			}
			Document document = new Document(file);
			documents.add(document);
			active = document;
			((Variant) args[4]).putIntRef(0);
			return document;
		case "activatedoc3":
			for (Document open : documents)
				if (open.file.getPath().equals(args[0]) || open.file.getName().equals(args[0]))
				{
					active = open;
					((Variant) args[3]).putIntRef(0);
					return open;
				}
			((Variant) args[3]).putIntRef(1);
			return null;
		case "activedoc":
			return active;
		case "closealldocuments":
			documents.clear();
			active = null;
			return Boolean.TRUE;
		case "closedoc":
		case "quitdoc":
			documents.removeIf(open -> open.file.getPath().equals(args[0]) || open.file.getName().equals(args[0]));
			if (!documents.contains(active))
				active = documents.isEmpty() ? null : documents.get(documents.size() - 1);
			return null;
		case "getdocumentcount":
			return documents.size();
		case "runmacro":
			return runMacro(new File((String) args[0]), (String) args[1], (String) args[2]);
		case "getprocessid":
			return -1;
		case "visible":
			return visible;
		case "exitapp":
			documents.clear();
			active = null;
			running = false;
			return null;
		case "getexecutablepath":
			File program = Resources.getGlobalFile("SLDWORKS.exe");
			if (program == null)
				throw new ActiveXException("SLDWORKS.exe is not installed");
			return program.getAbsoluteFile().getParent();
		case "revisionnumber":
			return "25.0.0";
		case "loadaddin":
			simulation |= new File((String) args[0]).getName().equalsIgnoreCase("cosworks.dll") && new File((String) args[0]).isFile();
			return simulation ? 0 : 2;
		case "getaddinobject":
			return simulation && ("CosmosWorks.CosmosWorks".equals(args[0]) || "SldWorks.Simulation".equals(args[0])) ? new Simulation()
				: null;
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

	/** Runs the procedure of the module of a stand-in macro on the active document. @return whether it ran */
	private boolean runMacro(File macro, String module, String procedure) throws ActiveXException
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines(macro.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			return false;
		}
		if (active == null || !lines.stream().anyMatch(l -> l.trim().equalsIgnoreCase("Attribute VB_Name = \"" + module + "\"")))
			return false;
		int start = -1;
		for (int i = 0; i < lines.size() && start < 0; i++)
			if (lines.get(i).trim().matches("(?i)(Public\\s+)?Sub\\s+" + Pattern.quote(procedure) + "\\s*\\(\\s*\\)"))
				start = i + 1;
		if (start < 0)
			return false;
		for (String line : lines.subList(start, lines.size()))
		{
			String statement = line.trim();
			if (statement.equalsIgnoreCase("End Sub"))
				return true;
			if (statement.equalsIgnoreCase("Rebuild"))
				active.rebuild();
			else if (statement.startsWith("\""))
				active.setEquation(statement);
		}
		return false;
	}

	/** An open part or assembly: its equations, its block, their values as last rebuilt. */
	class Document extends Dispatch
	{
		final File file;
		final List<String> equations = new ArrayList<>();
		final Map<String, Double> values = new LinkedHashMap<>();
		final List<String> others = new ArrayList<>();
		final List<Study> studies = new ArrayList<>();
		/** the Flow Simulation project (see FlowSimulationServer): features (type, parameter type, value) and goals, by name */
		final Map<String, double[]> features = new LinkedHashMap<>();
		final Map<String, String> goals = new LinkedHashMap<>();
		String box = "0, 0, 0";
		String density = "1000";
		double[] size = new double[3];
		double rho;

		Document(File file) throws ActiveXException
		{
			super("SldWorks.ModelDoc2");
			this.file = file;
			try
			{
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				{
					String item = line.trim();
					if (item.startsWith("\""))
						equations.add(item);
					else if (item.startsWith("Box ="))
						box = item.substring(5).trim();
					else if (item.startsWith("Density ="))
						density = item.substring(9).trim();
					else if (!item.isEmpty() && !item.startsWith("#"))
						others.add(item);
				}
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot open " + file + ": " + ex);
			}
			rebuild();
			for (String item : others)
				study(item);
		}

		/** Reads a study line, or a load line of the last study. */
		private void study(String item) throws ActiveXException
		{
			Matcher line = Pattern.compile("(Study|Restraint|Force|Feature|Goal) \"([^\"]+)\"\\s*(=\\s*(.*))?").matcher(item);
			if (!line.matches())
				throw new ActiveXException(file.getName() + ": not a stand-in SolidWorks line: " + item);
			if (line.group(1).equals("Feature") || line.group(1).equals("Goal"))
			{
				if (line.group(1).equals("Goal"))
					goals.put(line.group(2), line.group(4));
				else
					features.put(line.group(2), java.util.Arrays.stream(line.group(4).split(",")).mapToDouble(this::value).toArray());
			}
			else if (line.group(1).equals("Study"))
			{
				String[] settings = (line.group(4) == null ? "" : line.group(4)).split(",");
				if (settings.length != 3 || !settings[0].trim().equals("static"))
					throw new ActiveXException(file.getName() + ": a study is static, E, nu: " + item);
				studies.add(new Study(this, line.group(2), settings[1], settings[2]));
			}
			else if (studies.isEmpty())
				throw new ActiveXException(file.getName() + ": a load before its study: " + item);
			else
				studies.get(studies.size() - 1).loads.add(new Load(line.group(2), line.group(1).equals("Force") ? 3 : 2,
					line.group(4) == null ? 0 : value(line.group(4))));
		}

		/** @return the value of an expression over the equations' values */
		double value(String expression)
		{
			Context cx = Context.enter();
			try
			{
				return evaluate(cx, cx.initStandardObjects(), expression);
			}
			finally
			{
				Context.exit();
			}
		}

		/** Sets the equation of the name that the text names (an equation of a new name is added last). */
		void setEquation(String text)
		{
			String name = nameOf(text);
			for (int i = 0; i < equations.size(); i++)
				if (nameOf(equations.get(i)).equals(name))
				{
					equations.set(i, text);
					return;
				}
			equations.add(text);
		}

		private String nameOf(String equation)
		{
			Matcher matcher = QUOTED.matcher(equation);
			return matcher.lookingAt() ? matcher.group(1) : equation;
		}

		/** Evaluates the equations, then the block. @return false where one has no number or a size is not above 0 */
		boolean rebuild()
		{
			values.clear();
			Context cx = Context.enter();
			try
			{
				Scriptable scope = cx.initStandardObjects();
				for (String equation : equations)
				{
					int equal = equation.indexOf('=');
					double value = evaluate(cx, scope, equal < 0 ? "" : equation.substring(equal + 1));
					if (Double.isNaN(value))
						return false;
					values.put(nameOf(equation), value);
				}
				String[] sizes = box.split(",");
				for (int i = 0; i < 3; i++)
				{
					size[i] = i < sizes.length ? evaluate(cx, scope, sizes[i]) : Double.NaN;
					if (!(size[i] > 0))
						return false;
				}
				rho = evaluate(cx, scope, density);
				return !Double.isNaN(rho);
			}
			finally
			{
				Context.exit();
			}
		}

		/** @return the value of an expression over the equations' values (NaN where it has none) */
		private double evaluate(Context cx, Scriptable scope, String expression)
		{
			int comment = expression.indexOf('\'');
			String script = QUOTED.matcher(comment < 0 ? expression : expression.substring(0, comment)).replaceAll("v[\"$1\"]");
			Scriptable names = cx.newObject(scope);
			for (Map.Entry<String, Double> value : values.entrySet())
				ScriptableObject.putProperty(names, value.getKey(), value.getValue());
			for (Map.Entry<String, double[]> feature : features.entrySet())
				ScriptableObject.putProperty(names, feature.getKey(), feature.getValue()[2]);
			ScriptableObject.putProperty(scope, "v", names);
			try
			{
				return Context.toNumber(cx.evaluateString(scope, "with (Math) { " + script + " }", file.getName(), 1, null));
			}
			catch (RhinoException ex)
			{
				return Double.NaN;
			}
		}

		/** @return centre of mass x, y, z, volume, area, mass, then the moments about the centre of mass Ixx, Iyy, Izz, Ixy, Izx, Iyz */
		double[] massProperties()
		{
			double a = size[0], b = size[1], c = size[2], volume = a * b * c, mass = rho * volume;
			return new double[] { a / 2, b / 2, c / 2, volume, 2 * (a * b + b * c + c * a), mass, mass * (b * b + c * c) / 12,
				mass * (a * a + c * c) / 12, mass * (a * a + b * b) / 12, 0, 0, 0 };
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			switch (name.toLowerCase())
			{
			case "getequationmgr":
				return new EquationManager();
			case "editrebuild3":
			case "forcerebuild3":
				return rebuild();
			case "getmassproperties2":
				((Variant) args[0]).putIntRef(0);
				return array(massProperties());
			case "extension":
				return new Dispatch("SldWorks.ModelDocExtension")
				{
					@Override
					public Object invoke(String name, Object[] args) throws ActiveXException
					{
						if (name.equalsIgnoreCase("CreateMassProperty"))
							return new MassProperty(massProperties());
						return super.invoke(name, args);
					}
				};
			case "parameter":
				return values.containsKey(args[0]) ? new Parameter((String) args[0]) : null;
			case "saveas4":
				((Variant) args[3]).putIntRef(0);
				((Variant) args[4]).putIntRef(0);
				return save(new File((String) args[0]));
			case "save3":
				((Variant) args[1]).putIntRef(0);
				((Variant) args[2]).putIntRef(0);
				return save(file);
			case "getpathname":
				return file.getAbsolutePath();
			case "lengthunit":
				return 0;
			default:
				return super.invoke(name, args);
			}
		}

		/** Writes the document (a .sldprt or .sldasm name) or a text export of the format its extension names. */
		private boolean save(File to)
		{
			String name = to.getName().toLowerCase();
			StringBuilder text = new StringBuilder();
			if (name.endsWith(".sldprt") || name.endsWith(".sldasm"))
			{
				for (String equation : equations)
					text.append(equation).append('\n');
				text.append("Box = ").append(box).append('\n').append("Density = ").append(density).append('\n');
				for (Study study : studies)
				{
					text.append("Study \"").append(study.name).append("\" = static, ").append(study.modulus.trim()).append(", ")
						.append(study.poisson.trim()).append('\n');
					for (Load load : study.loads)
						text.append("    ").append(load.type == 3 ? "Force" : "Restraint").append(" \"").append(load.name).append('"')
							.append(load.type == 3 ? " = " + load.value : "").append('\n');
				}
				for (Map.Entry<String, double[]> feature : features.entrySet())
					text.append("Feature \"").append(feature.getKey()).append("\" = ").append((int) feature.getValue()[0]).append(", ")
						.append((int) feature.getValue()[1]).append(", ").append(feature.getValue()[2]).append('\n');
				for (Map.Entry<String, String> goal : goals.entrySet())
					text.append("Goal \"").append(goal.getKey()).append("\" = ").append(goal.getValue()).append('\n');
			}
			else
			{
				text.append("# stand-in ").append(name.substring(name.lastIndexOf('.') + 1).toUpperCase()).append(" export of ")
					.append(file.getName()).append('\n');
				for (Map.Entry<String, Double> value : values.entrySet())
					text.append('"').append(value.getKey()).append("\" = ").append(value.getValue()).append('\n');
				text.append("block ").append(size[0]).append(" x ").append(size[1]).append(" x ").append(size[2]).append(" m\n");
			}
			try
			{
				Files.write(to.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
				return true;
			}
			catch (IOException ex)
			{
				return false;
			}
		}

		/** The document's equation manager. */
		class EquationManager extends Dispatch
		{
			EquationManager()
			{
				super("SldWorks.EquationMgr");
			}

			@Override
			public Object invoke(String name, Object[] args) throws ActiveXException
			{
				switch (name.toLowerCase())
				{
				case "getcount":
					return equations.size();
				case "equation":
					int index = ((Number) args[0]).intValue();
					if (index < 0 || index >= equations.size())
						throw new ActiveXException("No equation " + index);
					return equations.get(index);
				case "value":
					Double value = values.get(nameOf(equations.get(((Number) args[0]).intValue())));
					return value == null ? Double.NaN : value;
				default:
					return super.invoke(name, args);
				}
			}

			/** Sets an equation: Equation, with the value { index, text }. */
			@Override
			public void put(String name, Object value) throws ActiveXException
			{
				if (!"equation".equalsIgnoreCase(name))
					super.put(name, value);
				Object[] indexAndText = (Object[]) value;
				int index = ((Number) indexAndText[0]).intValue();
				if (index < 0 || index >= equations.size())
					throw new ActiveXException("No equation " + index);
				equations.set(index, (String) indexAndText[1]);
			}
		}

		/** The dimension an equation drives. */
		class Parameter extends Dispatch
		{
			private final String name;
			private boolean readOnly = true;

			Parameter(String name)
			{
				super("SldWorks.Dimension");
				this.name = name;
			}

			@Override
			public Object invoke(String method, Object[] args) throws ActiveXException
			{
				switch (method.toLowerCase())
				{
				case "name":
					return name;
				case "readonly":
					return readOnly ? 1 : 0;
				default:
					return super.invoke(method, args);
				}
			}

			@Override
			public void put(String property, Object value) throws ActiveXException
			{
				if (!"readonly".equalsIgnoreCase(property))
					super.put(property, value);
				readOnly = (Boolean) value;
			}
		}
	}

	/** The mass properties of a block, about the output coordinate system (its origin). */
	static class MassProperty extends Dispatch
	{
		private final double[] properties;

		MassProperty(double[] properties)
		{
			super("SldWorks.MassProperty");
			this.properties = properties;
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			double[] p = properties;
			double m = p[5], x = p[0], y = p[1], z = p[2];
			switch (name.toLowerCase())
			{
			case "getmomentofinertia":
				// the tensor about the origin, row by row, products as the integrals of x y dm
				return array(p[6] + m * (y * y + z * z), m * x * y, m * x * z, m * x * y, p[7] + m * (x * x + z * z), m * y * z, m * x * z,
					m * y * z, p[8] + m * (x * x + y * y));
			case "principlemomentsofinertia":
				return array(p[6], p[7], p[8]);
			case "principleaxesofinertia":
				double[] axis = new double[3];
				axis[((Number) args[0]).intValue()] = 1;
				return array(axis);
			default:
				return super.invoke(name, args);
			}
		}
	}

	static SafeArray array(double... values)
	{
		SafeArray array = new SafeArray((short) 5, values.length);
		array.fromDoubleArray(values);
		return array;
	}

	/** The Simulation add-in (CosmosWorks), on the active document's studies. */
	class Simulation extends Dispatch
	{
		Simulation()
		{
			super("SldWorks.Simulation");
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			switch (name.toLowerCase())
			{
			case "cosmosworks":
				return this;
			case "activedoc":
				if (active == null)
					throw new ActiveXException("No document is open");
				Document document = active;
				return new Dispatch("CosmosWorks.CWModelDoc")
				{
					@Override
					public Object invoke(String name, Object[] args) throws ActiveXException
					{
						if (!name.equalsIgnoreCase("StudyManager"))
							return super.invoke(name, args);
						return new Dispatch("CosmosWorks.CWStudyManager")
						{
							@Override
							public Object invoke(String name, Object[] args) throws ActiveXException
							{
								if (name.equalsIgnoreCase("StudyCount"))
									return document.studies.size();
								if (name.equalsIgnoreCase("GetStudy"))
									return document.studies.get(((Number) args[0]).intValue());
								return super.invoke(name, args);
							}

							@Override
							public void put(String name, Object value) throws ActiveXException
							{
								if (!"activestudy".equalsIgnoreCase(name))
									super.put(name, value);
							}
						};
					}
				};
			default:
				return super.invoke(name, args);
			}
		}
	}

	/**
	 * A static study of the document's block as a cantilever beam: fixed at x = 0 by a restraint, loaded by its forces
	 * (N, along -y) on the face at x = length; Young's modulus E and Poisson's ratio nu. Its mesh has a node every
	 * element size along the top edge (y = height, z = 0); the results there are those of beam theory.
	 */
	class Study extends Dispatch
	{
		final Document document;
		final String name;
		final String modulus;
		final String poisson;
		final List<Load> loads = new ArrayList<>();
		double elementSize;
		double tolerance;
		int meshState;
		String folder;
		/** by node: x, ux, uy, ures (m), sx (Pa), strain x */
		double[][] nodes;

		Study(Document document, String name, String modulus, String poisson)
		{
			super("CosmosWorks.CWStudy");
			this.document = document;
			this.name = name;
			this.modulus = modulus;
			this.poisson = poisson;
		}

		@Override
		public Object invoke(String method, Object[] args) throws ActiveXException
		{
			switch (method.toLowerCase())
			{
			case "name":
				return name;
			case "analysistype":
				return 0;
			case "staticstudyoptions":
				return new Dispatch("CosmosWorks.CWStaticStudyOptions")
				{
					@Override
					public void put(String property, Object value) throws ActiveXException
					{
						if (!"resultfolder".equalsIgnoreCase(property))
							super.put(property, value);
						folder = (String) value;
					}
				};
			case "loadsandrestraintsmanager":
				return new Dispatch("CosmosWorks.CWLoadsAndRestraintsManager")
				{
					@Override
					public Object invoke(String method, Object[] args) throws ActiveXException
					{
						if (method.equalsIgnoreCase("Count"))
							return loads.size();
						if (!method.equalsIgnoreCase("GetLoadsAndRestraints"))
							return super.invoke(method, args);
						int index = ((Number) args[0]).intValue();
						((Variant) args[1]).putIntRef(index < loads.size() ? 0 : 1);
						return index < loads.size() ? loads.get(index) : null;
					}
				};
			case "mesh":
				return new Mesh();
			case "createmesh":
				double size = ((Number) args[1]).doubleValue();
				if (!(size > 0) || size > document.size[0])
					return 1;
				elementSize = size;
				tolerance = ((Number) args[2]).doubleValue();
				meshState = 1;
				nodes = null;
				return 0;
			case "runanalysis":
				return run();
			case "results":
				return new Results();
			default:
				return super.invoke(method, args);
			}
		}

		/** Solves the beam on the mesh and writes the result file. @return 0; 1 without a mesh, 2 without a restraint */
		private int run()
		{
			if (meshState != 1)
				return 1;
			if (loads.stream().noneMatch(load -> load.type == 2))
				return 2;
			double force = 0;
			for (Load load : loads)
				force += load.type == 3 ? load.value : 0;
			double e = document.value(modulus), a = document.size[0], b = document.size[1], inertia = document.size[2] * b * b * b / 12;
			int n = Math.max(1, (int) Math.round(a / elementSize));
			nodes = new double[n + 1][];
			StringBuilder text = new StringBuilder("# stand-in Simulation results of " + name + ": x, ux, uy, ures (m), sx (Pa)\n");
			for (int i = 0; i <= n; i++)
			{
				double x = a * i / n, sx = force * (a - x) * (b / 2) / inertia;
				double ux = b / 2 * force * x * (2 * a - x) / (2 * e * inertia), uy = -force * x * x * (3 * a - x) / (6 * e * inertia);
				nodes[i] = new double[] { x, ux, uy, Math.hypot(ux, uy), sx, sx / e };
				text.append(x).append(", ").append(ux).append(", ").append(uy).append(", ").append(nodes[i][3]).append(", ").append(sx).append('\n');
			}
			String model = document.file.getName();
			try
			{
				if (folder != null)
					Files.write(new File(folder, model.substring(0, model.lastIndexOf('.')) + "-" + name + ".CWR").toPath(),
						text.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException ex)
			{
				return 3;
			}
			return 0;
		}

		/** The study's mesh. */
		class Mesh extends Dispatch
		{
			Mesh()
			{
				super("CosmosWorks.CWMesh");
			}

			@Override
			public Object invoke(String method, Object[] args) throws ActiveXException
			{
				switch (method.toLowerCase())
				{
				case "getdefaultelementsizeandtolerance":
					((Variant) args[1]).putDoubleRef(document.size[0] / 10);
					((Variant) args[2]).putDoubleRef(document.size[0] / 200);
					return null;
				case "elementsize":
					return elementSize;
				case "tolerance":
					return tolerance;
				case "ismeshfailed":
					return false;
				case "meshstate":
					return meshState;
				case "nodecount":
					return nodes == null ? 0 : nodes.length;
				case "getnodes":
					double[] coordinates = new double[nodes == null ? 0 : 4 * nodes.length];
					for (int i = 0; i < coordinates.length / 4; i++)
					{
						coordinates[4 * i] = i + 1;
						coordinates[4 * i + 1] = nodes[i][0];
						coordinates[4 * i + 2] = document.size[1];
					}
					return array(coordinates);
				default:
					return super.invoke(method, args);
				}
			}
		}

		/**
		 * The study's results as rows, the node (or element) number first, in the units asked: length 2 m, 1 mm, 3 in;
		 * force 0 N (Pa), 1 lbf (psi), 2 kgf (kgf/cm2). Min and max: the number and value of the least, then the greatest.
		 */
		class Results extends Dispatch
		{
			Results()
			{
				super("CosmosWorks.CWResults");
			}

			@Override
			public Object invoke(String method, Object[] args) throws ActiveXException
			{
				Variant status = (Variant) args[args.length - 1];
				status.putIntRef(nodes == null ? 1 : 0);
				if (nodes == null)
					return array();
				switch (method.toLowerCase())
				{
				case "gettranslationaldisplacement":
					return array(displacements(length(args[2])));
				case "getreactionforcesandmoments":
					return array(reactions(args[2]));
				case "getstress":
					return array(stresses(((Number) args[0]).intValue() == 1, 1 / stress(args[3])));
				case "getstrain":
					return array(strains(((Number) args[0]).intValue() == 1));
				case "getminmaxdisplacement":
					// ux, uy, uz, ures; rfx, rfy, rfz, rfres; rx, ry, rz (not given); rmx, rmy, rmz, rmres
					int component = ((Number) args[0]).intValue();
					if (component >= 8 && component <= 10)
						throw new ActiveXException("The stand-in Simulation gives no rotations");
					return component < 4 ? minMax(displacements(length(args[3])), 5, component + 1)
						: minMax(reactions(args[3]), 9, component < 8 ? component - 3 : component - 6);
				case "getminmaxstress":
					return minMax(stresses(((Number) args[1]).intValue() == 1, 1 / stress(args[4])), 12, ((Number) args[0]).intValue() + 1);
				case "getminmaxstrain":
					return minMax(strains(((Number) args[1]).intValue() == 1), 13, ((Number) args[0]).intValue() + 1);
				default:
					return super.invoke(method, args);
				}
			}

			private double length(Object unit)
			{
				int code = ((Number) unit).intValue();
				return code == 1 ? 1000 : code == 3 ? 1 / 0.0254 : 1;
			}

			/** @return one of the unit of force in N */
			private double force(Object unit)
			{
				int code = ((Number) unit).intValue();
				return code == 1 ? 4.4482216 : code == 2 ? 9.80665 : 1;
			}

			/** @return one of the unit of stress (the force's per m2, in2, cm2) in Pa */
			private double stress(Object unit)
			{
				int code = ((Number) unit).intValue();
				return force(unit) / (code == 1 ? 0.0254 * 0.0254 : code == 2 ? 1e-4 : 1);
			}

			/** @return the reaction force and moment at the restraint (node 1): the load's, upwards, and its moment about z */
			private double[] reactions(Object unit)
			{
				double a = document.size[0], b = document.size[1], force = nodes[0][4] * document.size[2] * b * b / 6 / a / force(unit);
				return new double[] { 1, 0, force, 0, force, 0, 0, force * a, force * a };
			}

			private double[] displacements(double scale)
			{
				double[] rows = new double[5 * nodes.length];
				for (int i = 0; i < nodes.length; i++)
					System.arraycopy(new double[] { i + 1, nodes[i][1] * scale, nodes[i][2] * scale, 0, nodes[i][3] * scale }, 0, rows, 5 * i, 5);
				return rows;
			}

			/** @return the stress of each node, or of each element (the mean of its nodes) */
			private double[] stresses(boolean elements, double scale)
			{
				int count = elements ? nodes.length - 1 : nodes.length;
				double[] rows = new double[12 * count];
				for (int i = 0; i < count; i++)
				{
					double sx = (elements ? (nodes[i][4] + nodes[i + 1][4]) / 2 : nodes[i][4]) * scale;
					System.arraycopy(new double[] { i + 1, sx, 0, 0, 0, 0, 0, Math.max(sx, 0), 0, Math.min(sx, 0), Math.abs(sx), Math.abs(sx) }, 0,
						rows, 12 * i, 12);
				}
				return rows;
			}

			/** @return the strain of each node or element: epsx, epsy = epsz = -nu epsx, equivalent, energy density and energy, principal */
			private double[] strains(boolean elements)
			{
				double e = document.value(modulus), nu = document.value(poisson);
				int count = elements ? nodes.length - 1 : nodes.length;
				double[] rows = new double[13 * count];
				for (int i = 0; i < count; i++)
				{
					double ex = elements ? (nodes[i][5] + nodes[i + 1][5]) / 2 : nodes[i][5], density = e * ex * ex / 2;
					double volume = document.size[0] * document.size[1] * document.size[2] / count;
					System.arraycopy(new double[] { i + 1, ex, -nu * ex, -nu * ex, 0, 0, 0, Math.abs(ex), density, density * volume,
						Math.max(ex, -nu * ex), -nu * ex, Math.min(ex, -nu * ex) }, 0, rows, 13 * i, 13);
				}
				return rows;
			}

			private SafeArray minMax(double[] rows, int width, int column)
			{
				int least = 0, greatest = 0;
				for (int i = 0; i < rows.length / width; i++)
				{
					least = rows[width * i + column] < rows[width * least + column] ? i : least;
					greatest = rows[width * i + column] > rows[width * greatest + column] ? i : greatest;
				}
				return array(rows[width * least], rows[width * least + column], rows[width * greatest], rows[width * greatest + column]);
			}
		}
	}

	/** A load or restraint of a study: a fixed restraint (type 2) or a normal force (type 3) of a value (N). */
	class Load extends Dispatch
	{
		final String name;
		final int type;
		double value;

		Load(String name, int type, double value)
		{
			super("CosmosWorks.CWLoadsAndRestraints");
			this.name = name;
			this.type = type;
			this.value = value;
		}

		@Override
		public Object invoke(String method, Object[] args) throws ActiveXException
		{
			switch (method.toLowerCase())
			{
			case "name":
				return name;
			case "type":
				return type;
			case "restrainttype":
				return 0;
			case "forcetype":
				return 1;
			case "normalforceortorquevalue":
				return value;
			case "includenonuniformdistribution":
			case "usetimecurve":
				return false;
			case "forcebeginedit":
			case "restraintbeginedit":
				return null;
			case "forceendedit":
			case "restraintendedit":
				return 0;
			default:
				return super.invoke(method, args);
			}
		}

		@Override
		public void put(String property, Object value) throws ActiveXException
		{
			if (!"normalforceortorquevalue".equalsIgnoreCase(property))
				super.put(property, value);
			this.value = ((Number) value).doubleValue();
		}
	}
}
