package it.velrotix.javascript.expression;

import org.mozilla.javascript.ScriptableObject;

/** Host stand-in: ScriptScope, the top-level Rhino scope in which the platform evaluates expressions. */
public class ScriptScope extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return "global";
	}
}
