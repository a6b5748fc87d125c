/*
 * Provides the Swing property editor for a DOS batch workflow node. initJHead builds three
 * property categories (main, advanced, and read-only file statistics) and places them in the head
 * panel with the edit, test and preferences toolbar actions. loadData copies the node's values
 * into the properties and saveData writes them back. The edit action makes sure a script file
 * exists, saves the properties, and opens a batch-syntax code pad. When the pad is saved, the
 * node's charset, line termination and modification time are updated and the statistics are
 * refreshed. Property change events keep the edit action's enabled state and the fork/use-grid
 * pair consistent.
 */
package it.velrotix.integration.dosbatch.workflow.gui.swing;

import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.tokenmarker.BatchFileTokenMarker;

import it.velrotix.integration.dosbatch.DOSBatchUtils;
import it.velrotix.integration.dosbatch.workflow.DOSBatchNode;
import it.velrotix.integration.dosbatch.workflow.library.DOSBatchNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ScriptDataOutputConnectorEditor;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.DatePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.CodeEditorPad;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.util.system.ShellEnvironment;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;
import it.velrotix.workflow.gui.swing.NodeConnectorsTreeModel;
import it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFileProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Registers itself as listener only on scriptFileProperty and forkProperty in initJHead;
 * propertyChange ignores events from any other source.
 */
public class DOSBatchGNodeEditor extends IntegrationNodeEditor<DOSBatchNode> implements PropertyChangeListener {
	
	/**
	 * The label, message and icon constants are each resolved once, when the class loads, through
	 * DOSBatchNodeManager.
	 */
	private static final String SCRIPT_NAME =
		DOSBatchNodeManager.getString("dosbatch.label.script.name");
	
	private static final String EDIT_SCRIPT =
		DOSBatchNodeManager.getString("dosbatch.label.edit.script");

	private static final String HELP_PAGE =
		DOSBatchNodeManager.getString("dosbatch.help");

	private static final String PREFERENCES_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.preferences");

	private static final String STATISTICS_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.label.statistics");

	private static final String CHARSET_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.charset");

	private static final String LINE_SEPARATOR_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.line.separator");

	/**
	 * Public because it serves both as the script property's label here and as the prefix of the
	 * code pad's window title in editScript.
	 */
	public static final String DOS_SCRIPT =
		DOSBatchNodeManager.getString("dosbatch.label.dosbatch.script");

	private static final String LENGTH_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.length");
	
	private static final String LAST_MODIFIED_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.last.modified");

	private static final String PRIORITY_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.priority");
	
	private static final String PRIORITY_HIGH_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.priority.high");

	private static final String PRIORITY_ABOVENORMAL_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.priority.abovenormal");

	private static final String PRIORITY_NORMAL_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.priority.normal");

	private static final String PRIORITY_BELOWNORMAL_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.priority.belownormal");

	private static final String PRIORITY_LOW_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.priority.low");

	private static final String ERROR_EDITING_SCRIPT_LABEL =
		DOSBatchNodeManager.getString("dosbatch.error.editing.script");

	private static final String CANNOT_EDIT_SCRIPT =
		DOSBatchNodeManager.getString("dosbatch.error.cannot.edit.script");
	
	private static final String CHARSET_NOT_SUPPORTED =
		DOSBatchNodeManager.getString("dosbatch.error.unsupported.charset");

	private static final String CATEGORY =
		DOSBatchNodeManager.getString("dosbatch.label.props");

	private static final String CATEGORY_ADVANCED =
		DOSBatchNodeManager.getString("dosbatch.label.advanced.props");

	private static final String SET_PWD =
		DOSBatchNodeManager.getString("dosbatch.label.set.pwd");
	
	private static final String SET_ID =
		DOSBatchNodeManager.getString("dosbatch.label.set.id");
	
	private static final String SET_USER =
		DOSBatchNodeManager.getString("dosbatch.label.set.user");
	
	private static final String SET_PRJ =
		DOSBatchNodeManager.getString("dosbatch.label.set.prj");

	private static final String SET_OUT_FILE_NAME =
		DOSBatchNodeManager.getString("dosbatch.label.set.out.file.name");
	
	private static final String TIMEOUT_LABEL =
		DOSBatchNodeManager.getString("dosbatch.label.timeout");
	
	private static final String TEST_CONFIG =
		DOSBatchNodeManager.getString("dosbatch.label.test.config");
	
	private static final Icon ICON_TEST =
		DOSBatchNodeManager.getIcon("dosbatch.icon.test.24");

	private static final Icon ICON_EDIT =
		DOSBatchNodeManager.getIcon("dosbatch.icon.edit.24");

	private static final Icon ICON_PREF =
		DOSBatchNodeManager.getIcon("dosbatch.icon.prefs.24");

