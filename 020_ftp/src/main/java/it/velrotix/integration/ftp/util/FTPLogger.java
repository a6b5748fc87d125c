/*
 * Common contract for FTP loggers. The four event labels are read from FTPNodeManager resources
 * and are the type values that printLog implementations compare against.
 */
package it.velrotix.integration.ftp.util;

import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;

public interface FTPLogger {
	public static final String ERROR_EVENT = FTPNodeManager.getString("ftp.message.error");
	public static final String WARNING_EVENT = FTPNodeManager.getString("ftp.message.warning");
	public static final String CONNECTION_EVENT = FTPNodeManager.getString("ftp.message.connection");
	public static final String TRANSFER_EVENT = FTPNodeManager.getString("ftp.message.transfer");

	public void printLog(String message, String type);
	public void printError(String message, Throwable ex);
	public void close();
}
