/*
 * Admits a process into a logical queue. startEngine launches a named thread whose run, under a
 * lock on the session context, finds or creates the LogicSemaphore shared with the paired
 * QueueEndJob, then acquires it for getBPContext().getId(). The two jobs of a pair find each other
 * through a session key built from both node names. A normal return ends the job on
 * QUEUE_START_EXIT_PORT. Any Throwable, including a kill noticed before acquiring, ends it as
 * failed on EXCEPTION_PORT.
 */
package it.velrotix.integration.logicqueue.job;

import it.velrotix.integration.logicqueue.workflow.QueueEndNode;
import it.velrotix.integration.logicqueue.workflow.QueueStartNode;
import it.velrotix.integration.logicqueue.workflow.library.QueueStartNodeManager;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.procint.engine.LogicSemaphore;
import it.velrotix.workflow.ExitPort;
import it.velrotix.workflow.Port;

public class QueueStartJob extends AbstractJob implements Runnable {
  private static final String MESSAGE_QUEUE_SUBMITT = QueueStartNodeManager.getString("logicqueue.start.label.submitted");
  private static final String MESSAGE_QUEUE_SERVED = QueueStartNodeManager.getString("logicqueue.start.label.served");
  private static final String MESSAGE_QUEUE_KILLED = QueueStartNodeManager.getString("logicqueue.start.label.killed");

  public static final Port QUEUE_START_EXIT_PORT = new ExitPort();

  private boolean killed = false;
  private Thread jobThread;

  public QueueStartJob() {
    getJobLogs().clear();
  }

  public void disposeEngine() {
  }

  /**
   * Sets the flag before interrupting the thread saved by startEngine, so a run that has not yet
   * passed the check fails instead of acquiring.
   */
  public void killEngine() {
    killed = true;
    jobThread.interrupt();
  }

  public void startEngine() throws Exception {
    // Definisco il thread di gestione dell'engine
    jobThread = new Thread(this);
    jobThread.setName(getJobName());
    jobThread.setContextClassLoader(getNode().getClass().getClassLoader());

    // Eseguo il thread dell'engine
    jobThread.start();
  }

  // Gestione del thread di esecuzione dell'Engine -------------------------------------------------
  @Override
  public void run() {
    try {
      // Richiedo un servizio con il semaforo
      acquireSemaphore();
    } catch (Throwable th) {
      toErrLog(th.toString(), th);
      engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, Port.EXCEPTION_PORT);
    }
  }

  /**
   * Uses the same format as in QueueEndJob, so both jobs of a pair reach one attribute; start node
   * A and end node B give the QueueStartJob class name + "#A&" + the QueueEndJob class name +
   * "#B".
   */
  private String getQueueKey() {
    QueueStartNode queueStartNode = (QueueStartNode) getNode();
    QueueEndNode queueEndNode = queueStartNode.getCompanion();
    return QueueStartJob.class.getName() + "#" + queueStartNode.getName() + "&" + QueueEndJob.class.getName() + "#" + queueEndNode.getName();
  }

  public void acquireSemaphore() throws Exception {

    // Recupero il semaforo
    QueueStartNode queueStartNode = (QueueStartNode) getNode();
    QueueEndNode queueEndNode = queueStartNode.getCompanion();

    LogicSemaphore lq;
    // Lookup and creation share one lock, so two starts at the same moment cannot each store their
    // own semaphore under the same key.
    synchronized (getSessionContext()) {
      // Leggo il semaforo dal context
      lq = (LogicSemaphore) getSessionContext().getAttribute(getQueueKey());

      // Verifico se il semaforo e' stato instanziato
      if (lq == null) {
        int servicesNum = queueStartNode.getQueueLength();

        // The start node's queue length sets the capacity only here, on first creation; later jobs
        // in the session reuse the stored semaphore.
        lq = new LogicSemaphore(servicesNum);

        // Memorizzo il semaforo
        getSessionContext().setAttribute(getQueueKey(), lq);
      }
    }

    String queue = queueStartNode.getName() + " -> " + queueEndNode.getName();

    // verifico che il servizio non sia stato terminato
    if (killed) throw new InterruptedException(MESSAGE_QUEUE_KILLED + " " + queue);
    
    toOutLog(MESSAGE_QUEUE_SUBMITT + " " + queue);
    lq.acquire(getBPContext().getId());
    toOutLog(MESSAGE_QUEUE_SERVED + " " + queue);

    engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, QUEUE_START_EXIT_PORT);
  }
}
