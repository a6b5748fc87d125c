/*
 * Holds the three file URIs of a MetaPost job. All three fields are marked @ZipTransfer, and only
 * responseFile is also @Introspectable.
 */
package it.velrotix.integration.metapost.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

/**
 * Job bean for metapost job
 * 
 */
public class MetaPostJobBean extends IntegrationJobBean {

	@Introspectable
	@ZipTransfer
	private URI responseFile;

	@ZipTransfer
	private URI sessionFile;

	@ZipTransfer
	private URI driverFile;

	private static final long serialVersionUID = 1L;

	/**
	 * Equality uses only the three URIs, and a null on both sides counts as equal. Inherited state
	 * is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MetaPostJobBean))
			return false;

		MetaPostJobBean that = (MetaPostJobBean) o;

		if (driverFile != null ? !driverFile.equals(that.driverFile) : that.driverFile != null)
			return false;
		if (responseFile != null ? !responseFile.equals(that.responseFile) : that.responseFile != null)
			return false;
		if (sessionFile != null ? !sessionFile.equals(that.sessionFile) : that.sessionFile != null)
			return false;

		return true;
	}

	/**
	 * Hashes the same three fields as equals, in the order response, session, driver, with
	 * multiplier 31. A null field adds 0, so an all-null bean hashes to 0.
	 */
	@Override
	public int hashCode() {
		int result;
		result = (responseFile != null ? responseFile.hashCode() : 0);
		result = 31 * result + (sessionFile != null ? sessionFile.hashCode() : 0);
		result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);

		return result;
	}

	public URI getResponseFile() {
		return responseFile;
	}

	public void setResponseFile(URI responseFile) {
		this.responseFile = responseFile;
	}

	public URI getSessionFile() {
		return sessionFile;
	}

	public void setSessionFile(URI sessionFile) {
		this.sessionFile = sessionFile;
	}

	public URI getDriverFile() {
		return driverFile;
	}

	public void setDriverFile(URI driverFile) {
		this.driverFile = driverFile;
	}
}
