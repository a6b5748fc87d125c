package it.velrotix.procint.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: SessionContext, what the jobs of one project's session share: named attributes
 * and the context of each design's process. This JVM keeps one session per project name.
 */
public class SessionContext
{
	private static final Map<String, SessionContext> SESSIONS = new HashMap<String, SessionContext>();

	private final String id;
	private final Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	/** What the jobs asked to run when the session ends, by key. */
	private final Map<String, Runnable> disposeActions = new LinkedHashMap<String, Runnable>();
	private final Map<String, BPContext> bpContexts = new HashMap<String, BPContext>();
	private java.util.logging.Level logLevel = java.util.logging.Level.INFO;

	private SessionContext(String id)
	{
		this.id = id;
	}

	/** @return the session of the project, made on first use */
	public static synchronized SessionContext getSession(String projectName)
	{
		return SESSIONS.computeIfAbsent(projectName, SessionContext::new);
	}

	/** @return the level of the run logs of the session */
	public java.util.logging.Level getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(java.util.logging.Level logLevel)
	{
		this.logLevel = logLevel;
	}

	/** @return the project name */
	public String getId()
	{
		return id;
	}

	public synchronized Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value)
	{
		if (value == null)
		{
			attributes.remove(name);
		}
		else
		{
			attributes.put(name, value);
		}
	}

	/** @return the session's attributes, live */
	public Hashtable<String, Object> getAttributes()
	{
		return attributes;
	}

	/**
	 * Has the action run when the session ends (here: when this JVM ends); an action under a key
	 * already given replaces it.
	 */
	public synchronized void addSessionDisposeAction(Object owner, String key, Runnable action)
	{
		if (disposeActions.isEmpty())
		{
			Runtime.getRuntime().addShutdownHook(new Thread(this::dispose));
		}
		disposeActions.put(key, action);
	}

	/** Ends the session: runs its dispose actions, once. */
	public void dispose()
	{
		List<Runnable> actions;
		synchronized (this)
		{
			actions = new ArrayList<Runnable>(disposeActions.values());
			disposeActions.clear();
		}
		actions.forEach(Runnable::run);
	}

	/** @return the context of the design's process in this session, made on first use */
	public synchronized BPContext getBPContext(String designID)
	{
		return bpContexts.computeIfAbsent(designID, id -> {
			BPContext context = new BPContext(id);
			context.sessionContext = this;
			return context;
		});
	}

	private final HashMap<String, Object> inputData = new HashMap<String, Object>();
	private final HashMap<String, Object> inputFiles = new HashMap<String, Object>();
	private final HashMap<String, Object> outputData = new HashMap<String, Object>();
	private int nestedLevel;
	private String fBatchServerURL;
	private it.velrotix.license.EngineLicenseTreeNode licenseTree;

	/**
	 * The session of a nested engine's run (not kept among the projects' sessions): its input and output
	 * parameters and files are those of the geometry's input and output parameter and file nodes.
	 */
	public SessionContext(SessionContext parent, String projectName, it.velrotix.workflow.WorkflowGeometry geometry, java.io.File jobDir,
		java.io.File jobLogDir, boolean oldFileSystem, it.velrotix.frontier.plugins.PlugInLibrary<?> rsmLibrary)
	{
		this(projectName);
		for (it.velrotix.workflow.Node node : geometry.getNodes())
		{
			if (node instanceof it.velrotix.procint.workflow.InputParameterNode)
			{
				inputData.put(node.getName(), ((it.velrotix.procint.workflow.InputParameterNode) node).getValue());
			}
			else if (node instanceof it.velrotix.procint.workflow.OutputParameterNode)
			{
				outputData.put(node.getName(), null);
			}
			else if (node instanceof it.velrotix.workflow.library.datanodes.interfaces.InputFileInterface)
			{
				inputFiles.put(node.getName(), null);
			}
		}
	}

	/** @return the values of the input parameters of the run, by node name */
	public HashMap<String, Object> getInputData()
	{
		return inputData;
	}

	/** @return the files of the input file nodes of the run, by node name */
	public HashMap<String, Object> getInputFiles()
	{
		return inputFiles;
	}

	/** @return the values of the output parameters of the run, by node name */
	public HashMap<String, Object> getOutputData()
	{
		return outputData;
	}

	/** @return how deep the session's engine is nested in other engines (0: the top one) */
	public int getNestedLevel()
	{
		return nestedLevel;
	}

	public void setNestedLevel(int nestedLevel)
	{
		this.nestedLevel = nestedLevel;
	}

	/** @return the URL of the FBatch server that hands out the run's licences: the one set, else this VM's ({@link it.velrotix.procint.remote.FBatchServer}) */
	public String getFBatchServerURL()
	{
		if (fBatchServerURL == null)
		{
			try
			{
				fBatchServerURL = it.velrotix.procint.remote.FBatchServer.url();
			}
			catch (java.io.IOException ex)
			{
				java.util.logging.Logger.getLogger(SessionContext.class.getName()).log(java.util.logging.Level.WARNING, ex.getMessage(), ex);
			}
		}
		return fBatchServerURL;
	}

	public void setFBatchServerURL(String fBatchServerURL)
	{
		this.fBatchServerURL = fBatchServerURL;
	}

	/** @return the licence tree of the run, or null before the host verified the licences */
	public it.velrotix.license.EngineLicenseTreeNode getLicenseTree()
	{
		return licenseTree;
	}

	public void setLicenseTree(it.velrotix.license.EngineLicenseTreeNode licenseTree)
	{
		this.licenseTree = licenseTree;
	}
}
