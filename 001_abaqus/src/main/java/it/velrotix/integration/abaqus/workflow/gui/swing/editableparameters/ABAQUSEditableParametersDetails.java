/*
 * Keeps one ABAQUSEditableParameter per link between an introspected ODB output and a workflow
 * variable, and shows the settings of the selected linked variables as categories of a
 * CategoryTable. Tree selection and tree model events call refresh, which rebuilds the table and
 * asks getEditableParameter for each selected linked variable, creating a no-selection entry the
 * first time. Each shown property is recorded in an identity map with its parameter, so
 * propertyChange can write an edit back; a region edit clears both sets and rebuilds the table,
 * because the set lists depend on the region. loadFromPorts fills the map from existing output
 * ports before editing, and updatePorts writes the settings of every linked variable into its
 * ports.
 */
package it.velrotix.integration.abaqus.workflow.gui.swing.editableparameters;

import it.velrotix.integration.abaqus.props.ABAQUSPort;
import it.velrotix.integration.abaqus.remote.ABAQUSIntegration;
import it.velrotix.integration.abaqus.workflow.library.ABAQUSNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.NodesLink;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.props.Category;
import it.velrotix.util.props.IntPropertyImpl;
import it.velrotix.util.props.Property;
import it.velrotix.util.props.SelectPropertyImpl;
import it.velrotix.util.props.gui.swing.CategoryTable;
import it.velrotix.workflow.Port;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.JScrollPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

/**
 * The per-port settings of the ABAQUS outputs in the parameter chooser: for each selected linked
 * variable, the operation, position, region (a part instance of the ODB), element or node set and
 * the element, node and integration point indices that the extraction script uses. The settings
 * are kept per link and written into the ABAQUS ports when the chooser is confirmed.
 */
