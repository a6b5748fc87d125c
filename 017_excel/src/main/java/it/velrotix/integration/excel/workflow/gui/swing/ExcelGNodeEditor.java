/*
 * Swing editor for an Excel workflow node. initJHead creates the property fields and groups them
 * into three categories. loadData copies the node's settings into those properties and saveData
 * copies them back, so both rely on initJHead having run first. The edit-workbook and
 * interactive-selection toolbar actions are re-enabled by refreshActions from the workbook file's
 * state, the platform and the node's connections. Interactive selection sends the connector cell
 * addresses to RangeSelection.run as XML and writes the returned addresses back into the connector
 * widgets. Editing the workbook finds Excel's install directory through COM once, caches it for
 * all editors, and starts excel.exe on the workbook.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.excel.ExcelApplication;
import it.velrotix.integration.excel.ExcelUtils;
import it.velrotix.integration.excel.workflow.ExcelNode;
import it.velrotix.integration.excel.workflow.library.ExcelNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.export.ExportConstants;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.SpreadsheetAddressProperty;
import it.velrotix.util.props.SpreadsheetAddressPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.SpreadsheetAddressPropertyEditor;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import nanoxml.XMLElement;

/**
 * Implements PropertyChangeListener only to hear changes to workbookProperty, which initJHead
 * registers this editor on.
 */
public class ExcelGNodeEditor extends IntegrationNodeEditor<ExcelNode> implements PropertyChangeListener {

    private static final String HELP_PAGE = ExcelNodeManager.getString("excel.help");
    /**
     * The two collapsible category labels are used both to build the Category objects and to
     * collapse them by name in initJHead, so each string must stay identical in both places.
     */
    private static final String CATEGORY_ADVANCED = ExcelNodeManager.getString("excel.label.advanced.props");
    private static final String CATEGORY_CELL_PROPS = ExcelNodeManager.getString("excel.label.default.props");

    // labels
    private static final String NAME = ExcelNodeManager.getString("excel.label.name");
    public static final String WORKBOOK = ExcelNodeManager.getString("excel.label.workbook");
    private static final String MACRO = ExcelNodeManager.getString("excel.label.macro");
    private static final String AUTO_RUN = ExcelNodeManager.getString("excel.label.autorun");
    private static final String TIMEOUT = ExcelNodeManager.getString("excel.label.timeout");
    private static final String STORE_IN_DIR = ExcelNodeManager.getString("excel.label.store.workbook.dir");
    private static final String CALCULATION_AUTOMATIC = ExcelNodeManager.getString("excel.label.formula.calculation.automatic");
    private static final String CALCULATION_MANUAL = ExcelNodeManager.getString("excel.label.formula.calculation.manual");
    private static final String CALCULATION_SEMIAUTOMATIC = ExcelNodeManager.getString("excel.label.formula.calculation.semiautomatic");
    /**
     * Keys are paired by position with EXCEL_FORMULA_CALCULATION_MODE_LABELS, so key 0 shows the
     * first label. Both arrays must keep the same length and order, and the key chosen is what
     * saveData stores on the node.
     */
    private static final Integer[] EXCEL_FORMULA_CALCULATION_MODE_KEYS = {0,1,2};
    private static final String[] EXCEL_FORMULA_CALCULATION_MODE_LABELS = {CALCULATION_AUTOMATIC, CALCULATION_MANUAL, CALCULATION_SEMIAUTOMATIC};
    private static final String EXCEL_FORMULA_CALCULATION_MODE_LABEL = ExcelNodeManager.getString("excel.label.formula.calculation.mode");

    private static final String SET_DIR = ExcelNodeManager.getString("excel.label.set.dir");
    private static final String SET_ID = ExcelNodeManager.getString("excel.label.set.id");
    private static final String SET_USER = ExcelNodeManager.getString("excel.label.set.user");
    private static final String SET_PRJ = ExcelNodeManager.getString("excel.label.set.prj");
    private static final String GET_EXIT = ExcelNodeManager.getString("excel.label.get.exit");
    private static final String GET_EXCEPTION = ExcelNodeManager.getString("excel.label.get.exception");

    private static final String INTERACTIVE_SEL = ExcelNodeManager.getString("excel.label.interactive.sel");
    private static final String EDIT_WORKBOOK = ExcelNodeManager.getString("excel.label.edit.workbook");

