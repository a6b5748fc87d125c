/*
 * Turns a CST workflow node into the CSTJobBean sent with a job. It copies the node's file
 * references, export flags, solver, application and variable names onto a new bean. Every file
 * reference passes through uriHandler.relativize, so the bean holds the relativized form and not
 * the node's raw value.
 */
package it.velrotix.integration.cst.job;

import it.velrotix.integration.cst.workflow.CSTNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class CSTIntegrationHelper extends IntegrationHelper<CSTNode> {

	public CSTIntegrationHelper(CSTNode applicationNode) {
		super(applicationNode);
	}

	@Override
	public IntegrationJobBean newBean() throws Exception {
		CSTJobBean bean = new CSTJobBean();
		// When introspection is on and the project file is a relative URI, it is first made
		// absolute with BasicFileURIResolver and only then relativized. In every other case the
		// node's value is relativized as it is.
		if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getProjectFile())) {
			bean.setProjectFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getProjectFile())));
		} else {
			bean.setProjectFile(uriHandler.relativize(applicationNode.getProjectFile()));
		}
		// Driver and macro files get no absolute step and are relativized directly whether or not
		// introspection is on.
		bean.setDriverFile(uriHandler.relativize(applicationNode.getCustomDriverFile()));
		bean.setMacroBeforeFile(uriHandler.relativize(applicationNode.getMacroBefore()));
		bean.setMacroAfterFile(uriHandler.relativize(applicationNode.getMacroAfter()));
		bean.setExportDXF(applicationNode.isExportDXF());
		bean.setExportIGES(applicationNode.isExportIGES());
		bean.setExportSAT(applicationNode.isExportSAT());
		bean.setExportSTL(applicationNode.isExportSTL());
		bean.setSolver(applicationNode.getSolver());
		bean.setApplication(applicationNode.getApplication());
		bean.setCwdVar(applicationNode.getCwdVar());
		bean.setIdVar(applicationNode.getIdVar());
		bean.setUserVar(applicationNode.getUserVar());
		bean.setPrjVar(applicationNode.getPrjVar());
		return bean;
	}
	
}
