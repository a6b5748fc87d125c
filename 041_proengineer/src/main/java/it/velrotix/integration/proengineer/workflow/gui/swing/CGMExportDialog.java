package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.SelectProperty;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.DetailsDialog;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nanoxml.XMLElement;

/**
 * Introduction:
 * This class represents the dialog for a CGM's exported model details.
 */
public class CGMExportDialog implements DetailsDialog, ActionListener, PropertyChangeListener {
    // Constants
    /** The category path of this property's details */
    protected static String[] path = { "CGMExportDetails" };

    private static final String TITLE_LABEL =
    ProEngineerNodeManager.getString("proe.cgmexport.label.title");

    private static final String CGM_INSTRUCTIONS_LABEL =
        ProEngineerNodeManager.getString("proe.cgmexport.label.cgminstructions");

    private static final String TYPE_LABEL = ProEngineerNodeManager.getString("proe.cgmexport.label.type");

    private static final String SCALE_TYPE_LABEL = ProEngineerNodeManager.getString("proe.cgmexport.label.scale");

    private static final String ASCII_TYPE_LABEL = ProEngineerNodeManager.getString("proe.cgmexport.label.type.ascii");

    private static final String BINARY_TYPE_LABEL =
        ProEngineerNodeManager.getString("proe.cgmexport.label.type.binary");

    private static final String ABSTRACT_SCALE_LABEL =
        ProEngineerNodeManager.getString("proe.cgmexport.label.scale.abstract");

    private static final String METRIC_SCALE_LABEL =
        ProEngineerNodeManager.getString("proe.cgmexport.label.scale.metric");

    // Components
    /** The dialog displayed */
    private JDialog dialog;

    /** The main panel of the dialog */
    private JPanel panel;

    /** The OK/Cancel result of this dialog (0 = OK, 1 = canceled) */
    private int result;

    /** The OK button */
    private JButton okButton;

    /** The Cancel button */
    private JButton cancelButton;

    /** the title of the dialog */
    private String dialogTitle = TITLE_LABEL;

    /** the export type, used as the name of the XML element */
    private String exportType;

    /** The ASCII encoding or Binary encoding attribute */
    public static final String TYPE_ATTR = "type";

    /** The Abstract scale or Metric scale attribute */
    public static final String SCALE_TYPE_ATTR = "scale";

    /**
     * Keys pair with TYPE_LABELS by index: 0 is ASCII and 1 is binary. TYPE_DEFAULT 0 therefore
     * selects ASCII.
     */
    public final static Integer[] TYPE_KEYS = { new Integer(0), new Integer(1) };

    public final static String[] TYPE_LABELS = { ASCII_TYPE_LABEL, BINARY_TYPE_LABEL };

    /**
     * Keys pair with SCALE_LABELS by index: 0 is abstract and 1 is metric. SCALE_TYPE_DEFAULT 0
     * selects abstract.
     */
    public final static Integer[] SCALE_KEYS = { new Integer(0), new Integer(1) };

    public final static String[] SCALE_LABELS = { ABSTRACT_SCALE_LABEL, METRIC_SCALE_LABEL };

    /** The default ASCII encoding value */
    public static final int TYPE_DEFAULT = 0;

    /** The default Abstract scale value */
    public static final int SCALE_TYPE_DEFAULT = 0;

    private static final int DIALOG_WIDTH = 350;

    private SelectProperty typeProperty;
    private SelectProperty scaleProperty;

    protected CategoryTable categoryPanel;

    // XMLData
    protected XMLElement xml; // the XMLElement
    protected XMLElement xmlDefault; // the default XMLElement
    protected XMLElement loadedXML; // the XMLElement loaded at the dialog
                                    // opening

    /**
     * Constructs a dialog for defining the CGM export details.
     */
    public CGMExportDialog(String exportType) {
        // exportType is assigned before setXMLDefaultValue(null), which names the built-in default
        // element after it.
        this.exportType = exportType;
        
        // Creates the select properties that loadXMLDetails and saveXMLDetails rely on.
        initComponents();
        //setting default to null in order to flush active default
        setXMLDefaultValue(null);
    }

    private JDialog createDialog(Component parent) {
        Window window = SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(window);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Container contentPane = dialog.getContentPane();

        contentPane.setLayout(new BorderLayout());
        contentPane.add(panel, BorderLayout.CENTER);

        dialog.pack();
        dialog.setLocationRelativeTo(parent);

        if (dialogTitle != null) {
            dialog.setTitle(dialogTitle);
        } else {
            dialog.setTitle(DIALOG_TITLE);
        }

        return dialog;
    }

