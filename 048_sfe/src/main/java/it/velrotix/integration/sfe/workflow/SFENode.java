package it.velrotix.integration.sfe.workflow;

import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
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
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 *  node specifying an application 
 */
@SuppressWarnings("serial")
public class SFENode extends ExitApplicationNode {

	public static final ImageIcon ICON16 = SFENodeManager.getIcon("sfe.icon.16");
	public static final ImageIcon ICON24 = SFENodeManager.getIcon("sfe.icon.24");
	public static final ImageIcon ICON36 = SFENodeManager.getIcon("sfe.icon.36");
	public static final ImageIcon ICON48 = SFENodeManager.getIcon("sfe.icon.48");

	private static final String MISSING_MODEL_FILE = SFENodeManager.getString("sfe.error.model.file");
	private static final String MISSING_CON_FILE   = SFENodeManager.getString("sfe.error.con.file");
	private static final String MISSING_INFO_VARS_FILE   = SFENodeManager.getString("sfe.error.info.file");
	private static final String MISSING_MAC_VARS_FILE   = SFENodeManager.getString("sfe.error.mac.file");
	private static final String MISSING_SFE_PARAMETER = SFENodeManager.getString("sfe.error.parameter");
	public static final String PREFIX = "SFE";
	public static final String INTROSPECTION_FILE = "introspection.xml";
	/**
	 * sfe.bat ( use with windows )  launcher script name 
	 */
	public static final String SFE_EXE_FILE_NAME_WIN = "sfe.bat";
	/**
	 * sfe.sh ( use with unix )  launcher script name  
	 */
	public static final String SFE_EXE_FILE_NAME_UNIX = "sfe.sh";
	/**
	 * sfedriver windows script ( use with windows )
	 */
	public static final String DRIVER_NAME_WIN = "sfedriver.bat";
	/**
	 * sfedriver.sh script ( use with unix )
	 */
	public static final String DRIVER_NAME_UNIX = "sfedriver.sh";
	/**
	 * sfeeditdriver.bat  ( use with windows )
	 */
	public static final String DRIVER_EDIT_NAME_WIN = "sfeeditdriver.bat";
	/**
	 * sfeeditdriver.sh script ( use with unix )
	 */
	public static final String DRIVER_EDIT_NAME_UNIX = "sfeeditdriver.sh";

	public static final String DRIVER_WIN_LABEL = SFENodeManager.getString("sfe.driver.file.win");
	public static final String DRIVER_UNIX_LABEL = SFENodeManager.getString("sfe.driver.file.unix");
	public static final String DRIVER_EDIT_WIN_LABEL = SFENodeManager.getString("sfe.driver.edit.file.win");
	public static final String DRIVER_EDIT_UNIX_LABEL = SFENodeManager.getString("sfe.driver.edit.file.unix");

	/**
	 * label of the launcher file 
	 */
	public static final String LAUNCHER_LABEL = SFENodeManager.getString("sfe.launcher.file");
	/**
	 * resource label of the windows driver script 
	 */
	public static final String SFE_DRIVER_WIN = SFENodeManager.getString("sfe.driver.win");
	/**
	 * name of the charset to use for input file
	 */
	public static final String CHARSET_ATTR = "charset";
	/**
	 * the kind end of line termination to use for the input file
	 */
	public static final String TERMINATION_ATTR = "termination";
	/**
	 * the path of the model file 
	 */
	public static final String MODEL_ATTR = "model";
	/**
	 * the path of the con file
	 */
	public static final String CON_ATTR = "con";
	/**
	 * info file xml format
	 */
	public static final String INFO_FILE_ATTR = "infofile";
	/**
	 *  mac file xml
	 */
	public static final String MAC_VARS_FILE_ATTR = "macfile";
	
	public static final String FE_OUTPUT_NAME_ATTR = "feoutput";

	private static final String CHARSET_NOT_SUPPORTED = SFENodeManager.getString("sfe.error.charset.unsupported");
	private static final String ILLEGAL_CHARSET = SFENodeManager.getString("sfe.error.charset.illegal");
	/**
	 * default charset, it should be always supported by any Java implementation  
	 */
	public static final String US_ASCII = "US-ASCII";

	/**
	 * String to append when preference are fetched from file
	 */
	public static final String CHECK_PREFS_LABEL = SFENodeManager.getString("sfe.warning.prefs.check");

	/**
	 * model file of the application
	 */
	private File modelFile;
	/**
	 *  con file with the parameter declaration 
	 */
	private File conFile;
	/**
	 * info file for parameter choise
	 * or generating SFE parameter choice
	 */
	private File infoFile;
	/**
	 * for macrodefinition
	 */
	private File macFile;

	private String charset = US_ASCII;

