/*
 * Field-by-field description of one JMag job: model and macro URIs, driver and temp-dir locations,
 * run and image-export flags, a sleep time and four variable names. Every URI field carries
 * @ZipTransfer, and model alone is also @Introspectable. equals and hashCode both cover all
 * eighteen fields of this class and nothing inherited from IntegrationJobBean. Two beans that
 * differ only in superclass state therefore compare equal and hash alike.
 */
package it.velrotix.integration.jmag.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class JMagJobBean extends IntegrationJobBean {
    
    private static final long serialVersionUID = 1L;
    @ZipTransfer
    private URI macro;
    @ZipTransfer
    private URI macroAfter;
    @ZipTransfer
    private URI macroBefore;
    @Introspectable
    @ZipTransfer
    private URI model;
    @ZipTransfer
    private URI driverFile;
    @ZipTransfer
    private URI tempDir;
    private boolean storeInDir;
    private boolean saveRun;
    private boolean warningAsError;
    private boolean killOnExit;
    private boolean exportJPG;
    private boolean exportPNG;
    private boolean exportBMP;
    /**
     * Boxed, so "not set" (null) stays distinct from zero; equals and hashCode both handle the
     * null case.
     */
    private Double sleepSeconds;
    private String cwdVar;
    private String idVar;
    private String userVar;
    private String prjVar;
    
	@Override
	public boolean equals(Object o) {
		// Identity short-circuit first. The instanceof test also rejects null and, unlike a
		// getClass check, accepts subclasses.
		if (this == o)
			return true;
		if (!(o instanceof JMagJobBean))
			return false;

		JMagJobBean that = (JMagJobBean) o;

		// The seven primitive flags are compared first. Each reference field then uses the
		// null-safe pattern, where two nulls are equal and a single null is not.
		if (exportBMP != that.exportBMP)
			return false;
		if (exportJPG != that.exportJPG)
			return false;
		if (exportPNG != that.exportPNG)
			return false;
		if (killOnExit != that.killOnExit)
			return false;
		if (saveRun != that.saveRun)
			return false;
		if (storeInDir != that.storeInDir)
			return false;
		if (warningAsError != that.warningAsError)
			return false;
		if (cwdVar != null ? !cwdVar.equals(that.cwdVar)
				: that.cwdVar != null)
			return false;
		if (driverFile != null ? !driverFile.equals(that.driverFile)
				: that.driverFile != null)
			return false;
		if (idVar != null ? !idVar.equals(that.idVar)
				: that.idVar != null)
			return false;
		if (macro != null ? !macro.equals(that.macro)
				: that.macro != null)
			return false;
		if (macroAfter != null ? !macroAfter.equals(that.macroAfter)
				: that.macroAfter != null)
			return false;
		if (macroBefore != null ? !macroBefore.equals(that.macroBefore)
				: that.macroBefore != null)
			return false;
		if (model != null ? !model.equals(that.model)
				: that.model != null)
			return false;
		if (prjVar != null ? !prjVar.equals(that.prjVar)
				: that.prjVar != null)
			return false;
		// Double.equals compares bit patterns, so two NaN values are equal here while 0.0 and -0.0
		// are not, which matches Double.hashCode.
		if (sleepSeconds != null ? !sleepSeconds.equals(that.sleepSeconds)
				: that.sleepSeconds != null)
			return false;
		if (tempDir != null ? !tempDir.equals(that.tempDir)
				: that.tempDir != null)
			return false;
		if (userVar != null ? !userVar.equals(that.userVar)
				: that.userVar != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the fields with a multiplier of 31 in declaration order; null contributes 0 and a
		// boolean contributes 1 or 0. A bean with every field null or false hashes to 0. The
		// fields match those in equals, so equal beans get equal hashes.
		int result = macro != null ? macro.hashCode() : 0;
		result = 31 * result + (macroAfter != null ? macroAfter.hashCode() : 0);
		result = 31 * result + (macroBefore != null ? macroBefore.hashCode() : 0);
		result = 31 * result + (model != null ? model.hashCode() : 0);
		result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
		result = 31 * result + (tempDir != null ? tempDir.hashCode() : 0);
		// A true storeInDir adds 1 at this step, and that 1 is then multiplied by 31 eleven more
		// times by the steps below.
		result = 31 * result + (storeInDir ? 1 : 0);
		result = 31 * result + (saveRun ? 1 : 0);
		result = 31 * result + (warningAsError ? 1 : 0);
		result = 31 * result + (killOnExit ? 1 : 0);
		result = 31 * result + (exportJPG ? 1 : 0);
		result = 31 * result + (exportPNG ? 1 : 0);
		result = 31 * result + (exportBMP ? 1 : 0);
		result = 31 * result + (sleepSeconds != null ? sleepSeconds.hashCode() : 0);
		result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
		result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
		result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
		result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
		return result;
	}

	public URI getMacro() {
        return macro;
    }

    public void setMacro( URI macro ) {
        this.macro = macro;
    }

    public URI getMacroAfter() {
        return macroAfter;
    }

    public void setMacroAfter( URI macroAfter ) {
        this.macroAfter = macroAfter;
    }

    public URI getMacroBefore() {
        return macroBefore;
    }

    public void setMacroBefore( URI macroBefore ) {
        this.macroBefore = macroBefore;
    }

    public URI getModel() {
        return model;
    }

    public void setModel( URI model ) {
        this.model = model;
    }

    public URI getDriverFile() {
        return driverFile;
    }

    public void setDriverFile( URI driverFile ) {
        this.driverFile = driverFile;
    }

    public URI getTempDir() {
        return tempDir;
    }

    public void setTempDir( URI tempDir ) {
        this.tempDir = tempDir;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    public void setStoreInDir( boolean storeInDir ) {
        this.storeInDir = storeInDir;
    }

    public boolean isSaveRun() {
        return saveRun;
    }

    public void setSaveRun( boolean saveRun ) {
        this.saveRun = saveRun;
    }
    
    public boolean isWarningAsError() {
        return warningAsError;
    }
    
    public void setWarningAsError( boolean warningAsError ) {
        this.warningAsError = warningAsError;
    }
    
    public boolean isKillOnExit() {
        return killOnExit;
    }
    
    public void setKillOnExit( boolean killOnExit ) {
        this.killOnExit = killOnExit;
    }
    
    public boolean isExportJPG() {
        return exportJPG;
    }
    
    public void setExportJPG( boolean exportJPG ) {
        this.exportJPG = exportJPG;
    }
    
    public boolean isExportPNG() {
        return exportPNG;
    }
    
    public void setExportPNG( boolean exportPNG ) {
        this.exportPNG = exportPNG;
    }
    
    public boolean isExportBMP() {
        return exportBMP;
    }
    
    public void setExportBMP( boolean exportBMP ) {
        this.exportBMP = exportBMP;
    }
    
    /**
     * May return null when never set, so callers unboxing to double must check first.
     */
    public Double getSleepSeconds() {
        return sleepSeconds;
    }
    
    public void setSleepSeconds( Double sleepSeconds ) {
        this.sleepSeconds = sleepSeconds;
    }
    
    public String getCwdVar() {
        return cwdVar;
    }
    
    public void setCwdVar( String cwdVar ) {
        this.cwdVar = cwdVar;
    }
    
    public String getIdVar() {
        return idVar;
    }
    
    public void setIdVar( String idVar ) {
        this.idVar = idVar;
    }
    
    public String getUserVar() {
        return userVar;
    }
    
    public void setUserVar( String userVar ) {
        this.userVar = userVar;
    }
    
    public String getPrjVar() {
        return prjVar;
    }
    
    public void setPrjVar( String prjVar ) {
        this.prjVar = prjVar;
    }
    

}
