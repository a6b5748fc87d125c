/*
 * Runs a node's JavaScript expression with Mozilla Rhino on its own thread and publishes the
 * result to the node's output ports. startEngine opens the stdout and stderr log files and the
 * debugger, then starts a thread. That thread's run enters a Rhino context, compiles the
 * expression, binds each input data port's value into the scope under the port's label, evaluates
 * the script, and converts the result to the node's declared data type. It ends the engine through
 * the exit port, or through the exception port on any failure. killEngine stops a running script
 * through the shared debugger, and disposeEngine closes the log streams.
 */
package it.velrotix.integration.expressionbuffer.job;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.api.FrontierDatabase;
import it.velrotix.integration.expressionbuffer.workflow.ExpressionBufferNode;
import it.velrotix.integration.expressionbuffer.workflow.library.ExpressionBufferNodeManager;
import it.velrotix.javascript.JSUtils;
import it.velrotix.javascript.debugger.ObservingDebugger;
import it.velrotix.javascript.expression.ScriptScope;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class ExpressionBufferJob extends AbstractJob implements Runnable {

    private static final String NO_OUTPUT_VALUE = ExpressionBufferNodeManager
	    .getString("no.output.value"); //$NON-NLS-1$
    private static final String VARIABLE_TYPE_MISMATCH = ExpressionBufferNodeManager
	    .getString("variable.type.mismatch"); //$NON-NLS-1$
    private static final String UNSUPPORTED_OUTPUT_VALUE = ExpressionBufferNodeManager
	    .getString("unsupported.output.value"); //$NON-NLS-1$
    private static final String KILLED_EXPRESSION_JOB = ExpressionBufferNodeManager
	    .getString("expression.kill.signal.received");
    private static final String WARNING_MESSAGE_IF_JAVASCRIPT_NULL = ExpressionBufferNodeManager
	    .getString("warning.message.javascript.null");
    private static final String INPUT_VAR = ExpressionBufferNodeManager
	    .getString("expression.input.varname");

    /**
     * Entered by initScope; Rhino binds a context to the entering thread, so both enter and exit
     * happen inside run on the job thread.
     */
    private Context cx;
    private Scriptable expressionScope;
    private Script compiledExpression = null;
    private ObservingDebugger observingDebugger = null;

    private PrintStream logOutWriter;
    private PrintStream logErrWriter;

    /**
     * Limits which Java classes scripts can reach by class-name prefix, then creates the top-level
     * scope on a ScriptScope that holds the log streams.
     */
    private void initScope() {
	cx = Context.enter();
	cx.setClassShutter(new ClassShutter() {

	    @Override
	    public boolean visibleToScripts(String className) {
		return !className.startsWith("java.lang.System")
			&& !className.equals("java.lang.Runtime")
			&& !className.startsWith("java.lang.Process")
			&& !className.startsWith("java.lang.reflect.")
			&& !className.startsWith("java.lang.ClassLoader")
			&& !className.equals("java.lang.Class")
			&& !className.startsWith("java.io.File")
			&& !className.startsWith("java.io.RandomAccessFile")
			&& !className.startsWith("java.nio.file.");
	    }
	});
	// Relies on startEngine having opened the log streams before the thread started.
	expressionScope = cx.initStandardObjects(new ScriptScope(logOutWriter,
		logErrWriter));

    }

    /**
     * Called from run's finally block even when initScope failed before entering; Rhino then
     * throws IllegalStateException, which is logged to stderr so it does not replace the original
     * error.
     */
    private void exitScope() {
	try {
	    Context.exit();
	} catch (IllegalStateException e) {
	    e.printStackTrace(logErrWriter);
	}
    }

    private void compileExpression() {
	String expression = ((ExpressionBufferNode) getNode()).getExpression();
	if (expression != null && !expression.isEmpty()) {
	    // Matches a non-space run, a semicolon and following whitespace, where the lookahead
	    // requires the rest of the text to hold only balanced quoted strings, so semicolons inside
	    // string literals are left alone.
	    String pattern = "(\\S+)([\\;])(\\s+)(?=(?:[^\"'\\\\]++|\\\\.|\"(?:[^\"\\\\]++|\\\\.)*+\"|'(?:[^'\\\\]++|\\\\.)*+')*+$)";
	    // Create a Pattern object
	    Pattern r = Pattern.compile(pattern);
	    // Now create matcher object.
	    Matcher m = r.matcher(expression);
	    // Keeping groups 1 and 2 plus a newline drops the whitespace after the semicolon: "a=1;
	    // b=2" becomes "a=1;\nb=2", one statement per line.
	    expression = m.replaceAll("$1$2\n");
	    // Rhino calls a debugger only in interpreted mode, hence optimization level -1 with debug
	    // info turned on.
	    cx.setDebugger(observingDebugger, 0);
	    cx.setGeneratingDebug(true);
	    cx.setOptimizationLevel(-1);
	    // The node name serves as the source name in errors, and line numbers start at 1.
	    compiledExpression = cx.compileString(expression, getNode()
		    .getName(), 1, null);
	} else {
	    // A null or empty expression leaves nothing compiled; evaluateExpression then returns
	    // TRUE.
	    compiledExpression = null;
	}

    }

    @Override
    public void startEngine() throws Exception {
	// Both streams autoflush, and they must exist before the thread starts because initScope hands
	// them to the scope.
	File logOut = new File(getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
	logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
	File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
	logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

	// Created before the thread so that killEngine can reach it while the script runs.
	observingDebugger = new ObservingDebugger();
	Thread jobThread = new Thread(this);
	jobThread.setName(getJobName());
	jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
	jobThread.start();
    }

    private void updateScopeWithContext() throws Exception {
	// Each input port's value becomes a global named by the port's label. A null input logs a
	// warning first, and ports of any other data type are not bound.
	for (DataPort port : getInputDataPorts().keySet()) {
	    Class<?> valueType = port.getDataClass();
	    Object input = getInputDataPorts().get(port);
	    isInputNull(input, port);
	    if (valueType == Double.class) {
	    	setScalar(port.getLabel(), (Double) input);
	    } else if (valueType == double[].class) {
	    	setArray(port.getLabel(), (double[])input);
	    } else if (valueType == double[][].class) {
	    	setMatrix(port.getLabel(), (double[][])input);
	    } else if (valueType == String.class) {
	    	setString(port.getLabel(), (String) input);
	    } else if (valueType == FrontierDesignDB.class) {
			setFrontierDesignDB(port.getLabel(), (FrontierDesignDB) input);
		}
	}
    }

	private void setScalar(final String name, final Double value) throws Exception {
		setInputValue(name,value);
	}	
	
	private void setString(final String name, final String value) throws Exception {
		setInputValue(name,value);
	}
    private void setArray(final String name, final double[] vectorValue) throws Exception {
    	// Arrays and matrices are passed to scripts as Rhino NativeArray values.
    	final NativeArray array = JSUtils.doubleArrayToNativeArray(vectorValue);
    	setInputValue(name, array);
    }
    
    private void setMatrix(final String name, final double[][] matrixValue) throws Exception {
    	final NativeArray matrix = JSUtils.doubleMatrixToNativeArray(matrixValue);
    	setInputValue(name, matrix);
    }
    
    private void setFrontierDesignDB(final String name, final FrontierDesignDB value) throws Exception {
    	setInputValue(name, toFrontierDatabase(value));
    }
    
    /**
     * A null label skips binding without notice, and a failing put is rethrown with the variable
     * name attached.
     */
    private void setInputValue(final String name, final Object value) throws Exception{
		if (name != null) {
		    try {
				expressionScope.put(name, expressionScope, value);
		    } catch (Exception e) {
				throw new Exception(INPUT_VAR + " " + name, e);
		    }
		}
    }
    
    private boolean isInputNull(final Object input, final DataPort port){
    	if (input == null) {
		    getJobLog().addWarningMessage(
			    String.format(WARNING_MESSAGE_IF_JAVASCRIPT_NULL,
				    port.getLabel()));
		    return true;
		}
		return false;
    }


    @Override
    public void disposeEngine() {
	IOUtils.safeClose(logOutWriter);
	IOUtils.safeClose(logErrWriter);
    }

    @Override
    public void killEngine() {
	// Signals the debugger shared with the job thread, then records the kill in the output log.
	observingDebugger.killEngine();
	toOutLog(KILLED_EXPRESSION_JOB);
    }

    @Override
    public void run() {
		// Order matters: compiling needs the entered context, and inputs must be bound into the
		// scope before execution.
		Object exitObj;

		try {
		    initScope();
		    compileExpression();
		    updateScopeWithContext();
		    exitObj = evaluateExpression();
		    setOutputDataPorts(exitObj);
		    engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, Port.BUFFER_EXIT_PORT);

		} catch (Throwable th) {
		    // The trace goes to both the console and the stderr log, and the job log gets the
		    // message before the engine ends on the exception port.
		    th.printStackTrace();
		    th.printStackTrace(logErrWriter);
		    toErrLog(th.toString(), th);

		    engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
		    return;
		} finally {
		    exitScope();
		}

    }

    /**
     * Converts the result to the node's declared type and writes the same object to every output
     * port. A Double output accepts any Number, and a Boolean maps true to 1.0 and false to 0.0. A
     * String output needs a String, and array outputs need a NativeArray. Any type outside these
     * five is rejected.
     */
    private void setOutputDataPorts(Object value) throws Exception {
	Class dataClass = ((ParametricNode) getNode()).getDataType();
	final Object javaObject;

	if (dataClass == Double.class) {
	    if (value instanceof Number) {
		javaObject = ((Number) value).doubleValue();
	    } else if (value instanceof Boolean) {
		javaObject = ((Boolean) value).booleanValue() ? 1.0 : 0.0;
	    } else {
		throw new Exception(VARIABLE_TYPE_MISMATCH + ' '
			+ getNode().getName() + ' '
			+ value.getClass().getName());
	    }
	} else if (dataClass == String.class) {
	    if (value instanceof String) {
		javaObject = value;
	    } else {
		throw new Exception(VARIABLE_TYPE_MISMATCH + ' '
			+ getNode().getName() + ' '
			+ value.getClass().getName());
	    }
	} else if (dataClass == FrontierDesignDB.class) {
		// A Java object returned from a script may arrive wrapped; unwrapping exposes the
		// FrontierDatabase that setFrontierDesignDB put in.
		if (value instanceof Wrapper) {
			value = ((Wrapper) value).unwrap();
		}
		if (value instanceof FrontierDatabase) {
			javaObject = getDesignDB((FrontierDatabase)value);
		} else {
			throw new Exception(VARIABLE_TYPE_MISMATCH + ' '
				+ getNode().getName() + ' '
				+ value.getClass().getName());
		}
	} else if (dataClass == double[].class) {
	    if (value instanceof NativeArray) {
		try {
		    // A Rhino conversion failure is reported as no output value for the node.
		    javaObject = (double[]) Context.jsToJava(value,
			    double[].class);
		} catch (RhinoException ex) {
		    throw new Exception(NO_OUTPUT_VALUE + ' '
			    + getNode().getName(), ex);
		}
	    } else {
		throw new Exception(VARIABLE_TYPE_MISMATCH +  ' '
			+ getNode().getName() + ' '
			+ value.getClass().getName());
	    }
	} else if (dataClass == double[][].class) {
	    if (value instanceof NativeArray) {
		try {

		    javaObject = (double[][]) Context.jsToJava(value,
			    double[][].class);
		} catch (RhinoException ex) {
		    throw new Exception(NO_OUTPUT_VALUE + ' '
			    + getNode().getName(), ex);
		}
	    } else {
		throw new Exception(VARIABLE_TYPE_MISMATCH + ' '
			+ getNode().getName() + ' '
			+ value.getClass().getName());
	    }
	} else {
	    throw new Exception(UNSUPPORTED_OUTPUT_VALUE + ' '
		    + getNode().getName() + ": " + dataClass);
	}

	for (DataPort port : getOutputDataPorts().keySet()) {
	    getOutputDataPorts().put(port, javaObject);
	}
    }

    /**
     * With nothing compiled the result is TRUE, so a Double-typed node outputs 1.0.
     */
    private Object evaluateExpression() throws Throwable {
	if (compiledExpression != null) {
	    cx.setDebugger(observingDebugger, 0);
	    cx.setGeneratingDebug(true);
	    cx.setOptimizationLevel(-1);
	    return compiledExpression.exec(cx, expressionScope);
	} else {
	    return Boolean.TRUE;
	}
    }
    
    /**
     * Undoes toFrontierDatabase, so output ports receive the underlying design database.
     */
    private FrontierDesignDB getDesignDB(final FrontierDatabase value) throws Exception {
		return value.getFrontierDesignDB();
    }
    
    private FrontierDatabase toFrontierDatabase(FrontierDesignDB dbProvided) {
 		return new FrontierDatabase(dbProvided);
 }


}
