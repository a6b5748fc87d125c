package it.velrotix.expression;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.UpdateExpression;
import org.mozilla.javascript.ast.VariableInitializer;

/** Host stand-in: Expression of the platform, here the JavaScript variable scan done on Rhino's parser. */
public class Expression {
	/** Names the standard JavaScript global scope defines (Math, NaN, parseInt, ...): never inputs. */
	private static final ScriptableObject STANDARD;
	static {
		Context cx = Context.enter();
		try {
			STANDARD = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	private final ArrayList<String> variablesSequence;

	private Expression(ArrayList<String> variablesSequence) {
		this.variablesSequence = variablesSequence;
	}

	/**
	 * Parses the expression in that language (JavaScript is the only one).
	 * @throws ExpressionException if it is not a valid expression
	 */
	public static Expression parseExpression(ExpressionLanguage language, String expression) throws ExpressionException {
		ArrayList<String> inVars = new ArrayList<>();
		try {
			getIOVariables(expression, inVars, new ArrayList<String>());
		} catch (RhinoException ex) {
			throw new ExpressionException(ex.getMessage(), ex);
		}
		return new Expression(inVars);
	}

	/** @return the variables the expression reads, in the order it first reads them */
	public ArrayList<String> getVariablesSequence() {
		return variablesSequence;
	}

	/** Reads the script and collects its variables as {@link #getIOVariables(String, List, List)} does. */
	public static void getIOVariables(Reader reader, List<String> inVars, List<String> outVars) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0;) {
			text.append(buffer, 0, n);
		}
		getIOVariables(text.toString(), inVars, outVars);
	}

	/**
	 * Parses the JavaScript and adds to inVars each free name that is read before the script assigns it,
	 * and to outVars each top-level name the script assigns. A syntax error is thrown as Rhino's
	 * EvaluatorException.
	 */
	public static void getIOVariables(String expression, List<String> inVars, List<String> outVars) {
		Set<String> assigned = new HashSet<>();
		new Parser(new CompilerEnvirons()).parse(expression, "expression", 1).visit(new NodeVisitor() {
			public boolean visit(AstNode node) {
				if (node instanceof Assignment && ((Assignment) node).getLeft() instanceof Name) {
					Assignment a = (Assignment) node;
					a.getRight().visit(this);
					String name = ((Name) a.getLeft()).getIdentifier();
					if (a.getType() != Token.ASSIGN) {
						read(name);
					}
					write(name, true);
					return false;
				} else if (node instanceof VariableInitializer && ((VariableInitializer) node).getTarget() instanceof Name) {
					VariableInitializer v = (VariableInitializer) node;
					if (v.getInitializer() != null) {
						v.getInitializer().visit(this);
					}
					write(((Name) v.getTarget()).getIdentifier(), v.getInitializer() != null);
					return false;
				} else if (node instanceof UpdateExpression && ((UpdateExpression) node).getOperand() instanceof Name) {
					String name = ((Name) ((UpdateExpression) node).getOperand()).getIdentifier();
					read(name);
					write(name, true);
					return false;
				} else if (node instanceof PropertyGet) {
					((PropertyGet) node).getTarget().visit(this);
					return false;
				} else if (node instanceof ObjectProperty) {
					((ObjectProperty) node).getRight().visit(this);
					return false;
				} else if (node instanceof FunctionNode) {
					FunctionNode f = (FunctionNode) node;
					if (f.getFunctionName() != null) {
						assigned.add(f.getFunctionName().getIdentifier());
					}
					for (AstNode param : f.getParams()) {
						if (param instanceof Name) {
							assigned.add(((Name) param).getIdentifier());
						}
					}
					f.getBody().visit(this);
					return false;
				} else if (node instanceof Name) {
					read(((Name) node).getIdentifier());
				}
				return true;
			}

			private void read(String name) {
				if (!assigned.contains(name) && !inVars.contains(name) && !ScriptableObject.hasProperty(STANDARD, name)) {
					inVars.add(name);
				}
			}

			private void write(String name, boolean output) {
				assigned.add(name);
				if (output && !outVars.contains(name)) {
					outVars.add(name);
				}
			}
		});
	}
}
