/*
 * Holds the settings of a SpaceClaim step in a workflow: an optional model file URI, a preferred
 * unit string, and two groups of boolean flags, one for export formats and one for screen-capture
 * formats. A node is created either fresh, with the field defaults, or from a saved XML element.
 * toXMLElement writes each value back under the same attribute key the reading constructor uses,
 * so the two must be kept in step. validate checks the model file and requires each DataNode on
 * the other input connector to have a named port. getExportFormats turns the enabled flags into
 * one comma-separated list of extensions.
 */
package it.velrotix.integration.spaceclaim.workflow;

import it.velrotix.integration.spaceclaim.props.SpaceClaimPort;
import it.velrotix.integration.spaceclaim.workflow.library.SpaceClaimNodeManager;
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

import javax.swing.ImageIcon;

import nanoxml.XMLElement;

/**
 * Workflow node that represent an instance of SpaceClaim.
 */
public class SpaceClaimNode extends ExitApplicationNode
{
    /**
     * Icons are looked up once, when the class loads, through SpaceClaimNodeManager. getIcon
     * chooses among these four by requested size.
     */
    public static final ImageIcon ICON16 = SpaceClaimNodeManager.getIcon(
            "spaceclaim.icon.16"
            );

    public static final ImageIcon ICON24 = SpaceClaimNodeManager.getIcon(
            "spaceclaim.icon.24"
            );

    public static final ImageIcon ICON36 = SpaceClaimNodeManager.getIcon(
            "spaceclaim.icon.36"
            );

    public static final ImageIcon ICON48 = SpaceClaimNodeManager.getIcon(
            "spaceclaim.icon.48"
            );
    
    /**
     * Message text for the validation error raised when a data node has no usable port name.
     * validate appends ": " and the node name to it.
     */
    private static final String MISSING_SPACECLAIM_PARAMETERS =
            SpaceClaimNodeManager.getString("spaceclaim.error.parameter");
    
    public static final String ILLEGAL_OS =
            SpaceClaimNodeManager.getString("spaceclaim.error.invalid_os");

    /** Label of this node */
    public static final String PREFIX = "SpaceClaim";
    
    /**
     * Keys of attributes on the node's XML element. Renaming one of these strings changes the
     * saved format. Files written with the old key would then load the default value instead of
     * the stored one.
     */
    public static final String MODEL_ATTR = "model";
    public static final String RELATIVE_ATTR = "relative";
    public static final String USE_LICENSE_CHECK_ATTR = "useCheckLicense";
    public static final String RETRIES_LICENSE_CHECK_ATTR = "retriesCheckLicense";
    public static final String INTERVAL_LICENSE_CHECK_ATTR = "intervalCheckLicense";
    public static final String KEEP_ALIVE_ATTR = "keepalive";
    
    public static final String PREFERRED_UNIT_ATTR = "preferredUnit";
    
    /**
     * Unit codes held in preferredUnit. Meters is the default both for a new node and for an XML
     * element that lacks the unit attribute.
     */
    public static String UNIT_METERS = "m";
    public static String UNIT_MILLIMETERS = "mm";

    /* Model properties */
    private URI modelFile;
    /**
     * Kept in sync with the default passed to getStringAttribute in the XML constructor, so new
     * and loaded nodes start alike.
     */
    private String preferredUnit = UNIT_METERS;
    
    /**
     * Export flags. The native document flag is the only one on by default, and the XML
     * constructor uses the same true default for it.
     */
    private boolean exportSpaceClaimDoc = true;
    private boolean exportCatpart = false;
    private boolean exportCatproduct = false;
    private boolean exportCgr = false;
    private boolean exportIgs = false;
    private boolean exportStp = false;
    private boolean exportVda = false;
    private boolean exportJt = false;
    private boolean exportX_t = false;
    private boolean exportX_b = false;
    private boolean exportSat = false;
    private boolean exportSab = false;
    private boolean export3dm = false;
    private boolean exportPdf = false;
    
    /**
     * Screen-capture flags. All of them start off, and all use false as the XML default.
     */
    private boolean screencaptureDwg = false;
    private boolean screencaptureDxf = false;
    private boolean screencaptureWrl = false;
    private boolean screencaptureXaml = false;
    private boolean screencaptureStl = false;
    private boolean screencaptureBmp = false;
    private boolean screencaptureJpg = false;
    private boolean screencapturePng = false;
    private boolean screencaptureObj = false;
    private boolean screencaptureTif = false;
    private boolean screencaptureGif = false;
    private boolean screencaptureBip = false;
    
