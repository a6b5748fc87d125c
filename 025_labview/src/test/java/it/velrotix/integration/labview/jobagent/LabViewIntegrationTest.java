/*
 * Runs the LabVIEW node's job end to end against VI text files written into a temporary directory,
 * with each VI given as lines of controls and indicators. The two setupJob helpers build a
 * workflow whose LabVIEW node carries one port and one data node per port spec. The workflow is
 * read through the module's nodemanagers.list, and the job is then set up through HostRuns, with
 * the helper and node kept for cleanup and introspection. Tests cover setting controls and reading
 * indicators, typed error messages, the test steps, introspection of a single VI and of a project,
 * and picking the running VI by project path.
 */
package it.velrotix.integration.labview.jobagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.labview.LabViewIntrospector;
import it.velrotix.integration.labview.workflow.LabViewNode;
import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Runs the LabVIEW jobs as the host joins them, on the stand-in LabVIEW COM server (a VI of control and indicator
 * lines): the node read from a workflow through the manager that the module's descriptor registers.
 */
class LabViewIntegrationTest
{
	/**
	 * Fresh per test; holds model.vi or the project and its VIs, which the node references by file
	 * URI.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by the latest setupJob call; its job directory is deleted after each test.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * The node from the latest setupJob call; the introspection tests reuse it to build a
	 * LabViewIntrospector.
	 */
	private LabViewNode node;

	/** @return the job of a node on a VI of these lines, its ports "connector,class,activex,datatypepath,value" */
	private LabViewIntegration setupJob(String vi, String... ports) throws Exception
	{
		// Writes the VI text to model.vi and runs that same file as the running VI.
		return setupJob(Files.writeString(dir.resolve("model.vi"), vi).toFile(), "model.vi", ports);
	}

	/** @return the job of a node running the VI of the model (a VI or project), its ports "connector,class,activex,datatypepath,value[,parentpath]" */
	private LabViewIntegration setupJob(File model, String runningVI, String... ports) throws Exception
	{
		StringBuilder xml = new StringBuilder("<NODE type=\"" + LabViewNode.class.getName() + "\" id=\"1\" name=\"LabVIEW1\" project_vi=\""
			+ model.toURI() + "\" runningvi=\"" + runningVI + "\">");
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
		{
			// The appended comma, with a positive split limit, keeps trailing empty fields, so
			// p[5] always exists. For example, "3,java.lang.Double,y,dbl," splits into six fields
			// with p[4] and p[5] both empty, while a spec with a parent path gives seven.
			String[] p = (ports[i] + ",").split(",", 7);
			// Connector "1" marks an input; every other connector, here "3", is treated as an
			// output with no value.
			boolean in = p[0].equals("1");
			// The port class is derived from the manager's package: ...labview.workflow.library
			// becomes ...labview.props.LabViewPort. Name, path label and activex all take the
			// control or indicator name, index is 1-based, and parentpath is written only when
			// given.
			xml.append("<PORT_MAPPING connector=\"" + p[0] + "\" nodeid=\"" + (i + 2) + "\"><PORT classname=\"" + LabViewNodeManager.class
				.getPackageName().replace("workflow.library", "props.LabViewPort") + "\" version=\"2.0\" dataclassname=\"" + p[1] + "\" name=\""
				+ p[2] + "\" pathlabel=\"" + p[2] + "\" activex=\"" + p[2] + "\" index=\"" + (i + 1) + "\" datatypepath=\"" + p[3]
				+ "\"" + (p[5].isEmpty() ? "" : " parentpath=\"" + p[5] + "\"") + "/></PORT_MAPPING>");
			// Data node ids start at 2 because id 1 is the LabVIEW node, so the port with index i
			// maps to node i + 2. Only inputs carry a value.
			data.append("<NODE type=\"it.velrotix.procint.workflow." + (in ? "Input" : "Output") + "Node\" id=\"" + (i + 2) + "\" name=\"D"
				+ (i + 2) + "\" datatype=\"" + p[1] + "\"" + (in ? " value=\"" + p[4] + "\"" : "") + "/>");
		}
		node = (LabViewNode) HostRuns.read(LabViewNodeManager.class.getResource("/it/velrotix/integration/labview/nodemanagers.list"),
			"<GEOMETRY>" + xml + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("LabVIEW1");
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	@Test
	void setsControlsRunsTheVIAndReadsItsIndicators() throws Exception
	{
		// Traced: k = 2.5 gives y = 5.0 and w = [1,2,3]·2.5 = [2.5,5,7.5]; s gives "hello!"; b =
		// 100 as u8 gives c = 200; m is v twice.
		Map<String, Object> result = HostRuns.run(setupJob("control k dbl = 1\ncontrol v dbl[] = [0]\ncontrol s string\ncontrol b u8 = 0\n"
			+ "indicator y dbl = k * 2\nindicator w dbl[] = v.map(function (e) { return e * k; })\nindicator t string = s + '!'\n"
			+ "indicator c u8 = b + 100\nindicator m dbl[][] = [v, v]\n",
			"1,java.lang.Double,k,dbl,2.5", "1,[D,v,dbl,1 2 3", "1,java.lang.String,s,string,hello", "1,java.lang.Double,b,u8,100",
			"3,java.lang.Double,y,dbl,", "3,[D,w,dbl,", "3,java.lang.String,t,string,", "3,java.lang.Double,c,u8,", "3,[[D,m,dbl,"));
		assertEquals(0, result.get("status"));
		assertEquals(5.0, result.get("y"));
		assertArrayEquals(new double[] { 2.5, 5, 7.5 }, (double[]) result.get("w"));
		assertEquals("hello!", result.get("t"));
		// an unsigned byte above 127 comes back as it is, not negative
		assertEquals(200.0, result.get("c"));
		assertArrayEquals(new double[][] { { 1, 2, 3 }, { 1, 2, 3 } }, (double[][]) result.get("m"));
	}

	@Test
	void aSignedByteMatrixIsReadRowByRow() throws Exception
	{
		Map<String, Object> result = HostRuns.run(setupJob("indicator m i8[][] = [[1, 2, 3], [4, 5, 6]]\n", "3,[[D,m,i8,"));
		assertArrayEquals(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } }, (double[][]) result.get("m"));
	}

