/*
 * Base Swing panel for the injection selector steps, showing the current step in a header,
 * messages or tooltips in an info area, and back/next buttons with a ghost toggle at the bottom.
 * Subclasses are expected to call initView first, because it installs the BorderLayout that
 * addHeader (NORTH) and addControls (SOUTH) rely on. After that, addHeader must run before
 * addHeaderStep or updatePanel, since both write to the title label it creates. The info scroll
 * pane switches between the info text pane and the tooltip pane through addTooltip and
 * removeTooltip, and the message methods append coloured text to the info pane.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection.panel;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionControl;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionModel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionView;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.ModelListener;
import it.velrotix.integration.mpi.workflow.library.MPINodeManager;
import it.velrotix.plaf.LookAndFeelUtils;
import it.velrotix.util.FontUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * <p>
 * Base class for the injection selector panels.<br>
 * Provides a header (title with the current step, subtitle and icon), a
 * bottom control bar (back and next buttons plus a ghost toggle) and an info
 * text pane for messages and tooltips.
 * <br>
 * The ghost toggle switches the view's ghost mode and updates its icon
 * accordingly.
 */
public class SelectorPanel
	extends JPanel
	implements ModelListener
{
	/**
	 * Colour of the one-pixel bottom rule drawn under the header panel.
	 */
	protected Color DARK_LINE_COLOR = LookAndFeelUtils.CONTROL_DARK_SHADOW_COLOR;
	protected Color LIGHT_LINE_COLOR = LookAndFeelUtils.CONTROL_SHADOW_COLOR;
	protected JButton nextButton;
	protected JButton backButton;
	/**
	 * A JLabel rather than a button; clicks are handled by the mouse listener installed in
	 * addControls.
	 */
	protected JLabel ghostButton;
	protected JTextPane infoTextPane;
	protected JScrollPane infoScrollPane;
	/**
	 * Shown in place of infoTextPane inside infoScrollPane while a tooltip is active.
	 */
	protected JTextPane tooltipTextPane;

	
	protected static final Icon VECTOR_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.vector_input");
	protected static final Icon VECTOR_BUFFER_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.vector_buffer");
	protected static final Icon  NEXT_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.next");
	protected static final Icon  BACK_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.back");
	
	/**
	 * The plain ghost icons are shown at rest, and the dark variants while the pointer is over the
	 * label.
	 */
	protected static final Icon GHOST_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.ghost");
	protected static final Icon NOGHOST_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.noghost");
	protected static final Icon GHOST_DARK_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.ghost_dark");
	protected static final Icon NOGHOST_DARK_ICON = MPINodeManager
			.getIcon("mpi.icon.injection.noghost_dark");

	protected static final String BACK_LABEL = MPINodeManager
			.getString("mpi.injection.selector.back");
	protected static final String NEXT_LABEL = MPINodeManager
			.getString("mpi.injection.selector.next");

	protected static final String LABEL_STEP = MPINodeManager
			.getString("mpi.injection.selector.step");

	protected static final String MESSAGE_TRANSPARENCY = MPINodeManager
			.getString("mpi.injection.selector.ghost");

	/**
	 * Needed by updatePanel, so panels built with the default constructor must not call it.
	 */
	protected MPIInjectionModel model;


	protected static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(
			Locale.US);
	/**
	 * US symbols keep the decimal point as '.' whatever the default locale; 1.23456 formats as
	 * "1.235" and 2 as "2.000".
	 */
	protected static final DecimalFormat format = new DecimalFormat("0.000",
			US_DFS);


	// references
	protected MPIInjectionView view;
	/**
	 * Set only by the full constructor; the other constructors leave it null.
	 */
	protected MPIInjectionControl control;
	private JLabel titleLabel;
	/**
	 * Base title kept so that addHeaderStep can rebuild the label text from it on each step
	 * change.
	 */
	private String titleString;
	private JPanel headerPanel;
	

	/**
	 * Full constructor.
	 * 
	 * @param model
	 *            the model
	 * @param view
	 *            the view
	 * @param controller
	 *            the controller
	 */
	public SelectorPanel(MPIInjectionModel model, MPIInjectionView view,
			MPIInjectionControl controller)
	{
		this.model = model;
		this.view = view;
		this.control = controller;
	}


	/**
	 * Medium constructor.
	 * 
	 * @param model
	 *            the model
	 * @param view
	 *            the view
	 */
	public SelectorPanel(MPIInjectionModel model, MPIInjectionView view)
	{
		this.model = model;
		this.view = view;
	}


	/**
	 * Default constructor.
	 */
	public SelectorPanel()
	{

	}


	/**
	 * Updates the label with the current number of steps among the Selectors.
	 * 
	 * @param sequencePanelStep
	 */
	protected void addHeaderStep(int sequencePanelStep)
	{
		// With a title "Inputs", a LABEL_STEP of "Step" and step 3, the label reads "Inputs - Step
		// 3"; throws if addHeader has not run, since titleLabel is still null.
		titleLabel.setText(titleString + " - " + LABEL_STEP + " " + sequencePanelStep);
	}


	/**
	 * General function to set layout and text panes (info and tooltip)
	 */
	protected void initView()
	{
		setLayout(new BorderLayout());

		// add info and tooltip text panels
		infoScrollPane = new JScrollPane();
		// The scroll pane is created without a view; removeTooltip is what first puts infoTextPane
		// into it.
		infoScrollPane.setBorder(BorderFactory.createEmptyBorder());
		infoTextPane = new JTextPane();
		infoTextPane.setEditable(false);
		infoTextPane.setFocusable(false);
		infoTextPane.setBackground(LookAndFeelUtils.CONTROL_COLOR);
		infoTextPane.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
		infoTextPane.setBorder(BorderFactory.createEmptyBorder());
		infoTextPane.setFont(FontUtils.getFont(12));

		tooltipTextPane = new JTextPane();
		tooltipTextPane.setEditable(false);
		tooltipTextPane.setFont(FontUtils.getFont(12));
		tooltipTextPane.setBorder(BorderFactory.createEmptyBorder());
		tooltipTextPane.setBackground(LookAndFeelUtils.CONTROL_COLOR);
		tooltipTextPane.setForeground(LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
	}


	/**
	 * Returns a grayed-out copy of an ImageIcon; other icons are returned
	 * unchanged.
	 */
	public static Icon toGray(Icon icon)
	{
		// The image is filtered into a new ImageIcon; any other Icon comes back as the same
		// instance, not grayed.
		if (icon instanceof ImageIcon)
		{
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) icon)
					.getImage()));
		}
		return icon;
	}


	/**
	 * Header Panel builder.
	 * 
	 * @param titleHeader
	 * @param messageHeader
	 * @param icon
	 */
	protected void addHeader(String titleHeader, String messageHeader, Icon icon)
	{
		headerPanel = new JPanel(new GridBagLayout());

		// A one-pixel bottom line in DARK_LINE_COLOR, plus 5-pixel padding on every side.
		headerPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, DARK_LINE_COLOR),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));


		// Must be stored before addHeaderStep runs, or the title would be rebuilt from null.
		this.titleString = titleHeader;
		titleLabel = new JLabel(titleString);
		JLabel subtitleLabel = new JLabel(messageHeader);

		subtitleLabel.setFont(FontUtils.getFont(12));
		titleLabel.setFont(FontUtils.getFontBold(16));

		// Title sits in row 0 and subtitle in row 1 of column 0; the icon takes column 1 across
		// both rows, anchored to the line end.
		headerPanel.add(titleLabel, new GridBagConstraints(
				0, 0, 1, 1, 1.0, 0.2, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		headerPanel.add(subtitleLabel, new GridBagConstraints(
				0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.FIRST_LINE_START,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		headerPanel.add(new JLabel(icon), new GridBagConstraints(
				1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.LINE_END,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		headerPanel.setBackground(Color.WHITE);

		add(headerPanel, BorderLayout.NORTH);

	}

	/**
	 * Control Panel builder.
	 * 
	 * @param backString
	 *            the label of the back button
	 * @param nextString
	 *            the label of the next button
	 */
	protected void addControls(String backString, String nextString)
	{
		JPanel controlButtonsPanel = new JPanel(new GridBagLayout());

		backButton = new JButton(backString, BACK_ICON);
		nextButton = new JButton(nextString, NEXT_ICON);
		// Next starts disabled until a subclass calls setEnableNext(true).
		nextButton.setEnabled(false);

		ghostButton = new JLabel(GHOST_ICON);
		ghostButton.setToolTipText(MESSAGE_TRANSPARENCY);
		ghostButton.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e)
			{
				// The pointer is still over the label after a click, so the dark icon for the new
				// ghost state is shown.
				view.updateGhostMode();
				ghostButton.setIcon(view.isGhosted() ? GHOST_DARK_ICON : NOGHOST_DARK_ICON);
			}


			public void mouseEntered(MouseEvent e)
			{
				ghostButton.setIcon(view.isGhosted() ? GHOST_DARK_ICON : NOGHOST_DARK_ICON);
			}


			public void mouseExited(MouseEvent e)
			{
				// Back to the light icon once the pointer leaves, reflecting the current ghost
				// state.
				ghostButton.setIcon(view.isGhosted() ? GHOST_ICON : NOGHOST_ICON);
			}
		});

		// Add buttons to panel
		controlButtonsPanel.add(backButton, new GridBagConstraints(
				0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));  
		controlButtonsPanel.add(nextButton, new GridBagConstraints(
				1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		// Zero weight keeps the ghost label at its natural size in the bottom-right corner, while
		// back and next share the extra width.
		controlButtonsPanel.add(ghostButton, new GridBagConstraints(
				2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.LAST_LINE_END,
				GridBagConstraints.NONE, new Insets(0, 0, 2, 2), 0, 0));

		add(controlButtonsPanel, BorderLayout.SOUTH);
	}


	public void setEnableNext(boolean enableNext)
	{
		// Throws if addControls has not run yet.
		nextButton.setEnabled(enableNext);
		
	}


	/**
	 * Notifies the panel that the run status has changed.
	 * 
	 * @param running
	 */
	public void notifyRunStatus(boolean running)
	{

	}


	/**
	 * Does nothing in this class.
	 */
	public void notifyStartStatus(boolean starting)
	{
	}


	/**
	 * Updates the panel title with to the step
	 */
	public void  updatePanel()
	{
		// Requires model and view to be set, and addHeader to have run, because addHeaderStep
		// writes to the title label.
		model.resetMessage();
		addHeaderStep(view.getSequencePanelStep());

		// The light icon is restored here because the pointer is not over the label when the panel
		// is refreshed.
		if (ghostButton != null)
			ghostButton.setIcon(view.isGhosted() ? GHOST_ICON
					: NOGHOST_ICON);

	}
	
	public void notifyAppendMessage(String message)
	{
		if (infoTextPane != null)
		{
			appendMessage(message, LookAndFeelUtils.TEXT_INACTIVE_TEXT_COLOR);
		}
	}

	
	/**
	 * Text goes at the end of the document with only a foreground colour attribute, so earlier
	 * messages keep their colours; with no info pane, nothing happens.
	 */
	public void appendMessage(String message, Color color)
	{
		StyledDocument doc;
		try
		{
			if (infoTextPane != null)
			{
				doc = infoTextPane.getStyledDocument();
				
				StyleContext sc = StyleContext.getDefaultStyleContext();
				AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY,
						StyleConstants.Foreground, color);
				
				doc.insertString(doc.getLength(), message, aset);
			}
		}
		catch (BadLocationException e)
		{
			// An insert failure is only printed, and the message is dropped.
			e.printStackTrace();
		}
	}
	
	
	public void notifyAppendErrorMessage(String message)
	{
		// The tooltip is cleared first so that the info pane, not the tooltip pane, is visible
		// when the red error is appended.
		removeTooltip();
		if (infoTextPane != null)
		{
			appendMessage(message, Color.RED);
		}
	}


	public void notifyResetMessage()
	{
		removeTooltip();
		if (infoTextPane != null)
		{
			infoTextPane.setText("");
		}
	}


	protected void addTooltip(String tooltip)
	{
		// Before initView these panes are null and the tooltip is ignored.
		if (tooltipTextPane != null && infoScrollPane != null)
		{
			tooltipTextPane.setText(tooltip);
			infoScrollPane.setViewportView(tooltipTextPane);
		}
	}


	protected void removeTooltip()
	{
		if (tooltipTextPane != null && infoScrollPane != null && infoTextPane != null)
		{
			tooltipTextPane.setText("");
			// Swapping the viewport back shows the accumulated info messages again.
			infoScrollPane.setViewportView(infoTextPane);
		}
	}

}
