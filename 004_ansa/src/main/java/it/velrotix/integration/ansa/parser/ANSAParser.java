package it.velrotix.integration.ansa.parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads ANSA ".dv" design variable files and writes copies with new values. open() must be called
 * before parse() or changeVarsValues().
 */
public class ANSAParser {

    private File dvFile;
    private BufferedReader dvFileReader = null;
    private ArrayList<ANSADesignVariable >designVariables = null;
	
	public ANSAParser(File dvFile) {
            this.dvFile = dvFile;
    }
	
    /**
     * Parses the design variable file, collecting one design variable for each non-comment line.
     *
     * @throws ParseException if a line cannot be read or parsed
     */
	public void parse() throws ParseException {
            String lastLineRead = "";
            
        try{
            while (dvFileReader.ready()){
                lastLineRead = dvFileReader.readLine();
                // Lines starting with '#' are skipped; every other line, blank ones included, must
                // parse as a variable or the whole parse fails.
                if (!lastLineRead.startsWith("#")){ //filtering possible comment lines
                    designVariables.add(new ANSADesignVariable(lastLineRead));
                }
            }
        }catch (Exception e) {
            // The last line read is the one that failed, so it is kept in the exception.
            throw new ParseException(e, lastLineRead);
        }
    }

    /**
     * Shares the reader with parse(); after one open() whichever runs second sees only the lines
     * left. Names not in the table keep their value.
     */
    public void changeVarsValues(Hashtable<String, String> variables, File newDVFile) throws ParseException{
        String lastLineRead = "";
        
        BufferedWriter dvFileWriter = null;

        try {
            dvFileWriter = new BufferedWriter(new FileWriter(newDVFile));
            while (dvFileReader.ready()) {
                lastLineRead = dvFileReader.readLine();
                if (!lastLineRead.startsWith("#")) { //filtering possible comment lines

                    ANSADesignVariable variable = new ANSADesignVariable(lastLineRead);
                    if (variables.containsKey(variable.getVariableName())) {
                        variable.setValue(variables.get(variable.getVariableName()));
                    }
                    dvFileWriter.write(variable.toString());
                } else {
                    // Comment lines are copied verbatim.
                    dvFileWriter.write(lastLineRead);
                }
                // Line breaks use the platform separator, not the one in the source file.
                dvFileWriter.newLine();
            }
            dvFileWriter.close();
            dvFileWriter = null;
        }
        catch (Exception e) {
            throw new ParseException(e, lastLineRead);
        }
        finally{
            // The writer is closed even on failure; a close error is dropped so it does not
            // replace the ParseException.
            if(dvFileWriter != null){
                try {
                    dvFileWriter.close();
                } catch (IOException e) {}
            }
        }
    }
    /**
     * Open the stream used to read from the file and get the designVariables.
     * @throws Exception if any error happen
     */
    public void open() throws Exception{
        // Each open() starts a fresh, empty variable list.
        designVariables = new ArrayList<>();
        dvFileReader = new BufferedReader(new FileReader(dvFile));
    }

    /**
     * Close and release all resource used to read from the ".dv" file
     */
    public void close(){
        try {
            if(dvFileReader != null){
                dvFileReader.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ANSADesignVariable> getDesignVariables() {
        return designVariables;
    }
}
