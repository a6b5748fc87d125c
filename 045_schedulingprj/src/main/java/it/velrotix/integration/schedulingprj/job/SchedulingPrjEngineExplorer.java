package it.velrotix.integration.schedulingprj.job;

import it.velrotix.jobagent.rmi.AbstractRMIService;
import it.velrotix.procint.engine.AbstractEngine;
import it.velrotix.procint.engine.EngineInfo;

import java.io.File;
import java.rmi.RemoteException;

/**
 * 
 * Questa classe espone via RMI le informazioni dell'engine di SchedulingPrjEngine
 * 
 *
 */
public class SchedulingPrjEngineExplorer extends AbstractRMIService implements EngineExplorerRemote{

	SchedulingPrjEngine schedulingEngine;
	
	public SchedulingPrjEngineExplorer(SchedulingPrjEngine engine, File jobDir) {
		
		schedulingEngine = engine;
		
		// Export, bind and lock-file failures are all swallowed, so the object still exists but
		// may be unreachable and have no lock file.
		try{
		    exportLoopback(0);
		    bindOnRegistry();
		    
		    // The URL is written last, so it appears only after export and binding succeeded.
		    writeURL(new File(jobDir, EngineExplorerRemote.LOCK_FILENAME));			    
		}
		catch(Exception ex){
			// errori di esportazione ignorati
		}
		
	}
	
	/**
	 * Restituisce l'albero delle informazioni dell'engine
	 * 
	 */
	@Override
	public EngineInfo getEngineInfo() throws RemoteException{
		return AbstractEngine.createJobInfoTree(schedulingEngine);
	}
	
}
