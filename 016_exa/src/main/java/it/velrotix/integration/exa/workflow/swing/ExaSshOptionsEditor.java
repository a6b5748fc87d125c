/*
 * Edits SSH connection settings in a modal Swing dialog that reads from and writes to a nanoxml
 * element. The constructor builds the property table once and installs a built-in default element.
 * Each showDialog call loads either the given element or that default into the properties. It then
 * blocks while the dialog is visible and returns 0 if OK was pressed or 1 otherwise. OK builds a
 * fresh element from the current property values, and callers read it back through getXMLValue. A
 * property-change listener keeps the authentication fields and the X11 fields in step with the
 * selected authentication type and the forwarding flag.
 */
package it.velrotix.integration.exa.workflow.swing;

import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.InternetAddressPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.InternetAddressPropertyEditor;
import it.velrotix.util.props.editor.PasswordPropertyEditor;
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
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nanoxml.XMLElement;

public class ExaSshOptionsEditor implements WindowListener, DetailsDialog,
        ActionListener, PropertyChangeListener {

    /**
     * Labels are resolved through ExaNodeManager once, when the class is initialised, so every
     * editor instance shares the same text.
     */
    private static final String SSH_EDITOR_TITLE = ExaNodeManager
            .getString("exa.label.powerflow.ssh.title");

    private static final String CATEGORY_SSH_OPTIONS = ExaNodeManager
            .getString("exa.label.ssh.options.title");
    private static final String HOSTNAME = ExaNodeManager
            .getString("exa.label.prop.hostname");
    private static final String PORTNUMBER = ExaNodeManager
            .getString("exa.label.prop.portnumber");
    private static final String USERNAME = ExaNodeManager
            .getString("exa.label.prop.username");
    private static final String PASSWORD = ExaNodeManager
            .getString("exa.label.prop.password");
    private static final String KEYFILE_LABEL = ExaNodeManager
            .getString("exa.label.prop.keyfile");
    private static final String PASSPHRASE_LABEL = ExaNodeManager
            .getString("exa.label.prop.passphrase");
    private static final String PASSWD_AUTH_LABEL = ExaNodeManager
            .getString("exa.label.prop.authpasswd");
    private static final String KEYFILE_AUTH_LABEL = ExaNodeManager
            .getString("exa.label.prop.authkeyfile");
    private static final String AUTHTYPE_LABEL = ExaNodeManager
            .getString("exa.label.prop.authtype");
    private static final String REMOTE_WORKING_DIR_LABEL = ExaNodeManager
            .getString("exa.label.prop.remoteworkingdir");
    private static final String X11_FORWARDING_LABEL = ExaNodeManager
    .getString("exa.label.prop.x11.forwarding");
    private static final String X11_HOST_LABEL = ExaNodeManager
    .getString("exa.label.prop.x11.host");
    private static final String X11_PORT_LABEL = ExaNodeManager
    .getString("exa.label.prop.x11.port");
    private static final String X11_COOKIE_LABEL = ExaNodeManager
    .getString("exa.label.prop.x11.cookie");
    /**
     * Applied with setSize only when the dialog is first created, so this size replaces the packed
     * size on the first display.
     */
    private static final int DIALOG_WIDTH = 450;
    private static final int DIALOG_HEIGHT = 300;

    private static final Logger LOGGER = Logger.getLogger(ExaSshOptionsEditor.class.getName());
   
    private String dialogTitle = SSH_EDITOR_TITLE;

    /** modal dialog */
    private JDialog dialog;

    private JPanel panel;

    /**
     * Outcome of the last showDialog call: 0 after OK, 1 after Cancel or when the window is closed
     * any other way.
     */
    private int result;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * Element name written into both the saved element and the built-in default element.
     */
    private String exportType;

    private ExaNode node;

    private InternetAddressPropertyImpl hostnameProperty;
    private IntPropertyImpl portNumberProperty;
    private SelectPropertyImpl<String, String> authTypeProperty;

    private StringPropertyImpl usernameProperty;
    private StringPropertyImpl passwordProperty;
    private FilePropertyImpl keyfileProperty;
    private StringPropertyImpl passphraseProperty;
    private StringPropertyImpl remoteMountPointProperty;
    private BooleanPropertyImpl x11ForwardingProperty;
    private StringPropertyImpl x11HostProperty;
    private IntPropertyImpl x11PortProperty;
    private StringPropertyImpl x11CookieProperty;

    protected CategoryTable categoryPanel;
    protected Category categorySshOptions;

    // keep track when displaying or returning the xml
    protected XMLElement xml;
    // keep track of the default value
    protected XMLElement xmlDefault;
    // the loaded xml, only used in loadXMLDetails()
    protected XMLElement loadedXML;

    /**
     * Category path handed to the Category that groups all SSH properties.
     */
    protected static String[] path = { "exaSshOptionsEditor" };

    /**
     * initComponents must run before setXMLDefaultValue, and setXMLDefaultValue(null) guarantees
     * that xmlDefault is non-null, which loadXMLDetails relies on when no element is passed to
     * showDialog.
     */
    public ExaSshOptionsEditor(String type) {
        this.exportType = type;

        initComponents();
        setXMLDefaultValue(null);
    }

    /**
     * Create the dialog and initialize components
     */
    private JDialog createDialog(Component owner) {
        // Create a modal dialog.
        Window window = SwingUtilities.getWindowAncestor(owner);

        // getWindowAncestor returns null when the owner is not inside a window, and a JDialog
        // built with a null owner is simply ownerless.
        JDialog dialog = new JDialog(window);
        // Being modal makes setVisible(true) in showDialog block until okAction or cancelAction
        // disposes the dialog, so the result can be returned right after it.
        dialog.setModal(true);

        // dispose the dialog when it is closed
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Initialize panel size properly
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(panel, BorderLayout.CENTER);
        // The panel is attached here only once, because the dialog is cached in the field and
        // reused on later calls.
        dialog.pack();

        dialog.setLocationRelativeTo(owner);

        if (dialogTitle != null) {
            dialog.setTitle(dialogTitle);
        } else {
            dialog.setTitle(SSH_EDITOR_TITLE);
        }

        return dialog;
    }

    /**
     * Pass null as xml to show the default values. Result starts at 1, so closing with the window
     * decoration, which only disposes the dialog, reports a cancel.
     */
    public int showDialog(Component owner, XMLElement xml) {
        this.xml = xml;

        // cancelled unless the OK button is pressed
        result = 1;

        // A disposed JDialog can be made visible again, so the dialog built on the first call is
        // reused rather than rebuilt.
        if (dialog == null) {
            dialog = createDialog(owner);
            dialog.setSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));
        }

        // Values are reloaded on every call, so edits abandoned with Cancel do not carry over into
        // the next display.
        loadXMLDetails();

        dialog.setVisible(true);
        return result;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    private void initComponents() {

        panel = new JPanel(new BorderLayout());

        JPanel mainPanel = new JPanel(new GridLayout(1, 4, 10, 10));

        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));

        // categoryPanel is created inside initProperties, so that call must come before expandAll
        // and before the panel is added below.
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

    /**
     * Builds every property with the same defaults that setXMLDefaultValue writes, puts them in
     * one category, and registers this editor as their change listener.
     */
    protected void initProperties() {

        categorySshOptions = new Category(path, CATEGORY_SSH_OPTIONS);
        
        hostnameProperty = new InternetAddressPropertyImpl("hostname", HOSTNAME);
        portNumberProperty = new IntPropertyImpl("portnumber", 22,
                Integer.MAX_VALUE, PORTNUMBER);
        usernameProperty = new StringPropertyImpl("username", USERNAME);

        // Keys and labels pair up by index. The key is what gets stored in the element and
        // compared in propertyChange, while the label is what the user sees.
        String[] authKeys = { "PASSWD", "KEYFILE" };
        String[] authOptions = { PASSWD_AUTH_LABEL, KEYFILE_AUTH_LABEL };
        authTypeProperty = new SelectPropertyImpl<String, String>("authtype",
                authKeys, authOptions, AUTHTYPE_LABEL);

        passwordProperty = new StringPropertyImpl("password", PASSWORD);
        keyfileProperty = new FilePropertyImpl("keyfile", KEYFILE_LABEL);
        passphraseProperty = new StringPropertyImpl("passphrase",
                PASSPHRASE_LABEL);

        remoteMountPointProperty = new StringPropertyImpl("remotemountpoint",
        		REMOTE_WORKING_DIR_LABEL);  

        // Forwarding starts off, so the three X11 fields below are disabled to match. Only a
        // change to this flag re-enables them.
        x11ForwardingProperty = new BooleanPropertyImpl("xforwarding",false, X11_FORWARDING_LABEL);
        x11HostProperty = new StringPropertyImpl("x11host", "",
        		X11_HOST_LABEL);
        x11PortProperty = new IntPropertyImpl("x11port", 6000,
                6000, Integer.MAX_VALUE, X11_PORT_LABEL);
        x11CookieProperty = new StringPropertyImpl("x11cookie",
        		"", X11_COOKIE_LABEL);
        
        x11HostProperty.setEnabled(false);
        x11PortProperty.setEnabled(false);
        x11CookieProperty.setEnabled(false);
        
        // set properties' editor
        hostnameProperty.setEditor(new InternetAddressPropertyEditor());

        // Password and passphrase are drawn with the password renderer and editor, and they go to
        // and from the element in ciphered form.
        passwordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
        passwordProperty.setEditor(new PasswordPropertyEditor());
        passphraseProperty.setRenderer(StringPropertyImpl
                .getPasswordRenderer());
        passphraseProperty.setEditor(new PasswordPropertyEditor());

        // Organize properties
        categorySshOptions.addProperty(hostnameProperty);
        categorySshOptions.addProperty(portNumberProperty);
        categorySshOptions.addProperty(authTypeProperty);
        categorySshOptions.addProperty(usernameProperty);
        categorySshOptions.addProperty(passwordProperty);
        categorySshOptions.addProperty(keyfileProperty);
        categorySshOptions.addProperty(passphraseProperty);
        categorySshOptions.addProperty(remoteMountPointProperty);
        categorySshOptions.addProperty(x11ForwardingProperty);
        categorySshOptions.addProperty(x11HostProperty);
        categorySshOptions.addProperty(x11PortProperty);
        categorySshOptions.addProperty(x11CookieProperty);
        
        // set visibility
        passwordProperty.setVisible(true);
        // The starting visibility matches the PASSWD default. propertyChange switches it when the
        // selected key changes.
        keyfileProperty.setVisible(false);
        passphraseProperty.setVisible(false);

        // display categories
        categoryPanel = new CategoryTable();
        categoryPanel
                .setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        categoryPanel.addCategory(categorySshOptions);
        // Listeners are added after all properties exist, so a change event never reaches a
        // property that has not been built. Only the auth type and forwarding sources are acted
        // on, and events from the others fall through.
        hostnameProperty.addPropertyChangeListener(this);
        portNumberProperty.addPropertyChangeListener(this);
        usernameProperty.addPropertyChangeListener(this);
        passwordProperty.addPropertyChangeListener(this);
        keyfileProperty.addPropertyChangeListener(this);
        passphraseProperty.addPropertyChangeListener(this);
        authTypeProperty.addPropertyChangeListener(this);
        x11ForwardingProperty.addPropertyChangeListener(this);
    }

    /**
     * Events are told apart by comparing their source with the two buttons by reference.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == okButton) {
            okAction();
        } else if (evt.getSource() == cancelButton) {
            cancelAction();
        }
    }

    private void okAction() {
        // Set before saveXMLDetails and dispose, so showDialog, which resumes once the modal
        // dialog closes, returns 0.
        result = 0;
        // The save replaces the xml field, so getXMLValue afterwards returns the new element
        // rather than the one passed to showDialog.
        saveXMLDetails();
        dialog.dispose();
    }

    /**
     * Leaves the xml field as it was given to showDialog, which may be null.
     */
    private void cancelAction() {
        result = 1;
        dialog.dispose();
    }

    /**
     * <p>Loads the xml detail to the dialog.</p>
     * <p><code>loadedXML</code> is the xml
     * used to load the data into the dialog.</p>
     */
    protected void loadXMLDetails() {
        // Precondition: xmlDefault is non-null, which the constructor guarantees. A missing
        // attribute falls back on the same value the built-in defaults use, so a partial element
        // still fills every field.
        if (xml != null) {
            loadedXML = xml;
        } else {
            loadedXML = xmlDefault;
        }

        // Falls back on localhost, as the built-in defaults do. An unparsable value is logged and
        // the property keeps its previous value.
        String hostnameAttr = loadedXML.getStringAttribute("hostname", "localhost");
        try {
            hostnameProperty.setValue(InternetAddress.parse(hostnameAttr));
        } catch (AddressException ae) {
            LOGGER.log(Level.SEVERE, ae.getMessage(), ae);
        }
        // If the element has no portnumber attribute, 22 is used. For example, an element with
        // only hostname set loads port 22 and auth type PASSWD.
        portNumberProperty.setValue(loadedXML.getIntAttribute("portnumber",22));
        usernameProperty.setValue(loadedXML.getStringAttribute("username", ""));   
        // An unknown key string is handed to setSelectedKey unchanged, and propertyChange changes
        // visibility only for PASSWD or KEYFILE.
        authTypeProperty.setSelectedKey(loadedXML.getStringAttribute("authtype","PASSWD"));
        // Stored secrets are loaded in ciphered form, matching getCipheredValue in saveXMLDetails.
        passwordProperty.setCipheredValue(loadedXML.getStringAttribute("password", ""));
        // A missing keyfile attribute becomes new File(""), and saveXMLDetails writes it back
        // through getValueAsText.
        keyfileProperty.setValue(new File(loadedXML.getStringAttribute(
                "keyfile", "")));
        passphraseProperty.setCipheredValue(loadedXML
                .getStringAttribute("passphrase", ""));
        remoteMountPointProperty.setValue(loadedXML
                .getStringAttribute("remotemountpoint", ""));
        x11ForwardingProperty.setValue(loadedXML
                .getBooleanAttribute("xforwarding", false));
        x11HostProperty.setValue(loadedXML
                .getStringAttribute("x11host", ""));
        x11PortProperty.setValue(loadedXML
                .getIntAttribute("x11port", 6000));
        x11CookieProperty.setValue(loadedXML
                .getStringAttribute("x11cookie", ""));

    }

    /** Save the xml details from the dialog to the xml.*/
    protected void saveXMLDetails() {
        // A new element is built on every save, so attributes of the loaded element that this
        // editor does not know are not kept.
        xml = new XMLElement();

        xml.setName(exportType);

        InternetAddress[] addrs = hostnameProperty.getValue();
        // InternetAddress.toString joins the addresses with commas, which InternetAddress.parse in
        // loadXMLDetails splits again. For example, a single address loaded from "localhost" is
        // written back as "localhost".
        xml.setStringAttribute("hostname",InternetAddress.toString(addrs));
        xml.setIntAttribute("portnumber", portNumberProperty.getValue());
        xml.setStringAttribute("username", usernameProperty.getValue());
        // Every field is written whatever its visibility, so the password and the key file are
        // both kept whichever auth type is selected.
        xml.setStringAttribute("authtype", authTypeProperty.getSelectedKey());
        // The stored key is the ciphered form, not the plain text shown in the editor.
        xml.setStringAttribute("password", passwordProperty.getCipheredValue());
        xml.setStringAttribute("keyfile", keyfileProperty.getValueAsText());
        xml.setStringAttribute("passphrase",passphraseProperty.getCipheredValue());
        xml.setStringAttribute("remotemountpoint",remoteMountPointProperty.getValue());
        xml.setBooleanAttribute("xforwarding", x11ForwardingProperty.getValue());
        xml.setStringAttribute("x11host", x11HostProperty.getValue());
        xml.setIntAttribute("x11port", x11PortProperty.getValue());
        xml.setStringAttribute("x11cookie", x11CookieProperty.getValue());
    }

    // ///////
    // events
    // ///////

    public void propertyChange(PropertyChangeEvent evt) {
        // Any exception from the visibility or enabling calls is logged, so it does not propagate
        // back to the property that fired the event.
        try {
        	// show the fields of the selected authentication type and
        	// enable the X11 fields only when forwarding is on
        	if(evt.getSource().equals(authTypeProperty)){
        		// The key is compared rather than the label, because labels come from resources
        		// and the keys are fixed strings.
        		if("PASSWD".equals(authTypeProperty.getSelectedKey())){
        			passwordProperty.setVisible(true);
        			keyfileProperty.setVisible(false);
        			passphraseProperty.setVisible(false);
        		}else if("KEYFILE".equals(authTypeProperty.getSelectedKey())){
        			passwordProperty.setVisible(false);
        			keyfileProperty.setVisible(true);
        			passphraseProperty.setVisible(true);
        		}
        	}else if(evt.getSource().equals(x11ForwardingProperty)){
        		// All three X11 fields follow the flag together. For example, ticking forwarding
        		// enables host, port and cookie, and clearing it disables them again.
        		x11HostProperty.setEnabled(x11ForwardingProperty.getValue());
        		x11PortProperty.setEnabled(x11ForwardingProperty.getValue());
        		x11CookieProperty.setEnabled(x11ForwardingProperty.getValue());
        	}
            
        } catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} 

    }

    /** Return the xml value */
    public XMLElement getXMLValue() {
        // Null until OK is pressed or showDialog is called. After OK it is the freshly built
        // element, and after Cancel it is whatever element was passed to showDialog.
        return xml;
    }

    /** Return the xml default value */
    public XMLElement getXMLDefaultValue() {
        return xmlDefault;
    }

    /**
     * <p>Sets the default xml to load to dialog.</p>
     * <p><code>xmlDefault</code> can be null to use the integration default value.</p>
     * 
     * @param xmlDefault the default xml, or null for the built-in defaults
     */
    public void setXMLDefaultValue(XMLElement xmlDefault) {
        // A caller-supplied default is stored as given. Attributes it lacks are still filled by
        // the fallbacks in loadXMLDetails.
        if (xmlDefault != null) {
            this.xmlDefault = xmlDefault;
        } else {
            // exportType has already been set by the constructor before this runs, so the default
            // element gets the right name.
            this.xmlDefault = new XMLElement();
            this.xmlDefault.setName(exportType);
            this.xmlDefault.setStringAttribute("hostname", "localhost");
            this.xmlDefault.setIntAttribute("portnumber", 22);
            this.xmlDefault.setStringAttribute("username", "");
            this.xmlDefault.setStringAttribute("authtype", "PASSWD");
            this.xmlDefault.setStringAttribute("password","");
            this.xmlDefault.setStringAttribute("keyfile", "");
            this.xmlDefault.setStringAttribute("passphrase", "");
            this.xmlDefault.setStringAttribute("remotemountpoint","");
            this.xmlDefault.setBooleanAttribute("xforwarding",false);
            this.xmlDefault.setStringAttribute("x11host","");
            this.xmlDefault.setIntAttribute("x11port",6000);
            this.xmlDefault.setStringAttribute("x11cookie","");
        }
    }

    // ///////////////////////////////////
    // Unneeded WindowEvents
    // ///////////////////////////////////
    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public ExaNode getNode() {
        return node;
    }

    public void setNode(ExaNode node) {
        this.node = node;
    }
}
