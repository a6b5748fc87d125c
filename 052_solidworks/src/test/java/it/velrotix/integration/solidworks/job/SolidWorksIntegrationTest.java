/*
 * Runs a SolidWorks node on the part text PART, checking a full job, its two failure cases and
 * introspection. The public read helper writes bar.sldprt into the directory and builds a geometry
 * with one port mapping and one data node per port spec; the editor test reuses it. run stores the
 * helper before setUp, so the AfterEach method can delete the job directory.
 */
package it.velrotix.integration.solidworks.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.solidworks.workflow.SolidWorksNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Runs the SolidWorks jobs as the host joins them (Windows reported, see the pom), on the stand-in SolidWorks COM
 * server: a part of equations, a block and a static study (format in standin.com.SolidWorksServer).
 */
public class SolidWorksIntegrationTest
{
	/**
	 * Lengths are in mm and the box is in metres, hence the divisions by 1000; height is width /
	 * 2. The Unfixed study has a force but no restraint.
	 */
	public static final String PART = "\"length\" = 200\n\"width\" = 20\n\"height\" = \"width\" / 2\n"
		+ "Box = \"length\" / 1000, \"height\" / 1000, \"width\" / 1000\nDensity = 7850\n"
		+ "Study \"Static 1\" = static, 210e9, 0.3\n    Restraint \"Fixed-1\"\n    Force \"Force-1\" = 100\n"
		+ "Study \"Unfixed\" = static, 210e9, 0.3\n    Force \"Force-2\" = 100\n";