public class ABAQUSEditableParametersDetails extends ParameterChooserDecorator.TreeDetails
		implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Choices of the operation select. The first entry must be the no-selection key, because
	 * addSelect labels position 0 with the bundle's no-selection text instead of the key.
	 */
	private static final String[] OPERATIONS = { ABAQUSPort.NO_SEL_OPTION, ABAQUSPort.MEAN_OPERATION,
			ABAQUSPort.MIN_OPERATION, ABAQUSPort.MAX_OPERATION };

	/**
	 * Choices of the position select, with the same leading no-selection entry.
	 */
	private static final String[] POSITIONS = { ABAQUSPort.NO_SEL_OPTION, ABAQUSPort.CENTROID_POSITION,
			ABAQUSPort.ELEMENT_NODAL_POSITION, ABAQUSPort.NODAL_POSITION, ABAQUSPort.INTEGRATION_POINT_POSITION };

	/** The PARTS element of the introspection: the instances with their element and node sets. */
	private final Element parts;

	/**
	 * Settings keyed by link. getEditableParameter looks up a new NodesLink built from the same
	 * two nodes, so an entry is found again only if NodesLink equality and hashing depend on that
	 * pair.
	 */
	private final HashMap<NodesLink, ABAQUSEditableParameter> editableParameters =
			new HashMap<NodesLink, ABAQUSEditableParameter>();

	/** The parameter each shown property edits. */
	private final IdentityHashMap<Object, ABAQUSEditableParameter> shown =
			new IdentityHashMap<Object, ABAQUSEditableParameter>();

	/**
	 * Rebuilt by refresh with one category for each selected linked variable, and shown inside the
	 * constructor's scroll pane.
	 */
	private final CategoryTable categoryTable = new CategoryTable();

	/**
	 * @param introXML the introspection of the ODB, whose PARTS element lists the regions
	 */
	public ABAQUSEditableParametersDetails(final Element introXML) {
		// Without an introspection, parts stays null; findPart then returns null and names offers
		// only the no-selection entry for the region and set selects.
		parts = introXML == null ? null : XMLUtils.getChildElementByTagName(introXML, ABAQUSIntegration.PARTS_TAG);
		categoryTable.setExpansionPolicy(CategoryTable.ExpansionPolicy.EXPAND_ALL);
		// The scroll pane fills the single grid cell in both directions (weights 1.0), with a
		// 4-pixel gap above and below.
		add(new JScrollPane(categoryTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(4, 0, 4, 0), 0, 0));
		setPreferredSize(new Dimension(100, 200));
	}

	/**
	 * @param varNode a linked variable node
	 * @return the settings of its first link, made with no selection when the link is new
	 */
	public ABAQUSEditableParameter getEditableParameter(final DefaultMutableTreeNode varNode) {
		// The casts expect a variable node linked to at least one intro node. refresh checks the
		// node kind and the link before calling, and updatePorts passes only nodes from
		// getLinkedVarNodes. Only the first linked intro node is used, so a variable linked to
		// several outputs keeps a single setting.
		final VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
		final DefaultMutableTreeNode introNode = varTreeNode.getLinkedIntroNodeList().get(0);
		final NodesLink link = new NodesLink(introNode, varNode);
		ABAQUSEditableParameter parameter = editableParameters.get(link);
		if (parameter == null) {
			final Element introElement = ((IntroTreeNode) introNode.getUserObject()).getXMLElement();
			// A new entry starts from the intro element's full path, with no operation and no
			// position selected; every other setting takes that constructor's defaults.
			parameter = new ABAQUSEditableParameter(introElement.getAttribute(ABAQUSPort.FULL_PATH_ATTR),
					ABAQUSPort.NO_SEL_OPTION, ABAQUSPort.NO_SEL_OPTION, varTreeNode.getDataType());
			editableParameters.put(link, parameter);
		}
		return parameter;
	}

	/** Shows the settings of the selected linked variables, one category each. */
	private void refresh() {
		// The table and the identity map are cleared together, so events from properties of an
		// earlier rebuild find no parameter in propertyChange and are ignored.
		categoryTable.removeAllCategories();
		shown.clear();
		// Before a tree is attached there is nothing to show, and the table stays empty.
		if (getPCTree() == null) {
			return;
		}
		for (DefaultMutableTreeNode varNode : getPCTree().getSelectionNodes()) {
			// Unlinked variables and other node kinds get no category.
			if (varNode.getUserObject() instanceof VarTreeNode && ((VarTreeNode) varNode.getUserObject()).isLinked()) {
				final String name = ((VarTreeNode) varNode.getUserObject()).getName();
				categoryTable.addCategory(createCategory(name, getEditableParameter(varNode)));
			}
		}
	}

	private Category createCategory(final String name, final ABAQUSEditableParameter parameter) {
		final Category category = new Category(new String[] { name }, name);
		// The current region's PART supplies the offered element and node sets. A region that
		// matches no PART name, such as the no-selection key, gives null, and both set lists then
		// hold only the no-selection entry.
		final Element part = findPart(parameter.getRegion());
		addSelect(category, parameter, ABAQUSPort.OPERATION_ATTR, parameter.getOperation(), OPERATIONS);
		addSelect(category, parameter, ABAQUSPort.POSITION_ATTR, parameter.getPosition(), POSITIONS);
		addSelect(category, parameter, ABAQUSPort.REGION_FILTER, parameter.getRegion(),
				names(parts, ABAQUSIntegration.PART_TAG));
		addSelect(category, parameter, ABAQUSPort.ELEMENTSET_FILTER, parameter.getElementSet(),
				names(part, ABAQUSIntegration.ELEMENTSET_TAG));
		addSelect(category, parameter, ABAQUSPort.NODESET_FILTER, parameter.getNodeSet(),
				names(part, ABAQUSIntegration.NODESET_TAG));
		addIndex(category, parameter, ABAQUSPort.INDEX_OF_EL_ATTR, parameter.getIndexOfElement());
		addIndex(category, parameter, ABAQUSPort.INDEX_OF_NODE_ATTR, parameter.getIndexOfNode());
		addIndex(category, parameter, ABAQUSPort.INTEGRATION_INDEX_ATTR, parameter.getIntegrationPoint());
		return category;
	}

	private void addSelect(final Category category, final ABAQUSEditableParameter parameter, final String key,
			final String value, final String[] keys) {
		// Each label repeats its key, except position 0, which always shows the bundle's
		// no-selection text. For OPERATIONS, the first key is labelled with that text and the
		// mean, min and max keys appear as they are.
		final String[] labels = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			labels[i] = i == 0 ? ABAQUSNodeManager.getString("abaqus.editable.noselection") : keys[i];
		}
		// The row is labelled by the bundle text under "abaqus.editable.label." plus the key; the
		// editor test finds rows through the same bundle keys.
		add(category, parameter, new SelectPropertyImpl<String, String>(key, value, keys, labels,
				ABAQUSNodeManager.getString("abaqus.editable.label." + key)));
	}

	private void addIndex(final Category category, final ABAQUSEditableParameter parameter, final String key,
			final int value) {
		// The index row takes its label the same way as the selects; it is built with the current
		// value together with NV_VALUE and Integer.MAX_VALUE.
		add(category, parameter, new IntPropertyImpl(key, value, ABAQUSEditableParameter.NV_VALUE, Integer.MAX_VALUE,
				ABAQUSNodeManager.getString("abaqus.editable.label." + key)));
	}

	/**
	 * Every shown property gets this object as its listener and an entry in shown. propertyChange
	 * uses that entry to find the parameter to update, and the property key to find the setting.
	 */
	private void add(final Category category, final ABAQUSEditableParameter parameter, final Property property) {
		category.addProperty(property);
		property.addPropertyChangeListener(this);
		shown.put(property, parameter);
	}

	/** @return the PART of that instance name, or null */
	private Element findPart(final String region) {
		// Returns the first PART whose NAME attribute equals the region exactly; a null or unknown
		// region returns null.
		if (parts != null) {
			for (Element part : XMLUtils.getChildElementsByTagName(parts, ABAQUSIntegration.PART_TAG)) {
				if (part.getAttribute(ABAQUSIntegration.NAME_ATTR).equals(region)) {
					return part;
				}
			}
		}
		return null;
	}

	/** @return no selection, then the NAME of each child of the tag */
	private static String[] names(final Element parent, final String tag) {
		final ArrayList<String> names = new ArrayList<String>();
		// The no-selection key always comes first, matching addSelect's labelling of position 0.
		names.add(ABAQUSPort.NO_SEL_OPTION);
		if (parent != null) {
			for (Element child : XMLUtils.getChildElementsByTagName(parent, tag)) {
				names.add(child.getAttribute(ABAQUSIntegration.NAME_ATTR));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Keeps an edited setting. Another region has other sets: its sets go back to no selection and
	 * the table is shown again.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
		// Events from properties that are not in the current table find no parameter and are
		// dropped.
		final ABAQUSEditableParameter parameter = shown.get(evt.getSource());
		if (parameter == null) {
			return;
		}
		// Any key not matched by the branches below falls to the final else as the integration
		// point index, so a new setting key needs its own branch.
		final String key = ((Property) evt.getSource()).getKey();
		final Object value = evt.getNewValue();
		if (ABAQUSPort.OPERATION_ATTR.equals(key)) {
			parameter.setOperation((String) value);
		} else if (ABAQUSPort.POSITION_ATTR.equals(key)) {
			parameter.setPosition((String) value);
		} else if (ABAQUSPort.REGION_FILTER.equals(key)) {
			// Set names belong to a part, so the old sets are reset and refresh rebuilds the table
			// with the new part's sets. In the editor test, choosing BEAM-1 makes its element set
			// ALL selectable.
			parameter.setRegion((String) value);
			parameter.setElementSet(ABAQUSPort.NO_SEL_OPTION);
			parameter.setNodeSet(ABAQUSPort.NO_SEL_OPTION);
			refresh();
		} else if (ABAQUSPort.ELEMENTSET_FILTER.equals(key)) {
			parameter.setElementSet((String) value);
		} else if (ABAQUSPort.NODESET_FILTER.equals(key)) {
			parameter.setNodeSet((String) value);
		} else if (ABAQUSPort.INDEX_OF_EL_ATTR.equals(key)) {
			parameter.setIndexOfElement((Integer) value);
		} else if (ABAQUSPort.INDEX_OF_NODE_ATTR.equals(key)) {
			parameter.setIndexOfNode((Integer) value);
		} else {
			parameter.setIntegrationPoint((Integer) value);
		}
	}

	/**
	 * A new selection in the chooser's tree shows the settings of that selection.
	 */
	public void valueChanged(final TreeSelectionEvent e) {
		refresh();
	}

	@Override
	public void treeNodesChanged(final TreeModelEvent e) {
		refresh();
	}

	@Override
	public void treeStructureChanged(final TreeModelEvent e) {
		refresh();
	}

	/**
	 * Takes the settings of the outputs already linked from their first port.
	 */
	@Override
	public void loadFromPorts(final boolean isInput) {
		// Only outputs carry these settings, so the input pass does nothing.
		if (isInput) {
			return;
		}
		for (DefaultMutableTreeNode varNode : getModel().getLinkedVarNodes()) {
			final VarTreeNode varTreeNode = (VarTreeNode) varNode.getUserObject();
			final LinkedList<Port> ports = getModel().getPorts().get(varTreeNode);
			// Only a variable whose first port is an ABAQUSPort is loaded, and it replaces any
			// entry kept for the same link. Other variables get a no-selection entry later from
			// getEditableParameter.
			if (ports != null && !ports.isEmpty() && ports.get(0) instanceof ABAQUSPort) {
				final ABAQUSPort port = (ABAQUSPort) ports.get(0);
				editableParameters.put(new NodesLink(varTreeNode.getLinkedIntroNodeList().get(0), varNode),
						new ABAQUSEditableParameter(port.getFullPath(), port.getOperation(), port.getPosition(),
								port.getRegion(), port.getElementSet(), port.getNodeSet(), port.getIndexOfElement(),
								port.getIndexOfNode(), port.getIntegrationPoint(), varTreeNode.getDataType()));
			}
		}
		refresh();
	}

	/**
	 * Writes the settings of each linked output into its ports.
	 */
	@Override
	public void updatePorts(final boolean isInput, final LinkedHashMap<VarTreeNode, LinkedList<Port>> portsMap) {
		// Inputs have no ABAQUS settings to write.
		if (isInput) {
			return;
		}
		for (DefaultMutableTreeNode varNode : getModel().getLinkedVarNodes()) {
			// getEditableParameter creates a no-selection entry for a linked variable that was
			// never shown or loaded, so each linked output's ports are written.
			final ABAQUSEditableParameter parameter = getEditableParameter(varNode);
			// portsMap must hold a list for each linked variable. Null ports in the list are
			// skipped, and every other port is cast to ABAQUSPort.
			for (Port port : portsMap.get((VarTreeNode) varNode.getUserObject())) {
				if (port != null) {
					((ABAQUSPort) port).update(parameter);
				}
			}
		}
	}
}
