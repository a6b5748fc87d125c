package it.velrotix.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Host stand-in: SwingWorkerDialog of the workflow platform, a modal progress dialog shown while a SwingWorker runs. */
public class SwingWorkerDialog
{
	private final JDialog dialog;
	private final SwingWorker<?, ?> worker;

	/** A dialog without a Cancel button. */
	public SwingWorkerDialog(Component parent, SwingWorker<?, ?> worker, String message, String title)
	{
		this(parent, worker, message, title, false);
	}

	/**
	 * @param cancellable whether the dialog offers a Cancel button that cancels the worker
	 */
	public SwingWorkerDialog(Component parent, SwingWorker<?, ?> worker, String message, String title,
			boolean cancellable)
	{
		this.worker = worker;
		dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), title, JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		if (cancellable)
		{
			JButton cancel = new JButton(SwingUtils.CANCEL_LABEL);
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					SwingWorkerDialog.this.worker.cancel(true);
				}
			});
			panel.add(cancel, BorderLayout.SOUTH);
		}
		dialog.add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		worker.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (SwingWorker.StateValue.DONE == evt.getNewValue())
					dialog.dispose();
			}
		});
	}

	/** @return whether the dialog stays open with its log when the worker ends: this one keeps no log and closes */
	public boolean getKeepLogOnEnd()
	{
		return false;
	}

	/** Shows the dialog until the worker is done. */
	public void show()
	{
		if (!worker.isDone())
			dialog.setVisible(true);
	}
}
