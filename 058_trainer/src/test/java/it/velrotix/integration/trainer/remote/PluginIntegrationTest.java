/*
 * Builds small workflows around a plug-in node of the trainer module and runs their jobs through
 * HostRuns as the host would. The tests cover a response-surface fit, a classifier, a
 * full-factorial DOE, a node with no selected plug-in, and the introspection file. node() writes a
 * design table to the temporary directory and reads a geometry holding that table, the plug-in
 * node P and any extra nodes. It then puts the node's own design table and plug-in preferences on
 * P. mapping() and output() build the port mappings that tie P's connectors to input and output
 * nodes, and the tests read results back by port name.
 */
package it.velrotix.integration.trainer.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.trainer.job.PluginJobBean;
import it.velrotix.integration.trainer.workflow.PluginNode;
import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The jobs of the three nodes, run as the host runs them on workflows read through the module's descriptor. */
class PluginIntegrationTest
{
	/**
	 * Opening of a PORT element up to its class name; mapping() appends the data class, name and
	 * node path and closes the element.
	 */
	private static final String PORT = "<PORT classname=\"it.velrotix.integration.utils.ExtendedIntegrationPort\" ";
	private static final String DB = "it.velrotix.frontier.design.FrontierDesignDB";

	/**
	 * A fresh directory per test holds runs.csv and is passed as the geometry's directory when the
	 * workflow is read.
	 */
	@TempDir
	Path dir;

	/** @return the node of the workflow (its one plug-in node first), its database and preferences written by the node */
	private PluginNode node(String type, String ports, String others, String db, String plugin) throws Exception
	{
		// Four runs of the table Runs: 3, 4 and 6 are Feasible with a cost, while 5 is an Error
		// row with its cost left empty.
		Files.writeString(dir.resolve("runs.csv"), "id,category,in:x,in:y,out:cost\n3,Feasible,1,0,3\n4,Feasible,0,2,7\n"
			+ "5,Error,3,3,\n6,Feasible,2,2,11\n");
		DefaultWorkflowGeometry geometry = HostRuns.read(TrainerNodeManager.class.getResource("/it/velrotix/integration/trainer/nodemanagers.list"),
			"<GEOMETRY><DESIGN_TABLE name=\"Runs\" file=\"" + dir.resolve("runs.csv") + "\"/>"
				+ "<NODE type=\"it.velrotix.integration.trainer.workflow." + type + "\" id=\"1\" name=\"P\" savetofiles=\"true\">" + ports
				+ "</NODE>" + others + "</GEOMETRY>", dir.toFile());
		PluginNode node = (PluginNode) geometry.getNodeFromName("P");
		// Each line of the db text is one row, header first, so a header-only string gives a table
		// with variables and no designs.
		node.setFrontierDesignDb(FrontierDesignDB.parse(null, Arrays.asList(db.split("\n"))));
		XMLElement preferences = new XMLElement();
		preferences.parseString(plugin);
		// Preferences are set after reading, so each test chooses the plug-in and whether it is
		// selected, which the validation test relies on.
		node.setPluginsPreferences(preferences);
		return node;
	}

	private static String mapping(int connector, int node, String dataClass, String name, String path)
	{
		// For example mapping(1, 2, DB, "Runs", "DB/Values/all") ties connector 1 of P to node 2
		// and carries the whole design table.
		return "<PORT_MAPPING connector=\"" + connector + "\" nodeid=\"" + node + "\">" + PORT + "dataclassname=\"" + dataClass + "\" name=\"" + name
			+ "\" node_path=\"" + path + "\"/></PORT_MAPPING>";
	}

	private static final String RUNS_INPUT = mapping(1, 2, DB, "Runs", "DB/Values/all");
	/**
	 * Input node 2 names the table Runs; its edge from connector 2 feeds connector 1 of P, the
	 * connector that RUNS_INPUT maps.
	 */
	private static final String RUNS_NODE = "<NODE type=\"it.velrotix.procint.workflow.InputParameterNode\" id=\"2\" name=\"Runs\" datatype=\"" + DB
		+ "\" value=\"Runs\"/><EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>";
	/**
	 * The node's own two designs are (0,0) with cost 1 and (1,1) with cost 6, both inside the
	 * bounds [0:4].
	 */
	private static final String OWN_DB = "id,category,in:x[0:4],in:y[0:4],out:cost\n1,Feasible,0,0,1\n2,Feasible,1,1,6";

