/*
 * Registers MetaPost as a workflow node type by handing the job-agent node framework its node
 * class, integration class, per-node helper, shared editor, help set, icons, toolbar and grid
 * settings. All user-facing text and resource paths come from one resource bundle read during
 * class initialization, so a missing key there makes the class fail to load. Files whose names end
 * in the session extension can be dropped on a canvas: canImportFile checks the name, and
 * importFile builds a node at the drop point, adds it to the model, then attaches the file. Local
 * preferences are one shared static object, while remote preferences are built anew for each OS
 * and architecture.
 */
package it.velrotix.integration.metapost.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.metapost.MetaPostUtils;
import it.velrotix.integration.metapost.job.MetaPostIntegrationHelper;
import it.velrotix.integration.metapost.remote.MetaPostIntegration;
import it.velrotix.integration.metapost.workflow.MetaPostNode;
import it.velrotix.integration.metapost.workflow.gui.swing.MetaPostGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.AbstractIntegrationUtils;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ResourceBundle;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MetaPostNodeManager extends JobAgentIntegrationNodeManager {

    public static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.metapost.resources.metapost");
    /**
     * The same loader resolves both icon paths and the help set, so those resources must be
     * reachable from this class's own class path.
     */
    private static final ClassLoader CLASS_LOADER = MetaPostNodeManager.class.getClassLoader();
    private static final String TOOLTIP = getString("metapost.tooltip");
    /**
     * Shared by every manager instance: created on the first getNodeConfigurationEditor call and
     * returned unchanged on every later call.
     */
    private static NodeConfigurationEditor EDITOR;


    /**
     * Throws MissingResourceException when the key is absent, which during static initialization
     * surfaces as a class-loading error.
     */
    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    /**
     * The key names a resource path in the bundle, not the icon itself; that path is then looked
     * up through the class loader.
     */
    public static ImageIcon getIcon(String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }


    public HelpSet getHelpSet() throws HelpSetException {
        // The help set file name comes from the bundle and is located relative to this class's
        // loader.
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) {
            EDITOR = new MetaPostGNodeEditor();
        }
        return EDITOR;
    }

    public Class<MetaPostNode> getNodeClass() {
        return MetaPostNode.class;
    }

    public Class<MetaPostIntegration> getIntegrationClass() {
        return MetaPostIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        // The cast assumes the framework only passes nodes of this manager's node class; any other
        // node type throws ClassCastException.
        return new MetaPostIntegrationHelper((MetaPostNode) applicationNode);
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_CAE;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        return MetaPostNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return MetaPostNode.ICON16;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return PREFERENCES;
    }

    public static MetaPostUtils getNodePreferences() {
        return PREFERENCES;
    }

    /**
     * Static fields initialize in textual order, so this must stay initialized before any static
     * code that reads PREFERENCES.
     */
    private static final MetaPostUtils PREFERENCES = new MetaPostUtils();
    private static final String LICENSE_KEY = "metapost";


    /**
     * These arrays must stay declared above the FileFormat constants that use them; a format
     * declared earlier would capture null, since static initializers run top to bottom.
     */
    private static final String[] LSDYNA_EXTENSIONS = {"k", "key", "d3plot", "d3eigv", "intfor"};
    private static final String[] MADYMO_EXTENSIONS = {"kn0", "kn3", "fctkn0", "fctkn3"};
    private static final String[] ANSYS_EXTENSIONS = {"rst", "rth", "cdb"};
    private static final String[] MEDINA_EXTENSIONS = {"bif", "bof"};
    private static final String[] NASTRAN_EXTENSIONS = {"op2", "nas", "pch", "bdf", "dat"};
    private static final String[] ABAQUS_EXTENSIONS = {"inp", "odb", "fil", "fin"};
    private static final String[] PAMCRASH_EXTENSIONS = {"pc", "DSY"};
    private static final String[] RADIOSS_EXTENSIONS = {"A0", "D0"};

    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }


    public Node importFile(WorkflowCanvas workflow, Point point, File file) throws WorkflowModelVetoException {
        // The node is placed at the drop coordinates inside the canvas's current subsystem.
        MetaPostNode metaNode = new MetaPostNode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId(), point.x, point.y);
        // If the model vetoes the addition, the exception propagates before the session file is
        // set, so no half-configured node is returned.
        workflow.getWorkflowModel().addNode(metaNode);
        metaNode.setSessionFile(file.toURI());
        return metaNode;
    }

    public boolean canImportFile(File file) {
        // The match is case-sensitive and requires the dot: "run.ses" is accepted, while "run.SES"
        // and "runses" are not.
        return file.getName().endsWith("." + METAPOST_SESSION_FILE_FORMAT.getExtension());
    }

    public static final FileFormat METAPOST_SESSION_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.session"), "ses", null, false);
    public static final FileFormat METAPOST_ALL_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.all"), "*", null, false);
    public static final FileFormat METAPOST_METADB_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.metadb"), "metadb", null, false);
    public static final FileFormat METAPOST_PATRAN_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.patran"), "pat", null, false);
    public static final FileFormat METAPOST_UNIVERSAL_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.universal"), "unv", null, false);
    public static final FileFormat METAPOST_ANIMATOR_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.animator"), "a3db", null, false);
    public static final FileFormat METAPOST_LSDYNA_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.lsdyna"), LSDYNA_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_MADYMO_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.madymo"), MADYMO_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_ANSYS_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.ansys"), ANSYS_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_MEDINA_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.medina"), MEDINA_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_NASTRAN_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.nastran"), NASTRAN_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_ABAQUS_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.abaqus"), ABAQUS_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_PAMCRASH_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.pamcrash"), PAMCRASH_EXTENSIONS, null, false);
    public static final FileFormat METAPOST_RAIDOSS_FILE_FORMAT = new FileFormat(getString("metapost.file.filter.radioss"), RADIOSS_EXTENSIONS, null, false);

    private static final String HELPSET = getString("metapost.helpset");


    public boolean supportsGrid() {
        return true;
    }

    public Color getGridColor() {
        // A fixed RGB colour (129, 236, 91) used to mark this node type in grid views.
        return new Color(129, 236, 91);
    }

    public AbstractIntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {
        // Unlike getPreferences, this creates a fresh object on every call, configured for the
        // given OS family and 64-bit flag.
        return new MetaPostUtils(os, x64);
    }

    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
        // Relies on the caller passing a MetaPostNode; other node types throw ClassCastException
        // here.
        MetaPostNode metaPostNode = (MetaPostNode) node;
        return new Introspector(metaPostNode);
    }
}
