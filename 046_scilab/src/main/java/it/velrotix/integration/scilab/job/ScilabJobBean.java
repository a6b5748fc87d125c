/*
 * A data holder for a script job: it carries the script URI, a debug flag and three variable names
 * (idVar, userVar, prjVar), and defines equality and hashing over exactly these five fields.
 * ScilabSchedulerJobBean extends it with optimizer data, and ScilabSchedulerIntegration reads the
 * script URI from it.
 */
package it.velrotix.integration.scilab.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URI;

public class ScilabJobBean extends IntegrationJobBean {

    private URI script;

    private boolean debugMode;

    private String idVar;

    private String userVar;

    private String prjVar;

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclasses, so two ScilabSchedulerJobBean objects are equal whenever
        // these five fields match, whatever their own fields hold.
        if (!(o instanceof ScilabJobBean)) {
            return false;
        }

        ScilabJobBean that = (ScilabJobBean) o;

        if (debugMode != that.debugMode) {
            return false;
        }
        if (idVar != null ? !idVar.equals(that.idVar) : that.idVar != null) {
            return false;
        }
        if (prjVar != null ? !prjVar.equals(that.prjVar) : that.prjVar != null) {
            return false;
        }
        if (script != null ? !script.equals(that.script) : that.script != null) {
            return false;
        }
        if (userVar != null ? !userVar.equals(that.userVar) : that.userVar != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, in a fixed order with factor 31, and null counts
        // as 0; e.g. all fields null with debugMode true gives ((1*31)*31)*31 = 29791.
        int result = script != null ? script.hashCode() : 0;
        result = 31 * result + (debugMode ? 1 : 0);
        result = 31 * result + (idVar != null ? idVar.hashCode() : 0);
        result = 31 * result + (userVar != null ? userVar.hashCode() : 0);
        result = 31 * result + (prjVar != null ? prjVar.hashCode() : 0);
        return result;
    }

    public URI getScript() {
        return script;
    }

    public void setScript(URI script) {
        this.script = script;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getIdVar() {
        return idVar;
    }

    public void setIdVar(final String idVar) {
        this.idVar = idVar;
    }

    public String getUserVar() {
        return userVar;
    }

    public void setUserVar(final String userVar) {
        this.userVar = userVar;
    }

    public String getPrjVar() {
        return prjVar;
    }

    public void setPrjVar(final String prjVar) {
        this.prjVar = prjVar;
    }

}
