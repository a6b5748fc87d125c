/*
 * Exercises the GT-SUITE node through HostRuns. read() writes the engine model and its cooling
 * subassembly into the temporary directory and builds a workflow around node GT1 with one data
 * node per port mapping. run() makes the helper, sets up the job and returns its output map. Other
 * tests work on a parsed version file, the introspection, the pool handler and file import by the
 * node manager. The expected numbers follow from the expressions in MODEL and COOLING evaluated
 * with each case's parameters.
 */
package it.velrotix.integration.gtsuite.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.WorkflowModel;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The GT-SUITE node's jobs as the host joins them, through the default driver and the stand-in gtsuite (found on
 * PATH, see the pom): a run by case and for all cases, its error paths and licence retries, the introspection, the
 * pool's database commands, a dropped model.
 */
public class GTSuiteJobTest
{
	/** An external subassembly: a radiator whose heat depends on the load. */
	static final String COOLING = "<gtm><assembly_table><cooling><part name='radiator' id='p3' t_id='999'>"
		+ "<rlt name='heat' expr='load * 100'/></part></cooling></assembly_table></gtm>";

	/** Three cases of rpm and load; engine power, an exhaust temperature, a cylinder pressure plot; the cooling subassembly. */
	static final String MODEL = "<gtm ver='7.5.0' product='1'><parameter_table><parameter name='rpm' desc='Engine speed' unitID='4'/>"
		+ "<parameter name='load' desc='Load'/></parameter_table><cases>"
		+ "<case label='Idle'><item parameter='rpm' text='800'/><item parameter='load' text='0.2'/></case>"
		+ "<case label='Cruise'><item parameter='rpm' text='2500'/><item parameter='load' text='0.5'/></case>"
		+ "<case label='Full'><item parameter='rpm' text='4000'/><item parameter='load' text='1'/></case></cases>"
		+ "<assembly_table><main><part name='engine' id='p1' t_id='101'><rlt name='power' desc='Brake power' expr='rpm * load / 10'/>"
		+ "<plot index='engine.p' name='Pressure' expr='load * x'/></part><part name='exhaust' id='p2' t_id='201'>"
		+ "<rlt name='temperature' desc='Exhaust temperature' expr='500 + 400 * load'/></part></main></assembly_table>"
		+ "<object_table><object t_id='314' name='cooling'><value><va a_id='3079' text='&lt;cooling.gtm&gt;'/></value></object></object_table><run_table><object id='o60000'><value><va a_id='962668' text='5'/><va a_id='962819' on='false'/></value></object>"
		+ "</run_table></gtm>";

	/**
	 * Each test's own directory; read() writes engine.gtm and cooling.gtm into it.
	 */
	@TempDir
	Path dir;

