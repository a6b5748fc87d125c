/*
 * Workflow node that closes a queued block. It is linked by id to a QueueStartNode, and
 * QueueEndJob follows that link to rebuild the session key of the semaphore it releases. The
 * companion id is saved as an XML attribute and must be present when the node is reloaded. Flow
 * continues only through QUEUE_END_EXIT_PORT to the nodes on the main output. The node accepts no
 * data types and has no secondary connectors.
 */
package it.velrotix.integration.logicqueue.workflow;

import it.velrotix.integration.logicqueue.job.QueueEndJob;
import it.velrotix.integration.logicqueue.workflow.library.QueueEndNodeManager;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.BlockEnd;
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

public class QueueEndNode extends ApplicationNode implements BlockEnd {
  // Definizione delle icone
  public static final ImageIcon ICON16 = QueueEndNodeManager.getIcon("logicqueue.end.icon.16");
  public static final ImageIcon ICON24 = QueueEndNodeManager.getIcon("logicqueue.end.icon.24");
  public static final ImageIcon ICON36 = QueueEndNodeManager.getIcon("logicqueue.end.icon.36");
  public static final ImageIcon ICON48 = QueueEndNodeManager.getIcon("logicqueue.end.icon.48");

  public static final String COMPANION_ATTR = "companion";

  public static final String PREFIX = "QueueEnd";
  /**
   * Id of the paired QueueStartNode; it stays -1 until setCompanionID is called, and a node saved
   * with -1 is rejected by the XML constructor.
   */
  private int companionID = -1;

  // -----------------------------------------------------------------------------------------------
  // Metodi di costruzione e inizializzazione
  // -----------------------------------------------------------------------------------------------
  public QueueEndNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }

  public QueueEndNode(WorkflowGeometry parent, XMLElement nodeElement) throws IllegalArgumentException {
    super(parent, nodeElement);
    // Recupero gli attributi dall'XMLElement
    companionID = nodeElement.getIntAttribute(COMPANION_ATTR, -1);

    // A missing companion attribute falls back to -1, so every end node loaded from XML must name
    // a companion.
    if (companionID == -1) {
      throw new IllegalArgumentException("Undefined attributes in XML description for node");
    }
  }

  public void setCompanionID(int companionID) {
    this.companionID = companionID;
  }

  public int getCompanionID() {
    return companionID;
  }

  @Override
  public QueueStartNode getCompanion() {
    // Looks the id up in the owning geometry; returns null when no node has that id or it is not a
    // QueueStartNode, so callers must handle null.
    Node companion = workflowGeometry.getNode(companionID);
    if (companion != null && companion instanceof QueueStartNode) {
      return (QueueStartNode) companion;
    }
    return null;
  }

  @Override
  public XMLElement toXMLElement() {
    // Instanzio l'XMLElement con la versione di base
    XMLElement nodeElement = super.toXMLElement();

    // Memorizzo l'ID
    nodeElement.setIntAttribute(COMPANION_ATTR, companionID);

    return nodeElement;
  }

  @Override
  public void validate(LogicValidator validator) {
    super.validate(validator);
  }

  public boolean acceptInputData(Class<?> dataType) {
    return false;
  }

  public boolean acceptOutputData(Class<?> dataType) {
    return false;
  }

  public ImageIcon getIcon(int iconSize) {
    // Sizes other than 16, 24, 36 and 48 fall back to the 24 icon; for example, 32 gives ICON24.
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

  public Collection<Node> getCompanions(Node node) {
    // Returns null, not an empty list, when there is no valid companion; otherwise a one-element
    // list.
    ArrayList<Node> companions = null;
      
    QueueStartNode companion = getCompanion();
    if (companion != null) {
      companions = new ArrayList<Node>();
      companions.add(companion);
    }
    return companions;
  }
    
  public ArrayList<Node> nodesFromPort(Port port) {
    // Only the port QueueEndJob exits on after a release leads onward; any other port,
    // EXCEPTION_PORT included, yields null.
    if (port == QueueEndJob.QUEUE_END_EXIT_PORT) {
      return getOutNodes(getMainOutputConnector());
    }

    return null;
  }

  // -----------------------------------------------------------------------------------------------
  // Metodi di inizializzazione dei connettori del nodo
  // -----------------------------------------------------------------------------------------------
  protected Connector createOtherOutputConnector() {
    // Both "other" factories return null, leaving only the main process input and output
    // connectors.
    return null;
  }

  protected Connector createOtherInputConnector() {
    return null;
  }

  protected Connector createMainInputConnector() {
    return new Connector(this, true, 0, 1, Integer.MAX_VALUE, PROCESS_INPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
  }

  protected Connector createMainOutputConnector() {
    return new Connector(this, false, 2, 1, 1, PROCESS_OUTPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
  }
}
