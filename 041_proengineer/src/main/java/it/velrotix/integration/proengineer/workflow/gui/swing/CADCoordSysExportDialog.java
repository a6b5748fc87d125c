package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoubleProperty;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.IntProperty;
import it.velrotix.util.props.IntPropertyImpl;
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
 * This class represents the dialog for CAD coordinate system export details
 */
public class CADCoordSysExportDialog implements DetailsDialog, ActionListener, PropertyChangeListener {
    // Constants
    /** The category path of this property's details */
    protected static String[] path = { "cadcoordsysExportDetails" };

    private static final String TITLE_LABEL =
    ProEngineerNodeManager.getString("proe.coordsysexport.label.title");

    private static final String COORD_SYS_INSTRUCTIONS_LABEL =
        ProEngineerNodeManager.getString("proe.coordsysexport.label.coordsysinstr");

    private static final String QUALITY_LABEL = ProEngineerNodeManager.getString("proe.coordsysexport.label.quality");

    private static final String MAX_CHORD_HEIGHT_LABEL =
        ProEngineerNodeManager.getString("proe.coordsysexport.label.maxchordheight");

    private static final String ANGLE_CONTROL_LABEL =
        ProEngineerNodeManager.getString("proe.coordsysexport.label.anglecontrol");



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

    /** The quality wireframe attribute */
    public static final String QUALITY_ATTR = "quality";

    /** The maximum chord height attribute */
    public static final String MAX_CHORD_HEIGHT_ATTR = "maxchordheight";

    /** The angle control attribute */
    public static final String ANGLE_CONTROL_ATTR = "anglecontrol";

    /** The default quality wireframe value */
    public static final int QUALITY_DEFAULT = 3;

    /** The default maximum chord height value */
    public static final double MAX_CHORD_HEIGHT_DEFAULT = 0.0;

    /** The default angle control value */
    public static final double ANGLE_CONTROL_DEFAULT = 0.0;

    private static final int DIALOG_WIDTH = 350;


    private IntProperty qualityProperty;
    private DoubleProperty maxChordHeightProperty;
    private DoubleProperty angleControlProperty;

    protected CategoryTable categoryPanel;

    // XMLData
    protected XMLElement xml;                // the XMLElement
    protected XMLElement xmlDefault;         // the default XMLElement
    protected XMLElement loadedXML;          // the XMLElement loaded at the dialog opening

