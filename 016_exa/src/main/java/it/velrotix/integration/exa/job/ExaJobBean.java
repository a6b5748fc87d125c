/*
 * Carries everything an EXA job needs from the workflow node to the job agent: the model URI, the
 * tool switches and tolerance, two groups of script settings, SSH connection and X11 forwarding
 * values, the remote mount point and the remote directory name. ExaIntegrationHelper sets every
 * field except remoteDirName in newBean, and adds remoteDirName in configureBean when a job is
 * present. The class holds no logic; each setter stores the given reference as is, so maps and
 * arrays stay shared with whoever passed them.
 */
package it.velrotix.integration.exa.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.util.LineSeparator;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.LinkedHashMap;

import javax.mail.internet.InternetAddress;

public class ExaJobBean extends IntegrationJobBean {

    /**
     * Model location as relativized by the helper's URI handler, not the node's raw path.
     */
    private URI model;

    /* EXA Options */
    private double deltaTolerance;
    /**
     * Tool switches start false and deltaTolerance starts at 0.0 until newBean copies the node's
     * values.
     */
    private boolean isDeltaEnabled;
    private boolean isCaseEnabled;
    private boolean isFlowEnabled;
    private boolean isInsightEnabled;

    /**
     * Filled from the node's serializable form of the SSH options and kept as one string.
     */
    private String powerFlowSshOptions;

    /**
     * Settings for the flow script: the tab size stays 0 if never set, and the charset is held as
     * a name rather than a Charset object.
     */
    private String powerFlowScriptName;
    private int powerFlowScriptTabSize;
    private String powerFlowScriptCharset;
    private LineSeparator powerFlowScriptLineSeparator;
    /**
     * Replace rules grouped under string keys; the LinkedHashMap keeps key insertion order, while
     * each HashSet drops rules that are equal and has no order of its own.
     */
    private LinkedHashMap<String, HashSet<ReplaceRule>> powerFlowReplaceRules;
    /**
     * Variables by name, in insertion order.
     */
    private LinkedHashMap<String, String> powerFlowVariables;

    /**
     * The insight script group mirrors the flow script fields one for one.
     */
    private String powerInsightScriptName;
    private int powerInsightScriptTabSize;
    private String powerInsightScriptCharset;
    private LineSeparator powerInsightScriptLineSeparator;
    private LinkedHashMap<String, String> powerInsightVariables;
    private LinkedHashMap<String, HashSet<ReplaceRule>> powerInsightReplaceRules;

    /* SSH Options */
    private InternetAddress[] hostname;
    /**
     * Stays 0 if never set.
     */
    private int portNumber;
    private String sshUsername;
    /**
     * Password, auth type, key file and passphrase are copied straight from the node; the bean
     * does not check which of them the auth type actually uses.
     */
    private String password;
    private String authType;
    private File keyfile;
    private String passphrase;

    /**
     * Raw mount point from the node; the trailing separator is added only when the helper builds
     * remoteDirName, not here.
     */
    private String remoteMountPoint;

    /* X11 Forwarding */
    private boolean xForwarding;
    /**
     * X11 values copied from the node; the port stays 0 when never set.
     */
    private String x11Host;
    private int x11Port;
    private String x11Cookie;

    /**
     * Null until configureBean sets it, which happens only when the helper has a job; once set it
     * always ends with a separator.
     */
    private String remoteDirName; 

    /**
     * Declares URISyntaxException but only returns the stored URI, so callers handle an exception
     * this body never throws.
     */
    public URI getModel() throws URISyntaxException {
        return model;
    }

    public void setModel(URI model) {
        this.model = model;
    }

    public double getDeltaTolerance() {
        return deltaTolerance;
    }

    public void setDeltaTolerance(double deltaTolerance) {
        this.deltaTolerance = deltaTolerance;
    }

    public boolean isDeltaEnabled() {
        return isDeltaEnabled;
    }

    public void setDeltaEnabled(boolean isDeltaEnabled) {
        this.isDeltaEnabled = isDeltaEnabled;
    }

    public boolean isCaseEnabled() {
        return isCaseEnabled;
    }

    public void setCaseEnabled(boolean isCaseEnabled) {
        this.isCaseEnabled = isCaseEnabled;
    }

    public boolean isFlowEnabled() {
        return isFlowEnabled;
    }

    public void setFlowEnabled(boolean isFlowEnabled) {
        this.isFlowEnabled = isFlowEnabled;
    }

    public boolean isInsightEnabled() {
        return isInsightEnabled;
    }

    public void setInsightEnabled(boolean isInsightEnabled) {
        this.isInsightEnabled = isInsightEnabled;
    }

    public String getPowerFlowSshOptions() {
        return powerFlowSshOptions;
    }

    public void setPowerFlowSshOptions(String powerFlowSshOptions) {
        this.powerFlowSshOptions = powerFlowSshOptions;
    }

