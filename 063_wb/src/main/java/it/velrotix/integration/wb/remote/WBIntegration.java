package it.velrotix.integration.wb.remote;

import it.velrotix.integration.wb.job.WBJobBean;
import it.velrotix.integration.wb.workflow.WBNode;
import it.velrotix.integration.wb.workflow.library.WBNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs a Workbench project in batch mode. Each job writes a journal (a Python script of Workbench
 * scripting calls) and hands it to runwb2 through the node's driver (wb.driver.file.*): the
 * journal opens the project, sets the input parameters, runs the macro before, updates the
 * project, runs the macro after, writes the output parameters to a file as NAME=VALUE lines and,
 * with storeProject, saves the project. Introspection and the test steps run journals of their
 * own the same way.
 */
public class WBIntegration extends IntegrationJob<WBJobBean>
{
	private static final Logger LOGGER = Logger.getLogger(WBIntegration.class.getName());

	private static final String NO_PROGRAM = WBNodeManager.getString("wb.error.no.program");
	private static final String RUN_ERROR = WBNodeManager.getString("wb.error.run");
	private static final String NO_INPUT_VALUE = WBNodeManager.getString("wb.error.no.input.value");
	private static final String NO_OUTPUT_VALUE = WBNodeManager.getString("wb.error.no.output.value");
	private static final String BAD_OUTPUT_VALUE = WBNodeManager.getString("wb.error.bad.output.value");
	private static final String NO_TEST = WBNodeManager.getString("wb.error.no.test");

	/** Names of the files the job writes and reads in its directory. */
	public static final String JOURNAL_FILE = "wbjournal.py";
	public static final String OUTPUT_FILE = "wboutput.txt";
	public static final String PARAMETERS_FILE = "wbparameters.txt";

	private Process process;

	@Override
	protected void init() throws Exception
	{
		createTempDir();
	}

	/**
	 * The journal and the output file are in the job directory, where Workbench runs, so the macros
	 * may name files relative to it.
	 */
	@Override
	protected int start() throws Exception
	{
		WBJobBean bean = getJobBean();
		File jobDir = resolve(bean.getJobDir());
		File output = new File(jobDir, OUTPUT_FILE);
		Files.deleteIfExists(output.toPath());

		StringBuilder journal = openJournal();
		for (Map.Entry<DataPort, Object> input : bean.getInputPorts().entrySet())
		{
			String name = ((NamePort) input.getKey()).getName();
			Double value = (Double) input.getValue();
			if (value == null || value.isNaN())
			{
				throw new Exception(NO_INPUT_VALUE + ": " + name);
			}
			journal.append("Parameters.GetParameter(Name=").append(quote(name)).append(").Expression = ")
					.append(quote(value.toString())).append('\n');
		}
		runScript(journal, bean.getMacroBefore(), WBNode.WRONG_WORKBENCH_MACRO_BEFORE);
		journal.append("Update()\n");
		runScript(journal, bean.getMacroAfter(), WBNode.WRONG_WORKBENCH_MACRO_AFTER);
		journal.append("out = open(").append(quote(output.getAbsolutePath())).append(", 'w')\n");
		for (DataPort port : bean.getOutputPorts().keySet())
		{
			journal.append("out.write('%s=%s\\n' % (").append(quote(((NamePort) port).getName()))
					.append(", Parameters.GetParameter(Name=").append(quote(((NamePort) port).getName())).append(").Value))\n");
		}
		journal.append("out.close()\n");
		if (bean.isStoreProject())
		{
			journal.append("Save(Overwrite=True)\n");
		}

		File logDir = resolve(bean.getJobLogDir());
		runJournal(journal, jobDir, new File(logDir, IntegrationServer.STDOUT_FILENAME),
				new File(logDir, IntegrationServer.STDERR_FILENAME));
		readOutputs(output);
		return 0;
	}

