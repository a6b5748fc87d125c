/*
 * Swing editor for an MPINode's settings. initJHead builds three property categories in a
 * CategoryTable, with the advanced and workspace ones collapsed, and adds four toolbar actions.
 * loadData copies the node's fields into the properties and saveData writes them back. Changes to
 * the project or study property call refreshActions, which enables the edit and injection actions
 * only on Windows when the project file is readable and the study name is not blank. The edit
 * action opens the project in the program set in the preferences; the injection action saves and
 * then runs an MPIIntrospector.
 */
package it.velrotix.integration.mpi.workflow.gui.swing;

import it.velrotix.integration.mpi.MPIUtils;
import it.velrotix.integration.mpi.workflow.MPIIntrospector;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.IOUtils;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;

public class MPIGNodeEditor extends IntegrationNodeEditor<MPINode> implements PropertyChangeListener {
	
	/**
	 * Each label and message below is resolved once, when the class loads, through
	 * MPINodeManager.getString.
	 */
	private static final String HELP_PAGE = MPINodeManager.getString("mpi.help");

	private static final String CHECK_PREFERENCES = MPINode.CHECK_PREFERENCES_LABEL;
	
	private static final String CATEGORY = MPINodeManager.getString("mpi.label.title");
	
	private static final String NAME_LABEL = MPINodeManager.getString("mpi.label.name");

	public static final String PROJECT_LABEL = MPINodeManager.getString("mpi.label.project.file");
	
	private static final String STUDY_LABEL = MPINodeManager.getString("mpi.label.study.name");
	
	private static final String CATEGORY_ADVANCED = MPINodeManager.getString("mpi.label.title.advanced");
	
	private static final String CATEGORY_WORK_SPACE = MPINodeManager.getString("mpi.label.title.workspace");

	private static final String RELATIVE_LABEL = MPINodeManager.getString("mpi.label.project.relative");
	
	public static final String MACRO_BEFORE_LABEL =
		MPINodeManager.getString("mpi.label.macrobefore");

	public static final String MACRO_AFTER_LABEL =
		MPINodeManager.getString("mpi.label.macroafter");

	private static final String DELETE_STUDY_LABEL = MPINodeManager.getString("mpi.label.study.delete");
	
	private static final String TIMEOUT_LABEL = MPINodeManager.getString("mpi.label.timeout");
	
	private static final String EDIT_LABEL = MPINodeManager.getString("mpi.label.project.edit");
	
	public static final String INJECTION_LOCATION_LABEL = MPINodeManager.getString("mpi.label.button.injection");
	
	private static final String MPI_START_ERROR_LABEL = MPINodeManager.getString("mpi.error.start");
	
	private static final String CANNOT_FIND_PROGRAM_LABEL = MPINodeManager.getString("mpi.error.program.find");

	private static final String SET_CWD = MPINodeManager.getString("mpi.label.set.cwd");
	private static final String SET_ID = MPINodeManager.getString("mpi.label.set.id");
	private static final String SET_USER = MPINodeManager.getString("mpi.label.set.user");
	private static final String SET_PRJ = MPINodeManager.getString("mpi.label.set.prj");
	private static final String SET_STUDY = MPINodeManager.getString("mpi.label.set.study");
	
	private static final String PREFERENCES_LABEL = MPINodeManager.getString("mpi.label.preferences");
	
	/**
	 * Toolbar icons are also loaded once, at class initialisation.
	 */
	public static final Icon ICON_EDIT =
		MPINodeManager.getIcon("mpi.icon.edit.24");

	public static final Icon ICON_PREF = 
		MPINodeManager.getIcon("mpi.icon.pref.24");
	
	public static final Icon INJECTION_LOCATION_EDIT =
		MPINodeManager.getIcon("mpi.icon.injection.24");
		

	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private NodeFileProperty  projectProperty; 
	private StringPropertyImpl studyProperty;
	private BooleanPropertyImpl deleteStudyProperty;
	private IntPropertyImpl timeoutProperty;

	private NodeFileProperty macroBeforeProperty;
	private NodeFileProperty macroAfterProperty;

	private StringPropertyImpl cwdVarProperty;
	private StringPropertyImpl idVarProperty;
	private StringPropertyImpl userVarProperty;
	private StringPropertyImpl prjVarProperty;
	private StringPropertyImpl studyVarProperty;

	
	private CategoryTable propertyPanel;
	private Action editProjectAction;
	private Action editPrefsAction;
	private Action injectionLocationAction;
	

