/*
 * A workflow node standing for the project design files kept in a "projectfiles" folder under the
 * workflow's user data directory. It has only an output connector and refuses every data
 * connection. getFileSet creates that folder if it is missing and returns an Ant FileSet matching
 * every file beneath it. The listing, validation, file-name and HTML description methods each scan
 * the disk again through a new FileSet. The verbose flag is stored as an XML attribute, read back
 * by the XML constructor, and used by ProjectFileJob for the verbosity of its Ant tasks.
 */
package it.velrotix.integration.projectfile.workflow;

import it.velrotix.integration.projectfile.workflow.library.ProjectFileNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

public class ProjectFileNode extends FileNode {

    /**
     * One icon per supported size; getIcon picks among them.
     */
    public static final ImageIcon ICON16 = ProjectFileNodeManager.getIcon("projectfile.icon.16");
    public static final ImageIcon ICON24 = ProjectFileNodeManager.getIcon("projectfile.icon.24");
    public static final ImageIcon ICON36 = ProjectFileNodeManager.getIcon("projectfile.icon.36");
    public static final ImageIcon ICON48 = ProjectFileNodeManager.getIcon("projectfile.icon.48");

    /**
     * Used for new nodes and for XML that lacks the verbose attribute.
     */
    private static final boolean DEFAULT_VERBOSE = true;
    public static final String VERBOSE_ATTR = "verbose";
    private static final String NO_PROJECT_FILES = ProjectFileNodeManager.getString("projectfile.error.no.project.file.def");

    private static final String PROJECT_FILES_DIR = "projectfiles";
    private boolean verbose = DEFAULT_VERBOSE;

    public static final String PREFIX = "ProjectFile";

    public ProjectFileNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);

    }

    public ProjectFileNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);

        // A missing attribute gives DEFAULT_VERBOSE, so older node XML loads as verbose.
        verbose = nodeElement.getBooleanAttribute(VERBOSE_ATTR, DEFAULT_VERBOSE);

    }

    public XMLElement toXMLElement() {
        XMLElement nodeXML = super.toXMLElement();

        nodeXML.setBooleanAttribute(VERBOSE_ATTR, verbose);

        return nodeXML;
    }

    public double getIndex() {
        return 90.0;
    }

    /**
     * Paths are relative to the project files directory, for example "sub/a.txt". Each call scans
     * the disk and may create the directory.
     */
    public ArrayList<String> getDesignFiles() {
        DirectoryScanner scanner = getFileSet(new Project()).getDirectoryScanner();
        ArrayList<String> projectDesignFiles = new ArrayList<String>(scanner.getIncludedFilesCount());
        for (String file : scanner.getIncludedFiles()) {
            projectDesignFiles.add(file);
        }
        return projectDesignFiles;
    }

    /**
     * On top of the base checks, this requires at least one outgoing edge and at least one file on
     * disk.
     */
    public void validate(LogicValidator validator) {

        super.validate(validator);

        // at least one outgoing connection is required
        if (this.numberOfOutEdges() == 0) {
            validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS, this);
        }

        // there must be at least one project design file
        DirectoryScanner scanner = getFileSet(new Project()).getDirectoryScanner();
        if (scanner.getIncludedFilesCount() == 0) {
            validator.addLogicError(NO_PROJECT_FILES, this);
        }

    }


    /**
     * Refuses every incoming data connection; this goes with the null main input connector.
     */
    public boolean acceptInputData(DataNode node, Connector connector,
                                   Class<?> dataType) {
        return false;
    }

    /**
     * Refuses outgoing data connections as well.
     */
    public boolean acceptOutputData(DataNode dataNode, Connector connector, Class<?> dataType) {
        return false;
    }

    /**
     * Only base names are returned, so "a/x.txt" and "b/x.txt" both give "x.txt".
     */
    public String[] getFileNames() {
        DirectoryScanner scanner = getFileSet(new Project()).getDirectoryScanner();
        String[] fileNames = new String[scanner.getIncludedFilesCount()];
        int index = 0;
        for (String file : scanner.getIncludedFiles()) {
            fileNames[index++] = new File(file).getName();
        }
        return fileNames;
    }

    /**
     * Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
     */
    public ImageIcon getIcon(int iconSize) {
        switch (iconSize) {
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

    protected Connector createMainInputConnector() {
        // With no input connector, the node can only act as a source.
        return null; // no input available
    }

    protected Connector createMainOutputConnector() {
        return new Connector(this, false, 2, 1,
                Integer.MAX_VALUE, DATA_OUTPUT_LABEL, "",
                ConnectorType.DATA_TYPE);
    }

    /**
     * Returns null when there is neither a description nor any file; otherwise it returns HTML
     * with the description followed by a file list.
     */
    public String getHTMLDescription() {
        String result = null;

        FileSet fileSet = getFileSet(new Project());
        DirectoryScanner scanner = fileSet.getDirectoryScanner();

        if ((getDescription() != null && getDescription().length() > 0)
                || scanner.getIncludedFilesCount() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<html><body>");

            // add custom description if available
            if (getDescription() != null && getDescription().length() > 0) {
                buffer.append(getDescription());
            }

            if (scanner.getIncludedFilesCount() > 0) {
                buffer.append("<ul>");

                int i = 0;
                for (String file : scanner.getIncludedFiles()) {
                    buffer.append("<li>");
                    buffer.append(file);
                    buffer.append("</li>");

                    // if more than 5 elements in the list, just show the
                    // first 5 plus a 'more items' message

                    if ((++i >= 5) && (i + 1) < scanner.getIncludedFilesCount()) {
                        buffer.append("<li>");
                        buffer.append("[" + (scanner.getIncludedFilesCount() - i)
                                + " more files]");
                        buffer.append("</li>");
                        break;
                    }

                }

                buffer.append("</ul>");
            }

            buffer.append("</body></html>");
            result = buffer.toString();
        }

        return result;
    }

    public File getProjectFilesDir() {
        // Only builds the path; getFileSet is what creates the directory.
        return new File(getUsrDataDir(), PROJECT_FILES_DIR);
    }

    public FileSet getFileSet(Project project) {

        // create directory for project files in workflow usr directory
        File projectFilesDir = getProjectFilesDir();
        // A failed mkdirs is only logged, and a FileSet is still returned for the missing
        // directory.
        if (!projectFilesDir.exists() && !projectFilesDir.mkdirs()) {
            Logger.getLogger(this.getClass().getPackage().getName()).severe(
                    "Cannot create directory: " + projectFilesDir);
        }

        FileSet fileSet = new FileSet();
        // Callers pass a new Project each time, which this FileSet uses as its Ant context.
        fileSet.setProject(project);
        fileSet.setDir(projectFilesDir);
        // Matches every file at any depth below the directory.
        fileSet.setIncludes("**/*");

        return fileSet;

    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

}
