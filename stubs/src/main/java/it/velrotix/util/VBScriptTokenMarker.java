package it.velrotix.util;

import com.jidesoft.editor.tokenmarker.TokenMarker;

/** Stand-in for the host's VBScriptTokenMarker: the VBScript syntax for the code editor, which the plain editor stand-in does not colour. */
public class VBScriptTokenMarker extends TokenMarker
{
}
