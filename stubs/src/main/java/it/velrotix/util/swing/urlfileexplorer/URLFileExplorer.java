package it.velrotix.util.swing.urlfileexplorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Host stand-in: URLFileExplorer of the workflow platform, a modal dialog that browses a URL file view and lets the
 * user choose a file: a double click opens a directory, Up goes to its parent. It starts in the directory shared by
 * the sharing explorers, else in the view's root, else (a view that connects on first use) at the top "/".
 */
public class URLFileExplorer
{
	private final Component parent;
	private final URLManagerTable table = new URLManagerTable();
	private final JLabel pathLabel = new JLabel();
	private URLSystemView view;
	private JDialog dialog;
	private int result;

	public URLFileExplorer(Component parent, URLSystemView view)
	{
		this.parent = parent;
		this.view = view;
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = table.rowAtPoint(e.getPoint());
				if (e.getClickCount() == 2 && row >= 0 && table.getFile(row).isDir())
					open(table.getFile(row));
			}
		});
	}

	public URLManagerTable getURLManagerTable()
	{
		return table;
	}

	public void setMultiSelectionEnabled(boolean enabled)
	{
		table.setMultiSelectionEnabled(enabled);
	}

	public void setURLFileView(URLSystemView view)
	{
		this.view = view;
	}

	/** @return the dialog while it is shown, else null */
	public JDialog getDialog()
	{
		return dialog;
	}

	/**
	 * Shows the dialog over the parent (or this explorer's parent) until the user chooses or cancels; the view's
	 * connection is closed at the end.
	 * @return JFileChooser.APPROVE_OPTION when a file was chosen, else JFileChooser.CANCEL_OPTION
	 */
	public int showOpenDialog(Component parent, URLSystemView view) throws Exception
	{
		this.view = view;
		result = JFileChooser.CANCEL_OPTION;
		URLFile start = table.getSharedDirectory();
		if (start == null && view.getRoots().length > 0)
			start = view.getRoots()[0];
		if (start == null)
			start = view.createFileObject("/");
		try
		{
			table.setDirectory(view, start);
			pathLabel.setText(start.getPath());
			Component owner = parent != null ? parent : this.parent;
			dialog = new JDialog(owner == null ? null : SwingUtilities.getWindowAncestor(owner), "Open");
			dialog.setModal(true);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			JButton up = new JButton("Up");
			up.addActionListener(e -> {
				try
				{
					URLFile dir = this.view.getParentDirectory(table.getDirectory());
					if (dir != null)
						open(dir);
				}
				catch (URLException ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), ex.getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			});
			JButton ok = new JButton("OK");
			ok.addActionListener(e -> {
				if (table.getSelectedFile() != null)
				{
					result = JFileChooser.APPROVE_OPTION;
					dialog.dispose();
				}
			});
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(e -> dialog.dispose());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(up);
			buttons.add(ok);
			buttons.add(cancel);
			dialog.add(pathLabel, BorderLayout.NORTH);
			dialog.add(new JScrollPane(table), BorderLayout.CENTER);
			dialog.add(buttons, BorderLayout.SOUTH);
			dialog.setSize(480, 360);
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
		}
		finally
		{
			dialog = null;
			view.closeConnection();
		}
		return result;
	}

	/** Shows the files of the directory; a failure is shown in a message. */
	public void open(URLFile dir)
	{
		try
		{
			table.setDirectory(view, dir);
			pathLabel.setText(dir.getPath());
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), URLSystemView.CHANGE_DIR_ERROR, JOptionPane.ERROR_MESSAGE);
		}
	}
}
