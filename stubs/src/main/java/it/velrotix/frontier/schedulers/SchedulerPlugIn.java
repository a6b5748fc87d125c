package it.velrotix.frontier.schedulers;

import it.velrotix.frontier.design.FrontierDesignDB;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JLabel;
import javax.swing.JPanel;

import nanoxml.XMLElement;

/**
 * Host stand-in: SchedulerPlugIn, an optimisation or DOE scheduler of the host's engine: its names, description,
 * settings panel and its settings as a PLUG_IN element (the attributes it was read with, kept as they are).
 */
public abstract class SchedulerPlugIn
{
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private XMLElement settings;
	private JPanel panel;
	private FrontierDesignDB doeDB;
	private FrontierDesignDB designDB;
	private FrontierDesignDB robustDB;

	/** Makes the settings panel: here the scheduler's description. */
	public void setPlugInPanel()
	{
		panel = new JPanel();
		panel.add(new JLabel(fpi_getPlugInDesc()));
	}

	public JPanel getPlugInPanel()
	{
		return panel;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}

	/** Takes the settings of a PLUG_IN element. */
	public void fromXMLElement(XMLElement plugInXML)
	{
		settings = plugInXML;
	}

	/** @return the settings as a PLUG_IN element naming the scheduler's class */
	public XMLElement toXMLElement()
	{
		XMLElement xml = new XMLElement("PLUG_IN");
		if (settings != null)
		{
			for (java.util.Enumeration<String> names = settings.enumerateAttributeNames(); names.hasMoreElements();)
			{
				String name = names.nextElement();
				xml.setAttribute(name, settings.getStringAttribute(name));
			}
		}
		xml.setAttribute("class", fpi_getPlugInClassName());
		return xml;
	}

	public void setDoeDB(FrontierDesignDB doeDB)
	{
		this.doeDB = doeDB;
	}

	public void setDesignDB(FrontierDesignDB designDB, FrontierDesignDB robustDB)
	{
		this.designDB = designDB;
		this.robustDB = robustDB;
	}

	public FrontierDesignDB getDoeDB()
	{
		return doeDB;
	}

	public FrontierDesignDB getDesignDB()
	{
		return designDB;
	}

	public FrontierDesignDB getRobustDB()
	{
		return robustDB;
	}

	public String fpi_getPlugInClassName()
	{
		return getClass().getName();
	}

	public String fpi_getPlugInName()
	{
		return getClass().getSimpleName();
	}

	public abstract String fpi_getPlugInDesc();

	/** Stores the scheduler's settings in the host's registry: this stand-in has none to store. */
	public void setPregistry()
	{
	}

	public void fpi_dispose()
	{
	}
}
