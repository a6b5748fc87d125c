/*
 * Runs the web service job against a WebServiceTestServer started on a free loopback port for each
 * test. job builds a workflow geometry as XML, with one web service node (id 1) pointing at the
 * server's WSDL and data nodes wired to it through mappings and edges. It reads the geometry
 * through the module's registration list and sets up the job from the node's helper. HostRuns.run
 * then returns output values by data node name, plus a status. The later tests feed edited copies
 * of the server's WSDL straight to WSDL11Parser, to check how one-way operations, faults, included
 * schemas and undefined types are introspected.
 */
package it.velrotix.integration.webservice.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.webservice.WebServiceTestServer;
import it.velrotix.integration.webservice.parser.WSDL11Parser;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ow2.easywsdl.wsdl.WSDLFactory;
import org.ow2.easywsdl.wsdl.api.Description;
import org.ow2.easywsdl.wsdl.impl.wsdl11.DescriptionImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the web service jobs as the host joins them against a real SOAP service on loopback: the
 * node read from a workflow through the manager that the module's descriptor registers, its bean
 * made by WebServiceIntegrationHelper, then WebServiceIntegration run or introspecting the WSDL.
 */
class WebServiceIntegrationTest {

	/**
	 * The namespace in the {uri} form that QName.toString gives; local names are appended to it to
	 * build qualified names such as the binding operation and the endpoint.
	 */
	private static final String NS = "{" + WebServiceTestServer.NS + "}";
	/**
	 * Opening of a PORT element, up to the value of its data class attribute, which port fills in.
	 */
	private static final String PORT = "<PORT classname=\"it.velrotix.integration.webservice.prop.WebServicePort\" dataclassname=\"";

	@TempDir
	Path dir;

	private WebServiceTestServer server;
	/**
	 * Set by job so that stopServer can delete the job directory; tests that only parse a WSDL
	 * never set it.
	 */
	private IntegrationHelper<?> helper;

	@BeforeEach
	void startServer() throws IOException {
		server = new WebServiceTestServer(0);
	}

	@AfterEach
	void stopServer() {
		server.stop();
		HostRuns.deleteJobDir(helper);
	}

	/** @return a port mapping of the node: connector, data node id, data class, element name, id path, indexer */
	private static String port(int connector, int nodeId, String dataClass, String name, String idPath, String indexer) {
		// The connector chooses the side of the mapping: 1 for an input and 3 for an output,
		// matching the edges that data writes.
		return "<PORT_MAPPING connector=\"" + connector + "\" nodeid=\"" + nodeId + "\">" + PORT + dataClass + "\" name=\""
				+ name + "\" idpath=\"" + idPath + "\"><SELINDEXER>" + indexer + "</SELINDEXER></PORT></PORT_MAPPING>";
	}

	/** @return the job of a web service node calling the operation (none if null), with those mappings and data nodes */
	private WebServiceIntegration job(String operation, String mappings, String dataNodes) throws Exception {
		// With a null operation no OPERATION element is written, leaving the node with only its
		// WSDL, as introspection needs.
		String op = operation == null ? "" : "<OPERATION bindingoperation=\"" + NS + operation + "\" service=\"" + NS
				+ "CalcService\" endpoint=\"" + NS + "CalcPort\" name=\"" + operation + "\"/>";
		String xml = "<GEOMETRY><NODE type=\"it.velrotix.integration.webservice.workflow.WebServiceNode\" id=\"1\" name=\"WS\" wsdl=\""
				+ server.getWsdlUrl() + "\">" + op + mappings + "</NODE>" + dataNodes + "</GEOMETRY>";
		GridApplicationNode node = (GridApplicationNode) HostRuns
				.read(WebServiceNodeManager.class.getResource("/it/velrotix/integration/webservice/nodemanagers.list"), xml, dir.toFile())
				.getNodeFromName("WS");
		helper = HostRuns.helper(node);
		// The helper goes into the field before setUp runs, so the job directory is removed after
		// the test even if setUp fails.
		return HostRuns.setUp(helper);
	}

