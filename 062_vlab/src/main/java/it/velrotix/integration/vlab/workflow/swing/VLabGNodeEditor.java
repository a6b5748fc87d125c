/*
 * Builds the Swing configuration panel for a VLabNode and moves its settings between the node and
 * the panel. The head holds a category table of properties (name, description, analysis and macro
 * files, relative flag, timeout, workspace variables, export flags) under a toolbar of actions.
 * The center is a split pane with process and data connector editors for inputs on the left and
 * outputs on the right. initJHead must run first because it creates every property and action.
 * After that, loadData copies node values into the properties and saveData writes them back and
 * commits the connector editors. Changes to the analysis file decide whether the edit-analysis
 * action, the connector accessories and the export flags are usable.
 */
package it.velrotix.integration.vlab.workflow.swing;

import it.velrotix.integration.vlab.VLabUtils;
import it.velrotix.integration.vlab.props.VLabDataInputConnectorEditor;
import it.velrotix.integration.vlab.props.VLabDataOutputConnectorEditor;
import it.velrotix.integration.vlab.props.VLabParameterRenderer;
import it.velrotix.integration.vlab.workflow.VLabNode;
import it.velrotix.integration.vlab.workflow.library.VLabNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ProcessInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessOutputConnectorEditor;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.MultipleProperty;
import it.velrotix.util.props.StringProperty;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Registered only on analysisProperty, so its propertyChange callback reacts to changes of the
 * chosen analysis file.
 */
public class VLabGNodeEditor extends DefaultNodeConfigurationEditor<VLabNode> implements PropertyChangeListener {
    
    /**
     * All labels are read once through VLabNodeManager.getString when the class loads, so a change
     * of the resource strings shows only in newly loaded classes.
     */
    private static final String NAME_LABEL = VLabNodeManager.getString( "vlab.label.name");
    private static final String ANALYSIS_FILE_LABEL = VLabNodeManager.getString( "vlab.label.analysis.file");
    private static final String MACRO_LABEL = VLabNodeManager.getString( "vlab.label.macro.file");

    private static final String EDIT_ANALYSIS_LABEL = VLabNodeManager.getString( "vlab.label.edit.analysis");

   

    /**
     * Passed to the superclass constructor as the help page of this editor.
     */
    private static final String HELP_PAGE = VLabNodeManager.getString("vlab.help");
    
    private static final String EXPORT_CGR_LABEL = VLabNodeManager.getString( "vlab.label.export.cgr");
    private static final String EXPORT_CGM_LABEL = VLabNodeManager.getString( "vlab.label.export.cgm");
    private static final String EXPORT_EMF_LABEL = VLabNodeManager.getString( "vlab.label.export.emf");
    private static final String EXPORT_TIFF_LABEL = VLabNodeManager.getString( "vlab.label.export.tiff");
    private static final String EXPORT_TIFF_GS_LABEL = VLabNodeManager.getString( "vlab.label.export.tiffgs");
    private static final String EXPORT_BMP_LABEL = VLabNodeManager.getString( "vlab.label.export.bmp");
    private static final String EXPORT_JPEG_LABEL = VLabNodeManager.getString( "vlab.label.export.jpeg");
    
    private static final String CATEGORY_EXPORT_LABEL = VLabNodeManager.getString("vlab.label.export.title");
      
    private static final String TIMEOUT_LABEL = VLabNodeManager.getString( "vlab.label.timeout");
    private static final String VLAB_START_ERROR_LABEL = VLabNodeManager.getString( "vlab.error.start");
    
    private static final String EDIT_DRIVER_LABEL = VLabNodeManager.getString( "vlab.label.edit.driver");
    private static final String DRIVER_EDITOR_TITLE = VLabNodeManager.getString( "vlab.label.driver.editor.title");

    
    private static final String DRIVER_NOT_VALID_LABEL = VLabNodeManager.getString( "vlab.error.vlab.driver.notvalid");
    private static final String CANNOT_CREATE_DRIVER_LABEL = VLabNodeManager.getString( "vlab.error.create.driver");
    
    private final static String VLAB_LABEL = VLabNodeManager.getString("vlab.label.preferences");
    