    /**
     * Export keys do not always match the extension getExportFormats emits. For example, the
     * exportStp flag is saved as "exportstep" but listed as "stp".
     */
    public static final String EXPORT_SPACECLAIMDOC_ATTR ="exportscdoc";
    public static final String EXPORT_CATPART_ATTR ="exportCATPart";
    public static final String EXPORT_CATPRODUCT_ATTR ="exportCATProduct";
    public static final String EXPORT_CGR_ATTR ="exportcgr";
    public static final String EXPORT_IGS_ATTR ="exportigs";
    public static final String EXPORT_STP_ATTR ="exportstep";
    public static final String EXPORT_VDA_ATTR ="exportvda";
    public static final String EXPORT_JT_ATTR ="exportjt";
    public static final String EXPORT_X_T_ATTR ="exportx_t";
    public static final String EXPORT_X_B_ATTR ="exportx_b";
    public static final String EXPORT_SAT_ATTR ="exportsat";
    public static final String EXPORT_SAB_ATTR ="exportsab";
    public static final String EXPORT_3DM_ATTR ="export3dm";
    public static final String EXPORT_PDF_ATTR ="exportpdf";

    
    /**
     * Capture keys, read in the XML constructor and written in toXMLElement alongside the export
     * keys.
     */
    public static final String CAPTURE_DWG_ATTR ="capturedwg";
    public static final String CAPTURE_DXF_ATTR ="capturedxf";
    public static final String CAPTURE_WRL_ATTR ="capturewrl";
    public static final String CAPTURE_XAML_ATTR ="capturexaml";
    public static final String CAPTURE_STL_ATTR ="capturestl";
    public static final String CAPTURE_BMP_ATTR ="capturebmp";
    public static final String CAPTURE_JPG_ATTR ="capturejpg";
    public static final String CAPTURE_PNG_ATTR ="capturepng";
    public static final String CAPTURE_OBJ_ATTR ="captureobj";
    public static final String CAPTURE_TIF_ATTR ="capturetif";
    public static final String CAPTURE_GIF_ATTR ="capturegif";
    public static final String CAPTURE_BIP_ATTR ="capturebip";
    
    /** Name of the file collecting DataNodes introspection */
    public static final String INTROSPECTION_FILE_NAME =
        "introspection.xml";

    /**
     * Builds a new node at the given grid position. Every property keeps its field initializer
     * until a setter or the XML constructor changes it.
     */
    public SpaceClaimNode(WorkflowGeometry workflowGeometry, int subsystem, int x, int y) {
        super(workflowGeometry, PREFIX, subsystem, x, y);
        setUseGrid(true);
    }

