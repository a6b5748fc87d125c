package it.velrotix.textfile.miningrule.gui.swing;

import it.velrotix.textfile.anchor.Anchor;
import it.velrotix.textfile.anchor.RelativeAnchor;
import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.textfile.anchor.TokenAnchor;
import it.velrotix.textfile.miningrule.DefaultMatrixParsingRule;
import it.velrotix.textfile.miningrule.DefaultScalarParsingRule;
import it.velrotix.textfile.miningrule.DefaultStringParsingRule;
import it.velrotix.textfile.miningrule.DefaultVectorParsingRule;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.textfile.miningrule.OutputTemplateModel.OutputTemplateVariable;
import it.velrotix.textfile.miningrule.ParsingRule;
import it.velrotix.textfile.miningrule.processor.OutputTemplateProcessor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;

import javax.management.openmbean.SimpleType;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;

/**
 * Host stand-in: OutputTemplateEditor, where the mining rule of each output variable is set on the text of a
 * template file. The file's text (its last tail lines where tail is above 0) is shown beside the variables.
 * "Anchor" makes the selected text the next anchor (a token anchor searched from the current one; without a
 * selection the anchor goes back to the start of the file); "Rule" gives the selected variable a rule that
 * reads, from the current anchor, at the caret: a number, a string, a row of numbers along the line or a block
 * of numbers, by the variable's type and sizes; "Clear" drops its rule. OK keeps the rules.
 */
public class OutputTemplateEditor extends JPanel
{
	private final OutputTemplateModel model = new OutputTemplateModel();
	private final JTextArea text = new JTextArea(25, 60);
	private final JLabel anchorLabel = new JLabel();
	private final VariablesTableModel tableModel = new VariablesTableModel();
	private final JTable table = new JTable(tableModel);
	private List<String> lines;
	private Charset charset;
	private Anchor anchor = new StartOfFileAnchor();

