/*
 * Job description sent to the job agent for a WB run: the project file, the macros run before and
 * after it, and two flags. All three URI fields carry ZipTransfer, and only projectFile is also
 * Introspectable. Equality and hashing are by value over all five instance fields.
 */
package it.velrotix.integration.wb.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class WBJobBean extends IntegrationJobBean
{
    @ZipTransfer
    private URI macroBefore;
    @ZipTransfer
    private URI macroAfter;
    @Introspectable
    @ZipTransfer
    private URI projectFile;
    /**
     * WBIntegrationHelper.newBean never sets this, so beans built there keep false.
     */
    private boolean storeInDir;
    private static final long serialVersionUID = 1L;
    private boolean storeProject;

    /**
     * Compares the two flags first, then each URI null-safely: two nulls match, and null against a
     * value does not. The instanceof test lets a subclass instance compare equal.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof WBJobBean))
            return false;

        WBJobBean wbJobBean = (WBJobBean) o;

        if (storeInDir != wbJobBean.storeInDir)
            return false;
        if (storeProject != wbJobBean.storeProject)
            return false;
        if (macroAfter != null ? !macroAfter.equals(wbJobBean.macroAfter) : wbJobBean.macroAfter != null)
            return false;
        if (macroBefore != null ? !macroBefore.equals(wbJobBean.macroBefore) : wbJobBean.macroBefore != null)
            return false;
        if (projectFile != null ? !projectFile.equals(wbJobBean.projectFile) : wbJobBean.projectFile != null)
            return false;

        return true;
    }

    /**
     * Folds the same five fields as equals with multiplier 31, so equal beans hash alike. Null
     * URIs and false count as 0, and true as 1; a bean with all nulls and both flags false hashes
     * to 0.
     */
    public int hashCode()
    {
        int result;
        result = (macroBefore != null ? macroBefore.hashCode() : 0);
        result = 31 * result + (macroAfter != null ? macroAfter.hashCode() : 0);
        result = 31 * result + (projectFile != null ? projectFile.hashCode() : 0);
        result = 31 * result + (storeInDir ? 1 : 0);
        result = 31 * result + (storeProject ? 1 : 0);
        return result;
    }

    public URI getMacroBefore()
    {
        return macroBefore;
    }

    public void setMacroBefore(URI macroBeforeFile)
    {
        this.macroBefore = macroBeforeFile;
    }

    public URI getMacroAfter()
    {
        return macroAfter;
    }

    public void setMacroAfter(URI macroAfterFile)
    {
        this.macroAfter = macroAfterFile;
    }

    public URI getProjectFile()
    {
        return projectFile;
    }

    public void setProjectFile(URI projectFile)
    {
        this.projectFile = projectFile;
    }

    public boolean isStoreInDir()
    {
        return storeInDir;
    }

    public void setStoreInDir(boolean storeInDir)
    {
        this.storeInDir = storeInDir;
    }

    public boolean isStoreProject()
    {
        return storeProject;
    }

    public void setStoreProject(boolean storeProject)
    {
        this.storeProject = storeProject;
    }
}
