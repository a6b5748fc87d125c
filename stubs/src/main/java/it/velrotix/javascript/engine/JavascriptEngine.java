package it.velrotix.javascript.engine;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Host stand-in: the platform's JavaScript engine, running scripts for real on Mozilla Rhino. One scope
 * holds the script's variables; print(...) writes to the engine's out stream, Rhino warnings to its err
 * stream. Every call enters and leaves its own Rhino context, so any thread may use the engine.
 */
public class JavascriptEngine {
	private final PrintStream out;
	private final PrintStream err;
	private ScriptableObject scope;

	public JavascriptEngine(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
		Context cx = enter();
		try {
			scope = cx.initStandardObjects();
			scope.defineProperty("print", new BaseFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					StringBuilder line = new StringBuilder();
					for (Object arg : args) {
						line.append(line.length() == 0 ? "" : " ").append(Context.toString(arg));
					}
					JavascriptEngine.this.out.println(line);
					return Context.getUndefinedValue();
				}
			}, ScriptableObject.DONTENUM);
		} finally {
			Context.exit();
		}
	}

	private Context enter() {
		Context cx = Context.enter();
		cx.setErrorReporter(new ErrorReporter() {
			public void warning(String message, String source, int line, String lineSource, int offset) {
				err.println(source + ":" + line + ": " + message);
			}

			public void error(String message, String source, int line, String lineSource, int offset) {
				throw runtimeError(message, source, line, lineSource, offset);
			}

			public EvaluatorException runtimeError(String message, String source, int line, String lineSource, int offset) {
				return new EvaluatorException(message, source, line, lineSource, offset);
			}
		});
		return cx;
	}

	private void put(String name, Object value) {
		Context cx = enter();
		try {
			scope.put(name, scope, value instanceof double[] || value instanceof double[][] ? toJS(cx, value) : Context.javaToJS(value, scope));
		} finally {
			Context.exit();
		}
	}

	private Object toJS(Context cx, Object value) {
		if (value instanceof double[][]) {
			double[][] m = (double[][]) value;
			Object[] rows = new Object[m.length];
			for (int i = 0; i < m.length; i++) {
				rows[i] = toJS(cx, m[i]);
			}
			return cx.newArray(scope, rows);
		}
		double[] v = (double[]) value;
		Object[] items = new Object[v.length];
		for (int i = 0; i < v.length; i++) {
			items[i] = v[i];
		}
		return cx.newArray(scope, items);
	}

	/** The variable's value; an undefined variable is an error. */
	private Object get(String name) {
		Object value = scope.get(name, scope);
		if (value == Scriptable.NOT_FOUND) {
			throw new IllegalArgumentException("JavaScript variable not defined: " + name);
		}
		return value;
	}

	private double[] toArray(Object value) {
		if (!(value instanceof NativeArray)) {
			throw new IllegalArgumentException("Not an array: " + Context.toString(value));
		}
		NativeArray array = (NativeArray) value;
		double[] result = new double[(int) array.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Context.toNumber(array.get(i, array));
		}
		return result;
	}

	public void setString(String name, String value) {
		put(name, value);
	}

	public void setInteger(String name, Integer value) {
		put(name, value);
	}

	public void setDouble(String name, Double value) {
		put(name, value);
	}

	public void setArray(String name, double[] value) {
		put(name, value);
	}

	public void setMatrix(String name, double[][] value) {
		put(name, value);
	}

	/** A Java object, which the script reaches through Rhino's Java wrapper. */
	public void setObject(String name, Object value) {
		put(name, value);
	}

	public Double getDouble(String name) {
		return Context.toNumber(get(name));
	}

	public String getString(String name) {
		return Context.toString(get(name));
	}

	public double[] getArray(String name) {
		return toArray(get(name));
	}

	public double[][] getMatrix(String name) {
		Object value = get(name);
		if (!(value instanceof NativeArray)) {
			throw new IllegalArgumentException("Not an array: " + Context.toString(value));
		}
		NativeArray rows = (NativeArray) value;
		double[][] result = new double[(int) rows.getLength()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = toArray(rows.get(i, rows));
		}
		return result;
	}

	/** The Java object behind the variable (unwrapped from Rhino's wrapper). */
	public Object getObject(String name) {
		return Context.jsToJava(get(name), Object.class);
	}

	public Script compileReader(Reader reader, String sourceName) throws IOException {
		Context cx = enter();
		try {
			return cx.compileReader(reader, sourceName, 1, null);
		} finally {
			Context.exit();
		}
	}

	public Object execScript(Script script) {
		Context cx = enter();
		try {
			return script.exec(cx, scope);
		} finally {
			Context.exit();
		}
	}

	public Object evaluateString(String source, String sourceName) {
		Context cx = enter();
		try {
			return cx.evaluateString(scope, source, sourceName, 1, null);
		} finally {
			Context.exit();
		}
	}

	public String getImplementationVersion() {
		Context cx = enter();
		try {
			return cx.getImplementationVersion();
		} finally {
			Context.exit();
		}
	}

	/** Drops the script's scope; the engine cannot be used afterwards. */
	public void dispose() {
		scope = null;
	}
}
