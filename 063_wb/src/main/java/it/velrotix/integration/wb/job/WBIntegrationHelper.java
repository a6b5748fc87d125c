/*
 * Turns a WBNode's settings into a WBJobBean for the job agent: the project file, the optional
 * before and after macros, and the store-project flag. Every file URI passes through the inherited
 * uriHandler's relativize. getTestSet supplies the two test labels.
 */
package it.velrotix.integration.wb.job;

import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class WBIntegrationHelper extends IntegrationHelper<WBNode>
{
    public WBIntegrationHelper(WBNode applicationNode)
    {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception
    {
        WBJobBean bean = new WBJobBean();

        // During introspection a relative project URI is first made absolute by
        // BasicFileURIResolver, then relativized again by the handler. Otherwise the node's URI
        // goes straight to relativize.
        if (isIntrospection() && RelativeFileURIResolver.isRelativeURI(applicationNode.getProjectFile()))
        {
            bean.setProjectFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getProjectFile())));
        }
        else
        {
            bean.setProjectFile(uriHandler.relativize(applicationNode.getProjectFile()));
        }

        // Macros are copied only when set, so a node without macros gives a bean with null macro
        // fields.
        if (applicationNode.getMacroAfter() != null)
        {
            bean.setMacroAfter(uriHandler.relativize(applicationNode.getMacroAfter()));
        }
        
        if (applicationNode.getMacroBefore() != null)
        {
            bean.setMacroBefore(uriHandler.relativize(applicationNode.getMacroBefore()));
        }

        bean.setStoreProject(applicationNode.isStoreProject());

        return bean;
    }

    public String[] getTestSet()
    {
        // Two test labels, in this order: the version check, then running the project.
        return new String[] {WBNodeManager.getString("wb.test.check.version"), WBNodeManager.getString("wb.test.run.project")};
    }
}
