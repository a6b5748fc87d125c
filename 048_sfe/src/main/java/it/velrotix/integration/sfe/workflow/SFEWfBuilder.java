/*
 * Builds the workflow around an SFE application node. introspectApplication loads the node's con,
 * info and mac files into an SFEIntrospector, and creates that introspector, so it must run before
 * createIONodes. createIONodes turns each introspected input variable into an InputNode; a
 * DISCRETE variable instead becomes an index InputNode plus a TransVarNode that are wired straight
 * to the node. createConnections wires the returned nodes to the applicationNode set by
 * addApplications, registering a Double NamePort for each.
 */
package it.velrotix.integration.sfe.workflow;

import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.integration.sfe.workflow.swing.SFEGNodeEditor;
import it.velrotix.integration.utils.WfBuilder;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.OutputNode;
import it.velrotix.procint.workflow.TransVarNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import nanoxml.XMLElement;

public class SFEWfBuilder extends WfBuilder {


	private static final String CANNOT_FIND_DRIVER_LABEL = SFENodeManager.getString("sfe.error.driver.file");
	private static final String NAME_CONTAINS_ILLEGAL_CHARACTERS_LABEL = SFENodeManager.getString("sfe.name.contains.illegal.chars");
	private static final String NAME_TOO_SHORT_LABEL = SFENodeManager.getString("sfe.name.too.short");
	/**
	 * Vertical gap between a discrete variable's index input and its transfer variable.
	 */
	private static final int SFE_DELTA_Y = 80;

	//model file
	private File modelFile;
	//introspector of the application parameters
	private SFEIntrospector introspector;

	public SFEWfBuilder(Object[] args, SFEGNodeEditor gnodeEditor) throws Exception{
		super(args, gnodeEditor);
		// Starting position for discrete variable groups; each group shifts inputX by 60.
		inputX=100;
		inputY=40;
	}

