package it.velrotix.integration.octave.job;

import it.velrotix.integration.octave.workflow.library.OctaveNodeManager;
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

/**
 * Drives a background Octave process through its standard streams,
 * exchanging variables and commands with the Octave workspace
 */
public class Octave {
    public static final String START_STDOUT = "start_stdout#";
    public static final String START_STDERR = "start_stderr#";
    public static final String END_STDOUT = "end_stdout#";
    public static final String END_STDERR = "end_stderr#";
    
    //the stream writer and readers
    private BufferedReader outReader;
    private BufferedReader errReader;
    private PrintWriter inWriter;
    private int commandId = 0;
    
    // the current process
    private Process process;
   
    private PrintStream stdOut;
    private PrintStream stdErr;
    
    private File workingDir;
    
    /**
     *  Constructor
     */
    public Octave() throws Exception {
        this(null);
    }
    
    
    /**
     *  Constructor setting working dir
     *  @param workingDir Octave working directory
     */
    public Octave(final File workingDir) throws Exception {
        this.workingDir = workingDir;
        startProcess();
    }
    
    
    public void setStdOutput(PrintStream stdOut) {
        this.stdOut = stdOut;   
    }
    
    
    public void setStdError(PrintStream stdErr) {
        this.stdErr = stdErr;
    }
    
    
    public PrintStream getStdOutput() {
        return stdOut;
    }
    
    
    public PrintStream getStdError() {
        return stdErr;
    }
    

