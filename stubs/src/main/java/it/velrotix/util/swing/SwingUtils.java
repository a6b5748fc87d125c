package it.velrotix.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Host stand-in: SwingUtils of the workflow platform (shared labels, blank placeholder icons, EDT helpers). */
public class SwingUtils
{
	public static final String OK_LABEL = "OK";

	/** @return the host's shared string under key */
	public static String getString(String key)
	{
		return it.velrotix.util.Resources.shared.getString(key);
	}

	public static final String CANCEL_LABEL = "Cancel";
	public static final String PREFERENCES_LABEL = "Preferences";
	public static final String EXPAND_TREE_LABEL = "Expand all";
	public static final String COLLAPSE_TREE_LABEL = "Collapse all";
	public static final String SELECT_ALL_LABEL = "Select all";
	public static final String HELP_LABEL = "Help";
	public static final String REFRESH_LABEL = "Refresh";
	public static final String SCRIPTPAD_CUT_LABEL = "Cut";
	public static final String SCRIPTPAD_COPY_LABEL = "Copy";
	public static final String SCRIPTPAD_PASTE_LABEL = "Paste";
	public static final String SCRIPTPAD_UNDO_LABEL = "Undo";
	public static final String SCRIPTPAD_REDO_LABEL = "Redo";
	public static final String SCRIPTPAD_EDIT_LABEL = "Edit";
	public static final String SCRIPTPAD_OPTIONS_LABEL = "Options";
	public static final String ADD_LABEL = "Add";
	public static final String NAME_LABEL = "Name";
	public static final String VALUE_LABEL = "Value";
	public static final String REMOVE_LABEL = "Remove";
	public static final String ERROR_LABEL = "Error";
	/** Key strokes, in the form KeyStroke.getKeyStroke(String) reads. */
	public static final String SCRIPTPAD_CUT_SHORT_LABEL = "control X";
	public static final String SCRIPTPAD_COPY_SHORT_LABEL = "control C";
	public static final String SCRIPTPAD_PASTE_SHORT_LABEL = "control V";
	public static final String SCRIPTPAD_UNDO_SHORT_LABEL = "control Z";
	public static final String SCRIPTPAD_REDO_SHORT_LABEL = "control Y";
	public static final String FORMATDIALOG_TITLE_LABEL = "Format";
	public static final String FORMATDIALOG_JAVA_FORMAT_LABEL = "Java format (DecimalFormat pattern):\n0.00   two decimals\n0.###E0   scientific";
	public static final String FORMATDIALOG_C_FORMAT_LABEL = "C format (printf):\n%.2f   two decimals\n%.3e   scientific";
	public static final Color COLOR_INPUT_VARIABLE = new Color(0xD8E8FF);
	public static final Color COLOR_OUTPUT_VARIABLE = new Color(0xFFE8D8);

	public static final ImageIcon ICON_SEARCH_SMALL = blankIcon();
	public static final ImageIcon ICON_ADD_ENTITY_SMALL = blankIcon();
	public static final ImageIcon ICON_REMOVE_ENTITY_SMALL = blankIcon();
	public static final ImageIcon ICON_PROPERTIES_SMALL = blankIcon();
	public static final ImageIcon ICON_RESET_SMALL = blankIcon();
	public static final ImageIcon ICON_TEXTPROMPT_SEARCH = blankIcon();
	public static final ImageIcon ICON_EXPAND_ALL_TREE = blankIcon();
	public static final ImageIcon ICON_COLLAPSE_ALL_TREE = blankIcon();
	public static final ImageIcon ICON_ADD_FILE_SMALL = blankIcon();
	public static final ImageIcon ICON_REMOVE_FILE_SMALL = blankIcon();
	public static final ImageIcon ICON_SELECT_SMALL = blankIcon();
	public static final ImageIcon ICON_REFRESH_SMALL = blankIcon();
	public static final ImageIcon ICON_CUT_SMALL = blankIcon();
	public static final ImageIcon ICON_COPY_SMALL = blankIcon();
	public static final ImageIcon ICON_PASTE_SMALL = blankIcon();
	public static final ImageIcon ICON_UNDO_SMALL = blankIcon();
	public static final ImageIcon ICON_REDO_SMALL = blankIcon();
	public static final ImageIcon ICON_NEW_SMALL = blankIcon();
	public static final ImageIcon ICON_OPEN_SMALL = blankIcon();
	public static final ImageIcon ICON_SAVE_SMALL = blankIcon();
	public static final ImageIcon ICON_SAVEAS_SMALL = blankIcon();
	public static final ImageIcon ICON_EDIT_SMALL = blankIcon();
	public static final ImageIcon ICON_FIND_SMALL = blankIcon();
	public static final ImageIcon ICON_FINDAGAIN_SMALL = blankIcon();

