/*
 * Edits a new web service node through its editor dialog, against a WebServiceTestServer started
 * for each test. The handler registered for the editor types the WSDL URL into the settings table.
 * It then arranges for introspection windows to be closed and for the operation chooser to pick
 * Sum, opens the chooser with the operation button, and presses OK. The test requires that the
 * node was saved with the typed WSDL, and with Sum and its endpoint in place of the Greet
 * operation set beforehand.
 */
package it.velrotix.integration.webservice.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.webservice.WebServiceTestServer;
import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The web service editor as the host opens it, under Xvfb: the WSDL URL typed, the operation
 * chosen (in place of the former one) from the introspection of a real SOAP service on loopback,
 * OK saving both.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WebServiceGNodeEditorTest {

	@TempDir
	Path dir;

	private WebServiceTestServer server;
	private EditedNode<WebServiceNode> edited;

	@BeforeEach
	void openEditor() throws IOException {
		server = new WebServiceTestServer(0);
		// The factory receives the geometry set up from the registration list and makes a fresh
		// node in it.
		edited = new EditedNode<>(WebServiceNodeManager.class.getResource("/it/velrotix/integration/webservice/nodemanagers.list"),
				dir.toFile(), geometry -> new WebServiceNode(geometry, 0, 0, 0));
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	/** Types the text into the value cell of the property with that label, as an edit ends. */
	private static void type(CategoryTable table, String label, String text) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (label.equals(table.getValueAt(row, 0))) {
				// Every row whose label matches is set, through the table model rather than the
				// table itself.
				table.getModel().setValueAt(text, row, 1);
			}
		}
	}

	/** Closes each introspection's window with OK once it is over (its OK enabled). */
	private static void closeIntrospectionWindowsWhenDone() {
		// Matches a window holding a progress bar only once its OK is enabled. After pressing OK
		// the helper registers itself again, so each later introspection window is closed too.
		whenShown(dialog -> find(dialog, JProgressBar.class, null) != null
				&& findWhere(dialog, JButton.class, b -> SwingUtils.OK_LABEL.equals(b.getText()) && b.isEnabled()) != null,
				progress -> {
					find(progress, JButton.class, SwingUtils.OK_LABEL).doClick();
					closeIntrospectionWindowsWhenDone();
				});
	}

	/** Double-clicks the row of the chooser's tree that stands for the operation. */
	private static void doubleClickOperation(JDialog chooser, String operation) {
		JTree tree = findWhere(chooser, JTree.class, t -> true);
		for (int row = 0; row < tree.getRowCount(); row++) {
			// getRowCount is read again on each pass, so rows revealed by an expansion are
			// expanded in turn and the whole tree ends up open.
			tree.expandRow(row);
		}
		for (int row = 0; row < tree.getRowCount(); row++) {
			Object user = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
			// Only an OPERATION element with that name counts, so other tree nodes with the same
			// name are skipped.
			if (user instanceof IntroTreeNode && operation.equals(((IntroTreeNode) user).getXMLElement().getAttribute("name"))
					&& "OPERATION".equals(((IntroTreeNode) user).getXMLElement().getTagName())) {
				Rectangle r = tree.getRowBounds(row);
				// A pressed event with a click count of 2, two pixels inside the row's bounds,
				// stands for the double click.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 2, false));
				return;
			}
		}
		// Reached when no OPERATION row carries that name.
		throw new AssertionError("no operation " + operation);
	}

	@Test
	void okSavesTheWsdlAndTheOperationChosenFromItsIntrospectionInPlaceOfTheFormerOne() throws Exception {
		// The former operation carries only a binding operation, for Greet, so the saved name and
		// endpoint can only come from the new choice.
		Element former = XMLUtils.safeNewDocument().createElement("OPERATION");
		former.setAttribute("bindingoperation", "{" + WebServiceTestServer.NS + "}Greet");
		edited.node.setOperation(new WebServiceOperation(former));
		String title = WebServiceNodeManager.getString("webservice.dialog.label.operation");
		whenShown(dialog -> find(dialog, CategoryTable.class, null) != null, editor -> {
			type(find(editor, CategoryTable.class, null), WebServiceNodeManager.getString("webservice.label.wsdl"), server.getWsdlUrl());
			closeIntrospectionWindowsWhenDone();
			// Registered before the operation button is pressed, so the chooser is handled as soon
			// as it opens.
			whenShown(title, chooser -> {
				doubleClickOperation(chooser, "Sum");
				find(chooser, JButton.class, SwingUtils.OK_LABEL).doClick();
			});
			find(editor, JButton.class, WebServiceNodeManager.getString("webservice.button.label.operation")).doClick();
			find(editor, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		assertTrue(edited.showDialog());
		WebServiceNode node = edited.node;
		assertEquals(server.getWsdlUrl(), node.getWSDLURL().toString());
		assertEquals("Sum", node.getOperation().getOperationName());
		assertEquals("{" + WebServiceTestServer.NS + "}CalcPort", node.getOperation().getEndPointQName().toString());
		// The saved XML must carry Sum's qualified binding operation, not the former Greet one.
		assertTrue(node.toXMLElement().toString().contains("bindingoperation=\"{" + WebServiceTestServer.NS + "}Sum\""));
	}
}
