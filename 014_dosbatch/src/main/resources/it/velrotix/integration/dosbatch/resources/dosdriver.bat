@echo off
rem Driver of the DOS batch node. Arguments: %1 the script, %2 its priority (HIGH, ABOVENORMAL, NORMAL,
rem BELOWNORMAL, LOW). Started in the job directory: runs the script at that priority and waits for it, its
rem output and error going to the files that APPL_STDOUT and APPL_STDERR name; the exit status is the script's.
start "" /B /WAIT /%2 cmd /c %1 > "%APPL_STDOUT%" 2> "%APPL_STDERR%"
exit /b %ERRORLEVEL%
