/*
 * Runs ABAQUS's Python interpreter against a job's result (.odb) file, in two flows that both need
 * init() first so the launcher (Windows only) and the default driver scripts exist. start()
 * resolves the job's directories and .odb and writes runScript.py with one extraction block per
 * output port. It then launches that script through exec() and reads the generated .out file back
 * into the job bean's output-port map. introspect() instead writes odbScript.py, which dumps
 * steps, frames, history regions, field outputs and assembly instances to introspection.xml, and
 * waits for its exit code. The child process and the isKilled flag are shared with killEngine()
 * under the static MUTEX, so a kill that arrives before exec() still stops the run.
 */
package it.velrotix.integration.abaqus.remote;

import it.velrotix.integration.abaqus.job.ABAQUSJobBean;
import it.velrotix.integration.abaqus.props.ABAQUSPort;
import it.velrotix.integration.abaqus.workflow.ABAQUSNode;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;

/**
 * The ABAQUS Engine provides direct access from node to ABAQUS output result
 * files (*.odb)
 */
@SuppressWarnings("rawtypes")
public class ABAQUSIntegration extends IntegrationJob<ABAQUSJobBean> {

	/**
	 * INTROSPECTION_TAG (upper-cased) and PARTS_TAG name elements in the generated introspection
	 * XML.
	 */
	public final static String INTROSPECTION_TAG = "introspection";
	public final static String SIGNATURE_ATTR = "signature";
	public final static String ABAQUS_TAG = "ABAQUSODB";
	public final static String PARTS_TAG = "PARTS";
	public final static String PART_TAG = "PART";
	public final static String FRAMES_TAG = "FRAMES";
	public final static String FRAME_TAG = "FRAME";
	public final static String HISTORY_REGION_TAG = "HR";
	public final static String STEP_TAG = "STEP";
	public final static String ELEMENTSET_TAG = "ELEMENTSET";
	public final static String NODESET_TAG = "NODESET";
	public final static String NAME_ATTR = "NAME";
	public final static String SCALAR_ATTR = "SCALAR";
	/**
	 * Fixed second segment of a port path; getExtractionScript compares against these texts to
	 * choose between the history-region branch and the frames branch. The introspection script
	 * writes the same texts into its names.
	 */
	public final static String HISTORY_REGION_NAME = "History Regions";
	public final static String FRAMES_NAME = "Frames";
	/**
	 * Last segment of a history-output path: time selects column [0] of each data pair, and value
	 * selects column [1].
	 */
	public final static String VALUE_NAME = "value";
	public final static String TIME_NAME = "time";
	
	//icons
	private static final String STEP_ICON_NAME 				= "step";
	/**
	 * Values written to the icon attribute of elements in the introspection XML.
	 */
	private static final String FRAME_ICON_NAME 			= "frame";
	private static final String FIELD_OUTPUT_ICON_NAME 		= "fieldoutput";
	private static final String HR_ICON_NAME 				= "historyoutput";
	private static final String ASSEMBLY_ICON_NAME          = "assembly";
	private static final String COMMON_ICON_NAME            = "common";
	
	/**
	 * File names, inside processDir, for the introspection process's stdout and stderr.
	 */
	private static final String LAUNCHER_OUT_FILENAME = ABAQUSNodeManager
			.getString("abaqus.launcher.out.name");

	private static final String LAUNCHER_ERR_FILENAME = ABAQUSNodeManager
			.getString("abaqus.launcher.err.name");

	/**
	 * Static, so every instance shares one lock; it keeps reads and writes of isKilled and child
	 * in order between killEngine() and exec().
	 */
	private static final Object MUTEX = new Object();

	private static final String XML_OUTPUT_ERROR_LABEL = ABAQUSNodeManager
			.getString("abaqus.error.xml.parsing");

	private static final String CANNOT_KILL_ABAQUS = ABAQUSNodeManager
			.getString("abaqus.error.cannot.kill");
	
	private static final String CANNOT_FIND_CSCRIPT_LABEL = ABAQUSNodeManager
			.getString("abaqus.error.cscript.file");
	
	private static final String USER_DRIVER = ABAQUSNodeManager.getString("abaqus.label.user.driver");
	
	public static final  String DRIVER_WIN_LABEL  = ABAQUSNodeManager.getString("abaqus.win.driver");
	public static final  String DRIVER_UNIX_LABEL  = ABAQUSNodeManager.getString("abaqus.unix.driver");
	
	/**
	 * Log names inside jobLogDir for exec(). The Windows command and the introspection command
	 * also pass these names with an abaqus. prefix, while the Unix run command passes the bare
	 * names.
	 */
	protected final static String STDOUT_FILENAME = ProcIntUtils
			.getString("job.appl.log.out");
	protected final static String STDERR_FILENAME = ProcIntUtils
			.getString("job.appl.log.err");

	// INVARIANTS
	public static final String MAGNITUDE_INVARIANT ="MAGNITUDE";
	public static final String INV3_INVARIANT = "INV3";
	public static final String MAX_INPLANE_PRINCIPAL_INVARIANT = "MAX_INPLANE_PRINCIPAL";
	public static final String MISES_INVARIANT = "MISES";
	public static final String MIN_INPLANE_PRINCIPAL_INVARIANT = "MIN_INPLANE_PRINCIPAL";
	public static final String OUTOFPLANE_PRINCIPAL_INVARIANT = "OUTOFPLANE_PRINCIPAL";
	public static final String MAX_PRINCIPAL_INVARIANT ="MAX_PRINCIPAL";
	public static final String MID_PRINCIPAL_INVARIANT = "MID_PRINCIPAL";
	public static final String MIN_PRINCIPAL_INVARIANT = "MIN_PRINCIPAL";
	public static final String TRESCA_INVARIANT = "TRESCA";
	public static final String PRESS_INVARIANT = "PRESS";
	
	/**
	 * Process of the current run; set by exec() or introspect() and read by killEngine() and
	 * dispose().
	 */
	private NativeProcess child = null;
	private File odbFile = null;
	/**
	 * Kept as a field so that parseVarToTable continues reading the same .out stream that
	 * extractOutputVars opened.
	 */
	private BufferedReader br = null;
	private File jobLogDir;
	private File processDir;
	private File abaqusLauncher;
	private File defaultDriver;
	private File cscriptExe;
	private PrintWriter logOutWriter;
	private PrintWriter logErrWriter;
	/**
	 * Set by killEngine(); start() and exec() check it so that a process created after a kill is
	 * destroyed or never launched.
	 */
	private boolean isKilled = false;
	
	/**
	 * Mutable and public; membership tests on the escaped component decide between an invariant
	 * and a component label.
	 */
	public final static ArrayList<String> INVARIANTS_LIST = new ArrayList<String>();

	static {
		INVARIANTS_LIST.add(MAGNITUDE_INVARIANT);
		INVARIANTS_LIST.add(INV3_INVARIANT);
		INVARIANTS_LIST.add(MAX_INPLANE_PRINCIPAL_INVARIANT);
		INVARIANTS_LIST.add(MISES_INVARIANT);
		INVARIANTS_LIST.add(MIN_INPLANE_PRINCIPAL_INVARIANT);
		INVARIANTS_LIST.add(OUTOFPLANE_PRINCIPAL_INVARIANT);
		INVARIANTS_LIST.add(MAX_PRINCIPAL_INVARIANT);
		INVARIANTS_LIST.add(MID_PRINCIPAL_INVARIANT);
		INVARIANTS_LIST.add(MIN_PRINCIPAL_INVARIANT);
		INVARIANTS_LIST.add(TRESCA_INVARIANT);
		INVARIANTS_LIST.add(PRESS_INVARIANT);
	}
	