    public String getPowerFlowScriptName() {
        return powerFlowScriptName;
    }

    public void setPowerFlowScriptName(String powerFlowScriptName) {
        this.powerFlowScriptName = powerFlowScriptName;
    }

    public int getPowerFlowScriptTabSize() {
        return powerFlowScriptTabSize;
    }

    public void setPowerFlowScriptTabSize(int tabSize) {
        this.powerFlowScriptTabSize = tabSize;
    }

    public String getPowerFlowScriptCharset() {
        return powerFlowScriptCharset;
    }

    public void setPowerFlowScriptCharset(String charset) {
        this.powerFlowScriptCharset = charset;
    }

    public LineSeparator getPowerFlowScriptLineSeparator() {
        return powerFlowScriptLineSeparator;
    }

    public void setPowerFlowScriptLineSeparator(LineSeparator lineSeparator) {
        this.powerFlowScriptLineSeparator = lineSeparator;
    }

    /**
     * Returns the stored map itself, so changes made through it alter the bean's contents.
     */
    public LinkedHashMap<String, HashSet<ReplaceRule>> getPowerFlowReplaceRules() {
        return powerFlowReplaceRules;
    }

    public void setPowerFlowReplaceRules(LinkedHashMap<String, HashSet<ReplaceRule>> powerFlowReplaceRules) {
        this.powerFlowReplaceRules = powerFlowReplaceRules;
    }

    public LinkedHashMap<String, String> getPowerFlowVariables() {
        return powerFlowVariables;
    }

    public void setPowerFlowVariables(LinkedHashMap<String, String> powerFlowVariables) {
        this.powerFlowVariables = powerFlowVariables;
    }

    public String getPowerInsightScriptName() {
        return powerInsightScriptName;
    }

    public void setPowerInsightScriptName(String powerInsightScriptName) {
        this.powerInsightScriptName = powerInsightScriptName;
    }

    public int getPowerInsightScriptTabSize() {
        return powerInsightScriptTabSize;
    }

    public void setPowerInsightScriptTabSize(int powerInsightScriptTabSize) {
        this.powerInsightScriptTabSize = powerInsightScriptTabSize;
    }

    public String getPowerInsightScriptCharset() {
        return powerInsightScriptCharset;
    }

    public void setPowerInsightScriptCharset(String powerInsightScriptCharset) {
        this.powerInsightScriptCharset = powerInsightScriptCharset;
    }

    public LineSeparator getPowerInsightScriptLineSeparator() {
        return powerInsightScriptLineSeparator;
    }

    public void setPowerInsightScriptLineSeparator(LineSeparator powerInsightScriptLineSeparator) {
        this.powerInsightScriptLineSeparator = powerInsightScriptLineSeparator;
    }

    public LinkedHashMap<String, String> getPowerInsightVariables() {
        return powerInsightVariables;
    }

    public void setPowerInsightVariables(LinkedHashMap<String, String> powerInsightVariables) {
        this.powerInsightVariables = powerInsightVariables;
    }

    public LinkedHashMap<String, HashSet<ReplaceRule>> getPowerInsightReplaceRules() {
        return powerInsightReplaceRules;
    }

    public void setPowerInsightReplaceRules(LinkedHashMap<String, HashSet<ReplaceRule>> powerInsightReplaceRules) {
        this.powerInsightReplaceRules = powerInsightReplaceRules;
    }

    /**
     * Returns the array reference held by the bean, not a copy.
     */
    public InternetAddress[] getHostname() {
        return hostname;
    }

    public void setHostname(InternetAddress[] hostname) {
        this.hostname = hostname;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public void setSshUsername(String sshUsername) {
        this.sshUsername = sshUsername;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public File getKeyfile() {
		return keyfile;
	}

	public void setKeyfile(File keyfile) {
		this.keyfile = keyfile;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getRemoteMountPoint() {
        return remoteMountPoint;
    }

    public void setRemoteMountPoint(String remoteMountPoint) {
        this.remoteMountPoint = remoteMountPoint;
    }

    public boolean isXForwarding() {
        return xForwarding;
    }

    public void setXForwarding(boolean xForwarding) {
        this.xForwarding = xForwarding;
    }

    public String getX11Host() {
        return x11Host;
    }

    public void setX11Host(String x11Host) {
        this.x11Host = x11Host;
    }

    public int getX11Port() {
        return x11Port;
    }

    public void setX11Port(int x11Port) {
        this.x11Port = x11Port;
    }

    public String getX11Cookie() {
        return x11Cookie;
    }

    public void setX11Cookie(String x11Cookie) {
        this.x11Cookie = x11Cookie;
    }

    public String getRemoteDirName() {
        return remoteDirName;
    }

    public void setRemoteDirName(String remoteDirName) {
        this.remoteDirName = remoteDirName;
    }

}
