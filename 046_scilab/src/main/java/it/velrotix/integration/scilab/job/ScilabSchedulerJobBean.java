package it.velrotix.integration.scilab.job;

import it.velrotix.numeric.optimizers.common.OptimizationDesign;
import it.velrotix.numeric.optimizers.common.OptimizationProblem;

import java.net.URI;

/**
 * Adds the optimizer data that ScilabSchedulerIntegration turns into the mFproxy struct. None of
 * these fields is covered by the inherited equals or hashCode.
 */
public class ScilabSchedulerJobBean extends ScilabJobBean {
    /**
     * Resolved and written as the proxy's tmpdir, inside single quotes.
     */
    URI tempDir;

    /**
     * Run as a Scilab script before any problem struct is built.
     */
    URI mfProxyLibrayFile;

    /**
     * Written into the proxy struct as npe.
     */
    int concurrentEvaluations;

    /**
     * Written as the proxy's mf2scilab_prefix, inside single quotes.
     */
    String mf2scilab_prefix;

    /**
     * Written as the proxy's scilab2mf_prefix, inside single quotes.
     */
    String scilab2mf_prefix;

    /**
     * Must be set before start(); every create step reads it.
     */
    OptimizationProblem optimizationProblem;

    /**
     * Must be non-null. An empty array produces doe = [] in Scilab.
     */
    OptimizationDesign[] doe;

    /**
     * Must be non-null. An empty array produces designs = [] in Scilab.
     */
    OptimizationDesign[] designs;

    /**
     * @return Returns the tempDir.
     */
    public URI getTempDir() {
        return tempDir;
    }

    /**
     * @param tempDir
     *            The tempDir to set.
     */
    public void setTempDir(URI tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * @return Returns the mfProxyLibrayFile.
     */
    public URI getMfProxyLibrayFile() {
        return mfProxyLibrayFile;
    }

    /**
     * @param mfProxyLibrayFile
     *            The mfProxyLibrayFile to set.
     */
    public void setMfProxyLibrayFile(URI mfProxyLibrayFile) {
        this.mfProxyLibrayFile = mfProxyLibrayFile;
    }

    /**
     * @return Returns the concurrentEvaluations.
     */
    public int getConcurrentEvaluations() {
        return concurrentEvaluations;
    }

    /**
     * @param concurrentEvaluations
     *            The concurrentEvaluations to set.
     */
    public void setConcurrentEvaluations(int concurrentEvaluations) {
        this.concurrentEvaluations = concurrentEvaluations;
    }

    /**
     * Gets the mF2scilab_prefix.
     * 
     * @return Returns a String
     */
    public String getMf2scilab_prefix() {
        return mf2scilab_prefix;
    }

    /**
     * Sets the mF2scilab_prefix.
     * 
     * @param mF2scilab_prefix
     *            The mF2scilab_prefix to set
     */
    public void setMf2scilab_prefix(String mF2scilab_prefix) {
        this.mf2scilab_prefix = mF2scilab_prefix;
    }

    /**
     * Gets the scilab2mf_prefix.
     * 
     * @return Returns a String
     */
    public String getScilab2mf_prefix() {
        return scilab2mf_prefix;
    }

    /**
     * Sets the scilab2mf_prefix.
     * 
     * @param scilab2mf_prefix
     *            The scilab2mf_prefix to set
     */
    public void setScilab2mf_prefix(String scilab2mf_prefix) {
        this.scilab2mf_prefix = scilab2mf_prefix;
    }

    /**
     * Gets the optimizationProblem.
     * 
     * @return Returns a OptimizationProblem
     */
    public OptimizationProblem getOptimizationProblem() {
        return optimizationProblem;
    }

    /**
     * Sets the optimizationProblem.
     * 
     * @param optimizationProblem
     *            The optimizationProblem to set
     */
    public void setOptimizationProblem(OptimizationProblem optimizationProblem) {
        this.optimizationProblem = optimizationProblem;
    }

    /**
     * Gets the dOE value.
     * 
     * @return Returns a OptimizationDesign[]*/
    public OptimizationDesign[] getDoe() {
        return doe;
    }

    /**
     * Sets the dOE.
     * 
     * @param doe
     *            The DOE to set
     */
    public void setDoe(OptimizationDesign[] doe) {
        this.doe = doe;
    }

    /**
     * Gets the designs.
     * 
     * @return Returns a OptimizationDesign[]
     */
    public OptimizationDesign[] getDesigns() {
        return designs;
    }

    /**
     * Sets the designs.
     * 
     * @param designs
     *            The designs to set
     */
    public void setDesigns(OptimizationDesign[] designs) {
        this.designs = designs;
    }

}
