package it.velrotix.integration.vlab.workflow;

import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class VLabNode extends ExitApplicationNode {
    
    // names which may not be used for input or output variables
    private final static HashSet<String> RESERVED_WORDS = new HashSet<String>();
    
    // icons for palette
    public static final ImageIcon ICON16 = VLabNodeManager.getIcon("vlab.icon.16");
    public static final ImageIcon ICON24 = VLabNodeManager.getIcon("vlab.icon.24");
    public static final ImageIcon ICON36 = VLabNodeManager.getIcon("vlab.icon.36");
    public static final ImageIcon ICON48 = VLabNodeManager.getIcon("vlab.icon.48");
    
    
    private static final String APPL_PWD = "APPL_PWD"; // VLab working directory
    private static final String DESIGN_ID = "DESIGN_ID"; // Identifier (name of folder) of VLab design
    private static final String VELROTIX_USER = "VELROTIX_USER"; // Username for VLab and modeFRONTIER
    private static final String PROJECT_NAME = "PROJECT_NAME"; // Name of VLab Project
    
    public final static String ILLEGAL_OS_WINDOWS_REQUIRED = VLabNodeManager.getString("vlab.error.os.windows.required");
    public final static String CHECK_PREFERENCES_LABEL = VLabNodeManager.getString("vlab.error.prefs.check");
    private final static String MISSING_PARAMETERS = VLabNodeManager.getString("vlab.error.missing.parameter");
    private final static String MISSING_ANALYSIS = VLabNodeManager.getString("vlab.error.missing.analysis");
    private final static String ILLEGAL_VAR_NAME = VLabNodeManager.getString("vlab.error.illegal.name.iovar");
    private final static String WRONG_MACRO = VLabNodeManager.getString("vlab.error.macro.file");
    
    // XML attribute names
    public static final String XML_INTROSPECTION_TAG = "introspection";
    public static final String ANALYSIS_ATTR = "analysis";
    public static final String MACRO_ATTR = "macro";
    public static final String RELATIVE_ATTR = "relative";
    private static final String CWD_VAR_ATTR = "cwd"; // Current working directory (VLab installation) 
    private static final String ID_VAR_ATTR = "idvar"; // Variable with Design ID (name of design)
    private static final String USER_VAR_ATTR = "uservar"; // Variable with  VLab and modeFRONTIER user name
    private static final String PRJ_VAR_ATTR = "prjvar"; // Variable with the name of design project
    public static final String EXPORT_CGR_ATTR = "exportcgr";
    public static final String EXPORT_CGM_ATTR = "exportcgm";
    public static final String EXPORT_EMF_ATTR = "exportemf";
    public static final String EXPORT_TIFF_ATTR = "exporttiff";
    public static final String EXPORT_TIFF_GS_ATTR = "exporttiffgs";
    public static final String EXPORT_BMP_ATTR = "exportbmp";
    public static final String EXPORT_JPEG_ATTR = "exportjpeg";
    
 // driver and launcher files and their labels
        public static final String DRIVER_FILE_NAME_WIN = "vlabdriver.bat"; // launcher for running VLab design
        public static final String LAUNCHER_FILE_NAME = "vlabLauncher.vbs"; // for hiding command window
        public static final String DRIVER_FILE_LABEL = VLabNodeManager.getString("vlab.win.driver");
        public static final String LAUNCHER_FILE_LABEL = VLabNodeManager.getString("vlab.launcher.file");
        public static final String PREFIX = "VLab";
        
    
    
    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    
    
    private final static boolean DEFAULT_RELATIVE = false;
    
    private File analysisFile;
    private File macroFile;
    private String cwdVar = APPL_PWD;
    private String idVar = DESIGN_ID;
    private String userVar = VELROTIX_USER;
    private String prjVar = PROJECT_NAME;
    private boolean relative = DEFAULT_RELATIVE;
    private boolean exportCGR = false;
    private boolean exportCGM = false;
    private boolean exportEMF = false;
    private boolean exportTIFF = false;
    private boolean exportTIFFGS = false;
    private boolean exportBMP = false;
    private boolean exportJPEG = false;
    
    // name of the introspection file in the user data directory
     public static final String INTROSPECTION_FILE_NAME = "introspection.xml";
   
    // charset of text file
    private static final String CHARSET_NOT_SUPPORTED = VLabNodeManager.getString("vlab.error.unsupported.charset");
    private static final String ILLEGAL_CHARSET = VLabNodeManager.getString("vlab.error.illegal.charset");
    public static final String US_ASCII = "US-ASCII";
    public static final String DRIVER_FILE_NAME_UNIX = null;
    public static final String DRIVER_UNIX_LABEL = null;
    private String charset = US_ASCII;
    /**
     * The default terminator follows the JVM's line.separator property, and the XML constructor
     * keeps it when the termination attribute is absent.
     */
    private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));
    
    
    public VLabNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        // The node name prefix is always "VLab" for nodes created from the palette.
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }
    
    
    /**
     * Creates a {@link VLabNode} from  {@link XMLElement nodeElement}.
     * 
     * @param workflowGeometry
     *            the geometry of the workflow
     * @param nodeElement
     *            the XML element which is transformed into a {@link VLabNode}.
     * @throws IllegalArgumentException
     *             if {@code nodeElement} is not a valid description of a {@link VLabNode}.
     */
    public VLabNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
        throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        if (nodeElement.getStringAttribute(ANALYSIS_ATTR) != null) {
            this.analysisFile = new File(nodeElement.getStringAttribute(ANALYSIS_ATTR));
        }
        String macroFilename = nodeElement.getStringAttribute(MACRO_ATTR);
        // A blank macro attribute leaves macroFile null, so it matches the empty-path case that
        // toXMLElement and validate skip.
        if (macroFilename != null && macroFilename.trim().length() > 0) {
            this.macroFile = new File(macroFilename);
        }
        this.termination = (LineSeparator) nodeElement.getEnumAttribute(LineSeparator.class,
            TERMINATION_ATTR, this.termination);

        this.relative = nodeElement.getBooleanAttribute(RELATIVE_ATTR, DEFAULT_RELATIVE);
        // When the charset attribute is missing, the platform default charset is used here, not
        // the US-ASCII default that the other constructor keeps. Every node written by
        // toXMLElement carries the attribute, so this fallback only applies to XML without it.
        this.charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().displayName());
         
        this.cwdVar = nodeElement.getStringAttribute(CWD_VAR_ATTR, APPL_PWD);
        this.idVar = nodeElement.getStringAttribute(ID_VAR_ATTR,DESIGN_ID);
        this.userVar = nodeElement.getStringAttribute(USER_VAR_ATTR,VELROTIX_USER);
        this.prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
        
        this.exportCGR = nodeElement.getBooleanAttribute(EXPORT_CGR_ATTR,false);
        this.exportCGM =  nodeElement.getBooleanAttribute(EXPORT_CGM_ATTR,false);
        this.exportEMF = nodeElement.getBooleanAttribute(EXPORT_EMF_ATTR,false);
        this.exportTIFF = nodeElement.getBooleanAttribute(EXPORT_TIFF_ATTR,false);
        this.exportTIFFGS = nodeElement.getBooleanAttribute(EXPORT_TIFF_GS_ATTR,false);
        this.exportBMP =  nodeElement.getBooleanAttribute(EXPORT_BMP_ATTR,false);
        this.exportJPEG = nodeElement.getBooleanAttribute(EXPORT_JPEG_ATTR,false);
    }
    

    /**
     * @return the analysisFile
     */
    public File getAnalysisFile() {
        return analysisFile;
    }

    /**
     * @param analysisFile
     *            the analysisFile to set
     */
    public void setAnalysisFile(File analysisFile) {
        this.analysisFile = analysisFile;
        // Changing the analysis or macro file calls invalidate(), which the flag, charset and
        // variable-name setters do not.
        invalidate();
    }
    
    /**
     * @param relative
     *            the relative value to set
     */
    public void setRelative(boolean relative) {
        this.relative = relative;
    }
    
    /**
     * 
     * @return the value of relative flag
     */
    public boolean isRelative() {
        return this.relative;
    }
    
    /**
     * @param charset
     *            the charset to set
     * @throws IllegalArgumentException
     *             if the charset is either not supported or not correct.
     */
    public void setCharset(String charset) throws IllegalArgumentException {
        try {
            // Charset.isSupported rejects a malformed name such as "a b" with
            // IllegalCharsetNameException, which is mapped to ILLEGAL_CHARSET. A well-formed but
            // unknown name gets CHARSET_NOT_SUPPORTED. A null name raises the library's own
            // IllegalArgumentException.
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
            }
        }
        catch (IllegalCharsetNameException e) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = charset;
    }
    
    /**
     * @return the charset.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @param termination
     *            the termination to set
     */
    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    /**
     * @return the line separator.
     */
    public LineSeparator getTermination() {
        return termination;
    }
    
    public File getMacroFile() {
        return macroFile;
    }


    public void setMacroFile(File macroFile) {
        this.macroFile = macroFile;
        invalidate();
    }
    
    /**
     * @return the introspection file
     */
    public File getIntrospectionFile(){
    	return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
    }
    
    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();

        if (this.analysisFile != null) {
            // The analysis file is always saved as an absolute path, so a relative File set here
            // comes back absolute after a reload.
            nodeElement.setStringAttribute(ANALYSIS_ATTR, this.analysisFile.getAbsolutePath());
        }
        // macro file
        if (this.macroFile != null)
        {
            try {
                // Absolute macro paths are saved in canonical form. Relative ones are saved as
                // typed, so they still resolve against the design files after a reload.
                if (macroFile.isAbsolute()) {
                    nodeElement.setAttribute(MACRO_ATTR,
                            this.macroFile.getCanonicalPath());
                }
                else if (!macroFile.getPath().equals("")) {
                    nodeElement.setAttribute(MACRO_ATTR,
                            this.macroFile.getPath());
                }
            }
            catch (Exception ex)
            {
                // this exception could occur when getting the canonical
            	// path from the file which could have any name.
                // The macro file is then simply not stored.
            }
        }
        if (this.cwdVar != null) {
            nodeElement.setAttribute(CWD_VAR_ATTR, this.cwdVar);
            }
        if (this.idVar != null) {
            nodeElement.setAttribute(ID_VAR_ATTR, this.idVar);
            }
        if (this.userVar != null) {
            nodeElement.setAttribute(USER_VAR_ATTR, this.userVar);
            }
        if (this.prjVar != null) {
            nodeElement.setAttribute(PRJ_VAR_ATTR, this.prjVar);
            }
        // Charset, termination and all flags are written unconditionally, so saved nodes never
        // fall back to the constructor defaults for these.
        nodeElement.setAttribute(CHARSET_ATTR, getCharset());
        nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
        nodeElement.setBooleanAttribute(RELATIVE_ATTR, this.relative);
        nodeElement.setBooleanAttribute(EXPORT_CGR_ATTR, this.exportCGR);
        nodeElement.setBooleanAttribute(EXPORT_CGM_ATTR, this.exportCGM);
        nodeElement.setBooleanAttribute(EXPORT_EMF_ATTR, this.exportEMF);
        nodeElement.setBooleanAttribute(EXPORT_TIFF_ATTR, this.exportTIFF);
        nodeElement.setBooleanAttribute(EXPORT_TIFF_GS_ATTR, this.exportTIFFGS);
        nodeElement.setBooleanAttribute(EXPORT_BMP_ATTR, this.exportBMP);
        nodeElement.setBooleanAttribute(EXPORT_JPEG_ATTR, this.exportJPEG);

        return nodeElement;
    }
    
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);

        // A non-Windows system only produces a warning, so the remaining checks still run and
        // report their errors.
        if (!ShellEnvironment.isWindowsSystem())
        {
            // VLab nodes can only run on Windows
            validator.addLogicWarning(ILLEGAL_OS_WINDOWS_REQUIRED, this);
        }
        // The analysis file must be set, readable and a regular file. When the relative flag is
        // on, it must also appear by name among the design files of a connected FileNode.
        if (analysisFile == null){
            validator.addLogicError(MISSING_ANALYSIS, this);
        }
        
        else if (!analysisFile.canRead() || !analysisFile.isFile())
        {
            validator.addLogicError(MISSING_ANALYSIS, this);
         }
        
        else {
            // relative path is used
            if (this.isRelative() && !existsFile(analysisFile))
            {
                validator.addLogicError(MISSING_ANALYSIS, this);
            }
        }
        
        // check input variable names
        for (Node node: getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
                // A missing port and a name that is only whitespace are reported the same way,
                // with the data node's name. The reserved-word check compares the untrimmed name
                // exactly, so it is case-sensitive.
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_PARAMETERS + ": " + node.getName(), this);
                }
                else if (RESERVED_WORDS.contains(stringPort.getName())) {
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                }
            }
        }        
        
        // check output variable names: they can not be reserved words
        for (Node node: getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) { 
                NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                // Output names follow the same rules as input names, but they are looked up on
                // port 3 instead of port 1.
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_PARAMETERS + ": " + node.getName(), this);
                }
                else if (RESERVED_WORDS.contains(stringPort.getName())) {
                    validator.addLogicError(ILLEGAL_VAR_NAME + ": " + stringPort.getName(), this);
                }
            }
        }
        
        // check macro file correctness
        if (macroFile != null)
            if (!macroFile.getPath().equals(""))
                if (!existsFile(macroFile))
                    // relative Path is not ok
                    if (!macroFile.isAbsolute()){
                        validator.addLogicError(WRONG_MACRO, this);
                }
    }

    /**
     * @return the exportCGR
     */
    public boolean isExportCGR() {
        return exportCGR;
    }

    /**
     * @param exportCGR the exportCGR to set
     */
    public void setExportCGR(boolean exportCGR) {
        this.exportCGR = exportCGR;
    }
    
    /**
    * @return the exportBMP
    */
    public boolean isExportBMP() {
        return exportBMP;
    }

    /**
    * @param exportBMP the exportBMP to set
    */
        public void setExportBMP(boolean exportBMP) {
        this.exportBMP = exportBMP;
    }
    
    /**
    * @return the exportCGM
    */
    public boolean isExportCGM() {
        return exportCGM;
    }

    /**
    * @param exportCGM the exportCGM to set
    */
        public void setExportCGM(boolean exportCGM) {
        this.exportCGM = exportCGM;
    }
    
    
    /**
     * @return the exportEMF
     */
    public boolean isExportEMF() {
        return exportEMF;
    }

    /**
     * @param exportEMF the exportEMF to set
     */
    public void setExportEMF(boolean exportEMF) {
        this.exportEMF = exportEMF;
    }
    
    /**
    * @return the exportJPEG
    */
    public boolean isExportJPEG() {
        return exportJPEG;
    }

    /**
     * @param exportJPEG the exportJPEG to set
     */
    public void setExportJPEG(boolean exportJPEG) {
        this.exportJPEG = exportJPEG;
    }
    
    /**
     * @return the exportTIFF
     */
    public boolean isExportTIFF() {
        return exportTIFF;
    }

    /**
     * @param exportTIFF the exportTIFF to set
     */
    public void setExportTIFF(boolean exportTIFF) {
        this.exportTIFF = exportTIFF;
    }

    /**
    * @return the exportTIFFGS
    */
    public boolean isExportTIFFGS() {
        return exportTIFFGS;
    }

    /**
     * @param exportTIFFGS the exportTIFFGS to set
     */
    public void setExportTIFFGS(boolean exportTIFFGS) {
        this.exportTIFFGS = exportTIFFGS;
    }

    /**
     * Checks whether a file with the same name is among the design files
     * of a FileNode connected to this node.
     * @param file the file to look for
     * @return {@code true} if there is such a file, {@code false} otherwise
     */
    private boolean existsFile(File file)
    {
        for (Node inNode : getInNodes()) {
            if (inNode instanceof FileNode)
            {
                // design files of the file node
                ArrayList<String> filesList = 
                    ((FileNode) inNode).getDesignFiles();
               
                for (String df : filesList)
                {
                    if (file.getName().equals(df))
                    {
                        return true;
                    }
                }
            }
        }
        return false;      
    }

    public void setCwdVar(String cwdVar) {
        // Null or blank names are stored as null, and toXMLElement then omits the attribute. When
        // the node is read back, the constructor restores APPL_PWD, so a cleared name does not
        // survive a save and reload.
        if (cwdVar != null && !cwdVar.trim().equals("")) {
            this.cwdVar = cwdVar;
        } else {
            this.cwdVar = null;
        }
    }
    
    public void setIdVar(String idVar){
        // Same rule as setCwdVar: a cleared name is omitted on save and comes back as DESIGN_ID.
        if (idVar != null && !idVar.trim().equals("")) {
            this.idVar = idVar;
        } else {
            this.idVar = null;
        }
    }
    
    public void setUserVar(String userVar) {
        // Same rule as setCwdVar: a cleared name is omitted on save and comes back as VELROTIX_USER.
        if (userVar != null && !userVar.trim().equals("")) {
            this.userVar = userVar;
        } else {
            this.userVar = null;
        }
    }
    
    public void setPrjVar(String prjVar) {
        // Same rule as setCwdVar: a cleared name is omitted on save and comes back as
        // PROJECT_NAME.
        if (prjVar != null && !prjVar.trim().equals("")) {
            this.prjVar = prjVar;
        } else {
            this.prjVar = null;
        }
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

    public boolean acceptInputData(Class<?> dataType) {
        // Inputs accept only scalar Double values, while outputs also accept double[][] matrices.
        return dataType == Double.class;
    }

    public boolean acceptOutputData(Class<?> dataType) {
        return dataType == Double.class || dataType == double[][].class;
    }

    public ImageIcon getIcon(int iconSize) {
        // Any other size falls back to the 24-pixel icon, so for example 32 returns ICON24.
        switch (iconSize) {
            case 16: return ICON16;
            case 24: return ICON24;
            case 36: return ICON36;
            case 48: return ICON48;
        }
        return ICON24;
    }
}
