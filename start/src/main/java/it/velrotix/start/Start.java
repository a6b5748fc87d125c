package it.velrotix.start;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.grid.GridTool;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.JobDispatcherTester;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.DefaultJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.PreProcessFileNode;
import it.velrotix.procint.workflow.library.JobAgentIntegrationNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.props.gui.swing.PreferencesDialog;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.NodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.WorkflowCanvas;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.IntegrationNodeManager;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.library.SummaryPanel;
import it.velrotix.workflow.logic.LogicValidator;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import nanoxml.XMLElement;

/**
 * The start: does the host's part for one node of a workflow file. It loads the node managers the
 * way the host does (NodeLibrary fed by the integration list), reads the workflow through the
 * nodes' managers and runs, edits, tests or browses one node.
 * <p>
 * Usage: {@code run|edit|test|browse WORKFLOW.xml [NODE_NAME]}; without a name, the first
 * application node of the workflow is taken. {@code import WORKFLOW.xml FILE} drops a file on the
 * workflow, as on the host's canvas; {@code add WORKFLOW.xml NODE_CLASS [X Y]} places a node there with
 * its manager's add tool; {@code summary WORKFLOW.xml NODE_CLASS} shows its manager's summary table.
 */
public final class Start
{
	static
	{
		// the host makes its grid tool when it starts, before it loads the plug-ins
		GridTool.init();
	}

	private final File workflowFile;
	private final NodeLibrary library = loadLibrary();
	private final DefaultWorkflowGeometry geometry = new DefaultWorkflowGeometry(null, library);
	/** The job directory of the current step: the file nodes of a step run in it. */
	private File jobDir;

	public Start(File workflowFile) throws Exception
	{
		this.workflowFile = workflowFile.getAbsoluteFile();
		XMLElement xml = new XMLElement();
		try (Reader reader = new InputStreamReader(Files.newInputStream(this.workflowFile.toPath()), StandardCharsets.UTF_8))
		{
			xml.parseFromReader(reader);
		}
		geometry.setTempDir(this.workflowFile.getParentFile());
		// the host names its open project (the workflow's directory) so
		System.setProperty("frontier.prj", this.workflowFile.getParentFile().getName());
		geometry.parseGeometryElement(xml, null);
	}

	/** Loads the node managers named by the descriptors of etc/resources/frontierIntegration.properties. */
	public static NodeLibrary loadLibrary()
	{
		NodeLibrary library = new NodeLibrary(true);
		String list = ResourceBundle.getBundle("etc.resources.frontierIntegration").getString("integration.list");
		for (StringTokenizer st = new StringTokenizer(list); st.hasMoreTokens();)
		{
			URL url = Start.class.getClassLoader().getResource(st.nextToken());
			if (url != null)
			{
				library.addURL(url);
			}
		}
		return library;
	}

	public DefaultWorkflowGeometry getGeometry()
	{
		return geometry;
	}

	/** @return the node of that name, or the first application node when the name is null */
	public Node getNode(String name)
	{
		if (name != null)
		{
			return geometry.getNodeFromName(name);
		}
		for (Node node : geometry.getNodes())
		{
			if (node instanceof ApplicationNode)
			{
				return node;
			}
		}
		return null;
	}

