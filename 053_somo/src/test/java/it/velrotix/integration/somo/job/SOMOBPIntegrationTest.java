/*
 * Runs the node's job against the sample server described beside the workflow, through the host's
 * helper and set-up. It checks outputs, failures, file ports, a session kept across jobs and the
 * introspection of a version. Each variant comes from replacing one attribute's text in somo.xml,
 * so each expected value or message follows from that one edit. Within a test, only the first read
 * copies the server description into dir, and later reads into the same dir use readWithoutServer.
 */
package it.velrotix.integration.somo.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.somo.SomoWorkflows;
import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.somo.commons.types.SessionStatus;
import it.velrotix.somo.restclient.rest.client.SomoServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The SOMO node's job on the sample server's project: a design run, its sessions, its errors and the introspection of a version. */
class SOMOBPIntegrationTest
{
	@TempDir
	Path dir;

	@Test
	void runsTheVersionAsOneDesignOfItsInputs() throws Exception
	{
		Map<String, Object> outputs = HostRuns.run(HostRuns.setUp(HostRuns.helper(SomoWorkflows.read(dir))));
		assertEquals(0, outputs.get("status"));
		// The expected mass is 3.0 × 0.05 × 2700 = 405, compared within 1e-9.
		assertEquals(3.0 * 0.05 * 2700, (Double) outputs.get("mass"), 1e-9);
		assertArrayEquals(new double[] { 1.5, 5.0, 9.0 }, (double[]) outputs.get("moments"), 1e-9);
		assertEquals("aluminium beam of 3 m", outputs.get("report"));
	}

	@Test
	void failsOnAnUnknownVersionAndOnAnOutputOfAnotherType() throws Exception
	{
		SOMOBPNode unknown = SomoWorkflows.read(dir, "somoprojectversionid=\"11\"", "somoprojectversionid=\"99\"");
		Exception ex = assertThrows(Exception.class, () -> HostRuns.run(HostRuns.setUp(HostRuns.helper(unknown))));
		assertTrue(ex.getMessage().contains("No project version 99"), ex.getMessage());

		// This reuses dir, which already holds the server description from the read above, since a
		// second copy onto that file would fail. Redeclaring report as a Double is expected to
		// make the run fail, naming report as a missing output.
		SOMOBPNode wrongType = SomoWorkflows.readWithoutServer(dir, "dataclassname=\"java.lang.String\" name=\"report\"",
			"dataclassname=\"java.lang.Double\" name=\"report\"");
		ex = assertThrows(Exception.class, () -> HostRuns.run(HostRuns.setUp(HostRuns.helper(wrongType))));
		assertTrue(ex.getMessage().contains(SOMOBPUtils.getString("somobp.message.output.missing") + " report"), ex.getMessage());
	}

	@Test
	void sendsAFileAsAnAttachmentAndWritesTheOutputFileOrReportsAMissingOne() throws Exception
	{
		SOMOBPNode node = SomoWorkflows.read(dir, "somoprojectversionid=\"11\"", "somoprojectversionid=\"13\"");
		for (String deck : new String[] { "deck.txt", "lost.txt" })
		{
			IntegrationHelper<?> helper = HostRuns.helper(node);
			SOMOBPIntegration job = HostRuns.setUp(helper);
			// The node's own ports are cleared, so the job sees only a File input deck, given as a
			// name in the job directory, and a File output summary.
			job.getJobBean().getInputPorts().clear();
			job.getJobBean().getOutputPorts().clear();
			job.getJobBean().getInputPorts().put(new IntegrationPort(File.class, "deck"), new String[] { deck });
			job.getJobBean().getOutputPorts().put(new IntegrationPort(File.class, "summary"), null);
			Path jobDir = helper.getJobDir().toPath();
			// deck.txt is written in both passes; in the lost.txt pass the input names a file that
			// does not exist, and the error must carry its full path in the job directory.
			Files.writeString(jobDir.resolve("deck.txt"), "F1 10\nF2 20\n");
			if (deck.equals("deck.txt"))
			{
				assertEquals(0, HostRuns.run(job).get("status"));
				// The deck's two lines give "2 load cases", written to summary.txt in the job
				// directory.
				assertEquals("2 load cases", Files.readString(jobDir.resolve("summary.txt")));
			}
			else
			{
				Exception ex = assertThrows(Exception.class, () -> HostRuns.run(job));
				assertTrue(ex.getMessage().contains(jobDir.resolve("lost.txt").toString()), ex.getMessage());
			}
		}
	}

