/*
 * Reads a Mathcad matrix result into Java arrays. It sizes the array from the Rows and Cols
 * properties and fetches each element by a GetElement call. Each element arrives as a numeric
 * value object, which is released right after its real part is read.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

/**
 * Wrapper class around the <code>mathcad.Values</code> object.
 */
public class MatrixValue extends ActiveXAdapter {

    public MatrixValue(Variant object) {
        super(object);
    }

    public double[][] getMatrixValues() throws Exception {
        // Sized rows by cols; a value with zero rows gives an empty outer array.
        double[][] result = new double[getRows()][getCols()];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = getElement(i,j);
            }
        }
        return result;
    }

    public double[] getVectorValues() throws Exception {
        // Picks the orientation by shape. A 3x1 value gives 3 entries from column 0, and a 1x4
        // value gives 4 entries from row 0. A square or taller matrix such as 3x3 returns only its
        // first column.
        if (getRows() >= getCols()){
            double[] result = new double[getRows()];
            for (int i = 0; i < getRows(); i++) {
                result[i] = getElement(i,0);
            }
            return result;
        } else {
            double[] result = new double[getCols()];
            for (int i = 0; i < getCols(); i++) {
                result[i] = getElement(0,i);
            }
            return result;
        }
    }

    /**
     * The element wrapper is released in finally, even when reading Real throws.
     */
    private double getElement(int i, int j) throws Exception {
        NumericValue doubleValue = new NumericValue(callMethod("GetElement",
                                                               new Object[]{new Integer(i),new Integer(j)}));
        try {
            return doubleValue.getValue().doubleValue();
        } finally {
            if (doubleValue != null) {
                doubleValue.safeRelease();
            }
        }
    }

    public int getRows() throws Exception { return getIntProperty("Rows"); }

    public int getCols() throws Exception { return getIntProperty("Cols"); }
    
    public String getType() throws Exception { return getStringProperty("Type"); }

}