	/**
	 * Runs the node's job as the host does, after validating the node: prints each output value
	 * and the exit status.
	 * @return the exit status, or -1 when the node is not valid
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int run(Node node, PrintStream out) throws Exception
	{
		LogicValidator validator = new LogicValidator();
		node.validate(validator);
		validator.getWarnings().forEach(out::println);
		if (!validator.getErrors().isEmpty())
		{
			validator.getErrors().forEach(out::println);
			return -1;
		}
		int status;
		Map<DataPort, Object> outputs;
		// the integration nodes before it run first, as the host runs a process in order
		boolean after = false;
		Connector input = node.getConnector(0);
		for (Node previous : input == null ? new ArrayList<Node>() : node.getInNodes(input))
		{
			if (previous.getNodeManager() instanceof IntegrationNodeManager)
			{
				out.println("-- " + previous.getName());
				int previousStatus = run(previous, out);
				if (previousStatus != 0)
				{
					return previousStatus;
				}
				out.println("-- " + node.getName());
				after = true;
			}
		}
		// a job-agent node whose manager names an engine job of its own (a DefaultJob) runs through that job, as the host runs it
		if (node.getNodeManager() instanceof JobAgentIntegrationNodeManager && !(((IntegrationNodeManager) node.getNodeManager()).getJobClass() != null
			&& DefaultJob.class.isAssignableFrom(((IntegrationNodeManager) node.getNodeManager()).getJobClass())))
		{
			JobAgentIntegrationNodeManager manager = (JobAgentIntegrationNodeManager) node.getNodeManager();
			IntegrationHelper<? extends GridApplicationNode> helper = manager.getIntegrationHelper((GridApplicationNode) node);
			helper.setJob(engineJob(node, helper.getJobDir()));
			IntegrationJobBean bean = helper.getBean();
			helper.initBean(bean);
			// an application starts a step: the file nodes after it work in its job directory; one after
			// another application works in that one's job directory, as the applications of one design do
			if (after && jobDir != null)
			{
				bean.setJobDir(jobDir.toURI());
			}
			jobDir = new File(bean.getJobDir());
			IntegrationJob job = (IntegrationJob) manager.getIntegrationClass().getConstructor().newInstance();
			job.setupJob(bean);
			try
			{
				status = job.startJob();
			}
			finally
			{
				job.disposeJob();
			}
			outputs = bean.getOutputPorts();
		}
		else
		{
			// its AbstractJob runs in this JVM and ends on an exit port
			IntegrationNodeManager manager = (IntegrationNodeManager) node.getNodeManager();
			AbstractJob job = (AbstractJob) manager.getJobClass().getConstructor().newInstance();
			// a pre-process file node prepares the directory of a new step
			if (jobDir == null || node instanceof PreProcessFileNode)
			{
				jobDir = IOUtils.createTempDir(geometry.getTempDir(), "job", false);
			}
			job.setup(node, jobDir, "1", workflowFile.getParentFile().getName());
			// the host hands a node that signs in to SOMO the user's sign-in: none here
			if (node instanceof it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerConfigurableNode
				&& ((it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerConfigurableNode) node).getSomoConnectionManager() == null)
			{
				((it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerConfigurableNode) node)
					.setSomoConnectionManager(new it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager(null));
			}
			// a nested engine's run: the host first builds the licence tree of its project for the session
			if (node instanceof it.velrotix.procint.workflow.SubEngineNode && job.getSessionContext().getLicenseTree() == null)
			{
				it.velrotix.license.EngineLicenseTreeNode tree = new it.velrotix.license.EngineLicenseTreeNode(job.getSessionContext().getId());
				tree.addChild(((it.velrotix.procint.workflow.SubEngineNode) node).recursivelyVerifyLicense(null, new ArrayList<String>(), 0, false));
				job.getSessionContext().setLicenseTree(tree);
			}
			EngineEndEvent end = job.execute();
			job.getJobLog().getMessages().forEach(out::println);
			// what the job wrote to its own output log, as the host shows it beside the job
			File log = new File(job.getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
			if (log.isFile())
			{
				Files.readAllLines(log.toPath()).forEach(out::println);
			}
			out.println("exit port = " + ((NamePort) end.getExitPort()).getName());
			status = end.getType() == EngineEndEvent.EndType.ENGINE_EXITED ? 0 : 1;
			outputs = job.getOutputDataPorts();
		}
		if (node instanceof ApplicationNode)
		{
			((ApplicationNode) node).setPortValues(3, outputs);
		}
		else if (node instanceof DataNode && status == 0)
		{
			// a data node computed by a job (a buffer) takes its value, which the nodes after it read
			((DataNode) node).setValue(outputs.values().iterator().next());
		}
		for (Map.Entry<DataPort, Object> output : outputs.entrySet())
		{
			Object value = output.getValue();
			out.println(((NamePort) output.getKey()).getName() + " = " + (value instanceof double[] ? Arrays.toString((double[]) value)
				: value instanceof double[][] ? Arrays.deepToString((double[][]) value) : value));
		}
		out.println("exit status = " + status);
		return status;
	}

	/** @return the engine's job of a job-agent node, which the host hands to the node's helper: it only holds the job's contexts */
	private AbstractJob engineJob(Node node, File dir)
	{
		AbstractJob job = new AbstractJob()
		{
			public void startEngine()
			{
			}

			public void killEngine()
			{
			}

			public void disposeEngine()
			{
			}
		};
		job.setup(node, dir, "1", workflowFile.getParentFile().getName());
		return job;
	}

