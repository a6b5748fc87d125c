/*
 * Checks FlowMasterIntrospector on nodes read by FlowMasterIntegrationTest.read. A refresh builds
 * an XML introspection whose signature and input and output parameters are looked up by XPath.
 * Find Networks fills its network list from a login partly taken from a settings file under
 * APPDATA.
 */
package it.velrotix.integration.flowmaster.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.velrotix.integration.flowmaster.props.FlowMasterNetworkProperties;
import it.velrotix.integration.flowmaster.remote.FlowMasterIntegrationTest;
import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;
import it.velrotix.util.XMLUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The introspection that the parameter chooser and Find Networks run, as the introspector runs the job (the stand-in
 * host reports Windows in this module's tests).
 */
class FlowMasterIntrospectorTest
{
	@TempDir
	Path dir;

	/**
	 * Evaluated as a string, so an absent attribute yields "" rather than null.
	 */
	private static String at(Element root, String path) throws Exception
	{
		return (String) XPathFactory.newInstance().newXPath().evaluate(path, root, XPathConstants.STRING);
	}

	@Test
	void theIntrospectionListsTheNetworksInputsAndOutputsAndTakesItsSimulationData() throws Exception
	{
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "selected_network='0'");
		node.getUsrDataDir().mkdirs();
		FlowMasterIntrospector introspector = new FlowMasterIntrospector(node);
		introspector.refreshIntrospection(Logger.getLogger(getClass().getName()));
		Element intro = introspector.getXMLIntrospection();
		// The signature is computed from the database properties and Loop, the name of selected
		// network 0.
		assertEquals(FlowMasterIntrospector.computeSignature(node.getDatabaseProperties(), "Loop"), XMLUtils.getStringAttribute(intro, "signature"));
		assertEquals("1", at(intro, "INPUT_INTRO//PARAMETER[@search_key='Pressure Rise']/@id"));
		// The Identification parameter carries no id attribute, hence "".
		assertEquals("", at(intro, "INPUT_INTRO//PARAMETER[@search_key='Identification']/@id"));
		assertEquals("5", at(intro, "INPUT_INTRO//PARAMETER[@search_key='Ambient Pressure']/@type"));
		assertEquals("4", at(intro, "OUTPUT_INTRO//PARAMETER[@name='Segment Pressure']/@group_size"));
		assertEquals("vector", at(intro, "OUTPUT_INTRO//PARAMETER[@name='Segment Pressure']/@datatype"));
		// The refresh also sets the selected network's component interaction to the yes key.
		assertEquals(FlowMasterNetworkProperties.YES_STATE_KEY, node.getSelectedNetworkProperties().getComponentInteractionKey());
		assertFalse(introspector.introspectionNeedsRefresh());
	}

	@Test
	void findNetworksTakesAMissingLoginFromTheSettingsFile() throws Exception
	{
		// With serverName empty, Find Networks must take the server from the settings file.
		FlowMasterNode node = FlowMasterIntegrationTest.read(dir, "serverName=''");
		// The settings file lives under APPDATA at the name the manager gives. The finally block
		// deletes it, so no other test reads it.
		Path settings = Path.of(System.getenv("APPDATA"), FlowMasterNodeManager.getString("flowmaster.netfinder.file.new"));
		Files.createDirectories(settings.getParent());
		// servers holds two names separated by a comma, and the file has no userName yet.
		Files.writeString(settings, "<Settings><LogonSection servers='" + dir.resolve("server") + ",backup' dataBase='Plant' projectName='Cooling'/></Settings>");
		try
		{
			FlowMasterIntrospector finder = new FlowMasterIntrospector(node, node.getDatabaseProperties());
			// Without a userName, the refresh fails with the username-not-found message.
			assertEquals(FlowMasterNodeManager.getString("flowmaster.netfinder.attr.username.notfound"),
				assertThrows(Exception.class, () -> finder.refreshIntrospection(Logger.getLogger(getClass().getName()))).getMessage());
			// Once userName is added to the file, the same finder refreshes and lists each network
			// with its analysis type.
			Files.writeString(settings, Files.readString(settings).replace("/>", " userName='engineer'/>"));
			finder.refreshIntrospection(Logger.getLogger(getClass().getName()));
			List<String> names = new ArrayList<String>();
			for (FlowMasterNetworkProperties network : finder.getNetworkList())
				names.add(network.getNetwork() + " " + network.getAnalysisType());
			assertEquals(List.of("Loop SS", "Startup ST"), names);
			// The node's server becomes the first name in the servers list.
			assertEquals(dir.resolve("server").toString(), node.getDatabaseProperties().getServerName());
		}
		finally
		{
			Files.delete(settings);
		}
	}
}
