/*
 * Serializable carrier for one SimulationX job: the model file URI plus store, visible and debug
 * flags, polling time and simulation type, with equality and hashing based on all six fields.
 */
package it.velrotix.integration.simulationx.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class SimulationXJobBean extends IntegrationJobBean {

    /**
     * These annotations mark only the model URI for introspection and zip transfer; none of the
     * other fields carries them.
     */
    @Introspectable @ZipTransfer
    private URI modelFile;
    private boolean isStore;
    private boolean isVisible;
    private boolean isDebug;
    private static final long serialVersionUID = 1L;
    private double pollingTime;
    private int simtype;

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SimulationXJobBean)) {
            return false;
        }

        SimulationXJobBean that = (SimulationXJobBean)o;

        if (isDebug != that.isDebug) {
            return false;
        }
        if (isStore != that.isStore) {
            return false;
        }
        if (isVisible != that.isVisible) {
            return false;
        }
        // Double.compare treats two NaN polling times as equal and 0.0 and -0.0 as different,
        // matching the doubleToLongBits hash below.
        if (Double.compare(that.pollingTime, pollingTime) != 0) {
            return false;
        }
        if (simtype != that.simtype) {
            return false;
        }
        // Two null model files count as equal; a null and a non-null one do not.
        if (modelFile != null ? !modelFile.equals(that.modelFile)
                : that.modelFile != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        long temp;
        // Combines the same fields equals compares using the 31-multiplier scheme, so equal beans
        // hash alike; the long bits of pollingTime are folded to an int by XORing the high and low
        // halves.
        result = (modelFile != null ? modelFile.hashCode() : 0);
        result = 31 * result + (isStore ? 1 : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        result = 31 * result + (isDebug ? 1 : 0);
        temp = Double.doubleToLongBits(pollingTime);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + simtype;
        return result;
    }

    public URI getModelFile() {
        return modelFile;
    }

    public void setModelFile(URI modelFile) {
        this.modelFile = modelFile;
    }

    public boolean isStore() {
        return isStore;
    }

    public void setStore(boolean store) {
        isStore = store;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public double getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(double pollingTime) {
        this.pollingTime = pollingTime;
    }

    public int getSimtype() {
        return simtype;
    }

    public void setSimtype(int simtype) {
        this.simtype = simtype;
    }
}
