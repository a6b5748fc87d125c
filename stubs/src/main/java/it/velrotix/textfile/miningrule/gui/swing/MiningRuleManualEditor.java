package it.velrotix.textfile.miningrule.gui.swing;

import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.textfile.miningrule.OutputTemplateModel.OutputTemplateVariable;
import it.velrotix.script.jython.JythonUtils;
import it.velrotix.util.swing.JideCodeEditorPad;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Host stand-in: MiningRuleManualEditor, where the rules of an output template are written as a Jython script: one
 * setRule(variableName, rule) a variable, rule(xml) reading a rule from its XML (a triple-quoted string, the XML
 * spanning lines). The script shown holds the
 * current rules. OK runs okAction: apply (run the script into the model, which subclasses do), then close.
 */
public class MiningRuleManualEditor
{
	public static final String TITLE = "Manual rule editing";

	/** The pad the script is edited in. */
	protected JideCodeEditorPad codeEditorPad;
	/** The model whose rules are edited. */
	protected OutputTemplateModel templateModel;

	/** An editor of Jython scripts: Jython is started with it. */
	public MiningRuleManualEditor()
	{
		JythonUtils.initialize();
	}

	/** @return the script setting the model's current rules */
	public static String createScript(OutputTemplateModel model)
	{
		StringBuilder script = new StringBuilder("from it.velrotix.textfile.miningrule import MiningRule\n"
			+ "from nanoxml import XMLElement\n\n" + "def rule(text):\n" + "    xml = XMLElement()\n" + "    xml.parseString(text)\n"
			+ "    return MiningRule.getMiningRule(xml)\n\n");
		for (OutputTemplateVariable variable : model.getVariables())
		{
			if (variable.getMiningRule() != null)
			{
				script.append("setRule(\"").append(variable.getName()).append("\", rule('''")
					.append(variable.getMiningRule().toXMLElement().toString().replace("\\", "\\\\").replace("'", "\\'"))
					.append("'''))\n");
			}
		}
		return script.toString();
	}

	/** Shows the model's rules as a script in a modal dialog. */
	public void showEditor(Component parent, OutputTemplateModel model) throws IOException
	{
		templateModel = model;
		codeEditorPad = new JideCodeEditorPad();
		codeEditorPad.getEditor().setText(createScript(model));
		Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
		codeEditorPad.setDialog(dialog);
		JButton ok = new JButton(SwingUtils.OK_LABEL);
		ok.addActionListener(e -> okAction());
		JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(codeEditorPad, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(700, 450);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	/** Applies the script, then closes the editor. */
	protected void okAction()
	{
		apply();
		codeEditorPad.okAction();
	}

	/** Runs the script into the model: the host's runs it with Jython; the stand-in leaves that to subclasses. */
	protected void apply()
	{
	}
}
