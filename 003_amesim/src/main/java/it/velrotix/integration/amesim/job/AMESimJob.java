/*
 * Runs an AMESim simulation as a workflow job through an AMEPilot driver program started in the
 * job directory. startEngine starts this object's run method on a named thread and may arm a timer
 * that calls killEngine. In run, the driver is resolved, the input file is written from the input
 * ports, environment variables are set, the process is polled until it ends, and the output file
 * is read back into the output ports. The isKilled, throwable and child fields, which the job
 * thread and the kill path share, pick whether the job ends through the exit port or the exception
 * port.
 */
package it.velrotix.integration.amesim.job;

import it.velrotix.integration.amesim.workflow.AMESimNode;
import it.velrotix.integration.amesim.workflow.library.AMESimNodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.ScriptErrLog;
import it.velrotix.procint.engine.ScriptOutLog;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class AMESimJob extends AbstractJob implements Runnable {
	
	/** Resource label: Using custom AMEPilot driver */
	private final static String USING_CUSTOM_DRIVER_LABEL =  AMESimNodeManager.getString( "amesim.job.warning.driver.custom" );

	/** Resource label: Cannot find AMEPilot */
	private final static String CANNOT_FIND_AMEPILOT_LABEL =  AMESimNodeManager.getString( "amesim.job.warning.amepilot.file" );

	/** Resource label: Kill AMESim Process */
	private final static String KILL_AMESIM_WARNING =  AMESimNodeManager.getString( "amesim.job.warning.process.kill" );

	/** Resource label: Default AMEPilot driver file not found */
	private final static String CANNOT_FIND_DRIVER_LABEL =  AMESimNodeManager.getString( "amesim.job.error.driver.file" );

	/** Resource label: Cannot create input file */
	private final static String CANNOT_CREATE_INPUT_FILE =  AMESimNodeManager.getString( "amesim.job.error.input.file" );

	/** Resource label: Invalid simulation file error */
	private final static String MODEL_FILE_ERROR_LABEL =  AMESimNodeManager.getString( "amesim.job.error.model.file" );

	/** Resource label: The input variable */
	private final static String INPUT_VARIABLE_IS_NAN_LABEL =  AMESimNodeManager.getString( "amesim.job.error.input.nan" );

	/** Resource label: The output variable */
	private final static String NO_OUTPUT_VALUE =  AMESimNodeManager.getString( "amesim.job.error.output.extract" );

	/** Resource label: Killing AMESim process */
	private final static String KILL_AMESIM_PROCESS =  AMESimNodeManager.getString( "amesim.job.error.process.kill" );

	/** Resource label: The exit value of process */
	private final static String AMESIM_EXIT_VALUE =  AMESimNodeManager.getString( "amesim.error.exit.value" );

	/**
	 * Read once when the class loads; it picks Win32Process or NativeProcess in exec and gates the
	 * cleanUp call in disposeEngine.
	 */
	private final static boolean IS_WIN = ShellEnvironment.isWindowsSystem();

	/**
	 * Set only by exec, so it stays null until the process has been created.
	 */
	private ExtProcess child = null;
	/**
	 * Only a Windows launch changes this value; KILL_AMESIM_WARNING is logged on kill only when it
	 * is 0.
	 */
	private int startFlag = 1; //do not print warning
	/**
	 * Set by killEngine; run checks it before starting the process, and it sends the end event to
	 * the exception port.
	 */
	private boolean isKilled;
	/**
	 * Holds the first failure caught in run; a non-null value sends the end event to the exception
	 * port.
	 */
	private Throwable throwable;
	
	private Timer timeoutTimer;

	@Override
	public void disposeEngine() {
		// Only Windows processes get cleanUp; on other systems the reference is just dropped.
		if ( IS_WIN ) {
			try {
				child.cleanUp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		child = null;
	}

	@Override
	public void killEngine() {
		// Set before the process is touched, so a run that has not reached exec yet will skip
		// launching.
		isKilled = true;
		toErrLog( KILL_AMESIM_PROCESS );
		try {
			// A finished process is not killed again; any exception here, including a child not
			// yet created, is only printed.
			if ( !( child.isDone() ) ) {
				child.kill();
				if ( startFlag == 0 ) {
					toWarnLog( KILL_AMESIM_WARNING );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startEngine() throws Exception {
		Thread jobThread = new Thread( this );
	    jobThread.setName( getJobName() );
	    jobThread.setContextClassLoader( getNode().getClass().getClassLoader() );
	    jobThread.start();
	    
		// The timeout is in seconds and is scheduled in milliseconds: 30 gives 30000 ms, and 0 or
		// less arms no timer.
		final int timeout = getApplicationNode().getTimeout();
		if (timeout > 0) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling from inside the task stops the timer thread after this single
					// run.
					timeoutTimer.cancel();
					toErrLog(String.format(TIMEDOUT_JOB, String.valueOf(timeout)));
					killEngine();
				}
			}, timeout * 1000);
		}
	}

	public void run() {
		try {
			try {
				ProcessBuilder pb = new ProcessBuilder();
				pb.directory( getJobDir() );

				// The AMEPilot binary name depends on the system; not finding it is only a warning
				// and the run goes on.
				if ( ( ShellEnvironment.isUnixSystem() && Resources.getGlobalFile( "AMEPilot" ) == null ) || ( !ShellEnvironment.isUnixSystem() && Resources.getGlobalFile( "amepilot.exe" ) == null ) ) {
					toWarnLog( CANNOT_FIND_AMEPILOT_LABEL );
				}

				// The driver path becomes the command's only argument; setEnvironment also writes
				// the input file, so both are done before the process starts.
				setArgs( pb.command(), getDriver() );
				setEnvironment( pb.environment() );

				// A kill that came in while setup was running skips the launch.
				if (!isKilled) {
					exec(pb);
					getOutputVars();
				} else {
					killEngine();
				}
			} catch ( Throwable th ) {
				throwable = th;
				th.printStackTrace();
				toErrLog( th.toString(), th );
			}

		} finally {
            // The timer is cancelled on every exit path so it cannot kill a job that has already
            // ended.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            if ( !isKilled && throwable == null ) {
                engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getAMESimNode().getExitPort());
			} else {
                engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, getAMESimNode().getExceptionPort());
			}
		}
	}

	private AMESimNode getAMESimNode() {
		return (AMESimNode) getNode();
	}

    private void setEnvironment( Map<String, String> env ) throws Exception {
		try {
            createInputFile();
		} catch ( Exception e ) {
			throw new Exception( CANNOT_CREATE_INPUT_FILE, e );
		}
        
		try {
			final AMESimNode node = ( AMESimNode ) getNode();
			// A relative model is looked up by name in the job directory, otherwise the node's
			// path is used as it is.
			final File modelFile = node.isRelative() ? new File( getJobDir(), node.getModelFile().getName() ) : node.getModelFile();

			env.put( "AMESIM_MODEL_PATH", modelFile.getCanonicalPath() );

			final String modelName = modelFile.getName();

			// Cuts exactly four characters: "circuit.ame" gives "circuit".
			env.put( "AMESIM_MODEL_NAME", modelName.substring( 0, modelName.length() - 4 ) );

		} catch ( Exception e ) {
			throw new Exception( MODEL_FILE_ERROR_LABEL, e );
		}
		
		env.put( "APPL_PWD", getJobDir().getCanonicalPath() );
		env.put( "DESIGN_ID", getDesignID() + "" );
		env.put( "PROJECT_NAME", getProjectName() );
		env.put( "VELROTIX_USER", System.getProperty( "user.name" ) );
		env.put( "APPL_STDOUT", new File( getJobLogDir(), STDOUT_FILENAME ).getCanonicalPath() );
		env.put( "APPL_STDERR", new File( getJobLogDir(), STDERR_FILENAME ).getCanonicalPath() );
    }

    /**
     * Synchronized so that only one thread at a time can check for and write the driver file.
     */
    private synchronized void createDriver( final File driverFile, final String resourceLabel ) throws IOException {
        try {
            // The bundled resource is copied only when the file is missing, so a driver already on
            // disk is kept as it is.
            if ( !driverFile.exists() ) {
                IOUtils.asciiFileFromInputStream( getClass().getClassLoader().getResourceAsStream( resourceLabel ), driverFile );
            }
        } catch ( Exception ex ) {
            throw new IOException( CANNOT_FIND_DRIVER_LABEL + ": " + driverFile.getAbsolutePath(), ex );
        }

    	// Runs even after a fresh copy, so a driver that is present but unreadable also fails.
    	if ( ( driverFile == null ) || ( !driverFile.canRead() ) ) {
    		throw new IOException( CANNOT_FIND_DRIVER_LABEL );
    	}
    }

	private File getDriver() throws IOException {
 		File driverFile = ( ( AMESimNode ) getNode() ).getCustomDriverFile();
 
 		// A readable custom driver wins and is reported as a warning; otherwise the default driver
 		// file is filled from the resource for this platform.
 		if ( driverFile.canRead() ) {
 			toWarnLog( USING_CUSTOM_DRIVER_LABEL + ": " + driverFile.getAbsolutePath() );
  		} else {
 			driverFile = ( ( AMESimNode ) getNode() ).getAMEPilotDriverFile();
   
            final String resourceName = ShellEnvironment.isWindowsSystem() ? 
                    AMESimNode.AMEPILOT_DRIVER_WIN : AMESimNode.AMEPILOT_DRIVER_UNIX;
           
            createDriver( driverFile, resourceName );
   		}
   
   		// Both the custom and the default driver are marked executable, since the driver path is
   		// run directly as the command.
   		driverFile.setExecutable( true );
   
   		return driverFile;
    }

    private void setArgs( List<String> args, File driverFile ) throws Exception {
        args.add( driverFile.getAbsolutePath() );
    }

    /**
	 * Write the input file in Jobdir directory. It is named after the model file, without extension, + "_.in".
	 */
	private void createInputFile() throws Exception {
		AMESimNode node = (AMESimNode) getNode();
		
		final File model = node.getModelFile();
		final String modelName = model.getName();
		
		// Uses the last dot, so "my.model.ame" gives "my.model_.in"; a name with no dot throws,
		// and setEnvironment reports that as CANNOT_CREATE_INPUT_FILE.
		File input = new File( getJobDir(), modelName.substring( 0, modelName.lastIndexOf( '.' ) ) + "_.in" );
		
		PrintWriter inputfile = new PrintWriter(new FileWriter( input ));

		try {
            for ( final DataPort dataPort : getInputDataPorts().keySet() ) {
                final NamePort namePort = ( NamePort ) dataPort;
				final String variableName = namePort.getName();
                final Double value = ( Double ) getInputDataPorts().get( dataPort );

                // A null or NaN value stops the write and fails the job; lines already written
                // stay in the file.
                if ( ( value == null ) || value.isNaN() ) {
				    toErrLog( INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName );
					throw new Exception( INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName );
			    }
			    
			    // Each line is the port name, one space, then Double.toString of the value, for
			    // example "pressure 2.5".
			    inputfile.println( variableName +" "+ value );
            }
		} finally {
			inputfile.close();
		}
	}

	/**
	 * Read the output file and set the values in the output data ports
	 */
		private void getOutputVars() throws Exception {

		final Properties props = new Properties();
        final File outFile = new File( getJobDir(), getOutputFileName() );
    	// Opened before the try, so a missing output file throws without reaching the close in
    	// finally.
    	final FileInputStream inputStream = new FileInputStream( outFile );
        
        try {
        	props.load( inputStream );

            for ( final DataPort port : getOutputDataPorts().keySet() ) {
        		final NamePort namePort = ( NamePort ) port;
            	final String variableName = namePort.getName();
				
				try {
            		// A missing key gives null, and a null or non-numeric entry makes the Double
            		// constructor throw, which is rewrapped with the variable name.
            		getOutputDataPorts().put( namePort, new Double( props.getProperty( variableName ) ) );
            	} catch ( Exception e ) {
            		throw new Exception( NO_OUTPUT_VALUE + ' ' + variableName, e );
            	}
            }
        } finally {
        	inputStream.close();
        }
	}

	private String getOutputFileName() {
		final File model = getAMESimNode().getModelFile();
		final String modelName = model.getName();
		 
		// Same base name rule as the input file: "circuit.ame" gives "circuit_.out".
		return modelName.substring( 0, modelName.lastIndexOf( "." ) ) + "_.out";
	}
	
	/**
	 * Wait for process to complete
	 */
	private void exec( ProcessBuilder pb ) throws Exception {
		if ( IS_WIN ) {
			child = new Win32Process( pb );
			startFlag = ( ( Win32Process ) child ).launch();
		} else {
			child = new NativeProcess( pb, new ScriptOutLog( getJobLog() ), new ScriptErrLog( getJobLog() ) );
		}
		
		// Polls every 80 ms; an interrupt is swallowed, so waiting ends only when the process is
		// done.
		while ( !child.isDone() ) {
			try {
			    Thread.sleep(80); // sleep 80 milliseconds
			} catch (InterruptedException ie) {};       
		}		
 
		// Any nonzero exit fails the job before the output file is read.
		if (child.getExitValue() != 0) {
			throw new Exception( AMESIM_EXIT_VALUE);
		}
	}

}
