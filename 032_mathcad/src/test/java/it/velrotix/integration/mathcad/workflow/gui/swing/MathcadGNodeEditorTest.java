/*
 * Opens the Mathcad node's editor as on Windows. Each test sets the OS family property before it
 * builds its node and clears the property afterwards. One test checks that OK keeps the node's
 * fields. The other writes a shell script at the path named by VISUAL; the script records its
 * first argument in a file beside it, and the test polls that file until the edit action has
 * opened the worksheet.
 */
package it.velrotix.integration.mathcad.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.ShellEnvironment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Mathcad editor as the host opens it on Windows, under Xvfb: its dialog, and Edit Worksheet through the
 * stand-ins cmd and cscript of stubs/bin, whose Mathcad shows the worksheet in the program VISUAL names (the
 * surefire configuration points it at target/viewer, which this test writes).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MathcadGNodeEditorTest
{
	@TempDir
	Path dir;

	private MathcadNode node;
	private EditedNode<MathcadNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		// Set before EditedNode builds the node and its actions, so they are made for the Windows
		// family.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		edited = new EditedNode<>(MathcadNodeManager.class.getResource("/it/velrotix/integration/mathcad/nodemanagers.list"),
			dir.toFile(), geometry -> new MathcadNode(geometry, 0, 0, 0));
		node = edited.node;
		node.setWorksheet(Files.writeString(dir.resolve("beam.xmcd"), "x := 1\n").toUri());
	}

	@AfterEach
	void clearOS()
	{
		System.clearProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
	}

	@Test
	void okSavesTheNode()
	{
		URI worksheet = node.getWorksheet();
		node.setStoreInDir(true);
		node.setIdVar(" ");
		node.setUserVar("who");
		// The dialog is matched by having an OK button, not by its title.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(worksheet, node.getWorksheet());
		assertTrue(node.isStoreInDir());
		// The id variable of a single space reads back as null, and the working-directory variable
		// holds APPL_PWD.
		assertEquals(null, node.getIdVar());
		assertEquals("who", node.getUserVar());
		assertEquals("APPL_PWD", node.getCwdVar());
	}

	@Test
	void editWorksheetOpensItInMathcad() throws Exception
	{
		File viewer = new File(System.getenv("VISUAL"));
		// The script writes its first argument into a file named after itself plus ".opened".
		Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.opened\"\n");
		viewer.setExecutable(true);
		File opened = new File(viewer.getPath() + ".opened");
		// Deleted first, so a file left by an earlier run cannot end the wait below.
		opened.delete();
		edited.perform(edited.action(MathcadNodeManager.getString("mathcad.label.edit")));
		// Polls until the file exists and is not empty; the class timeout of 60 seconds bounds the
		// wait.
		while (!opened.isFile() || opened.length() == 0)
			Thread.sleep(50);
		// The trailing newline comes from echo, and the canonical path makes the two forms of the
		// worksheet path comparable.
		assertEquals(new File(node.getWorksheet()).getCanonicalPath() + "\n", Files.readString(opened.toPath()));
	}
}
