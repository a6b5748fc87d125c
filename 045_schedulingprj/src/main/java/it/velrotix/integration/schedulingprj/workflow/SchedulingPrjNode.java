/*
 * Runs a nested project stored as a zip archive and keeps the project file URI, a run directory,
 * an inherit-log-level flag and a list of logic validation messages read from that archive. The
 * XML constructor restores these fields, and toXMLElement writes the same attributes back.
 * validate checks the variable names on data-node connections, then opens the archive to confirm
 * that its geometry and batch metadata exist and repeats the stored messages. Scheduler settings
 * are kept as an XML file in the node's user data directory, and recursivelyVerifyLicense can let
 * them override the archive's batch settings while it builds a license tree from the nested
 * geometry.
 */
package it.velrotix.integration.schedulingprj.workflow;

import it.velrotix.frontier.batch.FrontierBatchLog;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.schedulingprj.workflow.gui.swing.SchedulingPrjGNodeEditor;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.license.EngineLicenseTreeNode;
import it.velrotix.license.LicenseTreeNode;
import it.velrotix.procint.engine.EngineUtils;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.SubEngineNode;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManager;
import it.velrotix.procint.workflow.specialbehaviour.somoconnection.SomoConnectionManagerConfigurableNode;
import it.velrotix.util.IOUtils;
import it.velrotix.workflow.DefaultWorkflowGeometry;
import it.velrotix.workflow.NamePort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.WorkflowProjectManager;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;
import it.velrotix.workflow.logic.util.LogicValidationMessage;
import it.velrotix.workflow.logic.util.LogicValidationReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Node able to call another workflow
 * 
 */
public class SchedulingPrjNode extends SubEngineNode implements SomoConnectionManagerConfigurableNode {
    
    private static final long serialVersionUID = 1L;
    /**
     * Default node name, passed to the superclass by the position constructor.
     */
    public static final String PREFIX = SchedulingPrjNodeManager.getString("schedulingprj.default.node.name");
    public static final ImageIcon ICON16 = SchedulingPrjNodeManager.getIcon("schedulingprj.icon.16");
    public static final ImageIcon ICON24 = SchedulingPrjNodeManager.getIcon("schedulingprj.icon.24");
    public static final ImageIcon ICON36 = SchedulingPrjNodeManager.getIcon("schedulingprj.icon.36");
    public static final ImageIcon ICON48 = SchedulingPrjNodeManager.getIcon("schedulingprj.icon.48");
    
    /**
     * These attribute names are read by the XML constructor and written by toXMLElement, so
     * renaming them stops saved workflows from restoring these values.
     */
    public static final String PROJECT_FILE_ATTR = "prjfile";
    public static final String RUN_DIR_ATTR = "runDirectory";
    private static final String INHERIT_LOG_LEVEL_ATTR = "inherit_log_level";
    private static final String MISSING_VAR_NAME = SchedulingPrjNodeManager.getString("schedulingprj.error.missing.name.iovar");
    private static final String AMBIGUOUS_INPUT_VARIABLE_NAME = 
            SchedulingPrjNodeManager.getString("schedulingprj.error.ambiguous.input.variable.name");
    private static final String AMBIGUOUS_OUTPUT_VARIABLE_NAME = 
            SchedulingPrjNodeManager.getString("schedulingprj.error.ambiguous.output.variable.name");
    /**
     * File name inside getUsrDataDir that is shared by setSchedulerProperties,
     * getSchedulerProperties and getRunPreferencesFile.
     */
    private static final String RUN_PREFERENCES_XML_FILE = SchedulingPrjNodeManager.getString("schedulingprj.run.prefs.xml.file.name");
    private static final String PROJECT_VERSION_ERROR_OR_CORRUPTED =
            SchedulingPrjNodeManager.getString("schedulingprj.prj.version.error.or.corrupted");

    private final transient Logger LOGGER = Logger.getLogger(getClass().getPackage().getName());
    
