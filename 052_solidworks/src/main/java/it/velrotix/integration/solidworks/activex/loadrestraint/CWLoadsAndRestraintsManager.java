/*
 * Fetches loads and restraints by index from a COM collection and returns each one wrapped in the
 * class that matches its type code. getLoadsAndRestraints calls GetLoadsAndRestraints with an
 * in/out status variant and wraps the result. On status 0 it dispatches on getType(), and any
 * other status throws SolidWorksException.
 */
package it.velrotix.integration.solidworks.activex.loadrestraint;

import it.velrotix.activex.ActiveXAdapter;
import it.velrotix.activex.Variant;
import it.velrotix.integration.solidworks.activex.SolidWorksException;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

public class CWLoadsAndRestraintsManager extends ActiveXAdapter {

	protected static final String ERROR_CANNOT_GET_LOADRESTRAINT = 
		SolidWorksNodeManager.getString("solidworks.error.load_restraint");	
	
	public CWLoadsAndRestraintsManager(Variant dispatch) {
		super(dispatch);
	}
	
	public int getCount() throws Exception {
		return getIntProperty("Count");
	}
	
	public CWLoadsAndRestraints getLoadsAndRestraints(int i) throws Exception {
		// The status is seeded with -1, so if the COM call never writes it, the call is treated as
		// a failure.
		Variant statusVariant = newVariant(new Integer(-1), true);
		CWLoadsAndRestraints cwLoadsAndRestraints = 
			new CWLoadsAndRestraints(callMethod("GetLoadsAndRestraints",
					new Object[] {i, statusVariant}));
		int status = statusVariant.getIntRef();
		
		// Unmapped type codes fall to default and come back as the base wrapper, whose createTree
		// and setInputParameters throw.
		if (status == 0) {
			switch (cwLoadsAndRestraints.getType()) {
				case CWLoadsAndRestraints.PRESSURE_TYPE:
					return new CWPressure(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.RESTRAINT_TYPE:
					return new CWRestraint(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.FORCE_TYPE:
					return new CWForce(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.GRAVITY_TYPE:
					return new CWGravity(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.CENTRIFUGAL_TYPE:
					return new CWCentrifugal(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.TEMPERATURE_TYPE:
					return new CWTemperature(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.CONVECTION_TYPE:
					return new CWConvection(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.HEATPOWER_TYPE:
					return new CWHeatPower(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.HEATFLUX_TYPE:
					return new CWHeatFlux(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.RADIATION_TYPE:
					return new CWRadiation(cwLoadsAndRestraints);
				case CWLoadsAndRestraints.BEARINGLOADS_TYPE:
					return new CWBearingLoad(cwLoadsAndRestraints);			
				case CWLoadsAndRestraints.ELASTIC_CONNECTOR_TYPE:
					return new CWElasticConnector(cwLoadsAndRestraints);		
				default:
					return cwLoadsAndRestraints;				    
			}		
		}
		else{
			throw new SolidWorksException(ERROR_CANNOT_GET_LOADRESTRAINT + 
					" " + cwLoadsAndRestraints.getName());
		}
	}	
}
