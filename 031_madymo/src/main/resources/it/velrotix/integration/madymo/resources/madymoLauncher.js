// Launcher of the MADYMO node on Windows, run by "cscript //Nologo": starts the program of argument 1 (the
// driver madymodriver.bat or the MADYMO executable) on the input deck (argument 2) with its output to the
// file of argument 3 and its errors to that of argument 4, writes "pid=<id>" to PID_FILE for a kill, and
// ends with the program's exit code.
var shell = WScript.CreateObject("WScript.Shell");
var fso = WScript.CreateObject("Scripting.FileSystemObject");
var args = WScript.Arguments;
var exec = shell.Exec('cmd /c ""' + args(0) + '" "' + args(1) + '" >"' + args(2) + '" 2>"' + args(3) + '""');
var pidFile = fso.CreateTextFile(shell.Environment("PROCESS")("PID_FILE"), true);
pidFile.WriteLine("pid=" + exec.ProcessID);
pidFile.Close();
while (exec.Status == 0) {
	WScript.Sleep(250);
}
WScript.Quit(exec.ExitCode);
