package it.velrotix.integration.flowmaster.workflow.library;

/**
 * Checked exception that carries only a message.
 */
public class FlowMasterException extends Exception {

  /**
   * Instantiates a new flowmaster exception.
   * 
   * @param message the message
   */
  public FlowMasterException(String message) {
    super(message);
  }

}