    /**
     * Start the background Octave process
     * @throws Exception 
     */
    private void startProcess() throws Exception {
        ProcessBuilder pb = new ProcessBuilder();
        pb.environment().putAll(System.getenv());
        pb.directory(workingDir);
        pb.command().add(OctaveNodeManager.getNodePreferences().getOctaveExecutableFile().getAbsolutePath());
        // quiet mode
        pb.command().add("-q");
 
        process = pb.start();
        // Autoflush is on, so every println sends the text buffered so far.
        inWriter= new PrintWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())), true);
        outReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
        errReader=new BufferedReader(new InputStreamReader(process.getErrorStream()));
        
        // This must run before any other command, because sendCommand calls printlasterror every
        // time. Its own execute still works because the definition precedes that call in the same
        // input.
        setPrintLastErrorFunction();
    }


    /**
     * Defines the Octave function printlasterror, used to report
     * the last error and its stack on stderr
     * @throws Exception 
     */
    private void setPrintLastErrorFunction() throws Exception {
        // This returns an empty string when lasterror holds no message, identifier or stack.
        // readStdErr then finds nothing and does not throw.
        final String fun="function stacktrace=printlasterror()\n"+
                         "  error = lasterror();\n"+
                         "  stacktrace = '';\n"+
                         "  if (length(error.message)>0)\n"+
                         "  stacktrace = strcat(stacktrace,sprintf('%s',error.message));\n"+
                         "  end\n"+
                         "  if (length(error.identifier)>0)\n"+
                         "    stacktrace = strcat(stacktrace,sprintf('\\n%s',error.identifier));\n"+
                         "  end\n"+
                         "  for i = 1:length(error.stack)\n"+                         
                         "    stack = [' file = ',error.stack(i).file,"+
                         "             ' name = ',error.stack(i).name,"+
                         "             ' line = ',num2str(error.stack(i).line),"+
                         "             ' column = ',num2str(error.stack(i).column)];\n"+
                         "    stacktrace = strcat(stacktrace,sprintf('\\n%s',stack));\n"+
                         "  end\n"+
                         "endfunction\n";
        execute(fun);
    }    
    
    
    /**
     *  Forces Octave destroy
     */
    public void kill(){
        process.destroy();
    }
    
    
    /**
     *  Stops octave execution and frees resources
     */
    public void dispose(){
        // Unlike kill, this also closes the three streams after ending the process.
        process.destroy();
        IOUtils.safeClose(outReader);
        IOUtils.safeClose(errReader);
        inWriter.close();
    }

    /**
     *  Checks process state
     *  @return <code>true</code> if octave is running
     */
    public boolean isAlive() {
        boolean alive = false;
        try {
            // exitValue throws while the process is still running, so any throw here counts as
            // alive.
            process.exitValue();
        } catch (Throwable ex) {
            alive = true;
        }
        return alive;
    }

    
    /**
     *  Retrieves a scalar (double) variable from octave workspace
     *
     *@param  name    the name of the scalar (double) variable to retrieve
     *@return         the value of the scalar (double) variable
     *@throws Exception if a variable of scalar (double) type with this name
     *                                doesn't exist in the current octave workspace
     */
    public double getScalar(String name) throws Exception {
        double[][] real=getFullMatrix(name);   
        // Only the first element of the fetched matrix is returned.
        return real[0][0];
    }
    
    
    /**
     *  Retrieve a row vector variable from octave workspace
     *
     *@param  name     the name of the vector to retrieve
     *@return          the vector as an array of doubles
     *@throws Exception if a variable of row vector (double) type with this name
     *                                doesn't exist in the current octave workspace
     */
    public double[] getVector(String name) throws Exception {
        return getMatlabVector(name);
    }
    
    
    /**
     *  Retrieves an array (2d matrix) variable from octave workspace
     *
     *@param  name    the name of the array variable to retrieve
     *@return         the value of the array variable
     *@throws Exception if a variable of matrix (double) type with this name
     *                                doesn't exist in the current octave workspace
     */
    public double[][] getArray(String name) throws Exception {
        return getFullMatrix(name);   
    }
    
    /**
     *  Retrieves a string variable from octave workspace
     *  @param name the name of the string variable to retrieve
     *  @return the value of the string variable
     * @throws Exception 
     */
    public String getString(String name) throws Exception {
        // The value is printed without a newline, so readStdOut finds it in front of the end marker
        // and returns it without a trailing "\n".
        return execute("fprintf(1,'%s',"+name+");");
    }
    

    /**
     *  Sets Octave workspace string variable
     *  @param varName    the name of the string variable in octave workspace
     *  @param value        the value to set
     *  @throws Exception if the set was not successful
     */
    public void setString(String varName, String value) throws Exception {
        // Only the value is escaped; varName is inserted as it stands.
        execute(varName+"='"+ StringUtils.escapeString(value)+"';");
    }

    
    /**
     *  Sets Octave workspace scalar (double) variable
     *  @param varName    the name of the scalar (double) variable in octave workspace
     *  @param value        the value to set
     *  @throws Exception if the set was not successful
     */
    public void setScalar(String varName, double value) throws Exception {
        putFullMatrix(varName, new double[][] {{value}});
    }

    
    /**
     *  Sets Octave workspace row vector variable
     *  @param varName    the name of the row vector variable in octave workspace
     *  @param values       the values to set
     *  @throws Exception if the set was not successful
     */
    public void setVector(String varName, double[] values) throws Exception {
        putFullMatrix(varName, new double[][]{values});
    }

    
    /**
     *  Sets Octave workspace array variable
     *  @param varName    the name of the array variable in octave workspace
     *  @param values       the values to set
     *  @throws Exception if the set was not successful
     */
    public void setArray(String varName, double[][] values) throws Exception {
        putFullMatrix(varName, values);
    }
    
    
    /**
     *  Clear a scalar or a matrix variable from Octave workspace
     *
     *@param  name     the name of the variable to clear
     *@throws Exception if the clear was not successful
     */
    public void clear(String name) throws Exception {
        execute("clear "+name+";");
    }
    
    
    /**
     *  The main function of this class.
     *  Send commands to octave and returns the associated command string result
     *
     * @param  commandString the command to send to Octave
     * @return               the result string obtained by octave if any
     * @throws Exception     if Octave reported an error on stderr
     */
    public String execute(String commandString) throws Exception {         
        // Stdout is drained up to this command's end marker before stderr is read, and both are
        // matched by the same command id.
        int id = sendCommand(commandString);
        String out = readStdOut(id);
        readStdErr(id);
        return out;
    }
    
    
    /**
     *  Writes a command to the Octave stdin, surrounded by stdout and stderr markers
     *  @param commandString the command to add
     *  @return the id of the sent command
     */
    private int sendCommand(String commandString){
        // Each command gets a fresh id, so its markers differ from those of earlier commands.
        commandId++;
        String startStdOutMarker = START_STDOUT+commandId;
        String endStdOutMarker = END_STDOUT+commandId;
        String startStdErrMarker = START_STDERR+commandId;
        String endStdErrMarker = END_STDERR+commandId;

        //clear last error flag
        inWriter.println("lasterror('reset');");  
        
        //mark start of octave stdout
        inWriter.print("fprintf(1,'\\n"+startStdOutMarker+"\\n');");
               
        //exec command, trapping exception
        inWriter.print("try, "+commandString+"; catch, end;");
        
        //mark end of octave stdout
        inWriter.println("fprintf(1,'"+endStdOutMarker+"\\n');");

        //mark start of octave stderr
        inWriter.println("fprintf(2,'\\n"+startStdErrMarker+"\\n');"); 
        
        //put error to stderr
        inWriter.println("fprintf(2,'%s',printlasterror());"); 
        
        //mark end of octave stderr
        inWriter.println("fprintf(2,'"+endStdErrMarker+"\\n');");
       
        //send
        inWriter.flush();
       
        return commandId;
    }
    
    
    
    private double[][] readMatrixFromStdOut(int commandId) throws IOException{
        String startStdOutMarker = START_STDOUT+commandId;
        String endStdOutMarker = END_STDOUT+commandId;
        
        String line;
        boolean append = false;
        int count=0;
        int rows=0;
        int cols=0;
        double [][] matrix=null;
        
        while((line = outReader.readLine()) != null){
            if (line.startsWith(startStdOutMarker)) {
                // The first two values after the start marker are size(name,1) and size(name,2),
                // printed as %.16g and truncated to int.
                rows=(int) Double.parseDouble(outReader.readLine());
                cols=(int) Double.parseDouble(outReader.readLine());
                matrix=new double [rows][cols];
                append = true;
            } else if (line.startsWith(endStdOutMarker)) {
                append = false;
                break;
            } else {
                if(append){
                    // values arrive in column-major order
                    int j = count/rows;
                    int i = count%rows;
                    count++;
                    matrix[i][j]=Double.parseDouble(line.trim().replace("Inf","Infinity"));
                }
            }            
        }
        // This stays null if the start marker never arrives before the stream ends.
        return matrix;
    }
    
    
    private String readStdOut(int commandId) throws IOException{        
        String startStdOutMarker = START_STDOUT+commandId;
        String endStdOutMarker = END_STDOUT+commandId;
        
        boolean append = false;
        StringBuffer outBuffer = new StringBuffer();
        String line;
                
        while((line = outReader.readLine()) != null){
            if (line.startsWith(startStdOutMarker)) {
                append = true;
            } else if (line.startsWith(endStdOutMarker)) {
                append = false;
                break;
            } else {
                if (!line.endsWith(endStdOutMarker)) {
                    if (append) {
                        outBuffer.append(line + "\n");
                        if(getStdOutput()!=null)
                            getStdOutput().println(line);
                    }
                } else {
                    // parts[0] is the text before the marker on that line. It is appended without
                    // a newline and is not echoed to stdOut.
                    String[] parts = line.split(endStdOutMarker);
                    if(parts.length>0)
                        outBuffer.append(parts[0]);
                    append = false;
                    break;
                }
            }          
        }
        return outBuffer.toString();
    }
    
    
    private void readStdErr(int commandId) throws Exception {        
        String startStdErrMarker = START_STDERR+commandId;
        String endStdErrMarker = END_STDERR+commandId;
        
        boolean append = false;
        StringBuffer errBuffer = new StringBuffer();
        String line;
                
        while((line = errReader.readLine()) != null){
            if (line.startsWith(startStdErrMarker)) {
                append = true;
            } else if (line.startsWith(endStdErrMarker)) {
                append = false;
                break;
            } else {
                if (!line.endsWith(endStdErrMarker)) {
                    if (append) {
                        errBuffer.append(line + "\n");
                        if(getStdError()!=null)
                            getStdError().println(line);
                    }
                } else {
                    // Same as the stdout case: text before an inline end marker is kept, without a
                    // newline.
                    String[] parts = line.split(endStdErrMarker);
                    if(parts.length>0)
                        errBuffer.append(parts[0]);
                    append = false;
                    break;
                }
            }          
        }
        // Lines before the stderr start marker are skipped, so only printlasterror output between
        // the markers can raise this exception.
        String errorString = errBuffer.toString().trim();
        if(!errorString.isEmpty()){
            throw new Exception(errorString);
        }
        
    }
    
    
    private void exist(String name) throws Exception {
        // This evaluates the bare name. An undefined variable leaves an error in lasterror, so
        // execute throws before the size query is sent.
        execute(name);
    }
    
    
    /**
     *  Gets a row vector variable from Octave workspace
     *
     *@param  name    the name of the vector variable
     *@return         the value of the vector variable
     *@throws Exception if the vector variable retrieval was not successful
     */
    private double[] getMatlabVector(String name) throws Exception {
        double[][] matrix = getFullMatrix(name);
        // A column vector is read down its rows; any other shape returns its first row.
        if (matrix.length > 1 && matrix[0].length == 1) {
            double[] column = new double[matrix.length];
            for (int i = 0; i < matrix.length; i++) column[i] = matrix[i][0];
            return column;
        }
        return matrix[0];
    }
    
    
    /**
     *  Gets a 2D matrix variable from Octave workspace
     *
     *@param  name   the name of the matrix variable
     *@return        the values of the matrix variable
     * @throws Exception if the matrix variable retrieval was not successful
     */
    private double[][] getFullMatrix(String name) throws Exception {
        //check if var exists
        exist(name);
        
        // fprintf reuses its format for every argument: rows, then cols, then every element, one
        // per line.
        String commandString = "fprintf(1,'%.16g\\n',size("+name+",1),size("+name+",2),"+name+");";
        int id = sendCommand(commandString);
        double[][] matrix = readMatrixFromStdOut(id);
        readStdErr(id);
        return matrix;
    }
    

    /**
     *  Make a matrix
     *
     *@param  name        the name in octave workspace for the matrix
     *@param  real        the value of the matrix
     *@throws Exception if set was not successful
     */
    private void putFullMatrix(String name, double[][] real) throws Exception {
        // real must have at least one row, and every row must be as long as real[0]. Columns are
        // counted from the first row only.
        execute(name+"=zeros("+real.length+","+real[0].length+");");
        for(int i =0 ;i<real.length; i++) {
            StringBuffer buffer  =new StringBuffer();
            buffer.append("[");
            for(int j =0 ; j<real[0].length; j++){
                buffer.append(String.valueOf(real[i][j]).replace("Infinity","Inf"));
                if(j<real[0].length-1) buffer.append(",");
            }
            buffer.append("]");
            // Octave indexes from 1, so Java row i becomes row i+1. One command is sent per row.
            execute(name+"("+(i+1)+",:)="+buffer+";");
        }
    }
}
