package it.velrotix.plaf;

import java.awt.Color;

import javax.swing.UIManager;

/** Host stand-in: LookAndFeelUtils of the workflow platform, the look-and-feel colours. */
public class LookAndFeelUtils
{
	public static final Color CONTROL_COLOR = color("control", Color.LIGHT_GRAY);
	public static final Color CONTROL_SHADOW_COLOR = color("controlShadow", Color.GRAY);
	public static final Color CONTROL_DARK_SHADOW_COLOR = color("controlDkShadow", Color.DARK_GRAY);
	public static final Color TEXT_HIGHLIGHT_COLOR = color("textHighlight", new Color(0xB8CFE5));
	public static final Color TEXT_HIGHLIGHT_TEXT_COLOR = color("textHighlightText", Color.BLACK);
	public static final Color TEXT_TEXT_COLOR = color("textText", Color.BLACK);
	public static final Color WINDOW_COLOR = color("window", Color.WHITE);
	public static final Color TEXT_INACTIVE_TEXT_COLOR = color("textInactiveText", Color.GRAY);

	/** Sets the system's look and feel; where it cannot be set, the current one stays. */
	public static void setLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			java.util.logging.Logger.getLogger(LookAndFeelUtils.class.getName()).fine(e.toString());
		}
	}

	private static Color color(String key, Color fallback)
	{
		Color color = UIManager.getColor(key);
		return color != null ? color : fallback;
	}
}
