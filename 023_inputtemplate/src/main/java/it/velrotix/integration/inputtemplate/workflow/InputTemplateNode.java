/*
 * Workflow node that fills a text template with values from connected data nodes and offers the
 * result on an output connector. Each connected data node gets a ReplaceRuleListPort in port group
 * 1, keyed by that node's id, which holds the rules saying where its value goes in the template.
 * addReplaceRules and removeReplaceRule maintain these ports, and getReplaceRules and validate
 * read them back. The node's settings (tab size, charset, line separator, last-modified time, fork
 * flag and template URI) are written as XML attributes by toXMLElement and read back by the XML
 * constructor, which falls back to defaults when an attribute is absent.
 */
package it.velrotix.integration.inputtemplate.workflow;

import it.velrotix.integration.inputtemplate.workflow.gui.swing.InputTemplateGNodeEditor;
import it.velrotix.integration.inputtemplate.workflow.library.InputTemplateNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.textfile.replacerule.InputTemplateVariable;
import it.velrotix.textfile.replacerule.ReplaceRule;
import it.velrotix.util.LineSeparator;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class InputTemplateNode extends ExitApplicationNode {

    /// PRIVATE FINAL FIELDS ///

    public static final ImageIcon ICON16 =
    		InputTemplateNodeManager.getIcon("inputtemplate.icon.16");
    public static final ImageIcon ICON24 =
    		InputTemplateNodeManager.getIcon("inputtemplate.icon.24");
    public static final ImageIcon ICON36 =
    		InputTemplateNodeManager.getIcon("inputtemplate.icon.36");
    public static final ImageIcon ICON48 =
    		InputTemplateNodeManager.getIcon("inputtemplate.icon.48");
    
    /**
     * Saved workflows are read back by these exact attribute names, so renaming one makes existing
     * saves lose that setting.
     */
    public static final String TAB_SIZE_ATTR = "tabsize";
    public static final String CHARSET_ATTR = "charset";
    public static final String LINE_SEPARATOR_ATTR = "lineseparator";
	public static final String LAST_MODIFIED_ATTR = "lastmodified";
	public static final String FILENAME_ATTR = "filename";
	public static final String TEMPLATE_FILE_ATTR = "templatefile";
    
    private static final String OUTPUT_FILE_LABEL
            = InputTemplateNodeManager.getString("inputtemplate.output.data.connector");
    
    private static final String MISSING_REPLACE_RULES
            = InputTemplateNodeManager.getString("inputtemplate.error.missing.replace.rules");
	    
    private static final String CHARSET_NOT_SUPPORTED
            = InputTemplateNodeManager.getString("inputtemplate.error.unsupported.charset");
    
	private static final String ILLEGAL_CHARSET
            = InputTemplateNodeManager.getString("inputtemplate.error.illegal.charset");
	
	private static final String MISSING_DESTINATION_FILE
            = InputTemplateNodeManager.getString("inputtemplate.warning.missing.destination.file");
	
	/**
	 * Name prefix passed to the base class when a new node is created.
	 */
	private static final String PREFIX = "InputTemplate";

    /// PRIVATE FIELDS ///
	
	private static final String INPUTTEMPLATE_NAME = "inputTemplate";
	
    /**
     * Defaults for a new node. The XML constructor keeps them when an attribute is missing, except
     * lastModified, which falls back to the load time.
     */
    private int tabSize = 1;
    /**
     * Holds the display name of the platform default charset, such as "UTF-8".
     */
    private String charset = Charset.defaultCharset().displayName();
    /**
     * Derived from the platform's line.separator property, so the default differs between
     * operating systems.
     */
    private LineSeparator lineSeparator = LineSeparator.getLineSeparator(System.getProperty("line.separator"));
    private long lastModified = System.currentTimeMillis();
    private URI templateFile = null;
    private boolean fork = true;

    /// CONSTRUCTORS ///
    public InputTemplateNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public InputTemplateNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement)
            	throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        lineSeparator = nodeElement.getEnumAttribute(LineSeparator.class, LINE_SEPARATOR_ATTR, lineSeparator);
        tabSize = nodeElement.getIntAttribute(TAB_SIZE_ATTR, tabSize);
        charset = nodeElement.getStringAttribute(CHARSET_ATTR, charset);
        lastModified = nodeElement.getLongAttribute(LAST_MODIFIED_ATTR, System.currentTimeMillis());
        fork = nodeElement.getBooleanAttribute("fork", true);
        // A stored templatefile URI is used as is. Otherwise, a file named INPUTTEMPLATE_NAME in
        // the user data directory is moved to an embedded URI named after the filename attribute.
        // A failed move leaves templateFile null, so a later load tries again; any exception is
        // printed and loading still succeeds.
        if (nodeElement.getStringAttribute(TEMPLATE_FILE_ATTR) != null) {
        	templateFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(TEMPLATE_FILE_ATTR));
        } else {
        	// Conversion from previous version
        	try {
				File oldFile = new File(getUsrDataDir(), INPUTTEMPLATE_NAME);
				if (oldFile.exists()) {
					String filename = nodeElement.getStringAttribute(FILENAME_ATTR);
					if (filename != null && !filename.isEmpty() ) {
						URI embedded = NodeFileProperty.createEmbeddedURI(TEMPLATE_FILE_ATTR, filename);
						getUriHandler().resolve(embedded).getParentFile().mkdirs();
						if (oldFile.renameTo(getUriHandler().resolve(embedded))) {
							templateFile = embedded;
						}
					}
				}
	        } catch (Exception e) {			
				e.printStackTrace();
			}
        }
    }

    /// ABSTRACT METHODS ///
    public double getIndex() {
        // Fixed index value of 40 for this node type.
        return 40;
    }

    public void addReplaceRules(InputTemplateVariable variable, List<ReplaceRule> ruleList) {
        // The variable's name must match a node in this workflow geometry, and that node must be a
        // DataNode; otherwise the cast throws ClassCastException, or a null lookup throws
        // NullPointerException on getDataType.
        DataNode dataNode = (DataNode) this.getWorkflowGeometry().getNodeFromName(variable.getName());
        final String ruleListNames = getRuleListNames(ruleList);
        ReplaceRuleListPort port = new ReplaceRuleListPort(dataNode.getDataType(), ruleList, ruleListNames);
        // The port carries the data node's type and a label listing the rule names. It is stored
        // in group 1 under the data node's id, where getReplaceRules and validate look it up.
        addPort(1, dataNode.getIdObj(), port);
    }

    /**
     * Builds a bracketed, comma-separated list of rule names. For rules named a and b, the loop
     * gives "[a, b, ", cutting at the last comma leaves "[a, b", and the closing bracket makes
     * "[a, b]". An empty list gives "".
     */
    private String getRuleListNames(List<ReplaceRule> ruleList) {
        String ruleListNames = "";
        if (ruleList.size() > 0) {
            ruleListNames = "[";
            for (ReplaceRule rule : ruleList) {
                ruleListNames += rule.getName()+", ";
            }
            ruleListNames = ruleListNames.substring(0, ruleListNames.lastIndexOf(","));
            ruleListNames += "]";
        }
        return ruleListNames;
    }

    public void removeReplaceRule(DataNode node) {
        removePort(1, node.getIdObj());
    }

    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();

        nodeElement.setIntAttribute(TAB_SIZE_ATTR, tabSize);
        nodeElement.setStringAttribute(CHARSET_ATTR, charset);
        nodeElement.setEnumAttribute(LINE_SEPARATOR_ATTR, lineSeparator);
        nodeElement.setLongAttribute(LAST_MODIFIED_ATTR, lastModified);
        nodeElement.setBooleanAttribute("fork", fork);
        // The template attribute is written only when a file is set; without it, loading goes to
        // the user data directory lookup instead.
        if (templateFile != null) {
        	nodeElement.setStringAttribute(TEMPLATE_FILE_ATTR, templateFile.toString());
        }

        return nodeElement;
    }

    /// PUBLIC METHODS ///
	
    public int getTabSize() {
        return tabSize;
    }

    public void setTabSize(int tabSize) {
        // Tab sizes below 1 are refused.
        if (tabSize < 1) {
            throw new IllegalArgumentException("Illegal tab size: " + tabSize);
        }
        this.tabSize = tabSize;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) throws IllegalArgumentException {
        try {
            // Unsupported names throw IllegalArgumentException. So do malformed names, for which
            // Charset.isSupported throws IllegalCharsetNameException, and a null name, for which
            // isSupported throws IllegalArgumentException itself. In every failing case the field
            // keeps its old value.
            if (!Charset.isSupported(charset)) {
                throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
            }
        } catch (IllegalCharsetNameException ex) {
            throw new IllegalArgumentException(ILLEGAL_CHARSET, ex);
        }
        this.charset = charset;
    }

    
    public LineSeparator getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(LineSeparator lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
	
    public HashMap<DataNode, HashSet<ReplaceRule>> getReplaceRules() {
		// Returns a new map on each call. Every DataNode feeding the other input connector maps to
		// its port's rules, or to a new empty set if it has no port; other kinds of input node are
		// left out. The sets come straight from the ports, so changing one changes that port.
		HashMap<DataNode, HashSet<ReplaceRule>> variables = new HashMap<DataNode, HashSet<ReplaceRule>>();
		
		for (Node node : getInNodes(getOtherInputConnector())) {
			if (node instanceof DataNode) {
                final ReplaceRuleListPort port = (ReplaceRuleListPort) getPort(1, node.getIdObj());
                final HashSet<ReplaceRule> list = (port == null)? new HashSet<ReplaceRule>() : port.getRuleList();
                variables.put((DataNode) node, list);
			}
		}
		
		return variables;
	}

    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        // Beyond the base checks, the template file must exist, each DataNode input needs at least
        // one rule, the output connector should have a target, and the charset must be well formed
        // and supported.
        checkFileExistance(templateFile, validator, InputTemplateGNodeEditor.TEMPLATE_FILE_LABEL);
        
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                ReplaceRuleListPort port = (ReplaceRuleListPort) getPort(1, node.getIdObj());
                if (port == null || port.getRuleList() == null || port.getRuleList().size() == 0) {
                    // A data input with no port or an empty rule set is reported as an error
                    // naming that node.
                    validator.addLogicError(MISSING_REPLACE_RULES + ": " + node.getName(), this);
                }
            }
        }

		// An output connector 3 with no nodes attached gives a warning rather than an error.
		if (getOutNodes(getConnector(3)).size() == 0) {
            validator.addLogicWarning(MISSING_DESTINATION_FILE, this);
		}

        try {
            if (!Charset.isSupported(charset)) {
                validator.addLogicError(CHARSET_NOT_SUPPORTED + ": " + charset, this);
            }
        } catch (IllegalCharsetNameException ex) {
            validator.addLogicError(ILLEGAL_CHARSET + ": " + charset, this);
        }
    }

    public boolean acceptOutputData(Class<?> dataType) {
        // The node accepts no output data of any type.
        return false;
    }

    public boolean acceptInputData(Class<?> dataType) {
        // Only Double, one- and two-dimensional double arrays, and String are accepted. Boxed and
        // primitive types are told apart, so double.class is refused.
        return dataType == Double.class
                || dataType == double[].class
                || dataType == double[][].class
                || dataType == String.class ;
    }
	
	/// GETTERS/SETTERS ///
	
	public URI getTemplateFile() {
		return templateFile;
	}
	
	public void setTemplateFile(URI templateFile) {
		this.templateFile = templateFile;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public boolean isFork() {
		return fork;
	}

	public void setFork(boolean fork) {
		this.fork = fork;
	}

    public ImageIcon getIcon(int iconSize) {
        // Any size other than 16, 24, 36 or 48 gets the 24-pixel icon; for example, 32 returns
        // ICON24.
        switch (iconSize) {
            case 16:
                return ICON16;
            case 24:
                return ICON24;
            case 36:
                return ICON36;
            case 48:
                return ICON48;
            default:
                return ICON24;
        }
    }


    //////////////////////////////////////////
    //           Ports                      //
    //////////////////////////////////////////

    protected Connector createOtherOutputConnector() {
        // Index 3 is the connector that validate checks for outgoing nodes; it carries the output
        // file label.
        return new Connector(this, false, 3, 0, Integer.MAX_VALUE, OUTPUT_FILE_LABEL, "", ConnectorType.DATA_TYPE);
    }
}
