/*
 * Carries a JScript job's settings from the workflow to the job agent. It holds a script URI
 * marked for zip transfer, a priority string and five variable names. Equality and hashing cover
 * exactly those seven fields, so two beans with matching settings behave as one key in hash
 * collections.
 */
package it.velrotix.integration.cscript.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class JScriptJobBean extends IntegrationJobBean {

    private static final long serialVersionUID = 1;

    @ZipTransfer
    private URI scriptFile;

    private String cwdVar;

    private String idVar;

    private String userVar;

    private String prjVar;

    private String exitVar;

    /**
     * The priority is kept as a String, as the helper copies it from the node.
     */
    private String priority;
    
    /**
     * Compares only the seven fields declared in this class, each with a null-safe equals. A null
     * matches only null, so two fresh beans with every field null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JScriptJobBean)) return false;

        final JScriptJobBean that = (JScriptJobBean) o;

        if (cwdVar != null ? !cwdVar.equals(that.cwdVar) : that.cwdVar != null) return false;
        if (exitVar != null ? !exitVar.equals(that.exitVar) : that.exitVar != null) return false;
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) return false;
        if (priority != null ? !priority.equals(that.priority) : that.priority != null) return false;
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) return false;
        if (scriptFile != null ? !scriptFile.equals(that.scriptFile) : that.scriptFile != null) return false;
        if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null) return false;

        return true;
    }

    /**
     * Uses the same seven fields as equals, with null counted as 0 and each step computed as 31 *
     * result + next. Example: with only scriptFile set to a hash of h, the result is h * 31^6.
     * With every field null, it is 0.
     */
    @Override
    public int hashCode() {
        int result = scriptFile != null ? scriptFile.hashCode() : 0;
        result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        result = 31 * result + (exitVar != null ? exitVar.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        return result;
    }

    /**
     * A static accessor that always returns 1, the serialVersionUID.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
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

    public void setExitVar(String exitVar) {
        this.exitVar = exitVar;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
