/*
 * Runs the Lookup Table node against a three-design CSV table and checks which design it picks and
 * what it outputs. read writes the table and builds LUT1 with one input port and one output port
 * per given data node. It also fills in the variable names and ranges that the editor would
 * compute. run adds the standard result outputs, builds the job through the manager and executes
 * it, and outputs collects the results by port name. The expected distances come from differences
 * scaled by each variable's range, with a design's blank cells skipped.
 */
package it.velrotix.integration.lut.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import it.velrotix.integration.lut.workflow.LUTNode;
import it.velrotix.integration.lut.workflow.library.LUTNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lookup Table node's jobs as the host joins them: read through the module's descriptor, LUTJob run as an engine job. */
class LUTJobTest
{
	@TempDir
	Path dir;

	private AbstractJob job;

	/**
	 * Reads a workflow with table T (x, y in; z out; design 2 misses z) and LUT1 on it, configured as its editor
	 * leaves it, with the inputs (data node name, port name, value) and outputs (data node name, class, port name).
	 */
	private LUTNode read(String table, String[][] inputs, String[][] outputs) throws Exception
	{
		// Design 2 lacks z. The ranges are x and y from 0 to 10 and z from 10 to 20, matching the
		// minima and maxima set below.
		Files.writeString(dir.resolve("t.csv"), "id,category,in:x,in:y,out:z\n1,Good,0,0,10\n2,Bad,10,10,\n3,Good,4,6,20\n");
		String port = "<PORT_MAPPING connector='%d' nodeid='%d'><PORT classname='it.velrotix.workflow.NamePort'"
			+ " dataclassname='java.lang.%s' name='%s'/></PORT_MAPPING>";
		StringBuilder mappings = new StringBuilder();
		StringBuilder nodes = new StringBuilder();
		// Data node ids start at 2 and continue from the inputs into the outputs.
		int id = 2;
		for (String[] in : inputs)
		{
			// Inputs go on connector 1 and are named by the table variable in[1]; outputs go on
			// connector 3 and are named by out[2].
			mappings.append(String.format(port, 1, id, "Double", in[1]));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.InputNode' id='%d' name='%s' datatype='java.lang.Double'"
				+ " value='%s'/><EDGE from='%1$d' fromconnector='2' to='1' toconnector='1'/>", id++, in[0], in[2]));
		}
		for (String[] out : outputs)
		{
			mappings.append(String.format(port, 3, id, out[1], out[2]));
			nodes.append(String.format("<NODE type='it.velrotix.procint.workflow.OutputNode' id='%d' name='%s' datatype='java.lang.%s'/>"
				+ "<EDGE from='1' fromconnector='3' to='%1$d' toconnector='0'/>", id++, out[0], out[1]));
		}
		// A null table leaves out TABLE_NAME_ATTR, which validation reports as a missing table.
		LUTNode node = (LUTNode) HostRuns.read(LUTNodeManager.class.getResource("/it/velrotix/integration/lut/nodemanagers.list"),
			"<GEOMETRY><DESIGN_TABLE name='T' file='" + dir.resolve("t.csv") + "'/><NODE type='" + LUTNode.class.getName()
			+ "' id='1' name='LUT1'" + (table == null ? "" : " TABLE_NAME_ATTR='" + table + "'") + ">" + mappings + "</NODE>"
			+ nodes + "</GEOMETRY>", dir.toFile()).getNodeFromName("LUT1");
		// The names follow the table's column order, and each range is the smallest and largest
		// value in that column.
		node.setVariablesName(new String[] { "x", "y", "z" });
		node.setMinima(new double[] { 0, 0, 10 });
		node.setMaxima(new double[] { 10, 10, 20 });
		return node;
	}

	/** Runs the node's job as the host does. @return how it ended */
	private EngineEndEvent run(String[][] inputs) throws Exception
	{
		// Besides z, the outputs named by the special labels receive the chosen design's id,
		// category index, category and match distance.
		LUTNode node = read("T", inputs, new String[][] { { "Z", "Double", "z" }, { "Id", "Double", "<DESIGN ID>" },
			{ "Index", "Double", "<CATEGORY INDEX>" }, { "Cat", "String", "<CATEGORY>" }, { "Dist", "Double", "<MATCH_RATIO>" } });
		job = (AbstractJob) ((LUTNodeManager) node.getNodeManager()).getJobClass().getConstructor().newInstance();
		job.setup(node, dir.resolve("job").toFile(), "1", "demo");
		return job.execute();
	}

	/** @return the job's output values by port name */
	private Map<String, Object> outputs()
	{
		Map<String, Object> values = new HashMap<String, Object>();
		for (Map.Entry<DataPort, Object> output : job.getOutputDataPorts().entrySet())
		{
			// Keyed by port name, so ports sharing a name would keep only one value.
			values.put(((NamePort) output.getKey()).getName(), output.getValue());
		}
		return values;
	}

	@Test
	void nearestDesignGivesItsValuesIdCategoryAndDistance() throws Exception
	{
		// Scaled by range 10, design 3 at (4, 6) is 0.05 and 0.1 away, giving sqrt(0.0125), about
		// 0.112. Design 1 is 0.35 and 0.5 away and design 2 is 0.65 and 0.5 away, so design 3
		// wins.
		EngineEndEvent end = run(new String[][] { { "X", "x", "3.5" }, { "Y", "y", "5" } });
		assertEquals(EngineEndEvent.EndType.ENGINE_EXITED, end.getType());
		assertSame(Port.EXIT_PORT, end.getExitPort());
		Map<String, Object> outputs = outputs();
		// Taken out of the map before the exact comparison because it needs a tolerance.
		assertEquals(Math.sqrt(0.05 * 0.05 + 0.1 * 0.1), (Double) outputs.remove("<MATCH_RATIO>"), 1e-12);
		// Good has category index 0.
		assertEquals(Map.of("z", 20.0, "<DESIGN ID>", 3.0, "<CATEGORY INDEX>", 0.0, "<CATEGORY>", "Good"), outputs);
	}

	@Test
	void missingValuesAreLeftOutOfTheDistance() throws Exception
	{
		// Design 2 at (9, 9) is only 0.1 and 0.1 off, with its blank z skipped. Design 3 is 0.5,
		// 0.3 and 2.0 off on z (0 against 20, over a range of 10). Design 1 is 0.9, 0.9 and 1.0
		// off.
		run(new String[][] { { "X", "x", "9" }, { "Y", "y", "9" }, { "Z", "z", "0" } });
		assertEquals(2.0, outputs().get("<DESIGN ID>"));
		assertEquals("Bad", outputs().get("<CATEGORY>"));
		// The blank cell comes out as NaN.
		assertEquals(Double.NaN, outputs().get("z"));
	}

	@Test
	void inputNotInTheTableFailsOnTheExceptionPort() throws Exception
	{
		// w is not a variable of T, so the job fails.
		EngineEndEvent end = run(new String[][] { { "X", "w", "1" } });
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertSame(Port.EXCEPTION_PORT, end.getExitPort());
	}

	@Test
	void validationReportsMissingTableAndUndefinedOrBlankVariables() throws Exception
	{
		// <NOT DEFINED> marks an input left unmapped, and a blank name marks an output with no
		// parameter. The errors name the data nodes Y and Z.
		LUTNode node = read(null, new String[][] { { "X", "x", "1" }, { "Y", "<NOT DEFINED>", "1" } },
			new String[][] { { "Z", "Double", " " } });
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		assertEquals(List.of("LUT1: " + LUTNodeManager.getString("lut.error.missing.table"),
			"LUT1: " + LUTNodeManager.getString("lut.error.parameter.not.defined") + ": Y",
			"LUT1: " + LUTNodeManager.getString("lut.error.missing.parameter") + ": Z"), validator.getErrors());
	}
}
