package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.activex.DispatchEvents;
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

/**
 * Adds VBA code to a workbook opened in Excel, shows a form there for picking ranges, and returns
 * the chosen ranges as XML. If the user cancels, the input element is returned.
 */
public class RangeSelection {
	
	public static final String NAME_ATTR = "NAME";
	public static final String ADDRESS_ATTR = "ADDRESS";
	public static final String TYPE_ATTR = "TYPE";
	public static final String SELECTED_RANGES_TAG = "SELECTEDRANGES";
	public static final String SELECTION_TAG = "SELECTION";
	public static final String RANGE_TAG = "RANGE";
	/**
	 * A result equal to this value from the events sink means the form was cancelled.
	 */
	public static final String CANCELLED = "";
	private static final String RANGE_NOT_VALID = ExcelNodeManager.getString("excel.label.not.valid"); //$NON-NLS-1$
	private static final String SELECT_A_RANGE = ExcelNodeManager.getString("excel.label.select"); //$NON-NLS-1$
	private static final String SELECTION = ExcelNodeManager.getString("excel.label.selection"); //$NON-NLS-1$
	private static final String CURRENT_SEL = ExcelNodeManager.getString("excel.label.current"); //$NON-NLS-1$
	private static final String SELECTION_NAME = ExcelNodeManager.getString("excel.label.selection.names"); //$NON-NLS-1$
	private static final String CANCEL = ExcelNodeManager.getString("excel.label.cancel"); //$NON-NLS-1$
	private static final String OK_LABEL = ExcelNodeManager.getString("excel.label.ok"); //$NON-NLS-1$
	private static final String INPUT_VARIABLES = ExcelNodeManager.getString("excel.label.input.variables"); //$NON-NLS-1$
	private static final String OUTPUT_VARIABLES = ExcelNodeManager.getString("excel.label.output.variables"); //$NON-NLS-1$
	private static final String VARIABLES = ExcelNodeManager.getString("excel.label.variables"); //$NON-NLS-1$
	private static final String RANGES = ExcelNodeManager.getString("excel.label.ranges"); //$NON-NLS-1$
	
	// Resources for the module of Workbook
	private static final String VELROTIX_MODULE_VBA = 
	    ExcelNodeManager.getString("excel.vba.velrotix.module.file"); //$NON-NLS-1$
    /**
     * These are classpath resources holding VBA source. The module, event and form texts are
     * String.format templates; the resizer text is used as it is.
     */
    private static final String VELROTIX_EVENT_VBA =
        ExcelNodeManager.getString("excel.vba.velrotix.event.file"); //$NON-NLS-1$
    private static final String VELROTIX_FORM_VBA =
        ExcelNodeManager.getString("excel.vba.velrotix.form.file"); //$NON-NLS-1$
    private static final String FORM_RESIZER_VBA =  
        ExcelNodeManager.getString("excel.vba.form.resizer.file"); //$NON-NLS-1$
	
	/**
	 * This variant tells that the form has closed by polling the workbook, and reads the result
	 * from the temp file. Every COM wrapper it gets is released in the finally block.
	 */
	public static XMLElement _run(File workbookFile, XMLElement inputElement) throws Exception {
	    ExcelApplication excel = null;
	    Workbooks workbooks = null;
	    Workbook workbook = null;
        VBProject vbProject = null;
        References references = null;
        VBComponents vbComponents = null;
        VBComponent formResizerModule = null;
        CodeModule formResizerCodeModule = null;
        VBComponent velrotixModule = null;
        CodeModule velrotixCodeModule = null;
        VBComponent thisWorkbookModule = null;
        CodeModule thisWorkbookModuleCode = null;
        VBComponent velrotixFormModule = null;
        CodeModule velrotixFormModuleCode = null;
        DispatchEvents dispatchEvents = null;
        File tmpFile = null;
        
        try {
            // initialize com system in the calling thread
            ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
            
            // create a new excel application
            excel = new ExcelApplication();

            // get excel.exe path on disk
            String excelPath = excel.getPath();
            new File(excelPath,"excel.exe").getAbsolutePath(); //$NON-NLS-1$

            // get workbook collection
            workbooks = excel.getWorkbooks();
            // open workbook
            workbook = workbooks.openWorkbook(workbookFile);
            // set auto macros to false
            workbook.setAutoMacros(false);

            // get vbproject
            vbProject = workbook.getVBProject();
            // get currently referenced libraries
            references = vbProject.getReferences();

            // we need two references: one is Microsoft VBA Extensibility
            // and another is Microsoft Forms 2.0 Object Library
            // force these two to be associated to the work book

            // add MS VBA Extensibility if necessary
            if(!references.containsGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3))
                references.addFromGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3, 5, 3);

