/*
 * Models a workflow node backed by a template file named inputFile in the node's user data
 * directory. Along with it, the node keeps a set of inserted variable names, a charset, a line
 * termination and an optional design file name. The XML constructor and toXMLElement read and
 * write these settings, so a node survives a save and reload. validate checks that the template is
 * present, that the charset is usable, and that every data node wired into connector 0 has
 * matching tags. It also reports any tag left without a data node.
 */
package it.velrotix.integration.inputfile.workflow;

import it.velrotix.integration.inputfile.workflow.library.InputFileNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.LineSeparator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

@SuppressWarnings("serial")
public class InputFileNode extends FileNode {

  public static final ImageIcon ICON16 = InputFileNodeManager.getIcon("inputfile.icon.16");
  public static final ImageIcon ICON24 = InputFileNodeManager.getIcon("inputfile.icon.24");
  public static final ImageIcon ICON36 = InputFileNodeManager.getIcon("inputfile.icon.36");
  public static final ImageIcon ICON48 = InputFileNodeManager.getIcon("inputfile.icon.48");

  /**
   * These messages are passed to the LogicValidator; most are followed by ": " and the offending
   * variable, tag or charset name.
   */
  private static final String MISSING_TEMPLATE_FILE = InputFileNodeManager.getString("inputfile.error.missing.template.file");
  private static final String CHARSET_NOT_SUPPORTED = InputFileNodeManager.getString("inputfile.error.unsupported.charset"); 
  private static final String ILLEGAL_CHARSET = InputFileNodeManager.getString("inputfile.error.illegal.charset"); 

  private static final String UNSUPPORTED_DATA_NODE = InputFileNodeManager.getString("inputfile.error.unsupported.data.node");
  private static final String MISSING_TAG_FOR_VARIABLE = InputFileNodeManager.getString("inputfile.error.missing.tag.for.variable");
  private static final String UNMATCHED_TAG = InputFileNodeManager.getString("inputfile.error.unmatched.tag");
  private static final String UNKNOWN_SIZE_FOR_VECTOR = InputFileNodeManager.getString("inputfile.error.unknown.size");
  
  /**
   * Child element name for each inserted variable. It is compared case-insensitively when read
   * back and written exactly as given.
   */
  private static final String INSERTED_VAR_TAG = "INSVAR";
  private static final String CHARSET_ATTR = "charset";
  private static final String TERMINATION_ATTR = "termination";
  private static final String FILE_NAME_ATTR = "filename";
  
  private static final String PREFIX = "InputFile";
  private static final String INPUTFILE_SCRIPT_NAME = "inputFile";
  private static final String US_ASCII = "US-ASCII";
  
  /**
   * Tag names that reportMismatches must pair with connected data nodes. The set rejects
   * duplicates, and its iteration order, hence the XML child order, is not fixed.
   */
  private final HashSet<String> insertedVariables = new HashSet<String>();
  private String charset = US_ASCII;
  /**
   * The default comes from the running JVM's line.separator, so a new node inherits the platform
   * convention.
   */
  private LineSeparator termination = LineSeparator.getLineSeparator(System.getProperty("line.separator"));
  private String fileName;
    
  public InputFileNode(WorkflowGeometry workflow, int level, int x, int y) {
    super(workflow, PREFIX, level, x, y);
  }
  
  public InputFileNode(WorkflowGeometry workflow, XMLElement elm) 
                                   throws IllegalArgumentException {
	super(workflow, elm);
	XMLElement insVar;
	// Only INSVAR children are taken; any other child elements are left to the superclass
	// constructor.
	for (Enumeration<?> e = elm.enumerateChildren(); e.hasMoreElements();) {
	    insVar = (XMLElement) e.nextElement();
	    if (INSERTED_VAR_TAG.equalsIgnoreCase(insVar.getName()))
	      addInsertedVariable(insVar);
	}
	// A missing termination attribute keeps the platform default set at the field. A missing
	// charset falls back to US-ASCII without being checked, which is why validate checks it again.
	termination = elm.getEnumAttribute(LineSeparator.class, TERMINATION_ATTR, termination);
	charset = elm.getStringAttribute(CHARSET_ATTR);
	if (charset == null)
	   charset = US_ASCII;
	fileName = elm.getStringAttribute(FILE_NAME_ATTR);
  }