    private static final String FILE_NOT_FOUND = ExcelNodeManager.getString("excel.error.file.not.found");
    private static final String ERROR_INTERSEL = ExcelNodeManager.getString("excel.error.interval.selection");
    private static final String EXCEL_PREFS_LABEL = ExcelNodeManager.getString("excel.prefs.label.excel.preferences");

    private static final String CATEGORY = ExcelNodeManager.getString("excel.label.props");
    private static final String TEST_CONFIG = ExcelNodeManager.getString("excel.label.test.config");

    // icons
    public static final Icon ICON_TEST = ExcelNodeManager.getIcon("excel.icon.test.24");
    public static final Icon ICON_EDIT = ExcelNodeManager.getIcon("excel.icon.edit.24");
    public static final Icon ICON_SELECT = ExcelNodeManager.getIcon("excel.icon.select.24");
    public static final Icon ICON_PREF = ExcelNodeManager.getIcon("excel.icon.pref.24");

    /**
     * Holds the last selection XML, first as built for the request and then as returned by
     * RangeSelection.run. Each interactive selection overwrites it.
     */
    public XMLElement xmlSelection;
    
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty workbookProperty;
    private StringPropertyImpl macroProperty;
    private BooleanPropertyImpl useGridProperty;
    private BooleanPropertyImpl runAutoMacroProperty;
    private BooleanPropertyImpl storeWorkbookProperty;
    private IntPropertyImpl timeoutProperty;
    private StringPropertyImpl exceptionPortValueProperty;
    
    private SpreadsheetAddressPropertyImpl workingDirCellProperty;
    private SpreadsheetAddressPropertyImpl usernameCellProperty;
    private SpreadsheetAddressPropertyImpl designIDCellProperty;
    private SpreadsheetAddressPropertyImpl projectNameCellProperty;
    private SpreadsheetAddressPropertyImpl exitValueCellProperty;

    private CategoryTable propertyPanel;

    private Action interactiveSelectionAction;
    private Action editWorkbookAction;
    private Action preferencesAction;
    private Action testAction;

    private SelectPropertyImpl<Integer, String> formulaCalculationModeProperty;
    
    /**
     * Static, so it is shared by every editor instance. It stays null until one lookup in
     * editWorkbook succeeds, and every later call reuses the cached directory.
     */
    private static String editorPath;
    
    /**
     * Creates a new instance of the <code>ExcelGNodeEditor</code> class.
     */
    public ExcelGNodeEditor() {
        // The actions are created here, but the properties they check only exist after initJHead,
        // and refreshActions reads them.
        super(HELP_PAGE);
        initActions();
    }

    /** Returns the panel title */
    public String getTitle() {
        // The panel title reuses the main category label.
        return CATEGORY;
    }

    /**
     * The Excel-specific connector editors supply the accessories that interactiveSelection scans
     * for spreadsheet address properties.
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        return new ExcelDataInputConnectorEditor();
    }

    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ExcelDataOutputConnectorEditor();
    }

    /**
     * Builds the toolbar actions. Edit and selection start disabled until refreshActions evaluates
     * the workbook. The preferences action is enabled once here by platform and is not
     * re-evaluated later.
     */
    private void initActions() {

        interactiveSelectionAction = new InteractiveSelectionAction();
        // Disabled at creation so the button cannot be used before a workbook has been loaded and
        // checked.
        interactiveSelectionAction.setEnabled(false);

        editWorkbookAction = new EditWorkbookAction();
        editWorkbookAction.setEnabled(false);

        preferencesAction = new IntegrationNodeEditor.PreferencesAction(
                this,
                EXCEL_PREFS_LABEL,
                ExcelUtils.EXCEL_LABEL,
                ICON_PREF);

        testAction = new IntegrationNodeEditor.TestAction(this, TEST_CONFIG, ICON_TEST);

        // Preferences are only offered on Windows. Elsewhere the action stays disabled for the
        // editor's lifetime.
        if (ShellEnvironment.isWindowsSystem()) {
			preferencesAction.setEnabled(true);
		} else {
			preferencesAction.setEnabled(false);
		}
    }

