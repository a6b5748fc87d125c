/*
 * Provides the Swing editor for a workflow node that drives a Calc spreadsheet. It builds a table
 * of grouped properties, copies node fields into them in loadData and back in saveData, and keeps
 * the connector editors and toolbar actions in step with the chosen workbook. It can also open the
 * workbook through the office bridge and run a chain of interactive range selections.
 * interactiveSelection gathers address accessories from the input and output connector editors
 * into an iterator. nextIntervalSelection starts one selection per address, and the done and
 * aborted callbacks store the result and move to the next, disposing the document when none are
 * left. The fields xSpreadsheetComponent, xRangeSelection, rangeSelectionWidgets and
 * currentAddress carry this state between those calls and hold one chain at a time.
 */
package it.velrotix.integration.openoffice.workflow.gui.swing;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XController;
import com.sun.star.frame.XModel;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.RangeSelectionEvent;
import com.sun.star.sheet.XRangeSelection;
import com.sun.star.sheet.XRangeSelectionChangeListener;
import com.sun.star.sheet.XRangeSelectionListener;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.sheet.XSpreadsheetView;
import com.sun.star.sheet.XSpreadsheets;
import com.sun.star.uno.UnoRuntime;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.openoffice.CalcUtils;
import it.velrotix.integration.openoffice.workflow.CalcNode;
import it.velrotix.integration.openoffice.workflow.library.CalcNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.openoffice.OpenOfficeUtils;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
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
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * Grid Calc node editor
 */
