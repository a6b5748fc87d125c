package it.velrotix.integration.proengineer.workflow;

import it.velrotix.integration.proengineer.props.ProEngineerPort;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.ExitApplicationNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowGeometry;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.logic.LogicValidator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * WorkflowNode for ProEngineer application.
 * 
 */
public class ProEngineerNode extends ExitApplicationNode {


    /**
     * Icon sized 16x16.
     */
    public static final ImageIcon ICON16 = ProEngineerNodeManager.getIcon("proe.icon.16");
    /**
     * Icon sized 24x24.
     */
    public static final ImageIcon ICON24 = ProEngineerNodeManager.getIcon("proe.icon.24");
    /**
     * Icon sized 36x36.
     */
    public static final ImageIcon ICON36 = ProEngineerNodeManager.getIcon("proe.icon.36");
    /**
     * Icon sized 48x48.
     */
    public static final ImageIcon ICON48 = ProEngineerNodeManager.getIcon("proe.icon.48");

    /**
     * Attribute name for the design file name.
     */
    public static final String MODEL_ATTR = "model";
    /**
     * Attribute name for the store model flag.
     */
    private static final String STORE_MODEL_ATTR = "storemodel";
    /**
     * Attribute name for the macro file name.
     */
    private static final String MACRO_ATTR = "macro";
    /**
     * Attribute name for the keep alive flag.
     */
    private static final String KEEP_ALIVE_ATTR = "keepalive";
    /**
     * Attribute name for the relative flag.
     */
    public static final String RELATIVE_ATTR = "relative";


    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_MODEL_INFO_TAG = "exportmodelinfo";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_RELATIONS_TAG = "exportrelations";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_IGES_TAG = "exportiges";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_SET_TAG = "exportset";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_VDA_TAG = "exportvda";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_NEUTRAL_TAG = "exportneutral";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_STEP_TAG = "exportstep";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_STLASCII_TAG = "exportstlascii";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_STLBINARY_TAG = "exportstlbinary";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_CATIA_TAG = "exportcatia";
    /**
     * Tag name for the export flag.
     */
     public static final String EXPORT_CATIAPART_TAG = "exportcatiapart";
   /**
    * Tag name for the export flag.
    */
    public static final String EXPORT_CATIAPRODUCT_TAG = "exportcatiaproduct";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_CATIA_FACET_TAG = "exportcatiafacet";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_INVENTOR_TAG = "exportinventor";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_RENDER_TAG = "exportrender";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_VRML_TAG = "exportvrml";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_ACIS_TAG = "exportacis";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_CATIA4MODEL_TAG = "exportcatia4model";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_TIFF_TAG = "exporttiff";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_JPEG_TAG = "exportjpeg";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_EPS_TAG = "exporteps";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_BITMAP_TAG = "exportbitmap";
    /**
     * Tag name for the export flag.
     */
    public static final String EXPORT_CGM_TAG = "exportcgm";

    /**
     * Tag name for the shrinkwrap flag.
     */
    public static final String SHRINKWRAP_SURFACES_TAG = "shrinkwrapsurfaces";
    /**
     * Tag name for the shrinkwrap flag.
     */
    public static final String SHRINKWRAP_PART_TAG = "shrinkwrappart";
    /**
     * Tag name for the shrinkwrap flag.
     */
    public static final String SHRINKWRAP_STL_TAG = "shrinkwrapstl";
    /**
     * Tag name for the shrinkwrap flag.
     */
    public static final String SHRINKWRAP_VRML_TAG = "shrinkwrapvrml";
    /**
     * Tag name for the shrinkwrap flag.
     */
    public static final String SHRINKWRAP_MERGED_TAG = "shrinkwrapmerged";

    /**
     * Application prefix name.
     */
    public static final String PREFIX = "Creo";

    /**
     * Cache introspection file.
     */
    public static final String INTRO_FILE_NAME = "introspection.xml";
    /**
     * System introspection file.
     */
    public static final String INTRO_SYS_NAME = "introspectionSystem.xml";

    /**
     * Default store model flag value.
     */
    private static final boolean DEFAULT_STORE_MODEL = false;
    /**
     * Default keep alive flag value.
     */
    private static final boolean DEFAULT_KEEP_ALIVE = false;
    /**
     * Default relative flag value.
     */
    private static final boolean DEFAULT_RELATIVE = false;

    /**
     * OS not satisfying requirements.
     */
    public static final String ILLEGAL_OS_WINDOWS_REQUIRED = ProEngineerNodeManager
            .getString("proe.error.os.windows.required");
    /**
     * Missing model error.
     */
    private static final String MISSING_PROENGINEER_MODEL = ProEngineerNodeManager
            .getString("proe.error.model.file");
    /**
     * Missing parameter error.
     */
    private static final String MISSING_PROENGINEER_PARAMETERS = ProEngineerNodeManager
            .getString("proe.error.parameter.missing");
    /**
     * Wrong format macro file.
     */
    private static final String WRONG_PROENGINEER_MACRO = ProEngineerNodeManager
            .getString("proe.error.macro.file");

