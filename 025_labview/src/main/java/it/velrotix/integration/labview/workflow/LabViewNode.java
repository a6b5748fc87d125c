/*
 * A workflow node that refers to a LabVIEW project or VI file and records which VI to run, which
 * VI to use for introspection, and whether the user interface is shown. The XML constructor and
 * toXMLElement read and write these settings as attributes alongside the state kept by the parent
 * node. When the referenced file is a plain VI, the XML constructor uses its file name as the
 * default for both VI names. When it is a project, validate requires an explicit running VI,
 * checks that every connected data node has a usable port name, and reports errors to the
 * LogicValidator.
 */
package it.velrotix.integration.labview.workflow;

import it.velrotix.integration.labview.workflow.gui.swing.LabViewGNodeEditor;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * LabView node.
 *
 */
public class LabViewNode extends ExitApplicationNode {

    /**
     * validate reports any input or output port name found in this set as an illegal variable
     * name.
     */
    private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

    public final static ImageIcon ICON16 = LabViewNodeManager.getIcon("labview.icon.16");
    public final static ImageIcon ICON24 = LabViewNodeManager.getIcon("labview.icon.24");
    public final static ImageIcon ICON36 = LabViewNodeManager.getIcon("labview.icon.36");
    public final static ImageIcon ICON48 = LabViewNodeManager.getIcon("labview.icon.48");

    private final static String MISSING_LABVIEW_PARAMETERS = LabViewNodeManager
        .getString("labview.error.missing.address.param");
    private final static String MISSING_LABVIEW_FILE = LabViewNodeManager.getString("labview.error.missing.document");

    private final static String ILLEGAL_VAR_NAME = LabViewNodeManager.getString("labview.error.illegal.name.iovar");
    private final static String MISSING_RUNNING_VI = LabViewNodeManager.getString("labview.error.missing.running_vi");

    private final static String GRID_NOT_STARTED_ERROR = LabViewNodeManager.getString("labview.error.grid.started");
    private static final String NO_GRID_TASK_ERROR = LabViewNodeManager.getString("labview.error.grid.task.notfound");

    private final static String ILLEGAL_OS = LabViewNodeManager.getString("labview.error.illegal.os");

    public static final String XML_INTROSPECTION_TAG = "introspection";
    public static final String PROJECT_VI_ATTR = "project_vi";
    public static final String RELATIVE_ATTR = "relative";
    public static final String PREFIX = "LabVIEW";

    private static final boolean DEFAULT_RELATIVE = false;

    private static final boolean DEFAULT_KEEP_ALIVE = false;
    private static final boolean DEFAULT_VISIBLE = false;

    /**
     * The URI is stored as given and is resolved through getUriHandler() each time the file itself
     * is needed.
     */
    private URI projectVIFile;
    private boolean visible = DEFAULT_VISIBLE;
    private String runningVI; // oppure essere un URI

    private String introVI; // oppure essere un URI

    public final static String INTROSPECTION_FILE_NAME = "introspection.xml";

    public static final String US_ASCII = "US-ASCII";

    public final static String VISIBLE_ATTR = "visible";

    public final static String KEEP_ALIVE_ATTR = "keepalive";
    public final static String KILL_ON_EXIT_ATTR = "killonexit";

    public final static String INTROSPECTION_VI_ATTR = "introvi";

    public final static String RUNNING_VI_ATTR = "runningvi";

