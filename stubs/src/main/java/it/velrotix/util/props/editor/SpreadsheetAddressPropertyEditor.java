package it.velrotix.util.props.editor;

import it.velrotix.util.props.PropertyTextEditor;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Host stand-in: SpreadsheetAddressPropertyEditor of the workflow platform, edits a spreadsheet address as text; its
 * dialog asks for the sheet, the first and the last cell.
 */
public class SpreadsheetAddressPropertyEditor extends PropertyTextEditor
{
	private static final long serialVersionUID = 1L;

	public SpreadsheetAddressPropertyEditor()
	{
		super(new JTextField());
	}

	/** A dialog asking for a sheet, a first cell and a last cell. */
	public static class SpreadsheetAddressDialog
	{
		private final String title;
		private final JTextField worksheet = new JTextField(12);
		private final JTextField cell = new JTextField(6);
		private final JTextField endCell = new JTextField(6);

		public SpreadsheetAddressDialog(String title)
		{
			this.title = title;
		}

		public void setWorksheet(String worksheet)
		{
			this.worksheet.setText(worksheet);
		}

		public void setCell(String cell)
		{
			this.cell.setText(cell);
		}

		public void setEndCell(String endCell)
		{
			this.endCell.setText(endCell);
		}

		public String getWorksheet()
		{
			return worksheet.getText().trim();
		}

		public String getCell()
		{
			return cell.getText().trim();
		}

		/** @return the last cell, null when left empty */
		public String getEndCell()
		{
			return endCell.getText().trim().isEmpty() ? null : endCell.getText().trim();
		}

		/** Shows the dialog, modal. @return 1 for OK, 0 otherwise */
		public int showEditor(Component parent)
		{
			JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
			panel.add(new JLabel("Sheet"));
			panel.add(worksheet);
			panel.add(new JLabel("Cell"));
			panel.add(cell);
			panel.add(new JLabel("Last cell"));
			panel.add(endCell);
			int answer = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
			return answer == JOptionPane.OK_OPTION ? 1 : 0;
		}
	}
}
