/*
 * Swing editor for an FTP workflow node. It builds a property table with general, server and
 * advanced settings, plus a tab holding the list of file transfers. loadData copies the node's
 * fields into these controls and saveData copies them back. Edits to host, port, user, password
 * and the two directory flags reach propertyChange, which keeps the flags consistent, enables or
 * disables the add-file and test-connection actions, and pushes connection details to the transfer
 * table. One FTPConnectionInfo object is created lazily and then updated in place, and the same
 * instance is handed to the table on every refresh.
 */
package it.velrotix.integration.ftp.workflow.gui.swing;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.ftp.util.FTPConnectionInfo;
import it.velrotix.integration.ftp.util.FTPUtils;
import it.velrotix.integration.ftp.workflow.FTPNode;
import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FileSizePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.InternetAddressPropertyImpl;
import it.velrotix.util.props.PropertyEditEvent;
import it.velrotix.util.props.PropertyEditListener;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.TimerPropertyImpl;
import it.velrotix.util.props.editor.InternetAddressPropertyEditor;
import it.velrotix.util.props.editor.PasswordPropertyEditor;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Registers itself as change listener on its own properties in initJHead, and as edit listener on
 * the property table.
 */
public class FTPGNodeEditor extends IntegrationNodeEditor<FTPNode> implements PropertyChangeListener, PropertyEditListener {

    private static final String NAME = FTPNodeManager.getString("ftp.label.name");
    private static final String EDIT_PREFS = FTPNodeManager.getString("ftp.label.edit.prefs");
    private static final String HELP_PAGE = FTPNodeManager.getString("ftp.help");
    private static final String CANNOT_SET_LABEL = "Cannot set";
    private static final String TITLE = FTPNodeManager.getString("ftp.title");
    private static final String ADVANCED_TITLE = FTPNodeManager.getString("ftp.adv.title");
    private static final String SERVER_TITLE = FTPNodeManager.getString("ftp.server.title");
    
    
    private static final String TEST_CONNECTION = FTPNodeManager.getString("ftp.label.testconnection");
    private static final String REMOVEFILE = FTPNodeManager.getString("ftp.label.removefile");
    private static final String ADDFILE = FTPNodeManager.getString("ftp.label.addfile");

    /**
     * Category titles double as lookup keys: initJHead collapses the advanced group by passing
     * CATEGORY_ADVANCED to collapseCategory.
     */
    private static final String CATEGORY = TITLE;
    private static final String CATEGORY_ADVANCED = ADVANCED_TITLE;
    private static final String CATEGORY_SERVER = SERVER_TITLE;
    private static final String HOSTNAME_LABEL = FTPNodeManager.getString("ftp.label.hostname");
    private static final String USERNAME_LABEL = FTPNodeManager.getString("ftp.label.username");
    private static final String PASSWORD_LABEL = FTPNodeManager.getString("ftp.label.password");
    private static final String PORTNUMBER_LABEL = FTPNodeManager.getString("ftp.label.port");
    private static final String TIMEOUT_LABEL = FTPNodeManager.getString("ftp.label.timeout");
    private static final String FILESIZE_LABEL = FTPNodeManager.getString("ftp.label.filesize");
    private static final String CREATE_DIRS_LABEL = FTPNodeManager.getString("ftp.label.createdirs");
    private static final String UNIQUE_REMOTE_DIR = FTPNodeManager.getString("ftp.label.unique.designdir");
    private static final String MISSING_PROPS_MESSAGE = FTPNodeManager.getString("ftp.alert.label.missingproperties");
    private static final String MISSING_PROPS_TITLE = FTPNodeManager.getString("ftp.alert.title.missingproperties");
    private static final String CONNECTORS = FTPNodeManager.getString("ftp.label.connectors");
    private static final String FTP_FILES = FTPNodeManager.getString("ftp.label.ftp.files");


    
    private static final Icon ICON_TEST = FTPNodeManager.getIcon("ftp.icon.test.24");
    private static final Icon ICON_PREFS = FTPNodeManager.getIcon("ftp.icon.prefs.24");
    
