/*
 * Evaluates a response-surface function for one workflow job on a worker, and can instead describe
 * the function's inputs and output as an XML introspection file. The start method fetches a
 * plug-in from the session context, or creates and caches it using the library that init loads,
 * and then sets up its meta-model. It copies input port values into the function's own variable
 * order, evaluates the plug-in and writes the single double result to the output ports. The
 * introspect method reads the function from a serialized file or from a global table, builds
 * INPUT_INTRO and OUTPUT_INTRO trees and saves them as UTF-16 XML.
 */
package it.velrotix.integration.rsm.job;

import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.plugins.PluginClassResolverObjInputStream;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.frontier.rsm.RSMUtils;
import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.integration.rsm.workflow.library.RsmNodeManager;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.numeric.rsm.common.MetaModelParameters;
import it.velrotix.procint.engine.InternalExecutionJob;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Port;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Worker-side execution of a workflow node corresponding to a RSM-function.
 * 
 * 
 */
public class RsmIntegration extends InternalExecutionJob<RsmJobBean> {

  private static final String INPUT_VARIABLE_IS_NAN_LABEL =
      RsmNodeManager.getString("rsm.error.input.nan");

  private static final String NO_OUTPUT_VALUE =
      RsmNodeManager.getString("rsm.error.output.extract");

  private static final String KILLED_JOB_EXCEPTION =
      RsmNodeManager.getString("rsm.error.killed.job");

  private static final String MISSING_LICENSE =
      RsmNodeManager.getString("rsm.error.missing.license.feature");

  private static final String LICENSE_AVAILABLE =
      RsmNodeManager.getString("rsm.label.rsm.license.enabled");

  private static final String LICENSE_NOT_AVAILABLE =
      RsmNodeManager.getString("rsm.label.rsm.license.disabled");

  private static final String CANNOT_SAVE_INTRO =
      RsmNodeManager.getString("rsm.error.message.introspector.save");

  /**
   * Shared by both paths: introspection writes a vector's component indexes under this name as a
   * comma list, and setInputVariables reads that list back from the port to turn an index into an
   * array position.
   */
  public static final String INDEXES_LIST_ATTR = "indexesList";

  private RSMPlugIn plugIn = null;

  /**
   * Stays NaN until evaluation succeeds, and getOutputVariable treats NaN as having no output.
   */
  private double result = Double.NaN;

  protected Port exitValue = Port.EXCEPTION_PORT;

  private PlugInLibrary<RSMPlugIn> rsmLibrary;

  protected void init() throws Exception {
    rsmLibrary = loadRsmPlugInPlugInLibrary();
  }

  /**
   * The order matters: the plug-in must exist before its variable names are read, and inputs must
   * be gathered before evaluation fills result.
   */
  public int start() throws Exception {
    createRsmPlugIn();

    double[] inputElements = setInputVariables();

    evaluatePlugIn(inputElements);

    getOutputVariable();

    return 0;
  }

  private void createRsmPlugIn() throws Exception {
    plugIn = getRsmPlugin();

    // The logger is silenced so meta-model setup writes no log output on the worker.
    plugIn.setAllArgs(plugIn.getRsmFunction().getAllArgs());
    Logger logger = Logger.getAnonymousLogger();
    logger.setLevel(Level.OFF);

    MetaModelParameters parameters =
        (MetaModelParameters) plugIn.getRsmFunction().getAllArgs().get(
            "rsm.plugin.parameter.parameters");

    // Functions saved without a MetaModelParameters entry take the older path, rebuilding
    // parameters from the raw argument map.
    if (parameters != null) {
      plugIn.instantiateMetaModel(parameters, logger, plugIn);
    } else {
      // backward compatibility
      plugIn.recoverOldParameters(plugIn.getRsmFunction().getAllArgs());
    }
  }

  private void evaluatePlugIn(double[] inputElements) throws Exception {
    // If no input array is given, result stays NaN and the later output step fails.
    if (inputElements != null) result = plugIn.evaluatePlugIn(inputElements);
  }