    /**
     * Returns true if the conditions for interactive selection are satisfied.
     */
    public boolean isInteractiveSelectionEnabled() {
        // Requires Windows, a readable workbook that exists and is not a directory, and at least
        // one incoming or outgoing node. For example, an existing readable workbook with 0
        // in-nodes and 2 out-nodes gives true, while the same file with no connections gives
        // false. A null node counts as 0 and 0, so the result is false. Unlike
        // isEditWorkbookEnabled, a relative workbook URI does not disable it.
        boolean returnValue = true;

		if (ShellEnvironment.isWindowsSystem()) {
			File file = workbookProperty.getValue();
			boolean fileOK = (file != null) && file.exists()
					&& !file.isDirectory() && file.canRead();

			int inNodes = 0;
			int outNodes = 0;

			if (getNode() != null) {
				inNodes = getNode().getInNodes().size();
				outNodes = getNode().getOutNodes().size();
			}

			returnValue = fileOK && (inNodes != 0 || outNodes != 0);
		} else {
			returnValue = false;
		}
        return returnValue;
    }

    /**
     * @return True if the conditions for workbook editing are satisfied
     */
    public boolean isEditWorkbookEnabled() {
        // Requires Windows and a readable regular file whose stored URI is not relative. A
        // relative URI disables editing even when it resolves to an existing file.
        boolean returnValue = true;

        if (ShellEnvironment.isWindowsSystem()) {
            File file = workbookProperty.getValue();
            URI uri = workbookProperty.getURI();

            returnValue = file != null
                    && file.exists()
                    && file.isFile()
                    && file.canRead()
                    && !RelativeFileURIResolver.isRelativeURI(uri);
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * The parameter Chooser Button is enabled when the workbook is an absolute
     * URI and exists.
     *
     * @return true if the parameter Chooser Button is enabled
     */
    public boolean isParameterChooserButtonEnabled() {
        // Uses the same conditions as workbook editing, so the chooser button and the edit action
        // are always enabled together.
        return isEditWorkbookEnabled();
    }

    @Override
    protected void initJHead() {
        super.initJHead();

        // All three categories share this path and differ only by their label.
        String[] path = {"excelNode"};
        Category category = new Category(path, CATEGORY);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryCells = new Category(path, CATEGORY_CELL_PROPS);

        // Makes the cell-address properties in this category use the spreadsheet address editor
        // without setting an editor on each one.
        categoryCells.setDefaultEditor(
                SpreadsheetAddressPropertyImpl.class,
                new SpreadsheetAddressPropertyEditor());

        nameProperty = new StringPropertyImpl("name", NAME);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        workbookProperty = new NodeFileProperty(this, "workbook", WORKBOOK);
        // Lets propertyChange refresh the actions whenever the user picks another workbook or its
        // file status changes.
        workbookProperty.addPropertyChangeListener(this);

        macroProperty = new StringPropertyImpl("macro", MACRO);
        runAutoMacroProperty = new BooleanPropertyImpl("autorun", AUTO_RUN);
        storeWorkbookProperty = new BooleanPropertyImpl("storeindir", STORE_IN_DIR);
        // Defaults to 0 and accepts only values from 0 to Integer.MAX_VALUE, so negative timeouts
        // cannot be entered.
        timeoutProperty = new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT);

        useGridProperty = new BooleanPropertyImpl("usegrid", true, IntegrationNodeEditor.USE_GRID_LABEL);
        formulaCalculationModeProperty = new SelectPropertyImpl<Integer, String>("formulaCalculationMode", EXCEL_FORMULA_CALCULATION_MODE_KEYS, EXCEL_FORMULA_CALCULATION_MODE_LABELS, EXCEL_FORMULA_CALCULATION_MODE_LABEL);

        workingDirCellProperty = new SpreadsheetAddressPropertyImpl("diraddress", SET_DIR, 2);
        usernameCellProperty = new SpreadsheetAddressPropertyImpl("useraddress", SET_USER, 2);
        designIDCellProperty = new SpreadsheetAddressPropertyImpl("description", SET_ID, 2);
        projectNameCellProperty = new SpreadsheetAddressPropertyImpl("prjaddress", SET_PRJ, 2);
        exitValueCellProperty = new SpreadsheetAddressPropertyImpl("exitaddress", GET_EXIT, 2);
        exceptionPortValueProperty = new StringPropertyImpl("exceptionportvalue", GET_EXCEPTION);

        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Restricts the workbook chooser to the four listed spreadsheet formats.
        workbookProperty.setAcceptedFormats(new FileFormat[] {
                    ExportConstants.XLSB_FORMAT, ExportConstants.XLSX_FORMAT,
                    ExportConstants.XLSM_FORMAT, ExportConstants.XLS_FORMAT
        });

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(workbookProperty);
        category.addProperty(macroProperty);
        categoryAdvanced.addProperty(runAutoMacroProperty);
        categoryAdvanced.addProperty(storeWorkbookProperty);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(useGridProperty);
        categoryAdvanced.addProperty(formulaCalculationModeProperty);
        categoryCells.addProperty(workingDirCellProperty);
        categoryCells.addProperty(usernameCellProperty);
        categoryCells.addProperty(designIDCellProperty);
        categoryCells.addProperty(projectNameCellProperty);
        categoryCells.addProperty(exitValueCellProperty);
        categoryCells.addProperty(exceptionPortValueProperty);

        propertyPanel = new CategoryTable();
        // Everything is expanded first, then the advanced and cell categories are collapsed by
        // label, so only the main category opens. The collapse calls must come after addCategory.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);
        propertyPanel.addCategory(categoryCells);
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_CELL_PROPS);

        UIComponent.constrain(this.getHead(), propertyPanel,
                0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // Order of these calls is the toolbar order. The parameter chooser action comes from the
        // superclass.
        addActionToToolbar(editWorkbookAction);
        addActionToToolbar(interactiveSelectionAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(preferencesAction);
        addActionToToolbar(testAction);
    }

    @Override
    protected void refreshActions() {
        // Keeps the superclass's action updates, then applies the Excel-specific enablement
        // checks.
        super.refreshActions();
        editWorkbookAction.setEnabled(isEditWorkbookEnabled());
        interactiveSelectionAction.setEnabled(isInteractiveSelectionEnabled());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Ignores all other events and properties, so only a new workbook value or a file status
        // change re-evaluates the actions.
        if (evt.getSource() == workbookProperty
                && (evt.getPropertyName().equals("value")
                || evt.getPropertyName().equals("filestatus"))) {
            refreshActions();
        }
    }

    @Override
    protected void loadData() {
        super.loadData();

        ExcelNode node = getNode();

        nameProperty.setValue(node.getName());
        // The workbook is stored on the node as a URI and converted here, and saveData reads it
        // back with getURI. This keeps relative URIs intact for isEditWorkbookEnabled.
        workbookProperty.setValueFromURI(node.getWorkbook());
        descriptionProperty.setValue(node.getDescription());
        macroProperty.setValue(node.getMacro());
        runAutoMacroProperty.setValue(node.isAutoRun());
        storeWorkbookProperty.setValue(node.isStoreInDir());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
        formulaCalculationModeProperty.setSelectedKey(node.getFormulaCalculationMode());
        workingDirCellProperty.setValue(node.getDirAddress());
        usernameCellProperty.setValue(node.getUserAddress());
        designIDCellProperty.setValue(node.getIdAddress());
        projectNameCellProperty.setValue(node.getPrjAddress());
        exitValueCellProperty.setValue(node.getExitAddress());
        
        // The node keeps the exception port value as an object converted with toString. A null
        // value clears the field instead of showing the text "null".
        if(node.getExceptionPortValue()!=null){
        	exceptionPortValueProperty.setValue(node.getExceptionPortValue().toString());
        }else{
        	exceptionPortValueProperty.setValue(null);
        }

        // Runs last so the action states match the workbook and connections just loaded.
        refreshActions();
    }

    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();
        ExcelNode node = getNode();
        // Called before any property is read, so a value still being edited in the table is
        // handled before it is copied.
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        node.setWorkbook(workbookProperty.getURI());
        node.setMacro(macroProperty.getValue());
        node.setAutoRun(runAutoMacroProperty.getValue());
        node.setStoreInDir(storeWorkbookProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
        node.setFormulaCalculationMode(formulaCalculationModeProperty.getSelectedKey());
        node.setDirAddress(workingDirCellProperty.getValue());
        node.setUserAddress(usernameCellProperty.getValue());
        node.setIdAddress(designIDCellProperty.getValue());
        node.setPrjAddress(projectNameCellProperty.getValue());
        node.setExitAddress(exitValueCellProperty.getValue());
        // Null or empty text stores null. Other text is parsed as an Integer, so "3" stores 3,
        // while non-numeric text such as "abc" throws NumberFormatException out of saveData before
        // the exception port value is set.
        if((exceptionPortValueProperty.getValue()!=null)&&(!exceptionPortValueProperty.getValue().isEmpty())){
        	node.setExceptionPortValue(new Integer(exceptionPortValueProperty.getValue()));
        }else{
        	node.setExceptionPortValue(null);
        }
    }

    /**
     * Runs the interactive range selection for the node's connector widgets and copies the chosen
     * addresses back. Any exception, including a missing workbook, is logged and shown to the user
     * in an error dialog over parent.
     */
    private void interactiveSelection(Component parent) {
        try {
        	File app = workbookProperty.getValue();
            if (app == null || !app.exists() || !app.isFile()) {
                // This message is caught by the handler at the end of the method and shown in the
                // dialog.
                throw new Exception(String.format(FILE_NOT_FOUND, app));
            }

            ArrayList<SpreadsheetAddressProperty> inputWidgets = new ArrayList<SpreadsheetAddressProperty>();
            // Only accessories that are spreadsheet address properties take part. The others are
            // left out of the selection.
            for(Property accessory: getDataInputConnectorEditor().getAccessories()){
            	if (accessory instanceof SpreadsheetAddressProperty){
            		inputWidgets.add((SpreadsheetAddressProperty)accessory);
            	}
            }
            
            ArrayList<SpreadsheetAddressProperty> outputWidgets = new ArrayList<SpreadsheetAddressProperty>();
            for(Property accessory: getDataOutputConnectorEditor().getAccessories()){
            	// Output accessories may be null, so they are skipped before the type test.
            	if(accessory == null){ //alcuni output potrebbero essere NULL
            		continue;
            	}
            	if (accessory instanceof SpreadsheetAddressProperty){
            		outputWidgets.add((SpreadsheetAddressProperty)accessory);
            	}
            }
            // With no address widgets there is nothing to select, so the method returns without
            // opening anything or showing an error.
            if ((inputWidgets.size() + outputWidgets.size()) == 0) {
                return;
            }
            // Compone l'XMLELEMENT per lanciare la selezione
            try {
                // The request has the shape SELECTION > INPUT and OUTPUT > RANGE, and each RANGE
                // carries NAME, ADDRESS and an optional TYPE.
                xmlSelection = new XMLElement();
                xmlSelection.setName("SELECTION");
                
                try {
                    // INPUT
                    XMLElement input = new XMLElement();
                    input.setName("INPUT");
                    xmlSelection.addChild(input);
                    for (SpreadsheetAddressProperty widget : inputWidgets) {
                        String variable = widget.getId();
                        // The widget id doubles as the name of a data node in the workflow
                        // geometry. A name that does not resolve to a DataNode ends in an
                        // exception caught below.
                        DataNode dataNode = (DataNode) getNode().getWorkflowGeometry().getNodeFromName(variable);
                        Class dataClass = dataNode.getDataType();
                        // Maps the data type to a TYPE attribute. For example, Double gives
                        // "double" and double[][] gives "matrix". Any other class, such as
                        // Integer, leaves the string empty, and no TYPE attribute is written.
                        String typeName = "";
                        if (dataClass == java.lang.String.class) {
                            typeName = "string";
                        } else if (dataClass == java.lang.Double.class) {
                            typeName = "double";
                        } else if (dataClass == double[].class) {
                            typeName = "vector";
                        } else if (dataClass == double[][].class) {
                            typeName = "matrix";
                        }

                        XMLElement range = new XMLElement();
                        range.setName("RANGE");
                        range.setAttribute("NAME", variable);
                        // Assumes every widget already holds an address value. A null value throws
                        // and aborts the whole selection.
                        range.setAttribute("ADDRESS", widget.getValue().getAddress());
                        if (!"".equals(typeName)) {
                            range.setAttribute("TYPE", typeName);
                        }
                        input.addChild(range);
                    }

                    // OUTPUT
                    XMLElement output = new XMLElement();
                    output.setName("OUTPUT");
                    xmlSelection.addChild(output);
                    for (SpreadsheetAddressProperty widget : outputWidgets) {
                        String variable = widget.getId();
                        // Same lookup and type mapping as the input loop, applied to output
                        // widgets.
                        DataNode dataNode = (DataNode) getNode().getWorkflowGeometry().getNodeFromName(variable);
                        Class dataClass = dataNode.getDataType();
                        String typeName = "";
                        if (dataClass == java.lang.String.class) {
                            typeName = "string";
                        } else if (dataClass == java.lang.Double.class) {
                            typeName = "double";
                        } else if (dataClass == double[].class) {
                            typeName = "vector";
                        } else if (dataClass == double[][].class) {
                            typeName = "matrix";
                        }
                        XMLElement range = new XMLElement();
                        range.setName("RANGE");
                        range.setAttribute("NAME", variable);
                        range.setAttribute("ADDRESS", widget.getValue().getAddress());
                        if (!"".equals(typeName)) {
                            range.setAttribute("TYPE", typeName);
                        }
                        output.addChild(range);
                    }

                } finally {
                }

                // The returned element replaces the request, and the loops below read the results
                // from it.
                xmlSelection = RangeSelection.run(app, xmlSelection);

                try { // Copia il risultato della selezione
                    // INPUT
                    XMLElement input = xmlSelection.getChildByTagName("INPUT");
                    int num = input.countChildren();
                    Vector<XMLElement> elements = input.getChildren();
                    for (int i = 0; i < num; i++) {
                        XMLElement selection = elements.get(i);
                        String name = selection.getStringAttribute("NAME");
                        String address = selection.getStringAttribute("ADDRESS");
                        for (SpreadsheetAddressProperty widget : inputWidgets) {
                            String variable = widget.getId();
                            if (variable.equals(name)) {
                                widget.setValueAsText(address);
                            }
                        }
                    }
                    // OUTPUT
                    XMLElement output = xmlSelection.getChildByTagName("OUTPUT");
                    num = output.countChildren();
                    elements = output.getChildren();
                    for (int i = 0; i < num; i++) {
                        XMLElement selection = elements.get(i);
                        String name = selection.getStringAttribute("NAME");
                        String address = selection.getStringAttribute("ADDRESS");
                        for (SpreadsheetAddressProperty widget : outputWidgets) {
                            String variable = widget.getId();
                            if (variable.equals(name)) {
                                widget.setValueAsText(address);
                            }
                        }
                    }
                } finally {
                }
            } finally {
            }
        } catch (Exception ex) {
            // Logged at SEVERE, then shown to the user with the exception text.
            Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE, "Error Interactive selection", ex);
            SwingUtils.showErrorMessage(parent, ex.toString(), ERROR_INTERSEL);
        }
    }

	/**
	 * On the first call, and after any failed lookup, it starts an STA, creates an Excel COM
	 * application to read its install directory, and quits it. If the lookup fails, the error is
	 * printed, nothing is launched, and the next call tries again. A workbook value of null throws
	 * when building the arguments, and that exception is only printed.
	 */
	public void editWorkbook() {
		try {
			if(editorPath == null){
				ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
				ExcelApplication app = null;
				try {
					app = new ExcelApplication();
					editorPath = app.getPath();
					app.quit();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Runs in finally so the COM object and the STA set up by initSTA are released
					// even when creating the application, getPath or quit throws.
					if (app != null) {
						app.safeRelease();
					}
					ActiveXObjectBuilderFactory.defaultBuilder().release();
				}
			}
			if (editorPath != null) {
				// The executable path is built as excel.exe inside the cached directory, and the
				// canonical workbook path is passed as its only argument.
				String[] args = { new File(editorPath, "excel.exe").getCanonicalPath(),
						workbookProperty.getValue().getCanonicalPath() };
				String[] env = ShellEnvironment.getEnvironment();
				// The created process object is not stored, so the editor does not track Excel
				// after launching it.
				new NativeProcess(args, env, (String[]) null, null, null);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Action used to run the interactive range selection. */
    private class InteractiveSelectionAction extends AbstractAction {

        public InteractiveSelectionAction() {
            // Shows the interactive-selection label and icon on the toolbar button.
            super(INTERACTIVE_SEL, ICON_SELECT);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                // Pushes the editor's current values into the node before the selection runs. A
                // WorkflowModelVetoException or any other Throwable skips the selection and is
                // only printed.
                saveData();
                interactiveSelection(SwingUtils.actionEventInvoker(evt));

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Action used to open the workbook in Excel. */
    private class EditWorkbookAction extends AbstractAction {

        public EditWorkbookAction() {
            // Shows the edit-workbook label and icon on the toolbar button.
            super(EDIT_WORKBOOK, ICON_EDIT);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                // Saving first means a failing save skips opening Excel, and the failure is only
                // printed.
                saveData();
                editWorkbook();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

	protected DefaultParameterChooser createParameterChooser() {
    	// Every chooser gets a fresh decorator from getDecorator along with the current node and
    	// workflow editor.
    	return new ExcelParameterChooser(getDecorator(), getNode(), getWorkflowEditor());
		
	}

    public void refreshAfterIntrospection() {
    	// Rebuilds the connector editors so they reflect what introspection found. The action
    	// states are not refreshed here.
    	loadConnectors();
    }

	public ParameterChooserDecorator getDecorator() {
		// Returns a new ExcelDecorator on each call rather than a shared instance.
		return new ExcelDecorator();
	}
}
