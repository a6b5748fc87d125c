/*
 * Swing editor for an EasyDriver node, with a property table for name, description, timeout and
 * grid use, and a toolbar to edit the driver template, export the node as a plugin file and open
 * the preferences. loadData copies node values into the table and saveData writes them back, and
 * both end with refreshActions, which enables the export button only when the node's driver, rules
 * and support files all validate. The template action first saves the table into the node, opens a
 * template editor wired to this editor's connector editors, and then reloads the node into the
 * table. initJHead must run before loadData or saveData, because the name, description and timeout
 * properties and the export button are only created there.
 */
package it.velrotix.integration.easydriver.workflow.gui.swing;

import it.velrotix.integration.easydriver.EasyDriverUtils;
import it.velrotix.integration.easydriver.editor.EasyDriverTemplateEditor;
import it.velrotix.integration.easydriver.plugin.EasyDriverPlugin;
import it.velrotix.integration.easydriver.workflow.EasyDriverDataInputConnectorEditor;
import it.velrotix.integration.easydriver.workflow.EasyDriverDataOutputConnectorEditor;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.library.EasyDriverNodeManager;
import it.velrotix.integration.utils.IntegrationNodeEditor;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.util.export.FileFormat;
import it.velrotix.util.props.BooleanPropertyImpl;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.FilePropertyImpl;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.swing.VelrotixFileChooser;
import it.velrotix.util.swing.FrontierFileFilter;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * {@link EasyDriverGNodeEditor} is the editor for the {@link EasyDriverNode}.
 * It provides the visualization of the properties associated with the {@link EasyDriverNode} and a way to
 * edit them. It is possible to edit the EasyDriver template in a dedicated editor showing the input and output
 * parameters for the node.
 * <p>
 * See also {@link EasyDriverNode}.
 */

public class EasyDriverGNodeEditor extends IntegrationNodeEditor<EasyDriverNode>{

	/**
	 * Format pattern: initJHead fills it with the node's description to title the advanced
	 * category.
	 */
	private static final String CATEGORY_ADVANCED = EasyDriverNodeManager.getString("easydriver.label.advanced.props");

	private static final String PREFERENCES_LABEL =
		EasyDriverNodeManager.getString("easydriver.label.preferences");

	private static final String TIMEOUT_LABEL =
		EasyDriverNodeManager.getString("easydriver.label.timeout");

	/**
	 * The only label here with package visibility rather than private.
	 */
	static final String NODE_NAME = EasyDriverNodeManager.getString("easydriver.label.node.name");
	
	private static final String EDIT_CONFIGURATION =
		EasyDriverNodeManager.getString("easydriver.label.edit.script");

    private static final String EXPORT_PLUGIN =
        EasyDriverNodeManager.getString("easydriver.label.export.xml");

    private static final String HELP_PAGE =
		EasyDriverNodeManager.getString("easydriver.help");

	private static final String CATEGORY =
		EasyDriverNodeManager.getString("easydriver.label.props");

    private static final String SET_CUSTOM_ICON =
        EasyDriverNodeManager.getString("easydriver.label.setcustomicon");

    private static final String IMAGE_FILES =
        EasyDriverNodeManager.getString("easydriver.label.imagefiles");

    private static final String EDIT_DRIVER_TITLE =
		EasyDriverNodeManager.getString("easydriver.label.editor.title");
	
	private static final String KEEP_ALIVE_LABEL = 
		EasyDriverNodeManager.getString("easydriver.label.keepalive");

    private static final String ED_PLUGIN_TITLE = EasyDriverNodeManager.getString("easydriver.plugin.title");

    /**
     * Format pattern filled with the target file's absolute path in the overwrite confirmation.
     */
    private static final String ED_PLUGIN_OVERW = EasyDriverNodeManager.getString("easydriver.plugin.overwirte");

    private static final String ED_PLUGIN_FORMAT = EasyDriverNodeManager.getString("easydriver.plugin.fileformat");

