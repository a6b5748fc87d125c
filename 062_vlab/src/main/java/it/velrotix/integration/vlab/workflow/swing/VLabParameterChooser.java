/*
 * Shows a modal dialog where the user picks one parameter from an XML introspection tree of an
 * analysis file. showSelectDialog stores the context and copies the launcher and driver scripts if
 * they are absent. It then loads or refreshes the introspection through VLabIntrospector, builds a
 * tree filtered by data class and direction, and reselects the earlier choice. Finally it blocks
 * on the dialog and returns a result code. A single click shows the element's attributes as
 * read-only properties. A double click toggles the chosen path in vlabParameter, which the cell
 * renderer marks with an overlay icon.
 */
package it.velrotix.integration.vlab.workflow.swing;

import it.velrotix.integration.vlab.VLabIntrospector;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Vector;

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
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * The panel is its own listener for window, button, tree-selection and mouse events. The dialog is
 * built once in the constructor and reused by every showSelectDialog call, so the fields below
 * carry state from one call to the next.
 */
public class VLabParameterChooser extends JPanel implements WindowListener,
		ActionListener, TreeSelectionListener, MouseListener {
	
	/**
	 * Result codes returned by showSelectDialog. ERROR_OPTION is preset on each call, and the OK
	 * button, the Cancel button or closing the window replace it before the dialog is disposed.
	 */
	public static final int APPROVE_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	public static final int ERROR_OPTION = -1;

	private final JDialog dialog;
	
    // Parameters selection variables
    private JTree introspectionTree;
	private JTextField jtextPath;
	/**
	 * Flat list of every node added below the root while building the tree. The root itself is
	 * never added, so searchSelectedParameter can only match descendants.
	 */
	private Vector<DefaultMutableTreeNode> treeNodes;
	private Category detailsCategory;
	private CategoryTable categoryPanel;
	
	// Buttons
    private JButton refreshButton;
    private JButton okButton;
    private JButton cancelButton;
	
    // Analysis File
    private File analysisFile;
    
    // Current selected parameter
    private String vlabParameter;

	private VLabIntrospector introspector;

	/**
	 * Together with dataClass, decides which XML elements getXMLNodeForTree keeps.
	 */
	private boolean isInput;

	private Class<?> dataClass;

	private int result;

	private XMLElement xmlIntro;

	private File nodeTempDir;

	private File launcherFile;

	private File driverFile;
	
	// Colors, icons and V-Lab Node Manager labels
	private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;
	private static final Color LABEL_BG = LookAndFeelUtils.CONTROL_COLOR;
	
	private static final Icon SELECTED_ICON = VLabNodeManager.getIcon("vlab.tree.icon.selected");
	private static final Icon COMMON_ICON = VLabNodeManager.getIcon("vlab.tree.icon.common");
	private static final Icon ANALYSIS_ICON = VLabNodeManager.getIcon("vlab.tree.icon.analysis");
    private static final String DETAILS_LABEL = VLabNodeManager.getString("vlab.intro.title.details");
    private static final String UNKNOWN_LABEL = VLabNodeManager.getString("vlab.intro.label.unknown");
    private static final String REFRESH_INTROSPECTION_LABEL = VLabNodeManager.getString("vlab.intro.label.intro.refresh");
    private static final String INTROSPECTION_OF_LABEL = VLabNodeManager.getString("vlab.intro.message.introspection.of");
    private static final String SELECTED_PARAMETER_LABEL = VLabNodeManager.getString("vlab.label.parameter.selected");

    /**
     * initComponents must run first because createDialog packs this panel to size the dialog.
     * DO_NOTHING_ON_CLOSE leaves closing to windowClosing, so the window's close button still
     * records CANCEL_OPTION.
     */
    public VLabParameterChooser(Component parent) {
		initComponents();
		dialog = createDialog(parent);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

    /**
     * Parents the dialog on the window that contains the given component. It is modal, so
     * setVisible(true) blocks until dispose is called.
     */
    private JDialog createDialog(Component parent) {
        Window window = SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(window);
        dialog.setModal(true);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(this, BorderLayout.CENTER);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.addWindowListener(this);
		return dialog;
	}

	/**
	 * Treats closing the window the same as Cancel.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		result = CANCEL_OPTION;
		dialog.dispose();
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

    @Override
    public void windowDeactivated(WindowEvent e) {
    }
    
    public void windowGainedFocus(WindowEvent e) {
    }

	/**
	 * The launcher always lives in the temp directory. A readable driver in the user directory is
	 * preferred, otherwise the temp copy is used. Because getDriver writes only missing files, a
	 * driver the user already has is never overwritten.
	 */
	private void createDriverFiles(File nodeUsrDir) {
		launcherFile = new File(nodeTempDir, "vlabLauncher.vbs");
		getDriver(launcherFile, VLabNode.LAUNCHER_FILE_LABEL);
		driverFile = new File(nodeUsrDir, "vlabdriver.bat");
		if (!driverFile.canRead()) {
			driverFile = new File(nodeTempDir, "vlabdriver.bat");
		}
		getDriver(driverFile, VLabNode.DRIVER_FILE_LABEL);
	}
	
	/**
	 * Copies the named classpath resource to the file only when the file does not exist. Any
	 * failure is printed and swallowed, so the file may still be missing afterwards.
	 */
	private synchronized void getDriver(File driverFile, String resourceString) {
		try {
			if (!driverFile.exists()) {
				IOUtils.asciiFileFromInputStream(getClass().getClassLoader()
						.getResourceAsStream(resourceString), driverFile);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	

	/**
	 * nodeTempDir must be assigned before createDriverFiles, which writes into it. The
	 * introspector is created on first use and kept for later calls. A failure to load the
	 * existing introspection file is only printed, and the refresh check below then decides
	 * whether to regenerate it.
	 */
	public int showSelectDialog(File analysisFile, File nodeUsrDir, File nodeTempDir, boolean isInput, Class<?> dataClass) {
		this.isInput = isInput;
		this.dataClass = dataClass;
		this.analysisFile = analysisFile;
		this.nodeTempDir = nodeTempDir;
		File introFile = new File(nodeUsrDir, "introspection.xml");
		createDriverFiles(nodeUsrDir);
		result = ERROR_OPTION;
		if (introspector == null) {
			introspector = new VLabIntrospector(dialog);
		}
		try {
			introspector.loadIntroFile(analysisFile, launcherFile, driverFile, introFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Regeneration runs in a fresh temp subdirectory named with the "intro" prefix under
		// nodeTempDir.
		if (introspector.introspectionNeedsRefresh()) {
			File introspectionDir = IOUtils.createTempDir(nodeTempDir, "intro", true);
			introspector.refreshIntrospection(introspectionDir);
		}
		xmlIntro = introspector.getXMLIntrospection();
		// The tree must be rebuilt before searching, because the search walks treeNodes.
		// setVisible returns only after OK, Cancel or close has set result.
		refreshNodeData();
		searchSelectedParameter();
		dialog.setVisible(true);
		return result;
	}

	/**
	 * Looks for the node whose path equals vlabParameter, then selects and expands it and shows
	 * its attributes. Selecting the node already fires valueChanged. The extra loadProperties call
	 * clears the table before refilling it, so no duplicates appear. When nothing matches, the
	 * choice becomes the empty string and the text field is emptied.
	 */
	private void searchSelectedParameter() {
		boolean found = false;
		if (vlabParameter != null) {
			Iterator<DefaultMutableTreeNode> nodeIterator = treeNodes.iterator();
			while (nodeIterator.hasNext()) {
				DefaultMutableTreeNode node = nodeIterator.next();
				if (vlabParameter.equals(getParameterPath(node.getPath()))) {
					TreePath pathToNode = new TreePath(((DefaultTreeModel)introspectionTree.getModel()).getPathToRoot(node));
					introspectionTree.getSelectionModel().setSelectionPath(pathToNode);
					introspectionTree.expandPath(pathToNode);
					setSelectedParameter(vlabParameter);
					jtextPath.setText(vlabParameter);
					loadProperties();
					found = true;
					break;
				}
			}
		}
		if (!found) {
			introspectionTree.getSelectionModel().clearSelection();
			setSelectedParameter("");
			jtextPath.setText(vlabParameter);
		}
		
	}

	public void setSelectedParameter(String parameter) {
		vlabParameter = parameter;
	}

	public String getSelectedParameter() {
		return vlabParameter;
	}

	/**
	 * Joins the name attributes along the path with backslashes and skips elements named "vlab".
	 * For example, vlab → name="Model" → name="Load" gives "Model\Load\", and the trailing
	 * separator is then cut to give "Model\Load". A path made only of "vlab" elements yields "".
	 */
	private String getParameterPath(Object[] treePathObjects) {
		String path = "";
		for (int i = 0; i < treePathObjects.length; i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePathObjects[i];
			XMLElement xml = (XMLElement) node.getUserObject();
			if (!xml.getName().equals("vlab"))
				path += xml.getStringAttribute("name") + "\\";
		}
		if (path.length() > 0) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * treeNodes is cleared before the rebuild so the search never matches nodes from an earlier
	 * tree. A null introspection leaves the tree with no model.
	 */
	private void fillIntrospectionTree() {
		if (treeNodes == null) {
			treeNodes = new Vector<DefaultMutableTreeNode>();
		} else {
			treeNodes.removeAllElements();
		}
		if (xmlIntro != null) {
			introspectionTree.setModel(new DefaultTreeModel(
					getXMLNodeForTree(xmlIntro)));
		} else {
			introspectionTree.setModel(null);
		}
	}

	/**
	 * Inputs and Double outputs drop "analysismodel" elements. Other outputs drop "parameter"
	 * elements and any element whose name starts with "level". For example, a String output keeps
	 * analysismodel but loses level1. Returning null drops the whole subtree, and the root itself
	 * can be dropped. dataClass must be non-null or equals throws.
	 */
	private DefaultMutableTreeNode getXMLNodeForTree(XMLElement element) {
		if ((dataClass.equals(Double.class) || isInput) && element.getName().equals("analysismodel")) {
			return null;
		} else if ((!dataClass.equals(Double.class) && !isInput) && (
					   element.getName().equals("parameter") ||
					   element.getName().startsWith("level"))) {
			return null;
		}
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(element);
		Enumeration children = element.enumerateChildren();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode child = getXMLNodeForTree((XMLElement) children.nextElement());
			if (child != null) {
				node.add(child);
				treeNodes.add(child);
			}
		}
		return node;
	}	
	
	/**
	 * Builds a vertical split with the tree on top and, below it, the chosen-path field and the
	 * details table. Single selection guarantees that getSelectionPath names exactly one node. A
	 * resize weight of 0.5 shares extra height equally between the two halves.
	 */
	private JSplitPane initIntrospectionTree() throws XMLParseException,
			IOException {
		JSplitPane  panelChooser = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		panelChooser.setBorder(BorderFactory.createEmptyBorder());
		introspectionTree = new JTree();
		introspectionTree.setEditable(false);
		introspectionTree.setCellRenderer(new TreeCellRenderer());
		introspectionTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		introspectionTree.getSelectionModel().addTreeSelectionListener(this);
		introspectionTree.addMouseListener(this);
		JScrollPane js = new JScrollPane(introspectionTree);
		js.setBorder(BorderFactory.createEmptyBorder());
		panelChooser.setTopComponent(js);
		
		// Text Parameter Selected
        JPanel jtextPathPanel = new JPanel(new GridBagLayout());
        jtextPathPanel.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
        JLabel jtextPathLabel = new JLabel(SELECTED_PARAMETER_LABEL);
        jtextPathLabel.setBorder(BorderFactory.createCompoundBorder(
        		BorderFactory.createMatteBorder(0, 0, 0, 1, DARK_LINE_COLOR),
        		BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        jtextPathLabel.setOpaque(true);
        jtextPathLabel.setBackground(LABEL_BG);
		jtextPath = new JTextField();
		jtextPath.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		jtextPath.setEditable(false);
		
        // Adding components to jtextPathPanel
        jtextPathPanel.add(jtextPathLabel, new GridBagConstraints(0,
				0, 1, 1, 0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
				0, 0));
        jtextPathPanel.add(jtextPath, new GridBagConstraints(1,
				0, 1, 1, 1, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
				0, 0));
		
		// parameter details panel
		String[] pathDetails = { DETAILS_LABEL };
		// The one category whose properties are rebuilt on every selection change.
		detailsCategory = new Category(pathDetails, DETAILS_LABEL);
		categoryPanel = new CategoryTable();
		categoryPanel
				.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_NONE);
		categoryPanel.addCategory(detailsCategory);
		categoryPanel.expandCategory(DETAILS_LABEL);
		JScrollPane jscroll = new JScrollPane(categoryPanel);
		jscroll.setBorder(BorderFactory.createEmptyBorder());
		JPanel parameterPanel = new JPanel(new GridBagLayout());
		parameterPanel.setBorder(BorderFactory.createEmptyBorder());
		parameterPanel.add(jtextPathPanel, new GridBagConstraints( 
				0, 0, 1, 1, 1, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
		parameterPanel.add(jscroll, new GridBagConstraints(
				0, 1, 1, 1, 1, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
		panelChooser.setBottomComponent(parameterPanel);
		panelChooser.setResizeWeight(0.5);
		return panelChooser;
	}

	/**
	 * Clears the table before filling it, so attributes from the previously selected node do not
	 * accumulate.
	 */
	public void loadProperties() {
		removeAllProperties();
		initProperties();
	}

	/**
	 * Requires a current selection, because getSelectionPath() would otherwise be null here. Every
	 * attribute except "name" becomes a read-only string property. The label comes from the key
	 * "vlab.attribute.<lowercased name>" when that key exists. Otherwise the attribute name is
	 * capitalised, so "dataType" becomes "Datatype".
	 */
	public void initProperties() {
		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) introspectionTree
				.getSelectionModel().getSelectionPath().getLastPathComponent();
		XMLElement xml = (XMLElement) selectedNode.getUserObject();
		Enumeration attributes = xml.enumerateAttributeNames();
		for (Enumeration attributeIterator = attributes; attributeIterator
				.hasMoreElements();) {
			String attributeName = (String) attributeIterator.nextElement();
			String attributeValue = (String) xml.getAttribute(attributeName);
			if (!attributeName.equalsIgnoreCase("name")) {
				String name = attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1).toLowerCase();
				// getResourceString is used only to test whether the key exists. The label is then
				// read again with getString.
				String attributeLabel = (getResourceString("vlab.attribute." + attributeName.toLowerCase()) != null) 
						? VLabNodeManager.getString("vlab.attribute." + attributeName.toLowerCase()) : name;
				StringPropertyImpl attributeProperty = new StringPropertyImpl(
						attributeName, attributeLabel);
				attributeProperty.setValue(attributeValue);
				attributeProperty.setEditable(false);
				detailsCategory.addProperty(attributeProperty);
			}
		}
	}

	/**
	 * Copies the properties into a list first, so the category is not modified while its own
	 * iterator is being walked.
	 */
	public void removeAllProperties() {
		if (detailsCategory != null) {
			ArrayList<Property> removingProperties = new ArrayList<Property>();
			for (Iterator propertyIterator = detailsCategory.properties(); propertyIterator.hasNext();) {
				removingProperties.add((Property) propertyIterator.next());
			}
			for (Iterator<Property> removalIterator = removingProperties.iterator(); removalIterator.hasNext();) {
				detailsCategory.removeProperty(removalIterator.next());
			}
		}
	}

	/**
	 * The buttons go in one row with 10-pixel gaps. If building the tree panel throws, the error
	 * is logged and the centre panel stays empty.
	 */
	private void initComponents() {
		setLayout(new BorderLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 4, 8));
        okButton = new JButton(SwingUtils.OK_LABEL);
        okButton.addActionListener(this);
        cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
        cancelButton.addActionListener(this);
        refreshButton = new JButton(REFRESH_INTROSPECTION_LABEL);
        refreshButton.addActionListener(this);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(refreshButton);
        add(buttonPanel, BorderLayout.SOUTH);
		JPanel mainPanel = new JPanel(new GridBagLayout());
		try {
			JSplitPane jp = initIntrospectionTree();
			mainPanel.add(jp, new GridBagConstraints(0, 0, 1, 1, 1,
					0.5, GridBagConstraints.NORTH,
					GridBagConstraints.BOTH, new Insets(4, 8, 8, 8), 0, 0));
		} catch (Exception ex) {
			System.err.println("Introspection XML Parsing Failed");
		}
		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Dispatches on which of the three buttons fired the event.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == okButton)
			okAction();
		else if (evt.getSource() == cancelButton)
			cancelAction();
		else if (evt.getSource() == refreshButton)
			refreshAction();
	}

	private void okAction() {
		result = APPROVE_OPTION;
		dialog.dispose();
	}

	private void cancelAction() {
		result = CANCEL_OPTION;
		dialog.dispose();
	}

	/**
	 * Unlike showSelectDialog, this always regenerates the introspection without checking
	 * introspectionNeedsRefresh. The rebuilt tree loses the current selection, but vlabParameter
	 * is kept, so the renderer still marks the chosen node.
	 */
	private void refreshAction() {
		File introspectionDir = IOUtils.createTempDir(nodeTempDir, "intro", true);
		introspector.refreshIntrospection(introspectionDir);
		xmlIntro = introspector.getXMLIntrospection();
		refreshNodeData();
	}

	/**
	 * getCanonicalPath can throw, and so can a null analysisFile. Either case falls back to the
	 * unknown label in the title.
	 */
	private void refreshNodeData() {
		try {
			dialog.setTitle(INTROSPECTION_OF_LABEL + " " + analysisFile.getCanonicalPath());
		} catch (Exception ex) {
			dialog.setTitle(INTROSPECTION_OF_LABEL + " " + UNKNOWN_LABEL);
		}
		fillIntrospectionTree();
	}

	@Override
	public void mouseClicked(MouseEvent mouseEvent) {
	}

	@Override
	public void mouseEntered(MouseEvent mouseEvent) {
	}

	@Override
	public void mouseExited(MouseEvent mouseEvent) {
	}

	/**
	 * Double clicks are detected on press using the click count. A row of -1 means the press
	 * landed outside every row and is ignored.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		int selRow = introspectionTree.getRowForLocation(e.getX(), e.getY());
		TreePath selPath = introspectionTree.getPathForLocation(e.getX(), e.getY());
		if (selRow != -1 && e.getClickCount() == 2) {
			doubleClick(selPath);
		}
	}

	public void mouseReleased(MouseEvent mouseEvent) {
	}

	/**
	 * Double-clicking the chosen path again clears it to null. Only "parameter" and "plot"
	 * elements can become the choice, and double clicks on other elements leave it unchanged. The
	 * repaint lets the renderer move the overlay icon.
	 */
	private void doubleClick(TreePath selectionPath) {
		String newParameter = getParameterPath(selectionPath.getPath());
		XMLElement element = (XMLElement)((DefaultMutableTreeNode)selectionPath.getLastPathComponent()).getUserObject();
		if (newParameter.equals(vlabParameter)) {
			vlabParameter = null;
			introspectionTree.repaint();
		} else if (element.getName().equals("parameter") || element.getName().equals("plot")) {
			vlabParameter = newParameter;
			introspectionTree.repaint();
		}
		if (vlabParameter != null) {
			jtextPath.setText(vlabParameter);
		} else {
			jtextPath.setText("");
		}
	}

	/**
	 * Shows the attributes of the newly selected node, or empties the table when the selection was
	 * cleared.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		TreePath selectionPath = introspectionTree.getSelectionModel().getSelectionPath();
		if (selectionPath != null) {
			loadProperties();
		} else {
			removeAllProperties();
		}
	}

    /**
     * Returns the trimmed bundle string, or null when the key is missing.
     */
    private String getResourceString(String key) {
	    String result = null;

	    try {
	      result = VLabNodeManager.getString(key).trim();
	    }
	    catch (MissingResourceException mre) {
	    }	      
	    return result;
	  }

	/**
	 * Inner class, so it reads the outer vlabParameter on every paint. The icons are set before
	 * the call to super, because the default renderer picks its leaf, open or closed icon during
	 * that call. Nodes holding an XMLElement are labelled with their "name" attribute.
	 */
	public class TreeCellRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			if (node.getUserObject() instanceof String) {
				return super.getTreeCellRendererComponent(tree, node
						.getUserObject(), selected, expanded, leaf, row,
						hasFocus);
			} else {
				XMLElement xml = (XMLElement) node.getUserObject();
				String name = xml.getStringAttribute("name");
				setupIcons(node);
				return super.getTreeCellRendererComponent(tree, name, selected,
						expanded, leaf, row, hasFocus);
			}
		}

		/**
		 * Draws the base icon and, for the chosen node, the overlay at the same origin into a new
		 * ABGR image. The image is as wide as the base icon and 16 pixels high. A new image is
		 * created for each rendered cell.
		 */
		private Icon getIcon(Icon parameterIcon, boolean isSelected) {
			BufferedImage bufferedImage = null;
			bufferedImage =
					new BufferedImage(parameterIcon.getIconWidth(), 16, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics graphics = bufferedImage.getGraphics();
			parameterIcon.paintIcon(this, graphics, 0, 0);
			if (isSelected) {
				SELECTED_ICON.paintIcon(this, graphics, 0, 0);
			}
			graphics.dispose();
			return new ImageIcon(bufferedImage);
		}
		
		/**
		 * Matching ignores case. The empty string is excluded, so a root whose path is "" is not
		 * marked after a failed search has reset the choice to "".
		 */
		private boolean isSelected(String selParameter) {
			return selParameter.equalsIgnoreCase(vlabParameter) 
							&& !selParameter.isEmpty();
		}
		
		/**
		 * The root gets the analysis icon. Other nodes use the key "vlab.tree.icon." plus the
		 * lowercased element name, for example "vlab.tree.icon.plot", and fall back to the common
		 * icon when that key is missing. The same icon is set for the leaf, closed and open
		 * states.
		 */
		public void setupIcons(DefaultMutableTreeNode node) {
			Icon icon = null;
			String selParameter = getParameterPath(node.getPath());
			if (node.isRoot()) {
				icon = getIcon(ANALYSIS_ICON, isSelected(selParameter));
			} else {
				XMLElement xml = (XMLElement) node.getUserObject();
				String type = "vlab.tree.icon." + xml.getName().toLowerCase();
				try {
					icon = getIcon(VLabNodeManager.getIcon(type), isSelected(selParameter));
				} catch (MissingResourceException mre) {
					icon = getIcon(COMMON_ICON, isSelected(selParameter));
				}
			}
			setLeafIcon(icon);
			setClosedIcon(icon);
			setOpenIcon(icon);
		}
	}
	
}
