/*
 * Holds the settings of one Adams/View simulation job: the driver, model and script URIs, the time
 * and step type/value pairs, the simulation type and the equilibrium flag. The three URIs are
 * annotated ZipTransfer, and the model URI is also annotated Introspectable. equals and hashCode
 * both cover all nine instance fields and nothing inherited. Beans with identical settings
 * therefore compare equal and hash alike.
 */
package it.velrotix.integration.adamsview.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

/**
 * Bean of an Adams/View simulation job.
 */
public class AdamsviewJobBean extends IntegrationJobBean {

    @ZipTransfer
    private URI driverFile;
    @Introspectable
    @ZipTransfer
    private URI modelFile;
    @ZipTransfer
    private URI simScriptFile;
    /**
     * Type strings are stored exactly as set and compared case-sensitively in equals, so "Dynamic"
     * and "dynamic" make different beans.
     */
    private String simTimeType;
    private String simStepType;
    private String simType;
    /**
     * Boxed so that null is a distinct value. equals treats null as equal only to null.
     * Double.equals compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
     */
    private Double simTimeValue;
    private Double simStepValue;
    /**
     * Primitive, so it defaults to false and can never be null, unlike the other settings.
     */
    private boolean simEquilibrium;
    private static final long serialVersionUID = 1L;

    /**
     * Accepts any AdamsviewJobBean, including subclasses. Each nullable field matches only when
     * both sides are null or both are equal. The first mismatch returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdamsviewJobBean)) {
            return false;
        }

        final AdamsviewJobBean that = (AdamsviewJobBean) o;

        if (simEquilibrium != that.simEquilibrium) {
            return false;
        }
        if (driverFile != null ? !driverFile.equals(that.driverFile)
                : that.driverFile != null) {
            return false;
        }
        if (modelFile != null ? !modelFile.equals(that.modelFile)
                : that.modelFile != null) {
            return false;
        }
        if (simScriptFile != null ? !simScriptFile.equals(that.simScriptFile)
                : that.simScriptFile != null) {
            return false;
        }
        if (simStepType != null ? !simStepType.equals(that.simStepType)
                : that.simStepType != null) {
            return false;
        }
        if (simStepValue != null ? !simStepValue.equals(that.simStepValue)
                : that.simStepValue != null) {
            return false;
        }
        if (simTimeType != null ? !simTimeType.equals(that.simTimeType)
                : that.simTimeType != null) {
            return false;
        }
        if (simTimeValue != null ? !simTimeValue.equals(that.simTimeValue)
                : that.simTimeValue != null) {
            return false;
        }
        if (simType != null ? !simType.equals(that.simType)
                : that.simType != null) {
            return false;
        }

        return true;
    }

    /**
     * Folds the nine fields in declaration order with multiplier 31, counting null as 0 and the
     * flag as 1 or 0. Fields that are equal under equals therefore give equal hashes. Example:
     * with every field null and the flag true, each step gives 31*0+0=0 and the last gives
     * 31*0+1=1.
     */
    @Override
    public int hashCode() {
        int result = driverFile != null ? driverFile.hashCode() : 0;
        result = 31 * result + (modelFile != null ? modelFile.hashCode() : 0);
        result = 31 * result
                + (simScriptFile != null ? simScriptFile.hashCode() : 0);
        result = 31 * result + (simTimeType != null ? simTimeType.hashCode() : 0);
        result = 31 * result + (simStepType != null ? simStepType.hashCode() : 0);
        result = 31 * result + (simType != null ? simType.hashCode() : 0);
        result = 31 * result
                + (simTimeValue != null ? simTimeValue.hashCode() : 0);
        result = 31 * result
                + (simStepValue != null ? simStepValue.hashCode() : 0);
        result = 31 * result + (simEquilibrium ? 1 : 0);
        return result;
    }

    public URI getDriverFile() {
        return driverFile;
    }

    public void setDriverFile(final URI driverFile) {
        this.driverFile = driverFile;
    }

    public URI getModelFile() {
        return modelFile;
    }

    public void setModelFile(final URI modelFile) {
        this.modelFile = modelFile;
    }

    public URI getSimScriptFile() {
        return simScriptFile;
    }

    public void setSimScriptFile(final URI simScriptFile) {
        this.simScriptFile = simScriptFile;
    }

    public String getSimTimeType() {
        return simTimeType;
    }

    public void setSimTimeType(final String simTimeType) {
        this.simTimeType = simTimeType;
    }

    public String getSimStepType() {
        return simStepType;
    }

    public void setSimStepType(final String simStepType) {
        this.simStepType = simStepType;
    }

    public String getSimType() {
        return simType;
    }

    public void setSimType(final String simType) {
        this.simType = simType;
    }

    public Double getSimTimeValue() {
        return simTimeValue;
    }

    public void setSimTimeValue(final Double simTimeValue) {
        this.simTimeValue = simTimeValue;
    }

    public Double getSimStepValue() {
        return simStepValue;
    }

    public void setSimStepValue(final Double simStepValue) {
        this.simStepValue = simStepValue;
    }

    public boolean isSimEquilibrium() {
        return simEquilibrium;
    }

    public void setSimEquilibrium(final boolean simEquilibrium) {
        this.simEquilibrium = simEquilibrium;
    }

}