    /**
     * The model to be executed.
     */
    private URI modelFile;
    /**
     * The macro file used to modify the model.
     */
    private URI macroFile;
    /**
     * True to store the imported object on the file system for future retrieval,
     * false otherwise.
     */
    private boolean storeModel;
    /**
     * True to keep alive the instance of ProEngineer used to communicate with
     * engineer during execution, false otherwise.
     */
    private boolean keepAlive;
    /**
     * True to rename exported files relative to the model name.
     */
    private boolean isRelative;
    /**
     * Export flag.
     */
    private String exportModelInfo;
    /**
     * Export flag.
     */
    private String exportRelations;
    /**
     * Export flag.
     */
    private String exportIGES;
    /**
     * Export flag.
     */
    private String exportSET;
    /**
     * Export flag.
     */
    private String exportVDA;
    /**
     * Export flag.
     */
    private String exportNEUTRAL;
    /**
     * Export flag.
     */
    private String exportSTEP;
    /**
     * Export flag.
     */
    private String exportCATIA;
    /**
     * Export flag.
     */
    private String exportCATIAPart;
    /**
    * Export flag.
    */
    private String exportCATIAProduct;
    /**
     * Export flag.
     */
    private String exportCATIAFACET;
    /**
     * Export flag.
     */
    private String exportSTLASCII;
    /**
     * Export flag.
     */
    private String exportSTLBinary;
    /**
     * Export flag.
     */
    private String exportINVENTOR;
    /**
     * Export flag.
     */
    private String exportRENDER;
    /**
     * Export flag.
     */
    private String exportVRML;
    /**
     * Export flag.
     */
    private String exportACIS;
    /**
     * Export flag.
     */
    private String exportCATIA4MODEL;
    /**
     * Export flag.
     */
    private String exportTIFF;
    /**
     * Export flag.
     */
    private String exportJPEG;
    /**
     * Export flag.
     */
    private String exportEPS;
    /**
     * Export flag.
     */
    private String exportBITMAP;
    /**
     * Export flag.
     */
    private String exportDWG;
    /**
     * Export flag.
     */
    private String exportDXF;
    /**
     * Export flag.
     */
    private String exportCGM;
    /**
     * Shrinkwrap flag.
     */
    private String shrinkwrapSurfaces;
    /**
     * Shrinkwrap flag.
     */
    private String shrinkwrapPart;
    /**
     * Shrinkwrap flag.
     */
    private String shrinkwrapSTL;
    /**
     * Shrinkwrap flag.
     */
    private String shrinkwrapVRML;
    /**
     * Shrinkwrap flag.
     */
    private String shrinkwrapMerged;

    /**
     * Constructor.
     * 
     * @param workflowGeometry
     *            Workflow where the node has been added.
     * @param subsystem
     *            Subsystem where the node is placed.
     * @param x
     *            X position on the workflow viewer.
     * @param y
     *            Y position on the workflow viewer.
     */
    public ProEngineerNode(final WorkflowGeometry workflowGeometry, final int subsystem, final int x, final int y) {
        // New nodes pass PREFIX to the parent constructor and start with the grid on. The XML
        // constructor does not call setUseGrid itself.
        super(workflowGeometry, PREFIX, subsystem, x, y);
        setUseGrid(true);
    }

    /**
     * Constructor.
     * 
     * @param workflowGeometry
     *            Workflow where the node has been added.
     * @param nodeElement
     *            XML element to load properties from.
     * @throws IllegalArgumentException
     *             Raised if reading error occurs.
     */
    public ProEngineerNode(final WorkflowGeometry workflowGeometry, final XMLElement nodeElement)
            throws IllegalArgumentException {
        // Missing relative, keepalive and storemodel attributes fall back to their DEFAULT_
        // constants, all false.
        super(workflowGeometry, nodeElement);
        // Import model file name.
        if (nodeElement.getStringAttribute(MODEL_ATTR) != null) {
            // The model attribute is not checked for blankness: an empty value is still passed to
            // fromString, unlike the macro below.
            modelFile = NodeFileURIHandler.fromString(nodeElement.getStringAttribute(MODEL_ATTR));
        }
        // Import isRelative flag.
        isRelative = nodeElement.getBooleanAttribute(RELATIVE_ATTR, DEFAULT_RELATIVE);
        // Import keep alive property.
        keepAlive = nodeElement.getBooleanAttribute(KEEP_ALIVE_ATTR, DEFAULT_KEEP_ALIVE);
        // Import store model property.
        storeModel = nodeElement.getBooleanAttribute(STORE_MODEL_ATTR, DEFAULT_STORE_MODEL);
        // Import macro file name.
        final String macroFileName = nodeElement.getStringAttribute(MACRO_ATTR);
        // A blank or whitespace-only macro name leaves macroFile null, so a saved empty attribute
        // loads as "no macro".
        if ((macroFileName != null) && (macroFileName.trim().length() > 0)) {
            macroFile = NodeFileURIHandler.fromString(macroFileName);
        }
        // Import export options.
       
        if (nodeElement.getChildByTagName(EXPORT_MODEL_INFO_TAG) != null) {
        	// Each export or shrinkwrap child is kept as its full serialized XML text, with
        	// attributes and nested content. This lets toXMLElement emit it again unchanged. An
        	// absent tag leaves the field null, which means the option is off.
        	exportModelInfo = nodeElement.getChildByTagName(EXPORT_MODEL_INFO_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_RELATIONS_TAG) != null) {
        	exportRelations = nodeElement.getChildByTagName(EXPORT_RELATIONS_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_IGES_TAG) != null) {
            exportIGES = nodeElement.getChildByTagName(EXPORT_IGES_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_SET_TAG) != null) {
        	exportSET = nodeElement.getChildByTagName(EXPORT_SET_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_VDA_TAG) != null) {
        	exportVDA = nodeElement.getChildByTagName(EXPORT_VDA_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_NEUTRAL_TAG) != null) {
        	exportNEUTRAL = nodeElement.getChildByTagName(EXPORT_NEUTRAL_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_STEP_TAG) != null) {
        	exportSTEP = nodeElement.getChildByTagName(EXPORT_STEP_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_CATIA_TAG) != null) {
        	exportCATIA = nodeElement.getChildByTagName(EXPORT_CATIA_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_CATIAPART_TAG) != null) {
         exportCATIAPart = nodeElement.getChildByTagName(EXPORT_CATIAPART_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_CATIAPRODUCT_TAG) != null) {
         	exportCATIAProduct = nodeElement.getChildByTagName(EXPORT_CATIAPRODUCT_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_CATIA_FACET_TAG) != null) {
        	exportCATIAFACET = nodeElement.getChildByTagName(EXPORT_CATIA_FACET_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_STLASCII_TAG) != null) {
            exportSTLASCII = nodeElement.getChildByTagName(EXPORT_STLASCII_TAG).toString();    	
        }
        if (nodeElement.getChildByTagName(EXPORT_STLBINARY_TAG) != null) {
            exportSTLBinary = nodeElement.getChildByTagName(EXPORT_STLBINARY_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_INVENTOR_TAG) != null) {
        	exportINVENTOR = nodeElement.getChildByTagName(EXPORT_INVENTOR_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_RENDER_TAG) != null) {
        	exportRENDER = nodeElement.getChildByTagName(EXPORT_RENDER_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_VRML_TAG) != null) {
        	exportVRML = nodeElement.getChildByTagName(EXPORT_VRML_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_ACIS_TAG) != null) {
        	exportACIS = nodeElement.getChildByTagName(EXPORT_ACIS_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_CATIA4MODEL_TAG) != null) {
        	exportCATIA4MODEL = nodeElement.getChildByTagName(EXPORT_CATIA4MODEL_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_TIFF_TAG) != null) {
        	exportTIFF = nodeElement.getChildByTagName(EXPORT_TIFF_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_JPEG_TAG) != null) {
        	exportJPEG = nodeElement.getChildByTagName(EXPORT_JPEG_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_EPS_TAG) != null) {
        	exportEPS = nodeElement.getChildByTagName(EXPORT_EPS_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_BITMAP_TAG) != null) {
        	exportBITMAP = nodeElement.getChildByTagName(EXPORT_BITMAP_TAG).toString();
        }
        if (nodeElement.getChildByTagName(EXPORT_CGM_TAG) != null) {
        	exportCGM = nodeElement.getChildByTagName(EXPORT_CGM_TAG).toString();
        }
        // Import shrinkwrap info.
        if (nodeElement.getChildByTagName(SHRINKWRAP_SURFACES_TAG) != null) {
        	shrinkwrapSurfaces = nodeElement.getChildByTagName(SHRINKWRAP_SURFACES_TAG).toString();
        }
        if (nodeElement.getChildByTagName(SHRINKWRAP_PART_TAG) != null) {
        	shrinkwrapPart = nodeElement.getChildByTagName(SHRINKWRAP_PART_TAG).toString();
        }
        if (nodeElement.getChildByTagName(SHRINKWRAP_STL_TAG) != null) {
        	shrinkwrapSTL = nodeElement.getChildByTagName(SHRINKWRAP_STL_TAG).toString();
        }
        if (nodeElement.getChildByTagName(SHRINKWRAP_VRML_TAG) != null) {
        	shrinkwrapVRML = nodeElement.getChildByTagName(SHRINKWRAP_VRML_TAG).toString();
        }
        if (nodeElement.getChildByTagName(SHRINKWRAP_MERGED_TAG) != null) {
        	shrinkwrapMerged = nodeElement.getChildByTagName(SHRINKWRAP_MERGED_TAG).toString();
        }
    }

