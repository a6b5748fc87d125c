/*
 * Holds the settings for one Mathcad job: the worksheet URI, whether to save the recalculated
 * worksheet into the job directory, and the names of four optional Mathcad variables. Those
 * variables receive the job directory, design id, user name and project name. A null name means
 * MathcadIntegration does not set that variable. Ports and the other job data come from
 * IntegrationJobBean.
 */
package it.velrotix.integration.mathcad.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;

public class MathcadJobBean  extends IntegrationJobBean {

    private static final long serialVersionUID = 1L;

    /** URI of the Mathcad Workbook  */
    private URI worksheet;

    /** store modified workbook in an output dir */
    private boolean storeInDir;

    /** npvar for current working directory of this Mathcad job */
    private String cwdVar;

    /** npvar for job id of this Mathcad job */
    private String idVar;

    /** npvar for user who originated this Mathcad job */
    private String userVar;

    /** npvar for the project name this Mathcad job belongs to */
    private String prjVar;


    /**
     * Compares only the six fields declared here, each null-safely; inherited state such as the
     * input and output ports is not compared. instanceof lets a subclass instance compare equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MathcadJobBean)) return false;

        MathcadJobBean that = (MathcadJobBean) o;

        if (storeInDir != that.storeInDir) return false;
        if (cwdVar != null ? !cwdVar.equals(that.cwdVar) : that.cwdVar != null) return false;
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) return false;
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) return false;
        if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null) return false;
        if (worksheet != null ? !worksheet.equals(that.worksheet) : that.worksheet != null) return false;

        return true;
    }


    /**
     * Combines the same six fields as equals with multiplier 31, counting null as 0 and storeInDir
     * as 1 or 0, so equal beans get equal hashes. For example, with storeInDir true and every
     * other field null, the result is 31 to the fourth power, which is 923521.
     */
    public int hashCode() {
        int result;
        result = (worksheet != null ? worksheet.hashCode() : 0);
        result = 31 * result + (storeInDir ? 1 : 0);
        result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        return result;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
    
    public URI getWorksheet() {
        return worksheet;
    }

    public void setWorksheet(URI worksheet) {
        this.worksheet = worksheet;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    public void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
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

}
