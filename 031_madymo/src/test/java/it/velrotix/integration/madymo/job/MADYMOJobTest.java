/*
 * Runs the MADYMO node's job on a small sled deck and checks data in both directions. Inputs are
 * written into the job's copy of the deck, and outputs are read back from the peak file in the job
 * directory. programs points the module's preferences at the programs under ../stubs/bin before
 * any test. read writes the deck and builds MADYMO1 with one data node per port. run builds and
 * executes the job, keeping it so that outputs and the log can be inspected. Further tests cover
 * missing deck entries, a cleared executable preference, a root-level define, a relative deck and
 * the older node format.
 */
package it.velrotix.integration.madymo.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.madymo.MADYMOUtils;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MADYMO node's run as the host joins it: read through the module's descriptor, MADYMOJob run on the stand-in madymo. */
public class MADYMOJobTest
{
	/** Signal and injury xPaths of the stand-in's peak file. */
	public static final String CHEST = "/MADYMO/SIGNALS/MODEL[@name=\"Occupant\"]/SIGNAL[@name=\"Chest\"]/POSITION[@name=\"CG\"]/COMPONENT[@name=\"Res\"]";
	/**
	 * This is only a prefix: callers append the injury name, its closing bracket and the parameter
	 * step.
	 */
	public static final String INJURY = "/MADYMO/INJURIES/MODEL[@name=\"Occupant\"]/INJURY[@name=";

	@TempDir
	Path dir;

	/**
	 * Kept from the last run so that outputs and the log assertions can reach it.
	 */
	private AbstractJob job;

	/** Points the preferences at the stand-ins of stubs/bin, the solver and XMADgic. */
	@BeforeAll
	public static void programs()
	{
		// Stored in the user preference store for MADYMOUtils' package, so the values persist
		// beyond this run.
		Preferences preferences = Preferences.userNodeForPackage(MADYMOUtils.class);
		// Relative paths resolve against the process's working directory, so the tests expect to
		// start one level below the stubs folder.
		preferences.put("madymo.madymoexe", new File("../stubs/bin/madymo").getAbsolutePath());
		preferences.put("madymo.xmadgicexe", new File("../stubs/bin/xmadgic").getAbsolutePath());
	}

