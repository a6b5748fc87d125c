/*
 * Checks what WebServiceIntrospector yields for the choosers when introspecting the WSDL of a
 * WebServiceTestServer started for each test. introspected reads a one-node geometry and loads any
 * stored introspection. It then arranges for the progress window to be closed once its OK is
 * enabled, runs the introspection, and requires that nothing is left to refresh. With an operation
 * set, the result is that operation alone with its input and output. Without one it is a bare list
 * of operations, and an operation missing from the WSDL gives null.
 */
package it.velrotix.integration.webservice.workflow;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.okWhenIntrospected;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.webservice.WebServiceTestServer;
import it.velrotix.integration.webservice.prop.WebServicePort;
import it.velrotix.integration.webservice.workflow.gui.swing.WSDLChooserValidator;
import it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.WebServiceParameterChooser;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * What the operation and parameter choosers show: the node's WSDL introspected through the
 * module's job as the host runs it (its progress window closed with OK), then filtered to the
 * node's operation.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WebServiceIntrospectorTest {

	/**
	 * The namespace in {uri} form; local names are appended to it to write and compare qualified
	 * names.
	 */
	private static final String NS = "{" + WebServiceTestServer.NS + "}";

	@TempDir
	Path dir;

	private WebServiceTestServer server;

	@BeforeEach
	void startServer() throws IOException {
		server = new WebServiceTestServer(0);
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	/** @return the introspection of a node with that operation (none if null), made as the choosers make it */
	private WebServiceIntrospector introspected(String operation) throws Exception {
		// Unlike the job tests, this OPERATION element has no name attribute, only the binding
		// operation, service and endpoint.
		String op = operation == null ? "" : "<OPERATION bindingoperation=\"" + NS + operation + "\" service=\"" + NS
				+ "CalcService\" endpoint=\"" + NS + "CalcPort\"/>";
		WebServiceNode node = (WebServiceNode) HostRuns.read(
				WebServiceNodeManager.class.getResource("/it/velrotix/integration/webservice/nodemanagers.list"),
				"<GEOMETRY><NODE type=\"" + WebServiceNode.class.getName() + "\" id=\"1\" name=\"WS\" wsdl=\"" + server.getWsdlUrl()
						+ "\">" + op + "</NODE></GEOMETRY>", dir.toFile()).getNodeFromName("WS");
		WebServiceIntrospector introspector = new WebServiceIntrospector(node);
		introspector.loadIntroFile();
		// Registered before the introspection starts so it is ready for the progress window. It
		// matches the window only once its OK is enabled, which marks the end of the work.
		whenShown(dialog -> find(dialog, JProgressBar.class, null) != null
				&& findWhere(dialog, JButton.class, b -> SwingUtils.OK_LABEL.equals(b.getText()) && b.isEnabled()) != null,
				progress -> find(progress, JButton.class, SwingUtils.OK_LABEL).doClick());
		introspector.startIntrospectionThread(null);
		// Fails if the introspection ran but left the stored result marked as out of date.
		assertFalse(introspector.introspectionNeedsRefresh());
		return introspector;
	}

	@Test
	void theSelectedOperationIsShownAloneWithItsInputAndOutputForTheParameterChooser() throws Exception {
		Element intro = introspected("Sum").getXMLIntrospection();
		assertEquals("INTROSPECTION", intro.getTagName());
		assertEquals(NS + "Sum", intro.getAttribute("bindingoperation"));
		Element input = XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO");
		// value is Sum's first leaf input; total and count follow in the order SumResponse
		// declares them.
		assertEquals("value", XMLUtils.getElementsByTagNameRecursively(input, "SIMPLE_TYPE").get(0).getAttribute("name"));
		List<Element> outputs = XMLUtils.getElementsByTagNameRecursively(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"), "SIMPLE_TYPE");
		assertEquals("total", outputs.get(0).getAttribute("name"));
		assertEquals("count", outputs.get(1).getAttribute("name"));
	}

	@Test
	void withoutAnOperationEveryOperationIsListedBareForTheOperationChooser() throws Exception {
		List<Element> operations = XMLUtils.getElementsByTagNameRecursively(introspected(null).getXMLIntrospection(), "OPERATION");
		// Sum and Greet, the WSDL's two operations, must each carry datatype OPERATION and have no
		// child elements.
		assertEquals(2, operations.size());
		for (Element operation : operations) {
			assertEquals("OPERATION", operation.getAttribute("datatype"));
			assertEquals(0, XMLUtils.countChildElements(operation));
		}
	}

	/** Greet's name occurs once: the chooser's validator refuses two ports linked to it (its 1st and 2nd occurrence). */
	@Test
	void anElementThatOccursOnceRefusesASecondLinkedPort() throws Exception {
		// The first placeholder is the input node's id and the second is the last number of the
		// indexer: 1 for node 2, 2 for node 3.
		String link = "<PORT_MAPPING connector=\"1\" nodeid=\"%d\"><PORT classname=\"" + WebServicePort.class.getName()
				+ "\" dataclassname=\"java.lang.String\" name=\"name\" idpath=\"0/0/0\"><SELINDEXER>1/1/1/%d</SELINDEXER></PORT></PORT_MAPPING>";
		// %1$d is reused for the node's id, its name and its edge into the service node's
		// connector 1.
		String data = "<NODE type=\"" + InputNode.class.getName() + "\" id=\"%1$d\" name=\"In%1$d\" datatype=\"java.lang.String\" value=\"x\"/>"
				+ "<EDGE from=\"%1$d\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>";
		WebServiceNode node = (WebServiceNode) HostRuns.read(
				WebServiceNodeManager.class.getResource("/it/velrotix/integration/webservice/nodemanagers.list"),
				"<GEOMETRY><NODE type=\"" + WebServiceNode.class.getName() + "\" id=\"1\" name=\"WS\" wsdl=\"" + server.getWsdlUrl()
						+ "\"><OPERATION bindingoperation=\"" + NS + "Greet\" service=\"" + NS + "CalcService\" endpoint=\"" + NS
						+ "CalcPort\"/>" + String.format(link, 2, 1) + String.format(link, 3, 2) + "</NODE>" + String.format(data, 2)
						+ String.format(data, 3) + "</GEOMETRY>", dir.toFile()).getNodeFromName("WS");
		// The editor is put in a frame that is sized but never made visible, and the frame is
		// disposed at the end.
		WorkflowEditor workflowEditor = new WorkflowEditor(new WorkflowModel(node.getWorkflowGeometry()), null);
		JFrame frame = new JFrame();
		frame.add(workflowEditor);
		frame.setSize(800, 600);
		DefaultParameterChooser chooser = new DefaultParameterChooser(new WebServiceParameterChooser(node.getOperation()), node, workflowEditor);
		// Starts as true, so the test fails unless the chooser dialog appears and the validator
		// returns false.
		AtomicBoolean valid = new AtomicBoolean(true);
		okWhenIntrospected();
		// Any dialog titled Error is dismissed without further checks.
		whenShown("Error", error -> error.dispose());
		// The validator is asked while the chooser is open; the dialog is then cancelled so that
		// showSelectDialog returns.
		whenShown(dialog -> dialog.getTitle().startsWith("Parameter Chooser"), dialog -> {
			valid.set(new WSDLChooserValidator(chooser).isValid());
			find(dialog, JButton.class, SwingUtils.CANCEL_LABEL).doClick();
		});
		chooser.showSelectDialog();
		frame.dispose();
		assertFalse(valid.get());
	}

	@Test
	void anOperationTheWsdlDoesNotHoldLeavesNothingToChoose() throws Exception {
		// Divide is not in the WSDL, so filtering leaves nothing.
		assertNull(introspected("Divide").getXMLIntrospection());
	}
}
