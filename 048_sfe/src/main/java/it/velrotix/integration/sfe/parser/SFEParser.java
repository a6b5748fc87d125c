/*
 * Reads a variables file line by line through one reader shared by its methods. open must run
 * first. Then parse collects an SFEInfoVariable for each non-empty line, or changeVarsValues
 * copies the file to a new one with selected values replaced. Both methods consume the same
 * reader, so running the second without a new open finds no lines left and writes an empty copy.
 * close releases the reader, and any failure surfaces as SFEParseException carrying the line being
 * handled.
 */
package it.velrotix.integration.sfe.parser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class SFEParser
{
    /**
     * file .inf from sfe introspection
     */
    private File infoFile;    
    /**
     * file description of the variables in input 
     */
    private BufferedReader macFileReader = null;
    /**
     * array that contains design variables in input
     */
    private ArrayList<SFEInfoVariable> designVariables = null;   
    
    public SFEParser (File infoFile) {
        this.infoFile = infoFile;
    }
    
    public void parse() throws SFEParseException {
        String lastLineRead = "";
        try {
            // macFileReader is null until open runs, so calling parse first throws a
            // NullPointerException, which is reported with an empty line.
            while (macFileReader.ready())
            {
                lastLineRead = macFileReader.readLine();

                // Blank lines are skipped, and any other line must hold four space-separated
                // fields or the loop stops with an exception.
                if (lastLineRead.length() > 0)
                {
                    designVariables.add(new SFEInfoVariable(lastLineRead));
                }
            }
                
        } catch (Exception e) {
            // lastLineRead still holds the line that failed, or "" if nothing was read.
            throw new SFEParseException(e, lastLineRead);
        } 
    }
    
    public void changeVarsValues(Hashtable<String,String> variables,File newDVFile ) throws SFEParseException {
       String lastLineRead = "";

       BufferedWriter dvFileWriter = null;
       String baseName;
       int lineNumbers = 0;
       try {
           dvFileWriter = new BufferedWriter(new FileWriter(newDVFile));
           
           while (macFileReader.ready())
           {
               lastLineRead = macFileReader.readLine();
               // The line counted as 0 is treated as a header and copied unchanged.
               if (lineNumbers > 0) {// not write head of file
                 SFEMacVariable macVars = new SFEMacVariable(lastLineRead);
                 // The base name is the text before the first dot, so "width.1" gives "width". A
                 // name with no dot makes indexOf return -1 and substring throw, which ends the
                 // copy.
                 baseName = macVars.getVarName().substring(0,macVars.getVarName().indexOf("."));
                 // Names missing from the map keep their original value, and a key must equal the
                 // base name exactly.
                 if (variables.containsKey(baseName)) {
                     macVars.setValue(variables.get(baseName));
                 }
                 dvFileWriter.write(macVars.toString());
              } else {                  
                  dvFileWriter.write(lastLineRead);
              }
               // newLine writes the platform line separator, so line endings can differ from those
               // of the source file.
               dvFileWriter.newLine();
               lineNumbers++;
           }
           dvFileWriter.flush();
               
       } catch (Exception e) {
           throw new SFEParseException(e, lastLineRead);
       } finally {
            if (dvFileWriter != null) {
                 try {
                    // Close errors are ignored here, so they cannot replace the exception raised
                    // in the try block.
                    dvFileWriter.close();
                 } catch (IOException ioException) {
                }
            }
        }
   }
    
    
    public void open() throws Exception {
        // The list is replaced before the reader is reopened, so each open discards earlier
        // results, and the close call releases any reader from a previous open.
        this.designVariables = new ArrayList<SFEInfoVariable>();            
        close();
        this.macFileReader = new BufferedReader(new FileReader(this.infoFile));
    }

    public void close() {
        try {
            if (this.macFileReader != null) {
                this.macFileReader.close();
            }
        } catch (Exception e) {
            // Close failures are only printed and are never passed to the caller.
            e.printStackTrace();            
        }
    }
    
    /**
     * @return the infoVariables
     */
    public ArrayList<SFEInfoVariable> getInfoVariables() {
        return this.designVariables;
    }
}
