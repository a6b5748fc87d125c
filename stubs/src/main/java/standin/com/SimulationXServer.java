package standin.com;

import it.velrotix.activex.ActiveXException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

/**
 * Stand-in for the SimulationX COM application (ProgIDs iti.simx3, iti.simx36.1): its documents are models kept as
 * XML, opened by Documents.Open(path), held in memory while open and written by SaveAs:
 *
 * <pre>
 * &lt;MODEL ident="Drive" tStart="0" tStop="1" dtProtMin="0.1"&gt;
 *   &lt;PARAMETER ident="g" value="9.81" unit="m/s^2" comment="Gravity"/&gt;          (a model parameter)
 *   &lt;OBJECT ident="mass1" comment="Mass"&gt;                                         (a SimObject, class 32)
 *     &lt;PARAMETER ident="m" value="2"/&gt;  &lt;PARAMETER ident="x0" value="{1,2}"/&gt;   (values as SimulationX text)
 *     &lt;PARAMETER ident="on" type="boolean" value="true"/&gt;                         (class 7)
 *     &lt;CURVE ident="table" x="0,1" y="0,2"/&gt;                                      (class 13, one Y sequence)
 *     &lt;VARIABLE ident="F" formula="m * g * sin(t)" unit="N"/&gt;                    (class 9, a result)
 *   &lt;/OBJECT&gt;
 *   &lt;CONNECTION ident="c1"&gt; ... &lt;/CONNECTION&gt;                                    (class 38)
 * </pre>
 *
 * A run evaluates each variable's formula (JavaScript, with Math's functions) at the protocol times tStart,
 * tStart + dtProtMin, ..., tStop (transient, Start(0)) or at tStart only (equilibrium, Start(1)), in document order:
 * in scope are the time t, the model's parameters and variables, each object by its ident (mass1.m) and, inside an
 * object, its own members; a vector or matrix value is an array (of arrays), a curve a function interpolating its Y
 * sequence. A formula that fails or gives no finite number fails the run (SolutionState 32, else 16). A variable's
 * Value is its current value as an array, its ProtValues (with Protocol on) its values over time as an array whose
 * first dimension is the time; t is the model's time variable. Entities flagged hidden="true" (or protected,
 * forcompat) carry that property.
 */
public class SimulationXServer extends FlowmasterServer.Obj
{
	private final String progId;
	private final List<Doc> documents = new ArrayList<Doc>();
	private boolean visible;

	public SimulationXServer(String progId)
	{
		this.progId = progId;
	}

	@Override
	Object call(String name, Object[] args) throws ActiveXException
	{
		switch (name)
		{
		case "visible":
			return visible;
		case "put visible":
			visible = FlowmasterServer.number(args[0]) != 0;
			return null;
		case "put interactive":
			return null;
		case "version":
			return progId.replaceAll("^.*simx", "");
		case "documents":
			return new Collection(documents)
			{
				@Override
				Object call(String method, Object[] values) throws ActiveXException
				{
					return method.equals("open") ? open(new File((String) values[0]).getAbsoluteFile()) : super.call(method, values);
				}
			};
		case "resultwindows":
			return new Collection(new ArrayList<Object>());
		case "quit":
			documents.clear();
			return null;
		default:
			return fail(name);
		}
	}

