/*
 * Runs one CAD toolkit session per job. It loads the native binding, starts the CAD executable
 * through a generated Windows script and connects to it asynchronously. It then either runs a
 * parametric job or writes an introspection XML that describes the model's parameters. In the job
 * path, startIntegration copies the job bean's settings into fields, opens the model, writes
 * numeric inputs, regenerates, runs an optional macro and optionally backs the model up. It then
 * runs every enabled export and reads analysis-feature parameters back into the output ports. The
 * session, connection, model and job directory live in shared fields, so setup and setURIResolve
 * must come first, and dispose or kill must come last to end the connection and terminate the
 * process tree whose pids the script writes to a file.
 */
package it.velrotix.integration.proengineer.remote;

import com.ptc.cipjava.jxthrowable;
import com.ptc.pfc.pfcAssembly.Assembly;
import com.ptc.pfc.pfcAsyncConnection.AsyncConnection;
import com.ptc.pfc.pfcAsyncConnection.pfcAsyncConnection;
import com.ptc.pfc.pfcExceptions.XToolkitGeneralError;
import com.ptc.pfc.pfcExceptions.XToolkitNoLicense;
import com.ptc.pfc.pfcExceptions.XToolkitRegenerateAgain;
import com.ptc.pfc.pfcExport.AssemblyConfiguration;
import com.ptc.pfc.pfcExport.Export3DInstructions;
import com.ptc.pfc.pfcExport.GeometryFlags;
import com.ptc.pfc.pfcExport.InclusionFlags;
import com.ptc.pfc.pfcExport.pfcExport;
import com.ptc.pfc.pfcFeature.Feature;
import com.ptc.pfc.pfcFeature.FeatureType;
import com.ptc.pfc.pfcFeature.Features;
import com.ptc.pfc.pfcGeometry.CoordSystem;
import com.ptc.pfc.pfcModel.CGMExportType;
import com.ptc.pfc.pfcModel.CGMFILEExportInstructions;
import com.ptc.pfc.pfcModel.CGMScaleType;
import com.ptc.pfc.pfcModel.CoordSysExportInstructions;
import com.ptc.pfc.pfcModel.Dependencies;
import com.ptc.pfc.pfcModel.Dependency;
import com.ptc.pfc.pfcModel.ExportInstructions;
import com.ptc.pfc.pfcModel.ExportType;
import com.ptc.pfc.pfcModel.Model;
import com.ptc.pfc.pfcModel.ModelDescriptor;
import com.ptc.pfc.pfcModel.ModelType;
import com.ptc.pfc.pfcModel.Models;
import com.ptc.pfc.pfcModel.pfcModel;
import com.ptc.pfc.pfcModelItem.ModelItemType;
import com.ptc.pfc.pfcModelItem.ModelItems;
import com.ptc.pfc.pfcModelItem.ParamValue;
import com.ptc.pfc.pfcModelItem.Parameter;
import com.ptc.pfc.pfcModelItem.Parameters;
import com.ptc.pfc.pfcPart.Part;
import com.ptc.pfc.pfcSelect.Selection;
import com.ptc.pfc.pfcSelect.pfcSelect;
import com.ptc.pfc.pfcSession.Session;
import com.ptc.pfc.pfcShrinkwrap.ShrinkwrapFacetedPartInstructions;
import com.ptc.pfc.pfcShrinkwrap.ShrinkwrapMergedSolidInstructions;
import com.ptc.pfc.pfcShrinkwrap.ShrinkwrapModelExportInstructions;
import com.ptc.pfc.pfcShrinkwrap.ShrinkwrapSTLInstructions;
import com.ptc.pfc.pfcShrinkwrap.ShrinkwrapSurfaceSubsetInstructions;
import com.ptc.pfc.pfcShrinkwrap.ShrinkwrapVRMLInstructions;
import com.ptc.pfc.pfcShrinkwrap.pfcShrinkwrap;
import com.ptc.pfc.pfcSolid.RegenInstructions;
import com.ptc.pfc.pfcSolid.ShrinkwrapExportInstructions;
import com.ptc.pfc.pfcSolid.Solid;
import com.ptc.pfc.pfcSolid.pfcSolid;
import com.ptc.pfc.pfcWindow.DotsPerInch;
import com.ptc.pfc.pfcWindow.RasterDepth;
import com.ptc.pfc.pfcWindow.RasterImageExportInstructions;
import com.ptc.pfc.pfcWindow.Window;
import com.ptc.pfc.pfcWindow.pfcWindow;

import it.velrotix.integration.proengineer.job.ProEngineerJobBean;
import it.velrotix.integration.proengineer.props.ProEngineerPort;
import it.velrotix.integration.proengineer.workflow.library.ProEngineerNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.system.windows.WindowsUtils;
import it.velrotix.workflow.DataPort;
import it.velrotix.workflow.fileurihandler.NodeFileURIHandler;
import it.velrotix.workflow.fileurihandler.resolvers.EmbeddedFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nanoxml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps all per-job state in instance fields: the export flags and options copied from the job
 * bean, the CAD session and connection, the loaded model and the pids of the launched processes.
 * None of these methods is synchronized, so two jobs interleaved on one instance would overwrite
 * each other's fields.
 */
public class ProEngineerCOM {

	// export types
    public final static int GENERAL_INFO_TYPE = 0;
    public final static int RELATIONS_TYPE = 1;
    public final static int NEUTRAL_TYPE = 2;
    public final static int VRML_TYPE = 3;
    
    /**
     * Values 4 to 8 choose the CoordSysExportInstructions variant in exportCoordSysCAD. The same
     * int is passed to ExportType.FromInt in isExportSupported when an export fails, so changing a
     * value changes which toolkit export type the support check asks about.
     */
    public final static int CATIA_FACETS_TYPE = 4;
    public final static int INVENTOR_TYPE = 5;
    public final static int RENDER_TYPE = 6;
    public final static int STLASCII_TYPE = 7;
    public final static int STLBINARY_TYPE = 8;
    
    /**
     * Values 9 to 12 only select the raster instruction factory in exportImage. They never reach
     * isExportSupported, because image exports go through the window and not through model.Export.
     */
    public final static int JPEG_TYPE = 9;
    public final static int TIFF_TYPE = 10;
    public final static int BITMAP_TYPE = 11;
    public final static int EPS_TYPE = 12;
    
    // shrinkwrap export types
    public final static int SW_SURFACES_TYPE = 13;
    /**
     * Values 13 to 17 only select a branch of the switch in shrinkwrapCommand. A value outside
     * this range leaves the instruction object null, and the first setter call on it then throws a
     * NullPointerException.
     */
    public final static int SW_PART_TYPE = 14;
    public final static int SW_STL_TYPE = 15;
    public final static int SW_VRML_TYPE = 16;
    public final static int SW_MERGED_TYPE = 17;
    
    /**
     * Result codes of isExportSupportedCommand. Each code maps to a localized message in
     * IS_EXPORT_SUPPORTED_LABELS, and the export methods throw that message when model.Export
     * fails.
     */
    public final static Integer EXPORT_SUPPORTED = new Integer(0);
    public final static Integer CONFIGURATION_NOT_SUPPORTED = new Integer(1);
    public final static Integer GEOMETRY_NOT_SUPPORTED = new Integer(2);
    public final static Integer EXPORT_NOT_SUPPORTED = new Integer(3);

    public final static String SYSTEM_NAME = "systemName";
    public final static String SYSTEM_ATTR = "systemCoord";
    public final static int SYS_DEFAULT = 0;
    
    /**
     * Resolved once, when the class is initialized, like every label below. setInputParameter puts
     * this text in front of the parameter name when no parameter of the model has that name.
     */
    public final static String CANNOT_FIND_PARAMETER_LABEL = ProEngineerNodeManager.getString("proe.job.error.noparameter");
    public final static String PROENGINEER_TAG = "proengineer";
    public final static String PROENGINEER_NAME = ProEngineerNodeManager.getString("intro.tree.label.proengineer");
    public final static String ANALYSIS_PARAMETER_TAG = "analysisparameter";
    public final static String SIGNATURE_ATTR = "signature";

    public static final String INTRO_SYS_NAME = "introspectionSystem.xml";
    
    private final static String CREO = "parametric.exe";
    private final static String XTOP = "xtop.exe";
    private final static String COMM_MSG = "pro_comm_msg.exe";
    private final static String NMSD = "nmsd.exe";
    private final static String AGENT = "creoagent.exe";
    
    /**
     * Cap on attempts in regenerateLoop. Attempts 1 to 3 that end in XToolkitRegenerateAgain
     * recurse, and attempt 4 rethrows whatever it gets, so one regenerate() call makes at most
     * four Regenerate calls.
     */
    private final static int MAX_REGENERATION_NUM = 4;
    
    // CAD type exported
    private final static int ACIS_TYPE = 28;
    private final static int CATIA_TYPE = 22;
    /**
     * CATIA_PODUCT and CATIA_PART are used only as switch keys in exportCAD, where the instruction
     * factories are looked up by reflection. When an export with either key fails,
     * isExportSupported passes the value to ExportType.FromInt, and any exception there yields
     * EXPORT_NOT_SUPPORTED.
     */
    private final static int CATIA_PODUCT = 100;
    private final static int CATIA_PART = 101;
    private final static int CATIA_MODEL_TYPE = 27;
    private final static int IGES_TYPE = 14;
    private final static int SET_TYPE = 17;
    private final static int STEP_TYPE = 15;
    private final static int VDA_TYPE = 16;
    
    private final static String SERVER_STARTED_LABEL = ProEngineerNodeManager.getString("proe.label.server.started");
    
    private final static String EXPORT_SUPPORTED_LABEL = ProEngineerNodeManager.getString("proe.error.export.supported");
    private final static String CONFIGURATION_NOT_SUPPORTED_LABEL = ProEngineerNodeManager.getString("proe.error.export.configuration");
    private final static String GEOMETRY_NOT_SUPPORTED_LABEL = ProEngineerNodeManager.getString("proe.error.export.geometry");
    private final static String EXPORT_NOT_SUPPORTED_LABEL = ProEngineerNodeManager.getString("proe.error.export.unsupported");

    private final static String FILE_FORMAT_UNSUPPORTED = ProEngineerNodeManager.getString("proe.error.file.notsupported");
    
    private final static String INPUT_VARIABLE_IS_NAN_LABEL = ProEngineerNodeManager.getString("proe.job.error.inputisnan");
    private final static String SETTING_INPUT_LABEL = ProEngineerNodeManager.getString("proe.job.message.settinginput");
    private final static String SET_INPUT_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.setinput");

    private final static String MODELFILE_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.modelfile");
    
    private final static String OPEN_MODEL_LABEL = ProEngineerNodeManager.getString("proe.job.message.openmodel");
    private final static String RUN_USER_MACRO_LABEL = ProEngineerNodeManager.getString("proe.job.message.runmacro");
    private final static String RUN_MACRO_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.runmacro");
    private final static String SAVE_MODEL_LABEL = ProEngineerNodeManager.getString("proe.job.message.savemodel");
    private final static String CANNOT_SAVE_LABEL = ProEngineerNodeManager.getString("proe.job.warning.storeindir");
    private final static String EXPORT_INFO_LABEL = ProEngineerNodeManager.getString("proe.job.message.export.infofile");
    private final static String CANNOT_CHANGE_EXPORT_DIR_LABEL = ProEngineerNodeManager.getString("proe.job.warning.changeexportdir");
    private final static String EXPORT_INFOFILE_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.export.infofile");
    private final static String EXPORT_CADFILE_LABEL = ProEngineerNodeManager.getString("proe.job.message.export.cadfile");
    private final static String EXPORT_CADFILE_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.export.cadfile");
    private final static String EXPORT_IMAGE_LABEL = ProEngineerNodeManager.getString("proe.job.message.export.image");
    private final static String EXPORT_IMAGE_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.export.image");
    private final static String EXPORT_SHRINKWRAP_LABEL = ProEngineerNodeManager.getString("proe.job.message.export.shrinkwrap");
    private final static String EXPORT_SHRINKWRAP_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.export.shrinkwrap");
    
    private final static String EXTRACTING_OUTPUT_LABEL = ProEngineerNodeManager.getString("proe.job.message.extractingoutput");
    private final static String NO_OUTPUT_VALUE_LABEL = ProEngineerNodeManager.getString("proe.job.error.nooutputvalue");
    private final static String REGENERATE_MODEL_LABEL = ProEngineerNodeManager.getString("proe.job.message.regeneratemodel");
    private final static String REGENERATE_ERROR_LABEL = ProEngineerNodeManager.getString("proe.job.error.regeneratemodel");
    
    private final static String ERROR_CATIA_EXPORT = ProEngineerNodeManager.getString("proe.job.error.catiaexport");
    private final static String ERROR_CATIAPART_EXPORT = ProEngineerNodeManager.getString("proe.job.error.catiapartexport");
    private final static String ERROR_CATIAPRODUCT_EXPORT = ProEngineerNodeManager.getString("proe.job.error.catiaproductexport");
    private final static String ERROR_SET_EXPORT = ProEngineerNodeManager.getString("proe.job.error.setexport");

    private final static String INTROSPECTION_IS_EMPTY_LABEL = ProEngineerNodeManager.getString("proe.intro.error.xml.empty");
    
    private final static String ASSEMBLY_TAG = "assembly";
    private final static String PART_TAG = "part";
    private final static String MODEL_NAME_ATTR = "modelname";
    /**
     * ID_ATTR, PROE_TYPE and PROE_LABEL are written on introspection entries by createPropertyXML.
     * setInputVariables and getOutputVariables read ProEngineerPort attributes with the same keys,
     * so renaming one side alone would break the lookup of model, parameter or feature names.
     */
    private final static String ID_ATTR = "proeid";
    private final static String PROE_TYPE = "proetype";
    private final static String PROE_LABEL = "proelable";
    private final static String TYPE_ATTR = "type";
    private final static String TYPE_INPUT_NAME = ProEngineerNodeManager.getString("intro.tree.type.input");
    private final static String TYPE_OUTPUT_NAME = ProEngineerNodeManager.getString("intro.tree.type.output");
    private final static String VALUE_ATTR = "value";
    
    private final static String USER_PARAMETER_TAG = "userparameter";
    private final static String ANALYSIS_TAG = "analysis";  
    
    private final static String XML_INTROSPECTION_TAG = "introspection";
    private final static String XML_INPUT_INTRO_TAG = "inputintro";
    private final static String XML_OUTPUT_INTRO_TAG = "outputintro";
	private final static String NAME_ATTR = "name";

    /**
     * Filled once by the static block below. It is keyed by the Integer constants, which works
     * because HashMap compares keys with equals, so a separately boxed equal value finds the same
     * label.
     */
    private final static HashMap<Integer, String> IS_EXPORT_SUPPORTED_LABELS = new HashMap<Integer, String>();
    
    static {
    	IS_EXPORT_SUPPORTED_LABELS.put(EXPORT_SUPPORTED, EXPORT_SUPPORTED_LABEL);
    	IS_EXPORT_SUPPORTED_LABELS.put(CONFIGURATION_NOT_SUPPORTED, CONFIGURATION_NOT_SUPPORTED_LABEL);
    	IS_EXPORT_SUPPORTED_LABELS.put(GEOMETRY_NOT_SUPPORTED, GEOMETRY_NOT_SUPPORTED_LABEL);
    	IS_EXPORT_SUPPORTED_LABELS.put(EXPORT_NOT_SUPPORTED, EXPORT_NOT_SUPPORTED_LABEL);
    }
    
