/*
 * Implements IProcessBuilder by forwarding each call to a single java.lang.ProcessBuilder and
 * returning this from every setter, so calls can be chained. Subclasses supply only startExt, and
 * they reach the same package-private builder to rewrite its command or pass it on to a platform
 * process class.
 */
package it.velrotix.integration.utils.processbuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AbstractProcessBuilder implements IProcessBuilder {

	/**
	 * Package-private so that subclasses read and rewrite the same command, directory and
	 * environment that the setters configure.
	 */
	ProcessBuilder processBuilder = new ProcessBuilder();

	@Override
	public IProcessBuilder command(List<String> command) {
		processBuilder.command(command);
		return this;
	}

	@Override
	public IProcessBuilder command(String... command) {
		processBuilder.command(command);
		return this;
	}

	@Override
	public List<String> command() {
		// Returns the builder's own list, so the Linux subclass can clear and refill the command
		// through this reference.
		return processBuilder.command();
	}

	@Override
	public Map<String, String> environment() {
		return processBuilder.environment();
	}

	@Override
	public File directory() {
		return processBuilder.directory();
	}

	@Override
	public IProcessBuilder directory(File directory) {
		processBuilder.directory(directory);
		return this;
	}

	@Override
	public boolean redirectErrorStream() {
		return processBuilder.redirectErrorStream();
	}

	@Override
	public IProcessBuilder redirectErrorStream(boolean redirectErrorStream) {
		processBuilder.redirectErrorStream(redirectErrorStream);
		return this;
	}

	@Override
	public Process start() throws IOException {
		// Uses whatever the builder holds at this moment, including any command already rewritten
		// by startExt.
		return processBuilder.start();
	}

}
