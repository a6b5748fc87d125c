package it.velrotix.script.jython;

import java.util.Properties;

import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/** Host stand-in: JythonUtils of the workflow platform, makes the Jython interpreters of the editors' scripts. */
public class JythonUtils
{
	private static boolean initialized;

	/** Starts Jython (its system state and package manager) once, with the JVM's properties. */
	public static synchronized void initialize()
	{
		if (!initialized)
		{
			PythonInterpreter.initialize(System.getProperties(), new Properties(), new String[0]);
			initialized = true;
		}
	}

	/** @return a new interpreter whose Java imports are loaded by the class loader */
	public static PythonInterpreter createPythonInterpreter(ClassLoader classLoader)
	{
		initialize();
		PySystemState state = new PySystemState();
		state.setClassLoader(classLoader);
		return new PythonInterpreter(null, state);
	}
}
