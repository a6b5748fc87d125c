package it.velrotix.integration.ansa.workflow;

import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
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
 * Node which represent an application which doesn't run in a
 * batch, but run as a separate
 * process joining and exiting in this node (like a real ProceL process)
 */

public class ANSANode extends ExitApplicationNode {

    /**
     * The 16x16 icon of the node
     */
    public final static ImageIcon ICON16 = ANSANodeManager.getIcon("ansa.icon.16");

    /**
     * The 24x24 icon of the node
     */
    public final static ImageIcon ICON24 = ANSANodeManager.getIcon("ansa.icon.24");

    /**
     * The 36x36 icon of the node
     */
    public final static ImageIcon ICON36 = ANSANodeManager.getIcon("ansa.icon.36");

    /**
     * The 48x48 icon of the node
     */
    public final static ImageIcon ICON48 = ANSANodeManager.getIcon("ansa.icon.48");

    //TODO: review the message
    //String constant for the starting part of the validation
    private static final String PART_FILE_NAME = ANSANodeManager.getString("ansa.label.part.file");

    //String constant for the starting part of the validation
    private static final String DV_FILE_NAME = ANSANodeManager.getString("ansa.label.dv.file");

    //String constant used during validation
    private static final String MISSING_PART_FILE = ANSANodeManager.getString("ansa.error.part.file");

    //String constant used during validation
    private static final String MISSING_PART_RELATIVE_FILE = ANSANodeManager.getString("ansa.error.part.relative.file");
    
    //String constant used during validation
    private static final String MISSING_DESIGN_VARS_FILE = ANSANodeManager.getString("ansa.error.dv.file");

    //String constant used during validation
    private static final String MISSING_ANSA_PARAMETER = ANSANodeManager.getString("ansa.error.parameter");

    /**
     * The prefix used while generating a name for this node
     */
    public final static String PREFIX = "ANSA";

    /**
     * The name of the file of the introspection result
     * this must follow with the introspection in ANSANodeManager
     */
    public final static String INTROSPECTION_FILE = "introspection.xml";

    /**
     * The name of the executable file for ANSA
     */
    public final static String ANSA_EXE_FILE_NAME_WIN = "ansa.bat";

    public final static String ANSA_EXE_FILE_NAME_UNIX = "ansa.sh";

    
    /**
     * The name of the driver to use to run ANSA
     */
    public final static String DRIVER_NAME_WIN = "ansadriver.bat";
    /**
     * Prefix and suffix join to DRIVER_NAME_WIN: "ansadriver" + ".bat" gives "ansadriver.bat".
     */
    public final static String DRIVER_NAME_WIN_PREFIX = "ansadriver";
    public final static String DRIVER_NAME_WIN_SUFFIX = ".bat";

    /**
     * The label to use for AnsaDriver in the list of the application files
     */
    public final static String DRIVER_WIN_LABEL =
    		ANSANodeManager.getString("ansa.driver.file.win");
    
    
    public final static String DRIVER_NAME_UNIX = "ansadriver.sh";
    /**
     * Prefix and suffix join to DRIVER_NAME_UNIX: "ansadriver" + ".sh" gives "ansadriver.sh".
     */
    public final static String DRIVER_NAME_UNIX_PREFIX = "ansadriver";
    public final static String DRIVER_NAME_UNIX_SUFFIX = ".sh";
    
    public final static String DRIVER_UNIX_LABEL =
		ANSANodeManager.getString("ansa.driver.file.unix");

    /**
     * The name of the Launcher for ANSA
     */
    public final static String LAUNCHER_FILE_NAME = "ansaLauncher.vbs";

    /**
     * The label to use for AnsaLauncher in the list of the application
     * files
     */
    public final static String LAUNCHER_LABEL =
    		ANSANodeManager.getString("ansa.launcher.file");
    
    /**
     * Name of the attribute which contains the charset of the file generated
     * by ANSA lit
     */
    public final static String CHARSET_ATTR = "charset";

