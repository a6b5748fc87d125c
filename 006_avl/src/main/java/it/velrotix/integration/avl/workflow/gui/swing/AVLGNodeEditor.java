/*
 * Builds the Swing property editor for an AVLNode. initJHead puts two property categories into a
 * CategoryTable and adds the actions to the toolbar: a general category with name, description and
 * model file, and an advanced one with timeout, grid use, no-deletion and copy-to-temp-dir.
 * loadData copies node values into the properties, and saveData writes them back. Each change of
 * the model file property calls refreshActions, which enables the edit-model and parameter-chooser
 * actions only for a readable regular file. Both node actions call saveData first; edit-model then
 * launches an external workspace program on the model, and edit-driver opens the node's driver
 * script in a DriverPadDialog.
 */
package it.velrotix.integration.avl.workflow.gui.swing;

import it.velrotix.integration.avl.AVLUtils;
import it.velrotix.integration.avl.workflow.AVLNode;
import it.velrotix.integration.avl.workflow.library.AVLNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanProperty;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.DriverPadDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.NativeProcess;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * This class represents the property editor for the AVL node. It also
 * manages the actions that perform the following tasks:
 *
 * <ul><li>Spawn the AVL workspace gui on the model
 * <li>Edit the node driver
 * </ul>
 *
 *
 */
