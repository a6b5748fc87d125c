/*
 * Each test either installs the sample plug-in into a temporary preferences folder and reads a
 * sample workflow through HostRuns with the module's descriptor, taking the node Scale1, or reads
 * a plug-in descriptor directly. The tests then run that node's job with engine hooks that do
 * nothing, introspect it, refuse an install, extract and describe a plug-in, read an old-format
 * node, compare icons, validate, and reject descriptors that are not plug-ins.
 */
package it.velrotix.integration.customnode.workflow.library;

import static it.velrotix.integration.utils.EditorDialogs.closeWhenDone;
import static it.velrotix.integration.utils.EditorDialogs.chooseFile;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.customnode.Samples;
import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.jobagent.CustomNodeIntegration;
import it.velrotix.integration.customnode.plugin.CustomLibraryLogic;
import it.velrotix.integration.customnode.workflow.CustomNode;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The jobs of a myNODE plug-in as the host joins them: install, load, run, introspect, read an old node, validate. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CustomNodeManagerTest
{
	@TempDir
	Path dir;

	/**
	 * Each call installs the sample again and points the velrotix.prefs property at dir/prefs
	 * before it reads the workflow; the cast fails if Scale1 is not a CustomNode.
	 */
	private CustomNode read(String workflow) throws Exception
	{
		Samples.install(dir.resolve("prefs").toFile());
		DefaultWorkflowGeometry geometry = HostRuns.read(Samples.DESCRIPTOR, Samples.workflow(workflow), dir.toFile());
		return (CustomNode) geometry.getNodeFromName("Scale1");
	}

	@Test
	void runScalesEachInputByTheGainParameter() throws Exception
	{
		CustomNode node = read("customnode.xml");
		IntegrationHelper<?> helper = HostRuns.helper(node);
		// The job's start, kill and dispose hooks do nothing; the run itself goes through
		// HostRuns.run.
		helper.setJob(new AbstractJob()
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
		});
		// The outputs are keyed by port name, plus "status". The expected values agree with a gain
		// of 3: 2.5 × 3 = 7.5, {1, 2, 3} × 3 = {3, 6, 9}, and the text ends in "x3".
		Map<String, Object> outputs = HostRuns.run(HostRuns.<CustomNodeIntegration>setUp(helper));
		assertEquals(0, outputs.get("status"));
		assertEquals(7.5, outputs.get("Y"));
		assertArrayEquals(new double[] { 3, 6, 9 }, (double[]) outputs.get("W"));
		assertEquals("hello x3", outputs.get("T"));
	}

	@Test
	void introspectionListsTheModelParametersSignedAndInTheStandardFormat() throws Exception
	{
		CustomNode node = read("customnode.xml");
		node.getUsrDataDir().mkdirs();
		// The anonymous subclass joins refreshing the introspection and reading its XML into one
		// call.
		var introspector = new Introspector<CustomNode>(node)
		{
			Element introspect() throws Exception
			{
				refreshIntrospection(Logger.getAnonymousLogger());
				return getXMLIntrospection();
			}
		};
		Element intro = introspector.introspect();
		// The signature stored in the introspection must equal the one computed from the node now.
		assertEquals(introspector.computeSignature(), intro.getAttribute("signature"));
		List<String> ids = XMLUtils.getElementsByTagNameRecursively(intro, "PARAMETER").stream()
			.map(p -> p.getAttribute("id")).collect(Collectors.toList());
		// The inputs X, V and S come first, in that order, then each input's ".scaled" output in
		// the same order.
		assertEquals(List.of("X", "V", "S", "X.scaled", "V.scaled", "S.scaled"), ids);
		// The second VALUE belongs to V; the vector is written in brackets with space-separated
		// numbers, the form that ParameterElement reads back.
		assertEquals("[1.0 2.0 3.0]", intro.getElementsByTagName("VALUE").item(1).getTextContent());
	}

	@Test
	void installIsRefusedWithoutTheToolLicenceAndLeavesNothing() throws Exception
	{
		File customNodes = Samples.install(dir.resolve("prefs").toFile());
		File myn = Samples.myn(dir.toFile(), "scale2");
		// When a file chooser appears, the handler picks the built scale2.myn; closeWhenDone is
		// given the installing label.
		whenShown(JFileChooser.class, chooser -> chooseFile(chooser, myn));
		closeWhenDone(CustomNodeManager.getString("customnode.import.label.installing"));
		// Without the tool licence the install returns false, the scale2 folder must not be left
		// behind, and the workflow logger must still pass records to its parent handlers.
		assertFalse(new CustomNodeManager().installMYNodePlugin(null, null));
		assertFalse(new File(customNodes, "scale2").exists());
		assertTrue(Logger.getLogger("it.velrotix.procint.workflow").getUseParentHandlers());
	}

	@Test
	void anExtractedPluginDescribesItsNode() throws Exception
	{
		File customNodes = dir.toFile();
		// Samples.myn puts every entry under scale2/, so extraction creates dir/scale2; the
		// descriptor's name is still "scale", so the node name does not follow the folder name.
		CustomLibraryLogic.getInstance().extractFiles(Samples.myn(dir.toFile(), "scale2"), customNodes, false);
		CustomNodeManager manager = new CustomNodeManager();
		manager.setPluginXMLFile(new File(customNodes, "scale2/plugin.xml"));
		assertEquals("scale", manager.getNodeName());
		// The descriptor name here is the description followed by the node name in parentheses.
		assertEquals("Scale (scale)", manager.getDescriptorName());
		assertEquals(List.of("GAIN", "NEGATE", "ADDITIONAL_MODEL_FILE_0", "TABLE"), manager.getCustomNodeHandler()
			.getCustomParameters().stream().map(CustomParameter::getName).collect(Collectors.toList()));
		assertEquals(new File(customNodes, "scale2/run.sh"), manager.getCustomNodeHandler().getRunScriptFileLinux());
		assertEquals(List.of(new File(customNodes, "scale2/params.txt")), manager.getCustomNodeHandler().getSupportFilesLinux());
		assertTrue(manager.getCustomNodeHandler().isUnixEnabled());
		assertFalse(manager.getCustomNodeHandler().isWindowsEnabled());
		// Extraction ran unrestricted and nothing was signed, so the signature is not valid.
		assertFalse(manager.isValidSignature());
		// The failed load must keep what the earlier descriptor set, so the node name stays
		// "scale".
		assertThrows(Exception.class, () -> manager.setPluginXMLFile(new File(customNodes, "none/plugin.xml")));
		assertEquals("scale", manager.getNodeName());
	}

	@Test
	void anOldNodeKeepsItsAdditionalModelFileAsACustomParameter() throws Exception
	{
		// In the old node, the third custom parameter holds the additional model file path.
		CustomNode node = read("customnode-old.xml");
		CustomParameter<?> file = node.getCustomParameters().get(2);
		assertEquals("customnode-prefs/plugins/customnodes/scale/params.txt", file.getStringValue());
		assertEquals("true", node.getCustomParameters().get(1).getStringValue());
		// When written back, that path appears only under the customparameter_ prefix, not as the
		// old additionalmodelfile_0 attribute.
		assertNull(node.toXMLElement().getStringAttribute("additionalmodelfile_0"));
		assertEquals(file.getStringValue(), node.toXMLElement().getStringAttribute("customparameter_ADDITIONAL_MODEL_FILE_0"));
	}

	@Test
	void eachNodeDrawsItsOverlayIconsFromItsOwnIcon() throws Exception
	{
		// Two nodes read separately must not share one edit icon object.
		assertNotSame(read("customnode.xml").getEditIcon(), read("customnode-old.xml").getEditIcon());
	}

	@Test
	void validationReportsAMissingFileParameter() throws Exception
	{
		LogicValidator validator = new LogicValidator();
		// The mistake workflow must give exactly one error, naming the Table parameter, and no
		// warnings.
		read("customnode-mistake.xml").validate(validator);
		assertEquals(1, validator.getErrors().size());
		assertTrue(validator.getErrors().get(0).toString().contains("Table"));
		assertTrue(validator.getWarnings().isEmpty());
	}

	@Test
	void aDescriptorOfAnotherKindIsNoPlugin() throws Exception
	{
		File xml = dir.resolve("plugin.xml").toFile();
		// A root element other than plugin is refused even when it has a name.
		Files.writeString(xml.toPath(), "<easydriver name=\"x\"/>");
		assertThrows(Exception.class, () -> new CustomNodeManager().setPluginXMLFile(xml));
		// The plugin root is well formed here, but Integer is not one of the known parameter
		// types, so loading fails.
		Files.writeString(xml.toPath(), "<plugin name=\"x\"><customParameters><customParameter type=\"Integer\"/></customParameters></plugin>");
		assertThrows(Exception.class, () -> new CustomNodeManager().setPluginXMLFile(xml));
	}
}
