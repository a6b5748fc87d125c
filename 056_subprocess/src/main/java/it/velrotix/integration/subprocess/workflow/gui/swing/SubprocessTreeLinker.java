/*
 * Tree linker for subprocess parameters. Whenever links change, it refreshes which introspection
 * tree nodes are enabled and repaints the renderer, then runs the base change handling.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class SubprocessTreeLinker extends TreeLinker<ParameterChooserDecorator.TreeDetails>
{

	public SubprocessTreeLinker(Element introspectionXML, ParameterChooserDecorator decorator, boolean isInput, NodeLibrary nodeLibrary,
			Hashtable<Node, LinkedList<Port>> ports)
	{
		super(introspectionXML, decorator, isInput, nodeLibrary, ports);
	}

	/**
	 * Enablement is recomputed from the tree root before the super call, so the base handling runs
	 * against the updated state.
	 */
	@Override
	protected void fireTreeLinkerChanged()
	{
		updateIntroTreeEnableModel(getIntroTree().getRoot());
		getTreeLinkerRenderer().repaint();
		super.fireTreeLinkerChanged();
	}

}
