/*
 * Holds a TCOD entry: a key, a label, an insertion-ordered map of DATA children and an optional
 * REFT child. Parsing a block passes each DATA child its 1-based position in block order, and the
 * REFT child, if present, is labelled with this node's key. The Element constructor reverses
 * toXMLElement, and getDataNode looks up a DATA child by a key built from the given string.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TCODNode extends GenericNode{
	public static final String TCOD_TAG = "TCOD";
	private String label;
	private LinkedHashMap<DATANode.DATANodeKey, DATANode> dataMap;
	private REFTNode reftNode;
	private TCODNodeKey key;

	@SuppressWarnings("boxing")
	public TCODNode(BlockParser blockParser) throws Exception{
		try{
		 	key=new TCODNodeKey(blockParser.getNumberField(0).toString());
			label=blockParser.getStringField(0);
			dataMap = new LinkedHashMap<DATANode.DATANodeKey, DATANode>();
			ArrayList<BlockParser> children = blockParser.getChildren("DATA");
			for (int i = 0; i < children.size(); i++) {
				BlockParser childBlock = children.get(i);
				// Positions start at 1, so the third DATA block receives 3.
				DATANode dataNode=new DATANode(i+1,childBlock);
				dataMap.put(dataNode.getKey(), dataNode);
			}
			// A REFT child is read only when there is exactly one; with zero or several, reftNode
			// stays null.
			if (blockParser.getChildren(REFTNode.REFT_TAG).size()==1){
				children=blockParser.getChildren(REFTNode.REFT_TAG);
				BlockParser reft = children.get(0);
				reftNode = new REFTNode(key.toString(),reft);
			}
		}catch(BlockParserException e){
			throw new Exception("error parsing TCOD "+key , e);
		}
	}
	
	public TCODNode(Element element) {
		this.label= XMLUtils.getStringAttribute(element, "label");
		this.key= new TCODNodeKey(XMLUtils.getChildElementByTagName(element, TCODNodeKey.TCODKEY_TAG));
		this.dataMap = new LinkedHashMap<DATANode.DATANodeKey, DATANode>();
		// Each DATANODEKEY element is expected to wrap its DATA element, matching the nesting
		// written by toXMLElement.
		for(Element key : XMLUtils.getChildElementsByTagName(element, "DATANODEKEY")){
			this.dataMap.put(new DATANode.DATANodeKey(key),new DATANode(XMLUtils.getChildElementByTagName(key, "DATA")));
		}
		if(XMLUtils.getChildElementByTagName(element, REFTNode.REFT_TAG)!=null){
			this.reftNode = new REFTNode(XMLUtils.getChildElementByTagName(element, REFTNode.REFT_TAG));
		}
	}
	
	public String getDATANodeLabel(){
		String label="[";
		for(DATANode.DATANodeKey dataNodeKey : dataMap.keySet()){
			DATANode dataNode=dataMap.get(dataNodeKey);
			label+="<"+dataNode.getLabel()+"> ";
		}
		// Each label is written as <label> followed by a space, and trim drops the last space, so
		// labels A and B give [<A> <B>] and an empty map gives [].
		return label.trim()+"]";
	}

	public String toString(String tabs){
		String header=tabs+"TCOD: "+key+", label: "+label;
		String body="";
		for(DATANode.DATANodeKey dataNodeKey : dataMap.keySet()){
			DATANode dataNode=dataMap.get(dataNodeKey);
			body+=dataNode.toString(tabs+"-- ");
		}
		return header+"\n"+body;
	}
	
	public static class TCODNodeKey extends GenericNodeKey{
		public static final String TCODKEY_TAG = "TCODKEY";

		public TCODNodeKey(String key) {
			super(key);
		}
		
		public TCODNodeKey(Element element) {
			super(element);
		}

		public boolean equals(Object obj) {
			if(obj instanceof TCODNodeKey){
				TCODNodeKey objTCODNodeKey=(TCODNodeKey)obj;
				return value.equals(objTCODNodeKey.toString());
			}else{
				return false;
			}
		}
		
		@Override
		public Element toXMLElement(Document document) {
			return super.toXMLElement(document, TCODKEY_TAG);
		}
	}
	
	public TCODNodeKey getKey(){
		return this.key;
	}
	
	public DATANode getDataNode(String dataIndexValue){
		return dataMap.get(new DATANode.DATANodeKey(dataIndexValue));
	}
		
	public REFTNode getREFTNode(){
		return reftNode;
	}
	
	public String getLabel(){
		return label;
	}

	@Override
	public String getID() {
		return key.toString();
	}

	public LinkedHashMap<DATANode.DATANodeKey, DATANode> getDataMap() {
		return dataMap;
	}

	@Override
	public Element toXMLElement(Document document) {
		Element element = document.createElement(TCOD_TAG);
		XMLUtils.setStringAttribute(element, "label", label);
		// The REFT element, when present, is written before the key, followed by each DATA element
		// nested inside its key element.
		if(reftNode!=null){
			element.appendChild(reftNode.toXMLElement(document));
		}
		element.appendChild(key.toXMLElement(document));
		for(DATANode.DATANodeKey nodeKey : dataMap.keySet()){
			DATANode node = dataMap.get(nodeKey);
			Element nodeKeyElement=nodeKey.toXMLElement(document);
			nodeKeyElement.appendChild(node.toXMLElement(document));
			element.appendChild(nodeKeyElement);
		}
		return element;
	}
}