public class AVLGNodeEditor
    extends IntegrationNodeEditor<AVLNode>
    implements PropertyChangeListener {

    /** String localizator */
    private static final String NAME_LABEL =
        AVLNodeManager.getString("avl.label.name"); //$NON-NLS-1$
    private static final String TITLE =
        AVLNodeManager.getString("avl.label.title"); //$NON-NLS-1$
    private static final String ADVANCED_TITLE =
        AVLNodeManager.getString("avl.label.title.advanced"); //$NON-NLS-1$
    private static final String EDIT_DRIVER_LABEL =
        AVLNodeManager.getString("avl.label.driver.edit"); //$NON-NLS-1$
    public static final String MODEL_LABEL =
        AVLNodeManager.getString("avl.label.model.file"); //$NON-NLS-1$
    private static final String TIMEOUT_LABEL =
        AVLNodeManager.getString("avl.label.timeout"); //$NON-NLS-1$
    private static final String NO_DESIGN_DEL_LABEL =
        AVLNodeManager.getString("avl.label.nodeletion"); //$NON-NLS-1$
    private static final String EDIT_MODEL_LABEL =
        AVLNodeManager.getString("avl.label.model.edit"); //$NON-NLS-1$
    private static final String HELP_PAGE =
        AVLNodeManager.getString("avl.help");
    private static final String DRIVER_EDITOR_TITLE =
        AVLNodeManager.getString("avl.label.driver.editor");
    private static final String CANNOT_FIND_DRIVER_LABEL =
        AVLNodeManager.getString("avl.error.driver.file"); //$NON-NLS-1$
    private static final String CANNOT_FIND_AWS_LABEL =
        AVLNodeManager.getString("avl.error.aws.file"); //$NON-NLS-1$
    private static final String CANNOT_FIND_AVL_HOME_LABEL =
        AVLNodeManager.getString("avl.error.avlhome.path"); //$NON-NLS-1$
    private static final String AVL_START_ERROR_LABEL =
        AVLNodeManager.getString("avl.error.start"); //$NON-NLS-1$
    /**
     * Label for the test action built in initActions.
     */
    private static final String TEST_CONFIG = AVLNodeManager.getString("avl.label.test.config"); 

    /** Toolbar icons */
    public static final Icon ICON_TEST = AVLNodeManager.getIcon("avl.icon.test.24");
    public static final Icon ICON_EDIT_MODEL = AVLNodeManager.getIcon("avl.icon.edit.model.24");
    public static final Icon ICON_EDIT_DRIVER = AVLNodeManager.getIcon("avl.icon.edit.driver.24");

    //prop for copy prj in a temp dir
    private static final String AVL_CP_PRJ_TMP_DIR_KEY = "avl.cp.prj.tmp.dir";
    private static final String AVL_CP_PRJ_TMP_DIR_LABEL = 
        AVLNodeManager.getString("avl.cp.prj.tmp.dir.label");
    private static final String AVL_CP_PRJ_TMP_DIR_DESCRIPTION = 
        AVLNodeManager.getString("avl.cp.pry.tmp.dir.description");

    /**
     * Properties mirrored to and from the node by loadData and saveData; they are created in
     * initJHead, so they stay null until the head has been built.
     */
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty modelProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl noDeletionProperty;
    /**
     * initJHead replaces this instance with one that defaults to true, and only that later
     * instance goes into the advanced category.
     */
    private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);
    private BooleanPropertyImpl copyPrjInTempDir;

    /**
     * Table that shows both categories; saveData calls stopEditing on it before reading any
     * property.
     */
    private CategoryTable propertyPanel;

    /** Action to edit the AVL model */
    private Action editModelAction;

    /** Action to edit the node driver */
    private Action editDriverAction;

    /**
     * Built in initActions from the shared IntegrationNodeEditor action classes, so preferences
     * and test behave as in other integration nodes.
     */
    private Action editPrefsAction;
    private Action testAction;

    /**
     * Created lazily by getDecorator and then reused.
     */
    private ParameterChooserDecorator parChoDecorator;
    /** Driver editor dialog */
    private DriverPadDialog driverPadDialog;

    /**
     * Log file names handed to the launched workspace through the APPL_STDOUT and APPL_STDERR
     * variables.
     */
    private static final String STDOUT = "out.log";
    private static final String STDERR = "err.log";
    

    /**
     * Constructs an <code>AVLGNodeEditor</code>.
     */
    public AVLGNodeEditor() {
    	super(HELP_PAGE);
    }

	public String getTitle() {
        return TITLE;
    }
    
    /**
     * The edit-model action starts disabled because no model file is known yet; refreshActions
     * enables it later. The driver and preferences actions are enabled from the start.
     */
    protected void initActions() {
    	editModelAction = new EditModelAction();
    	editModelAction.setEnabled(false);
        editDriverAction = new EditDriverAction();
        editDriverAction.setEnabled(true);
        editPrefsAction = new IntegrationNodeEditor.PreferencesAction(this,
                AVLUtils.PREFERENCES_LABEL, AVLUtils.AVL_LABEL);
        editPrefsAction.setEnabled(true);
        testAction = new IntegrationNodeEditor.TestAction(this, TEST_CONFIG, ICON_TEST);
    }
    
    /**
     * configureEditor binds this editor to the given workflow editor and node before the actions
     * are returned, so the actions work on that node. The test and parameter-chooser actions go
     * only on the toolbar, not in this list.
     */
    public Action[] getActions(final WorkflowEditor workflowEditor,
            final GNode gnode) {
    	this.configureEditor(workflowEditor, gnode);
        return new Action[] {
                editModelAction, 
                editDriverAction,
                this.editPrefsAction
        };
    }

    /**
     * Creates the properties configuration and action panels.
     */
    protected @Override void initJHead() {
        super.initJHead();
        getHead().setLayout(new GridBagLayout());
        getHead().setBorder(BorderFactory.createEmptyBorder());
        // Must run before the addActionToToolbar calls at the end of this method, because those
        // read the action fields that initActions fills in.
        initActions(); // actions managed directly by the node editor
        final String name = "avlNode";
        // Both categories share this name array and differ only by title, which is the key
        // collapseCategory uses below.
        String[] categoryName = new String[] {name};
        Category avl = new Category(categoryName, TITLE);
        this.nameProperty = new StringPropertyImpl("name", NAME_LABEL);
        this.descriptionProperty =
            new StringPropertyImpl("description", DESCRIPTION_LABEL);
        this.modelProperty =
            new NodeFileProperty(this, "model", MODEL_LABEL);
        // Restricts the model file property to the six AVL workspace formats listed here.
        modelProperty.setAcceptedFormats(new FileFormat[]{AVLNodeManager.AVL_AWS_TWF_FORMAT, 
                AVLNodeManager.AVL_AWS_HYD_FORMAT, AVLNodeManager.AVL_AWS_ETD_FORMAT,
                AVLNodeManager.AVL_AWS_EPR_FORMAT, AVLNodeManager.AVL_AWS_BWF_FORMAT, AVLNodeManager.AVL_AWS_EX_FORMAT});
        // The editor listens to its own model property so that propertyChange can refresh the
        // toolbar whenever the file changes.
        modelProperty.addPropertyChangeListener(this);
        this.descriptionProperty.setEditor(new TextPropertyEditor());
        this.descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
        avl.addProperty(this.nameProperty);
        avl.addProperty(this.descriptionProperty);
        avl.addProperty(this.modelProperty);

        final Category advCat = new Category(categoryName, ADVANCED_TITLE);
        // Timeout accepts any value from 0 up to Integer.MAX_VALUE.
        this.timeoutProperty = new IntPropertyImpl(
            "timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
        this.useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        this.noDeletionProperty =
            new BooleanPropertyImpl("nodeletion", NO_DESIGN_DEL_LABEL);
        // Uses the constant key as the property name, defaults to true, and carries both a label
        // and a description.
        this.copyPrjInTempDir =
            new BooleanPropertyImpl(AVL_CP_PRJ_TMP_DIR_KEY, true, 
                    AVL_CP_PRJ_TMP_DIR_LABEL, AVL_CP_PRJ_TMP_DIR_DESCRIPTION);
        advCat.addProperty(timeoutProperty);
        advCat.addProperty(useGridProperty);
        advCat.addProperty(noDeletionProperty);
        advCat.addProperty(copyPrjInTempDir);
        
        this.propertyPanel = new CategoryTable();
        // EXPAND_ALL opens every category; the collapse call below then closes the advanced one,
        // so only the general category starts open.
        this.propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
        this.propertyPanel.addCategory(avl);
        this.propertyPanel.addCategory(advCat);
        this.propertyPanel.collapseCategory(ADVANCED_TITLE);
        UIComponent.constrain(
            getHead(),
            this.propertyPanel,
            0, 1, 1, 1, 1, 1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            8);
        addActionToToolbar(this.editModelAction);
        addActionToToolbar(this.editDriverAction);
        // The parameter chooser action comes from the base class; refreshActions controls its
        // enabled state.
        addActionToToolbar(getParameterChooserAction());
        addActionToToolbar(editPrefsAction);
        addActionToToolbar(this.testAction);
    }

	@Override
	public void loadData() {
        // Base-class data is loaded first, then each property is set from the matching node
        // getter; the model file is restored from the node's URI.
        super.loadData();
	    final AVLNode node = getNode();
        this.nameProperty.setValue(node.getName());
        this.modelProperty.setValueFromURI(node.getModelFile());
        this.descriptionProperty.setValue(node.getDescription());
        this.timeoutProperty.setValue(node.getTimeout());
        this.useGridProperty.setValue(node.useGrid());
        this.noDeletionProperty.setValue(node.isNoDeletion());
        this.copyPrjInTempDir.setValue(node.isPrjInTempDir());
	}

    @Override
    public void saveData() throws WorkflowModelVetoException {
    	super.saveData();
        final AVLNode node = getNode();
        // Commits a cell that is still being edited, so the value being typed is included in the
        // properties read below.
        this.propertyPanel.stopEditing();
        node.setName(this.nameProperty.getValue());
        node.setDescription(this.descriptionProperty.getValue());
        // The model is stored on the node as a URI, which loadData reads back with
        // setValueFromURI.
        node.setModel(this.modelProperty.getURI());
        node.setTimeout(this.timeoutProperty.getValue());
        node.setNoDeletion(this.noDeletionProperty.getValue());
        node.setUseGrid(this.useGridProperty.getValue());
        node.setPrjInTempDir(this.copyPrjInTempDir.getValue());
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public @Override void propertyChange(final PropertyChangeEvent evt) {
        // modelProperty is the only source this editor is registered on, so this runs on each
        // model file change.
        refreshActions();
    }

	/**
	 * Lazily creates one AVLParameterChooser and returns the same instance on every later call.
	 */
	public ParameterChooserDecorator getDecorator() {
		if(parChoDecorator == null){
			parChoDecorator = new AVLParameterChooser();
		}
		return parChoDecorator ;
	}

	public void refreshAfterIntrospection() {
		refreshActions();
		
	}

    protected @Override void refreshActions() {
        super.refreshActions();
        this.editModelAction.setEnabled(isEditButtonEnabled());
        // Uses the same readable-file test as the edit-model action; for example, a path that does
        // not exist or points to a directory disables both actions.
        getParameterChooserAction().setEnabled(isPrjFileValid());
    }
    
	/**
	 * True only for an existing, readable, non-directory file; a null value from an empty property
	 * gives false.
	 */
	private boolean isPrjFileValid() {
		final File file = modelProperty.getValue();
		return  file != null && file.exists() && !file.isDirectory()
				 && file.canRead();
	}

	public boolean isParameterChooserButtonEnabled() {
		 return super.isParameterChooserButtonEnabled();
	}
    
    private boolean isEditButtonEnabled() {
		final File file = modelProperty.getValue();
		return  file != null && file.exists() && !file.isDirectory()
				 && file.canRead();
	}

	  /**
	   * Toolbar action that saves the editor data and then opens the node's model in the external
	   * workspace.
	   */
	  private class EditModelAction extends AbstractAction {
        public EditModelAction() {
            super(EDIT_MODEL_LABEL, ICON_EDIT_MODEL);
        }

        /**
         * Invoked by the action chain when the "edit model" button is
         * pressed in the property panel.
         *
         * @param evt The associated <code>ActionEvent</code>
         */
        public void actionPerformed(final ActionEvent evt) {
        	// saveData runs first so the node holds the edited values before launching. Any
        	// failure, including a veto from saveData or a missing AVL home, ends in an error
        	// dialog titled with the start-error label.
        	try{
                saveData();
	            editModel(SwingUtils.actionEventInvoker(evt));
        	}catch(final Exception ex){
        	    JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt)
        	                , ex.toString(), AVL_START_ERROR_LABEL,
        				JOptionPane.ERROR_MESSAGE);
        	}
        }

        /**
         * Passes the model file's canonical path to the launched program through AVL_MODEL_FILE.
         */
        private void setOpenAVLEnv(final ProcessBuilder pb) throws IOException{
        	final File project = modelProperty.getValue();
        	
            //specify stdout and stderr files, relative to the process working dir
            pb.environment().put("AVL_MODEL_FILE", project.getCanonicalPath());
            pb.environment().put("APPL_STDOUT", STDOUT);
            pb.environment().put("APPL_STDERR", STDERR);
        }
        
        /**
         * Takes the AVL home directory from the node preferences. If it is null or unreadable, a
         * warning is shown and an exception stops the launch. On Windows it tries
         * bin/workspace.exe and then bin/astlauncher.exe; on other systems it uses bin/aws.
         */
        private void setOpenAVLArg(final Component parent, final ProcessBuilder pb) throws Exception{
                	File avlastHome;
                	avlastHome = AVLNodeManager.getNodePreferences().getAVLPathDir();
                	if(avlastHome != null && avlastHome.canRead()){
                		File awsFile;
        				if (ShellEnvironment.isWindowsSystem()) {
        					// prefer workspace.exe from the bin folder
        					awsFile = new File(new File(avlastHome, "bin"), "workspace.exe"); //$NON-NLS-1$ //$NON-NLS-2$
        					if(!awsFile.canRead()){
        						//fall back to astlauncher.exe
        						awsFile = new File(
        								new File(avlastHome, "bin"), "astlauncher.exe");
        					}

                		} else {
                		    awsFile =
                		        new File(
                		            new File(avlastHome, "bin"), "aws"); //$NON-NLS-1$ //$NON-NLS-2$
                		}

        				if(!awsFile.canRead()){
        					JOptionPane.showMessageDialog(parent, 
        							CANNOT_FIND_AWS_LABEL, 
        							AVL_START_ERROR_LABEL,
        							JOptionPane.WARNING_MESSAGE);
        				}
        				// The command line is the executable path followed by the model file's
        				// absolute path as its one argument.
        				pb.command().add(awsFile.getAbsolutePath());
        				pb.command().add(modelProperty.getValue().getAbsolutePath());
                	}else{
						JOptionPane.showMessageDialog(parent, 
								CANNOT_FIND_AVL_HOME_LABEL, 
								AVL_START_ERROR_LABEL,
								JOptionPane.WARNING_MESSAGE);
						throw new Exception(CANNOT_FIND_AVL_HOME_LABEL);
                	}        
        }

        
        /**
         * The order is arguments, environment, working directory, launch. Each launch gets a new
         * temp directory created under the node's temp dir with the prefix "edit".
         */
        private void editModel(final Component parent) throws Exception {
    		// Execute AVL
    		final ProcessBuilder pb =
                 new ProcessBuilder();
        	//set all necessary avl arguments
       	 	setOpenAVLArg(parent, pb);
       	 	//set env. variables for application
       	 	setOpenAVLEnv(pb);
       	 	// run in a new temp directory under the node temp dir
       	 	final File editDir =
       	 	    IOUtils.createTempDir(getNode().getTempDir(), "edit", true); //$NON-NLS-1$
       	 	// Setting the working directory here makes the relative out.log and err.log names
       	 	// resolve inside the new per-launch directory.
       	 	pb.directory(editDir);
       	 	new NativeProcess(pb, null, null);
        }
       
    }
    
    /**
     * Action invoked when the "Edit driver layout" button is clicked by the user
     * from the node properties editor
     *
     */
    private class EditDriverAction extends AbstractAction {
        public EditDriverAction() {
            super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
        }
        /**
         * Saves the editor data first, creates the driverPadDialog field on first use with the
         * node name, charset and termination, and then delegates to editDriver.
         */
        public void actionPerformed(final ActionEvent evt) {
            try {
                saveData();
                if (driverPadDialog == null) {
                    final AVLNode avlNode = getNode();
                    driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE +
                            avlNode.getName(), avlNode.getCharset(), avlNode.getTermination());
                }
                editDriver(SwingUtils.actionEventInvoker(evt));
            } catch (java.lang.OutOfMemoryError ex) {
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), ex.toString(),
                        JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Error editing driver", ex);
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(), EDIT_DRIVER_LABEL,
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Chooses the driver resource by platform; the label stays an empty string when the system
         * is neither Windows nor Unix. It makes sure the custom driver file exists, opens it in
         * the node's charset, and then acts on the dialog result: 1 saves, 2 discards, 3 resets.
         */
        protected void editDriver(final Component parent) throws Throwable {
            final AVLNode node = getNode();
            DriverPadDialog driverPadDialog;
            driverPadDialog = new DriverPadDialog(DRIVER_EDITOR_TITLE + node.getName(),
                                                  node.getCharset(), node.getTermination());
            String resourceLabel = "";
            if(ShellEnvironment.isWindowsSystem()) {
                resourceLabel = AVLNode.AVL_DRIVER_WIN;
            } else if (ShellEnvironment.isUnixSystem()) {
                resourceLabel = AVLNode.AVL_DRIVER_LINUX;
            }

            // Has to be checked before getDriver, because getDriver creates the file from the
            // resource when it is missing.
            final boolean existsCustom = node.getCustomDriverFile() != null && node.getCustomDriverFile().canRead();

            //copy the default driver from the resources if no custom one exists
            getDriver(node.getCustomDriverFile(), resourceLabel);

            driverPadDialog.openFile(parent, node.getCustomDriverFile(), Charset.forName(node.getCharset()));
            final int result = driverPadDialog.showDialog(parent);
            //Save: write the file and remember charset and line separator
            if (result == 1) {
                driverPadDialog.saveFile(parent, node.getCustomDriverFile(),
                        driverPadDialog.getCharset(), driverPadDialog.getLineSeparator());
                // The charset is stored by its display name, and the next call reads it back with
                // Charset.forName.
                node.setCharset(driverPadDialog.getCharset().displayName());
                node.setTermination(driverPadDialog.getLineSeparator());
            }

            //Not Save: delete
            if (result == 2 && !existsCustom) {
                node.getCustomDriverFile().delete();
            }

            //Reset default option: delete File
            if (result == 3) {
                if (node.getCustomDriverFile().exists()) {
                    node.getCustomDriverFile().delete();
                }
            }
        }
    }

	// check if the driver file already exists: if not, copy the standard one
	// from JAR resource
	private synchronized void getDriver(final File driverFile, final String resourceLabel)
			throws IOException {
		// Copies from the resource only when the file is missing, so an existing custom driver is
		// not overwritten. A failed copy is rethrown with the file's absolute path added to the
		// message, and a file that still cannot be read fails with the message alone.
		try {
		    if (!driverFile.exists()) {
		        IOUtils.asciiFileFromInputStream(
		            getClass().getClassLoader().getResourceAsStream(resourceLabel), driverFile);
		    }
		} catch (final java.io.IOException ex) {
			throw new IOException(CANNOT_FIND_DRIVER_LABEL + 
			        ": " + driverFile.getAbsolutePath(), ex);
		}
		if (!driverFile.canRead()) {
			throw new IOException(CANNOT_FIND_DRIVER_LABEL);
		}
	}

	//whether the prj is copied in a temp dir before launch
	public boolean getCopyPrjInTempDir() {
	    // Returns the current value of the property, which can differ from the node's saved value
	    // until saveData runs; it needs initJHead to have run first.
	    return copyPrjInTempDir.getValue();
	}
}
