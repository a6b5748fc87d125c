/*
 * Drives a running Excel over COM so a user can pick worksheet ranges for named input and output
 * variables in a generated VBA form, then blocks until the form is done. main opens a workbook,
 * adds two library references and injects four pieces of VBA text built by the static builders: a
 * resizer class, a standard module, a ThisWorkbook selection handler and the form's code. It then
 * registers an event sink holding a one-count latch, runs the show macro with an XML description
 * of the variables and a temp file path, and waits. The VBA pieces share public module state (the
 * XML document, two name/address matrices and four Boolean flags), so they must be installed in
 * main's order.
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
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Invoke the range selection from Java code
 */
public class RangeSelectionTest2 {

    /**
     * Attribute names of the RANGE elements in the XML exchanged with the form. NAME_ATTR,
     * TYPE_ATTR and ADDRESS_ATTR are spliced into the generated VBA as the attribute names that
     * the lookups and DoneButton_Click read and write, so changing one changes which XML attribute
     * the macros touch.
     */
    public static final String NAME_ATTR = "NAME";
    public static final String ADDRESS_ATTR = "ADDRESS";
    public static final String TYPE_ATTR = "TYPE";
    /**
     * The generated VBA in this class reaches the INPUT and OUTPUT lists by child position
     * (childNodes(0) and childNodes(1)), not by tag name, so these tag constants have no effect on
     * the macros built here.
     */
    public static final String SELECTED_RANGES_TAG = "SELECTEDRANGES";
    public static final String SELECTION_TAG = "SELECTION";
    public static final String RANGE_TAG = "RANGE";
    public static final String CANCELLED = "";

    /**
     * Localized labels are read once, when the class is initialized, through ExcelNodeManager.
     * Each one is pasted verbatim between double quotes in the generated VBA, so a label must not
     * contain a double quote or a line break, or the VBA string literal and the module text would
     * be cut short.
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
     * Classpath resource name of the resizer class source. getFormResizerModuleText loads it, and
     * main adds the text to a new class module.
     */
    private static final String FORM_RESIZER_VBA = ExcelNodeManager
            .getString("excel.vba.form.resizer.file");

    private static final boolean VERBOSE = true;

    /**
     * Every exception from opening, injecting, running or waiting propagates to the caller. The
     * finally block still closes and quits Excel when the normal quit was not reached, deletes the
     * temp file and releases each COM wrapper that was obtained.
     */
    public static void main(final String[] args) throws Exception {
	// Set before the first COM wrapper is built, so the debug switch is already off when the
	// library starts.
	System.setProperty("com.jacob.debug", "false");

	// Excel objects
	ExcelApplication excel = null;
	// Every COM wrapper is declared before the try and starts as null. The finally block can then
	// release exactly those that were obtained, whatever step failed.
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
	Variant variant = null;
	File tmpFile = null;
	// Becomes true only after both workbooks.close and excel.quit have returned. A failure before
	// that leaves closing and quitting to the finally block.
	boolean excelQuit = false;

	// initialize com system in the calling thread
	ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
	// initSTA has already run in this thread, so every COM call below and the final release happen
	// on the thread that set up the apartment.
	try {
	    // gets the application...
	    excel = new ExcelApplication();

	    // gets the location of the type lib file
	    final String excelPath = excel.getPath();
	    // excel.exe inside Excel's install folder is the first type library tried for the event
	    // sink. The EXCEL9.OLB path in the catch block is built from the same folder.
	    final String typeLibLocation = new File(excelPath, "excel.exe")
		    .getAbsolutePath();

	    // Fixed absolute path of the workbook that is opened. The run fails at openWorkbook unless
	    // this file exists.
	    final File workbookFile = new File(
		    "C:\\Users\\Sample User\\Desktop\\projects\\test4.xlsx");

	    // gets the workbooks
	    workbooks = excel.getWorkbooks();

	    // opens the workbook...
	    workbook = workbooks.openWorkbook(workbookFile);

	    // dont' execute macros at initialization
	    workbook.setAutoMacros(false);

	    // gets the project
	    vbProject = workbook.getVBProject();

	    // gets the references to the libs..
	    references = vbProject.getReferences();

	    // adds the microsoft extensibility 5.3 lib reference if not present
	    if (!references.containsGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3)) {
		// The trailing numbers are the major and minor version of the reference. The reference is
		// added only when its GUID is absent, so a rerun on the same workbook does not add it
		// twice. The generated module declares VBComponent and uses vbext_ct_MSForm, which this
		// extensibility library provides.
		references.addFromGuid(Workbook.MS_VBA_EXTENSIBILITY_5_3, 5,
			3);
	    }

	    // adds the microsoft 2.0 form lib reference if not present
	    if (!references.containsGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY)) {
		// Added the same way only when absent. The generated form code declares a key handler
		// parameter as MSForms.ReturnInteger, which this forms library defines.
		references.addFromGuid(Workbook.MS_FORMS_2_0_OBJECT_LIBRARY,
			2, 0);
	    }

	    // gets all the vbcomponents...
	    vbComponents = vbProject.getVBComponents();

	    // gets the names of all the components
	    final List<String> names = vbComponents.getNames();

	    // gets the unique name for this workbook instance of the
	    // Java VelrotixForm
	    final String formName = workbook.getFormName(names);

	    // gets the unique name for the Excel VBAModule that
	    // interacts with the java Workbook form
	    final String moduleName = workbook.getModuleName(names);

	    // gets the unique name for the CFormResizer class
	    final String formResizerName = workbook.getCFormResizerName(names);

	    // gets the code of the CFormResizer excel class
	    final String formResizerModuleText = getFormResizerModuleText();

	    // creates the class CForm resizer ex-novo
	    formResizerModule = vbComponents
		    .add(VBConstants.vbext_ct_ClassModule);

	    // The name is set before any code is added. getFormText declares the form's resizer field
	    // with this same name, so the class name and that declaration must match.
	    formResizerModule.setName(formResizerName);

	    // gets the code module of the resizer class
	    formResizerCodeModule = formResizerModule.getCodeModule();

	    // adds the module text
	    formResizerCodeModule.addFromString(formResizerModuleText);

	    // The module text embeds formName wherever its macros address the form's controls, so it
	    // must be built after formName is known.
	    final String moduleText = getModuleText(formName);

	    // adds the new module...
	    velrotixModule = vbComponents.add(VBConstants.vbext_ct_StdModule);

	    // The module must carry moduleName, because both macros are run as moduleName +
	    // ".CreateVelrotixForm" and moduleName + ".ShowVelrotixForm".
	    velrotixModule.setName(moduleName);

	    // gets the new module code item
	    velrotixCodeModule = velrotixModule.getCodeModule();

	    // adds the code text
	    velrotixCodeModule.addFromString(moduleText);

	    // creates the Excel form and adds it to the workbook
	    excel.run(new Object[] { moduleName + ".CreateVelrotixForm" });

	    // the FormEvent module text
	    final String eventText = getEventText(formName);

	    // gets the This ThisWorkbook name
	    final String workbookName = workbook.getCodeName();

	    // gets the item Workbook_...
	    thisWorkbookModule = vbComponents.getItem(workbookName);

	    // gets the This Workbook code item
	    thisWorkbookModuleCode = thisWorkbookModule.getCodeModule();

	    // adds the Workbook_SelectionChange handler
	    thisWorkbookModuleCode.addFromString(eventText);

	    // The form component exists only after CreateVelrotixForm has run, so its code is added
	    // after that macro. Its code also needs the resizer class added earlier.
	    final String formText = getFormText(formName, formResizerName);

	    // get the item for the custom form
	    velrotixFormModule = vbComponents.getItem(formName);

	    // The lookup by formName works only because CreateVelrotixForm set the new form's Name
	    // property to formName.
	    velrotixFormModuleCode = velrotixFormModule.getCodeModule();

	    // assigns the code for the events of the form
	    velrotixFormModuleCode.addFromString(formText);

	    // gets the temp file for the XML string
	    tmpFile = File.createTempFile("RangeSelection", ".xml");

	    // NOTE: this is the expected XML structure:
	    //
	    // <SELECTION>
	    // <INPUT>
	    // <RANGE NAME="prezzi" TYPE="vector" ADDRESS="Foglio1!$A$1:$A$20"/>
	    // <RANGE NAME="acquisti" TYPE="vector" ADDRESS="Foglio1!$C$1:$C$20"/>
	    // </INPUT>
	    // <OUTPUT>
	    // <RANGE NAME="incasso" TYPE="double" ADDRESS="Foglio1!$B$1:$B$20"/>
	    // <RANGE NAME="ricavo" TYPE="double" ADDRESS="Foglio1!$B$21:$B$40"/>
	    // </OUTPUT>
	    // </SELECTION>

	    // the XML string
	    final String inputStr = "<SELECTION><INPUT><RANGE NAME=\"x\" ADDRESS=\"Foglio1!$A$1\" TYPE=\"double\"/></INPUT><OUTPUT><RANGE NAME=\"y\" ADDRESS=\"Foglio1!$B$1\" TYPE=\"double\"/></OUTPUT></SELECTION>";

	    // Count of one. main blocks on await further down until the event sink counts it down.
	    final CountDownLatch latch = new CountDownLatch(1);

	    // creates the dispatch events object with the current module name
	    final WorkbookEventsSink wbEventsHandler = new WorkbookEventsSink(
		    latch, excel, moduleName);

	    // The event sink is registered before ShowVelrotixForm runs, so events raised while the form
	    // is open reach it. The executable is tried first as the type library. On any exception,
	    // EXCEL9.OLB in the same directory is tried, and a second failure propagates to the
	    // finally block.
	    try {

		// creates the dispatch events object that links the workbook
		// with its handler
		dispatchEvents = excel.newDispatchEvents(wbEventsHandler,
			"Excel.Application", typeLibLocation);

	    } catch (final Exception e) {

		final String typeLibLocation2 = new File(excelPath,
			"EXCEL9.OLB").getAbsolutePath();

		dispatchEvents = excel.newDispatchEvents(wbEventsHandler,
			"Excel.Application", typeLibLocation2);

	    }

	    // starts the macro that shows the Workbook object
	    excel.run(new Object[] { moduleName + ".ShowVelrotixForm", inputStr,
		    tmpFile.getCanonicalPath() });

	    // this line will hold any execution, simulating an interlock
	    latch.await();

	    // The temp file is removed as soon as the wait ends. The finally block deletes it again
	    // only as a second attempt when an earlier step threw.
	    tmpFile.delete();

	    // gets the result...
	    final String result = wbEventsHandler.getResult();

