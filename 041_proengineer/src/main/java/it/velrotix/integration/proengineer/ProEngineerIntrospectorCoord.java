package it.velrotix.integration.proengineer;

import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import nanoxml.XMLElement;

/**
 * Holds the model file, the introspection file and the XML parsed from it; loadIntroFile fills all
 * three and getXmlIntrospection exposes the result.
 */
public class ProEngineerIntrospectorCoord 
{
	/**
	 * The log output label
	 */
	private static final String INTROSPECTION_LOG_LABEL = ProEngineerNodeManager
	.getString("proe.intro.message.log");
	
	/**
	 * The introspection terminated label
	 */
	private static final String INTROSPECTION_TERMINATED = ProEngineerNodeManager
	.getString("proe.intro.message.terminated");

	/**
	 * Label for the message before saving an introspection
	 */
	private static final String SAVE_INTROSPECTION_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.xml.save");

	/**
	 * Label for the message when starting ProEngineerCAD
	 */
	private static final String STARTING_PROE_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.connection.start");
	
	/**
	 * Label for the message when the connection to ProEngineerCAD is estabilished
	 */
	private static final String CONNECTION_ESTABILISHED_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.connection.estabilished");
	
	/**
	 * Label for the message when opening a ProEngineer model
	 */
	private static final String MODEL_OPENED_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.model.open");
	
	/**
	 * Label for the message when it starts the introspection server
	 */
	private static final String INTROSPECTION_STARTING_SERVER_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.server.start");
	
	/**
	 * Label for the message when it disposes the introspection server 
	 */
	private static final String SERVER_DISPOSE_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.server.dispose");
	
	/**
	 * Label for the message when the introspection server is initilizing the 
	 * introspection
	 */
	private static final String SERVER_SETUP_INTROSPECTION_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.server.setup");
	
	/**
	 * Label for the message when the server creates the input introspection 
	 * file
	 */
	private static final String SERVER_CREATE_INPUT_INTRO_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.server.xml.input");

	/**
	 * Label for the message when the server fills the output introspection 
	 * file
	 */
	private static final String SERVER_CREATE_OUTPUT_INTRO_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.server.xml.output");

	/**
	 * Label for the message when the introspection is interrupted 
	 */
	private static final String INTROSPECTION_INTERRUPTED = ProEngineerNodeManager
		.getString("proe.intro.error.interrupted");
	
	/**
	 * The cannot find file label 
	 */
	private static final String CANNOT_FIND_FILE_LABEL = ProEngineerNodeManager 
		.getString("proe.intro.error.file.find");
	
	/**
	 * Label remainder message: check the system environment 
	 */
	private static final String CHECK_SYSTEM_ENV_LABEL = ProEngineerNodeManager
		.getString("proe.intro.error.env.check");
	
	/**
	 * Label for the message when the server fails to read the introspection file
	 */
	private static final String CANNOT_READ_INTRO_FILE_LABEL = ProEngineerNodeManager
		.getString("proe.intro.error.xml.read");

	/**
	 * The introspection is empty label
	 */
	private static final String INTROSPECTION_IS_EMPTY_LABEL = ProEngineerNodeManager
		.getString("proe.intro.error.xml.empty");

	/**
	 * Label that appears in the save introspection error message
	 */
	private static final String SAVE_INTROSPECTION_ERROR_LABEL = ProEngineerNodeManager
		.getString("proe.intro.error.xml.save");

	/**
	 * Label for the message when server tries to execute the case file 
	 */
	private static final String PLEASE_WAIT_LABEL = ProEngineerNodeManager
		.getString("proe.intro.message.perform");
	
	/**
	 * Introspection parameter TAG
	 */
	public static final String PROENGINEER_TAG = "proengineer";
	
	/**
	 * Introspection parameter user readable name
	 */
	public static final String PROENGINEER_NAME = ProEngineerNodeManager
		.getString("intro.tree.label.proengineer");
	
	/**
	 * The signature attribute
	 */
	public static final String SIGNATURE_ATTR = "signature";
	
	/**
	 * The introspection file
	 */
	private File introFile;
	
	/**
	 * The XML introspection
	 */
	private XMLElement xmlIntrospection;
	
	/**
	 * The application frame
	 */
	private Component parent;
	
	/**
	 * The FI priority level
	 */
	protected int priority;
	
	/**
	 * The model file
	 */
	private File modelFile;
	
	/**
	 * The class constructor.
	 * 
	 * @param parent the parent frame
	 */
	public ProEngineerIntrospectorCoord(Component parent)
	{
		this.parent = parent;
	}

	/**
	 * Records both files, then parses the introspection file if it is readable. A missing or
	 * unreadable file is not an error: the parent directories are created and the introspection
	 * stays null. A parse failure also creates the directories and clears the introspection, but
	 * is rethrown with the file path appended to the message. introFile must have a parent path,
	 * since getParentFile().mkdirs() is called on both branches.
	 */
	public void loadIntroFile(File simulationFile, File introFile) throws Exception
	{
		modelFile = simulationFile;
		
		// Must be assigned before parseXMLIntro, which opens this.introFile rather than taking a
		// parameter.
		this.introFile = introFile;
		
		String exceptionLabel;
		
		/*
		 *check for the introspection file
		 */
		if (introFile.canRead()) {
			/*
			 * try to read the nodes defined
			 * in the input schema
			 */
			try {
				parseXMLIntro();
			} catch (Exception e) {
				exceptionLabel = CANNOT_READ_INTRO_FILE_LABEL + 
					introFile;
				/*
				 * initialize an empty introspection
				 */
				introFile.getParentFile().mkdirs();
				
				// parseXMLIntro stores its element before parsing, so after a failure the field
				// holds a partly filled element; clearing it keeps that from being returned.
				xmlIntrospection = null;
				
				throw new Exception(exceptionLabel, e);
			}
		} else {
			
			introFile.getParentFile().mkdirs();
			
			xmlIntrospection = null;
		}
	}
	
	/**
	 * Reads and parse the introspection file
	 * 
	 * @throws Exception 
	 */
	private void parseXMLIntro() throws Exception
	{
		// Assigned to the field before parsing, so a failed parse leaves a partial element here
		// for the caller to discard.
		xmlIntrospection = new XMLElement();
		
		// Decodes the file as UTF-8 whatever the platform default charset is.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(introFile), "UTF-8"));
		
		try {
			xmlIntrospection.parseFromReader(reader);
			
			// A root element with no children counts as an empty introspection and is rejected
			// after parsing.
			if(xmlIntrospection == null || xmlIntrospection.countChildren() == 0)
				throw new Exception(INTROSPECTION_IS_EMPTY_LABEL);
			
		} finally {
			// Runs on success, on parse errors and on the empty-introspection exception alike.
			reader.close();
		}
	}
	
	/**
	 * Returns the XML introspection
	 * 
	 * @return the xml introspection
	 */
	public XMLElement getXmlIntrospection()
	{
		// Null when no readable introspection file was loaded or its parsing failed.
		return xmlIntrospection;
	}

	/**
	 * Sets the XML introspection
	 * 
	 * @param xmlIntrospection the xml introspection element
	 */
	public void setXmlIntrospection(XMLElement xmlIntrospection)
	{
		this.xmlIntrospection = xmlIntrospection;
	}
	
	
}
