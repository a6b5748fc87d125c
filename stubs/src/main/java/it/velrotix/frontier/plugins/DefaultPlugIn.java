package it.velrotix.frontier.plugins;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.util.Registry;
import it.velrotix.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Host stand-in: DefaultPlugIn, what the host's optimisation plug-ins (DOE, RSM, classifiers) share: a design
 * database to work on, a directory, a registry and named arguments ({@link ArgField}). Its XML is
 * &lt;PLUGIN class="..." name="..."&gt; with one &lt;ARG key="..." value="..."/&gt; child an argument; run() does
 * the plug-in's work on its database.
 */
public abstract class DefaultPlugIn
{
	private final ArrayList<ArgField> argFields = new ArrayList<ArgField>();
	private FrontierDesignDB designDB;
	private File procDir;
	private Registry registry;
	private ExecutorService eventExecutor;

	/** Does the plug-in's work on its database. */
	public void run() throws Exception
	{
		throw new UnsupportedOperationException(fpi_getPlugInName());
	}

	public String fpi_getPlugInName()
	{
		return getClass().getSimpleName();
	}

	public String fpi_getPlugInClassName()
	{
		return getClass().getName();
	}

	public ArrayList<ArgField> getArgFields()
	{
		return argFields;
	}

	/** @return the argument of that key, or null */
	public ArgField getArgField(String key)
	{
		for (ArgField field : argFields)
		{
			if (field.getKey().equals(key))
			{
				return field;
			}
		}
		return null;
	}

	/** Sets the argument of that key from its text, as a value of the argument's class. */
	public void setArg(String key, String text)
	{
		ArgField field = getArgField(key);
		if (field == null)
		{
			throw new IllegalArgumentException(fpi_getPlugInName() + " has no argument " + key);
		}
		Object old = field.getArg();
		field.setArg(old instanceof Integer ? Integer.valueOf((int) Double.parseDouble(text)) : old instanceof Double ? Double.valueOf(text)
			: old instanceof Boolean ? Boolean.valueOf(text) : text);
	}

	/** Sets the arguments that the XML's ARG children name. */
	public void fromDOMXMLElement(Node xml)
	{
		for (Element arg : XMLUtils.getChildElementsByTagName((Element) xml, "ARG"))
		{
			setArg(arg.getAttribute("key"), arg.getAttribute("value"));
		}
	}

	/** @return the plug-in as XML (see the class comment), in that element's document */
	public Element toDOMXMLElement(org.w3c.dom.Document document)
	{
		Element xml = document.createElement("PLUGIN");
		xml.setAttribute("class", fpi_getPlugInClassName());
		xml.setAttribute("name", fpi_getPlugInName());
		for (ArgField field : argFields)
		{
			Element arg = document.createElement("ARG");
			arg.setAttribute("key", field.getKey());
			arg.setAttribute("value", String.valueOf(field.getArg()));
			xml.appendChild(arg);
		}
		return xml;
	}

	public FrontierDesignDB getDesignDB()
	{
		return designDB;
	}

	public void setDesignDB(FrontierDesignDB designDB)
	{
		this.designDB = designDB;
	}

	public File getProcDir()
	{
		return procDir;
	}

	public void setProcDir(File procDir)
	{
		this.procDir = procDir;
	}

	public void setRegistry(Registry registry)
	{
		this.registry = registry;
	}

	/** Saves the arguments to the registry. */
	public void setPregistry()
	{
		for (ArgField field : argFields)
		{
			registry.setProperty(fpi_getPlugInName() + "." + field.getKey(), String.valueOf(field.getArg()));
		}
	}

	public void setEventExecutor(ExecutorService eventExecutor)
	{
		this.eventExecutor = eventExecutor;
	}

	public ExecutorService getEventExecutor()
	{
		return eventExecutor;
	}
}
