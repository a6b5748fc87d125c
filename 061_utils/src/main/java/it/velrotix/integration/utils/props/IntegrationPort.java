package it.velrotix.integration.utils.props;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.TreeMap;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;
import javax.swing.tree.DefaultMutableTreeNode;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class IntegrationPort extends NamePort
{
    private static final long serialVersionUID = 1L;

    /**
     * The default TAG name of the for the VALUE tag of the Port
     */
    public static final String VALUE_TAG = "VALUE";

    /**
     * The ID Attribute of the port
     */
    public static final String ID_ATTR = "id";

    /**
     * The data type attribute
     */
    public static final String DATA_TYPE_ATTR = "datatype";

    /**
     * The selectable type attribute
     */
    public static final String SELECTABLE_TYPE_ATTR = "selectabletype";

    /*
     * The String keys used for dataclass of usual integration ports
     */
    public static final String SCALAR_DATA_TYPE = "scalar", VECTOR_DATA_TYPE = "vector",
        MATRIX_DATA_TYPE = "matrix", STRING_DATA_TYPE = "string", FILE_DATA_TYPE = "file",
        DESIGNDB_DATA_TYPE = "designdb";

    protected TreeMap<String, Object> attributes;

    private static final ThreadLocal<ClassLoader> PORT_CLASS_LOADER = new ThreadLocal<ClassLoader>();

    private static Class<?> loadDataClass(String name) throws ClassNotFoundException
    {
        ClassLoader loader = PORT_CLASS_LOADER.get();
        return loader != null ? Class.forName(name, true, loader) : Class.forName(name);
    }

    /**
     * Every attribute is copied, including "classname" and "dataclassname", so they take part in
     * equals and hashCode.
     */
    public IntegrationPort(Element xml) throws OpenDataException, MalformedObjectNameException,
        ClassNotFoundException
    {
        // The "dataclassname" attribute must name a class visible to the loader given to getPort,
        // or to this class's loader otherwise, or ClassNotFoundException is thrown.
        super(loadDataClass(XMLUtils.getStringAttribute(xml, "dataclassname")), XMLUtils
            .getStringAttribute(xml, "name"));
        attributes = new TreeMap<String, Object>();
        for (String attrName : XMLUtils.getAttributeNames(xml))
            attributes.put(attrName, xml.getAttribute(attrName));

    }

    @SuppressWarnings("unchecked")
    public IntegrationPort(XMLElement xml) throws OpenDataException, MalformedObjectNameException,
        ClassNotFoundException
    {
        super(Class.forName(xml.getStringAttribute("dataclassname")), xml.getStringAttribute("name"));
        attributes = new TreeMap<String, Object>();
        for (Enumeration<String> e = xml.enumerateAttributeNames(); e.hasMoreElements();)
        {
            String attributeName = e.nextElement();
            attributes.put(attributeName, xml.getAttribute(attributeName));
        }
    }

    /**
     * Only "name" is stored, so this port never equals one read from XML that carries more
     * attributes.
     */
    public IntegrationPort(Class<?> dataClass, String name)
    {
        super(dataClass, name);
        attributes = new TreeMap<String, Object>();
        attributes.put("name", name);
    }

    public String getName()
    {
        return (String) attributes.get("name");
    }

    @Override
    public XMLElement toXMLElement()
    {
        XMLElement xml = super.toXMLElement();
        // Only String values are written back; values of any other type are left out of the XML.
        for (String attrName : attributes.keySet())
        {
            Class<?> clazz = attributes.get(attrName).getClass();
            if (clazz.equals(String.class))
                xml.setAttribute(attrName, attributes.get(attrName));
        }

        return xml;
    }

    public String getPreferredPortName()
    {
        return (String) attributes.get("name");
    }

    public String getLabel()
    {
        return (String) attributes.get("name");
    }

    /**
     * Stamps the port class and data class into the given element, so the caller's XML is changed,
     * then builds the port through its public (Element) constructor. A subclass without that
     * constructor makes this throw NoSuchMethodException.
     */
    public static <P extends IntegrationPort> P getPort(Element xml, ClassLoader classLoader,
        Class<P> integrationPortClass, Class<?> dataClass) throws ClassNotFoundException,
        NoSuchMethodException, InstantiationException, IllegalAccessException,
        InvocationTargetException
    {
        XMLUtils.setStringAttribute(xml, "classname", integrationPortClass.getName());
        XMLUtils.setStringAttribute(xml, "dataclassname", dataClass.getName());
        Constructor<?> constructor = integrationPortClass.getConstructor(new Class<?>[]
        { Element.class });
        ClassLoader previous = PORT_CLASS_LOADER.get();
        PORT_CLASS_LOADER.set(classLoader);
        try
        {
            return (P) constructor.newInstance(new Object[]
            { xml });
        }
        finally
        {
            PORT_CLASS_LOADER.set(previous);
        }
    }

    public TreeMap<String, Object> getAttributes()
    {
        return attributes;
    }

    @Override
    public String toString()
    {
        return attributes.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof IntegrationPort)
        {
            IntegrationPort objPort = (IntegrationPort) obj;
            // Equal when both maps hold the same number of keys and every value equals the other
            // port's value for that key; a key missing on the other side gives null and fails.
            if (getAttributes().size() == objPort.getAttributes().size())
            {
                // Check all equal attribute
                for (String key : getAttributes().keySet())
                    if (!getAttributes().get(key).equals(objPort.getAttributes().get(key)))
                        return false;
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        String attributesText = "";
        // TreeMap keys come in sorted order, so equal maps always give the same string, e.g.
        // {datatype=scalar, name=x} becomes "datatype=scalarname=x".
        for (String key : getAttributes().navigableKeySet())
        {
            attributesText += key + "=" + getAttributes().get(key);
        }
        return attributesText.hashCode();
    }

    /**
     * Maps the data class to a string
     * 
     * @param dataClass the data class to map
     * @return if it is a recongized data class it returns the assigned string alias otherwise null
     */
    public static String dataClassString(Class<?> dataClass)
    {
        // Inverse of lookupDataClass; dataClass must not be null. Returns null for any other
        // class.
        if (dataClass.equals(Double.class))
            return SCALAR_DATA_TYPE;
        if (dataClass.equals(double[].class))
            return VECTOR_DATA_TYPE;
        if (dataClass.equals(double[][].class))
            return MATRIX_DATA_TYPE;
        if (dataClass.equals(String.class))
            return STRING_DATA_TYPE;
        if (dataClass.equals(File.class))
            return FILE_DATA_TYPE;
        if (dataClass.equals(FrontierDesignDB.class))
            return DESIGNDB_DATA_TYPE;

        return null;
    }

    /**
     * Returns null for an unknown or null alias.
     */
    public static Class<?> lookupDataClass(String dataClassAlias)
    {
        if (SCALAR_DATA_TYPE.equals(dataClassAlias))
            return Double.class;
        if (VECTOR_DATA_TYPE.equals(dataClassAlias))
            return double[].class;
        if (MATRIX_DATA_TYPE.equals(dataClassAlias))
            return double[][].class;
        if (STRING_DATA_TYPE.equals(dataClassAlias))
            return String.class;
        if (FILE_DATA_TYPE.equals(dataClassAlias))
            return File.class;
        if (DESIGNDB_DATA_TYPE.equals(dataClassAlias))
            return FrontierDesignDB.class;
        return null;
    }

    /**
     * This method can be called by an IntegrationPort instanced during editing of a workflow so
     * that the port can customize the DataNode representing it if the DataNode is produced from the
     * given port instance, e.g. for make it read only if not needed to be changed
     * 
     * @param dataNode the data node to customize
     */
    public void customizeNode(DataNode dataNode)
    {

    }

    /**
     * Empty hook; subclasses override it to adjust the node.
     */
    public void customizeNode(Node dataNode)
    {

    }

    /**
     * Empty hook; newNode tells an override whether the node was just created.
     */
    public void customizeDataNode(DataNode dataNode, boolean newNode)
    {

    }

    /**
     * Viene invocato dal porta editor del data node nel caso si vogliano i cambiamenti
     * effettuati nella root del parametro influenzino un automatic sublevel
     * 
     * @return the default mutable tree nodes that need to be updated for setting new names
     */
    public DefaultMutableTreeNode findMatchingIntroElement(DefaultMutableTreeNode startIntroNode,
        VarTreeNode varTreeNode)
    {
        return getIntroNodesFromPort(startIntroNode);
    }

    /**
     * Calculate the port for a new introspect tree node using an intregration port class and the
     * user object (IntroTreenode) of an introspect tree node
     */
    @SuppressWarnings("unchecked")
    protected IntegrationPort calculatePort(Element introTreeNode) throws ClassNotFoundException,
        NoSuchMethodException, InstantiationException, IllegalAccessException,
        InvocationTargetException
    {
        // Use the class of the integration port instance
        return getPort(introTreeNode, getClass().getClassLoader(), (Class<? extends IntegrationPort>) getClass(),
            getDataClass());
    }

    /**
     * Depth-first, parent before children: returns the first node whose computed port equals this
     * one, or null if none in the subtree matches.
     */
    private DefaultMutableTreeNode getIntroNodesFromPort(DefaultMutableTreeNode introNode)
    {
        if (introNode.getUserObject() instanceof IntroTreeNode)
        {
            IntroTreeNode introTreeNode = (IntroTreeNode) introNode.getUserObject();
            IntegrationPort port = null;

            try
            {
                port = calculatePort(introTreeNode.getXMLElement());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (port != null && equals(port))
                return (introNode);
        }

        for (int i = 0; i < introNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode result = getIntroNodesFromPort((DefaultMutableTreeNode) introNode
                .getChildAt(i));
            if (result != null)
                return (result);
        }

        return null;
    }

    public String getDataClassString()
    {
        return dataClassString(getDataClass());
    }

}
