/*
 * Swing editor for an SSH workflow node. It shows the node's script, server, X11, advanced and
 * file-statistics settings as properties in one category table. loadData copies node values into
 * those properties and saveData writes them back. Property-change callbacks show or hide the
 * credential fields for the chosen auth type, enable or disable the X11 fields, gate the
 * test-connection action and rebuild a shared SshConnectionBean. The edit action saves the panel,
 * creates an embedded script file when none is set and opens it in a shell-script code pad.
 * loadData, saveData and the listeners all use the property fields, so they depend on initJHead
 * having created them.
 */
package it.velrotix.integration.ssh.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.ShellScriptTokenMarker;

import it.velrotix.integration.ssh.SshUtils;
import it.velrotix.integration.ssh.util.SshConnectionBean;
import it.velrotix.integration.ssh.workflow.SshNode;
import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.InternetAddressPropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.PropertyEditEvent;
import it.velrotix.util.props.PropertyEditListener;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.TimerPropertyImpl;
import it.velrotix.util.props.editor.InternetAddressPropertyEditor;
import it.velrotix.util.props.editor.PasswordPropertyEditor;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.CodeEditorPad;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.NodeConnectorsTreeModel;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Listens in two ways: as a PropertyChangeListener on single properties, to react to value
 * changes, and as a PropertyEditListener on the whole table, to commit each edit.
 */