    /**
     * Getter.
     * 
     * @return the model the model to be executed.
     */
    public URI getModelFile() {
        return modelFile;
    }

    /**
     * Setter.
     * 
     * @param modelFile
     *            The model to set.
     */
    public void setModelFile(final URI modelFile) {
        this.modelFile = modelFile;
        // Only a model change calls invalidate(). The macro and flag setters store their value
        // without it.
        invalidate();
    }

    /**
     * Get cache introspection file.
     * 
     * @return The cache introspection file.
     */
    public File getIntroFile() {
        // Creating a File does not touch the disk, so the returned file may not exist. Both
        // introspection files sit side by side in the user data directory.
        return new File(getUsrDataDir(), INTRO_FILE_NAME);
    }

    /**
     * Get system introspection file.
     * 
     * @return The system introspection file.
     */
    public File getIntroSysFile() {
        // Same directory as the cache file; only the name differs.
        return new File(getUsrDataDir(), INTRO_SYS_NAME);
    }

    @Override
    public void validate(final LogicValidator validator) {
        // Validate node common properties.
        super.validate(validator);
        // Check that model file exists.
        checkFileExistance(modelFile, validator, MISSING_PROENGINEER_MODEL);
        // Check for macro file existence.
        if (macroFile != null) {
            // A macro is optional, so its absence is never an error. A macro that is set but fails
            // the check reports the macro error, not the model error.
            checkFileExistance(macroFile, validator, WRONG_PROENGINEER_MACRO);
        }
        // Check for input parameters that have no parameter defined
        Node iNode = null;
        // Only DataNode inputs on the other input connector are checked. Each one with no port, or
        // with a blank port name, adds its own error, and the loop goes on to the remaining nodes.
        for (final Iterator< ? extends Node> iterator = getInNodes(getOtherInputConnector()).iterator(); iterator
                .hasNext();) {
            iNode = iterator.next();
            if (! (iNode instanceof DataNode)) {
                continue;
            }
            // The cast assumes every port stored under index 1 is a ProEngineerPort. Any other
            // port type throws ClassCastException here instead of adding a logic error.
            final ProEngineerPort proePort = (ProEngineerPort) getPort(1, iNode.getIdObj());
            if ((proePort == null) || (proePort.getName().trim().length() == 0)) {
                // The message reads "<missing-parameter text>: <node name>", so each offending
                // node can be told apart.
                validator.addLogicError(MISSING_PROENGINEER_PARAMETERS + ": " + iNode.getName(), this);
            }
        }
        // Check for output parameters that have no parameter defined
        Node oNode = null;
        for (final Iterator< ? extends Node> iterator = getOutNodes(getOtherOutputConnector()).iterator(); iterator
                .hasNext();) {
            oNode = iterator.next();
            if (! (oNode instanceof DataNode)) {
                continue;
            }
            // Same rule as the input loop, applied to the output side with index 3 and the same
            // cast assumption.
            final ProEngineerPort proePort = (ProEngineerPort) getPort(3, oNode.getIdObj());
            if ((proePort == null) || (proePort.getName().trim().length() == 0)) {
                validator.addLogicError(MISSING_PROENGINEER_PARAMETERS + ": " + oNode.getName(), this);
            }
        }
    }

