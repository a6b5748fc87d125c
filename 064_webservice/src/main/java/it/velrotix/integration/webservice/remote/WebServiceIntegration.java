/*
 * Runs one SOAP operation described by a WSDL through an Axis2 client, as a job of the agent.
 * introspect() writes an XML rendering of the WSDL, produced by WSDL11Parser or WSDL20Parser, to
 * the introspection file and stamps the signature on its root. start() takes the operation and
 * ports from the job bean, then callWebService builds the header and body by walking the INPUT and
 * HEADERS type trees of that rendering, filling leaves from input ports. The response is read back
 * through XPath paths derived from the OUTPUT tree. The operation and the two port maps are shared
 * instance state, so they must be set before any request or response code runs.
 */
package it.velrotix.integration.webservice.remote;

import it.velrotix.integration.webservice.job.WebServiceJobBean;
import it.velrotix.integration.webservice.parser.WSDL11Parser;
import it.velrotix.integration.webservice.parser.WSDL20Parser;
import it.velrotix.integration.webservice.parser.WSDLParser;
import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.integration.webservice.prop.WebServicePort;
import it.velrotix.integration.webservice.workflow.library.WebServiceNodeManager;
import it.velrotix.jobagent.dispatcher.JobDispatcher;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.proxy.AutoProxySelector;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.Port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.ow2.easywsdl.wsdl.WSDLFactory;
import org.ow2.easywsdl.wsdl.api.Description;
import org.ow2.easywsdl.wsdl.api.WSDLReader;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfDescription;
import org.ow2.easywsdl.wsdl.impl.wsdl20.DescriptionImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * WebServiceIntegration is the integration for the WebService job
 *
 */
public class WebServiceIntegration extends IntegrationJob<WebServiceJobBean> {

	/**
	 * Set by kill(); start() checks it, so a job already killed calls kill() again instead of
	 * calling the service.
	 */
	private boolean isKilled = false;
	/**
	 * Read from the job bean in introspect() and start(); callWebService matches its QName against
	 * OPERATION elements and takes the service QName, endpoint local part and namespace from it.
	 */
	private WebServiceOperation operation;
	/**
	 * The job bean's input map itself, set by setupPorts; createElement, initRootContent and
	 * getCurrentElementPort all read it, so it must be set before a request is built.
	 */
	private HashMap<DataPort, Object> inputPorts;
	/**
	 * Built by setupPorts with a null value per output port; parseResponse fills the values, and a
	 * port whose leaf is not found keeps null.
	 */
	private HashMap<DataPort, Object> outputPorts;

	/**
	 * Holds element names in the parsed WSDL tree; joined with the "idpath" attribute it gives the
	 * "name;idpath" string that ports carry as their param path.
	 */
	public static final String NAME_ATTR = "name";

	private static final OMFactory omFactory = OMAbstractFactory.getOMFactory();
	/**
	 * Message texts looked up once, when the class loads, and used as prefixes of the errors
	 * thrown below.
	 */
	private static String MISSING_XML_ELEM = WebServiceNodeManager.getString("webservice.job.error.missing.xml.element");
	private static String MISSING_MANDATORY_ELEMENT = WebServiceNodeManager.getString("webservice.job.error.missing.mandatory.element");
	private static String MISSING_MANDATORY_ATTRIBUTE = WebServiceNodeManager.getString("webservice.job.error.missing.mandatory.attribute");

	/**
	 * Written onto input type elements by addMultiplicityAttr and read by getElementMultiplicity
	 * to repeat an element.
	 */
	private static final String MULTIPLICITY_ATTR = "multiplicity";
	
	/**
	 * Creates the WebService integration
	 */
	public WebServiceIntegration() {
	}

