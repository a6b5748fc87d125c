/*
 * Wraps the Mathcad worksheets collection. It counts the open sheets, fetches one by the index
 * passed through unchanged to Item, and opens a file by its canonical path. Each call returns a
 * fresh Worksheet wrapper.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

import java.io.File;

/**
 * Wrapper class around the <code>mathcad.Worksheets</code> object.
 */
public class Worksheets extends ActiveXAdapter {

    public Worksheets(Variant object) {
        super(object);
    }

    public int count() throws Exception {
        return getIntProperty("Count");
    }

    public Worksheet getWorksheet(int item) throws Exception {
        return new Worksheet(callMethod("Item", new Object[]{new Integer(item)}));
    }

    public Worksheet open(File file) throws Exception {
        // Same as openWorksheet.
        return openWorksheet(file);
    }

    public Worksheet openWorksheet(File file) throws Exception {
        // getCanonicalPath resolves relative parts and may throw IOException before Mathcad is
        // called.
        return new Worksheet(callMethod("Open", new Object[]{file.getCanonicalPath()}));
    }
}