  private void getOutputVariable() throws Exception {
    // Every output port gets the same value. The first port that is not Double-typed, or a NaN
    // result, throws, and ports handled before it keep the value already put.
    for (DataPort port : getJobBean().getOutputPorts().keySet()) {
      NamePort namePort = (NamePort) port;
      Class<?> dataClass = namePort.getDataClass();
      if (dataClass == Double.class && !Double.isNaN(result)) {
        getJobBean().getOutputPorts().put(namePort, new Double(result));
      } else {
        throw new Exception(NO_OUTPUT_VALUE);
      }
    }
  }

  private RSMPlugIn getRsmPlugin() throws Exception {
    // Locking the shared session context means two jobs with the same name cannot both create and
    // store a plug-in. The key looks like
    // "rsm.plugin.it.velrotix.integration.rsm.job.RsmIntegration.<jobName>", so later runs of that
    // job reuse the cached instance.
    synchronized (getSessionContext()) {
      String key =
          "rsm.plugin." + RsmIntegration.class.getName()
              + "." + getJobBean().getJobName();
      RSMPlugIn rsmPlugIn = (RSMPlugIn) getSessionContext().getAttribute(key);
      if (rsmPlugIn == null) {
        RsmFunction function = getRsmFunction();
        // rsmLibrary is set only by init, so a first run for this key needs init to have run.
        rsmPlugIn = rsmLibrary.newInstance(function.getPlugInClassName());
        rsmPlugIn.setRsmFunction(function);
        getSessionContext().setAttribute(key, rsmPlugIn);
      }
      return rsmPlugIn;
    }
  }

  /**
   * Starts from an empty library so that, if the plug-in resources are missing, a warning is
   * logged and the empty library is returned instead of an exception.
   */
  private PlugInLibrary<RSMPlugIn> loadRsmPlugInPlugInLibrary() {
    PlugInLibrary<RSMPlugIn> rsmLibrary =
        new PlugInLibrary<RSMPlugIn>(RSMPlugIn.class);
    try {
      // this piece of code allows to load correctly the plugins also at
      // execution stage
      ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
      // The context class loader is switched to this class's loader during loading and restored in
      // finally, so the calling thread keeps its own loader even if loading throws.
      Thread.currentThread().setContextClassLoader(
          RsmIntegration.class.getClassLoader());
      try {
        rsmLibrary = PlugInLibraries.loadRSMLibrary();
      } finally {
        Thread.currentThread().setContextClassLoader(previousLoader);
      }
      // end of the piece
    } catch (MissingResourceException missing) {
      Logger.getAnonymousLogger().warning(
          "RsmPlugins not found" + missing.getMessage());
    }
    return rsmLibrary;
  }

  /**
   * For each function variable at position i, the input ports are scanned for the first match. A
   * Double port must have exactly that name. A double[] port matches names such as "x[3]" when the
   * port is "x": with an indexesList of "1,3,5", "3" sits at position 1, so doubleValues[1] is
   * used. A variable that matches no port stays 0.0, and a null or NaN value is logged and then
   * thrown.
   */
  private double[] setInputVariables() throws Exception {

    String[] names = plugIn.getRsmFunction().getInputVariableNames();
    double[] inputElements = new double[names.length];

    for (int i = 0; i < names.length; i++) {
      String name = names[i];
      for (DataPort dataPort : getJobBean().getInputPorts().keySet()) {
        IntegrationPort rsmPort = (IntegrationPort) dataPort;
        String variableName = rsmPort.getName();
        Class<?> valueType = rsmPort.getDataClass();

        if (valueType == Double.class) {
          if (!name.equals(variableName)) continue;
          Double doubleValue = (Double) getJobBean().getInputPorts().get(dataPort);
          if (doubleValue == null || doubleValue.isNaN()) {
            // log input : variableName
            getJobLog().addErrorMessage(
                INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName);
            throw new Exception(INPUT_VARIABLE_IS_NAN_LABEL + ": "
                + variableName);
          }
          inputElements[i] = doubleValue;
        } else if (valueType == double[].class) {
          if (!name.startsWith(variableName + "[")) continue;
          String[] indexes = rsmPort.getAttributes().get(INDEXES_LIST_ATTR).toString().split(",");
          int index = getElementIndex(indexes,name.substring(name.indexOf("[")+1, name.indexOf("]")));
          double[] doubleValues = (double[]) getJobBean().getInputPorts().get(dataPort);
          double doubleValue = doubleValues[index];
          if (Double.isNaN(doubleValue)) {
            // log input : variableName
            getJobLog().addErrorMessage(
                INPUT_VARIABLE_IS_NAN_LABEL + ": " + variableName + "[" + index
                    + "]");
            throw new Exception(INPUT_VARIABLE_IS_NAN_LABEL + ": "
                + variableName + "[" + index + "]");
          }
          inputElements[i] = doubleValue;
        } else {
          continue;
        }
        // Reached only after a match was stored, so later ports are not examined for this
        // variable.
        break;
      }
    }

    return inputElements;
  }

