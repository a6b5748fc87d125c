/*
 * Workflow node describing a file to be parsed after a run: it keeps a file name, charset,
 * include-template flag and mining rules. Each rule is tied to a connected data node by ID and,
 * for array nodes, by element index, with -1 for scalars. Rules load from RULE children with IDs
 * remapped through the geometry's conversion table, and toXMLElement writes back only those of
 * connected data nodes. validate checks connections, charset support and that rules match
 * connected Double or one-dimensional double[] nodes. getMiningRules gives the job copies of the
 * rules, and getPorts yields one named port per connected data node.
 */
package it.velrotix.integration.outputfile.workflow;

import it.velrotix.integration.outputfile.workflow.library.OutputFileNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.util.MiningRule;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.ConversionTable;
import it.velrotix.workflow.Edge;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.library.datanodes.interfaces.ExpressionBufferInterface;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

@SuppressWarnings("serial")
public class OutputFileNode extends FileNode {

	public static final ImageIcon ICON16 = OutputFileNodeManager.getIcon("outputfile.icon.16");

	public static final ImageIcon ICON24 = OutputFileNodeManager.getIcon("outputfile.icon.24");

	public static final ImageIcon ICON36 = OutputFileNodeManager.getIcon("outputfile.icon.36");

	public static final ImageIcon ICON48 = OutputFileNodeManager.getIcon("outputfile.icon.48");
	
	private static final String MISSING_MINING_RULE = OutputFileNodeManager.getString("outputfile.error.missing.mining.rule");
	private static final String CHARSET_NOT_SUPPORTED = OutputFileNodeManager.getString("outputfile.error.unsupported.charset");
	private static final String ILLEGAL_CHARSET =  OutputFileNodeManager.getString("outputfile.error.illegal.charset");
	private static final String UNSUPPORTED_DATA_NODE =  OutputFileNodeManager.getString("outputfile.error.unsupported.data.node");
	
	private static final String PREFIX = "OutputFile";
	private static final String OUTPUT_FILE_NAME = "outputFile";
	private static final String CHARSET_ATTR = "charset";
	private static final String INCLUDE_TEMPLATE = "includetemplate";
	private static final String FILE_NAME_ATTR = "filename";
	private static final String US_ASCII = "US-ASCII";
	
	/**
	 * Holds scalar rules (index -1) and array-element rules (index 0 and up); setMiningRule
	 * replaces any rule with the same pair of ID and index.
	 */
	private final ArrayList<MiningRule> scalarMiningRules = new ArrayList<MiningRule>();
	private String charset = US_ASCII;
	/**
	 * New nodes default to true, but the XML constructor defaults to false when the attribute is
	 * absent.
	 */
	private boolean includeTemplate = true;
	/**
	 * Null or blank makes getFileName fall back to the node name.
	 */
	private String fileName;

