/*
 * Shows a modal dialog with a tree of introspection results for a web service node, so the user
 * can pick one operation. showDialog stores the node and the current operation and loads the
 * introspection XML, refreshing it when needed. It then fills the tree, preselects the matching
 * node and blocks on the dialog until OK, Cancel or closing the window disposes it.
 * Double-clicking a leaf builds a WebServiceOperation from that leaf's XML and hands it to the
 * decorator. The link, rename and drag callbacks required by the tree listener do nothing or
 * return false or null, because this dialog makes no variable links.
 */
package it.velrotix.integration.webservice.workflow.gui.swing.parameterchooser;

import it.velrotix.integration.utils.Introspector;
import it.velrotix.integration.utils.parameterchooser.ParameterChooser;
import it.velrotix.integration.utils.parameterchooser.trees.FindIntroTree;
import it.velrotix.integration.utils.parameterchooser.trees.PCTree;
import it.velrotix.integration.utils.parameterchooser.trees.listener.PCTreeListener;
import it.velrotix.integration.utils.parameterchooser.trees.node.IntroTreeNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.LinkedVarDataNode;
import it.velrotix.integration.utils.parameterchooser.trees.node.VarTreeNode;
import it.velrotix.integration.webservice.prop.WebServiceOperation;
import it.velrotix.integration.webservice.workflow.WebServiceNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Dialog showing the Web Service Introspection to allow for the selection of an
 * operation
 */
