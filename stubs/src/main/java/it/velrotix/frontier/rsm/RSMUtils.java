package it.velrotix.frontier.rsm;

import it.velrotix.frontier.plugins.PluginClassResolverObjInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

/**
 * Host stand-in: RSMUtils, the RSMs of the project's design space, by output variable, then by function name.
 * The host trains and keeps them in the project; here a workflow names them (&lt;RSM file=".."/&gt;, see
 * DefaultWorkflowGeometry) and {@link #read} adds each from its .rsm file.
 */
public final class RSMUtils
{
	private static final Hashtable<String, Hashtable<String, RsmFunction>> RSMS = new Hashtable<String, Hashtable<String, RsmFunction>>();

	private RSMUtils()
	{
	}

	/** @return the RSMs of the design space: output variable name to function name to function */
	public static Hashtable<String, Hashtable<String, RsmFunction>> getRSMsHashtable()
	{
		return RSMS;
	}

	/** @return the function of that output variable and name, or null */
	public static RsmFunction getRSMFunction(String outputVariableName, String name)
	{
		Hashtable<String, RsmFunction> functions = RSMS.get(outputVariableName);
		return functions == null || name == null ? null : functions.get(name);
	}

	/** Reads a saved function (a Java-serialized RsmFunction) into the design space. @return the function */
	public static RsmFunction read(File file) throws Exception
	{
		try (ObjectInputStream in = new PluginClassResolverObjInputStream(new FileInputStream(file)))
		{
			RsmFunction function = (RsmFunction) in.readObject();
			RSMS.computeIfAbsent(function.getOutputVariableName(), k -> new Hashtable<String, RsmFunction>())
				.put(function.getName(), function);
			return function;
		}
	}
}