	private Doc open(File file) throws ActiveXException
	{
		try
		{
			Doc doc = new Doc(file, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
			documents.add(doc);
			return doc;
		}
		catch (Exception ex)
		{
			throw new ActiveXException("Cannot open the model " + file + ": " + ex.getMessage());
		}
	}

	/** A collection: Count, Item(1-based). */
	static class Collection extends FlowmasterServer.Obj
	{
		private final List<?> items;

		Collection(List<?> items)
		{
			this.items = items;
		}

		@Override
		Object call(String name, Object[] args) throws ActiveXException
		{
			if (name.equals("count"))
				return items.size();
			return name.equals("item") ? items.get((int) FlowmasterServer.number(args[0]) - 1) : fail(name);
		}
	}

	/** A document: a model with its entities, protocol and run. */
	private class Doc extends FlowmasterServer.Obj
	{
		private final File file;
		private final Element model;
		private final Map<String, Entity> entities = new LinkedHashMap<String, Entity>();
		private final List<Double> times = new ArrayList<Double>();
		private int state = 2;
		private boolean equilibrium;

		Doc(File file, Element model)
		{
			this.file = file;
			this.model = model;
			entities.put(ident() + ".t", new Entity(this, null, null));
			for (Element element : FlowmasterServer.children(model, null))
				add(element, this);
			run(true);
			reset();
		}

		private void add(Element element, FlowmasterServer.Obj parent)
		{
			Entity entity = new Entity(parent, element, (parent instanceof Entity ? ((Entity) parent).ident : ident()) + "." + element.getAttribute("ident"));
			entities.put(entity.ident, entity);
			for (Element child : FlowmasterServer.children(element, null))
				add(child, entity);
		}

		String ident()
		{
			return model.getAttribute("ident");
		}

		private List<Entity> select(Object parent, int... classes)
		{
			List<Entity> list = new ArrayList<Entity>();
			for (Entity entity : entities.values())
				for (int c : classes)
					if (entity.getSimClass() == c && (parent == null || entity.parent == parent))
						list.add(entity);
			return list;
		}

		@Override
		Object call(String name, Object[] args) throws ActiveXException
		{
			switch (name)
			{
			case "name":
				return file.getName();
			case "fullname":
				return file.getPath();
			case "ident":
				return ident();
			case "simobjects":
				return new Collection(select(this, 32));
			case "connections":
				return new Collection(select(this, 38));
			case "parameters":
				return new Collection(select(null, 2, 7));
			case "children":
				return new Collection(select(this, 2, 7, 9, 13, 32, 38));
			case "lookup":
				return entities.get(args[0]);
			case "reset":
				reset();
				return null;
			case "start":
				run(FlowmasterServer.number(args[0]) == 1);
				return null;
			case "solutionstate":
				return state;
			case "inequilibrium":
				return equilibrium;
			case "saveas":
				save(new File((String) args[0]));
				return null;
			case "close":
				documents.remove(this);
				return null;
			default:
				return fail(name);
			}
		}

		private void save(File to) throws ActiveXException
		{
			try
			{
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(model), new StreamResult(to));
			}
			catch (Exception ex)
			{
				throw new ActiveXException("Cannot save the model as " + to + ": " + ex.getMessage());
			}
		}

		/** Evaluates the variables at each protocol time, keeping their values. */
		private void run(boolean equilibriumRun)
		{
			double start = FlowmasterServer.attribute(model, "tStart", 0);
			double stop = FlowmasterServer.attribute(model, "tStop", 1);
			double step = FlowmasterServer.attribute(model, "dtProtMin", (stop - start) / 10);
			int n = equilibriumRun ? 1 : (int) Math.round((stop - start) / step) + 1;
			reset();
			Context cx = Context.enter();
			try
			{
				Scriptable global = cx.initStandardObjects();
				for (int i = 0; i < n; i++)
				{
					double t = Math.min(start + i * step, stop);
					Scriptable scope = cx.newObject(global);
					scope.setPrototype(global);
					scope.setParentScope(null);
					scope.put("t", scope, t);
					fill(cx, this, scope);
					times.add(t);
				}
				state = 16;
				equilibrium = equilibriumRun;
			}
			catch (RuntimeException ex)
			{
				state = 32;
			}
			finally
			{
				Context.exit();
			}
		}

		private void reset()
		{
			times.clear();
			for (Entity entity : entities.values())
				entity.protocol.clear();
			state = 2;
			equilibrium = false;
		}

		/** Puts the members of parent into target (its scope), evaluating its variables and keeping their values. */
		private void fill(Context cx, Object parent, Scriptable target)
		{
			for (Entity entity : entities.values())
			{
				if (entity.parent != parent || entity.element == null)
					continue;
				Object value;
				switch (entity.getSimClass())
				{
				case 32:
				case 38:
					Scriptable object = cx.newObject(target);
					object.setPrototype(target);
					object.setParentScope(null);
					fill(cx, entity, object);
					value = object;
					break;
				case 13:
					value = entity.curve();
					break;
				case 9:
					value = cx.evaluateString(target, "with (Math) (" + entity.element.getAttribute("formula") + ")", entity.ident, 1, null);
					entity.keep(value);
					break;
				default:
					String text = entity.element.getAttribute("value");
					try
					{
						value = cx.evaluateString(target, "with (Math) (" + text.replace('{', '[').replace('}', ']') + ")", entity.ident, 1, null);
					}
					catch (RhinoException ex)
					{
						value = text;
					}
				}
				target.put(entity.element.getAttribute("ident"), target, value);
			}
		}
	}

