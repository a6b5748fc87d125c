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
}
