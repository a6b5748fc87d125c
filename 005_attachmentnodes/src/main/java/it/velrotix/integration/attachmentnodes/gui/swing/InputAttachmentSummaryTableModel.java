/*
 * Presents the input attachment nodes of the current workflow geometry as a two-column table:
 * column 0 holds the node name and column 1 the attachment file name, both handled as strings.
 * Rows map to nodes through the inherited nodeAt, while belongs and belongingNodes define which
 * nodes the base model tracks. setValueAt writes edits straight to the node and turns a vetoed
 * rename into an IllegalArgumentException, which the summary panel's table shows in a dialog. The
 * localized-string accessors just delegate to getValueAt and setValueAt.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.InputAttachmentNode;
import it.velrotix.procint.workflow.gui.swing.SummaryAbstractTableModel;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.WorkflowUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * SummaryTableModel for the {@link InputAttachmentNode}s in the current WorkflowProject.
 * 
 * @see it.velrotix.workflow.library.SummaryTableModel
 */
public class InputAttachmentSummaryTableModel extends SummaryAbstractTableModel<InputAttachmentNode>
implements Comparator<Integer> {
	/**
	 * The summary panel uses these indices to pick renderers and editors; COLUMN_COUNT must stay
	 * equal to the length of columnNames.
	 */
	public static final int        NAME_INDEX          = 0;
	public static final int        DEFAULT_VALUE_INDEX    = 1;
	public static final int        COLUMN_COUNT        = 2;
	
	private static final String NAME_LABEL = AttachmentNodesUtils.getString(
	"modeler.editors.inputattachmentnode.name");
	private static final String DEFAULT_VALUE_LABEL = AttachmentNodesUtils.getString(
	"modeler.editors.inputattachmentnode.default.label");
	
	private static final String NODE_NAME_CHANGE_VETOED = WorkflowUtils.getString(
	"node.name.change.vetoed");

	/**
	 * Filled in the constructor from the index constants. getColumnName indexes it directly, so a
	 * column outside 0..1 throws ArrayIndexOutOfBoundsException rather than the
	 * IllegalArgumentException thrown by the other methods.
	 */
	private final String[] columnNames = new String[2];


	/**
	 * Constructor.
	 */
	public InputAttachmentSummaryTableModel() {
		// Headers
		columnNames[NAME_INDEX] = NAME_LABEL;
		columnNames[DEFAULT_VALUE_INDEX] = DEFAULT_VALUE_LABEL;
	}


	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#belongs(it.velrotix.workflow.Node)
	 */
	@Override
	public boolean belongs(Node node) {
		return node instanceof InputAttachmentNode;
	}

	@Override
	public Collection<Node> belongingNodes() {
		return getWorkflowGeometry().getNodeSet(InputAttachmentNode.class);
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		InputAttachmentNode node = nodeAt(rowIndex);
		Object result = null;
		switch (columnIndex) {
		case NAME_INDEX:
			result = node.getName();
			break;
		case DEFAULT_VALUE_INDEX:
			result = node.getAttachmentFileName();
			break;
		default:
			throw new IllegalArgumentException("Column index out of bounds: " + columnIndex);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}


	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<String> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case NAME_INDEX:
			return String.class;
		case DEFAULT_VALUE_INDEX:
			return String.class;
		default:
			throw new IllegalArgumentException("Column index out of bounds: " +
					columnIndex);
		}
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#isCellEditable(
	 * int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		boolean editable = false;
		// When the project is not editable every cell is read-only and the column index is not
		// checked at all. When it is editable, both columns are editable and an unknown index
		// throws.
		if (getWorkflowProject().isEditable()) {
			switch (columnIndex) {
			case NAME_INDEX:
				editable = true;
				break;
			case DEFAULT_VALUE_INDEX:
				editable = true;
				break;
			default:
				throw new IllegalArgumentException("Column index out of bounds: " +
						columnIndex);
			}
		}
		return editable;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#setValueAt(
	 * java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		InputAttachmentNode node = nodeAt(rowIndex);

		switch (columnIndex) {
		case NAME_INDEX:
			String name = (String) aValue;
			// An unchanged name skips setName entirely, so no veto check runs. A
			// WorkflowModelVetoException from setName is rethrown unchecked with the localized
			// vetoed message and the original as its cause.
			if (!node.getName().equals(name)) {
				try {
					node.setName(name);
				} catch (WorkflowModelVetoException ex) {
					throw new IllegalArgumentException(NODE_NAME_CHANGE_VETOED, ex);
				}
			}
			break;
		case DEFAULT_VALUE_INDEX:
			// The file name is written when the node has none yet or the value differs. For
			// example, a node holding "a.pdf" edited to "a.pdf" is left alone, while a node
			// holding null accepts any value, null included.
			String defValue = (String) aValue;
			//If the current attachment name is the same I do not need to
			// update a file attach it to node again so...
			if (	node.getAttachmentFileName() == null ||
					!node.getAttachmentFileName().equals(defValue)		)
				node.setAttachmentFileName(defValue);
			
			break;
		default:
			throw new IllegalArgumentException("Column index out of bounds: " +
					columnIndex);
		}
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#getValueAsLocalizedStringAt(
	 *  int, int)
	 */
	@Override
	public String getValueAsLocalizedStringAt(int rowIndex,
			int columnIndex) {
		// The cast holds because both columns return the node's String name or file name, possibly
		// null.
		return (String) getValueAt(rowIndex, columnIndex);
	}
	
	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#setValueAsLocalizedStringAt(
	 *  java.lang.String, int, int)
	 */
	@Override
	public void setValueAsLocalizedStringAt(String aValue, int rowIndex,
		int columnIndex) {
		setValueAt(aValue, rowIndex, columnIndex);
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#getIndexColumnName()
	 */
	@Override
	public String getIndexColumnName() {
		// The name column serves as the index column.
		return NAME_LABEL;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.library.SummaryTableModel#newNode()
	 */
	@Override
	public InputAttachmentNode newNode(Map<String, String> properties,
			int subsystem, int x, int y) {
		// Creates the node in the current workflow geometry at the given subsystem and x, y
		// position.
		return new InputAttachmentNode(getWorkflowGeometry(), subsystem, x, y);
	}
}
