/*
 * Models an FTP transfer step in a workflow. It holds the server, credentials, timer, file size
 * limit and a list of transfer entries, and reports configuration errors to a LogicValidator. The
 * XML constructor reads the node attributes, then turns each ftp_transfer child into a four-string
 * entry and passes it to addFTPFile, which drops duplicates. toXMLElement writes the same
 * attributes and children back, so a save and reload keeps them. Only the user, host and port
 * setters and setFTPFiles call the inherited invalidate(); the other setters and addFTPFile only
 * change state.
 */
package it.velrotix.integration.ftp.workflow;

import it.velrotix.integration.ftp.workflow.library.FTPNodeManager;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class FTPNode extends ExitApplicationNode {

	/**
	 * Icons are loaded once, when the class loads, from FTPNodeManager resource keys; getIcon
	 * picks one by pixel size.
	 */
	public static final ImageIcon ICON16 = FTPNodeManager.getIcon("ftp.icon.16");
	public static final ImageIcon ICON24 = FTPNodeManager.getIcon("ftp.icon.24");
	public static final ImageIcon ICON36 = FTPNodeManager.getIcon("ftp.icon.36");
	public static final ImageIcon ICON48 = FTPNodeManager.getIcon("ftp.icon.48");

	private static final String INPUT_FILE_LABEL = FTPNodeManager.getString("ftp.input.data.connector");
	private static final String OUTPUT_FILE_LABEL = FTPNodeManager.getString("ftp.output.data.connector");

	public static final String FTP_TAG = "ftp_transfer";
	public static final String FTP_ACTION_ATTR = "action";
	public static final String FTP_ACTION_GET_ATTR = "GET";
	public static final String FTP_ACTION_PUT_ATTR = "PUT";
	public static final String FTP_LOCALFILE_ATTR = "local";
	public static final String FTP_REMOTEFILE_ATTR = "remote";
	public static final String FTP_TRANSF_TYPE_ATTR = "transftype";

	private static final String MISSING_SERVER = FTPNodeManager.getString("ftp.error.missing.server");
	private static final String MISSING_USERNAME = FTPNodeManager.getString("ftp.error.missing.username");
	private static final String NO_FTP_FILES = FTPNodeManager.getString("ftp.error.missing.files");
	private static final String MISSING_LOCAL_FILE = FTPNodeManager.getString("ftp.error.missing.local.file");
	private static final String MISSING_REMOTE_FILE = FTPNodeManager.getString("ftp.error.missing.remote.file");

	public static final String PREFIX = "FTP";
	public static final String FTPTYPE_ATTR = "ftptype";
	public static final String HOSTNAME_ATTR ="hostname";
	public static final String PORTNUMBER_ATTR ="port";
	public static final String USERNAME_ATTR ="username";
	public static final String PASSWORD_ATTR ="password";
	public static final String TRANSFER_TYPE_ATTR ="transfertype";
	public static final String TIMER_VALUE_ATTR ="timer";
	public static final String TIMER_UNIT_ATTR ="timerunit";
	public static final String FILESIZE_VALUE_ATTR ="filesize";
	public static final String FILESIZE_UNIT_ATTR ="filesizeunit";
	public static final String VERBOSE_ATTR ="verbose";
	public static final String CREATE_DIRS_ATTR ="createdirs";
	public static final String TERMINATION_ATTR = "termination";
	public static final String UNIQUE_REMOTE_DIR_ATTR = "uniqueremotedir";


	/**
	 * Stays null on a node built with the geometry constructor until setHostname is called, and
	 * becomes an empty array when loading fails to parse the attribute; validate treats both as a
	 * missing server.
	 */
	private InternetAddress[] hostName;
	private int port = 21;
	private String ftpUser = "";
	private String password = "";
	/**
	 * setTimer passes timerValue * timerUnit to setTimeout, so a value of 5 with a unit of 60
	 * gives a timeout of 300.
	 */
	private int timerValue = 0;
	private int timerUnit = 1;
	/**
	 * getFileSizeBytes multiplies these two; with the defaults 0 and 1 it returns 0.
	 */
	private int fileSizeValue = 0;
	private int fileSizeUnit = 1;
	private int termination = -1;
	private boolean createDirs = true;
	private boolean uniqueRemoteDir = false;

	//Inner vector of size 4 -> element 0 = action
	//					element 1 = localFile
	//					element 2 = remoteFile
	//					element 3 = transftype
	protected Vector<Vector<String>> ftpFiles = new Vector<Vector<String>>();

	/**
	 * Builds a new node that keeps every field default: port 21, empty user and password, no
	 * entries, and a null host.
	 */
	public FTPNode(WorkflowGeometry workflowGeometry, int subsystem,int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}


	public FTPNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws Exception
	{
		super(workflowGeometry, nodeElement);

		// A bad hostname attribute does not stop the load: the stack trace is printed and an empty
		// array is kept, which validate later reports as a missing server.
		try {
			hostName = InternetAddress.parse(nodeElement
					.getStringAttribute(HOSTNAME_ATTR));
		} catch (AddressException ex) {
			ex.printStackTrace();
			// - dummy loaded value...
			hostName = new InternetAddress[0];
		}
		port = nodeElement.getIntAttribute(PORTNUMBER_ATTR, 21);

		timerValue = nodeElement.getIntAttribute(TIMER_VALUE_ATTR, 0);
		timerUnit = nodeElement.getIntAttribute(TIMER_UNIT_ATTR, 1);
		fileSizeValue = nodeElement.getIntAttribute(FILESIZE_VALUE_ATTR, 0);
		fileSizeUnit = nodeElement.getIntAttribute(FILESIZE_UNIT_ATTR, 1);

		ftpUser = nodeElement.getStringAttribute(USERNAME_ATTR, "");
		password = nodeElement.getStringAttribute(PASSWORD_ATTR, "");

		// - create path if not specified... ( defaults to true )
		createDirs = nodeElement.getBooleanAttribute(CREATE_DIRS_ATTR, true);
		uniqueRemoteDir = nodeElement.getBooleanAttribute(UNIQUE_REMOTE_DIR_ATTR, false);

		termination = nodeElement.getIntAttribute(TERMINATION_ATTR,-1);

		// Children are matched to FTP_TAG ignoring case; children with other names are skipped.
		ftpFiles = new Vector<Vector<String>>();
		Enumeration<XMLElement> txf = nodeElement.enumerateChildren();
		while(txf.hasMoreElements()){
			XMLElement child = txf.nextElement();

			if(FTP_TAG.equalsIgnoreCase(child.getName())){

				String action = child.getStringAttribute(FTP_ACTION_ATTR);
				String localFile = child.getStringAttribute(FTP_LOCALFILE_ATTR);
				String remoteFile = child.getStringAttribute(FTP_REMOTEFILE_ATTR);
				String transfType = child.getStringAttribute(FTP_TRANSF_TYPE_ATTR);

				// A single missing attribute on any transfer child aborts the whole load with this
				// exception, rather than skipping that entry.
				if(action == null ||
						localFile == null ||
						remoteFile == null ||
						transfType == null
						){
					throw new IllegalArgumentException("Undefined attributes in XML description for FTP file");
				}

				Vector<String> file = new Vector<String>();
				file.add(0, 
						child.getStringAttribute(FTP_ACTION_ATTR));
				file.add(1, 
						child.getStringAttribute(FTP_LOCALFILE_ATTR));
				file.add(2, 
						child.getStringAttribute(FTP_REMOTEFILE_ATTR));
				file.add(3, 
						child.getStringAttribute(FTP_TRANSF_TYPE_ATTR));	

				// An entry equal to one already loaded is dropped, so repeated identical children
				// in the XML give one entry.
				addFTPFile(file);

			}
		}

	}

	/**
	 * Duplicates are found with Vector.equals, so an entry with the same four strings as an
	 * existing one is not added, even if it is a different object.
	 */
	public void addFTPFile(Vector<String> file) throws URISyntaxException {

		//Check for duplicates
		if(isExistingFile(file)==false){
			ftpFiles.add(file);
		};
	}
	
	//---
	//--- sets the ftpFiles vector. Entries with missing values
	//--- are ignored
	//---
	public void setFTPFiles( Vector<Vector<String>> newftpFiles )
			throws URISyntaxException {

		// The old list is cleared first, so the result holds only the accepted new entries; each
		// incoming vector needs at least four elements, or get(3) throws.
		ftpFiles.removeAllElements();

		for( Vector<String> file : newftpFiles) {

			if( (file.get(0)==null) ||
					(file.get(1)==null) ||
					(file.get(2)==null) ||
					(file.get(3)==null) ){

				// - ignoring this value
			}
			else
			{

				addFTPFile(file);
			}
		}

		// - invalidates CURRENT NODE
		invalidate();

		return;
	}

	//---
	//--- this method returns TRUE if the current file is a MATCH
	//--- for at least ONE ftpFiles entry
	//---
	public boolean isExistingFile( Vector<String> File ){
		if(File!=null){

			for( Vector<String> v : ftpFiles) {

				// Vector.equals compares element by element in order, so only all four strings
				// matching counts as a match.
				if(v.equals( File )){
					return true;
				}

			}
		}
		return false;
	}
	
	/**
	 * Removes at most one entry, the first one equal to the argument; a null argument or no match
	 * leaves the list unchanged.
	 */
	public void removeFTPFile( Vector<String> ToBeDeletedFile ){
		if(ToBeDeletedFile!=null){

			for( Vector<String> v : ftpFiles) {

				if(v.equals( ToBeDeletedFile )){
					ftpFiles.remove( ToBeDeletedFile );
					// Leaving the for-each loop right after the removal keeps its iterator from
					// being used on a list that has just changed, which would throw
					// ConcurrentModificationException.
					break;
				}

			}
		}
	}


	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
		invalidate();
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Unlike the user, host and port setters, this one does not call invalidate().
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public void setHostname(InternetAddress[] hostName) {
		this.hostName = hostName;
		invalidate();
	}

	public InternetAddress[] getHostname() {
		return hostName;
	}


	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
		invalidate();
	}

	/**
	 * Returns a two-element Integer array {value, unit}, the same shape setTimer and the file size
	 * setter expect.
	 */
	public Object getTimer() {
		Integer[] timerArr = {timerValue, timerUnit};
		return timerArr;
	}

	/**
	 * Expects an Object[] holding two Integers in the order value, unit; any other shape throws
	 * ClassCastException or ArrayIndexOutOfBoundsException.
	 */
	public void setTimer( Object timer ) {
		Object[] timerArr = (Object[])timer;
		timerValue = (Integer)(timerArr[0]);
		timerUnit = ((Integer)(timerArr[1])).intValue();
		setTimeout( timerValue * timerUnit );
	}

	public int getTermination() {
		return termination;
	}

	public void setTermination( int termination ) {
		this.termination = termination;
	}
	
	public long getFileSizeBytes(){
		// The cast to long comes before the multiply, so 5000 times 1000000 gives 5,000,000,000
		// instead of overflowing int.
		return (long) fileSizeValue * fileSizeUnit;
	}

	public Object getFilesize() {
		Integer[] fileSizeArr = {fileSizeValue, fileSizeUnit};
		return fileSizeArr;
	}

	public void setFilesize( Object fileSize ) {
		Object[] fileSizeArr = (Object[])fileSize;
		fileSizeValue = ((Integer)fileSizeArr[0]).intValue();
		fileSizeUnit = ((Integer)fileSizeArr[1]).intValue();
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


	@Override
	public XMLElement toXMLElement() {
		// The base element is built first; one ftp_transfer child is then added per entry, with
		// attributes in index order 0 to 3.
		XMLElement nodeElement = super.toXMLElement();

		for(Vector<String> file : ftpFiles){
			XMLElement child = new XMLElement();
			child.setName(FTP_TAG);
			child.setStringAttribute(FTP_ACTION_ATTR, file.get(0));
			child.setStringAttribute(FTP_LOCALFILE_ATTR, file.get(1));
			child.setStringAttribute(FTP_REMOTEFILE_ATTR, file.get(2));
			child.setStringAttribute(FTP_TRANSF_TYPE_ATTR, file.get(3));
			nodeElement.addChild(child);
		}
		// note: allow saving, even in cases where array is null...
		if( (hostName!=null) && (hostName.length>0) ) {

			nodeElement.setAttribute(HOSTNAME_ATTR, InternetAddress.toString(hostName));
		}
		else
		{
			nodeElement.setAttribute(HOSTNAME_ATTR, "");
		}
		nodeElement.setIntAttribute(TERMINATION_ATTR, termination);
		nodeElement.setIntAttribute(PORTNUMBER_ATTR, port);
		nodeElement.setStringAttribute(USERNAME_ATTR, ftpUser);
		nodeElement.setStringAttribute(PASSWORD_ATTR, password);
		nodeElement.setIntAttribute(TIMER_VALUE_ATTR, timerValue);
		nodeElement.setIntAttribute(TIMER_UNIT_ATTR, timerUnit);
		nodeElement.setIntAttribute(FILESIZE_VALUE_ATTR, fileSizeValue);
		nodeElement.setIntAttribute(FILESIZE_UNIT_ATTR, fileSizeUnit);
		nodeElement.setBooleanAttribute(CREATE_DIRS_ATTR, createDirs);
		nodeElement.setBooleanAttribute(UNIQUE_REMOTE_DIR_ATTR, uniqueRemoteDir);
		return nodeElement;
	}


	@Override
	public void validate( LogicValidator validator ) {
		super.validate(validator);

		// Only an exactly empty user name is reported; a name made of spaces passes.
		if (getFtpUser().equals("")) {
			validator.addLogicError(MISSING_USERNAME, this);
		}

		// Covers three cases: no array, an empty array, and addresses that render to an empty
		// string.
		if ((getHostname() == null) || (getHostname().length==0) ||
				InternetAddress.toString(getHostname()).equals("") ) {
			validator.addLogicError(MISSING_SERVER, this);
		}

		// - checks outgoing connections ( there must be at least one )
		if( numberOfOutEdges(2) == 0 ) {

			validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS, this);
		}

		// - checks file list
		if( (ftpFiles==null) ||
				(ftpFiles.size()==0) ) {

			validator.addLogicError(NO_FTP_FILES, this);
		}


		// Iterates over a copy of the list. Only the local (index 1) and remote (index 2) paths
		// are checked here; action and transfer type are not.
		for(Vector<String> v : getFtpFiles()){

			String local = v.get(1);

			if(local == null){
				validator.addLogicError(MISSING_LOCAL_FILE, this);
			}
			String remote = v.get(2);

			if(remote == null){
				validator.addLogicError(MISSING_REMOTE_FILE, this);
			}
		}
	}

	/**
	 * Returns false for every data type; acceptOutputData below does the same.
	 */
	public boolean acceptInputData(Class dataType) {
		return false;
	}

	public boolean acceptOutputData(Class dataType) {
		return false;
	}

	/**
	 * Creates the extra data connectors labelled with the localized input and output strings; both
	 * use ConnectorType.DATA_TYPE.
	 */
	protected Connector createOtherInputConnector() {
		return new Connector(this, true, 1, 0, Integer.MAX_VALUE, INPUT_FILE_LABEL, "", ConnectorType.DATA_TYPE );
	}

	protected Connector createOtherOutputConnector() {
		return new Connector(this, false, 3, 0, Integer.MAX_VALUE, OUTPUT_FILE_LABEL, "", ConnectorType.DATA_TYPE );
	}


	public Vector<Vector<String>> getFtpFiles() {
		// Vector.clone is shallow: adding or removing entries in the returned copy leaves the node
		// unchanged, but editing an inner vector edits the node's entry.
		return (Vector<Vector<String>> ) ftpFiles.clone();
	}
	
	public int getTimerUnit(){
		return timerUnit;
	}
	
	public int getFileSizeUnit(){
		return fileSizeUnit;
	}
	

	/**
	 * Any size not listed falls back to the 24-pixel icon; for example, 32 returns ICON24.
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

}
