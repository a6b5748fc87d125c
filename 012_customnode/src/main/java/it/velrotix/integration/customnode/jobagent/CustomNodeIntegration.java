/*
 * Runs an external driver program for a custom workflow node, either as a job run through start or
 * as an introspection through introspect. A run resolves the job's URIs to files and builds a
 * process environment. It then writes the input port values as UTF-16 XML into the run input file
 * and launches the driver with stdout and stderr sent to log files. It polls until the driver
 * exits, then parses and schema-validates the run output file and stores the parsed values back
 * into the job bean's output ports. Introspection instead checks the files, runs the driver with
 * intro variables, and then validates and rewrites the intro file. The File fields and the process
 * builder are shared state filled by setupJob or setupIntrospection, and they must be set before
 * any process is built or run.
 */
package it.velrotix.integration.customnode.jobagent;

import it.velrotix.integration.customnode.customparameters.CustomParameter;
import it.velrotix.integration.customnode.customparameters.FileURICustomParameter;
import it.velrotix.integration.customnode.props.CustomNodePort;
import it.velrotix.integration.customnode.workflow.library.CustomNodeManager;
import it.velrotix.integration.utils.processbuilder.DefaultProcessBuilderFactory;
import it.velrotix.integration.utils.processbuilder.IProcessBuilder;
import it.velrotix.integration.utils.processbuilder.ProcessBuilderFactory;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.ProcIntUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.jna.Win32Process;
import it.velrotix.util.system.ExtProcess;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.LinkedList;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Job agent integration whose file fields are refilled by each start or introspect call; the last
 * launched process is kept so kill and dispose can act on it.
 */
public class CustomNodeIntegration extends IntegrationJob<CustomNodeJobBean> {

	private static final String CANNOT_FIND_FILE_ERROR = CustomNodeManager
			.getString("customnode.error.file");

	private static final String UNSUPPORTED_INPUT = CustomNodeManager
			.getString("customnode.error.unsupported.input.value");

	/**
	 * NO_INPUT_VALUE is formatted with the variable name, and UNSUPPORTED_INPUT with the variable
	 * name and the value type's class name.
	 */
	private static final String NO_INPUT_VALUE = CustomNodeManager
			.getString("customnode.error.no.input.value");

	private static final String ERROR_PROCESS_SETUP = CustomNodeManager
			.getString("customnode.server.error.process.setup");

	private static final String ERROR_CREATING_PROCESS = CustomNodeManager
			.getString("customnode.server.error.process.create");

	private static final String ERROR_EXECUTING_PROCESS = CustomNodeManager
			.getString("customnode.server.error.process.execute");

	private static final String CREATE_INTROSPECTION_ERROR = CustomNodeManager
			.getString("customnode.server.error.intro.create");

	private static final String CANNOT_WRITE_INPUT_FILE = CustomNodeManager
			.getString("customnode.server.error.input.file");

	private static final String KILL_JOB_WARNING = CustomNodeManager.getString("customnode.job.kill.warning");

	private static final String INTRO_FILE_VALIDATION_ERROR = CustomNodeManager.getString("customnode.intro.error.file.validation");

	/**
	 * RUN_VARS and RUN_OUTS shape the input file the driver reads, while PARAMETER is shared with
	 * the parsing of the output file.
	 */
	private static final String RUN_VARS_TAG = "RUN_VARS";

	private static final String RUN_OUTS_TAG = "RUN_OUTS";

	private static final String PARAMETER_TAG = "PARAMETER";

	/**
	 * File names inside jobLogDir that receive the driver's standard output and standard error.
	 */
	private static final String LOG_OUT_FILENAME = ProcIntUtils
			.getString("job.appl.log.out");

	private static final String LOG_ERR_FILENAME = ProcIntUtils
			.getString("job.appl.log.err");

