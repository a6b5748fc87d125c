/*
 * Builds a Workbench node on a project file written from PROJECT and runs it through HostRuns as
 * the host would, checking output values, macro order, saving, error messages, introspection and
 * the test steps. The helper of each run is kept in a field so deleteJobDir can remove its job
 * directory after every test.
 */
package it.velrotix.integration.wb.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The Workbench jobs as the host joins them, through the node's driver and the stand-in runwb2 (found on PATH,
 * see the pom): a run with macros, the project saved or not, a missing input value and parameter, the
 * introspection and the test steps.
 */
public class WBIntegrationTest
{
	/** A project: inputs A and B, output S = A + B and, after S, output T = 2 * S. */
	public static final String PROJECT = "input  A = 1.0  # first\ninput  B = 2.0\noutput S = A + B  # sum\noutput T = 2 * S\n";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node of a workflow on project.wbpj (written from PROJECT), with inputs {name, value} and outputs */
	public static WBNode read(Path dir, String attributes, String[][] inputs, String... outputs) throws Exception
	{
		Files.writeString(dir.resolve("project.wbpj"), PROJECT);
		String port = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.integration.wb.props.WBPort\""
			+ " dataclassname=\"java.lang.Double\" name=\"%s\"/></PORT_MAPPING>";
		StringBuilder node = new StringBuilder("<NODE type=\"" + WBNode.class.getName() + "\" id=\"1\" name=\"WB1\" project=\""
			+ dir.resolve("project.wbpj").toUri() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		int id = 2;
		// Inputs take node ids from 2 on connector 1; outputs continue the same count on connector
		// 3, and no EDGE elements are written.
		for (String[] input : inputs)
		{
			node.append(String.format(port, 1, id, input[0]));
			data.append("<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"" + id + "\" name=\"In" + id
				+ "\" datatype=\"java.lang.Double\" value=\"" + input[1] + "\"/>");
			id++;
		}
		for (String output : outputs)
		{
			node.append(String.format(port, 3, id, output));
			data.append("<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"" + id + "\" name=\"Out" + id
				+ "\" datatype=\"java.lang.Double\"/>");
			id++;
		}
		return (WBNode) HostRuns.read(WBNodeManager.class.getResource("/it/velrotix/integration/wb/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("WB1");
	}

	private Map<String, Object> run(WBNode node) throws Exception
	{
		// The helper is stored before running so the cleanup after the test still finds it when
		// run throws.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runSetsInputsRunsTheMacrosAroundTheUpdateAndSavesOnlyWhenAsked() throws Exception
	{
		// before.py sets B to 10 ahead of Update, overriding the input 5, so S = 4 + 10 = 14 and T
		// = 2 * 14 = 28.
		Files.writeString(dir.resolve("before.py"), "Parameters.GetParameter(Name='B').Expression = '10'\n");
		// after.py runs after Update and writes a relative path, which lands in the job directory
		// where the journal runs.
		Files.writeString(dir.resolve("after.py"), "open('after.txt', 'w').write(str(Parameters.GetParameter(Name='S').Value))\n");
		String macros = "macrobefore=\"" + dir.resolve("before.py").toUri() + "\" macroafter=\"" + dir.resolve("after.py").toUri() + "\"";
		WBNode node = read(dir, macros, new String[][] { { "A", "4" }, { "B", "5" } }, "S", "T");
		Map<String, Object> result = run(node);
		assertEquals(0, result.get("status"));
		assertEquals(14.0, result.get("S"));
		assertEquals(28.0, result.get("T"));
		assertEquals("14.0", Files.readString(new File(helper.getJobDir(), "after.txt").toPath()));
		// Without storeProject the journal has no Save, so the project file keeps PROJECT's text.
		assertEquals(PROJECT, Files.readString(dir.resolve("project.wbpj")));

		node.setStoreProject(true);
		run(node);
		// Once saved, A holds 4.0, the text Double.toString gave the input, and B the macro's 10;
		// the comment after A stays.
		assertTrue(Files.readString(dir.resolve("project.wbpj")).startsWith("input  A = 4.0  # first\ninput  B = 10\n"));
	}

	@Test
	void aMissingValueOrParameterFailsWithWhatIsMissing() throws Exception
	{
		// A NaN input fails before runwb2 starts, naming the parameter.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "", new String[][] { { "A", "NaN" } }, "S")));
		assertEquals(WBNodeManager.getString("wb.error.no.input.value") + ": A", ex.getMessage());
		ex = assertThrows(Exception.class, () -> run(read(dir, "", new String[][] { { "C", "1" } }, "S")));
		// An unknown parameter makes runwb2 exit with 1, and the message ends with the last line
		// it wrote to stderr.
		assertTrue(ex.getMessage().startsWith(WBNodeManager.getString("wb.error.run") + " 1: KeyError: 'no parameter C"), ex.getMessage());
		// A macro file that does not exist fails while the journal is built, with the message for
		// a missing macro after.
		ex = assertThrows(Exception.class, () -> run(read(dir, "macroafter=\"" + dir.resolve("gone.py").toUri() + "\"", new String[0][])));
		assertTrue(ex.getMessage().startsWith(WBNode.WRONG_WORKBENCH_MACRO_AFTER), ex.getMessage());
	}

	@Test
	void introspectionListsInputAndOutputParametersSigned() throws Exception
	{
		WBNode node = read(dir, "", new String[0][]);
		node.getUsrDataDir().mkdirs();
		var introspector = new Introspector<WBNode>(node)
		{
			Element introspect() throws Exception
			{
				refreshIntrospection(Logger.getAnonymousLogger());
				return getXMLIntrospection();
			}
		};
		Element intro = introspector.introspect();
		assertEquals(introspector.computeSignature(), intro.getAttribute("signature"));
		// Labels add the text after # in PROJECT in parentheses where there is one, so A reads A
		// (first) and B stays bare.
		assertEquals(List.of("A (first)", "B"), labels(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO")));
		assertEquals(List.of("S (sum)", "T"), labels(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO")));
	}

	private static List<String> labels(Element element)
	{
		return XMLUtils.getElementsByTagNameRecursively(element, "PARAMETER").stream().map(p -> p.getAttribute("label"))
			.collect(Collectors.toList());
	}

	@Test
	void testStepsReportTheVersionAndTheUpdatedParameters() throws Exception
	{
		helper = HostRuns.helper(read(dir, "", new String[0][]));
		WBIntegration job = HostRuns.setUp(helper);
		try
		{
			assertTrue(job.performJobTest(0).startsWith("runwb2 stand-in"));
			// Step 1 updates without saving and prints the defaults: A = 1, B = 2, S = 1 + 2 = 3,
			// T = 2 * 3 = 6.
			assertEquals("Input A = 1.0\nInput B = 2.0\nOutput S = 3.0\nOutput T = 6.0\n", job.performJobTest(1));
		}
		finally
		{
			// disposeJob runs even when an assertion fails.
			job.disposeJob();
		}
	}
}
