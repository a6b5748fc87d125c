/*
 * Builds the Swing property editor for a JMag workflow node. initJHead creates the actions and
 * four property categories in a CategoryTable, loadData copies the node's fields into those
 * properties, and saveData writes them back. It must therefore run before either of them and
 * before propertyChange. The editor listens to the model file property, and each change
 * re-evaluates whether the edit action and both macro properties are enabled. The edit action
 * saves first, then builds a cscript command for a generated edit script in a fresh temp
 * directory. Editing and preferences are limited to Windows.
 */
package it.velrotix.integration.jmag.workflow.gui.swing;

import it.velrotix.integration.jmag.JMagUtils;
import it.velrotix.integration.jmag.workflow.JMagNode;
import it.velrotix.integration.jmag.workflow.library.JMagNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DoublePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class JMagGNodeEditor extends IntegrationNodeEditor<JMagNode> implements
        PropertyChangeListener {
    /**
     * CATEGORY_ADVANCED, CATEGORY_WORK_SPACE and CATEGORY_SCREEN_CAPTURE also serve as the keys
     * passed to collapseCategory in initJHead, so each must equal the title given to its Category.
     */
    private static final String CATEGORY_TITLE = JMagNodeManager.getString("jmag.label.category.title");

    private static final String CATEGORY_ADVANCED = JMagNodeManager.getString("jmag.label.category.advanced.title");

    private static final String CATEGORY_WORK_SPACE = JMagNodeManager.getString("jmag.label.work.space.title");

    private static final String CATEGORY_SCREEN_CAPTURE = JMagNodeManager.getString("jmag.label.screen.capture.title");

    private static final String HELP_PAGE = it.velrotix.integration.jmag.workflow.library.JMagNodeManager
            .getString("jmag.help");

    private static final String NAME_LABEL = JMagNodeManager.getString("jmag.label.name");

    private static final String MODEL_LABEL = JMagNodeManager.getString("jmag.label.model");

    private static final String MACRO_BEFORE_LABEL = JMagNodeManager.getString("jmag.label.macrobefore");

    private static final String MACRO_AFTER_LABEL = JMagNodeManager.getString("jmag.label.macroafter");

    private static final String TIMEOUT_LABEL = JMagNodeManager.getString("jmag.label.timeout");

    private static final String WARNING_LABEL = JMagNodeManager.getString("jmag.label.warningaserror");

    private static final String KILL_ON_EXIT_LABEL = JMagNodeManager.getString("jmag.label.killonexit");

    /**
     * Label for sleepSecondsProperty, a double property bounded from 0.0 to 10.0 in initJHead.
     */
    private static final String SLEEP_SECONDS = JMagNodeManager.getString("jmag.label.sleepmillis");

    private static final String PREFERENCES_LABEL = JMagNodeManager.getString("jmag.label.preferences");
    
    private static final String EDIT_LABEL = JMagNodeManager.getString("jmag.label.edit.model");
    
    private static final String JMAG_START_ERROR_LABEL = JMagNodeManager.getString("jmag.error.start");
    
    private static final String CANNOT_FIND_FILE_LABEL = JMagNodeManager.getString("jmag.intro.error.file.find");
    
    private static final String CHECK_SYSTEM_ENV_LABEL = JMagNodeManager.getString("jmag.intro.error.env.check");

    private static final String SAVERUN_LABEL = JMagNodeManager.getString("jmag.label.saverun");
    
    private static final String EDIT_DRIVER_LABEL = JMagNodeManager.getString("jmag.label.edit.driver");
    
    private static final String DRIVER_NOT_VALID_LABEL = JMagNodeManager.getString("jmag.error.jmag.driver.notvalid");
    
    private static final String ERROR_DIALOG_TITLE = JMagNodeManager.getString("jmag.label.error.dialog");
    
    private static final String SET_CWD = JMagNodeManager.getString("jmag.label.set.cwd");
    
    private static final String SET_ID = JMagNodeManager.getString("jmag.label.set.id");
    
    private static final String SET_USER = JMagNodeManager.getString("jmag.label.set.user");
    
    private static final String SET_PRJ = JMagNodeManager.getString("jmag.label.set.prj");
    
    private static final String TEST_CONFIG = JMagNodeManager.getString("jmag.label.test.config");
    
    private static final String EXPORT_BMP = JMagNodeManager.getString("jmag.label.export.bmp");
    
    private static final String EXPORT_PNG = JMagNodeManager.getString("jmag.label.export.png");
    
    private static final String EXPORT_JPG = JMagNodeManager.getString("jmag.label.export.jpg");

    /**
     * Created in initJHead. saveData calls stopEditing on it before reading any property, so a
     * value still being edited in the table is ended first.
     */
    private CategoryTable propertyPanel;

    private static final Icon ICON_PREF = JMagNodeManager.getIcon("jmag.icon.prefs.24");
    
    private static final Icon ICON_EDIT = JMagNodeManager.getIcon("jmag.icon.edit.24");
    
    private static final Icon ICON_EDIT_DRIVER = JMagNodeManager.getIcon("jmag.icon.edit.driver.24");
    
    private static final Icon ICON_TEST = JMagNodeManager.getIcon("jmag.icon.test.24");
    
    /**
     * Created by initActions. The edit action starts disabled and is updated only when
     * refreshActions evaluates isEditButtonEnabled.
     */
    private Action editModelAction;
    
    private Action testAction;

    private Action preferencesAction;
    
    private DriverPadDialog driverPadDialog;

    private BooleanProperty exportJPGProperty;
    
    private BooleanProperty exportPNGProperty;
    
    private BooleanProperty exportBMPProperty;   
    
    private BooleanProperty warningAsErrorProperty;
    
    private BooleanProperty killOnExitProperty;

    private BooleanProperty saveRunProperty;

    /**
     * initJHead replaces this with an instance keyed useGrid that defaults to true; that
     * replacement is the one placed in the advanced category, loaded and saved.
     */
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid",
            IntegrationNodeEditor.USE_GRID_LABEL);

    private IntPropertyImpl timeoutProperty;
    
    private DoublePropertyImpl sleepSecondsProperty;

    /**
     * Its value decides isEditButtonEnabled, and this editor is registered as its listener, so
     * every change re-runs the enable checks.
     */
    private NodeFileProperty modelProperty;

    /**
     * Both macro properties are enabled only while isEditButtonEnabled holds; propertyChange
     * updates them.
     */
    private NodeFileProperty macroBeforeProperty;

    private NodeFileProperty macroAfterProperty;

    private StringPropertyImpl nameProperty;

    private StringPropertyImpl descriptionProperty;

    /**
     * Names of the workspace variables, copied to and from the node's cwdVar, idVar, userVar and
     * prjVar.
     */
    private StringPropertyImpl cwdVarProperty;
    
    private StringPropertyImpl idVarProperty;
    
    private StringPropertyImpl userVarProperty;
    
    private StringPropertyImpl prjVarProperty;
    
    /**
     * Created on first use by getDecorator.
     */
    private JMagParameterChooser parChoDecorator;

    public String getTitle() {
        return CATEGORY_TITLE;
    }

    public JMagGNodeEditor() {
        super(HELP_PAGE);
    }

    /**
     * True only on Windows with a model file that is non-null, not a directory and readable. For
     * example, a directory or an unset model gives false, and so does any file on a non-Windows
     * system.
     */
    private boolean isEditButtonEnabled() { 
        if (!ShellEnvironment.isWindowsSystem()) {
            return false;
        }
        File file = modelProperty.getValue();
        return file == null ? false : (file.isDirectory()) ? false
                : file.canRead();
    }

    /**
     * The parameter chooser button follows the same rule as the edit button.
     */
    public boolean isParameterChooserButtonEnabled() {
        return isEditButtonEnabled();
    }

    public void refreshAfterIntrospection() {
    }

    /**
     * The first call creates the JMagParameterChooser; later calls return that same instance.
     */
    public ParameterChooserDecorator getDecorator() {
        if (parChoDecorator == null)
            parChoDecorator = new JMagParameterChooser();
        return parChoDecorator;
    }

    /**
     * configureEditor runs first. The same three action fields are then returned in the order edit
     * model, test, preferences.
     */
    public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor(workflowEditor, gnode);
        return new Action[] { editModelAction, testAction, preferencesAction };
    }



    /**
     * Runs from initJHead before modelProperty is created, so the edit action is disabled outright
     * rather than through isEditButtonEnabled, which would read a null modelProperty.
     */
    protected void initActions() {
        editModelAction = new EditModelAction();

        editModelAction.setEnabled(false);
        testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
        preferencesAction = new PreferencesAction(this, PREFERENCES_LABEL,
                JMagUtils.JMAG_LABEL, ICON_PREF);
        // The same Windows-only rule is applied again in refreshActions.
        if(ShellEnvironment.isWindowsSystem()){
        	preferencesAction.setEnabled(true);
        } else {
        	preferencesAction.setEnabled(false);
        }
    }

    /**
     * Called from loadData and propertyChange after the node or the model file changes, so the
     * edit action tracks the current model value.
     */
    @Override
    protected void refreshActions() {
        super.refreshActions();
        editModelAction.setEnabled(isEditButtonEnabled());
        if(ShellEnvironment.isWindowsSystem()){
        	preferencesAction.setEnabled(true);
        } else {
        	preferencesAction.setEnabled(false);
        }
    }

    /**
     * Registered only on modelProperty here. For example, choosing a readable project file on
     * Windows enables the edit action and both macro fields, and clearing it disables all three.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        refreshActions();
        macroAfterProperty.setEnabled(isEditButtonEnabled());
        macroBeforeProperty.setEnabled(isEditButtonEnabled());
    }

    @Override
    protected void initJHead() {
        super.initJHead();
        // UIComponent.constrain below places the panel with GridBagConstraints values, so the head
        // needs a GridBagLayout.
        getHead().setLayout(new GridBagLayout());

        // Must precede the addActionToToolbar calls at the end, which read these action fields.
        initActions();

        // All four categories share one path and are told apart by their titles.
        String[] path = { "jmagNode" };
        Category category = new Category(path, CATEGORY_TITLE);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);
        Category categoryScreenCapture = new Category(path, CATEGORY_SCREEN_CAPTURE);

        nameProperty = new StringPropertyImpl("name", NAME_LABEL);

        descriptionProperty = new StringPropertyImpl("description",DESCRIPTION_LABEL);
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

        // Accepts only the JMag project file format.
        modelProperty = new NodeFileProperty(this, "simulation", MODEL_LABEL);
        modelProperty.setAcceptedFormats(new FileFormat[] { JMagNodeManager.JMAG_JPROJ_FILE_FORMAT});
        modelProperty.addPropertyChangeListener(this);

        macroBeforeProperty = new NodeFileProperty(this, "macrobefore",
        													MACRO_BEFORE_LABEL,
        													true, true); 
        // Both macro properties accept JScript, VBScript and Python script formats.
        macroBeforeProperty.setAcceptedFormats(new FileFormat[] {
                                               JMagNodeManager.JSCRIPT_FORMAT,
                                               JMagNodeManager.VBSCRIPT_FORMAT,
                                               JMagNodeManager.PYTHONSCRIPT_FORMAT});

        macroAfterProperty = new NodeFileProperty(this, "macroafter",
        													MACRO_AFTER_LABEL,
        													true, true);
        macroAfterProperty.setAcceptedFormats(new FileFormat[] {
        									  JMagNodeManager.JSCRIPT_FORMAT,
        									  JMagNodeManager.VBSCRIPT_FORMAT,
        									  JMagNodeManager.PYTHONSCRIPT_FORMAT});
        
        // The timeout accepts any value from 0 up to Integer.MAX_VALUE.
        timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE,TIMEOUT_LABEL);

        useGridProperty = new BooleanPropertyImpl("useGrid",true,IntegrationNodeEditor.USE_GRID_LABEL);
        
        warningAsErrorProperty=new BooleanPropertyImpl("warningAsError", WARNING_LABEL);
        killOnExitProperty=new BooleanPropertyImpl("killOnExit",KILL_ON_EXIT_LABEL);
        saveRunProperty = new BooleanPropertyImpl("saveRun",true,SAVERUN_LABEL);
        // Defaults to 1.0, limited to the range 0.0 to 10.0.
        sleepSecondsProperty = new DoublePropertyImpl("sleepSeconds",1.0,0.0,10.0, SLEEP_SECONDS);
        
        cwdVarProperty = new StringPropertyImpl("cwdVar",SET_CWD);
        idVarProperty = new StringPropertyImpl("idVar",SET_ID);
        userVarProperty = new StringPropertyImpl("userVar",SET_USER);
        prjVarProperty = new StringPropertyImpl("prjVar",SET_PRJ);
        
        // All three screen-capture flags default to false until loadData sets them from the node.
        exportBMPProperty = new BooleanPropertyImpl("exportBMP",false,EXPORT_BMP);
        exportPNGProperty = new BooleanPropertyImpl("exportPNG",false,EXPORT_PNG);
        exportJPGProperty = new BooleanPropertyImpl("exportJPG",false,EXPORT_JPG);
        
        categoryWorkSpace.addProperty(cwdVarProperty);
        categoryWorkSpace.addProperty(idVarProperty);
        categoryWorkSpace.addProperty(userVarProperty);
        categoryWorkSpace.addProperty(prjVarProperty);

        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(modelProperty);
        categoryAdvanced.addProperty(macroBeforeProperty);
        categoryAdvanced.addProperty(macroAfterProperty);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(useGridProperty);
        categoryAdvanced.addProperty(warningAsErrorProperty);
        categoryAdvanced.addProperty(killOnExitProperty);
        categoryAdvanced.addProperty(saveRunProperty);
        categoryAdvanced.addProperty(sleepSecondsProperty);
        categoryScreenCapture.addProperty(exportBMPProperty);
        categoryScreenCapture.addProperty(exportJPGProperty);
        categoryScreenCapture.addProperty(exportPNGProperty);
        

        // The policy expands every category, and the three collapseCategory calls below then close
        // all but the general category.
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);
        propertyPanel.addCategory(categoryWorkSpace);
        propertyPanel.addCategory(categoryScreenCapture);
        propertyPanel.collapseCategory(CATEGORY_ADVANCED);
        propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);
        propertyPanel.collapseCategory(CATEGORY_SCREEN_CAPTURE);
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                8);

        // Toolbar order is edit model, parameter chooser, test, preferences.
        addActionToToolbar(editModelAction);
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(testAction);
        addActionToToolbar(preferencesAction);
        
    }

    

    /**
     * File-valued fields go through setValueFromURI because the node stores URIs. refreshActions
     * runs last so the edit action reflects the model just loaded.
     */
    @Override
    protected void loadData() {
        super.loadData();
        
        JMagNode node = getNode();
        
        nameProperty.setValue(node.getName());
        descriptionProperty.setValue(node.getDescription());
        modelProperty.setValueFromURI(node.getModelFile());
        macroBeforeProperty.setValueFromURI(node.getMacroBefore());
        macroAfterProperty.setValueFromURI(node.getMacroAfter());
        timeoutProperty.setValue(node.getTimeout());
        
        warningAsErrorProperty.setValue(node.isWarningAsError());
        killOnExitProperty.setValue(node.isKillOnExit());
        sleepSecondsProperty.setValue(node.getSleepSeconds());
        saveRunProperty.setValue(node.isSaveRun());
        useGridProperty.setValue(node.useGrid());
        
        cwdVarProperty.setValue(node.getCwdVar());
        idVarProperty.setValue(node.getIdVar());
        userVarProperty.setValue(node.getUserVar());
        prjVarProperty.setValue(node.getPrjVar());
        
        exportBMPProperty.setValue(node.isExportBMP());
        exportJPGProperty.setValue(node.isExportJPG());
        exportPNGProperty.setValue(node.isExportPNG());
        
        refreshActions();
    }
    
    @Override
    protected void saveData() throws WorkflowModelVetoException {
        // A WorkflowModelVetoException from the base class propagates before any node field is
        // changed.
        super.saveData();
        JMagNode node = getNode();
        propertyPanel.stopEditing();
        node.setName(nameProperty.getValue());
        node.setDescription(descriptionProperty.getValue());
        // File properties are written back as URIs, the form loadData reads from the node.
        node.setModelFile(modelProperty.getURI());
        node.setTimeout(timeoutProperty.getValue());
        node.setWarningAsError(warningAsErrorProperty.getValue());
        node.setKillOnExit(killOnExitProperty.getValue());
        node.setSaveRun(saveRunProperty.getValue());
        node.setSleepSeconds(sleepSecondsProperty.getValue());
        node.setUseGrid(useGridProperty.getValue());       
        URI macroBefore = macroBeforeProperty.getURI();
        URI macroAfter = macroAfterProperty.getURI();
        node.setMacroBefore(macroBefore);
        node.setMacroAfter(macroAfter);
        node.setCwdVar(cwdVarProperty.getValue());
        node.setIdVar(idVarProperty.getValue());
        node.setUserVar(userVarProperty.getValue());
        node.setPrjVar(prjVarProperty.getValue());
        node.setExportBMP(exportBMPProperty.getValue());
        node.setExportJPG(exportJPGProperty.getValue());
        node.setExportPNG(exportPNGProperty.getValue());
    }
    
    /**
     * Calls saveData first so the edit uses the model file currently shown, not the last saved
     * one. Any exception, including the Unix case and a missing executable, has its stack trace
     * printed and its toString shown in an error dialog.
     */
    public class EditModelAction extends AbstractAction {
            
            public EditModelAction() {
                super(EDIT_LABEL, ICON_EDIT);
            }
    
			public void actionPerformed(ActionEvent e) {
				try {
				    saveData();
                    editModel();
				} catch (Exception ex) {
				    ex.printStackTrace();
					JOptionPane.showMessageDialog(JMagGNodeEditor.this, ex.toString(),
							JMAG_START_ERROR_LABEL,	JOptionPane.ERROR_MESSAGE);
				}
			}
            
            /**
             * Creates a temp directory named from edit under the node's temp dir and makes it the
             * process working directory. setArg then fills in the command, and the builder is
             * handed to NativeProcess with two null arguments.
             */
            private void editModel() throws Exception {
                
                File editDir = IOUtils.createTempDir(getNode().getTempDir(),
                        "edit", true);
                
                ProcessBuilder pb = new ProcessBuilder();
                pb.directory(editDir);
                setArg(pb, editDir);
    
                new NativeProcess(pb, null, null);
            }
            
            /**
             * On Unix it throws a bare Exception, which the action shows through its toString.
             * Elsewhere, the JMag executable must exist and be readable before the edit script is
             * written.
             */
            protected void setArg(ProcessBuilder pb, File editDir)
            	throws Exception {
            	File model = modelProperty.getValue();
            	
            	if (ShellEnvironment.isUnixSystem()) {
            		throw new Exception();
                } else {
                	File exeFile = JMagUtils.getJMagEXEFile();
                	// The message names designer.exe and adds the environment-check hint on a
                	// second line.
                	if(exeFile == null || !exeFile.canRead())
                		throw new FileNotFoundException(
                		 		CANNOT_FIND_FILE_LABEL + " designer.exe"+"\n"
                          		+ CHECK_SYSTEM_ENV_LABEL);
                	
    		        // The edit script is written by the node preferences, which are given the
    		        // target file and the current model file.
    		        File scriptFile = new File(editDir, "editscript.js");
    		        JMagNodeManager.getNodePreferences()
    		        		.createJMagEditScriptFile(scriptFile, model);
    		        // ProcessBuilder.command() returns the builder's own list, so these adds build
    		        // the command cscript followed by the script's absolute path.
    		        pb.command().add(JMagUtils.CSCRIPT.getAbsolutePath());
    		        pb.command().add(scriptFile.getAbsolutePath());
                }
            }
    }   
}