	// "MF_DESIGN_ID" - Id of the current design
	public static final String MF_DESIGN_ID = "MF_DESIGN_ID";
	// "MF_APPL_PWD" - Absolute path of the execution directory
	public static final String MF_APPL_PWD = "MF_APPL_PWD";
	// "MF_VELROTIX_USER" - The user's login of the optimization process
	public static final String MF_VELROTIX_USER = "MF_VELROTIX_USER";
	// "MF_PROJECT_NAME" - Name of the current workflow project
	public static final String MF_PROJECT_NAME = "MF_PROJECT_NAME";
	// "MF_JAVA_HOME" - The Java home directory of the running JVM
	public static final String MF_JAVA_HOME = "MF_JAVA_HOME";

	public static final String ADDITIONAL_MODEL_FILE_ENV = "ADDITIONAL_MODEL_FILE_";

	/**
	 * Set by runProcess, used by kill and checkIsWinJobSystem, and cleared by dispose.
	 */
	private ExtProcess process;

	/**
	 * Working directory of the launched driver; for introspection it falls back to "." when no
	 * directory URI is given.
	 */
	private File currentDir;

	private File jobLogDir;

	private File driverFile;

	private File introFile;

	private File schemaXSD;

	/**
	 * Keeps the order of the support URIs, so entry i becomes the SUPPORT_FILE_i variable; a null
	 * URI is stored as a null entry.
	 */
	private LinkedList<File> supportFiles;

	private File modelFile;

	private IProcessBuilder processBuilder;

	/**
	 * Written by setInputVariables and read back by getOutputVariables; each of the two is null
	 * when the bean gives no URI for it.
	 */
	private File runInputFile;

	private File runOutputFile;

	/**
	 * A fresh builder is taken from this factory for every run and introspection, so environment
	 * entries never carry over between calls.
	 */
	private ProcessBuilderFactory processBuilderFactory;

	public CustomNodeIntegration() {
		this(new DefaultProcessBuilderFactory());
	}

	/**
	 * Lets a caller inject the factory; the no-argument constructor uses
	 * DefaultProcessBuilderFactory.
	 */
	public CustomNodeIntegration(ProcessBuilderFactory processBuilderFactory) {
		this.processBuilderFactory = processBuilderFactory;
	}