	public ABAQUSIntegration() {
		super();

	}

	//////////////////////////////////////////////////////////////////////////
	// Engine interface
	//////////////////////////////////////////////////////////////////////////


	public void init() throws Exception {
		// Must run before the helpers below, because they create their files in getTempDir().
		createTempDir();
		if (ShellEnvironment.isWindowsSystem()) {
			// Only the Windows command line uses the .vbs launcher, so on Unix abaqusLauncher
			// stays null.
			abaqusLauncher = createAbaqusLauncher();
		}
		defaultDriver = createDriver();
		// May be null; setArgs and setABAQUSArg throw FileNotFoundException on Windows when it is
		// missing or unreadable.
		cscriptExe = Resources.getGlobalFile("cscript.exe");
	}

	/**
	 * Release the abaqus.vbs file
	 */
	private File createAbaqusLauncher() {
		File abaqusLauncher = null;
		try {
			// Temp file with a random name, so several jobs sharing the temp dir do not overwrite
			// each other's launcher.
			abaqusLauncher = File.createTempFile("abaquslauncher", ".vbs",
					getTempDir());
			IOUtils.binFileFromInputStream(ABAQUSNodeManager.CLASS_LOADER
					.getResourceAsStream(ABAQUSNode.ABAQUS_LAUNCHER_LABEL),
					abaqusLauncher);
			// Owner-only executable; deleteOnExit removes it when the JVM exits.
			abaqusLauncher.setExecutable(true, true);
			abaqusLauncher.deleteOnExit();

		} catch (IOException e) {
			// Failures are only printed: the method returns null if the temp file could not be
			// created, and the file, possibly incomplete, if only the copy failed.
			e.printStackTrace();
		}
		return abaqusLauncher;
	}

	/**
	 * Copies the bundled .bat (Windows) or .sh (Unix) driver into a temp file. Error handling is
	 * the same as in createAbaqusLauncher, so defaultDriver can be null after init().
	 */
	private File createDriver() {
		File driverFile = null;
		try {
			if (ShellEnvironment.isWindowsSystem()) { // windows
				driverFile = File.createTempFile("abaqusdriver", ".bat", getTempDir());
				IOUtils.binFileFromInputStream(ABAQUSNodeManager.CLASS_LOADER
						.getResourceAsStream(ABAQUSNode.DRIVER_WIN_LABEL),
						driverFile);
			} else { // unix
				driverFile = File.createTempFile("abaqusdriver", ".sh", getTempDir());
				IOUtils.binFileFromInputStream(ABAQUSNodeManager.CLASS_LOADER
						.getResourceAsStream(ABAQUSNode.DRIVER_UNIX_LABEL),
						driverFile);
			}
			driverFile.setExecutable(true, true);
			driverFile.deleteOnExit();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return driverFile;
	}


	/**
	 * Only drops the reference; it does not stop the process, unlike dispose().
	 */
	public void disposeEngine() {
		child = null;
	}

	/**
	 * The flag is set first and under MUTEX, so an exec() that has not yet created its process
	 * will destroy it as soon as it does.
	 */
	public void killEngine() {
		synchronized (MUTEX) {
			this.isKilled = true;
		}
		if (!ShellEnvironment.isWindowsSystem()) { // On unix kill the
													// shell script
			try {

				// On Unix the process is found through the first line of a .pid file in the job
				// directory. When that file is unreadable, nothing is killed and only the flag
				// takes effect.
				File f = new File(this.getJobBean().getJobDir().getPath(), ".pid");
				if (f.canRead()) {
					BufferedReader br = new BufferedReader(new FileReader(f
							.getAbsolutePath()));
					int pid;
					try {
						// The first line must be a decimal integer; a parse failure or an empty
						// file lands in the catch below.
						pid = Integer.parseInt(br.readLine());
					} finally {
						br.close();
					}
					WindowsUtils.killPid(pid);
				}
			} catch (Exception e) {
				// Kill failures are reported on stderr and not rethrown.
				System.err.println(CANNOT_KILL_ABAQUS);
				System.err.println(e.getMessage());
			}
		} else { // On windows kill the child process, windows handle the
					// shell script
			synchronized (MUTEX) {
				// child is null if exec() has not yet run; then the isKilled flag alone stops the
				// run.
				if (child != null && !child.isDone())
					child.destroy();
			}
		}
	}

	/**
	 * Creates the log files anew in jobLogDir (any old content is truncated) with auto-flushing
	 * writers; dispose() closes them.
	 */
	private void exec(ProcessBuilder pb) throws Exception {
		File logOut = new File(jobLogDir, STDOUT_FILENAME);
		File logErr = new File(jobLogDir, STDERR_FILENAME);

		logOutWriter = new PrintWriter(new FileOutputStream(logOut), true);
		logErrWriter = new PrintWriter(new FileOutputStream(logErr), true);

		// Creation and the isKilled check share the lock with killEngine(), so a kill can land
		// either before creation (destroyed here) or after it (destroyed there), but is never
		// lost.
		synchronized (MUTEX) {
			child = new NativeProcess(pb, logOutWriter, logErrWriter);
			if (isKilled)
				child.destroy();
		}
		// Monitoring happens outside the lock so that killEngine() can still acquire MUTEX while
		// the process runs.
		child.monitor(80L);
	}

	/**
	 * Appends the run command to pb and writes runScript.py as a side effect. A user driver from
	 * the job bean is used only if it resolves and is readable; otherwise defaultDriver is used.
	 */
	private void setArgs(ProcessBuilder pb) throws Exception {
		File driverFile = getUriHandler().resolve(
				getJobBean().getDriverFile());

		if (driverFile == null || !driverFile.canRead()) {
			System.out.println("Use default driver: " + defaultDriver.getAbsolutePath());
			driverFile = defaultDriver;
		}
		// Written into processDir, which start() must have set before this call.
		File scriptFile = new File(processDir, "runScript.py");

		if (ShellEnvironment.isWindowsSystem()) { // windows
			if (cscriptExe == null || !cscriptExe.canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL);
			} else {
				// Windows argument order: cscript, //Nologo, launcher, driver, abaqus.bat, python,
				// script, stdout log, stderr log, .pid file.
				pb.command().add(cscriptExe.getCanonicalPath());
				pb.command().add("//Nologo");
				pb.command().add(abaqusLauncher.getCanonicalPath());
				pb.command().add(driverFile.getAbsolutePath()); 
				String abaqusPath = "abaqus.bat"; 
				File globalABAQUS = Resources.getGlobalFile(abaqusPath);
				// A global abaqus.bat resource wins; otherwise the bare name is passed, to be
				// looked up by whatever runs it.
				pb.command().add((globalABAQUS==null)?abaqusPath:globalABAQUS.getCanonicalPath());
				pb.command().add("python");
				pb.command().add(createScript(scriptFile).getAbsolutePath());
				pb.command().add(new File(jobLogDir, "abaqus." + STDOUT_FILENAME).getCanonicalPath());
				pb.command().add(new File(jobLogDir, "abaqus." + STDERR_FILENAME).getCanonicalPath());
				pb.command().add(new File(processDir, ".pid").getAbsolutePath());				
			}
		} else {
			// Unix argument order: driver, abaqus, script, stdout name, stderr name; there is no
			// python word and no .pid path here.
			pb.command().add(driverFile.getAbsolutePath());
			String abaqusPath = "abaqus";
			File globalABAQUS = Resources.getGlobalFile(abaqusPath); 
			pb.command().add((globalABAQUS==null)?abaqusPath:globalABAQUS.getCanonicalPath());					
			pb.command().add(createScript(scriptFile).getAbsolutePath());
			pb.command().add(STDOUT_FILENAME);
			pb.command().add(STDERR_FILENAME);
		}
	}