	/**
	 * This prefix is shared by the displacement results of study Static 1.
	 */
	private static final String STATIC = "Simulation.Static 1.static_singlestep.1.displacement_folder.";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node of the part bar.sldprt in dir, its ports "connector,class,name,value,attributes" (the path: the name unless given) */
	public static SolidWorksNode read(Path dir, String attributes, String... ports) throws Exception
	{
		// The part file is rewritten on every call, since writeString truncates it.
		File part = Files.writeString(dir.resolve("bar.sldprt"), PART).toFile();
		StringBuilder node = new StringBuilder("<NODE type=\"" + SolidWorksNode.class.getName() + "\" id=\"1\" name=\"Bar\" document=\""
			+ part.toURI() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < ports.length; i++)
		{
			// The limit of 5 keeps commas inside the attribute field and keeps a trailing empty
			// field, so "…,200," still gives p[4] = "".
			String[] p = ports[i].split(",", 5);
			boolean in = p[0].equals("1");
			// A path attribute equal to the name is added unless the attributes already give one.
			// Data node ids start at 2, after the Bar node.
			node.append("<PORT_MAPPING connector=\"" + p[0] + "\" nodeid=\"" + (i + 2) + "\"><PORT classname=\"it.velrotix.integration.solidworks.props.SolidWorksPort\""
				+ " dataclassname=\"" + p[1] + "\" name=\"" + p[2] + "\" " + (p[4].contains("path=") ? "" : "path=\"" + p[2] + "\" ") + p[4]
				+ "/></PORT_MAPPING>");
			// Data nodes are named D2, D3 and so on; only input nodes get a value.
			data.append("<NODE type=\"it.velrotix.procint.workflow." + (in ? "Input" : "Output") + "Node\" id=\"" + (i + 2) + "\" name=\"D"
				+ (i + 2) + "\" datatype=\"" + p[1] + "\"" + (in ? " value=\"" + p[3] + "\"" : "") + "/>");
		}
		return (SolidWorksNode) HostRuns.read(SolidWorksNodeManager.class.getResource("/it/velrotix/integration/solidworks/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("Bar");
	}

	private Map<String, Object> run(String attributes, String... ports) throws Exception
	{
		helper = HostRuns.helper(read(dir, attributes, ports));
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void setsEquationsAndLoadsRunsTheStudyReadsTheOutputsAndStoresTheModel() throws Exception
	{
		// The inputs are length 250, width 30 and Force-1 200 N. The outputs are height (equation
		// index 2), the mass, the minimum tip displacement and the whole displacement curve.
		Map<String, Object> result = run("storeindir=\"true\" exportstep=\"true\"", "1,java.lang.Double,length,250,path=\"equationsroot.length.0\" index=\"0\"",
			"1,java.lang.Double,width,30,path=\"equationsroot.width.1\" index=\"1\"", "1,java.lang.Double,Simulation.Static 1.Force-1.force_n,200,",
			"3,java.lang.Double,height,,path=\"equationsroot.height.2\" index=\"2\"", "3,java.lang.Double,mass_folder.out_mass,,index=\"5\" massextraction=\"true\"",
			"3,java.lang.Double," + STATIC + "displacement_min.displacement_uy,,", "3,[D," + STATIC + "displacement.displacement_uy,,");
		assertEquals(0, result.get("status"));
		// height = width / 2 = 30 / 2 = 15.
		assertEquals(15.0, result.get("height"));
		// 0.25 m * 0.015 m * 0.03 m * 7850 = 0.883125 kg.
		assertEquals(0.25 * 0.015 * 0.03 * 7850, (Double) result.get("mass_folder.out_mass"), 1e-12);
		// a cantilever of 0.25 m, 0.03 x 0.015 m, E 210 GPa: F L^3 / (3 E I) under 200 N
		double tip = -200 * Math.pow(0.25, 3) / (3 * 210e9 * 0.03 * Math.pow(0.015, 3) / 12);
		assertEquals(tip, (Double) result.get(STATIC + "displacement_min.displacement_uy"), 1e-12);
		double[] deflection = (double[]) result.get(STATIC + "displacement.displacement_uy");
		// The curve has 11 samples, and the last one, index 10, is at the tip.
		assertEquals(11, deflection.length);
		assertEquals(tip, deflection[10], 1e-12);
		File jobDir = helper.getJobDir();
		// The stored copy carries the new equation values 250.0 and 30.0, and the original
		// bar.sldprt is not in the job directory.
		assertTrue(Files.readString(new File(jobDir, "bar_copy.sldprt").toPath()).startsWith("\"length\" = 250.0\n\"width\" = 30.0\n"));
		assertTrue(Files.readString(new File(jobDir, "bar.step").toPath()).contains("block 0.25 x 0.015 x 0.03 m"));
		assertTrue(new File(jobDir, "bar-Static 1.CWR").isFile());
		assertFalse(new File(jobDir, "bar.sldprt").exists());
	}

	@Test
	void anInputOnAnotherEquationAndAStudyWithoutRestraintFailTheJob() throws Exception
	{
		// "lenght" names no equation of the part. The message is the manager's label followed by
		// that name.
		Exception typo = assertThrows(Exception.class, () -> run("", "1,java.lang.Double,lenght,250,path=\"equationsroot.lenght.0\" index=\"0\""));
		assertEquals(SolidWorksNodeManager.getString("solidworks.job.error.equation.name") + ": lenght", typo.getMessage());
		// run replaces helper, and AfterEach deletes only the last job directory, so the first
		// run's directory is deleted here.
		HostRuns.deleteJobDir(helper);
		Exception free = assertThrows(Exception.class,
			() -> run("", "3,java.lang.Double,Simulation.Unfixed.static_singlestep.1.displacement_folder.displacement_min.displacement_uy,,"));
		// Unfixed has no restraint. The message ends with the study name and the text for exit
		// code 2.
		assertTrue(free.getMessage().endsWith("Unfixed: " + SolidWorksNodeManager.getString("solidworks.label.runanalysis_exitcode.2")),
			free.getMessage());
	}

	@Test
	void introspectionListsTheEquationsTheStudyLoadsAndTheMassAndStudyResults() throws Exception
	{
		SolidWorksNode node = read(dir, "");
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// "height" has no number of its own: it is left out
		assertEquals(Set.of("equationsroot.length.0", "equationsroot.width.1", "Simulation.Static 1.Force-1.force_n", "Simulation.Unfixed.Force-2.force_n"),
			new HashSet<>(paths(XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO"))));
		List<String> outputs = paths(XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"));
		// containsAll allows further outputs and ignores their order.
		assertTrue(outputs.containsAll(List.of("mass_folder.out_mass", "mass_folder.out_center_mass_x", "mass_folder.out_mom_ix", STATIC + "displacement_max.displacement_uy",
			"Simulation.Static 1.static_singlestep.1.stress_folder.stress_nodes.stress_max.stress_von")), outputs.toString());
	}

	/**
	 * Returns the path attribute of each PARAMETER below element, in document order; a missing
	 * attribute gives "".
	 */
	private static List<String> paths(Element element)
	{
		return XMLUtils.getElementsByTagNameRecursively(element, "PARAMETER").stream().map(p -> p.getAttribute("path"))
			.collect(Collectors.toList());
	}
}
