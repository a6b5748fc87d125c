/*
 * Maintains an XML introspection describing the input variables in an info file, cached as a
 * UTF-16 file and rebuilt when the connection or info file changes. loadIntroFile records the four
 * files and loads any cached tree into xmlIntro. introspectionNeedsRefresh compares the stored
 * signature with fresh signatures of the connection and info files. refreshIntrospection runs a
 * worker thread that parses the info file with SFEParser, builds INTROSPECTION, INPUT_INTRO and
 * INPUT_VARIABLE elements, and saves them. parseXMLInputIntrospection then pulls the parameter
 * elements along that tag path, with xmlIntro as the state shared by all of these methods and the
 * worker thread.
 */
package it.velrotix.integration.sfe.workflow;

import it.velrotix.integration.sfe.parser.SFEInfoVariable;
import it.velrotix.integration.sfe.parser.SFEParser;
import it.velrotix.integration.sfe.workflow.library.SFENodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.swing.ATWindow;
import it.velrotix.util.swing.LogHandler;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import nanoxml.XMLElement;

public class SFEIntrospector
{
    /** messages */
    private static final String INTROSPECTION_LOG_LABEL  = SFENodeManager.getString("sfe.intro.label.log"); //$NON-NLS-1$
    private static final String INTROSPECTION_START_LABEL   = SFENodeManager.getString("sfe.intro.message.start"); //$NON-NLS-1$
    private static final String INTROSPECTION_INFO_VARIABLE_LABEL = SFENodeManager.getString("sfe.intro.message.info.file");//$NON-NLS-1$

    private static final String SAVE_INTROSPECTION_LABEL    = SFENodeManager.getString("sfe.intro.message.xml.save"); //$NON-NLS-1$
    private static final String INTROSPECTION_TERMINATED    = SFENodeManager.getString("sfe.intro.message.terminated");//$NON-NLS-1$
    private static final String INTROSPECTION_INTERRUPTED   = SFENodeManager.getString("sfe.intro.message.interrupted");
    private static final String REGULAR_TERMINATION_LABEL   = SFENodeManager.getString("sfe.intro.message.termination.regular"); //$NON-NLS-1$
    private static final String CANNOT_READ_INTRO_FILE_LABEL = SFENodeManager.getString("sfe.intro.error.xml.read"); //$NON-NLS-1$
    private static final String INTROSPECTION_IS_EMPTY_LABEL = SFENodeManager.getString("sfe.intro.error.xml.empty"); //$NON-NLS-1$
    private static final String SAVE_INTROSPECTION_ERROR_LABEL = SFENodeManager.getString("sfe.intro.error.xml.save"); //$NON-NLS-1$
    private static final String CANNOT_DELETE_INTRO_FILE_LABEL = SFENodeManager.getString("sfe.intro.warning.xml.delete"); //$NON-NLS-1$

    /** Tag to identify a parameter in the introspection file */
    public static final String PARAMETER_TAG          = "INPUT_VARIABLE"; //$NON-NLS-1$
    /** Tag to identify a parameter in the introspection file */
    public static final String STRING_PARAMETER_TAG   = "STRING"; //$NON-NLS-1$
    /** Tag to introspection */
    public static final String INTROSPECTION_TAG      = "INTROSPECTION"; //$NON-NLS-1$
    public static final String INPUT_INTRO_TAG        = "INPUT_INTRO"; //$NON-NLS-1$
    public static final String OUTPUT_INTRO_TAG       = "OUTPUT_INTRO"; //$NON-NLS-1$

    /** xml attributes */
    public static final String NAME_ATTR    = "name"; //$NON-NLS-1$
    public static final String LABEL_ATTR   = "label"; //$NON-NLS-1$
    /**
     * The signature attribute holds the connection file signature followed by the info file
     * signature, as compared by introspectionNeedsRefresh.
     */
    public static final String SIGNATURE_ATTR = "signature";
    public static final String ID_ATTR      = "id"; //$NON-NLS-1$
    public static final String TYPE_ATTR    = "type"; //$NON-NLS-1$
    public static final String VALUE_ATTR   = "value"; //$NON-NLS-1$
    public static final String BOUNDS_ATTR  = "bounds"; //$NON-NLS-1$

    /** parent of the log dialog */
    private Component parent;
    /** File connection */
    private File conFile;
    /** file description of the variables in input*/
    private File infoFile;
    /** xml output introspection */
    private File introspectionFile;
    /** file.mac*/
    private File macFile;
    /** xml structure  */
    private XMLElement xmlIntro;

