/*
 * Fills a SchedulingPrjJobBean from the application node and, outside introspection, from the
 * running job's context. newBean always sets the project file, run preferences file and run
 * directory. Only a non-introspection run also adds the breadcrumb, nesting level, server URL,
 * licence subtree, log level and Somo connection data. getJobDir puts introspection runs in an
 * "intro" subdirectory of the usual job directory.
 */
package it.velrotix.integration.schedulingprj.job;

import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.engine.SessionContext;
import it.velrotix.workflow.logic.engine.LogBreadcrumb;

import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulingPrjIntegrationHelper extends IntegrationHelper<SchedulingPrjNode> {

	public SchedulingPrjIntegrationHelper(SchedulingPrjNode applicationNode) {
		super(applicationNode);
	}

	public IntegrationJobBean newBean() throws Exception {
		SchedulingPrjJobBean jobBean = new SchedulingPrjJobBean();
		jobBean.setIntrospection(isIntrospection());
		if (!isIntrospection()) {
			LogBreadcrumb lb = job.getJobContext()
					.getParentContext().getDesBatchLog().getLogBreadcrumb();
			File[] file = new File[lb.getLogTree().size()];
			file = lb.getLogTree().toArray(file);
			// If relativizing any breadcrumb entry fails, the failure is only logged. The bean
			// then keeps no breadcrumb and the method carries on with the remaining settings.
			try {
				URI[] uris = new URI[file.length];
				for (int i = 0; i < file.length; i++) {
					uris[i] = relativize(file[i]);
				}
				jobBean.setBreadCrumb(uris);
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						e.getMessage(), e);
			}
			SessionContext sc = ((SessionContext) job.getJobContext()
					.getRootContext());
			jobBean.setNestedLevel(sc.getNestedLevel());
			jobBean.setFBServerURL(sc.getFBatchServerURL());
			jobBean.setLicenseTree(sc.getLicenseTree().getTreeForNode(
					getApplicationNode().getName()));
			// When the node does not inherit the log level, null is stored rather than the
			// session's level.
			if (applicationNode.isInheritanceLogLevel()) {
				jobBean.setLogLevel(sc.getLogLevel());
			} else {
				jobBean.setLogLevel(null);
			}
		}
		jobBean.setProjectFile(relativize(getApplicationNode().getProjectFile()));
		jobBean.setRunPreferencesFile(relativize(getApplicationNode()
				.getRunPreferencesFile()));
		jobBean.setRunDir(relativize(getApplicationNode().getRunDir()));
		if (!isIntrospection()) {
			jobBean.setSomoURL(applicationNode
					.getSomoConnectionManager().getConnectedUrl());
			jobBean.setSomoToken(applicationNode
					.getSomoConnectionManager().getToken());
		}
		return jobBean;
	}

	@Override
	public File getJobDir() {
		return isIntrospection() ? new File(super.getJobDir(), "intro")
				: super.getJobDir();
	}

}
