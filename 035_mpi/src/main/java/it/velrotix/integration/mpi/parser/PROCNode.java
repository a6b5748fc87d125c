/*
 * Holds one PROC entry: a label, a key joined from its id and mesh type, and an insertion-ordered
 * map of its GROP children. It is built either from a parsed block, reading the first NAME and
 * MESH child blocks and every GROP child, or from an XML element previously written by
 * toXMLElement, so the two XML paths must stay in step. getGROPNode looks up GROP children by key.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PROCNode extends GenericNode {
	public static final String PROC_TAG = "PROC";
	private String label;
	/**
	 * Keeps GROP children in parse order; a later GROP with an equal key replaces the earlier
	 * value but keeps the earlier position in iteration.
	 */
	private LinkedHashMap<GROPNode.GROPNodeKey, GROPNode> gropMap;
	private PROCNodeKey key;

	public PROCNode(BlockParser blockParser) throws BlockParserException {
		this.label=getProcLabel(blockParser);
		this.key=new PROCNodeKey(label,getMeshType(blockParser));
		gropMap = new LinkedHashMap<GROPNode.GROPNodeKey, GROPNode>();
		for(BlockParser gropBlockParser: blockParser.getChildren("GROP")){
			GROPNode gropNode=new GROPNode(gropBlockParser);
			gropMap.put(gropNode.getKey(), gropNode);
		}
	}
	
	public PROCNode(Element element) {
		this.label= XMLUtils.getStringAttribute(element, "label");
		this.key= new PROCNodeKey(XMLUtils.getChildElementByTagName(element, PROCNodeKey.PROCKEY_TAG));
		this.gropMap = new LinkedHashMap<GROPNode.GROPNodeKey, GROPNode>();
		// Expects each GROPKEY child to wrap its GROP element, the same nesting that toXMLElement
		// writes.
		for(Element key : XMLUtils.getChildElementsByTagName(element, "GROPKEY")){
			this.gropMap.put(new GROPNode.GROPNodeKey(key),new GROPNode(XMLUtils.getChildElementByTagName(key, "GROP")));
		}
	}

	private String getMeshType(BlockParser blockParser)
			throws BlockParserException {
		// Only the first MESH child is read; with no MESH child, get(0) on the empty list throws
		// IndexOutOfBoundsException.
		BlockParser meshBlock = blockParser.getChildren("MESH").get(0);
		return meshBlock.getStringField(0);
	}

	private String getProcLabel(BlockParser blockParser) throws BlockParserException {
		BlockParser nameBlock=blockParser.getChildren("NAME").get(0);
		return nameBlock.getStringField(0);
	}

	
	public String toString(String tabs){
		String header=tabs + "PROC: " + key + ", label: " + label;
		String body="";
		for(GROPNode.GROPNodeKey gropNodeKey : gropMap.keySet()){
			GROPNode gropNode=gropMap.get(gropNodeKey);
			body+=gropNode.toString(tabs+"-- ");
		}
		return header + "\n" + body;
	}
	
	public static class PROCNodeKey extends GenericNodeKey {
		public static final String PROCKEY_TAG = "PROCKEY";

		private static final String MESH_ATTR = "mesh";
		private static final String ID_ATTR = "id";
		private String id;
		private String mesh;

		public PROCNodeKey(String id, String mesh) {
			// The base value joins both parts with a semicolon, e.g. id P1 and mesh TRI give
			// P1;TRI.
			super(id+";"+mesh);
			this.id=id;
			this.mesh=mesh;
		}

		public PROCNodeKey(Element element) {
			this(XMLUtils.getStringAttribute(element, ID_ATTR),XMLUtils.getStringAttribute(element, MESH_ATTR));
		}

		public String getId() {
			return id;
		}

		public String getMesh() {
			return mesh;
		}

		public boolean equals(Object obj) {
			if (obj instanceof PROCNodeKey) {
				PROCNodeKey objProcNodeKey = (PROCNodeKey) obj;
				// Compares ignoring case, so P1;TRI equals p1;tri; hashCode lower-cases the value
				// so that equal keys hash alike.
				return value.equalsIgnoreCase(objProcNodeKey.toString());
			}
			return false;
		}

		public int hashCode() {
			return value.toLowerCase().hashCode();
		}

		@Override
		public Element toXMLElement(Document document) {
			Element element = document.createElement(PROCKEY_TAG);
			XMLUtils.setStringAttribute(element, ID_ATTR, id);
			XMLUtils.setStringAttribute(element, MESH_ATTR, mesh);
			return element;
		}
	}
	
	public PROCNodeKey getKey(){
		return this.key;
	}
	
	public GROPNode getGROPNode(GROPNode.GROPNodeKey gropNodeKey){
		return gropMap.get(gropNodeKey);
	}
	
	public String getLabel(){
		return label;
	}

	public String getID() {
		return key.getId();
	}

	@Override
	public Element toXMLElement(Document document) {
		Element element = document.createElement(PROC_TAG);
		XMLUtils.setStringAttribute(element, "label", label);
		// The key element is appended before the GROP entries, and each GROP element is nested
		// inside its own key element.
		element.appendChild(key.toXMLElement(document));
		for(GROPNode.GROPNodeKey nodeKey : gropMap.keySet()){
			GROPNode node = gropMap.get(nodeKey);
			Element nodeKeyElement=nodeKey.toXMLElement(document);
			nodeKeyElement.appendChild(node.toXMLElement(document));
			element.appendChild(nodeKeyElement);
		}
		return element;
	}
}
