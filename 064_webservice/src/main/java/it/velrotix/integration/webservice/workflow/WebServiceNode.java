/*
 * A workflow node that calls a web service, holding its WSDL URL, a keep-alive flag and the chosen
 * WebServiceOperation. It is created either fresh at a position or from its saved nanoxml element,
 * and toXMLElement writes the same three items back, so saving and reloading restores them. The
 * operation travels as an OPERATION child: on load the nanoxml text is reparsed into a DOM tree
 * for WebServiceOperation, and on save the operation's XML string is parsed back into nanoxml.
 * validate adds a logic error for each connected data node whose variable name is blank.
 */
package it.velrotix.integration.webservice.workflow;

import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nanoxml.XMLElement;

import org.w3c.dom.Document;

public class WebServiceNode extends ExitApplicationNode {

	public static final ImageIcon ICON16 = WebServiceNodeManager
			.getIcon("webservice.icon.16");

	public static final ImageIcon ICON24 = WebServiceNodeManager
			.getIcon("webservice.icon.24");

	public static final ImageIcon ICON36 = WebServiceNodeManager
			.getIcon("webservice.icon.36");

	public static final ImageIcon ICON48 = WebServiceNodeManager
			.getIcon("webservice.icon.48");

	private static final String MISSING_VAR_NAME = WebServiceNodeManager
			.getString("webservice.error.variable.missing");

	public static final String WSDL_ATTR = "wsdl";

	public static final String USERNAME_ATTR = "username";

	public static final String PASSWORD_ATTR = "password";

	public static final String KEEPALIVE_ATTR = "keepalive";

	private static final String PREFIX = "WebService";

	private static final boolean DEFAULT_KEEPALIVE = true;

	private URL wsdlURL;

	private boolean keepAlive = DEFAULT_KEEPALIVE;

	private WebServiceOperation operation;

	/**
	 * Creates a new WebServiceNode object.
	 */
	public WebServiceNode(final WorkflowGeometry workflowGeometry,
			final int subsystem, final int x, final int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}

	/**
	 * Creates a new WebServiceNode object.
	 */
	public WebServiceNode(final WorkflowGeometry workflowGeometry,
			final XMLElement nodeElement) throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);

		// read wsdl url
		String wsdlString = nodeElement.getStringAttribute(WSDL_ATTR, "");

		try {
			// A missing and a malformed wsdl attribute both leave the URL null, which toXMLElement
			// saves as an empty string, so a malformed address is lost on the next save.
			wsdlURL = wsdlString.isEmpty() ? null : new URL(wsdlString);
		} catch (MalformedURLException e) {
			wsdlURL = null;
		}

		// An absent attribute gives DEFAULT_KEEPALIVE, which is true.
		keepAlive = nodeElement
				.getBooleanAttribute(KEEPALIVE_ATTR, DEFAULT_KEEPALIVE);

		// parse current webservice operation
		XMLElement xmlOperation = nodeElement
				.getChildByTagName("OPERATION");

		if (xmlOperation != null) {
			try {
				// The nanoxml element is turned back into text and reparsed with the JDK DOM
				// parser, since WebServiceOperation is built from a DOM Element.
				String xmlString = xmlOperation.toString();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Enables the parser feature that rejects any DOCTYPE declaration; text carrying
				// one fails to parse, and the operation falls back to null.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder
						.parse(new ByteArrayInputStream(
								xmlString.getBytes("UTF-16")));
				operation = new WebServiceOperation(doc.getDocumentElement());
			} catch (Exception e) {
				operation = null;
			}
		} else {
			operation = null;
		}
	}

	public boolean acceptInputData(Class dataType) {
		// Classes are compared by identity, so only these three exact types are accepted, the same
		// on input and output.
		return (dataType == double[].class) || (dataType == Double.class)
				|| (dataType == String.class);
	}

	public boolean acceptOutputData(Class dataType) {
		return (dataType == double[].class) || (dataType == Double.class)
				|| (dataType == String.class);
	}

	public double getIndex() {
		return 110;
	}

	public URL getWSDLURL() {
		return wsdlURL;
	}

	public void setWSDLURL(final URL wsdlURL) {
		this.wsdlURL = wsdlURL;
	}

	/**
	 * @return the keepAlive
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * @param keepAlive
	 *            the keepAlive to set
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public WebServiceOperation getOperation() {
		return operation;
	}

	public void setOperation(WebServiceOperation operation) {
		this.operation = operation;
	}

	@Override
	public XMLElement toXMLElement() {
		XMLElement nodeElement = super.toXMLElement();

		// A null URL is written as an empty string, which the loading constructor reads back as
		// null.
		String wsdlString = getWSDLURL() == null ? "" : getWSDLURL()
				.toString();
		nodeElement.setStringAttribute(WSDL_ATTR, wsdlString);

		nodeElement.setBooleanAttribute(KEEPALIVE_ATTR, keepAlive);

		// If the operation's XML string cannot be parsed, the exception is swallowed and the
		// element is saved without an OPERATION child, which loads as a null operation.
		if (getOperation() != null) {
			try {
				XMLElement xml = new XMLElement();
				xml.parseString(getOperation().getXMLElement());
				nodeElement.addChild(xml);
			} catch (Exception e) {

			}
		}

		return nodeElement;
	}

	/**
	 * Overrides validate
	 */
	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);

		// checks that all inport variables have the name
		for (Node n : getInNodes(getOtherInputConnector())) {
			if (n instanceof DataNode) {

				NamePort stringPort = (NamePort) getPort(1, n
						.getIdObj());
				if (stringPort == null
						|| stringPort.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_VAR_NAME + ": "
							+ n.getName(), this);
				}
			}
		}

		// checks that all outport variables have the name
		for (Node n : getOutNodes(getOtherOutputConnector())) {
			if (n instanceof DataNode) {

				NamePort stringPort = (NamePort) getPort(
						3, n.getIdObj());
				if (stringPort == null
						|| stringPort.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_VAR_NAME + ": "
							+ n.getName(), this);
				}
			}
		}

	}

	public ImageIcon getIcon(int iconSize) {
		ImageIcon icon = null;
		switch (iconSize) {
		case 16:
			icon = ICON16;
			break;
		case 24:
			icon = ICON24;
			break;
		case 36:
			icon = ICON36;
			break;
		case 48:
			icon = ICON48;
			break;
		// Any size not listed, for example 32, falls back to ICON24.
		default:
			icon = ICON24;
		}
		return icon;
	}

}