	/**
	 * The property fields are all created in initJHead, so loadData, saveData, refreshActions and
	 * the actions depend on initJHead having run first.
	 */
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private SelectPropertyImpl<String, String> priorityProperty; 
	private StringPropertyImpl charsetProperty;
	private StringPropertyImpl lineSeparatorProperty;
	private IntPropertyImpl lengthProperty;
	private DatePropertyImpl lastModified;
	private NodeFileProperty scriptFileProperty;
	private StringPropertyImpl pwdVarProperty;
	private StringPropertyImpl idVarProperty;
	private StringPropertyImpl userVarProperty;
	private StringPropertyImpl prjVarProperty;
	private StringPropertyImpl outFileProperty;
    private IntPropertyImpl timeoutProperty;
    private BooleanPropertyImpl forkProperty;
    private BooleanPropertyImpl useGridProperty;

	private CategoryTable propertyPanel;
	private Action editScriptAction;
	private Action testAction;
	private Action preferencesAction;
	
	/**
	 * Evaluated once per class load; initActions uses it to decide whether the preferences action
	 * can be used.
	 */
	private static final boolean IS_WIN = ShellEnvironment.isWindowsSystem();
	
	/**
	 * initActions creates the three actions that initJHead later adds to the toolbar, so they must
	 * exist before the head is built.
	 */
	public DOSBatchGNodeEditor() {
		super(HELP_PAGE);
		initActions();
	}

