/*
 * Runs and introspects an Adams/View node built from the command text in MODEL, through HostRuns
 * and an executable set in the preferences before any test. read writes cart.cmd and a geometry
 * with speed and masses inputs and three output ports; run keeps the helper so the AfterEach hook
 * deletes the job directory. The tests check the results of the node's simulation and of a
 * simulation script, the error of a run on a variable the model lacks, and the parameters listed
 * by introspection.
 */
package it.velrotix.integration.adamsview.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.adamsview.AdamsviewUtils;
import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The Adams/View job as the host joins it, through the node's driver and the stand-in stubs/bin/adams (the preference
 * names it): a run on the model's variables, a run that fails, the introspection of the model.
 */
public class AdamsviewJobTest
{
	/** A model of the stand-in: a measure and a request of the time and the variables. */
	public static final String MODEL = "model create model_name = CART\n"
		+ "variable create variable_name = .CART.speed real_value = 1.0 range = 0.5, 4.0 delta_type = relative\n"
		+ "variable create variable_name = .CART.masses real_value = 1.0, 1.0\n"
		+ "measure create function measure_name = .CART.travel function = \"speed*time\"\n"
		+ "request create request_name = .CART.load comments = \"load on the axle\" F = \"sum(masses)*time\" G = \"9.81\"\n";

	/**
	 * Format of one port mapping: connector, node id, data class, name, path, paramType and
	 * paramValueNum; paramVauleType is always 1.
	 */
	private static final String PORT = "<PORT_MAPPING connector=\"%d\" nodeid=\"%d\"><PORT classname=\"it.velrotix.integration.adamsview.props.AdamsviewPort\""
		+ " dataclassname=\"%s\" name=\"%s\" path=\"%s\" paramType=\"%d\" paramVauleType=\"1\" paramValueNum=\"%d\"/></PORT_MAPPING>";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	/** Sets the preference "Adams/View executable" to the stand-in, as the preferences page does. */
	@BeforeAll
	public static void useTheStandIn()
	{
		// Finds the property with id adamsview.adamsviewexe among all categories and points it at
		// the absolute path of ../stubs/bin/adams.
		for (Category category : AdamsviewUtils.getInstance().getCategories())
		{
			for (Iterator<Property> properties = category.properties(); properties.hasNext();)
			{
				Property property = properties.next();
				if (property.getId().equals("adamsview.adamsviewexe"))
				{
					property.setValueAsObject(new File("../stubs/bin/adams").getAbsoluteFile());
				}
			}
		}
	}

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * @return the node of a workflow on the model, with input speed (or the variable named), masses of the size
	 *         given (0: unknown) and three outputs
	 */
	public static AdamsviewNode read(Path dir, String speedPath, int massesSize) throws Exception
	{
		// Each call rewrites cart.cmd, so a test that edits it later changes only its own run.
		Files.writeString(dir.resolve("cart.cmd"), MODEL);
		// The simulation runs to time 2.0 in 4 steps, giving the five times 0, 0.5, 1, 1.5 and 2.
		// Speed and masses come from input nodes 2 and 3 on connector 1, and the outputs Max, F
		// and Mean are mapped on connector 3.
		String xml = "<GEOMETRY><NODE type=\"" + AdamsviewNode.class.getName() + "\" id=\"1\" name=\"Cart\" model=\""
			+ dir.resolve("cart.cmd").toUri() + "\" sim_timetype=\"end_time\" sim_timevalue=\"2.0\" sim_steptype=\"number_of_steps\""
			+ " sim_stepvalue=\"4.0\" sim_type=\"dynamic\">"
			+ String.format(PORT, 1, 2, "java.lang.Double", "speed", speedPath, 2, 1)
			+ String.format(PORT, 1, 3, "[D", "masses", ".CART.masses", 2, 2)
			+ String.format(PORT, 3, 4, "java.lang.Double", "Max", ".CART.travel.Max", 0, 0)
			+ String.format(PORT, 3, 5, "[D", "F", ".CART.load.F", 1, 0)
			+ String.format(PORT, 3, 6, "java.lang.Double", "Mean", ".CART.load.G.Mean", 1, 0) + "</NODE>"
			+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"Speed\" datatype=\"java.lang.Double\" value=\"3.0\"/>"
			+ "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"3\" name=\"Masses\" datatype=\"[D\" value=\"2 0.5\" dim0size=\"" + massesSize + "\"/>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/><EDGE from=\"3\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>"
			+ "</GEOMETRY>";
		return (AdamsviewNode) HostRuns.read(AdamsviewNodeManager.class.getResource("/it/velrotix/integration/adamsview/nodemanagers.list"),
			xml, dir.toFile()).getNodeFromName("Cart");
	}

