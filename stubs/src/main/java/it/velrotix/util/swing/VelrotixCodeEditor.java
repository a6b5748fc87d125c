package it.velrotix.util.swing;

import javax.swing.JTextArea;

/** Host stand-in: VelrotixCodeEditor of the workflow platform, the text area of the code editor pad. */
public class VelrotixCodeEditor extends JTextArea {
	private static final long serialVersionUID = 1L;

	/** Appends the text at the end of the document. */
	public void appendText(String text) {
		append(text);
	}
}
