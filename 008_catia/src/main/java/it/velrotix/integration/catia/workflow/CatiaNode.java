/*
 * Defines a workflow node that configures one run of an external application: a model document, an
 * optional macro, four variable names, a charset, a line terminator and a set of boolean export,
 * capture and analysis flags. A node is either created fresh with defaults or rebuilt from an
 * XMLElement, and toXMLElement writes the same attribute names back, so the constructor and the
 * serializer must stay in step. validate reports setup problems to a LogicValidator: the platform,
 * missing files, and the port names on DataNode connections. File locations such as the driver and
 * introspection files are resolved under the node's user data directory.
 */
package it.velrotix.integration.catia.workflow;

import it.velrotix.integration.catia.props.CatiaPort;
import it.velrotix.integration.catia.workflow.library.CatiaNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Extends ExitApplicationNode, which supplies geometry, connectors, ports, grid use and the user
 * data directory that the methods below rely on.
 */
public class CatiaNode extends ExitApplicationNode {

	/**
	 * Port names found in this set make validate report an illegal variable name, on both the
	 * input and the output side.
	 */
	private static final HashSet<String> RESERVED_WORDS = new HashSet<>();

	/**
	 * Loaded once when the class is initialised, from resource keys; getIcon chooses among these
	 * four and falls back to the 24-pixel one.
	 */
	public static final ImageIcon ICON16 = CatiaNodeManager.getIcon("catia.icon.16");
	public static final ImageIcon ICON24 = CatiaNodeManager.getIcon("catia.icon.24");
	public static final ImageIcon ICON36 = CatiaNodeManager.getIcon("catia.icon.36");
	public static final ImageIcon ICON48 = CatiaNodeManager.getIcon("catia.icon.48");

	/**
	 * Default variable names, used both as field initialisers for new nodes and as fallbacks when
	 * an XML element lacks the matching attribute.
	 */
	private static final String APPL_PWD = "APPL_PWD";
	private static final String DESIGN_ID = "DESIGN_ID";
	private static final String VELROTIX_USER = "VELROTIX_USER";
	private static final String PROJECT_NAME = "PROJECT_NAME";

	private static final String MISSING_CATIA_PARAMETERS = CatiaNodeManager.getString("catia.error.missing.address.param");
	private static final String ILLEGAL_VAR_NAME = CatiaNodeManager.getString("catia.error.illegal.name.iovar");

	private static final String ILLEGAL_OS = CatiaNodeManager.getString("catia.error.illegal.os");

	/**
	 * Base name of the driver script; getDriverFile adds the Unix or Windows suffix.
	 */
	public static final String DRIVER_FILE_NAME = "catiadriver";
	public static final String DRIVER_SUFFIX_UNIX = ".sh";    //$NON-NLS-1$
	public static final String DRIVER_SUFFIX_WIN = ".bat";  //$NON-NLS-1$

	/**
	 * Attribute names are the persisted format: the XML constructor reads and toXMLElement writes
	 * exactly these keys, so renaming one makes saved workflows lose that setting.
	 */
	public static final String XML_INTROSPECTION_TAG = "introspection";
	public static final String DOCUMENT_ATTR = "document";
	public static final String DEBUG_ATTR = "debug";
	public static final String MACRO_ATTR = "macro";
	public static final String STORE_IN_DIR_ATTR = "storeindir";

	public static final String KEEP_ALIVE_ATTR = "keepalive";
	public static final String RELATIVE_ATTR = "relative";

	// Compute Structure Analysis  attribute
	public static final String STRUCTURE_ANALYSIS_ATTR = "structureAnalysis";

	/**
	 * XML keys for the four variable names; they stay private because only this class reads and
	 * writes them.
	 */
	private static final String CWD_VAR_ATTR = "cwd";
	private static final String ID_VAR_ATTR = "idvar";
	private static final String USER_VAR_ATTR = "uservar";
	private static final String PRJ_VAR_ATTR = "prjvar";

	// attribute of checkboxes for export components

	public static final String EXPORT_3DMAP_ATTR = "export3dmap";
	public static final String EXPORT_CGR_ATTR = "exportcgr";
	public static final String EXPORT_IGS_ATTR = "exportigs";
	public static final String EXPORT_MODEL_ATTR = "exportmodel";
	public static final String EXPORT_SESSION_ATTR = "exportsession";
	public static final String EXPORT_STL_ATTR = "exportstl";
	public static final String EXPORT_STP_ATTR = "exportstp";
	public static final String EXPORT_TXT_ATTR = "exporttxt";
	public static final String EXPORT_VPS0_ATTR = "exportvps0";
	public static final String EXPORT_WRL_ATTR = "exportwrl";

