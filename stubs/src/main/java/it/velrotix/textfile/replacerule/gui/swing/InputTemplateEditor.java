package it.velrotix.textfile.replacerule.gui.swing;

import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;

import it.velrotix.textfile.anchor.Anchor;
import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.textfile.anchor.TokenAnchor;
import it.velrotix.textfile.replacerule.InputTemplateModel;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.MatrixReplaceRule;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.ScalarReplaceRule;
import it.velrotix.textfile.replacerule.StringReplaceRule;
import it.velrotix.textfile.replacerule.VectorReplaceRule;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.VelrotixFileChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTextArea;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Host stand-in: InputTemplateEditor, where the replace rules of a text template's variables are defined. A plain
 * modal dialog: the template in an editable text area, the variables in a list; "Add rule" gives the chosen
 * variable a rule of the chosen kind (those its type allows) for the token at the caret, with the format typed
 * beside it (a String.format pattern, none when empty), anchored at the start of the file; "Remove rules" drops
 * the chosen variable's rules. OK ends showEditor with 0 (JOptionPane.OK_OPTION). showEditor shows the dialog that
 * createDialog makes (a subclass's own, laid out from the protected parts: the tool bar, the table of the variables
 * and their rules, the OK and Cancel buttons calling okAction and cancelAction), else the panel of createDialog in a
 * dialog with those buttons. "Anchor" makes the selected text
 * the anchor of the rules added next (the start of the file without a selection); "Manual edit" shows the chosen
 * variable's rules as XML to edit. A rule added carries the name of the template file loaded. createDialog gives the
 * same editor as a panel to place in another window, showing the variables of setTemplateModels.
 */
public class InputTemplateEditor implements ItemListener, WindowListener
{
	protected static final Icon STRING_DATA_TYPE_ICON = SwingUtils.ICON_PROPERTIES_SMALL;
	protected static final String STRING_RULE_TABLE_LABEL = "Variables and rules";
	protected static final String ERROR_OPENING_MSG = "Cannot open the template";

	public static final String OPTIONS_LABEL = "Options";
	public static final String MANUAL_EDIT_LABEL = "Manual edit";
	public static final String ADD_ANCHOR_LABEL = "Anchor";
	public static final String TITLE = Resources.shared.getString("workflow.tempeditor.input.title");
	public static final String ADD_RULE_LABEL = "Add rule";
	public static final String REMOVE_RULES_LABEL = "Remove rules";
	public static final String SCALAR = "Scalar";
	public static final String STRING = "String";
	public static final String ROW_VECTOR = "Row vector";
	public static final String COLUMN_VECTOR = "Column vector";
	public static final String ROW_MATRIX = "Matrix, a row a line";
	public static final String COLUMN_MATRIX = "Matrix, a column a line";

	protected final InputTemplateTextPane textPane = new InputTemplateTextPane();
	private final DefaultListModel<InputTemplateVariable> variables = new DefaultListModel<InputTemplateVariable>();
	private final JList<InputTemplateVariable> variableList = new JList<InputTemplateVariable>(variables);
	private final DefaultListModel<ReplaceRule> rules = new DefaultListModel<ReplaceRule>();
	private final JComboBox<String> kinds = new JComboBox<String>();
	private final JTextField format = new JTextField(8);
	private int tabSize = 1;
	private Charset charset = Charset.defaultCharset();
	private LineSeparator lineSeparator = LineSeparator.getLineSeparator(System.lineSeparator());
	protected int result = JOptionPane.CANCEL_OPTION;
	/** The dialog shown by showEditor; a subclass's createDialog may make it. */
	protected JDialog dialog;
	protected DockableHolderPanel dockableHolder;
	protected DockingManager dockingManager;
	/** The rule tools: kind, format, add, remove, anchor, manual edit. */
	protected final JToolBar toolBar = new JToolBar();
	/** The variables (the chosen one gets the rules added) over the chosen one's rules. */
	protected final JComponent stringRuleTable = new JPanel(new BorderLayout());
	/** OK and Cancel, calling okAction and cancelAction. */
	protected final JPanel buttonsPanel = new JPanel();
	private final InputTemplateModel templateModel = new InputTemplateModel();
	private final JCheckBoxMenuItem specialCharactersCheckBox = new JCheckBoxMenuItem("Show special characters");
	private Anchor anchor = new StartOfFileAnchor();
	private String templateFileName;
	private InputTemplateSelectionModel selectionModel;
	private final Action addRuleAction = action(ADD_RULE_LABEL, this::addRule);
	private final Action removeRuleAction = action(REMOVE_RULES_LABEL, this::removeRules);
	private final Action addAnchorAction = action(ADD_ANCHOR_LABEL, this::setAnchor);
	private final Action manualEditAction = action(MANUAL_EDIT_LABEL, this::manualEdit);