  public double getIndex() {
    return 40;
  }
  
  /**
   * Adding an existing name is a no-op. Only a real change invalidates the node.
   */
  public void addInsertedVariable(String varName){	
	if (!insertedVariables.contains(varName)){
	  insertedVariables.add(varName);	
	  // invalidate the node
	  invalidate();
	}
  }
  
  /**
   * Used only while loading from XML, so it does not invalidate. An INSVAR element without a name
   * attribute is skipped.
   */
  private void addInsertedVariable(XMLElement descr){
    String name = descr.getStringAttribute("name");
    if (name != null)
      insertedVariables.add(name);
  }
  
  public void clearInsertedVariables() {
	insertedVariables.clear();
	// invalidate the node
	invalidate();	
  }
  
  /**
   * The charset and termination are always written. The file name is written only when set, so a
   * reloaded node without one still falls back to getName().
   */
  public XMLElement toXMLElement() {
    XMLElement node = super.toXMLElement();
    XMLElement iv;
    for (String varName: insertedVariables) {
      iv = new XMLElement();
      iv.setName(INSERTED_VAR_TAG);
      iv.setStringAttribute("name", varName);
      node.addChild(iv);
    }
    node.setStringAttribute(CHARSET_ATTR,getCharset());
    node.setEnumAttribute(TERMINATION_ATTR,getTermination());
    if (fileName != null)
      node.setStringAttribute(FILE_NAME_ATTR, fileName);
 
    return node;
  }

  /**
   * Charset.isSupported throws IllegalCharsetNameException for a malformed name, and that is
   * turned into the ILLEGAL_CHARSET message. A well-formed name the JVM lacks gives
   * CHARSET_NOT_SUPPORTED. In both cases the old charset is kept.
   */
  public void setCharset(String charset) throws IllegalArgumentException{
    try {
      if (Charset.isSupported(charset))
        this.charset = charset;
      else
        throw new IllegalArgumentException(CHARSET_NOT_SUPPORTED);
    }
    catch (IllegalCharsetNameException e) {
      throw new IllegalArgumentException(ILLEGAL_CHARSET);
    }
		 
  }

  public String getCharset() {
    return charset;
  }
  
  public void setTermination(LineSeparator termination) {
     this.termination = termination;
  }

  public LineSeparator getTermination() {
    return termination;
  }

  public File getInputFile() {
    return new File(getUsrDataDir(), INPUTFILE_SCRIPT_NAME);
  }
  
  /** Retrieves the errors of this node. Subclasses overriding this method
   * must call super to retain the inherited errors.
   */
  public void validate(LogicValidator val) {
    super.validate(val);
	
    // the template file must exist and not be empty
    File template = getInputFile();
    // A missing file and a zero-length file are treated the same way.
    if ( !template.exists() || template.length() <= 0 ) {
      val.addLogicError(MISSING_TEMPLATE_FILE, this);
    }
        
    try {
      if (!Charset.isSupported(charset))
        val.addLogicError(CHARSET_NOT_SUPPORTED + ": " + charset, this);
    }
    catch (IllegalCharsetNameException e) {
      val.addLogicError(ILLEGAL_CHARSET + ": " + charset, this);
    }

    reportMismatches(val);

  }
  
