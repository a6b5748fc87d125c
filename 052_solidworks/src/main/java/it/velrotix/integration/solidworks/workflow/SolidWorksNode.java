/*
 * Holds the settings a workflow step needs to run a SolidWorks document: the document and two
 * optional macro URIs, four environment-variable names, run flags, a unit-system index and a set
 * of export and capture switches. The XML constructor reads each setting from an attribute, using
 * a default when it is absent, and toXMLElement writes them back under the same attribute names,
 * so the two methods must change together. validate warns about the operating system, checks that
 * the document and any macros exist, and requires a non-blank name port for each DataNode linked
 * on the other connectors. Only the document and macro setters call invalidate(); the remaining
 * setters just store their value.
 */
package it.velrotix.integration.solidworks.workflow;

import it.velrotix.integration.solidworks.workflow.gui.swing.SolidWorksGNodeEditor;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SolidWorksNode extends ExitApplicationNode
{
	private static final long serialVersionUID = 1L;

	private static final HashSet<String> RESERVED_WORDS = new HashSet<String>();
	
	/**
	 * Icons are loaded once, when the class initialises, from SolidWorksNodeManager resource keys;
	 * getIcon(int) chooses among these four.
	 */
	public static final ImageIcon ICON16 = SolidWorksNodeManager.getIcon("solidworks.icon.16");
	public static final ImageIcon ICON24 = SolidWorksNodeManager.getIcon("solidworks.icon.24");
	private static final ImageIcon ICON36 = SolidWorksNodeManager.getIcon("solidworks.icon.36");
	private static final ImageIcon ICON48 = SolidWorksNodeManager.getIcon("solidworks.icon.48");

	
	public static final String LAUNCHER_EDIT_SW_NAME_WIN_PREFIX = "solidWorksEditLauncher";
	public static final String EDIT_LAUNCHER_FILE_WIN = SolidWorksNodeManager.getString("solidworks.edit.launcher.win");
	/**
	 * Default environment-variable names. A new node starts with them, and the XML constructor
	 * falls back to them when the matching attribute is missing.
	 */
	private static final String APPL_PWD = "APPL_PWD";
	private static final String DESIGN_ID = "DESIGN_ID";
	private static final String VELROTIX_USER = "VELROTIX_USER";
	private static final String PROJECT_NAME = "PROJECT_NAME";

	/**
	 * Prefix for the validation error raised for an unnamed data port; validate appends ": " and
	 * the data node's name.
	 */
	private static final String MISSING_SW_PARAMETERS = SolidWorksNodeManager.getString("solidworks.error.missing.address.param");

	
	/**
	 * Attribute names shared by the XML constructor and toXMLElement. Renaming one stops
	 * previously saved workflows from reading that setting back.
	 */
	private static final String DOCUMENT_ATTR = "document";
	private static final String DEBUG_ATTR = "debug";
	private static final String MACRO_BEFORE_ATTR = "macro";
	private static final String MACRO_AFTER_ATTR = "macroAfter";
	private static final String STORE_IN_DIR_ATTR = "storeindir";
	private static final String SAVE_SIMULATION_RESULT_TO_FILE_ATTR = "save_result";
	private static final String CWD_VAR_ATTR = "cwd";
	private static final String ID_VAR_ATTR = "idvar";
	private static final String USER_VAR_ATTR = "uservar";
	private static final String PRJ_VAR_ATTR = "prjvar";
	private static final String KEEP_ALIVE_ATTR = "keepalive";
	private static final String UNIT_SYSTEM_ATTR = "unit";
	private static final String EXPORT_IGS_ATTR = "exportigs";
	private static final String EXPORT_SW_PART_ATTR = "exportswpart";
    private static final String EXPORT_PART_TEMP_ATTR = "exportparttemplate";
	private static final String EXPORT_STL_ATTR = "exportstl";
	private static final String EXPORT_PARASOLID_ATTR = "exportparasolid";
	private static final String EXPORT_PAR_BIN_ATTR = "exportparasolidbinary";
	private static final String EXPORT_VRML_ATTR = "exportvrml";
	private static final String EXPORT_STEP_ATTR = "exportstep";
	private static final String EXPORT_ACIS_ATTR = "exportacis";
	private static final String EXPORT_VDAFS_ATTR = "exportvdafs";
	private static final String EXPORT_EDRAWINGS_ATTR = "exportedrawings";
	private static final String EXPORT_CATIA_GRAPH_ATTR = "exportcatiagraphics";
	private static final String EXPORT_PROE_PART_ATTR = "exportproepart";
	private static final String CAPTURE_TIF_ATTR = "capturetif";
	private static final String CAPTURE_HCG_ATTR = "capturehcg";
	private static final String CAPTURE_HOOPSHS_ATTR = "capturehoopshs";
	private static final String CAPTURE_JPEG_ATTR = "capturejpeg";
	public static final String PREFIX = "SolidWorks";
	
	// fields
	private URI document;
	private URI macroBefore;
	private URI macroAfter;
	
	/**
	 * These may become null through the setters. toXMLElement then leaves the attribute out, so
	 * reloading the element brings back the default; for example, cwdVar set to null reloads as
	 * "APPL_PWD".
	 */
	private String cwdVar = APPL_PWD;
	private String idVar = DESIGN_ID;
	private String userVar = VELROTIX_USER;
	private String prjVar = PROJECT_NAME;

	private boolean debug = false;
	private boolean storeInDir = false;
	private boolean keepalive = false;
	/**
	 * Stored as a plain index. Both the field and the XML reader default it to 0, and the shown
	 * code applies no range check.
	 */
	private int unitSystemIndex = 0;
	
	private boolean saveSimulationResultToFile = false;
	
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

	
	public static final String INTROSPECTION_FILE_NAME = "introspection.xml";
	public static final String US_ASCII = "US-ASCII";
	
	/**
	 * Warning text that validate adds when the node does not use the grid system and the host is
	 * not Windows.
	 */
	private static final String ILLEGAL_OS = "illegal OS";

	
	/**
	 * Creates a fresh node at the given position under the fixed PREFIX name and turns grid use
	 * on. validate skips its OS warning only when useGridSystem() is true.
	 */
	public SolidWorksNode(WorkflowGeometry workflowGeometry, int subsystem,int x, int y)
	{
		super(workflowGeometry, PREFIX, subsystem,	x, y);
		setUseGrid(true);
	}

	public SolidWorksNode(final WorkflowGeometry workflowGeometry,	final XMLElement nodeElement) throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);
		// The document is taken whenever the attribute exists, even if it is empty. The macro
		// attributes below are taken only when their trimmed text is non-empty.
		if (nodeElement.getStringAttribute(DOCUMENT_ATTR) != null)
		{
			this.document = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(DOCUMENT_ATTR));
		}
		
		String macroBeforeFilename = nodeElement.getStringAttribute(MACRO_BEFORE_ATTR);
		if (macroBeforeFilename != null && macroBeforeFilename.trim().length() > 0)
		{
			this.macroBefore = NodeFileURIHandler.fromString(macroBeforeFilename);
		}
		
		String macroAfterFilename = nodeElement.getStringAttribute(MACRO_AFTER_ATTR);
		if (macroAfterFilename != null && macroAfterFilename.trim().length() > 0)
		{
			this.macroAfter = NodeFileURIHandler.fromString(macroAfterFilename);
		}
		
		// getStringAttribute with a default returns the constant only when the attribute is
		// absent. An attribute that is present but empty is kept as an empty string and is not
		// converted to null the way the setters do it.
		this.cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
		this.idVar = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);
		this.userVar = nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);
		this.prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR,PROJECT_NAME);
		
		this.debug = nodeElement.getBooleanAttribute(DEBUG_ATTR, false);
		this.storeInDir = nodeElement.getBooleanAttribute(STORE_IN_DIR_ATTR, false);
		this.saveSimulationResultToFile = nodeElement.getBooleanAttribute(SAVE_SIMULATION_RESULT_TO_FILE_ATTR, false);
		this.keepalive = nodeElement.getBooleanAttribute(KEEP_ALIVE_ATTR, false);
		this.unitSystemIndex = nodeElement.getIntAttribute(UNIT_SYSTEM_ATTR, 0);
		
		this.swPart = nodeElement.getBooleanAttribute(EXPORT_SW_PART_ATTR, false);
		this.exportIGS = nodeElement.getBooleanAttribute(EXPORT_IGS_ATTR, false);
        this.exportPartTemplate = nodeElement.getBooleanAttribute(EXPORT_PART_TEMP_ATTR, false);
        
		this.exportSTL = nodeElement.getBooleanAttribute(EXPORT_STL_ATTR, false);
		this.exportParasolid = nodeElement.getBooleanAttribute(EXPORT_PARASOLID_ATTR, false);
		this.exportParasolidBinary = nodeElement.getBooleanAttribute(EXPORT_PAR_BIN_ATTR, false);
		this.exportVRML = nodeElement.getBooleanAttribute(EXPORT_VRML_ATTR, false);
		this.exportStep = nodeElement.getBooleanAttribute(EXPORT_STEP_ATTR, false);
		this.exportAcis = nodeElement.getBooleanAttribute(EXPORT_ACIS_ATTR, false);
		this.exportVDAFS = nodeElement.getBooleanAttribute(EXPORT_VDAFS_ATTR, false);
		this.exportEDrawings = nodeElement.getBooleanAttribute(EXPORT_EDRAWINGS_ATTR, false);
		this.exportCatiaGraphics = nodeElement.getBooleanAttribute(EXPORT_CATIA_GRAPH_ATTR, false);
		this.exportProePart = nodeElement.getBooleanAttribute(EXPORT_PROE_PART_ATTR, false);
		this.captureTIF = nodeElement.getBooleanAttribute(CAPTURE_TIF_ATTR, false);
		this.captureHCG = nodeElement.getBooleanAttribute(CAPTURE_HCG_ATTR, false);
		this.captureHOOPSHS = nodeElement.getBooleanAttribute(CAPTURE_HOOPSHS_ATTR, false);
		this.captureJPEG = nodeElement.getBooleanAttribute(CAPTURE_JPEG_ATTR, false);
		
		// Assemblies support neither VDAFS nor Pro/E part export
		if (isAssembly())
		{
			// This runs after every flag has been read, so an assembly always loads with these two
			// switches off, even if the saved element had them true. The setters do not apply this
			// rule, so a later setExportVDAFS(true) on an assembly stays in effect until the next
			// reload.
			this.exportVDAFS = false;
			this.exportProePart = false;
		}

	}
	
	/**
	 * Decides whether the document is an assembly by lower-casing the URI's string form and
	 * testing for the ".sldasm" suffix. For example, "file:/C:/parts/Frame.SLDASM" gives true. A
	 * null document or an empty URI string gives false.
	 */
	private boolean isAssembly()
	{
		String fileName;
		if (document != null)
		{
			fileName = getDocumentFile().toString().toLowerCase();
			if (!fileName.isEmpty())
			{
				return fileName.toLowerCase().endsWith(".sldasm");
			}
		}
		return false;
	}
 	
   //---------------------------- setter / getter -----------------------------
	
	/**
	 * @return the Solid Works fileURI
	 */
	public URI getDocumentFile()
	{
		return document;
	}

	/**
	 * Sets the Solid Works fileURI
	 * 
	 * @param file	the file URI to set
	 */
	public void setDocument(final URI file)
	{
		this.document = file;
		invalidate();
	}
	
	/**
	 * The Integer argument is unboxed into an int field, so passing null throws a
	 * NullPointerException.
	 */
	public void setUnitSystem(final Integer unitSystemIndex)
	{
		this.unitSystemIndex = unitSystemIndex;
	}
	
	public Integer getUnitSystem()
	{
		return unitSystemIndex;
	}
	
	public double getIndex() 
	{
		return 131.0;
	}
	
	public URI getMacroBefore() {
		return macroBefore;
	}
	
	public void setMacroBefore(final URI file)
	{
		this.macroBefore = file;
		invalidate();
	}
		
	//-------------------------- utility methods -------------------------------
	
	public File getIntrospectionFile()
	{
		// Only builds the path introspection.xml inside the node's user data directory; it does
		// not create or read the file.
		return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
	}
		
	public void setDebugMode(final boolean debug)
	{
		this.debug = debug;
	}
	
	public void setStoreInDir(final boolean storeInDir)
	{
		this.storeInDir = storeInDir;
	}
	
	public void setKeepAlive(final boolean value)
	{
		this.keepalive = value;
	}
	
	public boolean isDebugMode()
	{
		return debug;
	}
	
	public boolean isStoreInDir()
	{
		return storeInDir;
	}

	@Override
	public XMLElement toXMLElement()
	{
		// Starts from the element produced by the superclass and adds this node's attributes to
		// it. The URI and variable-name attributes are written only when they are non-null, while
		// every flag and the unit index are always written.
		final XMLElement nodeElement = super.toXMLElement();
		
		if (document != null)
		{
			nodeElement.setStringAttribute(DOCUMENT_ATTR, document.toString());
		}
		
		if (macroBefore != null)
		{
			// If setting a macro attribute throws, the exception is logged at FINE and the element
			// is returned without that attribute. A reload then treats the macro as not set.
			try{
				nodeElement.setAttribute(MACRO_BEFORE_ATTR, macroBefore.toString());
			}catch(Exception ex)
			{
				Logger.getLogger(getClass().getName()).log(Level.FINE, ex.getMessage(), ex);
			}
		}
		
		if (macroAfter != null)
		{
			try{
				nodeElement.setAttribute(MACRO_AFTER_ATTR, macroAfter.toString());
			}catch(Exception ex)
			{
				Logger.getLogger(getClass().getName()).log(Level.FINE, ex.getMessage(), ex);
			}
		}

		if (cwdVar != null)
		{
			nodeElement.setAttribute(CWD_VAR_ATTR, cwdVar);
		}
		
		if (idVar != null)
		{
			nodeElement.setAttribute(ID_VAR_ATTR, idVar);
		}
		
		if (userVar != null)
		{
			nodeElement.setAttribute(USER_VAR_ATTR, userVar);
		}
		
		if (prjVar != null)
		{
			nodeElement.setAttribute(PRJ_VAR_ATTR, prjVar);
		}
		
		nodeElement.setBooleanAttribute(KEEP_ALIVE_ATTR, keepalive);
		nodeElement.setBooleanAttribute(DEBUG_ATTR, debug);

		nodeElement.setBooleanAttribute(STORE_IN_DIR_ATTR, storeInDir);
		
		nodeElement.setIntAttribute(UNIT_SYSTEM_ATTR, unitSystemIndex);
		
		nodeElement.setBooleanAttribute(SAVE_SIMULATION_RESULT_TO_FILE_ATTR, saveSimulationResultToFile);
		
		nodeElement.setBooleanAttribute(EXPORT_SW_PART_ATTR, swPart);
		nodeElement.setBooleanAttribute(EXPORT_IGS_ATTR, exportIGS);
		nodeElement.setBooleanAttribute(EXPORT_PART_TEMP_ATTR, exportPartTemplate);
		nodeElement.setBooleanAttribute(EXPORT_STL_ATTR, exportSTL);
		nodeElement.setBooleanAttribute(EXPORT_PARASOLID_ATTR, exportParasolid);
		nodeElement.setBooleanAttribute(EXPORT_PAR_BIN_ATTR, exportParasolidBinary);
		nodeElement.setBooleanAttribute(EXPORT_VRML_ATTR, exportVRML);
		nodeElement.setBooleanAttribute(EXPORT_STEP_ATTR, exportStep);
		nodeElement.setBooleanAttribute(EXPORT_ACIS_ATTR, exportAcis);
		nodeElement.setBooleanAttribute(EXPORT_VDAFS_ATTR, exportVDAFS);
		nodeElement.setBooleanAttribute(EXPORT_EDRAWINGS_ATTR, exportEDrawings);
		nodeElement.setBooleanAttribute(EXPORT_CATIA_GRAPH_ATTR, exportCatiaGraphics);
		nodeElement.setBooleanAttribute(EXPORT_PROE_PART_ATTR, exportProePart);
		nodeElement.setBooleanAttribute(CAPTURE_TIF_ATTR, captureTIF);
		nodeElement.setBooleanAttribute(CAPTURE_HCG_ATTR, captureHCG);
		nodeElement.setBooleanAttribute(CAPTURE_HOOPSHS_ATTR, captureHOOPSHS);
		nodeElement.setBooleanAttribute(CAPTURE_JPEG_ATTR, captureJPEG);
		
		return nodeElement;
	}

	@Override
	public void validate(final LogicValidator validator)
	{
		// The superclass checks run first, and this node's warnings and errors are added after
		// them to the same validator.
		super.validate(validator);
		
		if ( !useGridSystem()  && !ShellEnvironment.isWindowsSystem() )
		{
			validator.addLogicWarning(ILLEGAL_OS, this);
		}

		// The document is checked whether or not it is set, while each macro is checked only when
		// it is non-null.
		checkFileExistance(document, validator, SolidWorksGNodeEditor.DOCUMENT_LABEL);
		
		if (macroBefore != null)
		{
			checkFileExistance(macroBefore, validator, SolidWorksGNodeEditor.MACRO_BEFORE_LABEL);
		}
		
		if (macroAfter != null)
		{
			checkFileExistance(macroAfter, validator, SolidWorksGNodeEditor.MACRO_AFTER_LABEL);
		}
		
		// For each DataNode on the other input connector, looks up the name port at slot 1 under
		// that node's id. A missing port or a name that is blank after trimming adds one error
		// naming the data node. The loop does not stop at the first error.
		for(Node inNode : getInNodes(getOtherInputConnector())) {
			if(inNode instanceof DataNode) {
				NamePort stringPort = (NamePort) getPort(1, inNode.getIdObj());
				if( (stringPort == null) || (stringPort.getName().trim().length() == 0) ) {
					validator.addLogicError(MISSING_SW_PARAMETERS + ": " + inNode.getName(), this);
				}
			}
		}
		// Runs the same check for DataNodes on the other output connector, using slot 3 instead.
		for(Node outNode : getOutNodes(getOtherOutputConnector())) {
			if(outNode instanceof DataNode) {
				NamePort stringPort = (NamePort) getPort(3, outNode.getIdObj());
				if( (stringPort == null) || (stringPort.getName().trim().length() == 0) ) {
					validator.addLogicError(MISSING_SW_PARAMETERS + ": " + outNode.getName(), this);
				}
			}
		}
	}
	
	public boolean isKeepAlive() {
		return keepalive;
	}
	
	public boolean isExportSwPart()
	{
		return swPart;
	}
	
	public void setExportSwPart(final boolean swPart)
	{
		this.swPart = swPart;
	}
	
	public boolean isExportIGS()
	{
		return exportIGS;
	}
	
	public void setExportIGS(final boolean exportIGS)
	{
		this.exportIGS = exportIGS;
	}
	
    public boolean isExportPartTemplate()
    {
        return exportPartTemplate;
    }
    
    public void setExportPartTemplate(final boolean partTemplate)
    {
        this.exportPartTemplate = partTemplate;
    }
	
	public boolean isExportSTL()
	{
		return exportSTL;
	}
	
	public void setExportSTL(final boolean exportSTL)
	{
		this.exportSTL = exportSTL;
	}
	
	public boolean isExportParasolid()
	{
		return exportParasolid;
	}
	
	public void setExportParasolid(final boolean parasolid)
	{
		this.exportParasolid = parasolid;
	}
	
	public boolean isExportParasolidBinary()
	{
		return exportParasolidBinary;
	}
	
	public void setExportParasolidBinary(final boolean parasolidBinary)
	{
		this.exportParasolidBinary = parasolidBinary;
	}
	
	public boolean isExportStep()
	{
		return exportStep;
	}
	
	public void setExportStep(final boolean step)
	{
		this.exportStep = step;
	}
	
	public boolean isExportAcis()
	{
		return exportAcis;
	}
	
	public void setExportAcis(final boolean acis)
	{
		this.exportAcis = acis;
	}
	
	public boolean isExportVDAFS()
	{
		return exportVDAFS;
	}
	
	public void setExportVDAFS(final boolean vdafs)
	{
		this.exportVDAFS = vdafs;
	}
	
	public boolean isExportEDrawings()
	{
		return exportEDrawings;
	}
	
	public void setExportEDrawings(final boolean edrawings)
	{
		this.exportEDrawings = edrawings;
	}
	
	public boolean isExportCatiaGraphics()
	{
		return exportCatiaGraphics;
	}
	
	public void setExportCatiaGraphics(final boolean catiaGraphics)
	{
		this.exportCatiaGraphics = catiaGraphics;
	}
	
	public boolean isExportProePart()
	{
		return exportProePart;
	}
	
	public void setExportProePart(final boolean proePart)
	{
		this.exportProePart = proePart;
	}
	
	
	public boolean isExportVRML()
	{
		return exportVRML;
	}
	
	public void setExportVRML(final boolean exportVRML)
	{
		this.exportVRML = exportVRML;
	}
	
	public boolean isCaptureHOOPSHS()
	{
		return captureHOOPSHS;
	}
	
	public void setCaptureHOOPSHS(final boolean captureHOOPSHS)
	{
		this.captureHOOPSHS = captureHOOPSHS;
	}
	
	public boolean isCaptureJPEG()
	{
		return captureJPEG;
	}
	
	public void setCaptureJPEG(final boolean captureJPEG)
	{
		this.captureJPEG = captureJPEG;
	}
	
	public boolean isCaptureTIF()
	{
		return captureTIF;
	}
	
	public void setCaptureTIF(final boolean captureTIF)
	{
		this.captureTIF = captureTIF;
	}
	
	public boolean isCaptureHCG()
	{
		return captureHCG;
	}	
	
	public void setCaptureHCG(final boolean captureHCG)
	{
		this.captureHCG = captureHCG;
	}
	
	/**
	 * Returns true if any input FileNode lists a design file equal to the bare file name. Only
	 * getName() is compared, so "C:/work/part.sldprt" matches the entry "part.sldprt", and the
	 * directory is ignored. The result is false when there are no FileNode inputs.
	 */
	private boolean existsFile(File file) {
		for (Node inNode:getInNodes()) {
			if (inNode instanceof FileNode) {
				ArrayList<String> filesList = ((FileNode) inNode).getDesignFiles();
				for (String df : filesList) {
					if (file.getName().equals(df)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * A null or whitespace-only value is stored as null, which removes the attribute from saved
	 * XML. Other values are stored untrimmed, so " X " is kept as it is. setIdVar, setUserVar and
	 * setPrjVar follow the same rule.
	 */
	public void setCwdVar(final String cwdVar) {
		if (cwdVar == null || cwdVar.trim().equals(""))
			this.cwdVar = null;
		else
			this.cwdVar = cwdVar;
	}
	
	public void setIdVar(final String idVar) {
		if (idVar == null || idVar.trim().equals(""))
			this.idVar = null;
		else
			this.idVar = idVar;	
	}

	public void setUserVar(final String userVar) {
		if (userVar == null || userVar.trim().equals(""))
			this.userVar = null;
		else
			this.userVar = userVar;	
	}

	public void setPrjVar(final String prjVar) {
		if (prjVar == null || prjVar.trim().equals(""))
			this.prjVar = null;
		else
			this.prjVar = prjVar;	
	}

	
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
	 * The protected acceptsInputData and acceptsOutputData accept Double, double[] and double[][].
	 * The public acceptInputData and acceptOutputData further down accept narrower sets, so
	 * callers get different answers depending on which pair they use.
	 */
	protected boolean acceptsInputData(Class<?> dataType) {
		return (dataType == Double.class) || (dataType == double[].class) || (dataType == double[][].class);
	}

	protected boolean acceptsOutputData(Class<?> dataType) {
		return (dataType == Double.class) || (dataType == double[].class) || (dataType == double[][].class);
	}

	/**
	 * Only the sizes 16, 24, 36 and 48 map to their own icon. Any other size, such as 32, falls
	 * back to the 24-pixel icon.
	 */
	public ImageIcon getIcon(int iconSize) {
		switch(iconSize) {
			case 16: return ICON16;
			case 24: return ICON24;
			case 36: return ICON36;
			case 48: return ICON48;
			default: return ICON24;
		}
	}

	/**
	 * Input accepts Double or double[][] but not double[]. Output below accepts Double or double[]
	 * but not double[][].
	 */
	public boolean acceptInputData(Class<?> dataType) {
		return (dataType == Double.class) || (dataType == double[][].class);
	}

	public boolean acceptOutputData(Class<?> dataType) {
		return (dataType == Double.class) || (dataType == double[].class);
	}
	
	public boolean isSaveSimulationResultToFile()
	{
		return saveSimulationResultToFile;
	}
	
	public void setSaveSimulationResultToFile(final boolean saveSimulationResultToFile)
	{
		this.saveSimulationResultToFile = saveSimulationResultToFile;
	}

	public URI getMacroAfter()
	{
		return macroAfter;
	}
	
	/**
	 * Like setDocument and setMacroBefore, this calls invalidate() after storing the URI. The flag
	 * and variable-name setters do not call it.
	 */
	public void setMacroAfter(final URI file)
	{
		this.macroAfter = file;
		invalidate();
	}
}