    /**
     * Checks if the model exists in the workflow.
     * 
     * @param file
     *            The model file.
     * @return True if the model exists, false otherwise.
     */
    private boolean existsModelFile(final File file) {
        String newFileName = "";
        if (file.getName().endsWith("asm")) {
            // split takes a regular expression, so the leading dot matches any character. The name
            // is cut before the first match and the same-case extension is appended again, so
            // "bracket.asm" gives "bracket.asm" back. Only exact lower- or upper-case asm and prt
            // endings are handled this way.
            newFileName = file.getName().split(".asm")[0] + ".asm";
        } else if (file.getName().endsWith("ASM")) {
            newFileName = file.getName().split(".ASM")[0] + ".ASM";
        } else if (file.getName().endsWith("prt")) {
            newFileName = file.getName().split(".prt")[0] + ".prt";
        } else if (file.getName().endsWith("PRT")) {
            newFileName = file.getName().split(".PRT")[0] + ".PRT";
        } else {
            // Mixed-case endings such as ".Prt", and names with any other ending, are searched as
            // the whole file name.
            newFileName = file.getName();
        }
        // Only FileNode inputs are searched; other input nodes are ignored.
        for (final Node inNode : getInNodes()) {
            if (inNode instanceof FileNode) {
                final ArrayList<String> filesList =
                    ((FileNode) inNode).getDesignFiles();
                    for (final String df : filesList) {
                        // This is a substring match, not an equality check. A design-file entry
                        // such as "C:/parts/bracket.prt" or "bracket.prt.3" counts as a match for
                        // "bracket.prt". The search stops at the first hit.
                        if (df.contains(newFileName)) {
                            return true;
                        }
                    }
            }
        }
        // Also false when there are no FileNode inputs or every design-file list is empty.
        return false;
    }

