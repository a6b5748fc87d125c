/*
 * Provides the Swing editor for a send-mail workflow node, built as a sheet of typed properties in
 * three categories: general, SMTP and advanced. loadData copies the node's settings into the
 * properties and saveData writes them back. Toolbar actions let the user edit the mail body file
 * in a code editor pad, or send a test mail on a background thread. During the test, JavaMail's
 * debug output and the progress messages go through a logger into a progress window.
 * propertyChange keeps the port in step with the security mode and turns the test action on or off
 * as the address and port fields change.
 */
package it.velrotix.integration.sendmail.workflow.gui.swing;

import com.sun.mail.smtp.SMTPMessage;

import it.velrotix.integration.sendmail.workflow.SendMailNode;
import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FileSizePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.InternetAddressPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.TimerPropertyImpl;
import it.velrotix.util.props.editor.EmailAddressPropertyEditor;
import it.velrotix.util.props.editor.PasswordPropertyEditor;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.CodeEditorPad;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/** Classe che crea  l'editor grafico per il nodo SendMail.
 * <BR> I campi editabili sono quelli esposti nella classe SendMailNode
 */
public class SendMailGNodeEditor extends IntegrationNodeEditor<SendMailNode>
    implements PropertyChangeListener {

    /**
     * Each display string is looked up by key through SendMailNodeManager once, when the class
     * loads, so a key is not read again while an editor is open.
     */
    private static final String TITLE = SendMailNodeManager.getString("sendmail.label.title");
    private static final String NAME_LABEL = SendMailNodeManager.getString("sendmail.label.name");
    private static final String EDIT_LABEL = SendMailNodeManager.getString("sendmail.label.edit");
    private static final String TEST_SENDMAIL_LABEL = SendMailNodeManager.getString("sendmail.label.test");
    private static final String TEST_SENDMAIL_TITLE = SendMailNodeManager.getString("sendmail.label.test.title");
    private static final String TEST_SENDMAIL_END = SendMailNodeManager.getString("sendmail.label.test.end");
    private static final String FROM_NAME_LABEL = SendMailNodeManager.getString("sendmail.label.fromname");
    private static final String TO_NAME_LABEL = SendMailNodeManager.getString("sendmail.label.toname");
    private static final String SMTP_NAME_LABEL = SendMailNodeManager.getString("sendmail.label.smtpname");
    private static final String PORT_LABEL = SendMailNodeManager.getString("sendmail.label.port");
    private static final String USERNAME_LABEL = SendMailNodeManager.getString("sendmail.label.username");
    private static final String PASSWORD_LABEL = SendMailNodeManager.getString("sendmail.label.password");
    private static final String SUBJECT_LABEL = SendMailNodeManager.getString("sendmail.label.subject");
    private static final String MAX_NUM_LABEL = SendMailNodeManager.getString("sendmail.label.maxnumber");
    private static final String MAX_DES_LABEL = SendMailNodeManager.getString("sendmail.label.maxdesigne");
    private static final String MININTERVAL_LABEL = SendMailNodeManager.getString("sendmail.label.mininterval");
    private static final String MAX_SIZE_LABEL = SendMailNodeManager.getString("sendmail.label.maxsize");
    private static final String ZIP_ATTACH_LABEL = SendMailNodeManager.getString("sendmail.label.zip");
    private static final String NOTIFICATION_LABEL = SendMailNodeManager.getString("sendmail.label.notification");
    private static final String PRIORITY_LABEL = SendMailNodeManager.getString("sendmail.label.priority");
    private static final String TIMEOUT_LABEL = SendMailNodeManager.getString("sendmail.label.timeout");
    private static final String EMAIL_BODY = SendMailNodeManager.getString("sendmail.label.email.body");
    private static final String MAIL_SENDING_LABEL = SendMailNodeManager.getString("sendmail.label.mailsending");
    private static final String MAIL_SENT_LABEL = SendMailNodeManager.getString("sendmail.label.mailsent");
    private static final String MAIL_DISCONNECT = SendMailNodeManager.getString("sendmail.label.disconnecting");
    private static final String MAIL_CONNECT = SendMailNodeManager.getString("sendmail.label.connecting");
    private static final String UNKNOWN_HOST = SendMailNodeManager.getString("sendmail.error.unknownhost");
    private static final String TIMEOUT_EXCEEDED = SendMailNodeManager.getString("sendmail.warning.timeout");
    private static final String AUTH_FAILED = SendMailNodeManager.getString("sendmail.error.authentication.failed");
    private static final String ERROR_EDITING_SCRIPT_LABEL =
        SendMailNodeManager.getString("sendmail.error.editing.script");
    private static final String SSLTLS_LABEL = SendMailNodeManager.getString("sendmail.label.security.protocol");
    private static final String HELP_PAGE = SendMailNodeManager.getString("sendmail.help");
    private static final String ADVANCED_TITLE = SendMailNodeManager.getString("sendmail.label.advanced.title");
    private static final String SMTP_TITLE = SendMailNodeManager.getString("sendmail.label.smtp.title");
	/**
	 * The category names reuse the section titles, so each category heading in the table shows the
	 * same text as its title string.
	 */
	private static final String CATEGORY = TITLE;
    private static final String CATEGORY_ADVANCED = ADVANCED_TITLE;
    private static final String CATEGORY_SMTP = SMTP_TITLE;
	/**
	 * These three public labels are the texts shown for the security keys "NONE", "TLS" and "SSL"
	 * that initJHead pairs with them.
	 */
	public static final String TLS_LABEL = SendMailNodeManager.getString("sendmail.label.security.tls");
	public static final String SSL_LABEL = SendMailNodeManager.getString("sendmail.label.security.ssl");
	public static final String NONE_LABEL = SendMailNodeManager.getString("sendmail.label.security.none");
	
	/**
	 * This socket factory class name is set on the session only when the test runs in SSL mode.
	 */
	final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    /**
     * The toolbar icons for the edit-body and test-send actions.
     */
    private static final Icon ICON_EDIT =
        SendMailNodeManager.getIcon("sendmail.icon.edit.24");
    private static final Icon ICON_TEST =
        SendMailNodeManager.getIcon("sendmail.icon.test.24");
		
		
    /**
     * Each property below holds one of the node's settings while the editor is open; loadData
     * fills them and saveData copies them back to the node.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private StringPropertyImpl fromProperty;
    private StringPropertyImpl toProperty;
    private InternetAddressPropertyImpl smtpProperty;
    private IntPropertyImpl portProperty;
    private StringPropertyImpl usernameProperty;
    private StringPropertyImpl passwordProperty;
    private StringPropertyImpl subjectProperty;
    private IntPropertyImpl maxNumberProperty;
    private IntPropertyImpl maxDesigneProperty;
    private TimerPropertyImpl minIntervalProperty;
    private FileSizePropertyImpl maxSizeProperty;
    private BooleanPropertyImpl zipAttachProperty;
    private BooleanPropertyImpl notificationProperty;
    private BooleanPropertyImpl priorityProperty;
    private SelectPropertyImpl<String, String> isSSLTLSProperty;
    private TimerPropertyImpl timeoutProperty;
    
    
    /**
     * The table that shows all three categories; saveData calls stopEditing on it before reading
     * any value.
     */
    private CategoryTable propertyPanel;

    /**
     * Both actions are created in the constructor, before initJHead adds them to the toolbar and
     * before propertyChange toggles the test action.
     */
    private Action editMailAction;
    private Action testMailAction;


	/**
	 * Returns null, so this node's editor builds no data output connector editor.
	 */
	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		return null;
	}


    /**
     * Passes the help page key to the base editor, then creates the toolbar actions.
     */
    public SendMailGNodeEditor() {
    	super(HELP_PAGE);
        initActions();
    }

	
	public String getTitle() {
		return TITLE;
	}

    private void initActions() {
        editMailAction = new EditMailAction();
        testMailAction = new TestMailAction();
    }
    
    /**
     * Public access to the node being edited, which the test thread uses to read the body charset.
     */
    public SendMailNode getSendMailNode() {
    	return getNode();
    }


    /**
     * The port mapping that propertyChange applies: 25 for NONE, 587 for TLS and 465 for SSL.
     */
    private void refreshIsSSLTSL() {
		if (isSSLTLSProperty.getSelectedKey().equals("NONE")) {
			portProperty.setValue(25);
			} else if (isSSLTLSProperty.getSelectedKey().equals("TLS")) {
			portProperty.setValue(587);
			} else {
			portProperty.setValue(465);
			}
    }
    

    /**
     * Builds the head panel as a single grid-bag cell that holds the property table, then adds the
     * edit and test actions to the toolbar.
     */
    @Override
    protected void initJHead() {
    	super.initJHead();
    	getHead().setLayout(new GridBagLayout());
    	getHead().setBorder(BorderFactory.createEmptyBorder());
    	// All three categories share the same path and differ only in their display name.
    	String[] path = new String[] {"sendMailNode"};
    	Category category = new Category(path,CATEGORY);
    	Category categoryAdvanced = new Category(path,CATEGORY_ADVANCED);
    	Category categorySMTP = new Category(path,CATEGORY_SMTP);
    	nameProperty = new StringPropertyImpl("name",NAME_LABEL);
    	descriptionProperty = new StringPropertyImpl("description",DESCRIPTION_LABEL);
    	fromProperty = new StringPropertyImpl("fromcontact",FROM_NAME_LABEL);
    	toProperty = new StringPropertyImpl("tocontact",TO_NAME_LABEL);
    	smtpProperty = new InternetAddressPropertyImpl("smtpaddress",SMTP_NAME_LABEL);
    	usernameProperty = new StringPropertyImpl("user",USERNAME_LABEL);
    	passwordProperty = new StringPropertyImpl("password",PASSWORD_LABEL);
    	subjectProperty = new StringPropertyImpl("subject",SUBJECT_LABEL);
    	portProperty = new IntPropertyImpl("port",0,0,65536,PORT_LABEL);
    	maxNumberProperty = new IntPropertyImpl("maxnum",0,0,Integer.MAX_VALUE,MAX_NUM_LABEL);
    	maxDesigneProperty = new IntPropertyImpl("maxdes",0,0,Integer.MAX_VALUE,MAX_DES_LABEL);
    	minIntervalProperty = new TimerPropertyImpl("mininterval",MININTERVAL_LABEL);
    	maxSizeProperty = new FileSizePropertyImpl("maxsize",MAX_SIZE_LABEL,1,1,0,1024,156,-1);
    	zipAttachProperty = new BooleanPropertyImpl("zipped",ZIP_ATTACH_LABEL);
    	notificationProperty = new BooleanPropertyImpl("notification",NOTIFICATION_LABEL);
    	priorityProperty = new BooleanPropertyImpl("priority",PRIORITY_LABEL);
    	timeoutProperty = new TimerPropertyImpl("timeout",TIMEOUT_LABEL);

    	descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
    	descriptionProperty.setEditor(new TextPropertyEditor());
    	
    	fromProperty.setEditor(new EmailAddressPropertyEditor());
    	toProperty.setEditor(new EmailAddressPropertyEditor());
    	
    	// The keys and labels pair up by position: NONE with NONE_LABEL, TLS with TLS_LABEL and
    	// SSL with SSL_LABEL. The keys are what propertyChange, saveData and the test thread
    	// compare against.
    	String[] key = { "NONE","TLS","SSL"};
		String[] options = {  NONE_LABEL,TLS_LABEL,SSL_LABEL };
		isSSLTLSProperty = new SelectPropertyImpl<String, String>("SSL-TLS", key, options, SSLTLS_LABEL);
    	
    	// Only the fields that decide whether a test can run, and the security mode that drives
    	// the port, report changes to propertyChange.
    	fromProperty.addPropertyChangeListener(this);
    	toProperty.addPropertyChangeListener(this);
    	smtpProperty.addPropertyChangeListener(this);
    	portProperty.addPropertyChangeListener(this);
    	isSSLTLSProperty.addPropertyChangeListener(this);    	
    	    	
    	descriptionProperty.setEditor(new TextPropertyEditor());
    	descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		
    	// The password is shown through a password renderer and editor and is moved in and out of
    	// the node in ciphered form.
    	passwordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
    	passwordProperty.setEditor(new PasswordPropertyEditor());
		
		// First property panel:
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(fromProperty);
		category.addProperty(toProperty);
		category.addProperty(subjectProperty);
		categorySMTP.addProperty(smtpProperty);
		categorySMTP.addProperty(isSSLTLSProperty);
		categorySMTP.addProperty(portProperty);
	    categorySMTP.addProperty(usernameProperty);
		categorySMTP.addProperty(passwordProperty);
		categoryAdvanced.addProperty(maxNumberProperty);
		categoryAdvanced.addProperty(maxDesigneProperty);
		categoryAdvanced.addProperty(minIntervalProperty);
		categoryAdvanced.addProperty(maxSizeProperty);
		categoryAdvanced.addProperty(zipAttachProperty);
		categoryAdvanced.addProperty(notificationProperty);
		categoryAdvanced.addProperty(priorityProperty);
		categoryAdvanced.addProperty(timeoutProperty);
		    	
		propertyPanel = new CategoryTable();
		// EXPAND_ALL opens every category when the table first appears.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categorySMTP);
        propertyPanel.addCategory(categoryAdvanced);
		

        // The table sits at grid column 0, row 1 and fills both directions with weight 1, so it
        // grows with the head panel.
        UIComponent.constrain(getHead(), propertyPanel, 
                0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
        
        
        addActionToToolbar(editMailAction);
        addActionToToolbar(testMailAction);

    	
    }
    
    @Override
	protected void loadData() {  	
		super.loadData();
        SendMailNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        usernameProperty.setValue(node.getUsername());
        // setCipheredValue takes the node's stored form as it is; saveData returns it with
        // getCipheredValue, so the password round-trips in the same form.
        passwordProperty.setCipheredValue(node.getPassword());
        subjectProperty.setValue(node.getSubject());
        maxNumberProperty.setValue(node.getMaxNumberValue());
        maxDesigneProperty.setValue(node.getMaxNumberDesigne());
        minIntervalProperty.setValue(node.getMinInterval());
        maxSizeProperty.setValue(node.getMaxsize());
        zipAttachProperty.setValue(node.isZipAttach());
        notificationProperty.setValue(node.isNotificationSetted());
        priorityProperty.setValue(node.isPrioritySetted());
        timeoutProperty.setValue(node.getTimer());
        isSSLTLSProperty.setSelectedKey(node.getSSLTLS());
        // Set after the security mode, whose change resets the port.
        portProperty.setValue(node.getPortValue());
    	// From, to and SMTP address are loaded last; each of them has this editor as a listener.
    	fromProperty.setValue(node.getFromAddress());
    	toProperty.setValue(node.getToAddress());
    	smtpProperty.setValue(node.getSMTPAddress());
    }


    /**
     * Copies every property value back into the node.
     */
    @Override
	protected void saveData() throws WorkflowModelVetoException {
    	super.saveData();
    	SendMailNode node = getNode();
        // stopEditing runs first so that a value still open in a table cell is committed before it
        // is read.
        propertyPanel.stopEditing();
        node.setPortValue(portProperty.getValue());
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setTimer((Object[])timeoutProperty.getValue());
        node.setSubject(subjectProperty.getValue());
        node.setMaxNumberValue(maxNumberProperty.getValue());
        node.setMaxNumberDesigne(maxDesigneProperty.getValue());
        node.setMinInterval((Object[])minIntervalProperty.getValue());
        node.setMaxsize((Object[])maxSizeProperty.getValue());
        node.setZipAttach(zipAttachProperty.getValue());
        node.setNotificationSetted(notificationProperty.getValue());
        node.setPrioritySetted(priorityProperty.getValue());
        node.setSSLTLS(isSSLTLSProperty.getSelectedKey());
        node.setUsername(usernameProperty.getValue());
        // The password goes back in ciphered form, matching how loadData read it.
        node.setPassword(passwordProperty.getCipheredValue());
        node.setSmtpAccount(smtpProperty.getValue());
        node.setFromContact(fromProperty.getValue());
        node.setToContact(toProperty.getValue());
    }


    /**
     * Toolbar action that opens the mail body in a code editor pad.
     */
    private class EditMailAction extends AbstractAction {
        public EditMailAction() {
            super(EDIT_LABEL,ICON_EDIT);
            putValue(SHORT_DESCRIPTION, EDIT_LABEL);
        }
        public void actionPerformed(ActionEvent evt) {
            try {
                // saveData runs first, so the node holds the current field values, such as the
                // name used in the pad title, before the body is edited.
                saveData();
                editScript(SwingUtils.actionEventInvoker(evt));
            } catch (OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                    ex.toString(), 
                    ERROR_EDITING_SCRIPT_LABEL,
                    JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                    ex.toString(), 
                    ERROR_EDITING_SCRIPT_LABEL,
                    JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Error editing mail",ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
                    ex.toString(), 
                    ERROR_EDITING_SCRIPT_LABEL,
                    JOptionPane.ERROR_MESSAGE);
            } 
            
        }
    }
    
    /**
     * Toolbar action that runs a test send. propertyChange enables or disables it.
     */
    private class TestMailAction extends AbstractAction {
        
    	  public TestMailAction() {
    		  super(TEST_SENDMAIL_LABEL,ICON_TEST);
    		  putValue(SHORT_DESCRIPTION, TEST_SENDMAIL_LABEL);
    	  }
    	
    	  public void actionPerformed(ActionEvent e) {
    	    // The component that fired the event becomes the parent of the progress window.
    	    testSendMail(SwingUtils.actionEventInvoker(e));
    	  }
    }


    /**
     * Opens the body file in a CodeEditorPad, using the node's stored charset when the file
     * already exists, so a new body starts empty. The file is written back only when the pad
     * returns 1. The charset and line separator the pad ends with are then stored on the node. The
     * finally block clears the pad and invalidates the node on every path, even when opening or
     * saving fails.
     */
    private void editScript(Component parent) throws OutOfMemoryError, Throwable {
    	SendMailNode node = getNode();
        File scriptFile = node.getBodyFile();
        CodeEditorPad scriptPad = new CodeEditorPad();
        try {
            if (scriptFile.exists()) {
                //recuperare l'encoding
                scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
            } 
            int result  = scriptPad.showScriptPad(parent,  EMAIL_BODY + ": " + node.getName(), getClass().getName()) ;
            if ( result == 1  ) {
                //rimettere l'encoding
                scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(), scriptPad.getLineSeparator());
            	// displayName of the pad's charset is stored, and the next openFile passes it to
            	// Charset.forName.
            	node.setCharset(scriptPad.getCharset().displayName());
            	node.setTermination(scriptPad.getLineSeparator());
            }
        }
        finally {
            scriptPad.clear();
            node.invalidate();
        }
    }
    
    /**
     * Sends a test mail on a SendMailThread while an ATWindow shows the log. The workflow logger
     * is switched to this window for the duration of the test.
     */
    private void testSendMail(Component parent) {
    	ATWindow dialog = new ATWindow(parent, TEST_SENDMAIL_TITLE, SendMailNode.ICON24);
    	Logger logger = Logger.getLogger("it.velrotix.procint.workflow");
		dialog.reset();
		LogHandler handler = dialog.getHandler();
        // The logger's level and parent-handler flag are saved here so they can be restored after
        // show returns.
        Level oldLevel = logger.getLevel();
        boolean oldUseParentHandlers = logger.getUseParentHandlers();
        // Level.ALL lets every record through to the dialog's handler. Turning off parent handlers
        // keeps these records out of the logger's parent handlers.
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		Thread thread = new SendMailThread(dialog, logger);
		// Registering the thread with the window lets the abort button interrupt it, and
		// SendMailThread.interrupt also closes the transport.
		dialog.setInterruptableThread(thread);
		dialog.setAbortEnabled(true);
		thread.start();
        dialog.show();
        // rimuovere l'handler dal logger in modo da disattivare la
        // redirezione e da liberare la memoria
		logger.removeHandler(handler);
		logger.setLevel(oldLevel);
		logger.setUseParentHandlers(oldUseParentHandlers);
    }
    
	/**
	 * Reacts to changes from the from, to, SMTP, port and security-mode properties.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Picking a security mode overwrites the port: NONE gives 25, TLS gives 587 and SSL gives 465.
		// Any port typed earlier is discarded.
		if (evt.getSource().equals(isSSLTLSProperty)) {
			refreshIsSSLTSL();
		}

		// The test action is disabled when from or to is the empty string, the SMTP value is null
		// or has length 0, or the port is 0 or less. A null from or to value does not disable it.
		// For example, an SMTP address, a recipient and port 587 enable the test, and clearing the
		// recipient disables it again.
		if ((fromProperty.getValue() != null && fromProperty.getValue().equals(""))
				|| (toProperty.getValue() != null && toProperty.getValue().equals(""))
				|| smtpProperty.getValue() == null
				|| (smtpProperty.getValue() != null && smtpProperty.getValue().length== 0)
				|| portProperty.getValue() <= 0) {
			testMailAction.setEnabled(false);
		} else
			testMailAction.setEnabled(true);

	}

    /**
     * Classe relativa al thread di 
     * prova dell'invio della mail. 
     */
    private class SendMailThread extends Thread {
    	
    	/**
    	 * The progress window and logger come from testSendMail; the thread reports only through
    	 * them.
    	 */
    	private final ATWindow dialog;
		private final Logger logger;
		
	    private Session session = null;
	    /**
	     * The transport is a field, not a local, so that interrupt can close it from another
	     * thread.
	     */
	    private Transport transport = null;
	    /**
	     * Holds the security provider removed before connecting, so that the finally block can add
	     * it back; it stays null if no such provider was registered.
	     */
	    private Provider provider;
	    
	    public SendMailThread(ATWindow dialog, Logger logger) {
	    	this.dialog = dialog;
	    	this.logger = logger;				
	    }
    	/**
    	 * Builds the JavaMail session properties from the editor's current field values, not from
    	 * the node, so unsaved edits are tested too. It then builds a one-part message with fixed
    	 * test text, connects, sends and logs each step. The finally block closes the transport,
    	 * restores the provider and ends the window's event on every outcome, including after the
    	 * catch blocks return.
    	 */
    	public void run() {
			dialog.startEvent();
			dialog.getStatusProgressBar().setIndeterminate(true);
			
	        Properties props = new Properties();	     
	        
	        String subject="modeFRONTIER Sendmail node test";
	        String bodyText="This is a test e-mail sent by the modeFRONTIER Sendmail node.\n" +
		      			"If you received this e-mail your server and authentication settings are correct.";

	        // The node's body charset is used for the MIME charset property, the personal names in
	        // the addresses, the subject and the body text.
	        String charsetName = getSendMailNode().getCharset();       
	        
	        props.setProperty("mail.smtp.host", smtpProperty.getValueAsText());
	        props.setProperty("mail.smtp.port", portProperty.getValueAsText());
	        Object[] timeoutValues = (Object[])timeoutProperty.getValue();
			// The timeout in milliseconds is the product of the timer value's first two elements
			// times 1000. For example, elements 2 and 60 give 120000 ms.
			int timeout = ((Integer)timeoutValues[0]).intValue() * ((Integer)timeoutValues[1]).intValue() * 1000;
			// A product of zero falls back to 180000 ms, and this single value sets both the read
			// timeout and the connection timeout.
			if (timeout == 0) {
				timeout = 3 * 60 * 1000; // Minuti x secondi x ms ==> 3 min
			}
	        props.setProperty("mail.smtp.timeout", Integer.toString(timeout));
	        props.setProperty("mail.smtp.connectiontimeout", Integer.toString(timeout));
	        // MimeUtility.mimeCharset turns the Java charset name into the name used in MIME
	        // headers.
	        props.setProperty("mail.mime.charset",MimeUtility.mimeCharset(charsetName));
		
		
	        // Connessione SSL/TLS
	        String isSSLTLS = isSSLTLSProperty.getSelectedKey();
			// SSL mode opens the connection through the SSL socket factory on the chosen port,
			// with fallback to a plain socket turned off.
			if ((isSSLTLS.equalsIgnoreCase("SSL"))) {
	            props.setProperty( "mail.smtp.socketFactory.class",SSL_FACTORY);
	            props.setProperty( "mail.smtp.socketFactory.fallback", "false");
	            props.setProperty( "mail.smtp.socketFactory.port", portProperty.getValueAsText());
			}
			// TLS mode turns on STARTTLS and makes it required, so the session does not continue
			// without it. NONE sets neither group of properties.
			if ((isSSLTLS.equalsIgnoreCase("TLS"))) {
	            props.setProperty( "mail.smtp.starttls.enable", "true");
	            props.setProperty( "mail.smtp.starttls.required", "true");
			}
	        // Authentication is turned on only when neither username nor password equals the empty
	        // string. The authenticator reads both fields when JavaMail asks for them.
	        if (!"".equals(usernameProperty.getValue()) && !"".equals(passwordProperty.getValue())) {
	            props.put("mail.smtp.auth", "true");
	            session = Session.getInstance(props,
	                new Authenticator() {
	                    protected PasswordAuthentication getPasswordAuthentication() {
	                        return new PasswordAuthentication(
	                            usernameProperty.getValue(),
	                            passwordProperty.getValue());
	                    }
	                });
	        }
	        else {
	        	session = Session.getInstance(props);
	        }
	                    
		    // With debug on, JavaMail writes its protocol exchange to SmtpLogStream, which
		    // forwards each line to the logger and so to the progress window.
		    session.setDebug(true);
		    session.setDebugOut(new SmtpLogStream(logger));

		    try {
		        transport = session.getTransport("smtp");
		        SMTPMessage msg = new SMTPMessage(session);

		        // The from text is parsed strictly, then rebuilt with its personal name encoded in
		        // the body charset.
		        InternetAddress fromAddress = new InternetAddress(fromProperty.getValueAsText(), true);
		        msg.setFrom(new InternetAddress(fromAddress.getAddress(),fromAddress.getPersonal(),charsetName));
				// The to field is parsed strictly as an address list; each address is then rebuilt
				// the same way so non-ASCII display names are encoded in the body charset.
				InternetAddress[] recipients =
					InternetAddress.parse(toProperty.getValue(), true);
		        InternetAddress[] recipientAddress = new InternetAddress[recipients.length];    
		        for ( int i = 0; i < recipients.length; i++) {
		        	recipientAddress[i] = new InternetAddress(recipients[i].getAddress(),recipients[i].getPersonal(),charsetName);
		        }   
		        msg.setRecipients(Message.RecipientType.TO, recipientAddress);
		        // JAVAMAIL and all other non ASCII chars
				msg.setSubject(subject, MimeUtility.mimeCharset(charsetName));
		        
		        msg.setSentDate(new Date());
		        // With notification on, the from address is put in Disposition-Notification-To to
		        // ask for a read receipt. With priority on, X-Priority is set to 1.
		        if (notificationProperty.getValue()) 
		        	msg.setHeader("Disposition-Notification-To", fromProperty.getValue());

		        msg.setHeader("X-Mozilla-Status", "0x400000");
		        if (priorityProperty.getValue()) 
		        	msg.setHeader("X-Priority", "1");
		        
		        // Create and fill first part
		    	MimeMultipart multipart = new MimeMultipart();
		    	MimeBodyPart msgbodypartText = new MimeBodyPart();
		    	// The body is a single text part in a multipart container, encoded in the body
		    	// charset.
		    	msgbodypartText.setText(bodyText,charsetName);
		    	multipart.addBodyPart(msgbodypartText);
		    	
		    	msg.setContent(multipart);
		
		        // Tolgo temporaneamente il Provider Certicom per non fare conflitto con gli SSL
		        provider = Security.getProvider("Certicom");
		        Security.removeProvider("Certicom");
		        
		        logger.info(MAIL_CONNECT);
		        transport.connect();
	
		        logger.info(MAIL_SENDING_LABEL);
		        // The message goes to every recipient it holds, which are the TO addresses set
		        // above.
		        transport.sendMessage(msg, msg.getAllRecipients());
			
		        logger.info(MAIL_SENT_LABEL);
		        
		        dialog.getStatusProgressBar().setIndeterminate(false);
	
		    } catch (AddressException ae) {
		        // Each failure is logged at SEVERE with its exception, so it appears in the
		        // window's log, and then run returns. The finally block still runs.
		        dialog.getStatusProgressBar().setIndeterminate(false);
		    	logger.log(Level.SEVERE,ae.getMessage(), ae);
		    	ae.printStackTrace();
		    	return;
			} catch (AuthenticationFailedException afe) {
		        dialog.getStatusProgressBar().setIndeterminate(false);
		        logger.log(Level.SEVERE,AUTH_FAILED, afe);
		        afe.printStackTrace();
		        return;
		    } catch (UnsupportedEncodingException ue){
		        dialog.getStatusProgressBar().setIndeterminate(false);
		        logger.log(Level.SEVERE,ue.getMessage(), ue);
		    	ue.printStackTrace();
		        return;
		    } catch (MessagingException me) {
		        dialog.getStatusProgressBar().setIndeterminate(false);
		        // The nested exception tells the cases apart: a socket timeout logs the timeout
		        // warning, an unknown host logs the host message, and anything else logs the
		        // exception's own message.
		        if (me.getNextException() instanceof java.net.SocketTimeoutException) {
		            logger.severe(TIMEOUT_EXCEEDED);
		            logger.log(Level.SEVERE,TIMEOUT_EXCEEDED, me);
			    } else if (me.getNextException() instanceof java.net.UnknownHostException) {
		        	logger.log(Level.SEVERE,UNKNOWN_HOST + ": " + me.getNextException().getMessage(), me);
		        } else {
		        	logger.log(Level.SEVERE,me.getMessage(), me);
		        }
		        me.printStackTrace();
		        return;
		    } catch (Exception e) {
		    	logger.log(Level.SEVERE,e.getMessage(), e);
		    	e.printStackTrace();
		    	return;
		    } finally {
				// Runs on success and after every catch block. Failures while closing the
				// transport are only printed.
				logger.info(MAIL_DISCONNECT);
				if (transport != null) {
					try {
				        transport.close();
					} catch (MessagingException me) {
						me.printStackTrace();
					}
				}
		
		        // Re-inserisco i Provider che ho tolto perche' non siano in conflitto con quelli usati per gli SSL
				if (provider!=null) {
		  	      	Provider[] providers =  Security.getProviders();
			        // Inserting at one past the current count places the provider last in the
			        // list.
			        Security.insertProviderAt(provider, providers.length+1);
			        providers =  Security.getProviders();
				}
				// Ends the window's event and shows the end-of-test text in its status bar.
				dialog.endEvent();
				dialog.getStatusProgressBar().setString(TEST_SENDMAIL_END);
		    }
    	}
    	
    	/**
    	 * Besides setting the interrupt flag, this closes the transport, so an abort from the
    	 * window reaches the open connection. Any exception is printed and not thrown.
    	 */
    	public void interrupt() {
    		try {
    			super.interrupt();
    			if (transport != null) {
    				transport.close();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
	/**
	 * Classe utilizzata per redirezionare il debug di Sendmail sul Logger
	 */
	public class SmtpLogStream extends PrintStream {
		
	    /**
	     * Each line JavaMail's debug output prints goes to this logger at INFO level.
	     */
	    private final Logger logger;
	    
		public SmtpLogStream(Logger logger) {	  
	      // Only println(String) is overridden, so any other write to this stream goes to
	      // System.out.
	      super(System.out);	     
	      this.logger = logger;
	    }
	
	    /**
	     * Overridden <code>println</code> method.
	     */
	    public void println(String msg) {
	    	logger.info(msg);	
	    }    
	}


	/**
	 * Left empty; this editor does nothing after introspection.
	 */
	public void refreshAfterIntrospection() {

		// nothing to do
	}


	/**
	 * Returns null, so no parameter chooser decorator is supplied for this node.
	 */
	public ParameterChooserDecorator getDecorator() {
		return null;
	}


}
