/*
 * Registers the Calc spreadsheet node type with the workflow node library and supplies what the
 * editor and grid need for it: resource strings and icons, the help set, a configuration editor,
 * preferences, integration helpers and an introspector. Spreadsheet files ending in sxc or ods can
 * be dropped onto a canvas to create a node that points at the file. When a saved workflow is
 * loaded, readNode rewrites the node's XML in place before building the CalcNode. It merges older
 * sheet/cell attribute pairs into encoded address attributes, turns a "url" attribute into a
 * decoded local path, and replaces INPUTVAR/OUTPUTVAR children with PORT_MAPPING children. The
 * static PREFERENCES object and the lazily created EDITOR are shared by every instance of this
 * manager.
 */
package it.velrotix.integration.openoffice.workflow.library;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.openoffice.CalcUtils;
import it.velrotix.integration.openoffice.job.CalcIntegration;
import it.velrotix.integration.openoffice.job.CalcIntegrationHelper;
import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.integration.openoffice.workflow.gui.swing.CalcGNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.OSUtils;
import it.velrotix.openoffice.OpenOfficeUtils;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.XMLGeometry;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class CalcNodeManager extends JobAgentIntegrationNodeManager
{

    //////////////////////////////////////////////////////////////////////////
    //  Resource bundle
    /////////////////////////////////////////////////////////////////////////

    static
    {
        // Runs once when the class is initialized, ahead of every static field below, so
        // OpenOfficeUtils.storageClass points at CalcUtils as soon as this manager is loaded.
        OpenOfficeUtils.storageClass = CalcUtils.class;
    }

    /**
     * Static initializers run in textual order, so this bundle must stay declared above TOOLTIP,
     * HELPSET, SXC_FORMAT and ODS_FORMAT; they call getString while the class initializes and
     * would otherwise find RESOURCES still null.
     */
    private static final ResourceBundle RESOURCES =
        ResourceBundle.getBundle("it.velrotix.integration.openoffice.resources.openoffice");

    public static String getString(final String key)
    {
        // ResourceBundle.getString throws MissingResourceException for an unknown key rather than
        // returning null.
        return RESOURCES.getString(key);
    }

    public static ImageIcon getIcon(final String key)
    {
        // Two lookups: the key gives a resource path from the bundle, and that path is then
        // resolved against this class's class loader to get the image URL.
        return new ImageIcon(CalcNodeManager.class.getClassLoader()
                .getResource(getString(key)));
    }

    public HelpSet getHelpSet() throws HelpSetException
    {
        // The help set named by the bundle's "calc.helpset" entry is located and loaded through
        // the same class loader that loaded this manager.
        return new HelpSet(getClass().getClassLoader(), 
                HelpSet.findHelpSet(getClass().getClassLoader(), HELPSET));
    }

    public NodeConfigurationEditor getNodeConfigurationEditor()
    {
        // Created on the first call and then reused; because EDITOR is static, every manager
        // instance hands out the same editor object.
        if (EDITOR == null)
        {
            EDITOR = new CalcGNodeEditor();
        }

        return EDITOR;
    }

    public Class<CalcNode> getNodeClass()
    {
        return CalcNode.class;
    }

    public String getDescriptorName()
    {
        return TOOLTIP;
    }

    public String getGroupID()
    {
        return NodeLibrary.GROUP_APPLICATIONS;
    }

    public String getLicenseKey()
    {
        return LICENSE_KEY;
    }

    public boolean addToToolBar()
    {
        return true;
    }

    public Icon getToolBarNormalIcon()
    {
        return CalcNode.ICON24;
    }

    public Icon getToolBarSmallIcon()
    {
        return CalcNode.ICON16;
    }

    // import a spreadsheet file as a new Calc node
    public Node importFile(WorkflowCanvas canvas, Point p, File file)
            throws WorkflowModelVetoException
    {
        // create new CalcNode
        CalcNode node = new CalcNode(canvas.getWorkflowModel()
                .getWorkflowGeometry(), canvas.getSubsystemId().intValue(),
                p.x, p.y);

        // add it to the workflow model
        canvas.getWorkflowModel().addNode(node);

        // the node gets the spreadsheet as a URI
        node.setSpreadsheet(file.toURI());

        return node;
    }

    // only sxc and ods spreadsheets can be imported
    public boolean canImportFile(File file)
    {
        // check the file name extension
        String fileName = file.getName();

        // The match is case-sensitive on the full suffix, so "budget.ods" matches ".ods" but
        // "BUDGET.ODS" and "budget.odsx" do not.
        return fileName.endsWith('.' + SXC_FORMAT.getExtension())
                || fileName.endsWith('.' + ODS_FORMAT.getExtension());
    }

    /**
     * Add to the base method the backward compatibility with version 3.0, if
     * the base method doesn't return "true".
     */
    public boolean canReadNode(final XMLElement geometryXML,
            final XMLElement nodeXML)
    {
        // The older class name is checked only when the base class has already declined the node,
        // so nodes the base accepts never reach the "type" lookup.
        boolean canRead = super.canReadNode(geometryXML, nodeXML);
        if (!canRead)
        {
            String classtype = nodeXML.getStringAttribute("type");
            canRead = V3_CALCNODE_CLASSNAME.equals(classtype);
        }
        return canRead;
    }

    /**
     * Add to the base method the backward compatibility with version 3.0.
     */
    public Node readNode(final XMLGeometry xmlGeometry,
            final WorkflowGeometry workflowGeometry, final XMLElement nodeXML)
                throws Exception
    {
        //check for a 3.0 node
        String classname = nodeXML.getStringAttribute("type");
        // Each of the five calls below folds one node-level sheet/cell pair into a single encoded
        // address attribute; a pair that is incomplete is left as it was.
        if (classname.equals(V3_CALCNODE_CLASSNAME))
        {
            encodeSpreadsheetAddress(
                    nodeXML, 
                    "diraddress",
                    V3_CALCNODE_DIR_SHEET_ATTR, 
                    V3_CALCNODE_DIR_CELL_ATTR);
            
            encodeSpreadsheetAddress(
                    nodeXML, 
                    "idaddress",
                    V3_CALCNODE_ID_SHEET_ATTR, 
                    V3_CALCNODE_ID_CELL_ATTR);
            
            encodeSpreadsheetAddress(
                    nodeXML, 
                    "useraddress",
                    V3_CALCNODE_USER_SHEET_ATTR, 
                    V3_CALCNODE_USER_CELL_ATTR);
            
            encodeSpreadsheetAddress(
                    nodeXML, 
                    "prjaddress",
                    V3_CALCNODE_PRJ_SHEET_ATTR, 
                    V3_CALCNODE_PRJ_CELL_ATTR);
            
            encodeSpreadsheetAddress(
                    nodeXML, 
                    "exitaddress",
                    V3_CALCNODE_EXIT_SHEET_ATTR, 
                    V3_CALCNODE_EXIT_CELL_ATTR);
            
            // The type is rewritten after the address merge, so the CalcNode constructor sees the
            // current class name. The url and port-mapping steps below run for every node, not
            // only older ones.
            nodeXML.setStringAttribute("type", CalcNode.class.getName());
        }

        //store spreadsheet as local file name, not as URL
        String spreadsheet = nodeXML.getStringAttribute("url");
        // Example: a url of "file:/C:/My%20Docs/a.ods" gives getFile() "/C:/My%20Docs/a.ods",
        // which decodes to "/C:/My Docs/a.ods" and is stored as "spreadsheet". The "url" attribute
        // is then removed.
        if (spreadsheet != null)
        {
            try
            {
                URL url = new URL(nodeXML.getStringAttribute("url"));
                String decodedPath = URLDecoder.decode(url.getFile(), "UTF-8");
                nodeXML.setStringAttribute("spreadsheet", decodedPath);
                nodeXML.removeAttribute("url");
            }
            catch (MalformedURLException ex)
            {
                // On a malformed URL only a warning is logged, and the "url" attribute stays on
                // the element without any "spreadsheet" attribute being added.
                Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, 
                        "Cannot convert url", ex);
            }
        }

        @SuppressWarnings("unchecked")
        Vector<XMLElement> XMLchildren = nodeXML.getChildren();

        for (XMLElement element: XMLchildren)
        {
            //if this is an old form input variable mapping for the node
            //must contain attributes varid, cell and worksheet
            if (V3_CALCNODE_INPUTVAR_TAG.equalsIgnoreCase(element.getName()))
            {
                //remove the OLD node from the structure
                nodeXML.removeChild(element);

                // A missing varid attribute yields -1. The element has already been removed above,
                // so a variable that fails the geometry check below disappears from the node
                // instead of being kept in its old form.
                Integer portId = element.getIntAttribute(V3_CALCNODE_VAR_ID_ATTR,
                            -1);
                
                //skip variables that are not in the geometry
                if (!xmlGeometry.contains(portId))
                {
                    continue;
                }
                    
                String worksheet =
                    element.getStringAttribute(V3_CALCNODE_VAR_SHEET_ATTR, null);
                String cell = element.getStringAttribute(V3_CALCNODE_VAR_CELL_ATTR, null);
                
                String address;
                // The older form stores the sheet and cell in separate attributes, which are
                // encoded together with index 1. Otherwise the single "address" attribute is used,
                // or "" if that is also absent.
                if (worksheet != null && cell != null)
                {
                    address = SpreadsheetAddress.encode(1,
                        worksheet,
                        cell,
                        null);                    
                }
                else
                {
                    address = element.getStringAttribute(
                        V4_CALCNODE_VAR_SHEET_ATTR, "");
                }
                
                // Input variables become PORT_MAPPING elements with connector 1, while outputs
                // further down use connector 3. Both carry the variable id as nodeid.
                XMLElement nodeElement = new XMLElement();
                nodeElement.setName("PORT_MAPPING");
                nodeElement.setIntAttribute("connector",
                    1);
                nodeElement.setIntAttribute("nodeid",
                    portId);
                
                // The port takes its data class from the saved geometry for this id and its
                // address from the string chosen above, and the port's own XML becomes the
                // mapping's only child.
                Class<?> dataClass = xmlGeometry.getDataClass(portId);
                Port p = new CalcPort(dataClass,
                        new SpreadsheetAddress(1, address));
                nodeElement.addChild(p.toXMLElement());

                //convert to a new node
                nodeXML.addChild(nodeElement);
                
            }
            else if (V3_CALCNODE_OUTPUTVAR_TAG.equalsIgnoreCase(element.getName()))
            {
                //remove the OLD node from the structure
                nodeXML.removeChild(element);

                // Unlike the input branch, the address is worked out before the geometry check,
                // but the result is the same: an id the geometry lacks drops the variable
                // entirely.
                Integer portId = element.getIntAttribute(V3_CALCNODE_VAR_ID_ATTR,
                            -1);
                
                String worksheet =
                    element.getStringAttribute(V3_CALCNODE_VAR_SHEET_ATTR, null);
                String cell = element.getStringAttribute(V3_CALCNODE_VAR_CELL_ATTR, null);
                
                String address;
                if (worksheet != null && cell != null)
                {                                        
                    address = SpreadsheetAddress.encode(1,
                        worksheet,
                        cell,
                        null);
                }
                else
                {
                    address = element.getStringAttribute(
                        V4_CALCNODE_VAR_SHEET_ATTR, "");
                }

                if (!xmlGeometry.contains(portId))
                {
                    continue;
                }
                
                XMLElement nodeElement = new XMLElement();
                nodeElement.setName("PORT_MAPPING");
                nodeElement.setIntAttribute("connector",
                    3);
                nodeElement.setIntAttribute("nodeid",
                    portId);
                
                Class<?> dataClass = xmlGeometry.getDataClass(portId);
                Port p = new CalcPort(dataClass,
                    new SpreadsheetAddress(1, address));
                nodeElement.addChild(p.toXMLElement());

                //convert to a new node
                nodeXML.addChild(nodeElement);
            }
            
        } //for loop on node elements
        // The node is built from the XML as rewritten above, so the constructor only ever sees the
        // current attribute and PORT_MAPPING layout.
        return new CalcNode(workflowGeometry, nodeXML);
    }

    /**
     * Rewrites one address in place on nodeXML. Example: dirsheet="Sheet1" with dircell="A1"
     * removes both attributes and sets diraddress to SpreadsheetAddress.encode(1, "Sheet1", "A1",
     * null). If either attribute is missing, nothing is changed and no address attribute is added.
     */
    private void encodeSpreadsheetAddress(final XMLElement nodeXML,
        final String spreadsheetAddressAttr, final String sheetAttr,
        final String cellAttr)
    {
        String sheet = nodeXML.getStringAttribute(sheetAttr);
        String cell = nodeXML.getStringAttribute(cellAttr);

        if ((cell != null) && (sheet != null))
        {
            String address = SpreadsheetAddress.encode(1,
                sheet,
                cell,
                null);

            nodeXML.removeAttribute(sheetAttr);
            nodeXML.removeAttribute(cellAttr);
            nodeXML.setStringAttribute(spreadsheetAddressAttr, address);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////////////////

    private static final String V3_CALCNODE_CLASSNAME =
        "it.velrotix.procint.workflow.CalcNode";
    /**
     * Node-level sheet/cell attribute pairs of the older format, merged in pairs by
     * encodeSpreadsheetAddress into diraddress, idaddress, useraddress, prjaddress and
     * exitaddress.
     */
    private static final String V3_CALCNODE_DIR_CELL_ATTR = "dircell";
    private static final String V3_CALCNODE_DIR_SHEET_ATTR = "dirsheet";
    private static final String V3_CALCNODE_ID_CELL_ATTR = "idcell";
    private static final String V3_CALCNODE_ID_SHEET_ATTR = "idsheet";
    private static final String V3_CALCNODE_USER_CELL_ATTR = "usercell";
    private static final String V3_CALCNODE_USER_SHEET_ATTR = "usersheet";
    private static final String V3_CALCNODE_PRJ_CELL_ATTR = "prjcell";
    private static final String V3_CALCNODE_PRJ_SHEET_ATTR = "prjsheet";
    private static final String V3_CALCNODE_EXIT_CELL_ATTR = "exitcell";
    private static final String V3_CALCNODE_EXIT_SHEET_ATTR = "exitsheet";

    /**
     * Child tags and attributes of the older variable mappings that readNode replaces with
     * PORT_MAPPING elements.
     */
    private static final String V3_CALCNODE_INPUTVAR_TAG = "INPUTVAR";
    private static final String V3_CALCNODE_OUTPUTVAR_TAG = "OUTPUTVAR";
    private static final String V3_CALCNODE_VAR_CELL_ATTR = "cell";
    private static final String V3_CALCNODE_VAR_SHEET_ATTR = "worksheet";
    private static final String V3_CALCNODE_VAR_ID_ATTR = "varid";

    /**
     * Single-attribute address used as the fallback when a variable element lacks the
     * worksheet/cell pair.
     */
    private static final String V4_CALCNODE_VAR_SHEET_ATTR = "address";
    
    /**
     * Returned unchanged by getLicenseKey.
     */
    private static final String LICENSE_KEY = "openoffice";

    //////////////////////////////////////////////////////////////////////////
    //  Fields
    //////////////////////////////////////////////////////////////////////////
    
    private static final String TOOLTIP = getString("calc.tooltip");
    
    /**
     * Help set name resolved by getHelpSet each time it is called.
     */
    private static final String HELPSET = getString("calc.helpset");
    
    /**
     * One preferences object shared by getPreferences and getNodePreferences, whereas
     * getRemotePreferences builds a new CalcUtils on every call.
     */
    private static final CalcUtils PREFERENCES = new CalcUtils();
    
    // file formats supported by the Calc node
    public static final FileFormat SXC_FORMAT = 
        new FileFormat(
        getString("calc.file.filter.sxc"), "sxc", null, false);

    /**
     * Of these formats, canImportFile uses only the extension, prefixed with a dot when matching.
     */
    public static final FileFormat ODS_FORMAT = 
        new FileFormat(
        getString("calc.file.filter.ods"), "ods", null, false);
    
    /**
     * Lazily filled by getNodeConfigurationEditor and never reset.
     */
    private static NodeConfigurationEditor EDITOR = null;

    public boolean isOSValid(OSUtils.OSFamily os)
    {
        return true;    // all platforms are supported
    }

    @Override
    public IntegrationUtils getPreferences()
    {
        // Same instance that getNodePreferences returns, so changes made through either are seen
        // by both.
        return PREFERENCES;
    }

    /**
     * Method for accessing more specific preferences without having to cast 
     * the return value of {@link #getPreferences() getPreferences} to a 
     * specific {@link it.velrotix.integration.utils.IntegrationUtils 
     * IntegrationUtils} implementation.
     * 
     * @return the preferences object for this node
     * @see #getPreferences() getPreferences
     */
    public static CalcUtils getNodePreferences()
    {
        return PREFERENCES;
    }

    //////////////////////////////////////////////////////////////////////////
    //  Grid support
    //////////////////////////////////////////////////////////////////////////

    public boolean supportsGrid()
    {
        return true;
    }

    /**
     * The color of the Calc node in the grid.
     *
     * @return a {@link Color} object representing the node color in the grid
     */
    public Color getGridColor()
    {
        // The components are 79, 155 and 188 in decimal, and a new Color object is returned on
        // each call.
        return new Color(0x4F, 0x9B, 0xBC);
    }

    /**
     * Returns a {@link it.velrotix.integration.utils.IntegrationUtils 
     * IntegrationUtils} object for accessing preferences for executing this 
     * node on the JobAgents installed on a particular family of operating 
     * systems.
     *
     * @param os the type of operating system on which this node will be 
     * executed
     * @param b64 if the preferences are for 64-bit
     * @return an {@link it.velrotix.integration.utils.IntegrationUtils 
     * IntegrationUtils} object for accessing the preferences
     * @see #getPreferences getPreferences
     */
    @Override
    public IntegrationUtils getRemotePreferences(OSUtils.OSFamily os, boolean b64)
    {
        // A fresh object for each call, built for the given OS family and 64-bit flag rather than
        // drawn from the shared PREFERENCES.
        return new CalcUtils(os, b64);
    }

    public Class<CalcIntegration> getIntegrationClass()
    {
        return CalcIntegration.class;
    }

    public IntegrationHelper<? extends GridApplicationNode> getIntegrationHelper(
        GridApplicationNode node)
    {
        // The cast throws ClassCastException if the grid node is not a CalcNode.
        return new CalcIntegrationHelper((CalcNode) node);
    }

    public IntrospectorInterface getIntrospector(ApplicationNode node)
            throws Exception
    {
        // The same CalcNode precondition holds here, since any other ApplicationNode fails the
        // cast.
        CalcNode calcNode = (CalcNode) node;
        return new Introspector(calcNode);
    }
    
    
}
