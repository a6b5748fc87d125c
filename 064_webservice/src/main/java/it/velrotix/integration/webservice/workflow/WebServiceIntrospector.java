/*
 * Builds the introspection tree for a web service node, trimmed to the current operation
 * selection, and uses the node's WSDL URL text as its signature. getXMLIntrospection always works
 * on a deep copy of the tree from the base Introspector. With no operation selected, it cuts every
 * OPERATION element down to its attributes, leaving only the list of operations. With one
 * selected, it returns that operation's subtree renamed to the INTROSPECTION, HEADERS_INTRO,
 * INPUT_INTRO and OUTPUT_INTRO tags. The selection starts as the node's stored operation and can
 * be replaced through the setter before the tree is requested.
 */
package it.velrotix.integration.webservice.workflow;

import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class WebServiceIntrospector extends Introspector<WebServiceNode> {

	private static final String INTROSPECTION_FILE_SAVED = WebServiceNodeManager
			.getString("webservice.intro.message.save");

	private static final String SAVE_INTROSPECTION_ERROR_LABEL = WebServiceNodeManager
			.getString("webservice.intro.error.save");

	public static final String HEADERS_INTRO_TAG = "HEADERS_INTRO";

	boolean isKilled = false;

	WebServiceOperation selectedOperation;

	/**
	 * Creates a new WebServiceIntrospector object.
	 */
	public WebServiceIntrospector(WebServiceNode node) throws Exception {
		super(node);
		// A node that already stores an operation therefore gets that operation's subtree, not the
		// operation list.
		selectedOperation = node.getOperation();
	}

	/**
	 * The operation the introspection is filtered to; null lists every operation.
	 */
	public void setSelectedOperation(WebServiceOperation selectedOperation) {
		this.selectedOperation = selectedOperation;
	}

	public String computeSignature() {
		try {
			// A node without a WSDL URL throws here when toString is called on null, and that
			// falls through to UNKNOWN_SIGNATURE like any other failure.
			return getNode().getWSDLURL().toString();
		} catch (Exception e) {
			return IOUtils.UNKNOWN_SIGNATURE;
		}
	}

	/**
	 * Synchronized so two callers cannot kill the same job together; clearing the reference after
	 * a successful kill makes later calls do nothing, while a throwing killJob keeps the reference
	 * and prints the trace.
	 */
	public synchronized void interruptProcess() {
		try {
			if (process != null) {
				process.killJob();
				process = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Element getXMLIntrospection() {
		Element introXML = super.getXMLIntrospection();

		if (selectedOperation == null) {

			// Copying first keeps the edits below from changing the element the base class
			// returned.
			introXML = (Element) introXML.cloneNode(true);
			processSelectOperationXML(introXML);
			return introXML;
		} else {

			// Null comes back when no OPERATION in the copy matches the selected operation.
			introXML = getOperationXML((Element) introXML.cloneNode(true));

			return introXML;
		}
	}

	private void processSelectOperationXML(Element element) {

		// The walk never descends into VALUE elements.
		if (element == null || element.getTagName().equals("VALUE")) {
			return;
		}

		if (element.getTagName().equals("OPERATION")) {
			element.setAttribute("datatype", "OPERATION");
			// Children are collected first and then removed, leaving each OPERATION with
			// attributes only.
			List<Element> childrenXML = XMLUtils.getChildElements(element);
			for (Element childXML : childrenXML) {
				element.removeChild(childXML);
			}
		} else {

			List<Element> childrenXML = XMLUtils.getChildElements(element);
			for (Element childXML : childrenXML) {
				processSelectOperationXML(childXML);
			}
		}
	}

	private void processXMLIntrospection(Element element) {
		List<Element> simpleElements = XMLUtils.getElementsByTagNameRecursively(element,
				"SIMPLE_TYPE");
		for (Element simpleElement : simpleElements) {
			LinkedList<Integer> idPath = new LinkedList<Integer>();
			Element parent = simpleElement;
			while (!parent.getNodeName().equals("INPUT_INTRO")
					&& !parent.getNodeName().equals("OUTPUT_INTRO")) {
				idPath.add(0, XMLUtils.getIntAttribute(parent, "id"));
				parent = (Element) parent.getParentNode();
			}
			StringBuffer idPathString = new StringBuffer();
			for (Integer id : idPath) {
				idPathString.append("/" + id.toString());
			}
			simpleElement.setAttribute("idpath", idPathString.substring(1));
		}

	}

	/**
	 * Depth-first search for the first OPERATION whose bindingoperation, service and endpoint
	 * attributes, each parsed by QName.valueOf, equal the selected operation's QNames; a
	 * non-matching OPERATION returns null without its inside being searched.
	 */
	private Element getOperationXML(Element element) {
		if (element.getTagName().equals("OPERATION")) {
			if (QName.valueOf(element.getAttribute("bindingoperation")).equals(
					selectedOperation.getOperationQName())
					&& QName.valueOf(element.getAttribute("service")).equals(
							selectedOperation.getServiceQName())
					&& QName.valueOf(element.getAttribute("endpoint")).equals(
							selectedOperation.getEndPointQName())) {
				element.getOwnerDocument().renameNode(element, null,
						"INTROSPECTION");
				// Each child node is cast to Element, so the matched OPERATION must hold element
				// children only.
				for (int i = 0; i < element.getChildNodes().getLength(); i++) {

					Element child = (Element) element.getChildNodes().item(i);
					if (child.getNodeName().equals("HEADERS")) {
						element.getOwnerDocument().renameNode(child, null,
								"HEADERS_INTRO");
					}
					if (child.getNodeName().equals("INPUT")) {
						element.getOwnerDocument().renameNode(child, null,
								"INPUT_INTRO");
					}
					if (child.getNodeName().equals("OUTPUT")) {
						element.getOwnerDocument().renameNode(child, null,
								"OUTPUT_INTRO");
					}
				}
				return element;
			} else {
				return null;
			}
		} else {

			List<Element> childrenXML = XMLUtils.getChildElements(element);
			for (Element childXML : childrenXML) {
				Element operationElement = getOperationXML(childXML);
				if (operationElement != null) {
					return operationElement;
				}
			}
		}

		return null;
	}

}
