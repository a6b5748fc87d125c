package it.velrotix.textfile.replacerule.gui.swing;

import it.velrotix.textfile.anchor.StartOfFileAnchor;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.MatrixReplaceRule;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.textfile.replacerule.ScalarReplaceRule;
import it.velrotix.textfile.replacerule.StringReplaceRule;
import it.velrotix.textfile.replacerule.VectorReplaceRule;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/**
 * Host stand-in: InputTemplateEditor, where the replace rules of a text template's variables are defined. A plain
 * modal dialog: the template in an editable text area, the variables in a list; "Add rule" gives the chosen
 * variable a rule of the chosen kind (those its type allows) for the token at the caret, with the format typed
 * beside it (a String.format pattern, none when empty), anchored at the start of the file; "Remove rules" drops
 * the chosen variable's rules. OK ends showEditor with 0 (JOptionPane.OK_OPTION).
 */
public class InputTemplateEditor
{
	public static final String TITLE = Resources.shared.getString("workflow.tempeditor.input.title");
	public static final String ADD_RULE_LABEL = "Add rule";
	public static final String REMOVE_RULES_LABEL = "Remove rules";
	public static final String SCALAR = "Scalar";
	public static final String STRING = "String";
	public static final String ROW_VECTOR = "Row vector";
	public static final String COLUMN_VECTOR = "Column vector";
	public static final String ROW_MATRIX = "Matrix, a row a line";
	public static final String COLUMN_MATRIX = "Matrix, a column a line";

	private final InputTemplateTextPane textPane = new InputTemplateTextPane();
	private final DefaultListModel<InputTemplateVariable> variables = new DefaultListModel<InputTemplateVariable>();
	private final JList<InputTemplateVariable> variableList = new JList<InputTemplateVariable>(variables);
	private final DefaultListModel<ReplaceRule> rules = new DefaultListModel<ReplaceRule>();
	private final JComboBox<String> kinds = new JComboBox<String>();
	private final JTextField format = new JTextField(8);
	private int tabSize = 1;
	private Charset charset = Charset.defaultCharset();
	private LineSeparator lineSeparator = LineSeparator.getLineSeparator(System.lineSeparator());
	private int result = JOptionPane.CANCEL_OPTION;

	public InputTemplateEditor()
	{
		variableList.addListSelectionListener(e -> showVariable());
	}

	/** Reads the template in the charset; its first line separator becomes the editor's. */
	public void loadTemplate(Component parent, File file, int tabSize, Charset charset) throws IOException
	{
		String text = new String(Files.readAllBytes(file.toPath()), charset);
		this.tabSize = tabSize;
		this.charset = charset;
		int end = text.indexOf('\n');
		int cr = text.indexOf('\r');
		if (cr >= 0 && (end < 0 || cr < end))
			lineSeparator = end == cr + 1 ? LineSeparator.DOS : LineSeparator.MAC;
		else if (end >= 0)
			lineSeparator = LineSeparator.UNIX;
		textPane.setTabSize(tabSize);
		textPane.setText(text.replace("\r\n", "\n").replace('\r', '\n'));
		textPane.setCaretPosition(0);
	}

	/** Writes the text with the editor's charset and line separator. */
	public void saveTemplate(File file) throws IOException
	{
		Files.write(file.toPath(), textPane.getText().replace("\n", lineSeparator.getSeparator()).getBytes(charset));
	}

	public void setVariables(Collection<InputTemplateVariable> variables)
	{
		List<InputTemplateVariable> sorted = new ArrayList<InputTemplateVariable>(variables);
		sorted.sort(Comparator.comparing(InputTemplateVariable::getName));
		this.variables.clear();
		sorted.forEach(this.variables::addElement);
	}

	public Collection<InputTemplateVariable> getVariables()
	{
		List<InputTemplateVariable> list = new ArrayList<InputTemplateVariable>();
		for (int i = 0; i < variables.size(); i++)
			list.add(variables.get(i));
		return list;
	}

	/** Shows the editor modal. @return 0 when closed with OK */
	public int showEditor(Component parent)
	{
		result = JOptionPane.CANCEL_OPTION;
		Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
		JButton add = new JButton(ADD_RULE_LABEL);
		add.addActionListener(e -> addRule());
		JButton remove = new JButton(REMOVE_RULES_LABEL);
		remove.addActionListener(e -> {
			if (variableList.getSelectedValue() != null)
				variableList.getSelectedValue().getRules().clear();
			showVariable();
		});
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
		JButton ok = new JButton(SwingUtils.OK_LABEL);
		ok.addActionListener(e -> {
			result = JOptionPane.OK_OPTION;
			dialog.dispose();
		});
		JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		split.setResizeWeight(0.7);
		split.setDividerLocation(540);
		dialog.getContentPane().add(split, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setSize(800, 500);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		return result;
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
			String pattern = format.getText().trim().isEmpty() ? null : format.getText().trim();
			StartOfFileAnchor anchor = new StartOfFileAnchor();
			String kind = (String) kinds.getSelectedItem();
			ReplaceRule rule = SCALAR.equals(kind) ? new ScalarReplaceRule(name, anchor, place[0], place[1], pattern)
				: STRING.equals(kind) ? new StringReplaceRule(name, anchor, place[0], place[1], pattern)
				: ROW_VECTOR.equals(kind) ? new VectorReplaceRule.RowVectorReplaceRule(name, anchor, place[0], place[1], pattern)
				: COLUMN_VECTOR.equals(kind) ? new VectorReplaceRule.ColumnVectorReplaceRule(name, anchor, place[0], place[1], pattern)
				: ROW_MATRIX.equals(kind) ? new MatrixReplaceRule.RowMatrixReplaceRule(name, anchor, place[0], place[1], pattern)
				: new MatrixReplaceRule.ColumnMatrixReplaceRule(name, anchor, place[0], place[1], pattern);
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

	public Charset getCharset()
	{
		return charset;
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
		variables.clear();
		rules.clear();
	}
}