@SuppressWarnings("serial")
public class CalcGNodeEditor extends IntegrationNodeEditor<CalcNode>
		implements XRangeSelectionChangeListener, XRangeSelectionListener, PropertyChangeListener {

	/**
	 * Labels are looked up once, when the class loads, from CalcNodeManager's resource strings.
	 */
	private static final String TITLE = CalcNodeManager.getString("calc.editor.title");
	private static final String NAME = CalcNodeManager.getString("calc.editor.name");
	public static final String SPREADSHEET = CalcNodeManager.getString("calc.editor.spreadsheet");
	private static final String MACRO = CalcNodeManager.getString("calc.editor.macro");
	private static final String MACROLANGUAGE = CalcNodeManager.getString("calc.editor.macro.language");
	private static final String HELP_PAGE = CalcNodeManager.getString("calc.help");
	private static final String CONFIGURATION_TITLE = CalcNodeManager.getString("calc.editor.configuration");
	private static final String ADVANCED_TITLE = CalcNodeManager.getString("calc.editor.adv.title");
	private static final String VERBOSE_LABEL = CalcNodeManager.getString("calc.editor.debug.mode");
	private static final String STORE_IN_DIR = CalcNodeManager.getString("calc.editor.storeindir");
	private static final String SET_DIR = CalcNodeManager.getString("calc.editor.set.dir");
	private static final String SET_ID = CalcNodeManager.getString("calc.editor.set.id");
	private static final String SET_USER = CalcNodeManager.getString("calc.editor.set.user");
	private static final String SET_PRJ = CalcNodeManager.getString("calc.editor.set.prj");
	private static final String GET_EXIT = CalcNodeManager.getString("calc.editor.get.exit");
	private static final String INTERACTIVE_SEL = CalcNodeManager.getString("calc.editor.interactivesel");
	private static final String EDIT_SPREADSHEET_LABEL =
			CalcNodeManager.getString("calc.editor.edit.spreadsheet");
	private static final String SELECT_CELL_LABEL = CalcNodeManager.getString("calc.editor.selectcell");
	private static final String ERROR_INTERSEL = CalcNodeManager.getString("calc.editor.error.intervalsel");
	private static final String EDIT_OPEN_OFFICE_PREFS = CalcNodeManager.getString("calc.editor.edit.preferences");
	private static final String TIMEOUT = CalcNodeManager.getString("calc.label.timeout");
	private static final String FILE_NOT_FOUND = CalcNodeManager.getString("calc.error.missing.workbook");
	/**
	 * The category constants are both the titles given to new Category objects and the keys that
	 * collapseCategory uses, so each title must match the string passed when collapsing.
	 */
	private static final String CATEGORY = CONFIGURATION_TITLE;
	private static final String CATEGORY_ADVANCED = ADVANCED_TITLE;
	private static final String CATEGORY_CELL_PROPS = CalcNodeManager.getString("calc.editor.def.cells");
	/**
	 * Marks absolute parts of a Calc reference: toCalcAddress strips it from input and prepends it
	 * to column and row, and nextIntervalSelection puts it before the sheet name.
	 */
	private static final String DOLLAR_STRING = "$";

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty workbookProperty;
	private StringPropertyImpl macroProperty;
	private SelectPropertyImpl<String, String> macroLanguageProperty;

	/**
	 * Keys are what the node stores as its macro language; the labels reuse the same array, so the
	 * text shown equals the stored key.
	 */
	private static final String MACROLANGUAGE_KEYS[] = { "Basic", "BeanShell", "JavaScript","Python" };
	// FIXME: externalize macro languages names
	private static final String MACROLANGUAGE_LABELS[] = MACROLANGUAGE_KEYS;

	private BooleanPropertyImpl debugModeProperty;
	private BooleanPropertyImpl storeWorkbookProperty;
	private BooleanPropertyImpl useGridProperty;
	private IntPropertyImpl timeoutProperty;
	/**
	 * The five address properties map one to one onto the node's dir, user, id, prj and exit
	 * address fields in loadData and saveData.
	 */
	private SpreadsheetAddressPropertyImpl workingDirAddressProperty;
	private SpreadsheetAddressPropertyImpl usernameAddressProperty;
	private SpreadsheetAddressPropertyImpl designIdAddressProperty;
	private SpreadsheetAddressPropertyImpl projectNameAddressProperty;
	private SpreadsheetAddressPropertyImpl exitValueAddressProperty;
	/**
	 * Built in initJHead; saveData calls stopEditing on it, so initJHead must have run before any
	 * save.
	 */
	private CategoryTable propertyPanel;

	/**
	 * Created by initActions in the constructor; refreshActions recomputes whether the first two
	 * are enabled.
	 */
	private Action interactiveSelectionAction;
	private Action editWorkbookAction;
	private Action editPreferencesAction;
	private Action testAction;

	private static final String TEST_CONFIG = CalcNodeManager.getString("calc.editor.test.config");

	private static final Logger LOGGER = Logger.getLogger(CalcGNodeEditor.class.getName());

	public static final Icon ICON_TEST = CalcNodeManager.getIcon("calc.icon.test.24");
	public static final Icon ICON_EDIT = CalcNodeManager.getIcon("calc.icon.edit.24");	
	public static final Icon ICON_EDIT_PREFS = CalcNodeManager.getIcon("calc.icon.edit.prefs.24");	
	public static final Icon ICON_SELECT = CalcNodeManager.getIcon("calc.icon.select.24");	


	/**
	 * The connector editors are the Calc variants, which propertyChange and loadData rely on when
	 * they cast the results of getDataInputConnectorEditor and getDataOutputConnectorEditor.
	 */
	protected DataInputConnectorEditor createDataInputConnectorEditor() {
		return new CalcDataInputConnectorEditor();
	}

	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		return new CalcDataOutputConnectorEditor();
	}

	/**
	 * The help page goes to the superclass, and the actions are created right after it.
	 */
	public CalcGNodeEditor() {
		super(HELP_PAGE);
		initActions();
	}

	protected void initActions() {

		interactiveSelectionAction = new InteractiveSelectionAction();
		editWorkbookAction = new EditWorkbookAction();
		editPreferencesAction = new PreferencesAction(this, EDIT_OPEN_OFFICE_PREFS,
				OpenOfficeUtils.OPEN_OFFICE_LABEL, ICON_EDIT_PREFS);
		testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);

	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return TITLE;
	}

	/**
	 * Requires both a configured office executable and a workbook that passes isWorkbookValid;
	 * isEditWorkbookEnabled applies the same test.
	 */
	public boolean isInteractiveSelectionEnabled() {
		return OpenOfficeUtils.getExecutable() != null
				&& isWorkbookValid();
	}

	public boolean isEditWorkbookEnabled() {
		return OpenOfficeUtils.getExecutable() != null
				&& isWorkbookValid();
	}

	/**
	 * Builds three categories: main settings, advanced flags and cell addresses; the cell category
	 * edits every SpreadsheetAddressPropertyImpl with a SpreadsheetAddressPropertyEditor by
	 * default.
	 */
	@Override
	protected void initJHead() {

		super.initJHead();

		Category category = new Category(CATEGORY);
		Category categoryAdvanced = new Category(CATEGORY_ADVANCED);
		Category categoryCells = new Category(CATEGORY_CELL_PROPS);
		categoryCells.setDefaultEditor(SpreadsheetAddressPropertyImpl.class,
				new SpreadsheetAddressPropertyEditor());

		nameProperty = new StringPropertyImpl("name", NAME);

		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

		// Only Calc formats are accepted, and this editor listens for changes so propertyChange
		// can pass the new file to the connector editors.
		workbookProperty = new NodeFileProperty(this, "spreadsheet", SPREADSHEET);
		workbookProperty.setAcceptedFormats(new FileFormat[] {
				CalcNodeManager.SXC_FORMAT, CalcNodeManager.ODS_FORMAT });
		workbookProperty.addPropertyChangeListener(this);

		macroProperty = new StringPropertyImpl("macro", MACRO);
		// Listened to so that the macro language selector is enabled only while a macro name is
		// set.
		macroProperty.addPropertyChangeListener(this);
		
		macroLanguageProperty = new SelectPropertyImpl<String, String>("macrolanguage",
				MACROLANGUAGE_KEYS, MACROLANGUAGE_LABELS, MACROLANGUAGE);

		debugModeProperty = new BooleanPropertyImpl("debug", VERBOSE_LABEL);
		storeWorkbookProperty = new BooleanPropertyImpl("storeindir", STORE_IN_DIR);
		// Timeout starts at 0 and accepts any non-negative int up to Integer.MAX_VALUE.
		timeoutProperty = new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT);
		// Grid use is on by default until loadData copies in the node's value.
		useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
		workingDirAddressProperty = new SpreadsheetAddressPropertyImpl("diraddress", SET_DIR, 1);
		usernameAddressProperty = new SpreadsheetAddressPropertyImpl("useraddress", SET_USER, 1);
		designIdAddressProperty = new SpreadsheetAddressPropertyImpl("idaddress", SET_ID, 1);
		projectNameAddressProperty = new SpreadsheetAddressPropertyImpl("prjaddress", SET_PRJ, 1);
		exitValueAddressProperty = new SpreadsheetAddressPropertyImpl("exitaddress", GET_EXIT, 1);

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(workbookProperty);
		category.addProperty(macroProperty);
		category.addProperty(macroLanguageProperty);
		categoryAdvanced.addProperty(debugModeProperty);
		categoryAdvanced.addProperty(storeWorkbookProperty);
		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(useGridProperty);
		categoryCells.addProperty(workingDirAddressProperty);
		categoryCells.addProperty(usernameAddressProperty);
		categoryCells.addProperty(designIdAddressProperty);
		categoryCells.addProperty(projectNameAddressProperty);
		categoryCells.addProperty(exitValueAddressProperty);

		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(categoryCells);
		// EXPAND_ALL opens every category, then the advanced and cell categories are folded, so
		// only the main settings show at first.
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		propertyPanel.collapseCategory(CATEGORY_CELL_PROPS);

		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);

		// Toolbar order: edit workbook, interactive selection, parameter chooser, office
		// preferences, test.
		addActionToToolbar(editWorkbookAction);
		addActionToToolbar(interactiveSelectionAction);
		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(editPreferencesAction);
		addActionToToolbar(testAction);
	}

	/**
	 * The parameter chooser button uses the same condition as editing the workbook: an executable
	 * and a valid workbook.
	 */
	public boolean isParameterChooserButtonEnabled() {
		return isEditWorkbookEnabled();
	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
		// Reacts to "filestatus" as well as "value", because a file can become readable or missing
		// without the value changing, and the actions' enabled state must follow.
		if (evt.getSource() == workbookProperty && (
				evt.getPropertyName().equals("value") || evt.getPropertyName().equals("filestatus")
				)){
			((CalcDataInputConnectorEditor) getDataInputConnectorEditor()).setSpreadsheet(workbookProperty
					.getValue());
			((CalcDataOutputConnectorEditor) getDataOutputConnectorEditor()).setSpreadsheet(workbookProperty
					.getValue());
			refreshActions();
		} else if (evt.getSource() == macroProperty) {
			// Enabled only for a non-null, non-empty macro: "" disables the language choice,
			// "Main" enables it.
			macroLanguageProperty.setEnabled(macroProperty.getValue() != null &&
					!macroProperty.getValue().equals(""));
		}
	}

	/**
	 * Valid means an existing, readable regular file whose URI RelativeFileURIResolver does not
	 * call relative; a relative URI fails even when the file exists.
	 */
	private boolean isWorkbookValid() {
		File file = workbookProperty.getValue();
		URI uri = workbookProperty.getURI();
		return file != null && (file.exists() && file.isFile() && file.canRead()) &&
				(!RelativeFileURIResolver.isRelativeURI(uri) );

	}

	/**
	 * Calls the superclass first, then fills every property from the node, then passes the
	 * resolved workbook file to both connector editors and refreshes the actions.
	 */
	@Override
	protected void loadData() {

		super.loadData();

		final CalcNode node = getNode();

		nameProperty.setValue(node.getName());
		// The node holds a URI; the property resolves it to the File that the connector editors
		// and isWorkbookValid read.
		workbookProperty.setValueFromURI(node.getSpreadsheet());
		descriptionProperty.setValue(node.getDescription());
		macroProperty.setValue(node.getMacro());
		macroLanguageProperty.setSelectedKey(node.getMacroLanguage());
		debugModeProperty.setValue(node.isDebugMode());
		storeWorkbookProperty.setValue(node.isStoreInDir());
		timeoutProperty.setValue(node.getTimeout());
		useGridProperty.setValue(node.useGrid());
		workingDirAddressProperty.setValue(node.getDirAddress());
		usernameAddressProperty.setValue(node.getUserAddress());
		designIdAddressProperty.setValue(node.getIdAddress());
		projectNameAddressProperty.setValue(node.getPrjAddress());
		exitValueAddressProperty.setValue(node.getExitAddress());

		((CalcDataInputConnectorEditor) getDataInputConnectorEditor()).setSpreadsheet(workbookProperty
				.getValue());
		((CalcDataOutputConnectorEditor) getDataOutputConnectorEditor()).setSpreadsheet(workbookProperty
				.getValue());
		refreshActions();
	}

	/**
	 * Adds the two workbook-dependent actions to the superclass refresh; it runs after every load
	 * and after each workbook change.
	 */
	@Override
	protected void refreshActions() {
		super.refreshActions();
		editWorkbookAction.setEnabled(isEditWorkbookEnabled());
		interactiveSelectionAction.setEnabled(isInteractiveSelectionEnabled());
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {

		super.saveData();

		CalcNode node = getNode();

		// Commits any cell still being edited in the table, so the value typed there reaches its
		// property before the reads below.
		propertyPanel.stopEditing();

		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		// Stores the URI rather than the File, matching setValueFromURI in loadData.
		node.setSpreadsheet(workbookProperty.getURI());
		node.setMacro(macroProperty.getValue());
		node.setMacroLanguage(macroLanguageProperty.getSelectedKey());
		node.setDebugMode(debugModeProperty.getValue());
		node.setStoreInDir(storeWorkbookProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		node.setUseGrid(useGridProperty.getValue());
		node.setDirAddress(workingDirAddressProperty.getValue());
		node.setUserAddress(usernameAddressProperty.getValue());
		node.setIdAddress(designIdAddressProperty.getValue());
		node.setPrjAddress(projectNameAddressProperty.getValue());
		node.setExitAddress(exitValueAddressProperty.getValue());
	}

	public CalcNode getCalcNode() {
		return getNode();
	}

	/**
	 * Set by interactiveSelection and by editWorkbook; endIntervalSelection disposes whatever
	 * document it holds.
	 */
	private XComponent xSpreadsheetComponent;

	private XRangeSelection xRangeSelection;

	/**
	 * Pending address properties, in prompt order; nextIntervalSelection takes one per step.
	 */
	private Iterator<SpreadsheetAddressProperty> rangeSelectionWidgets;

	/**
	 * The property that receives the range from the selection now running; done writes into it.
	 */
	private SpreadsheetAddressProperty currentAddress;

	/**
	 * Perform the interactive selection
	 */
	private void interactiveSelection()
	{
		// Tells the catch blocks whether a document was obtained, so they dispose only one that
		// exists.
		boolean opened = false;
		try {

			// Retrieve the workbook defined in the embedded properties editor
			CalcNode node = getCalcNode();
			File workbook = workbookProperty.getValue();
			if (!isWorkbookValid()) {
				// Caught below by the Exception branch, which shows it under the ERROR_INTERSEL
				// title.
				throw new Exception(FILE_NOT_FOUND + ' ' + workbook);
			}

			CalcNodeManager.getNodePreferences();

			// The opened component is kept in a field because the selection callbacks need it
			// later, and it is disposed when the last address is done, or on a failure below.
			xSpreadsheetComponent =
					OpenOfficeUtils.getXSpreadsheetComponent(this, node.getTempDir(),
							CalcUtils.getDefaultServerPort(), workbook);
			opened = true;

			XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(
					XSpreadsheetDocument.class, xSpreadsheetComponent);

			XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();

			XModel aModel = UnoRuntime.queryInterface(XModel.class, xSpreadsheetComponent);
			XController aController = aModel.getCurrentController();
			XSpreadsheetView aSpreadsheetView = UnoRuntime.queryInterface(
					XSpreadsheetView.class, aController);

			// Activates the first sheet returned by getElementNames before any selection starts.
			Object sheetObj = xSpreadsheets.getByName(xSpreadsheets.getElementNames()[0]);
			XSpreadsheet xSpreadsheet = UnoRuntime.queryInterface(XSpreadsheet.class,
					sheetObj);

			// Activate the current sheet
			aSpreadsheetView.setActiveSheet(xSpreadsheet);

			xRangeSelection = UnoRuntime.queryInterface(XRangeSelection.class,
					aController);
			// Both listeners are registered before the first selection, so done and aborted reach
			// this editor.
			xRangeSelection.addRangeSelectionChangeListener(this);
			xRangeSelection.addRangeSelectionListener(this);

			// Prepare the list of interval selections to perform
			ArrayList<SpreadsheetAddressProperty> widgets = new ArrayList<SpreadsheetAddressProperty>();

			// Input accessories come first, then output ones, which sets the order of the prompts;
			// an address is kept when it is empty or is not a name, so named ranges are never
			// prompted for.
			for (Property accessory : getDataInputConnectorEditor().getAccessories()) {

				if (accessory != null && accessory instanceof SpreadsheetAddressProperty) {

					SpreadsheetAddressProperty addressProperty = (SpreadsheetAddressProperty) accessory;

					if (addressProperty.getValue() != null &&
							(addressProperty.getValue().isEmpty() || ! addressProperty.getValue().isName())) {
						widgets.add(addressProperty);
					}
				}

			}

			for (Property accessory : getDataOutputConnectorEditor().getAccessories()) {

				if (accessory != null && accessory instanceof SpreadsheetAddressProperty) {

					SpreadsheetAddressProperty addressProperty = (SpreadsheetAddressProperty) accessory;

					if (addressProperty.getValue() != null &&
							(addressProperty.getValue().isEmpty() || ! addressProperty.getValue().isName())) {
						widgets.add(addressProperty);
					}
				}

			}

			// With no addresses to pick, no selection starts and the opened document stays open.
			if (widgets.size() > 0) {

				// Start the range selection
				rangeSelectionWidgets = widgets.iterator();
				nextIntervalSelection();
			}

		} catch (InvocationTargetException ex) {

			// Checked before Exception, so the dialog shows the wrapped cause when there is one.
			if (opened) endIntervalSelection();
			LOGGER.log(Level.SEVERE, "Cannot edit workbook: " + ex.toString(), ex);
			Throwable cause = ex.getCause();
			SwingUtils.showErrorMessage(this, cause == null ? ex : cause);

		} catch (Exception ex) {

			if (opened) endIntervalSelection();
			LOGGER.log(Level.WARNING, ex.toString(), ex);
			SwingUtils.showErrorMessage(this, ex.toString(), ERROR_INTERSEL);

		} catch (Throwable ex) {

			if (opened) endIntervalSelection();
			LOGGER.log(Level.WARNING, ex.toString(), ex);
			SwingUtils.showErrorMessage(this, ex.toString(), ERROR_INTERSEL);
		}
	}

	/**
	 * End the sequence of interval selection 
	 */
	private void endIntervalSelection() {

		// Terminate the execution
		xSpreadsheetComponent.dispose();
	}

	/**
	 * Manage the next interval selection
	 */
	private void nextIntervalSelection() {

		// Check if there is one more interval selection to perform
		if (rangeSelectionWidgets.hasNext()) {

			// Advances the shared iterator; each later done or aborted callback comes back here
			// for the next address.
			currentAddress = rangeSelectionWidgets.next();

			// The three arguments for startRangeSelection: dialog title, whether to close on mouse
			// release, and the initial range.
			PropertyValue[] aArguments = new PropertyValue[3];

			aArguments[0] = new PropertyValue();
			aArguments[0].Name = "Title";
			aArguments[0].Value = SELECT_CELL_LABEL + ' ' + currentAddress.getLabel();

			aArguments[1] = new PropertyValue();
			aArguments[1].Name = "CloseOnMouseRelease";
			// False keeps the selection open after the mouse is released until the user confirms
			// or cancels.
			aArguments[1].Value = Boolean.FALSE;

			// Retrieve the sheet name
			aArguments[2] = new PropertyValue();
			aArguments[2].Name = "InitialValue";

			XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(
					XSpreadsheetDocument.class, xSpreadsheetComponent);

			XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();

			String sheetNames[] = xSpreadsheets.getElementNames();
			// A null list of names counts as zero sheets.
			int count = sheetNames != null ? sheetNames.length : 0;

			int index = 0;

			// Finds the sheet named by the address; when none matches, index stays 0, so an
			// unknown worksheet "Out" falls back to the first sheet.
			for (int ii = 0; ii < count; ii++) {

				if (sheetNames[ii].equals(currentAddress.getWorksheet())) {
					index = ii;
					break;
				}

			}

			String initialWorksheet = sheetNames[index];

			// Retrieve the start cell
			String initialCell = toCalcAddress(currentAddress.getCell() == null ? "" : currentAddress.getCell());
			String endCell = currentAddress.getEndCell() == null ? null :
					toCalcAddress(currentAddress.getEndCell());

			// Example: sheet "Data", cell "B3", end "D7" gives "$Data.$B$3:$D$7"; when the end is
			// null or equals the start cell, it gives just "$Data.$B$3".
			aArguments[2].Value = DOLLAR_STRING + initialWorksheet + '.' + initialCell +
					(endCell == null || endCell.equals(initialCell) ? "" : ':' + endCell);

			// Returns at once; the result arrives later through done or aborted, which continue
			// the chain.
			xRangeSelection.startRangeSelection(aArguments);

		} else {

			// No addresses left, so the chain ends and the document is disposed.
			endIntervalSelection();
		}
	}

	/**
	 * @see com.sun.star.lang.XEventListener#disposing(com.sun.star.lang.EventObject)
	 */
	public void disposing(EventObject aEvent) {
	}

	/**
	 * @see com.sun.star.sheet.XRangeSelectionListener#descriptorChanged(com.sun.star.sheet.RangeSelectionEvent)
	 */
	public void descriptorChanged(RangeSelectionEvent aEvent) {
	}

	/**
	 * @see com.sun.star.sheet.XRangeSelectionListener#aborted(com.sun.star.sheet.RangeSelectionEvent)
	 */
	public void aborted(RangeSelectionEvent aEvent) {
		// A cancelled selection leaves the current address unchanged and moves on to the next one.
		nextIntervalSelection();
	}

	/**
	 * @see com.sun.star.sheet.XRangeSelectionListener#done(com.sun.star.sheet.RangeSelectionEvent)
	 */
	public void done(RangeSelectionEvent aEvent) {

		// Splits on "$", ".$" and ":$": "$Data.$B$3:$D$7" gives ["", "Data", "B", "3", "D", "7"],
		// and "$Data.$B$3" gives ["", "Data", "B", "3"].
		String[] split = aEvent.RangeDescriptor.split("\\$|\\.\\$|\\:\\$");

		int count = split.length;

		// Fewer than four pieces means no sheet and cell could be read, so nothing is stored, but
		// the chain still advances.
		if (count > 3) {

			final String sheet = split[1];
			final String cell = split[2] + split[3];
			// Six pieces carry an end cell, "D" + "7" = "D7"; four or five give a null end, so the
			// address is a single cell.
			final String endCell = split.length > 5 ? split[4] + split[5] : null;

			try {

				// The property update is handed to the Swing event thread, since it changes a
				// value shown in the editor.
				SwingUtils.runInEventDispatchThread(new Runnable() {
					public void run() {
						CalcGNodeEditor.this.currentAddress.setValue(sheet, cell, endCell);
					}
				});

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Unexpected error", e);
			}

		}

		// Advances whether or not a value was stored, so every pending address gets its turn.
		nextIntervalSelection();
	}

	/**
	 * Convert a cell address to the absolute Calc form ($A$1)
	 */
	private String toCalcAddress(String address) {

		// Strips every "$", then splits at the first digit: "$B$12" becomes "B12", index 1, giving
		// column "B" and row "12", so the result is "$B$12".
		address = address.replaceAll("\\" + DOLLAR_STRING, "");
		int index = -1;

		for (int ii = 0; ii < address.length(); ii++) {

			if (address.charAt(ii) >= '0' && address.charAt(ii) <= '9') {
				index = ii;
				break;
			}

		}

		// Without any digit the address falls back to A1: "C" and "" both become "$A$1".
		String column = index == -1 ? "A" : address.substring(0, index);
		String row = index == -1 ? "1" : address.substring(index);

		return DOLLAR_STRING + column + DOLLAR_STRING + row;
	}

	/**
	 * Edit the config workbook
	 */
	private void editWorkbook() throws Exception {

		// Retrieve the workbook defined in the embedded properties editor
		CalcNode node = getCalcNode();
		// Checks the workbook with isWorkbookValid and throws the missing-workbook message, so the
		// caller's dialog reports the path.
		File workbook = workbookProperty.getValue();
		if (!isWorkbookValid()) {
			throw new Exception(FILE_NOT_FOUND + ' ' + workbook);
		}

		CalcNodeManager.getNodePreferences();

		// Overwrites the shared component field; the document stays open for the user and is not
		// disposed here.
		xSpreadsheetComponent =
				OpenOfficeUtils.getXSpreadsheetComponent(this, node.getTempDir(),
						CalcUtils.getDefaultServerPort(), workbook);

		XSpreadsheetDocument xSpreadsheetDocument = UnoRuntime.queryInterface(
				XSpreadsheetDocument.class, xSpreadsheetComponent);

		XSpreadsheets xSpreadsheets = xSpreadsheetDocument.getSheets();

		XModel aModel = UnoRuntime.queryInterface(XModel.class, xSpreadsheetComponent);
		XController aController = aModel.getCurrentController();
		XSpreadsheetView aSpreadsheetView = UnoRuntime.queryInterface(
				XSpreadsheetView.class, aController);

		// Activates the first sheet, as interactiveSelection does, but starts no selection.
		Object sheetObj = xSpreadsheets.getByName(xSpreadsheets.getElementNames()[0]);
		XSpreadsheet xSpreadsheet = UnoRuntime.queryInterface(XSpreadsheet.class, sheetObj);

		// Activate the current sheet
		aSpreadsheetView.setActiveSheet(xSpreadsheet);
	}

	/**
	 * The interactive selection action
	 */
	private class InteractiveSelectionAction extends AbstractAction {

		/**
		 * The interactive selection action
		 */
		public InteractiveSelectionAction() {
			// The interactive selection label and icon also appear on the toolbar button.
			super(INTERACTIVE_SEL, ICON_SELECT);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent evt) {
			// Does not save first: it reads the workbook straight from the property table.
			interactiveSelection();
		}
	}

	/**
	 * The edit workbook action
	 */
	private class EditWorkbookAction extends AbstractAction {

		/**
		 * The edit workbook action
		 */
		public EditWorkbookAction() {
			super(EDIT_SPREADSHEET_LABEL, ICON_EDIT);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				// Saving first writes the table's values to the node; a WorkflowModelVetoException
				// falls into the Exception branch, and the workbook is not opened.
				saveData();
				editWorkbook();
			} catch (InvocationTargetException ex) {

				LOGGER.log(Level.SEVERE, "Cannot edit workbook: " + ex.toString(), ex);
				Throwable cause = ex.getCause();
				SwingUtils.showErrorMessage(CalcGNodeEditor.this, cause == null ? ex : cause);

			} catch (Exception ex) {

				LOGGER.log(Level.SEVERE, "Cannot edit workbook: " + ex.toString(), ex);
				SwingUtils.showErrorMessage(CalcGNodeEditor.this, ex.toString());

			} catch (Throwable ex) {

				LOGGER.log(Level.SEVERE, "Cannot edit workbook: " + ex.toString(), ex);
				SwingUtils.showErrorMessage(CalcGNodeEditor.this, ex.toString());

			}
		}
	}

	/* (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#createParameterChooser()
	 */
	@Override
	protected DefaultParameterChooser createParameterChooser() {
		// Uses a fresh decorator from getDecorator and casts the node to GridApplicationNode for
		// the chooser.
		return new CalcParameterChooser(getDecorator(), (GridApplicationNode) this.getNode(), this.getWorkflowEditor());
	}

	/* (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#refreshAfterIntrospection()
	 */
	@Override
	public void refreshAfterIntrospection() {
		// After introspection only the connectors are reloaded; the node properties stay as they
		// are.
		loadConnectors();
	}

	/* (non-Javadoc)
	 * @see it.velrotix.integration.utils.IntegrationNodeEditor#getDecorator()
	 */
	@Override
	public ParameterChooserDecorator getDecorator() {
		// Returns a new Calc decorator on every call, so every parameter chooser gets its own
		// instance.
		return new CalcDecorator();
	}

}
