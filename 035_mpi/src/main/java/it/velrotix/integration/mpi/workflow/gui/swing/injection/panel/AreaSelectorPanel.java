/*
 * A wizard step in the Swing injection workflow where the user imports a node area from MPI, shows
 * it again, resets it, and then moves on to the node builder. initView builds a horizontal split.
 * The left side holds the selected injection point's name and a read-only list of its nodes. The
 * right side holds the import, show and reset buttons, plus a detail area with a progress bar, an
 * abort button and an info pane. Button clicks are passed to the controller, which reports run
 * progress back through notifyRunStatus. The isRunning flag that notifyRunStatus stores is shared
 * with the hover listener, so tooltips are suppressed while a run is active.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection.panel;

import com.jidesoft.swing.JideSplitPane;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionControl;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionModel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionView;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.ModelListener;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.FontUtils;
import it.velrotix.util.swing.StatusProgressBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class AreaSelectorPanel extends SelectorPanel implements ModelListener {

	public static final String KEY = "areaSelector";
	
	/**
	 * Static labels are looked up through MPINodeManager once, when the class is initialised, and
	 * are shared by every instance.
	 */
	private static final String BUTTON_RESET_LABEL = MPINodeManager.getString("mpi.injection.area.button.reset");
	private static final String BUTTON_SHOW_LABEL = MPINodeManager.getString("mpi.injection.area.button.show");
	private static final String BUTTON_IMPORT_LABEL = MPINodeManager.getString("mpi.injection.area.button.import");
	private static final String BUTTON_ABORT_LABEL = MPINodeManager.getString("mpi.injection.area.button.abort");

	private static final String INTERACTIVE_PANEL_LABEL = MPINodeManager.getString("mpi.injection.area.panel.interactive");
	private static final String AREA_PANEL_LABEL = MPINodeManager.getString("mpi.injection.area.panel.area");
	private static final String INFO_PANEL_LABEL = MPINodeManager.getString("mpi.injection.area.panel.info");
	private static final String INJ_POINT_PANEL_LABEL = MPINodeManager.getString("mpi.injection.area.panel.point");
	
	private static final String AREA_TITLE_LABEL = MPINodeManager.getString("mpi.injection.area.title");
	private static final String AREA_SUBTITLE_LABEL = MPINodeManager.getString("mpi.injection.area.subtitle");
	private static final String INFO_IMPORT_1_LABEL = MPINodeManager.getString("mpi.injection.area.message.import.1");
	private static final String INFO_IMPORT_2_LABEL = MPINodeManager.getString("mpi.injection.area.message.import.2");
	private static final String INFO_IMPORT_3_LABEL = MPINodeManager.getString("mpi.injection.area.message.import.3");
	private static final String MESSAGE_SHOW = MPINodeManager.getString("mpi.injection.area.message.show");
	private static final String MESSAGE_RESET=  MPINodeManager.getString("mpi.injection.area.message.reset");
    
	/**
	 * Unlike the labels, icons are instance fields, so they are fetched again for each panel that
	 * is created.
	 */
	private final Icon HEADER_AREA_ICON = MPINodeManager.getIcon("mpi.icon.injection.header_area");
	private final Icon BUTTON_RESET_ICON = MPINodeManager.getIcon("mpi.icon.injection.reset_button");
	private final Icon BUTTON_SHOW_ICON = MPINodeManager.getIcon("mpi.icon.injection.show_button");
	private final Icon BUTTON_IMPORT_ICON = MPINodeManager.getIcon("mpi.icon.injection.button_out");
	private final Icon BUTTON_ABORT_ICON = MPINodeManager.getIcon("mpi.icon.injection.abort");
	private final Icon SMALL_CUBE = MPINodeManager.getIcon("mpi.icon.cube_small");
    
    private JTextArea injectionArea;
	private JLabel pointLabel;
	private JButton resetButton;
	private JButton showButton;
	private JButton abortButton;
	
	private StatusProgressBar progressBar;
	private JButton getButton;
	
	/**
	 * Written only by notifyRunStatus and read by the hover listener; true means a controller run
	 * is in progress.
	 */
	private boolean isRunning = false;
	
	public AreaSelectorPanel(MPIInjectionModel model, MPIInjectionView view, MPIInjectionControl controller) {
		super(model, view, controller);
		
		// The components built here are not available until this call returns; before that,
		// injectionArea, the buttons and progressBar are null.
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		
		// The header and the back/next controls are added before the listeners below are attached
		// to nextButton and backButton.
		addHeader(AREA_TITLE_LABEL, AREA_SUBTITLE_LABEL, HEADER_AREA_ICON);
		addControls(BACK_LABEL, NEXT_LABEL);
		nextButton.addActionListener(new ActionButtonListener());
		backButton.addActionListener(new ActionButtonListener());
		
		// main panels
		JPanel centralLeftPanel = new JPanel(new GridBagLayout());
		JPanel centralRightPanel = new JPanel(new GridBagLayout());
		
		JPanel pointPanel = new JPanel(new GridBagLayout());
		pointPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR),
				INJ_POINT_PANEL_LABEL), BorderFactory.createEmptyBorder(5, 5, 5, 5)));	
		
		JPanel actionPanel = new JPanel(new GridBagLayout());
		actionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR),
																INTERACTIVE_PANEL_LABEL), BorderFactory.createEmptyBorder(5, 5, 5, 5)));			
		
		
		JPanel selectionPanel = new JPanel(new GridBagLayout());
		selectionPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR),
																	AREA_PANEL_LABEL), BorderFactory.createEmptyBorder(5, 5, 5, 5)));			
		
		JPanel detailPanel = new JPanel(new GridBagLayout());
		detailPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR),
																INFO_PANEL_LABEL), BorderFactory.createEmptyBorder(5, 5, 5, 5)));		
		
		
		// The 0..100 range is not advanced here; the bar is only switched to indeterminate mode by
		// notifyRunStatus, and stays hidden until disableGUIwhileRun shows it.
		progressBar = new StatusProgressBar(0,100);
		progressBar.setOpaque(true);
		progressBar.setBackground(Color.white);
		progressBar.setVisible(false);

		
		// Abort starts hidden and disabled, and is offered only between disableGUIwhileRun and
		// enableGUIafterRun.
		abortButton = new JButton(BUTTON_ABORT_LABEL, BUTTON_ABORT_ICON);
		abortButton.setEnabled(false);
		abortButton.setVisible(false);
		
		infoScrollPane.setViewportView(infoTextPane);
		
		// Row 0 pairs the progress bar (weightx 1, so it takes the spare width) with the abort
		// button (weightx 0). Row 1 gives the info scroll pane both columns and all extra height.
		detailPanel.add(progressBar, new GridBagConstraints(0,0,1,1,1.0d,0.0d,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		detailPanel.add(abortButton, new GridBagConstraints(1,0,1,1,0.0d,0.0d,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(2,2,2,2),0,0));
		detailPanel.add(infoScrollPane, new GridBagConstraints(0,1,2,1,1.0d,1.0d,GridBagConstraints.FIRST_LINE_START,GridBagConstraints.BOTH,new Insets(2,2,2,2),0,0));
		
		resetButton = new JButton(BUTTON_RESET_LABEL,BUTTON_RESET_ICON);
		showButton = new JButton(BUTTON_SHOW_LABEL, BUTTON_SHOW_ICON);
		getButton = new JButton(BUTTON_IMPORT_LABEL, BUTTON_IMPORT_ICON);
		getButton.requestFocus();
		
		resetButton.setFont(FontUtils.getFont(12));
		showButton.setFont(FontUtils.getFont(12));
		getButton.setFont(FontUtils.getFont(12));
		abortButton.setFont(FontUtils.getFont(12));
		
		// Each button gets its own listener instance; the listener picks the action by comparing
		// the event source, so one shared instance would behave the same.
		abortButton.addActionListener(new InteractiveButtonListener());
		getButton.addActionListener(new InteractiveButtonListener());
	    resetButton.addActionListener(new InteractiveButtonListener());
		showButton.addActionListener(new InteractiveButtonListener());
		
		// The three buttons share one row with equal weights, so they split the panel width evenly
		// and fill their cells.
		actionPanel.add(getButton, new GridBagConstraints(0,0,1,1,1.0d,1.0d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(2,5,2,5),0,0));
		actionPanel.add(showButton, new GridBagConstraints(1,0,1,1,1.0d,1.0d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(2,5,2,5),0,0));
		actionPanel.add(resetButton, new GridBagConstraints(2,0,1,1,1.0d,1.0d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(2,5,2,5),0,0));
		
		getButton.addMouseListener(new InteractiveButtonMouseListener());
		showButton.addMouseListener(new InteractiveButtonMouseListener());
		resetButton.addMouseListener(new InteractiveButtonMouseListener());
		
		
		// The 1x1 size keeps the preferred size minimal, and BOTH fill lets the area grow. Word
		// wrapping breaks the space-separated node list only between node names.
		injectionArea = new JTextArea(1,1);
	    injectionArea.setWrapStyleWord(true);
	    injectionArea.setLineWrap(true);
	    injectionArea.setEditable(false);
	    injectionArea.setBackground(LookAndFeelUtils.WINDOW_COLOR);
	    injectionArea.setFont(FontUtils.getFont(12));
		JScrollPane scrollInjectionArea = new JScrollPane(injectionArea);
		selectionPanel.add(scrollInjectionArea, new GridBagConstraints(0,0,1,1,1.0d,1.0d,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		
		pointLabel = new JLabel("");
		pointLabel.setFont(new Font("Default", Font.BOLD, 16));
		pointPanel.add(pointLabel, new GridBagConstraints(0,0,1,1,0.0d,0.0d,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,10,0),0,0));
		
		// add panels
		centralLeftPanel.add(pointPanel, new GridBagConstraints(0,0,1,1,1.0d,0.0d,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0),0,0));
		// The point panel sits in row 0 with no vertical weight; the selection panel spans rows
		// 1-4 with weighty 1, so it takes all remaining height.
		centralLeftPanel.add(selectionPanel, new GridBagConstraints(0,1,1,4,1.0d,1.0d,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		
		// Mirrors the left column: the action panel keeps its natural height, and the detail panel
		// below absorbs the extra height.
		centralRightPanel.add(actionPanel, new GridBagConstraints(0,0,1,2,1.0d,0.0d,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
		centralRightPanel.add(detailPanel, new GridBagConstraints(0,2,1,3,1.0d,1.0d,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));
				
		JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(3);
        splitPane.setShowGripper(true);
        splitPane.addPane(centralLeftPanel);
        splitPane.addPane(centralRightPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setProportionalLayout(true);
        // One proportion for two panes gives the left pane 40% of the width and the right pane
        // 60%; proportional layout keeps this ratio when the window resizes.
        splitPane.setProportions(new double[] {0.4});
		add(splitPane, BorderLayout.CENTER);
	}
	
	/**
	 * Shows a descriptive tooltip for the hovered import, show or reset button, but only while no
	 * run is active.
	 */
	private class InteractiveButtonMouseListener implements MouseListener{

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
			if(!isRunning){
					// The import tooltip is built in three pieces. The first message comes via
					// addTooltip. The second is appended on a new line, followed by the small cube
					// icon and then the third message after a space, all at the end of the styled
					// document. If an insert fails, the stack trace is printed and the tooltip is
					// left partly built.
					if(e.getSource().equals(getButton)){
						addTooltip(INFO_IMPORT_1_LABEL);
						StyledDocument doc = tooltipTextPane.getStyledDocument();
						try {
							doc.insertString(doc.getLength(), "\n" + INFO_IMPORT_2_LABEL, doc.getStyle("regular"));
							tooltipTextPane.insertIcon(SMALL_CUBE);
							doc.insertString(doc.getLength(), " " + INFO_IMPORT_3_LABEL, doc.getStyle("regular"));
						} catch (BadLocationException e1) {
							e1.printStackTrace();
						}
					}
					if(e.getSource().equals(showButton))
						addTooltip(MESSAGE_SHOW);
					if(e.getSource().equals(resetButton))
						addTooltip(MESSAGE_RESET);
				}
				
		}

		/**
		 * Because exit is also ignored during a run, a tooltip shown just before a run starts
		 * stays until a later exit happens with no run active.
		 */
		public void mouseExited(MouseEvent e) {
			if(!isRunning)
				removeTooltip();
		}

		public void mousePressed(MouseEvent e) {

		}
		public void mouseReleased(MouseEvent e) {
		}
		
	}
	
	/**
	 * Back first checks, by name, whether the selected point is connected; an unconnected point is
	 * reset so its area is dropped before the previous step is shown. Next switches the view to
	 * "nodeBuilder".
	 */
	public class ActionButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if(evt.getSource().equals(backButton)){
				if(!model.isConnectedInjectionPoint(model.getSelectedInjectionPoint().getName()))
					model.getSelectedInjectionPoint().reset();
				view.showBack();
			}

			if(evt.getSource().equals(nextButton)){
				view.show("nodeBuilder");
			}
		}
	}
	
	/**
	 * For import, the model area is cleared and shown empty before the fetch run starts. The
	 * updateArea after the checks then runs for every action, showing whatever the node list holds
	 * at that moment. When a run ends, notifyRunStatus(false) renders the list again.
	 */
	public class InteractiveButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if(evt.getSource().equals(abortButton)){
				control.abortRunningProcess();
			}
			if(evt.getSource().equals(resetButton)){
				control.resetSelectedArea();
			}
			if(evt.getSource().equals(showButton)){
				control.runSetSelectedAreaToMPI();
			}
			if(evt.getSource().equals(getButton)){
				model.resetArea();
				updateArea();
				control.runGetSelectedAreaFromMPI();
			}
			updateArea();
		}
	}
	
	/**
	 * The order matters when a run ends: the indeterminate bar is stopped and the final node list
	 * is rendered before enableGUIafterRun decides which buttons return, based on whether that
	 * list is empty.
	 */
	public void notifyRunStatus(boolean isRunning) {
		this.isRunning = isRunning;
		if(isRunning){
			disableGUIwhileRun();
			progressBar.setIndeterminate(true);
    		nextButton.setEnabled(false);
		}else{
			progressBar.setIndeterminate(false);
			updateArea();
			enableGUIafterRun();
		}
		
	}
	
	/**
	 * Joins the nodes with a trailing space and no trim. For example, nodes n1 and n2 give "n1 n2
	 * ", whereas updatePanel trims the same list to "n1 n2".
	 */
	private void updateArea(){
		injectionArea.setText("");
		String text = "";
		for(String node: model.getSelectedInjectionPoint().getNodeList())
			text += node+" ";
		injectionArea.setText(text);		
	}
	
	private void disableGUIwhileRun(){
		abortButton.setEnabled(true);
		abortButton.setVisible(true);
		progressBar.setVisible(true);
		backButton.setEnabled(false);
		resetButton.setEnabled(false);
		showButton.setEnabled(false);
		getButton.setEnabled(false);
		nextButton.setEnabled(false);
	}
	
	/**
	 * Import is always re-enabled, back only in multi-edit mode. Reset, show and next are
	 * re-enabled only when the run left nodes in the area; otherwise they stay disabled from
	 * disableGUIwhileRun.
	 */
	private void enableGUIafterRun(){
		abortButton.setEnabled(false);
		abortButton.setVisible(false);
		progressBar.setVisible(false);
		backButton.setEnabled(view.isMultiEdit());
		if(!model.getSelectedInjectionPoint().getNodeList().isEmpty()){
			resetButton.setEnabled(true);
			showButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
		getButton.setEnabled(true);
		
	}
	
	/**
	 * Each refresh rebuilds the text from the model. A selected point with nodes also triggers
	 * runSetSelectedAreaToMPI, which sends the stored area back to MPI so both sides show the same
	 * selection.
	 */
	public void updatePanel() {
		super.updatePanel();
		injectionArea.setText("");
		String text = "";
		// With no point selection the area stays empty and pointLabel keeps whatever text it had
		// before.
		if(model.hasPointSelection()){
			pointLabel.setText(model.getSelectedInjectionPoint().getName());
			if(!model.getSelectedInjectionPoint().getNodeList().isEmpty()){
				for(String node: model.getSelectedInjectionPoint().getNodeList())
					text += node+" ";
				injectionArea.setText(text.trim());
				control.runSetSelectedAreaToMPI();
			}
		}
		
		// Back follows multi-edit mode only. Next, show and reset need both a selected point and a
		// non-empty node list; the && short-circuits, so getSelectedInjectionPoint is never called
		// when nothing is selected.
		backButton.setEnabled(view.isMultiEdit());
		nextButton.setEnabled(model.hasPointSelection() && !model.getSelectedInjectionPoint().getNodeList().isEmpty());
		showButton.setEnabled(model.hasPointSelection() && !model.getSelectedInjectionPoint().getNodeList().isEmpty());
		resetButton.setEnabled(model.hasPointSelection() && !model.getSelectedInjectionPoint().getNodeList().isEmpty());
	}
	
}
