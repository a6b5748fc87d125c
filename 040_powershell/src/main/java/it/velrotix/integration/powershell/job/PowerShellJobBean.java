/*
 * Serializable settings carried from the helper to the PowerShell job: the script location, the
 * optional variable names for run id, user and project, and the process priority. Equality and
 * hashing use only these five fields, not any inherited state.
 */
package it.velrotix.integration.powershell.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class PowerShellJobBean extends IntegrationJobBean {

    private static final long serialVersionUID = 1L;
    
    @ZipTransfer
    private URI scriptFile;
    /**
     * Names of the PowerShell variables for the run id, user and project. A null name means that
     * variable is not set in the script.
     */
    private String idVar;
    private String userVar;
    private String prjVar;
    /**
     * Combined with the launch flags by bitwise OR in PowerShellIntegration.launch.
     */
    private int priority;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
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

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Compares priority first, then each nullable string and the URI, where two nulls count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PowerShellJobBean)) {
            return false;
        }
        PowerShellJobBean that = (PowerShellJobBean) o;
        if(priority != that.priority) {
            return false;
        }
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) {
            return false;
        }
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) {
            return false;
        }
        if (scriptFile != null ? !scriptFile.equals(that.scriptFile) : that.scriptFile != null) {
            return false;
        }
        if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields with a multiplier of 31, in field order. With all fields null
        // and priority 2, every earlier step yields 0, so the result is 2.
        int result = scriptFile != null ? scriptFile.hashCode() : 0;
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        result = 31 * result + priority;
        return result;
    }
}
