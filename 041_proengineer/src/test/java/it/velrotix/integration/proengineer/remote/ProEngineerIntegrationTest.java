/*
 * JUnit tests that build a one-node workflow from XML strings, run its job through HostRuns, and
 * check results, job-directory files and the end of the session process. The helper field links
 * the steps: run sets it, jobFile reads from its job directory, and the after-each hook deletes
 * that directory. The one-time setup must come first, because it points the shared preferences at
 * a library file in the working directory. Other test classes reuse PART and read to build their
 * nodes.
 */
package it.velrotix.integration.proengineer.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.proengineer.job.ProEngineerJobBean;
import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The Creo jobs as the host joins them (Windows reported, see the pom), on the stand-in J-Link over text models and
 * the stand-in launcher stubs/bin/proe.exe: a run (inputs, regeneration, store, exports, outputs, the session's
 * processes found and ended), its error paths, the export settings the helper hands on, the introspection.
 */
@Timeout(120)
public class ProEngineerIntegrationTest
{
	/** A part of the stand-in: inputs A, B (and a text), an analysis M with S = A * B and P = S + 1. */
	public static final String PART = "param A = 2\nparam B = 3\nparam NAME = \"x\"\nanalysis M: S = A * B; P = S + 1\n"
		+ "csys PRT_CSYS_DEF\ncsys CS1\n";

	/**
	 * A fresh directory for each test that holds the model file and serves as the workflow
	 * directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Kept on the instance so deleteJobDir can find the last job directory even when the test body
	 * threw.
	 */
	private IntegrationHelper<?> helper;

