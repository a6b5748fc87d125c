/*
 * Models the closing node of a sync block in the workflow graph: it is paired with a SyncStartNode
 * through a stored node ID, which is saved to and read back from the "companion" XML attribute and
 * resolved against the workflow geometry on each lookup. It carries no data, only process flow,
 * and maps only SyncEndJob's exit port to its successors, so branches ended on any other port go
 * nowhere.
 */
package it.velrotix.integration.logicsync.workflow;

import it.velrotix.integration.logicsync.job.SyncEndJob;
import it.velrotix.integration.logicsync.workflow.library.SyncEndNodeManager;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.BlockEnd;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SyncEndNode extends ApplicationNode implements BlockEnd {

	public static final ImageIcon ICON16 = SyncEndNodeManager.getIcon("logicsync.end.icon.16");

	public static final ImageIcon ICON24 = SyncEndNodeManager.getIcon("logicsync.end.icon.24");

	public static final ImageIcon ICON36 = SyncEndNodeManager.getIcon("logicsync.end.icon.36");

	public static final ImageIcon ICON48 = SyncEndNodeManager.getIcon("logicsync.end.icon.48");

	public static final String COMPANION_ATTR = "companion";

	public final static String PREFIX 		= "SyncEnd";

	/**
	 * Node ID of the paired SyncStartNode: -1 when read from XML without the attribute, and 0 for
	 * a node built by the geometry constructor until setCompanionID is called.
	 */
	private int companionID;

	
	public SyncEndNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
		
		super(workflowGeometry,PREFIX,subsystem,x,y);
	}

	
	public SyncEndNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
		
		super(workflowGeometry,nodeElement);

		companionID = nodeElement.getIntAttribute(COMPANION_ATTR,-1);				

	}

	
	public double getIndex() {
		return 160;
	}

	
	@Override
	public SyncStartNode getCompanion() {
		
		// Resolved on every call, so an ID that matches no node, such as -1, or a companion
		// removed from the geometry yields null.
		Node companion = workflowGeometry.getNode(companionID);
		if (companion != null && companion instanceof SyncStartNode)
			return (SyncStartNode) companion;
		else
			return null;

	}


	
	@Override
	public XMLElement toXMLElement() {
		
		XMLElement nodeElement = super.toXMLElement();

		nodeElement.setIntAttribute(COMPANION_ATTR,companionID);

		return nodeElement;

	}


	public boolean acceptInputData(Class<?> dataType) {
		return false;
	}


	public boolean acceptOutputData(Class<?> dataType) {
		return false;
	}


	/**
	 * Any size other than 16, 24, 36 or 48, for example 32, gets the 24 pixel icon.
	 */
	public ImageIcon getIcon(int iconSize) {	
		
		switch (iconSize) {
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
	
	
	/**
	 * The argument is not used; with no companion the result is null rather than an empty
	 * collection.
	 */
	public Collection<Node> getCompanions(Node node) {
		
		ArrayList<Node> companions = null;

		SyncStartNode companion = getCompanion();
		if (companion != null) {
			companions = new ArrayList<Node>();
			companions.add(companion);
		}

		return companions;				
	}
	

	public ArrayList<Node> nodesFromPort(Port port) {

		// Compared by identity with the shared static port: branches that SyncEndJob ends on
		// NULL_PORT get null here, so only the last arrival continues.
		if (port == SyncEndJob.SYNC_END_EXIT_PORT)
			return getOutNodes( getMainOutputConnector() );

		else
			return null;
	}
	
	
	protected Connector createOtherOutputConnector() {
		
		return null;
	}


	protected Connector createOtherInputConnector() {
		
		return null;
	}

	
	protected Connector createMainInputConnector() {
		
		return new Connector(this,true,0,2,Integer.MAX_VALUE,PROCESS_INPUT_LABEL, "",ConnectorType.PROCESS_TYPE);

	}

	
	protected Connector createMainOutputConnector() {
		
		return new Connector(this,false,2,1,1,PROCESS_OUTPUT_LABEL, "",ConnectorType.PROCESS_TYPE);
	}


	public void setCompanionID(int companionIDNew) {
		this.companionID = companionIDNew;		
	}


	public int getCompanionID() {

		return companionID;
		
	}

	
}
