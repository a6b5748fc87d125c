/*
 * Decides which introspection tree nodes may be linked. On the output side every node is allowed.
 * On the input side the two grouping nodes are refused. A node is also refused when an already
 * linked node has the same name but a different loop type, so one name cannot be linked both as
 * foreach and as another loop kind.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class SubprocessTreeLinkerModel extends TreeLinkerModel
{

	public SubprocessTreeLinkerModel(SubprocessParameterChooserDecorator subprocessParameterChooserDecorator, TreeLinker<?> treeLinker,
			NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) 
	{
		
		super((TreeLinker) treeLinker, subprocessParameterChooserDecorator, nodeLibrary, ports);
	}
	
	@Override
	public boolean isIntroNodeSelectable(IntroTreeNode node)
	{
		//output side: every node is selectable
		if (!isInput())
			return true;

		// The inherited verdict is computed here but returned only if neither the name check nor
		// the linked-node loop below decides first.
		boolean selectable = super.isIntroNodeSelectable(node);

		Element element = node.getXMLElement();
		String connectingNodeName = XMLUtils.getStringAttribute(element, "name");

		//the "Scalar variables" and "Foreach loop vectors" nodes themselves are never selectable
		if ((connectingNodeName.equals("Scalar variables")) || (connectingNodeName.equals("Foreach loop vectors")))
			return false;

		//we can't allow to select two nodes with the same name and different type(foreach/before while)
		boolean isForeach = "foreach".equals(XMLUtils.getStringAttribute(element, "looptype"));
		// The first decisive linked node wins. Meeting the node itself returns true, even over the
		// inherited verdict. A same-named node of the other loop type met earlier returns false.
		// For example, with x linked as foreach, an x with a different looptype is refused.
		for (DefaultMutableTreeNode linkedTreeNode : getLinkedIntroNodes())
		{
			IntroTreeNode linkedIntroTreeNode = (IntroTreeNode) linkedTreeNode.getUserObject();
			if (node == linkedIntroTreeNode)
				return true;
			else
			{
				Element linkedElement = linkedIntroTreeNode.getXMLElement();
				String linkedNodeName = XMLUtils.getStringAttribute(linkedElement, "name");
				boolean isLinkedForeach = "foreach".equals(XMLUtils.getStringAttribute(linkedElement, "looptype"));

				if (connectingNodeName.equals(linkedNodeName) && isForeach != isLinkedForeach)
					return false;
			}
		}
		return selectable;
	}

}
