package com.jidesoft.editor.tokenmarker;

/** Stand-in for JIDE's commercial ShellScriptTokenMarker (not in jide-oss): the shell script syntax. */
public class ShellScriptTokenMarker extends TokenMarker
{
}
