/*
 * Embeds another workflow project, stored as a zip archive that `documentFile` points to, and runs
 * it as a sub-engine node in single-run, conditional-loop or foreach mode. Whenever the document
 * is set or loaded, `introspection.xml` inside the archive is read to learn which file attachments
 * the nested project expects and whether each has a default. The nested project's own validation
 * errors are cached at the same time. `validate` then checks these against the ports and nodes
 * linked to this node, and adds foreach vector-size checks. Loop settings are stored as XML
 * attributes, while the feedback and loop-condition expressions are stored as files in the node's
 * user data directory. License checking opens `geometry.xml` from the archive, rebuilds the nested
 * geometry in a temporary directory and recurses into nested sub-engine nodes, skipping any
 * project whose signature was already visited.
 */
package it.velrotix.integration.subprocess.workflow;

import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.javascript.JSUtils;
import it.velrotix.license.LicenseTreeNode;
import it.velrotix.procint.engine.EngineUtils;
import it.velrotix.procint.vectorinput.workflow.VectorInputNode;
import it.velrotix.procint.vectoroutput.workflow.VectorOutputNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ParametricNode;
import it.velrotix.procint.workflow.SubEngineNode;
import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfigurator;
import it.velrotix.procint.workflow.specialbehaviour.WorkflowContextConfiguratorNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.ExceptionPort;
import it.velrotix.workflow.ExitPort;
import it.velrotix.workflow.FilePort;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.StopPort;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowProjectManager;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;
import it.velrotix.workflow.logic.engine.JobLog;
import it.velrotix.workflow.logic.util.LogicValidationMessage;
import it.velrotix.workflow.logic.util.LogicValidationReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;
import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Holds a transient `WorkflowContextConfigurator`, which is not kept by Java serialization and
 * must be set again through its setter after deserialization.
 */
public class SubprocessNode extends SubEngineNode implements WorkflowContextConfiguratorNode {

	private static final long serialVersionUID = 1L;

	/**
	 * `getIcon` maps sizes 16, 36 and 48 to these icons and gives every other size the 24 pixel
	 * one.
	 */
	public static final ImageIcon ICON16 = SubprocessNodeManager.getIcon("subprocess.icon.16");
	public static final ImageIcon ICON24 = SubprocessNodeManager.getIcon("subprocess.icon.24");
	public static final ImageIcon ICON36 = SubprocessNodeManager.getIcon("subprocess.icon.36");
	public static final ImageIcon ICON48 = SubprocessNodeManager.getIcon("subprocess.icon.48");

	public static final ImageIcon LOOP_ICON16 = SubprocessNodeManager.getIcon("subprocess.loop.icon.16");

	/**
	 * Holds the nested project's URI; it is written only when a document is set, and read back
	 * through `NodeFileURIHandler`.
	 */
	private static final String DOCUMENT_ATTR = "document";
	private static final String PREFIX = "SubProcess";
	/**
	 * Message templates are filled in the static block below; several are used with
	 * `String.format` and a node, port or attachment name.
	 */
	private static final String UNMANAGED_INPUT_FILE;
	private static final String INPUT_FILE_MISSING_WARNING;
	private static final String INPUT_FILE_MISSING_ERROR;
	protected static final String DIFFERENT_VECTOR_SIZES_ERROR;
	protected static final String NO_INPUT_FOREACH_VARIABLE_LINKED_ERROR;
	protected static final String INPUT_PARAMETER_AND_VECTOR_LINKED_SAME_NAME_ERROR;

	private static final String MISSING_VAR_NAME;
	private static final String ILLEGAL_VAR_NAME;
	protected static final String OUTPUT_FOREACH_VECTOR_SMALLER_SIZE_WARNING;
	protected static final String OUTPUT_FOREACH_VECTOR_GREATER_SIZE_WARNING;
	protected static final String OUTPUT_FOREACH_VECTOR_CONNECTED_TO_FIXED_SIZE_VAR_WARNING;

	public static final String PARAMETER_TAG = "PARAMETER";
	public static final String VALUE_TAG = "VALUE";

	static {
		UNMANAGED_INPUT_FILE = SubprocessNodeManager.getString("subprocess.warning.unmanaged.input.file");
		INPUT_FILE_MISSING_WARNING = SubprocessNodeManager.getString("subprocess.warning.input.file.missing");
		INPUT_FILE_MISSING_ERROR = SubprocessNodeManager.getString("subprocess.error.input.file.missing");
		DIFFERENT_VECTOR_SIZES_ERROR = SubprocessNodeManager.getString("subprocess.foreach.vectors.not.same.size.error");
		NO_INPUT_FOREACH_VARIABLE_LINKED_ERROR = SubprocessNodeManager.getString("subprocess.foreach.variable.linked.error");
		INPUT_PARAMETER_AND_VECTOR_LINKED_SAME_NAME_ERROR = SubprocessNodeManager.getString("subprocess.input.parameter.vector.linked.error");
		MISSING_VAR_NAME = SubprocessNodeManager.getString("subprocess.missing.var.name");
		ILLEGAL_VAR_NAME = SubprocessNodeManager.getString("subprocess.illegal.var.name");
		OUTPUT_FOREACH_VECTOR_SMALLER_SIZE_WARNING = SubprocessNodeManager.getString("subprocess.output.foreach.vector.smaller.warning");
		OUTPUT_FOREACH_VECTOR_GREATER_SIZE_WARNING = SubprocessNodeManager.getString("subprocess.output.foreach.vector.greater.warning");
		OUTPUT_FOREACH_VECTOR_CONNECTED_TO_FIXED_SIZE_VAR_WARNING = SubprocessNodeManager.getString("subprocess.output.foreach.vector.connected.to.fixed.size.one.warning");
	}

