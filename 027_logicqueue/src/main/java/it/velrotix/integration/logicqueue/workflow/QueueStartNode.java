/*
 * Workflow node that opens a queued block. It is linked by id to a QueueEndNode and holds the
 * queue length that QueueStartJob uses as the capacity of the shared semaphore. Both values are
 * saved as XML attributes and must be present when the node is reloaded. Flow continues only
 * through QUEUE_START_EXIT_PORT to the nodes on the main output. The node takes no data types and
 * has no secondary connectors.
 */
package it.velrotix.integration.logicqueue.workflow;

import it.velrotix.integration.logicqueue.job.QueueStartJob;
import it.velrotix.integration.logicqueue.workflow.library.QueueStartNodeManager;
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

public class QueueStartNode extends ApplicationNode implements BlockStart {
  // Definizione delle icone
  public static final ImageIcon ICON16 = QueueStartNodeManager.getIcon("logicqueue.start.icon.16");
  public static final ImageIcon ICON24 = QueueStartNodeManager.getIcon("logicqueue.start.icon.24");
  public static final ImageIcon ICON36 = QueueStartNodeManager.getIcon("logicqueue.start.icon.36");
  public static final ImageIcon ICON48 = QueueStartNodeManager.getIcon("logicqueue.start.icon.48");

  /**
   * QUEUE_LENGTH_MIN is also the starting length of a node built with the geometry constructor.
   */
  public static final int QUEUE_LENGTH_MIN = 1;
  public static final int QUEUE_LENGTH_MAX = Integer.MAX_VALUE;

  public static final String COMPANION_ATTR = "companion";
  public static final String QUEUE_LENGTH_ATTR = "length";

  private static final String PREFIX = "QueueStart";

  /**
   * Stays at Java's default 0 for a node built with the geometry constructor until setCompanionID
   * is called; only the XML constructor checks it, rejecting -1.
   */
  private int companionID;
  private int queueLength = QUEUE_LENGTH_MIN;

  public QueueStartNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }

  public QueueStartNode(WorkflowGeometry parent, XMLElement nodeElement) throws IllegalArgumentException {
    super(parent, nodeElement);

    // Recupero gli attributi dall'XMLElement
    companionID = nodeElement.getIntAttribute(COMPANION_ATTR, -1);

    // Verifico se gli attributi sono stati recuperati
    if (companionID == -1) {
      throw new IllegalArgumentException("Undefined attributes in XML description for node");
    }

    // A missing length attribute also reads as -1 and fails the load, like a missing companion.
    queueLength = nodeElement.getIntAttribute(QUEUE_LENGTH_ATTR, -1);
    if (queueLength == -1) {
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
  public QueueEndNode getCompanion() {
    // Looks the id up in the owning geometry; returns null when the id is unknown or names a node
    // that is not a QueueEndNode.
    Node companion = workflowGeometry.getNode(companionID);
    if (companion != null && companion instanceof QueueEndNode) {
      return (QueueEndNode) companion;
    }
    return null;
  }

  /**
   * Read by QueueStartJob as the capacity of the LogicSemaphore it creates the first time a queue
   * key is used in a session.
   */
  public int getQueueLength() {
    return queueLength;
  }

  public void setQueueLength(int queueLength) {
    this.queueLength = queueLength;
  }

  @Override
  public XMLElement toXMLElement() {
    // Instanzio l'XMLElement con la versione di base
    XMLElement nodeElement = super.toXMLElement();

    // Memorizzo l'ID
    nodeElement.setIntAttribute(COMPANION_ATTR, companionID);
    
    // Written next to the companion id so the XML constructor, which requires both, can rebuild
    // the node.
    nodeElement.setIntAttribute(QUEUE_LENGTH_ATTR, queueLength);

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
    // Returns null, not an empty list, when no valid companion exists; otherwise a one-element
    // list.
    ArrayList<Node> companions = null;
      
    QueueEndNode companion = getCompanion();
    if (companion != null) {
      companions = new ArrayList<Node>();
      companions.add(companion);
    }
    return companions;
  }
    
  protected Connector createOtherOutputConnector() {
    // No secondary connectors: this and createOtherInputConnector return null, so only the main
    // process connectors exist.
    return null;
  }

  protected Connector createOtherInputConnector() {
    return null;
  }

  public ArrayList<Node> nodesFromPort(Port port) {
    // Only the port QueueStartJob exits on after acquiring leads onward; any other port,
    // EXCEPTION_PORT included, yields null.
    if (port == QueueStartJob.QUEUE_START_EXIT_PORT) {
      return getOutNodes(getMainOutputConnector());
    }

    return null;
  }


  protected Connector createMainInputConnector() {
    return new Connector(this, true, 0, 1, Integer.MAX_VALUE, PROCESS_INPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
  }

  protected Connector createMainOutputConnector() {
    return new Connector(this, false, 2, 1, 1, PROCESS_OUTPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
  }
}
