/*
 * Reads Exa nodes from XML through the node managers list, as the host reads a saved workflow, and
 * checks four things: the node's validation errors, a round trip through toXMLElement, the default
 * SSH host, and the preference labels of the tool folders.
 */
package it.velrotix.integration.exa.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.exa.ExaUtils;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.textfile.replacerule.StringReplaceRule;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The node's checks before a run, its XML read back as the host reads a saved workflow, and its preferences. */
class ExaNodeTest
{
	@TempDir
	Path dir;

	/**
	 * Wraps the given node XML in a GEOMETRY and returns the node named Exa1.
	 */
	private ExaNode read(String node) throws Exception
	{
		return (ExaNode) HostRuns.read(ExaNodeManager.class.getResource("/it/velrotix/integration/exa/nodemanagers.list"),
			"<GEOMETRY>" + node + "</GEOMETRY>", dir.toFile()).getNodeFromName("Exa1");
	}

	/**
	 * The node's modelexa always points at the temp dir; attributes and children are inserted as
	 * given.
	 */
	private ExaNode read(String attributes, String children) throws Exception
	{
		return read("<NODE type='" + ExaNode.class.getName() + "' id='1' name='Exa1' modelexa='" + dir.toUri() + "' " + attributes
			+ ">" + children + "</NODE>");
	}

	@Test
	void anEnabledScriptStepWithoutItsScriptIsALogicError() throws Exception
	{
		// The PowerINSIGHT step is on by default and has no script here, so validation is expected
		// to name that tool; once it is disabled, no error is left.
		String flowScript = "<POWERFLOW_SCRIPT scriptname='flow.sh'/>";
		LogicValidator validator = new LogicValidator();
		read("", flowScript).validate(validator);
		assertEquals(List.of("Exa1: " + ExaNodeManager.getString("exa.error.missing.run.script") + " "
			+ ExaNodeManager.getString("exa.label.tool.powerinsight")), validator.getErrors());
		validator = new LogicValidator();
		read("enableinsight='false'", flowScript).validate(validator);
		assertEquals(List.of(), validator.getErrors());
	}

	@Test
	void aSavedNodeReadsBackItsScriptItsVariableWithItsRuleAndItsSshOptions() throws Exception
	{
		// Only enabledelta is written, and case reads back as true.
		ExaNode saved = read("enabledelta='false'", "<POWERFLOW_SSH hostname='cluster' portnumber='2200' username='cfd'"
			+ " authtype='KEYFILE' keyfile='" + dir.resolve("id_rsa") + "' remotemountpoint='/scratch'/>"
			+ "<POWERFLOW_SCRIPT scriptname='flow.sh' tabsize='4' charset='UTF-16' linetermination='DOS'/>"
			+ "<POWERFLOW_VAR name='THREADS' powerflow_value='8'><REPLACERULE ruleclassname='" + StringReplaceRule.class.getName()
			+ "' name='THREADS' row='2' column='2'/></POWERFLOW_VAR>");
		// The second read parses the text of toXMLElement, so the assertions check the round trip
		// and not only the first read.
		ExaNode node = read(saved.toXMLElement().toString());
		assertEquals(List.of(false, true, "flow.sh", 4, "UTF-16", LineSeparator.DOS, Map.of("THREADS", "8")),
			List.of(node.isDeltaEnabled(), node.isCaseEnabled(), node.getPowerFlowScriptName(), node.getPowerFlowScriptTabSize(),
				node.getPowerFlowScriptCharset(), node.getPowerFlowScriptLineSeparator(), node.getPowerFlowVariables()));
		// Replace rules are kept per variable name, here THREADS.
		assertEquals("THREADS", node.getPowerFlowReplaceRules().get("THREADS").iterator().next().getName());
		assertEquals(List.of("cluster", 2200, "cfd", "KEYFILE", dir.resolve("id_rsa").toFile(), "/scratch"),
			List.of(node.getHostname()[0].getAddress(), node.getPortNumber(), node.getUsername(), node.getAuthType(),
				node.getKeyfile(), node.getRemoteMountPoint()));
	}

	@Test
	void sshOptionsWithoutAHostnameReadAsLocalhost() throws Exception
	{
		// Without a hostname attribute, the node is expected to use localhost.
		assertEquals("localhost", read("", "<POWERFLOW_SSH username='cfd'/>").getHostname()[0].getAddress());
	}

	@Test
	void thePreferencesAskForTheFolderOfEachTool()
	{
		List<String> labels = new ArrayList<String>();
		// The id pattern's dots match any character; the expected list also fixes the order
		// PowerDELTA, PowerCASE, PowerINSIGHT.
		for (Category category : ((ExaUtils) new ExaNodeManager().getPreferences()).getCategories())
		{
			for (Iterator<Property> properties = category.properties(); properties.hasNext();)
			{
				Property property = properties.next();
				if (property.getId().matches("exa.preferences.power.*"))
				{
					labels.add(property.getLabel());
				}
			}
		}
		assertEquals(List.of(ExaNodeManager.getString("exa.prefs.label.powerdelta.unix"),
			ExaNodeManager.getString("exa.prefs.label.powercase.unix"), ExaNodeManager.getString("exa.prefs.label.powerinsight.unix")),
			labels);
	}
}
