/*
 * Callbacks through which listeners receive run and start status flags and appended, reset or
 * error messages.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection;

public interface ModelListener {

	public void notifyRunStatus( boolean b );	

	public void notifyStartStatus( boolean b );
	public void notifyAppendMessage( String s );
	public void notifyResetMessage();

    public void notifyAppendErrorMessage( String s );
}
