/*
 * Holds the paths, session settings, licence subtree and Somo connection data of one
 * scheduling-project job. Equality and hash code cover nine of its eleven fields. somoURL and
 * somoToken take no part, so beans that differ only there are equal and hash alike.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;
import it.velrotix.license.EngineLicenseTreeNode;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;

@SuppressWarnings("serial")
public class SchedulingPrjJobBean extends IntegrationJobBean {
	
	/**
	 * Only this field carries the Introspectable and ZipTransfer annotations; the other two URIs
	 * carry neither.
	 */
	@Introspectable
	@ZipTransfer
	private URI projectFile;
	private URI runPreferencesFile;
	private URI runDir;
	
	/**
	 * Set from the job's log breadcrumb. It stays null in introspection mode or when relativizing
	 * an entry fails.
	 */
	private URI[] breadCrumb;
	/**
	 * Copied from the session context's nested level; left at 0 for introspection beans.
	 */
	private int nestedLevel;
	private String fBServerURL;
	/**
	 * Null both for introspection beans and when the node does not inherit the session's log
	 * level.
	 */
	private Level logLevel;
	private boolean introspection;
	
	/**
	 * Licence subtree for this node's name, taken from the session's licence tree; null in
	 * introspection mode.
	 */
	private EngineLicenseTreeNode licenseTree;
	private URL somoURL;
	private String somoToken;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SchedulingPrjJobBean)) {
			return false;
		}

		SchedulingPrjJobBean that = (SchedulingPrjJobBean) o;

		if (introspection != that.introspection) {
			return false;
		}
		if (nestedLevel != that.nestedLevel) {
			return false;
		}
		// Arrays.equals compares the breadcrumb entries element by element and treats two null
		// arrays as equal, where plain equals on arrays would compare references.
		if (!Arrays.equals(breadCrumb, that.breadCrumb)) {
			return false;
		}
		if (fBServerURL != null ? !fBServerURL.equals(that.fBServerURL)
				: that.fBServerURL != null) {
			return false;
		}
		if (licenseTree != null ? !licenseTree.equals(that.licenseTree)
				: that.licenseTree != null) {
			return false;
		}
		if (logLevel != null ? !logLevel.equals(that.logLevel)
				: that.logLevel != null) {
			return false;
		}
		if (projectFile != null ? !projectFile
				.equals(that.projectFile) : that.projectFile != null) {
			return false;
		}
		if (runDir != null ? !runDir.equals(that.runDir)
				: that.runDir != null) {
			return false;
		}
		return !(runPreferencesFile != null ? !runPreferencesFile
				.equals(that.runPreferencesFile)
				: that.runPreferencesFile != null);

	}

	@Override
	public int hashCode() {
		// Uses the same nine fields as equals, folded with the multiplier 31 and with 0 for each
		// null, so equal beans always share a hash.
		int result = projectFile != null ? projectFile.hashCode() : 0;
		result = 31 * result + (runPreferencesFile != null ? runPreferencesFile.hashCode() : 0);
		result = 31 * result + (runDir != null ? runDir.hashCode() : 0);
		result = 31 * result + (breadCrumb != null ? Arrays.hashCode(breadCrumb) : 0);
		result = 31 * result + nestedLevel;
		result = 31 * result + (fBServerURL != null ? fBServerURL.hashCode() : 0);
		result = 31 * result + (logLevel != null ? logLevel.hashCode() : 0);
		result = 31 * result + (introspection ? 1 : 0);
		result = 31 * result + (licenseTree != null ? licenseTree.hashCode() : 0);
		return result;
	}

	public URI getProjectFile() {
		return projectFile;
	}

	public void setProjectFile(URI projectFile) {
		this.projectFile = projectFile;
	}

	public URI getRunPreferencesFile() {
		return runPreferencesFile;
	}

	public void setRunPreferencesFile(URI runPreferencesFile) {
		this.runPreferencesFile = runPreferencesFile;
	}

	public void setRunDir(URI runDir) {
		this.runDir = runDir;
	}
	
	public URI[] getBreadCrumb() {
		return breadCrumb;
	}

	public void setBreadCrumb(URI[] breadCrumb) {
		this.breadCrumb = breadCrumb;
	}

	public int getNestedLevel() {
		return nestedLevel;
	}

	public void setNestedLevel(int nestedLevel) {
		this.nestedLevel = nestedLevel;
	}

	public String getFBServerURL() {
		return fBServerURL;
	}

	public void setFBServerURL(String fBServerURL) {
		this.fBServerURL = fBServerURL;
	}

	public boolean isIntrospection() {
		return introspection;
	}

	public void setIntrospection(boolean introspection) {
		this.introspection = introspection;
	}

	public EngineLicenseTreeNode getLicenseTree() {
		return licenseTree;
	}

	public void setLicenseTree(EngineLicenseTreeNode licenseTree) {
		this.licenseTree = licenseTree;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public void setSomoURL(URL somoURL) {
		this.somoURL = somoURL;
	}

	public URL getSomoURL() {
		return somoURL;
	}

	public void setSomoToken(String somoToken) {
		this.somoToken = somoToken;
	}

	public String getSomoToken() {
		return somoToken;
	}

}
