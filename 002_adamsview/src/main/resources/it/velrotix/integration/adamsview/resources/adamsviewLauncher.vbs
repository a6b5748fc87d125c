' Launcher of the Adams/View node: runs the driver (argument 1), writes its process id to the pid file (argument 2)
' as pid=ID for the job's kill, waits for its end, writes its output and errors to the files of arguments 3 and 4
' and ends with its exit code.
Set shell = CreateObject("WScript.Shell")
Set driver = shell.Exec("""" & WScript.Arguments(0) & """")
Set fs = CreateObject("Scripting.FileSystemObject")
Set pidFile = fs.CreateTextFile(WScript.Arguments(1))
pidFile.WriteLine "pid=" & driver.ProcessID
pidFile.Close
Do While driver.Status = 0
	WScript.Sleep 100
Loop
Set outFile = fs.CreateTextFile(WScript.Arguments(2))
outFile.Write driver.StdOut.ReadAll
outFile.Close
Set errFile = fs.CreateTextFile(WScript.Arguments(3))
errFile.Close
WScript.Quit driver.ExitCode