	/**
	 * Reported when no document is set or it cannot be read; `validate` stops right after adding
	 * it.
	 */
	private static final String MISSING_PRC_FILE = SubprocessNodeManager.getString("subprocess.error.prc.missing");
	private static final String LOOPS_COUNTER_ATTR = "loopsCounter";
	/**
	 * Serves both as the XML attribute name for the loop counter name and as that name's fallback
	 * value.
	 */
	private static final String LOOPCOUNTER_ARG = "_loopCounter";
	private static final String USE_LOOP_ATTR = "useloop";
	/**
	 * Despite the names, this key and the next are used as file names under the user data
	 * directory, where the two expressions are saved and loaded.
	 */
	public static final String FEEDBACK_EXPR_ATTR = "feedback.expression.attribute";
	public static final String LOOPCOND_EXPR_ATTR = "loop.condition.expression.attr";

	/**
	 * Counter-assigned node names are saved as the text content of one child element each under
	 * this tag.
	 */
	private static final String COUNTER_ASSIGNMENTS_TAG = "COUNTER_ASSIGNMENTS";
	private static final String COUNTER_ASSIGNMENT_TAG = "SINGLE_COUNTER_ASSIGNMENT";

	private static final String TYPE_LOOP_ATTR = "type.loop";
	private String loopConditionExpression = "";
	/**
	 * `BEFORE_KEY` is declared further down, but being static it is already set when this instance
	 * initializer runs.
	 */
	private int loopConditionPosition = BEFORE_KEY;
	private String feedbackExpression = "";
	private URI documentFile = null;
	/**
	 * New nodes start with 2, while the XML constructor uses 1 when the attribute is absent.
	 */
	private int maxLoopsLimit = 2;
	private boolean useLoops = false;

	private String loopCounterName = LOOPCOUNTER_ARG;

	public static String DEFAULT_EXIT_PORT_NAME = "_exitPort";
	private String userDefinedExitPort = DEFAULT_EXIT_PORT_NAME;

	/**
	 * Maps each file attachment the nested project declares to whether it has a default value;
	 * rebuilt by `initAttachmentValidation` and cloned, never edited, by `validate`.
	 */
	private final Hashtable<String, Boolean> input_attachments = new Hashtable<String, Boolean>();
	private final ArrayList<String> counterAssignments = new ArrayList<String>();
	public static final Integer BEFORE_KEY = Integer.valueOf(0);
	public static final Integer AFTER_KEY = Integer.valueOf(1);
	public static final String BEFORE_OPT = SubprocessNodeManager.getString("subprocess.postprocess.location.before.label");
	public static final String AFTER_OPT = SubprocessNodeManager.getString("subprocess.postprocess.location.after.label");
	public static final int SINGLE_RUN_KEY = 0;
	public static final int CONDITIONAL_LOOP_KEY = 1;
	public static final int FOREACH_LOOP_KEY = 2;
	public static final String SINGLE_RUN_OPT = SubprocessNodeManager.getString("subprocess.postprocess.single.run.label");
	public static final String CONDITIONAL_LOOP_OPT = SubprocessNodeManager.getString("subprocess.postprocess.conditional.loop.label");
	public static final String FOREACH_LOOP_OPT = SubprocessNodeManager.getString("subprocess.postprocess.foreach.loop.label");

	private static final String LOOPCOND_POSITION_ATTR = "loop.condition.position";
	private static final String USERDEFINED_EXITPORT_ATTR = "user.defined.exit.port";

	/**
	 * One shared array of port instances, returned as is to every node by `getExitPorts`.
	 */
	private static final Port[] EXIT_STOP_EXCEPTION_PORTS = new Port[] {
		new ExitPort(),
		new StopPort(),
		new ExceptionPort()
	};

	/**
	 * Errors read from the nested project, each prefixed with "[nodeName] ", and re-reported by
	 * `validate` as errors of this node.
	 */
	private final ArrayList<String> subErrorMessages = new ArrayList<String>();
	private transient WorkflowContextConfigurator workflowContextConfigurator;
	/**
	 * Holds `SINGLE_RUN_KEY`, `CONDITIONAL_LOOP_KEY` or `FOREACH_LOOP_KEY`; it is 0, that is
	 * single run, for nodes built with the geometry constructor.
	 */
	private int typeLoop;

