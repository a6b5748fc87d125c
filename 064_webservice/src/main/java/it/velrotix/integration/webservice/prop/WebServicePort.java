/*
 * Extends IntegrationPort with a selection indexer, which is the text of an optional SELINDEXER
 * child. Either constructor loads it from a DOM or nanoxml element, and toXMLElement writes it
 * back. A port's identity for hashing and matching is its parameter path, which joins the name and
 * idpath attributes with a semicolon. findMatchingIntroElement walks a Swing tree of intro nodes
 * and recomputes a port from each node's DOM element. At the first node with the same path, it
 * attaches this port's indexer to that element.
 */
package it.velrotix.integration.webservice.prop;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

/**
 * A class to represent a Web Service Port
 */

public class WebServicePort extends IntegrationPort {

	public static final String ID_PATH_ATTR = "idpath";
	
	public static final String SEL_INDEXER_TAG = "SELINDEXER";
	public static final String INDEXER_KEY_ATTR = "key";
	
	private String selectionIndexer;
	
	public WebServicePort (Element element) throws Exception {
		super(element);
		loadSelectionIndexer (element);
	}
	
	public WebServicePort (XMLElement element) throws Exception {
		super(element);
		loadSelectionIndexer (element);
	}
	
	/**
	 * For name "price" and idpath "quote/price" this yields "price;quote/price", and both hashCode
	 * and the tree search compare ports by this string.
	 */
	public String getParamPath () {
		String fullPath = "";
		fullPath += attributes.get("name")+";";
		fullPath += attributes.get(ID_PATH_ATTR);
		return fullPath;
	}
	
	@Override
	public int hashCode () {
		return getParamPath().hashCode();
	}
	
	private void loadSelectionIndexer (XMLElement element) {
		XMLElement parameterElement = element.getChildByTagName(SEL_INDEXER_TAG);
		selectionIndexer = parameterElement==null?null:parameterElement.getContent();
	}
	
	/**
	 * Only the first SELINDEXER child is read, and with none the indexer is null, as in the
	 * nanoxml overload.
	 */
	private void loadSelectionIndexer (Element element) {
		List <Element> parameterList = XMLUtils.getChildElementsByTagName(element, SEL_INDEXER_TAG);
		selectionIndexer = parameterList.size()==0?null:parameterList.get(0).getTextContent();
	}
	
	/**
	 * Case-sensitive: only the exact string "true" counts, and a missing attribute gives false.
	 */
	public boolean isHeader () {
		String isHeader = (String)getAttributes().get("isHeader");
		if (isHeader!=null && isHeader.equals("true")) return true; 
			else return false;
	}
	
	public String getSelectionIndexer () {
		return selectionIndexer;
	}
	
	private void saveSelectionIndexer (XMLElement parent) {
		XMLElement element = new XMLElement(SEL_INDEXER_TAG);
		element.setContent(selectionIndexer);
		parent.addChild(element);
	}
	
	
	
	/**
	 * Adding the SELINDEXER child here lets the XMLElement constructor restore the indexer on
	 * reload.
	 */
	@Override
	public XMLElement toXMLElement() {
		XMLElement element = super.toXMLElement();
		saveSelectionIndexer(element);
		return element;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equals = super.equals(obj);
		if (!equals) return false;
		String otherIndexer = ((WebServicePort)obj).getSelectionIndexer();
		
		// Two null indexers count as equal, but null against non-null does not.
		if (selectionIndexer == null) {
			if (otherIndexer == null)
				return true;
			else
				return false;
		} else {
			return selectionIndexer.equals(otherIndexer);
		}
	}
	
	public DefaultMutableTreeNode findMatchingIntroElement (DefaultMutableTreeNode startIntroNode, VarTreeNode varNode) {
		return getIntroNodesFromPort(startIntroNode, varNode);
	}
	
	/**
	 * Depth-first and pre-order: a node is tested before its children, and the first match found
	 * stops the search.
	 */
	private DefaultMutableTreeNode getIntroNodesFromPort (DefaultMutableTreeNode introNode, VarTreeNode varNode) {
		if (introNode.getUserObject() instanceof IntroTreeNode) {
			
			IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
			Element nodeElement = introTreeNode.getXMLElement();
			WebServicePort calculatedPort = null;
			try {
				// Any exception, including a failed cast, is printed and the node is treated as a
				// non-match, but its children are still searched.
				calculatedPort = (WebServicePort) calculatePort(nodeElement);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (calculatedPort != null && calculatedPort.getParamPath().equals(getParamPath())) {
				// Side effect: the matching node's DOM element gains a SELINDEXER child keyed by
				// the variable's name and holding this port's indexer, so repeated calls append
				// further children.
				Element indexerElement = nodeElement.getOwnerDocument().createElement(SEL_INDEXER_TAG);
				indexerElement.setAttribute(INDEXER_KEY_ATTR, varNode.getName());
				indexerElement.setTextContent(getSelectionIndexer());
				nodeElement.appendChild(indexerElement);
				return introNode;
			}
		}
		
		// Children
		for (int i = 0; i<introNode.getChildCount(); i++) {
			DefaultMutableTreeNode result = getIntroNodesFromPort((DefaultMutableTreeNode) introNode.getChildAt(i), varNode);
			if (result != null) return result;
		}
		
		// Null means that no IntroTreeNode in this subtree yields a port with the same parameter
		// path.
		return null;
		
	}
	
}
