/*
 * Opens the Input File node's configuration editor on a GNode and drives it through whenShown
 * callbacks. Before each test, a fresh geometry is read with X tagged and P untagged, and the
 * template "x = ..." is written. The first test edits the file name and description in the
 * property table. The second chains dialogs in order: the node editor opens the template editor,
 * and a popup click opens the format dialog. After the tag is inserted, both editors are closed
 * with OK. Each callback is registered before the window it targets appears.
 */
package it.velrotix.integration.inputfile.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.showing;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.inputfile.Workflows;
import it.velrotix.integration.inputfile.workflow.InputFileNode;
import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.Resources;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.FormatJTextField;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import nanoxml.XMLElement;

/** The node's editor as the start opens it, under Xvfb: configuring the node, and editing its template. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InputFileNodeConfigurationEditorTest
{
	/**
	 * The template editor's title comes from the shared resources, and whenShown finds the window
	 * by this title.
	 */
	private static final String TEMPLATE_EDITOR = Resources.shared.getString("workflow.tempeditor.input.title");

	@TempDir
	Path dir;

	/**
	 * Set anew before each test by readWorkflow, so no test sees another's edits.
	 */
	private InputFileNode node;
	private NodeConfigurationEditor editor;
	private DefaultWorkflowGeometry geometry;

	@BeforeEach
	void readWorkflow() throws Exception
	{
		// US-ASCII and UNIX termination are what the first test expects to survive OK, and they
		// decide the bytes read back at 500.
		geometry = Workflows.read("<GEOMETRY><NODE type=\"it.velrotix.integration.inputfile.workflow.InputFileNode\" id=\"1\" name=\"Deck\""
				+ " charset=\"US-ASCII\" termination=\"UNIX\"><INSVAR name=\"X\"/></NODE>" + Workflows.input(2, "X", "java.lang.Double", "1", "")
				+ Workflows.input(3, "P", "[D", "1 2", "dim0size=\"2\"") + "</GEOMETRY>", dir.toFile());
		// The template is written in the node's charset, US-ASCII.
		node = Workflows.deck(geometry, "x = <VAR name=\"X\" format=\"0.0\"/>\n");
		editor = node.getNodeManager().getNodeConfigurationEditor();
	}

	private static void click(Container container, String text)
	{
		// The first button of the given class with this text is clicked; since the class is
		// AbstractButton, any of its Swing subclasses matches.
		find(container, AbstractButton.class, text).doClick();
	}

	private boolean edit()
	{
		// The first two arguments are null; the result is true when the dialog is closed with OK,
		// as 457 expects.
		return editor.showEditorDialog(null, null, new GNode(node, geometry.getWorkflowModel()));
	}

	@Test
	void okSavesTheFileNameAndDescriptionAndKeepsCharsetAndTermination()
	{
		whenShown(editor.getTitle(), dialog -> {
			JTable table = find(dialog, CategoryTable.class, null);
			// Rows are matched by their label in column 0 and edited in column 1; "Description" is
			// a literal, not read from the bundle.
			for (int row = 0; row < table.getRowCount(); row++)
			{
				Object label = table.getValueAt(row, 0);
				if (InputFileNodeManager.getString("inputfile.label.input.file.name").equals(label))
					table.setValueAt("solver.inp", row, 1);
				if ("Description".equals(label))
					table.setValueAt("deck of the solver", row, 1);
			}
			click(dialog, SwingUtils.OK_LABEL);
		});
		assertTrue(edit());
		assertEquals("solver.inp", node.getFileName());
		assertEquals("deck of the solver", node.getDescription());
		// The callback never touched charset or termination, so they must keep the values read
		// from the workflow.
		assertEquals("US-ASCII", node.getCharset());
		assertEquals(LineSeparator.UNIX, node.getTermination());
	}

	@Test
	void insertingATagInTheTemplateEditorSavesTheTemplateAndTheTaggedVariables() throws Exception
	{
		// The node editor's button opens the template editor, whose callback is registered on the
		// next line.
		whenShown(editor.getTitle(), dialog -> click(dialog, InputFileNodeManager.getString("inputfile.label.edit.input.file")));
		whenShown(TEMPLATE_EDITOR, dialog -> {
			// The variable table is told apart from other tables by its four columns; column 1
			// holds the name, and selecting P[1] makes it the variable to insert.
			JTable table = findWhere(dialog, JTable.class, t -> t.getColumnCount() == 4);
			for (int row = 0; row < table.getRowCount(); row++)
				if ("P[1]".equals(table.getValueAt(row, 1)))
					table.setRowSelectionInterval(row, row);
			// a right click at the end of the text puts the caret there and opens the popup menu
			JTextArea viewer = findWhere(dialog, JTextArea.class, JTextArea::isShowing);
			try
			{
				// The view rectangle of the document length marks the spot after the last
				// character; the +1 offsets put the press just inside it.
				Rectangle2D end = viewer.modelToView2D(viewer.getDocument().getLength());
				// The press carries popupTrigger true and BUTTON3, so the text area treats it as a
				// right click.
				viewer.dispatchEvent(new MouseEvent(viewer, MouseEvent.MOUSE_PRESSED, 0, 0, (int) end.getX() + 1, (int) end.getY() + 1, 1,
						true, MouseEvent.BUTTON3));
			}
			catch (BadLocationException ex)
			{
				// A checked exception cannot leave the lambda, so it is wrapped.
				throw new IllegalStateException(ex);
			}
			// Element 0 of the selected path is the popup the press opened, and its items are
			// matched by label; invokeLater lets this callback return before the item's action
			// opens the format dialog.
			for (MenuElement item : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements())
				if (Resources.shared.getString("workflow.tempeditor.input.menu.insertvar").equals(((JMenuItem) item).getText()))
					SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
		});
		whenShown(SwingUtils.FORMATDIALOG_TITLE_LABEL, dialog -> {
			FormatJTextField field = find(dialog, FormatJTextField.class, null);
			// postActionEvent fires the field's action listeners as Enter would, which commits the
			// format 0.000.
			field.setText("0.000");
			field.postActionEvent();
			// once the tag is in, OK in the template editor, then in the node's editor
			SwingUtilities.invokeLater(() -> {
				click(showing(TEMPLATE_EDITOR), SwingUtils.OK_LABEL);
				// The nested invokeLater closes the template editor first and the node editor
				// after it.
				SwingUtilities.invokeLater(() -> click(showing(editor.getTitle()), SwingUtils.OK_LABEL));
			});
		});
		assertTrue(edit());
		// The tag is inserted at the end, after the newline, with separator "." added beside the
		// chosen format, and the file stays in US-ASCII.
		assertEquals("x = <VAR name=\"X\" format=\"0.0\"/>\n<VAR name=\"P[1]\" format=\"0.000\" separator=\".\"/>",
				new String(Files.readAllBytes(node.getInputFile().toPath()), StandardCharsets.US_ASCII));
		Set<String> tagged = new HashSet<String>();
		// Collects the INSVAR names, which must now list the newly tagged P[1] besides X.
		for (XMLElement insvar : node.toXMLElement().getChildrenByTagName("INSVAR"))
			tagged.add(insvar.getStringAttribute("name"));
		assertEquals(new HashSet<String>(Arrays.asList("X", "P[1]")), tagged);
	}
}
