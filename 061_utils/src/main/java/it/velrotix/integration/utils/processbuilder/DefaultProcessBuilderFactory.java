/*
 * Creates a new builder on each call, choosing the Windows or Linux builder from the
 * ShellEnvironment check.
 */
package it.velrotix.integration.utils.processbuilder;

import it.velrotix.util.system.ShellEnvironment;

public class DefaultProcessBuilderFactory implements ProcessBuilderFactory {

	public IProcessBuilder newProcessBuilder() {
		if(ShellEnvironment.isWindowsSystem())
			return new WindowsProcessBuilder();
		else
			return new LinuxProcessBuilder();
	}
}
