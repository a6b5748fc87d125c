/*
 * Wraps a COM equation manager object, forwarding each call by name through ActiveXAdapter. Each
 * method that receives a result Variant reads the Java value first. It then releases the Variant
 * in a finally block, even when reading fails.
 */
package it.velrotix.integration.solidworks.activex;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class EquationManager extends ActiveXAdapter {

    public EquationManager(Variant variant) {
	super(variant);
    }

    public int getCount() throws Exception {
	return getIntProperty("getCount");
    }

    /**
     * Reads the equation text at index i through a method call, while the two-argument overload
     * writes it as a property.
     */
    public String equation(int i) throws Exception {
	Variant variant = callMethod("equation", new Object[]{new Integer(i)});
	try {
	    return variant.getString();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }


    public void equation(int index, String equation) throws Exception {
	putProperty("Equation", new Object[]{new Integer(index), equation});
    }


    public double value(int index) throws Exception {
	Variant variant = callMethod("Value", new Object[]{index});
	try {
	    return variant.getDouble();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }
    public double suppression(int index) throws Exception {
	Variant variant = callMethod("Suppression", new Object[]{index});
	try {
	    return variant.getDouble();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}

    }

    /**
     * Returns the integer the Delete call reports; the Variant is released even if reading it
     * throws.
     */
    public int delete(int index) throws Exception {
	Variant variant = callMethod("Delete", new Object[]{index});
	try {
	    return variant.getInt();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}
    }

    public int add(int i, String equation)  throws Exception {
	Variant variant = callMethod("Add", new Object[]{i, equation});
	try {
	    return variant.getInt();
	} finally {
	    if (variant != null) {
		variant.safeRelease();
	    }
	}

    }
}