  /**
   * Linear search that returns the position of value in array, or -1 when it is absent.
   */
  private int getElementIndex(String[] array, String value) {
    for (int i = 0; i < array.length; i++) {
      if (array[i].equals(value)) return i;
    }
    return -1;
  }

  /**
   * Killing does not stop an evaluation in progress; the exception only carries the killed-job
   * message.
   */
  public void kill() throws Exception {
    throw new Exception(KILLED_JOB_EXCEPTION);
  }

  public void dispose() throws Exception {
  }

  public boolean isAlive() {
    return true;
  }

  /**
   * Builds a document with an INTRODUCTION root carrying the function name and the job's
   * signature, one input tree and one output tree, and writes it to the bean's introspection file.
   */
  public int introspect() throws Exception {
    // introspect the RSM and save the introspection
    RsmFunction rsmFunction = getRsmFunction();
    String functionName = rsmFunction.getName();
    Document introDocument = XMLUtils.safeNewDocument();
    Element root = introDocument.createElement("INTROSPECTION");
    XMLUtils.setStringAttribute(root, "name", functionName);
    XMLUtils.setStringAttribute(root, "signature",
        getJobBean().getIntrospectionSignature());

    introDocument.appendChild(root);

    Element treeInput =
        generateTreeInput(introDocument, functionName, rsmFunction
            .getInputVariableNames());
    Element treeOutput =
        generateTreeOutput(introDocument, functionName, rsmFunction
            .getOutputVariableName());

    root.appendChild(treeInput);
    root.appendChild(treeOutput);

    saveToFile(resolve(getJobBean().getIntrospectionFile()), introDocument);

    return 0;
  }

