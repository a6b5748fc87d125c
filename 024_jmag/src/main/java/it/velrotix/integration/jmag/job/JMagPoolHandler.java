/*
 * Starts and stops a pool of JMag instances through the designerstarter.Instancemanager COM
 * object, but only when the node preferences allow more than one instance. Each call writes a
 * small VBScript into the handler's temp directory, runs it with cscript, waits for it to finish
 * and then deletes it. Failures are logged and never thrown to the caller.
 */
package it.velrotix.integration.jmag.job;

import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.workflow.library.PoolHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JMagPoolHandler extends PoolHandler {
    
    public void initPool() {
        // A maximum pool size of 1 or less writes and runs no script.
        if( JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1 ) {
            File scriptFile = createInitScript();
            runScript( scriptFile );
        }
    }
    
    public void disposePool() {
        if( JMagNodeManager.getNodePreferences().getMaximumPoolSize() > 1 ) {
            File scriptFile = createDisposeScript();
            runScript( scriptFile );
        }
    }

    protected void runScript( File scriptFile ) {
        try {
            ProcessBuilder pb = new ProcessBuilder();
            // The working directory is the script's folder, which is why cscript is given only the
            // file name.
            pb.directory( scriptFile.getParentFile() );
            pb.command().add( "cscript" );
            pb.command().add( scriptFile.getName() );
            Process process = pb.start();
            try {
                process.waitFor();
            } finally {
                // The process streams are closed after waiting even if waitFor throws. The script
                // is deleted only when the run completes without an exception.
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
            }
            scriptFile.delete();
        } catch( Exception e ) {
            Logger.getAnonymousLogger().log( Level.SEVERE, "Cannot run script", e );
        }
    }

    private File createDisposeScript() {
        PrintWriter writer = null;
        File scriptFile = new File( getTempDir(), "disposePool.vbs" );
        try {
            writer = new PrintWriter( new FileWriter( scriptFile ) );
            writer.println( "Language=\"VBSCRIPT\"" );
            writer.println( "" );
            writer.println( "Dim starter" );
            writer.println( "Set starter = CreateObject(\"designerstarter.Instancemanager\")" );
            writer.println( "starter.QuitIfEmpty(3000)" );
        } catch( Exception e ) {
            Logger.getAnonymousLogger().log( Level.SEVERE, "Cannot dispose script", e );
        } finally {
            if( writer != null ) {
                writer.close();
            }
        }
        // The File is returned even when writing failed, so runScript still runs on whatever was
        // written.
        return scriptFile;
    }

    private File createInitScript() {
        PrintWriter writer = null;
        File scriptFile = new File( getTempDir(), "initPool.vbs" );
        try {
            writer = new PrintWriter( new FileWriter( scriptFile ) );
            writer.println( "Language=\"VBSCRIPT\"" );
            writer.println( "" );
            // Creating the object is the script's only statement.
            writer.println( "CreateObject(\"designerstarter.Instancemanager\")" );
        } catch( Exception e ) {
            Logger.getAnonymousLogger().log( Level.SEVERE, "Cannot init script", e );
        } finally {
            if( writer != null ) {
                writer.close();
            }
        }
        return scriptFile;
    }

}
