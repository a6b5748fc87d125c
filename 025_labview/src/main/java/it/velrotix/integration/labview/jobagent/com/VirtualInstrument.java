/*
 * Wraps one VI object. It reads the VI's name, runs or aborts it, opens its front panel, reads and
 * writes front-panel controls by name, and writes the VI as text to a file or its strings to an
 * XML file. getControlValue returns the Variant untouched and leaves its release to the caller.
 * Every other call releases its result at once.
 */
package it.velrotix.integration.labview.jobagent.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

import java.io.File;

public class VirtualInstrument extends ActiveXAdapter {
    public VirtualInstrument(Variant variant) {
        super(variant);
    }

    public String getName() throws Exception {
        return getStringProperty("Name");
    }


    public void printVIToText(File txtFile, boolean append, int format) throws Exception {

        // Sends the file path in absolute form; append and format pass through unchanged.
        callMethod("PrintVIToText", txtFile.getAbsolutePath(), append, format).safeRelease();
    }

    public void exportVIStrings(File xmlFile) throws Exception {
        callMethod("ExportVIStrings", xmlFile.getAbsolutePath()).safeRelease();
    }

    public void abort() throws Exception {
      callMethod("Abort").safeRelease();
    }

    public void openFrontPanel(boolean visible) throws Exception {
        callMethod("OpenFrontPanel", visible).safeRelease();
    }

    public Variant getControlValue(String activexName) throws Exception {
        return callMethod("GetControlValue", activexName);
    }

    public void setControlValue(String activexName, Variant resultVariant) throws Exception {
        callMethod("SetControlValue", activexName, resultVariant).safeRelease();
    }

    public void openFrontPanel() throws Exception {
        openFrontPanel(true);
    }

    public void run() throws Exception {
        callMethod("Run").safeRelease();
    }
}
