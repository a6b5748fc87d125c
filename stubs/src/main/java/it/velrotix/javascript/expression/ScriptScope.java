package it.velrotix.javascript.expression;

import java.io.PrintStream;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Host stand-in: ScriptScope, the top-level Rhino scope in which the platform evaluates expressions.
 * Made with a job's output and error streams, it offers the scripts print(...), which writes its
 * arguments to the output stream, one line a call.
 */
public class ScriptScope extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	public ScriptScope() {
	}

	/** @param out where print writes; err is the job's error stream */
	public ScriptScope(final PrintStream out, PrintStream err) {
		defineProperty("print", new BaseFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				StringBuilder line = new StringBuilder();
				for (Object arg : args) {
					line.append(line.length() == 0 ? "" : " ").append(Context.toString(arg));
				}
				out.println(line);
				return Context.getUndefinedValue();
			}
		}, DONTENUM);
	}

	@Override
	public String getClassName() {
		return "global";
	}
}
