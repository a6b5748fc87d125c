/*
 * Adds a search field and a "next occurrence" button to the chooser's bottom bar, both acting on
 * the intro tree of whichever tab is active. Each insert or removal in the field restarts a 500 ms
 * timer. When it fires, a SearchTask passes search() to the event dispatch thread, which runs the
 * tree search and updates the button and field colour. Pressing Enter or clicking the button steps
 * to the next match. Each tab reset registers this object on that tab's tree model, so a structure
 * change reruns the current search on the rebuilt tree.
 */
package it.velrotix.integration.utils.parameterchooser;

import com.jidesoft.swing.LabeledTextField;

import it.velrotix.grid.GridApplicationNode;
import it.velrotix.integration.utils.IntegrationUtils;
import it.velrotix.integration.utils.parameterchooser.decorator.ParameterChooserDecorator;
import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.gui.swing.WorkflowEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public abstract class FindParameterChooser extends ParameterChooser implements TreeModelListener
{

    private static final String NEXT_PARAMETER_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.find.next");
    private static final String FIND_LABEL = IntegrationUtils.INTRO_RESOURCES.getString("integration.intro.label.find");

    private static final Icon FIND_ICON = IntegrationUtils.getIcon("integration.intro.image.find");

    /**
     * Created in getFinderPanel, which initComponents reaches through getBottomPanel, so resetTab,
     * search and clear need initComponents to have run first.
     */
    private LabeledTextField jtextSearch;
    /**
     * Background captured when the field is built, put back on a hit to undo the pink shown after
     * a miss.
     */
    private Color jtextSearchBGColor;
    private JButton jtextSearchButton;

    public FindParameterChooser(ParameterChooserDecorator parChoDecorator, GridApplicationNode applicationNode, WorkflowEditor parent)
    {
        super(parChoDecorator, applicationNode, parent);
    }

    @Override
    protected void resetTab()
    {
        super.resetTab();
        // When the field held text, clearing it fires removeUpdate, so a search for the empty
        // string runs 500 ms later.
        jtextSearch.setText("");
        getActiveTreeLinker().getIntroTree().clearFinderData();
        // Removing before adding leaves this model with at most one registration of this listener,
        // even when the same tab is reset twice.
        getActiveTreeLinker().getIntroTree().getTree().getModel().removeTreeModelListener(this);
        getActiveTreeLinker().getIntroTree().getTree().getModel().addTreeModelListener(this);
    }

    @Override
    public void treeNodesChanged(TreeModelEvent e)
    {
    }

    @Override
    public void treeNodesInserted(TreeModelEvent e)
    {
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent e)
    {
    }

    /**
     * Only structure changes matter here: the tree is refreshed first, then the current text is
     * searched again so matches and button state fit the new nodes.
     */
    @Override
    public void treeStructureChanged(TreeModelEvent e)
    {
        getActiveTreeLinker().getIntroTree().updateTree();
        search();
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        // super.initComponents has built the bottom panel, and with it jtextSearch, so the field
        // exists when focus is requested.
        jtextSearch.requestFocus();
    }

    protected JPanel getFinderPanel()
    {
        jtextSearchButton = new JButton(NEXT_PARAMETER_LABEL, FIND_ICON);
        // Stays disabled until search() finds a match.
        jtextSearchButton.setEnabled(false);

        // add listeners for next parameters button in toolbar
        jtextSearchButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                super.mouseClicked(e);
                // Clicks count only while a match exists, because search() disables the button on
                // a miss.
                if (jtextSearchButton.isEnabled())
                    getActiveTreeLinker().getIntroTree().nextFinderOccurency();
            }
        });

        // create text field for searching parameters
        jtextSearch = new LabeledTextField(SwingUtils.ICON_TEXTPROMPT_SEARCH);
        jtextSearch.setFont(jtextSearch.getFont().deriveFont(Font.ITALIC));
        jtextSearch.setHintText(FIND_LABEL);
        // Appending the concrete class name gives each chooser subclass its own component name.
        jtextSearch.setName("intelliHistSearch" + getClass().getName());
        jtextSearchBGColor = jtextSearch.getBackground();
        jtextSearch.getTextField().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Enter steps to the next match at once, without waiting for the 500 ms timer.
                getActiveTreeLinker().getIntroTree().nextFinderOccurency();
            }
        });
        jtextSearch.getTextField().getDocument().addDocumentListener(new DocumentListener()
        {
        	// One pending timer per field. Each edit cancels it, so typing "abc" quickly gives
        	// three edits but only one search, 500 ms after the "c".
        	private Timer timer;

			public void removeUpdate(DocumentEvent e)
            {
				if(timer != null)
					timer.cancel();
					
				// A cancelled java.util.Timer cannot schedule again, so each edit needs a fresh
				// Timer.
				timer = new Timer();
				TimerTask task = new SearchTask(timer);
				timer.schedule(task, 500);
			}

            public void insertUpdate(DocumentEvent e)
            {
				if(timer != null)
					timer.cancel();
					
				timer = new Timer();
				TimerTask task = new SearchTask(timer);
				timer.schedule(task, 500);
			}

            // changedUpdate reports attribute changes only, with the text unchanged, so there is
            // nothing to search.
            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        
        // add search text field and button for next parameter into search
        // panel
        JPanel finderPanel = new JPanel(new GridBagLayout());
        finderPanel.setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 1));
        // The field has weightx 1 and takes all spare width. The button has weight 0 and keeps its
        // natural size at the east edge.
        finderPanel.add(jtextSearch, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        finderPanel.add(jtextSearchButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        return finderPanel;
    }

    @Override
    protected JPanel getBottomPanel()
    {
        JPanel okCancelPanel = super.getBottomPanel();
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        // Spare width is split by weight, 1 against 0.3, so the finder panel gets 1/1.3, about
        // 77%, and the OK/Cancel panel the rest.
        bottomPanel.add(getFinderPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        bottomPanel.add(okCancelPanel, new GridBagConstraints(1, 0, 1, 1, 0.3, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        return bottomPanel;
    }

    private void search()
    {
        // The intro tree does the matching and reports whether anything was found.
        boolean findSomething = getActiveTreeLinker().getIntroTree().search(jtextSearch.getText());

        if (findSomething)
        {
            jtextSearchButton.setEnabled(true);
            jtextSearch.setBackground(jtextSearchBGColor);
        }
        else
        {
            // With empty text the background stays as it is, so clearing the field never shows
            // pink.
            if (!jtextSearch.getText().isEmpty())
                jtextSearch.setBackground(Color.PINK);
            jtextSearchButton.setText(NEXT_PARAMETER_LABEL);
            jtextSearchButton.setEnabled(false);
        }
    }

    public void clear()
    {
        // Like any removal, this schedules a search through the document listener.
        jtextSearch.setText("");
    }

    public class SearchTask extends TimerTask
    {
		private final Timer timer;

		/** @param timer the timer the task runs on once; its thread is ended after the search is handed on */
		public SearchTask(Timer timer)
		{
			this.timer = timer;
		}

		@Override
		public void run()
		{
			// TimerTask.run executes on the timer's own thread, so the Swing update is queued onto
			// the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable(){

				// Swing components must be updated on the event dispatch thread
				public void run()
				{
					search();
				}
			});	
			timer.cancel();
		}
    	
    }
}
