/*
 * Configures an OutputFileNode through a property table with name, description, file name, an
 * include-template flag and a read-only charset. It also has a toolbar with an edit button and a
 * split centre holding the input and output connector editors. loadData copies node values into
 * the properties and binds both connector editors. saveData copies them back, removes the stored
 * template file when inclusion is off and updates the connectors. The edit action saves, finds a
 * template file (asking the user if the stored one is missing or empty), opens
 * OutputTemplateEditor and, on OK, writes the results back to the node and reloads the table.
 */
package it.velrotix.integration.outputfile.workflow.gui.swing;

import it.velrotix.integration.outputfile.workflow.OutputFileNode;
import it.velrotix.integration.outputfile.workflow.library.OutputFileNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class OutputFileGNodeEditor extends
        DefaultNodeConfigurationEditor<OutputFileNode> {

    /**
     * Localized labels, help page and icon, all read from the OutputFileNodeManager bundle.
     */
    private static final String NAME = OutputFileNodeManager.getString(
            "outputfile.label.name");

    // OPEN is "Edit", not "Open"!
    private static final String OPEN = OutputFileNodeManager.getString(
            "outputfile.label.edit.output.file");

    private static final String HELP_PAGE = OutputFileNodeManager.getString(
            "outputfile.help");

    private static final String INCLUDE_TEMPLATE_LABEL = OutputFileNodeManager.getString(
            "outputfile.label.include.template");

    private static final String FILE_NAME_LABEL = OutputFileNodeManager.getString(
            "outputfile.label.output.file.name");

    private static final String CHARSET_LABEL = OutputFileNodeManager.getString(
            "outputfile.label.charset");

    private static final String COULD_NOT_OPEN_TEMPLATE = OutputFileNodeManager.getString(
            "outputfile.error.could.not.open");

    private static final String UNSUPPORTED_CHARSET_LABEL = OutputFileNodeManager.getString(
            "outputfile.label.unsupported.charset");

    private static final Icon ICON_EDIT = OutputFileNodeManager.getIcon(
            "outputfile.icon.edit.24");

    private static final String CATEGORY = OutputFileNodeManager.getString(
            "outputfile.label.output.file.properties");

    /**
     * The property fields are created in initJHead and stay null until then; loadData and saveData
     * both rely on them.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private StringPropertyImpl fileNameProperty;

    /**
     * Read-only in the table; the file chooser and the template editor are the only places that
     * change it.
     */
    private StringPropertyImpl charsetProperty;
    
    /**
     * When false, saveData deletes any stored template file; when true, an accepted edit is copied
     * into the template file.
     */
    private BooleanPropertyImpl includeTemplateProperty;

    private CategoryTable propertyPanel;
    /**
     * Both connector editors are laid out in initJPanelCenter and bound to the node in loadData.
     */
    private final OutputFileDataInputConnectorEditor dataInputConnectorEditor =
            new OutputFileDataInputConnectorEditor();
    private final OutputFileDataOutputConnectorEditor dataOutputConnectorEditor =
            new OutputFileDataOutputConnectorEditor();

    private final Action editTemplateAction =
            new OutputFileEditorAction(OPEN, ICON_EDIT);

    /**
     * The array handed out by getActions; it holds only the edit-template action.
     */
    private final Action[] actions = new Action[]{
        editTemplateAction
    };

    /**
     * One template editor is reused for every edit; loadData refills it each time.
     */
    private final OutputTemplateEditor templateEditor = new OutputTemplateEditor();

    public OutputFileGNodeEditor() {
        super(HELP_PAGE);
    }

    @Override
    public String getTitle() {
        return CATEGORY;
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // The category gets the path key "outputFileNode" and the localized title.
        String[] path = new String[]{"outputFileNode"};
        Category category = new Category(path, CATEGORY);

        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description",
                DESCRIPTION_LABEL);
        // The description uses a text editor and renderer, unlike the plain string rows.
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        fileNameProperty = new StringPropertyImpl("fileName", FILE_NAME_LABEL);

        charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
        charsetProperty.setEditable(false);

        includeTemplateProperty = new BooleanPropertyImpl("includeTemplate", INCLUDE_TEMPLATE_LABEL);
        
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(fileNameProperty);
        category.addProperty(includeTemplateProperty);
        category.addProperty(charsetProperty);

        // EXPAND_ALL shows the only category expanded.
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);

        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 8);

        JButton jButtonEdit = new JButton(editTemplateAction);
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        // A one-pixel bottom line separates the toolbar from the property table below.
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        toolbar.add(jButtonEdit);
        add(toolbar, BorderLayout.NORTH);

    }

    @Override
    protected void initJPanelCenter() {
        super.initJPanelCenter();

        // Glue under each connector editor takes the spare height, so the editor stays at the top
        // of its column.
        JPanel leftPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(leftPanel, dataInputConnectorEditor, 0, 1, 1, 1,
                1, 0, 2, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(leftPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTH, 0);

        JPanel rightPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(rightPanel, dataOutputConnectorEditor, 0, 1, 1,
                1, 1, 0, 2, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(rightPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTH, 0);

        JScrollPane left = new JScrollPane(leftPanel),
                right = new JScrollPane(rightPanel);

        // The inner sides get 2 pixels and the outer sides 8, so the two halves sit 4 pixels
        // apart.
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
        right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));

        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                left,
                right);

        centerSplit.setDividerLocation(0.5);
        // A resize weight of 0.5 gives each side half of any extra width when the window grows.
        centerSplit.setResizeWeight(0.5);

        getCenter().add(centerSplit);
    }

    @Override
    protected void loadData() {
        OutputFileNode outputFileNode = getNode();
        nameProperty.setValue(outputFileNode.getName());
        descriptionProperty.setValue(outputFileNode.getDescription());
        fileNameProperty.setValue(outputFileNode.getFileName());
        charsetProperty.setValue(outputFileNode.getCharset());
        includeTemplateProperty.setValue(outputFileNode.isIncludeTemplate());

        // Rebinding the connector editors here makes them follow whichever node was loaded.
        dataInputConnectorEditor.setApplicationNode(outputFileNode);
        dataOutputConnectorEditor.setApplicationNode(outputFileNode);
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        OutputFileNode node = getNode();
        // Commits a cell that is still being edited, so the getValue calls below see the typed
        // text.
        propertyPanel.stopEditing();

        String name = nameProperty.getValue();
        String description = descriptionProperty.getValue();
        String fileName = fileNameProperty.getValue();
        String charset = charsetProperty.getValue();
        boolean includeTemplate = includeTemplateProperty.getValue();

        // A WorkflowModelVetoException from any step below leaves the remaining steps undone and
        // reaches the caller.
        node.setName(name);
        node.setDescription(description);
        node.setFileName(fileName);
        node.setCharset(charset);
        node.setIncludeTemplate(includeTemplate);

        // Clearing the flag discards the stored template copy; the result of delete is not
        // checked.
        if (!includeTemplate && node.getTemplateFile().exists()) {
            node.getTemplateFile().delete();
        }
        
        dataInputConnectorEditor.updateModel();
        dataOutputConnectorEditor.updateModel();

    }
    
    private VelrotixFileChooser getFileChooser() {
        // A fresh chooser is built on each call; sharing the last directory lets it open where the
        // user last chose a file.
        VelrotixFileChooser fileChooser = new VelrotixFileChooser(true);
        fileChooser.setShareLastDirectory(true);
        fileChooser.setMultiSelectionEnabled(false);
        return fileChooser;
    }

    /**
     * Saves first so the node holds the current table values. It then picks the file to open and
     * hands it to edit.
     */
    private void editAction(Component parent) {
        try {
            // Saves data before opening the template editor.
            saveData();

            OutputFileNode node = getNode();

            File file = node.getTemplateFile();

            // A stored template that is absent or 0 bytes long makes the user choose a file;
            // otherwise the stored template is opened directly.
            if (!file.exists() || file.length() == 0) {
                VelrotixFileChooser fileChooser = getFileChooser();
                fileChooser.setCharset(charsetProperty.getValue());

                int returnVal = fileChooser.showOpenDialog(parent);

                if (returnVal == JFileChooser.APPROVE_OPTION &&
                        fileChooser.getSelectedFile() != null) {
                    file = fileChooser.getSelectedFile();
                    // The charset chosen in the dialog is written both to the table and to the
                    // node, so edit resolves that charset.
                    charsetProperty.setValue(fileChooser.getCharset().name());
                    node.setCharset(fileChooser.getCharset().name());
                } else {
                    // Cancelling, or approving with no selection, opens nothing.
                    file = null;
                }
            }

            if (file != null) {
                edit(parent, file);
            }
        } catch (WorkflowModelVetoException ex) {
            // A veto is only printed; no template editor opens.
            ex.printStackTrace();
        }
    }

    private void edit(Component parent, File file) {
        OutputFileNode outputFileNode = getNode();
        try {
            // For an unsupported charset name the user is asked to pick one, and a null result
            // skips editing. A null or illegal name makes isSupported throw, which the Throwable
            // handler shows in a dialog.
            Charset charset = Charset.isSupported(outputFileNode.getCharset())
                    ? Charset.forName(outputFileNode.getCharset())
                    : SwingUtils.selectCharset(parent,
                            UNSUPPORTED_CHARSET_LABEL + ": " +
                                    outputFileNode.getCharset());
            if (charset != null) {
                templateEditor.loadData(parent, outputFileNode, file, charset);

                // Only APPROVE_OPTION counts as OK; any other result leaves the node unchanged.
                int result = templateEditor.showEditor(parent, null);

                // Save data only when option is 'ok'.
                if (result == JFileChooser.APPROVE_OPTION) {
                    // Creates a copy of the file
                    if (outputFileNode.isIncludeTemplate()) {
                        // The edited text is saved into the node's template file using the charset
                        // the editor ends with.
                        File outputFile = outputFileNode.getTemplateFile();
                        templateEditor.saveFile(outputFile,
                                templateEditor.getCharset().name());
                    }

                    outputFileNode.setCharset(
                            templateEditor.getCharset().name());
                    // When the opened file is not the template file, only its name is kept:
                    // choosing /data/out.txt sets fileName to "out.txt".
                    if (!templateEditor.getOpenedFile().equals(
                            outputFileNode.getTemplateFile())) {
                        outputFileNode.setFileName(
                                templateEditor.getOpenedFile().getName());
                    }

                    // Reloads the table so it shows the new charset and file name.
                    loadData();
                }
            }
        } catch (OutOfMemoryError ex) {
            // OutOfMemoryError and every other Throwable get the same error dialog showing the
            // throwable's text.
            JOptionPane.showMessageDialog(parent, ex.toString(),
                    COULD_NOT_OPEN_TEMPLATE, JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ex) {
            JOptionPane.showMessageDialog(parent, ex.toString(),
                    COULD_NOT_OPEN_TEMPLATE, JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        // Configures this editor for the given node before handing out the actions, so the edit
        // action works on that node.
        configureEditor(workflowEditor, gnode);
        return actions;
    }

    /**
     * A non-static inner class, so it can call the enclosing editor's saveData and editAction.
     */
    public class OutputFileEditorAction extends AbstractAction {

        public OutputFileEditorAction(String name, Icon smallIcon) {
            super(name, smallIcon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Only the editTemplateAction instance does anything.
            if (this == editTemplateAction) {
                try {
                    // Saves and then starts the edit flow, using the window behind the event as
                    // the dialog parent. Anything thrown is logged at SEVERE and not shown to the
                    // user.
                    saveData();
                    editAction(
                            SwingUtils.windowForActionEvent(evt));
                } catch (Throwable ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "Error editing output file", ex);
                }
            }
        }
    }
}
