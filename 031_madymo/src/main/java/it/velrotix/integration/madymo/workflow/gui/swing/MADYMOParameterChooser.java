/*
 * Lets the user pick one parameter from an introspection tree of an input deck, inside a modal
 * dialog. showSelectDialog prepares the driver and executable files, has the introspector load or
 * rebuild the introspection XML, builds the tree from the INPUTINTRO or OUTPUTINTRO branch,
 * reselects any parameter set beforehand, and blocks until OK, Cancel or the window close sets the
 * result. A double-click on a leaf builds a new MADYMOPort from the leaf's XPath and full name, or
 * clears the choice when the same node is hit again. The renderer marks the chosen leaf by
 * comparing the same XPath and full name again. The isInput flag, the flat treeNodes list and
 * selectedParameter are shared by the tree building, the search, the double-click handler and the
 * renderer.
 */
package it.velrotix.integration.madymo.workflow.gui.swing;

import it.velrotix.integration.madymo.MADYMOIntrospector;
import it.velrotix.integration.madymo.MADYMOUtils;
import it.velrotix.integration.madymo.props.MADYMOPort;
import it.velrotix.integration.madymo.workflow.MADYMONode;
import it.velrotix.integration.madymo.workflow.library.MADYMONodeManager;
import it.velrotix.integration.utils.TreeFinder;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.system.ShellEnvironment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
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
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nanoxml.XMLElement;

/**
 * JPanel per la selezione di un parametro MADYMO. 
 */
