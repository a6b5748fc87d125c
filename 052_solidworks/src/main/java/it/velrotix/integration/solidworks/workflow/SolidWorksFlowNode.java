/*
 * Models a workflow node that runs a SolidWorks model document, with an optional macro, and holds
 * export-format flags, image-capture flags and four variable names. It is built either empty at a
 * canvas position or from a saved XMLElement, and toXMLElement writes the same attributes back so
 * the node survives a save and reload. validate adds a warning on a non-Windows host when the grid
 * system is off, checks the model and macro files, and requires a non-blank port name for each
 * DataNode on the node's other input and output connectors. Icons and message texts are fetched by
 * key through SolidWorksNodeManager when the class is initialised.
 */
package it.velrotix.integration.solidworks.workflow;

import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Workflow node that runs a SolidWorks model and carries its export and capture options. Every
 * option read in the XML constructor is written back by toXMLElement.
 */
public class SolidWorksFlowNode extends ExitApplicationNode 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Launcher file-name parts; each prefix constant is paired with the suffix constant declared
	 * next to it.
	 */
	public static final String LAUNCHER_FILE_NAME_WIN_PREFIX = "flowSimulationLauncher";
	public static final String LAUNCHER_FILE_NAME_WIN_SUFFIX = ".vbs";

	/**
	 * Driver file name as one string, and as a prefix and suffix pair.
	 */
	public static final String DRIVER_NAME_WIN = "flowSimulationDriver.bat";
	public static final String DRIVER_NAME_WIN_PREFIX = "flowSimulationDriver";
	public static final String DRIVER_NAME_WIN_SUFFIX = ".bat";
			
	public static final String FLOWMACRO_NAME_WIN_PREFIX = "flowMacro";
	public static final String FLOWMACRO_NAME_WIN_SUFFIX = ".swp";
	
	private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();

	/**
	 * Icons fetched by size key; getIcon hands these out and falls back to ICON24 for any size not
	 * listed.
	 */
	public static final ImageIcon ICON16 = SolidWorksNodeManager.getIcon("solidworksflow.icon.16");
	public static final ImageIcon ICON24 = SolidWorksNodeManager.getIcon("solidworksflow.icon.24");
	public static final ImageIcon ICON36 = SolidWorksNodeManager.getIcon("solidworksflow.icon.36");
	public static final ImageIcon ICON48 = SolidWorksNodeManager.getIcon("solidworksflow.icon.48");

	/**
	 * Resource strings fetched by key from SolidWorksNodeManager, once, during class
	 * initialisation.
	 */
	public static final String LAUNCHER_FILE_WIN = SolidWorksNodeManager.getString("solidworksflow.launcher.win");
	public static final String DRIVER_WIN = SolidWorksNodeManager.getString("solidworksflow.driver.win");
	public static final String FLOW_MACRO_WIN = SolidWorksNodeManager.getString("solidworksflow.macro.win");
	
	public static final String DRIVER_WITH_MODEL_EDIT_LABEL= SolidWorksNodeManager.getString("sw.driver.with.model.edit.file");
	public static final String DRIVER_EDIT_NAME_WIN = "sw.bat";
	
	/**
	 * Default variable names. The fields start with them, and the XML constructor falls back to
	 * them when the attribute is absent.
	 */
	private static final String APPL_PWD = "APPL_PWD";
	private static final String DESIGN_ID = "DESIGN_ID";
	private static final String VELROTIX_USER = "VELROTIX_USER";
	private static final String PROJECT_NAME = "PROJECT_NAME";
	/**
	 * Message prefixes. validate appends ": " and the offending node or port name to them.
	 */
	private static final String MISSING_SW_PARAMETERS = SolidWorksNodeManager.getString("solidworks.error.missing.address.param");
	private static final String ILLEGAL_VAR_NAME = SolidWorksNodeManager.getString("solidworks.error.illegal.name.iovar");

	/**
	 * XML attribute keys shared by the XML constructor and toXMLElement; renaming one stops older
	 * saved nodes from loading that option.
	 */
	public static final String DOCUMENT_ATTR = "document";
	public static final String DEBUG_ATTR = "debug";
	public static final String MACRO_ATTR = "macro";
	public static final String STORE_IN_DIR_ATTR = "storeindir";
	public static final String RELATIVE_ATTR = "relative";

	private static final String CWD_VAR_ATTR = "cwd";
	private static final String ID_VAR_ATTR = "idvar";
	private static final String USER_VAR_ATTR = "uservar";
	private static final String PRJ_VAR_ATTR = "prjvar";
	
	private static final String KEEP_ALIVE_ATTR = "keepalive";

	// file type...
	public static final String EXPORT_SW_PART_ATTR = "exportswpart";
	public static final String EXPORT_IGS_ATTR = "exportigs";
	public static final String EXPORT_PART_TEMP_ATTR = "exportparttemplate";
	public static final String EXPORT_STL_ATTR = "exportstl";
	public static final String EXPORT_PARASOLID_ATTR = "exportparasolid";
	public static final String EXPORT_PAR_BIN_ATTR = "exportparasolidbinary";
	public static final String EXPORT_VRML_ATTR = "exportvrml";
	public static final String EXPORT_STEP_ATTR = "exportstep";
	public static final String EXPORT_ACIS_ATTR = "exportacis";
	public static final String EXPORT_VDAFS_ATTR = "exportvdafs";
	public static final String EXPORT_EDRAWINGS_ATTR = "exportedrawings";
	public static final String EXPORT_CATIA_GRAPH_ATTR = "exportcatiagraphics";
	public static final String EXPORT_PROE_PART_ATTR = "exportproepart";
	
	// capture images
	public static final String CAPTURE_TIF_ATTR = "capturetif";
	public static final String CAPTURE_HCG_ATTR = "capturehcg";
	public static final String CAPTURE_HOOPSHS_ATTR = "capturehoopshs";
	public static final String CAPTURE_JPEG_ATTR = "capturejpeg";

	public static final String PREFIX = "SolidWorksFlow";

	/**
	 * Locations of the model and the macro; null means not set. The macro stays null when its
	 * saved attribute is blank, and validate then skips its file check.
	 */
	private URI document;
	private URI macro;
	/**
	 * The setters can make these null, and toXMLElement then omits the attribute.
	 */
	private String cwdVar = APPL_PWD;
	private String idVar = DESIGN_ID;
	private String userVar = VELROTIX_USER;
	private String prjVar = PROJECT_NAME;
	/**
	 * Every option flag starts false, both for a new node and for an XML element that lacks the
	 * attribute.
	 */
	private boolean storeInDir = false;
	private boolean keepalive = false;
	private boolean swPart = false;
	private boolean exportIGS = false;
	private boolean exportPartTemplate = false;
	private boolean exportSTL = false;
	private boolean exportParasolid = false;
	private boolean exportParasolidBinary = false;
	private boolean exportVRML = false;
	private boolean exportStep = false;
	private boolean exportAcis = false;
	private boolean exportVDAFS = false;
	private boolean exportEDrawings = false;
	private boolean exportCatiaGraphics = false;
	private boolean exportProePart = false;
	private boolean captureTIF = false;
	private boolean captureHCG = false;
	private boolean captureHOOPSHS = false;
	private boolean captureJPEG = false;
	
	public static final String DRIVER_NAME_WITH_MODEL = "sw";
	public static final String INTROSPECTION_FILE_NAME = "introspection.xml";
	
	public static final String US_ASCII = "US-ASCII";

	/**
	 * Creates a fresh node at the given top-left position, tagged with PREFIX and with grid use
	 * turned on; every option keeps its field default.
	 */
	public SolidWorksFlowNode(final WorkflowGeometry geometry, final int idObj, final int toplx, final int toply) 
	{
		super(geometry, PREFIX, idObj, toplx, toply);
		this.setUseGrid(true);
	}
	
	/**
	 * Restores a node from its saved element. The base class reads the shared node data first, and
	 * the attributes below are read afterwards.
	 */
	public SolidWorksFlowNode(final WorkflowGeometry geometry, final XMLElement elemento) throws IllegalArgumentException 
	{
		super(geometry, elemento);
		// A document attribute only has to be present, but a macro attribute must also contain a
		// non-blank string before it is parsed.
		if (elemento.getStringAttribute(DOCUMENT_ATTR) != null) {
			document = NodeFileURIHandler.fromString(elemento.getStringAttribute(DOCUMENT_ATTR));
		}
		
		final String macroFilename = elemento.getStringAttribute(MACRO_ATTR);
		if (macroFilename != null && macroFilename.trim().length() > 0) {
			macro = NodeFileURIHandler.fromString(macroFilename);
		}
		
		// Each missing attribute yields its default, so a reloaded node never has a null variable
		// name. Example: no cwd attribute gives APPL_PWD.
		cwdVar = elemento.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
		idVar = elemento.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
		userVar = elemento.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
		prjVar = elemento.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
		
		storeInDir = elemento.getBooleanAttribute(STORE_IN_DIR_ATTR, false);
		keepalive = elemento.getBooleanAttribute(KEEP_ALIVE_ATTR, false);
		swPart = elemento.getBooleanAttribute(EXPORT_SW_PART_ATTR, false);
		exportIGS = elemento.getBooleanAttribute(EXPORT_IGS_ATTR, false);
		exportPartTemplate = elemento.getBooleanAttribute(EXPORT_PART_TEMP_ATTR, false);
		exportSTL = elemento.getBooleanAttribute(EXPORT_STL_ATTR, false);
		exportParasolid = elemento.getBooleanAttribute(EXPORT_PARASOLID_ATTR, false);
		exportParasolidBinary = elemento.getBooleanAttribute(EXPORT_PAR_BIN_ATTR, false);
		exportVRML = elemento.getBooleanAttribute(EXPORT_VRML_ATTR, false);
		exportStep = elemento.getBooleanAttribute(EXPORT_STEP_ATTR, false);
		exportAcis = elemento.getBooleanAttribute(EXPORT_ACIS_ATTR, false);
		exportVDAFS = elemento.getBooleanAttribute(EXPORT_VDAFS_ATTR, false);
		exportEDrawings = elemento.getBooleanAttribute(EXPORT_EDRAWINGS_ATTR, false);
		exportCatiaGraphics = elemento.getBooleanAttribute(EXPORT_CATIA_GRAPH_ATTR, false);
		exportProePart = elemento.getBooleanAttribute(EXPORT_PROE_PART_ATTR, false);
		captureTIF = elemento.getBooleanAttribute(CAPTURE_TIF_ATTR, false);
		captureHCG = elemento.getBooleanAttribute(CAPTURE_HCG_ATTR, false);
		captureHOOPSHS = elemento.getBooleanAttribute(CAPTURE_HOOPSHS_ATTR, false);
		captureJPEG = elemento.getBooleanAttribute(CAPTURE_JPEG_ATTR, false);
		// Is Assembly
	    if (this.isAssembly()) {
	    	exportVDAFS = false;
            exportProePart = false;
	    }
	}

	/**
	 * Points at a file named "sw" inside the node's temp directory. Creating it is left to the
	 * caller.
	 */
	public File getDriverFile() 
	{
		return new File(getTempDir(),DRIVER_NAME_WITH_MODEL);
	}
	
	/**
	 * Compares the lower-cased URI string, so case does not matter. Example: "file:/m/pump.SLDASM"
	 * becomes "file:/m/pump.sldasm" and returns true. A null document gives false.
	 */
	private boolean isAssembly() 
	{
		if (document != null) {
			String fileName = this.getDocumentFile().toString().toLowerCase();
			if (!fileName.isEmpty()) {
				return fileName.toLowerCase().endsWith(".sldasm");
			}
		}
		return false;
	}

	public URI getDocumentFile()
	{
		return document;
	}
	
	/**
	 * Only this setter and setMacro call invalidate; the option setters just store their value.
	 */
	public void setDocument(URI document)
	{
		this.document = document;
		invalidate();
	}
	
	public double getIndex()
	{
		return 131.0;
	}
	
	public URI getMacro()
	{
		return macro;
	}
	
	public void setMacro(final URI macro) {
		this.macro = macro;
		invalidate();
	}
	
	/**
	 * Resolves introspection.xml inside the node's user-data directory.
	 */
	public File getIntrospectionFile() 
	{
		return new File(getUsrDataDir(),INTROSPECTION_FILE_NAME);
	}
	
	public void setStoreInDir(boolean storeInDir) 
	{
		this.storeInDir = storeInDir;
	}

	public void setKeepAlive(boolean value)
	{
		keepalive = value;
	}

	public boolean isStoreInDir() {
		return storeInDir;
	}

	/**
	 * Starts from the base class element and adds this node's attributes. All flags are always
	 * written, while document, macro and the variable names are written only when they are
	 * non-null.
	 */
	public XMLElement toXMLElement() {
		XMLElement el = super.toXMLElement();
		
		if (document != null)
		{
			el.setStringAttribute(DOCUMENT_ATTR, document.toString());
		}
		
		// Any exception while writing the macro attribute is ignored, so the remaining attributes
		// are still written.
		try {
			if (macro != null) {
				el.setAttribute(MACRO_ATTR, macro.toString());
			}
		} catch (Exception e) {}
		// A variable cleared to null is left out of the element, and on reload the constructor
		// restores its default. Example: setCwdVar("  ") gives null, and after save and reload it
		// is "APPL_PWD".
		if (cwdVar != null)
			el.setAttribute(CWD_VAR_ATTR, cwdVar);
		if (idVar != null)
			el.setAttribute(ID_VAR_ATTR, idVar);
		if (userVar != null)
			el.setAttribute(USER_VAR_ATTR, userVar);
		if (prjVar != null)
			el.setAttribute(PRJ_VAR_ATTR, prjVar);

		el.setBooleanAttribute(KEEP_ALIVE_ATTR, keepalive);
		el.setBooleanAttribute(STORE_IN_DIR_ATTR, storeInDir);
		el.setBooleanAttribute(EXPORT_SW_PART_ATTR, swPart);
		el.setBooleanAttribute(EXPORT_IGS_ATTR, exportIGS);
		el.setBooleanAttribute(EXPORT_PART_TEMP_ATTR, exportPartTemplate);
		el.setBooleanAttribute(EXPORT_STL_ATTR, exportSTL);
		el.setBooleanAttribute(EXPORT_PARASOLID_ATTR, exportParasolid);
		el.setBooleanAttribute(EXPORT_PAR_BIN_ATTR, exportParasolidBinary);
		el.setBooleanAttribute(EXPORT_VRML_ATTR, exportVRML);
		el.setBooleanAttribute(EXPORT_STEP_ATTR, exportStep);
		el.setBooleanAttribute(EXPORT_ACIS_ATTR, exportAcis);
		el.setBooleanAttribute(EXPORT_VDAFS_ATTR, exportVDAFS);
		el.setBooleanAttribute(EXPORT_EDRAWINGS_ATTR, exportEDrawings);
		el.setBooleanAttribute(EXPORT_CATIA_GRAPH_ATTR, exportCatiaGraphics);
		el.setBooleanAttribute(EXPORT_PROE_PART_ATTR, exportProePart);
		el.setBooleanAttribute(CAPTURE_TIF_ATTR, captureTIF);
		el.setBooleanAttribute(CAPTURE_HCG_ATTR, captureHCG);
		el.setBooleanAttribute(CAPTURE_HOOPSHS_ATTR, captureHOOPSHS);
		el.setBooleanAttribute(CAPTURE_JPEG_ATTR, captureJPEG);
		
		return el;
	}

	/**
	 * Warning key that validate reports on non-Windows hosts.
	 */
	private static final String ILLEGAL_OS = "illegal OS";

	/**
	 * Runs the base checks first, then this node's own checks, adding errors and warnings to the
	 * validator instead of throwing.
	 */
	public void validate(LogicValidator validator) 
	{
		super.validate(validator);
		// Raises only a warning, and only when the grid system is off and the host is not Windows.
		if (!useGridSystem() && !ShellEnvironment.isWindowsSystem())
			validator.addLogicWarning(ILLEGAL_OS,this);
		// The document is always checked, even when it is null, whereas the macro is checked only
		// if one is set.
		checkFileExistance(document, validator, "SoildWorks Model");
		if (macro != null) {
			checkFileExistance(macro, validator, "Macro file");
		}
		
		// Validate the Node's Ports..
		for (final Node node : getInNodes(getOtherInputConnector())) {
			// Each DataNode feeding the other input connector must have a named port, looked up as
			// port 1 keyed by that node's id. A missing port or a blank name is an error, and so
			// is a name found in RESERVED_WORDS.
			if (node instanceof DataNode) {
				NamePort p = (NamePort) getPort(1, node.getIdObj());
				if (p == null || p.getName().trim().length() == 0) 
					validator.addLogicError(MISSING_SW_PARAMETERS + ": " + node.getName(), this);
				else if (RESERVED_WORDS.contains(p.getName()))
					validator.addLogicError(ILLEGAL_VAR_NAME + ": " + p.getName(), this);
			}
		}
		// Applies the same naming rules as the input loop to DataNodes on the other output
		// connector, using port 3.
		for (final Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				NamePort p = (NamePort) getPort(3, node.getIdObj());
				if (p == null || p.getName().trim().length() == 0) 
					validator.addLogicError(MISSING_SW_PARAMETERS + ": " + node.getName(), this);
				else if (RESERVED_WORDS.contains(p.getName()))
					validator.addLogicError(ILLEGAL_VAR_NAME + ": " + p.getName(), this);
			}
		}
		
	}

	public boolean isKeepAlive() {
		return keepalive;
	}
	
	public boolean isExportSwPart() {
		return swPart;
	}
	
	public void setExportSwPart(boolean value) {
		swPart = value;
	}

	public boolean isExportIGS() {
		return exportIGS;
	}
	
	public void setExportIGS(boolean value) {
		exportIGS = value;
	}
	
	public boolean isExportPartTemplate() {
		return exportPartTemplate;
	}
	
	public void setExportPartTemplate(boolean value) {
		exportPartTemplate = value;
	}
	
	public boolean isExportSTL() {
		return exportSTL;
	}

	public void setExportSTL(boolean value) {
		exportSTL = value;
	}
	
	public boolean isExportParasolid() {
		return exportParasolid;
	}
	
	public void setExportParasolid(boolean value) {
		exportParasolid = value;
	}
	
	public boolean isExportParasolidBinary() {
		return exportParasolidBinary;
	}
	
	public void setExportParasolidBinary(boolean value) {
		exportParasolidBinary = value;
	}

	public boolean isExportStep() {
		return exportStep;
	}
	
	public void setExportStep(boolean value) {
		exportStep = value;
	}
	
	public boolean isExportAcis() {
		return exportAcis;
	}
	
	public void setExportAcis(boolean value) {
		exportAcis = value;
	}

	public boolean isExportVDAFS() {
		return exportVDAFS;
	}
	
	/**
	 * Not limited on assemblies here. A true value set now is saved, but the XML constructor
	 * clears it again when an assembly node is reloaded.
	 */
	public void setExportVDAFS(boolean value) {
		exportVDAFS = value;
	}
	
	public boolean isExportEDrawings() {
		return exportEDrawings;
	}
	
	public void setExportEDrawings(boolean value) {
		exportEDrawings = value;
	}
	
	public boolean isExportCatiaGraphics() {
		return exportCatiaGraphics;
	}
	
	public void setExportCatiaGraphics(boolean value) {
		exportCatiaGraphics = value;
	}
	
	public boolean isExportProePart() {
		return exportProePart;
	}
	
	/**
	 * As with VDAFS, an assembly node loses a true value on its next load from XML.
	 */
	public void setExportProePart(boolean value) {
		exportProePart = value;
	}
	
	public boolean isExportVRML() {
		return exportVRML;
	}

	public void setExportVRML(boolean exportVRML) {
		this.exportVRML = exportVRML;
	}

	public boolean isCaptureHOOPSHS() {
		return captureHOOPSHS;
	}

	public void setCaptureHOOPSHS(boolean captureHOOPSHS) {
		this.captureHOOPSHS = captureHOOPSHS;
	}

	public boolean isCaptureJPEG() {
		return captureJPEG;
	}

	public void setCaptureJPEG(boolean captureJPEG) {
		this.captureJPEG = captureJPEG;
	}

	public boolean isCaptureTIF() {
		return captureTIF;
	}

	public void setCaptureTIF(boolean captureTIF) {
		this.captureTIF = captureTIF;
	}

	public boolean isCaptureHCG() {
		return captureHCG;
	}

	public void setCaptureHCG(boolean captureHCG) {
		this.captureHCG = captureHCG;
	}

	/**
	 * Matches only the last path segment of file against each design-file name from the input
	 * FileNodes. Example: "C:/w/part.sldprt" matches an entry "part.sldprt" and returns true at
	 * the first hit.
	 */
	private boolean existsFile(File file)
	{
		for (Node inNode : getInNodes()) {
			if (inNode instanceof FileNode)
			{
				ArrayList<String> filesList = ((FileNode)inNode).getDesignFiles();
		
				for(String df : filesList){
					if (file.getName().equals(df))
						return true;
				}
				
			}
				
		}
		return false;
	}

	/**
	 * A null, empty or all-blank name is stored as null. Any other value is stored untrimmed. The
	 * three setters that follow apply the same rule.
	 */
	public void setCwdVar(String cwdVar) {
		if (cwdVar == null || "".equals(cwdVar.trim()))
			this.cwdVar = null;
		else
			this.cwdVar = cwdVar;
	}

	public void setIdVar(String idVar) {
		if (idVar == null || "".equals(idVar.trim()))
			this.idVar = null;
		else
			this.idVar = idVar;
	}

	public void setUserVar(String userVar) {
		if (userVar == null || "".equals(userVar.trim()))
			this.userVar = null;
		else
			this.userVar = userVar;
	}

	public void setPrjVar(String prjVar) {
		if (prjVar == null || "".equals(prjVar.trim()))
			this.prjVar = null;
		else
			this.prjVar = prjVar;
	}

	/**
	 * These getters can return null after a setter has cleared the name, but never straight after
	 * loading from XML.
	 */
	public String getCwdVar() {
		return cwdVar;
	}

	public String getIdVar() {
		return idVar;
	}

	public String getUserVar() {
		return userVar;
	}

	public String getPrjVar() {
		return prjVar;
	}
	
	/**
	 * Both protected checks accept Double, double[] and double[][] values, and compare the exact
	 * class, so subclasses and boxed arrays fail.
	 */
	protected boolean acceptsInputData(Class<?> dataType) 
	{
		return dataType == Double.class || dataType == double[].class || dataType == double[][].class;
	}

	protected boolean acceptsOutputData(Class<?> dataType) 
	{
		return dataType == Double.class || dataType == double[].class || dataType == double[][].class;
	}

	/**
	 * Examples: 36 returns ICON36, while 32 or 0 falls through to ICON24.
	 */
	public ImageIcon getIcon(int definition) 
	{
		switch (definition) 
		{
		case 16: 	return  ICON16;
		case 24:	return  ICON24;
		case 36:	return ICON36;
		case 48:	return ICON48;
		default: return ICON24;
		}
	}

	/**
	 * Narrower than acceptsInputData: accepts Double and double[][] only, so double[] is refused.
	 */
	public boolean acceptInputData(Class<?> dataType) 
	{
		return dataType == Double.class || dataType == double[][].class;
	}

	/**
	 * Accepts Double and double[] only, so double[][] is refused here, unlike in
	 * acceptsOutputData.
	 */
	public boolean acceptOutputData(Class<?> dataType) 
	{
		return dataType == Double.class || dataType == double[].class;
	}

}
