package it.velrotix.util.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Host stand-in: SwingUtils of the workflow platform (shared labels, blank placeholder icons, EDT helpers). */
public class SwingUtils
{
	public static final String OK_LABEL = "OK";
	public static final String CANCEL_LABEL = "Cancel";
	public static final String EXPAND_TREE_LABEL = "Expand all";
	public static final String COLLAPSE_TREE_LABEL = "Collapse all";

	public static final ImageIcon ICON_SEARCH_SMALL = blankIcon();
	public static final ImageIcon ICON_TEXTPROMPT_SEARCH = blankIcon();
	public static final ImageIcon ICON_EXPAND_ALL_TREE = blankIcon();
	public static final ImageIcon ICON_COLLAPSE_ALL_TREE = blankIcon();

	private static ImageIcon blankIcon()
	{
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * @return the component the action was invoked from: the source, or the invoker of the popup
	 *         menu holding the source
	 */
	public static Component actionEventInvoker(ActionEvent e)
	{
		if (!(e.getSource() instanceof Component))
			return null;
		Component source = (Component) e.getSource();
		JPopupMenu popup = (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, source);
		return popup != null && popup.getInvoker() != null ? popup.getInvoker() : source;
	}

	/** Runs the task on the event dispatch thread and waits for it. */
	public static void runInEventDispatchThread(Runnable task) throws InterruptedException, InvocationTargetException
	{
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeAndWait(task);
	}
}