	@Test
	void aControlTheVILacksOrAnOutputOfAnotherClassFailsTheJob() throws Exception
	{
		// The VI has no control "gain", so the message must start with the set-input error label
		// followed by ": gain".
		Exception missing = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob("control k dbl = 1\n", "1,java.lang.Double,gain,dbl,2")));
		assertTrue(missing.getMessage().startsWith(LabViewNodeManager.getString("labview.job.error.setinput") + ": gain"), missing.getMessage());
		// A u16 data type is refused; the message of the exception's cause is the parser's u16
		// warning.
		Exception unsigned = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob("control k dbl = 1\n", "1,java.lang.Double,k,u16,2")));
		assertEquals(LabViewNodeManager.getString("labview.parser.warning.parameter.type.u16"), unsigned.getCause().getMessage());
		// An indicator of type dbl[] on a port declared as Double is a data-class mismatch.
		Exception mismatch = assertThrows(Exception.class,
			() -> HostRuns.run(setupJob("indicator y dbl[] = [1, 2]\n", "3,java.lang.Double,y,dbl,")));
		assertTrue(mismatch.getMessage().startsWith(LabViewNodeManager.getString("labview.error.dataclass")), mismatch.getMessage());
	}

	@Test
	void testStepsGiveTheVersionAndRunTheBundledTestVI() throws Exception
	{
		LabViewIntegration job = setupJob("control k dbl = 1\n");
		// Step 0 must return the version string; step 1 must report output 1 as 10.0.
		assertEquals("12.0", job.performJobTest(0));
		assertTrue(job.performJobTest(1).contains(" output:1 = 10.0"));
	}

	@Test
	void theIntrospectionListsTheControlsAsInputsAndTheIndicatorsAsOutputs() throws Exception
	{
		setupJob("control k dbl = 1\ncontrol v u8[][] = [[0]]\ncontrol s string\nindicator y dbl[] = [k]\n");
		// The user data directory is created before introspecting; mode 0 introspects the single
		// VI's controls and indicators.
		node.getUsrDataDir().mkdirs();
		helper.setIntrospector(new LabViewIntrospector(node, 0));
		LabViewIntegration job = HostRuns.setUp(helper);
		assertEquals(0, job.introspectJob());
		Element intro = XMLUtils.read(new File(job.getJobBean().getIntrospectionFile())).getDocumentElement();
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("0", intro.getAttribute("intromode"));
		// Three controls give three input parameters. v is the second control, so its index is 2,
		// and its datatypepath is the element type u8 rather than u8[][].
		assertEquals("3", xpath.evaluate("count(INPUT_INTRO//PARAMETER)", intro));
		assertEquals("u8", xpath.evaluate("INPUT_INTRO//PARAMETER[@activex='v']/@datatypepath", intro));
		assertEquals("2", xpath.evaluate("INPUT_INTRO//PARAMETER[@activex='v']/@index", intro));
		assertEquals("dbl", xpath.evaluate("OUTPUT_INTRO//PARAMETER[@activex='y']/@datatypepath", intro));
	}

	@Test
	void inAProjectTheVIsAreListedAndTheRunningVIIsFoundByItsPath() throws Exception
	{
		Files.createDirectories(dir.resolve("filters"));
		Files.writeString(dir.resolve("filters/a.vi"), "control x dbl = 1\nindicator y dbl = x + 1\n");
		Files.writeString(dir.resolve("filters/b.vi"), "control x dbl = 1\nindicator y dbl = x * 10\n");
		File project = Files.writeString(dir.resolve("model.lvproj"), "<Project><Item Name=\"My Computer\" Type=\"My Computer\">"
			+ "<Item Name=\"Filters\" Type=\"Folder\"><Item Name=\"a.vi\" Type=\"VI\" URL=\"filters/a.vi\"/>"
			+ "<Item Name=\"b.vi\" Type=\"VI\" URL=\"filters/b.vi\"/></Item></Item></Project>").toFile();
		// The running VI is chosen by its project path. With x = 4, b.vi gives 4·10 = 40, while
		// a.vi would have given 5.
		Map<String, Object> result = HostRuns.run(setupJob(project, "My Computer/Filters/b.vi",
			"1,java.lang.Double,x,dbl,4,My Computer/Filters/b.vi", "3,java.lang.Double,y,dbl,,My Computer/Filters/b.vi"));
		assertEquals(40.0, result.get("y"));
		node.getUsrDataDir().mkdirs();
		// Mode 1 lists the project's VIs under VI_INTRO instead of inputs, each with its project
		// path as parentpath, in project order.
		helper.setIntrospector(new LabViewIntrospector(node, 1));
		LabViewIntegration job = HostRuns.setUp(helper);
		assertEquals(0, job.introspectJob());
		Element intro = XMLUtils.read(new File(job.getJobBean().getIntrospectionFile())).getDocumentElement();
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("0", xpath.evaluate("count(INPUT_INTRO)", intro));
		assertEquals("My Computer/Filters/a.vi My Computer/Filters/b.vi", xpath.evaluate("VI_INTRO//PARAMETER[1]/@parentpath", intro) + " "
			+ xpath.evaluate("VI_INTRO//PARAMETER[2]/@parentpath", intro));
	}
}