	/* (non-Javadoc)
	 * @see it.velrotix.integration.utils.WfBuilder#introspectApplication(java.lang.Object[])
	 */
	@Override
	protected void introspectApplication(Object[] data) {
		// data[0] must be a File; anything else throws ClassCastException, which the outer
		// Throwable catch only prints.
		modelFile = (File)data[0];
		try {

			File con = ((SFENode)applicationNode).getConFile();
			File info = ((SFENode)applicationNode).getInfoFile();   

			File driver = ((SFENode)applicationNode).getDriverFile();

			//gets the driver
			File macFile = ((SFENode)applicationNode).getMacFile();         	
			// If the OS-specific driver in the temp dir cannot be read, the Windows driver name is
			// used and extracted from the SFE_DRIVER_WIN resource, whatever the OS.
			if (!driver.canRead()) {
				driver = new File(applicationNode.getTempDir(), SFENode.DRIVER_NAME_WIN); 
				getDriver(driver, SFENode.SFE_DRIVER_WIN);
			}

			//introspect for getting ports name
			if (introspector == null) {
				// Created once and reused on later calls.
				introspector = new SFEIntrospector(workflowEditor);
			}
			File intro = new File(((SFENode)applicationNode).getUsrDataDir(),SFENode.INTROSPECTION_FILE);

			try {

				// A load failure is only printed, and the refresh check below still runs.
				introspector.loadIntroFile(con, info, macFile, intro);

			}	catch (Exception e) {
				e.printStackTrace();
			}

			if (introspector.introspectionNeedsRefresh())
				introspector.refreshIntrospection();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected HashMap<String, Node> createIONodes() {

		/**
		 * Inserimento nodo input per ogni parametro
		 */
		Node node;
		HashMap<String, Node> nodes = new HashMap<String, Node>();

		// Each element needs "name" and "type"; a missing type throws inside the try below, so
		// only that variable is skipped.
		ArrayList<XMLElement> varList = introspector.parseXMLInputIntrospection();
		String varName;
		String name;
		for (XMLElement var : varList)	{
			varName = var.getStringAttribute("name");
			String type = var.getStringAttribute("type");
			name=varName;
			int i=0;
			// Adds a numeric suffix until the name is free, e.g. with "P" and "P0" taken the name
			// becomes "P1". checkName then runs on the result, so it can still change after this
			// check.
			while (wfModel.getWorkflowGeometry().getNodeFromName(name)!=null)	{
				name = varName+i;
				i+=1;
			}	            
			name=checkName(name);
			try {
				if (type.equals("DISCRETE")) {
					createDiscretePort(name, var);             
				} else {
					node = new InputNode(wfModel.getWorkflowGeometry(),0,0,0);
					node.setName(name);
					setNodeAttributes((InputNode)node, var);
					// The map is keyed by the original varName, which createConnections uses as
					// the port name. Discrete variables are not added because createDiscretePort
					// wires them itself.
					nodes.put(varName, node);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nodes;
	}

	private void setNodeAttributes(InputNode node, XMLElement var) {

		if (var.getStringAttribute("type").equals("CONTINUOUS")) {
			// Bounds are a space-separated list: lower is the first token and upper the last, e.g.
			// "0 5 10" gives 0..10.
			String[] limites = var.getStringAttribute("bounds").split(" ");
			node.setLowerBound(Double.parseDouble(limites[0]));
			node.setUpperBound(Double.parseDouble(limites[limites.length-1]));
			node.setValue(Double.parseDouble(var.getStringAttribute("value")));
		} else {
			if (var.getStringAttribute("type").equals("BINARY")) {
				String[] limites = var.getStringAttribute("bounds").split(" ");
				node.setLowerBound(Double.parseDouble(limites[0]));
				node.setUpperBound(Double.parseDouble(limites[limites.length-1]));
				node.setFormat("0");
				// The base is the token count, e.g. "0 1" gives base 2; no value is set for
				// BINARY.
				node.setBase(limites.length);
			}
		}
	}

	@Override
	protected void addApplications() {
		if (gnode == null) {
			// A new node at (260,230) is built only when no graphical node was supplied; otherwise
			// the existing node is reused.
			applicationNode = new SFENode(wfModel.getWorkflowGeometry(),0,260,230);
			try {
				wfModel.addNode(applicationNode);
				applicationNode.setOrientation(270, false);
				((SFENode)applicationNode).setModelFile(modelFile);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			applicationNode = (SFENode)gnode.getNode();
		}
	}

	/**
	 * The index input ranges over token positions. For example, bounds "1.5 2 4" give index 0..2
	 * with base 3, and the transfer expression becomes vect([1.5,2,4],INDEX_x).
	 */
	private void createDiscretePort (String nodename, XMLElement var)  throws Exception {
		/**
		 * Creo input (INDEX) e variabile di trasferimento
		 */
		//creo il nodo per l'indice-----------------------------------------------------------------------------------        
		Node node;
		node = new InputNode(wfModel.getWorkflowGeometry(),0,inputX, inputY);
		String indexName = "INDEX_"+nodename;
		String name = indexName;
		int i = 0;
		// Same suffix rule as in createIONodes, applied separately to the index name and to the
		// transfer name.
		while (wfModel.getWorkflowGeometry().getNodeFromName(indexName)!=null)	{
			indexName = name+i;
			i+=1;
		}

		String stringBounds = var.getStringAttribute("bounds");
		String[] transferBounds = stringBounds.split(" ");	            
		node.setName(indexName);
		double lowerBound = 0;
		( (InputNode) node).setLowerBound(lowerBound);
		double upperBound = transferBounds.length-1;
		( (InputNode) node).setUpperBound(upperBound);
		( (InputNode) node).setBase(transferBounds.length);
		( (InputNode) node).setFormat("0");

		//creo la variabile di trasferimento---------------------------------------------------------------------------
		TransVarNode transfer = new TransVarNode(wfModel.getWorkflowGeometry() , 0 , inputX, inputY + SFE_DELTA_Y);
		name = nodename;
		i = 0;
		while (wfModel.getWorkflowGeometry().getNodeFromName(nodename)!=null)	{
			nodename = name+i;
			i+=1;
		}
		transfer.setName(nodename);
		transfer.setExpression("vect(["+stringBounds.replace(" ", ",")+"]," + indexName + ")");

		wfModel.addNode(((InputNode) node));
		((InputNode) node).setLabelPosition(0);
		wfModel.addNode(transfer);
		wfModel.addEdge(node.getConnector(2),transfer.getConnector(0));
		// The port is named with the unique transfer name, not the original variable name.
		wfModel.addEdge(transfer.getConnector(2),((SFENode)applicationNode).getConnector(1));
		( (SFENode) applicationNode).addPort(1 , transfer.getIdObj() , new NamePort(Double.class,nodename));
		// The next discrete group sits 60 to the right on the same row.
		inputX+=60;
		inputY+=0;
	}

	@Override
	protected void createConnections(HashMap nodes) throws WorkflowModelVetoException {
		String varName;
		Node node;
		Iterator it = nodes.keySet().iterator();
		while (it.hasNext()) {            
			varName = (String) it.next();
			node = (Node) nodes.get(varName);
			if (node instanceof InputNode) {
				// Inputs go to connector 1 and outputs leave connector 3, matching the port
				// indices 1 and 3 that SFENode.validate looks up.
				wfModel.addEdge(node.getConnector(2), applicationNode.getConnector(1));
				( (SFENode) applicationNode).addPort(1 , node.getIdObj() , new NamePort(Double.class,varName));
			} else if (node instanceof OutputNode) {
				wfModel.addEdge(applicationNode.getConnector(3), node.getConnector(0));
				( (SFENode) applicationNode).addPort(3 , node.getIdObj() , new NamePort(Double.class , varName)); 
			}
		}
	}

	/**
	 * Rejects names with leading or trailing whitespace and empty names. If the first character is
	 * not a letter, only that character is dropped and the rest is left as is ("1a-b" gives
	 * "a-b"). Otherwise each character that is not a letter, digit or underscore becomes '_'
	 * ("a-b.c" gives "a_b_c").
	 */
	public String checkName(String aName) throws IllegalArgumentException {
		String out = aName;                
		if (aName.length() != aName.trim().length())
			throw new IllegalArgumentException(NAME_CONTAINS_ILLEGAL_CHARACTERS_LABEL);
		if (aName.length() == 0)
			throw new IllegalArgumentException(NAME_TOO_SHORT_LABEL);
		if(!Character.isLetter(aName.charAt(0))) {                    
			out = aName.substring(1);
		} else {
			char[] array = aName.toCharArray();
			for(  char t : array) {				
				if(!Character.isLetterOrDigit(t) && t != '_') {
					out = out.replace(t,  '_');
				}
			}    
		}
		return out;
	}

	/**
	 * Extracts the driver script from the resources if it does not exist yet.
	 * 
	 * @param driverFile where the driver will be placed in
	 * @param aResourceName resource label of the driver
	 * @throws IOException if driver file cannot be retrieved
	 */
	private synchronized void getDriver(final File driverFile, final String aResourceName) throws IOException
	{
		// extract from the jar file the driver script
		try {

			// An existing file is kept as is; the script is extracted only when absent.
			if (!driverFile.exists())	{
				IOUtils.asciiFileFromInputStream( 
						this.getClass().getClassLoader().getResourceAsStream(aResourceName), 
						driverFile
						);
			}
		}

		catch (IOException ex)	{
			throw new IOException(CANNOT_FIND_DRIVER_LABEL + ": " + driverFile.getAbsolutePath(), ex);
		}

		// After extraction the file must be readable, or the call fails.
		if (driverFile == null || !driverFile.canRead())	{
			throw new IOException(CANNOT_FIND_DRIVER_LABEL);
		}
	}
}
