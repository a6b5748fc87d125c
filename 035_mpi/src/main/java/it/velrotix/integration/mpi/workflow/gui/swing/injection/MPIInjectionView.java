/*
 * Builds a Windows-only wizard frame whose five selector panels share one CardLayout. Each panel
 * is also stored in a map under the same string key, so the view can refresh it through
 * updatePanel before showing its card. A LinkedList used as a stack records the path of shown
 * keys: show pushes, showBack and showBackTo pop, and skipTo replaces the whole path. The
 * setSkipInfo overloads store a target that showNext later turns into a jump, selecting model
 * state and calling the control to mirror it. While ghost mode is on, a mouse hook drives the
 * frame's transparency.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection;

import com.sun.awt.AWTUtilities;

import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.AreaSelectorPanel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.ConnectionSelectorPanel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.EditConnectionSelectorPanel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.NodeBuilderPanel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.PointSelectorPanel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.SelectorPanel;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.ProductUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class MPIInjectionView extends JFrame implements WindowListener {

	public static final ImageIcon FRONTIER_ICON = MPINodeManager.getIcon("mpi.icon.frontier_mpi");
	public static final String INJECTION_TITLE = MPINodeManager.getString("mpi.injection.title");

	protected MPIInjectionModel model;

	protected AreaSelectorPanel areaSelectorPanel;
	protected NodeBuilderPanel nodeBuilderPanel;
	protected PointSelectorPanel pointSelectorPanel;
	protected ConnectionSelectorPanel connectionSelectorPanel;
	protected EditConnectionSelectorPanel oldConnectionSelectorPanel;

	/**
	 * Keys here must equal the card names given to multiPanel, because the show methods look up
	 * both the panel and the card by the same key; an unknown key makes get return null.
	 */
	private HashMap<String, SelectorPanel> panelMap;

	private JPanel multiPanel;
	private MPIInjectionControl control;
	/**
	 * The top of the stack is the first element, and its size is the step number reported by
	 * getSequencePanelStep.
	 */
	private LinkedList<String> panelSequence;

	//artifical trick to replace next and back buttons to skip a panel to next/previous one
	private String nextPanel = null;
	/**
	 * nextInjPoint and nextNode are read by showNext only when nextPanel names the matching panel.
	 */
	private String nextInjPoint = null;
	private String nextNode = null;

	private MPIMouseHook mou;
	/**
	 * Starts true because the constructor installs the hook; updateGhostMode flips it.
	 */
	private boolean isGhosted = true;

	public MPIInjectionView(MPIInjectionModel model, MPIInjectionControl control) {
		this.model = model;
		this.control = control;
		panelSequence = new LinkedList();
		LookAndFeelUtils.setLookAndFeel();

		// Keeps application-modal dialogs from blocking input to this frame.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

		this.setTitle(ProductUtils.getProductInfo() + " - " + INJECTION_TITLE);
		this.setIconImage(FRONTIER_ICON.getImage());

		//initialize panels
		connectionSelectorPanel = new ConnectionSelectorPanel(model, this, control);
		pointSelectorPanel = new PointSelectorPanel(model, this, control);
		areaSelectorPanel = new AreaSelectorPanel(model, this, control);
		nodeBuilderPanel = new NodeBuilderPanel(model, this, control);
		oldConnectionSelectorPanel = new EditConnectionSelectorPanel(model, this, control);
		//put them in the HashMap
		panelMap = new HashMap();
		panelMap.put("connectionSelector", connectionSelectorPanel);
		panelMap.put("pointSelector", pointSelectorPanel);
		panelMap.put("areaSelector", areaSelectorPanel);
		panelMap.put("nodeBuilder", nodeBuilderPanel);
		panelMap.put("editConnectionSelector", oldConnectionSelectorPanel);

		//hide panels
		connectionSelectorPanel.setVisible(false);
		pointSelectorPanel.setVisible(false);
		areaSelectorPanel.setVisible(false);
		nodeBuilderPanel.setVisible(false);
		oldConnectionSelectorPanel.setVisible(false);

		//setup Frame layout
		setLayout(new BorderLayout());
		multiPanel = new JPanel(new CardLayout());
		multiPanel.add(connectionSelectorPanel, "connectionSelector");
		multiPanel.add(pointSelectorPanel, "pointSelector");
		multiPanel.add(areaSelectorPanel, "areaSelector");
		multiPanel.add(nodeBuilderPanel, "nodeBuilder");
		multiPanel.add(oldConnectionSelectorPanel, "editConnectionSelector");
		add(multiPanel, BorderLayout.CENTER);

		setSize(540, 320);
		// to center the panel
		Dimension screen = getToolkit().getScreenSize();
		// On a 1920x1080 screen the frame lands at (690, 380), from (1920 - 540) / 2 and (1080 -
		// 320) / 2.
		setLocation((screen.width - getSize().width) / 2, (screen.height - getSize().height) / 2);
		setAlwaysOnTop(true);

		// MPIMouseHook throws UnsupportedOperationException when not on Windows, so this view
		// cannot be built elsewhere; installing the hook here matches isGhosted starting true.
		mou = new MPIMouseHook(this);
		mou.setMouseHook();

		addWindowListener(this);

		//add model listeners
		model.addListener(pointSelectorPanel);
		model.addListener(areaSelectorPanel);
		model.addListener(nodeBuilderPanel);
		model.addListener(oldConnectionSelectorPanel);
		model.addListener(connectionSelectorPanel);
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * dispose runs first, so the mouse hook is removed before the control tears down the rest.
	 */
	public void windowClosing(WindowEvent e) {
		dispose();
		control.disposeAll();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Pushes the key so showBack can return here, then refreshes the panel before its card becomes
	 * visible.
	 */
	public void show(String key) {
		CardLayout cl = (CardLayout) multiPanel.getLayout();
		panelSequence.push(key);
		panelMap.get(key).updatePanel();
		cl.show(multiPanel, key);
	}

	/**
	 * Pops entries until the top equals newkey, leaving newkey on the stack; for the path
	 * [areaSelector, pointSelector, connectionSelector] with newkey connectionSelector, it pops
	 * twice and leaves one entry.
	 */
	public void showBackTo(String newkey) {
		while (!panelSequence.isEmpty()) {
			panelSequence.pollFirst();
			String key = panelSequence.getFirst();
			if (key.equals(newkey)) {
				break;
			}

		}
		CardLayout cl = (CardLayout) multiPanel.getLayout();
		panelMap.get(newkey).updatePanel();
		cl.show(multiPanel, newkey);
	}

	/**
	 * Discards the old path; push puts the last array key on top, so {connectionSelector,
	 * pointSelector} shows pointSelector with a step count of 2, and showBack then returns to
	 * connectionSelector.
	 */
	public void skipTo(String[] newkeys) {
		panelSequence = new LinkedList();
		for (String key : newkeys) {
			panelSequence.push(key);
		}
		String newkey = panelSequence.getFirst();
		CardLayout cl = (CardLayout) multiPanel.getLayout();
		panelMap.get(newkey).updatePanel();
		cl.show(multiPanel, newkey);
	}

	public int getSequencePanelStep() {
		return panelSequence.size();
	}

	public void dispose() {
		super.dispose();
		mou.unsetMouseHook();
	}

	/**
	 * Drops the current key and shows the one below it without pushing, so the stack shrinks by
	 * one.
	 */
	public void showBack() {
		panelSequence.pollFirst();
		String key = panelSequence.getFirst();
		CardLayout cl = (CardLayout) multiPanel.getLayout();
		panelMap.get(key).updatePanel();
		cl.show(multiPanel, key);

	}

	/**
	 * addAll appends at the tail, which is the bottom of the stack, so these keys sit beneath the
	 * current path and are reached last by showBack.
	 */
	public void addPreviousPanel(ArrayList<String> prevoiusPanels) {
		panelSequence.addAll(prevoiusPanels);
	}

	//this simulate a double click
	public void setSkipInfo(MPIPort value) {
		nextPanel = "areaSelector";
		nextInjPoint = value.getName();
		// Only this overload clears multiPort, which isMultiEdit reports; nothing shown sets it
		// back to true.
		multiPort = false;

	}

	private boolean multiPort = true;

	public boolean isMultiEdit() {
		return multiPort;
	}

	/**
	 * With no node or port stored, showNext falls to its last branch and shows only
	 * connectionSelector.
	 */
	public void setSkipInfo() {
		nextPanel = "connectionSelector";
	}

	//this simulate a double click
	public void setSkipInfo(MPIInjectionNode node) {
		nextPanel = "pointSelector";
		nextNode = node.getName();
	}

	public void showNext() {
		if (nextPanel.equals("areaSelector")) {
			// The jump happens only when the stored name is still one of the model's injection
			// points; otherwise showNext leaves the view unchanged.
			if (nextInjPoint != null && model.getInjectionPointNames().contains(nextInjPoint)) {
				/*
				 *  we simulate all clicks to build the selection in the model and in the panel
				 *
				 *  click 1: select correct node
				 *  click 2: select correct point
				 *  click 3: select correct area
				 */
				model.setSelectedInjection(nextInjPoint);
				// Both selections are made before skipTo, so its updatePanel call on areaSelector
				// runs after them; the node is the vector connected to the injection point.
				model.setSelectedNode(model.getConnectedVectorName(nextInjPoint));
				System.err.println("model.getConnectedVectorName(nextInjPoint) " + model.getConnectedVectorName(nextInjPoint));
				System.err.println("map" + model.getConnectionsMap());

				skipTo(new String[]{"connectionSelector", "editConnectionSelector", "pointSelector", "areaSelector"});

				//run fakes of selection on MPI 
				control.setSelectedInjectionOnMPI(nextInjPoint);
				control.runSetSelectedAreaToMPI();

			}
		} else if (nextPanel.equals("pointSelector") && nextNode != null) {
			// Here the panels are shown first and the node is selected afterwards.
			skipTo(new String[]{"connectionSelector", "pointSelector"});
			model.setSelectedNode(nextNode);
		} else //just dummy skip
		{
			// Reached for connectionSelector, or for pointSelector with no node; it resets the
			// path to a single entry.
			skipTo(new String[]{"connectionSelector"});
		}
	}

	/**
	 * Toggling on reinstalls the hook and restores full opacity; toggling off removes the hook, so
	 * the callback stops changing opacity.
	 */
	public void updateGhostMode() {
		isGhosted = !isGhosted;
		if (isGhosted) {
			mou.setMouseHook();
			AWTUtilities.setWindowOpacity(this, 1f);
		} else {
			mou.unsetMouseHook();
		}
	}

	public boolean isGhosted()
	{
		return isGhosted;
	}
}