	// attribute of checkboxes for capturing images
	public static final String CAPTURE_CGM_ATTR = "capturecgm";
	public static final String CAPTURE_EMF_ATTR = "captureemf";
	public static final String CAPTURE_TIFF_ATTR = "capturetiff";
	public static final String CAPTURE_TIFF_GS_ATTR = "capturetiffgs";
	public static final String CAPTURE_BMP_ATTR = "capturebmp";
	public static final String CAPTURE_JPEG_ATTR = "capturejpeg";
	// attribute for Sequential Optimization
	public static final String ANALYSIS_SEQUENTIAL_ATTR = "analysissequential";

	public static final String DRIVER_UNIX_LABEL = CatiaNodeManager.getString("macro.unix.driver");
	public static final String DRIVER_WIN_RESOURCE = CatiaNodeManager.getString("cnext.win.driver");
	public static final String SLEEP_SCRIPT = CatiaNodeManager.getString("catia.script.sleep");
	public static final String SLEEP_SCRIPT_PREFIX = CatiaNodeManager.getString("catia.sleep.script.name.prefix");
	public static final String SLEEP_SCRIPT_SUFFIX = CatiaNodeManager.getString("catia.sleep.script.name.suffix");
	public static final String PREFIX = "Catia";

	/**
	 * Both stay null until set; toXMLElement omits a null one, and the XML constructor leaves it
	 * null when the attribute is absent.
	 */
	private URI document;
	private URI macro;

	/**
	 * Holds the name of the variable that has to be interpreted as
	 * CurrentWorkingDirectory
	 */
	private String cwdVar = APPL_PWD;
	/**
	 * Holds the name of the variable that has to be interpreted as Document ID
	 */
	private String idVar = DESIGN_ID;
	/**
	 * Holds the name of the variable that has to be interpreted as username
	 */
	private String userVar = VELROTIX_USER;
	/**
	 * Holds the name of the variable that has to be interpreted as Project ID
	 */
	private String prjVar = PROJECT_NAME;




	// Compute Structure Analysis attribute

	private boolean structureAnalysis = true;

	/**
	 * Both default to false for new nodes and for XML that lacks the attribute.
	 */
	private boolean debug = false;
	private boolean storeInDir = false;

	// export options
	private boolean export3DMAP = false;
	private boolean exportCGR = false;
	private boolean exportIGS = false;
	private boolean exportModel = false;
	private boolean exportSession = false;
	private boolean exportSTL = false;
	private boolean exportSTP = false;
	private boolean exportTXT = false;
	private boolean exportVPS0 = false;
	private boolean exportWRL = false;

	// Capture Options
	private boolean captureCGM = false;
	private boolean captureEMF = false;
	private boolean captureTIFF = false;
	private boolean captureTIFFGS = false;
	private boolean captureBMP = false;
	private boolean captureJPEG = false;

	//Sequential Analysis
	private boolean isAnalysisSequential = true;


	public static final String INTROSPECTION_FILE_NAME = "introspection.xml";
	private static final String CHARSET_NOT_SUPPORTED = CatiaNodeManager.getString("catia.error.unsupported.charset");
	private static final String ILLEGAL_CHARSET = CatiaNodeManager.getString("catia.error.illegal.charset");

	public static final String US_ASCII = "US-ASCII";
	public static final String CHARSET_ATTR = "charset";

	/**
	 * New nodes start with US-ASCII, but a node loaded from XML without a charset attribute gets
	 * the JVM default charset instead, so the two creation paths can differ.
	 */
	private String charset = US_ASCII;
	public static final String TERMINATION_ATTR = "termination";
	/**
	 * Defaults to the separator of the running platform, looked up through LineSeparator.
	 */
	private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

	/**
	 * Fresh node: the fixed prefix plus the index are handed to the superclass, and grid execution
	 * is switched on, which also keeps validate from raising the local-OS warning.
	 */
	public CatiaNode(WorkflowGeometry geometry, int index, int x, int y) {
		super(geometry, PREFIX, index, x, y);
		setUseGrid(true);
	}

