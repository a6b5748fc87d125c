package it.velrotix.integration.abaqus.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

/**
 * An ABAQUS job bean. 
 */
public class ABAQUSJobBean extends IntegrationJobBean {

    /** class serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The ABAQUS driver file. */
    @ZipTransfer
    private URI driverFile;

    /** The ODB file to be copied. */
    @Introspectable
    @ZipTransfer
    private URI odbFile;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Only driverFile and odbFile take part, and no fields of IntegrationJobBean are compared.
        // The instanceof test also lets subclasses compare equal.
        if (this == o) {
            return true;
        }
        if (!(o instanceof ABAQUSJobBean)) {
            return false;
        }

        ABAQUSJobBean that = (ABAQUSJobBean) o;

        if (driverFile != null ? 
                !driverFile.equals(that.driverFile) : that.driverFile != null) {
            return false;
        }
        if (odbFile != null ? 
                !odbFile.equals(that.odbFile) : that.odbFile != null) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal beans hash alike. A null URI counts as 0, so
        // a bean with both files null hashes to 0.
        int result = driverFile != null ? driverFile.hashCode() : 0;
        result = 31 * result + (odbFile != null ? odbFile.hashCode() : 0);
        return result;
    }

    /**
     * @return the driverFile
     */
    public URI getDriverFile() {
        return driverFile;
    }

    /**
     * @param driverFile the driverFile to set
     */
    public void setDriverFile(URI driverFile) {
        this.driverFile = driverFile;
    }

    /**
     * @return the odbFile
     */
    public URI getOdbFile() {
        return odbFile;
    }

    /**
     * @param odbFile the odbFile to set
     */
    public void setOdbFile(URI odbFile) {
        this.odbFile = odbFile;
    }

}
