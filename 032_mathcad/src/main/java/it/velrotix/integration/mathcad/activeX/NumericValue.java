/*
 * Wraps a Mathcad numeric value object; reading and writing go through its Real property as a
 * Double.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

/**
 * Wrapper class around the <code>Mathcad.Value</code> object.
 */
public class NumericValue extends ActiveXAdapter {

    public NumericValue(Variant object) {
        super(object);
    }

    public Double getValue() throws Exception {
        return getDoubleProperty("Real");
    }

    public void setValue(Double value) throws Exception {
        putDoubleProperty("Real", value);
    }
    
    public String getType() throws Exception { return getStringProperty("Type"); }
}
