package com.jidesoft.editor.tokenmarker;

/** Stand-in for JIDE's commercial TokenMarker (not in jide-oss): the syntax of a language; the plain editor stand-in does not colour text. */
public abstract class TokenMarker
{
}