	/**
	 * Assigned by setup from the job bean. setInputVariables casts each key to ProEngineerPort and
	 * each value to Double, so any other value type throws a ClassCastException before the
	 * parameter is written.
	 */
	protected HashMap<DataPort,Object> inputPorts;
	/**
	 * getOutputVariables replaces the value of each existing key with the Double read from the
	 * model. Callers read the job's results from this map after startIntegration returns.
	 */
	protected HashMap<DataPort,Object> outputPorts;
	protected ProEngineerJobBean jobBean;
	/**
	 * Must be set through setURIResolve before startIntegration or createIntrospectionXML, because
	 * every URI taken from the job bean (job dir, model, macro, result file) is resolved through
	 * it.
	 */
	protected NodeFileURIHandler uriResolver;
	
	/**
	 * The input, output and coordinate-system elements all belong to introDocument.
	 * createIntrospectionXML creates that document before it builds them, so building any of them
	 * earlier would fail on a null document.
	 */
	private Element inputElement;
	
	private Element outputElement;

	private Document introDocument;

	/**
	 * Obtained once in createProESession from the connection. exportPESessionCommand and
	 * isExportSupportedCommand also overwrite it with their argument, so every later call on this
	 * instance uses whichever session was stored last.
	 */
	private Session session;

	private AsyncConnection connection;
	/**
	 * Set in initProEngineer's finally block, even when the launch throws. This lets kill still
	 * read the pid file and terminate whatever the script managed to start.
	 */
	private boolean canKill = false;
	
	private File modelFile;
	/**
	 * solidModel is filled only by openSolidModel, for introspection. model is filled by openModel
	 * in the job path, and it is the one that exports, regeneration, backup and changeDir use.
	 */
	private Solid solidModel;
	private Model model;
	/**
	 * Filled by calculatePid from the pid file just before killProcesses runs. The default and
	 * failure value is -1, and a value of 0 or below means that process is not killed.
	 */
	private int proePid = -1;
	private int childPid = -1;
	private int nephewPid = -1;
	private File processDir;
	/**
	 * Names from the source directory, sorted case-insensitively by processModel and searched by
	 * prefix in recursiveDependencies to find the file behind each dependency.
	 */
	private ArrayList<String> sourceFiles;
	private ArrayList<String> filesDependencies = new ArrayList<String>();
	/**
	 * True when the model URI is relative. openModelFile then opens the resolved file directly,
	 * even when its name ends in a version number rather than prt or asm.
	 */
	private boolean relativeModel;
	
	private int regenerationNumber;	
	/**
	 * When true, runMacro keeps only the resolved macro path and re-roots it under processDir.
	 */
	private boolean relativeMacro;
	private File macroFile;
	
	
	// CAD exports
	private boolean exportACIS = false;
	private boolean exportBITMAP = false;
	private boolean exportCATIAFACET = false;
	private boolean exportCATIA = false;
	private boolean exportCATIAPart = false;
	private boolean exportCATIAProduct = false;
	private boolean exportEPS = false;
	private boolean exportIGES = false;
	private boolean exportJPEG = false;
	private boolean exportSET = false;
	private boolean exportSTLASCII = false;
	private boolean exportTIFF = false;
	private boolean exportVDA = false;

	private boolean shrinkwrapMerged = false;
	private boolean shrinkwrapPart = false;
	private boolean shrinkwrapSTL = false;
	private boolean shrinkwrapSurfaces = false;
	private boolean shrinkwrapVRML = false;
	private boolean exportCGM = false;
	private boolean exportVRML = false;

	/**
	 * COORD_SYSTEMS element that processXMLSys builds from solidModel's coordinate systems.
	 * createIntrospectionXML appends it to the document root after the input and output trees.
	 */
	private Element sysElement;
	private XMLElement xmlSYS;
	private boolean embeddedModel;

	private File resultsysfile;

	private boolean exportModelInfo = false;
	private boolean exportRelations = false;
	/**
	 * Copied from the job bean. When true, storeModel backs the model up into processDir and
	 * renames the stored files.
	 */
	private boolean storModel;
	private boolean exportCATIA4MODEL = false;
	private boolean exportNEUTRAL = false;
	private boolean exportSTEP = false;
	private boolean exportSTLBinary = false;
	/**
	 * In each CAD format group the int assembly attribute goes to AssemblyConfiguration.FromInt in
	 * exportCAD. The wireframe, solids and surface booleans become GeometryFlags, and the datum,
	 * blanked and faceted booleans become InclusionFlags.
	 */
	private int igesAssemblyAttr;
	private boolean igesWireFrameAttr;
	private boolean igesSolidsAttr;
	private boolean igesSurfaceAttr;
	private boolean igesDatumAttr;
	private boolean igesBlankedAttr;
	private boolean igesFacetedAttr;
	private int setAssemblyAttr;
	private boolean setWireFrameAttr;
	private boolean setSolidsAttr;
	private boolean setSurfaceAttr;
	private boolean setFacetedAttr;
	private boolean setDatumAttr;
	private boolean setBlankedAttr;

	private int vdaAssemblyAttr;
	private boolean vdaWireFrameAttr;
	private boolean vdaSolidAttr;
	private boolean vdaSurfaceAttr;
	private boolean vdaDatumAttr;
	private boolean vdaBlankedAttr;
	private boolean vdaFacetedAttr;
	private int stepAssemblyAttr;

	private boolean stepWireFrameAttr;
	private boolean stepSurfaceAttr;
	private boolean stepDatumAttr;
	private boolean stepBlankedAttr;
	private boolean stepFacetedAttr;
	/**
	 * Names the coordinate system that exportCAD searches for. A match other than the two default
	 * names becomes the export's reference system; no match, or a default name, leaves the
	 * reference system null.
	 */
	private String stepSysName;
	private boolean stepSolidAttr;
	private int catiaAssemblyAttr;
	private boolean catiaWireFrameAttr;
	private boolean catiaSolidsAttr;
	private boolean catiaSurfaceAttr;
	private boolean catiaDatumAttr;
	private boolean catiaBlankedAttr;
	private boolean catiaFacetedAttr;
	private String catiaSysName;
	/**
	 * Facet settings passed to exportCoordSysCAD. A quality of 0 makes it send chord height and
	 * angle control instead; any other quality is sent alone.
	 */
	private int catiaFacetQuality;
	private double catiaFacetMaxChordHeight;
	private double catiaFacetAngleControl;
	
	private boolean exportINVENTOR = false;
	private int inventorQuality;
	private double inventorMaxChordHeight;
	private double inventorAngleControl;
	private boolean exportRENDER = false;
	private int renderQuality;
	private double renderMaxChordHeight;
	private double renderAngleControl;
	
	private int stlBinaryQuality;
	private double stlBinaryMaxChordHeight;
	private double stlBinaryAngleControl;
	
	private int stlASCIIQuality;
	private double stlASCIIMaxChordHeight;
	private double stlASCIIAngleControl;

	/**
	 * Shrinkwrap settings for five output kinds, forwarded unchanged by the exportShrinkwrap*
	 * wrappers to shrinkwrapCommand. Only the surface-subset kind uses the small-surface settings,
	 * and only the faceted-part kind uses the light-weight flag.
	 */
	private int swSurfacesQuality;
	private boolean swSurfacesAutoHoleFilling;
	private boolean swSurfacesIgnoreSkeleton;
	private boolean swSurfacesIgnoreQuilts;
	private boolean swSurfacesAssignMassProps;
	private boolean swSurfacesIgnoreSmallSurf;
	private double swSurfacesSmallSurfPerc;
	private boolean swSurfacesLightWeight;
	private int swPartQuality;
	private boolean swPartAutoHoleFilling;
	private boolean swPartIgnoreSkeleton;
	private boolean swPartIgnoreQuilts;
	private boolean swPartAssignMassProps;
	private boolean swPartIgnoreSmallSurf;
	private double swPartSmallSurfPerc;
	private boolean swPartLightWeight;
	private int swSTLQuality;
	private boolean swSTLAutoHoleFilling;
	private boolean swSTLIgnoreSkeleton;
	private boolean swSTLIgnoreQuilts;
	private boolean swSTLAssignMassProps;
	private boolean swSTLIgnoreSmallSurf;
	private double swSTLSmallSurfPerc;
	private boolean swSTLLightWeight;
	private int swVRMLQuality;
	private boolean swVRMLAutoHoleFilling;
	private boolean swVRMLIgnoreSkeleton;
	private boolean swVRMLIgnoreQuilts;
	private boolean swVRMLAssignMassProps;
	private boolean swVRMLIgnoreSmallSurf;
	private double swVRMLSmallSurfPerc;
	private boolean swVRMLLightWeight;
	private int swMergedQuality;
	private boolean swMergedAutoHoleFilling;
	private boolean swMergedIgnoreSkeleton;
	private boolean swMergedIgnoreQuilts;
	private boolean swMergedAssignMassProps;
	private boolean swMergedIgnoreSmallSurf;
	private double swMergedSmallSurfPerc;
	private boolean swMergedLightWeight;

	private int acisAssemblyAttr;
	private boolean acisWireFrameAttr;
	private boolean acisSolidsAttr;
	private boolean acisSurfaceAttr;
	private boolean acisDatumAttr;
	private boolean acisBlankedAttr;
	private boolean acisFacetedAttr;
	private String acisSysName;
	
	private int catia4modelAssemblyAttr;
	private boolean catia4modelWireFrameAttr;
	private boolean catia4modelSolidsAttr;
	private boolean catia4modelSurfaceAttr;
	private boolean catia4modelDatumAttr;
	private boolean catia4modelBlankedAttr;
	private boolean catia4modelFacetedAttr;
	private String catia4modelSysName;
	
	/**
	 * Width and height, dpi code and depth code for the four raster exports. exportImage converts
	 * the two codes with DotsPerInch.FromInt and RasterDepth.FromInt, so they must be values those
	 * enums accept.
	 */
	private double tiffHeight;
	private double tiffWidth;
	private int tiffDpi;
	private int tiffDepth;
	
	private double bitmapHeight;
	private double bitmapWidth;
	private int bitmapDpi;
	private int bitmapDepth;
	
	private double epsHeight;
	private double epsWidth;
	private int epsDpi;
	private int epsDepth;

	private double jpegHeight;
	private double jpegWidth;
	private int jpegDpi;
	private int jpegDepth;
	
	/**
	 * Converted by CGMExportType.FromInt and CGMScaleType.FromInt in exportCGM, which throws when
	 * a code has no matching enum value.
	 */
	private int cgmTypeAttr;
	private int cgmScaleAttr;
	/**
	 * A path relative to the JVM's working directory. The generated script writes 'key value'
	 * lines into this file, and calculatePid reads them back as a Properties file.
	 */
	private File pidFile;
	private int catiaProductAssemblyAttr;
	private boolean catiaProductWireFrameAttr;
	private boolean catiaProductSolidsAttr;
	private boolean catiaProductSurfaceAttr;
	private boolean catiaProductDatumAttr;
	private boolean catiaProductBlankedAttr;
	private boolean catiaProductFacetedAttr;
	private String catiaProductSysName;
	private int catiaPartAssemblyAttr;
	private boolean catiaPartWireFrameAttr;
	private boolean catiaPartSolidsAttr;
	private boolean catiaPartSurfaceAttr;
	private boolean catiaPartDatumAttr;
	private boolean catiaPartBlankedAttr;
	private boolean catiaPartFacetedAttr;
	private String catiaPartSysName;

	/**
	 * Loads the native library during construction, so creating an instance fails with an
	 * exception whenever the configured library file cannot be loaded.
	 */
	public ProEngineerCOM() throws Exception {
		super();
		initLibrary();
	}
	
	/**
	 * Catches Throwable because System.load reports a bad path or an incompatible binary as
	 * UnsatisfiedLinkError, an Error that a catch of Exception would miss. The original error is
	 * kept as the cause.
	 */
	public void initLibrary() throws Exception{
		
		File PROE_DLL_FILE = ProEngineerNodeManager.getNodePreferences().getProEngineerDLLFile();
		
		try {
			System.load(PROE_DLL_FILE.getAbsolutePath());
		} catch (Throwable th){
			throw new Exception("Error loading library", th);
		}
	}
	

	/**
	 * The order is required. The connection must exist before createProESession asks it for a
	 * session, and changeSessionDir needs both that session and processDir, which startIntegration
	 * sets before calling this method.
	 */
	private void startProe() throws Exception {
		initProEngineer();
		createProESession();
		changeSessionDir();
	}
	
	/**
	 * Reads the executable and the file from getProEngineerPSFFile out of the node preferences and
	 * hands both to startProEngineer, which generates and runs the launch script.
	 */
	public void initProEngineer() throws Exception {
		
		File proeEXE = ProEngineerNodeManager.getNodePreferences().getProEngineerEXEFile();
		
		File psFile = ProEngineerNodeManager.getNodePreferences().getProEngineerPSFFile();
		
		try {
			this.connection = startProEngineer(proeEXE, psFile);
		} finally {
			canKill = true;
		}
	}

