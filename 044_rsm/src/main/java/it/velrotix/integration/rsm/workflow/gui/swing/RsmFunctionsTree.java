/*
 * Shows the RSM functions from RSMUtils as a tree in a modal dialog and lets the user pick one by
 * double-clicking it. The hidden root holds one node per output name, each output node holds its
 * RsmFunction nodes, and each function node holds one leaf per input variable name. A double click
 * toggles the function's name in the read-only field, and the renderer marks the function whose
 * name matches that field. The chosen function is kept for getRsmFunction. showDialog blocks until
 * OK, Cancel or the window's close box disposes the dialog, and then returns the option that
 * action recorded.
 */
package it.velrotix.integration.rsm.workflow.gui.swing;

import it.velrotix.frontier.project.ProjectXML;
import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.util.EventObject;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nanoxml.XMLElement;

/**
 * The panel is its own listener for the OK and Cancel buttons, for the dialog window and for mouse
 * presses on the tree.
 */
public class RsmFunctionsTree extends JPanel implements WindowListener, ActionListener, MouseListener {
    private JScrollPane scrollPanelFuncs;

    private JTree rsmFunctionsTree;
    private DefaultMutableTreeNode functionsNode;
    /**
     * Node under the last mouse press that hit a row; a press outside every row leaves it
     * unchanged. The press handler from initializeTree sets it and mousePressed reads it.
     */
    private DefaultMutableTreeNode selectedNode;

    private static final String RSM_FUNCTIONS = RsmNodeManager.getString("rsm.label.rsm.function");
    private static final String SEL_RSM_LABEL = RsmNodeManager.getString("rsm.label.selected");

    private final Color LINE_COLOR = new Color(LookAndFeelUtils.CONTROL_SHADOW_COLOR.getRGB());
    private final Color TREE_SELECT_BG = new Color(LookAndFeelUtils.TEXT_HIGHLIGHT_COLOR.getRGB());
    private final Color TREE_BG = new Color(LookAndFeelUtils.WINDOW_COLOR.getRGB());

    private static final String OK_LABEL = SwingUtils.OK_LABEL;
    private static final String CANCEL_LABEL = SwingUtils.CANCEL_LABEL;
    private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;
    private static final Color LABEL_BG = LookAndFeelUtils.CONTROL_COLOR;

    public static final int APPROVE_OPTION = 1;
    public static final int CANCEL_OPTION = 2;
    public static final int ERROR_OPTION = -1;

    private static final Icon SELECTED_ICON = RsmNodeManager.getIcon("rsm.icon.selected.tree");
    private final ImageIcon functionsIcon = Resources.shared.getImageIcon("rsm.treeicon.functions");
    private final ImageIcon functionIcon = Resources.shared.getImageIcon("rsm.treeicon.function");
    private final ImageIcon outputVariableIcon = WorkflowUtils.getImageIcon("workflow.icons.outputNode.16");
    private final ImageIcon inputVariableIcon = WorkflowUtils.getImageIcon("workflow.icons.inputNode.X.16");

    private JTextField jtextPath;
    private JButton okButton;
    private JButton cancelButton;
    private JDialog dialog;

    /**
     * Function of the last node passed to isRsmFunctionNode, or the one given to
     * setSelectedRsmFunction; doubleClick reads it as the function just double-clicked.
     */
    private RsmFunction rsmFunction = null;

    /**
     * The result: null when the field is empty, otherwise the function whose name the field shows.
     */
    private RsmFunction chosenRsmFunction = null;

    /**
     * Stays 0 until the dialog is closed once; after that it holds APPROVE_OPTION or CANCEL_OPTION
     * and keeps that value across later showDialog calls until the next close overwrites it.
     */
    private int option = 0;

    /**
     * Components are built before createDialog, since the dialog wraps this panel and uses
     * okButton as its default button; only then is the tree filled.
     */
    public RsmFunctionsTree(Component parent) {
        super(new BorderLayout());
        setComponentLayout();
        dialog = createDialog(parent);

        updateRsmFunctions();

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only okButton and cancelButton send actions here, so any source other than OK means
        // cancel; disposing the dialog ends the blocking setVisible call in showDialog.
        if (e.getSource() == okButton) {
            option = APPROVE_OPTION;
        } else {
            option = CANCEL_OPTION;
        }

        dialog.dispose();
    }

