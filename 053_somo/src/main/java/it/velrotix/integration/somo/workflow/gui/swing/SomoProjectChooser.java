/*
 * Shows a modal dialog in which the user picks one version of a project from a tree of workspaces,
 * projects and versions supplied by the connection manager, filtered to the workspace chosen in a
 * combo box. Selecting a version node fills the shared selection bean and the upload date and
 * user, then drives the snapshot preview, the RSM list and the info panel through
 * updateProjectInfo; any other selection clears that state. showDialog builds the layout,
 * preselects a previously chosen version and blocks until OK, Cancel or window close disposes the
 * dialog. Afterwards the caller reads the OK or cancel code and getSelectedProject. Refresh
 * reloads data from the server and tries to restore the previous choice.
 */
package it.velrotix.integration.somo.workflow.gui.swing;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.TreeUtils;

import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.somo.workflow.gui.swing.SOMOBPNodeEditor.SomoProjectBean;
import it.velrotix.integration.utils.parameterchooser.ParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.IdNameItem;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.somo.SomoDownloadDialog;
import it.velrotix.somo.SomoDownloadTreeCellRendere;
import it.velrotix.somo.SomoUtils;
import it.velrotix.somo.restclient.beans.ProjectDTO;
import it.velrotix.somo.restclient.beans.ProjectVersionDTO;
import it.velrotix.somo.restclient.beans.RsmBasicInfoDTO;
import it.velrotix.somo.restclient.beans.WorkspaceDTO;
import it.velrotix.somo.restclient.rest.client.ProjectResourceClient;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.ImageLabelComponent;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Serves both as the listener for its own three buttons and as the window listener that turns
 * closing the dialog into a cancel.
 */
public class SomoProjectChooser implements ActionListener, WindowListener {

    private JTree tree;
    private SomoConnectionManager somoConnectionManager;
    private Window parent;
    private JDialog dialog;
    private SomoProjectBean selectedProject;
    private JButton okButton;
    private JButton cancelButton;
    private JButton refreshButton;
    /**
     * Holds OK_RESULT or CANCEL_RESULT; showDialog returns it once the modal dialog has been
     * disposed.
     */
    private int result;
    /**
     * Hides every node whose workspace differs from the combo's current item; it is installed on
     * each new tree model and re-evaluated when the combo changes.
     */
    private AbstractFilter<DefaultMutableTreeNode> wsFilter;
    private JComboBox workspaceCombo;
    private ImageLabelComponent snapshotLabel;
    private JLabel messageLabel;
    private ProjectResourceClient resourceClient = null;
    private JList rsmList = new JList();
    private JPanel infoPanel;
    /**
     * Set only while a version node is selected; updateInfoPanel shows a row for each of these two
     * fields that is not null.
     */
    private String uploadDate;
    private String uploadUser;
    /**
     * Kept as a field so the refresh action can detach it while it refills the combo and attach it
     * again afterwards.
     */
    private ActionListener comboActionListener;
    /**
     * Downloaded snapshot files keyed by version id, passed to every snapshot worker so that a
     * version previewed again can come from the cache.
     */
    private HashMap<Long, File> snapshotCache = new HashMap<Long, File>();
    private SwingWorker lastSwingWorker;

    private static final String PROJECT = SomoUtils.getString("somo.download.dialog.project");
    private static final String SNAPSHOT = SomoUtils.getString("somo.download.dialog.snapshot");
    private static final String RSM = SomoUtils.getString("somo.download.dialog.rsm");
    private static final String INFO = SomoUtils.getString("somo.download.dialog.info");
    private static final String UPLOAD_DATE = SomoUtils.getString("somo.download.dialog.info.upload.date");
    private static final String UPLOAD_USER = SomoUtils.getString("somo.download.dialog.info.upload.user");
    private static final String SELECT_VERSION = SomoUtils.getString("somo.download.dialog.please.select.version");
    private static final String LOADING_SNAPSHOT = SomoUtils.getString("somo.download.dialog.snapshot.loading");
    private static final String ERROR_LOADING_SNAPSHOT = SomoUtils.getString("somo.download.dialog.snapshot.loading.error");
    private static final Icon RSM_FUNCTION_ICON = Resources.shared.getImageIcon("rsm.treeicon.function");

