/*
 * Swing editor for an SFTP workflow node. It builds a property table of general, server and
 * advanced settings and a tab holding a table of files to transfer. loadData copies node values
 * into the properties and saveData copies them back. Property changes show the credential fields
 * that match the chosen auth type and enable or disable the add-file and test actions. One
 * connection info object is kept in step with the properties and handed to the file table, and
 * ConnectionThread opens a JSch session and sftp channel with such an object, logs the remote home
 * listing and disconnects at the end.
 */
package it.velrotix.integration.sftp.workflow.gui.swing;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.sftp.util.SFTPConnectionInfo;
import it.velrotix.integration.sftp.util.SFTPUtils;
import it.velrotix.integration.sftp.workflow.SFTPNode;
import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.FileSizePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.InternetAddressPropertyImpl;
import it.velrotix.util.props.PropertyEditEvent;
import it.velrotix.util.props.PropertyEditListener;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.TimerPropertyImpl;
import it.velrotix.util.props.editor.InternetAddressPropertyEditor;
import it.velrotix.util.props.editor.PasswordPropertyEditor;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URISyntaxException;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

/**
 * Listens to its own properties as a PropertyChangeListener, and to the configuration table as a
 * PropertyEditListener.
 */
public class SFTPGNodeEditor extends IntegrationNodeEditor<SFTPNode> implements PropertyChangeListener,
		PropertyEditListener {
	
	// ---------- Static Fields -------------------------------------------------------
	
	private static final String NAME = SFTPNodeManager.getString("sftp.label.name");
	private static final String EDIT_PREFS = SFTPNodeManager.getString("sftp.label.edit.prefs");
	private static final String HELP_PAGE = SFTPNodeManager.getString("sftp.help");
	private static final String CANNOT_SET_LABEL = SFTPNodeManager.getString("sftp.message.cannotset");
	private static final String TITLE = SFTPNodeManager.getString("sftp.title");
	private static final String ADVANCED_TITLE = SFTPNodeManager.getString("sftp.adv.title");
	private static final String SERVER_TITLE = SFTPNodeManager.getString("sftp.server.title");
	private static final String TEST_CONNECTION = SFTPNodeManager.getString("sftp.label.testconnection");
	private static final String REMOVEFILE = SFTPNodeManager.getString("sftp.label.removefile");
	private static final String ADDFILE = SFTPNodeManager.getString("sftp.label.addfile");
	
	/**
	 * The category names serve as the headings shown in the table and as the key that
	 * collapseCategory uses to find the advanced category.
	 */
	private static final String CATEGORY = TITLE;
	private static final String CATEGORY_ADVANCED = ADVANCED_TITLE;
	private static final String CATEGORY_SERVER = SERVER_TITLE;
	
	private static final String HOSTNAME_LABEL = SFTPNodeManager.getString("sftp.label.hostname");
	private static final String USERNAME_LABEL = SFTPNodeManager.getString("sftp.label.username");
	private static final String PASSWORD_LABEL = SFTPNodeManager.getString("sftp.label.password");
	private static final String PORTNUMBER_LABEL = SFTPNodeManager.getString("sftp.label.port");
	private static final String TIMEOUT_LABEL = SFTPNodeManager.getString("sftp.label.timeout");
	private static final String FILESIZE_LABEL = SFTPNodeManager.getString("sftp.label.filesize");
	private static final String KEYFILE_LABEL = SFTPNodeManager.getString("sftp.label.keyfile");
	private static final String PASSPHRASE_LABEL = SFTPNodeManager.getString("sftp.label.passphrase");
	private static final String CREATE_DIRS_LABEL = SFTPNodeManager.getString("sftp.label.createdirs");
	private static final String UNIQUE_REMOTE_DIR = SFTPNodeManager.getString("sftp.label.unique.designdir");
	private static final String AUTHTYPE_LABEL = SFTPNodeManager.getString("sftp.label.authtype");
	
	private static final String MISSING_PROPS_MESSAGE = SFTPNodeManager.getString("sftp.alert.label.missingproperties");
	private static final String MISSING_PROPS_TITLE = SFTPNodeManager.getString("sftp.alert.title.missingproperties");
	
	private static final String LIST_FILES = SFTPNodeManager.getString("sftp.message.list.files");
	private static final String CONNECTION_TEST_END = SFTPNodeManager.getString("sftp.message.connection.test.end");
	private static final String CONNECTION_OK = SFTPNodeManager.getString("sftp.message.connection.ok");
	private static final String CONNECTION_FAILED = SFTPNodeManager.getString("sftp.message.connection.failed");
	private static final String CONNECTION_CLOSED = SFTPNodeManager.getString("sftp.message.connection.closed");
	private static final String INVALID_KEYFILE = SFTPNodeManager.getString("sftp.message.invalidkeyfile");
	private static final String TRYING_TO_CONNECT = SFTPNodeManager.getString("sftp.message.trying.connect");
	private static final String TRYING_TO_LOGGING = SFTPNodeManager.getString("sftp.message.trying.logging");
	private static final String AUTH_FAILED = SFTPNodeManager.getString("sftp.message.authentication.failed");
	private static final String LOGIN_OK = SFTPNodeManager.getString("sftp.message.login.ok");
	private static final String UNKNOWN_HOST = SFTPNodeManager.getString("sftp.error.unknownhost");
	
	private static final String CONNECTORS = SFTPNodeManager.getString("sftp.label.connectors");
	private static final String SFTP_FILES = SFTPNodeManager.getString("sftp.label.sftp.files");
	
	private static final Icon ICON_TEST = SFTPNodeManager.getIcon("sftp.icon.test.24");
	private static final Icon ICON_PREFS = SFTPNodeManager.getIcon("sftp.icon.prefs.24");
	
	
	// ---------- Class Fields --------------------------------------------------------
	
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	
	private InternetAddressPropertyImpl hostNameProperty;
	private IntPropertyImpl portProperty;
	private StringPropertyImpl usernameProperty;
	/**
	 * Maps the stored keys "passwd" and "keyfile" to their display labels. The selected key
	 * decides which credentials are shown and which are copied into the connection info.
	 */
	private SelectPropertyImpl<String, String> authTypeProperty;
	private StringPropertyImpl passwordProperty;
	private FilePropertyImpl keyFileProperty;
	private StringPropertyImpl passPhraseProperty;
	private TimerPropertyImpl timeoutProperty;
	
	private FileSizePropertyImpl fileSizeProperty;
	private BooleanPropertyImpl createDirsProperty;
	private BooleanPropertyImpl uniqueRemoteDirProperty;
	
	private CategoryTable nodeConfigurationPanel;
	
	private Action testConnectionAction;
	private Action editPrefsAction;
	private Action addFileAction;
	private Action removeFileAction;
	
	/**
	 * Replaced by each call to createCommandPanel, so it refers to the table in the panel built
	 * most recently.
	 */
	private SFTPTransferFilesTable fileTable;
	/**
	 * Null until the first refreshConnectionInfo call. After that the same instance is reused and
	 * shared with fileTable.
	 */
	private SFTPConnectionInfo connectionInfo;
	
	
	// ---------- Constructors --------------------------------------------------------
	
	public SFTPGNodeEditor() {
		super(HELP_PAGE);
		// Runs after the super constructor. createCommandPanel wraps addFileAction and
		// removeFileAction in buttons, so the actions must exist before a command panel is built.
		initActions();
	}
	
	
	// ---------- Public Methods ------------------------------------------------------
	
	public String getTitle() {
		return TITLE;
	}
	
	@Override
	protected void initJHead() {
		super.initJHead();
		// All three categories share this path and differ only by name.
		String[] path = { "SFTPNode" };
		
		Category category = new Category(path, CATEGORY);
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
		Category categoryServer = new Category(path, CATEGORY_SERVER);
		
		// The returned panel is discarded here. The call still sets fileTable, so loadData and the
		// listeners have a table even before createConnectorsPanel builds the visible one.
		createCommandPanel();
		
		nameProperty = new StringPropertyImpl("name",  NAME);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		
		// Properties
		hostNameProperty 		= new InternetAddressPropertyImpl("hostname", HOSTNAME_LABEL);
		// The port property accepts 0 to 65535.
		portProperty 			= new IntPropertyImpl("port", 0, 65535, PORTNUMBER_LABEL);
		
		usernameProperty 		= new StringPropertyImpl("username", USERNAME_LABEL);
		passwordProperty 		= new StringPropertyImpl("password", PASSWORD_LABEL);
		keyFileProperty			= new FilePropertyImpl("keyfile", KEYFILE_LABEL);
		passPhraseProperty 		= new StringPropertyImpl("passphrase", PASSPHRASE_LABEL);
		
		timeoutProperty 		= new TimerPropertyImpl("timeout", TIMEOUT_LABEL);
		
		fileSizeProperty 		= new FileSizePropertyImpl("filesize", FILESIZE_LABEL);
		createDirsProperty 		= new BooleanPropertyImpl("createDirs", CREATE_DIRS_LABEL);
		uniqueRemoteDirProperty = new BooleanPropertyImpl("uniqueremotedir", UNIQUE_REMOTE_DIR);
		
		// Create key-value pair
		String keys [] = { "passwd", "keyfile" };
		String options [] = { PASSWORD_LABEL, KEYFILE_LABEL };
		authTypeProperty = new SelectPropertyImpl<String, String>("authType", keys, options, AUTHTYPE_LABEL);
		
		hostNameProperty.setEditor(new InternetAddressPropertyEditor());
		passwordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
		passwordProperty.setEditor(new PasswordPropertyEditor());
		passPhraseProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
		passPhraseProperty.setEditor(new PasswordPropertyEditor());
		
		nodeConfigurationPanel = new CategoryTable();
		
		categoryServer.addProperty(hostNameProperty);
		categoryServer.addProperty(portProperty);
		categoryServer.addProperty(authTypeProperty);
		categoryServer.addProperty(usernameProperty);
		categoryServer.addProperty(passwordProperty);
		categoryServer.addProperty(keyFileProperty);
		categoryServer.addProperty(passPhraseProperty);
		
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(fileSizeProperty);
		categoryAdvanced.addProperty(createDirsProperty);
		categoryAdvanced.addProperty(uniqueRemoteDirProperty);
		
		// Matches the password auth type. propertyChange switches these flags when the auth type
		// changes.
		passwordProperty.setVisible(true);
		keyFileProperty.setVisible(false);
		passPhraseProperty.setVisible(false);
		
		nodeConfigurationPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		
		nodeConfigurationPanel.addCategory(category);
		nodeConfigurationPanel.addCategory(categoryServer);
		nodeConfigurationPanel.addCategory(categoryAdvanced);
		// EXPAND_ALL opens every category, and then the advanced one alone is closed again by its
		// name.
		nodeConfigurationPanel.collapseCategory(CATEGORY_ADVANCED);
		
		hostNameProperty.addPropertyChangeListener(this);
		portProperty.addPropertyChangeListener(this);
		usernameProperty.addPropertyChangeListener(this);
		passwordProperty.addPropertyChangeListener(this);
		keyFileProperty.addPropertyChangeListener(this);
		authTypeProperty.addPropertyChangeListener(this);
		passPhraseProperty.addPropertyChangeListener(this);
		// The table, not a single property, is registered for edit events. These reach
		// propertyEdit.
		nodeConfigurationPanel.addPropertyEditListener(this);
		createDirsProperty.addPropertyChangeListener(this);
		uniqueRemoteDirProperty.addPropertyChangeListener(this);
		
		// Places the property table in the head panel below row 0.
		UIComponent.constrain(getHead(), nodeConfigurationPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);
		
		addActionToToolbar(testConnectionAction);
		addActionToToolbar(editPrefsAction);
	}
	
	
	// ---------- Protected Methods ---------------------------------------------------
	
	@Override
	protected JComponent createConnectorsPanel() {
		
		// Moves the inherited connectors component into a second tab. The files tab comes first,
		// so it is the one shown by default.
		JComponent centerSplit = super.createConnectorsPanel();
		JPanel connectorsPanel = new JPanel(new GridBagLayout());
		connectorsPanel.setOpaque(false);
		UIComponent.constrain(connectorsPanel, centerSplit, 0, 0, 1, 1, 1, 1, 1, 11, 1);
		
		connectorsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
		
		// Builds a new command panel, and with it a new fileTable that replaces the one made in
		// initJHead.
		JPanel commandPanel = createCommandPanel();
		commandPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
		
		JideTabbedPane tabPane = new JideTabbedPane();
		UIComponent.setCommonProperties(tabPane);
		tabPane.addTab(SFTP_FILES, commandPanel);
		tabPane.addTab(CONNECTORS, connectorsPanel);
		
		JPanel panel = new JPanel(new GridBagLayout());
		UIComponent.constrain(panel, tabPane, 0, 0, 1, 1, 1, 1, 1, 10, 4);
		
		return panel;
	}
	
	private JPanel createCommandPanel() {
		JPanel commandPanel = new JPanel(new GridBagLayout());
		commandPanel.setOpaque(false);
		
		// Starts empty. Rows arrive through setTransfers in loadData, saveData and refreshActions.
		fileTable = new SFTPTransferFilesTable(0, 0);
		
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		toolBar.add(new JideButton(addFileAction));
		toolBar.add(new JideButton(removeFileAction));
		
		UIComponent.constrain(commandPanel, toolBar, 0, 0, 1, 1, 1, 0, 2, 17, 4, 8, 0, 8);
		
		UIComponent.constrain(commandPanel, fileTable, 0, 1, 1, 1, 1, 1, 1, 11, 4, 8, 8, 8);

		return commandPanel;
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		SFTPNode node = getNode();
		
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		
		hostNameProperty.setValue(node.getHostname());
		portProperty.setValue(node.getPort());
		
		usernameProperty.setValue(node.getSftpUser());
		// Turns the stored key string into the option index. The stored key must be "passwd" or
		// "keyfile" for the lookup to hit one of the two options.
		authTypeProperty.setSelectedIndex(authTypeProperty.getIndexOf(node.getAuthType()));
		// Password and passphrase are stored in ciphered form on the node, so both go through the
		// ciphered setter here and the ciphered getter in saveData.
		passwordProperty.setCipheredValue(node.getPassword());
		keyFileProperty.setValue(node.getKeyfile());
		
		passPhraseProperty.setCipheredValue(node.getPassPhrase());
		timeoutProperty.setValue(node.getTimer());
		
		fileSizeProperty.setValue(node.getFilesize());
		createDirsProperty.setValue(node.isCreateDirs());
		uniqueRemoteDirProperty.setValue(node.isUniqueRemoteDir());
		
		fileTable.setTransfers(node.getSftpFiles());
		fileTable.setRenderers();
		
		// Builds the connection info from the values just loaded, so the file table starts with
		// the node's server settings.
		refreshConnectionInfo();
		fileTable.setConnectionInfo(connectionInfo);
	}
	
	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		
		SFTPNode node = getNode();
		
		// Ends any open cell edit in both tables so that the value being typed is committed before
		// it is read below.
		nodeConfigurationPanel.stopEditing();
		fileTable.stopEditing();
		
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		
		node.setHostname(hostNameProperty.getValue());
		node.setPort(portProperty.getValue());
		
		node.setSftpUser(usernameProperty.getValue());
		// Saves the selected key ("passwd" or "keyfile"), not the visible label. loadData maps it
		// back with getIndexOf.
		node.setAuthtype(authTypeProperty.getSelectedKey().toString());
		node.setPassword(passwordProperty.getCipheredValue());
		node.setKeyfile(keyFileProperty.getValue());
		
		node.setPassphrase(passPhraseProperty.getCipheredValue());
		node.setTimer(timeoutProperty.getValue());
		
		node.setFilesize(fileSizeProperty.getValue());
		node.setCreateDirs(createDirsProperty.getValue());
		node.setUniqueRemoteDir(uniqueRemoteDirProperty.getValue());
		
		try {
			// Store the files and reload the table from what the node kept
			node.setSFTPFiles(fileTable.getTransfers());
			
			fileTable.setTransfers(node.getSftpFiles());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
	}
	
	protected void initActions() {
		// TestAction and PreferencesAction receive this editor and are also added to the toolbar
		// in initJHead.
		testConnectionAction = new TestAction(this, TEST_CONNECTION, ICON_TEST);
		editPrefsAction = new PreferencesAction(this, EDIT_PREFS, SFTPUtils.SFTP_LABEL, ICON_PREFS);
		addFileAction = new AddFileAction();
		removeFileAction = new RemoveFileAction();
	}
	
	private void removeItem() {
		// Removes only the rows selected in the table.
		fileTable.removeSelectedTransfers();
	}
	
	private void addItem() {
		// Adding a row needs a host, a user and some credential. Otherwise an error dialog is
		// shown over the table and nothing is added.
		if (isExplorable()) {
			// Passes null, so the new transfer row starts with no preset value.
			fileTable.addTransfer(null);
		} else {
			JOptionPane.showMessageDialog(fileTable, MISSING_PROPS_MESSAGE, MISSING_PROPS_TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Accepts either a password or a key file whatever the auth type. The host value is an array,
	 * hence length without parentheses. Host and user values must be non-null.
	 */
	private boolean isExplorable() {
		// Example: host set, user "bob", empty password and key file "id_rsa" gives true, even
		// under password auth.
		return hostNameProperty.getValue().length != 0 && usernameProperty.getValue().length() != 0
		&& ((passwordProperty.getValue() != null && passwordProperty.getValue().length() != 0)
			|| (keyFileProperty.getValue() != null && keyFileProperty.getValue().length() != 0));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		try {
			// A unique remote directory forces directory creation on and locks that option.
			// Turning it off unlocks the option but leaves its value as it was.
			if (evt.getSource().equals(uniqueRemoteDirProperty)) {
				if (uniqueRemoteDirProperty.getValue()) {
					createDirsProperty.setValue(true);
					createDirsProperty.setEnabled(false);
				} else {
					createDirsProperty.setEnabled(true);
				}
			}
			// Show the credential properties matching the type of authentication
			if(evt.getSource().equals(authTypeProperty)) {
				if(authTypeProperty.getSelectedKey().equals("passwd")){
					passwordProperty.setVisible(true);
					keyFileProperty.setVisible(false);
					passPhraseProperty.setVisible(false);
				} else if (authTypeProperty.getSelectedKey().equals("keyfile")) {
					passwordProperty.setVisible(false);
					keyFileProperty.setVisible(true);
					passPhraseProperty.setVisible(true);
				}
			}
			// Enable Test Button and Add File Button according to the value of properties
			if (((usernameProperty.getValue() != null && usernameProperty.getValue().equals("")) ||
				(hostNameProperty.getValue() != null && hostNameProperty.getValue().length == 0) ||
				(authTypeProperty.getSelectedKey().equals("passwd") && passwordProperty.getValue() != null 
				&& passwordProperty.getValue().equals("")) ||
				(authTypeProperty.getSelectedKey().equals("keyfile") && keyFileProperty.getValue() == null) )) {
				addFileAction.setEnabled(false);
				testConnectionAction.setEnabled(false);
			} else {
				addFileAction.setEnabled(true);
				testConnectionAction.setEnabled(true);
			}
			// Runs after every change from any listened property, so the shared connection info
			// follows each edit.
			refreshConnectionInfo();
			fileTable.setConnectionInfo(connectionInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One SFTPConnectionInfo is created and then updated in place, so fileTable sees later edits
	 * through the same object. Only the credentials of the selected auth type are copied. With
	 * password auth the key file is cleared; other fields keep whatever was set before.
	 */
	private void refreshConnectionInfo() {
		// Create connection info on first use
		if(connectionInfo == null) {
			connectionInfo = new SFTPConnectionInfo();
		}
		
		// The host goes in as text, while isExplorable reads the raw array value.
		connectionInfo.setHostName(hostNameProperty.getValueAsText());
		connectionInfo.setPort(portProperty.getValue());
		connectionInfo.setSftpUser(usernameProperty.getValue());

		if(authTypeProperty.getSelectedKey().equals("passwd")) {
			connectionInfo.setPassword(passwordProperty.getValue());
			// Only the key file is cleared. A passphrase set earlier under key file auth stays on
			// the object.
			connectionInfo.setKeyFile(null);
		} else if (authTypeProperty.getSelectedKey().equals("keyfile")) {	
			connectionInfo.setKeyFile(keyFileProperty.getValue());
			connectionInfo.setPassPhrase(passPhraseProperty.getValue());
		}

	}

	/**
	 * Ignores list selection events.
	 */
	public void valueChanged(ListSelectionEvent e) { }
	
	/**
	 * Does nothing after introspection.
	 */
	public void refreshAfterIntrospection() { }
	
	@Override
	protected void refreshActions() {
		// Reloads the file rows from the node and gives the table the refreshed connection info,
		// as loadData does.
		super.refreshActions();
		
		fileTable.setTransfers(getNode().getSftpFiles());
		fileTable.setRenderers();
		refreshConnectionInfo();
		fileTable.setConnectionInfo(connectionInfo);
	}
	
	// ---------- Inner Classes ------------------------------------------------------------------------
	
	private class AddFileAction extends AbstractAction {
		/**
		 * The label is also set as the tooltip.
		 */
		public AddFileAction() {
			super(ADDFILE, SwingUtils.ICON_ADD_FILE_SMALL);
			putValue(Action.SHORT_DESCRIPTION, ADDFILE);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			addItem();
		}
	}
	
	private class RemoveFileAction extends AbstractAction {
		/**
		 * The label is also set as the tooltip.
		 */
		public RemoveFileAction() {
			super(REMOVEFILE, SwingUtils.ICON_REMOVE_FILE_SMALL);
			putValue(Action.SHORT_DESCRIPTION, REMOVEFILE);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			removeItem();
		}
	}

	/**
	 * Test connection worker. It connects with the given info and reports each step through the
	 * logger and the dialog's progress bar, and it always closes the session and channel when
	 * done.
	 */
	class ConnectionThread extends Thread {
		
		private final ATWindow dialog;
		private final java.util.logging.Logger logger;
		/**
		 * Package-visible and non-final, so interrupt can close these while run is still using
		 * them.
		 */
		Session sess = null;
		ChannelSftp channel = null;
		
		SFTPConnectionInfo cInfo = null;
		
		public ConnectionThread(ATWindow dialog, java.util.logging.Logger logger, SFTPConnectionInfo cInfo) {
			this.dialog = dialog;
			this.logger = logger;
			this.cInfo = cInfo;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Paired with endEvent in finally, so the dialog's event is closed on success and on
			// failure.
			dialog.startEvent();
			
			try {
				dialog.getStatusProgressBar().setIndeterminate(true);
				
				ConnectionLogger connLogger = new ConnectionLogger(logger, Logger.DEBUG);
				// JSch.setLogger is static, so this logger serves every JSch instance in the
				// process, not just this test.
				JSch.setLogger(connLogger);
				
				JSch jsch = new JSch();
				// if it is a keyfile connection
                if (cInfo.getKeyFile() != null) {
                    // The key file goes in by canonical path, with its passphrase.
                    jsch.addIdentity(cInfo.getKeyFile().getCanonicalPath(), cInfo.getPassphrase());
                }
				
				sess = jsch.getSession(cInfo.getSftpUser(), cInfo.getHostName(), cInfo.getPort());
				// The connection info is handed to JSch as its UserInfo.
				sess.setUserInfo(cInfo);
				
				logger.info(TRYING_TO_CONNECT + cInfo.getHostName());
				// Blocks until the session is up or throws. Failures such as an unknown host or a
				// failed login land in the catch block.
				sess.connect();
				
				if (sess != null && sess.isConnected()) {
					logger.info(CONNECTION_OK);
					logger.info(TRYING_TO_LOGGING + cInfo.getHostName());
					channel = (ChannelSftp) sess.openChannel("sftp");
					channel.connect();
					
					if (channel != null && channel.isConnected()) {
						logger.info(LOGIN_OK);
					} else {
						logger.warning(AUTH_FAILED);
					}
				} else {
					logger.warning(CONNECTION_FAILED);
				}
				
				logger.info(LIST_FILES);
				
				// Lists the entries of the remote home directory and logs each name, which shows
				// that the login works.
				Vector<ChannelSftp.LsEntry> filesList = channel.ls(channel.getHome());
				if(filesList != null) {
					for(ChannelSftp.LsEntry lsEntry : filesList) {
						logger.info(lsEntry.getFilename());
					}
				}
				dialog.getStatusProgressBar().setString(CONNECTION_TEST_END);
			} catch (Exception ex) {
				// A null message becomes "" so that the contains checks below cannot throw.
				String message = ex.getMessage() == null ? "" : ex.getMessage();
				// Matches JSch message text to pick a readable log line. Messages that match none
				// of these cases are still logged in full below.
				if (message.contains("UnknownHostException")) {
					logger.severe(UNKNOWN_HOST + ": " + cInfo.getHostName());
				} else if (message.contains("ConnectException")) {
					logger.severe(CONNECTION_FAILED);
				} else if (message.contains("Auth fail") || message.contains("Auth cancel")) {
					logger.severe(AUTH_FAILED);
				} else if (message.contains("invalid privatekey")) {
					// Reached only when the key file was set, because that is the case in which
					// addIdentity reads it.
					logger.severe(INVALID_KEYFILE + " " + cInfo.getKeyFile().getAbsolutePath());
				}
				
				logger.log(Level.SEVERE, ex.toString(), ex);
				ex.printStackTrace();
			} finally {
				dialog.getStatusProgressBar().setIndeterminate(false);
				// Disconnects the channel before the session and only when each is still
				// connected. Both are null if the failure came before they were created.
				if (channel != null && channel.isConnected()) channel.disconnect();
				if (sess != null && sess.isConnected()) sess.disconnect();
				logger.info(CONNECTION_CLOSED);
				dialog.endEvent();
				
				// Set again after endEvent, so the end message is shown whether the try block
				// completed or failed.
				dialog.getStatusProgressBar().setString(CONNECTION_TEST_END);
			}
		}
		
		@Override
		public void interrupt() {
			// Sets the interrupt flag and also disconnects the session and then the channel if
			// they are connected. Errors from either step are printed and not thrown.
			try {
				super.interrupt();
				if (sess != null && sess.isConnected()) sess.disconnect();
				if (channel != null && channel.isConnected()) channel.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends JSch log output to the window's java.util.logging logger.
	 */
	private class ConnectionLogger implements com.jcraft.jsch.Logger {
		private final java.util.logging.Logger logger;
		private final int verbosity;
		
		public ConnectionLogger(java.util.logging.Logger logger, int verbosity) {
			this.logger = logger;
			this.verbosity = verbosity;
		}
		
		public boolean isEnabled(int level) {
			// JSch levels run from DEBUG (0) to FATAL (4). With the DEBUG verbosity used in run,
			// every level passes, including debug output.
			return level >= verbosity;
		}
		
		public void log(int level, String message) {
			// Writes every message at info level, whatever its JSch level.
			logger.info(message);
		}
	}

	/**
	 * Only reads the event source. No action is taken on table edits here.
	 */
	public void propertyEdit(PropertyEditEvent evt) {
		evt.getSource();
	}	

	/**
	 * Returns null, so this editor supplies no parameter chooser decorator.
	 */
	public ParameterChooserDecorator getDecorator() {
		return null;
	}
}
