/*
 * Runs a Switch node's JavaScript expression on its own thread and ends the job on the exit port
 * chosen from the expression's numeric or boolean result. startEngine opens the stdout and stderr
 * log files in the job log directory and then starts a thread that executes run. On that thread
 * run enters a Rhino context, binds the node's optional working-directory, design-id, user and
 * project variables and each input data port value into the scope, evaluates the expression and
 * signals engine end. Any throwable is logged and ends the job as failed on the exception port,
 * and the finally block exits the context; disposeEngine closes both log streams.
 */
package it.velrotix.integration.logicswitch.job;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.api.FrontierDatabase;
import it.velrotix.integration.logicswitch.workflow.SwitchNode;
import it.velrotix.integration.logicswitch.workflow.library.SwitchNodeManager;
import it.velrotix.javascript.expression.ScriptScope;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

/**
 * A SwitchJob is created when an instance of the Switch node must be executed.
 */
@SuppressWarnings("deprecation")
public class SwitchJob extends AbstractJob implements Runnable {

    private static final String EXPRESSION = 
        SwitchNodeManager.getString("switch.label.switch.expression");
    
    private static final String INPUT_VAR = 
        SwitchNodeManager.getString("switch.error.can.not.set.input.var");
    
    private static final String NO_INPUT_VALUE = 
        SwitchNodeManager.getString("switch.error.no.input.value");
    
    private static final String UNSUPPORTED_INPUT_VALUE = 
        SwitchNodeManager.getString("switch.error.unsupported.input.value");
    
    private static final String UNSUPPORTED_OUTPUT_VALUE = 
        SwitchNodeManager.getString("switch.error.unsupported.output.value");
    
    /**
     * Set by initScope on the job thread and read by setInputVariables and evaluateScript, so
     * those two calls must come after initScope on that same thread, because a Rhino Context is
     * tied to the thread that entered it.
     */
    private Context cx;
    private Scriptable scope;
    /**
     * Opened in startEngine before the job thread starts, so run can write to them from the start.
     */
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;
    
    public void disposeEngine() {
    	IOUtils.safeClose(logOutWriter);
    	IOUtils.safeClose(logErrWriter);
    }

    /**
     * Does nothing.
     */
    public void killEngine() {}