    private static final Icon ICON_CONFIGURATION = EasyDriverNodeManager.getIcon("easydriver.icon.edit.24");

    private static final Icon ICON_TO_XML = EasyDriverNodeManager.getIcon("easydriver.icon.to.xml");

    public final static ImageIcon PREFS_ICON = EasyDriverNodeManager.getIcon("easydriver.icon.prefs");

	/**
	 * Created in initJHead together with the next three fields. Before that they are null.
	 */
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	private CategoryTable propertyPanel;
	private IntPropertyImpl timeoutProperty;
	
	private Action configurationAction;
    private Action exportAction;
	private PreferencesAction preferencesAction;

	private JButton jButtonEdit;
    private JButton exportActionButton;
	
	/**
	 * initActions wires both buttons to configurationAction, so a click on either one runs the
	 * template edit flow.
	 */
	private final JButton okTemplateButton = new JButton(SwingUtils.OK_LABEL);
	private final JButton cancelTemplateButton = new JButton(SwingUtils.CANCEL_LABEL);
	
	private JButton preferencesButton;

	/**
	 * initJHead replaces this instance with one that defaults to true, and loadData then sets it
	 * from the node.
	 */
	private BooleanPropertyImpl useGridProperty = new BooleanPropertyImpl("usegrid", USE_GRID_LABEL);

	/**
	 * Creates the three actions that the toolbar buttons and getActions hand out.
	 */
	public EasyDriverGNodeEditor(){
		super(HELP_PAGE);
		initActions();
	}
	
	@Override
	public String getTitle(){
		return CATEGORY;
	}
	
	/**
	 * Returns no parameter chooser decorator, unlike the plugin node editor, which builds one
	 * lazily.
	 */
	public ParameterChooserDecorator getDecorator(){
		return null;
	}
	
	protected DataInputConnectorEditor createDataInputConnectorEditor(){
		return new EasyDriverDataInputConnectorEditor();
	}
	
	protected DataOutputConnectorEditor createDataOutputConnectorEditor(){
		return new EasyDriverDataOutputConnectorEditor();
	}
	
	// initialize the actions associated with the GUI.
	private void initActions() {
		configurationAction = new ConfigurationAction();
        exportAction = new ExportAction();
		preferencesAction = new PreferencesAction();

		okTemplateButton.addActionListener(configurationAction);
		cancelTemplateButton.addActionListener(configurationAction);
	}
	