	private static String output(String dataClass, String name, String path)
	{
		return mapping(3, 9, dataClass, name, path);
	}

	/**
	 * Output node 9 receives connector 3 of P, the connector that output() maps.
	 */
	private static final String OUTPUT_NODE = "<NODE type=\"it.velrotix.procint.workflow.OutputNode\" id=\"9\" name=\"Out\"/>"
		+ "<EDGE from=\"1\" fromconnector=\"3\" to=\"9\" toconnector=\"0\"/>";

	@Test
	void trainerFitsItsDesignsAndTheInputTableAndSavesTheFiles() throws Exception
	{
		PluginNode node = node("TrainerNode", RUNS_INPUT + output("java.lang.String", "expression", "PLUGINS/PolynomialRSM/expression"),
			RUNS_NODE + OUTPUT_NODE, OWN_DB, "<PLUGINS><PLUGIN class=\"standin.rsm.PolynomialRSM\" name=\"PolynomialRSM\" selected=\"true\"/></PLUGINS>");
		// Kept so the job directory can be read after the run.
		IntegrationHelper<?> helper = HostRuns.helper(node);
		Map<String, Object> out = HostRuns.run(HostRuns.setUp(helper));
		// The split expects an expression of the form c0 + c1*x + c2*y: it cuts at " + " with an
		// optional "*x" or "*y" before it, and at the final "*y". The five Feasible designs fit 1
		// + 2x + 3y exactly; for example (0,2) gives 1 + 0 + 6 = 7 and (2,2) gives 1 + 4 + 6 = 11.
		double[] c = Arrays.stream(((String) out.get("expression")).split("\\*?[xy]? \\+ |\\*y$")).mapToDouble(Double::parseDouble).toArray();
		assertEquals(1, c[0], 1e-9);
		assertEquals(2, c[1], 1e-9);
		assertEquals(3, c[2], 1e-9);
		// six designs saved: two of the node, four of the table (the failed one without cost)
		assertEquals(7, Files.readAllLines(new File(helper.getJobDir(), "doeDesigner.obj").toPath()).size());
		assertTrue(new File(helper.getJobDir(), "doeDesigner.des").isFile());
	}

	@Test
	void classifierMarksTheFailedDesignsOfEveryTable() throws Exception
	{
		// Adds a failed design 7 to the node's own table, so both the node's table and the input
		// table (row 5) hold one Error row.
		PluginNode node = node("ClassifierTrainerNode", RUNS_INPUT + output(DB, "DB", "DB/Values/all"), RUNS_NODE + OUTPUT_NODE,
			OWN_DB + "\n7,Error,4,4,", "<PLUGINS><PLUGIN class=\"standin.rsm.LinearClassifier\" name=\"LinearClassifier\" selected=\"true\"/></PLUGINS>");
		FrontierDesignDB db = (FrontierDesignDB) HostRuns.run(HostRuns.setUp(HostRuns.helper(node))).get("DB");
		// Designs 1 and 3 are Feasible rows, while 5 and 7 are the Error rows; the column named
		// _tmp_out is expected to be 1 on the former and NaN on the latter.
		int flag = db.getGoals().getAbsoluteIndexOf("_tmp_out");
		assertEquals(1, db.getFrontierDesign(1).getAbsoluteDesignVarValueAt(flag));
		assertEquals(1, db.getFrontierDesign(3).getAbsoluteDesignVarValueAt(flag));
		assertTrue(Double.isNaN(db.getFrontierDesign(5).getAbsoluteDesignVarValueAt(flag)));
		assertTrue(Double.isNaN(db.getFrontierDesign(7).getAbsoluteDesignVarValueAt(flag)));
	}

