/*
 * Swing editor for a MathcadNode that shows the node's settings as properties in a collapsible
 * table and copies them to and from the node. initJHead builds every property and the table, and
 * loadData and saveData read and write those same fields, so both need initJHead to have run
 * first. saveData pushes each value back through the node's setters. A change listener on the
 * worksheet property enables the edit action only for a readable file on Windows. The edit action
 * saves the panel, copies two driver scripts from the classpath into a temporary directory and
 * starts a process there that opens the worksheet.
 */
package it.velrotix.integration.mathcad.workflow.gui.swing;

import it.velrotix.integration.mathcad.MathcadUtils;
import it.velrotix.integration.mathcad.workflow.MathcadNode;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.jobagent.integration.IntegrationServer;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The GUI for the editor of {@link MathcadNode}.
 */
public class MathcadGNodeEditor extends IntegrationNodeEditor<MathcadNode> implements PropertyChangeListener {

    private static final String NAME = MathcadNodeManager
            .getString("mathcad.label.name");

    /**
     * Passed to the superclass constructor, which receives it as the editor's help page.
     */
    private static final String HELP_PAGE = MathcadNodeManager.getString("mathcad.help");

    // errors
    private static final String CANNOT_FIND_DRIVER_LABEL = MathcadNodeManager
            .getString("mathcad.error.cannot.find.driver");

    /**
     * Used both as the editor title and, through CATEGORY, as the name of the main property
     * category.
     */
    private static final String TITLE = MathcadNodeManager
            .getString("mathcad.label.title");

    /** The advanced title of the editor. */
    private static final String ADVANCED_TITLE = MathcadNodeManager
            .getString("mathcad.label.adv.title");

    /** Label about worksheet file. */
    public static final String WORKSHEET = MathcadNodeManager
            .getString("mathcad.label.worksheet");

    /** Label about the timeout. */
    private static final String TIMEOUT = MathcadNodeManager
            .getString("mathcad.label.timeout");

    /** Label about store in current working directory. */
    private static final String STORE_IN_DIR = MathcadNodeManager
            .getString("mathcad.label.storeindir");

    /** Label about editing Mathcad. */
    private static final String EDIT_MATHCAD = MathcadNodeManager
            .getString("mathcad.label.edit");

    /** Label about setting the current working directory. */
    private static final String SET_CWD = MathcadNodeManager
            .getString("mathcad.label.set.cwd");

    /** Label about setting the process id. */
    private static final String SET_ID = MathcadNodeManager
            .getString("mathcad.label.set.id");

    /** Label about setting the user name. */
    private static final String SET_USER = MathcadNodeManager
            .getString("mathcad.label.set.user");

    /** Label about setting the project name. */
    private static final String SET_PRJ = MathcadNodeManager
            .getString("mathcad.label.set.prj");

    /** Category of worksheet variable properties. */
    private static final String CATEGORY_CELL_PROPS = MathcadNodeManager
            .getString("mathcad.label.variables");
    
    /** Label about the test.*/
    private static final String TEST_CONFIG = MathcadNodeManager
            .getString("mathcad.label.test.config");
    
    /** Icon for the test configuration.*/
    private static final Icon ICON_TEST = MathcadNodeManager
            .getIcon("mathcad.icon.test.24");

    public static final String MATHCAD = "MathcadFile";

    private static final Icon EDIT_ICON_24 = MathcadNodeManager.getIcon("mathcad.icon.edit.24");

    private static final Icon PREF_ICON_24 = MathcadNodeManager.getIcon("mathcad.icon.pref.24");

    private static final String MATHCAD_PREFERENCES_LABEL = MathcadNodeManager
             .getString("mathcad.prefs.label.mathcad");

    private static final String CATEGORY = TITLE;

    /**
     * collapseCategory looks categories up by these names, so each alias must stay equal to the
     * string given to the matching Category constructor.
     */
    private static final String CATEGORY_ADVANCED = ADVANCED_TITLE;
    
    /** The node name property. */
    private StringPropertyImpl nameProperty;

    /** The description property. */
    private StringPropertyImpl descriptionProperty;

    /** Worksheet file. */
    private NodeFileProperty worksheetProperty;

    /** Indicates that worksheet must be stored in working directory. */
    private BooleanPropertyImpl storeWorksheetProperty;

    /** Timeout. */
    private IntPropertyImpl timeoutProperty;

    /** Property for using grid. */
    private BooleanPropertyImpl useGridProperty;

    /** The working directory variable. */
    private StringPropertyImpl cwdVarProperty;

    /** The id variable. */
    private StringPropertyImpl idVarProperty;

     /** The user variable. */
    private StringPropertyImpl userVarProperty;

    /** The project variable. */
    private StringPropertyImpl prjVarProperty;

    /** The properties panel. */
    private CategoryTable propertyPanel;

    /** The edit worksheet action. */
    private Action editWorksheetAction;

    /** Preferences for this node. */
    private Action preferencesAction;

    /** Test action. */
    private Action testAction;


