/*
 * Workflow exit node for curve fitting that checks its own wiring when validated. validate asks
 * CurveMethodFactory for the sizes of the input and target curves. Only when both sizes are known
 * and equal does it ask OutputMethodFactory to check the outputs against that size, and every
 * message either factory reports becomes a logic error on this node. It then requires a named port
 * for each data node on the other input and output connectors. The fork flag is saved as an XML
 * attribute and read back with false as its default.
 */
package it.velrotix.integration.curvefitting.workflow;

import it.velrotix.integration.curvefitting.methods.CurveMethodFactory;
import it.velrotix.integration.curvefitting.methods.OutputMethodFactory;
import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class CurveFittingNode extends ExitApplicationNode {

	public static final ImageIcon ICON16 = CurveFittingNodeManager.getIcon("curvefitting.icon.16");
	public static final ImageIcon ICON24 = CurveFittingNodeManager.getIcon("curvefitting.icon.24");
	public static final ImageIcon ICON36 = CurveFittingNodeManager.getIcon("curvefitting.icon.36");
	public static final ImageIcon ICON48 = CurveFittingNodeManager.getIcon("curvefitting.icon.48");
	private static final String AND_LABEL = CurveFittingNodeManager.getString("curvefitting.label.curve.bezier.and");
	private static final String MISMATCH_SIZE_BEETWEN_VECTORS=CurveFittingNodeManager.getString("curvefitting.label.curve.wrong_size"); //$NON-NLS-1$
	private static final String MISSING_PARAMETER = CurveFittingNodeManager.getString("curvefitting.label.curve.missing_parameter"); //$NON-NLS-1$
	
	public static final String PREFIX = "CurveFitting";

	private static final boolean DEFAULT_FORK = false;
	/**
	 * Within this class the flag is only stored and persisted; nothing here acts on it.
	 */
	private boolean fork = DEFAULT_FORK;
	
	public CurveFittingNode(WorkflowGeometry permanentWorkflow, int subsystem,int centrePointX, int centrePointY){
		super(permanentWorkflow, PREFIX, subsystem, centrePointX, centrePointY);
	}
	
	public CurveFittingNode(WorkflowGeometry permanentWorkflow, XMLElement node) 
		throws IllegalArgumentException {
		super(permanentWorkflow, node);
		// A missing fork attribute falls back to false.
		fork = node.getBooleanAttribute("fork", DEFAULT_FORK);
	}
	
	public void setFork(boolean fork){
		this.fork = fork;
	}
	
	public boolean isFork(){
		return fork;
	}
	
	public double getIndex() {
		return 36.0d;
	}
	
	public String toString(){
		return getName();
	}
	
	public void validate(LogicValidator validator) {
		// Both curves are checked even if the first fails, so errors for both are reported in one
		// pass.
		int inputSize=checkCurve(validator,CurveFittingIntrospector.CurveFittingPortType.INPUT);
		int targetSize=checkCurve(validator,CurveFittingIntrospector.CurveFittingPortType.TARGET);

		// -1 means a curve's size could not be determined, which skips both the comparison and the
		// output check. With sizes 50 and 50, checkOutput(50) runs; with 50 and 40, a mismatch
		// error is added and outputs are not checked.
		if (inputSize!=-1&&targetSize!=-1){
			if (targetSize!=inputSize){
				validator.addLogicError(MISMATCH_SIZE_BEETWEN_VECTORS+" " +
										CurveFittingIntrospector.CurveFittingPortType.INPUT+" "+
										AND_LABEL +" "+
										CurveFittingIntrospector.CurveFittingPortType.TARGET,
										(Node)this);
			} else {
				checkOutput(inputSize, validator);
			}
		}

		//TODO: aggiungere controllo sulla non ripetizione dei parametri
		for (Node node:this.getInNodes(getOtherInputConnector())){
			// Only DataNode neighbours are checked. Their ports are looked up by index 1 and the
			// neighbour's id.
			if (node instanceof DataNode){
				CurveFittingPort port=(CurveFittingPort)getPort(1,node.getIdObj());
				// A missing port or a name that is blank after trimming adds a missing-parameter
				// error naming the neighbour.
				if (port==null||port.getName().trim().length()==0){
					validator.addLogicError(MISSING_PARAMETER+": "+node.getName(),(Node)this);
				}
			}
		}
		
		//TODO: aggiungere controllo sulla non ripetizione dei parametri
		for (Node node:this.getOutNodes(getOtherOutputConnector())){
			if (node instanceof DataNode){
				// Output neighbours are checked the same way, with port index 3 in place of 1.
				CurveFittingPort port=(CurveFittingPort)getPort(3,node.getIdObj());
				if (port==null||port.getName().trim().length()==0){
					validator.addLogicError(MISSING_PARAMETER+": "+node.getName(),(Node)this);
				}
			}
		}
	}

	private void checkOutput(int inputSize,LogicValidator validator) {
		// A fresh list for each call, so messages from an earlier validation are not repeated.
		ArrayList<String> errorMessages=new ArrayList<String>();
		OutputMethodFactory outputMethodFactory= OutputMethodFactory.getFactory();
    	outputMethodFactory.checkOutputSize(this, inputSize, errorMessages);
    	Iterator<String> it=errorMessages.iterator();
    	while(it.hasNext()){
    		String errorMessage=it.next();
    		validator.addLogicError(errorMessage, (Node)this);
    	}
    }
	
	private int checkCurve(LogicValidator validator, CurveFittingIntrospector.CurveFittingPortType type) {
		ArrayList<String> errorMessages=new ArrayList<String>();
		CurveMethodFactory curveMethodFactory= CurveMethodFactory.getFactory();
    	// The factory appends its messages to the list and returns the curve size, or -1 when the
    	// size is unknown, which validate relies on.
    	int curveSize=curveMethodFactory.checkCurve(this, type, errorMessages);
    	Iterator<String> it=errorMessages.iterator();
    	while(it.hasNext()){
    		String errorMessage=it.next();
    		validator.addLogicError(errorMessage, (Node)this);
    	}
    	return curveSize;
    }
	
	public XMLElement toXMLElement() {
		XMLElement node=super.toXMLElement();
		// Written under the same name and type that the XML constructor reads back.
		node.setBooleanAttribute("fork", fork);
		return node;
	}
	
	public ImageIcon getIcon(int size) {
		// Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
		switch (size) {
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
	public boolean acceptInputData(Class<?> dataType) {
		// Inputs must be whole curves, while outputs may also be single Double values.
		return (dataType == double[].class);
	}

	public boolean acceptOutputData(Class<?> dataType) {
		return (dataType == Double.class || dataType == double[].class);
	}

	public String getGroupID() {
		return NodeLibrary.GROUP_APPLICATIONS;
	}
	
}
