package com.ptc.pfc.pfcAsyncConnection;

import com.ptc.cipjava.jxthrowable;
import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;

import it.velrotix.util.Resources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for Creo's J-Link asynchronous connection functions. Start runs the command by the command interpreter
 * ({@code cmd /c COMMAND}, the program {@code cmd} found as the host finds programs) with the environment variables
 * VELROTIX_ASYNC_CONNECTION naming a connection file and VELROTIX_ASYNC_CLIENT this JVM's process id, and the stand-in
 * programs' folder ({@code velrotix.bin}) first on the PATH (as Windows' own programs are on it), and waits (at most
 * 60 s) until the session program that the command starts writes its process id there (the stand-in
 * {@code stubs/bin/proe.exe} does).
 */
public class pfcAsyncConnection
{
	static AsyncConnection active;

	public static AsyncConnection AsyncConnection_Start(String command, String textPath) throws jxthrowable
	{
		try
		{
			File connection = File.createTempFile("creo", ".connection");
			connection.delete();
			File shell = Resources.getGlobalFile("cmd");
			ProcessBuilder builder = new ProcessBuilder(shell == null ? "cmd" : shell.getPath(), "/c", command).inheritIO();
			builder.environment().put("VELROTIX_ASYNC_CONNECTION", connection.getPath());
			builder.environment().put("VELROTIX_ASYNC_CLIENT", String.valueOf(ProcessHandle.current().pid()));
			String bin = System.getProperty("velrotix.bin");
			if (bin != null)
				builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
			int status = builder.start().waitFor();
			for (int i = 0; i < 600 && status == 0 && connection.length() == 0; i++)
				Thread.sleep(100);
			if (connection.length() == 0)
				throw new XToolkitGeneralError("No session connected: " + command + " (exit status " + status + ")");
			active = new AsyncConnection(connection);
			System.out.println("Creo session " + Files.readString(connection.toPath()).trim() + " connected");
			return active;
		}
		catch (IOException | InterruptedException e)
		{
			throw new XToolkitGeneralError("Cannot start the session: " + e);
		}
	}

	/** @return the connection started last and not ended, else null */
	public static AsyncConnection AsyncConnection_GetActiveConnection()
	{
		return active;
	}
}