	/**
	 * Emits a Python 2 script (it uses except X,e, <> and sys.maxint). The script opens the .odb,
	 * writes every port's values to <odb base name>.out in processDir, and exits 1 if any port's
	 * block failed. The other ports' blocks still run and write.
	 */
	private File createScript(File script) throws FileNotFoundException, IOException{
		PrintWriter pw = new PrintWriter(new FileOutputStream( script ));
		try {
		// Backslashes become forward slashes before escaping, so a Windows path needs no doubled
		// separators inside the Python string literal.
		String absPath = processDir.getAbsolutePath()+File.separator+getOutputFileName();
		absPath = absPath.replace('\\','/');
		pw.println( "from odbAccess import *" );
		pw.println( "from abaqusConstants import *" );
		pw.println( "from odbSection import *" );
		pw.println( "import string" );
		pw.println( "import math" );
		pw.println( "import sys, traceback" );
		// The array module chosen here must match the isinstance check that
		// computeCalculationScript emits, which uses the same version test.
		if (ABAQUSNodeManager.getNodePreferences().getABAQUSVersion()<=610)
			pw.println( "import Numeric" );
		else
			pw.println( "import numpy" );
		pw.println( "import os" );
		pw.println( );
		// ex is set to 1 by any port's except block and drives the final exit code.
		pw.println( "ex=0"  );

		// pyEscape keeps quotes and backslashes in the path from ending the Python string literal
		// early.
		pw.println("p=\"" + pyEscape(odbFile.getAbsolutePath().replace('\\','/')) + "\"");
		pw.println("p=p.lstrip()");
		pw.println("p=p.rstrip()");

		pw.println("pOut=\"" + pyEscape(absPath) + "\"");
		pw.println("pOut=pOut.lstrip()");
		pw.println("pOut=pOut.rstrip()");

		pw.println( "odb=openOdb(path=p)" );

		pw.println( "myAssembly=odb.rootAssembly"  );
		pw.println( "name=pOut" ) ;
		pw.println( "outfile=open(name, \"w\")" );


		// Each output port must be an ABAQUSPort, or the cast below throws ClassCastException
		// before the script is complete.
		for (DataPort port : getJobBean().getOutputPorts().keySet()){


			ABAQUSPort abaqusPort = (ABAQUSPort)port;
			getExtractionScript(pw,abaqusPort);
		}
		pw.println( "outfile.close()" );
		pw.println( "odb.close()" );
		// The exit code reaches the driver and then NativeProcess; a failing port therefore shows
		// as exit 1 even though the .out file was written.
		pw.println( "if (ex==1):");
		pw.println( "  sys.exit(1)");
		pw.println( "else:" );
		pw.println( "  sys.exit(0)" );

		} finally {
			pw.close();
		}
		return script;
	}


	/**
	 * Turns a port's semicolon path into an odb query expression plus an optional data column and
	 * component. The path needs at least three segments, or substring(0,-1) throws. Example:
	 * "Step-1;Frames;Frame 3;S;S11" gives odb.steps['Step-1'].frames[3].fieldOutputs['S'] with
	 * component S11.
	 */
	private void getExtractionScript(PrintWriter pw,ABAQUSPort abaqusPort) {
		String path = abaqusPort.getFullPath();
		String column = "";
		String query = "odb.steps['";

		//get PATH
		String step = path.substring(0,path.indexOf(";"));
		// Every quoted name goes through pyEscape, because path segments come from odb keys and
		// may contain quotes.
		query += pyEscape(step) + "']";
		path = path.substring(path.indexOf(";")+1);
		// Any second segment other than the two known names adds nothing past the step, and the
		// rest of the path is then read as the component.
		String firstLevel = path.substring(0,path.indexOf(";"));
		// Path exclude last element
		if (firstLevel.equals(FRAMES_NAME)){

			// The frame index is the text after the first space, so "Frame 3" yields .frames[3]; a
			// non-numeric suffix throws NumberFormatException.
			path = path.substring(path.indexOf(";")+1);
			String frame = path.substring(0,path.indexOf(";"));
			String indexOfFrame = frame.substring(frame.indexOf(" ")+1);
			query += ".frames[" + Integer.parseInt(indexOfFrame.trim()) + "]";

			path = path.substring(path.indexOf(";")+1);
			int index = path.indexOf(";");
			// The field output may be the last segment (no component); index -1 then means the
			// whole rest of the path.
			String fieldOutput = path.substring(0,index==-1?path.length():index);
			query += ".fieldOutputs['" + pyEscape(fieldOutput) + "']";
		}
		else if (firstLevel.equals(HISTORY_REGION_NAME)){
			// Example: "Step-1;History Regions;Node PART-1.5;U1;time" gives .historyRegions['Node
			// PART-1.5'].historyOutputs['U1'].data with column [0].
			path = path.substring(path.indexOf(";")+1);
			String history = path.substring(0,path.indexOf(";"));

			query += ".historyRegions['" + pyEscape(history) + "']";
			path = path.substring(path.indexOf(";")+1);
			String historyOutputs = path.substring(0,path.indexOf(";"));
			query += ".historyOutputs['" + pyEscape(historyOutputs) + "']";

			path = path.substring(path.indexOf(";")+1);
			
			// In this branch the rest of the path is exactly the last segment; for any value other
			// than time or value the query stays without .data.
			if (path.equals(TIME_NAME)){
				query += ".data";
				column = "[0]";
			}  else if (path.equals(VALUE_NAME)) {
				query += ".data";
				column = "[1]";
			} 
		}

		// Last element
		// check if i can jump
		if (path.indexOf(";") == -1) path = "";
		else path = path.substring(path.indexOf(";")+1);

		// When no semicolon is left, indexOf gives -1, and substring(0) returns the whole
		// remaining segment. With no component the path is already empty, so component is "".
		String component = path.substring(path.indexOf(";")+1);
		// A time or value last segment selects a data column, never a component label.
		if (component.equals(VALUE_NAME) || component.equals(TIME_NAME)){

			component = "";
		}
		component = pyEscape(component);
		
	
		// Double ports get a single computed value; any other data class gets the whole vector.
		if (abaqusPort.getDataClass().equals(Double.class))
			computeCalculationScript(pw,abaqusPort,component,query);
		else {
			computeVectorExtractionScript(pw,abaqusPort,column,component,query);
		}
	}