  protected void reportMismatches(LogicValidator val){
	  
    // Works on a copy of the tag set, so whatever survives the matching below is exactly the set
    // of unmatched tags.
    ArrayList<Node> connectedNodes = getInNodes(getConnector(0));
    Integer l;
    HashSet<String> nonMatchingTags = new HashSet<String>(insertedVariables);    
    DataNode dataNode;
    for (Node anotherNode: connectedNodes){
      if (anotherNode instanceof DataNode){
        dataNode = (DataNode)anotherNode;
        // scalar data node can be matched only with a single simple tag
        if (dataNode.getDataType() == Double.class){
          if (!nonMatchingTags.remove(dataNode.getName()))
            val.addLogicError(MISSING_TAG_FOR_VARIABLE + ": "+dataNode.getName(), this);
        }
        // vector data node is matched with one or more tags with index (i.e. [0])
        else if (dataNode.getDataType() == double[].class){
          // Vector data nodes use the size of their first dimension. A null size means the
          // elements cannot be enumerated, so the code only warns and drops every tag starting
          // with name + "[". That keeps those tags out of the unmatched errors; for example, tags
          // v[0] and v[7] both vanish for a vector v of unknown size.
          l = dataNode.getDimensionSize(0);
          if (l == null){
            val.addLogicWarning(UNKNOWN_SIZE_FOR_VECTOR + ": "+dataNode.getName(), this);
            for (Iterator<String> tags = nonMatchingTags.iterator(); tags.hasNext(); ){
              if (tags.next().startsWith(dataNode.getName()+"["))
                tags.remove();
            }
          }
          else {
            // The flag stays true only if none of the l element names was found among the tags.
            // Example: with l = 3 and no element tag present, one error names the whole vector.
            // With two of the three present, the third gives a single warning and no error.
            boolean anyElementMapped = true;
            ArrayList<String> elementmapping = new ArrayList<String>();
            for (int i=0; i<l; i++){
              if (!nonMatchingTags.remove(dataNode.getName(i)))
                elementmapping.add(MISSING_TAG_FOR_VARIABLE + ": "+dataNode.getName(i));
              else
                anyElementMapped = false;
            }
            if (anyElementMapped)
              val.addLogicError(MISSING_TAG_FOR_VARIABLE + ": "+dataNode.getName(), this);
            else {
              for(String m: elementmapping){
                val.addLogicWarning(m, this);
              }
            }

          }
        }
        else
          val.addLogicError(UNSUPPORTED_DATA_NODE + ": "+dataNode.getName(), this);
      }
    }
    
    // Each tag not claimed by any connected data node gives its own error.
    for (String elem: nonMatchingTags){
      // non matching tag exists
      val.addLogicError(UNMATCHED_TAG + ": "+elem, this);
    }
  }

  public boolean acceptOutputData(DataNode dataNode, Connector connector, Class<?> dataType) {
    // no other data can connect to the output.
    return false;
  }

  /**
   * Only scalars, or one-dimensional vectors whose size is known, may connect. This rules out in
   * advance the unknown-size case that reportMismatches can only warn about.
   */
  public boolean acceptInputData(DataNode dataNode, Connector connector, Class<?> dataType) {
    return  ( dataType == Double.class ||
              (dataType == double[].class && dataNode.getDimensionCount()==1 
                  && dataNode.getDimensionSize(0)!=null));
  }

  public ArrayList<String> getDesignFiles() {
	ArrayList<String> files = new ArrayList<String>();
	files.add(getFileName());
	  
	return files;
  }
  
  public String getFileName() {
	// A null or blank file name falls back to the node name, so getDesignFiles and getFileNames
	// always return exactly one entry.
	return (fileName == null || fileName.trim().length() <= 0)? getName() : fileName;
  }
  
  public void setFileName(String fileName) {
	this.fileName = fileName;  
  }
  
  public String[] getFileNames() {
    return new String[] { getFileName() }; 	
  }
  
  public ImageIcon getIcon(int level) {
    switch(level) {
    case 16:
      return ICON16;
    case 24:
      return ICON24;
    case 36:
      return ICON36;
    case 48:
      return ICON48;
    default:
      // Unrecognised sizes fall back to the 24-pixel icon.
      return ICON24;
    }
  }

  protected Connector createMainInputConnector() {
    return new Connector(this, true, 0, 0, Integer.MAX_VALUE, DATA_INPUT_LABEL,"", ConnectorType.DATA_TYPE);
  }

  protected Connector createMainOutputConnector() {
    return new Connector(this, false, 2, 1, Integer.MAX_VALUE, DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
  }

}
