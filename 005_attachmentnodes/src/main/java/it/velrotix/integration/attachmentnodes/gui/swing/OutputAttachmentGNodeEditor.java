/*
 * Configuration editor for an output attachment node. initJHead builds a property table holding
 * the name, a multi-line description and the attachment file name, and adds a toolbar along the
 * top. loadData copies the node's values into those properties and rebuilds the centre area as a
 * split pane listing the connected input nodes. saveData commits any open cell edit and writes the
 * values and the connected-node settings back to the node. saveData depends on loadData having
 * run, since inputNodes is created only there, and both rely on the properties created in
 * initJHead.
 */
package it.velrotix.integration.attachmentnodes.gui.swing;

import it.velrotix.integration.attachmentnodes.AttachmentNodesUtils;
import it.velrotix.integration.attachmentnodes.workflow.OutputAttachmentNode;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.procint.workflow.gui.swing.ConnectedNodesProperties;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.StringPropertyImpl;
import it.velrotix.util.props.editor.TextPropertyEditor;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.util.swing.UIComponent;
import it.velrotix.workflow.WorkflowModelVetoException;
import it.velrotix.workflow.gui.swing.DefaultNodeConfigurationEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Editor for {@link OutputAttachmentNode} class.
 *
 */
public class OutputAttachmentGNodeEditor extends DefaultNodeConfigurationEditor<OutputAttachmentNode>
	implements AttachmentGNodeEditorInterface {
	private static final long serialVersionUID = 1L;
	
	private static final String HELP_PAGE = AttachmentNodesUtils.
		getString("help.modeler.node.editor.outputattachment");
	private static final String TITLE = AttachmentNodesUtils.
		getString("output.attachment.node.editor.title");

	private static final String NAME = AttachmentNodesUtils.
		getString("output.attachment.node.label.name");
	private static final String CATEGORY = TITLE;
	private static final String FILE_DETAILS = AttachmentNodesUtils.
		getString("attachment.cat.node.file.details");

	private static final String ADD_ATTACHMENT = AttachmentNodesUtils.
		getString("attachment.node.file.name.label");

	public static final String TMP_FILE_NAME = "attachment.tmp";

	private CategoryTable propertyPanel;
	private StringPropertyImpl nameProperty;
	private StringPropertyImpl descriptionProperty;
	/**
	 * Public, unlike the other properties, so code outside this editor can reach the attachment
	 * value directly.
	 */
	public StringPropertyImpl attachmentProperty;
	private ConnectedNodesProperties inputNodes;


	/**
	 * Constructor.
	 */
	public OutputAttachmentGNodeEditor() {
		super(HELP_PAGE);
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	protected void initJHead() {
		super.initJHead();
		getHead().setLayout(new GridBagLayout());
		Category category = new Category(CATEGORY);
		Category fileDetails = new Category(FILE_DETAILS);

		// Name property
		nameProperty = new StringPropertyImpl("name", NAME);

		// Description property
		descriptionProperty = new StringPropertyImpl("description",
				DESCRIPTION_LABEL);

		// Choose attachment property
		attachmentProperty = new StringPropertyImpl("attachment", ADD_ATTACHMENT);
		attachmentProperty.setEditable(true);

		// Configure description property for multi-line editing
		descriptionProperty.setEditor(new TextPropertyEditor());
		descriptionProperty.setRenderer(StringPropertyImpl.getTextRenderer());
		
		category.addProperty(nameProperty);
		category.addProperty(descriptionProperty);
		category.addProperty(attachmentProperty);

		// Property panel
		propertyPanel = new CategoryTable();
		// EXPAND_ALL shows every category opened.
		propertyPanel.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		propertyPanel.addCategory(category);
		propertyPanel.addCategory(fileDetails);

		UIComponent.constrain(
				getHead(), propertyPanel,
				0, 0, 1, 1,
				1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER, 8);

		//-----------toolbar---------------------
		JPanel toolbar = new JPanel(new FlowLayout (FlowLayout.LEFT, 4, 4));
		// Only a bottom line is drawn, in the shadow colour, separating the toolbar at
		// BorderLayout.NORTH from the content below.
		toolbar.setBorder(BorderFactory.createMatteBorder(
				0, 0, 1, 0, LookAndFeelUtils.CONTROL_SHADOW_COLOR));
				
		add(toolbar, BorderLayout.NORTH);

	}


	@Override
	protected void loadData() {
		OutputAttachmentNode node = getNode();
		nameProperty.setValue(node.getName());
		descriptionProperty.setValue(node.getDescription());
		attachmentProperty.setValue(node.getAttachmentFileName());
		
		// Clearing the centre first keeps repeated loads from stacking split panes. Each load also
		// replaces inputNodes with a fresh ConnectedNodesProperties built for the current node.
		getCenter().removeAll();
		// Set up input nodes
		inputNodes= new ConnectedNodesProperties(0,node);
		JScrollPane left= new JScrollPane(inputNodes.getComponent());
		left.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 2));

	
		// Build the splitter panel
		JSplitPane centerSplit= new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT,
				left,
				null);
		// The proportional divider location of 0.5 places the divider midway, and a resize weight
		// of 0.5 gives each side half of any extra width.
		centerSplit.setDividerLocation(0.5);
		centerSplit.setResizeWeight(0.5);
		getCenter().add(centerSplit);
	}


	@Override
	protected void saveData() throws IllegalArgumentException, WorkflowModelVetoException {
		OutputAttachmentNode node = getNode();
		// commit pending property changes
		propertyPanel.stopEditing();
		node.setName(nameProperty.getValue());
		node.setDescription(descriptionProperty.getValue());
		node.setAttachmentFileName(attachmentProperty.getValue());
		// Relies on loadData having created inputNodes for this node.
		inputNodes.updateModel();
	}
}
