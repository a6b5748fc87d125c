/*
 * Swing editor for a scheduling-project workflow node: it shows the node's settings in a property
 * table, lets the user pick a project archive, and keeps the scheduler settings, toolbar actions
 * and project preview in step with that file. loadData copies node values into the properties and
 * saveData writes them back. initJHead builds the properties and, through initActions, the actions
 * and the info viewer that initJPanelCenter and refreshActions then use. Picking a project fires
 * propertyChange, which clears stale run preferences, offers to convert an older archive in a
 * background ConverterWorker, and then calls refreshActions to re-read the archive.
 */
package it.velrotix.integration.schedulingprj.workflow.gui.swing;

import it.velrotix.frontier.browser.Frontier;
import it.velrotix.frontier.browser.FrontierBrowser;
import it.velrotix.frontier.project.FrontierProjectChooser;
import it.velrotix.frontier.project.ProjectInfoViewer;
import it.velrotix.integration.schedulingprj.SchedulingPrjUtils;
import it.velrotix.integration.schedulingprj.props.SchedulerPropertyImpl;
import it.velrotix.integration.schedulingprj.workflow.SchedulingPrjNode;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.VMProcess;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.IOUtils;
import it.velrotix.util.ProductUtils;
import it.velrotix.util.WaiterDialog;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFilePropertyEditor;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nanoxml.XMLElement;

/**
 * Listens to its own project and scheduler properties, so the edits routed through propertyChange
 * come only from those two properties.
 */
