/*
 * Runs a UGSNX configuration check on a background thread while an ATWindow shows progress and log
 * output. testConnection redirects the workflow logger to the window's handler at level ALL,
 * starts the thread and shows the window. When show() returns, it removes the handler and restores
 * the previous level and parent-handler flag. The thread runs three checks, advancing the progress
 * bar after each, checks for interruption at each step, and always resets the bar and ends the
 * event in finally.
 */
package it.velrotix.integration.ugsnx.workflow.gui.swing;

import it.velrotix.integration.ugsnx.workflow.UGSNXNode;
import it.velrotix.integration.ugsnx.workflow.library.UGSNXNodeManager;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.LogHandler;
import it.velrotix.util.system.ShellEnvironment;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UGSNXTester {
    
    private static final String UGSNX_DEAFULT_SHELL = UGSNXNodeManager.getString("ugsnx.label.test.default.shell");
    private static final String TESTING_UGSNX_SHELL = UGSNXNodeManager.getString("ugsnx.label.test.shell");

    private static final String ILLEGAL_OS = UGSNXNodeManager.getString("ugsnx.error.illegal.os");
    
    private static final String TEST_FAILED = UGSNXNodeManager.getString("ugsnx.label.test.failed");
    private static final String TEST_SUCCESSFUL = UGSNXNodeManager.getString("ugsnx.label.test.successful");
    private static final String TEST_COMPLETED = UGSNXNodeManager.getString("ugsnx.label.test.completed");
    private static final String TEST_INTERRUPTED = UGSNXNodeManager.getString("ugsnx.label.test.interrupted");
    
    
    /**
     * Parent component for the progress window.
     */
    private final Component component;
    

    /**
     * Assigned in testConnection and also written to by TestThread, so it must be set before the
     * thread starts.
     */
    private Logger logger;
    
    
    
    public  UGSNXTester(Component component){
        this.component = component;
    }

    
    public void testConnection(){
        final ATWindow dialog = new ATWindow(component, TESTING_UGSNX_SHELL, UGSNXNode.ICON16);
        logger = Logger.getLogger("it.velrotix.procint.workflow");
        dialog.reset();
        LogHandler handler = dialog.getHandler();
        // Both settings are saved so the logger can be put back exactly as it was after the test.
        final Level previousLevel = logger.getLevel();
        final boolean previousUseParentHandlers = logger.getUseParentHandlers();
        logger.setLevel(Level.ALL);
        // Turning parent handlers off keeps test messages in the window's handler instead of also
        // passing them up the logger hierarchy.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);

        Thread thread = new TestThread(dialog);
        
        // The thread is registered with the window before it starts, then show() displays its log.
        dialog.setInterruptableThread(thread);
        thread.start();
        dialog.show();
        
        logger.removeHandler(handler);
        logger.setLevel(previousLevel);
        logger.setUseParentHandlers(previousUseParentHandlers);
    }

    class TestThread extends Thread{
        private final ATWindow dialog;
        private final boolean interrupted = false;
        
        
        public TestThread(ATWindow dialog){
            this.dialog = dialog;
        }
        
        
        public void run(){
            try {
                dialog.startEvent();
                // Three steps, each followed by one incValue, so a full run reaches the maximum.
                dialog.getStatusProgressBar().setMaximum(3);
                shellExists();
                dialog.getStatusProgressBar().incValue();
                checkVersion();
                dialog.getStatusProgressBar().incValue();
                checkArchitecture();          
                dialog.getStatusProgressBar().incValue();
                logger.info(TEST_SUCCESSFUL);          

            } catch (InterruptedException ex) {
                logger.severe(ex.toString());
                logger.severe(TEST_INTERRUPTED); 
                return;
            
            } catch (Exception ex) {
                logger.severe(ex.toString());
                logger.severe(TEST_FAILED); 
                ex.printStackTrace(); 
                return;

            } finally {
                dialog.getStatusProgressBar().reset();
                dialog.getStatusProgressBar().setString(TEST_COMPLETED);
                dialog.endEvent();
            }
        }
        
        
        private void shellExists() throws Exception {
            if (dialog.isInterrupted()) throw new InterruptedException();
            logger.config(UGSNX_DEAFULT_SHELL+ ":");
            // Any non-Windows system fails the test with the illegal-OS message, which the generic
            // catch logs as a failure.
            if(!ShellEnvironment.isWindowsSystem()) throw new Exception(ILLEGAL_OS);
        
        }
        
        private void checkVersion() throws Exception {
            if (dialog.isInterrupted()) throw new InterruptedException();
        }

        private void checkArchitecture() throws Exception {
            if (dialog.isInterrupted()) throw new InterruptedException();
            
        }
                
        /**
         * Calls Thread.interrupt and logs the interrupted label. Any exception is only printed.
         */
        public void interrupt1() {
            System.out.println("TestThread.interrupt()");
            try {
                super.interrupt();
                logger.severe(TEST_INTERRUPTED);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