	/**
	 * Defaults to the running JVM's line separator; the XML constructor keeps this value when the
	 * termination attribute is missing.
	 */
	private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));

	/**
	 * default constructor for node 
	 * @param wfg the model containing the node
	 * @param subSys the subsystem containing the node
	 * @param x the x coordinate of the node
	 * @param y the y coordinate of the node
	 */
	public SFENode(WorkflowGeometry wfg, int subSys, int x, int y) {
		super(wfg, PREFIX, subSys, x, y);
	}

	/**
	 * constructs a {@link SFENode} based on {@link XMLElement}
	 * @param wfg the {@link WorkflowGeometry} parent of the node
	 * @param element the {@link XMLElement} 
	 * @throws IllegalArgumentException
	 */
	public SFENode(WorkflowGeometry wfg, XMLElement element) throws IllegalArgumentException {
		super(wfg, element);

		// Each file attribute is optional; a missing one leaves the field null, and validate then
		// reports that file as missing.
		if (element.getStringAttribute(MODEL_ATTR) != null) {
			modelFile = new File(element.getStringAttribute(MODEL_ATTR));
		}

		if (element.getStringAttribute(CON_ATTR) != null) {
			conFile = new File(element.getStringAttribute(CON_ATTR));
		}

		if (element.getStringAttribute(INFO_FILE_ATTR) != null) {
			infoFile = new File(element.getStringAttribute(INFO_FILE_ATTR));
		}

		if (element.getStringAttribute(MAC_VARS_FILE_ATTR) != null) {
			macFile = new File(element.getStringAttribute(MAC_VARS_FILE_ATTR));
		}

		// Field initializers have already run once super returns, so the fallback here is the
		// platform line separator set above.
		termination =  (LineSeparator)element.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
		
		//if the charset attribute is missing, it uses the default charset
		charset = element.getStringAttribute(CHARSET_ATTR, US_ASCII);
	}

	/**
	 * returns the sfe driver to be launched by the batch engine.
	 * The driver could be sfedriver.bat or sfedriver.sh depending on the OS 
	 * and will be placed inside the app.userdata directory. 
	 * @return sfedriver file
	 */
	public File getCustomDriverFile() {
		// The executable bit lets the Unix shell run the script; File.setExecutable returns false
		// without effect if the file does not exist yet, and that result is ignored.
		if (ShellEnvironment.isWindowsSystem()) {
			return  new File(getUsrDataDir(), DRIVER_NAME_WIN);
		} else {
			File driver = new File(getUsrDataDir(), DRIVER_NAME_UNIX);
			driver.setExecutable(true);
			return driver;
		}
	}

	/**
	 * returns the driver script available on the engine to be 
	 * launched by the batch engine.
	 * The driver could be sfedriver.bat or sfedriver.sh depending on the OS
	 * @return sfedriver file
	 */
	public File getDriverFile() {
		// Same choice as getCustomDriverFile, but the script is looked up in the node's temp
		// directory instead of the user data directory.
		if (ShellEnvironment.isWindowsSystem()) {
			return  new File(getTempDir(), DRIVER_NAME_WIN);
		} else {
			File driver = new File(getTempDir(), DRIVER_NAME_UNIX);
			driver.setExecutable(true);
			return driver;
		}
	}


	/**
	 * sets the{@link Charset} to use for the creation of the files used by the node
	 * @param charset the {@link String} name of the charset
	 * @throws IllegalArgumentException
	 */
	public void setCharset(String charset) throws IllegalArgumentException {
		// Charset.isSupported throws IllegalCharsetNameException for a malformed name and
		// IllegalArgumentException for null, so every rejection reaches the caller as
		// IllegalArgumentException and the previous charset is kept.
		try {
			if (!Charset.isSupported(charset)) {
				throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
			}
		} catch(IllegalCharsetNameException ex) {
			throw new IllegalArgumentException(ILLEGAL_CHARSET);
		}

		this.charset = charset;
	}

	/**
	 * returns the {@link String} name of the {@link Charset} to use for 
	 * the creation of the files used by the node
	 * @return
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * sets the kind of {@link LineSeparator} to use 
	 * @param termination
	 */
	public void setTermination(LineSeparator termination) {
		this.termination = termination;
	}

	/**
	 * returns the kind of @link {@link LineSeparator} used by the node
	 * @return
	 */
	public LineSeparator getTermination() {
		return termination;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.workflow.Node#toXMLElement()
	 */
	@Override
	public XMLElement toXMLElement() {
		XMLElement element = super.toXMLElement();
		// Charset and termination are always written, so a node reloaded through the XML
		// constructor restores both.
		element.setAttribute(CHARSET_ATTR, getCharset());
		element.setEnumAttribute(TERMINATION_ATTR, getTermination());

		if (modelFile != null) {
			// Absolute paths are kept whole, but a relative path is reduced to its bare name, so
			// "models/a.mod" is saved as "a.mod".
			element.setStringAttribute(MODEL_ATTR, modelFile.isAbsolute()?modelFile.getAbsolutePath():modelFile.getName());
		}

		if (conFile != null) {
			element.setStringAttribute(CON_ATTR, conFile.isAbsolute()?conFile.getAbsolutePath():conFile.getName() );
		}

		if (infoFile != null) {
			// Info and mac files are always stored absolute, resolving a relative path against the
			// current working directory.
			element.setStringAttribute(INFO_FILE_ATTR, infoFile.getAbsolutePath());
		}

		if (macFile != null) {
			element.setStringAttribute(MAC_VARS_FILE_ATTR, macFile.getAbsolutePath());
		}

		return element;
	}

	/**
	 * sets the model file used by sfe
	 * @param file
	 */
	public void setModelFile(File file) {
		modelFile = file;
		// Every file setter calls invalidate() after storing the new file; setCharset and
		// setTermination do not.
		invalidate();
	}
	/**
	 * returns the model file used by sfe
	 * @return
	 */
	public File getModelFile() {
		return modelFile;
	}
	/**
	 * sets the con file used by sfe
	 * @param conFile
	 */
	public void setConFile(File conFile) {
		this.conFile = conFile;
		invalidate();
	}
	/**
	 * returns the con file 
	 * @return
	 */
	public File getConFile() {
		return conFile;
	}

	public void setMacFile(File macFile) {
		this.macFile = macFile;
		invalidate();
	}

	public File getMacFile() {
		return macFile;
	}

	public void setInfoFile(File infoFile) {
		this.infoFile = infoFile;
		invalidate();
	}
	/**
	 * returns the info file 
	 * @return
	 */
	public File getInfoFile() {
		return infoFile;
	}


	/**
	 * checks if the node is ok (check performed by the logic simulation ) 
	 *  @param validator {@link LogicValidator} used to validate the node logic
	 */
	@Override
	public void validate(LogicValidator validator) {
		// All four files are required: null, unreadable, or not a regular file (such as a
		// directory) each give the same single error for that file.
		super.validate(validator);

		if (modelFile == null) {
			validator.addLogicError(MISSING_MODEL_FILE, this);
		} else {
			// check if the file does not exist
			if (!modelFile.canRead() || !modelFile.isFile()) {
				validator.addLogicError(MISSING_MODEL_FILE, this);
			}
		}

		if (conFile == null) {
			validator.addLogicError(MISSING_CON_FILE, this);
		} else {
			// check if the file does not exist
			if (!conFile.canRead() || !conFile.isFile()) {
				validator.addLogicError(MISSING_CON_FILE, this);
			}
		}
		
		if (infoFile == null) {
			validator.addLogicError(MISSING_INFO_VARS_FILE, this);
		} else {
			// check if the file does not exist
			if (!infoFile.canRead() || !infoFile.isFile()) {
				validator.addLogicError(MISSING_INFO_VARS_FILE, this);
			}
		}
		
		if (macFile == null) {
			validator.addLogicError(MISSING_MAC_VARS_FILE, this);
		} else {
			// check if the file does not exist
			if (!macFile.canRead() || !macFile.isFile()) {
				validator.addLogicError(MISSING_MAC_VARS_FILE, this);
			}
		}

		//checks if the input SFE parameters  have a non-blank name 
		Iterator<Node> configNodes = getInNodes(getOtherInputConnector()).iterator();
		Node configNode;

		while (configNodes.hasNext()) {
			configNode = configNodes.next();
			if (configNode instanceof DataNode) {
				NamePort np = (NamePort)getPort(1, configNode.getIdObj());
				if (np == null || np.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_SFE_PARAMETER + ": " + configNode.getName(), this);
				}
			}
		}
		//checks if the output parameters have a non-blank name
		configNodes = getOutNodes(getOtherOutputConnector()).iterator();
		while (configNodes.hasNext()) {
			configNode = configNodes.next();
			if (configNode instanceof DataNode) {
				NamePort np = (NamePort)getPort(3, configNode.getIdObj());
				if (np == null || np.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_SFE_PARAMETER + ": " + configNode.getName(), this);
				}
			}
		}
	}

	/**
	 * Matches by bare file name only, against the design files of FileNode inputs, so files with
	 * the same name in different directories count as found.
	 */
	private boolean existsFile(File file) {
		for (Node n : getInNodes()) {
			if (n instanceof FileNode) {
				ArrayList<String> filesList = ((FileNode) n).getDesignFiles();
				for (String f : filesList) {
					if (file.getName().equals(f))
						return true;
				}
			}
		}
		return false;
	}

	public boolean acceptInputData(Class<?> type)
	{
		// Only Double inputs are accepted, matching the NamePort(Double.class, ...) ports the
		// builder adds on connector 1.
		return type == Double.class;
	}

	public boolean acceptOutputData(Class<?> type)
	{
		return false;	// a sfe node has no output parameter 
	}

	/**
	 * node icons
	 */
	public ImageIcon getIcon(int size) {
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

		// Any size other than 16, 24, 36 or 48 falls back to the 24 pixel icon.
		return ICON24;
	}
}
