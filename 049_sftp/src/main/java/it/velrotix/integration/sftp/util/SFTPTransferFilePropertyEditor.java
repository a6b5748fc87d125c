/*
 * Table cell editor for a file path property: a text field with a browse button beside it. The
 * button opens either a local file chooser or, when remote browsing is on, a URL file explorer
 * over the SFTP connection given by setConnectionInfo, and copies the chosen path into the text
 * field. Pressing Enter in the field or closing either dialog stops editing, after which the table
 * reads the trimmed text as the value. The local chooser and the remote explorer are each created
 * once and reused.
 */
package it.velrotix.integration.sftp.util;

import it.velrotix.util.swing.AutoSelectJTextField;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.urlfileexplorer.URLFile;
import it.velrotix.util.swing.urlfileexplorer.URLFileExplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

/**
 * 
 * SFTPTransferFilePropertyEditor
 */
public class SFTPTransferFilePropertyEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {
    
        private JPanel component;

        private AutoSelectJTextField textField;

        private JButton button;

        private VelrotixFileChooser fileChooser;

        /**
         * Selects the remote SFTP explorer over the local chooser; false when the no-argument
         * constructor is used.
         */
        private boolean remoteBrowsing;

        /**
         * Must be set through setConnectionInfo before the button is used in remote mode, since
         * each remote browse builds its view from it.
         */
        private SFTPConnectionInfo sftpConnInfo = null;

        private URLFileExplorer fileExplorer;


       
        public SFTPTransferFilePropertyEditor(boolean remoteBrowsing) {
            this();
            this.remoteBrowsing = remoteBrowsing;
        }
    
        /**
         * Creates a new SFTPTransferFilePropertyEditor object.
         */
        public SFTPTransferFilePropertyEditor() {
            component = new JPanel() {

                @Override
                protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
                    // Key strokes delivered to the panel, such as typing that starts an edit in
                    // the table, are passed to the text field as if it had focus.
                    return textField.processKeyBinding(ks, e, WHEN_FOCUSED, pressed);
                }

                @Override
                public void validate() {
                    super.validate();
                    // Repaints after each validate, so the invalidate done when the editor is
                    // shown is followed by a fresh paint.
                    repaint();
                }
            };
            textField = new AutoSelectJTextField();
            textField.setBorder(BorderFactory.createEmptyBorder());
            textField.addActionListener(this);
            button = new JButton(SwingUtils.ICON_OPEN_SMALL);
            button.addActionListener(this);
            // The button never takes focus, so focus stays in the text field while editing.
            button.setFocusable(false);
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setContentAreaFilled(false);
            button.setOpaque(false);
            component.setBackground(textField.getBackground());
            component.setLayout(new GridBagLayout());
            // The text field takes all extra width (weight 1); the button keeps its natural size
            // at the east end (weight 0).
            component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            component.add(button, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
                    0, 0, 0, 0), 0, 0));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == textField) {
                // Enter in the field ends editing with the typed text.
                fireEditingStopped();
            } else if (e.getSource() == button) {
                if (!remoteBrowsing) { 
                    VelrotixFileChooser fileChooser = getFileChooser();
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    int result = fileChooser.showOpenDialog(component.getTopLevelAncestor());
                    // Cancelling or an empty selection leaves the text as it was.
                    if ((result == JFileChooser.APPROVE_OPTION) && (fileChooser.getSelectedFile() != null)) {
                        this.textField.setText(fileChooser.getSelectedFile().getAbsolutePath());
                    }
                } else { 
                    try {
                        // A new view is built from the current connection info on every click and
                        // set on an explorer that may be reused from an earlier click.
                        SFTPFileSystemView sftpView = new SFTPFileSystemView(this.sftpConnInfo);
                        fileExplorer = getURLFileExplorer(sftpView);
                        fileExplorer.setURLFileView(sftpView);
                        int result = fileExplorer.showOpenDialog(component.getTopLevelAncestor(), sftpView);
                        if (result == JFileChooser.APPROVE_OPTION) {
                            URLFile file = this.fileExplorer.getURLManagerTable().getSelectedFile();
                            String name = file.getPath();
                            textField.setText(name);
                        }
                    } catch (Exception ex) {
                        // Browsing failures are only printed; editing still stops below with the
                        // unchanged text.
                        ex.printStackTrace();
                    }
                }
                // Runs after either dialog, approved or not, so the table commits whatever the
                // field holds.
                fireEditingStopped();
            }
        }
        
        /**
        *
        * @param connInfo
        */
       public void setConnectionInfo(SFTPConnectionInfo connInfo) {
           this.sftpConnInfo = connInfo;
       }

       
        /**
         * getFileChooser.
         * This method initializes fileChooser.
         *
         * @return The file chooser
         */
        private VelrotixFileChooser getFileChooser() {
            if (fileChooser == null) {
                fileChooser = createFileChooser();
            }
            return fileChooser;
        }

        protected URLFileExplorer getURLFileExplorer(SFTPFileSystemView sftpView) {
            // Created once, with the owner window taken at first use; the settings below are
            // reapplied on every call.
            if(fileExplorer == null)
                fileExplorer = new URLFileExplorer(component.getTopLevelAncestor(),sftpView);
            // Single selection with directories allowed, matching the local chooser's
            // files-and-directories mode.
            fileExplorer.getURLManagerTable().setShareLastDirectory(true);
            fileExplorer.setMultiSelectionEnabled(false);
            fileExplorer.getURLManagerTable().setDirSelectionEnabled(true);                
            return fileExplorer;
        }

        
        protected VelrotixFileChooser createFileChooser() {
            // Also stores the chooser in the field; subclasses can override this to supply another
            // chooser.
            fileChooser = new VelrotixFileChooser(false);
            return fileChooser;
        }
        
        /**
         * getCellEditorValue.
         *
         * @return <code>Object</code>
         * @see javax.swing.CellEditor#getCellEditorValue()
         */
        @Override
        public Object getCellEditorValue() {
            // Surrounding spaces are trimmed from the returned path.
            return textField.getText().trim();
        }
        
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // File values show their absolute path; any other value must be a String or null,
            // since it is cast directly.
            if (value instanceof File)
                value = ((File) value).getAbsolutePath();
            textField.setText((String) value);
            // Orange marks the cell being edited, and selecting all lets typing replace the old
            // path.
            textField.setBackground(Color.ORANGE);
            textField.selectAll();
            component.invalidate();
            return component;
        }
    }
