/*
 * Holds a REFT entry: a label and an ordered list of TSET ids. The list is filled from a parsed
 * block's number fields or from an XML element written by toXMLElement, which stores each id as a
 * TSET_ITEM child's label attribute.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class REFTNode extends GenericNode {
	public static final String REFT_TAG = "REFT";
	private static final String TSET_ITEM_TAG = "TSET_ITEM";
	private ArrayList<String> tsetIDList;
	private String label;

	/**
	 * Every number field of the block becomes one id string, in field order; the label comes from
	 * the caller rather than from the block.
	 */
	public REFTNode(String label, BlockParser reft){
		this.label=label;
		tsetIDList = new ArrayList<String>();
		for (Number number : reft.getNumberFields()) {
			tsetIDList.add(number.toString());
		}
	}

	public REFTNode(Element element) {
		this.label=XMLUtils.getStringAttribute(element, "label");
		this.tsetIDList= new ArrayList<String>();
		for(Element item : XMLUtils.getChildElementsByTagName(element, TSET_ITEM_TAG)){
			this.tsetIDList.add(XMLUtils.getStringAttribute(item, "label"));
		}
	}

	@Override
	public String toString(String tabs) {
		return null;
	}
	
	public static class REFTNodeKey extends GenericNodeKey {
		public static final String REFTKEY_TAG = "REFTKEY";
		public REFTNodeKey(String value) {
			super(value);
		}
		
		/**
		 * Compares the exact string value, case included.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof REFTNodeKey) {
				REFTNodeKey objREFTNodeKey = (REFTNodeKey) obj;
				return value.equals(objREFTNodeKey.toString());
			}
			return false;
		}
		
		@Override
		public Element toXMLElement(Document document) {
			return super.toXMLElement(document, REFTKEY_TAG);
		}
	}

	public ArrayList<String> getTSETIDList() {
		return tsetIDList;
	}

	public String getID() {
		return label;
	}
	
	public String getLabel(){
		return label;
	}

	@Override
	public Element toXMLElement(Document document) {
		Element element = document.createElement(REFT_TAG);
		XMLUtils.setStringAttribute(element, "label", label);
		// Writes one TSET_ITEM per id in list order, the form the Element constructor reads back.
		for(String tsetID : tsetIDList){
			Element itemElement=document.createElement(TSET_ITEM_TAG);
			XMLUtils.setStringAttribute(itemElement,"label",tsetID);
			element.appendChild(itemElement);
		}
		return element;
	}

}
