package it.velrotix.integration.cst.workflow;

import it.velrotix.integration.cst.CSTUtils;
import it.velrotix.integration.cst.workflow.library.CSTNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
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

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Node of CST workflow.
 */
public class CSTNode extends ExitApplicationNode {

	/**
	 * Icons and messages are loaded from CSTNodeManager when the class is first initialised.
	 */
	public static final ImageIcon ICON16 = CSTNodeManager.getIcon("cst.icon.16");
	public static final ImageIcon ICON24 = CSTNodeManager.getIcon("cst.icon.24");
	public static final ImageIcon ICON36 = CSTNodeManager.getIcon("cst.icon.36");
	public static final ImageIcon ICON48 = CSTNodeManager.getIcon("cst.icon.48");
	
	public static final String ILLEGAL_OS_WINDOWS_REQUIRED = CSTNodeManager.getString("cst.error.os.windows.required");
	public static final String CHECK_PREFERENCES_LABEL =  CSTNodeManager.getString("cst.error.prefs.check");	

	private static final String CHARSET_NOT_SUPPORTED = CSTNodeManager.getString("cst.error.charset.unsupported");	
	private static final String ILLEGAL_CHARSET = CSTNodeManager.getString("cst.error.charset.illegal");	

	private static final String CST_PROJECT_FILE = CSTNodeManager.getString("cst.label.project.file");

	private static final String CST_MACRO_BEFORE_FILE  = CSTNodeManager.getString("cst.label.macrobefore");
	private static final String CST_MACRO_AFTER_FILE  = CSTNodeManager.getString("cst.label.macroafter");
	
	private static final String MISSING_CST_PROJECT = CSTNodeManager.getString("cst.error.project.file");
	private static final String MISSING_CST_EXE = CSTNodeManager.getString("cst.error.program.find");
	private static final String MISSING_CST_PARAMETER = CSTNodeManager.getString("cst.error.parameter");

	public static final String WRONG_MACRO_BEFORE = CSTNodeManager.getString("cst.error.macro.before.solver");
	public static final String WRONG_MACRO_AFTER = CSTNodeManager.getString("cst.error.macro.after.solver");

	/**
	 * Specifies cst project xml attribute.
	 */
	public static final String PROJECT_ATTR = "project";

	/**
	 * Specifies if the project is in relative or absolute path.
	 */
	public static final String RELATIVE_ATTR = "relative";
	
	/**
	 * Specifies application xml attribute.
	 */
	public static final String APPLICATION_ATTR = "application";

	/**
	 * Specifies the id of the solver to be used.
	 */
	public static final String SOLVER_ATTR = "solver";

	/**
	 * Specifies cst macro before solving xml attribute.
	 */
	public static final String MACRO_BEFORE_ATTR = "macrobefore";

	/**
	 * Specifies cst macro after solving xml attribute.
	 */
	public static final String MACRO_AFTER_ATTR = "macroafter";

	/**
	 * Specifies the export iges option xml attribute.
	 */
	public static final String EXPORT_IGES_ATTR = "exportiges";

	/**
	 * Specifies the export stl option xml attribute.
	 */
	public static final String EXPORT_STL_ATTR = "exportstl";

	/**
	 * Specifies the export sat option xml attribute.
	 */
	public static final String EXPORT_SAT_ATTR = "exportsat";
	
	/**
	 * Specifies the export dxf option xml attribute.
	 */
	public static final String EXPORT_DXF_ATTR = "exportdxf";

	/**
	 * Specifies the charset of text file.
	 */
	public static final String CHARSET_ATTR = "charset";
	
	/**
	 * Specifies end-of-line used in text file.
	 */
	public static final String TERMINATION_ATTR = "termination";

	/**
	 * Environment variable containing the current working directory.
	 */
	private static final String CWD_VAR_ATTR = "cwd";
	
	/**
	 * Environment variable containing the identifier of the design.
	 */
	private static final String ID_VAR_ATTR = "idvar";
	
	/**
	 * Environment variable containing the current user id.
	 */
	private static final String USER_VAR_ATTR = "uservar";
	
	/**
	 * Environment variable containing the name of the current project
	 */
	private static final String PRJ_VAR_ATTR = "prjvar";
	
	/**
	 * Default environment variable containing the current working directory: {@value}.
	 */
	private static final String APPL_PWD = "APPL_PWD";
	
