/*
 * Holds the settings of one SolidWorks job as a mutable bean: a model URI, two macro URIs, flags
 * for storing the document, debugging and simulation results, a unit-system number, four
 * variable-name strings, and groups of export and capture flags. Every field has a plain getter
 * and setter with no checks. equals and hashCode are built from the same full set of fields, so
 * beans that compare equal always produce equal hashes.
 */
package it.velrotix.integration.solidworks.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

/**
 * Declares only its own fields. Neither equals nor hashCode below consults superclass state, so
 * two beans that differ only in inherited fields still compare equal and hash alike.
 */
public class SolidWorksJobBean extends IntegrationJobBean {
    @Introspectable
    @ZipTransfer
    private URI modelFile;

    @ZipTransfer
    private URI macroBefore;

    @ZipTransfer
    private URI macroAfter;

    private static final long serialVersionUID = 1L;
    private boolean debugMode;
    private boolean storeDocument;
    private boolean relative;
    private boolean saveSimulationResult;
    /**
     * Accepts any int, since neither the setter nor any other code here checks a range; equals and
     * hashCode use the raw value.
     */
    private int unitSystem;
    private String cwdVar;
    private String idVar;
    private String userVar;
    private String prjVar;

    private boolean swpart;

    /**
     * Export and capture flags default to false and are independent of each other, so any
     * combination, including all or none, can be set.
     */
    private boolean exportIGS;
    private boolean exportSTEP;
    private boolean exportACIS;
    private boolean exportVDAFS;
    private boolean exportEDrawings;
    private boolean exportCatiaGraphics;
    private boolean exportProePart;
    private boolean exportParTemplate;
    private boolean exportSTL;
    private boolean exportParasolid;
    private boolean exportParasolidBinary;
    private boolean exportVRML;

