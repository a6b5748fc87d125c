package it.velrotix.util.props;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.doe.DOEPlugIn;
import it.velrotix.frontier.plugins.DefaultPlugIn;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Host stand-in: PluginsPropertyImpl, the property holding a node's choice of plug-in and its settings: an element
 * &lt;PLUGINS&gt; with the XML of the chosen plug-in (see DefaultPlugIn), marked selected="true", for the
 * design database the plug-in will work on.
 */
public class PluginsPropertyImpl extends AbstractProperty
{
	private Element value;
	private FrontierDesignDB frontierDesignDB;

	public PluginsPropertyImpl(String id, String label)
	{
		super(id, null, label);
	}

	public Element getValue()
	{
		return value;
	}

	public void setValue(Element value)
	{
		setValueAsObject(value);
	}

	/** Chooses the plug-in with its default arguments: the value becomes PLUGINS with its XML, selected. */
	public void select(DefaultPlugIn plugIn)
	{
		if (plugIn instanceof DOEPlugIn)
		{
			((DOEPlugIn) plugIn).fpi_setPlugInArgs();
		}
		Document document = XMLUtils.safeNewDocument();
		Element plugins = document.createElement("PLUGINS");
		Element xml = plugIn.toDOMXMLElement(document);
		xml.setAttribute("selected", "true");
		plugins.appendChild(xml);
		setValue(plugins);
	}

	/** Clears the choice: no plug-in stays selected. */
	public void removeSelection()
	{
		if (value != null)
		{
			Element copy = (Element) value.cloneNode(true);
			for (Element child : XMLUtils.getChildElements(copy))
			{
				child.removeAttribute("selected");
			}
			setValue(copy);
		}
	}

	/** @return whether a plug-in is selected */
	public boolean isPlugInSelected()
	{
		return value != null && XMLUtils.getChildElementByAttributeValue(value, "selected", "true") != null;
	}

	/** Sets the database the plug-ins are offered for. */
	public void setFrontierDesignDB(FrontierDesignDB frontierDesignDB)
	{
		this.frontierDesignDB = frontierDesignDB;
	}

	public FrontierDesignDB getFrontierDesignDB()
	{
		return frontierDesignDB;
	}

	public Object getValueAsObject()
	{
		return value;
	}

	/** @return the name of the selected plug-in, "" when none is */
	public String getValueAsText()
	{
		return isPlugInSelected() ? XMLUtils.getChildElementByAttributeValue(value, "selected", "true").getAttribute("name") : "";
	}

	protected void innerSetValueAsObject(Object value)
	{
		this.value = (Element) value;
	}

	/** A choice is not written as text: nothing is set. */
	protected void innerSetValueAsText(String text)
	{
	}

	public boolean isLegalObject(Object value)
	{
		return value == null || value instanceof Element;
	}

	public boolean isLegalText(String text)
	{
		return false;
	}

	public TableCellRenderer getDefaultRenderer()
	{
		return new DefaultPropertyRenderer();
	}
}
