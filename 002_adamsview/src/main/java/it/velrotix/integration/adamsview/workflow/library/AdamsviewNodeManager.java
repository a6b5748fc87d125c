/*
 * Registers the Adamsview application node type with the workflow node library and describes it to
 * the editor, toolbar, grid and remote-execution layers. The static fields are filled at class
 * load time from a resource bundle, and they supply tooltip text, file filters and help set names.
 * The XML tag and attribute constants name the pieces of a node's saved description. The instance
 * methods return these values or act as factories: nodes are built either from saved XML or by
 * dropping a file onto the canvas. Grid runs get an integration helper and introspector bound to a
 * specific AdamsviewNode.
 */
package it.velrotix.integration.adamsview.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.adamsview.AdamsviewUtils;
import it.velrotix.integration.adamsview.job.AdamsviewIntegrationHelper;
import it.velrotix.integration.adamsview.remote.AdamsviewIntegration;
import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.adamsview.workflow.swing.AdamsviewGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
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

import nanoxml.XMLElement;

public class AdamsviewNodeManager extends JobAgentIntegrationNodeManager {

    private static final ClassLoader CLASS_LOADER =  AdamsviewNodeManager.class.getClassLoader();
    /**
     * The later static fields call getString during class initialization, so this bundle must be
     * declared before them; Java runs static initializers in textual order, and moving it lower
     * would leave RESOURCES null when they run.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.adamsview.resources.adamsview");

    private static final String TOOLTIP = getString("adamsview.tooltip");
    /**
     * Created on the first call to getNodeConfigurationEditor and then reused by every instance of
     * this manager.
     */
    private static           NodeConfigurationEditor EDITOR;

    private static final String LICENSE_KEY = "adamsview";
    private static final String BUILD_WF_TITLE_LABEL = getString("adamsview.label.workflow.build.title");
    private static final String BUILD_WF_QUESTION_LABEL = getString("adamsview.label.workflow.build.question");
    private static final String BUILD_WF_ERROR_LABEL = getString("adamsview.error.workflow.build");
    /**
     * The extension given here is what canImportFile matches against, with a leading dot added.
     */
    public static final FileFormat ADAMSVIEW_CMD_FILE_FORMAT = new FileFormat(getString("adamsview.file.filter.cmd"), "cmd", null, false);
    public static final FileFormat ADAMSVIEW_BIN_FILE_FORMAT = new FileFormat(getString("adamsview.file.filter.bin"), "bin", null, false);

    private static final String HELPSET = getString("adamsview.helpset");

    /**
     * Tag and attribute names for the XML that describes a node and its parameters; NODE_TAG and
     * ADAMSVIEW_TAG carry the same value, "ELEMENT".
     */
    public static final String NODE_TAG = "ELEMENT";
    public static final String PARAMETER_TAG = "PARAMETER";
    public static final String ADAMSVIEW_TAG = "ELEMENT";
    public static final String INTROSPECTION_TAG = "INTROSPECTION";
    public static final String INTROSPECTION_INPUT_TAG = "INPUT_INTRO";
    public static final String INTROSPECTION_OUTPUT_TAG = "OUTPUT_INTRO";
    public static final String SIGNATURE_ATTR = "Signature";
    public static final String NAME_ATTR = "name";
    public static final String DESCRIPTION_ATTR = "label";
    public static final String RANGE_MAX_ATTR = "Range_Max";
    public static final String RANGE_MIN_ATTR = "Range_Min";
    public static final String PARAMETER_TYPE_ATTR = "paramType";
    public static final String VALUE_TYPE_ATTR = "paramVauleType";
    public static final String VALUE_NUM_ATTR = "paramValueNum";
    public static final String DIMENSION_ATTR = "Dim";
    public static final String FUNCTION_ATTR = "Func";
    public static final String DELTA_ATTR = "Delta";

    public static final String ICON_ATTR = "icon";
    public static final String DONTSORTCHILD_ATTR = "Dont_Sort_Child";

    /**
     * Integer codes for the three parameter kinds, numbered 0 to 2.
     */
    public static final int PARAMETER_TYPE_MEASURE = 0;
    public static final int PARAMETER_TYPE_REQUEST = 1;
    public static final int PARAMETER_TYPE_VARIABLE = 2;

    public static final int DIMENSION_SCALAR = 0;
    public static final int DIMENSION_VECTOR = 1;

    public static final String FUNCTION_LAST = "Last";
    public static final String FUNCTION_MEAN = "Mean";
    public static final String FUNCTION_MIN = "Min";
    public static final String FUNCTION_MAX = "Max";
    /**
     * The order here is Last, Min, Mean, Max, which differs from the order in which the constants
     * are declared.
     */
    public static final String[] FUNCTIONS_SORTED = new String[]{FUNCTION_LAST, FUNCTION_MIN, FUNCTION_MEAN, FUNCTION_MAX};

