package com.jidesoft.editor;

import javax.swing.text.PlainDocument;
import javax.swing.undo.UndoManager;

/** Stand-in for JIDE's commercial SyntaxDocument: a plain text document with its own undo manager. */
public class SyntaxDocument extends PlainDocument
{
	private static final long serialVersionUID = 1L;

	private final UndoManager undoManager = new UndoManager();

	public SyntaxDocument()
	{
		addUndoableEditListener(undoManager);
	}

	public UndoManager getUndoManager()
	{
		return undoManager;
	}
}
