/*
 * Reads a GT-SUITE plot result file into a map of plot variables keyed by plot index, which
 * callers then query with getPlotVariable. parse opens the file and picks a reader by version. The
 * 620 layout has DATA blocks with a point count and one x y pair per line. The later layout has
 * '#'-headed blocks with an x header row and one row per case. Each reader buffers one block, and
 * a block parser converts its numbers with GTSuiteRLTParser.format and appends one case to the
 * variable, creating the variable on first sight.
 */
package it.velrotix.integration.gtsuite.parser;

import it.velrotix.integration.gtsuite.job.GTSuiteIntegration;
import it.velrotix.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GTSuitePlotParser {

    /**
     * Line prefix that opens a block in the 620 layout.
     */
    private final static String DATA_TOKEN = "DATA";

    private File resultFile;
    private String version;
    /**
     * Shared by both version readers and open only while parse runs.
     */
    private BufferedReader resultFileStream = null;
    /**
     * Filled across all blocks; a plot index seen again gets another case appended, not replaced.
     */
    private HashMap<String, GTSuitePlotVariable> variablesMap;

    public GTSuitePlotParser(File resultFile, String version) {
        this.resultFile = resultFile;
        this.version = version;
        this.variablesMap = new HashMap<String, GTSuitePlotVariable>();
    }

    /**
     * Call this before getPlotVariable. Errors from opening or reading, including the readers'
     * ParseException, are logged here and not rethrown, so a failed parse leaves the map holding
     * the blocks read so far.
     */
    public void parse()
            throws IOException {
        try {
            resultFileStream = new BufferedReader(new FileReader(resultFile));
            if (GTSuiteIntegration.is620Version(version)) {
                parseVersion620();
            } else {
                parseVersionLast();
            }
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        } finally {
            IOUtils.safeClose(resultFileStream);
        }
    }

    /**
     * A DATA line opens a fixed-layout block: one skipped line, the ID line, one skipped axis
     * line, then a count n followed by n data lines. Each data line is trimmed and buffered after
     * the ID line.
     */
    private void parseVersion620() throws ParseException {
        String plotIndex, lastLineRead = "";
        int size;
        StringBuffer buffer = new StringBuffer();

        try {
            while (resultFileStream.ready()) {

                // Check if the starting line of a new block is reached
                // Sample line:
                // |           DATA
                lastLineRead = resultFileStream.readLine();
                // Reset on every line, so the buffer only ever holds the current block.
                buffer = new StringBuffer();
                if (lastLineRead.startsWith(DATA_TOKEN)) { // BLOCK START
                    // Sample line:
                    // |           REPEAT
                    resultFileStream.readLine();

                    // Sample line:
                    // |           ID  1ENGINE.GVET.PLOTVEL3.PLOTVEL3
                    plotIndex = resultFileStream.readLine();
                    // The ID line stays first in the buffer, and parseBlock620 takes its second
                    // space-separated token as the plot index. In the sample line above, that
                    // token is 1ENGINE.GVET.PLOTVEL3.PLOTVEL3.
                    buffer.append(plotIndex.trim() + "\n");

                    // Sample line:
                    // |           X=TIME[s]
                    resultFileStream.readLine();

                    // Number of points in the block
                    size = Integer.parseInt(resultFileStream.readLine().trim());

                    // Repeat for the block size
                    // Sample line:
                    // |            -2.2332710E-03 0
                    for (int i = 0; i < size; i++) {
                        lastLineRead = resultFileStream.readLine();
                        // If the file ends early, the block is cut short. parseBlock620 still
                        // reads size lines and hits a null line, so the whole read ends in a
                        // ParseException.
                        if (lastLineRead == null)
                            break;

                        // Save the readed block lines
                        if (!lastLineRead.isEmpty())
                            buffer.append(lastLineRead.trim() + "\n");
                    }

                    // Parse the current block
                    parseBlock620(buffer, size);
                }
            }
        } catch (Exception e) {
            // Wraps any failure together with the last line read, so the logged error points at
            // where parsing stopped.
            throw new ParseException(e, lastLineRead);
        }
    }

    /**
     * A line starting with # opens a block. The header is kept first in the buffer and the line
     * after it is skipped. Later lines up to an empty line or end of file form the rest of the
     * block: the x header row, then one row per case.
     */
    private void parseVersionLast() throws ParseException {
        String lastLineRead = ""; //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer();

        try {
            while (resultFileStream.ready()) {

                // Check if the starting line of a new block is reached
                lastLineRead = resultFileStream.readLine();
                buffer = new StringBuffer();
                if (lastLineRead.startsWith("#")) { // BLOCK START
                    buffer.append(lastLineRead + "\n");

                    // Skip the line following the block header
                    resultFileStream.readLine();

                    while (true) {
                        lastLineRead = resultFileStream.readLine();

                        // The end of file or an empty line closes the block
                        if (lastLineRead == null || lastLineRead.isEmpty())
                            break;

                        // Save the readed block lines
                        buffer.append(lastLineRead + "\n");
                    }

                    // Parse the current block
                    parseBlock(buffer);
                }
            }
        } catch (Exception e) {
            throw new ParseException(e, lastLineRead);
        }
    }

    /**
     * Skips the # header. Line two is the x header shared by every following row, and each later
     * row up to an empty line becomes one case through addCaseValues.
     */
    private void parseBlock(StringBuffer buffer)
            throws Exception {
        BufferedReader blockStreamReader = null;

        try {
            blockStreamReader = new BufferedReader(new StringReader(buffer.toString()));

            // Skip first line
            blockStreamReader.readLine();

            // Cases index header line
            String xvalues = blockStreamReader.readLine();

            // Parse all the yvalues lines
            String yvalues = null;
            // ready() stays true on a string-backed reader, so the null or empty check below is
            // what ends the loop.
            while (blockStreamReader.ready()) {

                yvalues = blockStreamReader.readLine();

                if (yvalues == null || yvalues.isEmpty())
                    break;

                addCaseValues(xvalues, yvalues);
            }

        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        } finally {
            IOUtils.safeClose(blockStreamReader);
        }
    }

    /**
     * Lines were trimmed when buffered, so after splitting on runs of spaces, token 0 is x and
     * token 1 is y. The whole block becomes one case of the variable, with size points.
     */
    private void parseBlock620(StringBuffer buffer, int size)
            throws Exception {
        BufferedReader blockStreamReader = null;

        try {
            blockStreamReader = new BufferedReader(new StringReader(buffer.toString()));

            // Get plot Index
            String plotIndex = blockStreamReader.readLine().split(" +")[1];

            double[] xvalues = new double[size];
            double[] yvalues = new double[size];

            for (int i = 0; i < size; i++) {
                String xyValuesString = blockStreamReader.readLine();
                String[] xyValues = xyValuesString.split(" +");

                xvalues[i] = GTSuiteRLTParser.format.parse(xyValues[0]).doubleValue();
                yvalues[i] = GTSuiteRLTParser.format.parse(xyValues[1]).doubleValue();
            }

            addVariable620(plotIndex, xvalues, yvalues);
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        } finally {
            IOUtils.safeClose(blockStreamReader);
        }
    }

    /**
     * The 620 path creates the variable without an x name, so its getXname returns an empty
     * string.
     */
    private void addVariable620(String plotIndex, double[] xvalues, double[] yvalues) {
        GTSuitePlotVariable variableTmp;

        if (variablesMap.containsKey(plotIndex))
            variableTmp = variablesMap.get(plotIndex);
        else {
            System.err.println("adding variable old style: " + plotIndex);
            variableTmp = new GTSuitePlotVariable(plotIndex);
            variablesMap.put(plotIndex, variableTmp);
        }

        variableTmp.addValues(xvalues, yvalues);
    }

    /**
     * Header tokens before the first number form the x name, and the rest are x values. In each
     * row, the first token is the plot index and the rest are y values. Example: header "Engine
     * Speed 1000 2000" with row "P1 5 6" gives x name "Engine Speed", x values [1000, 2000] and,
     * for variable P1, y values [5, 6].
     */
    private void addCaseValues(String xvaluesString, String yvaluesString)
            throws Exception {
        String[] splittedXvalues = xvaluesString.split(" ");
        String xname = "";
        int startIndex = 0;
        for (int i = 0; i < splittedXvalues.length; i++) {
            try {
                startIndex = i;
                Double.parseDouble(splittedXvalues[i]);
                break;
            } catch (NumberFormatException e) {
                xname += splittedXvalues[i] + " "; /*
                                                    * In case of multiword
                                                    * xname read xname until a
                                                    * field containing a double
                                                    * is encountered
                                                    */
            }
        }
        // If no header token is numeric, startIndex ends on the last token, which then becomes the
        // only x value.
        xname = xname.trim();

        String[] splittedYvalues = yvaluesString.split(" ");
        String plotIndex = splittedYvalues[0];
        GTSuitePlotVariable variableTmp;

        // The x name is kept from the block that first creates the variable; later blocks only
        // append values.
        if (variablesMap.containsKey(plotIndex))
            variableTmp = variablesMap.get(plotIndex);
        else {
            System.err.println("adding variable: " + plotIndex + " xname: " + xname);
            variableTmp = new GTSuitePlotVariable(plotIndex, xname);
            variablesMap.put(plotIndex, variableTmp);
        }
        variableTmp.addValues(Arrays.copyOfRange(splittedXvalues, startIndex, splittedXvalues.length), splittedYvalues);
    }

    /**
     * Holds one plot as parallel lists, one x array and one y array per case, in the order blocks
     * were read. Case i of the x list pairs with case i of the y list.
     */
    public class GTSuitePlotVariable {
        private String plotIndex;
        private String xname = "";

        private ArrayList<double[]> xvalues;
        private ArrayList<double[]> yvalues;

        public void addValues(double[] singleCaseXvalues, double[] singleCaseYvalues) {
            xvalues.add(singleCaseXvalues);
            yvalues.add(singleCaseYvalues);

        }

        public GTSuitePlotVariable(String plotIndex) {
            xvalues = new ArrayList<double[]>();
            yvalues = new ArrayList<double[]>();
            this.plotIndex = plotIndex;
        }

        public GTSuitePlotVariable(String plotIndex, String xname) {
            xvalues = new ArrayList<double[]>();
            yvalues = new ArrayList<double[]>();
            this.plotIndex = plotIndex;
            this.xname = xname;
        }

        public void addValues(String[] splittedXvalues, String[] splittedYvalues)
                throws Exception {

            double[] singleCaseXvalues = new double[splittedXvalues.length];
            for (int i = 0; i < splittedXvalues.length; i++)
                singleCaseXvalues[i] = GTSuiteRLTParser.format.parse(splittedXvalues[i]).doubleValue();

            // Token 0 of the row is the plot index, so y gets one element fewer than the row has
            // tokens.
            double[] singleCaseYvalues = new double[splittedYvalues.length - 1];
            for (int i = 1; i < splittedYvalues.length; i++)
                singleCaseYvalues[i - 1] = GTSuiteRLTParser.format.parse(splittedYvalues[i]).doubleValue();
            xvalues.add(singleCaseXvalues);
            yvalues.add(singleCaseYvalues);
        }

        public String getPlotIndex() {
            return plotIndex;
        }

        /**
         * caseIndex counts cases from 0 in the order they were added.
         */
        public double[] getXvalues(int caseIndex) {
            return xvalues.get(caseIndex);
        }

        public double[] getYvalues(int caseIndex) {
            return yvalues.get(caseIndex);
        }

        public double[][] getYvalues() {
            // Needs at least one case, since the column count comes from case 0. Each row is then
            // replaced by the stored array itself, so rows keep their own lengths.
            double[][] result = new double[yvalues.size()][yvalues.get(0).length];
            for (int i = 0; i < yvalues.size(); i++) {
                result[i] = yvalues.get(i);
            }
            return result;
        }

        public double[][] getXvalues() {
            double[][] result = new double[xvalues.size()][xvalues.get(0).length];
            for (int i = 0; i < xvalues.size(); i++) {
                result[i] = xvalues.get(i);
            }
            return result;
        }

        public String getXname() {
            return xname;
        }

        @Override
        public String toString() {
            return "index: " + plotIndex + " X:" + xvalues + "\n Y: " + yvalues;
        }
    }

    /**
     * Valid only after parse. An unknown index raises an Exception naming the missing output
     * parameter.
     */
    public GTSuitePlotVariable getPlotVariable(String plotIndex)
            throws Exception {
        if (variablesMap.containsKey(plotIndex))
            return variablesMap.get(plotIndex);
        throw new Exception("Cannot find output parameter: " + plotIndex); //$NON-NLS-1$
    }
}
