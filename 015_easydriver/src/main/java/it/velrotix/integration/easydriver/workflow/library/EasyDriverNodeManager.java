/*
 * Manages a workflow node type that runs in one of two modes, decided by whether a plugin bean has
 * been loaded. With no bean it serves the generic script node; after setPluginXMLFile parses a
 * plugin descriptor it serves a custom plugin node built from that bean. Nearly every method
 * branches on that bean to pick the node class, editor, preferences, icons, license key,
 * integration class and helper. installEasyDriverPlugin lets the user choose an .edn archive and
 * extracts it under the preferences plugins directory on a worker thread, while a progress window
 * shows redirected log output; it then loads the extracted plugin.xml. readNode upgrades
 * 4.0-format node XML before building a node.
 */
package it.velrotix.integration.easydriver.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.easydriver.EasyDriverUtils;
import it.velrotix.integration.easydriver.job.EasyDriverHelper;
import it.velrotix.integration.easydriver.job.EasyDriverIntegration;
import it.velrotix.integration.easydriver.job.EasyDriverPluginHelper;
import it.velrotix.integration.easydriver.job.EasyDriverPluginIntegration;
import it.velrotix.integration.easydriver.plugin.EasyDriverBean;
import it.velrotix.integration.easydriver.plugin.EasyDriverPlugin;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.EasyDriverPluginNode;
import it.velrotix.integration.easydriver.workflow.gui.swing.EasyDriverGNodeEditor;
import it.velrotix.integration.easydriver.workflow.gui.swing.EasyDriverPluginGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.FrontierFileFilter;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntegrationPluginNodeManagerInterface;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import nanoxml.XMLElement;

public class EasyDriverNodeManager extends JobAgentIntegrationNodeManager implements IntegrationPluginNodeManagerInterface {

    private static final ClassLoader CLASS_LOADER = EasyDriverNodeManager.class.getClassLoader();
    /**
     * Static fields initialize in textual order, so this bundle must stay above every constant
     * that calls getString or getIcon, or those initializers would see a null bundle.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("it.velrotix.integration.easydriver.resources.easydriver");
    private static final String PLUGIN_LICENSE_KEY = "mf_easydriver_node";
    private static final String BASE_LICENSE_KEY = "mf_easydriver_base";
    private static final String HELPSET = getString("easydriver.helpset");
    private static final String TOOLTIP = getString("easydriver.tooltip");
    public static final String SAME_PLUGIN = getString("easydriver.plugin.same.install");
    public static final String CANNOT_INSTALL = getString("easydriver.plugin.cannot.install");
    private static final String SELECT_FILE = getString("easydriver.plugin.select");
    private static final String INSTALL_PLUGIN = getString("easydriver.plugin.install");
    private static final String INSTALLATION = getString("easydriver.plugin.installation");
    /**
     * Element name that marks replace rules in 4.0 node XML; convertV4_0toV4_1 looks for it under
     * each PORT_MAPPING/PORT.
     */
    private static final String V4_REPLACE_RULE_TAG = "REPLACERULE";

    public static final ImageIcon DEFAULT_ICON24 = getIcon("easydriver.icon.24");
    public static final ImageIcon DEFAULT_ICON16 = getIcon("easydriver.icon.16");
    /**
     * Built lazily on first request and then kept, so its type follows whether a bean was set at
     * that first call.
     */
    private DefaultNodeConfigurationEditor<?> editor;
    /**
     * Null means the generic script mode; non-null means this manager represents one installed
     * plugin.
     */
    private EasyDriverBean easyDriverBean;
    private EasyDriverUtils easyDriverNodePreferences;

    /**
     * Switches the manager into plugin mode. It needs to run before the editor or preferences are
     * first requested, because those are cached according to the mode at creation.
     */
    public void setPluginXMLFile(File pluginXmlFile) throws Exception {
        EasyDriverPlugin plugin = new EasyDriverPlugin();
        easyDriverBean = plugin.processXMLPlugin(pluginXmlFile);
    }

    @Override
    public boolean addToToolBar() {
        return true;
    }

    public String getDescriptorName() {
        String descriptorName;
        if (easyDriverBean == null)
            descriptorName = TOOLTIP;
        else
            descriptorName = easyDriverBean.getNodeDescriptor();
        return descriptorName;
    }

