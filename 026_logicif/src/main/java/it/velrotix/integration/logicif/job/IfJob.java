/*
 * Runs an If workflow node as a job: it evaluates the node's JavaScript expression with Rhino and
 * ends the engine on the node's true port or false port, depending on the result. startEngine
 * opens stdout and stderr log files in the job log directory and then starts a thread on this
 * object. run enters a Rhino context, binds the input variables into the scope, evaluates the
 * expression, and exits the context in a finally block. Any failure in those steps is printed to
 * the console and to the stderr log, written to the job's error log, and ends the engine as failed
 * on the exception port. disposeEngine closes the two log streams that startEngine opened.
 */
package it.velrotix.integration.logicif.job;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.api.FrontierDatabase;
import it.velrotix.integration.logicif.workflow.IfNode;
import it.velrotix.integration.logicif.workflow.library.IfNodeManager;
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

public class IfJob extends AbstractJob implements Runnable {
	/**
	 * Label printed before the expression and its result in the stdout log by evaluateScript.
	 */
	private static final String EXPRESSION =
	    IfNodeManager.getString( "if.label.if.expression" );
	

	/**
	 * Message prefix used when binding a variable into the scope fails; the variable name is
	 * appended after a separator.
	 */
	private static final String INPUT_VAR =
        IfNodeManager.getString( "if.error.can.not.set.input.var" );
	
	private static final String NO_INPUT_VALUE =
        IfNodeManager.getString( "if.error.no.input.value" );
	
	private static final String UNSUPPORTED_INPUT_VALUE =
        IfNodeManager.getString( "if.error.unsupported.input.value" );
	
    private static final String UNSUPPORTED_OUTPUT_VALUE =
        IfNodeManager.getString( "if.error.unsupported.output.value" );
	
	

    /**
     * Rhino context and scope, both set by initScope on the job thread and then used by
     * setInputVariables and evaluateScript on that same thread.
     */
    private org.mozilla.javascript.Context cx;
    private org.mozilla.javascript.Scriptable scope;
    /**
     * Opened with auto-flush by startEngine before the job thread starts, so run can write to them
     * from its first step.
     */
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;
    
    public void disposeEngine() {
        IOUtils.safeClose( logOutWriter );
        IOUtils.safeClose( logErrWriter );
    }

    public void killEngine() {
        // nothing to do
    }

