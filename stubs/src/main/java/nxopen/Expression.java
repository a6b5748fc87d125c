package nxopen;

import nxopen.features.BodyFeature;
import nxopen.features.Feature;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for NX Open's Expression: one expression line of a stand-in part (see {@link BasePart}), its value
 * computed from its equation by Rhino, or for a measure the value last measured.
 */
public class Expression extends NXObject
{
	/** The units a value is given in. */
	public enum UnitsOption
	{
		BASE, EXPRESSION
	}

	private final BasePart part;
	final String name;
	private String equation;
	private String unit;
	private Feature feature;
	Double measured;
	private boolean computing;

	private Expression(BasePart part, String name)
	{
		this.part = part;
		this.name = name;
	}

	static Expression parse(BasePart part, String name, String text)
	{
		Expression expression = new Expression(part, name);
		String[] fields = text.split(";");
		expression.equation = fields[0].trim();
		for (int i = 1; i < fields.length; i++)
		{
			String field = fields[i].trim();
			String value = field.substring(field.indexOf('=') + 1).trim();
			if (field.startsWith("unit="))
				expression.unit = value;
			else if (field.startsWith("feature="))
				expression.feature = value.equals("MEASURE") || value.equals("RESULT") ? new Measure(value) : new BodyFeature(value);
			else if (field.startsWith("value="))
				expression.measured = Double.valueOf(value);
		}
		return expression;
	}

	String toLine() throws NXException
	{
		String line = name + " = " + equation + (unit == null ? "" : "; unit=" + unit);
		if (feature != null)
			line += "; feature=" + feature.featureTypeName();
		if (measured != null)
			line += "; value=" + measured;
		return line;
	}

	boolean isString()
	{
		return equation.startsWith("\"");
	}

	boolean isMeasure(boolean results)
	{
		return feature instanceof Measure && feature.featureTypeName().equals(results ? "RESULT" : "MEASURE");
	}

	/** @return the value: a measure's last measured one, else computed */
	double value() throws NXException
	{
		if (feature instanceof Measure && measured != null)
			return measured;
		return compute();
	}

	/** @return the equation's value, with the names of the loaded parts' expressions */
	double compute() throws NXException
	{
		if (computing)
			throw new NXException("Expression " + name + " refers to itself");
		computing = true;
		Context cx = Context.enter();
		try
		{
			final Scriptable standard = cx.initStandardObjects();
			final Scriptable math = (Scriptable) standard.get("Math", standard);
			ScriptableObject names = new ScriptableObject()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public String getClassName()
				{
					return "Names";
				}

				@Override
				public Object get(String key, Scriptable start)
				{
					Expression named = part.find(key);
					for (BasePart other : part.session())
						if (named == null)
							named = other.find(key);
					try
					{
						if (named != null)
							return named.value();
					}
					catch (NXException ex)
					{
						throw new IllegalStateException(ex.getMessage());
					}
					Object value = ScriptableObject.getProperty(math, key);
					return value != NOT_FOUND ? value : super.get(key, start);
				}
			};
			names.setPrototype(standard);
			return Context.toNumber(cx.evaluateString(names, equation, name, 1, null));
		}
		catch (RuntimeException ex)
		{
			throw new NXException("Cannot compute expression " + name + " = " + equation + ": " + ex.getMessage());
		}
		finally
		{
			computing = false;
			Context.exit();
		}
	}

	public String name() throws NXException, java.rmi.RemoteException
	{
		return name;
	}

	/** @return "String" for a quoted equation, else "Number" */
	public String type() throws NXException, java.rmi.RemoteException
	{
		return isString() ? "String" : "Number";
	}

	public double getValueUsingUnits(UnitsOption option) throws NXException, java.rmi.RemoteException
	{
		// The option is ignored, so the value always comes back as computed. NX Open instead
		// converts it to the part's base units for BASE.
		return value();
	}

	public int integerValue() throws NXException, java.rmi.RemoteException
	{
		return (int) Math.round(value());
	}

	public String equation() throws NXException, java.rmi.RemoteException
	{
		return name + "=" + equation;
	}

	public String journalIdentifier() throws NXException, java.rmi.RemoteException
	{
		return name;
	}

	public Feature getOwningFeature() throws NXException, java.rmi.RemoteException
	{
		return feature;
	}

	public Unit units() throws NXException, java.rmi.RemoteException
	{
		return unit == null ? null : new Unit(unit);
	}

	/** Gives the expression a new equation (a measure's is kept: it is measured, not set). */
	public void setRightHandSide(String rightHandSide) throws NXException, java.rmi.RemoteException
	{
		if (feature instanceof Measure)
			throw new NXException("Expression " + name + " is a measure");
		equation = rightHandSide;
	}
}
