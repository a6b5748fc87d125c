/*
 * Builds an XML introspection document that describes the inputs and outputs of an EXA result
 * folder, then writes it to a file. introspectModel finds the two fixed-name input files and every
 * qualifying CSV in the folder and takes the signature from the job bean.
 * generateIntrospectionTree then parses these files with one shared ExaParser and turns each
 * variable into a PARAMETER element under INPUT_INTRO or OUTPUT_INTRO. Input parameters carry
 * bounds and a baseline, while output parameters carry only an empty VALUE. The document is held
 * in a field, so the element builders work only after generateIntrospectionTree has created it.
 */
package it.velrotix.integration.exa.remote;

import it.velrotix.integration.exa.job.ExaJobBean;
import it.velrotix.integration.exa.parser.ExaInputVariable;
import it.velrotix.integration.exa.parser.ExaOutputVariable;
import it.velrotix.integration.exa.parser.ExaParser;
import it.velrotix.integration.exa.workflow.library.ExaNodeManager;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.export.ExportConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ExaIntrospector
 * This class creates an XML document from an EXA simulation Results
 */
public class ExaIntrospector {

    // constants strings keys
    private static final String EXA_NAME =               ExaNodeManager.getString("intro.attribute.label.exa");
    /**
     * Display labels are resolved through ExaNodeManager once, at class load, and reused as the
     * name and label attributes of the tree's nodes.
     */
    private static final String EXA_TYPE_INPUT =         ExaNodeManager.getString("intro.attribute.label.type.input");
    private static final String EXA_TYPE_OUTPUT =        ExaNodeManager.getString("intro.attribute.label.type.output");
    private static final String DELTA_NAME =             ExaNodeManager.getString("intro.attribute.label.delta.name");
    private static final String CASE_NAME =              ExaNodeManager.getString("intro.attribute.label.case.name");
    private static final String INSIGHT_NAME =           ExaNodeManager.getString("intro.attribute.label.insight.name");

    // attribute strings;
    private static final String MODELNAME_ATTR = "modelname";

    /**
     * Icon keys are written verbatim into the icon attributes of the generated elements.
     */
    private static final String EXA_ICON = "exa";
    private static final String DELTA_ROOT_ICON = "powerdelta";
    private static final String CASE_ROOT_ICON = "powercase";
    private static final String INSIGHT_ROOT_ICON = "powerinsight";
    private static final String INSIGHT_FILE_ICON = "insightfile";
    private static final String PARAMETER_ICON = "parameter";

    // input output files
    private static final String POWERDELTA_FILENAME = "DELTA_DSExtraction.txt";
    /**
     * The input files are found by exact file name in the model folder; see getVariablesFile.
     */
    private static final String POWERCASE_FILENAME = "CASE_DSExtraction.txt";
    private static final String DOT = ".";
    /**
     * The CSV extension from ExportConstants, prefixed with a dot, is used to select candidate
     * insight files by suffix.
     */
    private static final String CSV_FILE_EXTENSION = DOT + ExportConstants.CSV_FORMAT.getExtension();
    private static final String INTRO_NAME_SEPARATOR = DOT;
    // the exa job bean for this operation
    private final ExaJobBean bean;
    /**
     * One parser serves every file of an introspection; its readers are released by the close call
     * at the end of generateIntrospectionTree.
     */
    private final ExaParser parser;
    /**
     * Not final, so setModelFolder can redirect later lookups and the modelname attributes.
     */
    private File modelFolder;
    //the introspection document
    private Document introDocument;
    // inner process signature
    private String introspectionSignature;

    /**
     * Constructs an <code>ExaIntrospector</code> given the folder in which
     * Exa Artifacts are located
     * @param bean employed job bean
     * @param modelFolder Exa results working folder.  
     */
    public ExaIntrospector(ExaJobBean bean, File modelFolder) {
        this.bean = bean;
        this.modelFolder = modelFolder;
        this.parser = new ExaParser();
    }

    /**
     * start exa model introspection
     * @param introspectionFile file the introspection document is written to
     * @return 0
     * @throws java.lang.Exception
     */
    protected int introspectModel(File introspectionFile) throws Exception {
        // A missing input file yields null here, and generateIntrospectionTree then omits that
        // node instead of failing.
        File powerDeltaFile = getVariablesFile(POWERDELTA_FILENAME);
        File powerCaseFile = getVariablesFile(POWERCASE_FILENAME);
        ArrayList<File> powerInsightFiles = findAllCSVsInFolder(modelFolder);

        // The signature must be set before the tree is built, because it becomes the root
        // element's signature attribute.
        setIntrospectionSignatureFromJobBean();
        generateIntrospectionTree(powerDeltaFile, powerCaseFile, powerInsightFiles);
        //write the document to the introspection file
        XMLUtils.write(introDocument, introspectionFile);

        // Always 0 when no exception is thrown; failures reach the caller as exceptions.
        return 0;
    }