    /**
     * Name of the attribute of the line termination of the file generated
     * by ANSA lit
     */
    public final static String TERMINATION_ATTR = "termination";

    /**
     * Name of the attribute of the part file
     */
    public final static String PART_ATTR = "part";

    /**
     * Name of the relative attribute
     */
    public final static String RELATIVE_ATTR = "relative";
    
    /**
     * Name of the attribute of the designvariables file
     */
    public final static String DESIGN_VARS_FILE_ATTR = "dvfile";
    
    /**
     * The name of the attribute of the name of FELEM output
     */
    public final static String FE_OUTPUT_NAME_ATTR = "feoutput";

    /**
     * The default charset
     */
    public final static String US_ASCII = "US-ASCII";
    
    /**
     * The name of the attribute of usage of license check
     */
    public final static String USE_LICENSE_CHECK_ATTR = "useCheckLicense";
    
    /**
     * The name of the attribute of the retries count for license check
     */
    public final static String RETRIES_LICENSE_CHECK_ATTR = "retriesCheckLicense";
    
    /**
     * The name of the attribute of the interval time between retries for license check
     */
    public final static String INTERVAL_LICENSE_CHECK_ATTR = "intervalCheckLicense";

    /**
     * Validation message in case the provided character set is illegal
     */
    private final static String ILLEGAL_CHARSET =
            ANSANodeManager.getString("ansa.error.charset.illegal");

    /**
     * Validation message in case the provided character set is not supported
     */
    private final static String CHARSET_NOT_SUPPORTED =
            ANSANodeManager.getString("ansa.error.charset.unsupported");

    /**
     * Absolute or workspace relative path to the ANSA part file used
     * by this node
     */
    private URI partFile;
    
    /**
     * Absolute or workspace relative path to the design variables file used
     * by this node
     */
    private URI dvFile;
    
    /**
     * Defaults to empty rather than null, so toXMLElement always has a string to write.
     */
    private String feOutputName = "";

    /**
     * Usage of license check
     */
    private boolean useLicenseCheck = false;
    
    /**
     * Retries count for license check
     */
    private int retriesLicenseCheck = 0;

    /**
     * Interval time between retries for license check
     */
    private int intervalLicenseCheck = 0;
    
    /**
     * The charset used by the process that generate INT files.
     */
    private String charset = US_ASCII;

    /**
     * The line separator used by the process that generate INT files.
     */
    private LineSeparator termination = LineSeparator.getLineSeparator(
            System.getProperty("line.separator"));

    /**
     * Creates a new empty ANSANode into the specified Model
     *
     * @param xPos the x cartesian coordinate of this node
     * @param yPos the y cartesian coordinate of this node
     */
    public ANSANode(WorkflowGeometry wfGeometry, int subsystem, int xPos, int yPos) {
        super(wfGeometry, PREFIX, subsystem, xPos, yPos);
    }

    /**
     * Constructor used by NodeFactory
     */
    public ANSANode(WorkflowGeometry wfGeometry, XMLElement nodeElement)
        throws IllegalArgumentException {
        super(wfGeometry, nodeElement);
        // Without a part attribute partFile stays null, which validate and toXMLElement both have
        // to accept.
        if (nodeElement.getStringAttribute(PART_ATTR) != null) {
            partFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(PART_ATTR));
        }
        
