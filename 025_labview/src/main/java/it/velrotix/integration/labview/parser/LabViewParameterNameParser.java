/*
 * Pulls control names out of an XML file by scanning its text line by line, with no XML parser.
 * The constructor checks that the file is readable and fails early with a ParseException. getNames
 * gathers each CONTROL opening tag, which may span several lines, and passes the joined text to
 * extractSingleName. That method returns the quoted value after name=.
 */
package it.velrotix.integration.labview.parser;

import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class LabViewParameterNameParser {
    /**
     * Message prefix loaded once under the key labview.parser.error.read.xml; the constructor adds
     * the file's canonical path to it.
     */
    private final static String ERROR_PARSER_READ_XML = LabViewNodeManager.getString("labview.parser.error.read.xml");
    File xmlFile;

    public LabViewParameterNameParser(File xmlFile) throws Exception {
        this.xmlFile = xmlFile;
        if (!xmlFile.canRead()) {
            throw new ParseException(ERROR_PARSER_READ_XML + " " + xmlFile.getCanonicalPath());
        }

    }

    public ArrayList<String> getNames() throws Exception {
        BufferedReader inputFileStream = new BufferedReader(new FileReader(xmlFile));
        StringBuffer buffer = new StringBuffer();
        //true during buffering, false otherwise
        boolean isBuffering = false;

        ArrayList<String> namesArray = new ArrayList<String>();

        try {
            // Checking ready() before each readLine means an empty file gives an empty list.
            if (inputFileStream.ready()) {
                do {
                    String readline = inputFileStream.readLine();
                    if (readline.contains("<CONTROL")) {
                        //beginning control reading

                        isBuffering = true;
                    }

                    if (isBuffering) {
                        // Lines are joined with no separator. A second <CONTROL seen before the
                        // closing line goes into the same buffer.
                        buffer.append(readline);
                        // Only a line ending in a quote and then >, with or without one space
                        // between, closes the tag. A tag still open at end of file is dropped.
                        if (readline.endsWith("\">") ||readline.endsWith("\" >") ) {
                            //ending control reading
                            namesArray.add(extractSingleName(buffer.toString()));
                            buffer = new StringBuffer();
                            isBuffering = false;
                        }

                    }
                } while (inputFileStream.ready());
            }
        } finally {
            // Closed in finally so the reader is freed even when a read fails.
            inputFileStream.close();
        }


        return namesArray;
    }

    //helper: get the name in a control string
    private String extractSingleName(String readline) {
        int startIndex;
        int lastIndex;
        String result = "";
        startIndex = readline.indexOf("name=\"");
        lastIndex = readline.indexOf("\"", startIndex + 6);
        if (startIndex != -1 && lastIndex != -1) {
            // 6 is the length of name=". For <CONTROL type="Bool" name="Start"> the text between
            // it and the next quote is Start.
            result = (readline.substring(startIndex + 6, lastIndex));
        }
        // A missing or blank name does not throw; it gives "error: " plus the whole buffered tag.
        // For example, <CONTROL name=" "> yields error: <CONTROL name=" ">, so each closed tag
        // adds one entry.
        if (result.trim().isEmpty()) {
            return "error: " + readline;
        } else {
            return result;
        }
    }

}