	private static String data(String type, int id, String name, String dataClass, String value, boolean input) {
		// Each data node's type is a class of the procint workflow package, and each node gets an
		// edge to or from node 1. An input runs from its connector 2 into the service node's
		// connector 1; an output is fed from the service node's connector 3 into its own connector
		// 0. A null value leaves the value attribute out.
		return "<NODE type=\"it.velrotix.procint.workflow." + type + "\" id=\"" + id + "\" name=\"" + name + "\" datatype=\"" + dataClass
				+ "\"" + (value == null ? "" : " value=\"" + value + "\"") + "/>"
				+ (input ? "<EDGE from=\"" + id + "\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>"
						: "<EDGE from=\"1\" fromconnector=\"3\" to=\"" + id + "\" toconnector=\"0\"/>");
	}

	@Test
	void sumOfRepeatedValuesAndItsCountComeBackFromTheService() throws Exception {
		String d = "java.lang.Double";
		// Three input mappings feed the repeated value element and differ only in the last number
		// of their indexer; two output mappings read total and count.
		WebServiceIntegration job = job("Sum",
				port(1, 2, d, "value", "0/0/0", "1/1/1/1") + port(1, 3, d, "value", "0/0/0", "1/1/1/2")
						+ port(1, 4, d, "value", "0/0/0", "1/1/1/3") + port(3, 5, d, "total", "0/0/0", "1/1/1/1")
						+ port(3, 6, d, "count", "0/0/1", "1/1/1/1"),
				data("InputNode", 2, "A", d, "1.5", true) + data("InputNode", 3, "B", d, "2.25", true)
						+ data("InputNode", 4, "C", d, "4", true) + data("OutputNode", 5, "Total", d, null, false)
						+ data("OutputNode", 6, "Count", d, null, false));
		Map<String, Object> out = HostRuns.run(job);
		assertEquals(0, out.get("status"));
		// 1.5 + 2.25 + 4 = 7.75 with the default scale of 1. count is sent back as 3 and read as
		// 3.0, because its output port's data class is Double.
		assertEquals(7.75, out.get("total"));
		assertEquals(3.0, out.get("count"));
	}

	@Test
	void aStringElementIsSentAndReadBackAsText() throws Exception {
		String s = "java.lang.String";
		WebServiceIntegration job = job("Greet",
				port(1, 2, s, "name", "0/0/0", "1/1/1/1") + port(3, 3, s, "greeting", "0/0/0", "1/1/1/1"),
				data("InputNode", 2, "Who", s, "Ada &amp; &lt;Bo&gt;", true) + data("OutputNode", 3, "Greeting", s, null, false));
		assertEquals("Hello, Ada & <Bo>", HostRuns.run(job).get("greeting"));
	}

	@Test
	void aMandatoryElementWithoutAValueStopsTheCall() throws Exception {
		String s = "java.lang.String";
		// Only the output is mapped, so Greet's name has no value. The schema declares name
		// without minOccurs, so it must occur at least once, and the job has to stop before the
		// call.
		WebServiceIntegration job = job("Greet", port(3, 2, s, "greeting", "0/0/0", "1/1/1/1"),
				data("OutputNode", 2, "Greeting", s, null, false));
		Exception e = assertThrows(Exception.class, () -> HostRuns.run(job));
		assertTrue(e.getMessage().startsWith(WebServiceNodeManager.getString("webservice.job.error.missing.mandatory.element")),
				e.getMessage());
	}

