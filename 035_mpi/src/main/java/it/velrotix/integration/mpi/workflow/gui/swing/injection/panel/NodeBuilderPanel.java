/*
 * Builds the wizard step that picks or creates the node an injection point's connection attaches
 * to, and shows the point's name, its node list and its X/Y/Z ranges. initView lays out a split
 * pane once: the point name and node text on the left, the node choice and range table on the
 * right. updatePanel, the ModelListener callback, rebuilds only the node-choice area from the
 * model's current state. When there is no node selection, the user types a new node name or picks
 * an empty node. When a selection exists, the connected node is shown and applied as is. The
 * radio, key, focus and button listeners keep the next button's enabled state and the model's
 * selection in step with the user's input.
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
import it.velrotix.workflow.DefaultWorkflowGeometry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class NodeBuilderPanel extends SelectorPanel implements ModelListener {

    /**
     * Public identifier string for this step.
     */
    public static final String KEY = "nodeBuilder";

    /**
     * Replaced with a new combo over the model's empty nodes on each updatePanel that has empty
     * nodes, so the font set in initView does not carry over. The renderer does carry over because
     * enableEmptyNodesCombo installs a fresh one each time.
     */
    private JComboBox emptyNodeSelector = new JComboBox();
    private JRadioButton newNodeRadio = new JRadioButton();
    private JRadioButton emptyNodeRadio = new JRadioButton();
    private JTextField nodeName;
    /**
     * Left-hand icon of the new-name field; its gray disabled icon is set in initView so
     * enableNewNodeTextField can dim it.
     */
    private JLabel nodeIcon = new JLabel();
    private JLabel pointLabel;
    private JTextArea injectionArea;
    private JLabel xRangeLabel;
    private JLabel yRangeLabel;
    private JLabel zRangeLabel;
    private JPanel actionPanel;
    private ButtonGroup radioGroup;
    private JLabel connectedNodeLabel;

    private final Icon HEADER_NODE_ICON = MPINodeManager
            .getIcon("mpi.icon.injection.header_node");

    private final Icon BUTTON_APPLY_ICON = MPINodeManager
            .getIcon("mpi.icon.injection.save_node");

    private final Icon BUTTON_ADD_ICON = MPINodeManager
            .getIcon("mpi.icon.injection.add_node");

    private static final String DEFAULT_NAME = MPINodeManager
            .getString("mpi.injection.node.name.label");

    private static final String PANEL_TITLE = MPINodeManager
            .getString("mpi.injection.node.title");

    private static final String PANEL_SUBTITLE_NEW = MPINodeManager
            .getString("mpi.injection.node.subtitle.1");

    private static final String PANEL_SUBTITLE_SAVE = MPINodeManager
            .getString("mpi.injection.node.subtitle.2");

    private static final String PANEL_POINT_TITLE = MPINodeManager
            .getString("mpi.injection.node.panel.point");

    private static final String PANEL_AREA_TITLE = MPINodeManager
            .getString("mpi.injection.node.panel.area");

    private static final String PANEL_RANGE_TITLE = MPINodeManager
            .getString("mpi.injection.node.panel.range");

    private static final String PANEL_NODE_TITLE = MPINodeManager
            .getString("mpi.injection.node.panel.node");

    private static final String LABEL_RANGE_X = MPINodeManager
            .getString("mpi.injection.node.range.x");

    private static final String LABEL_RANGE_Y = MPINodeManager
            .getString("mpi.injection.node.range.y");

    private static final String LABEL_RANGE_Z = MPINodeManager
            .getString("mpi.injection.node.range.z");

    private static final String BUTTON_NEW_LABEL = MPINodeManager
            .getString("mpi.injection.node.button.new");

    private static final String BUTTON_EMPTY_LABEL = MPINodeManager
            .getString("mpi.injection.node.button.empty");

    private static final String BUTTON_APPLY_LABEL = MPINodeManager
            .getString("mpi.injection.node.button.apply");

    private static final String BUTTON_ADD_LABEL = MPINodeManager
            .getString("mpi.injection.node.button.add");

    /**
     * Draws each empty-node combo entry as its name with a vector-input icon or a vector-buffer
     * icon. The icon is grayed when the renderer was built disabled; every item must be an
     * MPIInjectionNode because the value is cast directly.
     */
    @SuppressWarnings("serial")
    private class ComboBoxRenderer extends JLabel implements ListCellRenderer {

        /**
         * Fixed at construction, so enableEmptyNodesCombo toggles the look by installing a new
         * renderer rather than changing this flag.
         */
        private boolean isEnabled;

        public ComboBoxRenderer(boolean isEnabled) {
            // Opaque is required for the selection and window background colours set below to be
            // painted at all.
            setOpaque(true);
            this.isEnabled = isEnabled;
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            MPIInjectionNode node = (MPIInjectionNode) value;

            // Vector-input nodes get VECTOR_ICON and any other node gets VECTOR_BUFFER_ICON,
            // matching the icon choice for the connected-node label in updatePanel.
            if (node.isVectorInput()) {
                setIcon(isEnabled ? VECTOR_ICON : toGray(VECTOR_ICON));
            } else {
                setIcon(isEnabled ? VECTOR_BUFFER_ICON
                        : toGray(VECTOR_BUFFER_ICON));
            }

            setText(node.getName());
            // Colours come from the look-and-feel constants, not from the JList, so highlighted
            // rows follow the application palette.
            if (isSelected) {
                setBackground(LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR);
                setForeground(LookAndFeelUtils.TEXT_HIGHLIGHT_TEXT_COLOR);
            } else {
                setBackground(LookAndFeelUtils.WINDOW_COLOR);
                setForeground(LookAndFeelUtils.TEXT_TEXT_COLOR);
            }

            // One label instance is reused for every cell, as Swing renderers normally are; each
            // call resets icon, text and colours so nothing leaks between rows.
            return this;
        }
    }

    public NodeBuilderPanel(MPIInjectionModel model, MPIInjectionView view,
            MPIInjectionControl controller) {

        super(model, view, controller);

        initView();
    }

    /**
     * Builds the fixed parts of the step: the point box, the scrolling node-list area, the titled
     * node-action box that updatePanel refills, and the 3x2 range table. It also wires the
     * back/next, radio, key and focus listeners.
     */
    @Override
    protected void initView() {

        super.initView();

        JPanel centralLeftPanel = new JPanel(new GridBagLayout());
        JPanel centralRightPanel = new JPanel(new GridBagLayout());

        // The next button's label and icon are left to updatePanel, which sets them according to
        // whether a node is already selected.
        addControls(BACK_LABEL, "");
        // Two separate ActionButtonListener instances are fine because the listener holds no state
        // and tells the buttons apart by event source.
        backButton.addActionListener(new ActionButtonListener());
        nextButton.addActionListener(new ActionButtonListener());

        JPanel pointPanel = new JPanel(new GridBagLayout());
        pointPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory
                        .createLineBorder(DARK_LINE_COLOR), PANEL_POINT_TITLE),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel selectionPanel = new JPanel(new GridBagLayout());
        selectionPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory
                        .createLineBorder(DARK_LINE_COLOR), PANEL_AREA_TITLE),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel detailPanel = new JPanel(new GridBagLayout());
        detailPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory
                        .createLineBorder(DARK_LINE_COLOR), PANEL_RANGE_TITLE),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        final JLabel xLabel = new JLabel(LABEL_RANGE_X, JLabel.CENTER);
        final JLabel yLabel = new JLabel(LABEL_RANGE_Y, JLabel.CENTER);
        final JLabel zLabel = new JLabel(LABEL_RANGE_Z, JLabel.CENTER);

        xLabel.setFont(FontUtils.getFontBold(14));
        yLabel.setFont(FontUtils.getFontBold(14));
        zLabel.setFont(FontUtils.getFontBold(14));

        xRangeLabel = new JLabel("", JLabel.CENTER);
        yRangeLabel = new JLabel("", JLabel.CENTER);
        zRangeLabel = new JLabel("", JLabel.CENTER);

        // The X and Z cells get a full box, while Y gets only left and right edges. The stacked
        // three cells therefore share X's bottom line and Z's top line instead of drawing doubled
        // borders between rows.
        xRangeLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, LIGHT_LINE_COLOR),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        yRangeLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 1, 0, 1, LIGHT_LINE_COLOR),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        zRangeLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, LIGHT_LINE_COLOR),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));

        newNodeRadio = new JRadioButton(BUTTON_NEW_LABEL);
        newNodeRadio.setFont(FontUtils.getFont(12));

        emptyNodeRadio = new JRadioButton(BUTTON_EMPTY_LABEL);
        emptyNodeRadio.setFont(FontUtils.getFont(12));

        // Radio changes switch which input is active and recompute whether next may be pressed;
        // see RadioConnectionListener.
        newNodeRadio.addActionListener(new RadioConnectionListener());
        emptyNodeRadio.addActionListener(new RadioConnectionListener());

        nodeName = new JTextField();
        nodeName.setFont(FontUtils.getFont(12));
        // Key releases revalidate the name on every edit, and the focus listener below manages the
        // greyed DEFAULT_NAME placeholder.
        nodeName.addKeyListener(new NameActionListener());
        nodeName.addFocusListener(new NameFocusListener());
        // Starts in the inactive colour because the field first shows the placeholder text set by
        // updatePanel.
        nodeName.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);

        nodeIcon = new JLabel(VECTOR_ICON);
        nodeIcon.setDisabledIcon(toGray(VECTOR_ICON));
        // No right edge, so the icon's box closes against the text field's own left border and the
        // two read as a single framed control.
        nodeIcon.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0,
                DARK_LINE_COLOR));

        actionPanel = new JPanel(new GridBagLayout());

        // Grouping makes the two radios mutually exclusive; updatePanel clears the group so that,
        // with empty nodes present, neither option starts chosen.
        radioGroup = new ButtonGroup();
        radioGroup.add(newNodeRadio);
        radioGroup.add(emptyNodeRadio);

        actionPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory
                        .createLineBorder(DARK_LINE_COLOR), PANEL_NODE_TITLE),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        emptyNodeSelector = new JComboBox();
        emptyNodeSelector.setFont(FontUtils.getFont(12));
        // Starts with the disabled (gray-icon) renderer, consistent with the combo being disabled
        // until the empty-node radio is chosen.
        emptyNodeSelector.setRenderer(new ComboBoxRenderer(false));

        connectedNodeLabel = new JLabel();
        connectedNodeLabel.setFont(FontUtils.getFont(12));

        detailPanel.add(
                xLabel,
                new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 2, 0, 2), 0, 0));
        detailPanel.add(
                xRangeLabel,
                new GridBagConstraints(1, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        detailPanel.add(
                yLabel,
                new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 2, 0, 2), 0, 0));
        detailPanel.add(
                yRangeLabel,
                new GridBagConstraints(1, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        detailPanel.add(
                zLabel,
                new GridBagConstraints(0, 2, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 2, 0, 2), 0, 0));
        detailPanel.add(
                zRangeLabel,
                new GridBagConstraints(1, 2, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // Read-only, word-wrapping area that updatePanel fills with the injection point's node
        // names separated by single spaces.
        injectionArea = new JTextArea(1, 1);
        injectionArea.setText("");
        injectionArea.setWrapStyleWord(true);
        injectionArea.setLineWrap(true);
        injectionArea.setEditable(false);
        injectionArea.setBackground(LookAndFeelUtils.WINDOW_COLOR);
        final JScrollPane scrollInjectionArea = new JScrollPane(injectionArea);
        selectionPanel.add(
                scrollInjectionArea,
                new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        pointLabel = new JLabel("");
        pointLabel.setFont(new Font("Default", Font.BOLD, 16));
        pointPanel.add(
                pointLabel,
                new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));

        centralLeftPanel.add(
                pointPanel,
                new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        centralLeftPanel.add(
                selectionPanel,
                new GridBagConstraints(0, 1, 1, 4, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        centralRightPanel.add(
                actionPanel,
                new GridBagConstraints(0, 0, 1, 2, 1d, 0d, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        centralRightPanel.add(
                detailPanel,
                new GridBagConstraints(0, 2, 1, 3, 1d, 1d, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Left pane holds the point name and node list, right pane the node action and ranges.
        // Proportional layout with a single 0.5 proportion keeps the divider at half the width
        // while resizing.
        final JideSplitPane splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.setDividerSize(3);
        splitPane.setShowGripper(true);
        splitPane.addPane(centralLeftPanel);
        splitPane.addPane(centralRightPanel);
        splitPane.setContinuousLayout(true);
        splitPane.setProportionalLayout(true);
        splitPane.setProportions(new double[] {0.5});

        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Enables or disables the empty-node combo and swaps in a renderer built for that state, so
     * the entry icons switch between colour and gray.
     */
    private void enableEmptyNodesCombo(final boolean enable) {
        emptyNodeSelector.setEnabled(enable);
        emptyNodeSelector.setRenderer(new ComboBoxRenderer(enable));
    }

    /**
     * Toggles the new-name field and its icon together and redraws both borders dark when active,
     * light when inactive, keeping the joined frame visually consistent.
     */
    private void enableNewNodeTextField(final boolean enable) {
        nodeName.setEnabled(enable);
        nodeIcon.setEnabled(enable);
        nodeName.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
                enable ? DARK_LINE_COLOR : LIGHT_LINE_COLOR));
        nodeIcon.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0,
                enable ? DARK_LINE_COLOR : LIGHT_LINE_COLOR));
    }

    /**
     * With the empty-node radio, next is enabled at once because that radio is only added when the
     * combo has at least one entry. With the new-node radio, next depends on isValidNodeName of
     * the current text, so the placeholder alone leaves it disabled.
     */
    private class RadioConnectionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent evt) {
            try {
                if (evt.getSource().equals(emptyNodeRadio)) {
                    enableEmptyNodesCombo(true);
                    enableNewNodeTextField(false);
                    nextButton.setEnabled(true);
                }
                if (evt.getSource().equals(newNodeRadio)) {
                    enableEmptyNodesCombo(false);
                    enableNewNodeTextField(true);
                    nextButton.setEnabled(isValidNodeName(nodeName.getText()));
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On next, the radio state picks the action: create a new vector-input node from the typed
     * name, attach to the chosen empty node, or, with neither radio selected (the
     * existing-connection layout), apply the current selection. In every case the model's
     * createConnection is called afterwards.
     */
    private class ActionButtonListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            if (e.getSource().equals(nextButton)) {
                if (newNodeRadio.isSelected()) {
                    model.selectNewVectorInputNode(nodeName.getText());
                    model.createConnection();
                } else if (emptyNodeRadio.isSelected()) {
                    // The combo's selected item is cast to MPIInjectionNode; only its name is
                    // passed to the model.
                    String vectorNodeName = "";
                    vectorNodeName = ((MPIInjectionNode) emptyNodeSelector
                            .getSelectedItem()).getName();
                    model.setSelectedNode(vectorNodeName);
                    model.createConnection();

                } else {
                    model.createConnection();

                    // Outside multi-edit mode the whole dialog is closed and the method returns,
                    // skipping the navigation and model resets below.
                    if (!view.isMultiEdit()) {
                        view.dispose();
                        control.disposeAll();
                        return;
                    }
                }
                // After a connection is made in multi-edit mode, the view returns to the
                // connection selector step, and the point, node and message state is reset so the
                // next round starts empty.
                view.showBackTo("connectionSelector");
                model.resetPointSelection();
                model.resetNodeSelection();
                model.resetMessage();
            }
            if (e.getSource().equals(backButton)) {
                view.showBack();
            }
        }
    }

    /**
     * Only keyReleased matters: by then the field's text includes the key just typed, so
     * validation sees the updated name.
     */
    private class NameActionListener implements KeyListener {
        @Override
        public void keyPressed(final KeyEvent e) {
        }

        @Override
        public void keyReleased(final KeyEvent e) {
            final boolean isValid = isValidNodeName(nodeName.getText());
            nextButton.setEnabled(isValid);
            // Any edit switches the text to the active colour, since the content is now the user's
            // and not the placeholder.
            nodeName.setForeground(LookAndFeelUtils.TEXT_TEXT_COLOR);
        }

        @Override
        public void keyTyped(final KeyEvent e) {
        }
    }

    /**
     * Implements a placeholder. Focus on a field holding DEFAULT_NAME empties it, and leaving an
     * empty field restores DEFAULT_NAME in the inactive colour. A name typed as exactly
     * DEFAULT_NAME is thus cleared on the next focus and is also rejected by isValidNodeName.
     */
    private class NameFocusListener implements FocusListener {
        @Override
        public void focusGained(final FocusEvent e) {
            if (nodeName.getText().equals(DEFAULT_NAME)) {
                nodeName.setText("");
                nodeName.setForeground(LookAndFeelUtils.TEXT_TEXT_COLOR);
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if (nodeName.getText().isEmpty()) {
                nodeName.setText(DEFAULT_NAME);
                nodeName.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
            }
        }
    }

    /**
     * Returns false for an empty name, the placeholder text, a name the model reports as already
     * connected, or a name DefaultWorkflowGeometry.checkNameIsLegal rejects by throwing. Any
     * exception, including one from a null text, is caught and turned into false.
     */
    public boolean isValidNodeName(final String text) {
        try {
            if (text.isEmpty() || text.equals(DEFAULT_NAME)
                    || model.isNodeConnected(text)) {
                // The bare exception routes all the simple rejections through the same catch as an
                // illegal-name failure.
                throw new Exception();
            }

            DefaultWorkflowGeometry.checkNameIsLegal(text);

            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the node-action box from scratch on each model change, then refreshes the point
     * name, node list and ranges, which are shared by both layouts.
     */
    @Override
    public void updatePanel() {

        actionPanel.removeAll();
        // Clearing first ensures no radio stays chosen from a previous rebuild; the radios
        // themselves are only re-added in the no-selection layout.
        radioGroup.clearSelection();

        if (!model.hasNodeSelection()) // Panel to add or create new node
        {
            addHeader(PANEL_TITLE, PANEL_SUBTITLE_NEW, HEADER_NODE_ICON);
            addHeaderStep(view.getSequencePanelStep());

            nextButton.setIcon(BUTTON_ADD_ICON);
            nextButton.setText(BUTTON_ADD_LABEL);
            // Next starts disabled here and is enabled only by a radio action or by a valid name
            // on key release.
            nextButton.setEnabled(false);

            final JPanel newNodeSelector = new JPanel(new GridBagLayout());
            newNodeSelector.add(
                    nodeIcon,
                    new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.LINE_START,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            newNodeSelector.add(
                    nodeName,
                    new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 40, 0));

            actionPanel.add(
                    newNodeRadio,
                    new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                            new Insets(0, 2, 5, 2), 0, 0));
            actionPanel.add(
                    newNodeSelector,
                    new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

            // With no empty nodes only the new-name row appears, already active and pre-selected.
            // setSelected fires no ActionEvent, so next stays disabled until a valid name is
            // typed.
            if (model.getEmptyNodes().length == 0) {
                // No empty nodes -> only new node option.
                enableNewNodeTextField(true);
                newNodeRadio.setSelected(true);
            } else {
                // Empty nodes -> combo to select empty nodes.
                emptyNodeSelector = new JComboBox(model.getEmptyNodes());
                actionPanel.add(
                        emptyNodeRadio,
                        new GridBagConstraints(0, 1, 1, 1, 0d, 0d, GridBagConstraints.LINE_START,
                                GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));

                actionPanel.add(
                        emptyNodeSelector,
                        new GridBagConstraints(1, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 2), 0, 0));

                // With empty nodes both inputs start disabled and neither radio is selected, so
                // the user must pick an option before next can be pressed.
                enableEmptyNodesCombo(false);
                enableNewNodeTextField(false);

                radioGroup.clearSelection();
            }

            // Every rebuild resets the name field to the greyed placeholder, discarding any
            // earlier typed name.
            nodeName.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
            nodeName.setText(DEFAULT_NAME);
        } else // Panel to select the node of an existing connection
        {
            addHeader(PANEL_TITLE, PANEL_SUBTITLE_SAVE, HEADER_NODE_ICON);
            addHeaderStep(view.getSequencePanelStep());

            nextButton.setIcon(BUTTON_APPLY_ICON);
            nextButton.setText(BUTTON_APPLY_LABEL);
            // Next is enabled at once because the node is fixed by the model's selection;
            // ActionButtonListener handles this case in its no-radio branch.
            nextButton.setEnabled(true);

            // Only the connected node's name and type icon are shown; no radios or inputs are
            // added in this layout.
            connectedNodeLabel.setText(model.getSelectionNode().getName());

            actionPanel.add(
                    connectedNodeLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0d, 0d, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

            connectedNodeLabel.setFont(new Font("Default", Font.BOLD, 16));
            if (model.getSelectionNode().isVectorInput()) {
                connectedNodeLabel.setIcon(VECTOR_ICON);
            } else {
                connectedNodeLabel.setIcon(VECTOR_BUFFER_ICON);
            }

        }

        pointLabel.setText(model.getSelectedInjectionPoint().getName());
        // Joins the point's node names with single spaces and trims the trailing one. For example,
        // "A", "B" gives "A B ", which is shown as "A B"; an empty list leaves the area blank.
        String text = "";
        for (final String node : model.getSelectedInjectionPoint().getNodeList()) {
            text += node + " ";
        }
        injectionArea.setText(text.trim());

        // Rows 0, 1 and 2 of the range array are X, Y and Z, each as [min, max], so the array must
        // be at least 3x2. Each label reads "[min, max]" with both ends passed through the shared
        // format.
        final double[][] range = model.getRanges();
        xRangeLabel.setText("[" + format.format(range[0][0]) + ", "
                + format.format(range[0][1]) + "]");
        yRangeLabel.setText("[" + format.format(range[1][0]) + ", "
                + format.format(range[1][1]) + "]");
        zRangeLabel.setText("[" + format.format(range[2][0]) + ", "
                + format.format(range[2][1]) + "]");

        // Revalidate is needed because the node-action box's children were removed and re-added;
        // repaint then redraws the new content.
        revalidate();
        repaint();
    }
}
