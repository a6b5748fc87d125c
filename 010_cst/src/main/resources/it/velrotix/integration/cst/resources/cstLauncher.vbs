' Launcher of the CST node, run by cscript in the job directory. Arguments: 0 the driver, 1 the CST executable,
' 2 the application switch (-m, -s, -t, -c), 3 the project, 4 the macro, 5 the parameter file, 6 the pid file,
' 7 true for an introspection, 8 and 9 the output and error logs. Runs the driver with the others, writes its
' process id to the pid file as pid=ID (for the job's kill), waits for its end and ends with its exit code.
Set shell = CreateObject("WScript.Shell")
command = """" & WScript.Arguments(0) & """"
For i = 1 To 9
	If i <> 6 Then
		command = command & " """ & WScript.Arguments(i) & """"
	End If
Next
Set driver = shell.Exec(command)
Set fs = CreateObject("Scripting.FileSystemObject")
Set pidFile = fs.CreateTextFile(WScript.Arguments(6))
pidFile.WriteLine "pid=" & driver.ProcessID
pidFile.Close
Do While driver.Status = 0
	WScript.Sleep 100
Loop
WScript.Quit driver.ExitCode
