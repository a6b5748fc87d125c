package it.velrotix.integration.rsm;

import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.numeric.rsm.common.MetaModelParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

/** What the module's tests share: its descriptor, and .rsm files of the stand-in polynomial RSM plug-in. */
public final class RsmFiles
{
	public static final URL DESCRIPTOR = RsmNodeManager.class.getResource("/it/velrotix/integration/rsm/nodemanagers.list");

	private RsmFiles()
	{
	}

	/**
	 * @param coefficients c0, then one per input; squares one per input, or null
	 * @param old whether the function is saved as an old version saved it: its parameters as plain arguments
	 * @return the function
	 */
	public static RsmFunction function(String name, String[] inputs, String output, double[] coefficients, double[] squares, boolean old)
	{
		Hashtable<String, Object> args = new Hashtable<String, Object>();
		MetaModelParameters parameters = new MetaModelParameters();
		parameters.set("coefficients", coefficients);
		if (squares != null)
		{
			parameters.set("squares", squares);
			args.put("squares", squares);
		}
		args.put("coefficients", coefficients);
		if (!old)
		{
			args.clear();
			args.put("rsm.plugin.parameter.parameters", parameters);
		}
		return new RsmFunction(name, "standin.rsm.PolynomialRSM", inputs, output, args);
	}

	/** Saves the function as the host saves it. @return the file */
	public static File save(File file, RsmFunction function) throws Exception
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(function);
		}
		return file;
	}
}
