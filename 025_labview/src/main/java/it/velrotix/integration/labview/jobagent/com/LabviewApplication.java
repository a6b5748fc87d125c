/*
 * Wraps the application automation object. The constructor asks an ActiveX builder for a dispatch
 * on the Labview.Application name. Its methods then read properties or call methods by name
 * through the inherited adapter helpers. Opening a project or getting a VI reference passes an
 * absolute file path and wraps the returned value in a Project or VirtualInstrument. Calls whose
 * result is not kept release that result at once.
 */
package it.velrotix.integration.labview.jobagent.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.ActiveXObjectBuilder;
import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

import java.io.File;
import java.util.ArrayList;

public class LabviewApplication extends ActiveXAdapter {

    public LabviewApplication() throws ActiveXException {
        this(ActiveXObjectBuilderFactory.defaultBuilder());
    }

    protected LabviewApplication(ActiveXObjectBuilder activeXObjectBuilder) throws ActiveXException {
        super(activeXObjectBuilder.newDispatch("Labview.Application"));
    }

    public String getVersion() throws Exception {
        return getStringProperty("Version");
    }

    public void quit() throws Exception {
        callMethod("Quit").safeRelease();
    }

    public Project openProject(File project) throws Exception {
        return new Project(callMethod("OpenProject", project.getAbsolutePath()));
    }

    public VirtualInstrument getVIReference(File viFile) throws Exception {
        return new VirtualInstrument(callMethod("GetVIReference", viFile.getAbsolutePath()));
    }


    /**
     * Builds one Project wrapper per element of the AllProjects array.
     */
    public ArrayList<Project> getAllProjects() throws Exception {
        SafeArray safeArray = null;
        Variant children = getProperty("AllProjects");

        try {
            safeArray = children.toSafeArray();

            ArrayList<Project> projectItemArrayList = new ArrayList<Project>();
            // Indexes from 0 up to and including the upper bound.
            for (int i = 0; i <= safeArray.getUBound(); i++) {
                projectItemArrayList.add(new Project(safeArray.getVariant(i)));
            }

            return projectItemArrayList;
        } finally {
            if (safeArray != null) {
                safeArray.safeRelease();
            }
            children.safeRelease();
        }
    }
}