    private File getVariablesFile(String fileName) throws FileNotFoundException {
        // The match is exact and case-sensitive against the folder's entry names; null is returned
        // when no entry matches.
        File foundFile = null;
        String[] files = modelFolder.list();
        if (Arrays.asList(files).contains(fileName)) {
            foundFile = new File(modelFolder, fileName);
        }
        return foundFile;
    }

    /**
     * Find all CSV files in the given folder whose first line has two comma separated fields
     * @param folder
     * @return
     */
    public ArrayList<File> findAllCSVsInFolder(File folder) {
        // Only files whose name ends with the CSV extension are opened. A first line such as
        // "time,value" splits into 2 fields and is kept, "a,b,c" gives 3 and is skipped, and "a,"
        // gives 1 because split drops trailing empty strings.
        ArrayList<File> insightFiles = new ArrayList<File>();
        for (String fileName : folder.list()) {
            if (fileName.endsWith(CSV_FILE_EXTENSION)) {
                try {
                    File file = new File(folder, fileName);
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    try {
                        String newLineRead = reader.readLine();
                        String[] splitLine = newLineRead.split(",");
                        if (splitLine.length == 2) {
                            insightFiles.add(new File(folder, fileName));
                        }
                    } finally {
                        // The finally block closes the reader even when the first-line check
                        // throws.
                        reader.close();
                    }
                } catch (Exception ex) {
                    // Any failure, such as an unreadable file or an empty one whose null first
                    // line makes split throw, is logged as a warning and only that file is
                    // skipped.
                    Logger.getLogger(
                        ExaIntrospector.class.getName()).log(
                            Level.WARNING, ex.getMessage(), ex);
                }
            }
        }
        return insightFiles;
    }

    // set introspectionSignature from employed jobBean
    private void setIntrospectionSignatureFromJobBean() {
        introspectionSignature = bean.getIntrospectionSignature();
    }

    /**
     * Generate introspection tree from the exa powerdelta, powercase and powerinsight files
     * @param powerDeltaFile
     * @param powerCaseFile
     * @param powerInsightFiles
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    protected void generateIntrospectionTree(File powerDeltaFile, File powerCaseFile, ArrayList<File> powerInsightFiles) throws ParserConfigurationException {
        // Each call creates a new document, replacing any document built by an earlier call.
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        introDocument = documentBuilder.newDocument();
        Element introspectionElement = introDocument.createElement("INTROSPECTION");
        introspectionElement.setAttribute("signature", introspectionSignature);
        introDocument.appendChild(introspectionElement);


        // INPUT_INTRO groups the delta and case nodes, with the absolute folder path as its
        // modelname.
        Element inputIntroElement = introDocument.createElement("INPUT_INTRO");
        inputIntroElement.setAttribute("name", EXA_NAME);
        inputIntroElement.setAttribute("label", EXA_NAME);
        inputIntroElement.setAttribute("type", EXA_TYPE_INPUT);
        inputIntroElement.setAttribute(MODELNAME_ATTR, modelFolder.getAbsolutePath());
        inputIntroElement.setAttribute("icon", EXA_ICON);
        introspectionElement.appendChild(inputIntroElement);

        List<ExaInputVariable> deltaVariables;
        // The delta node is added only when the file was found; parsing happens right before the
        // node is built, so it lists exactly what parseDelta accepted.
        if (powerDeltaFile != null) {
            parser.openDelta(powerDeltaFile);
            parser.parseDelta();
            deltaVariables = parser.getPowerDeltaVariables();
            inputIntroElement.appendChild(createElementFromExaTool(
                powerDeltaFile, deltaVariables,
                DELTA_NAME, DELTA_ROOT_ICON, PARAMETER_ICON));
        }

        // The case node follows the same rule and comes after the delta node in document order.
        if (powerCaseFile != null) {
            parser.openCase(powerCaseFile);
            parser.parseCase();
            List<ExaInputVariable> caseVariables = parser.getPowerCaseVariables();
            inputIntroElement.appendChild(createElementFromExaTool(
                powerCaseFile, caseVariables,
                CASE_NAME, CASE_ROOT_ICON, PARAMETER_ICON));
        }

        // OUTPUT_INTRO is always added, even when no insight file qualifies and it stays empty.
        Element outputIntroElement = introDocument.createElement("OUTPUT_INTRO");
        outputIntroElement.setAttribute("name", EXA_NAME);
        outputIntroElement.setAttribute("label", EXA_NAME);
        outputIntroElement.setAttribute("type", EXA_TYPE_OUTPUT);
        outputIntroElement.setAttribute(MODELNAME_ATTR, modelFolder.getAbsolutePath());
        outputIntroElement.setAttribute("icon", EXA_ICON);
        introspectionElement.appendChild(outputIntroElement);

        // The insight root node is created only when at least one CSV qualified, with one child
        // per file in the order findAllCSVsInFolder returned them.
        if (!powerInsightFiles.isEmpty()) {
            Element powerInsightElement = introDocument.createElement("ELEMENT");
            powerInsightElement.setAttribute("name", INSIGHT_NAME);
            powerInsightElement.setAttribute("label", INSIGHT_NAME);
            powerInsightElement.setAttribute("icon", INSIGHT_ROOT_ICON);
            for (File file : powerInsightFiles) {
                powerInsightElement.appendChild(createElementFromFile(file));
            }
            outputIntroElement.appendChild(powerInsightElement);
        }
        // close must stay after the insight loop, because createElementFromFile opens a parser
        // reader for each file.
        parser.close();
    }

    /**
     * Builds one ELEMENT for an input file, recording its absolute path, with one PARAMETER child
     * per parsed variable in list order.
     */
    private Element createElementFromExaTool(File modelFile, List<ExaInputVariable> variables, String nodeName, String nodeRootIcon, String nodeParameterIcon) {
        Element rootElement = introDocument.createElement("ELEMENT");
        rootElement.setAttribute("name", nodeName);
        rootElement.setAttribute("label", nodeName);
        rootElement.setAttribute(MODELNAME_ATTR, modelFile.getAbsolutePath());
        rootElement.setAttribute("icon", nodeRootIcon);

        for (ExaInputVariable variable : variables) {
            rootElement.appendChild(createParameterFromVariable(variable,
                nodeName, nodeParameterIcon));
        }
        return rootElement;
    }

