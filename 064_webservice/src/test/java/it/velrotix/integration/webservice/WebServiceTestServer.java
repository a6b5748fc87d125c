/*
 * Serves a fixed SOAP 1.1 calculator over HTTP on the loopback interface, for tests and sample
 * workflows. The single context /calc routes every request to handle. A GET gets the WSDL with the
 * bound port written into its service address. Anything else is parsed as a SOAP envelope, and the
 * first element in its body picks the operation. A failure while answering becomes a 500 response
 * carrying a SOAP Fault with the exception message. The server starts in the constructor and runs
 * until stop.
 */
package it.velrotix.integration.webservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import it.velrotix.util.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small SOAP 1.1 service on loopback (the JDK's HttpServer), for the tests and the start's
 * sample workflows: GET serves its WSDL (document/literal), POST answers a call with values
 * computed from the request. Operations: Sum (values, repeated, and an optional scale attribute
 * -> total, count), Greet (name -> greeting). Run: WebServiceTestServer [PORT] (default 8088).
 */
public class WebServiceTestServer {

	/**
	 * Target namespace of the WSDL and its schema, and the default namespace of each response
	 * element.
	 */
	public static final String NS = "urn:velrotix:test:calc";

	private final HttpServer server;

	public WebServiceTestServer(int port) throws IOException {
		// Binding to the loopback address keeps the service off other interfaces. Port 0 lets the
		// system choose a free port, which getWsdlUrl reads back, and a backlog of 0 asks for the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/calc", this::handle);
		server.start();
	}

	/** @return the URL of the WSDL */
	public String getWsdlUrl() {
		// Reads the port from the bound address, so with port 0 it gives the one actually chosen.
		// handle never checks the query part, so any GET on /calc returns the WSDL.
		return "http://localhost:" + server.getAddress().getPort() + "/calc?wsdl";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		int status = 200;
		String type = "text/xml; charset=utf-8";
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				// The WSDL's soap:address uses the port the request arrived on, so clients call
				// back to this same server.
				body = wsdl(exchange.getLocalAddress().getPort());
			} else {
				// Any method other than GET, POST included, is treated as a SOAP call.
				body = envelope(answer(exchange.getRequestBody().readAllBytes()));
			}
		} catch (Exception e) {
			// Any exception raised while answering ends here, from malformed XML to a non-numeric
			// value. Its message goes into faultstring as it is, so a value of many that cannot be
			// parsed yields a fault whose text quotes many.
			status = 500;
			body = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getMessage()
					+ "</faultstring></soap:Fault>");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length counts the UTF-8 bytes, not the String's characters, so non-ASCII text still
		// matches the declared length.
		exchange.sendResponseHeaders(status, bytes.length);
		// Closing the response body through try-with-resources completes the exchange.
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** @return the response element to the request's operation element */
	private static String answer(byte[] request) throws Exception {
		// Namespace awareness is required for getLocalName to return names without prefixes; a
		// parser that is not namespace aware leaves it null.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		// Matches Body by local name in any namespace, so neither the envelope's prefix nor its
		// namespace URI matters.
		Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
		// The first element child of Body is the call; whitespace text before it is skipped.
		Element call = firstElement(body);
		if (call == null) {
			throw new IllegalArgumentException("empty SOAP body");
		}
		if (call.getLocalName().equals("Sum")) {
			// Collects value elements at any depth and in any namespace, in document order.
			NodeList values = call.getElementsByTagNameNS("*", "value");
			double scale = 1;
			// scale is matched by local name, so a prefixed attribute counts too. With no scale
			// attribute the factor stays 1.
			for (int i = 0; i < call.getAttributes().getLength(); i++) {
				Node attribute = call.getAttributes().item(i);
				if ("scale".equals(attribute.getLocalName())) {
					scale = Double.parseDouble(attribute.getNodeValue());
				}
			}
			double total = 0;
			for (int i = 0; i < values.getLength(); i++) {
				// Example: values 1.5, 2.25 and 4 without scale give total 7.75 and count 3; with
				// scale 2 the total becomes 15.5. With no values the answer is total 0.0 and count
				// 0.
				total += Double.parseDouble(values.item(i).getTextContent().trim());
			}
			// The total is written with Double's toString, so a whole result appears as 8.0, while
			// count is an int such as 3.
			return "<SumResponse xmlns=\"" + NS + "\"><total>" + (total * scale) + "</total><count>"
					+ values.getLength() + "</count></SumResponse>";
		}
		if (call.getLocalName().equals("Greet")) {
			NodeList names = call.getElementsByTagNameNS("*", "name");
			// A missing name is treated as empty, giving the greeting "Hello, " followed by
			// nothing and a length of 0.
			String name = names.getLength() == 0 ? "" : names.item(0).getTextContent().trim();
			// The name passes through StringUtils.toHTML before it is placed in the XML, while
			// length counts the characters of the name before that.
			return "<GreetResponse xmlns=\"" + NS + "\"><greeting>Hello, " + StringUtils.toHTML(name)
					+ "</greeting><length>" + name.length() + "</length></GreetResponse>";
		}
		throw new IllegalArgumentException("unknown operation " + call.getLocalName());
	}

	private static Element firstElement(Element parent) {
		// Returns the first child that is an element, or null when the parent holds only text,
		// comments or nothing.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Wraps content in a SOAP 1.1 envelope. Nothing here escapes content, so it must already be
	 * well-formed XML.
	 */
	private static String envelope(String content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + content + "</soap:Body></soap:Envelope>";
	}

	private static String wsdl(int port) {
		// Locale.ROOT keeps the port in ASCII digits whatever the default locale. %1$s is the
		// namespace, reused for targetNamespace, tns and each soapAction, and %2$d is the port in
		// the service address. Under the document/literal binding each message carries a single
		// element part.
		return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n"
				+ "  xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"%1$s\" targetNamespace=\"%1$s\">\n"
				+ " <wsdl:types><xs:schema targetNamespace=\"%1$s\" elementFormDefault=\"qualified\">\n"
				+ "  <xs:element name=\"Sum\"><xs:complexType><xs:sequence>\n"
				+ "   <xs:element name=\"value\" type=\"xs:double\" maxOccurs=\"unbounded\"/></xs:sequence>\n"
				+ "   <xs:attribute name=\"scale\" type=\"xs:double\" use=\"optional\"/></xs:complexType></xs:element>\n"
				+ "  <xs:element name=\"SumResponse\"><xs:complexType><xs:sequence>\n"
				+ "   <xs:element name=\"total\" type=\"xs:double\"/><xs:element name=\"count\" type=\"xs:int\"/>\n"
				+ "  </xs:sequence></xs:complexType></xs:element>\n"
				+ "  <xs:element name=\"Greet\"><xs:complexType><xs:sequence>\n"
				+ "   <xs:element name=\"name\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element>\n"
				+ "  <xs:element name=\"GreetResponse\"><xs:complexType><xs:sequence>\n"
				+ "   <xs:element name=\"greeting\" type=\"xs:string\"/><xs:element name=\"length\" type=\"xs:int\"/>\n"
				+ "  </xs:sequence></xs:complexType></xs:element>\n"
				+ " </xs:schema></wsdl:types>\n"
				+ " <wsdl:message name=\"SumIn\"><wsdl:part name=\"parameters\" element=\"tns:Sum\"/></wsdl:message>\n"
				+ " <wsdl:message name=\"SumOut\"><wsdl:part name=\"parameters\" element=\"tns:SumResponse\"/></wsdl:message>\n"
				+ " <wsdl:message name=\"GreetIn\"><wsdl:part name=\"parameters\" element=\"tns:Greet\"/></wsdl:message>\n"
				+ " <wsdl:message name=\"GreetOut\"><wsdl:part name=\"parameters\" element=\"tns:GreetResponse\"/></wsdl:message>\n"
				+ " <wsdl:portType name=\"CalcPortType\">\n"
				+ "  <wsdl:operation name=\"Sum\"><wsdl:input message=\"tns:SumIn\"/><wsdl:output message=\"tns:SumOut\"/></wsdl:operation>\n"
				+ "  <wsdl:operation name=\"Greet\"><wsdl:input message=\"tns:GreetIn\"/><wsdl:output message=\"tns:GreetOut\"/></wsdl:operation>\n"
				+ " </wsdl:portType>\n"
				+ " <wsdl:binding name=\"CalcBinding\" type=\"tns:CalcPortType\">\n"
				+ "  <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
				+ "  <wsdl:operation name=\"Sum\"><soap:operation soapAction=\"%1$s/Sum\"/>\n"
				+ "   <wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n"
				+ "  <wsdl:operation name=\"Greet\"><soap:operation soapAction=\"%1$s/Greet\"/>\n"
				+ "   <wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n"
				+ " </wsdl:binding>\n"
				+ " <wsdl:service name=\"CalcService\"><wsdl:port name=\"CalcPort\" binding=\"tns:CalcBinding\">\n"
				+ "  <soap:address location=\"http://localhost:%2$d/calc\"/></wsdl:port></wsdl:service>\n"
				+ "</wsdl:definitions>\n", NS, port);
	}

	public static void main(String[] args) throws Exception {
		// The port is taken from the first argument, else 8088; a first argument that is not a
		// number throws NumberFormatException.
		WebServiceTestServer server = new WebServiceTestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("SOAP service on " + server.getWsdlUrl());
	}
}
