/*
 * Defines the workflow node that takes a template file, mines named values from it and hands each
 * value to a connected data node. Each mined value is tied to a data node through a MiningRulePort
 * registered in port group 3 under that data node's id. addMinedVariable and setMinedVariables
 * fill that group, and getRules and validate read it back for the data nodes on the other output
 * connector. Charset, tail, template file and fork flag are written to and read from XML
 * attributes.
 */
package it.velrotix.integration.outputtemplate.workflow;

import it.velrotix.integration.outputtemplate.workflow.gui.swing.OutputTemplateGNodeEditor;
import it.velrotix.integration.outputtemplate.workflow.library.OutputTemplateNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.textfile.miningrule.MiningRule;
import it.velrotix.textfile.miningrule.OutputTemplateModel;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Node acting as data sink inside the workflow
 */
@SuppressWarnings("serial")
public class OutputTemplateNode extends ExitApplicationNode {

  public static final ImageIcon ICON16 = OutputTemplateNodeManager.getIcon("outputtemplate.icon.16");
  public static final ImageIcon ICON24 = OutputTemplateNodeManager.getIcon("outputtemplate.icon.24");
  public static final ImageIcon ICON36 = OutputTemplateNodeManager.getIcon("outputtemplate.icon.36");
  public static final ImageIcon ICON48 = OutputTemplateNodeManager.getIcon("outputtemplate.icon.48");

  public static final String TEMPLATE_FILE_ATTR = "templatefile";

  public static final String CHARSET_ATTR = "charset";
  public static final String FILENAME_ATTR = "filename";
  public static final String TAIL_ATTR = "tail";

	private static final String PREFIX = "OutputTemplate";
	private static final String OUTPUTTEMPLATE_NAME = "outputTemplate";

	private static final String INPUT_FILE_LABEL = OutputTemplateNodeManager.getString("outputtemplate.input.data.connector");

  private static final String CHARSET_NOT_SUPPORTED = OutputTemplateNodeManager.getString("outputtemplate.error.unsupported.charset");
  private static final String ILLEGAL_CHARSET = OutputTemplateNodeManager.getString("outputtemplate.error.illegal.charset");
  private static final String MISSING_MINING_RULE_MSG = OutputTemplateNodeManager.getString("outputtemplate.error.missing.rule");

  /**
   * Defaults to the platform charset, which is also the fallback when the XML has no charset
   * attribute.
   */
  private String charset = Charset.defaultCharset().name();

  private int tail = 0;
  private URI templateFile = null;
  /**
   * True by default, both for new nodes and for XML that lacks the fork attribute.
   */
  private boolean fork = true;