	@Test
	void doeDesignerMakesTheLevelsThatItsScalarInputSets() throws Exception
	{
		// The levels port carries a Double from input node L with value 3, which takes the place
		// of the preferences' ARG levels of 2.
		PluginNode node = node("DoeDesignerNode", mapping(1, 2, "java.lang.Double", "levels", "PLUGINS/FullFactorialDOE/levels")
			+ output(DB, "DB", "DB/Values/all"), "<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"2\" name=\"L\" value=\"3\"/>"
			+ "<EDGE from=\"2\" fromconnector=\"2\" to=\"1\" toconnector=\"1\"/>" + OUTPUT_NODE, "id,category,in:x[0:4],in:y[10:20]",
			"<PLUGINS><PLUGIN class=\"standin.doe.FullFactorialDOE\" name=\"FullFactorialDOE\" selected=\"true\"><ARG key=\"levels\" value=\"2\"/></PLUGIN></PLUGINS>");
		assertTrue(node.acceptInputData(Double.class));
		FrontierDesignDB db = (FrontierDesignDB) HostRuns.run(HostRuns.setUp(HostRuns.helper(node))).get("DB");
		// Three levels on each of two inputs give 3 * 3 = 9 designs. x takes 0, 2 and 4 over
		// [0:4], and y takes 10, 15 and 20 over [10:20]. Design 5 is therefore the middle point
		// and design 9 the upper corner.
		assertEquals(9, db.getDesignsCount());
		assertEquals("[2.0, 15.0]", Arrays.toString(db.getFrontierDesign(5).getInputVarValues()));
		assertEquals("[4.0, 20.0]", Arrays.toString(db.getFrontierDesign(9).getInputVarValues()));
	}

	@Test
	void withoutASelectedPlugInTheNodeIsInvalidAndTheJobFails() throws Exception
	{
		// The PLUGIN element lacks selected="true", and no Runs input is mapped.
		PluginNode node = node("TrainerNode", output("java.lang.String", "expression", "PLUGINS/PolynomialRSM/expression"), OUTPUT_NODE, OWN_DB,
			"<PLUGINS><PLUGIN class=\"standin.rsm.PolynomialRSM\" name=\"PolynomialRSM\"/></PLUGINS>");
		assertTrue(node.acceptInputData(Double.class));
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// Validation reports the missing algorithm under the node's name P.
		assertEquals(Arrays.asList("P: " + PluginNode.ERROR_MISSING_ALGORITHM), validator.getErrors());
		IntegrationJob<?> job = HostRuns.setUp(HostRuns.helper(node));
		// startJob fails with an IllegalStateException whose message is the manager's no-plugin
		// text.
		assertEquals(TrainerNodeManager.getString("trainer.error.no.plugin"), assertThrows(IllegalStateException.class, job::startJob).getMessage());
	}

	@Test
	void introspectionNamesTheTableAndThePlugInsFunctionCode() throws Exception
	{
		PluginNode node = node("TrainerNode", "", "", OWN_DB,
			"<PLUGINS><PLUGIN class=\"standin.rsm.PolynomialRSM\" name=\"PolynomialRSM\" selected=\"true\"/></PLUGINS>");
		IntegrationJob<?> job = HostRuns.setUp(HostRuns.helper(node));
		PluginJobBean bean = (PluginJobBean) job.getJobBean();
		// The signature and target file are set on the bean before introspectJob, which writes
		// that file and is expected to return 0.
		bean.setIntrospectionSignature("sig");
		bean.setIntrospectionFile(dir.resolve("intro.xml").toUri());
		assertEquals(0, job.introspectJob());
		Element intro = XMLUtils.read(dir.resolve("intro.xml").toFile()).getDocumentElement();
		assertEquals("sig", intro.getAttribute("signature"));
		// The list is turned into one string, so contains checks substrings and the assertion
		// message shows every path.
		String paths = String.valueOf(XMLUtils.getElementsByTagNameRecursively(intro, "PARAMETER").stream().map(e -> e.getAttribute("node_path")).toList());
		// The plug-in's path uses its class attribute, not the name PolynomialRSM that the port
		// mappings use; the x entry comes from OWN_DB's header.
		assertTrue(paths.contains("PLUGINS/standin.rsm.PolynomialRSM/expression"), paths);
		assertTrue(paths.contains("Input Variables/x/lb"), paths);
	}
}