	public InputTemplateEditor()
	{
		variableList.addListSelectionListener(e -> showVariable());
		variableList.addListSelectionListener(e -> {
			if (selectionModel != null)
				selectionModel.setSelectedVariable(variableList.getSelectedValue());
		});
		toolBar.setFloatable(false);
		toolBar.add(kinds);
		toolBar.add(format);
		toolBar.add(addRuleAction);
		toolBar.add(removeRuleAction);
		toolBar.add(addAnchorAction);
		toolBar.add(manualEditAction);
		stringRuleTable.add(new JScrollPane(variableList), BorderLayout.CENTER);
		stringRuleTable.add(new JScrollPane(new JList<ReplaceRule>(rules)), BorderLayout.SOUTH);
		JButton ok = new JButton(SwingUtils.OK_LABEL);
		ok.addActionListener(e -> okAction());
		JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
		cancel.addActionListener(e -> cancelAction());
		buttonsPanel.add(ok);
		buttonsPanel.add(cancel);
	}

	private static Action action(String name, Runnable task)
	{
		return new AbstractAction(name)
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				task.run();
			}
		};
	}

	/** Reads the template in the charset; its first line separator becomes the editor's. */
	public void loadTemplate(Component parent, File file, int tabSize, Charset charset) throws IOException
	{
		String text = new String(Files.readAllBytes(file.toPath()), charset);
		this.tabSize = tabSize;
		this.charset = charset;
		textPane.getCharsetManager().setSelectedCharset(charset);
		int end = text.indexOf('\n');
		int cr = text.indexOf('\r');
		if (cr >= 0 && (end < 0 || cr < end))
			lineSeparator = end == cr + 1 ? LineSeparator.DOS : LineSeparator.MAC;
		else if (end >= 0)
			lineSeparator = LineSeparator.UNIX;
		textPane.setTabSize(tabSize);
		textPane.setText(text.replace("\r\n", "\n").replace('\r', '\n'));
		textPane.setCaretPosition(0);
		textPane.discardAllEdits();
		templateFileName = file.getName();
		anchor = new StartOfFileAnchor();
	}

	/** Reads the template now (the stand-in loads every template in the caller's thread). */
	public void loadTemplateSync(File file, Integer tabSize, Charset charset) throws IOException
	{
		loadTemplate(null, file, tabSize == null ? 1 : tabSize, charset);
	}

	/** Writes the text with the editor's charset and line separator. */
	public void saveTemplate(File file) throws IOException
	{
		Files.write(file.toPath(), textPane.getText().replace("\n", lineSeparator.getSeparator()).getBytes(getCharset()));
	}

	public void setVariables(Collection<InputTemplateVariable> variables)
	{
		List<InputTemplateVariable> sorted = new ArrayList<InputTemplateVariable>(variables);
		sorted.sort(Comparator.comparing(InputTemplateVariable::getName));
		templateModel.setVariables(sorted);
		this.variables.clear();
		sorted.forEach(this.variables::addElement);
	}

	/** @return the variables of the template model */
	public Collection<InputTemplateVariable> getVariables()
	{
		return new ArrayList<InputTemplateVariable>(templateModel.getVariables());
	}

	/** @return the variables shown, with their rules (setVariables fills it) */
	public InputTemplateModel getTemplateModel()
	{
		return templateModel;
	}

	/** Shows the editor modal: the dialog createDialog makes, else its panel with OK and Cancel. @return 0 when closed with OK */
	public int showEditor(Component parent)
	{
		result = JOptionPane.CANCEL_OPTION;
		dialog = null;
		DockableHolderPanel panel = createDialog(parent);
		if (dialog == null)
		{
			Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
			dialog = new JDialog(owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
			dialog.getContentPane().add(panel, BorderLayout.CENTER);
			dialog.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setSize(800, 500);
			dialog.setLocationRelativeTo(parent);
		}
		dialog.setVisible(true);
		return result;
	}

	/** OK: showEditor ends with 0. */
	protected void okAction()
	{
		result = JOptionPane.OK_OPTION;
		dialog.dispose();
	}

	protected void cancelAction()
	{
		result = JOptionPane.CANCEL_OPTION;
		dialog.dispose();
	}

	/** @return the menu bar of a dialog: the options (special characters, manual edit of the rules) */
	protected JMenuBar createJMenuBar(DockingManager dockingManager)
	{
		JMenu options = new JMenu(OPTIONS_LABEL);
		options.add(specialCharactersCheckBox);
		options.add(manualEditAction);
		JMenuBar bar = new JMenuBar();
		bar.add(options);
		return bar;
	}

	/** @return the chooser of a template to open, with its charset */
	protected VelrotixFileChooser getOpenFileChooser()
	{
		return new VelrotixFileChooser(true);
	}

	/** Closing the window is Cancel. */
	public void windowClosing(WindowEvent e)
	{
		cancelAction();
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	/** @return the template and the variables with their rules, side by side */
	private JSplitPane createPanel()
	{
		JButton add = new JButton(ADD_RULE_LABEL);
		add.addActionListener(addRuleAction);
		JButton remove = new JButton(REMOVE_RULES_LABEL);
		remove.addActionListener(removeRuleAction);
		JPanel ruleTools = new JPanel(new GridLayout(0, 1));
		ruleTools.add(kinds);
		ruleTools.add(format);
		ruleTools.add(add);
		ruleTools.add(remove);
		JPanel side = new JPanel(new BorderLayout());
		side.add(new JScrollPane(variableList), BorderLayout.CENTER);
		side.add(ruleTools, BorderLayout.SOUTH);
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(textPane), BorderLayout.CENTER);
		left.add(textPane.getPositionLabel(), BorderLayout.SOUTH);
		JPanel right = new JPanel(new BorderLayout());
		right.add(side, BorderLayout.CENTER);
		right.add(new JScrollPane(new JList<ReplaceRule>(rules)), BorderLayout.SOUTH);
		right.setPreferredSize(new java.awt.Dimension(240, 300));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		split.setResizeWeight(0.7);
		return split;
	}

	/** @return the editor as a panel to place in another window, its tools given by the getters of its actions */
	protected DockableHolderPanel createDialog(Component parent)
	{
		DockableHolderPanel panel = new DockableHolderPanel();
		panel.getDockingManager().getWorkspace().add(createPanel(), BorderLayout.CENTER);
		return panel;
	}

	/** Shows the variables of the model (the same objects: rules added go to them); selects the one the selection model holds. */
	public void setTemplateModels(InputTemplateModel model, InputTemplateSelectionModel selectionModel)
	{
		this.selectionModel = null;
		setVariables(model.getVariables());
		if (selectionModel.getSelectedVariable() != null)
			variableList.setSelectedValue(selectionModel.getSelectedVariable(), true);
		this.selectionModel = selectionModel;
	}

	/** Drops the chosen variable's rules. */
	private void removeRules()
	{
		if (variableList.getSelectedValue() != null)
			variableList.getSelectedValue().getRules().clear();
		showVariable();
	}

	/** Makes the selected text the anchor of the next rules: its occurrence from the start; none: the start of the file. */
	private void setAnchor()
	{
		String selected = textPane.getSelectedText();
		anchor = new StartOfFileAnchor();
		if (selected == null || selected.trim().isEmpty())
			return;
		List<String> lines = Arrays.asList(textPane.getText().split("\n", -1));
		try
		{
			int line = textPane.getLineOfOffset(textPane.getSelectionEnd());
			int column = textPane.getSelectionEnd() - textPane.getLineStartOffset(line);
			for (int occurrence = 1;; occurrence++)
			{
				TokenAnchor next = new TokenAnchor(new StartOfFileAnchor(), selected.trim(), occurrence);
				Anchor.Position at = next.locate(lines);
				if (at == null || at.line > line)
					break;
				if (at.line == line && at.column == column)
				{
					anchor = next;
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

	/** Shows the chosen variable's rules as XML; OK reads the edited text back as its rules. */
	private void manualEdit()
	{
		InputTemplateVariable variable = variableList.getSelectedValue();
		if (variable == null)
			return;
		StringBuilder text = new StringBuilder();
		for (ReplaceRule rule : variable.getRules())
			text.append(rule.toXMLElement()).append('\n');
		JTextArea area = new JTextArea(text.toString(), 12, 60);
		if (JOptionPane.showConfirmDialog(textPane, new JScrollPane(area), MANUAL_EDIT_LABEL, JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		try
		{
			nanoxml.XMLElement rules = new nanoxml.XMLElement();
			rules.parseString("<RULES>" + area.getText() + "</RULES>");
			List<ReplaceRule> read = new ArrayList<ReplaceRule>();
			for (nanoxml.XMLElement xml : rules.getChildrenByTagName(ReplaceRule.TAG))
				read.add(ReplaceRule.getReplaceRule(xml));
			variable.getRules().clear();
			variable.getRules().addAll(read);
			showVariable();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(textPane, ex.getMessage(), MANUAL_EDIT_LABEL, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Shows or hides the special characters as the check box says. */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == specialCharactersCheckBox)
			textPane.getCodeEditor().setSpecialCharactersVisible(specialCharactersCheckBox.isSelected());
	}

	public JCheckBoxMenuItem getSpecialCharactersCheckBox()
	{
		return specialCharactersCheckBox;
	}

	/** @return the kinds of rule the chosen variable may get */
	public JComboBox<String> getExpansionTypeComboBox()
	{
		return kinds;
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

	public Action getManualEditAction()
	{
		return manualEditAction;
	}

	public void setTabSize(Integer tabSize)
	{
		this.tabSize = tabSize == null ? 1 : tabSize;
		textPane.setTabSize(this.tabSize);
	}

	public void setCharset(Charset charset)
	{
		this.charset = charset;
		textPane.getCharsetManager().setSelectedCharset(charset);
	}

	public void setLineSeparator(LineSeparator lineSeparator)
	{
		this.lineSeparator = lineSeparator;
	}

	/** Shows the kinds of rule that the chosen variable's type allows, and its rules. */
	private void showVariable()
	{
		InputTemplateVariable variable = variableList.getSelectedValue();
		kinds.removeAllItems();
		rules.clear();
		if (variable == null)
			return;
		for (String kind : kinds(variable.getType()))
			kinds.addItem(kind);
		variable.getRules().forEach(rules::addElement);
	}

	private static String[] kinds(OpenType<?> type)
	{
		if (type instanceof ArrayType)
			return ((ArrayType<?>) type).getDimension() == 1 ? new String[] { ROW_VECTOR, COLUMN_VECTOR }
				: new String[] { ROW_MATRIX, COLUMN_MATRIX };
		return SimpleType.STRING.equals(type) ? new String[] { STRING } : new String[] { SCALAR };
	}

	/** Gives the chosen variable a rule of the chosen kind for the token at the caret; beeps where there is none. */
	private void addRule()
	{
		InputTemplateVariable variable = variableList.getSelectedValue();
		try
		{
			int[] place = textPane.tokenPlace(textPane.getCaretPosition());
			if (variable == null || place[1] >= place[2])
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			String name = variable.getName();
			List<String> lines = Arrays.asList(textPane.getText().split("\\n", -1));
			Anchor.Position from = anchor.locate(lines);
			int row = from == null ? -1 : place[0] - from.line;
			int column = row == 0 ? place[1] - Anchor.tokenIndex(lines.get(place[0]), from.column) : place[1];
			if (row < 0 || column < 0)
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			String pattern = format.getText().trim().isEmpty() ? null : format.getText().trim();
			String kind = (String) kinds.getSelectedItem();
			ReplaceRule rule = SCALAR.equals(kind) ? new ScalarReplaceRule(name, anchor, row, column, pattern)
				: STRING.equals(kind) ? new StringReplaceRule(name, anchor, row, column, pattern)
				: ROW_VECTOR.equals(kind) ? new VectorReplaceRule.RowVectorReplaceRule(name, anchor, row, column, pattern)
				: COLUMN_VECTOR.equals(kind) ? new VectorReplaceRule.ColumnVectorReplaceRule(name, anchor, row, column, pattern)
				: ROW_MATRIX.equals(kind) ? new MatrixReplaceRule.RowMatrixReplaceRule(name, anchor, row, column, pattern)
				: new MatrixReplaceRule.ColumnMatrixReplaceRule(name, anchor, row, column, pattern);
			rule.setFileName(templateFileName);
			variable.getRules().add(rule);
			rules.addElement(rule);
		}
		catch (BadLocationException ex)
		{
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public int getTabSize()
	{
		return tabSize;
	}

	/** @return the charset chosen in the text pane's menu (that of the template loaded until changed) */
	public Charset getCharset()
	{
		return textPane.getCharsetManager().getSelectedCharset();
	}

	public LineSeparator getLineSeparator()
	{
		return lineSeparator;
	}

	public InputTemplateTextPane getTextPane()
	{
		return textPane;
	}

	/** Drops the variables and their rules shown. */
	public void clear()
	{
		templateModel.getVariables().clear();
		variables.clear();
		rules.clear();
	}
}
