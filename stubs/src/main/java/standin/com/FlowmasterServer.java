package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.jacob.com.SafeArray;

/**
 * Stand-in for the Flowmaster COM application (ProgID Application), a 1D flow solver working on networks kept in a
 * database. This machine's database server is a folder: DatabaseLogin(server, database, project, user, password)
 * (and DatabaseLogin_4, the same first five arguments) opens the file server/database.xml, read once and then kept in
 * memory while the JVM lives, as a server keeps its data, and gives 1 when it holds the project and the user is
 * among the project's users, 0 otherwise:
 *
 * <pre>
 * &lt;DATABASE unitsets="6"&gt;
 *   &lt;PROJECT name="Plant" users="engineer"&gt;
 *     &lt;NETWORK name="Loop"&gt;
 *       &lt;GENERAL&gt; LINEs (key, value, unit): the simulation options, times; FORM key="Ambient Conditions" of LINEs &lt;/GENERAL&gt;
 *       &lt;COMPONENT id="1" family="Pump" model=".." name=".." nodes="1 2"&gt;&lt;LINE key="Pressure Rise" value="400" unit="Pa"/&gt;&lt;/COMPONENT&gt;
 *       &lt;COMPONENT id="2" family="Pipe" nodes="2 1"&gt; LINEs Diameter, Length (m), Segments &lt;/COMPONENT&gt;
 *       &lt;NODE id="1" temperature="293.15" vapour="2339" level="0"/&gt;
 * </pre>
 *
 * The analysis takes the components as one loop of water: the flow rate is the sum of the pumps' Pressure Rise over the
 * sum of the pipes' laminar resistances R = 128 mu L / (pi D^4), mu the viscosity of water at the mean temperature of
 * the pipe's nodes. A transient analysis (type ST or CT) starts from rest, the flow rising as 1 - exp(-t / tau), tau =
 * rho sum(L / A) / sum(R), at the times of the simulation lines (steps numbered from 1, times from 0). Results: per
 * component 1 Volumetric Flow Rate, 2 Pressure Drop, for a pipe 3 Velocity and, with Segments n &gt; 1, 4 Segment
 * Pressure at the end of each of its n segments (a group of n values); per arm 10 the pressure and 11 the flow into
 * the component at its node; per node 20 Pressure (the Ambient Pressure at the first component's first node, then
 * along the components) and 21 Temperature. A network without a pipe, or a pipe without a positive diameter and
 * length, fails the analysis.
 */
public class FlowmasterServer extends Dispatch
{
	private static final Map<File, Element> DATABASES = new HashMap<File, Element>();
	private static final String[] NAMES = { "", "Volumetric Flow Rate", "Pressure Drop", "Velocity", "Segment Pressure" };

	private Element database;
	private Element project;
	private int unitSet = 1;
	private boolean visible;