	/** Runs the node's test steps, printing each result; a node that no job agent runs has none. */
	public void test(Node node, PrintStream out) throws Exception
	{
		if (!(node instanceof GridApplicationNode) || !(node.getNodeManager() instanceof JobAgentIntegrationNodeManager))
		{
			out.println("no test steps for " + node.getName());
			return;
		}
		Logger logger = Logger.getLogger(JobDispatcherTester.class.getName());
		Handler printer = printer(out);
		logger.addHandler(printer);
		try
		{
			new JobDispatcherTester(null, (GridApplicationNode) node).startTesterThread();
		}
		finally
		{
			logger.removeHandler(printer);
		}
	}

	/** @return a handler printing each record, level and message */
	private static Handler printer(PrintStream out)
	{
		return new Handler()
		{
			public void publish(LogRecord record)
			{
				out.println(record.getLevel() + ": " + record.getMessage());
			}

			public void flush()
			{
				out.flush();
			}

			public void close()
			{
			}
		};
	}

	/**
	 * Opens the node's editor; OK saves the node and writes the workflow back to its file.
	 * @return true when OK was pressed
	 */
	public boolean edit(Node node) throws Exception
	{
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		WorkflowEditor workflowEditor = newWorkflowEditor(node.getNodeManager());
		JFrame frame = showInWindow(node, workflowEditor);
		try
		{
			boolean ok = editor.showEditorDialog(null, workflowEditor, new GNode(node, geometry.getWorkflowModel()));
			if (ok)
			{
				save();
			}
			return ok;
		}
		finally
		{
			frame.dispose();
		}
	}

	/**
	 * Opens the node's parameter chooser, where its editor has one, over a workflow editor in a
	 * window; the chooser's OK writes the workflow back.
	 * @return false when the node has no parameter chooser
	 */
	public boolean browse(Node node) throws Exception
	{
		NodeConfigurationEditor editor = node.getNodeManager().getNodeConfigurationEditor();
		if (!(editor instanceof IntegrationNodeEditor) || ((IntegrationNodeEditor<?>) editor).getDecorator() == null)
		{
			return false;
		}
		WorkflowEditor workflowEditor = newWorkflowEditor(node.getNodeManager());
		JFrame frame = showInWindow(node, workflowEditor);
		try
		{
			editor.getActions(workflowEditor, new GNode(node, geometry.getWorkflowModel()));
			((IntegrationNodeEditor<?>) editor).getParameterChooserAction().actionPerformed(null);
			save();
		}
		finally
		{
			frame.dispose();
		}
		return true;
	}

	/**
	 * Shows the workflow editor in a window as large as the host's main window, as the host does: the dialogs
	 * an editor opens (a parameter chooser) take their owner and size from it.
	 */
	private JFrame showInWindow(Node node, WorkflowEditor workflowEditor)
	{
		JFrame frame = new JFrame(node.getName());
		frame.add(workflowEditor);
		frame.pack();
		frame.setSize(frame.getGraphicsConfiguration().getBounds().getSize());
		frame.setVisible(true);
		return frame;
	}