    public void startEngine() throws Exception {
        
        
        // Create redirected standard output stream
        File logOut = new File(getJobLogDir(),IntegrationServer.STDOUT_FILENAME);
        // Autoflush is on, so each println reaches the log file at once while the job is still
        // running.
        logOutWriter = new PrintStream(
                         new FileOutputStream(logOut),true);

        // Create redirected error output stream
        File logErr = new File(getJobLogDir(),IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(
                         new FileOutputStream(logErr),true);
        
        // The thread is named after the job, and its context class loader is the loader of the
        // node's class, so classes looked up through the context loader during evaluation come
        // from that loader.
        Thread jobThread = new Thread(this);
        jobThread.setName(getJobName());
        jobThread.setContextClassLoader(getNode().getClass().getClassLoader());
        jobThread.start();
    }
    
    public void run() {
        try {
        	initScope();
        	setInputVariables();
            evaluateScript();
        } catch (Throwable th) {
            // The failure is written to the console and to the stderr log file, and passed to
            // toErrLog, before the job is ended as failed on the exception port.
            th.printStackTrace();
            th.printStackTrace(logErrWriter);
            toErrLog(th.toString(), th);
            engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
        } finally {
        	// Runs on both success and failure, pairing with the Context.enter in initScope.
        	exitScope();
        }
    }
    
	private void initScope() {
	    cx = Context.enter();
	    // The standard JavaScript globals are installed on a ScriptScope object, which becomes the
	    // top-level scope for every variable bound below.
	    scope = cx.initStandardObjects(new ScriptScope());
    }
	
	private void exitScope() {
        Context.exit();		
    }

	@SuppressWarnings("unchecked")
    public void setInputVariables() throws Throwable {  
        String cwdVar = getSwitchNode().getCwdVar();
		if (cwdVar != null) {
            try {
            	// getCanonicalPath can throw an IOException; it is wrapped with the variable name
            	// so the error log shows which binding failed.
            	scope.put(cwdVar, scope, getJobDir().getCanonicalPath());
            } catch (Exception e) {
	            throw new Exception(INPUT_VAR + ' ' + cwdVar, e);
            }
        }  
        String idVar = getSwitchNode().getIdVar();
        if (idVar != null) {
            try {
            	scope.put(idVar, scope, getDesignID());
            } catch (Exception e) {
	            throw new Exception(INPUT_VAR + ' ' + idVar, e);
            }
        }
        String userVar = getSwitchNode().getUserVar();
        if (userVar != null) {
            try {
            	scope.put(userVar, scope, System.getProperty("user.name")); 
            } catch (Exception e) {
                throw new Exception(INPUT_VAR + ' ' + userVar, e);
            }
        }
        String prjVar = getSwitchNode().getPrjVar();
        // With no project name the variable is left unbound rather than bound to null.
        if (prjVar != null && getProjectName() != null) {   // projectName could be null
            try {
            	scope.put(prjVar, scope, getProjectName()); 
            } catch (Exception e) {
                throw new Exception(INPUT_VAR + ' ' + prjVar, e);
            }
        }
        
        // Each key is a NamePort. Its trimmed name becomes the script variable, and its data class
        // picks the conversion. A null value for any supported class throws NO_INPUT_VALUE.
        Set ports = getInputDataPorts().keySet();
        Iterator itPorts = ports.iterator();
        while (itPorts.hasNext()) {
        	NamePort namePort = (NamePort) itPorts.next();
        	// get Port info
            String variableName = namePort.getName().trim();
            Class valueType = namePort.getDataClass();
            Object value = getInputDataPorts().get(namePort);
            
            if (valueType == Double.class) {
            	if (value == null) {
            		String msg = NO_INPUT_VALUE + ": " + variableName;
            		throw new Exception(msg);
            	}
                try {
                    scope.put(variableName, scope, value);
                } catch (Exception e) {
                    throw new Exception(INPUT_VAR + ' ' + variableName, e);
                }
            } else if (valueType == double[].class) {
            	if (value != null) {
	                double[] vectorValue = (double[]) value;
	                // Copies the vector into a JavaScript array of boxed doubles, so {1.5, 2.0}
	                // becomes a two-element array [1.5, 2].
	                NativeArray array = (NativeArray) cx.newArray(scope, vectorValue.length);
	                for (int i = 0; i < vectorValue.length; i++) {
	                    array.put(i, array, new Double(vectorValue[i]));
	                }
	                scope.put(variableName, scope, array);
            	} else {
            		String msg = NO_INPUT_VALUE + ": " + variableName;
            		throw new Exception(msg);
            	}
            } else if (valueType == double[][].class) {
            	if (value != null) {
	                double[][] matrixValue = (double[][]) value;
	                // Builds an array of row arrays, each row sized by its own length, so a ragged
	                // {{1, 2}, {3}} becomes [[1, 2], [3]].
	                NativeArray arrayRow = (NativeArray) cx.newArray(scope, matrixValue.length);
	                for (int i = 0; i < matrixValue.length; i++) {
	                    NativeArray arrayCol = (NativeArray) cx.newArray(scope, matrixValue[i].length);
	                    arrayRow.put(i, arrayRow, arrayCol);
	                    for (int j = 0; j < matrixValue[i].length; j++) {
	                        arrayCol.put(j, arrayCol, new Double(matrixValue[i][j]));
	                    }
	                }
	                scope.put(variableName, scope, arrayRow);
            	}else {
            		String msg = NO_INPUT_VALUE + ": " + variableName;
            		throw new Exception(msg);
            	}
            } else if (valueType == String.class) {
            	if (value != null) {
            		scope.put(variableName, scope, value);
            	}  else {
            		String msg = NO_INPUT_VALUE + ": " + variableName;
            		throw new Exception(msg);
            	}
            } else if (valueType == FrontierDesignDB.class) {
            	if (value != null) {
            		// The script receives a FrontierDatabase wrapper around the design database,
            		// not the raw FrontierDesignDB.
            		scope.put(variableName, scope, toFrontierDatabase((FrontierDesignDB)value)); 		
            	} else {
            		String msg = NO_INPUT_VALUE + ": " + variableName;
            		throw new Exception(msg);
            	}
            }else {
            	// Reached for any class other than the five that SwitchNode.acceptInputData
            	// allows.
            	String msg = UNSUPPORTED_INPUT_VALUE + ' ' + variableName;
            	throw new Exception(msg);
            }
        }
    }
	
    private SwitchNode getSwitchNode() {
        return (SwitchNode) getNode();
    }
    
    public void evaluateScript() throws Throwable {
        String expression = getSwitchNode().getExpression();
        Object exitValue = cx.evaluateString(scope, expression, getJobName(), 1, null);
        logOutWriter.println(EXPRESSION + ": " + expression + " = " + exitValue);

        double exitInt = 0;
        if( (exitValue instanceof Boolean) && ((Boolean)exitValue).booleanValue() ) exitInt = 1;
        else if( (exitValue instanceof Boolean) && !((Boolean)exitValue).booleanValue() ) exitInt = 0;
        else if(exitValue instanceof Number)            exitInt = ((Number)exitValue).doubleValue();
        else    throw new Exception(UNSUPPORTED_OUTPUT_VALUE);
        
        // The node maps the numeric value to the exit port on which the job ends normally.
        engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getSwitchNode().getMatchingPort(exitInt));
    }
    
	/**
	 * Wraps the design database so the script gets the FrontierDatabase view.
	 */
	private FrontierDatabase toFrontierDatabase(FrontierDesignDB dbProvided) {
	    return new FrontierDatabase(dbProvided);
	}
	
	private FrontierDesignDB toFrontierDesignDB(FrontierDatabase frontierDatabaseProvided) {
	    return frontierDatabaseProvided.getFrontierDesignDB();
	}
  
}
