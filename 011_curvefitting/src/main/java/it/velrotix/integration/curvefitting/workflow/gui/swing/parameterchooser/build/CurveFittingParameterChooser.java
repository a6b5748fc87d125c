/*
 * Specializes the default parameter chooser so that each tab's tree linker is a
 * CurveFittingTreeLinker tagged with a curve-fitting port type. The public icon and label
 * constants are the ones CurveFittingDecorator puts into its tab beans. createTreeLinker recovers
 * the tab's role by comparing the bean's label with these same constants.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.curvefitting.workflow.gui.swing.CurveFittingIntrospector;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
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

import javax.swing.Icon;

import org.w3c.dom.Element;

public class CurveFittingParameterChooser extends DefaultParameterChooser {

	/**
	 * Tab icons and labels are read from the module resources once, when the class loads, and are
	 * shared with the decorator.
	 */
	public static final Icon OUTPUT_RESULT_TAB_ICON = CurveFittingNodeManager.getIcon("editor.tab.output.icon");
	public static final Icon INPUT_CURVE_TAB_ICON = CurveFittingNodeManager.getIcon("editor.tab.input.icon");
	public static final Icon TARGET_CURVE_TAB_ICON = CurveFittingNodeManager.getIcon("editor.tab.target.icon");

	public static final String INPUT_CURVE_TAB_LABEL = CurveFittingNodeManager.getString("editor.tab.input.label");
	public static final String TARGET_CURVE_TAB_LABEL = CurveFittingNodeManager.getString("editor.tab.target.label");
	public static final String OUTPUT_RESULT_TAB_LABEL = CurveFittingNodeManager.getString("editor.tab.output.label");

	public CurveFittingParameterChooser(ParameterChooserDecorator decorator, GridApplicationNode applicationNode,
			WorkflowEditor parent) {
		// All wiring is left to DefaultParameterChooser; this class only changes how tree linkers
		// are made.
		super(decorator, applicationNode, parent);
	}

	protected TreeLinker<?> createTreeLinker(Element element, ParameterChooserDecorator decorator,
			TreeLinkerBean bean, NodeLibrary nodeLibrary, Hashtable<Node, LinkedList<Port>> ports) {
		// The linker takes its input or output side from the bean.
		CurveFittingTreeLinker treeLinker = new CurveFittingTreeLinker(element,
				decorator, bean.isInput(), nodeLibrary, ports);
		// The port type is chosen by matching the tab label, checked in the order input, target,
		// output, so the first equal label wins. For example, a bean labelled
		// TARGET_CURVE_TAB_LABEL gets TARGET. A label that matches none of the three leaves the
		// port type unset.
		if(bean.getTabLabel().equals(INPUT_CURVE_TAB_LABEL)) {
			treeLinker.setPortType(CurveFittingIntrospector.CurveFittingPortType.INPUT);
		} else if(bean.getTabLabel().equals(TARGET_CURVE_TAB_LABEL)) {
			treeLinker.setPortType(CurveFittingIntrospector.CurveFittingPortType.TARGET);
		} else if(bean.getTabLabel().equals(OUTPUT_RESULT_TAB_LABEL)) {
			treeLinker.setPortType(CurveFittingIntrospector.CurveFittingPortType.OUTPUT);
		}
		return treeLinker;
	}	
	
}
