/*
 * Serializable bean that carries one GT-SUITE run's settings to the job agent: model and
 * driver-script URIs, version, license-check retries and interval, introspection flags and max
 * cycles. The model and driver URIs carry ZipTransfer annotations, and the model also carries
 * Introspectable; both are annotations the job agent framework reads. equals and hashCode work
 * over the same eight fields, and maxCycles takes part in neither.
 */
package it.velrotix.integration.gtsuite.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class GTSuiteJobBean extends IntegrationJobBean {

	@ZipTransfer
	@Introspectable
	private URI model;

	@ZipTransfer
	private URI driverFile;
	
	private String version;
	
	private boolean introspectSubAssemblies;

	private boolean useLicenseCheck;

	/**
	 * Copied from the node's getRetriesLicenseCheck and paired with interval below.
	 */
	private int retries;

	private int interval;

	/**
	 * Set only by GTSuiteIntegrationHelper.newBean, and only in introspection mode.
	 */
	private boolean forceRunIntroProcess;

	private static final long serialVersionUID = 1L;

	private int maxCycles;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GTSuiteJobBean)) return false;

		final GTSuiteJobBean that = (GTSuiteJobBean) o;

		if (forceRunIntroProcess != that.forceRunIntroProcess) return false;
		if (interval != that.interval) return false;
		if (introspectSubAssemblies != that.introspectSubAssemblies) return false;
		if (retries != that.retries) return false;
		if (useLicenseCheck != that.useLicenseCheck) return false;
		// Null-safe comparison: two null URIs match, while a null against a non-null does not.
		if (driverFile != null ? !driverFile.equals(that.driverFile) : that.driverFile != null) return false;
		if (model != null ? !model.equals(that.model) : that.model != null) return false;
		if (version != null ? !version.equals(that.version) : that.version != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		// Uses the usual 31-multiplier hash. Null fields add 0 and booleans add 1 or 0, so beans
		// that are equal by equals hash alike.
		result = (model != null ? model.hashCode() : 0);
		result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
		result = 31 * result + (version != null ? version.hashCode() : 0);
		result = 31 * result + (introspectSubAssemblies ? 1 : 0);
		result = 31 * result + (useLicenseCheck ? 1 : 0);
		result = 31 * result + retries;
		result = 31 * result + interval;
		result = 31 * result + (forceRunIntroProcess ? 1 : 0);
		return result;
	}

	public URI getModel() {
		return model;
	}

	public void setModel(URI model) {
		this.model = model;
	}

	public URI getDriverFile() {
		return driverFile;
	}

	public void setDriverFile(URI driverFile) {
		this.driverFile = driverFile;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isIntrospectSubAssemblies() {
		return introspectSubAssemblies;
	}

	public void setIntrospectSubAssemblies(boolean introspectSubAssemblies) {
		this.introspectSubAssemblies = introspectSubAssemblies;
	}

	public boolean isUseLicenseCheck() {
		return useLicenseCheck;
	}

	public void setUseLicenseCheck(boolean useLicenseCheck) {
		this.useLicenseCheck = useLicenseCheck;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public boolean isForceRunIntroProcess() {
		return forceRunIntroProcess;
	}

	public void setForceRunIntroProcess(boolean forceRunIntroProcess) {
		this.forceRunIntroProcess = forceRunIntroProcess;
	}

    public int getMaxCycles() {
        return maxCycles;
    }

    public void setMaxCycles(int maxCycles) {
        this.maxCycles = maxCycles;
    }
}
