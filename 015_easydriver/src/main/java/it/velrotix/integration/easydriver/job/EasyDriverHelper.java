/*
 * Builds and prepares the job bean for an EasyDriverNode. newBean fills the per-file maps from the
 * node. configureBean then runs the base configuration and picks the driver script for the current
 * operating system. It also copies the node's support files into the job directory and records
 * relative URIs of the input templates kept under the user data directory.
 */
package it.velrotix.integration.easydriver.job;

import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.IOUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public class EasyDriverHelper extends IntegrationHelper<EasyDriverNode>
{

    public EasyDriverHelper(EasyDriverNode applicationNode)
    {
        super(applicationNode);
    }


    /**
     * Returns a fresh EasyDriverJobBean holding the node's tab, charset, output file name and tail
     * maps; the driver file and input template URIs are added later by configureBean.
     */
    public IntegrationJobBean newBean() throws Exception
    {
        final EasyDriverJobBean jobBean = new EasyDriverJobBean();
        jobBean.setInputTabMap(applicationNode.getInputTabMap());
        jobBean.setInputCharsetMap(applicationNode.getInputCharsetMap());
        jobBean.setOutFileCharsetMap(applicationNode.getOutputCharsetMap());
        jobBean.setOutFileNameMap(applicationNode.getOutFileNameMap());
        jobBean.setTailMap(applicationNode.getTailMap());
        return jobBean;
    }

    @Override
    public synchronized void configureBean(IntegrationJobBean bean) throws Exception
    {
        // Runs first because the steps below rely on the inherited currentOS, uriHandler and
        // getJobDir.
        super.configureBean(bean);

        File driverFile = null;

        final EasyDriverJobBean jobBean = (EasyDriverJobBean) bean;

        // The node's driver files are looked up under the keys "windows", "unix" and "mac"; if
        // currentOS matches no case, driverFile stays null.
        switch (currentOS)
        {
            case WIN:
                driverFile = applicationNode.getDriverFiles().get("windows");

                break;
            case UNIX:
                driverFile = applicationNode.getDriverFiles().get("unix");

                break;
            case MAC:
                driverFile = applicationNode.getDriverFiles().get("mac");

        }

        // Stored as a relative URI; EasyDriverIntegration resolves it back into the script it
        // runs.
        jobBean.setDriverFile(uriHandler.relativize(driverFile));

        for (String supportFilePath : applicationNode.getSupportFiles().values())
        {
            File supportFile = new File(supportFilePath);
            copySupportFile(supportFile, getJobDir());
        }

        HashMap<String, URI> inputTemplatesMap = new HashMap<String, URI>();
        // Each template name maps to usrDataDir/inputtemplate/<name>, e.g. "case.inp" becomes the
        // relative URI of usrDataDir/inputtemplate/case.inp.
        for (String inputTemplateName : applicationNode.getInFileNameMap().keySet())
        {
            File f = new File(new File(applicationNode.getUsrDataDir(), "inputtemplate"), inputTemplateName);
            inputTemplatesMap.put(inputTemplateName, uriHandler.relativize(f));
        }

        jobBean.setInFileNameMap(inputTemplatesMap);
    }

    /**
     * copies a support file to the job local dir
     *
     * @param supportFile the support file 
     * @param jobDir the job local dir
     * @throws Exception 
     */
    private void copySupportFile(File supportFile, File jobDir) throws Exception
    {
        // Only the file name is kept, so a support file at a/b/c.txt lands as jobDir/c.txt and the
        // parent created below is jobDir itself.
        File newSupportFile = new File(jobDir, supportFile.getName());

        // create the dir for subfolders
        newSupportFile.getParentFile().mkdirs();

        // Copies only when the target is not readable, so an existing copy in the job directory is
        // left as it is.
        if (!newSupportFile.canRead())
        {
            IOUtils.copyFile(supportFile, newSupportFile);
        }
    }
}
