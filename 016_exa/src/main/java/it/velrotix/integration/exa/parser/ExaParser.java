/*
 * Reads three kinds of EXA text output into lists of variables: two input-variable files, parsed
 * line by line into ExaInputVariable objects, and CSV files whose lines after the first become
 * ExaOutputVariable objects. Each kind follows the same call order: an open method creates the
 * reader and a fresh list, the matching parse method fills that list, and the getter hands it out.
 * Open and read failures are logged rather than thrown, so callers get a null, empty or partial
 * list instead of an exception. The readers stay open between these steps and are released
 * together by a single close call.
 */
package it.velrotix.integration.exa.parser;

import it.velrotix.integration.exa.workflow.library.ExaNodeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This Class allows to open/parse/read POWERDELTA, POWERCASE
 * and POWERINSIGHTX.csv files of an EXA job
 * in order to extract input and output variables
 *
 */
public class ExaParser {
    
    // ------------- Error messages and labels -------------
    private static final String POWERDELTA =               ExaNodeManager.getString("exa.label.tool.powerdelta");
    /**
     * Labels and messages are looked up through ExaNodeManager once, when the class is loaded, and
     * are used only to build log entries.
     */
    private static final String POWERCASE =                ExaNodeManager.getString("exa.label.tool.powercase");
    private static final String POWERINSIGHT =             ExaNodeManager.getString("exa.label.tool.powerinsight");
    private static final String READ_LINE_ERROR =          ExaNodeManager.getString("exa.error.read.line");
    private static final String OPEN_FILE_ERROR =          ExaNodeManager.getString("exa.error.open.file");
    private static final String CLOSE_BUFFERED_READER_ERROR = ExaNodeManager.getString("exa.error.close.reader");
    private static final String NO_CORRECT_VARIABLE_ERROR = ExaNodeManager.getString("exa.error.no.correct.variable");
    private static final String FILE =                     ExaNodeManager.getString("exa.error.file");

    /**
     * The files are kept so that the parse methods can name them in their log messages.
     */
    private File powerDeltaFile;
    private File powerCaseFile;
    private File powerInsightFile;
    /**
     * Each list is null until its open method succeeds; a later open replaces it with a new empty
     * list, dropping what an earlier parse collected.
     */
    private List<ExaInputVariable> powerDeltaVariables;
    private List<ExaInputVariable> powerCaseVariables;
    private List<ExaOutputVariable> powerInsightVariables;
    /**
     * The readers are shared by the open, parse and close methods; each parse method does nothing
     * while its reader is null.
     */
    private BufferedReader deltaReader;
    private BufferedReader caseReader;
    private BufferedReader insightReader;
    
    private static final Logger LOGGER = Logger.getLogger(ExaParser.class.getName());
    
    /**
     * Constructor
     */
    public ExaParser() {
    }
    
    /**
     * Open a POWERDELTA file in order to read/parse it.
     * @param powerDeltaFile, POWERDELTA text file
     * 
     */
    public void openDelta(File powerDeltaFile) {
        this.powerDeltaFile = powerDeltaFile;
        try {
            deltaReader = new BufferedReader(new FileReader(powerDeltaFile));
            powerDeltaVariables = new ArrayList<ExaInputVariable>();
        } catch (FileNotFoundException ex) {
            // The exception is logged, not rethrown, so the reader and list keep whatever they
            // held before (null on a first call).
            LOGGER.log(Level.SEVERE, OPEN_FILE_ERROR + " " + POWERDELTA +
                " " + FILE + " " +
                powerDeltaFile.getPath(), ex);
        }
    }
    
    /**
     * Open a POWERCASE file in order to read/parse it.
     * @param powerCaseFile, POWERCASE text file
     * 
     */
    public void openCase(File powerCaseFile) {
        this.powerCaseFile = powerCaseFile;
        try {
            caseReader = new BufferedReader(new FileReader(powerCaseFile));
            powerCaseVariables = new ArrayList<ExaInputVariable>();
        } catch (FileNotFoundException ex) {
            // As in openDelta, a missing file is only logged and the reader and list are left
            // unchanged.
            LOGGER.log(Level.SEVERE, OPEN_FILE_ERROR + " " + POWERCASE +
                " " + FILE + " " +
                powerCaseFile.getPath(), ex);
        }
    }