        if (nodeElement.getStringAttribute(DESIGN_VARS_FILE_ATTR) != null) {
            dvFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(DESIGN_VARS_FILE_ATTR));
        }
        
    	// A missing attribute gives the same empty string as the field default.
    	feOutputName =
    		nodeElement.getStringAttribute(FE_OUTPUT_NAME_ATTR, "");
        // Field initializers run before this body, so a missing termination attribute keeps the
        // platform line separator read from "line.separator".
        termination = (LineSeparator)nodeElement.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
        // The charset read here is not passed through setCharset, so a stored name is not checked
        // against the supported charsets until it is set again.
        charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);   
        // These defaults match the field initializers, so a node saved without them loads with
        // license checking off and zero retries and interval.
        useLicenseCheck = nodeElement.getBooleanAttribute(USE_LICENSE_CHECK_ATTR, false);
        retriesLicenseCheck = nodeElement.getIntAttribute(RETRIES_LICENSE_CHECK_ATTR, 0);
        intervalLicenseCheck = nodeElement.getIntAttribute(INTERVAL_LICENSE_CHECK_ATTR, 0);
    }

    /**
     * Returns a driver file for running ANSA. The name of the driver file
     * is platform dependent. The same file returned by the method
     * getDriverFile().
     *
     * @return File
     */
    public File getCustomDriverFile() {
    	
    	// This resolves the same name in getUsrDataDir as getDriverFile, so both methods return
    	// equal paths.
    	File customDriver;
    	
    	if (ShellEnvironment.isWindowsSystem()){
    		customDriver = new File(getUsrDataDir(), DRIVER_NAME_WIN);
    	}
    	else {
    		customDriver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
    	}
        // The result of setExecutable is ignored, so the file is returned even when the permission
        // could not be set, for instance if it does not exist yet.
        customDriver.setExecutable(true);
        return customDriver;
    }

    /**
     * Returns a driver file for running ANSA. The name of the driver file
     * is platform dependent. The same file returned by the method
     * getCustomDriverFile().
     *
     * @return File
     */
    public File getDriverFile() {
    	
    	File driver;
    	
    	if (ShellEnvironment.isWindowsSystem()){
    		driver = new File(getUsrDataDir(), DRIVER_NAME_WIN);
    	}
    	else {
    		driver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
    	}
        driver.setExecutable(true);
        return driver;
    }

    
    /**
     * Charset.isSupported throws IllegalCharsetNameException for a malformed name. Both that case
     * and an unsupported name become IllegalArgumentException with different messages, and the
     * field keeps its old value.
     */
    public void setCharset(String charset) throws IllegalArgumentException {
        try {
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
            }
        } catch (IllegalCharsetNameException e) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Unlike setCharset, the value is stored without any check.
     */
    public void setTermination(LineSeparator termination) {
        this.termination = termination;
    }

    public LineSeparator getTermination() {
        return termination;
    }

    public String getFEOutputName() {
        return feOutputName;
    }

	public void setFEOutputName(String feOutputName) {
		this.feOutputName = feOutputName;
	}
    
    @Override
    public XMLElement toXMLElement() {
        // Superclass attributes are written first. partFile and dvFile are omitted when null, and
        // the XML constructor then leaves them null, so an unset file survives a save and reload.
        XMLElement nodeElement = super.toXMLElement();
        nodeElement.setAttribute(CHARSET_ATTR, getCharset());
        nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
        nodeElement.setStringAttribute(FE_OUTPUT_NAME_ATTR, getFEOutputName());
        nodeElement.setBooleanAttribute(USE_LICENSE_CHECK_ATTR, isUseLicenseCheck());
        nodeElement.setIntAttribute(INTERVAL_LICENSE_CHECK_ATTR, getIntervalLicenseCheck());
        nodeElement.setIntAttribute(RETRIES_LICENSE_CHECK_ATTR, getRetriesLicenseCheck());
        if (partFile != null) {
            nodeElement.setStringAttribute(PART_ATTR,
                    partFile.toString());
        }
        if (dvFile != null) {
            nodeElement.setStringAttribute(DESIGN_VARS_FILE_ATTR,
                    dvFile.toString());
        }
        return nodeElement;
    }

    //******************************************************************************
    //To be used by the Wizard
    //******************************************************************************
    /**
     * Sets the new part file for this node. The file is copied to
     * the working directory before running the application.
     *
     * @param partFile the part file
     */
    public void setPartFile(URI partFile) {
        // invalidate() follows the assignment, so anything it triggers sees the new part file.
        this.partFile = partFile;
        invalidate();

    }

    /**
     * Returns the part file to import.
     *
     * @return URI
     */
    public URI getPartFile() {
        return partFile;
    }
    
    /**
     * Sets the new design variables file for this node. The file is 
     * copied to the working directory before running the application.
     *
     * @param dvFile the design variables file
     */
    public void setDesignVarsFile(URI dvFile) {
        this.dvFile = dvFile;
        invalidate();

    }

    /**
     * Returns the design variables file to import.
     *
     * @return URI
     */
    public URI getDesignVarsFile() {
        return dvFile;
    }

    /**
     * This method is called to validate a model
     *
     * @param validator LogicValidator is an object that contains all informations
     *                  on the model to validate (warnings and errors).
     *                  So this method usually take informations from
     *                  the model to validate and added report
     *                  informations with the addLogicError() or
     *                  addLogicWarning() methods
     * @see LogicValidator
     */
    @Override
    public void validate(LogicValidator validator) {
        // Superclass checks run first, so their errors come before the ANSA-specific ones.
        super.validate(validator);
        //check the part file
        checkFileExistance(partFile, validator, PART_FILE_NAME);
        
        checkFileExistance(dvFile, validator, DV_FILE_NAME);

        // PARAMETER check
        for (Node node :getInNodes(getOtherInputConnector())) {
        	
        	// checks input ports
        	if( !(node instanceof DataNode))
        		continue;
        	// Input parameter ports sit in slot 1, keyed by the id of the connected data node.
        	// ANSAWfBuilder.createConnections registers its ports in the same slot.
        	NamePort port = (NamePort)getPort( 1, node.getIdObj()); 
        	// A missing port or a blank or whitespace-only name is an error. Each offending data
        	// node adds its own error.
        	if( port == null
        		|| port.getName().trim().length() == 0) {
        	
        		validator.addLogicError(
        			String.format( MISSING_ANSA_PARAMETER, node.getName()),
        			this);
        	}
        }
        
        for (Node node :getOutNodes(getOtherOutputConnector())) {
        	
        	// checks output ports
        	if( !(node instanceof DataNode))
        		continue;
        	// Output parameter ports are looked up in slot 3, keyed by the id of the connected
        	// data node.
        	NamePort port = (NamePort)getPort( 3, node.getIdObj()); 
        	if( port == null
        		|| port.getName().trim().length() == 0) {
        	
        		validator.addLogicError(
        			String.format( MISSING_ANSA_PARAMETER, node.getName()),
        			this);
        	}
        }
    }

    /**
     * Returns true if this (import) node accept as input data
     * dataType in input
     */
    public boolean acceptInputData(Class dataType) {
        // Only Double and String input data can be connected. Every other type is refused.
        return dataType == Double.class || dataType == String.class;
    }

    /**
     * Returns true if this (import) node accept as output data
     * dataType in input
     */
    public boolean acceptOutputData(Class dataType) {
        return false; //ANSA_LIT nodes don't accept output data
    }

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
            // Any size other than 16, 24, 36 or 48 falls back to the 24x24 icon.
            default:
                return ICON24;
        }
    }

    public void setUseLicenseCheck(boolean useLicenseCheck) {
		this.useLicenseCheck = useLicenseCheck;
	}

	public boolean isUseLicenseCheck() {
		return useLicenseCheck;
	}

	/**
	 * Retries and interval take any int, including zero or negative values. No range is enforced
	 * here.
	 */
	public void setRetriesLicenseCheck(int retriesLicenseCheck) {
		this.retriesLicenseCheck = retriesLicenseCheck;
	}

	public int getRetriesLicenseCheck() {
		return retriesLicenseCheck;
	}

	public void setIntervalLicenseCheck(int intervalLicenseCheck) {
		this.intervalLicenseCheck = intervalLicenseCheck;
	}

	public int getIntervalLicenseCheck() {
		return intervalLicenseCheck;
	}
}
