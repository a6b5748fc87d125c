/*
 * Builds and fills the job bean for a custom node, taking its paths from the `CustomNode` and the
 * inherited helper state (`introspection`, `job`, `introspector`, `uriHandler`, `currentOS`).
 * `newBean` sets the model file, the custom parameters and, when a job is present, the run input
 * and output files under the job directory. `configureBean` first runs the base configuration,
 * then adds support files, one driver script and one XML schema, all passed through
 * `uriHandler.relativize`. In grid mode each file is first copied into the temp directory, and the
 * copy is referenced instead of the source.
 */
package it.velrotix.integration.customnode.jobagent;

import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.customparameters.FileURICustomParameter;
import it.velrotix.integration.customnode.workflow.CustomNode;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;

public class CustomNodeJobHelper extends IntegrationHelper<CustomNode>
{

	private static final String RUN_INPUT_FILE_NAME = "runinput.xml";
	private static final String RUN_OUTPUT_FILE_NAME = "runoutput.xml";

	public CustomNodeJobHelper(CustomNode applicationNode)
	{
		super(applicationNode);
	}

	public IntegrationJobBean newBean() throws Exception
	{
		CustomNodeJobBean jobBean = new CustomNodeJobBean();

		// model files
		if (introspection && RelativeFileURIResolver.isRelativeURI(applicationNode.getModelFile()))
		{
			// A relative model URI is made absolute before it is relativized, but only during
			// introspection; in every other case the node's URI is relativized as it is.
			jobBean.setModelFile(uriHandler.relativize(BasicFileURIResolver.toAbsolute(applicationNode.getModelFile())));
		}
		else
		{
			jobBean.setModelFile(uriHandler.relativize((applicationNode.getModelFile())));
		}

		// set custom parameters
		ArrayList<CustomParameter> customParameters = new ArrayList<CustomParameter>();

		for (CustomParameter parameter : applicationNode.getCustomParameters())
		{
			if (parameter instanceof FileURICustomParameter)
			{
				FileURICustomParameter fileUriCustomParameter = (FileURICustomParameter) parameter;
				URI value = fileUriCustomParameter.getValue();

				// File URI parameters are copied, so rewriting their value leaves the node's own
				// parameter untouched; other parameters go into the bean as the same instances.
				FileURICustomParameter copy = fileUriCustomParameter.copy();

				if (introspection && RelativeFileURIResolver.isRelativeURI(value))
				{
					copy.setValue(uriHandler.relativize(BasicFileURIResolver.toAbsolute(value)));
				}
				else
				{
					copy.setValue(uriHandler.relativize(value));
				}

				customParameters.add(copy);
			}
			else
			{
				customParameters.add(parameter);
			}
		}

		jobBean.setCustomParameters(customParameters);

		// input and output files
		File runInputFile = new File(getJobDir(), RUN_INPUT_FILE_NAME);
		File runOutputFile = new File(getJobDir(), RUN_OUTPUT_FILE_NAME);

		// With no job, the input and output URIs stay null.
		if (job != null)
		{
			jobBean.setInputFile(uriHandler.relativize(runInputFile));
			jobBean.setOutputFile(uriHandler.relativize(runOutputFile));
		}


		return jobBean;
	}

	@Override
	public synchronized void configureBean(IntegrationJobBean jobBean) throws Exception
	{
		super.configureBean(jobBean);

		CustomNodeJobBean customBean = (CustomNodeJobBean) jobBean;
		// `configureBean` casts to `CustomNodeJobBean`, so the bean must be one such as `newBean`
		// returns.
		boolean gridEnabled = customBean.getMode() == JobDispatcher.ExecutionMode.GRID_MODE;

		LinkedList<URI> supportFilesURI = new LinkedList<URI>();
		for (File file : getSupportFiles(applicationNode.getSupportFiles(currentOS), getTempDir(), gridEnabled))
		{
			// Null entries are skipped rather than relativized.
			if (file == null)
			{
				continue;
			}
			URI uri = uriHandler.relativize(file);
			supportFilesURI.add(uri);
		}
		customBean.setSupportFiles(supportFilesURI);

		File driverFile = null;
		// A job takes precedence over an introspector; if neither is set, no driver file and no
		// schema are put in the bean.
		if (job != null)
		{
			driverFile = retrieveFile(applicationNode.getRunScriptFile(currentOS), getTempDir(), gridEnabled);

			File runSchemaXSD = retrieveFile(applicationNode.getRunSchemaXSD(), getTempDir(), gridEnabled);
			customBean.setRunSchemaXSD(uriHandler.relativize(runSchemaXSD));
		}
		else if (introspector != null)
		{
			driverFile = retrieveFile(applicationNode.getIntroScriptFile(currentOS), getTempDir(), gridEnabled);
			File introSchemaXSD = retrieveFile(applicationNode.getIntroSchemaXSD(), getTempDir(), gridEnabled);
			customBean.setIntroSchemaXSD(uriHandler.relativize(introSchemaXSD));
		}

		if (driverFile != null)
		{
			// Support files and the schema are left as they are; only the driver script is marked
			// executable here.
			driverFile.setExecutable(true);
			URI driverFileURI = uriHandler.relativize(driverFile);
			customBean.setDriverFile(driverFileURI);
		}
	}


	@SuppressWarnings({"ResultOfMethodCallIgnored"})
	private LinkedList<File> getSupportFiles(LinkedList<File> supportFiles, File baseDir, boolean gridEnabled) throws Exception
	{
		if (gridEnabled)
		{
			LinkedList<File> newSupportFiles = new LinkedList<File>();
			for (File supportFile : supportFiles)
			{
				// Copies go flat into `baseDir` by file name alone. A readable file of that name
				// is reused without copying, so sources that share a name resolve to one target.
				File newSupportFile = new File(baseDir, supportFile.getName());

				//noinspection ResultOfMethodCallIgnored
				newSupportFile.getParentFile().mkdirs();

				if (!newSupportFile.canRead())
				{
					IOUtils.copyFile(supportFile, newSupportFile);

					// The executable bit is carried over only when a copy is actually made.
					if (supportFile.canExecute())
					{
						newSupportFile.setExecutable(true);
					}
				}

				newSupportFiles.add(newSupportFile);
			}

			return newSupportFiles;
		}
		else
		{
			return supportFiles;
		}
	}

	/**
	 * Grid mode applies the same copy-or-reuse-by-name rule as for support files; outside grid
	 * mode the file is returned unchanged.
	 */
	private File retrieveFile(File file, File base_dir, boolean grid_enabled) throws Exception
	{
		if (grid_enabled)
		{
			File newFile = new File(base_dir, file.getName());
			newFile.getParentFile().mkdirs();

			if (!newFile.canRead())
			{
				IOUtils.copyFile(file, newFile);
			}

			file = newFile;
		}

		return file;
	}

	public String getNodeManagerKey()
	{
		// Runtime class name, a dot, then the node name; for example, a node of class `CustomNode`
		// named "solver" gives a key ending in ".CustomNode.solver".
		return(
				getApplicationNode().getClass().getName() + "." + getApplicationNode().getNodeName());
	}


}
