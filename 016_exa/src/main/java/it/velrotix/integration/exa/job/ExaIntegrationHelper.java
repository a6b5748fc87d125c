/*
 * Turns an EXA workflow node's settings into an ExaJobBean for the job agent and, when a job is
 * attached, gives the bean a remote working directory. newBean copies the model location, tool
 * switches, script settings, SSH, mount point and X11 values from the node; configureBean runs the
 * inherited configuration first and then adds the directory name. The directory's prefix is
 * computed once per session and cached in the session context, so jobs in one session share it and
 * differ only by parent context id and job name.
 */
package it.velrotix.integration.exa.job;

import it.velrotix.integration.exa.remote.ExaIntegration;
import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.NetUtils;
import it.velrotix.util.StringUtils;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.net.InetAddress;

public class ExaIntegrationHelper extends IntegrationHelper<ExaNode> {

    /**
     * Timestamp pattern for the end of the remote prefix; it uses only underscores and digits, so
     * the result fits in a path segment.
     */
    private static final String DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    private static final String VELROTIX_FOLDER = "NORTHWIND";
    private static final String FOLDER_SEPARATOR = "/";

    public ExaIntegrationHelper(ExaNode applicationNode) {
        super(applicationNode);
    }

    /**
     * The model location is stored relativized by the URI handler. During introspection a relative
     * model path is first made absolute before relativize; in every other case the node's path
     * goes to relativize unchanged.
     */
    public IntegrationJobBean newBean() throws Exception {
        ExaJobBean bean = new ExaJobBean();

        if (introspection
                && RelativeFileURIResolver
                        .isRelativeURI(applicationNode.getModelFolderPath())) {
            bean.setModel(uriHandler.relativize(BasicFileURIResolver
                    .toAbsolute(applicationNode.getModelFolderPath())));
        } else {
            bean.setModel(uriHandler.relativize(applicationNode
                    .getModelFolderPath()));
        }

        bean.setDeltaTolerance(applicationNode.getDeltaTolerance());
        bean.setDeltaEnabled(applicationNode.isDeltaEnabled());
        bean.setCaseEnabled(applicationNode.isCaseEnabled());
        bean.setFlowEnabled(applicationNode.isFlowEnabled());
        bean.setInsightEnabled(applicationNode.isInsightEnabled());

        bean.setPowerFlowScriptName(applicationNode.getPowerFlowScriptName());
        bean.setPowerFlowScriptTabSize(applicationNode
                .getPowerFlowScriptTabSize());
        bean.setPowerFlowScriptCharset(applicationNode
                .getPowerFlowScriptCharset());
        bean.setPowerFlowScriptLineSeparator(applicationNode
                .getPowerFlowScriptLineSeparator());
        bean.setPowerFlowVariables(applicationNode.getPowerFlowVariables());
        bean.setPowerFlowReplaceRules(applicationNode
                .getPowerFlowReplaceRules());

        bean.setPowerInsightScriptName(applicationNode
                .getPowerInsightScriptName());
        bean.setPowerInsightScriptTabSize(applicationNode
                .getPowerInsightScriptTabSize());
        bean.setPowerInsightScriptCharset(applicationNode
                .getPowerInsightScriptCharset());
        bean.setPowerInsightScriptLineSeparator(applicationNode
                .getPowerInsightScriptLineSeparator());
        bean.setPowerInsightVariables(applicationNode
                .getPowerInsightVariables());
        bean.setPowerInsightReplaceRules(applicationNode
                .getPowerInsightReplaceRules());

        bean.setPowerFlowSshOptions(applicationNode
                .getPowerFlowSshOptionsSerializable());

        bean.setHostname(applicationNode.getHostname());
        bean.setPortNumber(applicationNode.getPortNumber());
        bean.setSshUsername(applicationNode.getUsername());
        bean.setPassword(applicationNode.getPassword());
        bean.setAuthType(applicationNode.getAuthType());
        bean.setKeyfile(applicationNode.getKeyfile());
        bean.setPassphrase(applicationNode.getPassphrase());

        bean.setRemoteMountPoint(applicationNode.getRemoteMountPoint());

        bean.setXForwarding(applicationNode.isXForwarding());
        bean.setX11Host(applicationNode.getX11Host());
        bean.setX11Port(applicationNode.getX11Port());
        bean.setX11Cookie(applicationNode.getX11Cookie());

        return bean;
    }

    @Override
    public void configureBean(IntegrationJobBean jobBean) throws Exception {
        super.configureBean(jobBean);
        // Without a job there is no session context to cache in, so the remote directory name
        // stays unset. The cast assumes the bean came from newBean.
        if (job != null) {
            ((ExaJobBean) jobBean).setRemoteDirName(getRemoteDirName());
        }
    }

    /**
     * The key includes the ExaIntegration class name, keeping this prefix apart from other values
     * in the same session context. Holding the session context lock across read, compute and store
     * means two jobs in one session cannot both compute a prefix and end up under different
     * folders.
     */
    private String getRemoteDirName() {
        String key = "ssh.remotedir." + ExaIntegration.class.getName();
        synchronized (job.getSessionContext()) {
            String remotePrefix = (String) job.getSessionContext()
                    .getAttribute(key);
            if (remotePrefix == null) {
                remotePrefix = computeRemotePrefix();
                job.getSessionContext().setAttribute(key, remotePrefix);
            }

            // A trailing slash is added only when the mount point lacks one. Example: mount point
            // /mnt/work, cached prefix P, parent context id 7 and job run1 give
            // /mnt/work/P/7/run1/, which always ends in a separator.
            String mountPointPart = getApplicationNode().getRemoteMountPoint()
                    + (getApplicationNode().getRemoteMountPoint().endsWith(
                            FOLDER_SEPARATOR) ? "" : FOLDER_SEPARATOR);

            return mountPointPart + remotePrefix + FOLDER_SEPARATOR
                    + job.getJobContext().getParentContext().getId()
                    + FOLDER_SEPARATOR + job.getJobName() + FOLDER_SEPARATOR;
        }
    }

    /**
     * Joins the fixed folder name, then host, project and timestamp with underscores, e.g.
     * NORTHWIND/ws1_demo_ followed by the timestamp. If the local address lookup throws, the host
     * part becomes unknown and the prefix is still built.
     */
    private String computeRemotePrefix() {
        String localMachine;
        try {
            InetAddress address = NetUtils.getLocalAddress();
            localMachine = address.getHostName();
        } catch (Exception e) {
            localMachine = "unknown";
        }
        return VELROTIX_FOLDER + FOLDER_SEPARATOR + localMachine + "_"
                + job.getProjectName() + "_"
                + StringUtils.getDate(DATE_FORMAT);
    }

}