    private boolean captureTIF;
    private boolean captureHCG;
    private boolean captureHOOPSHSF;
    private boolean captureJPEG;

    
    /**
     * The reference check is a shortcut. The instanceof test rejects null and also admits subclass
     * instances. After that, primitive fields are compared directly and reference fields
     * null-safely, and the method returns false at the first difference.
     */
    @Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SolidWorksJobBean))
			return false;

		SolidWorksJobBean that = (SolidWorksJobBean) o;

		if (captureHCG != that.captureHCG)
			return false;
		if (captureHOOPSHSF != that.captureHOOPSHSF)
			return false;
		if (captureJPEG != that.captureJPEG)
			return false;
		if (captureTIF != that.captureTIF)
			return false;
		if (debugMode != that.debugMode)
			return false;
		if (exportACIS != that.exportACIS)
			return false;
		if (exportCatiaGraphics != that.exportCatiaGraphics)
			return false;
		if (exportEDrawings != that.exportEDrawings)
			return false;
		if (exportIGS != that.exportIGS)
			return false;
		if (exportParTemplate != that.exportParTemplate)
			return false;
		if (exportParasolid != that.exportParasolid)
			return false;
		if (exportParasolidBinary != that.exportParasolidBinary)
			return false;
		if (exportProePart != that.exportProePart)
			return false;
		if (exportSTEP != that.exportSTEP)
			return false;
		if (exportSTL != that.exportSTL)
			return false;
		if (exportVDAFS != that.exportVDAFS)
			return false;
		if (exportVRML != that.exportVRML)
			return false;
		if (relative != that.relative)
			return false;
		if (saveSimulationResult != that.saveSimulationResult)
			return false;
		if (storeDocument != that.storeDocument)
			return false;
		if (swpart != that.swpart)
			return false;
		if (unitSystem != that.unitSystem)
			return false;
		// Null-safe check: two nulls match, null against non-null fails, and otherwise
		// String.equals decides. The same pattern is used for every reference field below.
		if (cwdVar != null ? !cwdVar.equals(that.cwdVar) : that.cwdVar != null)
			return false;
		if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null)
			return false;
		// URI.equals compares the URIs by their components, not by identity, so two separately
		// parsed but identical URIs match.
		if (macroBefore != null ? !macroBefore.equals(that.macroBefore)
				: that.macroBefore != null)
			return false;
		if (macroAfter != null ? !macroAfter.equals(that.macroAfter)
				: that.macroAfter != null)
			return false;
		if (modelFile != null ? !modelFile.equals(that.modelFile)
				: that.modelFile != null)
			return false;
		if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null)
			return false;
		if (userVar != null ? !userVar.equals(that.userVar)
				: that.userVar != null)
			return false;

		return true;
	}

	/**
	 * Folds exactly the fields that equals compares, using the multiply-by-31 scheme. A null or
	 * false field adds 0, true adds 1, and int overflow simply wraps around.
	 */
	@Override
	public int hashCode() {
		// Example: with every field null, false or zero, the result stays 0. If only captureJPEG
		// is true the result is 1, and if only captureHOOPSHSF is true it is 31, because one more
		// multiplication by 31 follows its step.
		int result = modelFile != null ? modelFile.hashCode() : 0;
		result = 31 * result + (macroBefore != null ? macroBefore.hashCode() : 0);
		result = 31 * result + (macroAfter != null ? macroAfter.hashCode() : 0);
		result = 31 * result + (debugMode ? 1 : 0);
		result = 31 * result + (storeDocument ? 1 : 0);
		result = 31 * result + (relative ? 1 : 0);
		result = 31 * result + (saveSimulationResult ? 1 : 0);
		// unitSystem is added unchanged, so its sign and magnitude pass straight into the hash.
		result = 31 * result + unitSystem;
		result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
		result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
		result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
		result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
		result = 31 * result + (swpart ? 1 : 0);
		result = 31 * result + (exportIGS ? 1 : 0);
		result = 31 * result + (exportSTEP ? 1 : 0);
		result = 31 * result + (exportACIS ? 1 : 0);
		result = 31 * result + (exportVDAFS ? 1 : 0);
		result = 31 * result + (exportEDrawings ? 1 : 0);
		result = 31 * result + (exportCatiaGraphics ? 1 : 0);
		result = 31 * result + (exportProePart ? 1 : 0);
		result = 31 * result + (exportParTemplate ? 1 : 0);
		result = 31 * result + (exportSTL ? 1 : 0);
		result = 31 * result + (exportParasolid ? 1 : 0);
		result = 31 * result + (exportParasolidBinary ? 1 : 0);
		result = 31 * result + (exportVRML ? 1 : 0);
		result = 31 * result + (captureTIF ? 1 : 0);
		result = 31 * result + (captureHCG ? 1 : 0);
		result = 31 * result + (captureHOOPSHSF ? 1 : 0);
		result = 31 * result + (captureJPEG ? 1 : 0);
		return result;
	}

	/**
	 * Getters return the stored reference, and setters keep the argument exactly as given; null is
	 * allowed for every URI and String field.
	 */
	public URI getModelFile() {
		return modelFile;
	}

	public void setModelFile(URI modelFile) {
		this.modelFile = modelFile;
	}

	public URI getMacroBefore() {
		return macroBefore;
	}

	public void setMacroBefore(URI macroBefore) {
		this.macroBefore = macroBefore;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isStoreDocument() {
		return storeDocument;
	}

	public void setStoreDocument(boolean storeDocument) {
		this.storeDocument = storeDocument;
	}

	public boolean isRelative() {
		return relative;
	}

	public void setRelative(boolean relative) {
		this.relative = relative;
	}

	public boolean isSaveSimulationResult() {
		return saveSimulationResult;
	}

	public void setSaveSimulationResult(boolean saveSimulationResult) {
		this.saveSimulationResult = saveSimulationResult;
	}

	public int getUnitSystem() {
		return unitSystem;
	}

	public void setUnitSystem(int unitSystem) {
		this.unitSystem = unitSystem;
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

	public boolean isSwpart() {
		return swpart;
	}

	public void setSwpart(boolean swpart) {
		this.swpart = swpart;
	}

	public boolean isExportIGS() {
		return exportIGS;
	}

	public void setExportIGS(boolean exportIGS) {
		this.exportIGS = exportIGS;
	}

	public boolean isExportSTEP() {
		return exportSTEP;
	}

	public void setExportSTEP(boolean exportSTEP) {
		this.exportSTEP = exportSTEP;
	}

	public boolean isExportACIS() {
		return exportACIS;
	}

	public void setExportACIS(boolean exportACIS) {
		this.exportACIS = exportACIS;
	}

	public boolean isExportVDAFS() {
		return exportVDAFS;
	}

	public void setExportVDAFS(boolean exportVDAFS) {
		this.exportVDAFS = exportVDAFS;
	}

	public boolean isExportEDrawings() {
		return exportEDrawings;
	}

	public void setExportEDrawings(boolean exportEDrawings) {
		this.exportEDrawings = exportEDrawings;
	}

	public boolean isExportCatiaGraphics() {
		return exportCatiaGraphics;
	}

	public void setExportCatiaGraphics(boolean exportCatiaGraphics) {
		this.exportCatiaGraphics = exportCatiaGraphics;
	}

	public boolean isExportProePart() {
		return exportProePart;
	}

	public void setExportProePart(boolean exportProePart) {
		this.exportProePart = exportProePart;
	}

	public boolean isExportParTemplate() {
		return exportParTemplate;
	}

	public void setExportParTemplate(boolean exportParTemplate) {
		this.exportParTemplate = exportParTemplate;
	}

	public boolean isExportSTL() {
		return exportSTL;
	}

	public void setExportSTL(boolean exportSTL) {
		this.exportSTL = exportSTL;
	}

	public boolean isExportParasolid() {
		return exportParasolid;
	}

	public void setExportParasolid(boolean exportParasolid) {
		this.exportParasolid = exportParasolid;
	}

	public boolean isExportParasolidBinary() {
		return exportParasolidBinary;
	}

	public void setExportParasolidBinary(boolean exportParasolidBinary) {
		this.exportParasolidBinary = exportParasolidBinary;
	}

	public boolean isExportVRML() {
		return exportVRML;
	}

	public void setExportVRML(boolean exportVRML) {
		this.exportVRML = exportVRML;
	}

	public boolean isCaptureTIF() {
		return captureTIF;
	}

	public void setCaptureTIF(boolean captureTIF) {
		this.captureTIF = captureTIF;
	}

	public boolean isCaptureHCG() {
		return captureHCG;
	}

	public void setCaptureHCG(boolean captureHCG) {
		this.captureHCG = captureHCG;
	}

	public boolean isCaptureHOOPSHSF() {
		return captureHOOPSHSF;
	}

	public void setCaptureHOOPSHSF(boolean captureHOOPSHSF) {
		this.captureHOOPSHSF = captureHOOPSHSF;
	}

	public boolean isCaptureJPEG() {
		return captureJPEG;
	}

	public void setCaptureJPEG(boolean captureJPEG) {
		this.captureJPEG = captureJPEG;
	}

	/**
	 * These accessors behave the same as the macroBefore pair, and the field is one of the three
	 * URIs that equals and hashCode fold in.
	 */
	public URI getMacroAfter() {
		return macroAfter;
	}

	public void setMacroAfter(URI macroAfter) {
		this.macroAfter = macroAfter;
	}

}
