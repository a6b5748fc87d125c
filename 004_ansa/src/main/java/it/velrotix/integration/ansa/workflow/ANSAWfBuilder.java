/*
 * Builds the workflow model around an ANSA application node from the application's introspection
 * result. introspectApplication loads the introspection through the node manager's introspector.
 * createIONodes reads each child of INPUT_INTRO and makes an InputNode for it, or an index
 * InputNode feeding a TransVarNode for a list range, and records each resulting node in elementMap
 * and varNamesMap. createConnections reads those maps, so it needs createIONodes to have run
 * first: it wires each node to the application's connector 1 and adds a typed, named input port.
 * addApplications takes the ANSANode from the edited grid node.
 */
package it.velrotix.integration.ansa.workflow;

import it.velrotix.integration.ansa.props.ANSAPort;
import it.velrotix.integration.ansa.workflow.gui.swing.ANSAGNodeEditor;
import it.velrotix.integration.utils.WfBuilder;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.procint.workflow.TransVarNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.library.IntrospectorInterface;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Element;

public class ANSAWfBuilder extends WfBuilder{

	
    /**
     * Maps each node that gets connected to the application (the TransVarNode for list ranges) to
     * its introspection element, whose datatype attribute picks the port type.
     */
    private HashMap<Node, Element> elementMap;
    
    /**
     * Maps node names to the original, unsanitised parameter names, which become the port names.
     */
    private HashMap<String, String> varNamesMap;
    
    private IntrospectorInterface introspector;
    
    private Element allElement;
    
    /**
     * Creates a new model that represents the application introspected during the construction.
     * This constructor will not set the name of the model neither the resource into ModelDescription
     * this responsibility is left to the caller.
     * Notice that the editor used to edit the model will be configured with the defaultNodeEditor()
     * of the NodeManager associated to the application this object introspect.
     *
     * @param args the arguments to the constructor
     */
	public ANSAWfBuilder(Object[] args, ANSAGNodeEditor gnodeEditor) throws Exception{
			
		super(args, gnodeEditor);			
	}