    public SFEIntrospector(Component parent)
    {
        this.parent = parent;
    }

    /**
     * Must run before the other public methods, because the signature check and the rebuild read
     * the file fields set here. introspectionFile needs a parent directory in its path, otherwise
     * getParentFile returns null and mkdirs throws NullPointerException.
     */
    public void loadIntroFile(File conFile, File infoFile, File macFile, File introspectionFile) throws Exception
    {
        this.conFile = conFile;
        this.infoFile = infoFile;
        this.introspectionFile = introspectionFile;
        this.macFile = macFile;

        // if the introspection file exists,
        if (introspectionFile.canRead()) {

            // A malformed or childless cached file ends in the catch, which reports it to the
            // caller instead of rebuilding.
            try {
                // parses it
                parseXMLIntro(introspectionFile);
            } catch (Exception e) {
                // if file is not well formed, discard it
                introspectionFile.getParentFile().mkdirs();
                // parseXMLIntro has already replaced xmlIntro, so clearing it drops the partial
                // tree and makes introspectionNeedsRefresh return true, and the parse error is
                // kept as the cause.
                xmlIntro = null;
                throw new Exception(CANNOT_READ_INTRO_FILE_LABEL + introspectionFile, e);
            }
        } else {
            // else prepare for a new introspection
            introspectionFile.getParentFile().mkdirs();
            // With no readable cache, xmlIntro stays null and introspectionNeedsRefresh returns
            // true.
            xmlIntro = null;
        }

    }

    public boolean introspectionNeedsRefresh() {
        
        String signature = (xmlIntro == null) ? null : xmlIntro.getStringAttribute(SIGNATURE_ATTR);
       
        // The checks run in order and the file signatures are computed only when a stored value
        // exists and is not the literal "unknownunknown". For example, a stored "ab"+"cd" against
        // current "ab"+"ce" gives true.
        return signature == null
               || signature.equals("unknownunknown")
               || ! signature.equals(IOUtils.computeSignature(conFile) + IOUtils.computeSignature(infoFile));
    }

    public void refreshIntrospection() {

        // The rebuild runs on an IntrospectionThread so the dialog can show its log and interrupt
        // it.
        ATWindow dialog = new ATWindow(parent, INTROSPECTION_LOG_LABEL, SFENode.ICON24);
        Logger logger = Logger.getLogger("it.velrotix.procint.workflow");
        
        dialog.reset();
        LogHandler handler = dialog.getHandler();

        // Level.ALL lets the config line with the info file link through, and turning off parent
        // handlers sends messages only to the dialog. Both settings stay on the shared logger
        // after this method returns.
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);

        Thread thread = new IntrospectionThread(dialog, logger);
        dialog.setInterruptableThread(thread);
        thread.start();

        dialog.show();