    private URI projectFile;
    private URI runDir;
    /**
     * Messages loaded from the archive or replaced through updateLogicValidation; validate repeats
     * each one. The list starts empty, so no messages are repeated if nothing was loaded.
     */
    private ArrayList<LogicValidationMessage> errors = new ArrayList<LogicValidationMessage>();
    /**
     * Transient and not written by toXMLElement, so it must be set again through the setter.
     */
    private transient SomoConnectionManager somoConnectionManager;
    /**
     * Defaults to true, the same default the XML constructor uses when the attribute is absent.
     */
    private boolean inheritanceLogLevel = true;

    /**
     * @param engineGeometry engine geometry
     * @param subsystem subsystem
     * @param x x position
     * @param y y position 
     */
    public SchedulingPrjNode(final WorkflowGeometry engineGeometry, 
            final int subsystem, final int x, final int y) {
        super(engineGeometry, PREFIX, subsystem, x, y);
    }
    
    public SchedulingPrjNode(final WorkflowGeometry workflowGeometry, 
            final XMLElement nodeElement)
            throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        // A missing attribute yields true, matching the field default.
        inheritanceLogLevel = nodeElement.getBooleanAttribute(INHERIT_LOG_LEVEL_ATTR, true);
        final LogicValidationReader lv = new LogicValidationReader();
        // Without the attribute, projectFile stays null and errors stays the empty list.
        if (nodeElement.getStringAttribute(PROJECT_FILE_ATTR) != null) {
            projectFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(PROJECT_FILE_ATTR));
            try {
                // The URI is resolved through the node's URI handler, and stored messages are read
                // only when the resolved file is readable.
                if (getUriHandler().resolve(projectFile).canRead()) {
                    // The whole errors list is replaced by the reader's messages, not merged with
                    // them.
                    lv.importFromZip(getUriHandler().resolve(projectFile));
                    errors = lv.getErrorMessages();
                }
            } catch (Exception e) {
                // Any failure is only logged, so construction still finishes and errors keeps its
                // earlier value.
                LOGGER.log(Level.SEVERE, "Error while opening LogicValidation xml", e);
            }
        }
        if (nodeElement.getStringAttribute(RUN_DIR_ATTR) != null) {
            runDir = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(RUN_DIR_ATTR));
        }
    }
    
    @Override
    public void validate(final LogicValidator validator) {

        super.validate(validator);
        // Each data node on the other input connector must have a name at port index 1, keyed by
        // that node's id. A missing port or a blank name, for example "  ", which trims to length
        // 0, is reported as a missing name. The exact names "E" and "PI" are reported as
        // ambiguous.
        for (final Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                final NamePort stringPort = (NamePort) getPort(1, node.getIdObj());
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": " + node.getName(), this);
                } else if (stringPort.getName().equals("E") || stringPort.getName().equals("PI")) {
                    validator.addLogicError(AMBIGUOUS_INPUT_VARIABLE_NAME + ": " + stringPort.getName(), this);
                }
            }
        }
        // Same name checks for outputs, which read their names from port index 3.
        for (final Node node : getOutNodes(getOtherOutputConnector())) {
            if (node instanceof DataNode) {
                final NamePort stringPort = (NamePort) getPort(3, node.getIdObj());
                if (stringPort == null || stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(MISSING_VAR_NAME + ": " + node.getName(), this);
                } else if (stringPort.getName().equals("E") || stringPort.getName().equals("PI")) {
                    validator.addLogicError(AMBIGUOUS_OUTPUT_VARIABLE_NAME + ": " + stringPort.getName(), this);
                }
            }
        }
        // The existence check reports its own error; the archive checks below run only when the
        // resolved file is readable.
        checkFileExistance(projectFile, validator, SchedulingPrjGNodeEditor.PROJECT_LABEL);
        if (getProjectFile() != null && getUriHandler().resolve(getProjectFile()).canRead()) {
            XMLElement batchXML = null;
            // workflowXML starts as an empty element and batchXML as null, so if extraction
            // throws, the check below finds no GEOMETRY or RUN child and reports the project as
            // corrupted.
            XMLElement workflowXML = new XMLElement();
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(getUriHandler().resolve(getProjectFile()));
                workflowXML = getXMLfromFile(zipFile, "workflow/metadata/geometry.xml");
                WorkflowProjectManager.WorkflowXMLCrypto workflowXMLCrypto = new WorkflowProjectManager.WorkflowXMLCrypto(
                        workflowXML);
                // Decryption happens before the GEOMETRY check, so the check sees the decrypted
                // content.
                workflowXMLCrypto.decryptGeometry();
                batchXML = getXMLfromFile(zipFile, "workflow/metadata/batch.xml");
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to extract geometry", e);
            } finally {
                // Closes the archive whether or not extraction succeeded.
                IOUtils.safeClose(zipFile);
            }
            // Any single missing piece produces one version-or-corruption error. For example, an
            // IOException while reading geometry.xml leaves batchXML null and triggers it.
            if (batchXML == null || batchXML.getChildByTagName("RUN") == null 
                    || workflowXML == null || workflowXML.getChildByTagName("GEOMETRY") == null) {
                validator.addLogicError(PROJECT_VERSION_ERROR_OR_CORRUPTED, this);
            }
            // Stored messages are reported against this node, each prefixed with its source node
            // name, as in "[Node1] message".
            for (final LogicValidationMessage message : errors) {
                validator.addLogicError("[" + message.getNodeName() + "] " + message.getMessage(), this);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see it.velrotix.workflow.Node#acceptInputData(java.lang.Class)
     */
    public boolean acceptInputData(final Class<?> dataType) {
        // Types are compared by exact class, so a subclass of an accepted type is refused. The
        // same five types are accepted for output.
        return dataType == Double.class || dataType == double[].class 
            || dataType == double[][].class
            || dataType == FrontierDesignDB.class
            || dataType == String.class;
    }

    /*
     * (non-Javadoc)
     * @see it.velrotix.workflow.Node#acceptOutputData(java.lang.Class)
     */
    public boolean acceptOutputData(final Class<?> dataType) {
        return dataType == Double.class || dataType == double[].class 
            || dataType == double[][].class
            || dataType == FrontierDesignDB.class
            || dataType == String.class;
    }

    /*
     * (non-Javadoc)
     * @see it.velrotix.workflow.Node#getIcon(int)
     */
    public ImageIcon getIcon(final int size) {
        // Any size other than 16, 24, 36 or 48 falls back to the 24-pixel icon.
        switch (size) {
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
    
    public URI getProjectFile() {
        return projectFile;
    }
    
    /**
     * Both setters call invalidate after storing the new value.
     */
    public void setProjectFile(URI projectFile) {
        this.projectFile = projectFile;
        invalidate();
    }
    
    public void setRunDir(URI runDir) {
        this.runDir = runDir;
        invalidate();
    }
    
    public URI getRunDir() {
        return runDir;
    }

    public XMLElement toXMLElement() {
        
        // Null projectFile or runDir values are left out, so reloading leaves them null. The
        // inherit flag is always written.
        final XMLElement nodeElement = super.toXMLElement();
        if (projectFile != null) {
            nodeElement.setStringAttribute(PROJECT_FILE_ATTR, projectFile.toString());
        }
        if (runDir != null) {
            nodeElement.setStringAttribute(RUN_DIR_ATTR, runDir.toString());
        }
        nodeElement.setBooleanAttribute(INHERIT_LOG_LEVEL_ATTR, inheritanceLogLevel);

        return nodeElement;
    }

    public void updateLogicValidation(final ArrayList<LogicValidationMessage> errors) {

        // Keeps the caller's list itself, not a copy, so later changes to that list show up in
        // validate.
        this.errors = errors;
        invalidate();
    }

    public void setSchedulerProperties(final XMLElement schedulerProperties) {

        // A null argument writes nothing and leaves any existing preferences file unchanged.
        if (schedulerProperties != null) {
            final File schedulingRunPreferences = new File(getUsrDataDir(), RUN_PREFERENCES_XML_FILE);
            FileWriter fw = null;
            try {
                // The directory is created before the writer opens the file, because FileWriter
                // cannot create missing parent directories.
                getUsrDataDir().mkdirs();
                fw = new FileWriter(schedulingRunPreferences);
                schedulingRunPreferences.createNewFile();
                schedulerProperties.write(fw);
                invalidate();
            } catch (Exception e) {
                Logger.getLogger(getClass().getPackage().getName())
                        .log(Level.SEVERE, "Cannot save DesignDB of node: " + getName(), e);
            } finally {
                IOUtils.safeClose(fw);
            }
        }
    }

    public File getRunPreferencesFile() {
        return new File(getUsrDataDir(), RUN_PREFERENCES_XML_FILE);
    }

    public XMLElement getSchedulerProperties() {

        // This method has three outcomes: an unreadable file gives an empty element, a parse
        // failure gives null, and otherwise the parsed preferences are returned.
        final File schedulingRunPreferences = new File(getUsrDataDir(), RUN_PREFERENCES_XML_FILE);
        final XMLElement schedulingRunPreferencesElement = new XMLElement();
        if (schedulingRunPreferences.canRead()) {
            FileReader fr = null;
            try {
                fr = new FileReader(schedulingRunPreferences);
                schedulingRunPreferencesElement.parseFromReader(fr);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error parsing scheduler preferences", e);
                return null;
            } finally {
                IOUtils.safeClose(fr);
            }
        }
        return schedulingRunPreferencesElement;
    }

    /* (non-Javadoc)
     * @see it.velrotix.workflow.Node#recursivelyVerifyLicense(java.lang.Object, java.util.ArrayList, int, boolean)
     * @return Null if recursion is detected
     */
    public LicenseTreeNode recursivelyVerifyLicense(final Object batchLog, 
            final ArrayList<String> fatherGeometriesSignatures, 
            final int level, final boolean myNodeToolPresent) throws Exception {
        // The inherited signature collection gains every ancestor signature, so a repeat can be
        // found anywhere up the nesting chain.
        workflowGeometryNestedMap.addAll(fatherGeometriesSignatures);
        final EngineLicenseTreeNode schedulingLicenseNode = new EngineLicenseTreeNode(getName());
        schedulingLicenseNode.setLevel(level);
        // Child license nodes are placed one level below this node.
        int nestingLevel = level + 1;
        FrontierBatchLog frontierBatchLog = null;
        
        // Any other batch log type leaves frontierBatchLog null when it is passed to getFeature.
        if (batchLog != null && batchLog instanceof FrontierBatchLog) {
            frontierBatchLog = (FrontierBatchLog) batchLog;
        }

        final File nestedPrj = resolve(getProjectFile());

        XMLElement batchXML = null;
        XMLElement workflowXML = new XMLElement();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(nestedPrj);

            workflowXML = getXMLfromFile(zipFile, "workflow/metadata/geometry.xml");

            batchXML = getXMLfromFile(zipFile, "workflow/metadata/batch.xml");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error parsing scheduler preferences", e);
            // IOExceptions are logged and rethrown wrapped; the archive is still closed in the
            // finally block.
            throw new Exception("Error verifying prj Licenses ", e);
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
        // The signature is an MD5 of the geometry XML text, taken before decryption. If project A
        // nests B and B nests A, then when B's node checks A, A's signature is already in the
        // list, so that call returns null.
        final String workflowSignature = WorkflowProjectManager.MD5(workflowXML.toString());
        if (workflowGeometryNestedMap.contains(workflowSignature)) {
            System.err.println("Found recursion checking licenses");
            return null;
        } else {
            workflowGeometryNestedMap.add(workflowSignature);
        }
        // A BATCH_MODE element in the saved scheduler preferences replaces the archive's batch.xml
        // for every feature lookup below.
        if (getRunPreferencesFile().canRead()) {
            XMLElement schedulerXmlSettings = getSchedulerProperties().getChildByTagName("BATCH_MODE");
            if (schedulerXmlSettings != null) {
                batchXML = schedulerXmlSettings;
            }
        }

        schedulingLicenseNode.addEngineScopeFeature(EngineUtils.getSchedulerLicenseFromXMLBatch(batchXML));

        schedulingLicenseNode.addAllEngineScopeFeatures(EngineUtils.getRSMFeatures(batchXML));
        schedulingLicenseNode.addEngineScopeFeature(EngineUtils.getMordoFeature(batchXML));
        schedulingLicenseNode.setRequiredNPE(EngineUtils.getRequiredNPE(batchXML));

        final WorkflowProjectManager.WorkflowXMLCrypto workflowXMLCrypto = new WorkflowProjectManager.WorkflowXMLCrypto(
                workflowXML);
        // Decryption must happen before the GEOMETRY child is read and parsed.
        workflowXMLCrypto.decryptGeometry();
        // The nested geometry is parsed into a fresh geometry that shares this workflow's node
        // library, and the node directories are extracted into a temporary directory beside the
        // project.
        final File tmpDir = IOUtils.getValidTmpDir(nestedPrj);
        final XMLElement geometryXML = workflowXML.getChildByTagName("GEOMETRY");
        final WorkflowGeometry wfg = new DefaultWorkflowGeometry(null, getWorkflowGeometry().getNodeLibrary());
        wfg.setTempDir(tmpDir);
        wfg.parseGeometryElement(geometryXML, false);
        extractNodesDirs(nestedPrj, tmpDir, wfg);
        // Nested nodes are checked only when the RSM percent is below 100. At 100 or more, the
        // tree holds only engine-scope features and no children.
        if (EngineUtils.getRSMPercent(batchXML) < 100) {
            try {
                for (Node node : wfg.getNodes()) {
                    LicenseTreeNode licenseNode;
                    // Sub-engine nodes recurse, passing the shared signature collection and the
                    // next level; other nodes become leaf entries.
                    if (node instanceof SubEngineNode) {
                        licenseNode = ((SubEngineNode)node).recursivelyVerifyLicense(batchLog, 
                        		workflowGeometryNestedMap, nestingLevel, myNodeToolPresent);
                     } else {
                        licenseNode = new LicenseTreeNode(node.getName(), nestingLevel);
                    }
                    licenseNode.addAllFeatures(node.getLicensedFeatures());
                    final String featureName = EngineUtils.getFeature(node.getNodeManager(), frontierBatchLog, myNodeToolPresent);
                    if (featureName != null) {
                        licenseNode.addFeatureKey(featureName);
                    }
                    if (node instanceof GridApplicationNode) {
                        GridApplicationNode gridAppNode = (GridApplicationNode) node;
                        // The grid feature is added to the engine scope at most once, no matter
                        // how many nested grid nodes use the grid system.
                        if (gridAppNode.useGridSystem() 
                                && !schedulingLicenseNode.getEngineScopeFeatures().
                                       contains("mf_grid_tool")) {
                            schedulingLicenseNode.addEngineScopeFeature("mf_grid_tool");
                        }
                    }
                    schedulingLicenseNode.addChild(licenseNode);
                }
            } finally {
                // The temporary directory is removed even if a nested check throws.
                IOUtils.deleteAll(tmpDir);
            }
        }
        
        return schedulingLicenseNode;
    }
    
    public void setSomoConnectionManager(
            SomoConnectionManager somoConnectionManager) {
        // Transient and not saved in the node XML.
        this.somoConnectionManager = somoConnectionManager;
    }

    public SomoConnectionManager getSomoConnectionManager() {
        return somoConnectionManager;
    }

    /**
     * @param inheritanceLogLevel the inheritanceLogLevel to set
     */
    public void setInheritanceLogLevel(boolean inheritanceLogLevel) {
        this.inheritanceLogLevel = inheritanceLogLevel;
    }

    /**
     * @return the inheritanceLogLevel
     */
    public boolean isInheritanceLogLevel() {
        return inheritanceLogLevel;
    }
    
    
}
