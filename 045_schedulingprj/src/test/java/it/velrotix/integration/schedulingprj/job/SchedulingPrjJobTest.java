/*
 * Tests a scheduling-project node on a .prj zip built in the temporary folder; the zip holds
 * workflow geometry, optional run settings (batch.xml), a two-row design table and goals. Each
 * test writes its project through project() and reads a new one-node geometry through node(). The
 * tests run a job on that node with a licence tree made from the node itself, introspect it by
 * clicking through the progress dialog, validate it with and without batch.xml, and ask the
 * manager whether it can read an old node type. The design count is read from
 * FrontierDesignDB.designDB, a static field, so it reflects the last project the job opened.
 */
package it.velrotix.integration.schedulingprj.job;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.findWhere;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjNode;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.license.EngineLicenseTreeNode;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's jobs on a project made here (inputs x, y, output cost, objective minCost, constraint cheap): its run as
 * the host starts it (stopped by the licence check), the introspection its chooser shows, its checks and reading an
 * old node.
 */
@Timeout(60)
class SchedulingPrjJobTest
{
	/**
	 * This is the descriptor from which the host registers the module's node managers, resolved
	 * once from the manager's class.
	 */
	private static final URL DESCRIPTOR = SchedulingPrjNodeManager.class.getResource("/it/velrotix/integration/schedulingprj/nodemanagers.list");

	@TempDir
	Path dir;

	/** Writes the project; without batch.xml when batch is false. */
	private File project(boolean batch) throws Exception
	{
		File prj = dir.resolve("opt.prj").toFile();
		// Closing the stream at the end of the try block finishes the zip, which must happen
		// before node() opens the file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prj)))
		{
			// The geometry declares input x and output cost; y appears only in the design table.
			entry(zip, "workflow/metadata/geometry.xml", "<WORKFLOW><GEOMETRY><NODE type='it.velrotix.procint.workflow.InputNode' id='1' name='x'"
				+ " datatype='java.lang.Double' value='1.0'/><NODE type='it.velrotix.procint.workflow.OutputNode' id='2' name='cost'"
				+ " datatype='java.lang.Double'/></GEOMETRY></WORKFLOW>");
			if (batch)
			{
				// The run settings name a scheduler plug-in in a default SCHEDULER and hold empty
				// RUN and RSM property sets.
				entry(zip, "workflow/metadata/batch.xml", "<BATCH_MODE><SCHEDULER default='true'><PLUG_IN class='standin.scheduler.DOESequence'/>"
					+ "</SCHEDULER><RUN><PROPERTIES/></RUN><RSM><PROPERTIES/></RSM></BATCH_MODE>");
			}
			// The two rows give (x, y, cost) = (0, 1, 1) and (2, 0, 4), so two designs are
			// expected once the table is read.
			entry(zip, "designs/design.csv", "id,category,in:x,in:y,out:cost\n0,Feasible,0,1,1\n1,Feasible,2,0,4\n");
			// These goals give the names minCost and cheap that the introspection must list; the
			// constraint cheap applies to cost with limit 3.
			entry(zip, "designs/goals.xml", "<GOALS><OBJECTIVE name='minCost' variable='cost' type='-1'/>"
				+ "<CONSTRAINT name='cheap' variable='cost' type='1' limit='3'/></GOALS>");
		}
		return prj;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws Exception
	{
		// putNextEntry closes the entry written before it, so entry() needs no explicit close.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private SchedulingPrjNode node(File prj) throws Exception
	{
		// The prjfile attribute carries the project's absolute URI, so the node does not depend on
		// the workflow folder to find it.
		DefaultWorkflowGeometry geometry = HostRuns.read(DESCRIPTOR, "<GEOMETRY><NODE type='" + SchedulingPrjNode.class.getName()
			+ "' id='1' name='Opt' x='0' y='0' prjfile='" + prj.toURI() + "'/></GEOMETRY>", dir.toFile());
		// The geometry holds only this node, so index 0 is it.
		return (SchedulingPrjNode) geometry.getNodes().get(0);
	}

	@Test
	void theRunOpensTheProjectAndStopsAtTheLicenceCheck() throws Exception
	{
		SchedulingPrjNode node = node(project(true));
		node.setSomoConnectionManager(new SomoConnectionManager(null));
		SchedulingPrjJob job = new SchedulingPrjJob();
		// The job folder "job" is placed inside the temporary folder, so it is removed with the
		// folder.
		job.setup(node, dir.resolve("job").toFile(), "1", "p");
		EngineLicenseTreeNode tree = new EngineLicenseTreeNode("p");
		// The licence subtree comes from the node's own check and hangs under a root named "p";
		// the job finds the tree in its session context when it executes.
		tree.addChild(node.recursivelyVerifyLicense(null, new ArrayList<String>(), 0, false));
		job.getSessionContext().setLicenseTree(tree);
		// The run reports its failure through the end event's type and the job log rather than by
		// throwing.
		EngineEndEvent end = job.execute();
		assertEquals(EngineEndEvent.EndType.ENGINE_FAILED, end.getType());
		assertTrue(String.join("\n", job.getJobLog().getMessages()).contains("Licence refused: mf_batch_npe"));
		// the project was opened into the job directory before the check: its design table read
		assertEquals(2, it.velrotix.frontier.design.FrontierDesignDB.designDB.getDesignsCount());
	}

	@Test
	void theIntrospectionListsTheDatabasesVariablesObjectivesAndConstraints() throws Exception
	{
		SchedulingPrjNode node = node(project(true));
		Introspector<?> introspector = (Introspector<?>) node.getNodeManager().getIntrospector(node);
		introspector.loadIntroFile();
		whenShown(dialog -> find(dialog, JProgressBar.class, null) != null
			&& findWhere(dialog, JButton.class, b -> SwingUtils.OK_LABEL.equals(b.getText()) && b.isEnabled()) != null,
			progress -> find(progress, JButton.class, SwingUtils.OK_LABEL).doClick());
		introspector.startIntrospectionThread(null);
		// The introspection is serialised to text, and each name is searched together with its
		// quotes, so "x" matches only a value that is exactly x, not an x inside a longer word.
		String intro = XMLUtils.toString(introspector.getXMLIntrospection());
		for (String name : new String[] { "\"x\"", "\"cost\"", "\"minCost\"", "\"cheap\"" })
		{
			assertTrue(intro.contains(name), name);
		}
	}

	@Test
	void aProjectWithoutRunSettingsIsReportedAsCorrupted() throws Exception
	{
		LogicValidator validator = new LogicValidator();
		node(project(false)).validate(validator);
		// Without batch.xml, the first error is the localized corruption message prefixed with the
		// node's name.
		assertEquals("Opt: " + SchedulingPrjNodeManager.getString("schedulingprj.prj.version.error.or.corrupted"), validator.getErrors().get(0));
		// A new validator keeps the errors of the first check out of the second.
		validator = new LogicValidator();
		node(project(true)).validate(validator);
		assertTrue(validator.getErrors().isEmpty());
	}

	@Test
	void anOldBatchNodeIsRead() throws Exception
	{
		XMLElement old = new XMLElement("NODE");
		// Only the type attribute of a node from the batch module is set, with an empty GEOMETRY
		// as parent; that type alone has to be enough for the manager to accept the node.
		old.setAttribute("type", "it.velrotix.integration.frontierbatch.workflow.FrontierBatchNode");
		assertTrue(new SchedulingPrjNodeManager().canReadNode(new XMLElement("GEOMETRY"), old));
	}
}