	/** @return a workflow editor whose preferences dialog shows the manager's preferences as its external applications */
	private WorkflowEditor newWorkflowEditor(NodeManager manager)
	{
		PreferencesDialog preferences = new PreferencesDialog(null, manager.getNodeClass().getSimpleName());
		if (manager instanceof IntegrationNodeManager && ((IntegrationNodeManager) manager).getPreferences() != null)
		{
			preferences.setExternalApplicationsPreferences(((IntegrationNodeManager) manager).getPreferences());
		}
		return new WorkflowEditor(geometry.getWorkflowModel(), preferences);
	}

	/**
	 * Installs a plug-in with the install tool of the manager of that node class (install...Plugin(Component,
	 * NodeLibrary), which asks for the plug-in file), as the host's plug-in menu does: a plug-in kind's even with no
	 * plug-in loaded. Prints the install's log, which the host shows in the install window.
	 * @return whether a plug-in was installed
	 */
	public boolean install(String nodeClass, PrintStream out) throws Exception
	{
		ArrayList<NodeManager> managers = new ArrayList<NodeManager>(library.getNodeManagers());
		managers.addAll(library.getPluginKinds());
		for (NodeManager manager : managers)
		{
			if (nodeClass.equals(manager.getNodeClass().getSimpleName()) || nodeClass.equals(manager.getNodeClass().getName()))
			{
				for (java.lang.reflect.Method method : manager.getClass().getMethods())
				{
					if (method.getName().matches("install.*Plugin")
						&& Arrays.equals(method.getParameterTypes(), new Class<?>[] { java.awt.Component.class, NodeLibrary.class }))
					{
						Logger logger = Logger.getLogger("it.velrotix.procint.workflow");
						Handler printer = printer(out);
						logger.addHandler(printer);
						try
						{
							return (Boolean) method.invoke(manager, null, library);
						}
						finally
						{
							logger.removeHandler(printer);
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Places a node (or a block of nodes) with its manager's add tool, as a click on the host's
	 * canvas does, and writes the workflow back.
	 * @param nodeClass the node class, by its simple or full name, or the manager's key (a plug-in's node type)
	 * @return false when no node manager has a node class or key of that name
	 */
	public boolean add(String nodeClass, int x, int y) throws Exception
	{
		for (NodeManager manager : library.getNodeManagers())
		{
			if (nodeClass.equals(manager.getNodeClass().getSimpleName()) || nodeClass.equals(manager.getNodeClass().getName())
				|| nodeClass.equals(manager.getNodeManagerKey()))
			{
				manager.getAddNodeTool(newWorkflowEditor(manager)).doClick(new Point(x, y));
				save();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the summary panel of the manager of that node class (the table of all the workflow's
	 * nodes of its kind that the host's workflow editor shows) in a window; OK writes the workflow
	 * back, Cancel leaves it and the nodes' folders as they were.
	 * @param nodeClass the node class, by its simple or full name
	 * @return null when no node manager of that class has a summary panel, else whether OK was pressed
	 */
	public Boolean summary(String nodeClass) throws Exception
	{
		for (NodeManager manager : library.getNodeManagers())
		{
			if (nodeClass.equals(manager.getNodeClass().getSimpleName()) || nodeClass.equals(manager.getNodeClass().getName()))
			{
				SummaryPanel panel = manager.getSummaryPanel(newWorkflowEditor(manager));
				if (panel == null)
				{
					return null;
				}
				panel.setPreferredSize(new Dimension(600, 300));
				Map<Node, String> names = new HashMap<Node, String>();
				geometry.getNodes().forEach(node -> names.put(node, node.getName()));
				boolean ok = JOptionPane.showConfirmDialog(null, panel, manager.getDescriptorName(), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
				if (ok)
				{
					// a cell still being edited keeps what was typed
					if (panel.getTable().isEditing())
					{
						panel.getTable().getCellEditor().stopCellEditing();
					}
					save();
				}
				else
				{
					// the workflow file still names the nodes as before: each node renamed in the table takes back its
					// name, and its folder with it; a name that another renamed node still holds is taken on a later pass
					for (int pass = 0; pass < names.size(); pass++)
					{
						for (Map.Entry<Node, String> name : names.entrySet())
						{
							try
							{
								name.getKey().setName(name.getValue());
							}
							catch (WorkflowModelVetoException ex)
							{
								// held by a node not renamed back yet
							}
						}
					}
				}
				return ok;
			}
		}
		return null;
	}

	/**
	 * Drops the file on the workflow, as on the host's canvas: the first node manager that can
	 * import it makes a node of it, and the workflow is written back.
	 * @return the new node, or null when no node manager imports the file
	 */
	public Node importFile(File file) throws Exception
	{
		for (NodeManager manager : library.getNodeManagers())
		{
			if (manager.canImportFile(file))
			{
				Node node = manager.importFile(new WorkflowCanvas(geometry.getWorkflowModel(), 0), new Point(0, 0), file);
				save();
				return node;
			}
		}
		return null;
	}

	/** Writes the workflow back to its file. */
	public void save() throws Exception
	{
		Files.write(workflowFile.toPath(), geometry.toXMLElement().toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("usage: run|edit|test|browse WORKFLOW.xml [NODE_NAME] | import WORKFLOW.xml FILE | add WORKFLOW.xml NODE_CLASS [X Y] | summary WORKFLOW.xml NODE_CLASS"
				+ " | install WORKFLOW.xml NODE_CLASS");
			System.exit(2);
		}
		if ("test".equals(args[0]))
		{
			// the test steps' results are printed: the test window, which stays until Close, is not shown
			System.setProperty("java.awt.headless", "true");
		}
		Start start = new Start(new File(args[1]));
		if ("add".equals(args[0]) && args.length > 2)
		{
			int x = args.length > 4 ? Integer.parseInt(args[3]) : 100;
			int y = args.length > 4 ? Integer.parseInt(args[4]) : 100;
			boolean added = start.add(args[2], x, y);
			System.out.println(added ? "added " + args[2] + " to " + args[1] : "no node manager for " + args[2]);
			System.exit(added ? 0 : 1);
		}
		if ("summary".equals(args[0]) && args.length > 2)
		{
			Boolean saved = start.summary(args[2]);
			System.out.println(saved == null ? "no summary table for " + args[2] : saved ? "saved " + args[1] : "cancelled");
			System.exit(saved == null ? 1 : 0);
		}
		if ("install".equals(args[0]) && args.length > 2)
		{
			boolean installed = start.install(args[2], System.out);
			System.out.println(installed ? "installed a plug-in of " + args[2] : "no plug-in installed for " + args[2]);
			System.exit(installed ? 0 : 1);
		}
		if ("import".equals(args[0]) && args.length > 2)
		{
			Node imported = start.importFile(new File(args[2]));
			System.out.println(imported == null ? "no node imports " + args[2] : "imported " + imported.getName() + " into " + args[1]);
			System.exit(imported == null ? 1 : 0);
		}
		Node node = start.getNode(args.length > 2 ? args[2] : null);
		if (node == null)
		{
			System.err.println("no such node in " + args[1]);
			System.exit(2);
		}
		int status = 0;
		try
		{
			switch (args[0])
			{
				case "run":
					status = start.run(node, System.out);
					break;
				case "test":
					start.test(node, System.out);
					break;
				case "edit":
					System.out.println(start.edit(node) ? "saved " + args[1] : "cancelled");
					break;
				case "browse":
					System.out.println(start.browse(node) ? "saved " + args[1] : "no parameter chooser for " + node.getName());
					break;
				default:
					System.err.println("unknown verb " + args[0]);
					status = 2;
			}
		}
		catch (Exception ex)
		{
			// the job's own message, as the host reports a failed job
			System.out.println("error: " + ex.getMessage());
			status = 1;
		}
		System.exit(status);
	}
}