	/**
	 * Default environment variable containing the identifier of the design: {@value}.
	 */
	private static final String DESIGN_ID = "DESIGN_ID";

	/**
	 * Default environment variable containing the current user id: {@value}.
	 */
	private static final String VELROTIX_USER = "VELROTIX_USER";

	/**
	 * Default environment variable containing the name of the current project: {@value}.
	 */
	private static final String PROJECT_NAME = "PROJECT_NAME";
	
	
	/**
	 * Cst project file.
	 */
	private URI projectFile;

	/**
	 * Macro executed before solving process.
	 */
	private URI macroBeforeFile;

	/**
	 * Macro executed after solving process.
	 */
	private URI macroAfterFile;

	/**
	 * Export iges file option.
	 */
	private boolean exportIGES;

	/**
	 * Export dxf file option.
	 */
	private boolean exportDXF;

	/**
	 * Export stl file option.
	 */
	private boolean exportSTL;

	/**
	 * Export sat file option.
	 */
	private boolean exportSAT;
	
	/**
	 * Environment variable containing the current working directory.
	 */
	private String cwdVar = APPL_PWD;

	/**
	 * Environment variable containing the identifier of the design.
	 */
	private String idVar = DESIGN_ID;

	/**
	 * Environment variable containing the current user id.
	 */
	private String userVar = VELROTIX_USER;

	/**
	 * Environment variable containing the name of the current project.
	 */
	private String prjVar = PROJECT_NAME;

	/**
	 * Default files charset.
	 */
	public static final String US_ASCII = "US-ASCII";
	
	/**
	 * Files charset.
	 */
	private String charset = US_ASCII;
	