    // Property fields
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private InternetAddressPropertyImpl hostNameProperty;
    private IntPropertyImpl portProperty;
    private StringPropertyImpl usernameProperty;
    private StringPropertyImpl passwordProperty;
    private TimerPropertyImpl timeoutProperty;
    private FileSizePropertyImpl fileSizeProperty;
    private BooleanPropertyImpl createDirsProperty;
	private BooleanPropertyImpl uniqueRemoteDirProperty;

    private CategoryTable nodeConfigurationPanel;

    private Action testConnectionAction;
    private Action editPrefsAction;
    private Action addFileAction;
    private Action removeFileAction;
    private FTPTransferFilesTable fileTable;
	private FTPConnectionInfo connectionInfo;

	/**
	 * The actions are built here because initJHead, createCommandPanel and propertyChange all read
	 * these action fields.
	 */
	public FTPGNodeEditor() {
        super(HELP_PAGE);
        initActions();
    }

    public String getTitle() {
        return TITLE;
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // All three categories share the same path and differ only in their titles.
        String[] path = new String[] {"FTPNode"};
        Category category = new Category(path, CATEGORY);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryServer = new Category(path, CATEGORY_SERVER);
        
        // Called for its side effect of assigning fileTable; the returned panel is not added to
        // the head.
        createCommandPanel();

        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);

        hostNameProperty = new InternetAddressPropertyImpl("hostname", HOSTNAME_LABEL);
        // Accepts 0 to 65535, the full TCP port range.
        portProperty = new IntPropertyImpl("port", 0, 65535, PORTNUMBER_LABEL);
        usernameProperty = new StringPropertyImpl("username", USERNAME_LABEL);
        passwordProperty = new StringPropertyImpl("password", PASSWORD_LABEL);
        timeoutProperty = new TimerPropertyImpl("timeout", TIMEOUT_LABEL);
        fileSizeProperty = new FileSizePropertyImpl("filesize", FILESIZE_LABEL);
        createDirsProperty = new BooleanPropertyImpl("createDirs", CREATE_DIRS_LABEL);
        uniqueRemoteDirProperty = new BooleanPropertyImpl("uniqueremotedir", UNIQUE_REMOTE_DIR);
        hostNameProperty.setEditor(new InternetAddressPropertyEditor());
        // The password uses dedicated renderer and editor instances instead of the plain text
        // defaults.
        passwordProperty.setRenderer(StringPropertyImpl.getPasswordRenderer());
        passwordProperty.setEditor(new PasswordPropertyEditor());


        nodeConfigurationPanel = new CategoryTable();

        categoryServer.addProperty(hostNameProperty);
        categoryServer.addProperty(portProperty);
        categoryServer.addProperty(usernameProperty);
        categoryServer.addProperty(passwordProperty);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(fileSizeProperty);
        categoryAdvanced.addProperty(createDirsProperty);
        categoryAdvanced.addProperty(uniqueRemoteDirProperty);
        passwordProperty.setVisible(true);     

        // EXPAND_ALL opens every group, then the next lines add them and fold only the advanced
        // one, so it starts collapsed.
        nodeConfigurationPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        nodeConfigurationPanel.addCategory(category);
        nodeConfigurationPanel.addCategory(categoryServer);
        nodeConfigurationPanel.addCategory(categoryAdvanced);
        nodeConfigurationPanel.collapseCategory(CATEGORY_ADVANCED);
        
        // Name, description, timeout and file size have no change listener, so editing them never
        // triggers propertyChange.
        hostNameProperty.addPropertyChangeListener(this);
        portProperty.addPropertyChangeListener(this);
        usernameProperty.addPropertyChangeListener(this);
        passwordProperty.addPropertyChangeListener(this);
        nodeConfigurationPanel.addPropertyEditListener(this);
        createDirsProperty.addPropertyChangeListener(this);
        uniqueRemoteDirProperty.addPropertyChangeListener(this);

        // Places the property table in row 1 of the head, stretching in both directions.
        UIComponent.constrain(getHead(), nodeConfigurationPanel,
                0, 1,           // gridx, gridy
                1, 1,           // gridwidth, gridheight
                1, 1,           // weightx, weighty
                GridBagConstraints.BOTH,
                GridBagConstraints.CENTER,
                8);