	/**
	 * Emits one try block that writes a header "fullText count" and then count value lines, which
	 * extractOutputVars parses back. An empty result is written as count 1 with NaN, so the Java
	 * side always finds a value.
	 */
	private void computeVectorExtractionScript(PrintWriter pw,ABAQUSPort abaqusPort,String column,String component,String query){
		String fullText = pyEscape(abaqusPort.getFullText());

		// Checked as a bare identifier because it is emitted unquoted, upper-cased, as an ABAQUS
		// constant in getSubset(position=...).
		String position = pyIdentifier(abaqusPort.getPosition());

		String region = pyEscape(abaqusPort.getRegion());
		String nodeSet = pyEscape(abaqusPort.getNodeSet());
		String elementSet = pyEscape(abaqusPort.getElementSet());

		pw.println();
		pw.println("try:");

		pw.println(" vector= "+ query);

		// "noselection" means no filter. An element set takes precedence over a node set, and with
		// neither the whole instance is used.
		if (!"noselection".equals(region)){	
			pw.println(" myRegion = myAssembly.instances['" + region + "']");

			if (!"noselection".equals(elementSet))
				pw.println(" vector = vector.getSubset(region=myRegion.elementSets['" + elementSet + "'])");
			else if (!"noselection".equals(nodeSet))
				pw.println(" vector = vector.getSubset(region=myRegion.nodeSets['" + nodeSet + "'])");
			else 
				pw.println(" vector = vector.getSubset(region=myRegion)");
		}

		if (!"noselection".equals(position))
			pw.println(" vector = vector.getSubset(position="+position.toUpperCase()+")");

		// Cases: a non-invariant label gives componentLabel=...; an invariant name gives
		// invariant=NAME. No component and no column reads .data of each value. No component with
		// a column (history data) writes vector[i][column] directly.
		if (!"".equals(component) && !INVARIANTS_LIST.contains(component)){
			pw.println(" vector = vector.getScalarField(componentLabel='" + component + "')");
			component = ".data";
		} else if (INVARIANTS_LIST.contains(component)) {
			pw.println(" vector = vector.getScalarField(invariant=" + component + ")");
			component = ".data";
		} else if ("".equals(component) && "".equals(column)) {
			component = ".data";
		}

		// History data already is a list of pairs; only field outputs need .values.
		if ("".equals(column))
			pw.println(" vector = vector.values");
		pw.println(" if len(vector)!=0:");
		pw.println("  outfile.write(\"" + fullText+"\"+\" \"+str(len(vector))+\"\\n\")");
		pw.println("  dataVet=\"\"");
		pw.println("  for i in range(0,len(vector)):");
		// For history data this is vector[i][0] or vector[i][1]; for a scalar field it is
		// vector[i].data.
		pw.println("   dataVet=str(vector[i]" + column+component+")");
		pw.println("   if dataVet==\"None\":");
		pw.println("    dataVet=\"NaN\"");
		pw.println("   outfile.write(dataVet + \"\\n\")");

		// Empty selection still writes one NaN so the port gets a value instead of the
		// missing-value error.
		pw.println(" else: ");
		pw.println("  outfile.write(\"" + fullText+"\"+\" \"+str(1)+\"\\n\")");
		pw.println("  outfile.write(\"NaN\"+ \"\\n\")");

		// Prints the traceback to the process's stderr and flags failure, but lets the following
		// port blocks run.
		pw.println("except Exception,e:");
		pw.println("  traceback.print_exc(file=sys.stderr)");
		pw.println("  ex=1");	
	}

	/**
	 * Emits a block that reduces the selection to one value: a lookup at a given element, node or
	 * integration point, or max, min or mean. It always writes one header line and then the
	 * values, in the same format as the vector version. An operation outside these four emits no
	 * output, so extractOutputVars later reports the port as missing.
	 */
	private void computeCalculationScript(PrintWriter pw,ABAQUSPort abaqusPort,String component,String query){
		String fullText = pyEscape(abaqusPort.getFullText());

		String position = pyIdentifier(abaqusPort.getPosition());
		String operation = abaqusPort.getOperation();

		String region = pyEscape(abaqusPort.getRegion());
		String nodeSet = pyEscape(abaqusPort.getNodeSet());
		String elementSet = pyEscape(abaqusPort.getElementSet());

		// Compared as strings against labels in the odb, so 12 matches elementLabel 12.
		int indexOfElement = abaqusPort.getIndexOfElement();
		int indexOfNode =  abaqusPort.getIndexOfNode();
		int integrationPoint = abaqusPort.getIntegrationPoint();

		pw.println();
		pw.println("try:");

		pw.println(" result=\"NaN\"");

		pw.println(" vector= "+ query);
		// Unlike the vector case, the position subset is always emitted, so a position of
		// noselection or null is not handled here.
		pw.println(" vector = vector.getSubset(position="+position.toUpperCase()+")");

		if (!"noselection".equals(region)){	
			pw.println(" myRegion = myAssembly.instances['" + region + "']");

			if (!"noselection".equals(elementSet))
				pw.println(" vector = vector.getSubset(region=myRegion.elementSets['" + elementSet + "'])");
			else if (!"noselection".equals(nodeSet))
				pw.println(" vector = vector.getSubset(region=myRegion.nodeSets['" + nodeSet + "'])");
			else 
				pw.println(" vector = vector.getSubset(region=myRegion)");
		}
		if (!"".equals(component) && !INVARIANTS_LIST.contains(component))
			pw.println(" vector = vector.getScalarField(componentLabel='" + component + "')");
		else if (INVARIANTS_LIST.contains(component)) {
			pw.println(" vector = vector.getScalarField(invariant=" + component + ")");
		}
		component = ".data";
		pw.println(" vector = vector.values");

		// Lookup mode: scans for the first value whose labels match the port's indices for the
		// chosen position and breaks there; with no match, result stays "NaN".
		if (operation.equals("noselection")){

			pw.println(" for i in range(0,len(vector)):");
			// Compared before upper-casing, so positions are expected in lower case, e.g.
			// integration_point matches on both elementLabel and integrationPoint.
			if (position.equals("centroid"))
				pw.println("  if str(vector[i].elementLabel)==\""+indexOfElement+"\":");
			else if (position.equals("element_nodal"))
				pw.println("  if str(vector[i].elementLabel)==\""+indexOfElement+"\" and str(vector[i].nodeLabel)==\"" + indexOfNode+ "\":");
			else if (position.equals("nodal"))
				pw.println("  if str(vector[i].nodeLabel)==\"" +indexOfNode+ "\":");
			else if (position.equals("integration_point"))
					pw.println("  if str(vector[i].elementLabel)==\""+indexOfElement+"\" and str(vector[i].integrationPoint)==\"" + integrationPoint + "\":");
			pw.println("   result = vector[i]" + component );
			pw.println("   break"); 
			// A tensor or vector component without a scalar field yields an array; each element is
			// then written on its own line, with the array length as the count.
			if (ABAQUSNodeManager.getNodePreferences().getABAQUSVersion()<=610) 
				pw.println(" if isinstance(result,Numeric.ArrayType):");
			else
				pw.println(" if isinstance(result,numpy.ndarray):");

			// Count equals len(result), so extractOutputVars stores a double[] when it is greater
			// than 1.
			pw.println("  outfile.write(\"" + fullText+"\"+\" \"+str(len(result))+\"\\n\")");
			pw.println("  for i in range(0,len(result)):");
			pw.println("   outfile.write(str(result[i])+\"\\n\")");
			pw.println("   if result==\"None\":");
			pw.println("    result=\"NaN\"");
			pw.println( " else:" );
			pw.println("  outfile.write(\"" + fullText+"\"+\" \"+str(1)+\"\\n\")");
			pw.println("  result = str(result)");
			pw.println("  if result==\"None\":");
			pw.println("   result=\"NaN\"");
			pw.println("  outfile.write(result+\"\\n\")");
		} else if (operation.equals("max")) {
			// The sentinel stays unchanged when every value is None or the selection is empty; the
			// check below then writes NaN instead.
			pw.println(" max=-sys.maxint");
			pw.println(" for i in range (0,len(vector)):");
			pw.println("  if str(vector[i]"+component+")<>\"None\":");
			pw.println("   if vector[i]"+component+"> max:");
			pw.println("    max=vector[i]"+component);

			// Example: values None, 2.0 and 5.0 skip the None and give max 5.0, written as count 1
			// followed by "5.0".
			pw.println(" if str(max) == str(-sys.maxint):");
			pw.println("  max=\"NaN\"");
			pw.println(" else: ");
			pw.println("  max=str(max)");

			pw.println(" outfile.write(\"" + fullText+"\"+\" \"+str(1)+\"\\n\")");
			pw.println(" outfile.write(str(max)+\"\\n\")");

		}
		else if (operation.equals("min")) {
			pw.println(" min=sys.maxint");
			pw.println(" for i in range (0,len(vector)):");
			pw.println("  if str(vector[i]"+component+")<>\"None\":");
			pw.println("   if vector[i]"+component+"< min:");
			pw.println("    min=vector[i]"+component);

			pw.println(" if str(min) == str(sys.maxint):");
			pw.println("  min=\"NaN\"");
			pw.println(" else: ");
			pw.println("  min=str(min)");

			pw.println(" outfile.write(\"" + fullText+"\"+\" \"+str(1)+\"\\n\")");
			pw.println(" outfile.write(str(min)+\"\\n\")");
		}
		else if (operation.equals("mean")) {
			// Any None value makes the whole mean NaN and stops the loop.
			pw.println(" mean=0");
			pw.println(" for i in range (0,len(vector)):");
			pw.println("  if str(vector[i]"+component+")==\"None\":");
			pw.println("    mean=\"NaN\"");
			pw.println("    break");
			pw.println("  mean=mean+vector[i]"+component);

			// After a full loop i is len(vector)-1, so i+1 is the count; e.g. 2, 4 and 6 give 12/3
			// = 4. An empty vector leaves mean 0 and falls to NaN.
			pw.println(" if str(mean)!=\"NaN\" and len(vector)!=0:");
			pw.println("  mean=mean / (i+1)");
			pw.println(" else :");
			pw.println("  mean = \"NaN\"");

			pw.println(" outfile.write(\"" + fullText+"\"+\" \"+str(1)+\"\\n\")");
			pw.println(" outfile.write(str(mean)+\"\\n\")");
		}
		// Same failure handling as the vector block: traceback to stderr, ex=1, continue with the
		// next port.
		pw.println("except Exception, e:");
		pw.println("  traceback.print_exc(file=sys.stderr)");
		pw.println("  ex=1");
	}

