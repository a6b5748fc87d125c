/*
 * Checks the Flowmaster node's XML round trip and its validation, on nodes read by
 * FlowMasterIntegrationTest.read.
 */
package it.velrotix.integration.flowmaster.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.flowmaster.remote.FlowMasterIntegrationTest;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.workflow.logic.LogicValidator;

import java.nio.file.Path;
import java.util.List;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The node as the workflow reads, writes and validates it. */
class FlowMasterNodeTest
{
	@TempDir
	Path dir;

	@Test
	void aNodeWrittenReadsBackTheSame() throws Exception
	{
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "selected_network='1' componentInteraction_1='1' end_time_1='120.0'");
		XMLElement xml = node.toXMLElement();
		// The copy is built from the written XML in the same geometry. Writing it again must give
		// the same text, with network 1, Startup, an end time of 120 and component interaction 1
		// shown with the yes label.
		FlowMasterNode copy = new FlowMasterNode(node.getWorkflowGeometry(), xml);
		assertEquals(xml.toString(), copy.toXMLElement().toString());
		assertEquals("Startup", copy.getSelectedNetworkName());
		assertEquals(120, copy.getSelectedNetworkProperties().getEndTime());
		assertEquals(FlowMasterNodeManager.getString("flowmaster.label.analysis.yes"), copy.getSelectedNetworkProperties().getComponentInteractionLabel());
	}

	@Test
	void validateNamesTheMissingLoginAndNetwork() throws Exception
	{
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "serverName='' userName='' network_0='' selected_network='0'",
			"3|java.lang.Double|Flow|0|type='1' id='2' index='1'");
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		// One error per missing item, each prefixed with F1: server name, user name, then network.
		assertEquals(List.of("F1: " + FlowMasterNodeManager.getString("flowmaster.error.missing.server.name"),
			"F1: " + FlowMasterNodeManager.getString("flowmaster.error.missing.user.name"),
			"F1: " + FlowMasterNodeManager.getString("flowmaster.error.missing.network")), validator.getErrors());
	}
}
