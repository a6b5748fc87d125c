package it.velrotix.textfile.miningrule.gui.swing;

import com.jidesoft.docking.DockableHolderPanel;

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
import it.velrotix.util.LineSeparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.SimpleType;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;

/**
 * Host stand-in: OutputTemplateEditor, where the mining rule of each output variable is set on the text of a
 * template file. The file's text (its last tail lines where tail is above 0) is shown beside the variables.
 * "Anchor" makes the selected text the next anchor (a token anchor searched from the current one; without a
 * selection the anchor goes back to the start of the file); "Rule" gives the selected variable a rule that
 * reads, from the current anchor, at the caret: a number, a string, a row of numbers along the line or a block
 * of numbers, by the variable's type and sizes; "Clear" drops its rule. OK keeps the rules. The same tools are
 * actions (OutputTemplateEditorAction) for editors that place the editor's panel (createDialog) in their own window
 * and show the models of setModels; "Manual edit" writes the rules as a script (MiningRuleManualEditor). Each rule
 * set or dropped is told to ruleChanged.
 */
public class OutputTemplateEditor extends JPanel implements ItemListener
{
	public static final String MANUAL_EDIT_LABEL = "Manual edit";
	public static final String ADD_RULE_LABEL = "Rule";
	public static final String REMOVE_RULE_LABEL = "Clear";
	public static final String ADD_ANCHOR_LABEL = "Anchor";
	public static final String REMOVE_ANCHORS_LABEL = "Start of file";

	private static final long serialVersionUID = 1L;

	private OutputTemplateModel model = new OutputTemplateModel();
	private final OutputTemplateTextPane text = new OutputTemplateTextPane();
	private final JCheckBoxMenuItem specialCharactersCheckBox = new JCheckBoxMenuItem("Show special characters");
	private final List<OutputTemplateEditorAction> actions = new ArrayList<OutputTemplateEditorAction>();
	private final Action addRuleAction = new OutputTemplateEditorAction(this, ADD_RULE_LABEL, null);
	private final Action removeRuleAction = new OutputTemplateEditorAction(this, REMOVE_RULE_LABEL, null);
	private final Action addAnchorAction = new OutputTemplateEditorAction(this, ADD_ANCHOR_LABEL, null);
	private final Action removeAnchorsAction = new OutputTemplateEditorAction(this, REMOVE_ANCHORS_LABEL, null);
	private final Action manualEditAction = new OutputTemplateEditorAction(this, MANUAL_EDIT_LABEL, null);
	private OutputTemplateSelectionModel selectionModel;
	private Map<String, OutputTemplateModel> listOutputTemplateModel;
	private String currentOutFileName;
	private int tabSize = 1;
	private LineSeparator lineSeparator = LineSeparator.getDefaultLineSeparator();

	/**
	 * An action of the editor's tools, by its command: Rule, Clear, Anchor, Start of file (the anchor goes back to
	 * the start of the file) or Manual edit. Its fields follow the editor's current model.
	 */
	public static class OutputTemplateEditorAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final OutputTemplateEditor editor;
		/** The manual editor last opened by the action. */
		protected MiningRuleManualEditor manualEditor;
		/** The model the editor shows. */
		protected OutputTemplateModel outputTemplateModel;
		/** The editor's text pane. */
		protected OutputTemplateTextPane textPane;

		public OutputTemplateEditorAction(OutputTemplateEditor editor, String command, Icon smallIcon)
		{
			super(command, smallIcon);
			putValue(ACTION_COMMAND_KEY, command);
			this.editor = editor;
			this.textPane = editor.text;
			this.outputTemplateModel = editor.model;
			editor.actions.add(this);
		}

