@echo off
rem Driver of the Workbench node: runs Workbench in batch mode on the journal the job wrote.
rem %1: the runwb2 program, %2: the journal. Exits with Workbench's exit status.
call %1 -B -R %2
exit /b %errorlevel%