    public static final int OK_RESULT = 0;
    public static final int CANCEL_RESULT = 1;
    private static ImageIcon wsIcon = SOMOBPUtils.getImageIcon("intro.tree.icon.workspace");

    /**
     * Only creates the dialog, the filter and the REST client here; the panels are built later by
     * showDialog.
     */
    public SomoProjectChooser(SomoConnectionManager somoConnectionManager, ParameterChooserDecorator decorator, Window parent, String title) {
        this.somoConnectionManager = somoConnectionManager;
        this.parent = parent;

        tree = new JTree();
        dialog = new JDialog(parent, title);
        // The window is not closed by the default handler; windowClosing does it after setting the
        // cancel result.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setModal(true);

        wsFilter = new AbstractFilter<DefaultMutableTreeNode>() {

            @Override
            public boolean isValueFiltered(DefaultMutableTreeNode node) {
                // Element 0 of the path is the root, so element 1 is always the workspace node.
                // The root itself is never hidden. For example, with workspace 7 chosen in the
                // combo, a project under workspace 3 has a path whose element 1 holds id 3, so it
                // is hidden.
                if (node.getPath().length > 1) {
                    DefaultMutableTreeNode wsNode = (DefaultMutableTreeNode) node.getPath()[1];
                    WorkspaceDTO wsTreeNode = (WorkspaceDTO) wsNode.getUserObject();
                    long id = wsTreeNode.getId();
                    return id != ((IdNameItem) workspaceCombo.getSelectedItem()).getId();
                } else {
                    return false;
                }
            }
        };


        tree.setCellRenderer(new SomoDownloadTreeCellRendere());

        // If creating the client fails, the error is logged and shown, resourceClient stays null,
        // and the chooser is still constructed.
        try {
            resourceClient = new ProjectResourceClient(somoConnectionManager.getConnectedUrl());
        } catch (Exception e) {
            Logger.getLogger(SomoProjectChooser.class.getName()).log(Level.WARNING, e.getMessage(), e);
            JOptionPane.showMessageDialog(this.parent, e.getMessage(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Blocks until the dialog is disposed, because the dialog is modal and is made visible at the
     * end; the returned code is whatever actionPerformed or windowClosing last stored.
     */
    public int showDialog(SOMOBPNode node, SomoProjectBean selectedProject) throws Exception {
        this.selectedProject = selectedProject;

        dialog.addWindowListener(this);
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(parent);
        dialog.setLayout(new GridBagLayout());

        // The top row splits 40% tree and 60% snapshot, the bottom row splits RSM list and info
        // evenly, and the top row takes 70% of the height.
        JideSplitPane topPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        topPanel.addPane(createTreePane());
        topPanel.addPane(createSnapshotPanel());
        topPanel.setProportionalLayout(true);
        topPanel.setProportions(new double[]{.4});

        JideSplitPane bottomPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        bottomPanel.addPane(createRsmPanel());
        bottomPanel.addPane(createInfoPanel());
        bottomPanel.setProportionalLayout(true);
        bottomPanel.setProportions(new double[]{.5});

        JideSplitPane mainPanel = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        mainPanel.addPane(topPanel);
        mainPanel.addPane(bottomPanel);
        mainPanel.setProportionalLayout(true);
        mainPanel.setProportions(new double[]{.7});

        UIComponent.constrain(dialog.getContentPane(), mainPanel,
                0, 0,
                1, 1,
                1, 1, 1,
                GridBagConstraints.CENTER, 0);

        // The buttons sit in row 2 with zero weight, so all extra space goes to the split panes in
        // row 0.
        UIComponent.constrain(dialog.getContentPane(), getButtons(),
                0, 2,
                1, 1,
                0, 0, 1,
                GridBagConstraints.CENTER, 0);


        // Runs before setVisible, because setVisible does not return until the dialog closes; the
        // preselection therefore has to be applied while the dialog is still hidden.
        searchSelectedProject(selectedProject);

        dialog.setVisible(true);

        return result;
    }

    /**
     * Starts empty; updateInfoPanel rebuilds its contents on every selection change.
     */
    private Component createInfoPanel() {
        infoPanel = new JPanel(new GridBagLayout());
        infoPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null,
                INFO,
                TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));

        return infoPanel;
    }

    private Component createSnapshotPanel() {
        messageLabel = new JLabel();
        messageLabel.setHorizontalAlignment(JLabel.CENTER);
        messageLabel.setOpaque(true);
        snapshotLabel = new ImageLabelComponent();
        snapshotLabel.setOpaque(true);
        // The message label lives inside the image component, so prompt, loading and error text
        // appear in the same area as the picture.
        snapshotLabel.add(messageLabel);
        JPanel snapshotPane = new JPanel(new BorderLayout());
        snapshotPane.add(snapshotLabel);

        snapshotPane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null,
                SNAPSHOT,
                TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));

        return snapshotPane;
    }

