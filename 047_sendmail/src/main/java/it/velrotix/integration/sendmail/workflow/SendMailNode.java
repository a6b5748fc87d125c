/*
 * Holds the settings of a workflow exit node that sends mail: subject, send limits, timer,
 * charset, line ending, SMTP server and credentials, port, SSL/TLS mode, and the sender and
 * recipient addresses. The XML constructor and toXMLElement use the same attribute constants, so
 * values saved by one are read back by the other. The minimum interval, maximum size and timer are
 * each kept as a fixed two-slot array of {value, unit} Integers. validate checks the body file in
 * the node's user data directory and the address settings, and reports each missing item as a
 * separate logic error.
 */
package it.velrotix.integration.sendmail.workflow;

import it.velrotix.integration.sendmail.workflow.library.SendMailNodeManager;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SendMailNode extends ExitApplicationNode {

	/**
	 * Icons are loaded once, when the class is initialized, and shared by every node; getIcon
	 * chooses among them.
	 */
	public static final ImageIcon ICON16 = SendMailNodeManager
			.getIcon("sendmail.icon.16"); //$NON-NLS-1$

	public static final ImageIcon ICON24 = SendMailNodeManager
			.getIcon("sendmail.icon.24"); //$NON-NLS-1$

	public static final ImageIcon ICON36 = SendMailNodeManager
			.getIcon("sendmail.icon.36"); //$NON-NLS-1$

	public static final ImageIcon ICON48 = SendMailNodeManager
			.getIcon("sendmail.icon.48"); //$NON-NLS-1$
	/*------------------------ I18N ---------------------------*/
	private static final String INPUT_FILE_LABEL = "input file connector";

	/**
	 * Localized messages; the MISSING_* ones are reported by validate and the charset ones by
	 * setCharset.
	 */
	private static final String MISSING_BODY_FILE = SendMailNodeManager
			.getString("sendmail.error.missing.body.file");

	private static final String MISSING_MAIL_FROM = SendMailNodeManager
			.getString("sendmail.error.from");

	private static final String MISSING_MAIL_TO = SendMailNodeManager
			.getString("sendmail.error.to");

	private static final String MISSING_MAIL_SMTP = SendMailNodeManager
			.getString("sendmail.error.smtp");

	private static final String CHARSET_NOT_SUPPORTED = SendMailNodeManager
			.getString("sendmail.error.unsupported.charset");

	private static final String ILLEGAL_CHARSET = SendMailNodeManager
			.getString("sendmail.error.illegal.charset");

	// //
	// CONSTANTS
	// //
	private static final String PREFIX = "SendMail";

	/**
	 * Name of the mail body file that getBodyFile resolves inside the node's user data directory.
	 */
	private static final String BODY_FILENAME = "sendmailbody.dat";

	// ATTRIBUTES
	// SUBJECT MAIL ATTR
	private static final String SUBJECT_ATTR = "subject";

	// MAX NUMBER OF MAIL
	private static final String MAX_NUM_ATTR = "maxnumber";

	// MAX NUMBER OF MAIL PER DESIGN
	private static final String MAX_DESIGNE_ATTR = "maxdesigne";

	// MINIMUM INTERVAL VALUE RELATED TO MININTERVAL_UNIT_ATTR
	private static final String MININTERVAL_VALUE_ATTR = "mininterval";

	// UNIT MINIMUM INTERVAL
	public static final String MININTERVAL_UNIT_ATTR = "minintervalunit";

	// UNIT MAX SIZE
	public static final String MAX_SIZE_UNIT_ATTR = "maxsizeunit";

	// MAXSIZE VALUE RELATED TO MAXSIZE_UNIT_ATTR
	private static final String MAX_SIZE_VALUE_ATTR = "maxsize";

	// ZIP ATTACH
	private static final String ZIP_ATTACH_ATTR = "zipped";

	// NOTIFICATION SETTED
	private static final String NOTIFICATION_ATTR = "notification";

	// PRIORITY SETTED
	private static final String PRIORITY_ATTR = "highpriority";

	// TIMER VALUE RELATED TO TIMER UNIT
	private static final String TIMER_VALUE_ATTR = "timer";

	// TIMER UNIT
	public static final String TIMER_UNIT_ATTR = "timerunit";

	// ENCODING CHARSET
	private static final String CHARSET_ATTR = "charset";

	// TERMINATION ATTR
	public static final String TERMINATION_ATTR = "termination";
	
	// USERNAME TO ENTER TO THE SMTP_SERVER ATTR
	private static final String USER_ATTR = "user";

	// PASSWORD TO ENTER TO THE SMTP_SERVER ATTR
	public static final String PASSWORD_ATTR = "password";

	// PORT ARTTR
	private static final String PORT_ATTR = "port";
	
	// SSL/TLS CONNECTION
	private static final String SSL_TLS_ATTR = "ssl-tls";

	// SMTP SERVER ATTR
	private static final String SERVER_ATTR = "smtp";

	// MAIL FROM ATTR
	private static final String FROM_ATTR = "from";

	// MAIL TO ATTR
	private static final String TO_ATTR = "to";

	// KEYS
	public static final String TLS_KEY = "TLS";

	public static final String SSL_KEY = "SSL";

	public static final String NONE_KEY = "NONE";

	// //
	// MEMBERS
	// //
	// CUSTOM SUBJECT MAIL
	private String subject = "";

	// MAX NUMBER
	private int maxNumberValue = 10;

	// MAX NUMBER PER DESIGN
	private int maxNumberDesigne = 0;

	// MININTERVAL ({VALUE, UNIT})
	private final Object[] minIntervalValue = { new Integer(0), new Integer(1) };

	// MAXSIZE ({VALUE, UNIT})
	private final Object[] maxSizeValue = { new Integer(0), new Integer(1) };

	// ZIPPED ATTACH
	private boolean zipAttach = true;

	// NOTIFICATION SETTED
	private boolean notification = false;

	// PRIORITY SETTED
	private boolean prioritySetted = false;

	// TIMER ({VALUE, UNIT})
	private final Object[] timerValue = { new Integer(10), new Integer(1) };

	// CHARSET
	private String charset = Charset.defaultCharset().displayName();
	
	// TERMINATION
	private LineSeparator termination = LineSeparator
			.getLineSeparator(System.getProperty("line.separator"));

	// SMTP ADDRESS
	private InternetAddress[] serverName;

	// SMTP ADDRESS AS READ, KEPT WHEN IT CANNOT BE PARSED
	private String unparsedServerName;

	// SMTP PORT
	private int portValue = 25;
	
	// SMTP USERNAME
	private String username = "";
	
	// SMTP PASSWORD
	private String password = "";
	
	//SSL/TLS
	private String ssltls = "";

	// FROM MAIL ADDRESS
	private String mailFromValue = "";

	// TO MAIL ADDRESS
	private String mailToValue = "";

	@SuppressWarnings("deprecation")
	public SendMailNode(WorkflowGeometry sketch, int id, int x, int y) {
		// A node built this way keeps the field initializers: port 25, at most 10 designs per
		// mail, timer {10, 1}, zipped attachments, and the platform default charset and line
		// separator.
		super(sketch, PREFIX, id, x, y);
	}

	/**
	 * Attributes missing from the XML fall back to the defaults given here, which are not always
	 * the field initializers; for example, a node loaded without "maxnumber" gets 0, not 10.
	 */
	@SuppressWarnings("deprecation")
	public SendMailNode(WorkflowGeometry sketch, XMLElement xmlNode)
			throws IllegalArgumentException {
		// Constructor method from xml file
		super(sketch, xmlNode);

		// Mail subject attribute
		subject = xmlNode.getStringAttribute(SUBJECT_ATTR);

		// Maximum number of designs to combine per mail
		maxNumberValue = xmlNode.getIntAttribute(MAX_NUM_ATTR, 0);
		// Maximum number of mail per design
		maxNumberDesigne = xmlNode.getIntAttribute(MAX_DESIGNE_ATTR, 0);

		// Mininum interval
		minIntervalValue[0] = new Integer(xmlNode.getIntAttribute(
				MININTERVAL_VALUE_ATTR, 0));
		// Units default to 1 when absent, the same value the array initializers use.
		minIntervalValue[1] = new Integer(xmlNode.getIntAttribute(
				MININTERVAL_UNIT_ATTR, 1));

		// Maximum size of ONE designe
		maxSizeValue[0] = new Integer(xmlNode.getIntAttribute(
				MAX_SIZE_VALUE_ATTR, 0));
		maxSizeValue[1] = new Integer(xmlNode.getIntAttribute(
				MAX_SIZE_UNIT_ATTR, 1));

		// Zipped ATTACH
		zipAttach = xmlNode.getBooleanAttribute(ZIP_ATTACH_ATTR, true);
		// Notification SETTED
		notification = xmlNode.getBooleanAttribute(NOTIFICATION_ATTR, false);
		// Priority SETTED
		prioritySetted = xmlNode.getBooleanAttribute(PRIORITY_ATTR, false);

		// Timer setted
		timerValue[0] = new Integer(
				xmlNode.getIntAttribute(TIMER_VALUE_ATTR, 0));
		timerValue[1] = new Integer(xmlNode.getIntAttribute(
				TIMER_UNIT_ATTR, 1));

		charset = xmlNode.getStringAttribute(CHARSET_ATTR);

		// Termination
		termination = xmlNode.getEnumAttribute(
				LineSeparator.class, TERMINATION_ATTR, termination);

		// If the attribute is absent, the display name of the platform default charset is used.
		charset = xmlNode.getStringAttribute(CHARSET_ATTR,
				Charset.defaultCharset().displayName());

		// SMTP XML DETAILS
		try {
			// The SMTP attribute is parsed as an address list.
			serverName = InternetAddress.parse(xmlNode.getStringAttribute(
					SERVER_ATTR, ""));
		} catch (AddressException e) {
			e.printStackTrace();
			// On a parse failure the raw text is kept, so toXMLElement can write it back
			// unchanged. serverName is left empty, so validate reports the SMTP server as missing.
			serverName = new InternetAddress[0];
			unparsedServerName = xmlNode.getStringAttribute(SERVER_ATTR, "");
		}

		// USERNAME FOR SERVER SMTP
		username = xmlNode.getStringAttribute(USER_ATTR, "");

		// PASSWORD FOR SERVER SMTP
		password = xmlNode.getStringAttribute(PASSWORD_ATTR, "");
		
		//PORT VALUE
		portValue = xmlNode.getIntAttribute(PORT_ATTR, 25);
		
		//SSL/TLS
		ssltls = xmlNode.getStringAttribute(SSL_TLS_ATTR, "").toUpperCase();
		
		// MAIL FROM AND TO DETAILS
		mailFromValue = xmlNode.getStringAttribute(FROM_ATTR);
		// From and to are read without a default; validate treats null and blank values alike.
		mailToValue = xmlNode.getStringAttribute(TO_ATTR);
	}

	/**
	 * Clearing the raw text means a later save writes only the given addresses, or an empty string
	 * if the array is empty.
	 */
	public void setSmtpAccount(InternetAddress[] smtpValue) {
		serverName = smtpValue;
		unparsedServerName = null;
	}

	public InternetAddress[] getSMTPAddress() {
		return serverName;
	}

	public void setFromContact(String mailFromValue) {
		this.mailFromValue = mailFromValue;
	}

	public String getFromAddress() {
		return mailFromValue;
	}

	public void setToContact(String mailToValue) {
		this.mailToValue = mailToValue;
	}

	public String getToAddress() {
		return mailToValue;
	}

	public void setMaxNumberValue(int maxNumberValue) {
		this.maxNumberValue = maxNumberValue;
	}

	public int getMaxNumberValue() {
		return maxNumberValue;
	}

	public int getPortValue() {
		return portValue;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getSSLTLS() {
		return ssltls;
	}

	public void setSSLTLS(String ssltls) {
		this.ssltls = ssltls;
	}


	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setZipAttach(boolean zipAttach) {
		this.zipAttach = zipAttach;
	}

	public boolean isZipAttach() {
		return zipAttach;
	}

	public void setNotificationSetted(boolean notification) {
		this.notification = notification;
	}

	public boolean isNotificationSetted() {
		return notification;
	}

	public void setPrioritySetted(boolean priority) {
		this.prioritySetted = priority;
	}

	public boolean isPrioritySetted() {
		return prioritySetted;
	}

	/**
	 * Returns the live array, so changes made by the caller change the node's timer directly.
	 */
	public Object[] getTimer() {
		return timerValue;
	}

	/**
	 * Copies the first two elements into the node's own array, so the caller's array is not kept.
	 * toXMLElement casts both slots to Integer, so a value of any other type fails only when the
	 * node is saved.
	 */
	public void setTimer(Object[] timer) {
		timerValue[0] = timer[0];
		timerValue[1] = timer[1];
	}

	/**
	 * Returns the live {value, unit} array, not a copy.
	 */
	public Object[] getMaxsize() {
		return maxSizeValue;
	}

	public void setMaxsize(Object[] maxsize) {
		maxSizeValue[0] = maxsize[0];
		maxSizeValue[1] = maxsize[1];
	}

	/**
	 * Same copy rule as setTimer: slot 0 is the value and slot 1 is the unit, and both must be
	 * Integers before saving.
	 */
	public void setMinInterval(Object[] minValue) {
		minIntervalValue[0] = minValue[0];
		minIntervalValue[1] = minValue[1];
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public Object[] getMinInterval() {
		return minIntervalValue;
	}

	/**
	 * Charset.isSupported throws IllegalCharsetNameException for a malformed name and
	 * IllegalArgumentException for null. Both malformed and unsupported names end up as
	 * IllegalArgumentException, and the stored charset is left unchanged.
	 */
	public void setCharset(String charset) throws IllegalArgumentException {
		try {
			if (!Charset.isSupported(charset)) {
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
			}
		} catch (IllegalCharsetNameException icne) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	public void setTermination(LineSeparator termination) {
		this.termination = termination;

	}

	public LineSeparator getTermination() {
		return termination;
	}

	/**
	 * Set node parameters into the represented Xml Node, saves the subject
	 * 
	 * @return xml executable node
	 */
	@Override
	@SuppressWarnings("deprecation")
	public XMLElement toXMLElement() {
		// Starts from the superclass element and adds this node's attributes under the keys the
		// XML constructor reads.
		XMLElement xmlNode = super.toXMLElement();
		// mail subject attribute
		xmlNode.setAttribute(SUBJECT_ATTR, subject);

		// Maximum number of designs to combine per mail
		xmlNode.setIntAttribute(MAX_NUM_ATTR, maxNumberValue);

		// Maximum number of mail per design
		xmlNode.setIntAttribute(MAX_DESIGNE_ATTR, maxNumberDesigne);

		// Mininum interval
		xmlNode.setIntAttribute(MININTERVAL_VALUE_ATTR,
				((Integer) minIntervalValue[0]).intValue());
		xmlNode.setIntAttribute(MININTERVAL_UNIT_ATTR,
				((Integer) minIntervalValue[1]).intValue());

		xmlNode.setIntAttribute(MAX_SIZE_VALUE_ATTR,
				((Integer) maxSizeValue[0]).intValue());
		xmlNode.setIntAttribute(MAX_SIZE_UNIT_ATTR,
				((Integer) maxSizeValue[1]).intValue());

		xmlNode.setBooleanAttribute(ZIP_ATTACH_ATTR, zipAttach);
		xmlNode.setBooleanAttribute(NOTIFICATION_ATTR, notification);
		xmlNode.setBooleanAttribute(PRIORITY_ATTR, prioritySetted);

		xmlNode.setIntAttribute(TIMER_VALUE_ATTR,
				((Integer) timerValue[0]).intValue());
		xmlNode.setIntAttribute(TIMER_UNIT_ATTR,
				((Integer) timerValue[1]).intValue());

		// charset
		xmlNode.setAttribute(CHARSET_ATTR, getCharset());

		// SERVER SMTP INFOS
		if (serverName != null && serverName.length > 0) {
			// InternetAddress.toString joins the parsed addresses with ", ", which
			// InternetAddress.parse accepts again on load.
			xmlNode.setAttribute(SERVER_ATTR, InternetAddress
					.toString(serverName));
		} else {
			// With no parsed addresses, any raw text that failed to parse is saved instead, so it
			// survives a save and reload.
			xmlNode.setAttribute(SERVER_ATTR,
					unparsedServerName != null ? unparsedServerName : "");
		}

		xmlNode.setStringAttribute(USER_ATTR, username);

		xmlNode.setStringAttribute(PASSWORD_ATTR, password);

		xmlNode.setIntAttribute(PORT_ATTR, portValue);
		
		// Saved as given; the XML constructor upper-cases it on load, so "tls" set here comes back
		// as "TLS".
		xmlNode.setStringAttribute(SSL_TLS_ATTR, ssltls);

		// ADDRESS INFOS
		xmlNode.setStringAttribute(FROM_ATTR, mailFromValue);
		xmlNode.setStringAttribute(TO_ATTR, mailToValue);

		return xmlNode;
	}

	@Override
	public void validate(LogicValidator validator) {
		// The checks do not stop at the first failure, so one call can add up to four errors on
		// top of those added by the superclass.
		super.validate(validator);
		// The body file must exist and be non-empty; a zero-length file counts as missing.
		File f = getBodyFile();
		if (!f.exists() || f.length() <= 0) {
			// must contain something
			validator.addLogicError(MISSING_BODY_FILE, this);
		}
		if (mailFromValue == null || mailFromValue.trim().equals("")) {
			validator.addLogicError(MISSING_MAIL_FROM, this);
		}
		if (mailToValue == null || mailToValue.trim().equals("")) {
			validator.addLogicError(MISSING_MAIL_TO, this);
		}
		// Only parsed addresses count here, so an SMTP value kept as raw text after a parse
		// failure is still reported as missing.
		if (serverName == null || serverName.length == 0
				|| InternetAddress.toString(serverName).equals("")) {
			validator.addLogicError(MISSING_MAIL_SMTP, this);
		}
	}

	/**
	 * Builds the path on each call without checking that the file exists; validate does that
	 * check.
	 */
	public File getBodyFile() {
		return new File(getUsrDataDir(), BODY_FILENAME);
	}

	/**
	 * Returns false for every data class.
	 */
	public boolean acceptInputData(Class<?> dataClass) {
		return false;
	}

	/**
	 * Returns false for every data class.
	 */
	public boolean acceptOutputData(Class<?> dataClass) {
		return false;
	}

	/**
	 * Creates the input connector, labelled with INPUT_FILE_LABEL and typed as a data connector.
	 */
	protected Connector createOtherInputConnector() {
		return new Connector(this, true, 1,
				0, Integer.MAX_VALUE, INPUT_FILE_LABEL, "",
				ConnectorType.DATA_TYPE); //$NON-NLS-1$
	}

	protected Connector createOtherOutputConnector() {
		return null;
	}

	/**
	 * Get the icon.
	 * 
	 * @param size
	 *            requested size representation for this node
	 * @return icon presaved image
	 */
	public ImageIcon getIcon(int size) {
		// Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon; for example,
		// getIcon(32) returns ICON24.
		switch (size) {
		case 16:
			return ICON16;
		case 24:
			return ICON24;
		case 36:
			return ICON36;
		case 48:
			return ICON48;
		default:
			return ICON24;
		}
	}

	public void setPortValue(int portValue) {
		this.portValue = portValue;		
	}

	public int getMaxNumberDesigne() {
		return maxNumberDesigne;
	}

	public void setMaxNumberDesigne(int maxNumberDesigne) {
		this.maxNumberDesigne = maxNumberDesigne;
	}

}