    /**
     * Restores a node from XML. The superclass reads the common node state first; then each
     * property here is read with a default that mirrors its field initializer.
     */
    public SpaceClaimNode(WorkflowGeometry workflowGeometry, XMLElement nodeElement) throws IllegalArgumentException {
        super(workflowGeometry, nodeElement);
        // When the model attribute is absent, modelFile stays null. toXMLElement then skips the
        // attribute, so a load-and-save round trip keeps it absent.
        if (nodeElement.getStringAttribute(MODEL_ATTR) != null) {
            modelFile =
                    NodeFileURIHandler.fromString(
                            nodeElement.getStringAttribute(MODEL_ATTR));
        }

        // The stored string is taken as is. A value other than "m" or "mm" is not rejected here.
        preferredUnit = nodeElement.getStringAttribute(PREFERRED_UNIT_ATTR, UNIT_METERS);

        // Each flag falls back to its default when its attribute is missing. This lets older files
        // without a newer key still load.
        exportSpaceClaimDoc = nodeElement.getBooleanAttribute(EXPORT_SPACECLAIMDOC_ATTR, true);
        exportCatpart = nodeElement.getBooleanAttribute(EXPORT_CATPART_ATTR, false);
        exportCatproduct = nodeElement.getBooleanAttribute(EXPORT_CATPRODUCT_ATTR, false);
        exportCgr = nodeElement.getBooleanAttribute(EXPORT_CGR_ATTR, false);
        exportIgs = nodeElement.getBooleanAttribute(EXPORT_IGS_ATTR, false);
        exportStp = nodeElement.getBooleanAttribute(EXPORT_STP_ATTR, false);
        exportVda = nodeElement.getBooleanAttribute(EXPORT_VDA_ATTR, false);
        exportJt = nodeElement.getBooleanAttribute(EXPORT_JT_ATTR, false);
        exportX_t = nodeElement.getBooleanAttribute(EXPORT_X_T_ATTR, false);
        exportX_b = nodeElement.getBooleanAttribute(EXPORT_X_B_ATTR, false);
        exportSat = nodeElement.getBooleanAttribute(EXPORT_SAT_ATTR, false);
        exportSab = nodeElement.getBooleanAttribute(EXPORT_SAB_ATTR, false);
        export3dm = nodeElement.getBooleanAttribute(EXPORT_3DM_ATTR, false);
        exportPdf = nodeElement.getBooleanAttribute(EXPORT_PDF_ATTR, false);


        // Capture flags are read the same way as the export flags, each defaulting to false.
        screencaptureDwg = nodeElement.getBooleanAttribute(CAPTURE_DWG_ATTR, false);
        screencaptureDxf = nodeElement.getBooleanAttribute(CAPTURE_DXF_ATTR, false);
        screencaptureWrl = nodeElement.getBooleanAttribute(CAPTURE_WRL_ATTR, false);
        screencaptureXaml = nodeElement.getBooleanAttribute(CAPTURE_XAML_ATTR, false);
        screencaptureStl = nodeElement.getBooleanAttribute(CAPTURE_STL_ATTR, false);
        screencaptureBmp = nodeElement.getBooleanAttribute(CAPTURE_BMP_ATTR, false);
        screencaptureJpg = nodeElement.getBooleanAttribute(CAPTURE_JPG_ATTR, false);
        screencapturePng = nodeElement.getBooleanAttribute(CAPTURE_PNG_ATTR, false);
        screencaptureObj = nodeElement.getBooleanAttribute(CAPTURE_OBJ_ATTR, false);
        screencaptureTif = nodeElement.getBooleanAttribute(CAPTURE_TIF_ATTR, false);
        screencaptureGif = nodeElement.getBooleanAttribute(CAPTURE_GIF_ATTR, false);
        screencaptureBip = nodeElement.getBooleanAttribute(CAPTURE_BIP_ATTR, false);
 
    }

    /**
     * Extends the superclass element with this node's properties. Every flag is written even when
     * false, so a saved file states each choice explicitly rather than relying on defaults.
     */
    @Override
    public XMLElement toXMLElement() {
        XMLElement nodeElement = super.toXMLElement();
        if (modelFile != null) {
            nodeElement.setStringAttribute(MODEL_ATTR, modelFile.toString());
        }

        nodeElement.setStringAttribute(PREFERRED_UNIT_ATTR, preferredUnit);

        nodeElement.setBooleanAttribute(EXPORT_SPACECLAIMDOC_ATTR, exportSpaceClaimDoc);
        nodeElement.setBooleanAttribute(EXPORT_CATPART_ATTR, exportCatpart);
        nodeElement.setBooleanAttribute(EXPORT_CATPRODUCT_ATTR, exportCatproduct);
        nodeElement.setBooleanAttribute(EXPORT_CGR_ATTR, exportCgr);
        nodeElement.setBooleanAttribute(EXPORT_IGS_ATTR, exportIgs);
        nodeElement.setBooleanAttribute(EXPORT_STP_ATTR, exportStp);
        nodeElement.setBooleanAttribute(EXPORT_VDA_ATTR, exportVda);
        nodeElement.setBooleanAttribute(EXPORT_JT_ATTR, exportJt);
        nodeElement.setBooleanAttribute(EXPORT_X_T_ATTR, exportX_t);
        nodeElement.setBooleanAttribute(EXPORT_X_B_ATTR, exportX_b);
        nodeElement.setBooleanAttribute(EXPORT_SAT_ATTR, exportSat);
        nodeElement.setBooleanAttribute(EXPORT_SAB_ATTR, exportSab);
        nodeElement.setBooleanAttribute(EXPORT_3DM_ATTR, export3dm);
        nodeElement.setBooleanAttribute(EXPORT_PDF_ATTR, exportPdf);

        
        nodeElement.setBooleanAttribute(CAPTURE_DWG_ATTR, screencaptureDwg);
        nodeElement.setBooleanAttribute(CAPTURE_DXF_ATTR, screencaptureDxf);
        nodeElement.setBooleanAttribute(CAPTURE_WRL_ATTR, screencaptureWrl);
        nodeElement.setBooleanAttribute(CAPTURE_XAML_ATTR, screencaptureXaml);
        nodeElement.setBooleanAttribute(CAPTURE_STL_ATTR, screencaptureStl);
        nodeElement.setBooleanAttribute(CAPTURE_BMP_ATTR, screencaptureBmp);
        nodeElement.setBooleanAttribute(CAPTURE_JPG_ATTR, screencaptureJpg);
        nodeElement.setBooleanAttribute(CAPTURE_PNG_ATTR, screencapturePng);
        nodeElement.setBooleanAttribute(CAPTURE_OBJ_ATTR, screencaptureObj);
        nodeElement.setBooleanAttribute(CAPTURE_TIF_ATTR, screencaptureTif);
        nodeElement.setBooleanAttribute(CAPTURE_GIF_ATTR, screencaptureGif);
        nodeElement.setBooleanAttribute(CAPTURE_BIP_ATTR, screencaptureBip);

        
        return nodeElement;
    }