    private static final String ERROR_DIALOG_TITLE = VLabNodeManager.getString("vlab.label.error.dialog");
    
    private static final String TITLE = VLabNodeManager.getString("vlab.label.title");
    
    /**
     * The category titles also serve as the keys given to CategoryTable.collapseCategory in
     * initJHead, so each title must stay identical to the one passed to its Category constructor.
     */
    private static final String CATEGORY_ADVANCED = VLabNodeManager.getString("vlab.label.advanced.title");
    private static final String CATEGORY_WORK_SPACE = VLabNodeManager.getString("vlab.label.work.space.title");

    private static final String SEVERAL_MINUTES_LABEL = VLabNodeManager.getString("vlab.label.several.minutes");

    private static final String CONTINUE_LABEL = VLabNodeManager.getString("vlab.label.continue");

    private static final String WARNING_LABEL = VLabNodeManager.getString("vlab.label.warning");
    
    private static final String RELATIVE_LABEL = VLabNodeManager.getString("vlab.label.analysis.relative");
    
    private static final String SET_CWD = VLabNodeManager.getString("vlab.label.set.cwd");
    private static final String SET_ID = VLabNodeManager.getString("vlab.label.set.id");
    private static final String SET_USER = VLabNodeManager.getString("vlab.label.set.user");
    private static final String SET_PRJ = VLabNodeManager.getString("vlab.label.set.prj");
    
    public static final Icon ICON_EDIT_MODEL = VLabNodeManager.getIcon("vlab.icon.edit.model.24"); //NOI18N
    public static final Icon ICON_EDIT_DRIVER = VLabNodeManager.getIcon("vlab.icon.edit.driver.24"); //NOI18N
    public static final Icon ICON_PREF = VLabNodeManager.getIcon("vlab.icon.pref.24"); //NOI18N
    
    /**
     * Every property is created in initJHead and stays null until then; loadData, saveData,
     * propertyChange and the cell editor all depend on that method having run.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private FilePropertyImpl analysisProperty;
    private FilePropertyImpl macroProperty;
    private BooleanPropertyImpl relativeProperty;
    private IntPropertyImpl timeoutProperty;
    
    private StringPropertyImpl cwdVarProperty;
    private StringPropertyImpl idVarProperty;
    private StringPropertyImpl userVarProperty;
    private StringPropertyImpl prjVarProperty;
    
    /**
     * Declared through the BooleanProperty interface, which is enough here because the code only
     * calls setValue, setEnabled and getValue on them.
     */
    private BooleanProperty exportCGRProperty;
    private BooleanProperty exportCGMProperty;
    private BooleanProperty exportEMFProperty;
    private BooleanProperty exportTIFFProperty;
    private BooleanProperty exportTIFFGSProperty;
    private BooleanProperty exportBMPProperty;
    private BooleanProperty exportJPEGProperty;
    
    /**
     * Kept as a field so saveData and the parameter cell editor can call stopEditing on it and
     * commit a cell still being edited.
     */
    private CategoryTable propertyPanel;

    
    /**
     * Each data connector editor gets its own parameter cell editor; the boolean becomes isInput
     * and is passed to the chooser, so inputs and outputs list different parameters.
     */
    private final VLabDataInputConnectorEditor dataInputConnectorEditor = new VLabDataInputConnectorEditor(new VLabParameterEditor(true));
    private final VLabDataOutputConnectorEditor dataOutputConnectorEditor = new VLabDataOutputConnectorEditor(new VLabParameterEditor(false));
    private final ProcessInputConnectorEditor processInputConnectorEditor = new ProcessInputConnectorEditor();
    private final ProcessOutputConnectorEditor processOutputConnectorEditor = new ProcessOutputConnectorEditor();

    /**
     * Created in initActions; the toolbar buttons and getActions share these same instances, so
     * enabling one also updates its button.
     */
    private Action editAnalysisAction;
    private Action preferencesAction;
    private Action editDriverAction;

    /**
     * Created on the first driver edit and reused afterwards; its title, charset and line
     * termination come from the node as it was at that moment.
     */
    private DriverPadDialog driverPadDialog;    
    
  
    
