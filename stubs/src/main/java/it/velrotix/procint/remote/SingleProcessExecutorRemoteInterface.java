package it.velrotix.procint.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Host stand-in: SingleProcessExecutorRemoteInterface, the host's FBatch RMI server, which checks licensed features out and in for a batch run. */
public interface SingleProcessExecutorRemoteInterface extends Remote
{
	void heartBeat() throws RemoteException;

	boolean isIntegrationAllPresent() throws RemoteException;

	void checkoutFeatureForLevel(String feature, int level, int count) throws RemoteException;

	void checkinFeatureForLevel(String feature, int level, int count) throws RemoteException;
}