    /**
     * Shows the dialog and returns the result (OK/Canceled)
     * 
     * @param parent the parent graphical container
     */
    public int showDialog(Component parent, XMLElement xml) {
        // Called without an element, the dialog shows xmlDefault. After Cancel, getXMLValue
        // returns this same reference.
        this.xml = xml;
        // Preset to canceled so that closing the window from its title bar, which only disposes
        // the dialog, is reported as 1. Only okAction sets 0.
        result = 1;

        // The dialog is created once and reused. Parent, location and title are taken only on the
        // first call, so a later setDialogTitle has no effect on it.
        if (dialog == null) {
            dialog = createDialog(parent);
            // Keeps the packed height but fixes the width at DIALOG_WIDTH.
            dialog.setSize(new Dimension(DIALOG_WIDTH, dialog.getHeight()));
        }

        loadXMLDetails();
        // Modal: this call blocks until a button disposes the dialog, so the result returned
        // reflects that choice.
        dialog.setVisible(true);

        return result;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    /**
     * Handles the action performed events. The only possible source is one of the two buttons, therefore only the
     * closing of the dialog is handled.
     * 
     * @param evt is the action event object.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == okButton) {
            okAction();
        } else if (evt.getSource() == cancelButton) {
            cancelAction();
        }
    }

    /**
     * Sets the dialog as accepted and closes it.
     */
    private void okAction() {
        result = 0;
        saveXMLDetails();
        dialog.dispose();
    }

    /**
     * Sets the dialog as canceled and closes it.
     */
    private void cancelAction() {
        result = 1;
        dialog.dispose();
    }

    /**
     * Inits the components of this dialog.
     */
    private void initComponents() {
        // set up the panel, the layout and the border
        panel = new JPanel(new BorderLayout());

        JPanel mainPanel = new JPanel(new GridLayout(1, 4, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

        // creating the properties
        initProperties();
        categoryPanel.expandAll();
        // adding the category table to the panel
        mainPanel.add(categoryPanel);

        // create the buttons
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

        okButton = new JButton(SwingUtils.OK_LABEL);
        okButton.addActionListener(this);
        cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
        cancelButton.addActionListener(this);

        // adding the buttons to the panel
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        // adding the main part of the panel to the panel
        panel.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Creates the properties.
     */
    protected void initProperties() {
        Category categoryCoordSysInstructions = new Category(path, CGM_INSTRUCTIONS_LABEL);

        typeProperty = new SelectPropertyImpl(TYPE_ATTR, TYPE_KEYS, TYPE_LABELS, TYPE_LABEL);
        scaleProperty = new SelectPropertyImpl(SCALE_TYPE_ATTR, SCALE_KEYS, SCALE_LABELS,
                SCALE_TYPE_LABEL);

        // adding the properties to the correspondent category
        categoryCoordSysInstructions.addProperty(typeProperty);
        categoryCoordSysInstructions.addProperty(scaleProperty);

        categoryPanel = new CategoryTable();
        categoryPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoryPanel.addCategory(categoryCoordSysInstructions);
    }

    /**
     * Loads the details of this dialog and sets the correspondent graphical components to display.
     */
    protected void loadXMLDetails() {
        if (xml != null)
            loadedXML = xml;
        else
            loadedXML = xmlDefault;
        
        // Stored attributes are plain ints. They are boxed so they can be matched against the
        // Integer keys, and a missing attribute selects key 0.
        typeProperty.setSelectedKey(new Integer(loadedXML.getIntAttribute(TYPE_ATTR, TYPE_DEFAULT)));
        scaleProperty.setSelectedKey(new Integer(loadedXML.getIntAttribute(SCALE_TYPE_ATTR, SCALE_TYPE_DEFAULT)));

    }

    /**
     * Saves the details specified in the graphical components of this dialog.
     */
    protected void saveXMLDetails() {
        // A fresh element is created, so the element passed to showDialog stays untouched. Only OK
        // replaces what getXMLValue returns.
        xml = new XMLElement();
        // setting the name & attributes
        xml.setName(exportType);

        // The casts rely on the selectable keys being the Integer arrays above. A key of another
        // type here would throw ClassCastException.
        xml.setIntAttribute(TYPE_ATTR, ((Integer) typeProperty.getSelectedKey()).intValue());
        xml.setIntAttribute(SCALE_TYPE_ATTR, ((Integer) scaleProperty.getSelectedKey()).intValue());
    }

    /**
     * Receives the events related to the property changes. Nothing depends on them in this dialog.
     * 
     * @param evt the property change event to be notified
     */
    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * Returns the XMLElement value modified by the dialog.
     */
    public XMLElement getXMLValue() {
        return xml;
    }

    /**
     * Gets the default XMLElement value for this dialog.
     */
    public XMLElement getXMLDefaultValue() {
        return xmlDefault;
    }

    /**
     * Sets the default XMLElement value for this dialog.
     * 
     * @param xmlCustom the default XMLElement, or null to use the built-in defaults
     */
    public void setXMLDefaultValue(XMLElement xmlCustom) {
        // A custom default is kept by reference, not copied.
        if (xmlCustom != null)
            xmlDefault =xmlCustom ;
        else {
            // Built-in default: ASCII encoding with abstract scale, both as key 0.
            this.xmlDefault = new XMLElement();
            xmlDefault.setName(exportType);
            
            xmlDefault.setIntAttribute(TYPE_ATTR, TYPE_DEFAULT);
            xmlDefault.setIntAttribute(SCALE_TYPE_ATTR, SCALE_TYPE_DEFAULT);
        }
    }

} // CGMExportDialog
