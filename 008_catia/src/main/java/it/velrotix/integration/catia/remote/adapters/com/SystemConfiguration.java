/*
 * A configuration adapter built from a Dispatch rather than a Variant. It reads the integer
 * "Version", "Release" and "ServicePack" properties, one remote read per call.
 */
package it.velrotix.integration.catia.remote.adapters.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Dispatch;

public class SystemConfiguration extends ActiveXAdapter {
	
	public SystemConfiguration(Dispatch systemConfiguration) {
		super(systemConfiguration);
	}
	
	public int getVersion() throws Exception {
		return getIntProperty("Version");
	}
	
	public int getRelease() throws Exception {
		return getIntProperty("Release");
	}
	
	public int getServicePack() throws Exception {
		return getIntProperty("ServicePack");
	}
}
