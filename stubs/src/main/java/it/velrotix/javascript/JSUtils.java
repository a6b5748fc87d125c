package it.velrotix.javascript;

import java.util.Set;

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
}
