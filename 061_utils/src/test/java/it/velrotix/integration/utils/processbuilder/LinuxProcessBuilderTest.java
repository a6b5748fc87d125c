/*
 * Runs a shell script through the factory's builder and checks its exit value and both redirected
 * files, one of whose names holds a space.
 */
package it.velrotix.integration.utils.processbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.util.system.ExtProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shell-based builder the factory gives on Unix: arguments reach the program unchanged, output goes to the files. */
class LinuxProcessBuilderTest
{
	@TempDir
	Path dir;

	@Test
	void quotedArgumentsAndRedirection() throws Exception
	{
		File out = dir.resolve("out file.txt").toFile();
		File err = dir.resolve("err.txt").toFile();
		IProcessBuilder builder = new DefaultProcessBuilderFactory().newProcessBuilder()
			.command("sh", "-c", "printf '%s|' \"$@\"; echo oops >&2", "sh", "it's a $HOME", "*");
		ExtProcess process = builder.startExt(out, err);
		process.monitor(10L);
		assertEquals(0, process.getExitValue());
		assertEquals("it's a $HOME|*|", Files.readString(out.toPath()));
		assertEquals("oops\n", Files.readString(err.toPath()));
	}
}