	/**
	 * @param ports each port: data class, xPath, full name, parameter type, then the input value (none for an output)
	 * @return the node MADYMO1 on the sled deck written into dir, with an input or output data node per port
	 */
	public static MADYMONode read(Path dir, String[]... ports) throws Exception
	{
		// Every call rewrites this file, so a second read in one test replaces the deck the
		// earlier node points to. MASS 75, BELT_STIFFNESS 60000, DAMPING 400 and VELOCITY 13.9
		// underlie the expected peaks below.
		Files.writeString(dir.resolve("sled.xml"), "<?xml version='1.0'?>\n<!DOCTYPE MADYMO SYSTEM 'mtd_3d.dtd'>\n<MADYMO>"
			+ "<CONTROL_ANALYSIS.TIME TIME_START='0' TIME_END='0.12' TIME_STEP='2.0E-4'><DEFINE VAR_NAME='MASS' VALUE='75'/>"
			+ "<DEFINE VAR_NAME='BELT_STIFFNESS' VALUE='60000'/><DEFINE VAR_NAME='DAMPING' VALUE='400'/>"
			+ "<DEFINE VAR_NAME='VELOCITY' VALUE='13.9'/></CONTROL_ANALYSIS.TIME></MADYMO>\n");
		StringBuilder mappings = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		int id = 2;
		for (String[] port : ports)
		{
			// An input row has a fifth element, its value; an output row has only four.
			boolean input = port.length > 4;
			// Inputs map on connector 1 and outputs on connector 3. port[2] fills two of
			// MADYMOPort's constructor arguments, followed by the parameter type and the xPath.
			mappings.append(String.format("<PORT_MAPPING connector='%d' nodeid='%d'>%s</PORT_MAPPING>", input ? 1 : 3, id,
				new MADYMOPort(Class.forName(port[0]), port[2], port[2], port[3], port[1]).toXMLElement()));
			// %2$d reuses the id in the node name, giving Data2, Data3 and so on.
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.%s' id='%d' name='Data%2$d' datatype='%s'%s/>",
				input ? "InputNode" : "OutputNode", id, port[0], input ? " value='" + port[4] + "'" : ""));
			nodes.append(input ? String.format("<EDGE from='%d' fromconnector='2' to='1' toconnector='1'/>", id)
				: String.format("<EDGE from='1' fromconnector='3' to='%d' toconnector='0'/>", id));
			id++;
		}
		// The deck path is absolute here, so no relative lookup is involved.
		return (MADYMONode) HostRuns.read(MADYMONodeManager.class.getResource("/it/velrotix/integration/madymo/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + MADYMONode.class.getName() + "' id='1' name='MADYMO1' inputdeck='" + dir.resolve("sled.xml")
			+ "'>" + mappings + "</NODE>" + nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("MADYMO1");
	}

	private EngineEndEvent run(MADYMONode node) throws Exception
	{
		job = (AbstractJob) ((MADYMONodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, dir.resolve("job").toFile(), "1", "demo");
		return job.execute();
	}

	/** @return the output values by xPath */
	private Map<String, Object> outputs()
	{
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<DataPort, Object> entry : job.getOutputDataPorts().entrySet())
		{
			// Keyed by xPath because two outputs can share a full name, as the two belt-force
			// ports do.
			values.put(((MADYMOPort) entry.getKey()).getXPath(), entry.getValue());
		}
		return values;
	}

	@Test
	void inputsGoIntoTheDeckCopyAndOutputsComeFromThePeakFile() throws Exception
	{
		// The three inputs raise MASS to 80, zero DAMPING as a string and set the TIME_END
		// attribute to 0.1. The three outputs are the chest peak, the belt-force maximum and the
		// belt force's value.
		EngineEndEvent end = run(read(dir,
			new String[] { "java.lang.Double", "/MADYMO/DEFINES/DEFINE[@VAR_NAME=\"MASS\"]", "MASS", "inputparam", "80" },
			new String[] { "java.lang.String", "/MADYMO/DEFINES/DEFINE[@VAR_NAME=\"DAMPING\"]", "DAMPING", "inputparam", "0.0" },
			new String[] { "java.lang.Double", "/MADYMO/TIME_END", "End time", "inputparam", "0.1" },
			new String[] { "java.lang.Double", CHEST + "/PARAMETER[@paramtype=\"maxvalue\"]", "/1/1/1 (/Occupant/Chest) - CG", "Linear acceleration" },
			new String[] { "java.lang.Double", INJURY + "\"Belt\"]/PARAMETER[@paramtype=\"maxvalue\"]", "/1/3 (/Occupant/Belt) - Force", "Belt force [N]" },
			new String[] { "java.lang.Double", INJURY + "\"Belt\"]/PARAMETER[@paramtype=\"value\"]", "/1/3 (/Occupant/Belt) - Force", "Belt force [N]" }));
		// The log messages are passed as the failure text, to show why the run missed the exit.
		assertSame(Port.EXIT_PORT, end.getExitPort(), job.getJobLog().getMessages().toString());
		String deck = Files.readString(dir.resolve("job/sled.xml"));
		// a whole Double as an integer, a String as it is, an attribute as the Double's text
		assertTrue(deck.contains("VALUE=\"80\"") && deck.contains("VALUE=\"0.0\"") && deck.contains("TIME_END=\"0.1\""), deck);
		// The DOCTYPE line survives into the copy.
		assertTrue(deck.contains("mtd_3d.dtd"), deck);
		// undamped: the peak acceleration is v0 sqrt(k/m), the peak belt force m times it
		Map<String, Object> values = outputs();
		double acceleration = (Double) values.get(CHEST + "/PARAMETER[@paramtype=\"maxvalue\"]");
		// 13.9 times sqrt(60000 / 80) is about 380.7, and the check allows a deviation of 5.
		assertEquals(13.9 * Math.sqrt(60000 / 80.0), acceleration, 5);
		// 80 times that is about 30450, and the check allows a deviation of 400.
		assertEquals(80 * acceleration, (Double) values.get(INJURY + "\"Belt\"]/PARAMETER[@paramtype=\"maxvalue\"]"), 400);
		// the belt force has a maximum but no value
		assertTrue(Double.isNaN((Double) values.get(INJURY + "\"Belt\"]/PARAMETER[@paramtype=\"value\"]")));
	}

	@Test
	void aParameterTheDeckLacksOrANaNInputEndsOnTheExceptionPortBeforeTheRun() throws Exception
	{
		// The deck has no define named WEIGHT, so this input has nowhere to go.
		EngineEndEvent end = run(read(dir, new String[] { "java.lang.Double", "/MADYMO/DEFINES/DEFINE[@VAR_NAME=\"WEIGHT\"]", "WEIGHT", "inputparam", "80" }));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(job.getJobLog().getMessages().toString().contains(MADYMONodeManager.getString("madymo.job.error.input.find") + ": WEIGHT"));
		// TIME_STOP is not an attribute in the deck, so it is not found either.
		end = run(read(dir, new String[] { "java.lang.Double", "/MADYMO/TIME_STOP", "TIME_STOP", "inputparam", "0.1" }));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(job.getJobLog().getMessages().toString().contains(MADYMONodeManager.getString("madymo.job.error.input.find") + ": TIME_STOP"));
		// The input value is NaN and is refused with its own message.
		end = run(read(dir, new String[] { "java.lang.Double", "/MADYMO/TIME_END", "TIME_END", "inputparam", "NaN" }));
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
		assertTrue(job.getJobLog().getMessages().toString().contains(MADYMONodeManager.getString("madymo.job.error.input.nan") + ": TIME_END"));
		// Every run reuses dir/job; the absence of a peak file there after the last run shows the
		// solver was never started.
		assertFalse(new File(job.getJobDir(), "sled.peak").exists());
	}

	@Test
	void anUnsetExecutablePreferenceEndsOnTheExceptionPortWithTheModulesError() throws Exception
	{
		// The module's settings object is shared across tests, so the previous value is put back
		// in finally.
		Property executable = MADYMOUtils.getInstance().getCategories().get(0).getProperty("madymo.madymoexe");
		Object set = executable.getValueAsObject();
		executable.setValueAsObject(null);
		try
		{
			assertSame(Port.EXCEPTION_PORT, run(read(dir)).getExitPort());
			List<String> messages = job.getJobLog().getMessages();
			// The error is the last log message.
			String error = messages.get(messages.size() - 1);
			assertTrue(error.startsWith("ERROR: ") && error.contains(MADYMONodeManager.getString("madymo.job.error.madymoexe.file")), messages.toString());
		}
		finally
		{
			executable.setValueAsObject(set);
		}
	}

	@Test
	void aDefineOfTheMADYMOElementTakesItsInput() throws Exception
	{
		MADYMONode node = read(dir, new String[] { "java.lang.Double", "/MADYMO/DEFINES/DEFINE[@VAR_NAME=\"RUN\"]", "RUN", "inputparam", "2" });
		Path deck = dir.resolve("sled.xml");
		// The define is added directly under the root, outside CONTROL_ANALYSIS.TIME, after read
		// has written the deck. The DEFINES xPath still reaches it.
		Files.writeString(deck, Files.readString(deck).replace("</MADYMO>", "<DEFINE VAR_NAME='RUN' VALUE='1'/></MADYMO>"));
		assertSame(Port.EXIT_PORT, run(node).getExitPort(), job.getJobLog().getMessages().toString());
		// The define's value 1 is replaced by 2.
		assertTrue(Files.readString(dir.resolve("job/sled.xml")).contains("VALUE=\"2\""));
	}

	@Test
	void aRelativeDeckNotInTheWorkingDirectoryIsLookedForAmongTheDesignFiles() throws Exception
	{
		MADYMONode node = read(dir);
		// With relative set, validation reports the bare name as a missing relative file, its only
		// error, even though dir holds sled.xml.
		node.setInputDeck(new File("sled.xml"));
		node.setRelative(true);
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("MADYMO1: " + MADYMONode.MISSING_MADYMO_RELATIVE_FILE), validator.getErrors());
	}

	@Test
	void anOldNodeIsReadWithItsDeckURLDecodedAndItsVariablesAsPorts() throws Exception
	{
		// The space in the file name becomes %20 in the URI, and reading must decode it back to
		// the same File.
		File deck = Files.writeString(dir.resolve("sled deck.xml"), "<MADYMO/>").toFile();
		MADYMONode node = (MADYMONode) HostRuns.read(MADYMONodeManager.class.getResource("/it/velrotix/integration/madymo/nodemanagers.list"),
			"<GEOMETRY><NODE type='" + MADYMONode.class.getName() + "' id='1' name='Old' url='" + deck.toURI() + "'><introspection/>"
			+ "<input varid='2' parametername='MASS' fullname='MASS' type='inputparam' xpath='/MADYMO/DEFINES/DEFINE'/>"
			+ "<output varid='3' parametername='HIC' fullname='/1/2 (/Occupant/Head) - HIC36' type='HIC' xpath='/MADYMO/INJURIES/MODEL'/>"
			+ "<output varid='9' parametername='Lost' xpath='/MADYMO/SIGNALS/MODEL'/></NODE>"
			+ "<NODE type='it.velrotix.procint.workflow.InputNode' id='2' name='Mass' datatype='java.lang.Double' value='80'/>"
			+ "<NODE type='it.velrotix.procint.workflow.OutputNode' id='3' name='HIC' datatype='java.lang.Double'/>"
			+ "<EDGE from='2' fromconnector='2' to='1' toconnector='1'/><EDGE from='1' fromconnector='3' to='3' toconnector='0'/></GEOMETRY>",
			dir.toFile()).getNodeFromName("Old");
		assertEquals(deck, node.getInputDeck());
		assertEquals("MASS", ((MADYMOPort) node.getPort(1, 2)).getParamName());
		assertEquals("HIC", ((MADYMOPort) node.getPort(3, 3)).getParamType());
		// Output 9 has no data node or edge in the workflow, so only two ports remain: MASS on
		// connector 1 and HIC on connector 3.
		assertEquals(2, node.getPorts(1).size() + node.getPorts(3).size());
	}
}
