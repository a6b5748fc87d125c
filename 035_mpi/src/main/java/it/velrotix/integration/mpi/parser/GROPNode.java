/*
 * Represents a GROP block: a label, a key and an ordered map of ANAL child nodes, built either
 * from a BlockParser or from a GROP XML element. The parser constructor reads the label from the
 * first NAME child and the key from the block's first field, then turns every ANAL child into an
 * ANALNode. toXMLElement writes a label attribute, a GROPKEY child and one ANALKEY element per
 * analysis wrapping its ANAL element, which is the layout the Element constructor reads back.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.integration.mpi.parser.ANALNode.ANALNodeKey;
import it.velrotix.util.XMLUtils;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GROPNode extends GenericNode {
  public static final String GROP_TAG = "GROP";

  private GROPNodeKey key;
  private String label;
  /**
   * Insertion-ordered, so ANAL nodes keep the order of the block's children; an ANAL key that
   * repeats replaces the earlier node but keeps its original position.
   */
  private LinkedHashMap<ANALNodeKey, ANALNode> analMap;

  public GROPNode(BlockParser blockParser) throws BlockParserException {
    label = getGROPLabel(blockParser);
    key = new GROPNodeKey(blockParser.getStringField(0));
    analMap = new LinkedHashMap<ANALNode.ANALNodeKey, ANALNode>();
    for (BlockParser analBlockParser : blockParser.getChildren("ANAL")) {
      ANALNode analNode = new ANALNode(analBlockParser);
      analMap.put(analNode.getKey(), analNode);
    }
  }

  public GROPNode(Element element) {
    label = XMLUtils.getStringAttribute(element, "label");
    this.key = new GROPNodeKey(XMLUtils.getChildElementByTagName(element, GROPNodeKey.GROPKEY_TAG));
    analMap = new LinkedHashMap<ANALNode.ANALNodeKey, ANALNode>();
    for (Element key : XMLUtils.getChildElementsByTagName(element, "ANALKEY")) {
      analMap.put(new ANALNodeKey(key), new ANALNode(XMLUtils.getChildElementByTagName(key, "ANAL")));
    }
  }

  /**
   * Only the first NAME child is used; with no NAME child, get(0) throws IndexOutOfBoundsException
   * rather than a BlockParserException.
   */
  private String getGROPLabel(BlockParser blockParser) throws BlockParserException {
    BlockParser nameBlock = blockParser.getChildren("NAME").get(0);
    return nameBlock.getStringField(0);
  }

  public static class GROPNodeKey extends GenericNodeKey {
    public static final String GROPKEY_TAG = "GROPKEY";

    public GROPNodeKey(String key) {
      super(key);
    }

    public GROPNodeKey(Element element) {
      super(element);
    }

    public boolean equals(Object obj) {
      if (obj instanceof GROPNodeKey) {
        GROPNodeKey objGROPNodeKey = (GROPNodeKey) obj;
        return value.equals(objGROPNodeKey.toString());
      }
      return false;
    }

    public Element toXMLElement(Document document) {
      return super.toXMLElement(document, GROPKEY_TAG);
    }
  }

  /**
   * Each ANAL node is indented one level further by appending "-- " to the prefix.
   */
  public String toString(String tabs) {
    String header = tabs + "GROP: " + key + ", label: " + label;
    String body = "";
    for (ANALNodeKey analNodeKey : analMap.keySet()) {
      ANALNode analNode = analMap.get(analNodeKey);
      body += analNode.toString(tabs + "-- ");
    }
    return header + "\n" + body;
  }

  public String getID() {
    return key.toString();
  }

  public GROPNodeKey getKey() {
    return key;
  }

  public String getLabel() {
    return label;
  }

  public LinkedHashMap<ANALNodeKey, ANALNode> getAnalMap() {
    return analMap;
  }

  public Element toXMLElement(Document document) {
    Element element = document.createElement(GROP_TAG);
    XMLUtils.setStringAttribute(element, "label", label);
    element.appendChild(key.toXMLElement(document));
    for (ANALNodeKey nodeKey : analMap.keySet()) {
      ANALNode node = analMap.get(nodeKey);
      Element nodeKeyElement = nodeKey.toXMLElement(document);
      nodeKeyElement.appendChild(node.toXMLElement(document));
      element.appendChild(nodeKeyElement);
    }
    return element;
  }
}
