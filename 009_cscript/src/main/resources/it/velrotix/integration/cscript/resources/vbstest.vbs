' Test script of the VBScript node: prints the version of the Windows Script Host that runs it.
WScript.Echo "Windows Script Host " & WScript.Version & ", VBScript"
