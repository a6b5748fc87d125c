' Launcher of the ABAQUS node: runs the driver (argument 1) with the next five arguments (abaqus command, python,
' script, output file, error file), writes its process id to the pid file (argument 7) for the job's kill, waits for
' its end and ends with its exit code.
Set args = WScript.Arguments
Set shell = CreateObject("WScript.Shell")
Set driver = shell.Exec("""" & args(0) & """ """ & args(1) & """ " & args(2) & " """ & args(3) & """ """ & args(4) & """ """ & args(5) & """")
Set fs = CreateObject("Scripting.FileSystemObject")
Set pidFile = fs.CreateTextFile(args(6))
pidFile.WriteLine driver.ProcessID
pidFile.Close
Do While driver.Status = 0
	WScript.Sleep 100
Loop
WScript.Quit driver.ExitCode
