/*
 * Value object holding the settings of one CATIA job: three file locations, boolean switches for
 * debug, structure analysis, storage, exports and captures, the document type and four variable
 * names. CatiaIntegrationHelper fills it from a workflow node, and nothing here validates or
 * combines the values. equals and hashCode cover the same 28 declared fields, so two beans with
 * the same settings compare equal and hash alike.
 */
package it.velrotix.integration.catia.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class CatiaJobBean extends IntegrationJobBean {

    /**
     * All three URI fields carry ZipTransfer, and document is the only one also marked
     * Introspectable. The helper relativizes each through its URI handler before setting it, and
     * it skips the macro when the node has none.
     */
    @ZipTransfer
    private URI macro;
    @Introspectable
    @ZipTransfer
    private URI document;
    @ZipTransfer
    private URI driverFile;

    /**
     * Run options copied directly from the node's flags.
     */
    private boolean debugMode;
    private boolean structureAnalisys;
    private boolean storeInDir;

    /**
     * Ten independent export switches, and any combination, including none, may be set.
     */
    private boolean exportCGR;
    private boolean export3DMAP;
    private boolean exportIGS;
    private boolean exportModel;
    private boolean exportSTL;
    private boolean exportSTP;
    private boolean exportVPS0;
    private boolean exportWRL;
    private boolean exportSession;
    private boolean exportTXT;

    /**
     * Six capture switches, likewise independent of each other and of the exports.
     */
    private boolean captureCGM;
    private boolean captureEMF;
    private boolean captureTIFF;
    private boolean captureTIFFGS;
    private boolean captureBMP;
    private boolean captureJPEG;

    /**
     * The field keeps the is prefix, while its accessors are isAnalysisSequential and
     * setAnalysisSequential.
     */
    private boolean isAnalysisSequential;

    /**
     * Null when the helper could not match the document's extension to one of the enum's
     * constants.
     */
    private CATFileType fileType;

    /**
     * Variable names copied from the node as given, and null is allowed because equals and
     * hashCode treat it as a distinct value.
     */
    private String cwdVar;
    private String idVar;
    private String userVar;
    private String prjVar;

    /**
     * One constant per extension the helper recognizes (.catpart, .catproduct and .catanalysis),
     * matched without regard to case.
     */
    public enum CATFileType {
        CATPart, CATProduct, CATAnalysis
    }

    /**
     * Explicit serialization id, which Java checks when a serialized bean is read back; a mismatch
     * makes the read fail.
     */
    private static final long serialVersionUID = -3688894797644123290L;

    @Override
    public boolean equals(Object o) {
        // Identity short-circuit. The instanceof test below also rejects null and lets a subclass
        // instance be compared as a CatiaJobBean.
        if (this == o)
            return true;
        if (! (o instanceof CatiaJobBean))
            return false;

        CatiaJobBean that = (CatiaJobBean) o;

        // The 20 boolean fields are compared first with !=, before any object comparison.
        if (captureBMP != that.captureBMP)
            return false;
        if (captureCGM != that.captureCGM)
            return false;
        if (captureEMF != that.captureEMF)
            return false;
        if (captureJPEG != that.captureJPEG)
            return false;
        if (captureTIFF != that.captureTIFF)
            return false;
        if (captureTIFFGS != that.captureTIFFGS)
            return false;
        if (debugMode != that.debugMode)
            return false;
        if (export3DMAP != that.export3DMAP)
            return false;
        if (exportCGR != that.exportCGR)
            return false;
        if (exportIGS != that.exportIGS)
            return false;
        if (exportModel != that.exportModel)
            return false;
        if (exportSTL != that.exportSTL)
            return false;
        if (exportSTP != that.exportSTP)
            return false;
        if (exportSession != that.exportSession)
            return false;
        if (exportTXT != that.exportTXT)
            return false;
        if (exportVPS0 != that.exportVPS0)
            return false;
        if (exportWRL != that.exportWRL)
            return false;
        if (isAnalysisSequential != that.isAnalysisSequential)
            return false;
        if (storeInDir != that.storeInDir)
            return false;
        if (structureAnalisys != that.structureAnalisys)
            return false;
        // Each reference field is compared null-safely: two nulls match, null against a value does
        // not, and otherwise equals decides.
        if (cwdVar != null ? ! cwdVar.equals(that.cwdVar) : that.cwdVar != null)
            return false;
        if (document != null ? ! document.equals(that.document) : that.document != null)
            return false;
        if (driverFile != null ? ! driverFile.equals(that.driverFile) : that.driverFile != null)
            return false;
        // Enum constants are singletons, so identity comparison is enough and also covers null.
        if (fileType != that.fileType)
            return false;
        if (idVar != null ? ! idVar.equals(that.idVar) : that.idVar != null)
            return false;
        if (macro != null ? ! macro.equals(that.macro) : that.macro != null)
            return false;
        if (prjVar != null ? ! prjVar.equals(that.prjVar) : that.prjVar != null)
            return false;
        if (userVar != null ? ! userVar.equals(that.userVar) : that.userVar != null)
            return false;

        // Only the 28 fields declared in this class take part, and super.equals is not consulted.
        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier chain runs over the same 28 fields as equals, so equal beans hash
        // equally, with null counted as 0 and true as 1. For example, a bean with only prjVar set
        // hashes to prjVar.hashCode(), and one with only userVar set gives 31 *
        // userVar.hashCode(), wrapping on int overflow.
        int result = macro != null ? macro.hashCode() : 0;
        result = 31 * result + (document != null ? document.hashCode() : 0);
        result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
        result = 31 * result + (debugMode ? 1 : 0);
        result = 31 * result + (structureAnalisys ? 1 : 0);
        result = 31 * result + (storeInDir ? 1 : 0);
        result = 31 * result + (exportCGR ? 1 : 0);
        result = 31 * result + (export3DMAP ? 1 : 0);
        result = 31 * result + (exportIGS ? 1 : 0);
        result = 31 * result + (exportModel ? 1 : 0);
        result = 31 * result + (exportSTL ? 1 : 0);
        result = 31 * result + (exportSTP ? 1 : 0);
        result = 31 * result + (exportVPS0 ? 1 : 0);
        result = 31 * result + (exportWRL ? 1 : 0);
        result = 31 * result + (exportSession ? 1 : 0);
        result = 31 * result + (exportTXT ? 1 : 0);
        result = 31 * result + (captureCGM ? 1 : 0);
        result = 31 * result + (captureEMF ? 1 : 0);
        result = 31 * result + (captureTIFF ? 1 : 0);
        result = 31 * result + (captureTIFFGS ? 1 : 0);
        result = 31 * result + (captureBMP ? 1 : 0);
        result = 31 * result + (captureJPEG ? 1 : 0);
        result = 31 * result + (isAnalysisSequential ? 1 : 0);
        result = 31 * result + (fileType != null ? fileType.hashCode() : 0);
        result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        return result;
    }

    public URI getMacro() {
        return macro;
    }

    /**
     * The given URI is stored as is, and since java.net.URI is immutable, caller and bean can
     * share the instance without either changing it under the other.
     */
    public void setMacro(URI macro) {
        this.macro = macro;
    }

    public URI getDocument() {
        return document;
    }

    public void setDocument(URI document) {
        this.document = document;
    }

    public URI getDriverFile() {
        return driverFile;
    }

    public void setDriverFile(URI driverFile) {
        this.driverFile = driverFile;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isStructureAnalisys() {
        return structureAnalisys;
    }

    /**
     * The setter keeps the field's spelling, and the helper feeds it from the node's
     * isStructureAnalysis.
     */
    public void setStructureAnalisys(boolean structureAnalisys) {
        this.structureAnalisys = structureAnalisys;
    }

    public boolean isStoreInDir() {
        return storeInDir;
    }

    public void setStoreInDir(boolean storeInDir) {
        this.storeInDir = storeInDir;
    }

    public boolean isExportCGR() {
        return exportCGR;
    }

    public void setExportCGR(boolean exportCGR) {
        this.exportCGR = exportCGR;
    }

    public boolean isExport3DMAP() {
        return export3DMAP;
    }

    public void setExport3DMAP(boolean export3DMAP) {
        this.export3DMAP = export3DMAP;
    }

    public boolean isExportIGS() {
        return exportIGS;
    }

    public void setExportIGS(boolean exportIGS) {
        this.exportIGS = exportIGS;
    }

    public boolean isExportModel() {
        return exportModel;
    }

    public void setExportModel(boolean exportModel) {
        this.exportModel = exportModel;
    }

    public boolean isExportSTL() {
        return exportSTL;
    }

    public void setExportSTL(boolean exportSTL) {
        this.exportSTL = exportSTL;
    }

    public boolean isExportSTP() {
        return exportSTP;
    }

    public void setExportSTP(boolean exportSTP) {
        this.exportSTP = exportSTP;
    }

    public boolean isExportVPS0() {
        return exportVPS0;
    }

    public void setExportVPS0(boolean exportVPS0) {
        this.exportVPS0 = exportVPS0;
    }

    public boolean isExportWRL() {
        return exportWRL;
    }

    public void setExportWRL(boolean exportWRL) {
        this.exportWRL = exportWRL;
    }

    public boolean isExportSession() {
        return exportSession;
    }

    public void setExportSession(boolean exportSession) {
        this.exportSession = exportSession;
    }

    public boolean isExportTXT() {
        return exportTXT;
    }

    public void setExportTXT(boolean exportTXT) {
        this.exportTXT = exportTXT;
    }

    public boolean isCaptureCGM() {
        return captureCGM;
    }

    public void setCaptureCGM(boolean captureCGM) {
        this.captureCGM = captureCGM;
    }

    public boolean isCaptureEMF() {
        return captureEMF;
    }

    public void setCaptureEMF(boolean captureEMF) {
        this.captureEMF = captureEMF;
    }

    public boolean isCaptureTIFF() {
        return captureTIFF;
    }

    public void setCaptureTIFF(boolean captureTIFF) {
        this.captureTIFF = captureTIFF;
    }

    public boolean isCaptureTIFFGS() {
        return captureTIFFGS;
    }

    public void setCaptureTIFFGS(boolean captureTIFFGS) {
        this.captureTIFFGS = captureTIFFGS;
    }

    public boolean isCaptureBMP() {
        return captureBMP;
    }

    public void setCaptureBMP(boolean captureBMP) {
        this.captureBMP = captureBMP;
    }

    public boolean isCaptureJPEG() {
        return captureJPEG;
    }

    public void setCaptureJPEG(boolean captureJPEG) {
        this.captureJPEG = captureJPEG;
    }

    public boolean isAnalysisSequential() {
        return isAnalysisSequential;
    }

    /**
     * Writes the is-prefixed field that equals and hashCode read.
     */
    public void setAnalysisSequential(boolean analysisSequential) {
        isAnalysisSequential = analysisSequential;
    }

    public CATFileType getFileType() {
        return fileType;
    }

    /**
     * Accepts null, which the helper passes when no extension matched.
     */
    public void setFileType(CATFileType fileType) {
        this.fileType = fileType;
    }

    public String getCwdVar() {
        return cwdVar;
    }

    /**
     * This setter and the three variable setters after it accept null, which equals and hashCode
     * handle.
     */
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