	// builds the property table and the tool-bar in the editor.
	@Override
	protected void initJHead() {
		super.initJHead();
		// name listing panel.
		Category category = new Category(CATEGORY);
		nameProperty = new StringPropertyImpl("name", NODE_NAME);
		descriptionProperty =
			new StringPropertyImpl("description", DESCRIPTION_LABEL);
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		// The title uses the node description as it stands when the head is built, so it is fixed
		// at that point.
		Category advancedCategory = new Category(String.format(CATEGORY_ADVANCED, getNode().getDescription()));
		// Range 0 to Integer.MAX_VALUE, so the table cannot hold a negative timeout.
		timeoutProperty = new IntPropertyImpl("timeout", 0, Integer.MAX_VALUE, TIMEOUT_LABEL);
		useGridProperty = new BooleanPropertyImpl("usegrid", true, USE_GRID_LABEL);
		advancedCategory.addProperty(timeoutProperty);
		advancedCategory.addProperty(useGridProperty);

		propertyPanel = new CategoryTable();
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(advancedCategory);
		// BOTH fill lets the table grow with the head panel, while the toolbar placed below
		// stretches only horizontally.
		UIComponent.constrain(getHead(),
							  propertyPanel,
							  0, 1, 1, 1, 1, 1,
							  GridBagConstraints.BOTH,
							  GridBagConstraints.CENTER,
							  8);
		// buttons panel.
		jButtonEdit = new JButton(configurationAction);
        exportActionButton = new JButton(exportAction);
		preferencesButton = new JButton(preferencesAction);
		
		JPanel toolbar = new JPanel( new FlowLayout(FlowLayout.LEFT, 4, 4) );
		// The outer empty border's -1 insets cancel the 1-pixel line border on the top, left and
		// right, so only the bottom adds a pixel of space (totals -1+1=0 and 0+1=1).
		toolbar.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(-1, -1, 0, -1),
				BorderFactory.createLineBorder(LookAndFeelUtils.CONTROL_SHADOW_COLOR)) );
		toolbar.add(jButtonEdit);
        toolbar.add(exportActionButton);
		toolbar.add(preferencesButton);
		
		UIComponent.constrain(getHead(),
				  toolbar,
				  0, 0, 1, 1, 1, 0,
				  GridBagConstraints.HORIZONTAL,
				  GridBagConstraints.WEST,
				  0);
	}
	
	@Override
	protected void loadData() {
		// The superclass loads first. The local properties are then filled from the node, and the
		// export button is re-checked against the loaded node.
		super.loadData();
		EasyDriverNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		timeoutProperty.setValue(node.getTimeout());
		useGridProperty.setValue(node.useGrid());
		refreshActions();
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException {
		super.saveData();
		EasyDriverNode node = getNode();
		// Ends any cell edit still in progress, so a value being typed is taken into the property
		// before its value is read.
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setTimeout(timeoutProperty.getValue());
		node.setUseGrid(useGridProperty.getValue());
		// Re-runs validation, so the export button follows what was just saved.
		refreshActions();
	}
	
	public void refreshAfterIntrospection(){
		// do nothing.
	}
	
	@Override
	protected void refreshActions() {
		super.refreshActions();
        setExportButton();
	}
	
	/**
	 * Binds this editor to the given workflow editor and graphical node before returning the
	 * template action as the only action offered.
	 */
	@Override
	public Action[] getActions(WorkflowEditor workflowEditor, GNode gnode){
		configureEditor(workflowEditor, gnode);
		return new Action[] {
					configurationAction
		};
	}

	private class ConfigurationAction extends AbstractAction{

		private EasyDriverTemplateEditor templateEditor;

		public ConfigurationAction() {
			super(EDIT_CONFIGURATION, ICON_CONFIGURATION);


		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				// saveData runs before the dialog opens, so the template editor sees the table
				// edits. A veto there skips the dialog and is shown as an error.
				EasyDriverNode node = getEasyDriverNode();
				Component edComponent = SwingUtils.actionEventInvoker(evt);
				saveData();

				templateEditor = new EasyDriverTemplateEditor(SwingUtilities.getWindowAncestor(edComponent), 
																			  EDIT_DRIVER_TITLE, node);
				templateEditor.setDataInputConnectorEditor(getDataInputConnectorEditor());
				templateEditor.setDataOutputConnectorEditor(getDataOutputConnectorEditor());
				// When showDialog returns, the editor reference is dropped and loadData pulls the
				// template changes back into the table and the action state.
				templateEditor.showDialog(SwingUtils.actionEventInvoker(evt));
                templateEditor = null;
                loadData();
            } catch (WorkflowModelVetoException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), e.getMessage(),
                        EDIT_DRIVER_TITLE, JOptionPane.ERROR_MESSAGE);
            } catch (Throwable th){
                th.printStackTrace();
                JOptionPane.showMessageDialog(SwingUtils.actionEventInvoker(evt), th.toString(),
                        EDIT_DRIVER_TITLE, JOptionPane.ERROR_MESSAGE);
            }
		}
	}
	
    private class PreferencesAction extends AbstractAction{
    	
    	public PreferencesAction(){
    		super(PREFERENCES_LABEL,PREFS_ICON); 
    	}
   	 
    	/**
    	 * Does nothing when there is no workflow editor or it has no preferences dialog. Otherwise
    	 * it opens that dialog at page 3 under the EasyDriver label.
    	 */
    	public void actionPerformed(ActionEvent e) {
    		WorkflowEditor wfEditor = getWorkflowEditor();
    		if (wfEditor != null && wfEditor.getPreferencesDialog() != null){   	
    			OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();
    			dialog.selectPage(3, EasyDriverUtils.EASYDRIVER_LABEL, SwingUtils.actionEventInvoker(e));
    		}
    	}
    }

    private class ExportAction extends AbstractAction {

        public ExportAction() {
            super(EXPORT_PLUGIN, ICON_TO_XML);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            Component edComponent = SwingUtils.actionEventInvoker(evt);
            Object event = evt.getSource();
            // Acts only when fired from the export button. Events from any other source are
            // ignored.
            if (event.equals(exportActionButton)) {

                VelrotixFileChooser fileChooser = new VelrotixFileChooser(false);
                FrontierFileFilter fileFilter = new FrontierFileFilter(".edn", ED_PLUGIN_FORMAT);
                // Removing the accept-all filter leaves the .edn filter as the only choice.
                fileChooser.removeChoosableFileFilter(fileChooser.getAcceptAllFileFilter());
                fileChooser.setFileFilter(fileFilter);
                JPanel p = new JPanel();
                p.setLayout(new java.awt.BorderLayout(5, 5));
                // The file chooser's accessory holds a one-property table where the user may pick
                // an image to use as the plugin's custom icon. It is restricted to jpg, jpeg, png,
                // gif and bmp.
                String[] path = {"easynode"};
                Category category = new Category(path, "");
                FilePropertyImpl iconProperty = new FilePropertyImpl("CustomIcon", SET_CUSTOM_ICON + " :");
                iconProperty.setAcceptedFormats(new FileFormat[]{new FileFormat(IMAGE_FILES,
                        new String[]{"jpg", "jpeg", "png", "gif", "bmp"}, null, false)});
                category.addProperty(iconProperty);
                CategoryTable iconPanel = new CategoryTable();
                iconPanel.addCategory(category);
                iconPanel.expandAll();
                iconPanel.setSize(new Dimension(200, 200));
                p.add(iconPanel);
                fileChooser.setAccessory(p);
                int state = fileChooser.showDialog(edComponent, ED_PLUGIN_TITLE);
                // Cancelling or closing the chooser aborts the export.
                if (state != VelrotixFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = fileChooser.getSelectedFile();
                // The extension check ignores case. For example, "driver" becomes "driver.edn",
                // while "Driver.EDN" is kept as it is.
                if (!(file.getAbsolutePath().toLowerCase().endsWith(".edn"))) {
                    file = new File(file.getAbsolutePath() + ".edn");
                }
                // An existing file is replaced only after the user confirms with OK.
                if (file.exists()) {
                    int confirmation = JOptionPane.showConfirmDialog(edComponent,
                            String.format(ED_PLUGIN_OVERW, file.getAbsolutePath()), null, JOptionPane.OK_CANCEL_OPTION);
                    if (confirmation != JOptionPane.OK_OPTION) {
                        return;
                    }
                }
                // For a new file there is nothing to delete. The call then just returns false and
                // the export goes on.
                file.delete();
                // The icon is passed as the property's text value, which may be empty when no
                // image was chosen.
                EasyDriverPlugin plugin = new EasyDriverPlugin(getEasyDriverNode(), file, iconProperty.getValueAsText());
                try {
                    // Failures are printed and reported to the user.
                    plugin.saveEasyDriverPlugin();
                }catch (Exception e){
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(edComponent, e.toString(), ED_PLUGIN_TITLE,
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

	/**
	 * @return the associated {@link EasyDriverNode}.
	 */
	public EasyDriverNode getEasyDriverNode() {
		return getNode();
	}

    private void setExportButton(){
         EasyDriverNode n = getEasyDriverNode();
         // The && chain stops at the first failed check. For example, if validateDriver fails, the
         // rules and support files are not checked and the button is disabled.
         boolean isEnabled = n.validateDriver(null) && n.validateRules(null) && n.validateSupportFiles(null);
         exportActionButton.setEnabled(isEnabled);
    }

}
