/*
 * Turns an AVL workflow node into a job bean. newBean copies the model file and temporary
 * directory as URIs relativized through uriHandler, and it copies two node flags. configureBean
 * first applies the superclass settings. It then looks in the node's user data directory for an
 * OS-specific driver script and records it on the bean when the script is present.
 */
package it.velrotix.integration.avl.job;

import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;

public class AVLIntegrationHelper extends IntegrationHelper<AVLNode> {
    public AVLIntegrationHelper(AVLNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        AVLJobBean bean = new AVLJobBean();
        // In introspection, a relative model URI is first made absolute and only then relativized.
        if (isIntrospection() && RelativeFileURIResolver.isRelativeURI(applicationNode.getModelFile())) {
        bean.setModelFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getModelFile())));
        } else {
            bean.setModelFile(uriHandler.relativize(applicationNode.getModelFile()));
        }
        bean.setNoDeletion(applicationNode.isNoDeletion());
        bean.setTempProjectDirectory(uriHandler.relativize(applicationNode.getTempDir()));
        bean.setPrjInTempDir(applicationNode.isPrjInTempDir());
        return bean;
    }

    @Override
    public void configureBean(IntegrationJobBean jobBean)
            throws Exception {
        super.configureBean(jobBean);
        File driver;
        // WIN uses the .bat script, and every other OS family uses the .sh script.
        switch (currentOS) {
            case WIN:
                driver = new File(applicationNode.getUsrDataDir(), "avldriver.bat"); //NOI18N
                break;
            default:
                driver = new File(applicationNode.getUsrDataDir(), "avldriver.sh"); //NOI18N
                break;
        }
        // If the script is absent, customDriver is left unset. The cast expects a bean created by
        // newBean.
        if (driver.exists()) {
            ((AVLJobBean) jobBean).setCustomDriver(
                    uriHandler.relativize(driver));
        }
    }

    /**
     * Three resource strings, in fixed order.
     */
    public String[] getTestSet() {
        return new String[]{
            AVLNodeManager.getString("avl.test.version"),
            AVLNodeManager.getString("avl.test.avl.version"),
            AVLNodeManager.getString("avl.test.xml.config.file")
        };
    }

}