	/** A SimObject, connection, parameter, curve or variable (element null: the time). */
	private class Entity extends FlowmasterServer.Obj
	{
		private final Object parent;
		private final Element element;
		private final String ident;
		private final List<double[]> protocol = new ArrayList<double[]>();
		private double[] current = { 0 };
		private int[] shape = new int[0];
		private boolean protocolled;
		private double[] x;
		private double[] y;

		Entity(Object parent, Element element, String ident)
		{
			this.parent = parent;
			this.element = element;
			this.ident = ident;
			if (element != null && element.getNodeName().equals("CURVE"))
			{
				x = numbers(element.getAttribute("x"));
				y = numbers(element.getAttribute("y"));
			}
		}

		private Doc doc()
		{
			Object p = parent;
			while (p instanceof Entity)
				p = ((Entity) p).parent;
			return (Doc) p;
		}

		int getSimClass()
		{
			if (element == null)
				return 9;
			switch (element.getNodeName())
			{
			case "OBJECT":
				return 32;
			case "CONNECTION":
				return 38;
			case "VARIABLE":
				return 9;
			case "CURVE":
				return 13;
			default:
				return element.getAttribute("type").equals("boolean") ? 7 : 2;
			}
		}

		private String attribute(String name)
		{
			return element == null ? (name.equals("ident") ? "t" : "") : element.getAttribute(name);
		}

		@Override
		Object call(String name, Object[] args) throws ActiveXException
		{
			int simClass = getSimClass();
			switch (name)
			{
			case "name":
				return attribute("ident");
			case "ident":
				return ident;
			case "comment":
				return element == null ? "Time" : attribute("comment");
			case "unit":
				return element == null ? "s" : attribute("unit");
			case "class":
				return simClass;
			case "kind":
				return 0;
			case "parent":
				return parent;
			case "children":
				return new Collection(doc().select(this, 2, 7, 9, 13, 32, 38));
			case "getproperty":
				int property = (int) FlowmasterServer.number(args[0]);
				String flag = property == 0 ? "hidden" : property == 18 ? "protected" : property == 21 ? "forcompat" : "";
				return attribute(flag).equals("true") ? 1 : 0;
			case "isa":
				int kind = (int) FlowmasterServer.number(args[0]);
				return kind == 2 && (simClass == 2 || simClass == 7) || kind == 9 && simClass == 9 ? 1 : 0;
			case "execute":
				SafeArray dimension = new SafeArray(Variant.VariantVariant, 1);
				dimension.setVariant(0, new Variant(attribute("dimension").isEmpty() ? null : attribute("dimension")));
				return "GetDimension".equals(args[0]) ? dimension : fail(String.valueOf(args[0]));
			case "value":
				if (simClass == 9)
					return array(current, false);
				return simClass == 2 || simClass == 7 ? attribute("value") : fail(name);
			case "put value":
				if (simClass != 2 && simClass != 7)
					return fail(name);
				element.setAttribute("value", String.valueOf(args[0]));
				return null;
			case "put protocol":
				protocolled = FlowmasterServer.number(args[0]) != 0;
				return null;
			case "protvalues":
				return array(null, true);
			case "minvalue":
			case "maxvalue":
			case "meanvalue":
			case "lastvalue":
			case "rmsvalue":
				return statistic(name, values());
			case "xsequence":
				return simClass == 13 ? new Sequence(true) : fail(name);
			case "ysequences":
				return simClass == 13 ? new Collection(List.of(new Sequence(false))) : fail(name);
			default:
				return fail(name);
			}
		}

		/** Keeps the value of this step (a number, or an array of numbers or of arrays). */
		void keep(Object value)
		{
			List<Integer> sizes = new ArrayList<Integer>();
			List<Double> flat = new ArrayList<Double>();
			flatten(value, 0, sizes, flat);
			shape = sizes.stream().mapToInt(Integer::intValue).toArray();
			current = flat.stream().mapToDouble(Double::doubleValue).toArray();
			protocol.add(current);
		}

