package it.velrotix.integration.rsm.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;

/**
 * Settings passed from the node to an RSM job: the .rsm file of the function, or, when there is none, the
 * output variable and name of the function in the design space.
 */
public class RsmJobBean extends IntegrationJobBean {

    private static final long serialVersionUID = 1L;

    /** The saved function (a Java-serialized RsmFunction), or null for a function of the design space. */
    private URI rsmFile;

    private String outName;

    private String functionName;

    public URI getRsmFile() {
        return rsmFile;
    }

    public void setRsmFile(URI rsmFile) {
        this.rsmFile = rsmFile;
    }

    public String getOutName() {
        return outName;
    }

    public void setOutName(String outName) {
        this.outName = outName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }
}
