/*
 * Drives an external solver through a driver script. Each run of the script gets environment
 * variables that select one action: report the version, run the model, export scalar results,
 * export plots or dump the plot index. start() checks the driver, reads the version and writes
 * input values and active cases into the model through GTSuiteXMLParser. It then runs the solver
 * with optional license retries and copies the parsed results into the output port map.
 * introspect() instead writes an XML description of the model's inputs and outputs. setup() must
 * run first, and runCheckLicense() sets the version and result extension that later steps read.
 */
package it.velrotix.integration.gtsuite.job;

import it.velrotix.integration.gtsuite.parser.GTSuitePlotParser;
import it.velrotix.integration.gtsuite.parser.GTSuiteRLTParser;
import it.velrotix.integration.gtsuite.parser.GTSuiteXMLParser;
import it.velrotix.integration.gtsuite.props.GTSuitePort;
import it.velrotix.integration.gtsuite.workflow.GTSuiteNode;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.ExtFile;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GTSuiteIntegration extends IntegrationJob<GTSuiteJobBean> {
	
	public static final String INTROSPECTION_TAG = "introspection";
	public static final String INTROSPECTION_INPUT_TAG = "inputintro";
	public static final String INTROSPECTION_OUTPUT_TAG = "outputintro";
	public static final String GTSUITE_TAG = "gtsuite";
	public static final String PARAMETER_TABLE_TAG = "parameter_table";
	public static final String PARAMETER_TAG = "parameter";
	public static final String TEMPLATE_TAG = "template";
	public static final String ASSEMBLY_TABLE_TAG = "assembly_table";
	public static final String OBJECT_TABLE_TAG = "object_table";
	public static final String OBJECT_TAG = "object";
	public static final String SUBASSEMBLY_TAG = "subassembly";
	public static final String TEMPLATE_TYPE_TAG = "type";
	public static final String TEMPLATE_NAME_TAG = "template";
	public static final String PART_TAG = "part";
	public static final String VARIABLE_TAG = "variable";
	public static final String GTM_TAG = "gtm";
	public static final String CASES_TAG = "cases";
	public static final String SINGLE_CASE_TAG = "case";
	public static final String ITEM_TAG = "item";
	public static final String DOE_TAG = "doe";
	public static final String ALL_CASES_TAG = "allcases";
	public static final String GROUP_TAG = "group";
	public static final String PLOTS_TAG = "plots";
	public static final String RLT_TAG = "rlt";
	public static final String VALUES_TAG = "values";
	public static final String RUNTABLE_TAG = "run_table";

	public static final String RUN_SETUP_ID = "o60000";
	public static final String EXTERNAL_SUBASSEMBLY_TEMPLATE_ID = "314";
	public static final String SUBASSEMBLY_FILENAME_ATTR_ID = "3079";

	public static final String NAME_ATTR = "name";
	public static final String ID_ATTR = "id";
	public static final String TEMPLATE_ID_ATTR = "t_id";
	public static final String ATTRIBUTE_ID_ATTR = "a_id";
	public static final String TYPE_ATTR = "type";
	public static final String PARAMETER_ATTR = "parameter";
	public static final String VALUE_ATTR = "value";
	public static final String CASE_ON_ATTR = "on";
	public static final String PRODUCT_ATTR = "product";
	public static final String DESCRIPTION_ATTR = "desc";
	public static final String UNIT_ID_ATTR = "unitID";
	public static final String CASE_ID_ATTR = "caseID";
	public static final String CASE_ATTR = "case";
	public static final String LABEL_ATTR = "label";
	public static final String ON_ATTR = "on";
	public static final String TEXT_ATTR = "text";
	public static final String ICON_ATTR = "icon";
	public static final String PART_ATTR = "part";
	public static final String UNIT_ATTR = "unit";
	public static final String XUNIT_ATTR = "xunit";
	public static final String YUNIT_ATTR = "yunit";
	public static final String ZUNIT_ATTR = "zunit";
	public static final String INDEX_ATTR = "index";
	public static final String PLOT_TYPE_ATTR="plottype";
	public static final String RUN_TABLE = "run_table";
	
	/**
	 * Values of exitStatus: parseOutputFileForLicenseError resets it to success, sets 1 when the
	 * solver stdout file is missing and 2 when that file holds the license marker; runProcess
	 * repeats only while it is 2.
	 */
	public static final int SUCCESSFUL_STATUS = 0;
	public static final int GENERIC_ERROR_STATUS = 1;
	public static final int LICENSE_CHECK_ERROR_STATUS = 2;
	
	public static final String CANNOT_FIND_DRIVER_LABEL = GTSuiteNodeManager.getString("gtsuite.intro.error.driver.file");
	public static final String DRIVER_LABEL = GTSuiteNodeManager.getString("gtsuite.intro.message.driver.file");
	public static final String MESSAGE_CANNOT_FIND_GP_FILE = GTSuiteNodeManager.getString("gtsuite.intro.message.gpfile");
	public static final String SAVE_INTROSPECTION_ERROR_LABEL = GTSuiteNodeManager.getString("gtsuite.intro.error.xml.save");

	
	/**
	 * Read once when the class loads; it selects Win32Process or NativeProcess in execProcess, and
	 * which process field dispose() and kill() use.
	 */
	private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();
	private static final String RLT_EXPORT_TOOL_FILENAME = GTSuiteNodeManager.getString("gtsuite.extractor.rlt.filename");
	private static final String PLOT_EXPORT_TOOL_FILENAME = GTSuiteNodeManager.getString("gtsuite.extractor.plot.filename");
	private static final String SOLVER_STDOUT = GTSuiteNodeManager.getString("gtsuite.stdout.solver");
	private static final String SOLVER_STDERR = GTSuiteNodeManager.getString("gtsuite.stderr.solver");
	private static final String SOLVER_LOGOUT = GTSuiteNodeManager.getString("gtsuite.logout.solver");
	private static final String SOLVER_LOGERR = GTSuiteNodeManager.getString("gtsuite.logerr.solver");
	private static final String RLT_RESULT_STDOUT = GTSuiteNodeManager.getString("gtsuite.stdout.result.rlt");
	private static final String RLT_RESULT_STDERR = GTSuiteNodeManager.getString("gtsuite.stderr.result.rlt");
	private static final String RLT_RESULT_LOGOUT = GTSuiteNodeManager.getString("gtsuite.logout.result.rlt");
	private static final String RLT_RESULT_LOGERR = GTSuiteNodeManager.getString("gtsuite.logerr.result.rlt");
	private static final String INDEX_DUMP_STDOUT = GTSuiteNodeManager.getString("gtsuite.stdout.indexdump");
	private static final String INDEX_DUMP_STDERR = GTSuiteNodeManager.getString("gtsuite.stderr.indexdump");
	private static final String INDEX_DUMP_LOGOUT = GTSuiteNodeManager.getString("gtsuite.logout.indexdump");
	private static final String INDEX_DUMP_LOGERR = GTSuiteNodeManager.getString("gtsuite.logerr.indexdump");
	private static final String PLOT_RESULT_STDOUT = GTSuiteNodeManager.getString("gtsuite.stdout.result.plot");
	private static final String PLOT_RESULT_STDERR = GTSuiteNodeManager.getString("gtsuite.stderr.result.plot");
	private static final String PLOT_RESULT_LOGOUT = GTSuiteNodeManager.getString("gtsuite.logout.result.plot");
	private static final String PLOT_RESULT_LOGERR = GTSuiteNodeManager.getString("gtsuite.logerr.result.plot");
	private static final String LICENSE_STDOUT = GTSuiteNodeManager.getString("gtsuite.stdout.license");
	private static final String LICENSE_STDERR = GTSuiteNodeManager.getString("gtsuite.stderr.license");
	private static final String LICENSE_LOGOUT = GTSuiteNodeManager.getString("gtsuite.logout.license");
	private static final String LICENSE_LOGERR = GTSuiteNodeManager.getString("gtsuite.logerr.license");
	private static final String CANNOT_FIND_RESULT_FILE = GTSuiteNodeManager.getString("gtsuite.extractor.error");
	
	/**
	 * Prefix looked for at the start of each line of the solver stdout file; a match means the run
	 * failed a license checkout.
	 */
	private static final String OUTPUT_LICENSE_ERROR_STRING = "(ERROR_MULT_CHECKOUT):";

	private static final String INTROSPECTION_START_LABEL = GTSuiteNodeManager.getString("gtsuite.intro.message.start");
	private static final String MESSAGE_PARSE_INPUT = GTSuiteNodeManager.getString("gtsuite.intro.message.input.parse");
	private static final String SAVE_INTROSPECTION_LABEL = GTSuiteNodeManager.getString("gtsuite.intro.message.xml.save");
	private static final String INTRO_DIR_LABEL = GTSuiteNodeManager.getString("gtsuite.intro.message.temp.dir");
	private static final String MESSAGE_COPYING_SUPPORT_FILES = GTSuiteNodeManager.getString("gtsuite.intro.message.copying");
	private static final String MESSAGE_START_SOLVER = GTSuiteNodeManager.getString("gtsuite.intro.message.process.start");
	private static final String MESSAGE_END_SOLVER = GTSuiteNodeManager.getString("gtsuite.intro.message.process.end");
	private static final String MESSAGE_START_RESULT_RLT = GTSuiteNodeManager.getString("gtsuite.intro.message.rlt.start");
	private static final String MESSAGE_END_RESULT_RLT = GTSuiteNodeManager.getString("gtsuite.intro.message.rlt.end");
	private static final String MESSAGE_START_INDEX_DUMP = GTSuiteNodeManager.getString("gtsuite.intro.message.indexdump.start");
	private static final String MESSAGE_END_INDEX_DUMP = GTSuiteNodeManager.getString("gtsuite.intro.message.indexdump.end");
	private static final String MESSAGE_START_RESULT_PLOT = GTSuiteNodeManager.getString("gtsuite.intro.message.plot.start");
	private static final String MESSAGE_END_RESULT_PLOT = GTSuiteNodeManager.getString("gtsuite.intro.message.plot.end");
	private static final String ERROR_SETTING_INPUT_PARAMETER = GTSuiteNodeManager.getString("gtsuite.job.error.set_input");
	
	private static final String MESSAGE_LICENSE_ERROR = GTSuiteNodeManager.getString("gtsuite.job.error.license");
	private static final String MESSAGE_LICENSE_ATTEMPTS = GTSuiteNodeManager.getString("gtsuite.job.error.attempts");
	
	private static final String MESSAGE_USE_RESULT_FILES = GTSuiteNodeManager.getString("gtsuite.intro.message.use_results_files");

	private static final String KILL_JOB_WARNING = GTSuiteNodeManager.getString("gtsuite.job.kill.warning");
	private static final String NO_OUTPUT_SELECTED_LABEL = GTSuiteNodeManager.getString("gtsuite.job.warning.output.void");
	
	/**
	 * Names of environment variables passed to the driver process; each run method sets its own
	 * subset, with file paths and a "true" flag for its action.
	 */
	public static final String APPL_STDERR_ENV = "APPL_STDERR";
	public static final String APPL_STDOUT_ENV = "APPL_STDOUT";
	public static final String MODEL_FILE_ENV = "MODEL_FILE";
	public static final String RUN_GTSUITE_ENV= "RUN_GTSUITE";
	public static final String RUN_FLAG_ENV = "RUN_FLAG";
	public static final String POST_STDOUT_ENV = "POST_STDOUT";
	public static final String POST_STDERR_ENV = "POST_STDERR";
	public static final String EXPORT_PLOT_ENV = "EXPORT_PLOT";
	public static final String EXPORT_FILE_ENV = "EXPORT_FILE";
	public static final String EXPORT_RLT_V_62_ENV = "EXPORT_RLT_V62";
	public static final String EXPORT_RLT_ENV = "EXPORT_RLT";
	public static final String INDEX_DUMP_PLOT_ENV = "INDEX_DUMP_PLOT";
	public static final String DUMP_FILE_ENV = "DUMP_FILE";
	public static final String GET_VERSION_ENV = "GET_VERSION";

	/**
	 * Extensions of files next to the model; copyResultFiles swaps .gtm for these to find earlier
	 * results.
	 */
	public static final String GTM_EXTENSION = ".gtm";
	public static final String GX_EXTENSION = ".gx";
	public static final String GP_EXTENSION = ".gp";
	public static final String GDX_EXTENSION = ".gdx";

	public static final String VERSION_FLAG_ENV = "VERSION_FLAG";
	
	/**
	 * Extension of the solver's result file, which sits next to the model name in processDir.
	 * runCheckLicense switches it to .gdx for 7.4.x and 7.5.x, and every export step checks that
	 * this file exists before it runs.
	 */
	private String resultExtension = ".gdt";
	
	private File modelFile;
	private String version;
	private File processDir;
	private int exitStatus;
	/**
	 * Handles of the running process, one per platform, kept in fields so kill() and dispose() can
	 * reach the process that execProcess is waiting on.
	 */
	private ExtProcess child;
	private Win32Process w32process;
	private Document document;
	/**
	 * Set by kill(); runProcess stops its license retry loop once it is true.
	 */
	private boolean isKilled;
	private GTSuiteXMLParser parserXML;
	private GTSuiteRLTParser parserRLT;
	private GTSuitePlotParser parserPLOT;
	/**
	 * Cycle limit written into the model through setMaxSimulationCycles before each run.
	 */
	private int maxCycles;
	/**
	 * Build number read from the version output, 0 when none is found; together with version it
	 * decides whether introspection runs the index dump.
	 */
	private float buildNumber;
	/**
	 * The driver used for every process run; defaultDriverFile is the copy extracted in init(),
	 * used when the job bean's driver URI resolves to null.
	 */
	private File driverFile;
	private File defaultDriverFile;

	
	/**
	 * Extracts the platform's driver script from the class path into a temp file in tmpDir, named
	 * gtsuitedriver plus a unique part and .bat or .sh. It marks the file executable and schedules
	 * it for deletion when the JVM exits. A failure while copying is logged and rethrown as an
	 * Exception naming the temp file; the temp file is created before the try, so a failure there
	 * propagates as it is.
	 */
	public static File createDefaultDriver(File tmpDir) throws Exception{
		
		String driverName=ShellEnvironment.isWindowsSystem()?"gtsuitedriver.bat":"gtsuitedriver.sh";
		String driverKey = ShellEnvironment.isWindowsSystem()?GTSuiteNode.DRIVER_RESOURCE_WIN:GTSuiteNode.DRIVER_RESOURCE_UNIX;
		// Splits "gtsuitedriver.bat" into prefix "gtsuitedriver" and suffix "bat", which
		// File.createTempFile takes separately.
		String driverPrefix=driverName.split("\\.")[0];
		String driverSuffix=driverName.split("\\.")[1];
		File driverFile = File.createTempFile(driverPrefix, "."+driverSuffix,tmpDir);
		try {
			IOUtils.binFileFromInputStream(
					GTSuiteIntegration.class.getClassLoader().getResourceAsStream(driverKey), driverFile);
			driverFile.setExecutable(true);
			driverFile.deleteOnExit();
			return driverFile;

		} catch (Exception e) {
			Logger.getLogger(GTSuiteIntegration.class.getName()).severe(GTSuiteIntegration.DRIVER_LABEL + " " + driverFile);
			throw new Exception(GTSuiteIntegration.CANNOT_FIND_DRIVER_LABEL + " " + driverFile);
		} 
	}

	private void setProcessDir(URI processURI) {
		processDir = getUriHandler().resolve(processURI);
	}  
	
	/**
	 * A driver URI that resolves to null falls back to the default driver, so init() must have
	 * run; the chosen file is then made executable for all users, not only the owner.
	 */
	private void setDriverFile(URI driverURI) {
		this.driverFile = getUriHandler().resolve(driverURI);
		if(this.driverFile==null){
			this.driverFile=defaultDriverFile;
            getIntegrationLogger().log(Level.INFO,"Using default driver: "+this.driverFile.getAbsolutePath());
		}else{
            getIntegrationLogger().log(Level.INFO,"Using custom driver: "+this.driverFile.getAbsolutePath());
		}
		this.driverFile.setExecutable(true,false);

	}
	
	/**
	 * Called before any process starts, so a missing or unreadable driver ends the job with a
	 * FileNotFoundException instead of a failed launch.
	 */
	private void checkFiles() throws FileNotFoundException{
		if (driverFile==null||!driverFile.canRead())
			throw new FileNotFoundException(CANNOT_FIND_DRIVER_LABEL + " " + driverFile);
	}


	/**
	 * Runs the solver on the model file in processDir, passing only its name since the process
	 * starts in that directory. Afterward it scans the solver stdout file for the license marker;
	 * that call sets exitStatus and throws LicenseException on a license failure, which runProcess
	 * relies on for its retries.
	 */
	private void runSimulationProcess() throws Exception {
        System.out.println(MESSAGE_START_SOLVER);

        File appStandardOut = new File(processDir, SOLVER_STDOUT);
        File appStandardErr = new File(processDir, SOLVER_STDERR);
        File logOut = new File(processDir, SOLVER_LOGOUT);
        File logErr = new File(processDir, SOLVER_LOGERR);
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);
        File copy = new File(processDir, modelFile.getName());
        pb.environment().put(APPL_STDOUT_ENV,appStandardOut.getAbsolutePath());
        pb.environment().put(APPL_STDERR_ENV,appStandardErr.getAbsolutePath());
        pb.environment().put(MODEL_FILE_ENV, copy.getName());
        pb.environment().put(RUN_GTSUITE_ENV, "true");

        // Only 7.4.x versions get the -x:8 run flag; other versions still get RUN_FLAG, set to an
        // empty string.
        if(is74xVersion(version))
        {
            pb.environment().put(RUN_FLAG_ENV,"-x:8");
        } else {
            pb.environment().put(RUN_FLAG_ENV,"");
        }
        setVersionEnv(pb);
		// Only the driver script path is on the command line; everything else reaches it through
		// the environment.
		pb.command().add(this.driverFile.getCanonicalPath());
		execProcess(pb,logOut, logErr);
		// Must follow execProcess, which returns only after the process is done, so the stdout
		// file is complete when it is scanned.
		parseOutputFileForLicenseError(appStandardOut);
       
        System.out.println(MESSAGE_END_SOLVER);
	}
	
	/**
	 * Launches the built process and blocks until it finishes, polling every 80 ms. On Windows,
	 * Win32Process is given logOut and logErr itself. Elsewhere NativeProcess gets autoflushing
	 * writers on those files, which are flushed on each poll and closed when the wait ends or
	 * fails. An interrupt during the sleep is only logged, so the wait goes on until isDone() is
	 * true.
	 */
	private void execProcess(ProcessBuilder pb, File logOut, File logErr) throws Exception{
        if (IS_WIN) {
            w32process = new Win32Process(pb, logOut, logErr);
            w32process.setInheritHandles(false);
            w32process.launch();
            while (!w32process.isDone()) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException ie) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, ie.getLocalizedMessage(), ie);
                }
            }
        } else {
            PrintWriter outPw = null;
            PrintWriter errPw = null;
            try {
                if (logOut != null)
                    outPw = new PrintWriter(new FileOutputStream(logOut), true);
                if (logErr != null)
                    errPw = new PrintWriter(new FileOutputStream(logErr), true);
                child = new NativeProcess(pb, outPw, errPw);
                while (!child.isDone()) {
                    try {
                        if (outPw != null)
                            outPw.flush();
                        if (errPw != null)
                            errPw.flush();
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        Logger.getLogger(this.getClass().getName()).severe("Interrupted process wait loop");
                    }
                }
            } finally {
                IOUtils.safeClose(outPw);
                IOUtils.safeClose(errPw);
            }
        }
	}

	/**
	 * Exports plot data for the output ports of plot type. It collects their plot indices, writes
	 * an export script listing them and runs the driver with EXPORT_PLOT set. The source <model
	 * name><resultExtension> must exist in processDir; for example, engine.gtm gives engine.gdt as
	 * source and engine.plo as target. A missing source, or a missing .plo after the run, throws
	 * an Exception with CANNOT_FIND_RESULT_FILE.
	 */
	private File runPlotExportTool() throws Exception {
        ArrayList<String> plotNames = new ArrayList<String>();
        for (DataPort port : getJobBean().getOutputPorts().keySet()) {
            GTSuitePort gtsuitePort = (GTSuitePort) port;
            if (gtsuitePort.getType() == GTSuitePort.PLOT_TYPE) {
                // Several ports can read x and y values of the same plot, so each index goes into
                // the script only once, in the order the key set yields them.
                if (!plotNames.contains(gtsuitePort.getIndexForPlot()))
                    plotNames.add(gtsuitePort.getIndexForPlot());
            }
        }

        System.out.println(MESSAGE_START_RESULT_PLOT);

        File appStandardOut = new File(processDir, PLOT_RESULT_STDOUT);
        File appStandardErr = new File(processDir, PLOT_RESULT_STDERR);

        File logOut = new File(processDir, PLOT_RESULT_LOGOUT);
        File logErr = new File(processDir, PLOT_RESULT_LOGERR);

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);

        // Strips the last extension: "engine.gtm" gives "engine".
        String modelName = modelFile.getName().substring(0, modelFile.getName().lastIndexOf('.'));
        File resultFile = new File(processDir, modelName + ".plo");

        // Export steps set no APPL_STDOUT or APPL_STDERR; their output paths go through
        // POST_STDOUT and POST_STDERR instead.
        pb.environment().put(MODEL_FILE_ENV, modelFile.getName());
        pb.environment().put(POST_STDOUT_ENV, appStandardOut.getAbsolutePath());
        pb.environment().put(POST_STDERR_ENV, appStandardErr.getAbsolutePath());

        pb.directory(processDir);
        if (!new File(processDir, modelName + this.resultExtension).exists()) {
            throw new Exception(CANNOT_FIND_RESULT_FILE);
        } else {
            File script = createPlotScript(modelName, resultFile, plotNames);
            pb.environment().put(EXPORT_PLOT_ENV, "true");
            pb.environment().put(EXPORT_FILE_ENV, script.getName());
        }
        setVersionEnv(pb);
		pb.command().add(this.driverFile.getCanonicalPath());
		execProcess(pb, logOut, logErr);

		System.out.println(MESSAGE_END_RESULT_PLOT);
		// The export is expected to write the .plo file named in the script; if it is absent, the
		// export is treated as failed.
		if (!resultFile.exists())
			throw new Exception(CANNOT_FIND_RESULT_FILE);
		return resultFile;

	}
	
	
	/**
	 * Exports the scalar results to <model name>.rlo and returns that path without an existence
	 * check; GTSuiteRLTParser or createOutputIntro reads it next. For 6.x or an empty version the
	 * driver gets the result file name directly through EXPORT_RLT_V62, while newer versions get
	 * an XML export script instead.
	 */
	private File runRLTExportTool() throws Exception {
        System.out.println(MESSAGE_START_RESULT_RLT);

        File appStandardOut = new File(processDir, RLT_RESULT_STDOUT);
        File appStandardErr = new File(processDir, RLT_RESULT_STDERR);

        File logOut = new File(processDir, RLT_RESULT_LOGOUT);
        File logErr = new File(processDir, RLT_RESULT_LOGERR);

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);

        String modelName = modelFile.getName().substring(0, modelFile.getName().lastIndexOf('.'));
        File resultFile = new File(processDir, modelName + ".rlo");

        pb.environment().put(MODEL_FILE_ENV, modelFile.getName());
        pb.environment().put(POST_STDOUT_ENV, appStandardOut.getAbsolutePath());
        pb.environment().put(POST_STDERR_ENV, appStandardErr.getAbsolutePath());

        pb.directory(processDir);
        if (!new File(processDir, modelName + this.resultExtension).exists()) {
            throw new Exception(CANNOT_FIND_RESULT_FILE);
        } else {
            if (is620Version(version)) {
                pb.environment().put(EXPORT_RLT_V_62_ENV, "true");
                pb.environment().put(EXPORT_FILE_ENV, modelName + this.resultExtension);
            } else {
                File script = createRLTScript(modelName, resultFile);
                pb.environment().put(EXPORT_RLT_ENV, "true");
                pb.environment().put(EXPORT_FILE_ENV, script.getName());
            }
        }
		setVersionEnv(pb);
        pb.command().add(this.driverFile.getCanonicalPath());
        execProcess(pb, logOut, logErr);

		System.out.println(MESSAGE_END_RESULT_RLT);

		return resultFile;
	}
	
	/**
	 * Writes the plot export script into processDir. The source is the result file and the target
	 * is resultFile, with all cases in one file, no units and space delimiters. The list has one
	 * data_index entry per plot index, and index_count is their number; two indices give
	 * index_count="2" and two entries.
	 */
	private File createPlotScript(String modelName, File resultFile, ArrayList<String> plotNames) throws FileNotFoundException {
		File script = new File(processDir, PLOT_EXPORT_TOOL_FILENAME);
		PrintWriter pw = new PrintWriter(new FileOutputStream(script));
		pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		pw.println("<export_parameters ouput_path_type=\"0\" version=\"" + version +"\">");
		pw.println("<source_file name=\"" + new File(processDir, modelName+resultExtension).getAbsolutePath()+ "\" />");
		pw.println("<target_file is_open_when_complete=\"yes\" name=\"" + resultFile.getAbsolutePath() + "\"/>");
		pw.println("<export_info data_type=\"0\">");
		pw.println("<case_info case_count=\"0\" is_all_cases=\"yes\" is_split_output_by_case=\"no\"/>");
		pw.println("<grouping_info is_group_common_x=\"yes\" is_split_output_by_group=\"no\"/>");
		pw.println("<output_info array_format=\"0\" delimiter=\"&lt;space&gt;\" is_include_units=\"no\"/>");
		pw.println("<data_index_list index_count=\"" + plotNames.size() + "\" is_all_rlts=\"no\" label_format=\"1\">");
		
		for (String plotName: plotNames){
			pw.println("<data_index index=\"" + plotName + "\" label=\"" + plotName + "\"/>");
		}
		
		pw.println("</data_index_list>");
		pw.println("</export_info>");
		pw.println("</export_parameters>");
		pw.close();
		return script;
		
	}
	
	/**
	 * Writes the RLT export script with the same source, target and output options as the plot
	 * script, but with data_type 1 and is_all_rlts="yes" over an empty index list, so every RLT is
	 * exported without being named.
	 */
	private File createRLTScript(String modelName, File resultFile) throws FileNotFoundException {
		File script = new File(processDir, RLT_EXPORT_TOOL_FILENAME);
		PrintWriter pw = new PrintWriter(new FileOutputStream(script));
		pw.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		pw.println("<export_parameters ouput_path_type=\"0\" version=\"" + version +"\">");
		pw.println("<source_file name=\"" + new File(processDir, modelName+resultExtension).getAbsolutePath()+ "\" />");
		pw.println("<target_file is_open_when_complete=\"yes\" name=\"" + resultFile.getAbsolutePath() + "\"/>");
		pw.println("<export_info data_type=\"1\">");
		pw.println("<case_info case_count=\"0\" is_all_cases=\"yes\" is_split_output_by_case=\"no\"/>");
		pw.println("<grouping_info is_group_common_x=\"yes\" is_split_output_by_group=\"no\"/>");
		pw.println("<output_info array_format=\"0\" delimiter=\"&lt;space&gt;\" is_include_units=\"no\"/>");
		pw.println("<data_index_list index_count=\"0\" is_all_rlts=\"yes\" label_format=\"2\"/>");
		pw.println("</export_info>");
		pw.println("</export_parameters>");
		pw.close();
		return script;	
	}
	
	
	/**
	 * Releases the current platform's process if execProcess created one; start() and introspect()
	 * call this in their finally blocks.
	 */
	public void dispose() throws Exception {
		if (IS_WIN) {
			if (w32process != null)
				w32process.cleanUp();
		} else {
			if (child != null)
				child.cleanUp();
		}
	}

	/**
	 * Sets isKilled before stopping the process, so runProcess does not begin another license
	 * retry. On Windows it logs KILL_JOB_WARNING when isWinJobSystem() is false. Exceptions on
	 * either platform are logged and not rethrown.
	 */
	public void kill() {
		this.isKilled = true;
		if (IS_WIN) {
			try {
				if (w32process != null)
					w32process.kill();
				if (w32process != null)
					if (!w32process.isWinJobSystem())
						getIntegrationLogger().warning(KILL_JOB_WARNING);
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
			}
		} else {
			try {
				child.kill();
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
			}

		}

	}

	/**
	 * Resets exitStatus to success, then reads the stdout file line by line, and a missing file
	 * sets the generic error status instead. At the first line that starts with the marker, it
	 * skips the next line. It then gathers the marker line and the lines after the skipped one
	 * until an empty line or the end of buffered input, sets the license status and throws
	 * LicenseException with that text. Other exceptions while reading are only logged.
	 */
	private void parseOutputFileForLicenseError(File logOut) throws IOException, LicenseException{
		String exitMessage ="";
		BufferedReader resultFileStream = null;
		exitStatus=SUCCESSFUL_STATUS;
		try {
			if(logOut.exists()){
				resultFileStream = new BufferedReader(new FileReader(logOut));
			    while (resultFileStream.ready()){
			    	String lastLineRead = resultFileStream.readLine();
					if(lastLineRead.startsWith(OUTPUT_LICENSE_ERROR_STRING)){
						resultFileStream.readLine(); // the line after the error marker is skipped
						while(resultFileStream.ready() && !lastLineRead.isEmpty()){
							exitMessage+=lastLineRead + "\n";
							lastLineRead = resultFileStream.readLine();
						}
						exitStatus = LICENSE_CHECK_ERROR_STATUS;
						throw new LicenseException(exitMessage);
					}
			    }	
			}else
				exitStatus = GENERIC_ERROR_STATUS;
		} catch (LicenseException e1) {
			// Rethrown here so the generic catch below does not swallow it.
			throw e1;
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
		}finally{
		  IOUtils.safeClose(resultFileStream);		  
		}
	}
	
	private boolean isSuccesfull() {
		return exitStatus==SUCCESSFUL_STATUS;
	}
 
	/**
	 * Copies each support file named by the parsed model from the model's directory to the same
	 * relative path under processDir, skipping any file already there; parserXML must have read
	 * the model first. Any failure in the loop is logged as a warning, and the whole model
	 * directory tree is then copied into processDir instead.
	 */
	private void copySupportFiles() throws IOException{
		if(!parserXML.getSupportFileNameList().isEmpty())
			System.out.println(MESSAGE_COPYING_SUPPORT_FILES);
		try {
			for(String supportFileInName: parserXML.getSupportFileNameList()){
				File supportFileOut = new File(processDir, supportFileInName);
				if (supportFileOut.exists()){
					getIntegrationLogger().info("Support file is already in proc dir. File not copied from " +
                            "original .gtm model directory.");
					continue;
				}
				// Support file names can contain subdirectories, so the parent folders are created
				// before copying.
				supportFileOut.getParentFile().mkdirs();
				ExtFile supportFileIn = new ExtFile(modelFile.getParent(),supportFileInName);
				supportFileIn.copyTo(supportFileOut);
			}
		} catch (Exception e) {
            getIntegrationLogger().warning("Cannot copying file: " + e.getMessage() );
            copyDirectory(modelFile.getParentFile(), processDir);
		}

	}
	
	/**
	 * Recursively copies sourceDir into targetDir, creating subfolders as it goes and skipping
	 * only the model file itself. A directory whose listing returns null is skipped.
	 */
	private void copyDirectory(File sourceDir, File targetDir) throws IOException {
		File[] files = sourceDir.listFiles();
		if (files != null) {
			for (File childFile : files) {
				if (childFile.isDirectory()) {
					File newChildFile = new File(targetDir, childFile.getName());
					newChildFile.mkdir();
					copyDirectory(childFile, newChildFile);
				} else {
					if (!childFile.equals(modelFile)) {
						File newChildFile = new File(targetDir, childFile.getName());
						IOUtils.copyFile(childFile, newChildFile);
					}
				}

			}
		}
	}
	
	/**
	 * Builds the introspection document. It reads the model, records its inputs, enables RLT
	 * storage per case, sets the cycle limit and saves the model. It then runs the solver, or when
	 * forceRunProcess is false reuses result files stored next to the model and runs the solver
	 * only if copying them throws IOException. Last, it may run the index dump, exports RLTs,
	 * describes the outputs from that export and stamps the signature on the introspection
	 * element.
	 */
	private void createXMLIntro(String signature, boolean forceRunProcess) throws Exception{
		System.out.println(INTROSPECTION_START_LABEL);
		DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		document = documentBuilder.newDocument();
		parserXML = new GTSuiteXMLParser(document, modelFile, processDir);
		parserXML.readModel();
		System.out.println(MESSAGE_PARSE_INPUT);
		parserXML.createInputIntro();
        // Only case 1 is turned on, so a run made for introspection computes a single case.
        parserXML.turnOnCases(new ArrayList<Integer>() {
			{add(1);}
		});
		parserXML.turnOnRLTCaseStorage();
		parserXML.setMaxSimulationCycles(maxCycles);
		parserXML.saveAsModel();
		if(forceRunProcess){
			copySupportFiles();
			runSimulationProcess();
		}else{
			try {
				copyResultFiles();
				getIntegrationLogger().info(MESSAGE_USE_RESULT_FILES);
			} catch (IOException e) {
                getIntegrationLogger().info("Unable to find existing result files, the simulation will run");
                copySupportFiles();
                runSimulationProcess();
            }
		}
		// True for 7.5.x, and for 7.4.x only when buildNumber is at least 3.0; both values were
		// set by runCheckLicense.
		if(usesIndexDump(version, buildNumber))
		{
			// the index dump writes the plot list into the .plots.xml file
			runIndexDump();		
		}
		// Runs for every version, since createOutputIntro takes the .rlo file; no plot export runs
		// during introspection.
		File resultFile = runRLTExportTool();
     	parserXML.createOutputIntro(resultFile, version, buildNumber, getJobBean().isIntrospectSubAssemblies());
        parserXML.sortIntrospection();	
		Element xmlIntrospection = parserXML.getIntrospection();
		XMLUtils.setStringAttribute(xmlIntrospection, "signature", signature);
	}
	
	
	/**
	 * Runs the driver with INDEX_DUMP_PLOT set, naming the result file as source and <model
	 * name>.plots.xml in processDir as the dump target. Like the exports, it throws
	 * CANNOT_FIND_RESULT_FILE when the result file is missing; createXMLIntro ignores the returned
	 * path.
	 */
	private File runIndexDump() throws Exception{
        getIntegrationLogger().info(MESSAGE_START_INDEX_DUMP);

        File appStandardOut = new File(processDir, INDEX_DUMP_STDOUT);
        File appStandardErr = new File(processDir, INDEX_DUMP_STDERR);

        File logOut = new File(processDir, INDEX_DUMP_LOGOUT);
        File logErr = new File(processDir, INDEX_DUMP_LOGERR);

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);

        String modelName = modelFile.getName().substring(0, modelFile.getName().lastIndexOf('.'));
        File resultFile = new File(processDir, modelName + ".plots.xml");

        pb.environment().put(POST_STDOUT_ENV, appStandardOut.getAbsolutePath());
        pb.environment().put(POST_STDERR_ENV, appStandardErr.getAbsolutePath());

        pb.directory(processDir);
        if (!new File(processDir, modelName + this.resultExtension).exists()) {
            throw new Exception(CANNOT_FIND_RESULT_FILE);
        } else {
            pb.environment().put(INDEX_DUMP_PLOT_ENV, "true");
            pb.environment().put(DUMP_FILE_ENV, resultFile.getName());
            pb.environment().put(EXPORT_FILE_ENV, modelName + this.resultExtension);
        }

        setVersionEnv(pb);
		pb.command().add(this.driverFile.getCanonicalPath());
		execProcess(pb, logOut, logErr);

        getIntegrationLogger().info(MESSAGE_END_INDEX_DUMP);
        return resultFile;
	}
	
	/**
	 * Serializes the document to the file the introspection URI resolves to. The transformer's
	 * declared encoding and the writer's charset are both UTF-16, so the XML declaration matches
	 * the bytes. An unreadable file afterward throws SAVE_INTROSPECTION_ERROR_LABEL. Errors are
	 * logged and rethrown, and the writer is closed in the finally block.
	 */
	private void saveToFile(URI introURI) throws Exception {
		BufferedWriter writer = null;
		try{
			System.out.println(SAVE_INTROSPECTION_LABEL);
			File introFile = getUriHandler().resolve(introURI);
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult();
		    Transformer xformer = TransformerFactory.newInstance().newTransformer();
		    xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
		    writer=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(introFile), "UTF-16"));	
		    result.setWriter(writer);
		    xformer.transform(source, result);
		   if(!introFile.canRead())
			    throw new Exception(SAVE_INTROSPECTION_ERROR_LABEL + " " + introFile);
		    
	    }catch(Exception e){
	    	Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(),e);
	    	throw e;
	    }finally{
	    	IOUtils.safeClose(writer);
	    }
	}
		
	/**
	 * Starts a fresh DOM and parser and reads the model, replacing any parser state from earlier
	 * calls. It then sets each input port's value, found by port name, for that port's case
	 * number. Failures are logged with ERROR_SETTING_INPUT_PARAMETER and rethrown.
	 */
	private void setInputVariables(Map<DataPort,Object> inputPorts) throws Exception{
		try{
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			document = documentBuilder.newDocument();
			parserXML = new GTSuiteXMLParser(document, modelFile, processDir);
			parserXML.readModel();
			for(DataPort dataPort: inputPorts.keySet()){
				GTSuitePort port = (GTSuitePort) dataPort;
				Object valueObj = inputPorts.get(dataPort);
				String name = port.getName();
				int caseNum = port.getCaseNumber();
				parserXML.setInputParameter(name, valueObj, caseNum);
			}		
		}catch(Exception e){
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, ERROR_SETTING_INPUT_PARAMETER + " " + e.getLocalizedMessage(),e);

			throw e;
		} 
		
	}
	
	/**
	 * Replaces each output port's value in the job bean's map with its result. RLT ports look up
	 * their variable by part and name, and plot ports by plot index. A port on ALL_CASES gets the
	 * whole series; any other case number is first mapped to its storage index through parserXML.
	 * For plot ports, valuesType "yvalues" or "xvalues" picks the series, and any other value
	 * leaves the port unchanged.
	 */
	private void getOutputVariables() throws Exception {
		for(DataPort port: getJobBean().getOutputPorts().keySet()){
			GTSuitePort gtsuitePort = (GTSuitePort) port;
			int caseNumber = gtsuitePort.getCaseNumber();
			switch (gtsuitePort.getType()) {
			case GTSuitePort.RLT_TYPE: {
				String partName = gtsuitePort.getPartName();
				String variableName = gtsuitePort.getName();
				GTSuiteRLTParser.GTSuiteRLTVariables rltVariable = parserRLT.getRLTVariable(partName, variableName);
				if (caseNumber == GTSuiteXMLParser.ALL_CASES) {
					getJobBean().getOutputPorts().put(gtsuitePort, rltVariable.getValues());
				}else{
					int index = parserXML.getIndexForCaseNumber(caseNumber);
					getJobBean().getOutputPorts().put(gtsuitePort, rltVariable.getValueAt(index));
				}
				break;
			}
			case GTSuitePort.PLOT_TYPE: {
			    String plotIndex = gtsuitePort.getIndexForPlot();
				GTSuitePlotParser.GTSuitePlotVariable plotVariable = parserPLOT.getPlotVariable(plotIndex);
				if (caseNumber == GTSuiteXMLParser.ALL_CASES) {
					if ("yvalues".equals(gtsuitePort.getValuesType()))
						getJobBean().getOutputPorts().put(gtsuitePort, plotVariable.getYvalues());
					if ("xvalues".equals(gtsuitePort.getValuesType()))
						getJobBean().getOutputPorts().put(gtsuitePort, plotVariable.getXvalues());	
				}else{
					int index = parserXML.getIndexForCaseNumber(caseNumber);
					if ("yvalues".equals(gtsuitePort.getValuesType()))
						getJobBean().getOutputPorts().put(gtsuitePort, plotVariable.getYvalues(index));
					if ("xvalues".equals(gtsuitePort.getValuesType()))
						getJobBean().getOutputPorts().put(gtsuitePort, plotVariable.getXvalues(index));
				}	
				break;
			}
			}
		}
	}
	
	/**
	 * Adds VERSION_FLAG as "-v" plus the job's version, so "7.4" gives "-v7.4"; a null or empty
	 * version sets nothing. Every driver run calls this.
	 */
	private void setVersionEnv(ProcessBuilder pb) {
        if(getJobBean().getVersion() != null && !getJobBean().getVersion().isEmpty())
            pb.environment().put(VERSION_FLAG_ENV, "-v" + getJobBean().getVersion());
	}

	/**
	 * Runs the driver with GET_VERSION set, then reads the version and build number from the
	 * stdout file through VersionFile. With no version line, version falls back to the job's
	 * version padded to x.y.z, or "" when the job has none, so it is never null afterward.
	 * Versions 7.4.x and 7.5.x switch resultExtension to .gdx; other versions keep its current
	 * value.
	 */
	private void runCheckLicense() throws Exception {
		ProcessBuilder pb = new ProcessBuilder();

		File appStandardOut = new File(processDir, LICENSE_STDOUT);
		File appStandardErr = new File(processDir, LICENSE_STDERR);

		File logOut = new File(processDir, LICENSE_LOGOUT);
		File logErr = new File(processDir, LICENSE_LOGERR);

		pb.directory(processDir);
		pb.environment().put(APPL_STDOUT_ENV, appStandardOut.getAbsolutePath());
		pb.environment().put(APPL_STDERR_ENV, appStandardErr.getAbsolutePath());
		pb.environment().put(GET_VERSION_ENV, "true");
		setVersionEnv(pb);
		pb.command().add(this.driverFile.getCanonicalPath());
		execProcess(pb, logOut, logErr);

		VersionFile versionFile = new VersionFile(appStandardOut, getJobBean().getVersion());
		versionFile.parse();
        version = versionFile.getParsedVersion();
        buildNumber = versionFile.getParsedBuildNumber();

		if (is74xVersion(version) || is75xVersion(version)) {
			this.resultExtension = GDX_EXTENSION;
		}
		
	}


	private void setModel(URI model) throws Exception {
	  modelFile = getUriHandler().resolve(model);
	}
	
	/**
	 * Each attempt copies support files, runs the solver, and exports and parses RLTs; for
	 * versions other than 6.x it also exports and parses plots. A LicenseException skips the rest
	 * of that attempt. With license checking on, each failure uses one retry and waits intervall
	 * seconds; with retries 3, failures report 2, 1 and 0 remaining, and a fourth failure
	 * rethrows. Without license checking, the first LicenseException propagates.
	 */
	private void runProcess(boolean useLicenseCheck, int retries, int intervall) throws Exception{
		// The body repeats only while license checking is on, the last solver run ended with a
		// license error, and kill() has not been called.
		do{
			try{
				copySupportFiles();
				runSimulationProcess();
				File resultRLT = runRLTExportTool();
                parserRLT = new GTSuiteRLTParser(resultRLT, version);
				parserRLT.parse();
                if (!is620Version(version)) {
					File resultPlot = runPlotExportTool();
                    parserPLOT = new GTSuitePlotParser(resultPlot, version);
					parserPLOT.parse();
				}	
            } catch (LicenseException e) {
                if(useLicenseCheck && retries-- > 0){
                    getIntegrationLogger().warning(MESSAGE_LICENSE_ERROR + retries + " " + MESSAGE_LICENSE_ATTEMPTS);
                    Thread.sleep(1000*intervall);
                }else{
                    throw e;
                }
            }
        }while(useLicenseCheck && exitStatus == LICENSE_CHECK_ERROR_STATUS && !isKilled);
	}
	
	/**
	 * Turns on the distinct case numbers of the output ports; for example, ports on cases 2, 2 and
	 * 5 turn on [2, 5].
	 */
	private void turnOnOutput() throws Exception {
		ArrayList<Integer>  caseList = new  ArrayList<Integer>(); 
		for(DataPort port: getJobBean().getOutputPorts().keySet()){
			GTSuitePort gtsuitePort = (GTSuitePort) port;
			Integer caseNum = gtsuitePort.getCaseNumber();
			if(!caseList.contains(caseNum)) caseList.add(caseNum);
		}
		parserXML.turnOnCases(caseList);

	}
	
	private void saveAsModel() throws Exception{
		parserXML.saveAsModel();		
	}
	
	/**
	 * Copies earlier results stored next to the model into processDir, found by replacing .gtm in
	 * the model's path: /models/engine.gtm gives engine.gdt (or .gdx) and engine.gx. The .gp file
	 * is copied only for versions other than 6.x, and a failure there is ignored. Exceptions from
	 * the first two copies propagate, and createXMLIntro takes an IOException as having no results
	 * to reuse.
	 */
	private void copyResultFiles() throws IOException{
		
		//copy gdt file
		File gdtOriginalFile = new File(modelFile.getAbsolutePath().replace(GTM_EXTENSION,resultExtension));
		File gxOriginalFile = new File(modelFile.getAbsolutePath().replace(GTM_EXTENSION,GX_EXTENSION));
		// if not exists, error
		File gdtCopyFile = new File(processDir, gdtOriginalFile.getName());
		IOUtils.copyFile(gdtOriginalFile,gdtCopyFile);
		//copy gx file
		File gxCopyFile = new File(processDir, gxOriginalFile.getName());
		IOUtils.copyFile(gxOriginalFile,gxCopyFile);
        if(!is620Version(version))
        {
            try
            {
                //copy gp file
                File gpOriginalFile = new File(modelFile.getAbsolutePath().replace(GTM_EXTENSION,GP_EXTENSION));
                File gpCopyFile = new File(processDir, gpOriginalFile.getName());
                IOUtils.copyFile(gpOriginalFile,gpCopyFile);
            }catch(Exception e ){
                //no warning required
            }
        }

	}

	/**
	 * Runs once per job object: it creates the temp directory and extracts into it the default
	 * driver that setDriverFile falls back on.
	 */
	@Override
	public void init() throws Exception {
		createTempDir();
        defaultDriverFile = createDefaultDriver(getTempDir());
	}

	/**
	 * Clears version, which runCheckLicense sets again, then resolves the job directory, model
	 * file and driver from the job bean and stores the cycle limit.
	 */
	@Override
	public void setup() throws Exception {
		version=null;
		setProcessDir(getJobBean().getJobDir());
		setModel(getJobBean().getModel());
		setDriverFile(getJobBean().getDriverFile());
		setMaxCycles(getJobBean().getMaxCycles());
	}

	/**
	 * Runs a full job in the order the fields require: driver check, version query, input values,
	 * active cases, RLT storage and cycle limit, then saving the model. After that come the solver
	 * run with retries and the reading of outputs. Any failure propagates, and dispose() runs
	 * either way.
	 */
	@Override
	public int start() throws Exception {
		try{
		checkFiles();
        runCheckLicense();
		setInputVariables(getJobBean().getInputPorts());
		// With no output ports, turnOnOutput is skipped and only an info message is logged.
		if(getJobBean().getOutputPorts().size()>0)
			turnOnOutput();
		else
			getIntegrationLogger().info(NO_OUTPUT_SELECTED_LABEL);
		parserXML.turnOnRLTCaseStorage();
		parserXML.setMaxSimulationCycles(maxCycles);
		saveAsModel();
		runProcess(getJobBean().isUseLicenseCheck(), getJobBean().getRetries(), getJobBean().getInterval());
		getOutputVariables();
		return SUCCESSFUL_STATUS;
		}finally{
		dispose();
		}
	}

	/**
	 * Produces the introspection file through a driver check, a version query, building the
	 * description and writing it to the bean's introspection URI; dispose() runs in the finally
	 * block.
	 */
	@Override
	public int introspect() throws Exception {
		try {
			checkFiles();
            runCheckLicense();
            createXMLIntro(getJobBean().getIntrospectionSignature(),getJobBean().isForceRunIntroProcess());
			saveToFile(getJobBean().getIntrospectionFile());
			return SUCCESSFUL_STATUS;
		} finally {
			dispose();
		}

	}

	/**
	 * Returns true in every case.
	 */
	@Override
	public boolean isAlive() {
		return true;
	}
	
	public void setMaxCycles(int maxCycles){
	  this.maxCycles = maxCycles;
	}
	
	/**
	 * Carries the license error text gathered from the solver output; it is private, so it is
	 * thrown and caught only within this class.
	 */
	private class LicenseException extends Exception{

		public LicenseException(String message) {
			super(message);
		}
		
	}



    /**
     * Reads the version and build number from the stdout file of a version query, starting from
     * the given default version padded to x.y.z and a build number of 0.
     */
    public static class VersionFile{

        private File versionFile;
        private String defaultVersion;

        private String parsedVersion = null;
        private float parsedBuildNumber = 0;

        public VersionFile(File versionFile  , String defaultVersion){
            this.versionFile = versionFile;
            this.defaultVersion = defaultVersion;
            // The default is padded here, so getParsedVersion returns it whenever parse finds
            // nothing.
            parsedVersion = formatVersion(defaultVersion);
        }

        public float getParsedBuildNumber() {
            return parsedBuildNumber;
        }

        public String getParsedVersion() {
            return parsedVersion;
        }

        /**
         * Stops at the first line that starts with "Version:", splits it on spaces and keeps any
         * token of the form (a.b.c) as the version and (a.b) as the build number. For example, a
         * line holding (7.4.2) and (3.1) gives "7.4.2" and 3.1. A missing file or no such line
         * keeps the defaults, and read errors are logged, not rethrown.
         */
        protected void parse() throws Exception{

            BufferedReader resultFileStream = null;
            try {
                if(versionFile.exists()){
                    resultFileStream = new BufferedReader(new FileReader(versionFile));
                    String lastLineRead;
                    while (resultFileStream.ready()){
                        lastLineRead = resultFileStream.readLine();
                        if(lastLineRead.startsWith("Version:")){
                            String[] splitLine = lastLineRead.split(" ");
                            for(String s : splitLine)
                            {
                                if(s.matches("\\(\\d+\\.\\d+\\.\\d+\\)")) //matches (x.x.x)
                                {
                                    parsedVersion = s.substring(1,s.length()-1); //remove ()
                                }
                                else if(s.matches("\\(\\d+\\.\\d+\\)")) //matches (x.x)
                                {
                                    try
                                    {
                                        parsedBuildNumber = Float.parseFloat(s.substring(1,s.length()-1)); //remove ()
                                    }catch(NumberFormatException n)
                                    {
                                        parsedBuildNumber = 0;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
            } finally{
                    IOUtils.safeClose(resultFileStream);
            }
        }

        /**
         * Pads the version to three parts so the x.y.z patterns of the version checks can match:
         * "7.4" becomes "7.4.0" and "7" becomes "7.0.0". No version gives "", and any other string
         * is returned unchanged.
         */
        private String formatVersion(String version)
        {
            if(version == null)
                return "";
            if(version.matches("\\d+\\.\\d+\\.\\d+"))
            { //is already in the right format (x.x.x)
                return version;
            }
            else if(version.matches("\\d+\\.\\d+"))
            { //is (x.x) , needs to be formatted to (x.x.x)
                return version + ".0";
            }
            else if(version.matches("\\d+"))
            { //is (x) , needs to be formatted to (x.x.x)
                return version + ".0.0";
            }
            //is not matching anything , return as is
            return version;
        }
    }

    /**
     * True for a version of the form 6.b.c, or for the empty version VersionFile gives when none
     * is known: "6.2.0" and "" give true, and "7.0.0" gives false.
     */
    public static boolean is620Version(String version)
    {
        return (version.isEmpty() || version.matches("6\\.\\d+\\.\\d+")); //6.x.x or no version
    }

    public static boolean is700Version(String version)
    {
        return (version.matches("7\\.0\\.0"));
    }

    /**
     * Compares the version with its dots removed as a number: "7.2.0" becomes 720 and gives true,
     * while "6.2.1" becomes 621 and gives false. Anything that is not all digits after removing
     * the dots, including "", gives false.
     */
    public static boolean is720VersionOrNewer(String version)
    {
        //strip the dots so that the version can be compared as a number
        try
        {
            int versionNumber = Integer.parseInt(version.replace(".",""));
            return versionNumber >= 720;
        }
        catch(NumberFormatException e)
        {
            return false;
        }
    }

    public static boolean is74xVersion(String version)
    {
        return (version.matches("7\\.4\\.\\d+")); //7.4.x
    }

    public static boolean is75xVersion(String version)
    {
        return (version.matches("7\\.5\\.\\d+")); //7.5.x
    }

    /**
     * Since && binds tighter than ||, this means 7.5.x with any build, or 7.4.x with build 3.0 or
     * higher: 7.4.1 with build 2.5 gives false, and 7.5.0 with build 0 gives true.
     */
    public static boolean usesIndexDump(String version, float buildNumber)
    {
        return (is75xVersion(version) || is74xVersion(version) && buildNumber >= 3.0);
    }
}