	/**
	 * Rebuilds a node from saved XML; every attribute falls back to a default when missing, and
	 * only structureAnalysis and the sequential flag default to true. The charset is taken as
	 * stored, without the checks setCharset applies.
	 */
	public CatiaNode(WorkflowGeometry geometry, XMLElement elem) throws IllegalArgumentException {
		super(geometry, elem);

		// The document is read whenever the attribute exists, even if blank, while the macro is
		// skipped when blank; for example macro="  " leaves macro null.
		if (elem.getStringAttribute(DOCUMENT_ATTR) != null) {
			document = NodeFileURIHandler.fromString(elem.getStringAttribute(DOCUMENT_ATTR));
		}

		String macroFilename = elem.getStringAttribute(MACRO_ATTR);
		if (macroFilename != null && macroFilename.trim().length() > 0)
			macro = NodeFileURIHandler.fromString(macroFilename);

		// The field still holds the platform separator here, so that becomes the fallback when the
		// attribute is absent.
		termination = elem.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);

		structureAnalysis = elem.getBooleanAttribute(STRUCTURE_ANALYSIS_ATTR, true);

		charset = elem.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().displayName());


		//init the variables
		cwdVar = elem.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
		idVar = elem.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
		userVar = elem.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
		prjVar = elem.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);

		debug = elem.getBooleanAttribute(DEBUG_ATTR, false);
		storeInDir = elem.getBooleanAttribute(STORE_IN_DIR_ATTR, false);

		//export components option
		export3DMAP = elem.getBooleanAttribute(EXPORT_3DMAP_ATTR, false);
		exportCGR = elem.getBooleanAttribute(EXPORT_CGR_ATTR, false);
		exportIGS = elem.getBooleanAttribute(EXPORT_IGS_ATTR, false);
		exportModel = elem.getBooleanAttribute(EXPORT_MODEL_ATTR, false);
		exportSession = elem.getBooleanAttribute(EXPORT_SESSION_ATTR, false);
		exportSTL = elem.getBooleanAttribute(EXPORT_STL_ATTR, false);
		exportSTP = elem.getBooleanAttribute(EXPORT_STP_ATTR, false);
		exportTXT = elem.getBooleanAttribute(EXPORT_TXT_ATTR, false);
		exportVPS0 = elem.getBooleanAttribute(EXPORT_VPS0_ATTR, false);
		exportWRL = elem.getBooleanAttribute(EXPORT_WRL_ATTR, false);

		// capturing images option
		captureCGM = elem.getBooleanAttribute(CAPTURE_CGM_ATTR, false);
		captureEMF = elem.getBooleanAttribute(CAPTURE_EMF_ATTR, false);
		captureTIFF = elem.getBooleanAttribute(CAPTURE_TIFF_ATTR, false);
		captureTIFFGS = elem.getBooleanAttribute(CAPTURE_TIFF_GS_ATTR, false);
		captureBMP = elem.getBooleanAttribute(CAPTURE_BMP_ATTR, false);
		captureJPEG = elem.getBooleanAttribute(CAPTURE_JPEG_ATTR, false);
		//Sequential Analysis option
		isAnalysisSequential = elem.getBooleanAttribute(ANALYSIS_SEQUENTIAL_ATTR, true);
	}

	public URI getDocumentFile() {
		return document;
	}

	/**
	 * Unlike most setters, this one calls invalidate so the node's state is recomputed after the
	 * document changes.
	 */
	public void setDocument(URI doc) {
		document = doc;
		invalidate();
	}

	/**
	 * Returns a fixed value, the same for every instance.
	 */
	public double getIndex() {
		return 131;
	}

	/**
	 * On Unix the name becomes "catiadriver.sh", otherwise "catiadriver.bat", placed in the user
	 * data directory.
	 */
	public File getDriverFile() {

		String name = DRIVER_FILE_NAME;
		if (ShellEnvironment.isUnixSystem())
			name += DRIVER_SUFFIX_UNIX;
		else
			name += DRIVER_SUFFIX_WIN;

		File driver = new File(getUsrDataDir(), name);
		// Asks for the executable bit on every call; the boolean result is not checked, so the
		// file is returned whether or not the bit was set.
		driver.setExecutable(true);
		return driver;
	}

	/**
	 * Rejects a name the JVM does not support with CHARSET_NOT_SUPPORTED, and a syntactically
	 * illegal name, which makes Charset.isSupported throw IllegalCharsetNameException, with
	 * ILLEGAL_CHARSET. On either failure the current charset is left unchanged, because the
	 * assignment comes after the checks.
	 */
	public void setCharset(String charsetName) throws IllegalArgumentException {
		try {
			if (!Charset.isSupported(charsetName))
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
		} catch (IllegalCharsetNameException e) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}
		charset = charsetName;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * Stored without checks; toXMLElement always writes the value back as an enum attribute.
	 */
	public void setTermination(LineSeparator t) {
		termination = t;
	}

	public LineSeparator getTermination() {
		return termination;
	}

	public URI getMacro() {
		return macro;
	}

	/**
	 * Calls invalidate just as setDocument does, because the macro is one of the files validate
	 * checks.
	 */
	public void setMacro(URI macroFilename) {
		this.macro = macroFilename;
		invalidate();
	}

	/**
	 * Resolved fresh under the user data directory on every call, like the driver file.
	 */
	public File getIntrospectionFile() {
		return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
	}

	public void setDebugMode(boolean mode) {
		debug = mode;
	}

	public void setStoreInDir(boolean mode) {
		storeInDir = mode;
	}

	public boolean isDebugMode() {
		return debug;
	}

	public boolean isStoreInDir() {
		return storeInDir;
	}

	/**
	 * Starts from the superclass element so the shared node attributes come first, then adds this
	 * node's settings under the keys the XML constructor reads.
	 */
	@Override
	public XMLElement toXMLElement() {
		XMLElement elem = super.toXMLElement();

		//the document
		if (document != null)
			elem.setStringAttribute(DOCUMENT_ATTR, document.toString());

		// Any exception raised while writing the macro is discarded, so the element is still
		// returned, only without that attribute.
		if (macro != null) {
			try {
				elem.setAttribute(MACRO_ATTR, macro.toString());
			} catch (Exception ignored) {}
		}

		//the variables
		if (cwdVar != null)
			elem.setAttribute(CWD_VAR_ATTR, cwdVar);
		if (idVar != null)
			elem.setAttribute(ID_VAR_ATTR, idVar);
		if (userVar != null)
			elem.setAttribute(USER_VAR_ATTR, userVar);
		if (prjVar != null)
			elem.setAttribute(PRJ_VAR_ATTR, prjVar);


		// Charset and termination are always written, so a saved node keeps them even when they
		// were left at their defaults.
		elem.setAttribute(CHARSET_ATTR, getCharset());
		elem.setEnumAttribute(TERMINATION_ATTR, getTermination());
		// Compute Structure Analysis attribute
		elem.setBooleanAttribute(STRUCTURE_ANALYSIS_ATTR, structureAnalysis);
		elem.setBooleanAttribute(DEBUG_ATTR, debug);
		elem.setBooleanAttribute(STORE_IN_DIR_ATTR, storeInDir);

		// export options
		elem.setBooleanAttribute(EXPORT_3DMAP_ATTR, export3DMAP);
		elem.setBooleanAttribute(EXPORT_CGR_ATTR, exportCGR);
		elem.setBooleanAttribute(EXPORT_IGS_ATTR, exportIGS);
		elem.setBooleanAttribute(EXPORT_MODEL_ATTR, exportModel);
		elem.setBooleanAttribute(EXPORT_SESSION_ATTR, exportSession);
		elem.setBooleanAttribute(EXPORT_STL_ATTR, exportSTL);
		elem.setBooleanAttribute(EXPORT_STP_ATTR, exportSTP);
		elem.setBooleanAttribute(EXPORT_TXT_ATTR, exportTXT);
		elem.setBooleanAttribute(EXPORT_VPS0_ATTR, exportVPS0);
		elem.setBooleanAttribute(EXPORT_WRL_ATTR, exportWRL);
		// capture image options
		elem.setBooleanAttribute(CAPTURE_CGM_ATTR, captureCGM);
		elem.setBooleanAttribute(CAPTURE_EMF_ATTR, captureEMF);
		elem.setBooleanAttribute(CAPTURE_TIFF_ATTR, captureTIFF);
		elem.setBooleanAttribute(CAPTURE_TIFF_GS_ATTR, captureTIFFGS);
		elem.setBooleanAttribute(CAPTURE_BMP_ATTR, captureBMP);
		elem.setBooleanAttribute(CAPTURE_JPEG_ATTR, captureJPEG);

		//  Sequential option
		elem.setBooleanAttribute(ANALYSIS_SEQUENTIAL_ATTR, isAnalysisSequential);
		return elem;
	}
	/**
	 * Performs any consistency checks legal on this node at this time
	 *
	 * @param validator to keep track of any problems encountered
	 */
	@Override
	public void validate(LogicValidator validator) {
		// The superclass checks run first, then platform, files and ports in that order; all
		// problems are collected in the validator rather than stopping at the first.
		super.validate(validator);

		// set a warning when running locally on a non-Windows system
		if (!useGridSystem() && !ShellEnvironment.isWindowsSystem())
			validator.addLogicWarning(ILLEGAL_OS, this);

		// The document is always checked, even when null, while the macro is checked only when one
		// is set.
		checkFileExistance(document, validator, "Catia model");

		if (macro != null) {
			checkFileExistance(macro, validator, "Macro file");
		}

		// Only connected DataNode inputs are examined; their ports are looked up under 1 with the
		// node's id, and a missing port or a blank name is reported with the data node's name.
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
				CatiaPort stringPort = (CatiaPort) getPort(1, node.getIdObj());
				if (stringPort == null || stringPort.getName().trim().length() == 0)
					validator.addLogicError(MISSING_CATIA_PARAMETERS + ": " + node.getName(), this);
				else {
					if (RESERVED_WORDS.contains(stringPort.getName()))
						validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
				}
			}
		}


		// Mirrors the input loop for outgoing DataNode connections, looking ports up under 3
		// instead of 1.
		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				CatiaPort stringPort = (CatiaPort) getPort(3, node.getIdObj());
				if (stringPort == null || stringPort.getName().trim().length() == 0)
					validator.addLogicError(MISSING_CATIA_PARAMETERS + ": " + node.getName(), this);
				else {
					if (RESERVED_WORDS.contains(stringPort.getName()))
						validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
				}
			}
		}

	}

	public boolean isExport3DMAP() {
		return export3DMAP;
	}

	public void setExport3DMAP(boolean export3DMAP) {
		this.export3DMAP = export3DMAP;
	}

	public boolean isExportCGR() {
		return exportCGR;
	}

	public void setExportCGR(boolean exportCGR) {
		this.exportCGR = exportCGR;
	}

	public boolean isExportIGS() {
		return exportIGS;
	}

	public void setExportIGS(boolean exportIGS) {
		this.exportIGS = exportIGS;
	}

	public boolean isExportModel() {
		return exportModel;
	}

	public void setExportModel(boolean exportModel) {
		this.exportModel = exportModel;
	}

	public boolean isExportSession() {
		return exportSession;
	}

	public void setExportSession(boolean exportSession) {
		this.exportSession = exportSession;
	}

	public boolean isExportSTL() {
		return exportSTL;
	}

	public void setExportSTL(boolean exportSTL) {
		this.exportSTL = exportSTL;
	}

	public boolean isExportSTP() {
		return exportSTP;
	}

	public void setExportSTP(boolean exportSTP) {
		this.exportSTP = exportSTP;
	}

	public boolean isExportTXT() {
		return exportTXT;
	}

	public void setExportTXT(boolean exportTXT) {
		this.exportTXT = exportTXT;
	}

	public boolean isExportVPS0() {
		return exportVPS0;
	}

	public void setExportVPS0(boolean exportVPS0) {
		this.exportVPS0 = exportVPS0;
	}

	public boolean isExportWRL() {
		return exportWRL;
	}

	public void setExportWRL(boolean exportWRL) {
		this.exportWRL = exportWRL;
	}

	public boolean isCaptureBMP() {
		return captureBMP;
	}

	public void setCaptureBMP(boolean captureBMP) {
		this.captureBMP = captureBMP;
	}

	public boolean isCaptureCGM() {
		return captureCGM;
	}

	public void setCaptureCGM(boolean captureCGM) {
		this.captureCGM = captureCGM;
	}

	public boolean isCaptureEMF() {
		return captureEMF;
	}

	public void setCaptureEMF(boolean captureEMF) {
		this.captureEMF = captureEMF;
	}

	public boolean isCaptureJPEG() {
		return captureJPEG;
	}

	public void setCaptureJPEG(boolean captureJPEG) {
		this.captureJPEG = captureJPEG;
	}

	public boolean isCaptureTIFF() {
		return captureTIFF;
	}

	public void setCaptureTIFF(boolean captureTIFF) {
		this.captureTIFF = captureTIFF;
	}

	public boolean isCaptureTIFFGS() {
		return captureTIFFGS;
	}

	public void setCaptureTIFFGS(boolean captureTIFFGS) {
		this.captureTIFFGS = captureTIFFGS;
	}



	/**
	 * Returns true at the first FileNode input whose design file list holds a string equal to the
	 * file's bare name; directories are ignored, so /tmp/a/part.x and /work/part.x both match
	 * "part.x".
	 */
	private boolean existsFile(File aFile) {
		for (Node aNode : getInNodes()) {
			if (aNode instanceof FileNode) {
				ArrayList<String> filesList = ((FileNode) aNode).getDesignFiles();
				for (String df : filesList) {
					if (aFile.getName().equals(df)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/*-----------------------------------
	 * To manage Catia variables
	 *-----------------------------------*/
	/**
	 * Set the name of the variable that has to be interpreted as
	 * CurrentWorkingDirectory
	 *
	 * @param cwdVar the new name of the variable
	 */
	public void setCwdVar(String cwdVar) {
		// A null or whitespace-only name clears the variable to null; any other value is stored
		// untrimmed, so " X " keeps its spaces.
		if (cwdVar == null || cwdVar.trim().equals(""))
			this.cwdVar = null;
		else
			this.cwdVar = cwdVar;

	}

	/**
	 * Set the name of the variable that has to be interpreted as DocumentID
	 *
	 * @param idVar the new name of the variable
	 */
	public void setIdVar(String idVar) {
		// Same rule as setCwdVar: blank or null becomes null, anything else is kept as given.
		if (idVar == null || idVar.trim().equals(""))
			this.idVar = null;
		else
			this.idVar = idVar;
	}

	/**
	 * Set the name of the variable that has to be interpreted as user name
	 *
	 * @param userVar the new name of the variable
	 */
	public void setUserVar(String userVar) {
		// Same blank-to-null rule; a cleared name is not saved and returns as the default after
		// reload.
		if (userVar == null || userVar.trim().equals(""))
			this.userVar = null;
		else
			this.userVar = userVar;
	}

	/**
	 * Set the name of the variable that has to be interpreted as project ID
	 *
	 * @param prjVar the new name of the variable
	 */
	public void setPrjVar(String prjVar) {
		// Same blank-to-null rule as the other three variable setters.
		if (prjVar == null || prjVar.trim().equals(""))
			this.prjVar = null;
		else
			this.prjVar = prjVar;
	}

	/**
	 * @return the name of the variable that is interpreted as
	 * CurrentWorkingDirectory
	 */
	public String getCwdVar() {
		return cwdVar;
	}

	/**
	 * @return the name of the variable that is interpreted as DocumentID
	 */
	public String getIdVar() {
		return idVar;
	}

	/**
	 * @return the name of the variable that is interpreted as user name
	 */
	public String getUserVar() {
		return userVar;
	}

	/**
	 * @return the name of the variable that is interpreted as project ID
	 */
	public String getPrjVar() {
		return prjVar;
	}

	/**
	 * Exact class comparison: only Double data can connect on either side, so an Integer source is
	 * refused.
	 */
	public boolean acceptInputData(Class<?> dataType) {
		return (dataType == Double.class);
	}

	public boolean acceptOutputData(Class<?> dataType) {
		return (dataType == Double.class);
	}

	/**
	 * Any size other than 16, 24, 36 or 48, for example 32, gets the 24-pixel icon.
	 */
	public ImageIcon getIcon(int iconSize) {
		switch (iconSize) {
			case 16:
				return ICON16;
			case 24:
				return ICON24;
			case 36:
				return ICON36;
			case 48:
				return ICON48;
			default:
				return ICON24;
		}
	}
	/**
	 * Set the Compute Structure Analysis attribute to true or false
	 *
	 * @param mode if set to false, the Compute Structure Analysis
	 *             will not be computed when the run is launched
	 */
	public void setComputeStructureAnalysis(boolean mode) {
		// Defaults to true both for new nodes and for XML without the attribute, so it has to be
		// switched off explicitly.
		structureAnalysis = mode;
	}

	public boolean isStructureAnalysis() {
		return structureAnalysis;
	}

	// Sequential Optimization

	public boolean isAnalysisSequential() {
		return isAnalysisSequential;
	}

	/**
	 * Like structure analysis, this flag defaults to true on both creation paths and is always
	 * written by toXMLElement.
	 */
	public void setAnalysisSequential(boolean isAnalysisSequential) {
		this.isAnalysisSequential = isAnalysisSequential;
	}
}
