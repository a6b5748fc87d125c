/*
 * Opens the Excel node's editor as on Windows: the OS family property is set before each node is
 * built and cleared after each test. One test clicks OK in the dialog and checks that the fields
 * set beforehand are kept. The other runs the edit workbook action with excel.exe pointed at a
 * shell script that records its first argument.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.integration.utils.EditedNode;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.ShellEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Excel editor as the host opens it on Windows, under Xvfb: its dialog, and its edit workbook action with a
 * stand-in excel.exe that notes what it opens.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ExcelGNodeEditorTest
{
	@TempDir
	Path dir;

	private ExcelNode node;
	private EditedNode<ExcelNode> edited;

	@BeforeEach
	void createNode() throws Exception
	{
		// Set before EditedNode builds the node and its editor, so both see Windows as the OS
		// family.
		System.setProperty(ShellEnvironment.OS_FAMILY_PROPERTY, "Windows");
		edited = new EditedNode<>(ExcelNodeManager.class.getResource("/it/velrotix/integration/excel/nodemanagers.list"),
			dir.toFile(), geometry -> new ExcelNode(geometry, 0, 0, 0));
		node = edited.node;
		// A one-byte file gives the node a workbook path that exists on disk.
		node.setWorkbook(Files.write(dir.resolve("model.xlsx"), new byte[] { 1 }).toUri());
	}

	@AfterEach
	void clearOS()
	{
		System.clearProperty(ShellEnvironment.OS_FAMILY_PROPERTY);
		// Also cleared here, because editWorkbookOpensItInExcel sets it and system properties last
		// for the whole JVM.
		System.clearProperty("velrotix.program.excel.exe");
	}

	@Test
	void okSavesTheNode()
	{
		node.setMacro("Recalc");
		node.setFormulaCalculationMode(2);
		node.setExitAddress(new SpreadsheetAddress(2, "Out!$B$7"));
		node.setExceptionPortValue(4);
		// The first lambda waits for a dialog that has an OK button, and the second clicks that
		// button; showDialog then returns true.
		whenShown(dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL) != null,
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		assertTrue(edited.showDialog());
		assertEquals("Recalc", node.getMacro());
		assertEquals(2, node.getFormulaCalculationMode());
		assertEquals("Out!$B$7", node.getExitAddress().getAddress());
		assertEquals(4, node.getExceptionPortValue());
	}

	@Test
	void editWorkbookOpensItInExcel() throws Exception
	{
		File excel = dir.resolve("excel.exe").toFile();
		// The script writes its first argument, the file it was asked to open, into
		// excel.exe.opened next to itself.
		Files.writeString(excel.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.opened\"\n");
		excel.setExecutable(true);
		System.setProperty("velrotix.program.excel.exe", excel.getPath());
		edited.perform(edited.action(ExcelNodeManager.getString("excel.label.edit.workbook")));
		File opened = new File(excel.getPath() + ".opened");
		// The file appears only after the launched script has run, so the loop polls until it
		// exists and holds text; the class timeout ends a wait that never finishes.
		while (!opened.isFile() || opened.length() == 0)
			Thread.sleep(50);
		// echo adds a newline after the canonical workbook path.
		assertEquals(new File(node.getWorkbook()).getCanonicalPath() + "\n", Files.readString(opened.toPath()));
	}
}
