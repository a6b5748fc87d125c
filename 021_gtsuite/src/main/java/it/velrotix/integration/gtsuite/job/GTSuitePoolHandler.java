/*
 * Starts and stops the GT-SUITE database around a worker pool's life by running the default driver
 * script with DB_CMD set to dbstart or dbstop. Each call writes a driver into the temp directory,
 * runs it from there and blocks until it exits. On Windows the script runs as a Win32Process
 * polled every 50 ms; elsewhere it runs through ProcessBuilder with output sent to this process's
 * streams. Failures are logged, not thrown.
 */
package it.velrotix.integration.gtsuite.job;

import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.library.PoolHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GTSuitePoolHandler extends PoolHandler {

	private final static Logger LOGGER = Logger.getLogger(GTSuitePoolHandler.class.getName());
	
	public void initPool() {
		runDatabaseCommand("dbstart");
	}
	
	public void disposePool() {
		runDatabaseCommand("dbstop");
	}
	
	private void runDatabaseCommand(String cmd) {
		
		try {
			File driverFile = GTSuiteIntegration.createDefaultDriver(getTempDir());
			
			ProcessBuilder pb = new ProcessBuilder();
			pb.directory(driverFile.getParentFile());
			// The command reaches the script only through this environment variable; the script
			// gets no arguments.
			pb.environment().put("DB_CMD", cmd);
			
			pb.command().add(driverFile.getCanonicalPath());
			
			if (ShellEnvironment.isWindowsSystem()) {
				// CREATE_NO_WINDOW | CREATE_BREAKAWAY_FROM_JOB
				int flags = 0x08000000 | 0x01000000;
				Win32Process extProcess = new Win32Process(pb, null, null,  flags, true);
				extProcess.setInheritHandles(false);
				
				int result = extProcess.launch();
				// A zero result only produces a warning; the wait loop below still runs.
				if (result == 0)
					LOGGER.log(Level.WARNING, "The cmd process isn't started in the process JOB: timeout and kill may not function properly.");
			
				while (!extProcess.isDone()) {
					Thread.sleep(50);
				}
			} else {
				pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
				pb.redirectError(ProcessBuilder.Redirect.INHERIT);
				pb.start().waitFor();
				// The temporary driver is deleted here on the non-Windows branch.
				driverFile.delete();
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
		}
	}

}