	/**
	 * Built here so the field is never null before initJHead runs; initJHead replaces it with an
	 * instance built with an extra true argument.
	 */
	private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl(
			"usegrid", USE_GRID_LABEL);
	


	public MPIGNodeEditor() {
		super(HELP_PAGE);
	}

	public String getTitle() {
		return CATEGORY;
	}

	/**
	 * The edit action starts disabled until refreshActions has checked the project and study. The
	 * preferences action depends only on the operating system: it is enabled on Windows and
	 * disabled elsewhere.
	 */
	protected void initActions() {
		editProjectAction = new EditProjectAction();
		
		editPrefsAction = new PreferencesAction(this, PREFERENCES_LABEL,
				MPIUtils.MPI_LABEL, ICON_PREF);
		
		injectionLocationAction = new InjectionLocationSetAction();

		editProjectAction.setEnabled(false);
		
		if (ShellEnvironment.isWindowsSystem())
			editPrefsAction.setEnabled(true);
		else 
			editPrefsAction.setEnabled(false);

	}
	
	/**
	 * Registered only on the project and study properties, the two values that isEditButtonEnabled
	 * reads, so any change to either re-evaluates the buttons.
	 */
	public void propertyChange(PropertyChangeEvent evt){
		refreshActions();
	}
	
	/**
	 * Both actions use the same check, so the injection button is enabled exactly when the edit
	 * button is.
	 */
	@Override
	protected void refreshActions() {
		
		super.refreshActions();
		
		editProjectAction.setEnabled(isEditButtonEnabled());
		injectionLocationAction.setEnabled(isInjectionPointEnabled());
		
	}

	/**
	 * Builds the head panel. initActions runs before the properties exist because the listeners
	 * added below call refreshActions, which dereferences the action fields.
	 */
	@SuppressWarnings("serial")
	@Override
	protected void initJHead() {
		super.initJHead();
		
		getHead().setLayout(new GridBagLayout());
		
		initActions();
		

		// The three categories share the path "mpiNode" and differ only in their titles, which
		// collapseCategory later uses to find them.
		String[] path = new String[] { "mpiNode" };
		Category category = new Category(path, CATEGORY);
		Category categoryAdvanced = new Category(path, CATEGORY_ADVANCED);
		Category categoryWorkSpace = new Category(path, CATEGORY_WORK_SPACE);

		nameProperty = new StringPropertyImpl("name", NAME_LABEL);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		
		projectProperty = new NodeFileProperty(this,"project", PROJECT_LABEL);
		
		// Only project and study get this editor as a listener; the other properties never change
		// which actions are enabled.
		projectProperty.addPropertyChangeListener(this);
		
		studyProperty = new StringPropertyImpl("study", STUDY_LABEL);
		studyProperty.addPropertyChangeListener(this);
		
		// The macro file properties pass an extra true argument that the project property does
		// not.
		macroBeforeProperty = new NodeFileProperty(this,"macrobefore",
				MACRO_BEFORE_LABEL, true);
		macroAfterProperty = 
			new NodeFileProperty(this,"macroafter", MACRO_AFTER_LABEL, true);
		
		deleteStudyProperty = new BooleanPropertyImpl("deletestudy", 
				DELETE_STUDY_LABEL);
		
		// The timeout is bounded from 0 to Integer.MAX_VALUE, so negative values are outside its
		// range.
		timeoutProperty = new IntPropertyImpl("timeout", 0,	Integer.MAX_VALUE, 
				TIMEOUT_LABEL);
		
		useGridProperty = new BooleanPropertyImpl("usegrid", true,
				USE_GRID_LABEL);


		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());

		

		// The file choosers accept only the MPI project format for the project and only the
		// VBScript format for the two macros.
		projectProperty.setAcceptedFormats(new FileFormat[] {MPINodeManager.MPI_PROJECT_FORMAT});
		
		macroBeforeProperty.setAcceptedFormats(new FileFormat[] {MPINodeManager.VBSCRIPT_FORMAT});
		macroAfterProperty.setAcceptedFormats(new FileFormat[] {MPINodeManager.VBSCRIPT_FORMAT});
		
