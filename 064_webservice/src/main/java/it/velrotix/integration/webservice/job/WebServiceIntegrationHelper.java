/*
 * Creates the job bean for a web service workflow node: each newBean call builds a fresh
 * WebServiceJobBean holding the node's WSDL URL and selected operation.
 */
package it.velrotix.integration.webservice.job;

import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;

public class WebServiceIntegrationHelper extends IntegrationHelper<WebServiceNode> {

    public WebServiceIntegrationHelper(WebServiceNode applicationNode) {
        super(applicationNode);
    }

    public IntegrationJobBean newBean() throws Exception {
        WebServiceJobBean bean = new WebServiceJobBean();
        bean.setWsdlURL(applicationNode.getWSDLURL());
        bean.setOperation(applicationNode.getOperation());
        return bean;
    }

}
