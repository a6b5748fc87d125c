@echo off
rem Runs the script %1 on the worksheet %2 with the console script host, its output into %3 and its errors into %4.
cscript //Nologo %1 %2 > %3 2> %4
