/*
 * Turns a UGSNXNode's settings into a new UGSNXJobBean. The part file becomes a URI relativized by
 * the inherited uriHandler, and the store flag, seven export flags and two solver flags are copied
 * one to one.
 */
package it.velrotix.integration.ugsnx.job;

import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class UGSNXIntegrationHelper extends IntegrationHelper<UGSNXNode>
{

	public UGSNXIntegrationHelper( UGSNXNode applicationNode )
	{
		super( applicationNode );
	}

	@Override
	public IntegrationJobBean newBean() throws Exception
	{
		// Fill the job bean with the values from the node
		UGSNXJobBean bean = new UGSNXJobBean();
		// Introspection is tested first, so isRelativeURI runs only when it is on. In that case a
		// relative part URI is made absolute before being relativized, and every other part URI is
		// relativized as given.
		if( introspection && RelativeFileURIResolver.isRelativeURI( applicationNode.getPartFile() ) ){
			bean.setPartFile( uriHandler.relativize( BasicFileURIResolver.toAbsolute( applicationNode.getPartFile() ) ) );
		}else{
			bean.setPartFile( uriHandler.relativize( applicationNode.getPartFile() ) );
		}
		bean.setStore( applicationNode.isStorePart() );
		bean.setExportIGES( applicationNode.isExportIGES() );

		bean.setExportSTEP203( applicationNode.isExportSTEP203() );

		bean.setExportSTEP214( applicationNode.isExportSTEP214() );

		bean.setExportCATIA( applicationNode.isExportCATIA() );

		bean.setExportParasolid( applicationNode.isExportParasolid() );

		bean.setExportDXF( applicationNode.isExportDXF() );

		bean.setExportDWG( applicationNode.isExportDWG() );

		// The node's isSolveOnlyActive feeds the bean's solveOnlyActiveSolution despite the
		// differing names.
		bean.setSolveOnlyActiveSolution( applicationNode.isSolveOnlyActive() );
		bean.setSkipSolver( applicationNode.isSkipSolver() );

		return bean;
	}
}