	/**
	 * These script connector editors are also the ones passed to NodeConnectorsTreeModel when the
	 * code pad is opened in editScript.
	 */
	protected DataInputConnectorEditor createDataInputConnectorEditor() {
		return new ScriptDataInputConnectorEditor();
	}

	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		return new ScriptDataOutputConnectorEditor();
	}

	private void initActions() {
		editScriptAction = new EditScriptAction();
		testAction = new TestAction(this, TEST_CONFIG, ICON_TEST);
		preferencesAction = new PreferencesAction(this, PREFERENCES_LABEL,
				DOSBatchUtils.DOS_LABEL, ICON_PREF);
		// Off Windows the preferences action stays visible on the toolbar but can never be
		// triggered.
		if (!IS_WIN) { 
			preferencesAction.setEnabled(false);
		}
	}

	public String getTitle() {
		return CATEGORY;
	}

	
	/**
	 * Adds the node's own categories on top of whatever the superclass head provides.
	 */
	protected  void initJHead() {
		super.initJHead();

		Category category = new Category(CATEGORY);
		nameProperty = new StringPropertyImpl("name", SCRIPT_NAME);
		descriptionProperty = new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		scriptFileProperty = new NodeFileProperty(this, "scriptfile", DOS_SCRIPT);
		// Listening here lets refreshActions re-evaluate the edit action each time the chosen
		// script file changes.
		scriptFileProperty.addPropertyChangeListener(this);

		// The two arrays are parallel: index i pairs a stored key with its display label, so
		// "HIGH" is shown as PRIORITY_HIGH_LABEL. The node stores and returns only the key,
		// through setSelectedKey and getSelectedKey.
		String[] keys = new String[] {"HIGH", "ABOVENORMAL", "NORMAL", "BELOWNORMAL", "LOW"};
		String[] objs = new String[] {PRIORITY_HIGH_LABEL, PRIORITY_ABOVENORMAL_LABEL, PRIORITY_NORMAL_LABEL,
				PRIORITY_BELOWNORMAL_LABEL, PRIORITY_LOW_LABEL};
		priorityProperty = new SelectPropertyImpl<String, String>("priority", keys, objs, PRIORITY_LABEL);

		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(scriptFileProperty);
		category.addProperty(priorityProperty);

		Category advancedCategory = new Category(CATEGORY_ADVANCED);
		// Timeout accepts 0 up to Integer.MAX_VALUE; negative values are outside the property's
		// range.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
		useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
        forkProperty = new BooleanPropertyImpl("fork", IntegrationUtils.FORK_LABEL);
        // Changes to fork drive the enabled state of useGridProperty in propertyChange.
        forkProperty.addPropertyChangeListener(this);
		pwdVarProperty = new StringPropertyImpl("pwdvar", SET_PWD);
		idVarProperty = new StringPropertyImpl("idvar", SET_ID);
		userVarProperty = new StringPropertyImpl("uservar", SET_USER);
		prjVarProperty = new StringPropertyImpl("prjvar", SET_PRJ);
		outFileProperty = new StringPropertyImpl("outfilename", SET_OUT_FILE_NAME);

		advancedCategory.addProperty(timeoutProperty);
		advancedCategory.addProperty(useGridProperty);
		advancedCategory.addProperty(forkProperty);
		advancedCategory.addProperty(pwdVarProperty);
		advancedCategory.addProperty(idVarProperty);
		advancedCategory.addProperty(userVarProperty);
		advancedCategory.addProperty(prjVarProperty);
		advancedCategory.addProperty(outFileProperty);

		Category fileStatistics = new Category(STATISTICS_LABEL);
		charsetProperty = new StringPropertyImpl("charset", CHARSET_LABEL);
		// The four statistics properties are display-only and are filled exclusively by
		// updateFileStatistics.
		charsetProperty.setEditable(false);
		lineSeparatorProperty = new StringPropertyImpl("termination", LINE_SEPARATOR_LABEL);
		lineSeparatorProperty.setEditable(false);
		lengthProperty = new IntPropertyImpl("length", 0, Integer.MAX_VALUE, LENGTH_LABEL);
		lengthProperty.setEditable(false);
		lastModified = new DatePropertyImpl("lastmodified", LAST_MODIFIED_LABEL);
		lastModified.setEditable(false);

		fileStatistics.addProperty(charsetProperty);
		fileStatistics.addProperty(lineSeparatorProperty);
		fileStatistics.addProperty(lengthProperty);
		fileStatistics.addProperty(lastModified);
		
		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(advancedCategory);
		propertyPanel.addCategory(fileStatistics);

		UIComponent.constrain(getHead(), propertyPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8);

		// Toolbar order follows these calls: edit, then test, then preferences.
		addActionToToolbar(editScriptAction);
		addActionToToolbar(testAction);
		addActionToToolbar(preferencesAction);

	}

	@Override
	protected void loadData() {
		super.loadData();
		DOSBatchNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		// The property resolves the node's stored URI to a file; refreshActions later inspects
		// both the URI and the file.
		scriptFileProperty.setValueFromURI(node.getScriptFile());
		priorityProperty.setSelectedKey(node.getPriority());
		timeoutProperty.setValue(node.getTimeout());
		useGridProperty.setValue(node.useGrid());
        forkProperty.setValue(node.isFork());
		pwdVarProperty.setValue(node.getPwdVar());
		idVarProperty.setValue(node.getIdVar());
		userVarProperty.setValue(node.getUserVar());
		prjVarProperty.setValue(node.getPrjVar());
		outFileProperty.setValue(node.getOutFileName());

		// Runs last because both calls read scriptFileProperty, which was set a few lines above.
		updateFileStatistics();
		refreshActions();
	}

	/**
	 * There are three cases. With no file yet the action is enabled, because it can create an
	 * embedded script. With a relative URI it is disabled. Otherwise it is enabled only when the
	 * resolved file exists on disk.
	 */
	protected void refreshActions() {
		if (scriptFileProperty.getValue() == null) {
			editScriptAction.setEnabled(true);
		} else if (RelativeFileURIResolver.isRelativeURI(scriptFileProperty.getURI())) {
			editScriptAction.setEnabled(false);
		} else {
			editScriptAction.setEnabled(scriptFileProperty.getValue().exists());
		}
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		DOSBatchNode node = getNode();
		// Ends any cell edit still in progress, so a value being typed is included in the values
		// read below.
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		// The statistics fields are not written back here; charset, termination and last-modified
		// reach the node only through editScript.
		node.setScriptFile(scriptFileProperty.getURI());
		node.setPriority(priorityProperty.getSelectedKey());
		node.setTimeout(timeoutProperty.getValue());
        node.setFork(forkProperty.getValue());
		node.setPwdVar(pwdVarProperty.getValue());
		node.setIdVar(idVarProperty.getValue());
		node.setUserVar(userVarProperty.getValue());
		node.setPrjVar(prjVarProperty.getValue());
		node.setOutFileName(outFileProperty.getValue());
		node.setUseGrid(useGridProperty.getValue());
	}

	/**
	 * Expects scriptFileProperty to hold a non-null file, which EditScriptAction guarantees before
	 * calling. Exceptions not caught here, including the IOException and Throwable declared on the
	 * method, go back to the action's handlers.
	 */
	private void editScript(final Component parent) throws OutOfMemoryError,
			Throwable {
		final DOSBatchNode node = getNode();
		final File scriptFile = scriptFileProperty.getValue();
		// A missing or zero-length file is not opened, so a freshly created embedded script starts
		// as an empty pad instead of being read.
		final boolean emptyScriptFile = !scriptFile.exists() || scriptFile.length() == 0;

		final CodeEditorPad scriptPad = new CodeEditorPad(new LanguageSpec(
				"DOS Batch", "cmd,bat", new BatchFileTokenMarker(), "", ""),
				new NodeConnectorsTreeModel(getDataInputConnectorEditor(),
						getDataOutputConnectorEditor()));

		try {
			// The separator is set before openFile so the pad starts from the node's recorded
			// termination.
			scriptPad.setLineSeparator(node.getTermination());
			if(!emptyScriptFile) {
				// Charset.forName throws UnsupportedCharsetException when the node's stored
				// charset name has no runtime support; the catch below reports it instead of
				// opening the file.
				scriptPad.openFile(parent, scriptFile, Charset.forName(node
					.getCharset()));
			}

			int result = scriptPad.showScriptPad(parent, DOS_SCRIPT + ": "
					+ node.getName(), getClass().getName());

			// 1: the pad was closed with a request to save
			if (result == 1) {
				// Saves with the pad's current charset and separator, which may differ from those
				// it was opened with, and then records both on the node so the next edit reopens
				// the file the same way.
				scriptPad.saveFile(parent, scriptFile, scriptPad.getCharset(),
						scriptPad.getLineSeparator());
				node.setCharset(scriptPad.getCharset().displayName());
				node.setTermination(scriptPad.getLineSeparator());
				// The timestamp is read from the file just written, so the statistics show the
				// save time.
				node.setLastModified(scriptFile.lastModified());
				updateFileStatistics();
			}
		} catch (UnsupportedCharsetException ex) {
			JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
					CHARSET_NOT_SUPPORTED + ": " + node.getCharset(),
					CANNOT_EDIT_SCRIPT,
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Runs on every exit path: the pad is cleared and the node is invalidated even when
			// the pad was cancelled or the charset failed.
			scriptPad.clear();
			node.invalidate();
		}
	}

	/**
	 * Charset and separator come from the node; length comes from the file on disk, or 0 when
	 * there is no file or it does not exist; last-modified comes from the node's stored time, not
	 * the file's.
	 */
	private void updateFileStatistics() {
		DOSBatchNode node = getNode();
		charsetProperty.setValue(node.getCharset());
		lineSeparatorProperty.setValue(node.getTermination().getLabel());
		File scriptFile = scriptFileProperty.getValue();
		
		lengthProperty.setValue(
				scriptFile != null && scriptFile.exists() ?
						(int)scriptFile.length() :  0);
		// The node's time is treated as epoch milliseconds by Date, the same unit
		// File.lastModified returns in editScript.
		lastModified.setValue(new Date(node.getLastModified()));
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource().equals(scriptFileProperty)) {
			refreshActions();
		} else if (evt.getSource().equals(forkProperty)) {
            // Fork and grid are exclusive. Turning fork on clears and locks use-grid. Turning it
            // off only unlocks it, so use-grid stays false until the user sets it again.
            boolean isFork = forkProperty.getValue();   
            if (isFork) {
                useGridProperty.setValue(false);
                useGridProperty.setEnabled(false);
            } else {
                useGridProperty.setEnabled(true);
            }
        }
	}

	/**
	 * The toolbar action that creates the script file if needed, then opens it for editing.
	 */
	private class EditScriptAction extends AbstractAction {

		public EditScriptAction() {
			super(EDIT_SCRIPT, ICON_EDIT);
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				// With no script chosen, an embedded URI named DOSBATCH_SCRIPT_NAME is created,
				// assigned, and backed by an empty file with its parent directories. editScript
				// then sees a zero-length file and opens an empty pad.
				if (scriptFileProperty.getValue() == null) {
					URI uri = scriptFileProperty
							.createEmbeddedURI(DOSBatchNode.DOSBATCH_SCRIPT_NAME);
					scriptFileProperty.setValueFromURI(uri);
					scriptFileProperty.getValue().getParentFile().mkdirs();
					scriptFileProperty.getValue().createNewFile();
				}
				// Saving first pushes the current name and script URI to the node, which
				// editScript reads for the pad title and which the node holds while the file is
				// edited. A WorkflowModelVetoException here ends in the Throwable handler and
				// skips editing.
				saveData();
				editScript(SwingUtils.actionEventInvoker(evt));
			} catch (OutOfMemoryError ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
						ERROR_EDITING_SCRIPT_LABEL,
						JOptionPane.ERROR_MESSAGE);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
						ERROR_EDITING_SCRIPT_LABEL,
						JOptionPane.ERROR_MESSAGE);
			} catch (Throwable ex) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE,
						"Error editing dos batch script", ex);
				JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), ex.toString(),
						ERROR_EDITING_SCRIPT_LABEL,
						JOptionPane.ERROR_MESSAGE);
			} finally {
				// Always re-checks enablement, since the script file may have just been created.
				refreshActions();
			}
		}
	}

	/**
	 * Intentionally does nothing for this node type.
	 */
	public void refreshAfterIntrospection() {
	}

	/**
	 * This editor supplies no parameter chooser decorator.
	 */
	public ParameterChooserDecorator getDecorator() {
		return null;
	}
	
}
