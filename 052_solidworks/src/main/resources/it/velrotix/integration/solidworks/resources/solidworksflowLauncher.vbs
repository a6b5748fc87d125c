' Launcher of the SolidWorks Flow Simulation node, run by cscript in the job directory. Arguments: 0 the driver, 1 and
' 2 the launcher's output and error logs. Runs the driver (its settings in the environment), waits for its end, writes
' its output to the output log (the error log is made empty) and ends with its exit code.
Set shell = CreateObject("WScript.Shell")
Set driver = shell.Exec("""" & WScript.Arguments(0) & """")
Do While driver.Status = 0
	WScript.Sleep 100
Loop
Set fs = CreateObject("Scripting.FileSystemObject")
Set outLog = fs.CreateTextFile(WScript.Arguments(1))
outLog.Write driver.StdOut.ReadAll
outLog.Close
Set errLog = fs.CreateTextFile(WScript.Arguments(2))
errLog.Close
WScript.Quit driver.ExitCode
