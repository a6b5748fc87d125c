/*
 * Drives the remote MPI server for the injection wizard and copies results into an
 * MPIInjectionModel, which passes progress and errors on to its listeners. init must supply the
 * model, project URI, study and server first, because most methods use them without a null check.
 * startMPI then configures and starts the remote application and seeds the model from the server's
 * injection point list. Area import runs on a background thread. Other remote calls run on the
 * caller's thread and turn exceptions into model error messages or fallback return values.
 * disposeAll and init share the isAborting flag, so a dispose requested before init still reaches
 * the server.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection;

import it.velrotix.integration.mpi.remote.MPIIntegration;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

@SuppressWarnings("serial")
public class MPIInjectionControl
{	
	/**
	 * Resolved once when the class is initialised; these texts are the progress and error messages
	 * sent to the server or to the model's listeners.
	 */
	private static final String MESSAGE_SERVER_STARTING = MPINodeManager.getString("mpi.injection.message.server.setup");
	private static final String MESSAGE_APPLICATION_STARTING = MPINodeManager.getString("mpi.injection.message.app.starting");
	private static final String MESSAGE_INJPOINT_CHECK = MPINodeManager.getString("mpi.injection.message.check.inj");
	private static final String MESSAGE_READY = MPINodeManager.getString("mpi.injection.message.ready");
	private static final String MESSAGE_AREA_IMPORTING = MPINodeManager.getString("mpi.injection.message.area.importing");
	private static final String MESSAGE_AREA_WARNING = MPINodeManager.getString("mpi.injection.message.area.warning");
	private static final String MESSAGE_AREA_COORDINATES = MPINodeManager.getString("mpi.injection.message.area.coordinate");
	private static final String MESSAGE_AREA_NORMALS = MPINodeManager.getString("mpi.injection.message.area.normals");
	private static final String MESSAGE_AREA_ABORT = MPINodeManager.getString("mpi.injection.message.area.abort");
	
	private MPIIntegration mpiServer;
	
	private MPIInjectionModel model;
	
	private URI project;
	
	private String study;
	
	/**
	 * Set by disposeAll and never cleared; init checks it so that a dispose issued before a server
	 * was supplied is repeated once the server arrives.
	 */
	private boolean isAborting = false;
	
	public void setSelectedInjectionOnMPI(String injPointName)
	{
		try {
			mpiServer.runSetSelectedPointToAMI(injPointName);
		} catch (Exception e) {
			model.appendErrorMessage(e.getLocalizedMessage());		
			e.printStackTrace();
		}
	}
	
	/**
	 * Steps run in order: options, application start, then the injection point list. The list must
	 * reach the model before the points and connections, because the model drops any whose name is
	 * not in it. Any failure stops the sequence and is sent to the server as a SEVERE message;
	 * notifyWizardReady(true) follows whether or not startup succeeded.
	 */
	public void startMPI(HashMap<String, MPIInjectionPoint> injectionPoints, HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap, ArrayList<MPIInjectionNode> inputNodes) throws RemoteException 
	{
		try {
			mpiServer.notifyMessage(MESSAGE_SERVER_STARTING);
			mpiServer.setProcessOptions(project, study);
			mpiServer.notifyMessage(MESSAGE_APPLICATION_STARTING);
			mpiServer.startApplication();
			mpiServer.notifyMessage(MESSAGE_INJPOINT_CHECK);
			final ArrayList<String> injPointList = mpiServer.runGetInjectionPointList();
			model.addInjectionPointList(injPointList);
			for (String injPointName: injectionPoints.keySet())
			{
				model.addInjectionPoint(injPointName, injectionPoints.get(injPointName));
			}
			for(MPIInjectionNode node: connectionsMap.keySet())
			{
				model.addConnection(node,connectionsMap.get(node));
			}
			for(MPIInjectionNode node: inputNodes)
			{
				model.addInputNode(node);
			}
			mpiServer.notifyMessage(MESSAGE_READY);
			// Runs after the caller's points are added, so only names that MPI reported but the
			// caller did not supply get new empty points.
			model.addFreeInjectionPoint();
			model.resetMessage();
		} catch (Exception e) {
			mpiServer.notifyMessage("ERROR: " + e.getLocalizedMessage(), Level.SEVERE);
			e.printStackTrace();
		}
		mpiServer.notifyWizardReady(true);
	}

	/**
	 * Returns an empty list if the remote call fails; the failure is shown as a plain message,
	 * whereas getInjectionPointNames reports it as an error.
	 */
	public ArrayList<String> runGetInjectionPointList() 
	{
		ArrayList<String> result = new ArrayList<String>();
		try {
			result = mpiServer.runGetInjectionPointList();
		} catch (Exception e) {
			model.appendMessage(e.getLocalizedMessage());		
			e.printStackTrace();
		}
		return result;
	}

	public void disposeAll()
	{
		// Connections are pushed to the server before it is disposed; exceptions from the dispose
		// steps are ignored.
		notifyInjectionResult();
		this.isAborting = true;
		try
		{
			if(mpiServer != null)
			{
				mpiServer.notifyWizardReady(false);
				mpiServer.dispose();
			}
		}
		catch(Exception e)
		{ 
		}
		
	}
	
	public String getSelectedPointFromMPI() 
	{
		String selectedPoint = "";
		try {
			selectedPoint = mpiServer.runGetSelectedPointFromMPI();
		} catch (Exception e) {
			model.appendErrorMessage(e.getLocalizedMessage());		
			e.printStackTrace();
		}
		return selectedPoint;
	}

	public void resetSelectedArea() 
	{
		try {
			// Clears the selected point's area locally and then sends that point to MPI; with no
			// selection, nothing is reset and null is still sent.
			model.resetArea();
			mpiServer.runSetSelectedAreaToMPI(model.getSelectedInjectionPoint());
		} catch (Exception e) 	{
			model.appendErrorMessage(e.getLocalizedMessage());		
			e.printStackTrace();
		}
	}

	public void runSetSelectedAreaToMPI() 
	{
		try {
			if (model.hasPointSelection())
			{
				mpiServer.runSetSelectedAreaToMPI(model.getSelectedInjectionPoint());
			}
		} catch (Exception e) 	{
			model.appendErrorMessage(e.getLocalizedMessage());		
			e.printStackTrace();
		}
	}
	public void runGetSelectedAreaFromMPI() 
	{
		// Running status is raised on the caller's thread and lowered in the worker's finally
		// block, so listeners see it turned off even after a failure; all model updates below
		// happen on the worker thread.
		model.setRunning(true);
		model.resetMessage();
		
		Thread runThread = new Thread(new Runnable() {
			
			private HashMap<String, double[]> coordinates;
			private ArrayList<String> selectedArea;
			private ArrayList<String> nodeList;
			private HashMap<String, double[]> normals;

			@Override
			public void run() {
				try {
					model.appendMessage(MESSAGE_AREA_IMPORTING);
					mpiServer.runGetSelectedAreaFromMPI();
					selectedArea = mpiServer.getSelectedArea();
					nodeList = mpiServer.getNodeList();
					// An empty node list is turned into an exception so it takes the same path as
					// a remote failure: the area is reset and the warning is shown as an error.
					if (!nodeList.isEmpty()) 
					{	
						model.appendMessage(MESSAGE_AREA_COORDINATES);
						coordinates = mpiServer.runGetNodesCoordinateFromMPI(nodeList);
						model.appendMessage(MESSAGE_AREA_NORMALS);
						normals = mpiServer.getNormals(nodeList);
						model.setArea(selectedArea, nodeList, coordinates, normals);
					} else {
						throw new Exception(MESSAGE_AREA_WARNING);
					}
				} catch (Exception e) {
					model.resetArea();
					model.appendErrorMessage(e.getLocalizedMessage());
				}
				finally
				{
					model.setRunning(false);
				}
			}
		});
		runThread.start();
	}

	/**
	 * Failures are shown as error messages in the model; the abort message appears only if the
	 * dispose call returned normally.
	 */
	public void abortRunningProcess() 
	{
		try {
			mpiServer.disposeRunningProcess();
			model.appendErrorMessage(MESSAGE_AREA_ABORT);
		} catch (Exception e) {
			model.appendErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	public ArrayList<String> getInjectionPointNames() 
	{
		try {
			return mpiServer.runGetInjectionPointList();
		} catch (Exception e) {
			model.appendErrorMessage(e.getLocalizedMessage());
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}

	/**
	 * Must be called before the other methods. If disposeAll has already run, the newly given
	 * server is disposed straight away.
	 */
	public void init(MPIInjectionModel model, URI project, String study, MPIIntegration mpiServer) 
	{
		this.model = model;
		this.project = project;
		this.study = study;
		this.mpiServer = mpiServer;
		if (isAborting)
			disposeAll();
	}

	/**
	 * Sends the model's current node-to-point map to the server; skipped when no server is set,
	 * and failures are only printed.
	 */
	public void notifyInjectionResult() 
	{
		try 
		{
			if(this.mpiServer != null)
				this.mpiServer.notifyInjectionResult(this.model.getConnectionsMap());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
