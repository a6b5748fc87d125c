/*
 * Holds a TCDP entry: a key, a data index and an ordered map from option id to a list of block
 * ids. It is parsed from a block's number fields or rebuilt from an XML element produced by
 * toXMLElement. mergeWith lets a caller fold another node's options into this one.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TCDPNode extends GenericNode{
	public static final String TCDP_TAG="TCDP";
	public static final String OPTION_ITEM_TAG="OPTION_ITEM";
	public static final String OPTION_ITEM_VALUE_TAG="OPTION_VALUE_ITEM";
	public static final String DATA_INDEX_ATTR="data";
	private TCDPNodeKey key;
	private String label;
	private String dataIndex;
	private LinkedHashMap<String, ArrayList<String>> optionMap;
		
	@SuppressWarnings("boxing")
	public TCDPNode(BlockParser tcdpBlockParser) throws Exception{
		try{
			this.key=new TCDPNodeKey(tcdpBlockParser.getNumberField(0).toString());
			this.dataIndex=tcdpBlockParser.getNumberField(1).toString();
			optionMap=new LinkedHashMap<String, ArrayList<String>>();
			// Fields 0 and 1 are the key and data index; from index 2 the fields repeat in groups
			// of an option id, one field that is read and discarded, then block ids ended by a
			// field equal to the boxed integer 0. For example 7,3,10,5,21,22,0 gives key 7, data
			// index 3 and option 10 mapped to 21 and 22; after the terminator i reaches 7 and the
			// loop ends.
			int i=2;
			do{
				String optionID=tcdpBlockParser.getNumberField(i++).toString() ;
				tcdpBlockParser.getNumberField(i++);
				ArrayList<String> blockIDList=new ArrayList<String>();
				while(!tcdpBlockParser.getNumberField(i).equals(0)){
					blockIDList.add(tcdpBlockParser.getNumberField(i++).toString());
				}
				optionMap.put(optionID, blockIDList);
				// Steps past the zero terminator so the next group starts on its option id.
				i++;
			}while(i<tcdpBlockParser.countNumberField());
		}catch(Exception e){
			// Any exception raised while reading fields is rethrown wrapped, with the key and the
			// cause's message in the text.
			throw new Exception("Error creating TCDP NODE "+key+"<"+e.getMessage()+">",e);
		}
	}
	
	public TCDPNode(Element element) {
		this.label=XMLUtils.getStringAttribute(element, "label");
		this.dataIndex=XMLUtils.getStringAttribute(element, DATA_INDEX_ATTR);
		this.key= new TCDPNodeKey(XMLUtils.getChildElementByTagName(element, TCDPNodeKey.TCDPKEY_TAG));
		this.optionMap=new LinkedHashMap<String, ArrayList<String>>();
		// Each OPTION_ITEM's label becomes the map key, and its OPTION_VALUE_ITEM labels, in
		// order, become its block list.
		for(Element optionElement : XMLUtils.getChildElementsByTagName(element, OPTION_ITEM_TAG)){
			String optionValue=XMLUtils.getStringAttribute(optionElement, "label");
			ArrayList<String> optionList= new ArrayList<String>();
			for(Element optionValueElement: XMLUtils.getChildElementsByTagName(optionElement, OPTION_ITEM_VALUE_TAG)){
				optionList.add(XMLUtils.getStringAttribute(optionValueElement, "label"));
			}
			optionMap.put(optionValue, optionList);
		}
	}

	public class TCDPNodeKey extends GenericNodeKey{
		public static final String TCDPKEY_TAG = "TCDPKEY";
		public TCDPNodeKey(String value) {
			super(value);
		}
		
		public TCDPNodeKey(Element element){
			super(element);
		}

		public boolean equals(Object obj) {
			if(obj instanceof TCDPNodeKey){
				TCDPNodeKey objTCDPNodeKey=(TCDPNodeKey)obj;
				return value.equals(objTCDPNodeKey.toString());
			}else{
				return false;
			}
		}
		
		@Override
		public Element toXMLElement(Document document) {
			return super.toXMLElement(document, TCDPKEY_TAG);
		}
	}

	
	public String toString(){
		return toString("");
	}
	
	@Override
	public String toString(String tabs){
		String header=tabs+"TCDP: "+key+", label: "+label+", DATANode index: "+dataIndex;
		String body="";
		for(String tcodKey: optionMap.keySet()){
			body+=tabs+"-- "+tcodKey+"\n";
			for(String optionLabel: optionMap.get(tcodKey)){
				body+=tabs+"-- -- "+optionLabel+"\n";
			}
		}
		return header+"\n"+body;
	}
	
	public TCDPNodeKey getKey(){
		return key;
	}
	
	public String getDataIndex(){
		return dataIndex;
	}
	
	public LinkedHashMap<String, ArrayList<String>> getOptionMap(){
		return optionMap;
	}
	
	@Override
	public String getID() {
		return key.toString();
	}
	
	public String getLabel(){
		return label;
	}

	public void mergeWith(TCDPNode toCheck) {
		// New option ids are appended; an id present in both maps keeps its position but takes the
		// other node's block list.
		optionMap.putAll(toCheck.getOptionMap());
	}

	@Override
	public Element toXMLElement(Document document) {
		Element element = document.createElement(TCDP_TAG);
		XMLUtils.setStringAttribute(element, "label", label);
		XMLUtils.setStringAttribute(element, DATA_INDEX_ATTR, dataIndex);
		element.appendChild(key.toXMLElement(document));
		for(String optionKey : optionMap.keySet()){
			Element optionElement = document.createElement(OPTION_ITEM_TAG);
			XMLUtils.setStringAttribute(optionElement, "label", optionKey);
			for(String optionValue : optionMap.get(optionKey)){
				Element optionValueElement=document.createElement(OPTION_ITEM_VALUE_TAG);
				XMLUtils.setStringAttribute(optionValueElement, "label", optionValue);
				optionElement.appendChild(optionValueElement);
			}
			element.appendChild(optionElement);
		}
		return element;
	}

}
