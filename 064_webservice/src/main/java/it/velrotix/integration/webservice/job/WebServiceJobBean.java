package it.velrotix.integration.webservice.job;

import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.jobagent.integration.IntegrationJobBean;

import java.net.URL;

/**
 * Settings carried to the web service job: the URL of the WSDL and the operation to call (null
 * while none is selected, as when the job only introspects the WSDL).
 */
public class WebServiceJobBean extends IntegrationJobBean {

	private static final long serialVersionUID = 1L;

	private URL wsdlURL;

	private WebServiceOperation operation;

	public URL getWsdlURL() {
		return wsdlURL;
	}

	public void setWsdlURL(URL wsdlURL) {
		this.wsdlURL = wsdlURL;
	}

	public WebServiceOperation getOperation() {
		return operation;
	}

	public void setOperation(WebServiceOperation operation) {
		this.operation = operation;
	}
}
