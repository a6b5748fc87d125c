/*
 * Builds a MetaPost job bean from a workflow node. The node's session, response and driver file
 * references pass through the inherited URI handler to be relativized.
 */
package it.velrotix.integration.metapost.job;

import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class MetaPostIntegrationHelper extends IntegrationHelper<MetaPostNode> {

	public MetaPostIntegrationHelper(MetaPostNode applicationNode) {
		super(applicationNode);
	}

	@Override
	public IntegrationJobBean newBean() throws Exception {
		MetaPostJobBean bean = new MetaPostJobBean();

		// With introspection on, a relative session URI is made absolute before relativizing.
		// Otherwise the node's URI is relativized as it stands.
		if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getSessionFile())) {
			bean.setSessionFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getSessionFile())));
		} else {
			bean.setSessionFile(uriHandler.relativize(applicationNode.getSessionFile()));
		}

		// Same rule as for the session file, applied to the response file.
		if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getResponseFile())) {
			bean.setResponseFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getResponseFile())));
		} else {
			bean.setResponseFile(uriHandler.relativize(applicationNode.getResponseFile()));
		}

		// The driver file skips the introspection check and is always relativized directly.
		bean.setDriverFile(uriHandler.relativize(applicationNode.getCustomDriverFile()));

		return bean;
	}

}