    /**
     * Hands the help page key to DefaultNodeConfigurationEditor; all panels are built later by the
     * init hooks.
     */
    public VLabGNodeEditor() {
        super(HELP_PAGE);
    }
    
    private VLabNode getVLabNode() {
        return getNode();
    }
    
    public String getTitle() {
        return TITLE;
    }
    
    /**
     * Edit-analysis starts disabled and is turned on only by refreshActions once a readable
     * analysis file is set; the driver and preferences actions do not depend on the file.
     */
    protected void initActions() {
        editAnalysisAction = new EditAnalysisAction();
        editAnalysisAction.setEnabled(false);
        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled(true);
        preferencesAction = new PreferencesAction();
        preferencesAction.setEnabled(true);
    }
    
    /**
     * Called from propertyChange, so the action follows each change of the analysis file.
     */
    protected void refreshActions() {
        editAnalysisAction.setEnabled(isEditPartButtonEnabled() );
    }
        
    
    
    /**
     * True only for a file that is non-null, exists, is not a directory and can be read, e.g. a
     * missing path or a folder gives false. The file system is checked on every call, so the
     * result can change between calls.
     */
    private boolean isEditPartButtonEnabled() {
        File file = analysisProperty.getValue();
        return file!=null && file.exists() && !file.isDirectory() && file.canRead();
    }
    