    /**
     * A null id means no version is selected and shows the prompt text. Any other id starts a
     * background worker that fills snapshotLabel, using snapshotCache, while the "loading" text is
     * shown.
     */
    private void updateSnapshot(Long id) {
        snapshotLabel.clear();
        if (id == null) {
            lastSwingWorker = null;
            messageLabel.setVisible(true);
            messageLabel.setText(SELECT_VERSION);
        } else {
            messageLabel.setVisible(true);
            messageLabel.setText(LOADING_SNAPSHOT);

            SwingWorker<File, Void> snapshotDownloader = new SomoDownloadDialog.SnapshotDownloadSwingWorker(somoConnectionManager, messageLabel, resourceClient, snapshotCache, snapshotLabel, id);
            lastSwingWorker = snapshotDownloader;

            snapshotDownloader.execute();
        }
    }


    /**
     * Clears the list for null; otherwise shows the version's RSM entries in their given order.
     */
    private void updateRsmList(ProjectVersionDTO version) {
        if (version == null) {
            rsmList.setListData(new Vector<Object>());
        } else {
            rsmList.setListData(new Vector<Object>(version.getRsmList()));
        }
    }

    private JPanel createTreePane() {
        JPanel treePane = new JPanel(new BorderLayout());
        treePane.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null,
                PROJECT,
                TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));

        treePane.setOpaque(false);

        // Replaces the tree created in the constructor; this instance is the one that gets the
        // model, the filter and the listeners.
        tree = new JTree();
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new SomoDownloadTreeCellRendere());
        // The model must be set before getWorkspaceFilter is called further down, because that
        // method casts the tree model to FilterableTreeModel to install the filter.
        tree.setModel(createTreeModel());
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // A null lead path means the selection was cleared, for example when a new model
                // is set on the tree.
                TreePath path = e.getNewLeadSelectionPath();
                if (path != null) {
                    DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                    Object obj = treeNode.getUserObject();


                    // Only version nodes produce a selection; the version's parent must be a
                    // project node and its grandparent a workspace node, otherwise the casts throw
                    // and the catch below reports the error.
                    if (obj instanceof ProjectVersionDTO) {

                        try {
                            DefaultMutableTreeNode projectTreeNode = (DefaultMutableTreeNode) treeNode.getParent();
                            DefaultMutableTreeNode workspaceTreeNode = (DefaultMutableTreeNode) projectTreeNode.getParent();

                            ProjectVersionDTO versionNode = (ProjectVersionDTO) treeNode.getUserObject();
                            ProjectDTO projectNode = (ProjectDTO) projectTreeNode.getUserObject();
                            WorkspaceDTO workspaceNode = (WorkspaceDTO) workspaceTreeNode.getUserObject();

                            selectedProject = new SomoProjectBean();
                            selectedProject.setWorkspaceId(workspaceNode.getId());
                            selectedProject.setProjectId(projectNode.getId());
                            selectedProject.setVersionId(versionNode.getId());

                            selectedProject.setWorkspaceName(workspaceNode.getName());
                            selectedProject.setProjectName(projectNode.getName());
                            // The version name is the version number converted to text, not a
                            // label taken from the server.
                            selectedProject.setVersionName(versionNode.getNumVersion().toString());

                            uploadUser = versionNode.getOwner();
                            // Uses SimpleDateFormat's default pattern for the default locale, so
                            // the displayed format depends on the machine.
                            uploadDate = new SimpleDateFormat().format(versionNode.getCreationTimestamp());

                            // Called after uploadUser and uploadDate are set, because
                            // updateInfoPanel reads those fields.
                            updateProjectInfo((ProjectVersionDTO) obj);

                        } catch (Exception ex) {
                            Logger.getLogger(SomoProjectChooser.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
                            JOptionPane.showMessageDialog(parent, ex.getMessage(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        // Selecting a workspace or project node leaves no valid choice, so OK then
                        // returns with a null selected project.
                        resetCurrentSelection();
                        updateProjectInfo(null);
                    }
                } else {
                    resetCurrentSelection();
                    updateProjectInfo(null);
                }
            }
        });

        treePane.add(getWorkspaceFilter(), BorderLayout.NORTH);
        treePane.add(new JScrollPane(tree), BorderLayout.CENTER);

        return treePane;
    }

    /**
     * Clears the three fields that describe a chosen version; callers follow this with
     * updateProjectInfo(null) so that the panels match.
     */
    private void resetCurrentSelection() {
        selectedProject = null;
        uploadUser = null;
        uploadDate = null;
    }

    /**
     * Feeds one selection into all three dependent views; null resets the snapshot to the prompt
     * and empties the list and the info panel.
     */
    private void updateProjectInfo(ProjectVersionDTO version) {
        Long versionId = version != null ? version.getId() : null;
        updateSnapshot(versionId);
        updateRsmList(version);
        updateInfoPanel();
    }

    private void updateInfoPanel() {
        // Removing everything first keeps rows from piling up across repeated selections.
        infoPanel.removeAll();

        // Row 0 holds the upload date and row 1 the upload user; a null value leaves its row out.
        if (uploadDate != null) {
            JLabel uploadDateLabel = new JLabel(UPLOAD_DATE + ":");
            JLabel uploadDateValue = new JLabel(uploadDate);

            UIComponent.constrain(infoPanel, uploadDateLabel, 0, 0, 1, 1, 0, 0, 1,
                    GridBagConstraints.EAST, 0, 0, 0, 3);
            UIComponent.constrain(infoPanel, uploadDateValue, 1, 0, 1, 1, 0, 0, 1,
                    GridBagConstraints.WEST, 0);
        }

        if (uploadUser != null) {
            JLabel uploadUserLabel = new JLabel(UPLOAD_USER + ":");
            JLabel uploadUserValue = new JLabel(uploadUser);

            UIComponent.constrain(infoPanel, uploadUserLabel, 0, 1, 1, 1, 0, 0, 1,
                    GridBagConstraints.EAST, 0, 0, 0, 3);
            UIComponent.constrain(infoPanel, uploadUserValue, 1, 1, 1, 1, 0, 0, 1,
                    GridBagConstraints.WEST, 0);
        }

        // Filler labels in row 2; the second has weights 1,1 and absorbs the spare space, keeping
        // the real rows pinned to the top-left.
        UIComponent.constrain(infoPanel, new JLabel(""), 0, 2, 1, 1, 0, 0, 1,
                GridBagConstraints.EAST, 0, 0, 0, 3);
        UIComponent.constrain(infoPanel, new JLabel(""), 1, 2, 1, 1, 1, 1, 1,
                GridBagConstraints.WEST, 0);

        infoPanel.revalidate();
        infoPanel.repaint();
    }

    private TreeModel createTreeModel() {
        // The connection manager's model must be a DefaultTreeModel for this cast; wrapping it
        // lets wsFilter hide nodes without changing the underlying model.
        DefaultTreeModel defaultTreeModel = (DefaultTreeModel) somoConnectionManager.getSomoModelInterface().createTreeModel();
        return new FilterableTreeModel(defaultTreeModel);
    }

    private Component createRsmPanel() {
        JPanel rsmPanel = new JPanel(new GridBagLayout());
        rsmPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null,
                RSM,
                TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));

        // Each entry is shown as "name (id: N)", for example an RSM named Load with id 12 shows
        // "Load (id: 12)". It does not call super, so selection colours are not applied.
        ListCellRenderer rsmRenderer = new DefaultListCellRenderer() {

            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                setText(((RsmBasicInfoDTO) value).getName() + " (id: " + ((RsmBasicInfoDTO) value).getId() + ")");
                setIcon(RSM_FUNCTION_ICON);
                return this;
            }
        };

        rsmList.setCellRenderer(rsmRenderer);
        // The list is disabled, so it only displays the version's RSM entries and cannot be
        // selected.
        rsmList.setEnabled(false);
        rsmList.setOpaque(false);

        JScrollPane scrollPane = new JScrollPane(rsmList);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

        UIComponent.constrain(rsmPanel, scrollPane, 0, 0, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, 0);

        return rsmPanel;
    }

    private Component getWorkspaceFilter() {
        JPanel filterPanel = new JPanel(new BorderLayout(5, 5));
        filterPanel.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 2));


        JLabel wsLabel = new JLabel(SOMOBPNodeEditor.WORKSPACE_LABEL);
        workspaceCombo = new JComboBox();

        workspaceCombo.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Because the renderer component is reused for every row, the icon is reset to
                // null and set again only for workspace items.
                super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);

                setIcon(null);

                if (value instanceof IdNameItem) {
                    this.setText(value.toString());
                    setIcon(wsIcon);
                }
                return this;
            }
        });

        filterPanel.add(wsLabel, BorderLayout.WEST);
        filterPanel.add(workspaceCombo, BorderLayout.CENTER);

        // The combo is filled before the listener is attached, so the selection made by the first
        // addItem does not trigger a filter refresh or a reset.
        for (IdNameItem ws : somoConnectionManager.getSomoModelInterface().getWorkspaces()) {
            workspaceCombo.addItem(ws);
        }

        comboActionListener = new ActionListener() {

            // Re-applies wsFilter against the new workspace, re-expands the tree and drops any
            // version selection, since that version may now be hidden.
            @Override
            public void actionPerformed(ActionEvent e) {
                ((FilterableTreeModel) tree.getModel()).refresh();
                TreeUtils.expandAll(tree);
                resetCurrentSelection();
                updateProjectInfo(null);
            }
        };

        workspaceCombo.addActionListener(comboActionListener);


        ((FilterableTreeModel) tree.getModel()).clearFilters();
        ((FilterableTreeModel) tree.getModel()).addFilter(wsFilter);
        ((FilterableTreeModel) tree.getModel()).setFiltersApplied(true);

        // Expands every node so all projects and versions of the chosen workspace are visible at
        // once.
        TreeUtils.expandAll(tree);

        return filterPanel;
    }

    /**
     * Does nothing unless workspace, project and version ids are all set. The project id is only
     * checked for presence; matching uses the workspace id and then the version id.
     */
    private void searchSelectedProject(SomoProjectBean selectedProject) {
        if (selectedProject != null && selectedProject.getWorkspaceId() != null
                && selectedProject.getProjectId() != null
                && selectedProject.getVersionId() != null) {

            boolean wsFound = false;
            // seleziono il ws
            for (int i = 0; i < workspaceCombo.getItemCount(); i++) {
                IdNameItem item = (IdNameItem) workspaceCombo.getItemAt(i);
                if (item.getId() == selectedProject.getWorkspaceId().longValue()) {
                    // Changing the workspace can fire the combo listener, which refilters the tree
                    // and clears the selection before the version search below.
                    workspaceCombo.setSelectedIndex(i);
                    wsFound = true;
                    break;
                }
            }

            // If the saved workspace no longer exists, the combo keeps its current workspace and
            // nothing is selected.
            if (!wsFound) {
                return;
            }

            // cerco la versione e la seleziono, non faccio troppi controlli
            ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
            // Collects nodes through the filtered model, so only versions of the workspace chosen
            // above can match.
            getNodes(nodes, (DefaultMutableTreeNode) tree.getModel().getRoot());

            for (DefaultMutableTreeNode node : nodes) {
                if (!(node.getUserObject() instanceof ProjectVersionDTO)) {
                    continue;
                }

                ProjectVersionDTO projectVersion = (ProjectVersionDTO) node.getUserObject();

                if (selectedProject.getVersionId().equals(projectVersion.getId())) {
                    TreePath pathToNode = new TreePath(((FilterableTreeModel) tree.getModel()).getPathToRoot(node));
                    // Setting the selection fires the tree listener, which rebuilds
                    // selectedProject, the upload info and the preview from the matched node.
                    tree.getSelectionModel().setSelectionPath(pathToNode);
                    tree.expandPath(pathToNode);
                    break;
                }
            }
        }
    }

    /**
     * Depth-first pre-order walk that appends every descendant of node (not node itself) to nodes.
     * For root → workspace W → project P → versions V1, V2 it yields W, P, V1, V2.
     */
    private void getNodes(ArrayList<DefaultMutableTreeNode> nodes, DefaultMutableTreeNode node) {
        int nodeCount = tree.getModel().getChildCount(node);
        if (nodeCount == 0) {
            return;
        } else {
            for (int i = 0; i < nodeCount; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) tree.getModel().getChild(node, i);
                nodes.add(child);
                getNodes(nodes, child);
            }
        }
    }

    /**
     * Null when no version node is selected, including after a cancel that followed no valid pick.
     */
    public SomoProjectBean getSelectedProject() {
        return selectedProject;
    }

    private JPanel getButtons() {
        // One row with as many columns as buttons, each button the same width, with 10 pixel gaps.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        okButton = new JButton(SwingUtils.OK_LABEL, ParameterChooser.OK_16_ICON);
        okButton.addActionListener(this);
        cancelButton = new JButton(SwingUtils.CANCEL_LABEL, ParameterChooser.CANCEL_16_ICON);
        cancelButton.addActionListener(this);
        refreshButton = new JButton(SwingUtils.REFRESH_LABEL, ParameterChooser.REFRESH_16_ICON);
        refreshButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(refreshButton);

        return buttonPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // OK and Cancel only store the code and dispose the dialog; disposing it ends the blocking
        // setVisible call in showDialog.
        if (okButton.equals(e.getSource())) {
            result = OK_RESULT;
            dialog.dispose();
        } else if (cancelButton.equals(e.getSource())) {
            result = CANCEL_RESULT;
            dialog.dispose();
        } else if (refreshButton.equals(e.getSource())) {
            try {
                // Captured first, because setting a new model below clears the tree selection, and
                // the tree listener then sets selectedProject to null.
                SomoProjectBean previousSelection = selectedProject;
                somoConnectionManager.refresh();
                tree.setModel(createTreeModel());


                // Detached while refilling, so removeAllItems and the first addItem do not refresh
                // a filter that the new model does not have yet.
                workspaceCombo.removeActionListener(comboActionListener);
                workspaceCombo.removeAllItems();
                for (IdNameItem ws : somoConnectionManager.getSomoModelInterface().getWorkspaces()) {
                    workspaceCombo.addItem(ws);
                }
                workspaceCombo.addActionListener(comboActionListener);

                ((FilterableTreeModel) tree.getModel()).clearFilters();
                ((FilterableTreeModel) tree.getModel()).addFilter(wsFilter);
                ((FilterableTreeModel) tree.getModel()).setFiltersApplied(true);

                TreeUtils.expandAll(tree);

                // Tries to reselect the same workspace and version in the reloaded data; if either
                // is gone, the dialog is left with no version selected.
                searchSelectedProject(previousSelection);
            } catch (Exception ex) {
                Logger.getLogger(SomoProjectChooser.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
                JOptionPane.showMessageDialog(parent, ex.getMessage(), SwingUtils.ERROR_LABEL, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // closing the window counts as cancel
        result = CANCEL_RESULT;
        dialog.dispose();
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }
}
