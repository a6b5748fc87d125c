package it.velrotix.integration.catia.remote;

import it.velrotix.integration.catia.job.CatiaJobBean;
import it.velrotix.integration.catia.remote.adapters.CatiaIntegrationAdapter;
import it.velrotix.integration.catia.remote.adapters.CatiaIntegrationCOM;
import it.velrotix.integration.catia.remote.adapters.CatiaIntegrationMacro;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.jobagent.integration.StaIntegrationJob;

/**
 * The CATIA node's job. With the preference "Keep alive" (offered on Windows only) it drives one CATIA session kept
 * open through COM automation; otherwise each run writes a CATScript and runs it in CATIA's batch mode through the
 * node's driver. Each hook is handed to the adapter chosen.
 */
public class CatiaIntegration extends StaIntegrationJob<CatiaJobBean> {

    private CatiaIntegrationAdapter adapter;

    @Override
    protected void init() throws Exception {
        createTempDir();
        adapter = CatiaNodeManager.getNodePreferences().isKeepAlive() ? new CatiaIntegrationCOM() : new CatiaIntegrationMacro();
        adapter.setJob(this);
        adapter.init(getUuid());
    }

    @Override
    protected int start() throws Exception {
        return adapter.startIntegration();
    }

    @Override
    public int introspect() throws Exception {
        return adapter.createIntrospectionXML(getJobBean().getIntrospectionFile());
    }

    @Override
    protected String performTest(int step) throws Exception {
        return adapter.performTest(step);
    }

    @Override
    protected void kill() throws Exception {
        adapter.kill();
    }

    @Override
    protected void dispose() throws Exception {
        if (adapter != null) {
            adapter.dispose();
        }
    }

    @Override
    protected boolean isAlive() throws Exception {
        return adapter.isIntegrationAlive();
    }
}
