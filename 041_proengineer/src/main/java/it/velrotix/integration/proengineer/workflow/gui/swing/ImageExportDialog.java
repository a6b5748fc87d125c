/*
 * Edits four image export settings (width, height, dots per inch and colour depth) in a modal
 * Swing dialog and stores them as attributes of a nanoxml element. The constructor builds a
 * property table with OK and Cancel buttons, plus a fallback element. showDialog fills the table
 * from the caller's element or that fallback, blocks until the dialog closes, and returns 0 for OK
 * or 1 otherwise. Only OK writes a new element, which getXMLValue then returns. Dots per inch and
 * depth are stored as list keys, not as the numbers shown on screen.
 */
package it.velrotix.integration.proengineer.workflow.gui.swing;

import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoubleProperty;
import it.velrotix.util.props.DoublePropertyImpl;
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
import javax.swing.WindowConstants;

import nanoxml.XMLElement;

public class ImageExportDialog implements DetailsDialog, ActionListener, PropertyChangeListener {

    /**
     * Label strings are looked up once, when the class loads.
     */
    private static final String TITLE_LABEL = ProEngineerNodeManager.getString("proe.imageexport.label.title");

    private static final String IMAGE_CONFIG_LABEL = ProEngineerNodeManager.getString("proe.imageexport.label.imageconfig");

    private static final String WIDTH_LABEL = ProEngineerNodeManager.getString("proe.imageexport.label.width");

    private static final String HEIGHT_LABEL = ProEngineerNodeManager.getString("proe.imageexport.label.height");

    private static final String DPI_LABEL = ProEngineerNodeManager.getString("proe.imageexport.label.dpi");

    private static final String DEPTH_LABEL = ProEngineerNodeManager.getString("proe.imageexport.label.depth");

    /**
     * These attribute names are used both when reading the caller's element and when writing the
     * result, so they must match whatever consumes the saved element.
     */
    public static final String WIDTH_ATTR = "width";

    public static final String HEIGHT_ATTR = "height";

    public static final String DPI_ATTR = "dpi";

    public static final String DEPTH_ATTR = "depth";

    /**
     * These are display labels for the select lists; the stored value is the list key, so key 1 of
     * the depth list shows "24".
     */
    private static final String DEPTH_8 = "8";

    private static final String DEPTH_24 = "24";

    private static final String DPI_100 = "100";

    private static final String DPI_200 = "200";

    private static final String DPI_300 = "300";

    private static final String DPI_400 = "400";

    /**
     * These are fallbacks for attributes missing from a loaded element, and they also build the
     * default element.
     */
    public static final double HEIGHT_DEFAULT = 8.5;

    public static final double WIDTH_DEFAULT = 11.0;

    /**
     * DPI_DEFAULT and DEPTH_DEFAULT are select keys: 0 picks "100" in the dots-per-inch list and 1
     * picks "24" in the depth list.
     */
    public static final int DPI_DEFAULT = 0;

    public static final int DEPTH_DEFAULT = 1;

    private static final int DIALOG_WIDTH = 350;

    private JDialog dialog;

    private JPanel panel;

    /**
     * Holds the outcome of the last showDialog call: 0 after OK, 1 after Cancel or closing the
     * window.
     */
    private int result;

    private JButton okButton;

    private JButton cancelButton;

    /**
     * Read only when the window is first built, so changing it after the first showDialog does not
     * retitle the window.
     */
    private String dialogTitle = TITLE_LABEL;

    /**
     * Becomes the element name of both the default element and the saved element.
     */
    private String exportType;

    private SelectProperty dpiProperty;

    private SelectProperty depthProperty;

    private DoubleProperty widthProperty;

    private DoubleProperty heightProperty;

    /**
     * Holds the element passed to the latest showDialog; it is replaced by a fresh element when OK
     * is pressed.
     */
    private XMLElement xml;

    /**
     * Fills the table when showDialog receives null; setXMLDefaultValue never leaves it null.
     */
    private XMLElement xmlDefault;

    protected Category categoryImage;

    protected CategoryTable categoryPanel;

    /**
     * initComponents must run first because the property objects it creates are needed when values
     * are later loaded.
     */
    public ImageExportDialog(String exportType) {
        this.exportType = exportType;
        initComponents();
        setXMLDefaultValue(null);
    }

