package it.velrotix.integration.mpi.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.mpi.MPIUtils;
import it.velrotix.integration.mpi.workflow.MPIIntrospector;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Runs the Moldflow jobs as the host joins them, on the stand-in Synergy (stubs/bin/cscript for the generated scripts,
 * standin.com.SynergyServer through JACOB for the introspection) and a copy of the sample project: the node read from a
 * workflow through the manager that the module's descriptor registers.
 */
public class MPIIntegrationTest
{
	private static final File SAMPLES = new File("../start/workflows");

	static
	{
		setPreferences();
	}

	/** Sets the preferences of the stand-in installation and data files; they are read once, when the manager's class is loaded. */
	public static void setPreferences()
	{
		Preferences prefs = Preferences.userNodeForPackage(MPIUtils.class);
		prefs.put("mpi.dir.install", new File("../stubs/bin").getAbsolutePath());
		prefs.put("mpi.synergy.exe", new File("../stubs/bin/synergy.exe").getAbsolutePath());
		for (String data : new String[] { "process", "tcodeset", "tcodes" })
			prefs.put("mpi." + data + ".dat", new File(SAMPLES, "mpi-data/" + data + ".dat").getAbsolutePath());
	}

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;
	private MPINode node;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the job of a node on a copy of the sample project and the study, its ports "connector,class,name,id,value" */
	private MPIIntegration setupJob(String study, String... ports) throws Exception
	{
		Path project = Files.copy(new File(SAMPLES, "mpi-cover.mpi").toPath(), dir.resolve("cover.mpi"));
		StringBuilder xml = new StringBuilder("<NODE type=\"" + MPINode.class.getName() + "\" id=\"1\" name=\"MPI1\" project=\""
			+ project.toUri() + "\" study=\"" + study + "\" deletestudy=\"true\">");
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
		{
			String[] p = (ports[i] + ",").split(",", 6);
			boolean in = p[0].equals("1");
			xml.append("<PORT_MAPPING connector=\"" + p[0] + "\" nodeid=\"" + (i + 2) + "\"><PORT classname=\"it.velrotix.integration.mpi.props.MPIPort\""
				+ " dataclassname=\"" + p[1] + "\" name=\"" + p[2] + "\" id=\"" + p[3] + "\" path=\"" + p[2] + ":" + p[3] + "\"/></PORT_MAPPING>");
			data.append("<NODE type=\"it.velrotix.procint.workflow." + (in ? "Input" : "Output") + "Node\" id=\"" + (i + 2) + "\" name=\"D"
				+ (i + 2) + "\" datatype=\"" + p[1] + "\"" + (in ? " value=\"" + p[4] + "\"" : "") + "/>");
		}
		node = (MPINode) HostRuns.read(MPINodeManager.class.getResource("/it/velrotix/integration/mpi/nodemanagers.list"),
			"<GEOMETRY>" + xml + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("MPI1");
		helper = HostRuns.helper(node);
		// the engine's job, which the host hands in: the design and project the script's variables name
		AbstractJob job = new AbstractJob()
		{
			public void startEngine()
			{
			}

			public void killEngine()
			{
			}

			public void disposeEngine()
			{
			}
		};
		job.setup(node, helper.getJobDir(), "7", "moulds");
		helper.setJob(job);
		return HostRuns.setUp(helper);
	}

	@Test
	void setsTheInputsInACopyOfTheStudyRunsItAndReadsEachKindOfPlot() throws Exception
	{
		String before = Files.readString(new File(SAMPLES, "mpi-cover.mpi").toPath());
		MPIIntegration job = setupJob("Cover", "1,java.lang.Double,melt,10100:10200:1:1:1,240",
			"1,java.lang.Double,filltime,10100:10202:1:1:1,2", "1,[D,pressure,10300:10301:1:2:2,90 70 50",
			"3,[[D,Fill time,,", "3,[[D,Pressure at injection location,,", "3,[[D,Sink marks,,");
		Map<String, Object> result = HostRuns.run(job);
		assertEquals(0, result.get("status"));
		assertArrayEquals(new double[][] { { 1, 0.5 }, { 2, 1.2 }, { 3, 2 } }, (double[][]) result.get("Fill time"));
		// the pack pressures went to every second item of the profile: 800 / 2 + 90
		assertArrayEquals(new double[][] { { 0, 0 }, { 1, 200 }, { 2, 490 } }, (double[][]) result.get("Pressure at injection location"));
		// a highlight plot is read from its XML: block, element, values
		assertArrayEquals(new double[][] { { 1, 11, 0.19 }, { 1, 12, 0.38 } }, (double[][]) result.get("Sink marks"));
		// the copy of the study is deleted again, the study itself untouched
		assertEquals(before, Files.readString(dir.resolve("cover.mpi")));
	}

	@Test
	void aHighlightPlotsValueWithAPositiveExponentKeepsItsMagnitude() throws Exception
	{
		MPIIntegration job = setupJob("Cover", "3,[[D,Sink marks,,");
		// the stand-in exports the plot's values as 1.800000E-01 and 2.300000E+01
		Path project = dir.resolve("cover.mpi");
		Files.writeString(project, Files.readString(project).replace("(melt - mould) / 500", "melt / 10"));
		assertArrayEquals(new double[][] { { 1, 11, 0.18 }, { 1, 12, 23 } }, (double[][]) HostRuns.run(job).get("Sink marks"));
	}

	@Test
	void aStudyTheProjectLacksEndsTheScriptWithTheLabelOfItsExitCode() throws Exception
	{
		Exception error = assertThrows(Exception.class, () -> HostRuns.run(setupJob("Covr", "1,java.lang.Double,melt,10100:10200:1:1:1,240")));
		assertEquals(MPINodeManager.getString("mpi.job.error.process.exit") + " " + MPINodeManager.getString("mpi.process.error.exitcode.11"),
			error.getMessage());
		// each code's label is the one of its own number
		for (int code = 19; code <= 27; code++)
			assertEquals(MPINodeManager.getString("mpi.process.error.exitcode." + code), MPIIntegration.ENUM_EXIT_CODES.get(code));
	}

	@Test
	void theIntrospectionListsTheStudysFieldsItsInjectionPointsAndItsPlots() throws Exception
	{
		setupJob("Cover");
		node.getUsrDataDir().mkdirs();
		helper.setIntrospector(new MPIIntrospector(node));
		MPIIntegration job = HostRuns.setUp(helper);
		assertEquals(0, job.introspectJob());
		Element intro = XMLUtils.read(new File(job.getJobBean().getIntrospectionFile())).getDocumentElement();
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("fill:/tset:10100/tcod:10100:10200:1:1:1", xpath.evaluate("INPUT_INTRO//PARAMETER[1]/@path", intro));
		assertEquals("230.0", xpath.evaluate("INPUT_INTRO//PARAMETER[1]/VALUE", intro));
		// the profile's two data items are two vectors of its three rows
		assertEquals("[80.0 60.0 40.0]", xpath.evaluate("INPUT_INTRO//PARAMETER[@id='10300:10301:1:2:2']/VALUE", intro));
		assertEquals("NBC1 NBC2", xpath.evaluate("INPUT_INTRO/ELEMENT[@name='injection_folder']/PARAMETER[1]/@path", intro) + " "
			+ xpath.evaluate("INPUT_INTRO/ELEMENT[@name='injection_folder']/PARAMETER[2]/@path", intro));
		assertEquals("Sink marks:", xpath.evaluate("OUTPUT_INTRO/PARAMETER[3]/@path", intro));
	}

	@Test
	void theIntrospectionLeavesTheMoldflowTheUserHasOpen() throws Exception
	{
		// the user's own session: a program named synergy.exe that the node did not start
		Path synergy = Files.copy(Path.of("/bin/sleep"), dir.resolve("synergy.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		Process session = new ProcessBuilder(synergy.toString(), "60").start();
		try
		{
			setupJob("Cover");
			node.getUsrDataDir().mkdirs();
			helper.setIntrospector(new MPIIntrospector(node));
			assertEquals(0, HostRuns.setUp(helper).introspectJob());
			assertFalse(session.waitFor(1, TimeUnit.SECONDS));
		}
		finally
		{
			session.destroy();
		}
	}
}
