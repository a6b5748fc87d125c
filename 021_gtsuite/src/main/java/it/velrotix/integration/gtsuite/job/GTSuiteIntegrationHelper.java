/*
 * Builds and fills the GT-SUITE job bean from the workflow node's settings. newBean copies the
 * model URI, sub-assembly flag, license-check settings, version and max cycles. When
 * introspecting, it first turns a relative model URI into an absolute one. configureBean runs the
 * parent configuration, then attaches a platform-specific driver script from the node's user data
 * directory if that file is readable.
 */
package it.velrotix.integration.gtsuite.job;

import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;

public class GTSuiteIntegrationHelper extends IntegrationHelper<GTSuiteNode> {

    public GTSuiteIntegrationHelper(GTSuiteNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        GTSuiteJobBean jobBean = new GTSuiteJobBean();
        
        // A relative model URI is made absolute before relativize only in introspection mode;
        // otherwise the node's value is relativized as it stands.
        if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getModelFile())) {
            // Resolve relative URI in introspection mode
            jobBean.setModel(relativize(BasicFileURIResolver.toAbsolute(applicationNode.getModelFile())));
        } else {
            jobBean.setModel(relativize(applicationNode.getModelFile()));
        }
        
        if (introspection) {
            // Set only when introspecting; otherwise the bean keeps the default false.
            jobBean.setForceRunIntroProcess(introspector.isForceRefresh());
        }
        jobBean.setIntrospectSubAssemblies(applicationNode.isIntroSubAssemblies());
        jobBean.setUseLicenseCheck(applicationNode.useLicenseCheck());
        jobBean.setRetries(applicationNode.getRetriesLicenseCheck());
        jobBean.setInterval(applicationNode.getIntervalLicenseCheck());
        jobBean.setVersion(applicationNode.getVersion());
        jobBean.setMaxCycles(applicationNode.getMaxCycles());
        
        return jobBean;
    }

    @Override
    public void configureBean(IntegrationJobBean bean) throws Exception {
        super.configureBean(bean);

        GTSuiteJobBean jobBean = (GTSuiteJobBean) bean;

        // The WIN family gets the .bat script, and every other OS family gets the .sh script.
        String driverName = currentOS.equals(OSUtils.OSFamily.WIN) ? "gtsuitedriver.bat" : "gtsuitedriver.sh"; //$NON-NLS-1$ //$NON-NLS-2$

        final File sourceDriverFile = new File(getApplicationNode().getUsrDataDir(), driverName);
        // If the script is missing or unreadable, the bean's driverFile stays null.
        if (sourceDriverFile.canRead())
            jobBean.setDriverFile(relativize(sourceDriverFile));
    }

}
