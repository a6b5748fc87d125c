/*
 * Builds one step of a Swing wizard where the user picks among three buttons: start a new
 * connection, edit an existing one, or leave the injection view. The constructor lays out the
 * buttons and an info pane through initView; one inner listener routes clicks to other named
 * panels of the view, and another shows a hint in the info pane while the pointer is over a
 * button. updatePanel later enables or disables the first two buttons from the model's current
 * counts, so it relies on initView having already created them.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection.panel;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionControl;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionModel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionView;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.ModelListener;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;

import java.awt.BorderLayout;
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
import javax.swing.JPanel;

public class ConnectionSelectorPanel extends SelectorPanel
                implements ModelListener {
    /**
     * Public name for this panel, alongside names such as "pointSelector" that the listener passes
     * to view.show.
     */
    public static final String KEY = "connectionSelector";

    /**
     * Icons and texts are looked up once, when the class is initialised, through MPINodeManager by
     * key.
     */
    private static final Icon HEADER_CONNECTION_ICON = MPINodeManager.getIcon("mpi.icon.injection.header_connect");
    private static final Icon NEW_CONNECTION_ICON = MPINodeManager.getIcon("mpi.icon.injection.connection.new");
    private static final Icon OLD_CONNECTION_ICON = MPINodeManager.getIcon("mpi.icon.injection.connection.old");
    private static final Icon BACK_TO_MF_ICON = MPINodeManager.getIcon("mpi.icon.injection.frontier_back");
    
    private static final String INFO_NEW_CONNECTION = MPINodeManager.getString("mpi.injection.conn.message.new");
    private static final String INFO_OLD_CONNECTION = MPINodeManager.getString("mpi.injection.conn.message.old");
    private static final String INFO_BACK_TO_MF = MPINodeManager.getString("mpi.injection.conn.message.back");
    
    private static final String PANEL_TITLE = MPINodeManager.getString("mpi.injection.conn.title");
    private static final String PANEL_SUBTITLE = MPINodeManager.getString("mpi.injection.conn.subtitle");
    private static final String PANEL_TYPE_TITLE = MPINodeManager.getString("mpi.injection.conn.panel.connection");
    private static final String PANEL_INFO_TITLE = MPINodeManager.getString("mpi.injection.conn.panel.info");
    
    private static final String BUTTON_NEW_LABEL = MPINodeManager.getString("mpi.injection.conn.button.new");
    private static final String BUTTON_OLD_LABEL = MPINodeManager.getString("mpi.injection.conn.button.old");
    private static final String BUTTON_BACK_LABEL = MPINodeManager.getString("mpi.injection.conn.button.back");
    
    /**
     * Assigned only in initView; the listeners identify which button fired by comparing the event
     * source with these fields.
     */
    private JButton newConnectionButton;
    private JButton oldConnectionButton;
    private JButton backToFrontierButton;
	
	public ConnectionSelectorPanel(MPIInjectionModel model, MPIInjectionView view, 
	        MPIInjectionControl controller) {
		super(model, view, controller);
		// Runs during construction, so the buttons exist before any listener or updatePanel call
		// can use them.
		initView();
	}
	
	/**
	 * Each button gets its own instance, but every instance checks all three sources, so the
	 * routing does not depend on which button it is attached to.
	 */
	private class ActionButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
           if (e.getSource().equals(newConnectionButton)) {
               view.show("pointSelector");
           }
           if (e.getSource().equals(oldConnectionButton)) {
               view.show("editConnectionSelector");
           }
           // Closes the view first, then asks the controller to dispose of everything else.
           if (e.getSource().equals(backToFrontierButton)) {
               view.dispose();
               control.disposeAll();
           }
        }
    }
	
    /**
     * Only entry and exit matter: entering a button writes its hint, leaving any button clears the
     * pane.
     */
    private class ActionButtonMouseListener implements MouseListener {
        public void mouseReleased(MouseEvent e) {}
        public void mousePressed(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {
            if (e.getSource().equals(newConnectionButton)) {
                infoTextPane.setText(INFO_NEW_CONNECTION);
            }
            if (e.getSource().equals(oldConnectionButton)) {
                infoTextPane.setText(INFO_OLD_CONNECTION);
            }
            if (e.getSource().equals(backToFrontierButton)) {
                infoTextPane.setText(INFO_BACK_TO_MF);
            }
        }
        public void mouseExited(MouseEvent e) {
        	infoTextPane.setText("");
        }
        public void mouseClicked(MouseEvent e) {}
    }
    
    protected void initView() {
        // Called before anything is added here, because the superclass version runs first and this
        // method then adds its own header and centre content.
        super.initView();
        addHeader(PANEL_TITLE, PANEL_SUBTITLE, HEADER_CONNECTION_ICON);
        JPanel centralPanel = new JPanel(new GridBagLayout());
        JPanel actionPanel = new JPanel(new GridBagLayout());
        // Titled line border on the outside, with a 5 pixel empty margin inside so the buttons do
        // not touch the title frame; the detail panel below uses a zero margin instead.
        actionPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.
                        createLineBorder(DARK_LINE_COLOR),
                        PANEL_TYPE_TITLE),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel detailPanel = new JPanel(new GridBagLayout());
        detailPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.
                        createLineBorder(DARK_LINE_COLOR),
                        PANEL_INFO_TITLE),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        newConnectionButton = new JButton(BUTTON_NEW_LABEL, NEW_CONNECTION_ICON);
        oldConnectionButton = new JButton(BUTTON_OLD_LABEL, OLD_CONNECTION_ICON);
        backToFrontierButton = new JButton(BUTTON_BACK_LABEL, BACK_TO_MF_ICON);
        // Buttons share row 0 in columns 0, 1 and 2 with weight 0, so they keep their size plus
        // internal padding (30 by 30, 20 by 30 for the back button) instead of stretching.
        actionPanel.add(newConnectionButton, new GridBagConstraints(0, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10),
                30, 30));
        actionPanel.add(oldConnectionButton, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10),
                30, 30));
        actionPanel.add(backToFrontierButton, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10),
                20, 30));
        
        newConnectionButton.addActionListener(new ActionButtonListener());
        newConnectionButton.addMouseListener(new ActionButtonMouseListener());
        oldConnectionButton.addActionListener(new ActionButtonListener());
        oldConnectionButton.addMouseListener(new ActionButtonMouseListener());
        backToFrontierButton.addActionListener(new ActionButtonListener());
        backToFrontierButton.addMouseListener(new ActionButtonMouseListener());
        
        // The info text pane sits inside the scroll pane, which fills the detail panel with weight
        // 1.0 in both directions.
        infoScrollPane.setViewportView(infoTextPane);
        detailPanel.add(infoScrollPane,
                new GridBagConstraints(0, 0,
                        1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0),
                        0, 0));
       // Action panel in row 0 and detail panel in row 1, both with weight 1.0, so extra height is
       // split evenly between them.
       centralPanel.add(actionPanel, new GridBagConstraints(0, 0,
               1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
       centralPanel.add(detailPanel, new GridBagConstraints(0, 1,
                       1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                       GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
       // Placed in the CENTER region, leaving the other regions free for what the superclass and
       // addHeader put there.
       add(centralPanel, BorderLayout.CENTER);
    }
    
    public void updatePanel() {
        super.updatePanel();
        // Enabled only in multi-edit mode and when the model has at least one injection point; for
        // example multi-edit true with 0 points disables it.
        newConnectionButton.setEnabled(view.isMultiEdit() && model.injectionPointCount() != 0);
        // Same rule driven by the connection map: multi-edit true with 2 connections enables
        // editing even when there are no injection points. The back button is never changed here,
        // so it stays enabled.
        oldConnectionButton.setEnabled(view.isMultiEdit() && model.getConnectionsMap().size() != 0);
    }
}
