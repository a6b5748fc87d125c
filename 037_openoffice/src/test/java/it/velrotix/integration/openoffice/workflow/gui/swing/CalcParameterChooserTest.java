/*
 * Checks the XML that the Calc parameter chooser's introspection returns for a node read with two
 * configured cells. A dialog handler is registered first: it clicks OK on the progress dialog once
 * the introspection file exists and OK is enabled. An editor is then built on the node's workflow
 * and placed in a frame, which is disposed whatever the outcome. The asserts read the returned
 * element's INPUT_INTRO part, both workbook-level and per sheet, and its OUTPUT_INTRO part.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import static it.velrotix.integration.utils.EditorDialogs.find;
import static it.velrotix.integration.utils.EditorDialogs.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import it.velrotix.integration.openoffice.job.CalcIntegrationTest;
import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.WorkflowModel;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** The Calc parameter chooser's introspection, run by the real LibreOffice on the workflow's workbook, under Xvfb. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CalcParameterChooserTest
{
	@TempDir
	Path dir;

	@Test
	void listsTheNamedRangesWithTheConfiguredCells() throws Exception
	{
		CalcNode node = CalcIntegrationTest.readNode(dir, 1, "Model.$B2", "Model.$B10");
		File result = new File(node.getUsrDataDir(), Introspector.INTRO_FILE_NAME);
		// Registered before loadIntrospection, which brings up the dialog. The predicate also
		// waits for the result file and an enabled OK, so OK is never clicked while the run is
		// still going.
		whenShown(dialog -> IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.message.perform")
			.equals(dialog.getTitle()) && result.isFile() && find(dialog, JButton.class, SwingUtils.OK_LABEL).isEnabled(),
			dialog -> find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick());
		JFrame frame = new JFrame();
		WorkflowEditor editor = new WorkflowEditor(new WorkflowModel((DefaultWorkflowGeometry) node.getWorkflowGeometry()), null);
		frame.add(editor);
		Element intro;
		// The frame is disposed in finally so a failed or timed-out introspection leaves no window
		// behind.
		try
		{
			intro = new CalcParameterChooser(new CalcDecorator(), node, editor).loadIntrospection(true);
		}
		finally
		{
			frame.dispose();
		}
		// Workbook-wide named ranges sit under WORKBOOK. grid is expected as a matrix, and total
		// as a scalar that accepts strings.
		Element input = XMLUtils.getChildElementByTagName(intro, "INPUT_INTRO");
		Element workbook = XMLUtils.getChildElementByTagName(input, "WORKBOOK");
		assertEquals("matrix", XMLUtils.getChildElementByAttributeValue(workbook, "PARAMETER", "name", "grid")
			.getAttribute("datatype"));
		assertEquals("scalar;string", XMLUtils.getChildElementByAttributeValue(workbook, "PARAMETER", "name", "total")
			.getAttribute("datatype"));
		// Sheet-level ranges sit under SHEET elements, so the row range Model.$B3:$F3 must come
		// out as a vector.
		Element model = XMLUtils.getChildElementByAttributeValue(input, "SHEET", "name", "Model");
		assertEquals("vector", XMLUtils.getChildElementByAttributeValue(model, "PARAMETER", "name", "Model.$B3:$F3")
			.getAttribute("datatype"));
		// On the output side, a cell's label is its address without the sheet prefix.
		Element output = XMLUtils.getChildElementByAttributeValue(
			XMLUtils.getChildElementByTagName(intro, "OUTPUT_INTRO"), "SHEET", "name", "Model");
		assertEquals("$B8", XMLUtils.getChildElementByAttributeValue(output, "PARAMETER", "name", "Model.$B8")
			.getAttribute("label"));
	}
}
