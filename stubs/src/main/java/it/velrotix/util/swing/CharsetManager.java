package it.velrotix.util.swing;

import java.awt.Component;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Host stand-in: CharsetManager of the workflow platform, the character set chosen in an editor and the menu choosing it. */
public class CharsetManager
{
	private final JMenu menu = new JMenu("Character Set");
	private final ButtonGroup group = new ButtonGroup();
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private Charset selectedCharset;

	/** The menu offers the standard character sets (and any other that is selected); the platform's starts selected. */
	public CharsetManager()
	{
		for (Charset charset : new Charset[] { StandardCharsets.US_ASCII, StandardCharsets.ISO_8859_1, StandardCharsets.UTF_8,
				StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE })
			item(charset);
		setSelectedCharset(Charset.defaultCharset());
	}

	private JMenuItem item(final Charset charset)
	{
		for (Component c : menu.getMenuComponents())
			if (((JMenuItem) c).getText().equals(charset.name()))
				return (JMenuItem) c;
		JMenuItem item = new JRadioButtonMenuItem(charset.name());
		item.addActionListener(e -> setSelectedCharset(charset));
		group.add(item);
		menu.add(item);
		return item;
	}

	public Charset getSelectedCharset()
	{
		return selectedCharset;
	}

	public void setSelectedCharset(Charset charset)
	{
		selectedCharset = charset;
		item(charset).setSelected(true);
		for (ChangeListener listener : listeners)
			listener.stateChanged(new ChangeEvent(this));
	}

	/** @return the menu choosing the character set */
	public JMenu getCharsetMenu()
	{
		return menu;
	}

	/** @param listener told when another character set is selected */
	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}
}
