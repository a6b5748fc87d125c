/*
 * Wraps a Mathcad string value object. Reads go through the AsString property, but writes go to
 * the Value property.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

/**
 * Wrapper class around the <code>mathcad.String</code> object.
 */
public class StringValue extends ActiveXAdapter {

    public StringValue(Variant object) {
        super(object);
    }

    public String getValue() throws Exception {
        return getStringProperty("AsString");
    }

    public void setValue(String value) throws Exception {
        putStringProperty("Value",value);
    }
    
    public String getType() throws Exception { return getStringProperty("Type"); }
}
