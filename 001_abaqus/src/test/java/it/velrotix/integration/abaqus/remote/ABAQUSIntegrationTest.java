/*
 * Builds workflows of one ABAQUS node on a model.odb written from the ODB text, with output port
 * mappings, and runs them through HostRuns. The tests check the extracted values, the failure
 * message for an absent path, the reading of a node that names its ODB by url, validation errors
 * and drop import. read and port are public and static so the editor test can reuse them. run
 * keeps the helper of each job so the AfterEach hook can delete its job directory.
 */
package it.velrotix.integration.abaqus.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ABAQUS run and introspection as the host joins them, through the node's driver and the stand-in abaqus (found
 * on PATH, see the pom) on an ODB stand-in: the extraction of field and history outputs, a port the ODB lacks, the
 * chooser's introspection, an old node, the checks and a dropped ODB.
 */
public class ABAQUSIntegrationTest
{
	/** A cantilever on four nodes: displacements at the nodes, stresses at the integration points, a tip history. */
	public static final String ODB = "instance BEAM-1\nelset BEAM-1 ALL 1 2 3\nnset BEAM-1 TIP 4\nstep Load\nframe 1.0\n"
		+ "field U VECTOR NODAL Displacement U1 U2 | MAGNITUDE\nvalue BEAM-1 - 1 - 0 0\nvalue BEAM-1 - 2 - 0 -0.1\n"
		+ "value BEAM-1 - 3 - 0 -0.4\nvalue BEAM-1 - 4 - 0.3 -0.8\n"
		+ "field S TENSOR_3D_FULL INTEGRATION_POINT Stress S11 S22 S33 S12 S13 S23 | MISES PRESS\n"
		+ "value BEAM-1 1 - 1 300 0 0 0 0 0\nvalue BEAM-1 2 - 1 200 0 0 0 0 0\nvalue BEAM-1 3 - 1 40 0 0 0 0 0\n"
		+ "history \"Node BEAM-1.4\" U2 \"U2 at node 4\"\npoint 0 0\npoint 1 -0.8\n";

	/**
	 * The fixed tail of each PORT element. The element and node indices and the region and element
	 * set come from format arguments; the integration index is always -1 and the node set is
	 * always noselection.
	 */
	private static final String SETTINGS = "elementindex='%d' nodeindex='%d' integrationindex='-1' region='%s' nodeset='noselection' elementset='%s'";

	/**
	 * A fresh directory for each test, holding model.odb and the workflow's files.
	 */
	@TempDir
	Path dir;

	/**
	 * Set only by run or by a test that starts a job; it is still null when deleteJobDir gets it
	 * in tests that run nothing.
	 */
	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/** @return an output port P&lt;id&gt; mapping to data node id: data class, full path, operation, position, node, region, element set */
	public static String port(int id, String dataClass, String path, String operation, String position, int node, String region,
		String elementSet)
	{
		// %1$d reuses the id for the port name without consuming an argument, so id 2 gives nodeid
		// 2 and name P2, the key the run results are read under. The element index is always -1,
		// and the node index comes from node.
		return String.format("<PORT_MAPPING connector='3' nodeid='%d'><PORT classname='it.velrotix.integration.abaqus.props.ABAQUSPort'"
			+ " dataclassname='%s' name='P%1$d' fullpath='%s' operation='%s' position='%s' " + SETTINGS + "/></PORT_MAPPING>", id,
			dataClass, path, operation, position, -1, node, region, elementSet);
	}

	/** @return the node A1 of a workflow on model.odb (the attribute that names it given), with the output ports given, ids from 2 */
	public static ABAQUSNode read(Path dir, String odbAttribute, String... ports) throws Exception
	{
		// Each call rewrites model.odb, so a test that deleted or changed it starts again from the
		// ODB text.
		Files.writeString(dir.resolve("model.odb"), ODB);
		// The ODB location is written under the attribute name given, so the same fixture covers
		// odbfile and the older url attribute.
		StringBuilder xml = new StringBuilder("<GEOMETRY><NODE type='" + ABAQUSNode.class.getName() + "' id='1' name='A1' "
			+ odbAttribute + "='" + dir.resolve("model.odb").toUri() + "'>");
		for (String port : ports)
		{
			xml.append(port);
		}
		xml.append("</NODE>");
		// Output nodes take ids 2 onwards in port order, each wired from connector 3 of A1. A port
		// whose dataclassname is '[D' gets a double-array output node, and any other gets
		// java.lang.Double.
		for (int id = 2; id < ports.length + 2; id++)
		{
			xml.append(String.format("<NODE type='it.velrotix.procint.workflow.OutputNode' id='%d' name='Out%1$d' datatype='%s'/>"
				+ "<EDGE from='1' fromconnector='3' to='%1$d' toconnector='0'/>", id, ports[id - 2].contains("'[D'") ? "[D" : "java.lang.Double"));
		}
		return (ABAQUSNode) HostRuns.read(ABAQUSNodeManager.class.getResource("/it/velrotix/integration/abaqus/nodemanagers.list"),
			xml + "</GEOMETRY>", dir.toFile()).getNodeFromName("A1");
	}

	/**
	 * Keeps the helper before running, so the job directory is deleted even when the run throws.
	 */
	private Map<String, Object> run(ABAQUSNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.run(HostRuns.setUp(helper));
	}

