package it.velrotix.integration.avl.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * @brief Represents a node input/output port 
 */
public class AVLPort extends IntegrationPort {

  /**
   * Construct from a DOM element, but with AVL specific metadata rules
   * 
   * @param xml the DOM Element
   * @throws OpenDataException 
   * @throws MalformedObjectNameException 
   * @throws ClassNotFoundException 
   * @see IntegrationPort#IntegrationPort(Element)
   */
  public AVLPort(Element xml) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
    super(xml);
  }
  
  /**
   * Construct from a NanoXML element, but with AVL specific metadata rules
   * 
   * @param xml the NanoXML element
   * @throws OpenDataException 
   * @throws MalformedObjectNameException 
   * @throws ClassNotFoundException 
   * @see IntegrationPort#IntegrationPort(XMLElement)
   */
  public AVLPort(XMLElement xml) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
    super(xml);
  }

  /**
   * Create a port for the given parameter type and name
   */
  public AVLPort(Class<?> dataType, String name) {
    super(dataType, name);
  }

  /**
   * Return true if the AVL port has the same name
   */
  public boolean equals(Object obj) {
    // Ports are equal by name alone, so two ports with the same name but different data types
    // count as one in sets and maps. The instanceof test also makes a null argument unequal.
    if (obj instanceof AVLPort) {
      return getName().equals(((AVLPort) obj).getName());
    }
    return false;
  }

  /**
   * Return the simple hash code of the AVL port from its name
   */
  public int hashCode() {
    // This must stay derived from the name only, or equal ports could land in different hash
    // buckets.
    return getName().hashCode();
  }

}
