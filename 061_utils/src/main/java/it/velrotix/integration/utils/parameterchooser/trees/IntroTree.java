/*
 * Builds the intro tree of a parameter chooser from an XML element and wraps it in a filterable
 * model, so nodes can be hidden by data type through a toolbar combo box. getXMLNodeForTree turns
 * each element into a node holding an IntroTreeNode, whose data types drive both filtering and the
 * combo icons. Selection, expansion, double-click, drag and drop events are forwarded to the
 * inherited listener when one is set. fillTree must run before anything that reads introTreeModel.
 * The expansion listener is detached around programmatic expansion so the listener is not notified
 * of it.
 */
package it.velrotix.integration.utils.parameterchooser.trees;

import com.jidesoft.filter.AbstractFilter;
import com.jidesoft.filter.Filter;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.TreeUtils;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeUI;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeTransferHandler;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.WorkflowUtils;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

/**
 * Tree of intro nodes whose toolbar, filter combo, details panel and popup menu are layered on the
 * base PCTree behaviour.
 */
public class IntroTree<ND extends ParameterChooserDecorator.TreeDetails> extends PCTree<ND> {

	/**
	 * Each label is resolved from the intro resources once, when the class initializes.
	 */
	private static final String NO_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.no.filter.label");
	
	private static final String DESIGNDB_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.designdb.filter.label");
	
	private static final String FILE_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.file.filter.label");
	
	private static final String MATRIX_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.matrix.filter.label");
	
	private static final String VECTOR_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.vector.filter.label");
	
	private static final String SCALAR_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.scalar.filter.label");
	
	private static final String STRING_FILTER_LABEL = IntegrationUtils.INTRO_RESOURCES
			.getString("chooser.string.filter.label");

	/**
	 * Kept in a field so setTreeSelection and showTreePathFromFinder can detach and reattach the
	 * same instance.
	 */
	private IntroTreeExpansionListener treeExpansionlistener;
	
	/**
	 * Stays null until fillTree runs; nodeExists, setTreeSelection and the filter combo all read
	 * it.
	 */
	protected FilterableTreeModel introTreeModel;
	
	private final ParameterChooserDecorator decorator;
	
	private Action expandTreeAction;

	private Action collapseTreeAction;

	private static Icon SCALAR_ICON = WorkflowUtils.getImageIcon("workflow.icons.scalar.data.type.16");

	private static Icon VECTOR_ICON = WorkflowUtils.getImageIcon("workflow.icons.vector.data.type.16");

	private static Icon MATRIX_ICON = WorkflowUtils.getImageIcon("workflow.icons.matrix.data.type.16");

	private static Icon STRING_ICON = WorkflowUtils.getImageIcon("workflow.icons.string.data.type.16");
	
	private static Icon FILE_ICON = WorkflowUtils.getImageIcon("workflow.icons.file.data.type.16");

	private static Icon DESIGNDB_ICON = WorkflowUtils.getImageIcon("workflow.icons.designdb.data.type.16");


	
	public IntroTree(final ParameterChooserDecorator decorator, ND details, boolean isInput) {
		// super(details) runs before any line here, so tree must already exist when the listeners,
		// transfer handler, UI and renderer are installed.
		super(details);
		
		this.decorator = decorator;
		
		tree.addTreeSelectionListener(new IntroTreeSelectionListener());
		tree.setTransferHandler(new IntroTreeTransferHandler(this));
		tree.setUI(new IntroTreeNodeUI());
		tree.setCellRenderer(decorator.getIntroTreeNodeRenderer(isInput));
		
		addExpansionListerer();
	}
	
	/**
	 * Toolbar order is expand, collapse, separator, the base actions, separator, filter combo,
	 * then glue that absorbs the remaining width.
	 */
	@Override
	protected void initToolbarActions() {
				
		expandTreeAction = new AbstractAction(null, SwingUtils.ICON_EXPAND_ALL_TREE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				TreeUtils.expandAll(getTree(), true);
			}
		};
		