    /**
     * Unlike the flag and unit setters, which only assign, this setter calls invalidate() after
     * storing the new model URI.
     */
    public void setModel(URI model) {
        this.modelFile = model;
        invalidate();
    }

    public URI getModelFile()
    {
        return modelFile;
    }

    /**
     * Runs the inherited checks first, then checks the model file under the model attribute key,
     * then checks the data inputs.
     */
    @Override
    public void validate(LogicValidator validator) {
        super.validate(validator);
        checkFileExistance(modelFile, validator, MODEL_ATTR);

        // Only DataNodes on the other input connector are checked; other node types there are
        // ignored. The port is looked up with the fixed index 1 and the data node's id, and the
        // result is cast to SpaceClaimPort.
        for (Node node : getInNodes(getOtherInputConnector())) {
            if (node instanceof DataNode) {
                SpaceClaimPort stringPort =
                        (SpaceClaimPort) getPort(
                        1,
                        node.getIdObj()
                        );
                // A missing port or a name that is empty after trimming each produce one error,
                // named after that data node. Two unnamed data nodes therefore yield two errors.
                if (stringPort == null ||
                        stringPort.getName().trim().length() == 0) {
                    validator.addLogicError(
                            MISSING_SPACECLAIM_PARAMETERS
                            + ": " + node.getName(),
                            this
                            );
                }
            }
        }
    }

    /**
     * It checks if the model file is inserted in the FileNodes in input
     * @return true if the model exists in a FileNode,
     * 		   false if the model does not exist in a FileNode
     */
    private boolean existsFile(File modelFile)
    {
		// Consider the design files of the FileNodes in input
		for (Node inNode : getInNodes())
		{
			// Only FileNode inputs are considered. With no FileNode among the inputs the loop ends
			// and the method returns false.
			if (inNode instanceof FileNode)
			{
				@SuppressWarnings("unchecked")
				ArrayList<String> filesList = ((FileNode) inNode).getDesignFiles();
		        for(String df:filesList)
		        {
		        	// Matching uses the file name alone, without its directory. For example, a
		        	// model at /work/a/part.scdoc matches the design file entry "part.scdoc". The
		        	// first match returns true.
		        	if(modelFile.getName().equals(df))
		        		return true;
		        }
			}
		}
    	return false;
    } 

    /**
     * Accepts only Double as input data. Since Double is final, the identity comparison admits
     * exactly that class. No output data type is accepted.
     */
    public boolean acceptInputData(Class<?> dataType) {
        return dataType == Double.class;
    }

    public boolean acceptOutputData(Class<?> dataType) {
        return false;
    }

    /**
     * @return The file owned by the node, that collect DataNodes introspection
     */
    public File getIntrospectionFile() {
        // Builds the path inside the node's user data directory on each call. Constructing a File
        // does not create anything on disk.
        return new File(getUsrDataDir(), INTROSPECTION_FILE_NAME);
    }