	/**
	 * No document is set yet, so `initAttachmentValidation` only clears the table and
	 * `initSubErrors` returns early.
	 */
	public SubprocessNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
		try {
			initAttachmentValidation();
		} catch (Exception e) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
		initSubErrors();
	}

	public SubprocessNode(final WorkflowGeometry workflowGeometry, final XMLElement nodeElement) throws IllegalArgumentException {
		super(workflowGeometry, nodeElement);

		// The document must be read first, because `initAttachmentValidation` and `initSubErrors`
		// below both resolve it.
		if (nodeElement.getAttribute(DOCUMENT_ATTR) != null) {
			documentFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(DOCUMENT_ATTR));
		}

		setMaxLoopsLimit(nodeElement.getIntAttribute(LOOPS_COUNTER_ATTR, 1));
		setNodeBehaviourType(nodeElement);
		// A missing attribute leaves these fields null; their getters then fall back to
		// `_loopCounter` and `_exitPort`.
		setLoopCounterName(nodeElement.getStringAttribute(LOOPCOUNTER_ARG));
		setUserDefinedExitPort(nodeElement.getStringAttribute(USERDEFINED_EXITPORT_ATTR));
		XMLElement counterLinks = nodeElement.getChildByTagName(COUNTER_ASSIGNMENTS_TAG);
		if (counterLinks != null) {
			ArrayList<XMLElement> links = counterLinks.getAllChildrenByTagName(COUNTER_ASSIGNMENT_TAG);
			for (XMLElement link : links) {
				counterAssignments.add(link.getContent());
			}
		}

		try {
			initAttachmentValidation();
		} catch (Exception e) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
		initSubErrors();
		// Reads from files in the user data directory set up by the superclass; a missing or
		// unreadable file gives "".
		setFeedbackExpression(getStringFromFile(FEEDBACK_EXPR_ATTR));
		setLoopConditionExpression(getStringFromFile(LOOPCOND_EXPR_ATTR));
		// Connectors 1 and 3 are the ones `validate` reads as input and output ports; a failure
		// here is logged and leaves the remaining ports unconverted.
		try {
			convertIntegrationPortToSubprocessPort(1);
			convertIntegrationPortToSubprocessPort(3);
		} catch (Exception e) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Derives the loop type. For example, with `useloop="true"` and no `type.loop` attribute the
	 * type becomes `CONDITIONAL_LOOP_KEY` (1), and with neither it becomes `SINGLE_RUN_KEY` (0);
	 * an explicit `type.loop` always wins.
	 */
	protected void setNodeBehaviourType(XMLElement nodeElement) {
		boolean booleanAttribute = nodeElement.getBooleanAttribute(USE_LOOP_ATTR, "true", "false", false);
		setUseLoops(booleanAttribute);

		String typeLoopAttribute;
		typeLoopAttribute = nodeElement.getStringAttribute(TYPE_LOOP_ATTR);
		if (typeLoopAttribute != null) {
			setTypeLoop(Integer.valueOf(typeLoopAttribute));
		} else {
			int intTypeLoopAttribute = booleanAttribute ? CONDITIONAL_LOOP_KEY : SINGLE_RUN_KEY;
			setTypeLoop(intTypeLoopAttribute);
		}

		String loopCondPositionAttribute = nodeElement.getStringAttribute(LOOPCOND_POSITION_ATTR);
		// When the attribute is absent, the position keeps its `BEFORE_KEY` default.
		if (loopCondPositionAttribute != null) {
			setLoopConditionPosition(Integer.parseInt(loopCondPositionAttribute));
		}
	}

	/**
	 * Matching ports are first collected into a separate list so the connector's ports are not
	 * changed while being iterated. Each one is then removed and re-added under the same mapped
	 * node id as a `SubprocessPort`, built from the port's own XML with only the `classname`
	 * attribute replaced. Ports that are already `SubprocessPort`s are left alone.
	 */
	protected void convertIntegrationPortToSubprocessPort(final int connector) throws OpenDataException, MalformedObjectNameException, ClassNotFoundException {
		ArrayList<Port> listIntegrationPorts = new ArrayList<Port>();
		for (Port port : getPorts(connector)) {
			if (port instanceof IntegrationPort && !SubprocessPort.class.isInstance(port)) {
				listIntegrationPorts.add(port);
			}
		}
		for (Port port : listIntegrationPorts) {
			Integer nodeId = getPortMappedNode(connector, port);
			removePort(connector, nodeId);
			XMLElement xml = port.toXMLElement();
			xml.setStringAttribute("classname", SubprocessPort.class.getName());
			SubprocessPort subprocessPort = new SubprocessPort(xml);
			addPort(connector, nodeId, subprocessPort);
		}
	}

	public boolean acceptInputData(final Class<?> dataType) {
		return acceptData(dataType);
	}

	public boolean acceptOutputData(final Class<?> dataType) {
		return acceptData(dataType);
	}

	/**
	 * Accepts numbers, strings, one- and two-dimensional double arrays in boxed and primitive
	 * form, files and `FrontierDesignDB`. Any other type is rejected for both input and output.
	 */
	public boolean acceptData(final Class<?> dataType) {
		return dataType == Double.class
				|| dataType == String.class
				|| dataType == Double[].class
				|| dataType == double[].class
				|| dataType == Double[][].class
				|| dataType == double[][].class
				|| dataType == String.class
				|| dataType == File.class
				|| dataType == FrontierDesignDB.class;
	}

	public ImageIcon getIcon(final int size) {
		switch (size) {
		case 16:
			return ICON16;
		case 36:
			return ICON36;
		case 48:
			return ICON48;
		default:
			return ICON24;
		}
	}

	/**
	 * Depends only on the `useLoops` flag, not on `typeLoop`.
	 */
	public boolean hasAnnotation() {
		return isUseLoops();
	}

	public ImageIcon getAnnotationIcon() {
		return LOOP_ICON16;
	}

	/**
	 * Loop settings, counter assignments and the exit port are written only when a document is
	 * set. A node without one reloads with defaults: max loops 1, single run, and the default
	 * counter and exit port names.
	 */
	@Override
	public XMLElement toXMLElement() {
		final XMLElement nodeElement = super.toXMLElement();

		if (documentFile != null) {
			nodeElement.setStringAttribute(DOCUMENT_ATTR, documentFile.toString());
			nodeElement.setIntAttribute(LOOPS_COUNTER_ATTR, getMaxLoopLimit());
			nodeElement.setBooleanAttribute(USE_LOOP_ATTR, isUseLoops());
			nodeElement.setStringAttribute(TYPE_LOOP_ATTR, String.valueOf(getTypeLoop()));
			nodeElement.setStringAttribute(LOOPCOND_POSITION_ATTR, String.valueOf(getLoopConditionPosition()));
			// The container element is attached before its children are added; they are added to
			// the same object, so the order does not matter for the result.
			XMLElement counterAttachments = new XMLElement(COUNTER_ASSIGNMENTS_TAG);
			nodeElement.setStringAttribute(LOOPCOUNTER_ARG, getLoopCounterName());
			nodeElement.addChild(counterAttachments);
			for (String node : getCounterAssignedNodes()) {
				XMLElement singleLink = new XMLElement(COUNTER_ASSIGNMENT_TAG);
				singleLink.setContent(node);
				counterAttachments.addChild(singleLink);
			}
			nodeElement.setStringAttribute(USERDEFINED_EXITPORT_ATTR, getUserDefinedExitPort());

			// Saving has the side effect of rewriting both expression files on every call where a
			// document is set.
			saveStringToFile(FEEDBACK_EXPR_ATTR, getFeedbackExpression());
			saveStringToFile(LOOPCOND_EXPR_ATTR, getLoopConditionExpression());
		}

		return nodeElement;
	}

	@Override
	public void validate(final LogicValidator validator) {
		super.validate(validator);
		// Without a readable document none of the checks below can run, so only this error is
		// reported.
		if (documentFile == null || !getUriHandler().resolve(documentFile).canRead()) {
			validator.addLogicError(MISSING_PRC_FILE, this);
			return;
		}

		final Collection<Port> inputPorts = getPorts(1);
		// Works on a clone, so entries matched by file ports can be removed without touching the
		// cached table. Whatever remains after the loop is an expected attachment with no linked
		// file port.
		final Hashtable<String, Boolean> expected_input_attachments = (Hashtable<String, Boolean>) input_attachments.clone();
		final HashMap<String, String> subprocessForeachInputPortMap = new HashMap<String, String>();
		final HashMap<String, String> subprocessForeachOutputPortMap = new HashMap<String, String>();

		for (final Port port : inputPorts) {
			if (port instanceof FilePort) {
				final FilePort filePort = (FilePort) port;
				// `remove` returns null for a name the nested project does not declare, which
				// produces the unmanaged-file warning.
				if (expected_input_attachments.remove(filePort.getName()) == null) {
					validator.addLogicWarning(String.format(UNMANAGED_INPUT_FILE, filePort.getName()), this);
				}
			}
		}

		NamePort stringPort;
		final ArrayList<VectorInputNode> vectorInputNodes = new ArrayList<VectorInputNode>();
		final ArrayList<Node> inNodes = getInNodes(getOtherInputConnector());
		for (Node node : inNodes) {
			if (node instanceof DataNode) {
				stringPort = (NamePort) getPort(1, node.getIdObj());
				// A data node with no port mapped on connector 1, or with a blank port name, has
				// no variable name in the nested project.
				if (stringPort == null || stringPort.getName().trim().isEmpty()) {
					validator.addLogicError(String.format(MISSING_VAR_NAME, node.getName()), this);
				}

				// Only vector inputs linked through a foreach-marked `SubprocessPort` take part in
				// the input size check.
				if (node instanceof VectorInputNode && stringPort instanceof SubprocessPort && ((SubprocessPort) stringPort).isForeach()) {
					vectorInputNodes.add((VectorInputNode) node);
				}
			}
			// Called for every incoming node, not only data nodes, to collect foreach port names.
			fillMapIfNodeIsSubprocess(subprocessForeachInputPortMap, node, 1);
		}
		final ArrayList<DataNode> vectorOutputNodes = new ArrayList<DataNode>();
		final ArrayList<Node> outNodes = getOutNodes(getOtherOutputConnector());
		for (Node node : outNodes) {
			if (node instanceof DataNode) {
				stringPort = (NamePort) getPort(3, node.getIdObj());
				if (stringPort == null || stringPort.getName().trim().isEmpty()) {
					validator.addLogicError(String.format(MISSING_VAR_NAME, node.getName()), this);
				} else if (JSUtils.RESERVED_WORDS.contains(stringPort.getName())) {
					validator.addLogicError(String.format(ILLEGAL_VAR_NAME, stringPort.getName()), this);
				}

				// A parametric node counts as a vector output only when its data type is
				// `double[]`.
				if (node instanceof VectorOutputNode || (node instanceof ParametricNode && ((ParametricNode) node).getDataType() == double[].class)) {
					vectorOutputNodes.add((DataNode) node);
				}
			}
			fillMapIfNodeIsSubprocess(subprocessForeachOutputPortMap, node, 3);
		}

		// A result of -1 means the foreach input vectors differ in size. When there are no such
		// vectors, the result is 0.
		int inputVectorSizes = calculateCompatibilityAmongInputVectorSizes(vectorInputNodes);
		if (inputVectorSizes == -1) {
			validator.addLogicError(DIFFERENT_VECTOR_SIZES_ERROR, this);
		} else if (subprocessForeachInputPortMap.size() > 0 && subprocessForeachOutputPortMap.size() > 0) {
			String outputVectorName = isCompatibleForeachOutputVectorsSizes(subprocessForeachOutputPortMap, vectorOutputNodes, inputVectorSizes);
			if (outputVectorName != null) {
				validator.addLogicWarning(outputVectorName, this);
			}
		} else if (getTypeLoop() == CONDITIONAL_LOOP_KEY && subprocessForeachOutputPortMap.size() > 0) {
			validateOutputNodesSize(subprocessForeachOutputPortMap, vectorOutputNodes, validator);
		}

		// Foreach mode needs at least one foreach input; only when one exists is the
		// duplicate-name check run.
		if (getTypeLoop() == FOREACH_LOOP_KEY && subprocessForeachInputPortMap.size() == 0) {
			validator.addLogicError(NO_INPUT_FOREACH_VARIABLE_LINKED_ERROR, this);
		} else if (getTypeLoop() == FOREACH_LOOP_KEY && checkSameVariableIsConnectedAsParameterAndVector(subprocessForeachInputPortMap, (ArrayList<Port>) inputPorts)) {
			validator.addLogicError(String.format(INPUT_PARAMETER_AND_VECTOR_LINKED_SAME_NAME_ERROR), this);
		}

		// Each leftover attachment has no linked file. An attachment with a default (true) gets a
		// warning, and one without (false) gets an error.
		for (String entry : expected_input_attachments.keySet()) {
			if (expected_input_attachments.get(entry)) {
				validator.addLogicWarning(String.format(INPUT_FILE_MISSING_WARNING, entry), this);
			} else {
				validator.addLogicError(String.format(INPUT_FILE_MISSING_ERROR, entry), this);
			}
		}

		for (String message : subErrorMessages) {
			validator.addLogicError(message, this);
		}
	}

	/**
	 * A warning is added for each name match whose node has a size of 0 or more. The same warning
	 * can therefore be added several times.
	 */
	private void validateOutputNodesSize(HashMap<String, String> subprocessForeachOutputPortMap, ArrayList<DataNode> vectorOutputNodes, LogicValidator validator) {
		for (String name : subprocessForeachOutputPortMap.values()) {
			for (DataNode vectorOutputNode : vectorOutputNodes) {
				if (name.equals(vectorOutputNode.getName())) {
					if (nodeGetSize(vectorOutputNode) >= 0) {
						validator.addLogicWarning(OUTPUT_FOREACH_VECTOR_CONNECTED_TO_FIXED_SIZE_VAR_WARNING, this);
					}
				}
			}
		}
	}

	/**
	 * Returns -1 for data nodes of other types, and callers treat a negative size as not fixed.
	 */
	private int nodeGetSize(DataNode vectorOutputNode) {
		if (vectorOutputNode instanceof VectorOutputNode) {
			return ((VectorOutputNode) vectorOutputNode).getSize();
		} else if (vectorOutputNode instanceof ParametricNode) {
			return ((ParametricNode) vectorOutputNode).getDim0Size();
		}
		return -1;
	}

	/**
	 * Returns only the first mismatch found, already formatted with the output name, or null when
	 * every matched output size equals the input size.
	 */
	private String isCompatibleForeachOutputVectorsSizes(HashMap<String, String> subprocessForeachOutputPortMap, ArrayList<DataNode> vectorOutputNodes, int inputVectorSizes) {
		for (String name : subprocessForeachOutputPortMap.values()) {
			for (DataNode vectorOutputNode : vectorOutputNodes) {
				if (name.equals(vectorOutputNode.getName())) {
					if (nodeGetSize(vectorOutputNode) < inputVectorSizes) {
						return String.format(OUTPUT_FOREACH_VECTOR_SMALLER_SIZE_WARNING, name);
					}
					if (nodeGetSize(vectorOutputNode) > inputVectorSizes) {
						return String.format(OUTPUT_FOREACH_VECTOR_GREATER_SIZE_WARNING, name);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Keys are the `SubprocessPort` names, that is the variable names in the nested project, and
	 * values are the linked node names. A repeated port name keeps the last node.
	 */
	private void fillMapIfNodeIsSubprocess(HashMap<String, String> subprocessForeachPortMap, Node node, int connector) {
		Port port = getPort(connector, node.getIdObj());
		if (port instanceof SubprocessPort) {
			SubprocessPort subprocessPort = (SubprocessPort) port;
			if (subprocessPort.isForeach()) {
				subprocessForeachPortMap.put(subprocessPort.getName(), node.getName());
			}
		}
	}

	/**
	 * For each foreach port name, counts input `SubprocessPort`s whose label equals it, and
	 * returns true on the second match. For example, a foreach port "x" plus another input port
	 * labelled "x" gives 2, so the result is true. Labels are compared here, while the map keys
	 * come from port names.
	 */
	protected boolean checkSameVariableIsConnectedAsParameterAndVector(HashMap<String, String> subprocessForeachNodeMap, ArrayList<Port> inputPorts) {
		for (String foreachNodeName : subprocessForeachNodeMap.keySet()) {
			int portNameOccurrences = 0;
			for (Port inputPort : inputPorts) {
				if (inputPort instanceof SubprocessPort) {
					String portName = inputPort.getLabel();
					if (foreachNodeName.equals(portName)) {
						if (++portNameOccurrences > 1) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Example: sizes 5, 5, 5 give 5; sizes 5 and 4 give -1; a single vector returns its own size
	 * unchecked.
	 */
	private int calculateCompatibilityAmongInputVectorSizes(ArrayList<VectorInputNode> vectorInputNodes) {
		int arrayLength = 0;
		if (vectorInputNodes.size() == 1) {
			return vectorInputNodes.get(0).getSize();
		}
		if (vectorInputNodes.size() > 1) {
			arrayLength = vectorInputNodes.get(0).getSize();
			for (VectorInputNode vectorInputNode : vectorInputNodes) {
				if (arrayLength != vectorInputNode.getSize()) {
					return -1;
				}
			}
		}
		return arrayLength;
	}

	public URI getDocumentFile() {
		return documentFile;
	}

	/**
	 * With a null document, `initAttachmentValidation` is skipped, so the previous attachment
	 * table stays. `validate` then reports the missing document and returns before using the
	 * table. `initSubErrors` and `invalidate` run in both cases.
	 */
	public void setDocumentFile(final URI documentFile) {
		this.documentFile = documentFile;
		if (documentFile != null) {
			try {
				initAttachmentValidation();
			} catch (Exception e) {
				Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		initSubErrors();
		invalidate();
	}

	/**
	 * Scans every entry for `introspection.xml` and parses it as UTF-8; if the name appears more
	 * than once, the last one wins. The result is null when there is no such entry, and the
	 * archive is closed in every case.
	 */
	@SuppressWarnings("unchecked")
	private XMLElement getIntrospection(final File projectFile) throws Exception {
		XMLElement projectXML = null;
		ZipFile input = new ZipFile(projectFile);
		try {
			final Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) input.entries();

			while (entries.hasMoreElements()) {
				final ZipEntry singleElement = entries.nextElement();
				if ("introspection.xml".equals(singleElement.getName())) {
					projectXML = new XMLElement();
					projectXML.parseFromReader(new InputStreamReader(input.getInputStream(singleElement), "UTF-8"));
				}
			}
		} finally {
			IOUtils.safeClose(input);
		}

		return projectXML;
	}

	/**
	 * Clears first, so attachments of a previous document never survive. Every failure while
	 * reading is logged and leaves the table empty or partly filled.
	 */
	public void initAttachmentValidation() throws Exception {
		input_attachments.clear();
		if (getDocumentFile() != null && getUriHandler().resolve(getDocumentFile()).canRead()) {
			try {
				final XMLElement introspection = getIntrospection(getUriHandler().resolve(documentFile));
				final ArrayList<XMLElement> attachment_nodes = introspection.getAllChildrenByTagName("ATTACHMENT_INTRO");
				getAttachments(attachment_nodes, "ATTACHMENT_INTRO");
			} catch (UnsupportedEncodingException e) {
				Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
			} catch (IOException e) {
				Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
			} catch (Exception e) {
				Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
			} 
		}
	}

	/**
	 * Only parameters whose datatype is "file" are recorded. A `VALUE` child with `dimensions` "1"
	 * marks a default as present, so a missing link later gives a warning instead of an error. A
	 * failure on one parameter is logged and the others are still read.
	 */
	private void getAttachments(final ArrayList<XMLElement> nodes, final String inputIntroTag) {
		for (XMLElement input_node : nodes) {
			final ArrayList<XMLElement> input_parameters = input_node.getAllChildrenByTagName(PARAMETER_TAG);
			for (XMLElement parameter : input_parameters) {
				final String dataClass = (String) parameter.getAttribute("datatype");
				if (dataClass.compareTo("file") == 0) {
					final String nodeName = (String) parameter.getAttribute("name");
					XMLElement value = parameter.getChildByTagName(VALUE_TAG);
					Boolean isDefaultPresent = ((String) value.getAttribute("dimensions")).compareTo("1") == 0;
					try {
						addAttachment(inputIntroTag, nodeName, isDefaultPresent);
					} catch (Exception e) {
						Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Rejects a null name. Only the `ATTACHMENT_INTRO` type is stored, and a repeated name
	 * overwrites the earlier default flag.
	 */
	public void addAttachment(final String type, final String fileName, final Boolean isDefaultPresent) throws Exception {
		if (fileName == null) {
			throw new Exception("FileName null in node" + getName());
		}
		if (type.compareTo("ATTACHMENT_INTRO") == 0) {
			input_attachments.put(fileName, isDefaultPresent);
		}
	}

	public int getMaxLoopLimit() {
		return maxLoopsLimit;
	}

	public void setMaxLoopsLimit(int loopsCounter) {
		this.maxLoopsLimit = loopsCounter;
	}

	public void setLoopConditionExpression(String expression) {
		this.loopConditionExpression = expression;
	}

	/**
	 * Replaces a null expression with "" and stores it, so callers never receive null.
	 */
	public String getLoopConditionExpression() {
		if (loopConditionExpression == null) {
			setLoopConditionExpression("");
		}
		return loopConditionExpression;
	}

	public boolean isUseLoops() {
		return useLoops;
	}

	public void setUseLoops(boolean useLoops) {
		this.useLoops = useLoops;
	}

	public int getTypeLoop() {
		return typeLoop;
	}

	public void setTypeLoop(int typeLoop) {
		this.typeLoop = typeLoop;
	}

	public String getFeedbackExpression() {
		if (feedbackExpression == null) {
			setFeedbackExpression("");
		}
		return feedbackExpression;
	}

	public void setFeedbackExpression(String feedbackExpression) {
		this.feedbackExpression = feedbackExpression;
	}

	/**
	 * Returns a fresh array, so changing it does not change the stored assignments.
	 */
	public String[] getCounterAssignedNodes() {
		return counterAssignments.toArray(new String[counterAssignments.size()]);
	}

	/**
	 * Replaces the whole list rather than appending to it.
	 */
	public void setCounterAssignedNodes(String[] value) {
		counterAssignments.clear();
		Collections.addAll(counterAssignments, value);
	}

	public int getLoopConditionPosition() {
		return loopConditionPosition;
	}

	public void setLoopConditionPosition(int loopConditionPosition) {
		this.loopConditionPosition = loopConditionPosition;
	}

	/**
	 * A null or empty name is replaced with `_loopCounter`, which is also stored.
	 */
	public String getLoopCounterName() {
		if (loopCounterName == null || loopCounterName.isEmpty()) {
			loopCounterName = LOOPCOUNTER_ARG;
		}
		return loopCounterName;
	}

	public void setLoopCounterName(String loopCounterName) {
		this.loopCounterName = loopCounterName;
	}

	/**
	 * Only null falls back to the default here; an empty name is returned unchanged.
	 */
	public String getUserDefinedExitPort() {
		if (userDefinedExitPort == null) {
			userDefinedExitPort = DEFAULT_EXIT_PORT_NAME;
		}
		return userDefinedExitPort;
	}

	public void setUserDefinedExitPort(String userDefinedExitPort) {
		this.userDefinedExitPort = userDefinedExitPort;
	}

	/**
	 * Write failures are logged and not passed on, so saving the node's XML still succeeds.
	 */
	private void saveStringToFile(String fileName, String content) {
		File outputFile = new File(getUsrDataDir(), fileName);
		try {
			InputStream is = new ByteArrayInputStream(content.getBytes()); 
			IOUtils.fileFromInputStream(is, outputFile);
		} catch (Exception ex) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
		}
	}

	/**
	 * If resolving through the URI handler throws, the unresolved path under the user data
	 * directory is used instead. An unreadable file or a read error yields "".
	 */
	public String getStringFromFile(String fileName) {
		String fileContent = "";
		File inputFile = new File(getUsrDataDir(), fileName);
		try {
			inputFile = getUriHandler().resolve(inputFile.toURI());
		} catch (Exception e1) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e1.getMessage(), e1);
		}
		if (inputFile != null && inputFile.canRead()) {
			try {
				fileContent = IOUtils.stringFromFile(inputFile, "");
			} catch (IOException e) {
				Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
		}
		return fileContent;
	}

	/**
	 * Cleared on every call, so the cached list always matches the current document. It stays
	 * empty when the document is absent, unreadable or cannot be resolved.
	 */
	private void initSubErrors() {
		subErrorMessages.clear();
		try {
			if (getDocumentFile() == null || !getUriHandler().resolve(getDocumentFile()).canRead()) {
				return;
			}
		} catch (Exception e1) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e1.getMessage(), e1);
			return;
		}

		LogicValidationReader logicValidation = new LogicValidationReader();
		try {
			// If the import throws, the error is logged and whatever messages the reader already
			// holds are still copied below.
			logicValidation.importFromZip(getUriHandler().resolve(getDocumentFile()));
		} catch (ZipException e) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
		} catch (IOException e) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
		}
		for (LogicValidationMessage lvm : logicValidation.getErrorMessages()) {
			subErrorMessages.add("[" + lvm.getNodeName() + "] " + lvm.getMessage());
		}
	}

	/**
	 * `workflowGeometryNestedMap` collects project signatures from the caller chain plus this one,
	 * and is passed on to nested sub-engines. Returns null when this project's signature was
	 * already seen, so a project reached again is not expanded. Otherwise it returns a tree with
	 * one child per nested node, each carrying its licensed features and a feature key.
	 */
	@Override
	public LicenseTreeNode recursivelyVerifyLicense(Object batchLog, ArrayList<String> fatherGeometriesSignatures, int level, boolean myNodeToolPresent) throws Exception {
		workflowGeometryNestedMap.addAll(fatherGeometriesSignatures);
		LicenseTreeNode subprocessTreeNode = new LicenseTreeNode(this.getName(), level);
		JobLog frontierBatchLog = null;
		// `frontierBatchLog` stays null unless the given log is a `JobLog`.
		if (batchLog != null && batchLog instanceof JobLog) {
			frontierBatchLog = (JobLog) batchLog;
		}
		XMLElement workflowXML = new XMLElement();
		File nestedProcessFile = resolve(this.getDocumentFile());
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(nestedProcessFile);
			// On an I/O error, the empty `XMLElement` created above is used for the signature and
			// the parse.
			workflowXML = getXMLfromFile(zipFile, "geometry.xml");
		} catch (IOException e) {
			Logger.getLogger(SubprocessNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}

		// The signature is computed from the raw text of `geometry.xml`, before `decryptGeometry`
		// is applied.
		String workflowSignature = WorkflowProjectManager.MD5(workflowXML.toString());
		if (workflowGeometryNestedMap.contains(workflowSignature)) {
			return null;
		}
		workflowGeometryNestedMap.add(workflowSignature);

		WorkflowProjectManager.WorkflowXMLCrypto workflowXMLCrypto = new WorkflowProjectManager.WorkflowXMLCrypto(workflowXML);
		workflowXMLCrypto.decryptGeometry();

		// The nested geometry is rebuilt in a temporary directory next to the archive, with this
		// workflow's node library. That directory is deleted after the loop, even when it fails.
		File tmpDir = IOUtils.getValidTmpDir(nestedProcessFile);
		XMLElement geometryXML = workflowXML.getChildByTagName("GEOMETRY");
		final WorkflowGeometry wfg = new DefaultWorkflowGeometry(null, getWorkflowGeometry().getNodeLibrary());
		wfg.setTempDir(tmpDir);
		wfg.parseGeometryElement(geometryXML, false);
		extractNodesDirs(nestedProcessFile, tmpDir, wfg);
		try {
			for (Node node : wfg.getNodes()) {
				LicenseTreeNode licenseNode;
				// Nested sub-engines recurse with the same level and the shared signature set.
				if (node instanceof SubEngineNode) {
					licenseNode = ((SubEngineNode) node).recursivelyVerifyLicense(batchLog, workflowGeometryNestedMap, level, myNodeToolPresent);
				} else {
					licenseNode = new LicenseTreeNode(node.getName(), level);
				}
				licenseNode.addAllFeatures(node.getLicensedFeatures());
				String featureName = EngineUtils.getFeature(node.getNodeManager(), frontierBatchLog, myNodeToolPresent);
				licenseNode.addFeatureKey(featureName);
				subprocessTreeNode.addChild(licenseNode);
			}
		} finally {
			IOUtils.deleteAll(tmpDir);
		}
		return subprocessTreeNode;
	}

	public void setWorkflowContextConfigurator(WorkflowContextConfigurator workflowContextConfigurator) {
		this.workflowContextConfigurator = workflowContextConfigurator;
	}

	public WorkflowContextConfigurator getWorkflowContextConfigurator() {
		return workflowContextConfigurator;
	}

	/**
	 * Returns the shared static array itself, so any change made through it affects every node.
	 */
	public Port[] getExitPorts() {
		return EXIT_STOP_EXCEPTION_PORTS;
	}

	/**
	 * Replaces the main output connector with one of process type, labelled `PROCESS_OUTPUT_LABEL`
	 * with an empty second label.
	 */
	protected Connector createMainOutputConnector() {
		return new Connector(this, false, 2, 1, 3,
				PROCESS_OUTPUT_LABEL, "", ConnectorType.PROCESS_TYPE);
	}

}
