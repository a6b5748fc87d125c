/*
 * Edits a project-file workflow node. The header holds a property table for name, description and
 * verbose, which loadData fills from the node and saveData writes back. Each loadData rebuilds the
 * center as two tabs: a tree of the node's project-files directory, and the node's output
 * connectors. The Add and Remove buttons run Ant Copy or Delete tasks on a SwingWorker behind a
 * SwingWorkerDialog, then re-root the tree. loadData and saveData use the properties and panel
 * that initJHead creates, and the file chooser is one static instance built on first use.
 */
package it.velrotix.integration.projectfile.workflow.gui.swing;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;

import it.velrotix.integration.projectfile.workflow.ProjectFileNode;
import it.velrotix.integration.projectfile.workflow.library.ProjectFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ConnectedNodesProperties;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.SwingWorkerDialog;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.swing.filestreetable.FileSystemTreeTable;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;

/**
 * The node type parameter is what getNode returns, so every load, save, import and removal works
 * on the node being edited.
 */
public class ProjectFileNodeConfigurationEditor extends
        DefaultNodeConfigurationEditor<ProjectFileNode> {

    private static final String TITLE = ProjectFileNodeManager
            .getString("projectfile.editor.title");

    private static final String NAME = ProjectFileNodeManager.getString("projectfile.label.name");

    private static final String REMOVE = ProjectFileNodeManager.getString("projectfile.label.remove.file");

    private static final String ADD = ProjectFileNodeManager.getString("projectfile.label.add.file");

    private static final String HELP_PAGE = ProjectFileNodeManager.getString("projectfile.help");

    /**
     * The property category reuses the editor title text as its heading.
     */
    private static final String CATEGORY = TITLE;

    private static final String CONNECTORS = ProjectFileNodeManager
            .getString("projectfile.label.connectors");

    private static final String PROJECT_FILES = ProjectFileNodeManager
            .getString("projectfile.label.project.files");

    private static final String VERBOSE_LABEL = ProjectFileNodeManager
            .getString("projectfile.label.verbose");

    private static final String IMPORTER_TITLE = ProjectFileNodeManager
            .getString("projectfile.importer.title");

    private static final String IMPORTER_MESSAGE = ProjectFileNodeManager
            .getString("projectfile.importer.msg");

    private static final String REMOVER_TITLE = ProjectFileNodeManager
            .getString("projectfile.remover.title");

    private static final String REMOVER_MESSAGE = ProjectFileNodeManager
            .getString("projectfile.remover.msg");

    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    private BooleanPropertyImpl verboseProperty;

    /**
     * Kept as a field so saveData can stop any cell edit still in progress before it reads the
     * property values.
     */
    private CategoryTable propertyPanel;

    /**
     * Built once with the editor. refreshAction only changes its root, so the same table stays
     * inside projectFilePanel.
     */
    private final FileSystemTreeTable fileSystemTreeTable = new FileSystemTreeTable();

    /**
     * Replaced on every loadData. saveData pushes the connector choices back through the current
     * instance.
     */
    private ConnectedNodesProperties outputNodes;

    /**
     * Built once in initJHead but added to a new tab pane on each loadData, after the old center
     * content has been removed.
     */
    private JPanel projectFilePanel;

    private AddFileAction addFileAction;

    private RemoveFileAction removeFileAction;

    private RefreshAction refreshAction;

    /**
     * Static, so every editor instance shares one chooser along with its selection mode and last
     * directory.
     */
    private static VelrotixFileChooser fileChooser;

    /**
     * The three actions are created here, and initJHead wraps them in toolbar buttons.
     */
    public ProjectFileNodeConfigurationEditor() {
        super(HELP_PAGE);
        initActions();
    }

    public String getTitle() {
        return TITLE;
    }

    private void initActions() {
        this.addFileAction = new AddFileAction();
        this.removeFileAction = new RemoveFileAction();
        this.refreshAction = new RefreshAction();
    }

    @Override
    protected void initJHead() {
        // The base header is set up first, then the property table and the file panel are added to
        // it.
        super.initJHead();
        Category category = new Category(CATEGORY);
        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description",
                DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        verboseProperty = new BooleanPropertyImpl("verbose", VERBOSE_LABEL);
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(verboseProperty);
        propertyPanel = new CategoryTable();
        // EXPAND_ALL opens the single category, so all three properties are visible without a
        // click.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, 1,
                10, 8);

        fileSystemTreeTable.setShowRootHandles(true);
        projectFilePanel = new JPanel(new GridBagLayout());
        projectFilePanel.setOpaque(false);
        projectFilePanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1,
                LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        // The toolbar sits above the tree inside projectFilePanel.
        JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        toolBar.add(new JideButton(refreshAction));
        toolBar.add(new JideButton(addFileAction));
        toolBar.add(new JideButton(removeFileAction));
        UIComponent.constrain(projectFilePanel, toolBar, 0, 0, 1, 1, 1, 0, 2,
                17, 4, 8, 0, 8);
        UIComponent.constrain(projectFilePanel, fileSystemTreeTable, 0, 1, 1, 2, 1, 1, 1,
                18, 4, 8, 8, 8);
    }

    protected void loadData() {
        ProjectFileNode node = this.getNode();
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        verboseProperty.setValue(node.isVerbose());
        
        // Clearing the center first keeps repeated loads from stacking copies of the tab pane.
        getCenter().removeAll();

        // output nodes
        outputNodes = new ConnectedNodesProperties(1, node);

        // The connector properties scroll inside an 8-pixel empty margin.
        JScrollPane scrollPane = new JScrollPane(outputNodes.getComponent());
        scrollPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel connectorsPanel = new JPanel(new GridBagLayout());
        connectorsPanel.setOpaque(false);
        UIComponent.constrain(connectorsPanel, scrollPane, 0, 0, 1, 1, 1, 1, 1,
                11, 1);
        connectorsPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1,
                LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        // Re-roots the tree at the node's current directory, so the tab shows what is on disk each
        // time the editor is loaded.
        refreshAction();

        JideTabbedPane tabPane = new JideTabbedPane();
        UIComponent.setCommonProperties(tabPane);
        tabPane.addTab(PROJECT_FILES, projectFilePanel);
        tabPane.addTab(CONNECTORS, connectorsPanel);

        JPanel panel = new JPanel(new GridBagLayout());
        UIComponent.constrain(panel, tabPane, 0, 0, 1, 1, 1, 1, 1,
                10, 4);

        getCenter().add(panel);
    }

    /**
     * A null or empty selection returns before any worker or dialog is created. Otherwise the
     * selected files are deleted by a ProjectFileRemover and the tree is reloaded once dialog.show
     * returns.
     */
    private void removeSelectedItemsAction() {
        File[] selectedFiles = fileSystemTreeTable.getSelectedFiles();

        if (selectedFiles == null || selectedFiles.length <= 0) {
            return;
        }

        ProjectFileRemover remover = new ProjectFileRemover(getNode(),
                selectedFiles);

        SwingWorkerDialog dialog = new SwingWorkerDialog(this, remover,
                REMOVER_MESSAGE, REMOVER_TITLE);

        // The worker is started before the dialog is shown, so the deletion is already running
        // when show is called.
        remover.execute();
        dialog.show();

        refreshAction();
    }

    /**
     * A cancelled chooser or a null selection returns with no change. Otherwise the chosen files
     * and directories are copied by a ProjectFileImporter and the tree is reloaded once
     * dialog.show returns.
     */
    private void addItemsAction() {
        JFileChooser fileChooser = getFileChooser();
        int result = fileChooser.showOpenDialog(this);
        
        if (result != JFileChooser.APPROVE_OPTION
            || fileChooser.getSelectedFiles() == null) {
            return;
        }
        
        ProjectFileImporter importer = new ProjectFileImporter(getNode(),
                fileChooser.getSelectedFiles());
        SwingWorkerDialog dialog = new SwingWorkerDialog(this, importer,
                IMPORTER_MESSAGE, IMPORTER_TITLE);
        // As with removal, the background copy starts before the progress dialog opens.
        importer.execute();
        dialog.show();
        refreshAction();
    }
    
    /**
     * Shared by load, add, remove and the Refresh button. It reads getProjectFilesDir again each
     * time and shows only the first level expanded.
     */
    private void refreshAction() {
        fileSystemTreeTable.setRoot(getNode().getProjectFilesDir());
        fileSystemTreeTable.expandFirstLevel();
    }

    /**
     * stopEditing must come first. Otherwise a value still being typed into the table would be
     * lost, because getValue would return the old value.
     */
    protected void saveData() throws WorkflowModelVetoException {
        ProjectFileNode node = getNode();
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setVerbose(verboseProperty.getValue());
        outputNodes.updateModel();

        node.invalidate();
    }

    /**
     * The shared chooser is created and set up only on the first call. Later calls return it with
     * its last directory kept.
     */
    private VelrotixFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new VelrotixFileChooser(false);
            // FILES_AND_DIRECTORIES together with multi-selection lets the user import whole
            // folders and several items in one step.
            fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setShareLastDirectory(true);
            fileChooser.setMultiSelectionEnabled(true);
        }

        return fileChooser;
    }

    /**
     * Both the button label and the tooltip use the ADD resource text, and a click delegates to
     * addItemsAction.
     */
    private class AddFileAction extends AbstractAction {
        public AddFileAction() {
            super(ADD, SwingUtils.ICON_ADD_FILE_SMALL);
            putValue(Action.SHORT_DESCRIPTION, ADD);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            addItemsAction();
        }
    }

    /**
     * The tooltip repeats the REMOVE label, and a click runs removeSelectedItemsAction on the
     * current tree selection.
     */
    private class RemoveFileAction extends AbstractAction {
        public RemoveFileAction() {
            super(REMOVE, SwingUtils.ICON_REMOVE_FILE_SMALL);
            putValue(Action.SHORT_DESCRIPTION, REMOVE);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            removeSelectedItemsAction();
        }
    }

    /**
     * Uses the shared refresh label and icon. A click just re-roots the tree.
     */
    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            super(SwingUtils.REFRESH_LABEL, SwingUtils.ICON_REFRESH_SMALL);
            putValue(Action.SHORT_DESCRIPTION, SwingUtils.REFRESH_LABEL);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            refreshAction();
        }
    }

    /**
     * Copies the chosen files into the node's project-files directory with one Ant Copy task,
     * adding one FileSet for each selected item. It is static, so it reaches the node only through
     * the constructor argument.
     */
    private static class ProjectFileImporter extends
            SwingWorker<Object, String> implements BuildListener {
        private final ProjectFileNode projectFileNode;

        private final File[] files;

        public ProjectFileImporter(ProjectFileNode projectFileNode,
                File[] files) {
            this.projectFileNode = projectFileNode;
            this.files = files;
        }

        /**
         * The name of the single Ant target, which doInBackground both registers and executes.
         */
        public String getName() {
            return "import-project-files";
        }

        @Override
        protected Object doInBackground() throws Exception {

            // A new Project for each run, with this worker as its only listener.
            Project project = new Project();
            project.addBuildListener(this);

            Copy copy = new Copy();
            copy.setProject(project);
            copy.setVerbose(true);
            copy.setTodir(projectFileNode.getProjectFilesDir());

            for (File file : files) {
                final FileSet fileSet = new FileSet();
                fileSet.setProject(project);

                if (file.isDirectory()) {
                    fileSet.setDir(file.getParentFile());
                    fileSet.createInclude().setName(file.getName() + File.separator
                            + "**" + File.separator + "*");
                } else {
                    // A single file becomes a one-file set relative to its own parent, so it is
                    // copied straight into the target directory.
                    fileSet.setFile(file);
                }
                
                copy.addFileset(fileSet);
            }

            // executeTarget runs the copy on the worker thread. A BuildException propagates out of
            // doInBackground, and SwingWorker keeps it to be reported through get().
            Target target = new Target();
            target.setName(getName());
            target.setProject(project);
            target.addTask(copy);
            project.addTarget(target);
            project.executeTarget(getName());

            return null;
        }

        /**
         * Every BuildListener callback here is empty, so the build events and verbose copy
         * messages are received and dropped.
         */
        public void buildStarted(BuildEvent evt) {
        }

        public void buildFinished(BuildEvent evt) {
        }

        public void targetStarted(BuildEvent evt) {
        }

        public void targetFinished(BuildEvent evt) {
        }

        public void taskStarted(BuildEvent evt) {
        }

        public void taskFinished(BuildEvent evt) {
        }

        public void messageLogged(BuildEvent evt) {
        }
    }

    /**
     * Deletes the selected files and directories with one Ant Delete task. It works like the
     * importer, but is built around Delete instead of Copy.
     */
    private static class ProjectFileRemover extends
            SwingWorker<Object, String> implements BuildListener {

        private final ProjectFileNode projectFileNode;

        private final File[] files;

        public ProjectFileRemover(ProjectFileNode projectFileNode, File[] files) {
            this.projectFileNode = projectFileNode;
            this.files = files;
        }

        public String getName() {
            return "remove-project-files";
        }

        @Override
        protected Object doInBackground() throws Exception {

            File projectFilesDir = projectFileNode.getProjectFilesDir();

            Project project = new Project();
            project.addBuildListener(this);

            Delete delete = new Delete();
            delete.setProject(project);
            delete.setVerbose(true);
            // With includeEmptyDirs set, directories left empty after their files are deleted are
            // removed as well.
            delete.setIncludeEmptyDirs(true);

            for (File file : files) {
                // If the root of the project-files directory is selected, it is skipped, so
                // selecting the tree's top node does not empty the whole directory.
                if (file.equals(projectFilesDir)) {
                    continue;
                }

                final FileSet fileSet = new FileSet();
                fileSet.setProject(project);

                // A directory becomes a FileSet rooted at itself, which selects everything beneath
                // it. A file becomes a one-file set.
                if (file.isDirectory()) {
                    fileSet.setDir(file);
                } else {
                    fileSet.setFile(file);
                }

                delete.addFileset(fileSet);
            }

            Target target = new Target();
            target.setName(getName());
            target.setProject(project);
            target.addTask(delete);
            project.addTarget(target);
            // If every selected item was the root and was skipped, the Delete task has no filesets
            // to work on.
            project.executeTarget(getName());

            return null;
        }

        /**
         * As in the importer, all listener callbacks are empty and Ant's delete messages are
         * discarded.
         */
        public void buildStarted(BuildEvent evt) {
        }

        public void buildFinished(BuildEvent evt) {
        }

        public void targetStarted(BuildEvent evt) {
        }

        public void targetFinished(BuildEvent evt) {
        }

        public void taskStarted(BuildEvent evt) {
        }

        public void taskFinished(BuildEvent evt) {
        }

        public void messageLogged(BuildEvent evt) {
        }
    }
}