    /**
     * A size other than 16, 24, 36 or 48 keeps the initial ICON24. For example, a request for 32
     * returns the 24-pixel icon.
     */
    public ImageIcon getIcon(int iconSize) {
        ImageIcon icon = ICON24;
        switch (iconSize) {
            case 16:
                icon = ICON16;
                break;
            case 24:
                icon = ICON24;
                break;
            case 36:
                icon = ICON36;
                break;
            case 48:
                icon = ICON48;
                break;
        }
        return icon;
    }

	/**
	 * Plain accessors for the export and capture flags. None of the setters call invalidate(),
	 * unlike setModel.
	 */
	public boolean isExportSpaceClaimDoc() {
		return exportSpaceClaimDoc;
	}

	public void setExportSpaceClaimDoc(boolean exportSpaceClaimDoc) {
		this.exportSpaceClaimDoc = exportSpaceClaimDoc;
	}

	public boolean isExportCatpart() {
		return exportCatpart;
	}

	public void setExportCatpart(boolean exportCatpart) {
		this.exportCatpart = exportCatpart;
	}

	public boolean isExportCatproduct() {
		return exportCatproduct;
	}

	public void setExportCatproduct(boolean exportCatproduct) {
		this.exportCatproduct = exportCatproduct;
	}

	public boolean isExportCgr() {
		return exportCgr;
	}

	public void setExportCgr(boolean exportCgr) {
		this.exportCgr = exportCgr;
	}

	public boolean isExportIgs() {
		return exportIgs;
	}

	public void setExportIgs(boolean exportIgs) {
		this.exportIgs = exportIgs;
	}

	public boolean isExportStp() {
		return exportStp;
	}

	public void setExportStp(boolean exportStp) {
		this.exportStp = exportStp;
	}

	public boolean isExportVda() {
		return exportVda;
	}

	public void setExportVda(boolean exportVda) {
		this.exportVda = exportVda;
	}

	public boolean isExportJt() {
		return exportJt;
	}

	public void setExportJt(boolean exportJt) {
		this.exportJt = exportJt;
	}

	public boolean isExportX_t() {
		return exportX_t;
	}

	public void setExportX_t(boolean exportX_t) {
		this.exportX_t = exportX_t;
	}

	public boolean isExportX_b() {
		return exportX_b;
	}

	public void setExportX_b(boolean exportX_b) {
		this.exportX_b = exportX_b;
	}

	public boolean isExportSat() {
		return exportSat;
	}

	public void setExportSat(boolean exportSat) {
		this.exportSat = exportSat;
	}

	public boolean isExportSab() {
		return exportSab;
	}

	public void setExportSab(boolean exportSab) {
		this.exportSab = exportSab;
	}

	public boolean isExport3dm() {
		return export3dm;
	}

	public void setExport3dm(boolean export3dm) {
		this.export3dm = export3dm;
	}

	public boolean isExportPdf() {
		return exportPdf;
	}

	public void setExportPdf(boolean exportPdf) {
		this.exportPdf = exportPdf;
	}

	public boolean isScreencaptureDwg() {
		return screencaptureDwg;
	}

	public void setScreencaptureDwg(boolean screencaptureDwg) {
		this.screencaptureDwg = screencaptureDwg;
	}

	public boolean isScreencaptureDxf() {
		return screencaptureDxf;
	}

	public void setScreencaptureDxf(boolean screencaptureDxf) {
		this.screencaptureDxf = screencaptureDxf;
	}

	public boolean isScreencaptureWrl() {
		return screencaptureWrl;
	}

	public void setScreencaptureWrl(boolean screencaptureWrl) {
		this.screencaptureWrl = screencaptureWrl;
	}

	public boolean isScreencaptureXaml() {
		return screencaptureXaml;
	}

	public void setScreencaptureXaml(boolean screencaptureXaml) {
		this.screencaptureXaml = screencaptureXaml;
	}

	public boolean isScreencaptureStl() {
		return screencaptureStl;
	}

	public void setScreencaptureStl(boolean screencaptureStl) {
		this.screencaptureStl = screencaptureStl;
	}

	public boolean isScreencaptureBmp() {
		return screencaptureBmp;
	}

	public void setScreencaptureBmp(boolean screencaptureBmp) {
		this.screencaptureBmp = screencaptureBmp;
	}