    /**
     * When the analysis file is not usable, all seven export flags are set to false and disabled,
     * so a following saveData stores false for each of them. When it becomes usable again the
     * flags are only re-enabled, not given back their old values.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        refreshActions();
        dataInputConnectorEditor.setAccessoriesEnabled( isEditPartButtonEnabled() );
        dataOutputConnectorEditor.setAccessoriesEnabled( isEditPartButtonEnabled() );
        
        if  ( !isEditPartButtonEnabled() ){
            exportCGRProperty.setValue(false);
            exportBMPProperty.setValue(false);
            exportCGMProperty.setValue(false);
            exportEMFProperty.setValue(false);
            exportJPEGProperty.setValue(false);
            exportTIFFGSProperty.setValue(false);
            exportTIFFProperty.setValue(false);
            
            exportCGRProperty.setEnabled(false);
            exportBMPProperty.setEnabled(false);
            exportCGMProperty.setEnabled(false);
            exportEMFProperty.setEnabled(false);
            exportJPEGProperty.setEnabled(false);
            exportTIFFGSProperty.setEnabled(false);
            exportTIFFProperty.setEnabled(false);          

        }else{
            // Re-enabling happens only for a "value" event coming from analysisProperty, the
            // single source this listener is registered on in initJHead.
            if (evt.getSource() == analysisProperty) {
                if (evt.getPropertyName() == "value"){        
                    exportCGRProperty.setEnabled(true);
                    exportBMPProperty.setEnabled(true);
                    exportCGMProperty.setEnabled(true);
                    exportEMFProperty.setEnabled(true);
                    exportJPEGProperty.setEnabled(true);
                    exportTIFFGSProperty.setEnabled(true);
                    exportTIFFProperty.setEnabled(true);     
                }
            }
        }
    }
    
    /**
     * initActions runs before the toolbar is built because the JButton constructors below need
     * non-null actions.
     */
    @Override
    protected void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());
        initActions();

        // All four categories share the same path and differ only in their titles.
        final String[] path = new String[]{ "vlabNode"};
        Category category = new Category(path, TITLE);
        Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
        Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);
        Category categoryExport = new Category(path, CATEGORY_EXPORT_LABEL);
        
        nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
        analysisProperty = new FilePropertyImpl("analysis", true, ANALYSIS_FILE_LABEL);
        // If setting the analysis file in loadData notifies this listener, propertyChange runs
        // before the export flags are loaded. The flags then end up with the node's stored values
        // even where propertyChange has just disabled them.
        analysisProperty.addPropertyChangeListener(this);
        macroProperty = new FilePropertyImpl("macro", true, MACRO_LABEL);
        relativeProperty = new BooleanPropertyImpl("relative", RELATIVE_LABEL);
        // Integer property with default 0, limited to the range 0 to Integer.MAX_VALUE.
        timeoutProperty = new IntPropertyImpl("timeout", 0, 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        exportCGRProperty = new BooleanPropertyImpl("exportCGR", EXPORT_CGR_LABEL);
        exportCGMProperty = new BooleanPropertyImpl("exportCGM", EXPORT_CGM_LABEL);
        exportEMFProperty = new BooleanPropertyImpl("exportEMF", EXPORT_EMF_LABEL);
        exportTIFFProperty = new BooleanPropertyImpl("exportTIFF", EXPORT_TIFF_LABEL);
        exportTIFFGSProperty = new BooleanPropertyImpl("exportTIFFGS", EXPORT_TIFF_GS_LABEL);
        exportBMPProperty = new BooleanPropertyImpl("exportBMP", EXPORT_BMP_LABEL);
        exportJPEGProperty = new BooleanPropertyImpl("exportJPEG", EXPORT_JPEG_LABEL);        
        
        // The description gets a text editor and text renderer in place of the single-line default
        // of StringPropertyImpl.
        descriptionProperty.setEditor(new TextPropertyEditor());
        descriptionProperty.setRenderer( StringPropertyImpl.getTextRenderer());
             
        
        // Limits the file choosers: the analysis file accepts one VLabNodeManager format and the
        // macro accepts two script formats.
        analysisProperty.setAcceptedFormats(new FileFormat[]{VLabNodeManager.CATANALYSIS_FORMAT});
        macroProperty.setAcceptedFormats(new FileFormat[]{VLabNodeManager.CATMACRO_VBS_SCRIPT, VLabNodeManager.CATMACRO_SCRIPT});
        
        category.addProperty(nameProperty);
        category.addProperty(descriptionProperty);
        category.addProperty(analysisProperty);
        category.addProperty(macroProperty);
        category.addProperty(relativeProperty);
       
        
        categoryAdvanced.addProperty(timeoutProperty);
        

        cwdVarProperty = new StringPropertyImpl("cwdVar", SET_CWD);
        idVarProperty = new StringPropertyImpl("idVar", SET_ID);
        userVarProperty = new StringPropertyImpl("userVar", SET_USER);
        prjVarProperty = new StringPropertyImpl("prjVar", SET_PRJ);
        
        categoryWorkSpace.addProperty(cwdVarProperty);
        categoryWorkSpace.addProperty(idVarProperty);
        categoryWorkSpace.addProperty(userVarProperty);
        categoryWorkSpace.addProperty(prjVarProperty);
        
        categoryExport.addProperty(exportCGRProperty);
        categoryExport.addProperty(exportCGMProperty);
        categoryExport.addProperty(exportEMFProperty);
        categoryExport.addProperty(exportTIFFProperty);
        categoryExport.addProperty(exportTIFFGSProperty);
        categoryExport.addProperty(exportBMPProperty);
        categoryExport.addProperty(exportJPEGProperty);
        
        // Expanding everything and then collapsing three categories by title leaves only the main
        // category open at first.
        propertyPanel = new CategoryTable();
        propertyPanel.setExpansionPolicy( CategoryTable.ExpansionPolicy.EXPAND_ALL);
        
        propertyPanel.addCategory(category);
        propertyPanel.addCategory(categoryAdvanced);
        propertyPanel.addCategory(categoryWorkSpace);
        propertyPanel.addCategory(categoryExport);
        
        propertyPanel.collapseCategory( CATEGORY_ADVANCED);
        propertyPanel.collapseCategory( CATEGORY_EXPORT_LABEL);
        propertyPanel.collapseCategory( CATEGORY_WORK_SPACE);
        

        // The table sits in grid cell (0,1), fills both directions with weight 1 and has an
        // 8-pixel inset, so it takes all spare room in the head.
        UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);
        
        
        // A left-aligned button row with a one-pixel bottom line in the look-and-feel shadow
        // colour to separate it from the table.
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));

        JButton editPartButton = new JButton(editAnalysisAction);
        toolbar.add(editPartButton);
 
        JButton editDriverButton= new JButton(editDriverAction);
        toolbar.add(editDriverButton);
        
        
        // The preferences button is left out on Unix systems, but getActions still returns the
        // preferences action on every platform.
        if (!ShellEnvironment.isUnixSystem()){
            JButton preferencesButton= new JButton(preferencesAction);
            toolbar.add(preferencesButton);
        }
        
        
        // Added to the editor itself at NORTH, not to the head panel.
        add(toolbar, BorderLayout.NORTH);
    }
    
    /**
     * In each column the connector editors stay at the top because the glue in the last row has
     * vertical weight 1 and takes the extra height. A resize weight of 0.5 shares extra width
     * evenly between the two scroll panes.
     */
    @Override
    protected void initJPanelCenter() {
        super.initJPanelCenter();
        JPanel leftPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(leftPanel, processInputConnectorEditor, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(leftPanel, dataInputConnectorEditor, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(leftPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);
        JPanel rightPanel = new JPanel(new GridBagLayout());
        UIComponent.constrain(rightPanel, processOutputConnectorEditor, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(rightPanel, dataOutputConnectorEditor, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
        UIComponent.constrain(rightPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);
        JScrollPane left = new JScrollPane(leftPanel);
        JScrollPane right = new JScrollPane(rightPanel);
        left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
        right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));
        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        centerSplit.setDividerLocation(0.5);
        centerSplit.setResizeWeight(0.5);
        getCenter().add(centerSplit);
    }
    
    /**
     * The connector editors are bound to the node first, then the property values are copied in,
     * and last the accessories are enabled from the loaded analysis file. This last step is needed
     * because a load that leaves the file unchanged may fire no change event.
     */
    protected void loadData() {
        dataInputConnectorEditor.setApplicationNode(getVLabNode());
        dataOutputConnectorEditor.setApplicationNode( getVLabNode());
        processInputConnectorEditor.setApplicationNode( getVLabNode());
        processOutputConnectorEditor.setApplicationNode( getVLabNode());
        
        nameProperty.setValue(getVLabNode().getName());
        analysisProperty.setValue( getVLabNode().getAnalysisFile());
        
        descriptionProperty.setValue( getVLabNode().getDescription());
        macroProperty.setValue(getVLabNode().getMacroFile());
        relativeProperty.setValue(getVLabNode().isRelative());
        
        timeoutProperty.setValue(getVLabNode().getTimeout());
        cwdVarProperty.setValue(getVLabNode().getCwdVar());
        idVarProperty.setValue(getVLabNode().getIdVar());
        userVarProperty.setValue(getVLabNode().getUserVar());
        prjVarProperty.setValue(getVLabNode().getPrjVar());

        exportCGRProperty.setValue(getVLabNode().isExportCGR());
        exportCGMProperty.setValue(getVLabNode().isExportCGM());
        exportEMFProperty.setValue(getVLabNode().isExportEMF());
        exportTIFFProperty.setValue(getVLabNode().isExportTIFF());
        exportTIFFGSProperty.setValue(getVLabNode().isExportTIFFGS());
        exportBMPProperty.setValue(getVLabNode().isExportBMP());
        exportJPEGProperty.setValue(getVLabNode().isExportJPEG());        
        
        dataInputConnectorEditor.setAccessoriesEnabled( isEditPartButtonEnabled() );
        dataOutputConnectorEditor.setAccessoriesEnabled(isEditPartButtonEnabled() );
    }
    
    /**
     * stopEditing comes first so a value still being typed in the table is committed to its
     * property; without it the last edit would be lost. The connector editors then commit their
     * own tables through updateModel after the node fields are set.
     */
    protected void saveData() throws WorkflowModelVetoException {
        propertyPanel.stopEditing();

        getVLabNode().setName(nameProperty.getValue());
        getVLabNode().setDescription(descriptionProperty.getValue());
        getVLabNode().setAnalysisFile(analysisProperty.getValue());
        getVLabNode().setMacroFile(macroProperty.getValue());
        getVLabNode().setRelative(relativeProperty.getValue());
               
        getVLabNode().setCwdVar(cwdVarProperty.getValue());
        getVLabNode().setIdVar(idVarProperty.getValue());
        getVLabNode().setUserVar(userVarProperty.getValue());
        getVLabNode().setPrjVar(prjVarProperty.getValue());
        getVLabNode().setTimeout(timeoutProperty.getValue());
        
        getVLabNode().setExportCGR(exportCGRProperty.getValue());
        getVLabNode().setExportCGM(exportCGMProperty.getValue());
        getVLabNode().setExportEMF(exportEMFProperty.getValue());
        getVLabNode().setExportTIFF(exportTIFFProperty.getValue());
        getVLabNode().setExportTIFFGS(exportTIFFGSProperty.getValue());
        getVLabNode().setExportBMP(exportBMPProperty.getValue());
        getVLabNode().setExportJPEG(exportJPEGProperty.getValue());
        
        dataInputConnectorEditor.updateModel();
        dataOutputConnectorEditor.updateModel();
        processInputConnectorEditor.updateModel();
        processOutputConnectorEditor.updateModel();
    }
    
    /**
     * Copies the bundled resource to driverFile only when that file does not exist yet, so an
     * existing file is never overwritten. A copy failure is rethrown with the target path added,
     * and the file must be readable at the end. It is synchronized on the editor so the two
     * actions that call it do not copy at the same time.
     */
    private synchronized void getDriver(final File driverFile, final String resourceLabel) throws IOException{
        try{

            if (!driverFile.exists()) {
                // The resource is loaded by resourceLabel through this class's class loader and
                // written as an ASCII file.
                IOUtils.asciiFileFromInputStream( this.getClass().getClassLoader().getResourceAsStream(resourceLabel), driverFile);  // NOI18N
            }
        }catch(IOException ex){
            throw new IOException(CANNOT_CREATE_DRIVER_LABEL + ": " + driverFile, ex);
        }
        if (driverFile == null || !driverFile.canRead()) {
            throw new IOException(DRIVER_NOT_VALID_LABEL);
        }
    }

    
    /**
     * Saves the node, asks for confirmation in a yes/no warning dialog, and then starts the
     * external edit process for the analysis file.
     */
    private class EditAnalysisAction extends AbstractAction {
        
        public EditAnalysisAction() {
            super(EDIT_ANALYSIS_LABEL, ICON_EDIT_MODEL);
        }
        
        public void actionPerformed(ActionEvent evt) {
            try {
                // Saving first means the node, including its analysis file, matches what is shown
                // before anything is launched. Any exception, including a veto from saveData, is
                // shown in a dialog and printed.
                saveData();
                String warningMsg = SEVERAL_MINUTES_LABEL +"\n"+CONTINUE_LABEL;
                int result = JOptionPane.showConfirmDialog(VLabGNodeEditor.this, warningMsg,WARNING_LABEL, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if (result == JOptionPane.YES_OPTION) {
                    editAnalysis();
                }
            }  catch (Exception ex) {
                SwingUtils.showExceptionMessage(VLabGNodeEditor.this, ex, VLAB_START_ERROR_LABEL);
                ex.printStackTrace();
            }
        }
    

        /**
         * Each run gets a fresh temp directory named with "edit" under the node's temp dir and
         * uses it as the process working directory. A readable vlabdriver.bat in the user data dir
         * is preferred; otherwise the bundled driver is copied into the temp dir.
         */
        private void editAnalysis() throws Exception {

                ProcessBuilder pb = new ProcessBuilder();
                
                File tempDir = IOUtils.createTempDir( getVLabNode().getTempDir(), "edit", true);
                
                pb.directory( tempDir);
                
                
                final String driverName = "vlabdriver.bat";
                
                File driverFile = new File( getVLabNode().getUsrDataDir(), driverName);
                
                if ( !driverFile.canRead()){
                    driverFile = new File( tempDir, driverName);
                    getDriver(driverFile,VLabNode.DRIVER_FILE_LABEL);
                }
                
                // Passing null as the macro starts the analysis without any macro. The process is
                // started and not waited on here.
                VLabUtils.setProcess(pb,analysisProperty.getValue(),null,driverFile); //NO MACRO        
                pb.start(); // Start the process
            
        }
    }
    
    /**
     * configureEditor runs first so the returned actions act on the given gnode's node. The
     * returned array always holds all three actions, even on Unix where the toolbar leaves out
     * preferences.
     */
    public Action[] getActions(it.velrotix.workflow.gui.swing.WorkflowEditor workflowEditor, GNode gnode) {
        configureEditor( workflowEditor, gnode);
        return new Action[]{editAnalysisAction,editDriverAction, preferencesAction};
    }
    
    
     /**
      * Opens the per-user driver file in a text dialog and saves, discards or deletes it depending
      * on how the dialog is closed.
      */
     private class EditDriverAction extends AbstractAction {
        
        public EditDriverAction() {
            super( EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }
        
        public void actionPerformed(ActionEvent evt) {
            try {
                // saveData runs before the dialog is built, so the title shows the node name as
                // just saved.
                saveData();
                if ( driverPadDialog == null){

                    VLabNode node = getVLabNode();
                    driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE+node.getName(), node.getCharset(), node.getTermination());
                    
                }
                
                editDriver(SwingUtils.actionEventInvoker(evt));
                
            }  catch ( OutOfMemoryError ex) {
                // Only an OutOfMemoryError reaches the user as a message dialog; every other
                // Throwable is only logged.
                JOptionPane.showMessageDialog( SwingUtils.actionEventInvoker(evt) , ex.toString(), ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
            } catch(Throwable ex) {
                Logger.getLogger(getClass().getName()).log( Level.SEVERE, "Error editing driver", ex);
            }
        }
        
        /**
         * Opens a dialog to edit the VLab driver file
         */
        
        protected void editDriver(Component parent) throws OutOfMemoryError, Throwable {
            // existsCustom is recorded before getDriver may create the file. On cancel (2), a
            // driver copied just for this session is deleted again, while one that existed before
            // is kept. Reset (3) deletes the custom file, so a later edit-analysis finds it
            // unreadable and uses a fresh bundled copy. Save (1) writes the file and stores the
            // chosen charset name and line separator on the node.
            final VLabNode node = getVLabNode();

            File customDriverFile = new File(node.getUsrDataDir(), "vlabdriver.bat");
            boolean existsCustom = customDriverFile.canRead();
            
            getDriver( customDriverFile,VLabNode.DRIVER_FILE_LABEL);
            
            // Charset.forName throws for an unknown charset name; actionPerformed catches this as
            // a Throwable and logs it.
            driverPadDialog.openFile(parent, customDriverFile, Charset.forName(node.getCharset()));

            // 1 = save, 2 = cancel, 3 = reset
            int result = driverPadDialog.showDialog(parent);
            if ( result == 1) {
                driverPadDialog.saveFile(parent, customDriverFile, driverPadDialog.getCharset(), driverPadDialog.getLineSeparator());
                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }
            
            if ( result == 2 && !existsCustom) {
                customDriverFile.delete();
            }
            
            if ( result == 3 && customDriverFile.exists()) {
                customDriverFile.delete();
            }
            
        }
    }
    
     /**
      * Opens page 3 of the workflow editor's preferences dialog under VLabUtils.VLAB_LABEL, and
      * does nothing when there is no workflow editor or preferences dialog.
      */
     private class PreferencesAction extends AbstractAction{

        public PreferencesAction() {
            super( VLAB_LABEL, ICON_PREF);
        }   
         
        @SuppressWarnings("unchecked")
        @Override
        public void actionPerformed(ActionEvent e) {
            WorkflowEditor wfEditor = getWorkflowEditor();
            if ( wfEditor != null && wfEditor.getPreferencesDialog() != null){
                OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
                dialog.selectPage( 3, VLabUtils.VLAB_LABEL, SwingUtils.actionEventInvoker(e));
            }
        }
     }
    
    
    
    /**
     * A table cell editor for parameter names, shown as a read-only text field with a search
     * button. A value can only be chosen through the VLabParameterChooser, which lists parameters
     * for the current analysis file.
     */
    public class VLabParameterEditor extends AbstractCellEditor implements ActionListener, TableCellEditor {
        

        private final JPanel component;
        private final JTextField textField;
        private StringProperty prop;

        /**
         * Created on first use with the editor it was first opened from as parent, then reused.
         */
        private VLabParameterChooser introspectionDialog;  // lazy
        
        private final boolean isInput;
        
        public VLabParameterEditor(boolean isInput){
            this.isInput = isInput;
            textField = new JTextField();
            // Not editable, so the text comes only from the edited property or from the chooser.
            textField.setEditable(false);
            
            textField.setBorder(BorderFactory.createEmptyBorder());
            // Uses the enclosing editor's background at construction time so the cell blends in.
            textField.setBackground( getBackground());
            

            JButton button = new JButton( SwingUtils.ICON_SEARCH_SMALL);
            button.addActionListener(this);
            button.setFocusable(false);
            button.setBorder( BorderFactory.createEmptyBorder());
            button.setContentAreaFilled(false);
            button.setOpaque( false);
            
            // Repaints after each validation, so the layout change marked by invalidate in
            // getTableCellEditorComponent becomes visible.
            component = new JPanel() {
                
                @Override
                public void validate() {
                    super.validate();
                    repaint();
                }
            };
            component.setBackground( getBackground());
            component.setLayout( new GridBagLayout());
            component.add( textField,  new GridBagConstraints( 0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
            component.add( button,  new GridBagConstraints( 1,0,1,1,0,1,GridBagConstraints.CENTER,GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0), 2, 0));
        }
       
        public void actionPerformed(ActionEvent e) {

            VLabNode node = getVLabNode();
            // The text field branch ends the edit directly; only the button branch opens the
            // chooser.
            if (e.getSource() ==textField) {
                fireEditingStopped();
            } else if ( e.getSource() instanceof JButton) {
                
                // Ends any edit in the node property table before opening the modal chooser.
                propertyPanel.stopEditing();
                // handle introspect button

                final VLabParameterChooser dialog = getIntrospectionDialog(VLabGNodeEditor.this);
                // The chooser starts on the current value. The data class comes from the
                // property's renderer, which must be a VLabParameterRenderer or the cast fails.
                // The chooser gets the analysis file, the node's user data and temp dirs, and the
                // input or output direction.
                dialog.setSelectedParameter( prop.getValue());
                Class<?> dataClass = ((VLabParameterRenderer)prop.getRenderer()).getDataClass();
                int result =  dialog.showSelectDialog(analysisProperty.getValue(), node.getUsrDataDir(),node.getTempDir(), isInput, dataClass );

                // Set the selected parameter
                if (result == VLabParameterChooser.APPROVE_OPTION && dialog.getSelectedParameter() != null) {
                    // The text changes only when the chooser is approved with a non-null
                    // parameter; on cancel it keeps the value loaded by
                    // getTableCellEditorComponent.
                    textField.setText(dialog.getSelectedParameter());
                }
                
                // Ends the edit in every case, so the table reads getCellEditorValue, which gives
                // the new or the unchanged text.
                fireEditingStopped();
            }
        }
        
        // cell editor methods ------------------------------------
        

        @SuppressWarnings("unchecked")
        public Object getCellEditorValue() {
            // Returns the String in the text field, not the StringProperty that was being edited.
            return textField.getText();
        }

        
        /**
         * A MultipleProperty cell is edited through its first property. Any other value is cast to
         * StringProperty and kept in prop so the chooser can read its value and renderer. A null
         * property value shows as empty text.
         */
        @SuppressWarnings("unchecked")
        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            
            if (value instanceof MultipleProperty) {
                MultipleProperty multipleProp = (MultipleProperty) value;
                prop = (StringProperty) multipleProp.getProperty(0);
            }
            else {
                prop = (StringProperty) value;
            }
            
          
            if (prop.getValue() != null){
                textField.setText(prop.getValue());
                
            } else {
                textField.setText("");
            }
            textField.selectAll();
            // Marks the panel for relayout; its validate override then repaints it when the table
            // lays it out.
            component.invalidate();
            
            return component;
        }
        
        // returns the introspection dialog
      
        private VLabParameterChooser getIntrospectionDialog(Component parent) {
            // Only the first call creates the chooser; later calls ignore parent and return the
            // same instance.
            if (introspectionDialog == null) {
                introspectionDialog = new VLabParameterChooser(parent);
            }
            
            return introspectionDialog;
        }
        
    }
}
