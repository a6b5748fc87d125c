package com.jidesoft.editor.language;

import com.jidesoft.editor.tokenmarker.TokenMarker;

/** Stand-in for JIDE's commercial LanguageSpec (not in jide-oss): the name, file extension, syntax and comment marks of a language. */
public class LanguageSpec
{
	private final String name;
	private final String extension;
	private final TokenMarker tokenMarker;
	private final String lineComment;
	private final String blockComment;

	public LanguageSpec(String name, String extension, TokenMarker tokenMarker, String lineComment, String blockComment)
	{
		this.name = name;
		this.extension = extension;
		this.tokenMarker = tokenMarker;
		this.lineComment = lineComment;
		this.blockComment = blockComment;
	}

	public String getName()
	{
		return name;
	}

	/** Sets the editor up for the language: the stand-in editor shows plain text, so only its name is given. */
	public void configureCodeEditor(com.jidesoft.editor.CodeEditor editor)
	{
		editor.setName(name);
	}
}
