/*
 * Builds a keyed library of TSET, TCOD and PROC nodes from three block-structured data files,
 * caches it as XML, and uses it to write an introspection XML describing the inputs and outputs of
 * one process. readXML loads the cached XML only when its "signature" attribute equals the
 * combined signature of the three data files. Otherwise it reparses the files into the three maps,
 * rewrites the cache, and then fills the maps from the resulting element. createXMLIntro finds a
 * PROC node by converted process name and mesh type and walks its ANAL, WTAB, TSET and TCOD
 * hierarchy. For each TCOD it asks amiComObject for numeric values and a description, which decide
 * the ELEMENT and PARAMETER nodes written. setProcessFiles, setAMIComObject and setJapanese have
 * to be called first, because the signature, the parsing charset and the value lookups read those
 * fields.
 */
package it.velrotix.integration.mpi.parser;

import it.velrotix.integration.mpi.remote.MPIIntegration;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MPILibrary {

	/**
	 * Insertion-ordered maps, so the cached XML and the introspection output list nodes in the
	 * order they were parsed or read.
	 */
	private LinkedHashMap<TSETNode.TSETNodeKey, TSETNode> tsetNodeMap;
	private LinkedHashMap<TCODNode.TCODNodeKey, TCODNode> tcodNodeMap;
	private LinkedHashMap<PROCNode.PROCNodeKey, PROCNode> procNodeMap;
	/**
	 * The three data files are both parsed by parseProcessFile and hashed by
	 * computeLibrarySignature, so they must be set before readXML runs.
	 */
	private File processFile;
	private File tcodesetFile;
	private File tcodesFile;
	/**
	 * Supplies the run-specific data (process, analysis, mesh, plots, per-TCOD values and
	 * descriptions) used only while building the introspection XML.
	 */
	private AMIComObject amiComObject;
	/**
	 * Chooses SJIS instead of UTF-8 for the data files, and the Japanese conversion resource read
	 * as UTF-8 instead of US-ASCII.
	 */
	private boolean japanese;
	/**
	 * Receives progress and warning messages and supplies the injection point list.
	 */
	private MPIIntegration server;

	/**
	 * Element names shared by createXMLLibrary, which writes them, and readXML, which reads them
	 * back; both sides must agree.
	 */
	private static final String LIBRARY_TAG = "LIBRARY";
	private static final String PROC_MAP_TAG = "PROC_MAP";
	private static final String TCOD_MAP_TAG = "TCOD_MAP";
	private static final String TSET_MAP_TAG = "TSET_MAP";
	/**
	 * Messages are resolved once, when the class loads, through MPINodeManager.getString.
	 */
	private static final String NO_VALUE_IN_AMI_FOR_PARAMETER_LABEL = MPINodeManager
			.getString("mpi.novalue.parameter.label");
	private static final String STARTING_READ_LIBRARY_MESSAGE = MPINodeManager.getString("mpi.read.library.label");
	private static final String LIBRARY_NOT_UPDATE_MESSAGE = MPINodeManager.getString("mpi.library.notupdate.label");
	private static final String ERROR_CANNOT_READ_LIBRARY = MPINodeManager.getString("mpi.cannot.read.libary.label");
	private static final String STARTING_PROCESSING_DAT_FILES_MESSAGE = MPINodeManager.getString("mpi.starting.processing.dat.label");
	private static final String SAVING_LIBRARY_MESSAGE = MPINodeManager.getString("mpi.save.library.label");
	private static final String STARTING_TO_CREATE_INTRO_MESSAGE = MPINodeManager.getString("mpi.starting.intro.label");
	private static final String AQUIRING_PARAMETERS_INFO_FROM_AMI_MESSAGE = MPINodeManager.getString("mpi.params.from.ami.label");
	private static final String CANNOT_FIND_PROCESS_IN_LIBRARY_ERROR = MPINodeManager.getString("mpi.cannot.find.process.label");
	private static final String CANNOT_FIND_ANALYSIS_IN_LIBRARY_ERROR = MPINodeManager.getString("mpi.cannot.find.analysis.label");
	private static final String CANNOT_FIND_KEY_FOR_PROCESS_ERROR = MPINodeManager.getString("mpi.cannot.find.key.label");
	private static final String STARTING_READING_DAT_FILES = MPINodeManager.getString("mpi.starting.read.dat.label");
	private static final String PROCESSING_PROCESS_FILE_MESSAGE = MPINodeManager.getString("mpi.processing.process.label");	
	
	/**
	 * Only stores the server and creates the empty maps; files, AMI object and language flag come
	 * later through setters.
	 */
	public MPILibrary(MPIIntegration mpiServer) {
		this.server = mpiServer;
		tsetNodeMap = new LinkedHashMap<TSETNode.TSETNodeKey, TSETNode>();
		tcodNodeMap = new LinkedHashMap<TCODNode.TCODNodeKey, TCODNode>();
		procNodeMap = new LinkedHashMap<PROCNode.PROCNodeKey, PROCNode>();
	}

	/**
	 * Each TSETKEY child carries the key data and wraps one TSET child with the node data, the
	 * layout createXMLLibrary writes. A repeated key replaces the earlier node.
	 */
	private void readTSETNodeMap(Element element) {
		for (Element keyElement : XMLUtils.getChildElementsByTagName(element, "TSETKEY")) {
			Element nodeElement = XMLUtils.getChildElementByTagName(
					keyElement, "TSET");
			tsetNodeMap.put(new TSETNode.TSETNodeKey(keyElement), 
					new TSETNode(nodeElement));
		}
	}

	/**
	 * Same pairing as readTSETNodeMap: a PROCKEY element rebuilds the key, and its nested PROC
	 * element rebuilds the node.
	 */
	private void readPROCNodeMap(Element element) {
		for (Element keyElement : XMLUtils.getChildElementsByTagName(element, "PROCKEY")) {
			Element nodeElement = XMLUtils.getChildElementByTagName(
					keyElement, "PROC");
			procNodeMap.put(new PROCNode.PROCNodeKey(keyElement),
					new PROCNode(nodeElement));
		}
	}

	/**
	 * Same pairing for TCODKEY and nested TCOD elements.
	 */
	private void readTCODNodeMap(Element element) {
		for (Element keyElement : XMLUtils.getChildElementsByTagName(element, "TCODKEY")) {
			Element nodeElement = XMLUtils.getChildElementByTagName(keyElement,
					"TCOD");
			tcodNodeMap.put(new TCODNode.TCODNodeKey(keyElement),
					new TCODNode(nodeElement));
		}
	}

	/**
	 * Loads the library either from the cache file or, when that fails for any reason, by
	 * reparsing the data files and rewriting the cache. Either way the three maps are filled from
	 * the resulting root element at the end.
	 */
	public void readXML(File libraryFile) throws Exception {
		Document document = null;
		BufferedReader reader = null;
		Element element = null;
		try {
			server.notifyMessage(STARTING_READ_LIBRARY_MESSAGE);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(libraryFile), "UTF-8"));
			document = XMLUtils.read(reader);
			element = document.getDocumentElement();
			// A missing attribute reads as an empty string and goes through the same comparison as
			// any other stored signature.
			String signatureFromXML = XMLUtils.getStringAttribute(element, "signature", "");
			String signatureFromFile = computeLibrarySignature();

			// Throwing into this method's own catch sends a stale cache down the same rebuild path
			// as a missing or malformed file.
			if (!signatureFromXML.equals(signatureFromFile)) {
				throw new Exception(LIBRARY_NOT_UPDATE_MESSAGE);
			}
		}
		catch (Exception e) {
			// Any exception lands here, whether the file could not be opened, the XML was invalid
			// or the signature differed. The rebuild parses the data files and writes a fresh
			// cache to the same path.
			server.notifyMessage(ERROR_CANNOT_READ_LIBRARY, Level.WARNING);
			try {
				this.parseProcessFile();				
				element = createXMLLibrary(libraryFile);
			}
			catch (Exception ee) {
				// A failure while rebuilding is passed to the caller, and the maps are not filled
				// from XML.
				throw ee;
			}
		}
		finally {
			// The reader stays null when opening the cache file failed, hence the check.
			if (reader != null) {
				reader.close();
			}
		}

		// popola i vari mapnode;
		readTSETNodeMap(XMLUtils.getChildElementByTagName(element, TSET_MAP_TAG));
		// Runs after both paths, so in the rebuild case the maps receive entries again from the
		// element just written.
		readTCODNodeMap(XMLUtils.getChildElementByTagName(element, TCOD_MAP_TAG));
		readPROCNodeMap(XMLUtils.getChildElementByTagName(element, PROC_MAP_TAG));
	}

	/**
	 * Serialises the three maps into a LIBRARY element with TSET_MAP, TCOD_MAP and PROC_MAP
	 * sections, where each key element wraps its node element, writes it to destination and
	 * returns the root.
	 */
	private Element createXMLLibrary(final File destination) throws Exception {
		server.notifyMessage(STARTING_PROCESSING_DAT_FILES_MESSAGE);
		// creo il nuovo documento
		Document document = XMLUtils.safeNewDocument();
		// creo la TSET_MAP
		Element tsetMapElement = document.createElement(TSET_MAP_TAG);
		// The key element is the wrapper and the node element becomes its child, matching what
		// readTSETNodeMap expects.
		Iterator<TSETNode.TSETNodeKey> tsetIterator = tsetNodeMap.keySet().iterator();
		while (tsetIterator.hasNext()) {
			TSETNode.TSETNodeKey tsetNodeKey = tsetIterator.next();
			Element key = tsetNodeKey.toXMLElement(document);
			key.appendChild(this.tsetNodeMap.get(tsetNodeKey).toXMLElement(document));
			tsetMapElement.appendChild(key);
		}
		// creo la TCOD_MAP
		Element tcodMapElement =  document.createElement(TCOD_MAP_TAG);
		Iterator<TCODNode.TCODNodeKey> tcodIterator = tcodNodeMap.keySet().iterator();		
		while (tcodIterator.hasNext()) {
			TCODNode.TCODNodeKey tcodNodeKey = tcodIterator.next();
			Element key = tcodNodeKey.toXMLElement(document);
			key.appendChild(this.tcodNodeMap.get(tcodNodeKey).toXMLElement(document));
			tcodMapElement.appendChild(key);
		}
		// creo la PROC_MAP
		Element procMapElement =  document.createElement(PROC_MAP_TAG);
		Iterator<PROCNode.PROCNodeKey> procIterator = procNodeMap.keySet().iterator();		
		while (procIterator.hasNext()) {
			PROCNode.PROCNodeKey procNodeKey = procIterator.next();
			Element key = procNodeKey.toXMLElement(document);
			key.appendChild(this.procNodeMap.get(procNodeKey).toXMLElement(document));
			procMapElement.appendChild(key);
		}
		// creo la LIBRARY
		Element libraryElement = document.createElement(LIBRARY_TAG);
		libraryElement.appendChild(tsetMapElement);
		libraryElement.appendChild(tcodMapElement);
		libraryElement.appendChild(procMapElement);

		// calcolo e setto la signature della library corrente
		XMLUtils.setStringAttribute(libraryElement, "signature", this.computeLibrarySignature());

		// scrivo l'oggetto XML sul file
		server.notifyMessage(SAVING_LIBRARY_MESSAGE);
		// The parent directories of destination are created first, so the cache can be written to
		// a path that does not exist yet.
		BufferedWriter writer = null;
		try {			
			// Create the output directory
			destination.getParentFile().mkdirs();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destination), "UTF-8"));
			XMLUtils.write(libraryElement, writer);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
		// The returned root is the in-memory element, so readXML can fill the maps without reading
		// the file back.
		return libraryElement;
	}

	/**
	 * Concatenates the per-file signatures in the fixed order process, tcodeset, tcodes. A change
	 * in any one file changes the result, and the order is the same at write and check time
	 * because both use this method.
	 */
	private String computeLibrarySignature() {
		return IOUtils.computeSignature(processFile) + IOUtils.computeSignature(tcodesetFile) + IOUtils.computeSignature(tcodesFile) ;
	}

	/**
	 * Writes an INTROSPECTION element with an INPUT_INTRO and an OUTPUT_INTRO section, stamped
	 * with the caller's signature. It throws when the PROC node for the process and mesh type, or
	 * its GROP node for the analysis sequence, is missing.
	 */
	public void createXMLIntro(File introspectionFile, String signature) throws Exception {
		server.notifyMessage(STARTING_TO_CREATE_INTRO_MESSAGE);
		String moldingProcess = amiComObject.getMoldingProcess();
		String analysisSequence = amiComObject.getAnalysisSequence();
		String meshType = amiComObject.getMeshType();
		// The process name reported by amiComObject is looked up as "mpi.process.<name>" in a
		// conversion resource. The mapped value is what PROC keys are built from.
		moldingProcess = loadProcessKeyProperties("mpi." + "process." + moldingProcess);
		Document document = XMLUtils.safeNewDocument();
		BufferedWriter writer = null;
		// PROC nodes are keyed by the converted process name together with the mesh type.
		PROCNode.PROCNodeKey procNodeKey = new PROCNode.PROCNodeKey(moldingProcess, meshType);
		PROCNode procNode = procNodeMap.get(procNodeKey);
		server.notifyMessage(AQUIRING_PARAMETERS_INFO_FROM_AMI_MESSAGE);
		if (procNode != null){
			GROPNode.GROPNodeKey gropNodeKey = new GROPNode.GROPNodeKey(analysisSequence);
			GROPNode gropNode = procNode.getGROPNode(gropNodeKey);
			if (gropNode != null) {
				Element introspectorElement = document.createElement("INTROSPECTION");
				Element inputIntroElement = createInputIntro(document, gropNode);
				// Paths are added after each section is fully built, because setParametersAttr
				// derives them from the finished ancestor chain.
				this.setParametersAttr(inputIntroElement);
				Element outputIntroElement = createOutputIntro(document, gropNode.getLabel());
				this.setParametersAttr(outputIntroElement);

				introspectorElement.appendChild(inputIntroElement);
				introspectorElement.appendChild(outputIntroElement);

				XMLUtils.setStringAttribute(introspectorElement, "signature", signature);
				// scrivo l'oggetto XML sul file
				try {
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(introspectionFile), "UTF-8"));
					XMLUtils.write(introspectorElement, writer);
				}
				catch (Exception e) {
					throw e;
				}
				finally {
					if(writer != null) {
						writer.close();
					}
				}
			}
			else {
				// Raised when the process exists but has no group for the analysis sequence
				// reported by amiComObject.
				throw new Exception(CANNOT_FIND_ANALYSIS_IN_LIBRARY_ERROR + " " + analysisSequence);
			}
		}
		else {
			throw new Exception(CANNOT_FIND_PROCESS_IN_LIBRARY_ERROR + " " + procNodeKey);
		}
	}

	/**
	 * Gives every PARAMETER under rootElement that lacks a path a "path" attribute. It walks
	 * parent elements up to, but not including, rootElement, prepending "name:id" for each, then
	 * joins them with "/". For example, a PARAMETER name="tcod" id="10:20:1" inside ELEMENT
	 * name="tset" id="10" inside ELEMENT name="fill" becomes "fill:/tset:10/tcod:10:20:1". A plot
	 * parameter directly under OUTPUT_INTRO gets "plotName:".
	 */
	private void setParametersAttr(Element rootElement) {
		List<Element> parameterList = XMLUtils.getElementsByTagNameRecursively(rootElement, "PARAMETER");
		for (Element parameter : parameterList) {
			// Injection point parameters already carry a path and are left unchanged.
			if (parameter.hasAttribute("path")) {
				continue;
			}
			List<String> path = new ArrayList<String>();
			Element currentElement = parameter;
			// Relies on the PARAMETER being a descendant of rootElement; every step casts the
			// parent to Element.
			while (currentElement != rootElement) {				
				String id = XMLUtils.getStringAttribute(currentElement, "id", "");
				String name = XMLUtils.getStringAttribute(currentElement, "name", "");
				path.add(0, name + ":" + id);
				currentElement = (Element)currentElement.getParentNode();
			}

			String parameterPath = "";
			Iterator<String> stringListIterator = path.iterator();
			while(stringListIterator.hasNext()) {
				String s = stringListIterator.next();
				// The separator is added only once a segment is present, so no leading "/"
				// appears.
				parameterPath += (parameterPath.equals("") ? "" : "/") + s;
			}

			parameter.setAttribute("path", parameterPath);
		}
	}

	/**
	 * Resolves the resource name from MPINodeManager by language, loads it as a Properties file
	 * from the class path, and returns the value for processKey. A key that is absent raises an
	 * exception naming it.
	 */
	private String loadProcessKeyProperties(String processKey) throws Exception {
		String resourceKey = MPINodeManager.getString(japanese ? "mpi.conversion_jp" : "mpi.conversion");
		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(resourceKey);
		Properties properties = new Properties();
		BufferedReader reader = null;
		try {
			// The Japanese resource is decoded as UTF-8; the other is decoded as US-ASCII.
			reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(japanese ? "UTF-8" : "US-ASCII")));
			properties.load(reader);
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}

		if (properties.stringPropertyNames().contains(processKey)) {
			return properties.getProperty(processKey);
		}
		throw new Exception(CANNOT_FIND_KEY_FOR_PROCESS_ERROR + processKey);
	}

	/**
	 * Builds INPUT_INTRO from every WTAB of every ANAL in the group, in map order. It then adds an
	 * "injection_folder" ELEMENT holding one vector PARAMETER per injection point returned by the
	 * server.
	 */
	private Element createInputIntro(Document document, GROPNode gropNode) throws DOMException, Exception {
		Element inputIntro = document.createElement("INPUT_INTRO");
		XMLUtils.setStringAttribute(inputIntro, "label", gropNode.getLabel());
		Iterator<ANALNode.ANALNodeKey> analNodeKeyIterator = gropNode.getAnalMap().keySet().iterator();
		while (analNodeKeyIterator.hasNext()) {
			ANALNode.ANALNodeKey analNodeKey = analNodeKeyIterator.next();
			ANALNode analNode = gropNode.getAnalMap().get(analNodeKey);
			Iterator<WTABNode.WTABNodeKey> wtabNodeKeyIterator = analNode.getWTABMap().keySet().iterator();
			while (wtabNodeKeyIterator.hasNext()) {
				WTABNode.WTABNodeKey wtabNodeKey = wtabNodeKeyIterator.next();
				WTABNode wtabNode = analNode.getWTABMap().get(wtabNodeKey);
				inputIntro.appendChild(createWTABElement(wtabNode, document, analNode.getID()));
			}
		}
		Element injectionPoints = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(injectionPoints, "name", "injection_folder");
		for (String point : server.runGetInjectionPointList()) {
			Element pointParam = document.createElement("PARAMETER");
			XMLUtils.setStringAttribute(pointParam, "label", point);
			// The path is preset to the point name, so setParametersAttr skips these parameters.
			XMLUtils.setStringAttribute(pointParam, "path", point);
			XMLUtils.setStringAttribute(pointParam, "pathlabel", point);
			XMLUtils.setStringAttribute(pointParam, "type", "injPnt");
			XMLUtils.setStringAttribute(pointParam, "datatype", "vector");
			XMLUtils.setStringAttribute(pointParam, "icon", "cube_small");
			Element valueElem = document.createElement("VALUE");
			// A dimensions value of 3 marks each injection point value as a three-component
			// vector.
			XMLUtils.setIntAttribute(valueElem, "dimensions", 3);
			pointParam.appendChild(valueElem);
			injectionPoints.appendChild(pointParam);
		}
		inputIntro.appendChild(injectionPoints);
		return inputIntro;
	}

	/**
	 * Adds one matrix PARAMETER per plot name from amiComObject. With an empty plot list the
	 * section holds only its label.
	 */
	private Element createOutputIntro(Document document, String label) {
		Element outputIntro = document.createElement("OUTPUT_INTRO");
		XMLUtils.setStringAttribute(outputIntro, "label", label);
		Iterator<String> plotsListIterator = amiComObject.getPlotsList().iterator();
		while (plotsListIterator.hasNext()) {
			String plotName = plotsListIterator.next();
			Element plotElement = document.createElement("PARAMETER");
			XMLUtils.setStringAttribute(plotElement, "name", plotName);
			XMLUtils.setStringAttribute(plotElement, "label", plotName);
			XMLUtils.setStringAttribute(plotElement, "datatype", "matrix");
			XMLUtils.setStringAttribute(plotElement, "icon", "result");
			outputIntro.appendChild(plotElement);
		}
		return outputIntro;
	}

	/**
	 * The ELEMENT name is the lowercased ANAL id. For each TSET id listed in the WTAB, the TCOD
	 * ids mapped to it are expanded through createTSETElementByWTAB. TSET ids absent from
	 * tsetNodeMap are reported on stderr and skipped.
	 */
	private Element createWTABElement(WTABNode wtabNode, Document document, String analNodeID) throws DOMException, Exception {
		Element wtabElement = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(wtabElement, "label", wtabNode.getLabel());
		XMLUtils.setStringAttribute(wtabElement, "name", analNodeID.toLowerCase());
		Iterator<String> tsetKeyIterator = wtabNode.getTCODfromTSET().keySet().iterator();
		while(tsetKeyIterator.hasNext()) {
			String tsetKey = tsetKeyIterator.next();
			TSETNode.TSETNodeKey tsetNodeKey = new TSETNode.TSETNodeKey(tsetKey);
			if (tsetNodeMap.containsKey(tsetNodeKey)) {
				TSETNode tsetNode = tsetNodeMap.get(tsetNodeKey);
				ArrayList<String> tcodIDlist = wtabNode.getTCODfromTSET().get(tsetKey);
				wtabElement.appendChild(createTSETElementByWTAB(tsetNode, tcodIDlist, document));
			}
			else {
				System.err.println("WTAB toXML tsetNotFOund: " + tsetNodeKey);
			}
		}
		return wtabElement;
	}

	/**
	 * TCOD elements are requested with data id "1". TCOD ids absent from tcodNodeMap are reported
	 * and skipped, and the TSET ELEMENT is returned even if it ends up empty.
	 */
	private Element createTSETElementByWTAB(TSETNode tsetNode, ArrayList<String> tcodIDlist, Document document) throws Exception {
		Element element = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(element, "label", tsetNode.getLabel());
		XMLUtils.setStringAttribute(element, "id", tsetNode.getID());
		XMLUtils.setStringAttribute(element, "name", "tset");
		Iterator<String> tcodIDlistIterator = tcodIDlist.iterator();
		while (tcodIDlistIterator.hasNext()) {
			String tcodID = tcodIDlistIterator.next();
			TCODNode.TCODNodeKey tcodKey = new TCODNode.TCODNodeKey(tcodID);
			if (tcodNodeMap.containsKey(tcodKey)) {
				TCODNode tcodNode = tcodNodeMap.get(tcodKey);
				Iterator<Element> i = createTCODElement(tsetNode, tcodNode, "1", document).iterator();
				while (i.hasNext()) {
					Element tcodElement = i.next();
					element.appendChild(tcodElement);
				}
			}
			else {
				System.err.println("TCOD not found : " + tcodID + " from tset: " + tsetNode.getKey());
			}
		}
		return element;
	}

	/**
	 * Used for a TSET reached through a REFT node. Each UITA child is kept only if it produced at
	 * least one TCOD element, so empty groups are dropped.
	 */
	private Element createTSETElementByREFT(TSETNode tsetNode, String databaseID, Document document) throws DOMException, Exception {
		Element element = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(element, "label", tsetNode.getLabel());
		XMLUtils.setStringAttribute(element, "id", tsetNode.getID());
		XMLUtils.setStringAttribute(element, "name", "tset");
		Iterator<UITANode> uitaIterator = tsetNode.getUITAList().iterator();
		while (uitaIterator.hasNext()) {
			UITANode uitaNode = uitaIterator.next();
			Element uitaElement = createUITAElement(tsetNode, uitaNode, databaseID, document);
			if(uitaElement.hasChildNodes()) {
				element.appendChild(uitaElement);
			}
		}
		return element;
	}

	/**
	 * The id joins the TSET id and database id with "::". TCOD ids absent from tcodNodeMap are
	 * skipped silently, unlike the WTAB path.
	 */
	private Element createUITAElement(TSETNode tsetNode, UITANode uitaNode, String databaseID, Document document) throws DOMException, Exception {
		Element element = document.createElement("ELEMENT");
		XMLUtils.setStringAttribute(element, "label", uitaNode.getLabel());
		XMLUtils.setStringAttribute(element, "name", "uita");
		XMLUtils.setStringAttribute(element, "id", tsetNode.getID() + "::" + databaseID);

		Iterator<String> tcodIterator = uitaNode.getTCODList().iterator();
		while (tcodIterator.hasNext()) {
			String tcodID = tcodIterator.next();
			TCODNode tcodNode = tcodNodeMap.get(new TCODNode.TCODNodeKey(tcodID));
			if (tcodNode == null) {
				continue;
			}
			Iterator<Element> i = createTCODElement(tsetNode, tcodNode, databaseID, document).iterator();
			while (i.hasNext()) {
				Element tcodElement = i.next();
				element.appendChild(tcodElement);
			}
		}
		return element;
	}	
	
	/**
	 * Fills tcodElement for one TCDP entry. It picks the option for dataIndex from values, adjusts
	 * the label for combo box or boolean data, and appends the TCOD elements that tcdpOptionMap
	 * lists for the chosen option. Numeric data, or no matching option, leaves tcodElement
	 * unchanged, which the caller treats as "drop it".
	 */
	private void createTCODElementByTCDPList(TSETNode tsetNode, TCODNode tcodNode, 
			LinkedHashMap<String, ArrayList<String>> tcdpOptionMap, 
			Element tcodElement, double[] values, String dataIndex, Document document) throws Exception {
		try {
			DATANode dataNode = tcodNode.getDataNode(dataIndex);
			if (dataNode.isNumericField()) {
				System.err.println("Numeric data node?!?!? " + tsetNode.getID() + ": " + tcodNode.getID() + " data index: " + dataIndex);
				return;
			}

			// dataIndex is a 1-based string index. A non-numeric value throws here and is logged
			// and rethrown by the catch below.
			OptionNode optionNode = getOptionValue(dataNode, values, Integer.valueOf(dataIndex));	
			if (optionNode == null) {
				System.err.println("option node is null for " + tcodNode.getID() + "; tset: " + tsetNode.getID() + "  data index: " + dataIndex + 
						" values " + Arrays.toString(values));
				return;
			}
			
			String optionValue = optionNode.getID().toString();
			String tcodLabel = XMLUtils.getStringAttribute(tcodElement, "label");

			if (dataNode.isComboBox()) {
				// The option label is appended after a colon only when it is non-empty, e.g.
				// "Mode" becomes "Mode: Automatic".
				tcodLabel = tcodLabel + (optionNode.getLabel().isEmpty() ? "" : ": " + optionNode.getLabel());
				XMLUtils.setStringAttribute(tcodElement, "label", tcodLabel);
			}

			if (dataNode.isBoolean()) {
				// For boolean data the whole label is replaced, not extended.
				XMLUtils.setStringAttribute(tcodElement, "label", dataNode.getBooleanOptionLabel());				
			}
			
			if (tcdpOptionMap != null) {
				// The option id string selects the TCOD ids to expand; an option with no entry
				// adds no children.
				ArrayList<String> tcodFromOption = tcdpOptionMap.get(optionValue);
				if (tcodFromOption != null) {
					Iterator<Element> i = createTCODElementByOption(tsetNode, optionNode, 
							tcodFromOption, document).iterator();

					while (i.hasNext()) {
						Element tcodChildElement = i.next();
						tcodElement.appendChild(tcodChildElement);
					}
				}
			}

		}
		catch (Exception e) {			
			// Logs which TSET and TCOD failed before rethrowing, so the caller still sees the
			// original exception.
			System.out.println("error " + tsetNode.getID() + ": " + tcodNode.getID());
			e.printStackTrace();
			throw e;
		}
	}
		
	/**
	 * Produces the elements for one TCOD within one TSET, in up to three stages. A non-empty
	 * description with null values yields one string PARAMETER and returns at once. Otherwise,
	 * TCDP entries of the TSET matching this TCOD give option-driven elements, or else one
	 * PARAMETER per data index. A REFT node then adds elements for the referenced TSET. With null
	 * values and an empty description, the list comes back empty.
	 */
	private ArrayList<Element> createTCODElement(TSETNode tsetNode, TCODNode tcodNode, String dataID, Document document) throws Exception {		
		ArrayList<Element> result = new ArrayList<Element>();				
		double[] values = amiComObject.getNumericValues(tsetNode.getID(), tcodNode.getID(), dataID);
		String description = amiComObject.getStringDescription(tsetNode.getID(), tcodNode.getID(), dataID);		

		if (!description.isEmpty()) {
			Element element = document.createElement("ELEMENT");
			XMLUtils.setStringAttribute(element, "label", tcodNode.getLabel());
			// Ids join TSET id, TCOD id and data id with ":", e.g. "10:20:1".
			XMLUtils.setStringAttribute(element, "id", tsetNode.getID() + ":" + tcodNode.getID() + ":" + dataID);
			XMLUtils.setStringAttribute(element, "name", "tcod");
			if (values == null) {
				Element paramElement = document.createElement("PARAMETER");
				XMLUtils.setStringAttribute(paramElement, "datatype", "string");
				XMLUtils.setStringAttribute(paramElement, "icon", "parameter");

				XMLUtils.setStringAttribute(paramElement, "id", tsetNode.getID() + ":" + tcodNode.getID() + ":" + dataID);
				XMLUtils.setStringAttribute(paramElement, "name", "tcod");
				element.appendChild(paramElement);

				Element valueElement = document.createElement("VALUE");
				XMLUtils.setBooleanAttribute(valueElement, "binary", false);
				valueElement.setTextContent(description);

				paramElement.appendChild(valueElement);
				result.add(element);
				return result;
			}
		}
		

		boolean found = false;
		for (TCDPNode tcdpNode : tsetNode.getTCDPList()) {						

			// Keys are compared through their string forms, not by equals.
			if (tcdpNode.getKey().toString().equals(tcodNode.getKey().toString())) {
				String tcdpDataIndex = tcdpNode.getDataIndex();
				LinkedHashMap<String, ArrayList<String>> tcdpOptionMap = tcdpNode.getOptionMap();
				Element element = document.createElement("ELEMENT");
				XMLUtils.setStringAttribute(element, "label", tcodNode.getLabel() + " " + description);
				// Here the id also carries the TCDP data index and the data map size, e.g.
				// "10:20:1:2:3".
				XMLUtils.setStringAttribute(element, "id", tsetNode.getID() + ":" + tcodNode.getID() + ":" + dataID
						+ ":" + tcdpDataIndex + ":" + tcodNode.getDataMap().size());
				XMLUtils.setStringAttribute(element, "name", "tcod");				

				if (values != null) {					
					createTCODElementByTCDPList(tsetNode, tcodNode, tcdpOptionMap, element, values, tcdpDataIndex, document);
					// found is set only when values exist. A TCDP match with null values therefore
					// still falls through to the per-index stage below, which also produces
					// nothing without values.
					found = true;
					if (element.hasChildNodes()) {
						result.add(element);
					}
					else {
						System.out.println("remove ELEMENT without children: (" + tsetNode.getID() + ":" + tcodNode.getID() + ") " + 
								tcodNode.getLabel() + " " + description);
					}
				}
			}
		}

		if (!found) {
			// Data nodes are looked up by the strings "1" to "n", so the index starts at 1. A null
			// result from appendDATAElement (boolean or combo box data) is dropped.
			for (int i = 1; i <= tcodNode.getDataMap().size(); i++) {
				if (values != null) {
					Element parameterElement = appendDATAElement(tsetNode, tcodNode, values, i, description, document, dataID);
					if (parameterElement != null) {
						result.add(parameterElement);
					}
				}
			}
		}

		if (tcodNode.getREFTNode() != null && values != null) {
			// The first two values are read as the referenced TSET id and database id, converted
			// to strings the same way option keys are, e.g. 300.0 becomes "300".
			String newTsetID = getOptionLabelFromDoubleValue(values[0]);
			String newDatabaseID = getOptionLabelFromDoubleValue(values[1]);
			Iterator<String> iterator = tcodNode.getREFTNode().getTSETIDList().iterator();
			while (iterator.hasNext()) {
				String tsetID = iterator.next();
				if (newTsetID.equals(tsetID)) {
					TSETNode tsetNodeFromReft = tsetNodeMap.get(new TSETNode.TSETNodeKey(tsetID));
					if (tsetNodeFromReft == null) {
						continue;
					}
					Element tsetElement = createTSETElementByREFT(tsetNodeFromReft, newDatabaseID, document); 
					if (tsetElement.hasChildNodes()) {
						result.add(tsetElement);
					}
				}
			}
		}
		return result;
	}
	
