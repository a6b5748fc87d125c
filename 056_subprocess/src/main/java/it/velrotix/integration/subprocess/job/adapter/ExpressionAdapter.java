/*
 * Compiles a JavaScript string once with Rhino and then runs it many times against a single scope
 * object, so variables persist between runs. Callers first load the scope from a BPContext through
 * the updateScope methods, which also record the names they add. They then call eval, and finally
 * read the recorded names back with getData or updateContextFromScope. A null or empty expression
 * compiles to no script, and eval then returns true without running anything. Both compiling and
 * evaluating attach the same ObservingDebugger, and kill hands off to it.
 */
package it.velrotix.integration.subprocess.job.adapter;

import it.velrotix.javascript.debugger.ObservingDebugger;
import it.velrotix.javascript.expression.ScriptScope;
import it.velrotix.procint.engine.BPContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class ExpressionAdapter implements Expression {

  /**
   * One scope shared by every eval; a value put here stays until it is overwritten, so state from
   * one run is visible in the next.
   */
  private final Scriptable scriptScope;

  private final Script compiledExpression;

  private final ObservingDebugger observingDebugger;

  /**
   * Names added by updateScopeWithOutputData, kept so getData and updateContextFromScope know
   * which scope entries to read back.
   */
  private final ArrayList<String> outputList;

  /**
   * Each updateScopeWithInputData call appends again, so after repeated calls the same name can
   * appear several times.
   */
  private final ArrayList<String> inputList = new ArrayList<>();

  public ExpressionAdapter(String expression) throws Exception {
    this.outputList = new ArrayList<>();
    // Context.enter binds a Rhino context to the current thread; the finally block exits it even
    // when compilation throws.
    final Context cx = Context.enter();

    try {
      observingDebugger = new ObservingDebugger();
      // initStandardObjects installs the standard JavaScript globals onto the ScriptScope
      // instance, which then serves as the top-level scope.
      scriptScope = cx.initStandardObjects(new ScriptScope());
      compiledExpression = compileExpression(expression, cx);
    } finally {
      Context.exit();
    }
  }

  private Script compileExpression(String expression, Context cx)
      throws Exception {
    Script compiled = null;

    // An empty expression leaves the script null, and eval then skips execution and returns true.
    if (expression != null && !expression.isEmpty()) {
      expression = formatExpressionForCompilation(expression);
      cx.setDebugger(observingDebugger, 0);
      cx.setGeneratingDebug(true);
      // Level -1 makes Rhino interpret instead of generating bytecode, which is what lets the
      // attached debugger receive callbacks.
      cx.setOptimizationLevel(-1);
      // The class name is the source name for error messages, the first line counts as 1, and no
      // security domain is given.
      compiled = cx.compileString(expression,
                                  ExpressionAdapter.class.getName(),
                                  1, null);
    }

    return compiled;
  }

  /**
   * Splits statements onto separate lines, e.g. "a = 1; b = 2" becomes "a = 1;" and " b = 2". A
   * semicolon between quotes is skipped: it has an odd number of quotes after it on its line.
   * Quotes pair within one line.
   */
  protected String formatExpressionForCompilation(String expression) {
    // a semicolon lies outside string literals when an even number of quotes follows it on its line
    String pattern = "([;])(?=(?:[^\"\\n]*\"[^\"\\n]*\")*[^\"\\n]*$)";
    // MULTILINE makes $ match at each line end, so the lookahead counts quotes only up to the end
    // of the current line. For x = "a;b"; y = 1, the first semicolon is followed by one quote and
    // is skipped, while the second is followed by none and gets a line break.
    Pattern r = Pattern.compile(pattern, Pattern.MULTILINE);

    // break the line after every semicolon outside a string literal
    Matcher m = r.matcher(expression);
    // $1 puts the matched semicolon back before the newline; the lookahead consumes nothing, so
    // the quotes after it stay in place.
    expression = m.replaceAll("$1\n");
    return expression;
  }

  @Override
  public HashMap<String, Object> getData() {
    // Builds a new map from the current scope values of the recorded names, inputs first and then
    // outputs, so an output sharing a name with an input overwrites it in the map.
    HashMap<String, Object> stringObjectHashMap = new HashMap<>();
    for (String nodeName : inputList) {
      stringObjectHashMap.put(nodeName, scriptScope.get(nodeName, scriptScope));
    }
    for (String nodeName : outputList) {
      stringObjectHashMap.put(nodeName, scriptScope.get(nodeName, scriptScope));
    }

    return stringObjectHashMap;
  }

  @Override
  public Object eval() {
    // Returned as-is when there is no compiled script.
    Object exitValue = true;
    if (compiledExpression != null) {
      // Debugger and interpreted mode are settings of the Context and not of the compiled script,
      // so they are set again each time a context is entered on the calling thread.
      Context cx = Context.enter();
      cx.setDebugger(observingDebugger, 0);
      cx.setGeneratingDebug(true);
      cx.setOptimizationLevel(-1);
      try {
        // exec returns the completion value of the script, meaning the value of the last statement
        // evaluated.
        exitValue = compiledExpression.exec(cx, scriptScope);
      } finally {
        Context.exit();
      }
    }
    return exitValue;
  }

  @Override
  public void updateContextFromScope(BPContext bpContext) {
    // Writes scope values back into the context maps, so any variable the script reassigned
    // replaces the value it started with.
    for (String nodeName : inputList) {
      bpContext.getInputData().put(nodeName,
                                   scriptScope.get(nodeName, scriptScope));
    }

    for (String nodeName : outputList) {
      bpContext.getOutputData().put(nodeName,
                                    scriptScope.get(nodeName, scriptScope));
    }
  }

  @Override
  public void addScopeVariable(String name, Object value) {
    // A null or empty name is ignored without error.
    if (name != null && !name.isEmpty()) {
      scriptScope.put(name, scriptScope, value);
    }
  }

  @Override
  public void updateScopeWithInputData(BPContext bpContext) {
    for (String iNode : bpContext.getInputData().keySet()) {
      scriptScope.put(iNode, scriptScope, bpContext.getInputData().get(iNode));
      inputList.add(iNode);
    }
  }

  @Override
  public void updateScopeWithOutputData(BPContext bpContext) {
    for (String oNode : bpContext.getOutputData().keySet()) {
      scriptScope.put(oNode, scriptScope, bpContext.getOutputData().get(oNode));
      outputList.add(oNode);
    }
  }

  @Override
  public void kill() {
    observingDebugger.killEngine();
  }
}
