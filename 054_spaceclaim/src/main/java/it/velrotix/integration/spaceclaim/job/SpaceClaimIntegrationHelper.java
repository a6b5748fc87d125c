/*
 * Builds the job bean for a SpaceClaim node, copying its model file, export formats and preferred
 * unit. During introspection a relative model URI is first made absolute by BasicFileURIResolver
 * and then relativized by the URI handler. In every other case the node's URI goes straight to
 * relativize.
 */
package it.velrotix.integration.spaceclaim.job;

import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

/**
 * Helper class used from {@link SpaceClaimNode} to create a new
 * {@link SpaceClaimJobBean}.
 */
public class SpaceClaimIntegrationHelper extends IntegrationHelper<SpaceClaimNode> {

	public SpaceClaimIntegrationHelper(SpaceClaimNode applicationNode) {
		super(applicationNode);
	}

	@Override
	public IntegrationJobBean newBean() throws Exception {
		SpaceClaimJobBean bean = new SpaceClaimJobBean();
		if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getModelFile())) {
			bean.setModelFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getModelFile())));
		} else {
			bean.setModelFile(uriHandler.relativize(applicationNode.getModelFile()));
		}
		bean.setExportFormats(applicationNode.getExportFormats());
		bean.setPreferredUnit(applicationNode.getPreferredUnit());
		return bean;
	}
}
