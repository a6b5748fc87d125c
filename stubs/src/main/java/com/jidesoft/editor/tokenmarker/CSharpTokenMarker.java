package com.jidesoft.editor.tokenmarker;

/** Stand-in for JIDE's commercial CSharpTokenMarker (not in jide-oss): the C# syntax. */
public class CSharpTokenMarker extends TokenMarker
{
}
