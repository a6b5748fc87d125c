package it.velrotix.integration.sftp.workflow;

import it.velrotix.integration.sftp.workflow.library.SFTPNodeManager;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SFTPNode extends ExitApplicationNode {

//Attributes of the SFTP Node
	public final static ImageIcon ICON16 = SFTPNodeManager.getIcon("sftp.icon.16");
	public final static ImageIcon ICON24 = SFTPNodeManager.getIcon("sftp.icon.24");
	public final static ImageIcon ICON36 = SFTPNodeManager.getIcon("sftp.icon.36");
	public final static ImageIcon ICON48 = SFTPNodeManager.getIcon("sftp.icon.48");
	
    private final static String INPUT_FILE_LABEL = SFTPNodeManager.getString("sftp.input.data.connector");
    private final static String OUTPUT_FILE_LABEL = SFTPNodeManager.getString("sftp.output.data.connector");
    
	public static final String SFTP_TAG = "sftp_transfer";
    public static final String SFTP_ACTION_ATTR = "action";
    public static final String SFTP_ACTION_GET_ATTR = "GET";
    public static final String SFTP_ACTION_PUT_ATTR = "PUT";
    public static final String SFTP_LOCALFILE_ATTR = "local";
    public static final String SFTP_REMOTEFILE_ATTR = "remote";
    
    //Error Message Constants
    private final static String MISSING_SERVER = SFTPNodeManager.getString("sftp.error.missing.server");
    private final static String MISSING_USERNAME = SFTPNodeManager.getString("sftp.error.missing.username");
    private final static String MISSING_PASSWORD = SFTPNodeManager.getString("sftp.error.missing.password");
    private final static String MISSING_KEYFILE = SFTPNodeManager.getString("sftp.error.missing.keyfile");
    private final static String MISSING_PASSPHRASE = SFTPNodeManager.getString("sftp.error.missing.passphrase");
    private final static String NO_SFTP_FILES = SFTPNodeManager.getString("sftp.error.missing.files");
    private final static String MISSING_LOCAL_FILE = SFTPNodeManager.getString("sftp.error.missing.local.file");
    private final static String MISSING_REMOTE_FILE = SFTPNodeManager.getString("sftp.error.missing.remote.file");
    
    //Attributes
    public static final String PREFIX = "SFTP";
    
    public static final String PASSWD_AUTH_TYPE = "passwd";
    public static final String KEYFILE_AUTH_TYPE = "keyfile";
    
    public static final String SFTPTYPE_ATTR = "sftptype";
    public static final String HOSTNAME_ATTR = "hostname";
    public static final String PORTNUMBER_ATTR = "port";
    public static final String USERNAME_ATTR = "username";
    
    public static final String AUTH_TYPE_ATTR = "authtype";
    public static final String PASSWORD_ATTR = "password";
    public static final String KEYFILE_ATTR = "keyfile";
    public static final String PASSPHRASE_ATTR = "passphrase";
    
    public static final String TIMER_VALUE_ATTR = "timer";
    public static final String TIMER_UNIT_ATTR = "timerunit";
    public static final String FILESIZE_VALUE_ATTR = "filesize";
    public static final String FILESIZE_UNIT_ATTR = "filesizeunit";
    
    public static final String VERBOSE_ATTR = "verbose";
    public static final String CREATE_DIRS_ATTR = "createdirs";
    public static final String UNIQUE_REMOTE_DIR_ATTR = "uniqueremotedir";
    public static final String TERMINATION_ATTR = "termination";
    
    //Constants
    public static final int DEBUG_VERBOSE = 0;
    public static final int INFO_VERBOSE = 1;
    public static final int WARN_VERBOSE = 2;
    public static final int ERROR_VERBOSE = 3;
    public static final int FATAL_VERBOSE = 4;
    
    private InternetAddress[]   hostName;
    private int         port = 22;
    private String      sftpUser = "";
    private String      authType = "passwd";
    private String      password = "";
    private String      passPhrase = "";
    private File        keyFile = null;
    private int         timerValue = 0;
    private int         timerUnit = 1;
    private int         fileSizeValue = 0;
    private int         fileSizeUnit = 1;
    private int		    termination = -1;
    
	private int         verbose = WARN_VERBOSE;
    private boolean     createDirs = true;
    private boolean     uniqueRemoteDir = false;
    
    protected   Vector<Vector<String>> sftpFiles = new Vector<>();
    
    /**
     * Creates a new SFTP Node based on the default values.
     *
     * @param workflowGeometry the current geometry of the workflow.
     * @param subsystem the subsystem of the node.
     * @param x represents the position of the icon on the GUI
     * @param y represents the position of the icon on the GUI
     */

    public SFTPNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }
    
    /**
     * Creates a new SFTP Node based on the XML descriptor.
     *
     * @param workflowGeometry receives the current geometry of the workflow
     * @param nodeElement represents the XML descriptor of the component
     * @throws Exception 
     */
 
    public SFTPNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws Exception {
        super(workflowGeometry, nodeElement);
        try {
            hostName = InternetAddress.parse(nodeElement.getStringAttribute(HOSTNAME_ATTR));
        } catch (AddressException ex) {
            ex.printStackTrace();
            hostName = new InternetAddress[0];
        }
        port = nodeElement.getIntAttribute(PORTNUMBER_ATTR, 22);
        timerValue = nodeElement.getIntAttribute(TIMER_VALUE_ATTR, 0);
        timerUnit = nodeElement.getIntAttribute(TIMER_UNIT_ATTR, 1);
        fileSizeValue = nodeElement.getIntAttribute(FILESIZE_VALUE_ATTR, 0);
        fileSizeUnit = nodeElement.getIntAttribute(FILESIZE_UNIT_ATTR, 1);
        sftpUser = nodeElement.getStringAttribute(USERNAME_ATTR, "");
        authType = nodeElement.getStringAttribute(AUTH_TYPE_ATTR, PASSWD_AUTH_TYPE);
        password = nodeElement.getStringAttribute(PASSWORD_ATTR, "");
        passPhrase = nodeElement.getStringAttribute(PASSPHRASE_ATTR, "");
        verbose = nodeElement.getIntAttribute(VERBOSE_ATTR, WARN_VERBOSE);
        createDirs = nodeElement.getBooleanAttribute(CREATE_DIRS_ATTR, true);
        uniqueRemoteDir = nodeElement.getBooleanAttribute(UNIQUE_REMOTE_DIR_ATTR, false);
        termination = nodeElement.getIntAttribute(TERMINATION_ATTR, -1);
        
        String keyFileName = nodeElement.getStringAttribute(KEYFILE_ATTR);
        if (keyFileName != null && keyFileName.trim().length() > 0) {
            keyFile = new File(keyFileName);
        }
        
        sftpFiles = new Vector<>();
        Enumeration<XMLElement> txf = nodeElement.enumerateChildren();
        while (txf.hasMoreElements()) {
            XMLElement child = txf.nextElement();
            if (SFTP_TAG.equalsIgnoreCase(child.getName())) {
            	String action = child.getStringAttribute(SFTP_ACTION_ATTR);
            	String localFile = child.getStringAttribute(SFTP_LOCALFILE_ATTR);
            	String remoteFile = child.getStringAttribute(SFTP_REMOTEFILE_ATTR);
            	
            	if(action != null && localFile != null && remoteFile != null) {
            		Vector<String> file = new Vector<>();
            		file.add(0,child.getStringAttribute(SFTP_ACTION_ATTR));
            		file.add(1,child.getStringAttribute(SFTP_LOCALFILE_ATTR));
            		file.add(2,child.getStringAttribute(SFTP_REMOTEFILE_ATTR));
            		addSFTPFile(file);
                } else {
                    throw new IllegalArgumentException("Undefined attributes in XML description for SFTP file");
                }
            }
        }
    }

    /**
     * Associate the values contained in the vector of Strings to a new SFTP file to transfer
     *  [0] = action
     * 	[1] = local file
     * 	[2] = remote file
     * @param file receive a SFTP file to transfer.
     * @throws URISyntaxException 
     */
    
    public void addSFTPFile(Vector<String> file) throws URISyntaxException {
        if (!isExistingFile(file)) {
        	sftpFiles.add(file);
        }
    }
    
    /**
     * Associates the values contained in the vector of Strings to a new SFTP file to transfer. This method overrides any previously
     * defined SFTP transaction.
     *  [0] = action
     * 	[1] = local file
     * 	[2] = remote file
     * @param files receive a vector of SFTP transaction.
     * @throws URISyntaxException 
     */
    
    public void setSFTPFiles(Vector<Vector<String>> files) throws URISyntaxException {
    	
        sftpFiles.removeAllElements();
        for (Vector<String> file : files) {
            if(file.get(0) != null && file.get(1) != null && file.get(2) != null) {
            	addSFTPFile(file);
            }
        }
        invalidate();
    }
    
    /**
     * Evaluate if a SFTP transaction has been already associated.
     * @param file  SFTP transaction.
     * @return a boolean value.
     */
    
    public boolean isExistingFile(Vector<String> file) {
        if (file != null) {
            for (Vector<String> row : sftpFiles) {
            	if (row.equals(file)) {
            		return true;
            	}
            }
        }
        return false;
    }
    
    /**
     * Removes an SFTP file transaction.
     * @param file SFTP file transaction.
     */
    
    public void removeSFTPFile(Vector<Object> file) {
        if (file != null) {
            for (Vector<String> row : sftpFiles) {
            	if (row.equals(file)) {
            		sftpFiles.remove(file);
            		break;
            	}
            }
        }
    }
    
    /**
     * Gets the SFTP user name.
     * @return SFTP user name.
     */
    
    public String getSftpUser() {
        return sftpUser;
    }
    
    /**
     * Sets the SFTP user name.
     * @param sftpUser SFTP user name.
     */

    public void setSftpUser(String sftpUser) {
        this.sftpUser = sftpUser;
        invalidate();
    }
    
    /**
     * Gets the authentication method.
     * @return authentication method.
     */

    public String getAuthType() {
        return authType;
    }
    
    public int getVerboseType() {
        return verbose;
    }

    /**
     * Sets the authentication method.
     * @param type (PASSWD_AUTH_TYPE or KEYFILE_AUTH_TYPE).
     */
        
    public void setAuthtype(String type) {
        authType = type;
        invalidate();
    }
    
    /**
     * Gets the password.
     * @return SFTP password.
     */

    public String getPassword() {
        return password;
    }
    
    /**
     * Sets the password.
     * @param password the password.
     */

    public void setPassword(String password) {
        this.password = password;
        invalidate();
    }

    /**
     * Gets the passphrase.
     * @return SFTP passphrase
     */
    
    public String getPassPhrase() {
        return passPhrase;
    }
    
    /**
     * Sets the passphrase.
     * @param passPhrase the passphrase.
     */

    public void setPassphrase(String passPhrase) {
        this.passPhrase = passPhrase;
        invalidate();
    }

  /**
     * Sets the Host Name.
     * @param hostName receives the SFTP Host Name.
     */

    public void setHostname(InternetAddress[] hostName) {
        this.hostName = hostName;
        invalidate();
    }
    
    /**
     * Gets the Host Name.
     * @return the SFTP server Host Name.
     */

    public InternetAddress[] getHostname() {
        return hostName;
    }

    /**
     * Gets the port number to connect to.
     * @return port number.
     */
    
    public int getPort() {
        return port;
    }
    
    /**
     * Sets the port number.
     * @param port number.
     */

    public void setPort(int port) {
        this.port = port;
        invalidate();
    }
    
    /**
     * Gets the Key file.
     * @return keyfile path.
     */
    
    public File getKeyfile() {
        return keyFile;
    }

    /**
     * Sets keyfile path.
     * @param keyFile path.
     */
    
    public void setKeyfile(File keyFile) {
        this.keyFile = keyFile;
        invalidate();
    }
    
    /**
     * Gets the number of seconds that need to pass in order for the node to
     * time out.
     * @return timer.
     */
    
    public int getTimerSeconds() {
        return timerValue * timerUnit;
    }
    
    /**
     * Gets an array containing the timer value and the time unit.
     * @return an Integer array {timer value, timer unit}.
     */
    
    public Object getTimer() {
        Integer[] timerArr = { new Integer(timerValue), new Integer(timerUnit) };
        return timerArr;
    }
    
    /**
     * Sets an array containing the timer value and the time unit.
     * @param timer to determine the number of seconds that need to pass in order for the node time out.
     */
    
    public void setTimer(Object timer) {
        Object[] timerArr = (Object[]) timer;
        timerValue = ((Integer) timerArr[0]).intValue();
        timerUnit = ((Integer) timerArr[1]).intValue();
        setTimeout(timerValue * timerUnit);
    }
 
    public int getTermination() {
        return termination;
    }
    /**
     * Sets the termination mode. Default value is -1.
     * @param termination
     */
    
    public void setTermination(int termination) {
        this.termination = termination;
    }
    
    public long getFileSizeBytes() {
        return (long) fileSizeValue * fileSizeUnit;
    }

    public Object getFilesize() {
        Integer[] fileSizeArr = { new Integer(fileSizeValue), new Integer(fileSizeUnit) };
        return fileSizeArr;
    }

    public void setFilesize(Object fileSize) {
        Object[] fileSizeArr = (Object[]) fileSize;
        fileSizeValue = ((Integer) fileSizeArr[0]).intValue();
        fileSizeUnit = ((Integer) fileSizeArr[1]).intValue();
    }
    
    public void setVerboseType(int verbose) {
        this.verbose = verbose;
    }
    
    public boolean isCreateDirs() {
        return createDirs;
    }

    public void setCreateDirs(boolean createDirs) {
        this.createDirs = createDirs;
    }
    
    public boolean isUniqueRemoteDir() {
        return uniqueRemoteDir;
    }

    public void setUniqueRemoteDir(boolean uniqueRemoteDir) {
        this.uniqueRemoteDir = uniqueRemoteDir;
    }

    /**
     * Creates a XML description of the SFTP Node.
     * @return a XMLElement representing the XML description of the node.
     */
    
    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        for (Vector<String> file : sftpFiles) {
            XMLElement child = new XMLElement();
            child.setName(SFTP_TAG);
            child.setAttribute(SFTP_ACTION_ATTR, file.get(0));
            child.setAttribute(SFTP_LOCALFILE_ATTR, file.get(1));
            child.setAttribute(SFTP_REMOTEFILE_ATTR, file.get(2));
            nodeElement.addChild(child);
        }
        if(hostName != null && hostName.length > 0)
        	nodeElement.setAttribute(HOSTNAME_ATTR, InternetAddress.toString((Address[]) hostName));
        else
        	nodeElement.setAttribute(HOSTNAME_ATTR, "");
        
        nodeElement.setIntAttribute(TERMINATION_ATTR, termination);
        nodeElement.setIntAttribute(PORTNUMBER_ATTR, port);
        nodeElement.setStringAttribute(USERNAME_ATTR, sftpUser);
        nodeElement.setStringAttribute(AUTH_TYPE_ATTR, authType);
        nodeElement.setStringAttribute(PASSWORD_ATTR, password);
        nodeElement.setStringAttribute(PASSPHRASE_ATTR, passPhrase);
        nodeElement.setIntAttribute(TIMER_VALUE_ATTR, timerValue);
        nodeElement.setIntAttribute(TIMER_UNIT_ATTR, timerUnit);
        nodeElement.setIntAttribute(FILESIZE_VALUE_ATTR, fileSizeValue);
        nodeElement.setIntAttribute(FILESIZE_UNIT_ATTR, fileSizeUnit);
        nodeElement.setIntAttribute(VERBOSE_ATTR, verbose);
        nodeElement.setBooleanAttribute(CREATE_DIRS_ATTR, createDirs);
        nodeElement.setBooleanAttribute(UNIQUE_REMOTE_DIR_ATTR, uniqueRemoteDir);
        if (keyFile != null) {
            try {
                nodeElement.setAttribute(KEYFILE_ATTR, keyFile.getCanonicalPath());
            } catch (Exception ex) {
            	//ignore it
            }
        }
        return nodeElement;
    }
    
    /**
     * Validates data typed by the user, to determine whether they cannot run properly. 
     * The possible errors are: missing user name, missing server, missing password,
     * missing key file, missing output connections, no SFTP files, missing local file,
     * missing remote file; a missing passphrase gives a warning.
     * @param validator a LogicValidator variable.
     */
    
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        
        if(getSftpUser().equals("")) {
        	validator.addLogicError(MISSING_USERNAME, this);
        }
        
        if(getHostname() == null || getHostname().length == 0|| InternetAddress.toString((Address[]) getHostname()).equals("")) {
        	validator.addLogicError(MISSING_SERVER, this);
        }
                
        if(getAuthType().equals(PASSWD_AUTH_TYPE)) {
        	if(getPassword() == null || getPassword().equals("")) {
        		validator.addLogicError(MISSING_PASSWORD, this);
        	}
        }
        else if(getAuthType().equals(KEYFILE_AUTH_TYPE)) {
        	if(getKeyfile() == null) {
        		validator.addLogicError(MISSING_KEYFILE, this);
        	}
        	if(getPassPhrase() == null || getPassPhrase().equals("")) {
        		validator.addLogicWarning(MISSING_PASSPHRASE, this);
        	}
        }
                    
        if(numberOfOutEdges(2) == 0) {
            validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS, this);
        }
        
        if(sftpFiles == null || sftpFiles.size() == 0) {
        	validator.addLogicError(NO_SFTP_FILES, this);
        }
        for(Vector<String> v: getSftpFiles()) {
        	String local = v.get(1);
        	if(local == null) {
        		validator.addLogicError(MISSING_LOCAL_FILE, this);
        	}
        	String remote = v.get(2);
        	if(remote == null) {
        		validator.addLogicError(MISSING_REMOTE_FILE, this);
        	}
        }
    }
   
    /**
     * indicates whether the element accepts data of given type.
     * @param dataType
     * @return always false.
     */
    
	public boolean acceptInputData(Class<?> dataType) {
		return false;
	}
  
    /**
     * Verifies if a node provides a particular type of data.
     *
     * @param dataType type of data
     * @return always false.
     */
    
	public boolean acceptOutputData(Class<?> dataType) {
		return false;
	}

    /**
     * Provides a default connector the node can accept input data from.
     *
     * @return default input data source.
     */
    
    protected Connector createOtherInputConnector() {
        return new Connector(this, true, 1, 0, Integer.MAX_VALUE, INPUT_FILE_LABEL, "",
                ConnectorType.DATA_TYPE);
    }
    
    /**
     * Instantiates an output connector for the node.
     * @return the output data connector.
     */
    
    protected Connector createOtherOutputConnector() {
        return new Connector(this, false, 3, 0, Integer.MAX_VALUE, OUTPUT_FILE_LABEL, "",
                ConnectorType.DATA_TYPE);
    }

    /**
     * Gets a vector with SFTP file transactions.
     * @return a vector containing SFTP transactions.
     */
    
	public Vector<Vector<String>> getSftpFiles() {
		return (Vector<Vector<String>>) sftpFiles.clone();
	}
	
    /**
     * Gets the timer Unit.
     * @return the timer unit.
     */
	
    public int getTimerUnit() {
		return timerUnit;
	}

    /**
     * Gets the filesize Unit.
     * @return file size unit.
     */
    
	public int getFileSizeUnit() {
		return fileSizeUnit;
	}
	
    /**
     * Gets the SFTP node icon with the specified size.
     * @param iconSize represents the dimension of the SFTP node icon.
     * @return SFTP node icon size.
     */
	
	public ImageIcon getIcon(int iconSize) {
		ImageIcon ico = null;
        switch (iconSize) {
        case 16:
                ico = ICON16;
                break;
        case 24:
        	ico = ICON24;
        	break;
        case 36:
        	ico = ICON36;
        	break;
        case 48:
        	ico = ICON48;
        	break;
        default:
        	ico = ICON24;
        	break;
        }
        return ico;
    }
}
