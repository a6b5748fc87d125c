/*
 * Carries the per-job MATLAB settings from MatlabIntegrationHelper to MatlabIntegration: the
 * script location, the debug flag, an optional init command, optional names of workspace variables
 * for the design id, user, project and exit value, and whether the workspace is kept after the
 * job.
 */
package it.velrotix.integration.matlab.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;

public class MatlabJobBean extends IntegrationJobBean {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set relativized by MatlabIntegrationHelper; MatlabIntegration resolves it back to a file in
	 * setupLogs.
	 */
	private URI mFile;
	private boolean debugMode;
	private String initCommand;
	/**
	 * A null variable name means MatlabIntegration neither sets nor, for exitVar, reads that
	 * variable; a null exitVar yields exit value 0.
	 */
	private String idVar;
	private String userVar;
	private String prjVar;
	private String exitVar;
	/**
	 * When false, MatlabIntegration clears the workspace in cleanUp.
	 */
	private boolean sharedWorkspace;

	/**
	 * Compares debugMode and the six URI and string fields one by one, treating two nulls as
	 * equal; superclass state is not consulted.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MatlabJobBean))
			return false;
		MatlabJobBean that = (MatlabJobBean) o;
		if (debugMode != that.debugMode)
			return false;
		if (exitVar != null ? !exitVar.equals(that.exitVar)
				: that.exitVar != null)
			return false;
		if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null)
			return false;
		if (initCommand != null ? !initCommand.equals(that.initCommand)
				: that.initCommand != null)
			return false;
		if (mFile != null ? !mFile.equals(that.mFile) : that.mFile != null)
			return false;
		if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null)
			return false;
		if (userVar != null ? !userVar.equals(that.userVar)
				: that.userVar != null)
			return false;

		return true;
	}

	/**
	 * Combines the same seven fields as equals with the multiplier 31, a null adding 0 and
	 * debugMode adding 1 or 0, so beans equal under equals hash alike.
	 */
	@Override
	public int hashCode() {
		int result = mFile != null ? mFile.hashCode() : 0;
		result = 31 * result + (debugMode ? 1 : 0);
		result = 31 * result + (initCommand != null ? initCommand.hashCode() : 0);
		result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
		result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
		result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
		result = 31 * result + (exitVar != null ? exitVar.hashCode() : 0);
		return result;
	}

	public URI getMFile() {
		return mFile;
	}

	public void setMFile(URI mFile) {
		this.mFile = mFile;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public String getInitCommand() {
		return initCommand;
	}

	public void setInitCommand(String initCommand) {
		this.initCommand = initCommand;
	}

	public String getIdVar() {
		return idVar;
	}

	public void setIdVar(String idVar) {
		this.idVar = idVar;
	}

	public String getUserVar() {
		return userVar;
	}

	public void setUserVar(String userVar) {
		this.userVar = userVar;
	}

	public String getPrjVar() {
		return prjVar;
	}

	public void setPrjVar(String prjVar) {
		this.prjVar = prjVar;
	}

	public String getExitVar() {
		return exitVar;
	}

	public void setExitVar(String exitVar) {
		this.exitVar = exitVar;
	}

	public void setSharedWorkspace(boolean sharedWorkspace) {
		this.sharedWorkspace = sharedWorkspace;
	}
	
	public boolean isSharedWorkspace() {
		return this.sharedWorkspace;
	}
}
