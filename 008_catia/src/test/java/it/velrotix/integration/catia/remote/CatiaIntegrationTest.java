/*
 * Runs the CATIA node end to end. Each test writes a small text document into the temp dir, then
 * reads a workflow geometry holding the node C1 through the module's descriptor. It then runs or
 * introspects the job that HostRuns sets up. The CNEXT found on PATH evaluates the document's
 * lines, so outputs can be checked against hand-computed values. The keep-alive test changes a
 * shared node preference and a system property and restores both, so the other tests keep batch
 * mode.
 */
package it.velrotix.integration.catia.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.catia.workflow.CatiaNode;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.ShellEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The CATIA node's job as the host joins it, read through the module's descriptor: in batch mode on the stand-in
 * CNEXT of stubs/bin (found on PATH), kept alive on the stand-in CATIA COM server.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CatiaIntegrationTest
{
	/**
	 * Each line declares a parameter as type, name and value or formula. Section is Width *
	 * Height, so with Width 20 and Height 10 it starts at 200. Material is the one text parameter.
	 */
	private static final String PART = "Length Width = 20\nLength Height = 10\nArea Section = Width * Height ' computed\n"
		+ "StrParam Material = \"steel\"\n";
	/**
	 * Stress is 600 / Thickness ^ 2, so with Thickness set to 5 by the input node it becomes 600 /
	 * 25 = 24.
	 */
	private static final String ANALYSIS = "Length Thickness = 2\nPressure Stress = 600 / Thickness ^ 2\n";

	@TempDir
	Path dir;

	/** @return the node C1 on the document (written with the text), the input named = 5, the outputs named */
	private CatiaNode read(String document, String text, String attributes, String input, String... outputs) throws Exception
	{
		// The document text goes to a file of the given name in dir, and that file's URI becomes
		// the node's document attribute.
		Files.writeString(dir.resolve(document), text);
		// Every mapping carries a Double CatiaPort named after a parameter. The input maps on
		// connector 1 to input node 2, whose value is 5, and the outputs map on connector 3.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.integration.catia.props.CatiaPort' dataclassname='java.lang.Double' name='%s'/></PORT_MAPPING>";
		StringBuilder mappings = new StringBuilder(String.format(port, 1, 2, input));
		StringBuilder nodes = new StringBuilder("<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='In' datatype='java.lang.Double' value='5'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/>");
		// Output nodes get ids from 3 on, one per output name. For outputs Section and Width, node
		// 3 maps Section and node 4 maps Width, each named Out plus its id, since %1$d reuses the
		// id.
		for (int id = 3; id < outputs.length + 3; id++)
		{
			mappings.append(String.format(port, 3, id, outputs[id - 3]));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.OutputNode' id='%d' name='Out%1$d' datatype='java.lang.Double'/>"
				+ "<EDGE from='1' fromconnector='3' to='%1$d' toconnector='0'/>", id));
		}
		return (CatiaNode) HostRuns.read(CatiaNodeManager.class.getResource("/it/velrotix/integration/catia/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + CatiaNode.class.getName() + "' id='1' name='C1' document='" + dir.resolve(document).toUri() + "' " + attributes
			+ ">" + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("C1");
	}

	@Test
	void theInputsSetThePartAndItsUpdatedParametersComeBack() throws Exception
	{
		// Width 5 replaces 20, so Section comes back as 5 * 10 = 50, Width echoes the input, and
		// status is 0.
		CatiaNode node = read("bracket.CATPart", PART, "", "Width", "Section", "Width");
		node.setCwdVar(" "); // no working directory variable: the driver's environment has none
		Map<String, Object> outputs = HostRuns.run(HostRuns.setUp(HostRuns.helper(node)));
		assertEquals(0, outputs.get("status"));
		assertEquals(50.0, outputs.get("Section"));
		assertEquals(5.0, outputs.get("Width"));
	}

	@Test
	void aTextInputSetsATextParameter() throws Exception
	{
		// A String port with typename StrParam sits on both the input and the output connector, so
		// the value written to Material is read back from the same parameter.
		Files.writeString(dir.resolve("bracket.CATPart"), PART);
		String port = "<PORT classname='it.velrotix.integration.catia.props.CatiaPort' dataclassname='java.lang.String' name='Material' typename='StrParam'/>";
		CatiaNode node = (CatiaNode) HostRuns.read(CatiaNodeManager.class.getResource("/it/velrotix/integration/catia/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + CatiaNode.class.getName() + "' id='1' name='C1' document='" + dir.resolve("bracket.CATPart").toUri() + "'>"
			+ "<PORT_MAPPING connector='1' nodeid='2'>" + port + "</PORT_MAPPING><PORT_MAPPING connector='3' nodeid='3'>" + port + "</PORT_MAPPING></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='In' datatype='java.lang.String' value='aluminium'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='Out' datatype='java.lang.String'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/></GEOMETRY>",
			dir.toFile()).getNodeFromName("C1");
		assertEquals("aluminium", HostRuns.run(HostRuns.setUp(HostRuns.helper(node))).get("Material"));
	}

	@Test
	void anInputThePartLacksLeavesNoOutputFile() throws Exception
	{
		// The input names Widht, a parameter the part lacks, so the run fails with the
		// cannot-find-file message.
		CatiaNode node = read("bracket.CATPart", PART, "", "Widht", "Section");
		Exception error = assertThrows(Exception.class, () -> HostRuns.run(HostRuns.setUp(HostRuns.helper(node))));
		assertEquals(CatiaNodeManager.getString("catia.job.error.cannot.find.env.file"), error.getMessage());
	}

	/** In parallel, the script waits for its turn (the flag file compute.start) before it computes the case. */
	@Test
	void anAnalysisInParallelComputesItsCaseWhenItsTurnComes() throws Exception
	{
		// With analysissequential='false' the analysis runs in parallel; Stress = 600 / 5 ^ 2 = 24
		// shows the case was computed with the new Thickness.
		CatiaNode node = read("plate.CATAnalysis", ANALYSIS, "analysissequential='false'", "Thickness", "Stress");
		Map<String, Object> outputs = HostRuns.run(HostRuns.setUp(HostRuns.helper(node)));
		assertEquals(24.0, outputs.get("Stress"));
	}

	/** The test part's run reads the version that the first step logged, in the same job. */
	@Test
	void theTestStepsReadTheVersionThenRunTheTestPart() throws Exception
	{
		IntegrationJob<?> job = HostRuns.setUp(HostRuns.helper(read("bracket.CATPart", PART, "", "Width")));
		try
		{
			// Step 0 returns the version report; the second call only builds the failure message.
			assertTrue(job.performJobTest(0).startsWith("Version: 5\nRelease: 21\n"), job.performJobTest(0));
			// Step 1 runs the test part in the same job, setting input to 15.0 and reading output
			// back as 31.
			String run = job.performJobTest(1);
			assertTrue(run.contains("input variable: 'input' set as parameter with value: 15.0"), run);
			assertTrue(run.contains("Output variable: 'output' with value: 31"), run);
		}
		finally
		{
			// Disposing in finally releases the job even when an assertion fails.
			job.disposeJob();
		}
	}

	@Test
	void theIntrospectionListsTheParametersAsInputsAndOutputs() throws Exception
	{
		IntegrationJob<?> job = HostRuns.setUp(HostRuns.helper(read("bracket.CATPart", PART, "", "Width")));
		// The introspection writes to this file and copies the signature onto its root element.
		job.getJobBean().setIntrospectionFile(dir.resolve("introspection.xml").toUri());
		job.getJobBean().setIntrospectionSignature("sig");
		assertEquals(0, job.introspectJob());
		job.disposeJob();
		Element root = XMLUtils.read(dir.resolve("introspection.xml").toFile()).getDocumentElement();
		assertEquals("sig", root.getAttribute("signature"));
		// Section, computed from Width and Height, is listed only among the outputs.
		assertEquals("Width Height Material", names(XMLUtils.getChildElementByTagName(root, "INPUT_INTRO")));
		Element outputs = XMLUtils.getChildElementByTagName(root, "OUTPUT_INTRO");
		assertEquals("Width Height Section Material", names(outputs));
		// Material, the fourth output, keeps its CATIA type name and is a string, since StrParam
		// is one of the text types.
		assertEquals("StrParam string", ((Element) outputs.getElementsByTagName("PARAMETER").item(3)).getAttribute("typename") + " "
			+ ((Element) outputs.getElementsByTagName("PARAMETER").item(3)).getAttribute("datatype"));
	}

	/** The introspection's signature names the document, as the chooser's does. */
	@Test
	void theIntrospectionOpensADocumentInAFolderOfAnAccentedName() throws Exception
	{
		// The folder name holds è, which the script writes through ChrW rather than as a raw
		// character, so the document path and the signature must survive that quoting.
		dir = Files.createDirectory(dir.resolve("mod\u00e8le"));
		IntegrationJob<?> job = HostRuns.setUp(HostRuns.helper(read("bracket.CATPart", PART, "", "Width")));
		job.getJobBean().setIntrospectionFile(dir.resolve("introspection.xml").toUri());
		job.getJobBean().setIntrospectionSignature(dir.resolve("bracket.CATPart") + "_1");
		assertEquals(0, job.introspectJob());
		job.disposeJob();
		Element root = XMLUtils.read(dir.resolve("introspection.xml").toFile()).getDocumentElement();
		assertEquals(dir.resolve("bracket.CATPart") + "_1", root.getAttribute("signature"));
		assertEquals("Width Height Material", names(XMLUtils.getChildElementByTagName(root, "INPUT_INTRO")));
	}

	/**
	 * Joins the name attributes of the PARAMETER elements under intro with single spaces, in
	 * document order.
	 */
	private static String names(Element intro)
	{
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < intro.getElementsByTagName("PARAMETER").getLength(); i++)
			names.append(i == 0 ? "" : " ").append(((Element) intro.getElementsByTagName("PARAMETER").item(i)).getAttribute("name"));
		return names.toString();
	}

	/** Kept alive (Windows only), the job opens the part in CATIA through COM. */
	@Test
	void keptAliveTheJobDrivesCatiaThroughCom() throws Exception
	{
		// Both the OS family property and the keep-alive preference are shared by the whole run,
		// so their values are saved first.
		String family = System.getProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
		boolean keepAlive = CatiaNodeManager.getNodePreferences().getKeepAliveProperty().getValue();
		// With Windows as the OS family and keep-alive on, the job's init picks the COM adapter
		// instead of the macro one.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		CatiaNodeManager.getNodePreferences().getKeepAliveProperty().setValue(true);
		try
		{
			CatiaNode node = read("bracket.CATPart", PART, "", "Width", "Section");
			Map<String, Object> outputs = HostRuns.run(HostRuns.setUp(HostRuns.helper(node)));
			assertEquals(50.0, outputs.get("Section"));
		}
		finally
		{
			CatiaNodeManager.getNodePreferences().getKeepAliveProperty().setValue(keepAlive);
			// A property that was unset beforehand is cleared rather than set, leaving the JVM as
			// it was.
			if (family == null)
				System.clearProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
			else
				System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, family);
		}
	}
}
