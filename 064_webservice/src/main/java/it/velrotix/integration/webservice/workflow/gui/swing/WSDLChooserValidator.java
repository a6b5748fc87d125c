/*
 * Checks, for a parameter chooser, that the ports linked to a web service's input message meet the
 * occurrence limits recorded in its introspection tree. isValid gathers the ports of every input
 * tree linker, and validateInputPorts sends each child of INPUT_INTRO through validateElement.
 * validateElement recurses through SIMPLE_TYPE, SIMPLE_CONTENT, COMPLEX_CONTENT and SEQUENCE
 * elements, multiplying each level's minOccurrence and maxOccurrence into the limits handed down.
 * A port belongs to an element when its idpath starts with the element's id path, as filterPorts
 * decides. A failed limit shows a Swing error dialog over the chooser and makes the result false.
 */
package it.velrotix.integration.webservice.workflow.gui.swing;

import it.velrotix.integration.utils.parameterchooser.ParameterChooser;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.webservice.prop.WebServicePort;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Port;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WSDLChooserValidator {

	ParameterChooser parameterChooser;

	public WSDLChooserValidator(ParameterChooser parameterChooser) {
		this.parameterChooser = parameterChooser;
	}

	public boolean isValid() {

		// List of use ports
		ArrayList<Port> inputPorts = new ArrayList<Port>();
		for (Object item : parameterChooser.getTreeLinkerList()) {
			TreeLinker treeLinker = (TreeLinker) item;
			// updatePorts yields, for each tree node, the ports linked to it; only linkers marked
			// as input contribute, so output mappings cannot fail this check.
			LinkedHashMap<VarTreeNode, LinkedList<Port>> ports = treeLinker
					.getTreeLinkerModel().updatePorts();
			if (treeLinker.isInput()) {
				for (VarTreeNode varTreeNode : ports.keySet()) {
					List<Port> portList = ports.get(varTreeNode);
					for (Port port : portList) {
						inputPorts.add(port);
					}
				}
			}
		}

		return validateInputPorts(inputPorts);

	}

	private boolean validateInputPorts(ArrayList<Port> inputPorts) {
		Element xmlIntro = parameterChooser.getXMLIntrospection();

		// With no introspection, or one without children, there is nothing to check and the
		// mapping passes.
		if (xmlIntro == null || !xmlIntro.hasChildNodes()) {
			return true;
		}

		Element inputElement = XMLUtils.getChildElementByTagName(xmlIntro,
				"INPUT_INTRO");
		// Each direct child of INPUT_INTRO starts from inherited limits of 1 and 1, so its own
		// attributes set its bounds.
		List<Element> children = XMLUtils.getChildElements(inputElement);

		if (children.size() <= 0) {
			return true;
		}

		boolean isValid = true;
		for (Element child : children) {
			// The && short-circuits, so after the first failing child the rest are not validated
			// and at most one error dialog appears.
			isValid = isValid && this.validateElement(child, inputPorts, 1, 1);
		}

		return isValid;
	}

	private boolean validateOutputPorts(ArrayList<Port> outputPorts) {

		Element xmlIntro = getMessageXML("OUTPUT");
		if (xmlIntro == null) {
			return true;
		}
		boolean isValid = true;
		NodeList children = xmlIntro.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Element childXML = (Element) children.item(i);
			this.validateElement(childXML, outputPorts, 1, 1);
		}

		return isValid;
	}

	/**
	 * The sequence's limits are combined with the inherited ones and passed to every child, with
	 * the minimum dropped to 0 when the sequence is nillable. After a child passes, the ports
	 * under its idpath, or under a path generated from its ancestors' ids when it has none, are
	 * counted. Unless that count is 0 in a nillable sequence, fewer than minOccurs fails. Example:
	 * minOccurrence 2 under an inherited minimum of 1 needs at least two ports below each child.
	 */
	private boolean validateSequence(Element sequenceXML,
			ArrayList<Port> ports, int inheritedMin, int inheritedMax) {
		NodeList children = sequenceXML.getChildNodes();
		boolean isNillable = XMLUtils.getBooleanAttribute(sequenceXML, "isNillable",
				false);
		// A missing minOccurrence reads as 0, so an absent minimum never requires a port.
		int minOccurs = XMLUtils.getIntAttribute(sequenceXML, "minOccurrence", 0)
				* inheritedMin;
		int maxOccurs = multiplyOccurs(getMaxOccurs(sequenceXML), inheritedMax);
		for (int i = 0; i < children.getLength(); i++) {
			Element childXML = (Element) children.item(i);
			boolean isValidElement = this.validateElement(childXML, ports,
					isNillable ? 0 : minOccurs, maxOccurs);

			if (!isValidElement) {
				return false;
			}

			// Now we check the ports.
			ArrayList<Port> filteredPorts = this.filterPorts(ports,
					childXML.hasAttribute("idpath") ? childXML.getAttribute("idpath")
							: generateIDPath(childXML));
			int portSize = filteredPorts.size();
			if (portSize == 0 && isNillable) {
				if (portSize > maxOccurs) {
					String messageString = "The highest number of ports connected to the sequence is "
							+ maxOccurs;
					JOptionPane.showMessageDialog(parameterChooser,
							messageString, "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				// Check number of ports
				System.out.println("validateElement portSize:" + portSize);
				System.out.println("isNillable:" + isNillable);
				if (portSize < minOccurs) {
					String messageString = "The sequence requires at least "
							+ minOccurs + " port(s) connected to it";
					JOptionPane.showMessageDialog(parameterChooser,
							messageString, "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}

		}

		return true;
	}

	private boolean validateChoice(Element groupXML, ArrayList<Port> ports,
			int inheritedMultiplicity, boolean mayBeAbsent) {
		boolean isValid = true;
		NodeList children = groupXML.getChildNodes();
		boolean choiceDone = false;

		for (int i = 0; i < children.getLength(); i++) {
			Element childXML = (Element) children.item(i);
			XMLUtils.getIntAttribute(groupXML, "minOccurrence", 1);
			if (validateElement(childXML, ports, 1, 1)) {
				if (choiceDone) { // already done once
					isValid = false;
				}
			}
			choiceDone = true;
		}
		if (!choiceDone) {
			isValid = false;
		}

		return isValid;
	}

	private boolean validateAll(Element groupXML, ArrayList<Port> ports,
			int inheritedMultiplicity, boolean mayBeAbsent) {
		boolean isValid = true;
		NodeList children = groupXML.getChildNodes();
		boolean choiceDone = false;

		for (int i = 0; i < children.getLength(); i++) {
			Element childXML = (Element) children.item(i);
			XMLUtils.getIntAttribute(groupXML, "minOccurrence", 1);
			if (validateElement(childXML, ports, 1, 1)) {
				if (choiceDone) { // already done once
					isValid = false;
				}
			}
			choiceDone = true;
		}
		if (!choiceDone) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Limits are minOccurrence (default 0) times inheritedMin and maxOccurrence times
	 * inheritedMax, the product capped at Integer.MAX_VALUE; for example maxOccurrence 3 inside a
	 * parent limit of 2 allows 6 ports. Tags other than the four handled below pass unchecked.
	 */
	private boolean validateElement(Element elementXML,
			ArrayList<Port> ports, int inheritedMin, int inheritedMax) {
		boolean isValid = true;
		String tagName = elementXML.getNodeName();
		boolean isNillable = XMLUtils.getBooleanAttribute(elementXML, "isNillable",
				false);
		int minOccurs = XMLUtils.getIntAttribute(elementXML, "minOccurrence", 0)
				* inheritedMin;
		int maxOccurs = multiplyOccurs(getMaxOccurs(elementXML), inheritedMax);

		// A SIMPLE_TYPE uses the idpath stored on it. More ports than maxOccurs fail, and no ports
		// on a nillable element pass. Otherwise fewer than minOccurs fail: minOccurrence 1, not
		// nillable and nothing linked gives "The element x requires at least 1 port(s) connected
		// to it".
		if (tagName.equals("SIMPLE_TYPE")) {
			ArrayList<Port> filteredPorts = this.filterPorts(ports,
					elementXML.getAttribute("idpath"));
			int portSize = filteredPorts.size();
			String qname = elementXML.getAttribute("name");

			if (portSize > maxOccurs || (portSize == 0 && isNillable)) {
				if (portSize > maxOccurs) {
					String messageString = "The highest number of ports connected to the element "
							+ qname + " is " + maxOccurs;
					JOptionPane.showMessageDialog(parameterChooser,
							messageString, "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				// Check number of ports
				System.out.println("validateElement portSize:" + portSize);
				System.out.println("isNillable:" + isNillable);
				if (portSize < minOccurs) {
					String messageString = "The element " + qname
							+ " requires at least " + minOccurs
							+ " port(s) connected to it";
					JOptionPane.showMessageDialog(parameterChooser,
							messageString, "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		} else if (tagName.equals("COMPLEX_CONTENT")
				|| tagName.equals("SIMPLE_CONTENT")) {
			// Content elements are matched through a path built from their own id and their
			// ancestors' ids.
			ArrayList<Port> filteredPorts = this.filterPorts(ports,
					generateIDPath(elementXML));
			int portSize = filteredPorts.size();
			String qname = elementXML.getAttribute("name");
			// Except for a nillable element with nothing linked, fewer ports than minOccurs fails
			// here.
			if (portSize == 0 && isNillable) {
				if (portSize > maxOccurs) {
					String messageString = "The highest number of ports connected to the element "
							+ qname + " is " + maxOccurs;
					JOptionPane.showMessageDialog(parameterChooser,
							messageString, "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} else {
				// Check number of ports
				System.out.println("validateElement portSize:" + portSize);
				System.out.println("isNillable:" + isNillable);
				if (portSize < minOccurs) {
					String messageString = "The element " + qname
							+ " requires at least " + minOccurs
							+ " port(s) connected to it";
					JOptionPane.showMessageDialog(parameterChooser,
							messageString, "Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}

			}

			// Children see only the ports already under this element, and a nillable parent hands
			// them a minimum of 0, so optional content never forces its children to be linked.
			List<Element> children = XMLUtils.getChildElements(elementXML);
			for (Element child : children) {
				isValid = isValid
						&& this.validateElement(child, filteredPorts,
								(isNillable ? 0 : minOccurs), maxOccurs);
			}
		} else if (tagName.equals("SEQUENCE")) {
			// The limits just computed become the inherited limits inside validateSequence.
			isValid = isValid && this.validateSequence(elementXML, ports,
					minOccurs, maxOccurs);
		}
		return isValid;

	}

	private Element getMessageXML(String tagName) {

		Element xmlIntro = parameterChooser.getXMLIntrospection();

		if (xmlIntro == null || !xmlIntro.hasChildNodes()) {
			return null;
		}

		NodeList elements = xmlIntro.getElementsByTagName(tagName);

		if (elements.getLength() <= 0) {
			return null;
		}

		return (Element) elements.item(0);
	}

	/**
	 * Prefix match on id paths: a port at "1/2/4" passes filter "1/2", but one at "1/3" does not.
	 * Every port must be a WebServicePort with a numeric idpath; one shorter than the filter does not pass.
	 */
	private ArrayList<Port> filterPorts(ArrayList<Port> portsToFilter,
			String filterIndicesString) {

		ArrayList<Port> filteredPorts = new ArrayList<Port>();

		for (Port port : portsToFilter) {

			WebServicePort webServicePort = (WebServicePort) port;
			String portIndicesString = (String) webServicePort.getAttributes()
					.get("idpath");

			int[] portIndices = parseIDPath(portIndicesString);
			int[] filterIndices = parseIDPath(filterIndicesString);

			// Comparing lengths first keeps the loop from indexing past the end of a shorter port
			// path.
			boolean isFound = portIndices.length >= filterIndices.length;
			for (int i = 0; isFound && i < filterIndices.length; i++) {
				if (portIndices[i] != filterIndices[i]) {
					isFound = false;
				}
			}

			if (isFound) {
				filteredPorts.add(webServicePort);
			}
		}

		return filteredPorts;
	}

	/**
	 * Walks upward, prepending each ancestor's id, until INPUT_INTRO or OUTPUT_INTRO; id 4 under
	 * ids 2 and 1 gives "1/2/4". The element must sit under one of those two tags, since the walk
	 * has no other stop.
	 */
	private String generateIDPath(Element elementXML) {
		String idPathString = elementXML.getAttribute("id");
		Element parentElement = (Element) elementXML.getParentNode();
		while (!parentElement.getTagName().equals("INPUT_INTRO")
				&& !parentElement.getTagName().equals("OUTPUT_INTRO")) {
			idPathString = parentElement.getAttribute("id") + "/"
					+ idPathString;
			parentElement = (Element) parentElement.getParentNode();
		}
		return idPathString;
	}

	private int[] parseIDPath(String idPathString) {
		// An empty string splits into one empty piece, on which Integer.parseInt throws
		// NumberFormatException, so every path needs at least one numeric id.
		String[] idString = idPathString.split("/");
		int[] idPath = new int[idString.length];

		for (int i = 0; i < idString.length; i++) {
			idPath[i] = Integer.parseInt(idString[i]);
		}

		return idPath;
	}

	private int getMaxOccurs(Element elementXML) {
		String maxOccursString = elementXML.getAttribute("maxOccurrence");
		// "unbounded" in any letter case means no upper limit.
		if ("unbounded".equalsIgnoreCase(maxOccursString)) {
			return Integer.MAX_VALUE;
		}

		try {
			return Integer.parseInt(maxOccursString);
		} catch (NumberFormatException nfe) {
			return 1;
		}
	}

	private static int multiplyOccurs(int occurs, int inherited) {
		// Multiplying as long keeps nested limits from overflowing; "unbounded"
		// (Integer.MAX_VALUE) times 2 is capped back to Integer.MAX_VALUE instead of wrapping
		// negative.
		long result = (long) occurs * inherited;
		return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
	}

}
