/*
 * Wraps a project object. It can read its Name, wrap the Root property as a ProjectItem, get VI
 * references by path string, and close the project, releasing the result of Close.
 */
package it.velrotix.integration.labview.jobagent.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;

public class Project extends ActiveXAdapter {
    public Project(Variant variant) {
        super(variant);
    }


    public ProjectItem getRoot() throws Exception {
        return new ProjectItem(getProperty("Root"));
    }

    public void close() throws Exception {
        callMethod("Close").safeRelease();
    }

    public String getName() throws Exception {
        return getStringProperty("Name");
    }

    public VirtualInstrument getVIReference(String viPath) throws Exception {
        return new VirtualInstrument(callMethod("GetVIReference", viPath));
    }

}