	/** The J-Link library of the preferences: a library this machine loads, as pfcasyncmt.dll in the working directory. */
	@BeforeAll
	static void library() throws Exception
	{
		// Copies a shared library of the running JDK into the working directory under the DLL
		// name; REPLACE_EXISTING lets reruns overwrite an earlier copy.
		Path library = Files.copy(Path.of(System.getProperty("java.home"), "lib", "libjsound.so"), Path.of("pfcasyncmt.dll"),
			StandardCopyOption.REPLACE_EXISTING);
		// Scans every category's properties for the DLL path id. The preferences object is static,
		// so the setting holds for every test in this JVM.
		for (Category category : ProEngineerNodeManager.getNodePreferences().getCategories())
		{
			for (Iterator<Property> properties = category.properties(); properties.hasNext();)
			{
				Property property = properties.next();
				if (property.getId().equals("proengineer.properties.dllfile"))
					property.setValueAsObject(library.toAbsolutePath().toFile());
			}
		}
	}

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node Creo1 on that model, with the children, inputs {parameter, value}, outputs {feature, parameter} */
	public static ProEngineerNode read(Path dir, String file, String children, String[][] inputs, String[]... outputs)
		throws Exception
	{
		// Placeholders are connector, nodeid, name, type and label in that order; inputs use
		// connector 1 and outputs connector 3.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.integration.proengineer.props.ProEngineerPort'"
			+ " dataclassname='java.lang.Double' name='%s' proeid='1' proetype='%s' proelable='%s'/></PORT_MAPPING>";
		// The model attribute is the model's file URI, and the children string goes inside the
		// node ahead of its port mappings.
		StringBuilder node = new StringBuilder("<NODE type='" + ProEngineerNode.class.getName() + "' id='1' name='Creo1' model='"
			+ dir.resolve(file).toUri() + "' storemodel='true'>" + children);
		StringBuilder data = new StringBuilder();
		// Id 1 is the node itself, so ports count up from 2; two inputs and two outputs give In2,
		// In3, Out4 and Out5.
		int id = 2;
		for (String[] input : inputs)
		{
			// For an input, the parameter name fills name, type and label, and input[1] becomes
			// the value of the linked InputNode.
			node.append(String.format(port, 1, id, input[0], input[0], input[0]));
			data.append("<NODE type='it.velrotix.procint.workflow.InputNode' id='" + id + "' name='In" + id
				+ "' datatype='java.lang.Double' value='" + input[1] + "'/>");
			id++;
		}
		for (String[] output : outputs)
		{
			// For an output {feature, parameter}, {"M","S"} gives a port named S with type M and
			// label S.
			node.append(String.format(port, 3, id, output[1], output[0], output[1]));
			data.append("<NODE type='it.velrotix.procint.workflow.OutputNode' id='" + id + "' name='Out" + id
				+ "' datatype='java.lang.Double'/>");
			id++;
		}
		// The module's nodemanagers.list tells the reader which manager builds each node type; the
		// node is then fetched by its name Creo1.
		return (ProEngineerNode) HostRuns.read(
			ProEngineerNodeManager.class.getResource("/it/velrotix/integration/proengineer/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("Creo1");
	}

	private Map<String, Object> run(ProEngineerNode node) throws Exception
	{
		// Assigned before setUp and run so that cleanup still finds the job directory when the run
		// throws.
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	private String jobFile(String name) throws Exception
	{
		// Resolved against the current helper's job directory, so it needs a prior run or helper
		// assignment in the same test.
		return Files.readString(new File(helper.getJobDir(), name).toPath());
	}

	@Test
	void runSetsTheInputsRegeneratesStoresExportsAndEndsTheSession() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		// With A=4 and B=5, the analysis gives S = 4 * 5 = 20 and P = 20 + 1 = 21.
		Map<String, Object> result = run(read(dir, "m.prt", "<exportset solids='true'/><shrinkwrapstl quality='2'/>",
			new String[][] { { "A", "4" }, { "B", "5" } }, new String[] { "M", "S" }, new String[] { "M", "P" }));
		assertEquals(0, result.get("status"));
		assertEquals(20.0, result.get("S"));
		assertEquals(21.0, result.get("P"));
		// The copy in the job directory carries the inputs written as doubles, so 4 becomes 4.0.
		assertTrue(jobFile("m_copy.prt").contains("param A = 4.0\nparam B = 5.0\n"));
		assertTrue(jobFile("m.set").contains("geometry = solids"));
		assertTrue(jobFile("m_sw.stl").contains("quality = 2\n"));
		// The source model stays byte-for-byte as written, so storing wrote only to the job
		// directory.
		assertEquals(PART, Files.readString(dir.resolve("m.prt")));
		Properties pids = new Properties();
		// runpids in the working directory is read as a properties file; childPid holds the
		// session process id.
		pids.load(new java.io.StringReader(Files.readString(Path.of("runpids"))));
		int session = Integer.parseInt(pids.getProperty("childPid"));
		assertTrue(session > 0, pids.toString());
		// Polls for up to 50 × 100 ms = 5 s; an id with no process counts as ended.
		for (int i = 0; i < 50 && ProcessHandle.of(session).map(ProcessHandle::isAlive).orElse(false); i++)
			Thread.sleep(100);
		assertFalse(ProcessHandle.of(session).map(ProcessHandle::isAlive).orElse(false));
	}

	@Test
	void aNaNInputOrAnUnknownParameterStopsTheRun() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		// A NaN input is rejected with its parameter name after a colon.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "m.prt", "", new String[][] { { "A", "NaN" } })));
		assertEquals(ProEngineerNodeManager.getString("proe.job.error.inputisnan") + ": A", ex.getMessage());
		// Deleted here because the next run overwrites helper, and the after-each hook would then
		// clean only the second job directory.
		HostRuns.deleteJobDir(helper);
		// C is not a parameter of PART, so setting it fails; this message uses " - " rather than a
		// colon.
		ex = assertThrows(Exception.class, () -> run(read(dir, "m.prt", "", new String[][] { { "C", "1" } })));
		assertEquals(ProEngineerNodeManager.getString("proe.job.error.setinput") + " - C", ex.getMessage());
	}

	@Test
	void theHelperHandsOnEachExportsOwnSettings() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		// Builds the helper without running it, so only the job bean's copy of each export
		// element's attributes is checked.
		helper = HostRuns.helper(read(dir, "m.prt", "<exportset solids='true'/><exportstep systemName='CS1'/>"
			+ "<exportcatia systemName='CS1'/><shrinkwrapstl quality='2'/><shrinkwrapvrml quality='4' lightweight='false'/>",
			new String[0][]));
		ProEngineerJobBean bean = (ProEngineerJobBean) helper.getBean();
		assertTrue(bean.isSetsSolidAttr());
		assertEquals("CS1", bean.getStepSysName());
		assertEquals("CS1", bean.getCatiaSysName());
		assertEquals(2, bean.getSwSTLQuality());
		assertEquals(4, bean.getSwVRMLQuality());
		assertFalse(bean.isSwVRMLLightWeight());
	}

	@Test
	void introspectionListsTheParametersTheAnalysesAndTheCoordinateSystems() throws Exception
	{
		Files.writeString(dir.resolve("m.prt"), PART);
		ProEngineerNode node = read(dir, "m.prt", "", new String[0][]);
		// The user data directory is created before introspecting, which the test needs to
		// succeed.
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// Only A and B are listed, not the text parameter NAME; outputs carry the analysis name M
		// as an extra path segment.
		assertEquals(List.of("M\\A", "M\\B"), names(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO")));
		assertEquals(List.of("M\\M\\S", "M\\M\\P"), names(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO")));
		// The coordinate systems come back in the order the model declares them.
		assertEquals(List.of("PRT_CSYS_DEF", "CS1"), XMLUtils.getElementsByTagNameRecursively(
			XMLUtils.getChildElementByTagName(intro, "COORD_SYSTEMS"), "ELEMENT").stream().map(e -> e.getAttribute("name"))
			.collect(Collectors.toList()));
	}

	private static List<String> names(Element element)
	{
		// Collects the name attribute of every PARAMETER element at any depth, in document order.
		return XMLUtils.getElementsByTagNameRecursively(element, "PARAMETER").stream().map(p -> p.getAttribute("name"))
			.collect(Collectors.toList());
	}
}