public class MADYMOParameterChooser extends JPanel 
   implements WindowListener, ActionListener, TreeSelectionListener, MouseListener{
   /**
    * Result codes returned by showSelectDialog.
    */
   public static final int APPROVE_OPTION = 1;
   /**
    * Set by the Cancel button and by closing the window.
    */
   public static final int CANCEL_OPTION = 2;
   /**
    * Set before each showing. OK, Cancel and windowClosing overwrite it, so it is returned only if
    * the dialog is closed some other way.
    */
   public static final int ERROR_OPTION = -1; 
   
   /**
    * Localized labels, looked up once when the class is loaded.
    */
   private static final String REFRESH_INTROSPECTION_LABEL = MADYMONodeManager.getString("madymo.paramchooser.label.refresh");
   private static final String SELECTED_PARAMETER_LABEL =  MADYMONodeManager.getString("madymo.paramchooser.label.selected");
   private static final String INTROSPECTION_OF_LABEL = MADYMONodeManager.getString("madymo.paramchooser.label.introf");
   private static final String DETAILS_LABEL = MADYMONodeManager.getString("madymo.paramchooser.label.details");
   
   // componenti swing allocati
   private JDialog dialog;
   /**
    * Read-only table that shows the attributes of the node currently selected in the tree.
    */
   private CategoryTable categoryPanel;
   /**
    * The single category the table holds. It is emptied and refilled each time the selection
    * changes.
    */
   private Category detailsCategory;
   private JTree introspectionTree;
   /**
    * Shows the chosen parameter's text representation, or is empty when nothing is chosen.
    */
   private JTextField selParamText;
   private JButton refreshButton;
   private JButton okButton;
   private JButton cancelButton;
   private JButton helpButton;
   
   /**
    * The current choice. It is set by setSelectedParameter before showing, or by a double-click,
    * and null means no parameter is chosen.
    */
   private MADYMOPort selectedParameter;
   
   private File inputDeckFile;
   private File nodeTempDir;

   /**
    * Root of the introspection XML. It is replaced on each load or refresh, and null leaves the
    * tree with no model.
    */
   private XMLElement xmlIntrospection = null;
   
   /**
    * Flat list of every node below the root of the current tree, filled by getXMLNodeForTree and
    * emptied before each rebuild. The root itself is never added.
    */
   private Vector<DefaultMutableTreeNode> treeNodes;
   /**
    * Created on the first showSelectDialog and reused by later showings and by the refresh button.
    */
   private MADYMOIntrospector introspector;
   /**
    * Selects the INPUTINTRO or OUTPUTINTRO branch, the attributes used in XPath predicates, and
    * how double-click builds a port.
    */
   private boolean isInput;
   private int result;
   
   /**
    * Driver and executable chosen by createDriverFiles and handed to the introspector.
    */
   private File driverFile;
   private File executableFile;

   private TreeFinder finder = new TreeFinder();
   
   private static final Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;
   private static final Color LABEL_BG = LookAndFeelUtils.CONTROL_COLOR; 
   
   /**
    * The components are built first so that createDialog can pack to their size.
    * DO_NOTHING_ON_CLOSE routes the close box through windowClosing, which records a cancel.
    */
   public MADYMOParameterChooser(Component parent){
      super();
      initComponents();
      dialog = createDialog(parent);
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
   }
   
   /**
    * Modal, so setVisible(true) in showSelectDialog does not return until one of the handlers
    * disposes the dialog. Its owner is the window that contains parent.
    */
   private JDialog createDialog(Component parent){
      Window window = SwingUtilities.getWindowAncestor(parent);
      JDialog dialog = new JDialog(window);
      dialog.setModal(true);
      Container contentPane = dialog.getContentPane();
      contentPane.setLayout(new BorderLayout());
      contentPane.add(this,BorderLayout.CENTER);
      dialog.pack();
      dialog.setLocationRelativeTo(parent);
      dialog.addWindowListener(this); 
      return dialog;
   }
   
   
   /**
    * Closing the window counts as Cancel.
    */
   public void windowClosing(WindowEvent e) {
      result=CANCEL_OPTION;
      dialog.dispose();
   }
   
   public void windowOpened(WindowEvent e) {}
   public void windowGainedFocus(WindowEvent e) {}
   public void windowActivated(WindowEvent e) {}
   public void windowClosed(WindowEvent e) {}
   public void windowDeactivated(WindowEvent e) {}
   public void windowDeiconified(WindowEvent e) {}
   public void windowIconified(WindowEvent e) {}
   
   /**
    * On Windows, the driver is a JavaScript launcher written into the node temp dir. The
    * executable is madymodriver.bat from the user dir if it can be read, otherwise the configured
    * MADYMO executable. On other systems, a madymodriver.sh in the user dir is preferred over one
    * in the temp dir, and the executable is always the configured one. getDriver writes nothing
    * over a file that already exists, so a user-supplied script is kept as is.
    */
   private void createDriverFiles(File nodeUsrDir){
      if(ShellEnvironment.isWindowsSystem()){
         driverFile = new File(nodeTempDir,"madymoLauncher.js");
         getDriver(driverFile, MADYMONode.LAUNCHER_DRIVER_WIN);
         executableFile = new File(nodeUsrDir,"madymodriver.bat");
         if(!executableFile.canRead()){
        	 executableFile = MADYMOUtils.getMADYMOEXEFile();
         }
      }else{
         driverFile = new File(nodeUsrDir,"madymodriver.sh");
         if(!driverFile.canRead()){
            driverFile = new File(nodeTempDir,"madymodriver.sh");
         }
         getDriver(driverFile, MADYMONode.MADYMO_DRIVER_UNIX);
         executableFile = MADYMOUtils.getMADYMOEXEFile();
      }
   }
   
   
   /**
    * Fields are stored first because createDriverFiles and refreshNodeData read nodeTempDir,
    * inputDeckFile and isInput. The cached introspection file is introspection.xml in the user
    * dir. A failure while loading it is printed and ignored; the introspector is then asked
    * whether a rebuild is needed. Returns only after the modal dialog closes.
    */
   public int showSelectDialog(File inputDeckFile, int iterations, File nodeUsrDir, File nodeTempDir, boolean isInput){
      this.isInput = isInput;
      this.inputDeckFile = inputDeckFile;
      this.nodeTempDir = nodeTempDir;
      File introFile = new File(nodeUsrDir,"introspection.xml");
      
      createDriverFiles(nodeUsrDir);
      
      result = ERROR_OPTION;
      if(introspector == null){
         introspector = new MADYMOIntrospector(dialog);
      }
      
      try{
         introspector.loadIntroFile(inputDeckFile, iterations, driverFile, executableFile, introFile);
      }catch (Exception e) {
         e.printStackTrace();
      }
      // A rebuild runs only when the introspector reports the loaded data as stale, and it runs in
      // a fresh "intro" temp dir under nodeTempDir.
      if(introspector.introspectionNeedsRefresh()){
         File introspectionDir = IOUtils.createTempDir(nodeTempDir,"intro");
         introspector.refreshIntrospection(introspectionDir);
      }
      xmlIntrospection = introspector.getXMLIntrospection();
         
      refreshNodeData();
      // Reselects and expands the leaf that matches a parameter given through
      // setSelectedParameter.
      searchSelectedParameter(true);
      if(selectedParameter != null){
          selParamText.setText(selectedParameter.getTextRepresentation()); 
      }
      dialog.setVisible(true);
      return result;
   }
   
   
   /**
    * Copies the classpath resource into driverFile only when the file does not exist yet, then
    * marks it executable. Any exception is printed and swallowed, so callers go on with whatever
    * file is on disk.
    */
   private synchronized void getDriver(File driverFile, String resourceString){
      try{
         if(!driverFile.exists()){
	         IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(resourceString),driverFile);
	         driverFile.setExecutable(true);
         }
      }catch(Exception ex){
         ex.printStackTrace();
      }
   }

   
   
   /**
    * A null introspection clears the model. If the chosen branch has no MADYMO child, an empty
    * MADYMO element is used, so the tree shows a lone root. The finder is initialised only after
    * the new model is set, and is then given a label for every node.
    */
   private void fillIntrospectionTree(){
      if(xmlIntrospection == null){
         introspectionTree.setModel(null);
      }else{
         XMLElement xml;
         if(isInput){
            xml = xmlIntrospection.getChildByTagName("INPUTINTRO");
         }else{
            xml = xmlIntrospection.getChildByTagName("OUTPUTINTRO");
         }
         
         XMLElement xmlMadymo = xml.getChildByTagName("MADYMO");
         if(xmlMadymo == null){
            xmlMadymo = new XMLElement();
            xmlMadymo.setName("MADYMO");
         }
         // root 
         introspectionTree.setModel(new DefaultTreeModel(getXMLNodeForTree(xmlMadymo)));

         finder.initTree(introspectionTree);
         // set labels for finder model
         setFinderLabels((DefaultMutableTreeNode) introspectionTree.getModel().getRoot());
      }
   }
   
   /**
    * Depth-first walk that registers each node's display label with the finder, so searches match
    * the same text the tree shows.
    */
   private void setFinderLabels(DefaultMutableTreeNode node) {
       if (node != null) {
           // set label
           finder.setNodeLabel(node, getTreeCellLabel(node));
           if (!node.isLeaf()) {
               Enumeration<?> e = node.children();
               while (e.hasMoreElements()) {
                   DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
                   setFinderLabels(child);
               }
           }
       }
   }

   
   
   /**
    * Precedence is VAR_NAME, then name, then the tag name. For example, an element PAR with
    * name="x" and no VAR_NAME is labelled "x", and a bare GROUP element is labelled "GROUP".
    */
   private String getTreeCellLabel(DefaultMutableTreeNode node){
	   XMLElement xml = (XMLElement)node.getUserObject();
	   String name = xml.getStringAttribute("VAR_NAME");
	   if(name==null){
	       name = xml.getStringAttribute("name");
	   }
	   if (name == null) {
	       name = xml.getName();
	   }
	   
	   // label from the VAR_NAME or name attribute, else the tag name
	   return name;
   }
   
   /**
    * Requires a tree selection; both callers only reach here when one exists. Each attribute
    * except VAR_NAME, fullname and name, compared without case, becomes a read-only string
    * property. Properties are appended, never replaced, which is why loadProperties empties the
    * category first.
    */
   public void initProperties(){
      DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) introspectionTree.getSelectionModel().getSelectionPath().getLastPathComponent();
      XMLElement xml = (XMLElement)selectedNode.getUserObject();
      Enumeration attributes = xml.enumerateAttributeNames();
      while (attributes.hasMoreElements()) {
         String attributeName = (String) attributes.nextElement();
         String attributeValue = (String) xml.getAttribute(attributeName);
         if(!attributeName.equalsIgnoreCase("VAR_NAME")
                 && !attributeName.equalsIgnoreCase("fullname")
                 && !attributeName.equalsIgnoreCase("name")){
	        // Fallback label: first letter upper case and the rest lower case, so "paramTYPE"
	        // becomes "Paramtype". It is used when no "madymo.tree.<attribute>" resource string
	        // exists.
	        String name = attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1).toLowerCase();
	        String attributeLabel = MADYMONodeManager.getString("madymo.tree." + attributeName.toLowerCase());
	        if (attributeLabel == null) {
	           attributeLabel = name;
	        }
	        StringPropertyImpl attributeProperty = new StringPropertyImpl(attributeName, attributeLabel);
	        attributeProperty.setValue(attributeValue);
	        attributeProperty.setEditable(false);
	        detailsCategory.addProperty(attributeProperty);
         }
      }    
   }
   
   /**
    * Clearing first keeps the table limited to the attributes of the one selected node.
    */
   public void loadProperties(){
      removeAllProperties();
      initProperties();
   }
   
   /**
    * Properties are collected into a separate list before removal, so the category is not changed
    * while its own iterator is still walking it.
    */
   public void removeAllProperties(){
      if (detailsCategory != null) {
         ArrayList<Property> removingProperties = new ArrayList<Property>();
         Iterator it1 = detailsCategory.properties();
         while (it1.hasNext()) {
             Property property = (Property) it1.next();
             removingProperties.add(property);
         }
         Iterator it2 = removingProperties.iterator();
         while (it2.hasNext()) {
             Property property = (Property) it2.next();
             detailsCategory.removeProperty(property);
         }
      }
   }
   
   /**
    * Builds a DefaultMutableTreeNode for each XMLElement, with the element as user object. Each
    * child is appended to treeNodes after its own subtree, so the list is in post-order and never
    * holds the element passed in at the top. A null element yields null.
    */
   private DefaultMutableTreeNode getXMLNodeForTree(XMLElement element) {
      DefaultMutableTreeNode node = null;
      if(element != null){
         node = new DefaultMutableTreeNode(element);
         Enumeration children = element.enumerateChildren();
         while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = getXMLNodeForTree((XMLElement) children.nextElement());
            if (child != null) {
                node.add(child);
                treeNodes.add(child);
            }
        }
      }
      return node;
   }

   
   /**
    * Scans treeNodes in order and stops at the first leaf whose XPath and parent full name both
    * equal the chosen parameter's. setSelectionPath fires valueChanged only if the selection
    * changes, so loadProperties is also called directly, and it clears the table first so nothing
    * is doubled. When there is no match, or no parameter, the selection is cleared.
    */
   private void searchSelectedParameter(boolean onlyLeaf){
      boolean found = false;
      if((selectedParameter != null) && (treeNodes != null)){
         Iterator it = treeNodes.iterator();
         while(it.hasNext()){
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)it.next();
            if(node.isLeaf() && onlyLeaf){
               TreeNode[] pathToRoot = ((DefaultTreeModel)introspectionTree.getModel()).getPathToRoot(node);
               String treeXPath = getXPathFromNodes(pathToRoot);
               String fullName = getFullNameFromNodes(pathToRoot);
               String parameterXPath = selectedParameter.getXPath(); 
               String parameterFullName = selectedParameter.getFullName(); 
               if(parameterXPath.equals(treeXPath) && parameterFullName.equals(fullName)){
                  TreePath pathToNode = new TreePath(pathToRoot);
                  introspectionTree.getSelectionModel().setSelectionPath(pathToNode);
                  introspectionTree.expandPath(pathToNode);
                  loadProperties();
                  found = true;
                  break;
               }
            }
         }
      }
      if(!found){
         introspectionTree.getSelectionModel().clearSelection();
      }
   }
   
   /**
    * Takes the fullname attribute of the second-to-last node in the path, which is the parent of
    * the leaf, and returns "" if that attribute is absent.
    */
   private String getFullNameFromNodes(TreeNode[] selectionPath){
      // a lone root has no parent to take the full name from
      if(selectionPath.length < 2){
         return "";
      }
      DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)selectionPath[selectionPath.length-2];
      XMLElement parentXML = (XMLElement)parentNode.getUserObject();
      return parentXML.getStringAttribute("fullname", "");
   }
   
   private String getXPathFromNodes(TreeNode[] selectionPath){
      String xpath = "";
      for (int i = 0; i < selectionPath.length; i++) {
         DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode)selectionPath[i];
         XMLElement pathXML = (XMLElement)pathNode.getUserObject();
         xpath = xpath + "/";
         xpath = xpath + pathXML.getName();
         String attrName = null;
         if(isInput && pathXML.getStringAttribute("VAR_NAME") != null){
            attrName = "VAR_NAME";
         }else if(!isInput && pathXML.getStringAttribute("paramtype") != null){
            attrName = "paramtype";
         }else if(!isInput && pathXML.getStringAttribute("name") != null){
            attrName = "name";
         }
         if(attrName != null){
            xpath = xpath + "[@"+attrName+"=\""+pathXML.getStringAttribute(attrName)+"\"]";
         }
      }
      return xpath;
   }

   
   
   /**
    * Call before showSelectDialog to have the tree open with this parameter selected.
    */
   public void setSelectedParameter(MADYMOPort parameter){
      selectedParameter = parameter;
   }
   
   public MADYMOPort getSelectedParameter(){
      return selectedParameter;
   }
   

   @SuppressWarnings("serial")
