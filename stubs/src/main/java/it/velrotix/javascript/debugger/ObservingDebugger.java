package it.velrotix.javascript.debugger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Host stand-in: ObservingDebugger, the Rhino debugger the platform sets on a script's context so a
 * running script can be stopped: after {@link #killEngine()}, the script ends at its next line with
 * an exception.
 */
public class ObservingDebugger implements Debugger
{
	private volatile boolean killed;

	/** Stops the script at its next line. */
	public void killEngine()
	{
		killed = true;
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source)
	{
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript)
	{
		return new DebugFrame()
		{
			@Override
			public void onLineChange(Context cx, int lineNumber)
			{
				if (killed)
				{
					throw new IllegalStateException("Script stopped at line " + lineNumber);
				}
			}

			@Override
			public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args)
			{
			}

			@Override
			public void onExceptionThrown(Context cx, Throwable ex)
			{
			}

			@Override
			public void onExit(Context cx, boolean byThrow, Object resultOrException)
			{
			}

			@Override
			public void onDebuggerStatement(Context cx)
			{
			}
		};
	}
}
