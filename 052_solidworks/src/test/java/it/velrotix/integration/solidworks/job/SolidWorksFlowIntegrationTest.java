/*
 * Runs a SolidWorks Flow Simulation node end to end, reading the part text PIPE through the
 * module's nodemanagers.list. The preferences helper first writes the program, EFD folder and
 * product API into the manager's static node preferences. It must run before a job is set up or
 * introspected, because those steps read these shared values. setUp stores its helper so the
 * AfterEach method can delete the job directory.
 */
package it.velrotix.integration.solidworks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksFlowNodeManager;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.props.Category;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Property;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Runs the SolidWorks Flow Simulation jobs as the host joins them (Windows reported, stubs/bin on the PATH, see the
 * pom): the launcher and driver start the stand-in SLDWORKS.exe on the Flow macro, the job attaches the stand-in
 * Flow Simulation API, sets the features and reads the goals of a part's Flow Simulation project.
 */
class SolidWorksFlowIntegrationTest
{
	/**
	 * PIPE defines the equations diameter 50 and length 1000, a box, a density, two features with
	 * three numbers each, and a goal formula. The second number of each feature, 5 and 21, is the
	 * parameter type that introspection later reports.
	 */
	private static final String PIPE = "\"diameter\" = 50\n\"length\" = 1000\nBox = \"length\" / 1000, 0.05, 0.05\nDensity = 2700\n"
		+ "Feature \"Inlet Velocity\" = 2, 5, 1.5\nFeature \"Heater\" = 8, 21, 500\nGoal \"Pressure Drop\" = 0.01 * \"length\" / \"diameter\" * pow(\"Inlet Velocity\", 2)\n";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** Sets the node's preferences: the SolidWorks program, the product API, the EFD folder. */
	private static void preferences(String api)
	{
		// velrotix.bin must be set as a system property; otherwise new File(null) throws
		// NullPointerException.
		File bin = new File(System.getProperty("velrotix.bin"));
		for (Category category : SolidWorksFlowNodeManager.getNodePreferences().getCategories())
		{
			for (Iterator<Property> i = category.properties(); i.hasNext();)
			{
				Property property = i.next();
				if (property.getId().equals("solidworks.process.flowsimulation.exe"))
					property.setValueAsText(new File(bin, "SLDWORKS.exe").getAbsolutePath());
				else if (property.getId().equals("solidworks.process.efd"))
					property.setValueAsText(bin.getAbsolutePath());
				else if (property.getId().equals(SolidWorksNodeManager.getString("solidworksflow.productapi.label")))
					property.setValueAsText(api);
			}
		}
	}

	private SolidWorksFlowIntegration setUp() throws Exception
	{
		// The helper is stored before setUp, so the job directory is cleaned up even if setUp
		// throws.
		helper = HostRuns.helper(read());
		return HostRuns.setUp(helper);
	}

	private SolidWorksFlowNode read() throws Exception
	{
		// Files.writeString truncates an existing file, so each call rewrites the part with PIPE.
		File part = Files.writeString(dir.resolve("pipe.sldprt"), PIPE).toFile();
		// The three mappings are: the diameter equation (index 0) as input, the Inlet Velocity
		// feature with parameter type 5 as input, and the Pressure Drop goal as output.
		String port = "<PORT classname=\"it.velrotix.integration.solidworks.props.SolidWorksFlowPort\" dataclassname=\"java.lang.Double\" ";
		return (SolidWorksFlowNode) HostRuns.read(
			SolidWorksNodeManager.class.getResource("/it/velrotix/integration/solidworks/nodemanagers.list"),
			"<GEOMETRY><NODE type=\"" + SolidWorksFlowNode.class.getName() + "\" id=\"1\" name=\"Pipe\" document=\"" + part.toURI() + "\">"
				+ "<PORT_MAPPING connector=\"1\" nodeid=\"2\">" + port + "name=\"diameter\" path=\"equationsroot.diameter.0\" index=\"0\"/></PORT_MAPPING>"
				+ "<PORT_MAPPING connector=\"1\" nodeid=\"3\">" + port
				+ "name=\"solidworks.flowsimulation.boundaryconditions.Inlet Velocity\" parameterType=\"5\"/></PORT_MAPPING>"
				+ "<PORT_MAPPING connector=\"3\" nodeid=\"4\">" + port + "name=\"solidworks.flowsimulation.goals.Pressure Drop\"/></PORT_MAPPING>"
				+ "</NODE><NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"d\" datatype=\"java.lang.Double\" value=\"40\"/>"
				+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"3\" name=\"v\" datatype=\"java.lang.Double\" value=\"2\"/>"
				+ "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"4\" name=\"drop\" datatype=\"java.lang.Double\"/></GEOMETRY>",
			dir.toFile()).getNodeFromName("Pipe");
	}

	@Test
	void setsTheEquationsAndFeaturesSolvesAndReadsTheGoals() throws Exception
	{
		preferences("FlowSimulation.Application");
		Map<String, Object> result = HostRuns.run(setUp());
		// Status 0 means the run succeeded.
		assertEquals(0, result.get("status"));
		// the diameter set to 40 mm before the velocity of 2 m/s: 0.01 * 1000 / 40 * 2^2
		assertEquals(1.0, (Double) result.get("solidworks.flowsimulation.goals.Pressure Drop"), 1e-12);
	}

	@Test
	void theTestStepsCheckThePreferencesAndLoadTheProductApi() throws Exception
	{
		preferences("FlowSimulation.Application");
		SolidWorksFlowIntegration job = setUp();
		// Step 0 checks the preferences and returns an empty string when they are complete.
		assertEquals("", job.performJobTest(0));
		assertEquals(SolidWorksNodeManager.getString("solidworks.test.check.api.ok"), job.performJobTest(1));
		// without a product API nothing is loaded to attach to
		preferences("");
		assertEquals("The Flow Simulation API is not loaded", assertThrows(Exception.class, () -> job.performJobTest(1)).getMessage());
	}

	@Test
	void introspectionListsTheFeaturesWithTheTypesOfTheirParametersAndTheGoals() throws Exception
	{
		preferences("FlowSimulation.Application");
		SolidWorksFlowNode node = read();
		node.getUsrDataDir().mkdirs();
		Map<String, String> types = new HashMap<>();
		// Each PARAMETER is keyed by name, so a later duplicate name would replace an earlier one.
		for (Element parameter : XMLUtils.getElementsByTagNameRecursively(HostRuns.introspect(node), "PARAMETER"))
			types.put(parameter.getAttribute("name"), parameter.getAttribute("parameterType"));
		// the type a run sets a feature's parameter by: a boundary condition's and a heat source's
		assertEquals("5", types.get("solidworks.flowsimulation.boundaryconditions.Inlet Velocity"));
		assertEquals("21", types.get("solidworks.flowsimulation.heat.Heater"));
		// The goal has no parameterType attribute, and DOM getAttribute returns "" for it.
		assertEquals("", types.get("solidworks.flowsimulation.goals.Pressure Drop"));
	}
}
