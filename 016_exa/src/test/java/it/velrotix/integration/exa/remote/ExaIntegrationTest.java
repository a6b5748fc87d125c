/*
 * Builds an Exa node in a workflow read from XML, runs its job through HostRuns as the host would,
 * and checks either the outputs and status or the message of the exception that stops the run.
 * read writes the car model and the node's two scripts into the temp dir, then reads a geometry in
 * which two input nodes feed connector 1 and two output nodes hang on connector 3. run wraps the
 * node in an engine job with empty hooks, stores the helper and the ExaIntegration it sets up, and
 * returns the output map. deleteJobDir reads that stored helper after each test.
 */
package it.velrotix.integration.exa.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.exa.props.ExaPort;
import it.velrotix.integration.exa.workflow.ExaNode;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.sftp.SFTPTestServer;
import it.velrotix.integration.ssh.SshTestServer;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.StringPropertyImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The Exa job as the host joins it, on the stand-in Exa tools of stubs/bin (the preferences' tool folders and the
 * scripts' PATH point there, see the pom): the whole chain on a car model, a factor out of its range, PowerINSIGHT
 * alone, PowerFLOW and PowerINSIGHT on an SSH host on loopback, and the introspection of the model.
 */
class ExaIntegrationTest
{
	/**
	 * JUnit gives each test a fresh directory; it holds the model folder, the node's scripts and,
	 * in the SSH tests, the remote mount point.
	 */
	@TempDir
	Path dir;

	/**
	 * Set only by run; the assertions resolve generated files against its job dir.
	 */
	private IntegrationHelper<?> helper;
	/**
	 * Kept so a test can read the job bean of the run, such as its design id.
	 */
	private ExaIntegration job;

	@AfterEach
	void deleteJobDir()
	{
		HostRuns.deleteJobDir(helper);
	}

	/**
	 * @param attributes more attributes of the node, its steps and its SSH options
	 * @param height the value of the input PowerDELTA.height
	 * @return the node Exa1 on a car model written into dir/model, its inputs PowerDELTA.height and
	 *         PowerCASE.velocity (30), its outputs PowerINSIGHT.results.drag and lift, its two scripts
	 */
	private ExaNode read(String attributes, String height, String ssh) throws Exception
	{
		// modelexa points at this folder through its URI.
		Path model = Files.createDirectories(dir.resolve("model"));
		// The base height 1.5 here is what the height factor of the input scales.
		Files.writeString(model.resolve("car.frm"), "height = 1.5\nlength = 4.0\nwidth = 2.0\n");
		Files.writeString(model.resolve("car.case"), "rho = 1.2\nvelocity = 40\ncd = 0.3\n");
		Files.writeString(model.resolve("car.pins"), "results: drag lift\n");
		// Each extraction row lists name, lower bound, upper bound, base value and type, which the
		// introspection test reads back as 0.9:1.1:1.0.
		Files.writeString(model.resolve("DELTA_DSExtraction.txt"), "height, 0.9, 1.1, 1.0, real\n");
		Files.writeString(model.resolve("CASE_DSExtraction.txt"), "velocity, 20.0, 60.0, 40.0, real\n");
		// The first test expects other values than 1.0 and 2.0, so the run must produce its own
		// results.csv.
		Files.writeString(model.resolve("results.csv"), "variable,value\ndrag,1.0\nlift,2.0\n");
		// The POWERFLOW_SCRIPT and POWERINSIGHT_SCRIPT names are looked up in this folder.
		Path scripts = Files.createDirectories(dir.resolve("workflow/nodes/Exa1"));
		Files.writeString(scripts.resolve("flow.sh"), "#!/bin/sh\npowerflow.sh -nt 1 -steps 10 -solve cdifile.cdi\n");
		Files.writeString(scripts.resolve("insight.sh"), "#!/bin/sh\npowerinsight.sh -export car.pins\n");
		// Inputs use connector 1 and outputs connector 3; nodeid ties the mapping to the data
		// node, and name carries the tool prefix.
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='" + ExaPort.class.getName()
			+ "' dataclassname='java.lang.Double' name='%s'/></PORT_MAPPING>";
		// %2$d reuses the id, so id 2 gives the name n2; the last %s adds a value attribute for
		// inputs and nothing for outputs.
		String data = "<NODE type='it.velrotix.procint.workflow.%sNode' id='%d' name='n%2$d' datatype='java.lang.Double'%s/>";
		// The velocity input is fixed at 30, while car.case holds 40, so the results show which
		// value the run used.
		return (ExaNode) HostRuns.read(ExaNodeManager.class.getResource("/it/velrotix/integration/exa/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + ExaNode.class.getName() + "' id='1' name='Exa1' modelexa='" + model.toUri() + "' "
			+ attributes + ">" + String.format(port, 1, 2, "PowerDELTA.height") + String.format(port, 1, 3, "PowerCASE.velocity")
			+ String.format(port, 3, 4, "PowerINSIGHT.results.drag") + String.format(port, 3, 5, "PowerINSIGHT.results.lift")
			+ "<POWERFLOW_SCRIPT scriptname='flow.sh'/><POWERINSIGHT_SCRIPT scriptname='insight.sh'/>" + ssh + "</NODE>"
			+ String.format(data, "Input", 2, " value='" + height + "'") + String.format(data, "Input", 3, " value='30'")
			+ String.format(data, "Output", 4, "") + String.format(data, "Output", 5, "") + "</GEOMETRY>", dir.toFile())
			.getNodeFromName("Exa1");
	}

	/** Runs the node's job as the host does, with the engine job it hands the helper. @return the outputs by port name, and "status" */
	private Map<String, Object> run(ExaNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		// The engine hooks do nothing; the helper only needs an AbstractJob that has been set up.
		AbstractJob engineJob = new AbstractJob()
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
		// setup binds the engine job to the node and the helper's job dir before setJob, so
		// HostRuns.setUp finds a configured job.
		engineJob.setup(node, helper.getJobDir(), "7", "cars");
		helper.setJob(engineJob);
		job = HostRuns.setUp(helper);
		return HostRuns.run(job);
	}

	@Test
	void morphsSetsUpSolvesAndReadsTheResultsOfTheDesign() throws Exception
	{
		// Height 1.1 is exactly the upper bound of the range 0.9 to 1.1, so it is accepted.
		Map<String, Object> result = run(read("deltatolerance='0.001'", "1.1", ""));
		// height 1.5 * 1.1, width 2, speed 30: drag = 0.5 * 1.2 * 30^2 * 3.3 * 0.3, lift = drag * 1.65 / 4
		assertEquals(534.6, (Double) result.get("PowerINSIGHT.results.drag"), 1e-9);
		// 534.6 × 1.65 / 4 = 220.5225, where 1.65 is the scaled height 1.5 × 1.1.
		assertEquals(220.5225, (Double) result.get("PowerINSIGHT.results.lift"), 1e-9);
		assertEquals(0, result.get("status"));
		// The generated script in the job dir must carry this run's design id.
		assertTrue(Files.readString(helper.getJobDir().toPath().resolve("mf_powerdeltaw_AJS_10082013.py"))
			.contains("self.orm_run_number = r'" + job.getJobBean().getDesignId() + "'"));
	}

	@Test
	void aScaleFactorOutsideItsRangeStopsThePowerDeltaStepWithItsReason() throws Exception
	{
		// Height 1.2 lies above the bound 1.1 and no tolerance attribute is given; the expected
		// message ends with a space.
		ExaNode node = read("", "1.2", "");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals("powerdelta: height = 1.2 is outside its range [0.9, 1.1] ", ex.getMessage());
	}

	@Test
	void aNaNInputStopsTheRunNamingItsVariable() throws Exception
	{
		// The message names the bare variable height, without its PowerDELTA prefix.
		ExaNode node = read("", "NaN", "");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(ExaNodeManager.getString("exa.error.job.input.is.nan") + ": height", ex.getMessage());
	}

	@Test
	void powerInsightAloneReadsTheRowsUnderTheCsvHeader() throws Exception
	{
		ExaNode node = powerInsightAlone();
		// a header naming a variable is not one of its rows
		Files.writeString(dir.resolve("workflow/nodes/Exa1/insight.sh"), "printf 'drag,lift\\ndrag,0.31\\n' > results.csv\n");
		assertEquals(0.31, run(node).get("PowerINSIGHT.results.drag"));
	}

	@Test
	void aResultRowWithoutANumberFailsTheRunNamingItsFile() throws Exception
	{
		ExaNode node = powerInsightAlone();
		// n/a is not a number; the expected message shows that the csv is read from the job dir.
		Files.writeString(dir.resolve("workflow/nodes/Exa1/insight.sh"), "printf 'variable,value\\ndrag,n/a\\n' > results.csv\n");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(ExaNodeManager.getString("exa.error.extract.output.values") + " "
			+ helper.getJobDir().toPath().resolve("results.csv").toFile().getAbsolutePath(), ex.getMessage());
	}

	/** @return the node running PowerINSIGHT alone, its model's files there though empty */
	private ExaNode powerInsightAlone() throws Exception
	{
		// Delta, case and flow are switched off, so only the PowerINSIGHT step runs.
		ExaNode node = read("enabledelta='false' enablecase='false' enableflow='false'", "1.0", "");
		// These files are created empty, only so that they exist in the model folder.
		for (String file : new String[] { "cdifile.cdi", "car.fnc", "car.snc", "car.csnc" })
		{
			Files.writeString(dir.resolve("model").resolve(file), "");
		}
		return node;
	}

	/** @return the node running PowerFLOW on the SSH server by password, with these other options, on the car model */
	private ExaNode onSshHost(SshTestServer server, String options) throws Exception
	{
		// The attribute holds the ciphered value, so the plain password passes through the
		// property to cipher it.
		StringPropertyImpl password = new StringPropertyImpl("password", "password");
		password.setValue(SFTPTestServer.PASSWORD);
		// Delta and case are off, so flow and insight both run against the SSH server on loopback.
		ExaNode node = read("enabledelta='false' enablecase='false'", "1.0", "<POWERFLOW_SSH hostname='localhost' portnumber='"
			+ server.getPort() + "' username='" + SFTPTestServer.USER + "' authtype='PASSWD' password='"
			+ password.getCipheredValue() + "' " + options + " remotemountpoint='" + dir.resolve("remote") + "'/>");
		// Velocity 20 and cd 0.5 differ from car.case, so the expected 360 = 0.5 × 1.2 × 20² × 3.0
		// × 0.5 shows these values came from cdifile.cdi.
		Files.writeString(dir.resolve("model/cdifile.cdi"), "height = 1.5\nlength = 4.0\nwidth = 2.0\nrho = 1.2\nvelocity = 20\ncd = 0.5\n");
		return node;
	}

	@Test
	void runsPowerFlowAndPowerInsightOnTheSshHost() throws Exception
	{
		// Port 0 lets the server pick its port, which onSshHost reads back through getPort.
		try (SshTestServer server = new SshTestServer(0, null))
		{
			Map<String, Object> result = run(onSshHost(server, ""));
			// 0.5 * 1.2 * 20^2 * 3.0 * 0.5
			assertEquals(360.0, (Double) result.get("PowerINSIGHT.results.drag"), 1e-9);
			assertEquals(0, result.get("status"));
		}
	}

	@Test
	void aPasswordLoginRunsWithTheKeyFileOfAnEarlierChoiceLeftInItsOptions() throws Exception
	{
		try (SshTestServer server = new SshTestServer(0, null))
		{
			// The key file named here is never written; authtype stays PASSWD, and the run is
			// expected to log in by password and end with status 0.
			assertEquals(0, run(onSshHost(server, "keyfile='" + dir.resolve("id_rsa") + "'")).get("status"));
		}
	}

	@Test
	void sshOptionsWithoutAHostStopTheRunSayingSo() throws Exception
	{
		// The hostname attribute is present but empty; ExaNodeTest shows that an absent one reads
		// as localhost instead.
		ExaNode node = read("enabledelta='false' enablecase='false'", "1.0", "<POWERFLOW_SSH hostname='' username='tester'/>");
		Files.writeString(dir.resolve("model/cdifile.cdi"), "");
		Exception ex = assertThrows(Exception.class, () -> run(node));
		assertEquals(ExaNodeManager.getString("exa.error.ssh.missing.hostname"), ex.getMessage());
	}

	@Test
	void introspectionListsTheToolVariablesWithTheirBoundsAndTheCsvRows() throws Exception
	{
		// No run happens here, so the user data dir is created by hand before introspection.
		ExaNode node = read("", "1.0", "");
		node.getUsrDataDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		// Velocity shows the base 40 from its extraction row, not the input's 30; outputs have no
		// bounds and an empty value.
		assertEquals(List.of("PowerDELTA.height=0.9:1.1:1.0", "PowerCASE.velocity=20.0:60.0:40.0", "PowerINSIGHT.results.drag=::",
			"PowerINSIGHT.results.lift=::"), XMLUtils.getElementsByTagNameRecursively(intro, "PARAMETER").stream()
			.map(p -> p.getAttribute("name") + "=" + value(p, "lbs") + ":" + value(p, "ubs") + ":" + value(p, null))
			.collect(Collectors.toList()));
	}

	/**
	 * Returns the given attribute of the VALUE child, or its text when attribute is null.
	 */
	private static String value(Element parameter, String attribute)
	{
		Element value = XMLUtils.getChildElementByTagName(parameter, "VALUE");
		return attribute == null ? value.getTextContent() : value.getAttribute(attribute);
	}
}
