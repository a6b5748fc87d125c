/*
 * Holds a node's EasyDriver settings as a serializable bean. These cover per-file maps of input
 * and output file names, charsets and tab sizes, input replace rules, output mining rules keyed by
 * string, script charset, tab and separator maps, support files and tail values. It also keeps the
 * node name, descriptor, description, icon and user data directory. Each member is reached through
 * plain getters and setters that store and return the references themselves, so callers share the
 * maps and can change them in place. toString dumps a subset of the fields.
 */
package it.velrotix.integration.easydriver.plugin;

import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing
 * or changing members can make previously serialized beans fail to deserialize.
 */
public class EasyDriverBean implements Serializable
    {
    /**
     * The eight collections declared here start empty, so their getters return a non-null
     * collection until a setter replaces it, possibly with null.
     */
    private Map<String, String>   outFileNameList 			= new HashMap<String, String>();
    private Map<String, String>   inFileNameList  			= new HashMap<String, String>();
    private Map<String, String>	  inputCharsetList			= new HashMap<String, String>();
    private Map<String, String>   outputCharsetList			= new HashMap<String, String>();
    private Map<String, Integer>  inputTabList				= new HashMap<String, Integer>();
    private Map<String, Integer>  outputTabList				= new HashMap<String, Integer>();
    private ArrayList<EasyDriverReplaceRuleListPort>  inputReplaceRules = new ArrayList<EasyDriverReplaceRuleListPort>();
    private HashMap<String, ArrayList<EasyDriverMiningRulePort>>  outputMiningRulesMap	  = new HashMap<String, ArrayList<EasyDriverMiningRulePort>>();
    /**
     * Defaults to the display name of the JVM's default charset at construction time, so beans
     * created on two hosts can start with different values.
     */
    private String				  charset             		= Charset.defaultCharset().displayName();
    private String                termination               = null;
    /**
     * Set to the construction time in milliseconds since the epoch, and changed only through
     * setLastModified.
     */
    private long                  lastModified              = System.currentTimeMillis();
    
    /**
     * These five fields have no initial value and stay null until set; toString prints them as
     * "null" in that case.
     */
    private String				  nodeName;
    private String				  nodeDescriptor;
    private String				  description;
    private File				  usrDataDir;
	private File				  iconFile;
    
	/**
	 * These six maps have no initial value and stay null until their setters are called, so
	 * callers must check for null before reading them.
	 */
	private Map<String, String>  scriptCharsetMap;
	private Map<String, Integer> scriptTabMap;
	private Map<String, String>  scriptSeparatorMap;
	private HashMap<String, String> supportFiles;
    private HashMap<String, ArrayList<String>> inputFilesNodes;
    private HashMap<String, Integer> outputTailMap;
	
	public Map<String, String> getOutFileNameList() {
		return outFileNameList;
	}

	public void setOutFileNameList(Map<String, String> outFileNameList) {
		this.outFileNameList = outFileNameList;
	}

	public Map<String, String> getInFileNameList() {
		return inFileNameList;
	}

	public void setInFileNameList(Map<String, String> inFileNameList) {
		this.inFileNameList = inFileNameList;
	}

	public Map<String, String> getInputCharsetList() {
		return inputCharsetList;
	}

	public void setInputCharsetList(Map<String, String> inputCharsetList) {
		this.inputCharsetList = inputCharsetList;
	}

	public Map<String, String> getOutputCharsetList() {
		return outputCharsetList;
	}

	public void setOutputCharsetList(Map<String, String> outputCharsetList) {
		this.outputCharsetList = outputCharsetList;
	}

	public Map<String, Integer> getInputTabList() {
		return inputTabList;
	}

	public void setInputTabList(Map<String, Integer> inputTabList) {
		this.inputTabList = inputTabList;
	}

	public Map<String, Integer> getOutputTabList() {
		return outputTabList;
	}

	public void setOutputTabList(Map<String, Integer> outputTabList) {
		this.outputTabList = outputTabList;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getTermination() {
		return termination;
	}

	public void setTermination(String termination) {
		this.termination = termination;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeDescriptor() {
		return nodeDescriptor;
	}

	/**
	 * Stores into nodeDescriptor, which getNodeDescriptor returns; the separate description field
	 * is set only by setDescription.
	 */
	public void setNodeDescription(String nodeDescriptor) {
		this.nodeDescriptor = nodeDescriptor;
	}
	
    /**
     * Covers name, descriptor, icon, user data directory, the input and output file maps and both
     * rule collections. Charsets, tabs, script maps, support files, tail values and the
     * description are left out. Null fields print as "null", and maps and lists use their own
     * toString.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(500);

        buffer.append("NODE NAME: ");
        buffer.append(getNodeName());

        buffer.append("\nDESCRIPTOR: ");
        buffer.append(getNodeDescriptor());

        buffer.append("\nICON: ");
        buffer.append(getIconFile());

        buffer.append("\nusrDataDir: ");
        buffer.append(usrDataDir);

        buffer.append("\ninFileNameList: ");
        buffer.append(inFileNameList);
        
        buffer.append("\noutFileNameList: ");
        buffer.append(outFileNameList);
                
        buffer.append("\ninputReplaceRulesMap: ");
        buffer.append(inputReplaceRules);

        buffer.append("\noutputMiningRulesMap: ");
        buffer.append(outputMiningRulesMap);

        // The buffer starts at a capacity of 500 and grows for long maps; trimToSize only shrinks
        // it before it is copied into the returned string.
        buffer.trimToSize();

        return buffer.toString();
    } // toString()

    /**
     * @param usrDataDir the usrDataDir to set
     */
    public void setUsrDataDir(File usrDataDir) {
        // Stored as given; nothing here checks that the directory exists.
        this.usrDataDir = usrDataDir;
    }

    /**
     * @return the usrDataDir
     */
    public File getUsrDataDir() {
        return usrDataDir;
    }
    

	/**
	 * @param iconFile the iconFile to set
	 */
	public void setIconFile(File iconFile) {
		this.iconFile = iconFile;
	}

	/**
	 * @return the iconFile
	 */
	public File getIconFile() {
		return iconFile;
	}

	/**
	 * @param inputReplaceRules the inputReplaceRules to set
	 */
	public void setInputReplaceRules(ArrayList<EasyDriverReplaceRuleListPort> inputReplaceRules) {
		// Replaces the list reference, so the empty default list is discarded and later changes to
		// the caller's list show through this bean.
		this.inputReplaceRules = inputReplaceRules;
	}

	/**
	 * @return the inputReplaceRules
	 */
	public ArrayList<EasyDriverReplaceRuleListPort> getInputReplaceRules() {
		return inputReplaceRules;
	}

	/**
	 * @param outputMiningRulesMap the outputMiningRulesMap to set
	 */
	public void setOutputMiningRulesMap(HashMap<String, ArrayList<EasyDriverMiningRulePort>> outputMiningRulesMap) {
		this.outputMiningRulesMap = outputMiningRulesMap;
	}

	/**
	 * @return the outputMiningRulesMap
	 */
	public HashMap<String, ArrayList<EasyDriverMiningRulePort>> getOutputMiningRulesMap() {
		return outputMiningRulesMap;
	}

	/**
	 * @param outputTailMap the outputTailMap to set
	 */
	public void setOutputTailMap(HashMap<String, Integer> outputTailMap) {
		this.outputTailMap = outputTailMap;
	}

	/**
	 * @return the outputTailMap
	 */
	public HashMap<String, Integer> getOutputTailMap() {
		return outputTailMap;
	}
	
	public Map<String, String> getScriptCharsetMap() {
		return scriptCharsetMap;
	}
	
	public void setScriptCharsetMap(Map<String, String> scriptCharsetMap) {
		this.scriptCharsetMap = scriptCharsetMap;
	}
	
	public Map<String, Integer> getScriptTabMap() {
		return scriptTabMap;
	}
	
	public void setScriptTabMap(Map<String, Integer> scriptTabMap) {
		this.scriptTabMap = scriptTabMap;
	}

	public Map<String, String> getScriptSeparatorMap() {
		return scriptSeparatorMap;
	}
	
	public void setScriptSeparatorMap(Map<String, String> scriptSeparatorMap) {
		this.scriptSeparatorMap = scriptSeparatorMap;
	}

	public void setSupportFiles(HashMap<String, String> supportFiles) {
		this.supportFiles = supportFiles;
	}

	public HashMap<String, String> getSupportFiles() {
		return supportFiles;
	}

	public void setInputFilesNodes(HashMap<String, ArrayList<String>> inputFilesNodes) {
		this.inputFilesNodes = inputFilesNodes;
	}

	public HashMap<String, ArrayList<String>> getInputFilesNodes() {
		return inputFilesNodes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	} 
    
	}