	public void setOperation(WebServiceOperation operation){
		this.operation = operation;
	}
	
	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#init()
	 */
	@Override
	public void init() throws Exception {
		AutoProxySelector.initProxy();
	}

	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#introspect()
	 */
	@Override
	public int introspect() throws Exception {
		// Only writes the rendered WSDL to the introspection file; the return value is always 0.
		setOperation(getJobBean().getOperation());
		createXMLIntro(
				getJobBean().getIntrospectionFile(), 
				getJobBean().getWsdlURL(), 
				getJobBean().getIntrospectionSignature());
		
		return 0;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#start()
	 */
	@Override
	public int start() throws Exception {
		try{
			if (!isKilled) {
				// The operation and both port maps must be in place before callWebService, which
				// reads all of them.
				setOperation(getJobBean().getOperation());
				setupPorts(getJobBean().getInputPorts(),new ArrayList<Port>(getJobBean().getOutputPorts().keySet()));
				callWebService(getJobBean().getWsdlURL());
			} else {
				kill();
			}
			return 0;
		}catch(Throwable e){
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	public void callWebService(URL wsdlURL) throws Exception {
		ServiceClient client = null;
		ConfigurationContext configContext = null;
		try{
			// The WSDL is fetched and rendered again on each call, so the multiplicity attributes
			// added later only change this call's copy.
			Document wsdlDocument = getWSDLDocument(wsdlURL);

			List<Element> operationElements = XMLUtils.getElementsByTagNameRecursively(wsdlDocument.getDocumentElement(), "OPERATION");
			Element operationElement = null;
			// The first OPERATION whose bindingoperation attribute equals the operation QName's
			// string form is used.
			for(Element element:operationElements){
				String operationQName = element.getAttribute("bindingoperation");
				if(operationQName!=null && operationQName.equals(operation.getOperationQName().toString())){
					operationElement = element;
					break;
				}
			}

			// A fresh configuration context per call; the finally block terminates it.
			configContext = ConfigurationContextFactory.createDefaultConfigurationContext();
			client = new ServiceClient(configContext, wsdlURL, operation.getServiceQName(), operation.getEndPointQName().getLocalPart());

			Options opts = client.getOptions();

			Proxy proxy = getProxy(wsdlURL);
			// A proxy chosen for the WSDL URL is handed to the Axis2 HTTP transport; its address
			// is cast to InetSocketAddress for host and port.
			if (!proxy.equals(Proxy.NO_PROXY)) {

				HttpTransportProperties.ProxyProperties pp = new HttpTransportProperties.ProxyProperties();
				InetSocketAddress sa = (InetSocketAddress) proxy.address();
				pp.setProxyName(sa.getHostName());
				pp.setProxyPort(sa.getPort());

				opts.setProperty("PROXY", pp);
			}
			// 90000 ms, that is 90 seconds, per send and receive.
			opts.setTimeOutInMilliSeconds(90000);

			//Header
			Element headers = XMLUtils.getChildElementByTagName(operationElement, "HEADERS");
			OMElement headerElement = null;
			if(headers != null){
				// HEADERS is optional; the header flag makes only header ports match its leaves.
				headerElement = createRequest(headers,operation.getOperationNameSpace(), true);
			}

			//Input
			OMElement requestElement =  createRequest(XMLUtils.getChildElementByTagName(operationElement, "INPUT"), operation.getOperationNameSpace(), false);

			debug(headerElement);
			debug(requestElement);

			OMElement responseElement= null;
			try {
				if(headerElement!=null)
					client.addHeader(headerElement);

				responseElement = client.sendReceive(operation.getOperationQName(),requestElement);

				debug(responseElement);

				parseResponse(responseElement, XMLUtils.getChildElementByTagName(operationElement, "OUTPUT"));

				//TODO: check if correct parameters!!!
				getJobBean().setOutputPorts(outputPorts);

			} catch (AxisFault fault) {
				fault.printStackTrace();
				// The cause is rethrown in place of the AxisFault and is then wrapped by the outer
				// catch.
				throw fault.getCause() != null ? fault.getCause() : fault;
			}
		}catch(Throwable th){
			th.printStackTrace();
			// Every failure leaves as a plain Exception carrying the original as its cause.
			throw new Exception(th.getMessage(),th);
		}finally{
			// Cleanup faults are only printed, so they never replace an exception already leaving
			// the try block.
			try{
				if(client!=null){
					client.cleanupTransport();
					client.cleanup();
				}
				if(configContext!=null)
					configContext.terminate();
			}catch(AxisFault fault){
				fault.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseResponse(OMElement responseElement, Element outputElement) {
		//getAllLeaves
		ArrayList<Element> leafs = new ArrayList<Element>();
		leafs.addAll(XMLUtils.getElementsByTagNameRecursively(outputElement, "SIMPLE_TYPE"));
		leafs.addAll(XMLUtils.getElementsByTagNameRecursively(outputElement, "ATTRIBUTE"));

		for(DataPort port: outputPorts.keySet()){

			// The param path must hold the name and the idpath separated by ';'.
			String[] paramPathString= ((WebServicePort)port).getParamPath().split(";");
			String nameAttr = paramPathString[0];
			String idpathAttr = paramPathString[1];

			Element outputLeaf = null;
			for(Element leaf:leafs){
				// The first leaf matching both name and idpath is used; ports with no match are
				// skipped.
				if(leaf.getAttribute(NAME_ATTR).equals(nameAttr) && leaf.getAttribute("idpath").equals(idpathAttr)){
					outputLeaf = leaf;
					break;
				}
			}

			if(outputLeaf!=null){

				String xmlPath = buildXPath(outputLeaf, ((WebServicePort)port).getSelectionIndexer().split("/"));
				String result = null;
				try {

					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					domFactory.setNamespaceAware(false);
					DocumentBuilder builder = domFactory.newDocumentBuilder();
					// Reparsed without namespace awareness, so XPath steps match element names as
					// written, with no namespace URIs.
					Document doc = builder.parse(new InputSource(new StringReader(responseElement.toString())));

					XPath xpath = XPathFactory.newInstance().newXPath();
					XPathExpression expr = xpath.compile(xmlPath);

					// the element or attribute must be there; an empty element is an empty text
					if(xpath.evaluate(xmlPath.replaceFirst("/text\\(\\)$", ""), doc, XPathConstants.NODE) != null)
						result = (String)expr.evaluate(doc, XPathConstants.STRING);

				} catch (Throwable e) {
					e.printStackTrace();
				}
				if(result == null){
					throw new IllegalStateException(MISSING_XML_ELEM + ": " + xmlPath);
				}
				// Double ports are parsed, and a NumberFormatException propagates; all other ports
				// get the raw string.
				if(((WebServicePort)port).getDataClass().equals(Double.class)){
					// Putting a value for an existing key is not a structural change to the
					// HashMap, so iterating its keySet here is allowed.
					outputPorts.put(port,Double.parseDouble(result));
				}else{
					outputPorts.put(port, result);
				}
			}
		}
	}

	/**
	 * Walks from the leaf up to OUTPUT, consuming indices from the end, one per level. Indices of
	 * unnamed levels (SEQUENCE and the like) are multiplied into the named level below them. For
	 * OUTPUT>C>SEQUENCE>L and indexer "1/2/3": L takes 3, SEQUENCE multiplies it by 2, and C
	 * starts a new product 1, giving [6, 1] and the path "/C[1]/L[6]/text()".
	 */
	private String buildXPath(Element outputLeaf, String[] indices) {
		Element parentElement = outputLeaf;
		int i = indices.length;

		ArrayList<Integer> cumulativeIndices = new ArrayList<Integer>();
		int cumulativeIndex = 1;

		do{
			i--;
			String name = parentElement.getAttribute(NAME_ATTR);
			if(name!=null && !name.equals("")){
				// The leaf itself opens the first product, so nothing is pushed on the first pass.
				if(i!=indices.length-1){
					cumulativeIndices.add(cumulativeIndex);
					cumulativeIndex = 1;
				}
			}

			int singleIndex = Integer.parseInt(indices[i]);

			cumulativeIndex*=singleIndex;

			parentElement = (Element)parentElement.getParentNode();
		}while(!parentElement.getTagName().equals("OUTPUT"));
		// Pushes the product of the topmost named level.
		cumulativeIndices.add(cumulativeIndex);

		parentElement = outputLeaf;
		String xPath = outputLeaf.getAttribute(NAME_ATTR);
		int firstIndex = cumulativeIndices.remove(0);
		// An attribute path gets no position; its product is dropped.
		if(outputLeaf.getTagName().equals("ATTRIBUTE")){
			xPath = "@"+xPath;
		}else{
			xPath+="["+firstIndex+"]/text()";
		}

		// Prepends each named ancestor with the next product, in leaf-to-root order, and roots the
		// path at the OUTPUT level.
		do{
			parentElement = (Element)parentElement.getParentNode();
			if(parentElement.getTagName().equals("OUTPUT")){
				xPath = "/"+xPath;
				break;
			}
			String name = parentElement.getAttribute(NAME_ATTR);
			if(name!=null && !name.equals("")){
				xPath = name + "["+cumulativeIndices.remove(0)+"]" + "/" + xPath;
			}
		}while(true);
		return xPath;
	}

	/**
	 * Returns "" for null or on any conversion or transform failure, after printing the stack
	 * trace.
	 */
	public String debug(OMElement element){
		try{
			if(element==null)return "";
			return debug(org.apache.axis2.util.XMLUtils.toDOM(element));
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Prints the indented XML between separator lines on standard error and returns the same
	 * string.
	 */
	public String debug(Element element) throws TransformerFactoryConfigurationError, TransformerException{
		System.err.println("#################################################################");
		System.err.println();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(element);
		transformer.transform(source, result);

		String xmlString = result.getWriter().toString();
		System.err.println(xmlString);	
		System.err.println();
		System.err.println("#################################################################");
		return xmlString;
	}

	/**
	 * Uses the first child of the INPUT or HEADERS element as the message root.
	 */
	private OMElement createRequest(Element inputElement, String operationNameSpace, boolean headerRequest) throws Exception {
		 System.out.println(inputElement);
		 System.out.println(inputElement.getAttribute(NAME_ATTR));
		//should have only one child 
		Element rootContent = (Element)inputElement.getFirstChild();
		
		// Multiplicities must be on the tree before building, since createElement repeats elements
		// by them.
		initRootContent(rootContent);
		debug(rootContent);
		
		// The root's indexer is "1/1"; each nesting level appends "/n".
		return createElement(rootContent,operationNameSpace,null,"1/1",headerRequest);
	}
	
	//returns null for tags that are not handled
	private OMElement createElement(Element typeElement, String operationNameSpace, OMElement omParent,String indexer, boolean isHeader) throws Exception{
		// A port matches only if its param path, its indexer for this exact repetition and its
		// header flag all agree.
		WebServicePort currentPort = getCurrentElementPort(typeElement,indexer, isHeader);
		
		Object currentValue = null;
		if(currentPort != null)
			currentValue = inputPorts.get(currentPort);
		
		if(typeElement.getTagName().equals("SIMPLE_TYPE")){
			// Needs a non-null parent: the leaf takes the parent's default namespace, which the
			// enclosing content element declares.
			OMElement requestElement = omFactory.createOMElement(typeElement.getAttribute(NAME_ATTR), omParent.getDefaultNamespace());
			if(currentValue != null)
				requestElement.setText(currentValue.toString());
			else if(isMandatory(typeElement))
				throw new Exception(MISSING_MANDATORY_ELEMENT +": "+typeElement);
			
			return requestElement;
		}else if(typeElement.getTagName().equals("ATTRIBUTE")){
			// An attribute is added to the parent, and the parent itself is returned.
			if(currentValue != null){
				OMAttribute attribute = omFactory.createOMAttribute(typeElement.getAttribute(NAME_ATTR), omParent.getDefaultNamespace(), currentValue.toString());
				omParent.addAttribute(attribute);
			}else if (isMandatory(typeElement))
				throw new Exception(MISSING_MANDATORY_ATTRIBUTE +": "+typeElement);
			return omParent;
		}else if(typeElement.getTagName().equals("COMPLEX_CONTENT") || typeElement.getTagName().equals("SIMPLE_CONTENT")){
			
			// Opens a new element in the operation namespace and declares it as default, so nested
			// leaves inherit that namespace.
			String name = typeElement.getAttribute(NAME_ATTR);
			if(name != null){	
				omParent = omFactory.createOMElement(new QName(operationNameSpace,name));
				omParent.declareDefaultNamespace(operationNameSpace);
			}
			
			return recursiveCreateElement(typeElement, operationNameSpace, omParent,indexer, isHeader);
		}else if(typeElement.getTagName().equals("ALL") || typeElement.getTagName().equals("SEQUENCE") || typeElement.getTagName().equals("CHOICE")){
			// Grouping tags add no element; their children go straight into the current parent.
			return recursiveCreateElement(typeElement, operationNameSpace, omParent,indexer, isHeader);
		}else
			return null;
	}
		

	private OMElement recursiveCreateElement(Element typeElement, String operationNameSpace, OMElement omParent,String indexer, boolean isHeader) throws Exception {
		for(Element childElement : XMLUtils.getChildElements(typeElement)){
			// Each repetition gets its own indexer suffix; with multiplicity 3 under "1/1", the
			// children get "1/1/1", "1/1/2" and "1/1/3".
			for(int i = 1; i <= getElementMultiplicity(childElement);i++){//iterate on multiplicity
				OMElement omElem = createElement(childElement, operationNameSpace,omParent,indexer+"/"+i,isHeader);
				if(omElem!=null){
					// An element equal by QName to the parent is a parent passed back from an
					// attribute or grouping tag, so it becomes the current parent instead of a
					// child.
					if(!omElem.getQName().equals(omParent.getQName()))//if not returned from simple/attribute
						omParent.addChild(omElem);
					else
						omParent = omElem;
				}
				//else only intermediate tag - ignore
			}
		}
		return omParent;
	}

	/**
	 * A missing or unparsable attribute counts as 1; zero or a negative value skips the element
	 * entirely.
	 */
	private int getElementMultiplicity(Element childElement) {
		try{
			String mult = childElement.getAttribute(MULTIPLICITY_ATTR);
			if(mult==null || mult.isEmpty())
				return 1;
			return Integer.parseInt(mult);
		}catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Required unless it is nillable or its minOccurrence is 0.
	 */
	private boolean isMandatory(Element typeElement) {
		boolean isNillable = XMLUtils.getBooleanAttribute(typeElement, "isNillable");
		int minOccurrence = XMLUtils.getIntAttribute(typeElement, "minOccurrence");
		if(!isNillable && minOccurrence!=0)
			return true;
		return false;
	}

	private WebServicePort getCurrentElementPort(Element element, String indexer, boolean isHeader){
		String fullPath = element.getAttribute(NAME_ATTR)+";"+element.getAttribute("idpath");
		for(DataPort port: inputPorts.keySet()){
			if( ((WebServicePort)port).getParamPath().equals(fullPath) && 
				((WebServicePort)port).getSelectionIndexer().equals(indexer) &&
				isHeader == ((WebServicePort)port).isHeader())
				return (WebServicePort)port;
		}
		return null;
	}

	private void initRootContent(Element rootContent) throws Exception {
		for(DataPort port: inputPorts.keySet()){
			String indexer = ((WebServicePort)port).getSelectionIndexer();
			String[] indices = indexer.split("/");
			for(String s:indices){
				// Only ports with some index other than "1" need multiplicity attributes; the
				// default of 1 covers the rest.
				if(!s.equals("1")){
					addMultiplicityAttr(rootContent,((WebServicePort)port));//TODO: change to multiplicities
					break;
				}
			}
		}
	}

	/**
	 * Locates the port's leaf, then walks up to INPUT, pairing each level with an index taken from
	 * the end of the indexer. Each level's multiplicity is raised to the largest index any port
	 * asks for there. Example: indexer "1/1/3" for leaf L directly under root R gives L
	 * multiplicity 3 and leaves R unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void addMultiplicityAttr(Element rootContent,WebServicePort port) throws Exception {
		//getAllLeaves
		ArrayList<Element> leafs = new ArrayList<Element>();
		leafs.addAll(XMLUtils.getElementsByTagNameRecursively(rootContent, "SIMPLE_TYPE"));
		leafs.addAll(XMLUtils.getElementsByTagNameRecursively(rootContent, "ATTRIBUTE"));
		
		String[] paramPathString= port.getParamPath().split(";");
		String nameAttr = paramPathString[0];
		String idpathAttr = paramPathString[1];
		Element targetLeaf = null;
		for(Element leaf:leafs){
			if(leaf.getAttribute(NAME_ATTR).equals(nameAttr) && leaf.getAttribute("idpath").equals(idpathAttr)){
				targetLeaf = leaf;
				break;
			}
		}
		if(targetLeaf == null){
			throw new Exception(MISSING_XML_ELEM);
		}else{
			String[] indices = port.getSelectionIndexer().split("/");
			int i = indices.length-1;
			
			Element parentElement = targetLeaf;
			
			do{
				int multiplicity = Integer.parseInt(indices[i]);
				int finalMultiplicity = multiplicity;
				
				String currentMultiplicityStr = parentElement.getAttribute(MULTIPLICITY_ATTR);
				if(currentMultiplicityStr != null && !currentMultiplicityStr.isEmpty()){
					finalMultiplicity = Math.max(multiplicity, Integer.parseInt(currentMultiplicityStr));
				}
				// Values of 1 are not written, since getElementMultiplicity already defaults to 1.
				if(finalMultiplicity > 1)//put only if different from 1
					parentElement.setAttribute(MULTIPLICITY_ATTR, ""+finalMultiplicity);
				
				parentElement = (Element)parentElement.getParentNode();
				i--;
			}while(!parentElement.getTagName().equals("INPUT"));
		}
	}

	/**
	 * Output values start as null, so parseResponse can tell which ports were filled.
	 */
	public void setupPorts(HashMap<DataPort, Object> inputPorts, ArrayList<Port> outputPorts) throws Exception {
		this.inputPorts = inputPorts;
		this.outputPorts = new HashMap<DataPort, Object>();

		for(Port port: outputPorts){
			this.outputPorts.put((DataPort)port, null);
		}
	}

	/**
	 * Kills the WebService job: ends its JVM, unless the job runs in fork mode, in the
	 * dispatcher's JVM.
	 * 
	 * @see it.velrotix.jobagent.integration.IntegrationJob#kill()
	 */
	@Override
	public void kill() throws Exception {
		isKilled = true;
		// Outside fork mode the whole JVM exits with status 1.
		if (getJobBean().getMode() != JobDispatcher.ExecutionMode.FORK_MODE) {
			System.exit(1);
		}
	}

	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#dispose()
	 */
	@Override
	public void dispose() throws Exception {
	}

	/* (non-Javadoc)
	 * @see it.velrotix.jobagent.integration.IntegrationJob#isAlive()
	 */
	@Override
	public boolean isAlive() {
		// Always reports the job as not alive.
		return false;
	}


	public void createXMLIntro(URI introFileURI, URL wsdlURL, String signature)  throws Exception {
		File introFile = getUriHandler().resolve(introFileURI);
		Document document = getWSDLDocument(wsdlURL);
	
		// The signature is stored as an attribute of the rendered document's root before it is
		// written out.
		document.getDocumentElement().setAttribute("signature", signature);
		Source source = new DOMSource(document);
		FileOutputStream os = null;
		try{
			os = new FileOutputStream(introFile);
			StreamResult result = new StreamResult(os);
		
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			// Carries over the DOCTYPE system id, which the Transformer would otherwise drop.
			if(document.getDoctype()!= null){
				String dtdString = document.getDoctype().getSystemId(); 
				xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,dtdString);
			}
			xformer.transform(source, result);
		}finally{
			if(os!=null)
				os.close();
		}
	}

	private Document getWSDLDocument(URL wsdlURL) throws Exception{
		Proxy proxy = getProxy(wsdlURL);
		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		InputStream wsdlStream = wsdlURL.openConnection(proxy).getInputStream();
		Description description;
		try{
			InputSource inputSource = new InputSource(wsdlStream);
			inputSource.setSystemId(wsdlURL.toString());
			// The system id lets the reader resolve relative references against the WSDL URL.
			description = reader.read(inputSource);
		}finally{
			wsdlStream.close();
		}
		WSDLParser wsParser = null;

		// The parser is chosen by the version that easywsdl detects.
		if (description.getVersion().name().equals(AbsItfDescription.WSDLVersionConstants.WSDL20.name())) {
			wsParser = new WSDL20Parser((DescriptionImpl)description);
		}else if (description.getVersion().name().equals(AbsItfDescription.WSDLVersionConstants.WSDL11.name())) {
			wsParser = new WSDL11Parser((org.ow2.easywsdl.wsdl.impl.wsdl11.DescriptionImpl)description);
		}

		return wsParser.getParsedXML();
	}

	/**
	 * Uses the JVM-wide default ProxySelector and keeps the last proxy it lists; with no list,
	 * NO_PROXY is returned.
	 */
	private Proxy getProxy(URL wsdlURL) throws URISyntaxException {
		Proxy proxy = Proxy.NO_PROXY;
		List proxies = ProxySelector.getDefault().select(wsdlURL.toURI());
		if (proxies != null) {

			// Loop through the proxies, keeping the last one
			Iterator iter = proxies.iterator();
			while (iter.hasNext()) {
				proxy = (Proxy) iter.next();
			}
		}
		if(!proxy.equals(Proxy.NO_PROXY))
			System.out.println("Using proxy: "+proxy);
		return proxy;
	}
}
