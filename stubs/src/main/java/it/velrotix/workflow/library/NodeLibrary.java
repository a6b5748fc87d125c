package it.velrotix.workflow.library;

import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.workflow.ExitNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.InputParameterNode;
import it.velrotix.procint.workflow.OutputParameterNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.procint.workflow.StartNode;
import it.velrotix.util.ProductUtils;
import it.velrotix.workflow.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import nanoxml.XMLElement;

/**
 * Host stand-in: NodeLibrary, the node managers the host knows. Plug-in managers come from
 * descriptors (addURL: one manager class name a line, '#' starts a comment) or from service
 * providers (loadNodeManagers). A descriptor line may name, after the class, a folder of the
 * product's preferences (ProductUtils.getProductPrefsDir) that holds installed plug-ins: the class
 * then gives one manager (IntegrationPluginNodeManagerInterface) for each FOLDER/NAME/plugin.xml, and one
 * with no plug-in, whose install tool the host's plug-in menu offers whatever plug-ins are loaded.
 */
public class NodeLibrary
{
	public static final String GROUP_SCRIPTS = "scripts";
	public static final String GROUP_APPLICATIONS = "applications";
	public static final String GROUP_CAE = "cae";
	public static final String GROUP_CADS = "cads";
	public static final String GROUP_LOGIC = "logic";
	public static final String GROUP_NETWORK = "network";
	public static final String GROUP_FILES = "files";
	public static final String GROUP_DATA = "data";
	public static final String GROUP_CUSTOM = "custom";

	/** The libraries made in this VM, newest first: where the job dispatcher finds a manager by its key. */
	private static final List<NodeLibrary> LIBRARIES = new java.util.concurrent.CopyOnWriteArrayList<NodeLibrary>();

	private final List<NodeManager> managers = new ArrayList<NodeManager>();
	private final List<NodeManager> pluginKinds = new ArrayList<NodeManager>();

	/**
	 * @param hostNodes true to know the host's own nodes: start, exit, input, output, vector input and the parametric
	 *        input and output (which may hold a design database)
	 */
	public NodeLibrary(boolean hostNodes)
	{
		LIBRARIES.add(0, this);
		if (hostNodes)
		{
			for (Class<? extends Node> nodeClass : Arrays.asList(StartNode.class, ExitNode.class, InputNode.class, OutputNode.class,
				VectorInputNode.class, InputParameterNode.class, OutputParameterNode.class))
			{
				managers.add(nodeClass != InputNode.class ? new NodeManager(nodeClass) : new NodeManager(nodeClass)
				{
					/** An input of kind EXPRESSION is an old version's expression, left to the manager converting it. */
					@Override
					public boolean canReadNode(XMLElement geometryXML, XMLElement nodeXML)
					{
						return super.canReadNode(geometryXML, nodeXML) && !"EXPRESSION".equals(nodeXML.getStringAttribute("kind"));
					}
				});
			}
		}
	}

	/** Whether the class itself (not a superclass) declares that it implements the interface. */
	public static boolean isDirectInterface(Class<?> interfaceClass, Class<?> nodeClass)
	{
		return Arrays.asList(nodeClass.getInterfaces()).contains(interfaceClass);
	}

