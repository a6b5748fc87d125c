/*
 * Carries a VBScript node's settings to the job: the script location, the priority name, and the
 * names of the VBScript variables that receive the working directory, design id, user and project
 * or that supply the exit value. VBScriptIntegration reads them through the getters when it builds
 * and runs the script.
 */
package it.velrotix.integration.cscript.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class VBScriptJobBean extends IntegrationJobBean {

    @ZipTransfer
    private URI scriptFile;

    /**
     * For this and the next three names, null means the value is not assigned in the generated
     * script.
     */
    private String cwdVar;

    private String idVar;

    private String userVar;

    private String prjVar;

    /**
     * When null, the job result is the process exit value; otherwise it is this variable's value
     * parsed as an integer, if the script wrote it.
     */
    private String exitVar;

    /**
     * Matched by name in VBScriptIntegration.getPriorityClass; null or an unknown name gives the
     * normal priority class.
     */
    private String priority;

    private static final long serialVersionUID = 1L;
    
    /**
     * Compares the seven fields declared here, each null-safe, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VBScriptJobBean)) return false;

        VBScriptJobBean that = (VBScriptJobBean) o;

        if (cwdVar != null ? !cwdVar.equals(that.cwdVar) : that.cwdVar != null) return false;
        if (exitVar != null ? !exitVar.equals(that.exitVar) : that.exitVar != null) return false;
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) return false;
        if (priority != null ? !priority.equals(that.priority) : that.priority != null) return false;
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) return false;
        if (scriptFile != null ? !scriptFile.equals(that.scriptFile) : that.scriptFile != null) return false;
        if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same seven fields with the 31 multiplier and 0 for null, so beans that are
        // equal by equals hash alike.
        int result = scriptFile != null ? scriptFile.hashCode() : 0;
        result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        result = 31 * result + (exitVar != null ? exitVar.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        return result;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
    }

    public String getCwdVar() {
        return cwdVar;
    }

    public void setCwdVar(String cwdVar) {
        this.cwdVar = cwdVar;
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

    public void setExitVar(String var) {
        this.exitVar = var;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
