package it.velrotix.modeler.util.swing;

import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.jidesoft.swing.JideTabbedPane;

import nanoxml.XMLElement;

/**
 * Host stand-in: ProcessExplorer of the modeler, a preview of a workflow project (.prj, a zip): the
 * input and output variables its {@code introspection.xml} lists (the PARAMETERs of INPUT_INTRO and
 * OUTPUT_INTRO, each with the text of its VALUE) and the exit nodes of its {@code geometry.xml},
 * shown as lists in tabs.
 */
public class ProcessExplorer extends MouseAdapter
{
	private final JideTabbedPane previewPanel = new JideTabbedPane();
	private final DefaultListModel<String> inputList = new DefaultListModel<String>();
	private final DefaultListModel<String> outputList = new DefaultListModel<String>();
	private final HashMap<String, Object> inputs = new LinkedHashMap<String, Object>();
	private final HashMap<String, Object> outputs = new LinkedHashMap<String, Object>();
	private final HashMap<String, Object> exits = new LinkedHashMap<String, Object>();

	public ProcessExplorer()
	{
		previewPanel.addTab("Inputs", new JScrollPane(new JList<String>(inputList)));
		previewPanel.addTab("Outputs", new JScrollPane(new JList<String>(outputList)));
	}

	/** Makes the chooser offer workflow projects. */
	public static void install(JFileChooser chooser)
	{
		chooser.addChoosableFileFilter(new FileNameExtensionFilter("Workflow project (*.prj)", "prj"));
	}

	public JideTabbedPane getPreviewPanel()
	{
		return previewPanel;
	}

	/** Reads the project's variables and exit nodes; null (or an unreadable project) shows none. */
	public void setProjectFile(File project)
	{
		inputs.clear();
		outputs.clear();
		exits.clear();
		if (project != null)
		{
			try (ZipFile zip = new ZipFile(project))
			{
				XMLElement intro = read(zip, "introspection.xml");
				if (intro != null)
				{
					collect(intro, "INPUT_INTRO", inputs);
					collect(intro, "OUTPUT_INTRO", outputs);
				}
				XMLElement geometry = read(zip, "geometry.xml");
				for (XMLElement node : geometry == null ? new java.util.ArrayList<XMLElement>() : geometry.getAllChildrenByTagName("NODE"))
				{
					if (String.valueOf(node.getStringAttribute("type")).endsWith("ExitNode"))
					{
						exits.put(node.getStringAttribute("name"), new PortAttributes(null, null));
					}
				}
			}
			catch (Exception ex)
			{
				Logger.getLogger(ProcessExplorer.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
			}
		}
		inputList.clear();
		inputs.keySet().forEach(inputList::addElement);
		outputList.clear();
		outputs.keySet().forEach(outputList::addElement);
	}

	private static XMLElement read(ZipFile zip, String name) throws Exception
	{
		ZipEntry entry = zip.getEntry(name);
		if (entry == null)
		{
			return null;
		}
		XMLElement xml = new XMLElement();
		xml.parseFromReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8));
		return xml;
	}

	private static void collect(XMLElement intro, String tag, HashMap<String, Object> variables)
	{
		for (XMLElement group : intro.getAllChildrenByTagName(tag))
		{
			for (XMLElement parameter : group.getAllChildrenByTagName("PARAMETER"))
			{
				XMLElement value = parameter.getChildByTagName("VALUE");
				variables.put(parameter.getStringAttribute("name"), new PortAttributes(null, value == null ? null : value.getContent()));
			}
		}
	}

	/** @return the input variables, each with its PortAttributes */
	public HashMap<String, Object> getInputIntrospectionNodes()
	{
		return inputs;
	}

	/** @return the output variables, each with its PortAttributes */
	public HashMap<String, Object> getOutputIntrospectionNodes()
	{
		return outputs;
	}

	/** @return the exit nodes, each with its PortAttributes */
	public HashMap<String, Object> getExitNodes()
	{
		return exits;
	}
}
