/*
 * Shows and edits injection-point values for variables that are linked to intro-tree nodes, inside
 * a parameter chooser details panel. Its shared state is a map from each NodesLink (intro node
 * plus variable node) to an MPIInjectionPoint. Tree model events bring that map back in line with
 * the model's links, filling new links from the intro node's XML element, and selection changes
 * rebuild the category table from the map. loadFromPorts fills the map from existing input ports
 * and updatePorts writes it back into a ports map. The inner cell editor shows the value's name
 * and runs an introspection from a button, passing the result back to the property, which this
 * panel listens to.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.editableparameter;

import it.velrotix.integration.mpi.props.MPIParameterProperty;
import it.velrotix.integration.mpi.props.MPIParameterPropertyImpl;
import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.workflow.MPIIntrospector;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.NodesLink;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.workflow.Port;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * Listens to the tree model so that link changes update the map, and to each property row so that
 * edited values go back into the map.
 */
public class InjectionPointEditableParameterDetails extends
        ParameterChooserDecorator.TreeDetails implements TreeModelListener,
        PropertyChangeListener {

    public static final ImageIcon SMALL_CUBE_ICON = MPINodeManager
            .getIcon("mpi.icon.cube_small");

    /**
     * Lookups always build fresh NodesLink instances, so finding an entry depends on NodesLink
     * equality rather than identity.
     */
    private HashMap<NodesLink, MPIInjectionPoint> editableParameters;

    private CategoryTable categoryTable;

    private MPINode currentNode;

    /**
     * One editor instance serves every property row; it remembers only the property most recently
     * handed to it by the table.
     */
    private MPIInjectionParameterEditor inputEditor;

    public InjectionPointEditableParameterDetails(final MPINode currentNode) {

        this.currentNode = currentNode;

        editableParameters = new HashMap<NodesLink, MPIInjectionPoint>();

        inputEditor = new MPIInjectionParameterEditor();

        categoryTable = new CategoryTable();

        categoryTable.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);

        // A placeholder category is shown until the first rebuild, which clears every category,
        // placeholder included.
        Category emptyCategory = new Category(new String[] { "empty" }, "empty");

        categoryTable.addCategory(emptyCategory);

        JPanel categoriesPanel = new JPanel(new GridBagLayout());
        categoriesPanel.add(categoryTable,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane categoryJScroll = new JScrollPane(categoriesPanel);
        categoryJScroll.setBorder(BorderFactory.createEmptyBorder());

        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                LookAndFeelUtils.CONTROL_SHADOW_COLOR));
        // The scroll pane fills both directions with 4 px of space above and below.
        add(categoryJScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0),
                0, 0));
        setPreferredSize(new Dimension(100, 160));
    }

    /**
     * Adds one category per variable, with the variable name as both its single path element and
     * its name.
     */
    public void addEditableParameters(MPIInjectionPoint parameters, String categoryName) {
        Category category = createEditableCategory(parameters, categoryName);
        categoryTable.addCategory(category);
    }

    private Category createEditableCategory(MPIInjectionPoint parameter, String categoryName) {
        String[] pathDetails = new String[] { categoryName };
        Category detailsCategory = new Category(pathDetails, categoryName);
        createStringEditableProperty(detailsCategory, categoryName, parameter);
        return detailsCategory;
    }

    /**
     * The property key is the variable name, which propertyChange later matches against the
     * selected variables. The listener is added only after setValue, so the initial value is set
     * before this panel is registered as a listener.
     */
    private void createStringEditableProperty(Category detailsCategory, String parameterKey,
            MPIInjectionPoint parameter) {
        String label = "Injection zones";
        MPIParameterProperty accessory = new MPIParameterPropertyImpl(parameterKey, label);
        detailsCategory.addProperty(accessory);
        accessory.setValue(parameter);
        accessory.setEditor(inputEditor);
        accessory.addPropertyChangeListener(this);
    }

    /**
     * Removes every category from the table, including the construction-time placeholder.
     */
    public void removeEditableProperties() {
        categoryTable.removeAllCategories();
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if (evt.getSource() instanceof MPIParameterProperty) {
            MPIParameterProperty prop = (MPIParameterProperty) evt.getSource();

            // Uses the selected variable whose name matches the property key. Only the first
            // intro node linked to that variable forms the key. The stored value is replaced, but
            // the table is not rebuilt here.
            for (DefaultMutableTreeNode varNode : getPCTree().getSelectionNodes()) {
                if (varNode.getUserObject() instanceof VarTreeNode) {
                    VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                    if (varTreeNode.isLinked() && varTreeNode.getName()
                            .equals(((MPIParameterPropertyImpl) prop).getKey())) {
                        DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList()
                                .get(0);

                        NodesLink nodeLink = new NodesLink(introNode, varNode);
                        editableParameters.put(nodeLink, prop.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * An element whose type attribute is "injPnt" yields an injection point built from its path
     * attribute. Any other type yields null, and the caller then stores no entry for that link.
     */
    private static MPIInjectionPoint getEditableParameters(final Element xmlNode) {
        if (xmlNode.getAttribute("type") != null
                && xmlNode.getAttribute("type").equals("injPnt")) {
            return new MPIInjectionPoint(xmlNode.getAttribute("path"));
        }
        return null;
    }

    public void valueChanged(final TreeSelectionEvent e) {
        // Uses the whole current selection, so the table is rebuilt for all selected nodes.
        List<DefaultMutableTreeNode> selectedVarNodes = getPCTree().getSelectionNodes();

        refreshEditableProperties(selectedVarNodes);
    }

    /**
     * The table is cleared first, then one category is added for each selected linked variable
     * that has a map entry. Selected variables with no entry, or that are not linked, show
     * nothing. The key uses the first linked intro node, the same choice made everywhere else.
     */
    private void refreshEditableProperties(List<DefaultMutableTreeNode> varNodes) {
        removeEditableProperties();

        for (DefaultMutableTreeNode varNode : varNodes) {
            if (varNode.getUserObject() instanceof VarTreeNode) {
                VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                if (varTreeNode.isLinked()) {
                    DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList()
                            .get(0);

                    NodesLink nodeLink = new NodesLink(introNode, varNode);
                    if (editableParameters.containsKey(nodeLink)) {
                        MPIInjectionPoint parameters = editableParameters.get(nodeLink);
                        addEditableParameters(parameters, varTreeNode.getName());
                    }
                }
            }
        }
    }

    /**
     * Links that are gone are dropped before new ones are added, and the table is redrawn last so
     * it reflects the updated map. Entries for links that still exist are kept, so edited values
     * survive tree events.
     */
    private void updateEditableParameters() {
        removeUnlinkedEditableParameters(getModel().getNodesLinks());
        addNewlyLinkedEditableParameters(getModel().getNodesLinks());
        refreshEditableProperties(getPCTree().getSelectionNodes());
    }

    /**
     * Only links without an entry are filled from XML, so values that were edited or loaded from
     * ports are not overwritten. The intro node's user object is cast to IntroTreeNode.
     */
    private void addNewlyLinkedEditableParameters(List<NodesLink> nodesLinks) {

        for (NodesLink link : nodesLinks) {
            if (!editableParameters.containsKey(link)) {
                DefaultMutableTreeNode introNode = link.getIntroNode();
                IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
                MPIInjectionPoint parameters = getEditableParameters(introTreeNode.getXMLElement());
                if (parameters != null) {
                    editableParameters.put(link, parameters);
                }
            }
        }

    }

    /**
     * Stale keys are collected first and removed afterwards, because removing from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private void removeUnlinkedEditableParameters(List<NodesLink> nodesLinks) {
        ArrayList<NodesLink> removable = new ArrayList<NodesLink>();
        for (NodesLink key : editableParameters.keySet()) {
            if (!nodesLinks.contains(key)) {
                removable.add(key);
            }
        }
        for (NodesLink key : removable) {
            editableParameters.remove(key);
        }

    }

    /**
     * Every kind of tree model event triggers the same full sync with the model's links.
     */
    public void treeNodesChanged(TreeModelEvent e) {
        updateEditableParameters();
    }

    public void treeNodesInserted(TreeModelEvent e) {
        updateEditableParameters();
    }

    public void treeNodesRemoved(TreeModelEvent e) {
        updateEditableParameters();
    }

    public void treeStructureChanged(TreeModelEvent e) {
        updateEditableParameters();
    }

    /**
     * Returns null when the link has no entry. It throws if the node's user object is not a
     * VarTreeNode or the variable has no linked intro node, because of the cast and get(0).
     */
    public MPIInjectionPoint getEditableParameters(DefaultMutableTreeNode varNode) {
        VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
        DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get(0);
        NodesLink nodesLink = new NodesLink(introNode, varNode);
        return editableParameters.get(nodesLink);
    }

    /**
     * Output variables leave the map untouched. For inputs, only the first port of each linked
     * variable is read and cast to MPIPort. An injection-point port overwrites any existing entry
     * for that link, and a port that is not an injection point adds nothing.
     */
    public void loadFromPorts(boolean isInput) {
        if (!isInput) {
            return;
        }//editable parameters are active only for input variables

        for (DefaultMutableTreeNode varNode : getModel().getLinkedVarNodes()) {
            VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
            DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get(0);

            MPIPort port = (MPIPort) getModel().getPorts().get(varTreeNode).get(0);
            if (port.isInjectionPoint()) {
                MPIInjectionPoint editableParameter = port.getInjectionPoint();
                NodesLink nodeLink = new NodesLink(introNode, varNode);
                editableParameters.put(nodeLink, editableParameter);
            }
        }

    }

    /**
     * For input, each linked variable with an entry has its port list cleared and replaced by one
     * MPIPort wrapping the injection point. Variables without an entry keep their ports. portsMap
     * must hold a list for each such variable, otherwise get returns null.
     */
    public void updatePorts(boolean input, LinkedHashMap<VarTreeNode, LinkedList<Port>> portsMap) {
        if (input) {
            for (DefaultMutableTreeNode varNode : getModel().getLinkedVarNodes()) {
                VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
                MPIInjectionPoint parameters = getEditableParameters(varNode);
                if (parameters == null) {
                    continue;//editable parameter is null: nothing to update in ports map
                }
                MPIPort port = new MPIPort(parameters);
                portsMap.get(varTreeNode).clear();
                portsMap.get(varTreeNode).add(port);
            }

        }//editable parameters are active only for input variables
    }

    /**
     * Cell editor for injection-point rows: a read-only text field with the value's name, next to
     * a button that starts an introspection.
     */
    public class MPIInjectionParameterEditor extends AbstractCellEditor implements
            ActionListener, TableCellEditor {

        private JPanel component;

        private JTextField label = new JTextField();

        private JButton injectionButton;

        private MPIParameterPropertyImpl property;

        private MPIInjectionPoint mpiParameter;

        public MPIInjectionParameterEditor() {
            label.setEditable(false);
            label.setBorder(BorderFactory.createEmptyBorder());

            injectionButton = new JButton(SMALL_CUBE_ICON);
            injectionButton.addActionListener(this);
            injectionButton.setFocusable(false);
            injectionButton.setBorder(BorderFactory.createEmptyBorder());
            injectionButton.setContentAreaFilled(false);
            injectionButton.setOpaque(false);

            // The repaint after validate redraws the panel once it has been invalidated with new
            // label text.
            component = new JPanel() {
                @Override
                public void validate() {
                    super.validate();
                    repaint();
                }
            };

            component.setLayout(new GridBagLayout());

            component.add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
                            0, 0), 0, 0));

            // With zero horizontal weight, the button keeps its own width plus 2 px of padding,
            // and the text field takes the extra space.
            component.add(injectionButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 2, 0));
        }

        /**
         * Editing is stopped first so the table leaves edit mode before the introspection runs.
         * Introspection happens only when the property already holds a value. The result is looked
         * up by the property key, so it may be null if the connections map has no such node. Any
         * exception is printed and the property keeps its old value.
         */
        public void actionPerformed(ActionEvent e) {
            property.getEditor().stopCellEditing();
            if (property.getValue() != null) {
                try {
                    MPIIntrospector introspector = new MPIIntrospector(currentNode, property);
                    introspector.startIntrospectionThread(component);
                    MPIInjectionPoint result = introspector
                            .getConnectionsMap().get(new MPIInjectionNode(property.getKey()));
                    property.setValue(result);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Returns the value captured when editing began, not the introspection result; that result
         * reaches the property only through setValue.
         */
        public Object getCellEditorValue() {
            return mpiParameter;
        }

        /**
         * Any value that is not an MPIParameterProperty throws. The property is kept for
         * actionPerformed. A null value shows an empty text and an empty tooltip.
         */
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (!(value instanceof MPIParameterProperty)) {
                throw new UnsupportedOperationException();
            }

            property = (MPIParameterPropertyImpl) value;

            mpiParameter = property.getValue();

            if (mpiParameter != null) {
                label.setText(mpiParameter.getName());
                label.setToolTipText(mpiParameter.toString());
            } else {
                label.setText("");
                label.setToolTipText("");
            }

            // Marks the panel for layout so that the next validate, through the override above,
            // also repaints it.
            component.invalidate();

            return component;
        }
    }
}
