/*
 * Holds one DATA entry of a parsed block: a label, a type code and an ordered map of options,
 * built either from a BlockParser or from a DATA XML element. The type code comes from the block's
 * second field and decides whether the entry reads as boolean, combo box or numeric. The lookup
 * methods combine that code with each option's default flag. toXMLElement writes label and TYPE
 * attributes, a DATANODEKEY child, then one OPTIONKEY element per option wrapping its OPTION
 * element, which is the layout the Element constructor reads back.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.integration.mpi.parser.OptionNode.OptionNodeKey;
import it.velrotix.util.XMLUtils;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DATANode extends GenericNode {
  public static final String DATA_TAG = "DATA";
  private static final String TYPE_ATTR = "TYPE";
  private static final String NO_TYPE_OPTION = "-1";
  private static final String BOOLEAN_TYPE_OPTION = "0";
  private static final String COMBO_TYPE_OPTION = "1";

  private DATANode.DATANodeKey key;
  private String label;
  /**
   * Insertion-ordered, so getDefaultOption, getBooleanOptionLabel, toString and the XML output all
   * see options in the order they were parsed.
   */
  private LinkedHashMap<OptionNode.OptionNodeKey, OptionNode> optionMap;
  private String type;

  /**
   * Field 0 of the block gives the label, and field 1 is parsed twice: once for the type code and
   * once for the key-to-label option pairs.
   */
  public DATANode(int index, BlockParser blockParser) throws Exception {
    key = new DATANodeKey(String.valueOf(index));
    label = blockParser.getStringField(0);
    optionMap = new LinkedHashMap<OptionNode.OptionNodeKey, OptionNode>();

    type = blockParser.parseOptionType(blockParser.getStringField(1));

    LinkedHashMap<String, String> optionStringMap = blockParser.parseOptions(blockParser.getStringField(1));

    for (String optionStringKey : optionStringMap.keySet()) {
      String optionStringLabel = optionStringMap.get(optionStringKey);
      OptionNode optionNode = new OptionNode(optionStringKey, optionStringLabel);
      optionMap.put(optionNode.getKey(), optionNode);
    }
    // se è un BOOLEANDATA prende la label giusta
    if (type.equals(BOOLEAN_TYPE_OPTION)) {
      // For a boolean entry the label is replaced by the label of the option whose key is not "0";
      // if several such options exist, the last one in map order wins.
      for (OptionNodeKey optionNodeKey : optionMap.keySet()) {
        if (!optionNodeKey.toString().equals("0"))
          label = optionMap.get(optionNodeKey).getLabel();
      }
    }
  }

  /**
   * The loop variable below shadows the key field, which is why the field is assigned through
   * this.key before the loop.
   */
  public DATANode(Element element) {
    label = XMLUtils.getStringAttribute(element, "label");
    type = XMLUtils.getStringAttribute(element, TYPE_ATTR);
    this.key = new DATANodeKey(XMLUtils.getChildElementByTagName(element, DATANodeKey.DATANODEKEY_TAG));
    optionMap = new LinkedHashMap<OptionNodeKey, OptionNode>();
    for (Element key : XMLUtils.getChildElementsByTagName(element, OptionNodeKey.OPTIONKEY_TAG)) {
      optionMap.put(new OptionNodeKey(key), new OptionNode(XMLUtils.getChildElementByTagName(key, OptionNode.OPTION_TAG)));
    }
  }

  public String toString(String tabs) {
    String header = tabs + "DATA:" + key + ", label: " + label;
    String body = "";
    for (OptionNodeKey dataNodeKey : optionMap.keySet()) {
      OptionNode dataNode = optionMap.get(dataNodeKey);
      body += dataNode.toString(tabs + "-- ");
    }
    return header + "\n" + body;
  }

  public String getID() {
    return key.toString();
  }

  public static class DATANodeKey extends GenericNodeKey {
    public static final String DATANODEKEY_TAG = "DATANODEKEY";

    public DATANodeKey(String value) {
      super(value);
    }

    public DATANodeKey(Element element) {
      super(element);
    }

    public boolean equals(Object obj) {
      if (obj instanceof DATANodeKey) {
        DATANodeKey objDATANodeKey = (DATANodeKey) obj;
        return value.equals(objDATANodeKey.toString());
      }
      return false;
    }

    public Element toXMLElement(Document document) {
      return super.toXMLElement(document, DATANodeKey.DATANODEKEY_TAG);
    }
  }

  public DATANodeKey getKey() {
    return key;
  }

  public String getLabel() {
    return label;
  }

  public LinkedHashMap<OptionNodeKey, OptionNode> getOptionNodes() {
    return optionMap;
  }

  public boolean isBoolean() {
    return type.equals(BOOLEAN_TYPE_OPTION);
  }

  public boolean isComboBox() {
    return type.equals(COMBO_TYPE_OPTION);
  }

  /**
   * With exactly one option it is returned whether flagged default or not; otherwise the first
   * option flagged default is returned, and null when none is flagged, including for an empty map.
   */
  public OptionNode getDefaultOption() {
    if (optionMap.size() == 1) {
      return optionMap.values().iterator().next();
    }
    for (OptionNodeKey optionNodeKey : optionMap.keySet()) {
      OptionNode optionNode = optionMap.get(optionNodeKey);
      if (optionNode.isDefaultOption()) {
        return optionNode;
      }
    }
    return null;
  }

  /**
   * Gives the first non-default option's label for a boolean entry; a non-boolean entry, or one
   * whose options are all default, yields the string "nolabel".
   */
  public String getBooleanOptionLabel() {
    if (isBoolean())
      for (OptionNodeKey optionNodeKey : optionMap.keySet()) {
        OptionNode optionNode = optionMap.get(optionNodeKey);
        if (!optionNode.isDefaultOption()) {
          return optionNode.getLabel();
        }
      }
    return "nolabel";
  }

  // restituisce vero se è un campo numerico
  public boolean isNumericField() {
    return type.equals(NO_TYPE_OPTION);
  }

  /**
   * The lookup works because OptionNodeKey equality and hashing depend only on the key string; a
   * miss returns a message instead of null, e.g. value "7" gives "no option for 7".
   */
  public String getOptionLabelByValue(String optionValue) {
    OptionNodeKey optionNodeKey = new OptionNodeKey(optionValue);
    if (optionMap.containsKey(optionNodeKey)) {
      return optionMap.get(optionNodeKey).getLabel();
    }
    return "no option for " + optionValue;

  }

  public Element toXMLElement(Document document) {
    Element element = document.createElement(DATA_TAG);
    XMLUtils.setStringAttribute(element, "label", label);
    XMLUtils.setStringAttribute(element, TYPE_ATTR, type);
    element.appendChild(key.toXMLElement(document));
    for (OptionNodeKey nodeKey : optionMap.keySet()) {
      OptionNode node = optionMap.get(nodeKey);
      Element nodeKeyElement = nodeKey.toXMLElement(document);
      nodeKeyElement.appendChild(node.toXMLElement(document));
      element.appendChild(nodeKeyElement);
    }
    return element;
  }

}
