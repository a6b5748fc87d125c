/*
 * Builds the job bean for an RSM node by copying its output and function names and, when set, its
 * RSM file location made relative by the URI handler.
 */
package it.velrotix.integration.rsm.job;

import it.velrotix.integration.rsm.workflow.RsmNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class RsmIntegrationHelper extends IntegrationHelper<RsmNode> {

	public RsmIntegrationHelper(RsmNode applicationNode) {
		super(applicationNode);
	}

	@Override
	public IntegrationJobBean newBean() throws Exception {
		RsmJobBean bean = new RsmJobBean();
		if (applicationNode.getRsmFile() != null) {
			// During introspection, a relative node path is first made absolute so that it is
			// relativized against the handler's base rather than used as it stands.
			if (introspection
					&& RelativeFileURIResolver
							.isRelativeURI(applicationNode.getRsmFile())) {
				bean.setRsmFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getRsmFile())));
			} else {
				bean.setRsmFile(uriHandler.relativize(applicationNode
						.getRsmFile()));
			}
		}
		bean.setOutName(applicationNode.getOutName());
		bean.setFunctionName(applicationNode.getFunctionName());
		return bean;
	}
}
