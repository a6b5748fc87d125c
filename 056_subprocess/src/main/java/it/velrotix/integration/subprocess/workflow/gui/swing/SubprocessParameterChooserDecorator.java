/*
 * Adapts the shared parameter-chooser framework to subprocess nodes. Strings and icons come from
 * SubprocessNodeManager's bundle, ports are SubprocessPort, and the tree linker model is a
 * SubprocessTreeLinkerModel bound to this decorator. Icon lookup for introspection tree nodes
 * falls back through several sources.
 */
package it.velrotix.integration.subprocess.workflow.gui.swing;

import it.velrotix.integration.subprocess.workflow.SubprocessPort;
import it.velrotix.integration.subprocess.workflow.library.SubprocessNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.modeler.ModelerUtils;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class SubprocessParameterChooserDecorator extends DefaultDecorator
{
	public SubprocessParameterChooserDecorator()
	{
		super();
	}

	public boolean supportsFileNodes()
	{
		return true;
	}

	public String getStringFromResource(String key)
	{
		return SubprocessNodeManager.getString(key);
	}

	public Icon getIconFromResource(String key)
	{
		return SubprocessNodeManager.getIcon(key);
	}

	/**
	 * Tries in order: a subprocess icon keyed by "intro.tree.icon." plus the element's lowercased
	 * "icon" attribute, so icon="Scalar" gives "intro.tree.icon.scalar"; a modeler icon keyed by
	 * the element's lowercased tag name; a fixed scalar-input modeler icon. Any exception at a
	 * step, such as an absent attribute or resource, moves on to the next step. The inherited icon
	 * is returned only when the fixed icon also throws.
	 */
	@Override
	public Icon getIntroTreeNodeIcon(Element element)
	{
		String imageKey;
		try
		{
			String selParameterKey = XMLUtils.getStringAttribute(element, "icon");
			imageKey = "intro.tree.icon." + selParameterKey.toLowerCase();
			return SubprocessNodeManager.getIcon(imageKey);
		}
		catch (Exception e)
		{
			try
			{
				imageKey = "modeler.icons." + element.getNodeName().toLowerCase();
				return ModelerUtils.getImageIcon(imageKey);
			}
			catch (Exception ee)
			{
				try
				{
					return ModelerUtils.getImageIcon("intro.tree.icon.in.scalar.intro");
				}
				catch (Exception eee)
				{// do nothing
				}
				return super.getIntroTreeNodeIcon(element);
			}
		}
	}

	public Class<? extends IntegrationPort> getIntegrationPortClass()
	{
		return SubprocessPort.class;
	}

	public TreeLinkerModel createTreeLinkerModel(TreeLinker<?> treeLinker, NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports)
	{
		return new SubprocessTreeLinkerModel(this, treeLinker, nodeLibrary, ports);
	}

}
