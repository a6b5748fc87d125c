/*
 * Opens a workbook in Excel over ActiveX, adds VBA code to it and shows a range-selection form. It
 * then waits for the workbook to close and prints the XML result from a temporary file. The main
 * method adds two references if they are missing, a class module and a standard module built from
 * resource templates, then runs CreateVelrotixForm. Only after that does it append code to the
 * workbook's own module and to the form. It runs ShowVelrotixForm with an XML input and the
 * temporary file's path, then calls getName every 500 ms until the call throws. At that point it
 * parses the file, closes Excel, and the finally block releases every COM wrapper that was
 * obtained.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.DispatchEvents;
import it.velrotix.activex.Variant;
import it.velrotix.excel.CodeModule;
import it.velrotix.excel.ExcelApplication;
import it.velrotix.excel.References;
import it.velrotix.excel.VBComponent;
import it.velrotix.excel.VBComponents;
import it.velrotix.excel.VBConstants;
import it.velrotix.excel.VBProject;
import it.velrotix.excel.Workbook;
import it.velrotix.excel.Workbooks;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import nanoxml.XMLElement;

public class RangeSelectionTest1 {

    /**
     * Attribute names used in the XML input below and passed into the VBA templates, so the Java
     * and VBA sides agree on them.
     */
    public static final String NAME_ATTR = "NAME";
    public static final String ADDRESS_ATTR = "ADDRESS";
    public static final String TYPE_ATTR = "TYPE";
	
    public static final String SELECTED_RANGES_TAG = "SELECTEDRANGES";
    public static final String SELECTION_TAG = "SELECTION";
    public static final String RANGE_TAG = "RANGE";
    
    public static final String CANCELLED = "";

    
	/**
	 * Localized labels looked up through ExcelNodeManager when the class loads; they are filled
	 * into the VBA templates as format arguments.
	 */
	private static final String RANGE_NOT_VALID = ExcelNodeManager
	.getString("excel.label.not.valid");

	private static final String SELECT_A_RANGE = ExcelNodeManager
	.getString("excel.label.select");

	private static final String SELECTION = ExcelNodeManager
	.getString("excel.label.selection");
	
	private static final String CURRENT_SEL = ExcelNodeManager
	.getString("excel.label.current");
	
	private static final String SELECTION_NAME = ExcelNodeManager
	.getString("excel.label.selection.names");

	private static final String CANCEL = ExcelNodeManager
	.getString("excel.label.cancel");

	private static final String OK_LABEL = ExcelNodeManager
	.getString("excel.label.ok");

	private static final String INPUT_VARIABLES = ExcelNodeManager
	.getString("excel.label.input.variables");

	private static final String OUTPUT_VARIABLES = ExcelNodeManager
	.getString("excel.label.output.variables");

	private static final String VARIABLES = ExcelNodeManager
	.getString("excel.label.variables");

	private static final String RANGES = ExcelNodeManager
	.getString("excel.label.ranges");

    /**
     * Resource paths of the four VBA template files, each read through the class loader by one of
     * the get*Text methods.
     */
    private static final String VELROTIX_MODULE_VBA = ExcelNodeManager
    .getString("excel.vba.velrotix.module.file");
        
    private static final String VELROTIX_EVENT_VBA = ExcelNodeManager
    .getString("excel.vba.velrotix.event.file");

    private static final String VELROTIX_FORM_VBA = ExcelNodeManager
    .getString("excel.vba.velrotix.form.file");

    private static final String FORM_RESIZER_VBA = ExcelNodeManager
    .getString("excel.vba.form.resizer.file");
    
	/**
	 * Controls whether print writes to standard output.
	 */
	private final static boolean VERBOSE = true;
	
	public static void main(String[] args) throws Exception {
		ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
		ExcelApplication excel = null;
		Workbooks workbooks = null;
		Workbook workbook = null;
		VBProject vbProject = null;
		References references = null;
		VBComponents vbComponents = null;
    	VBComponent formResizerModule = null;
	    CodeModule formResizerCodeModule = null;
	    VBComponent velrotixModule = null;
	    CodeModule   velrotixCodeModule = null;
	    VBComponent thisWorkbookModule = null;
	    CodeModule thisWorkbookModuleCode = null;
	    VBComponent velrotixFormModule = null;
	    CodeModule velrotixFormModuleCode = null;
	    DispatchEvents dispatchEvents = null;
	    Variant variant = null;
	    try {
	    	ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
	    	excel = new ExcelApplication();
	    	excel.setVisible(true);
	    	String excelPath = excel.getPath();
	    	new File(excelPath,"excel.exe").getAbsolutePath();
			File workbookFile = new File("C:\\Users\\Example User\\Desktop\\projects\\test4.xlsx");
			workbooks = excel.getWorkbooks();
			workbook = workbooks.openWorkbook(workbookFile);
			workbook.setAutoMacros(false);
			vbProject = workbook.getVBProject();
	        references = vbProject.getReferences();
	        // Each reference is added only when its GUID is missing, so running again on the same
	        // workbook does not add it twice; the two numbers are the major and minor version.
	        if(!references.containsGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3)) {
	        	references.addFromGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3, 5, 3);
	        }
	        if(!references.containsGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY)) {
	        	references.addFromGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY, 2, 0);
	        }
			vbComponents = vbProject.getVBComponents();
			List<String> names = vbComponents.getNames();
	        // The form, module and resizer names are all derived from the list of existing
	        // component names.
	        String formName = workbook.getFormName(names);
	        String moduleName = workbook.getModuleName(names);
	        String formResizerName = workbook.getCFormResizerName(names);
	        String formResizerModuleText = getFormResizerModuleText();
	    	// The resizer class module is added before the form code, which is formatted with
	    	// formResizerName.
	    	formResizerModule = vbComponents.add(VBConstants.vbext_ct_ClassModule);
	    	formResizerModule.setName(formResizerName);
	    	formResizerCodeModule = formResizerModule.getCodeModule();
	    	formResizerCodeModule.addFromString(formResizerModuleText);
	    	
	        String moduleText = getVelrotixModuleText(formName);
	        
	        velrotixModule = vbComponents.add(VBConstants.vbext_ct_StdModule);
	        
	        velrotixModule.setName(moduleName);
	        velrotixCodeModule = velrotixModule.getCodeModule();
	        velrotixCodeModule.addFromString(moduleText);
	        // No Java call here adds the form component. The getItem(formName) lookup further down
	        // relies on this macro having created it, so this call must come first.
	        excel.run(new Object[]{moduleName + ".CreateVelrotixForm"});
	        
	        String eventText = getVelrotixEventText(formName);
	        // The workbook's own code module is found by its code name, and the event template is
	        // appended to it.
	        String workbookName = workbook.getCodeName();
			thisWorkbookModule = vbComponents.getItem(workbookName);

	        thisWorkbookModuleCode = thisWorkbookModule.getCodeModule();
	        thisWorkbookModuleCode.addFromString(eventText);
	        String formText = getVelrotixFormText(formName,formResizerName);
	        velrotixFormModule = vbComponents.getItem(formName);
	        velrotixFormModuleCode = velrotixFormModule.getCodeModule();
	        velrotixFormModuleCode.addFromString(formText);
	        
			// Only the path of this file is passed to the macro; its contents are read back after
			// the workbook closes.
			File tmpFile = File.createTempFile("RangeSelection",".xml");
			// Sample request with one input range named x at cell A1 and one output range named y
			// at B1, both of type double.
			String inputStr = "<SELECTION><INPUT><RANGE NAME=\"x\" ADDRESS=\"Foglio1!$A$1\" TYPE=\"double\"/></INPUT><OUTPUT><RANGE NAME=\"y\" ADDRESS=\"Foglio1!$B$1\" TYPE=\"double\"/></OUTPUT></SELECTION>";
			excel.run(new Object[]{moduleName + ".ShowVelrotixForm",inputStr, tmpFile.getCanonicalPath()});
			// poll until the workbook is no longer reachable, then read the result file
			while(true)
			{
				try  {
					// Used only as a liveness probe: the first exception from this call ends
					// polling and triggers result handling.
					workbook.getName();
				}
				catch(Exception e) {
					XMLElement element = null;
					// A zero-length file is not parsed, so nothing is printed for it.
					if (tmpFile.length()!=0){
						element = new XMLElement();
						Reader reader = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");
						try{
							element.parseFromReader(reader);
							print("RESULT: " + element.toTreeString());
						} finally{
							IOUtils.safeClose(reader);
						}
					}
					// The temporary file is deleted whether or not it was parsed.
					tmpFile.delete();
					try {
						workbook.close();
					} catch (Exception ignored) {
						// the workbook may already be closed by the user
					}
					workbooks.close();
					excel.quit();
					return;
				}
				// Polling interval of 500 ms between probes.
				Thread.sleep(500);
			}
		}
		catch(Exception e) {
			// On any failure Excel is shut down through RangeSelection.closeAndQuit and the
			// exception is rethrown; the finally block still runs afterwards.
			RangeSelection.closeAndQuit(excel, workbooks);
			throw e;
		}
		finally {
			// Each wrapper is released only if it was obtained, so a failure partway through main
			// releases just what exists.
			if(variant != null) {
				variant.safeRelease();
			}
			if(dispatchEvents != null) {
				dispatchEvents.safeRelease();
			}
			if(velrotixFormModule != null) {
				velrotixFormModule.safeRelease();
			}
			if(velrotixFormModuleCode != null) {
				velrotixFormModuleCode.safeRelease();
			}
			if(thisWorkbookModule != null) {
				thisWorkbookModule.safeRelease();
			}
			if(thisWorkbookModuleCode != null) {
				thisWorkbookModuleCode.safeRelease();
			}
			if(velrotixCodeModule != null) {
				velrotixCodeModule.safeRelease();
			}
			if(velrotixModule != null) {
				velrotixModule.safeRelease();
			}
			if(formResizerCodeModule != null) {
				formResizerCodeModule.safeRelease();
			}
			if(vbComponents != null) {
				vbComponents.safeRelease();
			}
			if(formResizerModule != null) {
				formResizerModule.safeRelease();
			}
			if(vbProject != null) {
				vbProject.safeRelease();
			}
			if(references != null) {
				references.safeRelease();
			}
			if(workbook != null) {
				workbook.safeRelease();
			}
			if(workbooks != null) {
				workbooks.safeRelease();
			}
			if(excel != null) {
				excel.safeRelease();
			}
			// The builder is released last, after every COM wrapper above has been released.
			ActiveXObjectBuilderFactory.defaultBuilder().release();
			
		}
	}
    
    private static void print(Object text) {
		if(VERBOSE) {
			System.out.println(text);
		}
	}
    
    /**
     * Reads the module template and fills its format placeholders in argument order: the name
     * passed in (main passes the form name), ten labels, then TYPE_ATTR. Reordering these
     * arguments changes what the VBA receives.
     */
    private static String getVelrotixModuleText (String moduleName) {
    	InputStream inputStream = null;
    	String text = null;
    	try{
    		inputStream = RangeSelectionTest1.class.getClassLoader().getResourceAsStream(VELROTIX_MODULE_VBA);
    		text = IOUtils.stringFromStream(inputStream);
    	}
    	catch (Exception e) {
			
    	}
    	finally {
			IOUtils.safeClose(inputStream);
		}
    	return String.format(text,moduleName,SELECT_A_RANGE,SELECTION,CURRENT_SEL,SELECTION_NAME,CANCEL,OK_LABEL,INPUT_VARIABLES,OUTPUT_VARIABLES,VARIABLES,RANGES,RANGE_NOT_VALID,TYPE_ATTR);
    }
    
    /**
     * Fills the event template with the given name (main passes the form name), NAME_ATTR, the
     * not-valid label and TYPE_ATTR, in that order.
     */
    private static String getVelrotixEventText (String moduleName) {
    	InputStream inputStream = null;
    	String text = null;
    	try{
    		inputStream = RangeSelectionTest1.class.getClassLoader().getResourceAsStream(VELROTIX_EVENT_VBA);
    		text = IOUtils.stringFromStream(inputStream);
    	}
    	catch (Exception e) {
			
    	}
    	finally {
			IOUtils.safeClose(inputStream);
		}
    	return String.format(text,moduleName,NAME_ATTR,RANGE_NOT_VALID,TYPE_ATTR);
    }
    
    /**
     * Fills the form template with the form name, the resizer class name, the three attribute
     * names and the not-valid label, in that order.
     */
    private static String getVelrotixFormText (String moduleName,String resizerName) {
    	InputStream inputStream = null;
    	String text = null;
    	try{
    		inputStream = RangeSelectionTest1.class.getClassLoader().getResourceAsStream(VELROTIX_FORM_VBA);
    		text = IOUtils.stringFromStream(inputStream);
    	}
    	catch (Exception e) {
			
    	}
    	finally {
			IOUtils.safeClose(inputStream);
		}
    	return String.format(text,moduleName,resizerName,NAME_ATTR,ADDRESS_ATTR,TYPE_ATTR,RANGE_NOT_VALID);
    }
    
    /**
     * Unlike the other loaders, this returns the template without formatting, so its text is added
     * to the class module exactly as read.
     */
    private static String getFormResizerModuleText () {
    	InputStream inputStream = null;
    	String text = null;
    	try{
    		inputStream = RangeSelectionTest1.class.getClassLoader().getResourceAsStream(FORM_RESIZER_VBA);
    		text = IOUtils.stringFromStream(inputStream);
    	}
    	catch (Exception e) {
			
    	}
    	finally {
			IOUtils.safeClose(inputStream);
		}
    	return text;
    }
}
