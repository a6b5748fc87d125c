/*
 * Builds an XML introspection tree that describes a simulation model's editable inputs and its
 * result outputs, and edits the model and saves a copy of it. The constructor loads a unit table
 * from the classpath and appends an INTROSPECTION root to the supplied document. readModel must
 * run next: it parses the model file, takes a snapshot of its cases, collects support file names
 * and resolves external subassembly files. createInputIntro and createOutputIntro then add
 * INPUT_INTRO and OUTPUT_INTRO branches. turnOnCases, setInputParameter, setMaxSimulationCycles
 * and turnOnRLTCaseStorage edit the live model tree, and saveAsModel writes that tree into
 * processDir.
 */
package it.velrotix.integration.gtsuite.parser;

import it.velrotix.integration.gtsuite.job.GTSuiteIntegration;
import it.velrotix.integration.gtsuite.props.GTSuitePort;
import it.velrotix.integration.gtsuite.workflow.library.GTSuiteNodeManager;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a simple class that manages the introspection of an XML file
 * as a gtsuite model, using the units library to connect
 * the unit id to its name
 */
public class GTSuiteXMLParser {
	/** 
	 * Indicates when all cases are used (e.g. when inserting parameters) 
	 *
	 */
	public final static int ALL_CASES = -1;

	/**
	 * Each message and label text is fetched once, when the class loads, through
	 * GTSuiteNodeManager.getString, and is then reused by every instance.
	 */
	private static final String CANNOT_READ_MODEL_FILE = 
		GTSuiteNodeManager.getString("gtsuite.intro.error.model.file");
	private static final String CANNOT_FIND_XML_TEMPLATE_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.intro.error.xmltemplate.file");
	private static final String ERROR_MISMATCH_INPUT_SIZE = 
		GTSuiteNodeManager.getString("gtsuite.intro.error.input_size");
	private static final String ERROR_VECTOR_NEEDED =
		GTSuiteNodeManager.getString("gtsuite.intro.error.vector_needed");
	private static final String ERROR_CASE_NUMBER = 
		GTSuiteNodeManager.getString("gtsuite.intro.error.case_number");
	/**
	 * Classpath resource that createOutputRLTIntro reads on each call to map a part's t_id to a
	 * template name and type.
	 */
	private static final String XML_TEMPLATE_FILENAME = 
		GTSuiteNodeManager.getString("gtsuite.xml.template");
	private static final String GENERIC_TEMPLATE_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.tree.label.template.generic");

	private static final String GTSUITE_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.tree.label.gtsuite");
	private static final String SINGLE_CASE_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.intro.label.case");
	private static final String ALLCASES_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.intro.label.allcases");
	
	/**
	 * Public so other classes can use the same text; plot PARAMETER names are built as index + ":"
	 * + this label.
	 */
	public static final String XVALUES_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.intro.label.xvalues");
	public static final String YVALUES_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.intro.label.yvalues");
	
	private static final String CANNOT_FIND_XML_UNIT_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.intro.error.unit");
	/**
	 * Classpath resource read by the constructor; its unit elements are matched by an id of the
	 * form "u" followed by the numeric unit id.
	 */
	private static final String XML_UNITS_FILENAME = 
		GTSuiteNodeManager.getString("gtsuite.xml.unit");
	
	private static final String INPUT_VAR_NOT_FOUND_LABEL = 
		GTSuiteNodeManager.getString("gtsuite.job.error.input.find");
	private static final String MESSAGE_COPYING_MODEL_FILE = 
		GTSuiteNodeManager.getString("gtsuite.intro.message.copy_model");
	private static final String ERROR_CANNOT_USE_ABSOLUTE_FILES = 
		GTSuiteNodeManager.getString("gtsuite.intro.error.absolute_file");

	/**
	 * In the older plot format only plots whose plottype equals this value are kept; in the newer
	 * format it is set as the icon of every group.
	 */
	private static final String PLOT_TYPE_XY = "xy";
	/**
	 * These a_id values are searched for inside the run setup's value element by
	 * setMaxSimulationCycles and turnOnRLTCaseStorage.
	 */
	private static final String MAX_CYCLES_ID = "962668";
	private static final String CASE_STORAGE_ID = "962819";
	
	/**
	 * Empty until readModel replaces it with the names collected from the model tree.
	 */
	private ArrayList<String> supportFilesList;
	
	/**
	 * Output document that owns every element this class creates; nodes that come from other
	 * documents must be adopted into it before they are appended.
	 */
	private Document document;
	
	/**
	 * Element with the whole xml model
	 */
	private Element modelElement; 
	
	/**
	 * Element with the unit table
	 */
	private Element xmlUnitsLibrary;
	/**
	 * Deep copy of the model's cases, taken in readModel. The introspection builders read this
	 * copy, while turnOnCases, setInputParameter and getIndexForCaseNumber work on the live model,
	 * so later edits do not change which cases the introspection lists as on.
	 */
	private Element casesElement;
	/**
	 * Directory that receives the saved model copy, and where createOutputPlotIntro looks for the
	 * plot file.
	 */
	private File processDir;
	private File modelFile;
	/**
	 * Root element appended to document by the constructor; the INPUT_INTRO and OUTPUT_INTRO
	 * branches are added under it.
	 */
	private Element introspection;
	/**
	 * Subassembly elements read from external files, keyed by display name; readModel fills it and
	 * createOutputRLTIntro reads it when subassemblies are introspected.
	 */
	private HashMap<String, Element> extAssemblies;
  
	/**
	 * Creates the parser based on:
	 * @param document
	 * @param modelFile model to parse
	 * @param processDir directory where to save the model
	 * @throws Exception thrown when there were issues reading the
	 * 						units library
	 */
	public GTSuiteXMLParser(Document document, File modelFile, 
			File processDir) 
	throws Exception {
		this.document = document;
		this.modelFile = modelFile;
		this.processDir = processDir;
		// Starts empty so getSupportFileNameList has a list to return before readModel has run.
		this.supportFilesList = new ArrayList<String>();
		
		// first read the units library, no parameters here
		InputStream is = getClass().getClassLoader().getResourceAsStream(
			XML_UNITS_FILENAME);
		// The unit table is used later to replace numeric unit ids with unit names on input
		// parameters and on older-format plot axes.
		Document documentUnits = XMLUtils.read(is);
		if (documentUnits == null) {
			System.err.println(CANNOT_FIND_XML_UNIT_LABEL);
		}
		this.xmlUnitsLibrary = documentUnits.getDocumentElement();
		if (this.xmlUnitsLibrary == null || 
				(
				XMLUtils.countChildElements(
					this.xmlUnitsLibrary) == 0)) {
			System.err.println(CANNOT_FIND_XML_UNIT_LABEL);
		}
		
		// A DOM document can hold only one document element, so the supplied document must not
		// already have a root element.
		this.introspection = document.createElement("INTROSPECTION");
		this.document.appendChild(this.introspection);
	}
	