        // Removing the handler once show returns stops later logging on this logger from reaching
        // this dialog.
        logger.removeHandler(handler);
    }

    public XMLElement getXMLIntrospection() {

        // Holds the loaded or rebuilt tree, or null when nothing was loaded or the last load or
        // rebuild failed.
        return xmlIntro;
    }


    /**
     * @param introspectionFile
     * @throws Exception
     */
    private void parseXMLIntro(File introspectionFile) throws Exception {
        // xmlIntro is replaced before parsing, so on failure it holds a partial tree until
        // loadIntroFile clears it.
        xmlIntro = new XMLElement();

        // UTF-16 matches the encoding used when the worker thread saves the file.
        BufferedReader reader =
             new BufferedReader(new InputStreamReader(new FileInputStream(introspectionFile), "UTF-16")); //$NON-NLS-1$

        try {
            xmlIntro.parseFromReader(reader);

            // A root with no children counts as an empty introspection and is rejected.
            if (xmlIntro == null || xmlIntro.countChildren() == 0) {
                throw new Exception(INTROSPECTION_IS_EMPTY_LABEL);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Collects INPUT_VARIABLE elements found below INPUT_INTRO. The first path entry stands for
     * the root and is skipped rather than matched. If xmlIntro is null, the child search throws
     * NullPointerException.
     */
    public ArrayList<XMLElement> parseXMLInputIntrospection() {
        String[] inputPath = {INTROSPECTION_TAG, INPUT_INTRO_TAG, PARAMETER_TAG};

        // The copy into a java.util.ArrayList is required because the recursion casts the path to
        // ArrayList, clones it and removes entries, which the fixed-size Arrays.asList list does
        // not allow.
        return parseXMLParameters(xmlIntro, new ArrayList(Arrays.asList(inputPath)));
    }

    /**
     * This method receives an introspection in xml format and collects all parameters
     * found along the given tag path into the resulting list.
     */
    private ArrayList<XMLElement> parseXMLParameters(XMLElement xmlIntrospection, ArrayList<String> path) {
        ArrayList<XMLElement> xmlParameters = getAllChildrenFromPath(xmlIntrospection, path);
        ArrayList<XMLElement> parameters = new ArrayList<XMLElement>();

        // The matches are copied into a new list, so callers get a list separate from the one the
        // search built.
        for (XMLElement xmlParameter: xmlParameters) {
             parameters.add(xmlParameter);
        }

        return parameters;
    }


    private ArrayList<XMLElement> getAllChildrenFromPath(XMLElement element, ArrayList<String> path) {
       ArrayList<XMLElement> xmlArray = new ArrayList<XMLElement>();
       // The single start element is wrapped in a list so the list-based recursion can handle it.
       xmlArray.add(element);
       return getAllChildrenFromPath(xmlArray,path);
    }


    private ArrayList<XMLElement> getAllChildrenFromPath(ArrayList<XMLElement> xmlArray, ArrayList<String> path) {
       ArrayList<XMLElement> resultsArray = new ArrayList<XMLElement>();

        // Trace for path [INTROSPECTION, INPUT_INTRO, INPUT_VARIABLE] from the root. The root
        // yields its INPUT_INTRO descendants. Each of those yields its INPUT_VARIABLE descendants,
        // e.g. [v0, v1], which are returned up. resultsArray is reassigned for each element, so
        // when several elements match at one level the result comes from the last one handled, and
        // an element without matching children ends the loop early.
        for(XMLElement xml: xmlArray){
            ArrayList<String> pathSubList = (ArrayList) path.clone();

            // A single remaining tag leaves nothing to descend into, so the recursion bottoms out
            // with an empty list that the caller fills.
            if (pathSubList.size() <= 1) {
                return resultsArray;
            }

            pathSubList.remove(0);

            final ArrayList<XMLElement> children = getAllChildrenByTagName(xml, pathSubList.get(0));

            if (children.size() == 0) {
                return resultsArray;
            }

            resultsArray = getAllChildrenFromPath(children, pathSubList);

            // Matches are added only at the level whose remaining path is the final tag, and
            // higher levels pass the list up unchanged.
            if (pathSubList.size() == 1) {

                if (resultsArray == null) {
                    resultsArray = new ArrayList<XMLElement>();
                }

                resultsArray.addAll(children);
            }
        }
        return resultsArray;
    }

    /**
     * Returns the elements matching tagName below xml. It takes what getChildrenByTagName gives
     * for xml, then repeats the search in each child's subtree, so nested matches follow the
     * shallower ones, and xml's own tag is never tested.
     */
    private ArrayList<XMLElement> getAllChildrenByTagName(XMLElement xml, String tagName) {
        final ArrayList<XMLElement> resultList = new ArrayList<XMLElement>();

        final ArrayList<XMLElement> children = xml.getChildrenByTagName(tagName);

        if (children.size() != 0) {
            resultList.addAll(children);
        }

        for (XMLElement childXML: xml.getChildren()) {
            ArrayList<XMLElement> iterativeList = getAllChildrenByTagName(childXML, tagName);

            if (iterativeList.size() != 0) {
                resultList.addAll(iterativeList);
            }
        }
        return resultList;
    }


    /**
     *
     * Thread to create a new sfe introspection
     */
    class IntrospectionThread extends Thread {
        private ATWindow dialog;
        private Logger logger;

        public IntrospectionThread(ATWindow dialog, Logger logger) {
            this.dialog = dialog;
            this.logger = logger;
        }

        /**
         * Marks the dialog busy and runs the rebuild with an indeterminate progress bar. Errors
         * are logged to the dialog rather than rethrown, so xmlIntro may be left null or partial.
         */
        public void run() {
            dialog.startEvent();
            
            try {
                dialog.getStatusProgressBar().setIndeterminate(true);
                refreshIntrospection(logger, dialog.getHandler());
                dialog.getStatusProgressBar().setIndeterminate(false);

                dialog.getStatusProgressBar().setString(INTROSPECTION_TERMINATED);

            } catch (InterruptedException ex) {
                logger.severe(INTROSPECTION_INTERRUPTED);
                dialog.getStatusProgressBar().setIndeterminate(false);
                dialog.getStatusProgressBar().setString(INTROSPECTION_INTERRUPTED);

                return;
            } catch (IOException ex) {
                dialog.getStatusProgressBar().setIndeterminate(false);
                logger.severe(ex.toString());

                return;
            } catch (Exception ex) {
                dialog.getStatusProgressBar().setIndeterminate(false);
                logger.severe(ex.toString());
                // Other failures, such as an SFEParseException from a bad info line, are also
                // printed to standard error.
                ex.printStackTrace();
                return;
            } finally {
                // endEvent runs on every path, including the early returns in the catch blocks.
                dialog.endEvent();
            }
        }
        /**
         * Rebuilds xmlIntro from the info file. It deletes the old cache, creates one
         * INPUT_VARIABLE per variable under INPUT_INTRO, stamps the current signature, and saves
         * the tree as UTF-16.
         */
        private void refreshIntrospection(Logger logger, LogHandler handler) throws Exception {
            logger.config(INTROSPECTION_INFO_VARIABLE_LABEL + ' ' + LogHandler.LogFormatter.getHTMLAnchor(infoFile, true));
            logger.config("");

            // Clearing xmlIntro first means a failure below leaves no stale tree, so
            // introspectionNeedsRefresh keeps returning true.
            xmlIntro = null;

            if (introspectionFile.canRead()) {

                // A failed delete only logs a warning, and the rebuild continues.
                if (!introspectionFile.delete()) {
                    logger.warning("");
                    logger.warning(CANNOT_DELETE_INTRO_FILE_LABEL + introspectionFile.getAbsolutePath());
                    logger.warning("");
                }
            }

            logger.info(INTROSPECTION_START_LABEL);
            // parse sfe parameters

            SFEParser parser = new SFEParser(infoFile);
            // close runs in the finally block so the reader is released even when parse throws,
            // and that exception then reaches run.
            try {
                parser.open();
                parser.parse();
            } finally {
                parser.close();
            }

            ArrayList<SFEInfoVariable> infoVariables = parser.getInfoVariables();

            xmlIntro = new XMLElement(INTROSPECTION_TAG);
            // The signature is taken from the files as they are now, so introspectionNeedsRefresh
            // returns false until either file's signature changes.
            xmlIntro.setStringAttribute(SIGNATURE_ATTR, IOUtils.computeSignature(conFile) + IOUtils.computeSignature(infoFile) );
            String variableType;
            XMLElement inputXMLIntro = new XMLElement(INPUT_INTRO_TAG);

            for (SFEInfoVariable infoVariable:infoVariables) {

                // The type is upper-cased, so "continuous" is stored as "CONTINUOUS", the same
                // form as the SFEInfoVariable constants.
                variableType = infoVariable.getType().toUpperCase();

                XMLElement xmlVariable = new XMLElement(PARAMETER_TAG);
                // SFEInfoVariable does not override equals, so indexOf finds each object by
                // identity and gives its list position: 0, 1, 2 and so on.
                xmlVariable.setIntAttribute(ID_ATTR, infoVariables.indexOf(infoVariable));
                xmlVariable.setStringAttribute(NAME_ATTR, infoVariable.getVariableName());
                xmlVariable.setStringAttribute(LABEL_ATTR, infoVariable.getVariableName());
                xmlVariable.setStringAttribute(TYPE_ATTR, variableType);
                // A non-numeric value makes getValue throw, which aborts the whole rebuild before
                // anything is saved.
                xmlVariable.setDoubleAttribute(VALUE_ATTR, infoVariable.getValue());
                xmlVariable.setStringAttribute(BOUNDS_ATTR, infoVariable.getRange());
                inputXMLIntro.addChild(xmlVariable);
            }
            // add to introspection
            xmlIntro.addChild(inputXMLIntro);

            logger.info(SAVE_INTROSPECTION_LABEL);
            logger.info("");

            try {
                // A save failure is logged, but the in-memory xmlIntro is kept and the
                // regular-termination message still follows.
                IOUtils.saveToFile(xmlIntro, introspectionFile, "UTF-16"); //$NON-NLS-1$
            } catch (IOException ioe) {
                logger.severe(SAVE_INTROSPECTION_ERROR_LABEL);
                ioe.printStackTrace();
            }
            // notify termination
            logger.info(REGULAR_TERMINATION_LABEL);
       }
    }
}
