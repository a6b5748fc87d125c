/*
 * Turns the links drawn between the introspection tree and the variable tree into ports, keeping
 * one list per variable node. It also keeps the variable detail panel in step when links are
 * added. updatePorts rebuilds the port map from scratch on each call, pairing every linked intro
 * node with each variable node linked to it.
 */
package it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.build;

import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.NodesLink;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser.details.WebServiceVarTreeDetails;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

public class WebServiceTreeLinkerModel extends TreeLinkerModel {
	/**
	 * Held so updatePorts can ask it for the port class and for the class loader used to build
	 * ports.
	 */
	private ParameterChooserDecorator decorator;
	
	public WebServiceTreeLinkerModel(TreeLinker<WebServiceVarTreeDetails> treeLinker,
					ParameterChooserDecorator decorator, 
					NodeLibrary nodeLibrary,
					Hashtable<Node,LinkedList<Port>> outputPortsHT){
		
		super(treeLinker, decorator, nodeLibrary, outputPortsHT);
		this.decorator = decorator;
	}

	@Override
	public LinkedList<NodesLink> addSelectedLinks(
			LinkedList<DefaultMutableTreeNode> linkedIntroNodes,
			LinkedList<DefaultMutableTreeNode> linkedVarNodes) {
		
		// After the superclass records the links, the detail panel is rebuilt through
		// valueChanged(null). That method does not read the event, and it shows indexers for the
		// newly linked nodes.
		LinkedList<NodesLink> ret =  super.addSelectedLinks(linkedIntroNodes, linkedVarNodes);
		
		((WebServiceVarTreeDetails)getTreeLinker().getVarTreeDetail()).valueChanged(null);
		
		return ret;
	}
	
	@Override
	public LinkedHashMap<VarTreeNode, LinkedList<Port>> updatePorts() {

		// Cleared first so that links removed since the last call leave no ports behind.
		getPorts().clear();
		
		for (DefaultMutableTreeNode introTreeNodeDM : nodeLinkList.getLinkedIntroNodes()) {

			IntroTreeNode introTreeNode = (IntroTreeNode) introTreeNodeDM.getUserObject();
			for (DefaultMutableTreeNode varTreeNodeDM : introTreeNode.getLinkedVarTreeNodeList()) {

				VarTreeNode varTreeNode = (VarTreeNode) varTreeNodeDM.getUserObject();

				Element linkedElement = introTreeNode.getXMLElement();
				

				IntegrationPort outputPort = null;

				try {

					// Works on a deep copy so the tree's own element is left intact. The copy
					// keeps only children whose key attribute equals the variable node's name,
					// such as the SELINDEXER written for that variable, and drops children with
					// another key or with none.
					Element copy = (Element) linkedElement.cloneNode(true);	
					
					ArrayList<Element> toRemove = new ArrayList<Element>();
					for (Element child : XMLUtils.getChildElements(copy)) {
							if (!child.getAttribute("key").equals(varTreeNode.getName()))
								toRemove.add(child);
					}
					for (Element child : toRemove) {
						copy.removeChild(child);
					}										
					
					ClassLoader cl = decorator.getClass().getClassLoader();
					Class<? extends IntegrationPort> elementClass = decorator.getIntegrationPortClass();
					
					
					Class<?> dataClass = varTreeNode.getDataType();
					outputPort = IntegrationPort.getPort(copy, cl, elementClass, dataClass);
					
				} catch (Exception e) {
					// On failure the error is printed, and a null port is still added below for
					// this variable.
					e.printStackTrace();
				}

				// aggiungo il porto associato al varNode alla lista

				LinkedList<Port> list = null;
				// A variable linked to several intro nodes collects one port per link, in link
				// order.
				if (getPorts().containsKey(varTreeNode)) {
					list = getPorts().get(varTreeNode);
					list.add(outputPort);
				} else {
					list = new LinkedList<Port>();
					list.add(outputPort);
				}
				getPorts().put(varTreeNode, list);
			}
		}

		return getPorts();
	}
	
	
	
	
	
}
