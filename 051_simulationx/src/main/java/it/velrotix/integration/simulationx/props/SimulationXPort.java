/*
 * Describes one SimulationX port as an IntegrationPort whose attribute map holds a name, an ident,
 * a calculated-value code, optional dimensions and a dimension list. Ports built from either XML
 * form drop their path attribute after the inherited parsing. The getters read the remaining
 * attributes and parse numbers from their string form. equals compares only the name, ident and
 * "VALUE" attributes that this port has.
 */
package it.velrotix.integration.simulationx.props;

import it.velrotix.integration.utils.props.IntegrationPort;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * SimulationXPort class.
 */

public class SimulationXPort extends IntegrationPort implements Serializable {
  public static final String PATH_ATTR = "path";
  public static final String NAME_ATTR = "name";
  public static final String IDENT_ATTR = "ident";
  public static final String CALCULATED_VALUE_ATTR = "value";
  public static final String DIM1_ATTR = "dim1";
  public static final String DIM2_ATTR = "dim2";
  public static final String DIMENSION_ATTR = "dimension";
  /**
   * Codes matched against the integer getCalculatedValue returns; for example, an attribute value
   * of "2" equals MEAN_VALUE.
   */
  public static final int MIN_VALUE = 0x00;
  public static final int MAX_VALUE = 0x01;
  public static final int MEAN_VALUE = 0x02;
  public static final int LAST_VALUE = 0x03;
  public static final int NOT_CALCULATED_VALUE = 0x04;
  public static final int RMS_VALUE = 0x05;
  public static final int TIME_VALUE = 0x06;
  public static final int CURVE_VALUE = 0x07;

  public SimulationXPort(Class<?> dataClass,  String fullTreePath) {
    super(dataClass, fullTreePath);
  }

  public SimulationXPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
    super(element);
    // remove path attribute
    this.attributes.remove(SimulationXPort.PATH_ATTR);
  }

  public SimulationXPort(XMLElement element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
    super(element);
    // remove path attribute
    this.attributes.remove(SimulationXPort.PATH_ATTR);
  }

  public String getIdent() {
    return this.attributes.get(SimulationXPort.IDENT_ATTR).toString();
  }

  public String[] getDimension() {
    String dimension = "";
    if (this.attributes.containsKey(SimulationXPort.DIMENSION_ATTR)) {
      dimension = this.attributes.get(SimulationXPort.DIMENSION_ATTR).toString();
    }
    // A value such as "3,4" yields {"3", "4"}; the separators are dropped, and so are any trailing
    // empty entries.
    return dimension.split(",");
  }

  public int getCalculatedValue() {
    // The stored value is parsed through its string form, so "3" gives 3, which is LAST_VALUE; a
    // non-numeric value throws NumberFormatException.
    return new Integer(this.attributes.get(SimulationXPort.CALCULATED_VALUE_ATTR).toString()).intValue();
  }

  public int getDim1() {
    // -1 stands for an absent dim1 attribute; a present value is parsed from its string form, so
    // "5" gives 5.
    int dim1 = -1;
    if (this.attributes.containsKey(SimulationXPort.DIM1_ATTR)) {
      dim1 = new Integer(this.attributes.get(SimulationXPort.DIM1_ATTR).toString()).intValue();
    }
    return dim1;
  }

  public int getDim2() {
    // Follows the same rule as getDim1: -1 when dim2 is absent, otherwise the parsed number.
    int dim2 = -1;
    if (this.attributes.containsKey(SimulationXPort.DIM2_ATTR)) {
      dim2 = new Integer(this.attributes.get(SimulationXPort.DIM2_ATTR).toString()).intValue();
    }
    return dim2;
  }

  public boolean equals(Object obj) {
    if (obj instanceof SimulationXPort) {
      SimulationXPort objPort = (SimulationXPort)obj;
      // Each check runs only when this port has the attribute, and then the other port's value
      // must equal it; attributes missing here, and all other attributes, are ignored.
      if (this.getAttributes().containsKey(SimulationXPort.NAME_ATTR)) {
        if (!this.getAttributes().get(SimulationXPort.NAME_ATTR).equals(objPort.getAttributes().get(SimulationXPort.NAME_ATTR))) {
          return false;
        }
      }
      if (this.getAttributes().containsKey(SimulationXPort.IDENT_ATTR)) {
        if (!this.getAttributes().get(SimulationXPort.IDENT_ATTR).equals(objPort.getAttributes().get(SimulationXPort.IDENT_ATTR))) {
          return false;
        }
      }
      if (this.getAttributes().containsKey("VALUE")) {
        if (!this.getAttributes().get("VALUE").equals(objPort.getAttributes().get("VALUE"))) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

}