	/**
	 * Fills output ports from <odb base>.out. Each header line holds fullText (ending at its first
	 * ']') and a row count, and the value lines that follow are read by parseVarToTable. Only
	 * ports whose map value is still null are filled, and the first matching port wins. If two
	 * ports share a fullText, successive headers therefore fill them in order.
	 */
	private void extractOutputVars() throws Exception {
		String line = "";
		File outFile = new File(processDir, getOutputFileName());
		// Open and parse abaqusOutput file in processDir
		try {
			br = new BufferedReader(new FileReader(outFile));

			line = br.readLine();
			while (line != null){

				// Only lines containing '[' are treated as headers; lines for unmatched headers
				// are skipped one by one.
				int index  = line.indexOf('[');
				if (index!=-1){

					int lastIndex = line.indexOf(']');
					// Example: "Disp[U1] 3" gives name "Disp[U1]" and 3 rows; the name must end at
					// the first ']' to match a port's fullText.
					String variableName = line.substring(0,lastIndex+1);
					String rowLines = line.substring(lastIndex+1).trim();
					int rows = Integer.parseInt(rowLines);

					for (DataPort port : getJobBean().getOutputPorts().keySet()){

						if (getJobBean().getOutputPorts().get(port)==null) {
							if (((ABAQUSPort)port).getFullText().equals(variableName)){
								parseVarToTable(rows,(ABAQUSPort)port);
								break;
							}
						}
					}
				}
				line = br.readLine();
			}
		} catch (Exception e) {
            // Any read or parse error is reported with the .out path and rethrown; finally still
            // closes the reader.
            System.err.println(XML_OUTPUT_ERROR_LABEL + ": "  +  outFile.getAbsolutePath());
            throw e;
		} finally {
			if (br != null)
				br.close();
		}
		// Every port must have received a value; one without causes the job to fail here.
		for (DataPort port : getJobBean().getOutputPorts().keySet()){

			if (getJobBean().getOutputPorts().get(port)==null)
				throw new Exception("Missing value for " + ((ABAQUSPort)port).getFullText());
		}
	}


	/**
	 * Reads exactly r lines for r > 1, and one line otherwise, from the shared reader. A count
	 * above 1 always gives double[]. A single value gives a Double for Double ports and double[1]
	 * otherwise. "NaN" lines parse to Double.NaN.
	 */
	private void parseVarToTable(int r,ABAQUSPort abaqusPort) throws Exception{
		if (r>1) {
			double[] val = new double[r];
			for (int i = 0; i<r;i++) {
				String value = br.readLine();
				val[i]= Double.parseDouble(value);
			}
			getJobBean().getOutputPorts().put(abaqusPort, val);
		} else if (abaqusPort.getDataClass()==Double.class){
			getJobBean().getOutputPorts().put(abaqusPort, Double.parseDouble(br.readLine()));
		} else {
			double[] val = new double[1];
			val[0]=Double.parseDouble(br.readLine());
			getJobBean().getOutputPorts().put(abaqusPort,val );
		}

	}

	/**
	 * "model.odb" gives "model.out"; the .odb name must contain a dot, or substring throws.
	 */
	private String getOutputFileName() {
		return odbFile.getName().substring(0,odbFile.getName().lastIndexOf('.')) + ".out";
	}

