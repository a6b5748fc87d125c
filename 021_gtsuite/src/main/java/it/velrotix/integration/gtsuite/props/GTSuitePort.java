/*
 * Port whose settings are string attributes from getAttributes(). These are a slash-separated
 * path, an integer type compared with INPUT_TYPE, RLT_TYPE and PLOT_TYPE, a case number, a part
 * name, a plot index and a values kind. Two ports are equal when their paths are equal.
 * findMatchingIntroElement walks the path through a tree of intro nodes, then hands the node it
 * reached to the inherited lookup.
 */
package it.velrotix.integration.gtsuite.props;

import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;

import java.io.Serializable;

import javax.management.MalformedObjectNameException;
import javax.management.openmbean.OpenDataException;
import javax.swing.tree.DefaultMutableTreeNode;

import nanoxml.XMLElement;

import org.w3c.dom.Element;

public class GTSuitePort extends IntegrationPort implements Serializable {

	public static final String PATH_ATTR = "path";
	public static final String TYPE_ATTR = "type";
	public static final String CASENUM_ATTR = "caseno";
	public static final String VALUES_TYPE_ATTR = "values";

	public static final int INPUT_TYPE = 0;
	public static final int RLT_TYPE = 1;
	public static final int PLOT_TYPE = 2;

	public static final String X_VALUES = "xvalues";
	public static final String Y_VALUES = "yvalues";

	public GTSuitePort(Element element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	public GTSuitePort(XMLElement element) throws ClassNotFoundException,
			MalformedObjectNameException, OpenDataException {
		super(element);
	}

	public String getPath() {
		return (String) getAttributes().get(PATH_ATTR);
	}

	public boolean equals(Object obj) {

		if (obj == null)
			return false;

		if (!(obj instanceof GTSuitePort))
			return false;

		// A port without a path equals no port, not even itself.
		if (((GTSuitePort) obj).getPath() == null)
			return false;

		return ((GTSuitePort) obj).getPath().equals(getPath());
	}

	public int getType() {
		// Integer.parseInt throws NumberFormatException when the attribute is missing or not a
		// number. getCaseNumber behaves the same way.
		return Integer.parseInt((String) getAttributes().get(TYPE_ATTR));
	}

	public int getCaseNumber() {
		return Integer.parseInt((String) getAttributes().get(CASENUM_ATTR));
	}

	public String getPartName() {
		return (String) getAttributes().get("part");
	}

	public String getIndexForPlot() {
		return (String) getAttributes().get("index");
	}

	public String getValuesType() {
		return (String) getAttributes().get(VALUES_TYPE_ATTR);
	}

	@Override
	public DefaultMutableTreeNode findMatchingIntroElement(
			DefaultMutableTreeNode startIntroNode, VarTreeNode varTreeNode) {

		// For example, the path 'engine/cyl1' first looks for a child of startIntroNode called
		// engine, then for cyl1 under that child.
		String[] pathTokens = getPath().split("/");

		// first build the path in the intro.xml file
		DefaultMutableTreeNode currentNode = startIntroNode;
		// Each token descends at most one level. A token with no matching child leaves currentNode
		// unchanged, and the next token is tried at the same level.
		for (int i = 0; i < pathTokens.length; i++) {

			for (int j = 0; j < currentNode.getChildCount(); j++) {

				DefaultMutableTreeNode child = (DefaultMutableTreeNode) currentNode
						.getChildAt(j);
				IntroTreeNode introTreeNode = (IntroTreeNode) child
						.getUserObject();
				Element childXML = introTreeNode.getXMLElement();

				String name = XMLUtils.getStringAttribute(childXML, "name", "");
				// A child's step is its name attribute, or its tag name when the name is empty.
				// The first matching child wins.
				String step = name.isEmpty() ? childXML.getTagName() : name;

				if (step.equals(pathTokens[i])) {
					currentNode = child;
					break;
				}

			}
		}

		// The inherited search starts from the deepest node reached, which is startIntroNode
		// itself when no token matched.
		return super.findMatchingIntroElement(currentNode, varTreeNode);
	}
}
