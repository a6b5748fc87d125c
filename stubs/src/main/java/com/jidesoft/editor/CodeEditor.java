package com.jidesoft.editor;

import java.awt.Font;

import javax.swing.JTextArea;

/** Stand-in for JIDE's commercial CodeEditor: a plain monospaced text area over a SyntaxDocument. */
public class CodeEditor extends JTextArea
{
	private static final long serialVersionUID = 1L;

	private boolean specialCharactersVisible;

	public CodeEditor()
	{
		super(new SyntaxDocument());
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	}

	public int getDocumentLength()
	{
		return getDocument().getLength();
	}

	/** Whether spaces, tabs and line ends are to be shown (kept only: the stand-in draws the text plain). */
	public boolean isSpecialCharactersVisible()
	{
		return specialCharactersVisible;
	}

	public void setSpecialCharactersVisible(boolean visible)
	{
		specialCharactersVisible = visible;
	}
}
