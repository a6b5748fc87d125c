/*
 * Drives a MATLAB process started with -nosplash, talking to it over its stdin, stdout and stderr
 * pipes. sendCommand wraps each command in marker lines numbered by a shared counter. The readers
 * skip lines until they reach those markers, which lets them pick one command's reply out of the
 * continuous streams. execute reads the stdout segment and then the stderr segment, turning any
 * MATLAB error message into an Exception. Numeric variables travel as text: they are written row
 * by row as literals and read back through fprintf in column-major order.
 */
package it.velrotix.integration.matlab.job.unix;

import it.velrotix.integration.matlab.job.Matlab;
import it.velrotix.util.IOUtils;
import it.velrotix.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;

public class MatlabUnix implements Matlab {
	
	/**
	 * The id appended to each marker keeps a reply from being matched to a different command.
	 */
	private static final String START_STDOUT="start_stdout#";
	private static final String START_STDERR="start_stderr#";			
	private static final String END_STDOUT="end_stdout#";
	private static final String END_STDERR="end_stderr#";
	/*
	 * Operations and fields
	 */			
	private BufferedReader outReader;
	private BufferedReader errReader;
	private PrintWriter inWriter;
	private int commandId=0;
	private Process process;
	private boolean isDebug=false;	
	
	/**
	 * Commands are sent as soon as the process starts, with no wait for a prompt; the readers skip
	 * whatever MATLAB prints before the first marker.
	 */
	public MatlabUnix(File executable) throws Exception {
		ProcessBuilder pb = new ProcessBuilder();
		pb.command().add(executable.getAbsolutePath());
		pb.command().add("-nosplash");			
		process = pb.start();
		// The writer is set to auto-flush, and sendCommand also flushes explicitly after each
		// command.
		inWriter = new PrintWriter( new BufferedWriter(
				new OutputStreamWriter( process.getOutputStream() ) ), true );
		outReader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
		errReader = new BufferedReader( new InputStreamReader( process.getErrorStream() ) );	
	}				
	
	
	@Override
	public boolean isDebug() {
		return isDebug;
	}

	@Override
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	@Override
	public void kill() {
		if (process != null)
			this.process.destroy();	
	}

	@Override
	public void dispose() {
		process.destroy();
		IOUtils.safeClose(outReader);
		IOUtils.safeClose(errReader);
		inWriter.close();
	}

	/*
	 * Unsupported invisible operations
	 */
	@Override
	public void setVisible(boolean visible) throws Exception {}
	@Override
	public void maximizeCommandWindow() throws Exception {}
	@Override
	public void minimizeCommandWindow() throws Exception {}
	
	/* 
	 * Variable getters
	 */
	@Override
	public double getScalar(String name) throws Exception {
		double[][] real = getFullMatrix(name);
		// Returns element (1,1) of the MATLAB variable; any further elements are ignored.
		return real[0][0];
	}
	@Override
	public double[] getVector(String name) throws Exception {
		double[][] matrix = getFullMatrix(name);
		// A column vector is read down its rows; any other shape returns its first row.
		if (matrix.length > 1 && matrix[0].length == 1) {
			double[] column = new double[matrix.length];
			for (int i = 0; i < matrix.length; i++)
				column[i] = matrix[i][0];
			return column;
		}
		return matrix[0];
	}
	@Override
	public double[][] getArray(String name) throws Exception {
		return getFullMatrix(name);		
	}
	@Override
	public String getString(String name) throws Exception {
		// Printed without a newline, so readStdOut finds the value in front of the end marker and
		// returns it without a trailing "\n".
		return execute("fprintf(1,'%s'," + name + ");");
	}
			
	/*
	 * Variable setters
	 */
	@Override
	public void setString(String varName, String value) throws Exception {
		execute(varName+"='"+StringUtils.escapeString(value)+"';");
	}
	@Override
	public void setScalar(String varName, double value) throws Exception {
		// Both the scalar and the vector setters go through putFullMatrix; a vector becomes a 1×n
		// row.
		putFullMatrix(varName, new double[][] {{value}});
	}
	@Override
	public void setVector(String varName, double[] values) throws Exception {
		putFullMatrix(varName, new double[][] {values});
	}
	@Override
	public void setArray(String varName, double[][] values) throws Exception {
		putFullMatrix(varName, values);		
	}
	
	
	/*
	 * String execution
	 */	
	@Override
	public String execute(String commandString) throws Exception {
		return execute(commandString, null);
	}
	
	@Override
	public String execute(String commandString, PrintStream stream) throws Exception {
		int id = sendCommand(commandString);
		// stdout is read to its end marker before stderr is read, matching the order in which the
		// wrapped command prints them.
		String out = readStdOut(id);
		if (isDebug && !out.isEmpty())
			System.out.println(out);
		if (stream != null && !out.isEmpty())
			stream.println(out);
		// readStdErr throws with MATLAB's error text, so a failed command surfaces as an Exception
		// after its stdout has already been read and echoed.
		String err = readStdErr(id);		
		if (!err.isEmpty())
			System.err.println(err);
		return out;
	}
		
