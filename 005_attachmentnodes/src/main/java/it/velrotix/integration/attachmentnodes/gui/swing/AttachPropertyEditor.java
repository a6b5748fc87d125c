/*
 * Provides the table cell editor for the attachment-name property: a text field with a small
 * button whose popup menu opens the node's default attachment file or its folder through desktop
 * actions. getTableCellEditorComponent loads the property (or the first one of a MultipleProperty)
 * into the field and enables the two menu items only when the node's default attachment file is
 * readable. Pressing Enter in the field ends editing, and the table then reads the field text
 * through getCellEditorValue. The menu items are built while the button's action is constructed in
 * the constructor, so they exist before any call to getTableCellEditorComponent.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.swing.AutoSelectJTextField;
import it.velrotix.util.swing.desktop.DesktopBrowseAction;
import it.velrotix.util.swing.desktop.DesktopOpenAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

class AttachPropertyEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {

    private static final Icon ATTACH_ICON = AttachmentNodesUtils.getImageIcon("modeler.input.attachment.icon.attached");
    private static final String EDIT_FILE_ACTION_LABEL = AttachmentNodesUtils.getString("input.attachment.edit.file.label");
    private static final String BROWSE_FOLDER_ACTION_LABEL = AttachmentNodesUtils.getString("input.attachment.browse.folder.label");

    /**
     * Panel returned to the table as the editor; holds the text field and the menu button side by
     * side.
     */
    private final JPanel component;
    /**
     * Owning node editor, used to reach the node and its default attachment file.
     */
    private final InputAttachmentGNodeEditor editor;
    
    private JMenuItem editFileMenuItem;
    private JMenuItem browseFolderMenuItem;
    
    private StringProperty property;
    private String propertyValue;   
       
    private AutoSelectJTextField textField;

    public AttachPropertyEditor(InputAttachmentGNodeEditor editor) {
       
        this.editor = editor;
        
        // Overrides route key handling to the field and repaint after layout.
        component = new JPanel() {
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                // Forwards any key binding the table delivers to the panel into the text field as
                // a focused-component binding (condition 0), so typing that starts an edit lands
                // in the field; textField is read at call time, after it is assigned below.
                return textField.processKeyBinding(ks, e, 0, pressed);
            }

            public void validate() {
                super.validate();
                // Repaints after revalidation so the relaid-out field and button are drawn at
                // once.
                repaint();
            }
        };
        
        textField = new AutoSelectJTextField();
        textField.setBorder(BorderFactory.createEmptyBorder());
        textField.addActionListener(this);

        // Building this action also creates editFileMenuItem and browseFolderMenuItem through
        // populatePopupMenu.
        JButton menuButton = new JButton(new AttachEditorAction());
        // Not focusable, so clicking the button does not take focus from the field and end the
        // edit.
        menuButton.setFocusable(false);
        menuButton.setBorder(BorderFactory.createEmptyBorder());
        menuButton.setContentAreaFilled(false);
        menuButton.setOpaque(false);
        
        component.setBackground(textField.getBackground());
        component.setLayout(new GridBagLayout());
        // The field takes all extra width (weightx 1.0), while the button in column 1 keeps its
        // preferred size.
        component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        component.add(menuButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void actionPerformed(ActionEvent e) {
        // Only the field's action event, fired on Enter, ends editing here; the menu items use
        // their own actions.
        if (e.getSource() == textField) {
            propertyValue = property.getValue();
            if (!propertyValue.equals(textField.getText())) {
                propertyValue = textField.getText();
            }
            // Tells the table that editing finished, after which it fetches the value from
            // getCellEditorValue.
            fireEditingStopped();
        }
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // For a multi-selection wrapper only its first property, index 0, is edited and shown.
        if (value instanceof MultipleProperty) {
            MultipleProperty multipleProp = (MultipleProperty)value;
            property = (StringProperty)multipleProp.getProperty(0);
        }else{    
            property = (StringProperty)value;    
        }
        
        File defAttachmentFile = editor.getNode().getDefAttachmentFile();
        // Both menu items depend on the same file, so they are enabled or disabled together; a
        // null or unreadable file disables both.
        if(defAttachmentFile != null && defAttachmentFile.canRead()) {
            editFileMenuItem.setEnabled(true);
            browseFolderMenuItem.setEnabled(true);
        } else {
            editFileMenuItem.setEnabled(false);
            browseFolderMenuItem.setEnabled(false);
        }
        
        textField.setText(property.getValueAsText());
        // Orange background marks the cell as being edited.
        textField.setBackground(Color.ORANGE);
        textField.selectAll();
        // Marks the panel for layout so its validate override repaints it on the next layout pass.
        component.invalidate();
                   
        return component;
    }

    /**
     * This returns the current text of the field, whether editing ends by Enter or otherwise.
     */
    public Object getCellEditorValue() {
        return textField.getText();
    }

    /**
     * Button action that shows the popup holding the edit-file and browse-folder items.
     */
    private class AttachEditorAction extends AbstractAction {
        
        private final JPopupMenu popup = new JPopupMenu();
        
        public AttachEditorAction() {
            populatePopupMenu();

            putValue(AbstractAction.SMALL_ICON, ATTACH_ICON);
        }

        public void actionPerformed(ActionEvent e) {
            JButton source = (JButton)e.getSource();
            // Opens the popup at the button's right edge (x equal to its width, y 0).
            popup.show(source, source.getWidth(), 0);
        }
        
        private void populatePopupMenu() {
            editFileMenuItem = new JMenuItem(new EditFileAction());
            popup.add(editFileMenuItem);
            
            browseFolderMenuItem = new JMenuItem(new BrowseFolderAction());
            popup.add(browseFolderMenuItem);
        }
    }
    
    private class EditFileAction extends AbstractAction {
        
        public EditFileAction() {
            putValue(AbstractAction.NAME, EDIT_FILE_ACTION_LABEL);
        }

        public void actionPerformed(ActionEvent e) {
            File file = editor.getNode().getDefAttachmentFile();
            // Opens the file only when the path is a regular file; otherwise the click does
            // nothing.
            if(file.isFile()) {
                DesktopOpenAction openAction = new DesktopOpenAction(file);
                openAction.actionPerformed(e);
            }
        }
    }
    
    private class BrowseFolderAction extends AbstractAction {
        
        public BrowseFolderAction() {
            putValue(AbstractAction.NAME, BROWSE_FOLDER_ACTION_LABEL);
        }

        public void actionPerformed(ActionEvent e) {
            // Browses the folder that contains the default attachment file, passed as a URI.
            File directory = editor.getNode().getDefAttachmentFile().getParentFile();
            if(directory.isDirectory()) {
                DesktopBrowseAction browseAction = new DesktopBrowseAction(directory.toURI());
                browseAction.actionPerformed(e);
            }
        }
    }
   
}
