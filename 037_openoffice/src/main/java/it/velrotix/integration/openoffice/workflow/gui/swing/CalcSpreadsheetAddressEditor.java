/*
 * Table cell editor for a spreadsheet address property, offering three ways to set it: typing in
 * the text field, a manual dialog behind the "..." button, and interactive range selection in
 * Calc, opened through OpenOfficeUtils. getTableCellEditorComponent or setProp must run first,
 * because every other path reads prop. Interactive selection is asynchronous: interactiveSelection
 * opens the document and starts Calc's range selection. Calc later calls done or aborted, which
 * close the document held in xSpreadsheetComponent and end the table edit.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.RangeSelectionEvent;
import com.sun.star.sheet.XRangeSelection;
import com.sun.star.sheet.XRangeSelectionChangeListener;
import com.sun.star.sheet.XRangeSelectionListener;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheetView;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseable;

import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.openoffice.OpenOfficeUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.SpreadsheetAddress;
import it.velrotix.util.props.SpreadsheetAddressProperty;
import it.velrotix.util.props.editor.SpreadsheetAddressPropertyEditor;
import it.velrotix.util.swing.AutoSelectJTextField;
import it.velrotix.util.swing.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

/** This class is responsible for editing and interactively selecting spreadsheet address. */
public class CalcSpreadsheetAddressEditor extends AbstractCellEditor
implements TableCellEditor, ActionListener, XRangeSelectionChangeListener, XRangeSelectionListener {

	private static final String SELECT_CELL_LABEL = CalcNodeManager.getString("calc.editor.selectcell");

	private static final String INTERACTIVE_SELECTION_TOOLTIP = CalcNodeManager.getString("calc.editor.interactive.selection.tooltip");
	private static final String MANUAL_EDITING_TOOLTIP = CalcNodeManager.getString("calc.editor.manual.editing.tooltip");

	private static final Logger LOGGER = Logger.getLogger(CalcSpreadsheetAddressEditor.class.getName());


	private JPanel component;
	private AutoSelectJTextField textField;
	private SpreadsheetAddressProperty prop;
	private JButton button;
	private JButton interactiveButton;
	private JTable table;

	private int serverPort;
	private File spreadsheet;
	/**
	 * Document opened for the current interactive selection. It is non-null only from a successful
	 * open until endRangeSelection closes it and resets the field.
	 */
	private XComponent xSpreadsheetComponent;

	public CalcSpreadsheetAddressEditor(int port, File spreadsheet) {
		super();
		this.serverPort = port;
		this.spreadsheet = spreadsheet;
		// Key bindings reaching the panel are handed to the text field as if it had focus, so keys
		// the table routes to the editor land in the field.
		component = new JPanel() {
			@Override
			protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
				return textField.processKeyBinding(ks, e, WHEN_FOCUSED, pressed);
			}

			// Repainting after layout makes the panel redraw once getTableCellEditorComponent
			// invalidates it for a new cell.
			@Override
			public void validate() {
				super.validate();
				repaint();
			}
		};
		button = new JButton("...");
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(this);
		button.setOpaque(false);
		// The buttons never take focus, so keyboard focus stays in the text field, which handles
		// Enter.
		button.setFocusable(false);
		button.setToolTipText(MANUAL_EDITING_TOOLTIP);
		interactiveButton = new JButton(SwingUtils.ICON_EDIT_SMALL);
		interactiveButton.setMargin(new Insets(0, 0, 0, 0));
		interactiveButton.addActionListener(this);
		interactiveButton.setOpaque(false);
		interactiveButton.setFocusable(false);
		interactiveButton.setToolTipText(INTERACTIVE_SELECTION_TOOLTIP);
		textField = new AutoSelectJTextField();
		// Enter in the field fires an action event, which actionPerformed turns into
		// fireEditingStopped.
		textField.addActionListener(this);

		// Swing setting.
		textField.setBorder(BorderFactory.createEmptyBorder());
		component.setBackground(textField.getBackground());
		component.setLayout(new GridBagLayout());
		// The field has weight 1 and fills both ways, while the buttons have weight 0 and stretch
		// only vertically, so extra width goes to the field.
		component.add(textField, new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 0, 0));
		component.add(button, new GridBagConstraints(1, 0, 1, 1, 0, 1,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 
				new Insets(0, 0, 0, 0), 0, 0));
		component.add(interactiveButton, new GridBagConstraints(2, 0, 1, 1, 0, 1,
				GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, 
				new Insets(0, 0, 0, 0), 0, 0));
	}


	/**
	 * TableCellEditor methods
	 */

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == textField) {
			fireEditingStopped();
		} else if (e.getSource() == button) {
			// The dialog is seeded with the current worksheet, cell and end cell. The field text
			// is replaced with the encoded address only when showEditor returns 1, and editing
			// stops either way, committing whatever the field then holds.
			SpreadsheetAddressPropertyEditor.SpreadsheetAddressDialog dialog =
				new SpreadsheetAddressPropertyEditor.SpreadsheetAddressDialog(prop.getLabel());
			dialog.setWorksheet(prop.getWorksheet());
			dialog.setCell(prop.getCell());
			dialog.setEndCell(prop.getEndCell());
			int result = dialog.showEditor(table);
			if (result == 1) {
				textField.setText(SpreadsheetAddress.encode(prop.getSpreadsheet(),
						dialog.getWorksheet(), dialog.getCell(), dialog.getEndCell()));
			}
			fireEditingStopped();
		} else if (e.getSource() == interactiveButton){
			// Editing is not stopped here; done or aborted end it once Calc reports back.
			interactiveSelection();
		}
	}

	@Override
	public Object getCellEditorValue() {
		// One leading "$" is dropped before building the value, so "$A$1" becomes "A$1"; the
		// result uses prop's spreadsheet.
		String address = textField.getText();
		return new SpreadsheetAddress(prop.getSpreadsheet(),
				address.startsWith("$") ? address.substring(1) : address);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		this.table = table;
		// For a MultipleProperty only the first contained property is edited.
		if (value instanceof MultipleProperty) {
			MultipleProperty multipleProp = (MultipleProperty) value;
			prop = (SpreadsheetAddressProperty) multipleProp.getProperty(0);
		} else {
			prop = (SpreadsheetAddressProperty) value;
		}
		textField.setBackground(Color.ORANGE); // TODO include in constants
		SpreadsheetAddress address = prop.getValue();
		textField.setText(address == null ? "" : address.getAddress());
		textField.selectAll();
		// Interactive selection needs a spreadsheet file that exists on disk, checked again each
		// time a cell is edited.
		interactiveButton.setEnabled(spreadsheet != null && spreadsheet.exists());
		component.invalidate();
		return component;
	}

	public void setProp(SpreadsheetAddressProperty prop) {
		this.prop = prop;
	}

	private void interactiveSelection() {
		try {
			CalcNodeManager.getNodePreferences();

			//need to start or attach calc, and open the spreadsheet
			xSpreadsheetComponent = OpenOfficeUtils.getXSpreadsheetComponent(
					component, IOUtils.getIOTmp(), getServerPort(), spreadsheet);


			// The opened document is queried for its sheets and its current controller, and the
			// first sheet by element name is made active before selection starts.
			XSpreadsheetDocument xSpreadsheetDocument =
				UnoRuntime.queryInterface(
						XSpreadsheetDocument.class, xSpreadsheetComponent);
			XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();
			XModel xSpreadsheetModel = UnoRuntime.queryInterface(
					XModel.class, xSpreadsheetComponent);
			XController xSpreadsheetController = xSpreadsheetModel.getCurrentController();
			XSpreadsheetView xSpreadsheetView = UnoRuntime.queryInterface(
					XSpreadsheetView.class, xSpreadsheetController);
			// se non c'è il worksheet va bene comunque
			Object sheet = xSpreadsheets.getByName(xSpreadsheets.getElementNames()[0]);
			XSpreadsheet xSpreadsheet = UnoRuntime.queryInterface(
					XSpreadsheet.class, sheet);
			xSpreadsheetView.setActiveSheet(xSpreadsheet);

			// Both listeners are registered before startRangeSelection, which returns while the
			// user is still selecting in Calc; the result arrives through done or aborted.
			XRangeSelection xRangeSelection = UnoRuntime.queryInterface(
					XRangeSelection.class, xSpreadsheetController);
			xRangeSelection.addRangeSelectionChangeListener(this);
			xRangeSelection.addRangeSelectionListener(this);

			// The title joins the label with the property key, CloseOnMouseRelease false keeps the
			// selection running after the mouse is released, and InitialValue preloads the current
			// address.
			PropertyValue[] aArguments = new PropertyValue[3];
			aArguments[0] = new PropertyValue();
			aArguments[0].Name = "Title";
			aArguments[0].Value = SELECT_CELL_LABEL + " " + prop.getKey();
			aArguments[1] = new PropertyValue();
			aArguments[1].Name = "CloseOnMouseRelease";
			aArguments[1].Value = Boolean.FALSE;
			aArguments[2] = new PropertyValue();
			aArguments[2].Name = "InitialValue";
			// An empty value starts the selection from an empty address.
			aArguments[2].Value = prop.getValue() == null ? "" : prop.getValue().getAddress();
			xRangeSelection.startRangeSelection(aArguments);

		} catch (InvocationTargetException ex) {
			// The document is closed only if it had been opened. This branch shows the wrapped
			// cause rather than the wrapper exception.
			if (xSpreadsheetComponent != null) endRangeSelection();
			LOGGER.log(Level.WARNING, ex.toString(), ex);
			SwingUtils.showErrorMessage(
					component, ex.getCause().toString(), "Error");
		} catch (Exception ex) {
			if (xSpreadsheetComponent != null) endRangeSelection();
			LOGGER.log(Level.WARNING, ex.toString(), ex);
			SwingUtils.showErrorMessage(
					component, ex.toString(), "Error");
		}

	}

	/**
	 * Tries XCloseable.close(false) first; a CloseVetoException is logged and leaves the document
	 * open. Without XCloseable the document is disposed as an XComponent. The field is reset to
	 * null in every case.
	 */
	private void endRangeSelection() {
		XCloseable xCloseable = (XCloseable) OpenOfficeUtils.queryInterface(
				XCloseable.class, xSpreadsheetComponent);
		if (xCloseable != null) {
			try {
				xCloseable.close(false);
			} catch (CloseVetoException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		} else {
			XComponent xComp = (XComponent) OpenOfficeUtils.queryInterface(
					XComponent.class, xSpreadsheetComponent);
			xComp.dispose();
		}
		xSpreadsheetComponent = null;
	}


	/**
	 * XRangeSelectionChangeListener and XRangeSelectionListener methods
	 */

	public void disposing(EventObject eventObject) {
		// Nothing to do here: xSpreadsheetComponent is still available and
		// used to close spreadsheets.
	}

	/**
	 * Intermediate selection changes are ignored; only the final result in done is used.
	 */
	public void descriptorChanged(RangeSelectionEvent rangeSelectionEvent) {
	}

	/**
	 * The descriptor must be copied into the field before editing stops, because the table reads
	 * getCellEditorValue on stop.
	 */
	public void done(RangeSelectionEvent rangeSelectionEvent) {
		textField.setText(rangeSelectionEvent.RangeDescriptor);
		endRangeSelection();
		fireEditingStopped();
	}

	/**
	 * Cancelling the edit leaves prop's value as it was, after the document is closed.
	 */
	public void aborted(RangeSelectionEvent rangeSelectionEvent) {
		endRangeSelection();
		fireEditingCanceled();
	}

	/**
	 * Read by interactiveSelection, so a change applies from the next interactive selection.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	protected int getServerPort() {
		return serverPort;
	}

	/**
	 * getTableCellEditorComponent re-checks this file's existence, so a change applies from the
	 * next edited cell.
	 */
	public void setSpreadsheet(File spreadsheet) {
		this.spreadsheet = spreadsheet;
	}
}
