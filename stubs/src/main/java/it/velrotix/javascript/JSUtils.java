package it.velrotix.javascript;

import java.util.Set;

import org.mozilla.javascript.NativeArray;

/** Host stand-in: JSUtils of the platform's JavaScript support, with only the members the plug-ins call. */
public class JSUtils {
	/** The JavaScript reserved words (ECMAScript keywords, future reserved words and literals). */
	public static final Set<String> RESERVED_WORDS = Set.of("abstract", "await", "boolean", "break",
			"byte", "case", "catch", "char", "class", "const", "continue", "debugger", "default", "delete", "do",
			"double", "else", "enum", "export", "extends", "false", "final", "finally", "float", "for",
			"function", "goto", "if", "implements", "import", "in", "instanceof", "int", "interface", "let", "long",
			"native", "new", "null", "package", "private", "protected", "public", "return", "short", "static",
			"super", "switch", "synchronized", "this", "throw", "throws", "transient", "true", "try", "typeof",
			"var", "void", "volatile", "while", "with", "yield");

	/** @return a script array of the numbers */
	public static NativeArray doubleArrayToNativeArray(double[] values) {
		Object[] items = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			items[i] = values[i];
		}
		return new NativeArray(items);
	}

	/** @return a script array of the rows, each a script array of its numbers */
	public static NativeArray doubleMatrixToNativeArray(double[][] values) {
		Object[] rows = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			rows[i] = doubleArrayToNativeArray(values[i]);
		}
		return new NativeArray(rows);
	}
}
