/*
 * Base for the trainer plugin nodes: it keeps a FrontierDesignDB in memory and serialized to a
 * file in the node's user data directory, stores algorithm preferences as an XML file in that same
 * directory, and keeps a save-to-files flag in the node XML. Reading the database reloads it
 * whenever the file is readable, and setting it rewrites the file, so the file is the lasting
 * copy. validate checks the database goals, the algorithm selected in the preferences, and the
 * goals of design databases on connected data nodes.
 */
package it.velrotix.integration.trainer.workflow;

import it.velrotix.frontier.design.DesignDBSaver;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.frontier.design.OpenSerializedDesignDB;
import it.velrotix.frontier.design.SaveSerializedDesignDB;
import it.velrotix.integration.trainer.workflow.introspection.DbPartialIntrospectionBuilder;
import it.velrotix.integration.trainer.workflow.library.DoeDesignerNodeManager;
import it.velrotix.integration.trainer.workflow.library.TrainerNodeManager;
import it.velrotix.integration.utils.ExtendedIntegrationPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.procint.workflow.specialbehaviour.DbContainerNode;
import it.velrotix.procint.workflow.specialbehaviour.designspace.DesignSpaceConfigurableNode;
import it.velrotix.procint.workflow.specialbehaviour.designspace.DesignSpaceInterface;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nanoxml.XMLElement;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class PluginNode extends ExitApplicationNode implements DesignSpaceConfigurableNode, DbContainerNode {
	
	/**
	 * Every message comes from the DoeDesignerNodeManager bundle except
	 * ERROR_MISSING_OUTPUT_IN_GOALS, which comes from TrainerNodeManager.
	 */
	public static final String MISSING_VAR_NAME = DoeDesignerNodeManager.getString("doedesigner.missing.var.name");
	public static final String WARNING_NO_OUTPUT_DEFINED = DoeDesignerNodeManager.getString("doedesigner.warning.no.output.defined");
	public static final String WARNING_OUTPUT_DEFINED = DoeDesignerNodeManager.getString("doedesigner.warning.database.model.contains.output");
	public static final String DATABASE_MODEL_NOT_MATCHING_ERROR =  DoeDesignerNodeManager.getString("doedesigner.error.database.model.not.matches");
  public static final String ERROR_MISSING_GOALS = DoeDesignerNodeManager.getString("doedesigner.error.goals.missing");
  public static final String ERROR_MISSING_ALGORITHM = DoeDesignerNodeManager.getString("doedesigner.error.algorithm.missing");
  public static final String ERROR_MISSING_OUTPUT_IN_GOALS = TrainerNodeManager.getString("trainer.error.missing.output.in.goals");
  public static final String DB_NODE_NAME = DoeDesignerNodeManager.getString("doedesigner.database.label");
  public static final String SAVE_TO_FILES_ATTR = "savetofiles";
  /**
   * Both file names are relative to getUsrDataDir(), and the getters below build the same paths.
   */
  private static final String PLUGIN_PREFERENCES_XML_FILE = "plugin_preferences.xml";
  private static final String CACHED_DB_FILE = "nodeDb.obj";
  
  /**
   * Starts as an empty database with empty Goals, so validate and the getter have a value before
   * anything is loaded or set; each successful file read replaces it.
   */
  private FrontierDesignDB cachedFrontierDesignDB = new FrontierDesignDB(new Goals());
  /**
   * Being transient, this field is skipped by Java serialization of the node; it is set only
   * through setDesignSpaceInterface.
   */
  private transient DesignSpaceInterface designSpaceInterface;
  private boolean isSaveToFiles;


  public PluginNode(WorkflowGeometry workflowGeometry, XMLElement nodeXML) {
    super(workflowGeometry, nodeXML);
    // Field initializers run after the super constructor, so the load from file has to happen here
    // to replace the empty default. The result is discarded because the call updates the cache
    // itself.
    getFrontierDesignDb();
    // A missing attribute means false, and toXMLElement writes the flag back, so the value
    // survives a save and reload.
    isSaveToFiles = nodeXML.getBooleanAttribute(SAVE_TO_FILES_ATTR, false);
  }

  public PluginNode(WorkflowGeometry workflowGeometry, String prefix, int subsystem, int x, int y) {
    super(workflowGeometry, prefix, subsystem, x, y);
  }
  
  /**
   * Builds a String port for a named variable with the parameter path constraints label, variable
   * name, expression; for example "x1" gives [CONSTRAINTS_LABEL, x1, expression].
   */
  public static ExtendedIntegrationPort createExpressionPortForNamedVariable(String variableName) {
    ExtendedIntegrationPort extendedIntegrationPort = new ExtendedIntegrationPort(String.class, variableName);
    extendedIntegrationPort.setParameterPath(new String[] { DbPartialIntrospectionBuilder.CONSTRAINTS_LABEL, variableName, "expression"});
    extendedIntegrationPort.setDataType("string");
    return extendedIntegrationPort;
  }
  
  /**
   * Builds a port that carries the whole design database, named DB_NODE_NAME, with the parameter
   * path DB_NODE_NAME, DB_VALUES_INTRO_LABEL, "all".
   */
  public static ExtendedIntegrationPort createEntireDesignDbPort() {
    ExtendedIntegrationPort extendedIntegrationPort = new ExtendedIntegrationPort(FrontierDesignDB.class, PluginNode.DB_NODE_NAME);
    extendedIntegrationPort.setParameterPath(new String[] { PluginNode.DB_NODE_NAME, DbPartialIntrospectionBuilder.DB_VALUES_INTRO_LABEL, "all" });
    extendedIntegrationPort.setDataType("designdb");
    return extendedIntegrationPort;
  }
  
  /**
   * Matching uses exact Class equality; a scalar is the platform's Double. Subclasses override this
   * to widen or replace the set.
   */
  public boolean acceptInputData(Class<?> dataType) {
    return dataType.equals(FrontierDesignDB.class) || 
         dataType.equals(String.class) ||
         dataType.equals(Double.class) ||
         dataType.equals(Double[].class) || 
         dataType.equals(double[].class);
  }
  
  public boolean acceptOutputData(Class<?> dataType) {
    return dataType.equals(String.class);
  }

	@Override
	public XMLElement toXMLElement() {
		XMLElement xml = super.toXMLElement();
		xml.setBooleanAttribute(SAVE_TO_FILES_ATTR, isSaveToFiles);
		return xml;
	}
	
	public void setPluginsPreferences(XMLElement element) {
		setXMLProperties(element, PLUGIN_PREFERENCES_XML_FILE);
	}

	/**
	 * The in-memory cache is replaced first, then the directory is created and the database is
	 * serialized to nodeDb.obj. Write errors are logged and swallowed, so callers get no failure
	 * signal, and a later getFrontierDesignDb returns whatever the file still holds.
	 */
	public void setFrontierDesignDb(FrontierDesignDB frontierDesignDB){
		cachedFrontierDesignDB = frontierDesignDB;
		getUsrDataDir().mkdirs();
		File objFile = new File(getUsrDataDir(), CACHED_DB_FILE);
		try {
      SaveSerializedDesignDB saveSerializedDesignDB = new SaveSerializedDesignDB(objFile, null);
			save(frontierDesignDB, saveSerializedDesignDB);
    } catch (Exception error) {
	    Logger logger = Logger.getLogger(getClass().getName());
    	logger.log(Level.SEVERE, "Error Saving DesignDB On File " + objFile.getPath(), error);
    }
	}
	
  /**
   * Reads the file on every call while it is readable, so the result follows the file rather than
   * earlier in-memory changes. With no readable file, or after a logged IOException, it returns
   * the last cached value.
   */
  public FrontierDesignDB getFrontierDesignDb() {
    File objFile = getDbTableFile();
    if(objFile.canRead()) {
      try {
        OpenSerializedDesignDB odesObj = new OpenSerializedDesignDB(objFile, null);
        cachedFrontierDesignDB = odesObj.opendSerializedDesignDB();
      } catch (IOException error) {
        Logger logger = Logger.getLogger(getClass().getName());
        logger.log(Level.SEVERE, "Error Opening DesignDB From File " + objFile.getPath(), error);
      }
    }
    return cachedFrontierDesignDB;
  }

  public boolean isDbContainer() {
    return true;
  }
  
  public boolean containsDesigns() {
    return true;
  }
	
  /**
   * Null properties do nothing. Otherwise the XML is written to the named file and invalidate() is
   * called only after a successful write; any exception is logged instead, and the writer is
   * closed in every case.
   */
  private void setXMLProperties(XMLElement properties, String fileName) {
  	if (properties != null) {
    	File xmlFile = new File(getUsrDataDir(), fileName);
  		FileWriter fw = null;
  		try {
      	getUsrDataDir().mkdirs();
  			fw = new FileWriter(xmlFile);
  			xmlFile.createNewFile();
  			properties.write(fw);
  			invalidate();
  		} catch (Exception error) {
	      Logger.getLogger(getClass().getPackage().getName()).log(Level.SEVERE, "Cannot save DOE of node: " + getName(), error);
  		} finally {
  			IOUtils.safeClose(fw);
  		}
  	}
  }
  
  /**
   * A null saver is ignored. Write and close errors are logged rather than thrown, and the finally
   * block calls close once more after the inner attempt.
   */
  private void save(FrontierDesignDB value, DesignDBSaver saver) {
    if(saver != null) {
      try {
        try {
          saver.write(value);
          saver.close();
        } catch (Exception error) {
	        Logger logger = Logger.getLogger(getClass().getName());
          logger.log(Level.SEVERE, "Error Writing Or Closing DesignDB", error);
        }
      } finally {
        try {
	        saver.close();
        } catch (Exception error) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error Closing DesignDB", error);
        }
      }
    }
  }

	/**
	 * Falls back to an empty element named EMPTY when the file is missing, unreadable or
	 * unparsable, or when its root has no children; a failed conversion also leaves EMPTY.
	 * validate treats a childless result as no algorithm.
	 */
	public Element getPluginPreferences() {
		XMLElement xmlElement = getXMLProperties(PLUGIN_PREFERENCES_XML_FILE);
		Element elem = XMLUtils.safeNewDocument().createElement("EMPTY");
		try {
			if(xmlElement != null && ! xmlElement.getChildren().isEmpty()) {
				elem = XMLUtils.xmlElementToDomElement(xmlElement);
			}
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "I/O Error Transforming XML Element " + xmlElement.getName() + " Into DOM Element", e);
		} catch (SAXException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Parse Error Transforming XML Element " + xmlElement.getName() + " Into DOM Element", e);
		}
		return elem;
	}

	/**
	 * Returns the parsed root element, or null when the file cannot be read or parsing fails, in
	 * which case the failure is logged.
	 */
	private XMLElement getXMLProperties(String fileName) {
    File xmlFile = new File(getUsrDataDir(), fileName);
    XMLElement propertiesElement = null;
    if (xmlFile.canRead()) {
      FileReader reader = null;
      try {
        propertiesElement = new XMLElement();
        reader = new FileReader(xmlFile);
        propertiesElement.parseFromReader(reader);
      } catch (Exception error) {
 	      Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error Reading XML File " + xmlFile.getPath(), error);
        propertiesElement = null;
      } finally {
        IOUtils.safeClose(reader);
      }
    }
    return propertiesElement;
  }
	
	public File getPluginPropertiersFile() {
		return new File(getUsrDataDir(), PLUGIN_PREFERENCES_XML_FILE);
	}
	
	public File getDbTableFile() {
		return new File(getUsrDataDir(), CACHED_DB_FILE);
	}
	
	@Override
	public void validate(LogicValidator validator) {
		super.validate(validator);
		
	  // Reads the field directly, so this check sees the database as last loaded or set, without
	  // reading the file again.
	  if (cachedFrontierDesignDB.getGoals().isEmpty()) {
	    validator.addLogicError(ERROR_MISSING_GOALS, this);
	  }
	  
	  // An algorithm must be selected in the plugin preferences
	  Element doePreferences = getPluginPreferences();
	  Element selected = XMLUtils.getChildElementByAttributeValue(doePreferences, "selected", "true");
	  
	  // Both an empty preferences element and one with no child marked selected="true" count as
	  // missing; for example, two listed algorithms with neither one selected fail.
	  if (!doePreferences.hasChildNodes() || selected == null) {
	    validator.addLogicError(ERROR_MISSING_ALGORITHM, this);
	  }
		
		// Check if input ports got connected properly
		for (Node node : getInNodes(getOtherInputConnector())){
			// Only DataNode inputs are checked. An absent port or a blank port name gives a
			// missing-name error, and a FrontierDesignDB port requires this node's goals to be a
			// subset of the connected node's goals.
			if(node instanceof DataNode){
				NamePort port = (NamePort) getPort(1, node.getIdObj());
				if (port == null || port.getName().trim().isEmpty()) {
					validator.addLogicError(MISSING_VAR_NAME + ": " + node.getName(), this);
				} else{
					Class<?> DataClass = port.getDataClass();
					if(DataClass ==  FrontierDesignDB.class){
						FrontierDesignDB nodeDb = (FrontierDesignDB) ((ParametricNode) node).getDefaultValue();
						if(!cachedFrontierDesignDB.getGoals().isSubsetOf(nodeDb.getGoals())){
							validator.addLogicError(DATABASE_MODEL_NOT_MATCHING_ERROR + ": " + node.getName(), this);
						}
					}
				}
			}		
		}
		
		// Having no output nodes is only a warning.
		if (getOutNodes(getOtherOutputConnector()).size() == 0) {
			validator.addLogicWarning(WARNING_NO_OUTPUT_DEFINED, this);
		}

		// Outputs mirror the input check but with the subset reversed: the connected node's goals
		// must be a subset of this node's goals.
		for (Node node : getOutNodes(getOtherOutputConnector())){
			if(node instanceof DataNode){
				NamePort port = (NamePort) getPort(3, node.getIdObj());
				if (port == null || port.getName().trim().length() == 0) {
					validator.addLogicError(MISSING_VAR_NAME+ ": " + node.getName(), this);
				} else{
					Class<?> DataClass = port.getDataClass();
					if(DataClass ==  FrontierDesignDB.class){
						FrontierDesignDB nodeDb = (FrontierDesignDB) ((ParametricNode) node).getDefaultValue();
						if(!nodeDb.getGoals().isSubsetOf(cachedFrontierDesignDB.getGoals())){
							validator.addLogicError(DATABASE_MODEL_NOT_MATCHING_ERROR + ": " + node.getName(), this);
						}
					}
				}
			}
		}	
	}
  
  public DesignSpaceInterface getDesignSpaceInterface() {
	  return designSpaceInterface;
  }
  
  public void setDesignSpaceInterface(DesignSpaceInterface designSpaceInterface) {
	  this.designSpaceInterface = designSpaceInterface;
  }

	public boolean isSaveToFiles() {
		return isSaveToFiles;
	}	
	
	public void setSaveToFiles(boolean enable) {
		isSaveToFiles = enable;
	}
	
}
