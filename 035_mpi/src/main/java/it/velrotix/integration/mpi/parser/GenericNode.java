/*
 * Base types for the parsed tree: every node supplies an indented text dump, a label, an ID and an
 * XML form, and every node key wraps a single string.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.util.XMLUtils;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class GenericNode implements Serializable {
  public abstract String toString(String tabs);

  public abstract String getLabel();

  public abstract String getID();

  public abstract Element toXMLElement(Document document);

  public static abstract class GenericNodeKey implements Serializable {
    protected String value;

    public GenericNodeKey(String key) {
      this.value = key;
    }

    public GenericNodeKey(Element element) {
      value = XMLUtils.getStringAttribute(element, "label");
    }

    public String toString() {
      return value;
    }

    public abstract boolean equals(Object obj);

    /**
     * Hashing on the wrapped string matches the subclasses' equals, which compare only that
     * string, so keys work in the nodes' hash maps; a null value throws here.
     */
    public int hashCode() {
      return value.hashCode();
    }

    public abstract Element toXMLElement(Document document);

    public Element toXMLElement(Document document, String tag) {
      Element element = document.createElement(tag);
      XMLUtils.setStringAttribute(element, "label", value);
      return element;
    }
  }
}
