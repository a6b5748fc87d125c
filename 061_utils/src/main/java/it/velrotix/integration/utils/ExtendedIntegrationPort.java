package it.velrotix.integration.utils;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.util.XMLUtils;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;
import javax.xml.transform.TransformerException;

import nanoxml.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@link IntegrationPort} extension adding a stored parameter path {@link #parameterPath}
 * and a default goals model {@link #goals}.
 */
public class ExtendedIntegrationPort extends IntegrationPort {
	private static final long serialVersionUID = 1L;

	//Attribute names
	/** parameter name */
	public static final String PARAMETER_NAME_ATTR = "parameter_name";

	/** Data source name */
	public static final String DATA_SOURCE_ATTR = "data_source";
	/** Name of the file */
	public static final String FILE_ATTR = "file_name";
	/** Name of the node */
	public static final String NODE_NAME_ATTR = "node_name";
	/** Path leading to this port, with segments separated by "/" */
	public static final String NODE_PATH_ATTR = "node_path";
	/** parameter value */
	public static final String VALUE_ATTR = "value";

	/**
	 * Path segments of this port's parameter, split from the node_path attribute.
	 */
	private String[] parameterPath;

	/**
	 * Used by Frontier/Databases models
	 */
	private Goals goals = new Goals();

	public ExtendedIntegrationPort(Class<?> dataClass, String name) {
		super(dataClass, name);
	}

	public ExtendedIntegrationPort(Element element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		// The superclass constructor fills attributes and the data class. The steps below read
		// both, so they must stay after it.
		super(element);
		generatePath();
		preconfigureModel(element);
		setValueAttribute(element); //copies the text of the VALUE child element into the value attribute
	}

	/**
	 * Configuring the Database Model
	 *  @param element - the Element of the Port
	 */
	private void preconfigureModel(Element element) {
		// Only FrontierDesignDB ports read a model. Others, and ports without a DATA_MODEL
		// element, keep the empty Goals.
		if (getDataClass().equals(FrontierDesignDB.class)) {
			NodeList dataModelList = element.getElementsByTagName("DATA_MODEL");
			// Only the first DATA_MODEL element found in the subtree is used.
			Element dataModel = (Element) dataModelList.item(0);
			if (dataModel != null) {
				XMLElement xmlelement = getXmlElement(dataModel);
				if (xmlelement != null)
					goals = new Goals(xmlelement);
			}
		}
	}

	private void setValueAttribute(Element element) {
		// Only the first VALUE element is read. Without one, any existing value attribute is left
		// as is.
		Element valueElement = (Element) element.getElementsByTagName("VALUE").item(0);
		if (valueElement != null) {
			attributes.put(VALUE_ATTR, valueElement.getTextContent());
		}
	}

	private XMLElement getXmlElement(Element dataModel) {
		XMLElement xmlElement = null;
		try {
			xmlElement = new XMLElement();
			// The model is read from the first element child of DATA_MODEL.
			Node firstChild = dataModel.getFirstChild();
			while (firstChild != null && firstChild.getNodeType() != Node.ELEMENT_NODE)
				firstChild = firstChild.getNextSibling();
			if (firstChild == null)
				return null;
			xmlElement.parseString(XMLUtils.toString(firstChild));
		} catch (TransformerException e) {
			Logger.getLogger(getClass().getName()).log(
					Level.SEVERE, "Error Parsing XML Element "+xmlElement.getName(), e);
		}
		return xmlElement;
	}

	public ExtendedIntegrationPort(XMLElement element) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		super(element);
		generatePath();
	}

	private void generatePath() {
		try {
			// If node_path is missing, the exception is only logged and parameterPath stays null.
			// equals and hashCode accept a null path.
			String path = (String) attributes.get(NODE_PATH_ATTR);
			this.parameterPath = (path.startsWith("/") ? path.substring(1) : path).split("/");
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Error Generating Path From Attribute \"" + NODE_PATH_ATTR + "\"", e);
		}
	}

	public String[] getParameterPath() {
		return parameterPath;
	}

	public void setParameterPath(String[] parameterPath) {
		this.parameterPath = parameterPath;
		// Each segment is joined with a leading "/", so {"a","b"} is stored as "/a/b". An empty
		// array stores "".
		String path = "";
		for (String elem : parameterPath)
			path += "/" + elem;
		attributes.put(NODE_PATH_ATTR, path);
	}

	public void setDataType(String datatype) {
		attributes.put("datatype", datatype);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExtendedIntegrationPort that = (ExtendedIntegrationPort) o;

		if (!Arrays.equals(parameterPath, that.parameterPath)) return false;
		return getDataClass().getName().equals(that.getDataClass().getName());

	}

	/**
	 * Create if needed the database model for a new node
	 * @param dataNode node to customize
	 * @param newNode whether the node has just been created
	 */
	@Override
	public void customizeDataNode(DataNode dataNode, boolean newNode){
		// Only freshly created nodes get a database, so an existing node's database is never
		// replaced.
		if (!newNode){
			return;
		}
		if (dataNode instanceof ParametricNode) {
			ParametricNode parametricNode = (ParametricNode) dataNode;
			if (FrontierDesignDB.class.equals(parametricNode.getDataType())) {
				// Each new node gets its own FrontierDesignDB built from this port's goals.
				parametricNode.setFrontierDesignDb(new FrontierDesignDB(goals));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int result = 1;
		// Equal ports always have equal paths, so hashing only the path stays consistent with
		// equals, which also compares the data class name.
		result = 31 * result + (parameterPath != null ? Arrays.hashCode(parameterPath) : 0);
		return result;
	}

	public Goals getDbModel() {
		return goals;
	}

	public String getValue() {
		return (String) attributes.get(VALUE_ATTR);
	}
}
