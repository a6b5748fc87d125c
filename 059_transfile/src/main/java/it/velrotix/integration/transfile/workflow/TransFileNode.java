/*
 * Describes a workflow node that lists files to carry from the upstream job's directory into its
 * own, each marked as copy or move, together with shared Ant copy options such as base directory,
 * verbose, flatten and timestamp handling. The node is built either from grid coordinates with
 * defaults or from an XML element, and toXMLElement writes the same attribute names back so a
 * saved node loads again with the same settings. validate reports a logic error when no files are
 * listed. The node refuses both input and output data, and getHTMLDescription builds a short HTML
 * summary that lists at most five files before a "more files" line.
 */
package it.velrotix.integration.transfile.workflow;

import it.velrotix.integration.transfile.workflow.library.TransFileNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.PreProcessFileNode;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class TransFileNode extends FileNode implements PreProcessFileNode {

    // ============
    // == Static ==
    // ============

    public static TransFileNode cast(Object object) throws ClassCastException {
        // Uses Class.cast, so a null argument comes back as null and an object of another type
        // throws ClassCastException.
        return TransFileNode.class.cast(object);
    }
    public static final ImageIcon ICON16 = TransFileNodeManager.getIcon("transfile.icon.16");
    public static final ImageIcon ICON24 = TransFileNodeManager.getIcon("transfile.icon.24");
    public static final ImageIcon ICON36 = TransFileNodeManager.getIcon("transfile.icon.36");
    public static final ImageIcon ICON48 = TransFileNodeManager.getIcon("transfile.icon.48");
    /**
     * These attribute names are read in the XML constructor and written in toXMLElement, so
     * renaming one changes the stored format in both directions.
     */
    public static final String BASE_DIR_ATTR = "basedir";
    
    // An entry for each File to transfer:
    public static final String TRANSFER_TAG = "TRANSFER_FILE";
    public static final String FNAME_ATTR = "fileName";
    public static final String MOVE_ATTR = "move";
    
    // @see org.apache.tools.ant.taskdefs.Copy
    public static final String VERBOSE_ATTR = "verbose";
    public static final String PRESERVE_LAST_MODIFIED_ATTR = "preservelastmodified";
    public static final String INCLUDE_EMPTY_DIRS_ATTR = "includeemptydirs";
    public static final String FLATTEN_ATTR = "flatten";
    
    // Custom error messages:
    private static final String NO_TRANSFER_FILES = TransFileNodeManager.getString("transfile.error.no.transfer.file.def");
    
    // Misc
    public static final String PREFIX = "TransFile";
    public static final String DEFAULT_BASE_DIR = ".";
    /**
     * Used as field initialisers and again as fallbacks when an XML attribute is absent, so a node
     * built from coordinates and one loaded without attributes end up with the same options.
     */
    public static final boolean DEFAULT_VERBOSE = true;
    public static final boolean DEFAULT_PRESERVE_LAST_MODIFIED = true;
    public static final boolean DEFAULT_INCLUDE_EMPTY_DIRS = true;
    public static final boolean DEFAULT_FLATTEN = false;
    
    // ================
    // == Attributes ==
    // ================
    
    // List of files to transfer
    private final ArrayList<TransferFile> transferFiles = new ArrayList<TransferFile>();
    
    // Default source base dir
    private String baseDir = DEFAULT_BASE_DIR;
    
    /**
     * Each of these options is passed unchanged to the Copy or Move task that the transfer job
     * builds.
     */
    private boolean verbose = DEFAULT_VERBOSE;
    private boolean preserveLastModified = DEFAULT_PRESERVE_LAST_MODIFIED;
    private boolean includeEmptyDirs = DEFAULT_INCLUDE_EMPTY_DIRS;
    private boolean flatten = DEFAULT_FLATTEN;

    // ===================
    // == Public Method ==
    // ===================

    public TransFileNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        // Starts with no transfer files, so validate will report an error until files are set.
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    /**
     * Children whose tag is not TRANSFER_FILE (compared ignoring case) are skipped; a transfer
     * entry with no file name aborts the whole load with IllegalArgumentException.
     */
    public TransFileNode(WorkflowGeometry workflowGeometry, XMLElement e) throws IllegalArgumentException {
        super(workflowGeometry, e);
        
        // Load all single file transfers definitions
        Enumeration<?> children = e.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement child = (XMLElement) children.nextElement();
            if (TRANSFER_TAG.equalsIgnoreCase(child.getName())) {
                String fileName = child.getStringAttribute(FNAME_ATTR);
                if (fileName == null) {
                    // Verify backward compatibility with lower case attr. name
                    fileName = child.getStringAttribute(FNAME_ATTR.toLowerCase());
                    if (fileName == null) {
                        throw new IllegalArgumentException("Undefined attributes in XML description for transfer file");
                    }
                }
                // An entry without a move attribute is treated as a copy.
                boolean move = child.getBooleanAttribute(MOVE_ATTR, false);
                TransferFile transferFile = new TransferFile(fileName, move);
                this.transferFiles.add(transferFile);
            }
        }
        // A missing basedir keeps the current value, which is DEFAULT_BASE_DIR, that is the
        // upstream job directory itself.
        this.baseDir = e.getStringAttribute(BASE_DIR_ATTR, this.baseDir);
        this.verbose = e.getBooleanAttribute(VERBOSE_ATTR, DEFAULT_VERBOSE);
        this.preserveLastModified = e.getBooleanAttribute(PRESERVE_LAST_MODIFIED_ATTR, DEFAULT_PRESERVE_LAST_MODIFIED);
        this.includeEmptyDirs = e.getBooleanAttribute(INCLUDE_EMPTY_DIRS_ATTR, DEFAULT_INCLUDE_EMPTY_DIRS);
        this.flatten = e.getBooleanAttribute(FLATTEN_ATTR, DEFAULT_FLATTEN);
    }

    @Override
    public double getIndex() {
        return 80.0;
    }

    public ArrayList<TransferFile> getTransferFiles() {
        // Returns a new list, so callers can change it without touching the node; the TransferFile
        // entries themselves are shared.
        return new ArrayList<TransferFile>(this.transferFiles);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<String> getDesignFiles() {
        // Lists the file names in their configured order, the same names that getFileNames returns
        // as an array.
        ArrayList<String> designFiles = new ArrayList<String>();
        for (TransferFile transferFile : this.transferFiles) {
            designFiles.add(transferFile.getFileName());
        }
        return designFiles;
    }
    
    public void setTransferFiles(Collection<TransferFile> txFiles) {
        // Replaces the whole list instead of merging into it, then calls invalidate(); the array
        // overload below does the same.
        this.transferFiles.clear();
        this.transferFiles.addAll(txFiles);
        invalidate();
    }

    public void setTransferFiles(TransferFile[] fileNames) {
        this.transferFiles.clear();
        for (TransferFile transferFile : fileNames) {
            this.transferFiles.add(transferFile);
        }
        invalidate();
    }

    @Override
    public XMLElement toXMLElement() {
        // Starts from the FileNode element and adds the options and one TRANSFER_FILE child per
        // entry, always with the camel-case fileName attribute.
        XMLElement e = super.toXMLElement();

        e.setStringAttribute(BASE_DIR_ATTR, this.baseDir);
        e.setBooleanAttribute(VERBOSE_ATTR, this.verbose);
        e.setBooleanAttribute(PRESERVE_LAST_MODIFIED_ATTR, this.preserveLastModified);
        e.setBooleanAttribute(INCLUDE_EMPTY_DIRS_ATTR, this.includeEmptyDirs);
        e.setBooleanAttribute(FLATTEN_ATTR, this.flatten);
        
        for (TransferFile transferFile : this.transferFiles) {
            XMLElement file = new XMLElement();
            file.setName(TRANSFER_TAG);
            file.setStringAttribute(FNAME_ATTR, transferFile.getFileName());
            file.setBooleanAttribute(MOVE_ATTR, transferFile.isMove());
            e.addChild(file);
        }

        return e;
    }
    
    public void validate(LogicValidator validator)
    {
        super.validate(validator);
        // An empty file list is reported as a logic error on this node, after the checks done by
        // FileNode.
        if (this.transferFiles.size() == 0) {
            validator.addLogicError(NO_TRANSFER_FILES, this);
        }
    }

    public void setBaseDir(String baseDir) {
        // A null or empty value is stored as DEFAULT_BASE_DIR, so the base directory is never
        // empty.
        this.baseDir = (baseDir != null && !baseDir.isEmpty()) ? baseDir : DEFAULT_BASE_DIR;
    }
    
    public String getBaseDir() {
        return baseDir;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isFlatten() {
        return flatten;
    }

    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    public boolean isPreserveLastModified() {
        return preserveLastModified;
    }

    public void setPreserveLastModified(boolean preserveLastModified) {
        this.preserveLastModified = preserveLastModified;
    }

    public boolean isIncludeEmptyDirs() {
        return includeEmptyDirs;
    }

    public void setIncludeEmptyDirs(boolean includeEmptyDirs) {
        this.includeEmptyDirs = includeEmptyDirs;
    }

    @Override
    public boolean acceptOutputData(DataNode s, Connector startConnector, Class<?> dataType) {
        // Always false, so no data connection is accepted in either direction.
        return false;
    }

    @Override
    public boolean acceptInputData(DataNode s, Connector startConnector, Class<?> dataType) {
        return false;
    }
    
    @Override
    public String[] getFileNames() {
        String[] fileNames = new String[this.transferFiles.size()];
        for (int i=0; i<this.transferFiles.size(); i++) {
            fileNames[i] = this.transferFiles.get(i).getFileName();
        }
        return fileNames;
    }

    @Override
    public ImageIcon getIcon(int size) {
        // Sizes other than 16, 24, 36 and 48 fall through to the 24-pixel icon.
        switch (size) {
            case 16:
                return ICON16;
            case 24:
                return ICON24;
            case 36:
                return ICON36;
            case 48:
                return ICON48;
        }
        return ICON24;
    }

    @Override
    protected Connector createMainInputConnector() {
        return new Connector(this, true, 0, 1, 1, DATA_INPUT_LABEL, "", ConnectorType.DATA_TYPE);
    }

    @Override
    protected Connector createMainOutputConnector() {
        return new Connector(this, false, 2, 1, Integer.MAX_VALUE, DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
    }
    
    public String getHTMLDescription() {
        String result = null;

        // Returns null when there is neither a description nor a file, so no empty HTML is
        // produced.
        if ((getDescription() != null && getDescription().length() > 0) || (transferFiles.size() > 0)) {
            StringBuffer buf = new StringBuffer();
            
            buf.append("<html><body>");
            
            if (getDescription() != null && getDescription().length() > 0) {
                buf.append(getDescription());
            }
            
            if (transferFiles.size() > 0) {
                buf.append("<ul>");
                int i = 0;
                for (TransferFile transferFile : transferFiles) {
                    buf.append("<li>");
                    buf.append(transferFile.getFileName());
                    if (transferFile.isMove()) {
                        buf.append("(move)");
                    }
                    buf.append("</li>");
                    
                    // Limit the number of displayed files to 5:
                    if (++i >= 5) {
                        // For example with 7 files, after the fifth entry i is 5 and 6 < 7, so "[2
                        // more files]" is appended and the loop stops; with 6 files the test fails
                        // and all six are listed.
                        if ((i+1) < transferFiles.size()) {
                            buf.append("<li>");
                            buf.append("[" + (transferFiles.size()-i) + " more files]");
                            buf.append("</li>");
                            break;
                        }
                    }
                }
                buf.append("</ul>");
            }
            
            buf.append("</body></html>");
            result = buf.toString();
        }

        return result;
    }
    
    /**
     * Holds one include pattern and whether it is moved or copied; instances are mutable and are
     * shared by the lists that getTransferFiles returns.
     */
    public static class TransferFile implements Serializable {
        
        private String fileName;
        private boolean move;
        
        public TransferFile(String fileName, boolean move) {
            this.fileName = fileName;
            this.move = move;
        }
        
        public String getFileName() {
            return this.fileName;
        }
        
        public boolean isMove() {
            return this.move;
        }
        
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        
        public void setMove(boolean move) {
            this.move = move;
        }
    }
}
