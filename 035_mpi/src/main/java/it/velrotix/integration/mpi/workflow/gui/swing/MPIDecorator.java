/*
 * Adapts the generic parameter-chooser decorator to MPI nodes. Strings and icons are resolved
 * through MPINodeManager, and MPIPort is reported as the port class. Input trees get an
 * injection-point detail panel; output trees get none. The tree-linker model it builds refuses a
 * link when any selected variable is already linked to an element whose "type" attribute is
 * "injPnt", and otherwise falls back to the inherited rules.
 */
package it.velrotix.integration.mpi.workflow.gui.swing;

import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.workflow.MPINode;
import it.velrotix.integration.mpi.workflow.gui.swing.editableparameter.InjectionPointEditableParameterDetails;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class MPIDecorator extends DefaultDecorator {

	/**
	 * The node handed to each InjectionPointEditableParameterDetails created for an input tree; it
	 * is set once, by the constructor.
	 */
	MPINode currentNode;
	
	public MPIDecorator(MPINode currentNode) {
		this.currentNode = currentNode;
	}

	@Override
	public String getStringFromResource(String string) {
		return MPINodeManager.getString(string);
	}

	@Override
	public Icon getIconFromResource(String string) {
		return MPINodeManager.getIcon(string);
	}
	
	@Override
	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		return MPIPort.class;
	}
		
	@Override
	public ParameterChooserDecorator.TreeDetails getVarTreeDetailComponent(boolean isInput, Element xmlElement) {

		// Only input trees get a detail component, built fresh on each call; for output trees the
		// caller receives null.
		if (isInput) {
			return new InjectionPointEditableParameterDetails(currentNode);
		}
		
		return null;
	}

	@Override
	public TreeLinkerModel createTreeLinkerModel(TreeLinker<?> treeLinker,
			NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) {
		// An anonymous subclass that changes only the addability check; everything else comes from
		// the shared TreeLinkerModel built with this decorator.
		return new TreeLinkerModel (treeLinker, this, nodeLibrary, ports) {

			@Override
			public boolean isSelectedLinkAddable(
					List<DefaultMutableTreeNode> introSelectionNodes,
					List<DefaultMutableTreeNode> varSelectionNodes) {
				
				// variables already linked to an injection point cannot get another link
				for (DefaultMutableTreeNode varNode : varSelectionNodes) {		
					// The cast assumes that every selected variable tree node carries a
					// VarTreeNode user object; any other user object throws ClassCastException
					// here.
					VarTreeNode varTreeNode = (VarTreeNode)varNode.getUserObject();
					if (varTreeNode.isLinked() && varTreeNode.getIntroXML() != null) {
						Element elem = varTreeNode.getIntroXML();
						if (elem.hasAttribute("type") &&
								elem.getAttribute("type").equals("injPnt"))
							
							return false;
					}
				}
				
				// Reached only when no selected variable is already tied to an injection point, so
				// the inherited checks still apply on top of this rule.
				return super.isSelectedLinkAddable(introSelectionNodes, varSelectionNodes);
			}
		};
		
	}
}