	private class VariablesTableModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return model.getVariables().size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public String getColumnName(int column)
		{
			return column == 0 ? "Variable" : "Rule";
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			OutputTemplateVariable variable = model.getVariables().get(row);
			return column == 0 ? variable.getName()
				: variable.getMiningRule() == null ? "" : variable.getMiningRule().toString();
		}
	}

	public OutputTemplateEditor()
	{
		super(new BorderLayout());
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel buttons = new JPanel();
		buttons.add(button("Anchor", this::setAnchor));
		buttons.add(button("Rule", this::setRule));
		buttons.add(button("Clear", () -> setRule(null)));
		buttons.add(anchorLabel);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(text), new JScrollPane(table)));
		add(buttons, BorderLayout.SOUTH);
		showAnchor();
	}

	private static JButton button(String label, Runnable action)
	{
		JButton button = new JButton(label);
		button.addActionListener(e -> action.run());
		return button;
	}

	/**
	 * Reads the text of the file in the charset.
	 * @throws IOException where it cannot be read
	 */
	public void loadTemplate(Component parent, File file, Charset charset, int tail) throws IOException
	{
		this.charset = charset;
		lines = OutputTemplateProcessor.readLines(file, charset, tail);
		text.setText(String.join("\n", lines));
		text.setCaretPosition(0);
	}

	/** Sets the variables to edit, each with its rule (null for none). */
	public void setVariables(int tail, Collection<OutputTemplateVariable> variables)
	{
		model.setVariables(variables);
		tableModel.fireTableDataChanged();
		if (!variables.isEmpty())
		{
			table.setRowSelectionInterval(0, 0);
		}
	}

	/** @return the variables, with the rules as edited */
	public Collection<OutputTemplateVariable> getVariables()
	{
		return model.getVariables();
	}

	/** @return the charset the file was read in */
	public Charset getCharset()
	{
		return charset;
	}

	/**
	 * Shows the editor in a modal dialog.
	 * @return {@link JOptionPane#OK_OPTION} where it was closed with OK, another value otherwise
	 */
	public int showEditor(Component parent)
	{
		List<MiningRule<?>> before = new java.util.ArrayList<MiningRule<?>>();
		for (OutputTemplateVariable variable : model.getVariables())
		{
			before.add(variable.getMiningRule());
		}
		int result = JOptionPane.showConfirmDialog(parent, this, "Output Template", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION)
		{
			for (int i = 0; i < before.size(); i++)
			{
				model.getVariables().get(i).setMiningRule(before.get(i));
			}
		}
		return result;
	}

	/** Forgets the file and the variables. */
	public void clear()
	{
		lines = null;
		text.setText("");
		model.getVariables().clear();
		tableModel.fireTableDataChanged();
		anchor = new StartOfFileAnchor();
		showAnchor();
	}

	private void showAnchor()
	{
		anchorLabel.setText("Anchor: " + anchor);
	}

	/** @return the line and column of the text area's offset */
	private Anchor.Position position(int offset) throws BadLocationException
	{
		int line = text.getLineOfOffset(offset);
		return new Anchor.Position(line, offset - text.getLineStartOffset(line));
	}

	private void setAnchor()
	{
		String selected = text.getSelectedText();
		if (selected == null || selected.isEmpty() || lines == null)
		{
			anchor = new StartOfFileAnchor();
			showAnchor();
			return;
		}
		try
		{
			Anchor.Position from = anchor.locate(lines);
			Anchor.Position end = position(text.getSelectionEnd());
			// the selection is the occurrence-th one from the current anchor
			for (int occurrence = 1; from != null; occurrence++)
			{
				TokenAnchor next = new TokenAnchor(anchor, selected, occurrence);
				Anchor.Position at = next.locate(lines);
				if (at != null && at.line == end.line && at.column == end.column)
				{
					anchor = next;
					showAnchor();
					return;
				}
				if (at == null || at.line > end.line)
				{
					break;
				}
			}
		}
		catch (BadLocationException ex)
		{
			// no such place
		}
		Toolkit.getDefaultToolkit().beep();
	}

	private void setRule()
	{
		int row = table.getSelectedRow();
		if (row < 0 || lines == null)
		{
			return;
		}
		try
		{
			Anchor.Position from = anchor.locate(lines);
			Anchor.Position at = position(text.getCaretPosition());
			if (from != null && at.line < lines.size())
			{
				int rows = at.line - from.line;
				String line = lines.get(at.line);
				int columns = Anchor.tokenIndex(line, at.column) - (rows == 0 ? Anchor.tokenIndex(line, from.column) : 0);
				OutputTemplateVariable variable = model.getVariables().get(row);
				if (rows >= 0 && columns >= 0)
				{
					variable.setMiningRule(new MiningRule<Object>(variable.getName(),
						new RelativeAnchor(anchor, rows, columns), parsingRule(variable)));
					tableModel.fireTableRowsUpdated(row, row);
					return;
				}
			}
		}
		catch (BadLocationException ex)
		{
			// no such place
		}
		Toolkit.getDefaultToolkit().beep();
	}

	private void setRule(MiningRule<?> rule)
	{
		int row = table.getSelectedRow();
		if (row >= 0)
		{
			model.getVariables().get(row).setMiningRule(rule);
			tableModel.fireTableRowsUpdated(row, row);
		}
	}

	/** @return the size, 1 where it is not set */
	private static int size(Integer size)
	{
		return size == null ? 1 : size;
	}

	/** @return the parsing rule of the variable's type and sizes */
	@SuppressWarnings("unchecked")
	private static ParsingRule<Object> parsingRule(OutputTemplateVariable variable)
	{
		Integer[] sizes = variable.getDimensionSizes();
		ParsingRule<?> rule;
		if (sizes != null && sizes.length == 2)
		{
			rule = new DefaultMatrixParsingRule('.', size(sizes[0]), size(sizes[1]));
		}
		else if (sizes != null && sizes.length == 1)
		{
			rule = new DefaultVectorParsingRule('.', size(sizes[0]), true);
		}
		else if (SimpleType.STRING.equals(variable.getType()))
		{
			rule = new DefaultStringParsingRule();
		}
		else
		{
			rule = new DefaultScalarParsingRule('.');
		}
		return (ParsingRule<Object>) rule;
	}
}
