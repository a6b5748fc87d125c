/*
 * Adapts the generic parameter chooser to web-service nodes by supplying the introspector, the
 * port class, the tree icons and the detail panel. It also adds a tab for header parameters when
 * the given element has a HEADERS_INTRO child. An inner renderer reads selectedOperation at paint
 * time and stamps a check mark over each intro-tree icon whose bindingoperation, service and
 * endpoint attributes match that operation. createTreeLinkerModel hands this decorator to
 * WebServiceTreeLinkerModel, which later asks it for the port class and class loader when building
 * ports.
 */
package it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser;

import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.parameterchooser.ParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeRenderer;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.integration.webservice.prop.WebServicePort;
import it.velrotix.integration.webservice.workflow.WebServiceIntrospector;
import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.build.WebServiceTreeLinkerModel;
import it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.details.WebServiceVarTreeDetails;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebServiceParameterChooser extends DefaultDecorator {

	/**
	 * Looked up once when the class loads, from the node manager's resource strings, and used as
	 * the label of the header tab.
	 */
	private static final String HEADERS_PARAMETERS = WebServiceNodeManager.getString("webservice.intro.label.headers.parameters");
	/**
	 * Null means no operation is marked. The renderer reads this field on every paint, so a change
	 * made with setSelectedOperation shows at the next repaint of the tree.
	 */
	WebServiceOperation selectedOperation;
	
	/**
	 * @param operation
	 * se != null => operazione selezionata
	 */
	public  WebServiceParameterChooser(WebServiceOperation operation){
		selectedOperation = operation;
	}
	
	/**
	 * @param operation
	 * @category setter
	 */
	public void setSelectedOperation (WebServiceOperation operation){
		selectedOperation = operation;
	}
	
	/**
	 * parent is ignored; node must be a WebServiceNode or the cast throws ClassCastException. The
	 * introspection is filtered to the given operation, or lists every operation when it is null.
	 */
	public Introspector<WebServiceNode> getIntrospector(JDialog parent, Node node, WebServiceOperation operation)throws Exception {
		WebServiceIntrospector introspector = new WebServiceIntrospector((WebServiceNode) node);
		introspector.setSelectedOperation(operation);
		return introspector;
	}

	@Override
	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return WebServicePort.class;
	}

	public Icon getIconFromResource(String resourceName) {
		return WebServiceNodeManager.getIcon(resourceName);
	}

	public String getStringFromResource(String resourceName) {
		return WebServiceNodeManager.getString(resourceName);
	}

	/**
	 * Builds an icon key by putting intro.tree.icon. in front of a lower-cased name. A SIMPLE_TYPE
	 * with a datatype attribute uses that datatype, and any other element uses its tag, so
	 * datatype="String" gives intro.tree.icon.string and a COMPLEX_TYPE tag gives
	 * intro.tree.icon.complex_type. When the lookup throws MissingResourceException, the
	 * superclass icon is used.
	 */
	@Override
	public Icon getIntroTreeNodeIcon(Element element) {
		
		  Icon icon = null;
		  try {
			  
			  // A parent that is the Document itself, or no parent at all, marks the top of the
			  // introspected tree, which gets the node's own icon.
			  if (element.getParentNode() instanceof Document || element.getParentNode()==null){
				  return WebServiceNode.ICON16;
			  }
			  
			  if (element.hasAttribute("datatype") && element.getNodeName().equalsIgnoreCase("SIMPLE_TYPE") ){
				  String iconAttr = element.getAttribute("datatype");
				  String iconKey= "intro.tree.icon."+iconAttr.toLowerCase();
				  icon = getIconFromResource(iconKey);
				  
			  }else{
				  String iconAttr = element.getNodeName();
				  String iconKey= "intro.tree.icon."+iconAttr.toLowerCase();
				  icon = getIconFromResource(iconKey);
			  }
			  
			  
		  } catch( MissingResourceException e ) {
		    icon = super.getIntroTreeNodeIcon( element );
		  }
		  return icon;  
	}

	public boolean isMultipleInputEnabled() {
		return true;
	}
	
	public it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeRenderer getIntroTreeNodeRenderer(
			boolean input) {
		// Each call builds a new inner renderer, and every renderer reads the same
		// selectedOperation field of this chooser.
		return new OperationTreeRenderer(input); 
	}
	
	/**
	 * 
	 * Renderer dell'albero introspector, serve per vedere quale operazione è stata selezionata
	 * 
	 *
	 */
	class OperationTreeRenderer extends IntroTreeNodeRenderer {

		public OperationTreeRenderer(boolean isInput) {
			super(isInput);
		}

		/*
		 * (non-Javadoc)
		 * @see it.velrotix.integration.utils.parameterchooser.trees.gui.IntroTreeNodeRenderer#getTreeCellRendererComponent
		 * (javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 * metodo che richiamato ad ogni modifica/inizializzazione dell'albero
		 */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                      int row, boolean hasFocus) {
          
        	IntroTreeNodeRenderer renderer = ( IntroTreeNodeRenderer ) super.getTreeCellRendererComponent( tree, value, sel,
                                                                                               expanded, leaf, row, hasFocus );
            DefaultMutableTreeNode node = ( DefaultMutableTreeNode ) value;
            // A tree not yet filled holds nodes of plain text, drawn as the superclass draws them.
            if ( !( node.getUserObject() instanceof IntroTreeNode ) ) return renderer;
            IntroTreeNode introNode = ( IntroTreeNode ) node.getUserObject();
            // The icon is replaced on every call, so a row that no longer belongs to the selected
            // operation goes back to its plain icon.
            renderer.setIcon( paintSelectedIcon( introNode ) );
            return renderer;
        }
        
        /**
         * Colora l'icona con un OK_16_ICON se si trova nell'operazione che è stata cliccata
         * @param node
         * @return nuova icona colorata
         */
        private Icon paintSelectedIcon( IntroTreeNode node ) {
            
            if ( ( selectedOperation != null ) && isSelected( node ) ) {
                // The canvas is as wide as the node icon but fixed at 16 pixels high. The node
                // icon is drawn first and the check icon over it at the top-left, so the check
                // stays visible.
                BufferedImage image = new BufferedImage( node.getIcon().getIconWidth(), 16, BufferedImage.TYPE_4BYTE_ABGR );
                Graphics g = image.getGraphics();
                node.getIcon().paintIcon( this, g, 0, 0 );
                ParameterChooser.OK_16_ICON.paintIcon( this, g, 0, 0 );
                g.dispose();
                
                return new ImageIcon(image);
            }
            
            return node.getIcon();
        }
        
        /**
         * @param node
         * @return true se si trova in un nodo dell'operazione selezionata
         */
        private boolean isSelected(IntroTreeNode node) {
       
        	Element element = node.getXMLElement();
        	
        	// The attribute holds the string form of a QName, such as {urn:shop}getOrder, and
        	// valueOf parses it back so it can be compared as a QName. Service and endpoint are
        	// instead compared as strings against the toString of the selected operation's QNames.
        	QName opQName = QName.valueOf(element.getAttribute("bindingoperation"));
        	String servName = element.getAttribute("service");
        	String endName = element.getAttribute("endpoint");
        	
            // All three must match, so an operation with the same name under another service or
            // endpoint is not marked.
            if ( selectedOperation.getOperationQName().equals(opQName) && 
            	 selectedOperation.getServiceQName().toString().equals(servName) &&
            	 selectedOperation.getEndPointQName().toString().equals(endName))
            		{
            	return true;
            }
            return false;
    }
}

	/**
	 * Keeps the tabs built by the superclass and appends one more input tab for the HEADERS_INTRO
	 * child, so header parameters can be linked like the others. Without that child the list is
	 * returned unchanged.
	 */
	@Override
	public ArrayList<TreeLinkerBean> getTreeLinkerBeanList(Element element) {
		
		ArrayList<TreeLinkerBean> treeLinkerBeanList = super.getTreeLinkerBeanList(element);
		
		// aggiungo i parametri degli headers come intro
		Element headerContentNode = XMLUtils.getChildElementByTagName(element, "HEADERS_INTRO");
		
		if (headerContentNode != null){
			
			TreeLinkerBean treeLinkerBean = new TreeLinkerBean();

			treeLinkerBean.setElement(headerContentNode);	
			treeLinkerBean.setInput(true);
			treeLinkerBean.setTabIcon(InputNode.ICON_X_24);
			treeLinkerBean.setTabLabel(HEADERS_PARAMETERS);
			treeLinkerBean.setVarTreeLabel(INPUT_VAR_TREE_LABEL);
			treeLinkerBeanList.add(treeLinkerBean);
			
		}
		
		return treeLinkerBeanList;
	}
	
	public TreeLinkerModel createTreeLinkerModel(TreeLinker<?> treeLinker, NodeLibrary nodeLibrary, Hashtable<Node,LinkedList<Port>> outputPortsHT) {
	
		// The cast is unchecked. The model later takes the linker's var-tree detail and casts it
		// to WebServiceVarTreeDetails, which getVarTreeDetailComponent supplies.
		return new WebServiceTreeLinkerModel((TreeLinker<WebServiceVarTreeDetails>) treeLinker, this ,nodeLibrary, outputPortsHT);
		
	}

	public ParameterChooserDecorator.TreeDetails getVarTreeDetailComponent(boolean input, Element xmlElement) {

		// Both arguments are ignored, so input and output trees get the same kind of panel, a new
		// one per call.
		return new WebServiceVarTreeDetails();
	}
	
	
}
