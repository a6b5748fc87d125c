package it.velrotix.integration.cygwin.workflow;

import it.velrotix.integration.cygwin.workflow.gui.swing.CygwinGNodeEditor;
import it.velrotix.integration.cygwin.workflow.library.CygwinNodeManager;
import it.velrotix.procint.workflow.ConditionalExitApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.HashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Representation of a Cygwin node.<br>
 */
public class CygwinNode extends ConditionalExitApplicationNode
{
    //Reserved keywords that cannot be used as names of the variables.
    private static final HashSet<String> RESERVED_WORDS;
    /**
     * The set is left empty here, so the reserved-word checks in validate report nothing until
     * words are added.
     */
    static
    {
        RESERVED_WORDS = new HashSet<String>();
    }
    
    //Images.
    public static final ImageIcon ICON16 = CygwinNodeManager.getIcon("cygwin.icon.16");  
    public static final ImageIcon ICON24 = CygwinNodeManager.getIcon("cygwin.icon.24");
    public static final ImageIcon ICON36 = CygwinNodeManager.getIcon("cygwin.icon.36");
    public static final ImageIcon ICON48 = CygwinNodeManager.getIcon("cygwin.icon.48");
    
    //Error messages.    
    private static final String MISSING_VAR_NAME = CygwinNodeManager
            .getString("cygwin.error.missing.name.iovar");
    private static final String CHARSET_NOT_SUPPORTED = CygwinNodeManager
            .getString("cygwin.error.unsupported.charset");
    private static final String ILLEGAL_CHARSET = CygwinNodeManager
            .getString("cygwin.error.illegal.charset");
    private static final String MISSING_CYGWIN_SH = CygwinNodeManager
            .getString("cygwin.error.no.shell");
    private static final String ILLEGAL_VAR_NAME = CygwinNodeManager
            .getString("cygwin.error.illegal.name.iovar");
    private static final String MISSING_OUT_FILE_NAME = CygwinNodeManager
    		.getString("cygwin.error.missing.out.file.name");
    	
    //Attributes.
    public static final String CHARSET_ATTR = "charset";
    public static final String TERMINATION_ATTR = "termination";
    public static final String LAST_MODIFIED_ATTR = "lastmodified";
    public static final String PRIORITY_ATTR = "priority";
    public static final String PWD_VAR_ATTR = "pwdvar";
    public static final String ID_VAR_ATTR = "idvar";
    public static final String USER_VAR_ATTR = "uservar";
    public static final String PRJ_VAR_ATTR = "prjvar";
    public static final String OUT_FILE_NAME_ATTR = "outfilename";
    public static final String SCRIPT_FILE_ATTR = "scriptfile";
    
    // File name
    public static final String CYGWIN_DRIVER = CygwinNodeManager.getString("cygwin.job.driver");
    public static final String CYGWIN_DRIVER_NAME = CygwinNodeManager.getString("cygwin.job.driver.name");    
    public static final String CYGWIN_SCRIPT_NAME = CygwinNodeManager.getString("cygwin.job.script.name");
    
    // Priorities
    public static final int HIGH = -19;
    public static final int ABOVENORMAL = -10;
    public static final int NORMAL = 0;
    public static final int BELOWNORMAL = +10;
    public static final int LOW = +19;
    
    //Name of the node.
    private static final String PREFIX = "Cygwin";
    private int priority = NORMAL;
    /**
     * The charset name of the data passed through standard input.
     */
    private String charset = Charset.defaultCharset().displayName();    
    /**
     * The line separator.
     */
    private LineSeparator termination = LineSeparator.UNIX;
    /**
     * The time when the configuration was last changed.
     */
    private long lastModified = System.currentTimeMillis();
    /**
     * Default name of the variable holding the present working directory.
     */
    private static final String APPL_PWD = "APPL_PWD";
    private static final String DESIGN_ID = "DESIGN_ID";
    private static final String VELROTIX_USER = "VELROTIX_USER";
    private static final String PROJECT_NAME = "PROJECT_NAME";
    private static final String OUT_FILE_NAME = "cygwinScript.env";
    
    private static final boolean DEFAULT_FORK = false;
    
    private boolean fork = DEFAULT_FORK;    
    private String pwdVar = APPL_PWD;    
    private String idVar = DESIGN_ID;    
    private String userVar = VELROTIX_USER;    
    private String prjVar = PROJECT_NAME;   
    private String outFileName = OUT_FILE_NAME;
    
    /**
     * Shared by all nodes. It is the embedded location that legacy scripts are moved to.
     */
    private static URI defaultScriptURI = NodeFileProperty.createEmbeddedURI(
    		SCRIPT_FILE_ATTR, CYGWIN_SCRIPT_NAME);
    private URI scriptFile = null;