private JSplitPane initIntrospectionTree(){
      JSplitPane panelChooser = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      panelChooser.setBorder(BorderFactory.createEmptyBorder());
      introspectionTree = new JTree();
      introspectionTree.setEditable(false);
      introspectionTree.setCellRenderer(new MADYMOTreeCellRenderer());
      // Single selection, because initProperties reads only one selection path.
      introspectionTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      introspectionTree.getSelectionModel().addTreeSelectionListener(this);
      introspectionTree.addMouseListener(this);
      JScrollPane scrollPane = new JScrollPane(introspectionTree);
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      
      JPanel treePanel = new JPanel(new GridBagLayout());
      treePanel.add(scrollPane, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
      treePanel.add(finder.getFinderBar(), new GridBagConstraints(1,0,1,1,0.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
      
      panelChooser.setTopComponent(treePanel);
      
      JPanel jtextPathPanel = new JPanel(new GridBagLayout());
      jtextPathPanel.setBorder(BorderFactory.createLineBorder(DARK_LINE_COLOR));
      JLabel jtextPathLabel = new JLabel(SELECTED_PARAMETER_LABEL);
      jtextPathLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0,0,0,1,DARK_LINE_COLOR),
            BorderFactory.createEmptyBorder(0,2,0,2)));
      jtextPathLabel.setOpaque(true);
      jtextPathLabel.setBackground(LABEL_BG);
      selParamText = new JTextField();
      selParamText.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
      selParamText.setEditable(false);
      jtextPathPanel.add(jtextPathLabel, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
      jtextPathPanel.add(selParamText, new GridBagConstraints(1,0,1,1,1.0,1.0,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
      
      String[] pathDetails =  {DETAILS_LABEL};
      detailsCategory = new Category(pathDetails,DETAILS_LABEL);
      categoryPanel = new CategoryTable();
      // The details category is expanded so its properties show without user action.
      categoryPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
      categoryPanel.addCategory(detailsCategory);
      categoryPanel.expandCategory(DETAILS_LABEL);
      JScrollPane jscroll = new JScrollPane(categoryPanel);
      jscroll.setBorder(BorderFactory.createEmptyBorder());
      
      JPanel parameterPanel = new JPanel(new GridBagLayout());
      parameterPanel.setBorder(BorderFactory.createEmptyBorder());
      parameterPanel.add(jtextPathPanel, new GridBagConstraints(0,0,1,1,1.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(4,0,4,0),0,0));
      parameterPanel.add(jscroll, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(4,0,4,0),0,0));
      
      parameterPanel.add(finder.getFinderPanel(), new GridBagConstraints(0,2,1,1,1.0,0.0,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(4,0,4,0),0,0));
      
      panelChooser.setBottomComponent(parameterPanel);
      panelChooser.setResizeWeight(0.5);
      return panelChooser;
   }


   /**
    * The buttons sit in one row of equal-width cells at the bottom. Help is disabled and has no
    * listener.
    */
   private void initComponents(){
      setLayout(new BorderLayout());
      
      refreshButton = new JButton(REFRESH_INTROSPECTION_LABEL);
      refreshButton.addActionListener(this);
      
      JPanel buttonPanel = new JPanel(new GridLayout(1,0,10,10));
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,8,4,8));
      okButton = new JButton(SwingUtils.OK_LABEL);
      okButton.addActionListener(this);
      cancelButton = new JButton(SwingUtils.CANCEL_LABEL);
      cancelButton.addActionListener(this);
      helpButton = new JButton(SwingUtils.HELP_LABEL);
      helpButton.setEnabled(false);
      
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      buttonPanel.add(refreshButton);
      buttonPanel.add(helpButton);
      add(buttonPanel,BorderLayout.SOUTH);
      
      JPanel mainPanel = new JPanel(new GridBagLayout());
      JSplitPane jp = initIntrospectionTree();
      mainPanel.add(jp,new GridBagConstraints(0,0,1,1,1.0,0.5,GridBagConstraints.NORTH,GridBagConstraints.BOTH,new Insets(4,8,8,8),0,0));
      add(mainPanel,BorderLayout.CENTER);
   }
   
   // ActionListener interface method
   public void actionPerformed(ActionEvent evt) {
      // Dispatches by event source. Help never reaches here because it has no listener.
      if (evt.getSource() == okButton) {
         okAction();
      } else if (evt.getSource() == cancelButton) {
         cancelAction();
      } else if (evt.getSource() == refreshButton) {
         refreshAction();
      }
   }

   /**
    * OK approves even when no parameter is chosen, so callers still need to check
    * getSelectedParameter. Disposing ends the modal wait in showSelectDialog.
    */
   private void okAction(){
      result = APPROVE_OPTION;
      dialog.dispose();
   }
   
   private void cancelAction(){
      result = CANCEL_OPTION;
      dialog.dispose();
   }

   /**
    * Forces a rebuild in a new temp dir, whether or not the introspector reports one as needed.
    * searchSelectedParameter is not called afterwards, so the chosen leaf is not reselected or
    * expanded, though the renderer still marks it.
    */
   private void refreshAction(){
      File introspectionDir = IOUtils.createTempDir(nodeTempDir,"intro");
      
      introspector.refreshIntrospection(introspectionDir);
      xmlIntrospection = introspector.getXMLIntrospection();
      refreshNodeData();
   }
   
   /**
    * The title falls back to "unknown" when the canonical path cannot be resolved. treeNodes is
    * emptied before the rebuild so that nodes of the previous tree are never matched by the
    * search.
    */
   private void refreshNodeData(){
      try {
         dialog.setTitle(INTROSPECTION_OF_LABEL+": "+inputDeckFile.getCanonicalPath());
      }catch (Exception ex) {
         dialog.setTitle(INTROSPECTION_OF_LABEL+": unknown");
      }
      
      if(treeNodes == null){
         treeNodes = new Vector<DefaultMutableTreeNode>();
      }else{
         treeNodes.removeAllElements();
      }
      fillIntrospectionTree();
      
   }
   
   
   /**
    * Depends on the introspector created by showSelectDialog.
    */
   public XMLElement getXMLIntrospection(){
      return introspector.getXMLIntrospection();
   }
   
   // MouseListener interface
   public void mouseClicked(MouseEvent mouseEvent) {}
   public void mouseEntered(MouseEvent mouseEvent) {}
   public void mouseExited(MouseEvent mouseEvent) {}
   /**
    * Double-clicks are detected on press. Presses outside any row (row -1) are ignored.
    */
   public void mousePressed(MouseEvent e) {
      int selRow = introspectionTree.getRowForLocation(e.getX(), e.getY());
      TreePath selPath = introspectionTree.getPathForLocation(e.getX(), e.getY());
      if (selRow != -1 && e.getClickCount() == 2) {
         doubleClick(selPath);
      }
   }
   
   public void mouseReleased(MouseEvent mouseEvent) {}
   
   /**
    * The clicked node's XPath is rebuilt from its path to the root. Matching the current choice's
    * XPath clears the choice; only the XPath is compared here, not the full name. Otherwise only a
    * leaf makes a new Double-typed port, and a double-click on an inner node leaves the choice
    * unchanged. Repaint lets the renderer move the selection marker.
    */
   private void doubleClick(TreePath selectionPath) {
      DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
      TreeNode[] selectionPathNodes = ((DefaultTreeModel) introspectionTree.getModel()).getPathToRoot(selectedNode);
      String newXPath = getXPathFromNodes(selectionPathNodes);
      XMLElement element = (XMLElement) selectedNode.getUserObject();
      if(selectedParameter != null && newXPath.equals(selectedParameter.getXPath())) {
         selectedParameter = null;
         introspectionTree.repaint();
      }else if(selectionPathNodes[selectionPathNodes.length-1].isLeaf()){
         if(isInput){
            // Input ports use the leaf's VAR_NAME, or else its name, as both name and full name,
            // with type "inputparam".
            String parName = element.getStringAttribute("VAR_NAME");
            if(parName == null){
               parName =  element.getStringAttribute("name");
            }
            selectedParameter = new MADYMOPort(Double.class, parName, parName, "inputparam", newXPath);
            introspectionTree.repaint();
         }else if(!isInput && selectedNode.getParent() != null){
            XMLElement parentXML = (XMLElement)((DefaultMutableTreeNode)selectedNode.getParent()).getUserObject();
            String fullName = parentXML.getStringAttribute("fullname");
            String paramType = parentXML.getStringAttribute("type");
            // When the parent has no type, it is taken from the grandparent.
            if(paramType == null && selectedNode.getParent().getParent() != null){
            	XMLElement typeXML = (XMLElement)((DefaultMutableTreeNode)selectedNode.getParent().getParent()).getUserObject();
               paramType = typeXML.getStringAttribute("type");
            }
            // A parent fullname "SYS" and a leaf name "acc" give the name SYS\acc.
            String paramName = fullName + '\\' + element.getStringAttribute("name");
            selectedParameter = new MADYMOPort(Double.class, paramName, fullName, paramType, newXPath);
            introspectionTree.repaint();
         }
      }
      
      if(selectedParameter != null){
             selParamText.setText(selectedParameter.getTextRepresentation()); 
      }else{
          selParamText.setText(""); 
      }
   }
   	 
   // TreeSelectionListener interface method
   public void valueChanged(TreeSelectionEvent e) {
      // Keeps the details table in step with the tree selection, and empties it when the selection
      // is cleared.
      TreePath selectionPath = introspectionTree.getSelectionModel().getSelectionPath();
      if(selectionPath != null){
         loadProperties();
      }else{
        removeAllProperties();	
      }
   }
   
   /**
    * One renderer instance paints every cell. The colors and both fields are therefore recomputed
    * on each call, so values from the previous cell never carry over.
    */
   public class MADYMOTreeCellRenderer extends DefaultTreeCellRenderer {
      
      String selParamXPath = "";
      String selParamFullName = "";
   
      public MADYMOTreeCellRenderer() {
         super();
      }
      
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
         // String user objects, as in JTree's default model shown before any introspection is
         // loaded, are drawn as plain text.
         if (node.getUserObject() instanceof String) {
             return super.getTreeCellRendererComponent(tree, node.getUserObject(), selected, expanded, leaf, row, hasFocus);
         }
   
         XMLElement xml = (XMLElement) node.getUserObject();
         if(xml == null) {
             return super.getTreeCellRendererComponent(tree, "", selected, expanded, leaf, row, hasFocus);
         }
         // Highlight colors come from boolean attributes on the node's XML. on_finder_path colors
         // a node only while it is collapsed, so hits hidden inside it stay visible.
         if (xml.getBooleanAttribute("current", false)) {
             // current tree node
             setBackgroundNonSelectionColor(TreeFinder.CURRENT_OCCURENCY_BACKGROUND_COLOR);
             setTextNonSelectionColor(TreeFinder.CURRENT_OCCURENCY_TEXT_COLOR);
         } else if ((xml.getBooleanAttribute("on_finder_path", false) && !expanded) || xml.getBooleanAttribute("on_finder", false)) {
             // data that verify search criteria
             setBackgroundNonSelectionColor(TreeFinder.OCCURENCY_BACKGROUND_COLOR);
             setTextNonSelectionColor(TreeFinder.OCCURENCY_TEXT_COLOR);
         } else {
             setBackgroundNonSelectionColor(TreeFinder.NOT_OCCURENCY_BACKGROUND_COLOR);
             setTextNonSelectionColor(TreeFinder.NOT_OCCURENCY_TEXT_COLOR);
         }
         // Computed before setupIcons, because isSelected reads them. Inner nodes get "", which
         // matches only a parameter whose full name and XPath are both empty.
         selParamXPath = node.isLeaf() ? getXPathFromNodes(node.getPath()) : "";
         selParamFullName = node.isLeaf() ? getFullNameFromNodes(node.getPath()) : "";
         String name = getTreeCellLabel(node);
         setupIcons(node);
         return super.getTreeCellRendererComponent(tree, name, selected, expanded, leaf, row, hasFocus);
      }
      
      
      /**
       * Paints the base icon into a new ARGB image with the icon's width and a fixed height of 16
       * pixels, cutting off anything taller. When selected, the marker icon is painted over it at
       * the same origin.
       */
      private Icon getIcon(Icon parameterIcon, boolean isSelected){
         Icon selectedIcon = MADYMONodeManager.getIcon("madymo.tree.icon.selected");
         BufferedImage bufferedImage = new BufferedImage(parameterIcon.getIconWidth(),16, BufferedImage.TYPE_4BYTE_ABGR);
         parameterIcon.paintIcon(this,bufferedImage.getGraphics(),0,0);
         if(isSelected){
            selectedIcon.paintIcon(this,bufferedImage.getGraphics(),0,0);
         }
         return new ImageIcon(bufferedImage);
      }
      
      /**
       * Both full name and XPath must match, compared without case.
       */
      private boolean isSelected(){
	     if(selectedParameter == null){
	        return false;
	     }
         boolean isSelected = selParamFullName.equalsIgnoreCase(selectedParameter.getFullName());
         isSelected = isSelected && selParamXPath.equalsIgnoreCase(selectedParameter.getXPath());         
         return isSelected;
      }
      
      /**
       * The root gets its own base icon, and every other node gets the leaf icon. The same
       * composed icon is set for the leaf, closed and open states, so expanding a node does not
       * change it. This must run before the superclass call, which reads these icons.
       */
      public void setupIcons(DefaultMutableTreeNode node) {
          Icon icon = null;
          if (node.isRoot()) {
             icon = getIcon(MADYMONodeManager.getIcon("madymo.tree.icon.root"), isSelected());
          } else {
             icon = getIcon(MADYMONodeManager.getIcon("madymo.tree.icon.leaf"), isSelected());
          }
          setLeafIcon(icon);
          setClosedIcon(icon);
          setOpenIcon(icon);
      }
   }
}