    /**
     * Reads the name straight from the bean, so it is usable only in plugin mode; a null bean
     * raises NullPointerException.
     */
    public String getNodeName() {
        return easyDriverBean.getNodeName();
    }

    @Override
    public String getGroupID() {
        // Plugin nodes are listed in the custom group, and the generic node in the scripts group.
        if (easyDriverBean != null)
            return NodeLibrary.GROUP_CUSTOM;
        return NodeLibrary.GROUP_SCRIPTS;
    }

    @Override
    public Class<?> getNodeClass() {
        if (easyDriverBean == null)
            return EasyDriverNode.class;
        else
            return EasyDriverPluginNode.class;
    }

    public NodeConfigurationEditor getNodeConfigurationEditor() {
        if (editor == null) {
            if (easyDriverBean == null)
                editor = new EasyDriverGNodeEditor();
            else
                editor = new EasyDriverPluginGNodeEditor();
        }
        return editor;
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Created once and cached, like the editor, with the bean passed in only in plugin mode.
        if (easyDriverNodePreferences == null) {
            if (easyDriverBean != null)
                easyDriverNodePreferences = new EasyDriverUtils(easyDriverBean);
            else
                easyDriverNodePreferences = new EasyDriverUtils();
        }
        return easyDriverNodePreferences;
    }

    @Override
    public boolean isOSValid(OSUtils.OSFamily os) {
        return true;
    }

    public Icon getToolBarNormalIcon() {
        // Plugin icons come from the bean's icon file, scaled by size; the 16-pixel variant below
        // uses the same file.
        return easyDriverBean == null ? EasyDriverNode.DEFAULT_ICON24 : EasyDriverPluginNode.getIcon(easyDriverBean
                .getIconFile(), 24);

    }

    public Icon getToolBarSmallIcon() {
        return easyDriverBean == null ? EasyDriverNode.DEFAULT_ICON16 : EasyDriverPluginNode.getIcon(easyDriverBean
                .getIconFile(), 16);
    }

    public String getLicenseKey() {
        if (easyDriverBean == null)
            return BASE_LICENSE_KEY;
        return PLUGIN_LICENSE_KEY;
    }

    public HelpSet getHelpSet() throws HelpSetException {
        // Looks up the helpset name from the bundle through this class's loader, then builds the
        // HelpSet from the URL it finds.
        return new HelpSet(getClass().getClassLoader(), HelpSet.findHelpSet(getClass().getClassLoader(), HELPSET));
    }

    public static ImageIcon getIcon(String key) {
        return new ImageIcon(CLASS_LOADER.getResource(getString(key)));
    }

    public static URL getResIcon(String key) {
        return CLASS_LOADER.getResource(getString(key));
    }

    public static String getString(String key) {
        return RESOURCES.getString(key);
    }

    public EasyDriverBean getBean() {
        return easyDriverBean;
    }