    /**
     * Construct a CygwinNode with the specified workflowGeometry, subsystem,
     * x,y position.
     * 
     * @param workflowGeometry
     *            the workflow geometry to be set to the node.
     * @param subsystem
     *            the subsystem to be set to the node.
     * @param x
     *            the x position of the left upper corner.
     * @param y
     *            the y position of the left upper corner.
     */
    public CygwinNode(WorkflowGeometry workflowGeometry, int subsystem, int x,
            int y)
    {
        // PREFIX is passed on as the base name for new nodes.
        super(workflowGeometry, PREFIX, subsystem, x, y);
        setUseGrid(true);
    }

    /**
     * Construct a CygwinNode from the specified XML element.
     * 
     * @param workflowGeometry
     *            the workflow geometry to be set to the node.
     * @param nodeElement
     *            the XML element describing the node.
     * @throws IllegalArgumentException
     */
    public CygwinNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
            throws IllegalArgumentException
    {
        super(workflowGeometry, nodeElement);
        this.priority = nodeElement.getIntAttribute(PRIORITY_ATTR, NORMAL);
        // termination still holds its field initializer, UNIX, at this point, so that is the
        // default when the attribute is absent.
        this.termination = nodeElement.getEnumAttribute(
                LineSeparator.class, TERMINATION_ATTR, termination);
        // Names read from XML are not checked here. An unsupported charset is only reported later
        // by validate.
        this.charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset
                .defaultCharset().displayName());
        // Without a stored value, loading stamps the current time, so an old file appears modified
        // at load time.
        lastModified = nodeElement.getLongAttribute(LAST_MODIFIED_ATTR,
                System.currentTimeMillis());
        pwdVar = nodeElement.getStringAttribute(PWD_VAR_ATTR, APPL_PWD);        
        idVar  = nodeElement.getStringAttribute(ID_VAR_ATTR, DESIGN_ID);        
        userVar= nodeElement.getStringAttribute(USER_VAR_ATTR, VELROTIX_USER);        
        prjVar = nodeElement.getStringAttribute(PRJ_VAR_ATTR, PROJECT_NAME);
        outFileName = nodeElement.getStringAttribute(
        		OUT_FILE_NAME_ATTR, OUT_FILE_NAME);
        // This attribute name is written as a literal and must match the one used in toXMLElement.
        fork = nodeElement.getBooleanAttribute("fork", DEFAULT_FORK);
        // Without a scriptfile attribute, a script left in the user data directory is moved to the
        // embedded location. scriptFile stays null when no such file exists.
        if (nodeElement.getStringAttribute(SCRIPT_FILE_ATTR) != null)
        {        	
				scriptFile = NodeFileURIHandler.fromString(
						nodeElement.getStringAttribute(SCRIPT_FILE_ATTR));
		}        
        else
        {
        	// Move a script stored in the user data directory to the embedded location.
        	try
            {
            	File oldFile = getOldScriptFile();
            	if (oldFile.exists())
            	{   
            		// File.renameTo cannot create missing directories, so the embedded location's
            		// parent folders are made first.
            		getUriHandler().resolve(defaultScriptURI).getParentFile().mkdirs();
            		if (oldFile.renameTo(getUriHandler().resolve(defaultScriptURI)))
            			scriptFile = defaultScriptURI;
			    }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
    }

    /**
     * @return the script file stored in the user data directory.
     */
    public File getOldScriptFile()
    {
        // The legacy location of the script: the user data directory plus CYGWIN_SCRIPT_NAME.
        return new File(getUsrDataDir(), CYGWIN_SCRIPT_NAME);
    }

    public double getIndex()
    {
        return 110;
    }

    /**
     * Set the current character set name.
     * 
     * @param charset
     *            the character set name.
     * @throws IllegalArgumentException
     *             if the charset is does not determine a supported charset.
     */
    public void setCharset(String charset) throws IllegalArgumentException
    {
        try
        {
            // Charset.isSupported throws IllegalCharsetNameException for a malformed name. Both
            // outcomes become IllegalArgumentException with different messages, and the current
            // charset is kept.
            if (!Charset.isSupported(charset))
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
        }
        catch (IllegalCharsetNameException e)
        {
            throw new IllegalArgumentException(ILLEGAL_CHARSET);
        }

        this.charset = charset;
    }

    /**
     * @return the charset to use for data passed through the standard input.
     */
    public String getCharset()
    {
        return charset;
    }

    /**
     * @return the priority of this node.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Sets the priority of this node.
     * 
     * @param priority
     *            the priority for this node.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * Sets the standard input line termination.
     * 
     * @param termination
     *            the line termination.
     */
    public void setTermination(LineSeparator termination)
    {
        this.termination = termination;
    }

    /**
     * @return the termination sequence of this node.
     */
    public LineSeparator getTermination()
    {
        return termination;
    }
    
    /**
     * Sets the name of the variable that should be used internally
     * to store the path of the working-directory.
     * A null or blank value is stored as null.
     * 
     * @param pwdVar
     * 		The name of the variable that should be used internally
     * 		to store the path of the working-directory.
     */
    public void setPwdVar(String pwdVar) {    	
    	// A null or blank name is stored as null. toXMLElement then leaves the attribute out, so
    	// after a reload the constructor brings back the default, for example "   " becomes null
    	// and then APPL_PWD again.
    	if(pwdVar != null && !pwdVar.trim().equals(""))
    		this.pwdVar = pwdVar;
    	else
    		this.pwdVar = null;
    }
    
    public void setIdVar(String idVar){    	
    	if(idVar != null && !idVar.trim().equals(""))    		    		
    		this.idVar = idVar;
    	else
    		this.idVar = null;
    }
    
    public void setUserVar(String userVar){    	
    	if(userVar != null && !userVar.trim().equals(""))    		    		
    		this.userVar = userVar;
    	else
    		this.userVar = null;
    }

    public void setPrjVar(String prjVar){    	
    	if(prjVar != null && !prjVar.trim().equals(""))    		    		
    		this.prjVar = prjVar;
    	else
    		this.prjVar = null;
    }    
    
    /**
     * Same rule as the variable names: blank becomes null and is omitted on save, so a reload
     * restores "cygwinScript.env". While it is null, validate reports an error only if an output
     * DataNode is connected.
     */
    public void setOutFileName(String outFileName){    	
    	if(outFileName != null && !outFileName.trim().equals(""))
    		this.outFileName = outFileName;
    	else
    		this.outFileName = null;
    }
    
    /**
     * @return The variable that should be used internally
     * 		to store the path of the working-directory.
     */
    public String getPwdVar() {
		return pwdVar;
	}
        
    /**
     * @return the id Variable Name.
     */
    public String getIdVar()
    {
        return idVar;
    }
    
    /**
     * @return the user Variable Name.
     */
    public String getUserVar()
    {
        return userVar;
    }
    
    /**
     * @return the prj Variable Name.
     */
    public String getPrjVar()
    {
        return prjVar;
    }   
    
    /**
     * @return the out file name used by the script.
     */
    public String getOutFileName()
    {
        return outFileName;
    }
    
    public void setFork(boolean fork) {
		this.fork = fork;
	}
    
    public boolean isFork() {
		return fork;
	}
    
    public boolean acceptInputData(Class dataType)
    {
        // Only exact Double or String data may be connected on the input side.
        return (dataType == Double.class || dataType == String.class);
    }

    public boolean acceptOutputData(Class dataType)
    {
        // The output side accepts the same two types as the input side.
        return (dataType == Double.class || dataType == String.class);
    }

    /**
     * Sets up an XMLElement with this node attributes.
     * 
     * @return an XMLElement representing this node.
     */
    public XMLElement toXMLElement()
    {
        // Base attributes come first, then the node's own. Each null field is skipped so that its
        // default comes back on reload.
        XMLElement nodeElement = super.toXMLElement();
        nodeElement.setIntAttribute(PRIORITY_ATTR, getPriority());
        nodeElement.setStringAttribute(CHARSET_ATTR, getCharset());
        nodeElement.setEnumAttribute(TERMINATION_ATTR, getTermination());
        nodeElement.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
        nodeElement.setBooleanAttribute("fork", fork);
        // A null script is not written. On the next load the missing attribute makes the
        // constructor look for a script in the user data directory again.
        if (scriptFile != null)
        {        		
        		nodeElement.setStringAttribute(SCRIPT_FILE_ATTR, 
        				scriptFile.toString());        		
        }
        if(pwdVar != null)
        	nodeElement.setStringAttribute(PWD_VAR_ATTR, pwdVar);
        
        if(idVar != null)
        	nodeElement.setStringAttribute(ID_VAR_ATTR, idVar);
        
        if(userVar != null)
        	nodeElement.setStringAttribute(USER_VAR_ATTR, userVar);
        
        if(prjVar != null)
        	nodeElement.setStringAttribute(PRJ_VAR_ATTR, prjVar);
         
        if(outFileName != null)
        	nodeElement.setStringAttribute(OUT_FILE_NAME_ATTR, outFileName);        
        
        return nodeElement;
    }    
    
    /**
     * @return the scriptFile
     */
    public URI getScriptFile() {
		return scriptFile;
	}

	/**
	 * @param scriptFile the scriptFile to set
	 */
	public void setScriptFile(URI scriptFile) {
		this.scriptFile = scriptFile;
	}

	public void validate(LogicValidator validator)
    {
        super.validate(validator);
        
        // The script is checked first, under the editor's CYGWIN_SCRIPT label.
        checkFileExistance(scriptFile, validator, 
        		CygwinGNodeEditor.CYGWIN_SCRIPT);
        
        //A shell must be specified!
        if(ShellEnvironment.isWindowsSystem() &&
        		CygwinNodeManager.getNodePreferences().getCygwinShellFile() == null)
        	validator.addLogicWarning(MISSING_CYGWIN_SH, this);
        
        //Check if the charset name is supported.
        try
        {
            if (!Charset.isSupported(charset))
                validator.addLogicError(CHARSET_NOT_SUPPORTED + ": " + charset, this);
        }
        catch (IllegalCharsetNameException e)
        {
            validator.addLogicError(ILLEGAL_CHARSET + ": " + charset, this);
        }
        
        //You have to define a name for each variable...
        for (Node otherNode : getInNodes(getOtherInputConnector()))
        {
            // Only DataNode sources need a variable name; other connected nodes are skipped.
            if (otherNode instanceof DataNode)
            {
                // A missing port is treated like a blank name, and both give the missing-name
                // error for that data node.
                NamePort namePort = (NamePort) getPort(1, otherNode.getIdObj());
                //Make sure all var names are entered.
                if (namePort == null || namePort.getName().trim().length() == 0)
                    validator.addLogicError(String.format(MISSING_VAR_NAME,
                                otherNode.getName()), this);
                else
                {
                	//Check if the name is "illegal" (reserved keyword).
                	if(RESERVED_WORDS.contains(namePort.getName()))
                		validator.addLogicError(String.format(ILLEGAL_VAR_NAME,
                				namePort.getName()), this);
                }
            }
        }
        
        //whatever the variable might be you have to define a name for it.
        boolean mustValidateOutFileName = false;
        // Output connections are checked the same way as inputs, but through port 3.
        for (Node otherNode : getOutNodes(getOtherOutputConnector()))
        {
        	if (otherNode instanceof DataNode)
            {
            	// Any output DataNode makes an out file name required, even if its own variable
            	// name is missing.
            	mustValidateOutFileName = true;
                NamePort namePort = (NamePort) getPort(3, otherNode.getIdObj());
                //Make sure all var names are entered.
                if (namePort == null || namePort.getName().trim().length() == 0)
                    validator.addLogicError(String.format(MISSING_VAR_NAME,
                                otherNode.getName()), this);
                else
                {
                	//Check if the name is "illegal" (reserved keyword).
                	if(RESERVED_WORDS.contains(namePort.getName()))
                		validator.addLogicError(String.format(ILLEGAL_VAR_NAME,
                				namePort.getName()), this);
                }
            }
        }
        
        //A out file name must be specified only if output variables have been defined.
        if(getOutFileName() == null && mustValidateOutFileName)
        	validator.addLogicError(MISSING_OUT_FILE_NAME, this);
                        
        //Check Pwd Var name: ignoring empty value
        if(pwdVar != null && RESERVED_WORDS.contains(pwdVar))
        	validator.addLogicError(String.format(ILLEGAL_VAR_NAME, pwdVar), this);
        
        //Check Id Var name: ignoring empty value
        if(idVar != null && RESERVED_WORDS.contains(idVar))
        	validator.addLogicError(String.format(ILLEGAL_VAR_NAME, idVar), this);
        
        //Check User Var name: ignoring empty value
        if(userVar != null && RESERVED_WORDS.contains(userVar))
        	validator.addLogicError(String.format(ILLEGAL_VAR_NAME, userVar), this);
        
        //Check Prj Var name: ignoring empty value
        if(prjVar != null && RESERVED_WORDS.contains(prjVar))
        	validator.addLogicError(String.format(ILLEGAL_VAR_NAME, prjVar), this);
        
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * Only sizes 16, 24, 36 and 48 have their own icon. Any other size, such as 32, gets the
     * 24-pixel icon.
     */
    public ImageIcon getIcon(int iconSize) {

        ImageIcon returnIcon = null;
        
        switch(iconSize) {
        
        case 16:
            returnIcon = ICON16;
            break;
            
        case 24:
            returnIcon = ICON24;
            break;
        
        case 36:
            returnIcon = ICON36;
            break;
            
        case 48:
            returnIcon = ICON48;
            break;

        default:
            returnIcon = ICON24;
        
        }
        
        return returnIcon;        
    }
}
