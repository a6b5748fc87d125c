/*
 * Lets the user link variables of an application's introspection tree to workflow data nodes, with
 * one TreeLinker tab per direction bean, and turns those links into ports on the application node.
 * initTreeLinkerList builds the tabs from the edges already on the application node. It then
 * creates the WorkflowBuilder, which the naming, OK and cancel paths all need, so it must run
 * first. On OK, ports on connectors 1 (input) and 3 (output) are cleared and rebuilt from the
 * linkers: new data nodes are created, or the bounds of existing input nodes are reconciled. Start
 * and end nodes are then ensured. Linking a var node in one tab disables it in the other tabs.
 */
package it.velrotix.integration.utils.parameterchooser;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.bounds.ConfirmBounds;
import it.velrotix.integration.utils.parameterchooser.bounds.InputVariableBounds;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.InputNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class DefaultParameterChooser extends FindParameterChooser implements KeyListener{

    /**
     * Title of the warning dialog shown when a rename is rejected.
     */
    private static final String WARNING_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.find.next");
    
    private WorkflowBuilder workflowBuilder;

    /**
     * Bounds changes awaiting confirmation; the list is replaced on each addPortToWorkflow call,
     * so after addPorts it holds only the output pass's entries.
     */
    private ArrayList<InputVariableBounds> listVariableBounds;

    public DefaultParameterChooser(ParameterChooserDecorator parChoDecorator, GridApplicationNode applicationNode, WorkflowEditor parent){
        super(parChoDecorator, applicationNode, parent);
        initComponents();
    }
    
    /**
     * Returns a free name based on the input parameter name, or the default
     * name for the node class if that name can't be used.
     *
     * @param name
     */
    public String getNextSafeName(Class<? extends Node> dataNodeClass, String name) {
        String defaultName = workflowBuilder.getDefaultName(dataNodeClass);
        String result = name;
        try {
            result = workflowBuilder.nextFreeName(name);
            workflowBuilder.checkName(result);
        } catch (Exception ee) {
            Logger.getLogger(getClass().getName()).severe(ee.getMessage());
            result = defaultName;
        }
        return result;
    }
    
    /**
     *
     * @param newName
     * @param oldName
     * @param dataNode null or the node associated to the var node but instantiated
     * @return the checked new name, or the old name if it is not valid
     */
    public String editVarNodeName(String newName, String oldName, Node dataNode) {
        try {
            // getSafeName adjusts the text, then checkName validates it against dataNode; a
            // rejection shows its message in a warning dialog and keeps the old name.
            String result = workflowBuilder.getSafeName(newName);
            workflowBuilder.checkName(result, dataNode);
            return result;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), WARNING_LABEL, JOptionPane.WARNING_MESSAGE);
            return oldName;
        }
    }    

    @Override
    protected void okAction() {
		// Connector 1 holds input ports and connector 3 output ports; both are cleared first so
		// the application node ends up with only the links present now, not old ones plus new.
		applicationNode.clearPorts(1);
		applicationNode.clearPorts(3);
		addPorts();

		// End and start nodes are ensured only after the ports exist.
		workflowBuilder.addEndNode();
		workflowBuilder.addStartNode();
		dialog.dispose();
    }

    @Override
    protected void cancelAction() {
		super.cancelAction();
		// Edges the builder created during this session are taken back after the base cancel
		// handling.
		workflowBuilder.removeCreatedEdges();
    }

    protected void addPorts() {
		// Keyed by var node, so if two linkers of one direction return the same var node, the
		// later linker's port list replaces the earlier one.
		Hashtable<VarTreeNode, LinkedList<Port>> inputPorts = new Hashtable<VarTreeNode, LinkedList<Port>>();
		Hashtable<VarTreeNode, LinkedList<Port>> outputPorts = new Hashtable<VarTreeNode, LinkedList<Port>>();
	
		for (TreeLinker<?> buildTreeLinker : getTreeLinkerList()) {
		    if (buildTreeLinker.isInput()) {
		    	inputPorts.putAll(buildTreeLinker.updatePorts());
		    } else {
		    	outputPorts.putAll(buildTreeLinker.updatePorts());
		    }
		}
	
		addPortToWorkflow(inputPorts, 1);
		addPortToWorkflow(outputPorts, 3);
    }

    protected void addPortToWorkflow(Hashtable<VarTreeNode, LinkedList<Port>> ports, int connectorType) {
		Node dataNode;
		int i = 0;
		// Reset on every call, and the dialog below is shown at the end of every call, so input
		// and output conflicts are confirmed in separate dialogs.
		listVariableBounds = new ArrayList<InputVariableBounds>();
		for (VarTreeNode varTreeNode : ports.keySet()) {
			LinkedList<Port> portList = ports.get(varTreeNode);
		    for (Port port : portList) {
		    	// Bound, kind and default strings come from the VALUE child of the var's
		    	// introspection XML; with no such child they stay null, and bounds reconciliation
		    	// is skipped.
		    	Element valueElem = XMLUtils.getChildElementByTagName(varTreeNode.getIntroXML(), "VALUE");
				String dimensions = null;
				String lowerBound = null;
				String upperBound = null;
				String defaultValue = null;
				String varKind = null;
				String base = null;
				if (valueElem != null) {
				    dimensions = valueElem.getAttribute("dimensions");
				    lowerBound = valueElem.getAttribute("lbs");
				    upperBound = valueElem.getAttribute("ubs");
				    varKind = valueElem.getAttribute("kind");
				    base = valueElem.getAttribute("base");
				    defaultValue = valueElem.getTextContent();
				}
			
				if (varTreeNode.isWorkflowVar()) {
				    dataNode = varTreeNode.getOriginalNode();
				    // areBoundsRegular checks only for non-empty strings; a non-numeric bound
				    // makes Double.valueOf throw NumberFormatException, which this method doesn't
				    // catch.
				    if(dataNode instanceof InputNode && areBoundsRegular(lowerBound, upperBound)){
				    	InputNode inputNode = (InputNode) dataNode;
				    	Double internalLowerBound = Double.valueOf(lowerBound);
				    	Double internalUpperBound = Double.valueOf(upperBound);
				    	double externalLowerBound = inputNode.getLowerBound();
				    	double externalUpperBound = inputNode.getUpperBound();
				    	
				    	InputVariableBounds inputVariableBounds = setCorrectLowerAndUpperBoundToInputNode(inputNode, internalLowerBound, internalUpperBound, externalLowerBound, externalUpperBound);				    	
				    	// Only bounds that differ from the node's current ones are queued for the
				    	// confirmation dialog (compared so that a node's unset bound, NaN, equals itself).
				    	if(Double.compare(inputVariableBounds.getLowerBound(), externalLowerBound) != 0 || Double.compare(inputVariableBounds.getUpperBound(), externalUpperBound) != 0){
				    		listVariableBounds.add(inputVariableBounds);
				    	}
		    		}
				} else {
				    // A var not yet in the workflow gets a new data node; i counts only these
				    // created nodes, and ports.size() is the number of var nodes, not ports. The
				    // node is then stored on the var and the var is flagged as a workflow var.
				    dataNode = workflowBuilder.createDataNode(varTreeNode, dimensions, i++,
					    ports.size(), (connectorType == 1), upperBound, lowerBound, base, defaultValue, varKind);
				    varTreeNode.setOriginalDataNode(dataNode);
				    varTreeNode.setWorkflowVar(true);
				}
			
				try {
				    // Customizing and renaming failures are logged as warnings and don't stop the
				    // loop, so the port is still attached below.
				    if (port instanceof IntegrationPort) {
				    	((IntegrationPort) port).customizeNode(dataNode);
				    }
				} catch (Exception e) {
				    Logger.getLogger(DefaultParameterChooser.class.getName()).log(Level.WARNING, e.getMessage(), e);
				}
			
				try {
				    dataNode.setName(varTreeNode.getName());
				} catch (Exception e) {
				    Logger.getLogger(DefaultParameterChooser.class.getName()).log(Level.WARNING, e.getMessage(), e);
				}
			
				// The port is registered on the connector under the data node's id, the same key
				// that loadPortsFromNode reads with getPortList.
				applicationNode.addMultiplePort(connectorType, dataNode.getIdObj(), port);
		    }
		}
		showConflictingBoundsPanel();
    }
    
    /**
     * True only when both strings are non-null and non-empty; their content is not checked.
     */
    private boolean areBoundsRegular(String lowerBound, String upperBound){
    	return lowerBound != null && !lowerBound.isEmpty() && upperBound != null && !upperBound.isEmpty();
    } 

    
    /**
     * Opens the confirmation dialog only when some bound changed in the latest addPortToWorkflow
     * call.
     */
    protected void showConflictingBoundsPanel(){
    	if(!listVariableBounds.isEmpty()){
    		ConfirmBounds confirmBounds = new ConfirmBounds(listVariableBounds);
    		confirmBounds.showDialog(this);
    	}
    }        
    
    
    /**
     *
     * @param varNode
     * @param newName
     * @return modified name
     */
    public String editVarNodeName(DefaultMutableTreeNode varNode, String newName) {
        // An unchanged name is returned at once, skipping validation; otherwise the var's current
        // name is the fallback, and its original node is the node the new name is checked against.
        VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
        if (varTreeNode.getName().equals(newName)) {
            return newName;
        }
        return editVarNodeName(newName, varTreeNode.getName(), varTreeNode.getOriginalNode());
    }

    @Override
    protected final void initTreeLinkerList(Element element) {
		// Tabs and linkers are cleared first, so a repeated call rebuilds them rather than
		// appending.
		tabbedPane.removeAll();
		getTreeLinkerList().clear();
		List<TreeLinkerBean> treeLinkerBeanList = decorator.getTreeLinkerBeanList(element);
	
		for (final TreeLinkerBean treeLinkerBean : treeLinkerBeanList) {
		    // Each linker starts from the data and file nodes already connected on its side of the
		    // application node.
		    Hashtable<Node, LinkedList<Port>> ports = loadPortsFromNode(treeLinkerBean.isInput());
			TreeLinker<?> treeLinker = createTreeLinker(element, decorator, treeLinkerBean, getNodeLibrary(), ports);
			treeLinker.fillTrees(treeLinkerBean);
			treeLinker.setParameterChooser(this);
		    getTreeLinkerList().add(treeLinker);
		    tabbedPane.addTab(treeLinkerBean.getTabLabel(), treeLinkerBean.getTabIcon(), treeLinker.getTreeLinkerRenderer());
		    // Both trees report key presses to this chooser so Delete can remove links; this is
		    // why keyPressed may cast the event source to JTree.
		    treeLinker.getIntroTree().getTree().addKeyListener(this);
		    treeLinker.getVarTree().getTree().addKeyListener(this);
		}
	
		// Existing links are restored in a second pass, after every linker is in the list; a
		// failure in one linker is logged and the others still run.
		for(TreeLinker<?> treeLinker:  getTreeLinkerList()){
		    try {
		    	treeLinker.addExistingLinks();
		    } catch (Exception e) {
		    	Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
		    }
		}
	
		// Created last, from the finished linker list; before this line runs, workflowBuilder is
		// null.
		workflowBuilder = new WorkflowBuilder(applicationNode, getTreeLinkerList(), getWorkflowEditor());
    }

    /**
     *
     * @param isInput
     * @return all {@link VarTreeNode} created with respect to this parameter chooser
     */
    public Set<VarTreeNode> getAllVarNodes(boolean isInput) {
    	// A set, so a var node shared by several same-direction linkers appears once.
    	HashSet<VarTreeNode> set = new HashSet<VarTreeNode>();
    	for(TreeLinker<?> treeLinker : getTreeLinkerList()) {
    		if( treeLinker.isInput() == isInput ) {
    			set.addAll( treeLinker.getAllVarNodes() );
    		} 
    	} // for each treelinker
    	return set;
    }

    /**
     * 
     * @param element element
     * @param decorator intro<>workflow protocol
     * @param bean model container
     * @param nodeLibrary
     * @param ports
     * @return a subclass instance
     */
    protected TreeLinker<?> createTreeLinker(Element element, ParameterChooserDecorator decorator, TreeLinkerBean bean, NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) {
    	// Overridable factory; this version uses only the bean's direction and getNodeLibrary() to
    	// build a plain TreeLinker.
    	return new TreeLinker<ParameterChooserDecorator.TreeDetails>(element, decorator, bean.isInput(), getNodeLibrary(), ports);
	}
    
    /**
     * Simple indirect stacker of ports.
     *
     * @param isInput input or output
     * @return pairs (Node, List of ports)
     */
    protected Hashtable<Node, LinkedList<Port>> loadPortsFromNode(boolean isInput) {
		Hashtable<Node, LinkedList<Port>> ports = new Hashtable<Node, LinkedList<Port>>();
		// Inputs arrive on connector 1 from the edge's source node, and outputs leave connector 3
		// to the edge's target node. Only DataNode and FileNode ends are kept, each with a copy of
		// the ports registered under its id. If the connector has no ports, nothing is collected.
		// A node reached by several edges is put again with an equal copy.
		int connectorType = isInput ? 1 : 3;
		ArrayList<Edge> edges = isInput ? applicationNode.getInEdges(connectorType) : applicationNode.getOutEdges(connectorType);
		Node node;
	
		for (Edge edge : edges) {
		    node = isInput ? edge.getOriginalFromNode() : edge.getOriginalToNode();		    
		    if (node instanceof DataNode || node instanceof FileNode) {
				if (getApplicationNode().getPorts(connectorType) != null) {
				    LinkedList<Port> portList = new LinkedList<Port>();
				    portList.addAll(getApplicationNode().getPortList(connectorType, node.getIdObj()));
				    ports.put(node, portList);
				}
		    }
		}
		
		return ports;
    }

    /**
     * Full accessor.
     *
     * @return resource
     */
    public WorkflowBuilder getWorkflowBuilder() {
    	return workflowBuilder;
    }

    /**
     * Full modifier.
     *
     * @param workflowBuilder resource
     */
    public void setWorkflowBuilder(WorkflowBuilder workflowBuilder) {
    	this.workflowBuilder = workflowBuilder;
    }

    public void varNodeLinkAdded(TreeLinker<?> source, Collection<DefaultMutableTreeNode> addedVarNodeLinks) {
		// Every linker except the source disables the newly linked var nodes, so they are disabled
		// in the other tabs; varNodeLinkRemoved below re-enables them the same way.
		for(TreeLinker<?> treeLinker: getTreeLinkerList()) {
		    if(!treeLinker.equals(source)) {
		    	treeLinker.enableVarTreeNodes(addedVarNodeLinks, false);
		    }
		}
    }

    public void varNodeLinkRemoved(TreeLinker<?> source, Collection<DefaultMutableTreeNode> removedVarNodeLinks) {
		for(TreeLinker<?> treeLinker: getTreeLinkerList()) {
		    if(!treeLinker.equals(source)) {
		    	treeLinker.enableVarTreeNodes(removedVarNodeLinks, true);
		    }
		}
    }