public class SshGNodeEditor extends IntegrationNodeEditor<SshNode> implements PropertyChangeListener, 
PropertyEditListener {

	private static final long serialVersionUID = 1692885752392797745L;

	/**
	 * Every label and icon constant below is resolved once through SshNodeManager when the class
	 * is loaded.
	 */
	private static final String EDIT_PREFS = SshNodeManager.getString("ssh.properties.editprefs");

	private static final String CANNOT_SET_LABEL = SshNodeManager.getString("ssh.message.cannotset");

	private static final String SSH_SCRIPT = SshNodeManager.getString("ssh.message.sshscript");

	private static final String ERROR_EDITING_SCRIPT_LABEL = SshNodeManager.getString("ssh.error.script.label");

	private static final String CATEGORY = 
		SshNodeManager.getString("ssh.title.script");

	private static final String CATEGORY_SERVER=
		SshNodeManager.getString("ssh.title.server");

	private static final String CATEGORY_ADVANCED = 
		SshNodeManager.getString("ssh.title.advanced");

	private static final String CATEGORY_X11 =
		SshNodeManager.getString("ssh.title.x11");

	private static final String DESCRIPTION_LABEL = 
		SshNodeManager.getString("ssh.properties.description");

	private static final String SCRIPT_NAME = 
		SshNodeManager.getString("ssh.properties.appname");

	private static final String HOSTNAME = 
		SshNodeManager.getString("ssh.properties.hostname");

	private static final String PORTNUMBER = 
		SshNodeManager.getString("ssh.properties.portnumber");

	private static final String USERNAME = 
		SshNodeManager.getString("ssh.properties.username");

	private static final String PASSWORD = 
		SshNodeManager.getString("ssh.properties.password");

	private static final String KEYFILE_LABEL = 
		SshNodeManager.getString("ssh.properties.keyfile");

	private static final String PASSPHRASE_LABEL = 
		SshNodeManager.getString("ssh.properties.passphrase");
	
	private static final String REMOTE_WORKING_DIR_LABEL = 
		SshNodeManager.getString("ssh.properties.remoteworkingdir");

	private static final String EDIT_SCRIPT = 
		SshNodeManager.getString("ssh.properties.editscript");
	
	private static final String TEST_CONNECTION = 
		SshNodeManager.getString("ssh.properties.testconnection");
	
	private static final String HELP_PAGE = SshNodeManager.getString("ssh.help");
	private static final String SET_ID = SshNodeManager.getString("ssh.label.set.id");
	private static final String SET_USER = SshNodeManager.getString("ssh.label.set.user");
	private static final String SET_PRJ = SshNodeManager.getString("ssh.label.set.prj");
	private static final String SET_OUT_FILE_NAME = SshNodeManager.getString("ssh.label.set.out.file.name");
	public static final String SCRIPT_FILE_LABEL = SshNodeManager.getString("ssh.label.scriptfile");
	private static final String STATISTICS_LABEL = 
		SshNodeManager.getString("ssh.label.label.statistics");
	private static final String CHARSET_LABEL = 
		SshNodeManager.getString("ssh.label.charset");
	private static final String LINE_SEPARATOR_LABEL = 
		SshNodeManager.getString("ssh.label.line.separator");
	private static final String LENGTH_LABEL = 
		SshNodeManager.getString("ssh.label.length");
	private static final String LAST_MODIFIED_LABEL = 
		SshNodeManager.getString("ssh.label.last.modified");
	
	
	private static final String AUTHTYPE_LABEL = 
		SshNodeManager.getString("ssh.properties.authtype");
	
	private static final String PASSWD_AUTH_LABEL = 
		SshNodeManager.getString("ssh.properties.authpasswd");
	
	private static final String KEYFILE_AUTH_LABEL = 
		SshNodeManager.getString("ssh.properties.authkeyfile");
	
	private static final String X11_FORWARDING_LABEL =
		SshNodeManager.getString("ssh.properties.x11.forwarding");
	
	private static final String X11_HOST_LABEL =
		SshNodeManager.getString("ssh.properties.x11.host");
	
	private static final String X11_PORT_LABEL =
		SshNodeManager.getString("ssh.properties.x11.port");
	
	private static final String X11_COOKIE_LABEL =
		SshNodeManager.getString("ssh.properties.x11.cookie");

	/**
	 * The property fields stay null until initJHead creates them; every later method uses them
	 * without null checks.
	 */
	private StringPropertyImpl nameProperty;
	
	private StringPropertyImpl descriptionProperty;
	
	private NodeFileProperty scriptFileProperty;
	
	private InternetAddressPropertyImpl hostnameProperty;
	
	private IntPropertyImpl portNumberProperty;
	
	private SelectPropertyImpl<String, String> authTypeProperty;
	
	private StringPropertyImpl usernameProperty;
	
	private StringPropertyImpl passwordProperty;
	
	private TimerPropertyImpl timeoutProperty;
	
	private FilePropertyImpl keyFileProperty;
	
	private StringPropertyImpl passPhraseProperty;
	
	private BooleanPropertyImpl x11ForwardingProperty;
	
	private StringPropertyImpl x11HostProperty;
	
	private IntPropertyImpl x11PortProperty;
	
	private StringPropertyImpl x11CookieProperty;
	
	/**
	 * Shown with the remote working directory label but stored on the node through
	 * setRemoteMountPoint.
	 */
	private StringPropertyImpl remoteMountPointProperty;

	/**
	 * The four statistics properties are read-only displays filled by updateFileStatistics;
	 * saveData never writes them to the node.
	 */
	private StringPropertyImpl charsetProperty;
	
	private StringPropertyImpl lineSeparatorProperty;
	
	private IntPropertyImpl lengthProperty;
	
	private DatePropertyImpl lastModified;
	
	/**
	 * These four properties hold names that saveData stores on the node through setIdVar,
	 * setUserVar, setPrjVar and setOutFileName.
	 */
	private StringPropertyImpl idVarProperty;
	
	private StringPropertyImpl userVarProperty;
	
	private StringPropertyImpl prjVarProperty;

	private StringPropertyImpl outFileProperty;
	
	private CategoryTable nodeConfigurationPanel;

	private Action editScriptAction;
	
	private Action editPrefsAction;
	
	private Action testConnectionAction;
	
	/**
	 * Created lazily by refreshConnectionBean and then updated in place after every observed
	 * property change.
	 */
	private SshConnectionBean connectionBean;
	
	private static final Icon ICON_EDIT =
		SshNodeManager.getIcon("ssh.icon.edit.24");
	
	private static final Icon ICON_TEST =
		SshNodeManager.getIcon("ssh.icon.test.24");
	
	private static final Icon ICON_PREFS =
		SshNodeManager.getIcon("ssh.icon.prefs.24");

	/**
	 * The connector editors made here are later read back through getDataInputConnectorEditor and
	 * getDataOutputConnectorEditor to build the script pad's connector tree in editScript.
	 */
	@Override
	protected DataInputConnectorEditor createDataInputConnectorEditor() {
	    return new ScriptDataInputConnectorEditor();
	}
	
	@Override
	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
	    return new ScriptDataOutputConnectorEditor();
	}
	
	/**
	 * Actions are built before the head, so they cannot yet touch any property field.
	 */
	public SshGNodeEditor() {
		super(HELP_PAGE);
		initActions();
	}
	
	public String getTitle() {
		return CATEGORY;
	}
	
	private void initActions() {

		this.editScriptAction = new EditScriptAction();
		
		// The preferences and test actions receive this editor as their first argument.
		this.editPrefsAction = new PreferencesAction(this, EDIT_PREFS, SshUtils.SSH_LABEL, ICON_PREFS);

		this.testConnectionAction = new TestAction(this, TEST_CONNECTION, ICON_TEST);
		
		// The test action starts disabled; propertyChange enables it once host, user and the
		// credential for the selected auth type are all filled.
		testConnectionAction.setEnabled(false);
	}

	/**
	 * Builds the five categories, creates and configures every property, wires the listeners, and
	 * adds the table and the three toolbar actions to the head.
	 */
	protected void initJHead() {
		super.initJHead();
		getHead().setLayout(new GridBagLayout());

		Category category = new Category(CATEGORY);
		Category categoryServer = new Category(CATEGORY_SERVER);
		Category categoryAdvanced = new Category(CATEGORY_ADVANCED);
		Category categoryX11 = new Category(CATEGORY_X11);
		Category fileStatistics = new Category(STATISTICS_LABEL);

		nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);

		descriptionProperty = 
			new StringPropertyImpl("description", DESCRIPTION_LABEL);

		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

		scriptFileProperty = 
			new NodeFileProperty(this, "scriptfile", SCRIPT_FILE_LABEL);

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(scriptFileProperty);

		hostnameProperty = 
			new InternetAddressPropertyImpl("hostname", HOSTNAME);

		portNumberProperty = 
			new IntPropertyImpl("port", 22, Integer.MAX_VALUE, PORTNUMBER);

		usernameProperty = 
			new StringPropertyImpl("username", USERNAME);

		passwordProperty = 
			new StringPropertyImpl("password", PASSWORD);
		
		keyFileProperty = 
			new FilePropertyImpl("keyfile", KEYFILE_LABEL);
		
		passPhraseProperty = 
			new StringPropertyImpl("passphrase", PASSPHRASE_LABEL);

		remoteMountPointProperty =
		    new StringPropertyImpl("remotemountpoint", REMOTE_WORKING_DIR_LABEL);
		
		// These keys, not the display labels, are what the node stores and what propertyChange and
		// refreshConnectionBean compare against. The two arrays pair by index, so "PASSWD" goes
		// with the password label.
		String[] authKeys = {"PASSWD", "KEYFILE"};
			
		String[] authOptions = {PASSWD_AUTH_LABEL, KEYFILE_AUTH_LABEL};
		
		authTypeProperty = new SelectPropertyImpl<String, String>
		("authtype", authKeys, authOptions, AUTHTYPE_LABEL);
		
		
		// Password and passphrase get the masked renderer and editor, so their values are not
		// shown as plain text in the table.
		hostnameProperty.setEditor(new InternetAddressPropertyEditor());
		passwordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
		passwordProperty.setEditor(new PasswordPropertyEditor());
		passPhraseProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
		passPhraseProperty.setEditor(new PasswordPropertyEditor());
		
		nodeConfigurationPanel = new CategoryTable();
		categoryServer.addProperty(hostnameProperty);
		categoryServer.addProperty(portNumberProperty);
		categoryServer.addProperty(authTypeProperty);
		categoryServer.addProperty(usernameProperty);
		categoryServer.addProperty(passwordProperty);
		categoryServer.addProperty(keyFileProperty);
		categoryServer.addProperty(passPhraseProperty);
		categoryServer.addProperty(remoteMountPointProperty);
			
		// This starting visibility matches the password mode; propertyChange swaps it when the
		// auth type changes.
		passwordProperty.setVisible(true);
		keyFileProperty.setVisible(false);
		passPhraseProperty.setVisible(false);
		
		timeoutProperty =
			new TimerPropertyImpl("timeout", TIMEOUT_LABEL);
		
		idVarProperty = new StringPropertyImpl("idvar", 
				SET_ID);
		userVarProperty = new StringPropertyImpl("uservar", 
				SET_USER);
		prjVarProperty = new StringPropertyImpl("prjvar", 
				SET_PRJ);
		outFileProperty = new StringPropertyImpl("outfilename", 
				SET_OUT_FILE_NAME);
		
		x11ForwardingProperty = 
			new BooleanPropertyImpl("xforwarding", false, X11_FORWARDING_LABEL);
		
		x11HostProperty = 
			new StringPropertyImpl("x11host", "", X11_HOST_LABEL);
		
		x11PortProperty =
			new IntPropertyImpl("x11port", 6000, 6000, Integer.MAX_VALUE, X11_PORT_LABEL);
		
		x11CookieProperty = 
			new StringPropertyImpl("x11cookie", "", X11_COOKIE_LABEL);

		// The X11 fields start disabled; propertyChange sets all three to the value of the
		// forwarding flag.
		x11HostProperty.setEnabled(false);
		x11PortProperty.setEnabled(false);
		x11CookieProperty.setEnabled(false);
		
		categoryX11.addProperty(x11ForwardingProperty);
		categoryX11.addProperty(x11HostProperty);
		categoryX11.addProperty(x11PortProperty);
		categoryX11.addProperty(x11CookieProperty);
		
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(idVarProperty);
		categoryAdvanced.addProperty(userVarProperty);
		categoryAdvanced.addProperty(prjVarProperty);
		categoryAdvanced.addProperty(outFileProperty);
		
		charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
		lineSeparatorProperty = 
			new StringPropertyImpl("termination", LINE_SEPARATOR_LABEL);
		lengthProperty = 
			new IntPropertyImpl("length", 0, Integer.MAX_VALUE, LENGTH_LABEL);
		lastModified = new DatePropertyImpl("lastModified",
				LAST_MODIFIED_LABEL);

		// Statistics are for display only; their values come from the node and the script file,
		// never from the user.
		charsetProperty.setEditable(false);
		lineSeparatorProperty.setEditable(false);
		lengthProperty.setEditable(false);
		lastModified.setEditable(false);

		fileStatistics.addProperty(charsetProperty);
		fileStatistics.addProperty(lineSeparatorProperty);
		fileStatistics.addProperty(lengthProperty);
		fileStatistics.addProperty(lastModified);

		nodeConfigurationPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		nodeConfigurationPanel.addCategory(category);
		nodeConfigurationPanel.addCategory(categoryServer);
		nodeConfigurationPanel.addCategory(categoryX11);
		nodeConfigurationPanel.addCategory(categoryAdvanced);
		nodeConfigurationPanel.addCategory(fileStatistics);
		// The statistics category starts collapsed, which overrides the EXPAND_ALL policy set
		// above for that one category.
		nodeConfigurationPanel.collapseCategory(STATISTICS_LABEL);

		// Only the properties registered here trigger propertyChange, so edits to the other fields
		// never recompute the test-action state or the connection bean.
		scriptFileProperty.addPropertyChangeListener(this);
		
		hostnameProperty.addPropertyChangeListener(this);
		
		portNumberProperty.addPropertyChangeListener(this);
		
		usernameProperty.addPropertyChangeListener(this);
		
		passwordProperty.addPropertyChangeListener(this);
		
		keyFileProperty.addPropertyChangeListener(this);
		
		authTypeProperty.addPropertyChangeListener(this);
		
		passPhraseProperty.addPropertyChangeListener(this);
		
		// This table-level listener routes every committed cell edit to propertyEdit, which saves
		// the edited property.
		nodeConfigurationPanel.addPropertyEditListener(this);
		
		x11ForwardingProperty.addPropertyChangeListener(this);
		
		// The table fills the head in both directions.
		UIComponent.constrain(getHead(), nodeConfigurationPanel, 0, 1, 1, 1, 1, 
				1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

		addActionToToolbar(editScriptAction);
		addActionToToolbar(editPrefsAction);
		addActionToToolbar(testConnectionAction);
	}

	/**
	 * Copies every node value into its property. Password and passphrase go through
	 * setCipheredValue, so the node keeps them in ciphered form.
	 */
	protected void loadData() {
		super.loadData();

		SshNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		scriptFileProperty.setValueFromURI(node.getScriptFile());
		hostnameProperty.setValue(node.getHostname());
		portNumberProperty.setValue(node.getPort());
		usernameProperty.setValue(node.getSshUser());
		// The stored key, for example "KEYFILE", is turned back into a list index before it is
		// selected.
		authTypeProperty.setSelectedIndex(authTypeProperty.getIndexOf(node.getAuthType()));
		passwordProperty.setCipheredValue(node.getPassword());
		keyFileProperty.setValue(node.getKeyfile());
		passPhraseProperty.setCipheredValue(node.getPassPhrase());
		x11ForwardingProperty.setValue(node.isXForwarding());
		x11HostProperty.setValue(node.getX11Host());
		x11PortProperty.setValue(node.getX11Port());
		x11CookieProperty.setValue(node.getX11Cookie());
		remoteMountPointProperty.setValue(node.getRemoteMountPoint());
		timeoutProperty.setValue(node.getTimer());
		// Charset.isSupported throws on a null or illegal name instead of returning false. An
		// unsupported name shows the JVM default charset, and a supported alias is canonicalized;
		// for example "utf8" is shown as "UTF-8".
		charsetProperty.setValue(
				Charset.isSupported(node.getCharset()) ? 
						Charset.forName(node.getCharset()).name() : Charset.defaultCharset().name());
		lineSeparatorProperty.setValue(node.getTermination().getLabel());
		idVarProperty.setValue(node.getIdVar());
		userVarProperty.setValue(node.getUserVar());
		prjVarProperty.setValue(node.getPrjVar());
		outFileProperty.setValue(node.getOutFileName());
		
		// Statistics are refreshed before refreshActions so that the edit action reflects the
		// script file that was just loaded.
		updateFileStatistics();
		refreshActions();
	}

	/**
	 * With no script file, editing is allowed because the action creates an embedded file. A
	 * relative URI disables editing. Any other file must already exist on disk.
	 */
	protected void refreshActions() {
		if (scriptFileProperty.getValue() == null) {
			editScriptAction.setEnabled(true);
		} else if (RelativeFileURIResolver.isRelativeURI(
				scriptFileProperty.getURI())) {
			editScriptAction.setEnabled(false);
		} else {
			editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
		}
	}

	/**
	 * Writes every editable property back to the node. The statistics fields are skipped; charset,
	 * termination and last-modified only change through editScript.
	 */
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();

		SshNode node = getNode();

		// Stops the open cell editor first so that a value still being typed is committed before
		// the properties are read.
		nodeConfigurationPanel.stopEditing();
		
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setScriptFile(scriptFileProperty.getURI());
		node.setHostname(hostnameProperty.getValue());
		node.setPort(portNumberProperty.getValue());
		node.setSshUser(usernameProperty.getValue());
		node.setAuthType(authTypeProperty.getSelectedKey());
		// Ciphered values are passed back in the same form loadData received them.
		node.setPassword(passwordProperty.getCipheredValue());
		node.setKeyfile(keyFileProperty.getValue());
		node.setPassPhrase(passPhraseProperty.getCipheredValue());
		node.setXForwarding(x11ForwardingProperty.getValue());
		node.setX11Host(x11HostProperty.getValue());
		node.setX11Port(x11PortProperty.getValue());
		node.setX11Cookie(x11CookieProperty.getValue());
		node.setRemoteMountPoint(remoteMountPointProperty.getValue());
		node.setTimer(timeoutProperty.getValue());
		node.setIdVar(idVarProperty.getValue());
		node.setUserVar(userVarProperty.getValue());
		node.setPrjVar(prjVarProperty.getValue());
		node.setOutFileName(outFileProperty.getValue());
	}
	
	/**
	 * Needs a non-null script file; the edit action guarantees one by creating an embedded file
	 * first. A file missing on disk opens an empty pad, which is then created on save.
	 */
	private void editScript(Component parent) throws OutOfMemoryError, Throwable {

		SshNode node = this.getNode();
		
		File scriptFile = this.scriptFileProperty.getValue();

		CodeEditorPad scriptPad = new CodeEditorPad
		(new LanguageSpec("Shell Script", "sh", new ShellScriptTokenMarker(), "", ""), 
				new NodeConnectorsTreeModel(getDataInputConnectorEditor(), getDataOutputConnectorEditor()));

		try {
			// The node's stored line separator and charset are used to set up the pad and to read
			// the existing file.
			scriptPad.setLineSeparator(node.getTermination());
			if (scriptFile.exists()) {
				scriptPad.openFile(parent, scriptFile, Charset.forName(node.getCharset()));
			}
			int result = scriptPad.showScriptPad(parent, SSH_SCRIPT + 
					": " + node.getName(), getClass().getName());
			// 1 means the user confirmed the edit in the script pad
			if (result == 1) {
				// The file is written with the charset and separator the user left selected in the
				// pad, and the node is then updated to match so the statistics stay consistent.
				scriptPad.saveFile(parent, scriptFile, 
						scriptPad.getCharset(), scriptPad.getLineSeparator());
				node.setCharset(scriptPad.getCharset().displayName());
				node.setTermination(scriptPad.getLineSeparator());
				node.setLastModified(scriptFile.lastModified());
				updateFileStatistics();
			}
		} finally {
			// Runs on confirm, cancel and error alike: the pad is cleared and the node invalidated
			// even when nothing was saved.
			scriptPad.clear();
			node.invalidate();
		}
	}

	@SuppressWarnings("serial")
	private class EditScriptAction extends AbstractAction {
		public EditScriptAction() {
			super(EDIT_SCRIPT, ICON_EDIT);
			putValue(SHORT_DESCRIPTION, EDIT_SCRIPT);
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				// With no script set, an embedded URI named by SshNode.SSH_SCRIPT_FILE is
				// assigned, its parent directories are created and an empty file is made.
				// createNewFile leaves an existing file untouched.
				if (scriptFileProperty.getValue() == null) {
					URI uri = 
						scriptFileProperty.createEmbeddedURI(SshNode.SSH_SCRIPT_FILE);
					scriptFileProperty.setValueFromURI(uri);
					scriptFileProperty.getValue().getParentFile().mkdirs();
					scriptFileProperty.getValue().createNewFile();
				}
				// The node must hold the current panel values, including a newly created script
				// URI, because editScript reads its name, charset and termination.
				saveData();
				editScript(SwingUtils.actionEventInvoker(evt));
			} catch (OutOfMemoryError ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
						ERROR_EDITING_SCRIPT_LABEL,
						JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
						ERROR_EDITING_SCRIPT_LABEL,
						JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ex) {
			    Logger.getLogger(getClass().getName()).
			    	log(Level.SEVERE, "Error editing script", ex);
			} finally {
				// Runs in every case, because the script file may now exist and so change whether
				// editing is allowed.
				refreshActions();
			}
		}
	}

	/**
	 * Length is 0 when no script file is set or the file is missing; otherwise it is the file size
	 * cast to int.
	 */
	private void updateFileStatistics() {
		SshNode node = this.getNode();
		charsetProperty.setValue(Charset.isSupported(node.getCharset()) ?
				Charset.forName(node.getCharset()).name() : Charset.defaultCharset().name());
		lineSeparatorProperty.setValue(node.getTermination().getLabel());
		File templateFile = scriptFileProperty.getValue();
		lengthProperty.setValue(
				(int) ((templateFile != null && templateFile.exists()) ? 
						templateFile.length() : 0));
		// The node's last-modified value is read as milliseconds since the epoch, so a stored 0
		// shows the epoch start.
		lastModified.setValue(new Date(node.getLastModified()));
	}

	/**
	 * Saves each edited property as soon as its edit is committed. An UndeclaredThrowableException
	 * shows an error dialog titled with the property label, then reloads the property so the table
	 * stops showing the rejected value.
	 */
	public void propertyEdit(PropertyEditEvent evt) {
		Property source = evt.getSource();

		try {
			source.save(false);
		} catch (UndeclaredThrowableException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), 
					CANNOT_SET_LABEL + " " + source.getLabel(), 
					JOptionPane.ERROR_MESSAGE);
			source.load(false);
		}
	}

	public void refreshAfterIntrospection() {
	}

	/**
	 * First reacts to the specific source, then recomputes the test-action state from all fields
	 * whatever the source, then rebuilds the connection bean. Any Exception is printed and not
	 * rethrown.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		try {

			if (e.getSource().equals(this.scriptFileProperty)) {
				refreshActions();
			} else if (e.getSource().equals(this.authTypeProperty)) {
				// A key other than the two known ones leaves the current visibility unchanged.
				if (authTypeProperty.getSelectedKey().equals("PASSWD")) {
					passwordProperty.setVisible(true);
					keyFileProperty.setVisible(false);
					passPhraseProperty.setVisible(false);
				} else if (authTypeProperty.getSelectedKey().equals("KEYFILE")) {
					passwordProperty.setVisible(false);
					keyFileProperty.setVisible(true);
					passPhraseProperty.setVisible(true);
				}
			} else if (e.getSource().equals(x11ForwardingProperty)) {
				x11HostProperty.setEnabled(x11ForwardingProperty.getValue());
				x11PortProperty.setEnabled(x11ForwardingProperty.getValue());
				x11CookieProperty.setEnabled(x11ForwardingProperty.getValue());
			}
			
			// Checks run in this order, and the first missing item disables the action. For
			// example, a hostname set, user "root", auth "KEYFILE" and no key file disables it at
			// the fourth check.
			if (hostnameProperty.getValue() == null || hostnameProperty.getValue().length == 0) {
				testConnectionAction.setEnabled(false);
			} else if (usernameProperty.getValue() == null || usernameProperty.getValue().equals("")) {
				testConnectionAction.setEnabled(false);
			} else if (authTypeProperty.getSelectedKey().equals("PASSWD") && (passwordProperty.getValue() == null || passwordProperty.getValue().equals(""))) {
				testConnectionAction.setEnabled(false);
			} else if (authTypeProperty.getSelectedKey().equals("KEYFILE") && keyFileProperty.getValueAsObject() == null) {
				testConnectionAction.setEnabled(false);
			} else {
				testConnectionAction.setEnabled(true);
			}	
			
			refreshConnectionBean();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the host, port, user and the credentials of the selected auth type into the shared
	 * bean. Credential fields of the other auth type are left as they are.
	 */
	private void refreshConnectionBean() {

		SshNode node = getNode();
		
		if (connectionBean == null) {
			connectionBean = new SshConnectionBean();	
		} 
		
		connectionBean.setHostName(hostnameProperty.getValueAsText());
		connectionBean.setPort(portNumberProperty.getValue());
		connectionBean.setUsername(usernameProperty.getValue());
		
		if (authTypeProperty.getSelectedKey().equals("PASSWD")) {
			connectionBean.setPassword(passwordProperty.getValue());	
		} else if (authTypeProperty.getSelectedKey().equals("KEYFILE")) {
			connectionBean.setKeyFile(keyFileProperty.getValue());
			connectionBean.setPassPhrase(passPhraseProperty.getValue());
		}

		// A temp directory is requested under the node's temp dir with the "ssh_auth_tmp" prefix
		// on every refresh.
		connectionBean.setLocalTempDir(IOUtils.createTempDir(node.getTempDir(), "ssh_auth_tmp", true));
	}
	
	/**
	 * No parameter chooser decorator is supplied for this editor.
	 */
	public ParameterChooserDecorator getDecorator() {
		return null;
	}
}
