package it.velrotix.integration.matlab.job;

import java.io.PrintStream;

/**
 * Defines the simplified interface for talking with matlab.
 * 
 */
public interface Matlab {

	/**
	 * Retrieve a String variable from matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * 
	 * @return a string containing the data (null if not found)
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public String getString(String var) throws Exception;

	/**
	 * Retrieve a double vector from matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * 
	 * @return a double array containing the data (null if not found)
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public double[] getVector(String var) throws Exception;

	/**
	 * Retrieve a double scalar from matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * 
	 * @return the double data
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public double getScalar(String var) throws Exception;

	/**
	 * Evaluates an expression and send the resulting output to the specified
	 * output stream.
	 * 
	 * @param expr
	 *            an expression to execute
	 * @param pw
	 *            the output stream
	 * 
	 * @return the result expression
	 * 
	 * @throws Exception
	 *             if the execution terminate with an error
	 */
	public String execute(String expr, PrintStream pw) throws Exception;

	/**
	 * Evaluates an expression without specifying an output stream.
	 * 
	 * @param expr
	 *            an expression to execute
	 * 
	 * @return the result expression
	 * 
	 * @throws Exception
	 *             if the execution terminate with an error
	 */
	public String execute(String expr) throws Exception;

	/**
	 * Clean up everything associated with this bridge, killing the process if
	 * still running.
	 * 
	 */
	public void kill();

	/**
	 * Do only clearing of the handle, without killing it.
	 * 
	 */
	public void dispose();

	/**
	 * Set a String variable in the matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * @param data
	 *            the data
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public void setString(String var, String data) throws Exception;

	/**
	 * Set a double scalar variable in the matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * @param data
	 *            the data
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public void setScalar(String var, double data) throws Exception;

	/**
	 * Set a double vector variable in the matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * @param data
	 *            the data
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public void setVector(String var, double[] data) throws Exception;

	/**
	 * Set a double array variable in the matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * @param data
	 *            the data
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public void setArray(String var, double[][] data) throws Exception;

	/**
	 * Get a double array variable from the matlab workspace
	 * 
	 * @param var
	 *            the name of the variable
	 * 
	 * @return the data
	 * 
	 * @throws Exception
	 *             if any failure in matlab
	 */
	public double[][] getArray(String var) throws Exception;

	/**
	 * Command window calls go to matlab like any other, so they declare Exception as well.
	 */
	public void maximizeCommandWindow() throws Exception;

	/**
	 * Counterpart of maximizeCommandWindow. It can fail in the same way.
	 */
	public void minimizeCommandWindow() throws Exception;

	/**
	 * Shows or hides matlab; like the command window calls, it may throw on failure.
	 */
	public void setVisible(boolean visible) throws Exception;

	/**
	 * Unlike every other operation here, switching debug on or off declares no checked exception.
	 */
	public void setDebug(boolean debug);

	/**
	 * Reports the debug setting that setDebug controls.
	 */
	public boolean isDebug();

}