@Override
public void keyTyped(KeyEvent e) {
}

/**
 * Helper dispatcher for VK_DELETE event.
 * Delete removes the selected links of the active TreeLinker
 * from the tree that has the focus.
 * @param e 
 */
@Override
public void keyPressed(KeyEvent e) {
	// Only Delete acts, and only on the active linker: a tree from another tab matches neither
	// branch, so nothing is removed.
	if(e.getKeyCode() == KeyEvent.VK_DELETE) {
		JTree tree = (JTree)e.getSource();
		if(getActiveTreeLinker().getIntroTree().getTree() == tree) {
			getActiveTreeLinker().removeSelectedLinksFrom(getActiveTreeLinker().getIntroTree());
		}else if(getActiveTreeLinker().getVarTree().getTree() == tree) {
			getActiveTreeLinker().removeSelectedLinksFrom(getActiveTreeLinker().getVarTree());
		}
	}
}

@Override
public void keyReleased(KeyEvent e) {
}

	/**
	 * Adds the var node to the var trees of the linkers with the given direction.
	 * @param varNode 
	 * @param input 
	 */
	public void addExistingNodeToVarTrees(DefaultMutableTreeNode varNode, boolean input) {
		// The same tree node object is added to every var tree of that direction.
		for(TreeLinker<?> treeLinker : getTreeLinkerList()) {
			if(treeLinker.isInput() == input) {
				treeLinker.getVarTree().addNode( varNode );	
			}
		} // for each linker
	}

	/**
	 * Workflow bounds-priority enforcer.
	 * @param inputNode
	 * @param internalLowerBound
	 * @param internalUpperBound
	 * @param externalLowerBound
	 * @param externalUpperBound
	 */
	public InputVariableBounds setCorrectLowerAndUpperBoundToInputNode(InputNode inputNode, Double internalLowerBound, Double internalUpperBound, Double externalLowerBound, Double externalUpperBound){
		// The result starts from the node's current (external) bounds. Examples with external [2,
		// 8]: internal [0, 10] keeps [2, 8]; internal [3, 12] tightens to [3, 8]; internal [9, 12]
		// lies wholly above 8, so both become NaN. Apart from that NaN case, internal bounds only
		// narrow the range. Arguments are unboxed, so a null one throws NullPointerException.
		Double lowerBound = externalLowerBound;
		Double upperBound = externalUpperBound;
		
		if(areBoundsOutOfRange(internalLowerBound, internalUpperBound, externalLowerBound, externalUpperBound)){
			lowerBound = Double.NaN;
			upperBound = Double.NaN;			
		} else if(isFirstElementGreaterThanSecond(internalLowerBound, externalLowerBound) || isFirstElementSmallerThanSecond(internalUpperBound, externalUpperBound)){
			if(isFirstElementGreaterThanSecond(internalLowerBound, externalLowerBound)){
				lowerBound = internalLowerBound;
			}
			if(isFirstElementSmallerThanSecond(internalUpperBound, externalUpperBound)){
				upperBound = internalUpperBound;
			}
		}
		
		return new InputVariableBounds(inputNode, lowerBound, upperBound);
	}

	private boolean areBoundsOutOfRange(Double firstLowerBound, Double firstUpperBound, Double secondLowerBound, Double secondUpperBound){
		// True when the internal interval lies entirely above or entirely below the external one;
		// with external [2, 8], an internal lower bound of 9 exceeds both ends. Comparisons with
		// NaN are false, so an unset external bound never counts as out of range.
		return (isFirstElementGreaterThanSecond(firstLowerBound, secondLowerBound) && isFirstElementGreaterThanSecond(firstLowerBound, secondUpperBound))
			|| (isFirstElementSmallerThanSecond(firstUpperBound, secondLowerBound) && isFirstElementSmallerThanSecond(firstUpperBound, secondUpperBound));
	}
	
	private boolean isFirstElementSmallerThanSecond(Double firstElement, Double secondElement){
		return firstElement < secondElement;
	}
	
	private boolean isFirstElementGreaterThanSecond(Double firstElement, Double secondElement){
		return firstElement > secondElement;
	}

	/**
	 * Holds the entries from the most recent addPortToWorkflow call, or null if it has not run.
	 */
	public ArrayList<InputVariableBounds> getListVariableBounds() {
		return listVariableBounds;
	}
}
