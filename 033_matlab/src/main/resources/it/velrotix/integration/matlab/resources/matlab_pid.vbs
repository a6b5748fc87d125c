' Writes the process id of the MATLAB that runs this script (through dos: cmd.exe, then cscript) into the
' file given as argument 1.
Set wmi = GetObject("winmgmts:\\.\root\cimv2")
Set shell = CreateObject("WScript.Shell")
' A child that waits on its input, so that it is there to be asked for its parent (cscript)
Set exec = shell.Exec("cmd /k")
pid = exec.ProcessID
Do
	parent = 0
	For Each p In wmi.ExecQuery("SELECT ParentProcessId FROM Win32_Process WHERE ProcessId = " & pid)
		parent = p.ParentProcessId
	Next
	pid = parent
	name = ""
	For Each p In wmi.ExecQuery("SELECT Name FROM Win32_Process WHERE ProcessId = " & pid)
		name = LCase(p.Name)
	Next
Loop While name = "cscript.exe" Or name = "cmd.exe"
exec.Terminate
Set file = CreateObject("Scripting.FileSystemObject").CreateTextFile(WScript.Arguments(0), True)
file.WriteLine pid
file.Close