	/**
	 * Rewraps any failure in a plain Exception that carries only the message, so the original
	 * exception type and its stack trace are not passed on.
	 */
	public void changeSessionDir() throws Exception {
		try {
			session.ChangeDirectory(processDir.getCanonicalPath());
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Copies every setting from the job bean into fields before starting the CAD process, so the
	 * export helpers later read only fields. It then runs the job steps in a fixed order and
	 * returns 0. A step that rethrows ends the job with that exception, while single exports only
	 * print their failures.
	 */
	public int startIntegration() throws Exception {
		// Resolved before anything else, because changeSessionDir, storeModel, the exports and the
		// unversioned model copies all place their files under processDir.
		setProcessDir(jobBean.getJobDir());
		setModelFile(jobBean.getModelProperty());
		setMacroFile(jobBean.getMacroProperty());
		this.storModel = jobBean.isStoreModel();
		this.exportIGES = jobBean.isExportIGES();
		this.igesAssemblyAttr = jobBean.getIgesAssemblyAttr();
		this.igesWireFrameAttr = jobBean.isIgesWireFrameAttr();
		this.igesSolidsAttr = jobBean.isIgesSolidsAttr();
		this.igesSurfaceAttr = jobBean.isIgesSurfaceAttr();
		this.igesDatumAttr = jobBean.isIgesDatumAttr();
		this.igesBlankedAttr = jobBean.isIgesBlankedAttr();
		this.igesFacetedAttr = jobBean.isIgesFacetedAttr();
		this.stepSysName = jobBean.getStepSysName();
		this.exportSET = jobBean.isExportSET();
		this.setAssemblyAttr = jobBean.getSetAssemblyAttr();
		this.setWireFrameAttr = jobBean.isSetWireFrameAttr();
		this.setSolidsAttr = jobBean.isSetsSolidAttr();
		this.setSurfaceAttr = jobBean.isSetSurfaceAttr();
		this.setDatumAttr = jobBean.isSetDatumAttr();
		this.setBlankedAttr = jobBean.isSetBlankedAttr();
		this.setFacetedAttr = jobBean.isSetFacetedAttr();
		this.exportVDA = jobBean.isExportVDA();
		this.vdaAssemblyAttr = jobBean.getVdaAssemblyAttr();
		this.vdaWireFrameAttr = jobBean.isVdaWireFrameAttr();
		this.vdaSolidAttr = jobBean.isVdaSolidAttr();
		this.vdaSurfaceAttr = jobBean.isVdaSurfaceAttr();
		this.vdaDatumAttr = jobBean.isVdaDatumAttr();
		this.vdaBlankedAttr = jobBean.isVdaBlankedAttr();
		this.vdaFacetedAttr = jobBean.isVdaFacetedAttr();
		this.exportSTEP = jobBean.isExportSTEP();
		this.stepAssemblyAttr = jobBean.getStepAssemblyAttr();
		this.stepWireFrameAttr = jobBean.isStepWireFrameAttr();
		this.stepSolidAttr = jobBean.isStepSolidAttr();
		this.stepSurfaceAttr = jobBean.isStepSurfaceAttr();
		this.stepDatumAttr = jobBean.isStepDatumAttr();
		this.stepBlankedAttr = jobBean.isStepBlankedAttr();
		this.stepFacetedAttr = jobBean.isStepFacetedAttr();
		this.stepSysName = jobBean.getStepSysName();
		this.exportCATIA = jobBean.isExportCATIA();
		this.catiaAssemblyAttr = jobBean.getCatiaAssemblyAttr();
		this.catiaWireFrameAttr = jobBean.isCatiaWireFrameAttr();
		this.catiaSolidsAttr = jobBean.isCatiaSolidAttr();
		this.catiaSurfaceAttr = jobBean.isCatiaSurfaceAttr();
		this.catiaDatumAttr = jobBean.isCatiaDatumAttr();
		this.catiaBlankedAttr = jobBean.isCatiaBlankedAttr();
		this.catiaFacetedAttr = jobBean.isCatiaFacetedAttr();
		this.catiaSysName = jobBean.getCatiaSysName();
		this.exportCATIAProduct = jobBean.isExportCATIAProduct();
		this.catiaProductAssemblyAttr = jobBean.getCatiaProductAssemblyAttr();
		this.catiaProductWireFrameAttr = jobBean.isCatiaProductWireFrameAttr();
		this.catiaProductSolidsAttr = jobBean.isCatiaProductSolidAttr();
		this.catiaProductSurfaceAttr = jobBean.isCatiaProductSurfaceAttr();
		this.catiaProductDatumAttr = jobBean.isCatiaProductDatumAttr();
		this.catiaProductBlankedAttr = jobBean.isCatiaProductBlankedAttr();
		this.catiaProductFacetedAttr = jobBean.isCatiaProductFacetedAttr();
		this.catiaProductSysName = jobBean.getCatiaProductSysName();
		this.exportCATIAPart = jobBean.isExportCATIAPart();
		this.catiaPartAssemblyAttr = jobBean.getCatiaPartAssemblyAttr();
		this.catiaPartWireFrameAttr = jobBean.isCatiaPartWireFrameAttr();
		this.catiaPartSolidsAttr = jobBean.isCatiaPartSolidAttr();
		this.catiaPartSurfaceAttr = jobBean.isCatiaPartSurfaceAttr();
		this.catiaPartDatumAttr = jobBean.isCatiaPartDatumAttr();
		this.catiaPartBlankedAttr = jobBean.isCatiaPartBlankedAttr();
		this.catiaPartFacetedAttr = jobBean.isCatiaPartFacetedAttr();
		this.catiaPartSysName = jobBean.getCatiaPartSysName();
		this.exportACIS = jobBean.isExportACIS();
		this.acisAssemblyAttr = jobBean.getAcisAssemblyAttr();
		this.acisWireFrameAttr = jobBean.isAcisWireFrameAttr();
		this.acisSolidsAttr = jobBean.isAcisSolidAttr();
		this.acisSurfaceAttr = jobBean.isAcisSurfaceAttr();
		this.acisDatumAttr = jobBean.isAcisDatumAttr();
		this.acisBlankedAttr = jobBean.isAcisBlankedAttr();
		this.acisFacetedAttr = jobBean.isAcisFacetedAttr();
		this.acisSysName = jobBean.getAcisSysName();
		this.exportCATIA4MODEL = jobBean.isExportCATIA4MODEL();
		this.catia4modelAssemblyAttr = jobBean.getCatia4modelAssemblyAttr();
		this.catia4modelWireFrameAttr = jobBean.isCatia4modelWireFrameAttr();
		this.catia4modelSolidsAttr = jobBean.isCatia4modelSolidAttr();
		this.catia4modelSurfaceAttr = jobBean.isCatia4modelSurfaceAttr();
		this.catia4modelDatumAttr = jobBean.isCatia4modelDatumAttr();
		this.catia4modelBlankedAttr = jobBean.isCatia4modelBlankedAttr();
		this.catia4modelFacetedAttr = jobBean.isCatia4modelFacetedAttr();
		this.catia4modelSysName = jobBean.getCatia4modelSysName();
		this.exportCATIA = jobBean.isExportCATIA();
		this.catiaAssemblyAttr = jobBean.getCatiaAssemblyAttr();
		this.catiaWireFrameAttr = jobBean.isCatiaWireFrameAttr();
		this.catiaSolidsAttr = jobBean.isCatiaSolidAttr();
		this.catiaSurfaceAttr = jobBean.isCatiaSurfaceAttr();
		this.catiaDatumAttr = jobBean.isCatiaDatumAttr();
		this.catiaBlankedAttr = jobBean.isCatiaBlankedAttr();
		this.catiaFacetedAttr = jobBean.isCatiaFacetedAttr();
		this.catiaSysName = jobBean.getCatiaSysName();
		this.exportCATIAFACET = jobBean.isExportCATIAFACET();
		this.catiaFacetQuality = jobBean.getCatiaFacetQuality();
		this.catiaFacetMaxChordHeight = jobBean.getCatiaFacetMaxChordHeight();
		this.catiaFacetAngleControl = jobBean.getCatiaFacetAngleControl();
		this.exportINVENTOR = jobBean.isExportINVENTOR();
		this.inventorQuality = jobBean.getInventorQuality();
		this.inventorMaxChordHeight = jobBean.getInventorMaxChordHeight();
		this.inventorAngleControl = jobBean.getInventorAngleControl();
		this.exportRENDER = jobBean.isExportRENDER();
		this.renderQuality = jobBean.getRenderQuality();
		this.renderMaxChordHeight = jobBean.getRenderMaxChordHeight();
		this.renderAngleControl = jobBean.getRenderAngleControl();
		this.exportSTLBinary = jobBean.isExportSTLBinary();
		this.stlBinaryQuality = jobBean.getStlBinaryQuality();
		this.stlBinaryMaxChordHeight = jobBean.getStlBinaryMaxChordHeight();
		this.stlBinaryAngleControl = jobBean.getStlBinaryAngleControl();
		this.exportSTLASCII = jobBean.isExportSTLASCII();
		this.stlASCIIQuality = jobBean.getStlASCIIQuality();
		this.stlASCIIMaxChordHeight = jobBean.getStlASCIIMaxChordHeight();
		this.stlASCIIAngleControl = jobBean.getStlASCIIAngleControl();
		this.shrinkwrapSurfaces = jobBean.isShrinkwrapSurfaces();
		this.swSurfacesQuality = jobBean.getSwSurfacesQuality();
		this.swSurfacesAutoHoleFilling = jobBean.isSwSurfacesAutoHoleFilling();
		this.swSurfacesIgnoreSkeleton = jobBean.isSwSurfacesIgnoreSkeleton();
		this.swSurfacesIgnoreQuilts = jobBean.isSwSurfacesIgnoreQuilts();
		this.swSurfacesAssignMassProps = jobBean.isSwSurfacesAssignMassProps();
		this.swSurfacesIgnoreSmallSurf = jobBean.isSwSurfacesIgnoreSmallSurf();
		this.swSurfacesSmallSurfPerc = jobBean.getSwSurfacesSmallSurfPerc();
		this.swSurfacesLightWeight = jobBean.isSwSurfacesLightWeight();
		this.shrinkwrapPart = jobBean.isShrinkwrapPart();
		this.swPartQuality = jobBean.getSwPartQuality();
		this.swPartAutoHoleFilling = jobBean.isSwPartAutoHoleFilling();
		this.swPartIgnoreSkeleton = jobBean.isSwPartIgnoreSkeleton();
		this.swPartIgnoreQuilts = jobBean.isSwPartIgnoreQuilts();
		this.swPartAssignMassProps = jobBean.isSwPartAssignMassProps();
		this.swPartIgnoreSmallSurf = jobBean.isSwPartIgnoreSmallSurf();
		this.swPartSmallSurfPerc = jobBean.getSwPartSmallSurfPerc();
		this.swPartLightWeight = jobBean.isSwPartLightWeight();
		this.shrinkwrapSTL = jobBean.isShrinkwrapSTL();
		this.swSTLQuality = jobBean.getSwSTLQuality();
		this.swSTLAutoHoleFilling = jobBean.isSwSTLAutoHoleFilling();
		this.swSTLIgnoreSkeleton = jobBean.isSwSTLIgnoreSkeleton();
		this.swSTLIgnoreQuilts = jobBean.isSwSTLIgnoreQuilts();
		this.swSTLAssignMassProps = jobBean.isSwSTLAssignMassProps();
		this.swSTLIgnoreSmallSurf = jobBean.isSwSTLIgnoreSmallSurf();
		this.swSTLSmallSurfPerc = jobBean.getSwSTLSmallSurfPerc();
		this.swSTLLightWeight = jobBean.isSwSTLLightWeight();
		this.shrinkwrapVRML = jobBean.isShrinkwrapVRML();
		this.swVRMLQuality = jobBean.getSwVRMLQuality();
		this.swVRMLAutoHoleFilling = jobBean.isSwVRMLAutoHoleFilling();
		this.swVRMLIgnoreSkeleton = jobBean.isSwVRMLIgnoreSkeleton();
		this.swVRMLIgnoreQuilts = jobBean.isSwVRMLIgnoreQuilts();
		this.swVRMLAssignMassProps = jobBean.isSwVRMLAssignMassProps();
		this.swVRMLIgnoreSmallSurf = jobBean.isSwVRMLIgnoreSmallSurf();
		this.swVRMLSmallSurfPerc = jobBean.getSwVRMLSmallSurfPerc();
		this.swVRMLLightWeight = jobBean.isSwVRMLLightWeight();
		this.shrinkwrapMerged = jobBean.isShrinkwrapMerged();
		this.swMergedQuality = jobBean.getSwMergedQuality();
		this.swMergedAutoHoleFilling = jobBean.isSwMergedAutoHoleFilling();
		this.swMergedIgnoreSkeleton = jobBean.isSwMergedIgnoreSkeleton();
		this.swMergedIgnoreQuilts = jobBean.isSwMergedIgnoreQuilts();
		this.swMergedAssignMassProps = jobBean.isSwMergedAssignMassProps();
		this.swMergedIgnoreSmallSurf = jobBean.isSwMergedIgnoreSmallSurf();
		this.swMergedSmallSurfPerc = jobBean.getSwMergedSmallSurfPerc();
		this.swMergedLightWeight = jobBean.isSwMergedtLightWeight();
		this.exportTIFF = jobBean.isExportTIFF();
		this.tiffHeight = jobBean.getTiffHeight();
		this.tiffWidth = jobBean.getTiffWidth();
		this.tiffDpi = jobBean.getTiffDpi();
		this.tiffDepth = jobBean.getTiffDepth();
		this.exportBITMAP = jobBean.isExportBITMAP();
		this.bitmapHeight = jobBean.getBitmapHeight();
		this.bitmapWidth = jobBean.getBitmapWidth();
		this.bitmapDpi = jobBean.getBitmapDpi();
		this.bitmapDepth = jobBean.getBitmapDepth();
		this.exportEPS = jobBean.isExportEPS();
		this.epsHeight = jobBean.getEpsHeight();
		this.epsWidth = jobBean.getEpsWidth();
		this.epsDpi = jobBean.getEpsDpi();
		this.epsDepth = jobBean.getEpsDepth();
		this.exportJPEG = jobBean.isExportJPEG();
		this.jpegHeight = jobBean.getJpegHeight();
		this.jpegWidth = jobBean.getJpegWidth();
		this.jpegDpi = jobBean.getJpegDpi();
		this.jpegDepth = jobBean.getJpegDepth();
		this.exportCGM = jobBean.isExportCGM();
		this.cgmTypeAttr = jobBean.getCgmTypeAttr();
		this.cgmScaleAttr = jobBean.getCgmScaleAttr();
		this.exportModelInfo = jobBean.isExportModelInfo();
		this.exportRelations = jobBean.isExportRelations();
		this.exportVRML = jobBean.isExportVRML();
		this.exportNEUTRAL = jobBean.isExportNEUTRAL();
		
		// The session must sit in the job directory and the model must be open before inputs are
		// written. Regeneration follows the inputs so that the macro runs on the updated model,
		// and storeModel backs up the state the macro left.
		startProe();
		openModelFile();
		setInputVariables();
		
		regenerateModel();
		runMacro();
		storeModel();
		
		// Exports run before outputs are read. Each single export prints its own failure instead
		// of throwing, so one failed file does not stop getOutputVariables.
		export();
		getOutputVariables();

		return 0;
	}
	
	/**
	 * For each input port, writes the port's value into the model parameter named by the port's
	 * proetype attribute, on the model with the port's proeid. createPropertyXML stores the
	 * parameter name in that attribute for input entries. A null or NaN value stops the job with
	 * an exception instead of being skipped.
	 */
	private void setInputVariables() throws Exception {
		for (DataPort port : inputPorts.keySet()) {
			String name = (String) ((ProEngineerPort) port).getAttributes().get(PROE_TYPE);
			// proeid is stored as a String attribute. A missing or non-numeric value throws
			// NumberFormatException before anything is written for this port.
			int proeid = Integer.valueOf((String) ((ProEngineerPort) port).getAttributes().get(ID_ATTR)).intValue();
			Double value = (Double) inputPorts.get(port);
			
			if (value != null && !value.isNaN()) {
		
				try {
					setInputParameter(name, proeid, value);
					System.out.println(SETTING_INPUT_LABEL + ": " + name);
				} catch (Exception setInputException) {
					throw new Exception(SET_INPUT_ERROR_LABEL + " - " + name, setInputException);
				}
	
			} else {
				throw new Exception(INPUT_VARIABLE_IS_NAN_LABEL + ": " + name);
			}
		}
	}
	
	/**
	 * Output ports carry two names. proetype holds the analysis feature name and proelable holds
	 * the parameter name, matching what processXMLOutputIntrospection writes through
	 * createPropertyXML. Any extraction failure ends the loop with the no-output label and the
	 * parameter name.
	 */
	private void getOutputVariables() throws Exception {

		for (DataPort port : outputPorts.keySet()) {
			ProEngineerPort proePort = (ProEngineerPort)port;
			String parameterType = (String) proePort.getAttributes().get(PROE_TYPE);
			String name = (String) proePort.getAttributes().get(PROE_LABEL);
			int proeid = Integer.valueOf((String) proePort.getAttributes().get(ID_ATTR)).intValue();
	
			try{
				// Replacing the value of a key that is already in the map is not a structural
				// change, so it does not break the keySet iteration with a
				// ConcurrentModificationException.
				outputPorts.put(proePort, extractOutputValue(
						name, proeid,
						parameterType));
				System.out.println(EXTRACTING_OUTPUT_LABEL + ": " + name);
			} catch (Exception extractOutputException){
				throw new Exception(NO_OUTPUT_VALUE_LABEL + " - " + name, extractOutputException);
			}
	
		}
	}

	/**
	 * Packs the arguments into an Object array and lets the overload below unpack them. The result
	 * is the same as calling extractOutputParameter directly.
	 */
	public Double extractOutputValue(String name, int proeid, String parameterType) throws Exception{
		Object[] args = {name, new Integer(proeid), parameterType};
		return extractOutputValue(args);
	}

	/**
	 * Expects, in this order, the parameter name as a String, proeid as an Integer and the feature
	 * name as a String. A shorter array throws ArrayIndexOutOfBoundsException, and other types
	 * throw at the casts.
	 */
	public Double extractOutputValue(Object[] arg) throws Exception{
			
		Object[] outputargs = arg;
		String outname = (String) outputargs[0];
		int outproeid = ((Integer) outputargs[1]).intValue();
		String parameterType = (String) outputargs[2];
		
		return extractOutputParameter(outname, outproeid, parameterType);

	}

	/**
	 * Looks the model up by relation id, then checks every parameter of every analysis feature
	 * whose name equals parameterType. If several parameters match, the last one visited wins. No
	 * match throws instead of returning the initial NaN.
	 */
	private Double extractOutputParameter(String name, int proeid, String parameterType) throws Exception{
		Solid modelParent = (Solid) session.GetByRelationId(proeid);
		double propertyValue = Double.NaN;
		boolean found = false;
		Features analysisList = modelParent.ListFeaturesByType(null, FeatureType.FEATTYPE_ANALYSIS);
		//traverse analysis features
		for(int i = 0; i < analysisList.getarraysize(); i++){
			Feature feature = analysisList.get(i);
			if(feature.GetName().equals(parameterType)){
				Parameters parametersList = feature.ListParams();
				//traverse analysis parameters
				for(int j = 0; j < parametersList.getarraysize(); j++){
					Parameter userParameter = parametersList.get(j);
					if(userParameter.GetName().equals(name)){
						propertyValue = userParameter.GetValue().GetDoubleValue();
						found = true;
					} //if
				} //for j
			} // if i
		} //for i
		if(!found){
			throw new Exception("Parameter not found: " + name + " - " + parameterType + " (" + proeid + ") ");
		}
		return new Double(propertyValue);
	}
	
	/**
	 * Reads the whole macro file into a string and passes it to session.RunMacro. With no macro
	 * configured the method does nothing, and any failure is rethrown with the macro's path.
	 */
	private void runMacro() throws Exception {
		try {	
			if(macroFile != null) {
				// For a relative macro URI, only the resolved path is kept and re-rooted under
				// processDir. For example, a path 'macros/run.txt' becomes
				// processDir/macros/run.txt. The field itself is replaced, so a second call would
				// re-root the path again.
				if(relativeMacro) {
					String macroName = macroFile.getPath();
					macroFile = new File(processDir, macroName);
				}
				String macroString = readTextFile(macroFile);
				session.RunMacro(macroString);
				System.out.println(RUN_USER_MACRO_LABEL + ": " + macroFile.getPath());
			}
		} catch (Exception macroException){
			throw new Exception(RUN_MACRO_ERROR_LABEL + " - " + macroFile.getPath(), macroException);
		}
	}
	
	/**
	 * Backs the model up into processDir. It then renames every file there whose name starts with
	 * the model file name to '<name>_copy.<ext>', keeping any version suffix, and wraps any
	 * failure in the store-in-dir warning label.
	 */
	private void storeModel() throws Exception {
		try {
			if(storModel) {

				ModelDescriptor ModelDescr = model.GetDescr();
				// Pointing the descriptor at processDir makes Backup write the model into the job
				// directory.
				ModelDescr.SetPath(processDir.getAbsolutePath());
				model.Backup(ModelDescr);
				
				//rename the files of the stored model to "<name>_copy.<ext>"
				File[] storedFiles = processDir.listFiles(new FilenameFilter(){
					public boolean accept(File dir, String name) {
						return name.toLowerCase().startsWith(modelFile.getName().toLowerCase());
					}
				});
				String prefix = "";
				String suffix = "";
				for(int i = 0; i < storedFiles.length; i++) {
					// A name ending in prt or asm is split at its last dot: 'bracket.prt' gives
					// prefix 'bracket' and suffix 'prt' and is renamed 'bracket_copy.prt'.
					if(storedFiles[i].getName().toLowerCase().endsWith("prt") || storedFiles[i].getName().toLowerCase().endsWith("asm"))
					{
						prefix = IOUtils.getNameWithoutExtension(storedFiles[i]);
						suffix = storedFiles[i].getName().substring(prefix.length()+1);
					}
					else
					{
						// Other names are split around '.prt' or '.asm': 'bracket.prt.2' gives
						// 'bracket' and 'prt.2' and is renamed 'bracket_copy.prt.2'. The pattern
						// is a regex, so its dot matches any character.
						String[] tmpsplit = null;
						String name = storedFiles[i].getName();
						if(name.toLowerCase().contains(".prt"))
						{
							tmpsplit = name.split(".prt");
							prefix = tmpsplit[0];
							suffix = "prt" +  tmpsplit[1];
						}
						else if(name.toLowerCase().contains(".asm"))
						{
							tmpsplit = name.split(".asm");
							prefix = tmpsplit[0];
							suffix = "asm" +  tmpsplit[1];
						}	
					}
					File f = new File(processDir, storedFiles[i].getName());
					f.renameTo(new File(processDir, prefix + "_copy." + suffix));
				}
				System.out.println(SAVE_MODEL_LABEL);
			}
		} catch(Exception saveModelException) {
			throw new Exception(CANNOT_SAVE_LABEL, saveModelException);
		}
	}
	
	/**
	 * Lists the coordinate systems of solidModel, not of model, so it only works after
	 * openSolidModel. Each system becomes an ELEMENT child of sysElement that carries only its
	 * name.
	 */
	private void processXMLSys() throws Exception
	{
		ModelItems coordSystems = solidModel.ListItems(ModelItemType.ITEM_COORD_SYS);
		sysElement = introDocument.createElement("COORD_SYSTEMS");
		for (int i = 0; i < coordSystems.getarraysize(); i++)
			{
				CoordSystem coordSYS = (CoordSystem)coordSystems.get(i);
				String nameSystem = coordSYS.GetName();
				sysElement.appendChild(createPropertyXMLSys(nameSystem));
			}
		
		}

	private Element createPropertyXMLSys(String name) {
		Element child = introDocument.createElement("ELEMENT");
		child.setAttribute("name", name);
		return child;
	}

	
	/**
	 * General-info and CAD exports run first, each after changeDir has pointed the model
	 * descriptor at processDir. An exception that escapes them, for example from changeDir or from
	 * a model name without a dot, is rethrown with the export-directory label. Any Throwable from
	 * shrinkwrap is only printed.
	 */
	private void export() throws Exception {
		try {
			exportGeneralInfo();
			exportCAD();
			exportImages();
		} catch (Exception exportException) {
			throw new Exception(CANNOT_CHANGE_EXPORT_DIR_LABEL, exportException);
		}
		try {
			exportShrinkwrap();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Builds the target names: surfaces get '<name>_sw_surf', the part, STL and VRML kinds share
	 * '<name>_sw', and the merged kind gets '<name>_sw_merg.<ext>'. For example, 'pump.asm' yields
	 * 'pump_sw_merg.asm'. Each kind catches its own failure, so a failing kind does not block the
	 * next one.
	 */
	private void exportShrinkwrap() throws Exception {
		// A name without a dot gives index -1, and substring then throws
		// StringIndexOutOfBoundsException; export() catches it and only prints it.
		int index = modelFile.getName().lastIndexOf('.');
		String modelName = modelFile.getName().substring(0, index);
		String modelExt = modelFile.getName().substring(modelName.length()+1);
		
		String fileName;
		if(shrinkwrapSurfaces) {
			fileName = modelName + "_sw_surf";
			try {
				exportShrinkwrapSurfaces(fileName, SW_SURFACES_TYPE);
				System.out.println(EXPORT_SHRINKWRAP_LABEL + ": " + fileName);
			} catch (Exception shrinkwrapException) {
				System.err.println(EXPORT_SHRINKWRAP_ERROR_LABEL + " - " + fileName + " :  " + shrinkwrapException.getMessage());
			}
		}
		if(shrinkwrapPart) {
			fileName = modelName + "_sw";
			try {
				exportShrinkwrapPart(fileName, SW_PART_TYPE);
				System.out.println(EXPORT_SHRINKWRAP_LABEL + ": " + fileName);
			} catch (Exception shrinkwrapException) {
				System.err.println(EXPORT_SHRINKWRAP_ERROR_LABEL + " - " + fileName + " :  " + shrinkwrapException.getMessage());
			}
		}
		if(shrinkwrapSTL) {
			fileName = modelName + "_sw";
			try {
				exportShrinkwrapSTL(fileName, SW_STL_TYPE);
				System.out.println(EXPORT_SHRINKWRAP_LABEL + ": " + fileName);
			} catch (Exception shrinkwrapException) {
				System.err.println(EXPORT_SHRINKWRAP_ERROR_LABEL + " - " + fileName + " :  " + shrinkwrapException.getMessage());
			}
		}
		if(shrinkwrapVRML) {
			fileName = modelName + "_sw";
			try {
				exportShrinkwrapVRML(fileName, SW_VRML_TYPE);
				System.out.println(EXPORT_SHRINKWRAP_LABEL + ": " + fileName);
			} catch (Exception shrinkwrapException) {
				System.err.println(EXPORT_SHRINKWRAP_ERROR_LABEL + " - " + fileName + " :  " + shrinkwrapException.getMessage());
			}
		}
		if(shrinkwrapMerged) {
			fileName = modelName + "_sw_merg."+ modelExt;
			try {
				exportShrinkwrapMerged(fileName, SW_MERGED_TYPE);
				System.out.println(EXPORT_SHRINKWRAP_LABEL + ": " + fileName);
			} catch (Exception shrinkwrapException) {
				System.err.println(EXPORT_SHRINKWRAP_ERROR_LABEL + " - " + fileName + " :  " + shrinkwrapException.getMessage());
			}
		}
	}
	
	/**
	 * The five wrappers only forward the settings of their kind. The type argument still has to
	 * match the kind, because shrinkwrapCommand switches on the type and not on which wrapper was
	 * called.
	 */
	public void exportShrinkwrapMerged(String fileName, int type) throws Exception{
		shrinkwrapCommand(fileName, type, swMergedQuality, swMergedAutoHoleFilling, swMergedIgnoreSkeleton, swMergedIgnoreQuilts, swMergedAssignMassProps, swMergedIgnoreSmallSurf, swMergedSmallSurfPerc, swMergedLightWeight);
	}

	public void exportShrinkwrapVRML(String fileName, int type) throws Exception{
		shrinkwrapCommand(fileName, type, swVRMLQuality, swVRMLAutoHoleFilling, swVRMLIgnoreSkeleton, swVRMLIgnoreQuilts, swVRMLAssignMassProps, swVRMLIgnoreSmallSurf, swVRMLSmallSurfPerc, swVRMLLightWeight);
	}

	public void exportShrinkwrapSTL(String fileName, int type) throws Exception{
		shrinkwrapCommand(fileName, type, swSTLQuality, swSTLAutoHoleFilling, swSTLIgnoreSkeleton, swSTLIgnoreQuilts, swSTLAssignMassProps, swSTLIgnoreSmallSurf, swSTLSmallSurfPerc, swSTLLightWeight);
	}

	public void exportShrinkwrapPart(String fileName, int type) throws Exception{
		shrinkwrapCommand(fileName, type, swPartQuality, swPartAutoHoleFilling, swPartIgnoreSkeleton, swPartIgnoreQuilts, swPartAssignMassProps, swPartIgnoreSmallSurf, swPartSmallSurfPerc, swPartLightWeight);
	}

	public void exportShrinkwrapSurfaces(String fileName, int type) throws Exception{
		shrinkwrapCommand(fileName, type, swSurfacesQuality, swSurfacesAutoHoleFilling, swSurfacesIgnoreSkeleton, swSurfacesIgnoreQuilts, swSurfacesAssignMassProps, swSurfacesIgnoreSmallSurf, swSurfacesSmallSurfPerc, swSurfacesLightWeight);
	}
	

	/**
	 * Builds the instruction object for the type, applies the quality, hole-filling, skeleton,
	 * quilt and mass-property settings common to all kinds, and hands the object with the name to
	 * the private exportShrinkwrap.
	 */
	public void shrinkwrapCommand(String fileName, int type, int quality, boolean autoHoleFilling, boolean ignoreSkeleton, boolean ignoreQuilts, boolean assignMassProps, boolean ignoreSmallSurf, double smallSurfPerc, boolean lightWeight) throws Exception{
		
		Object obj = null;
		
		switch(type){
			case SW_SURFACES_TYPE:
				obj = pfcShrinkwrap.ShrinkwrapSurfaceSubsetInstructions_Create(null);
				((ShrinkwrapModelExportInstructions) obj).SetIgnoreSmallSurfaces(new Boolean(ignoreSmallSurf));
				((ShrinkwrapModelExportInstructions) obj).SetSmallSurfPercentage(new Double(smallSurfPerc));
				break;
				
			case SW_PART_TYPE:
				obj = pfcShrinkwrap.ShrinkwrapFacetedPartInstructions_Create(null, lightWeight);
				break;
				
			case SW_STL_TYPE:
				obj = pfcShrinkwrap.ShrinkwrapSTLInstructions_Create(null);
				break;

			case SW_VRML_TYPE:
				obj = pfcShrinkwrap.ShrinkwrapVRMLInstructions_Create(null);
				break;

			case SW_MERGED_TYPE:
				obj = pfcShrinkwrap.ShrinkwrapMergedSolidInstructions_Create(null);
				break;
		}
		
		((ShrinkwrapModelExportInstructions) obj).SetQuality(new Integer(quality));
		((ShrinkwrapModelExportInstructions) obj).SetAutoHoleFilling(new Boolean(autoHoleFilling));
		((ShrinkwrapModelExportInstructions) obj).SetIgnoreSkeleton(new Boolean(ignoreSkeleton));
		((ShrinkwrapModelExportInstructions) obj).SetIgnoreQuilts(new Boolean(ignoreQuilts));
		((ShrinkwrapModelExportInstructions) obj).SetAssignMassProperties(new Boolean(assignMassProps));

		Object[] args = {fileName, obj};
		
		Object[] swfileargs = args;
		String shrinkwrapName = (String) swfileargs[0];
		ShrinkwrapExportInstructions shrinkwrapFileInstructions = (ShrinkwrapExportInstructions) swfileargs[1];
		
		exportShrinkwrap(shrinkwrapName, shrinkwrapFileInstructions);
	}
	
	/**
	 * Replaces the shared session field with the given session before exporting, so later calls on
	 * this instance use that session too. args holds the file name and the
	 * RasterImageExportInstructions, and the image comes from the session's current window.
	 */
	public void exportPESessionCommand(Session session, Object[] args) throws Exception {
	
		this.session = session;
		Object[] exportargs = args;
		String fileName = (String) exportargs[0];
		RasterImageExportInstructions exportInstructions = (RasterImageExportInstructions) exportargs[1];
		Window modelWindow = session.GetCurrentWindow();
		modelWindow.ExportRasterImage(fileName, exportInstructions);
	}
	
	/**
	 * Each enabled format is exported from the session's current window, which openModel set to
	 * the model's window. Names are the model file name without its last extension plus the
	 * format's extension. A failure is printed, and the next format still runs.
	 */
	private void exportImages() {
		int index = modelFile.getName().lastIndexOf('.');
		String modelName = modelFile.getName().substring(0, index);

		// JPEG Image export
		if (exportJPEG) {
			String fileName = modelName + ".jpg";
			try {
				exportImageJPEG(fileName, JPEG_TYPE);
				System.out.println(EXPORT_IMAGE_LABEL + ": " + fileName);
			} catch (Exception exportImageException) {
				System.err.println(EXPORT_IMAGE_ERROR_LABEL + " - " + fileName + " :  " + exportImageException.getMessage());
			}
		}

		// TIFF Image export
		if (exportTIFF) {
			String fileName = modelName + ".tiff";
			try {
				exportImageTIFF(fileName, TIFF_TYPE);
				System.out.println(EXPORT_IMAGE_LABEL + ": " + fileName);
			} catch (Exception exportImageException) {
				System.err.println(EXPORT_IMAGE_ERROR_LABEL + " - " + fileName + " :  " + exportImageException.getMessage());
			}
		}

		// Bitmap Image export
		if (exportBITMAP) {

			String fileName = modelName + ".bmp";
			try {
				exportImageBITMAP(fileName, BITMAP_TYPE);
				System.out.println(EXPORT_IMAGE_LABEL + ": " + fileName);
			} catch (Exception exportImageException) {
				System.err.println(EXPORT_IMAGE_ERROR_LABEL + " - " + fileName + " :  " + exportImageException.getMessage());
			}
		}

		// Eps Image export
		if (exportEPS) {
			String fileName = modelName + ".eps";
			try {
				exportImageEPS(fileName, EPS_TYPE);
				System.out.println(EXPORT_IMAGE_LABEL + ": " + fileName);
			} catch (Exception exportImageException) {
				System.err.println(EXPORT_IMAGE_ERROR_LABEL + " - " + fileName + " :  " + exportImageException.getMessage());
			}
		}
	}

	/**
	 * Calls changeDir before any export. Each format gets the model file name without its last
	 * extension plus its own extension; for example, 'pump.asm' becomes 'pump.stp' for STEP. A
	 * failure in one format is printed without stopping the others.
	 */
	private void exportCAD() throws Exception {
		int index = modelFile.getName().lastIndexOf('.');
		String modelName = modelFile.getName().substring(0, index);

		changeDir();

		// ACIS export
		if (exportACIS) {
			String fileName = modelName + ".sat";
			try {
				exportACISCAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// CATIA export
		if (exportCATIA) {
			String fileName = modelName + ".CATIA";
			try {
				exportCATIACAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}
		
		//CATIA part export
		if (exportCATIAPart) {
			String fileName = modelName + ".CATPart";
			try {
				exportCATIAPart3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}
		
		//CATIA product export
		if (exportCATIAProduct) {
			// The CATIA product export gets the bare model name, with no extension added.
			String fileName = modelName;
			try {
				exportCATIAProduct3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// CATIA MODEL
		if (exportCATIA4MODEL) {
			String fileName = modelName + ".model";
			try {
				exportCATIAMODELCAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// CATIA CAT FACETS export
		if (exportCATIAFACET) {
			String fileName = modelName + ".cat";
			try {
				exportCoordSysCADFacet(fileName, CATIA_FACETS_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// IGES export
		if (exportIGES) {
			String fileName = modelName + ".igs";
			try {
				exportIGESCAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// INVENTOR export
		if (exportINVENTOR) {
			String fileName = modelName + ".idw";
			try {
				exportCoordSysInventor(fileName, INVENTOR_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// NEUTRAL export
		if (exportNEUTRAL) {
			String fileName = modelName + ".neu";
			try {
				exportGeneral(fileName, NEUTRAL_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// RENDER export
		if (exportRENDER) {
			String fileName = modelName + ".slp";
			try {
				exportCoordSysRender(fileName, RENDER_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// SET export
		if (exportSET) {
			String fileName = modelName + ".set";
			try {
				exportSETCAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// STEP export
		if (exportSTEP) {
			String fileName = modelName + ".stp";
			try {
				exportSTEPCAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// STL ASCII export
		if (exportSTLASCII) {
			String fileName = modelName + "_ascii.stl";
			try {
				exportCoordSysSTLASCII(fileName, STLASCII_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// STL Binary export
		if (exportSTLBinary) {
			String fileName = modelName + "_bin.stl";
			try {
				exportCoordSysSTLBinary(fileName, STLBINARY_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// VDA export
		if (exportVDA) {
			String fileName = modelName + ".vda";
			try {
				exportVDACAD3D(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// VRML export
		if (exportVRML) {
			// VRML output goes into a 'vrml' subdirectory of processDir, and the absolute
			// directory path, not a file name, is passed as the target. When the directory already
			// exists, mkdir returns false, which is ignored.
			File vrmlDir = new File(processDir, "vrml");
			vrmlDir.mkdir();

			String fileName = vrmlDir.getAbsolutePath();
			try {
				exportGeneral(fileName, VRML_TYPE);
				System.out.println(EXPORT_CADFILE_LABEL + ": VRML" + " in " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - VRML" + " in " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// CGM export
		if (exportCGM) {
			String fileName = modelName + ".cgm";
			try {
				exportCGM(fileName);
				System.out.println(EXPORT_CADFILE_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_CADFILE_ERROR_LABEL + " - " + fileName + " :  " + extractOutputException.getMessage());
			}
		}
	}

	/**
	 * Writes '<name>_info.txt' and '<name>_rel.txt' through exportGI. It also calls changeDir, so
	 * the descriptor already points at processDir when exportCAD repeats the call.
	 */
	private void exportGeneralInfo() throws Exception {
		int index = modelFile.getName().lastIndexOf('.');
		String modelName = modelFile.getName().substring(0, index);

		changeDir();

		// General information export
		if (exportModelInfo) {
			String fileName = modelName + "_info.txt";
			try {
				exportGI(fileName, GENERAL_INFO_TYPE);
				System.out.println(EXPORT_INFO_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_INFOFILE_ERROR_LABEL + ": " + fileName + " :  " + extractOutputException.getMessage());
			}
		}

		// Relations export
		if (exportRelations) {
			String fileName = modelName + "_rel.txt";
			try {
				exportGI(fileName, RELATIONS_TYPE);
				System.out.println(EXPORT_INFO_LABEL + ": " + fileName);
			} catch (Exception extractOutputException) {
				System.err.println(EXPORT_INFOFILE_ERROR_LABEL + ": " + fileName + " :  " + extractOutputException.getMessage());
			}
		}
	}

	/**
	 * These wrappers forward the facet settings of their format. The type argument alone decides
	 * which instruction object is built, so a type from another format would combine that format
	 * with these settings.
	 */
	public void exportCoordSysSTLASCII(String fileName, int type) throws Exception{
		exportCoordSysCAD(fileName, type, stlASCIIQuality, stlASCIIMaxChordHeight, stlASCIIAngleControl);
	}
	
	public void exportCoordSysSTLBinary(String fileName, int type) throws Exception{
		exportCoordSysCAD(fileName, type, stlBinaryQuality, stlBinaryMaxChordHeight, stlBinaryAngleControl);
	}
	
	public void exportCoordSysCADFacet(String fileName, int type) throws Exception{
		exportCoordSysCAD(fileName, type, catiaFacetQuality, catiaFacetMaxChordHeight, catiaFacetAngleControl);
	}
	
	public void exportCoordSysInventor(String fileName, int type) throws Exception{
		exportCoordSysCAD(fileName, type, inventorQuality, inventorMaxChordHeight, inventorAngleControl);
	}
	
	public void exportCoordSysRender(String fileName, int type) throws Exception{
		exportCoordSysCAD(fileName, type, renderQuality, renderMaxChordHeight, renderAngleControl);
	}
	
	/**
	 * Builds facet export instructions for types 4 to 8 and exports the whole model with them. A
	 * type outside that range leaves obj null, and the first setter call then throws
	 * NullPointerException.
	 */
	public void exportCoordSysCAD(String fileName, int type, int quality, double maxChordHeight, double angleControl) throws Exception{

		Object obj = null;

		switch(type){
			case CATIA_FACETS_TYPE:
				obj = pfcModel.CATIAFacetsExportInstructions_Create(null);
				break;
			case INVENTOR_TYPE:
				obj = pfcModel.InventorExportInstructions_Create(null);
				break;
			case RENDER_TYPE:
				obj = pfcModel.RenderExportInstructions_Create(null);
				break;
			case STLASCII_TYPE:
				obj = pfcModel.STLASCIIExportInstructions_Create(null);
				break;
			case STLBINARY_TYPE:
				obj = pfcModel.STLBinaryExportInstructions_Create(null);	
				break;
		}
		
		// Quality 0 sends chord height and angle control with no quality. Any other quality is
		// sent alone and both tolerances are cleared; for example, quality 3 with height 0.5 sends
		// only quality 3.
		if(quality == 0){
			((CoordSysExportInstructions) obj).SetQuality(null);
			((CoordSysExportInstructions) obj).SetMaxChordHeight(new Double(maxChordHeight));
			((CoordSysExportInstructions) obj).SetAngleControl(new Double(angleControl));
		} else {
			((CoordSysExportInstructions) obj).SetQuality(new Integer(quality));
			((CoordSysExportInstructions) obj).SetMaxChordHeight(null);
			((CoordSysExportInstructions) obj).SetAngleControl(null);
		}
		
		Object[] args = {fileName, obj};
		
		Object[] exportargs = args;
		String file = (String) exportargs[0];
		ExportInstructions expInstructions = (ExportInstructions) exportargs[1];

		// A NoSuchMethodError from the toolkit binding, like any other failure, is rethrown
		// carrying only the support label, not the original message.
		try
		{
			model.Export(file, expInstructions);
		}catch(NoSuchMethodError e1)
		{
			throw new Exception("Could not export to : " + IS_EXPORT_SUPPORTED_LABELS.get(isExportSupported(type, (ExportInstructions) obj)));
		}catch(Exception e2)
		{
			throw new Exception(IS_EXPORT_SUPPORTED_LABELS.get(isExportSupported(type, (ExportInstructions) obj)));
		}
	}


	/**
	 * Creates model-info, relation, neutral or VRML instructions and exports the model with them.
	 * Any other type passes null instructions to model.Export.
	 */
	public void exportGI(String fileName, int type) throws Exception{

		Object obj = null;

		switch(type){
			case GENERAL_INFO_TYPE:
				obj = pfcModel.ModelInfoExportInstructions_Create();
				break;
			case RELATIONS_TYPE:
				obj = pfcModel.RelationExportInstructions_Create();
				break;
			case NEUTRAL_TYPE:
				obj = pfcExport.NEUTRALFileExportInstructions_Create();
				break;
			// For VRML the given name goes into the instructions themselves as the output
			// location, and the file name passed to Export becomes a single space.
			case VRML_TYPE:
				obj = pfcModel.VRMLModelExportInstructions_Create(fileName);
				fileName = " ";
				break;
		}

		Object[] args = {fileName, obj};
		
		Object[] infoargs = args;
		String infoFileName = (String) infoargs[0];
		ExportInstructions infoInstructions = (ExportInstructions) infoargs[1];
		model.Export(infoFileName, infoInstructions);
	}

	/**
	 * Same as exportGI. exportCAD uses it for the neutral and VRML exports.
	 */
	public void exportGeneral(String fileName, int type) throws Exception{
		exportGI(fileName, type);
	}

	
	/**
	 * Uses the CGM type and scale codes copied from the job bean.
	 */
	public void exportCGM(String fileName) throws Exception{
		exportCGM(fileName, cgmTypeAttr, cgmScaleAttr);
	}
	
	public void exportCGM(String fileName, int typeAttr, int scaleAttr) throws Exception{
		CGMExportType exportType = CGMExportType.FromInt(typeAttr);
		CGMScaleType scaleType = CGMScaleType.FromInt(scaleAttr);

		CGMFILEExportInstructions instructions = pfcModel.CGMFILEExportInstructions_Create(exportType, scaleType);

		Object[] args = {fileName, instructions};

		Object[] infoargs = args;
		String infoFileName = (String) infoargs[0];
		ExportInstructions infoInstructions = (ExportInstructions) infoargs[1];
		model.Export(infoFileName, infoInstructions);
	}
	
	
	/**
	 * Each *3D wrapper passes its format's field group to the matching exportX method, which only
	 * fixes the type code for exportCAD. The IGES, SET and VDA wrappers pass an empty
	 * coordinate-system name instead of a configured one.
	 */
	public void exportCATIACAD3D(String fileName) throws Exception{
		exportCATIACAD(catiaSysName, fileName, catiaAssemblyAttr, catiaWireFrameAttr, catiaSolidsAttr, catiaSurfaceAttr, catiaDatumAttr, catiaBlankedAttr, catiaFacetedAttr);
	}
	
	public void exportCATIAPart3D(String fileName) throws Exception{
		exportCATIAPart(catiaPartSysName, fileName, catiaPartAssemblyAttr, catiaPartWireFrameAttr, catiaPartSolidsAttr, catiaPartSurfaceAttr, catiaPartDatumAttr, catiaPartBlankedAttr, catiaPartFacetedAttr);
	}
	
	public void exportCATIAProduct3D(String fileName) throws Exception{
		exportCATIAProduct(catiaProductSysName, fileName, catiaProductAssemblyAttr, catiaProductWireFrameAttr, catiaProductSolidsAttr, catiaProductSurfaceAttr, catiaProductDatumAttr, catiaProductBlankedAttr, catiaProductFacetedAttr);
	}

	public void exportCATIAMODELCAD3D(String fileName) throws Exception{
		exportCATIAMODELCAD(catia4modelSysName, fileName, catia4modelAssemblyAttr,
				catia4modelWireFrameAttr, catia4modelSolidsAttr, catia4modelSurfaceAttr, catia4modelDatumAttr, catia4modelBlankedAttr, catia4modelFacetedAttr);
	}

	public void exportIGESCAD3D(String fileName) throws Exception{
		exportIGESCAD(fileName, igesAssemblyAttr, igesWireFrameAttr, igesSolidsAttr, igesSurfaceAttr, igesDatumAttr, igesBlankedAttr, igesFacetedAttr);
	}

	public void exportSETCAD3D(String fileName) throws Exception{
		exportSETCAD(fileName, setAssemblyAttr, setWireFrameAttr, setSolidsAttr, setSurfaceAttr, setDatumAttr, setBlankedAttr, setFacetedAttr);
	}

	public void exportSTEPCAD3D(String fileName) throws Exception{
		exportSTEPCAD(stepSysName, fileName, stepAssemblyAttr, stepWireFrameAttr, stepSolidAttr, stepSurfaceAttr, stepDatumAttr, stepBlankedAttr, stepFacetedAttr);
	}

	public void exportVDACAD3D(String fileName) throws Exception{
		exportVDACAD(fileName, vdaAssemblyAttr, vdaWireFrameAttr, vdaSolidAttr, vdaSurfaceAttr, vdaDatumAttr, vdaBlankedAttr, vdaFacetedAttr);
	}

	public void exportACISCAD3D(String fileName) throws Exception{
		exportACISCAD(acisSysName, fileName, acisAssemblyAttr, acisWireFrameAttr, acisSolidsAttr, acisSurfaceAttr, acisDatumAttr, acisBlankedAttr, acisFacetedAttr);
	}

	public void exportCATIACAD(String sysName, String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD(sysName, fileName, CATIA_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}
	
	public void exportCATIAPart(String sysName, String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD(sysName, fileName, CATIA_PART, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}
	
	public void exportCATIAProduct(String sysName, String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD(sysName, fileName, CATIA_PODUCT, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}
	
	public void exportCATIAMODELCAD(String sysName, String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD(sysName, fileName, CATIA_MODEL_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}

	public void exportIGESCAD(String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD("", fileName, IGES_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}

	public void exportSETCAD(String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD("", fileName, SET_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}	

	public void exportSTEPCAD(String sysName, String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD(sysName, fileName, STEP_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}	

	public void exportVDACAD(String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD("", fileName, VDA_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}	

	public void exportACISCAD(String sysName, String fileName, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		exportCAD(sysName, fileName, ACIS_TYPE, assemblyAttr, wireFrameAttr, solidsAttr, surfaceAttr, datumAttr, blankedAttr, facetedAttr);
	}
	
	/**
	 * Builds 3D export instructions from the assembly code and the geometry and inclusion flags,
	 * chooses a reference coordinate system by name and exports the whole model. A failed export
	 * becomes an exception whose message comes from isExportSupported.
	 */
	public void exportCAD(String sysName, String fileName, int type, int assemblyAttr, boolean wireFrameAttr, boolean solidsAttr, boolean surfaceAttr, boolean datumAttr, boolean blankedAttr, boolean facetedAttr) throws Exception{
		
		AssemblyConfiguration asmConfig = AssemblyConfiguration.FromInt(assemblyAttr);

		GeometryFlags geomFlag = pfcExport.GeometryFlags_Create();
		geomFlag.SetAsWireframe(wireFrameAttr);
		geomFlag.SetAsSolids(solidsAttr);
		geomFlag.SetAsSurfaces(surfaceAttr);

		InclusionFlags inclusionFlag = pfcExport.InclusionFlags_Create();
		inclusionFlag.SetIncludeDatums(datumAttr);
		inclusionFlag.SetIncludeBlanked(blankedAttr);
		inclusionFlag.SetIncludeFaceted(facetedAttr);

		Object obj = null;
		Selection csys_sel = null;

		// An unknown type leaves obj null, and the casts after the coordinate-system search then
		// throw NullPointerException.
		switch(type){
			case CATIA_TYPE:
				try{
					obj = pfcExport.CATIA3DExportInstructions_Create(asmConfig, geomFlag);
				}catch(NoSuchMethodError e)
				{
					throw new Exception(ERROR_CATIA_EXPORT);
				}
				break;
			case CATIA_PART:
				// looked up by reflection, the method is missing from older toolkit versions
				try{
					Method m = null;
					ClassLoader.getSystemClassLoader().loadClass("com.ptc.pfc.pfcExport.pfcExport");
					m = pfcExport.class.getMethod("CatiaPart3DExportInstructions_Create", 
							new Class[]{AssemblyConfiguration.class, GeometryFlags.class});
					// invoke receives a Class object as its target, which works because the
					// factory is static and the target is ignored. An exception thrown inside the
					// factory reaches the last catch, where it is only printed and obj stays null.
					obj = (Export3DInstructions) m.invoke(pfcExport.class, new Object[]{asmConfig, geomFlag});
				}catch(NoSuchMethodError e)
				{
					throw new Exception(ERROR_CATIAPART_EXPORT);
				}catch(NoSuchMethodException e)
				{
					throw new Exception(ERROR_CATIAPART_EXPORT);
				}catch(Exception ex) {ex.printStackTrace();}
				break;

			case CATIA_PODUCT:
				try{
					Method m = null;
					ClassLoader.getSystemClassLoader().loadClass("com.ptc.pfc.pfcExport.pfcExport");
					m = pfcExport.class.getMethod("CatiaProduct3DExportInstructions_Create", 
							new Class[]{AssemblyConfiguration.class, GeometryFlags.class});
					obj = (Export3DInstructions) m.invoke(pfcExport.class, new Object[]{asmConfig, geomFlag});
				}catch(NoSuchMethodError e)
				{
					throw new Exception(ERROR_CATIAPRODUCT_EXPORT);
				}catch(NoSuchMethodException e)
				{
					throw new Exception(ERROR_CATIAPRODUCT_EXPORT);
				}catch(Exception ex) {ex.printStackTrace();}
				break;
				
			case CATIA_MODEL_TYPE:
				obj = pfcExport.CATIA3DExportInstructions_Create(asmConfig, geomFlag);
				break;

			case IGES_TYPE:
				obj = pfcExport.IGES3DNewExportInstructions_Create(asmConfig, geomFlag);
				break;

			case SET_TYPE:
				try
				{
					obj = pfcExport.SET3DExportInstructions_Create(asmConfig, geomFlag);
				}catch(NoSuchMethodError e)
				{
					throw new Exception(ERROR_SET_EXPORT);
				}
				break;

			case STEP_TYPE:
				obj = pfcExport.STEP3DExportInstructions_Create(asmConfig, geomFlag);
				break;

			case VDA_TYPE:
				obj = pfcExport.VDA3DExportInstructions_Create(asmConfig, geomFlag);
				break;

			case ACIS_TYPE:
				obj = pfcExport.ACIS3DExportInstructions_Create(asmConfig, geomFlag);
				break;
		}

		// The search stops at the first coordinate system whose name equals sysName. The two
		// default names, or no match at all, leave csys_sel null, so no reference system is set.
		ModelItems coordSystems = model.ListItems(ModelItemType.ITEM_COORD_SYS);
		for (int i = 0; i < coordSystems.getarraysize(); i++)
		{
			CoordSystem coordSYS = (CoordSystem)coordSystems.get(i);
			if (coordSYS.GetName().equals(sysName))
			{
				if (coordSYS.GetName().equals("ASM_DEF_CSYS") || coordSYS.GetName().equals("PRT_CSYS_DEF"))
				{
					csys_sel = null;
				}
				else
				{
					csys_sel = pfcSelect.CreateModelItemSelection((CoordSystem)coordSystems.get(i), null);
				}
				break;
			}
		}

		((Export3DInstructions) obj).SetIncludedEntities(inclusionFlag);
		((Export3DInstructions) obj).SetReferenceSystem(csys_sel);
		((Export3DInstructions) obj).SetLayerOptions(null);

		try{
			model.Export(fileName, (ExportInstructions) obj);
		}catch(Exception e){
			// Any export exception is replaced by the support label, so the toolkit's own message
			// is dropped.
			throw new Exception(IS_EXPORT_SUPPORTED_LABELS.get(isExportSupported(type, (ExportInstructions) obj)));
		}
	}


	/**
	 * Converts the int type to an ExportType and asks the session whether the export is supported.
	 * Any exception on the way, such as FromInt rejecting the value or instructions that are not
	 * Export3DInstructions, yields EXPORT_NOT_SUPPORTED.
	 */
	public Integer isExportSupported(int type, ExportInstructions exportInstructions){
		Object[] args = {ExportType.FromInt(type), exportInstructions};
		try{
			isExportSupportedCommand(session, args);
			return isExportSupportedCommand(session, args);
		} catch(Exception ex){
			return EXPORT_NOT_SUPPORTED;
		}

	}

	/**
	 * Combines two session checks into one of four codes. Both true gives EXPORT_SUPPORTED,
	 * geometry only gives CONFIGURATION_NOT_SUPPORTED, configuration only gives
	 * GEOMETRY_NOT_SUPPORTED and neither gives EXPORT_NOT_SUPPORTED. It also replaces the session
	 * field with its argument.
	 */
	public Integer isExportSupportedCommand(Session session, Object[] args) throws Exception {

		this.session = session;

		Object[] testconfigargs = args;
		ExportType configType = (ExportType) testconfigargs[0];
		Export3DInstructions configInstructions = (Export3DInstructions) testconfigargs[1];
		boolean isConfigSupported = session.IsConfigurationSupported(configType, configInstructions.GetConfiguration());
		boolean isGeomSupported = session.IsGeometryRepSupported(configType, configInstructions.GetGeometry());

		Integer result = EXPORT_NOT_SUPPORTED;
		if(isConfigSupported && isGeomSupported) {
			result = EXPORT_SUPPORTED;
		} else if(isGeomSupported) {
			result = CONFIGURATION_NOT_SUPPORTED;
		} else if(isConfigSupported) {
			result = GEOMETRY_NOT_SUPPORTED;
		}

		return result;
	}


	/**
	 * Reads the size and raster codes from a nanoxml element. When an attribute is absent, it
	 * falls back to height 8.5, width 11, dpi code 0 and depth code 1.
	 */
	public void exportImage(String fileName, XMLElement xmlExport, int type) throws Exception {
		double height = xmlExport.getDoubleAttribute("height", 8.5);
		double width = xmlExport.getDoubleAttribute("width", 11);
		int dpi = xmlExport.getIntAttribute("dpi", 0);
		int depth = xmlExport.getIntAttribute("depth", 1);

		exportImage(fileName, type, height, width, dpi, depth);

	}

	public void exportImageEPS(String fileName, int type) throws Exception {
		exportImage(fileName, type, epsHeight, epsWidth, epsDpi, epsDepth);
	}

	public void exportImageJPEG(String fileName, int type) throws Exception {
		exportImage(fileName, type, jpegHeight, jpegWidth, jpegDpi, jpegDepth);
	}

	public void exportImageBITMAP(String fileName, int type) throws Exception {
		exportImage(fileName, type, bitmapHeight, bitmapWidth, bitmapDpi, bitmapDepth);
	}

	public void exportImageTIFF(String fileName, int type) throws Exception {
		exportImage(fileName, type, tiffHeight, tiffWidth, tiffDpi, tiffDepth);
	}

	/**
	 * Creates the format's raster instructions from height and width, sets the dpi and depth
	 * codes, and exports from the session's current window. A type other than 9 to 12 leaves obj
	 * null, and the first setter then throws.
	 */
	public void exportImage(String fileName, int type, double height, double width, int dpi, int depth) throws Exception{

		Object obj = null;

		switch(type){
			case JPEG_TYPE:
				obj = pfcWindow.JPEGImageExportInstructions_Create(height, width);
				break;
			case TIFF_TYPE:
				obj = pfcWindow.TIFFImageExportInstructions_Create(height, width);
				break;
			case BITMAP_TYPE:
				obj = pfcWindow.BitmapImageExportInstructions_Create(height, width);
				break;
			case EPS_TYPE:
				obj = pfcWindow.EPSImageExportInstructions_Create(height, width);
				break;
		}


		// height and width are in inches
		((RasterImageExportInstructions) obj).SetDotsPerInch(DotsPerInch.FromInt(dpi));
		((RasterImageExportInstructions) obj).SetImageDepth(RasterDepth.FromInt(depth));

		Object[] args = {fileName, obj};
		Object[] exportargs = args;
		String file = (String) exportargs[0];
		RasterImageExportInstructions rasterexportInstructions = (RasterImageExportInstructions) exportargs[1];

		Window modelWindow = session.GetCurrentWindow();
		modelWindow.ExportRasterImage(file, rasterexportInstructions);
	}

	
	/**
	 * The STL and VRML kinds write straight to a named output file. The surface, faceted-part and
	 * merged kinds first copy the model under the new name with CopyAndRetrieve, write the
	 * shrinkwrap into that copy and then call Erase on it. Every Throwable is printed and
	 * swallowed, so the callers' catch blocks never see a failure from this step.
	 */
	private void exportShrinkwrap(String shrinkwrapName, ShrinkwrapExportInstructions shrinkwrapExportInstructions) throws Exception {
		
		try {
			
		
			if(shrinkwrapExportInstructions instanceof ShrinkwrapSTLInstructions){
				ShrinkwrapSTLInstructions swSTLInstructions = (ShrinkwrapSTLInstructions) shrinkwrapExportInstructions;
				swSTLInstructions.SetOutputFile(shrinkwrapName);
				((Solid)model).ExportShrinkwrap(swSTLInstructions);
			} else if(shrinkwrapExportInstructions instanceof ShrinkwrapVRMLInstructions){
				((ShrinkwrapVRMLInstructions) shrinkwrapExportInstructions).SetOutputFile(shrinkwrapName);
				((Solid)model).ExportShrinkwrap(shrinkwrapExportInstructions);
			} else if(shrinkwrapExportInstructions instanceof ShrinkwrapSurfaceSubsetInstructions){
				Model shrinkwrap = model.CopyAndRetrieve(shrinkwrapName, null);
				((ShrinkwrapSurfaceSubsetInstructions) shrinkwrapExportInstructions).SetOutputModel(shrinkwrap);
				((Solid)model).ExportShrinkwrap(shrinkwrapExportInstructions);
				shrinkwrap.Erase();
			} else if(shrinkwrapExportInstructions instanceof ShrinkwrapFacetedPartInstructions){
				Model shrinkwrap = model.CopyAndRetrieve(shrinkwrapName, null);
				((ShrinkwrapFacetedPartInstructions) shrinkwrapExportInstructions).SetOutputModel(shrinkwrap);
				((Solid)model).ExportShrinkwrap(shrinkwrapExportInstructions);
				shrinkwrap.Erase();
			} else if(shrinkwrapExportInstructions instanceof ShrinkwrapMergedSolidInstructions){
				Model shrinkwrap = model.CopyAndRetrieve(shrinkwrapName, null);
				((ShrinkwrapMergedSolidInstructions) shrinkwrapExportInstructions).SetOutputModel(shrinkwrap);
				((Solid)model).ExportShrinkwrap(shrinkwrapExportInstructions);
				shrinkwrap.Erase();
			}
		
		} catch(Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Only changes the path stored in the descriptor returned by GetDescr. getCanonicalPath can
	 * throw IOException, which exportGeneralInfo and exportCAD pass up to export().
	 */
	public void changeDir() throws Exception {
		ModelDescriptor modelDescriptor = model.GetDescr();
		modelDescriptor.SetPath(processDir.getCanonicalPath());
	}

	/**
	 * Reads the file in chunks of up to 1024 characters with the platform default charset, because
	 * FileReader is used without one. The finally block closes the reader even when a read fails.
	 */
	private String readTextFile(File file) throws IOException{
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				sb.append(readData);
				buf = new char[1024];
			}

		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return sb.toString();
	}

	private void regenerateModel() throws Exception{
		try {
			regenerate();
			System.out.println(REGENERATE_MODEL_LABEL);
		} catch (Exception refreshException){
			throw new Exception(REGENERATE_ERROR_LABEL, refreshException);
		}
	}


	/**
	 * Resets the attempt counter before each run, so every call gets a fresh budget of
	 * MAX_REGENERATION_NUM attempts.
	 */
	public void regenerate() throws Exception
	{
		regenerationNumber = 0;
		regenerateLoop();
	}

	/**
	 * Retries by recursion only on XToolkitRegenerateAgain. Any other exception, or a failure on
	 * the fourth attempt, is wrapped and thrown. For example, two RegenerateAgain failures
	 * followed by a success make three Regenerate calls and return normally.
	 */
	private void regenerateLoop() throws Exception{

		try {
			regenerationNumber++;

			RegenInstructions instr = (RegenInstructions) pfcSolid.RegenInstructions_Create(Boolean.FALSE, null, null);
			((Solid) model).Regenerate(instr);
		}
		catch(Exception e) {
			if(!(e instanceof XToolkitRegenerateAgain) || ( regenerationNumber >= MAX_REGENERATION_NUM))
			{
				throw new Exception(e);
			}
			else
			{
				regenerateLoop();
			}
		}
	}
	
	/**
	 * Rebuilds the loaded model's file as '<device>:<path>' plus its file name. Returns null when
	 * no model is loaded or when any toolkit call throws.
	 */
	public File getmodelFileCommand() throws Exception{

		if(model != null) {
			try {
				return new File(model.GetDescr().GetDevice()+":"+model.GetDescr().GetPath(), model.GetFileName());
			} catch (Throwable th) {
				/* ignore */
			}
		}
		return null;
	}

	/**
	 * Erases every model currently in the session, opens the file from its own directory, then
	 * restores the previous working directory and makes the new window current. The model field is
	 * taken from that window. Only names ending in .asm or .prt, in any case, are accepted.
	 */
	public void openModel(File modelFile) throws Exception{

		//erase models currently loaded
		Models modelsList = session.ListModels();
		for(int i = 0; i < modelsList.getarraysize(); i++) {
			modelsList.get(i).Erase();
		}
		String currentDir = session.GetCurrentDirectory();

		// The directory switch is meant to last only for OpenFile. If the descriptor setup or
		// OpenFile throws, the session stays in the model's directory.
		session.ChangeDirectory(modelFile.getParent());
		ModelDescriptor modelDesc = pfcModel.ModelDescriptor_CreateFromFileName(modelFile.getName());
		modelDesc.SetPath(modelFile.getParent());

		if(modelFile.getAbsolutePath().toLowerCase().endsWith(".asm")) {
			modelDesc.SetType(ModelType.MDL_ASSEMBLY);
		} else if (modelFile.getAbsolutePath().toLowerCase().endsWith(".prt")) {
			modelDesc.SetType(ModelType.MDL_PART);
		} else {
			throw new Exception("File extension error: " + modelFile.getName());
		}

		Window window = session.OpenFile(modelDesc);
		session.ChangeDirectory(currentDir);
		session.SetCurrentWindow(window);
		model = window.GetModel();

	}
	
	/**
	 * Opens the model unless it is already the loaded one. A name ending in prt or asm, or a
	 * relative model, is opened in place. A versioned name is copied into processDir without its
	 * version, an assembly also gets its dependencies copied there, and the method then recurses
	 * on the copy, whose plain name ends the recursion.
	 */
	private void openModelFile() throws Exception{
		File newFile = null;
		File currentModel = getmodelFileCommand();
		File localDir = modelFile.getParentFile();
		ArrayList<String> allDependencies = null;
		ArrayList<String> filesDependencies = new ArrayList<String>();
		
		try {
			// File.equals compares path strings. A currently loaded 'C:/job/pump.asm' against the
			// same path therefore skips reopening, while the same file reached through another
			// path string is opened again.
			if(currentModel == null || !currentModel.equals(modelFile)) {
				if(modelFile.getAbsolutePath().toLowerCase().endsWith("prt") || modelFile.getAbsolutePath().toLowerCase().endsWith("asm") || relativeModel) {
					openModel(modelFile);
					System.out.println(OPEN_MODEL_LABEL + ": " + modelFile);
				} else {
					// versioned file name (e.g. "name.prt.3"): copy it to the job directory without the version
					if(modelFile.getName().contains("asm"))
						newFile = new File(processDir + "", modelFile.getName().split(".asm")[0] + ".asm");
					else if(modelFile.getName().contains("ASM"))
						newFile = new File(processDir + "", modelFile.getName().split(".ASM")[0] + ".ASM");
					else if(modelFile.getName().contains("prt"))
						newFile = new File(processDir + "", modelFile.getName().split(".prt")[0] + ".prt");
					else if(modelFile.getName().contains("PRT"))
						newFile = new File(processDir + "", modelFile.getName().split(".PRT")[0] + ".PRT");
					IOUtils.copyFile(modelFile, newFile);
					// Dependencies are copied only for names containing '.asm' in any case, and
					// this happens before the recursive call opens the copy from processDir.
					if(modelFile.getName().toLowerCase().contains(".asm"))
						allDependencies = processModel(newFile, localDir, processDir);
					setModelFile(newFile);
					openModelFile();
				}
			}
		} catch(Exception openException) {
			throw new Exception(MODELFILE_ERROR_LABEL, openException);
		}

	}
	
	/**
	 * Lists sourceDir once, sorts the names case-insensitively into sourceFiles, retrieves the
	 * copied assembly by file name and walks its dependency tree. For each child, the walk copies
	 * the last matching name in that order into jobDir.
	 */
	public ArrayList<String> processModel(File srcFile, File sourceDir, File jobDir) throws Exception{
		ArrayList<String> filesDependencies = new ArrayList();
		File[] listFile = sourceDir.listFiles();
		Comparator comparator = new Comparator(){

			public int compare(Object o1, Object o2) {
				String value0 = (String)o1;
				String value1 = (String)o2;
				return value0.compareToIgnoreCase(value1);
			}
		};
		sourceFiles = new ArrayList();
		for(int j = 0; j<listFile.length; j++)	
		{
			sourceFiles.add(listFile[j].getName());
		}
		Collections.sort(sourceFiles, comparator);
		ModelDescriptor modelChildDesc = pfcModel.ModelDescriptor_CreateFromFileName(srcFile.getName());
		Model modelChild = session.RetrieveModel(modelChildDesc);
		filesDependencies = recursiveDependencies(modelChild, sourceDir.getCanonicalPath(), jobDir);
		return filesDependencies;
	}

	/**
	 * For each dependency, picks the last match in the sorted sourceFiles list, copies it to
	 * jobDir without its version suffix and, for assemblies, retrieves the child and recurses. For
	 * example, 'bolt.prt.1' and 'bolt.prt.2' both match, and 'bolt.prt.2' is copied to jobDir as
	 * 'bolt.prt'. When nothing matches, tmpList is empty and get(-1) throws.
	 */
	private ArrayList<String> recursiveDependencies(Model parentModel, String sourceDir, File jobDir) throws jxthrowable, IOException{
		Model modelChild = null;
		Dependencies dependencies = null;
		ArrayList<String> depFile = null;
		
		if(parentModel != null)
			dependencies = parentModel.ListDependencies();
		
		if(dependencies != null){
			for(int i = 0; i < dependencies.getarraysize(); i++){
				Dependency dep = dependencies.get(i);
				ModelDescriptor modelChildDesc = dep.GetDepModel();
				// Assembly dependencies match any source file whose name starts with the dependency's
				// file name, ignoring case.
				if(modelChildDesc.GetFileName().toLowerCase().contains(".asm"))	
				{
					// copy the latest version of the sub-assembly, without the version suffix
					ArrayList<String> tmpList = new ArrayList<String>();
					for(int j = 0; j<sourceFiles.size(); j++)	
					{
						if(sourceFiles.get(j).toLowerCase().startsWith(modelChildDesc.GetFileName().toLowerCase()))
						{
							tmpList.add(sourceFiles.get(j));
						}
					}
					File srcFile = new File(sourceDir, tmpList.get(tmpList.size()-1));
					File destFile = new File(jobDir + "", tmpList.get(tmpList.size()-1).split(".asm")[0] + ".asm");
					IOUtils.copyFile(srcFile, destFile);
		
					modelChild = session.RetrieveModel(modelChildDesc);
					if(modelChild != null)
						recursiveDependencies(modelChild, sourceDir, jobDir);
				}
				else
				{
					ArrayList<String> tmpList = new ArrayList<String>();
					for(int j = 0; j<sourceFiles.size(); j++)	
					{
						// A part matches names that start with the dependency's file name, cut at
						// '.prt', plus '.prt', ignoring case. For example, dependency 'bolt.prt'
						// matches both 'bolt.prt' and 'bolt.prt.3'.
						if(sourceFiles.get(j).toLowerCase().startsWith(modelChildDesc.GetFileName().split(".prt")[0].toLowerCase() + ".prt"))
						{
							tmpList.add(sourceFiles.get(j));
						}
					}
					File srcFile = new File(sourceDir, tmpList.get(tmpList.size()-1));
					File destFile = new File(jobDir + "", tmpList.get(tmpList.size()-1).split(".prt")[0] + ".prt");
					IOUtils.copyFile(srcFile, destFile);
				}
			}
		}			
		return filesDependencies;
	}

	/**
	 * Sets the value on every parameter of the model with the given relation id whose name equals
	 * name. The existing ParamValue is changed and written back with SetValue. Only the model's
	 * own parameters are searched, not those of its features or sub-models, and no match throws
	 * with the not-found label.
	 */
	public void setInputParameter(String name, int proeid, double value) throws Exception{
		boolean found = false;
		Solid modelParent = (Solid) session.GetByRelationId(proeid);
		Parameters parametersList = modelParent.ListParams();
		//traverse parameters
		for(int i = 0; i < parametersList.getarraysize(); i++){
			Parameter userParameter = parametersList.get(i);
			if(userParameter.GetName().equals(name)){
				ParamValue parameterValue = userParameter.GetValue();
				parameterValue.SetDoubleValue(value);
				userParameter.SetValue(parameterValue);
				found = true;
			} //if
		} //for i
		if(!found){
			throw new Exception(CANNOT_FIND_PARAMETER_LABEL + " " + name);
		}

	}


	/**
	 * Writes a Windows Script Host JScript file. The script starts the executable with the second
	 * file, the fixed options and any script arguments, polls every 100 ms while the process
	 * Status is 0, then looks up a child and a grandchild by parent pid through WMI. It writes all
	 * three pids to pidFile as 'name value' lines.
	 */
	public void createProEngineerScriptFile(File scriptFile, File pidFile, File proeEXE, File psFile) throws Exception {

		StringBuffer sb = new StringBuffer();

		sb.append("var oShell = new ActiveXObject(\"WScript.Shell\");\n");
		sb.append("var args = WScript.Arguments;\n");
		sb.append("var fso    = new ActiveXObject(\"Scripting.FileSystemObject\");\n");

		sb.append("var newArgs = \"\";\n");
		sb.append("for(i=0; i<args.length; i++) {\n");
		sb.append("\tnewArgs = newArgs + \" \" + args(i);\n");
		sb.append("}\n");

		// parseFileName doubles the backslashes so the paths survive inside a JScript string
		// literal, and the escaped quotes around them keep paths that contain spaces as single
		// arguments.
		sb.append("var commandLine = \"\\\"" + parseFileName(proeEXE) + "\\\" \\\"" + parseFileName(psFile) + "\\\"" + " -g:no_graphics -i:rpc_input \" + newArgs;\n");

		sb.append("var proeProc = oShell.Exec(commandLine);\n");
		sb.append("var proePid   = -1;\n");
		sb.append("var childPid  = -1;\n");
		sb.append("var nephewPid = -1;\n");

		sb.append("try {\n");
		sb.append("\tvar pidFile  = fso.CreateTextFile(\"" + parseFileName(pidFile)+"\", true);\n");
		sb.append("\ttry {\n");
		sb.append("\tproePid = proeProc.ProcessID;\n");

		sb.append("\twhile (proeProc.Status == 0) {\n");
		sb.append("     pidFile.WriteLine(\"proeProc.Status 1 : \" + proeProc.Status);\n");
		sb.append("\t\tWScript.Sleep(100);\n");
		sb.append("\t}\n");

		sb.append("\tvar objWMIService = GetObject(\"winmgmts://localhost/root/cimv2\");\n");
		sb.append("\tvar childProcesses = ");
		sb.append("\t\tnew Enumerator(objWMIService.ExecQuery(\"Select * from Win32_Process where ParentProcessId = \" + proePid));\n");
		sb.append("\t\tfor (;!childProcesses.atEnd();childProcesses.moveNext()) {\n");
		sb.append("\t\t\tvar childProcess = childProcesses.item();\n");
		sb.append("\t\t\tchildPid = childProcess.ProcessID;\n");
		sb.append("\t\t\twhile (childProcess.Status == 0) {\n");
		sb.append("             pidFile.WriteLine(\"childProcess.Status 2 : \" + childProcess.Status);\n");
		sb.append("\t\t\t\tWScript.Sleep(100);\n");
		sb.append("\t\t\t}\n");
		sb.append("\t\t\tvar nephewProcesses = ");
		sb.append("\t\t\t\tnew Enumerator(objWMIService.ExecQuery(\"Select * from Win32_Process where ParentProcessId = \" + childPid));\n");
		sb.append("\t\t\tfor (;!nephewProcesses.atEnd();nephewProcesses.moveNext()) {\n");
		sb.append("\t\t\t\tvar nephewProcess = nephewProcesses.item();\n");
		sb.append("\t\t\t\tnephewPid = nephewProcess.ProcessID;\n");
		sb.append("\t\t\t}\n");
		sb.append("\t\t}\n");
		sb.append(" pidFile.WriteLine(\"finish calculate pid \");\n");
		sb.append("\t}\n");

		// Any error during pid discovery resets all three pids to -1, and the finally block still
		// writes them and closes the file before a one-second pause.
		sb.append("\tcatch(e) {\n");
		sb.append("\t    WScript.Echo(e);\n");
		sb.append("\t\tproePid   = -1;\n");
		sb.append("\t\tchildPid  = -1;\n");
		sb.append("\t\tnephewPid = -1;\n");
		sb.append("\t} finally { \n");
		sb.append("\tpidFile.WriteLine(\"proePid \"   + proePid);\n");
		sb.append("\tpidFile.WriteLine(\"childPid \"  + childPid);\n");
		sb.append("\tpidFile.WriteLine(\"nephewPid \" + nephewPid);\n");
		sb.append("\tpidFile.close();\n");
		sb.append("\tWScript.Sleep(1000)\n");
		sb.append("}\n");
		sb.append("}\n");
		// A failure to create the pid file is swallowed. calculatePid then cannot open the file
		// and leaves all three pids at -1, so kill terminates nothing.
		sb.append("catch(ex) {}\n");

		PrintWriter pwScriptFile = null;
		try {
			pwScriptFile = new PrintWriter(new FileOutputStream(scriptFile));
			pwScriptFile.print(sb.toString());
		} finally {
			if (pwScriptFile != null) {
				pwScriptFile.close();
			}
		}
	}



	/**
	 * Writes runscript.js and names runpids, both relative to the JVM's working directory. It then
	 * starts the connection by running the script minimized through CScript, or reuses the active
	 * connection when this instance already holds one. General toolkit errors and license errors
	 * first kill the launched processes and are then rethrown.
	 */
	private AsyncConnection startProEngineer(File proeEXE, File psFile) throws Exception {		

		File scriptFile = new File("runscript.js");
		pidFile = new File("runpids");
		
		
		createProEngineerScriptFile(scriptFile, pidFile, proeEXE, psFile);
		
		try {
			
			if (this.connection == null)
			{
				// start treats its first quoted argument as the window title, so the empty ""
				// keeps the quoted /D path from being taken as the title. /D sets the working
				// directory to the same one the relative script and pid file use, and //B runs
				// CScript in batch mode.
				this.connection = pfcAsyncConnection
						.AsyncConnection_Start("start \"\" /D\""
								+ new File("").getAbsolutePath()
								+ "\" /MIN /B CScript \""
								+ scriptFile.getAbsolutePath() + "\" //B",
								null);
			}
			else
			{
				this.connection = pfcAsyncConnection.AsyncConnection_GetActiveConnection();
			}
			
			
		} catch (XToolkitGeneralError e) {
			try {
				kill();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			throw new Exception(e);
		} catch (XToolkitNoLicense e) {
			try {
				kill();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			throw new Exception("License Error - " + e.GetMessage());
		}
		return this.connection;
	}	

	
	/**
	 * Doubles every backslash. Both replaceAll arguments are regex or replacement strings, so the
	 * source needs four backslashes to match one and eight to emit two; for example, C:\dir\a.exe
	 * becomes C:\\dir\\a.exe.
	 */
	private String parseFileName(File file) {
		return file.getAbsolutePath().replaceAll("\\\\", "\\\\\\\\");
	}

	/**
	 * Kills the child, then nephewPid, then the top process. The nested finally blocks make each
	 * later kill run even when an earlier one throws, and only pids above 0 are touched.
	 */
	private void killProcesses() throws Exception {
		
		try
		{
			if (childPid > 0)
			{
				WindowsUtils.killPid(childPid);
				System.err.println("killed childPid : " + childPid);
			}
		}
		finally
		{
			try
			{
				if (nephewPid > 0)
				{
					WindowsUtils.killPid(nephewPid);
					System.err.println("killed nephewPid : " + nephewPid);
				}
			}
			finally
			{
				if (proePid > 0)
				{
					WindowsUtils.killPid(proePid);
					System.err.println("killed proePid : " + proePid);
				}
			}
		}
			
	}
	/**
	 * Fills the three pid fields from the pid file written by the launch script. Any failure sets
	 * all three to -1, which killProcesses treats as nothing to kill.
	 */
	private void calculatePid() {
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(pidFile);
			Properties table = new Properties();
			int ii = 0;
			// Reloads from the same stream until the table holds at least three keys or 100 rounds
			// of 20 ms have passed, about two seconds. Each load continues from the stream's
			// current position, so a later round picks up lines the script appended since the
			// previous one.
			while (table.keySet().size() < 3 && ii < 100)
			{
				Thread.sleep(20);
				table.load(stream);
				ii++;
			}
			// A missing key makes parseInt receive null, which throws, and the catch then sets all
			// three pids to -1.
			proePid = Integer.parseInt(table.getProperty("proePid"));
			childPid = Integer.parseInt(table.getProperty("childPid"));
			nephewPid = Integer.parseInt(table.getProperty("nephewPid"));
		}
		catch (Exception ex)
		{
			proePid = -1;
			childPid = -1;
			nephewPid = -1;
		}
		finally
		{
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
	}
	
	
	
	/**
	 * Creates the session only once per instance, and calling it without a connection is an error.
	 * The regen_failure_handling option is set on a best-effort basis, and any failure to set it
	 * is ignored.
	 */
	public void createProESession() throws Exception {

		if(session == null){
			if(connection == null){
				throw new Exception("Unable to create Connection");
			}
			session = connection.GetSession();
			try {
				session.SetConfigOption("regen_failure_handling", "resolve_mode");
			} catch(Exception e) { }
		}
	}

	/**
	 * Opens the model for introspection. A versioned name such as 'pump.asm.4' is copied beside
	 * the source as 'pump.asm', opened by descriptor, fetched into solidModel by file name, and
	 * the temporary copy is then deleted. The type comes from '.asm' or '.prt' anywhere in the
	 * path, ignoring case, and anything else throws the unsupported-format label.
	 */
	public void openSolidModel(File model) throws Exception{

		modelFile = model;
		String filename = "";
		File destFile = null;
		
		session.ChangeDirectory(modelFile.getParentFile().getAbsolutePath());
		
		if (!(modelFile.getName().endsWith("prt") || modelFile.getName().endsWith("asm")))
		{
			File srcFile = modelFile;
			String destFileName = null;
			if(modelFile.getName().contains("prt"))
				destFileName = modelFile.getName().split(".prt")[0] + ".prt";
			else if(modelFile.getName().contains("PRT"))
				destFileName = modelFile.getName().split(".PRT")[0] + ".PRT";
			else if(modelFile.getName().contains("asm"))
				destFileName = modelFile.getName().split(".asm")[0] + ".asm";
			else if(modelFile.getName().contains("ASM"))
				destFileName = modelFile.getName().split(".ASM")[0] + ".ASM";
			if (destFileName == null)
				throw new Exception("error to create dest file");
			destFile = new File(srcFile.getParent(), destFileName);
			IOUtils.copyFile(srcFile, destFile);
			filename = destFile.getName();
		}
		else
			filename = modelFile.getName();
		
		ModelDescriptor modelDesc = pfcModel.ModelDescriptor_CreateFromFileName(filename);
		if (modelFile.getAbsolutePath().toLowerCase().contains(".asm"))
		{
			modelDesc.SetType(ModelType.MDL_ASSEMBLY);
		}
		else
			if (modelFile.getAbsolutePath().toLowerCase().contains(".prt"))
			{
				modelDesc.SetType(ModelType.MDL_PART);
			}
			else
				throw new Exception(FILE_FORMAT_UNSUPPORTED);
		session.OpenFile(modelDesc);
		solidModel = (Solid)session.GetModelFromFileName(filename);
		if (destFile != null)
			destFile.delete();
	}

	
	/**
	 * Starts the CAD process and session without changing to a job directory and opens the model
	 * with openSolidModel. It then writes an INTROSPECTION document with input, output and
	 * coordinate-system children to the resolved result file and returns 0.
	 */
	public int createIntrospectionXML(URI resultURI) throws Exception {
		File resultFile = uriResolver.resolve(resultURI);
		setModelFile(this.jobBean.getModelProperty());
		initProEngineer();
		createProESession();
		openSolidModel(getModelFile());
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // The document must exist before createInputIntro, createOutputIntro and processXMLSys
        // run, because all three create their elements from it.
        introDocument = documentBuilder.newDocument();

        Element introElement = introDocument.createElement("INTROSPECTION");
        introElement.setAttribute(SIGNATURE_ATTR, jobBean.getIntrospectionSignature());
        introDocument.appendChild(introElement);

        createInputIntro();
        createOutputIntro();
        processXMLSys();
        
        introElement.appendChild(inputElement);
        introElement.appendChild(outputElement);
        introElement.appendChild(sysElement);
        XMLUtils.write(introDocument, resultFile);
    
        return 0;
	}

	public void createOutputIntro() throws Exception{
		
		this.outputElement = outputIntrospection(solidModel);
		
	}
	

	/**
	 * The root entry carries the display name, the absolute model path and the input type label.
	 * processXMLInputIntrospection adds one nested ELEMENT per model in the tree below it.
	 */
	private Element inputIntrospection(Solid model) throws Exception {
		Element xmlProEngineerModel = introDocument.createElement("INPUT_INTRO");
		xmlProEngineerModel.setAttribute(NAME_ATTR, PROENGINEER_NAME);
		xmlProEngineerModel.setAttribute("label", PROENGINEER_NAME);
		xmlProEngineerModel.setAttribute(PROE_LABEL, PROENGINEER_NAME);
		xmlProEngineerModel.setAttribute(MODEL_NAME_ATTR, modelFile.getAbsolutePath());
		xmlProEngineerModel.setAttribute(TYPE_ATTR, TYPE_INPUT_NAME);
		xmlProEngineerModel.setAttribute("icon", PROENGINEER_TAG);
		processXMLInputIntrospection(model, xmlProEngineerModel);
		return xmlProEngineerModel;
	}
	
	/**
	 * Same root attributes as the input tree, but with the output type label. Its children list
	 * analysis-feature parameters instead of the models' own parameters.
	 */
	private Element outputIntrospection(Solid model) throws Exception {
		Element xmlProEngineerModel = introDocument.createElement("OUTPUT_INTRO");
		xmlProEngineerModel.setAttribute(NAME_ATTR, PROENGINEER_NAME);
		xmlProEngineerModel.setAttribute("label", PROENGINEER_NAME);
		xmlProEngineerModel.setAttribute(PROE_LABEL, PROENGINEER_NAME);
		xmlProEngineerModel.setAttribute(MODEL_NAME_ATTR, modelFile.getAbsolutePath());
		xmlProEngineerModel.setAttribute(TYPE_ATTR, TYPE_OUTPUT_NAME);
		xmlProEngineerModel.setAttribute("icon", PROENGINEER_TAG);
		processXMLOutputIntrospection(model, xmlProEngineerModel);
		return xmlProEngineerModel;
	}

	public void createInputIntro() throws Exception{	
		
		
		this.inputElement = inputIntrospection(solidModel);
		
	}
	
	/**
	 * Adds an ELEMENT for the model and, under it, an ELEMENT per analysis feature named '<full
	 * name>\<feature>' that holds the feature's PARAMETER entries; features left without entries
	 * are dropped. Assemblies then recurse into dependencies that are assemblies or parts and can
	 * be found in the session. A model that is neither Assembly nor Part leaves childXML null, and
	 * the next call throws NullPointerException.
	 */
	private void processXMLOutputIntrospection(Solid model,	Element parentXML) throws Exception {
		Element childXML = null;
		Integer proeid = model.GetRelationId();
		
		if(model instanceof Assembly) {
			childXML = introDocument.createElement("ELEMENT");
			childXML.setAttribute("icon", ASSEMBLY_TAG);
		} else if(model instanceof Part) {
			childXML = introDocument.createElement("ELEMENT");
			childXML.setAttribute("icon", PART_TAG);
		}

		childXML.setAttribute(NAME_ATTR,  model.GetFullName());
		childXML.setAttribute("label", model.GetFileName());
		childXML.setAttribute(PROE_LABEL, model.GetFileName());
		childXML.setAttribute(TYPE_ATTR, childXML.getNodeValue());
		childXML.setAttribute(ID_ATTR, proeid.toString());
		
		Features features = model.ListFeaturesByType(null, FeatureType.FEATTYPE_ANALYSIS);
		for(int i = 0; i < features.getarraysize(); i++) {
			Feature feature = features.get(i);
			Element childAnalysis = introDocument.createElement("ELEMENT");
			String key = model.GetFullName() + "\\" + feature.GetName();
			childAnalysis.setAttribute(NAME_ATTR, key);
			childAnalysis.setAttribute("label", feature.GetName());
			childAnalysis.setAttribute(PROE_LABEL, feature.GetName());
			childAnalysis.setAttribute(ID_ATTR, proeid.toString());
			childAnalysis.setAttribute("icon", ANALYSIS_TAG);
			Parameters parameters = feature.ListParams();
			for(int j = 0; j < parameters.getarraysize(); j++) {
				Parameter parameter = parameters.get(j);
				// skip parameters whose value type discriminator is 0 or 2
				if(parameter.GetValue().Getdiscr().getValue() != 0 && 
				   parameter.GetValue().Getdiscr().getValue() != 2) {
				childAnalysis.appendChild(createPropertyXML("PARAMETER", key, feature.GetName(), parameter.GetName(), proeid, new Double(parameter.GetValue().GetDoubleValue()), "parameter"));
				}
			}
			if(childAnalysis.getChildNodes().getLength() > 0) {
				childXML.appendChild(childAnalysis);
			}
		}
		
		// The model element is appended before the recursion, while the input variant appends
		// after it. Both produce the same tree, because the children are added to childXML either
		// way.
		parentXML.appendChild(childXML);
		if(model instanceof Assembly) {
			Dependencies dependencies = model.ListDependencies();
			if(dependencies != null){
				for(int i = 0; i < dependencies.getarraysize(); i++){
					Dependency dep = dependencies.get(i);
					ModelDescriptor modelChildDesc = dep.GetDepModel();
					// only assembly (0) and part (1) models
					if(modelChildDesc.GetType().getValue() == 0 || modelChildDesc.GetType().getValue() == 1) {
						Solid solidChild = (Solid) session.GetModelFromDescr(modelChildDesc);
						if(solidChild != null) {
							processXMLOutputIntrospection(solidChild, childXML);
						}
					}
				} 
			}	
		}
	}
	
	
	
	private void processXMLInputIntrospection(Solid model,	Element parentXML) throws Exception {
		Parameters parametersList = model.ListParams();
		Integer proeid = model.GetRelationId();
		Element childXML = null;
		if(model instanceof Assembly) {
			childXML = introDocument.createElement("ELEMENT");
			childXML.setAttribute("icon", ASSEMBLY_TAG);
		} else if(model instanceof Part) {
			childXML = introDocument.createElement("ELEMENT");
			childXML.setAttribute("icon", PART_TAG);
		}
		childXML.setAttribute(NAME_ATTR,  model.GetFullName());
		childXML.setAttribute("label", model.GetFileName());
		childXML.setAttribute(PROE_LABEL, model.GetFileName());
		childXML.setAttribute(ID_ATTR, proeid.toString());
		for(int i = 0; i < parametersList.getarraysize(); i++) {
			Parameter userParameter = parametersList.get(i);
			ParamValue parameterValue = userParameter.GetValue();
			// only parameters whose value type discriminator is 3
			if(parameterValue.Getdiscr().getValue() == 3) {
				String parameterName = userParameter.GetName();
				String key = model.GetFullName();
				childXML.appendChild(createPropertyXML("PARAMETER", key, parameterName, parameterName, proeid, new Double(parameterValue.GetDoubleValue()), "parameter"));
			}
		}
		if(model instanceof Assembly) {
			Dependencies dependencies = model.ListDependencies();
			if (dependencies != null) {
				for (int i = 0; i < dependencies.getarraysize(); i++) {
					Dependency dep = dependencies.get(i);
					ModelDescriptor modelChildDesc = dep.GetDepModel();
					// only assembly (0) and part (1) models
					if(modelChildDesc.GetType().getValue() == 0 || modelChildDesc.GetType().getValue() == 1) {
						Solid solidChild = (Solid) session.GetModelFromDescr(modelChildDesc);
						if (solidChild != null) {
							processXMLInputIntrospection(solidChild, childXML);
						}
					}
				} 
			}	
		}
		parentXML.appendChild(childXML);
	}
	
	/**
	 * Builds one scalar entry: its name is the key plus a backslash plus the parameter name, label
	 * and proelable hold the parameter name, proetype holds featurename and proeid is stored as
	 * text. Its VALUE child has dimensions 1 and holds the Double's string form, such as '12.5' or
	 * 'NaN'.
	 */
	private Element createPropertyXML(String tagName, String key, String featurename, String parameternamename, Integer proeid, Double value, String icon) {
		Element child = introDocument.createElement(tagName);
		child.setAttribute(NAME_ATTR, key + "\\" + parameternamename);
		child.setAttribute("label", parameternamename);
		child.setAttribute(PROE_LABEL, parameternamename);
		child.setAttribute(PROE_TYPE, featurename);
		child.setAttribute(ID_ATTR, proeid.toString());
		child.setAttribute("datatype", "scalar");
		child.setAttribute("icon", icon);
		Element  valueElement = introDocument.createElement("VALUE");
		valueElement.setAttribute("dimensions", "1");
		valueElement.setTextContent(value + "");
		child.appendChild(valueElement);
		
		return child;
	}

	/**
	 * Does nothing until initProEngineer has run. It reads the pids written by the launch script,
	 * kills those processes and drops the connection reference even when reading or killing
	 * throws. Errors are only printed.
	 */
	public void kill() {

		if (this.canKill)
		{
			try
			{
				calculatePid();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					killProcesses();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				connection = null;
			}
			System.err.println("end kill");
		}
	}
	
	/**
	 * Ends the connection first, then kills the processes in the finally block, so they are killed
	 * even when End throws. That exception still propagates after kill has run.
	 */
	public void dispose() throws Exception {
		System.err.println("START DISPOSE");
		try
		{
			disconnectProe();
		}
		finally
		{
			kill();
			connection=null;
		}
		System.err.println("END DISPOSE");

	}
	
	private void disconnectProe() throws Exception {
		if(this.connection !=null) {
			this.connection.End();
		}
	}
	
	public boolean isIntegrationAlive() {
		return true;
	}


	public File getModelFile() {
		return modelFile;
	}


	/**
	 * Records whether the URI is relative or embedded before resolving it. The relative flag later
	 * lets openModelFile open a versioned name in place.
	 */
	private void setModelFile(URI processURI) throws Exception {
		this.relativeModel = RelativeFileURIResolver.isRelativeURI(processURI);
		this.embeddedModel = EmbeddedFileURIResolver.isEmbeddedURI(processURI);
		this.modelFile= uriResolver.resolve(processURI);
	}

	/**
	 * Sets only the file and keeps relativeModel and embeddedModel from the last URI.
	 * openModelFile uses it to switch to the unversioned copy before it recurses.
	 */
	public void setModelFile(File modelFile) {
		this.modelFile = modelFile;
	}

	private void setProcessDir(URI processURI) throws Exception{
		this.processDir = uriResolver.resolve(processURI);
	}


	/**
	 * A null URI means no macro, and runMacro then does nothing. A relative URI is re-rooted under
	 * processDir when the macro runs.
	 */
	private void setMacroFile(URI macroProperty) throws Exception{
		this.relativeMacro = RelativeFileURIResolver.isRelativeURI(macroProperty);
		this.macroFile = macroProperty == null ? null : uriResolver.resolve(macroProperty);
	}
	
	/**
	 * Must be called before startIntegration or createIntrospectionXML, because both resolve URIs
	 * through this handler.
	 */
	public void setURIResolve(NodeFileURIHandler uriResolver) {
		this.uriResolver = uriResolver;
	}
	
	/**
	 * Stores the bean and takes its port maps. startIntegration and createIntrospectionXML later
	 * read all other settings from the same bean, so setup must be called first.
	 */
	public final void setup(ProEngineerJobBean bean)
	{
		this.jobBean = bean;
		this.inputPorts = bean.getInputPorts();
		this.outputPorts = bean.getOutputPorts();
	}



}
