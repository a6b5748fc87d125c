/*
 * Wraps one node of a project tree, reading its type string, name and display name, and wrapping
 * its VI property as a VirtualInstrument. getChildren turns the Children array into ProjectItem
 * wrappers, so callers can walk the tree downward from Project.getRoot, one level per call.
 */
package it.velrotix.integration.labview.jobagent.com;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.SafeArray;
import it.velrotix.activex.Variant;

import java.util.ArrayList;

public class ProjectItem extends ActiveXAdapter {
    public ProjectItem(Variant variant) {
        super(variant);
    }


    public String getTypeString() throws Exception {
        return getStringProperty("TypeString");
    }


    public String getName() throws Exception {
        return getStringProperty("Name");
    }

    public String getDisplayName() throws Exception {
        return getStringProperty("DisplayName");
    }

    public ArrayList<ProjectItem> getChildren() throws Exception {
        SafeArray safeArray = null;
        Variant children = getProperty("Children");

        try {
            safeArray = children.toSafeArray();

            ArrayList<ProjectItem> projectItemArrayList = new ArrayList<ProjectItem>();
            // Indexes from 0 up to and including the upper bound.
            for (int i = 0; i <= safeArray.getUBound(); i++) {
                projectItemArrayList.add(new ProjectItem(safeArray.getVariant(i)));
            }

            return projectItemArrayList;
        } finally {
            if (safeArray != null) {
                safeArray.safeRelease();
            }
            children.safeRelease();
        }
    }


    public VirtualInstrument getVI() throws Exception {
        return new VirtualInstrument(getProperty("VI"));
    }
}