    public Node newNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) throws Exception {

        if (getBean() == null) {
            return new EasyDriverNode(workflowGeometry, subsystem, x, y);
        } else {
            // Plugin nodes carry the bean so that they can take their definition from it.
            return new EasyDriverPluginNode(workflowGeometry, subsystem, x, y, getBean());
        }
    }

    public boolean installEasyDriverPlugin(final Component parent, final NodeLibrary nodeLibrary) {
        final VelrotixFileChooser pluginChooser = new VelrotixFileChooser(false);
        final FrontierFileFilter edFilter = new FrontierFileFilter(".edn", getString("easydriver.plugin.fileformat"));

        // With the accept-all filter removed, the chooser offers only .edn archives.
        pluginChooser.removeChoosableFileFilter(pluginChooser.getAcceptAllFileFilter());
        pluginChooser.setFileFilter(edFilter);

        final int state = pluginChooser.showDialog(parent, SELECT_FILE);

        if (state != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        final File easyDriverFile = pluginChooser.getSelectedFile();

        // A cancelled choice, a missing or unreadable file, or a directory all end the install
        // with false and change nothing.
        if (easyDriverFile == null || !easyDriverFile.canRead() || !easyDriverFile.isFile()) {
            return false;
        }

        final File pluginsDir = new File(ProductUtils.getProductPrefsDir(), "plugins");
        final File easyDriverNodesDir = new File(pluginsDir, "easydrivernodes");

        easyDriverNodesDir.mkdirs();

        // The plugin name is the file name up to its first dot, e.g. "solver.v2.edn" gives
        // "solver". The extraction must create a folder with this name, since plugin.xml is later
        // read from pluginDir.
        final String pluginName = easyDriverFile.getName().substring(0, easyDriverFile.getName().indexOf('.'));

        final File pluginDir = new File(easyDriverNodesDir, pluginName);

        // An existing folder blocks the install, and the method returns false either way.
        // OK_OPTION and YES_OPTION share the same value, so pressing OK only schedules the old
        // folder for deletion, letting a later attempt succeed.
        if (pluginDir.exists()) {
            int result = JOptionPane.showConfirmDialog(parent,
                    String.format(EasyDriverNodeManager.SAME_PLUGIN, pluginDir),
                    EasyDriverNodeManager.CANNOT_INSTALL,
                    JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                IOUtils.deleteAllOnExit(pluginDir);
            }
            return false;

        } else {
            final ATWindow dialog = new ATWindow(parent, INSTALL_PLUGIN, DEFAULT_ICON24);
            final Logger logger = Logger.getLogger("it.velrotix.procint.workflow");
            dialog.reset();

            final LogHandler handler = dialog.getHandler();
            // Saves the logger's level and parent-handler flag so they can be restored once the
            // dialog returns.
            final Level previousLevel = logger.getLevel();
            final boolean previousUseParentHandlers = logger.getUseParentHandlers();
            logger.setLevel(Level.ALL);
            // Parent handlers are turned off so the install messages reach only the dialog's
            // handler, and ALL lets every level through.
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);

            // An anonymous thread can only capture effectively final locals, so this one-slot
            // array carries any failure out of the worker.
            final Throwable[] e = new Throwable[1];

            Thread thread = new Thread(INSTALLATION) {
                public void run() {

                    dialog.startEvent();
                    dialog.getStatusProgressBar().setIndeterminate(true);

                    try {
                        final EasyDriverPlugin plugin = new EasyDriverPlugin();

                        logger.log(Level.INFO, getString("easydriver.install.log.installing"));
                        plugin.extractFiles(easyDriverFile, easyDriverNodesDir);

                        final File pluginXMLFile = new File(pluginDir, "plugin.xml");
                        // Parses the extracted descriptor and sets this manager's bean from inside
                        // the worker thread, which turns the manager into plugin mode.
                        setPluginXMLFile(pluginXMLFile);

                        logger.log(Level.INFO, getString("easydriver.install.log.installed"));

                    } catch (Throwable th) {
                        e[0] = th;
                        th.printStackTrace();
                        logger.log(Level.SEVERE, getString("easydriver.install.log.error"));
                        logger.log(Level.SEVERE, th.toString());
                        // Removes the partly extracted plugin folder so that a retry does not hit
                        // the existing-folder branch; a failure while deleting is ignored.
                        try {
                            IOUtils.deleteAll(pluginDir);
                        } catch (Throwable ex) {
                        }

                    } finally {
                        // Runs on success and on failure, so the progress bar always stops and the
                        // dialog always receives its end event.
                        dialog.getStatusProgressBar().setIndeterminate(false);
                        dialog.endEvent();
                    }
                }
            };

            // Hands the worker to the dialog so that the dialog can interrupt the install.
            dialog.setInterruptableThread(thread);

            thread.start();
            dialog.show();
            // The logger settings are put back after show returns, undoing the redirection set up
            // above.
            logger.removeHandler(handler);
            logger.setLevel(previousLevel);
            logger.setUseParentHandlers(previousUseParentHandlers);

            if (e[0] != null) {
                return false;
            }

            return true;
        }
    }

    /**
     * Upgrades 4.0 node XML in place. It sets tabsize to 1 and appends a start-of-file anchor to
     * every replace rule found under PORT_MAPPING and then PORT.
     */
    private void convertV4_0toV4_1(XMLElement nodeXML) {

        nodeXML.setIntAttribute("tabsize", 1);

        for (XMLElement portMappingXML : nodeXML.getChildrenByTagName("PORT_MAPPING")) {
            for (XMLElement portXML : portMappingXML.getChildrenByTagName("PORT")) {

                for (XMLElement replaceRuleXML : portXML.getChildrenByTagName(V4_REPLACE_RULE_TAG)) {
                    replaceRuleXML.addChild(new StartOfFileAnchor().toXMLElement());
                }

            }
        }
    }

    public Node readNode(XMLGeometry xmlGeometry, WorkflowGeometry workflowGeometry, XMLElement nodeXML) throws Exception {

        String xmlSpecification = specificationFromNode(nodeXML);
        // A node with no specification attribute is treated as 4.0 and converted as well.
        if (xmlSpecification == null || xmlSpecification.equals("4.0")) {
            convertV4_0toV4_1(nodeXML);
        }
        if (getBean() == null) {
            return new EasyDriverNode(workflowGeometry, nodeXML);
        } else {
            return new EasyDriverPluginNode(workflowGeometry, nodeXML, getBean());
        }
    }

    @Override
    public boolean supportsGrid() {
        return true;
    }

    @Override
    public String getNodeManagerKey() {

        if (easyDriverBean != null) {
            // Plugin managers get a key that includes the node name, e.g. base key "K" and node
            // "Solver" give "K.Solver", so that each installed plugin has its own key.
            return super.getNodeManagerKey() + "." + getNodeName();
        }

        return super.getNodeManagerKey();
    }

    @Override
    public Color getGridColor() {
        // Generic nodes use a fixed blue. A plugin with no icon file uses a slightly different
        // fixed blue.
        if (easyDriverBean == null)
            return new Color(20, 20, 170);
        else {
            final File f = easyDriverBean.getIconFile();
            if (f == null)
                return new Color(50, 50, 170);
            try {
                BufferedImage bufferedImage = ImageIO.read(f);
                // Picks a random pixel within the first two thirds of each axis. For a
                // 90-pixel-wide icon, 90 - 30 = 60, so w falls in 0 to 59; h is chosen the same
                // way.
                int w = (int) (Math.random() * (bufferedImage.getWidth() - bufferedImage.getWidth() / 3));
                int h = (int) (Math.random() * (bufferedImage.getHeight() - bufferedImage.getHeight() / 3));
                int color = bufferedImage.getRGB(w, h);
                // Unpacks the red, green and blue bytes of the packed ARGB value; alpha is
                // dropped.
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                return new Color(r, g, b);


            } catch (IOException e) {
                e.printStackTrace();
                // If the icon cannot be read, the method falls back to the generic node colour.
                return new Color(20, 20, 170);
            }
        }
    }

    public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML) {
        if (getBean() == null) {
            return super.canReadNode(geometryXML, nodeXML);
        }
        // Plugin nodes are matched by an exact type string: the plugin node class name, a dot, and
        // the plugin's node name. XML saved by a different plugin therefore does not match.
        final String nodeType = getNodeClass().getName() + "." + getBean().getNodeName();

        return nodeXML.getStringAttribute("type").equals(nodeType) && supportSpecification(nodeXML);
    }

    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean x64) {

        if (easyDriverBean != null) {
            // Unlike getPreferences, this builds a new instance on each call for the requested OS
            // and architecture, and nothing is cached.
            return new EasyDriverUtils(easyDriverBean, os, x64);
        } else {
            return new EasyDriverUtils(os, x64);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Class<? extends IntegrationJob<?>> getIntegrationClass() {

        if (easyDriverBean == null) {
            return EasyDriverIntegration.class;
        } else {
            return EasyDriverPluginIntegration.class;
        }
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(GridApplicationNode applicationNode) {
        if (easyDriverBean == null) {
            // The cast expects the node type that matches this manager's mode; a node of the other
            // type would raise ClassCastException.
            return new EasyDriverHelper((EasyDriverNode) applicationNode);
        } else {
            return new EasyDriverPluginHelper((EasyDriverPluginNode) applicationNode);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public IntrospectorInterface getIntrospector(ApplicationNode node) throws Exception {
        if (easyDriverBean == null) {
            // Only plugin mode provides an introspector; generic mode returns null.
            return null;
        }

        return new Introspector<EasyDriverPluginNode>((EasyDriverPluginNode) node) {
            @Override
            public String computeSignature() {
                // The plugin node's name serves as the signature.
                return ((EasyDriverPluginNode) node).getNodeName();
            }
        };
    }

}
