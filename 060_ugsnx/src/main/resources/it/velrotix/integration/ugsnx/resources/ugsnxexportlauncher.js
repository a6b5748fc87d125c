// Runs an NX export translator on a part and keeps its output:
// cscript //Nologo ugsnxexportlauncher.js TOOL DEF_FILE OUTPUT_FILE PART_FILE OUT_LOG ERR_LOG
var args = WScript.Arguments;
var shell = WScript.CreateObject("WScript.Shell");
var fso = WScript.CreateObject("Scripting.FileSystemObject");
var exec = shell.Exec('"' + args(0) + '" "' + args(3) + '" o="' + args(2) + '" d="' + args(1) + '"');
var out = exec.StdOut.ReadAll();
var err = exec.StdErr.ReadAll();
while (exec.Status == 0)
	WScript.Sleep(100);
var log = fso.CreateTextFile(args(4), true);
log.Write(out);
log.Close();
log = fso.CreateTextFile(args(5), true);
log.Write(err);
log.Close();
WScript.Quit(exec.ExitCode);
