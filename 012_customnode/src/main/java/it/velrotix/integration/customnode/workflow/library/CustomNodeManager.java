/*
 * Describes, installs and reads one kind of custom workflow node, whose name, icons, grid support
 * and allowed operating systems come from a CustomLibraryHandler built from a plugin.xml file.
 * setPluginXMLFile or setLibraryHandler must run before the name, icon, reading and OS methods,
 * since they all read that handler. installMYNodePlugin lets the user pick a .myn archive,
 * extracts it on a worker thread under the product's plugins/customnodes folder, then loads its
 * plugin.xml into this manager. readNode and newNode build CustomNode instances that share the
 * same handler.
 */
package it.velrotix.integration.customnode.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.grid.GridTool;
import it.velrotix.integration.customnode.CustomNodeUtils;
import it.velrotix.integration.customnode.jobagent.CustomNodeIntegration;
import it.velrotix.integration.customnode.jobagent.CustomNodeJobHelper;
import it.velrotix.integration.customnode.plugin.CustomLibraryHandler;
import it.velrotix.integration.customnode.plugin.CustomLibraryLogic;
import it.velrotix.integration.customnode.workflow.CustomNode;
import it.velrotix.integration.customnode.workflow.swing.CustomGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.license.DefaultLicense;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.FrontierFileFilter;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.library.IntegrationPluginNodeManagerInterface;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import nanoxml.XMLElement;

/**
 * Main class to manage MYNode.
 */
