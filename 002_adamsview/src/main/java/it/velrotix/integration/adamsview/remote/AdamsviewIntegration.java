/*
 * Runs an external simulation application as a job step, either to introspect a model or to run a
 * simulation with it. Introspection writes a command script that loads the model and lists its
 * variables, measures and requests into text files, launches the application, parses the listing
 * into an XML tree of inputs and outputs, saves that tree and then rewrites it with dotted path
 * attributes. start writes a script that sets input variables from the job bean's input ports,
 * runs one simulation and appends each output port's values to a result file, which getOutputVars
 * parses back into the output ports. init must run first, because it extracts the launcher and
 * default driver scripts that setAdamsviewProcess puts on the command line. Both modes first set
 * the directory and file fields from the bean. killEngine sets isKilled, which run and
 * createXMLIntrospectionTree both check.
 */
package it.velrotix.integration.adamsview.remote;

import it.velrotix.integration.adamsview.AdamsviewUtils;
import it.velrotix.integration.adamsview.job.AdamsviewJobBean;
import it.velrotix.integration.adamsview.parser.AdamsviewMeasureParam;
import it.velrotix.integration.adamsview.parser.AdamsviewParser;
import it.velrotix.integration.adamsview.parser.AdamsviewRequestParam;
import it.velrotix.integration.adamsview.parser.AdamsviewVariableParam;
import it.velrotix.integration.adamsview.props.AdamsviewPort;
import it.velrotix.integration.adamsview.workflow.AdamsviewNode;
import it.velrotix.integration.adamsview.workflow.library.AdamsviewNodeManager;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nanoxml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdamsviewIntegration extends IntegrationJob<AdamsviewJobBean> {

    /**
     * Set by killEngine and never cleared. While it is set, run launches nothing and
     * createXMLIntrospectionTree returns only the empty root elements.
     */
    private boolean isKilled = false;
    private File modelFile;
    private File defaultDriverFile;
    private File launcherFile;
    /**
     * Path of ".pid" in the process directory. On Windows its path goes to the launcher as an
     * argument, and processPidFile reads a "pid" property from it when killing.
     */
    private File pidFile;
    /**
     * When non-null, the simulation section of the run script reads this file in place of the
     * generated single_run command.
     */
    private File simScriptFile;
    /**
     * Maps a key, made of a root tag name followed by a parameter's parent path segments, to the
     * XML node under which the last child with that key was added. createXMLSingleModelTree
     * rebuilds it for each model file.
     */
    private HashMap<String, XMLElement> quickAddHelp;
    /**
     * Most recently launched process. start cleans it up and killEngine kills it.
     */
    private NativeProcess child;
    
    private File jobLogDir;
    private File processDir;

    /**
     * These two names are used under jobLogDir for the process streams and under processDir for
     * the APPL_STDOUT and APPL_STDERR environment values.
     */
    private static final String STDOUT_FILENAME = ProcIntUtils.getString("job.appl.log.out");
    private static final String STDERR_FILENAME = ProcIntUtils.getString("job.appl.log.err");
    private static final String LOGERR_FILENAME = AdamsviewNodeManager.getString("adamsview.logerr.name");
    private static final String EXECUTABLE_RUN_ERROR = AdamsviewNodeManager.getString("adamsview.job.error.exe");
    private static final String CANNOT_FIND_DRIVER_LABEL = AdamsviewNodeManager.getString("adamsview.job.error.driver.file");
    private static final String CANNOT_FIND_CSCRIPT_LABEL = AdamsviewNodeManager.getString("adamsview.job.error.cscript.file");
    private static final String CANNOT_FIND_LAUNCHER_LABEL = AdamsviewNodeManager.getString("adamsview.job.error.launcher.file");
    private static final String KILLED_LABEL = AdamsviewNodeManager.getString("adamsview.job.error.kill");
    private static final String CANNOT_KILL_LABEL = AdamsviewNodeManager.getString("adamsview.job.error.kill.error");
    private static final String OUTPUT_VAR_NOT_FOUND_LABEL = AdamsviewNodeManager.getString("adamsview.job.error.output.find");
    private static final String CANNOT_PUT_OUTPUT_PORT = AdamsviewNodeManager.getString("adamsview.job.error.output.put");
    private static final String ERROR_TYPE_OUTPUT_PORT = AdamsviewNodeManager.getString("adamsview.job.error.output.type");
    private static final String ERROR_PARSING_OUTPUT = AdamsviewNodeManager.getString("adamsview.job.error.output.parsing");
    private static final String CANNOT_USE_SIMSCRIPT_FILE = AdamsviewNodeManager.getString("adamsview.job.error.notuse.simscript");
    private static final String USING_SIMSCRIPT_FILE = AdamsviewNodeManager.getString("adamsview.job.warning.use.simscript");
    private static final String OUTPUT_RESULT_FILENAME = AdamsviewNodeManager.getString("adamsview.file.output.name");
    private static final String CMD_SCRIPT_FILENAME = AdamsviewNodeManager.getString("adamsview.file.script.name");
    private static final String LAUNCHER_STDOUT_FILENAME = AdamsviewNodeManager.getString("adamsview.launcher.logout.name");
    private static final String LAUNCHER_STDERR_FILENAME = AdamsviewNodeManager.getString("adamsview.launcher.logerr.name");
    private static final String ADAMSVIEW_LABEL = AdamsviewNodeManager.getString("adamsview.tree.label.adamsview");
    private static final String INTROSPECTION_CREATING_ERROR = AdamsviewNodeManager.getString("adamsview.intro.error.creating");
    private static final String SAVE_INTROSPECTION_ERROR_LABEL = AdamsviewNodeManager.getString("adamsview.intro.error.xml.save");
    private static final String CANNOT_FIND_MODELFILE_LABEL = AdamsviewNodeManager.getString("adamsview.intro.error.model.file");
    private static final String SAVE_INTROSPECTION_LABEL = AdamsviewNodeManager.getString("adamsview.intro.message.xml.save");
    /**
     * Charset used both to save the introspection file and to read it back in addPathInTree. The
     * two sides must match.
     */
    private static final String UTF_16_CHARSET = "UTF-16";
    private static final Logger LOGGER = Logger.getLogger(AdamsviewIntegration.class.getName());

    @Override
    public void init() throws Exception {
        // The temp directory must exist before createDriverFiles creates its temp files inside
        // getTempDir().
        createTempDir();
        createDriverFiles();
    }

    @Override
    public int introspect() throws Exception {
        // getIntrospection reads processDir, jobLogDir and modelFile, so these fields must be set
        // before it is called.
        setJobLogDir(getJobBean().getJobLogDir());
        setProcessDir(getJobBean().getJobDir());
        setModelFile(getJobBean().getModelFile());
        setSimScriptFile(getJobBean().getSimScriptFile());
            
        XMLElement xmlIntrospection = getIntrospection();
        xmlIntrospection.setStringAttribute("signature", getJobBean().getIntrospectionSignature());

        System.out.println(SAVE_INTROSPECTION_LABEL);
        try {
            // A failed save is only logged. addPathInTree then opens whatever file exists at the
            // same location.
            IOUtils.saveToFile(xmlIntrospection, getUriHandler().resolve(getJobBean().getIntrospectionFile()), UTF_16_CHARSET);
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, SAVE_INTROSPECTION_ERROR_LABEL, ioe);
        }
        
        // Must come after the save, because it reads the saved file back as a DOM and overwrites
        // it.
        addPathInTree();
        
        // Returns 0 even when the save or the tree building only logged an error.
        return 0;
    }

    /**
     * Re-reads the saved tree as a DOM. For each root child such as INPUT_INTRO or OUTPUT_INTRO,
     * it passes that child's children to addPath with the root child as parent, then writes the
     * whole document back over the same file.
     */
    private void addPathInTree() throws Exception {
        Document introspectionTree = XMLUtils.read(new InputStreamReader(new FileInputStream(getUriHandler().resolve(getJobBean().getIntrospectionFile())), UTF_16_CHARSET));
        List<Element> introChildren = XMLUtils.getChildElements(introspectionTree.getDocumentElement());
        for (Element introChild : introChildren) {
            List<Element> children = XMLUtils.getChildElements(introChild);
            for (Element child : children) {
                addPath(child, introChild);
            }
        }

        // Uses an identity transformer. Setting the ENCODING property keeps the output's XML
        // declaration consistent with the UTF-16 writer below.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, UTF_16_CHARSET);
        // Opening this stream truncates the file. The document was already parsed fully into
        // memory above, so nothing is lost.
        OutputStreamWriter introspectionWriter = new OutputStreamWriter(new FileOutputStream(getUriHandler().resolve(getJobBean().getIntrospectionFile())), UTF_16_CHARSET);
        try {
            transformer.transform(new DOMSource(introspectionTree), new StreamResult(introspectionWriter));
        } finally {
            IOUtils.safeClose(introspectionWriter);
        }
    }

    /**
     * Sets path to the parent's path, a dot and this element's name, then recurses. The root
     * children carry no path attribute, so DOM getAttribute gives an empty string. A first-level
     * "MODEL_1" therefore gets ".MODEL_1", and its child "PART_2" gets ".MODEL_1.PART_2". An
     * element with an empty or missing name is skipped together with its whole subtree.
     */
    private void addPath(Element element, Element parent) {
        String name = element.getAttribute("name");
        if (name != null && !name.equals("")) {
            String parentPath = parent.getAttribute("path");
            element.setAttribute("path", parentPath + "." + name);
            List<Element> children = XMLUtils.getChildElements(element);
            for (Element child : children) {
                addPath(child, element);
            }
        }
    }

    /**
     * Writes the listing script, launches the application in processDir, polls until it finishes,
     * and then builds the tree from the result file the script produced.
     */
    private XMLElement getIntrospection() throws Exception {

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);

        // Fails before any script is written or process is started.
        if (!modelFile.exists()) {
            throw new IOException(CANNOT_FIND_MODELFILE_LABEL);
        }

        File resultFile = new File(processDir, OUTPUT_RESULT_FILENAME);

        createIntroScriptFile(resultFile);

        // Must be assigned before setAdamsviewProcess, which passes its canonical path to the
        // Windows launcher.
        pidFile = new File(processDir, ".pid");
        
        setAdamsviewProcess(pb);

        File logOut = new File(jobLogDir, STDOUT_FILENAME);
        File logErr = new File(jobLogDir, STDERR_FILENAME);

        // Each FileOutputStream truncates the previous log. autoflush is on, so lines reach the
        // file as println is called.
        PrintWriter outLog = new PrintWriter(new FileOutputStream(logOut), true);
        PrintWriter errLog = new PrintWriter(new FileOutputStream(logErr), true);

        NativeProcess processChild = new NativeProcess(pb, outLog, errLog);
        // Stored in the field so that killEngine can stop the introspection run.
        child = processChild;

        try {
            // Polls every 100 ms. If the sleep throws, for example on interrupt, the process is
            // destroyed and the exception is rethrown.
            while (!processChild.isDone()) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            processChild.destroy();
            throw ex;
        } finally {
            // Runs on both success and failure, so the process resources and both log writers are
            // always released.
            processChild.cleanUp();
            IOUtils.safeClose(outLog);
            IOUtils.safeClose(errLog);
        }

        // If the job was killed, the result is just the two empty roots.
        return createXMLIntrospectionTree(resultFile);
    }
    
    /**
     * The generated script first writes the default model's name to the result file. For each
     * model it then writes a line of the form "model<name with dots replaced by underscores>.txt"
     * and saves a brief listing of that model's measures, requests and variables to a file of that
     * name in the result file's directory.
     */
    private void createIntroScriptFile(File resultFile) throws Exception {
        
        File scriptFile = new File(processDir, CMD_SCRIPT_FILENAME);
        PrintWriter writer = new PrintWriter(new FileWriter(scriptFile));

        try {
            // Each backslash is doubled because the path is placed inside a quoted string in the
            // script. For example, C:\job becomes C:\\job.
            String resultFilePath = resultFile.getParent().replace("\\", "\\\\");

            // The extension is the text after the last dot, or the whole name if there is no dot.
            // Only a match with the binary format's extension switches to "binary".
            String whatRead = "command";

            if (modelFile.getName().substring(modelFile.getName().lastIndexOf('.') + 1).equalsIgnoreCase(AdamsviewNodeManager.ADAMSVIEW_CMD_FILE_FORMAT.getExtension())) {
                whatRead = "command";
            }

            if (modelFile.getName().substring(modelFile.getName().lastIndexOf('.') + 1).equalsIgnoreCase(AdamsviewNodeManager.ADAMSVIEW_BIN_FILE_FORMAT.getExtension())) {
                whatRead = "binary";
            }

            writer.println("file " + whatRead + " read file_name = \"" + modelFile.getAbsolutePath() + "\"");
            // The result file is opened in append mode, so lines are added after any content it
            // already holds.
            writer.println("file text open & ");
            writer.println("file_name = \"" + resultFile.getAbsolutePath() + "\" & ");
            writer.println("open_mode = append");

            writer.println("!---------------------------------------------");
            writer.println("! writing to file which model is currently active");
            writer.println("!");
            writer.println("    file text write &");
            writer.println("        file_name = \"" + resultFile.getAbsolutePath() + "\" & ");
            writer.println("        format_for_output = \"%s\" &");
            writer.println("        values = (EVAL(DB_DEFAULT(system_defaults, \"model\"))) &");
            writer.println("        newline = yes");
            writer.println("!-------------- creating result files for each model --------");
            // Loops over every immediate Model child of the database root, binding each one to
            // .modelli.
            writer.println("for variable_name=.modelli &");
            writer.println("    object_names = (EVAL(DB_IMMEDIATE_CHILDREN(\".\",\"Model\")))");
            writer.println("    file text write &");
            writer.println("        file_name = \"" + resultFile.getAbsolutePath() + "\" & ");
            writer.println("        format_for_output = \"%s\" &");
            writer.println("        values = (EVAL(\"model\" // STR_XLATE(EVAL(.modelli),\".\",\"_\") // \".txt\"))&");
            writer.println("        newline = yes");
            writer.println("    list entity &");
            writer.println("        entity_name = (EVAL(DB_CHILDREN(.modelli, \"measure\")  // DB_CHILDREN(.modelli, \"request\") // DB_CHILDREN(.modelli, \"variable\"))) &");
            writer.println("        brief = on &");
            writer.println("        write_to_terminal = off &");
            // Builds the listing file name inside the script as directory + "\\model" + translated
            // name + ".txt". This matches the line written just above, which
            // createXMLIntrospectionTree compares against.
            writer.println("        file_name=(EVAL(\"" + resultFilePath + "\\\\model\" // (STR_XLATE(EVAL(.modelli),\".\",\"_\")) // \".txt\"))");
            writer.println("    end");
            writer.println("file text close file_name = \"" + resultFile.getAbsolutePath() + "\"");
        } finally  {
            IOUtils.safeClose(writer);
        }
        
    }
    
    /**
     * Reads the result file written by the listing script and merges the per-model trees into a
     * single INTROSPECTION element with input and output roots.
     */
    private XMLElement createXMLIntrospectionTree(File resultFile) throws Exception {

        BufferedReader resultFileStream = null;
        ArrayList<File> modelResultFileList = new ArrayList<File>();
        String defaultModel = "";
        String lastLineRead;
        XMLElement modelTree;
        XMLElement inputModel, outputModel;

        XMLElement xmlIntro = new XMLElement("INTROSPECTION");
        XMLElement inputTree = new XMLElement("INPUT_INTRO");
        XMLElement outputTree = new XMLElement("OUTPUT_INTRO");

        inputTree.setStringAttribute("name", ADAMSVIEW_LABEL);
        inputTree.setStringAttribute("label", ADAMSVIEW_LABEL);
        inputTree.setStringAttribute("icon", "Root");
        outputTree.setStringAttribute("name", ADAMSVIEW_LABEL);
        outputTree.setStringAttribute("label", ADAMSVIEW_LABEL);
        outputTree.setStringAttribute("icon", "Root");
        xmlIntro.addChild(inputTree);
        xmlIntro.addChild(outputTree);
        
        if (isKilled) {
            return xmlIntro;
        }
        
        try {
            resultFileStream = new BufferedReader(new FileReader(resultFile));
            // The first line holds the default model name and is kept only if it is non-empty.
            if (resultFileStream.ready()) {
                lastLineRead = resultFileStream.readLine();
                if (!lastLineRead.isEmpty()) {
                    defaultModel = lastLineRead;
                }
            }
            // reading results
            while (resultFileStream.ready()) {
                lastLineRead = resultFileStream.readLine();
                // Only the listing file of the default model is collected. For example, if the
                // first line is .MODEL_1, then only a line reading exactly model_MODEL_1.txt is
                // kept.
                if (!lastLineRead.isEmpty() && lastLineRead.equals("model" + defaultModel.replace(".", "_") + ".txt")) {
                    modelResultFileList.add(new File(processDir, lastLineRead));
                }
            }

        } catch (Exception e) {
            // Any read failure is logged, and the empty roots are returned without error.
            LOGGER.log(Level.SEVERE, EXECUTABLE_RUN_ERROR, e);
            return xmlIntro;
        } finally {
            IOUtils.safeClose(resultFileStream);
        }
        try {
            for (File modelResultFile : modelResultFileList) {
                modelTree = createXMLSingleModelTree(modelResultFile);
                // Each per-model tree contributes the ELEMENT found by getChildByTagName under
                // each of its roots. A missing one is skipped.
                inputModel = modelTree.getChildByTagName("INPUT_INTRO").getChildByTagName("ELEMENT");
                outputModel = modelTree.getChildByTagName("OUTPUT_INTRO").getChildByTagName("ELEMENT");
                if (inputModel != null) {
                    inputTree.addChild(inputModel);
                }
                if (outputModel != null) {
                    outputTree.addChild(outputModel);
                }
            }

        } catch (Exception e) {
            // A failure here is logged, and any models merged before it stay in the returned tree.
            LOGGER.log(Level.SEVERE, INTROSPECTION_CREATING_ERROR, e);
        }

        return xmlIntro;
    }

    /**
     * Parses one listing file. A FileNotFoundException is logged and leaves the parser's lists as
     * they are, while other exceptions propagate once the parser is closed. Variables become input
     * PARAMETERs, while measures and requests become output nodes. addTree places each one by its
     * dotted name, and both roots are sorted at the end.
     */
    private XMLElement createXMLSingleModelTree(File resultFile) throws Exception {
        AdamsviewParser parser = new AdamsviewParser(resultFile);
        try {
            parser.setErrorLogFile(new File(processDir, LOGERR_FILENAME));
            parser.parse();
        } catch (FileNotFoundException e) {
            LOGGER.log(Level.SEVERE, INTROSPECTION_CREATING_ERROR, e);
        } finally {
            parser.close();
        }

        XMLElement xmlIntro = new XMLElement("INTROSPECTION");
        XMLElement inputTree = new XMLElement("INPUT_INTRO");
        XMLElement outputTree = new XMLElement("OUTPUT_INTRO");

        inputTree.setStringAttribute("name", ADAMSVIEW_LABEL);
        inputTree.setStringAttribute("label", ADAMSVIEW_LABEL);
        inputTree.setStringAttribute("icon", "Root");
        outputTree.setStringAttribute("name", ADAMSVIEW_LABEL);
        outputTree.setStringAttribute("label", ADAMSVIEW_LABEL);
        outputTree.setStringAttribute("icon", "Root");

        // Rebuilt for each call, so cached parents always belong to the trees built in this call.
        quickAddHelp = new HashMap<String, XMLElement>();

        for (AdamsviewVariableParam variable : parser.getVariables()) {
            ArrayList<String> splitNameChecked = new ArrayList<String>();
            // Splits on literal dots and drops empty segments. For example, ".MODEL_1.PART_2.var"
            // gives [MODEL_1, PART_2, var], and the last segment becomes the leaf name.
            String[] splitName = variable.getName().split("\\.");
            for (String s : splitName) {
                if (!s.isEmpty()) {
                    splitNameChecked.add(s);
                }
            }
            XMLElement child = new XMLElement("PARAMETER");
            child.setIntAttribute("paramType", AdamsviewNodeManager.PARAMETER_TYPE_VARIABLE);
            child.setStringAttribute("icon", "variable");
            child.setStringAttribute("name", splitNameChecked.get(splitNameChecked.size() - 1));
            child.setIntAttribute("paramVauleType", variable.getValueType());
            child.setIntAttribute("paramValueNum", variable.getValues().size());
            // More than one value makes a vector with Dim 1. One value or none makes a scalar with
            // Dim 0.
            if (variable.getValues().size() > 1) {
                child.setIntAttribute("Dim", 1);
                child.setStringAttribute("datatype", "vector");
            } else {
                child.setIntAttribute("Dim", 0);
                child.setStringAttribute("datatype", "scalar");
            }
            if (!variable.getDelta().isEmpty()) {
                child.setStringAttribute("Delta", variable.getDelta());
            }
            // A range is written only when both ends are present. A non-numeric bound throws
            // NumberFormatException out of this method.
            if (!variable.getMinRange().isEmpty() && !variable.getMaxRange().isEmpty()) {
                child.setDoubleAttribute("Range_Min", Double.parseDouble(variable.getMinRange()));
                child.setDoubleAttribute("Range_Max", Double.parseDouble(variable.getMaxRange()));

            }

            XMLElement valueElement = new XMLElement("VALUE");
            valueElement.setIntAttribute("dimensions", variable.getValues().size());
            // Each value is followed by a space. For example, ["1","2"] becomes "1 2 ".
            String values = "";
            for (String value : variable.getValues()) {
                values += value + " ";
            }
            valueElement.setContent(values);
            child.addChild(valueElement);

            addTree(inputTree, child, splitNameChecked, true);
        }

        for (AdamsviewMeasureParam measure : parser.getMeasures()) {
            ArrayList<String> splitNameChecked = new ArrayList<String>();
            String[] splitName = measure.getName().split("\\.");
            for (String s : splitName) {
                if (!s.isEmpty()) {
                    splitNameChecked.add(s);
                }
            }
            XMLElement child = new XMLElement("PARAMETER");
            child.setStringAttribute("name", splitNameChecked.get(splitNameChecked.size() - 1));
            child.setIntAttribute("paramType", AdamsviewNodeManager.PARAMETER_TYPE_MEASURE);
            child.setStringAttribute("icon", "measure");
            child.setStringAttribute("label", splitNameChecked.get(splitNameChecked.size() - 1));
            child.setIntAttribute("paramVauleType", measure.getValueType());
            child.setIntAttribute("Dim", 1);
            child.setStringAttribute("datatype", "vector");
            // Keeps the function children below in FUNCTIONS_SORTED order, because sortTree skips
            // sorting the children of nodes with this flag.
            child.setBooleanAttribute("Dont_Sort_Child", true);
            
            // Adds one scalar child for each function name. Its label comes from the resource key
            // "adamsview.tree.label." plus the lower-cased name.
            for (String functionName : AdamsviewNodeManager.FUNCTIONS_SORTED) {
                XMLElement scalar_value = new XMLElement("PARAMETER");
                scalar_value.setStringAttribute("name", functionName);
                scalar_value.setIntAttribute("paramType", AdamsviewNodeManager.PARAMETER_TYPE_MEASURE);
                scalar_value.setStringAttribute("icon", functionName);
                scalar_value.setStringAttribute("label", AdamsviewNodeManager.getString("adamsview.tree.label." + functionName.toLowerCase()));
                scalar_value.setIntAttribute("paramVauleType", measure.getValueType());
                scalar_value.setIntAttribute("Dim", 1);
                scalar_value.setStringAttribute("datatype", "scalar");
                child.addChild(scalar_value);
            }
            
            addTree(outputTree, child, splitNameChecked, false);
        }

        for (AdamsviewRequestParam request : parser.getRequests()) {

            ArrayList<String> splitNameChecked = new ArrayList<String>();
            String[] splitName = request.getName().split("\\.");
            for (String s : splitName) {
                if (!s.isEmpty()) {
                    splitNameChecked.add(s);
                }
            }
            // A request becomes an ELEMENT folder with one PARAMETER per component. Each component
            // carries the same function children as a measure, except that here they have Dim 0.
            XMLElement child = new XMLElement("ELEMENT");
            child.setStringAttribute("name", splitNameChecked.get(splitNameChecked.size() - 1));
            child.setIntAttribute("paramType", AdamsviewNodeManager.PARAMETER_TYPE_REQUEST);
            child.setStringAttribute("icon", "request");
            // Without a description, no label attribute is set.
            if (!request.getDescription().isEmpty()) {
                child.setStringAttribute("label", request.getDescription());
            }

            ArrayList<String> values = request.getValues();

            if (!values.isEmpty()) {

                for (String s : values) {
                    XMLElement value = new XMLElement("PARAMETER");
                    value.setStringAttribute("name", s);
                    value.setIntAttribute("paramType", AdamsviewNodeManager.PARAMETER_TYPE_REQUEST);
                    value.setStringAttribute("icon", "requestcomponent");
                    value.setIntAttribute("paramVauleType", request.getValueType());
                    value.setIntAttribute("Dim", 1);
                    value.setStringAttribute("datatype", "vector");
                    value.setBooleanAttribute("Dont_Sort_Child", true);
                    for (String functionName : AdamsviewNodeManager.FUNCTIONS_SORTED) {
                        XMLElement scalar_value = new XMLElement("PARAMETER");
                        scalar_value.setStringAttribute("name", functionName);
                        scalar_value.setIntAttribute("paramType", AdamsviewNodeManager.PARAMETER_TYPE_REQUEST);
                        scalar_value.setStringAttribute("icon", functionName);
                        scalar_value.setIntAttribute("paramVauleType", request.getValueType());
                        scalar_value.setStringAttribute("label", AdamsviewNodeManager.getString("adamsview.tree.label." + functionName.toLowerCase()));
                        scalar_value.setIntAttribute("Dim", 0);
                        scalar_value.setStringAttribute("datatype", "scalar");
                        value.addChild(scalar_value);
                    }
                    child.addChild(value);
                }
            }
            addTree(outputTree, child, splitNameChecked, false);
        }

        // Sorting runs only after all insertions, so the final child order follows MyComparator
        // wherever it is allowed.
        xmlIntro.addChild(sortTree(inputTree));
        xmlIntro.addChild(sortTree(outputTree));

        return xmlIntro;
    }

    /**
     * Orders nodes by paramType ascending, treating a missing paramType as -1, so folder ELEMENTs
     * without one come before parameters. Nodes with equal types are ordered by name, ignoring
     * case, so "A" sorts before "b".
     */
    private class MyComparator implements Comparator<XMLElement> {

        public MyComparator() {
        }

        public int compare(XMLElement first, XMLElement second) {
            int firstType;
            int secondType;
            String firstDesc;
            String secondDesc;

            firstType = first.getIntAttribute("paramType", -1);
            secondType = second.getIntAttribute("paramType", -1);
            if (firstType < secondType) {
                return -1;
            }
            if (firstType > secondType) {
                return 1;
            }

            firstDesc = first.getStringAttribute("name");
            secondDesc = second.getStringAttribute("name");

            return firstDesc.compareToIgnoreCase(secondDesc);
        }
    }

    /**
     * Builds the cache key from the root tag name and every segment except the last, joined with
     * no separator. For example, input [MODEL_1, PART_2, var] gives "INPUT_INTROMODEL_1PART_2". On
     * a cache hit the child is appended straight to the cached parent. Otherwise the tree is
     * walked from the root.
     */
    public void addTree(XMLElement tree, XMLElement child, ArrayList<String> splitName, boolean isInput) {
        String lastName;
        if (isInput) {
            lastName = "INPUT_INTRO";
        } else {
            lastName = "OUTPUT_INTRO";
        }
        for (int i = 0; i < splitName.size() - 1; i++) {
            lastName += splitName.get(i);
        }

        XMLElement father = quickAddHelp.get(lastName);
        if (father != null) {
            father.addChild(child);
        } else {
            addTree(tree, child, splitName, lastName);
        }
    }

    /**
     * Consumes splitNameRemain from the front, so the caller's list is shortened. At each step it
     * descends into the ELEMENT child named by the removed segment, creating that child with icon
     * "node" if it is absent. When one segment remains, the child is added and the current node is
     * cached under lastName.
     */
    public void addTree(XMLElement tree, XMLElement child, ArrayList<String> splitNameRemain, String lastName) {
        XMLElement subtree;
        if (splitNameRemain.size() == 1) {
            tree.addChild(child);
            quickAddHelp.put(lastName, tree);
        } else {
            String removed = splitNameRemain.remove(0);
            subtree = tree.getChildbyAttributeValue("ELEMENT", "name", removed);
            if (subtree != null) {
                addTree(subtree, child, splitNameRemain, lastName);
            } else {
                subtree = new XMLElement("ELEMENT");
                subtree.setStringAttribute("name", removed);
                subtree.setStringAttribute("icon", "node");

                tree.addChild(subtree);
                addTree(subtree, child, splitNameRemain, lastName);
            }
        }
    }

    /**
     * Works post-order: each child's subtree is sorted before its siblings are compared. The
     * children are then removed and re-added in the new order, and the same element is returned.
     */
    public XMLElement sortTree(XMLElement tree) {
        ArrayList<XMLElement> children = new ArrayList<XMLElement>();
        for (XMLElement child : tree.getChildren()) {
            children.add(sortTree(child));
        }
        if (!tree.getBooleanAttribute("Dont_Sort_Child", false)) {
            Collections.sort(children, new MyComparator());
        }
        tree.removeChildren();
        for (XMLElement child : children) {
            tree.addChild(child);
        }
        return tree;
    }

    /**
     * Fields are set from the job bean before run. A failed run throws its exception.
     */
    @Override
    public int start() throws Exception {
        try {
            
            setJobLogDir(getJobBean().getJobLogDir());
            setProcessDir(getJobBean().getJobDir());
            setModelFile(getJobBean().getModelFile());
            setSimScriptFile(getJobBean().getSimScriptFile());
            
            run();

            // Returns 0 only when run completes without throwing.
            return 0;
        } finally {
            // child is null if no process was launched in this object. Otherwise it is cleaned up
            // even when run throws.
            if (child != null) {
                child.cleanUp();
            }
        }
    }

    @Override
    public void kill() throws Exception {
        killEngine();
    }

    @Override
    public void dispose() throws Exception {
    }

    @Override
    public boolean isAlive() {
        // Returns true in every state, without checking any process.
        return true;
    }

    /**
     * Sets the flag first, so a run that has not launched yet will not start. It then kills by the
     * pid read from pidFile and after that the NativeProcess itself. Each step logs its own
     * failure, so the second step is tried even if the first fails.
     */
    public void killEngine() {
        isKilled = true;
        try {
            int pid = processPidFile();
            // -1 means pidFile was unset or unreadable, and in that case no pid kill is attempted.
            if (pid != -1) {
                LOGGER.log(Level.SEVERE, KILLED_LABEL);
                WindowsUtils.killPid(pid);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, CANNOT_KILL_LABEL, e);
        }
        try {
            child.kill();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, CANNOT_KILL_LABEL, e);
        }
    }

    /**
     * Any failure in script creation, execution or output parsing is logged here and rethrown.
     */
    public void run() throws Exception {
        try {
            if (!isKilled) {
                runScript();
                // Output parsing starts only after runScript returns.
                getOutputVars();
            } else {
                // Already killed before starting, so only the kill steps are repeated.
                killEngine();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Writes the run script, builds the command line and environment, and launches the application
     * with its streams going to truncated logs in jobLogDir.
     */
    private void runScript() throws Exception {
        File logOut = new File(jobLogDir, STDOUT_FILENAME);
        File logErr = new File(jobLogDir, STDERR_FILENAME);

        PrintWriter outLog = new PrintWriter(new FileOutputStream(logOut), true);
        PrintWriter errLog = new PrintWriter(new FileOutputStream(logErr), true);

        File applicationOutFile = new File(processDir, modelFile.getName());
        
        // Must be set before setAdamsviewProcess, which passes its path to the launcher.
        pidFile = new File(processDir, ".pid");

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(processDir);

        File resultFile = new File(processDir, OUTPUT_RESULT_FILENAME);

        try {
            createScriptFile(modelFile, resultFile);

            setAdamsviewProcess(pb);
        

            // Assigned to the field before monitor is called, so killEngine and start's cleanup
            // can reach this process.
            child = new NativeProcess(pb, outLog, errLog);
            child.monitor(80);
        } finally {
            // The log writers are closed even if script creation or the launch throws.
            IOUtils.safeClose(outLog);
            IOUtils.safeClose(errLog);
        }
    }
            
    /**
     * Builds the launch command and environment. The bean's driver is used when it resolves to a
     * readable file, and the extracted default driver is used otherwise.
     */
    private void setAdamsviewProcess(ProcessBuilder pb) throws Exception {
        
        // set adamsview real process execution
        
        File driverFile = getUriHandler().resolve(getJobBean().getDriverFile());
        if (driverFile == null || !driverFile.canRead()) {
            System.out.println("Use default driver: " + defaultDriverFile.getAbsolutePath());
            driverFile = defaultDriverFile;
        }

        // On Windows, cscript runs the launcher with these positional arguments in order: the
        // driver, the pid file, and the launcher's stdout and stderr files. Elsewhere, the driver
        // is run directly without the launcher or the pid file.
        if (ShellEnvironment.isWindowsSystem()) {
           
            if (Resources.getGlobalFile("cscript.exe") != null && Resources.getGlobalFile("cscript.exe").canRead()) {
                pb.command().add(Resources.getGlobalFile("cscript.exe").getCanonicalPath());
                pb.command().add("//Nologo");
                pb.command().add(launcherFile.getCanonicalPath());
                pb.command().add(driverFile.getCanonicalPath());
                pb.command().add(pidFile.getCanonicalPath());
                pb.command().add(new File(processDir, LAUNCHER_STDOUT_FILENAME).getCanonicalPath());
                pb.command().add(new File(processDir, LAUNCHER_STDERR_FILENAME).getCanonicalPath());

            } else {
                // Without a readable cscript.exe, no command is built and the launch fails.
                throw new FileNotFoundException(CANNOT_FIND_CSCRIPT_LABEL + " cscript.exe");
            }
        } else {
            pb.command().add(driverFile.getCanonicalPath());
        }
        // Passes values to the driver through the environment: the application executable, the
        // script name relative to the process directory (the working directory), and the
        // application log paths inside processDir.
        pb.environment().put("ADAMS_EXECUTABLE", AdamsviewUtils.getAdamsviewEXEFile().getCanonicalPath());
        pb.environment().put("SCRIPT_FILE", CMD_SCRIPT_FILENAME);
        
        pb.environment().put("APPL_STDOUT", new File(processDir, STDOUT_FILENAME).getCanonicalPath());
        pb.environment().put("APPL_STDERR", new File(processDir, STDERR_FILENAME).getCanonicalPath());
    }

    /**
     * Generates the run script in this order: load the model, set each input variable, run the
     * simulation, then append each output port's values to resultFile in the header-plus-values
     * layout that getOutputVars parses.
     */
    private void createScriptFile(File projectFile, File resultFile) throws Exception {
        // Indexed by the port's value type, so the types 0, 1 and 2 map to the keywords
        // integer_value, real_value and string_value.
        String[] variableTypeKeyword = {"integer", "real", "string"};
        File scriptFile;
        PrintWriter writer;
        String typeToread;
        Object inputPortsValue;

        scriptFile = new File(processDir, CMD_SCRIPT_FILENAME);
        writer = new PrintWriter(new FileWriter(scriptFile));

        try {
            writer.println("!-----------------------------------------------------------------------");
            writer.println("!------------- Simulation and Output data extraction script ------------");
            writer.println("!------------- Script Version 1.0 --------------------------------------");
            writer.println("!------------- MSC Adams - View ----------------------------------------");
            writer.println("!-----------------------------------------------------------------------");
            writer.println("");
            writer.println("!------------- Open model file");

            if (modelFile.getName().substring(modelFile.getName().lastIndexOf('.') + 1).equalsIgnoreCase(AdamsviewNodeManager.ADAMSVIEW_BIN_FILE_FORMAT.getExtension())) {
                typeToread = "binary";
            } else {
                typeToread = "command";
            }

            writer.println("file " + typeToread + " read file_name = \"" + projectFile.getAbsolutePath() + "\"");
            writer.println("");
            writer.println("!------------- Modify input variables");

            // For each input port, writes a "variable set" command that uses the port's path and a
            // value keyword chosen by its type.
            for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
                AdamsviewPort adamsviewPort = (AdamsviewPort) dataPort;
                writer.println("    variable set &");
                writer.println("        variable_name = " + adamsviewPort.getParamPath() + " &");
                writer.print("      " + variableTypeKeyword[adamsviewPort.getValueType()] + "_value = ");
                inputPortsValue = getJobBean().getInputPorts().get(adamsviewPort);
                // String values are written verbatim. Arrays are joined with ", ", so ["a","b"]
                // becomes "a, b".
                if (adamsviewPort.getDataClass().equals(String.class) || adamsviewPort.getDataClass().equals(String[].class)) {
                    if (adamsviewPort.getDataClass().equals(String[].class)) {
                        String[] stringInput = (String[]) inputPortsValue;
                        int i = 0;
                        // The last element is printed outside the loop with println, which ends
                        // the line without a trailing separator.
                        for (i = 0; i < stringInput.length - 1; i++) {
                            writer.print(stringInput[i] + ", ");
                        }
                        writer.println(stringInput[i]);
                    } else if (adamsviewPort.getDataClass().equals(String.class)) {
                        writer.println((String) inputPortsValue);
                    }
                } else if (adamsviewPort.getDataClass().equals(Double.class) || adamsviewPort.getDataClass().equals(double[].class)) {
                    if (adamsviewPort.getDataClass().equals(double[].class)) {
                        int i = 0;
                        for (i = 0; i < ((double[]) inputPortsValue).length - 1; i++) {
                            // Integer-typed ports are rounded before formatting, so 2.6 is written
                            // as 3.
                            if (adamsviewPort.getValueType() == AdamsviewVariableParam.TYPE_INTEGER) {
                                writer.print(AdamsviewParser.format.format(Math.round(((double[]) inputPortsValue)[i])) + ", ");
                            } else {
                                writer.print(AdamsviewParser.format.format(((double[]) inputPortsValue)[i]) + "     ,      ");
                            }
                        }
                        if (adamsviewPort.getValueType() == AdamsviewVariableParam.TYPE_INTEGER) {
                            writer.println(AdamsviewParser.format.format(Math.round(((double[]) inputPortsValue)[i])));
                        } else {
                            writer.println(AdamsviewParser.format.format(((double[]) inputPortsValue)[i]));
                        }
                    } else if (adamsviewPort.getDataClass().equals(Double.class)) {
                        if (adamsviewPort.getValueType() == AdamsviewVariableParam.TYPE_INTEGER) {
                            writer.println(AdamsviewParser.format.format(Math.round((Double) inputPortsValue)));
                        } else {
                            writer.println(AdamsviewParser.format.format(((Double) inputPortsValue)));
                        }
                    }
                }
            }
            writer.println("");
            writer.println("!------------- Running the simulation");
            // When the script file is set but missing, a message is logged and no simulation
            // command is written at all.
            if (simScriptFile != null) {
                if (simScriptFile.exists()) {
                    LOGGER.log(Level.SEVERE, USING_SIMSCRIPT_FILE + " " + simScriptFile);
                    writer.println("file command read file_name = \"" + simScriptFile + "\"");
                    writer.println("");
                } else {
                    LOGGER.log(Level.SEVERE, CANNOT_USE_SIMSCRIPT_FILE + " " + simScriptFile);
                }
            } else {
                // Otherwise one transient run is written from the bean's settings. The time and
                // step keywords come from getSimTimeType and getSimStepType.
                writer.println("simulation single_run transient &");
                writer.println("type = " + getJobBean().getSimType() + " &");
                writer.println("initial_static = " + ((getJobBean().isSimEquilibrium()) ? "yes" : "no") + " &");
                writer.println(getJobBean().getSimTimeType() + " = " + AdamsviewParser.format.format(getJobBean().getSimTimeValue()) + " &");
                writer.println(getJobBean().getSimStepType() + " = " + AdamsviewParser.format.format(getJobBean().getSimStepValue()));
                writer.println("");
            }
            writer.println("!------------- Opening result file");
            writer.println("!--- Open Output File ----");

            writer.println("file text open &");
            writer.println("file_name = \"" + resultFile.getAbsolutePath() + "\" & ");
            writer.println("open_mode = append ");
            writer.println("");
            writer.println("!------------- Write out the results");
            // Created once and reassigned for each output port below.
            writer.println("variable create variable_name= tmp_result real_value = -1.0");

            // Builds the expression for the last run's values. For example, a vector measure with
            // path ".MODEL_1.MEA_1" becomes ".MODEL_1.Last_Run.MEA_1.Q.values". For a Double port
            // such as ".MODEL_1.MEA_1.MAX", the last segment is dropped first and the expression
            // is wrapped as the upper-cased getParamName()(…).
            for (DataPort port : getJobBean().getOutputPorts().keySet()) {
                AdamsviewPort adamsviewPort = (AdamsviewPort) port;
                String outputName = adamsviewPort.getParamPath();
                // Assumes the path starts with a dot and contains at least one more dot after it.
                // Otherwise indexOf returns -1 and substring throws.
                outputName = outputName.substring(1);
                String firstName = outputName.substring(0, outputName.indexOf('.'));
                String remainName = outputName.substring(outputName.indexOf('.'), outputName.length());
                String resultName = "." + firstName + ".Last_Run" + remainName;
                if (adamsviewPort.getDataClass().equals(Double.class)) {
                    resultName = resultName.substring(0, resultName.lastIndexOf("."));
                }
                if (adamsviewPort.getType() == AdamsviewNodeManager.PARAMETER_TYPE_MEASURE) {
                    resultName += ".Q";
                }
                resultName += ".values";
                if (adamsviewPort.getDataClass().equals(Double.class)) {
                    resultName = adamsviewPort.getParamName().toUpperCase() + "(" + resultName + ")";
                }




                writer.println("");
                writer.println("!------------- New output!!! ");

                writer.println("variable set variable_name= tmp_result  real_value = (eval(" + resultName + ")) ");
                writer.println("file text write &");
                writer.println("    file_name = \"" + resultFile.getAbsolutePath() + "\" &");
                // Writes the header "name <paramPath> <count>". Because "." is placed before
                // outputName, the original leading dot is restored, and getOutputVars matches this
                // path against its ports.
                writer.println("    format_for_output = \"name ." + outputName + " %d\" &");
                writer.println("    values = (eval(COLS(tmp_result))) &");
                writer.println("    newline = yes");


                // Writes every element on one line as "%E " with no newline. The empty write that
                // follows then ends the line.
                writer.println("for variable_name =index_var &");
                writer.println("    start_value =1 &");
                writer.println("    end_value = (eval(COLS(tmp_result)))");
                writer.println("    file text write &");
                writer.println("        file_name = \"" + resultFile.getAbsolutePath() + "\" &");
                writer.println("        format_for_output = \"%E \" &");
                writer.println("        values = (eval(tmp_result[index_var])) &");
                writer.println("        newline = no");
                writer.println("end");

                writer.println("    file text write &");
                writer.println("        file_name = \"" + resultFile.getAbsolutePath() + "\" &");
                writer.println("        format_for_output = \"\" &");
                writer.println("    newline = yes");
            }


            writer.println("    file text close file_name = \"" + resultFile.getAbsolutePath() + "\"");
        } finally {
            IOUtils.safeClose(writer);
        }
    }

    /**
     * Copies a classpath resource to the given file, marks it executable and schedules its
     * deletion when the JVM exits. Failures are only logged.
     */
    private synchronized void getDriver(File driverFile, String resourceString) {
        try {
            IOUtils.binFileFromInputStream(this.getClass().getClassLoader().getResourceAsStream(resourceString), driverFile);
            driverFile.setExecutable(true);
            driverFile.deleteOnExit();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Chooses the VBScript launcher with a batch driver on Windows, and shell scripts elsewhere.
     * All four files are created as temp files in getTempDir().
     */
    private synchronized void createDriverFiles() throws Exception {
        if (ShellEnvironment.isWindowsSystem()) {
            launcherFile = File.createTempFile("adamsviewLauncher", ".vbs", getTempDir());
            getDriver(launcherFile, AdamsviewNode.LAUNCHER_FILE_WIN);
            defaultDriverFile  = File.createTempFile("adamsviewdriver", ".bat", getTempDir());
            getDriver(defaultDriverFile, AdamsviewNode.DRIVER_WIN);
        } else {
            launcherFile = File.createTempFile("adamsviewlauncher", ".sh", getTempDir());
            getDriver(launcherFile, AdamsviewNode.LAUNCHER_FILE_UNIX);
            defaultDriverFile = File.createTempFile("adamsviewdriver", ".sh", getTempDir());
            getDriver(defaultDriverFile, AdamsviewNode.DRIVER_UNIX);
        }
        if (launcherFile == null || !launcherFile.canRead()) {
            throw new FileNotFoundException(CANNOT_FIND_LAUNCHER_LABEL + " " + launcherFile);
        }

        if (defaultDriverFile == null || !defaultDriverFile.canRead()) {
            throw new FileNotFoundException(CANNOT_FIND_DRIVER_LABEL + " " + defaultDriverFile);
        }
    }

    /**
     * Reads pidFile as a Properties file and parses its "pid" entry. A missing or non-numeric
     * entry throws, and killEngine logs that failure.
     */
    private int processPidFile() throws Exception {
        if (pidFile != null) {
            if (pidFile.canRead()) {
                FileInputStream stream = new FileInputStream(pidFile);
                Properties table = new Properties();
                try {
                    table.load(stream);
                    return Integer.parseInt((String) table.get("pid"));
                } finally {
                    IOUtils.safeClose(stream);
                }
            }
        }
        return -1;
    }
    
    /**
     * Parses the result file as pairs of lines: a header and then a values line. Each pair is
     * stored into the output port whose path matches the header.
     */
    private void getOutputVars() throws Exception {
        AdamsviewPort adamsviewPort;
        String portName;
        String[] splitHead;
        BufferedReader resultFileStream;
        int outputSize;
        String[] splitValues;
        double[] doubleValues;
        boolean portFound;
        File resultFile = new File(processDir, OUTPUT_RESULT_FILENAME);
        if (!resultFile.exists()) {
            throw new Exception(EXECUTABLE_RUN_ERROR);
        }
        resultFileStream = new BufferedReader(new FileReader(resultFile));
        String headLineRead;
        try {
            while (resultFileStream.ready()) {
                headLineRead = resultFileStream.readLine();
                // Splits the header on runs of spaces. For example, "name .MODEL_1.MEA_1 5" gives
                // the path .MODEL_1.MEA_1 and a count of 5, and the path is compared with each
                // port's paramPath ignoring case.
                splitHead = headLineRead.split(" +");
                if (!splitHead[0].equalsIgnoreCase("name")) {
                    throw new Exception(ERROR_PARSING_OUTPUT);
                }
                portFound = false;
                for (DataPort port : getJobBean().getOutputPorts().keySet()) {
                    adamsviewPort = (AdamsviewPort) port;
                    portName = adamsviewPort.getParamPath();
                    if (portName.equalsIgnoreCase(splitHead[1])) {
                        portFound = true;
                        outputSize = Integer.parseInt(splitHead[2]);
                        // A single value requires a Double port. Double.parseDouble trims
                        // whitespace, so the trailing space after "%E " is accepted.
                        if (outputSize == 1) {
                            if (adamsviewPort.getDataClass().equals(Double.class)) {
                                String value = resultFileStream.readLine();
                                try {
                                    getJobBean().getOutputPorts().put(adamsviewPort, Double.parseDouble(value));
                                } catch (Exception extractOutputException) {
                                    LOGGER.log(Level.SEVERE, CANNOT_PUT_OUTPUT_PORT + ": " + adamsviewPort.getParamName(), extractOutputException);
                                    throw extractOutputException;
                                }
                            } else {
                                throw new Exception(ERROR_TYPE_OUTPUT_PORT + ": " + portName);
                            }
                        } else {
                            // More than one value requires a double[] port. split drops the
                            // trailing empty token, so "1.0E+00 2.0E+00 " yields 2 tokens, which
                            // must equal the count in the header.
                            if (adamsviewPort.getDataClass().equals(double[].class)) {
                                String values = resultFileStream.readLine();
                                splitValues = values.split(" +");
                                if (splitValues.length == outputSize) {
                                    doubleValues = new double[outputSize];
                                    for (int i = 0; i < outputSize; i++) {
                                        doubleValues[i] = Double.parseDouble(splitValues[i]);
                                    }
                                    try {
                                        getJobBean().getOutputPorts().put(adamsviewPort, doubleValues);
                                    } catch (Exception extractOutputException) {
                                        LOGGER.log(Level.SEVERE, CANNOT_PUT_OUTPUT_PORT + ": " + adamsviewPort.getParamName(), extractOutputException);
                                        throw extractOutputException;
                                    }
                                } else {
                                    throw new Exception(ERROR_TYPE_OUTPUT_PORT + ": " + portName + " " + outputSize + "!=" + splitValues.length);
                                }
                            } else {
                                throw new Exception(ERROR_TYPE_OUTPUT_PORT + ": " + portName);
                            }
                        }

                    }
                }
                // Every header must match some output port, or parsing stops here.
                if (!portFound) {
                    LOGGER.log(Level.SEVERE, OUTPUT_VAR_NOT_FOUND_LABEL + ": " + splitHead[1]);
                    throw new Exception(OUTPUT_VAR_NOT_FOUND_LABEL);
                }
            }

        } catch (Exception e) {
            // Every failure, including the ones thrown above, is wrapped in a new Exception, so
            // callers find the original as its cause.
            throw new Exception(e);
        } finally {
            IOUtils.safeClose(resultFileStream);
        }
    }

    /**
     * Each setter resolves its URI to a File through the job's URI handler.
     */
    public void setModelFile(URI modelFile) {
        this.modelFile = getUriHandler().resolve(modelFile);
    }
 
    public void setSimScriptFile(URI simScriptFile) {
        this.simScriptFile = getUriHandler().resolve(simScriptFile);
    }

    public void setJobLogDir(URI jobLogDir) throws Exception{
        this.jobLogDir = getUriHandler().resolve(jobLogDir);
    }

    public void setProcessDir(URI processDir) throws Exception {
        this.processDir = getUriHandler().resolve(processDir);
    }
}
