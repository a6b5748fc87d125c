/*
 * Wraps a Mathcad worksheet dispatch and moves data in and out by variable name. Scalars and
 * strings go straight to SetValue. Vectors and matrices are first copied into a SafeArray created
 * with type code 5, filled through setDouble, and released after the call. Every getter calls
 * GetValue, wraps the result in the matching value wrapper and releases that wrapper in finally.
 * Calculation mode is switched through SetOption and GetOption with option index 0. Close discards
 * changes, and SaveAs writes a file by path.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

import java.io.File;

/**
 * Wrapper class around the <code>Mathcad.Worksheet</code> object.
 */
public class Worksheet extends ActiveXAdapter {

    public Worksheet(Variant object) {
        super(object);
    }

    public void setCalculationAutomatic(boolean calculationAutomatic) throws Exception {
        // Writes option index 0, the same index that isCalculationAutomatic reads back.
        callMethod("SetOption", new Object[]{new Integer(0), calculationAutomatic});        
    }
    
    public boolean isCalculationAutomatic() throws Exception {
        Variant variant = callMethod("GetOption", new Object[]{new Integer(0)});
        try {
            // Any nonzero option value counts as automatic; the returned variant is released
            // either way.
            return (variant.getInt() != 0);            
        } finally {
            if (variant != null) {
                variant.safeRelease();
            }
        }
    }

    public String getName() throws Exception {
        return getStringProperty("Name");
    }
    
    public String getFullName() throws Exception { return getStringProperty("FullName"); }
    
    public String getPath() throws Exception {
        return getStringProperty("Path");
    }
    
    public boolean needsSave() throws Exception {
    	return getBooleanProperty("NeedsSave");
	}
    
    public void setValue(String varName, Double value) throws Exception {
        callMethod("SetValue",new Object[]{varName,value});
    }

    public void setValue(String varName, String value) throws Exception {
        callMethod("SetValue",new Object[]{varName,value});
    }

    public void setValue(String varName, double[] value) throws Exception {
        // create a 1D MC array of doubles
        SafeArray vector =
        	ActiveXObjectBuilderFactory.defaultBuilder()
                                       .newSafeArray((short) 5,
                                                     value.length);
        // Copies each entry by index, then passes the array to SetValue. The array is released in
        // finally, also when SetValue fails.
        try {
            for (int i = 0; i < value.length; i++) {
                vector.setDouble(i, value[i]);
            }   
            callMethod("SetValue", new Object[]{varName, vector});           
        } finally {
            if (vector != null) {
                vector.safeRelease();
            }
        }
    }
    
    public void setValue(String varName, double[][] values) throws Exception {        
        // Dimensions come from values.length and values[0].length, so values needs at least one
        // row and every row must be as long as the first. For example, a 2x3 input builds a 2 by 3
        // array.
        SafeArray array =
        	ActiveXObjectBuilderFactory.defaultBuilder()
                                       .newSafeArray((short) 5,
                                                     values.length,
                                                     values[0].length);
        try {
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < values[i].length; j++) {
                    array.setDouble(i, j, values[i][j]);
                }
            }
            callMethod("SetValue", new Object[]{varName, array});
        } finally {
            if (array != null) {
                array.safeRelease();
            }
        }
    }

    public Double getDoubleValue(String name) throws Exception {
            // Only the real part is returned, through NumericValue.getValue.
            NumericValue doubleValue = new NumericValue(callMethod("GetValue",new Object[]{name}));
            try {
                return doubleValue.getValue();
            } finally {
                if (doubleValue != null) {
                    doubleValue.safeRelease();
                }
            }
        }

    public String getStringValue(String name) throws Exception {
            StringValue stringValue = new StringValue(callMethod("GetValue",new Object[]{name}));
            try {
                return stringValue.getValue();
            } finally {
                if (stringValue != null) {
                    stringValue.safeRelease();
                }
            }
        }

    public double[] getVectorValue(String name) throws Exception {
            // The vector's orientation follows the value's shape, as chosen in
            // MatrixValue.getVectorValues.
            MatrixValue matrixValue = new MatrixValue(callMethod("GetValue",new Object[]{name}));
            try {
                return matrixValue.getVectorValues();
            } finally {
                if (matrixValue != null) {
                    matrixValue.safeRelease();
                }
            }
        }

    public double[][] getMatrixValue(String name) throws Exception {
        MatrixValue matrixValue = new MatrixValue(callMethod("GetValue",new Object[]{name}));
        try {
            return matrixValue.getMatrixValues();
        } finally {
            if (matrixValue != null) {
                matrixValue.safeRelease();
            }
        }
    }
    
    public void close() throws Exception {
        // MC_DISCARD_CHANGES is the value that quit and closeAll pass too.
        callMethod("Close", new Object[]{new Integer(MathcadApplication.MC_DISCARD_CHANGES)});
    }
    
    public void recalculate() throws Exception {
        // Recomputes the sheet; with automatic calculation off, this is what updates results after
        // setValue.
        callMethod("Recalculate", new Object[]{});
    }

    public void saveAs(File file) throws Exception {
        // Uses the canonical path and no format argument, while the overload below uses the
        // absolute path plus a format code from MathcadApplication.
        callMethod("SaveAs", new Object[]{file.getCanonicalPath()});
    }
    
    public void saveAs(File file, int fileFormat) throws Exception {
        callMethod("SaveAs", new Object[]{file.getAbsolutePath(), new Integer(fileFormat)});
    }    
}