    /**
     * The dialog is modal, so setVisible(true) in showDialog blocks until okAction, cancelAction
     * or the window close disposes it. The title falls back to DIALOG_TITLE when dialogTitle is
     * null.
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
     * Returns 0 if OK was pressed and 1 otherwise. The window is created on the first call and
     * reused, so parent only matters then; read the edited values with getXMLValue afterwards.
     */
    public int showDialog(Component parent, XMLElement xml) {

        this.xml = xml;
        // 1 = cancelled, 0 = confirmed with OK
        result = 1;

        if (dialog == null) {
            dialog = createDialog(parent);
            // Keeps the packed height but forces the width to DIALOG_WIDTH.
            dialog.setSize(new Dimension(DIALOG_WIDTH, dialog.getHeight()));
        }

        // Values are reloaded on every call, so edits left by a cancelled run are discarded.
        loadXMLDetails();

        // Returns only after the modal dialog has been disposed.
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

        // The buttons are told apart by the identity of the event source; other sources are
        // ignored.
        if (evt.getSource() == okButton) {
            okAction();
        } else if (evt.getSource() == cancelButton) {
            cancelAction();
        }
    }

    /**
     * result is set before dispose so that showDialog sees 0 once its blocked setVisible call
     * returns.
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

        String[] path = { "imageExportDetails" };

        categoryImage = new Category(path, IMAGE_CONFIG_LABEL);

        // Property names equal the XML attribute names, so loading and saving use one key per
        // setting.
        widthProperty = new DoublePropertyImpl(WIDTH_ATTR, 0.0, 1189.0, WIDTH_LABEL);
        categoryImage.addProperty(widthProperty);

        heightProperty = new DoublePropertyImpl(HEIGHT_ATTR, 0.0, 1189.0, HEIGHT_LABEL);
        categoryImage.addProperty(heightProperty);

        // Keys 0 to 3 pair by position with the labels 100 to 400; the key, not the label, is what
        // gets saved.
        Integer[] keysDPI = { new Integer(0), new Integer(1), new Integer(2), new Integer(3) };
        String[] labelDPI = { DPI_100, DPI_200, DPI_300, DPI_400 };
        dpiProperty = new SelectPropertyImpl(DPI_ATTR, keysDPI, labelDPI, DPI_LABEL);
        categoryImage.addProperty(dpiProperty);

        Integer[] keysDepth = { new Integer(0), new Integer(1) };
        String[] labelDepth = { DEPTH_8, DEPTH_24 };
        depthProperty = new SelectPropertyImpl(DEPTH_ATTR, keysDepth, labelDepth, DEPTH_LABEL);
        categoryImage.addProperty(depthProperty);

        categoryPanel = new CategoryTable();
        categoryPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoryPanel.addCategory(categoryImage);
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

    /**
     * Picks the caller's element, or the default element when that is null, and each missing
     * attribute falls back to its constant. For example, an element holding only width="5" loads
     * width 5, height 8.5, dots-per-inch key 0 and depth key 1.
     */
    private void loadXMLDetails() {

        XMLElement loadedXML;

        if (xml != null) {
            loadedXML = xml;
        } else {
            loadedXML = xmlDefault;
        }

        dpiProperty.setSelectedKey(new Integer(loadedXML.getIntAttribute(DPI_ATTR, DPI_DEFAULT)));
        depthProperty.setSelectedKey(new Integer(loadedXML.getIntAttribute(DEPTH_ATTR, DEPTH_DEFAULT)));
        heightProperty.setValue(loadedXML.getDoubleAttribute(HEIGHT_ATTR, HEIGHT_DEFAULT));
        widthProperty.setValue(loadedXML.getDoubleAttribute(WIDTH_ATTR, WIDTH_DEFAULT));

    }

    private void saveXMLDetails() {

        // A new element is built instead of editing the one passed in, so the caller's element
        // stays unchanged.
        xml = new XMLElement();
        xml.setName(exportType);
        xml.setDoubleAttribute(HEIGHT_ATTR, heightProperty.getValue());
        xml.setDoubleAttribute(WIDTH_ATTR, widthProperty.getValue());
        // The cast relies on the select keys being Integer, as set up in initComponents.
        xml.setIntAttribute(DPI_ATTR, ((Integer) dpiProperty.getSelectedKey()).intValue());
        xml.setIntAttribute(DEPTH_ATTR, ((Integer) depthProperty.getSelectedKey()).intValue());
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }

    /**
     * After OK this is the newly built element; after Cancel it is whatever was passed to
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
        // A non-null element is kept as the same object, even if it lacks some attributes;
        // loadXMLDetails then uses the constants for those.
        if (xmlCustom != null) {
            xmlDefault = xmlCustom;
        } else {
            xmlDefault = new XMLElement();
            xmlDefault.setName(exportType);
            xmlDefault.setDoubleAttribute(HEIGHT_ATTR, HEIGHT_DEFAULT);
            xmlDefault.setDoubleAttribute(WIDTH_ATTR, WIDTH_DEFAULT);
            xmlDefault.setIntAttribute(DPI_ATTR, DPI_DEFAULT);
            xmlDefault.setIntAttribute(DEPTH_ATTR, DEPTH_DEFAULT);
        }
    }
}
