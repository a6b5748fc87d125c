/*
 * Carries the per-job Octave settings from the helper to the job.
 */
package it.velrotix.integration.octave.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;

public class OctaveJobBean extends IntegrationJobBean {

    private static final long serialVersionUID = 1L;

    /** The Octave script file to evaluate. */
    private URI mFile;

    /**
     * Read in setup to turn on command echo and the display of each variable that is set or read.
     */
    private boolean debugMode;

    /**
     * Run once before the inputs are set; a null or blank value means no command is run.
     */
    private String initCommand;

    /**
     * When not null, the design id is set under this Octave variable name.
     */
    private String idVar;

    /**
     * When not null, the user name is set under this Octave variable name.
     */
    private String userVar;

    /**
     * When not null, the project name is set under this Octave variable name.
     */
    private String prjVar;

    public static long getSerialVersionUID() {
        return serialVersionUID;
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
}
