/*
 * Builds the Swing configuration editor for an application node: a toolbar of actions on top and,
 * in the centre, a split pane with the process and data input connector editors on the left and
 * the output ones on the right. The four connector editors come from overridable factory methods
 * called once in the constructor, and every later use checks them for null. loadData hands the
 * node to each editor, and saveData runs the base save and then has each editor update its model.
 * The parameter chooser action is created lazily and starts disabled; refreshActions sets its
 * enabled state from isParameterChooserButtonEnabled. Subclasses supply the decorator and what
 * happens after introspection.
 */
package it.velrotix.integration.utils;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.procint.workflow.DataNode;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.procint.workflow.gui.swing.DataInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.DataOutputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessInputConnectorEditor;
import it.velrotix.procint.workflow.gui.swing.ProcessOutputConnectorEditor;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.gui.swing.OptionsPropertiesDialog;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;
import it.velrotix.workflow.gui.swing.GNode;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public abstract class IntegrationNodeEditor<N extends ApplicationNode>
		extends DefaultNodeConfigurationEditor<N> {

	private static final long serialVersionUID = 1L;

	/**
	 * Resource strings and icons are looked up once, when the class is first loaded, so the keys
	 * must be present in IntegrationUtils.RESOURCES by then.
	 */
	public static final String USE_GRID_LABEL =
            getString( "integration.gnodeeditor.label.usegrid");
	public static final String TIMEOUT_LABEL =
            getString( "integration.gnodeeditor.label.timeout");

	private static final String PARAMETER_CHOOSER_LABEL =
            getString( "integration.gnodeeditor.label.parameter.chooser");
	private static final String PARAMETER_CHOOSER_ERROR_TITLE =
            getString( "integration.gnodeeditor.error.parameter.chooser");

	/**
	 * Overlay badges drawn onto the node's own 16-pixel icon by getOverlayedIcon to build the
	 * action icons.
	 */
	public static final ImageIcon PARAMETER_CHOOSER_OVERLAY_ICON =
            getIcon("integration.gnodeeditor.icon.addvars");
	public static final ImageIcon LINK_VARS_OVERLAY_ICON =
            getIcon("integration.gnodeeditor.icon.link");
	public static final ImageIcon PREFS_OVERLAY_ICON =
            getIcon("integration.gnodeeditor.icon.prefs");


	/**
	 * Stays null until getParameterChooserAction is first called, and refreshActions skips it
	 * while it is null.
	 */
	private IntegrationNodeEditor<N>.ParameterChooserAction
			parameterChooserAction;
	/**
	 * Built on first use from the node's icon, so the node must already be set when the icon is
	 * first needed.
	 */
	private ImageIcon parameterChooserIcon;
	private ImageIcon prefsIcon;
	private JPanel actionToolbar;

	/**
	 * Created in initJHead together with the toolbar, so addActionToToolbar and getActions depend
	 * on initJHead having run.
	 */
	private ArrayList<Action> actions;

	/**
	 * A factory may return null to leave out a section; the layout, load and update code all skip
	 * null editors.
	 */
	private final ProcessInputConnectorEditor processInputConnectorEditor ;
	private final ProcessOutputConnectorEditor processOutputConnectorEditor ;
	private final DataInputConnectorEditor dataInputConnectorEditor;
	private final DataOutputConnectorEditor dataOutputConnectorEditor;

	/**
	 * The factories run during construction, before any field initializers of a subclass, so an
	 * override must not rely on subclass fields.
	 */
	public IntegrationNodeEditor(String helpPageURL) {
		super(helpPageURL);
		processInputConnectorEditor =createProcessInputConnectorEditor();
		processOutputConnectorEditor =createProcessOutputConnectorEditor();
		dataInputConnectorEditor=createDataInputConnectorEditor();
		dataOutputConnectorEditor=createDataOutputConnectorEditor();
	}

	public DataInputConnectorEditor getDataInputConnectorEditor(){
		return dataInputConnectorEditor;
	}

	public DataOutputConnectorEditor getDataOutputConnectorEditor(){
		return dataOutputConnectorEditor;
	}

	public ProcessInputConnectorEditor getProcessInputConnectorEditor() {
		return processInputConnectorEditor;
	}

	public ProcessOutputConnectorEditor getProcessOutputConnectorEditor() {
		return processOutputConnectorEditor;
	}

	protected ProcessOutputConnectorEditor createProcessOutputConnectorEditor() {
		return new ProcessOutputConnectorEditor();
	}

	protected ProcessInputConnectorEditor createProcessInputConnectorEditor() {
		return new ProcessInputConnectorEditor();
	}

	protected DataOutputConnectorEditor createDataOutputConnectorEditor() {
		// When the source node is a DataNode, the override returns null, so that link gets no
		// accessory property; all other sources use the base behaviour.
		return new DataOutputConnectorEditor() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Property createAccessory(Node fromNode) {
				if (fromNode instanceof DataNode)
					return null;
				return super.createAccessory(fromNode);
			}
		};
	}

	protected DataInputConnectorEditor createDataInputConnectorEditor() {
		// Same rule as the output editor: links coming from a DataNode get no accessory.
		return new DataInputConnectorEditor() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Property createAccessory(Node fromNode) {
				if (fromNode instanceof DataNode)
					return null;
				return super.createAccessory(fromNode);
			}
		};
	}

	/**
	 * The key is resolved through the resource bundle to a resource path, which is then loaded
	 * through this class's class loader.
	 */
	public static ImageIcon getIcon(String key){
		String label = getString( key);
		ClassLoader classLoader = IntegrationNodeEditor.class.getClassLoader();
		return new ImageIcon(classLoader.getResource(label));
	}

	private static String getString(String string) {
		return IntegrationUtils.RESOURCES.getString(string);
	}

	/**
	 * Saves first so the chooser sees the current edits, then opens the chooser and recomputes the
	 * enabled state; any failure is shown in an error dialog with the exception text and its stack
	 * trace is printed.
	 */
	private class ParameterChooserAction extends AbstractAction{
		private static final long serialVersionUID = 1L;

		public ParameterChooserAction() {
			// The icon needs getNode(), so this action can only be built once a node is set.
			super(PARAMETER_CHOOSER_LABEL, getParameterChooserIcon());
		}

		public void actionPerformed(ActionEvent evt) {
			try {
				saveData();
				openParameterChooser();
				refreshActions();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(IntegrationNodeEditor.this, ex.toString(), PARAMETER_CHOOSER_ERROR_TITLE,
						JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
		}
	}



	/**
	 * Opens the workflow editor's preferences dialog on page index 3 at the given path; it does
	 * nothing when there is no workflow editor or no preferences dialog.
	 */
	protected class PreferencesAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		/**
		 * Passed unchanged to selectPage to choose the entry within that page.
		 */
		String path;

		public PreferencesAction(String label, String path) {
			this(label, path, getPrefsIcon());
		}

		public PreferencesAction(String label, String path, Icon icon) {
			super(label, icon);
			this.path = path;
		}

		/** Callers name the owner first; it is the enclosing editor the action is bound to. */
		public PreferencesAction(IntegrationNodeEditor<?> owner, String label, String path) {
			this(label, path);
		}

		public PreferencesAction(IntegrationNodeEditor<?> owner, String label, String path, Icon icon) {
			this(label, path, icon);
		}

		public void actionPerformed(ActionEvent e) {
			final WorkflowEditor wfEditor = getWorkflowEditor();
			if (wfEditor != null && wfEditor.getPreferencesDialog() != null) {
				final OptionsPropertiesDialog dialog = wfEditor.getPreferencesDialog();

				dialog.selectPage(3, path, SwingUtils.actionEventInvoker(e));
			}

		}
	}

	/**
	 * Saves the form, then starts a JobDispatcherTester thread for the node, which must be a
	 * GridApplicationNode; any exception, including a failed cast, is only logged at SEVERE.
	 */
	protected class TestAction extends AbstractAction {
		public TestAction(String label, Icon icon) {
			super(label, icon);
		}

		/** Callers name the owner first; it is the enclosing editor the action is bound to. */
		public TestAction(IntegrationNodeEditor<?> owner, String label, Icon icon) {
			this(label, icon);
		}

		public void actionPerformed(ActionEvent event) {
			try {
                saveData();
                JobDispatcherTester tester = new JobDispatcherTester(
                        SwingUtils.actionEventInvoker(event),
                        (GridApplicationNode) getNode());
                tester.startTesterThread();
				refreshActions();
			} catch (Exception e) {
				Logger.getLogger(IntegrationNodeEditor.class.getName()).log(Level.SEVERE,e.getMessage(), e);
			}
		}
	}


	
	/**
	 * Created disabled; it only becomes enabled when refreshActions runs after creation.
	 */
	public Action getParameterChooserAction() {
		if( this.parameterChooserAction == null) {
			this.parameterChooserAction = new ParameterChooserAction();
			this.parameterChooserAction.setEnabled(false);
		}
		return this.parameterChooserAction;
	}

	public void customizePopupMenu(WorkflowEditor workflowEditor,
								   GNode gNode, JPopupMenu popupMenu) {
		super.customizePopupMenu(workflowEditor, gNode, popupMenu);
		refreshActions();
	}

	/**
	 * Paints both icons into a 24x24 ARGB image, the base at (0,0) and the overlay at (8,8); for
	 * example, a 16-pixel base covers 0..15 and a 16-pixel overlay covers 8..23, so the badge
	 * overlaps the base's lower-right part and reaches the corner.
	 */
	public static ImageIcon getOverlayedIcon( Icon baseIcon, Icon overlayIcon) {
		BufferedImage bufferedImage = null;
		bufferedImage = new BufferedImage(24, 24, BufferedImage.TYPE_4BYTE_ABGR);
		baseIcon.paintIcon(null, bufferedImage.getGraphics(), 0,0);
		overlayIcon.paintIcon(null, bufferedImage.getGraphics(), 8, 8);

		return new ImageIcon(bufferedImage);
	}

	/**
	 * Cached after the first call, so later changes to the node's icon do not show here.
	 */
	private ImageIcon getParameterChooserIcon() {
		if( this.parameterChooserIcon == null)
            this.parameterChooserIcon = getOverlayedIcon(
                    getNode().getIcon(16),
                    PARAMETER_CHOOSER_OVERLAY_ICON);
		return this.parameterChooserIcon;
	}

	private ImageIcon getPrefsIcon() {
		if( this.prefsIcon == null)
            this.prefsIcon = getOverlayedIcon(
                    getNode().getIcon(16),
                    PREFS_OVERLAY_ICON);
		return this.prefsIcon;
	}

	/**
	 * Runs refreshAfterIntrospection after showSelectDialog returns, so subclasses can reload
	 * whatever the chooser changed.
	 */
	protected void openParameterChooser() {
		DefaultParameterChooser parameterChooser = createParameterChooser();
		parameterChooser.showSelectDialog();
		refreshAfterIntrospection();
	}

	protected DefaultParameterChooser createParameterChooser() {
		// The cast requires the edited node to be a GridApplicationNode.
		return new DefaultParameterChooser(getDecorator(), (GridApplicationNode) this.getNode(), this.getWorkflowEditor());
	}

	public abstract void refreshAfterIntrospection();

	@Override
    protected void initJHead() {
        super.initJHead();
        actionToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        actionToolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                LookAndFeelUtils.CONTROL_SHADOW_COLOR));
		actions = new ArrayList<>();
		this.add(actionToolbar, BorderLayout.NORTH);
	}


    /**
     * The connectors panel is added before refreshActions, so the chooser action's state is
     * correct once the centre is shown.
     */
    protected void initJPanelCenter() {
        super.initJPanelCenter();
        JComponent centerComponent = createConnectorsPanel();
        getCenter().add(centerComponent);
        refreshActions();
    }
    
	/**
	 * Create the JPanel containing all ports forms.
	 * @return a split pane with the input editors on the left and the output editors on the right
	 */
	protected JComponent createConnectorsPanel(){
		// Rows 0 and 1 hold the editors with zero vertical weight, and the glue in row 2 takes all
		// extra height, keeping the editors packed at the top.
		JPanel leftPanel = new JPanel(new GridBagLayout());
		if (getProcessInputConnectorEditor()!=null){
			UIComponent.constrain(leftPanel, getProcessInputConnectorEditor(), 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
		}
		if (getDataInputConnectorEditor()!=null){
			UIComponent.constrain(leftPanel, getDataInputConnectorEditor(), 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
		}
		UIComponent.constrain(leftPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);
		JPanel rightPanel = new JPanel(new GridBagLayout());
		if (getProcessOutputConnectorEditor()!=null){
			UIComponent.constrain(rightPanel, getProcessOutputConnectorEditor(), 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
		}
		if (getDataOutputConnectorEditor()!=null){
			UIComponent.constrain(rightPanel, getDataOutputConnectorEditor(), 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 0);
		}
		UIComponent.constrain(rightPanel, Box.createGlue(), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.NORTH, 0);
		JScrollPane left = new JScrollPane(leftPanel);
		JScrollPane right = new JScrollPane(rightPanel);
		// The outer sides get 8 pixels and the sides next to the divider get 2, so the two halves
		// sit 4 pixels apart plus the divider itself.
		left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));
		right.setBorder(BorderFactory.createEmptyBorder(8, 2, 8, 8));
		final JSplitPane centerSplit =
				new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		// Starts at half width once the pane is first sized, and resize weight 0.5 shares any
		// later width change equally between the two sides.
		centerSplit.setDividerLocation(.5);
		// A proportional divider location only takes effect once the pane has a real width, so the
		// first resize with a positive width sets it to half and the listener removes itself,
		// leaving later moves to the user and the resize weight.
		centerSplit.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (centerSplit.getWidth() > 0) {
					centerSplit.setDividerLocation(.5);
					centerSplit.removeComponentListener(this);
				}
			}
		});
		centerSplit.setResizeWeight(.5);
		return centerSplit;
	}

	/**
	 * The action gets a toolbar button and is also kept in the list that getActions returns.
	 */
	public void addActionToToolbar(Action action) {
		this.actionToolbar.add(new JButton(action));
		this.actions.add(action);
	}

	/**
	 * Only the parameter chooser action is updated here; actions added through addActionToToolbar
	 * keep their own state.
	 */
	protected void refreshActions() {
		if (parameterChooserAction!=null){
			parameterChooserAction.setEnabled(isParameterChooserButtonEnabled());
		}

	}

	public Action[] getActions( WorkflowEditor workflowEditor, GNode gnode) {
		// Configures the editor for the given node first, then returns a fresh array copy of the
		// registered actions.
		configureEditor(workflowEditor, gnode);
		return this.actions.toArray(new Action[0]);
	}

	/**
	 * Can be overridden in subclasses to enable or disable parameter chooser contextual action
	 * @return true if parameter chooser button should be enabled, false otherwise
	 */
	public boolean isParameterChooserButtonEnabled(){
		return true;
	}

	/**
	 * Check if any port is connected to non-file node
	 * @return true if any | false if none
	 */
	public boolean arePortsConnected() {
		// Only the node's "other" input and output connectors are checked, and FileNode neighbours
		// are ignored; for example, a node whose other input comes only from file nodes and whose
		// other output feeds one plain node returns true because of that output.
		if (getNode()==null){
			return false;
		}
		if (getNode().getOtherInputConnector()!=null){
			for (Node node : getNode().getInNodes(getNode().getOtherInputConnector())){
				if (!(node instanceof FileNode)) {
					return true;
				}
			}
		}
		if (getNode().getOtherOutputConnector()!=null){
			for (Node node : getNode().getOutNodes(getNode().getOtherOutputConnector())){
				if (!(node instanceof FileNode)) {
					return true;
				}
			}
		}
		return false;
    }

    public abstract ParameterChooserDecorator getDecorator();


	/**
	 * Each editor that exists is bound to the current node so it can show that node's connectors.
	 */
	protected void loadConnectors() {
		if (getProcessInputConnectorEditor()!=null){
			getProcessInputConnectorEditor().setApplicationNode(getNode());
		}
		if (getDataInputConnectorEditor()!=null){
			getDataInputConnectorEditor().setApplicationNode(getNode());
		}
		if (getProcessOutputConnectorEditor()!=null){
			getProcessOutputConnectorEditor().setApplicationNode(getNode());
		}
		if (getDataOutputConnectorEditor()!=null){
			getDataOutputConnectorEditor().setApplicationNode(getNode());
		}
	}

	/**
	 * Writes each editor's form state back into its model, in the same order as loadConnectors.
	 */
	protected void updateConnectors() {
		if (getProcessInputConnectorEditor()!=null){
			getProcessInputConnectorEditor().updateModel();
		}
		if (getDataInputConnectorEditor()!=null){
			getDataInputConnectorEditor().updateModel();
		}
		if (getProcessOutputConnectorEditor()!=null){
			getProcessOutputConnectorEditor().updateModel();
		}
		if (getDataOutputConnectorEditor()!=null){
			getDataOutputConnectorEditor().updateModel();
		}
	}

	@Override
	protected void saveData() throws WorkflowModelVetoException, IllegalArgumentException {
		// The base save runs first; if it throws, the connector models are left untouched.
		super.saveData();
		updateConnectors();
	}

	/**
	 * Only the connectors are loaded here; the base class's loadData is not called.
	 */
	protected void loadData() {
		loadConnectors();
	}

	/**
	 * By default does nothing. Could be overridden to customize the gui before
	 * closing after cancel.
	 * @throws it.velrotix.workflow.WorkflowModelVetoException
	 *             if some value are wrong
	 * @throws IllegalArgumentException
	 *             if the values are wrong
	 */
	protected void cancelData() throws WorkflowModelVetoException, IllegalArgumentException {
        
    }
}
