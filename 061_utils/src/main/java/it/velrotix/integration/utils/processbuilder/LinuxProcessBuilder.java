/*
 * Runs a command through "sh -c" by joining the configured arguments into one shell string with
 * single quotes. Output and error redirection to files is added to that string before the builder
 * is handed to NativeProcess.
 */
package it.velrotix.integration.utils.processbuilder;

import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;

import java.io.File;

public class LinuxProcessBuilder extends AbstractProcessBuilder {

	public LinuxProcessBuilder() {
		super();
	}

	@Override
	public ExtProcess startExt(File stdOut, File stdErr)
			throws Exception {

		// This rewrites the shared command in place, so a second startExt without setting the
		// command again would wrap the existing "sh -c" line once more.
		rebuildCommand(stdOut, stdErr);
		return new NativeProcess(processBuilder, null, null);
	}

	protected void rebuildCommand(File stdOut, File stdErr) throws Exception {
		StringBuffer buffer = new StringBuffer();
		for (String arg : processBuilder.command()) {
			if (buffer.length() > 0)
				buffer.append(' ');
			buffer.append(escapingString(arg));
		}
		// The arguments were already copied into the buffer, so the list can be cleared and reused
		// for the shell invocation.
		processBuilder.command().clear();
		// run the command through the shell
		processBuilder.command().add("sh");
		processBuilder.command().add("-c");
		// Redirection is added only when both files are given; with one or both null, the
		// command's output streams are left as they are.
		if (stdOut != null && stdErr != null) {

			// getCanonicalPath can throw IOException. Example: command [echo, a b] with files out
			// and err gives sh -c "'echo' 'a b' 1>'/dir/out' 2>'/dir/err'".
			buffer.append(" 1>"
					+ escapingString(stdOut.getCanonicalPath()));
			buffer.append(" 2>"
					+ escapingString(stdErr.getCanonicalPath()));
		}
		String commandWithRedirect = buffer.toString();
		processBuilder.command().add(commandWithRedirect);

	}

	private String escapingString(String inString) {
		// Closes the quote, adds an escaped quote and reopens it, so "it's" becomes 'it'\''s' and
		// the shell reads the text literally.
		return "'" + inString.replace("'", "'\\''") + "'";
	}

}