		cwdVarProperty = new StringPropertyImpl("cwd", SET_CWD);
		idVarProperty = new StringPropertyImpl("idvar", SET_ID);
		userVarProperty = new StringPropertyImpl("uservar", SET_USER);
		prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
		studyVarProperty = new StringPropertyImpl("studyvar", SET_STUDY);

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);

		category.addProperty(projectProperty);
		category.addProperty(studyProperty);
		
		categoryWorkSpace.addProperty(cwdVarProperty);
		categoryWorkSpace.addProperty(idVarProperty);
		categoryWorkSpace.addProperty(userVarProperty);
		categoryWorkSpace.addProperty(prjVarProperty);
		categoryWorkSpace.addProperty(studyVarProperty);

		categoryAdvanced.addProperty(macroBeforeProperty);
		categoryAdvanced.addProperty(macroAfterProperty);

		categoryAdvanced.addProperty(deleteStudyProperty);

		categoryAdvanced.addProperty(timeoutProperty);
		categoryAdvanced.addProperty(useGridProperty);
		
		propertyPanel = new CategoryTable();
		propertyPanel
				.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(categoryAdvanced);
		propertyPanel.addCategory(categoryWorkSpace);

		
		// EXPAND_ALL opens every category, so the advanced and workspace ones are collapsed
		// afterwards by title, leaving only the main category open.
		propertyPanel.collapseCategory(CATEGORY_ADVANCED);
		propertyPanel.collapseCategory(CATEGORY_WORK_SPACE);

		// The panel goes in grid row 1 with weight 1 in both directions and BOTH fill, so it takes
		// all the spare space in the head.
		UIComponent.constrain(getHead(), propertyPanel, 0, 1,
				1, 1, 1, 1,
				java.awt.GridBagConstraints.BOTH,
				java.awt.GridBagConstraints.CENTER, 8);

		// Toolbar order: edit project, parameter chooser, injection location, preferences.
		addActionToToolbar(editProjectAction);
		addActionToToolbar(getParameterChooserAction());
		addActionToToolbar(injectionLocationAction);
		addActionToToolbar(editPrefsAction);
		
	}

	@Override
	protected void loadData() {
		super.loadData();
		MPINode node = getNode();
		nameProperty.setValue(node.getName());
		// File-backed properties are filled from the node's URIs through setValueFromURI, while
		// plain properties take their values directly.
		projectProperty.setValueFromURI(node.getProjectFile());
		studyProperty.setValue(node.getStudy());
		descriptionProperty.setValue(node.getDescription());
		deleteStudyProperty.setValue(node.isDeleteStudy());
		timeoutProperty.setValue(node.getTimeout());
		useGridProperty.setValue(node.useGrid());
		macroBeforeProperty.setValueFromURI(node.getMacroBefore());
		macroAfterProperty.setValueFromURI(node.getMacroAfter());

		cwdVarProperty.setValue(node.getCwdVar());
		idVarProperty.setValue(node.getIdVar());
		userVarProperty.setValue(node.getUserVar());
		prjVarProperty.setValue(node.getPrjVar());
		studyVarProperty.setValue(node.getStudyVar());
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		MPINode node = getNode();

		// Commits any cell still being edited in the table; without this, a value the user has
		// typed but not confirmed would be lost from the save.
		propertyPanel.stopEditing();

		String name = nameProperty.getValue();
		URI projectFile = projectProperty.getURI();
		String  studyName = studyProperty.getValue();
		String description = descriptionProperty.getValue();
		boolean deleteStudy = deleteStudyProperty.getValue();
		int timeout = timeoutProperty.getValue();
		URI macroBeforeFile = macroBeforeProperty.getURI();
		URI macroAfterFile = macroAfterProperty.getURI();

		node.setName(name);
		node.setDescription(description);
		node.setProject(projectFile);
		node.setStudy(studyName);
		node.setDeleteStudy(deleteStudy);
		node.setTimeout(timeout);
		node.setMacroBefore(macroBeforeFile);
		node.setMacroAfter(macroAfterFile);

		node.setCwdVar(cwdVarProperty.getValue());
		node.setIdVar(idVarProperty.getValue());
		node.setUserVar(userVarProperty.getValue());
		node.setPrjVar(prjVarProperty.getValue());
		node.setStudyVar(studyVarProperty.getValue());

		node.setUseGrid(useGridProperty.getValue());
	}
	

	private boolean isInjectionPointEnabled() {
		
		 return isEditButtonEnabled();
	}

	
	/**
	 * Returns false at once off Windows. Otherwise the project file must be non-null, exist, not
	 * be a directory and be readable, and the study must be non-null and non-blank. For example, a
	 * study of "  " trims to "" and disables the button.
	 */
	private boolean isEditButtonEnabled(){
		
		if (!ShellEnvironment.isWindowsSystem())
			return false;
		
		File file = projectProperty.getValue();

		boolean isFileValid = (file != null
				&& file.exists()
				&& ! file.isDirectory()
				&& file.canRead());
		
		boolean  isStudyNameValid = (studyProperty.getValue() != null 
				&&! studyProperty.getValue().trim().equals(""));

		return isFileValid  && isStudyNameValid;
	}
	
	/**
	 * The parameter chooser uses a looser check than the edit button, because it also works off
	 * Windows.
	 */
	@Override
	public boolean isParameterChooserButtonEnabled() {
		return isIntroButtonEnabled();
	}
	
	
	
	/**
	 * The first test fails only when both are false: the node reports no grid use for the
	 * checkbox's current value, and the system is not Windows. So off Windows with grid use
	 * enabled, the button depends only on the file and study checks below.
	 */
	private boolean isIntroButtonEnabled () {

		if (!getNode().useGridSystem(useGridProperty.getValue()) 
				&& !ShellEnvironment.isWindowsSystem())
			return false;
		
		File file = projectProperty.getValue();

		boolean isFileValid = (file != null
				&& file.exists()
				&& ! file.isDirectory()
				&& file.canRead());
		
		boolean  isStudyNameValid = (studyProperty.getValue() != null 
				&&! studyProperty.getValue().trim().equals(""));

		return isFileValid  && isStudyNameValid;
		
	}


	
	
	private class EditProjectAction extends AbstractAction {

		public EditProjectAction() {
			super(EDIT_LABEL, ICON_EDIT);
		}

		/**
		 * Runs only when the program file from the preferences is set and executable; otherwise an
		 * error dialog titled with the check-preferences label is shown and nothing runs.
		 */
		public void actionPerformed(ActionEvent evt) {
			
			if (MPINodeManager.getNodePreferences().getSynergyFile() != null 
					&& MPINodeManager.getNodePreferences().getSynergyFile()
						.canExecute()) {
				
				try {
					
					// Saves first so the node matches the panel. Any exception, including a veto
					// from saveData or a launch failure, is shown in an error dialog instead of
					// propagating.
					saveData();

					editPrj();

				} catch (Exception ex) {

					JOptionPane.showMessageDialog(
							SwingUtils.actionEventInvoker(evt),
							ex.toString(), 
							MPI_START_ERROR_LABEL,
							JOptionPane.ERROR_MESSAGE);
					
				}

			} else 
		
				JOptionPane.showMessageDialog(
						SwingUtils.actionEventInvoker(evt),
						CANNOT_FIND_PROGRAM_LABEL,
						CHECK_PREFERENCES,
						JOptionPane.ERROR_MESSAGE);
				
		}

		/**
		 * Creates a temporary "edit" directory under the node's temp dir and uses it as the
		 * working directory. It then starts the program with the canonical project path as its
		 * only argument, without waiting for the process or reading its output.
		 */
		private void editPrj() throws Exception {

			MPINode node = getNode();
			
			File procDir = IOUtils.createTempDir(node.getTempDir(), "edit", true);

			File appFile=MPINodeManager.getNodePreferences().getSynergyFile();

			ProcessBuilder pb = new ProcessBuilder();

			pb.command().add(appFile.getCanonicalPath());
			pb.command().add(
					projectProperty.getValue().getCanonicalPath());

			pb.directory(procDir);

			pb.start();
		}
	}

	private class InjectionLocationSetAction extends AbstractAction {

		public InjectionLocationSetAction() {
			super(INJECTION_LOCATION_LABEL, INJECTION_LOCATION_EDIT);

		}

		public void actionPerformed(ActionEvent evt) {
			try {
				// The node is saved before introspection. A veto is only logged, and introspection
				// is then skipped.
				saveData();
				try {
					MPIIntrospector introspector = new MPIIntrospector(getNode(),
							null);
		
					

					// The editor itself is passed to the introspection thread, and updateWorkflow
					// follows in the same try block. Failures from either are logged at SEVERE
					// level and not shown to the user.
					introspector.startIntrospectionThread(MPIGNodeEditor.this);
					introspector.updateWorkflow();
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE,
							e.getMessage(), e);
				}
			} catch (WorkflowModelVetoException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						e.getMessage(), e);
			}

		}
	}
	
	/**
	 * Re-checks the edit and injection buttons once introspection is done.
	 */
	@Override
	public void refreshAfterIntrospection() {
		refreshActions();
	}
	
	/**
	 * Whatever gnode is passed, only the edit-project action is offered.
	 */
	@Override
	public Action[] getActions(GNode gnode) {
		return new Action[] { editProjectAction };
	}
	
	/**
	 * Each call builds a new decorator bound to the node returned by getNode at that moment.
	 */
	@Override
	public ParameterChooserDecorator getDecorator() {
		return new MPIDecorator(getNode());
	}
	
}