            // add forms
            if(!references.containsGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY))
                references.addFromGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY, 2, 0);

            // get vb components (modules, forms, classes et s.c.
            vbComponents = vbProject.getVBComponents();

            // get list of components inside vb project
            List<String> names = vbComponents.getNames();

            // create new unique names using these names
            String formName = workbook.getFormName(names);
            String moduleName = workbook.getModuleName(names);
            String formResizerName = workbook.getCFormResizerName(names);
            // The order below matters. The resizer class is added first because the form text
            // refers to it by name. The module must be in place before CreateVelrotixForm runs. The
            // form component is looked up by formName only after that macro call.
            String formResizerModuleText = getFormResizerModuleText();

            // CODE FOR THE 'FormResizer' Module

            // add a new class module
            formResizerModule = vbComponents.add(VBConstants.vbext_ct_ClassModule);
            // give the formResizerModule a new name
            formResizerModule.setName(formResizerName);
            // acquire a reference to the formResizerModule's code
            formResizerCodeModule = formResizerModule.getCodeModule();
            // add formResizerModule text
            formResizerCodeModule.addFromString(formResizerModuleText);
            
            // CODE FOR THE 'VELROTIX' Module

            // create code module text for the velrotix module
            String moduleText = getVelrotixModuleText(formName);
            // add a new standard module
            velrotixModule = vbComponents.add(VBConstants.vbext_ct_StdModule);
            // give the velrotixModule a new name
            velrotixModule.setName(moduleName);
            // acquire a reference to the velrotixModule's code
            velrotixCodeModule = velrotixModule.getCodeModule();
            // add velrotixModule's text
            velrotixCodeModule.addFromString(moduleText);

            // run macro
            excel.run(new Object[] {moduleName + ".CreateVelrotixForm"}); //$NON-NLS-1$

            // CODE FOR THE 'ThisWorkbook' Module

            // create code module text for the thisWorkbook module
            String eventText = getVelrotixEventText(formName);
            // get workbook code name
            String workbookName = workbook.getCodeName();
            // acquire a reference to the thisWorkbook module
            thisWorkbookModule = vbComponents.getItem(workbookName);
            // acquire a reference to the thisWorkbookModule's code
            thisWorkbookModuleCode = thisWorkbookModule.getCodeModule();
            // add 'ThisWorkbook' module's text
            thisWorkbookModuleCode.addFromString(eventText);
            
            // CODE FOR THE 'UserForm Frm' Module
            
            // create code text for Frm Form
            String formText = getVelrotixFormText(formName, formResizerName);
            // get the Frm Form code module;
            velrotixFormModule = vbComponents.getItem(formName);
            // get Form's code
            velrotixFormModuleCode = velrotixFormModule.getCodeModule();
            // add Form's text
            velrotixFormModuleCode.addFromString(formText);
            
            // create temp file to pass into ShowVelrotixForm method
            tmpFile = File.createTempFile("RangeSelection", ".xml");
            
            // show the form
            excel.run(
                    new Object[] { 
                        moduleName + ".ShowVelrotixForm", //$NON-NLS-1$
                        inputElement.toString(),
                        tmpFile.getCanonicalPath()});
            
            // wait until the workbook is no longer reachable
            while(true) {
                // Any exception from getName counts as "workbook closed". There is no timeout, so
                // this blocks as long as the form stays open, checking every 500 ms.
                try {
                    workbook.getName();
                } catch (Exception e) {
                    break;
                }
                Thread.sleep(500);
            }
            
            XMLElement element = null;
            // An empty temp file means nothing was written back, so it is treated as a cancel and
            // the same inputElement instance is returned.
            if(tmpFile.length()==0) {
                //user clicked cancel -> no output is changed
                element = inputElement;
            } else {
                element = new XMLElement();
                // The file is read as UTF-8.
                Reader reader = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");
                try {
                    element.parseFromReader(reader);
                } finally {
                    IOUtils.safeClose(reader);
                }
            }
            
            // Excel is closed and quit here on success, and in the catch below after an exception.
            workbooks.close();
            excel.quit();
            
            return element;
        } catch (Exception e) {
            closeAndQuit(excel, workbooks);
            throw e;
        } finally {
            // Each wrapper is null-checked because an exception can leave any of them unassigned.
            // The COM release comes last, after every wrapper is freed.
            if(tmpFile!=null) {
                tmpFile.delete();
            }
            if(dispatchEvents!=null) {
                dispatchEvents.safeRelease();
            }
            if(velrotixFormModule!=null) {
                velrotixFormModule.safeRelease();
            }
            if(velrotixFormModuleCode!=null) {
                velrotixFormModuleCode.safeRelease();
            }
            if(thisWorkbookModule!=null) {
                thisWorkbookModule.safeRelease();
            }
            if(thisWorkbookModuleCode!=null) {
                thisWorkbookModuleCode.safeRelease();
            }
            if(velrotixCodeModule!=null) {
                velrotixCodeModule.safeRelease();
            }
            if(velrotixModule!=null) {
                velrotixModule.safeRelease();
            }
            if(formResizerCodeModule!=null) {
                formResizerCodeModule.safeRelease();
            }
            if(vbComponents!=null) {
                vbComponents.safeRelease();
            }
            if(formResizerModule!=null) {
                formResizerModule.safeRelease();
            }
            if(vbProject!=null) {
                vbProject.safeRelease();
            }
            if(references!=null) {
                references.safeRelease();
            }
            if(workbook!=null) {
                workbook.safeRelease();
            }
            if(workbooks!=null) {
                workbooks.safeRelease();
            }
            if(excel!=null) {
                excel.safeRelease();
            }
            ActiveXObjectBuilderFactory.defaultBuilder().release();
        }
    }

    /**
     * Closes the workbooks and quits Excel after a failure, where Excel was started; a failure of
     * either is ignored, so the original failure is the one that propagates.
     */
    static void closeAndQuit(ExcelApplication excel, Workbooks workbooks) {
        if (excel != null) {
            try {
                if (workbooks != null) {
                    workbooks.close();
                }
                excel.quit();
            } catch (Exception ignored) {
                // the original failure is the one that propagates
            }
        }
    }

    /**
     * This variant learns the outcome through WorkbookEventsSink instead of polling. A null result
     * means the form is still open, CANCELLED means cancel, and any other text is parsed as XML.
     * Excel is always quit in finally.
     */
    public static XMLElement run(File workbookFile, XMLElement inputElement) throws Exception {
		
		// initialize com system in the calling thread
		ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
		// Declared outside the try so that finally can quit Excel, delete the temp file and
		// release each COM wrapper.
		ExcelApplication excel = null;
		Workbooks workbooks = null;
		Workbook workbook = null;
		VBProject vbProject = null;
		References references = null;
		VBComponents vbComponents = null;
		VBComponent formResizerModule = null;
		CodeModule formResizerCodeModule = null;
		VBComponent velrotixModule = null;
		CodeModule velrotixCodeModule = null;
		VBComponent thisWorkbookModule = null;
		CodeModule thisWorkbookModuleCode = null;
		VBComponent velrotixFormModule = null;
		CodeModule velrotixFormModuleCode = null;
		DispatchEvents dispatchEvents = null;
		File tmpFile = null;
		
		try {
			// create a new excel application
			excel = new ExcelApplication();
			
			// get excel.exe path on disk
			String excelPath = excel.getPath();
			// The excel.exe path is used as the type library location when hooking the application
			// events.
			String typeLibLocation = 
				new File(excelPath,"excel.exe").getAbsolutePath(); //$NON-NLS-1$
			
			// get workbook collection
			workbooks = excel.getWorkbooks();
			// open workbook
			workbook = workbooks.openWorkbook(workbookFile);
			// set auto macros to false
			workbook.setAutoMacros(false);
			
			// get vbproject
			vbProject = workbook.getVBProject();
			// get currently referenced libraries
			references = vbProject.getReferences();

			// we need two references, one is Microsoft VBA Extensibility
			// and another is the Microsoft Forms 2.0 Object Library
			// force these two to be associated to the workbook

			// add MS VBA Extensibility if necessary
			if(!references.containsGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3))
				references.addFromGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3, 5, 3);
			// add forms
			if(!references.containsGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY))
				references.addFromGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY, 2, 0);

			// get vbcomponetns (modules, forms, classes pr s.c.
			vbComponents = vbProject.getVBComponents();

			// get list of components inside vbproject
			List<String> names = vbComponents.getNames();
			
			// create new unique names using these names
			String formName = workbook.getFormName(names);
			String moduleName = workbook.getModuleName(names);
			String formResizerName = workbook.getCFormResizerName(names);
			
			// listen to workbook events
			WorkbookEventsSink wbEventsHandler = new WorkbookEventsSink(excel, moduleName);
			// Events must be hooked before the form is shown, or the result would be missed. If
			// excel.exe fails as the type library, EXCEL9.OLB in the same folder is tried. A
			// second failure propagates.
			try {
				dispatchEvents =
					excel.newDispatchEvents(wbEventsHandler, "Excel.Application", typeLibLocation); //$NON-NLS-1$
			} catch(Exception e) {
				// try excel's typelib
				String typeLibLocation2 = new File(excelPath,"EXCEL9.OLB").getAbsolutePath(); //$NON-NLS-1$
				dispatchEvents =
						excel.newDispatchEvents(wbEventsHandler, "Excel.Application", typeLibLocation2); //$NON-NLS-1$
			}

			// CODE FOR THE 'FormResizer' Module

			// create code module text for the FormResizer module
			String formResizerModuleText = getFormResizerModuleText();
			// add a new class module
			formResizerModule = vbComponents.add(VBConstants.vbext_ct_ClassModule);
			// give the formResizerModule a new name
			formResizerModule.setName(formResizerName);
			// get a reference to the formResizerModule's code
			formResizerCodeModule = formResizerModule.getCodeModule();
			// add formResizerModule's text
			formResizerCodeModule.addFromString(formResizerModuleText);
			
			// CODE FOR THE 'VELROTIX' Module
				// create code module text for the velrotix module
				String moduleText = getVelrotixModuleText(formName);
				// add a new standard module
				velrotixModule = vbComponents.add(VBConstants.vbext_ct_StdModule);
				// give the velrotixModule a new name
				velrotixModule.setName(moduleName);
				// get a reference to the velrotixModule's code
				velrotixCodeModule = velrotixModule.getCodeModule();
				// add velrotixModule's text
				velrotixCodeModule.addFromString(moduleText);

			// run macro
			excel.run(new Object[] {moduleName + ".CreateVelrotixForm"}); //$NON-NLS-1$
					
			// CODE FOR THE 'ThisWorkbook' Module
			
			// create code module text for the thisWorkbook module
			String eventText = getVelrotixEventText(formName);
			// get workbook code name
			String workbookName = workbook.getCodeName();
			// get a reference to the thisWorkbook module
			thisWorkbookModule = vbComponents.getItem(workbookName);
			// get a reference to the thisWorkbookModule's code
			thisWorkbookModuleCode = thisWorkbookModule.getCodeModule();
			// add 'ThisWorkbook' module's text
			thisWorkbookModuleCode.addFromString(eventText);
			
			// CODE FOR THE 'Frm' Module

			// create code text for Frm Form
			String formText = getVelrotixFormText(formName, formResizerName);
			// get the Frm Form code module;
			velrotixFormModule = vbComponents.getItem(formName);
			// get Form's code
			velrotixFormModuleCode = velrotixFormModule.getCodeModule();
			// add Form's text
			velrotixFormModuleCode.addFromString(formText);
			
			// create temp file to pass into ShowVelrotixForm method
			tmpFile = File.createTempFile("RangeSelection", ".xml");
			
			// show the form
			excel.run(new Object[] { moduleName + ".ShowVelrotixForm", inputElement.toString(), tmpFile.getCanonicalPath()}); //$NON-NLS-1$
			
			// wait for form to be closed
			while(wbEventsHandler.getResult() == null) {
				// Checks every second with no timeout until the sink reports a result.
				Thread.sleep(1000);
			}
			
			String result = wbEventsHandler.getResult();
			XMLElement element = null;
			// A cancel returns the input element unchanged, as the same instance.
			if(CANCELLED.equals(result)) {
			    //user clicked cancel -> no output is changed
				element = inputElement;
			} else {
				element = new XMLElement();
				element.parseString(result);
			}

			return element;

		} catch (Exception e) {
			// The exception is logged and rethrown; finally still quits Excel and deletes the temp
			// file.
			e.printStackTrace();
			throw e;
		} finally {
			if(tmpFile!=null) {
			    tmpFile.delete();
			}
			
			if(excel!=null) {
				excel.quit();
			}
			// Waits for the Excel process to go away. The loop ends when isAlive throws, or after
			// 11 passes of 100 ms (about 1.1 s). The exception is swallowed on purpose.
			int counter = 0;
			try {
				while (true) {
					excel.isAlive();
					counter++;
					Thread.sleep(100);
					System.out.print("."); //$NON-NLS-1$
					if (counter > 10)
						break;
				}
			} catch (Exception e) {
			}
			if(dispatchEvents!=null) {
				dispatchEvents.safeRelease();
			}
			if(velrotixFormModule!=null) {
				velrotixFormModule.safeRelease();
			}
			if(velrotixFormModuleCode!=null) {
				velrotixFormModuleCode.safeRelease();
			}
			if(thisWorkbookModule!=null) {
				thisWorkbookModule.safeRelease();
			}
			if(thisWorkbookModuleCode!=null) {
				thisWorkbookModuleCode.safeRelease();
			}
			if(velrotixCodeModule!=null) {
				velrotixCodeModule.safeRelease();
			}
			if(velrotixModule!=null) {
				velrotixModule.safeRelease();
			}
			if(formResizerCodeModule!=null) {
				formResizerCodeModule.safeRelease();
			}
			if(vbComponents!=null) {
				vbComponents.safeRelease();
			}
			if(formResizerModule!=null) {
				formResizerModule.safeRelease();
			}
			if(vbProject!=null) {
				vbProject.safeRelease();
			}
			if(references!=null) {
				references.safeRelease();
			}
			if(workbook!=null) {
				workbook.safeRelease();
			}
			if(workbooks!=null) {
				workbooks.safeRelease();
			}
			if(excel!=null) {
				excel.safeRelease();
			}
			// Pairs with the COM setup on this thread.
			ActiveXObjectBuilderFactory.defaultBuilder().release();
		}

	}
	
	/**
	 * The argument order must match the placeholder order in the module resource. A failed read is
	 * swallowed and leaves text null, which String.format rejects with a NullPointerException.
	 */
	private static String getVelrotixModuleText(String moduleName) {
		InputStream inputStream = null;
		String text = null;
		try {
			ClassLoader classLoader = RangeSelection.class.getClassLoader();
			inputStream = classLoader.getResourceAsStream(VELROTIX_MODULE_VBA);
			text = IOUtils.stringFromStream(inputStream);
		} catch (Exception e) {
		} finally {
		    IOUtils.safeClose(inputStream);
		}
		return String.format(text, moduleName, SELECT_A_RANGE, SELECTION, 
				CURRENT_SEL, SELECTION_NAME, CANCEL, OK_LABEL, INPUT_VARIABLES,
				OUTPUT_VARIABLES, VARIABLES, RANGES, RANGE_NOT_VALID, TYPE_ATTR);
	}
	
	private static String getVelrotixEventText(String moduleName) {
		InputStream inputStream = null;
		String text = null;
		try {
			ClassLoader classLoader = RangeSelection.class.getClassLoader();
			inputStream = classLoader.getResourceAsStream(VELROTIX_EVENT_VBA);
			text = IOUtils.stringFromStream(inputStream);
		} catch (Exception e) {
		    //ignore 
		} finally {
		    IOUtils.safeClose(inputStream);
		}
		// Arguments fill the event template's placeholders in this order.
		return String.format(text, moduleName,NAME_ATTR, RANGE_NOT_VALID, TYPE_ATTR);
	}

	private static String getVelrotixFormText(String moduleName, String resizerName) {
		InputStream inputStream = null;
		String text = null;
		try {
		    ClassLoader classLoader = RangeSelection.class.getClassLoader();
		    inputStream = classLoader.getResourceAsStream(VELROTIX_FORM_VBA);
		    text = IOUtils.stringFromStream(inputStream);
		} catch (Exception e) {
            //ignore
		} finally {
		    IOUtils.safeClose(inputStream);
        }
		// Arguments fill the form template's placeholders in this order. The form name comes
		// first, then the resizer class name.
		return String.format(
		    text,
		    moduleName, resizerName, NAME_ATTR, ADDRESS_ATTR, TYPE_ATTR, RANGE_NOT_VALID);
	}
	
	/**
	 * Returns the resizer source without formatting, or null if the resource cannot be read.
	 */
	private static String getFormResizerModuleText() {
	    InputStream inputStream = null;
	    String text = null;
        try {
            ClassLoader classLoader = RangeSelection.class.getClassLoader();
            inputStream = classLoader.getResourceAsStream(FORM_RESIZER_VBA);
            text = IOUtils.stringFromStream(inputStream);
        } catch (Exception e) {
            //ignore
        } finally {
            IOUtils.safeClose(inputStream);
        }
        
        return text;
	}
}
