/*
 * Modal Swing editor for a scheduling-project node's settings. It pairs a list of installed
 * scheduler plug-ins with one options card per plug-in, a run preferences panel below, and Apply
 * and Cancel buttons. showEditor builds the dialog and loads an XML tree into the plug-ins, design
 * databases and run preferences. It then blocks until the dialog closes and returns OPTION_APPLY
 * or OPTION_CANCEL. The caller reads the edited settings back with getElement, which writes every
 * plug-in, marks the one last shown as default and adds any loaded design databases.
 */
package it.velrotix.integration.schedulingprj.props;

import com.jidesoft.swing.JideSplitPane;

import it.velrotix.frontier.PlugInsPanel;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.design.Goals;
import it.velrotix.frontier.plugins.PlugInLibraries;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.schedulers.RunPreferencesPanel;
import it.velrotix.frontier.schedulers.SchedulerPlugIn;
import it.velrotix.integration.schedulingprj.workflow.library.SchedulingPrjNodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.Resources;
import it.velrotix.util.swing.UIComponent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import nanoxml.XMLElement;

/**
 * Dialog editor for Scheduler nodes.
 * 
 */
@SuppressWarnings( { "serial" })
public class SchedulerEditor extends JPanel implements ActionListener,
        WindowListener, PropertyChangeListener {
    // Created anew by each createDialog call; the button handlers and windowClosing dispose it.
    private JDialog dialog;
    public static final int OPTION_APPLY = 0, OPTION_CANCEL = 1;
    // Reset to OPTION_CANCEL at the start of every showEditor call. Closing the window or pressing
    // Cancel therefore reports cancel, and only Apply changes it.
    private int exitStatus = OPTION_CANCEL;
    private JButton buttonApply;
    private JButton buttonCancel;
    private PlugInsPanel pluginsPanel;
    private JPanel cardPanel;
    // Card key of the scheduler whose panel is visible, as set by showPanel. getElement marks the
    // plug-in whose class name equals it as default. It is null until a panel has been shown, and
    // then no plug-in is marked.
    private String presentScheduler;
    private final PlugInLibrary<SchedulerPlugIn> schedulerLibrary;
    private RunPreferencesPanel runPref;

    // Design databases rebuilt from the last loaded XML. Each stays null when its element or its
    // VARIABLES child is missing, and getElement writes back only the non-null ones.
    private FrontierDesignDB doeDB;
    private FrontierDesignDB designDB;
    private FrontierDesignDB robustDB;

    // Size of the dialog when it last closed, reused by the next createDialog instead of the
    // computed default.
    private Dimension rememberedSize;
	private static final String TITLE = SchedulingPrjNodeManager.getString("schedulingprj.label.title");
	private static final String BUTTONAPPLY = SchedulingPrjNodeManager.getString("schedulingprj.label.apply");
	private static final String BUTTONCANCEL = SchedulingPrjNodeManager.getString("schedulingprj.label.cancel");

	private static final Color LINE_COLOR = new Color(LookAndFeelUtils.CONTROL_SHADOW_COLOR.getRGB());
	private static final Color TREE_BG = new Color(LookAndFeelUtils.WINDOW_COLOR.getRGB());
	
	/**
	 * Create a new scheduler editor.
	 */
	public SchedulerEditor() {
		super(new BorderLayout());

		// The scheduler library is loaded with this class's loader as the thread context loader.
		// The previous loader is restored in finally even if loading throws, so the calling thread
		// is left unchanged.
		ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		try {
			schedulerLibrary = PlugInLibraries.loadSchedulerLibrary();
		} finally {
			Thread.currentThread().setContextClassLoader(previousLoader);
		}
		
		// Runs after the library is loaded because the plug-ins panel and the card panel both read
		// its providers.
		layoutComponents();
	}

    /**
     * This method lays out the various parts of this GUI.
     */
    private void layoutComponents() {
    	JideSplitPane mainSplitPanel = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
    	mainSplitPanel.setBorder(BorderFactory.createEmptyBorder());
    	mainSplitPanel.setOpaque(false);
    	mainSplitPanel.setDividerSize(8);
    	mainSplitPanel.setShowGripper(true);
    	
        // Scheduler options panel
    	JPanel schedPanel = getSchedulersPanel();
        runPref = new RunPreferencesPanel();
        mainSplitPanel.addPane(schedPanel);
        mainSplitPanel.addPane(runPref);
        add(mainSplitPanel, BorderLayout.CENTER);
        mainSplitPanel.setProportionalLayout(true);
        // The scheduler area takes 70% of the height and the run preferences panel the rest.
        mainSplitPanel.setProportions(new double[] { .7d });
        
        /* Buttons panel */
        add(getButtonsPanel(), BorderLayout.SOUTH);
    }

	/**
	 * Builds and returns the schedulers panel.
	 */
	private JPanel getSchedulersPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(TREE_BG);
		
        JideSplitPane splitPanel = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPanel.setOpaque(false);
        splitPanel.setDividerSize(8);
        splitPanel.setShowGripper(true);
        splitPanel.setBorder(BorderFactory.createEmptyBorder());

        JPanel menuPanel = new JPanel(new GridBagLayout());
		
        /* Algorithms title */
		JPanel descTitlePanel = new JPanel(new GridBagLayout());
		descTitlePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, -1, 0),
                BorderFactory.createLineBorder(LINE_COLOR)));
        JLabel descTitle = new JLabel(Resources.shared.getString("schedulers.algorithms.title"), SwingConstants.LEFT);
        UIComponent.constrain(descTitlePanel, descTitle, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 4, 2);
        
		/* Scheduler plug-ins panel */
        pluginsPanel = new PlugInsPanel(schedulerLibrary.getPlugInProviders(), Resources.shared.getImageIcon("scheduler.treeicon.algorithms"));
        pluginsPanel.addPropertyChangeListener(this);
        UIComponent.constrain(menuPanel, pluginsPanel, 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0, 0);
        // An empty label with vertical weight 1 takes the spare height, keeping the plug-ins list
        // at the top of the scroll pane.
        UIComponent.constrain(menuPanel, new JLabel(""), 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0, 0);
        JScrollPane menuScrollPane = new JScrollPane(menuPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        menuScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Each scroll step moves by the table font size plus 5, for example 12 + 5 = 17 for a
        // size-12 font.
        menuScrollPane.getVerticalScrollBar().setUnitIncrement(UIManager.getFont("Table.font").getSize() + 5);
        menuScrollPane.getVerticalScrollBar().setBlockIncrement(UIManager.getFont("Table.font").getSize() + 5);

        JPanel panelLeft = new JPanel(new GridBagLayout());
        UIComponent.constrain(panelLeft, menuScrollPane, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8, 8, 8, 0);
		
		setBorder(
				BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(-1, -1, 0, -1), BorderFactory.createLineBorder(LINE_COLOR)));
		
		panelLeft.setBackground(TREE_BG);
		menuPanel.setBackground(TREE_BG);
		splitPanel.addPane(panelLeft);

        /* Scheduler options card panel */
        cardPanel = buildCardPanel();
        JPanel panelRight = new JPanel(new GridBagLayout());
        panelRight.setOpaque(false);
        UIComponent.constrain(panelRight, cardPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 8, 0, 8, 8);
        splitPanel.addPane(panelRight);
                
	    splitPanel.setProportionalLayout(true);
	    // The plug-in list takes a third of the width and the options cards the other two thirds.
	    splitPanel.setProportions(new double[] { .33d });

        UIComponent.constrain(panel, splitPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0);
        return panel;
	}

	/**
	 * Create and return a <code>JPanel</code> with an "Apply" and a "Cancel"
	 * button.
	 */
	private JPanel getButtonsPanel() {
		JPanel panel = new JPanel( new GridBagLayout() );
		buttonApply = new JButton(BUTTONAPPLY);
        buttonCancel = new JButton(BUTTONCANCEL);
        buttonApply.addActionListener( this );
        UIComponent.constrain(panel, buttonApply, 0, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 2);
        buttonCancel.addActionListener( this );
        UIComponent.constrain(panel, buttonCancel, 1, 0, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 2);
        return panel;
	}

    /**
     * Creates a card panel ({@link CardLayout}) of the plug-ins panels of the
     * installed schedulers.
     */
    private JPanel buildCardPanel() {
    	// Each installed plug-in gets its panel built and this editor added as its property
    	// listener. It is then wrapped in a scroll pane and added as a card keyed by its plug-in
    	// class name, the same key that showPanel and getElement use.
    	JPanel p = new JPanel(new CardLayout());
    	p.setOpaque(false);
        for (SchedulerPlugIn dpi : schedulerLibrary.getPlugInProviders()) {
            dpi.setPlugInPanel();
            dpi.addPropertyChangeListener(this);
            JScrollPane jsp = new JScrollPane(dpi.getPlugInPanel());
            jsp.setBorder(BorderFactory.createEmptyBorder());
            jsp.setOpaque(false);
            jsp.getViewport().setOpaque(false);
            p.add(jsp, dpi.fpi_getPlugInClassName());
        }
        return p;
    }

    private void cancelAction() {
        exitStatus = OPTION_CANCEL;
        dialog.dispose();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Apply and Cancel both dispose the modal dialog, which lets showEditor resume and return
        // exitStatus.
        if (evt.getSource() == buttonApply) {
            exitStatus = OPTION_APPLY;
            dialog.dispose();
        } else if (evt.getSource() == buttonCancel) {
            cancelAction();
        }
    }

    /**
     * Returns a new {@link XMLElement} loaded with the XML data from the
     * editor's GUI.
     * 
     * @return an {@link XMLElement} with the search options data from the
     *         editor's GUI.
     */
    public XMLElement getElement() {
        // SCHEDULING_PROJECT holds BATCH_MODE, which holds one SCHEDULER per installed plug-in
        // with its default flag. BATCH_MODE then holds DOE_DB, DESIGNS_DB and MORDO_DB for
        // whichever databases are set. The run preferences panel saves into the root element.
        final XMLElement rootXMLElement = new XMLElement("SCHEDULING_PROJECT");
        XMLElement batchXMLElement = new XMLElement("BATCH_MODE");
        rootXMLElement.addChild(batchXMLElement);
        XMLElement schedXMLElement;
        for (SchedulerPlugIn dpi : schedulerLibrary.getPlugInProviders()) {
            schedXMLElement = new XMLElement("SCHEDULER");
            batchXMLElement.addChild(schedXMLElement);
            schedXMLElement.addChild(dpi.toXMLElement());
            // With two plug-ins A and B and presentScheduler equal to B's class name, A gets
            // default=false and B gets default=true.
            if (dpi.fpi_getPlugInClassName().equals(presentScheduler))
                schedXMLElement.setAttribute("default", true);
            else
                schedXMLElement.setAttribute("default", false);
        }
        runPref.save(rootXMLElement);
        // Save goals + variables for the ones defined
        if (doeDB != null) {
            XMLElement doeDbXMLElement = new XMLElement("DOE_DB");
            batchXMLElement.addChild(doeDbXMLElement);
            doeDbXMLElement.addChild(doeDB.getGoals().toXMLElement());
        }
        if (designDB != null) {
            XMLElement designsDbXMLElement = new XMLElement("DESIGNS_DB");
            batchXMLElement.addChild(designsDbXMLElement);
            designsDbXMLElement.addChild(designDB.getGoals().toXMLElement());
        }
        if (robustDB != null) {
            XMLElement mordoDbXMLElement = new XMLElement("MORDO_DB");
            batchXMLElement.addChild(mordoDbXMLElement);
            mordoDbXMLElement.addChild(robustDB.getGoals().toXMLElement());
        }
        return rootXMLElement;
    }

    /**
     * Loads a FrontierDesignDB from a DESIGNS_DB, DOE_DB or MORDO_DB element.
     * 
     * @param designsXMLElement
     *            the AbstractDesignDB's XMLElement
     * @return a new FrontierDesignDB or null if designsXMLElement doesn't
     *         contain valid variables
     */
    public FrontierDesignDB getDesignsDBXML(XMLElement designsXMLElement) {
        // The element's other children are not read.
        if (designsXMLElement != null) {
            XMLElement designsVarXMLElement = designsXMLElement.getChildByTagName("VARIABLES");
            if (designsVarXMLElement != null) {
                Goals designsGoals = new Goals(designsVarXMLElement);
                return new FrontierDesignDB(designsGoals);
            }
        }
        return null;
    }

    /**
     * Sets the {@link XMLElement} data into the editor's GUI.
     * 
     * @param rootXMLElement
     *            the {@link XMLElement} holding data to populate the editor's
     *            GUI.
     */
    private void setElement(XMLElement rootXMLElement) {
        // Without a BATCH_MODE child nothing is loaded, not even run preferences, and the database
        // fields keep the values from any earlier load.
        XMLElement batchXMLElement = rootXMLElement.getChildByTagName("BATCH_MODE");
        if (batchXMLElement != null) {
            doeDB = getDesignsDBXML(batchXMLElement.getChildByTagName("DOE_DB"));
            designDB = getDesignsDBXML(batchXMLElement.getChildByTagName("DESIGNS_DB"));
            robustDB = getDesignsDBXML(batchXMLElement.getChildByTagName("MORDO_DB"));
            // Every plug-in receives the DOE database when it has goals. It receives the design
            // database only together with the MORDO one, and only when both exist with goals.
            for (SchedulerPlugIn dpi : schedulerLibrary.getPlugInProviders()) {
                if ((doeDB != null) && (doeDB.getGoals() != null))
                    dpi.setDoeDB(doeDB);
                if ((designDB != null) && (robustDB != null) && (designDB.getGoals() != null)
                        && (robustDB.getGoals() != null))
                    dpi.setDesignDB(designDB, robustDB);
            }
            // Each SCHEDULER entry is matched to an installed plug-in by its PLUG_IN class
            // attribute and restored from that element. The card shown is the entry flagged
            // default, or the only entry when there is just one; if several are flagged, the last
            // one wins.
            ArrayList<XMLElement> dpiList = batchXMLElement.getAllChildrenByTagName("SCHEDULER");
            for (XMLElement schedulerXML : dpiList) {
                final XMLElement dpiXML = schedulerXML.getChildByTagName("PLUG_IN");
                final String className = dpiXML.getStringAttribute("class");
                final SchedulerPlugIn dpi = schedulerLibrary.getPlugInProviderByClassName(className);
                dpi.fromXMLElement(dpiXML);
                if (schedulerXML.getBooleanAttribute("default", false) || (dpiList.size() == 1)) {
                    showPanel(className);
                    pluginsPanel.setSelectedPluginByClassName(className);
                }
            }

            // RSM entries are read but their values are not used
            XMLElement rsmXMLElement = batchXMLElement.getChildByTagName("RSM");
            if (rsmXMLElement != null) {
                Enumeration<XMLElement> rsmFunctionXMLElements = rsmXMLElement.enumerateChildrenByTagName("RSM_FUNCTION");
                while (rsmFunctionXMLElements.hasMoreElements()) {
                    XMLElement rsmFunctionXMLElement = rsmFunctionXMLElements.nextElement();
                    rsmFunctionXMLElement.getStringAttribute("output_name");
                    rsmFunctionXMLElement.getStringAttribute("rsm_name");
                    rsmFunctionXMLElement.getBooleanAttribute("default", false);

                }
            }
            // Run preferences are loaded last, from the root element rather than BATCH_MODE,
            // matching where getElement saves them.
            runPref.load(rootXMLElement, true);
        }
    }
    // Builds a modal dialog owned by the parent's window, with the close box routed to
    // windowClosing so that closing counts as cancel.
    protected JDialog createDialog(Component parent) {
        Window window = SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(window, TITLE);
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(this, BorderLayout.CENTER);
        contentPane.setBackground(LookAndFeelUtils.WINDOW_COLOR);
        dialog.pack();
        
        // Without a remembered size, the dialog takes 3/5 of the screen width and its packed
        // height plus 12, capped at 4/5 of the screen height. On a 1920x1080 screen with a packed
        // height of 500, that gives 1152 by min(864, 512) = 512.
        if (rememberedSize != null) {
        	dialog.setSize(rememberedSize);
        } else {
        	Dimension dialogSize = dialog.getSize();
        	Dimension screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                    .getDefaultConfiguration().getBounds().getSize();
        	dialog.setSize(3*screenSize.width/5, Math.min(4*screenSize.height/5, dialogSize.height+12));        	
        }
        dialog.setLocationRelativeTo(parent);

        return dialog;
    }

    // Content is loaded after createDialog and before setVisible, which blocks on the modal dialog
    // until a button or the close box disposes it. Only then is the size remembered and exitStatus
    // returned.
    public int showEditor(Component parent, XMLElement element) {
        exitStatus = OPTION_CANCEL;
        JDialog dialog = createDialog(parent);
        setElement(element);

        dialog.setVisible(true);

        rememberedSize = dialog.getSize();

        return exitStatus;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The property name is matched ignoring case, and its new value is taken as the plug-in
        // class name, which is the card key.
        if (e.getPropertyName().equalsIgnoreCase("pluginclasschange")) {
            showPanel((String) e.getNewValue());
        }
    }

    // Switches the card and records the key as presentScheduler, which getElement uses for the
    // default flag. An unknown key leaves the card unchanged but is still recorded.
    public void showPanel(String key) {
        CardLayout cl = (CardLayout) cardPanel.getLayout();
        cl.show(cardPanel, key);
        presentScheduler = key;
    }

    public void windowOpened(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    // The close box goes through the same path as Cancel because the dialog itself does nothing on
    // close.
    public void windowClosing(WindowEvent e) {
        cancelAction();
    }
    public void windowClosed(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
}
