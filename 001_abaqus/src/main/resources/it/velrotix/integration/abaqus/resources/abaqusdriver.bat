@echo off
rem Driver of the ABAQUS node: runs "ABAQUS python SCRIPT", its output and error into the files named.
rem Arguments: the abaqus command, python, the Python script, the output file, the error file.
call %1 %2 "%~3" > "%~4" 2> "%~5"
