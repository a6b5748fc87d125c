/*
 * Starts the configured command as a Win32Process, passing the output and error files to it rather
 * than building a shell redirect. The process creation flags are set before launch, so the process
 * starts with them.
 */
package it.velrotix.integration.utils.processbuilder;

import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;

import java.io.File;

public class WindowsProcessBuilder extends AbstractProcessBuilder {

	@Override
	public ExtProcess startExt(File stdOut, File stdErr) throws Exception {
			// Created as a Win32Process, so the casts below cannot fail.
			ExtProcess process = new Win32Process(processBuilder,stdOut,stdErr);
			// CREATE_NO_WINDOW | CREATE_BREAKAWAY_FROM_JOB | CREATE_NEW_PROCESS_GROUP
			((Win32Process)process).setProcessCreationFlags(150995456);
			((Win32Process)process).launch();
			return process;
	}

	private String escapingString(String inString) {
		return inString.replaceAll(" +","\\\\ " );
	}

}
