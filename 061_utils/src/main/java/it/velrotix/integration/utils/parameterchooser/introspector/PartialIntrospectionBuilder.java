/*
 * Abstract base for pieces of an introspection: each instance owns a private DOM document and
 * builds one input and one output category element in it, which DefaultIntrospectionBuilder later
 * deep-imports. Subclasses hang child elements under those categories with appendElement, which
 * stamps each child with a slash-joined node_path of name attributes.
 */
package it.velrotix.integration.utils.parameterchooser.introspector;

import it.velrotix.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class PartialIntrospectionBuilder {
	protected final Document introspection;
	
	protected Element inputCategoryElement;
	protected Element outputCategoryElement;
	
	public PartialIntrospectionBuilder (String categoryName, String categoryIconKey) {
		this.introspection = XMLUtils.safeNewDocument();
		inputCategoryElement = createCategory(categoryName, categoryName, categoryIconKey);
		// Input and output categories start identical but are separate elements; neither is
		// appended to the document, so each stays a root for path computation.
		outputCategoryElement = createCategory(categoryName, categoryName, categoryIconKey);
	}
	
	public Element getInputIntroElement() {
		return inputCategoryElement;
	}
	
	public Element getOutputIntroElement() {
		return outputCategoryElement;
	}
	
	/**
	 * Recurses up to the topmost ancestor below a Document and joins name attributes with "/"; a
	 * child T1 under an unattached category DB gives "DB/T1". Throws NullPointerException when any
	 * node on the path lacks a name attribute.
	 */
	public static String generatePathFromNode(Node xmlElement) {
		String path = "";

		if (xmlElement.getParentNode() != null && !(xmlElement.getParentNode() instanceof Document)) {
			path = path + generatePathFromNode((Node) xmlElement.getParentNode())+"/";
		}
		NamedNodeMap attributes = xmlElement.getAttributes();

		return path + attributes.getNamedItem("name").getNodeValue();
	}
	
	/**
	 * Appends before computing the path because the path is read from the new parent chain.
	 */
	protected void appendElement(Element childElement, Element parentElement) {
		parentElement.appendChild(childElement);
		String path = generatePathFromNode(childElement);
		childElement.setAttribute("node_path", path);
	}
	
	protected Element createCategory(String name, String key, String iconKey) {
		Element databaseElement = introspection.createElement("ELEMENT");
		// The name attribute receives key and label receives name; the constructor passes the same
		// value for both.
		databaseElement.setAttribute("name", key);
		databaseElement.setAttribute("label", name);
		databaseElement.setAttribute("icon", iconKey);
		
		return databaseElement;
	}
	
}
