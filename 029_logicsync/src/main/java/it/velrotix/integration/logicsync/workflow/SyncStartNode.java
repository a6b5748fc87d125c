/*
 * Models the opening node of a sync block: it points at its SyncEndNode by a node ID that is
 * persisted as the "companion" XML attribute and looked up in the workflow geometry when needed.
 * SyncStartJob reads that companion and this node's outgoing edges to set up the counter the end
 * node waits on. It then leaves through SYNC_START_EXIT_PORT, which this node maps to the targets
 * of its main output connector.
 */
package it.velrotix.integration.logicsync.workflow;

import it.velrotix.integration.logicsync.job.SyncStartJob;
import it.velrotix.integration.logicsync.workflow.library.SyncStartNodeManager;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.BlockStart;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SyncStartNode extends ApplicationNode implements BlockStart {

	public static final ImageIcon ICON16= SyncStartNodeManager.getIcon("logicsync.start.icon.16");

	public static final ImageIcon ICON24= SyncStartNodeManager.getIcon("logicsync.start.icon.24");

	public static final ImageIcon ICON36= SyncStartNodeManager.getIcon("logicsync.start.icon.36");

	public static final ImageIcon ICON48= SyncStartNodeManager.getIcon("logicsync.start.icon.48");

	public static final String NOT_ENOUGH_IN_SYNC_EXITS= SyncStartNodeManager.getString("logicsync.start.error.less.two.connections");

	public static final String COMPANION_ATTR= "companion";

	public static final String COUNT_ATTR = "count";

	public final static String PREFIX 		= "SyncStart";

	/**
	 * -1 when loaded from XML without the attribute, and 0 for a freshly placed node until
	 * setCompanionID runs; SyncStartJob fails the run when this resolves to no SyncEndNode.
	 */
	private int companionID;


	public SyncStartNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
		
		super(workflowGeometry,PREFIX,subsystem,x,y);
	}


	public SyncStartNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
		
		super(workflowGeometry,nodeElement);

		companionID = nodeElement.getIntAttribute(COMPANION_ATTR,-1);				

	}

	
	public double getIndex() {
		return 150;
	}


	@Override
	public SyncEndNode getCompanion() {

		// A missing node or a node of another type gives null rather than a ClassCastException.
		Node companion = workflowGeometry.getNode(companionID);
		if (companion != null && companion instanceof SyncEndNode)
			return (SyncEndNode) companion;
		else
			return null;

	}

	
	@Override
	public XMLElement toXMLElement() {
		
		XMLElement nodeElement = super.toXMLElement();

		// Written back so that the XML constructor restores the pairing on reload.
		nodeElement.setIntAttribute(COMPANION_ATTR,companionID);

		return nodeElement;

	}


	@Override
	public void validate(LogicValidator validator) {
		
		// Only the inherited checks run here.
		super.validate(validator);

	}

	
	public boolean acceptInputData(Class<?> dataType) {
		return false;
	}

	
	public boolean acceptOutputData(Class<?> dataType) {
		return false;
	}

	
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
	 * Null, not an empty collection, when no companion resolves; the node argument is ignored.
	 */
	public Collection<Node> getCompanions(Node node) {
		
		ArrayList<Node> companions = null;

		SyncEndNode companion = getCompanion();
		if (companion != null) {
			companions = new ArrayList<Node>();
			companions.add(companion);
		}

		return companions;				
	}

	
	public ArrayList<Node> nodesFromPort(Port port) {

		// Identity check against SyncStartJob's static port instance; any other port returns null.
		if (port == SyncStartJob.SYNC_START_EXIT_PORT)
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

	
	protected Connector createMainOutputConnector() {
		
		return new Connector(this,false,2,2,Integer.MAX_VALUE,PROCESS_OUTPUT_LABEL, "",ConnectorType.PROCESS_TYPE);
	}


	/**
	 * Stores the ID only; whether it names a SyncEndNode is checked later by getCompanion.
	 */
	public void setCompanionID(int companionIDNew) {
		this.companionID = companionIDNew;		
	}


	public int getCompanionID() {

		return companionID;
		
	}

}
