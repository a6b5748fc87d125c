/*
 * Runs the Flowmaster node through the host's job set-up on a copy of the sample Plant database
 * and checks its outputs and the database state through a COM Application object. The static read
 * builds the workflow XML that the package's other tests reuse: one node F1 with two networks,
 * plus one input or output node per port, joined to F1's connectors. The tests cover a steady run,
 * a transient run, an Oracle login, runs that stop on a wrong login, network or output class, and
 * inputs restored on kill.
 */
package it.velrotix.integration.flowmaster.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.flowmaster.workflow.FlowMasterNode;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.jobagent.integration.IntegrationJob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

/**
 * The Flowmaster node's run as the host joins it: read through the module's descriptor, its job logging in to a copy of
 * the sample database on the stand-in Flowmaster COM server (over the JACOB stand-in).
 */
public class FlowMasterIntegrationTest
{
	@TempDir
	Path dir;

	/**
	 * @param nodeAttributes attributes (name='value', by spaces) set on the node
	 * @param ports each "connector|data class|name|input value|port attributes"
	 * @return the node F1 of the networks Loop (0) and Startup (1) of a copy of the sample database in dir/server
	 */
	public static FlowMasterNode read(Path dir, String nodeAttributes, String... ports) throws Exception
	{
		// Each call copies Plant.xml afresh into dir/server. Files.copy refuses to overwrite an
		// existing file, so a second read on the same dir fails, which is why the failure test
		// gives each read its own subdirectory.
		Files.createDirectories(dir.resolve("server"));
		Files.copy(Paths.get("../start/workflows/flowmaster-server/Plant.xml"), dir.resolve("server/Plant.xml"));
		StringBuilder mappings = new StringBuilder(), nodes = new StringBuilder();
		// Port nodes take ids from 2 upwards; id 1 is F1.
		int id = 2;
		for (String port : ports)
		{
			String[] p = port.split("\\|");
			// Connector 1 marks an input port, whose InputNode feeds F1's connector 1; any other
			// connector gives an OutputNode fed from F1's connector 3.
			boolean in = p[0].equals("1");
			// The fifth field is pasted into the PORT element as it stands, so it must already be
			// valid attribute text.
			mappings.append(String.format("<PORT_MAPPING connector='%s' nodeid='%d'><PORT classname='%s' dataclassname='%s' name='%s' %s/></PORT_MAPPING>",
				p[0], id, "it.velrotix.integration.flowmaster.props.FlowMasterPort", p[1], p[2], p[4]));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.%s' id='%d' name='%s' datatype='%s' value='%s'/>",
				in ? "InputNode" : "OutputNode", id, p[2], p[1], p[3]));
			nodes.append(in ? String.format("<EDGE from='%d' fromconnector='2' to='1' toconnector='1'/>", id)
				: String.format("<EDGE from='1' fromconnector='3' to='%d' toconnector='0'/>", id));
			id++;
		}
		// Defaults are server dir/server, database Plant, project Cooling, user engineer, and two
		// networks: Loop of type SS and Startup of type ST.
		String node = "<NODE type='" + FlowMasterNode.class.getName() + "' id='1' name='F1' serverName='" + dir.resolve("server")
			+ "' dbName='Plant' prjName='Cooling' userName='engineer' network_number='2' network_0='Loop' simulationType_0='SS'"
			+ " unit_set_0='3' units_0='5;1;2;3;4;6;' network_1='Startup' simulationType_1='ST' unit_set_1='3' units_1='5;1;2;3;4;6;'>";
		// Each given attribute replaces the default of the same name or, when new, is added before
		// the closing '>'; for example, userName='guest' replaces userName='engineer'. Values
		// cannot hold spaces, because the list is split on them.
		for (String attribute : nodeAttributes.split(" "))
		{
			// The leading space and trailing '=' keep a name from matching inside a longer
			// attribute name.
			String name = " " + attribute.substring(0, attribute.indexOf('=') + 1);
			// At this point the string holds only one '>', the one closing the tag, so replace
			// touches only that.
			node = node.contains(name) ? node.replaceFirst(name + "'[^']*'", " " + attribute) : node.replace(">", " " + attribute + ">");
		}
		return (FlowMasterNode) HostRuns.read(FlowMasterNodeManager.class.getResource("/it/velrotix/integration/flowmaster/nodemanagers.list"),
			"<GEOMETRY>" + node + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("F1");
	}

	/** @return the value of a line of a component of the network Loop, read from the server as it stands */
	private double line(String component, String key) throws Exception
	{
		// A fresh login on each call reads the database as the server holds it after the job.
		ActiveXComponent application = new ActiveXComponent("Application");
		application.invoke("DatabaseLogin", dir.resolve("server").toString(), "Plant", "Cooling", "engineer", "");
		ActiveXComponent line = application.invokeGetComponent("Project", "Cooling").invokeGetComponent("Network", "Loop")
			.invokeGetComponent("Component", component);
		// The search key picks the component's line, then GetCLValue reads its value.
		line.invoke("SetLineBySearch", "", key);
		return line.getProperty("GetCLValue").getDouble();
	}

	private IntegrationJob<?> job(FlowMasterNode node) throws Exception
	{
		// The host builds the job from the node and sets it up without starting it; run or
		// startJob start it.
		return HostRuns.setUp(HostRuns.helper(node));
	}

	@Test
	void aSteadyRunSetsTheInputsReadsTheOutputsThenRestoresTheInputs() throws Exception
	{
		// The run sets input Rise to 600 on component 1. Segments is read as a vector of four
		// values.
		FlowMasterNode node = read(dir, "selected_network='0'", "1|java.lang.Double|Rise|600|type='1' id='1' search_key='Pressure Rise'",
			"3|java.lang.Double|Flow|0|type='1' id='2' index='1'", "3|[D|Segments|0|type='1' id='2' index='4' group_size='4'",
			"3|java.lang.Double|Node3|0|type='2' id='3' index='20'", "3|java.lang.Double|Arm|0|type='3' id='3' index='10' arm_number='1'");
		Map<String, Object> out = HostRuns.run(job(node));
		assertEquals(0, out.get("status"));
		double[] segments = (double[]) out.get("Segments");
		assertEquals(4, segments.length);
		// The drop from segment 0 to 1 equals the drop from segment 2 to 3.
		assertEquals(segments[0] - segments[1], segments[2] - segments[3], 1e-6);
		// Node3 (type 2) and Arm (type 3) read the same value as the last segment.
		assertEquals(segments[3], (Double) out.get("Node3"), 1e-9);
		assertEquals(segments[3], (Double) out.get("Arm"), 1e-9);
		assertTrue((Double) out.get("Flow") > 0);
		// After the run, component 1 is back at 400, not the 600 set for the run.
		assertEquals(400, line("1", "Pressure Rise"));
		ActiveXComponent application = new ActiveXComponent("Application");
		application.invoke("DatabaseLogin", dir.resolve("server").toString(), "Plant", "Cooling", "engineer", "");
		// Network Loop keeps no result set 1: its dispatch is 0.
		assertEquals(0, application.invokeGetComponent("Project", "Cooling").invokeGetComponent("Network", "Loop")
			.invokeGetComponent("ResultSet", new Variant(1)).m_pDispatch);
	}

	@Test
	void aTransientRunGivesHistoriesOverTheSimulationTimes() throws Exception
	{
		// Time is type 4; with group_size 2, Segments gives one row of two values per time.
		FlowMasterNode node = read(dir, "selected_network='1'", "3|[D|Time|0|type='4'", "3|[D|Flow|0|type='1' id='2' index='1'",
			"3|[[D|Segments|0|type='1' id='2' index='4' group_size='2'");
		Map<String, Object> out = HostRuns.run(job(node));
		// Five times, 0 to 120 in steps of 30, and every history has one value per time.
		assertArrayEquals(new double[] { 0, 30, 60, 90, 120 }, (double[]) out.get("Time"));
		double[] flow = (double[]) out.get("Flow");
		assertEquals(0, flow[0]);
		assertTrue(flow[1] > 0 && flow[4] > flow[3]);
		assertEquals(5, ((double[][]) out.get("Segments")).length);
		assertEquals(2, ((double[][]) out.get("Segments"))[4].length);
	}

	@Test
	void anOracleDatabaseLogsInWithItsOwnLogin() throws Exception
	{
		// An Oracle provider with win_authentication false still runs and gives a positive flow.
		FlowMasterNode node = read(dir, "selected_network='0' db_provider_type='Oracle' win_authentication='false'",
			"3|java.lang.Double|Flow|0|type='1' id='2' index='1'");
		assertTrue((Double) HostRuns.run(job(node)).get("Flow") > 0);
	}

	@Test
	void aRunStopsOnAWrongLoginNetworkOrOutputClass() throws Exception
	{
		String flow = "3|java.lang.Double|Flow|0|type='1' id='2' index='1'";
		// User guest fails the login with the manager's dblogin message.
		assertEquals(FlowMasterNodeManager.getString("flowmaster.server.error.dblogin"),
			assertThrows(Exception.class, () -> job(read(dir.resolve("a"), "selected_network='0' userName='guest'", flow)).startJob()).getMessage());
		// A network name the project lacks gives ERROR_NETWORK_NOT_FOUND followed by that name.
		assertEquals(FlowMasterNodeManager.ERROR_NETWORK_NOT_FOUND + "Lop",
			assertThrows(Exception.class, () -> job(read(dir.resolve("b"), "selected_network='0' network_0='Lop'", flow)).startJob()).getMessage());
		// A group of four declared with a scalar Double class fails with the no-output-value
		// message.
		assertTrue(assertThrows(Exception.class, () -> job(read(dir.resolve("c"), "selected_network='0'",
			"3|java.lang.Double|Segments|0|type='1' id='2' index='4' group_size='4'")).startJob()).getMessage()
			.startsWith(FlowMasterNodeManager.getString("flowmaster.job.error.no_output_value")));
	}

	@Test
	void killAfterAFailedAnalysisRestoresTheInputs() throws Exception
	{
		// Diameter 0 makes the analysis fail at Pipe 2. The failed run leaves the 0 in place until
		// killJob puts back 0.05.
		IntegrationJob<?> job = job(read(dir, "selected_network='0'", "1|java.lang.Double|Diameter|0|type='1' id='2' search_key='Diameter'"));
		assertTrue(assertThrows(Exception.class, job::startJob).getMessage().contains("Pipe 2"));
		assertEquals(0, line("2", "Diameter"));
		job.killJob();
		assertEquals(0.05, line("2", "Diameter"));
	}
}
