' Edit Document launcher of the SolidWorks node, run by cscript. Arguments: 0 the SolidWorks program, 1 the document,
' 2 and 3 the output and error logs. Starts the program on the document, waits for its end, writes its output to
' the output log (the error log is made empty) and ends with its exit code.
Set shell = CreateObject("WScript.Shell")
Set program = shell.Exec("""" & WScript.Arguments(0) & """ """ & WScript.Arguments(1) & """")
Do While program.Status = 0
	WScript.Sleep 100
Loop
Set fs = CreateObject("Scripting.FileSystemObject")
Set outLog = fs.CreateTextFile(WScript.Arguments(2))
outLog.Write program.StdOut.ReadAll
outLog.Close
Set errLog = fs.CreateTextFile(WScript.Arguments(3))
errLog.Close
WScript.Quit program.ExitCode