        // Toolbar order follows call order: preferences button first, then test connection.
        addActionToToolbar(editPrefsAction);
        addActionToToolbar(testConnectionAction);
    }
    
	@Override
	protected JComponent createConnectorsPanel() {
		// Wraps the connector panel from the superclass in its own bordered panel so it can sit in
		// a tab next to the transfer list.
		JComponent centerSplit = super.createConnectorsPanel();
		JPanel connectorsPanel = new JPanel(new GridBagLayout());
		connectorsPanel.setOpaque(false);
		UIComponent.constrain(connectorsPanel, centerSplit, 0, 0, 
				1, 1, 
				1, 1, 
				GridBagConstraints.BOTH, GridBagConstraints.NORTH, 1);
		connectorsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
		
		// Each call to createCommandPanel assigns a new FTPTransferFilesTable to fileTable, so
		// later methods work with the table from the most recent call.
		JPanel commandPanel = createCommandPanel();
		commandPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
		JideTabbedPane tabPane = new JideTabbedPane();
		
		UIComponent.setCommonProperties(tabPane);
		// The file list tab is added first, so it is the tab shown initially.
		tabPane.addTab(FTP_FILES, commandPanel);
		tabPane.addTab(CONNECTORS, connectorsPanel);
		
		JPanel panel = new JPanel(new GridBagLayout());
		UIComponent.constrain(panel, tabPane, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 4);
		return panel;
	}
	
	private JPanel createCommandPanel() {
		// Toolbar goes in row 0 with no vertical weight; the table goes in row 1 with vertical
		// weight 1, so it takes the extra height.
		JPanel commandPanel = new JPanel(new GridBagLayout());
        commandPanel.setOpaque(false);
        fileTable = new FTPTransferFilesTable(0, 0);
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        toolBar.add(new JideButton(addFileAction));
        toolBar.add(new JideButton(removeFileAction));
        UIComponent.constrain(commandPanel, toolBar, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 4, 8, 0, 8);
        UIComponent.constrain(commandPanel, fileTable, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 4, 8, 8, 8);
		return commandPanel;
	}

    /**
     * Runs after the superclass load and fills every property from the node before attaching the
     * transfers, so the connection info built below sees the loaded host and user.
     */
    protected void loadData() {
        super.loadData();
        FTPNode node = getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        hostNameProperty.setValue(node.getHostname());
        portProperty.setValue(node.getPort());
        usernameProperty.setValue(node.getFtpUser());
        // The node keeps the password in ciphered form, so it is read here and written back in
        // saveData through the ciphered accessors.
        passwordProperty.setCipheredValue(node.getPassword());
        timeoutProperty.setValue(node.getTimer());
        fileSizeProperty.setValue(node.getFilesize());
        createDirsProperty.setValue(node.isCreateDirs());
        uniqueRemoteDirProperty.setValue(node.isUniqueRemoteDir());
        
        // Setting the data vector rebuilds the table columns, so the renderers and editors must be
        // installed after it and not before.
        fileTable.setTransfers(node.getFtpFiles());
        fileTable.setRenderers();
        
        refreshConnectionInfo();
        // This must follow setRenderers: the table only forwards the info when the remote column
        // already has an editor.
        fileTable.setConnectionInfo(connectionInfo);
    }

    protected void saveData() throws WorkflowModelVetoException {
    	
        super.saveData();
        FTPNode node = getNode();
        // Save what's being edited in categories
        nodeConfigurationPanel.stopEditing();
        // Commits a cell still being edited in the transfer table, so getTransfers below includes
        // that value.
        fileTable.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setHostname(hostNameProperty.getValue());
        node.setPort(portProperty.getValue());
        node.setFtpUser(usernameProperty.getValue());
        node.setPassword(passwordProperty.getCipheredValue());
        node.setTimer(timeoutProperty.getValue());
        node.setFilesize(fileSizeProperty.getValue());
        node.setCreateDirs(createDirsProperty.getValue());
        node.setUniqueRemoteDir(uniqueRemoteDirProperty.getValue());
        try {
			// The rows are reloaded from the node afterwards, which rebuilds the columns again;
			// the renderers and connection info are therefore installed once more.
			node.setFTPFiles(fileTable.getTransfers());
			fileTable.setTransfers(node.getFtpFiles());
			fileTable.setRenderers();
			fileTable.setConnectionInfo(connectionInfo);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

    }

    protected void initActions() {
        // Both toolbar actions get a reference to this editor; the file actions are inner classes
        // that call addItem and removeItem.
        testConnectionAction = new TestAction(this, TEST_CONNECTION, ICON_TEST);
        editPrefsAction = new PreferencesAction(this, EDIT_PREFS, FTPUtils.FTP_LABEL, ICON_PREFS);
        addFileAction = new AddFileAction();
        removeFileAction = new RemoveFileAction();
    }

    private void removeItem() {
        // Deletes every selected row of the transfer table; nothing is checked first.
        fileTable.removeSelectedTransfers();
    }

    private void addItem() {
        // A new blank row is allowed only once a host and a user are filled in; otherwise an error
        // dialog opens over the table and nothing is added.
        if (isExplorable()) {
            fileTable.addTransfer(null);
        } else {
            JOptionPane.showMessageDialog(fileTable,
            		MISSING_PROPS_MESSAGE, MISSING_PROPS_TITLE, JOptionPane.ERROR_MESSAGE);
        }
    }

    private boolean isExplorable() {
        // The host property's value is an array, so its length is checked, while the username is a
        // String. Example: host set but username empty gives false.
        return (hostNameProperty.getValue().length != 0) &&
                (usernameProperty.getValue().length() != 0);
    }

    public void propertyChange(PropertyChangeEvent event) {
        try {
            // Turning on the unique remote directory flag forces create-directories to true and
            // locks it; turning the flag off unlocks it but keeps its current value.
            if (event.getSource().equals(uniqueRemoteDirProperty)) {
                if (uniqueRemoteDirProperty.getValue() == false) {
                    createDirsProperty.setEnabled(true);
                } else {
                    createDirsProperty.setValue(true);
                    createDirsProperty.setEnabled(false);
                }
            }
            // Both actions are disabled only when the username is non-null and empty, or when the
            // host value is non-null with length zero; every other combination enables them.
            if ((usernameProperty.getValue() != null && usernameProperty.getValue().equals("")) || (hostNameProperty.getValue() != null && hostNameProperty.getValue().length == 0)) {
                addFileAction.setEnabled(false);
                testConnectionAction.setEnabled(false);
            } else {
                addFileAction.setEnabled(true);
                testConnectionAction.setEnabled(true);
            }
            // Every listened change refreshes the shared info and passes it to the table again, so
            // the remote-file editor picks up the new connection details.
            refreshConnectionInfo();
            fileTable.setConnectionInfo(connectionInfo);
        } catch (Exception e) {
            // Any exception in this handler is printed and dropped, so the rest of the update for
            // that event is skipped.
            e.printStackTrace();
        }
    }

    private void refreshConnectionInfo() {
		// Created once and then updated in place, so the object already held by the table sees
		// later changes too.
		if (connectionInfo == null) {
			connectionInfo = new FTPConnectionInfo();
		}
		// The host is copied as text because the property's own value is an array; the password is
		// copied through getValue, not the ciphered form.
		connectionInfo.setHostName(hostNameProperty.getValueAsText());
		connectionInfo.setPort(portProperty.getValue());
		connectionInfo.setFtpUser(usernameProperty.getValue());
		connectionInfo.setPassword(passwordProperty.getValue());		
	}
    
	// Inner Classes
    private class AddFileAction extends AbstractAction {
        public AddFileAction() {
            super(ADDFILE, SwingUtils.ICON_ADD_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, ADDFILE);
        }

        public void actionPerformed(ActionEvent e) {
            addItem();
        }
    }

    /**
     * Unlike the add action, propertyChange never disables this one.
     */
    private class RemoveFileAction extends AbstractAction {
        public RemoveFileAction() {
            super(REMOVEFILE, SwingUtils.ICON_REMOVE_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, REMOVEFILE);
        }

        public void actionPerformed(ActionEvent e) {
            removeItem();
        }
    }

    public void propertyEdit(PropertyEditEvent evt) {
        evt.getSource();
    }

	public void refreshAfterIntrospection() {
	}

	public ParameterChooserDecorator getDecorator() {
		return null;
	}

}
