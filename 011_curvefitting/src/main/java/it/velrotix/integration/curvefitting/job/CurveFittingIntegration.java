/*
 * Runs one curve-fitting job. setup opens stdout and stderr log files in the job's log directory.
 * start then builds the input and target curves from the job bean's input ports and fills each
 * output port with the result of that port's output method. The log streams are closed when start
 * ends, whether it returns or throws, so setup must be called first and the streams are not
 * reopened afterwards.
 */
package it.velrotix.integration.curvefitting.job;

import it.velrotix.integration.curvefitting.methods.CurveMethodFactory;
import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.methods.output.OutputMethod;
import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class CurveFittingIntegration extends IntegrationJob<CurveFittingJobBean>{

    /**
     * The two streams below are opened in setup and closed by cleanUp at the end of start.
     */
    private File jobLogDir;
    private PrintStream logOutWriter;
    private PrintStream logErrWriter;

    public void setup() throws Exception{
        jobLogDir    = resolve(getJobBean().getJobLogDir());
        File logOut  = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        // The true argument turns on autoflush, so each println reaches the file without waiting
        // for close.
        logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
        File logErr  = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
        logErrWriter = new PrintStream(new FileOutputStream(logErr), true);
    }

    public int start() throws Exception{
        try{
            getOutputPorts();
            return 0;
        }catch(Exception ex){
            // The trace goes to the job's stderr log before the same exception is rethrown to the
            // caller.
            ex.printStackTrace(logErrWriter);
            throw ex;
        }finally{
            cleanUp();
        }
    }

    public void kill() throws Exception{
        // Outside fork mode, kill ends the whole JVM with status -999; in fork mode it does
        // nothing.
        if(getJobBean().getMode() != JobDispatcher.ExecutionMode.FORK_MODE){
            System.exit(-999);
        }
    }

    public void dispose() throws Exception{
        //noop
    }

    public boolean isAlive(){
        // Always reports the job as alive.
        return true;
    }

    private void cleanUp(){
        IOUtils.safeClose(logOutWriter);
        IOUtils.safeClose(logErrWriter);
    }

    /**
     * Replaces each output port's value in the job bean's map with the computed result.
     */
    public void getOutputPorts() throws Exception{
        CurveMethodFactory curveFactory = CurveMethodFactory.getFactory();
        // Both curves are built once, before the loop, and every output port shares them.
        double[] inputCurve = curveFactory.getCurve(getJobBean().getInputPorts(), CurveFittingIntrospector.CurveFittingPortType.INPUT);
        double[] targetCurve = curveFactory.getCurve(getJobBean().getInputPorts(), CurveFittingIntrospector.CurveFittingPortType.TARGET);

        OutputMethodFactory outputFactory = OutputMethodFactory.getFactory();
        for(DataPort port : getJobBean().getOutputPorts().keySet()){
            // Every output key must be a CurveFittingPort, or the cast throws and start logs and
            // rethrows the exception.
            CurveFittingPort curveFittingPort = (CurveFittingPort)port;
            // The port's strings select both the method and which of its results to read; a name
            // that matches no enum constant makes valueOf throw.
            OutputMethodFactory.OutputMethodKey outputMethodKey = outputFactory.getOutputMethodKey(curveFittingPort);
            OutputMethodFactory.OutputMethodValueKey valueKey = outputFactory.getOutputValueKey(curveFittingPort);
            OutputMethod outputMethod = outputFactory.createOutputMethod(outputMethodKey);

            // The port's parameters must be set before calculate, because they configure that
            // calculation.
            outputMethod.setEditableAttributes(curveFittingPort.getEditableParameters());

            outputMethod.calculate(inputCurve, targetCurve);
            // The value can only be read after calculate has run on the two curves.
            Object value = outputMethod.getOutputMethodValue(valueKey);
            getJobBean().getOutputPorts().put(port, value);
        }
    }

}
