/*
 * Configuration editor for an input attachment node. initJHead builds a category table with name,
 * description and attachment name, plus a read-only category with the attached file's size and
 * modification date, and a toolbar with import and remove actions. loadData fills these properties
 * from the node and from the attachment file on disk and rebuilds the centre panel with the
 * connected-nodes view. saveData writes the name, description and attachment file name back to the
 * node. The properties only exist after initJHead has run, so loadData, saveData and both actions
 * depend on it running first.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.integration.attachmentnodes.AttachPropertyRenderer;
import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ConnectedNodesProperties;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.swing.filestreetable.FileSizeCellRenderer;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InputAttachmentGNodeEditor extends DefaultNodeConfigurationEditor<InputAttachmentNode> implements AttachmentGNodeEditorInterface {

    private static final String HELP_PAGE = AttachmentNodesUtils.getString("help.modeler.node.editor.inputattachment");
    
    private static final String TITLE = AttachmentNodesUtils.getString("input.attachment.node.editor.title");
    
    private static final String NAME = AttachmentNodesUtils.getString("input.attachment.node.label.name"); 
    
    /**
     * The main category shares its heading with the editor title.
     */
    private static final String CATEGORY = TITLE;

    private static final String FILE_DETAILS =  AttachmentNodesUtils.getString("attachment.cat.node.file.details");

    private static final String INPUT_FILE_NAME =  AttachmentNodesUtils.getString("attachment.node.file.name.label");
        
    private static final String MODIFICATION_LABEL = AttachmentNodesUtils.getString("attachment.cat.node.file.modification.date");
    
    private static final String FILE_SIZE_LABEL = AttachmentNodesUtils.getString("attachment.cat.node.file.size");
    
    private static final Object REMOVE_ATTACHMENT_LABEL = AttachmentNodesUtils.getString("attachment.remove.file.label");

    private static final Object REMOVE_ATTACHMENT_TOOLTIP = AttachmentNodesUtils.getString("attachment.remove.file.tooltip");
    
    private CategoryTable propertyPanel;
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    /**
     * Protected, so ImportAttachmentAction in the same package can update it directly after an
     * import.
     */
    protected StringPropertyImpl attachProperty;
    protected StringPropertyImpl modificationDateProperty;
    protected StringPropertyImpl fileSizeProperty;
    
    private ImportAttachmentAction importAttachmentAction;
    private AbstractAction removeAttachmentAction;
    
    public InputAttachmentGNodeEditor() {
        super(HELP_PAGE);
    }
    
    public String getTitle() {
        return TITLE;
    }
   
    @Override
    protected void initJHead() {
        
        super.initJHead();
        
        getHead().setLayout(new GridBagLayout());
        
        // Actions are created before the toolbar buttons that use them.
        initActions();

        Category category = new Category(CATEGORY);
        Category fileDetails = new Category(FILE_DETAILS);

        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        descriptionProperty.setEditor(new TextPropertyEditor());
        
        attachProperty = new StringPropertyImpl("attachment", INPUT_FILE_NAME);
        attachProperty.setRenderer(new AttachPropertyRenderer());
        // Edited through AttachPropertyEditor, which gets this editor to reach the node's default
        // attachment file.
        attachProperty.setEditor(new AttachPropertyEditor(this));
        
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(attachProperty);
        
       
        modificationDateProperty = new StringPropertyImpl("modificationDate", "-",MODIFICATION_LABEL );
        fileSizeProperty  = new StringPropertyImpl("fileSize", FILE_SIZE_LABEL);
        
        // Size and date describe the file on disk and are set only by code, never by the user.
        fileSizeProperty.setEditable(false);
        modificationDateProperty.setEditable(false);

        fileDetails.addProperty(fileSizeProperty);
        fileDetails.addProperty(modificationDateProperty);

     
        propertyPanel = new CategoryTable();
        // Both categories start expanded.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(fileDetails);
        
        UIComponent.constrain(getHead(), propertyPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        
        JButton importAttachmentButton = new JButton(importAttachmentAction);
        toolbar.add(importAttachmentButton);
        
        toolbar.add(new JButton (removeAttachmentAction));
        
        // The toolbar sits at the top of the editor, above the head that holds the property table.
        this.add(toolbar, BorderLayout.NORTH);    
    }

    protected void loadData() {
        nameProperty.setValue(getNode().getName());
        descriptionProperty.setValue(getNode().getDescription());
        
        loadAttachmentFileProperties();

      
        // Clears the previous content so that repeated loads replace the connected-nodes view
        // instead of stacking copies.
        getCenter().removeAll();
        ConnectedNodesProperties outputNodes = new ConnectedNodesProperties(1,getNode());
        JScrollPane comp = new JScrollPane(outputNodes.getComponent());
        
        comp.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getCenter().add(comp);

    }

    protected void saveData() throws WorkflowModelVetoException, IllegalArgumentException {
        InputAttachmentNode node = getNode();
        
        // Called before the property values are read so a cell still being edited is handled
        // first.
        propertyPanel.stopEditing();

        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // Only the name is stored on the node; the file content itself is copied by
        // ImportAttachmentAction.
        node.setAttachmentFileName(attachProperty.getValue());

    }
    
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        // Only the import action is offered to the workflow editor; removal stays on this editor's
        // toolbar.
        return new Action[] {importAttachmentAction};
    }

    private void initActions() {
        importAttachmentAction = new ImportAttachmentAction(this);
        removeAttachmentAction = new RemoveAttachmentAction();
    }

    private void loadAttachmentFileProperties(){
        String modificationDate = null;
        String fileSize = null;
        
        // Date and size come from the default attachment file on disk, while the displayed name
        // comes from the node.
        File attachmentFile = getNode().getDefAttachmentFile();
        // A missing file leaves date and size null, which clears both properties.
        if(attachmentFile.exists()){
            // The date is shown in Date.toString form and the size in the format of
            // FileSizeCellRenderer.
            modificationDate = String.valueOf(new Date(attachmentFile.lastModified()));
            fileSize = FileSizeCellRenderer.formatFileSize(attachmentFile.length());
        }
        
        attachProperty.setValue(getNode().getAttachmentFileName());
        modificationDateProperty.setValue(modificationDate);
        fileSizeProperty.setValue(fileSize);

    }
    
    /**
     * Toolbar action that deletes the attachment file on disk and clears the shown attachment
     * name.
     */
    class RemoveAttachmentAction extends AbstractAction {
        public RemoveAttachmentAction() {
            
            putValue(NAME, REMOVE_ATTACHMENT_LABEL);            
            putValue(SMALL_ICON, SwingUtils.ICON_REMOVE_FILE_SMALL);            
            putValue(SHORT_DESCRIPTION, REMOVE_ATTACHMENT_TOOLTIP);     
        }
        
        public void actionPerformed(ActionEvent e) {   
            // The boolean result of delete is ignored; if the file remains, the reload below shows
            // its details again.
            getNode().getDefAttachmentFile().delete();             
            loadAttachmentFileProperties();
            // Cleared after the reload because the reload sets the name back from the node; the
            // node keeps its old name until saveData runs.
            attachProperty.setValue("");
            
            repaint();  
            
        }
    }

}
