/*
 * Builds workflows around one node on a small model file and runs them through the host's helper.
 * It covers a run that sets groups and exports, failures on a bad group or value, the
 * introspection, and importing a dropped file. read writes both the model and the workflow XML,
 * and setUp keeps the helper in a field for the clean-up after each test.
 */
package it.velrotix.integration.spaceclaim.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The SpaceClaim jobs as the host joins them, through the node's driver and the stand-in dvi (found on PATH, see the
 * pom): a run setting the groups and exporting, a group the model lacks, the introspection, a dropped document.
 */
public class SpaceClaimIntegrationTest
{
	/** A model: two lengths and a count. */
	public static final String MODEL = "W g1 Length 0.05\nH g2 Length 0.03\nN g3 Count 2\n";

	@TempDir
	Path dir;

	private IntegrationHelper<?> helper;

	@AfterEach
	void deleteJobDir()
	{
		// Only the helper from the latest setUp is kept, so this deletes the job directory of the
		// last job set up in the test.
		HostRuns.deleteJobDir(helper);
	}

	/** @return the node of a workflow on part.scdoc (written from MODEL), with inputs {name, moniker, type, value} */
	public static SpaceClaimNode read(Path dir, String attributes, String[]... inputs) throws Exception
	{
		// Writes part.scdoc from MODEL on every call, so each workflow starts from the same model
		// text.
		Files.writeString(dir.resolve("part.scdoc"), MODEL);
		StringBuilder node = new StringBuilder("<NODE type=\"" + SpaceClaimNode.class.getName() + "\" id=\"1\" name=\"SC1\" model=\""
			+ dir.resolve("part.scdoc").toUri() + "\" " + attributes + ">");
		StringBuilder data = new StringBuilder();
		// Node SC1 has id 1, so the input nodes take ids from 2. Each input becomes a port on
		// connector 1 mapped to an InputNode named In plus its id; two inputs, for example, give
		// In2 and In3.
		int id = 2;
		for (String[] input : inputs)
		{
			node.append("<PORT_MAPPING connector=\"1\" nodeid=\"" + id + "\"><PORT classname=\"it.velrotix.integration.spaceclaim.props.SpaceClaimPort\""
				+ " dataclassname=\"java.lang.Double\" name=\"" + input[0] + "\" id=\"" + input[1] + "\" type=\"" + input[2] + "\"/></PORT_MAPPING>");
			data.append("<NODE type=\"it.velrotix.procint.workflow.InputNode\" id=\"" + id + "\" name=\"In" + id
				+ "\" datatype=\"java.lang.Double\" value=\"" + input[3] + "\"/>");
			id++;
		}
		return (SpaceClaimNode) HostRuns.read(SpaceClaimNodeManager.class.getResource("/it/velrotix/integration/spaceclaim/nodemanagers.list"),
			"<GEOMETRY>" + node + "</NODE>" + data + "</GEOMETRY>", dir.toFile()).getNodeFromName("SC1");
	}

	private SpaceClaimIntegration setUp(SpaceClaimNode node) throws Exception
	{
		helper = HostRuns.helper(node);
		return HostRuns.setUp(helper);
	}

	@Test
	void runSetsTheGroupsInMetersAndExportsEachFormat() throws Exception
	{
		// W is given 80 in mm and N 3.6. The export shows W as 0.08, N rounded to 4, and H, which
		// is not set, left at 0.03 from MODEL.
		SpaceClaimIntegration job = setUp(read(dir, "preferredUnit=\"mm\" exportstep=\"true\" capturepng=\"true\"",
			new String[] { "W", "g1", "Length", "80" }, new String[] { "N", "g3", "Count", "3.6" }));
		assertEquals(0, HostRuns.run(job).get("status"));
		File jobDir = helper.getJobDir();
		assertEquals("# part.scdoc, exported as stp\nW g1 Length 0.08\nH g2 Length 0.03\nN g3 Count 4\n",
			Files.readString(new File(jobDir, "part.stp").toPath()));
		assertTrue(new File(jobDir, "part.scdoc").isFile() && new File(jobDir, "part.png").isFile());
	}

	@Test
	void aGroupTheModelLacksOrAValueItCannotTakeIsADimensionError() throws Exception
	{
		// g9 is not in MODEL, and -1 is a length the model cannot take; both must end in the same
		// dimension message.
		Exception ex = assertThrows(Exception.class, () -> HostRuns.run(setUp(read(dir, "", new String[] { "X", "g9", "Length", "1" }))));
		assertEquals(SpaceClaimIntegration.ERROR_MODELVARIATION_DIMENSION, ex.getMessage());
		ex = assertThrows(Exception.class, () -> HostRuns.run(setUp(read(dir, "", new String[] { "W", "g1", "Length", "-1" }))));
		assertEquals(SpaceClaimIntegration.ERROR_MODELVARIATION_DIMENSION, ex.getMessage());
	}

	@Test
	void introspectionListsTheGroupsSigned() throws Exception
	{
		SpaceClaimNode node = read(dir, "");
		node.getUsrDataDir().mkdirs();
		// The anonymous subclass reaches the Introspector's refresh and XML calls; disposeAll in
		// finally releases everything even when refresh throws.
		var introspector = new Introspector<SpaceClaimNode>(node)
		{
			Element introspect() throws Exception
			{
				try
				{
					refreshIntrospection(Logger.getAnonymousLogger());
					return getXMLIntrospection();
				}
				finally
				{
					disposeAll();
				}
			}
		};
		Element intro = introspector.introspect();
		assertEquals(introspector.computeSignature(), intro.getAttribute("signature"));
		// The parameters come in MODEL's line order, each with the name, id and type from its
		// line.
		assertEquals(List.of("W g1 Length", "H g2 Length", "N g3 Count"), XMLUtils.getElementsByTagNameRecursively(
			XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO"), "PARAMETER").stream()
			.map(p -> p.getAttribute("name") + " " + p.getAttribute("id") + " " + p.getAttribute("type")).collect(Collectors.toList()));
	}

	@Test
	void aDroppedDocumentBecomesANodeOnIt() throws Exception
	{
		SpaceClaimNodeManager manager = new SpaceClaimNodeManager();
		// The upper-case extension is refused, while the lower-case model file below is accepted.
		assertFalse(manager.canImportFile(new File("part.SCDOC")));
		DefaultWorkflowGeometry geometry = (DefaultWorkflowGeometry) read(dir, "").getWorkflowGeometry();
		File model = dir.resolve("part.scdoc").toFile();
		assertTrue(manager.canImportFile(model));
		SpaceClaimNode node = (SpaceClaimNode) manager.importFile(new WorkflowCanvas(new WorkflowModel(geometry), 0), new Point(5, 5), model);
		assertEquals(model.toURI(), node.getModelFile());
		// The import adds the node to the geometry that the canvas's model was built on.
		assertTrue(geometry.getNodes().contains(node));
	}
}