	private int sendCommand(String commandString) {
		commandId++;		
		
		String startStdOutMarker=START_STDOUT+commandId;
		String endStdOutMarker=END_STDOUT+commandId;
		
		String startStdErrMarker=START_STDERR+commandId;
		String endStdErrMarker=END_STDERR+commandId;		
		
		// Resetting lasterror first means the message printed afterwards is empty unless this
		// command failed.
		inWriter.println("lasterror('reset');");
		// print rather than println places the start marker, the try-wrapped command and the end
		// marker on one input line. The leading newline makes the start marker begin its own
		// output line.
		inWriter.print("fprintf(1,'\\n"+startStdOutMarker+"\\n');");		
		// The catch swallows the error so both end markers are still printed; the error comes back
		// through lasterror instead.
		inWriter.print("try, "+commandString+"; catch, end;");		
		inWriter.println("fprintf(1,'"+endStdOutMarker+"\\n');");			
		inWriter.println("fprintf(2,'\\n"+startStdErrMarker+"\\n');");		
		// lasterror with no output assigns ans, and its message field goes to stderr between the
		// markers.
		inWriter.println("lasterror;fprintf(2,'%s',ans.message);");		
		inWriter.println("fprintf(2,'"+endStdErrMarker+"\\n');");
		inWriter.flush();

		return commandId;		
	}
	
	private double[][] readMatrixFromStdOut(int commandId) throws IOException{
		
		String startStdOutMarker=START_STDOUT + commandId;
		String endStdOutMarker=END_STDOUT + commandId;
		boolean append=false;
		int count=0;

		double[][] matrix = null;
		int rows=0,cols=0;
		String line;
		while((line = outReader.readLine())!=null){
			if (line.startsWith(startStdOutMarker)){
				//start
				rows=(int)Double.parseDouble(outReader.readLine());
				cols=(int)Double.parseDouble(outReader.readLine());
				matrix=new double[rows][cols];
				append=true;
			}else if (line.startsWith(endStdOutMarker)){
				//end
				append=false;
				break;
			}else if (append) {
				// fprintf emits elements column-major. For a 2×2 [1 2;3 4] the lines are 1,3,2,4,
				// and count 0..3 maps to (0,0),(1,0),(0,1),(1,1).
				int j = count / rows;
				int i = count % rows;
				count++;			        				
				// MATLAB prints Inf, which parseDouble does not accept, so it is rewritten as
				// Infinity; -Inf becomes -Infinity.
				matrix[i][j]=Double.parseDouble(line.replace("Inf", "Infinity"));
			}							
		}				
		// Stays null if the stream ends before the start marker appears.
		return matrix;
	}
	
	private String readStdOut(int commandId) throws IOException{						
		
		String startStdOutMarker=START_STDOUT + commandId;
		String endStdOutMarker=END_STDOUT + commandId;
		StringBuffer outBuffer=new StringBuffer();
		boolean append=false;
		String line;
		while((line = outReader.readLine())!=null){
			if (line.startsWith(startStdOutMarker)){
				//start
				append=true;
			}else if (line.startsWith(endStdOutMarker)){
				//end
				append=false;
				break;
			}else if (line.endsWith(endStdOutMarker)){					
				//end marker at the end of the last output line
				String[] parts = line.split(endStdOutMarker);
				if (parts.length>0)
					outBuffer.append(parts[0]);
				append=false;
				break;								
			}else if (append) {
				outBuffer.append(line+"\n");
			}							
		}				
		return outBuffer.toString();
	}
	
	private String readStdErr(int commandId) throws Exception{		
		
		String startStdErrMarker=START_STDERR + commandId;
		String endStdErrMarker=END_STDERR + commandId;
		StringBuffer errBuffer=new StringBuffer();
		boolean append=false;
		String line;
		while((line = errReader.readLine())!=null){
			if (line.startsWith(startStdErrMarker)){
				//start
				append=true;
			}else if (line.startsWith(endStdErrMarker)){
				//end
				append=false;
				break;
			}else if (line.endsWith(endStdErrMarker)){					
				//end marker at the end of the last error line
				String[] parts = line.split(endStdErrMarker);
				if (parts.length>0)
					errBuffer.append(parts[0]);
				append=false;
				break;							
			}else if (append) {
				errBuffer.append(line+"\n");
			}							
		}		
		// Whitespace-only stderr counts as no error.
		String errorString=errBuffer.toString().trim();
		if (!errorString.isEmpty())
			throw new Exception(errorString);
		return errorString;
	}
	
	private int exist(String name) throws Exception {
		// Evaluating the bare name raises a MATLAB error, thrown by readStdErr, when the name is
		// undefined, before the size query is sent.
		execute(name);
		return 1;
	}
	
	private double[][] getFullMatrix(String name) throws Exception {		

		exist(name);

		// %.16g prints enough digits to round-trip a double; each value goes on its own line.
		String commandString="fprintf(1,'%.16g\\n',size(" + name + ",1),size(" +  name + ",2)," + 
					name + ");";

		int id = sendCommand(commandString);			
		double[][] matrix = readMatrixFromStdOut(id);
		readStdErr(id);
		return matrix;
	}

	private void putFullMatrix(String name, double[][] real) throws Exception {
		// zeros fixes the size first; every row then uses the first row's length as its column
		// count.
		execute(name + "=zeros(" + real.length + "," + real[0].length + ");");
		for (int i=0;i<real.length;i++) {

			StringBuffer buffer = new StringBuffer();
			buffer.append("[");

			for (int j=0;j<real[0].length;j++) {		
				// Java's Infinity is written as MATLAB's Inf. For {{1, Infinity}} the commands are
				// x=zeros(1,2); then x(1,:)=[1.0,Inf];
				buffer.append(String.valueOf(real[i][j]).replace("Infinity", "Inf"));
				if (j<real[0].length-1)
					buffer.append(",");
			}			

			buffer.append("]");

			execute(name+"("+(i+1)+",:)="+buffer+";");				
		}
	}
}
