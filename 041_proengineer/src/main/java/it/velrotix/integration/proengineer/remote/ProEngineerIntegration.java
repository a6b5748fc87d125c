/*
 * Adapts a ProEngineerCOM to the IntegrationJob lifecycle by forwarding each call to it. init must
 * run first because it creates the instance that every other method uses. setup gives the COM
 * object the URI handler before handing it the job bean.
 */
package it.velrotix.integration.proengineer.remote;

import it.velrotix.integration.proengineer.job.ProEngineerJobBean;
import it.velrotix.jobagent.integration.IntegrationJob;

public class ProEngineerIntegration extends IntegrationJob<ProEngineerJobBean> {

	ProEngineerCOM proEngineerCOM;
	
	@Override
	public void setup() throws Exception {
		proEngineerCOM.setURIResolve(getUriHandler());
		proEngineerCOM.setup(getJobBean());
		
	}

	
	
	@Override
	public void init() throws Exception {
		proEngineerCOM = new ProEngineerCOM(); 
	}

	@Override
	public int start() throws Exception {
		return proEngineerCOM.startIntegration();
	}

	@Override
	public void kill() throws Exception {
		proEngineerCOM.kill();
	}

	@Override
	public void dispose() throws Exception {
		proEngineerCOM.dispose();
	}

	@Override
	public boolean isAlive() {
		return proEngineerCOM.isIntegrationAlive();
	}

	@Override
	public int introspect() throws Exception {
		// Returns the code from ProEngineerCOM for writing the introspection file named by the job
		// bean.
		return proEngineerCOM.createIntrospectionXML(getJobBean().getIntrospectionFile());
	}

}
