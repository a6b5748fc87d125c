/*
 * RMI contract that returns an engine's information, plus a shared lock-file name.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.procint.engine.EngineInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EngineExplorerRemote extends Remote {
	public static final String LOCK_FILENAME = ".engine.explorer.lock";
	public EngineInfo getEngineInfo() throws RemoteException;
}
