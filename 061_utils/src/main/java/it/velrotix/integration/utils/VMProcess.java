package it.velrotix.integration.utils;

/**
 * A Java VM started as a separate process, such as a project opened in its own application
 * window. Callers poll it until it has ended.
 */
public class VMProcess {

	private final Process process;

	/**
	 * @param process the process running the VM
	 */
	public VMProcess(Process process) {
		this.process = process;
	}

	/**
	 * @return true once the VM process has ended
	 */
	public boolean isDone() {
		return !process.isAlive();
	}
}
