/*
 * Drives SpaceClaim on Windows through an extracted driver executable, for both a model-variation
 * job and an introspection run. init extracts the driver. start and introspect then resolve the
 * job directory and model file and launch SpaceClaim with the driver's open command. start writes
 * the inputs to in.xml and runs the job command, while introspect runs the introspection command.
 * Each driver call is a Win32Process polled every 80 ms until done, and its exit value is mapped
 * to an exception message. The SpaceClaim pid, read from a .pid file in processDir, is shared by
 * the launch, job, dispose and kill paths.
 */
package it.velrotix.integration.spaceclaim.remote;

import it.velrotix.integration.spaceclaim.job.SpaceClaimJobBean;
import it.velrotix.integration.spaceclaim.props.SpaceClaimPort;
import it.velrotix.integration.spaceclaim.workflow.SpaceClaimNode;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Port;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SpaceClaimIntegration extends IntegrationJob<SpaceClaimJobBean> {

	/**
	 * Driver exit values: 0 is success and -2 is a model-variation failure. The launch also treats
	 * -3 as no license, and getExitValue yields -100 when the value can't be read.
	 */
	public static final int SUCCESFULL_STATUS = 0;
	public static final int MODEL_VARIATION_ERROR_STATUS = -2;
	public static final int GENERIC_ERROR_STATUS = -1;
	private static final String INTROSPECTION_START_LABEL = SpaceClaimNodeManager.getString("spaceclaim.intro.message.start");
	private static final String SAVE_INTROSPECTION_LABEL = SpaceClaimNodeManager.getString("spaceclaim.intro.message.xml.save");
	private static final String INTRO_DIR_LABEL = SpaceClaimNodeManager.getString("spaceclaim.intro.message.temp.dir");
	private static final String ERROR_SETTING_INPUT_PARAMETER = SpaceClaimNodeManager.getString("spaceclaim.job.error.set_input");
	private static final String MESSAGE_LICENSE_ERROR = SpaceClaimNodeManager.getString("spaceclaim.job.error.license");
	private static final String MESSAGE_LICENSE_ATTEMPTS = SpaceClaimNodeManager.getString("spaceclaim.job.error.attempts");
	public static final String SAVE_INTROSPECTION_ERROR_LABEL = SpaceClaimNodeManager.getString("spaceclaim.intro.error.xml.save");
	public static final String ERROR_CANNOT_KILL_SPACECLAIM = SpaceClaimNodeManager.getString("spaceclaim.job.error.cannot_kill_spaceclaim");
	public static final String ERROR_KILL = SpaceClaimNodeManager.getString("spaceclaim.job.error.kill");
	public static final String ERROR_MISSING_PID = SpaceClaimNodeManager.getString("spaceclaim.job.error.missingpid");
	public static final String ERROR_NOLICENSE = SpaceClaimNodeManager.getString("spaceclaim.job.error.nolicense");
	public static final String ERROR_LAUNCHING = SpaceClaimNodeManager.getString("spaceclaim.job.error.launching");
	public static final String ERROR_MODELVARIATION_DIMENSION = SpaceClaimNodeManager.getString("spaceclaim.job.error.modelvariation.dimensions");
	public static final String ERROR_MODELVARIATION_GENERIC = SpaceClaimNodeManager.getString("spaceclaim.job.error.modelvariation.generic");
	private static final String KILL_JOB_WARNING = SpaceClaimNodeManager.getString("spaceclaim.job.kill.warning");
	public static final String DVI_FILE = SpaceClaimNodeManager.getString("spaceclaim.dvi.client");
	
	private File dviFile, modelFile;
	private String version;
	private File workingDir;
	private int exitStatus;
	private ExtProcess child;
	private Win32Process w32process;

	private Document document;
	private boolean isKilled;
	/**
	 * -1 means the SpaceClaim pid isn't known yet. isAlive reports true as soon as it holds
	 * anything else.
	 */
	private int scPid = -1;
	private ArrayList<Port> outputPorts;
	private String exportFormats;
	private File processDir;
	
	private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
	/**
	 * US symbols keep the decimal separator a dot whatever the default locale, with at most ten
	 * fraction digits; for example 2.5 formats as 2.5 and 4.0 as 4.
	 */
	public static final DecimalFormat format = new DecimalFormat("###.##########", US_DFS);

	/**
	 * Must run before any driver call, because every command line starts with the path of dviFile.
	 */
	@Override
	public void init() throws Exception {
		createTempDir();
		dviFile = createDriver();
	}

	/**
	 * Extracts the bundled driver executable into the temp directory
	 */
	private File createDriver() throws Exception {
		// The resource name comes from the localized string DVI_FILE. The copy is made executable
		// for its owner only and is removed when the JVM exits.
		File driver = File.createTempFile("dvi", ".exe", getTempDir());
		IOUtils.binFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(DVI_FILE), driver);
		driver.setExecutable(true, true);
		driver.deleteOnExit();
		return driver;
	}

	/**
	 * Sets the folder that holds in.xml and the introspection and job logs; any resolve failure is
	 * rethrown wrapped.
	 */
	public void setWorkingDir(URI processURI) throws Exception{
		try {
			workingDir = getUriHandler().resolve(processURI);
			System.out.println(INTRO_DIR_LABEL + " " + LogHandler.LogFormatter.getHTMLAnchor(workingDir, true));
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Runs the driver's introspection command against the running instance (scPid) and the model
	 * file, so setWorkingDir, the launch and setModel must come first. The model path and the
	 * signature are both passed inside single quotes.
	 */
	private void execIntroProcess(String signature) throws Exception {
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(workingDir);
		File logOut = new File(workingDir, "out.txt");
		File logErr = new File(workingDir, "err.txt");

		pb.command().add(dviFile.getAbsolutePath());
		pb.command().add("introspection");
		pb.command().add("-pid=" + scPid);
		pb.command().add("-m='" + modelFile.getAbsolutePath() + "'");
		pb.command().add("-signature='" + signature + "'");
		w32process = new Win32Process(pb, logOut, logErr);
		w32process.launch();

		// Waits in 80 ms steps; an interrupt is printed and the wait goes on.
		while (w32process.isDone() == false) {
			try {
				Thread.sleep(80);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		
		// If the launch left no pid, the .pid file is read again now that the driver has run.
		if (scPid == -1){
			scPid = getSCPid();
		}
	}

	/**
	 * Starts SpaceClaim through the driver's open command, adding -sa when visible is true. Once a
	 * pid is known, a further call returns at once, so later steps reuse the same instance.
	 */
	private void execSpaceClaimLaunch(boolean visible) throws Exception {
		if (scPid != -1) return;
		scPid = getSCPid();
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(processDir);
		File logOut = new File(processDir, "launch_out.txt");
		File logErr = new File(processDir, "launch_err.txt");
		pb.command().add(dviFile.getAbsolutePath());
		pb.command().add("open");
		if (visible) {
			pb.command().add("-sa");
		}
		w32process = new Win32Process(pb, logOut, logErr);
		w32process.launch();

		while (w32process.isDone() == false) {
			try {
				Thread.sleep(80);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// A zero exit must leave a readable pid file, otherwise the launch fails with
		// ERROR_MISSING_PID. -3 maps to ERROR_NOLICENSE, and any other value, -100 included, maps
		// to ERROR_LAUNCHING.
		int exitCode = getExitValue();
		if (exitCode == SUCCESFULL_STATUS){
			scPid = getSCPid();
			if (scPid == -1) throw new Exception (ERROR_MISSING_PID);
			return;
		} else if (exitCode == -3){
			throw new Exception(ERROR_NOLICENSE); 
		} else {
			throw new Exception(ERROR_LAUNCHING);
		}
	}
	
	/**
	 * Runs the driver's job command on the model with the export formats from setExportFormats and
	 * the pid of the launched instance. It runs in workingDir, where setInputVariables has written
	 * in.xml.
	 */
	private void execSpaceClaimModelVariation() throws Exception {
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(workingDir);
		File logOut = new File(workingDir, "run_out.txt");
		File logErr = new File(workingDir, "run_err.txt");
		
		pb.command().add(dviFile.getAbsolutePath());
		pb.command().add("job");
		System.err.println(modelFile.getAbsolutePath());
		pb.command().add("-m='" + modelFile.getAbsolutePath()+"'");
		pb.command().add("-export_formats=" + exportFormats);
		pb.command().add("-pid=" + scPid);
		w32process = new Win32Process(pb, logOut, logErr);
		w32process.launch();

		// Unlike the other wait loops, an interrupt here restores the thread's interrupt flag and
		// ends the run by rethrowing.
		while (w32process.isDone() == false) {
			try {
				Thread.sleep(80);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				Thread.currentThread().interrupt();
				throw ie;
			}
		}
		System.err.println("end of run");
		// kill sets isKilled and kills the driver, which ends the wait above, so a killed run
		// reports ERROR_KILL before its exit value is looked at.
		if (isKilled) {
			throw new Exception(ERROR_KILL);
		}
		int exitVal = getExitValue();
		// MODEL_VARIATION_ERROR_STATUS is reported as a dimension error.
		if (exitVal == SUCCESFULL_STATUS) {
			// ok execution
			return;
		} else if (exitVal == MODEL_VARIATION_ERROR_STATUS ) {
			throw new Exception(ERROR_MODELVARIATION_DIMENSION);
		} else {
			throw new Exception(ERROR_MODELVARIATION_GENERIC);
		}
	}

	/**
	 * Sends the driver's kill command for scPid. When the pid isn't known, the pid file is read
	 * first, and if it still isn't known the call fails with ERROR_MISSING_PID.
	 */
	private void execSpaceClaimDispose() throws Exception {
		if (scPid == -1){
			scPid = getSCPid();
		}
		if (scPid == -1) throw new Exception (ERROR_MISSING_PID);
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(processDir);

		File logOut = new File(processDir, "dispose_out.txt");
		File logErr = new File(processDir, "dispose_err.txt");
		pb.command().add(dviFile.getAbsolutePath());
		pb.command().add("kill");
		pb.command().add("-pid=" + scPid);
		w32process = new Win32Process(pb, logOut, logErr);
		w32process.launch();

		while (w32process.isDone() == false) {
			try {
				Thread.sleep(80);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Returns the exit value of the last driver process, or -100 if reading it throws, which
	 * includes the case where no driver has run yet.
	 */
	public int getExitValue() throws Exception{
 		try {
			return this.w32process.getExitValue();
		} catch (Exception e) {
		} 
		return -100;
	}

	
	/**
	 * Reads the first line of .pid in processDir as the SpaceClaim pid. A missing or unreadable
	 * file gives -1, while an empty file or non-numeric text makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getSCPid() throws Exception{
		String s = null;
		BufferedReader in = null;
		FileReader inputFile = null;
		try {
			File pidFile = new File(processDir, ".pid");
			inputFile = new FileReader(pidFile);
			in = new BufferedReader(inputFile);
			s = in.readLine();
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				if (inputFile != null)
					inputFile.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Integer.parseInt(s);
	}

	/**
	 * This method should be implemented for the integration to internal steps
	 * release
	 */
	@Override
	public void dispose() throws Exception{
		// Asks the driver to close SpaceClaim. If that fails and a pid is known, the process is
		// killed directly by pid, and failures are printed rather than rethrown.
		System.out.println("Dispose server pid:" + scPid);		
		// exe dispose
		try {
			System.out.println("executing dispose");
			execSpaceClaimDispose();
			System.out.println("after dispose");
		} catch (Exception e) {
			e.printStackTrace();
			if (scPid == -1) {
				System.err.println(ERROR_CANNOT_KILL_SPACECLAIM);
			} else {
				// try by pid
				try {
					System.out.println("Killing by pid");
					WindowsUtils.killPid(scPid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} 
		System.out.println("clean up " + (w32process != null ? w32process.getPID() : "") + " " + ( w32process == null));
	}

	@Override
	public void kill() {
		// Set first, so a running execSpaceClaimModelVariation sees it once its driver dies and
		// throws ERROR_KILL.
		isKilled = true;
		try {
			if (w32process != null) {
				w32process.kill();
				w32process.cleanUp();
				if (!w32process.isWinJobSystem())
					System.out.println(KILL_JOB_WARNING);
				System.err.println("kill dvi.exe " + getExitValue());
			}
			// When the pid isn't known, the .pid file is read once more. If it is still -1,
			// SpaceClaim can't be killed and only a message is printed.
			if (scPid == -1){
				scPid = getSCPid();
				System.err.println("non avevo il pid ma adesso si.. killo, spero");
			}
			if (scPid == -1) {
				System.err.println(ERROR_CANNOT_KILL_SPACECLAIM);
			} else {
				System.err.println("killo by pid " + scPid);
				WindowsUtils.killPid(scPid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("serial")
	public class LicenseException extends Exception {
		public LicenseException(String message) {
			super(message);
		}
	}

	public void runCheckLicense() throws Exception {
	}

	private boolean isSuccesfull() {
		return exitStatus == SUCCESFULL_STATUS;
	}

	/**
	 * @param signature
	 *            The signature of the remote integration
	 * @throws Exception
	 *             Generic {@link Exception}
	 */
	public void createXMLIntro(String signature) throws Exception {
		try {
			System.out.println(INTROSPECTION_START_LABEL);
			execIntroProcess(signature);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Sets the input parameters
	 * 
	 * @param inputPorts
	 *            The list of input parameters
	 * @param preferredUnit
	 *            The unit of the input values
	 * @throws Exception
	 *             Generic {@link Exception}
	 */
	public void setInputVariables(HashMap<DataPort, Object> inputPorts, String preferredUnit) throws Exception {
		// Writes in.xml into workingDir as a Groups root with one Group per input port, carrying
		// the port id as Moniker, the port name and the formatted value. Each key must be a
		// SpaceClaimPort with a non-null type, and preferredUnit must be non-null.
		FileOutputStream fos = null;
		try {
			File inDst  = new File(workingDir, "in.xml");
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		    document = documentBuilder.newDocument();
		    
		    Element rootElement = document.createElement("Groups");
		    document.appendChild(rootElement);
		    for (DataPort dataPort : inputPorts.keySet()) {
		    		SpaceClaimPort port = (SpaceClaimPort) dataPort;
		    		Object valueObj = inputPorts.get(dataPort);
		    		String moniker = port.getId();
		    		Element group = document.createElement("Group");
		    		group.setAttribute("Moniker", moniker);
		    		group.setAttribute("Name", port.getName());
		    		// Count values are rounded to a whole number, so 3.6 is written as 4; the
		    		// value must be a Double for the cast to succeed.
		    		if (port.getType().equals("Count")){
		    			group.setAttribute("Value", format.format(Math.round((double) valueObj)));
		    		} else {
		    			// Values are divided by 1000 only when preferredUnit equals
		    			// UNIT_MILLIMETERS, so 2500 is written as 2.5. Any other unit is written
		    			// as given.
		    			if (preferredUnit.equals(SpaceClaimNode.UNIT_MILLIMETERS)){
		    				Double doubleValue = (Double) valueObj;
		    				valueObj = doubleValue/1000;
		    			} 
		    			group.setAttribute("Value", format.format(valueObj));
		    		}
		    		rootElement.appendChild(group);
		    }
		    
		    // A default Transformer copies the DOM to the file, and the stream is closed in
		    // finally whether or not the transform succeeds.
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource source = new DOMSource(document);

		    fos = new FileOutputStream(inDst);
		    StreamResult result = new StreamResult(fos);

			transformer.transform(source, result);
		} catch (Exception e) {
			System.err.println(ERROR_SETTING_INPUT_PARAMETER + " " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new Exception(e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	public void setModel(URI model) throws Exception {
		try {
			modelFile = getUriHandler().resolve(model);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Reads the show-app preference to choose a visible or hidden instance and sets processDir,
	 * where the pid file and launch logs live. It must run before anything calls getSCPid.
	 */
	public void launchSpaceClaim(URI processDirURI) throws Exception {
		try {
			boolean visible = SpaceClaimNodeManager.getNodePreferences().isShowApp();
			processDir = getUriHandler().resolve(processDirURI);
			execSpaceClaimLaunch(visible);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void runProcess() throws Exception {
		execSpaceClaimModelVariation();
	}

	/**
	 * Job path. workingDir and processDir both resolve from the job directory, so in.xml, the logs
	 * and the .pid file share one folder. The return value is always 0, and failures come back as
	 * exceptions.
	 */
	public int start() throws Exception {
		setWorkingDir(this.getJobBean().getJobDir());
		setModel(this.getJobBean().getModelFile());
		launchSpaceClaim(this.getJobBean().getJobDir());
		setInputVariables(this.getJobBean().getInputPorts(), this.getJobBean().getPreferredUnit());
		setExportFormats(this.getJobBean().getExportFormats());
		runProcess();
		return 0;
	}

	@Override
	public boolean isAlive() {
		if (scPid != -1) return true;
		return false;
	}

	@Override
	public int introspect() throws Exception {
		setWorkingDir(this.getJobBean().getJobDir());
		launchSpaceClaim(this.getJobBean().getJobDir());
		setModel(this.getJobBean().getModelFile());
		createXMLIntro(this.getJobBean().getIntrospectionSignature());
		return 0;
	}
		
	/**
	 * Must be set before runProcess, since the value goes on the job command line as
	 * -export_formats.
	 */
	public void setExportFormats(String exportFormats) {
		this.exportFormats = exportFormats;
	}

	
}
