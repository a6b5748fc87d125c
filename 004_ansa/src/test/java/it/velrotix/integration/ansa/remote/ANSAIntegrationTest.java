/*
 * Runs the ANSA node the way the host does: a workflow XML with one ANSA node fed by two input
 * nodes is read through the module's descriptor, a helper is set up for the node, and the run's
 * result map is checked. The tests also cover a NaN input that stops the run, introspection of the
 * design-variables file, and an old workflow whose ports are plain NamePorts. The helper field
 * connects run() to the cleanup that deletes the job directory after each test.
 */
package it.velrotix.integration.ansa.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.ansa.props.ANSAPort;
import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.XMLUtils;
import it.velrotix.procint.engine.IntegrationHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The ANSA run as the host joins it, through the node's driver and the stand-in ansa.sh (found on PATH, see the
 * pom): the design variables copy and the FE output written from the inputs, a NaN input.
 */
public class ANSAIntegrationTest
{
	/** Design variables: a comment line, two REAL variables and a STRING list. */
	static final String DV = "# id,name,type,rangeType,value,range\n1,t,REAL,BOUNDS,2.0,1.0,3.0\n2,r,REAL,STEP,5,4,8,0.5\n"
		+ "3,m,STRING,LIST,steel,steel,alu\n";

	/**
	 * Per-test folder holding part.ansa, vars.dv and the workflow's files.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by run() and read by deleteJobDir after each test; a test that never calls run() leaves
	 * it null.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node of a workflow on part.ansa and vars.dv, inputs t and r set to the values given */
	private ANSANode read(String attributes, String t, String r) throws Exception
	{
		// Uses ANSAPort as the port class, which is what current workflows store.
		return read(attributes, t, r, "it.velrotix.integration.ansa.props.ANSAPort");
	}

	private ANSANode read(String attributes, String t, String r, String portClass) throws Exception
	{
		// Both source files are rewritten on each call, so every test starts from the unedited DV
		// text.
		Files.writeString(dir.resolve("part.ansa"), "part\n");
		Files.writeString(dir.resolve("vars.dv"), DV);
		// Template for one port mapping on connector 1: %d is the input node's id and %s the
		// variable name, e.g. (2, "t").
		String port = "<PORT_MAPPING connector=\"1\" nodeid=\"%d\"><PORT classname=\"" + portClass
			+ "\" dataclassname=\"java.lang.Double\" name=\"%s\"/></PORT_MAPPING>";
		// One input node plus its edge from the input's connector 2 to connector 1 of node 1, e.g.
		// id 2, name In2, value "2.5".
		String input = "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"%d\" name=\"In%d\" datatype=\"java.lang.Double\""
			+ " value=\"%s\"/><EDGE from=\"%d\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>";
		// The ANSA node gets id 1, file URIs for the part and the variables, and the extra
		// attributes verbatim; t is fed by In2 and r by In3.
		String xml = "<GEOMETRY><NODE type=\"" + ANSANode.class.getName() + "\" id=\"1\" name=\"ANSA1\" part=\""
			+ dir.resolve("part.ansa").toUri() + "\" dvfile=\"" + dir.resolve("vars.dv").toUri() + "\" " + attributes + ">"
			+ String.format(port, 2, "t") + String.format(port, 3, "r") + "</NODE>"
			+ String.format(input, 2, 2, t, 2) + String.format(input, 3, 3, r, 3) + "</GEOMETRY>";
		return (ANSANode) HostRuns.read(ANSANodeManager.class.getResource("/it/velrotix/integration/ansa/nodemanagers.list"),
			xml, dir.toFile()).getNodeFromName("ANSA1");
	}

	private Map<String, Object> run(ANSANode node) throws Exception
	{
		// Stored in the field before the run, so cleanup still finds the job directory when the
		// run throws.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runWritesTheDesignVariablesWithTheInputsAndTheFEOutputFromThem() throws Exception
	{
		Map<String, Object> result = run(read("feoutput=\"out.nas\" useCheckLicense=\"true\" retriesCheckLicense=\"1\"", "2.5", "6"));
		assertEquals(0, result.get("status"));
		// Only the inputs' values change: t goes from 2.0 to 2.5 and r from 5 to 6, with platform
		// line endings turned into \n before comparing.
		assertEquals(DV.replace(",2.0,", ",2.5,").replace(",5,", ",6,"),
			Files.readString(new File(helper.getJobDir(), "vars.dv").toPath()).replace(System.lineSeparator(), "\n"));
		String fe = Files.readString(new File(helper.getJobDir(), "out.nas").toPath());
		// The FE output ends with each variable's value; m has no input, so it keeps its file
		// value "steel".
		assertTrue(fe.endsWith("t = 2.5\nr = 6\nm = steel\n"), fe);
		// The source vars.dv is unchanged: the run writes the new values to its copy in the job
		// directory.
		assertEquals(DV, Files.readString(dir.resolve("vars.dv")));
	}

	@Test
	void aNaNInputStopsTheRunNamingTheVariable() throws Exception
	{
		Exception ex = assertThrows(Exception.class, () -> run(read("", "NaN", "6")));
		// The outer exception carries the generic design-variables error; its cause names the
		// variable, here t.
		assertEquals(ANSANodeManager.getString("ansa.job.error.designvars.file"), ex.getMessage());
		assertEquals(String.format(ANSANodeManager.getString("ansa.job.error.input.nan"), "t"), ex.getCause().getMessage());
	}

	@Test
	void introspectionListsTheDesignVariablesWithTypeRangeAndValue() throws Exception
	{
		ANSANode node = read("", "1", "1");
		// The user data folder is created before introspect, which the test needs in place.
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		List<Element> parameters = XMLUtils.getElementsByTagNameRecursively(intro, "PARAMETER");
		// DOM getAttribute gives "" for an absent attribute, so the concatenation keeps only the
		// one range type present, e.g. "t scalar 1.0,3.0".
		assertEquals(List.of("t scalar 1.0,3.0", "r scalar 4,8,0.5", "m string steel,alu"), parameters.stream()
			.map(p -> p.getAttribute("name") + " " + p.getAttribute("datatype") + " " + p.getAttribute("BOUNDS")
				+ p.getAttribute("STEP") + p.getAttribute("LIST")).collect(Collectors.toList()));
		Element value = XMLUtils.getChildElementByTagName(parameters.get(0), "VALUE");
		// VALUE holds the bounds and the file's value 2.0, not the input value 1 given in read.
		assertEquals("1.0 3.0 2.0", value.getAttribute("lbs") + " " + value.getAttribute("ubs") + " " + value.getTextContent());
	}

	@Test
	void anOldNodeHasItsNamePortsReadAsTypedANSAPortsAndRuns() throws Exception
	{
		// The ports are stored as NamePort, the class an older workflow would carry.
		ANSANode node = read("feoutput=\"out.nas\"", "1.5", "7", "it.velrotix.workflow.NamePort");
		// Ports are looked up on connector 1 by the id of the input node that feeds them, so each
		// read port must be an ANSAPort.
		assertEquals(ANSAPort.class, node.getPort(1, node.getWorkflowGeometry().getNodeFromName("In2").getIdObj()).getClass());
		assertEquals(Double.class, ((ANSAPort) node.getPort(1, node.getWorkflowGeometry().getNodeFromName("In3").getIdObj())).getDataClass());
		run(node);
		assertTrue(Files.readString(new File(helper.getJobDir(), "out.nas").toPath()).endsWith("t = 1.5\nr = 7\nm = steel\n"));
	}
}