	@Test
	void theEngineJobKeepsItsSessionAcrossDesignsAndClosesItAtTheEnd() throws Exception
	{
		SOMOBPNode node = SomoWorkflows.read(dir);
		// Two jobs on the same node, each with its own job dir and the same last set-up argument,
		// must share one session id; job keeps the second one for the checks after the loop.
		long[] sessions = new long[2];
		SOMOBPJob job = null;
		for (int i = 0; i < 2; i++)
		{
			job = new SOMOBPJob();
			File jobDir = dir.resolve("job" + i).toFile();
			job.setup(node, jobDir, String.valueOf(i + 1), "somo-session");
			assertEquals("exit", ((it.velrotix.workflow.NamePort) job.execute().getExitPort()).getName());
			sessions[i] = ((SOMOBPBean) job.getJobBean()).getSOMOSessionId();
		}
		assertTrue(sessions[0] > 0);
		assertEquals(sessions[0], sessions[1]);
		// The shared id sits in the session context under the node name SOMO1 followed by the key
		// constant.
		assertEquals(sessions[0], job.getSessionContext().getAttributes().get("SOMO1" + SOMOBPJob.UNIQUE_SOMO_SESSION_ID));
		job.getSessionContext().dispose();
		// Disposing the context must leave the session COMPLETED, as read back through
		// SomoServer.at on the server description.
		assertEquals(SessionStatus.COMPLETED.ordinal(), SomoServer.at(dir.resolve("somo-server.xml").toUri().toURL()).getSession(sessions[0]).getStatus());
	}

	@Test
	void introspectsTheDefaultPlanOfAVersion() throws Exception
	{
		SOMOBPNode node = SomoWorkflows.read(dir);
		node.setProjectVersionId(12L);
		node.getNodeDir().mkdirs();
		Element intro = HostRuns.introspect(node);
		Element length = parameter(intro, "length");
		assertEquals("input.scalar.parameter", length.getAttribute("icon"));
		assertEquals("0.5", value(length).getAttribute("lbs"));
		Element loads = parameter(intro, "loads");
		assertEquals("input.vector.constant", loads.getAttribute("icon"));
		// Vector bounds come back as list text with a space after each comma, while the value's
		// own text has none.
		assertEquals("[0.0, 0.0]", value(loads).getAttribute("lbs"));
		assertEquals("[10.0, 10.0]", value(loads).getAttribute("ubs"));
		assertEquals("[1.0,2.0]", value(loads).getTextContent());
		assertEquals("output.scalar", parameter(intro, "mass").getAttribute("icon"));
		assertEquals("OUTPUT_INTRO", parameter(intro, "mass").getParentNode().getNodeName());
	}

	/**
	 * Scans every PARAMETER element below intro in document order and returns the first whose name
	 * attribute matches; it fails the test with the name when none does.
	 */
	private static Element parameter(Element intro, String name)
	{
		NodeList parameters = intro.getElementsByTagName("PARAMETER");
		for (int i = 0; i < parameters.getLength(); i++)
		{
			if (name.equals(((Element) parameters.item(i)).getAttribute("name")))
			{
				return (Element) parameters.item(i);
			}
		}
		throw new AssertionError("no parameter " + name);
	}

	/**
	 * Returns the first VALUE element under the parameter, or null when it has none.
	 */
	private static Element value(Element parameter)
	{
		return (Element) parameter.getElementsByTagName("VALUE").item(0);
	}
}