	/** @return the node GT1 on the model, with the port mappings (connector, port attributes) and its data nodes' values */
	public static GTSuiteNode read(Path dir, String nodeAttributes, String[]... ports) throws Exception
	{
		// The object table of MODEL refers to cooling.gtm, so the subassembly is written beside
		// it; the run test expects it copied into the job directory.
		Files.writeString(dir.resolve("engine.gtm"), MODEL);
		Files.writeString(dir.resolve("cooling.gtm"), COOLING);
		StringBuilder mappings = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		// Data node ids start at 2 because GT1 is 1; e.g. engine()'s six ports give D2 to D7.
		int id = 2;
		for (String[] port : ports)
		{
			// Connector 1 marks an input mapping; anything else is treated as an output, and out()
			// passes 3.
			boolean in = port[0].equals("1");
			mappings.append(String.format("<PORT_MAPPING connector='%s' nodeid='%d'><PORT classname='it.velrotix.integration.gtsuite.props.GTSuitePort'"
				+ " %s/></PORT_MAPPING>", port[0], id, port[1]));
			// An input becomes an InputNode holding port[3] as its value, wired from its connector
			// 2 into GT1's connector 1; an output becomes an OutputNode fed from GT1's connector 3
			// into its connector 0. The name format reuses the id argument, giving D2, D3 and so
			// on.
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.%s' id='%d' name='D%2$d' datatype='%s'%s/>"
				+ "<EDGE from='%s' fromconnector='%s' to='%s' toconnector='%s'/>", in ? "InputNode" : "OutputNode", id, port[2],
				in ? " value='" + port[3] + "'" : "", in ? id : 1, in ? 2 : 3, in ? 1 : id, in ? 1 : 0));
			id++;
		}
		// The model attribute is the URI of engine.gtm, so a later rewrite of that file is what
		// the node works on.
		return (GTSuiteNode) HostRuns.read(GTSuiteNodeManager.class.getResource("/it/velrotix/integration/gtsuite/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + GTSuiteNode.class.getName() + "' id='1' name='GT1' model='" + dir.resolve("engine.gtm").toUri()
			+ "' " + nodeAttributes + ">" + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("GT1");
	}

	static String[] in(String attributes, String dataClass, String value)
	{
		return new String[] { "1", attributes, dataClass, value };
	}

	static String[] out(String attributes, String dataClass)
	{
		return new String[] { "3", attributes, dataClass };
	}

	/**
	 * Set by run() so that a test can look into the job directory afterwards.
	 */
	private IntegrationHelper<?> helper;

	private Map<String, Object> run(GTSuiteNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	/** Writes the node's custom driver: the default one with the line of the solver run replaced. */
	private static void customDriver(GTSuiteNode node, String solverLine) throws Exception
	{
		// Starts from the default Unix driver on the classpath; the regex escapes the dollar signs
		// of the solver line it replaces, and quoteReplacement keeps the $ variables of the new
		// line literal instead of reading them as group references.
		String driver = new String(GTSuiteNode.class.getClassLoader().getResourceAsStream(GTSuiteNode.DRIVER_RESOURCE_UNIX).readAllBytes());
		// The custom driver is written under the node's user data directory, which may not exist
		// yet.
		node.getUsrDataDir().mkdirs();
		Files.writeString(node.getCustomDriverFile().toPath(),
			driver.replaceAll("exec gtsuite \\$VERSION_FLAG \\$RUN_FLAG .*", java.util.regex.Matcher.quoteReplacement(solverLine)));
	}

	private GTSuiteNode engine(String nodeAttributes, String loads) throws Exception
	{
		// Inputs: rpm 3000 for case 2 only, and load as a vector over all cases. Outputs: power
		// for case 2, exhaust temperature over all cases, the y values of plot engine.p for case
		// 3, and radiator heat for case 1.
		return read(dir, nodeAttributes,
			in("name='rpm' type='0' caseno='2' dataclassname='java.lang.Double'", "java.lang.Double", "3000"),
			in("name='load' type='0' caseno='-1' dataclassname='[D'", "[D", loads),
			out("name='power' part='engine' type='1' caseno='2' dataclassname='java.lang.Double'", "java.lang.Double"),
			out("name='temperature' part='exhaust' type='1' caseno='-1' dataclassname='[D'", "[D"),
			out("name='engine.p:y' index='engine.p' values='yvalues' type='2' caseno='3' dataclassname='[D'", "[D"),
			out("name='heat' part='radiator' type='1' caseno='1' dataclassname='java.lang.Double'", "java.lang.Double"));
	}

	@Test
	void theRunSetsTheInputsByCaseAndReadsTheResultsAndPlots() throws Exception
	{
		Map<String, Object> outputs = run(engine("", "0.25 0.5 1"));
		assertEquals(0, outputs.get("status"));
		// Case 2 with rpm 3000 and load 0.5: 3000 * 0.5 / 10 = 150.
		assertEquals(150.0, outputs.get("power"));
		// 500 + 400 * load for loads 0.25, 0.5 and 1 gives 600, 700 and 900.
		assertArrayEquals(new double[] { 600, 700, 900 }, (double[]) outputs.get("temperature"));
		// Case 3 has load 1, so the plot's y = load * x equals x at each point.
		assertArrayEquals(new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, (double[]) outputs.get("engine.p:y"));
		// Case 1 has load 0.25, and the radiator's load * 100 gives 25.
		assertEquals(25.0, outputs.get("heat"));
		assertTrue(new File(helper.getJobDir(), "cooling.gtm").exists());
	}

	@Test
	void aVectorForAllCasesNeedsOneValueACase() throws Exception
	{
		Exception e = assertThrows(Exception.class, () -> run(engine("", "0.25 0.5")));
		// Two values for three cases fail, the message ending with the case count 3.
		assertEquals(GTSuiteNodeManager.getString("gtsuite.intro.error.input_size") + 3, e.getMessage());
	}

	@Test
	void onlyTheCasesOfTheOutputsRunAndTheCycleLimitIsSet() throws Exception
	{
		// With no inputs, case 3 keeps rpm 4000 and load 1, so power is 4000 * 1 / 10 = 400.
		GTSuiteNode node = read(dir, "maxSimulationCycles='12'",
			out("name='power' part='engine' type='1' caseno='3' dataclassname='java.lang.Double'", "java.lang.Double"));
		assertEquals(400.0, run(node).get("power"));
		Element model = XMLUtils.read(new File(helper.getJobDir(), "engine.gtm")).getDocumentElement();
		// The job's copy of the model has cases 1 and 2 switched off with on='0', while case 3,
		// the only one an output needs, has no on value.
		assertEquals(List.of("0", "0", ""), XMLUtils.getElementsByTagNameRecursively(model, "case").stream().map(c -> c.getAttribute("on"))
			.collect(Collectors.toList()));
		// The maxSimulationCycles value 12 is written into the run table, replacing the 5 that the
		// model holds there.
		assertEquals("12", XMLUtils.getDeepChildElementByAttributeValue(model, "va", "a_id", "962668").getAttribute("text"));
	}

	@Test
	void withTheLicenceCheckOnARunWithoutSolverOutputEndsAndALicenceErrorIsRetried() throws Exception
	{
		// Licence check on, with 2 retries and no wait between them.
		GTSuiteNode node = engine("useCheckLicense='true' retriesCheckLicense='2' intervalCheckLicense='0'", "0.25 0.5 1");
		// The solver's output goes to /dev/null; with the licence check on, the run must still end
		// within the 30 s limit, with power 150.
		customDriver(node, "exec gtsuite \"$MODEL_FILE\" >/dev/null");
		assertEquals(150.0, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(node)).get("power"));

		// Each run appends a line to runs.txt and writes only a licence error to the application's
		// stdout.
		customDriver(node, "echo run >>" + dir.resolve("runs.txt") + "; printf '(ERROR_MULT_CHECKOUT): no licence\\nGT-SUITE\\nbusy\\n\\n' >\"$APPL_STDOUT\"");
		Exception e = assertThrows(Exception.class, () -> run(node));
		// The message holds the error line followed by the busy line; the GT-SUITE line between
		// them is not part of it.
		assertTrue(e.getMessage().startsWith("(ERROR_MULT_CHECKOUT): no licence\nbusy"), e.getMessage());
		// One run plus two retries makes three lines.
		assertEquals(3, Files.readAllLines(dir.resolve("runs.txt")).size());
	}

	@Test
	void theVersionComesFromTheDriversVersionLineElseFromTheNode() throws Exception
	{
		File out = dir.resolve("version.out").toFile();
		// Without a version file and without a node version, the parsed version is empty.
		GTSuiteIntegration.VersionFile none = new GTSuiteIntegration.VersionFile(out, null);
		none.parse();
		assertEquals("", none.getParsedVersion());
		Files.writeString(out.toPath(), "GT-SUITE\nVersion: GT (7.4.1) build (3.2)\n");
		// The file's version line takes precedence over the node's 7, giving version 7.4.1 and
		// build 3.2.
		GTSuiteIntegration.VersionFile read = new GTSuiteIntegration.VersionFile(out, "7");
		read.parse();
		assertEquals("7.4.1 3.2", read.getParsedVersion() + " " + read.getParsedBuildNumber());
		// For 7.4.1, build 3.2 uses the index dump and build 2 does not.
		assertTrue(GTSuiteIntegration.usesIndexDump("7.4.1", 3.2f) && !GTSuiteIntegration.usesIndexDump("7.4.1", 2f));
	}

	@Test
	void theIntrospectionListsTheCaseParametersTheRltVariablesAndThePlots() throws Exception
	{
		GTSuiteNode node = read(dir, "");
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		List<String> parameters = XMLUtils.getElementsByTagNameRecursively(intro, "PARAMETER").stream()
			.map(p -> p.getAttribute("path")).collect(Collectors.toList());
		// Parameters appear per case or for all cases, rlt variables per case under their
		// assembly, plots for all cases, and parts of the subassembly under a template named from
		// their t_id, here Template_999.
		assertTrue(parameters.contains("Case: 2/rpm"), parameters.toString());
		assertTrue(parameters.contains("All cases/load"), parameters.toString());
		assertTrue(parameters.contains("rlt/Case 3/main/Flow/PipeRound/exhaust/temperature"), parameters.toString());
		assertTrue(parameters.contains("plots/allcases/engine/engine.p/engine.p:y values"), parameters.toString());
		assertTrue(parameters.contains("rlt/Case 1/cooling/Template_999/Template_999/radiator/heat"), parameters.toString());
		// The full count is pinned at 28.
		assertEquals(3 * 8 + 4, parameters.size(), parameters.toString());
	}

	@Test
	void aPlotOfAPartWithALatin1NameKeepsItsNameInTheIntrospection() throws Exception
	{
		GTSuiteNode node = read(dir, "");
		// The model is rewritten after the node is read; the introspection reads the file at the
		// node's URI, so it sees the ö in the part name.
		Files.writeString(dir.resolve("engine.gtm"), MODEL.replace("part name='engine'", "part name='mot\u00f6r'"));
		node.getUsrDataDir().mkdirs();
		List<String> parameters = XMLUtils.getElementsByTagNameRecursively(HostRuns.introspect(node), "PARAMETER").stream()
			.map(p -> p.getAttribute("path")).collect(Collectors.toList());
		assertTrue(parameters.contains("plots/allcases/mot\u00f6r/engine.p/engine.p:y values"), parameters.toString());
	}

	@Test
	void thePoolStartsAndStopsTheDatabaseThroughTheDriver() throws Exception
	{
		// The pool runs the database commands through the driver; the test expects dbstart and
		// then dbstop, one line each, in the log in the temporary directory.
		GTSuitePoolHandler pool = new GTSuitePoolHandler();
		pool.setTempDir(dir.toFile());
		pool.initPool();
		pool.disposePool();
		assertEquals(List.of("dbstart", "dbstop"), Files.readAllLines(dir.resolve("gtsuite-db.log")));
	}

	@Test
	void aDroppedModelBecomesANodeOnIt() throws Exception
	{
		Files.writeString(dir.resolve("engine.gtm"), MODEL);
		DefaultWorkflowGeometry geometry = HostRuns.geometry(GTSuiteNodeManager.class.getResource("/it/velrotix/integration/gtsuite/nodemanagers.list"),
			dir.toFile());
		GTSuiteNodeManager manager = new GTSuiteNodeManager();
		// An upper-case extension is not accepted for import.
		assertFalse(manager.canImportFile(new File("ENGINE.GTM")));
		File model = dir.resolve("engine.gtm").toFile();
		// Importing at point (5, 5) creates a node on the model's URI and adds it to the canvas's
		// geometry under its own name.
		GTSuiteNode node = (GTSuiteNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), model);
		assertEquals(model.toURI(), node.getModelFile());
		assertEquals(node, geometry.getNodeFromName(node.getName()));
	}
}