	/**
	 * Escapes for a quoted Python string: backslash and both quote kinds get a backslash, and
	 * control characters and DEL become \xNN. Example: a'b becomes a\'b. Other characters pass
	 * unchanged, and null stays null.
	 */
	private static String pyEscape(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f) {
				sb.append(String.format("\\x%02x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Rejects anything that is not a plain identifier, e.g. "integration_point" passes and "a b"
	 * throws; null passes through.
	 */
	private static String pyIdentifier(String s) {
		if (s != null && !s.matches("[A-Za-z_][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Invalid position: " + s);
		return s;
	}
	/**
	 * The path setters resolve job URIs through the job's URI handler; both start() and
	 * introspect() call them before any script is written.
	 */
	public void setJobLogDir(URI jobLogDir) throws Exception {
		this.jobLogDir = getUriHandler().resolve(jobLogDir);
	}

	/**
	 * @param processDir
	 *            the processDir to set
	 */
	public void setProcessDir(URI processDir) throws Exception {
		this.processDir = getUriHandler().resolve(processDir);
	}

	public void setOdbFile(URI odbFile) throws Exception {
		this.odbFile = getUriHandler().resolve(odbFile);
	}


	/**
	 * Order matters: the directories and the .odb must be resolved before setArgs, because it
	 * writes the script using processDir and odbFile. Returns 0 even when the run was skipped
	 * because of a kill; a run failure surfaces as an exception.
	 */
	public int start() throws Exception {

		setProcessDir(getJobBean().getJobDir());
		setJobLogDir(getJobBean().getJobLogDir());
		setOdbFile(getJobBean().getOdbFile());

		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(processDir);
		setArgs(pb);
		// Resolved again only to log which user driver setArgs picked up.
		File driverFile = getUriHandler().resolve(
				getJobBean().getDriverFile());

		if (driverFile!=null && driverFile.canRead()) {
			System.out.println(USER_DRIVER + ": " +  driverFile.getAbsolutePath());
		}

		// A kill before this point skips both the process and result parsing; a later kill is
		// handled inside exec().
		if (!isKilled){
			exec(pb);
			extractOutputVars();
		}
		return 0;
	}


	/**
	 * Destroys the process even if it has finished, and closes the exec() log writers;
	 * introspect() closes its own writers.
	 */
	public void dispose() throws Exception {

		if (child != null) {
			try {
				child.destroy();
			} catch (Exception e) {
				System.err.println(e);
			}
		}
		if (logOutWriter != null) {
			logOutWriter.close();
		}
		if (logErrWriter != null) {
			logErrWriter.close();
		}
	}


	/**
	 * Reports true unconditionally; it does not consult child.
	 */
	public boolean isAlive() {
		return true; // TODO: implement with NativeProcess
	}

	
	public void kill() throws Exception {
		killEngine();
	}

	/**
	 * Writes odbScript.py and polls every 100 ms until the process ends, returning its exit value.
	 * It needs init() for the driver and launcher. Unlike exec(), it neither checks isKilled nor
	 * takes MUTEX. On interrupt the process is destroyed and the InterruptedException rethrown.
	 */
	public int introspect() throws Exception {

		setProcessDir(getJobBean().getJobDir());
		setJobLogDir(getJobBean().getJobLogDir());
		setOdbFile(getJobBean().getOdbFile());

		File script = new File(processDir, "odbScript.py");
		File introTempFile = new File(processDir, "introspection.xml");
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(processDir);
		// Writes the introspection script and builds the command before any process is started.
		setABAQUSArg(pb, script, introTempFile);

		PrintWriter pwOut = new PrintWriter(new File(processDir,
				LAUNCHER_OUT_FILENAME));
		PrintWriter pwErr = new PrintWriter(new File(processDir,
				LAUNCHER_ERR_FILENAME));
		child = new NativeProcess(pb, pwOut, pwErr);
		while (!child.isDone()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				child.destroy();
				throw ex;
			}
		}

		pwOut.close();
		pwErr.close();

		// Writers are closed before reading the exit value, so the launcher logs are complete by
		// then.
		return child.getExitValue();
	}

	/**
	 * Same driver fallback and Windows command shape as setArgs, but running the introspection
	 * script.
	 */
	private void setABAQUSArg(ProcessBuilder pb, File script, File results)
	throws FileNotFoundException, IOException {

		File driverFile = getUriHandler().resolve(
				getJobBean().getDriverFile());
		
		if (driverFile == null || !driverFile.canRead()){
			System.out.println("Use default driver: " + defaultDriver.getAbsolutePath());
			driverFile = defaultDriver;
		}
		File introScript = createIntrospectionScript(script, results);
		
		if (ShellEnvironment.isWindowsSystem()) { // windows
			if (cscriptExe == null || !cscriptExe.canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL);
			} else {
				pb.command().add(cscriptExe.getCanonicalPath());
				pb.command().add("//Nologo");
				pb.command().add(abaqusLauncher.getCanonicalPath());
				pb.command().add(driverFile.getAbsolutePath()); 
				String abaqusPath = "abaqus.bat"; 
				File globalABAQUS = Resources.getGlobalFile(abaqusPath); 
				pb.command().add((globalABAQUS==null)?abaqusPath:globalABAQUS.getCanonicalPath());
				pb.command().add("python");
				pb.command().add(introScript.getAbsolutePath());
				pb.command().add(new File(jobLogDir, "abaqus." + STDOUT_FILENAME).getCanonicalPath());
				pb.command().add(new File(jobLogDir, "abaqus." + STDERR_FILENAME).getCanonicalPath());
				pb.command().add(new File(processDir, ".pid").getAbsolutePath());
			}
		} else {
			pb.command().add(driverFile.getAbsolutePath());
			String abaqusPath = "abaqus"; 
			File globalABAQUS = Resources.getGlobalFile(abaqusPath); 
			pb.command().add((globalABAQUS==null)?abaqusPath:globalABAQUS.getCanonicalPath());
			pb.command().add(introScript.getAbsolutePath());
			// On Unix this passes full log paths in jobLogDir with the abaqus. prefix, unlike
			// setArgs, which passes bare names.
			pb.command().add(new File(jobLogDir, "abaqus." + STDOUT_FILENAME).getCanonicalPath());
			pb.command().add(new File(jobLogDir, "abaqus." + STDERR_FILENAME).getCanonicalPath());
		}
	}

	/**
	 * Emits Python 2 that builds an XML tree and writes it to results. The tree holds steps and,
	 * under each, a History Regions branch (region, then output, then time/value parameters) and a
	 * Frames branch ("Frame j", then field outputs, then component and invariant parameters), plus
	 * a PARTS list of instances with their element and node sets. Each name and fullpath attribute
	 * is the semicolon-joined path that getExtractionScript parses.
	 */
	private File createIntrospectionScript(File script, File results)
	throws FileNotFoundException, IOException {

		PrintWriter pw = new PrintWriter(new FileOutputStream(script));

		pw.println("from odbAccess import *");
		pw.println("from abaqusConstants import *");
		pw.println("from odbSection import *");
		pw.println("import xml.dom.minidom");
		pw.println("import string");
		pw.println("import sys");

		
		// Forward slashes plus pyEscape keep the path valid inside the single-quoted literal.
		String odbName = odbFile.getAbsolutePath();
		odbName = odbName.replace('\\','/');
		pw.println("odb=openOdb(path='" + pyEscape(odbName) + "')");
		pw.println("stepElements={}");
		pw.println("frameElements={}");
		pw.println("fieldOutputNames={}");
		pw.println("fieldOutputDescription={}");
		pw.println("fieldOutputIsComplex={}");
		pw.println("fieldOutputType={}");
		pw.println("fieldOutputValidInvariants={}");
		pw.println("fieldOutputComponentLabels={}");
		pw.println("foInv={}");
		pw.println("foComp={}");

		pw.println("myAssembly = odb.rootAssembly");

		pw.println("doc = xml.dom.minidom.Document()");
		// The root element takes the upper-cased INTROSPECTION_TAG; the step tree hangs under
		// OUTPUT_INTRO.
		pw.println("introElement=doc.createElement(\"" + INTROSPECTION_TAG.toUpperCase() + "\")");
		pw.println("introElement.setAttribute(\"name\",\"" + pyEscape(odbFile.getName()) + "\")");
		pw.println("abaqusfo=doc.createElement(\"OUTPUT_INTRO\")");
		pw.println("abaqusParts=doc.createElement(\""+PARTS_TAG+"\")");
		pw.println("doc.appendChild(introElement)");
		pw.println("introElement.appendChild(abaqusfo)");
		pw.println("abaqusfo.setAttribute(\"name\",\"" + pyEscape(odbFile.getName()) + "\")");
		pw.println("for i in range (0, len(odb.steps.keys())):");
		pw.println("  stepElements[i]=odb.steps.keys()[i]");
		pw.println( "  nameStep=\"ELEMENT\"");
		pw.println( "  step=doc.createElement(nameStep)");
		pw.println( "  abaqusfo.appendChild(step)");
		// childNodes[i] is step i only because step elements are the sole children appended to
		// abaqusfo, in loop order.
		pw.println( "  abaqusfo.childNodes[i].setAttribute(\"name\",str(stepElements[i]))");
		pw.println( "  abaqusfo.childNodes[i].setAttribute(\"icon\",\"" + STEP_ICON_NAME + "\")");
		pw.println( "  abaqusfo.childNodes[i].setAttribute(\"id\",str(i))");
		// The History Regions branch is added only when the step has regions.
		pw.println( "  if len(odb.steps[stepElements[i]].historyRegions.keys())>0:");
		pw.println( "   history=doc.createElement(\"ELEMENT\")");
		pw.println( "   history.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\")");
		pw.println( "   history.setAttribute(\"icon\",\"" + HR_ICON_NAME + "\")");
		pw.println( "   history.setAttribute(\"label\",\"" + HISTORY_REGION_NAME + "\")");
		pw.println( "   abaqusfo.childNodes[i].appendChild(history)");
		pw.println( "   for x in range(0,len(odb.steps[stepElements[i]].historyRegions.keys())):");
		pw.println( "    hrElement=odb.steps[stepElements[i]].historyRegions.keys()[x]");
		// Label is the key text after the first space, e.g. "Node PART-1.5" gives space 4 and
		// label "PART-1.5"; the full key stays in the name.
		pw.println( "    space= hrElement.find(\' \')");
		pw.println( "    reg=hrElement[0:space]");
		pw.println( "    regionName= hrElement[space+1:len(hrElement)]");
		pw.println( "    region=doc.createElement(\"ELEMENT\")");
		pw.println( "    region.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\" + ';' + str(hrElement))");
		pw.println( "    region.setAttribute(\"icon\",\"" + ASSEMBLY_ICON_NAME + "\")");
		pw.println( "    region.setAttribute(\"label\",str(regionName))");
		pw.println( "    history.appendChild(region)");
		pw.println( "    for w in range(0,len(odb.steps[stepElements[i]].historyRegions[hrElement].historyOutputs.keys())):");
		pw.println( "      historyOutputElement=odb.steps[stepElements[i]].historyRegions[hrElement].historyOutputs.keys()[w]");
		pw.println( "      val=odb.steps[stepElements[i]].historyRegions[hrElement].historyOutputs[str(historyOutputElement)].data");
		pw.println( "      length=len(val)");
		pw.println( "      hrOutputElement=odb.steps[stepElements[i]].historyRegions[hrElement].historyOutputs.keys()[w]");
		pw.println( "      description=odb.steps[stepElements[i]].historyRegions[hrElement].historyOutputs.values()[w].description");

		pw.println( "      hroElement=doc.createElement(\"ELEMENT\")");
		pw.println( "      hroElement.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\" + ';' + str(hrElement) + ';' + hrOutputElement)");
		pw.println( "      hroElement.setAttribute(\"icon\",\"" + HR_ICON_NAME + "\")");
		pw.println( "      hroElement.setAttribute(\"label\",hrOutputElement)");
		pw.println( "      hroElement.setAttribute(\"DESCRIPTION\",str(description))");
		pw.println( "      hroElement.setAttribute(\"id\",str(w))");
		// history.childNodes[x] is region x because regions are appended in the same order as x.
		pw.println( "      history.childNodes[x].appendChild(hroElement)");

		// Each history output gets a time and a value leaf, both with the data length as LENGTH;
		// their names end in the segments that getExtractionScript maps to columns [0] and [1].
		pw.println( "      nameTime=\"" + TIME_NAME + "\"");
		pw.println( "      time=doc.createElement(\"PARAMETER\")");
		pw.println( "      time.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\" + ';' + str(hrElement) + ';' + hrOutputElement + ';' + str(nameTime))");
		pw.println( "      time.setAttribute(\"icon\",\"" + COMMON_ICON_NAME + "\")");
		pw.println( "      time.setAttribute(\"fullpath\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\" + ';' + str(hrElement) + ';' + hrOutputElement + ';' + str(nameTime))");
		pw.println( "      time.setAttribute(\"label\",str(nameTime))");
		pw.println( "      time.setAttribute(\"LENGTH\",str(length))");
		pw.println( "      time.setAttribute(\"datatype\",\"vector\")");
		pw.println( "      hroElement.appendChild(time)");

		pw.println( "      nameValue=\"" + VALUE_NAME + "\"");
		pw.println( "      value=doc.createElement(\"PARAMETER\")");
		pw.println( "      value.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\" + ';' + str(hrElement) + ';' + hrOutputElement + ';' + str(nameValue))");
		pw.println( "      value.setAttribute(\"icon\",\"" + COMMON_ICON_NAME + "\")");
		pw.println( "      value.setAttribute(\"fullpath\",str(stepElements[i]) + ';' + \"" + HISTORY_REGION_NAME + "\" + ';' + str(hrElement) + ';' + hrOutputElement + ';' + str(nameValue))");
		pw.println( "      value.setAttribute(\"label\",str(nameValue))");
		pw.println( "      value.setAttribute(\"LENGTH\",str(length))");
		pw.println( "      value.setAttribute(\"datatype\",\"vector\")");
		pw.println( "      hroElement.appendChild(value)");
		// The Frames branch is added only when the step has frames.
		pw.println( "  if len(odb.steps[stepElements[i]].frames)>0:");
		pw.println( "   frames=doc.createElement(\"ELEMENT\")");
		pw.println( "   frames.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\")");
		pw.println( "   frames.setAttribute(\"icon\",\"" + FRAME_ICON_NAME + "\")");
		pw.println( "   frames.setAttribute(\"label\",\"" + FRAMES_NAME + "\")");
		pw.println( "   abaqusfo.childNodes[i].appendChild(frames)");
		pw.println( "   for j in range(0,len(odb.steps[stepElements[i]].frames)):");
		pw.println( "    frameElements[j]=odb.steps[stepElements[i]].frames[j]");
		pw.println( "    frame=doc.createElement(\"ELEMENT\")");
		pw.println( "    frames.appendChild(frame)");
		// "Frame j" is the exact form that getExtractionScript parses, taking the number after the
		// space as the frames index.
		pw.println( "    nFrame=\"Frame \"+str(j)");
		pw.println( "    frame.setAttribute(\"id\",str(j))");
		pw.println( "    frame.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame))");
		pw.println( "    frame.setAttribute(\"icon\",\"" + FRAME_ICON_NAME + "\")");
		pw.println( "    frame.setAttribute(\"label\",str(nFrame))");
		// The fieldOutput* dictionaries are reused across frames and keyed by k, so only entries
		// of the current frame are read.
		pw.println( "    for k in range(0,len(frameElements[j].fieldOutputs.values())):");
		pw.println( "      fieldOutputNames[k]=frameElements[j].fieldOutputs.values()[k].name");
		pw.println( "      fieldOutputValidInvariants[k]=frameElements[j].fieldOutputs.values()[k].validInvariants");
		pw.println( "      fieldOutputComponentLabels=frameElements[j].fieldOutputs.values()[k].componentLabels");
		// A field output with invariants or components becomes an ELEMENT to expand; one with
		// neither becomes a selectable PARAMETER itself.
		pw.println( "      if (len(fieldOutputValidInvariants[k])>0 or len(fieldOutputComponentLabels)>0):");
		pw.println( "        fname=doc.createElement(\"ELEMENT\")");
		pw.println( "      else:");
		pw.println( "        fname=doc.createElement(\"PARAMETER\")");
		pw.println( "        fname.setAttribute(\"datatype\",\"scalar;vector\")");
		pw.println( "      frame.appendChild(fname)");
		pw.println( "      fname.setAttribute(\"id\",str(k))");
		pw.println( "      fname.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame) + ';' + str(fieldOutputNames[k]))");
		pw.println( "      fname.setAttribute(\"icon\",\""+FIELD_OUTPUT_ICON_NAME+"\")");
		pw.println( "      fname.setAttribute(\"fullpath\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame) + ';' + str(fieldOutputNames[k]))");
		pw.println( "      fname.setAttribute(\"label\",str(fieldOutputNames[k]))");
		pw.println( "      fieldOutputDescription[k]=frameElements[j].fieldOutputs.values()[k].description");
		pw.println( "      fname.setAttribute(\"DESCRIPTION\",str(fieldOutputDescription[k]))");
		pw.println( "      fieldOutputIsComplex[k]=frameElements[j].fieldOutputs.values()[k].isComplex");
		pw.println( "      fname.setAttribute(\"ISCOMPLEX\",str(fieldOutputIsComplex[k]))");
		pw.println( "      fieldOutputType[k]=frameElements[j].fieldOutputs.values()[k].type");
		pw.println( "      fname.setAttribute(\"TYPE\",str(fieldOutputType[k]))");
		// One PARAMETER per component label, whose name appends the label as the last path
		// segment.
		pw.println( "      if len(fieldOutputComponentLabels)>0:");
		pw.println( "            for t in range(0,len(fieldOutputComponentLabels)):");
		pw.println( "              val=odb.steps[stepElements[i]].frames[j].fieldOutputs.values()[k].values");
		pw.println( "              length=len(val)");
		pw.println( "              component=doc.createElement(\"PARAMETER\")");
		pw.println( "              component.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame) + ';' + str(fieldOutputNames[k]) + ';' + str(fieldOutputComponentLabels[t]))");
		pw.println( "              component.setAttribute(\"icon\",\""+ COMMON_ICON_NAME + "\")");
		pw.println( "              component.setAttribute(\"fullpath\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame) + ';' + str(fieldOutputNames[k]) + ';' + str(fieldOutputComponentLabels[t]))");
		pw.println( "              component.setAttribute(\"label\",str(fieldOutputComponentLabels[t]))");
		pw.println( "              component.setAttribute(\"LENGTH\",str(length))");
		pw.println( "              component.setAttribute(\"TYPE\",str(fieldOutputType[k]))");
		pw.println( "              component.setAttribute(\"datatype\",\"scalar;vector\")");
		pw.println( "              fname.appendChild(component)");

		// One PARAMETER per valid invariant, whose name appends the invariant text as the last
		// path segment.
		pw.println( "      if len(fieldOutputValidInvariants[k])>0:   ");
		pw.println( "        val=odb.steps[stepElements[i]].frames[j].fieldOutputs.values()[k].values");
		pw.println( "        length=len(val)");

		pw.println( "        for s in range(0,len(fieldOutputValidInvariants[k])):");
		pw.println( "          foInv[s]=fieldOutputValidInvariants[k][s]");
		pw.println( "          inv=doc.createElement(\"PARAMETER\")");
		pw.println( "          inv.setAttribute(\"LENGTH\",str(length))");
		pw.println( "          inv.setAttribute(\"TYPE\",str(fieldOutputType[k]))");
		pw.println( "          inv.setAttribute(\"name\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame) + ';' + str(fieldOutputNames[k]) + ';' + str(foInv[s]))");
		pw.println( "          inv.setAttribute(\"icon\",\"" + COMMON_ICON_NAME + "\")");
		pw.println( "          inv.setAttribute(\"fullpath\",str(stepElements[i]) + ';' + \"" + FRAMES_NAME + "\" + ';' + str(nFrame) + ';' + str(fieldOutputNames[k]) + ';' + str(foInv[s]))");
		pw.println( "          inv.setAttribute(\"label\",str(foInv[s]))");
		pw.println( "          inv.setAttribute(\"datatype\",\"scalar;vector\")");
		pw.println( "          id=frameElements[j].frameId");
		pw.println( "          fname.appendChild(inv)");

		pw.println( "      if len(fieldOutputValidInvariants[k])==0:");
		pw.println( "        id=frameElements[j].frameId");
		pw.println( "        val=odb.steps[stepElements[i]].frames[j].fieldOutputs.values()[k].values");
		pw.println( "        length=len(val)");
		pw.println( "introElement.appendChild(abaqusParts)");
		// The PARTS list is built after the step tree; it gives the instance, element-set and
		// node-set names that ports use as region filters.
		pw.println( "for i in range (0,len(myAssembly.instances)):");
		pw.println( "  namePart=\"PART\"");
		pw.println( "  part=doc.createElement(namePart)");
		pw.println( "  part.setAttribute(\"NAME\",str(myAssembly.instances.keys()[i]))");
		pw.println( "  abaqusParts.appendChild(part)");
		pw.println( "  myRegion=myAssembly.instances[myAssembly.instances.keys()[i]]");
		pw.println( "  for j in range (0, len(myRegion.elementSets)):");
		pw.println( "   nameElementSet=\"ELEMENTSET\"");
		pw.println( "   elSets = doc.createElement(nameElementSet)");
		pw.println( "   elSets.setAttribute(\"NAME\",str(myRegion.elementSets.keys()[j]))");
		pw.println( "   part.appendChild(elSets)");
		pw.println( "  for k in range (0, len(myRegion.nodeSets)):");
		pw.println( "   nameNodeSet=\"NODESET\"");
		pw.println( "   nodeSets = doc.createElement(nameNodeSet)");
		pw.println( "   nodeSets.setAttribute(\"NAME\",str(myRegion.nodeSets.keys()[k]))");
		pw.println( "   part.appendChild(nodeSets)");

		// Forward slashes plus pyEscape keep the results path valid inside the Python string
		// literal.
		String path = results.getCanonicalPath();
		path = path.replace('\\','/');
		pw.println("name=\"" + pyEscape(path) + "\"");
		pw.println("outfile=open(name, \"wb\")");
		// Binary mode is used because toprettyxml with an encoding returns encoded UTF-16 bytes.
		pw.println("outfile.write(doc.toprettyxml(encoding='utf-16'))");
		pw.println("odb.close()");
		pw.println("outfile.close()");

		pw.close();
		return script;
	}
}
