/*
 * Runs a user PowerShell script as a job and moves port values into and out of it. The job calls
 * init to make the temp dir, then setup for local paths and the temp script and output files, then
 * start. start writes a generated script, launches it through Win32Process, polls until it ends,
 * reads the outputs, and deletes the temp files whether or not a step threw. The generated script
 * sets each input port as a constant PowerShell variable and appends the user's script. It then
 * writes each output variable to an XML Properties file, which getOutputValues loads back into the
 * output ports. performTest offers a shell-existence check and a run of a bundled test script.
 */
package it.velrotix.integration.powershell.job;

import it.velrotix.integration.powershell.workflow.library.PowerShellNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class PowerShellIntegration extends IntegrationJob<PowerShellJobBean> {

    private static final String POWERSHELL_SHELL_LABEL =
        PowerShellNodeManager.getString("powershell.job.shell");

    /**
     * Resolved once when the class loads. It may be null, which getCommands and checkExist both
     * report as file-not-found.
     */
    private static final File POWERSHELL_SHELL =
            Resources.getGlobalFile(POWERSHELL_SHELL_LABEL);
    
    private static final String POWERSHELL_SCRIPT_TEST_LABEL =
            PowerShellNodeManager.getString("powershell.test.script");

    
    
  private static final String SCRIPT_PREFIX  =
        PowerShellNodeManager.getString("powershell.job.script.name.prefix");

  private static final String SCRIPT_SUFFIX  =
        PowerShellNodeManager.getString("powershell.job.script.name.suffix");

  private static final String OUTFILE_PREFIX  =
          PowerShellNodeManager.getString("powershell.job.outfile.name.prefix");

  private static final String OUTFILE_SUFFIX  =
          PowerShellNodeManager.getString("powershell.job.outfile.name.suffix");


    
    private static final String UNSUPPORTED_INPUT_VALUE =
            PowerShellNodeManager.getString("powershell.error.unsupported.input");

    private static final String UNSUPPORTED_OUTPUT_VALUE =
            PowerShellNodeManager.getString("powershell.error.unsupported.output");

    private static final String NO_INPUT_VALUE =
            PowerShellNodeManager.getString("powershell.error.script.noinputvalue");

    private static final String NO_OUTPUT_VALUE =
            PowerShellNodeManager.getString("powershell.error.script.nooutputvalue");
    
    private static final String FILE_NOT_FOUND =
            PowerShellNodeManager.getString("powershell.error.file.not.found");

    private static final String CANNOT_WRITE_SCRIPT =
            PowerShellNodeManager.getString("powershell.error.script.cannotwritescript");
 

    /**
     * Set by launch. kill, isProcessDone, dispose and cleanUp all act on it.
     */
    private Win32Process w32process;		
    private File jobLogDir;
    private File jobDir;
    private File scriptFile;
    private File outputFile;
    /**
     * Standard output and error go to files in the job log directory under the server's standard
     * names, and checkVersion reads them back.
     */
    private File stdOut;
    private File stdErr;


    public void init() throws Exception {
        // Really only specific temp dir
        createTempDir();
    }

    public void setup() throws Exception {
        // convert to local file names
        jobLogDir = resolve(getJobBean().getJobLogDir());
        jobDir = resolve(getJobBean().getJobDir());
        
        // Relies on init having run first, since both temp files are created in the directory init
        // made.
        scriptFile = File.createTempFile(SCRIPT_PREFIX, SCRIPT_SUFFIX, getTempDir());
        // deleteOnExit is only a fallback; cleanUp deletes both files at the end of start or
        // checkVersion.
        scriptFile.deleteOnExit();
        
        outputFile = File.createTempFile(OUTFILE_PREFIX, OUTFILE_SUFFIX, getTempDir());
        outputFile.deleteOnExit();
        
        // Streams Bindings
        stdOut = new File(jobLogDir, IntegrationServer.STDOUT_FILENAME);
        stdErr = new File(jobLogDir, IntegrationServer.STDERR_FILENAME);
    }

    public int start() throws Exception {
        try {
        	// The order matters: the script must be on disk before launch, and outputs can only be
        	// read after the process has ended and written the output file.
        	setScriptFile();        	
        	launch();
            waitProcess();
            getOutputValues();
            return 0;
        } finally {
            // Runs on success and on failure, so the temp files are removed even when a step
            // threw.
            cleanUp();
        }
    }
    
    public void kill() {
        try {
        	w32process.kill();
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    public void dispose() {
    	if (w32process!=null) {
    		w32process.cleanUp();
    	}
    }
    
    public boolean isAlive() {
        return true;
    }
    
    /**
     * The null checks let this run even if setup or launch never completed. The results of
     * File.delete are ignored.
     */
    private void cleanUp() {
    	if (w32process!=null) {    		
    		w32process.cleanUp();
    	}
    	// Remove any temporary files
    	if (scriptFile!=null) {
    		scriptFile.delete();
    	}
    	
        if (outputFile!=null) {
        	outputFile.delete();
        }

    }

    public void waitProcess() throws Exception {
          // Polls every 10 ms with no timeout of its own. The wait ends only when Win32Process
          // reports done, or when the thread is interrupted and Thread.sleep throws.
          while (!isProcessDone()) {
                Thread.sleep(10); // Wait a bit
            }
        }


    public boolean isProcessDone() throws Exception {
    	return w32process.isDone();
    }
    

    private void launch() throws Exception {
        ProcessBuilder process = new ProcessBuilder();
        // setup command / environment / workdir
        process.command(getCommands());
        // Copies this JVM's environment into the child. ProcessBuilder's environment already
        // starts as that same copy, so the child sees the parent environment.
        process.environment().putAll(getEnvironment());
        process.directory(jobDir);
    	
        // CREATE_NO_WINDOW | CREATE_BREAKAWAY_FROM_JOB | CREATE_NEW_PROCESS_GROUP, with the node's priority class
        int flags = 150995456 | getJobBean().getPriority();
    	
        w32process = new Win32Process(process, stdOut, stdErr, flags, true);
        int result=w32process.launch();
        // A result of 0 only prints a warning, and the job still goes on.
        if (result==0) {
    	    System.err.println("The cmd process isn't started in the process JOB: timeout and kill may not function properly.");  
        }
    }

   
    /**
     * Doubles every backslash, so a\b becomes a\\b. Text with no backslash is returned unchanged.
     */
    public static String escapeVar( String text) {
    	if (text.indexOf('\\')>=0) {
    		StringBuffer sb=new StringBuffer();
    		int i=0,l=0;
    		try {
    		// Each pass copies the text up to the next backslash, appends two backslashes, and
    		// resumes just after it.
    		while ((l=text.indexOf('\\',i))>=0) {
    			sb.append(text.substring(i,l));
    			sb.append('\\');
    			sb.append('\\');
    			i=l+1;
    		}	
    		sb.append(text.substring(i));
    		} catch (Exception ex) { }
    		sb.trimToSize();
    		return sb.toString();
    	}    	
    	return text;    	
    }
  
    
    private Hashtable<String, String> getEnvironment() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // Main processes only
        env.putAll(System.getenv());
        return env;
    }

    /**
     * Writes one constant-variable line. A null name skips it, so the id, user and project
     * variables appear only when the node names them. For example, name x with value O'Neil gives
     * set-variable -name x -value 'O''Neil' -option constant.
     */
    private void setVariable(StringBuffer sb,String name,Object value ) {
    	// single-quoted literal so the value is never expanded; quote characters are doubled
    	if (name!=null) sb.append("set-variable -name "+name+" -value '"+value.toString().replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0")+"' -option constant\n");
    }
    
    /**
     * Builds the whole script text in order (input variables, the id, user and project variables,
     * the user's script, then the output writer) and saves it to scriptFile.
     */
    private void setScriptFile() throws Exception {
    	StringBuffer sb=new StringBuffer();
    	
    	// Pick up input values
        for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
                // Every input port is cast to NamePort, and its name becomes the PowerShell
                // variable name.
                NamePort stringPort = (NamePort) dataPort;
                String variableName = stringPort.getName();
                Class<?> valueType = stringPort.getDataClass();
                Object value = getJobBean().getInputPorts().get(dataPort);
                // A missing input value fails the job before anything is launched.
                if (value == null) {
                    throw new Exception(String.format(NO_INPUT_VALUE, variableName));
                }
                // handle supported types
                if (valueType == Double.class || valueType == String.class) {
                	setVariable(sb,variableName,value);
                } else {
                    throw new Exception(String.format(UNSUPPORTED_INPUT_VALUE, variableName, valueType.getName()));
                }
            }

            // setup runid if specified
        
            setVariable(sb,getJobBean().getIdVar(),getJobBean().getDesignId());
            // setup user if specified
          
            setVariable(sb,getJobBean().getUserVar(),getJobBean().getUserName());
            // setup project if specified
            
            setVariable(sb,getJobBean().getPrjVar(),getJobBean().getProjectName());
            
        // Script body
        	sb.append("\n");
        	// The user's script follows the variable definitions so it can read them, and precedes
        	// the output writer so the outputs hold its final values. Because of -option constant,
        	// it cannot reassign the inputs.
        	File originalScriptFile = resolve(getJobBean().getScriptFile());        
        	sb.append(IOUtils.stringFromFile(originalScriptFile,""));
        	sb.append('\n');
        // Script Finalization     	
        	// Add function for encoding values
        	
        	sb.append('\n');
        	sb.append("function velrotix_encoder\n");
        	sb.append("{\n");
        	sb.append(" $text = $args[0]\n");
        	sb.append(" $result = \"\"\n");
        	sb.append(" for ($i = 0; $i -lt $text.length; $i++){\n");        	
        	sb.append(" $ch = [int][char] $text.substring($i,1)\n");
        	// Characters at or below 32, at or above 125, and the characters " ' < > & become
        	// numeric entities, so a<b becomes a&#60;b. This keeps names and values valid inside
        	// XML text and single-quoted attributes.
        	sb.append(" if ( ($ch -le 32) -or ($ch -ge 125) -or ($ch -eq 34) -or ($ch -eq [int][char]\"'\") -or ($ch -eq [int][char]\"<\") -or ($ch -eq [int][char]\">\") -or ($ch -eq [int][char]\"&\"))\n");
        	sb.append(" {\n");
        	sb.append("   $result = $result + \"&#\" + $ch + \";\"\n");
        	sb.append("  }\n");
        	sb.append("  else\n");
        	sb.append("  {\n");
        	sb.append("   $result = $result + [char]$ch\n");
        	sb.append("  }\n");
        	sb.append(" }\n");
        	sb.append(" return $result\n");
        	sb.append("}\n");
        	sb.append("\n");
        	// Writes the output file through Scripting.FileSystemObject. CreateTextFile gets
        	// overwrite true and unicode false, so it replaces the empty temp file that setup
        	// created.
        	sb.append("$VELROTIX_FSO = New-Object -ComObject Scripting.FileSystemObject\n");
        	sb.append("$file = $VELROTIX_FSO.CreateTextFile(\""+outputFile.getCanonicalPath()+"\",$true,$false)\n");
        	// The DOCTYPE and the properties/entry layout are the XML form that
        	// Properties.loadFromXML reads in getOutputValues.
        	sb.append("$file.WriteLine(\"<!DOCTYPE properties SYSTEM 'http://java.sun.com/dtd/properties.dtd'>\")\n");        	
        	sb.append("$file.WriteLine(\"<properties>\")\n");        	
        	// Save out values
        	for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
             NamePort stringPort = (NamePort) dataPort;
             String variableName = stringPort.getName();
             Class<?> valueType = stringPort.getDataClass();        	                
   	         // handle supported types
             sb.append("$varName = velrotix_encoder \""+variableName+"\"\n");
        	 sb.append("$file.Write(\"<entry key='$varName'>\")\n");
   	         // Doubles are written through PowerShell string expansion, without encoding, and read
   	         // back with Double.valueOf. Any other type goes through the encoder and is later read
   	         // as a String or rejected.
   	         if (valueType == Double.class) {
        	 		sb.append("$file.Write(\"$"+variableName+"\")\n");
             } else {
                  sb.append("$value = velrotix_encoder $"+variableName+"\n");        	 		
                  sb.append("$file.Write($value)\n");
   	         }
   	         sb.append("$file.WriteLine(\"</entry>\")\n");
            }
        	sb.append("$file.WriteLine(\"</properties>\")\n");        	
        	sb.append("$file.Close()\n");
        
        sb.trimToSize();    
    	
        try {
        	IOUtils.saveToFile(sb.toString(), scriptFile);
        } catch (IOException ex) {
            // Wraps the write failure with the script path and keeps the original exception as its
            // cause.
            throw new Exception(String.format(CANNOT_WRITE_SCRIPT, scriptFile.getCanonicalFile()), ex);
        }
    }
   
	
    /**
     * Builds the command line powershell -File <script>. The shell checks match checkExist, so a
     * missing interpreter fails before launch.
     */
    private List<String> getCommands() throws Exception {
    	ArrayList<String> cmdArgs = new ArrayList<String>();
        // invoke interpreter with the script file, i.e. powershell <scriptfile>
    	
        if (POWERSHELL_SHELL == null) {
           throw new Exception(String.format(FILE_NOT_FOUND, POWERSHELL_SHELL_LABEL));
        }
        if (!POWERSHELL_SHELL.exists()) {
        	throw new Exception(String.format(FILE_NOT_FOUND, POWERSHELL_SHELL.getCanonicalPath()));
        }
        cmdArgs.add(POWERSHELL_SHELL.getCanonicalPath());
        cmdArgs.add("-File");
        cmdArgs.add(scriptFile.getCanonicalPath());
    	
        return cmdArgs;
    }

  

     
    private void getOutputValues() throws Exception  {
    	
    	// The output file exists from setup with length 0, so a length of 0 here means the output
    	// writer never ran. The output ports are then left untouched and no missing-value error is
    	// raised.
    	if (outputFile.length()==0)
    		return;
    	
         	Properties properties = new Properties();
         	BufferedInputStream bis = new BufferedInputStream(new FileInputStream(outputFile));

             try {
            	 // loadFromXML decodes the numeric entities written by velrotix_encoder back into
            	 // the original characters.
            	 properties.loadFromXML(bis); // Saved in XML format
             } finally {
                 IOUtils.safeClose(bis);
             }  
     	
    	for (DataPort dataPort : getJobBean().getOutputPorts().keySet()) {
            NamePort stringPort = (NamePort) dataPort;
            String variableName = stringPort.getName();
            Class<?> valueType = stringPort.getDataClass();        	
            String stringValue= properties.getProperty(variableName);
            // Every output port must have an entry, and a single missing key fails the whole job.
            if (stringValue == null) {
                throw new Exception(String.format(NO_OUTPUT_VALUE, variableName));
            }
            
            // Double.valueOf throws NumberFormatException if the script left a non-numeric value
            // in a Double port.
            if (valueType == Double.class) {
            	getJobBean().getOutputPorts().put(stringPort, Double.valueOf(stringValue));                    
            } else if (valueType == String.class) {
            	getJobBean().getOutputPorts().put(stringPort, stringValue);
            } else {
                throw new Exception(String.format(UNSUPPORTED_OUTPUT_VALUE, variableName, valueType.getName()));
            }
        }
    }

    
	/**
	 * Steps 0 and 1 are the only valid ones; any other step throws IllegalArgumentException.
	 */
	public String performTest(int step) throws Exception {
			switch (step) {
			case 0:
				return checkExist();
			case 1:
				return checkVersion();
			default:
				throw new IllegalArgumentException("No such test");
			}
	}
	
	/**
	 * Returns the shell's canonical path when it exists. Otherwise it throws, naming the label
	 * when the file is null and the path when it is missing.
	 */
	private String checkExist() throws Exception {
        if (POWERSHELL_SHELL == null) {
           throw new Exception(String.format(FILE_NOT_FOUND, POWERSHELL_SHELL_LABEL));
        }
        if (!POWERSHELL_SHELL.exists()) {
        	throw new Exception(String.format(FILE_NOT_FOUND, POWERSHELL_SHELL.getCanonicalPath()));
        }
		return POWERSHELL_SHELL.getCanonicalPath();
	}
	
	private String checkVersion() throws Exception {
        
    	// Overwrites scriptFile with the bundled test script, so setup must already have created
    	// scriptFile. No input or output variables are added.
    	IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(POWERSHELL_SCRIPT_TEST_LABEL), scriptFile);
		try {
			launch();
			waitProcess();
			// The result is the whole standard output followed by standard error, read after the
			// process ends. cleanUp then deletes the temp files.
			return IOUtils.stringFromFile(stdOut,"")+IOUtils.stringFromFile(stdErr,"");
		} finally {
			cleanUp();
		}
	}   
}