    private Element createParameterFromVariable(ExaInputVariable variable,
        String nodeName, String nodeParameterIcon) {
        Element parameterElement = introDocument.createElement("PARAMETER");
        // The name is qualified as node name, a dot and the variable name, so variables with the
        // same name in the delta and case files stay distinct; the label keeps the bare name.
        parameterElement.setAttribute("name", nodeName + DOT + variable.getName());
        parameterElement.setAttribute("label", variable.getName());
        parameterElement.setAttribute("icon", nodeParameterIcon);
        parameterElement.setAttribute("datatype", "scalar");
        Element valueElement = introDocument.createElement("VALUE");
        valueElement.setAttribute("dimensions", "1");
        // With min 0.0, max 10.0 and baseline 5.0, this writes ubs="10.0" and lbs="0.0", and the
        // text "5.0".
        valueElement.setAttribute("ubs", "" + variable.getMaxValue());
        valueElement.setAttribute("lbs", "" + variable.getMinValue());
        valueElement.setTextContent(String.valueOf(variable.getBaseLine()));
        parameterElement.appendChild(valueElement);
        return parameterElement;
    }

    private Node createElementFromFile(File file) {
        String fileName = file.getName();
        // Everything from the last dot onward is cut, so "run1.results.csv" becomes
        // "run1.results". Every file reaching here ends with the dotted CSV extension, so a dot is
        // always found.
        final String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf(DOT.toCharArray()[0]));
        Element fileElement = introDocument.createElement("ELEMENT");
        fileElement.setAttribute("name", fileNameWithoutExtension);
        fileElement.setAttribute("label", fileNameWithoutExtension);
        fileElement.setAttribute("icon", INSIGHT_FILE_ICON);
        // Opening the file resets the insight list, so only this file's variables are turned into
        // parameters.
        parser.openInsight(file);
        parser.parseInsight();
        List<ExaOutputVariable> insightVariables = parser.getPowerInsightVariables();
        for (ExaOutputVariable variable : insightVariables) {
            fileElement.appendChild(createParameterFromOutputVariable(variable, fileNameWithoutExtension));
        }
        return fileElement;
    }

    private Element createParameterFromOutputVariable(ExaOutputVariable variable, String fileNameWithoutExtension) {
        final String var = variable.getName();
        Element parameterElement = introDocument.createElement("PARAMETER");
        // The name joins the insight label, the file name without extension and the variable name
        // with dots, so equal variable names in different CSV files do not collide.
        parameterElement.setAttribute("name", INSIGHT_NAME + DOT + fileNameWithoutExtension + DOT + var);
        parameterElement.setAttribute("label", var);
        parameterElement.setAttribute("icon", PARAMETER_ICON);
        parameterElement.setAttribute("datatype", "scalar");
        Element valueElement = introDocument.createElement("VALUE");
        // Unlike input parameters, this VALUE gets no bounds and no text.
        valueElement.setAttribute("dimensions", "1");
        parameterElement.appendChild(valueElement);
        return parameterElement;
    }
    
    /**
     * Get Exa Introspection Document
     * 
     * @return introDocument
     */
    public Document getIntroDocument() {
        // null until generateIntrospectionTree has run at least once.
        return introDocument;
    }

    /**
     * Set Introspection Signature
     * @param signature
     */
    protected void setIntrospectionSignature(String signature) {
        // introspectModel overwrites this from the job bean, so a value set here only takes effect
        // when generateIntrospectionTree is called directly.
        this.introspectionSignature = signature;
    }
    
    /**
     * Set modelFolder
     * @param modelFolder
     */
    protected void setModelFolder(File modelFolder) {
        // Affects file lookups and modelname attributes only in introspections started after this
        // call.
        this.modelFolder = modelFolder;
    }
}