  public OutputTemplateNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
    super(workflowGeometry, PREFIX, subsystem, x, y);
  }

  public OutputTemplateNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
    super(workflowGeometry, nodeElement);
    charset = nodeElement.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset().name());
    tail = nodeElement.getIntAttribute(TAIL_ATTR, tail);
    fork = nodeElement.getBooleanAttribute("fork", true);
    // With no templatefile attribute but a non-empty filename, a file named outputTemplate in the
    // node directory is moved to an embedded location and referenced by an embedded URI. If that
    // file does not exist, filename becomes a relative URI. Any exception is only printed, leaving
    // templateFile null.
    String filename = nodeElement.getStringAttribute(FILENAME_ATTR);
    if(nodeElement.getStringAttribute(TEMPLATE_FILE_ATTR)!=null ){
      templateFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(TEMPLATE_FILE_ATTR));
    }else if(filename!=null && !filename.isEmpty()){
      try {
        File oldFile = new File(getNodeDir(),OUTPUTTEMPLATE_NAME);
        if(oldFile.exists()){
          templateFile = NodeFileProperty.createEmbeddedURI(TEMPLATE_FILE_ATTR,filename);
          // Parent directories are created first so the rename target's folder exists.
          getUriHandler().resolve(templateFile).getParentFile().mkdirs();
          oldFile.renameTo(getUriHandler().resolve(templateFile));
        }else{
          templateFile = NodeFileProperty.createRelativeURI(filename);
        }
      } catch (Exception e) {
        System.err.println(e.getMessage());
      }
    }
  }

  public double getIndex() {
    return 40;
  }

  /**
   * Registers a port in group 3 under the data node's id, typed by the data node's data type and
   * carrying the rule.
   */
  public void addMinedVariable(DataNode node, MiningRule rule) {
    addPort(3, node.getIdObj(), new MiningRulePort(node.getDataType(), rule));
  }

  /**
   * Clears group 3, then adds one port for each variable with a non-null rule; a variable without
   * a rule gets no port and later counts as a missing rule. Each name is cast to DataNode before
   * the rule check, so a name whose node is not a DataNode throws ClassCastException even when the
   * rule is null.
   */
  public void setMinedVariables(Collection<OutputTemplateModel.OutputTemplateVariable> newVariables) {
    clearPorts(3);
    for (OutputTemplateModel.OutputTemplateVariable variable: newVariables) {
      DataNode dataNode = (DataNode) getWorkflowGeometry().getNodeFromName(variable.getName());
      MiningRule rule = variable.getMiningRule();
      if (rule != null) {
        addPort(3, dataNode.getIdObj(), new MiningRulePort(dataNode.getDataType(), rule));
      }
    }
  }

  /**
   * templatefile is written only when set, so a node read back without it keeps a null template
   * file unless a filename attribute exists.
   */
  public XMLElement toXMLElement() {
    XMLElement nodeElement = super.toXMLElement();
    nodeElement.setStringAttribute(CHARSET_ATTR, charset);
    nodeElement.setIntAttribute(TAIL_ATTR, tail);
    if(templateFile!=null){
      nodeElement.setStringAttribute(TEMPLATE_FILE_ATTR, templateFile.toString());
    }
    nodeElement.setBooleanAttribute("fork", fork);
    return nodeElement;
  }

  /**
   * Rejects unsupported names, and also illegal ones by catching IllegalCharsetNameException, both
   * as IllegalArgumentException. On failure the stored charset is left unchanged.
   */
  public void setCharset(String charset) throws IllegalArgumentException {
    try {
      if (!Charset.isSupported(charset)) {
        throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
      }
    } catch (IllegalCharsetNameException ex) {
      throw new IllegalArgumentException(ILLEGAL_CHARSET, ex);
    }
    this.charset = charset;
  }

  public String getCharset() {
    return charset;
  }

  public void setFork(boolean fork) {
    this.fork = fork;
  }

  public boolean isFork() {
    return fork;
  }

  /**
   * Maps every DataNode on the other output connector to the rule of its port in group 3, or to
   * null when it has no port.
   */
  public Map<DataNode, MiningRule> getRules() {
    HashMap<DataNode, MiningRule> rules = new HashMap<DataNode, MiningRule>();
    for (Node node: getOutNodes(getOtherOutputConnector())) {
      if (node instanceof DataNode) {
        MiningRulePort port = (MiningRulePort) getPort(3, node.getIdObj());
        if (port == null) {
          rules.put((DataNode) node, null);
          continue;
        }
        rules.put((DataNode) node, port.getMiningRule());
      }
    }

    return rules;
  }

  /**
   * Logs a logic error for a missing template file, for each connected DataNode without a mining
   * rule port, and for an unsupported charset. Errors accumulate rather than stopping the check.
   */
  @Override
  public void validate(LogicValidator validator) {
    super.validate(validator);
    checkFileExistance(templateFile, validator, OutputTemplateGNodeEditor.TEMPLATE_FILE_LABEL);
    for (Node node: getOutNodes(getOtherOutputConnector())) {
      if (node instanceof DataNode) {
        MiningRulePort port = (MiningRulePort) getPort(3, node.getIdObj());
        if (port == null) {
          validator.addLogicError(MISSING_MINING_RULE_MSG+": "+node.getName(), this);
        }
      }
    }

    if (!Charset.isSupported(charset)) {
      validator.addLogicError(CHARSET_NOT_SUPPORTED+": "+charset, this);
    }
  }

  /**
   * Data nodes connected as outputs may hold only Double, double[], double[][] or String values.
   */
  @SuppressWarnings("unchecked")
  public boolean acceptOutputData(Class dataType) {
    return dataType == Double.class || dataType == double[][].class || dataType == double[].class || dataType == String.class;
  }

  public boolean acceptInputData(Class dataType) {
    return false;
  }

  public URI getTemplateFile() {
    return templateFile;
  }

  public void setTemplateFile(URI templateFile) {
    this.templateFile = templateFile;
  }

	/**
	 * Sizes 16, 36 and 48 each get their own icon; any other size, such as 32, falls back to the
	 * 24-pixel icon.
	 */
	public ImageIcon getIcon(int iconSize) {
		ImageIcon icon;
		switch (iconSize) {
		case 16:
			icon = ICON16;
			break;
		case 36:
			icon = ICON36;
			break;
		case 48:
			icon = ICON48;
			break;
		default:
			icon = ICON24;
		}
		return icon;
	}

	protected Connector createOtherInputConnector() {
		return new Connector(this, true, 1, 1, Integer.MAX_VALUE, INPUT_FILE_LABEL, "", ConnectorType.DATA_TYPE);
	}

  /**
   * Negative values throw IllegalArgumentException; zero is allowed and is the default.
   */
  public void setTail(int tail) {
    if (tail < 0) {
      throw new IllegalArgumentException("Illegal tail: "+tail);
    }

    if (this.tail != tail) {
      this.tail = tail;
    }

  }

  public int getTail() {
    return tail;
  }
}
