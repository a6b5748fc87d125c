/*
 * Holds the description of one web-service operation read from a DOM element's attributes. These
 * are the binding operation, split into namespace and local name, plus the service and endpoint
 * QNames, location, encoding, type and endpoint address. The element itself is also kept as
 * serialized XML text via XMLUtils.toString. The constructor sets every field once, and only the
 * endpoint address can be replaced afterwards.
 */
package it.velrotix.integration.webservice.prop;

import it.velrotix.util.XMLUtils;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class WebServiceOperation implements Serializable  {

	public static final String OPERATION_TAG = "OPERATION";
	private String operationName;
	private String operationNameSpace;
	private QName serviceQName, endPointQName;
	private String location, encoding, type, xml, endPointAddress;
	
	public WebServiceOperation (Element xml) {
		// QName.valueOf parses the "{namespace}local" form, so "{urn:q}getQuote" gives
		// operationName getQuote and operationNameSpace urn:q, while text without braces becomes a
		// local name with no namespace.
		QName qname = QName.valueOf(xml.getAttribute("bindingoperation"));
		operationName = qname.getLocalPart();
		operationNameSpace = qname.getNamespaceURI();
		location = xml.getAttribute("location");
		encoding=xml.getAttribute("encoding");
		type=xml.getAttribute("type");
		serviceQName=QName.valueOf(xml.getAttribute("service"));
		endPointQName=QName.valueOf(xml.getAttribute("endpoint"));
		endPointAddress=xml.getAttribute("address");
		try {
			this.xml = XMLUtils.toString(xml);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Rebuilt on each call from the two stored parts, so it equals the QName parsed from the
	 * bindingoperation attribute.
	 */
	public QName getOperationQName() {
		return new QName(operationNameSpace,operationName);
	}

	public String getOperationName() {
		return operationName;
	}

	public String getOperationNameSpace() {
		return operationNameSpace;
	}

	public String getLocation() {
		return location;
	}

	public String getType() {
		return type;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public String getXMLElement() {
		return xml;
	}
	
	public QName getServiceQName() {
		return serviceQName;
	}
	
	public QName getEndPointQName() {
		return endPointQName;
	}
	
	@Override
	public String toString() {
		return "WebServiceOperation\n[name=" + "\""
				+ operationName + "\"," + 
				"\nnameSpace=\"" + operationNameSpace + "\"," +
				"\nservice=\"" + serviceQName + "\"," +
				"\nendPoint=\"" + endPointQName + "\"," +
				"\nlocation=\"" + location + "\"," + 
				"\ntype=\"" + type + "\"," +
				"\nendpointAddress=\"" + endPointAddress + "\"," +
				"\nencoding=\"" + encoding + "\"]";
			        
	}

	public String getEndPointAddress() {
		return endPointAddress;
	}
	
	/**
	 * Overrides the address read from the address attribute, and other fields stay as loaded.
	 */
	public void setEndPointAddress(String endPointAddress) {
		this.endPointAddress = endPointAddress;
	}
}
