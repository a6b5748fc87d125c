/*
 * Collects log text in memory. printLog writes "type: message" lines, printError writes the
 * message followed by the stack trace, and toString returns everything collected so far.
 */
package it.velrotix.integration.ftp.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FTPStringLogger implements FTPLogger {

	private StringWriter sw;
	private PrintWriter buffer;

	public FTPStringLogger() {
		sw = new StringWriter();
		buffer = new PrintWriter(sw);
	}

	public void printLog(String message, String type) {
		buffer.println(type + ": " + message);
	}

	public void printError(String message, Throwable ex) {
		buffer.println(message);
		ex.printStackTrace(buffer);
	}

	public void close() {
		if (buffer != null) {
			buffer.close();
		}
	}

	public String toString() {
		return sw.toString();
	}

}
