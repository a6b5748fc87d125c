package it.velrotix.integration.utils;

import it.velrotix.util.swing.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/** What the editor tests of the nodes share: waiting for a dialog to show, and finding a component in it. */
public final class EditorDialogs
{
	private EditorDialogs()
	{
	}

	/** @return the test that a dialog has that title or holds a component of that class */
	private static Predicate<JDialog> titledOrHolding(Object titleOrClass)
	{
		return dialog -> titleOrClass.equals(dialog.getTitle())
			|| titleOrClass instanceof Class && find(dialog, (Class<?>) titleOrClass, null) != null;
	}

	/** @return the showing dialog that the test accepts, or null */
	private static JDialog showing(Predicate<JDialog> which)
	{
		for (Window window : Window.getWindows())
		{
			if (window instanceof JDialog && window.isShowing() && which.test((JDialog) window))
			{
				return (JDialog) window;
			}
		}
		return null;
	}

	/** @return the showing dialog with that title or holding a component of that class, or null */
	public static JDialog showing(Object titleOrClass)
	{
		return showing(titledOrHolding(titleOrClass));
	}

	/** Once a dialog that the test accepts shows, runs the action on it in the event thread. */
	public static void whenShown(Predicate<JDialog> which, Consumer<JDialog> action)
	{
		Thread watcher = new Thread(() -> {
			JDialog dialog;
			while ((dialog = showing(which)) == null)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ex)
				{
					return;
				}
			}
			JDialog shown = dialog;
			SwingUtilities.invokeLater(() -> action.accept(shown));
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Once a dialog with that title or holding a component of that class shows, runs the action on it in the event thread. */
	public static void whenShown(Object titleOrClass, Consumer<JDialog> action)
	{
		whenShown(titledOrHolding(titleOrClass), action);
	}

	/** Once a dialog shows, runs the action on it in the event thread. */
	public static void whenShown(Consumer<JDialog> action)
	{
		whenShown(dialog -> true, action);
	}

	/**
	 * Once a dialog that the test accepts shows, presses its button of that text as soon as it is enabled (a task's
	 * window, once the task ends), noting in showing whether the dialog still showed then.
	 */
	private static void pressWhenEnabled(Predicate<JDialog> which, String text, AtomicBoolean showing)
	{
		whenShown(which, log -> {
			JButton button = find(log, JButton.class, text);
			new Timer(100, e -> {
				if (button.isEnabled())
				{
					((Timer) e.getSource()).stop();
					showing.set(log.isShowing());
					button.doClick();
				}
			}).start();
		});
	}

	/** Once the introspection's window shows before the parameter chooser, presses its OK as soon as the finished introspection enables it. */
	public static void okWhenIntrospected()
	{
		pressWhenEnabled(dialog -> !dialog.getTitle().startsWith("Parameter Chooser"), SwingUtils.OK_LABEL, new AtomicBoolean());
	}

	/**
	 * Once the task's window of that title shows, presses its Close as soon as the ended task enables it.
	 * @return set, once Close is pressed, to whether the window still showed when its task had ended
	 */
	public static AtomicBoolean closeWhenDone(String title)
	{
		AtomicBoolean showing = new AtomicBoolean();
		pressWhenEnabled(dialog -> title.equals(dialog.getTitle()), "Close", showing);
		return showing;
	}

	/**
	 * Types the driver into the driver editor that the edited node's action of that name opens (its dialog of that title)
	 * and presses OK; @return the driver that the editor showed before.
	 */
	public static String editDriver(EditedNode<?> edited, String action, String title, String driver)
	{
		String[] shown = new String[1];
		whenShown(title, dialog -> {
			JTextComponent text = find(dialog, JTextComponent.class, null);
			shown[0] = text.getText();
			text.setText(driver);
			find(dialog, JButton.class, SwingUtils.OK_LABEL).doClick();
		});
		edited.perform(edited.action(action));
		return shown[0];
	}

	/**
	 * Runs the action, which shows a file in the program VISUAL names (the module's pom points it at target/visual.sh, which
	 * this writes: a copy of the file shown), and @return the text of the file shown.
	 */
	public static String shownInVisual(Runnable show) throws Exception
	{
		File visual = new File("target/visual.sh").getAbsoluteFile();
		File seen = new File(visual.getPath() + ".seen");
		seen.delete();
		Files.writeString(visual.toPath(), "#!/bin/sh\ncp \"$1\" \"$0.seen\"\n");
		visual.setExecutable(true);
		show.run();
		for (int i = 0; i < 100 && !seen.exists(); i++)
		{
			Thread.sleep(100);
		}
		return Files.readString(seen.toPath());
	}

	/**
	 * Picks the file in the chooser dialog and approves it. The selection is set and approved in one
	 * event, so nothing the chooser does while it loads its directory comes between the two.
	 */
	public static void chooseFile(JDialog chooserDialog, File file)
	{
		JFileChooser chooser = find(chooserDialog, JFileChooser.class, null);
		chooser.setSelectedFiles(new File[] { file });
		chooser.approveSelection();
	}

	/** @return the first component below the container that is of that class and that the test accepts */
	public static <T> T findWhere(Container container, Class<T> type, Predicate<? super T> which)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child) && which.test(type.cast(child)))
			{
				return type.cast(child);
			}
			T found = child instanceof Container ? findWhere((Container) child, type, which) : null;
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** @return the first component of that class below the container whose button text is text (any if null) */
	public static <T> T find(Container container, Class<T> type, String text)
	{
		return findWhere(container, type, child -> text == null || text.equals(((AbstractButton) child).getText()));
	}
}