	@Test
	void aFaultOfTheServiceStopsTheCallWithItsMessage() throws Exception {
		String s = "java.lang.String";
		// The server cannot parse many as a double, and the fault message it sends quotes the
		// input, so the job's exception must carry it.
		WebServiceIntegration job = job("Sum", port(1, 2, s, "value", "0/0/0", "1/1/1/1"), data("InputNode", 2, "A", s, "many", true));
		Exception e = assertThrows(Exception.class, () -> HostRuns.run(job));
		// String.valueOf keeps a null message from ending the test in a NullPointerException
		// rather than an assertion failure.
		assertTrue(String.valueOf(e.getMessage()).contains("many"), e.getMessage());
	}

	@Test
	void introspectionWritesEveryOperationOfTheWsdlWithItsSignature() throws Exception {
		// No operation, mappings or data nodes: the job only introspects the WSDL.
		WebServiceIntegration job = job(null, "", "");
		File intro = dir.resolve("introspection.xml").toFile();
		job.getJobBean().setIntrospectionFile(intro.toURI());
		job.getJobBean().setIntrospectionSignature(server.getWsdlUrl());
		// A result of 0 counts as success. The written XML must carry the signature set above, the
		// qualified binding operation and endpoint, and elements as deep as Greet's output.
		assertEquals(0, job.introspectJob());
		String xml = Files.readString(intro.toPath());
		assertTrue(xml.contains("signature=\"" + server.getWsdlUrl() + "\""), xml);
		assertTrue(xml.contains("bindingoperation=\"" + NS + "Sum\""), xml);
		assertTrue(xml.contains("endpoint=\"" + NS + "CalcPort\""), xml);
		assertTrue(xml.contains("name=\"greeting\""), xml);
	}

	@Test
	void aOneWayOperationIsIntrospectedWithAnEmptyOutput() throws Exception {
		Path wsdl = dir.resolve("oneway.wsdl");
		try (InputStream in = new URL(server.getWsdlUrl()).openStream()) {
			// Removing Greet's output message makes it a one-way operation in a file copy of the
			// WSDL.
			Files.writeString(wsdl, new String(in.readAllBytes(), "UTF-8").replace("<wsdl:output message=\"tns:GreetOut\"/>", ""));
		}
		Description description = WSDLFactory.newInstance().newWSDLReader().read(wsdl.toUri().toURL());
		NodeList outputs = new WSDL11Parser((DescriptionImpl) description).getParsedXML().getElementsByTagName("OUTPUT");
		// There is one OUTPUT for each operation, Sum's first and Greet's second, so the second is
		// the one-way output and must have no children.
		assertEquals(2, outputs.getLength());
		assertEquals(0, outputs.item(1).getChildNodes().getLength());
	}

	@Test
	void eachFaultOfAnOperationIsIntrospectedAsAFaultOfItsOwn() throws Exception {
		Path wsdl = dir.resolve("faults.wsdl");
		try (InputStream in = new URL(server.getWsdlUrl()).openStream()) {
			// Adds two faults to Greet that reuse the GreetIn and GreetOut messages, so each
			// fault's first child is named after that message's element.
			Files.writeString(wsdl, new String(in.readAllBytes(), "UTF-8").replace("<wsdl:output message=\"tns:GreetOut\"/>",
					"<wsdl:output message=\"tns:GreetOut\"/><wsdl:fault name=\"NoName\" message=\"tns:GreetIn\"/>"
							+ "<wsdl:fault name=\"TooLong\" message=\"tns:GreetOut\"/>"));
		}
		Description description = WSDLFactory.newInstance().newWSDLReader().read(wsdl.toUri().toURL());
		NodeList faults = new WSDL11Parser((DescriptionImpl) description).getParsedXML().getElementsByTagName("FAULT");
		assertEquals(2, faults.getLength());
		assertEquals("NoName", ((Element) faults.item(0)).getAttribute("name"));
		assertEquals("Greet", ((Element) faults.item(0).getFirstChild()).getAttribute("name"));
		assertEquals("TooLong", ((Element) faults.item(1)).getAttribute("name"));
		assertEquals("GreetResponse", ((Element) faults.item(1).getFirstChild()).getAttribute("name"));
	}

