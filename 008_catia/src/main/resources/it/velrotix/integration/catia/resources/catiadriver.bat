@echo off
rem Driver of the CATIA node: runs CATIA V5 in batch mode on the document DOCUMENT_NAME with the
rem CATScript SCRIPT_NAME, in the job directory. cnext.exe is found on PATH.
cnext.exe "%DOCUMENT_NAME%" -batch -macro "%SCRIPT_NAME%"
