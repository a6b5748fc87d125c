/*
 * Holds the settings the scheduler integration reads: the temp directory, the
 * concurrent-evaluation count and the two prefix strings, which go into the proxy struct, plus the
 * optimization problem, the DOE and the evaluated designs, which are rebuilt in the MATLAB
 * workspace.
 */
package it.velrotix.integration.matlab.job;

import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;

import java.net.URI;

public class MatlabSchedulerJobBean extends MatlabJobBean {
	
	/**
	 * Resolved by the integration, added to the MATLAB path and passed as the proxy's tmpdir.
	 */
	URI tempDir;					
	/**
	 * Written into the proxy struct under the npe field.
	 */
	int concurrentEvaluations;		
	String mf2matlab_prefix;		
	String matlab2mf_prefix;

	OptimizationProblem optimizationProblem;
	/**
	 * The integration reads only the inputs of DOE entries; for designs it also reads outputs,
	 * objectives and constraints.
	 */
	OptimizationDesign[] doe;
	OptimizationDesign[] designs;

	public URI getTempDir() {
		return tempDir;
	}
	public void setTempDir(URI tempDir) {
		this.tempDir = tempDir;
	}
	public int getConcurrentEvaluations() {
		return concurrentEvaluations;
	}
	public void setConcurrentEvaluations(int concurrentEvaluations) {
		this.concurrentEvaluations = concurrentEvaluations;
	}
	public String getMf2matlab_prefix() {
		return mf2matlab_prefix;
	}
	public void setMf2matlab_prefix(String mf2matlab_prefix) {
		this.mf2matlab_prefix = mf2matlab_prefix;
	}
	public String getMatlab2mf_prefix() {
		return matlab2mf_prefix;
	}
	public void setMatlab2mf_prefix(String matlab2mf_prefix) {
		this.matlab2mf_prefix = matlab2mf_prefix;
	}
	public OptimizationProblem getOptimizationProblem() {
		return optimizationProblem;
	}
	public void setOptimizationProblem(OptimizationProblem optimizationProblem) {
		this.optimizationProblem = optimizationProblem;
	}
	public OptimizationDesign[] getDoe() {
		return doe;
	}
	public void setDoe(OptimizationDesign[] doe) {
		this.doe = doe;
	}
	public OptimizationDesign[] getDesigns() {
		return designs;
	}
	public void setDesigns(OptimizationDesign[] designs) {
		this.designs = designs;
	}
	
	
}