  private void saveToFile(File introFile, Document introDocument)
      throws Exception {

    BufferedWriter writer = null;
    try {
      DOMSource source = new DOMSource(introDocument);
      StreamResult result = new StreamResult();

      Transformer xformer = TransformerFactory.newInstance().newTransformer();
      // The declared XML encoding must match the writer's UTF-16 charset, or the file header would
      // not match its bytes.
      xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");

      writer =
          new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
              introFile), "UTF-16"));
      result.setWriter(writer);
      xformer.transform(source, result);
      // Checks after writing that the file can be read, and reports the path in the message if it
      // cannot.
      if (!introFile.canRead())
        throw new IOException(CANNOT_SAVE_INTRO + introFile);
    } finally {
      if (writer != null) writer.close();
    }
  }

  private Element generateTreeInput(Document introDocument,
      String functionName, String[] variablesName) {

    Element inputIntro = introDocument
        .createElement("INPUT_INTRO");
    XMLUtils.setStringAttribute(inputIntro, "name", functionName);
    XMLUtils.setStringAttribute(inputIntro, "icon",
        "rsm");

    // Groups vector components by base name. For example, "x[0]", "x[2]", "y" gives x -> [0, 2],
    // and y becomes a scalar parameter right away.
    HashMap<String, ArrayList<Integer>> vectorVars = new HashMap<String, ArrayList<Integer>>();

    for (String varName : variablesName) {
      if (varName.contains("[")) {
        String vectorName = varName.split("\\[")[0];
        Integer vectorIndex = Integer.parseInt(varName.substring(varName.indexOf("[") + 1, varName.indexOf("]")));
        if (!vectorVars.keySet().contains(vectorName))
          vectorVars.put(vectorName, new ArrayList<Integer>());

        vectorVars.get(vectorName).add(vectorIndex);
      } else {
        // variable is a double
        Element parameter = introDocument
            .createElement("PARAMETER");
        XMLUtils.setStringAttribute(parameter, "name", varName);
        XMLUtils.setStringAttribute(parameter, "datatype",
            "scalar");
        XMLUtils.setStringAttribute(parameter, "icon",
            "input");

        inputIntro.appendChild(parameter);
      }
    }

    // Vector parameters are appended after all scalars, in HashMap iteration order. Their
    // dimensions count only the indexes actually present, so x -> [0, 2] has dimension 2.
    for (String varName : vectorVars.keySet()) {
      Element parameter = introDocument
          .createElement("PARAMETER");
      XMLUtils.setStringAttribute(parameter, "name", varName);
      XMLUtils.setStringAttribute(parameter, "datatype",
          "vector");
      XMLUtils.setStringAttribute(parameter, "icon",
          "inputvector");
      XMLUtils.setStringAttribute(parameter, "dimensions",
          Integer.toString(vectorVars.get(varName).size()));
      XMLUtils.setStringAttribute(parameter, INDEXES_LIST_ATTR,
          listToString(vectorVars.get(varName)));
      Element value = introDocument.createElement("VALUE");
      XMLUtils.setStringAttribute(value, "dimensions",
          Integer.toString(vectorVars.get(varName).size()));
      parameter.appendChild(value);

      inputIntro.appendChild(parameter);
    }

    return inputIntro;
  }

  private Element generateTreeOutput(Document introDocument,
      String functionName, String variableName) {

    Element outputIntro = introDocument
        .createElement("OUTPUT_INTRO");
    XMLUtils.setStringAttribute(outputIntro, "name", functionName);
    XMLUtils.setStringAttribute(outputIntro, "icon",
        "rsm");

    Element parameter = introDocument
        .createElement("PARAMETER");
    XMLUtils.setStringAttribute(parameter, "name", variableName);
    XMLUtils.setStringAttribute(parameter, "datatype",
        "scalar");
    XMLUtils.setStringAttribute(parameter, "icon",
        "output");

    outputIntro.appendChild(parameter);

    return outputIntro;
  }

  /**
   * Joins the indexes with commas, so [0, 2] becomes "0,2". Each list has at least one entry,
   * because one is created only when an index is added, so a trailing comma is always there to
   * remove.
   */
  private String listToString(List<Integer> list) {
    StringBuffer result = new StringBuffer();
    for (Integer value : list) {
      result.append(value);
      result.append(",");
    }
    result.deleteCharAt(result.length() - 1);
    return result.toString();
  }

  @SuppressWarnings("unchecked")
  private RsmFunction getRsmFunction() throws Exception {
    RsmFunction function = null;
    // A configured RSM file selects the introspection path, which deserializes the function with a
    // stream that resolves plug-in classes. Otherwise the function is looked up first by output
    // name, then by function name. With no output name, null is returned.
    if (getJobBean().getRsmFile() != null) {
      // for introspection
      File rsmFile = resolve(getJobBean().getRsmFile());
      FileInputStream fileStream = new FileInputStream(rsmFile);
      ObjectInputStream inputStream = null;
      try {
        inputStream = new PluginClassResolverObjInputStream(fileStream);
        function = (RsmFunction) inputStream.readObject();
      } finally {
        IOUtils.safeClose(inputStream);
        IOUtils.safeClose(fileStream);
      }
    } else {
      // for normal usage

      String outVar = getJobBean().getOutName();
      String rsmFunctionName = getJobBean().getFunctionName();
      if (outVar != null) {
        Hashtable<String, Hashtable<String, RsmFunction>> rsmHash =
            RSMUtils.getRSMsHashtable();
        Hashtable<String, RsmFunction> rsmFunctions = rsmHash.get(outVar);
        function = rsmFunctions.get(rsmFunctionName);
      }
    }
    return function;
  }

}