    /**
     * Constructor.
     */
    public LabViewNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
        // Only nodes created through this constructor switch grid use on here; the XML constructor
        // leaves that to the parent's reading of the element.
        setUseGrid(true);
    }

    public LabViewNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        // If the attribute is absent, projectVIFile stays null, and the two VI names below then
        // default to "".
        if (nodeElement.getStringAttribute(PROJECT_VI_ATTR) != null) {
            this.projectVIFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(PROJECT_VI_ATTR));
        }
        this.visible = nodeElement.getBooleanAttribute(VISIBLE_ATTR, DEFAULT_VISIBLE);

        try {
            // A missing attribute defaults to the resolved file's name for a non-project file, so
            // ".../Pump.vi" gives "Pump.vi", and to "" for a project. If resolving throws, the
            // exception is swallowed and runningVI stays null.
            this.runningVI = nodeElement.getStringAttribute(
                RUNNING_VI_ATTR,
                projectVIFile != null && !isProject(getUriHandler().resolve(projectVIFile)) ? getUriHandler().resolve(
                    projectVIFile).getName() : "");
        } catch (Exception e) {
        }

        try {
            // introVI is derived the same way and from the same file as runningVI, so both default
            // to the same name.
            this.introVI = nodeElement.getStringAttribute(
                INTROSPECTION_VI_ATTR,
                projectVIFile != null && !isProject(getUriHandler().resolve(projectVIFile)) ? getUriHandler().resolve(
                    projectVIFile).getName() : "");
        } catch (Exception e) {
        }
    }

    /**
     * @return the projectVIFile
     */
    public URI getProjectVI() {
        return projectVIFile;
    }

    /**
     * @param projectVIFile
     *            the projectVIFile to set
     */
    public void setProjectVI(URI projectVIFile) {
        this.projectVIFile = projectVIFile;
        // Changing the file calls invalidate(), which the other setters in this class do not.
        invalidate();
    }

    /**
     * @return true if the flag that indicates if the user interface is visible is enabled, false otherwise
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible
     *            flag to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The path is rebuilt on every call from the node's user data directory.
     */
    public File getIntrospectionFile() {
        return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
    }

    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        // Null fields are left out, so reloading them falls back to the constructor defaults. The
        // visible flag is always written.
        if (projectVIFile != null) {
            nodeElement.setStringAttribute(PROJECT_VI_ATTR, projectVIFile.toString());
        }
        if (runningVI != null) {
            nodeElement.setStringAttribute(RUNNING_VI_ATTR, runningVI);
        }

        if (introVI != null) {
            nodeElement.setStringAttribute(INTROSPECTION_VI_ATTR, introVI);
        }

        nodeElement.setBooleanAttribute(VISIBLE_ATTR, visible);

        return nodeElement;
    }

    public static boolean isProject(File projectVIFile) {
        if (projectVIFile != null) {
            // The extension is whatever follows the last dot. A name without a dot has lastIndexOf
            // equal to -1, so the whole name is compared, for example "model".
            String extension = projectVIFile.getName().substring(projectVIFile.getName().lastIndexOf(".") + 1);

            // The comparison ignores case, so an upper-case extension still counts as a project.
            return extension.equalsIgnoreCase(LabViewNodeManager.LABVIEW_PROJECT_FORMAT.getExtension());

        }

        return false;
    }

    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);

        // The editor's label is passed along so that any file error names the field the user
        // edits.
        checkFileExistance(projectVIFile, validator, LabViewGNodeEditor.PROJECTVI_LABEL);

        // A project gets "" as its default running VI, so it has to be set explicitly before
        // validation passes.
        if (projectVIFile != null && isProject(getUriHandler().resolve(projectVIFile))
            && (runningVI == null || runningVI.isEmpty())) {
            validator.addLogicError(MISSING_RUNNING_VI, this);
        }

        // Only inputs that are DataNodes are checked. A missing or blank port name is reported as
        // a missing parameter, and a reserved name as an illegal one.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
                if (stringPort != null && stringPort.getName().trim().length() != 0) {
                    if (RESERVED_WORDS.contains(stringPort.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                    }
                } else {
                    validator.addLogicError(MISSING_LABVIEW_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }

        // Outputs follow the same rules as inputs, but the port is looked up with index 3 instead
        // of 1.
        for (Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                if (stringPort != null && stringPort.getName().trim().length() != 0) {
                    if (RESERVED_WORDS.contains(stringPort.getName())) {
                        validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                    }
                } else {
                    validator.addLogicError(MISSING_LABVIEW_PARAMETERS + ": " + node.getName(), this);
                }
            }
        }

    }

    /**
     * Controlla se un documento esiste.
     * 
     * @param f
     *            Documento da controllare.
     * @return true se il documento è stato già associato al modello.
     */
    private boolean existsFile(File f) {
        // A file counts as associated only when its bare name equals, case-sensitively, one of the
        // design-file strings of an input FileNode. Directories are ignored.
        for (Node n : getInNodes()) {
            if (n instanceof FileNode) {
                ArrayList<String> filesList = ((FileNode) n).getDesignFiles();
                for (String df : filesList) {
                    if (f.getName().equals(df))
                        return true;
                }
            }
        }
        return false;
    }

    public ImageIcon getIcon(int iconSize) {
        // Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
        switch (iconSize) {
        case 16:
            return ICON16;
        case 24:
            return ICON24;
        case 36:
            return ICON36;
        case 48:
            return ICON48;
        default:
            return ICON24;
        }
    }

    public boolean acceptInputData(Class<?> dataType) {
        // The class must match exactly, so Double, double[], double[][] and String are accepted,
        // while Integer, float[] and primitive double.class are rejected.
        return dataType == java.lang.Double.class || dataType == double[].class || dataType == double[][].class
            || dataType == java.lang.String.class;
    }

    public boolean acceptOutputData(Class<?> dataType) {
        // Outputs accept exactly the same four types as inputs.
        return dataType == java.lang.Double.class || dataType == double[].class || dataType == double[][].class
            || dataType == java.lang.String.class;
    }

    /**
     * Unlike setProjectVI, this setter does not call invalidate().
     */
    public void setRunningVI(String runningVI) {
        this.runningVI = runningVI;
    }

    public String getRunningVI() {
        return runningVI;
    }

    public void setIntroVI(String introVI) {
        this.introVI = introVI;
    }

    public String getIntroVI() {
        return introVI;
    }

}
