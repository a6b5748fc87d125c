package it.velrotix.workflow.gui.swing;

import it.velrotix.util.swing.SwingUtils;
import it.velrotix.workflow.Node;
import it.velrotix.workflow.WorkflowModelVetoException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Host stand-in: DefaultNodeConfigurationEditor of the workflow platform. The editor panel is built (initJHead, then
 * initJPanelCenter) the first time a node is configured; the head sits above the center. Each configureEditor loads
 * the node into the panel (loadData); OK saves the panel into the node (saveData).
 */
public abstract class DefaultNodeConfigurationEditor<N extends Node> extends NodeConfigurationEditor
	implements it.velrotix.workflow.gui.swing.properties.nodefileproperty.NodeFilePropertyHandler
{
	private static final long serialVersionUID = 1L;

	public static final String DESCRIPTION_LABEL = "Description";

	private N node;
	private GNode gnode;
	private WorkflowEditor workflowEditor;
	private JPanel head;
	private JPanel center;
	private boolean built;

	/** @param helpPageURL the editor's help page, which this stand-in does not show */
	public DefaultNodeConfigurationEditor(String helpPageURL)
	{
	}

	/** @return one action, named by the title, that opens this editor on the node */
	@Override
	public Action[] getActions(final WorkflowEditor workflowEditor, final GNode gnode)
	{
		return new Action[] { new AbstractAction(getTitle())
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				showEditorDialog(SwingUtils.actionEventInvoker(e), workflowEditor, gnode);
			}
		} };
	}

	/** The popup of a node is built for it: the editor's actions are those of that node. */
	@Override
	@SuppressWarnings("unchecked")
	public void customizePopupMenu(WorkflowEditor workflowEditor, GNode gnode, javax.swing.JPopupMenu popupMenu)
	{
		this.workflowEditor = workflowEditor;
		this.gnode = gnode;
		this.node = (N) gnode.getNode();
		super.customizePopupMenu(workflowEditor, gnode, popupMenu);
	}

	public N getNode()
	{
		return node;
	}

	public GNode getGnode()
	{
		return gnode;
	}

	public WorkflowEditor getWorkflowEditor()
	{
		return workflowEditor;
	}

	/** @return the workflow the node is in */
	public it.velrotix.workflow.WorkflowGeometry getWorkflowGeometry()
	{
		return node.getWorkflowGeometry();
	}

	/** @return the upper panel (GridBagLayout) */
	protected JPanel getHead()
	{
		return head;
	}

	/** @return the lower panel (BorderLayout), made on first use by an editor that builds its own center */
	protected JPanel getCenter()
	{
		if (center == null)
		{
			center = new JPanel(new BorderLayout());
		}
		return center;
	}

	protected void initJHead()
	{
		head = new JPanel(new GridBagLayout());
	}

	protected void initJPanelCenter()
	{
		center = new JPanel(new BorderLayout());
	}

	/** Binds the editor to the node of the gnode, builds the panel the first time, and loads the node. */
	@SuppressWarnings("unchecked")
	protected void configureEditor(WorkflowEditor workflowEditor, GNode gnode)
	{
		this.workflowEditor = workflowEditor;
		this.gnode = gnode;
		this.node = (N) gnode.getNode();
		if (!built)
		{
			built = true;
			initJHead();
			initJPanelCenter();
			add(center == null ? head : new JSplitPane(JSplitPane.VERTICAL_SPLIT, head, center), BorderLayout.CENTER);
		}
		loadData();
	}

	/** Shows the node's values in the panel. */
	protected abstract void loadData();

	/** Writes the panel's values to the node; the base has none of its own. */
	protected void saveData() throws WorkflowModelVetoException, IllegalArgumentException
	{
	}

	/** Called when the edits are cancelled; the base has nothing to undo. */
	protected void cancelData() throws WorkflowModelVetoException, IllegalArgumentException
	{
	}

	/** A refused OK or Cancel (saveData or cancelData throwing) is shown and keeps the window open. */
	public boolean showEditorDialog(final Component parent, final WorkflowEditor workflowEditor, final GNode gnode)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			// The host opens editors in the event thread. A call from another thread is handed there, so the
			// dialog's modal loop is the innermost one on that thread whatever the dialog then opens.
			final boolean[] saved = { false };
			try
			{
				SwingUtilities.invokeAndWait(() -> saved[0] = showEditorDialog(parent, workflowEditor, gnode));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			catch (InvocationTargetException e)
			{
				if (e.getCause() instanceof RuntimeException)
					throw (RuntimeException) e.getCause();
				throw (Error) e.getCause();
			}
			return saved[0];
		}
		configureEditor(workflowEditor, gnode);
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		final JDialog dialog = new JDialog(owner, getTitle(), JDialog.DEFAULT_MODALITY_TYPE);
		final boolean[] saved = { false };
		JButton ok = new JButton(SwingUtils.OK_LABEL);
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					saveData();
					saved[0] = true;
					dialog.dispose();
				}
				catch (WorkflowModelVetoException | IllegalArgumentException ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					cancelData();
					dialog.dispose();
				}
				catch (WorkflowModelVetoException | IllegalArgumentException ex)
				{
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.add(this, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.getContentPane().remove(this);
		return saved[0];
	}
}
