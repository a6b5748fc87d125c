/*
 * Callback that receives progress messages while results are exported.
 */
package it.velrotix.integration.solidworks.activex.study.result;

public interface StatisticsListener {
	
	public void handleStatisticMessage(String msg);
	
}
