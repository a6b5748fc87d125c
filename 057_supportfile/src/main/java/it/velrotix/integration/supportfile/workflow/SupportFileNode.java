/*
 * Workflow node that holds an ordered, duplicate-free set of support file paths, which the job
 * copies. The paths come from SUPPORT_FILE child elements when the node is read from XML, or from
 * the setters the editor uses. toXMLElement writes them back as the same kind of child. validate
 * requires outgoing edges and at least one path, and it warns about paths missing on disk. The
 * node accepts no data on either side and has no main input connector. Its file names, icons and
 * HTML description are all built from the same set.
 */
package it.velrotix.integration.supportfile.workflow;

import it.velrotix.integration.supportfile.workflow.library.SupportFileNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.logic.ProcIntLogicValidator;
import it.velrotix.workflow.Connector;
import it.velrotix.workflow.ConnectorType;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

public class SupportFileNode extends FileNode {

    public static final ImageIcon ICON16 = SupportFileNodeManager.getIcon("supportfile.icon.16");
    public static final ImageIcon ICON24 = SupportFileNodeManager.getIcon("supportfile.icon.24");
    public static final ImageIcon ICON36 = SupportFileNodeManager.getIcon("supportfile.icon.36");
    public static final ImageIcon ICON48 = SupportFileNodeManager.getIcon("supportfile.icon.48");

    public static final String SUPPORT_TAG = "SUPPORT_FILE";
    public static final String FNAME_ATTR = "filename";
    public static final String FNAME_OLD_ATTR = "fileName";
    private static final String NO_SUPPORT_FILES =
            SupportFileNodeManager.getString("supportfile.error.no.support.file.def");
    private static final String MISSING_SUPPORT_FILE =
            SupportFileNodeManager.getString("supportfile.error.missing.file");
    
    public static final String PREFIX = "SupportFile";
    /**
     * LinkedHashSet keeps insertion order for copying, saving and display, and silently drops a
     * path added a second time.
     */
    private final LinkedHashSet<String> supportFiles = new LinkedHashSet<String>();

    public SupportFileNode(WorkflowGeometry workflowGeometry,
                           int subsystem,
                           int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
    }

    public SupportFileNode(WorkflowGeometry workflowGeometry,
                           XMLElement nodeElement)  throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        Enumeration<?> children = nodeElement.enumerateChildren();
        while (children.hasMoreElements()) {
            final XMLElement child = (XMLElement) children.nextElement();
            // The tag match ignores case; children with any other tag are skipped.
            if (SUPPORT_TAG.equalsIgnoreCase(child.getName())) {
                // FNAME_ATTR wins and FNAME_OLD_ATTR is read only when it is absent; if both are
                // missing, the whole node fails to load.
                String fileName = child.getStringAttribute(FNAME_ATTR,
                        child.getStringAttribute(FNAME_OLD_ATTR));
                if (fileName == null) {
                    throw new IllegalArgumentException("Undefined attributes in XML description for support file");
                }
                supportFiles.add(fileName);
            }
        }
    }

    public double getIndex() {
        return 90;
    }

    public ArrayList<String> getSupportFiles() {
        // Returns a new list, so callers that change it do not alter the node's set.
        return new ArrayList<String>(supportFiles);
    }
    
    /**
     * Keeps only the last name element of each path in set order, e.g. /data/ref/table.csv gives
     * table.csv.
     */
    public ArrayList<String> getDesignFiles() {
        ArrayList<String> supportDesignFiles = new ArrayList<String>();
        for (String file: supportFiles) {
            supportDesignFiles.add(new File(file).getName());
        }
        return supportDesignFiles;
    }

    /**
     * Replaces the whole set rather than adding to it; duplicates in files collapse into one entry
     * before invalidate runs.
     */
    public void setSupportFiles(Collection<String> files) {
        supportFiles.clear();
        supportFiles.addAll(files);
        invalidate();
    }

    /**
     * Same as the Collection overload, but each element becomes a path through toString, so the
     * editor can pass list contents that mix String and File entries.
     */
    public void setSupportFiles(Object[] files) {
        supportFiles.clear();
        for (Object file : files) {
            supportFiles.add(file.toString());
        }
        invalidate();
    }

    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        for (String file : supportFiles) {
            XMLElement child = new XMLElement();
            child.setName(SUPPORT_TAG);
            // Only FNAME_ATTR is written, so a node loaded through FNAME_OLD_ATTR is saved under
            // FNAME_ATTR.
            child.setStringAttribute(FNAME_ATTR, file);
            nodeElement.addChild(child);
        }
        return nodeElement;
    }

    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        if (numberOfOutEdges() == 0) {
            validator.addLogicError(ProcIntLogicValidator.MISSING_OUTPUT_CONNECTIONS, this);
        }
        // Having no paths is an error, while a path absent on disk is only a warning; relative
        // paths are checked against the process working directory.
        if (supportFiles.size() == 0) {
            validator.addLogicError(NO_SUPPORT_FILES, this);
        } else {
            for (String file : supportFiles) {
                if (!new File(file).exists()) {
                    validator.addLogicWarning(MISSING_SUPPORT_FILE + ": " + file, this);
                }
            }
        }
    }

    /**
     * Rejects every input data connection, whatever the source node or type.
     */
    public boolean acceptInputData(DataNode node, Connector connector, Class<?> dataType) {
        return false;
    }

    public boolean acceptOutputData(DataNode dataNode, Connector connector, Class<?> dataType) {
        return false;
    }

    /**
     * Gives the same names as getDesignFiles, but as an array sized exactly to the set.
     */
    public String[] getFileNames() {
        String[] fileNames = new String[supportFiles.size()];
        int index = 0;
        for (String file : supportFiles) {
            fileNames[index++] = new File(file).getName();
        }
        return fileNames;
    }

    /**
     * Sizes other than the four listed fall back to the 24 icon, e.g. 32 returns ICON24.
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
            default:
                return ICON24;
        }
    }

    /**
     * No main input connector, matching acceptInputData refusing all input.
     */
    protected Connector createMainInputConnector() {
        return null;
    }

    protected Connector createMainOutputConnector() {
        return new Connector(this, false, 2, 1, Integer.MAX_VALUE,
                             DATA_OUTPUT_LABEL, "", ConnectorType.DATA_TYPE);
    }

    /**
     * Returns null when there is neither a non-empty description nor any path.
     */
    public String getHTMLDescription() {
        String result = null;
        if ((getDescription() != null && getDescription().length() > 0) || supportFiles.size() > 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<html><body>");
            if (getDescription() != null && getDescription().length() > 0) {
                buffer.append(getDescription());
            }
            if (supportFiles.size() > 0) {
                buffer.append("<ul>");
                int i = 0;
                // Trace with 7 paths: after the fifth, i is 5 and 6 < 7, so five are listed plus
                // "[2 more files]". With 6 paths, 6 < 6 fails and all six are listed.
                for (String file : supportFiles) {
                    buffer.append("<li>");
                    buffer.append(file);
                    buffer.append("</li>");
                    // after five entries, summarize the remaining files in one line
                    if (++i >= 5 && (i + 1) < supportFiles.size()) {
                        buffer.append("<li>");
                        buffer.append("[" + (supportFiles.size() - i) + " more files]");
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

}
