/*
 * Carries one ANSA job's inputs: the part, design variables and driver file URIs marked for zip
 * transfer (the part file also marked introspectable), the FE output name and the license-check
 * flag, retry count and interval. equals and hashCode use the same seven fields declared here and
 * ignore inherited state, so equal beans hash alike.
 */
package it.velrotix.integration.ansa.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class ANSAJobBean extends IntegrationJobBean
{
    @Introspectable
    @ZipTransfer
    private URI      partFile;                // The .ansa file with the model.

    @ZipTransfer
    private URI      dvFile;                  // The .dv file containing the variables.

    @ZipTransfer
    private URI      driverFile;
    
    private String    feOutputName;


    private boolean useLicenseCheck;
    private int retriesLicenseCheck;
    private int intervalLicenseCheck;

    private static final long serialVersionUID = 1L;
    
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof lets a subclass instance compare equal to a bean with the same field
        // values.
        if (!(o instanceof ANSAJobBean)) return false;

        ANSAJobBean that = (ANSAJobBean) o;

        if (intervalLicenseCheck != that.intervalLicenseCheck) return false;
        if (retriesLicenseCheck != that.retriesLicenseCheck) return false;
        if (useLicenseCheck != that.useLicenseCheck) return false;
        // Each URI and string comparison treats two nulls as equal and a null against a non-null
        // as different.
        if (driverFile != null ? !driverFile.equals(that.driverFile) : that.driverFile != null) return false;
        if (dvFile != null ? !dvFile.equals(that.dvFile) : that.dvFile != null) return false;
        if (feOutputName != null ? !feOutputName.equals(that.feOutputName) : that.feOutputName != null) return false;
        if (partFile != null ? !partFile.equals(that.partFile) : that.partFile != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31; a bean whose fields are all null, false or zero
        // hashes to 0, since every step computes 31*0+0.
        int result = partFile != null ? partFile.hashCode() : 0;
        result = 31 * result + (dvFile != null ? dvFile.hashCode() : 0);
        result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
        result = 31 * result + (feOutputName != null ? feOutputName.hashCode() : 0);
        // The flag adds 1 when set and 0 otherwise, matching the boolean comparison in equals.
        result = 31 * result + (useLicenseCheck ? 1 : 0);
        result = 31 * result + retriesLicenseCheck;
        result = 31 * result + intervalLicenseCheck;
        return result;
    }

    public URI getPartFile() {
        return partFile;
    }

    public void setPartFile(URI partFile) {
        this.partFile = partFile;
    }

    public URI getDvFile() {
        return dvFile;
    }

    public void setDvFile(URI dvFile) {
        this.dvFile = dvFile;
    }

    public URI getDriverFile() {
        return driverFile;
    }

    public void setDriverFile(URI driverFile) {
        this.driverFile = driverFile;
    }

    public String getFeOutputName() {
        return feOutputName;
    }

    public void setFeOutputName(String feOutputName) {
        this.feOutputName = feOutputName;
    }

    public boolean isUseLicenseCheck() {
        return useLicenseCheck;
    }

    public void setUseLicenseCheck(boolean useLicenseCheck) {
        this.useLicenseCheck = useLicenseCheck;
    }

    public int getRetriesLicenseCheck() {
        return retriesLicenseCheck;
    }

    public void setRetriesLicenseCheck(int retriesLicenseCheck) {
        this.retriesLicenseCheck = retriesLicenseCheck;
    }

    public int getIntervalLicenseCheck() {
        return intervalLicenseCheck;
    }

    public void setIntervalLicenseCheck(int intervalLicenseCheck) {
        this.intervalLicenseCheck = intervalLicenseCheck;
    }
}
