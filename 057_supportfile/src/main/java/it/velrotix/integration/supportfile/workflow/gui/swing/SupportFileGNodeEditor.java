/*
 * Swing editor for a support-file node. It shows a property table for name and description, a tab
 * holding the list of support paths with add and remove buttons, and a tab for output connections.
 * initJHead builds the property table and the file list panel once. loadData copies the node's
 * values into them and rebuilds the center tabs, and saveData writes the edited values back to the
 * node. The list model holds the node's paths as strings and chooser picks as File objects until
 * saveData turns every entry into a path string. All editors share one static file chooser.
 */
package it.velrotix.integration.supportfile.workflow.gui.swing;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.supportfile.workflow.SupportFileNode;
import it.velrotix.integration.supportfile.workflow.library.SupportFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ConnectedNodesProperties;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SupportFileGNodeEditor
        extends DefaultNodeConfigurationEditor<SupportFileNode> {

    private static final String TITLE = SupportFileNodeManager.getString("supportfile.editor.title");
    private static final String NAME = SupportFileNodeManager.getString("supportfile.label.name");
    private static final String REMOVE = SupportFileNodeManager.getString("supportfile.label.remove.file");
    private static final String ADD = SupportFileNodeManager.getString("supportfile.label.add.file");
    private static final String HELP_PAGE = SupportFileNodeManager.getString("supportfile.help");
    private static final String CATEGORY = TITLE;
    private static final String CONNECTORS = SupportFileNodeManager.getString("supportfile.label.connectors");
    private static final String SUPPORT_FILES = SupportFileNodeManager.getString("supportfile.label.support.files");

    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private CategoryTable propertyPanel;
    private JList supportFileList;
    /**
     * Holds String entries loaded from the node and File entries added through the chooser side by
     * side; saveData turns both into paths through toString.
     */
    private DefaultListModel supportfilesListModel;
    private ConnectedNodesProperties outputNodes;
    private JPanel supportFilePanel;
    private AddFileAction addFileAction;
    private RemoveFileAction removeFileAction;
    /**
     * Static, so every editor instance reuses one chooser along with the directory it was left in;
     * getFileChooser creates it on first use.
     */
    private static VelrotixFileChooser fileChooser;

    public SupportFileGNodeEditor() {
        super(HELP_PAGE);
        // initJHead wraps these actions in toolbar buttons, so they have to exist before it builds
        // the toolbar.
        initActions();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    protected void initActions() {
        addFileAction = new AddFileAction();
        removeFileAction = new RemoveFileAction();
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        Category category = new Category(CATEGORY);
        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, 1, 10, 8);

        supportFilePanel = new JPanel(new GridBagLayout());
        supportFilePanel.setOpaque(false);
        supportFilePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));

        supportfilesListModel = new DefaultListModel();
        supportFileList = new JList(supportfilesListModel);
        supportFileList.setSize(new Dimension(200, 100));
        // Multiple-interval selection lets one click of the remove button delete several entries.
        supportFileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        supportFileList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                if (value instanceof File) {
                    File file = (File) value;
                    value = file.getAbsolutePath() + (file.isDirectory() ? File.separator + "*.*" : "");
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        JScrollPane scroll = new JScrollPane(supportFileList,
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));

        toolBar.add(new JideButton(addFileAction));
        toolBar.add(new JideButton(removeFileAction));

        UIComponent.constrain(supportFilePanel, toolBar,
                0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                4, 8, 0, 8);
        UIComponent.constrain(supportFilePanel, scroll,
                0, 1, 1, 2, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
                4, 8, 8, 8);
    }

    @Override
    protected void loadData() {
        SupportFileNode node = getNode();

        // Relies on initJHead having already created the properties and the list model.
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        setSupportFilesList(node);

        // Clears the previous tabs so repeated loads do not stack panels; supportFilePanel is
        // built once and only added again here.
        getCenter().removeAll();

        outputNodes = new ConnectedNodesProperties(1,
                node);
        JScrollPane comp = new JScrollPane(outputNodes.getComponent());
        comp.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel connectorsPanel = new JPanel(new GridBagLayout());
        connectorsPanel.setOpaque(false);

        UIComponent.constrain(connectorsPanel, comp,
                0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH,
                1);

        connectorsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, LookAndFeelUtils.CONTROL_SHADOW_COLOR));

        final JideTabbedPane tabPane = new JideTabbedPane();
        UIComponent.setCommonProperties(tabPane);
        tabPane.addTab(SUPPORT_FILES, supportFilePanel);
        tabPane.addTab(CONNECTORS, connectorsPanel);

        JPanel panel = new JPanel(new GridBagLayout());
        UIComponent.constrain(panel, tabPane, 0, 0, 1, 1, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 4);

        getCenter().add(panel);
    }

    private void removeSelectedItemsAction() {
        // JList returns the selected indices in ascending order, and an empty array when nothing
        // is selected, in which case nothing changes.
        int[] idx = supportFileList.getSelectedIndices();
        // remove from the end so the remaining indices stay valid
        for (int i = idx.length - 1; i >= 0; --i) {
            supportfilesListModel.removeElementAt(idx[i]);
        }
    }

    private void addItemsAction() {
        JFileChooser fileChooser = getFileChooser();
        int result = fileChooser.showOpenDialog(this);
        // Cancelling or closing the dialog skips the loop; because multi-selection is on, each
        // chosen file or directory is checked in turn.
        if (result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFiles() != null) {
            for (File file: fileChooser.getSelectedFiles()) {
                // contains compares with equals, so a File that was already picked from the
                // chooser is not added twice.
                if (!supportfilesListModel.contains(file)) {
                    supportfilesListModel.addElement(file);
                }
            }
        }
    }

    protected void setSupportFilesList(SupportFileNode node) {
        // Clears first so that reloading does not append to old entries; the node's paths are
        // already unique.
        supportfilesListModel.clear();
        for (String file : node.getSupportFiles()) {
            if (!supportfilesListModel.contains(file)) {
                supportfilesListModel.addElement(file);
            }
        }
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        SupportFileNode node = getNode();

        // Ends any cell still being edited in the property table, so a value being typed is
        // included before the properties are read.
        propertyPanel.stopEditing();

        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());

        // toArray keeps the list order, and the node turns each entry into a path string.
        node.setSupportFiles(supportfilesListModel.toArray());

        // Connection changes from the connectors tab are applied last, after the name, description
        // and paths.
        outputNodes.updateModel();
    }

    protected VelrotixFileChooser getFileChooser() {
        if (fileChooser == null) {
            // The chooser starts in the process working directory and accepts directories as well
            // as files, so a whole folder can be listed as one support path.
            fileChooser = new VelrotixFileChooser(System.getProperty("user.dir"), false);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setShareLastDirectory(true);
            fileChooser.setMultiSelectionEnabled(true);
        }
        return fileChooser;
    }


    /**
     * Toolbar action that opens the chooser and appends the picked entries to the list.
     */
    private class AddFileAction extends AbstractAction {

        public AddFileAction() {
            super(ADD, SwingUtils.ICON_ADD_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, ADD);
        }

        public void actionPerformed(ActionEvent e) {
            addItemsAction();
        }
    }

    /**
     * Toolbar action that removes every selected entry from the list.
     */
    private class RemoveFileAction extends AbstractAction {

        public RemoveFileAction() {
            super(REMOVE, SwingUtils.ICON_REMOVE_FILE_SMALL);
            putValue(SHORT_DESCRIPTION, REMOVE);
        }

        public void actionPerformed(ActionEvent e) {
            removeSelectedItemsAction();
        }
    }
}
