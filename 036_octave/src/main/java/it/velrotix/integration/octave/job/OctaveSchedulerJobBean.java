/*
 * Holds the settings that an Octave optimization run needs on top of the base job bean: temp
 * directory, number of concurrent evaluations, the two prefixes, the problem definition, and the
 * initial DOE and evaluated designs. OctaveSchedulerIntegration reads each of these while building
 * the Octave workspace. The setters store the given references without checks or copies.
 */
package it.velrotix.integration.octave.job;

import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;

import java.net.URI;

public class OctaveSchedulerJobBean extends OctaveJobBean{
	URI tempDir;
	int concurrentEvaluations;
	String mf2octave_prefix;
	String octave2mf_prefix;
	OptimizationProblem optimizationProblem;
	/**
	 * Read by createInitialDOE, which uses only each design's id, description and input values.
	 */
	OptimizationDesign[] doe;
	/**
	 * Read by createInitialDesigns, which also uses each design's output values, objectives and
	 * constraints.
	 */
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
	public String getMf2octave_prefix() {
		return mf2octave_prefix;
	}
	public void setMf2octave_prefix(String mf2octave_prefix) {
		this.mf2octave_prefix = mf2octave_prefix;
	}
	public String getOctave2mf_prefix() {
		return octave2mf_prefix;
	}
	public void setOctave2mf_prefix(String octave2mf_prefix) {
		this.octave2mf_prefix = octave2mf_prefix;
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