	public OutputFileNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
		super(workflowGeometry, PREFIX, subsystem, x, y);
	}

	/**
	 * Rules are added as they appear, with no check for duplicate ID and index pairs; a missing
	 * charset attribute yields US-ASCII.
	 */
	public OutputFileNode(WorkflowGeometry geometry, XMLElement nodeElement) throws IllegalArgumentException {
		super(geometry, nodeElement);
		for (XMLElement child : nodeElement.getChildren()) {
			if ("RULE".equalsIgnoreCase(child.getName())) {
				setMiningRule(child, geometry.getConversionTable());
			}
		}
		charset = nodeElement.getStringAttribute(CHARSET_ATTR, US_ASCII);
		includeTemplate = nodeElement.getBooleanAttribute(INCLUDE_TEMPLATE,false);
		fileName = nodeElement.getStringAttribute(FILE_NAME_ATTR);
	}
	
	public double getIndex() {return 50.0;}

	/**
	 * Returns the first scalar rule (index -1) whose ID equals the node's ID, or null if none.
	 */
	public MiningRule getMiningRule(DataNode node) {
		MiningRule result = null;
		for (MiningRule rule : scalarMiningRules) {
			if (rule.getID() == node.getIdObj().intValue() && rule.getVarIndex() == -1) {
				result = rule;
				break;
			}
		}
		return result;
	}

	/**
	 * Same search as the scalar form but for one array element; passing -1 behaves like the scalar
	 * lookup.
	 */
	public MiningRule getMiningRule(DataNode node, int index) {
		MiningRule result = null;
		for (MiningRule rule : scalarMiningRules) {
			if (rule.getID() == node.getIdObj().intValue() && rule.getVarIndex() == index) {
				result = rule;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Removes every rule for the node, scalar and all indexes; unlike clearMiningRules it does not
	 * call invalidate.
	 */
	public void removeMiningRule(DataNode dataNode) {
		for (Iterator<MiningRule> rules = scalarMiningRules.iterator(); rules.hasNext();) {
			MiningRule rule = rules.next();
			if (rule.getID() == dataNode.getIdObj().intValue()) {
				rules.remove();
			}
		}
	}
	
	public void clearMiningRules() {
		scalarMiningRules.clear();
		invalidate();
	}
	
	public void removeMiningRule(DataNode dataNode, int index) {
		for (Iterator<MiningRule> rules = scalarMiningRules.iterator(); rules.hasNext();) {
			MiningRule rule = rules.next();
			if (rule.getID() == dataNode.getIdObj().intValue() && rule.getVarIndex() == index) {
				rules.remove();
			}
		}
	}

	/**
	 * Dropping rules with the same ID and index before appending keeps at most one rule per pair.
	 */
	public void setMiningRule(MiningRule miningRule) {
		for (Iterator<MiningRule> rules = scalarMiningRules.iterator(); rules.hasNext();) {
			MiningRule rule = rules.next();
			if (rule.getID() == miningRule.getID()&& rule.getVarIndex() == miningRule.getVarIndex()) {
				rules.remove();
			}
		}
		scalarMiningRules.add(miningRule);
		invalidate();
	}
	
	/**
	 * The element's ID is rewritten before parsing so the rule points at the node's remapped ID.
	 */
	private void setMiningRule(XMLElement ruleElement, ConversionTable conversionTable) throws IllegalArgumentException {
		if(conversionTable != null){
			updateRule(ruleElement, conversionTable);
		}
		scalarMiningRules.add(new MiningRule(ruleElement));
	}
	
	/**
	 * Keeps the old ID when the table has no mapping; a missing id attribute is read as -1 and
	 * looked up as such.
	 */
	public static final void updateRule(XMLElement rule, ConversionTable conversionTable) {
		if (rule == null) { return; }
		int id = rule.getIntAttribute("id", -1);
		Integer newId = conversionTable.getNewId(id);
		rule.setIntAttribute("id", newId == null ? id : newId.intValue());
	}
	
	public void setCharset(String charset) throws IllegalArgumentException {
		// A null argument or the current value is ignored; otherwise an unknown or malformed name
		// raises IllegalArgumentException and leaves the charset unchanged.
		if (this.charset != null && this.charset.equals(charset) == false && charset != null) {
			try{
				if(Charset.isSupported(charset) == false){
					throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
				}
			}catch(IllegalCharsetNameException exception){
				throw new IllegalArgumentException(ILLEGAL_CHARSET);
			}
			this.charset = charset;
		}
	}
	
	public String getCharset(){
		return charset;
	}

	public XMLElement toXMLElement() {
		XMLElement nodeElement = super.toXMLElement();
		// Save mining rules only for connected nodes
		for (Node node : getOutNodes()) {
			if (node instanceof DataNode) {
				for (MiningRule rule : scalarMiningRules) {
					if (rule != null && rule.getID() == node.getIdObj().intValue()) {
						// The stored rule's variable name is refreshed from the node's current
						// name, so a renamed node is saved under its new name.
						rule.setVarName(node.getName());
						nodeElement.addChild(rule.toXMLElement());
					}
				}
			}
		}
		nodeElement.setStringAttribute(CHARSET_ATTR, charset);
		nodeElement.setBooleanAttribute(INCLUDE_TEMPLATE, includeTemplate);
		// Leaving the attribute out when null makes a reload yield null, so getFileName falls back
		// to the node name again.
		if (fileName != null) { nodeElement.setStringAttribute(FILE_NAME_ATTR, fileName); }
		return nodeElement;
	}
	
	public void setIncludeTemplate(boolean includeTemplate){
		this.includeTemplate = includeTemplate;
	}
	
	public boolean isIncludeTemplate(){
		return includeTemplate;
	}
	
	public void edgeRemoved(Edge edge) {
		// Only edges leaving this node matter; every rule for the target node, scalar or indexed,
		// is dropped.
		if (edge.getOriginalFromNode() == this) {
			Node toNode = edge.getOriginalToNode();
			for (Iterator<MiningRule> rules = scalarMiningRules.iterator(); rules.hasNext();) {
				MiningRule rule = rules.next();
				if (rule.getID() == toNode.getIdObj().intValue()) {
					rules.remove();
				}
			}
		}
	}
	
	/**
	 * The template sits in the user data directory under the fixed name "outputFile".
	 */
	public File getTemplateFile(){
		return new File(getUsrDataDir(), OUTPUT_FILE_NAME);
	}
	
	public void validate(LogicValidator validator) {
		super.validate(validator);
		reportMismatches(validator);
		if (numberOfInEdges() == 0) {
			validator.addLogicError(ProcIntLogicValidator.MISSING_INPUT_CONNECTIONS, this);
		}
		if (numberOfOutEdges() == 0) {
			validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS, this);
		}
		// Charsets loaded from XML never passed through setCharset, so support is checked again
		// here.
		if(Charset.isSupported(charset) == false){
			validator.addLogicError(CHARSET_NOT_SUPPORTED + ": " + charset, this);
		}
	}
	
	/**
	 * Works on a copy of the rules, removing each one matched to a connected data node; anything
	 * left over is reported as unmatched. A scalar node needs its index -1 rule. An array node
	 * needs one rule per index below its first dimension size: none at all is an error, while gaps
	 * are only warnings. Size 3 with rules at 0 and 2 gives one warning for element 1.
	 */
	private void reportMismatches(LogicValidator validator) {
		// Connector 2 is the one createMainOutputConnector builds.
		ArrayList<Node> connectedNodes = getOutNodes(getConnector(2));
		ArrayList<MiningRule> definedRules = new ArrayList<MiningRule>(scalarMiningRules);
		for(Node node : connectedNodes){
			if(node instanceof DataNode){
				DataNode dataNode = (DataNode)node;
				if (dataNode.getDataType() == Double.class) {
					MiningRule rule = getMiningRule(dataNode);
					if(rule == null){
						validator.addLogicError(MISSING_MINING_RULE + ": " + dataNode.getName() , this);
					}else{
						definedRules.remove(rule);
					}
				}else if(dataNode.getDataType() ==  double[].class){
					boolean noneAssigned = true;
					ArrayList<String> warnings = new ArrayList<String>();
					// With no known dimension size no index is checked, so noneAssigned stays true
					// and an error is reported.
					if(dataNode.getDimensionSize(0) != null){
						for(int i = 0; i < dataNode.getDimensionSize(0).intValue(); i++){
							MiningRule rule = getMiningRule(dataNode, i);
							if(rule == null){
								warnings.add(MISSING_MINING_RULE + ": " + dataNode.getName(i));
							}else{
								definedRules.remove(rule);
								noneAssigned = false;
							}
						}
					}
					if(noneAssigned){
						validator.addLogicError(MISSING_MINING_RULE + ": " + dataNode.getName(), this);
					}else{
						for(String warning : warnings){
							validator.addLogicWarning(warning, this);
						}
					}
				}else{
					validator.addLogicError(UNSUPPORTED_DATA_NODE + ": " + dataNode.getName(), this);
				}
			}
		}
		
		for(MiningRule rule : definedRules){
			validator.addLogicError("Unmatcher rule : " + rule.getExtendedVarName(), this);
		}
	}
	
	/**
	 * Expression buffers are refused; Double nodes are accepted, and double[] nodes only when
	 * one-dimensional with a known size, the same shapes reportMismatches checks.
	 */
	public boolean acceptOutputData(DataNode dataNode, Connector connector, Class<?> dataType) {
		if(dataNode instanceof ExpressionBufferInterface){
			return false;
		}
		return dataType == Double.class || (dataType == double[].class && dataNode.getDimensionCount() == 1 && dataNode.getDimensionSize(0) != null) ;
	}
	
	public boolean acceptInputData(DataNode node, Connector connector, Class<?> dataType) {
      // The node only feeds data nodes and never takes data in.
      return false;
    }
	
	public String getFileName(){
		return (fileName != null && fileName.trim().length() > 0) ? fileName : getName();
	}
	
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	
	public ArrayList<String> getDesignFiles(){
		ArrayList<String> designFiles = new ArrayList<String>();
		designFiles.add(getFileName());
		return designFiles;
	}
	
	/**
	 * Each rule is copied through its XML form, so changes made by the caller do not reach the
	 * stored rules.
	 */
	public ArrayList<MiningRule> getMiningRules(){
		ArrayList<MiningRule> rules  = new ArrayList<MiningRule>();
		for(MiningRule outFileRule : scalarMiningRules){
			rules.add( new MiningRule(outFileRule.toXMLElement()));
		}
		return rules;
	}
	
	/**
	 * connectorId is ignored; ports are named after the connected data nodes, matching the names
	 * the job uses to look up mined values.
	 */
	public Collection<Port> getPorts(int connectorId) {
		ArrayList<Port> ports = new ArrayList<Port>();
		for (Node node : getOutNodes(getMainOutputConnector())) {
			if(node instanceof DataNode){
				DataNode dataNode = (DataNode)node;
				NamePort port = new NamePort(dataNode.getDataType(), node.getName());
				ports.add(port);
			}
		}
		return ports;
	}
	
	public String[] getFileNames(){
		return new String[]{getFileName()};
	}

	public ImageIcon getIcon(int iconSize) {
		switch (iconSize) {
			case 16: return ICON16;
			case 24: return ICON24;
			case 36: return ICON36;
			case 48: return ICON48;
		}
		// Sizes other than 16, 24, 36 and 48 fall back to the 24-pixel icon.
		return ICON24;
	}

	protected Connector createMainInputConnector() {
		return new Connector(this, true, 0/*in*/, 1, Integer.MAX_VALUE,	DATA_INPUT_LABEL, "", ConnectorType.DATA_TYPE);
	}
	
	protected Connector createMainOutputConnector() {
		return new Connector(this, false, 2/*ext*/, 1, Integer.MAX_VALUE, DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
	}
	
}
