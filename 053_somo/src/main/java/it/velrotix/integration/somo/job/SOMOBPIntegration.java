/*
 * Runs one design evaluation on a remote SOMO service as a workflow job, and writes an
 * introspection XML that describes a project's inputs and outputs. setup builds the design and
 * session REST clients from the bean's URL, and start depends on them. start fetches the project's
 * variables and maps their names to ids, then turns input port values into design values or file
 * attachments. It then reuses or creates a session, launches the design and polls until the design
 * is fixed or kill sets the flag, and finally copies the results into the output ports. introspect
 * reads the same variable list and emits PARAMETER elements grouped under input and output
 * sections.
 */
package it.velrotix.integration.somo.job;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import it.velrotix.integration.somo.workflow.SOMOBPUtils;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.jobagent.integration.IntegrationJob;
import it.velrotix.procint.design.DesignInputVariable;
import it.velrotix.proxy.AutoProxySelector;
import it.velrotix.somo.commons.types.PlanType;
import it.velrotix.somo.restclient.beans.DTO;
import it.velrotix.somo.restclient.beans.DesignValueInfo;
import it.velrotix.somo.restclient.beans.SessionInfo;
import it.velrotix.somo.restclient.beans.design.DesignValueDTO;
import it.velrotix.somo.restclient.beans.design.DesignValuesDTO;
import it.velrotix.somo.restclient.beans.io.DoubleParameterDTO;
import it.velrotix.somo.restclient.beans.io.FileParameterDTO;
import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.beans.io.MatrixParameterDTO;
import it.velrotix.somo.restclient.beans.io.VectorParameterDTO;
import it.velrotix.somo.restclient.beans.plan.io.DoublePlanIODTO;
import it.velrotix.somo.restclient.beans.plan.io.PlanIODTO;
import it.velrotix.somo.restclient.beans.plan.io.VectorPlanIODTO;
import it.velrotix.somo.restclient.exceptions.RestException;
import it.velrotix.somo.restclient.rest.client.DesignResourceClient;
import it.velrotix.somo.restclient.rest.client.ProjectResourceClient;
import it.velrotix.somo.restclient.rest.client.SessionResourceClient;
import it.velrotix.somo.util.io.ObjectMapper;
import it.velrotix.util.StringUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * kill can be called while start is polling; the flag is volatile so that the polling loop sees
 * the change without extra locking.
 */
public class SOMOBPIntegration extends IntegrationJob<SOMOBPBean> {

	private static final String JOB_KILLED_MSG = SOMOBPUtils.getString("somobp.message.job.killed");
	private static final String GETTING_OUTPUT_VALUE_MSG = SOMOBPUtils.getString("somobp.message.getting.output.value");
	private static final String AUTHENTICATION_FAILED_MSG = SOMOBPUtils.getString("somobp.message.authentication.failed");
	private static final String NO_OUTPUT_VALUE = SOMOBPUtils.getString("somobp.message.output.missing");
	private static final String EMPTY_STRING = "";
	private static final String INPUT_STRING = "input";
	private static final String OUTPUT_STRING = "output";
	public static final String IS_PARAMETER_ATTR = "is_parameter";
	public static final String IS_CONSTANT_ATTR = "is_constant";
	/**
	 * The icon attribute is built as direction plus a type suffix plus an optional parameter or
	 * constant suffix, for example "input.scalar.parameter".
	 */
	public static final String SCALAR_SUFFIX = ".scalar";
	public static final String VECTOR_SUFFIX = ".vector";
	public static final String FILE_SUFFIX = ".file";
	public static final String PARAMETER_SUFFIX = ".parameter";
	public static final String CONSTANT_SUFFIX = ".constant";
	public static final String STRING_SUFFIX = "string";
	/**
	 * Already carries the parameter part, so a matrix icon is always "input.matrix.parameter" or
	 * "output.matrix.parameter".
	 */
	public static final String MATRIX_SUFFIX = ".matrix.parameter";