	/**
	 * Files end-of-line.
	 */
	private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));
	
	/**
	 * Microwave studio application id.
	 */
	public static final String MICROWAVE_STUDIO_KEY = "m";

	/**
	 * EM studio application id.
	 */
	public static final String EM_STUDIO_KEY = "s";

	/**
	 * Particle studio application id.
	 */
	public static final String PARTICLE_STUDIO_KEY = "t";

	/**
	 * Design studio application id.
	 */
	public static final String DESIGN_STUDIO_KEY = "c";

	/**
	 * Specifies default application: Microwave Studio.
	 */
	private static final String DEFAULT_APPLICATION = MICROWAVE_STUDIO_KEY;
	
	/**
	 * String that specifies which application to use.
	 */
	private String application = DEFAULT_APPLICATION;


	/**
	 * Solver keys are stored as plain ints under SOLVER_ATTR. Changing a value changes how saved
	 * projects are read back.
	 */
	public static final Integer NONE_KEY                  = 0;
	public static final Integer TRANSIENT_KEY             = 1;
	public static final Integer FREQUENCY_DOMAIN_KEY      = 2;
	public static final Integer EIGENMODE_AKS_KEY         = 3;
	public static final Integer EIGENMODE_JDM_KEY         = 4;
	public static final Integer INTEGRAL_EQUATIONS_KEY    = 5;
	public static final Integer E_STATIC_KEY			  = 6;
	public static final Integer M_STATIC_KEY			  = 7;
	public static final Integer STATIONARY_CURRENT_KEY	  = 8;
	public static final Integer LF_KEY					  = 9;
	public static final Integer THERMAL_KEY				  = 10;
	public static final Integer WAKEFIELD_KEY				= 11;
	public static final Integer PARTICLE_TRACKING_KEY		= 12;
	public static final Integer PIC_KEY					= 13;
	public static final Integer UPDATE_KEY = 14;


	/**
	 * Default solver key.
	 */
	private static final Integer DEFAULT_SOLVER = TRANSIENT_KEY;

	/**
	 * Selected solver.
	 */
	private Integer solver = DEFAULT_SOLVER;

	/**
	 * Prefix passed to the parent node constructor.
	 */
	private static final String PREFIX = "CST";
	
	/**
	 * Name of the CST introspection file.
	 */
	public static final String INTROSPECTION_FILE_NAME = "xmlIntrospection" + ".xml";
	
	/**
	 * Name of the launcher script file.
	 */
	public static final String LAUNCHER_FILE_NAME = "cstLauncher" + ".vbs";
	
	/**
	 * Prefix plus suffix equal LAUNCHER_FILE_NAME, so keep both forms in step.
	 */
	public static final String LAUNCHER_FILE_NAME_PREFIX =  "cstLauncher";
	
	public static final String LAUNCHER_FILE_NAME_SUFFIX = ".vbs";
	
	/**
	 * Prefix plus suffix below equal this name, so keep both forms in step.
	 */
	public static final String DRIVER_FILE_NAME = "cstdriver" + ".bat";
	
	public static final String DRIVER_FILE_NAME_PREFIX =  "cstdriver";
	
	public static final String DRIVER_FILE_NAME_SUFFIX = ".bat";
	
	/**
	 * Driver file name read from the resources.
	 */
	public static final String DRIVER_FILE = CSTNodeManager.getString("cst.driver.file");

	/**
	 * Launcher file name read from the resources.
	 */
	public static final String LAUNCHER_FILE = CSTNodeManager.getString("cst.launcher.file");
	

	/**
	 * A new node starts with the field defaults: Microwave Studio, the transient solver, US-ASCII
	 * and the platform line separator.
	 */
	public CSTNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {

		super(workflowGeometry, PREFIX, subsystem, x, y);
	
	}

	public CSTNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) 
														throws IllegalArgumentException {
		
		// The parent reads the common node attributes first. The CST-specific ones follow.
		super(workflowGeometry, nodeElement);
		
		// Without a project attribute, projectFile stays null.
		if(nodeElement.getStringAttribute(PROJECT_ATTR)!=null){
			projectFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(PROJECT_ATTR));
		}
		
		String macroFilename = nodeElement.getStringAttribute(MACRO_BEFORE_ATTR);
		// A blank macro attribute counts as no macro, so no URI is built from an empty value.
		if(macroFilename!=null && macroFilename.trim().length()>0) {
			macroBeforeFile = NodeFileURIHandler.fromString(macroFilename);
		}
		macroFilename = nodeElement.getStringAttribute(MACRO_AFTER_ATTR);
		if(macroFilename!=null && macroFilename.trim().length()>0) {
			macroAfterFile = NodeFileURIHandler.fromString(macroFilename);
		}
		// Each missing attribute falls back to the same default as the field initialiser.
		application = nodeElement.getStringAttribute(APPLICATION_ATTR, DEFAULT_APPLICATION);
		solver = nodeElement.getIntAttribute(SOLVER_ATTR, DEFAULT_SOLVER);
		exportIGES = nodeElement.getBooleanAttribute(EXPORT_IGES_ATTR, false);
		exportSTL = nodeElement.getBooleanAttribute(EXPORT_STL_ATTR, false);
		exportSAT = nodeElement.getBooleanAttribute(EXPORT_SAT_ATTR, false);
		exportDXF = nodeElement.getBooleanAttribute(EXPORT_DXF_ATTR, false);
		// Falls back to the current value, which is the platform line separator.
		termination = nodeElement.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
		// This value is not checked the way setCharset checks it.
		charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);
		
		// Attributes that were not saved reload as the default variable names.
		cwdVar  = nodeElement.getStringAttribute(CWD_VAR_ATTR , APPL_PWD);
		idVar  = nodeElement.getStringAttribute(ID_VAR_ATTR , DESIGN_ID);
		userVar  = nodeElement.getStringAttribute(USER_VAR_ATTR , VELROTIX_USER);
		prjVar  = nodeElement.getStringAttribute(PRJ_VAR_ATTR , PROJECT_NAME);

	}
	
	/**
	 * Input data type that this node can accept.
	 */
	public boolean acceptInputData(Class<?> dataType) {

		// Only scalar doubles are accepted as inputs.
		return (dataType == Double.class);

	}
	
	/**
	 * Output data type that this node can accept.
	 */
	public boolean acceptOutputData(Class<?> dataType) {

		// Outputs may be scalar doubles or double arrays.
		return (dataType == Double.class || dataType == double[].class);

	}

	public void validate(LogicValidator validator) {

		super.validate(validator);
		
		// A non-Windows system only gives a warning, so the workflow can still be validated
		// elsewhere.
		if(!ShellEnvironment.isWindowsSystem()){
			validator.addLogicWarning(ILLEGAL_OS_WINDOWS_REQUIRED, this);
		}

		// A missing, nonexistent or non-executable CST program is an error only when the grid
		// system is not used. The null check comes first so exists() is never called on null.
		if (((CSTUtils.getCSTEXEFile()==null) || (!CSTUtils.getCSTEXEFile().exists()) || (!CSTUtils.getCSTEXEFile().canExecute())) && !useGridSystem()) {			
			validator.addLogicError(MISSING_CST_EXE, this);
		}
		
		// The project file is always checked, unlike the optional macros below.
		checkFileExistance(projectFile, validator, CST_PROJECT_FILE);

		// every connected data node needs a named CST parameter
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
				NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
				if( stringPort == null || stringPort.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_CST_PARAMETER+ ": " + node.getName(), this);
				}
			}
		}

		for (Node node : getOutNodes(getOtherOutputConnector())) {
			if (node instanceof DataNode) {
				NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
				if( stringPort == null || stringPort.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_CST_PARAMETER+ ": " + node.getName(), this);
				}
			}
		}

		// Macros are optional and are checked only when set.
		if (macroBeforeFile != null) {
			checkFileExistance(macroBeforeFile, validator, CST_MACRO_BEFORE_FILE);
		}

		if (macroAfterFile != null) {
			checkFileExistance(macroAfterFile, validator,  CST_MACRO_AFTER_FILE);
		}

	}

	/**
	 * @return the projectFile
	 */
	public URI getProjectFile() {

		return projectFile;
	
	}

	/**
	 * @param projectFile the projectFile to set
	 */
	public void setProjectFile(URI projectFile) {

		this.projectFile = projectFile;
	
	}

	public String getApplication() {
		
		return application;
	
	}

	public void setApplication(String application) {
		
		this.application = application;
	
	}

	public Integer getSolver() {
		
		return solver;
	
	}

	public void setSolver(Integer solver) {
		
		this.solver = solver;
	
	}

	public void setMacroBefore(URI macroBefore) {
		
		this.macroBeforeFile = macroBefore;
	
	}

	public URI getMacroBefore() {
		
		return macroBeforeFile;
	
	}

	public void setMacroAfter(URI macroAfter) {
		
		this.macroAfterFile = macroAfter;
	
	}

	public URI getMacroAfter() {
		
		return macroAfterFile;
	
	}

	public boolean isExportDXF() {
		
		return exportDXF;
	
	}

	public void setExportDXF(boolean exportDXF) {
		
		this.exportDXF = exportDXF;
	
	}

	public boolean isExportIGES() {
		
		return exportIGES;
	
	}

	public void setExportIGES(boolean exportIGES) {
		
		this.exportIGES = exportIGES;
	
	}

	public boolean isExportSTL() {
		
		return exportSTL;
	
	}

	public void setExportSTL(boolean exportSTL) {
		
		this.exportSTL = exportSTL;
	
	}

	public boolean isExportSAT() {
		
		return exportSAT;
	
	}

	public void setExportSAT(boolean exportSAT) {

		this.exportSAT = exportSAT;
	
	}

	/**
	 * A malformed name makes Charset.isSupported throw IllegalCharsetNameException, and a null
	 * name makes it throw IllegalArgumentException. On any failure the stored charset is left
	 * unchanged.
	 */
	public void setCharset(String charset) throws IllegalArgumentException {
		
		try {

			if(!Charset.isSupported(charset)) {
			
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
			
			}
		
		} catch(IllegalCharsetNameException e) {
			
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		
		}
		
		this.charset = charset;
	
	}

	public String getCharset() {
		
		return charset;
	
	}

	public void setTermination(LineSeparator termination) {
		
		this.termination = termination;
	
	}

	public LineSeparator getTermination() {
		
		return termination;
	
	}

	/**
	 * @param cwdVar the cwdVar to set
	 */
	public void setCwdVar(String cwdVar) {
	
		// A null or blank name is stored as null. toXMLElement then omits it, so reloading gives
		// APPL_PWD again.
		if(cwdVar == null || cwdVar.trim().equals("")) {

			this.cwdVar = null;
		
		} else {
			
			this.cwdVar = cwdVar;
		
		}
	}
	
	/**
	 * @param idVar the idVar to set
	 */
	public void setIdVar(String idVar) {
		
		// A null or blank name is stored as null and is not saved, so reloading gives DESIGN_ID.
		if(idVar == null || idVar.trim().equals("")) {
			
			this.idVar = null;
		
		} else {
			
			this.idVar = idVar;
		
		}
	}

	/**
	 * @param userVar the userVar to set
	 */
	public void setUserVar(String userVar) {
	
		// A null or blank name is stored as null and is not saved, so reloading gives VELROTIX_USER.
		if(userVar == null || userVar.trim().equals("")) {
			
			this.userVar = null;
		
		} else {
			
			this.userVar = userVar;
		
		}
	}
	
	/**
	 * @param prjVar the prjVar to set
	 */
	public void setPrjVar(String prjVar) {
	
		// A null or blank name is stored as null and is not saved, so reloading gives
		// PROJECT_NAME.
		if(prjVar == null || prjVar.trim().equals("")) {
			
			this.prjVar = null;
		
		} else {
		
			this.prjVar = prjVar;
		
		}
	}
	
	/**
	 * @return the cwdVar
	 */
	public String getCwdVar() {
	
		return cwdVar;
	
	}
	
	/**
	 * @return the idVar
	 */
	public String getIdVar() {
		
		return idVar;
	
	}

	/**
	 * @return the userVar
	 */
	public String getUserVar() {
		
		return userVar;
	
	}

	/**
	 * @return the prjVar
	 */
	public String getPrjVar() {
		
		return prjVar;
	
	}

	/**
	 * Generates node attributes to be saved in the project.
	 */
	public XMLElement toXMLElement() {
		
		// The parent writes the common attributes first, and the CST ones are added to the same
		// element.
		XMLElement xml = super.toXMLElement();
		
		// No project means no attribute, which the reading constructor turns back into a null
		// projectFile.
		if(projectFile != null) {
		
				xml.setStringAttribute(PROJECT_ATTR, projectFile.toString());

		}
			
		xml.setStringAttribute(APPLICATION_ATTR, application);
		
		xml.setIntAttribute(SOLVER_ATTR, solver);

		xml.setBooleanAttribute(EXPORT_IGES_ATTR, exportIGES);
		xml.setBooleanAttribute(EXPORT_STL_ATTR, exportSTL);
		xml.setBooleanAttribute(EXPORT_SAT_ATTR, exportSAT);
		xml.setBooleanAttribute(EXPORT_DXF_ATTR, exportDXF);
		
		// Charset and termination are always written, so a reload keeps them even when they match
		// the defaults.
		xml.setAttribute(CHARSET_ATTR, getCharset());
		xml.setEnumAttribute(TERMINATION_ATTR, getTermination());

		// Unset macros are left out, which the reading constructor treats the same as blank.
		if(macroBeforeFile != null) {
			
				xml.setAttribute(MACRO_BEFORE_ATTR, macroBeforeFile.toString());
		
		}
		if(macroAfterFile != null) {
			
			xml.setAttribute(MACRO_AFTER_ATTR, macroAfterFile.toString());
	
		}
		
		// Only non-null variable names are written. The reading constructor supplies the default
		// for any that are absent.
		if(cwdVar != null) {
			
			xml.setAttribute(CWD_VAR_ATTR, cwdVar);
		
		}
		if(idVar != null) {
		
			xml.setAttribute(ID_VAR_ATTR, idVar);
		
		}
		if(userVar != null) {
			
			xml.setAttribute(USER_VAR_ATTR, userVar);
		
		}
		if(prjVar != null) {
			
			xml.setAttribute(PRJ_VAR_ATTR, prjVar);
		
		}

		return xml;
	
	}
	
	/**
	 * Returns custom driver file.
	 * @return custom driver file.
	 */
	public File getCustomDriverFile() {
		
		// The custom driver lives in the user data dir, while the launcher is placed in the temp
		// dir.
		return new File(getUsrDataDir(), DRIVER_FILE_NAME);
	
	}
	
	/**
	 * Returns the launcher file in the temporary directory.
	 * @return launcher file.
	 */
	public File getLauncherFile() {

		return new File(getTempDir(), LAUNCHER_FILE_NAME);
	
	}

	
	/**
	 * Returns the introspection file in the user data directory.
	 * @return introspection file.
	 */
	public File getIntrospectionFile() {

		return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
	
	}
	
	/**
	 * @return ImageIcon of the current CST node.
	 * @param size 16 or 24 or 36 or 48 size of the icon
	 */
	public ImageIcon getIcon(int size) {
		
		// Any size other than 16, 24, 36 or 48 gets the 24 pixel icon.
		switch(size){
			case 16: return ICON16;
			case 24: return ICON24;
			case 36: return ICON36;
			case 48: return ICON48;
			default: return ICON24;
		}
	
	}
	
}
