package it.velrotix.util.jna;

import java.io.File;
import java.io.IOException;

import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.ShellEnvironment;

/**
 * Host stand-in: Win32Process of the workflow platform, a process started through the Win32 API with its
 * output written to files; here started through the ProcessBuilder (the creation flags are only kept).
 */
public class Win32Process extends ExtProcess
{
	private final ProcessBuilder pb;
	private final File stdOut;
	private final File stdErr;
	private int creationFlags;
	private boolean inheritHandles = true;

	public Win32Process(ProcessBuilder pb, File stdOut, File stdErr)
	{
		this.pb = pb;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
	}

	/** Its output and error are discarded. */
	public Win32Process(ProcessBuilder pb)
	{
		this(pb, null, null);
	}

	/** Also sets the creation flags; the job-object request is not used by the stand-in. */
	public Win32Process(ProcessBuilder pb, File stdOut, File stdErr, int flags, boolean inJob)
	{
		this(pb, stdOut, stdErr);
		creationFlags = flags;
	}

	/** @return whether the process runs in a Windows job object, which a kill ends with its children: never in the stand-in */
	public boolean isWinJobSystem()
	{
		return false;
	}

	/** @return the id of the started process, or -1 before it is started */
	public int getPID()
	{
		return process == null ? -1 : (int) process.pid();
	}

	/**
	 * A Windows program's exit code is a 32-bit value, of which a process here keeps only the low 8 bits: on a
	 * system reported as Windows ({@link ShellEnvironment#isWindowsSystem()}) those are read back signed, as the
	 * Windows program's small negative codes (exit -2 gives 254 here, read as -2).
	 */
	@Override
	public int getExitValue()
	{
		int value = super.getExitValue();
		return ShellEnvironment.isWindowsSystem() ? (byte) value : value;
	}

	/** Whether the process inherits the caller's handles: kept, not used by the stand-in. */
	public void setInheritHandles(boolean inheritHandles)
	{
		this.inheritHandles = inheritHandles;
	}

	/** Sets the Win32 process creation flags. */
	public void setProcessCreationFlags(int flags)
	{
		creationFlags = flags;
	}

	/**
	 * Starts the process, its output and error going to the files given (discarded when null).
	 * @return the id of the started process (never 0)
	 */
	public int launch() throws IOException
	{
		pb.redirectOutput(stdOut == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(stdOut));
		pb.redirectError(stdErr == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(stdErr));
		process = start(pb);
		return (int) process.pid();
	}
}