public class SchedulingPrjGNodeEditor extends IntegrationNodeEditor<SchedulingPrjNode> 
		implements PropertyChangeListener {

    public static final String PROJECT_LABEL = 
        SchedulingPrjNodeManager.getString("schedulingprj.label.project"); //$NON-NLS-1$

	private final static String HELP_PAGE = 
		SchedulingPrjNodeManager.getString("schedulingprj.help"); //$NON-NLS-1$

	// Properties Labels
	private final static String 
	CATEGORY = SchedulingPrjNodeManager.getString("schedulingprj.label.title"); //$NON-NLS-1$
	
	private final static String 
	NAME_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.label.name"); //$NON-NLS-1$

	// Advanced Properties Labels
	private final static String 
	CATEGORY_ADVANCED = 
		SchedulingPrjNodeManager.getString("schedulingprj.label.title.advanced"); //$NON-NLS-1$

	private final static String 
	SCHEDULER_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.label.scheduler"); //$NON-NLS-1$
	
	
	private final static String 
	TIMEOUT_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.label.timeout"); //$NON-NLS-1$
	
	private final static String 
	SUBSCHEDULER_PREFERENCES_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.label.preferences"); //$NON-NLS-1$
	private final static String 
	EDIT_PRJ_LABEL = SchedulingPrjNodeManager.getString("schedulingprj.label.edit.prj"); //$NON-NLS-1$
	
	private final static String RUN_DIRECTORY_LABEL =
            SchedulingPrjNodeManager.getString("schedulingprj.label.run.directory"); //$NON-NLS-1$

	// Right Panel labels
	private final static String CONNECTORS_LABEL =
		SchedulingPrjNodeManager.getString("schedulingprj.connectors.label"); //$NON-NLS-1$
	
	private static final String UPDATE_PROJECT_CONFIRMATION_MESSAGE = 
	    SchedulingPrjNodeManager.getString("schedulingprj.project.conversion.autorization");
	
	private static final String UPDATE_PROJECT_CONFIRMATION_TITLE = 
		SchedulingPrjNodeManager.getString("schedulingprj.project.conversion.autorization.title");
	
	private static final String ERROR_TRYING_CONVERT_PRJ_MESSAGE = 
		SchedulingPrjNodeManager.getString("schedulingprj.project.conversion.error");
	
	private static final String ERROR_TRYING_CONVERT_PRJ_TITLE = 
		SchedulingPrjNodeManager.getString("schedulingprj.project.conversion.error.title");
	
	private static final String INNER_LOG_LEVEL_LABEL = 
		SchedulingPrjNodeManager.getString("schedulingprj.inner.log.level.label");
	
	// Editor View variables		
    private StringPropertyImpl nameProperty;
    private StringPropertyImpl descriptionProperty;
    private NodeFileProperty projectProperty;
    private SchedulerPropertyImpl schedulerProperty;
    private IntPropertyImpl timeoutProperty;
    private NodeFileProperty runDirectoryProperty;
    private CategoryTable propertyPanel;
    private PreferencesAction preferencesAction;
    private EditPrjAction editPrjAction;
    private ProjectInfoViewer infoViewer;
    private BooleanPropertyImpl innerPrjLogLevel;
    
	//Actions Icons
	private static final Icon ICON_EDIT = 
        SchedulingPrjNodeManager.getIcon("schedulingprj.icon.edit.24");
	
	private static final Icon ICON_PREF = 
        SchedulingPrjNodeManager.getIcon("schedulingprj.icon.pref.24");
	
	/**
	 * Seconds that propertyChange waits for a conversion result before giving up and logging the
	 * timeout.
	 */
	private static final long CONVERSION_TIMEOUT = 350L;
	
	
	public SchedulingPrjGNodeEditor() {
		super(HELP_PAGE);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only events from the two properties registered in initJHead are handled; any other
		// source is ignored.
		if (evt.getSource() == projectProperty ) {
			// The run-preferences file is deleted only when both the old and new paths are
			// non-null and differ, so a first assignment from null keeps it.
			if(evt.getOldValue() != null && 
					evt.getNewValue() != null && 
					!evt.getOldValue().equals(evt.getNewValue()))
				getNode().getRunPreferencesFile().delete();
			try {
				// Conversion is offered only for a readable regular file whose geometry metadata
				// has no children; isOldPrj may throw here, which skips conversion but still
				// reaches refreshActions.
				if(isPrjFileValid() && isOldPrj()) {
					int confirmation = JOptionPane.showConfirmDialog(this, 
							UPDATE_PROJECT_CONFIRMATION_MESSAGE,
							UPDATE_PROJECT_CONFIRMATION_TITLE,
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.INFORMATION_MESSAGE,
							SchedulingPrjNode.ICON36);
					if(confirmation == JOptionPane.OK_OPTION){
						ArrayList<String> args = new ArrayList<String>();
						args.add("-save_exit"); //$NON-NLS-1$
						// The converted copy sits beside the source, with the trailing ".prj"
						// swapped, e.g. "plant.prj" becomes "plant_v45.prj"; the anchored pattern
						// leaves any other name unchanged.
						File convertedPrj = new File(((File)evt.getNewValue()).getParent(),
							   ((File)evt.getNewValue()).getName().replaceAll("\\.prj$", "_v45.prj"));
					    args.add(convertedPrj.getAbsolutePath());
					    SwingWorker<Object, Object> saveProject = new ConverterWorker((File)evt.getNewValue(), 
					    		convertedPrj, args);
					    try {
					    	// get waits at most CONVERSION_TIMEOUT (350) seconds; a timeout or a
					    	// failure inside the worker is only logged, and the editor carries on
					    	// with the unconverted project.
					    	WaiterDialog.getWaiter(FrontierBrowser.instance).runWithWaiter(saveProject);
					    	saveProject.get(CONVERSION_TIMEOUT, TimeUnit.SECONDS); 
					    } catch (Exception e) {
					    	Logger.getLogger(this.getClass().getName()).log(Level.SEVERE,e.getMessage(),e);
						}					 
					}
				}
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,e.getMessage(),e);
			} 
			// Runs after every project change, whether or not conversion was offered or failed, so
			// the action states match the current file.
			refreshActions();
		}
		else if ( evt.getSource() == schedulerProperty && (evt.getNewValue() == null)) {
			getNode().getRunPreferencesFile().delete();
			if(isPrjFileValid()) {
				setSchedulerPropertiesFromPrj();
				schedulerProperty.setEnabled(true);
			}
			refreshActions();
		}
	}

	/**
	 * The edit action starts disabled until refreshActions sees a valid project file; the
	 * preferences action is enabled from the start.
	 */
	protected void initActions() {
		infoViewer = new ProjectInfoViewer();
		editPrjAction = new EditPrjAction();
		editPrjAction.setEnabled(false);
		preferencesAction = new PreferencesAction(this, SUBSCHEDULER_PREFERENCES_LABEL, 
				SchedulingPrjUtils.SUBSCHEDULER_LABEL, ICON_PREF);
		preferencesAction.setEnabled(true);
	}
	
	public void refreshAfterIntrospection() {
		refreshActions();
	}
	
	@Override
	protected void refreshActions() {
		super.refreshActions();
		// If isOldPrj throws because the archive cannot be opened, the rest of this block is
		// skipped and the scheduler property keeps its previous enabled state.
		try {
			editPrjAction.setEnabled(isPrjFileValid());
			getParameterChooserAction().setEnabled(isPrjFileValid());
			if(isPrjFileValid())
				infoViewer.configure(projectProperty.getValue());
			
			// Only current-format projects push the viewer's logic-validation errors into the node
			// and load scheduler settings; missing, unreadable or old-format files disable the
			// scheduler property.
			if (isPrjFileValid() && !isOldPrj()) { 
			    getNode().updateLogicValidation(
		            infoViewer.getLogicValidation().getErrorMessages());			    
				setSchedulerPropertiesFromPrj();
				schedulerProperty.setEnabled(true);
			} else {
				schedulerProperty.setEnabled(false);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when the archive's geometry metadata has at least one child; no project
	 * or an empty element counts as old, and an unopenable archive throws.
	 */
	private boolean isOldPrj() throws Exception {
		XMLElement workflowXML = null;
		ZipFile zipFile = null;
		if(projectProperty.getValue() != null){
			try {
				zipFile = new ZipFile(projectProperty.getValue());
				workflowXML = getNode().
					getXMLfromFile(zipFile, "workflow/metadata/geometry.xml"); //$NON-NLS-1$
			} catch (IOException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,"Unable to open project file", e);
				throw new Exception("Error verifying prj Licenses ", e); //$NON-NLS-1$
			} finally{
				// The archive is closed even when reading the metadata fails, before the exception
				// is rethrown.
				if(zipFile != null)
					zipFile.close();
			}
			if(workflowXML.countChildren()!=0)
				return false;
		}
		return true;
	}
	
	private void setSchedulerPropertiesFromPrj() { 
		File file = projectProperty.getValue();

	    // A readable run-preferences file takes precedence, and then the archive is not read and
	    // the scheduler value is left as it is.
	    if (!getNode().getRunPreferencesFile().canRead()) {
			ZipFile input;
	        try {
				input = new ZipFile(file);
			} catch (Exception e1) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,"Unable to open project file", e1);
				// If the archive cannot be opened, the failure is logged and the scheduler value
				// is left unchanged.
				return;
			}
	        try {
		        Enumeration<? extends ZipEntry> entries = input.entries();
		        while (entries.hasMoreElements()) {
		            ZipEntry singleElement = entries.nextElement();
		            // The batch metadata is wrapped under a new SCHEDULING_PROJECT root before it
		            // is stored; when no such entry exists, the scheduler value stays as it was.
		            if (singleElement.getName().equals("workflow/metadata/batch.xml")) { //$NON-NLS-1$
		        		XMLElement rootXMLElement = new XMLElement("SCHEDULING_PROJECT"); //$NON-NLS-1$       
		        		XMLElement batch = new XMLElement();
		        		String str = IOUtils.stringFromStream(input.getInputStream(singleElement));
		        		
		                batch.parseString(str);
		        		rootXMLElement.addChild(batch);

		        		schedulerProperty.setValue(rootXMLElement);
		            }
		        }
	        } catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,"Unable to open project file", e);
	        } finally {
	        	try {
	        		input.close();
	        	} catch (IOException e) {
	        		Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getMessage(), e);
	        	}
	        }
	    }
    }
	
	/**
	 * Valid means set, present on disk, not a directory and readable; every enabling decision in
	 * this editor goes through this check.
	 */
	private boolean isPrjFileValid() {
		File file = projectProperty.getValue();
		return (file != null) && ( file.exists() ) && ( !file.isDirectory() ) && ( file.canRead() );
	}
	
	@Override
	protected void initJHead() {
		super.initJHead();
		getHead().setLayout( new GridBagLayout() );
		
		// The actions must exist before the toolbar calls at the end of this method add them.
		initActions();
		
		// Set up property panel
		Category category = new Category(SchedulingPrjUtils.SUBSCHEDULER_PATH, CATEGORY);
		Category categoryAdvanced = new Category(SchedulingPrjUtils.SUBSCHEDULER_PATH, CATEGORY_ADVANCED);
		
		nameProperty = new StringPropertyImpl("name", NAME_LABEL); //$NON-NLS-1$
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL); //$NON-NLS-1$
		projectProperty = new NodeFileProperty(this, "project", PROJECT_LABEL); //$NON-NLS-1$
		projectProperty.setEditor(new NodeFilePropertyEditor(new FrontierProjectChooser()));
		projectProperty.setAcceptedFormats(new FileFormat[] {SchedulingPrjNodeManager.SUBSCHEDULER_PROJECT_FORMAT});
		// Registering here makes every project pick run propertyChange.
		projectProperty.addPropertyChangeListener(this);
		projectProperty.setEmbeddable(true);
		projectProperty.setRelativizable(false);
		schedulerProperty = new SchedulerPropertyImpl("scheduler", SCHEDULER_LABEL); //$NON-NLS-1$
		// The timeout accepts 0 up to Integer.MAX_VALUE.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);		//$NON-NLS-1$
		innerPrjLogLevel = new BooleanPropertyImpl("innerLogLevel", true, INNER_LOG_LEVEL_LABEL);
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(projectProperty);
		category.addProperty(schedulerProperty);
		// The scheduler stays read-only until refreshActions confirms a valid current-format
		// project.
		schedulerProperty.setEnabled(false);
		schedulerProperty.addPropertyChangeListener(this);
        categoryAdvanced.addProperty(timeoutProperty);
        categoryAdvanced.addProperty(innerPrjLogLevel);
		
		// The run directory is never added to a category, so it is not shown in the table, yet
		// loadData and saveData still move its value.
		runDirectoryProperty = new NodeFileProperty(this, "runDirectory", RUN_DIRECTORY_LABEL); //$NON-NLS-1$
		runDirectoryProperty.setEnabled(false);		
		runDirectoryProperty.setDirSelectionEnabled(true);
		runDirectoryProperty.setRelativizable(false);

		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		// The advanced category starts collapsed even though the table's policy expands all the
		// others.
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
 		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);
		
 		addActionToToolbar(this.getParameterChooserAction());
		addActionToToolbar(editPrjAction);
		addActionToToolbar(preferencesAction);
	}
	
	
	/**
	 * Relies on infoViewer, which initActions creates inside initJHead.
	 */
	protected void initJPanelCenter() {
        getCenter().setPreferredSize(new Dimension(300, 500));

		JPanel previewMainPane = new JPanel(new GridBagLayout());
		previewMainPane.setPreferredSize(new Dimension(400, 300));
		previewMainPane.addMouseListener(infoViewer);
		JPanel infoPanel = infoViewer.getPanel();
		UIComponent.constrain(previewMainPane, infoPanel, 
	            0, 0, 1, 1, 1, 1, 1, 10, 4);
		
		JPanel connectorsPanel = new JPanel( new GridBagLayout() );
		connectorsPanel.setOpaque( false );
		UIComponent.constrain( connectorsPanel , createConnectorsPanel() , 0 , 0 , 1 , 1 , 1 , 1 , 1 , 11 , 1 );
		connectorsPanel.setBorder( BorderFactory.createMatteBorder( 0 , 1 , 1 , 1 , LookAndFeelUtils.CONTROL_SHADOW_COLOR ) );
		
		// The connectors panel becomes an extra tab of the project viewer instead of a separate
		// area.
		infoViewer.addTabPane(CONNECTORS_LABEL,connectorsPanel );
		getCenter().add( previewMainPane );
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		
		// Clearing first stops the previous node's project details from showing until
		// refreshActions configures the viewer again.
		infoViewer.clear();

		SchedulingPrjNode node = getNode();
		
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		projectProperty.setValueFromURI(node.getProjectFile());
		// A node without scheduler settings leaves the property's current value; refreshActions
		// may then fill it from the archive.
		if(node.getSchedulerProperties() != null)
			schedulerProperty.setValue(node.getSchedulerProperties());
		timeoutProperty.setValue(node.getTimeout());
		innerPrjLogLevel.setValue(node.isInheritanceLogLevel());
		runDirectoryProperty.setValueFromURI(node.getRunDir());
		
		refreshActions();
	}

	@Override
	protected void saveData() 
		throws WorkflowModelVetoException, IllegalArgumentException {
		
		super.saveData();
		
		// Ends any open cell edit so a value still being typed is committed before the properties
		// are read.
		propertyPanel.stopEditing();
		
		SchedulingPrjNode node = getNode();
		
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setProjectFile(projectProperty.getURI());
		node.setSchedulerProperties(schedulerProperty.getValue());
		node.setRunDir(runDirectoryProperty.getURI());
		node.setTimeout(timeoutProperty.getValue());
		node.setInheritanceLogLevel(innerPrjLogLevel.getValue());
	}
	
	public String getTitle() {
		return CATEGORY;
	}
	
	/**
	 * Opens the selected project through Frontier.bootstrap with the product's temporary project
	 * directory and the server URL from a system property; it does nothing when the file is not
	 * valid, and a failure is only logged.
	 */
	private class EditPrjAction extends AbstractAction{
		
		private final boolean debug = false;
		
		public EditPrjAction() {
			super(EDIT_PRJ_LABEL, ICON_EDIT);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(isPrjFileValid()){
				try {
					Frontier.bootstrap(projectProperty.getValue( ),false, ProductUtils.getProjectTmpDir() , 
	                    System.getProperty("it.velrotix.main.window.rmiserver.url"));
				} catch (Exception e1) {
					Logger.getLogger(this.getClass().getName()).log(Level.WARNING,"Unable to load modeFRONTIER", e1);
				}
			}
		}
	}
	
	/**
	 * Returns a new chooser on each call.
	 */
	public ParameterChooserDecorator getDecorator() {
		return new SchedulingPrjParameterChooser();
	}
	
	/**
	 * Runs the conversion off the event thread: it launches a process on the original project with
	 * the save-and-exit arguments built in propertyChange and waits for it.
	 */
	class ConverterWorker extends SwingWorker<Object, Object> {
		
		private final File project;
		private final File convertedPrj;
		private final ArrayList<String> args;
		
		public ConverterWorker(File project, File convertedPrj, ArrayList<String> args) {
			this.project = project;
			this.convertedPrj = convertedPrj;
			this.args = args;
		}

		@Override
		protected Object doInBackground() throws Exception {
			try {
				// The process starts in the JVM's working directory, with the converted path
				// supplied through args.
				VMProcess vm = Frontier.bootstrap(project, 
						false, 
						new File(System.getProperty("user.dir")), 						 //$NON-NLS-1$
						args,
						System.getProperty("it.velrotix.main.window.rmiserver.url")); //$NON-NLS-1$
				// Polls once per second until the process reports it is done.
				while(!vm.isDone())
					Thread.sleep(1000);
				// The result is judged only by whether the converted file can be read. On success
				// the new value makes propertyChange run again for the converted project. Both run
				// in the event thread.
				SwingUtilities.invokeLater(() -> {
					if (!convertedPrj.canRead()){
						JOptionPane.showMessageDialog(infoViewer.getPanel(),
								ERROR_TRYING_CONVERT_PRJ_MESSAGE,
								ERROR_TRYING_CONVERT_PRJ_TITLE,
								JOptionPane.ERROR_MESSAGE);
						// Setting null fires propertyChange with a null new value, so the
						// run-preferences file is kept, and refreshActions then disables the
						// project-dependent actions.
						projectProperty.setValue(null);
					}
					else projectProperty.setValue(convertedPrj);
				});
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING,e.getMessage(),e);
			}
			return null;
		}
	}
}
