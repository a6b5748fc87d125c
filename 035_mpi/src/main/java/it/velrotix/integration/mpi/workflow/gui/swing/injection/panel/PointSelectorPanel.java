/*
 * Swing wizard step for picking one injection point: updatePanel builds a radio button per name
 * from the model, all in one ButtonGroup, and marks points already connected to a vector with an
 * icon and inactive text. Selecting a button (by mouse, via the "get" button's lookup through the
 * controller, or when updatePanel restores the model's saved selection) goes through
 * PointSelectorRadioButtonListener. That listener sends the choice to MPI, writes a status message
 * and enables Next. The fields currentInjectionPoint, injectionButtons and buttonGroup are shared
 * by both listeners and are replaced on each rebuild. buttonGroup is only created in updatePanel,
 * so the Back, get and refresh handlers need updatePanel to have run at least once.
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

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class PointSelectorPanel extends SelectorPanel implements ModelListener {

    public final static String KEY = "pointSelector";
    private final static Icon HEADER_ICON = MPINodeManager.getIcon("mpi.icon.injection.header_point");
    private final static Icon BUTTON_GET_ICON = MPINodeManager.getIcon("mpi.icon.injection.button_out");
    private final static Icon BUTTON_REFRESH_ICON = MPINodeManager.getIcon("mpi.icon.injection.refresh_button");

    private final static String PANEL_TITLE = MPINodeManager.getString("mpi.injection.point.title");
    private final static String PANEL_SUBTITLE = MPINodeManager.getString("mpi.injection.point.subtitle");

    private final static String PANEL_INTERACTIVE_TITLE = MPINodeManager.getString("mpi.injection.point.panel.interactive");
    private final static String PANEL_POINT_TITLE = MPINodeManager.getString("mpi.injection.point.panel.point");
    private final static String PANEL_INFO_TITLE = MPINodeManager.getString("mpi.injection.point.panel.information");

    private final static String BUTTON_REFRESH_LABEL = MPINodeManager.getString("mpi.injection.point.button.refresh");
    private final static String BUTTON_GET_LABEL = MPINodeManager.getString("mpi.injection.point.button.get");

    private final static String MESSAGE_GET = MPINodeManager.getString("mpi.injection.point.message.get");
    private final static String MESSAGE_REFRESH = MPINodeManager.getString("mpi.injection.point.message.refresh");
    private final static String MESSAGE_CONNECTION_EXIST = MPINodeManager.getString("mpi.injection.point.message.connected");
    private final static String MESSAGE_CONNECTION_FREE = MPINodeManager.getString("mpi.injection.point.message.free");
    private final static String MESSAGE_SELECTED = MPINodeManager.getString("mpi.injection.point.message.selected");
    private final static String MESSAGE_NO_SELECTED = MPINodeManager.getString("mpi.injection.point.message.no_select");
    private final static String MESSAGE_GENERIC_INFO = MPINodeManager.getString("mpi.injection.point.message.info");

    /**
     * Maps each point name to its radio button; starts empty in initView and is replaced by a
     * fresh map on every updatePanel.
     */
    private HashMap<String, JRadioButton> injectionButtons;
    private JPanel selectionPanel;
    private JButton getPointFromAMIButton;
    private JButton refreshButton;

    private ButtonGroup buttonGroup;
    /**
     * Name of the point chosen on this panel; the empty string stands for no choice and is what
     * Next passes to the model in that case.
     */
    private String currentInjectionPoint = "";

    public PointSelectorPanel(MPIInjectionModel model, MPIInjectionView view, MPIInjectionControl controller) {
        super(model, view, controller);         
        initView();
    }

    /**
     * Builds the fixed layout: the left pane of the split holds the scrollable radio list, and the
     * right pane holds the action buttons above the information text. The list itself stays empty
     * until updatePanel fills selectionPanel.
     */
    @Override
    protected void initView() {
        super.initView();
        
        addHeader(PANEL_TITLE, PANEL_SUBTITLE, HEADER_ICON);
        addControls(BACK_LABEL, NEXT_LABEL);

        JPanel centralPanel = new JPanel(new GridBagLayout());
        // Define the interactive panel
        JPanel actionPanel = new JPanel(new GridBagLayout());
        actionPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory
                .createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR), PANEL_INTERACTIVE_TITLE),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // Define the select panel
        selectionPanel = new JPanel(new GridBagLayout());
        JScrollPane selectionScroll = new JScrollPane(selectionPanel);
        selectionScroll.setBorder(BorderFactory.createEmptyBorder());

        JPanel injectionPointsPanel = new JPanel(new GridBagLayout());
        injectionPointsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR), PANEL_POINT_TITLE),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Weights of 1.0 on both axes let the scroll pane take all the space in the titled border.
        injectionPointsPanel.add(selectionScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Define detail panel
        JPanel detailPanel = new JPanel(new GridBagLayout());
        detailPanel.setBorder(BorderFactory
            .createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR),
                PANEL_INFO_TITLE), BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        // infoScrollPane and infoTextPane come from the superclass and are only placed here.
        infoScrollPane.setViewportView(infoTextPane);
        detailPanel.add(infoScrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.LINE_END,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Create buttons and related actions
        refreshButton = new JButton(BUTTON_REFRESH_LABEL, BUTTON_REFRESH_ICON);
        refreshButton.addActionListener(new ActionButtonListener());
        refreshButton.addMouseListener(new ActionButtonMouseLister());
        refreshButton.setFont(FontUtils.getFont(12));

        getPointFromAMIButton = new JButton(BUTTON_GET_LABEL, BUTTON_GET_ICON);
        getPointFromAMIButton.addActionListener(new ActionButtonListener());
        getPointFromAMIButton.addMouseListener(new ActionButtonMouseLister());
        getPointFromAMIButton.setFont(FontUtils.getFont(12));

        // The ipadx values (40 and 30) widen the two buttons beyond their preferred width; both
        // share the row with equal horizontal weight.
        actionPanel.add(getPointFromAMIButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 40, 0));

        actionPanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 30, 0));
        // Add listeners
        backButton.addActionListener(new ActionButtonListener());
        nextButton.addActionListener(new ActionButtonListener());

        // The action panel spans grid rows 0 to 1 with zero vertical weight, while the detail
        // panel spans rows 2 to 4 with weight 1.0, so the information view takes all extra height.
        centralPanel.add(actionPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centralPanel.add(detailPanel, new GridBagConstraints(0, 2, 1, 3, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(3);
        splitPane.setShowGripper(true);
        splitPane.addPane(injectionPointsPanel);
        splitPane.addPane(centralPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setProportionalLayout(true);
        // One proportion for two panes: the left list gets half of the width at first, and the
        // split keeps that ratio on resize.
        splitPane.setProportions(new double[] { 0.5 });

        add(splitPane, BorderLayout.CENTER);
        injectionButtons = new HashMap<String, JRadioButton>();

    }

    /**
     * Shows a hint while the pointer is over the get or refresh button and removes it on exit; the
     * other mouse events do nothing.
     */
    private class ActionButtonMouseLister implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            if (e.getSource().equals(getPointFromAMIButton)) {
                addTooltip(MESSAGE_GET);
            }

            if (e.getSource().equals(refreshButton)) {
                addTooltip(MESSAGE_REFRESH);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            removeTooltip();
        }

        @Override
        public void mousePressed(MouseEvent e) {          
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }
    }

    /**
     * Handles selection changes of one radio button, bound to its point name when updatePanel
     * creates the button. In a ButtonGroup, picking another button fires DESELECTED on the old one
     * and then SELECTED on the new one.
     */
    public class PointSelectorRadioButtonListener implements ItemListener {

        String injPointName;

        public PointSelectorRadioButtonListener(String injPointName) {
            this.injPointName = injPointName;
        }

        @Override
        public void itemStateChanged(ItemEvent itemEvent) {
            int state = itemEvent.getStateChange();
            if (state == ItemEvent.SELECTED) {
                try {
                    // The message is cleared first, so each selection leaves only the connection
                    // status of the newly chosen point.
                    model.resetMessage();
                    currentInjectionPoint = injPointName;
                    // The choice goes to MPI before the text is colored and the message is
                    // written. Any exception from this block is printed and swallowed, so Next
                    // stays unchanged if the call fails.
                    control.setSelectedInjectionOnMPI(currentInjectionPoint);                    
                    injectionButtons.get(injPointName).setForeground(LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR);                    
                    if (model.isConnectedInjectionPoint(injPointName)) {
                        String nodeName = model.getConnectedVectorName(injPointName);
                        model.appendMessage("\"" + injPointName + "\" " + MESSAGE_CONNECTION_EXIST + " \"" + nodeName + "\"");
                    }
                    else {
                        model.appendMessage("\"" + injPointName + "\" " + MESSAGE_CONNECTION_FREE);
                    }
                    nextButton.setEnabled(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On deselection (also fired by clearSelection), the text color goes back to the value
            // updatePanel gave it: inactive for connected points, normal otherwise.
            if (state == ItemEvent.DESELECTED) {
                injectionButtons.get(injPointName).setForeground(model.isConnectedInjectionPoint(injPointName) ? 
                    LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR :LookAndFeelUtils.TEXT_TEXT_COLOR);
            }
        }
    }

    /**
     * Dispatches on event source. Each branch runs after the model message has been cleared.
     */
    public class ActionButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent evt) {
            model.resetMessage();
            // Next stores the chosen name in the model before switching to the view registered as
            // "areaSelector".
            if (evt.getSource().equals(nextButton)) {
                model.setSelectedInjection(currentInjectionPoint);
                view.show("areaSelector");
            }
            if (evt.getSource().equals(backButton)) {
                buttonGroup.clearSelection();
                model.resetPointSelection();
                view.showBack();
            }

            // Asks the controller which point is selected in MPI. Example: if it returns a listed
            // name whose button is not yet selected, setSelected fires the item listener. That
            // resets the message, sends the point back to MPI and writes the connection status,
            // and the "selected" message is then appended after it. A name with no button clears
            // the group and disables Next instead.
            if (evt.getSource().equals(getPointFromAMIButton)) {
                currentInjectionPoint = control.getSelectedPointFromMPI();
                if (injectionButtons.containsKey(currentInjectionPoint)) {
                    injectionButtons.get(currentInjectionPoint).setSelected(true);
                    model.appendMessage(MESSAGE_SELECTED + " " + currentInjectionPoint);
                }
                else {
                    buttonGroup.clearSelection();
                    nextButton.setEnabled(false);
                    model.appendErrorMessage(MESSAGE_NO_SELECTED);
                }
            }

            // Reloads the point list into the model. The lookup uses the map from before the
            // rebuild, and the selection is dropped when the current name is not in it.
            // updatePanel then recreates every button from the new list.
            if (evt.getSource().equals(refreshButton)) {
                model.refreshInjectionPoints(control.runGetInjectionPointList());
                if (!injectionButtons.containsKey(currentInjectionPoint)) {
                    buttonGroup.clearSelection();
                    nextButton.setEnabled((false));
                    model.resetPointSelection();                    
                }
                updatePanel();             
            }
        }
    }

    /**
     * Adds an extra listener to the get button; it runs alongside the panel's own
     * ActionButtonListener, which stays registered.
     */
    public void addPointSelectorActionListeners(ActionListener pointSelecterGetFromAMIButtonListener) {
        getPointFromAMIButton.addActionListener(pointSelecterGetFromAMIButtonListener);

    }

    /**
     * Rebuilds the list from the model on every call: the old buttons, group and map are
     * discarded. Row i holds the radio button in column 0 and, for connected points only, the
     * vector icon in column 1.
     */
    @Override
    public void updatePanel() {
        super.updatePanel();
        model.resetMessage();
        selectionPanel.removeAll();
        selectionPanel.repaint();
        buttonGroup = new ButtonGroup();
        injectionButtons = new HashMap<String, JRadioButton>();
        int i = 0;
        for (String injPointName : model.getInjectionPointNames()) {                   
            JRadioButton radioButton = new JRadioButton(injPointName);            
            radioButton.setFont(FontUtils.getFontBold(14));
            // Each button gets a listener bound to its own name, so the handler never has to read
            // the button text.
            radioButton.addItemListener(new PointSelectorRadioButtonListener(injPointName));
            buttonGroup.add(radioButton);
            if (model.isConnectedInjectionPoint(injPointName)) {
                radioButton.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
                selectionPanel.add(new JLabel(VECTOR_ICON), new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, GridBagConstraints.LINE_START,
                    GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
            }
            injectionButtons.put(injPointName, radioButton);
            selectionPanel.add(radioButton, new GridBagConstraints(0, i, 1, 1, 0.0, 1.0, GridBagConstraints.LINE_END,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));            
            i++;
        }

        // Restores a selection kept in the model. setSelected on the fresh, unselected button
        // fires the item listener, which clears the message just written, re-sends the point to
        // MPI and writes its own status.
        if (model.hasPointSelection()) {
            String injPointName = model.getSelectedInjectionPoint().getName();
            
            if (model.isConnectedInjectionPoint(injPointName)) {
                String nodeName = model.getConnectedVectorName(injPointName); 
                model.appendMessage("\"" +injPointName + "\" " + MESSAGE_CONNECTION_EXIST + " " + nodeName);
            }
            else {
                model.appendMessage("\"" +injPointName + "\" " + MESSAGE_CONNECTION_FREE);
            }
            // The saved name is looked up in the map just built, so it must be among the model's
            // current point names.
            injectionButtons.get(injPointName).setSelected(true);
            currentInjectionPoint = injPointName;
        }
        else {
            model.appendMessage(MESSAGE_GENERIC_INFO);
            currentInjectionPoint = "";
        }
        // Next is only usable while the model holds a point selection; the item listener enables
        // it again when the user picks one later.
        nextButton.setEnabled(model.hasPointSelection());
        // The components were changed after removeAll, so validate lays them out again.
        selectionPanel.validate();
    }

}
