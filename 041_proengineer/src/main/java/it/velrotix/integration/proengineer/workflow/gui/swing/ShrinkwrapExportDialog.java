/*
 * Edits shrinkwrap export options (an integer quality and four boolean switches) in a modal Swing
 * dialog and stores them as attributes of a nanoxml element. The constructor builds the property
 * table and a default element. showDialog loads values from the caller's element or that default,
 * blocks until OK, Cancel or the window closes, and returns 0 for OK or 1 otherwise.
 * initProperties, loadXMLDetails, saveXMLDetails and setXMLDefaultValue are overridable hooks that
 * share the protected category, xml, xmlDefault and loadedXML fields, which lets a subclass add
 * settings. initProperties and setXMLDefaultValue run from the constructor, before any subclass
 * constructor body.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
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
import javax.swing.WindowConstants;

import nanoxml.XMLElement;

public class ShrinkwrapExportDialog implements DetailsDialog, ActionListener, PropertyChangeListener {

    /**
     * This array is static and mutable, so every instance, subclasses included, shares it for its
     * category path.
     */
    protected static String[] path = { "shrinkwrapExportDetails" };

    private static final String TITLE_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.title");

    /**
     * These defaults build the default element and are the fallbacks for attributes missing from a
     * loaded element.
     */
    public static final int QUALITY_DEFAULT = 1;

    private static final boolean AUTO_HOLE_FITTING_DEFAULT = true;

    private static final boolean IGNORE_SKELETON_DEFAULT = true;

    private static final boolean IGNORE_QUILTS_DEFAULT = true;

    private static final boolean ASSIGN_MASS_PROPS_DEFAULT = false;

    private static final String SHRINKWRAP_INSTRUCTIONS_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.shrinkwrapinstr");

    private static final String QUALITY_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.quality");

    private static final String AUTO_HOLE_FITTING_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.autoholefitting");

    private static final String IGNORE_SKELETON_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.ignoreskeleton");

    private static final String IGNORE_QUILTS_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.ignorequilts");

    private static final String ASSIGN_MASS_PROPS_LABEL = ProEngineerNodeManager
            .getString("proe.shrinkwrapexport.label.assignmassprops");

    /**
     * Attribute names for reading and writing the element; a subclass adds its own names beside
     * these.
     */
    public static final String QUALITY_ATTR = "quality";

    public static final String AUTO_HOLE_FITTING_ATTR = "autoholefitting";

    public static final String IGNORE_SKELETON_ATTR = "ignoreskeleton";

    public static final String IGNORE_QUILTS_ATTR = "ignorequilts";

    public static final String ASSIGN_MASS_PROPS_ATTR = "assignmassprops";

    private static final int DIALOG_WIDTH = 350;

    private JDialog dialog;

    private JPanel panel;

    /**
     * Set to 0 after OK, and to 1 after Cancel or closing the window.
     */
    private int result;

    private JButton okButton;

    private JButton cancelButton;

    /**
     * Read only when the window is first built in showDialog, so a subclass must set it in its
     * constructor or at least before the first showDialog.
     */
    private String dialogTitle = TITLE_LABEL;

    private String exportType;

    private IntProperty qualityProperty;

    private BooleanProperty autoHoleFittingProperty;

    private BooleanProperty ignoreSkeletonProperty;

    private BooleanProperty ignoreQuiltsProperty;

    private BooleanProperty assignMassPropsProperty;

    /**
     * Holds every property shown in the table; an overriding initProperties adds further
     * properties here after calling super.
     */
    protected Category categoryCoordSysInstructions;

    protected CategoryTable categoryPanel;

    /**
     * Holds the element from the latest showDialog; it is replaced by a new element when OK is
     * pressed.
     */
    protected XMLElement xml;

    protected XMLElement xmlDefault;

    /**
     * Holds the element picked by the last loadXMLDetails call, so an overriding loadXMLDetails
     * can read extra attributes from it after calling super.
     */
    protected XMLElement loadedXML;

    /**
     * Both initProperties (through initComponents) and setXMLDefaultValue run before a subclass's
     * field initializers. A subclass field assigned in those hooks must have no initializer, or
     * the initializer would overwrite it.
     */
    public ShrinkwrapExportDialog(String exportType) {
        this.exportType = exportType;
        initComponents();
        setXMLDefaultValue(null);
    }

    /**
     * The dialog is modal, so setVisible(true) blocks until a button or the window close disposes
     * it. The title falls back to DIALOG_TITLE when dialogTitle is null.
     */
    private JDialog createDialog(Component parent) {
        Window window = SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(window);

        dialog.setModal(true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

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
     * Returns 0 if OK was pressed and 1 otherwise; the window is built once, on the first call,
     * and then reused.
     */
    public int showDialog(Component parent, XMLElement xml) {

        this.xml = xml;
        // 1 = cancelled, 0 = confirmed with OK
        result = 1;

        if (dialog == null) {
            dialog = createDialog(parent);
            // Keeps the packed height and fixes the width at DIALOG_WIDTH.
            dialog.setSize(new Dimension(DIALOG_WIDTH, dialog.getHeight()));
        }

        // Values are reloaded on each call, so anything left from a cancelled run is replaced.
        loadXMLDetails();

        dialog.setVisible(true);

        return result;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == okButton) {
            okAction();
        } else if (evt.getSource() == cancelButton) {
            cancelAction();
        }
    }

    /**
     * result is set before dispose so that showDialog sees 0 once setVisible returns.
     */
    private void okAction() {
        result = 0;
        saveXMLDetails();
        dialog.dispose();
    }

    private void cancelAction() {
        result = 1;
        dialog.dispose();
    }

    private void initComponents() {

        panel = new JPanel(new BorderLayout());

        JPanel mainPanel = new JPanel(new GridLayout(1, 4, 10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

        // initProperties must create categoryPanel, because the next line uses it; any override
        // therefore has to call super.initProperties.
        initProperties();

        categoryPanel.expandAll();
        mainPanel.add(categoryPanel);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        okButton = new JButton(SwingUtils.OK_LABEL);
        okButton.addActionListener(this);

        cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
        cancelButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        panel.add(buttonPanel, BorderLayout.SOUTH);
        panel.add(mainPanel, BorderLayout.CENTER);
    }

    protected void initProperties() {

        categoryCoordSysInstructions = new Category(path, SHRINKWRAP_INSTRUCTIONS_LABEL);

        qualityProperty = new IntPropertyImpl(QUALITY_ATTR, QUALITY_DEFAULT, 0, 10, QUALITY_LABEL);

        autoHoleFittingProperty = new BooleanPropertyImpl(AUTO_HOLE_FITTING_ATTR,
                AUTO_HOLE_FITTING_DEFAULT, AUTO_HOLE_FITTING_LABEL);
        ignoreSkeletonProperty = new BooleanPropertyImpl(IGNORE_SKELETON_ATTR,
                IGNORE_SKELETON_DEFAULT, IGNORE_SKELETON_LABEL);
        ignoreQuiltsProperty = new BooleanPropertyImpl(IGNORE_QUILTS_ATTR, IGNORE_QUILTS_DEFAULT,
                IGNORE_QUILTS_LABEL);
        assignMassPropsProperty = new BooleanPropertyImpl(ASSIGN_MASS_PROPS_ATTR,
                ASSIGN_MASS_PROPS_DEFAULT, ASSIGN_MASS_PROPS_LABEL);

        categoryCoordSysInstructions.addProperty(qualityProperty);
        categoryCoordSysInstructions.addProperty(autoHoleFittingProperty);
        categoryCoordSysInstructions.addProperty(ignoreSkeletonProperty);
        categoryCoordSysInstructions.addProperty(ignoreQuiltsProperty);
        categoryCoordSysInstructions.addProperty(assignMassPropsProperty);

        categoryPanel = new CategoryTable();
        categoryPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoryPanel.addCategory(categoryCoordSysInstructions);

    }

    /**
     * Uses the caller's element, or the default element when that is null, and any missing
     * attribute falls back to its constant. For example, an element holding only quality="4" loads
     * quality 4, with hole fitting, skeleton and quilts true and mass properties false.
     */
    protected void loadXMLDetails() {

        if (xml != null) {
            loadedXML = xml;
        } else {
            loadedXML = xmlDefault;
        }

        qualityProperty.setValue(loadedXML.getIntAttribute(
                QUALITY_ATTR, QUALITY_DEFAULT));
        autoHoleFittingProperty
                .setValue(loadedXML
                        .getBooleanAttribute(AUTO_HOLE_FITTING_ATTR,
                                AUTO_HOLE_FITTING_DEFAULT));
        ignoreSkeletonProperty
                .setValue(loadedXML
                        .getBooleanAttribute(IGNORE_SKELETON_ATTR,
                                IGNORE_SKELETON_DEFAULT));
        ignoreQuiltsProperty
                .setValue(loadedXML
                        .getBooleanAttribute(IGNORE_QUILTS_ATTR,
                                IGNORE_QUILTS_DEFAULT));
        assignMassPropsProperty
                .setValue(loadedXML
                        .getBooleanAttribute(ASSIGN_MASS_PROPS_ATTR,
                                ASSIGN_MASS_PROPS_DEFAULT));
    }

    /**
     * A new element is built instead of editing the caller's one. An override must call super
     * first and then add its attributes to xml, or they would be lost.
     */
    protected void saveXMLDetails() {

        xml = new XMLElement();
        xml.setName(exportType);
        xml.setIntAttribute(QUALITY_ATTR, qualityProperty.getValue());
        xml
                .setBooleanAttribute(AUTO_HOLE_FITTING_ATTR,
                        autoHoleFittingProperty.getValue());
        xml
                .setBooleanAttribute(IGNORE_SKELETON_ATTR,
                        ignoreSkeletonProperty.getValue());
        xml.setBooleanAttribute(IGNORE_QUILTS_ATTR,
                ignoreQuiltsProperty.getValue());
        xml.setBooleanAttribute(ASSIGN_MASS_PROPS_ATTR,
                assignMassPropsProperty.getValue());
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * After OK this is the freshly built element; otherwise it is whatever was last passed to
     * showDialog, which may be null.
     */
    public XMLElement getXMLValue() {

        return xml;
    }

    public XMLElement getXMLDefaultValue() {
        return xmlDefault;
    }

    /**
     * @param xmlCustom
     *            if null will set default values
     */
    public void setXMLDefaultValue(XMLElement xmlCustom) {
        // A non-null element is stored as the same object and may lack attributes, which
        // loadXMLDetails covers with the constants. A null argument builds a complete default
        // element named after exportType.
        if (xmlCustom != null) {
            xmlDefault = xmlCustom;
        } else {
            xmlDefault = new XMLElement();
            xmlDefault.setName(exportType);
            xmlDefault.setIntAttribute(QUALITY_ATTR, QUALITY_DEFAULT);
            xmlDefault.setBooleanAttribute(AUTO_HOLE_FITTING_ATTR,
                    AUTO_HOLE_FITTING_DEFAULT);
            xmlDefault.setBooleanAttribute(IGNORE_SKELETON_ATTR,
                    IGNORE_SKELETON_DEFAULT);
            xmlDefault.setBooleanAttribute(IGNORE_QUILTS_ATTR,
                    IGNORE_QUILTS_DEFAULT);
            xmlDefault.setBooleanAttribute(ASSIGN_MASS_PROPS_ATTR,
                    ASSIGN_MASS_PROPS_DEFAULT);
        }
    }
}