    /**
     * Introspect Application for IO parameters
     * this methods can be redefined by any node editor in order to accomplish introspection
     * with its unique characteristics
     *
     * @param args the arguments to the constructor.
     */
	protected void introspectApplication(Object[] args){
		// Exceptions are printed and swallowed, so the introspector may be left unset or only
		// partly loaded.
		try {
			introspector = applicationNode.getNodeManager().getIntrospector(applicationNode);
			introspector.setForceRefresh(true);
			introspector.loadIntroFile();
			// The introspection thread is started only when the loaded file reports that it needs
			// a refresh.
			if (introspector.introspectionNeedsRefresh()){
				introspector.startIntrospectionThread(gnodeEditor);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void createConnections(HashMap<String, Node> nodes) throws WorkflowModelVetoException{
		
		Iterator<String> iterator = nodes.keySet().iterator();
		
		while (iterator.hasNext()){
			
			String varName= iterator.next();
			Node node = nodes.get(varName);

			String nodeName = varName;
			String nodeDesc = node.getDescription();
			if (nodeDesc.isEmpty()) nodeDesc = nodeName;
			
			// Only input and trans-var nodes are wired, from their connector 2 to the
			// application's connector 1; any other node is skipped.
			if ( node instanceof InputNode || node instanceof TransVarNode){
				wfModel.addEdge(node.getConnector(2), applicationNode.getConnector(1));
			}
			else{
				continue;
			}
            // Null for nodes not created by createIONodes, which then get an edge but no port.
            Element parameterElement = elementMap.get(node);
            if (parameterElement != null) {
            	
                try {
                
	                // A datatype of "string" gives a String port and anything else gives a Double
	                // port, the two types ANSANode.acceptInputData allows. Port index 1 is the one
	                // ANSANode.validate reads for input data nodes, where a blank name is an
	                // error.
	                ANSAPort port = new ANSAPort("string".equals(parameterElement.getAttribute("datatype"))
	                		? String.class : Double.class, varNamesMap.get(varName));
	
	                ((ANSANode)applicationNode).addPort(
	                		1, node.getIdObj(), port );
				
                }catch(Exception e) {
                	e.printStackTrace();
                }
            }
		}
	}
	
	/**
	 * Create an InputNode (plus a TransVarNode for list ranges) for each
	 * input parameter of the app
	 */
	protected HashMap<String, Node> createIONodes(){
		HashMap<String, Node> nodes = new HashMap<String, Node>();
		// Both maps are recreated on each call, so only the nodes from the latest call are known
		// to createConnections.
		elementMap = new HashMap<Node, Element>();
		varNamesMap = new HashMap<String, String>();
		

		Element introElement = introspector.getXMLIntrospection();
		
        allElement = XMLUtils.getChildElementByTagPath(introElement, new String[]{"INPUT_INTRO"});

		for (Element xmlParameter : XMLUtils.getChildElements(allElement)) {
            System.out.println();
            System.out.println();

            String type = XMLUtils.getStringAttribute(xmlParameter, "type");
            String range_bounds = XMLUtils.getStringAttribute(xmlParameter, "BOUNDS");
            String range_list = XMLUtils.getStringAttribute(xmlParameter, "LIST");
            String range_step = XMLUtils.getStringAttribute(xmlParameter, "STEP");

            System.out.println("type " +type);
            System.out.println("range_bounds " +range_bounds);
            System.out.println("range_list " +range_list);
            System.out.println("range_step " +range_step);

            // Range kinds are 0 for none, 1 for BOUNDS, 2 for LIST and 3 for STEP; when several
            // attributes are present, the first in that order wins.
            int range = 0;
            if (range_bounds != null){
            	range = 1;
            }
            else if (range_list != null){
            	range = 2;
            }
            else if (range_step != null){
            	range = 3;
            }
            System.out.println("range type:"+range);
            String originalName = XMLUtils.getStringAttribute(xmlParameter, "name");
            String varName = getSafeName(originalName);
			String nodeName = varName;

			//TODO: just to be sure to have non duplicated names!!!
			//TODO: find a better solution to do this
			int i=0;
			// Appends a counter until the name is free both in the model and in this batch, e.g.
			// "Len" taken gives "Len0", then "Len1"; i keeps its value for the _INDEX loop below.
			while (wfModel.getWorkflowGeometry().getNodeFromName(nodeName) != null || nodes.containsKey(nodeName)){
				nodeName = varName+i;
				i++;
			}
			
			try {
				InputNode inputNode = new InputNode(wfModel.getWorkflowGeometry(), 0, 0, 0);
				inputNode.setName(nodeName);

                // The US locale makes '.' the decimal separator whatever the default locale is.
                NumberFormat usFormatter = NumberFormat.getNumberInstance(Locale.US);

                if( type.equals("INTEGER")){
                    inputNode.setStep(1.0);
                }
				
				Node toConnect = inputNode;
				
				if (range == 1){

                    String[] bounds = range_bounds.split(",");
					
					// A trailing dot is padded before parsing, e.g. BOUNDS "0.,10." gives a lower
					// bound of 0.0 and an upper bound of 10.0.
					String sLB = bounds[0].endsWith(".") ?  bounds[0]+"0"  : bounds[0];
					sLB = sLB.trim();
                    String sUB = bounds[1].endsWith(".") ?  bounds[1]+"0"  : bounds[1];
					sUB = sUB.trim();

                    double lb = usFormatter.parse(sLB).doubleValue();
					double ub = usFormatter.parse(sUB).doubleValue();

                    inputNode.setLowerBound(lb);
					inputNode.setUpperBound(ub);

                }
				else if (range == 2){

					// Range as LIST
					TransVarNode transVarNode = new TransVarNode(wfModel.getWorkflowGeometry(), 0, 0, 0);
					// The TransVarNode takes the parameter name and the InputNode is renamed to
					// NAME_INDEX, so the application sees the listed value and not the index.
					transVarNode.setName(nodeName);

					String newNodeName = transVarNode.getName()+"_INDEX";
					while (wfModel.getWorkflowGeometry().getNodeFromName(newNodeName) != null){
						newNodeName = transVarNode.getName()+"_INDEX"+i;
						i++;
					}
					inputNode.setName(newNodeName);
						
					String[] entries = range_list.split(",");
					String list="";
					for (String s : entries){
						s =  s.endsWith(".") ?  s+"0"  : s;
						s = s.trim();
						list += s;
						list += ",";
					}
					
					// Drops the last comma. For LIST "1.,2.5,3" on X, the expression is
					// vect([1.0,2.5,3],X_INDEX) and the index runs from 0 to 2 in steps of 1,
					// picking one entry.
					list = list.substring(0, list.length() -1);
						
					transVarNode.setExpression("vect(["+list+"],"+inputNode.getName()+")");

					inputNode.setLowerBound(0);
					inputNode.setUpperBound(entries.length-1);
					inputNode.setStep(1.0);
					
					transVarNode.setOrientation(0, false);
					inputNode.setOrientation(0, false);
					// Each list parameter is placed at the shared inputX/inputY, with its
					// TransVarNode 80 below, and the next one moves 60 to the right.
					inputNode.setX(inputX);
					inputNode.setY(inputY);
					transVarNode.setX(inputX);
					transVarNode.setY(inputY+80);
					
					inputX +=60;                    
                    
					// Only the list case adds its nodes and an edge to the model inside this
					// method.
					wfModel.addNode(transVarNode);
					wfModel.addNode(inputNode);
						
					Connector fromConnector = inputNode.getConnector(2);
					System.out.println(fromConnector);
					Connector toConnector = transVarNode.getConnector(0);
					System.out.println(toConnector);
					wfModel.addEdge(fromConnector, toConnector);
					// The TransVarNode, not the index input, is what gets returned and wired to
					// the application.
					toConnect = transVarNode;
				}
				else if (range == 3){

                    String[] stepRange = range_step.split(",");

					// STEP holds lower bound, upper bound and step, e.g. "0,1.,0.25" gives 0.0,
					// 1.0 and 0.25.
					String sLB = stepRange[0].endsWith(".") ?  stepRange[0]+"0"  : stepRange[0];
					sLB = sLB.trim();
                    String sUB = stepRange[1].endsWith(".") ?  stepRange[1]+"0"  : stepRange[1];
					sUB = sUB.trim();
                    String sStp = stepRange[2].endsWith(".") ?  stepRange[2]+"0"  : stepRange[2];
					sStp = sStp.trim();

                    double lb = usFormatter.parse(sLB).doubleValue();
					double ub = usFormatter.parse(sUB).doubleValue();
                    double stp = usFormatter.parse(sStp).doubleValue();

                    inputNode.setLowerBound(lb);
					inputNode.setUpperBound(ub);
					inputNode.setStep(stp);
                }
				// Keyed by the connected node's name, which createConnections uses to look up the
				// original parameter name. An exception skips only this parameter.
				nodes.put(toConnect.getName(), toConnect);
				varNamesMap.put(toConnect.getName(), originalName);
				elementMap.put(toConnect, xmlParameter);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nodes;		
	}
	
    /**
     * Trims the name, prefixes "Param_" when it is empty or does not start with a letter, then
     * turns each character that is not a letter, digit or underscore into '_', e.g. " 2 mm-x"
     * becomes "Param_2_mm_x".
     */
    private String getSafeName(String name) {
        String result = name;
        if (name.length() != name.trim().length()) {
			result = result.trim();
        }
        if (result.isEmpty() || !Character.isLetter(result.charAt(0))) {
            result = "Param_" + result;
        }
        for (char ch : name.toCharArray()){
            if (!Character.isLetterOrDigit(ch) && ch != '_'){
                result = result.replace(ch, '_');
            }
        }

        return result;
    }

    /**
     * Takes the ANSANode of the edited grid node as the application node
     * of the model.
     */
	protected void addApplications(){
		// With no grid node the application node is left as it is; the cast requires the grid node
		// to hold an ANSANode.
		if (gnode != null){
			applicationNode = (ANSANode)gnode.getNode(); 
		}
	}
}
