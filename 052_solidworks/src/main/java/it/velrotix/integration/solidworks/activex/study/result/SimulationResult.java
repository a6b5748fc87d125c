/*
 * Contract for one result kind to write: per-step values read from a study, an output file name,
 * and component keys with display labels.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;

public interface SimulationResult {
	public double[] getComponentsValues(CWStudy cwStudy, int step) throws Exception;
	public String getFileNameFromComponentType();

	public String[] getResultComponents();
	public String[] getResultComponentsLabels();
}
