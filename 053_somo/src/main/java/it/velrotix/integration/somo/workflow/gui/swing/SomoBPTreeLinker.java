/*
 * Chooses the default linked data node for a new tree node, favouring parameter data nodes. For
 * nodes whose XML element sets is_parameter, it returns the first candidate whose data node class
 * implements the parameter input interface (input linker) or the parameter output interface
 * (output linker). Otherwise it defers to the base TreeLinker choice.
 */
package it.velrotix.integration.somo.workflow.gui.swing;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterInputInterface;
import it.velrotix.workflow.library.datanodes.interfaces.ParameterOutputInterface;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class SomoBPTreeLinker extends TreeLinker<ParameterChooserDecorator.TreeDetails>{

	/**
	 * All arguments pass unchanged to TreeLinker; the isInput flag later decides which parameter
	 * interface is matched.
	 */
	public SomoBPTreeLinker(Element treeXMLElement,
			ParameterChooserDecorator dec, boolean isInput,
			NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> map) {
		super(treeXMLElement, dec, isInput, nodeLibrary, map);
	}

	@Override
	protected LinkedVarDataNode selectDefaultLinkedVarDataNode(LinkedList<LinkedVarDataNode> retl, IntroTreeNode newNode)
	{
		// Parameter-compatible nodes prefer a parameter data node matching the linker direction
		Element el = newNode.getXMLElement();
		boolean compat = XMLUtils.getBooleanAttribute(el, "is_parameter");
		if(compat)
		{
			// Candidates are checked in list order, so when several match, the earliest one in
			// retl wins.
			for (Iterator<LinkedVarDataNode> it = retl.iterator(); it.hasNext();)
			{
				LinkedVarDataNode elem = it.next();
				if(isInput() && ParameterInputInterface.class.isAssignableFrom(elem.getDataNodeClass()))
					return elem;
				if(!isInput() && ParameterOutputInterface.class.isAssignableFrom(elem.getDataNodeClass()))
					return elem;
			}
		}
		// Reached when the node is not flagged as a parameter, or when no candidate matches,
		// including when retl is empty.
		return super.selectDefaultLinkedVarDataNode(retl, newNode);
	}
	
	

}