	public FlowmasterServer(String progId)
	{
		super(progId);
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "databaselogin":
		case "databaselogin_4":
			return login(new File((String) args[0], args[1] + ".xml"), (String) args[2], (String) args[3]);
		case "project":
			return project != null && project.getAttribute("name").equals(args[0]) ? new ProjectObject() : null;
		case "database":
			return database == null ? null : new Obj()
			{
				Object call(String method, Object[] values) throws ActiveXException
				{
					return method.equals("getunitmanager") ? new UnitManager() : fail(method);
				}
			};
		case "visible":
			return visible ? 1 : 0;
		default:
			return super.invoke(name, args);
		}
	}

	@Override
	public void put(String name, Object value) throws ActiveXException
	{
		if (!"visible".equalsIgnoreCase(name))
			super.put(name, value);
		visible = number(value) != 0;
	}

	private int login(File file, String projectName, String user) throws ActiveXException
	{
		synchronized (DATABASES)
		{
			database = DATABASES.get(file.getAbsoluteFile());
			if (database == null && file.isFile())
			{
				try
				{
					database = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				}
				catch (Exception ex)
				{
					throw new ActiveXException("Cannot read the database " + file + ": " + ex.getMessage());
				}
				DATABASES.put(file.getAbsoluteFile(), database);
			}
		}
		project = database == null ? null : child(database, "PROJECT", projectName);
		return project != null && Arrays.asList(project.getAttribute("users").split("\\s+")).contains(user) ? 1 : 0;
	}

	/** @return the child of that tag whose name or id is the one given, or null */
	static Element child(Element parent, String tag, Object name)
	{
		for (Element element : children(parent, tag))
			if (element.getAttribute("name").equals(String.valueOf(name)) || element.getAttribute("id").equals(String.valueOf(name)))
				return element;
		return null;
	}

	/** @return the child elements of that tag (of any tag for null) */
	static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && (tag == null || node.getNodeName().equals(tag)))
				list.add((Element) node);
		return list;
	}

	static double number(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim());
	}

	static double attribute(Element element, String name, double otherwise)
	{
		return element == null || element.getAttribute(name).isEmpty() ? otherwise : Double.parseDouble(element.getAttribute(name));
	}

	/** @return the LINE or FORM of that key at any depth below the element, or null */
	static Element line(Element form, String key)
	{
		for (Element line : children(form, null))
		{
			if (line.getAttribute("key").equals(key))
				return line;
			Element inner = line.getNodeName().equals("FORM") ? line(line, key) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** A COM object of the application: its methods and properties by lower-case name, a put as "put NAME". */
	abstract static class Obj extends Dispatch
	{
		Obj()
		{
			super("Application");
		}

		abstract Object call(String name, Object[] args) throws ActiveXException;

		Object fail(String name) throws ActiveXException
		{
			throw new ActiveXException(getClass().getSimpleName() + " has no method " + name);
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			return call(name.toLowerCase(), args);
		}

		@Override
		public void put(String name, Object value) throws ActiveXException
		{
			call("put " + name.toLowerCase(), new Object[] { value });
		}
	}

	/** A collection, enumerated through _NewEnum. */
	static Obj collection(List<?> items)
	{
		return new Obj()
		{
			Object call(String name, Object[] args) throws ActiveXException
			{
				return name.equals("_newenum") ? items.iterator() : fail(name);
			}
		};
	}

	static List<String> ids(Element parent, String tag, String attribute)
	{
		List<String> ids = new ArrayList<String>();
		for (Element element : children(parent, tag))
			ids.add(element.getAttribute(attribute));
		return ids;
	}

	private class UnitManager extends Obj
	{
		Object call(String name, Object[] args) throws ActiveXException
		{
			if (name.equals("getapplicationunitset"))
				return (short) unitSet;
			if (!name.equals("setapplicationunitset"))
				return fail(name);
			int set = (int) number(args[0]);
			if (set < 1 || set > attribute(database, "unitsets", 1))
				return 0;
			unitSet = set;
			return 1;
		}
	}

	private class ProjectObject extends Obj
	{
		Object call(String name, Object[] args) throws ActiveXException
		{
			if (name.equals("networknames"))
				return collection(ids(project, "NETWORK", "name"));
			if (!name.equals("network"))
				return fail(name);
			Element network = child(project, "NETWORK", args[0]);
			return network == null ? null : new NetworkObject(network);
		}
	}

	/** A form of lines with a current line (a component's, the general data's). */
	static class LineObject extends Obj
	{
		private final Element form;
		private Element current;

		LineObject(Element form)
		{
			this.form = form;
		}

		Object call(String name, Object[] args) throws ActiveXException
		{
			switch (name)
			{
			case "setlinebysearch":
				return (current = line(form, (String) args[1])) != null;
			case "getnomainattribs":
				return children(form, null).size();
			case "setlinemainattrib":
				return select(form, (int) number(args[0]));
			case "getnosubformattribs":
				return children(subForm(args[0]), null).size();
			case "setlinesubform":
				return select(subForm(args[0]), (int) number(args[1]));
			case "getcldescrip":
			case "getclkey":
				return current().getAttribute("key");
			case "getclvalue":
				return attribute(current(), "value", 0);
			case "getclunitname":
				return current().getAttribute("unit");
			case "isclsubformname":
				return current().getNodeName().equals("FORM");
			case "iscloptionformname":
			case "iscl2dattrib":
			case "iscl3dattrib":
				return false;
			case "isreadaccess":
				return true;
			case "setclvalue":
				if (!current().getNodeName().equals("LINE"))
					return false;
				current.setAttribute("value", Double.toString(number(args[0])));
				return true;
			case "savechanges":
				return true;
			case "put useappunitset":
				return null;
			case "getnamefamily":
				return form.getAttribute("family");
			case "getcustomname":
				return form.getAttribute("name");
			case "getmodelname":
				return form.getAttribute("model");
			default:
				return fail(name);
			}
		}

		private boolean select(Element parent, int index)
		{
			List<Element> lines = children(parent, null);
			current = index >= 1 && index <= lines.size() ? lines.get(index - 1) : null;
			return current != null;
		}

		private Element subForm(Object key) throws ActiveXException
		{
			Element subForm = line(form, (String) key);
			if (subForm == null || !subForm.getNodeName().equals("FORM"))
				throw new ActiveXException("No sub form " + key);
			return subForm;
		}

		private Element current() throws ActiveXException
		{
			if (current == null)
				throw new ActiveXException("No current line");
			return current;
		}
	}

	/** A network node: its temperature and vapour pressure set, its level read. */
	static class NodeObject extends Obj
	{
		private final Element node;

		NodeObject(Element node)
		{
			this.node = node;
		}

		Object call(String name, Object[] args) throws ActiveXException
		{
			switch (name)
			{
			case "temperature":
			case "vapourpressure":
			case "level":
				return attribute(node, name.equals("vapourpressure") ? "vapour" : name, 0);
			case "put temperature":
			case "put vapourpressure":
				node.setAttribute(name.equals("put temperature") ? "temperature" : "vapour", Double.toString(number(args[0])));
				return null;
			case "gettempunitname":
				return "K";
			case "getvapprsunitname":
				return "Pa";
			case "getlevelunitname":
				return "m";
			case "savechanges":
				return true;
			case "put useappunitset":
				return null;
			default:
				return fail(name);
			}
		}
	}

	/** A network: general data, components, nodes, analyses and their result sets (kept with the database). */
	static class NetworkObject extends Obj
	{
		private final Element network;
		private final Map<Integer, Result> results;

		@SuppressWarnings("unchecked")
		NetworkObject(Element network)
		{
			this.network = network;
			if (network.getUserData("results") == null)
				network.setUserData("results", new HashMap<Integer, Result>(), null);
			this.results = (Map<Integer, Result>) network.getUserData("results");
		}

		Object call(String name, Object[] args) throws ActiveXException
		{
			switch (name)
			{
			case "componentids":
				return collection(ids(network, "COMPONENT", "id"));
			case "nodeids":
				return collection(ids(network, "NODE", "id"));
			case "component":
				Element component = child(network, "COMPONENT", args[0]);
				return component == null ? null : new LineObject(component);
			case "node":
				Element node = child(network, "NODE", args[0]);
				return node == null ? null : new NodeObject(node);
			case "generaldata":
				return new LineObject(child(network, "GENERAL", ""));
			case "runanalysis2_2":
				Result result = new Result(network, String.valueOf(args[2]).endsWith("T"));
				int id = results.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
				results.put(id, result);
				network.setUserData("message", result.error, null);
				return id;
			case "getanalysisstartfailmessage":
				return network.getUserData("message");
			case "resultset":
				return results.get((int) number(args[0]));
			case "deleteresultset":
				for (int deleted : ((SafeArray) args[0]).toIntArray())
					results.remove(deleted);
				return null;
			default:
				return fail(name);
			}
		}
	}

	/** The result set of an analysis, computed from the network as it was when the analysis ran. */
	static class Result extends Obj
	{
		private final boolean transientRun;
		private final List<Element> components;
		private final List<Element> nodes;
		private final double[] resistance, rise, area, segments, temperature;
		private final double start, step, ambient;
		private final int steps;
		private double flow, tau;
		private String error = "";

		Result(Element network, boolean transientRun)
		{
			Element general = child(network, "GENERAL", "");
			this.transientRun = transientRun;
			components = children(network, "COMPONENT");
			nodes = children(network, "NODE");
			start = value(general, "Simulation Start Time", "StartTime", 0);
			step = value(general, "Simulation Time Step", "TimeStep", 1);
			double end = value(general, "Simulation End Time", "EndTime", start);
			steps = transientRun ? (int) Math.round((end - start) / step) : 0;
			ambient = value(general, "Ambient Pressure", null, 101325);
			temperature = new double[nodes.size()];
			for (int i = 0; i < nodes.size(); i++)
				temperature[i] = attribute(nodes.get(i), "temperature", value(general, "Ambient Temperature", null, 293.15));
			int n = components.size();
			resistance = new double[n];
			rise = new double[n];
			area = new double[n];
			segments = new double[n];
			double resistances = 0, rises = 0, inertance = 0;
			for (int i = 0; i < n; i++)
			{
				Element component = components.get(i);
				rise[i] = value(component, "Pressure Rise", null, 0);
				rises += rise[i];
				if (!component.getAttribute("family").equalsIgnoreCase("Pipe"))
					continue;
				double diameter = value(component, "Diameter", null, 0), length = value(component, "Length", null, 0);
				if (!(diameter > 0 && length > 0))
					error = "Pipe " + component.getAttribute("id") + ": the diameter and the length must be positive";
				double t = 0;
				for (int node : attached(i))
					t += temperature[nodes.indexOf(child(network, "NODE", node))] / attached(i).length;
				double viscosity = 2.414e-5 * Math.pow(10, 247.8 / (t - 140));
				area[i] = Math.PI * diameter * diameter / 4;
				resistance[i] = 128 * viscosity * length / (Math.PI * Math.pow(diameter, 4));
				segments[i] = value(component, "Segments", null, 1);
				resistances += resistance[i];
				inertance += 1000 * length / area[i];
			}
			if (resistances == 0 && error.isEmpty())
				error = "The network has no pipe";
			flow = rises / resistances;
			tau = inertance / resistances;
		}

		private static double value(Element form, String key, String oldKey, double otherwise)
		{
			Element line = line(form, key);
			if (line == null && oldKey != null)
				line = line(form, oldKey);
			return attribute(line, "value", otherwise);
		}

		private int[] attached(int component)
		{
			return Arrays.stream(components.get(component).getAttribute("nodes").trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
		}

		private double time(int instant)
		{
			return start + instant * step;
		}

		private double flow(int instant)
		{
			return transientRun ? flow * (1 - Math.exp(-(time(instant) - start) / tau)) : flow;
		}

		/** @return the pressure of each node at the instant (the ambient pressure where no component leads) */
		private double[] pressures(int instant)
		{
			double[] pressure = new double[nodes.size()];
			boolean[] known = new boolean[nodes.size()];
			Arrays.fill(pressure, ambient);
			int first = index(nodes, attached(0)[0]);
			known[first] = true;
			for (int pass = 0; pass < components.size(); pass++)
				for (int i = 0; i < components.size(); i++)
				{
					int from = index(nodes, attached(i)[0]), to = index(nodes, attached(i)[attached(i).length - 1]);
					if (known[from] && !known[to])
					{
						pressure[to] = pressure[from] + rise[i] - flow(instant) * resistance[i];
						known[to] = true;
					}
				}
			return pressure;
		}

		private static int index(List<Element> elements, int id)
		{
			for (int i = 0; i < elements.size(); i++)
				if (elements.get(i).getAttribute("id").equals(String.valueOf(id)))
					return i;
			return -1;
		}

		private int instant(Object stepNumber) throws ActiveXException
		{
			int s = (int) number(stepNumber);
			if (s < 1 || s > steps + 1)
				throw new ActiveXException("Step " + s + " is not one of 1.." + (steps + 1));
			return s - 1;
		}

		private int[] attributes(int component)
		{
			if (!components.get(component).getAttribute("family").equalsIgnoreCase("Pipe"))
				return new int[] { 1, 2 };
			return segments[component] > 1 ? new int[] { 1, 2, 3, 4 } : new int[] { 1, 2, 3 };
		}

		private double componentValue(int c, int attribute, int group, int instant) throws ActiveXException
		{
			double q = flow(instant);
			switch (attribute)
			{
			case 1:
				return q;
			case 2:
				return q * resistance[c] - rise[c];
			case 3:
				return q / area[c];
			case 4:
				return pressures(instant)[index(nodes, attached(c)[0])] - q * resistance[c] * group / segments[c];
			default:
				throw new ActiveXException("Component " + (c + 1) + " has no attribute " + attribute);
			}
		}

		private double armValue(int c, int arm, int attribute, int instant) throws ActiveXException
		{
			int node = index(nodes, attached(c)[arm - 1]);
			if (attribute == 10)
				return pressures(instant)[node];
			if (attribute == 11)
				return arm == 1 ? flow(instant) : -flow(instant);
			throw new ActiveXException("An arm has no attribute " + attribute);
		}

		private double nodeValue(int node, int attribute, int instant) throws ActiveXException
		{
			if (attribute == 20)
				return pressures(instant)[node];
			if (attribute == 21)
				return temperature[node];
			throw new ActiveXException("A node has no attribute " + attribute);
		}

		/** A function of an instant */
		interface History
		{
			double at(int instant) throws ActiveXException;
		}

		/** @return the history over the instants: time in column 0, value in column 1 */
		private SafeArray history(History value) throws ActiveXException
		{
			SafeArray array = new SafeArray(5, steps + 1, 2);
			for (int i = 0; i <= steps; i++)
			{
				array.setDouble(i, 0, time(i));
				array.setDouble(i, 1, value.at(i));
			}
			return array;
		}

		Object call(String name, Object[] args) throws ActiveXException
		{
			boolean byIndex = name.startsWith("component") && !name.equals("componentindex") || name.equals("getcomponentattributearray");
			int c = byIndex ? (int) number(args[0]) - 1 : 0;
			switch (name)
			{
			case "isanalysiserror":
				return error.isEmpty() ? 0 : 1;
			case "istransientanalysis":
				return transientRun ? 1 : 0;
			case "put useappunitset":
				return null;
			case "numberoftimesteps2":
				return steps;
			case "timevalue":
				return time((int) number(args[0]));
			case "attributename":
				int id = (int) number(args[0]);
				return id < NAMES.length ? NAMES[id] : id == 10 ? "Arm Pressure" : id == 11 ? "Arm Flow Rate" : id == 20 ? "Pressure" : "Temperature";
			case "getcomponentarmattributearray":
				((SafeArray) args[0]).fromIntArray(new int[] { 10, 11 });
				return null;
			case "getnodeattributearray":
				((SafeArray) args[0]).fromIntArray(new int[] { 20, 21 });
				return null;
			case "getcomponentattributearray":
				((SafeArray) args[1]).fromIntArray(attributes(c));
				return null;
			case "numberofcomponents":
				return components.size();
			case "numberofnodes":
				return nodes.size();
			case "componentid":
				return Integer.valueOf(components.get(c).getAttribute("id"));
			case "nodeid":
				return Integer.valueOf(nodes.get((int) number(args[0]) - 1).getAttribute("id"));
			case "componentindex":
				return index(components, (int) number(args[0])) + 1;
			case "nodeindex":
				return index(nodes, (int) number(args[0])) + 1;
			case "componentnumberofattribvalues":
				return (int) number(args[1]) == 4 ? (int) segments[c] : 1;
			case "componentnumberofarms":
				return attached(c).length;
			case "componentattachednode":
				return attached(c)[(int) number(args[1]) - 1];
			case "componentvalue":
				return componentValue(c, (int) number(args[1]), (int) number(args[2]), instant(args[3]));
			case "componenttimehistory":
				return history(i -> componentValue(c, (int) number(args[1]), (int) number(args[2]), i));
			case "componentarmvalue":
				return armValue(c, (int) number(args[1]), (int) number(args[2]), instant(args[3]));
			case "componentarmtimehistory":
				return history(i -> armValue(c, (int) number(args[1]), (int) number(args[2]), i));
			case "nodevalue":
				return nodeValue((int) number(args[0]) - 1, (int) number(args[1]), instant(args[2]));
			case "nodetimehistory":
				return history(i -> nodeValue((int) number(args[0]) - 1, (int) number(args[1]), i));
			default:
				return fail(name);
			}
		}
	}
}
