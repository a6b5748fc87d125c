/*
 * Holds a UITA entry: a label taken from the first string field and a list of ids built from all
 * number fields, in field order. The node can instead be rebuilt from an XML element written by
 * toXMLElement, which stores the ids as TCOD_ITEM children.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UITANode extends GenericNode {

	public static final String UITA_TAG = "UITA";
	private static final String TCOD_ITEM_TAG = "TCOD_ITEM";
	private ArrayList<String> tcodList;
	private String label;

	public UITANode(BlockParser uitaBlockParser) {
		try {
			this.tcodList = new ArrayList<String>();
			this.label = uitaBlockParser.getStringField(0);
			for (Number tcdpID : uitaBlockParser.getNumberFields()) {
				this.tcodList.add(tcdpID.toString());
			}
		} catch (BlockParserException e) {
			System.err.println("Error creating UITA node " + uitaBlockParser);
		}
	}

	public UITANode(Element element) {
		this.label = XMLUtils.getStringAttribute(element, "label");
		this.tcodList = new ArrayList<String>();
		for (Element item : XMLUtils.getChildElementsByTagName(element,
				TCOD_ITEM_TAG)) {
			this.tcodList.add(XMLUtils.getStringAttribute(item, "label"));
		}

	}

	public ArrayList<String> getTCODList() {
		return this.tcodList;
	}

	@Override
	public String toString(String tabs) {
		String header = tabs + "UITA: " + label;
		String body = "";
		// Lists each id on its own line, indented one level under the label.
		for (String node : tcodList) {
			body += tabs + "-- " + node + "\n";
		}
		return header + "\n" + body;
	}

	@Override
	public String getLabel() {
		return this.label;
	}

	@Override
	public String getID() {
		return label;
	}

	@Override
	public Element toXMLElement(Document document) {
		Element element = document.createElement(UITA_TAG);
		XMLUtils.setStringAttribute(element, "label", label);
		for (String tcod : tcodList) {
			Element tcodElement = document.createElement(TCOD_ITEM_TAG);
			XMLUtils.setStringAttribute(tcodElement, "label", tcod);
			element.appendChild(tcodElement);
		}
		return element;
	}
}
