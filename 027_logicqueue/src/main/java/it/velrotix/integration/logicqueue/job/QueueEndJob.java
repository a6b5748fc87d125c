package it.velrotix.integration.logicqueue.job;

import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.library.QueueEndNodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.LogicSemaphore;
import it.velrotix.workflow.ExitPort;
import it.velrotix.workflow.Port;

/**
 * Runs after the queue block: frees the slot that the paired QueueStartJob took, on its own
 * thread.
 */
public class QueueEndJob extends AbstractJob implements Runnable {
  private static final String MESSAGE_QUEUE_RELEASED = QueueEndNodeManager.getString("logicqueue.end.label.released");
  
  public static final Port QUEUE_END_EXIT_PORT = new ExitPort();

  public QueueEndJob() {
    getJobLogs().clear();
  }

  public void disposeEngine() {
  }

  /**
   * There is nothing to interrupt here, because run only releases the slot and ends at once.
   */
  public void killEngine() {
  }

  public void startEngine() throws Exception {
    // Definisco il thread di gestione dell'engine
    Thread jobThread = new Thread(this);
    jobThread.setName(getJobName());
    // Classes that this thread loads through its context loader resolve against the node's loader.
    jobThread.setContextClassLoader(getNode().getClass().getClassLoader());

    // Eseguo il thread dell'engine
    jobThread.start();
  }

  // Gestione del thread di esecuzione dell'Engine -------------------------------------------------
  @Override
  public void run() {
    // As in QueueStartJob, any Throwable (for example no semaphore in this session, or no
    // companion) ends the job as failed on EXCEPTION_PORT instead of killing the thread.
    try {
      // Incremento di un'unita' il valore del semaforo
      releaseSemaphore();
    } catch (Throwable th) {
      toErrLog(th.toString(), th);
      engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
    }
  }

  private String getQueueKey() {
    QueueEndNode queueEndNode = (QueueEndNode) getNode();
    QueueStartNode queueStartNode = queueEndNode.getCompanion();
    // This must equal QueueStartJob.getQueueKey exactly. Otherwise the lookup misses the semaphore
    // that the start job stored. For example, start "QS1" and end "QE1" give
    // "...QueueStartJob#QS1&...QueueEndJob#QE1".
    return QueueStartJob.class.getName() + "#" + queueStartNode.getName() + "&" + QueueEndJob.class.getName() + "#" + queueEndNode.getName();
  }

  public void releaseSemaphore() {

    // Recupero il semaforo
    QueueEndNode queueEndNode = (QueueEndNode) getNode();
    QueueStartNode queueStartNode = queueEndNode.getCompanion();

    String queue = queueStartNode.getName() + " -> " + queueEndNode.getName();

    LogicSemaphore lq;
    // This locks the same monitor that QueueStartJob holds while it creates and stores the
    // semaphore.
    synchronized (getSessionContext()) {
      lq = (LogicSemaphore) getSessionContext().getAttribute(getQueueKey());
    }

    // Libero il servizio
    lq.release(getBPContext().getId());
    toOutLog(MESSAGE_QUEUE_RELEASED + " " + queue);
    // The end is reported only after the release, so the nodes after the exit port run once the
    // slot is free.
    engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, QUEUE_END_EXIT_PORT);
  }
}