	/**
	 * Adds a manager (made by its no-argument constructor) for each class the descriptor names. A
	 * descriptor or manager that cannot be loaded is logged and skipped.
	 */
	public void addURL(URL descriptor)
	{
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)))
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
				String className = words[0];
				if (className.isEmpty())
				{
					continue;
				}
				try
				{
					Class<?> managerClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
					if (words.length > 1)
					{
						addPlugins(managerClass, new File(ProductUtils.getProductPrefsDir(), words[1]));
						continue;
					}
					managers.add((NodeManager) managerClass.getConstructor().newInstance());
				}
				catch (ReflectiveOperationException | LinkageError | ClassCastException ex)
				{
					Logger.getLogger(NodeLibrary.class.getName()).log(Level.WARNING, "Cannot load node manager " + className, ex);
				}
			}
		}
		catch (java.io.IOException ex)
		{
			Logger.getLogger(NodeLibrary.class.getName()).log(Level.WARNING, "Cannot read " + descriptor, ex);
		}
	}

	/** Adds a manager of the class for each plug-in installed in the folder; a plug-in that cannot be read is logged and skipped. */
	private void addPlugins(Class<?> managerClass, File pluginsDir) throws ReflectiveOperationException
	{
		pluginKinds.add((NodeManager) managerClass.getConstructor().newInstance());
		File[] pluginDirs = pluginsDir.listFiles(File::isDirectory);
		Arrays.sort(pluginDirs == null ? new File[0] : pluginDirs);
		for (File pluginDir : pluginDirs == null ? new File[0] : pluginDirs)
		{
			NodeManager manager = (NodeManager) managerClass.getConstructor().newInstance();
			try
			{
				((IntegrationPluginNodeManagerInterface) manager).setPluginXMLFile(new File(pluginDir, "plugin.xml"));
				managers.add(manager);
			}
			catch (Exception ex)
			{
				Logger.getLogger(NodeLibrary.class.getName()).log(Level.WARNING, "Cannot load plug-in " + pluginDir, ex);
			}
		}
	}

	/** Adds the managers the loader provides as services of that type. */
	public <M> void loadNodeManagers(Class<M> type, ClassLoader loader)
	{
		for (M manager : ServiceLoader.load(type, loader))
		{
			if (manager instanceof NodeManager)
			{
				managers.add((NodeManager) manager);
			}
		}
	}

	/** Adds the node managers of the plug-in jars in the folder's plugins/nodes directory: each jar names its managers as NodeManager services. */
	public void addPluginNodes(File prefsDir)
	{
		File[] jars = new File(prefsDir, "plugins" + File.separator + "nodes").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0)
		{
			return;
		}
		java.net.URL[] urls = new java.net.URL[jars.length];
		try
		{
			for (int i = 0; i < jars.length; i++)
			{
				urls[i] = jars[i].toURI().toURL();
			}
		}
		catch (java.net.MalformedURLException ex)
		{
			throw new IllegalArgumentException(ex);
		}
		loadNodeManagers(NodeManager.class, new java.net.URLClassLoader(urls, NodeLibrary.class.getClassLoader()));
	}

	/** @return the managers known, in the order they were added */
	public List<NodeManager> getNodeManagers()
	{
		return managers;
	}

	/** @return one manager of each plug-in kind (a descriptor line naming a folder), with no plug-in loaded: the host's plug-in menu offers its install tool */
	public List<NodeManager> getPluginKinds()
	{
		return pluginKinds;
	}

	/** @return the manager of that node class, or null */
	public NodeManager getNodeManager(Class<?> nodeClass)
	{
		for (NodeManager manager : managers)
		{
			if (manager.getNodeClass() == nodeClass)
			{
				return manager;
			}
		}
		return null;
	}

	/** @return the manager with that key (NodeManager.getNodeManagerKey), or null */
	public NodeManager getNodeManager(String key)
	{
		for (NodeManager manager : managers)
		{
			if (manager.getNodeManagerKey().equals(key))
			{
				return manager;
			}
		}
		return null;
	}

	/** @return the manager with that key in the newest library of this VM that has one, or null */
	public static NodeManager findNodeManager(String key)
	{
		for (NodeLibrary library : LIBRARIES)
		{
			NodeManager manager = library.getNodeManager(key);
			if (manager != null)
			{
				return manager;
			}
		}
		return null;
	}

	/** @return the first manager that can read the node element, or null */
	public NodeManager getNodeManager(XMLElement geometryXML, XMLElement nodeXML)
	{
		for (NodeManager manager : managers)
		{
			if (manager.canReadNode(geometryXML, nodeXML))
			{
				return manager;
			}
		}
		return null;
	}

	/** @return the managers whose node class directly implements the data node interface */
	public List<NodeManager> getDataNodeManager(Class<?> interfaceClass)
	{
		List<NodeManager> result = new ArrayList<NodeManager>();
		for (NodeManager manager : managers)
		{
			if (isDirectInterface(interfaceClass, manager.getNodeClass()))
			{
				result.add(manager);
			}
		}
		return result;
	}

	/** @return the manager of the start node, or null */
	public NodeManager getDefaultStartNodeManager()
	{
		return getNodeManager(StartNode.class);
	}
}
