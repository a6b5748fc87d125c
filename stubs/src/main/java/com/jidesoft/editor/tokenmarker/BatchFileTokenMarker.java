package com.jidesoft.editor.tokenmarker;

/** Stand-in for JIDE's commercial BatchFileTokenMarker (not in jide-oss): the DOS batch file syntax. */
public class BatchFileTokenMarker extends TokenMarker
{
}