	private DesignResourceClient designClient;
	private SessionResourceClient sessionResourceClient;
	private volatile boolean killed;
	/**
	 * Milliseconds between completion checks in runAndWaitDesign.
	 */
	private static final int POLLING_INTERVAL = 5000;

	@Override
	public void setup() throws Exception {
		setupSomoConnection();
	}

	@Override
	public void init() {
		AutoProxySelector.initProxy();
	}


	@Override
	public int start() throws Exception {
		List<DesignValueDTO> designValuesDTOs = new ArrayList<DesignValueDTO>();
		Map<Long, File> attachments = new HashMap<Long, File>();
		String sessionKey = null;
		// A parent session id of -1 marks the root node. Only then is the frontier session key
		// passed on; other nodes create their session with a null key.
		if (getJobBean().getParentSOMOSessionId() == -1) { //if we are at the root of the DAG
			sessionKey =  getJobBean().getMFSOMOSessionId();//frontiersession
		}

		try {
			// Reset so that a kill from an earlier run does not abort this one.
			killed = false;
			List<? extends DTO> variablesIODTOs = getVariablesFromSomoPrj();
			Map<String, Long> variableIds = extractVariableIds(variablesIODTOs);
			// This fills both designValuesDTOs and attachments. It has to run before
			// createSomoSession because the same attachment map is sent with session creation and
			// with the design run.
			setInputData( variableIds, designValuesDTOs, attachments);
			long sessionId = createSomoSession(sessionKey, attachments);

			DesignValuesDTO des = new DesignValuesDTO();
			des.setV(designValuesDTOs.toArray(new DesignValueDTO[designValuesDTOs.size()]));
			// A single-element id list; getOutputData relies on element 0 when it downloads file
			// outputs.
			Long designId = runAndWaitDesign(des, attachments, sessionId);
			getOutputData( variableIds, Arrays.asList(designId) );
			return 0;
		} catch (Exception e) {
			// Any failure is logged with its stack trace and rethrown wrapped, so callers see
			// start fail rather than return a nonzero code.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
			throw new Exception(e);
		}
	}