    /**
     * @param exportType the export type, used as the name of the XML element
     */
    public CADCoordSysExportDialog(String exportType) {
        this.exportType = exportType;        
        
        // Properties must exist before loadXMLDetails uses them. exportType is assigned first
        // because setXMLDefaultValue names the default element after it.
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
     * @param parent the parent graphical container
     */
    public int showDialog(Component parent, XMLElement xml) {
        this.xml = xml;
        // Preset to canceled so that closing the window from its title bar, which only disposes
        // the dialog, is reported as 1. Only okAction sets 0.
        result = 1;

        // The dialog is built once and then reused. Parent, position and title are applied only on
        // the first call, so a later setDialogTitle does not change an already created dialog.
        if (dialog == null) {
            dialog = createDialog(parent);
            // Keeps the height computed by pack() but fixes the width at DIALOG_WIDTH.
            dialog.setSize(new Dimension(DIALOG_WIDTH, dialog.getHeight()));
        }

        // Must run before the dialog is shown so the fields show the passed element, or the
        // defaults when it is null.
        loadXMLDetails();
        // The dialog is modal, so this call blocks until OK or Cancel disposes it. The result
        // returned below is therefore the one set by the button.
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
     * Handles the action performed events. The only possible source is one
     * of the two buttons, therefore only the closing of the dialog is
     * handled.
     * @param evt is the action event object.
     */
    public void actionPerformed(ActionEvent evt) {
        // Sources are compared by identity; events from any other source are ignored.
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
        Category categoryCoordSysInstructions = new Category(path, COORD_SYS_INSTRUCTIONS_LABEL);

        // Quality ranges from 0 to 10 with default 3, so the two dependent properties start
        // disabled. Chord height is 0 or more; angle control is a fraction from 0 to 1.
        qualityProperty = new IntPropertyImpl(QUALITY_ATTR, QUALITY_DEFAULT, 0, 10, QUALITY_LABEL);
        maxChordHeightProperty =
            new DoublePropertyImpl(MAX_CHORD_HEIGHT_ATTR,
                                   MAX_CHORD_HEIGHT_DEFAULT, 0d, Double.MAX_VALUE, MAX_CHORD_HEIGHT_LABEL);

        angleControlProperty =
            new DoublePropertyImpl(ANGLE_CONTROL_ATTR,
                                   ANGLE_CONTROL_DEFAULT, 0d, 1d, ANGLE_CONTROL_LABEL);

        // the quality drives the enabled state of the other properties
        qualityProperty.addPropertyChangeListener(this);

        // adding the properties to the correspondent category
        categoryCoordSysInstructions.addProperty(qualityProperty);
        categoryCoordSysInstructions.addProperty(maxChordHeightProperty);
        categoryCoordSysInstructions.addProperty(angleControlProperty);

        categoryPanel = new CategoryTable();
        categoryPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoryPanel.addCategory(categoryCoordSysInstructions);
    }

    /**
     * Loads the details of this dialog and sets the correspondent graphical
     * components to display.
     */
    protected void loadXMLDetails() {
        // A null element falls back to xmlDefault, which the constructor has already made
        // non-null. Attributes missing from the element fall back to the *_DEFAULT constants.
        if (xml != null) {
            loadedXML = xml;
        } else {
            loadedXML = xmlDefault;
        }
        
        qualityProperty.setValue(loadedXML.getIntAttribute(QUALITY_ATTR, QUALITY_DEFAULT));
        maxChordHeightProperty.setValue(loadedXML.getDoubleAttribute(MAX_CHORD_HEIGHT_ATTR, MAX_CHORD_HEIGHT_DEFAULT));
        angleControlProperty.setValue(loadedXML.getDoubleAttribute(ANGLE_CONTROL_ATTR, ANGLE_CONTROL_DEFAULT));

        // modify the properties' state
        if (qualityProperty.getValue() == 0) {
            maxChordHeightProperty.setEnabled(true);
            angleControlProperty.setEnabled(true);
        } else {
            maxChordHeightProperty.setEnabled(false);
            angleControlProperty.setEnabled(false);
        }


    }

    /**
     * Saves the details specified in the graphical components of this dialog.
     */
    protected void saveXMLDetails() {
        // A new element is built, so the one passed to showDialog is never modified. After Cancel,
        // getXMLValue still returns the passed element, which may be null.
        xml = new XMLElement();
        // setting the name & attributes
        xml.setName(exportType);

        // All three attributes are always written. Chord height and angle control keep their last
        // values even while disabled.
        xml.setIntAttribute(QUALITY_ATTR, qualityProperty.getValue());
        xml.setDoubleAttribute(MAX_CHORD_HEIGHT_ATTR, maxChordHeightProperty.getValue());
        xml.setDoubleAttribute(ANGLE_CONTROL_ATTR, angleControlProperty.getValue());
    }

    /**
     * Receives the events related to the property changes.
     * Enables the maximum chord height and angle control properties only
     * when the quality is 0.
     * @param evt the property change event to be notified
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // the quality wireframe is chosen
        if (evt.getSource().equals(qualityProperty)) {
            if (qualityProperty.getValue() == 0) {
                maxChordHeightProperty.setEnabled(true);
                angleControlProperty.setEnabled(true);
            } else {
                maxChordHeightProperty.setEnabled(false);
                angleControlProperty.setEnabled(false);
            }
        }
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
     * @param xmlCustom the default XMLElement, or null to use the built-in defaults
     */
    public void setXMLDefaultValue(XMLElement xmlCustom) {
        // A custom default is stored as given, not copied. Later changes to it show up the next
        // time the dialog opens with a null element.
        if (xmlCustom != null)
            xmlDefault =xmlCustom ;
        else {
            this.xmlDefault = new XMLElement();
            xmlDefault.setName(exportType);
            
            xmlDefault.setIntAttribute(QUALITY_ATTR, QUALITY_DEFAULT);
            xmlDefault.setDoubleAttribute(MAX_CHORD_HEIGHT_ATTR, MAX_CHORD_HEIGHT_DEFAULT);
            xmlDefault.setDoubleAttribute(ANGLE_CONTROL_ATTR, ANGLE_CONTROL_DEFAULT);
        }
    }


} // CADCoordSysExportDialog
