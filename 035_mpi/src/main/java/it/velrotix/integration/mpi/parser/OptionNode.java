/*
 * Represents one selectable option of a DATA entry: a key, a display label and a default flag. It
 * is created either from a parsed key/label pair or from an OPTION XML element. toXMLElement
 * writes label and default attributes plus an OPTIONKEY child, which the Element constructor reads
 * back.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OptionNode extends GenericNode {
  public static final String DEFAULT_KEYWORD = "[DEFAULT]";
  public static final String OPTION_TAG = "OPTION";
  public static final String DEFAULT_ATTR = "default";

  private OptionNodeKey key;
  private String label;
  private boolean defaultOption;

  public OptionNode(String optionStringKey, String optionStringLabel) {
    key = new OptionNodeKey(optionStringKey);
    // An option is default if its label contains the [DEFAULT] marker or is exactly one space. The
    // marker is then removed, so "Yes[DEFAULT]" gives label "Yes" with the flag set, while " "
    // keeps its space.
    defaultOption = (optionStringLabel.contains(DEFAULT_KEYWORD) || optionStringLabel.equals(" "));
    label = optionStringLabel.replace(DEFAULT_KEYWORD, "");
  }

  public OptionNode(Element element) {
    label = XMLUtils.getStringAttribute(element, "label");
    defaultOption = XMLUtils.getBooleanAttribute(element, DEFAULT_ATTR);
    key = new OptionNodeKey(XMLUtils.getChildElementByTagName(element, OptionNodeKey.OPTIONKEY_TAG));
  }

  public static class OptionNodeKey extends GenericNodeKey {
    public static final String OPTIONKEY_TAG = "OPTIONKEY";
    public OptionNodeKey(String value) {
      super(value);
    }

    public OptionNodeKey(Element element) {
      super(element);
    }

    /**
     * Compares only key strings and only between OptionNodeKey instances, so a DATANodeKey with
     * the same string is never equal.
     */
    public boolean equals(Object obj) {
      if (obj instanceof OptionNodeKey) {
        OptionNodeKey objOptionNodeKey = (OptionNodeKey) obj;
        return value.equals(objOptionNodeKey.toString());
      }
      return false;
    }

    public Element toXMLElement(Document document) {
      return super.toXMLElement(document, OPTIONKEY_TAG);
    }
  }

  public boolean isDefaultOption() {
    return defaultOption;
  }

  /**
   * Options have no children, so the body stays empty and the text is just the header line.
   */
  public String toString(String tabs) {
    String header = tabs + "OPTION: " + key + ", label: " + label;
    String body = "";
    return header + "\n" + body;
  }

  public OptionNodeKey getKey() {
    return key;
  }

  public String getLabel() {
    return label;
  }

  public String getID() {
    return key.toString();
  }

  public Element toXMLElement(Document document) {
    Element element = document.createElement(OPTION_TAG);
    XMLUtils.setStringAttribute(element, "label", label);
    XMLUtils.setBooleanAttribute(element, DEFAULT_ATTR, defaultOption);
    element.appendChild(key.toXMLElement(document));
    return element;
  }
}