public class WebServiceOperationChooser extends FindIntroTree implements
		PCTreeListener, ActionListener, WindowListener {

	/**
	 * Result codes returned by showDialog.
	 */
	public final static int OK_RESULT = 0;

	public final static int CANCEL_RESULT = 1;

	private JDialog dialog;

	private Window parent;

	private WebServiceOperation selectedOperation;

	private JButton refreshButton;

	private JButton cancelButton;

	private AbstractButton okButton;

	private WebServiceNode node;

	/**
	 * Starts as CANCEL_RESULT, so closing the window without pressing OK reports a cancel.
	 */
	private int result = CANCEL_RESULT;

	public WebServiceOperationChooser(WebServiceParameterChooser decorator,
			Window parent, String operationTitle) {
		super(decorator, true);
		this.parent = parent;
		this.dialog = new JDialog(parent, operationTitle);
		// Closing the window is routed through windowClosing, which disposes the dialog.
		this.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Modal, so that showDialog blocks at setVisible until the dialog is disposed.
		this.dialog.setModal(true);
	}

	/**
	 * Return the result code
	 */
	public int showDialog(WebServiceNode node,
			WebServiceOperation selectedOperation) throws Exception {
		// Kept as the answer of getSelectedOperation unless a leaf is double-clicked.
		this.selectedOperation = selectedOperation;
		// Must be set before getIntrospection, which reads this field.
		this.node = node;

		// Throws when the introspection is empty, so the caller gets the exception before any
		// dialog appears.
		Element introXML = getIntrospection(dialog,
				(WebServiceParameterChooser) getDecorator(), false);
		fillTree(introXML);
		searchSelectedOperation(selectedOperation);

		addListener(this);
		this.dialog.addWindowListener(this);
		this.dialog.setSize(400, 600);
		this.dialog.setLocationRelativeTo(parent);
		this.dialog.setLayout(new BorderLayout());
		this.dialog.add(getTreeRenderer(), BorderLayout.CENTER);
		this.dialog.add(getButtons(), BorderLayout.SOUTH);
		dialog.setVisible(true);
		// Read only after the modal dialog has been disposed by a button or by the window closing.
		return result;
	}

	/**
	 * Loads the stored introspection file, then starts an introspection run when the introspector
	 * reports the data is stale or when refresh is true. It throws if the resulting XML is null or
	 * has no child elements, and otherwise returns that XML.
	 */
	private Element getIntrospection(JDialog dialog,
			WebServiceParameterChooser decorator, boolean refresh)
			throws Exception {
		Introspector<WebServiceNode> introspector = decorator.getIntrospector(
				dialog, node, null);
		introspector.loadIntroFile();
		if (introspector.introspectionNeedsRefresh() || refresh) {
			introspector.startIntrospectionThread(dialog);
		}
		if (introspector.getXMLIntrospection() == null
				|| XMLUtils
						.countChildElements(introspector.getXMLIntrospection()) == 0) {
			throw new Exception("Introspection is empty");
		}
		return introspector.getXMLIntrospection();
	}

	/**
	 * Flattens the tree and selects and expands the first node that matches the given operation. A
	 * match needs the node's bindingoperation attribute, parsed as a QName, to equal the
	 * operation's QName, and its service and endpoint attributes to equal the string forms of the
	 * operation's QNames. With a null operation nothing is selected.
	 */
	private void searchSelectedOperation(WebServiceOperation selectedOperation) {
		ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
		getNodes(nodes, (DefaultMutableTreeNode) getIntroTreeModel().getRoot());

		if (selectedOperation != null) {
			Iterator<DefaultMutableTreeNode> iterator = nodes.iterator();
			while (iterator.hasNext()) {
				DefaultMutableTreeNode node = iterator.next();
				// Expects the user object of every node in the tree to be an IntroTreeNode.
				IntroTreeNode introTreeNode = (IntroTreeNode) node
						.getUserObject();
				Element xml = introTreeNode.getXMLElement();
				// QName.valueOf reads the "{namespace}local" form, so "{urn:a}b" gives namespace
				// urn:a and local part b.
				QName qname = QName.valueOf(xml
						.getAttribute("bindingoperation"));
				if (selectedOperation.getOperationQName().equals(qname)) {
					if (xml.getAttribute("service").equals(
							selectedOperation.getServiceQName().toString())) {
						if (xml.getAttribute("endpoint").equals(
								selectedOperation.getEndPointQName()
										.toString())) {
							TreePath pathToNode = new TreePath(
									getIntroTreeModel().getPathToRoot(node));

							getTree().getSelectionModel().setSelectionPath(
									pathToNode);
							getTree().expandPath(pathToNode);

							// Stops at the first match, so at most one node ends up selected.
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Collects every descendant of the node in depth-first pre-order, leaving out the node itself.
	 * A leaf returns at once.
	 */
	private void getNodes(ArrayList<DefaultMutableTreeNode> nodes,
			DefaultMutableTreeNode node) {
		if (node.getChildCount() == 0)
			return;
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode nd = (DefaultMutableTreeNode) children
					.nextElement();
			nodes.add(nd);
			getNodes(nodes, nd);
		}
	}

	public WebServiceOperation getSelectedOperation() {
		return selectedOperation;
	}

	public void removeSelectedLinksFrom(PCTree source) {
		// Do nothing: there are no links
	}

	public void addSelectedLinks() {
		// Do nothing: there are no links

	}

	/**
	 * Only a leaf turns into an operation. If building it fails, the trace is printed and the
	 * earlier selection is kept.
	 */
	public void handleIntroDoubleClickEvent(TreePath selPath) {
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selPath
				.getLastPathComponent();
		if (treeNode.isLeaf()) {
			try {
				IntroTreeNode introNode = (IntroTreeNode) treeNode
						.getUserObject();
				selectedOperation = new WebServiceOperation(introNode
						.getXMLElement());
				((WebServiceParameterChooser) getDecorator())
						.setSelectedOperation(selectedOperation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void handleIntroTreeExpansionEvent() {
		// Do nothing: there are no links
	}

	public void handleIntroSelectionEvent(TreeSelectionEvent e) {
		// Do nothing: there are no links
	}

	public void handleDoubleSelectionClick(TreePath path) {
		// Do nothing: there are no links
	}

	public void handleVarDoubleClickEvent(TreePath selPath) {
		// Do nothing: there are no links
	}

	public boolean canChangeDataNodeTypeOfVarNode(VarTreeNode varTreeNode) {
		return false;
	}

	public boolean canRenameVarNode() {
		return false;
	}

	public boolean canImportVarNodeFromDrag(TransferHandler.TransferSupport support) {
		return false;
	}

	public void setDataNode(DefaultMutableTreeNode varNode,
			LinkedVarDataNode linkedDataNode) {
		// Do nothing: there are no links

	}

	public void handleVarSelectionEvent(TreeSelectionEvent e) {
		// Do nothing: there are no links
	}

	public boolean isLinkRemovable() {
		return false;
	}

	public boolean isLinkAddable() {
		return false;
	}

	public boolean isLinkRemovableFrom(PCTree source) {
		return isLinkRemovable();
	}

	/**
	 * Returns null, because this dialog holds no linked nodes.
	 */
	public LinkedList<DefaultMutableTreeNode> getLinkedNodes() {
		// Do nothing: there are no links
		return null;
	}

	public boolean canImportIntroNodeFromDrag(JTree.DropLocation dropLocation) {
		return false;
	}

	public Transferable createIntroTransferForDrag() {
		return null;
	}

	public Transferable createVarTransferForDrag() {
		return null;
	}

	/**
	 * Builds one row of OK, Cancel and Refresh buttons. They are stored in fields so that
	 * actionPerformed can tell them apart by event source.
	 */
	private JPanel getButtons() {
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 10));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

		okButton = new JButton(SwingUtils.OK_LABEL,
				ParameterChooser.OK_16_ICON);
		okButton.addActionListener(this);

		cancelButton = new JButton(SwingUtils.CANCEL_LABEL,
				ParameterChooser.CANCEL_16_ICON);
		cancelButton.addActionListener(this);

		refreshButton = new JButton(SwingUtils.REFRESH_LABEL,
				ParameterChooser.REFRESH_16_ICON);
		refreshButton.addActionListener(this);

		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(refreshButton);

		return buttonPanel;
	}

	/**
	 * OK and Cancel record the result and dispose the dialog, which ends the wait in showDialog.
	 * Refresh forces a new introspection and refills the tree.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(okButton)) {
			result = OK_RESULT;
			dialog.dispose();
		} else if (e.getSource().equals(cancelButton)) {
			result = CANCEL_RESULT;
			dialog.dispose();
		} else if (e.getSource().equals(refreshButton)) {
			try {
				Element introXML = getIntrospection(dialog,
						(WebServiceParameterChooser) getDecorator(), true);
				fillTree(introXML);
			} catch (Exception e1) {
				// On failure the trace is printed and the tree keeps its earlier contents.
				e1.printStackTrace();
			}
			// Adds the tree component back to the center of the dialog after the refill.
			dialog.add(getTreeRenderer(), BorderLayout.CENTER);
		}
	}

	public void windowOpened(WindowEvent e) {
		// Do Nothing

	}

	/**
	 * Disposes without changing result, so the code reported is still the default cancel.
	 */
	public void windowClosing(WindowEvent e) {
		dialog.dispose();
	}

	public void windowClosed(WindowEvent e) {
		// Do Nothing

	}

	public void windowIconified(WindowEvent e) {
		// Do Nothing

	}

	public void windowDeiconified(WindowEvent e) {
		// Do Nothing

	}

	public void windowActivated(WindowEvent e) {
		// Do Nothing

	}

	public void windowDeactivated(WindowEvent e) {
		// Do Nothing
	}

}
