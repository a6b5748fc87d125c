/*
 * Holds a TSET entry: a key, a label, a list of TCDP nodes and a list of UITA nodes. The block
 * constructor parses every TCDP child, compacts the list so that TCDP nodes repeating an id and
 * data index collapse into one, and then parses the UITA children. The XML constructor reads TCDP,
 * key and UITA elements back without compacting. The String constructor yields a node with only a
 * key and empty lists.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TSETNode extends GenericNode{

	/**
	 * When built from a block, holds TCDP nodes after compaction, so each pair of id and data
	 * index appears at most once.
	 */
	private ArrayList<TCDPNode> tcdpList;
	private String label;
	private TSETNodeKey key;
	private ArrayList<UITANode> uitaList;
	public final static String TSET_TAG = "TSET";

	public TSETNode(BlockParser blockParser) throws Exception{
		key=new TSETNodeKey(blockParser.getNumberField(0).toString());
		label=blockParser.getStringField(0);
		
		tcdpList = new ArrayList<TCDPNode>();
		uitaList = new ArrayList<UITANode>();

		ArrayList<BlockParser> tcdpBlockList=blockParser.getChildren(TCDPNode.TCDP_TAG);
		for(BlockParser tcdpBlockParser: tcdpBlockList){
			TCDPNode tcdpNode=new TCDPNode(tcdpBlockParser);
			tcdpList.add(tcdpNode);
		}
		// Must run after all TCDP children are parsed, because merging compares every pair in the
		// list.
		compactTCDPList();
		
		ArrayList<BlockParser> uitaBlockList=blockParser.getChildren(UITANode.UITA_TAG);
		for(BlockParser uitaBlockParser: uitaBlockList){
			UITANode uitaNode=new UITANode(uitaBlockParser);
			uitaList.add(uitaNode);
		}
	}
	
	// Merges TCDP nodes sharing the same id and data index into the first occurrence
	private void compactTCDPList() {
		ArrayList<TCDPNode> result= new ArrayList<TCDPNode>();
		boolean[] toBeRemoved=new boolean[tcdpList.size()];
		// Entries already merged into an earlier one are skipped, and the result keeps first
		// occurrences in their original order. For example, ids 5,6,5 with equal data indexes give
		// two nodes: 5, holding the options of both, then 6.
		for(int i=0;i<tcdpList.size();i++)
			if(!toBeRemoved[i]){
				TCDPNode start=tcdpList.get(i);
				for(int j=i+1;j<tcdpList.size();j++){
					TCDPNode toCheck=tcdpList.get(j);
					// Both the id and the data index must match; the same id with a different data
					// index stays a separate node.
					if(start.getID().equals(toCheck.getID()) && start.getDataIndex().equals(toCheck.getDataIndex())){
						System.out.println("merge between <"+start.getID()+" " + start.getOptionMap().keySet() + "> and <"+toCheck.getID()+" " + toCheck.getOptionMap().keySet()+ ">");
						start.mergeWith(toCheck);
						toBeRemoved[j]=true;
					}
				}
				result.add(start);
			}
		this.tcdpList=result;
	}

	public TSETNode(String string) {
		this.key=new TSETNodeKey(string);
		this.tcdpList = new ArrayList<TCDPNode>();
		this.uitaList = new ArrayList<UITANode>();
	}

	public TSETNode(Element element) {
		this.label=XMLUtils.getStringAttribute(element, "label");
		this.tcdpList = new ArrayList<TCDPNode>();
		this.uitaList = new ArrayList<UITANode>();
		for(Element tcdpElement : XMLUtils.getChildElementsByTagName(element,TCDPNode.TCDP_TAG)){
			tcdpList.add(new TCDPNode(tcdpElement));
		}
		this.key= new TSETNodeKey(XMLUtils.getChildElementByTagName(element, TSETNodeKey.TSETKEY_TAG));
		for(Element uitaElement : XMLUtils.getChildElementsByTagName(element,UITANode.UITA_TAG)){
			uitaList.add(new UITANode(uitaElement));
		}
	}
	
	public String toString(String tabs){
		String header=tabs+"TSET: "+key+", label: "+label;
		String body="";
		for(TCDPNode node : tcdpList){
			body+=node.toString(tabs+"-- ");
		}
		return header+"\n"+body;
	}
	
	public static class TSETNodeKey extends GenericNodeKey{
		public static final String TSETKEY_TAG = "TSETKEY";
		public TSETNodeKey(String value) {
			super(value);
		}
		
		public TSETNodeKey(Element element) {
			super(element);
		}

		public boolean equals(Object obj) {
			if(obj instanceof TSETNodeKey){
				TSETNodeKey objTSETNodeKey=(TSETNodeKey)obj;
				return value.equals(objTSETNodeKey.toString());
			}else{
				return false;
			}
		}
		
		@Override
		public Element toXMLElement(Document document) {
			return super.toXMLElement(document, TSETKEY_TAG);
		}
	}

	public TSETNodeKey getKey() {
		return this.key;
	}
	
	public String getLabel(){
		return this.label;
	}

	public ArrayList<TCDPNode> getTCDPList() {
		return this.tcdpList;
	}

	public ArrayList<UITANode> getUITAList() {
		return this.uitaList;
	}

	@Override
	public String getID() {
		return key.toString();
	}

	@Override
	public Element toXMLElement(Document document) {
		Element element = document.createElement(TSET_TAG);
		XMLUtils.setStringAttribute(element, "label", label);
		// Writes the TCDP elements, then the key, then the UITA elements.
		for(TCDPNode tcdpNode : tcdpList){
			element.appendChild(tcdpNode.toXMLElement(document));
		}
		element.appendChild(key.toXMLElement(document));
		for(UITANode uitaNode : uitaList){
			element.appendChild(uitaNode.toXMLElement(document));
		}
		return element;
	}
}
