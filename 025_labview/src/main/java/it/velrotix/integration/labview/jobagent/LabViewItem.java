/*
 * Mirrors a project file, or a single VI file, as a tree of items that wrap COM handles opened
 * through a LabviewApplication. The public constructor opens the root. The private one wraps one
 * child project item and holds its path as slash-joined names. loadAll fills the whole tree at
 * once, while loadBySequence fills only the branch along a list of names and returns the VI at its
 * end. toVITree, toInputTree and toOutputTree turn the loaded tree into ELEMENT nodes; the latter
 * two export each VI to text and XML files in a process directory and parse its controls or
 * indicators. Items own their handles until safeReleaseAll or abortAll.
 */
package it.velrotix.integration.labview.jobagent;

import it.velrotix.integration.labview.jobagent.com.LabviewApplication;
import it.velrotix.integration.labview.jobagent.com.Project;
import it.velrotix.integration.labview.jobagent.com.ProjectItem;
import it.velrotix.integration.labview.jobagent.com.VirtualInstrument;
import it.velrotix.integration.labview.parser.LabViewParser;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a lite-Model of the project structure, which contains some sort of introspection of what is inside the project: vI childrens, paramers, types etc.
 */
public class LabViewItem {

    private static final String CANNOT_PARSE_VI                             = LabViewNodeManager.getString("labview.messages.parse_ko");
    private static final String CANNOT_LOAD_PROJECT_ITEM                    = LabViewNodeManager.getString("labview.messages.load_item_ko");
    private static final String CANNOT_LOAD_VI_FOR_PROJECT                  = LabViewNodeManager.getString("labview.messages.load_vi_ko");
    private static final String OPENING_VI_FRONT_PANEL                      = LabViewNodeManager.getString("labview.messages.visible");
    private static final String CANNOT_CREATE_EXPORT_FILE_FROM_LAB_VIEW_API = LabViewNodeManager.getString("labview.messages.export.file");
    private static final String VI_FOUND_IN_MAP                             = LabViewNodeManager.getString("labview.messages.found");
    private static final String CANNOT_FIND_VI                              = LabViewNodeManager.getString("labview.messages.found_ko");
    private static final String VI_FOUND_BY_NAME_AND_ADDED_TO_MAP           = LabViewNodeManager.getString("labview.messages.found.add");
    private static final String CANNOT_OPEN_VIRTUAL_INSTRUMENT              = LabViewNodeManager.getString("labview.messages.open_ko");
    private static final String CANNOT_OPEN_PROJECT                         = LabViewNodeManager.getString("labview.messages.open_project_ko");

    /**
     * Project items have projectItem; a VI child of a project has both handles, and a VI opened
     * directly has only virtualInstrument.
     */
    private ProjectItem projectItem;
    private VirtualInstrument virtualInstrument;
    /**
     * Keyed by item name in load order; only loadAll and loadBySequence fill it.
     */
    private LinkedHashMap<String, LabViewItem> children;
    private String typeString;
    private String name;
    private String label;
    /**
     * Despite its name this is the item's own slash-joined path, and it stays null for a root.
     */
    private String parentPath;
    private ParserResult parseResult;

    private Logger integrationLogger;

    /**
     * Constructor, creating item given it's absolute filename
     */
    public LabViewItem(File model, LabviewApplication application, Logger integrationLogger) throws Exception {

        this.integrationLogger = integrationLogger;
        this.children         = new LinkedHashMap<String, LabViewItem>();

        // The file type decides whether the root is a project tree or a lone VI.
        if (LabViewNode.isProject(model)) {

            Project project = application.openProject(model);

            try {
                if (!project.isAttached()) {
                    throw new RemoteException(CANNOT_OPEN_PROJECT +  model.getAbsolutePath());
                }

                // The project handle is released in the finally block, so only its root item is
                // kept.
                this.projectItem = project.getRoot();
            } finally {
                // release project
                project.safeRelease();
            }

            // A root that is not attached is released before the error is thrown, so the caller
            // gets no handle back.
            if (!this.projectItem.isAttached()) {
                this.projectItem.safeRelease();
                throw new RemoteException(CANNOT_OPEN_PROJECT +  model.getAbsolutePath());
            }
            try {
                this.typeString = this.projectItem.getTypeString();
                this.name       = this.projectItem.getName();
                this.label      = this.projectItem.getDisplayName();

            } catch (Exception e) {
                this.projectItem.safeRelease();
                // Properties that cannot be read release the root before the exception is
                // rethrown.
                throw e;
            }
        } else {
            this.virtualInstrument = application.getVIReference(model);

            if (!virtualInstrument.isAttached()) {
                virtualInstrument.safeRelease();
                throw new RemoteException(CANNOT_OPEN_VIRTUAL_INSTRUMENT +  model.getAbsolutePath());
            }
            try {
                this.name  = virtualInstrument.getName();
                this.label = this.name;
                // A VI opened directly is marked "VI" by hand, so isVI holds and the item has no
                // children and no path.
                this.typeString = "VI";
            } catch (Exception e) {
                // release virtualinstrument
                virtualInstrument.safeRelease();
                throw e;
            }
        }

   }

