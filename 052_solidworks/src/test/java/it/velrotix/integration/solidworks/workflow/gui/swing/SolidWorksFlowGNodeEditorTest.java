/*
 * Opens the SolidWorks Flow Simulation node editor on a fresh node whose document is a small part
 * file. One test checks that OK keeps the node's settings. The other checks that Edit Document
 * ends with the viewer program named by VISUAL receiving the part's path. whenShown registers the
 * dialog handler before showDialog blocks. The class-level Timeout runs each test on its own
 * thread and fails it after 60 seconds.
 */
package it.velrotix.integration.solidworks.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.solidworks.workflow.SolidWorksFlowNode;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksFlowNodeManager;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.swing.SwingUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SolidWorks Flow Simulation editor as the host opens it on Windows (see the pom), under Xvfb: OK saving the node,
 * and Edit Document, whose driver sw.bat (by the stand-in cmd) starts the preferences' SLDWORKS.exe of stubs/bin on
 * the document; it shows it in the program VISUAL names (target/viewer, which this test writes).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SolidWorksFlowGNodeEditorTest
{
	@TempDir
	Path dir;

	private EditedNode<SolidWorksFlowNode> edited;

	/**
	 * The editor and node are rebuilt before each test, so settings from one test do not carry
	 * into the next.
	 */
	@BeforeEach
	void createNode() throws Exception
	{
		edited = new EditedNode<>(SolidWorksNodeManager.class.getResource("/it/velrotix/integration/solidworks/nodemanagers.list"),
			dir.toFile(), geometry -> new SolidWorksFlowNode(geometry, 0, 0, 0));
		// The document is a minimal part with one equation and a box.
		edited.node.setDocument(Files.writeString(dir.resolve("pipe.sldprt"), "\"d\" = 50\nBox = 1, 1, 1\n").toUri());
	}

	@Test
	void okSavesTheNode()
	{
		// This is set before the dialog opens, so the check below shows that OK keeps it rather
		// than resetting it.
		edited.node.setStoreInDir(true);
		whenShown(edited.editor.getTitle(), dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals(dir.resolve("pipe.sldprt").toUri(), edited.node.getDocumentFile());
		assertTrue(edited.node.isStoreInDir());
	}

	@Test
	void editDocumentOpensItInTheSolidWorksOfThePreferences() throws Exception
	{
		// These preferences are static and shared, and the executable path stays set after this
		// test.
		for (Category category : SolidWorksFlowNodeManager.getNodePreferences().getCategories())
			for (Iterator<Property> i = category.properties(); i.hasNext();)
			{
				Property property = i.next();
				if (property.getId().equals("solidworks.process.flowsimulation.exe"))
					property.setValueAsText(new File(System.getProperty("velrotix.bin"), "SLDWORKS.exe").getAbsolutePath());
			}
		// The VISUAL environment variable must be set; otherwise new File(null) throws
		// NullPointerException.
		File viewer = new File(System.getenv("VISUAL"));
		// The script writes its first argument, plus echo's newline, to a file named after itself
		// with ".opened" appended.
		Files.writeString(viewer.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.opened\"\n");
		viewer.setExecutable(true);
		File opened = new File(viewer.getPath() + ".opened");
		// Any file left by an earlier run is removed so it cannot satisfy the wait below.
		opened.delete();
		edited.perform(edited.action(SolidWorksNodeManager.getString("solidworksflow.label.edit.document")));
		// The loop waits until the file exists and is non-empty. Only the 60-second class timeout
		// bounds it.
		while (!opened.isFile() || opened.length() == 0)
			Thread.sleep(50);
		// The expected value is the canonical path plus the newline that echo adds.
		assertEquals(dir.resolve("pipe.sldprt").toFile().getCanonicalPath() + "\n", Files.readString(opened.toPath()));
	}
}
