package it.velrotix.integration.somo;

import it.velrotix.integration.somo.workflow.SOMOBPNode;
import it.velrotix.integration.somo.workflow.library.SOMOBPNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.nio.file.Files;
import java.nio.file.Path;

/** The sample workflow somo.xml, read as the start reads it, beside a copy of the sample SOMO server's description. */
public final class SomoWorkflows
{
	private static final Path WORKFLOWS = Path.of("..", "start", "workflows");

	private SomoWorkflows()
	{
	}

	/** @return the node of somo.xml changed by the replacements (pairs of text and its replacement), its server's description in dir */
	public static SOMOBPNode read(Path dir, String... replacements) throws Exception
	{
		Files.copy(WORKFLOWS.resolve("somo-server.xml"), Files.createDirectories(dir).resolve("somo-server.xml"));
		return readWithoutServer(dir, replacements);
	}

	/** @return the node of somo.xml changed by the replacements, with no server beside it */
	public static SOMOBPNode readWithoutServer(Path dir, String... replacements) throws Exception
	{
		String xml = Files.readString(WORKFLOWS.resolve("somo.xml"));
		for (int i = 0; i < replacements.length; i += 2)
		{
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		DefaultWorkflowGeometry geometry = HostRuns.read(SOMOBPNodeManager.class.getResource("/it/velrotix/integration/somo/nodemanagers.list"),
			xml, dir.toFile());
		return (SOMOBPNode) geometry.getNodeFromName("SOMO1");
	}
}
