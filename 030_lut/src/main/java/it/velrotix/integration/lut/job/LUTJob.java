/*
 * Looks up the stored design closest to the current inputs and publishes its values, on a thread
 * of its own. startEngine opens stdout and stderr log files in the job log dir and starts a thread
 * named after the job, which calls run, which calls lookup. lookup builds one vector from the
 * named input ports, compares it with each design of the node's table after normalizing both, and
 * writes the best match's values or special fields to the output ports. run ends the engine
 * through the node's exit port on success, or through its exception port on any Throwable.
 * disposeEngine closes both log streams, and killEngine interrupts the job thread.
 */
package it.velrotix.integration.lut.job;

import it.velrotix.frontier.design.FrontierDesign;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.integration.lut.workflow.LUTNode;
import it.velrotix.integration.lut.workflow.library.LUTNodeManager;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.numeric.mva.Distance;
import it.velrotix.numeric.mva.Distances;
import it.velrotix.numeric.normalization.Normalization;
import it.velrotix.procint.engine.AbstractJob;
import it.velrotix.procint.engine.EngineEndEvent;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class LUTJob extends AbstractJob implements Runnable {
	
	/**
	 * Message prefix for fillOutPort failures; the failing port's name is appended after a space.
	 */
	private static final String NO_OUTPUT_VALUE =
			LUTNodeManager.getString("lut.error.output.extract");

	/**
	 * Set by lookup from the node's table name; goals maps variable names to absolute indices in
	 * that table.
	 */
	private FrontierDesignDB db;
	private Goals goals;

	/**
	 * Created in startEngine, so killEngine relies on startEngine having run first.
	 */
	private Thread jobThread;
	
	private PrintStream logOutWriter;
	private PrintStream logErrWriter;
	
	// In place job dir
	protected void createJobDir() { }

	@Override
	public void disposeEngine() {
		IOUtils.safeClose(logOutWriter);
		IOUtils.safeClose(logErrWriter);
	}

	@Override
	public void killEngine() {
		jobThread.interrupt();
	}

	@Override
	public void startEngine() throws Exception {
		// Redirect stdout and stderr
		File logOut = new File(getJobLogDir(), IntegrationServer.STDOUT_FILENAME);
		// Autoflush is on, so each println reaches the log file at once, even if the job fails
		// partway.
		logOutWriter = new PrintStream(new FileOutputStream(logOut), true);
		
		File logErr = new File(getJobLogDir(), IntegrationServer.STDERR_FILENAME);
		logErrWriter = new PrintStream(new FileOutputStream(logErr), true);

		
		jobThread = new Thread(this);
		jobThread.setName(getJobName());
		// Class lookups through the context loader on this thread use the loader of the node's
		// class.
		jobThread.setContextClassLoader(getNode().getClass().getClassLoader());

		jobThread.start();
	}

	public void run() {
		try {
			lookup();
			engineEnd(EngineEndEvent.EndType.ENGINE_EXITED, getLUTNode().getExitPort());
			
		} catch (Throwable th) {
			th.printStackTrace();
			th.printStackTrace(logErrWriter);
			
			toErrLog(th.toString(), th);
			engineEnd(EngineEndEvent.EndType.ENGINE_FAILED, getLUTNode().getExceptionPort());
		}
	}
	
	
	/**
	 * Finds the design of the table nearest to the input values and
	 * writes its values to the output ports.
	 */	
	public void lookup() throws Throwable {
		
		LUTNode node = getLUTNode();
		
		// Minima & Maxima
		double[] minima   = node.getMinima();  // in absolute order
		double[] maxima   = node.getMaxima();   // in absolute order


		// DB
		String dbName       = node.getTableName();
		// The shared designDB is matched by name first; any other table comes from dbHash.
		if (dbName.equals(FrontierDesignDB.designDB.getName()))
			db = FrontierDesignDB.designDB;
		else
			db = FrontierDesignDB.dbHash.get(dbName);
		// Goals
		goals = db.getGoals();
		
		// Unset inputs stay NaN and are skipped by the distance
		double[] inputValue = new double[goals.getInputVarsCount() + goals.getOutputVarsCount()];
		// Layout is inputs first, then outputs, matching the design vectors built below; with 2
		// inputs and 1 output the length is 3.
		Arrays.fill(inputValue, Double.NaN);
		
		for (DataPort port : getInputDataPorts().keySet()) {
			// Only NamePort entries are read, and each value is cast to Double, so every named
			// input port must carry a Double.
			if (port instanceof NamePort)  {
				NamePort namePort = (NamePort)port;
				String variableName = namePort.getName();
				Object value = getInputDataPorts().get(namePort);
				
				int index = goals.getAbsoluteIndexOf(variableName);
				inputValue[index] = (Double) value;
				
				logOutWriter.println("INPUT PORT -> " + variableName + " = " + value);
			}
		}

		FrontierDesign bmu = null; // best match unit
		// No design can start out closer than MAX_VALUE. A NaN distance never passes the strict
		// comparison, so if no design gives a finite distance, bmu stays null and no output is
		// written.
		double minDistance = Double.MAX_VALUE;
		
		// Fetched once and reused for every design in the loop.
		Distance distance = Distances.getDistance(0, null, (double[][])null);
				
		for (int i = 0; i < db.getDesignsCount(); i++) {
			FrontierDesign des = db.getFrontierDesignAt(i);
			
			// Same layout as inputValue: design inputs [1, 2] and output [5] give [1, 2, 5].
			double[] designValue = new double[inputValue.length];
			System.arraycopy(des.getInputVarValues(), 0, designValue, 0, des.getInputVarsCount());
			System.arraycopy(des.getOutputVarValues(), 0, designValue, des.getInputVarsCount(), des.getOutputVarsCount());
			
			double[][] original   = new double[][] {inputValue,  designValue};
			// Both rows go through one call with the node's minima and maxima, so they share one
			// scale before the distance is taken.
			double[][] normalized = Normalization.normalize(original, maxima, minima, null, null, null, 4, false);
			double dist = distance.getDistanceExcludeNaN(normalized[0], normalized[1]);

			// Strict comparison keeps the earliest design when distances tie.
			if (dist < minDistance) {
				minDistance = dist;
				bmu = des;
			}
		}
		
		// Outputs
		if (bmu != null) {
			for (DataPort port : getOutputDataPorts().keySet()) {
				
				// Every output port is cast to NamePort.
				NamePort namePort = (NamePort) port;
				String      variableName = namePort.getName();

				// These literal names must equal the keys LUTDataOutputConnectorEditor offers;
				// renaming either side breaks the match.
				if (variableName.equals("<CATEGORY INDEX>")) {
					fillOutPort(namePort, (double)bmu.getCategory());
					continue;
				}
				if (variableName.equals("<DESIGN ID>")) {
					fillOutPort(namePort, (double)bmu.getId());
					continue;
				}				
				if (variableName.equals("<MATCH_RATIO>")) {
					// Reports minDistance, the normalized distance to the chosen design.
					fillOutPort(namePort, minDistance);
					continue;
				}		
				if (variableName.equals("<CATEGORY>")) {
					fillOutPort(namePort, db.getCategoryName(bmu.getCategory()));
					continue;
				}
				// Variable
				int index = goals.getAbsoluteIndexOf(variableName);
				// Any other name is treated as a table variable and read from the design by its
				// absolute index.
				fillOutPort(namePort, bmu.getAbsoluteDesignVarValueAt(index));
			}
		}
	}

	
	/**
	 * Stores a value according to the port's data class. Double ports take the value cast to
	 * Double. String ports skip null, which leaves the port unset. Any other type is stored as is.
	 * Each failure is rethrown with NO_OUTPUT_VALUE and the port name.
	 */
	private void fillOutPort(NamePort port, Object value) throws Exception {
		Class<?> type = port.getDataClass();
		logOutWriter.println("OUTPUT PORT -> " + port.getName() + " = " + value);

		if (type == Double.class) {
			try {
				Double doubleValue = (Double)value;
				getOutputDataPorts().put(port, doubleValue);
			} catch(Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}
		} else if (type == String.class) {
			try {
				String stringValue = (String)value;
				if (stringValue != null)
					getOutputDataPorts().put(port, stringValue);
			} catch(Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}		    
		} else {
			try {
				getOutputDataPorts().put(port, value);
			} catch(Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}
		}
	}

	
	private LUTNode getLUTNode() {
		return (LUTNode)getNode();
	}
}
