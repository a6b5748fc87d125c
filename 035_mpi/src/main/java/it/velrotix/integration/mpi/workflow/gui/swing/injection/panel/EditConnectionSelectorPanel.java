/*
 * Shows the existing links between input-vector nodes and injection points as a table with one row
 * per link, so the user can pick a link to go on with, go back, or delete it. updatePanel rebuilds
 * the table from model.getConnectionsMap() on each call and reselects the row whose node name
 * matches the model's selected node. The row listener passes a picked row to the controller and
 * the model and writes an info message. The buttons act on the shared model and view, and a
 * deletion ends by calling updatePanel again.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection.panel;

import com.jidesoft.swing.JideSplitPane;

import it.velrotix.integration.mpi.workflow.gui.swing.editableparameter.InjectionPointEditableParameterDetails;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionControl;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionModel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionView;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.ModelListener;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.FontUtils;
import it.velrotix.util.swing.CellResizableTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class EditConnectionSelectorPanel extends SelectorPanel implements
		 ModelListener { 
	
	public static final String KEY = "editConnectionSelector";

	private static final Icon HEADER_CONNECTION_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.header_old_connect");
	
	private static final Icon BUTTON_DELETE_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.button.delete");

	private static final String PANEL_TITLE = MPINodeManager.getString("mpi.injection.oldc.title");

	private static final String PANEL_SUBTITLE = MPINodeManager
			.getString("mpi.injection.oldc.subtitle");

	private static final String PANEL_CONNECTION_TITLE = MPINodeManager
			.getString("mpi.injection.oldc.panel.connection");

	private static final String BUTTON_DELETE_LABEL = MPINodeManager
			.getString("mpi.injection.oldc.button.delete");
	
	private static final String PANEL_ACTION_TITLE = MPINodeManager
			.getString("mpi.injection.oldc.button.action");
	
	private static final String MESSAGE_NO_CONNECTION = MPINodeManager
			.getString("mpi.injection.oldc.message.empty"); 
	
	private static final String INFO_PANEL_LABEL = MPINodeManager
			.getString("mpi.injection.oldc.panel.info");

	private static final String BUTTON_DELETE_TOOLTIP = MPINodeManager
			.getString("mpi.injection.oldc.message.delete");


	/**
	 * Each updatePanel call replaces this with a new table. The instance built in initView only
	 * fills the panel until then, so the back button's clearSelection acts on whichever table was
	 * built last.
	 */
	CellResizableTable table;

	private JPanel tablePanel;
	
	private JButton deleteConnectionButton;
	

	public EditConnectionSelectorPanel(MPIInjectionModel model,
			MPIInjectionView view, MPIInjectionControl controller) {
		super(model, view, controller);
		initView();
	}

	/**
	 * Reads column 1, the injection point name, of the given row straight from the table model,
	 * with no view-to-model index conversion.
	 */
	public String getSelectedInjectionPoint(int rowIndex) {
		return table.getModel().getValueAt(rowIndex, 1).toString();
	}

	/**
	 * Reads column 0, the input-vector node name, of the given row.
	 */
	public String getSelectedNode(int rowIndex) {
		return table.getModel().getValueAt(rowIndex, 0).toString();
	}

	/**
	 * Read-only two-column model over a fixed array whose rows are {node name, injection point
	 * name}, as filled by updatePanel.
	 */
	private class EditConnectionTableModel extends AbstractTableModel {
		private static final String NODE_NAME = "node";

		private static final String INJ_NAME = "inj";

		private String data[][];

		/**
		 * These names also become the default column identifiers, so the getColumn("node") and
		 * getColumn("inj") lookups in updatePanel depend on them keeping these values.
		 */
		private String[] columnNames = { NODE_NAME, INJ_NAME };

		public EditConnectionTableModel(String[][] data) {
			this.data = data;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			// A null array gives zero rows; updatePanel passes a non-null array, which has length
			// 0 when there are no links.
			return data == null ? 0 : data.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return data[rowIndex][columnIndex];
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}
	}

	protected void initView() {
		super.initView();
		
		// Adds the inherited back and next buttons that ActionButtonListener dispatches on.
		addControls(BACK_LABEL, NEXT_LABEL);
		addHeader(PANEL_TITLE, PANEL_SUBTITLE, HEADER_CONNECTION_ICON);

		// choice button listener
		nextButton.addActionListener(new ActionButtonListener()); 
		// Each button gets its own ActionButtonListener, but every instance checks the event
		// source, so one class serves next, back and delete.
		backButton.addActionListener(new ActionButtonListener());

		// Stays on screen only until the first updatePanel, which clears tablePanel and adds a
		// filled table.
		table = new CellResizableTable();

		JPanel selectionPanel = new JPanel(new BorderLayout());
		selectionPanel
				.setBorder(BorderFactory.createCompoundBorder(BorderFactory
						.createTitledBorder(BorderFactory.createLineBorder(
								DARK_LINE_COLOR, 1), PANEL_CONNECTION_TITLE),
						BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		JPanel actionPanel = new JPanel(new GridBagLayout());
		actionPanel
				.setBorder(BorderFactory.createCompoundBorder(BorderFactory
						.createTitledBorder(BorderFactory.createLineBorder(
								DARK_LINE_COLOR, 1), PANEL_ACTION_TITLE),
						BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		tablePanel = new JPanel(new GridBagLayout());
		tablePanel.add(table, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		JPanel detailPanel = new JPanel(new GridBagLayout());
		detailPanel
				.setBorder(BorderFactory.createCompoundBorder(BorderFactory
						.createTitledBorder(BorderFactory.createLineBorder(
								DARK_LINE_COLOR, 1), INFO_PANEL_LABEL),
						BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// infoScrollPane and infoTextPane are inherited; the detail box shows them.
		infoScrollPane.setViewportView(infoTextPane);
		detailPanel.add(infoScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

		JScrollPane selectionScroll = new JScrollPane(tablePanel);
		selectionScroll.setBorder(BorderFactory.createEmptyBorder());

		selectionPanel.add(selectionScroll, BorderLayout.CENTER);

		deleteConnectionButton = new JButton(BUTTON_DELETE_LABEL, BUTTON_DELETE_ICON);
		deleteConnectionButton.addActionListener(new ActionButtonListener());
		deleteConnectionButton.addMouseListener(new InteractiveButtonMouseListener());
		deleteConnectionButton.setFont(FontUtils.getFont(12));
		actionPanel.add(deleteConnectionButton, new GridBagConstraints(0, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		JPanel centralLeftPanel = new JPanel(new GridBagLayout());
		JPanel centralRightPanel = new JPanel(new GridBagLayout());
               
		centralLeftPanel.add(selectionPanel, new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		
		// A y weight of 0 keeps the action box at its preferred height, and the detail box below
		// it, with y weight 1, takes the remaining height.
		centralRightPanel.add(actionPanel, new GridBagConstraints(0, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		centralRightPanel.add(detailPanel, new GridBagConstraints(0, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		JideSplitPane splitPane = new JideSplitPane(
				JideSplitPane.HORIZONTAL_SPLIT);
		splitPane.setDividerSize(3);
		splitPane.setShowGripper(true);
		splitPane.addPane(centralLeftPanel);
		splitPane.addPane(centralRightPanel);
		splitPane.setContinuousLayout(true);
		splitPane.setProportionalLayout(true);
		// The left side, holding the link list, gets 60% of the width, and the proportion holds as
		// the split pane resizes.
		splitPane.setProportions(new double[] { 0.6 });

		this.add(splitPane, BorderLayout.CENTER);
		
	}


	// actions on buttons

	public class ActionButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource().equals(nextButton)) {
				// Moves to the view registered as pointSelector and keeps the current selection in
				// the model.
				view.show("pointSelector");
			}
			if (evt.getSource().equals(backButton)) {
				// Drops the selection in the model and also in the table before going back.
				model.resetPointSelection();
				model.resetNodeSelection();
				table.clearSelection();
				view.showBack();
			}
			if (evt.getSource().equals(deleteConnectionButton)) {
				model.removeConnection();
				// This reset runs while getSelectedInjectionPoint still returns the deleted link's
				// point, before resetPointSelection is called.
				model.getSelectedInjectionPoint().reset();
				model.resetPointSelection(); 
				model.resetNodeSelection();
				// Rebuilds the table so the removed link disappears and the button states are
				// worked out again.
				updatePanel();
			} 
		} 
	} 
	
	private class InteractiveButtonMouseListener implements MouseListener {

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
			if (e.getSource().equals(deleteConnectionButton)) {
				// The tooltip is shown only when the pointer enters the delete button.
				addTooltip(BUTTON_DELETE_TOOLTIP);
			} 
		} 

		public void mouseExited(MouseEvent e) {
			// Removes the tooltip on any exit without checking the source.
			removeTooltip(); 
		} 

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

	}

	public class EditConnectionTableListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			try {
				// Skips the intermediate events sent while a selection is still changing, so the
				// model is updated once for each final selection.
				if (e.getValueIsAdjusting()) {
					return; 
				} 
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (!lsm.isSelectionEmpty()) {
					// In single-selection mode the minimum index is the one selected row.
					int selectedRow = lsm.getMinSelectionIndex();
					String pointName = getSelectedInjectionPoint(selectedRow);
					String vectorNodeName = getSelectedNode(selectedRow);
					// The controller is told first, then the model gets the point and node names.
					// The buttons follow model.hasPointSelection() rather than the table's own
					// selection.
					control.setSelectedInjectionOnMPI(pointName);
					model.setSelectedInjection(pointName);
					model.setSelectedNode(vectorNodeName);
					nextButton.setEnabled(model.hasPointSelection());
					deleteConnectionButton.setEnabled(model.hasPointSelection());
					model.resetMessage();
					model.appendMessage(
							"The input vector \""
									+ model.getSelectionNode().getName()
									+ "\" is connected with the injection point \""
									+ model.getSelectedInjectionPoint()
											.getName() + "\"");
				}
			} catch (Exception exception) {
				// Any exception is printed and swallowed, so it does not spread out of the
				// selection event.
				exception.printStackTrace();
			}
		}
	}
    
//	 This method finds the column's max width (in pixel) plus given margin values
	private void packColumn(JTable table, int vColIndex, int marginH, int marginV) {
	    DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();
	    TableColumn col = colModel.getColumn(vColIndex);
	    int width = 0;
	    int height = 0;
	    
	    // Get width of column header plus its margin value
	    TableCellRenderer renderer = col.getHeaderRenderer();
	    // Columns with no header renderer of their own fall back to the table header's default
	    // renderer.
	    if (renderer == null) {
	    	renderer = table.getTableHeader().getDefaultRenderer();
	    } 
	    Component comp = renderer.getTableCellRendererComponent(
	        table, col.getHeaderValue(), false, false, 0, 0);
	    width = comp.getPreferredSize().width;
        height = comp.getPreferredSize().height;

	    // Get maximum width of column data
	    for (int r=0; r<table.getRowCount(); r++) {
	        // Measures each cell with the renderer actually used for it, so the sizes of
	        // NodeTableRenderer and ParameterTableRenderer count.
	        renderer = table.getCellRenderer(r, vColIndex);
	        comp = renderer.getTableCellRendererComponent(
	        		table, table.getValueAt(r, vColIndex), false, false, r, vColIndex);
	        width = Math.max(width, comp.getPreferredSize().width);
	        height = Math.max(height, comp.getPreferredSize().height);
	    }

	    // Add margin
	    width += 2*marginH;
	    // The margins are added on both sides. For example, with a header 40 wide, cells 60 and 90
	    // wide and marginH 5, the width is max(40,60,90)+10 = 100.
	    height += 2*marginV;

	    // Set the width and the row height
	    col.setPreferredWidth(width);
	    // Row height applies to the whole table, so each call overwrites the last. After the two
	    // calls in updatePanel, the height measured for column 1 is the one kept.
	    table.setRowHeight(height);
	}
	
	/**
	 * One panel instance draws every cell of the node column, and each call resets its text,
	 * colours and radio button, so nothing carries over between rows.
	 */
	class NodeTableRenderer extends JPanel implements TableCellRenderer {  
		
		private JLabel label = new JLabel(SelectorPanel.VECTOR_ICON);
		
		private JRadioButton radioButton;
		
		
	    public NodeTableRenderer () {
	            super();
	            label.setHorizontalAlignment(SwingConstants.LEFT);
	            label.setOpaque(true);
	            radioButton = new JRadioButton();
	            setLayout(new GridBagLayout());
	            add(radioButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
						GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
	            // The ipady of 80 adds vertical padding to the label's preferred height.
	            add(label, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 2, 80));
	    }

	    /**
	     * Returns this cell attached to the given table.
	     * @return this cell.
	     */
	    public Component getTableCellRendererComponent(JTable table, Object
	            value, boolean isSelected, boolean hasFocus, int row, int column) {
	    	label.setText(value.toString());
	    	label.setBackground(isSelected ? LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR
					: LookAndFeelUtils.CONTROL_COLOR);
			label.setForeground(isSelected ? LookAndFeelUtils.TEXT_HIGHLIGHT_TEXT_COLOR
					: LookAndFeelUtils.TEXT_TEXT_COLOR);
			// The radio button mirrors the row's selection, marking which single link is chosen.
			radioButton.setSelected(isSelected);
	        return this;
	    }
	    
	    
	}
	
	/**
	 * Draws each injection point cell as its name followed by a small cube icon, reusing one panel
	 * for all rows.
	 */
	class ParameterTableRenderer extends JPanel implements TableCellRenderer {  
		
		JLabel label = new JLabel();
		
		JLabel button;
		
		public ParameterTableRenderer () {
            super();
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder());
            button = new JLabel(InjectionPointEditableParameterDetails.SMALL_CUBE_ICON);
            button.setOpaque(true);
            setLayout(new GridBagLayout());
            add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_START,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 80, 0));
            add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_END,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 2, 0));
		} 

		public Component getTableCellRendererComponent(JTable table, Object
	            value, boolean isSelected, boolean hasFocus, int row, int column) {
			
			label.setText(value.toString());
			label.setBackground(isSelected ? LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR
					: LookAndFeelUtils.WINDOW_COLOR);
			label.setForeground(isSelected ? LookAndFeelUtils.TEXT_HIGHLIGHT_TEXT_COLOR
					: LookAndFeelUtils.TEXT_TEXT_COLOR);
			// The icon's background follows the text label, so the whole cell highlights together.
			button.setBackground(isSelected ? LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR
					: LookAndFeelUtils.WINDOW_COLOR);
	        return this;
	    }
	}
	public void updatePanel() {
		super.updatePanel();
		tablePanel.removeAll();
		// The array is sized from the map before the loop. The counter i fills rows in key-set
		// iteration order, so row order follows the map.
		String[][] data = new String[model.getConnectionsMap().size()][2];
		int selectedIndex = -1;
		int i = 0;
		for (MPIInjectionNode node : model.getConnectionsMap().keySet()) {
			data[i][0] = node.getName();
			// The second column holds the name of the injection point that the node maps to.
			data[i][1] = model.getConnectionsMap().get(node).getName();
			// Matches by name, the same identity MPIInjectionNode.equals uses. For example, with
			// keys A, B, C in that order and B selected, selectedIndex becomes 1.
			if (model.getSelectionNode() != null) {
				if (node.getName().equals(model.getSelectionNode().getName())) {
					selectedIndex = i;
				} 
			}
			i++;
		}
		// A new table on each call; removeAll above has already dropped the old one from
		// tablePanel.
		table = new CellResizableTable(new EditConnectionTableModel(data));
		table.getColumn("node").setCellRenderer(new NodeTableRenderer());
		table.getColumn("inj").setCellRenderer(new ParameterTableRenderer());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setBorder(BorderFactory
				.createLineBorder(LIGHT_LINE_COLOR));
		
		ListSelectionModel rowSM = table.getSelectionModel();
		// The listener is attached before the selection is restored below, so restoring it also
		// runs EditConnectionTableListener and updates the controller and the model.
		rowSM.addListSelectionListener(new EditConnectionTableListener());
	
		// i is reused here as the column index, to size both columns with a 5 pixel horizontal
		// margin.
		for (i = 0;i<2;i++) { 
			packColumn(table, i, 5, 0);
		} 
		tablePanel.add(table);
		if (selectedIndex != -1) {
			ListSelectionModel selectionModel = table.getSelectionModel();
			selectionModel.setSelectionInterval(0, selectedIndex); 
			// resetMessage drops the message the listener has just written, so the text appears
			// only once.
			model.resetMessage();
			model.appendMessage(
					"The input vector \""
							+ model.getSelectionNode().getName()
							+ "\" is connected with the injection point \""
							+ model.getSelectedInjectionPoint().getName()
							+ "\"");
		}
		
		// Both buttons need a selected row, so they start disabled when no row was restored.
		deleteConnectionButton.setEnabled(!table.getSelectionModel().isSelectionEmpty());
		nextButton.setEnabled(!table.getSelectionModel().isSelectionEmpty());
		// With no links the table has zero rows, and this grey label is added next to it.
		if (model.getConnectionsMap().keySet().isEmpty()) { 
			JLabel label = new JLabel(MESSAGE_NO_CONNECTION);
			label.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
			tablePanel.add(label);
		} 
		// tablePanel's children have changed, so a new layout and repaint are needed to show the
		// new table.
		tablePanel.revalidate(); 
		tablePanel.repaint();
	} 
}