	/**
	 * Sets each output port's value from the NAME=VALUE lines of the output file; a value is the
	 * number before any unit that follows it.
	 */
	private void readOutputs(File output) throws Exception
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String line : Files.readAllLines(output.toPath(), StandardCharsets.UTF_8))
		{
			int equals = line.indexOf('=');
			if (equals > 0)
			{
				values.put(line.substring(0, equals), line.substring(equals + 1).trim());
			}
		}
		HashMap<DataPort, Object> outputs = getJobBean().getOutputPorts();
		for (DataPort port : outputs.keySet())
		{
			String name = ((NamePort) port).getName();
			String value = values.get(name);
			if (value == null)
			{
				throw new Exception(NO_OUTPUT_VALUE + ": " + name);
			}
			try
			{
				outputs.put(port, Double.valueOf(value.split("\\s+")[0]));
			}
			catch (NumberFormatException ex)
			{
				throw new Exception(BAD_OUTPUT_VALUE + ": " + name + " = " + value);
			}
		}
	}

	/**
	 * Lists the project's parameters: INPUT_INTRO holds its input parameters, OUTPUT_INTRO its
	 * output parameters, each a scalar PARAMETER named by the parameter's name.
	 */
	@Override
	public int introspect() throws Exception
	{
		File list = new File(getTempDir(), PARAMETERS_FILE);
		StringBuilder journal = openJournal();
		journal.append("out = open(").append(quote(list.getAbsolutePath())).append(", 'w')\n")
				.append("for p in Parameters.GetAllParameters():\n")
				.append("\tout.write('\\t'.join([p.Usage, p.Name, p.Expression, p.DisplayText]) + '\\n')\n")
				.append("out.close()\n");
		runJournal(journal, getTempDir(), new File(getTempDir(), IntegrationServer.STDOUT_FILENAME),
				new File(getTempDir(), IntegrationServer.STDERR_FILENAME));

		Document document = XMLUtils.safeNewDocument();
		Element root = document.createElement("INTROSPECTION");
		root.setAttribute("name", resolve(getJobBean().getProjectFile()).getName());
		root.setAttribute("signature", getJobBean().getIntrospectionSignature());
		document.appendChild(root);
		Element inputs = document.createElement("INPUT_INTRO");
		inputs.setAttribute("name", root.getAttribute("name"));
		root.appendChild(inputs);
		Element outputs = document.createElement("OUTPUT_INTRO");
		outputs.setAttribute("name", root.getAttribute("name"));
		root.appendChild(outputs);
		for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
		{
			String[] fields = line.split("\t", -1);
			Element parameter = document.createElement("PARAMETER");
			parameter.setAttribute("name", fields[1]);
			parameter.setAttribute("expression", fields[2]);
			parameter.setAttribute("label", fields[3].isEmpty() ? fields[1] : fields[1] + " (" + fields[3] + ")");
			parameter.setAttribute("datatype", "scalar");
			("Input".equals(fields[0]) ? inputs : outputs).appendChild(parameter);
		}
		XMLUtils.write(root, resolve(getJobBean().getIntrospectionFile()));
		return 0;
	}

	/**
	 * Step 0 answers with the version Workbench reports, step 1 updates the project (nothing saved)
	 * and answers with each parameter's value.
	 */
	@Override
	protected String performTest(int step) throws Exception
	{
		StringBuilder journal;
		switch (step)
		{
			case 0:
				journal = new StringBuilder("print(GetFrameworkVersion())\n");
				break;
			case 1:
				journal = openJournal().append("Update()\n").append("for p in Parameters.GetAllParameters():\n")
						.append("\tprint('%s %s = %s' % (p.Usage, p.Name, p.Value))\n");
				break;
			default:
				throw new IllegalArgumentException(NO_TEST + ": " + step);
		}
		File out = new File(getTempDir(), IntegrationServer.STDOUT_FILENAME);
		runJournal(journal, getTempDir(), out, new File(getTempDir(), IntegrationServer.STDERR_FILENAME));
		return IOUtils.stringFromFile(out, StandardCharsets.UTF_8);
	}

	/** @return a journal that opens the project */
	private StringBuilder openJournal() throws Exception
	{
		File project = resolve(getJobBean().getProjectFile());
		if (project == null || !project.isFile())
		{
			throw new Exception(WBNode.MISSING_WORKBENCH_SIMULATION + ": " + project);
		}
		return new StringBuilder("Open(FilePath=").append(quote(project.getAbsolutePath())).append(")\n");
	}

	/** Adds the run of the macro to the journal, where there is one. */
	private void runScript(StringBuilder journal, java.net.URI macro, String missing) throws Exception
	{
		File file = resolve(macro);
		if (file == null)
		{
			return;
		}
		if (!file.isFile())
		{
			throw new Exception(missing + ": " + file);
		}
		journal.append("RunScript(FilePath=").append(quote(file.getAbsolutePath())).append(")\n");
	}

	/**
	 * Writes the journal into dir and runs the driver on it there, the program's output going to
	 * the given files. A non-zero exit status fails, with the last line the program wrote to err.
	 */
	private void runJournal(StringBuilder journal, File dir, File out, File err) throws Exception
	{
		File journalFile = new File(dir, JOURNAL_FILE);
		IOUtils.saveToFile(journal.toString(), journalFile);
		File program = getProgram();
		boolean windows = ShellEnvironment.isWindowsSystem();
		File driver = new File(getTempDir(), windows ? WBNode.DRIVER_FILE_NAME : WBNode.DRIVER_FILE_NAME_LINUX);
		IOUtils.streamToFile(WBIntegration.class.getClassLoader()
				.getResourceAsStream(windows ? WBNode.DRIVER_FILE : WBNode.DRIVER_FILE_LINUX), driver);
		ProcessBuilder pb = windows
				? new ProcessBuilder("cmd", "/c", driver.getAbsolutePath(), program.getAbsolutePath(), journalFile.getAbsolutePath())
				: new ProcessBuilder("sh", driver.getAbsolutePath(), program.getAbsolutePath(), journalFile.getAbsolutePath());
		pb.directory(dir).redirectOutput(out).redirectError(err);
		LOGGER.fine(pb.command().toString());
		process = pb.start();
		int exit = process.waitFor();
		if (exit != 0)
		{
			List<String> lines = Files.readAllLines(err.toPath(), StandardCharsets.UTF_8);
			throw new Exception(RUN_ERROR + " " + exit + (lines.isEmpty() ? "" : ": " + lines.get(lines.size() - 1)));
		}
	}

	/**
	 * @return runwb2 of the installation directory set in the preferences (as Edit Project starts
	 *         it), or the one the host finds by name where that directory is not set or not there
	 */
	private File getProgram() throws Exception
	{
		File installDir = WBNodeManager.getNodePreferences().getInstallDir();
		File program;
		if (installDir == null || !installDir.isDirectory())
		{
			program = Resources.getGlobalFile("runwb2");
		}
		else
		{
			boolean windows = ShellEnvironment.isWindowsSystem();
			File binDir = new File(installDir, "Framework" + File.separator + "bin");
			File dir = new File(binDir, windows ? "win64" : "Linux64");
			if (!dir.exists())
			{
				dir = new File(binDir, windows ? "win32" : "Linux32");
			}
			program = new File(dir, windows ? "runwb2.bat" : "runwb2");
		}
		if (program == null || !program.isFile())
		{
			throw new Exception(NO_PROGRAM + (program == null ? "" : ": " + program));
		}
		return program;
	}

	/** @return the text as a Python string literal */
	private static String quote(String text)
	{
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	@Override
	protected void kill() throws Exception
	{
		if (process != null)
		{
			process.destroy();
		}
	}

	@Override
	protected void dispose() throws Exception
	{
		kill();
	}

	@Override
	protected boolean isAlive() throws Exception
	{
		return process != null && process.isAlive();
	}
}