		expandTreeAction.putValue(Action.SHORT_DESCRIPTION, SwingUtils.EXPAND_TREE_LABEL);
		
		collapseTreeAction = new AbstractAction(null, SwingUtils.ICON_COLLAPSE_ALL_TREE) {
			@Override
			public void actionPerformed(ActionEvent e) {
				TreeUtils.expandAll(getTree(), false);
			}
		};
		
		collapseTreeAction.putValue(Action.SHORT_DESCRIPTION, SwingUtils.COLLAPSE_TREE_LABEL);
		
		toolbar.add(expandTreeAction);
		toolbar.add(collapseTreeAction);
		toolbar.addSeparator();

		super.initToolbarActions();

		toolbar.addSeparator();
		initFilterAction();
		
		toolbar.add(Box.createHorizontalGlue());
	}

	/**
	 * The first combo entry is a plain string rather than a filter; choosing it turns filtering
	 * off.
	 */
	private void initFilterAction() {
		final JComboBox comboFilter = new JComboBox();
		
		comboFilter.setRenderer(new DefaultListCellRenderer() {
			
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The renderer component is reused for every cell, so the icon is cleared first;
				// otherwise the no-filter string entry would keep the icon of the previously
				// painted entry.
				setIcon(null);
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				// Icons are picked by exact class equality on the filter's data type; a type not
				// listed here gets no icon.
				if (value instanceof IntroTree.DataTypeFilter) {
					DataTypeFilter dataTypeFilter = (DataTypeFilter) value;
					if (dataTypeFilter.dataType.equals(String.class)) {
						setIcon(STRING_ICON);
					} else if (dataTypeFilter.dataType.equals(Double.class)) {
						setIcon(SCALAR_ICON);
					} else if (dataTypeFilter.dataType.equals(double[].class)) {
						setIcon(VECTOR_ICON);
					} else if (dataTypeFilter.dataType.equals(double[][].class)) {
						setIcon(MATRIX_ICON);
					} else if (dataTypeFilter.dataType.equals(File.class)) {
						setIcon(FILE_ICON);
					} else if (dataTypeFilter.dataType.equals(FrontierDesignDB.class)) {
						setIcon(DESIGNDB_ICON);
					}
				}
				return c;
			}
		});

		comboFilter.addItem(NO_FILTER_LABEL);
		comboFilter.addItem(new DataTypeFilter(String.class, STRING_FILTER_LABEL));
		comboFilter.addItem(new DataTypeFilter(Double.class, SCALAR_FILTER_LABEL));
		comboFilter.addItem(new DataTypeFilter(double[].class, VECTOR_FILTER_LABEL));
		comboFilter.addItem(new DataTypeFilter(double[][].class, MATRIX_FILTER_LABEL));
		comboFilter.addItem(new DataTypeFilter(File.class, FILE_FILTER_LABEL));
		comboFilter.addItem(new DataTypeFilter(FrontierDesignDB.class, DESIGNDB_FILTER_LABEL));

		comboFilter.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object selectedItem = comboFilter.getSelectedItem();
				
				// Clearing first keeps at most one DataTypeFilter active, so switching from String
				// to Scalar replaces the filter instead of stacking both.
				introTreeModel.clearFilters();

				if (selectedItem instanceof IntroTree.DataTypeFilter) {
					introTreeModel.addFilter((Filter) selectedItem);
					introTreeModel.setFiltersApplied(true);
				} else {
					introTreeModel.setFiltersApplied(false);
				}

				// Everything is expanded after a change so that matching nodes deep in the tree
				// become visible at once.
				TreeUtils.expandAll(getTree(), true);
			}
		});

		toolbar.add(comboFilter);
		
	}

	/**
	 * Filter over tree nodes; isValueFiltered returns true (the node is filtered out) when the
	 * node's IntroTreeNode does not list this data type. For example, with the Double filter, a
	 * node whose types are [String] is filtered while one with [Double, String] is kept. Nodes
	 * whose user object is not an IntroTreeNode, and null nodes, are never filtered. toString
	 * supplies the combo label.
	 */
	private class DataTypeFilter extends AbstractFilter<DefaultMutableTreeNode> {

		private final Class<?> dataType;
		
		private final String description;
		
		public DataTypeFilter(Class<?> dataType, String description) {
			this.dataType = dataType;
			this.description = description;
		}
		
		@Override
		public boolean isValueFiltered(DefaultMutableTreeNode node) {
			if (node != null && node.getUserObject() instanceof IntroTreeNode) {
				IntroTreeNode introTreeNode = (IntroTreeNode) node.getUserObject();

				return !introTreeNode.getDataTypes().contains(this.dataType);
			}
			
			return false;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Scans the registered listeners so that at most one IntroTreeExpansionListener is added; the
	 * field is assigned only when a new one is registered here.
	 */
	private void addExpansionListerer() {
		boolean found = false;

		for (TreeExpansionListener tel : tree.getTreeExpansionListeners()) {
			if (tel instanceof IntroTree.IntroTreeExpansionListener) {
				found = true;
			}
		}

		if (!found) {
			treeExpansionlistener = new IntroTreeExpansionListener();
			tree.addTreeExpansionListener(treeExpansionlistener);
		}
	}

	public FilterableTreeModel getIntroTreeModel() {
		return introTreeModel;
	}

	public ParameterChooserDecorator getDecorator() {
		return decorator;
	}

	/**
	 * Decides whether a node, possibly from another tree instance, has an equivalent in this tree
	 * by user-object equality. It first compares root user objects, then, for a path root, A, B,
	 * searches the children of root for one equal to A, then the children of that match for one
	 * equal to B. Children are read through introTreeModel as it reports them. It returns false
	 * for a null node, a different root, or any step without a match.
	 */
	public boolean nodeExists(DefaultMutableTreeNode node) {
		if (node != null) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			DefaultMutableTreeNode nodeRoot = (DefaultMutableTreeNode) node.getRoot();
			TreeNode[] path = introTreeModel.getPathToRoot(node);
			if (root.getUserObject().equals(nodeRoot.getUserObject())) {
				DefaultMutableTreeNode currentNode = root;
				// path.length here shall be >= 1 (at least the root is in the reference)
				for (int i = 1; i < path.length; i++) {
					DefaultMutableTreeNode pathElement = (DefaultMutableTreeNode) path[i];
					boolean childFound = false;
					for (int j = 0; j < introTreeModel.getChildCount(currentNode); j++) {
						DefaultMutableTreeNode child = (DefaultMutableTreeNode) introTreeModel.getChild(currentNode, j);
						if (child.getUserObject().equals(pathElement.getUserObject())) {
							currentNode = child;
							childFound = true;
							break;
						}
					}
					if (!childFound)
						return false; //the current element has not been found
				}
				return true; // the traversal of the input reference path was successful
			}
		}
		return false;
	}

	@Override
	public void setTreeSelection(DefaultMutableTreeNode node, boolean isSelected) {
		// Detached so the expansion done below is not reported as a user expansion; it is
		// reattached at the end whether or not the node exists.
		tree.removeTreeExpansionListener(treeExpansionlistener);
		if (nodeExists(node)) {
			TreePath path = new TreePath(introTreeModel.getPathToRoot(node));

			// A leaf cannot be expanded, so its parent path is expanded instead to reveal it.
			tree.expandPath(((DefaultMutableTreeNode) path.getLastPathComponent()).isLeaf() ? path.getParentPath() : path);
			tree.scrollPathToVisible(path);
			
			TreePath[] paths;
			
			// The new path is appended to the current selection rather than replacing it, so
			// earlier selections stay selected.
			if (tree.getSelectionPaths() != null) {
				TreePath[] previouPaths = tree.getSelectionPaths();
				paths = new TreePath[previouPaths.length + 1];
				System.arraycopy(previouPaths, 0, paths, 0, previouPaths.length);
				paths[previouPaths.length] = path;
			} else {
				paths = new TreePath[] {path}; 
			}
			
			// With isSelected false the node is only revealed and scrolled to, and the selection
			// is left unchanged.
			if (isSelected)
				tree.setSelectionPaths(paths);
		}
		tree.addTreeExpansionListener(treeExpansionlistener);
	}

	/**
	 * Each call replaces the whole model with a new filterable wrapper, so filters added to the
	 * previous model do not carry over.
	 */
	public void fillTree(Element introElement) {
		DefaultTreeModel treeModel = new DefaultTreeModel(getXMLNodeForTree(introElement));
		introTreeModel = new FilterableTreeModel(treeModel);
		tree.setModel(introTreeModel);
	}
	
	/**
	 * Expands the parent only when it is collapsed or a new search starts, then scrolls to the
	 * found path, with the expansion listener detached meanwhile.
	 */
	public void showTreePathFromFinder(TreePath parentPath, TreePath path, boolean isNewSearch) {
		tree.removeTreeExpansionListener(treeExpansionlistener);
		if (!tree.isExpanded(parentPath) || isNewSearch)
			tree.expandPath(parentPath);
		tree.scrollPathToVisible(path);
		tree.addTreeExpansionListener(treeExpansionlistener);
	}

	/**
	 * Recursively converts an element into a node; null is returned for a null element, a VALUE
	 * element or one carrying hidden_intro, and such children are left out of their parent.
	 */
	private DefaultMutableTreeNode getXMLNodeForTree(Element element) {

		if (element == null || "VALUE".equals(element.getTagName())
				|| element.hasAttribute("hidden_intro")) {
			return null;
		}
		
		ArrayList<Class<?>> typesList = new ArrayList<Class<?>>();
		
		// The datatype attribute may hold several aliases separated by semicolons, such as a;b,
		// each resolved through the decorator; aliases that resolve to null are dropped, so the
		// type list may be empty. "notype" is passed as the default.
		String dataTypes = XMLUtils.getStringAttribute(element, "datatype", "notype");

		if (dataTypes != null) {
			for (String dataClassAlias : dataTypes.split(";")) {
				Class<?> dataClass = getDecorator().lookupTypeAlias(dataClassAlias);
				
				if (dataClass != null) {
					typesList.add(dataClass);
				}
			}
		}

		String label = decorator.getIntroTreeNodeLabel(element);
		Icon icon = decorator.getIntroTreeNodeIcon(element);
		
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new IntroTreeNode(element, typesList, label, icon));

		for (Element childElement : XMLUtils.getChildElements(element)) {
			DefaultMutableTreeNode child;
			child = getXMLNodeForTree(childElement);
			if (child != null) {
				if (node != null) {
					node.add(child);
				} else {
					node = child;
				}
			}
		}

		return node;
	}

	@Override
	public void handleDoubleClickEvent(TreePath selPath) {
		if (listener != null)
			listener.handleIntroDoubleClickEvent(selPath);
	}
	
	
	/**
	 * Acts only on leaves holding an IntroTreeNode: selects the leaf, notifies the listener when
	 * the node is linked, then rebuilds the popup from scratch. selPath must be non-null.
	 */
	@Override
	public void handleRightClickEvent(MouseEvent e, TreePath selPath) {
		DefaultMutableTreeNode introNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();
		if (introNode.getUserObject() instanceof IntroTreeNode) {
			IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
			if (introNode.isLeaf()) {
				tree.setSelectionPath(selPath);
				if (introTreeNode.isLinked() && listener != null)
					listener.handleDoubleSelectionClick(selPath);
				
				getPopup().removeAll();
				
				addRemoveLinkMenuItem();

				addAddLinkMenuItem();
				
				// The popup is shown only if one of the add/remove link steps put an item in it.
				if (getPopup().getComponentCount() > 0)
					getPopup().show(tree, e.getX(), e.getY());
			}
		}
	}
	
	/**
	 * Forwards both expand and collapse as the same handleIntroTreeExpansionEvent call.
	 */
	private class IntroTreeExpansionListener implements TreeExpansionListener {

		@Override
		public void treeExpanded(TreeExpansionEvent event) {
			if (listener != null)
				listener.handleIntroTreeExpansionEvent();
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent event) {
			if (listener != null)
				listener.handleIntroTreeExpansionEvent();
		}
	}

	
	/**
	 * Forwards every selection change to the listener when one is set.
	 */
	private class IntroTreeSelectionListener implements TreeSelectionListener {
		
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if (listener != null)
				listener.handleIntroSelectionEvent(e);
		}
	}
	
	/**
	 * Builds read-only properties from the node's XML attributes. An attribute is shown only if
	 * "intro.attribute.label." plus its lowercased name resolves to a non-empty label; its value
	 * is then replaced by the resource for name and lowercased value when one exists. For example,
	 * attribute Type="Scalar" needs key intro.attribute.label.type and is displayed through
	 * intro.attribute.label.type.scalar if present, else as Scalar. The selected node's user
	 * object must be an IntroTreeNode.
	 */
	@Override
	public ArrayList<Property> getDetails(DefaultMutableTreeNode selectedNode) {
		ArrayList<Property> details = new ArrayList<>();

		IntroTreeNode introTreeNode = (IntroTreeNode)selectedNode.getUserObject();
		Element xml = introTreeNode.getXMLElement();
		
		for (String attributeName : XMLUtils.getAttributeNames(xml)) {
			try {
				String attributeValue = XMLUtils.getStringAttribute(xml, attributeName);
				
				String attributeLabel = null;
				try {
					attributeLabel = decorator.getStringFromResource("intro.attribute.label." + attributeName.toLowerCase());
				} catch (MissingResourceException e) {}
				
				if (attributeLabel != null && !attributeLabel.isEmpty()) {
					StringPropertyImpl attributeProperty = new StringPropertyImpl(attributeName, attributeLabel);
					try {
						attributeValue = decorator.getStringFromResource("intro.attribute.label." +
								attributeName.toLowerCase() + "." + attributeValue.toLowerCase());
					} catch (MissingResourceException ee) {}
				
					if (attributeValue != null && !attributeValue.isEmpty()) {
						attributeProperty.setValue(attributeValue);
						attributeProperty.setEditable(false);
						details.add(attributeProperty);
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		
		// When a VALUE child exists its content is added as the last property.
		if (XMLUtils.getChildElementsByTagName(xml, "VALUE").size() != 0) {
			Element valueElement = XMLUtils.getChildElementByTagName(xml, "VALUE");
			Property valueProperty = getValueDetail(valueElement);
			if (valueProperty != null)
				details.add(valueProperty);
		}
			
		return details;
	}
	
	/**
	 * Reads a VALUE element either as compressed binary content, when its binary attribute is
	 * true, or as plain text, and wraps it in a read-only property. Any exception yields null, so
	 * the value row is omitted.
	 */
	private Property getValueDetail(Element valueElement) {

		try {
			String value = "";
			if (XMLUtils.getBooleanAttribute(valueElement, "binary", false)) {
					value = XMLUtils.getCompressedBinaryContent(valueElement);
			} else {
				value = valueElement.getTextContent();
			}
			
			StringPropertyImpl valueProperty = new StringPropertyImpl("intro.attribute.label.value",
					IntegrationUtils.INTRO_RESOURCES.getString("intro.attribute.label.value"));
			
			valueProperty.setValue(value);
			valueProperty.setEditable(false);
			
			return valueProperty;
		} catch (Exception e) {
			// provide empty details if there is something wrong with the value element
			return null;
		}
	}

	/**
	 * Without a listener no drop is accepted.
	 */
	public boolean canImportIntroNodeFromDrag(JTree.DropLocation dropLocation) {
		if (listener != null)
			return listener.canImportIntroNodeFromDrag(dropLocation);
		
		return false;
	}

	/**
	 * Without a listener no drag transfer is created and null is returned.
	 */
	public Transferable createIntroTransferForDrag() {
		if (listener != null)
			return listener.createIntroTransferForDrag();
		
		return null;
	}
}