	private static ImageIcon blankIcon()
	{
		return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}

	/** @return the icon greyed, as Swing draws a disabled one */
	public static ImageIcon getDisabledIcon(ImageIcon icon)
	{
		return new ImageIcon(javax.swing.GrayFilter.createDisabledImage(icon.getImage()));
	}

	/** @return the URL of the image the key names: the one blank placeholder image of 061_utils here */
	public static java.net.URL getURL(String key)
	{
		return SwingUtils.class.getClassLoader().getResource("it/velrotix/integration/utils/resources/blank.png");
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

	/** @return the window of the component the action was invoked from, or null */
	public static Window windowForActionEvent(ActionEvent e)
	{
		Component c = e == null ? null : actionEventInvoker(e);
		return c == null || c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * @return a docking frame of that key showing the content under the title; side, index and order place it in a
	 * JIDE layout, which the stand-in's column of frames does not use
	 */
	public static com.jidesoft.docking.DockableFrame createDockableFrame(String key, java.awt.Component content, javax.swing.Icon icon,
		String title, String tabTitle, int side, int index, int order)
	{
		com.jidesoft.docking.DockableFrame frame = new com.jidesoft.docking.DockableFrame(key, icon);
		frame.setContent(content, title);
		return frame;
	}

	/** @return a flat toolbar toggle button for the action */
	public static com.jidesoft.swing.JideToggleButton getToolbarToggleButton(javax.swing.Action action)
	{
		com.jidesoft.swing.JideToggleButton button = new com.jidesoft.swing.JideToggleButton(action);
		button.setFocusable(false);
		return button;
	}

	/** @return a flat toolbar button showing the icon, with the tooltip */
	public static JButton getToolbarButton(ImageIcon icon, String tooltip)
	{
		JButton button = new JButton(icon);
		button.setToolTipText(tooltip);
		button.setFocusable(false);
		return button;
	}

	/** @return true when the user answers yes */
	public static boolean askConfirmation(Component parent, String message, String title)
	{
		return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static void showErrorMessage(Component parent, String message)
	{
		JOptionPane.showMessageDialog(parent, message, null, JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the error message in a dialog with that title. */
	public static void showErrorMessage(Component parent, String message, String title)
	{
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the error's message (its class name when it has none). */
	public static void showErrorMessage(Component parent, Throwable error)
	{
		showErrorMessage(parent, error.getMessage() != null ? error.getMessage() : error.toString());
	}

	/** Shows the exception's message (its class name when it has none) in an error dialog with that title. */
	public static void showExceptionMessage(Component parent, Exception error, String title)
	{
		showErrorMessage(parent, error.getMessage() != null ? error.getMessage() : error.toString(), title);
	}

	public static void showWarningMessage(Component parent, String message, String title)
	{
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
	}

	/** @return the integer the user types, or null when cancelled or not an integer */
	public static Integer getIntValue(Component parent, String message)
	{
		String text = JOptionPane.showInputDialog(parent, message);
		try
		{
			return text == null ? null : Integer.valueOf(text.trim());
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	/** @return the character set the user picks from the available ones, or null when cancelled */
	public static Charset selectCharset(Component parent, String message)
	{
		Object name = JOptionPane.showInputDialog(parent, message, null, JOptionPane.QUESTION_MESSAGE, null,
				Charset.availableCharsets().keySet().toArray(), Charset.defaultCharset().name());
		return name == null ? null : Charset.forName((String) name);
	}
}
