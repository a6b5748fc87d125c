package com.jidesoft.editor.tokenmarker;

/** Stand-in for JIDE's commercial JavaScriptTokenMarker (not in jide-oss): the JavaScript syntax. */
public class JavaScriptTokenMarker extends TokenMarker
{
}