    /**
     * Constructor, creating item given parent's node.
     */
    private LabViewItem(ProjectItem projectItem, String parentPath, Logger integrationLogger) throws Exception {
        this.integrationLogger = integrationLogger;
        this.typeString = projectItem.getTypeString();
        this.name  = projectItem.getName();
        this.label = projectItem.getDisplayName();
        // A child of the root (null path) gets path "A"; its own child "b.vi" then gets "A/b.vi".
        this.parentPath = parentPath != null ? parentPath + "/" + this.name : this.name;
        this.projectItem = projectItem;

        this.children = new LinkedHashMap<String, LabViewItem>();
        // VI items also take a VirtualInstrument handle, which this item then owns along with the
        // project item.
        if (isVI()) {
            this.virtualInstrument = projectItem.getVI();
        }
     }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LabViewItem) {
            LabViewItem item = (LabViewItem) obj;
            // Equality and hashCode both use the path and the name.
            return item.getParentPath().equals(this.getParentPath()) && item.getName().equals(this.getName());
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return (this.getParentPath() + this.getName()).hashCode();
    }

    private String getParentPath() {
        return this.parentPath;
    }

    private String getName() {
        return this.name;
    }

    /**
     * Find the item annidated in the model by name.
     */
    public LabViewItem getSelectedItem(String name) {
        // Searches the direct children first, then each child's subtree depth-first in load order;
        // only loaded items are seen, and null means no match.
        LabViewItem item = children.get(name);
        if (item != null) {
            return item;
        } else {
            for (LabViewItem child : children.values()) {
                LabViewItem selectedChild = child.getSelectedItem(name);
                if (selectedChild != null) {
                    return selectedChild;
                }
            }
        }
        return null;
    }

    /**
    * load all item children in memory or COM API maps
    */
   public void loadAll() throws RemoteException {

        // VI items have no project children, so for them this does nothing.
        if (!isVI()) {
            ArrayList<ProjectItem> projectItemArrayList;
            try {
                projectItemArrayList = this.projectItem.getChildren();
            } catch (Exception e) {
                // If the child list cannot be read, the error is logged and children stays empty.
                logSevere(CANNOT_LOAD_VI_FOR_PROJECT);
                return;
            }

           for (ProjectItem candidateChild: projectItemArrayList) {
               LabViewItem child = null;
               String candidateChildName;
                try {

                    candidateChildName = candidateChild.getName();

                    logInfo(VI_FOUND_BY_NAME_AND_ADDED_TO_MAP + candidateChildName);

                    // Each child loads its own subtree before it is stored, so a failure deep down
                    // drops that whole branch.
                    child = new LabViewItem(candidateChild, this.parentPath, this.integrationLogger);

                    child.loadAll();

                } catch (Exception e) {
                    // A failed candidate releases its handle and any partly built subtree, then
                    // the loop goes on to the next sibling.
                    if (candidateChild != null) {
                        candidateChild.safeRelease();
                    }
                    if (child != null) {
                       child.safeReleaseAll();
                    }
                   // This message goes to the class's own java.util.logging logger, not to
                   // integrationLogger.
                   Logger.getLogger(getClass().getName()).log(Level.SEVERE, CANNOT_LOAD_PROJECT_ITEM + ": " + this.parentPath);
                   continue;
               }
                // we had a success, we can add the item
                children.put(candidateChildName, child);
           }
       }
    }

    public VirtualInstrument loadBySequence(ArrayList<String> childSequence) throws Exception {
        // Consumes the caller's list from the front. For ["F","x.vi"] it removes "F", descends
        // into F, removes "x.vi", and at x.vi the list is empty, so that VI's instrument comes
        // back. Descent stops at any VI, even if names remain; a project root with an empty list
        // returns null.
        if (!childSequence.isEmpty() && !isVI()) {

            String childToFindName = childSequence.remove(0);

            LabViewItem child = children.get(childToFindName);

            // A name not yet loaded is looked up among the live project children; candidates whose
            // names differ are released at once.
            if (child == null) { // Not yet added to the map
                ArrayList<ProjectItem> projectItemChildren = this.projectItem.getChildren();
                for (ProjectItem projectItemChild : projectItemChildren) {
                    // A candidate that fails before it matches is released and the scan goes on with the next one.
                    try {
                        String candidateChildName = projectItemChild.getName();

                        if (candidateChildName.equals(childToFindName)) {
                            logInfo(VI_FOUND_BY_NAME_AND_ADDED_TO_MAP + candidateChildName);
                            child = new LabViewItem(projectItemChild, this.parentPath, this.integrationLogger);

                            // The child is stored only after the rest of the path resolves, so a
                            // failed lookup leaves the map unchanged.
                            VirtualInstrument found = child.loadBySequence(childSequence);
                            children.put(candidateChildName, child);
                            return found;

                        } else {
                            projectItemChild.safeRelease();
                        }
                    } catch (Exception e) {
                        projectItemChild.safeRelease();
                        // If the failure happens after the match, both the candidate and its
                        // partial subtree are released and the error is passed up.
                        if (child != null) {
                            child.safeReleaseAll();
                            throw e;
                        }
                    }
                }
                // No child had the name; the message shows the names still unread and the one that
                // was missed.
                throw new RemoteException(CANNOT_FIND_VI + childSequence + ",  " + childToFindName);
            } else {
                logInfo(VI_FOUND_IN_MAP + child.getName());
                return child.loadBySequence(childSequence);
            }
        }
        return this.virtualInstrument;
    }

    /**
     * Whether this item is a VI
     */
    private boolean isVI() {
        return this.typeString != null && this.typeString.equals("VI");
    }

    private ParserResult parserLauncher(Document introDocument, File processDir) throws RemoteException {

        try {
            // The export files are named after the VI and written to processDir, then fed to
            // LabViewParser together with this item's path.
            File parameterReportTxt = new File(processDir, this.name + ".txt");
            this.virtualInstrument.printVIToText(parameterReportTxt, false, 4);

            File parameterReportXML = new File(processDir, this.name + ".xml");
            this.virtualInstrument.exportVIStrings(parameterReportXML);

            // Both exports must exist and be readable before parsing starts; the API calls
            // themselves are not checked.
            if (parameterReportTxt == null || !parameterReportTxt.exists()|| !parameterReportTxt.canRead())
                throw new Exception(CANNOT_CREATE_EXPORT_FILE_FROM_LAB_VIEW_API + "PrintVIToText");

            if (parameterReportXML == null || !parameterReportXML.exists() || !parameterReportXML.canRead())
                throw new Exception(CANNOT_CREATE_EXPORT_FILE_FROM_LAB_VIEW_API + "ExportVIStrings");

            LabViewParser parser = new LabViewParser(parameterReportTxt, parameterReportXML);
            parser.parse(introDocument, this.parentPath);

            ArrayList<Element> controlElementList = parser.getControlElementList();
            ArrayList<Element> indicatorElementList = parser.getIndicatorElementList();

            return new ParserResult(controlElementList, indicatorElementList);
        } catch (Exception e) {
            // Every failure, including a missing VI handle, is logged and reported as null, so
            // callers drop this VI and do not abort.
            logSevere(CANNOT_PARSE_VI + ": " + this.name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the xml tree representation of this structure, including vi
     * built for introspection
     */
    public Element toVITree(Document introDocument) throws Exception {
        // Every item yields an element; a child element with no nested nodes is kept only when it
        // is a VI and is renamed PARAMETER, so empty folders are dropped.
        Element result = toXMLElement(introDocument);
        if (children != null && !children.isEmpty()) {
            for (LabViewItem child : this.children.values()) {
                Element childElement = child.toVITree(introDocument);
                if (childElement != null) {
                    if (!childElement.hasChildNodes()) {
                        if ("VI".equals(childElement.getAttribute("TypeString"))) {
                            introDocument.renameNode(childElement, introDocument.getNamespaceURI(), "PARAMETER");
                            result.appendChild(childElement);
                        }
                    } else {
                        result.appendChild(childElement);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the xml tree representation of this structure, including vi
     * input parameter for introspection
     */
    public Element toInputTree(Document introDocument, File processDir) throws Exception {

        Element result = null;
        if (isVI()) {

            // The export and parse run again on each call, and parseResult keeps only the last
            // result.
            parseResult = parserLauncher(introDocument, processDir);
            if (parseResult == null) {
                return null;
            }
            // A VI element holds the parsed control elements directly.
            result = toXMLElement(introDocument);

            for (Element controlList : parseResult.getControlElementList()) {
                if (controlList != null) {
                    result.appendChild(controlList);
                }
            }
        } else {
            // A non-VI item with no loaded children gives null; one whose children all give null
            // still returns an empty element.
            if (children != null && !children.isEmpty()) {
                result = toXMLElement(introDocument);
                for (LabViewItem child : this.children.values()) {
                    Element childElement = child.toInputTree(introDocument, processDir);
                    if (childElement != null) {
                        result.appendChild(childElement);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the xml tree representation of this structure, including vi
     * output parameter for introspection
     */
    public Element toOutputTree(Document introDocument, File processDir) throws Exception {

        Element result = null;
        if (isVI()) {
            // Same walk as toInputTree, but indicators are kept, so building both trees parses
            // each VI twice.
            parseResult = parserLauncher(introDocument, processDir);
            if (parseResult == null) {
                return null;
            }
            result = toXMLElement(introDocument);

            for (Element controlList : parseResult.getIndicatorElementList()) {
                if (controlList != null) {
                    result.appendChild(controlList);
                }
            }
        } else {
            if (children != null && !children.isEmpty()) {
                result = toXMLElement(introDocument);
                for (LabViewItem child : this.children.values()) {
                    Element childElement = child.toOutputTree(introDocument, processDir);
                    if (childElement != null) {
                        result.appendChild(childElement);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String childrenString = "";
        for (LabViewItem child : this.children.values()) {
            // Children appear tab-indented after the label, with no separator, e.g. "< R; T; L\t<
            // a.vi; VI; a.vi>\n>".
            childrenString += "\t" + child.toString() + "\n";
        }

        return "< " + this.name + "; " + this.typeString + "; " + this.label + childrenString + ">";
    }

    private Element toXMLElement(Document introDocument) {
        Element result = introDocument.createElement("ELEMENT");
        XMLUtils.setStringAttribute(result, "name", this.name);
        XMLUtils.setStringAttribute(result, "label", this.label);
        // The icon key is the type string, lower-cased and with spaces replaced by underscores:
        // "My Type" becomes "my_type".
        XMLUtils.setStringAttribute(result, "icon", this.typeString.toLowerCase().replace(" ", "_"));
        // The data class name is always java.io.File.
        XMLUtils.setStringAttribute(result, "dataclassname", File.class.getName());
        XMLUtils.setStringAttribute(result, "parentpath", this.parentPath);
        XMLUtils.setStringAttribute(result, "TypeString", this.typeString);

        return result;
    }

    /**
     * Holds the two element lists from one parse.
     */
    private class ParserResult {
        public ArrayList<Element> controlElementList;
        public ArrayList<Element> indicatorElementList;

        public ParserResult(ArrayList<Element> controlElementList, ArrayList<Element> indicatorElementList) {
            this.controlElementList = controlElementList;
            this.indicatorElementList = indicatorElementList;
        }

        public ArrayList<Element> getControlElementList() {
            return controlElementList;
        }

        public ArrayList<Element> getIndicatorElementList() {
            return indicatorElementList;
        }
    }

    public void abortAll() throws Exception {

        // Only attached VIs are aborted. Children go first, depth-first, and their own abortAll
        // releases them, then this item releases its handles along with the whole subtree again.
        if (this.virtualInstrument != null && this.virtualInstrument.isAttached() && isVI()) {
            this.virtualInstrument.abort();
        }

        for (LabViewItem child : children.values()) {
            child.abortAll();
        }

        safeReleaseAll();
    }

    public void setVisible(boolean visible) throws Exception  {

        // The flag goes down to every attached VI in the loaded subtree.
        if (this.virtualInstrument != null && virtualInstrument.isAttached() && isVI()) {
            logInfo(OPENING_VI_FRONT_PANEL + label);
            this.virtualInstrument.openFrontPanel(visible);
        }

        for (LabViewItem child : children.values()) {
            child.setVisible(visible);
        }
    }

    public void safeReleaseAll() {

        // Handles are released, but the fields and the map are kept, so later calls on the tree
        // still find the released objects.
        if (this.projectItem != null) {
            this.projectItem.safeRelease();
        }

        if (this.virtualInstrument != null) {
            this.virtualInstrument.safeRelease();
        }

        for (LabViewItem child : this.children.values()) {
            child.safeReleaseAll();
        }
    }

    /**
     * Each message is echoed to the console and to integrationLogger, which must not be null.
     */
    private void logInfo(String message) {
        System.out.println(message);
        this.integrationLogger.info(message);
    }

    private void logSevere(String message) {
        System.err.println(message);
        this.integrationLogger.severe(message);
    }
}
