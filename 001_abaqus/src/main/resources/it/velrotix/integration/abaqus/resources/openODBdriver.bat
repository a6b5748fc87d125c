@echo off
rem Opens an ODB file in ABAQUS/Viewer. Arguments: the ODB file, the output file, the error file.
call abaqus.bat viewer database="%~1" > "%~2" 2> "%~3"