    /**
     * {@inheritDoc}
     */
    protected DataInputConnectorEditor createDataInputConnectorEditor() {
        // Gives the input connectors of this node the script-style data connector editor instead
        // of the default one.
        return new ScriptDataInputConnectorEditor();
    }

    /**
     * {@inheritDoc}
     */
    protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
        return new ScriptDataOutputConnectorEditor();
    }

    /**
     * Constructor.
     */
    public MathcadGNodeEditor() {
        super(HELP_PAGE);
        // Creates the action fields that initJHead adds to the toolbar and that propertyChange
        // updates, so they must exist before either runs.
        initActions();
    }

    public String getTitle() {
        return TITLE;
    }

    /**
     * Initialize actions.
     */
    protected void initActions() {
        // Starts disabled; propertyChange enables it once the worksheet property holds a readable
        // file.
        editWorksheetAction = new EditWorksheetAction();

        // can be enabled only if the worksheet file exists and it can be read
        editWorksheetAction.setEnabled(false);

        testAction = new IntegrationNodeEditor.TestAction(this, TEST_CONFIG,
                ICON_TEST);
        
        preferencesAction = new IntegrationNodeEditor.PreferencesAction(this, 
                MATHCAD_PREFERENCES_LABEL, MathcadUtils.MATHCAD_LABEL, PREF_ICON_24);

        // Mathcad preferences are offered only on Windows; elsewhere the action stays in the
        // toolbar but is greyed out.
        if (ShellEnvironment.isWindowsSystem()) {
            preferencesAction.setEnabled(true);
        } else {
            preferencesAction.setEnabled(false);
        }
    }

    /**
     * Rejects any non-Windows system first, then needs a worksheet that exists, is not a directory
     * and can be read; a null file gives false. It reads worksheetProperty, so it may only be
     * called after initJHead has created that property.
     */
    public boolean isEditWorksheetEnabled() {

        if (!ShellEnvironment.isWindowsSystem()) {
            return false;
        }

        File file = worksheetProperty.getValue();

        return file != null && file.exists() && !file.isDirectory()
                && file.canRead();
    }


    /**
     * Head construction.
     */
    @Override
    protected void initJHead() {
        super.initJHead();

        // properties panel
        final String[] path = new String[] { "mathcadNode" };

        // All three categories share one path and differ only by name, which is what
        // collapseCategory later matches on.
        Category category = new Category(path, CATEGORY);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryCells = new Category(path,
                CATEGORY_CELL_PROPS);

        // create properties
        nameProperty = new StringPropertyImpl("name", NAME);

        descriptionProperty = new StringPropertyImpl("description",
                DESCRIPTION_LABEL);

        worksheetProperty = new NodeFileProperty(this, "worksheet",
                 WORKSHEET);

        // Registers this editor so that picking another worksheet file re-evaluates whether the
        // edit action is enabled.
        worksheetProperty.addPropertyChangeListener(this);

        storeWorksheetProperty = new BooleanPropertyImpl("storeindir",
                STORE_IN_DIR);

        // Starts at 0 and accepts any value from 0 up to Integer.MAX_VALUE; negative values fall
        // outside this range.
        timeoutProperty = new IntPropertyImpl("timeout", 0, 0,
                Integer.MAX_VALUE, TIMEOUT);

        // Defaults to true, matching the node's own constructor, which always turns the grid on.
        useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);

        // set properties editors and renderers
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Limits the file chooser to these five Mathcad worksheet and template formats.
        worksheetProperty.setAcceptedFormats(new FileFormat[] {
                MathcadNodeManager.XMCD_FORMAT,
                MathcadNodeManager.XMCDZ_FORMAT,
                MathcadNodeManager.MCD_FORMAT,
                MathcadNodeManager.XMCT_FORMAT,
                MathcadNodeManager.MCT_FORMAT });

        // configure worksheet variable properties
        cwdVarProperty = new StringPropertyImpl("cwd", SET_CWD);
        // These property keys match the XML attribute names the node uses for the same values
        // (cwd, idvar, uservar, prjvar).
        idVarProperty = new StringPropertyImpl("idvar", SET_ID);
        userVarProperty = new StringPropertyImpl("uservar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);

        // add properties to categories
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(worksheetProperty);

        categoryAdvanced.addProperty(storeWorksheetProperty);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(useGridProperty);

        categoryCells.addProperty(cwdVarProperty);
        categoryCells.addProperty(idVarProperty);
        categoryCells.addProperty(userVarProperty);
        categoryCells.addProperty(prjVarProperty);

        propertyPanel = new CategoryTable();
        // Everything is expanded first, then the advanced and variable categories are collapsed by
        // name, so only the main category opens fully.
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);
        propertyPanel.addCategory(categoryCells);

        // collapse advanced properties by default
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_CELL_PROPS);

        // Places the table in row 1 of the head panel, stretched both ways with an 8 pixel inset.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

        // toolbar
        addActionToToolbar(editWorksheetAction);
        // Toolbar order is edit, preferences, test.
        addActionToToolbar(preferencesAction);
        addActionToToolbar(testAction);
    }

    /**
     * Handle action enablement when some properties change.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // refresh actions
        refreshActions();

        // Any event only refreshes the actions in general; the edit action is re-evaluated just
        // when the worksheet property's value changes.
        if ((evt.getSource() == worksheetProperty)
                && evt.getPropertyName().equals("value")) {
            editWorksheetAction.setEnabled(isEditWorksheetEnabled());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData() {
        super.loadData();

        MathcadNode node = getNode();

        nameProperty.setValue(node.getName());
        // The node keeps the worksheet as a URI while the property works with a File, so it is
        // converted here and back with getURI in saveData.
        worksheetProperty.setValueFromURI(node.getWorksheet());
        descriptionProperty.setValue(node.getDescription());
        storeWorksheetProperty.setValue(node.isStoreInDir());
        timeoutProperty.setValue(node.getTimeout());
        useGridProperty.setValue(node.useGrid());
        // A variable name the node holds as null is loaded into the field as null.
        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());

        // refresh actions enablement
        refreshActions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        super.saveData();

        MathcadNode node = getNode();

        // stop cell editing
        propertyPanel.stopEditing();

        // The stopEditing call just above commits any cell still being typed in, so the getValue
        // calls below read the edited text.
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // The node's setter also invalidates the node, so every save marks it for revalidation
        // even if the path is unchanged.
        node.setWorksheet(worksheetProperty.getURI());
        node.setStoreInDir(storeWorksheetProperty.getValue());
        node.setTimeout(timeoutProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());
        // The node's setters turn null or blank names into null, and null names are left out of
        // the XML. Clearing the cwd field therefore drops the attribute, and reading the node back
        // from XML restores APPL_PWD.
        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
    }

    /**
     * Needs a worksheet file in worksheetProperty; the action runs it only after saveData, and a
     * missing file throws here.
     */
    public void editWorksheet() throws Exception {

        // create the temporary edit directory and copy the launcher there
        File tempDir = IOUtils.createTempDir(
                getNode().getTempDir(), "edit", true);
        // Each driver is copied from the jar only when no readable copy already sits in the temp
        // directory, so an existing copy is reused.
        File cscriptLauncher = new File(tempDir, MathcadNode.CSCRIPT_LAUNCHER_FILE_NAME);
        if (!cscriptLauncher.canRead()) {
            IOUtils.asciiFileFromInputStream(getClass().getClassLoader()
                    .getResourceAsStream(
                            MathcadNode.CSCRIPT_LAUNCHER_DRIVER),
                    cscriptLauncher);
        }
        // create driver on temp directory
        File openWorksheetDriver = new File(tempDir, MathcadNode.OPEN_WORKSHEET_FILE_NAME);
        if (!openWorksheetDriver.canRead()) {
            IOUtils.asciiFileFromInputStream(getClass().getClassLoader()
                    .getResourceAsStream(
                            MathcadNode.OPEN_WORKSHEET_DRIVER),
                    openWorksheetDriver);
        }
        // The VBScript is marked executable even though it is passed to the launcher as an
        // argument.
        openWorksheetDriver.setExecutable(true);
        // The command is the launcher, then the script, the worksheet path and the stdout and
        // stderr file paths, all as arguments, run with the temp directory as working directory.
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(tempDir);

        // cscript must then call the vbs file attached in the jar and
        // include the full path of the worksheet.
        pb.command().add(cscriptLauncher.getAbsolutePath());
        pb.command().add(openWorksheetDriver.getAbsolutePath());
        pb.command().add(worksheetProperty.getValue().getAbsolutePath());
        // add redirections
        pb.command().add(
                new File(tempDir, IntegrationServer.STDOUT_FILENAME) 
                .getAbsolutePath());
        pb.command().add(
                new File(tempDir, IntegrationServer.STDERR_FILENAME)
                .getAbsolutePath());
        new NativeProcess(pb, null, null);
    }

    /**
     * Action to edit the worksheet.
     */
    private class EditWorksheetAction extends AbstractAction {

        public EditWorksheetAction() {

            // Uses the edit label and 24 pixel edit icon for the toolbar button.
            super(MathcadGNodeEditor.EDIT_MATHCAD, EDIT_ICON_24);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent evt) {

            try {

                // Saving first writes the panel values into the node before the worksheet is
                // opened. A WorkflowModelVetoException from saveData falls into the same catch.
                saveData();
                editWorksheet();
            } catch (Exception ex) {
                // Every failure, including a veto from saveData or a missing worksheet, is shown
                // as its exception text under the cannot-find-driver title.
                JOptionPane
                        .showMessageDialog(
                                MathcadGNodeEditor.this,
                                ex.toString(),
                                MathcadGNodeEditor.CANNOT_FIND_DRIVER_LABEL,
                                JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void refreshAfterIntrospection() {
    }

    /**
     * This editor supplies no parameter chooser decorator.
     */
    public ParameterChooserDecorator getDecorator() {
        return null;
    }
}
