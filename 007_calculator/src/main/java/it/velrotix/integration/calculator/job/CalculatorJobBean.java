/*
 * Holds the settings a calculator job needs on the agent. These are the script location, the
 * charset used to read the script, and the names under which the working directory, design id,
 * user name and project name are exposed to the script. A null name means that variable is not
 * set. Equality and hashing use exactly these six fields.
 */
package it.velrotix.integration.calculator.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.io.Serializable;
import java.net.URI;

/**
 * The job bean of the calculator node: the script file, its charset and the
 * names of the optional predefined variables.
 */
public class CalculatorJobBean extends IntegrationJobBean
        implements Serializable {
    /**
     * Carries the ZipTransfer annotation; the helper stores the URI relativized, and the job
     * resolves it before reading the script.
     */
    @ZipTransfer
    URI scriptFile;
    private String pwdVar;
    private String idVar;
    private String userVar;
    private String prjVar;
    private String charset;

    /**
     * Fixed stream identifier; changing it makes beans serialized with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = -634846386346166122L;


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalculatorJobBean)) return false;

        // Each field is compared null-safely, so two nulls match while a null and a non-null
        // differ; only the fields declared here are compared, not inherited state.
        CalculatorJobBean that = (CalculatorJobBean) o;

        if (charset != null ? !charset.equals(that.charset) :
            that.charset != null) {
            return false;
        }
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) {
            return false;
        }
        if (prjVar != null ? !prjVar.equals(that.prjVar) :
            that.prjVar != null) {
            return false;
        }
        if (pwdVar != null ? !pwdVar.equals(that.pwdVar) :
            that.pwdVar != null) {
            return false;
        }
        if (scriptFile != null ? !scriptFile.equals(that.scriptFile) :
            that.scriptFile != null) {
            return false;
        }
        if (userVar != null ? !userVar.equals(that.userVar) :
            that.userVar != null) {
            return false;
        }

        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses a 31-multiplier chain over the same fields as equals, so equal beans hash alike;
        // e.g. with only pwdVar set to "a", its 97 is multiplied by 31 four more times, giving
        // 89581537.
        int result = scriptFile != null ? scriptFile.hashCode() : 0;
        result = 31 * result + (pwdVar != null ? pwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        result = 31 * result + (charset != null ? charset.hashCode() : 0);
        return result;
    }


    /**
     * Get the scriptFile.
     *
     * @return the scriptFile.
     */
    public URI getScriptFile() {
        return scriptFile;
    }

    /**
     * Set the scriptFile.
     *
     * @param scriptFile The scriptFile to set.
     */
    public void setScriptFile(URI scriptFile) {
        this.scriptFile = scriptFile;
    }

    /**
     * Name of the script variable that receives the absolute working-directory path; null leaves
     * it unset.
     */
    public String getPwdVar() {
        return pwdVar;
    }

    public void setPwdVar(String pwdVar) {
        this.pwdVar = pwdVar;
    }

    /**
     * Name of the variable that receives the design id as an integer.
     */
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

    /**
     * Name passed to Charset.forName when the job reads the script.
     */
    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