	public boolean isScreencaptureJpg() {
		return screencaptureJpg;
	}

	public void setScreencaptureJpg(boolean screencaptureJpg) {
		this.screencaptureJpg = screencaptureJpg;
	}

	public boolean isScreencapturePng() {
		return screencapturePng;
	}

	public void setScreencapturePng(boolean screencapturePng) {
		this.screencapturePng = screencapturePng;
	}

	public boolean isScreencaptureObj() {
		return screencaptureObj;
	}

	public void setScreencaptureObj(boolean screencaptureObj) {
		this.screencaptureObj = screencaptureObj;
	}

	public boolean isScreencaptureTif() {
		return screencaptureTif;
	}

	public void setScreencaptureTif(boolean screencaptureTif) {
		this.screencaptureTif = screencaptureTif;
	}

	public boolean isScreencaptureGif() {
		return screencaptureGif;
	}

	public void setScreencaptureGif(boolean screencaptureGif) {
		this.screencaptureGif = screencaptureGif;
	}

	public boolean isScreencaptureBip() {
		return screencaptureBip;
	}

	public void setScreencaptureBip(boolean screencaptureBip) {
		this.screencaptureBip = screencaptureBip;
	}

	/**
	 * Collects the extension of each enabled flag in a fixed order: exports first, then captures.
	 * With scdoc, stp and png enabled the result is "scdoc,stp,png". With every flag off it is the
	 * empty string.
	 */
	public String getExportFormats() {
		ArrayList<String> list = new ArrayList<String>();
		if(isExportSpaceClaimDoc()==true)
		{
			list.add("scdoc");
		}
		if(isExportCatpart()==true)
		{
			list.add("CATPart");
		}
		if(isExportCatproduct()==true)
		{
			list.add("CATProduct");
		}
		if(isExportCgr()==true)
		{
			list.add("cgr");
		}
		if(isExportIgs()==true)
		{
			list.add("igs");
		}
		if(isExportStp()==true)
		{
			list.add("stp");
		}
		if(isExportVda()==true)
		{
			list.add("vda");
		}
		if(isExportJt()==true)
		{
			list.add("jt");
		}
		if(isExportX_t()==true)
		{
			list.add("x_t");
		}
		if(isExportX_b()==true)
		{
			list.add("x_b");
		}
		if(isExportSat()==true)
		{
			list.add("sat");
		}
		if(isExportSab()==true)
		{
			list.add("sab");
		}
		if(isExport3dm()==true)
		{
			list.add("3dm");
		}
		if(isExportPdf()==true)
		{
			list.add("pdf");
		}
		// Capture extensions go into the same list right after the exports. The string carries no
		// marker saying which group an entry came from.
		if(isScreencaptureDwg()==true)
		{
			list.add("dwg");
		}
		if(isScreencaptureDxf()==true)
		{
			list.add("dxf");
		}
		if(isScreencaptureWrl()==true)
		{
			list.add("wrl");
		}
		if(isScreencaptureXaml()==true)
		{
			list.add("xaml");
		}
		if(isScreencaptureStl()==true)
		{
			list.add("stl");
		}
		if(isScreencaptureBmp()==true)
		{
			list.add("bmp");
		}
		if(isScreencaptureJpg()==true)
		{
			list.add("jpg");
		}
		if(isScreencapturePng()==true)
		{
			list.add("png");
		}
		if(isScreencaptureObj()==true)
		{
			list.add("obj");
		}
		if(isScreencaptureTif()==true)
		{
			list.add("tif");
		}
		if(isScreencaptureGif()==true)
		{
			list.add("gif");
		}
		if(isScreencaptureBip()==true)
		{
			list.add("bip");
		}
		// Joins with a comma before every entry except the first, with no spaces. A single enabled
		// flag yields just its extension, with no comma.
		String out="";
		for(int i=0;i< list.size();i++)
		{
			if(i!=0)
			{
				out+=",";
			}
			out+=list.get(i);
		}
		return out;
	}

	/**
	 * Returns the unit code as stored, which defaults to meters.
	 */
	public String getPreferredUnit() {
		return preferredUnit;
	}

	/**
	 * Stores any string it is given without checking it against the unit constants, and does not
	 * call invalidate().
	 */
	public void setPreferredUnit(String selectedKey) {
		this.preferredUnit = selectedKey;
	}

}
