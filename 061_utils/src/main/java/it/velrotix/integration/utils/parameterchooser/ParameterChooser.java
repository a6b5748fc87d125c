/*
 * Base panel for a modal dialog in which the user links parameters of a grid application node's
 * introspection tree, with one tab per tree linker. The constructor creates the dialog.
 * showSelectDialog loads the introspection XML, from disk or by refreshing it. The subclass then
 * builds its tree linkers on the event dispatch thread while a progress dialog shows, and the
 * modal dialog is packed and shown. The selected tab index is used as an index into
 * treeLinkerList, so the list must be filled in tab order. Link buttons are refreshed after tab
 * switches, linker changes and clear-all. Cancel disposes the dialog and drops its state.
 */
package it.velrotix.integration.utils.parameterchooser;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.integration.utils.parameterchooser.treelinker.TreeLinker;
import it.velrotix.integration.utils.parameterchooser.treelinker.listeners.TreeLinkListener;
import it.velrotix.procint.workflow.ApplicationNode;
import it.velrotix.util.XMLUtils;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.util.swing.SwingWorkerDialog;
import it.velrotix.workflow.gui.swing.WorkflowEditor;
import it.velrotix.workflow.library.IntrospectorInterface;
import it.velrotix.workflow.library.NodeLibrary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public abstract class ParameterChooser extends JPanel implements TreeLinkListener, WindowListener, ActionListener
{
    private static final String PARAMETER_CHOOSER_TITLE = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.title.parameterchooser");
    private static final String REFRESH_INTROSPECTION_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.refresh");
    private static final String ADD_LINK_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.link.add");
    private static final String REMOVE_LINK_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.link.remove");
    private static final String CLEAR_LINKS_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.links.clear");

    public static final Icon ADD_LINK_ICON = IntegrationUtils.getIcon("integration.intro.image.link.add");
    public static final Icon REMOVE_LINK_ICON = IntegrationUtils.getIcon("integration.intro.image.link.remove");
    public static final Icon REMOVE_ALL_LINK_ICON = IntegrationUtils.getIcon("integration.intro.image.link.break");
    public static final Icon REFRESH_ICON = IntegrationUtils.getIcon("integration.intro.image.refresh");
    public static final Icon OK_ICON = IntegrationUtils.getIcon("integration.intro.image.tick");
    public static final Icon CANCEL_ICON = IntegrationUtils.getIcon("integration.intro.image.cross");

    public static final Icon REFRESH_24_ICON = IntegrationUtils.getIcon("integration.intro.image.refresh.24");
    public static final Icon OK_24_ICON = IntegrationUtils.getIcon("integration.intro.image.tick.24");
    public static final Icon CANCEL_24_ICON = IntegrationUtils.getIcon("integration.intro.image.cross.24");

    public static final Icon REFRESH_16_ICON = IntegrationUtils.getIcon("integration.intro.image.refresh.16");
    public static final Icon OK_16_ICON = IntegrationUtils.getIcon("integration.intro.image.tick.16");
    public static final Icon CANCEL_16_ICON = IntegrationUtils.getIcon("integration.intro.image.cross.16");

    /**
     * Created in the constructor and set to null by cancelAction.
     */
    protected JDialog dialog;
    private JButton refreshIntroButton;
    private JButton okButton;
    private JButton cancelButton;
    private JButton removeAllLinkButton;

    /**
     * Null until getTabPanel runs, and getActiveTreeLinker dereferences it.
     */
    protected JTabbedPane tabbedPane;
    protected GridApplicationNode applicationNode;

    protected ParameterChooserDecorator decorator;
    /**
     * Replaced by a new instance on every loadIntrospection call.
     */
    protected IntrospectorInterface introspector;

    /**
     * Filled by the subclass in initTreeLinkerList. Its position i must match tab i.
     */
    private final ArrayList<TreeLinker<?>> treeLinkerList;
    private final WorkflowEditor workflowEditor;

    public ParameterChooser(ParameterChooserDecorator parChoDecorator, GridApplicationNode applicationNode, WorkflowEditor parent)
    {
        this.decorator = parChoDecorator;
        this.applicationNode = applicationNode;
        treeLinkerList = new ArrayList<TreeLinker<?>>();
        // createDialog reads getApplicationNode() for the title and icon, so applicationNode has
        // to be assigned before this call.
        dialog = createDialog(parent);
        this.workflowEditor = parent;
    }

    public NodeLibrary getNodeLibrary() { return workflowEditor.getNodeLibrary(); }

    public WorkflowEditor getWorkflowEditor() { return workflowEditor; }

    public ArrayList<TreeLinker<?>> getTreeLinkerList()
    {
        return treeLinkerList;
    }

    protected ApplicationNode getApplicationNode()
    {
        return applicationNode;
    }

    /**
     * Maps the selected tab to the linker at the same index, for example tab 2 to element 2. With
     * no selection (-1) it falls back to the first linker, so the list needs at least one entry.
     */
    public TreeLinker<?> getActiveTreeLinker()
    {
        if (tabbedPane.getSelectedIndex() != -1)
            return treeLinkerList.get(tabbedPane.getSelectedIndex());
        else
            return treeLinkerList.get(0);
    }

    protected JDialog createDialog(Component parent)
    {
        Window window = SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(window);
        // Modal, so the setVisible(true) in showSelectDialog does not return until the dialog is
        // closed.
        dialog.setModal(true);

        Dimension screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds()
                .getSize();
        Dimension windowSize = window.getSize();

        // Width is the smaller of 3/5 of the screen and 4/5 of the owner window, and height is 3/5
        // of the screen. For a 1920x1080 screen and a 1200-wide window: min(1152, 960) = 960 by
        // 648, using integer division.
        dialog.setPreferredSize(new Dimension(Math.min(screenSize.width * 3 / 5, windowSize.width * 4 / 5), screenSize.height * 3 / 5));
        dialog.addWindowListener(this);
        dialog.setTitle(PARAMETER_CHOOSER_TITLE + ": " + getApplicationNode().getName());
        dialog.setIconImage(getApplicationNode().getSmallIcon().getImage());
        // The window's close button does nothing by itself. Closing goes through windowClosing
        // below.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        return dialog;
    }

    public void windowClosing(WindowEvent e)
    {
        // Only disposes the dialog. Unlike cancelAction, it leaves the linkers, introspector and
        // fields in place.
        dialog.dispose();
    }

    public void windowOpened(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
        repaint();
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
    }

    /**
     * Shows the parameter chooser dialog.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void showSelectDialog()
    {
        // false means the cached introspection is used unless the introspector reports that it
        // needs a refresh. A null result means nothing is shown.
        final Element introElement = loadIntrospection(false);
        if (introElement != null)
        {
            // The worker's background step only hands the build to the event dispatch thread,
            // because the linkers create Swing trees, tabs and buttons.
            SwingWorker swingWorker = new SwingWorker()
            {
                protected Object doInBackground() throws Exception
                {
                    // Tree linkers, their trees, tabs and buttons, are built on the event dispatch
                    // thread while a progress dialog is shown over this panel.
                    SwingUtils.runInEventDispatchThread(new Runnable()
                    {
                        public void run()
                        {
                            initTreeLinkerList(introElement);
                            refreshLinkButtons();
                        }
                    });
                    return null;
                }
            };

            SwingWorkerDialog swd = new SwingWorkerDialog(this, swingWorker, "loading...", "Loading Parameter Chooser", false);

            // The worker starts before the progress dialog is shown.
            swingWorker.execute();
            swd.show();

            // Packing after the linkers are built lets the preferred size include the tabs.
            dialog.pack();
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        }
    }

    protected IntrospectorInterface createIntrospector(GridApplicationNode applicationNode) throws Exception
    {
        return applicationNode.getNodeManager().getIntrospector(applicationNode);
    }

    /**
     * Each call makes a fresh introspector, loads the saved file, refreshes when forced or when
     * the introspector asks for it, then reads the XML. Any exception, including an empty result,
     * is printed and returns null.
     */
    protected Element loadIntrospection(boolean forceRefresh)
    {
        Element introXML;
        try
        {
            introspector = createIntrospector(applicationNode);
            introspector.setForceRefresh(forceRefresh);

            // 1. try loading from disk
            introspector.loadIntroFile();

            // 2. if it failed or we need refresh, then refresh
            if (forceRefresh || introspector.introspectionNeedsRefresh())
            {
                // The dialog is passed in as the parent for the refresh work.
                introspector.startIntrospectionThread(dialog);
            }

            introXML = introspector.getXMLIntrospection();

            // A root with no child elements counts as a failed introspection, the same as a
            // missing one.
            if (introXML == null || XMLUtils.countChildElements(introXML) == 0)
                throw new Exception("Introspection is empty");

            return introXML;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    protected boolean isInputElementTree(Element element)
    {
        // A null element gives false, not an exception.
        return element != null && element.getNodeName().equals("INPUT_INTRO");
    }

    /**
     * Subclasses fill treeLinkerList from the introspection root, in the same order as the tabs.
     */
    protected abstract void initTreeLinkerList(Element element);

    protected void initComponents()
    {
        setLayout(new BorderLayout());
        add(getTabPanel(), BorderLayout.CENTER);
        add(getBottomPanel(), BorderLayout.SOUTH);
        // The bottom panel is whatever getBottomPanel returns, so FindParameterChooser's override
        // adds the search bar here.
        dialog.add(this);
    }

    /**
     * @return a tabbed panel containing a tab for each internal tree linker.
     */
    protected JTabbedPane getTabPanel()
    {
        tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Selection is -1 when no tab is selected, and then there is no linker to reset
                // for.
                if (tabbedPane.getSelectedIndex() != -1)
                {
                    resetTab();
                }
            }
        });
        return tabbedPane;
    }

    /**
     * @return a panel for all actions related to links.
     */
    protected JPanel getLinkActionPanel()
    {
        JPanel topToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));

        return topToolbar;
    }

    /**
     * @param toolbar
     *        - to which add the clear action
     */
    private void addClearAction(JPanel toolbar)
    {
        toolbar.add(getRemoveAllLinkButton());
    }

    private void addRefreshAction(JPanel toolbar)
    {
        // When refresh is disabled, refreshIntroButton stays null and actionPerformed never
        // matches it.
        if (decorator.isRefreshEnabled())
        {
            toolbar.add(getRefreshIntroButton());
        }
    }

    protected Component getRefreshIntroButton()
    {
        refreshIntroButton = new JButton(REFRESH_INTROSPECTION_LABEL, REFRESH_ICON);
        refreshIntroButton.addActionListener(this);
        return refreshIntroButton;
    }

    protected Component getRemoveAllLinkButton()
    {
        removeAllLinkButton = new JButton(new RemoveAllLinkAction());
        // refreshLinkButtons enables it once the active linker has at least one link.
        removeAllLinkButton.setEnabled(false);
        return removeAllLinkButton;
    }

    /**
     * @return a panel for bottom actions, ie: Ok, Cancel
     */
    protected JPanel getBottomPanel()
    {
        okButton = new JButton(SwingUtils.OK_LABEL, OK_ICON);
        okButton.addActionListener(this);
        cancelButton = new JButton(SwingUtils.CANCEL_LABEL, CANCEL_ICON);
        cancelButton.addActionListener(this);
        JPanel bottomToolbar = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        // FlowLayout RIGHT, with components in order: clear, refresh (if enabled), glue, OK,
        // Cancel.
        addClearAction(bottomToolbar);
        addRefreshAction(bottomToolbar);
        bottomToolbar.add(Box.createHorizontalGlue());
        bottomToolbar.add(okButton);
        bottomToolbar.add(cancelButton);

        JPanel bottomPanel = new JPanel(new GridBagLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        bottomPanel.add(bottomToolbar, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(2, 2, 2, 2), 0, 0));
        return bottomPanel;
    }

    /**
     * Called when a new tab is selected.
     */
    protected void resetTab()
    {
        // Subclasses extend this. FindParameterChooser also re-registers its tree model listener
        // here.
        refreshLinkButtons();
    }

    @Override
    public void actionPerformed(ActionEvent evt)
    {
        // One listener serves several buttons, chosen by source identity.
        if (evt.getSource() == okButton)
        {
            okAction();
        }
        else if (evt.getSource() == cancelButton)
        {
            cancelAction();
        }
        else if (evt.getSource() == refreshIntroButton)
        {
            refreshAction();
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void refreshAction()
    {
        // true forces a new introspection. If that fails, the chooser is closed through
        // cancelAction.
        final Element introElement = loadIntrospection(true);
        if (introElement != null)
        {
            SwingWorker swingWorker = new SwingWorker()
            {
                protected Object doInBackground() throws Exception
                {
                    SwingUtils.runInEventDispatchThread(new Runnable()
                    {
                        public void run()
                        {
                            // Only the linkers are rebuilt here. The dialog is already open, so
                            // there is no pack or show.
                            initTreeLinkerList(introElement);
                        }
                    });
                    return null;
                }
            };

            SwingWorkerDialog swd = new SwingWorkerDialog(this, swingWorker, "loading...", "Loading Parameter Chooser", false);

            swingWorker.execute();
            swd.show();
        }
        else
            cancelAction();
    }

    protected abstract void okAction();

    protected void cancelAction()
    {
        dialog.dispose();
        // After this, tabbedPane and dialog are null, so getActiveTreeLinker and
        // refreshLinkButtons must not be called on this instance again.
        tabbedPane = null;
        treeLinkerList.clear();
        introspector = null;
        decorator = null;
        dialog = null;
    }

    private class AddLinkAction extends AbstractAction
    {
        public AddLinkAction()
        {
            super(ADD_LINK_LABEL, ADD_LINK_ICON);
        }

        public void actionPerformed(ActionEvent e)
        {
            getActiveTreeLinker().addSelectedLinks();
        }
    }

    private class RemoveLinkAction extends AbstractAction
    {
        public RemoveLinkAction()
        {
            super(REMOVE_LINK_LABEL, REMOVE_LINK_ICON);
        }

        public void actionPerformed(ActionEvent e)
        {
            getActiveTreeLinker().removeSelectedLinksFrom(null);
        }
    }

    private class RemoveAllLinkAction extends AbstractAction
    {
        public RemoveAllLinkAction()
        {
            super(CLEAR_LINKS_LABEL, REMOVE_ALL_LINK_ICON);
        }

        public void actionPerformed(ActionEvent e)
        {
            getActiveTreeLinker().removeAllLinks();
            // The list was just emptied, so the refresh disables the clear-all button.
            refreshLinkButtons();
        }
    }

    public void refreshLinkButtons()
    {
        // Enabled only when the active linker's model holds a link. Both trees then update their
        // own toolbars.
        removeAllLinkButton.setEnabled(getActiveTreeLinker().getTreeLinkerModel().existsLink());
        getActiveTreeLinker().getIntroTree().refreshToolbarButtons();
        getActiveTreeLinker().getVarTree().refreshToolbarButtons();
    }

    @Override
    public void handleTreeLinkerChanged()
    {
        // A link change in a tree linker brings the buttons back in line with the current links.
        refreshLinkButtons();
    }

    public Element getXMLIntrospection()
    {
        // Returns the XML held by the introspector from the latest load or refresh.
        return introspector.getXMLIntrospection();
    }

    public ParameterChooserDecorator getDecorator()
    {
        return decorator;
    }
}