    /**
     * Open a POWERINSIGHTX csv file in order to read/parse it.
     * @param powerInsightFile, POWERINSIGHTX csv file
     * 
     */
    public void openInsight(File powerInsightFile) {
        this.powerInsightFile = powerInsightFile;
        try {
            insightReader = new BufferedReader(new FileReader(powerInsightFile));
            // A new list for every call keeps the variables of one CSV file apart from those of a
            // file opened earlier on the same parser.
            powerInsightVariables = new ArrayList<ExaOutputVariable>();
        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, OPEN_FILE_ERROR + " " + POWERINSIGHT +
                " " + FILE + " " +
                powerInsightFile.getPath(), ex);
        }
    }    
    
    /**
     * Parse POWERDELTA previously opened
     */
    public void parseDelta() {
        if (deltaReader != null) {
            try {                
                // Reading stops as soon as ready() reports that no more input is immediately
                // available.
                while (deltaReader.ready()) {
                    String newLineRead = deltaReader.readLine();
                    // Blank lines are skipped. Any other line must split on commas into exactly
                    // five fields, with numbers in the second to fourth, e.g. "speed, 0.0, 10.0,
                    // 5.0, real".
                    if (!newLineRead.isEmpty()) {
                        try {
                            ExaInputVariable inputVariable = new ExaInputVariable(newLineRead);
                            powerDeltaVariables.add(inputVariable);
                        } catch (Exception ex) {
                            // A malformed line, whether it has the wrong field count or an
                            // unparsable number, is logged at FINE with the file name and skipped,
                            // so one bad line does not stop the rest of the file.
                            LOGGER.log(Level.FINE, powerDeltaFile.getName() + ": " 
                                + ex.getMessage() + NO_CORRECT_VARIABLE_ERROR, ex);
                        }
                    }
                }
            } catch (IOException ex) {
                // A read failure ends parsing of this file; variables added before it stay in the
                // list.
                LOGGER.log(Level.SEVERE, READ_LINE_ERROR + " " + POWERDELTA +
                    " " + FILE + " " +
                    powerDeltaFile.getName(), ex);
            }
        }
    }
    
    /**
     * Parse POWERCASE previously opened
     */
    public void parseCase() {
        if (caseReader != null) {
            try {                
                // Same loop and line rules as parseDelta, filling the POWERCASE list instead.
                while (caseReader.ready()) {
                    String newLineRead = caseReader.readLine();
                    if (!newLineRead.isEmpty()) {
                        try {
                            ExaInputVariable inputVariable = new ExaInputVariable(newLineRead);
                            powerCaseVariables.add(inputVariable);
                        } catch (Exception ex) {
                            LOGGER.log(Level.FINE, powerCaseFile.getName() + ": " 
                                + ex.getMessage() + NO_CORRECT_VARIABLE_ERROR, ex);
                        }
                    }
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, READ_LINE_ERROR + " " + POWERCASE +
                    " " + FILE + " " +
                    powerCaseFile.getName(), ex);
            }
        }
    }

    /**
     * Parse POWERINSIGHT.csv previously opened, skipping its first line
     */
    public void parseInsight() {
        if (insightReader!=null) {
            try {
                int i = 0;
                while (insightReader.ready()) {
                    String newLineRead = insightReader.readLine();
                    // The counter i counts every line, blank ones included, so only the very first
                    // line (the CSV header) is dropped, even when it is empty; every other
                    // non-blank line becomes one output variable.
                    if (!newLineRead.isEmpty() && i != 0) {
                        powerInsightVariables.add(new ExaOutputVariable(newLineRead));
                    }
                    i++;
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, READ_LINE_ERROR + " " + POWERINSIGHT +
                    " " + FILE + " " +
                    powerInsightFile.getName(), ex);
            }
        }
    }

    /**
     * Close Buffered Readers.
     */
    public void close() {
        try {
            // The readers are closed in the order delta, case, insight within one try block;
            // readers that were never opened are skipped.
            if (deltaReader != null) {
                deltaReader.close();
            }
            if (caseReader != null) {
                caseReader.close();
            }
            if (insightReader != null) {
                insightReader.close();
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, CLOSE_BUFFERED_READER_ERROR, ex);
        }
    }

    /**
     * Returns a POWERDELTA Variables List
     * @return powerDeltaVariables, POWERDELTA Variables
     */
    public List<ExaInputVariable> getPowerDeltaVariables() {
        // Returns the field itself, not a copy, so changes the caller makes are visible through
        // the parser.
        return powerDeltaVariables;
    }
    
    /**
     * Returns a POWERCASE Variables List
     * @return powerCaseVariables, POWERCASE Variables
     */
    public List<ExaInputVariable> getPowerCaseVariables() {
        return powerCaseVariables;
    }

    /**
     * Returns a POWERINSIGHT Variables List
     * @return powerInsightVariables, POWERINSIGHT Variables
     */
    public List<ExaOutputVariable> getPowerInsightVariables() {
        return powerInsightVariables;
    }    
}
