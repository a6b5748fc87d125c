/*
 * Workflow node holding the settings for an external model file: its URI, charset, line
 * termination, sub-assembly flag, application key, license-check retries and interval, maximum
 * cycles and version. The XMLElement constructor reads each setting with a default, and
 * toXMLElement writes them back under the same attribute keys, so the two must change together.
 * validate adds errors for a missing model file and for connected data nodes that lack a named
 * port. The other methods give driver and introspection file paths in the user data directory, the
 * accepted data types and icons.
 */
package it.velrotix.integration.gtsuite.workflow;

import it.velrotix.integration.gtsuite.parser.GTSuiteXMLParser;
import it.velrotix.integration.gtsuite.props.GTSuitePort;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.gtsuite.workflow.swing.GTSuiteGNodeEditor;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class GTSuiteNode extends ExitApplicationNode {

	public static final ImageIcon ICON16 = GTSuiteNodeManager
			.getIcon("gtsuite.icon.16");
	public static final ImageIcon ICON24 = GTSuiteNodeManager
			.getIcon("gtsuite.icon.24");
	public static final ImageIcon ICON36 = GTSuiteNodeManager
			.getIcon("gtsuite.icon.36");
	public static final ImageIcon ICON48 = GTSuiteNodeManager
			.getIcon("gtsuite.icon.48");
	private static final String MISSING_GTSUITE_PARAMETERS = GTSuiteNodeManager
			.getString("gtsuite.error.parameter");

	public static final String PREFIX = "GTSuite";

	public static final String APPLICATION_ATTR = "application";

	public static final String CHARSET_ATTR = "charset";

	public static final String TERMINATION_ATTR = "termination";

	public static final String MODEL_ATTR = "model";

	public static final String INTRO_SUBASSEMBLIES_ATTR = "introSubAssemblies";
	
	public static final String VERSION_ATTR = "version";

	public static final String USE_LICENSE_CHECK_ATTR = "useCheckLicense";
	public static final String RETRIES_LICENSE_CHECK_ATTR = "retriesCheckLicense";
	public static final String INTERVAL_LICENSE_CHECK_ATTR = "intervalCheckLicense";
	public static final String INTERVAL_SIMULATION_CYCLES_ATTR = "maxSimulationCycles";
	
	private static final String CHARSET_NOT_SUPPORTED = GTSuiteNodeManager
			.getString("gtsuite.error.charset.unsupported");

	private static final String ILLEGAL_CHARSET = GTSuiteNodeManager
			.getString("gtsuite.error.charset.illegal");

	public static final String US_ASCII = "US-ASCII";

	/**
	 * Integer keys stored in the application attribute. DEFAULT_KEY applies when none is set.
	 */
	public static final Integer DEFAULT_KEY = new Integer(-1);
	public static final Integer GTPOWER_KEY = new Integer(1);
	public static final Integer GTDRIVE_KEY = new Integer(8);
	public static final Integer GTVTRAIN_KEY = new Integer(5);
	public static final Integer GTCRANK_KEY = new Integer(7);
	public static final Integer GTCOOL_KEY = new Integer(3);
	public static final Integer GTFUEL_KEY = new Integer(4);

	/**
	 * Null until set. While it is null, no model attribute is written.
	 */
	private URI modelFile;

	/**
	 * Defaults to true both here and when the XML attribute is missing.
	 */
	private boolean introSubAssemblies = true;

	/**
	 * Used when the XML has no charset attribute. setCharset only accepts names the JVM supports.
	 */
	private String charset = US_ASCII;

	/**
	 * Defaults to the line separator of the running platform.
	 */
	private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

	/**
	 * Chosen once at class load, according to the operating system.
	 */
	public static final String EDIT_GTSUITE_COMMAND = ShellEnvironment
			.isWindowsSystem() ? "gtise.bat" : "gtise";

	private Integer application = DEFAULT_KEY;
	
	/**
	 * The license-check settings default to off and zero, and round-trip through the XML
	 * attributes of the same names.
	 */
	private boolean useLicenseCheck = false;
	private int retriesLicenseCheck = 0;
	private int intervalLicenseCheck = 0;

	public static final String INTROSPECTION_FILE_NAME = "introspection.xml";
	
	public static final String DRIVER_NAME_WIN = "gtsuitedriver.bat";
	public static final String DRIVER_NAME_UNIX = "gtsuitedriver.sh";
	public static final String XML_TEMPLATE_FILE_NAME = "template_library.xml";
	
	public static final String DRIVER_RESOURCE_WIN = GTSuiteNodeManager
			.getString("gtsuite.driver.win");

	public static final String DRIVER_EXPORT_WIN = GTSuiteNodeManager
			.getString("gtsuite.driver.win.export");

	public static final String DRIVER_RESOURCE_UNIX = GTSuiteNodeManager
			.getString("gtsuite.driver.unix");

	public static final String GTSUITE_WIN_FILENAME = GTSuiteNodeManager
	        .getString("gtsuite.win.application.gtsuite");
	
	public static final String GTSUITE_UNIX_FILENAME = GTSuiteNodeManager
	        .getString("gtsuite.unix.application.gtsuite");

	/**
	 * Null means the version is not yet known. The XML constructor then tries to read it from the
	 * model file.
	 */
	private String version = null;
	public static final String VERSION_KEYWORK = "Version:";
	
	/**
	 * Stored under the maxSimulationCycles attribute, with a default of 0.
	 */
	private int maxCycles;
	
	public GTSuiteNode(WorkflowGeometry geom, int nodeNumber, int x, int y) {

		super(geom, PREFIX, nodeNumber, x, y);
		// Only this constructor calls setUseGrid(true).
		setUseGrid(true);
	}

	public GTSuiteNode(WorkflowGeometry geom, XMLElement element)
			throws IllegalArgumentException {

		super(geom, element);
		
		if (element.getStringAttribute(MODEL_ATTR) != null) {
			modelFile = NodeFileURIHandler.fromString(element.getStringAttribute(MODEL_ATTR));
		}
		
		// Each attribute falls back to a default when absent, so XML without these keys still
		// loads.
		termination = element.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
		
		charset = element.getStringAttribute(CHARSET_ATTR, US_ASCII);
				
		introSubAssemblies = element.getBooleanAttribute(
				INTRO_SUBASSEMBLIES_ATTR, true);

		application = element.getIntegerAttribute(APPLICATION_ATTR, DEFAULT_KEY);

		useLicenseCheck = element.getBooleanAttribute(USE_LICENSE_CHECK_ATTR, false);
		retriesLicenseCheck = element.getIntAttribute(RETRIES_LICENSE_CHECK_ATTR, 0);
		intervalLicenseCheck = element.getIntAttribute(INTERVAL_LICENSE_CHECK_ATTR, 0);
		
		maxCycles = element.getIntAttribute(INTERVAL_SIMULATION_CYCLES_ATTR, 0);
		
		version = element.getStringAttribute(VERSION_ATTR, null);
		
		// A stored version attribute wins. Only when it is absent and the resolved model file is
		// readable is the version read from the model through GTSuiteXMLParser.
		File model = getUriHandler().resolve(modelFile);
		if (version == null && model != null && model.canRead())
			version = GTSuiteXMLParser.readVersion(model);
		
		
	}
	
	/**
	 * Returns the driver path in the user data directory without creating the file. On systems
	 * other than Windows it also tries to mark the file executable, which has no effect if the
	 * file is absent.
	 */
	public File getCustomDriverFile() {
		if (ShellEnvironment.isWindowsSystem()) {
			return new File(getUsrDataDir(), DRIVER_NAME_WIN);
		}
		File driver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
		driver.setExecutable(true);
		return driver;
	}

	// GETTER & SETTER --------------------------------------------------------

	public void setCharset(String charset) throws IllegalArgumentException {

		// An illegal name raises IllegalCharsetNameException and an unsupported name fails
		// isSupported. Both become an IllegalArgumentException with a message from
		// GTSuiteNodeManager. A null name gets IllegalArgumentException from Charset itself. In
		// every failing case the field keeps its old value.
		try {
		
			if (!Charset.isSupported(charset))
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
		} catch(IllegalCharsetNameException e) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}
		
		this.charset = charset;
		
	}

	public String getCharset() {

		return charset;
	}

	public boolean isIntroSubAssemblies() {

		return introSubAssemblies;
	}

	public Integer getApplication() {

		return application;
	}

	public void setIntroSubAssemblies(boolean introSubAssemblies) {

		this.introSubAssemblies = introSubAssemblies;
	}
	
	public void setApplication(Integer application) {

		this.application = application;
	}
	

	public void setTermination(LineSeparator termination) {

		this.termination = termination;

	}
	
	public LineSeparator getTermination() {

		return termination;
	}

	public XMLElement toXMLElement() {

		// Writes the same keys that the XML constructor reads. Version and model are left out when
		// null, so a reload falls back to reading the version from the model.
		XMLElement element = super.toXMLElement();
		element.setAttribute(CHARSET_ATTR, getCharset());
		element.setEnumAttribute(TERMINATION_ATTR, getTermination());
		element.setBooleanAttribute(INTRO_SUBASSEMBLIES_ATTR, isIntroSubAssemblies());
		element.setIntAttribute(APPLICATION_ATTR, getApplication());
		element.setBooleanAttribute(USE_LICENSE_CHECK_ATTR, useLicenseCheck);
		element.setIntAttribute(RETRIES_LICENSE_CHECK_ATTR, retriesLicenseCheck);
		element.setIntAttribute(INTERVAL_LICENSE_CHECK_ATTR, intervalLicenseCheck);
		element.setIntAttribute(INTERVAL_SIMULATION_CYCLES_ATTR, maxCycles);
		if(version != null) element.setStringAttribute(VERSION_ATTR, version);

		if (modelFile != null) {
			element.setStringAttribute(MODEL_ATTR, modelFile.toString());
		}

		return element;
	}

	/**
	 * Changes the model, then calls the inherited invalidate(). The stored version is left as it
	 * is.
	 */
	public void setModel(URI modelFile) {

		this.modelFile = modelFile;

		invalidate();
	}

	public URI getModelFile() {
		return modelFile;
	}

	/**
	 * Each DataNode on the other input connector needs a port with a non-blank name, and each
	 * one on the other output connector a named port. Otherwise one logic error is added per node.
	 */
	public void validate(LogicValidator validator) {
		super.validate(validator);

		checkFileExistance(modelFile, validator, GTSuiteGNodeEditor.MODEL_LABEL);

		// Only DataNode neighbours are checked. Ports on the input side are read as GTSuitePort,
		// and ports on the output side only as NamePort.
		for (Node node : getInNodes(getOtherInputConnector())) {			
			if(node instanceof DataNode) {
				GTSuitePort port = (GTSuitePort) getPort(1,node.getIdObj());
				// A name that is empty or only whitespace fails in the same way as a missing port.
				if (port == null
						|| port.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_GTSUITE_PARAMETERS + ": "
							+ node.getName(), this);
				}
			}
		}
		
		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if(node instanceof DataNode) {
				NamePort port = (NamePort) getPort(3,node.getIdObj());
				if (port == null
						|| port.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_GTSUITE_PARAMETERS + ": "
							+ node.getName(), this);
				}
			}
		}
	}
	

	private boolean existsFile(File file) { 
		
		for (Node inNode : getInNodes()) {
			if (inNode instanceof FileNode) {
				ArrayList<String> filesList = ((FileNode) inNode).getDesignFiles();
				for(String df : filesList) {
					if (file.getName().equals(df)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Matches the exact class. Inputs may be a single Double or a double[], and outputs may also
	 * be a double[][].
	 */
	public boolean acceptInputData(Class<?> inputClass) {
		return inputClass == Double.class || inputClass == double[].class;
	}

	public boolean acceptOutputData(Class<?> outputClass) {
		return outputClass == Double.class || outputClass == double[].class
				|| outputClass == double[][].class;
	}

	/**
	 * Returns the path only. The file is not created here.
	 */
	public File getIntrospectionFile() {
		return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
	}

	
	public ImageIcon getIcon(int size) {

		// Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon.
		switch (size) {
		case 16:
			return ICON16;
		case 24:
			return ICON24;

		case 36:
			return ICON36;

		case 48:
			return ICON48;
		}

		return ICON24;
	}
	
	

	public boolean useLicenseCheck() {
		return useLicenseCheck;
	}

	public int getRetriesLicenseCheck() {
		return retriesLicenseCheck;
	}

	public int getIntervalLicenseCheck() {
		return intervalLicenseCheck;
	}

	public void setUseLicenseCheck(boolean useLicenseCheck) {
		this.useLicenseCheck = useLicenseCheck;
	}

	public void setRetriesLicenseCheck(int retriesLicenseCheck) {
		this.retriesLicenseCheck = retriesLicenseCheck;
	}

	public void setIntervalLicenseCheck(int intervalLicenseCheck) {
		this.intervalLicenseCheck = intervalLicenseCheck;
	}
	
	public String getVersion() {
		return version;
	}

	/**
	 * A version set here overrides any version read from the model, and it is written to the XML
	 * when non-null.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	public int getMaxCycles() {
		return maxCycles;
	}

	/**
	 * Saved to the XML under the maxSimulationCycles attribute.
	 */
	public void setMaxCycles(int maxCycles) {
		this.maxCycles = maxCycles;
	}
}