	/**
	 * Builds RUN_VARS with one PARAMETER per input port (name, optional id, VALUE text), then
	 * nests RUN_OUTS listing each output port's name, id and datatype so the driver knows what to
	 * produce; runInputFile must already be set by setupJob, and any failure is rethrown as a
	 * RemoteException carrying CANNOT_WRITE_INPUT_FILE.
	 */
	private void setInputVariables(
			Map<DataPort, Object> inputPorts, Map<DataPort, Object> outputPorts) throws RemoteException {
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// These features turn off deferred expansion, validation, namespaces and DTD loading
			// for this builder, which here only creates an empty document.
			factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
			factory.setFeature("http://xml.org/sax/features/validation", false);
			factory.setFeature("http://xml.org/sax/features/namespaces", false);
			factory.setFeature("http://apache.org/xml/features/validation/schema", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element runInputsElement = document.createElement(RUN_VARS_TAG);
			for (DataPort port : inputPorts.keySet()) {
				// Every input key must be an IntegrationPort; any other key type fails the cast
				// and the whole file is abandoned.
				IntegrationPort inputPort = (IntegrationPort) port;
				String variableName = inputPort.getName();
				Class<?> valueType = inputPort.getDataClass();
				Element parameterElement = document
						.createElement(PARAMETER_TAG);
				parameterElement.setAttribute("name", variableName);
				String idAttr = (String) inputPort.getAttributes().get("id");
				if (idAttr != null) {
					parameterElement.setAttribute("id", idAttr);					
				}
				Element valueElement = document.createElement("VALUE");
				// A null, NaN or unsupported value throws here, so no input file is written at
				// all.
				Text values = getContentValues(variableName, inputPorts.get(inputPort), valueType, document);
				valueElement.appendChild(values);
				parameterElement.appendChild(valueElement);
				runInputsElement.appendChild(parameterElement);
			}

			// RUN_OUTS is appended as the last child of RUN_VARS, after all input PARAMETER
			// elements.
			Element runOutputsElement = document.createElement(RUN_OUTS_TAG);

			for (DataPort port : outputPorts.keySet()) {
				IntegrationPort outputPort = (IntegrationPort) port;
				String variableName = outputPort.getName();
				Element parameterElement = document.createElement(PARAMETER_TAG);
				parameterElement.setAttribute("name", variableName);
				String idAttr = (String) outputPort.getAttributes().get("id");
				if (idAttr != null) {
					parameterElement.setAttribute("id", idAttr);					
				}
				String dataTypeAttr = (String) outputPort.getAttributes().get("datatype");
				parameterElement.setAttribute("datatype", dataTypeAttr);
				runOutputsElement.appendChild(parameterElement);
			}
			runInputsElement.appendChild(runOutputsElement);

			document.appendChild(runInputsElement);
			Source source = new DOMSource(document);
			OutputStreamWriter os = null;

			try {
				// The writer and the transformer both use UTF-16, so the declared encoding matches
				// the bytes on disk.
				os = new OutputStreamWriter(new FileOutputStream(runInputFile),"UTF-16");
				StreamResult result = new StreamResult(os);

				Transformer xformer = TransformerFactory.newInstance().newTransformer();
				xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");

				if (document.getDoctype() != null) {
					String dtdString = document.getDoctype().getSystemId();
					xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
							dtdString);
				}

				xformer.transform(source, result);

			} finally {
				// Closes the writer even when the transform throws.
				IOUtils.safeClose(os);
			}
		} catch (Exception e) {
			throw new RemoteException(CANNOT_WRITE_INPUT_FILE, e);
		}

	}

	/**
	 * Turns one port value into a text node by its declared type: a Double 3.0 gives "3" and 2.5
	 * gives "2.5", while 1e20 rounds to Long.MAX_VALUE, fails the equality test and is written as
	 * "1.0E20"; null or NaN throws NO_INPUT_VALUE.
	 */
	private Text getContentValues(String variableName, Object value, Class<?> valueType,
			Document document) throws Exception {
		if(value == null) {
			throw new Exception(String
					.format(NO_INPUT_VALUE, variableName));
		}else if (valueType == Double.class) {
			Double doubleValue = (Double) value;
			if(doubleValue.isNaN()) {
				throw new Exception(String
						.format(NO_INPUT_VALUE, variableName));				
			}else {
				// integral values are written without a decimal part
				long valueLong = Math.round(doubleValue);
				// Double.equals is used, so -0.0 does not equal 0.0 and is written as "-0.0".
				if (value.equals(Double.valueOf(valueLong))) {			
					return document.createTextNode(Long.toString(valueLong));
				} else {
					return document.createTextNode(doubleValue.toString());
				}				
			}
		} else if (valueType == String.class) {
			String stringValue = (String) value;
			return document.createTextNode(stringValue);
		} else if (valueType == double[].class) {			
			double[] arrayValue = (double[]) value;
			return document.createTextNode(getArrayAsString(arrayValue));
		} else if (valueType == double[][].class) {
			double[][] matrixValue = (double[][]) value;
			return document.createTextNode(getMatrixAsString(matrixValue));
		} else {
			// Any other type, Integer for example, is rejected with UNSUPPORTED_INPUT, formatted
			// with the class name.
			throw new RemoteException(String
					.format(UNSUPPORTED_INPUT, variableName, valueType.getName()));
		}	
	}

	/**
	 * Each element is followed by a space, so {1.0, 2.5} becomes "[1.0 2.5 ]" and an empty array
	 * becomes "[]".
	 */
	private String getArrayAsString(double[] array) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("[");
		for (double anArray : array) {
			buffer.append(anArray).append(" ");
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Each row ends with a newline, so {{1,2},{3}} becomes "[[1.0 2.0 ]\n[3.0 ]\n]".
	 */
	private String getMatrixAsString(double[][] matrix) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (double[] aMatrix : matrix) {
			builder.append(getArrayAsString(aMatrix)).append("\n");
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The job, log and driver URIs are required, and the other URIs may be null; after resolving
	 * them a new builder is filled in a fixed order. Because setJobEnv copies System.getenv()
	 * after the MF_* values and the custom parameters, a host variable with the same name replaces
	 * them, while the path variables set after that copy win over the host.
	 */
	private void setupJob(URI jobLogDirURI, URI jobDirURI, URI driverFileURI, URI modelFileURI,
			LinkedList<URI> supportFilesURI, URI runSchemaXSDURI, URI runInputFileURI, URI runOutputFileURI) throws RemoteException {
		try {
			currentDir = getUriHandler().resolve(jobDirURI);
			jobLogDir = getUriHandler().resolve(jobLogDirURI);
			driverFile = getUriHandler().resolve(driverFileURI);
			modelFile = modelFileURI == null ? null : getUriHandler().resolve(modelFileURI);
			runInputFile = runInputFileURI == null ? null : getUriHandler().resolve(runInputFileURI);
			runOutputFile = runOutputFileURI == null ? null : getUriHandler().resolve(runOutputFileURI);
			schemaXSD = runSchemaXSDURI == null ? null : getUriHandler().resolve(runSchemaXSDURI);
			supportFiles = new LinkedList<File>();
			if (supportFilesURI != null) {
				for (URI uri : supportFilesURI) {
					// Null support URIs are kept as null entries so the indices still line up with
					// SUPPORT_FILE_n.
					File file = uri == null ? null : getUriHandler().resolve(uri);
					supportFiles.add(file);					
				}
			}
			processBuilder = processBuilderFactory.newProcessBuilder();
			setCommonEnvironment();
			setCustomParameters();
			setProcessArgs();
			setJobEnv();

		} catch (Exception e) {
			throw new RemoteException(ERROR_PROCESS_SETUP, e);
		}
	}

	/**
	 * A file URI parameter becomes its resolved absolute path, or an empty string when unset;
	 * every other parameter uses its string value, and the parameter name is the variable name.
	 */
	private void setCustomParameters() {
		for (CustomParameter parameter : getJobBean().getCustomParameters()) {
			if(parameter instanceof FileURICustomParameter) {
				FileURICustomParameter fileUriCustomParameter = (FileURICustomParameter) parameter;
				URI value = fileUriCustomParameter.getValue();
				if(value != null) {
					File file = getUriHandler().resolve(value);
					processBuilder.environment().put(
							parameter.getName(), file.getAbsolutePath());
				}else {
					processBuilder.environment().put(
							parameter.getName(), "");
				}
			}else {
				processBuilder.environment().put(
						parameter.getName(), parameter.getStringValue());
			}
		}
	}

	/**
	 * Only the driver's canonical path is added to the command, so the driver receives its inputs
	 * through environment variables and the run input file.
	 */
	private void setProcessArgs() throws Exception {
		processBuilder.directory(currentDir);
		getIntegrationLogger().info("driverFile: " + driverFile);
		processBuilder.command().add(driverFile.getCanonicalPath());
	}

	private void setJobEnv() throws Exception {
		// putAll overwrites any entry with the same name that was already put by
		// setCommonEnvironment or setCustomParameters.
		processBuilder.environment().putAll(System.getenv());
		setDriverFileEnv();
		setModelFileEnv();
		processBuilder.environment().put("JOB_DIR_PATH",
				currentDir.getCanonicalPath());
		if (runInputFile != null) {
			processBuilder.environment().put("RUN_INPUT_FILE",
					runInputFile.getCanonicalPath());
		}
		if (runOutputFile != null) {
			processBuilder.environment().put("RUN_OUTPUT_FILE",
					runOutputFile.getCanonicalPath());
		}
		setSupportFileEnv();
	}

	private void setModelFileEnv() throws IOException {
		if(modelFile != null) {
			processBuilder.environment().put("MODEL_FILE_PATH",
					modelFile.getCanonicalPath());
		}
	}

	private void setDriverFileEnv() throws IOException {
		processBuilder.environment().put("DRIVER_FILE_PATH",
				driverFile.getCanonicalPath());
	}

	/**
	 * SUPPORT_FILE_DIR is the parent of the first support file only; with two files the driver
	 * also sees SUPPORT_FILE_0 and SUPPORT_FILE_1.
	 */
	private void setSupportFileEnv() throws IOException {
		if (supportFiles.size() > 0) {
			processBuilder.environment().put("SUPPORT_FILE_DIR",
					supportFiles.get(0).getParentFile().getCanonicalPath());
		}
		for (int i = 0; i < supportFiles.size(); i++) {
			processBuilder.environment().put("SUPPORT_FILE_" + i,
					supportFiles.get(i).getCanonicalPath());
		}
	}

	/**
	 * Same layering as setJobEnv, except that it adds the INTRO_* paths instead of JOB_DIR_PATH
	 * and the RUN_* files.
	 */
	private void setIntroEnv(File introFile) throws Exception {
		processBuilder.environment().putAll(System.getenv());
		setDriverFileEnv();
		setModelFileEnv();
		// INTRO_DIR_PATH is the directory the intro script runs in.
		processBuilder.environment().put("INTRO_DIR_PATH",
				currentDir.getCanonicalPath());
		processBuilder.environment().put("INTRO_FILE_PATH",
				introFile.getCanonicalPath());
		setSupportFileEnv();
	}

	/**
	 * Reads currentDir, so it must run after the setup method has resolved it.
	 */
	private void setCommonEnvironment() {
		processBuilder.environment().put(MF_DESIGN_ID,
				getJobBean().getDesignId());
		processBuilder.environment().put(MF_APPL_PWD,
				currentDir.getAbsolutePath());
		processBuilder.environment().put(MF_VELROTIX_USER,
				getJobBean().getUserName());
		processBuilder.environment().put(MF_PROJECT_NAME,
				getJobBean().getProjectName());
		processBuilder.environment().put(MF_JAVA_HOME,
				System.getProperty("java.home"));
	}

	/**
	 * Starts the driver with output redirected to the two log files in jobLogDir, then checks
	 * isDone every 100 ms and returns the exit value. A start failure keeps its cause, while a
	 * failure while waiting, such as an interrupted sleep, becomes a RemoteException without one.
	 */
	private int runProcess() throws RemoteException{
		try {
			process = processBuilder.startExt(new File(jobLogDir,
					LOG_OUT_FILENAME), new File(jobLogDir,
							LOG_ERR_FILENAME));

		} catch (Exception ex) {
			throw new RemoteException(ERROR_CREATING_PROCESS, ex);
		}

		try {
			// poll until the external process has terminated
			while (!process.isDone()) {
				Thread.sleep(100);
			}
		} catch (Exception ex) {
			throw new RemoteException(ERROR_EXECUTING_PROCESS);
		}
		try {
			return process.getExitValue();
		} catch (Exception e) {
			throw new RemoteException(ERROR_EXECUTING_PROCESS);
		}
	}


	/**
	 * Does nothing before a process exists; failures are logged as severe and never rethrown.
	 */
	public void kill() {
		try {
			if (process != null) {
				process.kill();
				checkIsWinJobSystem();
			}
		} catch (Exception e) {
			getIntegrationLogger().severe("kill error: " + e.getMessage());
		}
	}

	private void checkIsWinJobSystem() {
		// Only a Win32Process whose isWinJobSystem returns false produces KILL_JOB_WARNING after a
		// kill.
		if (process instanceof Win32Process) {
			Win32Process win32Process = (Win32Process) process;
			if (!win32Process.isWinJobSystem()) {
				Logger.getLogger(this.getClass().getName()).warning(
						KILL_JOB_WARNING);
			}
		}
	}

	/**
	 * After this call kill becomes a no-op until the next runProcess.
	 */
	public void dispose() {
		if (process != null) {
			process.cleanUp();
		}
		process = null;
	}

	/**
	 * The output file must be readable; it is parsed with external entities and external DTD
	 * loading turned off, then validated against schemaXSD before any value is taken, so an
	 * invalid file leaves every output port unchanged.
	 */
	private void getOutputVariables() throws Exception {
		if (!runOutputFile.canRead()) {
			throw new FileNotFoundException(CANNOT_FIND_FILE_ERROR + " " + runOutputFile);
		}

		DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = parserFactory.newDocumentBuilder();
		Document document = parser.parse(runOutputFile);

		SchemaFactory schemaFactory = SchemaFactory
				.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = schemaFactory.newSchema(schemaXSD);
		Validator validator = schema.newValidator();

		DOMSource source = new DOMSource(document);
		validator.validate(source);

		for (DataPort port : getJobBean().getOutputPorts().keySet()) {
			// Each key is replaced with the value parsed for it, or with null when no PARAMETER
			// matches.
			CustomNodePort intgPort = (CustomNodePort) port;
			getJobBean().getOutputPorts().put(intgPort, parseOutputValue(intgPort, document));
		}
	}

	/**
	 * Returns the parsed value of the first matching PARAMETER in document order. An element with
	 * an id matches only on id, so id="7" never matches a port whose id is "8" even when the names
	 * agree; an element without an id matches on its name attribute against the port's "name"
	 * attribute.
	 */
	private Object parseOutputValue(IntegrationPort port, Document document) throws Exception {
		NodeList parameterElements = document
				.getElementsByTagName(PARAMETER_TAG);
		for (int i = 0; i < parameterElements.getLength(); i++) {
			Element parameterElement = (Element) parameterElements.item(i);
			String idAttr = parameterElement.getAttribute("id");
			// DOM getAttribute returns an empty string for a missing attribute, so the empty check
			// is what selects name matching.
			if(idAttr == null || idAttr.isEmpty()) {
				String nameAttr = parameterElement.getAttribute("name");
				String name = (String) port.getAttributes().get("name");
				if (nameAttr.equals(name)) {
					return new ParameterElement(parameterElement).parseValue();
				}
			}else {
				String id = (String) port.getAttributes().get("id");
				if (idAttr.equals(id)) {
					return new ParameterElement(parameterElement).parseValue();
				}				
			}

		}
		return null;
	}

	/**
	 * Resolves the introspection inputs and runs checkFiles; any failure, including a null support
	 * URI list, is rethrown as CANNOT_FIND_FILE_ERROR with the cause attached.
	 */
	private void setupIntrospection(URI introDirURI, URI modelFileURI, URI driverFileURI,
			URI introFileURI, LinkedList<URI> supportFilesURI) throws Exception {
		try {
			currentDir = introDirURI == null ? new File(".") : getUriHandler().resolve(introDirURI);
			jobLogDir = getUriHandler().resolve(getJobBean().getJobLogDir());
			modelFile = modelFileURI == null ? null : getUriHandler().resolve(modelFileURI);
			driverFile = driverFileURI == null ? null : getUriHandler().resolve(driverFileURI);
			introFile = getUriHandler().resolve(introFileURI);
			supportFiles = new LinkedList<File>();
			for (URI uri : supportFilesURI) {
				File file = uri == null ? null : getUriHandler().resolve(uri);
				supportFiles.add(file);
			}
			checkFiles();
		} catch (Exception e) {
			throw new Exception(CANNOT_FIND_FILE_ERROR, e);
		}
	}

	/**
	 * The model file is optional but must be readable when it is given; the driver file and every
	 * support entry must be non-null and readable.
	 */
	private void checkFiles() throws Exception {
		if (modelFile != null && !modelFile.canRead()) {
			throw new FileNotFoundException(CANNOT_FIND_FILE_ERROR + " " + modelFile);
		}
		if (driverFile == null || !driverFile.canRead()) {
			throw new FileNotFoundException(CANNOT_FIND_FILE_ERROR + " " + driverFile);
		}
		for (File file : supportFiles) {
			if (file == null || !file.canRead()) {
				throw new FileNotFoundException(CANNOT_FIND_FILE_ERROR + " " + file);
			}
		}
	}

	/**
	 * Same builder order as setupJob, but with the intro variables; it returns the driver's exit
	 * value without checking it.
	 */
	private int createXMLIntro() throws RemoteException{
		try {
			processBuilder = processBuilderFactory.newProcessBuilder();
			setCommonEnvironment();
			setCustomParameters();
			processBuilder.directory(currentDir);
			setProcessArgs();
			setIntroEnv(introFile);
			return runProcess();
		} catch (Exception e) {
			throw new RemoteException(CREATE_INTROSPECTION_ERROR, e);
		}
	}

	private void validateXMLIntro(Document document, File schemaXSD) throws Exception {
		SchemaFactory schemaFactory = SchemaFactory
				.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = schemaFactory.newSchema(schemaXSD);
		Validator validator = schema.newValidator();

		DOMSource source = new DOMSource(document);
		validator.validate(source);	
	}

	/**
	 * The intro file is read whatever the exit value is. Validation runs only when a schema is
	 * configured, and its failure is logged and rethrown. A post-processing failure is only logged
	 * at fine level, so the exit value is still returned.
	 */
	public int introspect() throws Exception {
		setupIntrospection(getJobBean().getJobDir(), getJobBean().getModelFile(), getJobBean().getDriverFile(), getJobBean().getIntrospectionFile(), getJobBean().getSupportFiles());
		int exitValue = createXMLIntro();
		Document document = XMLUtils.read(introFile);
		try {
			if(getJobBean().getIntroSchemaXSD() != null) {
				File schemaXSD = getUriHandler().resolve(getJobBean().getIntroSchemaXSD());
				validateXMLIntro(document, schemaXSD);
			}
		}catch(Exception e) {
			getIntegrationLogger().severe(INTRO_FILE_VALIDATION_ERROR);
			throw new Exception(INTRO_FILE_VALIDATION_ERROR, e);
		}

		try {
			IntrospectionPostProcess introspectionPostProcess = new IntrospectionPostProcess(document.getDocumentElement());
			introspectionPostProcess.applySignature(getJobBean().getIntrospectionSignature());
			introspectionPostProcess.convertMatrixAndVectorValuesFormat();
			introspectionPostProcess.write(introFile);
		}catch(Exception e) {
			Logger.getLogger(this.getClass().getName()).fine(e.getMessage());
		}
		return exitValue;
	}

	/**
	 * The input file is written only when the input port map is non-null, and outputs are parsed
	 * only when the output map is non-empty. Parsing does not look at the exit value, so a driver
	 * that leaves no readable output file makes start throw FileNotFoundException.
	 */
	@Override
	public int start() throws Exception {
		setupJob(getJobBean().getJobLogDir(),
				getJobBean().getJobDir(), getJobBean().getDriverFile(), getJobBean().getModelFile(),
				getJobBean().getSupportFiles(), getJobBean().getRunSchemaXSD(), getJobBean().getInputFile(), getJobBean().getOutputFile());
		if(getJobBean().getInputPorts() != null) {
			setInputVariables(getJobBean().getInputPorts(), getJobBean().getOutputPorts());
		}
		int exitValue = runProcess();
		if(getJobBean().getOutputPorts() != null && getJobBean().getOutputPorts().size() > 0) {
			getOutputVariables();
		}
		return exitValue;
	}

	/**
	 * Always reports false, whatever the state of the launched process.
	 */
	@Override
	public boolean isAlive() {
		return false;
	}

}