		public void actionPerformed(ActionEvent evt)
		{
			String command = (String) getValue(ACTION_COMMAND_KEY);
			if (ADD_RULE_LABEL.equals(command))
				editor.setRule();
			else if (REMOVE_RULE_LABEL.equals(command))
				editor.setRule(null);
			else if (ADD_ANCHOR_LABEL.equals(command))
				editor.setAnchor();
			else if (REMOVE_ANCHORS_LABEL.equals(command))
			{
				editor.anchor = new StartOfFileAnchor();
				editor.showAnchor();
			}
			else if (MANUAL_EDIT_LABEL.equals(command))
			{
				manualEditor = new MiningRuleManualEditor();
				try
				{
					manualEditor.showEditor(textPane, outputTemplateModel);
				}
				catch (IOException ex)
				{
					Toolkit.getDefaultToolkit().beep();
				}
				editor.tableModel.fireTableDataChanged();
			}
		}
	}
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
		text.setRows(25);
		text.setColumns(50);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			if (selectionModel != null && table.getSelectedRow() >= 0)
				selectionModel.setSelectedVariable(model.getVariables().get(table.getSelectedRow()));
		});
		JPanel buttons = new JPanel();
		buttons.add(button("Anchor", this::setAnchor));
		buttons.add(button("Rule", this::setRule));
		buttons.add(button("Clear", () -> setRule(null)));
		buttons.add(anchorLabel);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(text), new JScrollPane(table));
		split.setResizeWeight(0.6);
		add(split);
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
		text.getCharsetManager().setSelectedCharset(charset);
		lines = OutputTemplateProcessor.readLines(file, charset, tail);
		String whole = new String(Files.readAllBytes(file.toPath()), charset);
		lineSeparator = whole.contains("\r\n") ? LineSeparator.DOS : whole.contains("\r") ? LineSeparator.MAC : LineSeparator.UNIX;
		text.setTemplate(whole.replace("\r\n", "\n").replace('\r', '\n'));
		text.setText(String.join("\n", lines));
		text.setCaretPosition(0);
		text.discardAllEdits();
		anchor = new StartOfFileAnchor();
		showAnchor();
	}

	/** Reads the template now (the stand-in loads in the caller's thread); a null tail is the whole file. */
	public void loadTemplateSync(File file, Charset charset, Integer tail, Object progress) throws IOException
	{
		loadTemplate(null, file, charset, tail == null ? 0 : tail);
	}

	/** Writes the whole template read, in its charset and line separator. */
	public void saveTemplate(File file) throws IOException
	{
		text.saveTemplateSync(file, getCharset(), lineSeparator, null);
	}

	/** @return the editor as a panel to place in another window, its tools given by the getters of its actions */
	public DockableHolderPanel createDialog(Component parent)
	{
		DockableHolderPanel panel = new DockableHolderPanel();
		panel.getDockingManager().getWorkspace().add(this, BorderLayout.CENTER);
		return panel;
	}

	/** Shows the variables of the model (the same objects); selects the one the selection model holds. */
	public void setModels(OutputTemplateModel model, OutputTemplateSelectionModel selectionModel)
	{
		this.selectionModel = null;
		this.model = model;
		for (OutputTemplateEditorAction action : actions)
		{
			action.outputTemplateModel = model;
		}
		tableModel.fireTableDataChanged();
		int row = model.getVariables().indexOf(selectionModel.getSelectedVariable());
		if (row >= 0)
		{
			table.setRowSelectionInterval(row, row);
		}
		this.selectionModel = selectionModel;
	}

	/** Told each time the user sets or drops a variable's rule. */
	public void ruleChanged(OutputTemplateVariable variable)
	{
	}

	/** Shows or hides the special characters as the check box says. */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == specialCharactersCheckBox)
			text.getCodeEditor().setSpecialCharactersVisible(specialCharactersCheckBox.isSelected());
	}

	public JCheckBoxMenuItem getSpecialCharactersCheckBox()
	{
		return specialCharactersCheckBox;
	}

	public OutputTemplateTextPane getTextPane()
	{
		return text;
	}

	public Action getAddRuleAction()
	{
		return addRuleAction;
	}

	public Action getRemoveRuleAction()
	{
		return removeRuleAction;
	}

	public Action getAddAnchorAction()
	{
		return addAnchorAction;
	}

	public Action getRemoveAnchorsAction()
	{
		return removeAnchorsAction;
	}

	public Action getManualEditAction()
	{
		return manualEditAction;
	}

	/** Sets the charset of the template, by name (null keeps the current one). */
	public void setCharset(String charset)
	{
		if (charset != null)
		{
			this.charset = Charset.forName(charset);
			text.getCharsetManager().setSelectedCharset(this.charset);
		}
	}

	public int getTabSize()
	{
		return tabSize;
	}

	public void setTabSize(Integer tabSize)
	{
		this.tabSize = tabSize == null ? 1 : tabSize;
		text.setTabSize(this.tabSize);
	}

	/** @return the line separator of the template read */
	public LineSeparator getLineSeparator()
	{
		return lineSeparator;
	}

	/** Sets the name of the template file shown. */
	public void setCurrentoutfilename(String name)
	{
		currentOutFileName = name;
	}

	public String getCurrentoutfilename()
	{
		return currentOutFileName;
	}

	/** Sets the models of all the templates edited, by file name. */
	public void setListOutputTemplateModel(Map<String, OutputTemplateModel> models)
	{
		listOutputTemplateModel = models;
	}

	public Map<String, OutputTemplateModel> getListOutputTemplateModel()
	{
		return listOutputTemplateModel;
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
		return text.getCharsetManager().getSelectedCharset();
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

	/** Forgets the file and the variables (the models set stay as they are). */
	public void clear()
	{
		lines = null;
		text.setText("");
		text.setTemplate(null);
		model = new OutputTemplateModel();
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
					ruleChanged(variable);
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
			ruleChanged(model.getVariables().get(row));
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