// trasforma il double value di amiObject in una stringa con tutte le cifre decimali presenti
private String getOptionLabelFromDoubleValue(double d) {
	// Whole numbers lose their fraction: 3.0 becomes "3", while 2.5 stays "2.5". A value outside
	// int range, such as 1e10, truncates to a different int, fails the comparison, and is returned
	// as "1.0E10".
	Double doubleValue = d;			
	Integer intValue = doubleValue.intValue();
	if(d == intValue.doubleValue()) { 
			
		return intValue.toString();
	}				
	else {			
		return doubleValue.toString();
	}
}
	
	/**
	 * i is 1-based. An empty values array gives the data node's default option, and an index past
	 * the end gives null. Otherwise the value is turned into an option key, e.g. values {0.0, 2.0}
	 * with i = 2 looks up option "2".
	 */
	private OptionNode getOptionValue(DATANode dataNode, double[] values, int i) {
		if (values.length == 0) {
			return dataNode.getDefaultOption();
		}

		if (i - 1 < values.length) {				
			double doubleValue = Double.valueOf(values[i - 1]);
			String stringValue = getOptionLabelFromDoubleValue(doubleValue);
			return dataNode.getOptionNodes().get(new OptionNode.OptionNodeKey(stringValue));
		}
		return null;
	}

	/**
	 * Builds one PARAMETER for data index dataIndex of a TCOD. Only numeric data yields a VALUE;
	 * boolean and combo box data return null after logging. Data of any other kind returns the
	 * element with just id, name and icon set.
	 */
	private Element appendDATAElement(TSETNode tsetNode, TCODNode tcodNode, 
			double[] values, int dataIndex, String description, Document document, String dataID) {

		Element parameterElement = document.createElement("PARAMETER");
		DATANode dataNode = tcodNode.getDataNode(String.valueOf(dataIndex));
		int dataSize = tcodNode.getDataMap().size();
		String tcodLabel = tcodNode.getLabel() + (description.isEmpty() ? "" : " " + description);
		XMLUtils.setStringAttribute(parameterElement, "id", tsetNode.getID() + ":" + tcodNode.getID() + ":" + dataID
				+ ":" + dataIndex + ":" + dataSize);
		XMLUtils.setStringAttribute(parameterElement, "name", "tcod");
		XMLUtils.setStringAttribute(parameterElement, "icon", "parameter");
		
		if (dataNode.isNumericField()) {			
			tcodLabel = tcodLabel + (dataNode.getLabel().isEmpty() ? "" : ": " + dataNode.getLabel());
			XMLUtils.setStringAttribute(parameterElement, "label", tcodLabel);
			// values holds dataSize interleaved columns, and only this column's entries are
			// collected.
			String valuesString = getStringForValues(values, dataIndex, dataSize);
			// With a single data node, all collected values go into one scalar VALUE, however many
			// there are.
			if (dataSize == 1) {
				Element valueElement = document.createElement("VALUE");				
				XMLUtils.setBooleanAttribute(valueElement, "binary", false);				
				XMLUtils.setStringAttribute(valueElement, "dimensions", "1");
				XMLUtils.setStringAttribute(parameterElement, "datatype", "scalar");
				valueElement.setTextContent(valuesString);
				parameterElement.appendChild(valueElement);
			}
			else if(values.length / dataSize == 1) {

				Element valueElement = document.createElement("VALUE");				
				XMLUtils.setBooleanAttribute(valueElement, "binary", false);				
				XMLUtils.setStringAttribute(valueElement, "dimensions", "1");
				XMLUtils.setStringAttribute(parameterElement, "datatype", "scalar");
				valueElement.setTextContent(valuesString);
				parameterElement.appendChild(valueElement);
			}
			else if(values.length / dataSize > 1) {
				
				Element valueElement = document.createElement("VALUE");				
				XMLUtils.setBooleanAttribute(valueElement, "binary", false);
				XMLUtils.setStringAttribute(valueElement, "dimensions", "" + values.length / dataSize);
				XMLUtils.setStringAttribute(parameterElement, "datatype", "vector");
				valueElement.setTextContent("[" + valuesString + "]");
				parameterElement.appendChild(valueElement);
			}
			else {
				Element valueElement = document.createElement("VALUE");				
				XMLUtils.setBooleanAttribute(valueElement, "binary", false);				
				XMLUtils.setStringAttribute(valueElement, "dimensions", "1");
				XMLUtils.setStringAttribute(parameterElement, "datatype", "scalar;vector");
				valueElement.setTextContent(NO_VALUE_IN_AMI_FOR_PARAMETER_LABEL);
				parameterElement.appendChild(valueElement);					
			}
		}
		else if (dataNode.isBoolean()) {			
			System.out.println("remove boolean PARAMETER: (" + tsetNode.getID() + ":" + tcodNode.getID() + ")" + tcodLabel
					+ ": " + dataNode.getBooleanOptionLabel());
			return null;			
		}
		else if(dataNode.isComboBox()) {
			OptionNode optionNode = getOptionValue(dataNode, values, dataIndex);
			System.out.println("remove multiple selection PARAMETER: (" + tsetNode.getID() + ":" + tcodNode.getID() + ")" 
					+ tcodLabel + ": " + (optionNode == null ? dataNode.getDefaultOption() : optionNode.getLabel()));
			return null;
		}
		return parameterElement;
	}

	/**
	 * Starts at the 1-based dataIndex and steps by dataSize, joining values with single spaces in
	 * Double.toString form, e.g. "2.0 5.0". No matching index gives "".
	 */
	private String getStringForValues(double[] values, int dataIndex, int dataSize) {
		String result = "";
		for (int i = dataIndex - 1; i < values.length; i = i + dataSize) {
			result += values[i] + " ";
		}
		return result.trim();
	}

	/**
	 * Expands the TCOD ids attached to a chosen option by calling createTCODElement again with
	 * data id "1". This recursion nests option-dependent TCODs under their parent. Unknown ids are
	 * reported and skipped.
	 */
	private ArrayList<Element> createTCODElementByOption(TSETNode tsetNode, OptionNode optionNode, 
			ArrayList<String> tcodFromOption, Document document) throws Exception {
		ArrayList<Element> result = new ArrayList<Element>();

		Iterator<String> tcodFromOptionIterator = tcodFromOption.iterator();
		while (tcodFromOptionIterator.hasNext()) {
			String tcodID = tcodFromOptionIterator.next();
			TCODNode tcodNode = tcodNodeMap.get(new TCODNode.TCODNodeKey(tcodID));
			if (tcodNode != null) {
				Iterator<Element> i = createTCODElement(tsetNode, tcodNode, "1", document).iterator();
				while (i.hasNext()) {
					Element tcodElement = i.next();
					result.add(tcodElement);
				}
			}
			else {
				System.err.println("tcod not found: (" + tsetNode.getID() + ":" +  tcodID + ")");
			}
		}
		return result;
	}
	
	/**
	 * Must be called before readXML, since both the cache signature and the rebuild read these
	 * files.
	 */
	public void setProcessFiles(File processFile, File tcodesetFile, File tcodesFile) {
		this.processFile = processFile;
		this.tcodesetFile = tcodesetFile;
		this.tcodesFile = tcodesFile;
	}

	/**
	 * Parses the tcodes and tcodeset files into maps keyed by each block's first number, and the
	 * process file into a list. Each block is then converted to a node stored under the node's own
	 * key. A repeated block number keeps its first position but holds the later block.
	 */
	private void parseProcessFile() throws Exception {		

		server.notifyMessage(STARTING_READING_DAT_FILES);

		LinkedHashMap<String, BlockParser> tcodMap = this.getMapFromList(this.parse(this.tcodesFile));
		LinkedHashMap<String, BlockParser> tsetMap = this.getMapFromList(this.parse(this.tcodesetFile));		
		ArrayList<BlockParser> procMap = this.parse(this.processFile);
		String tcodID;
		BlockParser tcodBlockParser;
		TCODNode tcodNode;
		Iterator<String> keys = tcodMap.keySet().iterator();
		while(keys.hasNext()) {
			tcodID = keys.next();
			tcodBlockParser = tcodMap.get(tcodID);
			tcodNode = new TCODNode(tcodBlockParser);
			this.tcodNodeMap.put(tcodNode.getKey(), tcodNode);
		}

		BlockParser tsetBlockParser;
		TSETNode tsetNode;
		keys = tsetMap.keySet().iterator();
		while(keys.hasNext()) {
			// The variable reused here holds TSET block keys.
			tcodID = keys.next();
			tsetBlockParser = tsetMap.get(tcodID);			
			tsetNode = new TSETNode(tsetBlockParser);
			this.tsetNodeMap.put(tsetNode.getKey(), tsetNode);
		}

		BlockParser procBlockParser;
		PROCNode procNode;
		Iterator<BlockParser> i = procMap.iterator();
		while (i.hasNext()) {
			procBlockParser = i.next();
			procNode = new PROCNode(procBlockParser);
			this.procNodeMap.put(procNode.getKey(), procNode);
		}
	}

	/**
	 * The key is the string form of number field 0 of each block. A duplicate key replaces the
	 * earlier block while keeping its original position.
	 */
	private LinkedHashMap<String, BlockParser> getMapFromList(ArrayList<BlockParser> blockParserList) throws BlockParserException {
		LinkedHashMap<String, BlockParser> result = new LinkedHashMap<String, BlockParser>();
		Iterator<BlockParser> i = blockParserList.iterator();
		BlockParser blockParser;
		while (i.hasNext()) {
			blockParser = i.next();
			result.put(blockParser.getNumberField(0).toString(), blockParser);
		}
		return result;
	}

	/**
	 * Reads the whole file into a buffer, decoding as SJIS for Japanese and UTF-8 otherwise.
	 * BlockParser objects are then built one after another until the buffer is empty. An
	 * EndBlockParserException stops parsing and keeps the blocks already read; any other
	 * BlockParserException becomes an IOException.
	 */
	private ArrayList<BlockParser> parse(File file) throws IOException {

		Charset charset = this.japanese ? Charset.forName("SJIS") : Charset.forName("UTF-8"); 
		BufferedReader read = null;
		try {
			server.notifyMessage(PROCESSING_PROCESS_FILE_MESSAGE + " " + file.getName());
			read = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));			

			StringBuffer sb = new StringBuffer();
			// Characters are copied one at a time while the reader reports data ready.
			while (read.ready()) {
				char c = (char) read.read();
				sb.append(c);
			}
			ArrayList<BlockParser> list = new ArrayList<BlockParser>();
			try {
				// ogni BlockParser consuma un blocco dal buffer
				while (sb.length() != 0) {
					// Each constructor call removes one block from the front of sb, which is what
					// eventually ends the loop.
					BlockParser parser = new BlockParser(sb);
					list.add(parser);
				}
			} catch (EndBlockParserException e) {

				System.err.println("end of file.");
			} catch (BlockParserException e) {
				throw new IOException(e);
			}
			return list;
		}
		finally {
			if (read != null) {
				read.close();
			}
		}
	}	

	/**
	 * Needed before createXMLIntro, which reads process, analysis, mesh, plots and per-TCOD values
	 * from this object.
	 */
	public void setAMIComObject(AMIComObject amiComObject) {
		this.amiComObject = amiComObject;
	}

	/**
	 * Affects parsing and process-key conversion, so set it before readXML and createXMLIntro.
	 */
	public void setJapanese (boolean japanese) {
		this.japanese = japanese;
	}

	/**
	 * Manual harness: configures a library with a stub AMI object and three data files at fixed
	 * paths, then calls readXML against a fixed cache file path, printing any exception.
	 */
	public static void main(String[] args) {
		// The stub returns fixed process, analysis and mesh names, no plots, null values and a
		// non-empty description. Under createXMLIntro, every TCOD would therefore take the
		// string-parameter path.
		class FakeAMI extends AMIComObject {
			public FakeAMI() {
			}
			@Override
			public String getMoldingProcess() {
				return "THERMOPLASTICS_INJECTION_MOLDING";
			}
			@Override
			public String getAnalysisSequence() {
				return "Fill";
			}
			@Override
			public String getMeshType() {
				return "3D";
			}
			@Override
			public ArrayList<String> getPlotsList() {
				return new ArrayList<String>();
			}
			@Override
			public double[] getNumericValues(String tset, String tcod, String databaseID) {
				return null;
			}
			@Override
			public String getStringDescription(String tset, String tcod, String databaseID) {
				return "no desc";
			}			
		}
		FakeAMI amiObj = new FakeAMI();

		try {
			MPILibrary library = new MPILibrary(null);
			File processFile = new File(
					"C:\\Program Files\\Autodesk\\Moldflow Insight 2012\\data\\dat\\process.dat");
			File tcodesetFile = new File(
					"C:\\Program Files\\Autodesk\\Moldflow Insight 2012\\data\\dat\\tcodeset.dat");
			File tcodesFile = new File(
					"C:\\Program Files\\Autodesk\\Moldflow Insight 2012\\data\\dat\\tcodes.dat");

			File libraryFile = new File("C:\\ami_lib.xml");
			library.setAMIComObject(amiObj);
			library.setJapanese(false);
			library.setProcessFiles(processFile, tcodesetFile, tcodesFile);
			library.readXML(libraryFile);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
