/*
 * Parameter chooser for subprocess nodes that keeps all behaviour of DefaultParameterChooser
 * except the tree linker it builds, which becomes a SubprocessTreeLinker.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.parameterchooser.DefaultParameterChooser;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class SubprocessParameterChooser extends DefaultParameterChooser
{

	public SubprocessParameterChooser(ParameterChooserDecorator parChoDecorator, GridApplicationNode applicationNode, WorkflowEditor parent)
	{
		super(parChoDecorator, applicationNode, parent);
	}

	/**
	 * Of the bean, only its input flag is used, telling the linker which side it serves; the
	 * element, decorator, node library and port table pass through unchanged.
	 */
	protected TreeLinker<?> createTreeLinker(Element element, ParameterChooserDecorator decorator, TreeLinkerBean bean, NodeLibrary nodeLibrary,
			Hashtable<Node, LinkedList<Port>> ports)
	{
		return new SubprocessTreeLinker(element, decorator, bean.isInput(), nodeLibrary, ports);
	}

}
