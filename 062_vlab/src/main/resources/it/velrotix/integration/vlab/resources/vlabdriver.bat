@echo off
rem Driver of the Virtual.Lab node: runs the CATScript that SCRIPT_FILE_NAME names (in the working directory) on
rem the analysis that ANALYSIS_FILE names, in batch mode, with the installation (LMSVirtualLabPath, CAA) and the
rem environment file (LMS_ENV_FILE_NAME) of the preferences. A user copy (Edit Driver) may call CNEXT instead.
rem Without a script (Open Analysis) it opens the analysis in Virtual.Lab: cnext.exe, found on PATH.
if "%SCRIPT_FILE_NAME%"=="" cnext.exe "%ANALYSIS_FILE%"
if not "%SCRIPT_FILE_NAME%"=="" cscript //Nologo //E:CATScript "%SCRIPT_FILE_NAME%"