    public static final String DELTA_ABSOLUTE = "Absolute";
    public static final String DELTA_RELATIVE = "Relative";
    public static final String DELTA_PERCENT_RELATIVE = "Percent_Relative";

    public static final String ICON_ROOT = "Root";
    public static final String ICON_NODE = "node";
    public static final String ICON_REQUEST = "request";
    public static final String ICON_REQUEST_COMPONENT = "requestcomponent";
    public static final String ICON_MEASURE = "measure";
    public static final String ICON_VARIABLE = "variable";

    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key. When that
     * happens during static initialization, the class fails to load.
     */
    public static String getString(final String key) {
        return RESOURCES.getString(key);
    }

    /**
     * The bundle value for the key is a classpath resource path, which is then resolved through
     * this class's loader.
     */
    public static ImageIcon getIcon(final String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    /**
     * A new HelpSet is built on every call, located through the bundle's help set name.
     */
    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet(CLASS_LOADER, HelpSet.findHelpSet(CLASS_LOADER, HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (EDITOR == null) EDITOR = new AdamsviewGNodeEditor();
        return EDITOR;
    }

    @Override
    public IntegrationUtils getPreferences() {
        return AdamsviewUtils.getInstance();
    }

    /**
     * Every OS family is accepted.
     */
    public boolean isOSValid(final OSUtils.OSFamily os) {
        return true;
    }

    @SuppressWarnings( {"unchecked"})
    public Class<AdamsviewNode> getNodeClass() {
        return AdamsviewNode.class;
    }

    public String getDescriptorName() {
        return TOOLTIP;
    }

    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    public boolean addToToolBar() {
        return true;
    }

    public String getGroupID() {
        return NodeLibrary.GROUP_CAE;
    }

    public Icon getToolBarNormalIcon() {
        return AdamsviewNode.ICON24;
    }

    public Icon getToolBarSmallIcon() {
        return AdamsviewNode.ICON16;
    }

    /**
     * The XML geometry argument is not used; the node restores itself from nodeXML and the
     * workflow geometry.
     */
    public Node readNode(final XMLGeometry xmlGeometry, final WorkflowGeometry workflowGeometry, final XMLElement nodeXML) throws Exception {
        return new AdamsviewNode(workflowGeometry, nodeXML);
    }

    /**
     * The node is placed at the drop point in the canvas's current subsystem. It is added to the
     * model before its model file is set, so if addNode vetoes, the exception propagates and
     * setModel is never reached.
     */
    public Node importFile(final WorkflowCanvas workflow, final Point point, final File file) throws WorkflowModelVetoException {
        final AdamsviewNode result = new AdamsviewNode(workflow.getWorkflowModel().getWorkflowGeometry(), workflow.getSubsystemId().intValue(), point.x, point.y);
        workflow.getWorkflowModel().addNode(result);
        result.setModel(file.toURI());
        return result;
    }

    /**
     * The match is case-sensitive: "car.cmd" and "car.bin" are accepted, but "car.CMD" is
     * rejected.
     */
    public boolean canImportFile(final File file) {
        return file.getName().endsWith('.' + ADAMSVIEW_CMD_FILE_FORMAT.getExtension()) ||
               file.getName().endsWith('.' + ADAMSVIEW_BIN_FILE_FORMAT.getExtension());
    }

    public boolean supportsGrid() {
        return true;
    }

    public Color getGridColor() {
        // A fixed dark red, RGB 144/0/0, used for this node type's grid display.
        return new Color(144, 0, 0);
    }

    /**
     * A new utilities object is built for the requested OS family and bitness, whereas
     * getPreferences defers to AdamsviewUtils.getInstance().
     */
    public AbstractIntegrationUtils getRemotePreferences(final OSUtils.OSFamily os, final boolean x64) {
        return new AdamsviewUtils(os, x64);
    }

    @SuppressWarnings( {"unchecked"})
    public Class<AdamsviewIntegration> getIntegrationClass() {
        return AdamsviewIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(final GridApplicationNode applicationNode) {
        // The cast throws ClassCastException if the grid node is not an AdamsviewNode.
        return new AdamsviewIntegrationHelper((AdamsviewNode)applicationNode);
    }

    public IntrospectorInterface getIntrospector(final ApplicationNode node) throws Exception {
        // As above, a node of any other type fails this cast with ClassCastException.
        AdamsviewNode adamsviewNode = (AdamsviewNode)node;
        return new Introspector(adamsviewNode);
    }
}
