/*
 * Carries one Cygwin job's settings from CygwinIntegrationHelper to CygwinIntegration: the script
 * location, the output file name, the optional environment variable names and the priority. equals
 * and hashCode cover the same seven fields, and both treat a null field as equal only to null.
 */
package it.velrotix.integration.cygwin.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class CygwinJobBean extends IntegrationJobBean {
    /**
     * Annotated for zip transfer; CygwinIntegration resolves it to a file before use.
     */
    @ZipTransfer
    private URI scriptFile;
    /**
     * File name, relative to the job directory, that the script writes outputs to; it is also
     * exported as APPL_OUT_ENV.
     */
    private String outFilename;
    /**
     * Name of the variable that receives the job directory path; null means it isn't exported.
     */
    private String pwdVar;
    /**
     * Name of the variable that receives the design id; null means it isn't exported.
     */
    private String idVar;
    /**
     * Name of the variable that receives the user name; null means it isn't exported.
     */
    private String userVar;
    /**
     * Name of the variable that receives the project name; null means it isn't exported.
     */
    private String prjVar;
    private int priority;
    private static final long serialVersionUID = -4292067262540553330L;

    /**
     * Priority is compared first as a cheap int check; each reference field then uses equals, with
     * null matching only null.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CygwinJobBean)) return false;

        CygwinJobBean that = (CygwinJobBean) o;

        if (priority != that.priority) return false;
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) return false;
        if (outFilename != null ? !outFilename.equals(that.outFilename) : that.outFilename != null)
            return false;
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) return false;
        if (pwdVar != null ? !pwdVar.equals(that.pwdVar) : that.pwdVar != null) return false;
        if (scriptFile != null ? !scriptFile.equals(that.scriptFile) : that.scriptFile != null)
            return false;
        if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null)
            return false;

        return true;
    }

    /**
     * Folds the fields in declaration order with multiplier 31, using 0 for null, so beans that
     * are equal by equals give the same hash.
     */
    public int hashCode() {
        int result;
        result = (scriptFile != null ? scriptFile.hashCode() : 0);
        result = 31 * result + (outFilename != null ? outFilename.hashCode() : 0);
        result = 31 * result + (pwdVar != null ? pwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        result = 31 * result + priority;
        return result;
    }

    public URI getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
    }

    public String getOutFilename() {
        return outFilename;
    }

    public void setOutFilename(String outFilename) {
        this.outFilename = outFilename;
    }

    public String getPwdVar() {
        return pwdVar;
    }

    public void setPwdVar(String pwdVar) {
        this.pwdVar = pwdVar;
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
}