    public void startEngine() throws Exception {
        File logOut = new File( getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
        logOutWriter = new PrintStream( new FileOutputStream(logOut), true);
        
        File logErr = new File( getJobLogDir(), IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream( new FileOutputStream(logErr), true);
        
        // The script is evaluated in its own thread
        Thread jobThread = new Thread( this );
        jobThread.setName( getJobName() );
        // The thread's context class loader is the loader of the node's class, so classes looked
        // up through the context loader during evaluation resolve there.
        jobThread.setContextClassLoader( getNode().getClass().getClassLoader() );
        jobThread.start();
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // The steps must run in this order: the scope has to exist before variables are put into
        // it, and the expression reads those variables. Catching Throwable turns any error into an
        // ENGINE_FAILED end on the exception port, including an error from evaluation or an
        // unsupported result.
        try {
            initScope();
            setInputVariables();
            evaluateScript();
        } 
        catch (Throwable th) {
            th.printStackTrace();
            th.printStackTrace( logErrWriter );
            toErrLog( th.toString(), th );
            engineEnd( EngineEndEvent.EndType.ENGINE_FAILED,
                           Port.EXCEPTION_PORT );
            return;
        }
        finally {
            // Balances the Context.enter made in initScope on this thread, and runs even after a
            // failure.
            exitScope();
        }      
    }
    
    private void initScope() {
        // Context.enter binds a context to the current thread, which is why this runs inside run
        // and not in startEngine. initStandardObjects fills a ScriptScope with the standard
        // JavaScript objects.
        cx = org.mozilla.javascript.Context.enter();  
        scope = cx.initStandardObjects( new it.velrotix.javascript.expression.ScriptScope() );
    }
    
    private void exitScope() {
        org.mozilla.javascript.Context.exit();
    }
    
    /**
     * Binds the four optional special variables and then each data-input value into the scope,
     * under its port name. A null special-variable name means the node did not configure that
     * variable, and nothing is bound for it. Each failure is rethrown with the variable name so
     * that run can report it.
     */
    private void setInputVariables() throws Throwable {
    	// "common" variables:
    	String cwdVar = getIfNode().getCwdVar();
    	
        if (cwdVar != null) {
         
        	// set variable $$cwd if exists
            try {
                // The job directory is bound as its canonical path string.
                scope.put( cwdVar, scope, getJobDir().getCanonicalPath() );
            }
            catch (Exception e) {
            	throw new Exception( INPUT_VAR + " " + cwdVar, e);         
            }
        }
        
                
        String idVar = getIfNode().getIdVar();
        
        if (idVar != null) {
        	// set variable $$idvar if exists
        	try {
                scope.put( idVar, scope, getDesignID() );
            }
            catch (Exception e) {
                throw new Exception( INPUT_VAR + " " + idVar, e);
            }
        }
        
    
        String userVar = getIfNode().getUserVar();
        
        if (userVar != null) {
        	// set variable $$uservar if exists
        	try {
                scope.put( userVar, scope, System.getProperty( "user.name" ) );
            }
            catch (Exception e) {
                throw new Exception( INPUT_VAR + " " + userVar, e);
            }
        }
        
        String prjVar = getIfNode().getPrjVar();
        
        // The project variable is bound only when a project name is known; otherwise that name
        // stays undefined in the script.
        if (prjVar != null && getProjectName() != null) {
        	// set variable $$prjvar if exists
        	try {
                scope.put( prjVar, scope, getProjectName() );
            }
            catch (Exception e) {
                throw new Exception( INPUT_VAR + " " + prjVar, e);
            }
        }
        
        // Manage DATA MODE inputs
        for (DataPort dataPort : getInputDataPorts().keySet()) {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName().trim();
            Class<?> valueType = stringPort.getDataClass();
            Object value = getInputDataPorts().get( dataPort );
                        
            // managed double
            if ( valueType == Double.class ) {
                if ( value == null ) {
                    String msg = NO_INPUT_VALUE + ": " + variableName;
                    throw new Exception( msg );
                }
                try {
                    scope.put( variableName, scope, value );
                }
                catch (Exception e) {
                    throw new Exception( INPUT_VAR + ' ' + variableName, e );
                }
            }
            // managed double[i]
            else if (valueType == double[].class) {
            	if ( value != null ) {
                    double[] vectorValue = ( double[] ) value;
                    // Copied element by element into a Rhino array of Doubles; for example {1.5,
                    // 2.0} becomes the JavaScript array [1.5, 2], with length 2.
                    org.mozilla.javascript.NativeArray array =
                        (org.mozilla.javascript.NativeArray) cx.newArray( scope, vectorValue.length );
                    for (int i = 0; i < vectorValue.length; i++) {
                        array.put( i, array, new Double( vectorValue[i] ));
                    }
                    scope.put( variableName, scope, array );
                }	
                else {
                    String msg = NO_INPUT_VALUE + ": " + variableName;
                    throw new Exception(msg);
                }
            }
            // managed double[i][j]
            else if (valueType == double[][].class) {
            	if ( value != null ) {
                    double[][] matrixValue = ( double[][] ) value;
                    // A matrix becomes an array of row arrays, so the script reads element i,j as
                    // name[i][j]. Each row array is sized from its own row, so rows of different
                    // lengths are kept as they are.
                    org.mozilla.javascript.NativeArray arrayRow =
                        (org.mozilla.javascript.NativeArray) cx.newArray( scope, matrixValue.length );
                    for (int i = 0; i < matrixValue.length; i++) {
                        org.mozilla.javascript.NativeArray arrayCol =
                            (org.mozilla.javascript.NativeArray) cx.newArray( scope, matrixValue[i].length );
                        arrayRow.put(i, arrayRow, arrayCol);
                        for (int j = 0; j < matrixValue[i].length; j++) {
                            arrayCol.put(j, arrayCol, new Double ( matrixValue[i][j] ));
                        }
                    }
                    scope.put( variableName, scope, arrayRow );
                }	
                else {
                    String msg = NO_INPUT_VALUE + ": " + variableName;
                    throw new Exception(msg);
                }
            }
             // managed string
            else if( valueType == String.class ) {
                if ( value != null ) {
                	scope.put( variableName, scope, value );
                }
                else {
                    String msg = NO_INPUT_VALUE + ": " + variableName;
                    throw new Exception( msg );
                }
            	
            }
             // managed frontierDb
            else if (valueType == FrontierDesignDB.class) {
                if ( value != null ) {
                	
                	// Passed to the script wrapped in a FrontierDatabase, not as the raw
                	// FrontierDesignDB.
                	scope.put( variableName, scope, toFrontierDatabase( (FrontierDesignDB) value ) );
                }
                else {
                    String msg = NO_INPUT_VALUE + ": " + variableName;
                    throw new Exception(msg);
                }
            }
            else {
                // should never happen.
                // anyway managend with robustness.
                String msg = UNSUPPORTED_INPUT_VALUE + " " + variableName;
                // Reached for types outside those that IfNode.acceptInputData accepts; the job
                // then fails with the unsupported-input message.
                throw new Exception( msg);
            } 
           
        }
    }
    
    private IfNode getIfNode() {
        return ( IfNode ) getNode();
    }
    
    private void evaluateScript() throws Throwable {
        String expression = getIfNode().getExpression();

        // Uses the job name as the source name and 1 as the first line number, so script errors
        // point at this job. The value of the last statement is the result.
        Object exitValue = cx.evaluateString( scope, expression, 
                getJobName(), 1, null );
         
        logOutWriter.println( EXPRESSION + ": " + expression + " = " + exitValue );
        // managed boolean
        if ((exitValue instanceof Boolean) && (Boolean) exitValue) {
             engineEnd( EngineEndEvent.EndType.ENGINE_EXITED,
                        getIfNode().getTruePort());
        }else if(exitValue instanceof Boolean && !(Boolean) exitValue ) {
       		 engineEnd( EngineEndEvent.EndType.ENGINE_EXITED,
       				 getIfNode().getFalsePort());
       }
       // managed number instance
       else if ( (exitValue instanceof Number) && (((Number) exitValue).doubleValue() == 0.0 || Double.isNaN( ((Number) exitValue).doubleValue() )) ) {
            engineEnd( EngineEndEvent.EndType.ENGINE_EXITED,
                       getIfNode().getFalsePort() );
       }else if ((exitValue instanceof Number) && ((Number) exitValue).doubleValue() != 0.0 ) {
           engineEnd( EngineEndEvent.EndType.ENGINE_EXITED,
                      getIfNode().getTruePort() );
      }
       //not managed values
       else {
           // should never happen, anyway managend
           throw new Exception( UNSUPPORTED_OUTPUT_VALUE);
       }
    }
    
    private FrontierDatabase toFrontierDatabase(FrontierDesignDB dbProvided) {
        return new FrontierDatabase( dbProvided );
    }
    
    private FrontierDesignDB toFrontierDesignDB(FrontierDatabase frontierDatabaseProvided) {
        return frontierDatabaseProvided.getFrontierDesignDB();
    }
    
    
}
