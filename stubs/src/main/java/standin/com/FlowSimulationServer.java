package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flow Simulation API of SolidWorks (ProgID NIKCommonApi2.BaseApiObject): LoadProductAPI takes the
 * product API that the node's preference names (any name but an empty one); Attach2RunningObject(2) attaches to the
 * Flow Simulation of the stand-in SolidWorks, which has no process of its own (the process id is taken as given).
 * OpenDocument opens a stand-in part (see SolidWorksServer) whose Flow Simulation project is given by these lines:
 * <pre>
 * Feature "Inlet Velocity" = 2, 5, 1.5    a feature: its type (2 a boundary condition), the type and value of its parameter
 * Goal "Pressure Drop" = 8 * "Inlet Velocity"    a goal: a JavaScript expression over the equations and features, by name
 * </pre>
 * Solve computes the goals from the values then set; LoadResults gives them once solved (else no results).
 */
public class FlowSimulationServer extends Dispatch
{
	private String productApi;
	private SolidWorksServer.Document document;
	private Map<String, Double> goals;

	public FlowSimulationServer(String progId)
	{
		super(progId);
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "loadproductapi":
			productApi = args[0] == null || args[0].toString().isEmpty() ? null : args[0].toString();
			return productApi != null;
		case "unloadproductapi":
			productApi = null;
			return null;
		case "attach2runningobject":
		case "attach2runningobject2":
			if (productApi == null)
				throw new ActiveXException("The Flow Simulation API is not loaded");
			return new Item("InteractiveApplication", this::application);
		default:
			return super.invoke(name, args);
		}
	}

	/** The attached application: its document. */
	private Object application(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "opendocument":
			document = new SolidWorksServer("SldWorks.Application").new Document(new File((String) args[0]));
			goals = null;
			return new Item("ModelDoc", this::modelDoc);
		case "activedocument":
			if (document == null)
				throw new ActiveXException("No document is open");
			return new Item("ModelDoc", this::modelDoc);
		case "closeactivedoc":
		case "exitapp":
			document = null;
			return null;
		default:
			throw new ActiveXException("InteractiveApplication has no method " + name);
		}
	}

	private Object modelDoc(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "activeconfiguration":
			return new Item("ModelConfiguration", (method, arguments) -> {
				if (!method.equalsIgnoreCase("GetFluidDynamicAnalysisProject"))
					throw new ActiveXException("ModelConfiguration has no method " + method);
				return new Item("FDAProject", this::project);
			});
		case "rebuild":
			goals = null;
			return document.rebuild();
		default:
			throw new ActiveXException("ModelDoc has no method " + name);
		}
	}

	private Object project(String name, Object[] args) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "enumfeatures":
			List<Object> features = new ArrayList<>();
			for (Map.Entry<String, double[]> feature : document.features.entrySet())
				features.add(new Item("Feature", (method, arguments) -> feature(feature.getKey(), feature.getValue(), method)));
			return enumeration(features);
		case "solve":
			goals = new LinkedHashMap<>();
			for (Map.Entry<String, String> goal : document.goals.entrySet())
			{
				double value = document.value(goal.getValue());
				if (Double.isNaN(value))
					return false;
				goals.put(goal.getKey(), value);
			}
			return true;
		case "loadresults":
			if (goals == null)
				return null;
			return new Item("FDAResultHandler", (method, arguments) -> new Item("FDAGoalsCalculationResults", (m, a) -> {
				List<Object> results = new ArrayList<>();
				for (Map.Entry<String, Double> goal : goals.entrySet())
					results.add(new Item("FDAGoalCalculationResults",
						(what, none) -> what.equalsIgnoreCase("GetGoalName") ? goal.getKey() : what.equalsIgnoreCase("GetLastCalculatedValue") ? goal.getValue() : null));
				return enumeration(results);
			}));
		default:
			throw new ActiveXException("FDAProject has no method " + name);
		}
	}

	/** A feature: Name, Type, and its one parameter (Type, SetValue: 0) through its IParametrizedFeature. */
	private Object feature(String name, double[] feature, String method) throws ActiveXException
	{
		switch (method.toLowerCase())
		{
		case "name":
			return name;
		case "type":
			return (int) feature[0];
		case "getinterface":
			return new Item("IParametrizedFeature", (m, a) -> {
				if (!m.equalsIgnoreCase("EnumParameters"))
					throw new ActiveXException("IParametrizedFeature has no method " + m);
				return enumeration(List.of(new Item("Parameter", (what, arguments) -> {
				if (what.equalsIgnoreCase("Type"))
					return (int) feature[1];
				feature[2] = ((Number) arguments[0]).doubleValue();
				goals = null;
				return 0;
			})));
			});
		default:
			throw new ActiveXException("Feature has no method " + method);
		}
	}

	/** @return an enumeration of the items: Reset, Next (no value at the end) */
	private static Item enumeration(List<Object> items)
	{
		Iterator<?>[] next = { items.iterator() };
		return new Item("Enum", (method, args) -> {
			if (method.equalsIgnoreCase("Reset"))
				next[0] = items.iterator();
			else if (method.equalsIgnoreCase("Next"))
				return next[0].hasNext() ? next[0].next() : null;
			else
				throw new ActiveXException("Enum has no method " + method);
			return null;
		});
	}

	/** What an object of the API answers to a call by name. */
	interface Answer
	{
		Object call(String method, Object[] args) throws ActiveXException;
	}

	/** An object of the API, answering through its answer. */
	static class Item extends Dispatch
	{
		private final Answer answer;

		Item(String type, Answer answer)
		{
			super(type);
			this.answer = answer;
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			return answer.call(name, args);
		}
	}
}