	@Test
	void runExtractsFieldAndHistoryOutputsAsEachPortSays() throws Exception
	{
		// P2 is U2 at node 4 (-0.8). P3 is the largest MISES over the integration points, 300 from
		// the element with S11 300. P4 is the mean S11 over set ALL of BEAM-1: (300 + 200 + 40) /
		// 3 = 180. P5 is U2 at all four nodes, and P6 is the second column of the two history
		// points.
		Map<String, Object> result = run(read(dir, "odbfile",
			port(2, "java.lang.Double", "Load;Frames;Frame 0;U;U2", "noselection", "nodal", 4, "noselection", "noselection"),
			port(3, "java.lang.Double", "Load;Frames;Frame 0;S;MISES", "max", "integration_point", -1, "noselection", "noselection"),
			port(4, "java.lang.Double", "Load;Frames;Frame 0;S;S11", "mean", "integration_point", -1, "BEAM-1", "ALL"),
			port(5, "[D", "Load;Frames;Frame 0;U;U2", "noselection", "nodal", -1, "BEAM-1", "noselection"),
			port(6, "[D", "Load;History Regions;Node BEAM-1.4;U2;value", "noselection", "noselection", -1, "noselection", "noselection"),
			port(7, "java.lang.Double", "Load;Frames;Frame 0;U", "noselection", "nodal", 4, "noselection", "noselection")));
		assertEquals(0, result.get("status"));
		assertEquals(-0.8, (Double) result.get("P2"), 1e-12);
		assertEquals(300.0, (Double) result.get("P3"), 1e-9);
		assertEquals(180.0, (Double) result.get("P4"), 1e-9);
		assertArrayEquals(new double[] { 0, -0.1, -0.4, -0.8 }, (double[]) result.get("P5"), 1e-12);
		assertArrayEquals(new double[] { 0, -0.8 }, (double[]) result.get("P6"), 1e-12);
		// a whole vector at a node is an array: one value per component
		assertArrayEquals(new double[] { 0.3, -0.8 }, (double[]) result.get("P7"), 1e-12);
	}

	@Test
	void aPortTheODBLacksFailsTheRunNamingIt() throws Exception
	{
		// The step Unload is absent from the ODB, and the message gives the path followed by the
		// port's settings in brackets.
		Exception ex = assertThrows(Exception.class, () -> run(read(dir, "odbfile",
			port(2, "java.lang.Double", "Unload;Frames;Frame 0;S;MISES", "max", "integration_point", -1, "noselection", "noselection"))));
		assertEquals("Missing value for Unload;Frames;Frame 0;S;MISES[max;integration_point;-1;-1;-1;noselection;noselection;noselection]",
			ex.getMessage());
	}

	@Test
	void anOldNodeTakesItsODBFromItsUrlAndLosesItsPortsWhenOneHasNoPosition() throws Exception
	{
		String mises = port(2, "java.lang.Double", "Load;Frames;Frame 0;S;MISES", "max", "integration_point", -1, "noselection", "noselection");
		// Read under url, the ODB still ends up as getOdbFile; without the position attribute,
		// connector 3 keeps no port.
		ABAQUSNode node = read(dir, "url", mises);
		assertEquals(dir.resolve("model.odb").toUri(), node.getOdbFile());
		assertEquals(1, node.getPorts(3).size());
		assertTrue(read(dir, "url", mises.replace("position='integration_point'", "")).getPorts(3).isEmpty());
	}

	@Test
	void validationWantsTheODBAndAPortForEachOutput() throws Exception
	{
		ABAQUSNode node = read(dir, "odbfile",
			port(2, "java.lang.Double", "Load;Frames;Frame 0;S;MISES", "max", "integration_point", -1, "noselection", "noselection"));
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of(), validator.getErrors());
		// The validator is shared, so both errors counted below come from this node, whose only
		// output Out2 has no port. The first error names the deleted model.odb, and the second
		// names Out2.
		node = read(dir, "odbfile", "");
		Files.delete(dir.resolve("model.odb"));
		node.validate(validator);
		assertEquals(2, validator.getErrors().size(), validator.getErrors().toString());
		assertTrue(validator.getErrors().get(0).contains("model.odb"), validator.getErrors().toString());
		assertEquals("A1: " + ABAQUSNode.MISSING_ABAQUS_PARAMETERS + ": Out2", validator.getErrors().get(1));
	}

	@Test
	void aDroppedODBBecomesANodeOnIt() throws Exception
	{
		ABAQUSNodeManager manager = new ABAQUSNodeManager();
		File odb = dir.resolve("model.odb").toFile();
		// model.odb is accepted before read writes it, while the upper-case name MODEL.ODB is
		// refused.
		assertTrue(manager.canImportFile(odb));
		assertFalse(manager.canImportFile(new File("MODEL.ODB")));
		// read supplies a geometry to drop into; the imported node must land in that geometry and
		// point at the dropped file.
		DefaultWorkflowGeometry geometry = (DefaultWorkflowGeometry) read(dir, "odbfile").getWorkflowGeometry();
		ABAQUSNode node = (ABAQUSNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), odb);
		assertEquals(odb.toURI(), node.getOdbFile());
		assertTrue(geometry.getNodes().contains(node));
	}
}
