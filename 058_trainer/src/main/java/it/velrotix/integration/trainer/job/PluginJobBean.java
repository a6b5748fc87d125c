/*
 * Carries a plug-in job's settings from the helper to the job through plain getters and setters
 * over the preferences and design-database URIs and two flags; only the database field is marked
 * for introspection.
 */
package it.velrotix.integration.trainer.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;

import java.net.URI;

public class PluginJobBean extends IntegrationJobBean {
    /**
     * Preferences file of the plug-in
     */
    private URI databasePreferencesFile;
    /**
     * Database of the designs
     */
    @Introspectable
    private URI database;
    /**
     * Whether the job runs in introspection mode
     */
    private boolean introspection;

    /**
     * Whether the designs are saved to files
     */
    private boolean isSaveToFiles;


    public URI getDatabasePreferencesFile() {
        return databasePreferencesFile;
    }

    /**
     * Setter for getDatabasePreferencesFile; the DOE helper passes the node's plug-in properties
     * file here after relativizing it.
     */
    public void setPluginPreferences(URI databasePreferencesFile) {
        this.databasePreferencesFile = databasePreferencesFile;
    }

    public void setDatabase(URI database) {
        this.database = database;
    }

    public URI getDatabase() {
        return database;
    }

    public boolean isIntrospection() {
        return introspection;
    }

    public void setIntrospection(boolean introspection) {
        this.introspection = introspection;
    }

    public boolean isSaveToFiles() {
        return isSaveToFiles;
    }

    /**
     * The helper copies the node's save-to-files choice here.
     */
    public void setSaveToFiles(boolean enable) {
        this.isSaveToFiles = enable;
    }

}