	/**
	 * Reads the version out of the model
	 * 
	 * @param modelFile
	 * @return the first three characters of the model version, or null
	 */
	public static String readVersion(File modelFile) {
		// Any failure returns null. This includes an unreadable file, an empty root, and a missing
		// or too short "ver" attribute, because getAttribute yields "" and substring(0, 3) then
		// throws.
		try {
			Document modelDocument = XMLUtils.read(modelFile);
			if (modelDocument == null) {
				throw new Exception(CANNOT_READ_MODEL_FILE);
			}
			Element modelElement = modelDocument.getDocumentElement();
			if (modelElement == null || 
				(
					XMLUtils.countChildElements(
						modelElement) == 0)) {
				throw new Exception(CANNOT_READ_MODEL_FILE);
			}
			// For example, ver="7.1.0" gives "7.1".
			String ver = modelElement.getAttribute("ver");
			return ver.substring(0, 3);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get the list of support file names
	 * 
	 * @return a list of support files
	 */
	public ArrayList<String> getSupportFileNameList() {
		// Returns the field itself, so changes the caller makes to the list are seen by this
		// parser.
		return supportFilesList;
	}
	
	/**
	 * Walks the element tree depth first. From each element it takes the "text" attribute, or the
	 * element's text content when that attribute is empty, and splits the string on '|'. Each
	 * token that contains both '<' and '>' names a file between those brackets. Names that exist
	 * next to the model file are added directly; otherwise the name is turned into a regular
	 * expression and matched against that directory's file names. The result keeps first-seen
	 * order and holds no duplicates.
	 */
	private ArrayList<String> getAllSupportFileNames(Element tree) throws Exception {
		String attribute = XMLUtils.getStringAttribute(tree, "text", "");
		File modelDir = modelFile.getParentFile();
		
		if (attribute.isEmpty()) {
			// getTextContent also includes the text of all descendants, so an ancestor can see
			// names that its children report again; the duplicate checks keep each name once.
			attribute = (tree.getTextContent() == null) ? "" : tree.getTextContent();
		}
		
		ArrayList<String> result = new ArrayList<String>();
		
		for (String maybeAfileName : attribute.split("\\|")) {
			if (maybeAfileName != null && maybeAfileName.contains("<") && maybeAfileName.contains(">")) {
				// This is a file! (or a file pattern)
				String fileName = maybeAfileName.split("<")[1].split(">")[0];
				
				File newFile = new File(fileName);
				// An existing absolute path raises an exception, which aborts readModel.
				if (newFile.exists() && newFile.isAbsolute() && !result.contains(newFile)) {
					throw new Exception(ERROR_CANNOT_USE_ABSOLUTE_FILES + ": " + fileName);
				}
				
				// Text after ';' and then after '#' is dropped, so "<data.csv;2>" gives
				// "data.csv".
				if (fileName.contains(";")) {
					fileName = fileName.substring(0, fileName.indexOf(";"));
				}
				if (fileName.contains("#")) {
					fileName = fileName.substring(0, fileName.indexOf("#"));
				}
			
				// If the file name starts with .\ remove the two characters
				if (fileName.startsWith(".\\")) {
					// For example, ".\\maps.txt" becomes "maps.txt" before it is resolved against
					// the model's directory.
					fileName = fileName.substring(2);
				}
				
				// Names are always resolved relative to the directory of the model file, not the
				// current working directory.
				newFile = new File(modelDir, fileName);
				if (newFile.exists() && !result.contains(fileName)) {
					result.add(fileName);
				} else {
					// Each '.' becomes a literal "\.", and then everything from the first '[' to
					// the last ']' becomes ".*". For example, "run[1].dat" becomes "run[1]\.dat"
					// and then "run.*\.dat", which matches a file named "run7.dat".
					fileName = fileName.replaceAll("\\.", "\\\\\\.");
					fileName = fileName.replaceAll("\\[.*\\]", ".*");
					for (File file : modelDir.listFiles()) {
						try {
							if (file.getName().matches(fileName)) {
								if (!result.contains(file.getName())) {
									result.add(file.getName());
								}
							}
						} catch (Exception ex) {
							// if exceptions are thrown it is because this
							// file is not a file pattern that matches 
							// other names
						}
					}
				}
			}
		}
		// Child results are merged after this element's own names, and duplicates are skipped.
		if (XMLUtils.getChildElements(tree).isEmpty()) {
			return result;
		} else {
			for (Element child : XMLUtils.getChildElements(tree)) {
				for (String fileName : getAllSupportFileNames(child)) {
					if (!result.contains(fileName)) {
						result.add(fileName);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Reads the model and puts it in a variable
	 * @throws Exception when the model cannot be read
	 */
	public void readModel() throws Exception {
		// Must be called before the introspection builders and the model setters, because they all
		// read modelElement, and the builders also read casesElement.
		Document modelDocument = XMLUtils.read(this.modelFile);
		if (modelDocument == null) {
			throw new Exception(CANNOT_READ_MODEL_FILE);
		}
    	this.modelElement = modelDocument.getDocumentElement();
    	if (this.modelElement == null || 
    			(
    			XMLUtils.countChildElements(
    					this.modelElement) == 0)) {
    		throw new Exception(CANNOT_READ_MODEL_FILE);
    	}
    	// Runs after modelElement is set, because the snapshot is taken from it.
    	cloneCases();
     	this.supportFilesList = getAllSupportFileNames(this.modelElement);

    	// getExternalAssemblies writes into this field and returns that same map, so the field
    	// must hold a map before the call.
    	this.extAssemblies = new HashMap<String, Element>();
    	this.extAssemblies = getExternalAssemblies(this.modelElement);
	}
	
	/**
	 * Finds each object in object_table whose t_id is the external subassembly template id. It
	 * reads the file name from that object's attribute, strips the angle brackets, parses the file
	 * and adds each child of its assembly_table. It then recurses into the referenced file, so
	 * nested references are added too. Only the reading and walking of the referenced file is
	 * inside the try; failures there are dropped, and that object then contributes nothing.
	 */
	private HashMap<String, Element> getExternalAssemblies(Element modelXML) {
    	Element objectTableElement = 
    		XMLUtils.getChildElementByTagName(
    			modelXML, "object_table");
    	for (Element obj : 
	    		XMLUtils.getChildElementsByAttributeValue(
    				objectTableElement, "object", "t_id", GTSuiteIntegration.EXTERNAL_SUBASSEMBLY_TEMPLATE_ID)) {
    		String name = obj.getAttribute("name");
    		Element value = 
    			XMLUtils.getChildElementAt(obj, 0);
    		Element va = XMLUtils.getChildElementByAttributeValue(
    			value, "a_id", GTSuiteIntegration.SUBASSEMBLY_FILENAME_ATTR_ID);
    		String fileName = va.getAttribute("text");
    		fileName = fileName.replace("<", "").replace(">", "");
    		File newFile = new File(fileName);
    		// Relative names are resolved against the top-level model's directory, even while
    		// recursing into a nested file.
    		if (!newFile.isAbsolute()) {
    			newFile = new File(this.modelFile.getParentFile(), fileName);
    		}
    		// References to files that do not exist are skipped without any message.
    		if (!newFile.exists()) {
    			continue;
    		}
    		try {
    			Document modelDocument = XMLUtils.read(newFile);
    	    	Element docElem = modelDocument.getDocumentElement();
    	    	Element assemblyElement = 
        			XMLUtils.getChildElementByTagName(
        				docElem, "assembly_table");
    	    	List<Element> assemblies = XMLUtils.getChildElements(assemblyElement);
    	    	for (Element sub : assemblies) {
    	    		// A single assembly is keyed by the object name alone. Several are keyed as
    	    		// name plus " [tag]"; for example, an object "Engine" whose file has
    	    		// assemblies main and aux gives keys "Engine [main]" and "Engine [aux]".
    	    		extAssemblies.put(name + (assemblies.size() == 1 ? "" : " [" + sub.getTagName() + "]"), sub);
    	    	}
    	    	// The recursive call returns this same map, so putAll only re-adds entries the map
    	    	// already holds.
    	    	extAssemblies.putAll(getExternalAssemblies(docElem));    
    		} catch (Exception e) {}
    	}
    	return extAssemblies;
	}
	/**
	 * Creates the tree for the input as GTSuite requires
	 * @throws Exception
	 */
	public void createInputIntro() throws Exception {
		// Builds one ELEMENT per active case, each holding scalar PARAMETER entries, and then one
		// ELEMENT for all cases whose entries accept a vector or a scalar.
		Element xmlInput = document.createElement("INPUT_INTRO");
		XMLUtils.setStringAttribute(xmlInput, "icon", "gtsuite");
		XMLUtils.setStringAttribute(xmlInput, "name", GTSUITE_LABEL);
		// The model's product attribute is copied, or 0 when it is absent.
		XMLUtils.setIntAttribute(xmlInput, "product", 
			XMLUtils.getIntAttribute(
				this.modelElement, "product", 0));
		Element xmlParameterTable = 
			XMLUtils.getChildElementByTagName(
				modelElement, "parameter_table");
		
		// i counts every case, including cases that are off, so caseID is the case's 1-based
		// position in the list; getIndexForCaseNumber converts that position to an index among
		// active cases.
		for (int i = 0; i < XMLUtils.getChildElementsByTagName( 
				casesElement, "case").size(); i++) {
			Element singleCase = 
				XMLUtils.getChildElementsByTagName(
					casesElement, "case").get(i);
			// A missing "on" attribute counts as on; only an explicit 0 skips the case.
			if (XMLUtils.getIntAttribute(singleCase, "on", 1) == 0) {
				//  case is not turned on
				continue;
			}
			Element singleCaseParameter = 
				document.createElement("ELEMENT");
			XMLUtils.setStringAttribute(
				singleCaseParameter, "icon", "case");
			XMLUtils.setStringAttribute(
				singleCaseParameter, "desc", 
				XMLUtils.getStringAttribute(
					singleCase, "label"));
			XMLUtils.setStringAttribute(
				singleCaseParameter, "name", SINGLE_CASE_LABEL + 
				": " + (i+1));
			XMLUtils.setIntAttribute(
				singleCaseParameter, "caseID", (i+1));
			
			// The items are taken from the case element returned by getChildElementByTagName, not
			// from singleCase. Every case therefore lists the same parameter set with the same
			// value attributes, and only caseID and caseno differ.
			for (Element item : XMLUtils.getChildElements(
					XMLUtils.getChildElementByTagName(
						casesElement, "case"))) {
				singleCaseParameter.appendChild(
					createInputParameterElement(
						item, xmlParameterTable, xmlUnitsLibrary, i+1));
			}
			
			// Runs after all children are appended, because each path is built by walking parent
			// links up to this element.
			setParametersAttr(singleCaseParameter);
			xmlInput.appendChild(singleCaseParameter);
		}

		// Entries built here use ALL_CASES as caseno, which gives them the "vector;scalar" data
		// types.
		Element allCases = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(allCases, "icon", "allcases");
		XMLUtils.setStringAttribute(allCases, "name", ALLCASES_LABEL);

		for (Element item : XMLUtils.getChildElements(
				XMLUtils.getChildElementByTagName(casesElement, "case"))) {
			allCases.appendChild(createInputParameterElement(
				item, xmlParameterTable, xmlUnitsLibrary, ALL_CASES));
		}
		setParametersAttr(allCases);
		
		xmlInput.appendChild(allCases);
		introspection.appendChild(xmlInput);
	}

	
	/* 
	 * Set the unique path for every parameter.
	 * The unique path is determined by the tree in which the parameters are.
	 * Create a list of the tags (And following name attributes when they are present)
	 * of the XML nodes from the parameter node backwards to the rootElement and then
	 * transform that list into a unique path. 
	 * 
	 */
	private void setParametersAttr(Element rootElement) {
		// Gives every PARAMETER below rootElement a "path" attribute made of the name of each
		// element from rootElement down to the parameter, or the tag name where an element has no
		// name. Each PARAMETER must be a descendant of rootElement, or the upward walk never stops
		// at rootElement.
		List<Element> parameterList = XMLUtils.getElementsByTagNameRecursively(rootElement, "PARAMETER");
		
		for (Element parameter : parameterList) {
			List<String> path = new ArrayList<String>();
			Element currentElement = parameter; 

			String name = XMLUtils.getStringAttribute(currentElement, "name", "");
			// For example, a PARAMETER named "rpm" inside an ELEMENT named C, with that ELEMENT
			// passed as rootElement, gives the path "C/rpm".
			String step = name.isEmpty() ? currentElement.getTagName() : name;
			path.add(0, step);
			
			// A do-while is used so the root's own step is added before the loop stops at it.
			do {
				currentElement = (Element) currentElement.getParentNode();
				
				name = XMLUtils.getStringAttribute(currentElement, "name", "");
				step = name.isEmpty() ? currentElement.getTagName() : name;
				path.add(0, step);
				
			} while(currentElement != rootElement);

			String parameterPath = "";

			for (String s : path) {
				parameterPath += (parameterPath.equals("") ? "" : "/") + s;
			}
			
			parameter.setAttribute("path", parameterPath);
			
			// An existing icon is kept, so the xvalues and yvalues plot entries keep theirs.
			if (!parameter.hasAttribute("icon")) {
				parameter.setAttribute("icon", "parameter");
			}
			
			
		}
	}
	
	private Node createInputParameterElement(Element item, 
			Element xmlParameterTable, 
			Element xmlUnitsLibrary, int caseNum) {
		// The item's "parameter" attribute is looked up by name in the model's parameter_table to
		// find its description and unit id.
		String name = XMLUtils.getStringAttribute(item, "parameter");
		Element modelParameter = XMLUtils.getChildElementByAttributeValue(
			xmlParameterTable, "name", name);
		Element inputParameter = document.createElement("PARAMETER");
		XMLUtils.setStringAttribute(inputParameter, 
			"value", XMLUtils.getStringAttribute(item, "text"));
		String paramName = XMLUtils.getStringAttribute(item, "parameter");
		String paramDesc = XMLUtils.getStringAttribute(modelParameter, "desc", "");
		XMLUtils.setStringAttribute(inputParameter, "name", paramName);
		XMLUtils.setStringAttribute(inputParameter, "desc", paramDesc);
		// A label is added only when the description is not already part of the name, ignoring
		// case. For example, name "rpm" with description "Engine Speed" gives the label "Engine
		// Speed [rpm]", while name "EngineSpeed1" with description "enginespeed" gets no label.
		if (!paramDesc.isEmpty() && !paramName.toLowerCase().contains(paramDesc.toLowerCase())) {
			paramName = paramDesc + " [" + paramName + "]";
			XMLUtils.setStringAttribute(inputParameter, "label", paramName);
		}
		XMLUtils.setIntAttribute(inputParameter, "caseno", caseNum);
		// The all-cases entry declares two accepted classes, a double array or a Double; a
		// single-case entry accepts only a Double.
		if (caseNum == ALL_CASES) {
			XMLUtils.setStringAttribute(
				inputParameter, "dataclassname", 
				double[].class.getName() + ";" 
				+ Double.class.getName());
			XMLUtils.setStringAttribute(
				inputParameter, "datatype", 
				"vector;scalar");
		} else {
			XMLUtils.setStringAttribute(
				inputParameter, "dataclassname", 
				Double.class.getName());
			XMLUtils.setStringAttribute(
				inputParameter, "datatype", "scalar");
		}
		XMLUtils.setIntAttribute(inputParameter, "type", GTSuitePort.INPUT_TYPE);
		// unit ID
		String unitID = XMLUtils.getStringAttribute(
			modelParameter, "unitID", "");
		// The unitID attribute is set to the unit's name, not its id. It is left out when no unit
		// in the table has the id "u" + unitID.
		Element unitElement = XMLUtils.getDeepChildElementByAttributeValue(xmlUnitsLibrary, "unit", 
				"id", "u" + unitID);
		if (unitElement != null) {
			XMLUtils.setStringAttribute(inputParameter, "unitID", 
					XMLUtils.getStringAttribute(unitElement, "name", ""));
		}
		return inputParameter;
	}
	
	/**
	 * Creates the output introspection
	 * @param rloFile
	 * @param version
	 * @param introspectSubAssemblies 
	 * @return the output branch tree of the introspection
	 * @throws Exception
	 */
	private Element createOutputRLTIntro(File rloFile, String version, boolean introspectSubAssemblies) 
		throws Exception {
		// The result file is parsed first, so a parse failure ends the call before any element is
		// built; the parser later supplies the variable list for each part name.
		GTSuiteRLTParser parser = new GTSuiteRLTParser(rloFile, version);
		parser.parse();

		InputStream is = 
			getClass().getClassLoader().getResourceAsStream(XML_TEMPLATE_FILENAME);
		// The template resource is read again on every call; a missing or empty template raises an
		// exception.
		Document documentTemplate = XMLUtils.read(is);
		if (documentTemplate == null) {
			throw new Exception(CANNOT_FIND_XML_TEMPLATE_LABEL);
		}
		Element xmlTemplateLibrary = documentTemplate.getDocumentElement();
		if (xmlTemplateLibrary == null || XMLUtils.countChildElements(xmlTemplateLibrary) 
				== 0) {
			throw new Exception(CANNOT_FIND_XML_TEMPLATE_LABEL);
		}
		
		Element rltElement = document.createElement("rlt");
		XMLUtils.setStringAttribute(rltElement, "icon", "rlt");
		Element assemblyElement = 
			XMLUtils.getChildElementByTagName(
				this.modelElement, "assembly_table");
		// Uses the same case numbering as createInputIntro: i + 1 is the position in the cases
		// list, and cases that are off are skipped.
		for (int i = 0; i < XMLUtils.getChildElementsByTagName( 
				this.casesElement, "case").size(); i++) {
			Element singleCase = 
				XMLUtils.getChildElementsByTagName(
						this.casesElement, "case").get(i);
			if (XMLUtils.getIntAttribute(singleCase, "on", 1) == 0) {
				//  case is not turned on
				continue;
			}
			Element singleCaseParameter = 
				document.createElement("case");
			XMLUtils.setStringAttribute(
				singleCaseParameter, "icon", "case");
			XMLUtils.setStringAttribute(
				singleCaseParameter, "desc", 
				XMLUtils.getStringAttribute(
					singleCase, "label"));
			
			XMLUtils.setStringAttribute(
				singleCaseParameter, "name", SINGLE_CASE_LABEL + " " + (i+1));
			XMLUtils.setIntAttribute(
					singleCaseParameter, "caseID", (i+1));
			// One subassembly branch per child of the model's assembly_table, all with scalar
			// Double values for this case.
			for (Element sub : XMLUtils.getChildElements(assemblyElement)) {
				singleCaseParameter.appendChild(
					createSubAssemblyElement(
						sub.getTagName(), sub, xmlTemplateLibrary, parser, Double.class, i+1));
			}
			// External subassemblies come from a HashMap, so their order is not fixed;
			// sortIntrospection can order them by name.
			if (introspectSubAssemblies) {
				for (String extAssembly : extAssemblies.keySet()) {
					singleCaseParameter.appendChild(
						createSubAssemblyElement(extAssembly, 
								extAssemblies.get(extAssembly), 
								xmlTemplateLibrary, 
								parser, Double.class, i+1));
				}
			}
			rltElement.appendChild(singleCaseParameter);
		}
		// The all-cases branch repeats the same subassemblies with double-array values and
		// ALL_CASES as the case number.
		Element allCases = document.createElement("allcases");
		XMLUtils.setStringAttribute(allCases, "icon", "allcases");
		for (Element sub : XMLUtils.getChildElements(assemblyElement)) {
			allCases.appendChild(
				createSubAssemblyElement(
					sub.getTagName(), sub, xmlTemplateLibrary, parser, double[].class, ALL_CASES));
		}
		if (introspectSubAssemblies) {
			for (String extAssembly : extAssemblies.keySet()) {
				allCases.appendChild(
					createSubAssemblyElement(
						extAssembly, 
						extAssemblies.get(extAssembly), 
						xmlTemplateLibrary, 
						parser, double[].class, ALL_CASES));
			}
		}
		rltElement.appendChild(allCases);
		return rltElement;
	}
	
	/**
	 * Creates the tree for the output for GTSuite
	 * @param rloFile
	 * @param version
	 * @param buildNumber used to choose which plot file format is read
	 * @param introspectSubAssemblies if set to true, the sub assemblies 
	 * that are stored in other files will be introspected too
	 * @throws Exception
	 */
	public void createOutputIntro(File rloFile, String version, float buildNumber, 
			boolean introspectSubAssemblies) 
	throws Exception {
		// Requires readModel to have run. Failures while building the result branch propagate to
		// the caller, whereas plot problems only leave the plots branch out.
		Element xmlOutput = document.createElement("OUTPUT_INTRO");
		XMLUtils.setStringAttribute(xmlOutput, "name", GTSUITE_LABEL);
		XMLUtils.setStringAttribute(xmlOutput, "icon", "gtsuite");
		XMLUtils.setIntAttribute(xmlOutput, "product", XMLUtils.getIntAttribute(
				this.modelElement, "product", 0));
		Element rltElement = createOutputRLTIntro(rloFile, version, introspectSubAssemblies);
		// Plots are built only when is620Version is false.
		if (!GTSuiteIntegration.is620Version(version)) {
			// Plots are not introspected for version 6.2
			Element plotsElement = createOutputPlotIntro(version, buildNumber);
			if (plotsElement != null) {
				// The plots element was created in the plot file's document, so it must be adopted
				// before it can be appended to this document.
				document.adoptNode(plotsElement);
				setParametersAttr(plotsElement);
				xmlOutput.appendChild(plotsElement);
			}
		}
		setParametersAttr(rltElement);
		xmlOutput.appendChild(rltElement);
		introspection.appendChild(xmlOutput);
	}
	
    private Element createOutputPlotIntro(String version, float buildNumber) throws RemoteException {
        // The model name without its extension is the plot file's base name; for example,
        // "engine.dat" gives "engine". A name with no '.' makes substring throw here, outside the
        // try below.
        String modelName = modelFile.getName().substring(0, modelFile.getName().lastIndexOf('.'));
        // usesIndexDump picks the file suffix and also the layout walked below: "engine.plots.xml"
        // when it is true, "engine.gp" when it is false.
        File plotFile = new File(this.processDir, modelName  +  // plot file
        		(GTSuiteIntegration.usesIndexDump(version, buildNumber) ? ".plots.xml" 
        				: ".gp"));        
        if (!plotFile.exists()) {
            System.out.println(GTSuiteIntegration.MESSAGE_CANNOT_FIND_GP_FILE);
            return null;
        }
        
        try {
        	// The file is rewritten on disk before parsing, so the parser reads an ISO-8859-1
        	// declaration instead of ISO_LATIN.
        	forceChangeEncoding(plotFile);
            Document plotDocument = XMLUtils.safeRead(plotFile);
            // Created in plotDocument, so that the cloned case elements and this container share
            // one owner document.
            Element newPlotsElement = plotDocument.createElement("plots");     
            Element rootElement = plotDocument.getDocumentElement();
            Element caseFromPlot;
            // In the index-dump layout the case is found under the first child of the first child
            // of the root; otherwise it is a direct child of the root.
            if (GTSuiteIntegration.usesIndexDump(version, buildNumber)) {
            	Element indexDumpElement = rootElement;
            	Element documentElement = 
            		XMLUtils.getChildElementAt(indexDumpElement, 0);
            	Element plotsElement = 
            		XMLUtils.getChildElementAt(documentElement, 0);
            	caseFromPlot = 
            		XMLUtils.getChildElementByTagName(plotsElement, "case");
            } else {
            	caseFromPlot = XMLUtils.getChildElementByTagName(rootElement, "case");
            }     
            // The single case element found in the plot file is the template for every active
            // model case; each case gets its own deep copy, so edits to one copy do not reach the
            // others.
            if (caseFromPlot != null) {
                // The cases come from the snapshot, with the same 1-based numbering as the input
                // side. Each case's data is a double array, and the all-cases branch uses
                // double[][].
                for (int i = 0; i < XMLUtils.getChildElementsByTagName(
        		        this.casesElement, "case").size(); i++) {
        			Element caseFromModeElement = 
        				XMLUtils.getChildElementsByTagName(
        					this.casesElement, "case").get(i);
        			if (XMLUtils.getIntAttribute(
        					caseFromModeElement, "on", 1) == 0) {
        				//  case is not turned on
        				continue;
        			}
                    Element caseElement = null;
                    // The version decides the plot layout: is720VersionOrNewer picks the newer
                    // builder, and every other version uses the older one.
                    if (GTSuiteIntegration.is720VersionOrNewer(version)) { 
                        caseElement = 
                        	createOutputPlotsElement720Version(caseFromPlot, double[].class, i + 1);
                    } else {
                        caseElement = 
                        	createOutputPlotsElementOldVersion(caseFromPlot, double[].class, i + 1);
                    }
                    newPlotsElement.appendChild(caseElement);
                }

                Element allCaseElement = null;
                if (GTSuiteIntegration.is720VersionOrNewer(version)) { 
                    allCaseElement = 
                    	createOutputPlotsElement720Version(caseFromPlot, double[][].class, ALL_CASES);
                } else {
                    allCaseElement = 
                    	createOutputPlotsElementOldVersion(caseFromPlot, double[][].class, ALL_CASES);
                }
                newPlotsElement.appendChild(allCaseElement);
            }
            return newPlotsElement;
        } catch (Exception e) {
            System.out.println(GTSuiteIntegration.MESSAGE_CANNOT_FIND_GP_FILE);
            return null;
        }
    }
    
    /**
     * Force the change of the plot file encoding declaration
     * from ISO_LATIN to ISO-8859-1
     * 
     * @param plotFile
     */
    private void forceChangeEncoding(File plotFile) { 	
    	// The whole file is read as ISO-8859-1 lines into memory. The first loop replaces only
    	// this exact declaration line, and then the buffer is written back over the same file.
    	// Every line ends in "\n" after the rewrite, and I/O errors are logged rather than thrown.
    	BufferedReader inputFileStream = null;
    	StringBuffer outputBuffer = new StringBuffer();
    	try {
    		inputFileStream = new BufferedReader(
    			new InputStreamReader(new FileInputStream(plotFile), "ISO-8859-1"));
    		
    		if (inputFileStream.ready()) {
    			String readline;
    			do {
    				readline = inputFileStream.readLine();
    				// The comparison is exact, so a declaration with other spacing, quotes or
    				// attribute order is left as it is.
    				if (readline.equals("<?xml version=\"1.0\" encoding=\"ISO_LATIN\"?>")) {
    					readline = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
    				}
    				outputBuffer.append(readline);
    				outputBuffer.append("\n");
    			} while(inputFileStream.ready());
    		}
    	} catch (IOException e) {
    		Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
    	} finally {
    		try {
    			if (inputFileStream != null) {
    				inputFileStream.close();
    			}
    		} catch (IOException ex) {
    			Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getLocalizedMessage(), ex);
    		}
    	}

    	BufferedWriter outputFileStream = null;
    	// Rereading the buffer line by line writes each line with a single "\n", whatever
    	// separators the original file used.
    	BufferedReader inputStringStream = new BufferedReader(new StringReader(outputBuffer.toString()));
    	try {
    		outputFileStream =  new BufferedWriter(
    			new OutputStreamWriter(new FileOutputStream(plotFile), "ISO-8859-1"));

    		String lineString = null;
    		while ((lineString = inputStringStream.readLine()) != null) {
    			outputFileStream.write(lineString);
    			outputFileStream.write("\n");
    		}

    	} catch (IOException e) {
    		Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
    	} finally {
    		if (outputFileStream != null) {
    			try {
    				outputFileStream.close();
    			} catch (IOException e) {
    				Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
    			}
    		}
    	}
    }
        
    /**
     * Works on a deep copy of the plot case. Children that are not groups are removed. Each data
     * element inside a plot is given x and y PARAMETER copies and then moved up into its group,
     * and the plot elements that are now empty are removed.
     */
    private Element createOutputPlotsElement720Version(Element caseFromPlot, Class<?> dataClass, int id) {
        Element caseElement = (Element) caseFromPlot.cloneNode(true);
        if (id != ALL_CASES) {
            XMLUtils.setStringAttribute(caseElement, "label", SINGLE_CASE_LABEL + " " + id);
            XMLUtils.setStringAttribute(caseElement, "name", SINGLE_CASE_LABEL + " " + id);
            XMLUtils.setStringAttribute(caseElement, "icon", "case");
        } else {
        	// The all-cases copy is renamed to "allcases" and loses its name attribute.
        	// setParametersAttr then uses the tag "allcases" as that path step, which keeps it
        	// distinct from the single-case names.
        	caseFromPlot.getOwnerDocument().renameNode(caseElement, caseElement.getNamespaceURI(), "allcases");
            XMLUtils.setStringAttribute(caseElement, "label", 	ALLCASES_LABEL);
            XMLUtils.setStringAttribute(caseElement, "icon", "allcases");
            caseElement.removeAttribute("name");
        }
        
        // Groups are matched on the tag "group", ignoring case.
        for (Element caseChild : XMLUtils.getChildElements(caseElement)) {
            if (!caseChild.getTagName().equalsIgnoreCase("group")) {
                caseElement.removeChild(caseChild);
                continue;
            }

            XMLUtils.setStringAttribute(caseChild, "icon", PLOT_TYPE_XY);
            ArrayList<Element> plotsToBeRemoved = new ArrayList<Element>();
            for (Element singlePlotElement : XMLUtils.getChildElements(caseChild)) {                
                singlePlotElement.setAttribute("icon", singlePlotElement.getTagName());
                Document document = singlePlotElement.getOwnerDocument();
                for (Element singleDataElement : XMLUtils.getChildElements(singlePlotElement)) {
                    String plotIndex = XMLUtils.getStringAttribute(singleDataElement, "index");
                    // 2 data element x= values and y= values
                    Element xvalues = (Element) singleDataElement.cloneNode(true);
                    document.renameNode(xvalues, xvalues.getNamespaceURI(), "PARAMETER");
                    XMLUtils.setStringAttribute(xvalues, "dataclassname", dataClass.getName());
                    XMLUtils.setStringAttribute(xvalues, "datatype", IntegrationPort.dataClassString(dataClass));
                    XMLUtils.setIntAttribute(xvalues, "type", GTSuitePort.PLOT_TYPE);
                    XMLUtils.setIntAttribute(xvalues, "caseno", id);
                    XMLUtils.setStringAttribute(xvalues, "values", "xvalues");
                    XMLUtils.setStringAttribute(xvalues, "icon", "xvalues");
                    XMLUtils.setStringAttribute(xvalues, "name", plotIndex + ":" + XVALUES_LABEL);
                    // Both copies are taken before either is appended, so neither copy contains
                    // the other PARAMETER.
                    Element yvalues = (Element) singleDataElement.cloneNode(true);
                    document.renameNode(yvalues, yvalues.getNamespaceURI(), "PARAMETER");
                    XMLUtils.setStringAttribute(yvalues, "dataclassname", dataClass.getName());
                    XMLUtils.setStringAttribute(yvalues, "datatype", IntegrationPort.dataClassString(dataClass));
                    XMLUtils.setIntAttribute(yvalues, "type", GTSuitePort.PLOT_TYPE);
                    XMLUtils.setIntAttribute(yvalues, "caseno", id);
                    XMLUtils.setStringAttribute(yvalues, "values", "yvalues");
                    XMLUtils.setStringAttribute(yvalues, "icon", "yvalues");
                    XMLUtils.setStringAttribute(yvalues, "name", plotIndex + ":" + YVALUES_LABEL);
                    // For example, a data element with index "3" gets children named "3:" +
                    // XVALUES_LABEL and "3:" + YVALUES_LABEL, and is itself named "3".
                    singleDataElement.appendChild(xvalues);
                    singleDataElement.appendChild(yvalues);
                    XMLUtils.setStringAttribute(singleDataElement, "name", plotIndex);
                    // Appending moves the data element out of its plot into the group, because a
                    // node has only one parent.
                    caseChild.appendChild(singleDataElement);
                }
                plotsToBeRemoved.add(singlePlotElement);
            }
            // Plots are collected and removed after the loop, so the loop never removes the
            // elements it is walking.
            for (Element plotToBeRemoved : plotsToBeRemoved) {
                caseChild.removeChild(plotToBeRemoved);
            }
        }
        return caseElement;
    }
    
    /**
     * Same conversion as the newer format, except that data elements stay inside their plots, unit
     * ids on xy plots are replaced by unit names, plots of any other type are removed, and groups
     * get no icon.
     */
    private Element createOutputPlotsElementOldVersion(Element caseFromPlot, Class<?> dataClass, int id) {
        Element caseElement = (Element) caseFromPlot.cloneNode(true);
        if (id != ALL_CASES) {
            XMLUtils.setStringAttribute(caseElement, "label", SINGLE_CASE_LABEL + " " + id);
            XMLUtils.setStringAttribute(caseElement, "name", SINGLE_CASE_LABEL + " " + id);
            XMLUtils.setStringAttribute(caseElement, "icon", "case");
        } else {
        	caseFromPlot.getOwnerDocument().renameNode(caseElement, caseElement.getNamespaceURI(), "allcases");
            XMLUtils.setStringAttribute(caseElement, "label", 	ALLCASES_LABEL);
            XMLUtils.setStringAttribute(caseElement, "icon", "allcases");
            caseElement.removeAttribute("name");
        }
        
        for (Element caseChild : XMLUtils.getChildElements(caseElement)) {
            if (!caseChild.getTagName().equalsIgnoreCase("group")) {
                caseElement.removeChild(caseChild);
                continue;
            }

            ArrayList<Element> plotsToBeRemoved = new ArrayList<Element>();
            for (Element singlePlotElement : XMLUtils.getChildElements(caseChild)) {
                // A unit id of 0, which is also used when the attribute is missing, means no unit,
                // and that axis is left as it is.
                int xunitID = XMLUtils.getIntAttribute(singlePlotElement, "xunit", 0);
                int yunitID = XMLUtils.getIntAttribute(singlePlotElement, "yunit", 0);
                int zunitID = XMLUtils.getIntAttribute(singlePlotElement, "zunit", 0);
                String plotType = XMLUtils.getStringAttribute(singlePlotElement, "plottype", "");
                XMLUtils.setStringAttribute(singlePlotElement, "icon", plotType);
                // The plottype also becomes the plot's icon, including for plots that are then
                // removed.
                if (plotType.equals(PLOT_TYPE_XY)) {
                    if (xunitID != 0) {
                    	// change ID to its name
                    	Element xunitElement = 
                    		XMLUtils.getDeepChildElementByAttributeValue(xmlUnitsLibrary, "unit", 
                    			"id", "u" + xunitID);
                    	if (xunitElement != null) {
                    		XMLUtils.setStringAttribute(singlePlotElement, "xunit", 
                    				XMLUtils.getStringAttribute(xunitElement, "name", ""));
                    	}
                    }
                    if (yunitID != 0) {
                    	// change ID to its name
                    	Element yunitElement = 
                    		XMLUtils.getDeepChildElementByAttributeValue(xmlUnitsLibrary, "unit", 
                    			"id", "u" + yunitID);
                    	if (yunitElement != null) {
                    		XMLUtils.setStringAttribute(singlePlotElement, "yunit", 
                    				XMLUtils.getStringAttribute(yunitElement, "name", ""));
                    	}
                    }
                    if (zunitID != 0) {
                    	// change ID to its name
                    	Element zunitElement = 
                    		XMLUtils.getDeepChildElementByAttributeValue(xmlUnitsLibrary, "unit", 
                    			"id", "u" + zunitID);
                    	if (zunitElement != null) {
                    		XMLUtils.setStringAttribute(singlePlotElement, "zunit", 
                    				XMLUtils.getStringAttribute(zunitElement, "name", ""));
                    	}
                    }
                    Document document = singlePlotElement.getOwnerDocument();
                    for (Element singleDataElement : XMLUtils.getChildElements(singlePlotElement)) {
                        String plotIndex = XMLUtils.getStringAttribute(singleDataElement, "index");
                        // 2 data element x= values and y= values
                        Element xvalues = (Element) singleDataElement.cloneNode(true);
                        document.renameNode(xvalues, xvalues.getNamespaceURI(), "PARAMETER");
                        XMLUtils.setStringAttribute(xvalues, "dataclassname", dataClass.getName());
                        XMLUtils.setStringAttribute(xvalues, "datatype", IntegrationPort.dataClassString(dataClass));
                        XMLUtils.setIntAttribute(xvalues, "type", GTSuitePort.PLOT_TYPE);
                        XMLUtils.setIntAttribute(xvalues, "caseno", id);
                        XMLUtils.setStringAttribute(xvalues, "values", "xvalues");
                        XMLUtils.setStringAttribute(xvalues, "icon", "xvalues");
                        XMLUtils.setStringAttribute(xvalues, "name", plotIndex + ":" + XVALUES_LABEL);
                        Element yvalues = (Element) singleDataElement.cloneNode(true);
                        document.renameNode(yvalues, yvalues.getNamespaceURI(), "PARAMETER");
                        XMLUtils.setStringAttribute(yvalues, "dataclassname", dataClass.getName());
                        XMLUtils.setStringAttribute(yvalues, "datatype", IntegrationPort.dataClassString(dataClass));
                        XMLUtils.setIntAttribute(yvalues, "type", GTSuitePort.PLOT_TYPE);
                        XMLUtils.setIntAttribute(yvalues, "caseno", id);
                        XMLUtils.setStringAttribute(yvalues, "values", "yvalues");
                        XMLUtils.setStringAttribute(yvalues, "icon", "yvalues");
                        XMLUtils.setStringAttribute(yvalues, "name", plotIndex + ":" + YVALUES_LABEL);
                        singleDataElement.appendChild(xvalues);
                        singleDataElement.appendChild(yvalues);
                    }
                } else {
                    // Plots that are not xy are collected here and removed after the loop.
                    plotsToBeRemoved.add(singlePlotElement);
                }
            }
            for (Element plotToBeRemoved : plotsToBeRemoved) {
                caseChild.removeChild(plotToBeRemoved);
            }
        }
        return caseElement;
    }
	/**
	 * Creates a subAssemblyElement
	 * @param sub subassembly XML Element
	 * @param xmlTemplateLibrary template.xml
	 * @param parser it analyzes rlo file given an ID
	 * @return a template XML tree with all its parameters
	 */
	private Element createSubAssemblyElement(String name, Element sub, Element xmlTemplateLibrary, 
			GTSuiteRLTParser parser, Class<?> dataClass, int caseNumber) {
		// Counts types within this one call, starting from 0, so type ids restart for each
		// subassembly.
		int templateTypeId = 0;
		Element subAssemblyTree = document.createElement("subassembly");
		XMLUtils.setStringAttribute(subAssemblyTree, "icon","subassembly");
		XMLUtils.setStringAttribute(subAssemblyTree, "name",name);
		XMLUtils.setStringAttribute(subAssemblyTree, "id",name);
		
		// Finds parts at any depth below the subassembly and groups them in a type / template /
		// part / PARAMETER tree. For example, parts cyl1 and cyl2 that share a t_id with type
		// Engine give one Engine type (id 0) holding one template with two parts.
		for (Element part : XMLUtils.getDeepChildElementsByTagName(sub, "part")) {
			String partName = XMLUtils.getStringAttribute(part, "name");
			String partID = XMLUtils.getStringAttribute(part, "id");
			String templateID = XMLUtils.getStringAttribute(part, "t_id"); 
			Element xmlTemplateChild = 
				XMLUtils.getDeepChildElementByAttributeValue(xmlTemplateLibrary, "template", 
						"t_id", templateID);
			String templateName;
			String templateType;
			// An unknown t_id gets the generic label plus "_" plus the t_id for both the template
			// name and the type name; for example, t_id 42 gives "<generic label>_42" for both.
			if (xmlTemplateChild == null) {
				templateName = GENERIC_TEMPLATE_LABEL + "_" + templateID;
				templateType = GENERIC_TEMPLATE_LABEL + "_" + templateID;
			}
			else {
				templateName = XMLUtils.getStringAttribute(xmlTemplateChild, "name");
				templateType = XMLUtils.getStringAttribute(xmlTemplateChild, "type");
			}
			
			ArrayList<GTSuiteRLTParser.GTSuiteRLTVariables> variableList = 
				parser.getVariableList(partName);
			// Parts for which the result parser returns no list are left out. A part with an empty
			// list still appears, but without any PARAMETER.
			if (variableList != null) { // get all the variables
				Element newPartChild = document.createElement("part");
				XMLUtils.setStringAttribute(newPartChild, "name", partName);
				XMLUtils.setStringAttribute(newPartChild, "id", partID);
				XMLUtils.setStringAttribute(newPartChild, "icon", templateName);
				
				for (GTSuiteRLTParser.GTSuiteRLTVariables variable : variableList) {
					Element newVariableChild = document.createElement("PARAMETER");
					XMLUtils.setStringAttribute(newVariableChild, "name", 
							variable.getVariableName());
					XMLUtils.setStringAttribute(newVariableChild, "part", partName);
					XMLUtils.setStringAttribute(newVariableChild, "desc", 
							variable.getDescription());
					XMLUtils.setStringAttribute(
							newVariableChild, "dataclassname", dataClass.getName());
					XMLUtils.setStringAttribute(newVariableChild, 
						"datatype", IntegrationPort.dataClassString(dataClass));
					XMLUtils.setIntAttribute(newVariableChild, 
							"type", GTSuitePort.RLT_TYPE);
					XMLUtils.setIntAttribute(newVariableChild, 
							"caseno", caseNumber);
					newPartChild.appendChild(newVariableChild);
				}
				
				// Types are reused by name. Within a type, templates are reused by name, so parts
				// of the same template collect under one element.
				if (XMLUtils.getChildElementByAttributeValue(
					subAssemblyTree, "type", "name", templateType) != null) {
					Element templateTypeElement = 
						XMLUtils.getChildElementByAttributeValue(
							subAssemblyTree, "type", "name", templateType);
					Element templateOldElement = 
						XMLUtils.getChildElementByAttributeValue(
							templateTypeElement, "template", "name", templateName);
					if (templateOldElement != null) {
						templateOldElement.appendChild(newPartChild);
					} else {
						Element templateNewElement = document.createElement("template");
						XMLUtils.setStringAttribute(templateNewElement, "name", templateName);
						XMLUtils.setStringAttribute(templateNewElement, "id", templateID);
						templateNewElement.appendChild(newPartChild);
						templateTypeElement.appendChild(templateNewElement);
					}
				} else { // new typeElement
					Element templateTypeTree = document.createElement("type");
					XMLUtils.setStringAttribute(templateTypeTree, "name", templateType);
					// The type id is the order in which the type first appeared in this
					// subassembly.
					XMLUtils.setStringAttribute(templateTypeTree, "id", ""  + templateTypeId);
					Element templateNameTree = document.createElement("template");
					XMLUtils.setStringAttribute(templateNameTree, "name", templateName);
					XMLUtils.setStringAttribute(templateNameTree, "id", templateID);
					templateNameTree.appendChild(newPartChild);
					templateTypeTree.appendChild(templateNameTree);
					subAssemblyTree.appendChild(templateTypeTree);
				
					// new type added
					templateTypeId++;
				}
			}
		}
		return subAssemblyTree;
	}
	
	private void cloneCases() {
		// Taken at read time, so later changes to "on" attributes or item texts in the live model
		// do not reach the introspection builders.
		Element casesElement = 
			XMLUtils.getChildElementByTagName(
				this.modelElement, "cases");
		this.casesElement = (Element)casesElement.cloneNode(true);
	}
	
	/**
	 * Turns on cases in the model so they are the only ones used when running
	 * @param caseList a list containing all the cases that should be computed
	 * 			Cases are listed as 1,2,3...
	 */
	public void turnOnCases(ArrayList<Integer> caseList) {
		// Changes the live model. caseList holds 1-based positions; if it contains ALL_CASES,
		// nothing changes.
		Element casesElement = 
			XMLUtils.getChildElementByTagName(
				this.modelElement, "cases");
		if (!caseList.contains(ALL_CASES)) {
			// first off all cases
			for (Element singleCase : 
				XMLUtils.getChildElementsByTagName(casesElement, "case")) {
				// All cases are first set to on="0". The listed ones then lose the attribute,
				// which readers treat as on. For example, [2, 4] with five cases leaves only cases
				// 2 and 4 on, and an empty list turns every case off.
				XMLUtils.setIntAttribute(singleCase, "on", 0);
			}
			// looping over all cases and then turning on those wanted
			for (Integer caseNum : caseList){
				Element firstActiveCase = 
					XMLUtils.getChildElementAt(
						casesElement, caseNum - 1);
				// getChildElementAt counts the child elements of cases by position, so the list
				// positions must match the order of the case elements.
				firstActiveCase.removeAttribute("on");
			}
		}
	}
	
	/**
	 * Sets turnOn all cases for the rlt case storage.
	 */
	public void turnOnRLTCaseStorage() {
		// Looks up run_table, then the run setup element by id, then its value, then the attribute
		// entry by CASE_STORAGE_ID. Any exception on this path is logged as a warning and the
		// model is left unchanged.
		try {
			Element runTable =
			XMLUtils.getChildElementByTagName(
				this.modelElement, "run_table");
			Element runSetup = XMLUtils.getChildElementByAttributeValue(runTable, "id",GTSuiteIntegration.RUN_SETUP_ID);
			Element value = XMLUtils.getChildElementByTagName(runSetup, "value");
			Element caseStorageVa = XMLUtils.getChildElementByAttributeValue(value, "a_id", CASE_STORAGE_ID);
			// A model without this entry is left as it is.
			if (caseStorageVa == null) {
				return;
			}
			String oldValue = caseStorageVa.getAttribute("on");
			// The check ignores case, so "TRUE" counts as already on and the text is kept.
			if (oldValue == null || !oldValue.toLowerCase().equals("true")) {
				caseStorageVa.setAttribute("on", "true");
				caseStorageVa.setAttribute("text", "h952094"); // HARD CODED switch choice
			}
		} catch (Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error turning on RTL Case Storage", ex);
		}

	}

    /**
     * Follows the same lookup path as turnOnRLTCaseStorage. A value of 0 leaves the setting
     * untouched; for example, 50 sets on="true" and text "50".
     */
    public void setMaxSimulationCycles(int maxCyclesValue) { 
    	Element maxCycles = null;
		try {
			Element runTable =
			XMLUtils.getChildElementByTagName(
				this.modelElement, "run_table");
			Element runSetup = XMLUtils.getChildElementByAttributeValue(runTable, "id",GTSuiteIntegration.RUN_SETUP_ID);
			Element value = XMLUtils.getChildElementByTagName(runSetup, "value");
			maxCycles = XMLUtils.getChildElementByAttributeValue(
					value, "a_id", MAX_CYCLES_ID);
			if (maxCycles != null && maxCyclesValue != 0) {
				maxCycles.setAttribute("on", "true");
				maxCycles.setAttribute("text", "" + maxCyclesValue); 
			}
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Error setting max simulation cycles", e);
		}
    }
	
	/**
	 * Sets and input varable
	 * @param name variable name
	 * @param valueObj it is either a Double (for all cases it will create a vector)
	 * 					or a vector (if it belongs to all cases)
	 * @param caseNum it determines if it is for all cases or if it is for one case
	 * @throws Exception thrown if the double[] vector is 
	 * 			not the same size as the cases tag
	 * 			or if the variable cannot be found in the xml model
	 */
	public void setInputParameter(String name, Object valueObj, 
			int caseNum) throws Exception {
		// the two change depending on the caseNum, if the vector belongs 
		// to all elements or only one
		Element caseTagInRLT = 
			XMLUtils.getChildElementByTagName(this.modelElement, "cases");
		// Changes item texts in the live model's cases, not in the snapshot. ALL_CASES accepts a
		// double array, with one value per case, or a single Double that is copied to every case.
		if (caseNum == ALL_CASES) {
			if (valueObj instanceof double[]) {
				double[] values = (double[])valueObj;
				// The length is checked against the count of all child elements of cases, while
				// values are assigned only to case elements in order. For example, three cases
				// with {1.0, 2.5, 3.0} give the texts "1", "2.5" and "3".
				if (XMLUtils.countChildElements(
						caseTagInRLT) != values.length) {
					throw new Exception(
							ERROR_MISMATCH_INPUT_SIZE + 
							XMLUtils.countChildElements(caseTagInRLT));
				}
				int i = 0;
				for (Element singleCase : 
					XMLUtils.getChildElementsByTagName(caseTagInRLT, "case")) {
					Element item =
						XMLUtils.getChildElementByAttributeValue(
							singleCase, "item", "parameter", name);
					if (item == null) {
						throw new Exception(INPUT_VAR_NOT_FOUND_LABEL + " " + name);
					}
					Double value = new Double(values[i++]);
					// Whole numbers are written without ".0"; for example, 2.0 gives "2". Values
					// outside the long range, such as 1e20, make longValue saturate, so the
					// difference is not zero and "1.0E20" is written. NaN gives "NaN".
					if (value.longValue() - value.doubleValue() == 0) {
						XMLUtils.setStringAttribute(
							item, "text", (new Long(value.longValue())).toString());
					} else {
						XMLUtils.setStringAttribute(item, "text", value.toString());
					}
				}	
			} else if (valueObj instanceof Double) {
				// Every case receives the same value. A case without the item raises an exception,
				// and cases before it have already been changed.
				Double value = (Double)valueObj;
				for (Element singleCase : 
					XMLUtils.getChildElementsByTagName(
						caseTagInRLT, "case")) {
					Element item =
						XMLUtils.getChildElementByAttributeValue(
							singleCase, "item", "parameter", name);
					if (item == null) {
						throw new Exception(INPUT_VAR_NOT_FOUND_LABEL + " " + name);
					}
					if (value.longValue() - value.doubleValue() == 0) {
						XMLUtils.setStringAttribute(
							item, "text", (new Long(value.longValue())).toString());
					} else {
						XMLUtils.setStringAttribute(
							item, "text", value.toString());
					}
				}
			} else {
				// Any type other than double[] or Double is rejected for ALL_CASES.
				throw new Exception(ERROR_VECTOR_NEEDED + name);
			}
		} else {
			// A single case accepts only a Double; a value of any other type changes nothing and
			// raises no error.
			if (valueObj instanceof Double) {
				Double value = (Double)valueObj;

				// caseNum is the case's 1-based position among the case elements.
				Element singleCase = 
					XMLUtils.getChildElementsByTagName(
						caseTagInRLT, "case").get(caseNum-1);
				if (singleCase == null) {
					throw new Exception(INPUT_VAR_NOT_FOUND_LABEL + " " + caseNum);
				}
				Element item =
					XMLUtils.getChildElementByAttributeValue(
						singleCase, "item", "parameter", name);
				if (item == null) {
					throw new Exception(INPUT_VAR_NOT_FOUND_LABEL + " " + name);
				}
				if (value.longValue() - value.doubleValue() == 0) {
					XMLUtils.setStringAttribute(
						item, "text", (new Long(value.longValue())).toString());
				} else {
					XMLUtils.setStringAttribute(item, "text", value.toString());
				}
			}
		}
	}
	
	
	/**
	 * Saves copy of the present model into the processDir
	 * @throws Exception thrown if it is not possible to create the copy 
	 */
	public void saveAsModel() throws Exception {
		// Writes to processDir under the model's own file name, replacing any file already there.
		File copy = new File(this.processDir, this.modelFile.getName());
		// The whole owner document is serialized, so all edits made through the setters are
		// included.
		DOMSource source = new DOMSource(this.modelElement.getOwnerDocument());
		StreamResult result = new StreamResult();
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		// The declared encoding and the writer's charset are the same, so the declaration matches
		// the bytes written.
		xformer.setOutputProperty("encoding", "ISO-8859-1");
		BufferedWriter writer = new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(copy), "ISO-8859-1"));
		try { 
			result.setWriter(writer);
			xformer.transform(source, result);
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.safeClose(writer);
		}
		// Readability is checked after the writer is closed; a copy that cannot be read raises an
		// exception.
		if (!copy.canRead()) {
			throw new Exception(MESSAGE_COPYING_MODEL_FILE + " " + copy);
		}
	}
	
	/**
	 * Returns the whole introspection tree
	 * @return
	 */
	public Element getIntrospection() {
		return this.introspection;
	}
	
	/**
	 * Returns the index for a given case number, counting only the
	 * active cases before it
	 * @param caseNumber
	 * @return the index associated to the case
	 * @throws exception when the case number exceeds the cases in the model
	 */
	public int getIndexForCaseNumber(int caseNumber) throws Exception {
		// Counts the cases that are on before the 1-based caseNumber in the live model, which
		// gives a 0-based index among active cases. For example, with cases on, off, on, on,
		// caseNumber 4 gives 2, and any caseNumber of 1 or less gives 0. Changes made by
		// turnOnCases are taken into account.
		int index = 0;
		for (int i = 0; i < caseNumber - 1; i++) { // should not include it
			Element casesElement = 
				XMLUtils.getChildElementByTagName(
					this.modelElement, "cases");
			if (
					XMLUtils.getChildElementsByTagName(
							casesElement, "case").size() <= i) {
				throw new Exception(ERROR_CASE_NUMBER + caseNumber);
			}
			Element singleCase = 
				XMLUtils.getChildElementsByTagName(
						casesElement, "case").get(i);
			// As elsewhere, a missing "on" attribute counts as on.
			if (XMLUtils.getIntAttribute(singleCase, "on", 1) != 0) {
				// turned on
				index++;
				continue;
			}
		}
		return index;
	}
	
	/**
	 * Sorts the whole introspection tree for GTSuite elements
	 */
	public void sortIntrospection() {
		// The field is reassigned to whatever sortTree returns, so callers should call
		// getIntrospection after sorting.
		this.introspection = 
			XMLUtils.sortTree(this.introspection, new GTSuiteComparator());
	}
	
	/**
	 * The comparators that sorts the elements in the introspection 
	 */
	private class GTSuiteComparator implements Comparator<Element> {
		
		/**
		 * Orders by the lowercased name attribute, and a missing name sorts as "" before any
		 * other. The comparison is character by character, so "case 10" sorts before "case 2".
		 */
		public int compare(Element a, Element b) {
			String aName = 
				XMLUtils.getStringAttribute(a, "name", "").toLowerCase();
			String bName = 
				XMLUtils.getStringAttribute(b, "name", "").toLowerCase();
			return aName.compareTo(bName);
		}
		
	}

}
