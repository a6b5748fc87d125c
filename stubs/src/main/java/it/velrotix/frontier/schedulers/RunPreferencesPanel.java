package it.velrotix.frontier.schedulers;

import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import nanoxml.XMLElement;

/**
 * Host stand-in: RunPreferencesPanel, the run preferences of a batch run (BATCH_MODE/RUN/PROPERTIES): here the
 * yes/no ones the engine reads, as check boxes.
 */
public class RunPreferencesPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final String[] FLAGS = { "SAVE_ERROR_DESIGNS", "SAVE_REPEATED_DESIGNS", "CHECK_REPEATED_DESIGNS",
		"EVAL_UNFEASIBLE_DESIGNS", "FORCE_ERROR_DESIGNS_TO_NAN" };

	private final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();

	public RunPreferencesPanel()
	{
		super(new GridLayout(0, 1));
		for (String flag : FLAGS)
		{
			JCheckBox box = new JCheckBox(flag, true);
			boxes.put(flag, box);
			add(box);
		}
	}

	/** Shows the run preferences of the element's BATCH_MODE (absent ones: yes). */
	public void load(XMLElement root, boolean editable)
	{
		XMLElement properties = properties(root, false);
		for (Map.Entry<String, JCheckBox> box : boxes.entrySet())
		{
			box.getValue().setSelected(it.velrotix.util.XMLProperties.getBooleanValueFromElement(properties, box.getKey(), true));
			box.getValue().setEnabled(editable);
		}
	}

	/** Writes the run preferences into the element's BATCH_MODE/RUN/PROPERTIES. */
	public void save(XMLElement root)
	{
		XMLElement properties = properties(root, true);
		for (XMLElement old : properties.getChildrenByTagName("PROPERTY"))
		{
			if (boxes.containsKey(old.getStringAttribute("name")))
			{
				properties.removeChild(old);
			}
		}
		for (Map.Entry<String, JCheckBox> box : boxes.entrySet())
		{
			XMLElement property = new XMLElement("PROPERTY");
			property.setAttribute("name", box.getKey());
			property.setAttribute("value", String.valueOf(box.getValue().isSelected()));
			properties.addChild(property);
		}
	}

	private static XMLElement properties(XMLElement root, boolean create)
	{
		XMLElement element = root;
		for (String tag : new String[] { "BATCH_MODE", "RUN", "PROPERTIES" })
		{
			XMLElement child = element == null ? null : element.getChildByTagName(tag);
			if (child == null && create)
			{
				child = new XMLElement(tag);
				element.addChild(child);
			}
			element = child;
		}
		return element;
	}
}