    private void setComponentLayout() {
        JSplitPane panelChooser = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        panelChooser.setBorder(BorderFactory.createEmptyBorder());
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder());
        // The root carries the label text, which the renderer matches to give it functionsIcon;
        // setRootVisible(false) hides it.
        functionsNode = new DefaultMutableTreeNode(RSM_FUNCTIONS);
        rsmFunctionsTree = new JTree(functionsNode);
        initializeTree(rsmFunctionsTree);
        // Registered after the press handler added in initializeTree; mousePressed here reads the
        // selectedNode that handler records.
        rsmFunctionsTree.addMouseListener(this);
        scrollPanelFuncs = new JScrollPane(rsmFunctionsTree);
        scrollPanelFuncs.setBorder(BorderFactory.createEmptyBorder());
        panelChooser.setTopComponent(scrollPanelFuncs);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(1, 0, 10, 10));

        okButton = new JButton(OK_LABEL);
        okButton.addActionListener(this);

        cancelButton = new JButton(CANCEL_LABEL);
        cancelButton.addActionListener(this);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);


        JPanel jtextPathPanel = new JPanel(new GridBagLayout());
        jtextPathPanel.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
        JLabel jtextPathLabel = new JLabel(SEL_RSM_LABEL);
        jtextPathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, DARK_LINE_COLOR),
                BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        jtextPathLabel.setOpaque(true);
        jtextPathLabel.setBackground(LABEL_BG);
        jtextPath = new JTextField();
        jtextPath.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        jtextPath.setEditable(false);
        jtextPathPanel.add(jtextPathLabel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jtextPathPanel.add(jtextPath, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(jtextPathPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
        panelChooser.setBottomComponent(mainPanel);
        // A resize weight of 1 gives all extra height to the tree, so the field row keeps its
        // size.
        panelChooser.setResizeWeight(1);
        add(panelChooser, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

    }

    public void updateRsmFunctions() {
        // Clears the selection and the old children, then reload notifies the model's listeners so
        // stale rows disappear before the new nodes are added.
        rsmFunctionsTree.clearSelection();
        functionsNode.removeAllChildren();
        ((DefaultTreeModel) rsmFunctionsTree.getModel()).reload(functionsNode);
        // Keyed by output name, then by function name; Hashtable iteration order is unspecified,
        // so the node order need not follow any insertion order.
        Hashtable<String, Hashtable<String, RsmFunction>> rsmHash = RSMUtils.getRSMsHashtable();
        DefaultMutableTreeNode outputNode = null;

        for (String outName : rsmHash.keySet()) {
            Hashtable rsmFunctions = rsmHash.get(outName);
            outputNode = new DefaultMutableTreeNode(outName);
            functionsNode.add(outputNode);
            addFunctionLeaf(outputNode, rsmFunctions);

        }

        // By default JTree expands the parents of a selected path, so selecting each function
        // opens its output node. The next line drops the one selection left, which leaves output
        // nodes open and function nodes closed.
        expandRsmNode(functionsNode, rsmFunctionsTree);
        rsmFunctionsTree.removeSelectionPath(rsmFunctionsTree.getPathForRow(rsmFunctionsTree.getMaxSelectionRow()));
    }


    private void expandRsmNode(DefaultMutableTreeNode node, JTree tree) {
        // Recursion stops at leaves and function nodes, so input leaves are never visited. Each
        // stop replaces the selection. For output Y with functions f1 and f2, f1 and then f2 is
        // selected, and isRsmFunctionNode leaves rsmFunction at f2.
        if (!node.isLeaf() && !isRsmFunctionNode(node)) {
            for (int i = 0; i < node.getChildCount(); i++) {
                expandRsmNode((DefaultMutableTreeNode) node.getChildAt(i), tree);
            }
        } else {
            // FAKE PASSO L'ULTIMA STRINGA DELL'ALBERO COME SELEZIONATA
            TreePath tpath = new TreePath(node.getPath());
            tree.clearSelection();
            tree.addSelectionPath(tpath);
        }
    }


    private void initializeTree(JTree tree) {
        RsmNodeRenderer renderer = new RsmNodeRenderer();
        tree.setCellRenderer(renderer);
        // This editor refuses every edit, so setEditable(true) below never opens an editor.
        tree.setCellEditor(new RsmNodeEditor(tree, renderer));

        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        tree.setEditable(true);
        // A click count that is not positive turns off toggling by clicks, so a double click on a
        // function only toggles its choice and doesn't expand or collapse the node.
        tree.setToggleClickCount(-1);
        // A non-positive row height lets each row take the renderer's preferred height.
        tree.setRowHeight(-1);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setBorder(BorderFactory.createLineBorder(LINE_COLOR));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press outside any row leaves both the selection and selectedNode as they were.
                final TreePath selPath = rsmFunctionsTree.getPathForLocation(e.getX(), e.getY());
                if (selPath != null) {
                    rsmFunctionsTree.addSelectionPath(selPath);
                    selectedNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();

                    // For a function node this test stores its function in rsmFunction; the return
                    // exits at the same point the handler would end anyway.
                    if (!isRsmFunctionNode(selectedNode)) {
                        return;
                    }
                }
            }
        });
    }

    /*
     * Metodo che crea un finestra di dialogo
     */
    private JDialog createDialog(final Component parent) {
        /*
         * Controlliamo se il "parent" passato e' una finestra Window o e' un
         * componente figlio di una finestra Window tale ancestor e' per essere
         * usato come padre.
         */
        final Window window = parent instanceof Window ? (Window) parent : (Window) SwingUtilities.getAncestorOfClass(Window.class, parent);

        /* creiamo una modal dialog */
        dialog = new JDialog(window);
        // Closing from the title bar does nothing by itself; windowClosing records CANCEL_OPTION
        // and disposes, so that path ends the same way as the Cancel button.
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(this);

        final Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);

        dialog.setSize(600, 500);
        dialog.setLocationRelativeTo(parent);
        // Pressing Enter in the dialog triggers OK.
        dialog.getRootPane().setDefaultButton(okButton);
        return dialog;
    }


    /*
     * Metodo che mostra la dialog e in base alla scelta dell'utente restituisce
     * APPROVE_OPTION o CANCEL_OPTION.
     */
    public int showDialog() {
        // Filling the field before showing lets the renderer mark the preset function, since
        // isSelected compares names against this text.
        if (chosenRsmFunction != null)
            jtextPath.setText(chosenRsmFunction.getName());
        // Being modal, this blocks until actionPerformed or windowClosing disposes the dialog.
        dialog.setVisible(true);
        return option;
    }

    /**
     * The function object itself is each node's user object, so isRsmFunctionNode and the renderer
     * recognize function nodes by type, while the output and input nodes hold plain names.
     */
    private void addFunctionLeaf(DefaultMutableTreeNode node, Hashtable<String, RsmFunction> rsmFunctions) {
        if (node == null)
            return;
        DefaultMutableTreeNode rnode = null;
        for (String rsmName : rsmFunctions.keySet()) {

            RsmFunction rsmFunction = rsmFunctions.get(rsmName);
            rnode = new DefaultMutableTreeNode(rsmFunction);
            node.add(rnode);

            String[] inNames = rsmFunction.getInputVariableNames();
            for (int j = 0; j < inNames.length; j++) {

                DefaultMutableTreeNode inNode = new DefaultMutableTreeNode(inNames[j]);
                rnode.add(inNode);
            }

        }
    }

    /**
     * True for any child of a function node, which in this tree is always an input variable name
     * leaf.
     */
    private boolean isInputVariableNode(DefaultMutableTreeNode node) {

        if (node == null) {
            return false;
        }
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        if (parent == null) {
            return false;
        }

        if (parent.getUserObject() instanceof RsmFunction) {
            return true;
        }

        return false;
    }

    /**
     * Besides testing, this stores the node's function in rsmFunction. Every caller, the mouse
     * handlers and expandRsmNode, therefore changes rsmFunction.
     */
    private boolean isRsmFunctionNode(DefaultMutableTreeNode node) {
        if (node == null)
            return false;
        if (node.getUserObject() instanceof RsmFunction) {
            rsmFunction = (RsmFunction) node.getUserObject();
            return true;
        }

        return false;
    }

    /**
     * Returns the function shown in the field, set by setSelectedRsmFunction or by a double
     * click, or null when none is shown.
     */
    public RsmFunction getRsmFunction() {
        return chosenRsmFunction;
    }

    /**
     * True only for direct children of the root, that is, the output name nodes.
     */
    private boolean isOutputVariableNode(DefaultMutableTreeNode node) {
        if (node == null) {
            return false;
        }

        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        if (parent == null) {
            return false;
        }

        if (parent == functionsNode) {
            return true;
        }

        return false;
    }


    /*
     * Classe che definisce il Render delle cellte inserite nell'albero.
     */
    private final class RsmNodeRenderer extends DefaultTreeCellRenderer {

        // costruttore di default
        public RsmNodeRenderer() {
            // With both colors null, the default renderer fills each cell with whatever
            // setBackground chose in getTreeCellRendererComponent.
            setBackgroundSelectionColor(null);
            setBackgroundNonSelectionColor(null);
        }

        /*
         * rappresenta il parametro di workflow da selezionare, in base al suo
         * valore si definisce se la cella va preselezionata o meno
         */
        private String selParameter = "";


        /*
         * Ritorna true se l'elemento da renderizzare deve essere evidenziato
         * come selezionato.
         */
        private boolean isSelected() {
            // The comparison ignores case, so a field showing "ABC" also marks a function named
            // "abc"; selParameter is set just before each call to the function being drawn.
            return selParameter.equalsIgnoreCase(jtextPath.getText());
        }

        /*
         * Metodo che permette di evidenziare nel rettangolo la stringa
         * selezionata.
         */
        private Icon getIcon(Icon parameterIcon, boolean isSelected) {
            BufferedImage bufferedImage = null;
            Icon selectedIcon = SELECTED_ICON;

            // Width follows the base icon and height is fixed at 16; the ABGR type keeps unpainted
            // pixels transparent. A new image is built on each render.
            bufferedImage = new BufferedImage(parameterIcon.getIconWidth(), 16, BufferedImage.TYPE_4BYTE_ABGR);

            // The base icon is drawn first, so the selection mark, when painted, sits on top of it
            // at the same origin.
            parameterIcon.paintIcon(this, bufferedImage.getGraphics(), 0, 0);
            // Modifico l'icona se isSelected true

            if (isSelected) {
                // Metto l'icona della checkbox selected
                selectedIcon.paintIcon(this, bufferedImage.getGraphics(), 0, 0);
            }

            return new ImageIcon(bufferedImage);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            // The default renderer sets text and state first; the lines below then override
            // border, opacity, font, background and icon.
            super.getTreeCellRendererComponent(tree, value, isSel, expanded, leaf, row, hasFocus);
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 0));
            setOpaque(true);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            setFont(tree.getFont().deriveFont(Font.PLAIN));

            // Unselected rows get the window background; selected output, input and function rows
            // switch to the highlight color below.
            setBackground(TREE_BG);

            Icon icon = null;
            Object usrObj = node.getUserObject();
            if (usrObj instanceof String && RSM_FUNCTIONS.equals(usrObj)) {
                icon = functionsIcon;
            } else if (isOutputVariableNode(node)) {
                if (isSel)
                    setBackground(TREE_SELECT_BG);
                icon = outputVariableIcon;
            } else if (isInputVariableNode(node)) {
                if (isSel)
                    setBackground(TREE_SELECT_BG);
                icon = inputVariableIcon;
            }

            // Function nodes match none of the branches above, because their parent is an output
            // node rather than the root or a function.
            if (node.getUserObject() instanceof RsmFunction) {

                RsmFunction rsmf = (RsmFunction) node.getUserObject();
                // Stored in the field so that isSelected compares this function's name.
                selParameter = rsmf.getName();

                if (isSel)
                    setBackground(TREE_SELECT_BG);

                setText(selParameter);
                // The two marks are independent: the highlight background follows the tree's
                // current selection, and the overlay icon follows the name in the field.
                icon = getIcon(functionIcon, isSelected());

            }

            setIcon(icon);
            return this;
        }
    }

    /**
     * isCellEditable returns false for every event, so the tree never starts an edit through this
     * editor.
     */
    private static final class RsmNodeEditor extends DefaultTreeCellEditor {
        public RsmNodeEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
        }

        @Override
        public boolean isCellEditable(final EventObject event) {
            return false;
        }

        @Override
        public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded, final boolean leaf, final int row) {
            return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
        }
    }

    /**
     * The field shows this choice only when showDialog next runs. updateRsmFunctions later
     * overwrites rsmFunction but leaves chosenRsmFunction as set here.
     */
    public void setSelectedRsmFunction(RsmFunction function) {
        rsmFunction = function;
        chosenRsmFunction = function;
    }


    /**
     * Replaces every RSM child of the project XML with one new element that carries only its name;
     * the chosen function is not written into it.
     */
    public void setXMLElement() {
        ProjectXML.getInstance().removeChildrenFromParent("RSM");
        XMLElement rsmXMLElement = new XMLElement();
        rsmXMLElement.setName("RSM");
        ProjectXML.getInstance().addChild(rsmXMLElement);
    }

    /**
     * Rebuilds the tree from RSMUtils; nothing is read from the project XML here.
     */
    public void getXMLElement() {
        updateRsmFunctions();
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // A close from the title bar counts as cancel.
        option = CANCEL_OPTION;
        dialog.dispose();

    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The test refreshes rsmFunction from selectedNode before doubleClick reads it; single
        // presses do nothing here.
        if (isRsmFunctionNode(selectedNode) && e.getClickCount() == 2) {
            doubleClick(selectedNode);
            return;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Toggles the field. With "f1" shown, a double click on f1 empties it and chosenRsmFunction
     * becomes null; a double click on f2 then shows "f2" and chooses f2. From mousePressed,
     * rsmFunction has just been set to this node's function, so the null branch doesn't arise
     * there.
     */
    private void doubleClick(DefaultMutableTreeNode selectedNode) {
        String newRsmParameter = ((RsmFunction) selectedNode.getUserObject()).getName();
        if (rsmFunction != null) {
            if (jtextPath.getText().equals(rsmFunction.getName())) {
                jtextPath.setText("");
            } else {
                jtextPath.setText(newRsmParameter);
            }
        } else {
            jtextPath.setText("");
        }
        chosenRsmFunction = jtextPath.getText().length() == 0 ? null : rsmFunction;
        // The repaint makes every function row run isSelected again against the new text, so the
        // overlay moves.
        rsmFunctionsTree.repaint();
    }
}
