/*
 * Edits a file-path table cell with a text field and an open button. The button opens a local file
 * chooser or, when remoteBrowsing is set, a URL explorer on the FTP server described by
 * setConnectionInfo, which must be called first. The chosen path goes into the field and editing
 * stops. The cell value is the field's trimmed text.
 */
package it.velrotix.integration.ftp.util;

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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

public class FTPTransferFilePropertyEditor extends AbstractCellEditor
											implements ActionListener, TableCellEditor {

	private JPanel component;
	private AutoSelectJTextField textField;
	private JButton button;
	private VelrotixFileChooser fileChooser;


	private boolean remoteBrowsing;
	private FTPConnectionInfo ftpConnInfo = null;
	private URLFileExplorer  fileExplorer;


	/**
	 * this() builds the components first. The no-argument form leaves remoteBrowsing false, so
	 * browsing is local.
	 */
	public FTPTransferFilePropertyEditor(boolean remoteBrowsing) {
		this();
		this.remoteBrowsing = remoteBrowsing;
	}

	public FTPTransferFilePropertyEditor() {

		component = new JPanel() {
			// The panel is the editor component, so key bindings are forwarded to the text field
			// as if it had focus. Typing that starts an edit therefore goes into the field.
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
					int condition, boolean pressed) {
				return textField.processKeyBinding(ks, e, JComponent.WHEN_FOCUSED, pressed);
			}

			// Repaints after each relayout, such as the one requested by invalidate in
			// getTableCellEditorComponent.
			public void validate() {
				super.validate();
				repaint();
			}
		};

		textField = new AutoSelectJTextField();
		textField.setBorder(BorderFactory.createEmptyBorder());
		textField.addActionListener(this);

		button = new JButton(SwingUtils.ICON_OPEN_SMALL);
		button.addActionListener(this);
		// A non-focusable button keeps keyboard focus in the text field.
		button.setFocusable(false);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setContentAreaFilled(false);
		button.setOpaque(false);

		component.setBackground(textField.getBackground());
		component.setLayout(new GridBagLayout());
		// The field takes all extra width (weightx 1), while the button keeps its natural size at
		// the east edge.
		component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH , new Insets(0, 0, 0, 0), 0, 0));

		component.add(button, new GridBagConstraints(1, 0, 1, 1, 0, 1, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	}

	public void actionPerformed(ActionEvent e) {
		// Enter in the field ends editing, and the table then reads getCellEditorValue.
		if (e.getSource() == textField) {
			fireEditingStopped();
		} else if (e.getSource() == button) {
			if (!remoteBrowsing) {
				VelrotixFileChooser fileChooser = getFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser. FILES_AND_DIRECTORIES);
				int result = fileChooser.showOpenDialog(component.getTopLevelAncestor());
				if (result == JFileChooser.APPROVE_OPTION) {
					if (fileChooser.getSelectedFile() != null)
						textField.setText(fileChooser.getSelectedFile().getAbsolutePath());
				}
			} else {
				try {
	                FTPFileSystemView ftpView = new FTPFileSystemView(ftpConnInfo);
					// A relative path is resolved against the FTP home directory, connecting first
					// if needed. For example, "in/data" with home "/home/u" becomes
					// "/home/u/in/data".
					String currentPath = ((String)getCellEditorValue()).trim();
					if (!currentPath.startsWith("/")) {
	                    if (!ftpView.isConnected()) {
	                        ftpView.initConnection(false);
	                    }
	                    currentPath = ftpView.getHomeDirectory().getPath() + "/" + currentPath;
                    }
	                URLFile currentFile = new FTPRemoteFile("ftp", ftpConnInfo.getFtpUser(), ftpConnInfo.getHostName(), ftpConnInfo.getPort(), currentPath);
	                // Making this the view's current directory opens the explorer at the path
	                // already in the cell.
	                ftpView.setCurrentDir(currentFile);
	                fileExplorer = getURLFileExplorer(ftpView);
	                URLFile file;
	    			int result = fileExplorer.showOpenDialog(component.getTopLevelAncestor(), ftpView);
					if (result == JFileChooser.APPROVE_OPTION) {
						file  = fileExplorer.getURLManagerTable().getSelectedFile();
						String name = file.getPath();
						textField.setText(name);
	                }
                } catch (Exception e1) {
	                e1.printStackTrace();
                }
			}
			// Editing stops whether the dialog was approved, canceled or failed, so the table
			// commits the current text.
			fireEditingStopped();
		}
	}

	public void setConnectionInfo(FTPConnectionInfo connInfo) {
		this.ftpConnInfo = connInfo;
    }

	private VelrotixFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = createFileChooser();
		}
		return fileChooser;
	}

	/**
	 * The explorer is built once with the first view. Later calls reuse it and reapply single
	 * selection, directory selection and the shared last directory, and showOpenDialog receives
	 * the current view.
	 */
	protected URLFileExplorer getURLFileExplorer(FTPFileSystemView ftpView) {
		if (fileExplorer == null) {
			fileExplorer = new URLFileExplorer(component.getTopLevelAncestor(), ftpView);
		}
		fileExplorer.getURLManagerTable().setShareLastDirectory(true);
		fileExplorer.setMultiSelectionEnabled(false);
		fileExplorer.getURLManagerTable().setDirSelectionEnabled(true);
		return fileExplorer;
	}

	/**
	 * Assigns the field as well as returning the chooser. An override must return its chooser
	 * because getFileChooser stores the result.
	 */
	protected VelrotixFileChooser createFileChooser() {
		fileChooser = new VelrotixFileChooser(false);
		return fileChooser;
	}

	public Object getCellEditorValue() {
		return textField.getText().trim();
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// File values are shown as absolute paths. Any other non-String value fails the cast.
		if (value instanceof File) {
				value = ((File)value).getAbsolutePath();
		}
		textField.setText((String)value);
		// The orange background marks the cell being edited, and selectAll makes typing replace
		// the old path.
		textField.setBackground(Color.ORANGE);
		textField.selectAll();
		component.invalidate();
		return component;
	}
}
