/*
 * Holds the per-job AVL settings that AVLIntegrationHelper fills in. These are the model file,
 * temporary project directory and optional custom driver script as URIs, plus the flags for
 * skipping deletion and placing the project in the temporary directory. Every property is set
 * independently, with no validation.
 */
package it.velrotix.integration.avl.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class AVLJobBean extends IntegrationJobBean {

    /**
     * Of the fields, only this one carries the ZipTransfer and Introspectable markers, and it has
     * package access instead of private.
     */
    @ZipTransfer
    @Introspectable
    URI modelFile;
    private boolean noDeletion;
    private boolean prjInTempDir;
    /**
     * Stays null unless configureBean found a driver script.
     */
    private URI customDriver;
    private URI tempProjectDirectory;

    public URI getTempProjectDirectory() {
        return tempProjectDirectory;
    }

    public void setTempProjectDirectory(URI tempProjectDirectory) {
        this.tempProjectDirectory = tempProjectDirectory;
    }

    public URI getModelFile() {
        return modelFile;
    }

    public void setModelFile(URI modelFile) {
        this.modelFile = modelFile;
    }

    public boolean isNoDeletion() {
        return noDeletion;
    }

    public void setNoDeletion(boolean noDeletion) {
        this.noDeletion = noDeletion;
    }

    public URI getCustomDriver() {
        return customDriver;
    }

    public void setCustomDriver(URI customDriver) {
        this.customDriver = customDriver;
    }

    public boolean isPrjInTempDir() {
        return prjInTempDir;
    }

    public void setPrjInTempDir(boolean prjInTempDir) {
        this.prjInTempDir = prjInTempDir;
    }
}