public class CustomNodeManager extends JobAgentIntegrationNodeManager
    implements IntegrationPluginNodeManagerInterface {

    private static final String LICENSE_KEY = "mf_mynode_node";
    /**
     * CLASS_LOADER and RESOURCES must stay declared above the icon and label constants, because
     * static initializers run in textual order and getIcon and getString would otherwise see null.
     */
    private static ClassLoader CLASS_LOADER = CustomNodeManager.class.getClassLoader();
    private static ResourceBundle RESOURCES =
        ResourceBundle.getBundle("it.velrotix.integration.customnode.resources.customnode");
    public static final ImageIcon DEFAULT_ICON16 = getIcon("customnode.icon.16");
    public static final ImageIcon DEFAULT_ICON24 = getIcon("customnode.icon.24");
    private static final String HELPSET = getString("customnode.helpset");
    private static final String MYNODE_FILE_FILTER_LABEL = getString("customnode.import.label.filefilter");
    private static final String MYNODE_IMPORT_SELECTION_LABEL = getString("customnode.import.label.select");
    private static final String CANNOT_DELETE_DIR_LABEL = getString("customnode.import.warning.dir.delete");
    private static final String MYNODE_ALREADY_INSTALLED_ERROR = getString("customnode.import.warning.installed");
    private static final String CANNOT_INSTALL_MYNODE_ERROR = getString("customnode.import.error.installed");
    private static final String INSTALL_MYNODE_ERROR = getString("customnode.import.error.install");
    private static final String INSTALLING_MYNODE_LABEL = getString("customnode.import.label.installing");
    private static final String MYNODE_INSTALL_SUCCESS_LABEL = getString("customnode.import.label.install.success");
    private static final String MYNODE_FILE_LABEL = getString("customnode.import.label.file");
    private static final String PLUGIN_DIR_LABEL = getString("customnode.import.label.dir");
    private CustomNodeUtils customNodePreferences;
    private NodeConfigurationEditor editor;
    private static CustomLibraryLogic libraryLogic = CustomLibraryLogic.getInstance();
    private CustomLibraryHandler libraryHandler;

    public void setPluginXMLFile( final File pluginXMLFile ) throws Exception {
        // Every successful call replaces the handler, so this manager then describes the node in
        // the given plugin.xml.
        final CustomLibraryHandler newHandler = new CustomLibraryHandler();
        // When no GridTool instance exists the tool is treated as available, so processPluginXML
        // receives false as its third argument.
        final boolean isMyNodeToolAvailable;
        // the check on the mynode tool is performed only when a GridTool instance exists
        if (GridTool.getInstance() != null) {
            isMyNodeToolAvailable = DefaultLicense.getDefaultLicense().isMyNodeToolAvailable();
        } 
        else {
            isMyNodeToolAvailable = true;
        }
        // The handler is assigned only after processPluginXML returns, so if parsing throws, the
        // previous handler stays in place.
        libraryLogic.processPluginXML( newHandler, pluginXMLFile, !isMyNodeToolAvailable );
        libraryHandler = newHandler;
    }

    public void setLibraryHandler( final CustomLibraryHandler libraryHandler ) {
        this.libraryHandler = libraryHandler;
    }

    public static String getString( final String key ) {
        return RESOURCES.getString( key );
    }

    public static ImageIcon getIcon( final String key ) {
        // The bundle value is a class-path resource name, which is resolved through this class's
        // loader before being wrapped in an icon.
        return new ImageIcon( CLASS_LOADER.getResource( getString( key ) ) );
    }

    @Override
    public String getLicenseKey() {
        return LICENSE_KEY;
    }

    @Override
    public HelpSet getHelpSet() throws HelpSetException {
        return new HelpSet( CLASS_LOADER, HelpSet.findHelpSet( CLASS_LOADER, HELPSET ) );
    }

    @Override
    public NodeConfigurationEditor getNodeConfigurationEditor() {
        // Built once on first request and reused by every later call.
        if (editor == null) {
            editor = new CustomGNodeEditor();
        }
        return editor;
    }

    @Override
    public IntegrationUtils getPreferences() {
        // Created lazily with whatever handler is current at the first call; a later
        // setPluginXMLFile does not rebuild it. The object is kept even when the OS check fails,
        // and null is returned in that case.
        if (customNodePreferences == null) {
            customNodePreferences = new CustomNodeUtils( libraryHandler );
        }
        return isCurrentOSValid() ? customNodePreferences : null;
    }

    @Override
    public Class<CustomNode> getNodeClass() {
        return CustomNode.class;
    }

    @Override
    public String getNodeName() {
        return libraryHandler.getNodeName();
    }

    @Override
    public String getDescriptorName() {
        return libraryHandler.getCompositeName();
    }

    @Override
    public String getGroupID() {
        return NodeLibrary.GROUP_CUSTOM;
    }

    @Override
    public boolean addToToolBar() {
        return true;
    }

    @Override
    public Icon getToolBarNormalIcon() {
        // Falls back to the shared default icon when the plugin supplies no 24-pixel icon; the
        // 16-pixel variant below works the same way.
        return libraryHandler.getIcon24() == null ? CustomLibraryHandler.DEFAULT_ICON24 : libraryHandler.getIcon24();
    }

    @Override
    public Icon getToolBarSmallIcon() {
        return libraryHandler.getIcon16() == null ? CustomLibraryHandler.DEFAULT_ICON16 : libraryHandler.getIcon16();
    }

    @Override
    public boolean supportsGrid() {
        return libraryHandler.isGridEnabled();
    }

    @Override
    public String getNodeManagerKey() {
        // Appending the node name gives each installed plugin its own key, for example the parent
        // key followed by ".Solver" for a node named Solver.
        return super.getNodeManagerKey() + "." + getNodeName();
    }

    @Override
    public Color getGridColor() {
        return new Color( 152, 145, 255 );
    }

    public CustomLibraryHandler getCustomNodeHandler() {
        return libraryHandler;
    }

    @Override
    public CustomNode readNode( final XMLGeometry xmlGeometry,
                                final WorkflowGeometry workflowGeometry, final XMLElement nodeXML) throws Exception {

        // converts the additional model file attributes into custom parameters
        final int additionalModelsCount = libraryHandler.getAdditionalModelsCount();
        // Each legacy attribute is removed whether or not it had a value, so none survive. With a
        // count of 2, additionalmodelfile_0="a.dat" becomes
        // customparameter_ADDITIONAL_MODEL_FILE_0="a.dat", while an absent additionalmodelfile_1
        // adds nothing.
        for (int i = 0; i < additionalModelsCount; i++) {
            final String attribute = "additionalmodelfile_" + i;
            final String value = nodeXML.getStringAttribute(attribute);
            nodeXML.removeAttribute(attribute);
            if( value != null ){
                nodeXML.setAttribute("customparameter_ADDITIONAL_MODEL_FILE_" + i, value);
            }
        }
        // The attributes have been rewritten in place on nodeXML before the node parses them.
        return new CustomNode( workflowGeometry, nodeXML, getCustomNodeHandler() );
    }

    public Node newNode( final WorkflowGeometry workflowGeometry, final int subsystem, final int x, final int y ) throws Exception {
        return new CustomNode( workflowGeometry, subsystem, x, y, getCustomNodeHandler() );
    }

    /**
     * Returns true only when the worker thread finished without an exception; cancelling the
     * chooser, an unreadable file or an existing plugin folder returns false before any
     * extraction.
     */
    public boolean installMYNodePlugin( final Component parent, final NodeLibrary nodeLibrary ) {

        // pick plugin file (*.myn)

        final VelrotixFileChooser pluginChooser = new VelrotixFileChooser( false );
        final FrontierFileFilter mynFilter = new FrontierFileFilter( ".myn", MYNODE_FILE_FILTER_LABEL );
        // Removing the accept-all filter leaves the .myn filter as the only choice in the dialog.
        pluginChooser.removeChoosableFileFilter( pluginChooser.getAcceptAllFileFilter() );
        pluginChooser.setFileFilter( mynFilter );

        final int state = pluginChooser.showDialog( parent, MYNODE_IMPORT_SELECTION_LABEL );
        if (state != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        // check file

        final File mynodeFile = pluginChooser.getSelectedFile();
        if (mynodeFile == null || !mynodeFile.canRead() || !mynodeFile.isFile()) {
            return false;
        }

        // get the plugin directory

        final File pluginsDir = new File( ProductUtils.getProductPrefsDir(), "plugins" );
        final File customNodesDir =
            new File( pluginsDir, "customnodes" );
        // remove suffix .myn
        final int dotIndex = mynodeFile.getName().indexOf( '.' );
        // The folder name is everything before the first dot, so "solver.v2.myn" maps to "solver"
        // and a name with no dot is used whole.
        final String pluginName = dotIndex < 0 ? mynodeFile.getName() : mynodeFile.getName().substring( 0, dotIndex );
        final File pluginDir = new File( customNodesDir, pluginName );
        if (pluginDir.exists()) {
            final int result = JOptionPane.showConfirmDialog( parent, String.format( MYNODE_ALREADY_INSTALLED_ERROR, pluginDir ),
                                                              CANNOT_INSTALL_MYNODE_ERROR, JOptionPane.OK_CANCEL_OPTION );
            // Confirming only schedules the existing folder for deletion on exit; the method still
            // returns false and installs nothing in this call.
            if (result == JOptionPane.OK_OPTION) {
                IOUtils.deleteAllOnExit( pluginDir );
            }
            return false;
        }

        final ATWindow dialog = new ATWindow( parent, INSTALLING_MYNODE_LABEL, DEFAULT_ICON24 );
        final Logger logger = Logger.getLogger( "it.velrotix.procint.workflow" );
        dialog.reset();
        final LogHandler handler = dialog.getHandler();

        // if the same handler is not removed,
        // it will remain attached to the used logger
        // and the log lines will be printed also in other dialogs

        final Level previousLevel = logger.getLevel();
        final boolean previousUseParentHandlers = logger.getUseParentHandlers();
        // Level ALL and disabled parent handlers send every record from this logger to the
        // dialog's handler alone while installation runs; the previous settings are saved above so
        // they can be restored.
        logger.setLevel( Level.ALL );
        logger.setUseParentHandlers( false );
        logger.addHandler( handler );
        // A one-element array lets the anonymous thread report its failure, since captured locals
        // must be effectively final.
        final Exception[] exceptions = new Exception[1];

        Thread thread = new Thread( "MYNode Installation" ) {

            @Override
            public void run() {

                dialog.startEvent();
                dialog.getStatusProgressBar().setIndeterminate( true );

                try {

                    logger.config( String.format( MYNODE_FILE_LABEL, mynodeFile ) );
                    logger.config( String.format( PLUGIN_DIR_LABEL, customNodesDir ) );
                    logger.info( INSTALLING_MYNODE_LABEL );
                    // Unlike setPluginXMLFile, this reads the license directly, with no GridTool
                    // check.
                    final boolean isMyNodeToolAvailable = DefaultLicense.getDefaultLicense().isMyNodeToolAvailable();
                    CustomLibraryLogic.getInstance().extractFiles( mynodeFile, customNodesDir, !isMyNodeToolAvailable );

                    /*
                     * Loads the new imported nodes in the library
                     */
                    final File pluginXMLFile = new File( pluginDir, "plugin.xml" );
                    // plugin.xml is read from pluginDir, the folder derived from the chosen file's
                    // name, and this replaces the handler this manager describes.
                    CustomNodeManager.this.setPluginXMLFile( pluginXMLFile );
                    logger.info( MYNODE_INSTALL_SUCCESS_LABEL );

                } catch (Exception ex) {

                    // Recording the exception makes the method return false; the message line
                    // falls back to toString when the message is null or blank.
                    exceptions[0] = ex;
                    if (ex.getMessage() != null && !ex.getMessage().trim().isEmpty()) {
                        logger.severe( ex.getMessage() );
                    } else {
                        logger.severe( ex.toString() );
                    }
                    logger.log( Level.SEVERE, INSTALL_MYNODE_ERROR, ex );
                    try {
                        // A failure to remove the partly extracted folder is only logged as a
                        // warning, so the original exception stays the reported cause.
                        IOUtils.deleteAll( pluginDir );
                    } catch (Exception ex1) {
                        logger.warning( String.format( CANNOT_DELETE_DIR_LABEL, pluginDir ) );
                    }

                } finally {

                    // Runs on success and on failure, so the dialog's progress state is always
                    // ended.
                    dialog.getStatusProgressBar().setIndeterminate( false );
                    dialog.endEvent();
                }
            }
        };
        // The dialog is handed the thread before it starts, so the dialog can interrupt it.
        dialog.setInterruptableThread( thread );
        thread.start();
        dialog.show();
        // Logger settings are restored only after show returns, and the handler is removed so
        // later log lines do not reach this dialog.
        logger.removeHandler( handler );
        logger.setLevel( previousLevel );
        logger.setUseParentHandlers( previousUseParentHandlers );
        return exceptions[0] == null;
    }

    public boolean isValidSignature() {
        // The plugin folder is rebuilt from the node name using the same plugins/customnodes
        // layout as installation; any exception from verifySignature, including a missing folder,
        // yields false.
        try {
            final File pluginsDir = new File(ProductUtils.getProductPrefsDir(), "plugins" );
            final File customNodesDir = new File(pluginsDir, "customnodes" );
            final String pluginName = getNodeName();
            final File pluginDir = new File( customNodesDir, pluginName );
            libraryLogic.verifySignature(pluginDir);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canReadNode( final XMLElement geometryXML, final XMLElement nodeXML ) {

        // A node matches only when its type attribute equals the CustomNode class name, a dot and
        // this plugin's node name, and supportSpecification also accepts it.
        final String nodeType = CustomNode.class.getName() + "." + libraryHandler.getNodeName();
        return nodeXML.getStringAttribute( "type" ).equals(nodeType) && supportSpecification(nodeXML);
    }

    public boolean isOSValid( final OSUtils.OSFamily os){
        // Each family is allowed only when the plugin enables it; any other value falls through to
        // a warning and false.
        switch (os){
            case WIN:
                return libraryHandler.isWindowsEnabled();
            case UNIX:
                return libraryHandler.isUnixEnabled();
            case MAC:
                return libraryHandler.isMacosEnabled();
        }
        Logger.getLogger( ( getClass().getName() ) ).warning( "OS not supported" );
        return false;
    }

    @Override
    public IntegrationUtils getRemotePreferences( final OSUtils.OSFamily os, final boolean x64 ) {
        // Unlike getPreferences, this builds a new CustomNodeUtils on every call, for the given OS
        // family and 64-bit flag, and returns null when the plugin disables that family.
        return isOSValid(os) ? new CustomNodeUtils( libraryHandler, os, x64 ): null;
    }

    @Override
    public Class<CustomNodeIntegration> getIntegrationClass() {
        return CustomNodeIntegration.class;
    }

    @Override
    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper( final GridApplicationNode applicationNode ) {
        // The node must be a CustomNode, otherwise the cast throws ClassCastException;
        // getIntrospector below has the same requirement.
        return new CustomNodeJobHelper((CustomNode) applicationNode);
    }

    @Override
    public IntrospectorInterface getIntrospector(final ApplicationNode node) throws Exception {
        return new Introspector((CustomNode) node);
    }


}