	private Long runAndWaitDesign(DesignValuesDTO designValues, Map<Long, File> attachments, long sessionId)
			throws Exception {
		Long designId = designClient.createAndRunSingleDesign(
				getJobBean().getToken(),
				getJobBean().getVersionId(),
				sessionId,
				designValues,
				attachments);

		// The kill flag is checked only between sleeps and retries, so a kill can take up to the
		// polling interval plus any retry backoff to take effect. An interrupt is logged and
		// polling continues.
		while (!killed && !isEvaluationDone(getJobBean().getToken(), designId)) {
			try {
				Thread.sleep(POLLING_INTERVAL);
			} catch (InterruptedException ignored) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, ignored.getMessage(), ignored);
			}
		} 


		// The session id read here is the one createSomoSession stored in the bean, so the session
		// created for this run is the one ended.
		if (killed) {
			sessionResourceClient.killSession(getJobBean().getToken(), getJobBean().getSOMOSessionId());
			throw new Exception(JOB_KILLED_MSG);
		}

		return designId;
	}

	/**
	 * A positive session id already in the bean is reused. Zero or a negative value creates a new
	 * session under the parent id, and the new id is stored back for later calls and for
	 * killSession.
	 */
	private long createSomoSession(String sessionKey, Map<Long, File> attachments) throws RestException {
		long somoSessionId = getJobBean().getSOMOSessionId();
		if (somoSessionId <= 0) {
			SessionInfo sessionInfo = setSessionInfo(sessionKey);
			somoSessionId = sessionResourceClient.createNewSession(
					getJobBean().getToken(),
					sessionInfo,
					attachments,
					getJobBean().getParentSOMOSessionId());

			getJobBean().setSOMOSessionId(somoSessionId);
		}
		return somoSessionId;
	}

	/**
	 * The node name serves as both the session name and the frontier node id. sessionKey is null
	 * for non-root nodes.
	 */
	private SessionInfo setSessionInfo(String sessionKey) {
		SessionInfo sessionInfo = new SessionInfo();
		sessionInfo.setName(getJobBean().getNodeName());
		sessionInfo.setDescription(EMPTY_STRING);
		sessionInfo.setTypeId(PlanType.MF_NODE.ordinal());
		sessionInfo.setProjectVersionId(getJobBean().getVersionId());
		sessionInfo.setQueueId(getJobBean().getQueueId());
		sessionInfo.setFrontierNodeId(getJobBean().getNodeName());
		sessionInfo.setFrontierSessionId(sessionKey);
		return sessionInfo;
	}



	/**
	 * Results are indexed by variable name, and a later entry with the same name replaces an
	 * earlier one. File ports are downloaded by variable id into the resolved job directory. Other
	 * ports go through fillOutPort, and a name with no returned value makes getValue throw a
	 * NullPointerException.
	 */
	private void	getOutputData( Map<String, Long> variableIds, List<Long> idList ) throws Exception {
		List<DesignValueInfo> values = designClient.getDesignSubsetEntities(getJobBean().getToken(), idList);
		Map<String, DesignValueInfo> valuesMap = new HashMap<String, DesignValueInfo>();
		for (DesignValueInfo dvi : values) {
			valuesMap.put(dvi.getVariableName(), dvi);
		}

		for( DataPort port: getJobBean().getOutputPorts().keySet() ){
			IntegrationPort integrationPort = (IntegrationPort)port;

			String variableName = integrationPort.getName();
			Class<?> dataClass = integrationPort.getDataClass();

			System.out.println(MessageFormat.format(
					GETTING_OUTPUT_VALUE_MSG, variableName));

			if (dataClass == File.class) {
				designClient.getFileDesignValue(
						getJobBean().getToken(),
						idList.get(0),
						variableIds.get(variableName), 
						resolve(getJobBean().getJobDir()).getAbsolutePath());
			} else {
				fillOutPort(integrationPort, valuesMap.get(variableName).getValue());
			}
		}
	}

	/**
	 * Only IntegrationPort inputs are used. Vectors, matrices and other values become
	 * DesignValueDTOs keyed by the variable id, while File ports become attachments and add no
	 * design value. paramId is null when the port name is not a project variable.
	 */
	private void setInputData(Map<String, Long> variableIds, List<DesignValueDTO> designValues, Map<Long, File> attachments) throws Exception {
		Iterator<DataPort> portIt = getJobBean().getInputPorts().keySet().iterator();
		while (portIt.hasNext()) {
			DataPort port = portIt.next();
			if (port instanceof IntegrationPort) {
				IntegrationPort integrationPort = (IntegrationPort) port;
				String variableName = integrationPort.getName();

				Long paramId = variableIds.get(variableName);
				Object value = getJobBean().getInputPorts().get(integrationPort);

				Class<?> variableDataClass = integrationPort.getDataClass();

				if (variableDataClass == double[].class) {
					// The list's toString gives the wire form, for example {1.0, 2.5} becomes
					// "[1.0, 2.5]".
					ArrayList<Double> components = new ArrayList<Double>(); 
					for (int j = 0; j < ((double[])value).length;j++) {
						components.add(new Double(((double[])value)[j]));
					}
					DesignValueDTO dvd = new DesignValueDTO();
					dvd.setI(paramId);
					dvd.setV(components.toString());
					designValues.add(dvd);
				} else if (variableDataClass == double[][].class) {
					DesignValueDTO dvd = new DesignValueDTO();
					dvd.setI(paramId);
					dvd.setV(StringUtils.serializeMatrix((double[][])value));
					designValues.add(dvd);
				} else if (variableDataClass == File.class) {
					// A file port holds an array of names relative to the job directory; only the
					// first one is attached.
					String[] fileList = (String[])value;
					File attachm = new File(resolve(getJobBean().getJobDir()), String.valueOf(fileList[0]));
					// A missing file aborts start before any session or design is created.
					if (!attachm.exists()) {
						throw new FileNotFoundException("No such file or directory: " +
								attachm.getAbsolutePath());
					}
					attachments.put(variableIds.get(variableName), attachm);
				} else {
					DesignValueDTO dvd = new DesignValueDTO();
					dvd.setI(paramId);
					// Scalars and strings are sent as their toString form, for example a Double
					// 3.0 becomes "3.0".
					dvd.setV(value.toString());
					designValues.add(dvd);
				}
			}
		}
	}

	/**
	 * Prefers the default plan parameters, which are PlanIODTOs carrying parameter and constant
	 * flags, and falls back to plain IOParameterDTOs only when that call returns null. An empty
	 * list is returned as it is. A new client is built on each call.
	 */
	private List<? extends DTO> getVariablesFromSomoPrj() throws Exception {
		ProjectResourceClient projectClient = new ProjectResourceClient(getJobBean().getSomoUrl());
		List<PlanIODTO> defautPlanParameters = projectClient.getDefaultIOParameters(getJobBean().getToken(), getJobBean().getVersionId());
		if (defautPlanParameters != null) return defautPlanParameters;
		return projectClient.getIOParameters(getJobBean().getToken(), getJobBean().getVersionId());
	}

	/**
	 * An IllegalArgumentException from either constructor is reported as an authentication failure
	 * and rethrown as a plain Exception that carries only the message.
	 */
	private void setupSomoConnection() throws Exception {
		try {
			designClient = new DesignResourceClient(getJobBean().getSomoUrl());
			sessionResourceClient = new SessionResourceClient(getJobBean().getSomoUrl());
		} catch (IllegalArgumentException e) {
			getIntegrationLogger().severe(AUTHENTICATION_FAILED_MSG);
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * The element type is decided from the first item and every item is cast to it, so the list
	 * must contain a single type. For plan DTOs the id comes from the nested IOParameterDTO. With
	 * duplicate names the last one wins, and an empty list yields an empty map.
	 */
	private Map<String, Long> extractVariableIds(List<? extends DTO> parameterInfos) {
		Map<String, Long> variableIds = new HashMap<String, Long>();
		if( !parameterInfos.isEmpty() ){
			if( parameterInfos.get(0) instanceof PlanIODTO) {
				for(DTO vi : parameterInfos){
					PlanIODTO castedElem = (PlanIODTO) vi;
					variableIds.put(castedElem.getName(), castedElem.getIoParameterDTO().getId());
				}
			} else {
				for(DTO vi : parameterInfos){
					IOParameterDTO castedElem = (IOParameterDTO) vi;
					variableIds.put(castedElem.getName(), castedElem.getId());
				}
			}
		}
		return variableIds;
	}

	@Override
	public void kill() throws Exception {
		// Only sets the flag; runAndWaitDesign notices it, kills the session and throws.
		killed = true;
	}

	@Override
	public void dispose() throws Exception {
		// After this, setup must run again before start can use the clients.
		sessionResourceClient = null;
		designClient = null;
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	/**
	 * Builds INTROSPECTION with INPUT_INTRO and OUTPUT_INTRO children, appends one PARAMETER per
	 * supported variable to the section matching its direction, and writes the tree to the
	 * resolved introspection file.
	 */
	@Override
	public int introspect() throws Exception {
		List<? extends DTO> variablesIODTOs = getVariablesFromSomoPrj();

		DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// main element
		Element mainElement = document.createElement("INTROSPECTION"); 
		mainElement.setAttribute("name", getJobBean().getProjectName());
		mainElement.setAttribute("signature", getJobBean().getIntrospectionSignature());
		document.appendChild(mainElement);

		// input element
		Element inputElement = document.createElement("INPUT_INTRO");
		inputElement.setAttribute("name", getJobBean().getProjectName());
		inputElement.setAttribute("icon", "project");
		mainElement.appendChild(inputElement);

		// output element
		Element outputElement = document.createElement("OUTPUT_INTRO");
		outputElement.setAttribute("name", getJobBean().getProjectName());
		outputElement.setAttribute("icon", "project");
		mainElement.appendChild(outputElement);

		for (DTO variableDTO : variablesIODTOs) {
			Element element = document.createElement("PARAMETER");

			// is parameter and is constant flags
			boolean[] constantArray  = null;
			IOParameterDTO ioParameterDTO;
			boolean isParameter;
			// Plain IOParameterDTOs keep both flags false and a null constantArray, so no kind
			// attribute is written for them.
			boolean isConstant=false;
			if (variableDTO instanceof PlanIODTO) {
				ioParameterDTO = ((PlanIODTO)variableDTO).getIoParameterDTO();
				isParameter = ((PlanIODTO)variableDTO).isParameter();
				if (variableDTO instanceof DoublePlanIODTO) {
					DoublePlanIODTO doublePlanIODTO = ((DoublePlanIODTO)variableDTO);
					isConstant = doublePlanIODTO.isConstant();
					constantArray = new boolean[]{ isConstant }; 
				} else if (variableDTO instanceof VectorPlanIODTO) {
					VectorPlanIODTO vectorPlanIODTO = ((VectorPlanIODTO)variableDTO);
					constantArray = new boolean[vectorPlanIODTO.getDimension()];
					// A vector counts as constant only if every component is constant. For
					// example, flags {true, false} give false, and a zero-dimension vector stays
					// true.
					isConstant = true;
					for (int i = 0; i < constantArray.length; i++) {
						constantArray[i] = vectorPlanIODTO.isConstant(i);
						isConstant &= constantArray[i];
					}
				}
			} else {
				ioParameterDTO = (IOParameterDTO)variableDTO; 
				isParameter = false;
			}
			element.setAttribute(IS_PARAMETER_ATTR, String.valueOf(isParameter));
			element.setAttribute(IS_CONSTANT_ATTR, String.valueOf(isConstant));

			element.setAttribute("label", ioParameterDTO.getName());
			element.setAttribute("name", ioParameterDTO.getName());

			String direction;
			Element parent;
			if (ioParameterDTO.isInput()) {
				direction = INPUT_STRING;
				parent = inputElement;
			} else {
				direction = OUTPUT_STRING;
				parent = outputElement;
			}

			// type codes: 1 scalar, 2 vector, 3 matrix, 4 string, 5 file
			if (ioParameterDTO.getType() == 1) {
				element.setAttribute("datatype", "scalar"); 

				// The parameter suffix wins over the constant suffix. A scalar that is neither
				// gets just "input.scalar" or "output.scalar".
				element.setAttribute("icon", direction + SCALAR_SUFFIX + 
						(isParameter ? PARAMETER_SUFFIX : isConstant ? CONSTANT_SUFFIX: ""));
				addValueToElement(document, (DoubleParameterDTO)ioParameterDTO, element, constantArray);

			} else if (ioParameterDTO.getType() == 2) {
				element.setAttribute("datatype", "vector");

				element.setAttribute("icon", direction+ VECTOR_SUFFIX +
						(isParameter ? PARAMETER_SUFFIX : isConstant ? CONSTANT_SUFFIX: ""));
				addValueToElement(document, (VectorParameterDTO)ioParameterDTO, element, constantArray);

			} else if (ioParameterDTO.getType() == 5) {
				element.setAttribute("datatype", "file");

				element.setAttribute("icon", direction + FILE_SUFFIX);

				Element value = document.createElement("VALUE");
				String fileName = ((FileParameterDTO)ioParameterDTO).getFileName();
				value.setTextContent(fileName);
				element.appendChild(value);

			} else if (ioParameterDTO.getType() == 4) {
				// String variables use "string" for both datatype and icon, with no direction
				// prefix.
				element.setAttribute("datatype", STRING_SUFFIX);
				element.setAttribute("icon", STRING_SUFFIX);
				addStringValueToElement(document, ioParameterDTO, element);

			} else if (ioParameterDTO.getType() == 3) {
				element.setAttribute("datatype", "matrix");

				element.setAttribute("icon", direction + MATRIX_SUFFIX);
				addValueToElement(document, (MatrixParameterDTO)ioParameterDTO, element);

			} else {
				// Variables of an unknown type are skipped and never appended to either section.
				continue;
			}
			parent.appendChild(element);
		}

		File resultFile = resolve(getJobBean().getIntrospectionFile());
		XMLUtils.write(mainElement, resultFile);

		return 0;
	}

	/**
	 * Matrices get only the JSON default value, with no bounds or kind attributes.
	 */
	private void addValueToElement(Document document, MatrixParameterDTO ioParameterDTO, Element element) {
		Element value = document.createElement("VALUE");
		addDefaultValueAsJSON(ioParameterDTO, value);
		element.appendChild(value);
	}

	private <T extends IOParameterDTO> void addStringValueToElement(Document document, T ioParameterDTO, Element element) {
		Element value = document.createElement("VALUE");
		addDefaultValueAsString(ioParameterDTO, value);
		element.appendChild(value);
	}

	/**
	 * A serialization failure is logged and the VALUE element is left without text.
	 */
	private <T extends IOParameterDTO> void addDefaultValueAsJSON(T ioParameterDTO, Element value) {
		String defaultVal = null;
		try {
			defaultVal = ioParameterDTO.getDefaultValueAsJSON();
		} catch (JsonProcessingException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
		}
		if (defaultVal != null) {
			value.setTextContent(defaultVal);
		}
	}

	/**
	 * A null default makes toString throw; the broad catch logs it and leaves VALUE empty.
	 */
	private <T extends IOParameterDTO> void addDefaultValueAsString(T ioParameterDTO, Element value) {
		String defaultVal = null;
		try {
			defaultVal = ioParameterDTO.getDefaultValue().toString();
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
		}
		if (defaultVal != null) {
			value.setTextContent(defaultVal);
		}
	}
	/**
	 * A scalar VALUE carries the JSON default, optional lbs, ubs and base attributes, and a kind
	 * attribute when plan flags exist.
	 */
	private void addValueToElement(Document document, DoubleParameterDTO ioParameterDTO, Element element, boolean[] isConstant) {
		Element value = document.createElement("VALUE");
		addDefaultValueAsJSON(ioParameterDTO, value);

		addScalarVariableAttributes(ioParameterDTO, value);
		addScalarConstantAttribute(isConstant, value);

		element.appendChild(value);
	}

	/**
	 * Uses only the first flag, which is the single entry built for DoublePlanIODTO.
	 */
	private void addScalarConstantAttribute(boolean[] isConstant, Element value) {
		if (isConstant == null) return;
		value.setAttribute("kind", String.valueOf(isConstant[0] ? 
				DesignInputVariable.Kind.CONSTANT.ordinal() : DesignInputVariable.Kind.VARIABLE.ordinal()));
	}

	/**
	 * Writes the per-component Kind ordinals in bracketed form; for flags {true, false} that is
	 * the CONSTANT ordinal followed by the VARIABLE ordinal.
	 */
	private void addConstantAttributes(boolean[] isConstant, Element value) {
		if (isConstant == null) return;
		int[] ordinals = new int[isConstant.length];
		for (int i = 0; i < isConstant.length; i++) {
			ordinals[i] = isConstant[i] ? DesignInputVariable.Kind.CONSTANT.ordinal() : DesignInputVariable.Kind.VARIABLE.ordinal();
		}
		value.setAttribute("kind", Arrays.toString(ordinals));
	}

	private void addValueToElement(Document document, VectorParameterDTO ioParameterDTO, Element element, boolean[] isConstant) {
		Element value = document.createElement("VALUE");
		addDefaultValueAsJSON(ioParameterDTO, value);

		addBounds(ioParameterDTO, value);
		addConstantAttributes(isConstant, value);

		value.setAttribute("dimensions", String.valueOf(ioParameterDTO.getDimension()));
		element.appendChild(value);
	}

	/**
	 * Both lbs and ubs are written only if every component has both bounds. The first missing
	 * bound stops the loop, so a two-component vector with bounds (0, 1) and (null, 5) gets
	 * neither attribute. A zero-dimension vector gets "[]" for both.
	 */
	private void addBounds(VectorParameterDTO ioParameterDTO, Element value) {
		// lower bounds and upper bounds attributes
		int length = ioParameterDTO.getDimension();
		Double[] lowerBounds = new Double[length];
		Double[] upperBounds = new Double[length];

		boolean hasBounds = true;
		for (int i = 0; i < length && hasBounds; i++) {
			Double lowerBound = ioParameterDTO.getLowerBound(i);
			Double upperBound = ioParameterDTO.getUpperBound(i);

			if (lowerBound == null || upperBound == null) {
				hasBounds = false;
			} else {
				lowerBounds[i] = lowerBound;
				upperBounds[i] = upperBound;
			}
		}

		if (hasBounds) {
			value.setAttribute("lbs", Arrays.toString(lowerBounds));
			value.setAttribute("ubs", Arrays.toString(upperBounds));
		}
	}

	/**
	 * Each of the three attributes is written on its own, so a scalar can have a lower bound
	 * without an upper bound.
	 */
	private void addScalarVariableAttributes(DoubleParameterDTO ioParameterDTO, Element value) {
		// base, lower bound and upper bound attributes
		Double lowerBound = ioParameterDTO.getLowerBound();
		Double upperBound = ioParameterDTO.getUpperBound();
		Integer base = ioParameterDTO.getBase();

		if (lowerBound != null) {
			value.setAttribute("lbs", lowerBound.toString());
		}
		if (upperBound != null) {
			value.setAttribute("ubs", upperBound.toString());
		}
		if (base != null) {
			value.setAttribute("base", base.toString());
		}
	}

	/**
	 * Retries only on RestException, with a growing wait of count times a random 1000 to 2000 ms.
	 * For example, the second failure waits 2000 to 4000 ms. The fifth failure still sleeps before
	 * it throws, and other exceptions propagate at once.
	 */
	private boolean isEvaluationDone(String token, long runId) throws Exception {
		int count = 0;
		while (true) {
			try {
				return designClient.isDesignFixed(token, runId);
			} catch (RestException e) {
				count++;
				// Math.random is in [0, 1), so the product cast to int is 0 to 1000, which makes
				// random 1000 to 2000.
				int random  = 1000 + (int) (Math.random() * 1001);
				Thread.sleep(count * random);
				if (count >= 5) {
					throw new Exception(e);
				}
			} 
		}
	}

	/**
	 * Converts by the port's data class. Double parses the value's text, for example "3.5". A
	 * String port is cast, and a null value leaves the port unset. A double[] port is parsed from
	 * JSON such as "[1.0,2.0]", and anything else is stored as it is. A null value or a parse
	 * failure is rethrown with the missing-output message and the port name.
	 */
	private void fillOutPort(IntegrationPort port,Object value) throws Exception{
		Class<?> type = port.getDataClass();
		if (type == Double.class) {
			try {
				Double doubleValue = new Double(value.toString());
				getJobBean().getOutputPorts().put(port, doubleValue);
			} catch (Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}
		} else if (type == String.class) {
			try {
				String stringValue = (String) value;
				if (stringValue != null) {
					getJobBean().getOutputPorts().put(port, stringValue);
				}
			} catch (Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}
		} else if (type == double[].class) {
			try {
				ObjectMapper om = new ObjectMapper();
				double[] vector = om.readValue(value.toString(), new TypeReference<double[]>() {});
				getJobBean().getOutputPorts().put(port, vector);
			} catch (Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}
		} else {
			try {
				getJobBean().getOutputPorts().put(port, value);
			} catch (Exception ex) {
				throw new Exception(NO_OUTPUT_VALUE + ' ' + port.getName(), ex);
			}
		}
	}
}
