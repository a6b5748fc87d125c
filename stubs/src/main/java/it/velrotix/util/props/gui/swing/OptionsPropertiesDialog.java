package it.velrotix.util.props.gui.swing;

import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Host stand-in: OptionsPropertiesDialog of the workflow platform, a modal dialog of numbered pages, each a CategoryTable;
 * the properties keep each edited value at once.
 */
public class OptionsPropertiesDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final JTabbedPane tabs = new JTabbedPane();
	private final Map<Integer, CategoryTable> pages = new HashMap<Integer, CategoryTable>();

	public OptionsPropertiesDialog(Frame owner, String title)
	{
		super(owner, title, true);
		JButton close = new JButton(SwingUtils.OK_LABEL);
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				for (CategoryTable table : pages.values())
					table.stopEditing();
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		add(tabs, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Shows the table as the page with this number, replacing the one it had. */
	protected void setPage(int page, String title, CategoryTable table)
	{
		CategoryTable old = pages.put(page, table);
		if (old != null)
			tabs.remove(old.getParent().getParent());
		tabs.addTab(title, new JScrollPane(table));
	}

	/**
	 * Shows the dialog with the page of this number (when it has one) in front, its category whose path ends with the
	 * given element selected.
	 */
	public void selectPage(int page, String path, Component invoker)
	{
		CategoryTable table = pages.get(page);
		if (table != null)
		{
			tabs.setSelectedComponent(table.getParent().getParent());
			table.selectCategory(path);
		}
		pack();
		setLocationRelativeTo(invoker);
		setVisible(true);
	}
}