		private void flatten(Object value, int depth, List<Integer> sizes, List<Double> flat)
		{
			if (value instanceof NativeArray)
			{
				NativeArray array = (NativeArray) value;
				if (sizes.size() == depth)
					sizes.add((int) array.getLength());
				for (Object item : array)
					flatten(item, depth + 1, sizes, flat);
				return;
			}
			double number = Context.toNumber(value);
			if (Double.isNaN(number) || Double.isInfinite(number))
				throw new IllegalStateException(ident + " is not a finite number: " + value);
			flat.add(number);
		}

		/** @return this variable's values over the run's times (the times themselves for t) */
		private List<double[]> values() throws ActiveXException
		{
			Doc doc = doc();
			if (element == null)
				return doc.times.stream().map(t -> new double[] { t }).toList();
			if (!protocolled || protocol.isEmpty())
				throw new ActiveXException(ident + " has no protocol");
			return protocol;
		}

		/** @return the values of one time (the last value), or of every time when over time, as an array */
		private SafeArray array(double[] values, boolean overTime) throws ActiveXException
		{
			List<double[]> steps = overTime ? values() : List.of(values);
			int[] dims = element == null ? new int[0] : shape;
			int[] sizes = new int[dims.length + (overTime ? 1 : 0)];
			if (overTime)
				sizes[0] = steps.size();
			System.arraycopy(dims, 0, sizes, overTime ? 1 : 0, dims.length);
			if (sizes.length == 0)
				sizes = new int[] { 1 };
			SafeArray array = new SafeArray(overTime ? Variant.VariantDouble : Variant.VariantVariant, new int[sizes.length], sizes);
			int[] index = new int[sizes.length];
			for (double[] step : steps)
				for (double value : step)
				{
					array.setDouble(index, value);
					for (int d = sizes.length - 1; d >= 0 && ++index[d] == sizes[d]; d--)
						index[d] = 0;
				}
			return array;
		}

		private double statistic(String name, List<double[]> steps)
		{
			double[] all = steps.stream().flatMapToDouble(java.util.Arrays::stream).toArray();
			switch (name)
			{
			case "minvalue":
				return java.util.Arrays.stream(all).min().orElse(Double.NaN);
			case "maxvalue":
				return java.util.Arrays.stream(all).max().orElse(Double.NaN);
			case "meanvalue":
				return java.util.Arrays.stream(all).average().orElse(Double.NaN);
			case "lastvalue":
				return all[all.length - 1];
			default:
				return Math.sqrt(java.util.Arrays.stream(all).map(v -> v * v).average().orElse(Double.NaN));
			}
		}

		/** @return a function of x interpolating the curve's Y sequence linearly (constant outside its X) */
		BaseFunction curve()
		{
			return new BaseFunction()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
				{
					double at = Context.toNumber(args[0]);
					int i = 1;
					while (i < x.length - 1 && x[i] < at)
						i++;
					if (x.length == 1 || at <= x[0])
						return y[0];
					if (at >= x[x.length - 1])
						return y[y.length - 1];
					return y[i - 1] + (y[i] - y[i - 1]) * (at - x[i - 1]) / (x[i] - x[i - 1]);
				}
			};
		}

		/** The curve's X sequence or its Y sequence: CurveValues(unit) reads, CurveValues(unit, array) writes. */
		private class Sequence extends FlowmasterServer.Obj
		{
			private final boolean isX;

			Sequence(boolean isX)
			{
				this.isX = isX;
			}

			@Override
			Object call(String name, Object[] args) throws ActiveXException
			{
				if (!name.equals("curvevalues"))
					return fail(name);
				if (args.length == 1)
				{
					SafeArray values = new SafeArray(Variant.VariantDouble, 0);
					values.fromDoubleArray(isX ? x : y);
					return values;
				}
				double[] values = ((SafeArray) args[1]).toDoubleArray();
				if (isX)
					x = values;
				else
					y = values;
				element.setAttribute(isX ? "x" : "y", java.util.Arrays.toString(values).replaceAll("[\\[\\] ]", ""));
				return null;
			}
		}
	}

	private static double[] numbers(String text)
	{
		return text.isBlank() ? new double[0] : java.util.Arrays.stream(text.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
	}
}
