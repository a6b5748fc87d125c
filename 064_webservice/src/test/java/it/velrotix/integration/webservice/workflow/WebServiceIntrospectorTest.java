package it.velrotix.integration.webservice.workflow;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.webservice.WebServiceTestServer;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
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
		String op = operation == null ? "" : "<OPERATION bindingoperation=\"" + NS + operation + "\" service=\"" + NS
				+ "CalcService\" endpoint=\"" + NS + "CalcPort\"/>";
		WebServiceNode node = (WebServiceNode) HostRuns.read(
				WebServiceNodeManager.class.getResource("/it/velrotix/integration/webservice/nodemanagers.list"),
				"<GEOMETRY><NODE type=\"" + WebServiceNode.class.getName() + "\" id=\"1\" name=\"WS\" wsdl=\"" + server.getWsdlUrl()
						+ "\">" + op + "</NODE></GEOMETRY>", dir.toFile()).getNodeFromName("WS");
		WebServiceIntrospector introspector = new WebServiceIntrospector(node);
		introspector.loadIntroFile();
		whenShown(dialog -> find(dialog, JProgressBar.class, null) != null
				&& findWhere(dialog, JButton.class, b -> SwingUtils.OK_LABEL.equals(b.getText()) && b.isEnabled()) != null,
				progress -> find(progress, JButton.class, SwingUtils.OK_LABEL).doClick());
		introspector.startIntrospectionThread(null);
		assertFalse(introspector.introspectionNeedsRefresh());
		return introspector;
	}

	@Test
	void theSelectedOperationIsShownAloneWithItsInputAndOutputForTheParameterChooser() throws Exception {
		Element intro = introspected("Sum").getXMLIntrospection();
		assertEquals("INTROSPECTION", intro.getTagName());
		assertEquals(NS + "Sum", intro.getAttribute("bindingoperation"));
		Element input = XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO");
		assertEquals("value", XMLUtils.getElementsByTagNameRecursively(input, "SIMPLE_TYPE").get(0).getAttribute("name"));
		List<Element> outputs = XMLUtils.getElementsByTagNameRecursively(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"), "SIMPLE_TYPE");
		assertEquals("total", outputs.get(0).getAttribute("name"));
		assertEquals("count", outputs.get(1).getAttribute("name"));
	}

	@Test
	void withoutAnOperationEveryOperationIsListedBareForTheOperationChooser() throws Exception {
		List<Element> operations = XMLUtils.getElementsByTagNameRecursively(introspected(null).getXMLIntrospection(), "OPERATION");
		assertEquals(2, operations.size());
		for (Element operation : operations) {
			assertEquals("OPERATION", operation.getAttribute("datatype"));
			assertEquals(0, XMLUtils.countChildElements(operation));
		}
	}

	@Test
	void anOperationTheWsdlDoesNotHoldLeavesNothingToChoose() throws Exception {
		assertNull(introspected("Divide").getXMLIntrospection());
	}
}