    /**
     * Checks if the macro exists in the workflow.
     * 
     * @param file
     *            The macro file.
     * @return True if the macro exists, false otherwise.
     */
    private boolean existsMacroFile(final File file) {
        for (final Node inNode : getInNodes()) {
            if (inNode instanceof FileNode) {
                final ArrayList<String> filesList =
                        ((FileNode) inNode).getDesignFiles();
                for (final String df : filesList) {
                    // Unlike the model check, the macro name must equal a design-file entry
                    // exactly, with case. A path or a suffixed name does not match.
                    if (file.getName().equals(df)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Save all node properties on the returned XML element.
     * Saves the macro file either absolutely or relatively.
     * 
     * @return The XML element holding node information.
     */
    @Override
    public XMLElement toXMLElement() {
        // Parent attributes and children are written first; this node adds its own attributes and
        // children to the same element.
        final XMLElement xml = super.toXMLElement();

        // Export model file name.
        if (modelFile != null) {
            // The model is written only when set. The three boolean attributes are always written,
            // so a reload reads back the saved values rather than the false defaults.
            xml.setStringAttribute(MODEL_ATTR, modelFile.toString());
        }
        // Export store model property.
        xml.setBooleanAttribute(STORE_MODEL_ATTR, storeModel);
        // Export keep alive property.
        xml.setBooleanAttribute(KEEP_ALIVE_ATTR, keepAlive);
        // Export relative property.
        xml.setBooleanAttribute(RELATIVE_ATTR, isRelative);

        // Export macro file name either absolutely or relatively.
        if (macroFile != null) {
            // Any exception raised while writing the macro is discarded. The macro attribute is
            // then left out, and the rest of the node still saves.
            try {
            	// Absolute.
                if (macroFile.isAbsolute()) {
                    // Absolute URIs keep their full string form, scheme included, and are read
                    // back through NodeFileURIHandler.fromString.
                    xml.setAttribute(MACRO_ATTR, macroFile.toString());
                // Relative.
                } else if (!macroFile.getPath().equals("")) {
                		// Relative URIs are saved as the path alone, so any query or fragment is
                		// dropped. An empty path writes no attribute and reloads as "no macro".
                		xml.setAttribute(MACRO_ATTR, macroFile.getPath());
                }
            } catch (Exception ex) {
            }
        }

        // Export export flags.
        XMLElement child;
		// Each stored text is reparsed into a fresh child, so the returned element shares no
		// objects with this node's state. The write order differs from the read order in the
		// constructor. That does no harm, because reading looks children up by tag name.
		if (exportModelInfo != null) {
			child = new XMLElement();
			child.parseString(exportModelInfo);
			xml.addChild(child);
		}
		if (exportRelations != null) {
			child = new XMLElement();
			child.parseString(exportRelations);
			xml.addChild(child);
		}
		if (exportACIS != null) {
			child = new XMLElement();
			child.parseString(exportACIS);
			xml.addChild(child);
		}
		if (exportCATIA != null) {
			child = new XMLElement();
			child.parseString(exportCATIA);
			xml.addChild(child);
		}
	      if (exportCATIAPart != null) {
				child = new XMLElement();
				child.parseString(exportCATIAPart);
				xml.addChild(child);
			}
	      if (exportCATIAProduct != null) {
				child = new XMLElement();
				child.parseString(exportCATIAProduct);
				xml.addChild(child);
			}
		if (exportCATIA4MODEL != null) {
			child = new XMLElement();
			child.parseString(exportCATIA4MODEL);
			xml.addChild(child);
		}
		if (exportCATIAFACET != null) {
			child = new XMLElement();
			child.parseString(exportCATIAFACET);
			xml.addChild(child);
		}
		if (exportEPS != null) {
			child = new XMLElement();
			child.parseString(exportEPS);
			xml.addChild(child);
		}
		if (exportIGES != null) {
			child = new XMLElement();
			child.parseString(exportIGES);
			xml.addChild(child);
		}
		if (exportINVENTOR != null) {
			child = new XMLElement();
			child.parseString(exportINVENTOR);
			xml.addChild(child);
		}
		if (exportJPEG != null) {
			child = new XMLElement();
			child.parseString(exportJPEG);
			xml.addChild(child);
		}
		if (exportNEUTRAL != null) {
			child = new XMLElement();
			child.parseString(exportNEUTRAL);
			xml.addChild(child);
		}
		if (exportBITMAP != null) {
			child = new XMLElement();
			child.parseString(exportBITMAP);
			xml.addChild(child);
		}
		if (exportRENDER != null) {
			child = new XMLElement();
			child.parseString(exportRENDER);
			xml.addChild(child);
		}
		if (exportSET != null) {
			child = new XMLElement();
			child.parseString(exportSET);
			xml.addChild(child);
		}
		if (exportSTEP != null) {
			child = new XMLElement();
			child.parseString(exportSTEP);
			xml.addChild(child);
		}
		if (exportSTLASCII != null) {
			child = new XMLElement();
			child.parseString(exportSTLASCII);
			xml.addChild(child);
		}
		if (exportSTLBinary != null) {
			child = new XMLElement();
			child.parseString(exportSTLBinary);
			xml.addChild(child);
		}
		if (exportTIFF != null) {
			child = new XMLElement();
			child.parseString(exportTIFF);
			xml.addChild(child);
		}
		if (exportVDA != null) {
			child = new XMLElement();
			child.parseString(exportVDA);
			xml.addChild(child);
		}
		if (exportVRML != null) {
			child = new XMLElement();
			child.parseString(exportVRML);
			xml.addChild(child);
		}
		if (exportDWG != null) {
			child = new XMLElement();
			child.parseString(exportDWG);
			xml.addChild(child);
		}
		if (exportDXF != null) {
			child = new XMLElement();
			child.parseString(exportDXF);
			xml.addChild(child);
		}
		if (exportCGM != null) {
			child = new XMLElement();
			child.parseString(exportCGM);
			xml.addChild(child);
		}
        // Export shrinkwrap options.
		if (shrinkwrapSurfaces != null) {
			child = new XMLElement();
			child.parseString(shrinkwrapSurfaces);
			xml.addChild(child);
		}
		if (shrinkwrapPart != null) {
			child = new XMLElement();
			child.parseString(shrinkwrapPart);
			xml.addChild(child);
		}
		if (shrinkwrapSTL != null) {
			child = new XMLElement();
			child.parseString(shrinkwrapSTL);
			xml.addChild(child);
		}
		if (shrinkwrapVRML != null) {
			child = new XMLElement();
			child.parseString(shrinkwrapVRML);
			xml.addChild(child);
		}
		if (shrinkwrapMerged != null) {
			child = new XMLElement();
			child.parseString(shrinkwrapMerged);
			xml.addChild(child);
		}

        return xml;
    }

    /**
     * Getter.
     * 
     * @return the macro file used to modify the model.
     */
    public URI getMacroFile() {
        return macroFile;
    }

    /**
     * Setter.
     * 
     * @param macro
     *            The macro file used to modify the model.
     */
    public void setMacroFile(final URI macro) {
        // No invalidate() call follows this assignment, unlike setModelFile.
        macroFile = macro;
    }

    /**
     * Getter.
     * 
     * @return the storeModel True to store the imported object on the file
     *         system for future retrieval, false otherwise.
     */
    public boolean isStoreModel() {
        return storeModel;
    }

    /**
     * Setter.
     * 
     * @param storeModel
     *            True to store the imported object on the file system for future
     *            retrieval, false otherwise.
     */
    public void setStoreModel(final boolean storeModel) {
        this.storeModel = storeModel;
    }

    /**
     * Setter.
     * 
     * @param isRelative
     *            True to rename exported files relative to the model name.
     */
    public void setRelative(final boolean isRelative) {
        this.isRelative = isRelative;
    }

    /**
     * Getter.
     * 
     * @return True to rename exported files relative to the model name.
     */
    public boolean isRelative() {
        return isRelative;
    }

    /**
     * Setter.
     * 
     * @param keepAlive
     *            True to keep alive the instance of pro engineer used to
     *            communicate with engineer during execution, false otherwise.
     */
    public void setKeepAlive(final boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Getter.
     * 
     * @return the keepAlive True to keep alive the instance of pro engineer used
     *         to communicate with engineer during execution, false otherwise.
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }


    /**
     * Returns true if the export flag relative to Model Info is enabled.
     * 
     * @return Export flag relative to model info.
     */
    public boolean isExportModelInfo() {
    	// Any stored element counts as enabled, including one loaded from XML that carries
    	// attributes or content.
    	if (exportModelInfo != null) { 
    		return true;
    	}
        return false;
    }

    /**
     * Sets the export flag relative to model info.
     * 
     * @param isExportModelInfo The export flag relative to model info to set.
     */
    public void setExportModelInfo(final boolean isExportModelInfo) {
		// Enabling stores an empty element named by the tag. Calling this with true while an
		// element loaded from XML is present replaces it, dropping that element's attributes.
		if (isExportModelInfo) {
			XMLElement xml = new XMLElement();
			xml.setName(EXPORT_MODEL_INFO_TAG);
			exportModelInfo=xml.toString();
		} else {
			// Null is the only "off" state; toXMLElement then writes no child for it.
			exportModelInfo=null;
		}
    }

    /**
     * Returns true if the export flag relative to relations is enabled.
     * 
     * @return Export flag relative to relations.
     */
    public boolean isExportRelations() {
    	if (exportRelations != null) { 
    		return true;
    	}
        return false;
    }

    /**
     * Sets the export flag relative to relations.
     * 
     * @param isExportRelations The export flag relative to relations to set.
     */
    public void setExportRelations(final boolean isExportRelations) {
		// Same presence rule as model info: true stores an empty relations element and false
		// clears it.
		if (isExportRelations) {
			XMLElement xml = new XMLElement();
			xml.setName(EXPORT_RELATIONS_TAG);
			exportRelations=xml.toString();
		} else {
			exportRelations=null;
		}
    }

    /**
     * Returns true if the export flag relative to NEUTRAL is enabled.
     * 
     * @return Export flag relative to NEUTRAL.
     */
    public boolean isExportNEUTRAL() {
    	if (exportNEUTRAL != null) { 
    		return true;
    	}
        return false;
    }

    /**
     * Sets the export flag relative to NEUTRAL.
     * 
     * @param isExportNEUTRAL The export flag relative to NEUTRAL to set.
     */
    public void setExportNEUTRAL(final boolean isExportNEUTRAL) {
		// NEUTRAL uses a boolean accessor even though the constructor reads it as a full child
		// element. Enabling therefore replaces loaded content with an empty element.
		if (isExportNEUTRAL) {
			XMLElement xml = new XMLElement();
			xml.setName(EXPORT_NEUTRAL_TAG);
			exportNEUTRAL=xml.toString();
		} else {
			exportNEUTRAL=null;
		}
    }

    /**
     * Returns true if the export flag relative to VRML is enabled.
     * 
     * @return Export flag relative to VRML.
     */
    public boolean isExportVRML() {
    	if (exportVRML != null) { 
    		return true;
    	}
        return false;
    }

    /**
     * Sets the export flag relative to VRML.
     * 
     * @param isExportVRML The export flag relative to VRML to set.
     */
    public void setExportVRML(final boolean isExportVRML) {
		// VRML follows the same boolean pattern, so any attributes on a loaded VRML child are lost
		// when it is enabled again.
		if (isExportVRML) {
			XMLElement xml = new XMLElement();
			xml.setName(EXPORT_VRML_TAG);
			exportVRML=xml.toString();
		} else {
			exportVRML=null;
		}
    }

    /**
     * Get the export parameters relative to ACIS.
     * 
     * @return XMLElement The export parameters relative to ACIS.
     */
    public XMLElement getExportACIS() {
    	// Each call parses a new element from the stored text. Edits to the returned element
    	// change nothing until it is passed back through setExportACIS. Null means the export is
    	// off.
    	if (exportACIS != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportACIS);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to ACIS.
     * 
     * @param exportACIS The export parameters relative to ACIS to set.
     */
    public void setExportACIS(final XMLElement exportACIS) {
		// The element is stored as a text snapshot, so later changes to the argument are not seen.
		// Passing null turns the export off.
		this.exportACIS =
            exportACIS != null ? exportACIS.toString() : null;
    }

    /**
     * Get the export parameters relative to CATIA.
     * 
     * @return XMLElement The export parameters relative to CATIA.
     */
    public XMLElement getExportCATIA() {
    	// Same text-backed rule as ACIS: a fresh element on every call, or null when off.
    	if (exportCATIA != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportCATIA);
        	return xmlElement;
    	} 
    	return null;
    }

    
    /**
     * Get the export parameters relative to CATIA as product.
     * 
     * @return XMLElement The export parameters relative to CATIA as product.
     */
    public XMLElement getExportCATIAProduct() {
    	if (exportCATIAProduct != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportCATIAProduct);
        	return xmlElement;
    	} 
    	return null;
    }

    
    /**
     * Get the export parameters relative to CATIA as Part.
     * 
     * @return XMLElement The export parameters relative to CATIA as Part.
     */
    public XMLElement getExportCATIAPart() {
    	if (exportCATIAPart != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportCATIAPart);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to CATIA.
     * 
     * @param exportCATIA The export parameters relative to CATIA to set.
     */
    public void setExportCATIA(final XMLElement exportCATIA) {
		this.exportCATIA =
            exportCATIA != null ? exportCATIA.toString() : null;
    }

    /**
     * Sets the export parameters relative to CATIA as product.
     * 
     * @param exportCATIA The export parameters relative to CATIA as product to set.
     */
    public void setExportCATIAProduct(final XMLElement exportCATIA) {
    	// The parameter is named exportCATIA, but only exportCATIAProduct is written; the plain
    	// CATIA field is left as it was.
    	exportCATIAProduct =
            exportCATIA != null ? exportCATIA.toString() : null;
    }

    /**
     * Sets the export parameters relative to CATIA as Part.
     * 
     * @param exportCATIA The export parameters relative to CATIA as Part to set.
     */
    public void setExportCATIAPart(final XMLElement exportCATIA) {
    	// Likewise, only exportCATIAPart is written here, whatever the parameter name suggests.
    	exportCATIAPart =
            exportCATIA != null ? exportCATIA.toString() : null;
    }

    /**
     * Get the export parameters relative to CATIA4MODEL.
     * 
     * @return XMLElement The export parameters relative to CATIA4MODEL.
     */
    public XMLElement getExportCATIA4MODEL() {
    	if (exportCATIA4MODEL != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportCATIA4MODEL);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to CATIA4MODEL.
     * 
     * @param exportCATIA4MODEL The export parameters relative to CATIA4MODEL to set.
     */
    public void setExportCATIA4MODEL(final XMLElement exportCATIA4MODEL) {
		this.exportCATIA4MODEL =
            exportCATIA4MODEL != null ? exportCATIA4MODEL.toString() : null;
    }

    /**
     * Get the export parameters relative to CATIAFACET.
     * 
     * @return XMLElement The export parameters relative to CATIAFACET.
     */
    public XMLElement getExportCATIAFACET() {
    	if (exportCATIAFACET != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportCATIAFACET);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to CATIAFACET.
     * 
     * @param exportCATIAFACET The export parameters relative to CATIAFACET to set.
     */
    public void setExportCATIAFACET(final XMLElement exportCATIAFACET) {
		this.exportCATIAFACET =
            exportCATIAFACET != null ? exportCATIAFACET.toString() : null;
    }

    /**
     * Get the export parameters relative to EPS.
     * 
     * @return XMLElement The export parameters relative to EPS.
     */
    public XMLElement getExportEPS() {
    	if (exportEPS != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportEPS);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to EPS.
     * 
     * @param exportEPS The export parameters relative to EPS to set.
     */
    public void setExportEPS(final XMLElement exportEPS) {
		this.exportEPS =
            exportEPS != null ? exportEPS.toString() : null;
    }

    /**
     * Get the export parameters relative to IGES.
     * 
     * @return XMLElement The export parameters relative to IGES.
     */
    public XMLElement getExportIGES() {
    	if (exportIGES != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportIGES);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to IGES.
     * 
     * @param exportIGES The export parameters relative to IGES to set.
     */
    public void setExportIGES(final XMLElement exportIGES) {
		this.exportIGES =
            exportIGES != null ? exportIGES.toString() : null;
    }

    /**
     * Get the export parameters relative to INVENTOR.
     * 
     * @return XMLElement The export parameters relative to INVENTOR.
     */
    public XMLElement getExportINVENTOR() {
    	if (exportINVENTOR != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportINVENTOR);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to INVENTOR.
     * 
     * @param exportINVENTOR The export parameters relative to INVENTOR to set.
     */
    public void setExportINVENTOR(final XMLElement exportINVENTOR) {
		this.exportINVENTOR =
            exportINVENTOR != null ? exportINVENTOR.toString() : null;
    }

    /**
     * Get the export parameters relative to JPEG.
     * 
     * @return XMLElement The export parameters relative to JPEG.
     */
    public XMLElement getExportJPEG() {
    	if (exportJPEG != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportJPEG);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to JPEG.
     * 
     * @param exportJPEG The export parameters relative to JPEG to set.
     */
    public void setExportJPEG(final XMLElement exportJPEG) {
		this.exportJPEG =
            exportJPEG != null ? exportJPEG.toString() : null;
    }

    /**
     * Get the export parameters relative to BITMAP.
     * 
     * @return XMLElement The export parameters relative to BITMAP.
     */
    public XMLElement getExportBITMAP() {
    	if (exportBITMAP != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportBITMAP);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to BITMAP.
     * 
     * @param exportBITMAP The export parameters relative to BITMAP to set.
     */
    public void setExportBITMAP(final XMLElement exportBITMAP) {
		this.exportBITMAP =
            exportBITMAP != null ? exportBITMAP.toString() : null;
    }

    /**
     * Get the export parameters relative to RENDER.
     * 
     * @return XMLElement The export parameters relative to RENDER.
     */
    public XMLElement getExportRENDER() {
    	if (exportRENDER != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportRENDER);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to RENDER.
     * 
     * @param exportRENDER The export parameters relative to RENDER to set.
     */
    public void setExportRENDER(final XMLElement exportRENDER) {
		this.exportRENDER =
            exportRENDER != null ? exportRENDER.toString() : null;
    }

    /**
     * Get the export parameters relative to SET.
     * 
     * @return XMLElement The export parameters relative to SET.
     */
    public XMLElement getExportSET() {
    	if (exportSET != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportSET);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to SET.
     * 
     * @param exportSET The export parameters relative to SET to set.
     */
    public void setExportSET(final XMLElement exportSET) {
		this.exportSET =
            exportSET != null ? exportSET.toString() : null;
    }

    /**
     * Get the export parameters relative to STEP.
     * 
     * @return XMLElement The export parameters relative to STEP.
     */
    public XMLElement getExportSTEP() {
    	if (exportSTEP != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportSTEP);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to STEP.
     * 
     * @param exportSTEP The export parameters relative to STEP to set.
     */
    public void setExportSTEP(final XMLElement exportSTEP) {
		this.exportSTEP =
            exportSTEP != null ? exportSTEP.toString() : null;
    }

    /**
     * Get the export parameters relative to STLASCII.
     * 
     * @return XMLElement The export parameters relative to STLASCII.
     */
    public XMLElement getExportSTLASCII() {
    	if (exportSTLASCII != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportSTLASCII);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to STLASCII.
     * 
     * @param exportSTLASCII The export parameters relative to STLASCII to set.
     */
    public void setExportSTLASCII(final XMLElement exportSTLASCII) {
		this.exportSTLASCII =
            exportSTLASCII != null ? exportSTLASCII.toString() : null;
    }
    
    /**
     * Get the export parameters relative to STLBinary.
     * 
     * @return XMLElement The export parameters relative to STLBinary.
     */
    public XMLElement getExportSTLBinary() {
    	if (exportSTLBinary != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportSTLBinary);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to STLBinary.
     * 
     * @param exportSTLBinary The export parameters relative to STLBinary to set.
     */
    public void setExportSTLBinary(final XMLElement exportSTLBinary) {
		this.exportSTLBinary =
            exportSTLBinary != null ? exportSTLBinary.toString() : null;
    }

    /**
     * Get the export parameters relative to TIFF.
     * 
     * @return XMLElement The export parameters relative to TIFF.
     */
    public XMLElement getExportTIFF() {
    	if (exportTIFF != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportTIFF);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to TIFF.
     * 
     * @param exportTIFF The export parameters relative to TIFF to set.
     */
    public void setExportTIFF(final XMLElement exportTIFF) {
		this.exportTIFF =
            exportTIFF != null ? exportTIFF.toString() : null;
    }

    /**
     * Get the export parameters relative to VDA.
     * 
     * @return XMLElement The export parameters relative to VDA.
     */
    public XMLElement getExportVDA() {
    	if (exportVDA != null) {
			XMLElement xmlElement = new XMLElement();
			xmlElement.parseString(exportVDA);
        	return xmlElement;
    	} 
    	return null;
    }

    /**
     * Sets the export parameters relative to VDA.
     * 
     * @param exportVDA The export parameters relative to VDA to set.
     */
    public void setExportVDA(final XMLElement exportVDA) {
		this.exportVDA =
            exportVDA != null ? exportVDA.toString() : null;
    }

    /**
     * Get the export parameters relative to CGM.
     *
     * @return XMLElement The export parameters relative to CGM.
     */
    public XMLElement getExportCGM() {
    	if (exportCGM != null) {
    		XMLElement xmlElement = new XMLElement();
    		xmlElement.parseString(exportCGM);
    		return xmlElement;
    	}
    	return null;
    }

    /**
     * Sets the export parameters relative to CGM.
     *
     * @param exportCGM The export parameters relative to CGM to set.
     */
    public void setExportCGM(final XMLElement exportCGM) {
    	this.exportCGM = exportCGM != null ? exportCGM.toString() : null;
    }

    /**
     * Get the shrink wrap surfaces parameters.
     *
     * @return XMLElement The shrink wrap surfaces parameters.
     */
    public XMLElement getShrinkwrapSurfaces() {
    	// Shrinkwrap options follow the same rule as the exports: the stored text is parsed anew
    	// on each call, and null means off.
    	if (shrinkwrapSurfaces != null) {
    		XMLElement xmlElement = new XMLElement();
    		xmlElement.parseString(shrinkwrapSurfaces);
    		return xmlElement;
    	}
    	return null;
    }

    /**
     * Sets the shrink wrap surfaces parameters.
     *
     * @param shrinkwrapSurfaces The shrink wrap surfaces parameters to set.
     */
    public void setShrinkwrapSurfaces(final XMLElement shrinkwrapSurfaces) {
    	// A text snapshot of the argument is stored; null clears the option.
    	this.shrinkwrapSurfaces = shrinkwrapSurfaces != null ? shrinkwrapSurfaces.toString() : null;
    }

    /**
     * Get the shrink wrap part parameters.
     *
     * @return XMLElement The shrink wrap part parameters.
     */
    public XMLElement getShrinkwrapPart() {
    	if (shrinkwrapPart != null) {
    		XMLElement xmlElement = new XMLElement();
    		xmlElement.parseString(shrinkwrapPart);
    		return xmlElement;
    	}
    	return null;
    }

    /**
     * Sets the shrink wrap part parameters.
     *
     * @param shrinkwrapPart The shrink wrap part parameters to set.
     */
    public void setShrinkwrapPart(final XMLElement shrinkwrapPart) {
    	this.shrinkwrapPart = shrinkwrapPart != null ? shrinkwrapPart.toString() : null;
    }

    /**
     * Get the shrink wrap STL parameters.
     *
     * @return XMLElement The shrink wrap STL parameters.
     */
    public XMLElement getShrinkwrapSTL() {
    	if (shrinkwrapSTL != null) {
    		XMLElement xmlElement = new XMLElement();
    		xmlElement.parseString(shrinkwrapSTL);
    		return xmlElement;
    	}
    	return null;
    }

    /**
     * Sets the shrink wrap STL parameters.
     *
     * @param shrinkwrapSTL The shrink wrap STL parameters to set.
     */
    public void setShrinkwrapSTL(final XMLElement shrinkwrapSTL) {
    	this.shrinkwrapSTL = shrinkwrapSTL != null ? shrinkwrapSTL.toString() : null;
    }

    /**
     * Get the shrink wrap VRML parameters.
     *
     * @return XMLElement The shrink wrap VRML parameters.
     */
    public XMLElement getShrinkwrapVRML() {
    	if (shrinkwrapVRML != null) {
    		XMLElement xmlElement = new XMLElement();
    		xmlElement.parseString(shrinkwrapVRML);
    		return xmlElement;
    	}
    	return null;
    }

    /**
     * Sets the shrink wrap VRML parameters.
     *
     * @param shrinkwrapVRML The shrink wrap VRML parameters to set.
     */
    public void setShrinkwrapVRML(final XMLElement shrinkwrapVRML) {
    	this.shrinkwrapVRML = shrinkwrapVRML != null ? shrinkwrapVRML.toString() : null;
    }

    /**
     * Get the shrink wrap merged parameters.
     *
     * @return XMLElement The shrink wrap merged parameters.
     */
    public XMLElement getShrinkwrapMerged() {
    	if (shrinkwrapMerged != null) {
    		XMLElement xmlElement = new XMLElement();
    		xmlElement.parseString(shrinkwrapMerged);
    		return xmlElement;
    	}
    	return null;
    }

    /**
     * Sets the shrink wrap merged parameters.
     *
     * @param shrinkwrapMerged The shrink wrap merged parameters to set.
     */
    public void setShrinkwrapMerged(final XMLElement shrinkwrapMerged) {
    	this.shrinkwrapMerged = shrinkwrapMerged != null ? shrinkwrapMerged.toString() : null;
    }

    /**
     * Only double data types are accepted.
     * @return True if input data type is accepted.
     */
	public boolean acceptInputData(final Class< ? > dataType) {
		// The identity comparison works because Double is a final class. The primitive
		// double.class is a different Class object and is rejected.
		return dataType == Double.class;
	}

    /**
     * Only double data types are accepted.
     * @return True if output data type is accepted.
     */
	public boolean acceptOutputData(final Class< ? > dataType) {
		// Same rule on the output side, so parameters in both directions must be Double.
		return dataType == Double.class;
	}

    public ImageIcon getIcon(final int size) {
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
            // Any other size, such as 32, gets the 24-pixel icon rather than the nearest size.
            return ICON24;
        }
    }
}