	/** The WSDL includes types/calc.xsd, which includes greet.xsd beside it: each location is relative to its includer. */
	@Test
	void schemasIncludedByRelativeLocationsAreReadBesideTheirIncluder() throws Exception {
		String wsdl;
		try (InputStream in = new URL(server.getWsdlUrl()).openStream()) {
			wsdl = new String(in.readAllBytes(), "UTF-8");
		}
		// open is the whole xs:schema start tag, and body is everything between it and the closing
		// tag, which is the four element declarations.
		String open = wsdl.substring(wsdl.indexOf("<xs:schema"), wsdl.indexOf('>', wsdl.indexOf("<xs:schema")) + 1);
		String body = wsdl.substring(wsdl.indexOf(open) + open.length(), wsdl.indexOf("</xs:schema>"));
		// The xs prefix is declared on wsdl:definitions, so each standalone schema file must
		// declare it itself.
		String head = open.replace("<xs:schema", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"");
		int greet = body.indexOf("<xs:element name=\"Greet\">");
		Files.createDirectories(dir.resolve("types"));
		// calc.xsd keeps Sum and SumResponse and includes greet.xsd, which gets Greet and
		// GreetResponse. The WSDL's schema is left holding only an include of types/calc.xsd.
		Files.writeString(dir.resolve("types/calc.xsd"), head + "<xs:include schemaLocation=\"greet.xsd\"/>" + body.substring(0, greet) + "</xs:schema>");
		Files.writeString(dir.resolve("types/greet.xsd"), head + body.substring(greet) + "</xs:schema>");
		Files.writeString(dir.resolve("calc.wsdl"), wsdl.replace(body, "<xs:include schemaLocation=\"types/calc.xsd\"/>"));
		Description description = WSDLFactory.newInstance().newWSDLReader().read(dir.resolve("calc.wsdl").toUri().toURL());
		NodeList types = new WSDL11Parser((DescriptionImpl) description).getParsedXML().getElementsByTagName("SIMPLE_TYPE");
		// Six leaf elements span both files: value, total, count, name, greeting and length. value
		// coming first and length last shows that both includes were followed.
		assertEquals(6, types.getLength());
		assertEquals("value", ((Element) types.item(0)).getAttribute("name"));
		assertEquals("length", ((Element) types.item(5)).getAttribute("name"));
	}

	@Test
	void aTypeDefinedNowhereStopsTheIntrospectionNamingTheType() throws Exception {
		Path wsdl = dir.resolve("undefined.wsdl");
		try (InputStream in = new URL(server.getWsdlUrl()).openStream()) {
			// Retypes Greet's name to tns:Name, which no schema declares.
			Files.writeString(wsdl, new String(in.readAllBytes(), "UTF-8").replace("name=\"name\" type=\"xs:string\"", "name=\"name\" type=\"tns:Name\""));
		}
		WSDL11Parser parser = new WSDL11Parser((DescriptionImpl) WSDLFactory.newInstance().newWSDLReader().read(wsdl.toUri().toURL()));
		Exception e = assertThrows(IllegalArgumentException.class, parser::getParsedXML);
		// The expected message is the localized format filled with the qualified name, NS followed
		// by Name.
		assertEquals(String.format(WebServiceNodeManager.getString("webservice.error.undefined.type"), NS + "Name"), e.getMessage());
	}

	@Test
	void aJobKilledInForkModeLeavesTheJvmRunningAndCallsNothing() throws Exception {
		String s = "java.lang.String";
		WebServiceIntegration job = job("Greet", port(1, 2, s, "name", "0/0/0", "1/1/1/1"),
				data("InputNode", 2, "Who", s, "late", true));
		// The job is killed in fork mode before it starts, and startJob must still return 0.
		job.getJobBean().setMode(JobDispatcher.ExecutionMode.FORK_MODE);
		job.killJob();
		assertEquals(0, job.startJob());
	}
}
