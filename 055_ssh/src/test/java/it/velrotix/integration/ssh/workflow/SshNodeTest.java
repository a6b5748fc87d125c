/*
 * Reads SSH nodes from workflow XML in a temp folder through the module's node manager list. It
 * checks two things: that an old node's script file is moved into the embedded script file, and
 * that writing a node's XML and reading it back gives the same XML.
 */
package it.velrotix.integration.ssh.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.velrotix.integration.ssh.workflow.library.SshNodeManager;
import it.velrotix.integration.utils.HostRuns;
import it.velrotix.util.LineSeparator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads SSH nodes through the manager that the module's descriptor registers, as the host reads a workflow. */
class SshNodeTest
{
	/**
	 * The workflow folder; node data folders are created below it.
	 */
	@TempDir
	Path dir;

	private SshNode read(String nodeXML) throws Exception
	{
		// The node is the only one in the geometry, so it is taken by index 0.
		return (SshNode) HostRuns.read(SshNodeManager.class.getResource("/it/velrotix/integration/ssh/nodemanagers.list"),
			"<GEOMETRY>" + nodeXML + "</GEOMETRY>", dir.toFile()).getNodes().get(0);
	}

	@Test
	void oldNodeMovesItsScriptIntoTheEmbeddedScriptFile() throws Exception
	{
		// The old script is placed under workflow/nodes/<node name>/ before the node is read,
		// where reading finds and moves it.
		File old = dir.resolve("workflow/nodes/SshOld/" + SshNodeManager.getString("ssh.script.old.name")).toFile();
		old.getParentFile().mkdirs();
		Files.writeString(old.toPath(), "echo old\n");
		// The node has no scriptfile attribute, which is the old form that triggers the move.
		SshNode node = read("<NODE type='" + SshNode.class.getName() + "' id='1' name='SshOld' hostname='h'/>");
		File script = node.getUriHandler().resolve(node.getScriptFile());
		assertEquals(new File(node.getUsrDataDir(), "scriptfile/" + SshNode.SSH_SCRIPT_FILE), script);
		assertEquals("echo old\n", Files.readString(script.toPath()));
		// After the move, the old file no longer exists.
		assertFalse(old.exists());
	}

	@Test
	void writtenNodeIsReadBackTheSame() throws Exception
	{
		// Almost every attribute is set, so the round trip covers them all; the hostname holds two
		// comma-separated hosts.
		SshNode node = read("<NODE type='" + SshNode.class.getName() + "' id='1' name='Ssh1' hostname='a.org, b.org'"
			+ " port='2200' username='ann' authtype='KEYFILE' keyfile='/k/id_rsa' passphrase='c1' remotemountpoint='/s'"
			+ " xforwarding='true' x11host='xh' x11port='6010' x11cookie='ck' idvar='I' uservar='U' prjvar='P'"
			+ " outfilename='o.env' termination='DOS' charset='UTF-8' scriptfile='run.sh'/>");
		String written = node.toXMLElement().toString();
		// The XML is written, read back and written again; both strings must match.
		assertEquals(written, read(written).toXMLElement().toString());
		// The comma-separated hostname is parsed into two addresses.
		assertEquals(2, node.getHostname().length);
		assertEquals(LineSeparator.DOS, node.getTermination());
		assertEquals("o.env", node.getOutFileName());
	}
}
