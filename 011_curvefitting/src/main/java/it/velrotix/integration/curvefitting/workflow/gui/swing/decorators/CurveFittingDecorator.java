/*
 * Adapts the generic parameter chooser to curve fitting. It routes string and icon lookups to this
 * module's resources and names CurveFittingPort as the port class. It splits an introspection XML
 * element into three tabs: input curve, target curve and output result. The first two are
 * input-side tabs and the third is output-side. It also creates the tree linker model, which
 * requires a CurveFittingTreeLinker, and it gives only output trees an editable-parameters detail
 * panel.
 */
package it.velrotix.integration.curvefitting.workflow.gui.swing.decorators;

import it.velrotix.integration.curvefitting.props.CurveFittingPort;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build.CurveFittingParameterChooser;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build.CurveFittingTreeLinker;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.build.CurveFittingTreeLinkerModel;
import it.velrotix.integration.curvefitting.workflow.gui.swing.parameterchooser.editableparameters.EditableParametersDetails;
import it.velrotix.integration.curvefitting.workflow.library.CurveFittingNodeManager;
import it.velrotix.integration.utils.parameterchooser.decorator.DefaultDecorator;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerBean;
import it.velrotix.integration.utils.parameterchooser.treelinker.model.TreeLinkerModel;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.Port;
import it.velrotix.workflow.library.NodeLibrary;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.Icon;

import org.w3c.dom.Element;

public class CurveFittingDecorator extends DefaultDecorator {

	@Override
	public String getStringFromResource(String key) {
		// Shared chooser code asks the decorator for texts, so keys are resolved against this
		// module's bundle rather than a generic one.
		return CurveFittingNodeManager.getString(key);
	}

	public Icon getIconFromResource(String key) {
		return CurveFittingNodeManager.getIcon(key);
	}

	public Class<? extends IntegrationPort> getIntegrationPortClass() {
		// Tells the chooser which IntegrationPort subclass to use for ports of this node.
		return CurveFittingPort.class;
	}

	public boolean isRefreshEnabled() {
		// Always false, so this chooser reports refresh as unavailable.
		return false;
	}

	@Override
	public ArrayList<TreeLinkerBean> getTreeLinkerBeanList(Element element) {
		// The list always holds exactly three beans, in the order input, target and output, even
		// when a child tag is missing from the element.
		ArrayList<TreeLinkerBean> beanList = new ArrayList<TreeLinkerBean>();
		beanList.add(addTabForInput(element));
		beanList.add(addTabForTargetCurve(element));
		beanList.add(addTabForOutputResult(element));
		return beanList;
	}

	private TreeLinkerBean addTabForInput(Element element) {
		// If the element has no INPUT_METHOD child, the bean is returned untouched, with no
		// element, label or icon set.
		Element xmlInput = XMLUtils.getChildElementByTagName(element, "INPUT_METHOD");
		TreeLinkerBean bean = new TreeLinkerBean();
		if (xmlInput != null) {
			bean.setElement(xmlInput);
			bean.setInput(true);
			bean.setTabIcon(CurveFittingParameterChooser.INPUT_CURVE_TAB_ICON);
			bean.setTabLabel(CurveFittingParameterChooser.INPUT_CURVE_TAB_LABEL);
			bean.setVarTreeLabel(DefaultDecorator.INPUT_VAR_TREE_LABEL);
		}
		return bean;
	}

	private TreeLinkerBean addTabForTargetCurve(Element element) {
		Element xmlTarget = XMLUtils.getChildElementByTagName(element, "TARGET_METHOD");
		TreeLinkerBean bean = new TreeLinkerBean();
		if (xmlTarget != null) {
			bean.setElement(xmlTarget);
			// The target curve is treated as an input, like the input curve, and shares the input
			// variable tree label.
			bean.setInput(true);
			bean.setTabIcon(CurveFittingParameterChooser.TARGET_CURVE_TAB_ICON);
			bean.setTabLabel(CurveFittingParameterChooser.TARGET_CURVE_TAB_LABEL);
			bean.setVarTreeLabel(DefaultDecorator.INPUT_VAR_TREE_LABEL);
		}
		return bean;
	}

	private TreeLinkerBean addTabForOutputResult(Element element) {
		Element xmlOutput = XMLUtils.getChildElementByTagName(element, "OUTPUT_METHOD");
		TreeLinkerBean bean = new TreeLinkerBean();
		if (xmlOutput != null) {
			bean.setElement(xmlOutput);
			// Only the output tab is marked as not input, which later selects the output-side data
			// nodes and the editable details panel.
			bean.setInput(false);
			bean.setTabIcon(CurveFittingParameterChooser.OUTPUT_RESULT_TAB_ICON);
			bean.setTabLabel(CurveFittingParameterChooser.OUTPUT_RESULT_TAB_LABEL);
			bean.setVarTreeLabel(DefaultDecorator.OUTPUT_VAR_TREE_LABEL);
		}
		return bean;
	}

	public TreeLinkerModel createTreeLinkerModel(TreeLinker<?> treeLinker, NodeLibrary nodeLibrary,
			Hashtable<Node, LinkedList<Port>> ports) {
		// The linker passed in must be a CurveFittingTreeLinker; any other TreeLinker type makes
		// this cast throw ClassCastException.
		return new CurveFittingTreeLinkerModel((CurveFittingTreeLinker) treeLinker, this, nodeLibrary, ports);
	}

	public ParameterChooserDecorator.TreeDetails getVarTreeDetailComponent(boolean isInput, Element introXML) {
		// Output trees get a new EditableParametersDetails each call, while input trees get null,
		// meaning no detail component.
		if (!isInput) {//isInput == false (Output)
			return new EditableParametersDetails();
		}
		return null;
	}

}
