/*
 * Turns a configured SimulationX workflow node into the job bean used for execution and names the
 * tests offered for it. newBean copies the node's model file as a URI relativized through the
 * inherited uriHandler, then its store, visible, debug, polling-time and simulation-type settings.
 */
package it.velrotix.integration.simulationx.job;

import it.velrotix.integration.simulationx.workflow.SimulationXNode;
import it.velrotix.integration.simulationx.workflow.library.SimulationXNodeManager;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

public class SimulationXIntegrationHelper extends IntegrationHelper<SimulationXNode> {

	public SimulationXIntegrationHelper(SimulationXNode applicationNode) {
		super(applicationNode);
	}

    public IntegrationJobBean newBean() throws Exception {
        SimulationXJobBean bean = new SimulationXJobBean();

      // When introspecting, a relative model URI is made absolute before being relativized; in
      // every other case the node's URI is relativized as it is.
      if (this.introspection
            && RelativeFileURIResolver.isRelativeURI(this.applicationNode.getModelFile())) {
        bean.setModelFile(this.uriHandler.relativize(BasicFileURIResolver
               .toAbsolute(this.applicationNode.getModelFile())));
      } else {
        bean.setModelFile(this.uriHandler.relativize(this.applicationNode.getModelFile()));
      }

        bean.setStore(applicationNode.isStore());
        bean.setVisible(applicationNode.isVisible());
        bean.setDebug(applicationNode.isDebug());
        bean.setPollingTime(applicationNode.getPollingTime());
        bean.setSimtype(applicationNode.getSimulationType());

        return bean;
    }

  /* (non-Javadoc)
  * @see it.velrotix.procint.engine.IntegrationHelper#getTestSet()
  */
  public String[] getTestSet() {
    // Labels are read from the resource bundle on each call, in the order version check, then
    // model run.
    return new String[] {SimulationXNodeManager.getString("simulationx.test.check.version"),
                        SimulationXNodeManager.getString("simulationx.test.run.model")
    };
}
}
