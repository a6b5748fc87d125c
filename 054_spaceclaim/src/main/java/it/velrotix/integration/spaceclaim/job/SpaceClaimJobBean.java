/*
 * Job payload that carries the model file URI, the export formats string and the preferred unit
 * from the helper to the remote job. equals and hashCode use exactly these three fields, each
 * null-tolerant, so two beans that agree on them are equal and share a hash. Inherited state isn't
 * compared.
 */
package it.velrotix.integration.spaceclaim.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

public class SpaceClaimJobBean extends IntegrationJobBean {

	private static final long serialVersionUID = 1L;
	/**
	 * SpaceClaimIntegration.start passes this to setModel, which resolves it to a local file.
	 */
	@Introspectable
	@ZipTransfer
	private URI modelFile;
	/**
	 * Passed unchanged to the driver's job command as -export_formats.
	 */
	private String exportFormats;
	/**
	 * When this equals SpaceClaimNode.UNIT_MILLIMETERS, non-Count input values are divided by 1000
	 * before they are written to in.xml.
	 */
	private String preferredUnit;
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SpaceClaimJobBean)) {
			return false;
		}

		SpaceClaimJobBean that = (SpaceClaimJobBean) o;

		if (exportFormats != null ? !exportFormats.equals(that.exportFormats) : that.exportFormats != null) {
			return false;
		}

		if (modelFile != null ? !modelFile.equals(that.modelFile) : that.modelFile != null) {
			return false;
		}
		if (preferredUnit != null ? !preferredUnit.equals(that.preferredUnit) : that.preferredUnit != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares with a 31 multiplier; for example, three
		// null fields give 0.
		int result = modelFile != null ? modelFile.hashCode() : 0;
		result = 31 * result + (exportFormats != null ? exportFormats.hashCode() : 0);
		result = 31 * result + (preferredUnit != null ? preferredUnit.hashCode() : 0);
		return result;
	}

	/**
	 * @return the modelFile
	 */
	public URI getModelFile() {
		return modelFile;
	}

	/**
	 * Sets the modelFile
	 * 
	 * @param modelFile
	 *            the modelFile to set
	 */
	public void setModelFile(URI modelFile) {
		this.modelFile = modelFile;
	}

	/**
	 * @return the exportFormats
	 */
	public String getExportFormats() {
		return exportFormats;
	}

	/**
	 * @param exportFormats
	 *            the exportFormats to set
	 */
	public void setExportFormats(String exportFormats) {
		this.exportFormats = exportFormats;
	}

	public String getPreferredUnit() {
		return preferredUnit;
	}

	public void setPreferredUnit(String preferredUnit) {
		this.preferredUnit = preferredUnit;
	}
}