	private Map<String, Object> run(AdamsviewNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runSetsTheVariablesAndReadsTheMeasureAndRequestOfTheSimulation() throws Exception
	{
		Map<String, Object> result = run(read(dir, ".CART.speed", 0));
		assertEquals(0, result.get("status"));
		// travel = speed * time up to time 2; F = (2 + 0.5) * time at the 5 times 0, 0.5 .. 2
		assertEquals(6.0, result.get("Max"));
		assertArrayEquals(new double[] { 0, 1.25, 2.5, 3.75, 5 }, (double[]) result.get("F"));
		// G is the constant 9.81, so its mean is the same.
		assertEquals(9.81, result.get("Mean"));
	}

	@Test
	void aSimulationScriptTakesThePlaceOfTheNodesSimulation() throws Exception
	{
		AdamsviewNode node = read(dir, ".CART.speed", 0);
		Path script = Files.writeString(dir.resolve("sim.cmd"), "simulation single_run transient end_time = 1.0 number_of_steps = 2\n");
		// The script's end time 1.0 in 2 steps gives travel 3 * 1 = 3 and F at the times 0, 0.5
		// and 1.
		node.setSimulationOption(script.toUri(), null, null, null, null, null, false);
		Map<String, Object> result = run(node);
		assertEquals(3.0, result.get("Max"));
		assertArrayEquals(new double[] { 0, 1.25, 2.5 }, (double[]) result.get("F"));
	}

	@Test
	void aRunThatWritesNoResultFailsInsteadOfReportingSuccess() throws Exception
	{
		// run has already stored the helper, so the job directory can be read after the failure.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, ".CART.weight", 0)));
		assertEquals(AdamsviewNodeManager.getString("adamsview.job.error.exe"), ex.getMessage());
		assertEquals("ERROR: the variable .CART.weight does not exist\n",
			Files.readString(new File(helper.getJobDir(), "appl.err").toPath()));
	}

	@Test
	void introspectionListsTheVariablesMeasuresAndRequestComponentsWithTheirPaths() throws Exception
	{
		AdamsviewNode node = read(dir, ".CART.speed", 0);
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		List<Element> parameters = XMLUtils.getElementsByTagNameRecursively(intro, "PARAMETER");
		// Variables come first, then each measure and request component followed by its Last, Min,
		// Mean and Max paths; masses has two values, and speed carries its range 0.5 to 4.0 and
		// delta Relative.
		assertEquals(List.of(".CART.masses 2", ".CART.speed 1 0.5 4.0 Relative", ".CART.travel", ".CART.travel.Last",
			".CART.travel.Min", ".CART.travel.Mean", ".CART.travel.Max", ".CART.load.F", ".CART.load.F.Last", ".CART.load.F.Min",
			".CART.load.F.Mean", ".CART.load.F.Max", ".CART.load.G", ".CART.load.G.Last", ".CART.load.G.Min", ".CART.load.G.Mean",
			".CART.load.G.Max"), parameters.stream().map(p -> (p.getAttribute("path") + " " + p.getAttribute("paramValueNum") + " "
				+ p.getAttribute("Range_Min") + " " + p.getAttribute("Range_Max") + " " + p.getAttribute("Delta")).trim())
				.collect(Collectors.toList()));
		// The VALUE text of masses lists its two values, each followed by a space.
		assertEquals("1.0 1.0 ", XMLUtils.getChildElementByTagName(parameters.get(0), "VALUE").getTextContent());
	}

	@Test
	void introspectionOfAModelWithoutVariablesListsItsMeasures() throws Exception
	{
		AdamsviewNode node = read(dir, ".CART.speed", 0);
		// Keeps the text before the first "variable" and from the first "measure" on, dropping
		// both variable lines.
		Files.writeString(dir.resolve("cart.cmd"), MODEL.substring(0, MODEL.indexOf("variable")) + MODEL.substring(MODEL.indexOf("measure")));
		node.getUsrDataDir().mkdirs();
		List<Element> parameters = XMLUtils.getElementsByTagNameRecursively(HostRuns.introspect(node), "PARAMETER");
		assertEquals(".CART.travel", parameters.get(0).getAttribute("path"));
	}
}
