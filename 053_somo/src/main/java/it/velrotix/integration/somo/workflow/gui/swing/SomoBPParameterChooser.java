/*
 * Parameter chooser for the SOMO BP node that keeps the behaviour of DefaultParameterChooser
 * except for the tree linker it builds. Decorator, node and parent editor go unchanged to the
 * superclass, which calls createTreeLinker when it needs a linker.
 */
package it.velrotix.integration.somo.workflow.gui.swing;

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

public class SomoBPParameterChooser
        extends DefaultParameterChooser
{

  public SomoBPParameterChooser(ParameterChooserDecorator parChoDecorator, GridApplicationNode applicationNode, WorkflowEditor parent)
  {
    super(parChoDecorator, applicationNode, parent);
  }

  protected TreeLinker<?> createTreeLinker(Element element, ParameterChooserDecorator decorator, TreeLinkerBean bean, NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports)
  {
    // The linker gets the bean's input flag and the chooser's own getNodeLibrary() result rather
    // than the nodeLibrary argument; the element, decorator and ports are passed through.
    return new SomoBPTreeLinker(element, decorator, bean.isInput(), getNodeLibrary(), ports);
  }

}
