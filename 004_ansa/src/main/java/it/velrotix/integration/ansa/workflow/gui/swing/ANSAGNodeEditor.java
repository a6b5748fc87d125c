/*
 * Edits an ANSA workflow node through a Swing property table with general, advanced and license
 * categories, and offers toolbar actions to open the part file in ANSA, edit the driver script and
 * build a workflow. initJHead creates the properties and actions, and loadData and saveData then
 * copy values between them and the node, so it has to run before either. propertyChange recomputes
 * which actions are enabled whenever the part file, design-variables file or license toggle
 * changes. Each action calls saveData first, so it works on the node's current stored values
 * rather than on unsaved table edits.
 */
package it.velrotix.integration.ansa.workflow.gui.swing;

import it.velrotix.integration.ansa.ANSAUtils;
import it.velrotix.integration.ansa.workflow.ANSANode;
import it.velrotix.integration.ansa.workflow.ANSAWfBuilder;
import it.velrotix.integration.ansa.workflow.library.ANSANodeManager;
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
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class ANSAGNodeEditor extends IntegrationNodeEditor<ANSANode>
				implements PropertyChangeListener {

	private static final String HELP_PAGE = ANSANodeManager
					.getString("ansa.help");
	// definitions: labels, names
	private static final String NAME_LABEL = ANSANodeManager
					.getString("ansa.label.name");
	private static final String PART_FILE_LABEL = ANSANodeManager
					.getString("ansa.label.part.file");
	private static final String DESIGN_VARS_FILE_LABEL = ANSANodeManager
					.getString("ansa.label.dv.file");

	private static final String FE_OUTPUT_NAME_LABEL = ANSANodeManager
					.getString("ansa.label.feoutput.name");
	
	private static final String EDIT_PART_LABEL = ANSANodeManager
					.getString("ansa.label.edit.part");

	private static final String EDIT_DRIVER_LABEL = ANSANodeManager
					.getString("ansa.label.edit.driver");
	
	private static final String BUILD_WF_LABEL = ANSANodeManager
					.getString("ansa.label.build.workflow");

	private static final String PREFERENCES_LABEL = ANSANodeManager
					.getString("ansa.label.preferences");

	private static final String RELATIVE_LABEL = ANSANodeManager
					.getString("ansa.label.part.file.relative");

	private static final String TIMEOUT_LABEL = ANSANodeManager
					.getString("ansa.label.timeout");

	private static final String CATEGORY_TITLE = ANSANodeManager
					.getString("ansa.label.title");

	private static final String CATEGORY_ADVANCED = ANSANodeManager
					.getString("ansa.label.advanced");

	private static final String DRIVER_EDITOR_TITLE = ANSANodeManager
					.getString("ansa.label.driver.editor.title");

	private static final String ERROR_DIALOG_TITLE = ANSANodeManager
					.getString("ansa.label.error.dialog.title");

	private static final String CANNOT_FIND_ANSA_LABEL = ANSANodeManager
					.getString("ansa.warning.path.ansa");

	private static final String ANSA_START_ERROR_LABEL = ANSANodeManager
					.getString("ansa.error.start");

	private static final String CANNOT_FIND_DRIVER_LABEL = ANSANodeManager
					.getString("ansa.error.driver.file");

	/**
	 * A format string: getDriver fills its single placeholder with the driver file's absolute path
	 * through String.format.
	 */
	private static final String CANNOT_FIND_DRIVER_LABEL_F = ANSANodeManager
					.getString("ansa.error.driver.file.format");
	
	private static final String DRIVER_NOT_VALID_LABEL = ANSANodeManager
					.getString("ansa.error.driver.valid");

	private static final String CATEGORY_LICENSE_TITLE = ANSANodeManager
					.getString("ansa.label.category.license");

	private static final String USE_LICENSE_CHECK_LABEL = ANSANodeManager
					.getString("ansa.label.category.license.use");
	private static final String RETRIES_LICENSE_CHECK_LABEL = ANSANodeManager
					.getString("ansa.label.category.license.retries");
	private static final String INTERVAL_LICENSE_CHECK_LABEL = ANSANodeManager
					.getString("ansa.label.category.license.interval");
	
	// icons for menu actions
	public static final Icon ICON_PREF = ANSANodeManager
					.getIcon("ansa.icon.pref.24");
	public static final Icon ICON_EDIT_PART = ANSANodeManager
					.getIcon("ansa.icon.edit.part.24");
	public static final Icon ICON_EDIT_DRIVER = ANSANodeManager
					.getIcon("ansa.icon.edit.driver.24");
	public static final Icon ICON_BUILD_WF = ANSANodeManager
					.getIcon("ansa.icon.buildwf.24");

	
	// node name and description
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;

	// mesh input file
	private NodeFileProperty partFileProperty;

	// design variables file
	private NodeFileProperty dvFileProperty;
	
	// mesh output name 
	private StringPropertyImpl feOutputProperty;
	// timeout
	private IntPropertyImpl timeoutProperty;
	// use grid
	private BooleanProperty useGridProperty = new BooleanPropertyImpl("usegrid",
					USE_GRID_LABEL);

	private CategoryTable propertyPanel;

	private Action preferencesAction;
	private Action editPartAction;
	private Action editDriverAction;
	private BuildWfAction buildWfAction;
	private ANSAParameterChooser parChoDecorator;

	
	private BooleanPropertyImpl useLicenseCheckProperty;

	private IntPropertyImpl retriesLicenseCheckProperty;

	private IntPropertyImpl intervalLicenseCheckProperty;
	
	
	
	/**
	 * Passes the help page key to the superclass; the property table and actions are created
	 * later, in initJHead.
	 */
	public ANSAGNodeEditor() {
		super(HELP_PAGE);
	}

	public String getTitle() {
		return CATEGORY_TITLE;
	}

	/**
	 * Must run before any property listener is registered, because propertyChange calls setEnabled
	 * on these actions and would fail on a null field.
	 */
	protected void initActions() {

		preferencesAction = new PreferencesAction(this, PREFERENCES_LABEL,
						ANSAUtils.ANSA_LABEL, ICON_PREF);
		preferencesAction.setEnabled(true);

		// Starts disabled and is switched on by propertyChange once isEditButtonEnabled holds,
		// that is, once the part file is an existing readable non-directory file.
		editPartAction = new EditPartAction();
		// enabled once a readable part file is set
		editPartAction.setEnabled(false);
		
		editDriverAction = new EditDriverAction();
		editDriverAction.setEnabled(true);
		
		// Needs both the part file and the design-variables file to be readable files, so it
		// starts disabled as well.
		buildWfAction = new BuildWfAction();
		buildWfAction.setEnabled(false);
	}

	/**
	 * Returns false for a null file, a directory or an unreadable path, so the edit action, the
	 * parameter chooser and the setArgs/setEnv code below can rely on a readable part file.
	 */
	private boolean isEditButtonEnabled(){
		File file = partFileProperty.getValue();
		return (file != null) && (!file.isDirectory()) && (file.canRead());
	}
	
	private boolean isDVFileSelected(){
		File file = dvFileProperty.getValue();
		return (file != null) && (!file.isDirectory()) && (file.canRead());
	}

	/**
	 * Fired by the part file, design-variables file and license-toggle properties, and recomputes
	 * the enabled state of every action each time, whichever property changed.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		editPartAction.setEnabled(isEditButtonEnabled());
		buildWfAction.setEnabled(isEditButtonEnabled() && isDVFileSelected());
		getParameterChooserAction().setEnabled(isParameterChooserButtonEnabled());
		// The file properties get this listener in initJHead before the license properties exist,
		// so an event in that gap finds them null; once they exist, the retries and interval
		// fields are editable only while the license check is on.
		if(useLicenseCheckProperty != null) {
			retriesLicenseCheckProperty.setEnabled(useLicenseCheckProperty.getValue());
            intervalLicenseCheckProperty.setEnabled(useLicenseCheckProperty.getValue());
		}
	}

	protected void initJHead() {
		super.initJHead();
		getHead().setLayout(new GridBagLayout());

		// initialize actions
		initActions();

		// fill property panel
		Category category = new Category(CATEGORY_TITLE);
		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description",
						DESCRIPTION_LABEL);
		partFileProperty = new NodeFileProperty(this, "part", PART_FILE_LABEL);
		partFileProperty.addPropertyChangeListener(this);
		dvFileProperty = new NodeFileProperty(this, "dvfile", DESIGN_VARS_FILE_LABEL);
		dvFileProperty.addPropertyChangeListener(this);
		feOutputProperty = new StringPropertyImpl("feoutput", FE_OUTPUT_NAME_LABEL);
		
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		
		
		partFileProperty
						.setAcceptedFormats(new FileFormat[] { ANSANodeManager.ANSA_FILE_FORMAT });
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(partFileProperty);
		category.addProperty(dvFileProperty);
		category.addProperty(feOutputProperty);
		
		Category advancedCategory = new Category(CATEGORY_ADVANCED);
		// The timeout accepts 0 up to Integer.MAX_VALUE and starts at 0 until loadData copies the
		// node's value.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE,
						TIMEOUT_LABEL);
		timeoutProperty.setValue(0);

		// usegrid defaults to yes
		useGridProperty = new BooleanPropertyImpl("usegrid", true,
						IntegrationNodeEditor.USE_GRID_LABEL);
		advancedCategory.addProperty(useGridProperty);
		advancedCategory.addProperty(timeoutProperty);
		
		// All three license properties start at false or 0; retries and interval only change their
		// enabled state when the toggle fires propertyChange.
		Category categoryLicense = new Category(CATEGORY_LICENSE_TITLE);
		useLicenseCheckProperty = new BooleanPropertyImpl("useCheckLicense",
				false,
				USE_LICENSE_CHECK_LABEL);
		useLicenseCheckProperty.addPropertyChangeListener(this);
		retriesLicenseCheckProperty = new IntPropertyImpl("retriesCheckLicense", 0,
				Integer.MAX_VALUE,
				RETRIES_LICENSE_CHECK_LABEL);
		intervalLicenseCheckProperty = new IntPropertyImpl("intervalCheckLicense",0,
				Integer.MAX_VALUE,
				INTERVAL_LICENSE_CHECK_LABEL);
		
		categoryLicense.addProperty(useLicenseCheckProperty);
		categoryLicense.addProperty(retriesLicenseCheckProperty);
		categoryLicense.addProperty(intervalLicenseCheckProperty);
		
		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(advancedCategory);
		propertyPanel.addCategory(categoryLicense);
		
		// Puts the table in the head panel, whose layout was set to GridBagLayout above.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, 1, 10, 8);
			
		
		// add toolbars actions
		addActionToToolbar(editPartAction);
		addActionToToolbar(editDriverAction);
		addActionToToolbar(buildWfAction);
		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(preferencesAction);
			

		
	}

	/**
	 * Reads the node only after super.loadData; the license values are set after the toggle, so
	 * the toggle's change event has already run when retries and interval get their values.
	 */
	protected void loadData() {
		super.loadData();
		ANSANode node = getNode();

		nameProperty.setValue(node.getName());
		partFileProperty.setValueFromURI(node.getPartFile());
		dvFileProperty.setValueFromURI(node.getDesignVarsFile());
		feOutputProperty.setValue(node.getFEOutputName());
		descriptionProperty.setValue(node.getDescription());
		timeoutProperty.setValue(node.getTimeout());
		useGridProperty.setValue(getNode().useGrid());

		useLicenseCheckProperty.setValue(node.isUseLicenseCheck());
		retriesLicenseCheckProperty.setValue(node.getRetriesLicenseCheck());
		intervalLicenseCheckProperty.setValue(node.getIntervalLicenseCheck());
		refreshActions();
	}

	/**
	 * Writes every property back to the node, in the same field set that loadData reads; a
	 * WorkflowModelVetoException from super.saveData stops the method before any of these fields
	 * is written.
	 */
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		ANSANode node = getNode();
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setPartFile(partFileProperty.getURI());
		node.setDesignVarsFile(dvFileProperty.getURI());
		node.setFEOutputName(feOutputProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		getNode().setUseGrid(useGridProperty.getValue());
		node.setUseLicenseCheck(useLicenseCheckProperty.getValue());
		node.setRetriesLicenseCheck(retriesLicenseCheckProperty.getValue());
		node.setIntervalLicenseCheck(intervalLicenseCheckProperty.getValue());
	}
	


	private class EditPartAction extends AbstractAction {
		public EditPartAction() {
			super(EDIT_PART_LABEL, ICON_EDIT_PART);

		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// ANSA is started only when its executable is found and executable; otherwise a
			// warning is shown and nothing is saved.
			File f = ANSAUtils.getANSAEXEFile();
			if ((f != null) && f.canExecute()) {
				try {
					// Saves first so the node holds the current part file; a veto here also stops
					// the launch.
					saveData();
					editPart();
				}catch (WorkflowModelVetoException ex){
					JOptionPane.showMessageDialog(ANSAGNodeEditor.this,
									ex.toString(), ANSA_START_ERROR_LABEL,
									JOptionPane.ERROR_MESSAGE);
				}
				catch (IOException ex) {
					JOptionPane.showMessageDialog(
									SwingUtils.actionEventInvoker(evt),
									ex.toString(), ANSA_START_ERROR_LABEL,
									JOptionPane.ERROR_MESSAGE);
				}
			} else
				JOptionPane.showMessageDialog(
							SwingUtils.actionEventInvoker(evt),
							CANNOT_FIND_ANSA_LABEL, ANSA_START_ERROR_LABEL,
							JOptionPane.WARNING_MESSAGE);
		}

		private void editPart() throws IOException {
			ProcessBuilder pb = new ProcessBuilder();
			// Each launch gets a fresh directory under the node's temp dir, and out.log and
			// err.log are written relative to it.
			pb.directory(IOUtils.createTempDir(
							getNode().getTempDir(), "edit", true));
			setArgs(pb);
			setEnv(pb);
			
			new NativeProcess(pb, null, null);
		}

		/**
		 * Assumes a non-null part file, which the action's enabled state ensures. On Windows the
		 * executable, -i and the part path are separate arguments with output redirected by
		 * ProcessBuilder; elsewhere everything is one sh -c command line with shell redirections.
		 */
		private void setArgs(ProcessBuilder pb) throws IOException {
			
			if (ShellEnvironment.isWindowsSystem()) {
				pb.command().add(ANSAUtils.getANSAEXEFile().getCanonicalPath());
				pb.command().add("-i");
				pb.command().add(partFileProperty.getValue().getCanonicalPath());
				pb.redirectOutput(new File(pb.directory(), "out.log"));
				pb.redirectError(new File(pb.directory(), "err.log"));
				
			} else {
				StringBuffer appArg = new StringBuffer();
				appArg.append(ANSAUtils.getANSAEXEFile().getCanonicalPath()+" ");
				appArg.append("-i ");
				// escape single quotes so the path stays one shell word
				appArg.append("'"+partFileProperty.getValue().getCanonicalPath().replace("'", "'\\''")+"' ");
				appArg.append("1>out.log ");
				appArg.append("2>err.log");
				pb.command().add("sh");
				pb.command().add("-c");
				pb.command().add(appArg.toString());
				
			}
			

		}

		/**
		 * Passes the executable and part paths, plus the names of the log files used in setArgs,
		 * to the child process in its environment.
		 */
		private void setEnv(ProcessBuilder pb) throws IOException {
			Map<String, String> env = pb.environment();

			File partFile = partFileProperty.getValue();
			
			env.put("ANSA_EXE_PATH", ANSAUtils.getANSAEXEFile()
							.getCanonicalPath());
			env.put("ANSA_PART_PATH", partFile.getCanonicalPath());

			env.put("APPL_STDOUT", "out.log"); 
			env.put("APPL_STDERR", "err.log");
			
			
		}

	}

	/**
	 * Configures the editor for the given graph node, then returns the menu actions; unlike the
	 * toolbar, this list has no parameter chooser action.
	 */
	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode) {
		configureEditor(workflowEditor, gnode);
		return new Action[] { preferencesAction,
						editPartAction, buildWfAction,  editDriverAction };
	}

	public void setUseLicenseCheckProperty(BooleanPropertyImpl useLicenseCheckProperty) {
		this.useLicenseCheckProperty = useLicenseCheckProperty;
	}

	public BooleanPropertyImpl getUseLicenseCheckProperty() {
		return useLicenseCheckProperty;
	}

	public void setRetriesLicenseCheckProperty(IntPropertyImpl retriesLicenseCheckProperty) {
		this.retriesLicenseCheckProperty = retriesLicenseCheckProperty;
	}

	public IntPropertyImpl getRetriesLicenseCheckProperty() {
		return retriesLicenseCheckProperty;
	}

	public void setIntervalLicenseCheckProperty(IntPropertyImpl intervalLicenseCheckProperty) {
		this.intervalLicenseCheckProperty = intervalLicenseCheckProperty;
	}

	public IntPropertyImpl getIntervalLicenseCheckProperty() {
		return intervalLicenseCheckProperty;
	}
	
	/**
	 * If the file is missing, copies the classpath resource into it, wrapping any IOException with
	 * a message that contains the path. The file must be readable afterwards or an IOException
	 * follows; the method is synchronized on the editor.
	 */
	private synchronized void getDriver(File driverFile, String resource)
		throws IOException {
		try {
			if (!driverFile.exists())
				IOUtils.asciiFileFromInputStream(getClass().getClassLoader()
				.getResourceAsStream(resource), driverFile);
		} catch (IOException ex) {
			throw new IOException(String.format(CANNOT_FIND_DRIVER_LABEL_F,
				driverFile.getAbsolutePath()), ex);
		}
		if (!(driverFile != null && driverFile.canRead()))
			throw new IOException(CANNOT_FIND_DRIVER_LABEL);
		else
			return;
	}
	
	private class EditDriverAction extends AbstractAction {

		public EditDriverAction() {
			super(EDIT_DRIVER_LABEL, ICON_EDIT_DRIVER);
		}

		/**
		 * OutOfMemoryError is reported with its own text, while any other Throwable is logged and
		 * shown as a generic driver-not-valid message.
		 */
		public void actionPerformed(ActionEvent evt) {
			try {
				saveData();
				editDriver(SwingUtils.actionEventInvoker(evt));
			} catch (OutOfMemoryError ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt),
					ex.toString(), ERROR_DIALOG_TITLE,
					JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Error editing driver", ex);
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), DRIVER_NOT_VALID_LABEL,
					ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
			}
		}
		
		protected void editDriver(Component parent) throws OutOfMemoryError,
		Throwable {
			boolean existsCustom;
			
			String resourceLabel;
			final ANSANode node = getNode();
			DriverPadDialog driverPadDialog = new DriverPadDialog(
				DRIVER_EDITOR_TITLE + node.getName(), node.getCharset(),
				node.getTermination());
			
			resourceLabel = (ShellEnvironment.isWindowsSystem()) ? 
			ANSANode.DRIVER_WIN_LABEL : ANSANode.DRIVER_UNIX_LABEL;
			
			// Records whether a readable custom driver existed before getDriver may create it from
			// the platform's default resource, so that a later cancel can tell a user file from a
			// file made for this edit.
			existsCustom = node.getCustomDriverFile() != null
				&& node.getCustomDriverFile().canRead();
			getDriver(node.getCustomDriverFile(), resourceLabel);
		
			// The file is opened with the node's stored charset name, so an unknown charset name
			// makes Charset.forName throw, which actionPerformed reports.
			driverPadDialog.openFile(parent, node.getCustomDriverFile(),
				Charset.forName(node.getCharset()));
			final int result = driverPadDialog.showDialog(parent);
			
			// 1: save
			if (result == 1) {
				// On save, the dialog's chosen charset and line separator are written to the file
				// and stored on the node, so the next edit opens it the same way.
				driverPadDialog.saveFile(parent, node.getCustomDriverFile(),
					driverPadDialog.getCharset(),
					driverPadDialog.getLineSeparator());
				node.setCharset(driverPadDialog.getCharset().displayName());
				node.setTermination(driverPadDialog.getLineSeparator());
			}

			// 2: drop a driver file created only for this edit
			if (result == 2
				&& !existsCustom) {
				node.getCustomDriverFile().delete();
			}

			// 3: remove the custom driver file
			if (result == 3
				&& node.getCustomDriverFile().exists()) {
				node.getCustomDriverFile().delete();
			}

		}
	}
	
	private class BuildWfAction extends AbstractAction {

		public BuildWfAction() {
			super(BUILD_WF_LABEL, ICON_BUILD_WF);

		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				
				saveData();
				// The builder gets the design-variables file first and the part file second;
				// afterwards the graph node's connectors are refreshed.
				new ANSAWfBuilder(new Object[] { dvFileProperty.getValue(), partFileProperty.getValue() }, ANSAGNodeEditor.this);
				
				getGnode().updateGNodeConnectors();

			} catch (Exception e) {
				e.printStackTrace();
				// Prefers the cause's message, so a wrapped exception shows its underlying reason
				// instead of the wrapper text.
				String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
				JOptionPane.showMessageDialog(
				SwingUtils.actionEventInvoker(evt),
				message,
				ERROR_DIALOG_TITLE, JOptionPane.ERROR_MESSAGE);
			}

		}
	}

	/**
	 * Runs a fixed sh -c command line with output redirection through NativeProcess, the same
	 * shape setArgs builds on non-Windows systems.
	 */
	public static void main(String[] args) throws IOException {
		ProcessBuilder pb = new ProcessBuilder();
		pb.directory(new File("/home/demo/"));
		
		pb
				.command("sh", "-c"
						, "/opt/ANSA/ansa_v13.2.0/ansa64.sh -i /home/demo/te st/hook_05.ansa 1>out.log 2>err.log");

		new NativeProcess(pb, null, null);

	}

	@Override
	public void refreshAfterIntrospection() {
	}

	@Override
	public ParameterChooserDecorator getDecorator() {
		// Created on first use and then reused for every later call.
		if (parChoDecorator == null)
			parChoDecorator = new ANSAParameterChooser();
		return parChoDecorator;
	}

	@Override
	public boolean isParameterChooserButtonEnabled() {
		// Uses the same condition as the edit-part action, so parameters can be chosen only once a
		// readable part file is set.
		return isEditButtonEnabled();
	}
	
	
}
