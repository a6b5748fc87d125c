/*
 * Holds the settings of one CST job: URIs of the project, macro and driver files, four export
 * format flags, a nullable solver number, an application string and four variable names. The four
 * URI fields carry @ZipTransfer, and the project file alone also carries @Introspectable. The
 * flags and strings carry no annotation. equals and hashCode cover every field, so beans with the
 * same settings compare equal and hash alike.
 */
package it.velrotix.integration.cst.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class CSTJobBean extends IntegrationJobBean {

	@ZipTransfer
	@Introspectable
	private URI projectFile;

	@ZipTransfer
	private URI macroBeforeFile;

	@ZipTransfer
	private URI macroAfterFile;

	@ZipTransfer
	private URI driverFile;

	private boolean exportIGES;
	private boolean exportDXF;
	private boolean exportSTL;
	private boolean exportSAT;

	/**
	 * Boxed so it can be null. equals and hashCode both handle the null case.
	 */
	private Integer solver;

	private String cwdVar;

	private String idVar;

	private String userVar;

	private String prjVar;

	private String application;

	/**
	 * Fixed serial version, so the serialized form keeps the same version number even when fields
	 * change.
	 */
	private static final long serialVersionUID = 1l;

	/**
	 * Uses instanceof, not a class comparison, so a subclass instance can compare equal to a
	 * CSTJobBean. Each nullable field matches only an equal value or null against null. Any new
	 * field must be added here and in hashCode together, or equal beans could hash differently.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CSTJobBean)) return false;

		CSTJobBean that = (CSTJobBean) o;

		if (exportDXF != that.exportDXF) return false;
		if (exportIGES != that.exportIGES) return false;
		if (exportSAT != that.exportSAT) return false;
		if (exportSTL != that.exportSTL) return false;
		if (application != null ? !application.equals(that.application) : that.application != null) return false;
		if (cwdVar != null ? !cwdVar.equals(that.cwdVar) : that.cwdVar != null) return false;
		if (driverFile != null ? !driverFile.equals(that.driverFile) : that.driverFile != null) return false;
		if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) return false;
		if (macroAfterFile != null ? !macroAfterFile.equals(that.macroAfterFile) : that.macroAfterFile != null)
			return false;
		if (macroBeforeFile != null ? !macroBeforeFile.equals(that.macroBeforeFile) : that.macroBeforeFile != null)
			return false;
		if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) return false;
		if (projectFile != null ? !projectFile.equals(that.projectFile) : that.projectFile != null) return false;
		if (solver != null ? !solver.equals(that.solver) : that.solver != null) return false;
		if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same fields as equals in the usual 31-multiplier chain, with null as 0 and
		// each flag as 1 or 0. For example, a bean with every field null and every flag false
		// hashes to 0. Setting only exportSAT true gives 1 multiplied by 31 six times, because six
		// fields follow it.
		int result = projectFile != null ? projectFile.hashCode() : 0;
		result = 31 * result + (macroBeforeFile != null ? macroBeforeFile.hashCode() : 0);
		result = 31 * result + (macroAfterFile != null ? macroAfterFile.hashCode() : 0);
		result = 31 * result + (driverFile != null ? driverFile.hashCode() : 0);
		result = 31 * result + (exportIGES ? 1 : 0);
		result = 31 * result + (exportDXF ? 1 : 0);
		result = 31 * result + (exportSTL ? 1 : 0);
		result = 31 * result + (exportSAT ? 1 : 0);
		result = 31 * result + (solver != null ? solver.hashCode() : 0);
		result = 31 * result + (cwdVar != null ? cwdVar.hashCode() : 0);
		result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
		result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
		result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
		result = 31 * result + (application != null ? application.hashCode() : 0);
		return result;
	}

	public URI getProjectFile() {
		return projectFile;
	}

	public void setProjectFile(URI projectFile) {
		this.projectFile = projectFile;
	}

	public URI getMacroBeforeFile() {
		return macroBeforeFile;
	}

	public void setMacroBeforeFile(URI macroBeforeFile) {
		this.macroBeforeFile = macroBeforeFile;
	}

	public URI getMacroAfterFile() {
		return macroAfterFile;
	}

	public void setMacroAfterFile(URI macroAfterFile) {
		this.macroAfterFile = macroAfterFile;
	}

	public URI getDriverFile() {
		return driverFile;
	}

	public void setDriverFile(URI driverFile) {
		this.driverFile = driverFile;
	}

	public boolean isExportIGES() {
		return exportIGES;
	}

	public void setExportIGES(boolean exportIGES) {
		this.exportIGES = exportIGES;
	}

	public boolean isExportDXF() {
		return exportDXF;
	}

	public void setExportDXF(boolean exportDXF) {
		this.exportDXF = exportDXF;
	}

	public boolean isExportSTL() {
		return exportSTL;
	}

	public void setExportSTL(boolean exportSTL) {
		this.exportSTL = exportSTL;
	}

	public boolean isExportSAT() {
		return exportSAT;
	}

	public void setExportSAT(boolean exportSAT) {
		this.exportSAT = exportSAT;
	}

	public Integer getSolver() {
		return solver;
	}

	public void setSolver(Integer solver) {
		this.solver = solver;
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

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
