/*
 * Turns an SshNode's settings into an SshJobBean and, once a job is attached, gives that bean its
 * remote working directory. newBean copies connection, authentication, X11, script and variable
 * settings from the node and relativizes the key and script file paths. It also gathers design
 * file names from file nodes wired in as inputs (to put) and outputs (to get). configureBean runs
 * the parent's configuration first and then sets the remote directory. That directory is built
 * from a prefix computed once per session context and cached there, so jobs in one session share a
 * single timestamped folder.
 */
package it.velrotix.integration.ssh.job;

import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.NetUtils;
import it.velrotix.util.StringUtils;
import it.velrotix.workflow.Node;

import java.net.InetAddress;
import java.util.ArrayList;

public class SshIntegrationHelper extends IntegrationHelper<SshNode> {

    private static final String DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    private static final String VELROTIX_FOLDER = "VELROTIX";
    private static final String FOLDER_SEPARATOR = "/";

    public SshIntegrationHelper(SshNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        SshJobBean jobBean = new SshJobBean();
        jobBean.setVerboseType(getApplicationNode().getVerboseType());
        jobBean.setHostName(getApplicationNode().getHostname());
        jobBean.setPort(getApplicationNode().getPort());
        jobBean.setSshUser(getApplicationNode().getSshUser());
        jobBean.setAuthType(getApplicationNode().getAuthType());
        jobBean.setPassword(getApplicationNode().getPassword());
        jobBean.setPassPhrase(getApplicationNode().getPassPhrase());
        // Leaves the bean's key file unset when the node has none.
        if(getApplicationNode().getKeyfile() != null) {
            jobBean.setKeyFile(relativize(getApplicationNode().getKeyfile()));
        }
        jobBean.setXForwarding(getApplicationNode().isXForwarding());
        jobBean.setX11Host(getApplicationNode().getX11Host());
        jobBean.setX11Port(getApplicationNode().getX11Port());
        jobBean.setX11Cookie(getApplicationNode().getX11Cookie());
        jobBean.setFileSize(getApplicationNode().getFileSizeBytes());
        jobBean.setScriptFile(relativize(getApplicationNode().getScriptFile()));
        jobBean.setIdVar(getApplicationNode().getIdVar());
        jobBean.setUserVar(getApplicationNode().getUserVar());
        jobBean.setPrjVar(getApplicationNode().getPrjVar());
        jobBean.setOutFilename(getApplicationNode().getOutFileName());
        jobBean.setRemoteMountPoint(getApplicationNode().getRemoteMountPoint());
        // Non-file input nodes are skipped, and names repeated across nodes are kept as
        // duplicates.
        ArrayList<String> putFileNames = new ArrayList<String>();
        for (Node inNode : getApplicationNode().getInNodes()) {
            if (inNode instanceof FileNode) {
                for(String fileName : ((FileNode) inNode).getDesignFiles()) {
                    putFileNames.add(fileName);
                }
            }
        }
        jobBean.setPutFileNames(putFileNames);
        // The same walk over output nodes yields the names to fetch back.
        ArrayList<String> getFileNames = new ArrayList<String>();
        for (Node outNode : getApplicationNode().getOutNodes()) {
            if (outNode instanceof FileNode) {
                for(String fileName : ((FileNode) outNode).getDesignFiles()) {
                    getFileNames.add(fileName);
                }
            }
        }
        jobBean.setGetFileNames(getFileNames);
        return jobBean;
    }

	public void configureBean(IntegrationJobBean jobBean) throws Exception {
		super.configureBean(jobBean);
		// Without a job there is no session or job context to build the path from, so the remote
		// directory name stays null.
		if (job != null) {
			((SshJobBean)jobBean).setRemoteDirName(getRemoteDirName());
		}
	}
	
	private String getRemoteDirName() {
		// The key is fixed for the class, so every helper sharing one session context reads and
		// writes the same cached prefix.
		String key = "ssh.remotedir."+SshIntegration.class.getName();
		String remoteDirPath;
		// Locking the session context makes the check-then-set of the prefix atomic, so concurrent
		// jobs in one session cannot each store a different timestamp.
		synchronized (job.getSessionContext()) {
			String remotePrefix = (String)job.getSessionContext().getAttribute(key);
			if (remotePrefix == null) {
				remotePrefix = computeRemotePrefix();
				job.getSessionContext().setAttribute(key, remotePrefix);
			}
			// Adds a trailing separator only when missing. For example, "/scratch" gives
			// "/scratch/VELROTIX/<host>_<project>_<timestamp>/<parentId>/<jobName>/". A null mount
			// point throws here.
			String mountPointPart = getApplicationNode().getRemoteMountPoint() + (getApplicationNode().getRemoteMountPoint().endsWith(FOLDER_SEPARATOR) ? "" : FOLDER_SEPARATOR);
			// The parent context id and then the job name keep each job's folder distinct under
			// the shared prefix.
			remoteDirPath = mountPointPart + remotePrefix + FOLDER_SEPARATOR + job.getJobContext().getParentContext().getId() + FOLDER_SEPARATOR + job.getJobName() + FOLDER_SEPARATOR;
		}
		return remoteDirPath;
	}
	
	/**
	 * Builds VELROTIX/<host>_<project>_<time>, with the time in DATE_FORMAT; for example, host
	 * build1 and project demo give VELROTIX/build1_demo_ followed by the yyyy_MM_dd_HH_mm_ss
	 * stamp.
	 */
	private String computeRemotePrefix() {

		String partialFolderName;
		try {
			InetAddress address = NetUtils.getLocalAddress();
			partialFolderName = address.getHostName() + "_" + job.getProjectName();
		}
		catch (Exception ex) {
			partialFolderName = "unknown" + "_" + job.getProjectName();
		}
	
		return VELROTIX_FOLDER + FOLDER_SEPARATOR + partialFolderName + "_" + StringUtils.getDate(DATE_FORMAT);
	}

	/**
	 * Returns labels for three test steps, each looked up through SshNodeManager.
	 */
	public String[] getTestSet() {
		return new String[] {
				SshNodeManager.getString("ssh.test.connection"),
				SshNodeManager.getString("ssh.test.list.files"),
				SshNodeManager.getString("ssh.test.disconnect") };
	}
	
}