	    // closes the workbook and quit
	    workbooks.close();
	    // quit runs only after workbooks.close has returned. A throw from either call skips
	    // setting excelQuit, so RangeSelection.closeAndQuit runs in the finally block.
	    excel.quit();
	    excelQuit = true;
	    // The result comes from the event sink, not from the temp file, which is already deleted
	    // at this point.
	    print("RESULT: " + result);

	} finally {

	    // Reached with excelQuit still false when any step of the try threw, including failures
	    // during the wait or the normal close.
	    if (!excelQuit) {
		RangeSelection.closeAndQuit(excel, workbooks);
	    }
	    if (tmpFile != null) {
		tmpFile.delete();
	    }

	    // safely release everything... to be sure
	    if (variant != null) {
		// Each wrapper is released only if it was obtained. These releases run after the close and
		// quit step and after the temp file deletion above.
		variant.safeRelease();
	    }
	    if (dispatchEvents != null) {
		dispatchEvents.safeRelease();
	    }
	    if (velrotixFormModule != null) {
		velrotixFormModule.safeRelease();
	    }
	    if (velrotixFormModuleCode != null) {
		velrotixFormModuleCode.safeRelease();
	    }
	    if (thisWorkbookModule != null) {
		thisWorkbookModule.safeRelease();
	    }
	    if (thisWorkbookModuleCode != null) {
		thisWorkbookModuleCode.safeRelease();
	    }
	    if (velrotixCodeModule != null) {
		velrotixCodeModule.safeRelease();
	    }
	    if (velrotixModule != null) {
		velrotixModule.safeRelease();
	    }
	    if (formResizerCodeModule != null) {
		formResizerCodeModule.safeRelease();
	    }
	    if (vbComponents != null) {
		vbComponents.safeRelease();
	    }
	    if (formResizerModule != null) {
		formResizerModule.safeRelease();
	    }
	    if (vbProject != null) {
		vbProject.safeRelease();
	    }
	    if (references != null) {
		references.safeRelease();
	    }
	    if (workbook != null) {
		workbook.safeRelease();
	    }
	    if (workbooks != null) {
		workbooks.safeRelease();
	    }
	    if (excel != null) {
		excel.safeRelease();
	    }
	    // Matches the initSTA call made before the try. It runs last, after every wrapper has been
	    // released.
	    ActiveXObjectBuilderFactory.defaultBuilder().release();
	}
    }

    /**
     * Writes to standard output. main uses it to print the result.
     */
    private static void print(final Object text) {
	System.out.println(text);
    }

    /**
     * Builds the text of the module: it contains the code for the Java Form and
     * for the Workbook object that embeds it.
     * 
     * @param formName
     *            the name of the java form instance
     * @return the module text
     */
    private static String getModuleText(final String formName) {
	// The module opens with the state that all generated routines share. XMLDoc holds the parsed
	// selection XML and tmpFileName the save path. matrixInput and matrixOutput are 2-by-n String
	// arrays whose row 1 holds a variable name and row 2 its address. isReady, updatable, refresh
	// and rangeRemoved coordinate the form handlers with the sheet selection handler. mafChrWid
	// and msFontName cache character widths for StrWidth. CreateVelrotixForm then adds an MSForms
	// component at 577 by 305.25 points and names it formName.
	final StringBuilder moduleText = new StringBuilder().append(
		"Public XMLDoc\n").append("Public tmpFileName As String\n")
		.append("Public matrixOutput As Variant\n").append(
			"Public matrixInput As Variant\n").append(
			"Public isReady As Boolean\n").append(
			"Public updatable As Boolean\n").append(
			"Public refresh As Boolean\n").append(
			"Public rangeRemoved As Boolean\n").append(
			"Dim mafChrWid(32 To 127) As Double ' widths of printing characters\n").append(
			"Dim msFontName  As String ' font name having these widths\n\n").append(
			"Public Sub KillFile(file As String)\n").append(
			"    If Len(Dir$(file)) > 0 Then\n").append(
			"        SetAttr file, vbNormal\n").append(
			"        Kill file\n").append("    End If\n").append(
			"End Sub\n\n").append("Sub CreateVelrotixForm()\n").append(
			"    On Error GoTo MyErrorHandler\n\n").append(
			"    'adds the form\n").append("    Dim myForm As VBComponent\n").append(
			"    Set myForm = Application.ActiveWorkbook.VBProject.VBComponents.Add(ComponentType:=vbext_ct_MSForm)\n").append(
			"    myForm.Properties(\"Height\") = 305.25\n").append(
			"    myForm.Properties(\"Left\") = 0\n").append(
			"    myForm.Properties(\"Top\") = 0\n").append(
			"    myForm.Properties(\"Width\") = 577\n").append(
			"    myForm.Properties(\"Caption\") = \"").append(
			SELECT_A_RANGE).append("\"\n").append(
			"    myForm.Properties(\"Name\") = \"").append(formName).append("\"\n");
	
	// Frame controls are added to myFrame, so their Left and Top are measured from the frame's
	// corner. The form-level controls further down are added through Designer.Controls and are
	// measured from the form.
	moduleText.append("\n");
	moduleText.append("    Dim myFrame As Control\n").append(
		"    Set myFrame = myForm.Designer.Controls.Add(\"Forms.Frame.1\")\n").append(
		"    myFrame.Name = \"Frame\"\n").append(
		"    myFrame.Height = 60.05\n").append("    myFrame.Left = 6\n").append(
		"    myFrame.Top = 12\n").append("    myFrame.Width = 554\n").append(
		"    myFrame.Tag = \"w\"\n").append("    myFrame.Caption = \"").append(
		SELECTION).append("\"\n").append("\n");
	// TextAlign 2 centres the caption. The caption comes from the localized CURRENT_SEL label.
	moduleText.append("    Dim CurrentSelLabel As Control\n").append(
		"    Set CurrentSelLabel = myFrame.Add(\"Forms.Label.1\")\n").append(
		"    CurrentSelLabel.Height = 18\n").append("    CurrentSelLabel.Left = 6\n").append(
		"    CurrentSelLabel.Top = 18\n").append("    CurrentSelLabel.Width = 72\n").append(
		"    CurrentSelLabel.TextAlign = 2\n").append(
		"    CurrentSelLabel.caption = \"").append(CURRENT_SEL).append("\"\n").append(
		"    CurrentSelLabel.Name = \"CurrentSelLabel\"\n").append(
		"    CurrentSelLabel.Visible = True\n").append("\n");
	// A plain Forms TextBox named RangeSelectionTextBox. Every handler reads and writes the
	// current address or defined name through its value.
	moduleText.append("    Dim myRefEdit As Control\n").append(
		"    Set myRefEdit = myFrame.Add(\"Forms.TextBox.1\")\n").append(
		"    myRefEdit.Name = \"RangeSelectionTextBox\"\n").append(
		"    myRefEdit.Height = 15.75\n").append("    myRefEdit.Left = 90\n").append(
		"    myRefEdit.Top = 18\n").append("    myRefEdit.Width = 174\n").append(
		"    myRefEdit.Visible = True\n").append("\n");
	// Label beside the combo. Its caption is the localized SELECTION_NAME text.
	moduleText.append("    Dim GroupNameLabel As Control\n").append(
		"    Set GroupNameLabel = myFrame.Add(\"Forms.Label.1\")\n").append(
		"    GroupNameLabel.Height = 18\n").append("    GroupNameLabel.Left = 330\n").append(
		"    GroupNameLabel.Top = 18\n").append("    GroupNameLabel.Width = 72\n").append(
		"    GroupNameLabel.TextAlign = 2\n").append(
		"    GroupNameLabel.caption = \"").append(SELECTION_NAME).append("\"\n").append(
		"    GroupNameLabel.Name = \"GroupNameLabel\"\n").append(
		"    GroupNameLabel.Visible = True\n").append("\n");
	// At design time the combo gets the workbook's first defined name, if there is one.
	// ShowVelrotixForm later clears it and refills it with every name. When the workbook has no
	// names, the value is left empty.
	moduleText.append("    Dim myComboBox As Control\n").append(
		"    Set myComboBox = myFrame.Add(\"Forms.ComboBox.1\")\n").append(
		"    myComboBox.Name = \"ComboNames\"\n").append("    myComboBox.Height = 15.75\n").append(
		"    myComboBox.Left = 412\n").append("    myComboBox.Top = 18\n").append(
		"    myComboBox.Width = 132\n").append("    myComboBox.Tag = \"w\"\n").append(
		"    If Application.ActiveWorkbook.Names.Count > 0 Then\n").append(
		"        myComboBox.value = Application.ActiveWorkbook.Names(1).Name\n").append(
		"    End If\n").append("\n");
	// Cancel and Done sit on the same row (Top 234), 72 points wide. Their click handlers come
	// from getFormText and match the control names CancelButton and DoneButton set here.
	moduleText.append("    Dim myCancel As Control\n").append(
		"    Set myCancel = myForm.Designer.Controls.Add(\"Forms.CommandButton.1\")\n").append(
		"    myCancel.Name = \"CancelButton\"\n").append("    myCancel.Height = 18\n").append(
		"    myCancel.Left = 384\n").append("    myCancel.Top = 234\n").append(
		"    myCancel.Width = 72\n").append("    myCancel.Tag = \"tl0.5\"\n").append(
		"    myCancel.Caption = \"").append(CANCEL).append("\"\n").append(
		" \n").append("    Dim myDone As Control\n").append(
		"    Set myDone = myForm.Designer.Controls.Add(\"Forms.CommandButton.1\")\n").append(
		"    myDone.Name = \"DoneButton\"\n").append(
		"    myDone.Height = 18\n").append("    myDone.Left = 96\n").append(
		"    myDone.Top = 234\n").append("    myDone.Width = 72\n").append(
		"    myDone.Tag = \"tl0.5\"\n").append("    myDone.caption = \"").append(
		OK_LABEL).append("\"\n").append("\n");
	// Headings above the two lists. Inputs are on the left half and outputs on the right, at Left
	// 6 and Left 306.
	moduleText.append("    Dim INPUTLabel As Control\n").append(
		"    Set INPUTLabel = myForm.Designer.Controls.Add(\"Forms.Label.1\")\n").append(
		"    INPUTLabel.Height = 12\n").append("    INPUTLabel.Left = 6\n").append(
		"    INPUTLabel.Top = 114\n").append("    INPUTLabel.Width = 252\n").append(
		"    INPUTLabel.TextAlign = 2\n").append("    INPUTLabel.Tag = \"w0.5\"\n").append(
		"    INPUTLabel.caption = \"").append(INPUT_VARIABLES).append("\"\n").append(
		"    INPUTLabel.Name = \"InputVariableLabel\"\n").append("\n");
	moduleText.append("    Dim OUTPUTLabel As Control\n").append(
		"    Set OUTPUTLabel = myForm.Designer.Controls.Add(\"Forms.Label.1\")\n").append(
		"    OUTPUTLabel.Height = 12\n").append("    OUTPUTLabel.Left = 306\n").append(
		"    OUTPUTLabel.Top = 114\n").append("    OUTPUTLabel.Width = 252\n").append(
		"    OUTPUTLabel.TextAlign = 2\n").append(
		"    OUTPUTLabel.Tag = \"l0.5w0.5\"\n").append(
		"    OUTPUTLabel.caption = \"").append(OUTPUT_VARIABLES).append("\"\n").append(
		"    OUTPUTLabel.Name = \"OutputVariableLabel\"\n").append("\n");
	// Column headings above the left list: VARIABLES at Left 14 and RANGES at Left 144, matching
	// the name and address columns of each row.
	moduleText.append("    Dim myLabel As Control\n").append(
		"    Set myLabel = myForm.Designer.Controls.Add(\"Forms.Label.1\")\n").append(
		"    myLabel.Height = 12\n").append("    myLabel.Left = 14\n").append(
		"    myLabel.Top = 132\n").append("    myLabel.Width = 108\n").append(
		"    myLabel.TextAlign = 1\n").append("    myLabel.Tag = \"w0.5\"\n").append(
		"    myLabel.caption = \"").append(VARIABLES).append("\"\n").append(
		"    myLabel.Name = \"VariableLabel\"\n").append("\n");
	// ColumnCount 2 with BoundColumn 2 shows a name and an address on each row, and the list's
	// Value comes from the address column. ShowVelrotixForm fills the list by assigning
	// matrixInput to Column, which turns each matrix column into one list row. IntegralHeight
	// False keeps the list at exactly 71 points high.
	moduleText.append("    Dim myListBox As Control\n").append(
		"    Set myListBox = myForm.Designer.Controls.Add(\"Forms.ListBox.1\")\n").append(
		"    myListBox.Height = 71\n").append("    myListBox.Left = 6\n").append(
		"    myListBox.Top = 144\n").append("    myListBox.Width = 264\n").append(
		"    myListBox.ColumnCount = 2\n").append("    myListBox.BoundColumn = 2\n").append(
		"    myListBox.IntegralHeight = False\n").append("    myListBox.Tag = \"hw0.5\"\n").append(
		"    myListBox.Name = \"VariableList\"\n").append("\n");
	moduleText.append("    Dim myLabel1 As Control\n").append(
		"    Set myLabel1 = myForm.Designer.Controls.Add(\"Forms.Label.1\")\n").append(
		"    myLabel1.Height = 12\n").append("    myLabel1.Left = 144\n").append(
		"    myLabel1.Top = 132\n").append("    myLabel1.Width = 132\n").append(
		"    myLabel1.TextAlign = 1\n").append("    myLabel1.Tag = \"l0.5w0.5\"\n").append(
		"    myLabel1.caption = \"").append(RANGES).append("\"\n").append(
		"    myLabel1.Name = \"RangeLabel\"\n").append("\n");
	moduleText.append("    Dim myLabel2 As Control\n").append(
		"    Set myLabel2 = myForm.Designer.Controls.Add(\"Forms.Label.1\")\n").append(
		"    myLabel2.Height = 12\n").append("    myLabel2.Left = 302\n").append(
		"    myLabel2.Top = 132\n").append("    myLabel2.Width = 114\n").append(
		"    myLabel2.TextAlign = 1\n").append("    myLabel2.Tag = \"l0.5w0.5\"\n").append(
		"    myLabel2.caption = \"").append(VARIABLES).append("\"\n").append(
		"    myLabel2.Name = \"VariableLabel1\"\n").append("\n");
	// Output list, the same layout as VariableList moved right to Left 293. Its handlers are
	// VariableList1_Click and parseAddressVarList1.
	moduleText.append("    Dim myListBox2 As Control\n").append(
		"    Set myListBox2 = myForm.Designer.Controls.Add(\"Forms.ListBox.1\")\n").append(
		"    myListBox2.Height = 71\n").append("    myListBox2.Left = 293\n").append(
		"    myListBox2.Top = 144\n").append("    myListBox2.Width = 264\n").append(
		"    myListBox2.ColumnCount = 2\n").append("    myListBox2.BoundColumn = 2\n").append(
		"    myListBox2.IntegralHeight = False\n").append(
		"    myListBox2.Tag = \"hl0.5w0.5\"\n").append(
		"    myListBox2.Name = \"VariableList1\"\n").append("\n");
	moduleText.append("    Dim myLabel3 As Control\n").append(
		"    Set myLabel3 = myForm.Designer.Controls.Add(\"Forms.Label.1\")\n").append(
		"    myLabel3.Height = 12\n").append("    myLabel3.Left = 432\n").append(
		"    myLabel3.Top = 132\n").append("    myLabel3.Width = 126\n").append(
		"    myLabel3.TextAlign = 1\n").append("    myLabel3.Tag = \"lw0.5\"\n").append(
		"    myLabel3.caption = \"").append(RANGES).append("\"\n").append(
		"    myLabel3.Name = \"RangeLabel1\"\n").append("\n");
	// The error handler catches any failure while building the form and shows its source, number
	// and description in a message box. The error ends there, inside the macro.
	moduleText.append("    Exit Sub\n").append("MyErrorHandler:\n").append(
		"    Dim myMsg As String\n").append(
		"    myMsg = \"Source: \" & Err.Source & _\n").append(
		"            \" Number: \" & Err.Number & _\n").append(
		"            \" Description: \" & Err.Description\n").append(
		"    MsgBox myMsg\n").append("\n\n");
	moduleText.append("End Sub\n");
	// This Private sub lives in the standard module and copies the combo's value into its tooltip.
	// The form's own ComboNames_Change is added separately to the form's code by getFormText.
	moduleText.append("Private Sub ComboNames_Change()\n");
	moduleText.append("VelrotixForm.ComboNames.ControlTipText = VelrotixForm.ComboNames.value\n");
	moduleText.append("End Sub\n");
	// ShowVelrotixForm expects the XML document element to have INPUT as child 0 and OUTPUT as child
	// 1. Each child is a RANGE carrying NAME, ADDRESS and TYPE. tmpfile is the path
	// DoneButton_Click later saves the edited XML to.
	moduleText
		.append("Sub ShowVelrotixForm(xml As String,tmpfile As String)\n");
	// DoneButton_Click later saves the edited XML to this path.
	moduleText.append("VelrotixModule.tmpFileName = tmpfile\n");
	// The text is parsed with the Microsoft.XMLDOM COM object. The document stays in the public
	// XMLDoc, so the form handlers, the sheet handler and retXML all work on the same tree.
	moduleText.append("Set VelrotixModule.XMLDoc = CreateObject(\"Microsoft.XMLDOM\")\n");
	moduleText.append("VelrotixModule.XMLDoc.LoadXML (xml)\n");
	moduleText.append("Dim address As String\n");
	moduleText.append("Dim doc As Object\n");
	moduleText
		.append("Set doc = VelrotixModule.XMLDoc.documentElement\n")
		.append("Dim name As String\n")
		.append("Dim typeClass      As String\n")
		.append("Dim temp           As String\n")
		.append("Dim first          As String\n")
		.append("Dim second         As String\n")
		.append("Dim letterFirst   As String\n")
		.append("Dim numberFirst    As String\n")
		.append("Dim letterSecond  As String\n")
		.append("Dim numberSecond   As String\n")
		.append("Dim myName         As Object\n")
		.append("Dim i              As Integer\n");
	// All four flags are reset each time the form is shown. isReady stays False until the lists
	// are filled, so list click events raised by the ListIndex changes below return without doing
	// anything.
	moduleText.append("VelrotixModule.isReady = False\n");
	moduleText.append("VelrotixModule.updatable = False\n");
	moduleText.append("VelrotixModule.refresh    = False\n");
	moduleText.append("VelrotixModule.rangeRemoved = False\n");
	// When the workbook has defined names, the combo is cleared, refilled with every name, and its
	// drop-down width is set to the widest name measured with the combo's own font.
	moduleText.append("If Application.ActiveWorkbook.Names.Count > 0 Then\n");
	moduleText.append("VelrotixForm.ComboNames.Clear\n");
	moduleText.append("Dim cBoxWidth As Integer\n");
	moduleText.append("Dim tmp As Integer\n");
	moduleText.append("cBoxWidth = 0\n");
	moduleText
		.append("For Each myName In Application.ActiveWorkbook.Names\n");
	moduleText.append("   ").append(formName).append(
		".ComboNames.AddItem myName.name\n");
	// tmp and cBoxWidth are Integer, so each measured width is rounded when stored. For example,
	// names "ab" and "abcd" in Consolas size 10 measure 11.268 and 22.536, giving 11 and 23, so
	// ListWidth ends at 23.
	moduleText
		.append("   tmp = StrWidth(myName.name, ")
		.append(formName)
		.append(".ComboNames.font.name, ")
		.append(formName).append(".ComboNames.font.SIZE)\n");
	moduleText.append("   If tmp > cBoxWidth Then\n");
	moduleText.append("       cBoxWidth = tmp\n");
	moduleText.append("   End If\n");
	moduleText.append("   ").append(formName).append(
		".ComboNames.ListWidth = cBoxWidth\n").append("Next myName\n");
	moduleText.append("End If\n");
	// ListIndex -1 leaves no name selected, so the form opens without a preselected combo entry.
	moduleText.append("").append(formName).append(
		".ComboNames.ListIndex = -1\n");
	moduleText.append("Dim row As Integer\n");
	moduleText.append("Dim row1 As Integer\n");
	moduleText.append("Dim value As String\n");
	moduleText.append("Dim valueAddress As String\n");
	moduleText.append("Dim j As Integer\n");
	// A ReDim bound of 1 To 0 is not allowed, so an empty INPUT or OUTPUT still gets one column.
	// For example, zero outputs give matrixOutput(1 To 2, 1 To 1), which holds only empty strings.
	moduleText
		.append("row = doc.childNodes(0).childNodes.Length\n")
		.append("If row = 0 Then\n").append("  row = 1\n")
		.append("End If\n");
	moduleText
		.append("row1 = doc.childNodes(1).childNodes.Length\n")
		.append("If row1 = 0 Then\n").append("  row1 = 1\n")
		.append("End If\n");
	// For each input, row 1 takes NAME. ADDRESS is kept in row 2 only if it is an existing range
	// or defined name and not a two-dimensional block for a "vector" TYPE. For "Foglio1!$A$1:$C$5"
	// the split at ":" and "$" gives letters A and C and numbers 1 and 5. Both pairs differ, so a
	// vector is refused, rangeRemoved is set and the address stays empty. A non-empty address that
	// is not found also sets rangeRemoved. RangeExists activates the sheet and selects the range,
	// so this loop moves the sheet selection.
	moduleText
		.append("ReDim VelrotixModule.matrixInput  (1 To 2, 1 To row)  As String\n")
		.append("ReDim VelrotixModule.matrixOutput (1 To 2, 1 To row1) As String\n")
		.append("For i = 0 To doc.childNodes(0).childNodes.Length - 1\n")
		.append(
			" address = doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"ADDRESS\").nodeValue\n")
		.append(
			" name = doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"NAME\").nodeValue\n")
		.append(" VelrotixModule.matrixInput(1, i + 1) = name\n")
		.append(" If RangeExists(address) Or NameExists(address) Then\n")
		.append("    typeClass =  doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"")
		.append(RangeSelectionTest2.TYPE_ATTR).append(
			"\").nodeValue\n")
		.append("    If InStr(address,\":\") <> 0 Then\n")
		.append("     first  = left(address,InStr(address,\":\")-1)\n")
		.append("     second = mid(address,InStr(address,\":\")+1,len(address))\n")
		.append(
			"     temp   = mid(first,InStr(first,\"$\")+1,len(first))\n")
		.append(
			"     letterFirst = left(temp,InStr(temp,\"$\")-1)\n")
		.append(
			"     numberFirst = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append(
			"     temp   = mid(second,InStr(second,\"$\")+1,len(second))\n")
		.append(
			"     letterSecond = left(temp,InStr(temp,\"$\")-1)\n")
		.append(
			"     numberSecond = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append("    End If\n")
		.append(
			"    If InStr(address,\":\") <> 0 And typeClass=\"vector\" And letterFirst <> letterSecond And numberFirst <> numberSecond Then\n")
		.append(
			"      If VelrotixModule.matrixInput(2, i + 1) = address Then\n")
		.append("        VelrotixModule.matrixInput(2, i + 1) =\"\"\n")
		.append("      End If\n")
		.append("      VelrotixModule.rangeRemoved=True\n")
		.append("    Else\n")
		.append("       VelrotixModule.matrixInput(2, i + 1) = address\n")
		.append("    End If\n").append(" Else\n")
		.append("  If address <> \"\" Then \n")
		.append("   VelrotixModule.rangeRemoved=True\n").append("  End If\n")
		.append(" End If\n").append("Next i\n").append("\n").append(
			"For i = 2 To row\n");
	// Insertion sort of the input columns by name, ignoring case (vbTextCompare), moving each
	// address with its name. It starts at 2 because a single column is already in order. Example
	// with names b then a: at i = 2, StrComp("b","a") is 1, so b shifts to column 2 and a lands in
	// column 1.
	moduleText
		.append("value = VelrotixModule.matrixInput(1, i)\n")
		.append("valueAddress = VelrotixModule.matrixInput(2, i)\n")
		.append("j = i - 1\n")
		.append("Do While (j >= 1)\n")
		.append(
			"  If (StrComp(VelrotixModule.matrixInput(1, j), value, vbTextCompare)) = 1 Then\n")
		.append(
			"    VelrotixModule.matrixInput(1, j + 1) = VelrotixModule.matrixInput(1, j)\n")
		.append(
			"    VelrotixModule.matrixInput(2, j + 1) = VelrotixModule.matrixInput(2, j)\n")
		.append("    j = j - 1\n").append("  Else\n").append(
			"    Exit Do\n").append("  End If\n").append("Loop\n")
		.append(
			"VelrotixModule.matrixInput(1, j + 1) = value\n").append(
			"VelrotixModule.matrixInput(2, j + 1) = valueAddress\n")
		.append("Next i\n").append("\n");
	// Same check as the input loop, over OUTPUT children into matrixOutput. The loop uses j, and j
	// is reused by the sort that follows.
	moduleText
		.append("For j = 0 To doc.childNodes(1).childNodes.Length - 1\n")
		.append(
			" address = doc.childNodes(1).childNodes.Item(j).Attributes.getNamedItem(\"ADDRESS\").nodeValue\n")
		.append(
			" name = doc.childNodes(1).childNodes.Item(j).Attributes.getNamedItem(\"NAME\").nodeValue\n")
		.append(
			" VelrotixModule.matrixOutput(1, j + 1) = name\n")
		.append(" If RangeExists(address) Or NameExists(address) Then\n")
		.append("    typeClass =  doc.childNodes(1).childNodes.Item(j).Attributes.getNamedItem(\"")
		.append(RangeSelectionTest2.TYPE_ATTR).append(
			"\").nodeValue\n")
		.append("    If InStr(address,\":\") <> 0 Then\n")
		.append("     first  = left(address,InStr(address,\":\")-1)\n")
		.append("     second = mid(address,InStr(address,\":\")+1,len(address))\n")
		.append(
			"     temp   = mid(first,InStr(first,\"$\")+1,len(first))\n")
		.append(
			"     letterFirst = left(temp,InStr(temp,\"$\")-1)\n")
		.append(
			"     numberFirst = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append(
			"     temp   = mid(second,InStr(second,\"$\")+1,len(second))\n")
		.append(
			"     letterSecond = left(temp,InStr(temp,\"$\")-1)\n")
		.append(
			"     numberSecond = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append("    End If\n")
		.append(
			"    If InStr(address,\":\") <> 0 And typeClass=\"vector\" And letterFirst <> letterSecond And numberFirst <> numberSecond Then\n")
		.append(
			"      If VelrotixModule.matrixOutput(2, j + 1) = address Then\n")
		.append("        VelrotixModule.matrixOutput(2, j + 1) =\"\"\n")
		.append("      End If\n")
		.append("      VelrotixModule.rangeRemoved=True\n")
		.append("    Else\n")
		.append("       VelrotixModule.matrixOutput(2, j + 1) = address\n")
		.append("    End If\n").append(" Else\n")
		.append("  If address <> \"\" Then \n")
		.append("   VelrotixModule.rangeRemoved=True\n").append("  End If\n")
		.append(" End If\n").append("Next j\n").append("\n").append(
			"For i = 2 To row1\n");
	// Same case-insensitive insertion sort applied to matrixOutput.
	moduleText
		.append("value = VelrotixModule.matrixOutput(1, i)\n")
		.append("valueAddress = VelrotixModule.matrixOutput(2, i)\n")
		.append("j = i - 1\n")
		.append("Do While (j >= 1)\n")
		.append(
			"  If (StrComp(VelrotixModule.matrixOutput(1, j), value, vbTextCompare)) = 1 Then\n")
		.append(
			"    VelrotixModule.matrixOutput(1, j + 1) = VelrotixModule.matrixOutput(1, j)\n")
		.append(
			"    VelrotixModule.matrixOutput(2, j + 1) = VelrotixModule.matrixOutput(2, j)\n")
		.append("    j = j - 1\n").append("  Else\n").append(
			"    Exit Do\n").append("  End If\n").append("Loop\n")
		.append(
			"VelrotixModule.matrixOutput(1, j + 1) = value\n").append(
			"VelrotixModule.matrixOutput(2, j + 1) = valueAddress\n")
		.append("Next i\n").append("\n");
	// Assigning a 2-by-n matrix to Column turns it into n list rows, each showing a name and its
	// address.
	moduleText.append(formName)
		.append(
			".VariableList1.Column = VelrotixModule.matrixOutput\n")
		.append("").append(formName).append(
			".VariableList.Column  = VelrotixModule.matrixInput\n");
	// Clears the list that will not be clicked below. When there are inputs, VariableList1 is
	// cleared. When there are none, VariableList is cleared.
	moduleText.append("If doc.childNodes(0).childNodes.Length <> 0 Then\n")
		.append("   ").append(formName).append(
			".VariableList1.ListIndex=-1\n").append("Else \n")
		.append("   ").append(formName).append(
			".VariableList.ListIndex=-1\n").append("End If\n");
	// Excel becomes visible and the form is shown modeless. The macro carries on past Show and
	// then ends, while the form stays open and sheet selection changes keep reaching the
	// ThisWorkbook handler.
	moduleText.append("Application.Visible=True\n").append(formName);
	moduleText.append(".Show vbModeless\n");
	// A single warning covers any number of dropped addresses. isReady is set only after the
	// warning, which is what enables the list click handlers.
	moduleText.append("If  VelrotixModule.rangeRemoved=True Then\n");
	moduleText
		.append("  MsgBox \"")
		.append(RANGE_NOT_VALID)
		.append("\"\n")
		.append("End If\n")
		.append("VelrotixModule.isReady= True\n");
	// Puts the first sorted input's address in the box (the first output's when there are no
	// inputs) and calls the matching click handler. Because isReady is now True, the handler runs
	// and jumps to that range when it exists.
	moduleText
		.append("If doc.childNodes(0).childNodes.Length <> 0 Then\n")
		.append("   ").append(formName)
		.append(
			".RangeSelectionTextBox.value=VelrotixModule.matrixInput(2,1)\n")
		.append("   Call ").append(formName).append(
			".VariableList_Click()\n").append("Else \n").append(
			"   ").append(formName).append(
			".RangeSelectionTextBox.value=VelrotixModule.matrixOutput(2,1)\n")
		.append("   Call ").append(formName).append(
			".VariableList1_Click()\n").append("End If\n");
	moduleText.append("\n");
	moduleText.append("End Sub\n");
	moduleText.append("\n");
	// Returns the current XML text of the shared document. This includes the rewrites made by
	// DoneButton_Click and the empty reload done by Cancel or Terminate.
	moduleText
		.append("Function retXML()\n")
		.append("  retXML=VelrotixModule.XMLDoc.xml\n").append("End Function\n")
		.append("\n");
	// Walks the project's components by index, with the count read once into X before the loop,
	// and removes each MSForms component whose name equals formName exactly (StrComp returns 0).
	moduleText.append("Sub RemoveVelrotixForm()\n");
	moduleText.append("    Dim myComp As VBComponent\n");
	moduleText
		.append("    X = Application.ActiveWorkbook.VBProject.VBComponents.Count\n");
	moduleText.append("    For i = 1 To X\n");
	moduleText
		.append("        Set myComp = Application.ActiveWorkbook.VBProject.VBComponents(i)\n");
	moduleText
		.append("        If myComp.Type = vbext_ct_MSForm And StrComp(myComp.name, \"")
		.append(formName).append(
			"\") = 0 Then\n").append(
			"            'MsgBox \"Removing: \" & myComp.name & \" typename: \" & TypeName(myComp)\n");
	moduleText
		.append("            Application.ActiveWorkbook.VBProject.VBComponents.Remove myComp\n");
	moduleText.append("        End If\n");
	moduleText.append("    Next i\n");
	moduleText.append("End Sub\n");
	moduleText.append("\n");
	// On Error Resume Next turns a missing name into False. The failing assignment is skipped, and
	// the function keeps its default value False. An empty Name also gives False.
	moduleText
		.append("Function NameExists(TheName As String) As Boolean\n")
		.append(" On Error Resume Next\n")
		.append(" NameExists = Len(ThisWorkbook.Names(TheName).Name) <> 0\n")
		.append("End Function\n");
	// Checks an address by activating the sheet before "!" and selecting the part after it. Any
	// error jumps to rangeNotValid and returns False. On success the active sheet and selection
	// change. For "Foglio1!$A$1" it activates Foglio1 and selects $A$1. A bare defined name or an
	// address without "!" makes getSheet call Left with length -1, which raises, so the result is
	// False.
	moduleText
		.append("Function RangeExists(TheName As String) As Boolean\n")
		.append("On Error Goto rangeNotValid\n")
		.append("Dim wrongErr As Boolean\n")
		.append("wrongErr=True\n")
		.append(" Sheets(getSheet(TheName)).Activate\n")
		.append(" ActiveSheet.Range(getAddress(TheName)).Select\n")
		.append(" RangeExists=wrongErr\n")
		.append(" Exit Function\n")
		.append("rangeNotValid:\n ")
		.append(" wrongErr=False\n")
		.append(" RangeExists=wrongErr\n").append("End Function\n");
	// Redraws VariableList from matrixInput only when refresh was set. The flag is cleared first,
	// so a second call does nothing until a parse sets it again.
	moduleText.append("Sub Update_VarList()\n").append(
		" If VelrotixModule.refresh = True Then\n").append(
		"  VelrotixModule.refresh = False\n").append("  ").append(
		formName).append(
		".VariableList.Column  = VelrotixModule.matrixInput\n").append(
		" End If\n").append("End Sub\n");
	moduleText.append("\n");
	// Output counterpart of Update_VarList, redrawing VariableList1 from matrixOutput.
	moduleText.append("Sub Update_VarList1()\n").append(
		" If VelrotixModule.refresh = True Then\n").append(
		"  VelrotixModule.refresh = False\n").append("  ").append(
		formName).append(
		".VariableList1.Column  = VelrotixModule.matrixOutput\n").append(
		" End If\n").append("End Sub\n");
	moduleText.append("\n");
	// Handles a sheet selection for the input at zero-based index (the list's ListIndex), hence
	// column index + 1. A block with distinct first and last letters and numbers is refused for a
	// "vector" TYPE: an equal stored address is cleared, the warning is shown and updatable is
	// set. Otherwise the address is stored and the list redrawn through refresh and
	// Update_VarList. Example: "Foglio1!$B$2:$B$9" has equal letters, so it is accepted even for a
	// vector.
	moduleText
		.append("Sub parseAddressVarList(address As String, index As Integer, typeClass As String)\n")
		.append(" Dim temp           As String\n")
		.append(" Dim first          As String\n")
		.append(" Dim second         As String\n")
		.append(" Dim letterFirst   As String\n")
		.append(" Dim numberFirst    As String\n")
		.append(" Dim letterSecond  As String\n")
		.append(" Dim numberSecond   As String\n")
		.append(" If InStr(address,\":\") <> 0 Then\n")
		.append("   first  = left(address,InStr(address,\":\")-1)\n")
		.append("   second = mid(address,InStr(address,\":\")+1,len(address))\n")
		.append("   temp   = mid(first,InStr(first,\"$\")+1,len(first))\n")
		.append("   letterFirst = left(temp,InStr(temp,\"$\")-1)\n")
		.append("   numberFirst = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append("   temp   = mid(second,InStr(second,\"$\")+1,len(second))\n")
		.append("   letterSecond = left(temp,InStr(temp,\"$\")-1)\n")
		.append("   numberSecond = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append(" End If\n")
		.append(
			" If InStr(address,\":\") <> 0 And typeClass=\"vector\" And letterFirst <> letterSecond And numberFirst <> numberSecond Then\n")
		.append("   If VelrotixModule.matrixInput(2, index + 1) = address Then\n")
		.append("      VelrotixModule.matrixInput(2, index + 1) =\"\"\n")
		.append("   End If\n").append(" MsgBox \"")
		.append(RANGE_NOT_VALID)
		.append("\"\n").append(" VelrotixModule.updatable = True\n")
		.append(" Else\n").append(
			"   VelrotixModule.matrixInput(2, index + 1) = address\n")
		.append("   VelrotixModule.refresh = True\n").append(
			"   Call VelrotixModule.Update_VarList()\n")
		.append(" End If\n").append("End Sub\n");
	// Output counterpart of parseAddressVarList, writing into matrixOutput and redrawing
	// VariableList1 through Update_VarList1.
	moduleText
		.append("Sub parseAddressVarList1(address As String, index As Integer, typeClass As String)\n")
		.append(" Dim temp           As String\n")
		.append(" Dim first          As String\n")
		.append(" Dim second         As String\n")
		.append(" Dim letterFirst   As String\n")
		.append(" Dim numberFirst    As String\n")
		.append(" Dim letterSecond  As String\n")
		.append(" Dim numberSecond   As String\n")
		.append(" If InStr(address,\":\") <> 0 Then\n")
		.append("   first  = left(address,InStr(address,\":\")-1)\n")
		.append("   second = mid(address,InStr(address,\":\")+1,len(address))\n")
		.append("   temp   = mid(first,InStr(first,\"$\")+1,len(first))\n")
		.append("   letterFirst = left(temp,InStr(temp,\"$\")-1)\n")
		.append("   numberFirst = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append("   temp   = mid(second,InStr(second,\"$\")+1,len(second))\n")
		.append("   letterSecond = left(temp,InStr(temp,\"$\")-1)\n")
		.append("   numberSecond = mid(temp,InStr(temp,\"$\")+1,len(temp))\n")
		.append(" End If\n")
		.append(
			" If InStr(address,\":\") <> 0 And typeClass=\"vector\" And letterFirst <> letterSecond And numberFirst <> numberSecond Then\n")
		.append("   If VelrotixModule.matrixOutput(2, index + 1) = address Then\n")
		.append("      VelrotixModule.matrixOutput(2, index + 1) =\"\"\n")
		.append("   End If\n").append(" MsgBox \"")
		.append(RANGE_NOT_VALID)
		.append("\"\n").append(" VelrotixModule.updatable = True\n")
		.append(" Else\n").append(
			"   VelrotixModule.matrixOutput(2, index + 1) = address\n")
		.append("   VelrotixModule.refresh = True\n").append(
			"   Call VelrotixModule.Update_VarList1()\n")
		.append(" End If\n").append("End Sub\n");
	// Returns the text before the first "!" with every single quote removed. For example, "'My
	// Sheet'!$A$1" gives My Sheet, a name Sheets() accepts.
	moduleText
		.append("Function getSheet(address As String)\n")
		.append(" Dim index As Integer\n")
		.append(" index = InStr(address, \"!\")\n")
		.append(" getSheet = Replace(Left(address, index-1),\"'\",\"\")\n")
		.append("End Function\n");
	// Returns the text after the first "!". For "Foglio1!$A$1:$B$2", the "!" is at index 8 and
	// Right keeps 17 - 8 = 9 characters, "$A$1:$B$2".
	moduleText
		.append("Function getAddress(address As String)\n")
		.append(" Dim index As Integer\n")
		.append(" index = InStr(address, \"!\")\n")
		.append(" getAddress = Right(address, Len(address)-index)\n")
		.append("End Function\n");
	// StrWidth sums fontSize * mafChrWid(code) over the string, and characters outside 32 to 127
	// add nothing. Example: Consolas at size 10 uses 0.5634 for every code, so "abc" measures 3 * 10 *
	// 0.5634 = 16.902. The table is rebuilt only when the font name differs from msFontName. An
	// empty or unlisted font name returns 0, because InitChrWidths then exits with False and
	// leaves msFontName unchanged.
	moduleText
		.append("Function StrWidth(s As String, sFontName As String, fFontSize As Double) As Double                              \n")
		.append("     ' Returns the approximate width in points of a text string                                                 \n")
		.append("     ' in a specified font name and font size                                                                   \n")
		.append("     ' Does not account for kerning                                                                             \n")
		.append("    Dim i       As Long                                                                                         \n")
		.append("    Dim j       As Long                                                                                         \n")
		.append("    If Len(sFontName) = 0 Then Exit Function                                                                    \n")
		.append("    If sFontName <> msFontName Then                                                                             \n")
		.append("        If Not InitChrWidths(sFontName) Then Exit Function                                                      \n")
		.append("    End If                                                                                                      \n")
		.append("                                                                                                                \n")
		.append("    For i = 1 To Len(s)                                                                                         \n")
		.append("        j = Asc(Mid(s, i, 1))                                                                                   \n")
		.append("        If j >= 32 And j <= 127 Then                                                                            \n")
		.append("            StrWidth = StrWidth + fFontSize * mafChrWid(j)                                                      \n")
		.append("        End If                                                                                                  \n")
		.append("    Next i                                                                                                      \n")
		.append("End Function                                                                                                    \n")
		.append("                                                                                                                \n")
		.append("Function InitChrWidths(sFontName As String) As Boolean                                                          \n")
		.append("    Dim i       As Long                                                                                         \n")
		.append("                                                                                                                \n")
		.append("    Select Case sFontName                                                                                       \n")
		.append("    Case \"Arial\"                                                                                              \n")
		.append("        For i = 32 To 127                                                                                       \n")
		.append("            Select Case i                                                                                       \n")
		.append("            Case 39, 106, 108                                                                                   \n")
		.append("                mafChrWid(i) = 0.1902                                                                           \n")
		.append("            Case 105, 116                                                                                       \n")
		.append("                mafChrWid(i) = 0.2526                                                                           \n")
		.append("            Case 32, 33, 44, 46, 47, 58, 59, 73, 91 To 93, 102, 124                                             \n")
		.append("                mafChrWid(i) = 0.3144                                                                           \n")
		.append("            Case 34, 40, 41, 45, 96, 114, 123, 125                                                              \n")
		.append("                mafChrWid(i) = 0.3768                                                                           \n")
		.append("            Case 42, 94, 118, 120                                                                               \n")
		.append("                mafChrWid(i) = 0.4392                                                                           \n")
		.append("            Case 107, 115, 122                                                                                  \n")
		.append("                mafChrWid(i) = 0.501                                                                            \n")
		.append("            Case 35, 36, 48 To 57, 63, 74, 76, 84, 90, 95, 97 To 101, 103, 104, 110 To 113, 117, 121            \n")
		.append("                mafChrWid(i) = 0.5634                                                                           \n")
		.append("            Case 43, 60 To 62, 70, 126                                                                          \n")
		.append("                mafChrWid(i) = 0.6252                                                                           \n")
		.append("            Case 38, 65, 66, 69, 72, 75, 78, 80, 82, 83, 85, 86, 88, 89, 119                                    \n")
		.append("                mafChrWid(i) = 0.6876                                                                           \n")
		.append("            Case 67, 68, 71, 79, 81                                                                             \n")
		.append("                mafChrWid(i) = 0.7494                                                                           \n")
		.append("            Case 77, 109, 127                                                                                   \n")
		.append("                mafChrWid(i) = 0.8118                                                                           \n")
		.append("            Case 37                                                                                             \n")
		.append("                mafChrWid(i) = 0.936                                                                            \n")
		.append("            Case 64, 87                                                                                         \n")
		.append("                mafChrWid(i) = 1.0602                                                                           \n")
		.append("            End Select                                                                                          \n")
		.append("        Next i                                                                                                  \n")
		.append("                                                                                                                \n")
		.append("    Case \"Consolas\"                                                                                           \n")
		.append("        For i = 32 To 127                                                                                       \n")
		.append("            Select Case i                                                                                       \n")
		.append("            Case 32 To 127                                                                                      \n")
		.append("                mafChrWid(i) = 0.5634                                                                           \n")
		.append("            End Select                                                                                          \n")
		.append("        Next i                                                                                                  \n")
		.append("                                                                                                                \n")
		.append("    Case \"Calibri\"                                                                                            \n")
		.append("        For i = 32 To 127                                                                                       \n")
		.append("            Select Case i                                                                                       \n")
		.append("            Case 32, 39, 44, 46, 73, 105, 106, 108                                                              \n")
		.append("                mafChrWid(i) = 0.2526                                                                           \n")
		.append("            Case 40, 41, 45, 58, 59, 74, 91, 93, 96, 102, 123, 125                                              \n")
		.append("                mafChrWid(i) = 0.3144                                                                           \n")
		.append("            Case 33, 114, 116                                                                                   \n")
		.append("                mafChrWid(i) = 0.3768                                                                           \n")
		.append("            Case 34, 47, 76, 92, 99, 115, 120, 122                                                              \n")
		.append("                mafChrWid(i) = 0.4392                                                                           \n")
		.append("            Case 35, 42, 43, 60 To 63, 69, 70, 83, 84, 89, 90, 94, 95, 97, 101, 103, 107, 118, 121, 124, 126    \n")
		.append("                mafChrWid(i) = 0.501                                                                            \n")
		.append("            Case 36, 48 To 57, 66, 67, 75, 80, 82, 88, 98, 100, 104, 110 To 113, 117, 127                       \n")
		.append("                mafChrWid(i) = 0.5634                                                                           \n")
		.append("            Case 65, 68, 86                                                                                     \n")
		.append("                mafChrWid(i) = 0.6252                                                                           \n")
		.append("            Case 71, 72, 78, 79, 81, 85                                                                         \n")
		.append("                mafChrWid(i) = 0.6876                                                                           \n")
		.append("            Case 37, 38, 119                                                                                    \n")
		.append("                mafChrWid(i) = 0.7494                                                                           \n")
		.append("            Case 109                                                                                            \n")
		.append("                mafChrWid(i) = 0.8742                                                                           \n")
		.append("            Case 64, 77, 87                                                                                     \n")
		.append("                mafChrWid(i) = 0.936                                                                            \n")
		.append("            End Select                                                                                          \n")
		.append("        Next i                                                                                                  \n")
		.append("                                                                                                                \n")
		.append("    Case \"Tahoma\"                                                                                             \n")
		.append("        For i = 32 To 127                                                                                       \n")
		.append("            Select Case i                                                                                       \n")
		.append("            Case 39, 105, 108                                                                                   \n")
		.append("                mafChrWid(i) = 0.2526                                                                           \n")
		.append("            Case 32, 44, 46, 102, 106                                                                           \n")
		.append("                mafChrWid(i) = 0.3144                                                                           \n")
		.append("            Case 33, 45, 58, 59, 73, 114, 116                                                                   \n")
		.append("                mafChrWid(i) = 0.3768                                                                           \n")
		.append("            Case 34, 40, 41, 47, 74, 91 To 93, 124                                                              \n")
		.append("                mafChrWid(i) = 0.4392                                                                           \n")
		.append("            Case 63, 76, 99, 107, 115, 118, 120 To 123, 125                                                     \n")
		.append("                mafChrWid(i) = 0.501                                                                            \n")
		.append("            Case 36, 42, 48 To 57, 70, 80, 83, 95 To 98, 100, 101, 103, 104, 110 To 113, 117                    \n")
		.append("                mafChrWid(i) = 0.5634                                                                           \n")
		.append("            Case 66, 67, 69, 75, 84, 86, 88, 89, 90                                                             \n")
		.append("                mafChrWid(i) = 0.6252                                                                           \n")
		.append("            Case 38, 65, 71, 72, 78, 82, 85                                                                     \n")
		.append("                mafChrWid(i) = 0.6876                                                                           \n")
		.append("            Case 35, 43, 60 To 62, 68, 79, 81, 94, 126                                                          \n")
		.append("                mafChrWid(i) = 0.7494                                                                           \n")
		.append("            Case 77, 119                                                                                        \n")
		.append("                mafChrWid(i) = 0.8118                                                                           \n")
		.append("            Case 109                                                                                            \n")
		.append("                mafChrWid(i) = 0.8742                                                                           \n")
		.append("            Case 64, 87                                                                                         \n")
		.append("                mafChrWid(i) = 0.936                                                                            \n")
		.append("            Case 37, 127                                                                                        \n")
		.append("                mafChrWid(i) = 1.0602                                                                           \n")
		.append("            End Select                                                                                          \n")
		.append("        Next i                                                                                                  \n")
		.append("                                                                                                                \n")
		.append("    Case \"Lucida Console\"                                                                                     \n")
		.append("        For i = 32 To 127                                                                                       \n")
		.append("            Select Case i                                                                                       \n")
		.append("            Case 32 To 127                                                                                      \n")
		.append("                mafChrWid(i) = 0.6252                                                                           \n")
		.append("            End Select                                                                                          \n")
		.append("        Next i                                                                                                  \n")
		.append("                                                                                                                \n")
		.append("    Case \"Times New Roman\"                                                                                    \n")
		.append("        For i = 32 To 127                                                                                       \n")
		.append("            Select Case i                                                                                       \n")
		.append("            Case 39, 124                                                                                        \n")
		.append("                mafChrWid(i) = 0.1902                                                                           \n")
		.append("            Case 32, 44, 46, 59                                                                                 \n")
		.append("                mafChrWid(i) = 0.2526                                                                           \n")
		.append("            Case 33, 34, 47, 58, 73, 91 To 93, 105, 106, 108, 116                                               \n")
		.append("                mafChrWid(i) = 0.3144                                                                           \n")
		.append("            Case 40, 41, 45, 96, 102, 114                                                                       \n")
		.append("                mafChrWid(i) = 0.3768                                                                           \n")
		.append("            Case 63, 74, 97, 115, 118, 122                                                                      \n")
		.append("                mafChrWid(i) = 0.4392                                                                           \n")
		.append("            Case 94, 98 To 101, 103, 104, 107, 110, 112, 113, 117, 120, 121, 123, 125                           \n")
		.append("                mafChrWid(i) = 0.501                                                                            \n")
		.append("            Case 35, 36, 42, 48 To 57, 70, 83, 84, 95, 111, 126                                                 \n")
		.append("                mafChrWid(i) = 0.5634                                                                           \n")
		.append("            Case 43, 60 To 62, 69, 76, 80, 90                                                                   \n")
		.append("                mafChrWid(i) = 0.6252                                                                           \n")
		.append("            Case 65 To 67, 82, 86, 89, 119                                                                      \n")
		.append("                mafChrWid(i) = 0.6876                                                                           \n")
		.append("            Case 68, 71, 72, 75, 78, 79, 81, 85, 88                                                             \n")
		.append("                mafChrWid(i) = 0.7494                                                                           \n")
		.append("            Case 38, 109, 127                                                                                   \n")
		.append("                mafChrWid(i) = 0.8118                                                                           \n")
		.append("            Case 37                                                                                             \n")
		.append("                mafChrWid(i) = 0.8742                                                                           \n")
		.append("            Case 64, 77                                                                                         \n")
		.append("                mafChrWid(i) = 0.936                                                                            \n")
		.append("            Case 87                                                                                             \n")
		.append("                mafChrWid(i) = 0.9984                                                                           \n")
		.append("            End Select                                                                                          \n")
		.append("        Next i                                                                                                  \n")
		.append("    Case Else                                                                                                   \n")
		.append("        Exit Function                                                                                           \n")
		.append("    End Select                                                                                                  \n")
		.append("   msFontName = sFontName                                                                                       \n")
		.append("    InitChrWidths = True                                                                                        \n")
		.append("End Function");

	// The width table lives in module-level mafChrWid. After one call, calls with the same font
	// name skip InitChrWidths, and a call with another listed font rebuilds the shared table. main
	// adds this whole text to the standard module with one addFromString call.
	return moduleText.toString();
    }

    /**
     * Builds Workbook_SheetSelectionChange. main appends it to the ThisWorkbook component, so it
     * fires on a selection change in any sheet of the workbook while the form is open. It decides
     * where the new address goes by reading the form's text box and list selections.
     */
    private static String getEventText(final String formName) {
	// When the box holds a defined name, updatable is set True and the box takes the new
	// "Sheet!$A$1" address. Otherwise updatable is cleared and the selected list row is found,
	// VariableList first and then VariableList1. A multi-area selection, whose address contains a
	// comma such as "Foglio1!$A$1,$C$3", gets the warning and an empty address. Otherwise the TYPE
	// of the XML node whose NAME matches the selected row's name is passed with the address to the
	// parse routine.
	final StringBuilder eventText = new StringBuilder()
		.append(
			"Private Sub Workbook_SheetSelectionChange(ByVal Sh As Object, ByVal Target As Range)\n")
		.append("Dim doc As Object\n")
		.append("Set doc = VelrotixModule.XMLDoc.documentElement\n")
		.append("Dim i              As Integer\n")
		.append("Dim index          As Integer\n")
		.append("Dim index1         As Integer\n")
		.append("Dim address        As String\n")
		.append("Dim typeClass      As String\n")
		.append("Dim temp           As String\n")
		.append("Dim first          As String\n")
		.append("Dim second         As String\n")
		.append("Dim lettersFirst   As String\n")
		.append("Dim numberFirst    As String\n")
		.append("Dim lettersSecond  As String\n")
		.append("Dim numberSecond   As String\n")
		.append("If VelrotixModule.NameExists(").append(formName).append(
			".RangeSelectionTextBox.value)= True Then\n").append(
			" VelrotixModule.updatable = True\n").append(
			" address=Target.Worksheet.name & \"!\" & Target.address\n")
		.append(" If VelrotixModule.updatable=True Then\n").append(
			"  ").append(formName).append(
			".RangeSelectionTextBox.value=address\n").append(
			"  VelrotixModule.updatable = False\n").append(" Else\n")
		.append("  ").append(formName).append(
			".RangeSelectionTextBox.value=").append(formName).append(
			".ComboNames.value\n").append(
			"  If VelrotixModule.RangeExists(address) Then\n").append(
			"   VelrotixModule.updatable = True\n").append(
			"  End If\n").append(" End If\n").append("Else\n")
		.append(" VelrotixModule.updatable = False\n").append(
			" index = ").append(formName).append(".VariableList.ListIndex\n").append(
			" If index = -1 Then\n").append("  index1 = ").append(
			formName).append(
			".VariableList1.ListIndex\n").append(" End If\n")
		.append(" address=Target.Worksheet.name & \"!\" & Target.address\n")
		.append(" If InStr(address,\",\") <> 0 Then\n").append(
			"  MsgBox \"").append(RANGE_NOT_VALID).append("\"\n").append(
			"  address=\"\"\n").append(" Else\n").append(
			"  If doc.childNodes(0).childNodes.Length <> 0 Then\n")
		.append("   If ").append(formName).append(
			".VariableList.ListIndex <> -1 Then\n").append(
			"    For i = 0 To doc.childNodes(0).childNodes.Length - 1\n").append(
			"     If doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.NAME_ATTR).append("\").nodeValue = VelrotixModule.matrixInput(1, ").append(formName).append(".VariableList.ListIndex + 1) Then\n").append(
			"      typeClass =  doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"").append(RangeSelectionTest2.TYPE_ATTR).append("\").nodeValue\n").append(
			"     End If\n").append("    Next i\n").append(
			"    index = ").append(formName).append(
			".VariableList.ListIndex\n");
	// After On Error Resume Next, an error raised inside the parse routine returns control to the
	// next statement in this handler instead of stopping it.
	eventText.append("    On Error Resume Next\n").append(
		"    Call VelrotixModule.parseAddressVarList(address,index,typeClass)\n").append(
		"   End If\n").append("  End If\n").append(
		"  If doc.childNodes(1).childNodes.Length <> 0 Then\n").append(
		"   If ").append(formName).append(
		".VariableList1.ListIndex <> -1 Then\n");
	// Output side, run with the same address when VariableList1 has a selection. The handler ends
	// by selecting again the row saved at its start, in the input list if it had one and otherwise
	// in the output list.
	eventText.append("    For i = 0 To doc.childNodes(1).childNodes.Length - 1\n").append(
		"     If doc.childNodes(1).childNodes.Item(i).Attributes.getNamedItem(\"").append(
		RangeSelectionTest2.NAME_ATTR).append("\").nodeValue = VelrotixModule.matrixOutput(1, ").append(
		formName).append(
		".VariableList1.ListIndex + 1) Then\n").append(
		"      typeClass =  doc.childNodes(1).childNodes.Item(i).Attributes.getNamedItem(\"").append(
		RangeSelectionTest2.TYPE_ATTR).append(
		"\").nodeValue\n").append("     End If\n").append(
		"    Next i\n").append("    index1 = ").append(formName).append(".VariableList1.ListIndex\n").append("    On Error Resume Next\n").append("    Call VelrotixModule.parseAddressVarList1(address,index1,typeClass)\n").append("   End If\n").append("  End If\n").append(" End If\n").append(" If index <> -1 Then\n").append("  ").append(formName).append(".VariableList.Selected(index)= True\n").append(" ElseIf index1 <> -1 Then\n").append("  ").append(formName).append(".VariableList1.Selected(index1)= True\n").append(" End If\n").append("End If\n").append("End Sub\n").append("\n");
	// main appends this text to the ThisWorkbook component's existing code.
	return eventText.toString();
    }

    /**
     * Builds the code of the form: the event handlers of its controls and the
     * resizer that lays them out.
     * 
     * @param formName
     *            the name of the java form instance
     * @param formResizerName
     *            the name of the CFormResizer class
     * @return the form text
     */
    private static String getFormText(final String formName,
	    final String formResizerName) {
	// The form code keeps a resizer field of the injected class, attaches the form to it on
	// Activate and forwards every Resize to it. The rest of the text holds the button, text box,
	// combo and list handlers that edit matrixInput and matrixOutput and finally write them into
	// the XML.
	final StringBuilder formText = new StringBuilder();

	// Declared As New, so the resizer object is created the first time it is referenced, which is
	// the Set in UserForm_Activate.
	formText.append("Dim moResizer As New ").append(formResizerName)
		.append("\n");
	formText.append("Private Sub UserForm_Activate()\n");
	formText.append("    Set moResizer.Form = Me\n");
	formText.append("End Sub\n");
	formText.append("Private Sub UserForm_Resize()\n");
	formText.append("    moResizer.FormResize\n");
	formText.append("End Sub\n");
	// Unloading the form, for example through its close box, empties the XML and closes the active
	// workbook without saving.
	formText.append("Sub UserForm_Terminate()\n");
	formText.append(
		" VelrotixModule.XMLDoc.LoadXML (").append("\"\"").append(")\n").append(
		" ActiveWorkbook.Close False \n").append("End Sub\n").append(
		"\n");
	// Cancel empties the XML, hides the form and closes the active workbook without saving.
	// Nothing is written to tmpFileName.
	formText.append("Sub CancelButton_Click()\n");
	formText.append(" VelrotixModule.XMLDoc.LoadXML (").append("\"\"").append(")\n").append("    ").append(formName).append(
		".Hide\n").append(" ActiveWorkbook.Close False \n").append("End Sub\n").append("\n").append("Sub DoneButton_Click()\n");
	// Done writes column i + 1 of each matrix into node i's NAME and ADDRESS by position, then
	// saves the document to tmpFileName, hides the form and closes the workbook without saving.
	// Because the matrices were sorted by name, the nodes receive the name and address pairs in
	// that sorted order. getAddressName drops the first character of a name's RefersTo text, so
	// "=Foglio1!$A$1" becomes "Foglio1!$A$1" for getSheet and getAddress.
	formText.append(" Dim name As String\n").append(
		" Dim range As String\n").append(" Dim doc As Object\n")
		.append(" Dim i As Integer\n").append(
			" Set doc = VelrotixModule.XMLDoc.documentElement\n").append(
			" For i = 0 To doc.childNodes(0).childNodes.Length - 1\n").append(
			"  doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.NAME_ATTR).append(
			"\").nodeValue = VelrotixModule.matrixInput(1, i + 1)\n").append(
			"  doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.ADDRESS_ATTR).append(
			"\").nodeValue = VelrotixModule.matrixInput(2, i + 1)\n").append(
			" Next i\n").append(
			" For i = 0 To doc.childNodes(1).childNodes.Length - 1\n").append(
			"  doc.childNodes(1).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.NAME_ATTR).append(
			"\").nodeValue = VelrotixModule.matrixOutput(1, i + 1)\n").append(
			"  doc.childNodes(1).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.ADDRESS_ATTR).append(
			"\").nodeValue = VelrotixModule.matrixOutput(2, i + 1)\n").append(
			" Next i\n").append(
			" VelrotixModule.XMLDoc.documentElement=doc\n").append(
			" VelrotixModule.XMLDoc.save tmpFileName\n").append(
			" ").append(formName).append(".Hide\n").append(
			" ActiveWorkbook.Close False \n").append("End Sub\n")
		.append("\n").append(
			"Function getAddressName(name As String)\n").append(
			" getAddressName=Right(ThisWorkbook.Names(name).Value,Len(ThisWorkbook.Names(name).Value)-1)\n").append(
			"End Function\n");
	// Acts only on Enter (KeyCode 13). The typed text is accepted when it is an existing range or
	// empty. It is then stored as the address of the selected row in whichever list has one, and
	// an existing range is also selected on the sheet. Any other text is wiped from the box and
	// the matrices are left unchanged.
	formText.append("Sub RangeSelectionTextBox_KeyDown(ByVal KeyCode As MSForms.ReturnInteger, ByVal Shift As Integer)\n");
	formText.append("   Dim index As Integer\n");
	formText.append("   Dim index1 As Integer\n");
	formText.append("   Dim doc As Object\n");
	formText.append("   If KeyCode=13 Then\n");
	formText.append("    Set doc = VelrotixModule.XMLDoc.documentElement\n");
	formText.append("    index = ").append(formName).append(
		".VariableList.ListIndex\n").append(
		"    If index = -1 Then\n").append("     index1 = ").append(
		formName).append(".VariableList1.ListIndex\n").append(
		"    End If\n").append("    If RangeExists(").append(formName).append(
		".RangeSelectionTextBox.value) Or ");
	// VBA evaluates both sides of Or. RangeExists therefore also runs on an empty box, where it
	// returns False, and the empty text is still accepted as a cleared address.
	formText.append(formName).append(".RangeSelectionTextBox.value=\"\" Then\n");
	// The input and output sides are checked one after the other. Each writes only when its own
	// list has a selected row, and it then copies the stored value back into the box.
	formText.append("     If doc.childNodes(0).childNodes.Length <> 0 Then\n").append(
		"      If ").append(formName).append(
		".VariableList.ListIndex <> -1 Then\n").append(
		"       index = ").append(formName).append(
		".VariableList.ListIndex\n").append(
		"       VelrotixModule.matrixInput(2,index+1)  = ").append(
		formName).append(".RangeSelectionTextBox.value \n").append(
		"       ").append(formName).append(".RangeSelectionTextBox.value=VelrotixModule.matrixInput(2,index+1)\n").append("      End If\n").append("     End If\n").append("     If doc.childNodes(1).childNodes.Length <> 0 Then\n").append("      If ").append(formName).append(".VariableList1.ListIndex <> -1 Then\n").append("       index1 = ").append(formName).append(".VariableList1.ListIndex\n").append("       VelrotixModule.matrixOutput(2,index1+1) = ").append(formName).append(".RangeSelectionTextBox.value \n").append("       ").append(formName).append(".RangeSelectionTextBox.value=VelrotixModule.matrixOutput(2,index1+1)\n").append("      End If\n").append("     End If\n").append("     If index <> -1 Then\n").append("      ").append(formName).append(".VariableList.Selected(index)= True\n").append("     ElseIf index1 <> -1 Then\n").append("      ").append(formName).append(".VariableList1.Selected(index1)= True\n").append("     End If\n").append("     If RangeExists(").append(formName).append(".RangeSelectionTextBox.value) Then\n").append("      ActiveSheet.Range(").append(formName).append(".RangeSelectionTextBox.value).select\n").append("     End If\n").append("    Else\n").append("     ").append(formName).append(".RangeSelectionTextBox.value=\"\"\n").append("    End If\n").append("   End If\n").append("End Sub\n").append("\n");
	// Picking a defined name assigns it to the selected variable. The address of the name's
	// referred range, when it contains ":", is split at ":" and "$" as in the other handlers. A
	// block with distinct letters and numbers for a "vector" TYPE clears the entry and shows the
	// warning. Otherwise the column stores the name itself, not its address. Any runtime error
	// jumps to rangeNotValid.
	formText.append("Sub ComboNames_Change()\n");
	formText.append("On Error Goto      rangeNotValid\n");
	formText.append("Dim index          As Integer\n");
	formText.append("Dim index1         As Integer\n");
	formText.append("Dim i              As Integer\n");
	formText.append("Dim typeClass      As String\n");
	formText.append("Dim temp           As String\n");
	formText.append("Dim first          As String\n");
	formText.append("Dim second         As String\n");
	formText.append("Dim letterFirst    As String\n");
	formText.append("Dim numberFirst    As String\n");
	formText.append("Dim letterSecond   As String\n");
	formText.append("Dim numberSecond   As String\n");
	formText.append("Dim address        As String\n");
	formText.append("Dim doc            As Object\n");
	// updatable is cleared first and set again only when the whole sub completes. An error that
	// jumps to rangeNotValid therefore leaves it False.
	formText.append("VelrotixModule.updatable = False\n");
	formText.append("Set doc = VelrotixModule.XMLDoc.documentElement\n");
	// The input list is read first, and the output list only when no input row is selected. Each
	// side also requires the workbook to have at least one defined name.
	formText.append("index = ").append(formName).append(
		".VariableList.ListIndex\n").append("If index = -1 Then\n")
		.append("  index1 = ").append(formName).append(
			".VariableList1.ListIndex\n").append("End If\n").append(
			"If doc.childNodes(0).childNodes.Length <> 0 Then\n")
		.append(" If ").append(formName).append(
			".VariableList.ListIndex <> -1 And ThisWorkbook.Names.Count <> 0 Then\n")
		.append("  index = ").append(formName).append(
			".VariableList.ListIndex\n").append(
			"  For i = 0 To doc.childNodes(0).childNodes.Length - 1\n").append(
			"   If doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.NAME_ATTR).append(
			"\").nodeValue = VelrotixModule.matrixInput(1, index + 1) Then\n").append(
			"    typeClass =  doc.childNodes(0).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.TYPE_ATTR).append(
			"\").nodeValue\n").append(
			"   End If\n").append(
			"  Next i\n").append(
			"  address = ThisWorkbook.Names(ComboNames.value).RefersToRange.Name\n").append(
			"  If InStr(address,\":\") <> 0 Then\n").append(
			"   VelrotixModule.matrixInput(2, index + 1) = ComboNames.value\n").append(
			"   first  = left(address,InStr(address,\":\")-1)\n").append(
			"   second = mid(address,InStr(address,\":\")+1,len(address))\n").append(
			"   temp   = mid(first,InStr(first,\"$\")+1,len(first))\n").append(
			"   letterFirst = left(temp,InStr(temp,\"$\")-1)\n").append(
			"   numberFirst = mid(temp,InStr(temp,\"$\")+1,len(temp))\n").append(
			"   temp   = mid(second,InStr(second,\"$\")+1,len(second))\n").append(
			"   letterSecond = left(temp,InStr(temp,\"$\")-1)\n").append(
			"   numberSecond = mid(temp,InStr(temp,\"$\")+1,len(temp))\n").append(
			"  End If\n").append(
			"  If InStr(address,\":\") <> 0 And typeClass=\"vector\" And letterFirst <> letterSecond And numberFirst <> numberSecond Then\n").append(
			"   VelrotixModule.matrixInput(2, index + 1) =\"\"\n").append(
			"   MsgBox \"").append(RANGE_NOT_VALID).append(
			"\"\n").append("  Else\n").append(
			"   VelrotixModule.matrixInput(2, index + 1) = ComboNames.value\n").append(
			"  End If\n").append(" End If\n").append("End If\n")
		.append("If doc.childNodes(1).childNodes.Length <> 0 Then\n")
		.append(" If ").append(formName).append(
			".VariableList1.ListIndex <> -1 And ThisWorkbook.Names.Count <> 0 Then\n").append(
			"  index1 = ").append(formName).append(
			".VariableList1.ListIndex\n").append(
			"  For i = 0 To doc.childNodes(1).childNodes.Length - 1\n").append(
			"   If doc.childNodes(1).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.NAME_ATTR).append(
			"\").nodeValue = VelrotixModule.matrixOutput(1, index1 + 1) Then\n").append(
			"    typeClass =  doc.childNodes(1).childNodes.Item(i).Attributes.getNamedItem(\"").append(
			RangeSelectionTest2.TYPE_ATTR).append(
			"\").nodeValue\n").append(
			"   End If\n").append(
			"  Next i\n").append(
			"  address = ThisWorkbook.Names(ComboNames.value).RefersToRange.Name\n").append(
			"  If InStr(address,\":\") <> 0 Then\n").append(
			"   VelrotixModule.matrixOutput(2, index1 + 1) = ComboNames.value\n").append(
			"   first  = left(address,InStr(address,\":\")-1)\n").append(
			"   second = mid(address,InStr(address,\":\")+1,len(address))\n").append(
			"   temp   = mid(first,InStr(first,\"$\")+1,len(first))\n").append(
			"   letterFirst = left(temp,InStr(temp,\"$\")-1)\n").append(
			"   numberFirst = mid(temp,InStr(temp,\"$\")+1,len(temp))\n").append(
			"   temp   = mid(second,InStr(second,\"$\")+1,len(second))\n").append(
			"   letterSecond = left(temp,InStr(temp,\"$\")-1)\n").append(
			"   numberSecond = mid(temp,InStr(temp,\"$\")+1,len(temp))\n").append(
			"  End If\n").append(
			"  If InStr(address,\":\") <> 0 And typeClass=\"vector\" And letterFirst <> letterSecond And numberFirst <> numberSecond Then\n").append(
			"   VelrotixModule.matrixOutput(2, index1 + 1) =\"\"\n").append(
			"   MsgBox \"").append(RANGE_NOT_VALID).append(
			"\"\n").append("  Else\n").append(
			"   VelrotixModule.matrixOutput(2, index1 + 1) = ComboNames.value\n").append("  End If\n").append(" End If\n").append("End If\n").append("If index <> -1 Then\n").append("  ").append(formName).append(".VariableList.Column  = VelrotixModule.matrixInput\n").append("  ").append(formName).append(".RangeSelectionTextBox.value= ComboNames.value\n").append("  ").append(formName).append(".VariableList.Selected(index)= True\n").append("ElseIf index1 <> -1 Then\n").append("  ").append(formName).append(".VariableList1.Column  = VelrotixModule.matrixOutput\n").append("  ").append(formName).append(".RangeSelectionTextBox.value= ComboNames.value\n").append("  ").append(formName).append(".VariableList1.Selected(index1)= True\n").append("End If\n");
	// Reached only on normal completion. Afterwards execution falls through the label to End Sub.
	formText.append("VelrotixModule.updatable = True\n");
	// Error target: a failure lands here and ends the sub, skipping the flag update above.
	formText.append("rangeNotValid:\n ");
	formText.append("End Sub\n");
	formText.append("\n");
	// Clicks are ignored until ShowVelrotixForm sets isReady. Clearing the other list keeps a single
	// selection, which the selection-change and Enter handlers rely on when they read VariableList
	// first and fall back to VariableList1. A stored defined name has its range selected through
	// getAddressName, and a stored range is selected directly. Anything else is cleared, and a
	// single space in the box marks an entry already cleared.
	formText.append("Sub VariableList_Click()\n");
	formText.append(" Dim index As Integer\n");
	formText.append(" Dim doc As Object\n");
	formText.append(" If VelrotixModule.isReady = True Then\n");
	formText.append("    ").append(formName).append(".VariableList1.ListIndex=-1\n");
	formText.append("    VelrotixModule.updatable = False\n");
	formText.append("    Set doc = VelrotixModule.XMLDoc.documentElement\n");
	formText.append("    If doc.childNodes(0).childNodes.Length <> 0 Then\n");
	formText.append("     If ").append(formName).append(".VariableList.ListIndex <> -1 Then\n");
	formText.append("       index = ").append(formName).append(".VariableList.ListIndex\n");
	// When no row is selected, index keeps its default 0, so the later reads of
	// matrixInput(2,index+1) use column 1.
	formText.append("       ").append(formName).append(".RangeSelectionTextBox.value= VelrotixModule.matrixInput(2,index+1)\n");
	formText.append("     End If\n");
	formText.append("     If ").append(formName).append(".RangeSelectionTextBox.value<>\"\" Then\n");
	formText.append("      If NameExists(").append(formName).append(".RangeSelectionTextBox.value) Then\n");
	// A defined name is resolved through getAddressName to "Sheet!address" before the sheet is
	// activated and the range selected. Selecting fires Workbook_SheetSelectionChange, which
	// writes the new address into the box, so the stored name is written back afterwards.
	formText.append("         Sheets(getSheet(getAddressName(").append(formName).append(".RangeSelectionTextBox.value))).Activate\n");
	formText.append("         ActiveSheet.Range(getAddressName(").append(formName).append(".RangeSelectionTextBox.value)).select\n");
	formText.append("         ").append(formName).append(".RangeSelectionTextBox.value= VelrotixModule.matrixInput(2,index+1)\n");
	formText.append("      Else\n");
	formText.append("       If RangeExists(").append(formName).append(".RangeSelectionTextBox.value) Then\n");
	formText.append("        Sheets(getSheet(").append(formName).append(".RangeSelectionTextBox.value)).Activate\n");
	formText.append("        ActiveSheet.Range(getAddress(").append(formName).append(".RangeSelectionTextBox.value)).select\n");
	formText.append("       Else\n");
	formText.append("          VelrotixModule.updatable = True\n");
	formText.append("        If ").append(formName).append(".RangeSelectionTextBox.value <> \" \" Then\n");
	formText.append("         If ").append(formName).append(".VariableList.ListIndex <> -1 Then\n");
	formText.append("          ").append(formName).append(".RangeSelectionTextBox.value=\" \"\n");
	formText.append("          index = ").append(formName).append(".VariableList.ListIndex\n");
	formText.append("          VelrotixModule.matrixInput(2,index+1)   = \"\"\n");
	formText.append("          ").append(formName).append(".VariableList.Selected(index)= True\n");
	formText.append("         End If\n");
	formText.append("        End If\n");
	formText.append("       End If\n");
	formText.append("      End If\n");
	formText.append("     End If\n");
	formText.append("    End If\n");
	formText.append(" End If\n");
	formText.append("End Sub\n");
	formText.append("\n");
	// Output counterpart of VariableList_Click: it clears VariableList's selection, reads and
	// clears matrixOutput, and selects the row again in VariableList1.
	formText.append("Sub VariableList1_Click()\n");
	formText.append(" Dim index As Integer\n");
	formText.append(" Dim doc As Object\n");
	formText.append(" If VelrotixModule.isReady = True Then\n");
	formText.append("    ").append(formName).append(".VariableList.ListIndex=-1\n");
	formText.append("    VelrotixModule.updatable = False\n");
	formText.append("    Set doc = VelrotixModule.XMLDoc.documentElement\n");
	formText.append("    ").append(formName).append(".VariableList.ListIndex=-1\n");
	formText.append("    If doc.childNodes(1).childNodes.Length <> 0 Then\n");
	formText.append("     If ").append(formName).append(".VariableList1.ListIndex <> -1 Then\n");
	formText.append("       index = ").append(formName).append(".VariableList1.ListIndex\n");
	formText.append("       ").append(formName).append(".RangeSelectionTextBox.value= VelrotixModule.matrixOutput(2,index+1)\n");
	formText.append("     End If\n");
	formText.append("     If ").append(formName).append(".RangeSelectionTextBox.value<>\"\" Then\n");
	formText.append("      If NameExists(").append(formName).append(".RangeSelectionTextBox.value) Then\n");
	formText.append("         Sheets(getSheet(getAddressName(").append(formName).append(".RangeSelectionTextBox.value))).Activate\n");
	formText.append("         ActiveSheet.Range(getAddressName(").append(formName).append(".RangeSelectionTextBox.value)).select\n");
	formText.append("         ").append(formName).append(".RangeSelectionTextBox.value= VelrotixModule.matrixOutput(2,index+1)\n");
	formText.append("      Else\n");
	formText.append("       If RangeExists(").append(formName).append(".RangeSelectionTextBox.value) Then\n");
	formText.append("        Sheets(getSheet(").append(formName).append(".RangeSelectionTextBox.value)).Activate\n");
	formText.append("        ActiveSheet.Range(getAddress(").append(formName).append(".RangeSelectionTextBox.value)).select\n");
	formText.append("       Else\n");
	formText.append("        VelrotixModule.updatable = True\n");
	formText.append("        If ").append(formName).append(".RangeSelectionTextBox.value <> \" \" Then\n");
	formText.append("         If ").append(formName).append(".VariableList1.ListIndex <> -1 Then\n");
	formText.append("          ").append(formName).append(".RangeSelectionTextBox.value=\" \"\n");
	formText.append("          index = ").append(formName).append(".VariableList1.ListIndex\n");
	formText.append("          VelrotixModule.matrixOutput(2,index+1)  = \"\"\n");
	formText.append("          ").append(formName).append(".VariableList1.Selected(index)= True\n");
	formText.append("         End If\n");
	formText.append("        End If\n");
	formText.append("       End If\n");
	formText.append("      End If\n");
	formText.append("     End If\n");
	formText.append("    End If\n");
	formText.append(" End If\n");
	formText.append("End Sub\n");
	formText.append("\n");
	formText.append("\n");

	// main adds this text to the form's code module after CreateVelrotixForm has created the form.
	return formText.toString();
    }

    /**
     * Reads the resizer class text from the classpath through RangeSelectionTest1's class loader.
     * When reading throws, the exception is dropped and null is returned, and main passes that
     * value on to addFromString.
     */
    private static String getFormResizerModuleText() {
	InputStream inputStream = null;
	String formResizerModuleText = null;
	try {
	    inputStream = RangeSelectionTest1.class.getClassLoader()
		    .getResourceAsStream(FORM_RESIZER_VBA);
	    formResizerModuleText = IOUtils.stringFromStream(inputStream);
	} catch (final Exception e) {
	    // the text stays null if the resource cannot be read
	} finally {
	    // Runs whether or not the read succeeded, so the stream is closed on every path. It can be
	    // null here when the resource lookup found nothing.
	    IOUtils.safeClose(inputStream);
	}
	return formResizerModuleText;
    }
}
