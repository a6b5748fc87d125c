/*
 * Tests the Calc node's editor against a running LibreOffice, reached over a UNO socket so the
 * tests can see which documents the office has loaded. Each test copies model.ods into its own
 * temporary directory and points a fresh node at it. office resolves the remote component context
 * on a port, and documentsOnPort uses it to list the URLs of the open documents. Steps that wait
 * on the office or on xdotool run under a 120 second timeout on a separate thread.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.container.XEnumeration;
import com.sun.star.document.DocumentEvent;
import com.sun.star.document.XDocumentEventBroadcaster;
import com.sun.star.document.XDocumentEventListener;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import it.velrotix.integration.openoffice.CalcUtils;
import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.openoffice.workflow.CalcPort;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.openoffice.OpenOfficeUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.props.SpreadsheetAddressPropertyImpl;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Calc editor as the host opens it, under Xvfb, with the real LibreOffice: its dialog and its actions. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CalcGNodeEditorTest
{
	@TempDir
	Path dir;

	private File workbook;
	private CalcNode node;
	private EditedNode<CalcNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		// The workbook is a copy in the temporary directory, so the office works on it and not on
		// the resource.
		workbook = dir.resolve("model.ods").toFile();
		Files.copy(CalcGNodeEditorTest.class.getResourceAsStream("/model.ods"), workbook.toPath());
		edited = new EditedNode<>(CalcNodeManager.class.getResource("/it/velrotix/integration/openoffice/nodemanagers.list"),
			dir.toFile(), geometry -> new CalcNode(geometry, 0, 0, 0));
		node = edited.node;
		node.setSpreadsheet(workbook.toURI());
	}

	/** @return the context of the office listening on the port */
	private static XComponentContext office(int port) throws Exception
	{
		// The local context is used only to create the resolver that connects to the remote
		// office.
		XComponentContext local = Bootstrap.createInitialComponentContext(null);
		XUnoUrlResolver resolver = UnoRuntime.queryInterface(XUnoUrlResolver.class,
			local.getServiceManager().createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver", local));
		// Connects to localhost on the given port with the urp protocol and asks for the object
		// the office publishes as StarOffice.ServiceManager.
		Object manager = resolver.resolve("uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ServiceManager");
		// The remote manager's DefaultContext property is the office's own component context, from
		// which remote services are then created.
		return UnoRuntime.queryInterface(XComponentContext.class,
			UnoRuntime.queryInterface(XPropertySet.class, manager).getPropertyValue("DefaultContext"));
	}

	/** @return the URLs of the documents open in the office listening on the port */
	private static List<String> documentsOnPort(int port) throws Exception
	{
		XComponentContext context = office(port);
		XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class,
			context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));
		List<String> urls = new ArrayList<String>();
		// The desktop's components are the documents open in that office.
		for (XEnumeration e = desktop.getComponents().createEnumeration(); e.hasMoreElements();)
		{
			urls.add(UnoRuntime.queryInterface(XModel.class, e.nextElement()).getURL());
		}
		return urls;
	}

	@Test
	void okSavesTheCalcSettings()
	{
		// Set before the dialog opens so it shows them; after OK each must come back unchanged.
		node.setMacro("Standard.Module1.Triple");
		node.setMacroLanguage("Python");
		node.setStoreInDir(true);
		node.setExitAddress(new SpreadsheetAddress(1, "Model.$B9"));
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(workbook.toURI(), node.getSpreadsheet());
		assertEquals("Standard.Module1.Triple", node.getMacro());
		assertEquals("Python", node.getMacroLanguage());
		assertTrue(node.isStoreInDir());
		assertEquals("Model.$B9", node.getExitAddress().getAddress());
	}

	@Test
	void editWorkbookOpensItInTheOfficeOnThePreferencePort() throws Exception
	{
		Action action = edited.action(CalcNodeManager.getString("calc.editor.edit.spreadsheet"));
		assertTrue(action.isEnabled());
		edited.perform(action);
		// The action must have loaded the workbook in the office on the default server port.
		assertTrue(documentsOnPort(CalcUtils.getDefaultServerPort()).contains(
			"file://" + workbook.getAbsolutePath()));
	}

	@Test
	void addressEditorOpensTheWorkbookInTheOfficeOnItsOwnPort() throws Exception
	{
		// A free port gives this test an office separate from the one on the default port.
		int port = IOUtils.getAvailablePort(20000, 1000);
		Files.copy(workbook.toPath(), dir.resolve("other.ods"));
		// Loads another copy first, so an office is listening on the port before the listener is
		// added, and that load is not counted.
		OpenOfficeUtils.getXSpreadsheetComponent(null, dir.toFile(), port, dir.resolve("other.ods").toFile());
		// Synchronized because the office calls the listener from its own thread.
		List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
		UnoRuntime.queryInterface(XDocumentEventBroadcaster.class,
			office(port).getValueByName("/singletons/com.sun.star.frame.theGlobalEventBroadcaster"))
			.addDocumentEventListener(new XDocumentEventListener()
			{
				public void documentEventOccured(DocumentEvent event)
				{
					// Records the URL of each document whose load has finished in that office.
					if ("OnLoadFinished".equals(event.EventName))
						loaded.add(UnoRuntime.queryInterface(XModel.class, event.Source).getURL());
				}

				public void disposing(EventObject event)
				{
				}
			});
		// Built for the default port and then moved to the test's port, so a load seen by the
		// listener shows that the editor follows setServerPort.
		CalcSpreadsheetAddressEditor editor = new CalcSpreadsheetAddressEditor(CalcUtils.getDefaultServerPort(), workbook);
		editor.setServerPort(port);
		SpreadsheetAddressPropertyImpl prop = new SpreadsheetAddressPropertyImpl("V", "V", 1);
		prop.setValue(new SpreadsheetAddress(1, "Model.$B1"));
		// The component for the address cell holds the interactive selection button, which is
		// found by its tooltip.
		Container cell = (Container) editor.getTableCellEditorComponent(null, prop, true, 0, 1);
		findWhere(cell, JButton.class, b -> CalcNodeManager.getString("calc.editor.interactive.selection.tooltip")
			.equals(b.getToolTipText())).doClick();
		// Exactly one load, that of the node's workbook, must have happened in the office on the
		// test's port.
		assertEquals(List.of("file://" + workbook.getAbsolutePath()), loaded);
	}

	@Test
	void selectCellsTakesTheRangePickedInCalcsWindow() throws Exception
	{
		// A workflow in which input V feeds the Calc node's port V, mapped to Model.$B3:$F3.
		DefaultWorkflowGeometry geometry = HostRuns.read(CalcNodeManager.class.getResource(
			"/it/velrotix/integration/openoffice/nodemanagers.list"), "<GEOMETRY><NODE type='" + CalcNode.class.getName()
			+ "' id='1' name='Calc1' spreadsheet='" + workbook.toURI() + "'><PORT_MAPPING connector='1' nodeid='2'>"
			+ "<PORT classname='" + CalcPort.class.getName() + "' dataclassname='[D' name='V' spreadsheet='Model.$B3:$F3'/>"
			+ "</PORT_MAPPING></NODE><NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='V' datatype='[D'"
			+ " value='1 2 3 4 5'/><EDGE from='2' fromconnector='2' to='1' toconnector='1'/></GEOMETRY>", dir.toFile());
		CalcNode calc = (CalcNode) geometry.getNodeFromName("Calc1");
		String url = "file://" + workbook.getAbsolutePath();
		// In the editor's dialog: Select Cells (once the workbook is checked), then in Calc's range selection bar the
		// range typed and Enter, as a user does; once the office closes the workbook (after the pick is taken) OK
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null, dialog -> new Thread(() -> {
			// The waiting runs on its own thread so the handler returns at once. Each click is
			// handed back to the event dispatch thread with invokeLater.
			try
			{
				JButton select = find(dialog, JButton.class, CalcNodeManager.getString("calc.editor.interactivesel"));
				// Select Cells stays disabled until the workbook has been checked.
				while (!select.isEnabled())
					Thread.sleep(100);
				SwingUtilities.invokeLater(select::doClick);
				// xdotool waits for Calc's visible selection window by its localised title and
				// focuses it. It then selects the current text and types the absolute range, and
				// the wait is capped at 60 seconds.
				new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name",
					CalcNodeManager.getString("calc.editor.selectcell"), "windowfocus", "--sync", "key", "ctrl+a", "type",
					"$Model.$C$4:$E$4").inheritIO().start().waitFor(60, TimeUnit.SECONDS);
				new ProcessBuilder("xdotool", "key", "Return").inheritIO().start().waitFor();
				// The office closing the workbook shows the pick has been taken; only then is OK
				// clicked.
				while (documentsOnPort(CalcUtils.getDefaultServerPort()).contains(url))
					Thread.sleep(200);
			}
			catch (Exception ex)
			{
				// Errors are printed and OK is still clicked, so showDialog returns and the
				// assertion below reports the outcome instead of the test hanging.
				ex.printStackTrace();
			}
			SwingUtilities.invokeLater(() -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		}).start());
		// Edits the node read into this geometry, not the one from createNode.
		assertTrue(new EditedNode<>(geometry, calc).showDialog());
		// The typed "$Model.$C$4:$E$4" is stored without its dollar signs as "Model.C4:E4" on port
		// V (connector 1, node 2).
		assertEquals("Model.C4:E4", ((CalcPort) calc.getPort(1, 2)).getSpreadsheetAddress().getAddress());
	}
}
